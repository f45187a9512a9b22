/*
 * Loads structure files into a molecule panel and saves the panel's molecules to files, driven by
 * string commands passed to callback. A "setCommand" call either fires a one-shot Swing Timer,
 * whose actionPerformed dispatches open, save, saveAs, saveAll and saveMore, or runs save and
 * saveAs directly. File choosing, format guessing and overwrite dialogs happen on the calling
 * thread; the actual reading or writing is done by a child LoadSave built by the private
 * constructor, which copies the parent's state and starts its own thread. run() does the I/O there
 * and, on success, schedules itself again with invokeLater as a second run that copies results
 * back into the parent and notifies the panel. For saving, prepareSaving converts the molecule
 * into header, body and footer (text or bytes) and picks a save mode, which save() then carries
 * out by rewriting, appending or replacing one record.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.MoleculeViewAccessory;
import beldetia.marvin.common.swing.MoleculeViewer;
import beldetia.marvin.io.Encoding;
import beldetia.marvin.io.MHeaderReader;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MRecordReader;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.cml.MrvExport;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MolFragLoader;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.IntRange;
import beldetia.util.IntVector;
import beldetia.util.LongVector;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ProgressMonitorInputStream;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.basic.BasicFileChooserUI;

/**
 * One class plays three roles: CallbackIface is the command entry point, ActionListener receives
 * the deferred Timer tick, and Runnable is used both as the worker thread body and as the later
 * event-thread second run.
 */
public class LoadSave extends LoadSaveBase implements CallbackIface, ActionListener, Runnable {

    /**
     * Save modes returned by prepareSaving and confirmOverwrite and acted on by save(). SAVE_NO
     * makes the callers reopen the save dialog in a do-while loop, and SAVE_CANCEL ends the
     * operation with nothing written.
     */
    private static final int SAVE_CANCEL = 0;
    private static final int SAVE_NO = 1;
    private static final int SAVE_OVERWRITE = 2;
    private static final int SAVE_RECREATE = 3;
    private static final int SAVE_APPEND = 4;
    private static final int SAVE_SAMERECORD = 5;
    /**
     * Line ending used when an existing file contains no line break, so appended or replaced text
     * still gets a consistent terminator.
     */
    private static final String SYSTEM_EOL = System.getProperty("line.separator");

    /**
     * Slots of the command array. I_MOLCOUNT is read only by saveAll and saveMore, and an open
     * command of exactly four elements is what makes actionPerformed load the file in a worker
     * instead of only reporting the chosen file.
     */
    protected final static int I_FILE = 0, I_FMT = 1, I_CMD = 2, I_MOL = 3, I_MOLCOUNT = 4;

    /**
     * The same array object is shared with child workers, and savePerformed may change its I_CMD
     * slot to "saveAs" in place.
     */
    protected Object[] command; // I_FILE,I_FMT,I_CMD,I_MOL
    /**
     * Set only in worker instances; the second run writes results into it, and save() and
     * sdfOverwrite compare target files against its moleculeFile.
     */
    private LoadSave parent = null;
    /**
     * Switches run() from doing the I/O to publishing results on the event thread after
     * invokeLater schedules the same object again.
     */
    private boolean secondRun = false;
    /**
     * Zero-based record picked when opening a multi-record file, or -1 when none or a range was
     * loaded. sdfOverwrite later uses it as the record to replace and stores the record it wrote
     * back into it.
     */
    private int importedMoleculeIndex = -1;
    private File moleculeFile = null;
    private File cwd = null;
    /**
     * Last chosen or detected format name, possibly with ":options" appended; initFilters uses it
     * to preselect a filter, and prepareSaving falls back to the molecule's input format when it
     * is null.
     */
    private String format = null;
    private Molecule molecule = null;
    private boolean moleculeIsReaction = false;

    // save more molecules
    private boolean saveMoreMols = false;
    /**
     * When true, commands run through a Timer and file work runs in a separate worker thread; when
     * false, save and saveAs run synchronously on the caller's thread.
     */
    private boolean inNewThread = true;

    /**
     * Output of prepareSaving. Only one triple is filled: the String fields when the export module
     * returns text, the byte fields when it returns binary data. saveAs clears them after
     * dispatching, which does not affect a worker because the worker copied the references in its
     * constructor.
     */
    private String moleculeHeaderStr = null;
    private String moleculeStr = null;
    private String moleculeFooterStr = null;
    private byte[] moleculeHeaderData = null;
    private byte[] moleculeData = null;
    private byte[] moleculeFooterData = null;

    /**
     * Holds one of the SAVE_ constants; the do-while loops around saveAs read it to decide whether
     * to show the dialog again.
     */
    private int saveMode = 0;    // SAVE_CANCEL
    private int debug = 0;

    /**
     * Sorted, duplicate-free zero-based indexes produced by enterMoreMolIndex; null means no
     * selection or a cancelled dialog.
     */
    private int[] icells = null; // selected record indexes when saving more molecules
    /**
     * Record shown in the open dialog's preview, or -1; open() uses it as the preset in the
     * record-range dialog.
     */
    private int molPosition = -1;
    /**
     * When set, handleSilentMode turns the "name" format into "name:ignoreErrors" before saving.
     */
    private boolean silentMode = false;

    /**
     * A new instance starts browsing in the platform default directory, which may be null if
     * reading the system property is denied.
     */
    public LoadSave() {
        this.cwd = getDefaultDirectory();
    }

    /**
     * Constructor of new thread
     */
    private LoadSave(LoadSave parent, File moleculeFile, int molPosition) {
        // Every piece of state a worker needs is copied before the thread starts, so the worker
        // sees the parent's values at dispatch time even if the parent then clears its converted
        // data or molecule reference.
        this.parent = parent;
        molPanel = parent.molPanel;
        debug = parent.debug;
        this.moleculeFile = moleculeFile;
        // cwd is first set to the default and then replaced by the file's parent directory if the
        // file has one.
        this.cwd = getDefaultDirectory();
        setCwd(moleculeFile);
        format = parent.format;
        command = parent.command;
        molecule = parent.molecule;
        moleculeIsReaction = parent.moleculeIsReaction;
        saveMoreMols = parent.saveMoreMols;
        icells = parent.icells;
        moleculeHeaderStr = parent.moleculeHeaderStr;
        moleculeStr = parent.moleculeStr;
        moleculeFooterStr = parent.moleculeFooterStr;
        moleculeHeaderData = parent.moleculeHeaderData;
        moleculeData = parent.moleculeData;
        moleculeFooterData = parent.moleculeFooterData;
        importedMoleculeIndex = parent.importedMoleculeIndex;
        saveMode = parent.saveMode;

        // The worker thread is started from the constructor, so callers only write "new
        // LoadSave(...)" and never keep the reference.
        this.molPosition = molPosition;
        // run in a new thread
        new Thread(this).start();
    }

    /**
     * Uses the user's home directory on macOS when a code base is set, the working directory
     * otherwise. Returns null when a SecurityException blocks reading the property.
     */
    static File getDefaultDirectory() {
        try {

            String dirName;
            if (Environment.MACOS && Environment.getCodeBase() != null) {
                dirName = System.getProperty("user.home");
            } else {
                dirName = System.getProperty("user.dir");
            }
            return new File(dirName);
        } catch (SecurityException ex) {
            // ignore
        }
        return null;
    }

    /**
     * Main executor
     */
    public Object callback(String id, Object data) {

        // ------ property setter functions ------

        if (id.equals("setMolPanel")) {
            // Each id is compared in turn; setters and unknown ids return null, getters return the
            // stored field.
            molPanel = (MolPanel) data;
            if (molPanel != null) {
                // The debug level is queried from the panel and later passed to every importer
                // that is created.
                debug = ((Integer) molPanel.callback("getDebug", null)).intValue();
            } else {
                debug = 0;
            }

        } else if (id.equals("setFile")) {
            // A directory is not stored as the molecule file, but setCwd still makes it the
            // browsing directory.
            File f = (File) data;
            // do not set if a directory
            moleculeFile = f == null || !f.isDirectory() ? f : null;
            setCwd(f);

        } else if (id.equals("setInNewThread")) {
            inNewThread = ((Boolean) data).booleanValue();

            // ------ property getter functions ------

        } else if (id.equals("getFile")) {
            return moleculeFile;

        } else if (id.equals("getCwd")) {
            return cwd;

        } else if (id.equals("setCwd")) {
            // The net effect is that cwd always ends up as a directory: for /tmp cwd is first null
            // and then set back to /tmp by setCwd, and for /tmp/a.mol it is first the file and
            // then replaced by /tmp.
            File f = (File) data;
            // do not set if a directory
            cwd = f == null || !f.isDirectory() ? f : null;
            setCwd(f);

        } else if (id.equals("getMol")) {
            return molecule;

            // ------ callback functions ------

        } else if (id.equals("setCommand")) {
            // The stored command is what actionPerformed and run() read later, so it must be set
            // before the Timer fires.
            command = (Object[]) data;
            if (inNewThread) {
                // Call after the end of EventDispatching if new thread!!
                Timer timer = new Timer(20, this);
                timer.setRepeats(false);
                timer.start();
            } else {
                // On the synchronous path only "saveAs" and "save" are handled; other commands are
                // stored but do nothing here.
                if (command[I_CMD].equals("saveAs")) {
                    saveAsPerformed(command);
                } else if (command[I_CMD].equals("save")) {
                    savePerformed(command);
                }
            }
        } else if (id.equals("silentMode")) {
            this.silentMode = Boolean.TRUE.equals(data);

        } else if (id.equals("simpleWrite")) {
            // Expects {File, String or byte[], Boolean append}. If the second element is neither
            // type, the byte-array overload is called with null.
            Object[] args = (Object[]) data;
            File file = (File) args[0];
            String s = null;
            byte[] bs = null;
            if (args[1] instanceof String) {
                s = (String) args[1];
            } else if (args[1] instanceof byte[]) {
                bs = (byte[]) args[1];
            }
            boolean append = ((Boolean) args[2]).booleanValue();
            if (s != null) {
                simpleWrite(file, s, append);
            } else {
                simpleWrite(file, bs, append);
            }
            return null;
        }
        return null;
    }

