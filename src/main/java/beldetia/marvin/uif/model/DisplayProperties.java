package beldetia.marvin.uif.model;

import beldetia.marvin.uif.action.support.LabelInfo;
import beldetia.marvin.uif.resource.LazyIcon;
import beldetia.marvin.uif.util.PublicCloneable;
import beldetia.marvin.uif.util.SerialUtils;
import beldetia.marvin.uif.util.Utils;
import beldetia.marvin.uif.util.bean.Model;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.swing.Icon;

/**
 * Per-use properties of an item that override what its action shows: the display name (which
 * may hold a mnemonic marked with '&amp;'), the icon resource and the help id. Changes fire
 * "displayName", "icon" and "helpID" property changes.
 */
public class DisplayProperties extends Model implements Externalizable, PublicCloneable<DisplayProperties> {

    private static final long serialVersionUID = 0L;

    private String displayName;
    private String iconPath;
    private String helpID;
    private transient Icon icon;

    public DisplayProperties() {
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        String old = this.displayName;
        this.displayName = displayName;
        firePropertyChange("displayName", old, displayName);
    }

    /**
     * Returns the display name without its mnemonic marker, used as a description (tool tip) of
     * the element; null if there is no display name.
     */
    public String getDescription() {
        return displayName != null ? LabelInfo.parse(displayName).getName() : null;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        String old = this.iconPath;
        this.iconPath = iconPath;
        icon = null;
        firePropertyChange("icon", old, iconPath);
    }

    /**
     * Returns the icon of the icon resource, created on first use; null without a resource.
     */
    public Icon getIcon() {
        if (icon == null && iconPath != null) {
            icon = LazyIcon.createIcon(iconPath);
        }
        return icon;
    }

    public String getHelpID() {
        return helpID;
    }

    public void setHelpID(String helpID) {
        String old = this.helpID;
        this.helpID = helpID;
        firePropertyChange("helpID", old, helpID);
    }

    @Override
    public DisplayProperties clone() {
        return (DisplayProperties) super.clone();
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        displayName = SerialUtils.readString(in);
        iconPath = SerialUtils.readString(in);
        helpID = SerialUtils.readString(in);
        icon = null;
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        SerialUtils.writeString(out, displayName);
        SerialUtils.writeString(out, iconPath);
        SerialUtils.writeString(out, helpID);
    }

    @Override
    public int hashCode() {
        return Utils.hash(displayName, iconPath, helpID);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DisplayProperties)) {
            return false;
        }
        DisplayProperties other = (DisplayProperties) obj;
        return Utils.equals(displayName, other.displayName)
                && Utils.equals(iconPath, other.iconPath)
                && Utils.equals(helpID, other.helpID);
    }
}
