package beldetia.marvin.common.swing.modules;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.filechooser.FileFilter;

/**
 * Class for saving multiple molecules into one file:
 * a single format and file are used for all molecules.
 * Mols are written to file separated with newLine chars
 */
public class MultiMoleculeSave implements CallbackIface, ActionListener, Runnable {
    /**
     * SAVE_CANCEL and SAVE_NO stop the save, and only SAVE_SIMPLEOVERWRITE starts the writer
     * thread. SAVE_NO also makes actionPerformed reopen the file dialog.
     */
    private static final int SAVE_CANCEL = 0;
    private static final int SAVE_NO = 1;
    private static final int SAVE_SIMPLEOVERWRITE = 2;

    // Parent stores file, format,
    // and save mode determined in the dialog.
    // Updated after the writer thread has finished
    private MultiMoleculeSave parent = null;
    // true once the file has been written and the parent needs syncing
    private boolean secondRun = false;

    // panel to hold GUI
    private MolPanel molPanel = null;

    private File moleculeFile = null;
    private File cwd = null;
    private String format = null;

    // molecules go here
    private Molecule[] molecules = null;

    // stored for the second run
    private String moleculeStr = null;
    /**
     * This is reset to SAVE_CANCEL at the start of every saveAs, so a stale value from an earlier
     * dialog never carries over.
     */
    private int saveMode = SAVE_CANCEL;

    /**
     * Creates the module with the user's working directory
     * as the initial directory of the file dialog.
     */
    public MultiMoleculeSave() {
        // If reading user.dir is denied, cwd stays null and the chooser falls back to its own
        // default directory.
        try {
            cwd = new File(System.getProperty("user.dir"));
        }
        catch (SecurityException sex) {}
    }

    /**
     * Constructor that creates a second instance of this class which runs
     * in a separate thread.
     * This constructor is used when saving of multiple molecules was requested.
     *
     * @param parent the parent which allocated this instance
     * @param moleculeFile the file name to write the different structures to.
     */
    private MultiMoleculeSave(MultiMoleculeSave parent, File moleculeFile) {
	// This copies a snapshot of the parent's state. The writer thread then works on these copies
	// while the parent goes on with the dialog loop.
	this.parent = parent;
        this.molPanel = parent.molPanel;
	this.moleculeFile = moleculeFile;
        this.cwd = parent.cwd;
        this.format = parent.format;
	this.molecules = parent.molecules;
        this.moleculeStr = parent.moleculeStr;
        this.saveMode = parent.saveMode;
	(new Thread(this)).start();
    }

    /**
     * "setMolPanel(MolPanel)":
     *  General setting, sets the <CODE>MolPanel</CODE> for action purposes,
     *  assumed that a molecule cell is connected to.
     * "setFile(File)":
     *  The file to save.
     * "setMols(Molecule[])":
     *  Sets the molecules to be saved and opens the file dialog.
     *
     * @param arg the data passed by the caller to the module
     * @return    always <CODE>null</CODE>
     */
    public Object callback(String message, Object arg) {
        // The message must be non-null. Unknown messages are ignored and return null.
        if (message.equals("setMolPanel"))
            molPanel = (MolPanel) arg;
        else if (message.equals("setFile")) {
            File f = (File) arg;
            // A directory only sets the dialog's start location and never becomes the preselected
            // file.
            moleculeFile = f.isDirectory() ? null : f;
            setCwd(f);
        }
        else if (message.equals("setMols")) {
            // A null array fails later, at mols.length in prepareSaving.
            molecules = (Molecule[]) arg;
            // open the file dialog shortly afterwards
            Timer timer = new Timer(20, this);
            timer.setRepeats(false);
            timer.start();
        }
        return null;
    }

    /**
     * Creates and populates JFileChooser for MolFileFilters.
     * CWD is set if non-null
     *
     * @return JFileChooser configured for MolFileFilterS
     */
    private JFileChooser createChooser() {
        File f = cwd;
        // The format remembered from the last save picks the preselected filter. If no format
        // matches, the accept-all filter stays selected.
        JFileChooser fileDialog = (f != null) ? new JFileChooser(f) : new JFileChooser();
        String formats[] = MFileFormatUtil.getMolfileFormats();
        
        FileFilter chosenFilter = fileDialog.getAcceptAllFileFilter();
        // select filter if format exists
        String fmt = format;
        for (int i=0;i<formats.length;i++) {
            String ftype = formats[i];
            
            MolFileFilter filt = new MolFileFilter(ftype);
            
            fileDialog.addChoosableFileFilter(filt);
            if (fmt != null && fmt.equals(ftype)) {
                chosenFilter = filt;
            }
        }
        fileDialog.setFileFilter(chosenFilter);
        
        // Preselecting the last file lets a repeated save offer the same name.
        if (moleculeFile != null) {
            fileDialog.setSelectedFile(moleculeFile);
        }
        return fileDialog;
    }
    