    /**
     * Makes a file chooser: for opening (with molecule preview) if a listener
     * is given, for saving otherwise.
     *
     * @return A file dialog
     */
    protected JFileChooser makeChooser(PropertyChangeListener ml, int molCount) {
        // A null listener means a save dialog, which has no preview and gets the extension handler
        // instead.
        boolean forSave = (ml == null);
        JFileChooser chooser = new JFileChooser(cwd);
        // Sets the chooser's "FileChooser.readOnly" client property to true.
        chooser.putClientProperty("FileChooser.readOnly", Boolean.TRUE);
        // initFilters returns the current file, possibly renamed to a new extension; it is
        // preselected only in save dialogs.
        File selFile = initFilters(chooser, forSave, molCount);
        if (selFile != null && forSave) {
            chooser.setSelectedFile(selFile);
        }
        if (!forSave) {
            MoleculeViewAccessory acc = new MoleculeViewAccessory(chooser);
            acc.addPropertyChangeListener("molPosition", ml);
            chooser.setAccessory(acc);
        }
        if (forSave) {
            // Only save choosers rename the typed file when the user switches filters.
            chooser.addPropertyChangeListener(new ExtensionHandler());
        }
        return chooser;
    }

    /**
     * Builds a flag mask from the mode (save or open, reaction or molecule, more than one
     * molecule) and asks MFileFormatUtil.findFormats for matching formats, adds one filter per
     * format and picks the one to preselect. Returns the file to suggest, adjusted when the last
     * format is changed between molecule and reaction forms.
     */
    private File initFilters(JFileChooser jfc, boolean forSave, int numberOfMols) {

        // determine how the file chooser should behave:
        long flags = 0;
        // Different bits are set for reactions and molecules, and an extra bit when more than one
        // molecule is saved.
        if (forSave) {
            if (moleculeIsReaction) {
                flags = flags | 0x40L;
            } else {
                flags = flags | 0x20L;
            }
            flags = flags | 1L;

            if (numberOfMols > 1) {
                flags = flags | 0x800L;
            }
        } else {
            flags = flags | 2L;
        }

        FileFilter selFilter = jfc.getAcceptAllFileFilter();
        // preselect the last used format
        String lastExt = format;
        // defaultExt is used when saving
        String defaultExt = molPanel.getUserSettings().getDefaultSaveFormat();
        File f = moleculeFile;

        // If the previous format does not suit the current molecule, it is switched by
        // changeFormat and the suggested name follows. Example: last format "sdf" with a reaction
        // gives "rdf", and "a.sdf" becomes "a.rdf" because the last three characters are cut and
        // "rdf" is appended.
        if (lastExt != null) {
            String newFmt = changeFormat(lastExt, moleculeIsReaction);
            if (!newFmt.equals(lastExt)) {
                String nm = f.getPath();
                if (nm.endsWith("." + lastExt)) {
                    f = new File(nm.substring(0, nm.length() - lastExt.length()) + newFmt);
                }
                lastExt = newFmt;
            }
        }
        // The molecule's input format takes part in the last preselection clause below, so a
        // filter that is a sub-format of both it and the last format can be chosen.
        String typeFormat = molecule != null ? molecule.getInputFormat() : null;

        jfc.resetChoosableFileFilters();
        // if open mode, we add All structure files filter at first
        if (!forSave) {
            // Open dialogs list the all-structure-files filter first; with no last format it is
            // the one preselected.
            jfc.addChoosableFileFilter(new MolFileFilter("ALL_STRUCTURE_FILES"));
        }

        // The search mask also allows the two extra bits, so formats carrying them are offered
        // too.
        MFileFormat[] formats = MFileFormatUtil.findFormats(null, flags, flags | 0x80L | 0x100L);

        boolean selected = false;
        for (int i = 0; i < formats.length; i++) {
            MolFileFilter fl = new MolFileFilter(formats[i]);
            String fmt = fl.getFormat();
            // The "inchi" filter is left out when Environment.UNTRUSTED is set.
            if (fmt.equals("inchi") && Environment.UNTRUSTED) {
                continue;
            }
            jfc.addChoosableFileFilter(fl);
            // The first matching filter is selected, and a later filter whose format equals the
            // last format exactly can still take over. Matches are: a sub-format of the last
            // format, the user's default save format when there is no last format, the all-files
            // entry for open, or for save a format that the last format and the molecule's input
            // format are both sub-formats of.
            if (!selected || fmt.equals(lastExt)) {
                if (lastExt != null && MFileFormatUtil.isSubFormatOf(lastExt, fmt)
                        || forSave && lastExt == null && fmt.equals(defaultExt)
                        || !forSave && lastExt == null && fmt.equals("ALL_STRUCTURE_FILES")
                        || forSave && MFileFormatUtil.isSubFormatOf(fmt, lastExt)
                        && MFileFormatUtil.isSubFormatOf(fmt, typeFormat)) {
                    // Select it
                    selFilter = fl;
                    selected = true;
                }
            }
        }
        if (!forSave) {
            // The GZIP filter is appended after the format list, only for opening.
            jfc.addChoosableFileFilter(new MolFileFilter(MFileFormat.GZIP));
        }
        jfc.setFileFilter(selFilter);
        if (forSave) {
            // Save dialogs drop the accept-all filter so a concrete format filter stays selected;
            // any Throwable from this call is ignored.
            try {
                jfc.setAcceptAllFileFilterUsed(false);
            } catch (Throwable th) {
            }
        }
        return f;
    }

    /**
     * Maps molecule formats to their reaction counterparts and back: mol and rgf become rxn for
     * reactions, rxn and rgf become mol otherwise, and sdf, csmol and cssdf pair with rdf, csrxn
     * and csrdf. Any other name is returned unchanged.
     */
    private static String changeFormat(String format, boolean isRxn) {
        if (isRxn) {
            if (format.equals("mol") || format.equals("rgf")) {
                format = "rxn";
            } else if (format.equals("sdf")) {
                format = "rdf";
            } else if (format.equals("csmol")) {
                format = "csrxn";
            } else if (format.equals("cssdf")) {
                format = "csrdf";
            }
        } else {
            if (format.equals("rxn") || format.equals("rgf")) {
                format = "mol";
            } else if (format.equals("rdf")) {
                format = "sdf";
            } else if (format.equals("csrxn")) {
                format = "csmol";
            } else if (format.equals("csrdf")) {
                format = "cssdf";
            }
        }
        return format;
    }

    /**
     * A null file is ignored, and a file without a parent leaves cwd unchanged.
     */
    private void setCwd(File f) {
        if (f != null) {
            if (f.isDirectory()) {
                cwd = f;
            } else {
                String parent = f.getParent();
                if (parent != null) {
                    cwd = new File(parent);
                }
            }
        }
    }

    /**
     * A missing molecule is replaced by an empty one so conversion and dimension checks have
     * something to work on.
     */
    private void saveAsPerformed(Object[] command) {

        Molecule mol = (Molecule) command[I_MOL];
        if (mol == null) {
            mol = new Molecule();
        }

        molecule = mol;
        moleculeIsReaction = mol.isReaction();

        // The same chooser is reused each time SAVE_NO loops, so the dialog reopens in the same
        // directory with the same filter.
        JFileChooser jfc = makeChooser(null, 1);
        do {
            saveAs(jfc);
        } while (saveMode == SAVE_NO);
    }

    /**
     * With a known file it converts and checks at once; without one it turns the command into
     * "saveAs" and sends it back through callback, which goes through the Timer again when
     * inNewThread is set.
     */
    private void savePerformed(Object[] command) {
        Molecule mol = (Molecule) command[I_MOL];
        if (mol == null) {
            mol = new Molecule();
        }
        molecule = mol;
        moleculeIsReaction = mol.isReaction();

        if (moleculeFile != null) {
            // Compatibility check
            // Possible savemodes:
            // SAVE_CANCEL, SAVE_NO, SAVE_OVERWRITE, SAVE_RECREATE, SAVE_APPEND, SAVE_SAMERECORD
            saveMode = prepareSaving(moleculeFile);
            // Changing I_CMD to "saveAs" makes a later prepareSaving on an existing single-record
            // file ask before overwriting instead of overwriting silently.
            if (saveMode == SAVE_NO) {
                command[I_CMD] = "saveAs";
                JFileChooser jfc = makeChooser(null, 1);
                do {
                    saveAs(jfc);
                } while (saveMode == SAVE_NO);
            } else if (saveMode == SAVE_CANCEL) {
                // end of saving
            } else if (inNewThread) {
                // The worker already holds the molecule, so the parent drops its reference.
                new LoadSave(this, moleculeFile, -1);
                molecule = null;
            } else {
                run();
            }
        } else {
            // The array is changed in place and re-dispatched, so other holders of the same array
            // see "saveAs".
            command[I_CMD] = "saveAs";
            callback("setCommand", command);
        }
    }

