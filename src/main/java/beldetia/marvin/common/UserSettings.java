/*
 * Keeps the user's sketcher and viewer settings as string key/value pairs in three layers, read in
 * order: transient values set for the running session, persistent values loaded from a properties
 * file in the user's dot folder, and the built-in defaults. The constructor loads the file at
 * once, and save writes back only the persistent layer, so transient values are lost when the
 * program ends. Every change goes through setProperty, which fires a property change event
 * carrying the effective old and new values. The typed getters and setters convert between text
 * and numbers, booleans, colors, fonts and files, and fall back to a fixed default when stored
 * text does not parse.
 */
package beldetia.marvin.common;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.text.ColorParser;
import beldetia.util.DotfileUtil;

import java.awt.Color;
import java.awt.Font;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The user settings of the sketcher and the viewer: display options, working directories,
 * recent files and so on. The persistent settings are saved in a file in the user's
 * settings directory; the transient ones live only while the program runs. A setting that is
 * not set has its default value.
 */
public class UserSettings {
    /** The default settings file name. */
    public static final String DEFAULT_FILE_NAME = "marvin.properties";

    /**
     * Lowest layer of getProperty; it is filled only in the static block and is never written by
     * save. The numeric and color getters also carry their own literal fallback, which should
     * equal the value here (for example "0.4" for atomsize). Otherwise a missing setting and a
     * malformed one would give different results.
     */
    private static final Properties DEFAULTS = new Properties();

    static {
        DEFAULTS.put("clean2dOpts", "");
        DEFAULTS.put("clean3dOpts", "");
        DEFAULTS.put("copyAsFormat", "mrv");
        DEFAULTS.put("defaultSaveFormat", "mrv");
        DEFAULTS.put("downWedge", "mdl");
        DEFAULTS.put("loadSaveLocation", "lastUsedLocation");
        DEFAULTS.put("rLogicVisible", "false");
        DEFAULTS.put("sketchAnyBond", "auto");
        DEFAULTS.put("viewAnyBond", "auto");
        DEFAULTS.put("sketchCarbonVisibility", "inChain");
        DEFAULTS.put("viewCarbonVisibility", "inChain");
        DEFAULTS.put("sketchColorScheme", "cpk");
        DEFAULTS.put("viewColorScheme", "cpk");
        DEFAULTS.put("sketchImplicitH", "heteroterm");
        DEFAULTS.put("viewImplicitH", "heteroterm");
        DEFAULTS.put("sketchLigandOrderVisibility", "showOnlyWithDefinition");
        DEFAULTS.put("viewLigandOrderVisibility", "showOnlyWithDefinition");
        DEFAULTS.put("sketchRendering2d", "wireframe");
        DEFAULTS.put("sketchRendering3d", "ballstick");
        DEFAULTS.put("viewRendering2d", "wireframe");
        DEFAULTS.put("viewRendering3d", "ballstick");
        DEFAULTS.put("viewNavMode2d", "rotZ");
        DEFAULTS.put("viewNavMode3d", "rot3d");
        DEFAULTS.put("terminalBondDeletionStyle", "withAtom");
        DEFAULTS.put("checkerConfigFileName", "checker.xml");
        DEFAULTS.put("chiralitySupport", "off");
        DEFAULTS.put("absLabelVisible", "false");
        DEFAULTS.put("atomsize", "0.4");
        DEFAULTS.put("ballRadius", "0.5");
        DEFAULTS.put("bondSpacing", "0.18");
        DEFAULTS.put("stickThickness", "0.1");
        DEFAULTS.put("wireThickness", "0.064");
        DEFAULTS.put("sketchArrowHeadLength", "0.8");
        DEFAULTS.put("sketchArrowHeadWidth", "0.5");
        DEFAULTS.put("sketchArrowTailLength", "0.0");
        DEFAULTS.put("sketchArrowTailWidth", "0.0");
        DEFAULTS.put("aromatizeMethod", "2");
        DEFAULTS.put("atomMappingMethod", "0");
        DEFAULTS.put("fogFactor", "33");
        DEFAULTS.put("viewLayout", "0");
        DEFAULTS.put("sketchRecentFileListSize", "4");
        DEFAULTS.put("viewRecentFileListSize", "4");
        DEFAULTS.put("saveGUIPropertiesInMRV", "false");
        DEFAULTS.put("saveLoadZoomFactorToMRV", "false");
        DEFAULTS.put("autoCheckStructure", "false");
        DEFAULTS.put("automaticFog", "true");
        DEFAULTS.put("bondDraggedAlong", "true");
        DEFAULTS.put("cleanHOption", "false");
        DEFAULTS.put("lonePairsAutoCalc", "true");
        DEFAULTS.put("valenceErrorVisible", "true");
        DEFAULTS.put("valenceErrorVisibleInView", "false");
        DEFAULTS.put("validateSgroupsAtCreation", "true");
        DEFAULTS.put("ezVisible", "false");
        DEFAULTS.put("atomPropertiesVisible", "false");
        DEFAULTS.put("sketchMolbg2d", "#ffffff");
        DEFAULTS.put("sketchMolbg3d", "#000000");
        DEFAULTS.put("viewMolbg2d", "#ffffff");
        DEFAULTS.put("viewMolbg3d", "#000000");
        DEFAULTS.put("atomFont", "SansSerif-PLAIN-12");
    }

