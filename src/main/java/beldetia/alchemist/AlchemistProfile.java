/*
 * String-keyed store of arbitrary values that can be saved to and loaded from a stream as XML
 * through the java.beans encoder and decoder. The map operations delegate directly to a HashMap,
 * so a repeated put replaces the earlier value.
 */
package beldetia.alchemist;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class AlchemistProfile {
    
    private Map<String, Object> propertyMap = null;
    
    public AlchemistProfile() {
        super();
        propertyMap = new HashMap<String, Object>();
    }
    
    public void put(String key, Object value) {
        propertyMap.put(key, value);
    }
    
    public Object get(String key) {
        return propertyMap.get(key);
    }
    
    public Object remove(String key) {
        return propertyMap.remove(key);
    }
    
    public void clear() {
        propertyMap.clear();
    }
    
    public boolean containsKey(String key) {
        return propertyMap.containsKey(key);
    }
    
    public boolean isEmpty() {
        return propertyMap.isEmpty();
    }
    
    @SuppressWarnings("unchecked")
    public void read(InputStream inputStream) {
        XMLDecoder decoder = new XMLDecoder(inputStream);
        // Replaces the whole map with the first decoded object and drops the current entries, and
        // a decoded object that is not a Map fails here with a ClassCastException.
        propertyMap = (Map<String, Object>)decoder.readObject();
        decoder.close();
    }
    
    public void write(OutputStream outputStream) {
        XMLEncoder encoder = new XMLEncoder(outputStream);
        encoder.writeObject(propertyMap);
        // Closing the encoder flushes the XML and also closes the given stream.
        encoder.close();
    }
    
    public String toString() {
        return propertyMap.toString();
    }
}
