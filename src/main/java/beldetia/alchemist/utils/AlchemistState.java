package beldetia.alchemist.utils;

import java.beans.ExceptionListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Class for saving and loading configuration XML files. It contains two
 * different collections of the configuration settings: "all properties" and
 * "persistent properties". {@link #setProperty(String, Object)} only changes
 * the "all properties" collection, while
 * {@link #setPersistentProperty(String, Object)} changes both of them. When
 * the {@link #loadProperties(File)} method is called both collections are
 * replaced by the loaded ones. Only the persistent collection is saved.
 */
public class AlchemistState {
	/**
	 * Collection of all properties.
	 */
	private Map<String, Object> properties = new HashMap<>();
	/**
	 * Collection of the properties set by {@link #setPersistentProperty(String, Object)}
	 * or loaded from a file.
	 */
	private Map<String, Object> persistentProperties = new HashMap<>();
	/**
	 * Dummy exception listener, used for hiding unnecessary error messages
	 * coming from the {@link XMLDecoder} and {@link XMLEncoder} classes.
	 */
	private StateExceptionListener dummyExceptionListener = new StateExceptionListener();
	
	public AlchemistState() {};
	/**
	 * Loads a configuration XML based on the given path. 
	 * @throws FileNotFoundException If there is no file with the given path.
	 */
	public void loadProperties(String path) throws FileNotFoundException {
		loadProperties(new File(path));
	}
	/**
	 * Loads a configuration XML based on the given file.
	 * @throws FileNotFoundException If there is no such file.
	 */
	@SuppressWarnings("unchecked")
    public void loadProperties(File file) throws FileNotFoundException {
		XMLDecoder xmlReader = new XMLDecoder(new FileInputStream(file), this, dummyExceptionListener);
		properties = (HashMap<String, Object>) xmlReader.readObject();
		persistentProperties = new HashMap<>(properties);
		xmlReader.close();
	}
	/**
	 * Saves the persistent properties to a XML based on the given path.
	 * @throws FileNotFoundException If the file can't be opened for writing.
	 */
	public void saveProperties(String path) throws FileNotFoundException {
		saveProperties(new File(path));
	}
	/**
	 * Saves the persistent properties to a XML based on the given file.
	 * @throws FileNotFoundException If the file can't be opened for writing.
	 */
	public void saveProperties(File file) throws FileNotFoundException {
		if(file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		XMLEncoder xmlWriter = new XMLEncoder(new FileOutputStream(file));
		xmlWriter.setExceptionListener(dummyExceptionListener);
		xmlWriter.writeObject(persistentProperties);
		xmlWriter.close();
	}
	/**
	 * Returns the property connected to the given key. If there is no property
	 * connected to the given key it return null.
	 */
	public Object getProperty(String key) {
		return properties.get(key);
	}
	/**
	 * Sets the given property but doesn't store it if {@link #saveProperties(File)}
	 * is called.
	 */
	public void setProperty(String key, Object value) {
		properties.put(key, value);
	}
	/**
	 * Sets the given property and stores it if {@link #saveProperties(File)} is
	 * called.
	 */
	public void setPersistentProperty(String key, Object value) {
		properties.put(key, value);
		persistentProperties.put(key, value);
	}
	/**
	 * Removes the given property from both the "all properties" and "persistent
	 * properties" collections.
	 */
	public void removeProperty(String key) {
		properties.remove(key);
		persistentProperties.remove(key);
	}
	/**
	 * This {@link ExceptionListener} listens to the exceptions coming from the
	 * {@link XMLDecoder} and {@link XMLEncoder} classes, but it doesn't do
	 * anything with them.
	 */
	private static class StateExceptionListener implements ExceptionListener {
		public void exceptionThrown(Exception e) {	}
	}
}
