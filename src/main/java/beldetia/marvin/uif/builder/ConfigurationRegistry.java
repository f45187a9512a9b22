/*
 * Loads UI configuration objects from class-path resources and keeps them in one shared instance.
 * A path is first resolved against the requesting class's package. Each resource is tried as a
 * serialized object at path plus ".ser", and parsed with ObjectParser if that fails. Modules,
 * action sets and configurations are cached per resolved path. getRegistry, getConfiguration and
 * getActionUI hand out clones, and every public entry point is synchronized on the instance.
 */
package beldetia.marvin.uif.builder;

import beldetia.marvin.uif.builder.impl.action.ActionSet;
import beldetia.marvin.uif.builder.impl.action.Module;
import beldetia.marvin.uif.builder.impl.config.Configuration;
import beldetia.marvin.uif.builder.parser.ObjectParser;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.module.ConfigurationException;
import beldetia.marvin.uif.module.ModuleConfiguration;
import beldetia.marvin.uif.module.support.DefaultGUIRegistry;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.SAXException;

final class ConfigurationRegistry {

    private static final Logger logger = Logger.getLogger(ConfigurationRegistry.class.getName());
    
    private static final ConfigurationRegistry INSTANCE = new ConfigurationRegistry();

    /**
     * Keys are resolved paths. A key mapped to null records that neither a serialized nor a
     * parsable resource was found, so the lookup is not repeated.
     */
    private Map<String, Module> modules;
    private Map<String, ActionSet> actions;
    private Map<String, Configuration> configurations;
    private Map<String, GUIRegistry> registries;

    /**
     * Both flags are read from system properties in clear(). disableSerialization skips all ".ser"
     * lookups, and debug turns logged read failures into RuntimeExceptions.
     */
    private boolean disableSerialization;
    private boolean debug;

    

    public static ConfigurationRegistry getInstance() {
        return INSTANCE;
    }


    ConfigurationRegistry() {
        clear();
    }


    /**
     * Looks in the registries map first, then for "<name>.ser", and otherwise builds a fresh
     * DefaultGUIRegistry from the configuration at the same path.
     */
    public synchronized GUIRegistry getRegistry(Class<?> type, String path) throws ConfigurationException {
        String name = resolveName(type, path);
        ClassLoader loader = type != null ? type.getClassLoader() : null;
        GUIRegistry registry = registries.get(name);
        if (registry == null) {
            registry = (GUIRegistry) readSerializedObject(loader, name+".ser");
            if (registry == null) {
                Configuration conf = getActionUI(type, path);
                registry = new DefaultGUIRegistry(conf.getID());
                conf.configure(registry);
            }
        }
        return (GUIRegistry) registry.clone();
    }


    /**
     * The action set is resolved against the same type and loaded on top of the module; if no
     * action set resource exists, nothing is added.
     */
    public synchronized ModuleConfiguration getConfiguration(Class<?> type, String path, String actionSet) throws ConfigurationException {
        DefaultModuleConfiguration conf = (DefaultModuleConfiguration) getConfiguration(type, path);
        if (actionSet != null) {
            ActionSet actions = getActionSet(type, actionSet);
            if (actions != null) {
                conf.load(new Module(actions, null));
            }
        }
        return conf;
    }


    /**
     * Returns null when the path has neither a serialized nor a parsable module. The
     * configuration's path is the resource's directory, and it loads a clone of the cached module.
     */
    public synchronized ModuleConfiguration getConfiguration(Class<?> type, String path) throws ConfigurationException {
        path = resolveName(type, path);

        ClassLoader loader = type != null ? type.getClassLoader() : null;
        ensureExists(loader, path, Module.class, modules);
        Module module = modules.get(path);
        if (module == null) {
            return null;
        }
        DefaultModuleConfiguration conf = new DefaultModuleConfiguration();
        conf.setPath(getPath(path));
        conf.load(module.clone());
        return conf;
    }


    /**
     * Drops every cache and reads the two flags again; Boolean.getBoolean is true only when the
     * property equals "true", ignoring case.
     */
    public synchronized void clear() {
        modules = new HashMap<String, Module>();
        configurations = new HashMap<String, Configuration>();
        actions = new HashMap<String, ActionSet>(3);
        registries = new HashMap<String, GUIRegistry>(3);

        disableSerialization = Boolean.getBoolean("beldetia.marvin.uif.builder.ConfigurationRegistry.disableSerialization");
        debug = Boolean.getBoolean("beldetia.marvin.uif.builder.ConfigurationRegistry.debug");
    }


