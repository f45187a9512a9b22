/*
 * Swing file-chooser filter that accepts directories and files whose name, ignoring case, ends in
 * ".properties", and reports fixed description, format and extension strings.
 */
package beldetia.marvin.common.swing.modules;

import java.io.File;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

public class PropertiesFileFilter extends FileFilter {
    /**
     * Suffixes to match, each with its leading dot; the constructor puts the single entry
     * ".properties" at index 0.
     */
    private Vector exts = new Vector();
    private String desc = "Properties files";
    private String format = "properties";
    private String extension = "properties";

    public PropertiesFileFilter() {
        exts.insertElementAt("." + extension, 0);
    }

    public boolean accept(File f) {
        if (f != null) {
            if (f.isDirectory()) {
                return true;
            }
            // The name is lower-cased first, so "App.PROPERTIES" passes; a null file falls through
            // to false.
            String fname = f.getName().toLowerCase();
            for (int i = 0; i < exts.size(); i++) {
                String next = (String) exts.elementAt(i);
                // An entry of "*" would accept every file, but only ".properties" is ever added.
                if (fname.endsWith(next) || next.equals("*")) {
                    return true;
                }
            }

        }
        return false;

    }

    public String getDescription() {
        return desc;
    }

    public String getFormat() {
        return format;
    }

    public String getExtension() {
        return extension;
    }

}
