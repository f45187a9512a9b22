/*
 * Holds a module's GUI definitions in four maps keyed by registry id and builds GUIRegistry
 * objects from them on demand. Parsed Configurations from load calls are merged per id.
 * getRegistryDefaults turns one into a cached base registry, cloning its parent's base first.
 * getRegistry clones that base into a working copy and applies any pending customization read by
 * loadConfiguration or importConfiguration. The first checkInit call, made by most public methods,
 * creates the registry maps and ends the loading phase; after that, every load overload except
 * load(Module) throws IllegalStateException. Saving and exporting write working copies as
 * differences from their base, or in serialized form.
 */
package beldetia.marvin.uif.builder;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.manager.ActionManager;
import beldetia.marvin.uif.builder.impl.action.ActionSet;
import beldetia.marvin.uif.builder.impl.action.Module;
import beldetia.marvin.uif.builder.impl.action.ShortcutsInfo;
import beldetia.marvin.uif.builder.impl.config.Configuration;
import beldetia.marvin.uif.builder.impl.config.CustomizationInfo;
import beldetia.marvin.uif.builder.impl.config.RegistryComparator;
import beldetia.marvin.uif.builder.parser.ObjectParser;
import beldetia.marvin.uif.builder.parser.ObjectReader;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.module.ConfigurationException;
import beldetia.marvin.uif.module.Configurer;
import beldetia.marvin.uif.module.ModuleConfiguration;
import beldetia.marvin.uif.module.support.DefaultGUIRegistry;
import beldetia.marvin.uif.shortcut.ShortcutManager;
import beldetia.marvin.uif.util.Utils;
import beldetia.marvin.uif.util.bean.Model;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

/**
 *
 * Default implementation of ModuleConfiguration interface using standard marvin.uif.builder framework.
 */
public class DefaultModuleConfiguration extends Model implements ModuleConfiguration {
    /**
     * Prefix of ids made by generateID, followed by the lowest free number.
     */
    private static final String CUSTOM_ID_PREFIX = "custom-";
    /**
     * Version written ahead of serialized registries; on import, version 1 selects the
     * readExternal path into a DefaultGUIRegistry.
     */
    private static final short MY_MAGIC_VERSION = 1;

    /**
     * Directory prefix used to resolve include paths that do not start with a slash; while null,
     * such includes stay unresolved.
     */
    private String path;
    /**
     * Working copies handed out by getRegistry, keyed by id; null until checkInit, which is how
     * isInitialized tells that the loading phase is over.
     */
    private LinkedHashMap<String, GUIRegistry> registries;
    /**
     * Base registries built from configurations or added as defaults; working copies are cloned
     * from these and compared against them on save.
     */
    private Map<String, GUIRegistry> registryDefaults;
    /**
     * Parsed definitions merged from loaded modules, kept in insertion order so getRegistryIDs
     * lists them in load order.
     */
    private Map<String, Configuration> configurations;
    /**
     * Customizations not yet applied to a working copy; an entry is removed once createActiveCopy
     * applies it.
     */
    private Map<String, Configuration> customizations;
    /**
     * Id of the active registry; may be null, and checkInit sets it to default if that id exists.
     */
    private String active;
    /**
     * Actions and shortcuts merged from every loaded module.
     */
    private ActionSet actionSet;

    /**
     * Loads the module at once but does not end the loading phase, so more definitions can still
     * be added.
     */
    public DefaultModuleConfiguration(Module module) {
        init();

        load(module);
    }

    public DefaultModuleConfiguration(URL url) throws ConfigurationException {
        init();

        load(url);
    }

    public DefaultModuleConfiguration(InputStream stream) throws ConfigurationException {
        init();

        load(stream);
    }

    /**
     * Empty configuration; definitions are added through the load methods before any registry is
     * used.
     */
    public DefaultModuleConfiguration() {
        init();
    }