    /**
     * Only Timer events are handled; the command stored by callback decides what happens.
     */
    public void actionPerformed(java.awt.event.ActionEvent evt) {
        if (evt.getSource() instanceof Timer) {
            Object[] com = command;
            // Leftover multi-molecule state from an earlier command is cleared, and only saveAll
            // and saveMore set it again.
            icells = null;
            saveMoreMols = false;

            if (com[I_CMD].equals("open")) {
                // Select file and import
                File file = null;
                MolPositionListener ml = new MolPositionListener();

                // A File already in the command skips the open dialog.
                if (com[I_FILE] != null && com[I_FILE] instanceof File) {
                    file = (File) com[I_FILE];
                } else {
                    // choose the file
                    String lastExt = format;
                    // Clearing the format makes the open dialog preselect the all-structure-files
                    // filter; the previous value is restored if the dialog is cancelled.
                    format = null;
                    JFileChooser jfc = makeChooser(ml, 1);
                    if (jfc.showOpenDialog(molPanel) == JFileChooser.APPROVE_OPTION) {
                        file = jfc.getSelectedFile();
                        FileFilter ff = jfc.getFileFilter();
                        if (ff instanceof MolFileFilter) {
                            String str = ((MolFileFilter) ff).getFormat();
                            // The chosen filter's format is remembered for the load, except for
                            // the all-files entry, which leaves the format to detection.
                            if (str != null && !str.equals("ALL_STRUCTURE_FILES")) {
                                format = str;
                            }
                        }
                    } else {
                        format = lastExt;
                    }
                }

                if (file != null) {
                    // Four-element commands load the file in a worker, starting from the record
                    // shown in the preview; otherwise the panel is only told which file was
                    // chosen.
                    if (command.length == 4) {
                        new LoadSave(this, file, ml.getMolPosition());
                    } else {
                        moleculeFile = file;
                        molPanel.callback("setFileFromLoadSave", this);
                    }
                }

                // ------------ Save methods...  --------------
                // All save methods check compatibility:
                //     return SAVE_SAMERECORD or RECREATE or APPEND or NO or CANCEL
                //     In the NO case jfc should be set to save to another file
            } else if (com[I_CMD].equals("saveAs")) {
                saveAsPerformed(com);

                // Usual save
            } else if (com[I_CMD].equals("save")) {
                savePerformed(com);

                // ----------- more than one structures?
            } else if (com[I_CMD].equals("saveAll") || com[I_CMD].equals("saveMore")) {
                // I_MOLCOUNT is the number of molecules in the panel. saveMore asks for record
                // numbers until enterMoreMolIndex succeeds or is cancelled; a cancel leaves icells
                // null and the command ends.
                saveMoreMols = true;
                Integer con = (Integer) com[I_MOLCOUNT];
                int n = con.intValue();
                // For saveMore the count passed to the chooser becomes the number of selected
                // records, so a single selection gets single-molecule formats.
                if (com[I_CMD].equals("saveMore")) {
                    for (;;) {
                        if (enterMoreMolIndex(n)) {
                            break;
                        }
                    }
                    if (icells == null) {
                        return;
                    }

                    n = icells.length;
                }
                // The actual writing of several molecules is handed to the panel by run(); here
                // only the file and format are chosen.
                JFileChooser jfc = makeChooser(null, n);

                do {
                    saveAs(jfc);
                } while (saveMode == SAVE_NO);
            }
        }
    }

    /**
     * The one-element array is an out-parameter so the chosen file can be replaced by one with an
     * added extension. Returns the lowercase extension in use.
     */
    private String guessExtension(File[] fl, MolFileFilter ff) {
        String fmt = format;
        String ext = MFileFormatUtil.getFileExtensionLC(fl[0]);
        // With a format filter, a name without a known structure extension gets the filter's
        // extension, so "result" with an sdf-type filter becomes "result." plus that filter's
        // extension.
        if (ff != null) {
            fmt = ff.getFormat();
            // let extra info go
            if (ext == null || MFileFormatUtil.getMostLikelyMolFormat("." + ext) == null) {
                ext = ff.getExtension();
                fl[0] = new File(fl[0].getPath() + "." + ext);
            }
        }
        // Without a filter and without an extension, the remembered format name itself is used as
        // the extension.
        if (ext == null && fmt != null) {
            ext = fmt;
            fl[0] = new File(fl[0].getPath() + "." + ext);
        }
        return ext;
    }

    /**
     * Keeps the selected filter's format when that filter accepts the file; otherwise derives the
     * format from the extension. A sybyl filter with a ".mol" name keeps sybyl instead of
     * switching by extension.
     */
    private String guessFormat(String ext, File file, MolFileFilter ff) {
        String fmt = format;
        if (ff != null) {
            fmt = ff.getFormat();
        }

        if (ext != null) {
            // The filter accepting the file means the name already agrees with the chosen format,
            // so extension lookup is only needed on a mismatch or when no filter is chosen.
            if ((ff == null || !ff.accept(file))
                    && !(fmt != null && fmt.equals("sybyl") && ext.equals("mol"))) {
                // select by the extension
                fmt = MFileFormatUtil.getMostLikelyMolFormat("." + ext);
                MFileFormat f = null;
                if (fmt != null) {
                    f = MFileFormatUtil.getFormat(fmt);
                }
                // check whether we have an extra info or not
                if (f != null && (f.getFlags() & 0x80L) != 0) {
                    // For a format whose flags carry that bit, the extension before the last one
                    // is also looked up, and a match is appended as "outer:inner".
                    String path = file.getPath();
                    // Cuts the dot and the last extension, so for "data.sdf.gz" with ext "gz" the
                    // path becomes "data.sdf" and the next extension read is "sdf".
                    path = path.substring(0, path.length() - 1 - ext.length());
                    ext = MFileFormatUtil.getFileExtensionLC(new File(path));
                    String fmt2 = MFileFormatUtil.getMostLikelyMolFormat("." + ext);
                    if (fmt2 != null) {
                        fmt = fmt + ":" + fmt2;
                    }
                }
            }
        }
        return fmt;
    }

    /**
     * Shows the save dialog, guesses extension and format, decides the save mode and dispatches
     * the write. saveMode is reset to SAVE_CANCEL first so a cancelled dialog ends the caller's
     * loop.
     */
    private void saveAs(JFileChooser jfc) {
        int ret = jfc.showSaveDialog(molPanel);

        // Setting SAVE_CANCEL before the dialog result is checked makes every early exit below
        // stop the loop, except the explicit SAVE_NO for an unknown format.
        saveMode = SAVE_CANCEL;
        if (ret == JFileChooser.APPROVE_OPTION) {

            File[] fl = new File[1];
            fl[0] = jfc.getSelectedFile();

            if (fl[0] != null) {
                setCwd(fl[0]);
                MolFileFilter ff = null;
                FileFilter f = jfc.getFileFilter();
                if (f instanceof MolFileFilter) {
                    ff = (MolFileFilter) f;
                }
                String ext = guessExtension(fl, ff);
                String fmt = guessFormat(ext, fl[0], ff);
                // SAVE_NO after the error message reopens the dialog so the user can pick a
                // different name or filter.
                if (fmt == null) {
                    JOptionPane.showMessageDialog(null, "Cannot determine output format from extension for file " + fl[0].getName(), "Unknown output file format",
                                                  JOptionPane.ERROR_MESSAGE);
                    saveMode = SAVE_NO;
                    return;
                }

                // Compatibility check
                // we accept only one file format to export
                // the result is stored in: format
                format = fmt;
                // The guessed format is stored before prepareSaving, which reads this field to
                // pick the export module.
                format = handleSilentMode(format);

                // Multi-molecule saves are converted by the panel, so only overwrite confirmation
                // is needed; single saves convert here and ask about existing files.
                if (saveMoreMols) {
                    saveMode = confirmOverwrite(fl[0]);
                } else {
                    saveMode = prepareSaving(fl[0]);
                }

                // Only a mode that will really write starts work; in synchronous mode the chosen
                // file becomes the current file before run().
                if (saveMode != SAVE_CANCEL && saveMode != SAVE_NO) {
                    if (inNewThread) {
                        new LoadSave(this, fl[0], -1);
                    } else {
                        moleculeFile = fl[0];
                        run();
                    }
                }
                // Converted output is dropped after dispatch; a worker has already copied the
                // references it needs.
                moleculeFooterStr = null;
                moleculeStr = null;
                moleculeHeaderStr = null;
                moleculeFooterData = null;
                moleculeData = null;
                moleculeHeaderData = null;
            }
        }
    }

    /**
     * Only the exact format "name" is changed; "name" with options is left as it is.
     */
    private String handleSilentMode(String fmt) {
        if (silentMode && "name".equals(fmt)) {
            fmt = "name:ignoreErrors";
        }
        return fmt;
    }

    /**
     * Runs either as the worker (first run) or on the event thread (second run). Results are
     * copied to the parent only in the second run, so fields on the parent are changed on the
     * event thread.
     */
    public void run() {
        // The panel receives this worker, not the parent, in "setFileFromLoadSave".
        if (secondRun) {
            // Second run: pass the results back to the parent
            parent.moleculeFile = moleculeFile;
            parent.format = format;
            parent.cwd = cwd;
            parent.command = command;
            parent.molecule = molecule;
            parent.moleculeIsReaction = moleculeIsReaction;
            parent.importedMoleculeIndex = importedMoleculeIndex;
            molPanel.callback("setFileFromLoadSave", this);

        } else {
            // Working files, first run
            String cmd = (String) command[2];

            // open returns false only when the user cancels record selection, and then no results
            // are published.
            if (cmd.equals("open")) {
                if (open(moleculeFile)) {
                    // Second run on the event dispatch thread
                    secondRun = true;
                    // The second run happens on the event dispatch thread, where Swing components
                    // may be touched.
                    SwingUtilities.invokeLater(this);
                }

            } else if (cmd.startsWith("save")) {
                if (saveMoreMols) {
                    // it is only passing on
                    Object[] ret = new Object[5];
                    // The panel receives {file, format, this worker, molecule, selected indexes}
                    // under the same command name ("saveAll" or "saveMore") and does the writing
                    // itself.
                    ret[0] = moleculeFile;
                    ret[1] = format;
                    ret[2] = this;
                    ret[3] = molecule;
                    ret[4] = icells;
                    // call the same name method
                    molPanel.callback((String) command[2], ret);
                    return;
                } else {
                    boolean saveOK = save(moleculeFile);
                    // signalize that it is finished
                    molecule = null;
                    // The panel is notified after every single save, whether or not it succeeded.
                    molPanel.callback("savePerformed", this);
                    // Results are published to the parent only after a successful save-as-style
                    // command with at most one molecule in the panel; a plain "save" keeps the
                    // parent's file and format unchanged.
                    if (inNewThread && saveOK && !cmd.equals("save") && molPanel.getMolCount() <= 1) {
                        // Second run on the event dispatch thread
                        secondRun = true;
                        SwingUtilities.invokeLater(this);
                    }
                }
            }

        }
    }

    /////////////////////////////////////////////////////////
    //
    //                 Low level methods
    //
    ///////////////////////////////////////////////////////

