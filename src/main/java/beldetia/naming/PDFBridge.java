package beldetia.naming;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.util.PDFTextStripper;

class PDFBridge {


    static DocumentExtractor readPDF(InputStream in) throws IOException {

        PDFParser parser = new PDFParser(in);
        parser.parse();

        PDDocument pdDocument = parser.getPDDocument();

        // This subclass overrides only startPage, to put a page marker before each page's text.
        PDFTextStripper pdfTextStripper = new PDFTextStripper() {
            @Override
            protected void startPage(PDPage page) {
                // Mark the start of a new page.
                // The page number will be retrieved from the parsed file.
                try {
                    // Spaces around the marker make the word reader see it as a separate word.
                    // DocumentExtractor.process then parses the page number out of it.
                    writeString(" <<PAGE" + getCurrentPageNo() + ">> ");
                } catch (IOException e) {
                    // This should not happen, because the output is a StringWriter.
                    throw new RuntimeException("Should not happen, the output is a StringWriter", e);
                }
            }
        };
        String pdfText = pdfTextStripper.getText(pdDocument);

        // All text is already in a String at this point, so the document can be closed before
        // extraction starts.
        pdDocument.close();

        StringReader r = new StringReader(pdfText);
        return new DocumentExtractor(r);
    }

}
