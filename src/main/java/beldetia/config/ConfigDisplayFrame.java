/*
 * Main window of an XML configuration editor: it builds a File/Help menu and a toolbar, then
 * routes menu, toolbar and tree-popup actions through one actionPerformed dispatch keyed on the
 * action command string. Creating, opening or loading at startup each install a split pane in the
 * centre of the content pane. Its left side scrolls a ConfigDisplayPanel tree, and its right side
 * shows an instruction label or an EditorPanel. The system property lastFile is state shared with
 * ConfigDisplayPanel: it names the file that Save writes to, and an empty value marks an unsaved
 * document.
 */
package beldetia.config;

import beldetia.config.struct.ConfigTreeNode;
import beldetia.config.struct.XMLFileFilter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.filechooser.FileFilter;

import org.dom4j.Element;

public class ConfigDisplayFrame extends JFrame implements ActionListener {

  /**
   * Classpath resource, resolved relative to the ConfigFrame class, read as one selectable schema
   * name per line.
   */
  private final String SCHEMADIR = "schemas/schemaList.xsd";
  private JToolBar toolbar;
  private JMenuBar menubar;

  // components on the toolbar
  private JButton btnSaveFile;
  /**
   * Opens the current document's XML in a separate text window; it is enabled and disabled
   * together with the save controls.
   */
  private JButton btnSource;

  /**
   * Save is enabled only once the document has a file location, so it is kept disabled after New.
   */
  private JMenuItem miSave;
  private JMenuItem miSaveAs;

  /**
   * One chooser serves both the open and the save dialogs, limited in commonInit to the XML
   * filter.
   */
  private JFileChooser fc;
  private File[] schemaList;

  /**
   * Null until a document is created or opened; most action branches assume it is set.
   */
  private ConfigDisplayPanel configPane;
  /**
   * Rebuilt on every load; its right side is swapped for editors while the divider position is
   * kept.
   */
  private JSplitPane splitPane;

  /**
   * Starts with an empty window holding only the menus and toolbar, with no document pane.
   */
  public ConfigDisplayFrame() {
    commonInit();
  }

  /**
   * Loads the given XML file at startup the same way the Open command does, but without a chooser
   * and without a prompt to save an earlier document.
   */
  public ConfigDisplayFrame(String startfile) {
    commonInit();

    File inFile = new File(startfile);
    // Removes components after index 0, the toolbar added in commonInit, so an earlier split pane
    // is not left behind.
    for (int i = 1; i < getContentPane().getComponentCount(); i++) {
      getContentPane().remove(i);
    }
    if (configPane != null) {
      configPane = null;
    }
    try {
      configPane = new ConfigDisplayPanel(inFile);
      configPane.setMenuListener(this);
      setTitle("XML Configuration Editor " + inFile.getName());
      // Recording the path lets Save write back without a dialog and lets hasFileChanged compare
      // against this file.
      System.setProperty("lastFile", inFile.getPath());
      btnSaveFile.setEnabled(true);
      miSaveAs.setEnabled(true);
      miSave.setEnabled(true);
      btnSource.setEnabled(true);
    } catch (Exception ex) {
      showErrDialog("Unable to open this file", ex);
      btnSaveFile.setEnabled(false);
      miSaveAs.setEnabled(false);
      btnSource.setEnabled(false);
      miSave.setEnabled(false);
    } catch (Error er) {
      showErrDialog("Unable to open this file", er);
      btnSaveFile.setEnabled(false);
      miSaveAs.setEnabled(false);
      btnSource.setEnabled(false);
      miSave.setEnabled(false);
    }

    // The panel goes into a scroll pane on the left; the right starts as a white instruction panel
    // until a node is chosen.
    JScrollPane treeScroll = new JScrollPane(configPane);

    configPane.setMinimumSize(new Dimension(200, 400));

    JPanel instructionPane = new JPanel();
    instructionPane.setBackground(Color.white);
    instructionPane
        .add(new JLabel(
            "Build your configuration file by using the options at the left"));

    splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeScroll,
        instructionPane);
    splitPane.setOneTouchExpandable(false);
    // The 200-pixel divider matches the panel's minimum width of 200.
    splitPane.setDividerLocation(200);
    getContentPane().add(splitPane, BorderLayout.CENTER);