    /**
     * Creates only the maps needed while loading; the registry maps stay null so checkState still
     * allows loads.
     */
    private void init() {
        configurations = new LinkedHashMap<String, Configuration>(3);
        actionSet = new ActionSet();
        customizations = new HashMap<String, Configuration>(3);
    }

    /**
     * Runs its body once, switching the object from loading to use; synchronized so concurrent
     * first calls do not each create maps.
     */
    private synchronized void checkInit() {
        if (isInitialized()) {
            return; // nothing to do
        }
        registries = new LinkedHashMap<String, GUIRegistry>(3);
        registryDefaults = new LinkedHashMap<String, GUIRegistry>(3);

        // Both maps must be set before this call because hasRegistry itself calls checkInit; the
        // nested call then returns at once instead of recursing.
        if (active == null && hasRegistry("default")) {
            active = "default";
        }
    }

    /**
     * Builds a registry for an id that exists only as a customization, such as one added by
     * importConfiguration.
     */
    private GUIRegistry createCustomRegistry(String id) {
        return createRegistryImpl(id, getCustomization(id));
    }

    private GUIRegistry createRegistryFromConfiguraiton(String id) {
        return createRegistryImpl(id, getConfiguration(id));
    }

    /**
     * A configuration with a parent starts from a clone of the parent's base registry, which
     * getRegistryDefaults builds first if needed, so chains of parents resolve recursively; the
     * clone then takes this configuration's id and parent id. Without a parent it starts from an
     * empty DefaultGUIRegistry. The configuration's entries are applied last.
     */
    private GUIRegistry createRegistryImpl(String id, Configuration conf) {
        GUIRegistry uiObj;

        if (conf.getParent() != null) {
            uiObj = (GUIRegistry) getRegistryDefaults(conf.getParent()).clone();
            uiObj.setParentID(conf.getParent());
            uiObj.setID(conf.getID());
        } else {
            uiObj = new DefaultGUIRegistry(id);
        }

        conf.configure(uiObj);

        return uiObj;
    }

    /**
     * Loads actionUI definition from input stream
     *
     * @param istr
     * @throws ConfigurationException
     */
    public void load(InputStream istr) throws ConfigurationException {
        load(istr, null);
    }

    /**
     * Loads actionUI definition with resource bundle from input stream
     *
     * @param istr
     * @throws ConfigurationException
     */
    public void load(InputStream istr, ResourceBundle resBundle) throws ConfigurationException {
        checkState();

        try {
            // The stream is buffered before parsing; any failure, including a parsed object that
            // is not a Module, is wrapped in ConfigurationException.
            Module m = (Module) ObjectParser.parse(new BufferedInputStream(istr), resBundle);
            load(m);
        } catch (Exception ex) {
            throw new ConfigurationException(ex);
        }
    }

    /**
     * Loads actionUI definition from file
     *
     * @param file
     * @throws ConfigurationException
     */
    public void load(File file) throws ConfigurationException {
        checkState();
        load(file, null);
    }

    /**
     * Loads actionUI definition with resource bundle from file
     *
     * @param file
     * @throws ConfigurationException
     */
    public void load(File file, ResourceBundle resBundle) throws ConfigurationException {
        checkState();
        try {
            load(new FileInputStream(file), resBundle);
        } catch (FileNotFoundException ex) {
            throw new ConfigurationException(ex);
        }
    }

    /**
     * Loads action UI definition from URL
     *
     * @param url
     * @throws ConfigurationException
     */
    public void load(URL url) throws ConfigurationException {
        load(url, null);
    }

    /**
     * Loads actionUI definition with resource bundle from URL
     *
     * @param url
     * @throws ConfigurationException
     */
    public void load(URL url, ResourceBundle resBundle) throws ConfigurationException {
        checkState();
        try {
            // Failures opening the URL become ConfigurationException; parse failures are already
            // wrapped by the stream overload.
            load(url.openStream(), resBundle);
        } catch (IOException ex) {
            throw new ConfigurationException(ex);
        }
    }

