package beldetia.descriptors;

import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.AtomContext;
import beldetia.reaction.Standardizer;
import beldetia.reaction.StandardizerException;
import beldetia.struc.Molecule;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.dom4j.Element;
import org.nfunk.jep.ParseException;

/**
 * Parameter container of extended-connectivity fingerprints (ECFP): the length of the
 * folded bit vector, the largest diameter of the atom environments, and the atom properties
 * the initial atom identifiers are made of. The standard properties are switched on by
 * elements of <code>IdentifierConfiguration</code> with <code>Value="on"</code>; custom
 * properties are Chemical Terms expressions evaluated on each atom:
 * <pre>
 * &lt;IdentifierConfiguration&gt;
 *     &lt;AtomicNumber Value="on"/&gt;
 *     &lt;Property Value="on" Expression="aromaticatom()"/&gt;
 * &lt;/IdentifierConfiguration&gt;
 * </pre>
 * Molecules are standardized (aromatized) before generation.
 */
public class ECFPParameters extends MDParameters {

    /** Default length of the folded fingerprint in bits. */
    public final static int DEFAULT_LENGTH = 1024;

    /** Default largest diameter of the atom environments. */
    public final static int DEFAULT_DIAMETER = 4;

    /**
     * Names of the standard atom properties, in the order of their codes: atomic number,
     * connection count (with implicit hydrogens), heavy neighbour count, hydrogen count,
     * valence, charge, mass, mass number, aromatic bond, terminal atom, ring atom, and the
     * atom flag 64.
     */
    private static final String[] STANDARD_PROPERTIES = {
        "AtomicNumber", "ConnectionCount", "HeavyNeighborCount", "HCount", "Valence", "Charge",
        "Mass", "MassNumber", "HasAromaticBond", "IsTerminalAtom", "IsInRing", "AtomFlag",
    };

    private final static String DEFAULT_XML_CONFIG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
            "<ECFPConfiguration Version=\"0.1\">\n" +
            "<Parameters Length=\"1024\" Diameter=\"4\"/>\n" +
            "<IdentifierConfiguration>\n" +
            "    <AtomicNumber Value=\"on\"/>\n" +
            "    <HeavyNeighborCount Value=\"on\"/>\n" +
            "    <HCount Value=\"on\"/>\n" +
            "    <Charge Value=\"on\"/>\n" +
            "    <IsInRing Value=\"on\"/>\n" +
            "</IdentifierConfiguration>\n" +
            "<ScreeningConfiguration>\n" +
            "   <ParametrizedMetrics>\n" +
            "        <ParametrizedMetric Name=\"Tanimoto\" ActiveFamily=\"Generic\"\n" +
            "             Metric=\"Tanimoto\" Threshold=\"0.5\"/>\n" +
            "        <ParametrizedMetric Name=\"Euclidean\" ActiveFamily=\"Generic\"\n" +
            "             Metric=\"Euclidean\" Threshold=\"10\"/>\n" +
            "        <ParametrizedMetric Name=\"Tversky\" ActiveFamily=\"Generic\"\n" +
            "             Metric=\"Tversky\" Threshold=\"0.5\" TverskyAlpha=\"1\" TverskyBeta=\"1\"/>\n" +
            "   </ParametrizedMetrics>\n" +
            "</ScreeningConfiguration>\n" +
            "</ECFPConfiguration>\n";

    /** codes of the standard atom properties in use */
    List<Integer> stdProperties = new ArrayList<Integer>();

    /** custom atom properties in use */
    List<ChemJEP> customProperties = new ArrayList<ChemJEP>();

    private int diameter = DEFAULT_DIAMETER;

    public ECFPParameters() {
        init();
        readFromXmlString(DEFAULT_XML_CONFIG, false, true);
        initParameters();
        initGenerator();
    }

    public ECFPParameters(File configFile) throws MDParametersException {
        init();
        readFromXmlFile(configFile, false, true);
        initParameters();
        initGenerator();
    }

    public ECFPParameters(String xmlConfig) throws MDParametersException {
        init();
        readFromXmlString(xmlConfig, false, true);
        initParameters();
        initGenerator();
    }

    protected void init() {
        md = new ECFP();
        try {
            standardizer = new Standardizer("aromatize");
        } catch (StandardizerException e) {
            throw new MDParametersException("Cannot create the standardizer: " + e.getMessage());
        }
    }

    protected void initGenerator() throws MDParametersException {
        generator = new ECFPGenerator();
    }

    protected void initParameters() {
        super.initParameters();
        internalSize = length / 32;
    }

    public void setLength(int l) throws MDParametersException {
        if (l <= 0 || l % 32 != 0) {
            throw new MDParametersException("Fingerprint length should be a positive multiple of 32.");
        }
        super.setLength(l);
        internalSize = l / 32;
    }

    /** Returns the largest diameter of the atom environments. */
    public int getDiameter() {
        return diameter;
    }

    /** Returns the number of bit positions the identifiers are folded to. */
    public int getModulo() {
        return length;
    }

    protected String[] generate(Molecule m, MolecularDescriptor d) throws MDGeneratorException {
        return generator.generate(m, d);
    }

    protected int getNumberOfWeights(int parameterSetIndex) throws IllegalArgumentException {
        return metricIndexes.get(currentMetricIndex).intValue() == EUCLIDEAN ? getLength() : 0;
    }

    public String getDefaultDocumentFrame() {
        return DEFAULT_XML_CONFIG;
    }

    protected void processDocument(boolean all) throws MDParametersException {
        checkDocumentVersion("ECFPConfiguration", null);
        super.processDocument(all);
    }

    protected void readValues(boolean all) throws MDParametersException {
        if (all) {
            Element parameters = (Element) document.selectSingleNode("//ECFPConfiguration/Parameters");
            if (parameters == null) {
                throw new MDParametersException("Parameter configuration error. ");
            }
            try {
                setLength(Integer.parseInt(parameters.attributeValue("Length", "" + DEFAULT_LENGTH)));
                diameter = Integer.parseInt(parameters.attributeValue("Diameter", "" + DEFAULT_DIAMETER));
            } catch (NumberFormatException e) {
                throw new MDParametersException("Invalid parameter: " + e.getMessage());
            }
            readIdentifierConfiguration();
        }
        readMetricParameters();
    }

    private void readIdentifierConfiguration() throws MDParametersException {
        stdProperties.clear();
        customProperties.clear();
        List nodes = document.selectNodes("//ECFPConfiguration/IdentifierConfiguration/*");
        Evaluator evaluator = null;
        for (Object o : nodes) {
            Element e = (Element) o;
            if (!"on".equalsIgnoreCase(e.attributeValue("Value", "on"))) {
                continue;
            }
            String expression = e.attributeValue("Expression");
            if (expression != null) {
                try {
                    if (evaluator == null) {
                        evaluator = new Evaluator();
                    }
                    customProperties.add(evaluator.compile(expression, AtomContext.class));
                } catch (ParseException ex) {
                    throw new MDParametersException("Invalid atom property expression " + expression + ": " + ex.getMessage());
                }
                continue;
            }
            int code = -1;
            for (int i = 0; i < STANDARD_PROPERTIES.length; i++) {
                if (STANDARD_PROPERTIES[i].equalsIgnoreCase(e.getName())) {
                    code = i;
                }
            }
            if (code == -1) {
                throw new MDParametersException("Unknown atom property: " + e.getName());
            }
            stdProperties.add(Integer.valueOf(code));
        }
    }
}
