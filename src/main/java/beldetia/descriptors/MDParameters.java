package beldetia.descriptors;

import beldetia.reaction.Standardizer;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Base class of the parameters of a molecular descriptor type. The parameters are read from
 * a configuration in XML syntax (the subclass gives its default document frame); besides the
 * type-specific parameters, each configuration has the parametrized metrics of the descriptor
 * in its <code>ScreeningConfiguration/ParametrizedMetrics</code> element:
 * <pre>
 * &lt;ParametrizedMetric Name="Tversky" ActiveFamily="Generic" Metric="Tversky"
 *     Threshold="0.5" TverskyAlpha="1" TverskyBeta="1"/&gt;
 * </pre>
 * A metric may also have <code>Weights</code> (a space or comma separated list),
 * <code>ScaleFactor</code> and <code>AsymmetryFactor</code>; a metric with these is weighted,
 * scaled or asymmetric.
 * The parameters also hold the generator of the descriptor and the standardizer applied to the
 * molecules before generation.
 */
public abstract class MDParameters {

    /** Metric type of the Tanimoto metric. */
    public static final int TANIMOTO = 0;

    /** Metric type of the Euclidean metric. */
    public static final int EUCLIDEAN = 1;

    /** Metric type of the Tversky metric. */
    public static final int TVERSKY = 2;

    private static final String[] METRIC_NAMES = {"Tanimoto", "Euclidean", "Tversky"};

    /** a descriptor instance of the type */
    protected MolecularDescriptor md = null;

    /** the generator of the descriptor */
    protected MDGenerator generator = null;

    /** length of the descriptor (in bits for fingerprints) */
    protected int length = 0;

    /** length of the internal representation (in ints for fingerprints) */
    protected int internalSize = 0;

    /** working buffer of the descriptor data */
    protected byte[] data = null;

    /** the configuration document */
    protected Document document = null;

    /** the standardizer applied before generation, null for the default aromatization */
    protected Standardizer standardizer = null;

    /** metric type of each parametrized metric */
    protected List<Integer> metricIndexes = new ArrayList<Integer>();

    /** index of the parametrized metric whose weights and factors are set */
    protected int currentMetricIndex = 0;

    private List<String> metricNames = new ArrayList<String>();
    private List<Float> thresholds = new ArrayList<Float>();
    private List<Float> tverskyAlphas = new ArrayList<Float>();
    private List<Float> tverskyBetas = new ArrayList<Float>();
    private List<float[]> weights = new ArrayList<float[]>();
    private List<Float> scaleFactors = new ArrayList<Float>();
    private List<Float> asymmetryFactors = new ArrayList<Float>();

    /** Creates the descriptor instance of the type. */
    protected abstract void init();

    /** Creates the generator of the descriptor. */
    protected abstract void initGenerator() throws MDParametersException;

    /** Reads the parameter values from the document. */
    protected abstract void readValues(boolean all) throws MDParametersException;

    /** Returns the default configuration in XML syntax. */
    public abstract String getDefaultDocumentFrame();

    /** Returns the number of weights of the given parametrized metric. */
    protected abstract int getNumberOfWeights(int parameterSetIndex) throws IllegalArgumentException;

    /** Computes the descriptor of the molecule. */
    protected abstract String[] generate(Molecule m, MolecularDescriptor d) throws MDGeneratorException;

    /**
     * Reads all parameters from a configuration in XML syntax.
     */
    public void fromString(String parameterString) throws MDParametersException {
        readFromXmlString(parameterString, false, true);
        initParameters();
    }

    /**
     * Reads all parameters from a configuration file in XML syntax.
     */
    public void fromFile(File parameterFile) throws MDParametersException {
        readFromXmlFile(parameterFile, false, true);
        initParameters();
    }

    /**
     * Reads the configuration document from a string.
     * @param validate whether the XML is validated
     * @param all whether all parameters are read, or only the metrics
     */
    protected void readFromXmlString(String xml, boolean validate, boolean all) throws MDParametersException {
        try {
            SAXReader reader = new SAXReader(validate);
            document = reader.read(new StringReader(xml));
        } catch (DocumentException e) {
            throw new MDParametersException("Invalid configuration: " + e.getMessage());
        }
        processDocument(all);
    }

