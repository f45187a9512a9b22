package beldetia.marvin.modelling.edit;

import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.util.Vector;

/**
 * Moves a structure rigidly so that its chosen atoms come onto chosen atoms of another
 * structure (least squares: Kabsch/Horn superposition; in the plane if every atom involved
 * lies in the z = 0 plane).
 */
public class DirectedMerge {

    private DirectedMerge() {
    }

    /**
     * Moves (rotates and translates) all atoms of the second structure so that the second
     * atom of each pair gets as close as possible to the first atom of the pair.
     *
     * @param first the fixed structure
     * @param second the structure to move
     * @param assignments atom pairs: [0] of the fixed, [1] of the moved structure
     * @return the root mean square distance of the pairs after the move
     */
    public static double align(MoleculeGraph first, MoleculeGraph second, Vector<MolAtom[]> assignments) {
        int n = assignments.size();
        if (n == 0) return 0;
        double[][] p = new double[n][]; // targets
        double[][] q = new double[n][]; // moved
        boolean planar = true;
        for (int i = 0; i < n; i++) {
            MolAtom a = assignments.get(i)[0];
            MolAtom b = assignments.get(i)[1];
            p[i] = new double[] {a.getX(), a.getY(), a.getZ()};
            q[i] = new double[] {b.getX(), b.getY(), b.getZ()};
            if (p[i][2] != 0 || q[i][2] != 0) planar = false;
        }
        for (int i = 0; i < second.getAtomCount() && planar; i++) {
            if (second.getAtom(i).getZ() != 0) planar = false;
        }
        double[] pc = centre(p);
        double[] qc = centre(q);
        double[][] rot = planar ? planarRotation(p, q, pc, qc) : spatialRotation(p, q, pc, qc);
        for (int i = 0; i < second.getAtomCount(); i++) {
            MolAtom a = second.getAtom(i);
            double[] x = {a.getX() - qc[0], a.getY() - qc[1], a.getZ() - qc[2]};
            double[] y = new double[3];
            for (int r = 0; r < 3; r++) y[r] = rot[r][0] * x[0] + rot[r][1] * x[1] + rot[r][2] * x[2] + pc[r];
            a.setXYZ(y[0], y[1], y[2]);
        }
        double s = 0;
        for (int i = 0; i < n; i++) {
            MolAtom a = assignments.get(i)[0];
            MolAtom b = assignments.get(i)[1];
            double dx = a.getX() - b.getX();
            double dy = a.getY() - b.getY();
            double dz = a.getZ() - b.getZ();
            s += dx * dx + dy * dy + dz * dz;
        }
        return Math.sqrt(s / n);
    }

    private static double[] centre(double[][] p) {
        double[] c = new double[3];
        for (double[] x : p) for (int k = 0; k < 3; k++) c[k] += x[k] / p.length;
        return c;
    }

    /** The rotation about z best turning the centred q onto the centred p. */
    private static double[][] planarRotation(double[][] p, double[][] q, double[] pc, double[] qc) {
        double sxx = 0;
        double sxy = 0;
        for (int i = 0; i < p.length; i++) {
            double px = p[i][0] - pc[0];
            double py = p[i][1] - pc[1];
            double qx = q[i][0] - qc[0];
            double qy = q[i][1] - qc[1];
            sxx += qx * px + qy * py;
            sxy += qx * py - qy * px;
        }
        double t = Math.atan2(sxy, sxx);
        double c = Math.cos(t);
        double s = Math.sin(t);
        return new double[][] {{c, -s, 0}, {s, c, 0}, {0, 0, 1}};
    }

    /** The rotation best turning the centred q onto the centred p (Horn's quaternion method). */
    private static double[][] spatialRotation(double[][] p, double[][] q, double[] pc, double[] qc) {
        double[][] m = new double[3][3];
        for (int i = 0; i < p.length; i++)
            for (int a = 0; a < 3; a++)
                for (int b = 0; b < 3; b++) m[a][b] += (q[i][a] - qc[a]) * (p[i][b] - pc[b]);
        double sxx = m[0][0], sxy = m[0][1], sxz = m[0][2];
        double syx = m[1][0], syy = m[1][1], syz = m[1][2];
        double szx = m[2][0], szy = m[2][1], szz = m[2][2];
        double[][] k = {
            {sxx + syy + szz, syz - szy, szx - sxz, sxy - syx},
            {syz - szy, sxx - syy - szz, sxy + syx, szx + sxz},
            {szx - sxz, sxy + syx, -sxx + syy - szz, syz + szy},
            {sxy - syx, szx + sxz, syz + szy, -sxx - syy + szz}};
        double[][] vec = new double[4][4];
        double[] val = JLinAlg.symmetricEigen(k, vec);
        int best = 0;
        for (int e = 1; e < 4; e++) if (val[e] > val[best]) best = e;
        double w = vec[0][best], x = vec[1][best], y = vec[2][best], z = vec[3][best];
        double l = Math.sqrt(w * w + x * x + y * y + z * z);
        w /= l;
        x /= l;
        y /= l;
        z /= l;
        return new double[][] {
            {w * w + x * x - y * y - z * z, 2 * (x * y - w * z), 2 * (x * z + w * y)},
            {2 * (x * y + w * z), w * w - x * x + y * y - z * z, 2 * (y * z - w * x)},
            {2 * (x * z - w * y), 2 * (y * z + w * x), w * w - x * x - y * y + z * z}};
    }
}
