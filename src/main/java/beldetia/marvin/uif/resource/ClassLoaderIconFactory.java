package beldetia.marvin.uif.resource;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Default icon factory. Locates icons as class loader resources.
 *
 * @see IconRepository
 */
public class ClassLoaderIconFactory implements IconRepository.Factory {

    public Icon getIcon(String ref) {
        // The leading slash makes the path absolute, so ref is resolved from the class path root
        // rather than relative to this package.
        final URL url = ClassLoaderIconFactory.class.getResource("/" + ref);//NOI18N
        return url == null ? null : new ImageIcon(url);
    }

}
