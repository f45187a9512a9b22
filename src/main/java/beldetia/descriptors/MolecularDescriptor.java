package beldetia.descriptors;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

/**
 * Base class of molecular descriptors (fingerprints and other molecular properties). A
 * descriptor is computed from a molecule by the generator of its parameters, and two
 * descriptors are compared by the metrics of the parameters.
 * <p>
 * Descriptor types are named by their short names ("CF", "ECFP", "PF", "RF", "BCUT") or
 * their class names.
 */
public abstract class MolecularDescriptor {

    private static final String[][] SHORT_NAMES = {
        {"CF", "ChemicalFingerprint"},
        {"ECFP", "ECFP"},
        {"PF", "PharmacophoreFingerprint"},
        {"RF", "ReactionFingerprint"},
        {"BCUT", "BCUT"},
    };

    /** the parameters of the descriptor */
    protected MDParameters parameters = null;

    /**
     * Creates a descriptor of the given type, without parameters.
     * @param name short name or class name of the descriptor type
     * @throws IllegalArgumentException if there is no such descriptor type
     */
    public static MolecularDescriptor newInstance(String name) {
        String className = name;
        for (int i = 0; i < SHORT_NAMES.length; i++) {
            if (SHORT_NAMES[i][0].equals(name)) {
                className = SHORT_NAMES[i][1];
            }
        }
        if (className.indexOf('.') == -1) {
            className = MolecularDescriptor.class.getPackage().getName() + "." + className;
        }
        try {
            return (MolecularDescriptor) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("Unknown descriptor type: " + name, e);
        }
    }

    /**
     * Creates a descriptor with the parameters of a configuration in XML syntax; its type is
     * told by the root element of the configuration.
     * @throws IllegalArgumentException if the configuration is of no descriptor type
     */
    public static MolecularDescriptor newInstanceFromXML(String xml) throws MDParametersException {
        String[][] roots = {
            {"ChemicalFingerprintConfiguration", "CF"},
            {"ReactionFingerprintConfiguration", "RF"},
            {"ECFPConfiguration", "ECFP"},
            {"PharmacophoreFingerprintConfiguration", "PF"},
            {"BCUTConfiguration", "BCUT"},
        };
        for (int i = 0; i < roots.length; i++) {
            if (xml.indexOf("<" + roots[i][0]) != -1) {
                MolecularDescriptor md = newInstance(roots[i][1]);
                md.setParameters(xml);
                return md;
            }
        }
        throw new IllegalArgumentException("Unknown descriptor configuration.");
    }

    /**
     * Returns the class name of the parameters of this descriptor type.
     */
    public abstract String getParametersClassName();

    /**
     * Returns the dissimilarity of this descriptor and the other one by the metric of the
     * given index in the parameters.
     */
    public abstract float getDissimilarity(MolecularDescriptor other, int metricIndex);

    /**
     * Returns the descriptor as a float array.
     */
    public abstract float[] toFloatArray();

    /**
     * Returns the short name of the descriptor type ("CF", "ECFP", ...).
     */
    public abstract String getShortName();

    /**
     * Returns the descriptor values as bytes, for storage.
     */
    public abstract byte[] toData();

    /**
     * Sets the descriptor values from bytes made by toData().
     */
    public abstract void fromData(byte[] data);

    /** Writes ints as bytes, four bytes an int, the first byte highest. */
    static byte[] intsToBytes(int[] values) {
        byte[] data = new byte[4 * values.length];
        for (int i = 0; i < values.length; i++) {
            for (int j = 0; j < 4; j++) {
                data[4 * i + j] = (byte) (values[i] >>> (24 - 8 * j));
            }
        }
        return data;
    }

