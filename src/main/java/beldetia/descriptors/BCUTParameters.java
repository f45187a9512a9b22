/*
 * Holds the settings of the BCUT descriptor. Each constructor creates the descriptor, reads an XML
 * configuration (the built-in default, a file or a string) into the document, then sets up the
 * parameters and the generator, in that order. readValues takes the diagonal property and both
 * eigenvalue counts from the single BCUT element. The descriptor length is the sum of the counts,
 * which BCUT uses to size its value vector, lowest eigenvalues first.
 */
package beldetia.descriptors;

import beldetia.struc.Molecule;
import java.io.File;
import org.dom4j.Element;

/**
 * Parameter container of BCUT descriptors: the property on the diagonal of the Burden matrix
 * ("Burden": atomic number, "Charge", "Polarizability" or "HBond") and how many of its lowest
 * and highest eigenvalues make the descriptor:
 * <pre>
 * &lt;BCUTDescriptors&gt;&lt;BCUT Type="Burden" LowestEigenvalues="2" HighestEigenvalues="2"/&gt;&lt;/BCUTDescriptors&gt;
 * </pre>
 */
public class BCUTParameters extends MDParameters {

    /**
     * Built-in configuration used by the no-argument constructor and returned as the default
     * frame: a Burden BCUT of 2 lowest and 2 highest eigenvalues (length 4), screened by Euclidean
     * distance at threshold 1 or Tanimoto at 0.2.
     */
    private final static String DEFAULT_XML_CONFIG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
            "<BCUTConfiguration Version=\"0.1\">\n" +
            "<BCUTDescriptors>\n" +
            "    <BCUT Type=\"Burden\" LowestEigenvalues=\"2\" HighestEigenvalues=\"2\"/>\n" +
            "</BCUTDescriptors>\n" +
            "<ScreeningConfiguration>\n" +
            "   <ParametrizedMetrics>\n" +
            "        <ParametrizedMetric Name=\"Euclidean\" ActiveFamily=\"Generic\"\n" +
            "             Metric=\"Euclidean\" Threshold=\"1\"/>\n" +
            "        <ParametrizedMetric Name=\"Tanimoto\" ActiveFamily=\"Generic\"\n" +
            "             Metric=\"Tanimoto\" Threshold=\"0.2\"/>\n" +
            "   </ParametrizedMetrics>\n" +
            "</ScreeningConfiguration>\n" +
            "</BCUTConfiguration>\n";

    /**
     * These defaults match the attribute defaults in readValues, so a BCUT element without
     * attributes gives Burden with 2 and 2 eigenvalues.
     */
    private String type = "Burden";

    private int lowestCount = 2;

    private int highestCount = 2;

    public BCUTParameters() {
        init();
        readFromXmlString(DEFAULT_XML_CONFIG, false, true);
        initParameters();
        initGenerator();
    }

    public BCUTParameters(File configFile) throws MDParametersException {
        init();
        readFromXmlFile(configFile, false, true);
        initParameters();
        initGenerator();
    }

    public BCUTParameters(String xmlConfig) throws MDParametersException {
        init();
        readFromXmlString(xmlConfig, false, true);
        initParameters();
        initGenerator();
    }

    protected void init() {
        md = new BCUT();
    }

    protected void initGenerator() throws MDParametersException {
        generator = new BCUTGenerator();
    }

    /** Returns the property of the diagonal. */
    public String getType() {
        return type;
    }

    public int getLowestEigenvaluesCount() {
        return lowestCount;
    }

    public int getHighestEigenvaluesCount() {
        return highestCount;
    }

    protected String[] generate(Molecule m, MolecularDescriptor d) throws MDGeneratorException {
        return generator.generate(m, d);
    }

    protected int getNumberOfWeights(int parameterSetIndex) throws IllegalArgumentException {
        // Only the Euclidean metric takes weights, one per value: with 2 lowest and 2 highest
        // eigenvalues that is 4, while any other metric gets none; the metric is the one at
        // currentMetricIndex.
        return metricIndexes.get(currentMetricIndex).intValue() == EUCLIDEAN ? getLength() : 0;
    }

    public String getDefaultDocumentFrame() {
        return DEFAULT_XML_CONFIG;
    }

    protected void processDocument(boolean all) throws MDParametersException {
        // The root element must be BCUTConfiguration before the common processing runs.
        checkDocumentVersion("BCUTConfiguration", null);
        super.processDocument(all);
    }

    protected void readValues(boolean all) throws MDParametersException {
        if (all) {
            Element bcut = (Element) document.selectSingleNode("//BCUTConfiguration/BCUTDescriptors/BCUT");
            // A configuration without a BCUTDescriptors/BCUT element is rejected rather than left
            // at the defaults.
            if (bcut == null) {
                throw new MDParametersException("Parameter configuration error. ");
            }
            type = bcut.attributeValue("Type", "Burden");
            try {
                lowestCount = Integer.parseInt(bcut.attributeValue("LowestEigenvalues", "2"));
                highestCount = Integer.parseInt(bcut.attributeValue("HighestEigenvalues", "2"));
            } catch (NumberFormatException e) {
                throw new MDParametersException("Invalid parameter: " + e.getMessage());
            }
            // The length is the sum of the counts, so 3 lowest and 1 highest give 4 values.
            setLength(lowestCount + highestCount);
        }
        // Metric parameters are read even when all is false, which leaves the type and counts as
        // they were.
        readMetricParameters();
    }
}
