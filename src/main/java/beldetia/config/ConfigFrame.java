/*
 * Main editor window whose menu items and toolbar buttons all route through actionPerformed by
 * action command string. Each new, open or mode switch clears the content pane back to the
 * toolbar, builds a fresh DynConfigPanel, and calls loadContent to show it either beside its tree
 * in a split pane or alone. The fields configPanel and saveFile carry the current document between
 * handlers. configPanel is null when nothing is loaded or the last load threw. saveFile is null
 * until the document has a file, which sends saves through the chooser. saveBeforeClose runs
 * before the current panel is replaced or the window closes.
 */
package beldetia.config;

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
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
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
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.filechooser.FileFilter;

public class ConfigFrame extends JFrame implements ActionListener {
  /**
   * Classpath resource, resolved relative to this class's package, that showSchemaDialog reads as
   * a list of schema names, one per line.
   */
  private final String SCHEMADIR = "schemas/schemaList.xsd";
  /**
   * Current editor panel; null when no document is loaded or the last construction threw, so each
   * handler checks it before use.
   */
  private DynConfigPanel configPanel;
  private JSplitPane splitPane;
  private JTree optTree;
  private JToolBar toolbar;
  private JMenuBar menubar;
  private JLabel fileLabel;
  /**
   * File that Save writes to; null for a document created from a schema and not yet saved, which
   * makes save, toText and toGUI ask for a file first.
   */
  private File saveFile;
  private JButton btnSaveFile;
  private JButton btnSource;
  private JButton btnGUI;
  private JMenuItem miSave;
  private JMenuItem miSaveAs;
  /**
   * One chooser shared by the open and save dialogs, so the XML-only filter set in commonInit
   * applies to every one of them.
   */
  private JFileChooser fc;
  private File[] schemaList;

  /**
   * Starts with no document: only the toolbar is shown and the save controls stay disabled until
   * New or Open.
   */
  public ConfigFrame(){
    saveFile = null;
    commonInit();
  }

  /**
   * Opens the named file at startup; commonInit must run first because the buttons and menu items
   * enabled below are created there.
   */
  public ConfigFrame(String fileName){
    commonInit();
    File file = new File(fileName);
    saveFile = file;

    // Index 0 is the toolbar added in commonInit, so removal starts at 1 to clear an earlier
    // editor view while keeping the toolbar.
    for (int i = 1; i < getContentPane().getComponentCount(); i++){
      getContentPane().remove(i);
    }
    if (configPanel != null)
      configPanel = null;

    try {
      configPanel = new DynConfigPanel(file);
      saveFile = file;
      setTitle("XML Configuration Editor - " + saveFile.getName());
      btnSaveFile.setEnabled(true);
      miSave.setEnabled(true);
      miSaveAs.setEnabled(true);
      if (configPanel.hasSchema){
        btnSource.setEnabled(true);
        btnGUI.setEnabled(false);
      }
      else{
        btnGUI.setEnabled(true);
        btnSource.setEnabled(false);
      }
    }
    catch (Exception ex){
      showErrDialog("Unable To Open File",ex);
    }
    catch (Error err){
      showErrDialog("Unable To Open File",err);
    }

    finally {
      /*
       *  constructor actually displays own error message, so only do
       * this if there isn't a null config Panel
       */
      if (configPanel != null && configPanel.constructorEx != null)
        showErrDialog("Schema Location Error",configPanel.constructorEx);
      // These steps run even when construction failed, so the title names the file and Save stays
      // enabled; only loadContent depends on having a panel.
      saveFile = file;
      setTitle("XML Configuration Editor - " + saveFile.getName());
      btnSaveFile.setEnabled(true);
      miSave.setEnabled(true);
      miSaveAs.setEnabled(true);
      if (configPanel != null){
        loadContent();
      }
      validate();
      repaint();
    }

  }