    /**
     * Imports a file
     *
     * @return false if the user cancelled the record selection, true otherwise
     */
    private boolean open(File filePath) {
        // Opens a file in two passes over one descriptor: a first stream detects the format and
        // record positions, then a second stream from offset zero reads the chosen record, a range
        // of records, or the only record. Returns false only when the record dialog is cancelled.
        importedMoleculeIndex = -1;
        setCwd(filePath);
        MRecordImporter importer = null;
        RgMolecule rgm = new RgMolecule();
        Object mol = rgm;
        // The path may carry open options after the file name; splitFileAndOptions separates them,
        // and the file is then opened without them.
        String filname = filePath.getPath();

        // separate the file name and the open options
        String[] separated = MFileFormatUtil.splitFileAndOptions(filname);

        // subFormatOptions holds {format, options}; a format that cannot be guessed from content
        // is taken from the file name when no explicit one was given.
        String[] subFormatOptions;
        if (separated[1] != null) {
            subFormatOptions = MFileFormatUtil.splitFormatAndOptions(separated[1]);
            filePath = new File(separated[0]);
        } else {
            subFormatOptions = new String[2];
        }

        if (subFormatOptions[0] == null) {
            subFormatOptions[0] = MFileFormatUtil.getUnguessableFormat(separated[0]);
        }

        // One RandomAccessFile provides the descriptor for both passes, so seek(0) later rewinds
        // the second stream to the start of the file.
        RandomAccessFile rf;
        try {
            rf = new RandomAccessFile(filePath.getPath(), "r");
            FileInputStream fis = new FileInputStream(rf.getFD());
            ProgressMonitorInputStream pms = new ProgressMonitorInputStream(molPanel,
                    "Examining " + filePath.getPath(), fis);

            BufferedInputStream is = new BufferedInputStream(pms);
            MolInputStream ins = new MolInputStream(is,
                    subFormatOptions[0],//format
                    null,
                    filePath.getPath());

            // The detected format may contain ":options"; values given explicitly in the path take
            // precedence over detected ones.
            format = ins.getFormat();
            String[] detectedOptions;
            if (format.indexOf(':') < 0) {
                detectedOptions = new String[]{format, null};
            } else {
                detectedOptions = MFileFormatUtil.splitFormatAndOptions(format);
            }
            // Explicit format and options from the path are kept, and only the slots still null
            // are filled from detection.
            if (subFormatOptions[0] == null) {
                subFormatOptions[0] = detectedOptions[0];
            }
            if (subFormatOptions[1] == null) {

                subFormatOptions[1] = detectedOptions[1];
            }

            // Security and class-loading errors are shown through the panel's error display, and
            // execution continues with whatever importer was set.
            try {
                importer = MolLoader.createImporter(ins, subFormatOptions[1], debug);
            } catch (SecurityException ex) {
                molPanel.getErrorDisplay().firewallError(ex, "file");
            } catch (java.lang.IncompatibleClassChangeError ex) {
                molPanel.getErrorDisplay().error(ex);
            }

        } catch (java.io.FileNotFoundException ex) {
            JOptionPane.showMessageDialog(molPanel, "File " + filePath.getName() + " not found", "File not found", JOptionPane.ERROR_MESSAGE);
            molecule = null;
            moleculeFile = null;
            return true;
        } catch (java.io.IOException ex) {
            molPanel.getErrorDisplay().error("Cannot import file " + filePath.getName(), ex);
            molecule = null;
            moleculeFile = null;
            return true;
        }

        // examine fills record lengths and returns record positions as two entries per record, so
        // the record count is half the vector's size.
        LongVector offsets = new LongVector();
        IntVector recordLengths = new IntVector();
        try {
            // Passing true makes examine store the innermost recognized format in the format
            // field.
            offsets = examine(importer, recordLengths, true);
        } catch (java.io.IOException ex) {
            int molCount = offsets.size() / 2;
            String str;
            if (molCount == 0) {
                str = "Cannot read file " + filePath.getName();
            } else {
                str = "Read error after molecule " + molCount;
            }
            molPanel.getErrorDisplay().error(str, ex);
            if (molCount == 0) {
                moleculeFile = null;
                return true;
            }
        }

        // select records
        String errMsg1 = null;

        // Zero records gives a warning; more than one asks which records to load; exactly one
        // loads directly.
        int molCount = (int) offsets.size() / 2;
        String msg;
        if (molCount == 0) {
            JOptionPane.showMessageDialog(molPanel, "Cannot read molecule from empty file", "Empty file", JOptionPane.WARNING_MESSAGE);
            moleculeFile = filePath;
            molPanel.setFile(filePath);
            return true;
        } else if (molCount > 1) {
            // The dialog is preset with the record shown in the chooser preview, or with the first
            // record when there was none.
            msg = "The file contains " + molCount + " molecules.\n"
                    + "\n"
                    + "Please enter molecule record numbers\n"
                    + "and/or ranges to load.\n"
                    + "(eg.: 5, -3, 4-7, 2-)\n"
                    + "\n"
                    + "Leave it empty to load all molecules.\n"
                    + "\n"
                    + "Maximum number of records to load: 100";

            // The returned string is the raw range text, "" for all records and null for cancel. A
            // single valid number also sets importedMoleculeIndex as a side effect.
            errMsg1 = enterMolIndexesForOpen(msg, "Molecule records to load", molCount, molPosition < 0 ? 0 : molPosition);

            if (errMsg1 == null) {
                return false;
            }
        }

        long offset = 0;
        int len = 0;
        // A single chosen record is found by its start entry at 2*index and its length from
        // recordLengths, e.g. record index 3 reads offsets[6] and recordLengths[3].
        if (importedMoleculeIndex != -1) {
            //select offset, len
            offset = (offsets.size() > 0) ? offsets.get(2 * importedMoleculeIndex) : 0;
            // Without recorded lengths the length stays 0.
            len = (recordLengths.size() > 0) ? recordLengths.get(importedMoleculeIndex) : 0;
        }

        // load
        try {
            // Rewinding the shared descriptor lets the second stream read from the beginning,
            // since the first pass consumed it.
            rf.seek(0);
            FileInputStream fis = new FileInputStream(rf.getFD());
            String fmt;
            // Format and options are joined back into "format:options" for the second stream and
            // the MolImporter.
            if (subFormatOptions[0] != null && subFormatOptions[1] != null) {
                fmt = subFormatOptions[0] + ":" + subFormatOptions[1];
            } else {
                fmt = subFormatOptions[0];
            }
            MolInputStream ins = new MolInputStream(fis, fmt, null, filePath.getPath());

            // GUI properties stored in the file are applied only when the user setting allows it
            // and the user confirms.
            if (molPanel.getUserSettings().getSaveGUIPropertiesInMRV()) {
                MPropertyContainer globalProperties = importer.getGlobalProperties();
                if (globalProperties != null && globalProperties.size() > 0) {
                    int status = JOptionPane.showConfirmDialog(
                            molPanel,
                            "The input file includes GUI settings for Marvin.\nAre you sure to overwrite current settings with the input file stored ones?",
                            "Overwrite GUI settings",
                            JOptionPane.YES_NO_OPTION);
                    if (status == JOptionPane.YES_OPTION) {
                        molPanel.setGlobalGUIProperties(globalProperties);
                    }
                }
            }

            // A single chosen record is read by seeking the record reader to its position; a range
            // is loaded as fragments of one molecule by MolFragLoader.
            if (molCount > 1) {
                if (importedMoleculeIndex != -1) {
                    MRecordImporter importer2 = MolLoader.createImporter(ins, subFormatOptions[1], debug);
                    importer2.getRecordReader().seek(offset, len, importedMoleculeIndex);
                    MDocument doc = new FreeLoadSave().readDocument(importer2);
                    if (doc != null) {
                        mol = (Molecule) doc.getMainMoleculeGraph();
                    }
                    moleculeFile = filePath;
                    molPanel.setFile(filePath);
                } else {
                    MolImporter mi = new MolImporter(ins, fmt);
                    MolFragLoader mfl = new MolFragLoader(mi);

                    IntRange ir = null;
                    // An empty answer means every record, e.g. 12 records give the range "1-12".
                    if (!errMsg1.equals("")) {
                        ir = new IntRange(errMsg1);
                    } else {
                        ir = new IntRange("1-" + molCount);
                    }
                    mfl.setRange(ir);
                    mol = mfl.loadFrags();
                    mi.close();
                    // setting blank the title bar
                    moleculeFile = null;
                    // The loaded range no longer matches one record in the file, so the panel's
                    // file is cleared and the title shows no file.
                    molPanel.setFile(null);
                }
            } else {
                // A single-record file uses a new importer on the second stream and the main
                // molecule graph of the document read from it.
                importer = MolLoader.createImporter(ins, subFormatOptions[1], debug);
                MDocument doc = new FreeLoadSave().readDocument(importer);

                if (doc != null) {
                    mol = (Molecule) doc.getMainMoleculeGraph();
                }
                moleculeFile = filePath;
                molPanel.setFile(filePath);
            }
        } catch (Exception ex) {
            // The range text the user entered is added to the error message; the file is cleared
            // and true is returned, so the second run still publishes state.
            msg = "Cannot read molecule " + filname + ". " + errMsg1;
            molPanel.getErrorDisplay().error(msg, ex);
            moleculeFile = null;
            return true;
        }

        // If no document was read, the empty RgMolecule created at the start becomes the result.
        molecule = (Molecule) mol;
        molPanel.prepareMol(molecule);
        moleculeIsReaction = ((Molecule) mol).isReaction();

        return true;
    }

    /**
     * Counts records in an existing file through a record importer with a progress monitor;
     * returns -1 on an IOException. If no format is known yet, the name-based format is stored in
     * the format field as a side effect.
     */
    private long countRecordsInFile(File filePath) {
        LongVector offsets = new LongVector();
        try {
            FileInputStream fis = new FileInputStream(filePath);
            ProgressMonitorInputStream pms = new ProgressMonitorInputStream(molPanel,
                    "Examining " + filePath.getPath(), fis);
            // Reusing the current format makes the count follow the format being saved rather than
            // detection from content.
            if (format == null) {
                format = MFileFormatUtil.getUnguessableFormat(filePath.getPath());
            }
            MolInputStream ins = new MolInputStream(pms, format, null, filePath.getPath());
            MRecordImporter importer = MolLoader.createImporter(ins, null, debug);
            offsets = examine(importer, null, false);
        } catch (IOException ex) {
            System.err.println("Cannot count records in the file");
            return -1;
        }

        return offsets.size() / 2;
    }

