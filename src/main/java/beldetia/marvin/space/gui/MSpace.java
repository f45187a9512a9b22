/*
 * Starts the standalone MarvinSpace window. main parses the command line into static fields, loads
 * residue partial charges, and then builds the frame; the frame's constructor reads only those
 * fields. The constructor creates an MSpaceEasy engine, attaches its panels, menus and toolbar,
 * and shows the frame. Only after that does it pass the collected files, inline structures and
 * scene properties to the engine, then start optional idle rotation and log replay. Subclasses
 * such as MSpaceJWS share the same static state, so processCmdLine has to run before any instance
 * is constructed.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.io.formats.pdb.PDBResidues;
import beldetia.marvin.space.MSpaceEasy;
import beldetia.util.ArgumentException;
import beldetia.util.CLQ;
import beldetia.util.FindCodeBase;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Properties;

public class MSpace extends MSpaceFrame {
	protected MSpaceEasy mspace;
	
	protected static CLQ cmdLine = null;
	protected static boolean animation = false;
	protected static boolean idleRotation = false;

	protected static final String HELP_MESSAGE = "MarvinSpace 3D Molecular Structure Viewer, (C) Example Corp., 2007-2008\n" +
												 "Usage: mspace [options] [files...] [smiles...]\n" +
												 "Options:\n" +
												 "  -h, --help                   this help message\n" +
												 "  -v, --verbose                verbose mode\n" +
												 "  -r, --rows <rowcount>        number of rows in multiple cell display\n" +
												 "  -c, --columns <colcount>     number of columns in multiple cell display\n" +
												 "  -n, --nMols <molcount>       maximum number of molecules to display (default: 1000)\n" +
												 "  -q, --quality ( L[ow], M[ed], H[igh] )\n                       display quality (default: Med)\n" +
												 "  -                            read stuctures from standard input\n";

	/**
	 * These are the upper bounds used by processCmdLine: larger -c, -r or -n values are clamped
	 * down to them.
	 */
	protected static final int MAX_COLUMN_COUNT = 5;
	protected static final int MAX_ROW_COUNT = 4;
	protected static final int MAX_MOL_COUNT = 1000;
	
	static boolean verbose = false;
	static boolean skipinstall = false;
	
	protected static int rowCount = 1;          //grid size in multiple cell display
	protected static int colCount = 1;
	protected static boolean multicell = false; //use multiple cell display
	protected static boolean singleCell = false;
	/**
	 * processCmdLine replaces this with MAX_MOL_COUNT when -n is absent and lowers it further when
	 * a grid size is given.
	 */
	protected static int maxMolCount = 1;       //maximum number of molecules
	protected static String displayQuality = "Medium";

	protected static Properties sceneProperties = new Properties();
	protected static boolean readStdin = false;
	/**
	 * processCmdLine sorts the leftover arguments: names of existing files or URLs go here, and
	 * anything else goes to moleculesFromStIn as an inline molecule string.
	 */
	protected static ArrayList infileName = new ArrayList();
	protected static ArrayList moleculesFromStIn = new ArrayList();
	protected static  boolean processLogFile = false;
	protected static boolean processLogFileRepeat = false;
	/**
	 * This is the opened log stream; processLogFile is true only when opening it succeeded.
	 */
	protected static InputStream logIs = null;

    public static void main(String[] args) {
        cmdLine = new CLQ(args, null);
        // Parsing has to come before construction, because the constructor reads the static fields
        // filled here.
        processCmdLine();
        if (verbose) {
            // The property is set before any engine object exists, so code that reads it later
            // sees it.
            System.setProperty("jogl.verbose", "true");
        }
        
        PDBResidues.readPartialCharges();
        new MSpace();
    }


    public MSpace() {
    	MSpaceEasy.setIconImage(this);
    	setTitle("MarvinSpace " + version);

		// The window starts at three quarters of the screen in each dimension; for example,
		// 1920x1080 gives 1440x810.
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		d.setSize(0.75 * d.width, 0.75 * d.height);

		setSize(d);
		setLocationRelativeTo(null);

		// If the engine cannot be built, the frame gets no content and is never made visible.
		try {
        	mspace = new MSpaceEasy(rowCount, colCount, !skipinstall, verbose, null);
        } catch (Exception e) {
        	return;
        }
       
        mspace.addSelectionPanelAndProgressBar(this);
        mspace.addMenuBar(this);
        mspace.addToolBar(this);
        mspace.addPopupMenu();
		// pack lays out the added components at their preferred size, so setSize afterwards
		// restores the screen-derived size.
		pack();
		setSize(d);
		setVisible(true);

        // The frame is already visible here, so structures load into a window on screen. A failure
        // is only printed, and the viewer stays open.
        try {
	        mspace.processArguments(maxMolCount, infileName, moleculesFromStIn, readStdin, multicell, singleCell, sceneProperties, displayQuality);
        }
        catch (Exception e) {
        	e.printStackTrace();
        }

        if (idleRotation) {
        	mspace.getEventHandler().idleRotation(true);
        }

        if (processLogFile)
        	mspace.getEventHandler().processLog(logIs, processLogFileRepeat);

        // Closing hides and disposes this frame only; nothing here calls System.exit.
        addWindowListener(new WindowAdapter() {
            //Dispose frame when the system closes the window.
            public void windowClosing(WindowEvent w) {
                setVisible(false);
                dispose();
            }
        });
    }

    /**
     * Reads each known option into the static fields, then classifies the remaining arguments. An
     * ArgumentException stops parsing at that point, and the fields not yet reached keep their
     * previous values.
     */
    protected static void processCmdLine() {
    	try {
			if (cmdLine.lookup("-h", "--help", "", 1, false, false) != null) {
				System.out.println(HELP_MESSAGE);
				// Exits with -1 after printing the help, so no window is created.
				System.exit(-1);
			}

			verbose = cmdLine.lookup("-v", "--verbose", "", 1, false, false) != null;

			// A true value set before parsing is kept; -s is only looked up while the flag is
			// false.
			if (! skipinstall) {
				skipinstall = cmdLine.lookup("-s", "--skipinstall", "", 1, false, false) != null;
			}
			animation = cmdLine.lookup("-a", "--animate", "", 1, false, false) != null;
			idleRotation = cmdLine.lookup("-i", "--idleRotation", "", 1, false, false) != null;
			// -lr takes precedence over -l and also turns on repeat mode; each takes one value,
			// the log location.
			CLQ.Parameter logParam = cmdLine.lookup("-lr", "--log", "", 2, false, false);
			if (logParam == null)
				logParam = cmdLine.lookup("-l", "--log", "", 2, false, false);
			else
				processLogFileRepeat = true;
			
			if (logParam != null) {
				String fname = logParam.getString();
				
				// URLs are opened over the network. A plain name that does not exist as given is
				// retried under the code base directory; for example, log.txt becomes the code
				// base dir plus a separator plus log.txt.
				if (MSpaceEasy.isURL(fname)) {
					try {
						URL url = new URL(fname);
						URLConnection uc = url.openConnection();
						logIs = uc.getInputStream();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				else {
					File f = new File(fname);
					if (!f.exists())
						f = new File(FindCodeBase.getCodeBaseDir() + File.separator + fname);
					try {
						logIs = new FileInputStream(f);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				// Open failures above were only printed, so a null stream here turns log replay
				// off.
				processLogFile = logIs != null;
				
				if (!processLogFile) {
					System.out.println("Invalid Log Param: " + fname);
				}
				else
					System.out.println("Log Param Found: " + fname);
			}

			
			// Example: -c 7 -r 3 gives colCount 5 (clamped from 7) and rowCount 3. Further down,
			// this forces multicell and sets maxMolCount to 15.
			CLQ.Parameter colCountparam = cmdLine.lookup("-c", "--columns", "", 2, false, false);
			colCount = colCountparam != null ? colCountparam.getInt() : 1;
			if (colCount > MAX_COLUMN_COUNT) {
				colCount = MAX_COLUMN_COUNT;
			}
			CLQ.Parameter rowCountparam = cmdLine.lookup("-r", "--rows", "", 2, false, false);
			rowCount = rowCountparam != null ? rowCountparam.getInt() : 1;
			if (rowCount > MAX_ROW_COUNT) {
				rowCount = MAX_ROW_COUNT;
			}
			
			CLQ.Parameter maxMolCountparam = cmdLine.lookup("-n", "--nMols", "", 2, false, false);
			maxMolCount = maxMolCountparam != null ? maxMolCountparam.getInt() : MAX_MOL_COUNT;
			if (maxMolCount > MAX_MOL_COUNT) {
				maxMolCount = MAX_MOL_COUNT;
			}
			multicell = cmdLine.lookup("--multiCell", "", 1, false, false) != null;
			singleCell = cmdLine.lookup("--singleCell", "", 1, false, false) != null;
			// Giving either grid size turns on multicell and caps the molecule count at the number
			// of cells; with only -c 2 and the default of 1 row, the limit becomes 2.
			if (rowCountparam != null || colCountparam != null) {
				multicell = true;
				if (maxMolCount > rowCount * colCount) {
					maxMolCount = rowCount * colCount;
				}
			}
			CLQ.Parameter quality = cmdLine.lookup("-q", "--quality", "", 2, false, false);
			// Accepts the full name or its first letter in any case. An unrecognised value keeps
			// the current setting, which is Medium by default.
			if (quality != null) {
				String str = quality.getString();
				if (str.equalsIgnoreCase("low") || str.equalsIgnoreCase("l")) {
					displayQuality = "Low";
				}
				else if (str.equalsIgnoreCase("med") || str.equalsIgnoreCase("m")) {
					displayQuality = "Medium";

				}
				else if (str.equalsIgnoreCase("high") || str.equalsIgnoreCase("h")) {
					displayQuality = "High";
				}
				else {
					System.err.println("Invalid display quality: " + str + ", using default value.");
				}
			}

			// Each -p yields a key and a value, stored as a scene property. The loop ends only
			// when lookup returns null, so it depends on lookup not returning the same occurrence
			// twice.
			CLQ.Parameter match = cmdLine.lookup("-p", "", 3, false, false);
			while (match != null) {
				sceneProperties.setProperty(match.getString(0), match.getString(1));
				match = cmdLine.lookup("-p", "", 3, false, false);
			}

			// A lone - asks for structures to be read from standard input.
			readStdin = cmdLine.lookup("-", "", 1, false, false) != null;
			
			// notUsed is called last, after every option lookup, to collect the remaining
			// arguments one at a time until it returns null.
			String name = cmdLine.notUsed();
			while (name != null) {
				if (!new File(name).exists() && !MSpaceEasy.isURL (name)) {
					moleculesFromStIn.add(name);
				}
				else {
					infileName.add(name);
				}
				name = cmdLine.notUsed();
			}
			
		} catch (ArgumentException e) {
			e.printStackTrace();
		}
	}
}
