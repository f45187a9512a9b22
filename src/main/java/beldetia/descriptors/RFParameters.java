/*
 * Holds the reaction fingerprint settings and builds the generator that fills a
 * ReactionFingerprint descriptor. Every length change, including one read from XML, goes through
 * setLength, which validates the value and then recomputes internalSize and recreates the
 * generator. The generator passes a standardized structure and this object to
 * ReactionFingerprint.generate, which calls back fingerprint once per half.
 */
package beldetia.descriptors;

import beldetia.sss.screen.ScreenMol;
import beldetia.struc.Molecule;
import org.dom4j.Element;

/**
 * Parameter container of reaction fingerprints: the length (in bits, both halves together),
 * the maximal number of bonds of a path and the number of bits set for a path.
 */
public class RFParameters extends MDParameters {

    /** Default length of the reaction fingerprint in bits. */
    public final static int DEFAULT_LENGTH = 1024;

    /**
     * Default configuration: readValues parses the Parameters element, and readMetricParameters
     * reads the screening part.
     */
    private final static String DEFAULT_XML_CONFIG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n" +
            "<ReactionFingerprintConfiguration Version =\"0.3\">\n" +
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
            "</ReactionFingerprintConfiguration>\n";

    /**
     * Both counts are read on every fingerprint call, so a change takes effect on the next
     * generation without rebuilding the generator.
     */
    private int bondCount = CFParameters.DEFAULT_BOND_COUNT;
    private int bitCount = CFParameters.DEFAULT_BITS_SET;

    public RFParameters() {
        // The descriptor is created first; setLength then derives internalSize and the generator.
        init();
        setLength(DEFAULT_LENGTH);
    }

    /**
     * Sets the length in bits; it must be a multiple of 64, so that each half is made of
     * whole ints.
     */
    public void setLength(int l) throws MDParametersException {
        // Example: 1024 bits gives halves of 512 bits, that is 16 ints or the 64 bytes
        // ReactionFingerprint requests with length / 16; 1000 would leave 500-bit halves and is
        // rejected.
        if (l % 64 != 0) {
            throw new MDParametersException("Reaction fingerprint length should be multiple of 64.");
        }
        super.setLength(l);
        initParameters();
        initGenerator();
    }

    public void setBondCount(int bc) {
        bondCount = bc;
    }

    public void setBitCount(int bc) {
        bitCount = bc;
    }

    protected void init() {
        md = new ReactionFingerprint();
    }

    protected void initGenerator() throws MDParametersException {
        generator = new MDGenerator() {
            public String[] generate(Molecule m, MolecularDescriptor d) throws MDGeneratorException {
                ((ReactionFingerprint) d).generate(standardize(m), RFParameters.this);
                // ReactionFingerprint.generate stores the bits in the descriptor itself through
                // fromData, so nothing is returned.
                return null;
            }
        };
    }

    protected void initParameters() {
        super.initParameters();
        // Number of ints over both halves, for example 1024 / 32 = 32.
        internalSize = length / 32;
    }

    /**
     * Returns the chemical fingerprint of a structure in the given number of bytes.
     */
    byte[] fingerprint(Molecule m, int numberOfBytes) {
        return ScreenMol.fingerprint(m, numberOfBytes, bondCount, bitCount, -1, true);
    }

    protected String[] generate(Molecule m, MolecularDescriptor d) throws MDGeneratorException {
        return generator.generate(m, d);
    }

    protected int getNumberOfWeights(int parameterSetIndex) throws IllegalArgumentException {
        // Only the Euclidean metric takes weights, one per bit of the whole fingerprint; every
        // other metric takes none.
        return metricIndexes.get(currentMetricIndex).intValue() == EUCLIDEAN ? getLength() : 0;
    }

    public String getDefaultDocumentFrame() {
        return DEFAULT_XML_CONFIG;
    }

    protected void readValues(boolean all) throws MDParametersException {
        if (all) {
            Element parameters = (Element) document.selectSingleNode("//ReactionFingerprintConfiguration/Parameters");
            if (parameters == null) {
                throw new MDParametersException("Parameter configuration error. ");
            }
            String p = parameters.attributeValue("Length");
            // Going through setLength validates the value and rebuilds internalSize and the
            // generator; a missing attribute restores the default.
            setLength(p != null ? Integer.parseInt(p) : DEFAULT_LENGTH);
            p = parameters.attributeValue("BondCount");
            if (p != null) bondCount = Integer.parseInt(p);
            p = parameters.attributeValue("BitCount");
            if (p != null) bitCount = Integer.parseInt(p);
        }
        // Metric parameters are read whether or not all is set.
        readMetricParameters();
    }
}