    /**
     * Converts the molecule into the fields used by save() and chooses a save mode. For an
     * existing file in a multi-record format it asks whether to replace, overwrite a record,
     * append or choose another file; for other formats it asks only during "saveAs".
     */
    private int prepareSaving(File filePath) {
        Molecule mol = molecule;
        String msg;
        moleculeFooterStr = null;
        moleculeStr = null;
        moleculeHeaderStr = null;
        moleculeFooterData = null;
        moleculeData = null;
        moleculeHeaderData = null;

        // Without an explicit format the molecule is saved in the format it was read from.
        if (format == null) {
            format = mol.getInputFormat();
        }

        // Saving a structure with dimension at most 2 as xyz or pov needs confirmation; No reopens
        // the dialog and Cancel or closing the dialog stops.
        if (mol.getDim() <= 2 && (format.equals("xyz") || format.equals("pov"))) {
            int ret;
            msg = "Are you sure you want to save this 2D structure in " + format.toUpperCase() + " format?!?";
            ret = JOptionPane.showConfirmDialog(molPanel, msg, "Don't save a 2D molecule in a 3D format",
                                                JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            if (ret == JOptionPane.NO_OPTION) {
                return SAVE_NO;
            } else if (ret != JOptionPane.YES_OPTION) {
                return SAVE_CANCEL;
            }
        }

        // Exports
        try {
            // A missing export module is turned into an exception so the catch below reports it
            // the same way as a conversion failure.
            MolExportModule mem = MFileFormatUtil.createExportModule(format);
            if (mem == null) {
                throw new Exception("Cannot load export module for `" + format + "'");
            }

            // GUI properties are attached only for the mrv exporter and only when the panel says
            // to save them.
            if (molPanel.getSaveGlobalGUIProperties() && mem instanceof MrvExport) {
                MPropertyContainer globalGUIProperties = molPanel.getGlobalGUIProperties();
                ((MrvExport) mem).setGlobalGUIProperties(globalGUIProperties);
            }

            Object header = mem.open(format);
            Object main = null;
            // The "name" format with a single fragment is tried through FreeLoadSave first, and
            // the exporter's own conversion is used if that gives null.
            if (format.equals(MFileFormat.NAME.getName()) && mol.getFragCount() == 1) {
                main = new FreeLoadSave().convert(mem, mol);
            }
            if (main == null) {
                main = mem.convert(mol);
            }
            Object footer = mem.close();

            // The body's type decides the storage: a String body means header and footer are
            // stored as Strings too, otherwise all three are cast to byte arrays.
            if (main != null && main instanceof String) {
                moleculeHeaderStr = (String) header;
                moleculeStr = (String) main;
                moleculeFooterStr = (String) footer;
            } else {
                // Missing binary header or footer become empty arrays so binMolData can
                // concatenate without null checks.
                moleculeHeaderData = (byte[]) header;
                moleculeData = (byte[]) main;
                moleculeFooterData = (byte[]) footer;
                // Header and footer are padded only when a binary body exists; with a null body
                // they stay as the exporter returned them.
                if (moleculeData != null) {
                    if (moleculeHeaderData == null) {
                        moleculeHeaderData = new byte[0];
                    }
                    if (moleculeFooterData == null) {
                        moleculeFooterData = new byte[0];
                    }
                }
            }
        } catch (SecurityException ex) {
            // On any failure the panel is told about this object, the molecule is dropped and the
            // save ends without writing.
            molPanel.getErrorDisplay().firewallError(ex, null);
            molPanel.callback("setFileFromLoadSave", this);
            molecule = null;
            return SAVE_CANCEL;
        } catch (Throwable ex) {
            molPanel.getErrorDisplay().error("Cannot convert molecule to `" + format + "' format", ex);
            molPanel.callback("setFileFromLoadSave", this);
            molecule = null;
            return SAVE_CANCEL;

        }

        // Select the proper method depending on the structure in the file
        if (filePath.exists()) {
            // These formats can hold several records, so an existing file gets a choice between
            // replacing, overwriting a record and appending.
            String curFmt = format;
            if (curFmt.equals("cml") || curFmt.equals("mrv")
                    || curFmt.equals("sdf") || curFmt.equals("cssdf")
                    || curFmt.equals("rdf") || curFmt.equals("csrdf")
                    || curFmt.equals("smiles") || curFmt.equals("abbrevgroup")
                    || curFmt.equals("smarts") || curFmt.equals("cxsmiles") || curFmt.equals("cxsmarts") || curFmt.equals("inchi")) {

                // The record count decides the dialog: more than one record offers record-level
                // choices, otherwise a simpler three-way choice.
                long cnt = countRecordsInFile(filePath);

                msg = "The file " + filePath.getName() + " already exists.\n"
                        + "\n"
                        + "Do you want to:";

                // When the target is the file the molecule was loaded from, an extra choice writes
                // back to the same record.
                if (cnt > 1) {
                    msg = "The file " + filePath.getName() + " is an existing multimolecule file.\n"
                            + "\n"
                            + "Do you want to:";

                    if (filePath.equals(moleculeFile)) {
                        String[] options = {"Replace the whole file",
                            "Overwrite the current molecule in the file.",
                            "Overwrite an other molecule in the file.",
                            "Append molecule to the existing file.",
                            "Save changes to another file."};
                        // Option positions map to modes: 0 recreate, 1 same record, 2 overwrite a
                        // chosen record, 3 append, 4 another file. Any other result falls through
                        // to SAVE_CANCEL.
                        switch (MessagePanel.showOptionDialog(molPanel, "Overwrite", msg, options, options[0])) {
                            case 0:
                                return SAVE_RECREATE;
                            case 1:
                                return SAVE_SAMERECORD;
                            case 2:
                                return SAVE_OVERWRITE;
                            case 3:
                                return SAVE_APPEND;
                            case 4:
                                return SAVE_NO;
                        }
                    } else {
                        // Without the same-record option the positions shift: 0 recreate, 1
                        // overwrite a chosen record, 2 append, 3 another file.
                        String[] options = {"Replace the whole file",
                            "Overwrite a single molecule in the file.",
                            "Append molecule to the existing file.",
                            "Save changes to another file."};
                        switch (MessagePanel.showOptionDialog(molPanel, "Overwrite", msg, options, options[0])) {
                            case 0:
                                return SAVE_RECREATE;
                            case 1:
                                return SAVE_OVERWRITE;
                            case 2:
                                return SAVE_APPEND;
                            case 3:
                                return SAVE_NO;
                        }
                    }
                } else {
                    // One structure file
                    String[] options = {"Replace existing file",
                        "Save changes to another file.",
                        "Append structure to existing file."};
                    switch (MessagePanel.showOptionDialog(molPanel, "Overwrite", msg, options, options[0])) {
                        case 0:
                            return SAVE_RECREATE;
                        case 1:
                            return SAVE_NO;
                        case 2:
                            return SAVE_APPEND;
                    }
                }

                // Reached when the option dialog returns a value outside its options, such as
                // closing it.
                return SAVE_CANCEL;
            } else if (command[I_CMD].equals("saveAs")) {
                // the file exists, single structure format
                int ret = JOptionPane.showConfirmDialog(molPanel, "File " + filePath.getName() + " exists. Overwrite?", "File exists",
                                                        JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

                // For single-record formats "saveAs" asks once; Yes replaces the file's record
                // through sdfOverwrite and No reopens the chooser.
                return (ret == JOptionPane.YES_OPTION) ? SAVE_OVERWRITE : SAVE_NO;
            } else {
                // A plain "save" to an existing single-record file overwrites without asking.
                return SAVE_OVERWRITE;
            }
        }
        // A file that does not exist yet is always created fresh.
        return SAVE_RECREATE;
    }

    /**
     * Asks whether an existing file may be overwritten.
     *
     * @return SAVE_OVERWRITE, SAVE_NO or SAVE_RECREATE if the file does not exist
     */
    private int confirmOverwrite(File filePath) {
        int ret;
        if (filePath.exists()) {
            ret = JOptionPane.showConfirmDialog(molPanel, "File " + filePath.getName() + " exists. Overwrite?", "File exists",
                                                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            return (ret == JOptionPane.YES_OPTION) ? SAVE_OVERWRITE : SAVE_NO;
        } else {
            return SAVE_RECREATE;
        }
    }

    /**
     * Joins header, body and footer into one array; all three must be non-null, which
     * prepareSaving ensures when a binary body was produced.
     */
    private byte[] binMolData() {
        byte[] data = new byte[moleculeHeaderData.length + moleculeData.length + moleculeFooterData.length];
        System.arraycopy(moleculeHeaderData, 0, data, 0, moleculeHeaderData.length);
        System.arraycopy(moleculeData, 0, data, moleculeHeaderData.length, moleculeData.length);
        System.arraycopy(moleculeFooterData, 0, data, moleculeHeaderData.length + moleculeData.length, moleculeFooterData.length);
        return data;
    }

    /**
     * Writes the prepared data according to saveMode and returns whether writing succeeded;
     * SAVE_CANCEL and unhandled cases return false.
     */
    private boolean save(File filePath) {
        StringBuffer data = new StringBuffer();
        switch (saveMode) {
            // Recreate truncates the file and writes header, body and footer in that order.
            case SAVE_RECREATE:
                // Text output is chosen whenever a String body exists; otherwise the binary fields
                // are concatenated.
                if (moleculeStr != null) {
                    if (moleculeHeaderStr != null) {
                        data.append(moleculeHeaderStr);      // mol header
                    }
                    if (moleculeStr != null) {
                        data.append(moleculeStr); // mol
                    }
                    if (moleculeFooterStr != null) {
                        data.append(moleculeFooterStr);   // mol footer
                    }

                    return simpleWrite(filePath, data.toString(), false);

                } else {
                    return simpleWrite(filePath, binMolData(), false);
                }

            // Append adds only the body, or for XML-like text inserts it inside the existing
            // document.
            case SAVE_APPEND:
                // Appending to a file other than the parent's current file sets
                // importedMoleculeIndex to that file's record count, which is the zero-based index
                // the new record gets: a file with 3 records makes it 3.
                if (parent.moleculeFile == null
                        || filePath == null
                        || filePath.equals(parent.moleculeFile)) {
                    // nothing to do
                } else {
                    //importedMoleculeIndex is modified and set to new file molecule count
                    importedMoleculeIndex = Math.round(countRecordsInFile(filePath));
                }
                // Text formats without a footer are appended line-wise; formats with a footer need
                // the XML-aware insertion.
                if (moleculeStr != null) {
                    // The existing file's line ending is detected so the new text uses it, and a
                    // newline is added first when the file does not already end with that ending.
                    if (moleculeFooterStr == null) {
                        // Make new line if the file doesn't end with EOL

                        String eol = null;
                        try {
                            RandomAccessFile raf = new RandomAccessFile(filePath, "r");
                            // An empty file needs neither detection nor a separating newline.
                            if (raf.length() != 0) {
                                eol = findEOL(raf);

                                if (eol != null) {
                                    // Reads the last eol.length() bytes; for a CR LF file ending
                                    // in "M  END" without a line break, those bytes are "ND", so
                                    // "\n" is prepended.
                                    raf.seek(raf.length() - eol.length());
                                    byte[] buf = new byte[eol.length()];
                                    int i = raf.read(buf);
                                    if (i == -1 || !(new String(buf).endsWith(eol))) {
                                        data.append("\n");
                                    }
                                } else {
                                    data.append("\n");
                                }
                                raf.close();
                            }
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }

                        data.append(moleculeStr);
                        if (eol != null) {
                            // The detected line ending is passed on so the written text uses the
                            // file's own style.
                            return simpleWrite(filePath, data.toString(), true, eol);

                        } else {
                            return simpleWrite(filePath, data.toString(), true);
                        }
                    } else {
                        // XML formats, without eol issues
                        boolean xmllike = ((MFileFormatUtil.findFormats(format, 0, 0)[0].getFlags() & 0x4000L) != 0);

                        // The format's flags decide whether the XML insertion is used; other
                        // footer formats fall to the break and return false.
                        if (xmllike) {
                            return appendToXml(filePath);
                        }
                    }
                } else {
                    // binary data
                    if (moleculeFooterData.length == 0) {
                        // Binary data is appended only when there is no footer, since a footer
                        // would end up in the middle of the file.
                        return simpleWrite(filePath, moleculeData, true);
                    } else {
                        throw new RuntimeException("saving binary format with footer is not supported");
                    }
                }
                break;
            // Both modes replace one record through sdfOverwrite; SAVE_SAMERECORD skips the
            // record-number question there.
            case SAVE_OVERWRITE:
            case SAVE_SAMERECORD:
                if (moleculeStr != null) {
                    return sdfOverwrite(filePath, moleculeStr, null);
                } else {
                    return sdfOverwrite(filePath, null, binMolData());
                }
        }
        //SAVE_CANCEL
        return false;
    }

    /**
     * Appends the molecule to an existing XML-like file.
     *
     * @return true if the file was handled
     */
    private boolean appendToXml(File file) {
        // Inserts the new molecule into an existing XML-like file: first a head is inserted if
        // needed (a root element after an XML declaration, or the part of the new header before
        // "<cml"), then the body is placed before the next tag after the last record position, or
        // appended with the footer at the end. On failure it offers to overwrite the file with the
        // body alone.
        FileInputStream fis;
        RandomAccessFile raf = null;
        String msg;
        LongVector offsets = new LongVector();
        try {
            fis = new FileInputStream(file);
            ProgressMonitorInputStream pms = new ProgressMonitorInputStream(molPanel,
                    "Examining " + file.getPath(), fis);

            MolInputStream ins = new MolInputStream(pms, format, null, file.getPath());
            MRecordImporter importer = MolLoader.createImporter(ins, null, debug);
            // Record positions come from a read-only pass before the file is reopened for writing.
            offsets = examine(importer, null, false);

            raf = new RandomAccessFile(file, "rw");
            raf.seek(0);
            // The file's own line ending is reused for every inserted piece, with the system
            // ending as fallback.
            String eol = findEOL(raf);
            if (eol == null) {
                eol = SYSTEM_EOL;
            }

            raf.seek(0);
            long idxMolStart = 0, idxMolEnd = 0;
            // Only readers that expose header information allow this insertion.
            if (importer.getRecordReader() instanceof MHeaderReader) {
                MHeaderReader reader = (MHeaderReader) importer.getRecordReader();

                String xml = reader.getXmlDeclarationHeader();

                StringBuffer src = new StringBuffer();
                String cmlRoot = reader.getRootElement();
                int c;
                boolean keepItr = true;
                boolean xmlDeclaration = (xml != null && xml.length() > 0);
                // After a declaration with no root element, the insertion point is moved to the
                // next '<' after the declaration and a "<cml>" root is inserted there.
                if (xmlDeclaration) {
                    if (cmlRoot == null) {
                        // The declaration's length is the starting guess for where it ends in the
                        // file.
                        idxMolStart = xml.length();
                        // find the next tag after the XML declaration
                        raf.seek(idxMolStart - 1);
                        // Scans forward one character at a time until '<' or end of file, counting
                        // each skipped character.
                        while ((c = raf.read()) != -1) {
                            keepItr = ((char) c != '<');
                            if (!keepItr) {
                                break;
                            }
                            idxMolStart++;
                        }
                        // Moves back one step so the scan's starting offset of one before the
                        // declaration's end is accounted for.
                        if (idxMolStart > xml.length()) {
                            idxMolStart--;
                        }
                        src.append("<cml>\n");
                    }
                } else {
                    // add the head what's before the <cml...> tag
                    if (cmlRoot == null) {
                        // Without a declaration, the part of the new header before the "<cml" tag
                        // is inserted at the start, or the whole header when the file has no root
                        // element.
                        src.append(moleculeHeaderStr);
                    } else {
                        int ix = moleculeHeaderStr.indexOf("<cml");
                        src.append(moleculeHeaderStr.substring(0, ix));
                    }
                }

                // insert the head with the file's EOL
                String enc = Encoding.DEFAULT.name();
                // Remembers the length before inserting the head so record positions can be
                // shifted by the bytes added.
                long oldlen = raf.length();
                if (src.length() > 0) {
                    byte[] arr = replaceEOL(src.toString(), eol).toString().getBytes(enc);
                    // Equal start and end arguments insert the head at offset zero or after the
                    // declaration.
                    replaceFileContents(raf, idxMolStart, idxMolStart, arr);
                }
                idxMolEnd = raf.length();
                // The last value in offsets is shifted by the bytes the head insertion added, e.g.
                // 40 inserted bytes move position 900 to 940.
                idxMolStart = offsets.get(offsets.size() - 1) + (idxMolEnd - oldlen);
                // A position short of the end means the body goes before the next tag; otherwise
                // the body and footer are appended at the end.
                if (idxMolStart != idxMolEnd) {
                    // must add to inner structure
                    long idxInsert = idxMolStart;
                    // Skips to the next '<' so the new molecule lands right before the following
                    // tag.
                    raf.seek(idxInsert);
                    while ((c = raf.read()) != -1) {
                        keepItr = ((char) c != '<');
                        if (!keepItr) {
                            break;
                        }
                        idxInsert++;
                    }

                    StringBuffer src2 = new StringBuffer();
                    // When the position is already at '<', a newline is added first so the new
                    // molecule starts on its own line.
                    if (idxInsert == idxMolStart) {
                        src2.append("\n");
                    }
                    src2.append(moleculeStr);

                    // Last structure
                    if (cmlRoot == null || !cmlRoot.equals("cml")) {
                        // The footer closes the document unless the existing root element is
                        // "cml".
                        src2.append(moleculeFooterStr);
                    }
                    replaceFileContents(raf, idxInsert, idxInsert, replaceEOL(src2.toString(), eol).toString().getBytes(enc));
                } else {
                    // The file is closed before simpleWrite opens it again to append body and
                    // footer.
                    StringBuffer src2 = new StringBuffer();
                    src2.append(moleculeStr);
                    src2.append(moleculeFooterStr);
                    raf.close();
                    simpleWrite(file, src2.toString(), true, eol);
                }
                return true;
            } else {
                return true;
            }
        } catch (Exception ex) {
            // Any failure offers to overwrite the whole file with the body alone; No and Cancel
            // both return false.
            msg = "Cannot read file " + file.getName() + " in " + format + " format.\nOverwrite?";
            int ans = JOptionPane.showConfirmDialog(molPanel, msg, "Cannot read file", JOptionPane.YES_NO_CANCEL_OPTION,
                                                    JOptionPane.WARNING_MESSAGE);
            if (ans == JOptionPane.YES_OPTION) {
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (IOException e) {
                    }
                }
                return simpleWrite(file, moleculeStr, false);
            } else {
                return false;
            }
        }
    }

    ///////////////////////////////////////////////////////////
    //
    //                 Private methods
    //
    ///////////////////////////////////////////////////////////
    private boolean sdfOverwrite(File filePath, String str, byte[] data) {
        // Replaces one record of an existing file with the new data. It finds record positions,
        // converts text to the file's line ending and writes over the chosen record's byte span;
        // encapsulated binary formats are rewritten whole. Returns false on cancel or on a write
        // error.
        FileInputStream fis;
        RandomAccessFile raf = null;
        String msg;
        LongVector offsets = new LongVector();
        int idx = 0;
        boolean encapsulated;
        byte[] bytes;
        try {
            fis = new FileInputStream(filePath);
            ProgressMonitorInputStream pms = new ProgressMonitorInputStream(molPanel,
                    "Examining " + filePath.getPath(), fis);
            if (format == null) {
                format = MFileFormatUtil.getUnguessableFormat(filePath.getPath());
            }
            MolInputStream ins = new MolInputStream(pms, format, null, filePath.getPath());
            MRecordImporter importer = MolLoader.createImporter(ins, null, debug);

            // examine returns two entries per record, a start position and a length, e.g. record 2
            // uses entries 4 and 5.
            offsets = examine(importer, null, false);
            fis.close();
            // the reader is encapsulated?
            encapsulated = (importer.getRecordReader().getEncapsulatedReader() != null);

            // The file is reopened read-write here and closed after writing.
            raf = new RandomAccessFile(filePath, "rw");
            raf.seek(0);
            String eol = null;
            if (str != null) {
                // replaces only if the data is a string (it does not concern to binary formats)
                eol = findEOL(raf);
                // A file without line breaks falls back to the system line ending.
                if (eol == null) {
                    eol = SYSTEM_EOL;
                }
                // replaceEOL always ends the text with a line ending; header-aware readers get
                // that final ending removed so it does not pile up next to the existing markup.
                StringBuffer sb = replaceEOL(str, eol);
                if (importer.getRecordReader() instanceof MHeaderReader) {
                    sb.setLength(sb.length() - eol.length());
                }
                str = sb.toString();
                bytes = str.getBytes(Encoding.DEFAULT.name());
            } else {
                bytes = data;
            }
        } catch (Exception ex) {
            // A failure while reading offers to overwrite the whole file with the data; No and
            // Cancel return false.
            msg = "Cannot read file " + filePath.getName() + " in " + format + " format.\n"
                    + "Overwrite?";
            int ans = JOptionPane.showConfirmDialog(molPanel, msg, "Cannot read file", JOptionPane.YES_NO_CANCEL_OPTION,
                                                    JOptionPane.WARNING_MESSAGE);
            if (ans == JOptionPane.YES_OPTION) {
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (IOException e) {
                    }
                }
                if (str != null) {
                    return simpleWrite(filePath, str, false);
                } else {
                    return simpleWrite(filePath, data, false);
                }
            } else {
                return false;
            }
        }

        // encapsulated binary data: the whole file is rewritten
        if (encapsulated && data != null) {
            // More than one record (more than two offset entries) means the other records are
            // lost, so the user must confirm first.
            if (offsets.size() > 2) {
                String msg2 = "Overwriting a single structure in an existing " + format + " file is not implemented.\n"
                        + "You will lose " + (offsets.size() / 2) + " records by overwriting the file.\n"
                        + "Proceed?";
                int ans2 = JOptionPane.showConfirmDialog(molPanel, msg2, "Cannot save into multimolecule file", JOptionPane.YES_NO_CANCEL_OPTION,
                                                         JOptionPane.WARNING_MESSAGE);
                if (ans2 != JOptionPane.YES_OPTION) {
                    return false;
                }
            }

            return simpleWrite(filePath, data, false);
        }

        // more than one structure?
        int molCount = (int) offsets.size() / 2;
        // enterS stays empty for files with one record or none, where no question is asked.
        String enterS = "";
        if (molCount > 1) {
            enterS = "\nThe file contains " + molCount + " molecules.\n"
                    + "\n"
                    + "Please enter molecule record number\n"
                    + "to overwrite";

            // The default record is the one loaded from this file, used when saving back to it;
            // otherwise there is no default.
            idx = (command[I_CMD].equals("save") || filePath.equals(parent.moleculeFile)) ? importedMoleculeIndex : -1;
            // Make a new dialog window to ask the molecule position
            if (saveMode == SAVE_OVERWRITE) {
                // Only SAVE_OVERWRITE asks for a position; SAVE_SAMERECORD uses the loaded record
                // as it is, and a default of -1 ends the save with false.
                idx = enterMolIndex(enterS + " (1-" + molCount + ")", "Enter position", molCount, idx);
            }
            // A cancelled dialog or a missing default record stops without writing.
            if (idx < 0) {
                return false;
            }
        }

        // An empty file gives offset and length 0, so the data is placed at the start; a single
        // record uses index 0.
        long offset = 0, length = 0;
        if (molCount > 0) {
            offset = offsets.get(2 * idx);
            length = offsets.get(2 * idx + 1);
        }
        try {
            // The record's position and length from offsets describe the bytes replaced by the new
            // data.
            replaceFileContents(raf, offset, length, bytes);
            raf.close();
        } catch (IOException ex) {
            molPanel.getErrorDisplay().error("Cannot write file " + filePath.getName(), ex);
            return false;
        }

        // Remembers the record written so a later "save" targets it again.
        importedMoleculeIndex = idx;
        return true;
    }

    ///////////////////////////////////////////////////////////

    /**
     * Replaces each \n with the given EOL and adds a final EOL if missing
     *
     * @param s
     * @return
     */
    private StringBuffer replaceEOL(String s, String eol) {
        // Every '\n' becomes the given ending and one is added when the text lacks a final
        // newline, e.g. "a\nb" with "\r\n" gives "a\r\nb\r\n".
        StringBuffer sb = new StringBuffer();
        char c;
        // The text is expected to use '\n' only; a '\r' already present is copied unchanged.
        for (int i = 0; i < s.length(); i++) {
            c = s.charAt(i);
            sb.append(c == '\n' ? eol : String.valueOf((char) c));
        }
        // The final ending is added only when the text does not already end with '\n'.
        if (!s.endsWith("\n")) {
            sb.append(eol);
        }
        return sb;
    }

    /**
     * Reads from the current file position up to the first CR or LF and returns it, or the
     * two-character pair CR LF or LF CR. The file position is left after what was read, so callers
     * seek before reading the content again.
     */
    private String findEOL(RandomAccessFile raf) throws IOException {
        String ws = "";
        int c;
        // Scans byte by byte; returns null when the file has no line break at all.
        while ((c = raf.read()) != -1) {
            if (c == '\r' || c == '\n') {
                ws += String.valueOf((char) c);
                // A second, different break character makes a pair; a repeated one such as "\r\r"
                // counts as a single ending.
                int d = raf.read(); // check the 2nd one
                if ((d == '\r' || d == '\n') && d != c) { // CR LF or LF CR pair
                    ws += String.valueOf((char) d);
                }
                break;
            }
        }
        // An empty result means no line break was found.
        if (ws.length() == 0) {
            ws = null;
        }
        return ws;
    }

    /**
     * Input dialog.
     */
    private String inputDialog(String msg, String title, int idx) {

        // preset value
        String str = idx >= 0 ? String.valueOf(idx + 1) : null;

        // The preset is shown one-based (index 2 appears as "3") and left empty for a negative
        // index. The panel holds the message on top, the text field below it and a molecule viewer
        // spanning the right column.
        JPanel panel = new JPanel();
        CellConstraints cc = new CellConstraints();
        // Three columns (a stretching field, a gap, the viewer) and five rows, where the last row
        // takes the extra height.
        panel.setLayout(new FormLayout(new ColumnSpec[]{
            new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1.0), FormFactory.RELATED_GAP_COLSPEC,
            FormFactory.DEFAULT_COLSPEC},
                                       new RowSpec[]{
            new RowSpec(RowSpec.FILL, Sizes.DEFAULT, 0.0), FormFactory.LINE_GAP_ROWSPEC,
            FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC,
            new RowSpec(RowSpec.CENTER, Sizes.DEFAULT, 1.0)}));

        // message
        JTextArea msgTA = new JTextArea();
        msgTA.setText(msg);
        msgTA.setEditable(false);
        msgTA.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        panel.add(msgTA, cc.xy(1, 1));

        // text field
        JTextField dataTF = new JTextField();
        dataTF.setText(str);
        panel.add(dataTF, cc.xy(1, 3));

        // molecule viewer
        if (moleculeFile == null) {
            // With no file of its own, the panel's file is taken and stored in moleculeFile, which
            // also changes later saves.
            moleculeFile = molPanel.getFile();
        }

        MoleculeViewer mv;
        // The viewer shows the preset record, or its default content when there is none.
        if (idx >= 0) {
            mv = new MoleculeViewer(moleculeFile.getPath(), idx);
        } else {
            mv = new MoleculeViewer(moleculeFile.getPath());
        }
        panel.add(mv, cc.xywh(3, 1, 1, 5));

        int ret = JOptionPane.showConfirmDialog(molPanel, panel, title, JOptionPane.OK_CANCEL_OPTION,
                                                JOptionPane.QUESTION_MESSAGE, null);

        // OK returns the typed text, which may be empty; Cancel or closing returns null.
        str = null;
        if (ret == JOptionPane.OK_OPTION) {
            str = dataTF.getText();
        }

        // The viewer is cleared when the dialog closes, whatever the answer.
        mv.clear();
        return str;
    }

