/*
 * A configuration entry that changes one existing item located by a slash path. It can set the
 * display name and icon in the item's display properties, its visibility, its button style when
 * the item is Styled, and the anchor, row and index when the item is a toolbar group. Every field
 * is optional: null leaves that property as it is.
 */
package beldetia.marvin.uif.builder.impl.config;

import beldetia.marvin.uif.model.DisplayProperties;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.Styled;
import beldetia.marvin.uif.model.ToolBarGroup;
import beldetia.marvin.uif.util.SerialUtils;
import beldetia.marvin.uif.util.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ModifyConfigurationEntry implements ConfigurationEntry, Externalizable {

	private static final long serialVersionUID = 0;

	/**
	 * Wrapper types are used so that null can mean "leave unchanged".
	 */
	private Boolean visible;
	private Integer style;
	private String path;
	private String name;
	private String icon;
	private String anchor;
	private Integer row;
	private Integer index;

	public ModifyConfigurationEntry(String path, String name, String icon, Boolean visible, Integer style,
									String anchor, Integer row, Integer index) {
		this.visible = visible;		
		this.style = style;
		this.path = path;
		this.name = name;
		this.icon = icon;

		this.anchor = anchor;
		this.row = row;
		this.index = index;
	}
	
	public ModifyConfigurationEntry() {
	}

	public String getIcon() {
		return icon;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public Integer getStyle() {
		return style;
	}

	public Boolean getVisible() {
		return visible;
	}
	
	public String getAnchor() {
		return anchor;
	}

	public Integer getRow() {
		return row;
	}

	public Integer getIndex() {
		return index;
	}

	public void apply(GUIRegistry registry) {
		Item item = MenuPathHelper.findItem(registry, path);
		// A path that does not resolve makes the entry do nothing.
		if (item == null) {
			return;
		}
		DisplayProperties dp = item.getDisplayProperties();
		// Name and icon are applied only when the item has display properties; the other changes
		// still go ahead without them.
		if (dp != null) {
			apply(dp);
		}
		if (visible != null) {
			item.setVisible(visible);
		}
		// A style given for an item that is not Styled is ignored.
		if (style != null && item instanceof Styled) {
			((Styled) item).setButtonStyle(style);
		}

		// Anchor, row and index affect only toolbar groups and are ignored for other items.
		if (item instanceof ToolBarGroup) {
			ToolBarGroup tgroup = (ToolBarGroup) item;
			if (anchor != null) {
				tgroup.setAnchor(anchor);
			}
			if (row != null) {
				tgroup.setRow(row);
			}
			if (index != null) {
				tgroup.setIndex(index);
			}
		}
	}
	
	private void apply(DisplayProperties dp) {
		if (getName() != null) {
			dp.setDisplayName(getName());
		}
		if (getIcon() != null) {
			dp.setIconPath(getIcon());
		}
	}
	
	/**
	 * Hashes only the path; equals compares the path along with every other field, so equal
	 * entries share a hash.
	 */
	public int hashCode() {
		return path != null ? path.hashCode() : 0;
	}
	
	public boolean equals(Object o) {
		if (!(o instanceof ModifyConfigurationEntry)) {
			return false;
		}
		ModifyConfigurationEntry other = (ModifyConfigurationEntry) o;
		return (Utils.equals(path, other.path) && 
				Utils.equals(style, other.style) &&
				Utils.equals(visible, other.visible) &&
				Utils.equals(name, other.name) &&
				Utils.equals(icon, other.icon)&&
				Utils.equals(anchor, other.anchor) &&
				Utils.equals(row, other.row) &&
				Utils.equals(index, other.index));		
	}

    /**
     * Fields are read in the exact order writeExternal writes them; changing one side alone would
     * shift every later field.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        visible = SerialUtils.readBoolean(in);
        style = SerialUtils.readInteger(in);
        path = SerialUtils.readString(in);
        name = SerialUtils.readString(in);
        icon = SerialUtils.readString(in);
        anchor = SerialUtils.readString(in);
        row = SerialUtils.readInteger(in);
        index = SerialUtils.readInteger(in);
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        SerialUtils.writeBoolean(out, visible);
        SerialUtils.writeInteger(out, style);
        SerialUtils.writeString(out, path);
        SerialUtils.writeString(out, name);
        SerialUtils.writeString(out, icon);
        SerialUtils.writeString(out, anchor);
        SerialUtils.writeInteger(out, row);
        SerialUtils.writeInteger(out, index);
    }

}