    // validate and repaint are needed because components were added to a frame that commonInit has
    // already made visible.
    validate();
    repaint();
  }

  /**
   * Builds the menus and toolbar shared by both constructors and shows the frame. It must run
   * before any loading code, because that code enables buttons created here and expects the
   * toolbar at content-pane index 0.
   */
  private void commonInit() {
    setTitle("XML Configuration Editor");
    fc = new JFileChooser();
    fc.setFileFilter(new XMLFileFilter());
    // Removing the accept-all filter leaves the XML filter as the only choice in the chooser.
    FileFilter ff = fc.getAcceptAllFileFilter();
    fc.removeChoosableFileFilter(ff);
    // Closing the window goes through the same save prompt as Exit, and System.exit runs only when
    // saveBeforeClose returns true.
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent ev) {
        boolean continueAfter = saveBeforeClose();
        if (continueAfter) {
          System.exit(0);
        }
      }
    });
    toolbar = new JToolBar();
    toolbar.setName("XML Configure Tool");
    menubar = new JMenuBar();
    setJMenuBar(menubar);
    JMenu fileMenu = new JMenu("File");
    fileMenu.setMnemonic(KeyEvent.VK_F);
    menubar.add(fileMenu);
    JMenuItem miNew = new JMenuItem("New", KeyEvent.VK_N);
    // Menu items and toolbar buttons share the action commands new, open and save, so both reach
    // the same branch of actionPerformed.
    miNew.setActionCommand("new");
    miNew.addActionListener(this);
    JMenuItem miOpen = new JMenuItem("Open", KeyEvent.VK_O);
    miOpen.addActionListener(this);
    miOpen.setActionCommand("open");
    miSave = new JMenuItem("Save", KeyEvent.VK_S);
    miSave.addActionListener(this);
    miSave.setActionCommand("save");
    miSave.setEnabled(false);
    miSaveAs = new JMenuItem("Save As", KeyEvent.VK_A);
    miSaveAs.setActionCommand("saveas");
    miSaveAs.addActionListener(this);
    miSaveAs.setEnabled(false);
    JMenuItem miExit = new JMenuItem("Exit", KeyEvent.VK_X);
    miExit.addActionListener(this);
    miExit.setActionCommand("exit");

    fileMenu.add(miNew);
    fileMenu.add(miOpen);
    fileMenu.addSeparator();
    fileMenu.add(miSave);
    fileMenu.add(miSaveAs);
    fileMenu.addSeparator();
    fileMenu.add(miExit);

    JMenu helpMenu = new JMenu("Help");
    helpMenu.setMnemonic(KeyEvent.VK_H);
    JMenuItem miHelp = new JMenuItem("Help Contents", KeyEvent.VK_H);
    miHelp.setActionCommand("help");
    miHelp.addActionListener(this);
    JMenuItem miAbout = new JMenuItem("About", KeyEvent.VK_A);
    miAbout.setActionCommand("about");
    miAbout.addActionListener(this);
    helpMenu.add(miHelp);
    helpMenu.add(miAbout);
    menubar.add(helpMenu);

    // BUTTONS ON THE TOOLBAR //
    URL iconURL = (ConfigFrame.class).getResource("img/saveCD.gif");
    // Icon images are resources looked up relative to the ConfigFrame class, not this one.
    ImageIcon saveIcon = new ImageIcon(iconURL, "Save");
    btnSaveFile = new JButton(saveIcon);
    iconURL = (ConfigFrame.class).getResource("img/newFile.gif");
    ImageIcon newIcon = new ImageIcon(iconURL, "New");
    JButton btnNew = new JButton(newIcon);
    iconURL = (ConfigFrame.class).getResource("img/fileOpen.gif");
    ImageIcon openIcon = new ImageIcon(iconURL, "Open");
    JButton btnOpen = new JButton(openIcon);
    iconURL = (ConfigFrame.class).getResource("img/toText.png");
    ImageIcon sourceIcon = new ImageIcon(iconURL, "To Text");
    btnSource = new JButton(sourceIcon);
    btnNew.addActionListener(this);
    btnNew.setActionCommand("new");
    btnNew.setToolTipText("New File");
    btnNew.setAlignmentY(Component.TOP_ALIGNMENT);
    btnOpen.addActionListener(this);
    btnOpen.setActionCommand("open");
    btnOpen.setAlignmentY(Component.TOP_ALIGNMENT);
    btnOpen.setToolTipText("Open File");
    btnSaveFile.addActionListener(this);
    btnSaveFile.setActionCommand("save");
    btnSaveFile.setAlignmentY(Component.TOP_ALIGNMENT);
    btnSaveFile.setToolTipText("Save");
    btnSaveFile.setEnabled(false);
    btnSource.addActionListener(this);
    btnSource.setActionCommand("toText");
    btnSource.setToolTipText("Edit This File in Text Mode");
    btnSource.setAlignmentY(Component.TOP_ALIGNMENT);
    btnSource.setEnabled(false);

    toolbar.add(btnNew);
    // Rigid areas insert fixed horizontal gaps of 5, 10 and 40 pixels between the buttons.
    toolbar.add(Box.createRigidArea(new Dimension(5, 0)));
    toolbar.add(btnOpen);
    toolbar.add(Box.createRigidArea(new Dimension(5, 0)));
    toolbar.add(btnSaveFile);
    toolbar.add(Box.createRigidArea(new Dimension(10, 0)));
    toolbar.add(btnSource);
    toolbar.add(Box.createRigidArea(new Dimension(40, 0)));
    
    setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(toolbar, BorderLayout.NORTH);
    // pack runs first and then setSize replaces the packed size with a fixed 740 by 550 window.
    pack();
    setSize(740, 550);
    setVisible(true);
  }

  /**
   * Reads the schema list resource line by line and offers the lines in a selection dialog. It
   * returns the chosen name, or an empty string on cancel, which the New branch treats as a reason
   * to stop.
   */
  private String showSchemaDialog() {
    InputStream is = (ConfigFrame.class).getResourceAsStream(SCHEMADIR);
    BufferedReader in = new BufferedReader(new InputStreamReader(is));
    Vector v = new Vector();
    String fN = "";
    try {
      while ((fN = in.readLine()) != null) {
        v.add(fN);
      }
    } catch (IOException ex) {
      // A read error is reported, but the lines already read are still offered.
      showErrDialog("Unable to access list of available schemas", ex);
    }
    Object optionlist[] = new Object[v.size()];
    optionlist = v.toArray();
    Object sS = JOptionPane.showInputDialog(ConfigDisplayFrame.this,
        "Which schema would you like to use to create your configuration file?",
        "Schema Choice Dialog", JOptionPane.PLAIN_MESSAGE, null, optionlist, "");
    if (sS != null) {
      String fileName = (String) sS;
      return fileName;
    }
    return "";
  }// show schema dialog

  /**
   * Only Exception instances have their message printed to standard output; Error objects and
   * other values produce just the dialog.
   */
  private void showErrDialog(String s, Object o) { // string or exception
    // object
    if (o instanceof Exception) {
      Exception e = (Exception) o;
      System.out.println(e.getMessage());
    }
    String errMsg = "An Error Occurred" + "\n" + s
        + "\nSee Terminal Output for More Information";

    JOptionPane.showMessageDialog(ConfigDisplayFrame.this, errMsg,
        "An Error Has Occurred", JOptionPane.ERROR_MESSAGE);
  }

  /**
   * Dispatches on the action command. Sources are this frame's menus and toolbar, plus the panel's
   * Edit item and schema element items, which the panel wires to this listener through
   * setMenuListener.
   */
  public void actionPerformed(ActionEvent e) {
    String comm = e.getActionCommand();
    if (comm.equals("new")) {
      // A document that is already open gets the save prompt first; Cancel or a failed save leaves
      // everything as it is.
      if (configPane != null) {
        boolean continueAfter = saveBeforeClose();
        if (!continueAfter) {
          return;
        }
      }
      // lastFile is cleared before the schema is chosen, so a new document counts as never saved:
      // Save asks for a location and hasFileChanged reports it as changed.
      System.setProperty("lastFile", "");
      String schemaName = showSchemaDialog();
      if (schemaName.equals("")) {
        return;
      }
      for (int i = 1; i < getContentPane().getComponentCount(); i++) {
        getContentPane().remove(i);
      }
      if (configPane != null) {
        configPane = null;
      }
      try {
        // Builds a fresh instance from the chosen schema's root element.
        configPane = new ConfigDisplayPanel(schemaName);
        configPane.setMenuListener(this);
        setTitle("XML Configuration Editor " + "");
        btnSaveFile.setEnabled(true);
        miSaveAs.setEnabled(true);
        btnSource.setEnabled(true);
      } catch (Exception ex) {
        showErrDialog("", ex);
        btnSaveFile.setEnabled(false);
        miSaveAs.setEnabled(false);
        btnSource.setEnabled(false);
      } catch (Error er) {
        showErrDialog("", er);
        btnSaveFile.setEnabled(false);
        miSaveAs.setEnabled(false);
        btnSource.setEnabled(false);
      }
      // Save stays disabled for an untitled document even when creation succeeded; Save As or the
      // toolbar save button give it a location.
      miSave.setEnabled(false);
      JScrollPane treeScroll = new JScrollPane(configPane);

      JPanel instructionPane = new JPanel();
      instructionPane.setBackground(Color.white);
      instructionPane
          .add(new JLabel(
              "Build your configuration file by using the options at the left"));

      splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeScroll,
          instructionPane);
      splitPane.setOneTouchExpandable(false);
      splitPane.setDividerLocation(200);
      getContentPane().add(splitPane, BorderLayout.CENTER);

      validate();
      repaint();

    } // end if(comm.equals("new"))

    else if (comm.equals("exit")) { // EXIT
      boolean continueAfter = saveBeforeClose();
      if (continueAfter) {
        System.exit(0);
      }
    }

    else if (comm.equals("nodeselected")) { // user clicked node on menu
      // Only ElementMenuItem sources carry the schema element to add; other sources with this
      // command do nothing.
      if (e.getSource() instanceof ConfigDisplayPanel.ElementMenuItem) {
        ConfigDisplayPanel.ElementMenuItem mi = (ConfigDisplayPanel.ElementMenuItem) e
            .getSource();
        Element schemaEl = mi.getElement();
        EditorPanel ep = new EditorPanel(schemaEl);
        // The editor's element is appended to the instance at once, before the user edits it.
        configPane.getInstance().addChild(ep.getElement());
        // The divider position is saved and restored so that swapping the right-hand component
        // does not move it.
        int oldPos = splitPane.getDividerLocation();
        splitPane.setBottomComponent(ep);
        splitPane.setDividerLocation(oldPos);
      }
    } else if (comm.equals("nodeedit")) {
      // Finds the instance element behind the selected tree node: its schema definition comes from
      // the node's path, and the element is the parent element's child at the node's index.
      ConfigTreeNode tn = configPane.getSelectedTreeNode();
      String xPath = tn.getNodePath();
      Element schemaEl = configPane.getSchema().getSchemaFromInstance(xPath);
      EditorPanel ep = new EditorPanel(schemaEl);
      // Relies on a tree node's position among its siblings matching the element's position among
      // the parent's child elements; for example, the third tree child maps to elements().get(2).
      int index = tn.getParent().getIndex(tn);
      Element parentEl = (Element) configPane.getInstance().getDocument()
          .selectSingleNode(tn.getNodePath() + "/parent::*");
      List matchingEls = parentEl.elements();
      Element forEdit = (Element) (matchingEls.get(index));
      ep.setInstance(forEdit);
      splitPane.setBottomComponent(ep);
    } // node edit

    else if (comm.equals("toText")) {
      JFrame textFrame = new JFrame("XML Source");
      // Shows a one-off snapshot of the instance XML; later edits do not update this window.
      JTextArea ta = new JTextArea(configPane.getInstance().getXML());
      ta.setLineWrap(true);
      textFrame.getContentPane().add(ta);
      textFrame.pack();
      textFrame.setSize(300, 200);
      textFrame.setVisible(true);
      textFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    }// end if(comm.equals("toText"))

    else if (comm.equals("removenode")) {

      // Removal is handed to the instance object without passing it the selected node.
      configPane.getInstance().remove();
    } else if (comm.equals("saveas")) {

      // A return of 0 is JFileChooser.APPROVE_OPTION; any other result leaves the document
      // unsaved.
      int ret = fc.showSaveDialog(ConfigDisplayFrame.this);
      if (ret == 0) {
        File file = fc.getSelectedFile();

        // The check is case-sensitive, so config becomes config.xml and config.XML becomes
        // config.XML.xml.
        if (!file.getName().endsWith(".xml")) {
          String path = file.getPath();
          path = path.concat(".xml");
          file = new File(path);
        }
        if (configPane != null) {
          try {
            configPane.saveToFile(file);
            // remember (use a system property) the name of this saved file
            System.setProperty("lastFile", file.getPath());
          } catch (Exception ex) {
            showErrDialog("Error saving file", ex);
          }
        }
        // The title and Save are updated even if saveToFile threw, while lastFile changes only on
        // success.
        setTitle("XML Configuration Editor - " + file.getName());
        miSave.setEnabled(true);
      }
    } // end if save as

    else if (comm.equals("save")) {

      // An earlier save, open or startup load sets lastFile; a non-empty value writes straight to
      // that path with no dialog.
      String savedFile = System.getProperty("lastFile");
      File file = null;
      if ((savedFile != null) && !(savedFile.equals(""))) {
        file = new File(savedFile);
      } else {
        // ask the user where to save the file
        int ret = fc.showSaveDialog(ConfigDisplayFrame.this);
        if (ret != 0) {
          return;
        }
        file = fc.getSelectedFile();
        if (!file.getName().endsWith(".xml")) {
          String path = file.getPath();
          path = path.concat(".xml");
          file = new File(path);
        }
      }
      if (configPane != null) {
        try {
          configPane.saveToFile(file);
          System.setProperty("lastFile", file.getPath());
        } catch (Exception ex) {
          showErrDialog("Error saving file", ex);
        }
      }
      setTitle("XML Configuration Editor - " + file.getName());
      miSave.setEnabled(true);
    }// end save

    else if (comm.equals("open")) { // open an existing xml file
      // Same save prompt as New; Cancel keeps the current document open.
      if (configPane != null) {
        boolean continueAfter = saveBeforeClose();
        if (!continueAfter) {
          return;
        }
      }
      int ret = fc.showOpenDialog(ConfigDisplayFrame.this);
      if (ret == 0) {
        File file = fc.getSelectedFile();
        // Same reload sequence as the file constructor: clear the old pane, build the panel,
        // record lastFile, enable the controls, and install a new split pane.
        for (int i = 1; i < getContentPane().getComponentCount(); i++) {
          getContentPane().remove(i);
        }
        if (configPane != null) {
          configPane = null;
        }
        try {
          configPane = new ConfigDisplayPanel(file);
          configPane.setMenuListener(this);
          setTitle("XML Configuration Editor " + file.getName());
          System.setProperty("lastFile", file.getPath());
          btnSaveFile.setEnabled(true);
          miSaveAs.setEnabled(true);
          miSave.setEnabled(true);
          btnSource.setEnabled(true);
        } catch (Exception ex) {
          showErrDialog("Unable to open this file", ex);
          btnSaveFile.setEnabled(false);
          miSaveAs.setEnabled(false);
          btnSource.setEnabled(false);
          miSave.setEnabled(false);
        } catch (Error er) {
          showErrDialog("Unable to open this file", er);
          btnSaveFile.setEnabled(false);
          miSaveAs.setEnabled(false);
          btnSource.setEnabled(false);
          miSave.setEnabled(false);
        }
        JScrollPane treeScroll = new JScrollPane(configPane);

        configPane.setMinimumSize(new Dimension(200, 400));

        JPanel instructionPane = new JPanel();
        instructionPane.setBackground(Color.white);
        instructionPane
            .add(new JLabel(
                "Build your configuration file by using the options at the left"));

        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeScroll,
            instructionPane);
        splitPane.setOneTouchExpandable(false);
        splitPane.setDividerLocation(200);
        getContentPane().add(splitPane, BorderLayout.CENTER);
        validate();
        repaint();
      }
    } else if (comm.equals("help")) {
      new HelpFrame("help");
    } // end if(comm.equals("help"))

    else if (comm.equals("about")) {
      new HelpFrame("about");
    } // end if(comm.equals("about"))

  } // end action performed

  /**
   * Returns whether the caller may discard the current document. It is true when there is no
   * document, nothing changed, the user chose No, or the save finished. It is false on Cancel or
   * when saving throws.
   */
  public boolean saveBeforeClose() {
    if (configPane != null) {
      try {
        boolean b = configPane.hasFileChanged();
        if (!b) {
          return true; // safely quit
        } else {
          // Any answer other than No or Cancel, including closing the dialog, falls through to
          // saving.
          int doSave = JOptionPane.showConfirmDialog(this,
              "The file contents have changed.  Save before closing?");
          if (doSave != JOptionPane.YES_OPTION) {
            if (doSave == JOptionPane.NO_OPTION) {
              return true; // not save and quit the application
            } else if (doSave == JOptionPane.CANCEL_OPTION) {
              // cancel... don't even quit app
              return false;
            }
          }
          // save or saveas
          String lastSavedFile = System.getProperty("lastFile");
          // An empty lastFile means the document was never saved, so the user picks a location,
          // with the same .xml rule as Save As.
          if (lastSavedFile.equals("")) {
            // untitled (never saved); do a save as

            int ret = fc.showSaveDialog(ConfigDisplayFrame.this);
            if (ret == 0) {
              File file = fc.getSelectedFile();
              if (!file.getName().endsWith(".xml")) {
                String path = file.getPath();
                path = path.concat(".xml");
                file = new File(path);
              }

              if (configPane != null) {
                configPane.saveToFile(file);
                return true;
              }
            }
            // Dismissing the save dialog still returns true, so the caller goes on without a save.
            return true;

          } else { // filename exists and is saved
            // Writes back to the recorded path without asking and leaves lastFile unchanged.
            configPane.saveToFile(new File(lastSavedFile));
            return true;
          }

        }// end if-else hasChanged
      } catch (Exception ex) {
        showErrDialog("Unable to Save File", ex);
        return false;
      }
    }
    return true;
  }

  /**
   * Starts the editor with an empty window; the arguments are not used.
   */
  public static void main(String[] args) {
    ConfigDisplayFrame f = new ConfigDisplayFrame();
  }
}
