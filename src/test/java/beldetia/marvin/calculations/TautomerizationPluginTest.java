package beldetia.marvin.calculations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Properties;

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

    /** One result structure of the option ("generic" or "canonical"), past the license check. */
    private static Molecule one(final Molecule m, String option) throws Exception {
        TautomerizationPlugin plugin = new TautomerizationPlugin() {
            {
                mol = m;
            }
        };
        Properties p = new Properties();
        p.setProperty(option, "true");
        plugin.setParameters(p);
        assertEquals(true, plugin.run());
        assertEquals(1, plugin.getStructureCount());
        return plugin.getStructure(0);
    }

    private static void assertSameStructure(Molecule m1, Molecule m2) {
        for (int i = 0; i < m1.getAtomCount(); i++) {
            assertEquals(m1.getAtom(i).getImplicitHcount(), m2.getAtom(i).getImplicitHcount());
        }
        for (int b = 0; b < m1.getBondCount(); b++) {
            assertEquals(m1.getBond(b).getType(), m2.getBond(b).getType());
        }
    }

    /** The calculation that runs once the license check has passed. */
    @Test
    public void bothTautomersGiveTheSameGenericTautomer() throws Exception {
        Molecule g1 = one(pyridinol(false), "generic");
        assertSameStructure(g1, one(pyridinol(true), "generic"));
        // the C-O bond is single in one tautomer and double in the other
        assertEquals(MolBond.SINGLE_OR_DOUBLE, g1.getBond(0).getType());
    }

    @Test
    public void bothTautomersGiveTheSameCanonicalTautomer() throws Exception {
        Molecule c1 = one(pyridinol(false), "canonical");
        assertSameStructure(c1, one(pyridinol(true), "canonical"));
        assertTrue(c1.getBond(0).getType() == 1 || c1.getBond(0).getType() == 2);
    }
}
