package beldetia.util;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MolExportException;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.dom4j.io.OutputFormat;

/**
 * Helpers of the configurations of the chemical tools (standardizer, reactor, fragmenter):
 * reading configuration text and items, and the structures a configuration refers to. A
 * structure is given with a type: "string" for a molecule string (like SMILES or SMARTS),
 * "path" (or "file") for a file name relative to the directory of the configuration; without
 * a type, an existing file is read, anything else is taken as a molecule string.
 */
public class ConfigTools extends ConfigUtils {

    /** Type of a structure given as a molecule string. */
    public static final String TYPE_STRING = "string";
    /** Type of a structure given as a file name. */
    public static final String TYPE_PATH = "path";

    private ConfigTools() {
    }

    /**
     * Splits a one-line configuration into its items, separated by "..".
     */
    public static String[] getItems(String s) {
        List<String> items = new ArrayList<String>();
        int start = 0;
        int i;
        while ((i = s.indexOf("..", start)) >= 0) {
            items.add(s.substring(start, i));
            start = i + 2;
        }
        items.add(s.substring(start));
        return items.toArray(new String[items.size()]);
    }

    /**
     * Splits a configuration into its items at any of the delimiter characters; empty items are
     * left out.
     */
    public static String[] getItems(String s, String delimiters) {
        StringTokenizer st = new StringTokenizer(s, delimiters);
        String[] items = new String[st.countTokens()];
        for (int i = 0; i < items.length; ++i) {
            items[i] = st.nextToken();
        }
        return items;
    }

    /**
     * Tells whether a text is an XML document whose root element name starts with the given
     * name (for example "Standardizer" for &lt;StandardizerConfiguration&gt;).
     */
    public static boolean isXML(String s, String rootName) {
        String t = s.trim();
        return t.startsWith("<") && t.indexOf("<" + rootName) >= 0;
    }

    private static boolean isPath(String structure, String type, String dir) {
        if (type == null || type.length() == 0) {
            return resolve(structure, dir).isFile();
        }
        return type.equalsIgnoreCase(TYPE_PATH) || type.equalsIgnoreCase("file");
    }

    private static File resolve(String path, String dir) {
        File f = new File(path);
        if (!f.isAbsolute() && dir != null) {
            f = new File(dir, path);
        }
        return f;
    }

    /**
     * Returns the directory of a structure file, or <tt>dir</tt> for a molecule string.
     */
    public static String getMolDir(String structure, String type, String dir) {
        if (isPath(structure, type, dir)) {
            File p = resolve(structure, dir).getAbsoluteFile().getParentFile();
            return p != null ? p.getPath() : dir;
        }
        return dir;
    }

    /**
     * Opens a query structure given as a file name or a molecule string.
     */
    public static MolImporter getQueryMolImporter(String structure) throws IOException {
        return getQueryMolImporter(structure, null, null);
    }

    /**
     * Opens a query structure of the given type.
     */
    public static MolImporter getQueryMolImporter(String structure, String type, String dir)
        throws IOException {
        MolImporter mi;
        if (isPath(structure, type, dir)) {
            mi = new MolImporter(resolve(structure, dir));
        } else {
            mi = new MolImporter(new ByteArrayInputStream(structure.getBytes("UTF-8")));
        }
        mi.setQueryMode(true);
        return mi;
    }

    /**
     * Reads the first molecule of a query structure.
     * @throws MolFormatException if there is no molecule
     */
    public static Molecule getQueryMolecule(String structure, String type, String dir)
        throws IOException {
        MolImporter mi = getQueryMolImporter(structure, type, dir);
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
     * Reads all the molecules of a query structure.
     */
    public static Molecule[] getQueryMolecules(String structure, String type, String dir)
        throws IOException {
        MolImporter mi = getQueryMolImporter(structure, type, dir);
        List<Molecule> list = new ArrayList<Molecule>();
        try {
            Molecule m;
            while ((m = mi.read()) != null) {
                list.add(m);
            }
        } finally {
            mi.close();
        }
        return list.toArray(new Molecule[list.size()]);
    }

    /**
     * Reads the first molecule of a file or a molecule string.
     */
    public static Molecule getTargetMolecule(String structure) throws IOException {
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
     * Opens the inputs given on the command line (files or molecule strings, the standard
     * input if there are none), and collects them into <tt>inputs</tt>.
     */
    public static MolImporter[] getTargetMolImporters(CLQ clq, ArrayList<String> inputs)
        throws IOException {
        return ConfigUtils.getTargetMolImporters(clq, inputs);
    }

    /**
     * Reads an XML configuration file and returns it as text in which the structures given as
     * files are replaced by their content, so the configuration does not depend on its
     * directory. A configuration in item format is returned as it is.
     */
    public static String convertStructures(File configFile) throws IOException {
        String content = getContent(new BufferedReader(new FileReader(configFile)));
        if (!content.trim().startsWith("<")) {
            return content;
        }
        String dir = configFile.getAbsoluteFile().getParent();
        Document doc;
        try {
            SAXReader reader = new SAXReader();
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            doc = reader.read(new ByteArrayInputStream(content.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IOException("Cannot read configuration " + configFile + ": "
                                  + e.getMessage(), e);
        }
        convertStructures(doc.getRootElement(), dir);
        java.io.StringWriter sw = new java.io.StringWriter();
        XMLWriter w = new XMLWriter(sw, OutputFormat.createPrettyPrint());
        w.write(doc);
        w.close();
        return sw.toString();
    }

    private static void convertStructures(Element e, String dir) throws IOException {
        Attribute structure = e.attribute("Structure");
        if (structure != null) {
            String type = e.attributeValue("Type");
            if (isPath(structure.getValue(), type, dir)) {
                File f = resolve(structure.getValue(), dir);
                String text = getContent(new BufferedReader(new FileReader(f)));
                structure.setValue(text);
                e.addAttribute("Type", TYPE_STRING);
            }
        }
        for (Object o : e.elements()) {
            convertStructures((Element) o, dir);
        }
    }

    /**
     * Reads the next molecule; see {@link ConfigUtils#readMol(MolImporter, boolean)}.
     */
    public static Molecule readMol(MolImporter importer, boolean ignoreError) throws IOException {
        return ConfigUtils.readMol(importer, ignoreError);
    }

    /**
     * Writes a molecule; see {@link ConfigUtils#writeMol(Molecule, MolExporter, boolean)}.
     */
    public static void writeMol(Molecule m, MolExporter exporter, boolean ignoreError)
        throws MolExportException, IOException {
        ConfigUtils.writeMol(m, exporter, ignoreError);
    }
}
