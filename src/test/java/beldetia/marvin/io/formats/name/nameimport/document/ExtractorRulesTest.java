package beldetia.marvin.io.formats.name.nameimport.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;

import org.junit.Test;

/**
 * The text rules the document extractor applies before a word is read as a name.
 */
public class ExtractorRulesTest {

    @Test
    public void wordsAndTheirPositions() throws Exception {
        WordReader r = new WordReader(new StringReader("Then ethanol\nand propan-2-ol."));
        assertEquals("Then", r.readWord());
        assertEquals("ethanol", r.readWord());
        // positions count from 1
        assertEquals(6, r.getWordStart());
        assertEquals("and", r.readWord());
        assertEquals("propan-2-ol.", r.readWord());
        assertEquals(2, r.getLine());
        assertNull(r.readWord());
    }

    @Test
    public void punctuationAndEnclosingBracketsAreTrimmed() {
        assertEquals("ethanol", Extractor.trimWord("ethanol,"));
        assertEquals("propan-2-ol", Extractor.trimWord("(propan-2-ol)."));
        assertEquals("ethanol", Extractor.trimWord("\"ethanol\"."));
        assertEquals("ethanol", Extractor.trimWord("ethanol;"));
        // a bracket that belongs to the name stays
        assertEquals("2-(chloro)ethanol", Extractor.trimWord("2-(chloro)ethanol"));
    }

    @Test
    public void ocrMisreadingsAreCorrectedStageByStage() {
        assertEquals("2-methylbutane", Extractor.correctOCRerrors("2-methyIbutane"));
        assertEquals("1-chloropropane", Extractor.correctOCRerrors("l-chloropropane"));
        assertEquals("1H-pyrrole", Extractor.correctOCRerrors("lH-pyrrole"));
        // "rn" for "m" only in the second stage, which is tried when the first failed
        assertEquals("2-methylbutane", Extractor.correctOCRerrorsStage2("2-rnethylbutane"));
        assertEquals("2-rnethylbutane", Extractor.correctOCRerrors("2-rnethylbutane"));
        assertEquals("2-chloro-5-methylhexane", Extractor.correctOCRerrorsStage3("2-chloro-S-methylhexane"));
    }
}
