package beldetia.marvin.paint.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import org.junit.Test;

/**
 * Which atoms of ethanol (CH3-CH2-OH) get a label, and how many hydrogens it shows, at each
 * implicit hydrogen level and carbon visibility.
 */
public class AtomLabellerTest {

    /** Returns the labels of the atoms, e.g. "- - OH1": "-" for no label. */
    private static String labels(Molecule mol, String implicitH, String cv) {
        MolPainterCommon common = new MolPainterCommon();
        common.setImplicitH(implicitH);
        common.setCarbonVisibility(cv);
        AtomLabeller l = new AtomLabeller(common);
        l.setMol(mol);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            MolAtom a = mol.getAtom(i);
            if (sb.length() > 0) {
                sb.append(' ');
            }
            if (l.isSymbolVisible(a)) {
                sb.append(l.getSymbol(a)).append("H").append(l.getShownHcount(a));
            } else {
                sb.append('-');
            }
        }
        return sb.toString();
    }

    @Test
    public void implicitHydrogenLevels() throws Exception {
        Molecule mol = MolImporter.importMol("CCO");
        assertEquals("- - OH0", labels(mol, "off", "inChain"));
        assertEquals("- - OH1", labels(mol, "hetero", "inChain"));
        // the terminal carbon shows its hydrogens, the one in the chain does not
        assertEquals("CH3 - OH1", labels(mol, "heteroterm", "inChain"));
        assertEquals("CH3 CH2 OH1", labels(mol, "all", "inChain"));
        // carbons hidden: their hydrogens are not shown either
        assertEquals("- - OH1", labels(mol, "all", "off"));
        assertEquals("CH3 CH0 OH1", labels(mol, "heteroterm", "on"));
    }

    @Test
    public void chargedCarbonIsLabelled() throws Exception {
        Molecule mol = MolImporter.importMol("C[CH2+]");
        AtomLabeller l = new AtomLabeller(new MolPainterCommon());
        l.setMol(mol);
        assertTrue(l.isSymbolVisible(mol.getAtom(1)));
        assertEquals("+", l.getChargeLabel(mol.getAtom(1)));
        assertFalse(new AtomLabeller(new MolPainterCommon()).isSymbolVisible(MolImporter.importMol("CCC").getAtom(1)));
    }
}
