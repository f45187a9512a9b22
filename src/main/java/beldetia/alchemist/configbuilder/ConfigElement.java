/*
 * Holds the shared model of a configurable item shown in Swing: its id, display name, icons,
 * tooltip, help text, groups, tags, and editable, valid and license flags. Setters report changes
 * through a SwingPropertyChangeSupport, and most of them then call the subclass's validate(),
 * which reports its result through setValid. That result decides whether getIcon shows the normal
 * icon or the warning icon. The element is handed over by drag and drop as itself, written to a
 * dom4j tree by store, and duplicated through the subclass's clone.
 */
package beldetia.alchemist.configbuilder;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.event.SwingPropertyChangeSupport;

import org.dom4j.Element;

public abstract class ConfigElement implements Transferable , Cloneable{
	/**
	 * Flavor built from the ConfigElement class; isDataFlavorSupported compares only its MIME
	 * type.
	 */
	public static final DataFlavor flavor = new DataFlavor(ConfigElement.class, "ConfigElement");
	
	/**
	 * Property names sent to listeners; tags, groups and the license fields have no key and fire
	 * no events.
	 */
	public static final String PROPERTY_KEY_VALID = "ConfigElement_Valid";
	public static final String PROPERTY_KEY_EDITABLE = "ConfigElement_editable";
	public static final String PROPERTY_KEY_ID = "ConfigElement_id";
	public static final String PROPERTY_KEY_NAME = "ConfigElement_name";
	public static final String PROPERTY_KEY_ICON = "ConfigElement_icon";
	public static final String PROPERTY_KEY_DISABLEDICON = "ConfigElement_disabledicon";
	public static final String PROPERTY_KEY_DEFAULTICON = "ConfigElement_defaulticon";
	public static final String PROPERTY_KEY_TOOLTIP = "ConfigElement_tooltip";
	public static final String PROPERTY_KEY_HELPTEXT = "ConfigElement_helptext";
	
	private String id = null;
	private String name = null;
	private Icon icon = null;
	private ImageIcon disabledIcon = null;
	/**
	 * Warning image shown by getIcon while the element is invalid; stays null if the image
	 * resource is missing.
	 */
	private ImageIcon invalidIcon = null;
	private String tooltip = null;
	private String helpText = null;
	
	private List<String> groups = null;
	private List<String> tags = null;
	
	protected SwingPropertyChangeSupport propertyChangeSupport = null;
	
	private boolean editable = true;
	/**
	 * Starts false, so a new element shows the warning icon until validate calls setValid(true).
	 */
	private boolean valid = false;
	
	private boolean licensed = true;
	private String license = null;

	/**
	 * Copies plain fields by reference but gives the copy its own group and tag lists, so a later
	 * addGroup or addTag on one element does not change the other; this element keeps its own
	 * propertyChangeSupport, so listeners are not carried over.
	 */
	protected void copyAttributes(ConfigElement source){
		id = source.id;
		name = source.name;
		icon = source.icon;
		disabledIcon = source.disabledIcon;
		invalidIcon = source.invalidIcon;
		tooltip = source.tooltip;
		helpText = source.helpText;
		editable = source.editable;
		valid = source.valid;
		licensed = source.licensed;
		license = source.license;
		
		groups = new ArrayList<String>(source.groups);
		tags = new ArrayList<String>(source.tags);
	}
	
	/**
	 * The shorter constructors fill in defaults: id "Undefined", name "Unnamed", no icon, empty
	 * tooltip and help text, and no disabled icon.
	 */
	public ConfigElement(){
		this("Undefined");
	}
	
	public ConfigElement(String id){
		this(id, "Unnamed");
	}
	
	public ConfigElement(String id, String name){
		this(id, name, null);
	}
	
	public ConfigElement(String id, String name, Icon icon){
		this(id, name, icon, "");
	}
	
	public ConfigElement(String id, String name, Icon icon, String tooltip){
		this(id, name, icon, tooltip, "");
	}
	
	public ConfigElement(String id, String name, Icon icon, String tooltip, String helpText){
		this(id, name, icon, null, tooltip, helpText);
	}
	
	public ConfigElement(String id, String name, Icon icon, ImageIcon disabledIcon, String tooltip, String helpText){
		// Resolved from the classpath root; if the image is absent, invalidIcon stays null and
		// getIcon returns null for an invalid element.
		URL invalidIconURL = ConfigElement.class.getResource("/beldetia/alchemist/images/warning24.png");
		if(invalidIconURL != null){
			invalidIcon = new ImageIcon(invalidIconURL);
		}
		
		this.id = id;
		this.name = name;
		this.icon = icon;
		this.disabledIcon = disabledIcon;
		this.tooltip = tooltip;
		this.helpText = helpText;
		
		// Must exist before any setter runs, because every setter fires through it.
		propertyChangeSupport = new SwingPropertyChangeSupport(this);
		
		groups = new ArrayList<String>();
		tags = new ArrayList<String>();
	}

	public String getName() {
		return name;
	}

	/**
	 * Fires the change first, then lets the subclass revalidate, so a new name can also trigger a
	 * PROPERTY_KEY_VALID event.
	 */
	public void setName(String name) {
		String oldName = this.name;
		this.name = name;
		propertyChangeSupport.firePropertyChange(PROPERTY_KEY_NAME, oldName, name);
		validate();
	}

	/**
	 * Returns the default icon only while the element is valid, otherwise the warning icon;
	 * getDefaultIcon gives the icon regardless of state.
	 */
	public Icon getIcon() {
		return 
			isValid() 
			?
			icon 
			: 
			invalidIcon;
	}

