/*
 * Holds action properties in plain fields, fires bean change events through `Model` for most
 * setters, and builds icons lazily from resource strings. It serializes through `Externalizable`
 * by writing the resource strings rather than the icons. `equals` and `hashCode` cover the same
 * eleven fields that are serialized. The accelerator and context-ID setters fire no event.
 */
package beldetia.marvin.uif.action.support;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.resource.LazyIcon;
import beldetia.marvin.uif.util.SerialUtils;
import beldetia.marvin.uif.util.Utils;
import beldetia.marvin.uif.util.bean.Model;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * Default {@link ActionProperties} implementation.
 */
public final class DefaultActionProperties extends Model implements ActionProperties, Externalizable {
    
    private static final long serialVersionUID = 0;

    /**
     * Not taken over by the copy constructor, but it is serialized, hashed and compared.
     */
    private String contextID;

    private String name;
    private String shortDescription;
    private String longDescription;
    
    /**
     * The resource strings are what gets serialized. The transient `Icon` fields act as caches
     * rebuilt from them on demand.
     */
    private String smallIconResource;
    private transient Icon smallIcon;
    private String largeIconResource;
    private transient Icon largeIcon;

    private Integer mnemonicKey;
    private Integer displayedMnemonicIndex;
    private KeyStroke accelerator;

    private String namePattern;
    private String helpID;

    public DefaultActionProperties(){

    }

    /**
     * Copies icons as `Icon` objects and leaves the resource strings null, so `writeExternal`
     * writes no icon for a copy. Fires no events and leaves the context ID unset.
     */
    public DefaultActionProperties(ActionProperties other){
        name = other.getName();
        shortDescription = other.getShortDescription();
        longDescription = other.getLongDescription();
        this.smallIcon = other.getSmallIcon();
        this.largeIcon = other.getLargeIcon();
        mnemonicKey = other.getMnemonicKey();
        displayedMnemonicIndex = other.getDisplayedMnemonicIndex();
        accelerator = other.getAccelerator();
        namePattern = other.getNamePattern();
        helpID = other.getHelpID();
    }

    @Override
    public KeyStroke getAccelerator(){
        return accelerator;
    }

    @Override
    public void setAccelerator(KeyStroke accelerator){
        // Assigns without firing a change event, unlike the other property setters.
        this.accelerator = accelerator;
    }

    @Override
    public Integer getDisplayedMnemonicIndex(){
        return displayedMnemonicIndex;
    }

    @Override
    public void setDisplayedMnemonicIndex(Integer displayedMnemonicIndex){
        // Old and new values are both read through the getter, matching the pattern of the other
        // setters.
        Integer old = this.getDisplayedMnemonicIndex();
        this.displayedMnemonicIndex = displayedMnemonicIndex;
        firePropertyChange("displayedMnemonicIndex", old, getDisplayedMnemonicIndex());
    }


    @Override
    public Icon getLargeIcon(){
        // Creates the icon on first access when a resource is set, then caches it. Without a
        // resource, it returns whatever icon was set directly.
        if (largeIcon == null && largeIconResource != null){
            largeIcon = LazyIcon.createIcon(largeIconResource);
        }
        return largeIcon;
    }

    /**
     * Dropping the cached icon makes the next `getLargeIcon` rebuild it from the new resource. The
     * event carries null values, so listeners must call the getter to see the icon.
     */
    public void setLargeIconResource(String resource){
        this.largeIconResource = resource;
        largeIcon = null;
        firePropertyChange("largeIcon", null, null);
    }

    @Override
    public void setLargeIcon(Icon largeIcon){
        // Reading the old value through the getter may load the icon first. The resource string is
        // not cleared, so `setLargeIcon(null)` with a resource set reports, and later returns, a
        // fresh icon built from that resource.
        Icon old = this.getLargeIcon();
        this.largeIcon = largeIcon;
        firePropertyChange("largeIcon", old, getLargeIcon());
    }



    @Override
    public String getLongDescription(){
        return longDescription;
    }

    @Override
    public void setLongDescription(String longDescription){
        String old = this.getLongDescription();
        this.longDescription = longDescription;
        firePropertyChange("longDescription", old, getLongDescription());
    }

    @Override
    public Integer getMnemonicKey(){
        return mnemonicKey;
    }

    @Override
    public void setMnemonicKey(Integer mnemonicKey){
        Integer old = this.getMnemonicKey();
        this.mnemonicKey = mnemonicKey;
        firePropertyChange("mnemonicKey", old, getMnemonicKey());
    }

    @Override
    public String getName(){
        return name;
    }

    @Override
    public void setName(String name){
        String old = this.getName();
        this.name = name;
        firePropertyChange("name", old, getName());
    }

