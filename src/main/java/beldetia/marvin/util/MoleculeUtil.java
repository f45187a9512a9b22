package beldetia.marvin.util;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.List;

/**
 * Molecule editing helpers.
 */
public class MoleculeUtil {
    private MoleculeUtil() {
    }

    /**
     * Puts a bond in front of (or behind) the bonds that cross it in the drawing. Bonds are
     * painted in their order, so the bond is moved after the last (or before the first) bond
     * that crosses it.
     * @param b     the bond
     * @param mol   the molecule of the bond
     * @param front true to bring the bond to the front, false to send it back
     */
    public static void arrangeCrossingBonds(MolBond b, Molecule mol, boolean front) {
        MoleculeGraph g = b.getParent() != null ? b.getParent() : mol;
        int n = g.getBondCount();
        List<MolBond> bonds = new ArrayList<MolBond>(n);
        int first = -1;
        int last = -1;
        for (int i = 0; i < n; ++i) {
            MolBond o = g.getBond(i);
            if (o == b) {
                continue;
            }
            if (MolPainter.crossing(g, b, o) != null) {
                if (first < 0) {
                    first = bonds.size();
                }
                last = bonds.size();
            }
            bonds.add(o);
        }
        if (first < 0) {
            return;
        }
        if (front) {
            bonds.add(last + 1, b);
        } else {
            bonds.add(first, b);
        }
        g.sortBondsAccordingTo(bonds.toArray(new MolBond[bonds.size()]));
    }
}
