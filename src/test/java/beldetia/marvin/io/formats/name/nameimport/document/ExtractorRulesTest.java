package beldetia.marvin.io.formats.name.nameimport.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import beldetia.marvin.io.formats.name.nameimport.IUPACNameReader;
import beldetia.marvin.io.formats.name.nameimport.NameToStructureTest;
import beldetia.marvin.io.formats.name.nameimport.UnknownTokenException;
import beldetia.naming.NameFormatException;
import beldetia.naming.NamePrefixException;
import beldetia.struc.Molecule;

import java.io.StringReader;

import org.junit.Test;

/**
 * The text rules the document extractor applies before a word is read as a name.
 */
public class ExtractorRulesTest {

    /**
     * The extractor as the document job runs it once the licence check has passed: the words are
     * read by the name converters in prefix mode, and a failure leaves the prefix understood.
     */
    public static class AfterCheck extends Extractor {

        public AfterCheck() {
            super(1000, false, true);
        }

        @Override
        Molecule importName(String word) {
            IUPACNameReader.setDataMiningMode(true);
            try {
                return NameToStructureTest.importAfterCheck(word);
            } catch (NamePrefixException e) {
                lastPrefixParsed = e.getParsed();
            } catch (UnknownTokenException e) {
                lastPrefixParsed = e.getPrefix();
            } catch (NameFormatException e) {
                // not a name
            } finally {
                IUPACNameReader.setDataMiningMode(false);
            }
            return null;
        }
    }

    /** A word is cut at ";" and "/", and each part keeps its own position. */
    @Test
    public void namesAreSplitAtSemicolonsAndSlashes() {
        AfterCheck ex = new AfterCheck();
        ex.putWord("ethanol/propan-2-ol;", 10);
        ex.processAll();
        assertEquals(2, ex.hits.size());
        Extractor.Hit first = (Extractor.Hit) ex.hits.get(0);
        Extractor.Hit second = (Extractor.Hit) ex.hits.get(1);
        assertEquals("ethanol", first.name);
        assertEquals(10, first.value);
        assertEquals("propan-2-ol", second.name);
        assertEquals(18, second.value);
        assertEquals("CC(C)O", second.molecule.toFormat("smiles:u"));
    }

    /**
     * Running text without positions: a comma parts two names but stays within locants, and the
     * words of a name stand one space apart.
     */
    @Test
    public void namesOfRunningTextAreSplitAtCommas() throws Exception {
        AfterCheck ex = new AfterCheck();
        ex.extract(new StringReader("Then benzyl alcohol, acetone and\nN,N-dimethylformamide, 1,2-dichloroethane."));
        assertEquals(4, ex.hits.size());
        assertEquals("benzyl alcohol", ((Extractor.Hit) ex.hits.get(0)).name);
        assertEquals("OCc1ccccc1", ((Extractor.Hit) ex.hits.get(0)).molecule.toFormat("smiles:u"));
        assertEquals("acetone", ((Extractor.Hit) ex.hits.get(1)).name);
        assertEquals("N,N-dimethylformamide", ((Extractor.Hit) ex.hits.get(2)).name);
        assertEquals("1,2-dichloroethane", ((Extractor.Hit) ex.hits.get(3)).name);
    }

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