    @Override
    public String getShortDescription(){
        return shortDescription;
    }

    @Override
    public void setShortDescription(String shortDescription){
        String old = this.getShortDescription();
        this.shortDescription = shortDescription;
        firePropertyChange("shortDescription", old, getShortDescription());
    }

    @Override
    public Icon getSmallIcon(){
        if (smallIcon == null && smallIconResource != null){
            smallIcon = LazyIcon.createIcon(smallIconResource);
        }
        return smallIcon;
    }

    public void setSmallIconResource(String resource){
        this.smallIconResource = resource;
        smallIcon = null;
        firePropertyChange("smallIcon", null, null);
    }

    @Override
    public void setSmallIcon(Icon smallIcon){
        // Works like `setLargeIcon`: the old value may trigger a lazy load, and a null icon is
        // rebuilt from any resource still set.
        Icon old = this.getSmallIcon();
        this.smallIcon = smallIcon;
        firePropertyChange("smallIcon", old, getSmallIcon());
    }


    @Override
    public String getNamePattern(){
        return namePattern;
    }

    @Override
    public void setNamePattern(String namePattern){
        String old = this.getNamePattern();
        this.namePattern = namePattern;
        firePropertyChange("namePattern", old, getNamePattern());
    }

    @Override
    public String getHelpID(){
        return helpID;
    }

    @Override
    public void setHelpID(String helpID){
        String old = this.getHelpID();
        this.helpID = helpID;
        firePropertyChange("helpID", old, getHelpID());
    }

    public void setContextID(String contextID){
        this.contextID = contextID;
    }

    public String getContextID(){
        return contextID;
    }


    @Override
    public void writeExternal(ObjectOutput out) throws IOException{
        SerialUtils.writeString(out, name);
        SerialUtils.writeString(out, contextID);
        SerialUtils.writeString(out, shortDescription);
        SerialUtils.writeString(out, longDescription);
        SerialUtils.writeString(out, smallIconResource);
        SerialUtils.writeString(out, largeIconResource);
        SerialUtils.writeInteger(out, mnemonicKey);
        SerialUtils.writeInteger(out, displayedMnemonicIndex);
        SerialUtils.writeKeyStroke(out, accelerator);
        SerialUtils.writeString(out, namePattern);
        SerialUtils.writeString(out, helpID);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
        // The transient icons stay null after reading and are rebuilt lazily from the restored
        // resource strings.
        name = SerialUtils.readString(in);
        contextID = SerialUtils.readString(in);
        shortDescription = SerialUtils.readString(in);
        longDescription = SerialUtils.readString(in);
        smallIconResource = SerialUtils.readString(in);
        largeIconResource = SerialUtils.readString(in);
        mnemonicKey = SerialUtils.readInteger(in);
        displayedMnemonicIndex = SerialUtils.readInteger(in);
        accelerator = SerialUtils.readKeyStroke(in);
        namePattern = SerialUtils.readString(in);
        helpID = SerialUtils.readString(in);
    }

    @Override
    public int hashCode(){
        // Uses the same fields as `equals`. Icons count only through their resource strings, so
        // instances that differ only in directly set icons are equal and hash the same.
        return Utils.hash(name, contextID, shortDescription, longDescription,
                smallIconResource, largeIconResource, mnemonicKey, displayedMnemonicIndex, accelerator, namePattern, helpID);

    }

    @Override
    public boolean equals(Object obj){
        // A null argument fails the `instanceof` test and returns false.
        if (!(obj instanceof DefaultActionProperties)) return false;
        DefaultActionProperties o = (DefaultActionProperties)obj;
        return Utils.equals(name, o.name)
                && Utils.equals(contextID, o.contextID)
                && Utils.equals(shortDescription, o.shortDescription)
                && Utils.equals(longDescription, o.longDescription)
                && Utils.equals(smallIconResource, o.smallIconResource)
                && Utils.equals(largeIconResource, o.largeIconResource)
                && Utils.equals(mnemonicKey, o.mnemonicKey)
                && Utils.equals(displayedMnemonicIndex, o.displayedMnemonicIndex)
                && Utils.equals(accelerator, o.accelerator)
                && Utils.equals(namePattern, o.namePattern)
                && Utils.equals(helpID, o.helpID);
    }

    /**
     * Checks the cached icon fields, not the resource strings, and ignores the context ID. After
     * `setSmallIconResource("x")` alone, this stays true until `getSmallIcon` is called.
     */
    public boolean isEmpty(){
        return name == null
                && shortDescription == null
                && longDescription == null
                && smallIcon == null
                && largeIcon == null
                && mnemonicKey == null
                && displayedMnemonicIndex == null
                && accelerator == null
                && namePattern == null
                && helpID == null;
    }

}