  /**
   * Builds the chooser, menus and toolbar and shows the frame; it must run before any code that
   * touches the buttons or menu items, which are null until here.
   */
  private void commonInit(){
    setTitle("XML Configuration Editor");
    fc = new JFileChooser();

    // Removing the accept-all filter leaves XMLFileFilter as the only filter in every dialog
    // opened from fc.
    fc.setFileFilter(new XMLFileFilter());
    FileFilter ff = fc.getAcceptAllFileFilter();
    fc.removeChoosableFileFilter(ff);
    // Closing the window offers to save first; the frame is then disposed because of the
    // DISPOSE_ON_CLOSE setting below.
    addWindowListener(new WindowAdapter(){
      public void windowClosing(WindowEvent ev){
        saveBeforeClose();
      }
    });

    toolbar = new JToolBar();
    toolbar.setName("XML Configure Tool");
    menubar = new JMenuBar();
    setJMenuBar(menubar);
    JMenu fileMenu = new JMenu("File");
    fileMenu.setMnemonic(KeyEvent.VK_F);
    menubar.add(fileMenu);

    // Menu items and toolbar buttons that do the same thing share an action command, so
    // actionPerformed handles both through one branch.
    JMenuItem miNew = new JMenuItem("New",KeyEvent.VK_N);
    miNew.setActionCommand("new");
    miNew.addActionListener(this);

    JMenuItem miOpen = new JMenuItem("Open",KeyEvent.VK_O);
    miOpen.addActionListener(this);
    miOpen.setActionCommand("open");

    miSave = new JMenuItem("Save",KeyEvent.VK_S);
    miSave.addActionListener(this);
    miSave.setActionCommand("save");
    // Save and Save As start disabled because configPanel is still null; the load handlers enable
    // them.
    miSave.setEnabled(false);

    miSaveAs = new JMenuItem("Save As",KeyEvent.VK_A);
    miSaveAs.setActionCommand("saveas");
    miSaveAs.addActionListener(this);
    miSaveAs.setEnabled(false);

    JMenuItem miExit = new JMenuItem("Exit",KeyEvent.VK_X);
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
    JMenuItem miHelp = new JMenuItem("Help Contents",KeyEvent.VK_H);
    miHelp.setActionCommand("help");
    miHelp.addActionListener(this);
    JMenuItem miAbout = new JMenuItem("About",KeyEvent.VK_A);
    miAbout.setActionCommand("about");
    miAbout.addActionListener(this);
    helpMenu.add(miHelp);
    helpMenu.add(miAbout);
    menubar.add(helpMenu);

    // Icons are looked up on the classpath relative to this class's package, so the img folder
    // must be packaged beside it.
    URL iconURL = beldetia.config.ConfigFrame.class.getResource("img/saveCD.gif");
    ImageIcon saveIcon = new ImageIcon(iconURL,"Save");
    btnSaveFile = new JButton(saveIcon);

    iconURL = beldetia.config.ConfigFrame.class.getResource("img/newFile.gif");
    ImageIcon newIcon = new ImageIcon(iconURL,"New");
    JButton btnNew = new JButton(newIcon);

    iconURL = beldetia.config.ConfigFrame.class.getResource("img/fileOpen.gif");
    ImageIcon openIcon = new ImageIcon(iconURL,"Open");
    JButton btnOpen = new JButton(openIcon);

    iconURL = beldetia.config.ConfigFrame.class.getResource("img/toText.png");
    ImageIcon sourceIcon = new ImageIcon(iconURL,"To Text");
    btnSource = new JButton(sourceIcon);

    iconURL = beldetia.config.ConfigFrame.class.getResource("img/toGUI.png");
    ImageIcon guiIcon = new ImageIcon(iconURL,"To GUI");
    btnGUI = new JButton(guiIcon);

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
    // The two mode-switch buttons start disabled; the load handlers later enable the one that
    // switches away from the current mode.
    btnSource.setEnabled(false);
    btnGUI.addActionListener(this);
    btnGUI.setActionCommand("toGUI");
    btnGUI.setToolTipText("Edit This File in GUI Mode");
    btnGUI.setAlignmentY(Component.TOP_ALIGNMENT);
    btnGUI.setEnabled(false);
    toolbar.add(btnNew);
    toolbar.add(Box.createRigidArea(new Dimension(5,0)));
    toolbar.add(btnOpen);
    toolbar.add(Box.createRigidArea(new Dimension(5,0)));
    toolbar.add(btnSaveFile);
    toolbar.add(Box.createRigidArea(new Dimension(10,0)));
    toolbar.add(btnSource);
    toolbar.add(Box.createRigidArea(new Dimension(5,0)));
    toolbar.add(btnGUI);
    toolbar.add(Box.createRigidArea(new Dimension(40,0)));

    // Closing disposes only this window rather than ending the JVM; the exit command calls
    // System.exit itself.
    setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(toolbar,BorderLayout.NORTH);
    // pack lays out the components, then setSize replaces the packed size with a fixed 740 by 550
    // window.
    pack();
    setSize(740,550);
    setVisible(true);

  }

