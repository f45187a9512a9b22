/*
 * Tests pKa on glycine built atom by atom: per-atom acidic and basic values, NaN for an atom
 * without that group, and a group name. The options test must call, in order: setPlugin and
 * setParameters on the CalculatorPluginOutput, then pass its getPluginParameters to the plugin.
 * Next comes setOutputParameters with the plugin's result types, and then run. The output then
 * gives one ';'-joined row over the five atoms. Like the logP test, it redirects user.home to a
 * temporary folder holding a correction library and restores it in finally.
 */
package beldetia.marvin.calculations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class pKaPluginTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Glycine: N, CH2, C(=O), OH. */
    private static Molecule glycine() {
        Molecule mol = new Molecule();
        int[] z = {7, 6, 6, 8, 8};
        // Implicit hydrogens: two on N, two on the CH2, none on the carbonyl carbon or =O, one on
        // the hydroxyl oxygen.
        int[] h = {2, 2, 0, 0, 1};
        MolAtom[] a = new MolAtom[z.length];
        for (int i = 0; i < z.length; i++) {
            a[i] = new MolAtom(z[i]);
            a[i].setImplicitHcount(h[i]);
            mol.add(a[i]);
        }
        mol.add(new MolBond(a[0], a[1], 1));
        mol.add(new MolBond(a[1], a[2], 1));
        mol.add(new MolBond(a[2], a[3], 2));
        mol.add(new MolBond(a[2], a[4], 1));
        return mol;
    }

    /** The calculation that runs once the license check has passed. */
    @Test
    public void groupsOfGlycine() throws Exception {
        pKaPlugin plugin = new pKaPlugin() {
            {
                mol = glycine();
            }
        };
        assertEquals(true, plugin.run());
        // Atom 4 is the hydroxyl oxygen and atom 0 the amine nitrogen. The 1e-9 tolerance requires
        // these exact values, while atom 1 has no acidic group and yields NaN.
        assertEquals(4.8, ((Double) plugin.getResult("acidic", 4)).doubleValue(), 1e-9);
        assertEquals(10.6, ((Double) plugin.getResult("basic", 0)).doubleValue(), 1e-9);
        assertTrue(Double.isNaN(((Double) plugin.getResult("acidic", 1)).doubleValue()));
        assertEquals("primary amine", plugin.getGroup("basic", 0));
    }

    /**
     * The options as Calculator hands them on: "type" chooses the columns (and the properties
     * of the result molecule), "precision" the
     * digits, "correctionlibrary" adds the increments of a library (cxtrain pka).
     */
    @Test
    public void options() throws Exception {
        String oldHome = System.getProperty("user.home");
        System.setProperty("user.home", tmp.getRoot().getPath());
        try {
            File dir = new File(tmp.getRoot(), ".beldetia/calculations/training/pka");
            dir.mkdirs();
            Writer w = new FileWriter(new File(dir, "mylib.pka"));
            // The library entry shifts the primary amine's basic pKa by -1.24: 10.6 − 1.24 = 9.36,
            // printed as 9.4 with precision 1.
            w.write("basic.primary_amine=-1.24\n");
            w.close();
            final Molecule m = glycine();
            pKaPlugin plugin = new pKaPlugin() {
                {
                    mol = m;
                }
            };
            Properties p = new Properties();
            p.setProperty("type", "basic");
            p.setProperty("precision", "1");
            p.setProperty("correctionlibrary", "mylib");
            CalculatorPluginOutput po = new CalculatorPluginOutput();
            po.setPlugin(plugin);
            po.setParameters(p);
            plugin.setParameters(po.getPluginParameters());
            po.setOutputParameters(plugin.getResultTypes());
            assertEquals(true, plugin.run());
            assertEquals("basic", po.getHeader());
            // One entry per atom in index order; only atom 0 has a basic group, so the other four
            // are NaN.
            assertEquals("9.4;NaN;NaN;NaN;NaN", po.getResult(m));

            // the result molecule (MRV output, -M) keeps only the chosen types too
            Molecule rm = po.getResultMolecule(m);
            // The property on the result molecule holds the same row as the text output, and the
            // unrequested acidic type is absent (null).
            assertEquals("9.4;NaN;NaN;NaN;NaN", rm.getProperty("basic"));
            assertEquals(null, rm.getProperty("acidic"));

            p.setProperty("type", "neutral");
            po.setParameters(p);
            try {
                // An unknown type passes setParameters and is rejected only here, when the output
                // parameters are matched against the plugin's result types.
                po.setOutputParameters(plugin.getResultTypes());
                fail("an unknown result type was taken");
            } catch (PluginException expected) {
                assertTrue(expected.getMessage().contains("neutral"));
            }
        } finally {
            System.setProperty("user.home", oldHome);
        }
    }
}
