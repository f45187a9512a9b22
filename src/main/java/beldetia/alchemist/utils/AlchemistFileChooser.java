package beldetia.alchemist.utils;

import beldetia.config.struct.XMLFileFilter;
import beldetia.marvin.common.swing.modules.MolFileFilter;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.HeadlessException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;
import javax.swing.plaf.basic.BasicFileChooserUI;

/**
 * An extended <code>JFileChooser</code>.
 * <p>
 * It is capable of :
 * <ul>
 * <li>adding predefined file filters for open, save, and reaction or
 * reaction-library files.
 * <li>using accessories - for which at the moment only a preview accessory is
 * implemented.
 * </ul>
 * </p>
 *
 */
public class AlchemistFileChooser extends JFileChooser {
    // accessory
    private AlchemistMViewAccessory accessory;

    private static final long serialVersionUID = -6086509067396340514L;

    /**
     * File filter accepting all kinds of reaction files that the alchemist
     * recognizes.
     * <p>
     * Accepts directories and files with one of the listed reaction file
     * extensions.
     */
    private static FileFilter reactionFilter = new FileFilter() {
        private String desc = "All reaction files";

        private String[] exts = { ".mrv", ".csrdf", ".rdf", ".csrxn", ".rxn",
                ".rd", ".cml", ".cdx", ".smi", ".cxsmi", ".smiles",
                ".cxsmiles", ".cxsma", ".cxsmarts", ".sma", ".smarts" };

        @Override
        public boolean accept(final File f) {
            // A null file is rejected, and directories are always accepted so the user can still
            // navigate into them.
            if (f != null) {
                if (f.isDirectory()) {
                    return true;
                }
                // Matching ignores case only because the name is lowered; every entry in exts must
                // itself be lower case or it can never match.
                final String s = f.getName().toLowerCase();
                for (int i = 0; i < exts.length; i++) {
                    final String ext = exts[i];
                    // A "*" entry would make every file match; none is present, so only the listed
                    // suffixes are accepted.
                    if (s.endsWith(ext) || ext.equals("*")) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public String getDescription() {
            return desc;
        }
    };


    /**
     * Finds the new-folder button by comparing each button's icon by identity with the
     * look-and-feel icon, searching nested containers depth first. Returns null if the current UI
     * offers no such button or uses a different icon instance.
     */
    private static JButton getNewFolderButton(final Container c) {
        final Component[] components = c.getComponents();
        for (int i = 0; i < components.length; i++) {
            if (components[i] instanceof JButton) {
                final JButton button = (JButton)components[i];
                final Icon icon     = button.getIcon();
                if (icon != null) {
                    if (icon == UIManager.getIcon("FileChooser.newFolderIcon")) {
                        return button;
                    }
                }
            }
            else if (components[i] instanceof Container) {
                final JButton button = getNewFolderButton((Container)components[i]);
                if (button != null) {
                    return button;
                }
            }
        }
        return null;
    }

    /**
     * Creates a file chooser without accessory.
     */
    public AlchemistFileChooser() {
        super();
        initialize();
    }

    /**
     * Initializes object with accessory if paramater is true. Uses to
     * <code>AlchemistMViewAccessory</code>.
     * @param setMViewAccessory set AlchemistMViewAccessory
     */
    public AlchemistFileChooser(boolean setMViewAccessory) {
        // The accessory is built even when it is not shown, so clear() and showDialog() still
        // reach it whether or not it is installed.
        accessory = new AlchemistMViewAccessory(this);
        if (setMViewAccessory) {
            setAccessory(accessory);
        }
        initialize();
    }

    /**
     * @param currentDirectory current directory
     * @param fsv File System View
     */
    public AlchemistFileChooser(final File currentDirectory, final FileSystemView fsv) {
        super(currentDirectory, fsv);
        initialize();
    }

    /**
     * @param currentDirectory current directory
     */
    public AlchemistFileChooser(final File currentDirectory) {
        super(currentDirectory);
        initialize();
    }

    /**
     * @param fsv File System View
     */
    public AlchemistFileChooser(final FileSystemView fsv) {
        super(fsv);
        initialize();
    }

    /**
     * @param currentDirectoryPath current dir path
     * @param fsv File System View
     */
    public AlchemistFileChooser(final String currentDirectoryPath, final FileSystemView fsv) {
        super(currentDirectoryPath, fsv);
        initialize();
    }

    /**
     * @param currentDirectoryPath current dir path
     */
    public AlchemistFileChooser(final String currentDirectoryPath) {
        super(currentDirectoryPath);
        initialize();
    }

    private void initialize() {
        // This must run after the superclass has built its UI, since the button is found among the
        // chooser's child components. If it is not found, no write-access tracking is set up.
        final JButton newFolderButton = getNewFolderButton(this);
        if (newFolderButton != null) {
            // Keeps the new-folder button enabled only while the shown directory can be written
            // to; a null or non-File value leaves the button as it is.
            this.addPropertyChangeListener("directoryChanged", new PropertyChangeListener() {
                public void propertyChange(final PropertyChangeEvent evt) {
                    if (evt.getNewValue() != null) {
                        if (evt.getNewValue() instanceof File) {
                            final File checkForWriteAccess = (File) evt
                                    .getNewValue();
                            newFolderButton
                                    .setEnabled(testWriteAccess(checkForWriteAccess));
                        }
                    }
                }
            });
            // The listener only fires on later changes, so the starting directory is checked here.
            newFolderButton.setEnabled(testWriteAccess(getCurrentDirectory()));
        }
    }

    /**
     * @param dir a directory to test
     * @return a boolean
     */
    private boolean testWriteAccess(final File dir) {
        // canWrite() can report false for a directory that still accepts new files, so a real temp
        // file is tried before giving up.
        boolean result = dir.canWrite();
        if (!result) {
            // test if we can create a temp file in the directory
            File tmpFile = null;
            try {
                // Any failure here, such as an I/O or security error, leaves the result false; the
                // temp file is removed either way.
                tmpFile = File.createTempFile("tmp", ".tmp", dir);
                result = tmpFile.canWrite();
            } catch (final Exception e) {
                //nothing to do
            } finally {
                try {
                    if (tmpFile != null) {
                        tmpFile.delete();
                    }
                } catch (final Exception e2) {
                    //nothing to do
                }
            }
        }
        return result;
    }

    /**
     * Set the current file filter to the specified <code>filter</code>.
     *
     * @see #getFileFilter
     * @param filter file filter
     */
    @Override
    public void setFileFilter(final FileFilter filter) {
        super.setFileFilter(filter);

        // The filename field is only reachable through BasicFileChooserUI; other UIs keep the
        // plain superclass behaviour.
        if (!(getUI() instanceof BasicFileChooserUI)) {
            // not our business.
            return;
        }

        final BasicFileChooserUI fileChooserUI = (BasicFileChooserUI) getUI();
        // getFileName() is trimmed before the null check, so a null name would throw here before
        // the check is reached.
        final String fileName = fileChooserUI.getFileName().trim();

        if (fileName == null || fileName.length() == 0) {
            // nothing in the filename field.
            return;
        }

        // filter-change event-handlers precede this event.
        // we must preserve the original filename field content
        // so invoke this later to be run in the event-thread.
        EventQueue.invokeLater(new Thread() {
            @Override
            public void run() {
                final String currentFileName = fileChooserUI.getFileName();
                if (currentFileName == null || currentFileName.length() == 0) {
                    fileChooserUI.setFileName(fileName);
                }
            }
        });
    }

    /**
     * Adds the default open file filters and activates 'all files' filter.
     */
    public void addDefaultOpenFileFilters() {
        setAcceptAllFileFilterUsed(true);
        // add filters
        final FileFilter[] filters = getDefaultOpenFileFilters();
        addFileFilters(filters);
    }

    /**
     * Removes all file filters from this JFileChooser. Stops removing after
     * the first failed removal.
     * @return <code>true</code> if and only if all became removed.
     */
    public boolean clearChoosableFileFilters() {
        // Once one removal fails, the && short-circuits and the rest are not attempted, which is
        // what the documentation above describes.
        boolean succ = true;
        final FileFilter[] filters = getChoosableFileFilters();
        for (int i = 0; i < filters.length; i++) {
            succ = succ && removeChoosableFileFilter(filters[i]);
        }
        return succ;
    }

    /**
     * Adds the reaction open file filters and activates 'all files' filter.
     */
    public void addReactionOpenFileFilters() {
        setAcceptAllFileFilterUsed(true);
        // add filters
        final FileFilter[] filters = getReactionOpenFileFilters();
        addFileFilters(filters);
    }

    /**
     * Adds the reaction save file filters and deactivates 'all files' filter.
     */
    public void addReactionSaveFileFilters() {
        setAcceptAllFileFilterUsed(false);
        // add filters
        final FileFilter[] filters = getReactionSaveFileFilters();
        addFileFilters(filters);
    }

    /**
     * Adds file filters for reaction libraries (RDF/MRV) and activates 'all
     * files' filter.
     */
    public void addReactionLibraryOpenFileFilters() {
        setAcceptAllFileFilterUsed(true);
        // add filters
        final FileFilter[] filters = new FileFilter[2];
        filters[0] = new MolFileFilter("rdf");
        filters[1] = new MolFileFilter("mrv");
        addFileFilters(filters);
    }

    /**
     * Sets up a "Save file" prompt for saving a reaction library. The method
     * removes the "all files" filter and adds two file filters : RDF and MRV.
     */
    public void addReactionLibrarySaveFileFilters() {
        setAcceptAllFileFilterUsed(false);
        // add filters
        final FileFilter[] filters = new FileFilter[2];
        filters[0] = new MolFileFilter("rdf");
        filters[1] = new MolFileFilter("mrv");
        addFileFilters(filters);
    }

    /**
     * Sets up a "Save file" prompt for saving metabolizer results. The method
     * removes the "all files" filter and adds three file filters : RDF, MRV
     * and SMILES.
     */
    public void addMetabolizerSaveFileFilters() {
        setAcceptAllFileFilterUsed(false);
        // add filters
        final FileFilter[] filters = new FileFilter[3];
        filters[0] = new MolFileFilter("rdf");
        filters[1] = new MolFileFilter("mrv");
        filters[2] = new MolFileFilter("smiles");
        addFileFilters(filters);
    }

    /**
     * Adds the default save file filters and deactivates 'all files' filter.
     */
    public void addDefaultSaveFileFilters() {
        setAcceptAllFileFilterUsed(false);

        // add filters
        final FileFilter[] filters = getDefaultSaveFileFilters();
        addFileFilters(filters);
    }

    /**
     * @param filterArray filters array
     */
    public void addFileFilters(final FileFilter[] filterArray) {
        for (int i = 0; i < filterArray.length; i++) {
            addChoosableFileFilter(filterArray[i]);
        }
    }

    /**
     * @param filter the file filter
     * @return <code>true</code> if <code>this</code> file-chooser has the
     *         specified <code>filter</code> installed.
     */
    public boolean hasFileFilter(final FileFilter filter) {
        final FileFilter[] filters = getChoosableFileFilters();
        for (int i = 0; i < filters.length; i++) {
            // This uses equals(), so a new filter instance matches an installed one only if its
            // class defines equality that way.
            if (filters[i].equals(filter)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the accessory, if there is one.
     */
    public void clear() {
        if (accessory != null) {
            accessory.clear();
        }
    }

    /**
     * Returns all fileFilters used when reaction open dialog is opened, plus
     * a FileFilter that accepts any reaction file.
     * @return an array of Filters
     */
    public static FileFilter[] getReactionOpenFileFilters() {
        final FileFilter[] filters = {
                new MolFileFilter("mrv"),//MRV reaction
                new MolFileFilter("csrdf"),//CSRDF
                new MolFileFilter("csrxn") {
                    @Override
                    public String getDescription() {
                        return "BeldeTia Compressed Rxnfile (*.csrxn)";
                    }
                },
                new MolFileFilter("cxsmarts"),//CXSMARTS
                new MolFileFilter("cxsmiles"),//CXSMILES
                new MolFileFilter("cml"),//CML
                new MolFileFilter("cdx"),//CDX format
                new MolFileFilter("rxn"),//MDL V2000 Direct single Reaction files (*.rxn)
                new MolFileFilter("rxn:V3"),//MDL V3000 Direct single Reaction files (*.rxn)
                new MolFileFilter("rdf"),//Multiple Reactions in RDF File (*.rdf)
                new MolFileFilter("smarts"),//SMARTS
                new MolFileFilter("smiles"), reactionFilter };

        return filters;
    }

    /**
     * Returns all fileFilters used when reaction save dialog is opened.
     * @return an array of filters
     */
    public static FileFilter[] getReactionSaveFileFilters() {
        final FileFilter[] filters = {
                new MolFileFilter("mrv"),//MRV reaction
                new MolFileFilter("csrdf"),//CSRDF
                new MolFileFilter("csrxn") {
                    @Override
                    public String getDescription() {
                        return "BeldeTia Compressed Rxnfile (*.csrxn)";
                    }
                },
                new MolFileFilter("cxsmarts"),//CXSMARTS
                new MolFileFilter("cxsmiles"),//CXSMILES
                new MolFileFilter("rxn"),//MDL V2000 Direct single Reaction files (*.rxn)
                new MolFileFilter("rxn:V3"),//MDL V3000 Direct single Reaction files (*.rxn)
                new MolFileFilter("rdf"),//Multiple Reactions in RDF File (*.rdf)
                new MolFileFilter("cml"),//CML
                new MolFileFilter("cdx"),//CDX format
                new MolFileFilter("smarts"),//SMARTS
                new MolFileFilter("smiles"), };

        return filters;
    }

    /**
     * Returns all fileFilters used when molecule save dialog is opened.
     * @return Arrays of Mol FileFilters
     */
    public static FileFilter[] getDefaultSaveFileFilters() {
        final FileFilter[] filters = {
                new MolFileFilter("mrv"),//MRV
                new MolFileFilter("csrdf"),//CSRDF
                new MolFileFilter("cssdf") {
                    @Override
                    public String getDescription() {
                        return "BeldeTia Compressed SDfile (*.csdf)";
                    }
                },
                new MolFileFilter("csmol") {
                    @Override
                    public String getDescription() {
                        return "BeldeTia Compressed Molfile (*.csmol)";
                    }
                },
                new MolFileFilter("csrxn") {
                    @Override
                    public String getDescription() {
                        return "BeldeTia Compressed Rxnfile (*.csrxn)";
                    }
                },
                new MolFileFilter("smiles"),//SMILES
                new MolFileFilter("cxsmiles"),//CXSMILES
                new MolFileFilter("cxsmarts"),//CXSMARTS
                new MolFileFilter("cml"),//CML
                new MolFileFilter("cdx"),//CDX format
                new MolFileFilter("mol"),//MolFile v2
                new MolFileFilter("mol2"),//Sybyl Mol File
                new MolFileFilter("mol:V3"),//MolFile V3000 Format
                new MolFileFilter("rxn"),//MDL V2000 Direct single Reaction files (*.rxn)
                new MolFileFilter("rxn:V3"),//MDL V3000 Direct single Reaction files (*.rxn)
                new MolFileFilter("pdb"),//pdb
                new MolFileFilter("pov"),//povray
                new MolFileFilter("sdf"),//SDFile
                new MolFileFilter("rdf"),//RDFile
                new MolFileFilter("smarts"),//SMARTS
                new MolFileFilter("abbrevgroup"),//Abbrev Group File
                new MolFileFilter("sybyl"),//Sybyl Mol2
                new MolFileFilter("xyz"),//XYZ
                new MolFileFilter("cube"),//cube
                new MolFileFilter("inchi"),//InChI
                new MolFileFilter("name"),//Name
                new MolFileFilter("mrv"),
        };

        return filters;
    }

    /**
     * Returns all fileFilters used when molecule open dialog is opened,
     * including a FileFilter that accepts any structure file.
     * @return Arrays of Mol FileFilters
     */
    public static FileFilter[] getDefaultOpenFileFilters() {
        final FileFilter[] filters = {
                new MolFileFilter("mrv"),//MRV
                new MolFileFilter("csrdf"),//CSRDF
                new MolFileFilter("cssdf") {
                    @Override
                    public String getDescription() {
                        return "BeldeTia Compressed SDfile (*.csdf)";
                    }
                },
                new MolFileFilter("csmol") {
                    @Override
                    public String getDescription() {
                        return "BeldeTia Compressed Molfile (*.csmol)";
                    }
                },
                new MolFileFilter("csrxn") {
                    @Override
                    public String getDescription() {
                        return "BeldeTia Compressed Rxnfile (*.csrxn)";
                    }
                },
                new MolFileFilter("cxsmiles"),//CXSMILES
                new MolFileFilter("cxsmarts"),//CXSMARTS
                new MolFileFilter("cml"),//CML
                new MolFileFilter("gzip"),//gzip
                new MolFileFilter("mol"),//MolFile v2
                new MolFileFilter("mol2"),//Sybyl Mol File
                new MolFileFilter("mol:V3"),//MolFile V3000
                new MolFileFilter("rxn"),//(MDL V2000) Direct single Reaction files (*.rxn)
                new MolFileFilter("rxn:V3"),//(MDL V3000) Direct single Reaction files (*.rxn)
                new MolFileFilter("pdb"),//pdb
                new MolFileFilter("pov"),//povray
                new MolFileFilter("sdf"),//SDFile
                new MolFileFilter("rdf"),//RDFile
                new MolFileFilter("name"),//Molecule Name
                new MolFileFilter("vmn"),//VMN
                new MolFileFilter("smiles"),//SMILES
                new MolFileFilter("smarts"),//SMARTS
                new MolFileFilter("abbrevgroup"),//Abbrev Group File
                new MolFileFilter("sybyl"),//Sybyl Mol2
                new MolFileFilter("xyz"),//XYZ
                new MolFileFilter("cube"),//cube
                new MolFileFilter("inchi"),//InChI
                //handles all structure files
                new MolFileFilter("ALL_STRUCTURE_FILES") };

        return filters;
    }

    /**
     * In save dialogs, appends the extension of the selected file filter if
     * the chosen name lacks it.
     *
     * @see javax.swing.JFileChooser#getSelectedFile()
     */
    @Override
    public File getSelectedFile() {
        File file = super.getSelectedFile();
        // A save dialog returns the name with the chosen filter's extension added. For example,
        // "out" with an "mrv" filter becomes "out.mrv".
        if (getDialogType() == JFileChooser.SAVE_DIALOG
                && super.getSelectedFile() != null) {
            final String fileName = super.getSelectedFile().getAbsolutePath();
            final FileFilter filter = getFileFilter();
            if (filter instanceof MolFileFilter) {
                final MolFileFilter mfilter = (MolFileFilter) filter;
                final String ext = mfilter.getExtension();
                // The check looks anywhere in the full path, not just at the end. With an "rdf"
                // filter, "/a.rdf/out" is left unchanged, and "x.rdfz" also counts as having the
                // extension.
                if (fileName.lastIndexOf("." + ext) == -1) {
                    file = new File(fileName + "." + ext);
                }
            } else if (filter instanceof XMLFileFilter) {
                // XML names are checked by the text after the last dot of the file name only.
                // "a.txt" becomes "a.txt.xml", while "a.xml" and "a.myxml" are left as they are.
                final int dotIndex = file.getName().lastIndexOf(".");
                if (dotIndex == -1) {
                    file = new File(fileName + ".xml");
                } else {
                    final String ext = file.getName().substring(dotIndex);
                    if (!ext.endsWith("xml")) {
                        file = new File(fileName + ".xml");
                    }
                }
            }
        }
        return file;
    }

    /**
     * 
     * @param parent Parent component
     * @param approveButtonText Button Text
     * @return JFileChooser.APPROVE_OPTION APPROVE_OPTION Constant indicating if
     *         the file was selected.
     * @throws HeadlessException
     */
    @Override
    public int showDialog(Component parent, String approveButtonText)
        throws HeadlessException {
        if (accessory != null) {
            // The preview is reloaded before each showing, and the current selection is announced
            // with a null old value, so listeners always receive it, even when nothing has
            // changed.
            accessory.forceMoleculeReload();
        }
        firePropertyChange("SelectedFileChangedProperty", null,
                    getSelectedFile());
        return super.showDialog(parent, approveButtonText);
    }

}
