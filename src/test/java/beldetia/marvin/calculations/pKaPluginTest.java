package beldetia.marvin.calculations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.Test;

public class pKaPluginTest {

    /** Glycine: N, CH2, C(=O), OH. */
    private static Molecule glycine() {
        Molecule mol = new Molecule();
        int[] z = {7, 6, 6, 8, 8};
        int[] h = {2, 2, 0, 0, 1};
        MolAtom[] a = new MolAtom[z.length];
        for (int i = 0; i < z.length; i++) {
            a[i] = new MolAtom(z[i]);
            a[i].setImplicitHcount(h[i]);
            mol.add(a[i]);
        }
        mol.add(new MolBond(a[0], a[1], 1));
        mol.add(new MolBond(a[1], a[2], 1));
        mol.add(new MolBond(a[2], a[3], 2));
        mol.add(new MolBond(a[2], a[4], 1));
        return mol;
    }

    /** The calculation that runs once the license check has passed. */
    @Test
    public void groupsOfGlycine() throws Exception {
        pKaPlugin plugin = new pKaPlugin() {
            {
                mol = glycine();
            }
        };
        assertEquals(true, plugin.run());
        assertEquals(4.8, ((Double) plugin.getResult("acidic", 4)).doubleValue(), 1e-9);
        assertEquals(10.6, ((Double) plugin.getResult("basic", 0)).doubleValue(), 1e-9);
        assertTrue(Double.isNaN(((Double) plugin.getResult("acidic", 1)).doubleValue()));
        assertEquals("primary amine", plugin.getGroup("basic", 0));
    }
}
