package beldetia.util;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

/**
 * Aligns a molecule to a template in the plane: for an atom mapping (template atom i to
 * molecule atom hit[i]) it finds the rotation about the z axis and the translation that bring
 * the mapped atoms of the molecule closest to the template atoms (least squares).
 */
public class MolAligner {

    /**
     * The result of an alignment.
     */
    public static class AlignmentResult {
        /** The root mean square distance of the mapped atoms after the alignment. */
        public double error = Double.MAX_VALUE;
        /** The rotation angle (radians) about the z axis, or null if it cannot be told. */
        public Double[] angles = new Double[1];
        /** The center of the mapped molecule atoms. */
        public DPoint3 center = new DPoint3();
        /** The center of the mapped template atoms. */
        public DPoint3 templateCenter = new DPoint3();
    }

    private final MoleculeGraph template;
    private final MoleculeGraph molecule;

    /**
     * @param template the molecule aligned to
     * @param molecule the molecule to align
     */
    public MolAligner(Molecule template, Molecule molecule) {
        this.template = template.getGraphUnion();
        this.molecule = molecule != null ? molecule.getGraphUnion() : null;
    }

    /**
     * Computes the alignment for an atom mapping.
     * @param hit molecule atom index of each template atom, negative if unmapped
     */
    public AlignmentResult calculate(int[] hit) {
        AlignmentResult r = new AlignmentResult();
        if (molecule == null || hit == null) {
            return r;
        }
        int n = 0;
        double mx = 0, my = 0, tx = 0, ty = 0;
        int len = Math.min(hit.length, template.getAtomCount());
        for (int i = 0; i < len; ++i) {
            int j = hit[i];
            if (j >= 0 && j < molecule.getAtomCount()) {
                tx += template.getAtom(i).getX();
                ty += template.getAtom(i).getY();
                mx += molecule.getAtom(j).getX();
                my += molecule.getAtom(j).getY();
                ++n;
            }
        }
        if (n == 0) {
            return r;
        }
        mx /= n; my /= n; tx /= n; ty /= n;
        double sxx = 0, sxy = 0;
        for (int i = 0; i < len; ++i) {
            int j = hit[i];
            if (j >= 0 && j < molecule.getAtomCount()) {
                double ax = molecule.getAtom(j).getX() - mx;
                double ay = molecule.getAtom(j).getY() - my;
                double bx = template.getAtom(i).getX() - tx;
                double by = template.getAtom(i).getY() - ty;
                sxx += ax * bx + ay * by;
                sxy += ax * by - ay * bx;
            }
        }
        double angle = n > 1 && (sxx != 0 || sxy != 0) ? Math.atan2(sxy, sxx) : 0;
        double c = Math.cos(angle), s = Math.sin(angle);
        double err = 0;
        for (int i = 0; i < len; ++i) {
            int j = hit[i];
            if (j >= 0 && j < molecule.getAtomCount()) {
                double ax = molecule.getAtom(j).getX() - mx;
                double ay = molecule.getAtom(j).getY() - my;
                double dx = c * ax - s * ay - (template.getAtom(i).getX() - tx);
                double dy = s * ax + c * ay - (template.getAtom(i).getY() - ty);
                err += dx * dx + dy * dy;
            }
        }
        r.error = Math.sqrt(err / n);
        r.angles[0] = Double.valueOf(angle);
        r.center = new DPoint3(mx, my, 0);
        r.templateCenter = new DPoint3(tx, ty, 0);
        return r;
    }

    /**
     * Returns the transformation of an alignment: the rotation about the center of the mapped
     * atoms, then the move of that center onto the template's.
     */
    public static CTransform3D getTransform(AlignmentResult r) {
        CTransform3D rot = new CTransform3D();
        if (r.angles[0] == null) {
            return rot;
        }
        rot.setRotation(0, 0, 1, r.angles[0].doubleValue());
        rot.setRotationCenter(r.center);
        CTransform3D move = new CTransform3D();
        move.setTranslation(r.templateCenter.x - r.center.x, r.templateCenter.y - r.center.y, 0);
        move.mul(rot);
        return move;
    }
}
