/*
 * Shows a molecule document as source text in an editable dialog, lets the user switch the export
 * format or wrap the text as a Java string literal, and can parse the edited text back into the
 * owning MolPanel. MolPanel drives the object through callback: "setMolPanel" runs init, which
 * builds the dialog, the GUIModule, the format table and the actions, so it must come before any
 * other command. "show" then stores the document, resolves a format and fills the text area.
 * Changes to the format, document and Java string flag are announced through propertySupport, and
 * the state actions listen to these events to update their selected and enabled state. Menu and
 * button actions reach the public methods through handleActionPerformed.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolInputStream;
import beldetia.license.LicenseException;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.uif.action.support.AbstractStateAction;
import beldetia.marvin.uif.builder.DefaultConfigurationProvider;
import beldetia.marvin.uif.module.ConfigurationException;
import beldetia.marvin.uif.module.GUIModule;
import beldetia.marvin.uif.util.Utils;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MolLoader;
import beldetia.marvin.util.OptionDescriptor;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

public class EditMolfileFrame
implements CallbackIface, WindowListener, ComponentListener, CaretListener, Serializable
{
/**
 * Names of the GUIModule configurations that setNaming switches between: the default one when
 * naming is off, the IUPAC one when it is on.
 */
private static final String DEFAULT_CONFIG = "default";

private static final String NAMING_CONFIG = "IUPAC";
/**
 * Format used for the text in "show" when no registered export format matches the requested one.
 */
private static final String DEFAULT_FORMAT = "cxsmiles";

private static final ResourceBundle RESOURCES;

static {
    // A missing bundle is reported on stderr and leaves RESOURCES null; setTextFormat reads the
    // dialog title from it.
    ResourceBundle resources = null;
    try {
        resources = MolPanel.getResourceBundle(EditMolfileFrame.class.getName());
    } catch (MissingResourceException ex) {
        System.err.println("EditMolfileFrame.properties not found");
    }
    RESOURCES = resources;
}

/**
 * Property names fired through propertySupport: ExportFormatAction listens to exportFormat and
 * document, and ConvertToJavaStringAction listens to javaString and javaStringEnabled.
 */
private static final String PROPERTY_EXPORT_FORMAT = "exportFormat";
private static final String PROPERTY_JAVASTRING = "javaString";
private static final String PROPERTY_JAVASTRING_ENABLED = "javaStringEnabled";
private static final String PROPERTY_DOCUMENT = "document";


/**
 * Upper bound on text area rows, used both for the initial size and when setText fits the rows to
 * the text.
 */
private static final int MAXROWS = 40;

private JDialog dialog = null;
private MolPanel molPanel;
private JTextArea txt;
private JButton importButton;

/**
 * Currently selected format holder, or null when the requested name was not registered; a null
 * value also turns off Java string mode.
 */
private FormatHolder exportFormat;

/**
 * When true, the IUPAC configuration is active, "show" exports the "name" format, the import
 * button is added, importAs imports directly, and the panel's format is left unchanged.
 */
private boolean naming;

private GUIModule module;
/**
 * Stays null until the first windowOpened, which also starts resize tracking, so componentResized
 * never runs before it is set.
 */
private Dimension prevDialogSize = null;
/**
 * Set just before setText packs the dialog, so the resize that follows is not mistaken for one
 * made by the user.
 */
private boolean autoSizingDialog = false;
/**
 * Once true, setText no longer packs the dialog, so a size chosen by the user is kept.
 */
private boolean dialogResizedByUser = false;
/**
 * Slot passed to molPanel.molLoaded on import and appended to the closing event's value.
 */
private int index = 0;
/**
 * Read from molPanel in init; when false, the import and importAs actions are never registered.
 */
private boolean importEnabled = true;

private MDocument document;
private boolean javaString;

/**
 * Created in init, so the listener methods and every setter that fires events depend on
 * "setMolPanel" having been received first.
 */
