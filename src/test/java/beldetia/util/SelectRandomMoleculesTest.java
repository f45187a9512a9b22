/*
 * Runs SelectRandomMolecules.main on a test resource directory, asking for 7 molecules as SMILES,
 * with System.out redirected to a buffer and restored in finally. Every printed line must be one
 * of seven allowed SMILES. These are normalized by importing and exporting them, so they are
 * written in the same form as the program's output.
 */
package beldetia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import beldetia.formats.MolImporter;

import org.junit.Test;

public class SelectRandomMoleculesTest {

    private static String smiles(String s) throws Exception {
        return MolImporter.importMol(s, "smiles").toFormat("smiles").trim();
    }

    @Test
    public void printsTheAskedNumberOfMoleculesNoneTheFirstOfItsFile() throws Exception {
        File dir = new File(getClass().getResource("/beldetia/util/random").toURI());
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush makes each print reach the buffer at once.
        System.setOut(new PrintStream(buf, true));
        try {
            SelectRandomMolecules.main(new String[] {"7", "smiles", dir.getPath()});
        } finally {
            // Restoring in finally puts the original stream back even if main throws.
            System.setOut(old);
        }
        // Splitting on newlines with any whitespace before them also drops trailing spaces and \r.
        String[] lines = buf.toString().trim().split("\\s*\n");
        // The whole output serves as the failure message, so a wrong count shows what was printed.
        assertEquals(buf.toString(), 7, lines.length);
        Set<String> allowed = new HashSet<String>();
        for (String s : Arrays.asList("c1ccccc1", "CC(=O)O", "CCN", "CCCl", "O=C=O", "CC#N", "ClCCl")) {
            allowed.add(smiles(s));
        }
        for (String line : lines) {
            assertTrue(line, allowed.contains(line));
        }
    }
}
