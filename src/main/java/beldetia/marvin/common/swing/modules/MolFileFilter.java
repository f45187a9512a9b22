package beldetia.marvin.common.swing.modules;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter of a molecule file format, given by its name (optionally with export
 * options, e.g. "mol:V3"), or of all structure files ("ALL_STRUCTURE_FILES").
 */
public class MolFileFilter extends FileFilter {
    /** The name of the filter that accepts all molecule file formats. */
    public static final String ALL_STRUCTURE_FILES = "ALL_STRUCTURE_FILES";

    private final String format;
    private final String description;
    private final String[] extensions;

    /**
     * @param format the format name with optional options, or {@link #ALL_STRUCTURE_FILES}
     */
    public MolFileFilter(String format) {
        this.format = format;
        if (ALL_STRUCTURE_FILES.equals(format)) {
            extensions = MFileFormatUtil.getMolfileExtensions();
            description = "All structure files";
        } else {
            String name = format;
            int i = format.indexOf(':');
            if (i >= 0) {
                name = format.substring(0, i);
            }
            MFileFormat f = MFileFormatUtil.getFormat(name);
            String[] ext = f != null ? f.getExtensions() : null;
            extensions = ext != null && ext.length > 0 ? ext : new String[] {name};
            description = f != null && f.getDescription() != null ? f.getDescription() : name;
        }
    }

    /**
     * @param fmt the format
     */
    public MolFileFilter(MFileFormat fmt) {
        this.format = fmt.getName();
        String[] ext = fmt.getExtensions();
        this.extensions = ext != null && ext.length > 0 ? ext : new String[] {fmt.getName()};
        this.description = fmt.getDescription() != null ? fmt.getDescription() : fmt.getName();
    }

    /** Returns the format (with options) of the filter. */
    public String getFormat() {
        return format;
    }

    /** Returns the main file name extension of the format. */
    public String getExtension() {
        return extensions.length > 0 ? extensions[0] : null;
    }

    public boolean accept(File f) {
        if (f.isDirectory()) {
            return true;
        }
        String n = f.getName().toLowerCase(Locale.ENGLISH);
        for (int i = 0; i < extensions.length; ++i) {
            if (n.endsWith("." + extensions[i].toLowerCase(Locale.ENGLISH))) {
                return true;
            }
        }
        return false;
    }

    public String getDescription() {
        List<String> l = new ArrayList<String>();
        for (int i = 0; i < extensions.length && i < 8; ++i) {
            l.add("*." + extensions[i]);
        }
        StringBuilder sb = new StringBuilder(description).append(" (");
        for (int i = 0; i < l.size(); ++i) {
            sb.append(i > 0 ? ", " : "").append(l.get(i));
        }
        if (extensions.length > l.size()) {
            sb.append(", ...");
        }
        return sb.append(')').toString();
    }
}
