/*
 * Builds the main JChemManager window: a File menu, a Help menu and a toolbar whose buttons each
 * forward to the matching menu handler. Database jobs (create table, import, export, delete, table
 * options, recalculate) are Runnables given this frame and the current ConnectionHandler, and they
 * run on activeThread; a click on a job action while that thread is alive is ignored. The
 * connection in conh is replaced only through connect. The user settings in settingsHandler are
 * passed to the jobs and updated when the look and feel changes, and exitForm closes both the
 * settings and the connection before the JVM exits. Help items open documentation under the
 * installation folder found on the class path, or an online fallback.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.SettingsHandler;
import beldetia.jchem.version.VersionInfo;
import beldetia.util.BrowserLauncher;
import beldetia.util.ConnectionHandler;
import beldetia.util.StringUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * JChem Database Control.
 *
 */
public class JChemFrame extends JFrame {

    private javax.swing.JToolBar jToolBar1;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JButton connectButton;
    private javax.swing.JButton createTableButton;
    private javax.swing.JButton importButton;
    private javax.swing.JButton exportButton;
    private javax.swing.JButton modifyButton;
    private javax.swing.JButton deleteButton;
    private javax.swing.JButton optionsButton;
    private javax.swing.JMenuBar jMenuBar1;
    private javax.swing.JMenu jMenu1;
    private javax.swing.JMenu helpMenu;
    private javax.swing.JMenuItem connectMenuItem;
    private javax.swing.JMenuItem createTableMenuItem;
    private javax.swing.JMenuItem importMenuItem;
    private javax.swing.JMenuItem exportMenuItem;
    private javax.swing.JMenuItem modifyMenuItem;
    private javax.swing.JMenuItem deleteMenuItem;
    private javax.swing.JMenuItem tableOptionsMenuItem;
    private javax.swing.JMenuItem optionsMenuItem;
    private javax.swing.JMenu appearanceMenu;
    private javax.swing.JMenuItem regenerateMenuItem;
    private javax.swing.JMenuItem admGuideMenuItem;
    private javax.swing.JMenuItem jchemDocMenuItem;
    private javax.swing.JMenuItem jchemAboutMenuItem;
    private javax.swing.JMenuItem exitMenuItem;
    /**
     * Holds one radio item per look and feel that can be loaded, so at most one is selected;
     * initComponents assigns a fresh group before filling it.
     */
    private javax.swing.ButtonGroup bg = new ButtonGroup();

    /** current database connection */
    private ConnectionHandler conh = null;

    /** propagates user settings */
    private SettingsHandler settingsHandler; //hold user settings (and make them persistent)

    /** do only one task at a time */
    Thread activeThread = null;

    /** JChem installation path derived from the class path */
    private String jchemPath = null;
    /**
     * Jar file name searched for in the class path; getJChemPath also swaps it for '..' to reach
     * the installation folder.
     */
    private static String JARNAME = "jchem.jar";
    /**
     * Class path, read once in the constructor; stays null if reading the property throws a
     * SecurityException.
     */
    private String cp = null;
    /**
     * Platform file separator, used both to match class path entries and to build local
     * documentation paths.
     */
    private String fs = null;

    /** Creates new form JChemFrame */
    public JChemFrame() {
        // The widgets are built before pack so the frame is sized to the menus and toolbar; the
        // size is then fixed.
        initComponents();
        pack();
        setResizable(false);
        try {
            // Created after initComponents, which works because no listener reads settingsHandler
            // during construction; an IOException here is swallowed and leaves settingsHandler
            // null.
            settingsHandler = new SettingsHandler();
        } catch (IOException ex) {
        }

        try {
            // cp and fs must be set before getJChemPath runs, since it reads both.
            cp = System.getProperty("java.class.path");
            fs = System.getProperty("file.separator");
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }

        jchemPath = getJChemPath();
        if (jchemPath != null) {
            // With a known installation folder, the browser launcher is given the helper script
            // under its bin/np directory; otherwise no script is set here.
            BrowserLauncher.setScriptToRunBrowser(jchemPath + "/bin/np/runbrowser.sh");
        }
    }

