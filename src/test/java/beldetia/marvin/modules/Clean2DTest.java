package beldetia.marvin.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.Test;

/**
 * The 2D clean as molconvert runs it on SMILES input (Molecule.clean(2, options), which loads
 * the Clean2D module): even bond lengths, no overlaps, and the stereo of the input kept as
 * wedges and double bond geometry.
 */
public class Clean2DTest {

    private static Molecule clean2D(String smiles) throws Exception {
        Molecule m = MolImporter.importMol(smiles);
        assertTrue(smiles, m.clean(2, null));
        return m;
    }

    @Test
    public void ringsChainsAndHeteroatomsGetEvenBondsWithoutOverlaps() throws Exception {
        String[] smiles = {"CC(C)Cc1ccc(cc1)C(C)C(O)=O", "CC(=O)Oc1ccccc1C(O)=O",
            "CN1C=NC2=C1C(=O)N(C(=O)N2C)C", "Cc1cc(C)c(C)c(C)c1C"};
        for (String s : smiles) {
            Molecule m = clean2D(s);
            assertEquals(s, 2, m.getDim());
            double first = CleanGeometry.length(m.getBond(0));
            for (int i = 0; i < m.getBondCount(); i++) {
                MolBond b = m.getBond(i);
                assertEquals(s + " bond " + i, first, CleanGeometry.length(b), 0.01 * first);
                assertEquals(0, b.getAtom1().getZ(), 1e-9);
            }
            assertTrue(s + " overlap", CleanGeometry.closestNonBonded(m) > 0.8 * first);
        }
    }

    /** Centres get wedges that give back their parity; double bonds keep cis or trans. */
    @Test
    public void stereoIsKept() throws Exception {
        String[] smiles = {"C[C@@H](N)C(O)=O", "C[C@H](N)C(O)=O", "C[C@@H]1CC[C@H](O)CC1",
            "C/C=C/CO", "C/C=C\\CO"};
        for (String s : smiles) {
            String before = MolImporter.importMol(s).toFormat("smiles:u");
            Molecule m = clean2D(s);
            assertEquals(before, m.toFormat("smiles:u"));
        }
        Molecule ala = clean2D("C[C@@H](N)C(O)=O");
        int wedges = 0;
        for (int i = 0; i < ala.getBondCount(); i++) {
            if ((ala.getBond(i).getFlags() & MolBond.STEREO1_MASK) != 0) wedges++;
        }
        assertEquals(1, wedges);
        MolAtom centre = ala.getAtom(1);
        assertEquals(MolAtom.PARITY_ODD, ala.getParity(ala.indexOf(centre)));
    }
}