    /**
     * Asks for the record numbers to save and stores them in icells.
     *
     * @return false if the input has to be asked again
     */
    private boolean enterMoreMolIndex(int molCount) {
        // Returns true when the dialog is cancelled (icells stays null) or at least one valid
        // record was chosen, false to ask again.
        icells = null;
        String enterS = "\nThe file contains " + molCount + " molecules.\n"
                + "\n"
                + "Please enter molecule record numbers\n"
                + "to save (min: 1 max: " + molCount + ").\n"
                + "\n"
                + "( e.g.: 4-7,9,11 )";
        String str = inputDialog(enterS, "Molecule record to save", -1);
        if (str == null) {
            return true;
        }

        // Comma-separated items: "a-b" ranges are clamped to the valid records, and single numbers
        // outside 1..molCount are skipped with a warning on standard error.
        StringTokenizer st = new StringTokenizer(str, ",");
        try {
            int i1, i2, sel;
            Integer y;
            // The sorted set removes duplicates and orders the indexes, e.g. "9,4-7,11" with 10
            // records gives {3,4,5,6,8}.
            Set x = new TreeSet(); // Sorted!!
            while (st.hasMoreTokens()) {
                str = st.nextToken();
                sel = str.indexOf("-");
                if (sel > -1) {
                    // Inputs are one-based and stored zero-based; an item like "-3" has an empty
                    // first part and throws NumberFormatException.
                    i1 = Integer.parseInt(str.substring(0, sel)) - 1;
                    i2 = Integer.parseInt(str.substring(sel + 1)) - 1;
                    // A range starting below 1 starts at the first record instead.
                    if (i1 < 0) {
                        i1 = 0;
                    }
                    if (i2 >= molCount) {
                        i2 = molCount - 1;
                    }

                    for (int i = i1; i <= i2; i++) {
                        x.add(new Integer(i));
                    }
                } else {
                    // Integer.decode also accepts hexadecimal such as "0x10".
                    sel = Integer.decode(str).intValue() - 1;
                    if (0 <= sel && sel < molCount) {
                        x.add(new Integer(sel));
                    } else {
                        System.err.println("Warning:" + (sel + 1) + " is out of range (1-" + molCount + ").");
                    }
                }
            }
            // The set is copied into an int array in ascending order.
            if (x.size() > 0) {
                icells = new int[x.size()];
                Iterator it = x.iterator();
                for (int j = 0; j < icells.length; j++) {
                    y = (Integer) it.next();
                    icells[j] = y.intValue();
                }
                return true;
            }
            // Input with no valid record asks again.
            return false;
        } catch (NumberFormatException e) {
            JOptionPane.showMessageDialog(null, "Invalid input number(s)", "Input warning", JOptionPane.WARNING_MESSAGE);
            return false;
        }
    }

