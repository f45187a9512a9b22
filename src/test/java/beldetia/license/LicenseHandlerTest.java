/*
 * Points the shared LicenseHandler singleton at a licence file whose signature fails, and checks
 * that every query refuses. A second test checks that a built-in grant counts only when the class
 * name passed with the product is the one it was given for. setUp sets the file before each test
 * and tearDown resets it to null, because the singleton outlives the test and other test classes
 * use it too.
 */
package beldetia.license;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LicenseHandlerTest {

    private LicenseHandler handler;

    @Before
    public void setUp() throws Exception {
        handler = LicenseHandler.getInstance();
        // getResource gives a URL, and going through a URI to a File yields a plain file-system
        // path string.
        handler.setLicenseFile(new File(getClass().getResource("bad-signature.cxl").toURI()).getPath());
    }

    @After
    public void tearDown() {
        handler.setLicenseFile(null);
    }

    @Test
    public void aLicenseWhoseSignatureDoesNotVerifyGrantsNothing() {
        assertFalse(handler.isLicensed("Marvin Beans"));
        assertTrue(handler.getLicenses("Marvin Beans", null).isEmpty());
        try {
            handler.checkLicense("Marvin Beans");
            fail("the check passed without a valid licence");
        } catch (LicenseException e) {
            // refused
        }
    }

    /** A built-in grant covers a product only inside the program it was given for. */
    @Test
    public void aBuiltInGrantHoldsOnlyInItsEnvironment() throws Exception {
        // The same product is accepted with the sketch panel's class name, and refused both with
        // no class name and with the calculator's class name.
        assertTrue(handler.isLicensed("Name to Structure", "beldetia.marvin.sketch.swing.SketchPanel"));
        assertFalse(handler.isLicensed("Name to Structure"));
        assertFalse(handler.isLicensed("Name to Structure", "beldetia.marvin.Calculator"));
        // checkLicense has to agree with isLicensed: for the refused case it signals through a
        // LicenseException rather than a return value.
        try {
            handler.checkLicense("Name to Structure", "beldetia.marvin.Calculator");
            fail("the check passed outside the environment of the grant");
        } catch (LicenseException e) {
            // refused
        }
    }
}
