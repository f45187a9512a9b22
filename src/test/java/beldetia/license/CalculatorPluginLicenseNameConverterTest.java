/*
 * Checks the command-line converter by capturing what its main prints for one class name at a
 * time. The two plugin classes print the same group name, and the third prints a lone dash.
 */
package beldetia.license;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class CalculatorPluginLicenseNameConverterTest {

    /**
     * Swaps System.out for an in-memory stream around main and restores it in finally, so the
     * console comes back even if main throws. trim drops the trailing line break before the
     * comparison.
     */
    private static String run(String arg) {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            CalculatorPluginLicenseNameConverter.main(new String[] {arg});
        } finally {
            System.setOut(old);
        }
        return buf.toString().trim();
    }

    @Test
    public void pluginsOfAGroupShareItsLicenseAndOthersHaveNone() {
        assertEquals("Partitioning Plugin Group", run("beldetia.marvin.calculations.logDPlugin"));
        assertEquals("Partitioning Plugin Group", run("beldetia.marvin.calculations.logPPlugin"));
        assertEquals("-", run("beldetia.marvin.calculations.ElementalAnalyserPlugin"));
    }
}
