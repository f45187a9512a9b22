/*
 * Shows chemical structure files in a Swing window, either as a table of records or as a real-time
 * movie. main parses the command line, loads the optional SDfile coloring palette, builds a View
 * on the event dispatch thread, hands the first input (file, URL, standard input or inline
 * structure text) to a MolImporter and then shows the window. Each View wraps an MViewPane whose
 * TableSupport fills the table at once, or, in real-time mode, a background thread replaces
 * document 0 with each record read. Every open window is kept in a shared static list: closing the
 * last one disposes the macOS event handler and exits the JVM unless --disposeonexit was given. On
 * macOS, open-file requests that come before a window can take them are parked in a static field
 * and picked up by main.
 */
package beldetia.marvin;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.beans.MViewPane;
import beldetia.marvin.beans.MarvinPane;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.swing.ActionMenuItem;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.util.text.ColorParser;
import beldetia.marvin.version.VersionInfo;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.swing.TableOptions;
import beldetia.marvin.view.swing.TableSupport;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.ProgressMonitorInputStream;

/**
 * A top-level frame that is also its own window listener, so both the window's close box and
 * closeAll go through windowClosing.
 */
public class View extends JFrame implements WindowListener {
    /**
     * Set once in the static initializer; if the bundle is missing, the process prints a message
     * and exits with status 1 before any window exists.
     */
    private static final ResourceBundle RESOURCES;
    /**
     * These defaults are printed in the help text, used by main when no option overrides them, and
     * used as they stand by openFileInNewWindow.
     */
    private static final int VCOLS_DEFAULT = 4;
    private static final int VROWS_DEFAULT = 4;
    private static final int MAXSIZE_DEFAULT = 0;
    private static final int STARTAT_DEFAULT = 1;

    /**
     * Filled by setColoring: the key at list position i is the normalized palette key whose color
     * went to atom set i + 1.
     */
    private List<String> colorKeys = null;
    /**
     * Built once at class load with the default constants embedded; -h prints it with println and
     * --help prints it and flushes, and both return from main before any window is created.
     */
    private static String help = "MarvinView " + MViewPane.VERSION
            + ", (C) 2000-2011 Example Labs.\n"
            +  "Displays chemical structures from a file.\n"
            + "Usage: mview [options] [structure file or URL]\n"
            + "Options:\n"
            + "-h  --help          this help message\n"
            + "-                   import structures from standard input\n"
            + "--geometry WxH+X+Y  set preferred window size (W x H) and location (X, Y)\n"
            + "--real-time     display input stream in real time as a movie\n"
            + "--spreadsheet   use spreadsheet-like viewer with one row per input record\n"
            + "--gridbag       use compact matrix-like viewer with more molecules in a row\n"
            + "-c <number>     maximum number of visible columns for GridBagView"
            + " (default: " + VCOLS_DEFAULT + ")\n"
            + "-r <number>     maximum number of visible rows for GridBagView"
            + " (default: " + VROWS_DEFAULT + ")\n"
            + "-n <number>     maximum number of molecules to import\n"
            + "-s <number>     start at the molecule specified by the number"
            + " (default: " + STARTAT_DEFAULT + ")\n"
            + "-S              display unique SMILES code\n"
            + "-f <f1>:<f2>... show specified fields (<f1>, <f2>, ...) in the given order\n"
            + "                from an SDfile. Field names are separated by colons.\n"
            + "\n"
            + "Options for displaying additional atomic properties stored in SDfile:\n"
            + "-p < file>       palette definition property file\n"
            + "-t <tagName>    name of the tag in the SDfile that contains property symbols"
            + "\n\n" + "The structure file may be SDfile, SMILES, or other format supported"
            + " by Marvin\n" + "Examples:\n"
            + "1) Displaying the first 1000 structures from str.smi:\n"
            + "     mview str.smi\n"
            + "2) Viewing 500 structures starting at the 9500-th one from str.smi:\n"
            + "     mview -n 500 -s 9500 str.smi\n"
            + "3) Showing structures and 3 fields (ID, name, and stock) from stock.sdf:\n"
            + "     mview -f \"ID:name:stock\" stock.sdf\n"
            + "4) Display in 2 columns, show SMILES code:\n"
            + "     mview -Sc 2 stock.sdf\n"
            + "5) Search using JChem's command line search module and display the\n"
            + "   structure and the ID field from the results:\n"
            + "     jcsearch -q 'Clc1ccccc1' -f sdf input.sdf | mview -f ID -\n"
            + "6) Displaying the progress of a molecular dynamics simulation in real time:\n"
            + "     program_producing_molfiles_on_stdout | mview --real-time -\n"
            + "7) Atom coloring according to property symbols in SDFile:\n"
            + "     mview -p colors.ini -t PPL stock.sdf\n";

    /**
     * Registry of every View constructed: the constructor adds, windowClosing removes, and its
     * size decides whether the JVM exits and where openFile sends a file. Vector methods are
     * synchronized, and openFile reads it from a separate thread.
     */
    private static Vector viewWindows = new Vector();
    private MViewPane viewPane = null;
    /**
     * The running movie thread checks this field before each record and stops once it no longer
     * refers to itself, so setting it to null, as the "file" action does, ends the movie.
     */
    private Thread realTimeMovieThread = null;

    /** file to display once the window is ready */
    private static String fileWaittingForDisplay = null;

    /**
     * Set by the -t and -p options in main and checked by initSdfColoring; every View constructor
     * passes both to its TableSupport, so they must be final before the first window is built.
     */
    private static String sdfColoringPropertyTag = null;
    private static Properties sdfColoringProps = null;

