/*
 * Runs MCES on small hand-built graphs by calling setMolecules, then search, then reading the
 * mappings. The atom and bond mappings are indexed by the first molecule's atoms and bonds and
 * hold the second molecule's indexes, with negative entries where there is no partner. The tests
 * check counts and consistency, and show that a search can be repeated on the same object after an
 * option changes.
 */
package beldetia.marvin.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.Test;

/**
 * Maximum common edge substructure: bonds between mapped atoms are left out when the other
 * molecule lacks them, and the mappings are consistent.
 */
public class MCESTest {

    /**
     * Atoms carry only atomic numbers and no coordinates; bonds are index pairs into atno.
     */
    private static Molecule graph(int[] atno, int[][] bonds) {
        Molecule m = new Molecule();
        MolAtom[] a = new MolAtom[atno.length];
        for (int i = 0; i < atno.length; i++) {
            a[i] = new MolAtom(atno[i]);
            m.add(a[i]);
        }
        for (int[] b : bonds) m.add(new MolBond(a[b[0]], a[b[1]]));
        return m;
    }

    @Test
    public void hexaneInCyclohexaneKeepsFiveBonds() {
        Molecule hexane = graph(new int[] {6, 6, 6, 6, 6, 6},
            new int[][] {{0, 1}, {1, 2}, {2, 3}, {3, 4}, {4, 5}});
        Molecule ring = graph(new int[] {6, 6, 6, 6, 6, 6},
            new int[][] {{0, 1}, {1, 2}, {2, 3}, {3, 4}, {4, 5}, {5, 0}});
        MCES s = new MCES();
        // The ring goes first, so its six bonds index the bond mapping and one of them finds no
        // partner among hexane's five.
        s.setMolecules(ring, hexane);
        assertTrue(s.search());
        assertEquals(6, s.getMatchedAtomCount());
        assertEquals(5, s.getMatchedBondCount());
        int[] am = s.getAtomMapping();
        int[] bm = s.getBondMapping();
        // Each mapped bond must join the images of its own two atoms, in either orientation.
        for (int b = 0; b < bm.length; b++) {
            if (bm[b] < 0) continue;
            MolBond qb = ring.getBond(b);
            MolBond tb = hexane.getBond(bm[b]);
            int x = am[ring.indexOf(qb.getAtom1())];
            int y = am[ring.indexOf(qb.getAtom2())];
            int u = hexane.indexOf(tb.getAtom1());
            int v = hexane.indexOf(tb.getAtom2());
            assertTrue((x == u && y == v) || (x == v && y == u));
        }
    }

    @Test
    public void atomTypesAndComponentSize() {
        // ethanol against propane: only the C-C bond is common
        Molecule ethanol = graph(new int[] {6, 6, 8}, new int[][] {{0, 1}, {1, 2}});
        Molecule propane = graph(new int[] {6, 6, 6}, new int[][] {{0, 1}, {1, 2}});
        MCES s = new MCES();
        s.setMinComponentSize(2);
        s.setMolecules(ethanol, propane);
        assertTrue(s.search());
        // With atom types matched, ethanol's oxygen at index 2 has no partner, so only the C-C
        // bond counts.
        assertEquals(-1, s.getAtomMapping()[2]);
        assertEquals(1, s.getMatchedBondCount());
        // Searching again with atom types ignored lets the oxygen map to a carbon, so both bonds
        // match.
        s.setAtomTypeMatch(false);
        s.search();
        assertEquals(2, s.getMatchedBondCount());
    }
}
