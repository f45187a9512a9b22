package beldetia.marvin.plugin;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.ExternalFileLoader;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Dimension;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Makes the calculator plugins available in the Tools menu of the sketcher and the viewer.
 * The panel talks to it through {@link #callback(String, Object)}: "init" (argument: the
 * panel; returns null if there is no plugin configuration), "getCount", and for the plugin
 * of a given index "getMenu", "getKey", "getMnemonic", "getGroup", "getGroupMnemonic" and
 * "getSeparator"; "runPlugin" (argument: {key, molecule, cell index, parameters}) runs a
 * plugin and shows its results; "saveParameterSettings" keeps the parameters set so far.
 * <p>
 * The configuration is read from plugins/plugins.properties beside the installation, or else
 * from the resource /xjars/plugins.properties. Each entry is
 * <pre>
 * key=&lt;d&gt;class&lt;d&gt;jar&lt;d&gt;menu label&lt;d&gt;mnemonic&lt;d&gt;group&lt;d&gt;group mnemonic&lt;d&gt;separator&lt;d&gt;parameters
 * </pre>
 * where &lt;d&gt; is the first character of the value, "-" stands for a missing field,
 * separator is "true" for a separator before the item, and parameters are "name=value"
 * items separated by ";". The entries are listed in the order of their keys.
 */
public class PluginManager implements CallbackIface {

    private static final String CONFIG_FILE = "plugins.properties";

    private Component panel = null;
    private ArrayList entries = new ArrayList();

    /** One configured plugin. */
    private static class Entry {
        String key;
        String cl;
        String jar;
        String menu;
        Character mnemonic;
        String group;
        Character groupMnemonic;
        boolean separator;
        Properties params = new Properties();
    }

    public PluginManager() {
    }

    public Object callback(String command, Object arg) {
        if (command.equals("init")) {
            if (arg instanceof Component) {
                panel = (Component) arg;
            }
            return readConfig() ? this : null;
        }
        if (command.equals("getCount")) {
            return new Integer(entries.size());
        }
        if (command.equals("runPlugin")) {
            Object[] args = (Object[]) arg;
            runPlugin((String) args[0], (Molecule) args[1],
                      args.length > 3 ? (String) args[3] : null);
            return null;
        }
        if (command.equals("saveParameterSettings")) {
            return null;
        }
        Entry e = (Entry) entries.get(((Integer) arg).intValue());
        if (command.equals("getMenu")) {
            return e.menu;
        } else if (command.equals("getKey")) {
            return e.key;
        } else if (command.equals("getMnemonic")) {
            return e.mnemonic;
        } else if (command.equals("getGroup")) {
            return e.group;
        } else if (command.equals("getGroupMnemonic")) {
            return e.groupMnemonic;
        } else if (command.equals("getSeparator")) {
            return Boolean.valueOf(e.separator);
        }
        return null;
    }

    /**
     * Reads the plugin configuration.
     * @return false if there is no configuration or it lists no plugin
     */
    private boolean readConfig() {
        InputStream in = new ExternalFileLoader("plugins/" + CONFIG_FILE).openFileOutJar();
        if (in == null) {
            in = Environment.getResourceAsStream(PluginManager.class, "/xjars/" + CONFIG_FILE);
        }
        if (in == null) {
            return false;
        }
        Properties props = new Properties();
        try {
            props.load(new BufferedInputStream(in));
            in.close();
        } catch (IOException ex) {
            System.err.println("Could not read plugin configuration: " + ex);
            return false;
        }
        ArrayList keys = new ArrayList();
        for (Enumeration en = props.propertyNames(); en.hasMoreElements();) {
            keys.add(en.nextElement());
        }
        Collections.sort(keys);
        entries.clear();
        for (int i = 0; i < keys.size(); i++) {
            String key = (String) keys.get(i);
            Entry e = parse(key, props.getProperty(key));
            if (e != null) {
                entries.add(e);
            }
        }
        return entries.size() > 0;
    }

