package beldetia.alchemist.configbuilder;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Makes file chooser filters from a description and a list of extensions.
 */
public class FileFilterFactory {

    private FileFilterFactory() {
    }

    /**
     * Creates a filter that accepts directories and files whose name ends, ignoring case, with
     * one of the given extensions (given without the dot). The description shown is followed by
     * the extensions, for example "Report file (*.txt)".
     *
     * @param description the description of the files
     * @param extensions the accepted extensions without the leading dot
     * @return the file filter
     */
    public static FileFilter createFileFilter(final String description, final String[] extensions) {
        StringBuffer buffer = new StringBuffer(description);
        buffer.append(" (");
        for (int i = 0; i < extensions.length; i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            buffer.append("*.").append(extensions[i]);
        }
        buffer.append(")");
        final String fullDescription = buffer.toString();
        return new FileFilter() {
            public boolean accept(File f) {
                if (f == null) {
                    return false;
                }
                if (f.isDirectory()) {
                    return true;
                }
                String name = f.getName().toLowerCase();
                for (int i = 0; i < extensions.length; i++) {
                    if (name.endsWith("." + extensions[i].toLowerCase())) {
                        return true;
                    }
                }
                return false;
            }

            public String getDescription() {
                return fullDescription;
            }
        };
    }
}
