package beldetia.marvin.paint.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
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

    /** L-alanine drawn with a wedge from the stereo centre to the methyl. */
    private static final String L_ALANINE =
            "\n  test\n\n"
            + "  6  5  0  0  1  0            999 V2000\n"
            + "    1.4650    2.6067    0.0000 N   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    2.2000    1.3337    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    3.7400    1.3337    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    1.4300    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    2.0400   -1.0566    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    0.0000    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "  1  2  1  0  0  0  0\n  2  3  1  1  0  0  0\n  2  4  1  0  0  0  0\n"
            + "  4  5  2  0  0  0  0\n  4  6  1  0  0  0  0\n"
            + "M  END\n";

    @Test
    public void chiralityLabels() throws Exception {
        Molecule mol = MolImporter.importMol(L_ALANINE);
        MolPainterCommon common = new MolPainterCommon();
        AtomLabeller l = new AtomLabeller(common);
        l.setMol(mol);
        MolAtom centre = mol.getAtom(1);
        assertEquals(null, l.getExtraLabel(centre, 1));
        common.setChiralitySupport(2);
        assertEquals("(S)", l.getExtraLabel(centre, 1));
        assertEquals(null, l.getExtraLabel(mol.getAtom(2), 2));
        // "selected": only the selected centres are labelled
        common.setChiralitySupport(1);
        assertEquals(null, l.getExtraLabel(centre, 1));
        centre.setSelected(true);
        assertEquals("(S)", l.getExtraLabel(centre, 1));
        // the wedge turned into a hashed bond gives the other centre
        mol.getBond(1).setFlags(MolBond.DOWN, MolBond.STEREO1_MASK);
        common.setChiralitySupport(2);
        l.setMol(mol);
        assertEquals("(R)", l.getExtraLabel(centre, 1));
    }
}