  /**
   * Standalone entry point that opens the frame with no document.
   */
  public static void main(String[] args){
    new ConfigFrame();
  }

  /**
   * Places configPanel in the content pane; callers must set a non-null configPanel and clear the
   * earlier view first, since hasSchema is read at once.
   */
  private void loadContent() {
    validate();
    if (configPanel.hasSchema){

      // With a schema the panel's tree goes on the left of a split pane and the form on the right.
      optTree = configPanel.getTree();
      JPanel treePanel = new JPanel();
      // Axis 1 is BoxLayout.Y_AXIS, stacking the tree above a 300-pixel horizontal strut that
      // keeps the panel at least that wide inside its scroll pane.
      treePanel.setLayout(new BoxLayout(treePanel,1));
      treePanel.add(optTree);
      treePanel.add(Box.createHorizontalStrut(300));
      treePanel.setBackground(Color.white);
      treePanel.setMinimumSize(new Dimension(150,300));
      configPanel.setMinimumSize(new Dimension(300,300));
      JScrollPane treeScroll = new JScrollPane(treePanel);
      splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,treeScroll,configPanel);
      splitPane.setOneTouchExpandable(false);
      // The divider starts 200 pixels from the left, narrower than the 300-pixel strut, so the
      // tree side can scroll horizontally.
      splitPane.setDividerLocation(200);

      getContentPane().add(splitPane,BorderLayout.CENTER);
    }
    else {
      // Without a schema the panel stands alone; add with no constraint places it in
      // BorderLayout.CENTER.
      getContentPane().add(configPanel);
    }
  }

  /**
   * Dispatches on the action command strings set in commonInit; a command matching no branch does
   * nothing.
   */
  public void actionPerformed(ActionEvent ev){
    String comm = ev.getActionCommand();
    if (comm.equals("new")){
      if (configPanel != null)
        saveBeforeClose();
      // A new document has no file yet, so saveFile is cleared and a later Save goes through the
      // chooser.
      saveFile = null;
      String schemaName = showSchemaDialog();

      for (int i=1; i<getContentPane().getComponentCount();i++)
        getContentPane().remove(i);

      // An empty name means the dialog was cancelled: configPanel keeps the old panel, and since
      // the pane was already cleared, loadContent below puts that same panel back.
      if (!schemaName.equals("")){
        if (configPanel != null)
          configPanel = null;

        try {

          // A document built from a schema name opens in GUI mode, so toText is enabled and toGUI
          // disabled.
          configPanel = new DynConfigPanel(schemaName);
          setTitle("XML Configuration Editor ");
          btnSaveFile.setEnabled(true);
          miSaveAs.setEnabled(true);
          btnSource.setEnabled(true);
          btnGUI.setEnabled(false);
        }
        catch (Exception ex){
          showErrDialog("",ex);
          btnSaveFile.setEnabled(false);
          miSaveAs.setEnabled(false);
          btnSource.setEnabled(false);
        }
        catch (Error err){
          showErrDialog("",err);
          btnSaveFile.setEnabled(false);
          miSaveAs.setEnabled(false);
          btnSource.setEnabled(false);
        }

        // The Save menu item stays off because there is no file yet; the save button still works,
        // since the save branch prompts when saveFile is null.
        miSave.setEnabled(false);
      }
      if (configPanel != null){
        loadContent();
      }
      validate();
      repaint();
    }

    else if (comm.equals("open")){
      // The save offer comes before the chooser opens, so it is made even if the user then cancels
      // the chooser.
      if (configPanel != null)
        saveBeforeClose();

      int ret = fc.showOpenDialog(this);
      // On cancel nothing is cleared and the current document stays as it was.
      if (ret == JFileChooser.APPROVE_OPTION){
        File file = fc.getSelectedFile();

        for (int i=1; i<getContentPane().getComponentCount();i++)
          getContentPane().remove(i);

        if (configPanel != null)
          configPanel = null;

        try {
          configPanel = new DynConfigPanel(file);
          saveFile = file;
          setTitle("XML Configuration Editor - "+saveFile.getName());
          btnSaveFile.setEnabled(true);
          miSave.setEnabled(true);
          miSaveAs.setEnabled(true);
          // A panel that reports a schema opens in GUI mode with only switch-to-text enabled;
          // otherwise it opens as text with only switch-to-GUI enabled.
          if (configPanel.hasSchema){
            btnSource.setEnabled(true);
            btnGUI.setEnabled(false);
          }
          else{
            btnGUI.setEnabled(true);
            btnSource.setEnabled(false);
          }
        }
        catch (Exception ex){
          showErrDialog("Unable to open this file",ex);
          btnSaveFile.setEnabled(false);
          miSaveAs.setEnabled(false);
          btnSource.setEnabled(false);
          miSave.setEnabled(false);

        }
        catch (Error err){
          showErrDialog("Unable to open this file",err);
          btnSaveFile.setEnabled(false);
          miSaveAs.setEnabled(false);
          btnSource.setEnabled(false);
          miSave.setEnabled(false);
        }

        finally{
          if (configPanel != null){
            if (configPanel.constructorEx != null)
              /*
               *  constructor actually displays own error message...
               * only show this if we have a
               *  valid configPanel
               */
              showErrDialog("Schema Location Error",configPanel.constructorEx);
            loadContent();
          }
          validate();
          repaint();
        }
      }
    }
    else if (comm.equals("save")){
      try{
        // With no file yet, Save behaves like Save As, then stores the chosen file and enables the
        // Save menu item.
        if (saveFile == null){
          int ret = fc.showSaveDialog(this);
          if (ret == JFileChooser.APPROVE_OPTION){
            File file = fc.getSelectedFile();

            // The suffix test is case-sensitive: "settings" becomes "settings.xml" and "a.XML"
            // becomes "a.XML.xml", while "a.xml" is kept.
            if (!file.getName().endsWith(".xml")){
              String path = file.getPath();
              path = path.concat(".xml");
              file = new File(path);
            }
            if (configPanel != null)
              configPanel.saveFile(file);
            setTitle("XML Configuration Editor - " + file.getName());
            saveFile = file;
            miSave.setEnabled(true);
          }
        }
        else{
          // Throwing here sends a missing panel to the same error dialog as a failed write.
          if (configPanel == null)
            throw new Exception("Previous Errors Preventing Save");
          configPanel.saveFile(saveFile);
          setTitle("XML Configuration Editor - " + saveFile.getName());
        }
      }
      catch (Exception ex){
        showErrDialog("Unable to Save File",ex);
      }
    }
    else if (comm.equals("saveas")){
      // Save As always asks for a file, even when saveFile is already set.
      int ret = fc.showSaveDialog(this);
      if (ret == JFileChooser.APPROVE_OPTION){
        File file = fc.getSelectedFile();

        if (!file.getName().endsWith(".xml")){
          String path = file.getPath();
          path = path.concat(".xml");
          file = new File(path);
        }
        if (configPanel != null){
          try {
            configPanel.saveFile(file);
          }
          catch (Exception ex){
            showErrDialog("Unable to Save File",ex);
          }
        }
        setTitle("XML Configuration Editor - " + file.getName());
        saveFile = file;
        btnSaveFile.setEnabled(true);
      }
    }
    else if (comm.equals("exit")){
      // System.exit ends the whole JVM after the save prompt, unlike closing the window, which
      // only disposes it.
      saveBeforeClose();
      System.exit(0);
    }
    else if (comm.equals("help")){
      new HelpFrame("help");
    }
    else if (comm.equals("about")){
      new HelpFrame("about");
    }
    else if (comm.equals("toText")){
      // Switching mode rebuilds the panel from the file, so a document with no file must first be
      // given one; cancelling that chooser leaves the view unchanged.
      if (configPanel != null){
        if (saveFile == null){
          int saveRet = fc.showSaveDialog(this);
          if (saveRet != JFileChooser.APPROVE_OPTION){
            validate();
            repaint();
            return;
          }
          else {
            saveFile = fc.getSelectedFile();
            if (!saveFile.getName().endsWith(".xml")){
              String path = saveFile.getPath();
              path = path.concat(".xml");
              saveFile = new File(path);
            }
          }
        }
        // Saving first writes the current edits into saveFile, which the text-mode panel is then
        // built from; a failed write is reported and the switch still proceeds.
        try{
          configPanel.saveFile(saveFile);

        }
        catch (Exception ex){
          showErrDialog("Unable to Save File",ex);
        }
        for (int i=1; i<getContentPane().getComponentCount();i++)
          getContentPane().remove(i);

        // Cleared before the new constructor runs so that, if it throws, configPanel is null and
        // loadContent is skipped.
        configPanel = null;

        try {
          // -1 opens the file in text mode, without a schema
          configPanel = new DynConfigPanel(-1,saveFile);
          btnSaveFile.setEnabled(true);
          miSave.setEnabled(true);
          miSaveAs.setEnabled(true);
          btnSource.setEnabled(false);
          btnGUI.setEnabled(true);
        }
        catch(Exception ex){
          showErrDialog("Unable to convert file to Text Mode",ex);
        }
        if (configPanel != null)
          loadContent();
      }
      validate();
      repaint();
    }
    else if (comm.equals("toGUI")){
      // Mirrors toText: save to saveFile, then rebuild with the single-file constructor used by
      // open.
      if (configPanel != null){
        if (saveFile == null){
          int saveRet = fc.showSaveDialog(this);
          if (saveRet != JFileChooser.APPROVE_OPTION){
            validate();
            repaint();
            return;
          }
          else {
            saveFile = fc.getSelectedFile();
            if (!saveFile.getName().endsWith(".xml")){
              String path = saveFile.getPath();
              path = path.concat(".xml");
              saveFile = new File(path);
            }
          }
        }
        try{
          configPanel.saveFile(saveFile);

        }
        catch (Exception ex){
          showErrDialog("Unable to Save File",ex);
        }
        for (int i=1; i<getContentPane().getComponentCount();i++)
          getContentPane().remove(i);

        configPanel = null;

        try {
          configPanel = new DynConfigPanel(saveFile);
          setTitle("XML Configuration Editor - "+saveFile.getName());
          btnSaveFile.setEnabled(true);
          miSave.setEnabled(true);
          miSaveAs.setEnabled(true);
          // Here constructorEx rather than hasSchema picks the buttons: with no recorded error
          // toText is enabled, otherwise toGUI stays enabled and the recorded error is shown.
          if (configPanel.constructorEx == null){
            btnSource.setEnabled(true);
            btnGUI.setEnabled(false);
          }
          else{
            btnSource.setEnabled(false);
            btnGUI.setEnabled(true);
            showErrDialog("Schema Location Error",configPanel.constructorEx);
          }
          if (configPanel != null){
            loadContent();
          }
        }
        catch (Exception ex){
          showErrDialog("Unable convert file to GUI Mode",ex);
          btnSaveFile.setEnabled(false);
          miSaveAs.setEnabled(false);
          btnSource.setEnabled(false);
          miSave.setEnabled(false);
        }
        catch (Error err){
          showErrDialog("Unable convert file to GUI Mode",err);
          btnSaveFile.setEnabled(false);
          miSaveAs.setEnabled(false);
          btnSource.setEnabled(false);
          miSave.setEnabled(false);
        }

      }
      validate();
      repaint();
    }
  }

  /**
   * Offers the schema names read from SCHEMADIR in a selection dialog and returns the chosen name,
   * or an empty string on cancel, which the new branch treats as no choice.
   */
  private String showSchemaDialog(){
    InputStream is = ConfigFrame.class.getResourceAsStream(SCHEMADIR);
    BufferedReader in = new BufferedReader(new InputStreamReader(is));

    Vector schemas = new Vector();
    try{
      String line;
      while((line = in.readLine()) != null){
        schemas.add(line);
      }
    }
    catch (IOException ex){
      showErrDialog("Unable to access list of available schemas",ex);
    }
    Object[] opts = new Object[schemas.size()];
    opts = schemas.toArray();
    // The dialog returns the selected entry as an Object, cast back to String since every option
    // is a line read above; it returns null on cancel.
    String fileName = (String)JOptionPane.showInputDialog(this,"Which schema would you like to use to create your configuration file?",
                                                          "Schema Choice Dialog",
                                                          JOptionPane.PLAIN_MESSAGE,
                                                          null,
                                                          opts,
                                                          "");
    if (fileName != null)
      return fileName;
    else
      return "";
  }

  /**
   * Prints the message of an Exception to standard output and shows a generic dialog naming s; for
   * an Error nothing is printed and only the dialog appears.
   */
  private void showErrDialog(String s,Object o){
    if (o instanceof Exception){
      Exception e = (Exception)o;
      System.out.println(e.getMessage());
    }
    String errMsg = "An Error Occurred\n" + s+"\nSee Terminal Output for More Information";
    JOptionPane.showMessageDialog(this,errMsg,"An Error Has Occurred",JOptionPane.ERROR_MESSAGE);
  }

  /**
   * Asks whether to save only when the panel reports changes against saveFile, which may be null
   * for a document never saved.
   */
  public void saveBeforeClose(){
    if (configPanel != null){
      try{
        boolean changed = configPanel.hasFileChanged(saveFile);
        if (changed == false)
          return;
        // No and Cancel both return without saving; callers then go on to replace the document,
        // exit or close regardless.
        int doSave = JOptionPane.showConfirmDialog(this,"The file contents have changed.  Save before exiting?");
        if (doSave == JOptionPane.NO_OPTION)
          return;
        else if (doSave == JOptionPane.CANCEL_OPTION)
          return;
        // With no file yet a save chooser is shown, using the same .xml suffix rule as save, and
        // cancelling it skips the save.
        if (saveFile == null){
          int ret = fc.showSaveDialog(this);
          if (ret == JFileChooser.APPROVE_OPTION){
            File file = fc.getSelectedFile();
            if (!file.getName().endsWith(".xml")){
              String path = file.getPath();
              path = path.concat(".xml");
              file = new File(path);
            }
            if (configPanel != null)
              configPanel.saveFile(file);
          }
          else
            return;
        }
        else
          configPanel.saveFile(saveFile);
      }
      catch(Exception ex){
        showErrDialog("Unable to Save File",ex);
      }
    }
  }

  /**
   * Accepts regular files whose text after the last dot ends with "xsd": "a.xsd" gives ".xsd" and
   * passes, "README" has no dot and fails, and "b.txsd" passes too since only the ending is
   * checked.
   */
  class SchemaFilter implements java.io.FileFilter{
    public boolean accept(File f){
      if(f.isDirectory())
        return false;
      int dotIndex = f.getName().lastIndexOf(".");
      if (dotIndex == -1)
        return false;
      String extension = f.getName().substring(dotIndex);
      if (extension != null){
        if (extension.endsWith("xsd"))
          return true;
        else
          return false;
      }
      else
        return false;
    }
  }
}
