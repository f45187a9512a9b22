package beldetia.calculations;

import beldetia.formats.MolImporter;
import beldetia.marvin.Trainer;
import beldetia.marvin.calculations.pKaPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Trains a pKa correction library: the experimental pKa values of the training molecules are
 * compared with the estimates of the pKa plugin, and the mean deviation of each group type
 * (acidic or basic group of the plugin's table) is saved as its increment.
 * <p>
 * The experimental values of a molecule are in its property "PKA" (or "pKa"), one value a
 * line: "&lt;atom number&gt; &lt;pKa&gt;" with the atom number counted from 1, optionally
 * followed by "a" (acidic) or "b" (basic); without it the value is acidic if the plugin finds
 * an acidic group at the atom, basic otherwise.
 * <p>
 * A library is saved in the user's dot folder as
 * &lt;Trainer.BASE_PARAMETER_FOLDER_NAME&gt;pka/&lt;training ID&gt;.pka, a properties file
 * keyed as pKaPlugin.getCorrectionKey gives. The validation file, if asked for, lists each
 * value: molecule, atom, type, group, experimental, estimated and corrected pKa.
 */
public class pKaTeaching {

    private pKaTeaching() {
    }

    /**
     * Trains a correction library from the molecules of the importer and saves it.
     * @param importer the training molecules
     * @param trainingId the ID of the library
     * @param valpath the path of the validation file, or null
     */
    public static void calculatepKaIncrements(MolImporter importer, String trainingId,
            String valpath) throws IOException, PluginException {
        Map<String, double[]> sums = new TreeMap<String, double[]>();
        List<String[]> rows = new ArrayList<String[]>();
        List<double[]> rowValues = new ArrayList<double[]>();
        Molecule mol;
        int idx = 0;
        while ((mol = importer.read()) != null) {
            idx++;
            String data = mol.getProperty("PKA");
            if (data == null) {
                data = mol.getProperty("pKa");
            }
            if (data == null) {
                System.err.println("No pKa values at molecule " + idx + ".");
                continue;
            }
            pKaPlugin plugin = new pKaPlugin();
            plugin.setMolecule(mol);
            plugin.run();
            StringTokenizer lines = new StringTokenizer(data, "\r\n");
            while (lines.hasMoreTokens()) {
                StringTokenizer st = new StringTokenizer(lines.nextToken());
                if (st.countTokens() < 2) {
                    continue;
                }
                int atom;
                double exp;
                try {
                    atom = Integer.parseInt(st.nextToken()) - 1;
                    exp = Double.parseDouble(st.nextToken());
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Wrong pKa value at molecule " + idx
                        + ": " + data);
                }
                if (atom < 0 || atom >= mol.getAtomCount()) {
                    throw new IllegalArgumentException("Wrong atom number at molecule " + idx
                        + ": " + (atom + 1));
                }
                String type = null;
                if (st.hasMoreTokens()) {
                    String t = st.nextToken();
                    type = t.startsWith("b") || t.startsWith("B") ? pKaPlugin.BASIC
                        : pKaPlugin.ACIDIC;
                } else {
                    type = plugin.getGroup(pKaPlugin.ACIDIC, atom) != null ? pKaPlugin.ACIDIC
                        : pKaPlugin.BASIC;
                }
                String group = plugin.getGroup(type, atom);
                if (group == null) {
                    System.err.println("No " + type + " group at atom " + (atom + 1)
                        + " of molecule " + idx + ".");
                    continue;
                }
                double est = ((Double) plugin.getResult(type, atom)).doubleValue();
                String key = pKaPlugin.getCorrectionKey(type, group);
                double[] s = sums.get(key);
                if (s == null) {
                    s = new double[2];
                    sums.put(key, s);
                }
                s[0] += exp - est;
                s[1]++;
                rows.add(new String[] {String.valueOf(idx), String.valueOf(atom + 1), type,
                    group, key});
                rowValues.add(new double[] {exp, est});
            }
        }
        Properties lib = new Properties();
        for (Iterator<Map.Entry<String, double[]>> it = sums.entrySet().iterator();
                it.hasNext();) {
            Map.Entry<String, double[]> e = it.next();
            lib.setProperty(e.getKey(), Double.toString(e.getValue()[0] / e.getValue()[1]));
        }
        OutputStream out = DotfileUtil.create(Trainer.BASE_PARAMETER_FOLDER_NAME + "pka/"
            + trainingId + pKaPlugin.TRAINING_EXTENSION);
        try {
            lib.store(out, "pKa increments, " + rows.size() + " training values");
        } finally {
            out.close();
        }
        if (valpath != null) {
            PrintStream ps = new PrintStream(new FileOutputStream(valpath));
            try {
                ps.println("molecule\tatom\ttype\tgroup\texperimental\testimated\tcorrected");
                for (int i = 0; i < rows.size(); i++) {
                    String[] r = rows.get(i);
                    double[] v = rowValues.get(i);
                    double inc = Double.parseDouble(lib.getProperty(r[4]));
                    ps.println(r[0] + "\t" + r[1] + "\t" + r[2] + "\t" + r[3] + "\t" + v[0]
                        + "\t" + v[1] + "\t" + (v[1] + inc));
                }
            } finally {
                ps.close();
            }
        }
    }
}