    /**
     * Name of the settings file, resolved under the user's dot folder by getFile; it is fixed for
     * the life of the instance.
     */
    private final String fileName;
    /**
     * Values read from and written to the settings file. Setting a key here through setProperty
     * removes it from transientProps, and the reverse also holds.
     */
    private final Properties persistent = new Properties();
    /**
     * Session-only values; they shadow the persistent ones in getProperty and are never saved.
     */
    private final Properties transientProps = new Properties();
    /**
     * Sends each setProperty call to the registered listeners, with this settings object as the
     * event source.
     */
    private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
    /**
     * Panels registered with addOwner, kept free of duplicates by equals.
     */
    private final List<MolPanel> owners = new ArrayList<MolPanel>();

    /** Creates the settings stored in the default file, and loads them. */
    public UserSettings() {
        this(DEFAULT_FILE_NAME);
    }

    /**
     * Creates the settings stored in the given file of the user's settings directory, and loads
     * them.
     * @param fileName the file name
     */
    public UserSettings(String fileName) {
        // The name must be stored before load runs, because load needs it to find the file.
        this.fileName = fileName;
        load();
    }

    private File getFile() {
        // Both load and save resolve the file here, so they read and write the same file; a null
        // result makes both of them do nothing.
        return DotfileUtil.getDotFile("/" + fileName);
    }

    private void load() {
        // Under an applet no file is read, so only the defaults apply until values are set.
        if (Environment.APPLET) {
            return;
        }
        try {
            File f = getFile();
            // A missing file is not an error: the persistent layer stays empty and the defaults
            // apply.
            if (f != null && f.isFile()) {
                InputStream in = new FileInputStream(f);
                try {
                    persistent.load(in);
                } finally {
                    // Closing in finally releases the file even when Properties.load throws.
                    in.close();
                }
            }
        } catch (IOException ex) {
            // unreadable settings file: the defaults are used
        } catch (SecurityException ex) {
            // no file access: the defaults are used
        }
    }

    /**
     * Saves the persistent settings into the settings file.
     * @param comment the comment written at the top of the file
     * @throws IOException if the file cannot be written
     */
    public void save(String comment) throws IOException {
        // Nothing is written under an applet, matching load, which reads nothing there.
        if (Environment.APPLET) {
            return;
        }
        File f = getFile();
        if (f == null) {
            return;
        }
        // The parent folders are created first because FileOutputStream cannot create a file in a
        // missing folder. The result of mkdirs is not checked, so if it fails, the
        // FileOutputStream constructor throws instead.
        File dir = f.getParentFile();
        if (dir != null && !dir.isDirectory()) {
            dir.mkdirs();
        }
        OutputStream os = new FileOutputStream(f);
        try {
            // Only the persistent layer is stored, so transient values and defaults never reach
            // the file; the comment becomes a header comment line in the file.
            persistent.store(os, comment);
        } finally {
            os.close();
        }
    }

