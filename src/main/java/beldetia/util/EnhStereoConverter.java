package beldetia.util;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.StereoConstants;

/**
 * Converts the stereo of a molecule given with the chiral flag into enhanced stereo groups:
 * with the absolute flag every stereocenter is absolute; otherwise all of them form one
 * relative group (AND: racemic mixture, OR: one unknown enantiomer).
 */
public class EnhStereoConverter implements StereoConstants {

    private EnhStereoConverter() {
    }

    /**
     * Converts with an AND group for relative stereo.
     */
    public static void convert(Molecule mol, boolean absolute) {
        convert(mol, absolute, STGRP_AND);
    }

    /**
     * Converts the stereocenters with a defined parity.
     * @param absolute if true, every stereocenter becomes absolute
     * @param relativeGroupType the group type ({@link #STGRP_AND} or {@link #STGRP_OR}) of the
     *        stereocenters if not absolute
     */
    public static void convert(Molecule mol, boolean absolute, int relativeGroupType) {
        int n = mol.getAtomCount();
        for (int i = 0; i < n; ++i) {
            int p = mol.getParity(i) & PARITY_MASK;
            if (p != PARITY_ODD && p != PARITY_EVEN) {
                continue;
            }
            MolAtom a = mol.getAtom(i);
            if (absolute) {
                a.setStereoGroupType(STGRP_ABS);
                a.setStereoGroupNumber(0);
            } else {
                a.setStereoGroupType(relativeGroupType);
                a.setStereoGroupNumber(1);
            }
        }
    }
}