    /**
     * Reads the configuration document from a file.
     * @param validate whether the XML is validated
     * @param all whether all parameters are read, or only the metrics
     */
    protected void readFromXmlFile(File file, boolean validate, boolean all) throws MDParametersException {
        try {
            SAXReader reader = new SAXReader(validate);
            document = reader.read(file);
        } catch (DocumentException e) {
            throw new MDParametersException("Invalid configuration file " + file + ": " + e.getMessage());
        }
        processDocument(all);
    }

    /**
     * Parses the document; subclasses check their own elements first.
     */
    protected void processDocument(boolean all) throws MDParametersException {
        readValues(all);
    }

    /**
     * Checks that the document is a configuration of the given root element, and that its
     * version is not newer than the given one.
     */
    protected void checkDocumentVersion(String rootName, String version) throws MDParametersException {
        Element root = document.getRootElement();
        if (!root.getName().equals(rootName)) {
            throw new MDParametersException("Invalid configuration: " + rootName + " expected instead of " + root.getName());
        }
        String docVersion = root.attributeValue("Version");
        // an unknown software version (no version resource) cannot be compared
        if (docVersion != null && version != null && version.length() > 0 && Character.isDigit(version.charAt(0))
                && compareVersions(docVersion.trim(), version.trim()) > 0) {
            throw new MDParametersException("Configuration version " + docVersion + " is newer than " + version);
        }
    }

