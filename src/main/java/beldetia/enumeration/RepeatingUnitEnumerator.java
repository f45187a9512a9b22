package beldetia.enumeration;

import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

/**
 * Finds the repeating units that the Markush enumeration expands: repeating unit S-groups that
 * are not polymers, repeated by a range of counts.
 */
public class RepeatingUnitEnumerator {

    private RepeatingUnitEnumerator() {
    }

    /**
     * Returns the index of the first repeating unit S-group of a molecule that is not a
     * polymer, or -1 if there is none.
     *
     * @param m the molecule
     * @return the S-group index, or -1
     */
    public static int findRepeatingUnit(Molecule m) {
        for (int i = 0, n = m.getSgroupCount(); i < n; i++) {
            Sgroup sg = m.getSgroup(i);
            if (sg instanceof RepeatingUnitSgroup && !PolymerUtil.isPolymerSgroup(sg)) {
                return i;
            }
        }
        return -1;
    }
}
