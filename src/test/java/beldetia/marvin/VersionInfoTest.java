/*
 * Captures what VersionInfo.main prints and checks that it names the Marvin version and a build
 * date starting with 20.
 */
package beldetia.marvin;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class VersionInfoTest {

    @Test
    public void mainPrintsTheBuiltVersionAndDate() {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            VersionInfo.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        String out = buf.toString();
        // Only the first two digits after "build: " are matched, so the check does not depend on
        // the exact build date.
        assertTrue(out, out.contains("Marvin version: 1.0-SNAPSHOT (build: 20"));
    }
}
