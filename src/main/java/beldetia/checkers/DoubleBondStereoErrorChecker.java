/*
 * Walks each smallest ring of fewer than eight atoms and takes the bond between each pair of
 * consecutive ring atoms. It flags a double bond when calcStereo2, given the ring atoms just
 * before and after that bond, returns 64. A bond shared by two rings is recorded only once.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Raises an error if there are double bonds in a small ring for which their double bond stereo position is wrong.
 * @deprecated
 */

@Deprecated
public class DoubleBondStereoErrorChecker extends AbstractStructureChecker {

    public DoubleBondStereoErrorChecker() {
        super(StructureCheckerErrorType.INVALID_STEREO);
    }


    @Override
    protected StructureCheckerResult check1(Molecule m) {

        List<MolBond> badbonds = new ArrayList<MolBond>();
        for (int[] ring : m.getSSSR()) {
            // Rings of eight or more atoms are skipped, so only rings of up to seven atoms are
            // examined.
            if (ring.length >= 8) {
                continue;
            }
            // Since j stops at length minus 2, a five-membered ring visits four pairs,
            // ring[0]–ring[1] through ring[3]–ring[4].
            for (int j = 0; j < ring.length - 1; j++) {
                MolBond b = m.getAtom(ring[j]).getBondTo(m.getAtom(ring[j + 1]));
                // For j = 0 the preceding atom wraps round to the last ring entry.
                MolAtom before = j == 0 ? m.getAtom(ring[ring.length - 1]) : m.getAtom(ring[j - 1]);
                // The modulo wraps forward. For a five-membered ring at j = 3, the following atom
                // is ring[0].
                MolAtom after = m.getAtom(ring[(j + 2) % ring.length]);

                if (b.getType() == MolBond.DOUBLE && b.calcStereo2(before, after) == 64 && !badbonds.contains(b)) {
                    badbonds.add(b);
                }
            }
        }
        // Null means no flagged double bond; otherwise the result lists the flagged bonds and no
        // atoms.
        return badbonds.size() == 0 
                ? null :
                new DefaultStructureCheckerResult(this, new ArrayList<MolAtom>(),
                badbonds, errorType, m, getErrorDescription(badbonds.size()),
                getName(), getLocalMenuName(), getHelpText(), getIcon());
    }


}
