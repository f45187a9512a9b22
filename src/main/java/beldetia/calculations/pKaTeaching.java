package beldetia.calculations;

import beldetia.formats.MolImporter;
import beldetia.marvin.Trainer;
import beldetia.marvin.calculations.pKaPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Trains a pKa correction library: the mean deviation of measured pKa values from the estimates
 * of the pKa calculation, for each acidic and basic group type.
 * <p>
 * The measured values are read from the "PKA" property of the training molecules, one entry
 * per line (or separated by ';'): "A &lt;atom&gt; &lt;value&gt;" for an acidic pKa,
 * "B &lt;atom&gt; &lt;value&gt;" for the pKa of the conjugate acid of a basic atom (atoms
 * numbered from 1), or a plain value for the most acidic atom.
 */
public class pKaTeaching {

    /** The property holding the measured pKa values. */
    public static final String PKA_PROPERTY = "PKA";

    private pKaTeaching() {
    }

    /**
     * Reads the training molecules, computes the increments and saves them as the correction
     * library of the given ID; optionally writes the measured and estimated values of every
     * measured pKa to a validation file.
     */
    public static void calculatepKaIncrements(MolImporter importer, String trainingId,
                                              String validationPath)
        throws IOException, PluginException {
        pKaPlugin plugin = new pKaPlugin();
        TreeMap<String, double[]> sums = new TreeMap<String, double[]>();
        StringBuffer validation = new StringBuffer(
            "molecule\tatom\ttype\tgroup\tmeasured\testimated\n");
        Molecule mol;
        int index = 0;
        while ((mol = importer.read()) != null) {
            ++index;
            String data = mol.getProperty(PKA_PROPERTY);
            if (data == null) {
                continue;
            }
            plugin.setMolecule(mol);
            if (!plugin.run()) {
                continue;
            }
            StringTokenizer entries = new StringTokenizer(data, ";\n\r");
            while (entries.hasMoreTokens()) {
                String entry = entries.nextToken().trim();
                if (entry.length() == 0) {
                    continue;
                }
                String[] f = entry.split("\\s+");
                String type;
                int atom;
                double measured;
                try {
                    if (f.length >= 3) {
                        type = f[0].equalsIgnoreCase("B") ? pKaPlugin.BASIC : pKaPlugin.ACIDIC;
                        atom = Integer.parseInt(f[1]) - 1;
                        measured = Double.parseDouble(f[2]);
                    } else {
                        type = pKaPlugin.ACIDIC;
                        atom = mostAcidicAtom(plugin, mol.getAtomCount());
                        measured = Double.parseDouble(f[0]);
                    }
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Wrong pKa entry at molecule " + index
                                                       + ": " + entry);
                }
                if (atom < 0 || atom >= mol.getAtomCount()) {
                    continue;
                }
                double estimated = ((Double) plugin.getResult(type, atom)).doubleValue();
                String group = plugin.getGroup(type, atom);
                if (group == null || Double.isNaN(estimated)) {
                    continue;
                }
                String key = pKaPlugin.getCorrectionKey(type, group);
                double[] s = sums.get(key);
                if (s == null) {
                    s = new double[2];
                    sums.put(key, s);
                }
                s[0] += measured - estimated;
                s[1] += 1;
                validation.append(index).append('\t').append(atom + 1).append('\t')
                    .append(type).append('\t').append(group).append('\t').append(measured)
                    .append('\t').append(estimated).append('\n');
            }
        }
        java.util.Properties lib = new java.util.Properties();
        for (java.util.Map.Entry<String, double[]> e : sums.entrySet()) {
            lib.setProperty(e.getKey(), Double.toString(e.getValue()[0] / e.getValue()[1]));
        }
        File f = DotfileUtil.getDotFile(Trainer.BASE_PARAMETER_FOLDER_NAME + "pka/" + trainingId
                                        + pKaPlugin.TRAINING_EXTENSION);
        File dir = f.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IOException("Cannot create directory " + dir);
        }
        OutputStream out = new FileOutputStream(f);
        try {
            lib.store(out, "pKa correction library " + trainingId);
        } finally {
            out.close();
        }
        if (validationPath != null) {
            PrintWriter w = new PrintWriter(validationPath, "UTF-8");
            try {
                w.print(validation);
            } finally {
                w.close();
            }
        }
    }

    private static int mostAcidicAtom(pKaPlugin plugin, int n) throws PluginException {
        int best = -1;
        double bestValue = Double.MAX_VALUE;
        for (int i = 0; i < n; ++i) {
            double v = ((Double) plugin.getResult(pKaPlugin.ACIDIC, i)).doubleValue();
            if (!Double.isNaN(v) && v < bestValue) {
                bestValue = v;
                best = i;
            }
        }
        return best;
    }
}
