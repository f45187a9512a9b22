/*
 * Tests 3D alignment of toluene with a moved and rotated phenol. One test expects align() to throw
 * LicenseException when isLicensed() is false. The other drives Alignment's private steps through
 * reflection. mol3D gives each SMILES 3D coordinates, pair() adds both molecules, and call()
 * invokes a private method by name and parameter types. The second test must call createFunction
 * before generating orientations. It then runs, for each orientation, add-constraints,
 * align-and-save-best and remove-constraints in that order, and reads the score and coordinates
 * afterwards.
 */
package beldetia.marvin.alignment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.struc.CTransform3D;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * 3D alignment ("3D Alignment" licence). Without a licence align() refuses; behind the check,
 * the steps align() runs for two molecules (the orientations of the pair, each aligned, the
 * best kept) superpose the common part of the shapes.
 */
public class AlignmentTest {

    private static Molecule mol3D(String smiles) throws Exception {
        Molecule m = MolImporter.importMol(smiles);
        // SMILES carries no coordinates, so clean with dimension 3 computes a 3D layout for the
        // shape comparison to work on.
        m.clean(3, null);
        return m;
    }

    private static Object call(Alignment al, String name, Class<?>[] types, Object... args)
            throws Exception {
        Method m = Alignment.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        try {
            return m.invoke(al, args);
        } catch (InvocationTargetException e) {
            // Rethrows the exception raised inside the invoked method, so a caller sees, say,
            // LicenseException itself rather than InvocationTargetException; an Error as cause
            // makes the cast throw ClassCastException.
            throw (Exception) e.getCause();
        }
    }

    private static Alignment pair() throws Exception {
        Molecule m2 = mol3D("Oc1ccccc1");
        CTransform3D t = new CTransform3D();
        // This rotation, plus the shift of (+5, -3, +2) below, places phenol away from toluene in
        // both position and orientation, so any overlap at the end comes from the alignment.
        t.setRotation(1, 1, 0, 1.2);
        m2.transform(t);
        for (int i = 0; i < m2.getAtomCount(); i++) {
            MolAtom a = m2.getAtom(i);
            a.setXYZ(a.getX() + 5, a.getY() - 3, a.getZ() + 2);
        }
        Alignment al = new Alignment();
        al.addMolecule(mol3D("Cc1ccccc1"), true, false);
        al.addMolecule(m2, true, false);
        return al;
    }

    @Test
    public void refusesWithoutLicence() throws Exception {
        Alignment al = pair();
        // With a licence present the refusal cannot be observed, so the test returns and passes.
        if (al.isLicensed()) return;
        try {
            al.align();
            fail("aligned without licence");
        } catch (LicenseException e) {
            // expected
        }
    }

    @Test
    public void superposesRingsBehindTheCheck() throws Exception {
        Alignment al = pair();
        al.createFunction();
        Orientation ori = (Orientation) call(al, "orientationGenerator",
            new Class<?>[] {AlignmentMolecule.class, AlignmentMolecule.class},
            al.getAlignmentMolecule(0), al.getAlignmentMolecule(1));
        ori.saveConformations();
        // The constraints added for an orientation are removed after its alignment, so one
        // orientation's constraints do not carry over into the next pass.
        while (ori.nextOrientation()) {
            call(al, "addConstraintsOfThisOrientation", new Class<?>[] {Orientation.class}, ori);
            call(al, "alignAndSaveTheBest", new Class<?>[0]);
            call(al, "removeConstraintsAddedByThisOrientation", new Class<?>[] {Orientation.class}, ori);
        }
        assertTrue(al.getVolumeScore() < 0);
        Molecule both = al.getAlignedMoleculesAsFragments();
        // 14 atoms: toluene's 7 at indices 0 to 6, then phenol's oxygen at 7 and its ring carbons
        // at 8 to 13.
        assertEquals(14, both.getAtomCount());
        // every ring carbon of phenol lies on one of toluene
        for (int j = 8; j < 14; j++) {
            double min = Double.MAX_VALUE;
            for (int i = 0; i < 7; i++) {
                MolAtom a = both.getAtom(i), b = both.getAtom(j);
                double dx = a.getX() - b.getX(), dy = a.getY() - b.getY(), dz = a.getZ() - b.getZ();
                min = Math.min(min, Math.sqrt(dx * dx + dy * dy + dz * dz));
            }
            // The inner loop scans all seven toluene atoms, including the methyl carbon, and takes
            // the nearest one; each phenol ring carbon must lie within 0.2 coordinate units of it.
            assertTrue("atom " + j + " " + min, min < 0.2);
        }
    }
}
