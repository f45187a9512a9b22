/*
 * Runs small sh commands through RuntimeUtils.exec and skips every test on Windows. It shows that
 * given text reaches the program's standard input and that its standard output is returned. It
 * also shows that an exit code other than the expected one raises a RuntimeException whose message
 * carries the error output.
 */
package beldetia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

public class RuntimeUtilsTest {

    @Before
    public void onlyWhereThereIsAShell() {
        Assume.assumeFalse(RuntimeUtils.isWindows());
    }

    /** As the cartridge installer gives sqlplus its password: one line on the standard input. */
    @Test
    public void theInputIsFedToTheProgramAndItsOutputReturned() throws Exception {
        String[] cmd = {"sh", "-c", "read pwd; echo \"got $pwd\""};
        assertEquals("got secret\n", RuntimeUtils.exec(cmd, "secret\n"));
    }

    @Test
    public void anUnexpectedExitCodeThrowsWithTheErrorOutput() throws Exception {
        String[] cmd = {"sh", "-c", "echo out; echo broken >&2; exit 3"};
        // With 3 as the expected exit code the call succeeds and returns only the standard output,
        // leaving out the line sent to stderr.
        assertEquals("out\n", RuntimeUtils.exec(cmd, 3));
        try {
            // This form expects exit code 0, so exit 3 throws.
            RuntimeUtils.exec(cmd);
            fail("exit code 3 was taken for 0");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("broken"));
        }
    }
}
