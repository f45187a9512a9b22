package beldetia.naming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.license.LicenseException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.nio.file.Files;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.Test;

/**
 * The naming jobs without a licence: each one reaches the name reader, which refuses.
 */
public class NamingJobsTest {

    @Test
    public void nameToStructWritesTheRefusalForEachLine() throws Exception {
        File in = File.createTempFile("names", ".txt");
        File out = File.createTempFile("structs", ".txt");
        in.deleteOnExit();
        out.deleteOnExit();
        FileWriter w = new FileWriter(in);
        w.write("ethane\npropan-2-ol\n");
        w.close();
        NameToStruct.main(new String[] {"-smiles", in.getPath(), out.getPath()});
        String text = new String(Files.readAllBytes(out.toPath()), "UTF-8");
        assertTrue(text, text.startsWith("ethane\tbeldetia.license.LicenseException"));
        assertTrue(text, text.contains("\npropan-2-ol\tbeldetia.license.LicenseException"));
        assertTrue(text, text.contains("Product name: Name to Structure"));
    }

    @Test(expected = LicenseException.class)
    public void documentExtractorRefusesOnText() throws Exception {
        DocumentExtractor ex = new DocumentExtractor(new StringReader("Then ethanol was added to the flask."));
        ex.processPlainText((DocumentExtractor.ProgressListener) null);
        ex.getHits();
    }

    @Test
    public void documentExtractorReadsPdfTextAndRefuses() throws Exception {
        PDDocument doc = new PDDocument();
        PDPage page = new PDPage();
        doc.addPage(page);
        PDPageContentStream cs = new PDPageContentStream(doc, page);
        cs.beginText();
        cs.setFont(PDType1Font.HELVETICA, 12);
        cs.moveTextPositionByAmount(72, 700);
        cs.drawString("Then ethanol was added.");
        cs.endText();
        cs.close();
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        doc.save(pdf);
        doc.close();

        DocumentExtractor ex = DocumentExtractor.readPDF(new ByteArrayInputStream(pdf.toByteArray()));
        try {
            ex.processPlainText((DocumentExtractor.ProgressListener) null);
            ex.getHits();
            fail("names read without a licence");
        } catch (LicenseException e) {
            assertTrue(e.getMessage().contains("Name to Structure"));
        }
        assertEquals(1, ex.pageNum);
    }
}
