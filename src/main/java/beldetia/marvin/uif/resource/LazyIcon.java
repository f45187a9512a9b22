/*
 * Defers icon loading: a LazyIcon holds only a reference string, and each overridden ImageIcon
 * method first calls ensureLoaded, which resolves the reference through IconRepository and keeps
 * the result as the delegate that the call is forwarded to. A found ImageIcon is used as is. Any
 * other Icon is painted into an ARGB image, and a missing reference is logged and replaced by a 16
 * by 16 NullIcon before the same conversion. The delegate is transient, so a deserialized instance
 * resolves again on first use.
 */
package beldetia.marvin.uif.resource;

import beldetia.marvin.uif.util.swing.NullIcon;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.util.logging.Logger;

import javax.accessibility.AccessibleContext;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * A lazy {@code ImageIcon} implementation to delay icon resolution until it's
 * needed.
 *
 */
public class LazyIcon extends ImageIcon {

    private static final long serialVersionUID = 1L;
    private static Logger logger = Logger.getLogger(LazyIcon.class.getName());

    /**
     * Null until the first ensureLoaded call; after that it is never cleared.
     */
    private transient ImageIcon delegate;
    private String resource;

    public LazyIcon(final String resource) {
        this.resource = resource;
    }

    /**
     * A null location gives null, not an icon. Any other string, even an empty or unknown one,
     * gives a LazyIcon that later falls back to the blank 16 by 16 image.
     */
    public static Icon createIcon(String location) {
        if (location == null) {
            return null;
        }
        return new LazyIcon(location);
    }

    @Override
    public int getIconHeight() {
        ensureLoaded();
        return delegate.getIconHeight();
    }

    @Override
    public int getIconWidth() {
        ensureLoaded();
        return delegate.getIconWidth();
    }

    @Override
    public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
        ensureLoaded();
        delegate.paintIcon(c, g, x, y);
    }

    //------------------------------------------------------------------------//
    // The following methods have been implemented to make LazyIcon consistent//
    // with it's superclass behaviour.
    //------------------------------------------------------------------------//
    @Override
    public AccessibleContext getAccessibleContext() {
        ensureLoaded();
        return delegate.getAccessibleContext();
    }

    @Override
    public String getDescription() {
        ensureLoaded();
        return delegate.getDescription();
    }

    @Override
    public Image getImage() {
        ensureLoaded();
        return delegate.getImage();
    }

    @Override
    public int getImageLoadStatus() {
        ensureLoaded();
        return delegate.getImageLoadStatus();
    }

    @Override
    public ImageObserver getImageObserver() {
        ensureLoaded();
        return delegate.getImageObserver();
    }

    @Override
    public void setDescription(String string) {
        ensureLoaded();
        delegate.setDescription(string);
    }

    @Override
    public void setImage(Image image) {
        ensureLoaded();
        delegate.setImage(image);
    }

    @Override
    public void setImageObserver(ImageObserver observer) {
        ensureLoaded();
        delegate.setImageObserver(observer);
    }

    //------------------------------------------------------------------------//
    // Private methods
    //------------------------------------------------------------------------//
    private synchronized void ensureLoaded() {
        // The check runs inside a synchronized method, so the repository lookup happens at most
        // once per instance.
        if (delegate == null) {
            Icon loadedIcon = IconRepository.getIcon(resource);
            if (loadedIcon instanceof ImageIcon) {
                delegate = (ImageIcon) loadedIcon;
            } else {
                if (loadedIcon == null) {
                    logger.warning("Missing Resource: " + resource);//NOI18N
                    loadedIcon = new NullIcon(16, 16);
                }
                // Non-ImageIcon results, including the NullIcon fallback, are rasterized so the
                // delegate can serve getImage and the other ImageIcon methods.
                delegate = new ImageIcon(convertImage(loadedIcon));
            }
        }
    }

    private BufferedImage convertImage(Icon icon) {
        final BufferedImage bi = new BufferedImage(
                icon.getIconWidth(), icon.getIconHeight(),
                BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = bi.createGraphics();
        try {
            // Painted with a null component. If the icon throws, the error is swallowed and the
            // image stays partly or wholly transparent.
            icon.paintIcon(null, g, 0, 0);
        } catch (Throwable e) {
            // painting failures are ignored, the image is returned as is
        } finally {
            g.dispose();
        }

        return bi;
    }

}