    private static int compareVersions(String v1, String v2) {
        String[] a = v1.split("\\.");
        String[] b = v2.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? parseVersionPart(a[i]) : 0;
            int y = i < b.length ? parseVersionPart(b[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    private static int parseVersionPart(String s) {
        int n = 0;
        for (int i = 0; i < s.length() && Character.isDigit(s.charAt(i)); i++) {
            n = 10 * n + (s.charAt(i) - '0');
        }
        return n;
    }

    /**
     * Reads the parametrized metrics of the document.
     */
    /**
     * Reads the parametrized metrics of another configuration in XML syntax (a screening
     * configuration) in place of the current ones.
     */
    public void setScreeningConfiguration(String xml) throws MDParametersException {
        Document own = document;
        try {
            document = new SAXReader().read(new StringReader(xml));
        } catch (DocumentException e) {
            document = own;
            throw new MDParametersException("Invalid screening configuration: " + e.getMessage());
        }
        try {
            readMetricParameters();
        } finally {
            document = own;
        }
    }

    protected void readMetricParameters() throws MDParametersException {
        metricIndexes.clear();
        metricNames.clear();
        thresholds.clear();
        tverskyAlphas.clear();
        tverskyBetas.clear();
        weights.clear();
        scaleFactors.clear();
        asymmetryFactors.clear();
        List nodes = document.selectNodes("//ParametrizedMetrics/ParametrizedMetric");
        for (Object o : nodes) {
            Element e = (Element) o;
            String metric = e.attributeValue("Metric", "Tanimoto");
            int type = -1;
            for (int i = 0; i < METRIC_NAMES.length; i++) {
                if (METRIC_NAMES[i].equalsIgnoreCase(metric)) {
                    type = i;
                }
            }
            if (type == -1) {
                throw new MDParametersException("Unknown metric: " + metric);
            }
            try {
                metricIndexes.add(Integer.valueOf(type));
                metricNames.add(e.attributeValue("Name", metric));
                thresholds.add(Float.valueOf(e.attributeValue("Threshold", "0")));
                tverskyAlphas.add(Float.valueOf(e.attributeValue("TverskyAlpha", "1")));
                tverskyBetas.add(Float.valueOf(e.attributeValue("TverskyBeta", "1")));
                weights.add(parseWeights(e.attributeValue("Weights")));
                String s = e.attributeValue("ScaleFactor");
                scaleFactors.add(s == null ? null : Float.valueOf(s));
                s = e.attributeValue("AsymmetryFactor");
                asymmetryFactors.add(s == null ? null : Float.valueOf(s));
            } catch (NumberFormatException ex) {
                throw new MDParametersException("Invalid metric parameter: " + ex.getMessage());
            }
        }
        if (metricIndexes.isEmpty()) {
            throw new MDParametersException("No parametrized metrics in the configuration.");
        }
        currentMetricIndex = 0;
    }

    private static float[] parseWeights(String s) {
        if (s == null || s.trim().length() == 0) {
            return null;
        }
        String[] items = s.trim().split("[\\s,]+");
        float[] w = new float[items.length];
        for (int i = 0; i < w.length; i++) {
            w[i] = Float.parseFloat(items[i]);
        }
        return w;
    }

    /**
     * Sets up the working containers; without a configuration the default document frame
     * gives the metrics.
     */
    protected void initParameters() {
        if (document == null) {
            readFromXmlString(getDefaultDocumentFrame(), false, false);
        }
    }

    /**
     * Sets the length of the descriptor.
     */
    public void setLength(int l) throws MDParametersException {
        length = l;
    }

    public int getLength() {
        return length;
    }

    public MDGenerator getGenerator() {
        return generator;
    }

    /**
     * Returns a standardized copy of the molecule: by the standardizer if set, otherwise
     * aromatized. A structure the standardizer fails on is an illegal argument.
     */
    public Molecule standardize(Molecule m) {
        Molecule mol = m.cloneMolecule();
        if (standardizer != null) {
            try {
                standardizer.standardize(mol);
            } catch (SearchException e) {
                throw new IllegalArgumentException("Standardization failed: " + e.getMessage(), e);
            }
        } else {
            mol.aromatize();
        }
        return mol;
    }

    /**
     * Returns the index of the parametrized metric of the given name (in any case).
     * @throws IllegalArgumentException if there is no such metric
     */
    public int getMetricIndex(String name) {
        for (int i = 0; i < metricNames.size(); i++) {
            if (metricNames.get(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Unknown metric: " + name);
    }

    /** Returns the names of the parametrized metrics. */
    String[] getMetricNames() {
        return metricNames.toArray(new String[metricNames.size()]);
    }

    /** Returns the default dissimilarity threshold of a parametrized metric. */
    float getThreshold(int metricIndex) {
        return thresholds.get(metricIndex).floatValue();
    }

    /** Returns the metric type (TANIMOTO, EUCLIDEAN or TVERSKY) of a parametrized metric. */
    public int getMetricType(int metricIndex) {
        return metricIndexes.get(metricIndex).intValue();
    }

    public float getTverskyAlpha(int metricIndex) {
        return tverskyAlphas.get(metricIndex).floatValue();
    }

    public float getTverskyBeta(int metricIndex) {
        return tverskyBetas.get(metricIndex).floatValue();
    }

    /** Selects the parametrized metric whose weights and factors are set. */
    public void setCurrentParametrizedMetric(int metricIndex) {
        currentMetricIndex = metricIndex;
    }

    public int getNumberOfWeights() {
        return getNumberOfWeights(currentMetricIndex);
    }

    public boolean isWeighted() {
        return weights.get(currentMetricIndex) != null;
    }

    public boolean isScaled() {
        return scaleFactors.get(currentMetricIndex) != null;
    }

    public boolean isAsymmetric() {
        return asymmetryFactors.get(currentMetricIndex) != null;
    }

    /** Whether the weights are given cell by cell; only pharmacophore fingerprints may differ. */
    public boolean isCellwiseWeights() {
        return true;
    }

    public void setWeights(float[] w) {
        weights.set(currentMetricIndex, w);
    }

    /** Returns the weights of a parametrized metric, or null if it is not weighted. */
    float[] getWeights(int metricIndex) {
        return weights.get(metricIndex);
    }

    public void setScaleFactor(float f) {
        scaleFactors.set(currentMetricIndex, Float.valueOf(f));
    }

    public void setAsymmetryFactor(float f) {
        asymmetryFactors.set(currentMetricIndex, Float.valueOf(f));
    }
}
