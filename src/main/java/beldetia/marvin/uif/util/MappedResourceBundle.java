package beldetia.marvin.uif.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * A resource bundle that copies all the entries of another bundle (its parents included) into a
 * map when it is created, so later lookups are plain map reads and never throw for the keys the
 * source held.
 */
public class MappedResourceBundle extends ResourceBundle {

    private final Map<String, Object> map;

    public MappedResourceBundle(ResourceBundle source) {
        map = new HashMap<String, Object>();
        for (Enumeration<String> keys = source.getKeys(); keys.hasMoreElements();) {
            String key = keys.nextElement();
            map.put(key, source.getObject(key));
        }
    }

    @Override
    protected Object handleGetObject(String key) {
        return map.get(key);
    }

    @Override
    public Enumeration<String> getKeys() {
        return Collections.enumeration(map.keySet());
    }
}
