package beldetia.calculations.training;

import beldetia.marvin.Trainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Trains a prediction of a molecular property as a sum of atomic contributions: the property
 * is taken as c0 + sum of c(t) n(t) over the atom types t, n(t) being the number of atoms of
 * type t in the molecule. The contributions are fitted to the measured values of the training
 * molecules by least squares (with a small ridge term, so that types seen together stay
 * determined).
 * <p>
 * The atom type of an atom is its element symbol, its number of heavy neighbours, its number
 * of hydrogens and the highest type of its bonds (4 for aromatic), e.g. "C;2;2;1".
 * <p>
 * A training is saved in the user's dot folder as
 * &lt;Trainer.BASE_PARAMETER_FOLDER_NAME&gt;&lt;category&gt;/&lt;training ID&gt;.contrib, a
 * properties file with the keys "intercept" and "type.&lt;atom type&gt;".
 */
public class AtomicContributionBasedTrainer {

    /** File name extension of a training. */
    public static final String EXTENSION = ".contrib";

    /** Weight of the ridge term. */
    private static final double RIDGE = 1e-6;

    private final List<Map<String, Integer>> counts = new ArrayList<Map<String, Integer>>();
    private final List<Double> values = new ArrayList<Double>();

    AtomicContributionBasedTrainer() {
    }

    /**
     * Adds a training molecule.
     * @param mol the molecule
     * @param tag the name of the molecule property holding the measured value
     * @throws IllegalArgumentException if the property is missing or not a number
     */
    public void add(Molecule mol, String tag) {
        String v = mol.getProperty(tag);
        if (v == null) {
            throw new IllegalArgumentException("No property " + tag + ".");
        }
        double value;
        try {
            value = Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a number: " + v);
        }
        counts.add(countAtomTypes(mol));
        values.add(Double.valueOf(value));
    }

    /**
     * Fits the contributions and saves the training.
     * @param category the training category (folder)
     * @param trainingId the training ID
     */
    public void saveResults(String category, String trainingId) throws IOException {
        TreeSet<String> typeSet = new TreeSet<String>();
        for (Map<String, Integer> c : counts) {
            typeSet.addAll(c.keySet());
        }
        String[] types = typeSet.toArray(new String[typeSet.size()]);
        int n = types.length + 1;
        // normal equations of the least squares fit; column 0 is the intercept
        double[][] a = new double[n][n + 1];
        for (int m = 0; m < counts.size(); m++) {
            double[] x = new double[n];
            x[0] = 1;
            for (int t = 0; t < types.length; t++) {
                Integer k = counts.get(m).get(types[t]);
                x[t + 1] = k == null ? 0 : k.intValue();
            }
            double y = values.get(m).doubleValue();
            for (int i = 0; i < n; i++) {
                for (int j = 0; j < n; j++) {
                    a[i][j] += x[i] * x[j];
                }
                a[i][n] += x[i] * y;
            }
        }
        for (int i = 1; i < n; i++) {
            a[i][i] += RIDGE * Math.max(1, counts.size());
        }
        double[] c = solve(a);
        Properties p = new Properties();
        p.setProperty("intercept", Double.toString(c[0]));
        for (int t = 0; t < types.length; t++) {
            p.setProperty("type." + types[t], Double.toString(c[t + 1]));
        }
        OutputStream out = DotfileUtil.create(Trainer.BASE_PARAMETER_FOLDER_NAME + category
            + "/" + trainingId + EXTENSION);
        try {
            p.store(out, "atomic contributions, " + counts.size() + " training molecules");
        } finally {
            out.close();
        }
    }

    /**
     * Predicts the property of a molecule from the contributions of a training.
     * @param mol the molecule
     * @param training the training, as saved by saveResults
     * @return the predicted value; NaN if the molecule has an atom type the training has not
     * seen
     */
    public static double predict(Molecule mol, Properties training) {
        double sum = Double.parseDouble(training.getProperty("intercept", "0"));
        Map<String, Integer> c = countAtomTypes(mol);
        for (Iterator<Map.Entry<String, Integer>> it = c.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, Integer> e = it.next();
            String v = training.getProperty("type." + e.getKey());
            if (v == null) {
                return Double.NaN;
            }
            sum += Double.parseDouble(v) * e.getValue().intValue();
        }
        return sum;
    }

    /** Counts the atoms of each type (explicit hydrogens are counted on their neighbour). */
    private static Map<String, Integer> countAtomTypes(Molecule mol) {
        Map<String, Integer> c = new TreeMap<String, Integer>();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            if (a.getAtno() == 1 && a.getBondCount() == 1) {
                continue;
            }
            int heavy = 0;
            int maxType = 0;
            for (int b = 0; b < a.getBondCount(); b++) {
                MolBond bond = a.getBond(b);
                if (bond.getOtherAtom(a).getAtno() != 1) {
                    heavy++;
                }
                maxType = Math.max(maxType, bond.getType());
            }
            String type = a.getSymbol() + ";" + heavy + ";"
                + (a.getImplicitHcount() + a.getExplicitHcount()) + ";" + maxType;
            Integer k = c.get(type);
            c.put(type, Integer.valueOf(k == null ? 1 : k.intValue() + 1));
        }
        return c;
    }

    /** Solves the linear system of the augmented matrix by Gaussian elimination. */
    private static double[] solve(double[][] a) {
        int n = a.length;
        for (int col = 0; col < n; col++) {
            int pivot = col;
            for (int r = col + 1; r < n; r++) {
                if (Math.abs(a[r][col]) > Math.abs(a[pivot][col])) {
                    pivot = r;
                }
            }
            double[] tmp = a[col];
            a[col] = a[pivot];
            a[pivot] = tmp;
            if (Math.abs(a[col][col]) < 1e-12) {
                continue;
            }
            for (int r = 0; r < n; r++) {
                if (r != col) {
                    double f = a[r][col] / a[col][col];
                    for (int k = col; k <= n; k++) {
                        a[r][k] -= f * a[col][k];
                    }
                }
            }
        }
        double[] x = new double[n];
        for (int i = 0; i < n; i++) {
            x[i] = Math.abs(a[i][i]) < 1e-12 ? 0 : a[i][n] / a[i][i];
        }
        return x;
    }
}
