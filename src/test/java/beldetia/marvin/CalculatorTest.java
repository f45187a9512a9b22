package beldetia.marvin;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class CalculatorTest {

    private static String run(String[] args, boolean err) throws Exception {
        PrintStream old = err ? System.err : System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(buf, true);
        if (err) {
            System.setErr(ps);
        } else {
            System.setOut(ps);
        }
        try {
            Calculator.main(args);
        } finally {
            if (err) {
                System.setErr(old);
            } else {
                System.setOut(old);
            }
        }
        return buf.toString();
    }

    @Test
    public void noArgumentsPrintsTheHelpAndThePlugins() throws Exception {
        String out = run(new String[0], false);
        assertTrue(out, out.contains("Usage:"));
        assertTrue(out, out.contains("Available calculations:"));
        assertTrue(out, out.contains("charge"));
        assertTrue(out, out.contains("logp"));
        assertTrue(out, out.contains("resonance, tautomers"));
    }

    @Test
    public void pluginHelp() throws Exception {
        String out = run(new String[] {"pka", "-h"}, false);
        assertTrue(out, out.contains("Calculator plugin: pka."));
        assertTrue(out, out.contains("--correctionlibrary"));
    }

    @Test
    public void unknownPluginName() throws Exception {
        String err = run(new String[] {"nosuchplugin", "CCO"}, true);
        assertTrue(err, err.contains("Calculation name is not found."));
    }
}
