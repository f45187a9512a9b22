/*
 * Preloads icons: each name goes through IconRepository.getIcon, which caches the result; the
 * height of a found icon is read to force loading, and a missing one is logged. The constructor
 * already runs this once.
 */
package beldetia.marvin.uif.resource;

import java.util.logging.Logger;

import javax.swing.Icon;

public class IconLoaderTask implements Runnable {

    private static final Logger logger = Logger.getLogger(IconLoaderTask.class.getName());
    
    private final String[] names;

    //WARNING IconLoaderTask.run() may not be overloaded
    public IconLoaderTask(final String[] names) {
        this.names = names;
        run();
    }

    public void run() {
        for (String resource : names) {
            final Icon icon = IconRepository.getIcon(resource);
            if (icon != null) {
                icon.getIconHeight();//load the icon
            } else {
                logger.warning("Missing icon: " + resource);//NOI18N
            }
        }
    }
}
