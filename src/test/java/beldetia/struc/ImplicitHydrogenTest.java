/*
 * Checks implicit hydrogen counts by importing SMILES and collecting getImplicitHcount for each
 * atom in atom order. The cases cover plain valences, charges, radicals, the higher valences of S
 * and P, and aromatic rings. The last test builds a molecule by hand and shows that, after a
 * valenceCheck, the counts follow later edits and that too many bonds set a valence error.
 */
package beldetia.struc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;

import org.junit.Test;

public class ImplicitHydrogenTest {

    /**
     * Returns the counts indexed like the atoms, in the order the SMILES writes them.
     */
    private static int[] hcounts(String smiles) throws Exception {
        Molecule m = MolImporter.importMol(smiles, "smiles");
        int[] h = new int[m.getAtomCount()];
        for (int i = 0; i < h.length; ++i) {
            h[i] = m.getAtom(i).getImplicitHcount();
        }
        return h;
    }

    @Test
    public void theValenceLeftOverIsFilledWithHydrogens() throws Exception {
        assertArrayEquals(new int[] {3, 2, 1}, hcounts("CCO"));
        assertArrayEquals(new int[] {3, 1, 0}, hcounts("CC=O"));
        // The terminal carbon of C#CC spends three bonds on the triple bond and gets one hydrogen,
        // the middle carbon none, and the methyl three.
        assertArrayEquals(new int[] {1, 0, 3}, hcounts("C#CC"));
        // Boron has valence 3, so a lone B gets three hydrogens.
        assertArrayEquals(new int[] {3}, hcounts("B"));
        assertArrayEquals(new int[] {0, 1, 0, 0}, hcounts("FC(F)F"));
    }

    @Test
    public void chargesAndRadicalsChangeTheCount() throws Exception {
        // Bracket atoms keep their written counts: four on [NH4+], one on [OH-] and none on [Cl-].
        assertArrayEquals(new int[] {4}, hcounts("[NH4+]"));
        assertArrayEquals(new int[] {1}, hcounts("[OH-]"));
        assertArrayEquals(new int[] {0}, hcounts("[Cl-]"));
        // [CH3] is a radical, so its count stays at the written three instead of being filled to
        // four.
        assertArrayEquals(new int[] {3}, hcounts("[CH3]"));
        // The positive nitrogen of the nitro group has four bond orders, one single, one double
        // and one to O-, and so has no hydrogen.
        assertArrayEquals(new int[] {3, 0, 0, 0}, hcounts("C[N+](=O)[O-]"));
    }

    @Test
    public void higherValencesAndAromaticAtoms() throws Exception {
        // Sulfur in the sulfoxide and phosphorus in the phosphine oxide take higher valences, so
        // they get no hydrogens.
        assertArrayEquals(new int[] {3, 0, 3, 0}, hcounts("CS(C)=O"));
        assertArrayEquals(new int[] {1, 0, 0, 0, 1}, hcounts("OS(=O)(=O)O"));
        assertArrayEquals(new int[] {3, 0, 3, 3, 0}, hcounts("CP(C)(C)=O"));
        assertArrayEquals(new int[] {1, 1, 1, 1, 1, 1}, hcounts("c1ccccc1"));
        // The [nH] of pyrrole keeps its written hydrogen, and each aromatic carbon has one.
        assertArrayEquals(new int[] {1, 1, 1, 1, 1}, hcounts("c1cc[nH]c1"));
    }

    /** After the first check the counts follow the edits; a new atom is counted when it is checked. */
    @Test
    public void editsUpdateTheCountAndTooManyBondsAreAnError() {
        Molecule m = new Molecule();
        MolAtom c = new MolAtom(6);
        MolAtom n = new MolAtom(7);
        m.add(c);
        m.add(n);
        MolBond cn = new MolBond(c, n, 3);
        m.add(cn);
        m.valenceCheck();
        assertEquals(1, c.getImplicitHcount());
        assertEquals(0, n.getImplicitHcount());
        m.removeBond(cn);
        // Removing the triple bond frees the valence without another valenceCheck: carbon goes
        // from 1 to 4 and nitrogen from 0 to 3.
        assertEquals(4, c.getImplicitHcount());
        assertEquals(3, n.getImplicitHcount());
        m.add(new MolBond(c, n, 3));
        c.setCharge(1);
        m.valenceCheck();
        // The positive carbon already fills its valence with the triple bond to nitrogen, so it
        // has no hydrogen.
        assertEquals(0, c.getImplicitHcount());
        assertFalse(n.hasValenceError());
        MolAtom o = new MolAtom(8);
        m.add(o);
        m.add(new MolBond(c, o, 1));
        m.valenceCheck();
        // The charged carbon now carries four bond orders, a triple plus a single, which is more
        // than it allows, so it is flagged.
        assertTrue(c.hasValenceError());
    }
}