    /**
     * Merges a module: its action set is added to the shared one, and each configuration is added
     * to an existing one with the same id or stored as new. A null id is stored under default.
     * This overload does not check the loading phase.
     */
    public void load(Module mod) {
        if (mod.getActionSet() != null) {
            actionSet.add(mod.getActionSet());
        }

        String[] ids = mod.getConfigurationIDs();
        for (int i = 0; i < ids.length; i++) {
            String convertId = convertID(ids[i]);

            Configuration c = getConfiguration(convertId);
            if (c != null) {
                c.add(mod.getConfiguration(ids[i]));
            } else {
                configurations.put(convertId, mod.getConfiguration(ids[i]));

            }
        }
    }

    private Configuration getCustomization(String id) {
        return customizations.get(id);
    }

    private Configuration getConfiguration(String id) {
        return getConfiguration(id, true);
    }

    /**
     * With resolve true, a configuration that names an include path but has no entries yet is
     * filled from that resource on first lookup and keeps the entries, so later lookups skip
     * loading. An absolute path such as /a/b.xml stays /a/b.xml; a relative one such as menu.xml
     * with path ui becomes /ui/menu.xml. A relative path with no path set only logs an error and
     * returns the configuration unresolved; a load failure logs and throws RuntimeException.
     */
    private Configuration getConfiguration(String id, boolean resolve) {
        Configuration c = configurations.get(id);
        if (c == null) {
            return c;
        }
        if (c.getIncludePath() != null && !c.hasEntries() && resolve) {
            String incl = c.getIncludePath();
            String resorcePath;
            if (incl.startsWith("/")) {
                resorcePath = incl.substring(1);
            } else {
                if (path == null) {
                    System.err.println("Cannot resolve relative resource id " + incl);
                    return c;
                }
                resorcePath = path + "/" + incl;
            }
            try {
                resorcePath = "/" + resorcePath;
                c.add(ConfigurationRegistry.getInstance().getActionUI(this.getClass(), resorcePath));
            } catch (ConfigurationException ex) {
                System.err.println("Failed to load configuration from " + resorcePath);
                throw new RuntimeException(ex);
            }
        }
        return c;
    }

    /**
     * Reads saved customizations. Each one whose working copy already exists is applied at once;
     * the rest wait in customizations until getRegistry builds that copy. The saved active id is
     * then set. The stream is closed whether or not parsing succeeds, and any failure is rethrown
     * as IOException with the cause attached.
     */
    public void loadConfiguration(InputStream is) throws IOException {
        try {
            checkInit();
            CustomizationInfo conf = (CustomizationInfo) ObjectParser.parse(is, null);

            Configuration[] cs = conf.getConfigurations();
            for (int i = 0; i < cs.length; i++) {
                Configuration c = cs[i];
                if (isRegistryInitialized(c.getID())) {
                    c.configure(getRegistry(c.getID()));
                } else {
                    customizations.put(c.getID(), c);
                }
            }

            setActive(conf.getActive());
        } catch (Exception ex) {
            IOException iox = new IOException("Configuration loading failed!");
            iox.initCause(ex);

            throw iox;
        } finally {
            Utils.close(is);
        }
    }

    /**
     * Writes the active id, with null written as default, and one Configuration per registry id.
     * For a pending customization that is the customization as read; for a working copy it is the
     * differences from its base, found by RegistryComparator. Ids that have only a base or a
     * definition write nothing. The stream is closed afterwards.
     */
    public void saveConfiguration(OutputStream ostr) throws IOException {
        CustomizationInfo conf = new CustomizationInfo();
        conf.setActive(convertID(getActive()));
        String[] keys = getRegistryIDs();
        for (int i = 0; i < keys.length; i++) {
            Configuration cc = createConfiguration(keys[i]);
            if (cc != null) {
                conf.addConfiguration(cc);
            }
        }

        try {
            ObjectReader.write(conf, ostr);
        } catch (Exception ex) {
            IOException iox = new IOException("Configuration writing failed!");
            iox.initCause(ex);

            throw iox;
        } finally {
            Utils.close(ostr);
        }
    }

