package beldetia.marvin.calculations;

import static org.junit.Assert.assertEquals;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.Test;

public class TautomerizationPluginTest {

    /**
     * 2-hydroxypyridine (pyridone = false) or 2-pyridone (pyridone = true): O, then the ring
     * C2 N1 C6 C5 C4 C3.
     */
    private static Molecule pyridinol(boolean pyridone) {
        Molecule mol = new Molecule();
        int[] z = {8, 6, 7, 6, 6, 6, 6};
        int[] h = pyridone ? new int[] {0, 0, 1, 1, 1, 1, 1} : new int[] {1, 0, 0, 1, 1, 1, 1};
        MolAtom[] a = new MolAtom[z.length];
        for (int i = 0; i < z.length; i++) {
            a[i] = new MolAtom(z[i]);
            a[i].setImplicitHcount(h[i]);
            mol.add(a[i]);
        }
        int[] ring = pyridone ? new int[] {1, 1, 2, 1, 2, 1} : new int[] {2, 1, 2, 1, 2, 1};
        mol.add(new MolBond(a[0], a[1], pyridone ? 2 : 1));
        for (int i = 0; i < 6; i++) {
            mol.add(new MolBond(a[1 + i], a[1 + (i + 1) % 6], ring[i]));
        }
        return mol;
    }

    private static Molecule generic(Molecule m) throws Exception {
        TautomerizationPlugin plugin = new TautomerizationPlugin() {
            {
                mol = m;
            }
        };
        plugin.setTakeGenericTautomer(true);
        assertEquals(true, plugin.run());
        assertEquals(1, plugin.getStructureCount());
        return plugin.getStructure(0);
    }

    /** The calculation that runs once the license check has passed. */
    @Test
    public void bothTautomersGiveTheSameGenericTautomer() throws Exception {
        Molecule g1 = generic(pyridinol(false));
        Molecule g2 = generic(pyridinol(true));
        for (int i = 0; i < g1.getAtomCount(); i++) {
            assertEquals(g1.getAtom(i).getImplicitHcount(), g2.getAtom(i).getImplicitHcount());
        }
        for (int b = 0; b < g1.getBondCount(); b++) {
            assertEquals(g1.getBond(b).getType(), g2.getBond(b).getType());
        }
        // the C-O bond is single in one tautomer and double in the other
        assertEquals(MolBond.SINGLE_OR_DOUBLE, g1.getBond(0).getType());
    }
}
