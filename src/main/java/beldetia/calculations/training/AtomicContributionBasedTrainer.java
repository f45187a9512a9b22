package beldetia.calculations.training;

import beldetia.marvin.Trainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.util.DotfileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Trains a molecular property prediction as the sum of atomic contributions: each atom type
 * (element, number of heavy neighbours, number of hydrogens, aromaticity) gets a
 * contribution, and a constant is added. The contributions are fitted to the measured values
 * of the training molecules by least squares (with a small ridge term, so atom types seen in
 * few molecules stay stable).
 */
public class AtomicContributionBasedTrainer {

    /** File name extension of a training. */
    public static final String EXTENSION = ".prediction";

    /** Key of the constant term in a training. */
    static final String CONSTANT_KEY = "constant";

    /** Prefix of the keys of the atom type contributions in a training. */
    static final String TYPE_PREFIX = "type.";

    private static final double RIDGE = 1e-3;

    private final List<Map<String, Integer>> typeCounts = new ArrayList<Map<String, Integer>>();
    private final List<Double> values = new ArrayList<Double>();

    public AtomicContributionBasedTrainer() {
    }

    /**
     * Adds a training molecule with its measured value in the given property.
     * @throws IllegalArgumentException if the property is missing or not a number
     */
    public void add(Molecule mol, String tag) {
        String v = mol.getProperty(tag);
        if (v == null) {
            throw new IllegalArgumentException("No property " + tag);
        }
        double d;
        try {
            d = Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a number: " + v);
        }
        typeCounts.add(countTypes(mol));
        values.add(Double.valueOf(d));
    }

    /**
     * Returns the number of training molecules.
     */
    public int size() {
        return values.size();
    }

    /**
     * Fits the contributions and saves them as the training of the given category and ID in
     * the user's settings directory.
     */
    public void saveResults(String category, String trainingId) throws IOException {
        Properties p = fit();
        File f = DotfileUtil.getDotFile(Trainer.BASE_PARAMETER_FOLDER_NAME + category + "/"
                                        + trainingId + EXTENSION);
        File dir = f.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IOException("Cannot create directory " + dir);
        }
        OutputStream out = new FileOutputStream(f);
        try {
            p.store(out, "Atomic contributions of training " + trainingId);
        } finally {
            out.close();
        }
    }

    /**
     * Fits the contributions to the training molecules.
     */
    Properties fit() {
        TreeMap<String, Integer> index = new TreeMap<String, Integer>();
        for (Map<String, Integer> m : typeCounts) {
            for (String t : m.keySet()) {
                if (!index.containsKey(t)) {
                    index.put(t, Integer.valueOf(0));
                }
            }
        }
        int k = 0;
        for (Map.Entry<String, Integer> e : index.entrySet()) {
            e.setValue(Integer.valueOf(k++));
        }
        int n = k + 1; // the constant is the last unknown
        double[][] a = new double[n][n + 1];
        for (int s = 0; s < values.size(); ++s) {
            double[] row = new double[n];
            for (Map.Entry<String, Integer> e : typeCounts.get(s).entrySet()) {
                row[index.get(e.getKey()).intValue()] = e.getValue().intValue();
            }
            row[n - 1] = 1;
            double y = values.get(s).doubleValue();
            for (int i = 0; i < n; ++i) {
                for (int j = 0; j < n; ++j) {
                    a[i][j] += row[i] * row[j];
                }
                a[i][n] += row[i] * y;
            }
        }
        for (int i = 0; i < n - 1; ++i) {
            a[i][i] += RIDGE;
        }
        double[] x = solve(a, n);
        Properties p = new Properties();
        p.setProperty(CONSTANT_KEY, Double.toString(x[n - 1]));
        for (Map.Entry<String, Integer> e : index.entrySet()) {
            p.setProperty(TYPE_PREFIX + e.getKey(), Double.toString(x[e.getValue().intValue()]));
        }
        return p;
    }

    /**
     * Solves the linear system in the augmented matrix by Gaussian elimination with partial
     * pivoting; a singular direction gets 0.
     */
    private static double[] solve(double[][] a, int n) {
        for (int c = 0; c < n; ++c) {
            int p = c;
            for (int r = c + 1; r < n; ++r) {
                if (Math.abs(a[r][c]) > Math.abs(a[p][c])) {
                    p = r;
                }
            }
            double[] t = a[p];
            a[p] = a[c];
            a[c] = t;
            if (Math.abs(a[c][c]) < 1e-12) {
                continue;
            }
            for (int r = c + 1; r < n; ++r) {
                double f = a[r][c] / a[c][c];
                for (int j = c; j <= n; ++j) {
                    a[r][j] -= f * a[c][j];
                }
            }
        }
        double[] x = new double[n];
        for (int r = n - 1; r >= 0; --r) {
            if (Math.abs(a[r][r]) < 1e-12) {
                x[r] = 0;
                continue;
            }
            double s = a[r][n];
            for (int j = r + 1; j < n; ++j) {
                s -= a[r][j] * x[j];
            }
            x[r] = s / a[r][r];
        }
        return x;
    }

    /**
     * Predicts the property of a molecule with a training.
     * @return the prediction, or NaN if the molecule has an atom type the training lacks
     */
    public static double predict(Molecule mol, Properties training) {
        String c = training.getProperty(CONSTANT_KEY);
        double sum = c != null ? Double.parseDouble(c) : 0;
        for (Map.Entry<String, Integer> e : countTypes(mol).entrySet()) {
            String v = training.getProperty(TYPE_PREFIX + e.getKey());
            if (v == null) {
                return Double.NaN;
            }
            sum += e.getValue().intValue() * Double.parseDouble(v);
        }
        return sum;
    }

    /**
     * Counts the atom types of the heavy atoms of a molecule (aromatized on a copy).
     */
    static Map<String, Integer> countTypes(Molecule mol) {
        Map<String, Integer> m = new HashMap<String, Integer>();
        Molecule c = mol.cloneMolecule();
        c.aromatize(MoleculeGraph.AROM_BASIC);
        MoleculeGraph g = c.getGraphUnion();
        for (int i = 0; i < g.getAtomCount(); ++i) {
            MolAtom a = g.getAtom(i);
            if (a.getAtno() == 1 && a.getMassno() == 0 && a.getBondCount() > 0) {
                continue; // explicit hydrogens are counted on their neighbour
            }
            String t = atomType(a);
            Integer n = m.get(t);
            m.put(t, Integer.valueOf(n == null ? 1 : n.intValue() + 1));
        }
        return m;
    }

    /**
     * Returns the type of an atom: symbol, heavy neighbours, hydrogens, "a" if aromatic.
     */
    static String atomType(MolAtom a) {
        int heavy = 0;
        int h = Math.max(0, a.getImplicitHcount());
        boolean arom = false;
        for (int i = 0; i < a.getBondCount(); ++i) {
            MolBond b = a.getBond(i);
            MolAtom o = b.getOtherAtom(a);
            if (o.getAtno() == 1) {
                ++h;
            } else {
                ++heavy;
            }
            arom |= b.getType() == MolBond.AROMATIC;
        }
        StringBuffer sb = new StringBuffer(MolAtom.symbolOf(a.getAtno()));
        sb.append('_').append(heavy).append('_').append(h);
        if (a.getCharge() != 0) {
            sb.append('_').append(a.getCharge() > 0 ? "p" : "m").append(Math.abs(a.getCharge()));
        }
        if (arom) {
            sb.append("_a");
        }
        return sb.toString();
    }
}