private PropertyChangeSupport propertySupport;
/**
 * Keyed by FormatHolder name, which is either a format alias or a format name followed by a colon
 * and an option name.
 */
private Map<String,FormatHolder> exportFormats;

public void addPropertyChangeListener(PropertyChangeListener listener) {
    propertySupport.addPropertyChangeListener(listener);
}

public void removePropertyChangeListener(PropertyChangeListener listener) {
    propertySupport.removePropertyChangeListener(listener);
}

public void addPropertyChangeListener(String propertyName,
                            PropertyChangeListener listener) {
    propertySupport.addPropertyChangeListener(propertyName, listener);
}

public void removePropertyChangeListener(String propertyName,
                            PropertyChangeListener listener) {
    propertySupport.removePropertyChangeListener(propertyName, listener);
}


/**
 * Copies only the current selection; cut below copies first and then replaces the selection with
 * an empty string.
 */
public void copy() {
    ClipboardHandler.putStringToClipboard(txt.getSelectedText());
}

public void cut() {
    copy();
    txt.replaceSelection("");
}

public void paste() {
    txt.replaceSelection(ClipboardHandler.getStringFromClipboard());
}

public void selectAll() {
    txt.setSelectionStart(0);
    txt.setSelectionEnd(txt.getText().length());
}

/**
 * setVisible(false) alone raises no window-closing event, so windowClosing is called directly to
 * hand the dialog back to molPanel.
 */
public void close() {
    if (dialog == null) {
        return;
    }
    dialog.setVisible(false);
    windowClosing(new WindowEvent(dialog, 0));
}

/**
 * Imports with the selected export format as the parsing hint; run() is called directly, so the
 * work is done on the calling thread before this method returns.
 */
public void doImport() {
    Thread th =
    new Thread(new Runnable()
        {
            public void run()
            {
                doImport(getExportFormat() != null ? getExportFormat().getFormat() : null);
            }
        });
    th.run();
}

/**
 * In naming mode there is no format to choose, so the text is imported at once; otherwise
 * ImportDialog is offered the format sniffed from the text together with the selected one.
 */
public void importAs() {
    if (naming) {
        doImport();
        return;
    }
    MFileFormat fmt = null;
    if (getExportFormat() != null) {
        fmt = getExportFormat().getFormat();
    }
    new ImportDialog(dialog, this, getRecognizedFormat(),fmt).open();
}

public void writeToConsole() {
    System.out.println(txt.getText());
}

public void doNew() {
    // Clears the Java string flag first so that later exports are not wrapped as literals.
    setJavaString(false);
    txt.setText("");
}

/**
 * Toggles the flag and then regenerates the text from the document rather than converting the
 * current text, so any manual edits are replaced.
 */
public void convertToJavaString() {
    setJavaString(!isJavaString());
    updateText();
}

/**
 * The Java string form is offered only while an export format is selected.
 */
public boolean isJavaStringEnabled() {
    return getExportFormat() != null;
}

public boolean isImportEnabled() {
    return importEnabled;
}


///   CallbackIface