    /**
     * Asks until a number between 1 and molCount is entered and returns it zero-based, e.g. "3"
     * gives 2; cancel returns -1. Non-numbers and out-of-range values repeat the dialog silently.
     */
    private int enterMolIndex(String enterS, String title, int molCount, int preSet) {
        do {
            try {
                String str = inputDialog(enterS, title, preSet);
                if (str == null) {
                    return -1;
                }
                // The input is not trimmed, so surrounding spaces count as invalid and the dialog
                // repeats.
                int i = Integer.parseInt(str) - 1;
                if (0 <= i && i < molCount) {
                    return i;
                }
            } catch (NumberFormatException e) {
                // ask again
            }
        } while (true);
    }

    /**
     * Validates a record list for opening and returns it unchanged, or null on cancel. Numbers
     * must be in 1..molCount, ranges may be open ("2-" runs to the last record, "-3" starts at 1),
     * and at most 100 records may be chosen.
     */
    private String enterMolIndexesForOpen(String enterS, String title, int molCount, int preSet) {
        int i1, i2, sel;
        String str = null;
        String token;
        boolean ok;
        do {
            try {
                str = inputDialog(enterS, title, preSet);
                if (str == null) {
                    return null;
                }
                ok = true;
                //normal case:
                StringTokenizer st = new StringTokenizer(str, ",");
                // A single-item input is checked here; a lone number also selects that record,
                // e.g. "5" sets importedMoleculeIndex to 4.
                if (st.countTokens() == 1) {
                    token = st.nextToken().trim();
                    sel = token.indexOf("-");
                    if (sel < 0) {
                        // Integer.decode also accepts hexadecimal input.
                        sel = Integer.decode(token).intValue();
                        if (sel > 0 && molCount >= sel) {
                            importedMoleculeIndex = sel - 1;
                        } else {
                            JOptionPane.showMessageDialog(null, "Warning: " + sel + " is out of range (1-" + molCount + ").", "Input warning",
                                                          JOptionPane.WARNING_MESSAGE);
                            ok = false;
                        }
                    } else {
                        String id = token.substring(0, sel);
                        // An empty left side of a range means record 1.
                        i1 = id.length() > 0 ? Integer.parseInt(id) : 1;
                        id = token.substring(sel + 1);
                        // An empty right side means the last record.
                        i2 = id.length() > 0 ? Integer.parseInt(id) : molCount;
                        if (i1 <= 0) {
                            JOptionPane.showMessageDialog(null, "Warning: " + i1 + " is out of range (1-" + molCount + ").", "Input warning",
                                                          JOptionPane.WARNING_MESSAGE);
                            ok = false;
                        }
                        if (i2 > molCount) {
                            JOptionPane.showMessageDialog(null, "Warning: " + i2 + " is out of range (1-" + molCount + ").", "Input warning",
                                                          JOptionPane.WARNING_MESSAGE);
                            ok = false;
                        }
                    }
                }
                // checking all element of the list
                while (st.hasMoreTokens() && ok) {
                    // Multi-item lists are checked item by item, stopping at the first invalid
                    // one.
                    token = st.nextToken().trim();
                    sel = token.indexOf("-");
                    if (sel > -1) {
                        String id = token.substring(0, sel);
                        i1 = id.length() > 0 ? Integer.parseInt(id) : 1;
                        id = token.substring(sel + 1);
                        i2 = id.length() > 0 ? Integer.parseInt(id) : molCount;

                        if (i1 <= 0) {
                            JOptionPane.showMessageDialog(null, "Warning: " + i1 + " is out of range (1-" + molCount + ").", "Input warning",
                                                          JOptionPane.WARNING_MESSAGE);
                            ok = false;
                        }
                        if (i2 > molCount) {
                            JOptionPane.showMessageDialog(null, "Warning: " + i2 + " is out of range (1-" + molCount + ").", "Input warning",
                                                          JOptionPane.WARNING_MESSAGE);
                            ok = false;
                        }
                    } else {
                        sel = Integer.decode(token).intValue();
                        if (!(sel > 0 && molCount >= sel)) {
                            JOptionPane.showMessageDialog(null, "Warning: " + sel + " is out of range (1-" + molCount + ").", "Input warning",
                                                          JOptionPane.WARNING_MESSAGE);
                            ok = false;
                        }
                    }
                }
                // Only valid input is sized against the limit of 100 records.
                if (ok) {
                    // check the size of the selected range against the limit
                    IntRange ir = null;
                    // Empty input means every record, so files with more than 100 records cannot
                    // be loaded with an empty answer.
                    if (str.equals("")) {
                        ir = new IntRange("1-" + molCount);
                    } else {
                        ir = new IntRange(str);
                    }
                    // The range is measured by IntRange, e.g. "1-50,60-120" covers 111 records and
                    // is rejected.
                    if (ir.size() > 100) {
                        JOptionPane.showMessageDialog(null, "Warning: the number of records you specified is too high; " + "the maximum number of molcules to load is 100.", "Input warning",
                                                      JOptionPane.WARNING_MESSAGE);
                        ok = false;
                    }
                }
            } catch (NumberFormatException e) {
                JOptionPane.showMessageDialog(null, "Invalid input number(s). ",
                                              "Input warning", JOptionPane.WARNING_MESSAGE);
                ok = false;
            }
        } while (!ok);
        return str;
    }

