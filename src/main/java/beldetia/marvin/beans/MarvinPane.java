/*
 * Embeds a molecule panel as the content pane of a Swing root pane and passes most display, file
 * and settings calls on to that panel. init must run first, because nearly every method reads the
 * molPanel field it sets. Resource text read once in a static block becomes the panel's first
 * parameters, layered over the user's persistent settings. Action events from the panel reach any
 * number of outside listeners through one forwarding listener. Ancestor changes start and stop the
 * panel. writeExternal and readExternal save and restore the display state as a versioned stream
 * of primitive values.
 */
package beldetia.marvin.beans;

import beldetia.formats.MolImporter;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.CommonActions;
import beldetia.marvin.common.swing.MenuBarChangeListener;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.version.VersionInfo;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * MarvinPane class contains functions common to both MarvinSketch and
 * MarvinView.
 * <p/>
 * Handles serialization
 *
 */
public abstract class MarvinPane
        extends JRootPane implements KeyListener, PropertyChangeListener,
        ComponentListener {

    /**
     * Identifies the serialized form of this Swing component; the explicit fields below are saved
     * separately by writeExternal.
     */
    private static final long serialVersionUID = -9042549845769941129L;

    /**
     * Version of this software
     */
    public static final String VERSION = VersionInfo.MARVIN_VERSION;

    /**
     * Set once by init; it is the content pane, and nearly every accessor dereferences it, so
     * calls made before init throw a NullPointerException.
     */
    protected MolPanel molPanel;

    /**
     * Holds the exact text last passed to setParams, not the merged properties that were built
     * from it.
     */
    protected String params = "";

    /**
     * Shared by all instances and appended to by each readResources call, so text from several
     * resource files builds up in the order they were read.
     */
    private static StringBuffer resourceSbuf = new StringBuffer();

    /**
     * Static, so a container set through any pane is the one every pane returns.
     */
    protected static Container topLevelContainer;

    /**
     * Added to the panel only while it has at least one outside listener; see addActionListener
     * and removeActionListener.
     */
    private MarvinActionListener actionListener = new MarvinActionListener();

    static {
        // Runs after resourceSbuf is initialized, because static initializers run in textual order
        // and that field is declared above this block.
        readResources(MarvinPane.class, "MarvinPane.properties");
    }

    // to avoid public constructor
    protected MarvinPane() {
    }

    public void addMenuBarChangeListener(MenuBarChangeListener li) {
        molPanel.addMenuBarChangeListener(li);
    }

    /**
     * The forwarding listener is added to the panel only when the first outside listener arrives,
     * so the panel never holds it twice. Duplicates are kept: a listener added twice is called
     * twice per event.
     */
    public void addActionListener(ActionListener alis) {
        if (actionListener.size() == 0) {
            molPanel.addActionListener(actionListener);
        }
        actionListener.add(alis);
    }

    /**
     * Removes one occurrence of the listener. When none remain, the forwarding listener is
     * detached from the panel. Removing a listener that was never added leaves the count
     * unchanged.
     */
    public void removeActionListener(ActionListener alis) {
        actionListener.remove(alis);
        if (actionListener.size() == 0) {
            molPanel.removeActionListener(actionListener);
        }
    }

    protected void init(MolPanel mp) {
        init(mp, true);
    }

    protected void init(MolPanel mp, boolean loadingEnabled) {
        // the panel takes over this pane's background
        Color bg = getBackground();
        if (bg != null) {
            mp.setBackground(bg);
        }

        // Must be assigned before setParams and mp.init(), because both reach the panel through
        // this field.
        molPanel = mp;

        // Makes the panel the visible body of this root pane.
        setContentPane(molPanel);

        mp.setLoadingEnabled(loadingEnabled);
        // Applies the accumulated resource text as the initial parameters. Lines that repeat a key
        // in the user's persistent properties override it.
        setParams(resourceSbuf.toString());
        // Called last, so the panel starts up with its loading flag and properties already set.
        mp.init();
    }

    public MolPanel getMolPanel() {
        return molPanel;
    }

    /**
     * Forwards key events to the molecule panel.
     */
    public void keyPressed(KeyEvent e) {
        molPanel.keyPressed(e);
    }

    public void keyTyped(KeyEvent e) {
        molPanel.keyTyped(e);
    }

    public void keyReleased(KeyEvent e) {
        molPanel.keyReleased(e);
    }

    /**
     * Handles the property change event. Ancestor changes are processed on the
     * event dispatch thread, other changes are fired again by this pane.
     */
    public void propertyChange(final PropertyChangeEvent pce) {
        final String propName = pce.getPropertyName();
        final Object old = pce.getOldValue();
        final Object val = pce.getNewValue();
        // Ancestor changes also start or stop the panel, so they are handled separately. Every
        // other property is simply passed on to this pane's own listeners.
        if (propName.equals("ancestor")) {
            // On the event dispatch thread the change is handled at once. From any other thread it
            // is queued with invokeLater, so the Swing work in ancestorChange always runs on that
            // thread.
            if (SwingUtilities.isEventDispatchThread()) {
                ancestorChange(old, val);
            } else {
                SwingUtilities.invokeLater(
                        new Runnable() {

                            public void run() {
                                ancestorChange(old, val);
                            }
                        });
            }
        } else {
            super.firePropertyChange(propName, old, val);
            if (propName.equals("scale")) {
                String pname = "mag";
            }
        }
    }

    /**
     * A non-null new ancestor means the pane was added to a hierarchy, and the panel is started
     * through componentShown. Null means it was removed, and the panel is stopped through
     * componentHidden.
     */
    private void ancestorChange(Object old, Object val) {
        super.firePropertyChange("ancestor", old, val);
        // Removing the listener first keeps this pane registered with itself at most once, even
        // after several ancestor changes.
        removeComponentListener(this);
        if (val != null) {
            // The synthetic event has this pane as its source, so componentShown passes its source
            // check and calls startstop(false).
            componentShown(new ComponentEvent(this, ComponentEvent.COMPONENT_SHOWN));
            addComponentListener(this);
        } else {
            // The listener stays removed after a removal, so no show or hide events are handled
            // until an ancestor is set again.
            componentHidden(new ComponentEvent(this, ComponentEvent.COMPONENT_HIDDEN));
        }
    }

    public void componentResized(ComponentEvent arg0) {
    }

    public void componentMoved(ComponentEvent arg0) {
    }

    /**
     * Only events whose source is this pane start or stop the panel.
     */
    public void componentShown(ComponentEvent arg0) {
        if (arg0.getSource() == this) {
            molPanel.startstop(false);
        }
        // Re-applies the current enabled state, which the override of setEnabled also pushes down
        // to the panel.
        setEnabled(isEnabled());
    }

    public void componentHidden(ComponentEvent arg0) {
        if (arg0.getSource() == this) {
            molPanel.startstop(true);
        }
    }

    public boolean getPopupMenusEnabled() {
        return arePopupMenusEnabled();
    }

    public boolean arePopupMenusEnabled() {
        // Returns false before init instead of failing.
        return molPanel == null ? false : molPanel.arePopupMenusEnabled();
    }

    public void setPopupMenusEnabled(boolean enabled) {
        if (molPanel != null) {
            molPanel.setPopupMenusEnabled(enabled);
        }
    }

    public String getParams() {
        return params;
    }

    /**
     * @param sparams
     *     the parameters to set
     */
    public synchronized void setParams(String sparams) {
        // Wraps the text so that Properties.load can parse it as key=value lines.
        ByteArrayInputStream bais = new ByteArrayInputStream(sparams.getBytes());
        Properties props = new Properties();
        // Persistent user settings go in first, so keys in the loaded text replace them. For
        // example, persistent x=1 with text "x=2" ends as x=2.
        props.putAll(getUserSettings().getPropertyMap("persistent"));
        try {
            // A read error is only printed; whatever was parsed so far is still applied and params
            // is still updated.
            props.load(bais);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // The panel receives the merged properties, while params keeps only the raw text.
        molPanel.setProperties(props);
        params = sparams;
    }

    /**
     * gets the <code>parameterName</code> parameter.
     *
     * @param parameterName
     *     name of the parameter to get
     */
    public String getParameter(String parameterName) {
        return molPanel.getParameter(parameterName);
    }

    /**
     * Gets the background color of the molecule.
     *
     * @return Color
     */
    public Color getMolbg() {
        // Returns null before init.
        return molPanel != null ? molPanel.getMolbg() : null;

    }

    /**
     * Sets the background color of the molecule.
     */
    public void setMolbg(Color arg) {
        if (molPanel != null) {
            molPanel.setMolbg(arg);
        }

    }

    /**
     * Gets the atom size of the depicted molecule.
     *
     * @return double size
     */
    public double getAtomsize() {
        // Read from the panel's user settings, while the setter goes through the panel itself.
        return molPanel.getUserSettings().getAtomSize();
    }

    /**
     * Sets the atom size of the depicted molecule.
     *
     * @param arg size
     */
    public void setAtomsize(double arg) {
        molPanel.setAtomsize(arg);
    }

    /**
     * The distance between the lines of multiple bonds.
     *
     * @return Returns the bond spacing.
     */
    public double getBondSpacing() {
        return molPanel.getBondSpacing();
    }

    /**
     * The distance between the lines of multiple bonds.
     *
     * @param bondWidth
     *     The bond spacing to set.
     */
    public void setBondSpacing(double bondWidth) {
        molPanel.setBondSpacing(bondWidth);
    }

    /**
     * Dimension used for cleaning, 2 or 3.
     *
     * @return Returns the cleanDim.
     */
    public int getCleanDim() {
        return molPanel.getCleanDim();
    }

    /**
     * Dimension used for cleaning, 2 or 3.
     *
     * @param cleanDim
     *     The cleanDim to set.
     */
    public void setCleanDim(int cleanDim) {
        molPanel.setCleanDim(cleanDim);
    }

    public int getDispopts() {
        return molPanel.getDispopts();
    }

    public void setDispopts(int dispoptsBW) {
        molPanel.setDispopts(dispoptsBW, false, true);
    }

    public String getColorScheme() {
        return molPanel.getColorScheme();
    }

    public void setColorScheme(String scheme) {
        molPanel.setColorScheme(scheme);
    }

    public boolean isSetColoringEnabled() {
        return molPanel.isSetColoringEnabled();
    }

    public void setSetColoringEnabled(boolean coloringEnabled) {
        molPanel.setSetColoringEnabled(coloringEnabled);
    }

    public String getRendering() {
        return molPanel.getRendering();
    }

    public void setRendering(String rendering) {
        molPanel.setRendering(rendering);
    }

    public int getDispQuality() {
        return molPanel.getDispQuality();
    }

    public void setDispQuality(int dispQuality) {
        molPanel.setDispQuality(dispQuality);
    }

    public double getWireThickness() {
        return molPanel.getUserSettings().getWireThickness();
    }

    public void setWireThickness(double wireThickness) {
        molPanel.setWireThickness(wireThickness);
    }

    public double getStickThickness() {
        return molPanel.getUserSettings().getStickThickness();
    }

    public void setStickThickness(double stickThickness) {
        molPanel.setStickThickness(stickThickness);
    }

    public double getBallRadius() {
        return molPanel.getBallRadius();
    }

    public void setBallRadius(double ballRadius) {
        molPanel.setBallRadius(ballRadius);
    }

    public String getDownWedge() {
        return molPanel.getUserSettings().getDownWedge();
    }

    public void setDownWedge(String downWedge) {
        molPanel.setDownWedge(downWedge);
    }

    public boolean isAtomNumbersVisible() {
        return molPanel.isAtomNumbersVisible();
    }

    public void setAtomNumbersVisible(boolean atomNumbersVisible) {
        molPanel.setAtomNumbersVisible(atomNumbersVisible);
    }

    public boolean isAtomMappingVisible() {
        return molPanel.isAtomMappingVisible();
    }

    public void setAtomMappingVisible(boolean atomMappingVisible) {
        molPanel.setAtomMappingVisible(atomMappingVisible);
    }

    public boolean isAtomSymbolsVisible() {
        return molPanel.isAtomSymbolsVisible();
    }

    public void setAtomSymbolsVisible(boolean atomSymbolsVisible) {
        molPanel.setAtomSymbolsVisible(atomSymbolsVisible);
    }

    public boolean getLonePairsVisible() {
        return molPanel.getLonePairsVisible();
    }

    public void setLonePairsVisible(boolean visible) {
        molPanel.setLonePairsVisible(visible);
    }

    public boolean isGrinvVisible() {
        return molPanel.isGrinvVisible();
    }

    public void setGrinvVisible(boolean grinvVisible) {
        molPanel.setGrinvVisible(grinvVisible);
    }

    public String getImplicitH() {
        return molPanel.getImplicitH();
    }

    public void setImplicitH(String val) {
        molPanel.setImplicitH(val);
    }

    /**
     * legacy, not supported
     * <p/>
     * replaced with #getImplicitH() and #setImplicitH(String)
     */
    @Deprecated
    public boolean getExplicitH() {
        // Always returns false, and the matching setter ignores its argument.
        return false;
    }

    /**
     * legacy, not supported
     * <p/>
     * replaced with #getImplicitH() and #setImplicitH(String)
     */
    @Deprecated
    public void setExplicitH(boolean explicitH) {
    }

    public int getChiralitySupport() {
        return molPanel.getChiralitySupport();
    }

    public void setChiralitySupport(int val) {
        molPanel.setChiralitySupport(val);
    }

    public boolean isEzVisible() {
        return molPanel.isEzVisible();
    }

    public void setEzVisible(boolean b) {
        molPanel.setEzVisible(b);
    }

    public boolean isBondLengthVisible() {
        return molPanel.isBondLengthVisible();
    }

    public void setBondLengthVisible(boolean b) {
        molPanel.setBondLengthVisible(b);
    }

    public long getInvisibleSets() {
        return molPanel.getInvisibleSets();
    }

    public synchronized void setInvisibleSets(long bitfield) {
        molPanel.setInvisibleSets(bitfield);
    }

    public Color getAtomSetColor(int set) {
        return molPanel.getAtomSetColor(set);
    }

    public synchronized void setAtomSetColor(int set, Color color) {
        molPanel.setAtomSetColor(set, color);
    }

    /**
     * @param set
     *     the bond set
     * @param color
     *     the color of the set
     */
    public synchronized void setBondSetColor(int set, Color color) {
        molPanel.setBondSetColor(set, color);
    }

    public String getFormat() {
        String format = molPanel.getFormat();
        // A null format is reported as "DEFAULT", so callers such as writeExternal never see null.
        return format == null ? "DEFAULT" : format;
    }

    public void setFormat(String format) {
        // Null is stored as "DEFAULT", the same value getFormat reports for null.
        if (format == null) {
            format = "DEFAULT";
        }
        molPanel.setFormat(format);
    }

    public File getFile() {
        return molPanel.getFile();
    }

    public void setFile(File file) {
        molPanel.setFile(file);
    }

    public void showFileDialog(String dialogAction, Molecule mol) {
        // Only the exact action "open" shows the open dialog. Any other action string is passed to
        // the save dialog as its action.
        if (dialogAction.equals("open")) {
            molPanel.openMolfile(null, null);
        } else {
            molPanel.saveMolfile(null, null, dialogAction, mol, null, false);
        }
    }

    public int getDebug() {
        return molPanel.getDebug();
    }

    public void setDebug(int debug) {
        molPanel.setDebug(debug);
    }

    public void closeWindows() {
        molPanel.closeWindows();
    }

    public boolean isExitCanceled() {
        return molPanel.isExitCanceled();
    }

    public void exit() {
        molPanel.exit();
    }

    public UserSettings getUserSettings() {
        return molPanel.getUserSettings();
    }

    public void setUserSettings(UserSettings userSettings) {
        molPanel.setUserSettings(userSettings);
    }

    public boolean isSaveIniEnabled() {
        return molPanel.isSaveIniEnabled();
    }

    public void setSaveIniEnabled(boolean saveIniEnabled) {
        molPanel.setSaveIniEnabled(saveIniEnabled);
    }

    public File getDirectory() {
        return molPanel.getDirectory();
    }

    public void setDirectory(File directory) {
        molPanel.setDirectory(directory);
    }

    public boolean isExperimentalEnabled() {
        return molPanel.experimentalEnabled;
    }

    /**
     * enables experimental features
     */
    public void setExperimentalEnabled(boolean experimentalEnabled) {
        molPanel.experimentalEnabled = experimentalEnabled;
    }

    public void showFileOpenDialog() {
        molPanel.openMolfile(null, null);
    }

    public CommonActions getCommonActions() {
        return null;
    }

    public JMenu addToolsMenu(Container container) {
        return molPanel.addToolsMenu(container, null);
    }

    public JMenu addHelpMenu(Container container) {
        return molPanel.addHelpMenu(container, false, null);
    }

    public static ResourceBundle getResourceBundle(String name) {
        return MolPanel.getResourceBundle(name);
    }

    public void beginHourglass() {
        molPanel.beginHourglass();
    }

    public void endHourglass() {
        molPanel.endHourglass();
    }

    public void showErrorDialog(String userErrors, Throwable exc) {
        molPanel.getErrorDisplay().error(userErrors, exc);
    }

    /**
     * Appends each line of the named class resource, ending it with a newline. If the resource is
     * missing, nothing is added.
     */
    protected static void readResources(Class c, String name) {
        StringBuffer sbuf = resourceSbuf;
        InputStream is = c.getResourceAsStream(name);
        if (is != null) {
            String line;

            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            try {
                // readLine removes line endings, so the newline is added back to keep each
                // property on its own line for Properties.load.
                while ((line = br.readLine()) != null) {
                    sbuf.append(line);
                    sbuf.append('\n');
                }
            } catch (IOException ex) {
                System.err.println(name + " not found");
            }
        }
    }

    /**
     * current stream format version
     */
    private static final int STREAM_VERSION = 1;


    /**
     * Memento pattern: Serialize the current State of the Object into the stream.
     * Use readExternal to deserialize it.
     *
     * @param oo
     * @throws IOException
     */
    public void writeExternal(ObjectOutput oo) throws IOException {
        // Needs an initialized panel. The write order here must match readExternal field for
        // field, because the stream carries no names.
        UserSettings us = molPanel.getUserSettings();
        // stream version
        oo.writeInt(STREAM_VERSION);

        // use a bitfield to store booleans
        int boolfield = 0;
        // Bits 0 to 5, 8 to 11 and 13 are used; bits 6, 7 and 12 are left clear. For example,
        // popup menus plus E/Z display gives 1 | 256 = 257.
        if (arePopupMenusEnabled()) { // popupMenusEnabled
            boolfield |= 1 << 0;
        }
        if (isSetColoringEnabled()) { // setColoringEnabled
            boolfield |= 1 << 1;
        }
        if (isAtomSymbolsVisible()) { // atomSymbolsVisible
            boolfield |= 1 << 2;
        }
        if (isAtomNumbersVisible()) { // atomNumbersVisible
            boolfield |= 1 << 3;
        }
        if (isAtomMappingVisible()) {    // atomMappingVisible
            boolfield |= 1 << 4;
        }
        if (isGrinvVisible()) { // grinvVisible
            boolfield |= 1 << 5;
        }
        if (isEzVisible()) { // ezVisible
            boolfield |= 1 << 8;
        }
        if (isBondLengthVisible()) { // bondLengthVisible
            boolfield |= 1 << 9;
        }
        if (us.isBondDraggedAlong()) { // bondDraggedAlong
            boolfield |= 1 << 10;
        }
        if (us.isValenceErrorVisible()) { // valenceErrorVisible
            boolfield |= 1 << 11;
        }
        if (us.isValenceErrorVisibleInView()) { // valenceErrorVisibleInView
            boolfield |= 1 << 13;
        }
        // The six colour ints that follow come from getRGB, which includes alpha. readExternal
        // rebuilds them with new Color(rgb, true), so transparency is kept.
        oo.writeInt(boolfield);

        // panel's background
        oo.writeInt(getBackground().getRGB());
        // molecule's background
        oo.writeInt(getMolbg().getRGB());
        // molecule's background in Sketch mode for 2D
        oo.writeInt(us.getSketchMolbg2d().getRGB());
        // molecule's background in Sketch mode for 3D
        oo.writeInt(us.getSketchMolbg3d().getRGB());
        // molecule's background in View mode for 2D
        oo.writeInt(us.getViewMolbg2d().getRGB());
        // molecule's background in View mode for 3D
        oo.writeInt(us.getViewMolbg3d().getRGB());
        // short: fix parameters and internal modes.
        oo.writeShort(getCleanDim());
        oo.writeShort(getDispQuality());
        int chiralitySupport = getChiralitySupport();
        // Writes 1 or 2 as they are and any other value as 0, so the stored short is always a
        // valid index into the table in readExternal.
        oo.writeShort(chiralitySupport == 1 ? 1 : (chiralitySupport == 2 ? 2 : 0));
        // the user selected sets of atoms which should be displayed.
        oo.writeLong(getInvisibleSets());

        // double
        oo.writeDouble(getAtomsize());
        // The doubles follow atom size in a fixed order: bond spacing, wire and stick thickness,
        // ball radius, then the four arrow sizes.
        oo.writeDouble(getBondSpacing());
        oo.writeDouble(getWireThickness());
        oo.writeDouble(getStickThickness());
        oo.writeDouble(getBallRadius());
        oo.writeDouble(us.getSketchArrowHeadLength());
        oo.writeDouble(us.getSketchArrowHeadWidth());
        oo.writeDouble(us.getSketchArrowTailLength());
        oo.writeDouble(us.getSketchArrowTailWidth());

        // variables
        oo.writeUTF(molPanel.getColorScheme());
        // Strings are written with writeUTF, which uses modified UTF-8 and throws for null, so
        // every getter here must return a non-null value.
        oo.writeUTF(us.getSketchColorScheme());
        oo.writeUTF(us.getViewColorScheme());
        oo.writeUTF(molPanel.getRendering());
        oo.writeUTF(us.getSketchRendering2d());
        oo.writeUTF(us.getSketchRendering3d());
        oo.writeUTF(us.getViewRendering2d());
        oo.writeUTF(us.getViewRendering3d());
        oo.writeUTF(molPanel.getNavmode());
        oo.writeUTF(us.getViewNavmode2d());
        oo.writeUTF(us.getViewNavmode3d());
        oo.writeUTF(getDownWedge());
        oo.writeUTF(molPanel.getImplicitH());
        oo.writeUTF(us.getSketchImplicitH());
        oo.writeUTF(us.getViewImplicitH());
        oo.writeUTF(molPanel.getAnyBond());
        oo.writeUTF(us.getSketchAnyBond());
        oo.writeUTF(us.getViewAnyBond());
        // Never null, because getFormat maps null to "DEFAULT".
        oo.writeUTF(getFormat());
        oo.writeUTF(us.getClean2dOpts());
        oo.writeUTF(us.getClean3dOpts());

    }

    /**
     * Deserialize the MarvinPane
     *
     * @throws IOException
     */
    public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
        // The panel must already be initialized, since its user settings receive the arrow sizes
        // below.
        UserSettings us = molPanel.getUserSettings();

        // stream version
        int streamVersion = oi.readInt();
        // Streams newer than STREAM_VERSION are rejected. Older ones are accepted and read with
        // the fields they lack skipped.
        if (streamVersion > STREAM_VERSION) {
            throw new IOException("Cannot deserialize MarvinPane with future version (" + streamVersion + ")");
        }

        // use a bitfield to store booleans
        int boolfield = oi.readInt();
        // Each flag is read from the same bit writeExternal set. A clear bit sets the property to
        // false, so no flag keeps its old value.
        setPopupMenusEnabled((boolfield & (1 << 0)) != 0);
        setSetColoringEnabled((boolfield & (1 << 1)) != 0);
        setAtomSymbolsVisible((boolfield & (1 << 2)) != 0);
        setAtomNumbersVisible((boolfield & (1 << 3)) != 0);
        setAtomMappingVisible((boolfield & (1 << 4)) != 0);
        setGrinvVisible((boolfield & (1 << 5)) != 0);
        setEzVisible((boolfield & (1 << 8)) != 0);
        setBondLengthVisible((boolfield & (1 << 9)) != 0);
        molPanel.setBondDraggedAlong((boolfield & (1 << 10)) != 0);
        molPanel.setValenceErrorVisible((boolfield & (1 << 11)) != 0);
        molPanel.setValenceErrorVisibleInView((boolfield & (1 << 13)) != 0);

        // panel's background
        setBackground(new Color(oi.readInt(), true));
        // molecule's background
        molPanel.setMolbg(new Color(oi.readInt(), true));
        // molecule's background in Sketch mode for 2D
        molPanel.setSketchMolbg2d(new Color(oi.readInt(), true));
        // molecule's background in Sketch mode for 3D
        if (streamVersion > 0) {
            // Version 0 streams have no 3D sketch background, so reading it there would shift
            // every later field. The current value is left unchanged.
            molPanel.setSketchMolbg3d(new Color(oi.readInt(), true));
        }
        // molecule's background in View mode for 2D
        molPanel.setViewMolbg2d(new Color(oi.readInt(), true));
        // molecule's background in View mode for 3D
        molPanel.setViewMolbg3d(new Color(oi.readInt(), true));
        // short: fix parameters and internal modes.
        setCleanDim(oi.readShort());
        // The chirality short is used directly as an array index, so only 0, 1 or 2 can be read.
        // These are the only values writeExternal produces.
        setDispQuality(oi.readShort());
        // maps the stored chirality value back to the setting
        setChiralitySupport(new int[]{0,
                1,
                2
        }
                [oi.readShort()]);
        // the user selected sets of atoms which should be displayed.
        setInvisibleSets(oi.readLong());

        // double
        setAtomsize(oi.readDouble());
        // Read in the same order as writeExternal wrote them.
        setBondSpacing(oi.readDouble());
        setWireThickness(oi.readDouble());
        setStickThickness(oi.readDouble());
        setBallRadius(oi.readDouble());
        us.setSketchArrowHeadLength(oi.readDouble());
        us.setSketchArrowHeadWidth(oi.readDouble());
        us.setSketchArrowTailLength(oi.readDouble());
        us.setSketchArrowTailWidth(oi.readDouble());

        // variables
        molPanel.setColorScheme(oi.readUTF());
        molPanel.setSketchColorScheme(oi.readUTF());
        molPanel.setViewColorScheme(oi.readUTF());
        molPanel.setRendering(oi.readUTF());
        molPanel.setSketchRendering2d(oi.readUTF());
        // sketch3d rendering wasn't written earlier.
        if (streamVersion > 0) {
            // Gated on the version like the 3D sketch background, so version 0 streams keep the
            // current value.
            molPanel.setSketchRendering3d(oi.readUTF());
        }
        molPanel.setViewRendering2d(oi.readUTF());
        molPanel.setViewRendering3d(oi.readUTF());
        molPanel.setNavmode(oi.readUTF());
        molPanel.setViewNavmode2d(oi.readUTF());
        molPanel.setViewNavmode3d(oi.readUTF());
        setDownWedge(oi.readUTF());
        molPanel.setImplicitH(oi.readUTF());
        molPanel.setSketchImplicitH(oi.readUTF());
        molPanel.setViewImplicitH(oi.readUTF());
        molPanel.setAnyBond(oi.readUTF());
        molPanel.setSketchAnyBond(oi.readUTF());
        molPanel.setViewAnyBond(oi.readUTF());
        // Goes through setFormat, so a stored "DEFAULT" is set on the panel as it is.
        setFormat(oi.readUTF());
        molPanel.setClean2dOpts(oi.readUTF());
        molPanel.setClean3dOpts(oi.readUTF());

    }

    /**
     * Writes the molecule as mrv bytes preceded by their length, the layout readDoc expects.
     */
    protected static void writeMol(ObjectOutput out, Molecule mol) throws IOException {
        byte[] b = mol.toBinFormat("mrv");
        out.writeInt(b.length);
        out.write(b);
    }

    protected static Molecule readMol(ObjectInput in) throws IOException {
        // Reads a whole document and returns its main molecule graph, cast to Molecule.
        return (Molecule) readDoc(in).getMainMoleculeGraph();
    }

    protected static MDocument readDoc(ObjectInput in) throws IOException {
        // The length prefix written by writeMol sizes the buffer. readFully blocks until that many
        // bytes arrive or the stream ends.
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        ByteArrayInputStream bais = new ByteArrayInputStream(b);
        // Parses the buffered bytes as mrv into a document.
        return new MolImporter(bais, "mrv").readDoc(null, null);
    }

    // legacy aliases

    public double getBondWidth() {
        // Bond width and bond spacing are the same setting.
        return getBondSpacing();
    }

    public void setBondWidth(double w) {
        setBondSpacing(w);
    }

    public Color getSetColor(int setType) {
        return getAtomSetColor(setType);
    }

    public void setSetColor(int setType, Color color) {
        setAtomSetColor(setType, color);
    }

    /**
     * legacy method to return atomSymbolsVisible
     *
     * @return boolean
     */
    public boolean getLabels() {
        return molPanel.isAtomSymbolsVisible();
    }

    /**
     * legacy method to set atomSymbolsVisible
     */
    public void setLabels(boolean showlabels) {
        molPanel.setAtomSymbolsVisible(showlabels);
    }

    public boolean getAtomNumbersVisible() {
        return isAtomNumbersVisible();
    }

    public boolean isGrinv() {
        return isGrinvVisible();
    }

    public void setGrinv(boolean enabled) {
        setGrinvVisible(enabled);
    }

    // swing helpers

    /**
     * Create a menu labeled from a propertyName.
     *
     * @param propertyName
     *     The name of the property in the messages resource.
     */
    public static JMenu createMenu(ResourceBundle resource, String propertyName) {
        return SwingUtil.createMenu(resource, propertyName);
    }

    /**
     * Initialize a button from a propertyName.
     *
     * @param propertyName
     *     The name of the property in the resource bundle.
     */
    public static void initButton(AbstractButton button, ResourceBundle resource, String propertyName) {
        SwingUtil.initButton(button, resource, propertyName);
    }

    /**
     * Initialize an Action object from a propertyName.
     *
     * @param propertyName
     *     The name of the property in the resource bundle.
     */
    public static void initAction(Action action, ResourceBundle resource, String propertyName, KeyStroke defaultAccel) {
        SwingUtil.initAction(action, resource, propertyName, defaultAccel);
    }

    /**
     * Sets the top level container.
     */
    public void setTopLevelContainer(Container container) {
        // The field is static, so this replaces the container for every pane.
        topLevelContainer = container;
    }

    public Container getTopLevelContainer() {
        return topLevelContainer;
    }

    public boolean getReadGlobalGUIProperties() {
        // Returns the same flag as getSaveGlobalGUIProperties; there is no separate read setting.
        return getSaveGlobalGUIProperties();
    }

    public boolean getSaveGlobalGUIProperties() {
        // Returns false before init.
        return molPanel != null && molPanel.getSaveGlobalGUIProperties();
    }

    public void setGlobalGUIProperties(MPropertyContainer props) {
        molPanel.setGlobalGUIProperties(props);
    }

    /**
     * Enables or disables this pane and the molecule panel.
     */
    @Override
    public void setEnabled(boolean value) {
        // Keeps the panel's enabled state matched to this pane's. componentShown relies on this to
        // re-apply the state.
        super.setEnabled(value);
        molPanel.setEnabled(value);
    }

    public abstract void doPaste();

    public synchronized void setRgroupsVisible(boolean arg0) {
        molPanel.setRgroupsVisible(arg0);
    }

    public boolean isRgroupsVisible() {
        return molPanel.isRgroupsVisible();
    }

    public boolean isPrintEnabled() {
        return molPanel.isPrintEnabled();
    }

    public void setPrintEnabled(boolean printEnabled) {
        molPanel.setPrintEnabled(printEnabled);
    }

    /**
     * One instance is added to the panel and passes each of its action events to the outside
     * listeners in the order they were added.
     */
    private class MarvinActionListener implements ActionListener, Serializable {

        /**
         * An ArrayList, so duplicates are kept and removal takes the first match.
         */
        private List<ActionListener> listeners = new ArrayList<ActionListener>();

        public int size() {
            return listeners.size();
        }

        public void add(ActionListener alis) {
            listeners.add(alis);
        }

        public void remove(ActionListener alis) {
            listeners.remove(alis);
        }

        public void actionPerformed(ActionEvent ae) {
            ActionEvent fwAe = ae;
            // Events from the panel are re-sent with this forwarding object as their source.
            // Events from any other source are passed on unchanged.
            if (ae.getSource() == molPanel) {
                fwAe = new ActionEvent(this, ae.getID(), ae.getActionCommand(), ae.getModifiers());
            }

            // The size is read again on each pass, so a listener added during dispatch is also
            // called for the current event.
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).actionPerformed(fwAe);
            }
        }
    }

}
