/*
 * Computes 2D pharmacophore pair-count fingerprints and holds their settings. Each constructor
 * runs the same steps in the same order: init creates the descriptor, the XML (default, file or
 * string) is read, then initParameters and initGenerator run. readValues sets the number of
 * distances and the fingerprint length (21 feature pairs times distances). The generator
 * standardizes a molecule and passes it to count, which joins per-atom features with breadth-first
 * topological distances through getCell and stores the counts in the PharmacophoreFingerprint.
 * setWeights expands feature and distance weights into one weight per cell.
 */
package beldetia.descriptors;

import beldetia.calculations.Interaction;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import java.io.File;
import org.dom4j.Element;

/**
 * Parameter container of 2D pharmacophore fingerprints. The atoms of a molecule get the
 * pharmacophore features acceptor, donor, cation, anion, aromatic and hydrophobic; the
 * fingerprint counts the pairs of features by their topological distance, from 1 bond up to
 * the number of distances (longer distances count in the last one):
 * <pre>
 * &lt;PharmacophoreDefinition&gt;
 *     &lt;PharmacophoreFingerprintParameters NumberOfDistances="10"/&gt;
 * &lt;/PharmacophoreDefinition&gt;
 * </pre>
 * The cells of the fingerprint are the feature pairs (i &lt;= j) times the distances.
 */
public class PFParameters extends MDParameters {

    /** feature names, in the order of their indexes */
    static final String[] FEATURES = {"Acceptor", "Donor", "Cation", "Anion", "Aromatic", "Hydrophobic"};

    /**
     * Defaults to 10 distances and two metrics, Tanimoto with threshold 0.3 and Euclidean with
     * threshold 10; getDefaultDocumentFrame also returns this text.
     */
    private final static String DEFAULT_XML_CONFIG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
            "<PharmacophoreFingerprintConfiguration Version=\"0.1\">\n" +
            "<PharmacophoreDefinition>\n" +
            "    <PharmacophoreFingerprintParameters NumberOfDistances=\"10\"/>\n" +
            "</PharmacophoreDefinition>\n" +
            "<ScreeningConfiguration>\n" +
            "   <ParametrizedMetrics>\n" +
            "        <ParametrizedMetric Name=\"Tanimoto\" ActiveFamily=\"Generic\"\n" +
            "             Metric=\"Tanimoto\" Threshold=\"0.3\"/>\n" +
            "        <ParametrizedMetric Name=\"Euclidean\" ActiveFamily=\"Generic\"\n" +
            "             Metric=\"Euclidean\" Threshold=\"10\"/>\n" +
            "   </ParametrizedMetrics>\n" +
            "</ScreeningConfiguration>\n" +
            "</PharmacophoreFingerprintConfiguration>\n";

    /**
     * Replaced by readValues when it reads all values; readValues rejects values below 1.
     */
    private int nDists = 10;

    /**
     * Stays null until setWeights(float[], float[]) is called; isCellwiseWeights and
     * getNumberOfWeights depend on this.
     */
    private float[] featureWeights = null;

    private float[] distanceWeights = null;

    public PFParameters() {
        init();
        readFromXmlString(DEFAULT_XML_CONFIG, false, true);
        initParameters();
        initGenerator();
    }

    public PFParameters(File configFile) throws MDParametersException {
        init();
        readFromXmlFile(configFile, false, true);
        initParameters();
        initGenerator();
    }

    public PFParameters(String xmlConfig) throws MDParametersException {
        init();
        readFromXmlString(xmlConfig, false, true);
        initParameters();
        initGenerator();
    }

    protected void init() {
        md = new PharmacophoreFingerprint();
    }

    protected void initGenerator() throws MDParametersException {
        generator = new MDGenerator() {
            public String[] generate(Molecule m, MolecularDescriptor d) throws MDGeneratorException {
                ((PharmacophoreFingerprint) d).setCounts(count(standardize(m)));
                return null;
            }
        };
    }