    /** Registers a panel that uses these settings. */
    public void addOwner(MolPanel p) {
        // A panel that is already registered (compared by equals) is not added again, so one
        // removeOwner call is enough to unregister it.
        if (!owners.contains(p)) {
            owners.add(p);
        }
    }

    /** Unregisters a panel. */
    public void removeOwner(MolPanel p) {
        owners.remove(p);
    }

    /**
     * Listeners get one event per setProperty call, with the setting key as the property name.
     */
    public void addPropertyChangeListener(PropertyChangeListener l) {
        changes.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        changes.removePropertyChangeListener(l);
    }

    /**
     * Returns a setting: the transient value, the persistent value or the default, or null.
     */
    public String getProperty(String key) {
        // Transient values win over persistent ones, and persistent ones win over defaults; a key
        // found in none of the three gives null. Example: with transient fogFactor "50" and
        // persistent "40", the result is "50". After the transient value is removed it is "40",
        // and after both are removed it is the default "33".
        String v = transientProps.getProperty(key);
        if (v == null) {
            v = persistent.getProperty(key);
        }
        return v != null ? v : DEFAULTS.getProperty(key);
    }

    /** Returns the default value of a setting, or null. */
    public String getDefaultProperty(String key) {
        return DEFAULTS.getProperty(key);
    }

    /** Sets a persistent setting; null removes it. */
    public void setProperty(String key, String value) {
        setProperty(key, value, true);
    }

    /**
     * Sets a setting; null removes it.
     * @param key        the name
     * @param value      the value
     * @param persistent true to save it in the settings file, false to keep it while running
     */
    public void setProperty(String key, String value, boolean persistent) {
        // The old value is the effective one taken from all three layers, not only the layer being
        // changed, so listeners see what getProperty returned before the call.
        String old = getProperty(key);
        Properties p = persistent ? this.persistent : transientProps;
        // Null removes the key only from the chosen layer. Clearing a persistent value therefore
        // leaves any transient value in force, and when neither remains the effective value falls
        // back to the default.
        if (value == null) {
            p.remove(key);
        } else {
            // The key is then dropped from the other layer so that the new value is the one
            // getProperty returns. Setting a transient value this way also removes the persistent
            // value, so the next save leaves it out.
            p.setProperty(key, value);
            (persistent ? transientProps : this.persistent).remove(key);
        }
        // The new value is read back through getProperty, so a removal reports the value now in
        // effect, possibly the default. PropertyChangeSupport sends no event when the old and new
        // values are equal and non-null.
        changes.firePropertyChange(key, old, getProperty(key));
    }

    /** Removes all the persistent and transient settings. */
    public void removeAllProperty() {
        // Both layers are emptied without firing change events, so listeners are not told that
        // settings fell back to the defaults. The file changes only on the next save.
        persistent.clear();
        transientProps.clear();
    }

    /** Returns all the set values (persistent and transient). */
    public Map<String, String> getPropertyMap() {
        // The persistent values go in first and the transient ones overwrite them, so for a key
        // set in both the transient value wins, as in getProperty; defaults are not included.
        Map<String, String> m = getPropertyMap("persistent");
        m.putAll(getPropertyMap("transient"));
        return m;
    }

