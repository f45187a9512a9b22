package beldetia.marvin.sketch;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;

/**
 * Computes the transformation which moves a structure to be joined onto the
 * target structure: the other atom onto the target atom, and for a bond join
 * the other bond along the target bond. The turn is made in the plane of the
 * screen, so the view transform is taken into account.
 */
class BondMerger {

    private final CTransform3D transform;

    /**
     * Merger of a single atom pair: a translation moving {@code other} onto
     * {@code target}.
     *
     * @param target the atom of the target structure
     * @param other  the atom of the structure to join
     * @param trs    the view transform
     */
    BondMerger(MolAtom target, MolAtom other, CTransform3D trs) {
        DPoint3 t = target.getLocation();
        DPoint3 o = other.getLocation();
        transform = new CTransform3D();
        transform.setIdentity();
        transform.setTranslation(t.x - o.x, t.y - o.y, t.z - o.z);
    }

    /**
     * Merger of two atom pairs (a bond join): the first other atom is moved
     * onto the first target atom and the structure is turned about it so that
     * the second other atom lies in the direction of the second target atom.
     *
     * @param targets the two atoms of the target structure
     * @param others  the two atoms of the structure to join
     * @param trs     the view transform
     */
    BondMerger(MolAtom[] targets, MolAtom[] others, CTransform3D trs) {
        DPoint3 t1 = targets[0].getLocation();
        DPoint3 t2 = targets[1].getLocation();
        DPoint3 o1 = others[0].getLocation();
        DPoint3 o2 = others[1].getLocation();
        trs.transform(t1);
        trs.transform(t2);
        trs.transform(o1);
        trs.transform(o2);
        double phi = Math.atan2(t2.y - t1.y, t2.x - t1.x) - Math.atan2(o2.y - o1.y, o2.x - o1.x);

        // in screen coordinates: move o1 to the origin, turn, move to t1
        CTransform3D toT1 = new CTransform3D();
        toT1.setIdentity();
        toT1.setTranslation(t1);
        CTransform3D rot = new CTransform3D();
        rot.setRotation(0, 0, 1, phi);
        CTransform3D fromO1 = new CTransform3D();
        fromO1.setIdentity();
        fromO1.setTranslation(-o1.x, -o1.y, -o1.z);

        CTransform3D inv = new CTransform3D(trs);
        inv.invert();
        transform = inv;
        transform.mul(toT1);
        transform.mul(rot);
        transform.mul(fromO1);
        transform.mul(trs);
    }

    /**
     * Gets the transformation of the structure to join, in molecule coordinates.
     */
    CTransform3D getTransform() {
        return transform;
    }
}
