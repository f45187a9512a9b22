/*
 * Checks ring perception on molecules imported from SMILES. It covers the sizes of the smallest
 * set of smallest rings, ring-bond flags, the smallest ring size at each atom, and aromaticity
 * found from Kekulé forms by aromatize().
 */
package beldetia.struc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import beldetia.formats.MolImporter;

import org.junit.Test;

public class RingPerceptionTest {

    private static Molecule mol(String smiles) throws Exception {
        return MolImporter.importMol(smiles, "smiles");
    }

    /**
     * Sorting the sizes makes each comparison independent of the order in which getSSSR lists the
     * rings.
     */
    private static int[] ringSizes(Molecule m) {
        int[][] sssr = m.getSSSR();
        int[] sizes = new int[sssr.length];
        for (int i = 0; i < sssr.length; ++i) {
            sizes[i] = sssr[i].length;
        }
        Arrays.sort(sizes);
        return sizes;
    }

    @Test
    public void theSmallestSetOfSmallestRings() throws Exception {
        assertArrayEquals(new int[0], ringSizes(mol("CCCCCC")));
        assertArrayEquals(new int[] {5, 5}, ringSizes(mol("C1CC2CCC1C2")));         // norbornane
        assertArrayEquals(new int[] {6, 6}, ringSizes(mol("c1ccc2ccccc2c1")));     // naphthalene
        assertArrayEquals(new int[] {4, 5}, ringSizes(mol("C1CCC2(C1)CCC2")));      // spiro[3.4]octane
        // Cubane has six faces, but the SSSR holds bonds minus atoms plus one rings: 12 − 8 + 1 =
        // 5.
        assertArrayEquals(new int[] {4, 4, 4, 4, 4}, ringSizes(mol("C12C3C4C1C5C2C3C45"))); // cubane
    }

    @Test
    public void ringBondsAndSmallestRingOfEachAtom() throws Exception {
        Molecule m = mol("CC1CCC2CC12");   // methylbicyclo[3.1.0]hexane
        // Bond 0 attaches the methyl and is the only bond outside the rings.
        assertFalse(m.isRingBond(0));
        for (int i = 1; i < m.getBondCount(); ++i) {
            assertTrue("bond " + i, m.isRingBond(i));
        }
        int[] smallest = m.getSmallestRingSizeForIdx();
        assertEquals(0, smallest[0]);
        assertEquals(5, smallest[2]);
        // Atom 6 lies in both the five- and the three-membered ring, and the smaller size is the
        // one kept.
        assertEquals(3, smallest[5]);
        assertEquals(3, smallest[6]);
    }

    @Test
    public void aromaticRingsAreFoundInKekuleForms() throws Exception {
        Molecule m = mol("C1=CC=CC=C1CC1CCCCC1");
        // The Kekulé benzene ring is aromatized, while the cyclohexane ring stays among the
        // non-aromatic rings.
        m.aromatize();
        assertEquals(1, m.getAromrings().length);
        assertEquals(6, m.getAromrings()[0].length);
        assertEquals(1, m.getNonAromrings().length);
        assertEquals(1, aromatized("C1=CC=NC=C1"));   // pyridine
        // Cyclopentadiene has an sp3 carbon in its ring and is not aromatized.
        assertEquals(0, aromatized("C1=CCC=C1"));     // cyclopentadiene
    }

    private static int aromatized(String smiles) throws Exception {
        Molecule m = mol(smiles);
        m.aromatize();
        return m.getAromrings().length;
    }
}