    public int getNumberOfFeatures() {
        return FEATURES.length;
    }

    /** Returns the number of distances. */
    public int getNDists() {
        return nDists;
    }

    /**
     * Sets the weights of the cells as products of the weights of their two features and
     * their distance.
     */
    public void setWeights(float[] featureWeights, float[] distanceWeights) {
        this.featureWeights = featureWeights;
        this.distanceWeights = distanceWeights;
        // The cell order matches getCell, with the feature pair outer and the distance inner. Both
        // arrays must hold at least 6 feature weights and nDists distance weights.
        float[] w = new float[getLength()];
        int f = FEATURES.length;
        for (int i = 0, c = 0; i < f; i++) {
            for (int j = i; j < f; j++) {
                for (int d = 0; d < nDists; d++, c++) {
                    w[c] = featureWeights[i] * featureWeights[j] * distanceWeights[d];
                }
            }
        }
        setWeights(w);
    }

    /** The weights are given as feature and distance weights. */
    public boolean isCellwiseWeights() {
        // Returns true as long as no feature and distance weights have been set.
        return featureWeights == null;
    }

    /** Returns the cell of a feature pair and a distance (1 or more). */
    int getCell(int f1, int f2, int distance) {
        int i = Math.min(f1, f2);
        int j = Math.max(f1, f2);
        int f = FEATURES.length;
        // Gives the index of pair (i, j) among the 21 pairs with i <= j. For example, i=1, j=3
        // gives 6 - 0 + 2 = 8, and i=5, j=5 gives 20, the last pair.
        int pair = i * f - i * (i - 1) / 2 + (j - i);
        // Distance 1 maps to offset 0, and longer distances are capped at nDists. With nDists 10,
        // pair 8 at distance 14 gives cell 8*10 + 9 = 89.
        return pair * nDists + Math.min(distance, nDists) - 1;
    }

    /**
     * Counts the feature pairs of the molecule by topological distance.
     */
    float[] count(Molecule mol) {
        int n = mol.getAtomCount();
        boolean[][] features = features(mol);
        int[][] dist = distances(mol);
        float[] counts = new float[getLength()];
        for (int a = 0; a < n; a++) {
            for (int b = a + 1; b < n; b++) {
                // Distance 0 marks atoms in separate fragments. Because b > a, each atom pair is
                // counted once and no atom is paired with itself.
                if (dist[a][b] <= 0) {
                    continue;
                }
                for (int f1 = 0; f1 < FEATURES.length; f1++) {
                    if (!features[a][f1]) {
                        continue;
                    }
                    // Every feature of a is combined with every feature of b. If a is an acceptor
                    // and b is a donor, cell (0,1) gets one count. If both atoms are acceptor and
                    // donor, the pair (0,1) is counted twice, since getCell ignores the order of
                    // f1 and f2.
                    for (int f2 = 0; f2 < FEATURES.length; f2++) {
                        if (features[b][f2]) {
                            counts[getCell(f1, f2, dist[a][b])]++;
                        }
                    }
                }
            }
        }
        return counts;
    }

    /**
     * Returns the features of each atom of the molecule.
     */
    boolean[][] features(Molecule mol) {
        int n = mol.getAtomCount();
        boolean[][] features = new boolean[n][FEATURES.length];
        Interaction interaction = new Interaction();
        interaction.setMolecule(mol);
        // Must run before the acceptor and donor site lists are read; those lists are indexed by
        // atom index.
        interaction.calcAcceptorDonorCount();
        int[] acceptors = interaction.getAcceptorSiteCountListOfMacroState();
        int[] donors = interaction.getDonorSiteCountListOfMacroState();
        for (int a = 0; a < n; a++) {
            MolAtom atom = mol.getAtom(a);
            // The column order must match FEATURES, because getCell and the atom set colors both
            // use these indexes.
            features[a][0] = acceptors[a] > 0;
            features[a][1] = donors[a] > 0;
            features[a][2] = atom.getCharge() > 0;
            features[a][3] = atom.getCharge() < 0;
            features[a][4] = atom.hasAromaticBond();
            features[a][5] = isHydrophobic(atom);
        }
        return features;
    }

