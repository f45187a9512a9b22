/*
 * Trains a custom prediction named mytest from the VAL tag of an SD file with Trainer.main, and
 * checks that --list prints that name. It then runs the predictor plugin with that training id on
 * three molecules. user.home points at a temporary folder for each test and is restored
 * afterwards, so anything the trainer writes under the home directory goes to a folder the rule
 * deletes.
 */
package beldetia.marvin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.marvin.calculations.PredictorPlugin;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TrainerTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private String oldHome;

    @Before
    public void setUp() {
        oldHome = System.getProperty("user.home");
        System.setProperty("user.home", home.getRoot().getPath());
    }

    @After
    public void tearDown() {
        System.setProperty("user.home", oldHome);
    }

    /**
     * Captures what the list command prints on standard output; the caller trims it.
     */
    private static String list(String prediction) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            Trainer.main(new String[] {prediction, "--list"});
        } finally {
            System.setOut(old);
        }
        return buf.toString();
    }

    /** What the predictor plugin gives once the license check has passed. */
    private static PredictorPlugin predict(final String smiles) throws Exception {
        final Molecule m = MolImporter.importMol(smiles);
        // An anonymous subclass assigns the inherited mol field in an instance initializer, so the
        // plugin gets its molecule directly.
        PredictorPlugin plugin = new PredictorPlugin() {
            {
                mol = m;
            }
        };
        Properties p = new Properties();
        // trainingid picks the training to use, and it matches the -i mytest given to the trainer.
        p.setProperty("trainingid", "mytest");
        plugin.setParameters(p);
        return plugin;
    }

    /** A custom prediction is trained from the VAL tag, listed and used by the predictor plugin. */
    @Test
    public void trainsListsAndPredicts() throws Exception {
        String sdf = new File(TrainerTest.class.getResource("/beldetia/marvin/alkanes.sdf")
            .toURI()).getPath();
        Trainer.main(new String[] {"prediction", "-t", "VAL", "-i", "mytest", sdf});
        assertEquals("mytest", list("prediction").trim());

        PredictorPlugin plugin = predict("C");
        assertTrue(plugin.run());
        // getResult returns an Object that is unboxed from Double. Index 0 is the first molecule's
        // result, checked within 0.01.
        assertEquals(1.0, ((Double) plugin.getResult("prediction", 0)).doubleValue(), 0.01);
        // a sum of atomic contributions: butane was not in the training set
        plugin = predict("CCCC");
        assertTrue(plugin.run());
        // Methane gives 1.0 and butane, with four carbons, 4.0 within 0.05. A molecule outside the
        // training set still gets a value.
        assertEquals(4.0, ((Double) plugin.getResult("prediction", 0)).doubleValue(), 0.05);
        // an atom type the training has not seen
        plugin = predict("CO");
        // run returns false here, and the result message names the training it lacks data from.
        assertFalse(plugin.run());
        assertTrue(plugin.getResultMessage(), plugin.getResultMessage().contains("mytest"));
    }
}