    private Configuration createConfiguration(String id) {
        if (customizations.containsKey(id)) {
            return customizations.get(id);
        }

        if (registries.containsKey(id)) {
            RegistryComparator rc = new RegistryComparator(getParentRegistry(id), getRegistry(id));
            return rc.compare();
        }

        return null;
    }

    /**
     * Writes one registry. With serialize set it writes the versioned binary form of the working
     * copy; otherwise it writes an XML customization holding the differences and display name.
     * Unknown ids throw IllegalArgumentException.
     */
    public void exportConfiguration(OutputStream ostr, String id, boolean serialize) throws IOException {
        checkInit();
        if (!hasRegistry(id)) {
            throw new IllegalArgumentException("Invalid registry id: " + id + ".");
        }

        if (serialize) {
            serializeConfiguration(ostr, id);
        } else {
            exportConfiguration(ostr, id);
        }
    }

    private void serializeConfiguration(OutputStream ostr, String id) throws IOException {
        ObjectOutputStream oos = null;

        try {
            // The version header lets deserializedConfiguration choose how to read the data back;
            // getRegistry builds the working copy if it does not exist yet.
            oos = new ObjectOutputStream(new Utils.VersionedOutputStream(ostr, MY_MAGIC_VERSION));
            ((GUIRegistry) getRegistry(id)).writeExternal(oos);
        } finally {
            Utils.close(oos);
        }
    }

    private void exportConfiguration(OutputStream ostr, String id) throws IOException {
        try {
            CustomizationInfo conf = new CustomizationInfo(id);

            Configuration cc = createConfiguration(id);
            cc.setDisplayName(getRegistryName(id));
            conf.addConfiguration(cc);
            ObjectReader.write(conf, ostr);
        } catch (TransformerException ex) {
            IOException iox = new IOException("Configuration export failed!");
            iox.initCause(ex);

            throw iox;
        } finally {
            Utils.close(ostr);
        }
    }

    /**
     * Adds a registry read from a stream under a fresh custom id and returns that id.
     */
    public String importConfiguration(InputStream istr, boolean serialized) throws IOException {
        checkInit();
        if (serialized) {
            return deserializedConfiguration(istr);
        } else {
            return importConfiguration(istr);
        }
    }

    /**
     * Version 1 data is read into a new DefaultGUIRegistry through readExternal; any other version
     * is read as a serialized object.
     */
    private String deserializedConfiguration(InputStream istr) throws IOException {
        GUIRegistry gr = null;
        Utils.VersionedInputStream vin = new Utils.VersionedInputStream(istr);
        if (vin.getVersion() == 1) {
            gr = new DefaultGUIRegistry();
        }

        ObjectInputStream ois = new ObjectInputStream(vin);

        try {
            if (gr != null) {
                gr.readExternal(ois);
            } else {
                gr = (GUIRegistry) ois.readObject();
            }
        } catch (ClassNotFoundException ex) {
            IOException iox = new IOException("Configuration import failed!\n" + ex.getMessage());
            iox.initCause(ex);

            throw iox;
        } finally {
            Utils.close(ois);
            Utils.close(vin);
        }
        // The imported registry never keeps its own id: it gets the next free custom id, is
        // reparented to default when its parent is unknown here, and gets a numbered display name
        // if its name is taken. It is then added as a working copy.
        String id = generateID();
        if (!hasRegistry(gr.getParentID())) {
            gr.setParentID("default");
        }

        gr.setID(id);
        if (collectNames().contains(gr.getDisplayName())) {
            gr.setDisplayName(generateName(gr.getDisplayName()));
        }

        addRegistry(gr, false);
        return id;
    }

