/*
 * Tests logP on a phenol built atom by atom. A plain run gives about 1.62. The second test points
 * user.home at a temporary folder and writes a training file under
 * .beldetia/calculations/training/logp there. With the trainingid option, the result becomes the
 * stored linear correction of the plain value, and an unknown id must fail. user.home is restored
 * in finally so later tests see the real home directory.
 */
package beldetia.marvin.calculations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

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

public class logPPluginTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Phenol: O with one H, then the aromatic ring. */
    private static Molecule phenol() {
        Molecule mol = new Molecule();
        MolAtom o = new MolAtom(8);
        o.setImplicitHcount(1);
        mol.add(o);
        MolAtom[] c = new MolAtom[6];
        for (int i = 0; i < 6; i++) {
            c[i] = new MolAtom(6);
            // Carbon 0 carries the oxygen and so has no hydrogen; the other five ring carbons have
            // one each.
            c[i].setImplicitHcount(i == 0 ? 0 : 1);
            mol.add(c[i]);
        }
        mol.add(new MolBond(o, c[0], 1));
        for (int i = 0; i < 6; i++) {
            mol.add(new MolBond(c[i], c[(i + 1) % 6], MolBond.AROMATIC));
        }
        return mol;
    }

    /** The calculation that runs once the license check has passed. */
    @Test
    public void xlogpOfPhenol() throws Exception {
        logPPlugin plugin = new logPPlugin() {
            {
                mol = phenol();
            }
        };
        assertEquals(true, plugin.run());
        assertEquals(1.62, ((Double) plugin.getResult("logP", 0)).doubleValue(), 0.01);
    }

    /** The "trainingid" option applies the correction a logP training (cxtrain logp) saved. */
    @Test
    public void appliesTheTrainingOfTheGivenId() throws Exception {
        String oldHome = System.getProperty("user.home");
        System.setProperty("user.home", tmp.getRoot().getPath());
        try {
            File dir = new File(tmp.getRoot(), ".beldetia/calculations/training/logp");
            dir.mkdirs();
            Writer w = new FileWriter(new File(dir, "mylogp.logp"));
            // With slope 2 and intercept -1 the corrected value is 2 × 1.62 − 1 = 2.24. The
            // assertion below allows 0.02, twice the plain test's tolerance, because the slope
            // doubles any error in the raw value.
            w.write("slope=2\nintercept=-1\ncount=5\n");
            w.close();
            logPPlugin plugin = new logPPlugin() {
                {
                    mol = phenol();
                }
            };
            Properties p = new Properties();
            p.setProperty("trainingid", "mylogp");
            plugin.setParameters(p);
            assertEquals(true, plugin.run());
            assertEquals(2 * 1.62 - 1, ((Double) plugin.getResult("logP", 0)).doubleValue(), 0.02);
            // The same Properties object is reused with a missing id; run must throw a
            // PluginException whose message names that id.
            p.setProperty("trainingid", "nosuchtraining");
            plugin.setParameters(p);
            try {
                plugin.run();
                fail("ran with a training that does not exist");
            } catch (PluginException expected) {
                assertTrue(expected.getMessage().contains("nosuchtraining"));
            }
        } finally {
            System.setProperty("user.home", oldHome);
        }
    }
}