    /**
     * Cleared by --disposeonexit; then closing the last window disposes everything but leaves the
     * JVM running.
     */
    private static boolean shouldExit = true;

    /**
     * Shows the pane's file dialog in "open" mode; name and Command-O key stroke come from
     * initActions.
     */
    private final Action openAction = new AbstractAction() {
        public void actionPerformed(ActionEvent ev) {
			viewPane.showFileDialog("open", null);
        }
    };

    private final Action printAction = new AbstractAction() {
        public void actionPerformed(ActionEvent ev) {
			viewPane.print();
        }
    };

    /**
     * Closes every registered window through closeAll, not only the one whose menu was used.
     */
    private final Action exitAction = new AbstractAction() {
        public void actionPerformed(ActionEvent ev) {
			closeAll();
		}
    };

    static {
        // Java 1.3 runtimes read the older property key. Setting it here, at class load, puts it
        // in place before any frame or menu bar is created.
        if (System.getProperty("java.version").startsWith("1.3")) {
            System.setProperty("com.apple.macos.useScreenMenuBar", "true");
        } else {
            System.setProperty("apple.laf.useScreenMenuBar", "true");
        }

        ResourceBundle local = null;
        try {
            // The bundle is looked up by this class's fully qualified name.
            local = MarvinPane.getResourceBundle(View.class.getName());
        } catch (MissingResourceException mre) {
            System.err.println("properties file not found");
            System.exit(1);
        }
        RESOURCES = local;

        // aeh stays null off macOS or when the helper cannot be created, so every use checks for
        // null.
        aeh = AppEventHandler.getDefaultAppEventHandler();
    }

