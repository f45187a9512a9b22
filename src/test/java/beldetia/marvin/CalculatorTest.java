/*
 * Drives the cxcalc command line through Calculator.main with standard output and standard error
 * captured. It covers the help listings, plugin help, how bad names and options are reported,
 * table, SDF and MRV output for a two-molecule file, and the refusal of a licensed plugin.
 * Expected texts join lines with the platform line separator.
 */
package beldetia.marvin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

public class CalculatorTest {

    /**
     * The expected table lines end in this separator, so the exact-match assertions hold on any
     * platform.
     */
    private static final String NL = System.getProperty("line.separator");

    /** Runs cxcalc; returns what it wrote to standard output and to standard error. */
    private static String[] run(String... args) throws Exception {
        PrintStream oldOut = System.out;
        PrintStream oldErr = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
        try {
            Calculator.main(args);
        } finally {
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
        return new String[] {out.toString(), err.toString()};
    }

    /** Acetate and propenoate, with their names in the NAME tag. */
    private static String input() throws Exception {
        // The leading slash makes the resource path absolute from the classpath root rather than
        // relative to this class's package.
        return new File(CalculatorTest.class.getResource("/beldetia/marvin/carboxylates.sdf")
            .toURI()).getPath();
    }

    @Test
    public void noArgumentsPrintsTheHelpAndThePlugins() throws Exception {
        String out = run()[0];
        assertTrue(out, out.contains("Usage:"));
        assertTrue(out, out.contains("Available calculations:"));
        assertTrue(out, out.contains("charge"));
        assertTrue(out, out.contains("logp"));
        assertTrue(out, out.contains("resonance, tautomers"));
    }

    @Test
    public void pluginHelp() throws Exception {
        String out = run("pka", "-h")[0];
        assertTrue(out, out.contains("Calculator plugin: pka."));
        assertTrue(out, out.contains("--correctionlibrary"));
    }

    @Test
    public void unknownPluginName() throws Exception {
        String err = run("nosuchplugin", "CCO")[1];
        assertTrue(err, err.contains("Calculation name is not found."));
        // a wrong plugin option is reported, not thrown
        err = run("resonance", "-t", "nosuchtype", "CCO")[1];
        // The exception's class and message arrive on standard error as one line, and main returns
        // without throwing.
        assertEquals("beldetia.marvin.plugin.PluginException: Unknown result type: nosuchtype" + NL,
            err);
    }

    /** The resonance plugin is in no licence group, so the whole run goes through. */
    @Test
    public void runsAPluginOnAFileInTableForm() throws Exception {
        String out = run("-i", "NAME", input(), "resonance")[0];
        // With -i NAME the first column takes each molecule's NAME tag instead of a running id.
        // Both molecules get a count of 2.
        assertEquals("NAME\tcount" + NL + "acetate\t2" + NL + "propenoate\t2" + NL, out);
        // a boolean plugin option given without a value is true
        out = run(input(), "resonance", "-c")[0];
        // Without -i the id column numbers the molecules from 1, and -c brings each count from 2
        // down to 1.
        assertEquals("id\tcount" + NL + "1\t1" + NL + "2\t1" + NL, out);
    }

    @Test
    public void sdfAndMrvOutput() throws Exception {
        String sdf = run("-S", "-t", "RES", input(), "resonance")[0];
        // Splitting on the record terminator $$$$ gives one piece more than there are terminators,
        // so subtracting one counts the records: two.
        assertEquals(2, sdf.split("\\$\\$\\$\\$").length - 1);
        // -t RES names the SD tag that carries the result, and _MOLCOUNT must not show up among
        // the tags.
        assertTrue(sdf, sdf.contains("<RES>\n2\n"));
        assertTrue(sdf, !sdf.contains("_MOLCOUNT"));
        String mrv = run("-M", input(), "resonance")[0];
        assertTrue(mrv, mrv.contains("<cml"));
        assertTrue(mrv, mrv.contains("title=\"count\""));
        // the internal molecule counter stays out of the written molecules
        assertTrue(mrv, !mrv.contains("_MOLCOUNT"));
    }

    @Test
    public void licensedPluginRefusesWithoutLicense() throws Exception {
        String[] r = run("charge", "CCO");
        // The header and id row still print, with an empty total cell, while the licence error
        // goes to standard error. The run is not aborted.
        assertEquals("id\ttotal" + NL + "1\t" + NL, r[0]);
        assertTrue(r[1], r[1].contains("No valid license for Charge Plugin Group"));
    }
}