	public ImageIcon getDisabledIcon() {
		return disabledIcon;
	}

	public void setDisabledIcon(ImageIcon disabledIcon) {
		ImageIcon oldDisabledIcon = this.disabledIcon;
		this.disabledIcon = disabledIcon;
		propertyChangeSupport.firePropertyChange(PROPERTY_KEY_DISABLEDICON, oldDisabledIcon, disabledIcon);
	}

	/**
	 * Unlike the text and editable setters, neither icon setter calls validate().
	 */
	public void setDefaultIcon(Icon icon) {
		Icon oldIcon = this.icon;
		this.icon = icon;
		propertyChangeSupport.firePropertyChange(PROPERTY_KEY_ICON, oldIcon, icon);
	}
	
	public Icon getDefaultIcon() {
		return icon;
	}

	public String getTooltip() {
		return tooltip;
	}

	public void setTooltip(String tooltip) {
		String oldTooltip = this.tooltip;
		this.tooltip = tooltip;
		propertyChangeSupport.firePropertyChange(PROPERTY_KEY_TOOLTIP, oldTooltip, tooltip);
		validate();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		String oldId = this.id;
		this.id = id;
		propertyChangeSupport.firePropertyChange(PROPERTY_KEY_ID, oldId, id);
		validate();
	}
	
	public String getHelpText(){
		return helpText;
	}
	
	public void setHelpText(String helpText){
		String oldHelpText = this.helpText;
		this.helpText = helpText;
		propertyChangeSupport.firePropertyChange(PROPERTY_KEY_HELPTEXT, oldHelpText, helpText);
		validate();
	}
    	
	public boolean isEditable() {
		return editable;
	}

	/**
	 * The boolean form of firePropertyChange notifies listeners only when the value actually
	 * changes.
	 */
	public void setEditable(boolean editable) {
		boolean oldEditable = this.editable;
		this.editable = editable;
		propertyChangeSupport.firePropertyChange(PROPERTY_KEY_EDITABLE, oldEditable, editable);
		validate();
	}	

	/**
	 * {@inheritDoc}
	 */
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		// Hands over this same object, not a copy, so a drop target receives the live element.
		if(isDataFlavorSupported(flavor)){
			return this; 
		}else{
			throw new UnsupportedFlavorException(flavor);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[]{flavor};
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return flavor.isMimeTypeEqual(ConfigElement.flavor);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(listener);
	}

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(listener);
		
	}

	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
		
	}

	public boolean isValid() {
		return valid;
	}

	/**
	 * Only subclasses set validity, normally from validate(); the event fires only on a real
	 * change, e.g. false to true, and not when true is set again.
	 */
	protected void setValid(boolean valid) {
		boolean lastState = isValid();
		this.valid = valid;
		if(lastState != valid){
			propertyChangeSupport.firePropertyChange(PROPERTY_KEY_VALID, lastState, valid);
		}
	}
    
	/**
	 * Called by the text and editable setters and by the factory after setup; each implementation
	 * decides validity and reports it through setValid.
	 */
	protected abstract void validate();
	
	public void store(Element parent){
		store(parent, getId());
	}
	
	/**
	 * Adds a child named xmlTag with an ID attribute and, when groups exist, a Groups attribute
	 * joining them with commas, e.g. groups a and b give "a,b"; the public overload uses the id as
	 * the tag name.
	 */
	protected Element store(Element parent, String xmlTag){
		Element e = parent.addElement(xmlTag);
		e.addAttribute("ID", getId());
		if(hasGroups()){
			StringBuffer buff = new StringBuffer();
			String[] groups = this.groups.toArray(new String[0]);
			// Appends every group except the last, each followed by a comma; hasGroups guarantees
			// at least one entry, so the last index used below is valid.
			for(int i = 0; i < groups.length-1; i++){
				buff.append(groups[i]);
				buff.append(",");
			}
			
			buff.append(groups[groups.length-1]);
			
			e.addAttribute("Groups", buff.toString());
		}
		
		return e;
	}

	public abstract boolean isDefault();
	
	/**
	 * Groups are kept unique, while addTag accepts duplicates.
	 */
	public void addGroup(String groupName){
		if(!groups.contains(groupName)){
			groups.add(groupName);
		}
	}
	
	public String[] getGroups(){
		return groups.toArray(new String[0]);
	}

	public boolean hasGroup(String groupName){
		return groups.contains(groupName);
	}
	
	public boolean hasGroups(){
		return !groups.isEmpty();
	}
	
	public void addTag(String tag){
		tags.add(tag);
	}
	
	public String[] getTags(){
		return tags.toArray(new String[0]);
	}
	
	public boolean hasTag(String tag){
		return tags.contains(tag);
	}
	
	public boolean hasTags(){
		return !tags.isEmpty();
	}
	
	@Override
    protected abstract Object clone() throws CloneNotSupportedException;

	public boolean isLicensed() {
		return licensed;
	}
	
	public void setLicensed(boolean licensed){
		this.licensed = licensed;
	}

	public String getLicenseName() {
		return license;
	}

	public void setLicenseName(String licenseName) {
		this.license = licenseName;
	}

	/**
	 * Returns null instead of throwing when the subclass refuses to clone, so callers must check
	 * the result.
	 */
	public ConfigElement cloneElement() {
		try {
			return (ConfigElement) clone();
		}catch (CloneNotSupportedException e){
			return null;
		}
	}
}
