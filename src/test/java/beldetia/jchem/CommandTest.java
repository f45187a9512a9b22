/*
 * Runs the jcman Command in-process three times against one in-memory Derby database: c creates
 * table MOLS, a imports a SMILES file into it, and x exports it to another file. The same database
 * URL is used for all three calls, and a Derby in-memory database lasts for the life of the JVM,
 * so each step sees the work of the one before. The exported lines are then compared with the
 * input structure by structure.
 */
package beldetia.jchem;

import static org.junit.Assert.assertEquals;

import beldetia.formats.MolImporter;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The database manager's jobs from its command line (jcman) on an embedded Derby database: a
 * structure table is created, a file is imported into it and the table is exported again.
 */
public class CommandTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void derbyLogToTemp() {
        // Sends Derby's log file to the temporary directory.
        System.setProperty("derby.stream.error.file",
                new File(System.getProperty("java.io.tmpdir"), "derby.log").getPath());
    }

    @Test
    public void createImportAndExportATable() throws Exception {
        String[] smiles = {"OCCc1ccccc1", "NCC1CCCCC1", "CCCCCCCC"};
        File in = folder.newFile("in.smiles");
        FileWriter w = new FileWriter(in);
        for (String s : smiles) {
            w.write(s + "\n");
        }
        w.close();
        File out = new File(folder.getRoot(), "out.smi");
        // These connection options are appended to every command by join.
        String[] db = {"--driver", "org.apache.derby.jdbc.EmbeddedDriver",
                "--dburl", "jdbc:derby:memory:jcman;create=true", "--login", "app", "--password", "x"};
        Command.mainWithoutExit(join(new String[] {"c", "MOLS"}, db));
        Command.mainWithoutExit(join(new String[] {"a", "MOLS", in.getPath()}, db));
        Command.mainWithoutExit(join(new String[] {"x", "MOLS", out.getPath()}, db));
        List<String> exported = Files.readAllLines(out.toPath());
        assertEquals(smiles.length, exported.size());
        // Rows are expected in input order. Both sides are rewritten with the same smiles:u
        // format, so the same structure matches even when its SMILES text differs.
        for (int i = 0; i < smiles.length; i++) {
            assertEquals(MolImporter.importMol(smiles[i]).toFormat("smiles:u"),
                    MolImporter.importMol(exported.get(i)).toFormat("smiles:u"));
        }
    }

    /**
     * Returns the elements of a followed by those of b in one new array.
     */
    private static String[] join(String[] a, String[] b) {
        List<String> all = new ArrayList<String>();
        for (String s : a) {
            all.add(s);
        }
        for (String s : b) {
            all.add(s);
        }
        return all.toArray(new String[0]);
    }
}
