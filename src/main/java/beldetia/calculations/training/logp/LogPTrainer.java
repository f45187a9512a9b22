package beldetia.calculations.training.logp;

import beldetia.formats.MolImporter;
import beldetia.marvin.Trainer;
import beldetia.marvin.calculations.logPPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Trains the logP prediction: the calculated logP values of the training molecules are fitted
 * to their measured values by a linear correction (slope and intercept), which the logP
 * plugin applies with the training ID.
 */
public class LogPTrainer {

    /** The folder of the logP trainings under the training folder. */
    static final String CATEGORY = "logp";

    /** File name extension of a logP training. */
    static final String EXTENSION = ".logp";

    /** The built-in training set: SMILES and measured logP, tab separated. */
    private static final String PRIMER_DATA = "/beldetia/calculations/training/logp/logp_primer.txt";

    private final List<double[]> data = new ArrayList<double[]>();
    private final logPPlugin plugin = new logPPlugin();

    LogPTrainer() {
    }

    /**
     * Adds a training molecule with its measured logP in the given property.
     * @throws IllegalArgumentException if the property is missing or not a number
     * @throws PluginException if the logP of the molecule cannot be calculated
     */
    public void add(Molecule mol, String tag) throws PluginException {
        String v = mol.getProperty(tag);
        if (v == null) {
            throw new IllegalArgumentException("No property " + tag);
        }
        double measured;
        try {
            measured = Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a number: " + v);
        }
        add(mol, measured);
    }

    private void add(Molecule mol, double measured) throws PluginException {
        plugin.setMolecule(mol);
        if (!plugin.run()) {
            throw new PluginException(plugin.getResultMessage());
        }
        double calculated = ((Double) plugin.getResult(logPPlugin.LOGP, 0)).doubleValue();
        data.add(new double[] {calculated, measured});
    }

    /**
     * Adds the built-in training set.
     * @return false if it cannot be read or calculated
     */
    public boolean addPrimerData() {
        InputStream in = LogPTrainer.class.getResourceAsStream(PRIMER_DATA);
        if (in == null) {
            return false;
        }
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String line;
                while ((line = r.readLine()) != null) {
                    int tab = line.indexOf('\t');
                    if (tab < 0) {
                        continue;
                    }
                    Molecule m = MolImporter.importMol(line.substring(0, tab));
                    add(m, Double.parseDouble(line.substring(tab + 1).trim()));
                }
            } finally {
                r.close();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Fits the correction and saves it under the training ID in the user's settings directory.
     * @throws IOException if it cannot be written
     * @throws IllegalStateException if there are fewer than two training molecules
     */
    public void saveResults(String trainingId) throws IOException {
        int n = data.size();
        if (n < 2) {
            throw new IllegalStateException("At least two training molecules are needed.");
        }
        double sx = 0, sy = 0, sxx = 0, sxy = 0;
        for (double[] d : data) {
            sx += d[0];
            sy += d[1];
            sxx += d[0] * d[0];
            sxy += d[0] * d[1];
        }
        double den = n * sxx - sx * sx;
        double slope = den != 0 ? (n * sxy - sx * sy) / den : 1;
        double intercept = (sy - slope * sx) / n;
        Properties p = new Properties();
        p.setProperty("slope", Double.toString(slope));
        p.setProperty("intercept", Double.toString(intercept));
        p.setProperty("count", Integer.toString(n));
        File f = DotfileUtil.getDotFile(Trainer.BASE_PARAMETER_FOLDER_NAME + CATEGORY + "/"
                                        + trainingId + EXTENSION);
        File dir = f.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IOException("Cannot create directory " + dir);
        }
        OutputStream out = new FileOutputStream(f);
        try {
            p.store(out, "logP training " + trainingId);
        } finally {
            out.close();
        }
    }
}
