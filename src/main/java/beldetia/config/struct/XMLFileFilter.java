package beldetia.config.struct;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter of XML files: accepts directories so the chooser can browse into them, and
 * files whose lowercased name ends with ".xml".
 */
public class XMLFileFilter extends FileFilter {

    public boolean accept(File f) {
        if (f == null) {
            return false;
        }
        return f.isDirectory() || f.getName().toLowerCase().endsWith(".xml");
    }

    public String getDescription() {
        return "XML files (*.xml)";
    }
}