    /**
     * Must run on the event dispatch thread (createInEDT, or directly in openFileInNewWindow when
     * already there). viewType 0 means take the layout from the user's saved settings; main passes
     * 1 for --gridbag and 2 for --spreadsheet.
     */
    public View(int startAt, int maxSize, boolean showSmiles, boolean showFields,
            String[] fields, int maxCols, int maxRows, int viewType) {
        // Registered first, so closeAll, openFile and windowClosing can see this window.
        viewWindows.addElement(this);

        Environment.installPlasticLookAndFeel(false);

        // Must come before the menus are built, because the menu items take their names and key
        // strokes from the actions.
        initActions();

        URL iconURL = getClass().getResource("/beldetia/icons/marvin/mview24.png");
        setIconImage((new ImageIcon(iconURL)).getImage());
        setTitle("MarvinView " + VersionInfo.MARVIN_VERSION);
        Container c = getContentPane();
        c.setLayout(new GridLayout(1, 1));

        Environment.setSkinEnabled(true);
        c.add(viewPane = new MViewPane());
        // Key events received by the frame are forwarded to the pane.
        addKeyListener(viewPane);

        addWindowListener(this);

        viewPane.setBorderWidth(1);
        viewPane.setBackground(new Color(0xCCCCCC));
        viewPane.setEditable(1);
        viewPane.setSaveIniEnabled(true);

        // Only the "file" action command is handled; it comes with the file the pane now holds.
        viewPane.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String cmd = e.getActionCommand();
                if (cmd.equals("file")) {
                    //The user has just opened a file: stop the real-time movie
                    //and import the file into the table

                    realTimeMovieThread = null;

                    File file = viewPane.getFile();
                    if (file != null) {
                    	String inputString = file.getPath();
                        // A detected format is appended in braces, so "/data/a.mol" detected as
                        // "mol" becomes "/data/a.mol{mol}". When detection fails, the plain path
                        // is used.
                        String format = recognizeFormat(file);
                        if (format != null)
                        	inputString += "{" + format + "}";

                        MolImporter theImporter;
                        try {
                            // If opening fails, the error dialog is shown, the busy cursor is
                            // ended and the table keeps its old contents.
                            theImporter = new MolImporter(inputString, View.this, "Reading %p");
                        } catch (IOException ex) {
                            viewPane.showErrorDialog(inputString +
                                    ": file cannot be opened\n" + ex.getMessage(), ex);
                            viewPane.endHourglass();
                            return;
                        }
                        viewPane.getTableSupport().start(theImporter, inputString);
                        // The title is recomputed through getPreferredTitle, which takes the name
                        // from the pane's file.
                        setTitle(getPreferredTitle());
                    }
                }
            }
        });

        // All command-line table settings go into TableOptions before the menus are built from the
        // same TableSupport.
        TableSupport tableSupport = viewPane.getTableSupport();
        tableSupport.setSDFColoring(sdfColoringPropertyTag, sdfColoringProps);
        TableOptions tblOpts = tableSupport.getTableOptions();
        tblOpts.setStartAt(startAt);
        tblOpts.setMaxSize(maxSize);

        tblOpts.setFieldsShown(showFields);
        tblOpts.setSMILESShown(showSmiles);

        tblOpts.setMaxCols(maxCols);
        tblOpts.setMaxRows(maxRows);

        // 0 is the "no layout option given" value from main and from openFileInNewWindow.
        if (viewType == 0) {
            viewType = viewPane.getUserSettings().getViewLayout();
        }
        tblOpts.setViewHandlerType(viewType);

        // null means no -f list, or "-f all".
        if (fields != null) {
            tblOpts.setSelectedFields(fields);
        }

        //GUI init
        JMenuBar menuBar = new JMenuBar();
        setJMenuBar(menuBar);

        JMenu file;
        menuBar.add(file = BasicActions.createFileMenu());
        file.add(new ActionMenuItem(openAction));
        // The recent-file list is added right after Open, inside the same File menu.
        viewPane.makeRecentFileListMenu(file);

        file.addSeparator();
        viewPane.makeSaveAsMenu(file);

        viewPane.getCommonActions().getSaveImageAction().addTo(file);

        file.addSeparator();
        file.add(new ActionMenuItem(printAction));

        file.addSeparator();

        {
            //Manage the exit menu item of the File menu...
            final boolean aquaFlag = System.getProperty("os.name").indexOf("Mac") >= 0;
            // The static initializer sets this same property to "true", so on macOS no Exit item
            // is added. There, quitting comes in as the apple.Quit event that AppEventHandler
            // turns into closeAll.
            final String useScreenMenuBar = System.getProperty("java.version").startsWith("1.3") ?
                    "com.apple.macos.useScreenMenuBar" : "apple.laf.useScreenMenuBar";
            final String screenMenuBar = System.getProperty(useScreenMenuBar);

            //depending on the OS, we either hide or show it!
            if (aquaFlag && screenMenuBar != null && screenMenuBar.equals("true")) {
                //noop, in Mac OS X the system takes care about this
            } else {
                file.add(new ActionMenuItem(exitAction));
            }
        }

        JMenu edit;
        menuBar.add(edit = BasicActions.createEditMenu(true));
        viewPane.makeEditMenu(edit);

        JMenu view;
        menuBar.add(view = BasicActions.createViewMenu());
        viewPane.makeViewMenu(view);

        JMenu table;
        // This menu takes its label from this class's own bundle, while the other menus use
        // BasicActions resources.
        menuBar.add(table = SwingUtil.createMenu(RESOURCES, "table"));

        tableSupport.makeTableMenu(table);

        JMenu structureMenu;
        menuBar.add(structureMenu = BasicActions.createStructureMenu(true));
        viewPane.makeStructureMenu(structureMenu);

        viewPane.addToolsMenu(menuBar);
        viewPane.addHelpMenu(menuBar);
    }

    /**
     * Builds a View on the event dispatch thread and waits for it; the one-element array carries
     * the result out of the Runnable. Any failure, including a constructor exception wrapped by
     * invokeAndWait, prints a stack trace and exits with status 1. invokeAndWait throws an Error
     * when called on the dispatch thread itself, which is why openFileInNewWindow calls this only
     * from other threads.
     */
    private static View createInEDT(final int startAt, final int maxSize,
            final boolean shSmiles, final boolean shFields, final String[] incFields,
            final int maxCols, final int maxRows, final int vhtype) {
        final View[] w = new View[1];
        try {
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    w[0] = new View(startAt, maxSize, shSmiles, shFields, incFields,
                            maxCols, maxRows, vhtype);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }
        return w[0];
    }

    private void initActions() {
        // Each action gets its name from BasicActions resources and a platform Command key stroke:
        // O for open, P for print, Q for exit.
        SwingUtil.initAction(openAction, BasicActions.RESOURCES,
                "open", SwingUtil.getCommandKeyStroke(KeyEvent.VK_O));
        SwingUtil.initAction(printAction, BasicActions.RESOURCES,
                "print", SwingUtil.getCommandKeyStroke(KeyEvent.VK_P));
        SwingUtil.initAction(exitAction, BasicActions.RESOURCES,
                "exit", SwingUtil.getCommandKeyStroke(KeyEvent.VK_Q));
    }

    /**
     * Maps palette entries to atom set colors: key "other" goes to set 63, "empty" to set 0, and
     * each other key to sets 1, 2, 3 … in the Properties enumeration order, which Properties does
     * not define. A color string that cannot be parsed is reported and replaced by black. Nothing
     * happens when either argument is null; otherwise colorKeys is rebuilt from scratch.
     */
    public void setColoring(String colorPropKey, Properties sdfColoringProps) {
        if (colorPropKey != null && sdfColoringProps != null) {
            colorKeys = new ArrayList<String>();
            Enumeration keys = sdfColoringProps.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                String val = (String) sdfColoringProps.get(key);
                Color col;
                try {
                    col = ColorParser.parseColor(val);
                } catch (IllegalArgumentException  ex) {
                    System.err.println("Unknown color string: \"" + val + "\".");
                    col = Color.black;
                }

                if (key.equals("other")) {
                    viewPane.setAtomSetColor(63, col);
                } else if (key.equals("empty")) {
                    viewPane.setAtomSetColor(0, col);
                } else {
                    // Index is one past the number of ordinary keys seen so far, so the first
                    // ordinary key gets 1 and the second gets 2.
                    int ind = 1 + colorKeys.size();
                    viewPane.setAtomSetColor(ind, col);
                    // Normalized so that "DON/ACC" and "ACC/DON" are stored as the same key
                    // "ACC/DON".
                    String orderedKey = orderTokens(key, "/");
                    colorKeys.add(orderedKey);
                }
            }
        }
    }

    /**
     * Sorts tokens extracted from string argument.
     */
    private static String orderTokens(String s, String delims) {
        String out = null;
        // Returns null when delims is null or empty.
        if (delims == null) {
            return null;
        } else if (delims.length() == 0) {
            return null;
        }
        // Only the first delimiter character splits, and the whole delims string joins; with "/"
        // the two are the same. Example: "PPL/ACC/DON" splits into PPL, ACC, DON and comes back as
        // "ACC/DON/PPL". Runs of delimiters are skipped, so "A//B" gives "A/B".
        StringTokenizer st = new StringTokenizer(s, delims.substring(0, 1));
        List l = new ArrayList();
        while (st.hasMoreTokens()) {
            String t = st.nextToken();
            l.add(t);
        }
        // Natural String order is case-sensitive, so uppercase tokens sort before lowercase ones.
        Collections.sort(l);
        out = "";
        for (int i = 0; i < l.size(); i++) {
            if (i > 0) {
                out += delims;
            }
            out += (String) l.get(i);
        }
        return out;
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mouseClicked(MouseEvent e) {
    }


    public void windowOpened(WindowEvent e) {
    }

    /**
     * Also called by closeAll with a null event. If the pane reports the exit as canceled, the
     * window stays visible and registered. Otherwise the pane's exit runs, the frame is hidden,
     * disposed and removed, and when it was the last window the macOS handler is disposed and,
     * unless shouldExit is false, the JVM exits with status 0.
     */
    public void windowClosing(WindowEvent e) {
        if (viewPane != null) {
            if (viewPane.isExitCanceled()) {
                return;
            }
            viewPane.exit();
        }

        setVisible(false);
        dispose();

        viewWindows.remove(this);
        if (viewWindows.size() == 0) {
            if (aeh != null) {
                aeh.dispose();
            }
            if (shouldExit) {
                System.exit(0);
            }
        }
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }

    /**
     * Returns "" while the table has no document source yet, which leaves the title without a
     * prefix. With a source it returns the pane's file name, and any source without a File, such
     * as standard input, gives "STDIN".
     */
    private String getInputName() {
        if (viewPane.getTableSupport().getDocStorage().getDocSource() == null) {
            return "";
        }
        File f = viewPane.getFile();
        return f != null ? f.getName() : "STDIN";
    }

    /**
     * For "a.sdf" this yields "a.sdf - " followed by the product name and version; with no input
     * name only the name and version remain.
     */
    private String getPreferredTitle() {
        StringBuilder title = new StringBuilder(getInputName());

        if (title.length() != 0) {
            title.append(" - ");
        }

        title.append("MarvinView " + VersionInfo.MARVIN_VERSION);

        return title.toString();
    }

    /**
     * Reads the first document at once so that an empty source starts nothing. If a document
     * arrives, the title is set and a RealTimeMovieThread goes on from the second record of the
     * same source. An IOException on this first read is reported as happening after molecule 1.
     */
    private void readStreamRT(MDocSource source) {
        int i = 1;
        try {
            MDocument m0 = source.nextDoc();
            i++;
            if (m0 != null) {
                File f = viewPane.getFile();
                if (f != null) {
                    setTitle(f.getName() + " - MarvinView " + VersionInfo.MARVIN_VERSION);
                } else {
                    setTitle("MarvinView " + VersionInfo.MARVIN_VERSION);
                }

                MDocStorage docStorage = new MDocStorage(1);
                docStorage.storeMainDoc(m0, 0);
                realTimeMovieThread = new RealTimeMovieThread(source);
                realTimeMovieThread.start();
            }
        } catch (IOException ex) {
            viewPane.showErrorDialog("Read error after molecule " + i + ":\n" +
                    ex.getMessage(), ex);
        }
    }

    /**
     * Only the first element of molFiles is used, and an empty list returns null. System.in is
     * matched by identity and read with inputFormat, which may be null. A string in real-time mode
     * is opened without a progress monitor; otherwise the frame becomes the parent of a "Reading"
     * progress monitor.
     */
    private MolImporter createCmdLineMolImporter(List molFiles, String inputFormat,
            boolean realTime) {
        MolImporter theImporter = null;

        if (molFiles.size() != 0) {
            Object obj = (molFiles).get(0);
            try {
                if (obj == System.in) {
                    theImporter = new MolImporter((InputStream) obj, inputFormat);
                } else {
                    if (realTime) {
                        String st = (String) obj;
                        theImporter = new MolImporter(st);
                    } else {
                        String st = (String) obj;
                        theImporter = new MolImporter(st, this, "Reading %p");
                    }

                    // Storing the file in the pane lets getInputName and the title show its name
                    // instead of "STDIN".
                    File file = theImporter.getFile();
                    if(file != null) {
                        viewPane.setFile(file);
                    }
                }

            } catch (FileNotFoundException ex) {
                //maybe it is not a filename but a molfile
                ByteArrayInputStream bais = new ByteArrayInputStream(((String) obj).getBytes());
                // The argument text itself is read as structure data in inputFormat. If that also
                // fails, the message is printed and the process exits with status 1.
                try {
                    theImporter = new MolImporter(bais, inputFormat);
                }
                catch (IOException _ex) {
                    System.err.println(obj.toString() + ": not found");
                    System.exit(1);
                }
            } catch (MolFormatException ex) {
                System.err.println(obj.toString() + ": " + ex.getMessage());
                System.exit(1);
            } catch (Exception ex2) {
                System.err.println("Error: " + obj + " is not a structure file.");
                System.exit(1);
            }
        }
        return theImporter;
    }

    /**
     * -p and -t must be given together: either one alone prints an error and exits with status 1.
     * With both, the palette file is loaded into sdfColoringProps, and a missing or unreadable
     * file exits with status 1. With neither, nothing changes. main calls it before any View is
     * created, because the constructor reads both fields.
     */
    private static void initSdfColoring(String palFile) {
        if (sdfColoringPropertyTag == null && palFile != null) {
            System.err.println("Error: cannot specify palette file without property tag." +
                    "\n --- Use -h for help.");
            System.exit(1);
        }
        if (sdfColoringPropertyTag != null && palFile == null) {
            System.err.println("Error: cannot specify property tag without palette file." +
                    "\n --- Use -h for help.");
            System.exit(1);
        }

        if (sdfColoringPropertyTag != null && palFile != null) {
            sdfColoringProps = new Properties();
            try {
                sdfColoringProps.load(new FileInputStream(palFile));
            } catch (FileNotFoundException ex) {
                System.err.println("Error: cannot find palette file:" + palFile);
                System.exit(1);
            } catch (IOException ex) {
                System.err.println("Error during parse of palette file.");
                System.exit(1);
            }
        }
    }

    /**
     * Parses "WxH+X+Y". Any part that is left out stays Integer.MIN_VALUE, which showWindow reads
     * as "use the packed size" or "center". Trace "800x600+10+20": whpos 3 and xypos 7, so width
     * is "800" and height is substring(4,7), "600". xypos then becomes 8, ypos is 10, x is "10"
     * and y is "20". "+10+20" sets only x and y, and "x600" sets only the height.
     */
    private static Rectangle parseGeometry(String geom) {
        Rectangle bounds = new Rectangle(Integer.MIN_VALUE, Integer.MIN_VALUE,
                Integer.MIN_VALUE, Integer.MIN_VALUE);
        geom = geom.trim();

        // Only a lowercase 'x' separates width from height.
        int whpos = geom.indexOf('x');

        int xypos = geom.indexOf('+', whpos >= 0 ? whpos : 0);

        if (whpos >= 0) {
            String sw = null;
            String sh = null;
            if (whpos > 0) {
                sw = geom.substring(0, whpos);
                bounds.width = Integer.parseInt(sw);
            }
            if (xypos > whpos + 1) {
                sh = geom.substring(whpos + 1, xypos);
            } else if (xypos < 0 && whpos < geom.length() - 1) {
                sh = geom.substring(whpos + 1);
            }
            if (sh != null) {
                bounds.height = Integer.parseInt(sh);
            }
        }

        // A value with no 'x' that starts with a digit, such as "10+20", is read as a position
        // from index 0: x is "10" and y is "20".
        if (whpos < 0 && Character.isDigit(geom.charAt(0))) {
            xypos = 0;
        } else if (xypos >= 0) {
            xypos++;
        }

        if (xypos >= 0) {
            String sx = null;
            String sy = null;
            int ypos = geom.indexOf('+', xypos);
            if (ypos > xypos) {
                sx = geom.substring(xypos, ypos);
                bounds.x = Integer.parseInt(sx);
            } else if (ypos < 0 && xypos < geom.length()) {
                sx = geom.substring(xypos);
                bounds.x = Integer.parseInt(sx);
            }
            // Non-numeric parts throw NumberFormatException, and an empty value throws at
            // charAt(0). main catches both as an option error and exits.
            if (ypos >= 0 && ypos < geom.length() - 1) {
                sy = geom.substring(ypos + 1);
                bounds.y = Integer.parseInt(sy);
            }
        }

        return bounds;
    }

    /**
     * Packs first, so getSize gives the preferred size. A positive width or height from bounds
     * replaces the packed one. A null bounds, as openFileInNewWindow passes, means packed size and
     * centered.
     */
    private static void showWindow(Window w, Rectangle bounds) {
        w.pack();
        if (bounds == null) {
            bounds = new Rectangle(Integer.MIN_VALUE, Integer.MIN_VALUE,
                    Integer.MIN_VALUE, Integer.MIN_VALUE);
        }

        Dimension size = w.getSize();
        int width = bounds.width > 0 ? bounds.width : size.width;
        int height = bounds.height > 0 ? bounds.height : size.height;
        if (width > 0 || height > 0) {
            size = new Dimension(width, height);
            w.setSize(size);
        }
        
        //set location
        int x = bounds.x;
        int y = bounds.y;
        // if either x or y is not set, center window
        if(x == Integer.MIN_VALUE || y == Integer.MIN_VALUE) {
            Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
            
            if(x == Integer.MIN_VALUE) {
                x = (screen.width - size.width) / 2;
            }
            if(y == Integer.MIN_VALUE) {
                y = (screen.height - size.height) / 2;
            }
        }

        w.setLocation(x, y);
        w.setVisible(true);
    }

    /**
     * Returns the format name that MolInputStream detects for the file, or null on an IOException,
     * after printing the stack trace. A format given in the path's option part is passed to the
     * stream as a hint. Otherwise the hint comes from getUnguessableFormat on the bare file name,
     * and it may be null.
     */
    private String recognizeFormat(File file) {
		String inputFormat = null;
		String format = null;
		File file0 = null;//the real file
		//split the format options off the filename
		String[] a0 = MFileFormatUtil.splitFileAndOptions(file.getPath());
		
		// a0[0] is the bare file name and a0[1] the option part split off the path, or null when
		// there is none.
		if (a0[1] != null) {
		    String[] a = MFileFormatUtil.splitFormatAndOptions(a0[1]);
		    inputFormat = a[0];
		    file0 = new File(a0[0]);
		} else {
		    file0 = file;
		}
		
		if (inputFormat == null) {
		    inputFormat = MFileFormatUtil.getUnguessableFormat(a0[0]);
		}
		
		try{
		    new MolInputStream(new FileInputStream(file0),
		            null, null, file0.getPath());

		    RandomAccessFile raFile = new RandomAccessFile(file0.getPath(), "r");
		    FileInputStream fis2 = new FileInputStream(raFile.getFD());
		    // ProgressMonitorInputStream pops up an "Examining" dialog, parented to this frame, if
		    // reading the file takes a noticeable time.
		    ProgressMonitorInputStream pmis2 = new ProgressMonitorInputStream(this,
		            "Examining " + file0.getPath(), fis2);
		    MolInputStream mis2 = new MolInputStream(new BufferedInputStream(pmis2),
		            inputFormat, null, file0.getPath());
		    
		    format = mis2.getFormat();
		    mis2.close();
		}
		catch (IOException _ex)
		{
		    _ex.printStackTrace();
		}
		return format;
    }

    /**
     * After parsing, the steps run in this order: the palette is checked, the window is built on
     * the dispatch thread, the pane settings are applied, any parked file is added, the input is
     * loaded on this thread, and only then are the title and window shown on the dispatch thread.
     */
    public static void main(String[] args) {
        String[] fields = null;
        boolean showSmiles = false;
        boolean showFields = false;
        List molFiles = new ArrayList();
        String inputFormat = null;
        int startAt = STARTAT_DEFAULT;
        int maxSize = MAXSIZE_DEFAULT;
        int maxRows = VROWS_DEFAULT;
        int maxCols = VCOLS_DEFAULT;
        Rectangle bounds = null;
        int viewType = 0;

        int debug = 0;
        boolean devel = false;
        double tabScale = -1;
        String palFile = null;
        boolean realTime = false;

        for (int narg = 0; narg < args.length; narg++) {
            String arg0 = args[narg];
            try {
                // --geometry and --tabscale take the next argument; if it is missing, the index
                // error falls to the outer catch and the process exits. An unknown long option
                // only prints a warning, and --desktoplauncher is accepted without doing anything.
                if (arg0.startsWith("--")) {
                    // ---------------------------------------------------------
                    // -------------------- long options -----------------------
                    // ---------------------------------------------------------
                    if (arg0.equals("--help")) {
                        System.out.print(help);
                        System.out.flush();
                        return;
                    } else if (arg0.equals("--debug")) {
                        // Each --debug adds one, and the value is passed to the pane; a nonzero
                        // value also prints stack traces for option errors that come after it.
                        debug++;
                    } else if (arg0.equals("--devel")) {
                        devel = true;
                    } else if (arg0.equalsIgnoreCase("--geometry")) {
                        String gs = args[++narg];
                        bounds = parseGeometry(gs);
                    } else if (arg0.equalsIgnoreCase("--gridbag")) {
                        viewType = 1;
                    } else if (arg0.equalsIgnoreCase("--spreadsheet")) {
                        viewType = 2;
                    } else if (arg0.equalsIgnoreCase("--tabscale")) {
                        String s = args[++narg];
                        if (s.equals("uniform")) {
                            // "uniform" picks a fixed scale; any other value must parse as a
                            // double. The default -1 is passed to setTabScale when the option is
                            // absent.
                            tabScale = 26.4;
                        } else {
                            try {
                                tabScale = Double.valueOf(s).doubleValue();
                            } catch (NumberFormatException ex) {
                                System.err.println("Error in option --tabScale: "
                                        + "value can only be a number or \"uniform\"");
                                System.exit(1);
                            }
                        }
                    } else if (arg0.equals("--real-time")) {
                        realTime = true;
                    } else if (arg0.equals("--disposeonexit")) {
                        shouldExit = false;
                    } else if (!arg0.equals("--desktoplauncher")) {
                        System.err.println("WARNING: Unknown option "
                                + arg0 + " --- Use -h for help.");
                    }
                } else if (arg0.equals("-")) {
                    // STDIN
                    molFiles.add(System.in);
                } else if ((arg0.startsWith("-(") && arg0.endsWith(")")) ||
                        (arg0.startsWith("-{") && arg0.endsWith("}"))) {
                    // An argument like "-{sdf}" or "-(sdf)" reads standard input in the format
                    // written between the brackets, here "sdf".
                    molFiles.add(System.in);
                    inputFormat = arg0.substring(2, arg0.length() - 1);
                } else if (arg0.startsWith("-")) {
                    // Letters may be bundled. s, n, c and r take the rest of the argument when it
                    // parses as an int and then end the loop; otherwise they use the next
                    // argument. So "-n500" gives 500, and "-Sc 2" sets SMILES and then takes 2
                    // columns from the next argument.
                    for (int i = 1; i < arg0.length(); i++) {
                        switch (arg0.charAt(i)) {
                            case 's':
                                try {
                                    startAt = Integer.parseInt(arg0.substring(i + 1));
                                    i = arg0.length();
                                } catch (Throwable t) {
                                    narg++;
                                    startAt = Integer.parseInt(args[narg]);
                                }
                                break;
                            case 'n':
                                try {
                                    maxSize = Integer.parseInt(arg0.substring(i + 1));
                                    i = arg0.length();
                                } catch (Throwable t) {
                                    narg++;
                                    maxSize = Integer.parseInt(args[narg]);
                                }
                                break;
                            case 'c':
                                try {
                                    maxCols = Integer.parseInt(arg0.substring(i + 1));
                                    i = arg0.length();
                                } catch (Throwable t) {
                                    narg++;
                                    maxCols = Integer.parseInt(args[narg]);
                                }
                                break;
                            case 'r':
                                try {
                                    maxRows = Integer.parseInt(arg0.substring(i + 1));
                                    i = arg0.length();
                                } catch (Throwable t) {
                                    narg++;
                                    maxRows = Integer.parseInt(args[narg]);
                                }
                                break;
                            case 'S':
                                showSmiles = true;
                                break;
                            case 'f':
                                // Value is the rest of the argument, or the next argument when
                                // nothing follows. "all" leaves fields null. Otherwise the value
                                // is split on colons into the ordered list, so "ID:name" gives
                                // {"ID", "name"}, and empty entries such as in "ID::name" are
                                // dropped.
                                String fString = arg0.substring(i + 1);
                                i = arg0.length();
                                if (fString.equals("")) {
                                    narg++;
                                    fString = args[narg];
                                }
                                if (!fString.equals("all")) {
                                    StringTokenizer st = new StringTokenizer(fString, ":");
                                    int fno = st.countTokens();
                                    fields = new String[fno];
                                    for (int fidx = 0; fidx < fno; fidx++) {
                                        fields[fidx] = st.nextToken();
                                    }
                                }
                                showFields = true;
                                break;
                            case 'p':
                                // An empty rest is turned into an exception on purpose, so that
                                // the catch block takes the value from the next argument.
                                try {
                                    palFile = arg0.substring(i + 1);
                                    if (palFile.length() == 0) {
                                        throw new Exception();
                                    }
                                    i = arg0.length();
                                } catch (Throwable t) {
                                    narg++;
                                    palFile = args[narg];
                                }
                                break;
                            case 't':
                                try {
                                    sdfColoringPropertyTag = arg0.substring(i + 1);
                                    if (sdfColoringPropertyTag.length() == 0) {
                                        throw new Exception();
                                    }
                                    i = arg0.length();
                                } catch (Throwable t) {
                                    narg++;
                                    sdfColoringPropertyTag = args[narg];
                                }
                                break;
                            // Returns from main, so no window is ever created.
                            case 'h':
                                System.out.println(help);
                                return;
                            // An unknown letter only prints a warning; the rest of the bundle is
                            // still processed.
                            default:
                                System.err.println("WARNING: Error in option " + arg0 +
                                        " --- Use -h for help.");
                        }
                    }
                } else {
                    // Any other argument is a file name or URL. Only the first entry of molFiles
                    // is ever opened, whether it is standard input or a name.
                    molFiles.add(arg0);
                }
            } catch (Throwable ex) {
                System.err.println("Error in option: " + arg0 +
                        " --- Use -h for help.");
                if (debug != 0) {
                    ex.printStackTrace();
                }
                System.exit(1);
            }
        }
        //palette file
        initSdfColoring(palFile);

        final View w = createInEDT(startAt, maxSize, showSmiles, showFields,
                fields, maxCols, maxRows, viewType);
        w.viewPane.setTabScale(tabScale);
        w.viewPane.setDebug(debug);
        w.viewPane.setExperimentalEnabled(devel);

        //add a file that was requested before the window existed
        if (fileWaittingForDisplay != null) {
            // Appended last, so it is opened only when the command line gave no input, since only
            // the first entry is used.
            molFiles.add(fileWaittingForDisplay);
            fileWaittingForDisplay = null;
        }

        // Loading is skipped if loadMolFiles has already run for this window.
        if (!w.hasInitalized) {
            w.loadMolFiles(molFiles, inputFormat, realTime);
        }

        final Rectangle finalBounds = bounds;
        // The title is computed after loading has started, so getInputName can see the new
        // document source.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                w.setTitle(w.getPreferredTitle());
                showWindow(w, finalBounds);
            }
        });
    }

    /**
     * Set at the start of loadMolFiles; openFile reads it to decide between parking a file and
     * loading it into this window.
     */
    private boolean hasInitalized = false;

    /**
     * With no input the window stays empty. Real-time mode hands the importer to readStreamRT as
     * its document source. Otherwise TableSupport.startNow imports it, and either of its checked
     * exceptions ends the process with status 1 after a stack trace, for InvocationTargetException
     * the trace of the wrapped cause.
     */
    private void loadMolFiles(List molFiles, String inputFormat, boolean realTime) {
        hasInitalized = true;

        MolImporter theImporter = null;
        theImporter = createCmdLineMolImporter(molFiles, inputFormat, realTime);

        if (theImporter != null) {
            if (realTime) {
                readStreamRT(theImporter);
            } else {
                TableSupport tableSupport = viewPane.getTableSupport();
                try {
                    tableSupport.startNow(theImporter, getInputName());
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                    System.exit(1);
                } catch (InvocationTargetException ex) {
                    ex.getTargetException().printStackTrace();
                    System.exit(1);
                }
            }
        }
    }
    /**
     * Shared macOS handler set in the static initializer; it is disposed when the last window
     * closes.
     */
    private static AppEventHandler aeh;

    /**
     * Plays the input as a movie: each record read replaces document 0 of the table and the pane
     * is repainted. It stops at the end of input, when setDocument returns false, or as soon as
     * realTimeMovieThread stops referring to this thread.
     */
    private class RealTimeMovieThread extends Thread {
        private MDocSource sdfis;

        RealTimeMovieThread(MDocSource sdfis) {
            this.sdfis = sdfis;
        }

        public void run() {
            // Starts at 1 to count the record readStreamRT already read, so a read failure after k
            // records here is reported as after molecule k + 1.
            int i = 1;
            try {
                MDocument m0;

                TableSupport tableSupport = viewPane.getTableSupport();

                while ((m0 = sdfis.nextDoc()) != null &&
                        realTimeMovieThread == this) {
                    i++;
                    if (tableSupport.setDocument(0, m0)) {
                        viewPane.repaint();
                    } else {
                        return;// stop when the document could not be set
                    }
                }
            } catch (IOException ex) {
                viewPane.showErrorDialog("Read error after molecule " + i + ":\n" +
                        ex.getMessage(), ex);
            } finally {
                // The field is cleared only if this thread still owns it, so a newer owner is not
                // cleared. The source is closed in every case, and errors from close are ignored.
                if (realTimeMovieThread == this) {
                    realTimeMovieThread = null;
                }
                try {
                    sdfis.close();
                } catch (IOException _ex) {
                }
            }
        }
    }

    /**
     * Runs on the thread that AppEventHandler starts. With exactly one window whose first molecule
     * is missing or empty, the file goes into that window, or is parked while it has not loaded
     * yet. A window that already shows a molecule, or two or more windows, cause a new window.
     * With no windows, the file is parked for main.
     */
    private static void openFile(String filePath) {
        if (viewWindows.size() == 1) {
            View w = (View) viewWindows.get(0);
            Molecule m = w.viewPane.getM(0);
            if (m == null || m.isEmpty()) {
                if (!w.hasInitalized) {
                    fileWaittingForDisplay = filePath;
                } else {
                    List list = new ArrayList();
                    list.add(filePath);
                    w.loadMolFiles(list, null, false);
                }
                w.setTitle(w.getPreferredTitle());
            } else {
                openFileInNewWindow(filePath);
            }
        } else if (viewWindows.size() == 0) {
            fileWaittingForDisplay = filePath;
        } else {
            openFileInNewWindow(filePath);
        }
    }

    /**
     * Builds a window with every default and the same pane settings main uses when no options are
     * given, loads the single file and shows it centered at its packed size. createInEDT is used
     * only off the dispatch thread, where invokeAndWait is allowed; on the dispatch thread the
     * constructor runs directly.
     */
    private static void openFileInNewWindow(String filePath) {
        final View w;
        if (!EventQueue.isDispatchThread()) {
            w = createInEDT(STARTAT_DEFAULT, MAXSIZE_DEFAULT, false, false, null,
                    VCOLS_DEFAULT, VROWS_DEFAULT, 0);
        } else {
            w = new View(STARTAT_DEFAULT, MAXSIZE_DEFAULT, false, false, null,
                    VCOLS_DEFAULT, VROWS_DEFAULT, 0);
        }
        w.viewPane.setTabScale(-1);
        w.viewPane.setDebug(0);
        w.viewPane.setExperimentalEnabled(false);

        List list = new ArrayList();
        list.add(filePath);
        w.loadMolFiles(list, null, false);
        final Rectangle bounds = null;
        if (!EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    w.setTitle(w.getPreferredTitle());
                    showWindow(w, bounds);
                }
            });
        } else {
            w.setTitle(w.getPreferredTitle());
            showWindow(w, bounds);
        }
    }

    /**
     * First pass: if any pane reports its exit as canceled, the method returns and no window is
     * closed. Second pass: each window is closed through windowClosing, from the last index down,
     * so that removing a window from viewWindows does not shift the ones not yet visited.
     */
    private static void closeAll() {
        for (int i = viewWindows.size() - 1; i >= 0; i--) {
            View w = (View) (viewWindows.elementAt(i));
            if (w.viewPane.isExitCanceled()) {
                return;
            }
        }

        for (int i = viewWindows.size() - 1; i >= 0; i--) {
            View w = (View) (viewWindows.elementAt(i));
            w.windowClosing(null);
        }
    }

    /**
     * Passes macOS application events from OSXHelper to the static handlers: "apple.OpenFile" goes
     * to openFile and "apple.Quit" to closeAll. Other property names are ignored.
     */
    private static class AppEventHandler implements PropertyChangeListener {

        private OSXHelper helper;

        /**
         * Returns null off macOS, and also when creating the helper throws, after printing the
         * exception.
         */
        public static AppEventHandler getDefaultAppEventHandler() {
            if (Environment.MACOS) {
                try {
                    OSXHelper helper = OSXHelper.getNewInstance();
                    return new AppEventHandler(helper);
                } catch (Exception ex) {
                    System.err.println(ex.toString());
                    return null;
                }
            }
            return null;
        }

        private AppEventHandler(OSXHelper helper) {
            this.helper = helper;
            if (helper != null) {
                helper.addListener(this);
            }
        }

        public void propertyChange(PropertyChangeEvent evt) {
            String propName = evt.getPropertyName();
            if (propName.equals("apple.OpenFile")) {
                final String filePath = (String) evt.getNewValue();
                // Running openFile on its own thread keeps the blocking invokeAndWait inside
                // createInEDT off whichever thread delivered this event, including the event
                // dispatch thread.
                Runnable doWorkRunnable = new Runnable() {

                    public void run() {
                        openFile(filePath);
                    }
                };

                (new Thread(doWorkRunnable)).start();
            } else if (propName.equals("apple.Quit")) {
                // Quit goes through the same path as the Exit menu item, so any pane can still
                // cancel it.
                closeAll();
            }
        }

        /**
         * Called from windowClosing when the last window closes; it unregisters this listener from
         * the helper.
         */
        public void dispose() {
            if (helper != null) {
                helper.removeListener(this);
            }
        }
    }
}
