package beldetia.marvin.sketch.swing.modules;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.common.swing.modules.LoadSaveBase;
import beldetia.marvin.common.swing.modules.PropertiesFileFilter;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.CallbackIface;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.MissingResourceException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.Timer;
import javax.swing.filechooser.FileFilter;

/**
 * The purpose of this class is to do FILE LOAD/SAVE of JournalStyle files:
 * It can be called in order to manipulate the current environment
 * (preferences, settings) using the style files (*.properties). Files can be
 * saved and loaded.
 *
 */
public class LoadSaveJSDialog extends LoadSaveBase implements CallbackIface, ActionListener {

	/**
	 * Save outcomes. SAVE_NO makes the saveAs loop ask again; SAVE_CANCEL ends the loop.
	 */
	private static final int SAVE_CANCEL		= 0;
	private static final int SAVE_NO		= 1;
	private static final int SAVE_OVERWRITE= 2;
	private static final int SAVE_RECREATE	= 3;
        
    // variables belonging to sketchpanel
    private SketchPanel sketchPanel = null;
    private LoadJournalStyleDialog loadJournalStyleDialog = null;
    private FormatDialog formatDialog = null;
    private FormatMoleculePanel formatMoleculePanel = null;
    // working variables    
    private File jsfile = null;
    private File pwd = null;
    /** The format of chosen file */
    private String format = "properties";
    private Object[] command;
    private int saveMode = SAVE_CANCEL;
    
    /** Creates a new instance of LoadSaveJSDialog */
    public LoadSaveJSDialog() {
	try {
	    pwd = new File(System.getProperty("user.dir"));
	} catch (SecurityException e) {
	    e.printStackTrace();
	}
    }

    public Object callback(String key, Object data) {
        if (key.equals("setSketchPanel")) {
            sketchPanel = (SketchPanel) data;
        }
        else if (key.equals("setFormatDialog")) {
            formatDialog = (FormatDialog) data;
        }
        else if (key.equals("setFormatMoleculePanel")) {
            formatMoleculePanel = (FormatMoleculePanel) data;
        }
        else if (key.equals("setLoadJSDialog")) {
            loadJournalStyleDialog = (LoadJournalStyleDialog) data;
        }
        else if (key.equals("setFile")) {
            File f = (File) data;
            // A directory only sets the starting folder. A plain file becomes the current file as
            // well.
            jsfile = f.isDirectory() ? null : f;
	    setPwd(f);
        } 
        else if (key.equals("getFile")) {
            return jsfile;
        }
        else if (key.equals("setCommand")) {
	    // Element 0 is the command. For "saveAs", elements 1 to 6 are the style values written by
	    // save.
	    command = (Object[]) data;

            // The file dialog is deferred through a 20 ms one-shot timer, so that it opens after
            // the caller's callback returns.
            Timer timer = new Timer(20, this);
	    timer.setRepeats(false);
	    timer.start();
        }
        return null;
    }

    private void setPwd(File f) {
	if (f != null) {
            if (f.isDirectory()) {
                pwd = f;
            } else {
		String dir = f.getParent();
                if (dir != null) {
                    pwd = new File(dir);
                }
            }
        }
    }

