package beldetia.descriptors;

import beldetia.jchem.version.VersionInfo;
import beldetia.struc.Molecule;

import java.io.File;

import org.dom4j.Element;

/**
 * This class is a parameter container for Chemical Fingerprints
 */

public class CFParameters extends MDParameters {

    /**
     * Default length of fingerprint vector in bits.
     */
    public final static int DEFAULT_LENGTH = 1024;
    /**
     * Default number of maximally connected bonds in a structural fragment.
     */
    public final static int DEFAULT_BOND_COUNT = 7;
    /**
     * Default number of bits set for a structural fragment.
     */
    public final static int DEFAULT_BITS_SET = 2;

    /**
     * Gives a 1024-bit length, 7 bonds and 2 bits per fragment, matching the DEFAULT_ constants
     * above.
     */
    private final static String DEFAULT_XML_CONFIG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n" +
            "<ChemicalFingerprintConfiguration Version =\"0.3\" schemaLocation=\"cfp.xsd\">\n" +
            "<Parameters Length=\"1024\" BondCount=\"7\" BitCount=\"2\"/>\n" +
            "<ScreeningConfiguration>\n" +
            "   <ParametrizedMetrics>\n" +
            "        <ParametrizedMetric Name=\"Tanimoto\" ActiveFamily=\"Generic\"\n" +
            "             Metric=\"Tanimoto\" Threshold=\"0.2\"/>\n" +
            "        <ParametrizedMetric Name=\"Euclidean\" ActiveFamily=\"Generic\"\n" +
            "             Metric=\"Euclidean\" Threshold=\"10\"/>\n" +
            "        <ParametrizedMetric Name=\"Tversky\" ActiveFamily=\"Generic\"\n" +
            "             Metric=\"Tversky\" Threshold=\"0.5\" TverskyAlpha=\"1\" TverskyBeta=\"1\"/>\n" +
            "   </ParametrizedMetrics>\n" +
            "</ScreeningConfiguration>\n" +
            "</ChemicalFingerprintConfiguration>\n";

    private int bondCount = DEFAULT_BOND_COUNT;
    private int bitCount = DEFAULT_BITS_SET;

    private Element parameters = null;

    /**
     * Default constructor.
     */
    public CFParameters() {
        init();
        // setLength also sizes the data buffers and creates the generator, so the default
        // constructor needs no separate init calls.
        setLength(DEFAULT_LENGTH);
    }

    /**
     * Regular constructor
     * @param configFile Configuration file with contents in XML syntax.
     * @throws MDParametersException if XML contents is invalid.
     */
    public CFParameters(File configFile) throws MDParametersException {
        init();
        readFromXmlFile(configFile, false, true);
        // generate configuration XML contents
        initParameters();
        // instantiate generator
        initGenerator();
    }

    /**
     * Regular constructor
     * @param XMLconfig Configuration string in XML syntax
     * @throws MDParametersException if XML contents is invalid
     */
    public CFParameters(String XMLconfig) throws MDParametersException {
        init();
        readFromXmlString(XMLconfig, false, true);
        // generate configuration XML contents
        initParameters();
        // instantiate generator
        initGenerator();
    }

    public void fromString(String parameterString) throws MDParametersException {
        super.fromString(parameterString);
        // instantiate generator
        initGenerator();
    }

    public void fromFile(File parameterFile) throws MDParametersException {
        super.fromFile(parameterFile);
        // instantiate generator
        initGenerator();
    }

    /**
     * Sets fingerprint length. The given length must be a multiple of 32
     * @param l Fingerprint length in bits
     */
    public void setLength(int l) throws MDParametersException {
        // The fingerprint is stored as 32-bit ints, so a length such as 1000 is rejected before
        // any state changes.
        if (l % 32 != 0) {
            throw new MDParametersException("Fingerprint length should be multiple of 32.");
        }
        super.setLength(l);
        initParameters();
        // instantiate generator
        initGenerator();
        // Keeps the XML parameters node in step with the new length when one has been loaded.
        if (parameters != null) parameters.addAttribute("Length", Integer.toString(l));
    }

    /**
     * Sets the maximal number of bonds to build-up fragments of.
     * @param bc Maximal number of bonds.
     */
    public void setBondCount(int bc) {
        bondCount = bc;
        if (parameters != null) parameters.addAttribute("BondCount", Integer.toString(bondCount));
    }

