package beldetia.marvin.swing;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter of an image format (png, jpeg, ppm, msbmp, svg, pdf, emf).
 */
public class ImageFileFilter extends FileFilter {
    private final String format;
    private final String[] extensions;

    /**
     * @param format the image format name
     */
    public ImageFileFilter(String format) {
        this.format = format.toLowerCase(Locale.ENGLISH);
        this.extensions = extensionsOf(this.format);
    }

    /** Returns the file name extensions of an image format. */
    static String[] extensionsOf(String format) {
        if (format.equals("jpeg") || format.equals("jpg")) {
            return new String[] {"jpg", "jpeg"};
        }
        if (format.equals("msbmp") || format.equals("bmp")) {
            return new String[] {"bmp"};
        }
        if (format.equals("svg")) {
            return new String[] {"svg", "svgz"};
        }
        return new String[] {format};
    }

    /** Returns the image format name. */
    public String getFormat() {
        return format;
    }

    /** Returns the main file name extension of the format. */
    public String getExtension() {
        return extensions[0];
    }

    public boolean accept(File f) {
        if (f.isDirectory()) {
            return true;
        }
        String n = f.getName().toLowerCase(Locale.ENGLISH);
        for (int i = 0; i < extensions.length; ++i) {
            if (n.endsWith("." + extensions[i])) {
                return true;
            }
        }
        return false;
    }

    public String getDescription() {
        StringBuilder sb = new StringBuilder(format.toUpperCase(Locale.ENGLISH)).append(" (");
        for (int i = 0; i < extensions.length; ++i) {
            sb.append(i > 0 ? ", " : "").append("*.").append(extensions[i]);
        }
        return sb.append(')').toString();
    }
}
