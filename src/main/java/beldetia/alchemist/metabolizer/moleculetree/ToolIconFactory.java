package beldetia.alchemist.metabolizer.moleculetree;

import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

/**
 * 
 * ToolIconFactory is responsible for creating ImageIcon objects for
 * application's tool buttons. Use getToolIcon method.
 *  
 */
public class ToolIconFactory {
    /**
     * Caches icons by path, so each resource is loaded once and the same instance is shared.
     */
    private static Map<String, ImageIcon> iconMap = new HashMap<String, ImageIcon>();

    /**
     * Synchronized so concurrent callers do not load and insert the same path twice.
     */
    private synchronized static ImageIcon loadPregeneratedIcon(String path) {
        if (!iconMap.containsKey(path)) {
            iconMap.put(path, new ImageIcon(ToolIconFactory.class
                    .getResource(path)));
        }
        return (ImageIcon) iconMap.get(path);
    }

    /**
     * Returns an ImageIcon object based on the specified parameter.
     * 
     * @param iconPath icon path
     * @return ImageIcon object
     */
    public static ImageIcon getToolIcon(String iconPath) {
        return loadPregeneratedIcon(iconPath);
    }
}
