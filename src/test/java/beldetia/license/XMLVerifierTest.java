/*
 * Exercises XMLVerifier and XMLReader on small licence documents. A file with a failing or absent
 * signature yields no licences. A document of the wrong shape is refused with an exception. main
 * logs the failure together with the licensee. The last test builds licences from inline XML to
 * show that the signed text is the name-sorted list of fields and restrictions, one Name=Value
 * line each.
 */
package beldetia.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class XMLVerifierTest {

    /**
     * getResourceAsStream returns null when the resource is absent, and the stream goes straight
     * into verifyXML.
     */
    private static InputStream open(String name) {
        return XMLVerifierTest.class.getResourceAsStream(name);
    }

    private static InputStream text(String xml) throws Exception {
        // UTF-8 is named explicitly, so the bytes do not depend on the platform's default charset.
        return new ByteArrayInputStream(xml.getBytes("UTF-8"));
    }

    @Test
    public void mainReportsALicenseThatDoesNotVerify() throws Exception {
        final StringBuilder log = new StringBuilder();
        // A logging Handler that appends each record's raw message, one per line, so the test can
        // search what main logged. flush and close have nothing to release.
        Handler h = new Handler() {
            public void publish(LogRecord r) {
                log.append(r.getMessage()).append('\n');
            }
            public void flush() {
            }
            public void close() {
            }
        };
        // Attaching to the logger named after XMLVerifier catches the records logged there. The
        // handler is removed in finally, so later tests do not keep writing into this builder.
        Logger logger = Logger.getLogger(XMLVerifier.class.getName());
        logger.addHandler(h);
        try {
            XMLVerifier.main(new String[] {
                new File(XMLVerifierTest.class.getResource("bad-signature.cxl").toURI()).getPath()});
        } finally {
            logger.removeHandler(h);
        }
        assertTrue(log.toString(), log.toString().contains("License could not be verified"));
        assertTrue(log.toString(), log.toString().contains("Licensee=Test Lab"));
    }

    @Test
    public void licensesWithAWrongOrMissingSignatureAreDropped() throws Exception {
        assertEquals(0, new XMLVerifier().verifyXML(open("bad-signature.cxl")).size());
        assertEquals(0, new XMLVerifier().verifyXML(open("unsigned.cxl")).size());
    }

    @Test(expected = LicenseProcessingException.class)
    public void aFileThatIsNoLicenseFileIsRefused() throws Exception {
        // The root element here is LicenseFile with one empty License. The expected exception
        // means verifyXML rejects this document rather than returning an empty list.
        new XMLVerifier().verifyXML(text("<?xml version=\"1.0\"?><LicenseFile><License/></LicenseFile>"));
    }

    /** The signed text is the sorted list of fields and restrictions, whatever their order in the file. */
    @Test
    public void theSignedTextDoesNotDependOnTheOrderInTheFileButOnEveryValue() throws Exception {
        String a = "<BeldeTia><License><Field Name=\"Software\" Value=\"Reactor\"/>"
            + "<Field Name=\"Expiration Date\" Value=\"Never\"/>"
            + "<Restriction Name=\"Server Use\" Value=\"Allowed\"/></License></BeldeTia>";
        String b = "<BeldeTia><License><Restriction Name=\"Server Use\" Value=\"Allowed\"/>"
            + "<Field Name=\"Expiration Date\" Value=\"Never\"/>"
            + "<Field Name=\"Software\" Value=\"Reactor\"/></License></BeldeTia>";
        ArrayList<License> la = new XMLReader().readXML(text(a));
        ArrayList<License> lb = new XMLReader().readXML(text(b));
        // Worked example: a and b hold the same three entries in opposite orders. Sorted by name,
        // both give Expiration Date, Server Use, Software. Changing only the restriction's value
        // to Not Allowed changes the text, so every value is part of what is signed.
        ArrayList<License> lc = new XMLReader().readXML(text(b.replace("Allowed", "Not Allowed")));
        assertEquals("Expiration Date=Never\nServer Use=Allowed\nSoftware=Reactor\n",
                     la.get(0).getLicenseData());
        assertEquals(la.get(0).getLicenseData(), lb.get(0).getLicenseData());
        assertNotEquals(la.get(0).getLicenseData(), lc.get(0).getLicenseData());
    }
}