    /**
     * Sets current working directory.
     * If given f denotes directory, this is the
     * new cwd, otherwise if f has a parent file,
     * this parent directory is set as new cwd.
     */
    private void setCwd(File f) {
        if (f != null) {
            if (f.isDirectory()) {
                cwd = f;
            }
            else {
                String parent = f.getParent();
                if (parent != null)
                    cwd = new File(parent);
            }
        }
    }

    /**
     * Called after timer expiration.
     * Those starts filedialog
     */
    public void actionPerformed(ActionEvent evt) {
        // Only timer events open the dialog. Other action sources are ignored.
        if (evt.getSource() instanceof Timer) {
            JFileChooser fileDialog = createChooser();
            // The dialog repeats while the user answers No (overwrite refused, 2D-in-3D declined,
            // unknown format). It ends on Cancel or after a successful start.
            do {
                saveAs(fileDialog);
            }
            while (saveMode == SAVE_NO);
        }
    }

    /**
     * Starts file dialog, checks inputs, prepares saving and starts
     * the writer thread if succeeded
     *
     * @param fileDialog file chooser
     */
    private void saveAs(JFileChooser fileDialog) {
        int retValue = fileDialog.showSaveDialog(molPanel);
        // Closing or cancelling the dialog leaves SAVE_CANCEL, which ends the loop in
        // actionPerformed.
        saveMode = SAVE_CANCEL;
        if (retValue == JFileChooser.APPROVE_OPTION) {
            File f = fileDialog.getSelectedFile();
            if (f != null) {
                String fmt = format;
                MolFileFilter f1 = null;
                setCwd(f);
                String fileExt = MFileFormatUtil.getFileExtensionLC(f);
                FileFilter ff = fileDialog.getFileFilter();
                if (ff instanceof MolFileFilter) {
                    f1 = (MolFileFilter) ff;
                    fmt = f1.getFormat();
                    // With a MolFileFilter selected and no extension typed, the filter's extension
                    // is appended. For example, "out" becomes "out.sdf".
                    if (fileExt == null) {
                        fileExt = f1.getExtension();
                        f = new File(f.getPath()+"."+fileExt);
                    }
                }
                // Here no filter supplied the extension. The format name itself is appended, as in
                // "out" plus "mol" giving "out.mol".
                if (fileExt == null) {
                    if (fmt != null) {
                        f = new File(f.getPath()+"."+fmt);
                    }
                }
                else if ((f1 == null || !f1.accept(f)) &&
                         (fmt == null || !fmt.equals("sybyl") || !fileExt.equals("mol"))) {
                    fmt = MFileFormatUtil.getMostLikelyMolFormat("."+fileExt);
                }
                // With no format, the user is told and asked again, since SAVE_NO loops the
                // dialog.
                if (fmt == null) {
                    JOptionPane.showMessageDialog(null,
                        "Cannot determine output format from extension for file " + f.getName(),
                        "Unknown output file format", JOptionPane.ERROR_MESSAGE);
                    saveMode = SAVE_NO;
                }
                else {
                    // The format is stored before prepareSaving. It still may be null there, in
                    // which case prepareSaving derives it from the molecules.
                    format = fmt;
                    saveMode = prepareSaving(f);
                    if (saveMode != SAVE_CANCEL && saveMode != SAVE_NO) {
                        // The new instance copies moleculeStr in its constructor, so the string
                        // can be dropped here right after.
                        new MultiMoleculeSave(this, f);
                    }
                    moleculeStr = null;  // help the garbage collector
                }
            }
        }
    }

    /**
     * Two different run modes:
     * <ul>
     *  <li> If <CODE>this.secondRun</CODE> is <CODE>false</CODE>, then write
     *    the prepared string to <CODE>this.moleculeFile</CODE>.
     *  <li> If <CODE>this.secondRun</CODE> is <CODE>true</CODE>, then copy
     *    file, format, directory and molecules back to the parent.
     * </ul>
     */
    public void run() {
	// The second pass runs on the event dispatch thread through invokeLater. Parent fields are
	// therefore written only on that thread.
	if (secondRun) {
	    parent.moleculeFile = moleculeFile; // keep parent info in sync
	    parent.format = format;
	    parent.cwd = cwd;
	    parent.molecules = molecules;
	}
	else {
	    boolean savedToFile = save(moleculeFile);
            // The writer's reference is cleared after writing. The parent keeps its own reference
            // until the sync pass.
            molecules = null;
	    if (savedToFile) {
		// sync the parent on the event dispatch thread
		secondRun = true;
		SwingUtilities.invokeLater(this);
	    }
	}
    }

