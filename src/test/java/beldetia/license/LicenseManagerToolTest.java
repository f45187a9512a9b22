/*
 * Runs the licence manager tool's main with both output streams captured, against a temporary home
 * directory. That way the installed licence path under .beldetia lies in a throwaway folder. One
 * test hands it the bad-signature file and checks that nothing gets installed. The other puts that
 * file in place as the installed licence, refreshes the handler and checks the -l listing. setUp
 * and tearDown restore user.home and reset the shared handler's file to null, so no state leaks
 * between tests.
 */
package beldetia.license;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LicenseManagerToolTest {

    private String oldHome;
    private File home;

    @Before
    public void setUp() throws Exception {
        oldHome = System.getProperty("user.home");
        home = Files.createTempDirectory("lmhome").toFile();
        System.setProperty("user.home", home.getPath());
        LicenseHandler.getInstance().setLicenseFile(null);
    }

    @After
    public void tearDown() throws Exception {
        System.setProperty("user.home", oldHome);
        LicenseHandler.getInstance().setLicenseFile(null);
        // Reverse order puts each file before the directory holding it, so every folder is already
        // empty when its own delete comes.
        Files.walk(home.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
    }

    private static String path(String name) throws Exception {
        return new File(LicenseManagerToolTest.class.getResource(name).toURI()).getPath();
    }

    /** Runs licensemanager; returns what it wrote to standard output and to standard error. */
    private static String[] run(String... args) throws Exception {
        // Both streams are saved before being replaced and restored in finally, so a throwing main
        // still leaves the console intact. Index 0 of the result is standard output, index 1
        // standard error.
        PrintStream oldOut = System.out;
        PrintStream oldErr = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
        try {
            LicenseManagerTool.main(args);
        } finally {
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
        return new String[] {out.toString(), err.toString()};
    }

    @Test
    public void aFileWhoseSignatureDoesNotVerifyIsNotInstalled() throws Exception {
        String[] r = run(path("bad-signature.cxl"));
        assertTrue(r[1], r[1].contains("No license with a valid signature in"));
        assertFalse(new File(new File(home, ".beldetia"), "license.cxl").exists());
    }

    @Test
    public void theListShowsTheLicenseFileAndNoLicenseWhenNoneVerifies() throws Exception {
        File dir = new File(home, ".beldetia");
        dir.mkdirs();
        Files.copy(new File(path("bad-signature.cxl")).toPath(), new File(dir, "license.cxl").toPath());
        // refresh is called after the copy so the handler takes in the newly placed file before -l
        // runs.
        LicenseHandler.getInstance().refresh();
        String out = run("-l")[0];
        assertTrue(out, out.contains("License path: " + new File(dir, "license.cxl").getAbsolutePath()));
        assertTrue(out, out.contains("No license found."));
    }
}
