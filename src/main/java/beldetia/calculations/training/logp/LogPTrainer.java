package beldetia.calculations.training.logp;

import beldetia.formats.MolImporter;
import beldetia.marvin.Trainer;
import beldetia.marvin.calculations.logPPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Trains the logP prediction: the XLogP values of the logP plugin are fitted to the
 * experimental values of the training molecules by a straight line (least squares), and the
 * line is saved as the training: logP = slope * XLogP + intercept.
 * <p>
 * A training is saved in the user's dot folder as
 * &lt;Trainer.BASE_PARAMETER_FOLDER_NAME&gt;logp/&lt;training ID&gt;.logp, a properties file
 * with the keys "slope" and "intercept", as the logP plugin reads it.
 * <p>
 * The built-in training set (the resource logp_primer.txt beside this class) holds
 * experimental logP values of common small molecules, one "SMILES value" per line.
 */
public class LogPTrainer {

    private static final String PRIMER = "logp_primer.txt";

    private final List<double[]> points = new ArrayList<double[]>();

    LogPTrainer() {
    }

    /**
     * Adds the built-in training set.
     * @return false if it could not be read or calculated
     */
    public boolean addPrimerData() {
        InputStream in = LogPTrainer.class.getResourceAsStream(PRIMER);
        if (in == null) {
            return false;
        }
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String line;
                while ((line = r.readLine()) != null) {
                    line = line.trim();
                    if (line.length() == 0 || line.startsWith("#")) {
                        continue;
                    }
                    int sp = line.lastIndexOf(' ');
                    Molecule mol = MolImporter.importMol(line.substring(0, sp).trim());
                    add(mol, Double.parseDouble(line.substring(sp + 1)));
                }
            } finally {
                r.close();
            }
        } catch (Exception e) {
            System.err.println("Built-in logP training set: " + e);
            return false;
        }
        return true;
    }

    /**
     * Adds a training molecule.
     * @param mol the molecule
     * @param tag the name of the molecule property holding the experimental logP
     * @throws IllegalArgumentException if the property is missing or not a number
     * @throws PluginException if the logP of the molecule cannot be calculated
     */
    public void add(Molecule mol, String tag) throws PluginException {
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
        add(mol, value);
    }

    private void add(Molecule mol, double value) throws PluginException {
        logPPlugin plugin = new logPPlugin();
        plugin.setMolecule(mol);
        if (!plugin.run()) {
            throw new PluginException(plugin.getResultMessage());
        }
        double x = ((Double) plugin.getResult(logPPlugin.LOGP, 0)).doubleValue();
        points.add(new double[] {x, value});
    }

    /**
     * Fits the line and saves the training.
     * @param trainingId the training ID
     */
    public void saveResults(String trainingId) throws IOException {
        int n = points.size();
        double sx = 0, sy = 0, sxx = 0, sxy = 0;
        for (double[] p : points) {
            sx += p[0];
            sy += p[1];
            sxx += p[0] * p[0];
            sxy += p[0] * p[1];
        }
        double slope = 1;
        double intercept = 0;
        double d = n * sxx - sx * sx;
        if (n >= 2 && Math.abs(d) > 1e-12) {
            slope = (n * sxy - sx * sy) / d;
            intercept = (sy - slope * sx) / n;
        } else if (n > 0) {
            intercept = (sy - sx) / n;
        }
        Properties p = new Properties();
        p.setProperty("slope", Double.toString(slope));
        p.setProperty("intercept", Double.toString(intercept));
        OutputStream out = DotfileUtil.create(Trainer.BASE_PARAMETER_FOLDER_NAME + "logp/"
            + trainingId + ".logp");
        try {
            p.store(out, "logP = slope * XLogP + intercept, " + n + " training molecules");
        } finally {
            out.close();
        }
    }
}
