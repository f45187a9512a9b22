/*
 * A named GUI configuration with an optional parent id and include path, a display name, a
 * large-icon flag and an ordered list of entries. configure pushes the name and icon flag into a
 * GUIRegistry, then applies each entry in turn. add merges a second configuration into this one,
 * and clone gives a copy with its own entry list. Serialization writes and reads the fields in one
 * matching order.
 */
package beldetia.marvin.uif.builder.impl.config;

import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.util.PublicCloneable;
import beldetia.marvin.uif.util.SerialUtils;
import beldetia.marvin.uif.util.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Configuration implements PublicCloneable<Configuration>, Externalizable {

	private static final long serialVersionUID = 0;

	private String id;
	private String parentID;
	private String displayName;
	private String includePath;
	/**
	 * Boolean rather than boolean, so null means unset: configure then leaves the registry's
	 * setting alone, and add keeps this value.
	 */
	private Boolean largeIcons;
	private ArrayList<ConfigurationEntry> entries;

	/**
	 * Leaves entries null until readExternal assigns it.
	 */
	public Configuration() {
	}
	
	public Configuration(String id) {
		this(id, null, null);
	}

	public Configuration(String id, String parentID, String displayName) {
		this(id, parentID, displayName, null);
	}
	
	public Configuration(String id, String parentID, String displayName, String includePath) {
		this.id = id;
		this.displayName = displayName;
		this.parentID = parentID;
		this.includePath = includePath;
		this.entries = new ArrayList<ConfigurationEntry>(5);
	}
	
	/**
	 * Only a non-null name or icon flag from conf overrides this one's, and its entries are
	 * appended after these; id, parent and include path stay as they were. Example: with this name
	 * "A" and conf's name null but icon flag TRUE, the name stays "A" and the flag becomes TRUE.
	 * The entry objects themselves are shared, not copied.
	 */
	public void add(Configuration conf) {
		if (conf.displayName != null) {
			this.displayName = conf.displayName;
		}
		if (conf.largeIcons != null) {
			this.largeIcons = conf.largeIcons;
		}
		this.entries.addAll(conf.entries);
	}

	public void addEntry(ConfigurationEntry entry) {
		entries.add(entry);
	}
	
	public List<ConfigurationEntry> getEntries() {
		return Collections.unmodifiableList(entries);
	}
	
	public void configure(GUIRegistry registry) {
		if (displayName != null) {
			registry.setDisplayName(displayName);
		}
		if (largeIcons != null) {
			registry.setUseLargeIcons(largeIcons);
		}

		// Entries run in list order, so a later entry sees the registry as earlier ones left it;
		// for example, a modify entry can find a group that an earlier add entry inserted.
		for (ConfigurationEntry entry: entries) {
			entry.apply(registry);
		}
	}
	
	public String getID() {
		return id;
	}

	public void setID(String id) {
		this.id = id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getParent() {
		return parentID;
	}

	public void setParent(String parentID) {
		this.parentID = parentID;
	}

	public Boolean isLargeIcons() {
		return largeIcons;
	}

	public void setLargeIcons(Boolean largeIcons) {
		this.largeIcons = largeIcons;
	}

	public String getIncludePath() {
		return includePath;
	}

	public void setIncludePath(String includePath) {
		this.includePath = includePath;
	}

	public boolean hasEntries() {
		return !entries.isEmpty();
	}

	public Configuration clone() {
		try {
			// super.clone copies every field; a fresh entry list then lets the clone gain or lose
			// entries without touching this one, while the entry objects stay shared.
			Configuration clone = (Configuration) super.clone();
			clone.entries = new ArrayList<ConfigurationEntry>(entries);
			return clone;
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	/**
	 * Hashes only the id; equals also compares the id, so equal configurations share a hash.
	 */
	public int hashCode() {
		return id != null ? id.hashCode() : 0;
	}

	public boolean equals(Object o) {
		if (!(o instanceof Configuration)) {
			return false;
		}
		Configuration other = (Configuration) o;
		return (Utils.equals(id, other.id) && 
				Utils.equals(displayName, other.displayName) && 
				Utils.equals(parentID, other.parentID) && 
				Utils.equals(includePath, other.includePath) &&
				Utils.equals(largeIcons, other.largeIcons) &&
				Utils.equals(entries, other.entries) );
	}

    /**
     * Order must match writeExternal: id, display name, parent id, include path, icon flag,
     * entries.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        id = SerialUtils.readString(in);
        displayName = SerialUtils.readString(in);
        parentID = SerialUtils.readString(in);
        includePath = SerialUtils.readString(in);
        largeIcons = SerialUtils.readBoolean(in);
        entries = SerialUtils.readList(in, ConfigurationEntry.class);
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        SerialUtils.writeString(out, id);
        SerialUtils.writeString(out, displayName);
        SerialUtils.writeString(out, parentID);
        SerialUtils.writeString(out, includePath);
        SerialUtils.writeBoolean(out, largeIcons);
        SerialUtils.writeCollection(out, entries);
    }

}