    /**
     * Sets the number of bits to represent a fragment.
     * @param bc Number of bits
     */
    public void setBitCount(int bc) {
        bitCount = bc;
        if (parameters != null) parameters.addAttribute("BitCount", Integer.toString(bitCount));
    }

    /**
     * Initializes generator object.
     */
    protected void initGenerator() throws MDParametersException {
        // Only the length is handed to the generator; bond and bit counts are read from these
        // parameters at generation time.
        generator = (MDGenerator) new CFGenerator(length);
    }

    /**
     * Initializes descriptor instance.
     */
    protected void init() {
        md = new ChemicalFingerprint();
    }

    /**
     * Initializes working containers of the CFParameters instance and creates
     * the text contents.
     */
    protected void initParameters() {
        // initialize snapshot container
        super.initParameters();
        // initialize internal container sizes
        internalSize = length / 32;
        // Each 32-bit word takes 4 bytes, plus one extra byte, so a 1024-bit length gives 32 words
        // and 129 bytes.
        data = new byte[internalSize * 4 + 1];
    }

    protected String[] generate(Molecule m, MolecularDescriptor cd)
            throws MDGeneratorException {
        return generator.generate(m, cd);
    }

    /**
     * Returns the maximal number of bonds to build-up fragments of.
     * @return Number of bonds.
     */
    public int getBondCount() {
        return bondCount;
    }

    /**
     * Returns the number of bits to represent a fragment.
     * @return Number of bits.
     */
    public int getBitCount() {
        return bitCount;
    }

    /**
     * Returns the 'interesting' portion of weight array for user-defined metrics.
     * @param parameterSetIndex Stored metric parameters index (number)
     * @return Length of weights in bits for user-defined metrics, 0 for other metrics
     * @throws IllegalArgumentException if given index is not appropriate for the metric.
     */
    protected int getNumberOfWeights(int parameterSetIndex) throws IllegalArgumentException {
        // The metric type comes from the current metric, not from parameterSetIndex.
        int metrType = ((Integer) metricIndexes.get(currentMetricIndex)).intValue();
        switch (metrType) {
            case 0:
                return 0; // tanimoto approximation does not use full weight vector
            case 1:
                return getLength(); // standard euclid uses full length vector
            case 2:
                return 0; // tversky approximation does not use full weight vector
            default:
                throw new IllegalArgumentException("Invalid metric index " + metrType);
        }
    }

    /**
     * Returns a standard contents for the configuration.
     * @return Configuration string in XML syntax.
     */
    public String getDefaultDocumentFrame() {
        return DEFAULT_XML_CONFIG;
    }

    /**
     * Parses XML Document
     * @param all Flag to parse all parameters of the container (true), or only
     * the descriptor-specific (i.e. non-descriptor type specific ones) parameters
     * @throws MDParametersException
     */
    protected void processDocument(boolean all) throws MDParametersException {
        checkDocumentVersion("ChemicalFingerprintConfiguration", VersionInfo.JCHEM_VERSION);
        if (all) {
            // The Parameters element is required only when all parameters are parsed; readValues
            // later relies on it being set.
            parameters = (Element) document.selectSingleNode("//ChemicalFingerprintConfiguration/Parameters");
            if (parameters == null)
                throw new MDParametersException("Parameter configuration error. ");
        }
        super.processDocument(all);
    }

    /**
     * Reads parameter values from Document object.
     * @param all Flag to read all parameters of the container (true), or only
     * the descriptor-specific (i.e. non-descriptor type specific ones) parameters
     * @throws MDParametersException
     */
    protected void readValues(boolean all) throws MDParametersException {
        if (all) {
            String p;
            p = parameters.attributeValue("Length");
            // A missing Length attribute falls back to 1024; setLength still rejects values that
            // are not multiples of 32.
            setLength(p != null ? Integer.parseInt(p) : DEFAULT_LENGTH);
            p = parameters.attributeValue("BondCount");
            // Bond and bit counts are set directly here, skipping their setters, which would write
            // the same values back into the XML.
            if (p != null) bondCount = Integer.parseInt(p);
            p = parameters.attributeValue("BitCount");
            if (p != null) bitCount = Integer.parseInt(p);
        }
        readMetricParameters();
    }
}
