package beldetia.jchem.gui;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that accepts directories and the files with the given extensions
 * (compared without case). The description lists the extensions unless switched off.
 */
public class StructureFileFilter extends FileFilter {

    private final Set<String> extensions = new LinkedHashSet<String>();
    private final String description;
    private boolean extensionListInDescription = true;

    public StructureFileFilter(String extension, String description) {
        this(new String[] {extension}, description);
    }

    public StructureFileFilter(String[] extensions, String description) {
        for (String e : extensions) {
            this.extensions.add(e.toLowerCase());
        }
        this.description = description;
    }

    /**
     * Returns true for a directory and a file with one of the extensions; false for null.
     */
    public boolean accept(File f) {
        if (f == null) {
            return false;
        }
        if (f.isDirectory()) {
            return true;
        }
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 && dot < name.length() - 1
               && extensions.contains(name.substring(dot + 1).toLowerCase());
    }

    public String getDescription() {
        if (!extensionListInDescription || extensions.isEmpty()) {
            return description;
        }
        StringBuffer sb = new StringBuffer(description);
        sb.append(" (");
        boolean first = true;
        for (String e : extensions) {
            if (!first) {
                sb.append(", ");
            }
            sb.append("*." + e);
            first = false;
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Sets whether the description lists the extensions.
     */
    public void setExtensionListInDescription(boolean b) {
        extensionListInDescription = b;
    }

    /**
     * Returns the extensions in the order given.
     */
    public Set<String> getAllExtensions() {
        return Collections.unmodifiableSet(extensions);
    }
}