    /**
     * Takes only the first configuration of the document. One without a parent must name an
     * existing registry, which becomes its parent; otherwise null is returned and nothing is
     * added. The result is stored as a pending customization under a new id, so its registry is
     * only built by getRegistry.
     */
    private String importConfiguration(InputStream istr) throws IOException {
        try {
            CustomizationInfo conf = (CustomizationInfo) ObjectParser.parse(istr, null);
            Configuration defConf = conf.getConfigurations()[0];
            String id = generateID();

            if (defConf.getParent() == null) {
                if (!hasRegistry(defConf.getID())) {
                    return null;
                }
                defConf.setParent(defConf.getID());
            }

            defConf.setID(id);
            if (collectNames().contains(defConf.getDisplayName())) {
                defConf.setDisplayName(generateName(defConf.getDisplayName()));
            }

            customizations.put(id, defConf);
            return id;
        } catch (SAXException ex) {
            IOException iox = new IOException("Configuration import failed!\n" + ex.getMessage());
            iox.initCause(ex);

            throw iox;
        } finally {
            Utils.close(istr);
        }
    }

    /**
     * Walks up parent ids from a working copy until it finds an id with a base registry. For
     * custom-1 copied from custom-0, which was copied from default, it returns the base of
     * default.
     */
    private GUIRegistry getParentRegistry(String id) {
        if (getRegistryDefaults(id) != null) {
            return getRegistryDefaults(id);
        }
        return getParentRegistry(((GUIRegistry) getRegistry(id)).getParentID());
    }

    /**
     * Wraps the given registry in a new ActionManager and installs the merged actions into it,
     * passing along the configurers.
     */
    public ActionRegistry createActions(ActionRegistry ar, Configurer[] confs) {
        ActionManager am = new ActionManager(ar);
        actionSet.installActions(am, confs);
        return am;
    }

    /**
     * Returns a new manager on every call, filled with the shortcuts of all loaded modules.
     */
    public ShortcutManager createShortcutManager() {
        ShortcutManager sm = new ShortcutManager();
        actionSet.installShortcuts(sm);
        return sm;
    }

    /**
     * Guards the load methods: once checkInit has run, definitions can no longer change.
     */
    private void checkState() {
        if (isInitialized()) {
            throw new IllegalStateException("Cannot load GUI definitions after initialization is done!");
        }
    }

    private boolean isInitialized() {
        return registries != null;
    }

