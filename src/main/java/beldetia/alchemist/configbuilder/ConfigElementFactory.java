package beldetia.alchemist.configbuilder;

import beldetia.alchemist.configbuilder.configuration.marshalling.Configuration;
import beldetia.alchemist.configbuilder.configuration.marshalling.Element;
import beldetia.license.LicenseManager;

import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.ImageIcon;

/**
 * This class creates a ConfigElement instance due to a XML Configuration String or ConfigElement instance
 *
 */
public class ConfigElementFactory {
	private static final String DEFAULT_TAG = "All";
	private static final String UNDEFINED = "Undefined";
	private static final String NONE = "None";
	
	private static final String NAME = ".name";
	private static final String ICON = ".icon";
	private static final String DISABLEDICON = ".disabledicon";
	private static final String TOOLTIP = ".tooltip";
	private static final String HELPTEXT = ".helptext";
	private static final String LICENSE = ".license";
	private static final String TAGS = ".tags";
	/** Look up properties for ConfigElement fields */
	private Properties properties = new Properties();
	
	/** The assignment between the ConfigElement classes and their identifying Strings in the XML */
	private Map<Class<?>,String> idMap = new HashMap<Class<?>,String>();
	
	/** The assignment between the identifying Strings and their ConfigElement classes */
	private Map<String,Class<?>> classMap = new HashMap<String,Class<?>>();
	
	/**
	 * The XML is read as a classpath resource relative to ConfigBuilderPanel; any failure,
	 * including a missing resource, is rethrown as IllegalArgumentException with the cause
	 * attached.
	 */
	public ConfigElementFactory(String configPath){
		try{
			Configuration config = Configuration.unmarshal(
				new InputStreamReader(ConfigBuilderPanel.class.getResourceAsStream(configPath))
			);
			
			initialize(config);
			
		} catch (Exception e) {
			e.printStackTrace();
			throw (IllegalArgumentException) new IllegalArgumentException().initCause(e);
		}
	}
	
	/**
	 * Initializes a ConfigElementFactory using the given Configuration
	 * @param configuration
	 * @throws IllegalArgumentException occures when creating a class has failed
	 */
	public ConfigElementFactory(Configuration configuration) throws IllegalArgumentException{
		initialize(configuration);
	}
	
	private void initialize(Configuration configuration){
		try {
			// The bundle base names a properties resource that holds per-id metadata under keys
			// such as "<id>.name" and "<id>.icon".
			properties.load(getClass().getResourceAsStream(configuration.getBundle().getBase()));
			
			Element[] elements = configuration.getElementList().getElement();
			for(int i = 0; i < elements.length; i++){
				Class<?> elementClass = Class.forName(elements[i].getClassName());
				// BasicConfigElement is kept out of idMap because several ids can map to it, so a
				// reverse lookup by class would be ambiguous; create(Class) rejects it.
				if(!elementClass.equals(BasicConfigElement.class)){
					idMap.put(elementClass, elements[i].getId());
				}
				
				classMap.put(elements[i].getId(),elementClass);
				
				// Tags from the XML overwrite any "<id>.tags" value already loaded from the
				// bundle.
				properties.put(elements[i].getId() + TAGS,elements[i].getTags());
			}			
		} catch (Exception e) {
			throw (IllegalArgumentException)new IllegalArgumentException().initCause(e);
		}
	}
	
	/**
	 * Creates a ConfigElement with all given metadata by its identifier
	 * @param configElementId
	 * @throws IllegalArgumentException occures when creating a class has failed
	 */
	public ConfigElement create(String configElementId) throws IllegalArgumentException{
		ConfigElement element = null;
		try{
			// An unknown id yields a null class, and the resulting exception is wrapped into
			// IllegalArgumentException below.
			Class<?> configElementClass = classMap.get(configElementId);
			
			//Create ConfigElement from Class
			Constructor<?>[] constructors = configElementClass.getConstructors();
			// Only a public no-argument constructor is used; if several were listed, the last
			// match would win.
			for(int i = 0; i < constructors.length; i++){
				if(constructors[i].getParameterTypes().length == 0){
					element = (ConfigElement)constructors[i].newInstance((Object[])null);
				}
			}
			
			if(element == null)
				throw new IllegalArgumentException("Instantiation Exception occurred.");
			
			//Set Metadata
			element.setId(configElementId);
			// Missing properties fall back to "Undefined"; for icons, that path usually resolves
			// to no resource, so the icon is left unchanged.
			element.setName(properties.getProperty(configElementId + NAME, UNDEFINED));

			String iconPath = properties.getProperty(configElementId + ICON, UNDEFINED);
			if(getClass().getResource(iconPath) != null)
				element.setDefaultIcon(new ImageIcon(getClass().getResource(iconPath)));

			String disabledIconPath = properties.getProperty(configElementId + DISABLEDICON, UNDEFINED);
			if(getClass().getResource(disabledIconPath) != null)
				element.setDisabledIcon(new ImageIcon(getClass().getResource(disabledIconPath)));

			element.setTooltip(properties.getProperty(configElementId + TOOLTIP, UNDEFINED));
			element.setHelpText(properties.getProperty(configElementId + HELPTEXT, UNDEFINED));
			
			String tags = properties.getProperty(configElementId + TAGS);
			if(tags != null){
				// A value such as "a, ,b" yields the tags "a" and "b": blank entries are dropped
				// and the rest are trimmed.
				String[] tag = tags.split(",");
				for(int i = 0; i < tag.length; i++){
					String trimmed = tag[i].trim();
					if(trimmed.length()>0){
						element.addTag(trimmed);
					}
				}
			}
			
			// Every element also gets the tag "All", so a filter on "All" matches everything.
			element.addTag(DEFAULT_TAG);
			
			//Set LicenseData			
			String license = properties.getProperty(configElementId + LICENSE, NONE);
			// "None" in any case means no license is needed; any other value is checked through
			// LicenseManager.
			if(license.equalsIgnoreCase(NONE)){
				element.setLicensed(true);
			} else {
				element.setLicenseName(license);
				element.setLicensed(LicenseManager.isLicensed(license));
			}			
						
			//Validate
			element.validate();			
		}catch (Exception e) {
			throw (IllegalArgumentException)new IllegalArgumentException().initCause(e);
		}
		return element;
	}
	
	/**
	 * Creates a ConfigElement with all given metadata by the Class
	 * @param configElementClass is the model class.
	 * @throws IllegalArgumentException occures when creating a class with the given Class instance has failed
	 */
	public ConfigElement create(Class<?> configElementClass) throws IllegalArgumentException{
		if(configElementClass.equals(BasicConfigElement.class)){
			throw new IllegalArgumentException("BasicConfigElement instances can not be created by class");
		}else{
			// A class that was never registered maps to a null id, and that lookup then fails as
			// IllegalArgumentException.
			return create(idMap.get(configElementClass));
		}
	}
	
	/**
	 * Creates a ConfigElement with all given metadata by the XML
	 * @param xmlElement
	 * @throws IllegalArgumentException occures when creating a class with the given XML Element has failed
	 */
	public ConfigElement create(Element xmlElement) throws IllegalArgumentException{
		return create(xmlElement.getId());
	}
			
}