    /**
     * Determines the format, converts the molecules to a string
     * and asks whether an existing file may be overwritten.
     * @return the save mode: SAVE_SIMPLEOVERWRITE to proceed,
     *   SAVE_NO to ask again, SAVE_CANCEL to cancel the save process
     */
    private int prepareSaving(File f) {
        // This needs a non-null molecules array. An empty array writes an empty file under the
        // "cssdf" fallback.
        Molecule[] mols = molecules;
        moleculeStr = null;
        
        // When no format is set yet, the first molecule with a known input format decides it.
        for (int i=0; i<mols.length && format == null; i++) {
            format = mols[i].getInputFormat();
        }
        if (format == null) {
            format = "cssdf";
        }
        // The highest dimension among all molecules counts, so a single 3D molecule suppresses the
        // warning.
        int dim = 0;
        for (int i=0; i<mols.length; i++) {
            if (mols[i].getDim() > dim)
                dim = mols[i].getDim();
        }
        if (dim <= 2 && (format.equals("xyz") || format.equals("pov"))) {
            // 3D only formats
            int answer = JOptionPane.showConfirmDialog(molPanel,
                                                       "Are you sure you want to save these 2D structures in " +
                                                       format.toUpperCase() + " format?!?",
                                                       "Don't save 2D molecules in a 3D format",
                                                       JOptionPane.YES_NO_CANCEL_OPTION,
                                                       JOptionPane.WARNING_MESSAGE);
            if (answer != JOptionPane.YES_OPTION) {
                // Yes continues. No asks again through SAVE_NO. Cancel or a closed dialog aborts.
                return answer==JOptionPane.NO_OPTION ? SAVE_NO : SAVE_CANCEL;
            }
        }

        try {
            moleculeStr = toFormat(format);
        }
        catch (SecurityException sex) {
            molPanel.getErrorDisplay().firewallError(sex,null);
            // After a conversion failure the molecules are dropped, so this instance cannot save
            // again until setMols is called.
            molecules = null;
            return SAVE_CANCEL;
        }
        catch (Throwable th) {
            molPanel.getErrorDisplay().error(
                "Cannot convert molecule to `" + format + "' format", th);
            molecules = null;
            return SAVE_CANCEL;
        }
        // Conversion runs before the overwrite question, so declining to overwrite repeats the
        // conversion on the next attempt.
        if (f.exists()) {
            if (JOptionPane.showConfirmDialog(molPanel,
                                              "File "+f.getName()+" exists. Overwrite?",
                                              "File exists",
                                              JOptionPane.YES_NO_OPTION,
                                              JOptionPane.WARNING_MESSAGE
                                              ) == JOptionPane.YES_OPTION) {
                return SAVE_SIMPLEOVERWRITE;
            }
            else {
                return SAVE_NO;
            }
        }
        return SAVE_SIMPLEOVERWRITE;
    }

    /**
     * Writes the molecules to a file
     *
     * @param moleculeFile the file to save the molecules to
     * @return true if successfull, false if saving was aborted
     *   or an error happened.
     */
    private boolean save(File moleculeFile) {
        // Any mode other than SAVE_SIMPLEOVERWRITE writes nothing and reports failure, so the
        // parent is not synced.
        switch (saveMode) {
        case SAVE_SIMPLEOVERWRITE:
            return simpleWrite(moleculeFile, moleculeStr);
        default:
            return false;
        }
    }

    /**
     * Writes given string into given file.
     * File linebreaks are according to OS default properties
     */
    private boolean simpleWrite(File f, String mstr) {
        // Every '\n' in the string is replaced with the platform separator, and the last line also
        // gets one. For "a\nb\n", the output is "a", nl, "b", nl. An empty string still writes one
        // separator.
        String nl = System.getProperty("line.separator");
        try {
            // The writer is not closed when write throws, and only IOException is shown to the
            // user.
            FileWriter fw = new FileWriter(f.getPath());
            int lastNL = 0;
            do {
                int nextNL = mstr.indexOf('\n',lastNL);
                if (nextNL == -1) {
                    nextNL = mstr.length();
                }
                String toWrite = mstr.substring(lastNL,nextNL);
                fw.write(toWrite);
                fw.write(nl); // write OS default linebreak
                lastNL = nextNL+1;
            }
            while (lastNL < mstr.length());
            fw.close();
            return true;
        }
        catch (IOException e) {
            JOptionPane.showMessageDialog(molPanel,
                                          "Cannot write file " + f.getPath(),
                                          "Write error",
                                          JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }
    
    /**
     * Converts all molecules to the given format,
     * each one ending with a newline.
     */
    private String toFormat(String fmt) {
        Molecule[] mols = molecules;
        StringBuffer buf = new StringBuffer();
        
        for (int i=0; i<mols.length; i++) {
            String s = mols[i].toFormat(fmt);
            buf.append(s);
            // Each record is forced to end with '\n', so records never run together. simpleWrite
            // converts these to the platform separator.
            if (!s.endsWith("\n"))
                buf.append('\n');
        }
        return buf.toString();
    }
}
