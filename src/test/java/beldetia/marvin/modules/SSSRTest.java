/*
 * Builds all-carbon graphs from index pairs and counts the rings that getSSSR and getCSSR return.
 */
package beldetia.marvin.modules;

import static org.junit.Assert.assertEquals;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.Test;

/**
 * Ring perception through the molecule's SSSR and CSSR.
 */
public class SSSRTest {

    private static Molecule graph(int n, int[][] bonds) {
        Molecule m = new Molecule();
        MolAtom[] a = new MolAtom[n];
        for (int i = 0; i < n; i++) {
            a[i] = new MolAtom(6);
            m.add(a[i]);
        }
        for (int[] b : bonds) m.add(new MolBond(a[b[0]], a[b[1]]));
        return m;
    }

    @Test
    public void naphthaleneHasTwoSixRings() {
        // Rings 0-1-2-3-4-5 and 4-6-7-8-9-5 share bond 4-5; 11 bonds minus 10 atoms plus 1 gives
        // two smallest rings.
        Molecule m = graph(10, new int[][] {{0, 1}, {1, 2}, {2, 3}, {3, 4}, {4, 5}, {5, 0},
            {4, 6}, {6, 7}, {7, 8}, {8, 9}, {9, 5}});
        int[][] r = m.getSSSR();
        assertEquals(2, r.length);
        assertEquals(6, r[0].length);
        assertEquals(6, r[1].length);
    }

    @Test
    public void cubaneHasFiveSmallestAndSixRelevantRings() {
        // Cube: 12 bonds minus 8 atoms plus 1 gives 5 rings in the smallest set, while all six
        // four-membered faces are relevant rings.
        Molecule m = graph(8, new int[][] {{0, 1}, {1, 2}, {2, 3}, {3, 0}, {4, 5}, {5, 6}, {6, 7},
            {7, 4}, {0, 4}, {1, 5}, {2, 6}, {3, 7}});
        assertEquals(5, m.getSSSR().length);
        assertEquals(6, m.getCSSR().length);
    }
}
