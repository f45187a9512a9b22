/*
 * Pairs one ActionSet with named configurations kept in insertion order. The ActionSet is written
 * as a whole object and the configurations as a count followed by each configuration's own data.
 * clone shares the ActionSet reference and reassigns the configuration map from Utils.clone.
 */
package beldetia.marvin.uif.builder.impl.action;

import beldetia.marvin.uif.builder.impl.config.Configuration;
import beldetia.marvin.uif.util.PublicCloneable;
import beldetia.marvin.uif.util.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.LinkedHashMap;

public class Module implements PublicCloneable<Module>, Externalizable {

    private static final long serialVersionUID = 0L;

    private ActionSet actionSet;

    private LinkedHashMap<String, Configuration> configurations;

    public Module() {
        this(null, null);
    }

    /**
     * Either argument may be null. A null configuration just leaves the map empty.
     */
    public Module(ActionSet actionSet, Configuration configuration) {
        this.actionSet = actionSet;
        this.configurations = new LinkedHashMap<String, Configuration>(3);
        if (configuration != null) {
            addConfiguration(configuration);
        }
    }

    public ActionSet getActionSet() {
        return actionSet;
    }

    public void setActionSet(ActionSet actionSet) {
        this.actionSet = actionSet;
    }

    /**
     * Keys by the configuration's ID. Reusing an ID replaces the value but keeps the key's
     * original position in the LinkedHashMap.
     */
    public void addConfiguration(Configuration conf) {
        configurations.put(conf.getID(), conf);
    }

    public String[] getConfigurationIDs() {
        return configurations.keySet().toArray(
                new String[configurations.keySet().size()]);
    }

    public Configuration getConfiguration(String id) {
        return configurations.get(id);
    }

    /**
     * Reads the ActionSet through readObject, so a null written by writeExternal comes back as
     * null. Configurations are added to whatever the map already holds.
     */
    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
        actionSet = (ActionSet) in.readObject();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            Configuration ctxt = new Configuration();
            ctxt.readExternal(in);
            addConfiguration(ctxt);
        }
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(actionSet);
        out.writeInt(configurations.size());
        for (Configuration ctxt : configurations.values()) {
            ctxt.writeExternal(out);
        }
    }

    public int hashCode() {
        return Utils.hash(actionSet, configurations);
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof Module))
            return false;
        Module module = (Module) obj;
        return Utils.equals(actionSet, module.actionSet)
                && Utils.equals(configurations, module.configurations);
    }

    /**
     * super.clone copies fields shallowly, so the copy keeps the same ActionSet instance. Returns
     * null if super.clone throws CloneNotSupportedException.
     */
    public Module clone() {
        Module copy;
        try {
            copy = (Module) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
        copy.configurations = Utils.clone(configurations);
        return copy;
    }

}
