/*
 * Reads an XML fragmenter configuration from a file, a stream, a string or an already parsed dom4j
 * element, and turns it into the settings a fragmenter needs. Every input path ends in
 * readConfig(Element), which handles the Standardizer, Fragmenter and Reviser sections in that
 * order. The standardizer built first is applied to each action reaction and handed to the reviser
 * factory, so running the steps in another order would leave the actions unstandardized and the
 * reviser without it. The dir field is passed to every loader that may open further files. It
 * holds the configuration file's parent directory, or null for streams and strings.
 */
package beldetia.fragmenter;

import beldetia.reaction.Standardizer;
import beldetia.reaction.StandardizerException;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.ConfigTools;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class FragmenterConfig {
    /**
     * Algorithm codes: setParams picks ALG_GREEDY only for an Algorithm value equal to "greedy" in
     * any case; every other value, or a missing attribute, gives ALG_EXHAUSTIVE.
     */
    public static final int ALG_EXHAUSTIVE = 0;
    public static final int ALG_GREEDY = 1;

    /**
     * Restored by every setParams call, so a configuration without a Uid attribute falls back to
     * this tag.
     */
    public static final String DEF_UIDTAG = "UID";

    private Standardizer        standardizer = null;
    private RxnMolecule[]       reactions = null;
    private String[]            reactionIDs = null;
    /**
     * Integer.MAX_VALUE acts as no limit; unlike uidTag and algorithm, setParams does not reset
     * the two limits, so a reused object keeps the values of an earlier read when the attribute is
     * absent.
     */
    private int                 maxfragmentcount = Integer.MAX_VALUE;
    private int                 maxsetcount = Integer.MAX_VALUE;
    private int                 algorithm = ALG_EXHAUSTIVE;
    private boolean             extensive = false;
    private String              uidTag = DEF_UIDTAG;
    /**
     * The optional output tags stay null unless the SDFTags element names them, and a later
     * setParams call never clears a tag that was set before.
     */
    private String              cutidsTag = null;
    private String              cutcountsTag = null;
    private String              cutsumTag = null;
    private String              fragmentsetsTag = null;
    private String              countTag = null;

    /**
     * Base directory handed to Standardizer, ConfigTools.getQueryMolecule and
     * CutBondReviser.create; null when the configuration came from a stream, a string or an
     * element.
     */
    private String              dir = null;

    private CutBondReviser      reviser = null;


    public FragmenterConfig(File f) throws IOException {
        readConfig(f);
    }

    public FragmenterConfig(InputStream is) throws IOException {
        readConfig(is);
    }

    public FragmenterConfig(String xmlstr) throws IOException {
        // String.getBytes() encodes with the platform default charset; parsing then goes through
        // the stream path, which sets dir to null.
        InputStream is = new BufferedInputStream(new ByteArrayInputStream(xmlstr.getBytes()));
        readConfig(is);
    }

    /**
     * No file is involved, so dir keeps its initial null value.
     */
    public FragmenterConfig(Element root) throws IOException {
        readConfig(root);
    }


    public Standardizer getStandardizer() {
        return standardizer;
    }

    public RxnMolecule[] getReactions() {
        return reactions;
    }

    public String[] getReactionIDs() {
        return reactionIDs;
    }

    public int getMaxFragmentCount() {
        return maxfragmentcount;
    }

    public int getMaxSetCount() {
        return maxsetcount;
    }

    public int getAlgorithm() {
        return algorithm;
    }

    public boolean isExtensive() {
        return extensive;
    }

    public String getUidTag() {
        return uidTag;
    }

    public String getCutIdsTag() {
        return cutidsTag;
    }

    public String getCutCountsTag() {
        return cutcountsTag;
    }

    public String getCutSumTag() {
        return cutsumTag;
    }

    public String getFragmentSetsTag() {
        return fragmentsetsTag;
    }

    public String getCountTag() {
        return countTag;
    }

    /**
     * Creates a SAX reader that does not resolve external entities or DTDs.
     */
    private static SAXReader createReader() throws IOException {
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            // The SAXException is turned into an IOException so that callers handle a single
            // checked type; only its message is carried over.
            throw new IOException("XML parser configuration failed: " + e.getMessage());
        }
        return reader;
    }

    public void readConfig(InputStream is) throws IOException {
        Element root = null;
        // Cleared so that a stream read on a reused object does not resolve paths against the
        // directory of an earlier file.
        dir = null;

        try {
            SAXReader reader = createReader();
            Document doc = reader.read(is);
            root = doc.getRootElement();
        } catch (org.dom4j.DocumentException e) {
            // The stack trace goes to standard error, and the thrown IOException does not include
            // the parser's message.
            e.printStackTrace();
            throw new IOException("Error occured during XML parsing.");
        }

        readConfig(root);
    }

    public void readConfig(File file) throws IOException {
        Element root = null;
        // File.getParent() returns null for a bare file name, which leaves dir null just as with a
        // stream.
        dir = file.getParent();

        try {
            SAXReader reader = createReader();
            Document doc = reader.read(file);
            root = doc.getRootElement();
        } catch (org.dom4j.DocumentException e) {
            e.printStackTrace();
            throw new IOException("Error occured during XML parsing.");
        }

        readConfig(root);
    }

    public void readConfig(Element root) throws IOException {
        XPath path = null;
        Element standardizerRoot = null;
        Element fragmenterRoot = null;
        Element reviserRoot = null;

        // Each XPath is evaluated relative to the root element; selectSingleNode yields the first
        // matching child, or null when there is none.
        path = DocumentHelper.createXPath("Standardizer");
        standardizerRoot = (Element)path.selectSingleNode(root);
        path = DocumentHelper.createXPath("Fragmenter");
        fragmenterRoot = (Element)path.selectSingleNode(root);
        // A union expression, so whichever of Reviser or Revisers comes first in document order is
        // used.
        path = DocumentHelper.createXPath("Reviser | Revisers");
        reviserRoot = (Element)path.selectSingleNode(root);

        // A missing Standardizer section leaves the standardizer field as it was, while
        // setFragmenter throws if the Fragmenter section is missing.
        setStandardizer(standardizerRoot);
        setFragmenter(fragmenterRoot);
        setReviser(reviserRoot);
    }

    public void setStandardizer(Element root) throws IOException {
        if (root != null) {
            try {
                standardizer = new Standardizer(root, dir);
            } catch (StandardizerException e) {
                throw new IOException("Standardizer object creation failed: " + e.getMessage());
            }
        }
    }

    public void setFragmenter(Element root) throws IOException {
        if (root == null) {
            throw new IOException("invalid XML configuration");
        }

        // Both sections are optional: without Actions the reaction arrays become empty, and
        // without Params only the defaults that setParams resets apply.
        Element actionsRoot = (Element)root.selectSingleNode("Actions");
        Element paramsRoot = (Element)root.selectSingleNode("Params");

        setActions(actionsRoot);
        setParams(paramsRoot);
    }

    public void setActions(Node root) throws IOException {
        Molecule rmol;
        RxnMolecule rxmol;
        ArrayList reactionList = new ArrayList();
        ArrayList ids = new ArrayList();
        String id;

        if (root != null) {
            List actions = root.selectNodes("Action");
            int n = actions.size();

            for (int i = 0; i < n; i++) {
                String type = null;
                String structure = null;
                Element element = (Element)actions.get(i);
                // Type may be null; together with dir it is passed to
                // ConfigTools.getQueryMolecule, which loads the structure.
                type = element.attributeValue("Type");
                structure = element.attributeValue("Structure");

                if (structure == null) {
                    throw new IOException("Structure attribute is mandatory for Action elements.");
                }

                rmol = ConfigTools.getQueryMolecule(structure, type, dir);
                // A null result means the loaded structure is not a reaction, and the whole
                // configuration is rejected.
                rxmol = RxnMolecule.getReaction(rmol);

                if (rxmol == null) {
                    throw new IOException("reaction is not in rxn format");
                }

                if (standardizer != null) {
                    try {
                        // Each reactant and product is standardized in place, last to first, so
                        // that queries match targets standardized the same way.
                        for (int j = rxmol.getReactantCount()-1; j >= 0; j--) {
                            standardizer.standardize(rxmol.getReactant(j));
                        }

                        for (int j = rxmol.getProductCount()-1; j >= 0; j--) {
                            standardizer.standardize(rxmol.getProduct(j));
                        }
                    } catch (SearchException e) {
                        // The action number in the message is 1-based, matching the element's
                        // position among the Action elements.
                        throw new IOException("Standardization failed for action " + (i+1) + " in the Actions section: " + e.getMessage());
                    }
                }

                reactionList.add(rxmol);
                id = element.attributeValue("ID");

                // A missing or empty ID is replaced by the 1-based position; for example, a third
                // Action without ID gets "3". Duplicate IDs are not checked.
                if (id == null || id.length() == 0) {
                    id = "" + (i+1);
                }

                ids.add(id);
            }
        }

        // The two arrays are parallel: reactionIDs[k] names reactions[k].
        reactions = new RxnMolecule[reactionList.size()];
        reactionIDs = new String[ids.size()];
        reactionList.toArray(reactions);
        ids.toArray(reactionIDs);
    }

    public void setParams(Element root) throws IOException {
        Element sdftags;
        Element fragmentation;
        String str;

        // Only these two fields are reset; the output tags, the count limits and extensive keep
        // prior values when their attributes are absent.
        uidTag = DEF_UIDTAG;
        algorithm = ALG_EXHAUSTIVE;

        if (root != null) {
            XPath path = DocumentHelper.createXPath("SDFTags");
            sdftags = (Element)path.selectSingleNode(root);
            path = DocumentHelper.createXPath("Fragmentation");
            fragmentation = (Element)path.selectSingleNode(root);

            if (sdftags != null) {
                str = sdftags.attributeValue("Uid");

                if (str != null) {
                    uidTag = str;
                }

                str = sdftags.attributeValue("CutIds");

                if (str != null) {
                    cutidsTag = str;
                }

                str = sdftags.attributeValue("CutCounts");

                if (str != null) {
                    cutcountsTag = str;
                }

                str = sdftags.attributeValue("CutSum");

                if (str != null) {
                    cutsumTag = str;
                }

                str = sdftags.attributeValue("FragmentSets");

                if (str != null) {
                    fragmentsetsTag = str;
                }

                str = sdftags.attributeValue("Count");

                if (str != null) {
                    countTag = str;
                }
            }

            if (fragmentation != null) {
                str = fragmentation.attributeValue("MaxFragmentCount");

                if (str != null) {
                    try {
                        // Any parsable integer is accepted as is, including zero or negative
                        // values.
                        maxfragmentcount = Integer.parseInt(str);
                    } catch (NumberFormatException e) {
                        throw new IOException("MaxFragmentCount is not an integer: " + str);
                    }
                }

                str = fragmentation.attributeValue("MaxSetCount");

                if (str != null) {
                    try {
                        maxsetcount = Integer.parseInt(str);
                    } catch (NumberFormatException e) {
                        throw new IOException("SetCount is not an integer: " + str);
                    }
                }

                // The "" default avoids a null check; an unrecognised value silently selects the
                // exhaustive algorithm.
                str = fragmentation.attributeValue("Algorithm", "");

                if (str.equalsIgnoreCase("greedy")) {
                    algorithm = ALG_GREEDY;
                } else {
                    algorithm = ALG_EXHAUSTIVE;
                }

                str = fragmentation.attributeValue("Extensive", "");
                // Only "true" in any case enables extensive mode; any other value or a missing
                // attribute disables it.
                extensive = str.equalsIgnoreCase("true");
            }
        }
    }

    public void setReviser(Element root) throws IOException {
        Element element;
        // Cleared first so that a configuration without a reviser section yields a null reviser.
        reviser = null;

        if (root != null) {
            // Only the first child element of Reviser or Revisers is used; CutBondReviser.create
            // builds the reviser from it, the standardizer and dir.
            element = (Element)root.selectSingleNode("*");

            if (element != null) {
                reviser = CutBondReviser.create(element, standardizer, dir);
            }
        }
    }

    public CutBondReviser getReviser() {
        return reviser;
    }

}
