/*
 * Left-hand pane of the editor: it holds the tree view of one configuration instance and the
 * schema it follows, plus a right-click popup for adding, editing and removing nodes. A panel is
 * built from a schema name, giving a new instance from the schema root. It can also be built from
 * an existing XML file whose root schemaLocation attribute names the schema. The popup's Add
 * Section submenu is rebuilt on each popup from the schema's children of the selected node,
 * limited by maxOccurs. Saving and change detection go through Converter, and hasFileChanged reads
 * the lastFile system property that the frame maintains.
 */
package beldetia.config;

import beldetia.config.converter.Converter;
import beldetia.config.struct.ConfigTreeNode;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JTree;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.util.NodeComparator;

public class ConfigDisplayPanel extends JPanel implements ActionListener {
  private ConfigInstance instObj; // holds the actual xml configuration file
  private ConfigSchema schemaObj;

  private JTree configTree;

  private JPopupMenu pmenu;
  private JMenu addMenu;
  private JMenuItem miRemoveNode;

  private JMenuItem miEditNode;
  /**
   * Listener for the Edit item and for element items created later; it is this panel until
   * setMenuListener replaces it.
   */
  private ActionListener aListener;

  /**
   * Leaves every field null, since commonInit is not run.
   */
  public ConfigDisplayPanel() {
  }

  /**
   * This constructor lets you create a new file from a schema
   * 
   * @param schemaName
   *          The schema to build the new file from.
   */
  public ConfigDisplayPanel(String schemaName) {

    setBackground(Color.white);
    // New documents load the schema with true; opened files pass false.
    schemaObj = new ConfigSchema(schemaName, true);
    instObj = new ConfigInstance(schemaObj.getRoot());
    configTree = instObj.getTree();
    add(configTree);
    commonInit();
  }

  /**
   * This constructor allows you to open a file and edit it
   * 
   * @param instanceDoc
   *          The instance document you want to edit.
   */
  public ConfigDisplayPanel(File instanceDoc) {

    setBackground(Color.white);
    try {
      // Converter reads the file into a dom4j Document.
      Converter conVert = new Converter(instanceDoc);
      conVert.convert();
      Document instance = conVert.getObject();
      Element root = instance.getRootElement();
      // The schema to load is taken from the root element's schemaLocation attribute.
      String schemaXSD = root.attributeValue("schemaLocation");
      schemaObj = new ConfigSchema(schemaXSD, false);
      instObj = new ConfigInstance(instance);
    } catch (Exception ex) {
      System.err.println(ex.getMessage());
    }
    commonInit();

  }

  /**
   * Needs instObj to be set; it attaches the popup to both the panel and the tree.
   */
  private void commonInit() {

    configTree = instObj.getTree();
    add(configTree);
    aListener = this;
    pmenu = new JPopupMenu();
    addMenu = new JMenu("Add Section");
    pmenu.add(addMenu);
    miEditNode = new JMenuItem("Edit");
    miEditNode.setActionCommand("nodeedit");
    pmenu.add(miEditNode);
    miRemoveNode = new JMenuItem("Remove");
    miRemoveNode.setActionCommand("removenode");
    // Remove is bound now, to this panel, so setMenuListener does not redirect it; Edit gets its
    // listener only from setMenuListener.
    miRemoveNode.addActionListener(aListener);
    pmenu.add(miRemoveNode);
    addMouseListener(new PopupListener(pmenu));
    configTree.addMouseListener(new PopupListener(pmenu));
  }

  /*
   * Builds a panel holding the "Show XML" button.
   */

  public JPanel createButtonPanel() {

    JPanel bPane = new JPanel();
    bPane.setLayout(new FlowLayout());
    JButton showXML = new JButton("Show XML");
    showXML.setActionCommand("showxml");
    showXML.addActionListener(this);
    bPane.add(showXML);
    return bPane;
  }

