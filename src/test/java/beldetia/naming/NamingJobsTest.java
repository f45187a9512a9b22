/*
 * Runs the name-to-structure jobs without a licence and checks how each one refuses. The
 * command-line converter writes the exception after each name, and the document extractor throws
 * LicenseException both for plain text and for a PDF built in memory with PDFBox. The last test
 * replaces the extractor's ex field with ExtractorRulesTest.AfterCheck so that recognition runs
 * past the check. It then checks the names, positions, structures and page number found.
 */
package beldetia.naming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.license.LicenseException;
import beldetia.marvin.io.formats.name.nameimport.document.ExtractorRulesTest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.List;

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
        // Arguments: the output format option, the input file, then the output file.
        NameToStruct.main(new String[] {"-smiles", in.getPath(), out.getPath()});
        String text = new String(Files.readAllBytes(out.toPath()), "UTF-8");
        // Each input line is echoed, followed by a tab and the exception in place of a structure.
        assertTrue(text, text.startsWith("ethane\tbeldetia.license.LicenseException"));
        assertTrue(text, text.contains("\npropan-2-ol\tbeldetia.license.LicenseException"));
        assertTrue(text, text.contains("Product name: Name to Structure"));
    }

    @Test(expected = LicenseException.class)
    public void documentExtractorRefusesOnText() throws Exception {
        DocumentExtractor ex = new DocumentExtractor(new StringReader("Then ethanol was added to the flask."));
        // The cast selects the overload that takes a progress listener, and passes none.
        ex.processPlainText((DocumentExtractor.ProgressListener) null);
        ex.getHits();
    }

    /** A one-page PDF holding the text. */
    private static ByteArrayInputStream pdf(String text) throws Exception {
        // Writes a single line of standard Helvetica at 72,700 points on one page, so any name
        // found lies on page 1.
        PDDocument doc = new PDDocument();
        PDPage page = new PDPage();
        doc.addPage(page);
        PDPageContentStream cs = new PDPageContentStream(doc, page);
        cs.beginText();
        cs.setFont(PDType1Font.HELVETICA, 12);
        cs.moveTextPositionByAmount(72, 700);
        cs.drawString(text);
        cs.endText();
        cs.close();
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        doc.save(pdf);
        doc.close();
        // The saved bytes go back as a stream, so readPDF reads from memory without a temporary
        // file.
        return new ByteArrayInputStream(pdf.toByteArray());
    }

    @Test
    public void documentExtractorReadsPdfTextAndRefuses() throws Exception {
        DocumentExtractor ex = DocumentExtractor.readPDF(pdf("Then ethanol was added."));
        try {
            ex.processPlainText((DocumentExtractor.ProgressListener) null);
            ex.getHits();
            fail("names read without a licence");
        } catch (LicenseException e) {
            assertTrue(e.getMessage().contains("Name to Structure"));
        }
        // Reading the PDF sets the page count, even though recognition was refused afterwards.
        assertEquals(1, ex.pageNum);
    }

    /**
     * Behind the check: the names of a text file and of a PDF, with their character positions
     * (from 1) and the page. A comma parts two names but stays within locants.
     */
    @Test
    public void documentExtractorFindsNamesInTextAndPdf() throws Exception {
        File in = File.createTempFile("doc", ".txt");
        in.deleteOnExit();
        FileWriter w = new FileWriter(in);
        w.write("Then ethyl acetate and\n(2-naphthol) were added to benzyl alcohol, acetone, 1,2-dichloroethane.\n");
        w.close();
        DocumentExtractor text = new DocumentExtractor(in);
        // ex is replaced before processing, so AfterCheck does the recognition.
        text.ex = new ExtractorRulesTest.AfterCheck();
        text.processPlainText();
        List<DocumentExtractor.Hit> hits = text.getHits();
        assertEquals(5, hits.size());
        assertEquals("ethyl acetate", hits.get(0).text);
        // Positions count from 1: "Then " has five characters, so "ethyl acetate" starts at 6.
        assertEquals(6, hits.get(0).position);
        assertEquals("CCOC(C)=O", hits.get(0).structure.toFormat("smiles:u"));
        assertEquals("2-naphthol", hits.get(1).text);
        // "Then ethyl acetate and" plus its line break is 23 characters and "(" is the 24th, so
        // the line break counts as one character and "2-naphthol" starts at 25.
        assertEquals(25, hits.get(1).position);
        assertEquals("benzyl alcohol", hits.get(2).text);
        assertEquals("OCc1ccccc1", hits.get(2).structure.toFormat("smiles:u"));
        assertEquals("acetone", hits.get(3).text);
        // The commas after "alcohol" and "acetone" separate names, while the comma in "1,2" stays
        // inside the name.
        assertEquals("1,2-dichloroethane", hits.get(4).text);
        assertEquals("ClCCCl", hits.get(4).structure.toFormat("smiles:u"));

        DocumentExtractor pdf = DocumentExtractor.readPDF(pdf("Then methyl propanoate was added."));
        pdf.ex = new ExtractorRulesTest.AfterCheck();
        pdf.processPlainText();
        hits = pdf.getHits();
        assertEquals(1, hits.size());
        assertEquals("methyl propanoate", hits.get(0).text);
        assertEquals("CCC(=O)OC", hits.get(0).structure.toFormat("smiles:u"));
        assertEquals(1, hits.get(0).getPageNumber());
    }
}