public Object callback(String command, Object param)
{
    // The configuration is switched, and the menus rebuilt, only when it differs from the active
    // one, ignoring case.
    if (command.equals("setNaming")) {
        naming = ((Boolean)param).booleanValue();
        String conf;
        if (naming) {
            conf = NAMING_CONFIG;
        } else {
            conf = DEFAULT_CONFIG;
        }
        if ( !module.getActive().equalsIgnoreCase(conf)) {
            module.setActive(conf);
            updateMenus();
        }
    } else if (command.equals("setMolPanel")) {
        // Must arrive before the other commands, because init creates the dialog, module and
        // property support that they use.
        molPanel = (MolPanel)param;
        init();
    } else if (command.equals("show")) {

        // Format resolution: naming forces "name"; otherwise a null, "DEFAULT" or empty panel
        // format falls back to the document's input format, and then to "mrv".
        setDocument((MDocument)param);
        String fmt;
        if (naming) {
            fmt = "name";
        } else {
            fmt = molPanel.getFormat();
        }

        if (fmt == null || fmt.equals("DEFAULT") || fmt.equals("")) {
            fmt = getDocument().getInputFormat();
            if (fmt == null) {
                fmt = "mrv";
            }
        }
        // A trailing colon is stripped so a bare name can match a map key, e.g. "smiles:" becomes
        // "smiles".
        if (fmt.length() != 0) {
            if (fmt.charAt(fmt.length() - 1) == ':') {
                fmt = fmt.substring(0, fmt.length() - 1);
            }
        }
        setExportFormat(findFormat(fmt));

        updateMenus();

        dialog.pack();
        dialog.setLocationRelativeTo(molPanel);

        // The dialog is shown only if setText produced text; it returns false only when the export
        // raised a SecurityException.
        String formatName = DEFAULT_FORMAT;
        if (getExportFormat() != null) {
            formatName = getExportFormat().getName();
        }
        if (setText(getDocument(), formatName)) {
            molPanel.showWindow(dialog);
        }
    } else if (command.equals("setIndex")) {
        index = ((Integer)param).intValue();
    }
    return null;
}

/**
 * The import button is always removed before it is optionally re-added, so repeated calls never
 * add it twice and it is present only in naming mode.
 */
private void updateMenus() {
    dialog.setJMenuBar(module.getMenuBar());
    if (importButton != null) {
        dialog.getContentPane().remove(importButton);
    }
    if (naming) {
        dialog.getContentPane().add(importButton);
    }
}

/**
 * Tries the full name first, then falls back to the format part returned by splitFormatAndOptions,
 * so a name with options that is not registered as a whole can still resolve to its plain format.
 */
