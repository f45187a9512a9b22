/*
 * Runs the GrepSDF and GetField command-line mains on temporary files and checks what they print.
 * file writes the input text to a temp file, and run swaps System.out for an in-memory stream
 * around the chosen main and returns the captured text.
 */
package beldetia.marvin.io.formats.name.tools;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import org.junit.Test;

public class ToolsTest {

    /**
     * Two SD records, each with an empty connection table, a NAME data field and a closing $$$$
     * line.
     */
    private static final String SDF =
            "ethanol\n\n\n  0  0  0  0  0  0  0  0  0  0999 V2000\nM  END\n> <NAME>\nethanol\n\n$$$$\n"
            + "methane\n\n\n  0  0  0  0  0  0  0  0  0  0999 V2000\nM  END\n> <NAME>\nmethane\n\n$$$$\n";

    private static File file(String suffix, String text) throws Exception {
        File f = File.createTempFile("tools", suffix);
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        return f;
    }

    /**
     * The finally block restores System.out even when main throws, so output from later tests is
     * not swallowed.
     */
    private static String run(boolean grep, String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            if (grep) {
                GrepSDF.main(args);
            } else {
                GetField.main(args);
            }
        } finally {
            System.setOut(out);
        }
        return buf.toString();
    }

    @Test
    public void grepSdfPrintsWholeMatchingRecords() throws Exception {
        // The expected text is everything after the first $$$$ line, that is the whole methane
        // record; the second call pins down that "eth" prints nothing, though both names contain
        // it.
        String s = run(true, "meth.*", file(".sdf", SDF).getPath());
        assertEquals(SDF.substring(SDF.indexOf("$$$$\n") + 5), s);
        assertEquals("", run(true, "eth", file(".sdf", SDF).getPath()));
    }

    @Test
    public void getFieldByIndexAndByHeader() throws Exception {
        // Without options the second tab-separated column is printed and -2 gives the third; -f
        // NAME picks by the header row in a .smi file and by the data field in an SD file.
        // Removing \r keeps the checks independent of platform line endings.
        assertEquals("ethanol\nmethane\n", run(false, file(".smi", "CCO\tethanol\tx\nC\tmethane\ty\n").getPath()).replace("\r", ""));
        assertEquals("x\ny\n", run(false, "-2", file(".smi", "CCO\tethanol\tx\nC\tmethane\ty\n").getPath()).replace("\r", ""));
        assertEquals("ethanol\nmethane\n",
                run(false, "-f", "NAME", file(".smi", "SMILES\tNAME\nCCO\tethanol\nC\tmethane\n").getPath()).replace("\r", ""));
        assertEquals("ethanol\nmethane\n", run(false, "-f", "NAME", file(".sdf", SDF).getPath()).replace("\r", ""));
    }
}
