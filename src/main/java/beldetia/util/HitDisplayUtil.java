package beldetia.util;

import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

/**
 * Hit display helpers: coloring of the atoms and bonds of a hit, and alignment of the hit to
 * the query.
 */
class HitDisplayUtil {

    /** The atom and bond set of the hit atoms and bonds. */
    static final int HIT_SET = 1;
    /** The atom and bond set of the other atoms and bonds. */
    static final int NON_HIT_SET = 0;

    private HitDisplayUtil() {
    }

    /**
     * Colors a hit: the target atoms mapped by the hit and the target bonds between atoms
     * mapped from bonded query atoms get the hit color, the others the non-hit color.
     * @param query the query
     * @param target the target
     * @param hit the target atom index of each query atom, negative if unmapped
     */
    static void color(Molecule query, Molecule target, int[] hit,
                      HitColoringAndAlignmentOptions opts) {
        if (!opts.coloring || target == null) {
            return;
        }
        MoleculeGraph t = target.getGraphUnion();
        MoleculeGraph q = query.getGraphUnion();
        int tn = t.getAtomCount();
        for (int i = 0; i < tn; ++i) {
            t.getAtom(i).setSetSeq(NON_HIT_SET);
        }
        for (int i = 0; i < t.getBondCount(); ++i) {
            t.getBond(i).setSetSeq(NON_HIT_SET);
        }
        if (hit != null) {
            for (int i = 0; i < hit.length; ++i) {
                if (hit[i] >= 0 && hit[i] < tn) {
                    t.getAtom(hit[i]).setSetSeq(HIT_SET);
                }
            }
            for (int i = 0; i < q.getBondCount(); ++i) {
                MolBond qb = q.getBond(i);
                int a1 = q.indexOf(qb.getAtom1());
                int a2 = q.indexOf(qb.getAtom2());
                if (a1 < 0 || a2 < 0 || a1 >= hit.length || a2 >= hit.length) {
                    continue;
                }
                int t1 = hit[a1];
                int t2 = hit[a2];
                if (t1 >= 0 && t2 >= 0 && t1 < tn && t2 < tn) {
                    MolAtom ta = t.getAtom(t1);
                    MolBond tb = ta.getBondTo(t.getAtom(t2));
                    if (tb != null) {
                        tb.setSetSeq(HIT_SET);
                    }
                }
            }
        }
        MDocument doc = target.getDocument();
        if (doc == null) {
            doc = new MDocument(target);
        }
        int hitRGB = opts.hitColor.getRGB();
        int nonHitRGB = (target.getDim() == 3 ? opts.nonHitColor3D : opts.nonHitColor).getRGB();
        doc.setAtomSetRGB(HIT_SET, hitRGB);
        doc.setBondSetRGB(HIT_SET, hitRGB);
        doc.setAtomSetRGB(NON_HIT_SET, nonHitRGB);
        doc.setBondSetRGB(NON_HIT_SET, nonHitRGB);
    }

    /**
     * Prepares the alignment of a molecule to the template.
     */
    static MolAligner initRotate(Molecule template, Molecule target) {
        return new MolAligner(template, target);
    }

    /**
     * Applies an alignment to a molecule.
     */
    static void rotateMolecule(Molecule mol, MolAligner aligner,
                               MolAligner.AlignmentResult alignment) {
        mol.transform(MolAligner.getTransform(alignment));
    }
}