    /**
     * Replaces every shortcut in the manager with those parsed from the stream; the manager is
     * cleared only after parsing succeeds. Errors on closing the stream are ignored.
     */
    public void loadShortcutConfiguration(ShortcutManager manager, InputStream istr) throws IOException {
        try {
            checkInit();
            ShortcutsInfo sinfo = (ShortcutsInfo) ObjectParser.parse(new BufferedInputStream(istr), null);
            manager.clear();
            sinfo.installShortcuts(manager);
        } catch (SAXException e) {
            IOException err = new IOException();
            err.initCause(e);
            throw err;
        } finally {
            try {
                istr.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Only transform failures become IOException; close errors are ignored.
     */
    public void saveShortcutConfiguration(ShortcutManager shortcuts, OutputStream os) throws IOException {
        ShortcutsInfo info = new ShortcutsInfo(shortcuts);
        try {
            ObjectReader.write(info, os);
        } catch (TransformerException ex) {
            IOException err = new IOException();
            err.initCause(ex);
            throw err;
        } finally {
            try {
                os.close();
            } catch (IOException e) {
            }
        }

    }

    /**
     * Stores a base registry, with a null id stored as default, replacing any existing one without
     * a check.
     */
    public void addRegistryDefaults(GUIRegistry uiObject) {
        checkInit();
        String id = convertID(uiObject.getID());
        registryDefaults.put(id, uiObject);
    }

    private String convertID(String id) {
        return id != null ? id : "default";
    }

    /**
     * Returns the GUIRegistry with the given id
     *
     * @return the GUIRegistry with the given id, or null if there is none
     */
    public GUIRegistry getRegistry(String id) {
        checkInit();
        // A null id means default.
        String strId = convertID(id);

        if (!hasRegistry(id)) {
            return null;
        }

        GUIRegistry ret = registries.get(strId);
        if (ret == null) {
            // The working copy is built on first request and cached in registries, so later calls
            // return the same object.
            ret = createActiveCopy(strId, true);
        }
        return ret;
    }

    /**
     * An id with no base registry is a custom one. Its registry is built from the pending
     * customization, which is then dropped because its entries are already in it. The result is
     * cloned so the base stays unchanged. With customize false, as from resetRegistry, a pending
     * customization is not applied and stays pending. The new copy replaces any earlier one in
     * registries.
     */
    private GUIRegistry createActiveCopy(String id, boolean customize) {
        GUIRegistry ret = getRegistryDefaults(id);

        if (ret == null) {
            ret = createCustomRegistry(id);
            //custom is applied
            customizations.remove(id);
        }

        ret = (GUIRegistry) ret.clone();
        Configuration c = getCustomization(id);
        if (c != null && customize) {
            c.configure(ret);
            //already applied
            customizations.remove(id);
        }

        registries.put(id, ret);

        return ret;
    }

    /**
     * Copies the working copy of source under the next free custom id, with source as its parent.
     */
    public GUIRegistry copyRegistry(String source) {
        String newID = generateID();
        return copyRegistry(source, newID);
    }

    /**
     * Returns custom-k for the smallest unused k: with custom-0 and custom-1 taken, it returns
     * custom-2.
     */
    private String generateID() {
        int k = 0;
        while (hasRegistry(CUSTOM_ID_PREFIX + k)) {
            k++;
        }

        return CUSTOM_ID_PREFIX + k;
    }

    /**
     * Numbering starts at 2: for prefix Default, with Default (2) taken, it returns Default (3).
     */
    private String generateName(String prefix) {
        Set names = collectNames();
        int k = 2;
        while (names.contains(prefix + " (" + k + ")")) {
            k++;
        }
        return prefix + " (" + k + ")";
    }

    private Set<String> collectNames() {
        String[] ids = getRegistryIDs();
        Set names = new HashSet<String>(ids.length);

        for (String id : ids) {
            names.add(getRegistryName(id));
        }
        return names;
    }

    /**
     * The clone is stored straight into registries and so has no base; getParentRegistry reaches
     * the source's base through its parent id.
     */
    private GUIRegistry copyRegistry(String source, String newId) {
        GUIRegistry clone = (GUIRegistry) getRegistry(source).clone();
        clone.setID(newId);
        clone.setParentID(source);
        registries.put(newId, clone);
        return clone;
    }

    /**
     * Builds the base from the configuration on first request and caches it, so later calls return
     * the same object.
     */
    public GUIRegistry getRegistryDefaults(String id) {
        checkInit();
        GUIRegistry ret = registryDefaults.get(id);
        if (ret == null && configurations.containsKey(id)) {
            ret = createRegistryFromConfiguraiton(id);
            registryDefaults.put(id, ret);
        }
        return ret;
    }

    /**
     * Lists each id once, in the order it is first found: definitions, then bases, then working
     * copies, then pending customizations.
     */
    public String[] getRegistryIDs() {
        checkInit();
        Set keys = new LinkedHashSet(configurations.keySet());
        keys.addAll(registryDefaults.keySet());
        keys.addAll(registries.keySet());
        keys.addAll(customizations.keySet());
        return (String[]) keys.toArray(new String[keys.size()]);
    }

    /**
     * Drops the id from all four maps; if it was active, active becomes null and listeners are
     * notified.
     */
    public void removeRegistry(String id) {
        checkInit();
        registryDefaults.remove(id);
        configurations.remove(id);
        customizations.remove(id);

        registries.remove(id);
        if (convertID(id).equals(getActive())) {
            setActive(null);
        }
    }

    /**
     * The first call may make default active through checkInit.
     */
    public String getActive() {
        checkInit();
        return active;
    }

    /**
     * Returns the active GUIRegistry
     *
     * @return the active GUIRegistry
     */
    public GUIRegistry getActiveRegistry() {
        checkInit();

        if (getActive() == null) {
            return null;
        }
        return getRegistry(convertID(getActive()));
    }

    /**
     * The value changes and events fire only when the new id differs from the current one, by
     * identity or by equals. The id is not checked against known registries. The second event
     * carries no values and only signals that the active registry changed.
     */
    public void setActive(String active) {
        if (active != getActive() && (active == null || !active.equals(getActive()))) {
            String oldAtive = getActive();
            this.active = active;
            firePropertyChange("active", oldAtive, getActive());
            firePropertyChange("activeRegistry", null, null);
        }
    }

    /**
     * Replaces the working copy with a fresh clone of its base, discarding its changes; pending
     * customizations are not applied.
     */
    public void resetRegistry(String id) {
        checkInit();
        String strId = convertID(id);
        // reset needs both defaults and an existing active copy
        if (getRegistryDefaults(strId) == null || !registries.containsKey(strId)) {
            return;
        }

        createActiveCopy(strId, false);
        if (strId.equals(getActive())) {
            // The active registry object has just been replaced, so listeners are notified.
            firePropertyChange("activeRegistry", null, null);
        }
    }

    /**
     * super.clone gives a shallow copy. The maps and action set are replaced with new ones holding
     * the same entries, so adding or removing ids in one object does not affect the other. The
     * GUIRegistry and Configuration objects stay shared.
     */
    @Override
    public Object clone() {
        DefaultModuleConfiguration n = (DefaultModuleConfiguration) super.clone();

        n.actionSet = new ActionSet();
        n.actionSet.add(actionSet);
        // registries is null before checkInit, so a copy made then also stays in the loading
        // phase.
        if (n.registries != null) {
            n.registries = new LinkedHashMap<String, GUIRegistry>(registries);
        }
        if (registryDefaults != null) {
            n.registryDefaults = new LinkedHashMap<String, GUIRegistry>(registryDefaults);
        }
        if (customizations != null) {
            n.customizations = new HashMap<String, Configuration>(customizations);
        }
        n.configurations = new LinkedHashMap<String, Configuration>(configurations);
        return n;
    }

    /**
     * An id counts as present if any of the four maps holds it, whether or not its registry has
     * been built.
     */
    public boolean hasRegistry(String id) {
        checkInit();
        return registryDefaults.containsKey(id) || registries.containsKey(id) || configurations.containsKey(id) || customizations.containsKey(id);
    }

    private boolean isRegistryInitialized(String id) {
        return registries.containsKey(id);
    }

    /**
     * Takes the name from the most built form available: working copy, then base, then a named
     * customization, then the definition. It never builds a registry or loads an include for ids
     * without a working copy.
     */
    public String getRegistryName(String id) {
        checkInit();
        if (!hasRegistry(id)) {
            return null;
        }
        if (registries.containsKey(id)) {
            return getRegistry(id).getDisplayName();
        }

        if (registryDefaults.containsKey(id)) {
            return getRegistryDefaults(id).getDisplayName();

        }
        if (customizations.containsKey(id) && getCustomization(id).getDisplayName() != null) {
            return getCustomization(id).getDisplayName();
        }
        if (getConfiguration(id, false) != null) {
            return getConfiguration(id, false).getDisplayName();
        }

        return null;
    }

    /**
     * Fails for an id already known in any map. With isdefault the registry becomes a base that
     * others can be reset to; otherwise it is stored directly as a working copy with no base.
     */
    public void addRegistry(GUIRegistry defaults, boolean isdefault) throws IllegalArgumentException {
        checkInit();
        if (hasRegistry(defaults.getID())) {
            throw new IllegalArgumentException("Registry with id " + defaults.getID() + " is already exists");
        }
        if (isdefault) {
            addRegistryDefaults(defaults);
        } else {
            registries.put(convertID(defaults.getID()), defaults);
        }
    }

    /**
     * Must be set before the first lookup that resolves a relative include, because includes are
     * loaded lazily at that point.
     */
    public void setPath(String path) {
        this.path = path;
    }
}
