/*
 * Stores ActionProperties under a pair of action ID and the key l. configure copies the stored
 * properties into a caller's object. A lookup builds a new KeyValuePair from the same two strings,
 * so matching depends on KeyValuePair equality. When nothing matches, out is left unchanged.
 */
package beldetia.marvin.uif.builder.impl.action;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.action.PropertiesConfigurer;
import beldetia.marvin.uif.action.support.PropertiesUtil;
import beldetia.marvin.uif.util.KeyValuePair;

import java.util.HashMap;
import java.util.Map;

class PropertiesConfigurerImpl implements PropertiesConfigurer {

    private Map propertyMap;
    
    public PropertiesConfigurerImpl() {
        propertyMap = new HashMap(4);
    }
    
    void addActionProperties(String id, String l, ActionProperties properties) {
        propertyMap.put(new KeyValuePair(id, l), properties);
    }

    public void configure(String id, String l, ActionProperties out) {
        ActionProperties properties = (ActionProperties) propertyMap.get(new KeyValuePair(id, l));
        if (properties != null)
            PropertiesUtil.copy(properties, out);
    }


}
