/*
 * Applies CTransform3D to single points and to a molecule: rotations about an axis, translations,
 * their product through mul, inversion, and rotation about a set centre, each compared within
 * 1e-9. The last test writes matrix entries directly, first to turn a wedged drawing over and then
 * to mirror it. It then compares the wedge flags, coordinates and stereocentre parity with those
 * of the original.
 */
package beldetia.struc;

import static org.junit.Assert.assertEquals;

import beldetia.formats.MolImporter;

import org.junit.Test;

public class CTransform3DTest {

    /**
     * The 1e-9 tolerance absorbs the rounding left by cosines and sines of angles such as π/2.
     */
    private static void assertPoint(double x, double y, double z, DPoint3 p) {
        assertEquals(x, p.x, 1e-9);
        assertEquals(y, p.y, 1e-9);
        assertEquals(z, p.z, 1e-9);
    }

    @Test
    public void rotationsTranslationsAndTheirProduct() {
        CTransform3D r = new CTransform3D();
        // A quarter turn about the z axis; the axis vector (0, 0, 2) need not be of unit length,
        // since (1, 0, 0) still lands on (0, 1, 0).
        r.setRotation(0, 0, 2, Math.PI / 2);
        DPoint3 p = new DPoint3(1, 0, 0);
        r.transform(p);
        assertPoint(0, 1, 0, p);

        CTransform3D t = new CTransform3D();
        t.setTranslation(1, 2, 3);
        CTransform3D rt = new CTransform3D(r);
        rt.mul(t);                       // translate first, then rotate
        p = new DPoint3(0, 0, 0);
        rt.transform(p);
        // The origin is first moved to (1, 2, 3), then the quarter turn maps (x, y, z) to (-y, x,
        // z), giving (-2, 1, 3).
        assertPoint(-2, 1, 3, p);

        rt.invert();
        rt.transform(p);
        // The inverse undoes both steps, bringing (-2, 1, 3) back to the origin.
        assertPoint(0, 0, 0, p);
    }

    @Test
    public void aRotationAboutACenterKeepsTheCenter() {
        CTransform3D r = new CTransform3D();
        r.setRotation(1, 1, 1, 2 * Math.PI / 3);   // cycles the axes
        r.setRotationCenter(new DPoint3(1, 1, 1));
        DPoint3 c = new DPoint3(1, 1, 1);
        r.transform(c);
        // With the centre set, the axis passes through (1, 1, 1), so the centre is a fixed point.
        assertPoint(1, 1, 1, c);
        DPoint3 p = new DPoint3(2, 1, 1);
        r.transform(p);
        // (2, 1, 1) lies one unit along x from the centre, and cycling the axes turns that offset
        // into one unit along y, giving (1, 2, 1).
        assertPoint(1, 2, 1, p);
    }

    /**
     * Molfile of a carbon bonded to F, Cl, Br and I, all in the z = 0 plane; only the bond to Cl
     * carries a wedge, which makes the carbon a stereocentre.
     */
    private static final String CHIRAL =
        "\n  test\n\n  5  4  0  0  0  0            999 V2000\n"
        + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    0.0000    1.5000    0.0000 F   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    1.3000   -0.7500    0.0000 Cl  0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "   -1.3000   -0.7500    0.0000 Br  0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    0.0000   -1.5000    0.0000 I   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "  1  2  1  0  0  0  0\n  1  3  1  1  0  0  0\n  1  4  1  0  0  0  0\n"
        + "  1  5  1  0  0  0  0\nM  END\n";

    /** Turning a drawing over swaps its wedges and keeps the configuration; a mirror inverts it. */
    @Test
    public void turningOverKeepsAndMirroringInvertsTheConfiguration() throws Exception {
        Molecule m = MolImporter.importMol(CHIRAL);
        int parity = m.getParity(0);
        assertEquals(MolBond.UP, m.getBond(1).getFlags() & MolBond.STEREO1_MASK);

        Molecule over = m.cloneMolecule();
        CTransform3D flip = new CTransform3D();
        // Negating y and z is a half turn about the x axis, a proper rotation; F moves from (0,
        // 1.5) to (0, -1.5).
        flip.m11 = -1;
        flip.m22 = -1;
        over.transform(flip);
        // After turning over, the wedge points below the plane, so its flag becomes DOWN while the
        // parity stays the same.
        assertEquals(MolBond.DOWN, over.getBond(1).getFlags() & MolBond.STEREO1_MASK);
        assertPoint(0, -1.5, 0, over.getAtom(1).getLocation());
        assertEquals(parity, over.getParity(0));

        Molecule mirror = m.cloneMolecule();
        CTransform3D mir = new CTransform3D();
        // Negating x alone is a reflection: the coordinates are mirrored while the wedge stays UP.
        mir.m00 = -1;
        mirror.transform(mir);
        assertEquals(MolBond.UP, mirror.getBond(1).getFlags() & MolBond.STEREO1_MASK);
        // 3 - parity maps parity 1 to 2 and 2 to 1, the inverted configuration.
        assertEquals(3 - parity, mirror.getParity(0));
    }
}
