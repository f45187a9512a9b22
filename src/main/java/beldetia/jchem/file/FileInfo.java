package beldetia.jchem.file;

import beldetia.jchem.db.Transfer;

import java.io.File;
import java.util.Vector;

/**
 * Stores information about a file; used as an intermediate object
 * for transferring file info between different components of the application.
 *
 */
public class FileInfo implements Transfer {

    /**
     * Stays 2 until setFormat or setFormatString changes it.
     */
    int format = 2;
    String formatString = null;

    String fileName = null;

    /**
     * Vector of field name strings
     */
    public Vector fieldNames = new Vector();


    /**
     * Sets the name of the file.
     */
    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    /**
     * Gets the name of the file.
     */
    public String getFileName()
    {
        return fileName;
    }


    /**
     * Sets the numeric file format code.
     * @see #setFormatString
     * @see #getFormat
     */
    public void setFormat(int format)
    {
        this.format = format;
    }

    /**
     * Gets the numeric file format code.
     * @see #setFormat
     * @see #getFormatString
     */
    public int getFormat()
    {
        return format;
    }


    /**
     * Gets the type of the file from the extension of the filename.
     * Returns -1 if the extension is not recognized.
     */
    public static int getFormat(String filename) {
        int format;
        String type = filename.toLowerCase();
        // With no dot, lastIndexOf gives -1, so the whole lowercased name is tested. "Data.SDF"
        // gives "sdf" and format 2. Only prefixes are compared, so "sdfile" is also 2.
        type = type.substring(type.lastIndexOf(".") + 1);

        if (type.startsWith("smi") || type.startsWith("cxsmi")) {
            format = 3;
        } else if (type.startsWith("mol2")) {
            format = 8;
        } else if (type.startsWith("mol")) {
            format = 1;
        } else if (type.startsWith("jtf")) {
            format = 4;
        } else if (type.startsWith("sd")) {
            format = 2;
        } else if (type.startsWith("rd")) {
            format = 5;
        } else if (type.startsWith("mrv")) {
            format = 6;
        } else if (type.startsWith("rxn")) {
            format = 7;
        } else if (type.startsWith("inchi")) {
            format = 9;
        } else if (type.startsWith("vmn")) {
            format = 10;
        } else {
            format = -1;
        }

        return format;
    }


    /**
     * Gets the type of the file from the extension of the filename.
     */
    public static int getFormat(File file) {
        // Only the last path element is parsed, so a dot in a directory name is never taken for
        // the extension.
        return getFormat(file.getName());
    }


    /**
     * Sets the file format string and the numeric format derived from it.
     * @see #setFormat
     * @see #getFormatString
     */
    public void setFormatString(String formatString)
    {
        this.formatString = formatString;
        if (formatString != null) {
            // A format string goes through the same extension rules. "mol2" gives 8 and an unknown
            // string gives -1. Null leaves the numeric format as it was.
            setFormat(getFormat(formatString));
        }
    }

    /**
     * Gets the file format string.
     * @see #setFormatString
     * @see #getFormat
     */
    public String getFormatString()
    {
        return formatString;
    }

}
