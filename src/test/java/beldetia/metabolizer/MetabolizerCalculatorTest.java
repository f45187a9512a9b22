package beldetia.metabolizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/**
 * The metabolizer is licensed; these tests run the parts it calls once the check has passed:
 * the dominance of the metabolites of a substrate and the storage of a level between
 * iterations.
 */
public class MetabolizerCalculatorTest {

    private static Molecule metabolite(String smiles, String code, String speed) throws Exception {
        Molecule m = MolImporter.importMol(smiles);
        m.setProperty("Synthesis Code", code);
        m.setProperty("SPEED_CATEGORY", speed);
        return m;
    }

    @Test
    public void productionIsSharedBySpeedCategory() throws Exception {
        MetabolizerCalculator calculator = MetabolizerCalculator.getInstance();
        calculator.clear();
        Molecule substrate = MolImporter.importMol("CCO");
        Molecule fast = metabolite("CC=O", "rxn1(s):1/1", "1");
        Molecule slow = metabolite("OCCO", "rxn2(s):1/1", "0");
        calculator.calculateDominance(substrate, new Molecule[] {fast, slow});
        assertEquals(10f / 11f, Float.parseFloat(fast.getProperty("PRODUCTION")), 1e-6f);
        assertEquals(1f / 11f, Float.parseFloat(slow.getProperty("TRANSMISSIVITY")), 1e-6f);
        // the next level starts from the production of its substrate, found by synthesis code
        Molecule next = MolImporter.importMol("CC(=O)O");
        next.setProperty("Synthesis Code", "rxn3(rxn1(s):1/1):1/1");
        Molecule parent = MolImporter.importMol("CC=O");
        parent.setProperty("Synthesis Code", "rxn1(s):1/1");
        calculator.calculateDominance(parent, new Molecule[] {next});
        assertEquals(10f / 11f, Float.parseFloat(next.getProperty("PRODUCTION")), 1e-6f);
        // an ignored metabolite gets nothing, the others share all
        slow.setProperty("IGNORED", "TRUE");
        calculator.calculateDominance(substrate, new Molecule[] {fast, slow});
        assertEquals(1f, Float.parseFloat(fast.getProperty("PRODUCTION")), 1e-6f);
        assertEquals(0f, Float.parseFloat(slow.getProperty("PRODUCTION")), 0f);
    }

    @Test
    public void fileStorageHandsMetabolitesToTheNextLevel() throws Exception {
        MetabolizerTemporaryStorage storage = new MetabolizerTemporaryFileStorage();
        MetabolizerExporter exporter = storage.getExporter();
        exporter.export(metabolite("CC=O", "rxn1(s):1/1", "1"));
        exporter.export(metabolite("OCCO", "rxn2(s):1/1", "0"));
        exporter.close();
        storage.newIteration();
        MetabolizerImporter importer = storage.getImporter();
        assertEquals(2, importer.getMoleculeCount());
        List<String> codes = new ArrayList<String>();
        while (importer.hasNext()) {
            codes.add(importer.next().getProperty("Synthesis Code"));
        }
        assertEquals("[rxn1(s):1/1, rxn2(s):1/1]", codes.toString());
        storage.close();
    }

    @Test
    public void emptyFileGivesNoSubstrates() throws Exception {
        File empty = File.createTempFile("metabolizer", ".smiles");
        empty.deleteOnExit();
        MetabolizerImporter importer = new MetabolizerFileImporter(empty);
        assertFalse(importer.hasNext());
        assertEquals(0, importer.getMoleculeCount());
        importer.close();
        assertTrue(SynthesisIdSequencer.getInstance().getNextIndex(1) < SynthesisIdSequencer.getInstance().getNextIndex(1));
    }
}