    private JFileChooser makeChooser() {
	JFileChooser chooser = pwd != null ? new JFileChooser(pwd) : new JFileChooser();
	FileFilter filter = new PropertiesFileFilter();
	chooser.addChoosableFileFilter(filter);
	return chooser;
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() instanceof Timer) { // no else for buttons (ok,cancel,etc.)!
	    if (command[0].equals("open")) {
		File file = null;
		// special: use given File if so specified
		if (command[0] != null && command[0] instanceof File) {
		    file = (File) command[0];
		} else {
		    // standard file selector dialog
		    JFileChooser chooser = makeChooser();
		    if (chooser.showOpenDialog(sketchPanel) == JFileChooser.APPROVE_OPTION) {
			file = chooser.getSelectedFile();
		    }
		}
		if (file != null) {
                    jsfile = file;
                    // The loader reads jsfile back through "getFile".
                    loadJournalStyleDialog.callback("setFileFromUsr", this);
		}
	    } else if (command[0].equals("saveAs")) {
		JFileChooser chooser = makeChooser();
		// Repeats until the user cancels or a save is attempted. A wrong extension or a refused
		// overwrite shows the chooser again.
		do {
		    saveAs(chooser);
		} while (saveMode == SAVE_NO);
	    }
        }
    }

    /**
     * Sets up everything prior to saving into the given file.
     * The method returns SAVE_NO if file writing is blocked because
     * of user interaction (refusal to overwrite) or the file cannot be created.
     * If the file is a new one, the method returns SAVE_RECREATE.
     * If the file exists and has to be replaced the method returns
     * SAVE_OVERWRITE.
     *
     */
    private int prepareSaving(File file) {
	if (file.exists()) {
	    int answer = JOptionPane.showConfirmDialog(sketchPanel,
		"File " + file.getName() + " exists. Overwrite?",
		"File exists", JOptionPane.YES_NO_OPTION,
		JOptionPane.WARNING_MESSAGE);
	    if (answer == JOptionPane.YES_OPTION) {
		return SAVE_OVERWRITE;
	    }
	} else {
	    try {
		if (file.createNewFile()) {
		    return SAVE_RECREATE;
		} else {
		    throw new IOException();
		}
	    } catch (IOException e) {
		sketchPanel.getErrorDisplay().error("Cannot create new file with name " + file.getName(), e);
	    }
	}
	return SAVE_NO;
    } //prepareSaving()

    /**
     * Saves the journal style values into the given file.
     * Return "true" if writing has succeeded, otherwise "false".
     *
     */
    private boolean save(File file) {
	Object[] values = command;
	switch (saveMode) {
	case SAVE_RECREATE:
	    // A freshly created file gets the six keys with "\n" separators. Values are indexed from 1
	    // because command[0] holds the command name.
	    if (file.canWrite()) {
		simpleWrite(file, "FontName=" + values[1] + "\n"
		    + "FontStyle=" + values[2] + "\n"
		    + "FontSize=" + values[3] + "\n"
		    + "FontColor=" + values[4] + "\n"
		    + "BondThickness=" + values[5] + "\n"
		    + "BondColor=" + values[6] + "\n", false);
	    }
	    return true;
	case SAVE_OVERWRITE:
	    if (file.canRead() && file.canWrite()) {
		try {
		    RandomAccessFile raf = new RandomAccessFile(file, "rw");
		    long filelen = raf.length();
		    String fileln = raf.readLine();
		    String CRLF = System.getProperty("line.separator");
		    // Skips blank and '#' comment lines to find the first property line.
		    while((fileln != null) && (fileln.equals("") || fileln.startsWith("#"))) {
			fileln = raf.readLine();
		    }
		    if (fileln == null) {
			throw new IOException("Read error in replaceFileContents");
		    }
		    // start of the first property line, assuming a two byte line break
		    long position = raf.getFilePointer()-fileln.getBytes().length-2;
		    if(position<0) position = 0;
		    int first = fileln.indexOf("=");
		    // Overwriting is only allowed when the first property key is FontName. Any other key
		    // raises a badResource error.
		    if(first<=0) throw new MissingResourceException(null,null,null);
		    else {
			if(!fileln.substring(0,first).equals("FontName")){
			    throw new MissingResourceException(file.getName()+" is not a journal style properties file. Can not overwrite!",file.getName(),"badResource");
			}
		    }
		    replaceFileContents(raf, position, filelen, ("FontName=" + values[1] + CRLF
			+ "FontStyle=" + values[2] + CRLF
			+ "FontSize=" + values[3] + CRLF
			+ "FontColor=" + values[4] + CRLF
			+ "BondThickness=" + values[5] + CRLF
			+ "BondColor=" + values[6] + CRLF
			).getBytes()
		    );
		} catch (FileNotFoundException e) {
		    JOptionPane.showMessageDialog(sketchPanel, "File " + file.getName() + " not found", "File not found",JOptionPane.ERROR_MESSAGE);
		} catch (IOException e) {
		    sketchPanel.getErrorDisplay().error("Read/Write error in file " + file.getName(), e);
		} catch (MissingResourceException e) {
		    if("badResource".equals(e.getKey()))
			JOptionPane.showMessageDialog(sketchPanel, e.getMessage(), "Illegal Resource", JOptionPane.ERROR_MESSAGE);
		    else
			JOptionPane.showMessageDialog(sketchPanel, file.getName()+" is not an acceptable style file ", "Missing Resource", JOptionPane.ERROR_MESSAGE);
		}
	    }
	    return true;
	default:
	    return false;
	}
    }

    /**
     * Asks the user for a file and saves the journal style into it.
     * A file without extension gets the 'properties' extension;
     * any other extension is rejected and the user is asked again.
     *
     */
    private void saveAs(JFileChooser chooser) {
	int secid = chooser.showSaveDialog(sketchPanel);
	saveMode = SAVE_CANCEL; // assume cancellation
	File file;
	if (secid == JFileChooser.APPROVE_OPTION
	 && (file = chooser.getSelectedFile()) != null) {

	    String userformat = format;
	    setPwd(file);

	    String suffix = MFileFormatUtil.getFileExtensionLC(file);
	    FileFilter selectedFilter = chooser.getFileFilter();
	    if (selectedFilter instanceof PropertiesFileFilter) {
		PropertiesFileFilter filter = (PropertiesFileFilter) selectedFilter;
		userformat = filter.getFormat();
		// A name without an extension gets the filter's extension appended. For example, "mystyle"
		// becomes "mystyle.properties".
		if (suffix == null) {
		    suffix = filter.getExtension();
		    file = new File(file.getPath() + "." + suffix);
		}
	    }

	    if (suffix == null && userformat != null) {
		suffix = userformat;
		file = new File(file.getPath() + "." + suffix);
	    }

	    // An extension other than the chosen format is rejected, and SAVE_NO makes the loop ask
	    // again.
	    if (userformat == null || !userformat.equals(suffix)) {
		JOptionPane.showMessageDialog(null,
		    "Style can be saved in .properties extension file.\n" + file.getName() + " has wrong extension.",
		    "Unknown output file format",
		    JOptionPane.ERROR_MESSAGE);
		saveMode = SAVE_NO;
		return;
	    }

	    // there is a specified format
	    format = userformat;
	    saveMode = prepareSaving(file);
	    jsfile = file;

	    if (saveMode != SAVE_CANCEL && saveMode != SAVE_NO) {
		try {
		    if (!save(jsfile)) {
			throw new Exception();
		    }
		} catch (Exception ex) {
		    JOptionPane.showMessageDialog(null,
			"Save was not successfull",
			"Save aborted",
			JOptionPane.ERROR_MESSAGE);
		}

		// refresh
		if (formatDialog!=null)
		    formatDialog.callback("loadAttrPanels", null);

		if (formatMoleculePanel != null) {
		    formatMoleculePanel.callback("loadAttrPanels", null);
		}
	    }
	}
    } //saveAs()

}
