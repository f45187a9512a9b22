package beldetia.util;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MolExportException;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers of the command line tools and their configurations: reading text, opening the
 * molecule inputs given on the command line, reading and writing molecules with optional error
 * tolerance.
 */
public class ConfigUtils {

    /**
     * Property of the empty molecule that stands for a record that could not be read.
     */
    static final String READ_ERROR_PROPERTY = "beldetia.util.ReadError";

    ConfigUtils() {
    }

    /**
     * Reads the whole text of a reader (lines joined by newlines) and closes it.
     */
    public static String getContent(BufferedReader br) throws IOException {
        StringBuffer sb = new StringBuffer();
        try {
            String line;
            boolean first = true;
            while ((line = br.readLine()) != null) {
                if (!first) {
                    sb.append('\n');
                }
                sb.append(line);
                first = false;
            }
        } finally {
            br.close();
        }
        return sb.toString();
    }

    /**
     * Reads a query molecule from a file name or, if no such file exists, from the string
     * itself (like SMARTS or SMILES).
     */
    public static Molecule getQueryMolecule(String structure) throws IOException {
        MolImporter mi = openStructure(structure);
        try {
            Molecule m = mi.read();
            if (m == null) {
                throw new MolFormatException("No molecule in " + structure);
            }
            return m;
        } finally {
            mi.close();
        }
    }

    /**
     * Opens a structure given as a file name or, if no such file exists, as a molecule string.
     */
    static MolImporter openStructure(String structure) throws IOException {
        File f = new File(structure);
        if (f.isFile()) {
            return new MolImporter(f);
        }
        return new MolImporter(new ByteArrayInputStream(structure.getBytes("UTF-8")));
    }

    /**
     * Opens the inputs given on the command line: the arguments no option took, each a file
     * name or a molecule string; the standard input if there are none.
     */
    public static MolImporter[] getTargetMolImporters(CLQ clq) throws IOException {
        return getTargetMolImporters(clq, null);
    }

    /**
     * Opens the inputs given on the command line, and collects them into <tt>inputs</tt>
     * (if not null).
     */
    static MolImporter[] getTargetMolImporters(CLQ clq, List<String> inputs) throws IOException {
        List<MolImporter> list = new ArrayList<MolImporter>();
        String s;
        while ((s = clq.notUsed()) != null) {
            if (inputs != null) {
                inputs.add(s);
            }
            list.add(openStructure(s));
        }
        if (list.isEmpty()) {
            list.add(new MolImporter(System.in));
        }
        return list.toArray(new MolImporter[list.size()]);
    }

    /**
     * Reads the next molecule. With <tt>ignoreError</tt>, a record that cannot be read gives
     * a read error molecule (see {@link #isReadErrorMol(Molecule)}) instead of an exception.
     * @return the molecule, or null at the end of the input
     */
    public static Molecule readMol(MolImporter importer, boolean ignoreError) throws IOException {
        try {
            return importer.read();
        } catch (MolFormatException e) {
            if (!ignoreError) {
                throw e;
            }
            Molecule m = new Molecule();
            String msg = e.getMessage();
            m.setProperty(READ_ERROR_PROPERTY, msg != null ? msg : e.toString());
            return m;
        }
    }

    /**
     * Tells whether a molecule stands for a record that could not be read.
     */
    public static boolean isReadErrorMol(Molecule m) {
        return m != null && m.getAtomCount() == 0 && m.getProperty(READ_ERROR_PROPERTY) != null;
    }

    /**
     * Returns the error message of a read error molecule.
     */
    public static String getReadErrorMessage(Molecule m) {
        return m.getProperty(READ_ERROR_PROPERTY);
    }

    /**
     * Writes a molecule. With <tt>ignoreError</tt>, an export error is reported on the standard
     * error instead of being thrown.
     */
    public static void writeMol(Molecule m, MolExporter exporter, boolean ignoreError)
        throws MolExportException, IOException {
        try {
            exporter.write(m);
        } catch (MolExportException e) {
            if (!ignoreError) {
                throw e;
            }
            System.err.println("Cannot export molecule: " + e.getMessage());
        }
    }
}