private FormatHolder findFormat(String fmt) {
    FormatHolder ret = (FormatHolder)exportFormats.get(fmt);
    if (ret == null) {
        String[] formatAndOptions = MFileFormatUtil.splitFormatAndOptions(fmt);
        if (formatAndOptions[0] != null) {
            ret = (FormatHolder)exportFormats.get(formatAndOptions[0]);
        }
    }
    return ret;
}

    /**
     * Order matters: propertySupport must exist before the actions subscribe to it, and formats
     * must be registered before registerExportFormatActions iterates over them.
     */
    private void init() {
        propertySupport = new PropertyChangeSupport(this);
        if (molPanel.isParentWindowDialog())
            dialog = new JDialog(molPanel.getParentDialog());
        else
            dialog = new JDialog(molPanel.getParentFrame());

        // A null reply from molPanel leaves importEnabled at its default of true.
        Boolean b = (Boolean)molPanel.callback("isImportEnabled", null);
        if (b != null) {
            importEnabled = b.booleanValue();
        }
        try {
            module = new GUIModule(new DefaultConfigurationProvider()
                            .getConfiguration(EditMolfileFrame.class, "EditMolfileFrame.xml", null));
        } catch (ConfigurationException e) {
            // A configuration failure is rethrown unchecked, which aborts the "setMolPanel"
            // callback.
            throw new RuntimeException(e);
        }
        registerFormats();
        registerActions();
        module.bindComponent(dialog.getRootPane());

        Container cp = dialog.getContentPane();

        cp.setLayout(new BoxLayout(cp, BoxLayout.Y_AXIS));
        // Starts at MAXROWS by 80; setText later fits the rows to the exported text.
        txt  = new JTextArea(MAXROWS, 80);
        txt.addCaretListener(this);
        txt.setAlignmentX(JComponent.CENTER_ALIGNMENT);
        txt.setEditable(true);
        // Created here but placed in the content pane only by updateMenus, and only in naming
        // mode.
        importButton = new JButton(module.getActions().getAction("import"));
        importButton.setAlignmentX(JComponent.CENTER_ALIGNMENT);
        cp.add(new JScrollPane(txt));
        txt.setFont(new Font("Courier", Font.PLAIN, 12));
        dialog.addWindowListener(this);
    }

    /**
     * Registers every format returned by findFormats under each of its aliases, then three option
     * variants, each keyed by the format name, a colon and the option name.
     */
    private void registerFormats() {
        exportFormats = Utils.newMap();
        MFileFormat[] formats = MFileFormatUtil.findFormats(null, 1L, 393L);
        for (int i = 0; ( i < formats.length ); i++) {
            registerFormat(formats[i]);
        }
        registerFormat(MFileFormat.CML, "A");
        registerFormat(MFileFormat.SMILES, "u");
        registerFormat(MFileFormat.SMILES, "0");
    }

    /**
     * A variant is skipped silently when its format's export module does not offer that option.
     */
    private void registerFormat(MFileFormat format, String optionName) {
        OptionDescriptor descriptor = findDescriptor(format, optionName);
        if (descriptor == null) { return; }
        FormatHolder fh = new FormatHolder(format, descriptor);
        exportFormats.put(fh.getName(), fh);
    }

    /**
     * Returns null when the option name is null, when the export module cannot be created, or when
     * no descriptor has a matching name.
     */
    private OptionDescriptor findDescriptor(MFileFormat format, String optionName) {
        if (optionName == null) { return null; }
        OptionDescriptor[] ods;
        try {
            ods = format.createExportModule().getOptionDescriptors(format.getName());
        } catch (MolExportException e) {
            return null;
        }
        for (int i = 0; i < ods.length; i++) {
            if (optionName.equals(ods[i].getName())) {
                return ods[i];
            }
        }
        return null;
    }

    private void registerFormat(MFileFormat format) {
        // InChI is left out when Environment.UNTRUSTED is set.
        if (MFileFormat.INCHI.equals(format) && Environment.UNTRUSTED) { return; }
        String[] names = format.getNames();
        for (int i = 0; i < names.length; i++) {
            // One holder per alias, so each alias gets its own map key and its own menu action.
            FormatHolder fh = new FormatHolder(format, names[i], null);
            exportFormats.put(fh.getName(), fh);
        }
    }

    private void registerActions() {
        registerExportFormatActions();
        registerCommonActions();
    }

    private void registerExportFormatActions() {
        Iterator<FormatHolder> it = exportFormats.values().iterator();
        while (it.hasNext()) {
            FormatHolder format = (FormatHolder)it.next();
            // Each action is registered under "format." plus the holder name.
            module.getActions().register("format." + format.getName(), new ExportFormatAction(format));
        }
    }

    private void registerCommonActions() {
        // These share one DelegatingAction class that dispatches on the event's action command;
        // the Java string action has its own class because it tracks selected state.
        module.getActions().register("cut", new DelegatingAction());
        module.getActions().register("copy", new DelegatingAction());
        module.getActions().register("paste", new DelegatingAction());
        module.getActions().register("selectAll", new DelegatingAction());
        module.getActions().register("close", new DelegatingAction());
        module.getActions().register("new", new DelegatingAction());
        module.getActions().register("writeToConsole", new DelegatingAction());
        module.getActions().register("convertToJavaString", new ConvertToJavaStringAction());
        // Without import permission these keys stay unregistered.
        if (importEnabled) {
            module.getActions().register("import", new DelegatingAction());
            module.getActions().register("importAs", new DelegatingAction());
        }
    }


/* WindowListener overrides */

    public void windowOpened(WindowEvent e) {
        // Only the first opening records the size and adds the resize listener, so the listener is
        // never added twice.
        if (prevDialogSize == null) {
            prevDialogSize = new Dimension(dialog.getSize());
            dialog.addComponentListener(this); // to detect dialog resize
        }
    }

    public void windowClosing(WindowEvent e) {
        molPanel.closeEditSource(dialog);
    }

    public void windowClosed(WindowEvent e) {
        if (SwingUtilities.getWindowAncestor(molPanel) != dialog.getOwner()) {
            // molPanel isn't displayable: editing started from a separate, already closed window
            molPanel.closeEditSource(dialog);
        }
    }

    public void windowIconified(WindowEvent e) {}

    public void windowDeiconified(WindowEvent e) {}

    public void windowActivated(WindowEvent e) {}

    public void windowDeactivated(WindowEvent e) {}