    /** Carbon or halogen atoms without charge and without nitrogen or oxygen neighbours. */
    private static boolean isHydrophobic(MolAtom atom) {
        int z = atom.getAtno();
        // Only uncharged carbon, fluorine, chlorine, bromine or iodine atoms qualify, and any
        // nitrogen or oxygen neighbour disqualifies the atom.
        if (atom.getCharge() != 0 || !(z == 6 || z == 9 || z == 17 || z == 35 || z == 53)) {
            return false;
        }
        for (int i = 0; i < atom.getBondCount(); i++) {
            int l = atom.getLigand(i).getAtno();
            if (l == 7 || l == 8) {
                return false;
            }
        }
        return true;
    }

    /** Topological distances of all atom pairs; 0 for atoms not connected. */
    private static int[][] distances(Molecule mol) {
        int n = mol.getAtomCount();
        int[][] dist = new int[n][n];
        int[] queue = new int[n];
        // Runs a breadth-first search from each atom. Each atom enters the queue at most once per
        // source, so a queue of size n is enough. dist[s][s] and unreached atoms stay 0.
        for (int s = 0; s < n; s++) {
            int head = 0;
            int tail = 0;
            queue[tail++] = s;
            boolean[] seen = new boolean[n];
            seen[s] = true;
            while (head < tail) {
                int a = queue[head++];
                MolAtom atom = mol.getAtom(a);
                for (int i = 0; i < atom.getBondCount(); i++) {
                    MolBond bond = atom.getBond(i);
                    int b = mol.indexOf(bond.getOtherAtom(atom));
                    // A negative index (bond partner not in mol) is skipped; seen keeps the first,
                    // and so shortest, distance.
                    if (b >= 0 && !seen[b]) {
                        seen[b] = true;
                        dist[s][b] = dist[s][a] + 1;
                        queue[tail++] = b;
                    }
                }
            }
        }
        return dist;
    }

    protected String[] generate(Molecule m, MolecularDescriptor d) throws MDGeneratorException {
        return generator.generate(m, d);
    }

    protected int getNumberOfWeights(int parameterSetIndex) throws IllegalArgumentException {
        // Without feature and distance weights this is the cell count; otherwise it is 6 + nDists,
        // for example 16 for 10 distances.
        return isCellwiseWeights() ? getLength() : FEATURES.length + nDists;
    }

    public String getDefaultDocumentFrame() {
        return DEFAULT_XML_CONFIG;
    }

    protected void processDocument(boolean all) throws MDParametersException {
        // The root element and its version are checked before the shared processing.
        checkDocumentVersion("PharmacophoreFingerprintConfiguration", null);
        super.processDocument(all);
    }

    protected void readValues(boolean all) throws MDParametersException {
        if (all) {
            Element params = (Element) document.selectSingleNode(
                    "//PharmacophoreFingerprintConfiguration/PharmacophoreDefinition/PharmacophoreFingerprintParameters");
            if (params == null) {
                throw new MDParametersException("Parameter configuration error. ");
            }
            try {
                // A missing attribute falls back to "10", and a non-numeric value becomes an
                // MDParametersException.
                nDists = Integer.parseInt(params.attributeValue("NumberOfDistances", "10"));
            } catch (NumberFormatException e) {
                throw new MDParametersException("Invalid parameter: " + e.getMessage());
            }
            if (nDists < 1) {
                throw new MDParametersException("The number of distances should be at least 1.");
            }
            int f = FEATURES.length;
            // 6 * 7 / 2 = 21 pairs, so 10 distances give 210 cells.
            setLength(f * (f + 1) / 2 * nDists);
        }
        // Metric parameters are read whether or not all values are read.
        readMetricParameters();
    }
}
