package beldetia.marvin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.calculations.PredictorPlugin;
import beldetia.struc.Molecule;
import beldetia.formats.MolImporter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TrainerTest {

    private String home;
    private File dir;

    @Before
    public void setUp() throws Exception {
        home = System.getProperty("user.home");
        dir = File.createTempFile("trainer", "");
        dir.delete();
        dir.mkdirs();
        System.setProperty("user.home", dir.getPath());
    }

    @After
    public void tearDown() {
        System.setProperty("user.home", home);
    }

    private static String molfile(String name, int carbons, double value) {
        StringBuffer sb = new StringBuffer();
        sb.append(name).append("\n  test\n\n");
        sb.append(String.format("%3d%3d  0  0  0  0  0  0  0  0999 V2000%n",
            carbons, carbons - 1));
        for (int i = 0; i < carbons; i++) {
            sb.append(String.format("%10.4f%10.4f%10.4f C   0  0  0  0  0  0  0  0  0  0  0  0%n",
                1.5 * i, 0.0, 0.0));
        }
        for (int i = 1; i < carbons; i++) {
            sb.append(String.format("%3d%3d  1  0  0  0  0%n", i, i + 1));
        }
        sb.append("M  END\n> <VAL>\n").append(value).append("\n\n$$$$\n");
        return sb.toString();
    }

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

    /** A custom prediction is trained, listed and used by the predictor plugin. */
    @Test
    public void trainsListsAndPredicts() throws Exception {
        File sdf = new File(dir, "train.sdf");
        FileWriter w = new FileWriter(sdf);
        w.write(molfile("methane", 1, 1.0));
        w.write(molfile("ethane", 2, 2.0));
        w.write(molfile("propane", 3, 3.0));
        w.close();
        Trainer.main(new String[] {"prediction", "-t", "VAL", "-i", "mytest", sdf.getPath()});
        assertTrue(new File(dir, ".beldetia/calculations/training/general/mytest.contrib")
            .isFile());
        assertEquals("mytest", list("prediction").trim());

        // the prediction that runs once the license check has passed
        final Molecule methane = new MolImporter(sdf.getPath()).read();
        PredictorPlugin plugin = new PredictorPlugin() {
            {
                mol = methane;
            }
        };
        Properties p = new Properties();
        p.setProperty("trainingid", "mytest");
        plugin.setParameters(p);
        assertTrue(plugin.run());
        assertEquals(1.0, ((Double) plugin.getResult("prediction", 0)).doubleValue(), 0.01);
    }
}
