/*
 * Holds an ordered list of configurations together with the id of the active one. Equality covers
 * both, and serialization writes the active id and then the list.
 */
package beldetia.marvin.uif.builder.impl.config;

import beldetia.marvin.uif.util.SerialUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

public class CustomizationInfo implements Externalizable {

	private static final long serialVersionUID = 0;

	private List<Configuration> configurations;
	private String active;

	public CustomizationInfo() {
		this(null);
	}
	
	public CustomizationInfo(String active) {
		this.active = active;
		// The list starts empty for both constructors, so configurations can be added at once.
		configurations = new ArrayList<Configuration>(3);
	}

	public String getActive() {
		return active;
	}
	
	public void setActive(String active) {
		this.active = active;
	}
	
	public void addConfiguration(Configuration conf) {
		configurations.add(conf);
	}
	
	/**
	 * Returns a new array on each call; changing it does not change this info.
	 */
	public Configuration[] getConfigurations() {
		return configurations.toArray(new Configuration[configurations.size()]);
	}
	
	/**
	 * Hashes only the list; equals also compares it, so equal infos share a hash.
	 */
	public int hashCode() {
		return configurations.hashCode();
	}
	
	public boolean equals(Object o) {
		if (!(o instanceof CustomizationInfo)) {
			return false;
		}
		CustomizationInfo other = (CustomizationInfo) o;
		return (active == other.active || (active != null && active.equals(other.active))) &&
			configurations.equals(other.configurations);
	}

    /**
     * Reads the active id before the list, matching the order writeExternal writes them.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        active = SerialUtils.readString(in);
        configurations = SerialUtils.readList(in, Configuration.class);
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        SerialUtils.writeString(out, active);
        SerialUtils.writeCollection(out, configurations);
    }

}