    /**
     * Returns the set values of a kind.
     * @param kind "persistent" or "transient"
     */
    public Map<String, String> getPropertyMap(String kind) {
        // Any kind other than "transient", null included, selects the persistent layer.
        Properties p = "transient".equals(kind) ? transientProps : persistent;
        Map<String, String> m = new HashMap<String, String>();
        // stringPropertyNames lists only entries whose key and value are both strings. Each call
        // builds a new map, so changing the returned map does not change the settings.
        for (String k : p.stringPropertyNames()) {
            m.put(k, p.getProperty(k));
        }
        return m;
    }

    /**
     * Gives def for null or for text that does not parse as a number; Double.parseDouble ignores
     * surrounding whitespace by itself.
     */
    private static double getDouble(String s, double def) {
        try {
            return s != null ? Double.parseDouble(s) : def;
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    /**
     * Integer.parseInt rejects surrounding blanks, hence the trim. Example: " 12 " gives 12, while
     * "12.5" gives def.
     */
    private static int getInt(String s, int def) {
        try {
            return s != null ? Integer.parseInt(s.trim()) : def;
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    /**
     * Null falls back to the default text, and if parsing throws IllegalArgumentException the
     * default text is parsed instead. The default strings passed in must therefore be ones
     * ColorParser accepts.
     */
    private static Color getColor(String s, String def) {
        try {
            return ColorParser.parseColor(s != null ? s : def);
        } catch (IllegalArgumentException ex) {
            return ColorParser.parseColor(def);
        }
    }

    /**
     * Font.decode reads the family-STYLE-size form written by setAtomFont, such as the default
     * "SansSerif-PLAIN-12".
     */
    public Font getAtomFont() {
        return Font.decode(getProperty("atomFont"));
    }

    public void setAtomFont(Font f) {
        // Builds the style word that Font.decode accepts; for example, a bold italic 14-point
        // Serif font is stored as "Serif-BOLDITALIC-14".
        String style = f.isBold() ? (f.isItalic() ? "BOLDITALIC" : "BOLD") : (f.isItalic() ? "ITALIC" : "PLAIN");
        setProperty("atomFont", f.getFamily() + "-" + style + "-" + f.getSize());
    }

    /**
     * Reads the keys prefix0 to prefix(size-1) and skips missing or empty ones, so the list can be
     * shorter than size and has no gaps.
     */
    private List<String> getRecentFileList(String prefix, int size) {
        List<String> l = new ArrayList<String>();
        for (int i = 0; i < size; ++i) {
            String f = getProperty(prefix + i);
            if (f != null && f.length() > 0) {
                l.add(f);
            }
        }
        return l;
    }

    private void addToRecentFileList(String prefix, int size, File file) {
        // Ten slots are read whatever the current size, so entries kept from a larger earlier size
        // are seen here and then dropped below.
        List<String> l = getRecentFileList(prefix, 10);
        String path = file.getAbsolutePath();
        // Any earlier entry with the same absolute path is removed first, so reopening a file
        // moves it to the top instead of listing it twice. List.remove drops only the first
        // occurrence.
        l.remove(path);
        l.add(0, path);
        // All ten slots are rewritten: slot i gets the i-th path while i is below both the list
        // length and size, and null otherwise, which removes the key. Example: with size 4 and
        // list [a, b, c, d], adding c gives [c, a, b, d] in slots 0 to 3 and removes slots 4 to 9.
        // Each slot is a separate persistent setProperty call and fires its own event.
        for (int i = 0; i < 10; ++i) {
            setProperty(prefix + i, i < l.size() && i < size ? l.get(i) : null);
        }
    }

    /** Returns the recently opened files of the viewer, the most recent first. */
    public List<String> getViewRecentFileList() {
        // The current size setting limits how many slots are read, so lowering it hides older
        // entries without deleting them until the next add.
        return getRecentFileList("viewRecentFile", getViewRecentFileListSize());
    }

    /** Puts a file at the top of the viewer's recent files. */
    public void addToViewRecentFileList(File f) {
        addToRecentFileList("viewRecentFile", getViewRecentFileListSize(), f);
    }

    /** Puts a file at the top of the sketcher's recent files. */
    public void addToSketchRecentFileList(File f) {
        addToRecentFileList("sketchRecentFile", getSketchRecentFileListSize(), f);
    }

    public String getClean2dOpts() {
        return getProperty("clean2dOpts");
    }

    public void setClean2dOpts(String v) {
        setProperty("clean2dOpts", v);
    }

    public String getClean3dOpts() {
        return getProperty("clean3dOpts");
    }

    public void setClean3dOpts(String v) {
        setProperty("clean3dOpts", v);
    }

    public String getCopyAsFormat() {
        return getProperty("copyAsFormat");
    }

    public void setCopyAsFormat(String v) {
        setProperty("copyAsFormat", v);
    }

    public String getDefaultSaveFormat() {
        return getProperty("defaultSaveFormat");
    }

    public void setDefaultSaveFormat(String v) {
        setProperty("defaultSaveFormat", v);
    }

    public String getDownWedge() {
        return getProperty("downWedge");
    }

    public void setDownWedge(String v) {
        setProperty("downWedge", v);
    }

    public String getLoadSaveLocation() {
        return getProperty("loadSaveLocation");
    }

    public void setLoadSaveLocation(String v) {
        setProperty("loadSaveLocation", v);
    }

    /**
     * An unset or empty value gives null rather than a File for the current directory.
     */
    public File getLoadWorkingDir() {
        String d = getProperty("loadWorkingDir");
        return d != null && d.length() > 0 ? new File(d) : null;
    }

    public void setLoadWorkingDir(String v) {
        setProperty("loadWorkingDir", v);
    }

    public File getSketchLoadWorkingDir() {
        String d = getProperty("sketchLoadWorkingDir");
        return d != null && d.length() > 0 ? new File(d) : null;
    }

    public void setSketchLoadWorkingDir(String v) {
        setProperty("sketchLoadWorkingDir", v);
    }

    public File getSketchSaveWorkingDir() {
        String d = getProperty("sketchSaveWorkingDir");
        return d != null && d.length() > 0 ? new File(d) : null;
    }

    public void setSketchSaveWorkingDir(String v) {
        setProperty("sketchSaveWorkingDir", v);
    }

    public File getViewLoadWorkingDir() {
        String d = getProperty("viewLoadWorkingDir");
        return d != null && d.length() > 0 ? new File(d) : null;
    }

    public void setViewLoadWorkingDir(String v) {
        setProperty("viewLoadWorkingDir", v);
    }

    public File getViewSaveWorkingDir() {
        String d = getProperty("viewSaveWorkingDir");
        return d != null && d.length() > 0 ? new File(d) : null;
    }

    public void setViewSaveWorkingDir(String v) {
        setProperty("viewSaveWorkingDir", v);
    }

    public String getRLogicVisible() {
        return getProperty("rLogicVisible");
    }

    public void setRLogicVisible(String v) {
        setProperty("rLogicVisible", v);
    }

    public String getSketchAnyBond() {
        return getProperty("sketchAnyBond");
    }

    public void setSketchAnyBond(String v) {
        setProperty("sketchAnyBond", v);
    }

    public String getViewAnyBond() {
        return getProperty("viewAnyBond");
    }

    public void setViewAnyBond(String v) {
        setProperty("viewAnyBond", v);
    }

    public String getSketchCarbonVisibility() {
        return getProperty("sketchCarbonVisibility");
    }

    public void setSketchCarbonVisibility(String v) {
        setProperty("sketchCarbonVisibility", v);
    }

    public String getViewCarbonVisibility() {
        return getProperty("viewCarbonVisibility");
    }

    public void setViewCarbonVisibility(String v) {
        setProperty("viewCarbonVisibility", v);
    }

    public String getSketchColorScheme() {
        return getProperty("sketchColorScheme");
    }

    public void setSketchColorScheme(String v) {
        setProperty("sketchColorScheme", v);
    }

    public String getViewColorScheme() {
        return getProperty("viewColorScheme");
    }

    public void setViewColorScheme(String v) {
        setProperty("viewColorScheme", v);
    }

    public String getSketchImplicitH() {
        return getProperty("sketchImplicitH");
    }

    public void setSketchImplicitH(String v) {
        setProperty("sketchImplicitH", v);
    }

    public String getViewImplicitH() {
        return getProperty("viewImplicitH");
    }

    public void setViewImplicitH(String v) {
        setProperty("viewImplicitH", v);
    }

    public String getSketchLigandOrderVisibility() {
        return getProperty("sketchLigandOrderVisibility");
    }

    public void setSketchLigandOrderVisibility(String v) {
        setProperty("sketchLigandOrderVisibility", v);
    }

    public String getViewLigandOrderVisibility() {
        return getProperty("viewLigandOrderVisibility");
    }

    public void setViewLigandOrderVisibility(String v) {
        setProperty("viewLigandOrderVisibility", v);
    }

    public String getSketchRendering2d() {
        return getProperty("sketchRendering2d");
    }

    public void setSketchRendering2d(String v) {
        setProperty("sketchRendering2d", v);
    }

    public String getSketchRendering3d() {
        return getProperty("sketchRendering3d");
    }

    public void setSketchRendering3d(String v) {
        setProperty("sketchRendering3d", v);
    }

    public String getViewRendering2d() {
        return getProperty("viewRendering2d");
    }

    public void setViewRendering2d(String v) {
        setProperty("viewRendering2d", v);
    }

    public String getViewRendering3d() {
        return getProperty("viewRendering3d");
    }

    public void setViewRendering3d(String v) {
        setProperty("viewRendering3d", v);
    }

    public String getViewNavmode2d() {
        return getProperty("viewNavMode2d");
    }

    public void setViewNavmode2d(String v) {
        setProperty("viewNavMode2d", v);
    }

    public String getViewNavmode3d() {
        return getProperty("viewNavMode3d");
    }

    public void setViewNavmode3d(String v) {
        setProperty("viewNavMode3d", v);
    }

    public String getTerminalBondDeletionStyle() {
        return getProperty("terminalBondDeletionStyle");
    }

    public void setTerminalBondDeletionStyle(String v) {
        setProperty("terminalBondDeletionStyle", v);
    }

    public String getCheckerConfigFileName() {
        return getProperty("checkerConfigFileName");
    }

    public void setCheckerConfigFileName(String v) {
        setProperty("checkerConfigFileName", v);
    }

    public void setChiralitySupport(String v) {
        setProperty("chiralitySupport", v);
    }

    public void setAbsoluteLabelVisible(String v) {
        setProperty("absLabelVisible", v);
    }

    /**
     * The literal 0.4 is used only when the stored text does not parse; an unset key already
     * yields the DEFAULTS value through getProperty.
     */
    public double getAtomSize() {
        return getDouble(getProperty("atomsize"), 0.4);
    }

    public void setAtomSize(double v) {
        // String.valueOf writes text that getDouble parses back, for example 0.4 as "0.4".
        setProperty("atomsize", String.valueOf(v));
    }

    public double getBallRadius() {
        return getDouble(getProperty("ballRadius"), 0.5);
    }

    public void setBallRadius(double v) {
        setProperty("ballRadius", String.valueOf(v));
    }

    public double getBondSpacing() {
        return getDouble(getProperty("bondSpacing"), 0.18);
    }

    public void setBondSpacing(double v) {
        setProperty("bondSpacing", String.valueOf(v));
    }

    public double getStickThickness() {
        return getDouble(getProperty("stickThickness"), 0.1);
    }

    public void setStickThickness(double v) {
        setProperty("stickThickness", String.valueOf(v));
    }

    public double getWireThickness() {
        return getDouble(getProperty("wireThickness"), 0.064);
    }

    public void setWireThickness(double v) {
        setProperty("wireThickness", String.valueOf(v));
    }

    public double getSketchArrowHeadLength() {
        return getDouble(getProperty("sketchArrowHeadLength"), 0.8);
    }

    public void setSketchArrowHeadLength(double v) {
        setProperty("sketchArrowHeadLength", String.valueOf(v));
    }

    /**
     * This boxed overload unboxes its argument, so a null Double throws NullPointerException
     * before anything is stored.
     */
    public void setSketchArrowHeadLength(Double v) {
        setSketchArrowHeadLength(v.doubleValue());
    }

    public double getSketchArrowHeadWidth() {
        return getDouble(getProperty("sketchArrowHeadWidth"), 0.5);
    }

    public void setSketchArrowHeadWidth(double v) {
        setProperty("sketchArrowHeadWidth", String.valueOf(v));
    }

    public void setSketchArrowHeadWidth(Double v) {
        setSketchArrowHeadWidth(v.doubleValue());
    }

    public double getSketchArrowTailLength() {
        return getDouble(getProperty("sketchArrowTailLength"), 0.0);
    }

    public void setSketchArrowTailLength(double v) {
        setProperty("sketchArrowTailLength", String.valueOf(v));
    }

    public void setSketchArrowTailLength(Double v) {
        setSketchArrowTailLength(v.doubleValue());
    }

    public double getSketchArrowTailWidth() {
        return getDouble(getProperty("sketchArrowTailWidth"), 0.0);
    }

    public void setSketchArrowTailWidth(double v) {
        setProperty("sketchArrowTailWidth", String.valueOf(v));
    }

    public void setSketchArrowTailWidth(Double v) {
        setSketchArrowTailWidth(v.doubleValue());
    }

    /**
     * Integer settings follow the same rule: the literal default applies only when the stored text
     * is not an integer, such as "2.0".
     */
    public int getAromatizeMethod() {
        return getInt(getProperty("aromatizeMethod"), 2);
    }

    public void setAromatizeMethod(int v) {
        setProperty("aromatizeMethod", String.valueOf(v));
    }

    public int getAtomMappingMethod() {
        return getInt(getProperty("atomMappingMethod"), 0);
    }

    public void setAtomMappingMethod(int v) {
        setProperty("atomMappingMethod", String.valueOf(v));
    }

    public int getFogFactor() {
        return getInt(getProperty("fogFactor"), 33);
    }

    public void setFogFactor(int v) {
        setProperty("fogFactor", String.valueOf(v));
    }

    public int getViewLayout() {
        return getInt(getProperty("viewLayout"), 0);
    }

    public void setViewLayout(int v) {
        setProperty("viewLayout", String.valueOf(v));
    }

    /**
     * addToSketchRecentFileList reads this to cap how many recent files are kept; at most ten
     * slots are ever written, whatever the value.
     */
    public int getSketchRecentFileListSize() {
        return getInt(getProperty("sketchRecentFileListSize"), 4);
    }

    public void setSketchRecentFileListSize(int v) {
        setProperty("sketchRecentFileListSize", String.valueOf(v));
    }

    public int getViewRecentFileListSize() {
        return getInt(getProperty("viewRecentFileListSize"), 4);
    }

    public void setViewRecentFileListSize(int v) {
        setProperty("viewRecentFileListSize", String.valueOf(v));
    }

    /**
     * Boolean.valueOf gives true only for "true" in any letter case. Any other stored text,
     * malformed text included, gives false rather than the default.
     */
    public boolean getSaveGUIPropertiesInMRV() {
        return Boolean.valueOf(getProperty("saveGUIPropertiesInMRV")).booleanValue();
    }

    public void setSaveGUIPropertiesInMRV(boolean v) {
        setProperty("saveGUIPropertiesInMRV", String.valueOf(v));
    }

    public boolean getSaveLoadZoomFactorToMRV() {
        return Boolean.valueOf(getProperty("saveLoadZoomFactorToMRV")).booleanValue();
    }

    public void setSaveLoadZoomFactorToMRV(boolean v) {
        setProperty("saveLoadZoomFactorToMRV", String.valueOf(v));
    }

    public boolean isAutoCheckStructure() {
        return Boolean.valueOf(getProperty("autoCheckStructure")).booleanValue();
    }

    public void setAutoCheckStructure(boolean v) {
        setProperty("autoCheckStructure", String.valueOf(v));
    }

    /**
     * The default here is "true", but a stored value other than "true" (in any case) reads as
     * false.
     */
    public boolean isAutomaticFogEnabled() {
        return Boolean.valueOf(getProperty("automaticFog")).booleanValue();
    }

    public void setAutomaticFogEnabled(boolean v) {
        setProperty("automaticFog", String.valueOf(v));
    }

    public boolean isBondDraggedAlong() {
        return Boolean.valueOf(getProperty("bondDraggedAlong")).booleanValue();
    }

    public void setBondDraggedAlong(boolean v) {
        setProperty("bondDraggedAlong", String.valueOf(v));
    }

    public boolean isCleanHOptionEnabled() {
        return Boolean.valueOf(getProperty("cleanHOption")).booleanValue();
    }

    public void setCleanHOption(boolean v) {
        setProperty("cleanHOption", String.valueOf(v));
    }

    public boolean isLonePairAutoCalc() {
        return Boolean.valueOf(getProperty("lonePairsAutoCalc")).booleanValue();
    }

    public void setLonePairAutoCalc(boolean v) {
        setProperty("lonePairsAutoCalc", String.valueOf(v));
    }

    public boolean isValenceErrorVisible() {
        return Boolean.valueOf(getProperty("valenceErrorVisible")).booleanValue();
    }

    public void setValenceErrorVisible(boolean v) {
        setProperty("valenceErrorVisible", String.valueOf(v));
    }

    public boolean isValenceErrorVisibleInView() {
        return Boolean.valueOf(getProperty("valenceErrorVisibleInView")).booleanValue();
    }

    public void setValenceErrorVisibleInView(boolean v) {
        setProperty("valenceErrorVisibleInView", String.valueOf(v));
    }

    public boolean isvalidateSgroupsAtCreation() {
        return Boolean.valueOf(getProperty("validateSgroupsAtCreation")).booleanValue();
    }

    public void setvalidateSgroupsAtCreation(boolean v) {
        setProperty("validateSgroupsAtCreation", String.valueOf(v));
    }

    public void setEZVisible(boolean v) {
        setProperty("ezVisible", String.valueOf(v));
    }

    public void setAtomPropertiesVisible(boolean v) {
        setProperty("atomPropertiesVisible", String.valueOf(v));
    }

    /**
     * A missing or unparseable color falls back to the default text given here, which matches the
     * DEFAULTS entry.
     */
    public Color getSketchMolbg2d() {
        return getColor(getProperty("sketchMolbg2d"), "#ffffff");
    }

    /**
     * The color is stored in ColorParser's text form; as a persistent setting it reaches the file
     * on the next save.
     */
    public void setSketchMolbg2d(Color v) {
        setProperty("sketchMolbg2d", ColorParser.toString(v));
    }

    public Color getSketchMolbg3d() {
        return getColor(getProperty("sketchMolbg3d"), "#000000");
    }

    public void setSketchMolbg3d(Color v) {
        setProperty("sketchMolbg3d", ColorParser.toString(v));
    }

    public Color getViewMolbg2d() {
        return getColor(getProperty("viewMolbg2d"), "#ffffff");
    }

    public void setViewMolbg2d(Color v) {
        setProperty("viewMolbg2d", ColorParser.toString(v));
    }

    public Color getViewMolbg3d() {
        return getColor(getProperty("viewMolbg3d"), "#000000");
    }

    public void setViewMolbg3d(Color v) {
        setProperty("viewMolbg3d", ColorParser.toString(v));
    }
}
