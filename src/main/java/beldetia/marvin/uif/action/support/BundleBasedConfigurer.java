/*
 * Builds action properties from a `ResourceBundle`. `loadFromBundle` reads each property string
 * through `Utils.getString` using the group, one of the key constants and the action id, and fills
 * a fresh `DefaultActionProperties`. `configure` then copies that result onto the given target.
 */
package beldetia.marvin.uif.action.support;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.action.PropertiesConfigurer;
import beldetia.marvin.uif.resource.LazyIcon;
import beldetia.marvin.uif.util.Utils;

import java.util.ResourceBundle;

import javax.swing.KeyStroke;

public class BundleBasedConfigurer implements PropertiesConfigurer {

    // keys to the resource bundle
    public static final String NAME = "name";
    public static final String ICON = "icon";
    public static final String LARGE_ICON = "largeicon";
    public static final String SHORT_DESCRIPTION = "tooltip";
    public static final String LONG_DESCTIPTION = "helptext";
    public static final String ACCELERATOR = "accelerator";
    public static final String NAME_PATTERN = "namepattern";

    private final ResourceBundle bundle;

    public BundleBasedConfigurer(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    public void configure(String group, String id, ActionProperties properties) {
        PropertiesUtil.copy(loadFromBundle(bundle, group, id), properties);
    }

    public static DefaultActionProperties loadFromBundle(ResourceBundle bundle, String group, String id) {

        DefaultActionProperties result = new DefaultActionProperties();

        // A null bundle yields empty properties instead of an error.
        if (bundle == null) return result;

        // The name is applied through `PropertiesUtil.configure` rather than `setName`.
        PropertiesUtil.configure(result, Utils.getString(bundle, group, NAME, id, null));
        result.setNamePattern(Utils.getString(bundle, group, NAME_PATTERN, id, null));

        // fetch tooltips
        result.setShortDescription(Utils.getString(bundle, group, SHORT_DESCRIPTION, id, result.getName()));
        // Both descriptions fall back to `result.getName()`, so they must stay after the name
        // step. With no tooltip entry, the tooltip equals the name.
        result.setLongDescription(Utils.getString(bundle, group, LONG_DESCTIPTION, id, result.getName()));

        // fetch icons
        result.setSmallIcon(LazyIcon.createIcon(Utils.getString(bundle, group, ICON, id, null)));
        result.setLargeIcon(LazyIcon.createIcon(Utils.getString(bundle, group, LARGE_ICON, id, null)));

        // set the accelerator       
        result.setAccelerator(getAccelerator(Utils.getString(bundle, group, ACCELERATOR, id, null)));

        return result;
    }


    private static KeyStroke getAccelerator(String key){
        // No entry gives no accelerator. `KeyStroke.getKeyStroke` parses text such as "control S"
        // and returns null when it cannot parse it.
        return (key == null)? null: KeyStroke.getKeyStroke(key);
    }

}