    /**
     * With a null type, resolveName returns the path unchanged, so it must already be a full
     * resource path, leading slash included, read through the system class loader.
     */
    synchronized Module getModule(String path) throws ConfigurationException {
        path = resolveName(null, path);
        ensureExists(null, path, Module.class, modules);
        return modules.get(path);
    }


    synchronized ActionSet getActionSet(Class<?> type, String path) throws ConfigurationException {
        path = resolveName(type, path);
        ensureExists(type != null ? type.getClassLoader() : null, path, ActionSet.class, actions);
        return actions.get(path);
    }


    synchronized Configuration getActionUI(Class<?> type, String path) throws ConfigurationException {
        path = resolveName(type, path);

        ensureExists(type != null ? type.getClassLoader() : null, path, Configuration.class, configurations);
        Configuration configuration = configurations.get(path);
        return configuration != null ? configuration.clone() : null;
    }


    /**
     * Caches null results too. A ".ser" holding another type makes type.cast throw a
     * ClassCastException that is not wrapped, unlike in parse.
     */
    private <E> void ensureExists(ClassLoader loader, String path, Class<E> type, Map<String, E> map) throws ConfigurationException {
        if (map.containsKey(path)) {
            return;
        }

        E e = type.cast(readSerializedObject(loader, path+".ser"));
        if (e == null) {
            e = parse(loader, path, type);
        }

        map.put(path, e);
    }

    
    /**
     * Returns null when the resource is absent; parser failures and results of the wrong type
     * become ConfigurationExceptions.
     */
    private <E> E parse(ClassLoader loader, String path, Class<E> type) throws ConfigurationException {
        InputStream in = getInputStream(loader, path);
        if (in == null) {
            return null;
        }
        try {
            return type.cast(ObjectParser.parse(new BufferedInputStream(in), null));
        } catch (ClassCastException e) {
            throw new ConfigurationException(e);
        } catch (SAXException e) {
            throw new ConfigurationException(e);
        } catch (IOException e) {
            throw new ConfigurationException(e);
        }
    }


    /**
     * For example, "a/b/menus.xml" gives "a/b"; a path without a slash is returned whole.
     */
    private static String getPath(String path) {
        int i = path.lastIndexOf('/');
        if (i == -1) {
            return path;
        } else {
            return path.substring(0, i);
        }
    }


    /**
     * A relative path is prefixed with the package of the type, using the component type for
     * arrays: type a.b.Widget with "menus.xml" gives "a/b/menus.xml". "/x/menus.xml" loses its
     * leading slash to become "x/menus.xml". A class in the default package, a null type or a null
     * path leaves the path unchanged.
     */
    private static String resolveName(Class<?> type, String path) {
        if (path == null || type == null) {
            return path;
        }
        if (!path.startsWith("/")) {
            Class<?> resolver = type;
            while (resolver.isArray()) {
                resolver = resolver.getComponentType();
            }

            String typeName = resolver.getName();
            int i = typeName.lastIndexOf('.');
            if (i != -1) {
                path = typeName.substring(0, i).replace('.', '/')+"/"+path;
            }
        } else {
            path = path.substring(1);
        }
        return path;
    }


    private static InputStream getInputStream(ClassLoader loader, String path) {
        return loader != null ? loader.getResourceAsStream(path) : ClassLoader.getSystemResourceAsStream(path);
    }


    /**
     * Returns null when serialization is disabled, the resource is missing or reading fails after
     * logging; in debug mode a failure throws instead. The stream is closed in finally, and errors
     * from close are ignored.
     */
    private Object readSerializedObject(ClassLoader loader, String path) {
        if (disableSerialization) {
            return null;
        }

        Object obj = null;
        InputStream in = getInputStream(loader, path);
        if (in == null) {
            return null;
        }
        ObjectInputStream input = null;
        try {
            input = new ObjectInputStream(in);
            obj = input.readObject();
        } catch (IOException e) {
            handleException(e);
        } catch (ClassNotFoundException e) {
            handleException(e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }        
        return obj;
    }


    private void handleException(Exception e) {
        logger.log(Level.WARNING, e.getMessage(), e);
        if (debug) {
            throw new RuntimeException(e);
        }
    }
}