/* ComponentListener overrides */

    public void componentResized(ComponentEvent e) {
        // Example on a 1920x1080 screen: going from 600x400 to 650x420 gives dw 50 under 192 and
        // dh 20 under 108, so it counts as a user resize unless packing caused it; larger jumps
        // are not counted.
        Dimension d = dialog.getSize();
        if (prevDialogSize.width != 0 && prevDialogSize.height != 0    // not the first call
            && !d.equals(prevDialogSize)                               // size has really changed
        ) {
            int dw = Math.abs(d.width - prevDialogSize.width);
            int dh = Math.abs(d.height - prevDialogSize.height);
            Dimension sd = dialog.getToolkit().getScreenSize();
            if (!autoSizingDialog && dw < sd.width/10 && dh < sd.height/10) {
                    // not (dialog height increased because of increasing # of rows)
                    // protection from slow-motion mouse drag
                dialogResizedByUser = true;
            }
            prevDialogSize = new Dimension(d);
        }
        // Cleared after every event, so only the first resize after a pack is excused.
        autoSizingDialog = false;
    }

    public void componentMoved(ComponentEvent e) {}

    public void componentShown(ComponentEvent e) {}

    public void componentHidden(ComponentEvent e) {}


    /**
     * Exports the document into the text area, optionally as a Java literal, and fits the rows to
     * it. Returns false only after a SecurityException; other errors are reported, leave the text
     * empty and still return true.
     */
    private boolean setText(MDocument doc, String fmt) {
        String s = null;
        if (fmt.equals("mrv")) {
            // mrv output carries the panel's global GUI properties, so they are attached to the
            // document before export.
            doc.setGUIPropertyContainer(molPanel.getGlobalGUIProperties());
        }
        try {
            // The export runs while holding the main graph's lock; the "name" format goes through
            // Molecule.toFormat instead of the document exporter.
            synchronized (doc.getMainMoleculeGraph().getLock()) {
                if (fmt.equals(MFileFormat.NAME.getName())) {
                    s = ((Molecule)doc.getMainMoleculeGraph()).toFormat(MFileFormat.NAME.getName());
                } else {
                    s = doc.exportToFormat(fmt);
                }
            }
        } catch (SecurityException ex) {
            molPanel.getErrorDisplay().firewallError(ex, null);
        } catch (Throwable ex) {
            molPanel.getErrorDisplay().error("Cannot convert molecule to '" + fmt + "' format", ex);
            s = "";
        }
        if (s != null) {
            // Each line is quoted and followed by a literal \n, and a new chunk starts when adding
            // a line would take the chunk past 74 characters and the chunk already holds a line.
            // Example: "abc\nde\n" becomes one chunk, the quoted text abc\nde\n followed by a
            // newline.
            if (isJavaString()) {
                int x = 0;
                int y = s.indexOf('\n');
                if (y >= 0) {
                    int nl = 0;
                    StringBuffer line = new StringBuffer();
                    StringBuffer result = new StringBuffer();
                    for (;;) {
                        String l = s.substring(x, y);
                        if (line.length() + l.length() > 74 && nl > 0) {
                            result.append("\"");
                            result.append(line.toString());
                            result.append("\"+\n");
                            line.setLength(0);
                            nl = 0;
                        }
                        line.append(quote(l));
                        line.append("\\n");
                        nl++;
                        x = y + 1;
                        if (x >= s.length()) { break; }
                        y = s.indexOf('\n', x);
                        // A last line with no trailing newline still ends up with an appended \n.
                        if (y < 0) { y = s.length(); }
                    }
                    result.append("\"" + line.toString() + "\"\n");
                    s = result.toString();
                } else {
                    // Text without any newline becomes a single quoted literal with no \n added.
                    s = "\"" + quote(s) + "\"";
                }
            }
            txt.setText(s);
            // Rows are the line count plus two, capped at MAXROWS; e.g. 10 lines give 12 rows, and
            // the dialog is packed only when the row count changes and the user has not resized
            // it.
            int nr = txt.getLineCount() + 2;
            if (nr > MAXROWS) {
                nr = MAXROWS;
            }
            if (nr != txt.getRows()) {
                txt.setRows(nr);
                if (!dialogResizedByUser) {
                    autoSizingDialog = true;
                    dialog.pack();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Escapes only backslashes and double quotes; every other character, tabs included, is copied
     * unchanged.
     */
    private static String quote(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                sb.append("\\\\");
            } else if (c == '"') {
                sb.append("\\\"");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Copy and cut are enabled only while the dot and mark differ, that is while some text is
     * selected.
     */
    public void caretUpdate(CaretEvent e) {
        module.getActions().getAction("copy").setEnabled(e.getDot() != e.getMark());
        module.getActions().getAction("cut").setEnabled(e.getDot() != e.getMark());
    }

    /**
     * A format and options embedded in the text take precedence; otherwise the name comes from the
     * given format, and its options apply only if the text gave none. A colon is appended so that
     * splitting a bare name puts it in the format part.
     */
    void doImport(MFileFormat format) {
        String fmt = format.getName();
        String[] fileAndOptions = MFileFormatUtil.splitFileAndOptions(txt.getText());
        String s = fileAndOptions[0];
        String fileFormatName = null;
        String fileFormatOptions = null;
        if (fileAndOptions[1] != null) {
            String[] formatAndOptions = MFileFormatUtil.splitFormatAndOptions(fileAndOptions[1]);
            fileFormatName = formatAndOptions[0];
            fileFormatOptions = formatAndOptions[1];
        }
        //use fmt, fileFormat and fileFormatOptions to complete different parts of the format
        if (fmt.indexOf(':') < 0) {
            fmt = fmt + ":";
        }
        String[] formatAndOptions = MFileFormatUtil.splitFormatAndOptions(fmt);
        if (fileFormatName == null) {
            fileFormatName = formatAndOptions[0];
            if (fileFormatOptions == null) {
                fileFormatOptions = formatAndOptions[1];
            }
        }
        if (fileFormatName != null) {
            String fullFormatName = fileFormatName + ":";
            if (fileFormatOptions != null) {
                fullFormatName = fullFormatName + fileFormatOptions;
            }
        } else {
            String fullFormatName = fileFormatOptions;
        }
        MDocument mol = null;
        MolInputStream min = null;
    try {
        // The text is encoded with EncodingUtil and parsed with the resolved name hint and
        // options.
        byte[] bb = EncodingUtil.getBytes(txt.getText());
        ByteArrayInputStream bai = new ByteArrayInputStream(bb);
        min = new MolInputStream(bai, fileFormatName);
        MRecordImporter importer = MolLoader.createImporter(min, fileFormatOptions);
        mol = importer.readDoc();
        MPropertyContainer gpc = importer.getGlobalProperties();
        // Global GUI properties from the input are applied only when present and the panel is set
        // to save them.
        if (gpc != null && molPanel.getSaveGlobalGUIProperties()) {
            molPanel.setGlobalGUIProperties(gpc);
        }
    } catch (LicenseException ex) {
        molPanel.getErrorDisplay().error(ex.getMessage(), ex);
        return;
    } catch (Throwable ex) {
        System.err.println(ex);
        ex.printStackTrace();
        int linenr = 0;
        if (min != null) {
            linenr = min.getLineCount();
        }
        StringBuffer sb = new StringBuffer();
        sb.append("Cannot import molecule.");
        if (linenr > 0) {
            sb.append("\nError in line ");
            sb.append(linenr);
            sb.append('.');
        }
        molPanel.getErrorDisplay().error(sb.toString(), ex);
        return;
    }
    if (mol != null) {
        // Only the main molecule graph is loaded; with index 2 the event value is
        // "EditMolfileFrame-import2", and then the dialog is handed back through windowClosing.
        Molecule[] a = {(Molecule)mol.getMainMoleculeGraph()};
        molPanel.molLoaded(a, index);
        molPanel.firePropertyChangeEvent("windowClosing", null,
                                         "EditMolfileFrame-import"+index);
        windowClosing(null);
    } else {
        JOptionPane.showMessageDialog(dialog, "No molecule found.",
                                      "Error", JOptionPane.ERROR_MESSAGE);
    }
}


///   Methods of State Action Adapters

public FormatHolder getExportFormat() {
    return exportFormat;
}

/**
 * A null format clears the Java string flag before the events fire; the old enabled value is read
 * before assignment so the event compares the before and after states.
 */
public void setExportFormat(FormatHolder exportFormat) {
    if (exportFormat == null) {
        setJavaString(false);
    }
    boolean oldValue = isJavaStringEnabled();
    FormatHolder oldFormat = getExportFormat();
    this.exportFormat = exportFormat;
    propertySupport.firePropertyChange(PROPERTY_EXPORT_FORMAT, oldFormat, getExportFormat());
    propertySupport.firePropertyChange(PROPERTY_JAVASTRING_ENABLED, oldValue, isJavaStringEnabled());
    setTextFormat(exportFormat != null ? exportFormat.getName() : null);
}//setExportFormat

/**
 * Shows a wait cursor during the export; the panel format is updated only on success outside
 * naming mode, a failed non-null export leaves the previous text, and the title gets the format
 * description.
 */
private void setTextFormat(String format) {
    Cursor c = dialog.getCursor();
    dialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    if (format != null && setText(getDocument(), format)) {
        if (!naming) {
            molPanel.setFormat(format);
        }
    } else
    if (format == null) {
        txt.setText("");
    }
    dialog.setCursor(c);
    String title = RESOURCES.getString("editSourceTitle");
    dialog.setTitle(getExportFormat() == null ? title
         : title + " - " + getExportFormat().getDescription());
}//setTextFormat

public boolean isJavaString() {
    return javaString;
}

/**
 * PropertyChangeSupport skips the event when the old and new values are equal, so listeners hear
 * only real changes.
 */
public void setJavaString(boolean javaString) {
    boolean oldValue = isJavaString();
    this.javaString = javaString;
    propertySupport.firePropertyChange(PROPERTY_JAVASTRING, oldValue, isJavaString());
}

private void updateText() {
    if (getExportFormat() != null) {
        setText(getDocument(), getExportFormat().getName());
    } else {
        setText(getDocument(), "");
    }
}

/**
 * The document event lets each ExportFormatAction recompute whether a reaction can be shown in its
 * format.
 */
private void setDocument(MDocument document) {
    MDocument oldDoc = getDocument();
    this.document = document;
    propertySupport.firePropertyChange(PROPERTY_DOCUMENT, oldDoc, getDocument());
}

private MDocument getDocument() {
    return document;
}

/**
 * Sniffs the text's format without a hint and maps it through findFormat; encoding, I/O and
 * runtime failures all yield null, and both streams are closed in every case.
 */
private MFileFormat getRecognizedFormat() {
    ByteArrayInputStream bai = null;
    MolInputStream min = null;
    try {
        byte[] bb = EncodingUtil.getBytes(txt.getText());
        bai = new ByteArrayInputStream(bb);
        min = new MolInputStream(bai);
        FormatHolder fh = findFormat(min.getFormat());
        return fh != null ? fh.getFormat() : null;
    } catch (UnsupportedEncodingException e) {
        return null;
    } catch (IOException e) {
        return null;
    } catch (RuntimeException ex) {
        return null;
    } finally {
        Utils.close(min);
        Utils.close(bai);
    }
}

    /**
     * One action per registered holder; it is selected while its holder is the current one, and it
     * listens to format and document changes.
     */
    private class ExportFormatAction extends AbstractStateAction
                                     implements PropertyChangeListener {

        private static final long serialVersionUID = 1L;
        private FormatHolder format;

        public ExportFormatAction(FormatHolder format) {
            super(format.getDescription(), false, true);
            this.format = format;
            // Called before subscribing so the initial state is correct without waiting for an
            // event.
            update();
            EditMolfileFrame.this.addPropertyChangeListener(EditMolfileFrame.PROPERTY_EXPORT_FORMAT, this);
            EditMolfileFrame.this.addPropertyChangeListener(EditMolfileFrame.PROPERTY_DOCUMENT, this);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            setExportFormat(format);
        }

        public void propertyChange(PropertyChangeEvent evt) {
            update();
        }

        /**
         * Updates the enable and selected state of this action.
         *
         */
        private void update() {
            // FormatHolder does not override equals, so this is an identity check; it works
            // because findFormat returns the registered instance.
            setSelected(format.equals(getExportFormat()));
            RxnMolecule r = null;
            if (getDocument() != null) {
                r = RxnMolecule.getReaction(getDocument().getMainMoleculeGraph());
            }
            // reactions can only be shown in formats that support them
            setEnabled(r == null || (format.getFormat().getFlags() & 0x40L) != 0L);
        }

    }

    private class ConvertToJavaStringAction extends AbstractStateAction
                                    implements PropertyChangeListener {

        public ConvertToJavaStringAction() {
            super(EditMolfileFrame.this.isJavaString(), false);
            // Called with null to set the initial state; the handler never reads its event.
            propertyChange(null);
            EditMolfileFrame.this.addPropertyChangeListener(EditMolfileFrame.PROPERTY_JAVASTRING, this);
            EditMolfileFrame.this.addPropertyChangeListener(EditMolfileFrame.PROPERTY_JAVASTRING_ENABLED, this);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            convertToJavaString();
        }

        public void propertyChange(PropertyChangeEvent evt) {
            setSelected(isJavaString());
            setEnabled(isJavaStringEnabled());
        }

    }

    
    /**
     * Pairs a format with an optional export option; the name is the alias, or the alias followed
     * by a colon and the option name, and it is used as the map key.
     */
    private static class FormatHolder {
                    
        private final MFileFormat format;
        private final String name;
        private final OptionDescriptor option;
        
        public FormatHolder(MFileFormat format, OptionDescriptor option) {
            this(format, format.getName(), option);
        }

        public FormatHolder(MFileFormat format, String name, OptionDescriptor option) {
            super();
            this.format = format;
            this.option = option;
            if (option != null) {
                this.name = name + ":" + option.getName();
            } else {
                this.name = name;
            }
        }
        
        public MFileFormat getFormat() {
            return format;
        }
        
        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
        
        /**
         * With an option the description reads as the format description followed by the option
         * description in parentheses.
         */
        public String getDescription() {
            return option != null ? format.getDescription() + " (" + option.getDescription() + ")" : format.getDescription();
        }
    }

    private class DelegatingAction extends AbstractAction {

        public DelegatingAction() {}
    
        /**
         * Dispatches on the event's action command, not on the key the action was registered
         * under.
         */
        public void actionPerformed(ActionEvent e) {
            handleActionPerformed(e.getActionCommand());
        }
    
    }
    
    /**
     * Unknown command keys are ignored.
     */
    public void handleActionPerformed(String commandKey) {
        if ("copy".equals(commandKey)) {
            copy();
        } else if ("cut".equals(commandKey)) {
            cut();
        } else if ("paste".equals(commandKey)) {
            paste();
        } else if ("selectAll".equals(commandKey)) {
            selectAll();
        } else if ("close".equals(commandKey)) {
            close();
        } else if ("writeToConsole".equals(commandKey)) {
            writeToConsole();
        } else if ("new".equals(commandKey)) {
            doNew();
        } else if ("import".equals(commandKey)) {
            doImport();
        } else if ("importAs".equals(commandKey)) {
            importAs();
        }
    }
    
}