    /** Reads ints written by intsToBytes; missing bytes count as 0. */
    static int[] bytesToInts(byte[] data, int count) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            int v = 0;
            for (int j = 0; j < 4; j++) {
                int p = 4 * i + j;
                v = (v << 8) | (p < data.length ? data[p] & 0xff : 0);
            }
            values[i] = v;
        }
        return values;
    }

    /** Writes floats as bytes through their int bits. */
    static byte[] floatsToBytes(float[] values) {
        int[] bits = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            bits[i] = Float.floatToIntBits(values[i]);
        }
        return intsToBytes(bits);
    }

    /** Reads floats written by floatsToBytes. */
    static float[] bytesToFloats(byte[] data) {
        int[] bits = bytesToInts(data, data.length / 4);
        float[] values = new float[bits.length];
        for (int i = 0; i < bits.length; i++) {
            values[i] = Float.intBitsToFloat(bits[i]);
        }
        return values;
    }

    public MDParameters getParameters() {
        return parameters;
    }

    public void setParameters(MDParameters parameters) {
        this.parameters = parameters;
    }

    /**
     * Sets parameters read from a configuration in XML syntax, or the default parameters
     * when the configuration is null.
     */
    public void setParameters(String config) throws MDParametersException {
        MDParameters params;
        try {
            params = (MDParameters) Class.forName(getParametersClassName()).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new MDParametersException("Cannot create parameters " + getParametersClassName() + ": " + e);
        }
        if (config != null) {
            params.fromString(config);
        }
        setParameters(params);
    }

    /**
     * Computes the descriptor of the molecule, with the default parameters if none are set.
     */
    public void generate(Molecule m) throws MDGeneratorException {
        if (parameters == null) {
            setParameters((String) null);
        }
        parameters.generate(m, this);
    }

    /**
     * Computes the descriptor of a molecule given in a molecule format (such as SMILES).
     */
    public void generate(String molString) throws MDGeneratorException {
        Molecule m;
        try {
            m = MolImporter.importMol(molString);
        } catch (MolFormatException e) {
            throw new MDGeneratorException("Cannot read molecule: " + molString, e);
        }
        generate(m);
    }

    /**
     * Reads the metrics of a screening configuration in XML syntax in place of those of the
     * parameters.
     */
    public void setScreeningConfiguration(String xml) throws MDParametersException {
        if (parameters == null) {
            setParameters((String) null);
        }
        parameters.setScreeningConfiguration(xml);
    }

    /**
     * Returns the colors of the atom sets that show the parts of a molecule the descriptor is
     * made of, by set index (64 of them), or null if the descriptor has no atom sets.
     */
    public java.awt.Color[] getAtomSetColors() {
        return null;
    }

    /**
     * Returns the atom set index of each atom of the molecule, or null if the descriptor has
     * no atom sets.
     */
    public int[] getAtomSetIndexes(Molecule mol) {
        return null;
    }

    /** Returns the descriptive name of the descriptor type. */
    public String getName() {
        return getClass().getSimpleName();
    }

    private MDParameters getOrCreateParameters() {
        if (parameters == null) {
            setParameters((String) null);
        }
        return parameters;
    }

    /** Returns the names of the metrics of the parameters. */
    public String[] getDissimilarityMetrics() {
        return getOrCreateParameters().getMetricNames();
    }

    /** Returns the default dissimilarity threshold of each metric. */
    public float[] getDefaultDissimilarityMetricThresholds() {
        MDParameters p = getOrCreateParameters();
        float[] t = new float[p.getMetricNames().length];
        for (int i = 0; i < t.length; i++) {
            t[i] = p.getThreshold(i);
        }
        return t;
    }

    /** Returns the number of parameters of each metric (2 for Tversky, otherwise 0). */
    public int[] getDissimilarityMetricsParamNum() {
        MDParameters p = getOrCreateParameters();
        int[] n = new int[p.getMetricNames().length];
        for (int i = 0; i < n.length; i++) {
            n[i] = p.getMetricType(i) == MDParameters.TVERSKY ? 2 : 0;
        }
        return n;
    }

    /** Returns the parameter names of each metric, comma separated ("" for none). */
    public String[] getDissimilarityMetricsParamNames() {
        return getTverskyParamTexts("alpha,beta");
    }

    /** Returns the parameter ranges of each metric, comma separated ("" for none). */
    public String[] getDissimilarityMetricsParamRanges() {
        return getTverskyParamTexts("0-1,0-1");
    }

    /** Returns the default parameter values of each metric, comma separated ("" for none). */
    public String[] getDissimilarityMetricsParamDefault() {
        MDParameters p = getOrCreateParameters();
        String[] s = new String[p.getMetricNames().length];
        for (int i = 0; i < s.length; i++) {
            s[i] = p.getMetricType(i) == MDParameters.TVERSKY ? p.getTverskyAlpha(i) + "," + p.getTverskyBeta(i) : "";
        }
        return s;
    }

    /** Returns the help text of the parameters of each metric ("" for none). */
    public String[] getDissimilarityMetricsParamHelp() {
        return getTverskyParamTexts("Tversky weights of the query (alpha) and the target (beta) bits");
    }

    private String[] getTverskyParamTexts(String tverskyText) {
        MDParameters p = getOrCreateParameters();
        String[] s = new String[p.getMetricNames().length];
        for (int i = 0; i < s.length; i++) {
            s[i] = p.getMetricType(i) == MDParameters.TVERSKY ? tverskyText : "";
        }
        return s;
    }

    /**
     * Returns the index of the default metric.
     */
    public int getDefaultMetricIndex() {
        return 0;
    }

    /**
     * Returns the index of the metric of the given name in the parameters.
     */
    public int getMetricIndex(String name) {
        if (parameters == null) {
            setParameters((String) null);
        }
        return parameters.getMetricIndex(name);
    }
}