    /**
     * Only creates the thread; callers start it with startActiveThread. Priority 4 is one step
     * below Thread.NORM_PRIORITY (5), so the job ranks below normal-priority threads such as the
     * event thread. Each call replaces the previous reference, so callers make it only after
     * isActiveThreadRunning returned false.
     */
    private synchronized void setActiveThread(Runnable r) {
        activeThread = new Thread(r);
        activeThread.setPriority(4);
    }

    /**
     * True only while the last job thread has been started and has not finished; before any job,
     * when activeThread is null, it is false.
     */
    private synchronized boolean isActiveThreadRunning() {
        return activeThread != null && activeThread.isAlive();
    }

    private synchronized void startActiveThread() {
        activeThread.start();
    }

    /**
     * Creates every menu item and toolbar button and wires each to its handler; the two modify
     * listeners also catch SQLException and show its message in a MessageDialog.
     */
    private void initComponents() {

        setTitle("JChemManager");
        // Closing the window goes through exitForm, so settings and the connection are closed the
        // same way as through the Exit item.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                exitForm();
            }
        });

        getContentPane().setLayout(new java.awt.BorderLayout());

        jMenuBar1 = new javax.swing.JMenuBar();
        jMenu1 = new javax.swing.JMenu();
        jMenu1.setText("File");
        connectMenuItem = new javax.swing.JMenuItem();
        connectMenuItem.setText("Connect");
        connectMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                connectMenuItemActionPerformed();
            }
        });

        jMenu1.add(connectMenuItem);

        createTableMenuItem = new javax.swing.JMenuItem();
        createTableMenuItem.setText("Create table");
        createTableMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                createTableMenuItemActionPerformed();
            }
        });

        jMenu1.add(createTableMenuItem);

        importMenuItem = new javax.swing.JMenuItem();
        importMenuItem.setText("Import");
        importMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                importMenuItemActionPerformed();
            }
        });

        jMenu1.add(importMenuItem);

        exportMenuItem = new javax.swing.JMenuItem();
        exportMenuItem.setText("Export");
        exportMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                exportMenuItemActionPerformed();
            }
        });

        jMenu1.add(exportMenuItem);

        modifyMenuItem = new javax.swing.JMenuItem();
        modifyMenuItem.setText("Modify");
        modifyMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // ModifyDialog can throw SQLException; it is printed and reported to the user
                // instead of leaving the listener.
                try {
                    modifyMenuItemActionPerformed();
                } catch (SQLException e) {
                    e.printStackTrace();
                    MessageDialog.showMessage(JChemFrame.this.getParent(), e.getMessage());
                }
            }
        });

        jMenu1.add(modifyMenuItem);

        deleteMenuItem = new javax.swing.JMenuItem();
        deleteMenuItem.setText("Delete");
        deleteMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                deleteMenuItemActionPerformed();
            }
        });

        jMenu1.add(deleteMenuItem);

        tableOptionsMenuItem = new javax.swing.JMenuItem();
        tableOptionsMenuItem.setText("Table Options");
        tableOptionsMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                tableOptionsMenuItemActionPerformed();
            }
        });
        jMenu1.add(tableOptionsMenuItem);

        optionsMenuItem = new javax.swing.JMenuItem();
        optionsMenuItem.setText("Options");
        optionsMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                optionsMenuItemActionPerformed();
            }
        });

        jMenu1.add(optionsMenuItem);
        jMenu1.addSeparator();

        appearanceMenu = new javax.swing.JMenu();
        appearanceMenu.setText("Appearance");

        jMenu1.add(appearanceMenu);

        // Each installed look and feel is probed with validLookAndFeel, which briefly switches the
        // global look and feel; only those that load get a menu item. The item's component name
        // carries the class name that appearanceMenuActionPerformed reads back.
        UIManager.LookAndFeelInfo[] lf = UIManager.getInstalledLookAndFeels();
        bg = new ButtonGroup();
        for (int x = 0; x < lf.length; x++) {
            JRadioButtonMenuItem newItem = new JRadioButtonMenuItem();
            String name = lf[x].getName();
            newItem.setText(name);
            String className = lf[x].getClassName();
            newItem.setName(className);
            if (validLookAndFeel(className)) {
                newItem.addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent evt) {
                        appearanceMenuActionPerformed(evt);
                    }
                });
                appearanceMenu.add(newItem);
                bg.add(newItem);
            }
        }
        // Selects the item of the look and feel that is active once probing is done.
        setLFButtons(bg);

        jMenu1.addSeparator();

        regenerateMenuItem = new javax.swing.JMenuItem();
        regenerateMenuItem.setText("Recalculate");
        regenerateMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                regenerateMenuItemActionPerformed();
            }
        });

        jMenu1.add(regenerateMenuItem);

        jMenu1.addSeparator();
        exitMenuItem = new javax.swing.JMenuItem();
        exitMenuItem.setText("Exit");
        exitMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                exitMenuItemActionPerformed();
            }
        });

        jMenu1.add(exitMenuItem);

        jMenuBar1.add(jMenu1);

        helpMenu = new javax.swing.JMenu();
        helpMenu.setText("Help");

        admGuideMenuItem = new javax.swing.JMenuItem();
        admGuideMenuItem.setText("Administration Guide");
        admGuideMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                admGuideMenuItemActionPerformed();
            }
        });
        helpMenu.add(admGuideMenuItem);

        jchemDocMenuItem = new javax.swing.JMenuItem();
        jchemDocMenuItem.setText("JChem Documentation");
        jchemDocMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jchemDocMenuItemActionPerformed();
            }
        });
        helpMenu.add(jchemDocMenuItem);

        jchemAboutMenuItem = new javax.swing.JMenuItem();
        jchemAboutMenuItem.setText("About");
        jchemAboutMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jchemAboutMenuItemActionPerformed();
            }
        });
        helpMenu.add(jchemAboutMenuItem);

        jMenuBar1.add(helpMenu);

        setJMenuBar(jMenuBar1);

        jToolBar1 = new javax.swing.JToolBar();
        jToolBar1.setFloatable(false);
        // The toolbar lays out left to right and holds a single left-aligned FlowLayout panel that
        // spaces the buttons 5 pixels apart.
        jToolBar1.setLayout(new javax.swing.BoxLayout(jToolBar1, javax.swing.BoxLayout.X_AXIS));

        jPanel1 = new javax.swing.JPanel();
        jPanel1.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 5, 5));

        connectButton = new javax.swing.JButton();
        // The icon must be on the class path at this resource path; getResource returns null if it
        // is not.
        connectButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/beldetia/jchem/gui/images/connect.gif")));
        connectButton.setToolTipText("Connect to database through JDBC");
        connectButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                connectButtonActionPerformed();
            }
        });

        jPanel1.add(connectButton);

        createTableButton = new javax.swing.JButton();
        createTableButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/beldetia/jchem/gui/images/create.gif")));
        createTableButton.setToolTipText("Create a structure table");
        createTableButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                createTableButtonActionPerformed();
            }
        });

        jPanel1.add(createTableButton);

        importButton = new javax.swing.JButton();
        importButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/beldetia/jchem/gui/images/import.gif")));
        importButton.setToolTipText("Import structures");
        importButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                importButtonActionPerformed();
            }
        });

        jPanel1.add(importButton);

        exportButton = new javax.swing.JButton();
        exportButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/beldetia/jchem/gui/images/export.gif")));
        exportButton.setToolTipText("Export structures");
        exportButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                exportButtonActionPerformed();
            }
        });

        jPanel1.add(exportButton);

        modifyButton = new javax.swing.JButton();
        modifyButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/beldetia/jchem/gui/images/modify.gif")));
        modifyButton.setToolTipText("Modify table");
        modifyButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                try {
                    modifyButtonActionPerformed();
                } catch (SQLException e) {
                    e.printStackTrace();
                    MessageDialog.showMessage(JChemFrame.this.getParent(), e.getMessage());
                }
            }
        });

        jPanel1.add(modifyButton);

        deleteButton = new javax.swing.JButton();
        deleteButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/beldetia/jchem/gui/images/delete.gif")));
        deleteButton.setToolTipText("Drop table");
        deleteButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                deleteButtonActionPerformed();
            }
        });

        jPanel1.add(deleteButton);

        optionsButton = new javax.swing.JButton();
        optionsButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/beldetia/jchem/gui/images/options.gif")));
        optionsButton.setToolTipText("Set options");
        optionsButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                optionsButtonActionPerformed();
            }
        });

        jPanel1.add(optionsButton);
        jToolBar1.add(jPanel1);
        getContentPane().add(jToolBar1, java.awt.BorderLayout.NORTH);
    }

    /**
     * Does nothing while a job runs; otherwise a Creator for the current connection is started on
     * a new activeThread. The check and the start are separate synchronized calls, and all callers
     * here are Swing listeners on the event thread.
     */
    private void createTableMenuItemActionPerformed() {
        if (!isActiveThreadRunning()) {
            Creator creator = new Creator(this, conh);
            setActiveThread(creator);
            startActiveThread();
        }
    }

    /**
     * Each toolbar button delegates to the menu handler of the same action, so both paths make the
     * same checks.
     */
    private void exportButtonActionPerformed() {
        exportMenuItemActionPerformed();
    }

    private void deleteButtonActionPerformed() {
        deleteMenuItemActionPerformed();
    }

    private void modifyButtonActionPerformed() throws java.sql.SQLException {
        modifyMenuItemActionPerformed();
    }

    private void optionsButtonActionPerformed() {
        optionsMenuItemActionPerformed();
    }

    private void importButtonActionPerformed() {
        importMenuItemActionPerformed();
    }

    private void createTableButtonActionPerformed() {
        createTableMenuItemActionPerformed();
    }

    private void connectButtonActionPerformed() {
        connectMenuItemActionPerformed();
    }

    /**
     * connect runs on the event thread, not on activeThread, but it is still refused while a job
     * is running.
     */
    private void connectMenuItemActionPerformed() {
        if (!isActiveThreadRunning()) {
            connect(this);
        }
    }

    private void exitMenuItemActionPerformed() {
        exitForm();
    }

    private void exportMenuItemActionPerformed() {
        if (!isActiveThreadRunning()) {
            Exporter exporter = new Exporter(this, conh, settingsHandler.getSettings());
            setActiveThread(exporter);
            startActiveThread();
        }
    }

    /**
     * Opens ModifyDialog directly, without the active-thread check that the other table actions
     * make; its SQLException propagates to the listener that catches it.
     */
    private void modifyMenuItemActionPerformed() throws java.sql.SQLException {
        new ModifyDialog(this, conh, settingsHandler.getSettings()).setVisible(true);
    }

    private void deleteMenuItemActionPerformed() {
        if (!isActiveThreadRunning()) {
            Deletor deletor = new Deletor(this, conh, settingsHandler.getSettings());
            setActiveThread(deletor);
            startActiveThread();
        }
    }

    private void tableOptionsMenuItemActionPerformed() {
        if (!isActiveThreadRunning()) {
            TableOptionsSetter opt = new TableOptionsSetter(this, conh, settingsHandler.getSettings());
            setActiveThread(opt);
            startActiveThread();
        }
    }

    /**
     * OptionsHandler runs synchronously through go() on the event thread instead of on
     * activeThread.
     */
    private void optionsMenuItemActionPerformed() {
        if (!isActiveThreadRunning()) {
            OptionsHandler oh = new OptionsHandler(this, conh);
            oh.go();
        }
    }

    /**
     * Example: choosing an item installs the look and feel whose class name the item carries,
     * stores that name under gui.lookAndFeel.className and saves the settings. If installing
     * fails, the radio selection is reset to the look and feel still active. In both cases the
     * component tree is refreshed and the frame repacked, because component sizes can change with
     * the look and feel.
     */
    private void appearanceMenuActionPerformed(ActionEvent evt) {
        if (!isActiveThreadRunning()) {
            Object t = evt.getSource();
            if (!(t instanceof JComponent)) {
                return;
            }
            String className = ((JComponent) t).getName();
            try {
                javax.swing.UIManager.setLookAndFeel(className);
                try {
                    // A failed save is ignored; the new look and feel still applies for this
                    // session.
                    settingsHandler.getSettings().put("gui.lookAndFeel.className", className);
                    settingsHandler.save(); //update settings
                } catch (IOException ie) {
                }
            } catch (Exception e) {
                System.err.println("Could not set Look And Feel:" + className);
                setLFButtons(bg); //reselect the button of the look and feel still in use
            }
            javax.swing.SwingUtilities.updateComponentTreeUI(this);
            pack();
        }
    }

    private void regenerateMenuItemActionPerformed() {
        if (!isActiveThreadRunning()) {
            Regenerator regenerator = new Regenerator(this, conh, settingsHandler.getSettings());
            setActiveThread(regenerator);
            startActiveThread();
        }
    }

    private void importMenuItemActionPerformed() {
        if (!isActiveThreadRunning()) {
            Importer importer = new Importer(this, conh, settingsHandler.getSettings());
            setActiveThread(importer);
            startActiveThread();
        }
    }

    /**
     * getFullUrl turns the relative path into a file path under the installation folder or into an
     * online address; an IOException from the launcher is only printed.
     */
    private void admGuideMenuItemActionPerformed() {
        try {
            BrowserLauncher.openURL(getFullUrl("doc/admin/index.html"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void jchemDocMenuItemActionPerformed() {
        try {
            BrowserLauncher.openURL(getFullUrl("index.html"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void jchemAboutMenuItemActionPerformed() {
        // The text combines VersionInfo.JCHEM_VERSION with the JVM vendor and version and the OS
        // architecture, name and version.
        String s = "JChem Manager " + VersionInfo.JCHEM_VERSION + "\n"
                + "\n"
                + "JVM : " + System.getProperty("java.vendor") + " "
                + System.getProperty("java.version") + "\n"
                + "OS  : " + System.getProperty("os.arch") + " "
                + System.getProperty("os.name") + " "
                + System.getProperty("os.version");
        // A single OK option gives the dialog one button instead of the standard set.
        Object[] options = {"OK"};

        JOptionPane.showOptionDialog(this, s, "About", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);
    }

    /** Exit the Application */
    private void exitForm() {
        // Settings are closed before disconnecting; failures from either close are ignored, so
        // neither one stops the exit.
        try {
            settingsHandler.close();
        } catch (IOException ex) {
        }
        //disconnect from database
        try {
            if (conh != null && conh.getConnection() != null) {
                conh.close();
            }
        } catch (SQLException ex) {
        }
        conh = null;
        // Ends the whole JVM, so code after a call to exitForm, such as the rest of connect, does
        // not run.
        System.exit(0);
    }

/** Connect to the database server */
    public void connect(JFrame parent) {
        // The frame is disabled and shows a wait cursor while the Connector runs; the finally
        // block restores both and brings the frame to the front, even on return or exception.
        // Outcomes: a null handler keeps an existing connection, or exits if there is none. A
        // handler with a live Connection replaces the old one, which is closed. A handler without
        // a Connection leaves the old one in place, or exits if none exists.
        Cursor prevCursor = null; //keep reference of cursor to restore it later
        //set wait cursor
        if (parent != null) {
            prevCursor = parent.getCursor();
            parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
            parent.setEnabled(false);
        }
        try {
            Connector connector = new Connector(parent, settingsHandler.getSettings());
            ConnectionHandler newConh = connector.go();
            if (newConh == null) {
                if (conh != null) {
                    return; //use existing connection
                } else {
                    exitForm();
                }
            }
            if (newConh.getConnection() != null) { //connected
                try {
                    if (conh != null) {
                        // The old handler is closed before the swap; a failure to close it is
                        // ignored, and the new one is still installed.
                        conh.close(); //close previous connection
                    }
                } catch (SQLException ex) {
                }
                conh = newConh;
            } else {
                if (conh == null) {
                    exitForm();
                }
            }
        } finally {
            if (parent != null) {//restore previous cursor and enable frame
                parent.setCursor(prevCursor);
                parent.setEnabled(true);
                parent.toFront();
            }
        }
    }

    /**
     * Splits pathList on the first character of path.separator and returns the first entry that
     * equals fileName or ends with the file separator plus fileName, else null. Example with ':'
     * and '/': for '/a/b.jar:/opt/jc/lib/jchem.jar' and jchem.jar it returns
     * '/opt/jc/lib/jchem.jar'. Matching on separator plus name keeps an entry like 'myjchem.jar'
     * from counting.
     */
    private String getPathFromPathList(String fileName, String pathList) {
        String path = null;
        try {
            String s = System.getProperty("path.separator");
            StringTokenizer st = new StringTokenizer(pathList, s.substring(0, 1));
            while (path == null && st.hasMoreTokens()) {
                String token = st.nextToken();
                if (token.endsWith(fs + fileName) || token.equals(fileName)) {
                    path = token;
                }
            }
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }
        return path;
    }

    /**
     * With replaceString swapping the jar name for '..', '/opt/jc/lib/jchem.jar' becomes
     * '/opt/jc/lib/..', the parent of the jar's folder. Returns null when the jar is not on the
     * class path.
     */
    private String getJChemPath() {
        String path = null;
        String jarPath = getPathFromPathList(JARNAME, cp);
        if (jarPath != null) {
            path = StringUtil.replaceString(jarPath, JARNAME, "..");
        }
        return path;
    }

    /**
     * In the local case, slashes in relativePath become fs and the result is appended: on Windows,
     * 'doc/admin/index.html' gives jchemPath + '\doc\admin\index.html'. Without an installation
     * folder, the relative path is appended to a fixed online documentation base instead.
     */
    private String getFullUrl(String relativePath) {
        String path = jchemPath;

        if (path != null) {
            String rp = StringUtil.replaceString(relativePath, "/", fs);
            path += (fs + rp);

        } else {
            path = "http://docs.example/manual/" + relativePath;
        }
        return path;
    }

    /** return JDBC connection */
    public java.sql.Connection getConnection() {
        // Null when no connect has succeeded yet; otherwise, whatever Connection the current
        // handler holds.
        if (conh != null) {
            return conh.getConnection();
        }
        return null;
    }

/** return application wide user settings */
    public Properties getSettings() {
        // The same Properties object that the job constructors receive from settingsHandler.
        return settingsHandler.getSettings();
    }

    /** Main method */
    public static void main(String args[]) {
        (new JChemFrame()).show();
    }

    //Selects the radio button that belongs to the current look and feel
    private void setLFButtons(ButtonGroup bg) {
        // Compares each item's name, which is the class name set when the item was created, with
        // the class of the installed look and feel. The match is selected and the rest cleared; if
        // nothing matches, no item stays selected.
        Enumeration buttons = bg.getElements();
        while (buttons.hasMoreElements()) {
            Object o = buttons.nextElement();
            if (o instanceof javax.swing.JRadioButtonMenuItem) {
                JRadioButtonMenuItem rb = (JRadioButtonMenuItem) o;
                rb.setSelected(rb.getName().equals(UIManager.getLookAndFeel().getClass().getName()));
            }
        }
    }

    /**
     * Probes a look-and-feel class by installing it, then reinstalls the previous one. Any
     * exception, such as a class that is missing or not supported on this platform, makes the
     * result false. A failure to restore is only reported on standard error, and the probed look
     * and feel then stays installed.
     */
    private boolean validLookAndFeel(String lf) {

        boolean valid = true;

        // Save the current LF, so it can be restored after testing other LFs
        javax.swing.LookAndFeel currentLF = UIManager.getLookAndFeel();

        try {
            UIManager.setLookAndFeel(lf);
        } catch (Exception e) {
            valid = false;
        }
        try {
            //restore original LF
            UIManager.setLookAndFeel(currentLF);
        } catch (UnsupportedLookAndFeelException e1) {
            System.err.println("Error while testing Look and Feels.");
            System.err.print("Cannot restore system Look And Feel: ");
            System.err.println(currentLF.getName());
        }

        return valid;
    }

    /** Returns a component on the container according to its name. */
    public static Component getComponentByName(Component comp, String name) {
        // Depth-first, pre-order search: the component itself is checked before its children,
        // which are searched in index order. The first case-insensitive name match is returned;
        // unnamed components are skipped, and null means no match.
        if (comp == null) {
            return null;
        }
        if (comp.getName() != null && comp.getName().equalsIgnoreCase(name)) {
            return comp;
        }
        if (comp instanceof Container) {
            Container container = (Container) comp;
            int nmembers = container.getComponentCount();
            for (int i = 0; i < nmembers; i++) {
                Component m = container.getComponent(i);
                m = getComponentByName(m, name);
                if (m != null) {
                    return m;
                }
            }
        }
        return null;
    }
}