    /**
     * Returns whichever argument is non-null; with both set, fmt2 wins if it is a sub-format of
     * fmt1, otherwise fmt1.
     */
    private static String getSubFormat(String fmt1, String fmt2) {
        if (fmt1 == null && fmt2 == null) {
            return null;
        } else if (fmt1 != null && fmt2 == null) {
            return fmt1;
        } else if (fmt1 == null && fmt2 != null) {
            return fmt2;
        } else {
            if (MFileFormatUtil.isSubFormatOf(fmt2, fmt1)) {
                return fmt2;
            } else {
                return fmt1;
            }
        }
    }

    /**
     * Scans all records once and returns their positions; the lengths vector is filled when given.
     * With setFormat the recognized format is stored in the outer format field.
     */
    private LongVector examine(MRecordImporter importer, IntVector lengths, boolean setFormat) throws MolFormatException, IOException {
        MRecordReader reader = importer.getRecordReader();
        // Returns two entries per record, so callers use size()/2 as the record count.
        LongVector offsets = reader.detectRecordPositions(lengths);

        if (setFormat) {
            // the innermost reader's format is kept
            String format = "";
            // Walks through nested readers (e.g. a compression wrapper around a structure reader)
            // and keeps the last, innermost format recognized.
            while (reader != null) {
                format = reader.getRecognizedFormat();
                reader = reader.getEncapsulatedReader();
            }
            LoadSave.this.format = format;
        }

        return offsets;
    }

    /**
     * Records the preview record from the open dialog's accessory; stays -1 if the user never
     * changed it.
     */
    private static class MolPositionListener implements PropertyChangeListener {

        static final int DEFAULT_POSITION = -1;
        private int molPosition = DEFAULT_POSITION;

        public int getMolPosition() {
            return molPosition;
        }

        /**
         * Only the "molPosition" property is read; its new value is parsed from its text form.
         */
        public void propertyChange(PropertyChangeEvent evt) {
            if ("molPosition".equals(evt.getPropertyName())) {
                molPosition = Integer.parseInt(evt.getNewValue().toString());
            }
        }
    }

    /*
     Workaround: sets the file name extension when the user changes
     the current file filter of the save dialog.
     */
    private static class ExtensionHandler implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // The chooser is the event source, so one handler instance can serve any chooser.
            final JFileChooser chooser = JFileChooser.class.cast(evt.getSource());
            if (JFileChooser.FILE_FILTER_CHANGED_PROPERTY.equals(evt.getPropertyName())) {
                String fileName = getFileName(chooser);
                if (fileName == null) {
                    return;
                }
                // A typed name without an extension is left alone.
                String currExt = MFileFormatUtil.getFileExtensionLC(fileName);
                if (currExt == null) {
                    return;
                }
                FileFilter currFilter = chooser.getFileFilter();
                File currFile = new File(chooser.getCurrentDirectory(), fileName);
                // Renames only when the new filter is a structure filter that rejects the current
                // name while some other concrete filter accepts it, so unknown extensions are
                // kept.
                if (!(currFilter instanceof MolFileFilter && !chooser.getFileFilter().accept(currFile) && isValidExtension(chooser, currFile))) {
                    return;
                }

                MolFileFilter filterToAccept = MolFileFilter.class.cast(currFilter);
                String newExt = filterToAccept.getExtension();
                // Cuts the old extension and its dot, e.g. "a.mol" switched to an sdf filter
                // becomes "a.sdf".
                String newFileName = fileName.substring(0, fileName.lastIndexOf(currExt) - 1) + "." + newExt;
                final File currDir = chooser.getCurrentDirectory();
                // The new selection is applied later on the event thread, after the chooser has
                // finished handling the filter change.
                SwingUtilities.invokeLater(new Thread() {
                    @Override
                    public void run() {
                        chooser.setSelectedFile(new File(currDir, newFileName));
                    }
                });
            }
        }

        /**
         * True when any filter other than accept-all accepts the file, meaning its extension
         * belongs to a known format.
         */
        private boolean isValidExtension(final JFileChooser chooser, File currFile) {
            FileFilter[] choosableFileFilters = chooser.getChoosableFileFilters();
            for (int i = 0; i < choosableFileFilters.length; i++) {
                if (choosableFileFilters[i] != chooser.getAcceptAllFileFilter() && choosableFileFilters[i].accept(currFile)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Finds the name currently in the dialog: the selected file if it is not a directory, the
         * typed name from a BasicFileChooserUI, or a public getFileName method that returns a
         * String on other UIs.
         */
        private String getFileName(final JFileChooser chooser) {
            File selectedFile = chooser.getSelectedFile();
            if (selectedFile != null && !selectedFile.isDirectory()) {
                return selectedFile.getName();
            }
            // default UI
            if (selectedFile == null && chooser.getUI() instanceof BasicFileChooserUI) {
                // A selected directory skips this branch and goes to the reflective lookup.
                return ((BasicFileChooserUI) chooser.getUI()).getFileName();
            }
            // try reflection on other UI impls 
            try {
                // Reflection failures of any listed kind give null, which makes the handler leave
                // the name unchanged.
                Method method = chooser.getUI().getClass().getMethod("getFileName");
                if (method.getReturnType() != String.class) {
                    return null;
                }
                return (String) method.invoke(chooser.getUI());
            } catch (SecurityException ex) {
                return null;
            } catch (NoSuchMethodException ex) {
                return null;
            } catch (IllegalArgumentException ex) {
                return null;
            } catch (IllegalAccessException ex) {
                return null;
            } catch (InvocationTargetException ex) {
                return null;
            }
        }
    }
}