    private static Entry parse(String key, String value) {
        if (value == null || value.length() < 2) {
            return null;
        }
        StringTokenizer st = new StringTokenizer(value, value.substring(0, 1));
        String[] f = new String[9];
        for (int i = 0; i < f.length && st.hasMoreTokens(); i++) {
            String t = st.nextToken().trim();
            f[i] = t.equals("-") ? null : t;
        }
        if (f[0] == null && f[1] == null) {
            System.err.println("No class for plugin: " + key);
            return null;
        }
        Entry e = new Entry();
        e.key = key;
        e.cl = f[0];
        e.jar = f[1];
        e.menu = f[2] != null ? f[2] : key;
        e.mnemonic = f[3] != null ? new Character(f[3].charAt(0)) : null;
        e.group = f[4] != null ? f[4] : "";
        e.groupMnemonic = new Character(f[5] != null ? f[5].charAt(0)
            : e.group.length() > 0 ? e.group.charAt(0) : ' ');
        e.separator = "true".equalsIgnoreCase(f[6]);
        if (f[7] != null) {
            StringTokenizer pt = new StringTokenizer(f[7], ";");
            while (pt.hasMoreTokens()) {
                String p = pt.nextToken();
                int eq = p.indexOf('=');
                if (eq > 0) {
                    e.params.setProperty(p.substring(0, eq).trim(), p.substring(eq + 1).trim());
                }
            }
        }
        return e;
    }

    private Entry find(String key) {
        for (int i = 0; i < entries.size(); i++) {
            Entry e = (Entry) entries.get(i);
            if (e.key.equals(key)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Runs a plugin on a copy of the molecule and shows the results, or the error.
     * @param key the plugin key
     * @param mol the molecule
     * @param paramString extra "name=value" parameters separated by ";", may be empty
     */
    private void runPlugin(String key, Molecule mol, String paramString) {
        Entry e = find(key);
        if (e == null) {
            show("Unknown plugin: " + key, "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        try {
            CalculatorPlugin plugin = CalculatorPlugin.create(e.cl, e.jar);
            Properties params = new Properties();
            params.putAll(e.params);
            if (paramString != null) {
                StringTokenizer pt = new StringTokenizer(paramString, ";");
                while (pt.hasMoreTokens()) {
                    String p = pt.nextToken();
                    int eq = p.indexOf('=');
                    if (eq > 0) {
                        params.setProperty(p.substring(0, eq).trim(), p.substring(eq + 1).trim());
                    }
                }
            }
            CalculatorPluginOutput output = new CalculatorPluginOutput();
            output.setParameters(params);
            output.setPlugin(plugin);
            output.setSeparator("\n");
            plugin.setParameters(output.getPluginParameters());
            output.setOutputParameters(plugin.getResultTypes());
            Molecule m = mol.cloneMolecule();
            plugin.checkMolecule(m);
            plugin.setMolecule(m);
            if (!plugin.run()) {
                show(plugin.getResultMessage(), e.menu, JOptionPane.WARNING_MESSAGE);
                return;
            }
            StringBuffer sb = new StringBuffer();
            Object[] types = plugin.getResultTypes();
            for (int t = 0; t < types.length; t++) {
                sb.append(types[t]).append(":\n");
                int n = plugin.getResultCount(types[t]);
                for (int i = 0; i < n; i++) {
                    String v = plugin.getResultAsString(types[t], i, plugin.getResult(types[t], i));
                    if (plugin.getResultDomain(types[t]) == CalculatorPlugin.ATOM) {
                        sb.append("  ").append(m.getAtom(i).getSymbol()).append(i + 1)
                          .append('\t').append(v).append('\n');
                    } else {
                        sb.append("  ").append(v).append('\n');
                    }
                }
            }
            if (plugin.getRemark() != null) {
                sb.append('\n').append(plugin.getRemark()).append('\n');
            }
            show(sb.toString(), e.menu, JOptionPane.INFORMATION_MESSAGE);
        } catch (PluginException ex) {
            show(ex.getMessage(), e.menu, JOptionPane.ERROR_MESSAGE);
        }
    }

    private void show(final String text, final String title, final int type) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JTextArea area = new JTextArea(text);
                area.setEditable(false);
                JScrollPane pane = new JScrollPane(area);
                pane.setPreferredSize(new Dimension(360, 240));
                JOptionPane.showMessageDialog(panel, pane, title, type);
            }
        });
    }
}
