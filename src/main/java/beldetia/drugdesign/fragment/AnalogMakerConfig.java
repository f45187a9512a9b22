package beldetia.drugdesign.fragment;

import beldetia.formats.MolImporter;
import beldetia.fragmenter.FragmenterConfig;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * The configuration of the analog maker, read from an XML file:
 * <pre>
 * &lt;AnalogMaker&gt;
 *   &lt;FragmentDB Fragments="fragments.cxsmiles" FragmenterConfig="fragmenter.xml" MinOccurrence="1"/&gt;
 *   &lt;Seeds File="cores.cxsmiles"/&gt;
 *   &lt;Search Count="100" MaxFragments="4" MaxTries="10000"/&gt;
 *   &lt;Output File="analogs.smiles" Format="smiles"/&gt;
 * &lt;/AnalogMaker&gt;
 * </pre>
 * The fragment database holds fragments made by the fragmenter with the given fragmenter
 * configuration, their attachment points marked in atom aliases (<tt>_{ID:map,...}</tt>);
 * fragments seen fewer times than MinOccurrence (their count tag) are left out. Seeds are
 * cores marked the same way, which the analogs are built on; without seeds, each analog starts
 * from a fragment of the database. An analog grows by one fragment at a time up to MaxFragments
 * fragments; the attachments still open then are closed with fragments of one attachment.
 * Count distinct analogs are made, in at most MaxTries attempts. Relative paths are taken from the directory of the
 * configuration file. Without an output file the analogs are written to the standard output.
 */
public class AnalogMakerConfig {

    private AnalogSearch search;

    /**
     * Reads the configuration and loads the fragment database and the seeds.
     * @throws IllegalArgumentException if the configuration or a file it names cannot be read
     */
    public AnalogMakerConfig(File file) {
        try {
            read(file);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read analog maker configuration " + file + ": " + e.getMessage(), e);
        } catch (FragmentationException e) {
            throw new IllegalArgumentException("Cannot read analog maker configuration " + file + ": " + e.getMessage(), e);
        }
    }

    private void read(File file) throws IOException, FragmentationException {
        Element root;
        try {
            SAXReader reader = new SAXReader();
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document doc = reader.read(file);
            root = doc.getRootElement();
        } catch (DocumentException e) {
            throw new IOException("XML error: " + e.getMessage());
        } catch (org.xml.sax.SAXException e) {
            throw new IOException("XML parser configuration failed: " + e.getMessage());
        }
        File dir = file.getAbsoluteFile().getParentFile();

        Element fdbElem = root.element("FragmentDB");
        if (fdbElem == null) {
            throw new IOException("FragmentDB element is missing.");
        }
        String fragments = mandatory(fdbElem, "Fragments");
        String fragmenterXml = mandatory(fdbElem, "FragmenterConfig");
        int minOccurrence = intValue(fdbElem, "MinOccurrence", 1);
        FragmentDB fdb = new FragmentDB(resolve(dir, fragments), resolve(dir, fragmenterXml), minOccurrence);

        FragmentedMolecule[] seeds = null;
        Element seedElem = root.element("Seeds");
        if (seedElem != null) {
            FragmenterConfig fc = new FragmenterConfig(new File(resolve(dir, fragmenterXml)));
            seeds = readSeeds(resolve(dir, mandatory(seedElem, "File")), fc, fdb.getFragmentConnectionTypes());
        }

        Element searchElem = root.element("Search");
        int count = intValue(searchElem, "Count", 10);
        int maxFragments = intValue(searchElem, "MaxFragments", 3);
        int maxTries = intValue(searchElem, "MaxTries", 100 * count);

        Element outElem = root.element("Output");
        String output = null;
        String format = "smiles";
        if (outElem != null) {
            output = outElem.attributeValue("File");
            if (output != null) {
                output = resolve(dir, output);
            }
            format = outElem.attributeValue("Format", format);
        }
        search = new AnalogSearch(fdb, seeds, count, maxFragments, maxTries, output, format);
    }

    /**
     * Reads the seed cores; their attachment types are those of the fragment database.
     */
    private static FragmentedMolecule[] readSeeds(String path, FragmenterConfig fc, FragmentConnectionTypes fct)
            throws IOException, FragmentationException {
        List<FragmentedMolecule> seeds = new ArrayList<FragmentedMolecule>();
        MolImporter mi = new MolImporter(path);
        try {
            Molecule mol;
            while ((mol = mi.read()) != null) {
                seeds.add(new FragmentedMolecule(mol, "Seed " + (seeds.size() + 1), fc, fct));
            }
        } finally {
            mi.close();
        }
        if (seeds.isEmpty()) {
            throw new IOException("No seed in " + path);
        }
        return seeds.toArray(new FragmentedMolecule[seeds.size()]);
    }

    private static String mandatory(Element e, String attribute) throws IOException {
        String value = e.attributeValue(attribute);
        if (value == null || value.length() == 0) {
            throw new IOException(attribute + " attribute is mandatory for " + e.getName() + " elements.");
        }
        return value;
    }

    private static int intValue(Element e, String attribute, int def) throws IOException {
        String value = e == null ? null : e.attributeValue(attribute);
        if (value == null) {
            return def;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException ex) {
            throw new IOException(attribute + " is not an integer: " + value);
        }
    }

    private static String resolve(File dir, String path) {
        File f = new File(path);
        if (!f.isAbsolute() && dir != null) {
            f = new File(dir, path);
        }
        return f.getPath();
    }

    /**
     * Returns the search that makes the analogs.
     */
    public AnalogSearch getSearch() {
        return search;
    }
}
