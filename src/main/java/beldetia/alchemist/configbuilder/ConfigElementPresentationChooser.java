package beldetia.alchemist.configbuilder;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * This class implements a management system for the GUI (ConfigElementEditor) belonging to each kind of
 * ConfigElement instances. 
 *
 */
public class ConfigElementPresentationChooser {
	private Map<Class<?>,Class<?>> classMap = null;
	private Map<Class<?>, ConfigElementEditor> instanceMap = null;
	
	public ConfigElementPresentationChooser(){
		classMap = new HashMap<Class<?>,Class<?>>();
		instanceMap = new HashMap<Class<?>, ConfigElementEditor>();
	}
	
	/**
	 * This method registers a ConfigElementEditor Class, which presents the given ConfigElement Class
	 * @param key the configElement Class.
	 * @param value the presentation Class.
	 */
	public void put(Class<?> key, Class<?> value){
		classMap.put(key,value);
	}
	
	/**
	 * This method returns a ConfigElementEditor instance presenting the given ConfigElement class
	 * @param key
	 * @throws IllegalArgumentException
	 */
	public ConfigElementEditor get(Class<?> key) throws IllegalArgumentException{
		Class<?> editorClass = classMap.get(key);
		ConfigElementEditor value = null;
		
		if(editorClass == null){
			value = null;
		} else if (instanceMap.containsKey(editorClass)){
			value = instanceMap.get(editorClass);
		} else {		
			Constructor<?>[] constructors = editorClass.getConstructors();
			for(int i = 0; i < constructors.length; i++){
				if(constructors[i].getParameterTypes().length == 0){
					try {
						value = (ConfigElementEditor)constructors[i].newInstance((Object[])null);
						// The cache is keyed by editor class, while classMap is keyed by element
						// class; containsKey, remove and size mix both key kinds.
						instanceMap.put(editorClass, value);
					} catch (Exception e) {
						throw (IllegalArgumentException)new IllegalArgumentException().initCause(e);
					}
				}
			}
		}
		return value;
	}
	
	public boolean isEmpty(){
		return classMap.isEmpty() && instanceMap.isEmpty();
	}
	
	public void clear(){
		classMap.clear();
		instanceMap.clear();
	}
	
	/**
	 * This method checks, if the given ConfigElement class has been registered before.
	 * @param key is ConfigElement class.
	 * @return boolean value, which indicates the existance.
	 */
	public boolean containsKey(Class<?> key){
		return classMap.containsKey(key) || instanceMap.containsKey(key);
	}
	
	public Class<?> remove(Class<?> key){
		if(classMap.containsKey(key)){
			return classMap.remove(key);
		} else {
			// Reached only when key is not in classMap; if key is absent from both maps, remove()
			// on instanceMap yields null and getClass() throws NullPointerException.
			return instanceMap.remove(key).getClass();
		}
	}
	
	public int size(){
		return classMap.size()+instanceMap.size();
	}
	
	public ConfigElementEditor[] getEditorInstances(){
		// Holds only the editors that get() has already created.
		return instanceMap.values().toArray(new ConfigElementEditor[instanceMap.size()]);
	}
}
