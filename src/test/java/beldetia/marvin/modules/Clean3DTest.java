package beldetia.marvin.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.Test;

/**
 * The 3D clean as molconvert -3 runs it (Molecule.clean(3, options), which loads the Clean3D
 * module and the fragment fuse builder): sane bond lengths and angles in space, and the stereo
 * of the input kept.
 */
public class Clean3DTest {

    private static Molecule clean3D(String smiles) throws Exception {
        Molecule m = MolImporter.importMol(smiles);
        assertTrue(smiles, m.clean(3, null));
        assertEquals(3, m.getDim());
        return m;
    }

    @Test
    public void bondLengthsAndAnglesAreSane() throws Exception {
        // ring, chain, C=O, aromatic ring and an sp3 five-membered ring
        Molecule m = clean3D("OC(=O)[C@@H]1CCCN1Cc1ccccc1");
        double zmin = Double.MAX_VALUE, zmax = -Double.MAX_VALUE;
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            double l = CleanGeometry.length(b);
            double[] range = b.getType() == 2 ? new double[] {1.17, 1.30}
                : b.getType() == MolBond.AROMATIC ? new double[] {1.34, 1.45}
                : new double[] {1.30, 1.60};
            assertTrue("bond " + i + " " + l, l > range[0] && l < range[1]);
        }
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom c = m.getAtom(i);
            zmin = Math.min(zmin, c.getZ());
            zmax = Math.max(zmax, c.getZ());
            for (int j = 0; j < c.getBondCount(); j++) {
                for (int k = j + 1; k < c.getBondCount(); k++) {
                    double a = CleanGeometry.angle(c.getLigand(j), c, c.getLigand(k));
                    assertTrue("angle at " + i + " " + a, a > 98 && a < 128);
                }
            }
        }
        assertTrue(zmax - zmin > 1);
        assertTrue(CleanGeometry.closestNonBonded(m) > 2.3);
    }

    @Test
    public void stereoIsKept() throws Exception {
        String[] smiles = {"C[C@@H](N)C(O)=O", "C[C@H](O)CC", "OC(=O)[C@@H]1CCCN1",
            "C[C@@H]1CC[C@H](O)CC1", "C/C=C/C", "C/C=C\\CC",
            // adjacent stereo centres: the stereo check permutes the mirror image kept by the
            // duplicate filter
            "CN[C@@H](C)[C@H](C)O"};
        for (String s : smiles) {
            String before = MolImporter.importMol(s).toFormat("smiles:u");
            assertEquals(before, clean3D(s).toFormat("smiles:u"));
        }
    }
}
