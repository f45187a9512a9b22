/*
 * Static helpers that the clean tests use to measure Euclidean bond lengths, bond angles in
 * degrees, and the closest pair of non-hydrogen atoms that are neither bonded nor linked through a
 * common neighbour.
 */
package beldetia.marvin.modules;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/** Measures on cleaned coordinates: bond lengths, bond angles and the closest non-bonded pair. */
final class CleanGeometry {

    private CleanGeometry() {
    }

    static double length(MolBond b) {
        return dist(b.getAtom1(), b.getAtom2());
    }

    static double dist(MolAtom a, MolAtom b) {
        double dx = a.getX() - b.getX(), dy = a.getY() - b.getY(), dz = a.getZ() - b.getZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Angle a-c-b in degrees. */
    static double angle(MolAtom a, MolAtom c, MolAtom b) {
        double[] u = {a.getX() - c.getX(), a.getY() - c.getY(), a.getZ() - c.getZ()};
        double[] v = {b.getX() - c.getX(), b.getY() - c.getY(), b.getZ() - c.getZ()};
        double d = u[0] * v[0] + u[1] * v[1] + u[2] * v[2];
        // The cosine is the dot product over the product of the arm lengths, so both arms need a
        // nonzero length.
        return Math.toDegrees(Math.acos(d / Math.sqrt((u[0] * u[0] + u[1] * u[1] + u[2] * u[2])
            * (v[0] * v[0] + v[1] * v[1] + v[2] * v[2]))));
    }

    /** The smallest distance of two atoms that are neither bonded nor share a neighbour. */
    static double closestNonBonded(Molecule m) {
        double min = Double.MAX_VALUE;
        for (int i = 0; i < m.getAtomCount(); i++) {
            for (int j = i + 1; j < m.getAtomCount(); j++) {
                MolAtom a = m.getAtom(i), b = m.getAtom(j);
                // Hydrogens, bonded pairs and 1,3 pairs are skipped, so only pairs three or more
                // bonds apart, or in separate fragments, count.
                if (a.getAtno() == 1 || b.getAtno() == 1 || a.isBoundTo(b) || shareNeighbour(a, b)) {
                    continue;
                }
                min = Math.min(min, dist(a, b));
            }
        }
        // Stays Double.MAX_VALUE when no pair qualifies.
        return min;
    }

    private static boolean shareNeighbour(MolAtom a, MolAtom b) {
        for (int k = 0; k < a.getBondCount(); k++) {
            // A ligand of a that is also bound to b is the shared neighbour in a-x-b.
            if (a.getLigand(k).isBoundTo(b)) {
                return true;
            }
        }
        return false;
    }
}
