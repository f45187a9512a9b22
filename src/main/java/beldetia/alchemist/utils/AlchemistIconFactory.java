/*
 * Maps symbolic names to image paths on the classpath and loads them as Swing icons or AWT images.
 * Callers pass one of the path constants to getIcon or getImage. getImage goes through getIcon, so
 * both share the same lookup and both give null when the resource is absent. The class holds no
 * state and cannot be instantiated.
 */
package beldetia.alchemist.utils;

import java.awt.Image;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Provides icons for Alchemist's UI components
 * For list of icons are used, see its source code.
 */
public class AlchemistIconFactory {

    // Element sizes
    public static final String ALCHEMIST_WIZARD_PROGRESS_DISABLED_9 = "/beldetia/alchemist/images/disabled.gif";
    /**
     * Every path begins with '/', so Class.getResource resolves it from the classpath root rather
     * than relative to this class's package.
     */
    public static final String ALCHEMIST_WIZARD_PROGRESS_ACTIVE_9 = "/beldetia/alchemist/images/active.gif";
    public static final String ALCHEMIST_WIZARD_PROGRESS_DONE_9 = "/beldetia/alchemist/images/done.gif";
    // Default 16x16
    public static final String DEFAULT_ACCEPT_16 = "/beldetia/alchemist/images/toolbar/accept.gif";
    public static final String DEFAULT_CANCEL_16 = "/beldetia/alchemist/images/toolbar/cancel.gif";
    public static final String DEFAULT_SAVE_16 = "/beldetia/alchemist/images/toolbar/savedocument.gif";
    public static final String DEFAULT_OPEN_16 = "/beldetia/alchemist/images/toolbar/opendocument.gif";
    public static final String DEFAULT_REMOVE_16 = "/beldetia/alchemist/images/toolbar/clear.gif";
    public static final String MOLECULE_ADD_16 = "/beldetia/alchemist/images/toolbar/addmolecule.gif";
    public static final String MOLECULE_EDIT_16 = "/beldetia/alchemist/images/toolbar/editmolecule.gif";
    public static final String MOLECULE_REMOVE_16 = "/beldetia/alchemist/images/toolbar/removemolecule.gif";
    public static final String MOLECULE_IMPORT_16 = "/beldetia/alchemist/images/toolbar/importreaction.gif";
    public static final String DEFAULT_MORE_16 = "/beldetia/alchemist/images/more.gif";
    public static final String DEFAULT_UP_16 = "/beldetia/alchemist/images/up.gif";
    public static final String DEFAULT_DOWN_16 = "/beldetia/alchemist/images/down.gif";

    // Other Sizes

    public static final String STANDARDIZER = "/beldetia/alchemist/images/standardizer.png";
    /**
     * These four point to PNG files while the groups above point to GIF files; ImageIcon loads
     * both formats the same way.
     */
    public static final String STRUCTURECHECKER = "/beldetia/alchemist/images/structurechecker.png";
    public static final String REACTOR = "/beldetia/alchemist/images/reactor.png";
    public static final String METABOLIZER = "/beldetia/alchemist/images/metabolizer.png";

    public static final String FRAME_MINIMIZE = "/beldetia/alchemist/images/frame_minimize.gif";
    public static final String FRAME_MAXIMIZE = "/beldetia/alchemist/images/frame_maximize.gif";
    public static final String FRAME_RESTORE = "/beldetia/alchemist/images/frame_restore.gif";
    public static final String FRAME_UNPIN = "/beldetia/alchemist/images/frame_unpin.gif";
    public static final String FRAME_CLOSE = "/beldetia/alchemist/images/frame_close.gif";
    /**
     * Each _WHITE constant points to its own file, named like the matching frame button image with
     * a _w suffix.
     */
    public static final String FRAME_MINIMIZE_WHITE = "/beldetia/alchemist/images/frame_minimize_w.gif";
    public static final String FRAME_MAXIMIZE_WHITE = "/beldetia/alchemist/images/frame_maximize_w.gif";
    public static final String FRAME_RESTORE_WHITE = "/beldetia/alchemist/images/frame_restore_w.gif";
    public static final String FRAME_UNPIN_WHITE = "/beldetia/alchemist/images/frame_unpin_w.gif";
    public static final String FRAME_CLOSE_WHITE = "/beldetia/alchemist/images/frame_close_w.gif";
    public static final String DEFAULT_PIN_24 = "/beldetia/alchemist/images/toolbar/pin.png";

    /** Prevent instantiation */
    private AlchemistIconFactory() {}

    /**
     * Get an icon from resources.
     * Can return null
     */
    public static Icon getIcon(String name) {
        // Starts as null so that a resource that cannot be found falls through to the return below
        // unchanged.
        Icon icon = null;
        // getResource returns null when no file exists at the path, so the ImageIcon is built only
        // for a URL that was found.
        URL url = AlchemistIconFactory.class.getResource(name);
        if (url != null) {
            // ImageIcon reads the image data from the URL while it is being constructed, so the
            // returned icon is ready to paint.
            icon = new ImageIcon(url);
        }
        return icon;
    }


    /**
     * Get the icon's image, for Frames, Dialogs etc.
     * Can return null!
     */
    public static Image getImage(String name) {
        // The cast holds because getIcon only ever returns an ImageIcon or null, and casting null
        // does not throw.
        ImageIcon icon = (ImageIcon) getIcon(name);
        if (icon != null) {
            return icon.getImage();
        } else {
            // A missing resource yields null here as well, so callers that set a frame or dialog
            // image must check the result.
            return null;
        }
    }



}