  /**
   * Refills parentmenu with one item for each schema child element that may still be added under
   * xPath. A child is offered when its maxOccurs is unbounded or the instance holds fewer than
   * that many; with maxOccurs 2, two existing elements at xPath/name hide it and one shows it.
   */
  private void makeSubMenu(JMenu parentmenu, List items, String xPath) {
    parentmenu.removeAll();
    // A null list disables the submenu.
    if (items == null) {
      parentmenu.setEnabled(false);
      return;
    } else {
      parentmenu.setEnabled(true);
    }
    for (int i = 0; i < items.size(); i++) {
      Object item = items.get(i);
      if (item instanceof Element) {
        int existing = instObj.getElementCount(xPath + "/"
            + ((Element) item).attributeValue("name"));

        String maxOcc = ((Element) item).attributeValue("maxOccurs");
        int allowed = 0;
        if (!maxOcc.equals("unbounded")) {
          allowed = Integer.parseInt(maxOcc);
        }
        if (!(existing < allowed || maxOcc.equals("unbounded"))) {
          continue;
        }
        ElementMenuItem miElement = new ElementMenuItem(((Element) item));
        miElement.setActionCommand("nodeselected");
        miElement.addActionListener(aListener);
        parentmenu.add(miElement);
      }
      // Checked after each schema entry, so the submenu is disabled while it holds no items.
      if (parentmenu.getItemCount() == 0) {
        parentmenu.setEnabled(false);
      }
    }
  }

  private void addNewElement(Element schemaEl) {
  }

  /**
   * Must be called after construction for Edit and for later Add Section items to reach the
   * caller's listener.
   */
  public void setMenuListener(ActionListener al) {

    aListener = al;
    miEditNode.addActionListener(aListener);

  }

  public ConfigTreeNode getSelectedTreeNode() {

    // Returns null when nothing is selected.
    return (ConfigTreeNode) configTree.getLastSelectedPathComponent();
  }

  public void actionPerformed(ActionEvent e) {

    String cmd = e.getActionCommand();

    if (cmd.equals("showxml")) {
      JFrame textFrame = new JFrame("XML Source");
      JTextArea ta = new JTextArea(instObj.getXML());
      ta.setLineWrap(true);
      textFrame.getContentPane().add(ta);
      textFrame.pack();
      textFrame.setSize(300, 200);
      textFrame.setVisible(true);
      textFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    } else if (cmd.equals("removenode")) {
      instObj.remove();
    }
    validate();
    repaint();
  }

  public ConfigInstance getInstance() {

    return instObj;
  }

  public ConfigSchema getSchema() {

    return schemaObj;
  }

  /**
   * Writes the instance document to oFile through Converter; conversion failures pass to the
   * caller.
   */
  public void saveToFile(File oFile) throws Exception {

    Document outDoc = instObj.getDocument();
    try {
      Converter conVert = new Converter(outDoc, oFile);
      conVert.convert();
    } catch (Exception ex) {
      throw ex;
    }
  }

  /**
   * Reports a change whenever there is no saved file or it cannot be read. Otherwise it compares
   * the saved root with the current root using dom4j's NodeComparator, where 0 means equal.
   */
  public boolean hasFileChanged() {
    NodeComparator ncompare = new NodeComparator();
    Document currentDoc = instObj.getDocument();
    Element currRoot = currentDoc.getRootElement();
    String savedFile = System.getProperty("lastFile");
    if (savedFile.equals("")) {
      return true;
    } else {
      Converter fileConverter = new Converter(savedFile);
      try {
        fileConverter.convert();
      } catch (Exception ex) {
        System.err.println(ex.getMessage());
        return true;
      }
      Document savedDoc = fileConverter.getObject();
      Element savedRoot = savedDoc.getRootElement();
      if (ncompare.compare(savedRoot, currRoot) == 0) {
        return false;
      } else {
        return true;
      }
    }
  }

  /**
   * Checks both press and release because platforms differ in which mouse event is the popup
   * trigger.
   */
  class PopupListener extends MouseAdapter {
    JPopupMenu popup;

    PopupListener(JPopupMenu popupMenu) {
      popup = popupMenu;
    }

    public void mousePressed(MouseEvent e) {
      maybeShowPopup(e);
    }

    public void mouseReleased(MouseEvent e) {
      maybeShowPopup(e);
    }

    private void maybeShowPopup(MouseEvent e) {
      if (e.isPopupTrigger()) {
        // Builds the Add Section list from the selected node's path before showing the popup, so
        // the choices reflect current element counts.
        ConfigTreeNode selNode = (ConfigTreeNode) configTree
            .getLastSelectedPathComponent();
        String xPath = selNode.getNodePath();
        List kids = schemaObj.getChildList(xPath);
        makeSubMenu(addMenu, kids, xPath);
        popup.show(e.getComponent(), e.getX(), e.getY());
      }
    }
  }// inner class popup listeners

  /**
   * Menu item labelled with a schema element's name attribute; it keeps the element so the frame
   * can build an EditorPanel from it.
   */
  public class ElementMenuItem extends JMenuItem {
    private Element element;

    ElementMenuItem(Element el) {

      super(el.attributeValue("name"));
      element = el;
    }

    public Element getElement() {
      return element;
    }

  }

}// ConfigDisplayPanel
