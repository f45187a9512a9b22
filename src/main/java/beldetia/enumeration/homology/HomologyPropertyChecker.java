package beldetia.enumeration.homology;

import beldetia.util.IntRange;

import java.util.HashSet;

/**
 * Checks whether a structure of a homology group has the properties set on the homology atom.
 * Each check passes when its property is not set.
 */
public class HomologyPropertyChecker {

    private HomologyPropertyChecker() {
    }

    /**
     * Checks the branching: a straight chain has no atom with more than two bonds, counting
     * the bond to the rest of the molecule at an attachment atom; a branched one has such an atom.
     *
     * @param props    the properties
     * @param cl       the structures
     * @param strIndex the index of the structure
     * @return true if the structure has the branching required
     */
    public static boolean isBranchingOK(HomologyProperties props, HomologyPropertyStructureClassifier cl, int strIndex) {
        HomologyProperties.BranchingType branching = props.getBranching();
        if (branching == null) {
            return true;
        }
        int[] atoms = cl.getMatchableAtoms(strIndex);
        HashSet attach = toSet(cl.getAttachAtoms(strIndex));
        boolean branched = false;
        for (int i = 0; i < atoms.length && !branched; i++) {
            int degree = cl.getHgMappableNeighbours(atoms[i]).length;
            if (attach.contains(Integer.valueOf(atoms[i]))) {
                degree++;
            }
            branched = degree > 2;
        }
        return branched == (branching == HomologyProperties.BranchingType.BRANCHED);
    }

    /**
     * Checks the ring type and the saturation: one ring for a monocyclic group, two or more for
     * a fused one; no double, triple or aromatic bond for a saturated group, some for an
     * unsaturated one.
     *
     * @param props    the properties
     * @param cl       the structures
     * @param strIndex the index of the structure
     * @return true if the structure has the ring type and the saturation required
     */
    public static boolean isRingPropOK(HomologyProperties props, HomologyPropertyStructureClassifier cl, int strIndex) {
        HomologyProperties.RingType ringType = props.getRingType();
        if (ringType != null) {
            int rings = countRings(cl, cl.getMatchableAtoms(strIndex));
            if (ringType == HomologyProperties.RingType.MONOCYCLIC ? rings != 1 : rings < 2) {
                return false;
            }
        }
        HomologyProperties.Saturation saturation = props.getSaturation();
        if (saturation != null) {
            int multiple = cl.getQuantityOfBonds(strIndex, 2) + cl.getQuantityOfBonds(strIndex, 3)
                    + cl.getQuantityOfBonds(strIndex, 4);
            if ((multiple == 0) != (saturation == HomologyProperties.Saturation.SATURATED)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The number of independent rings: bonds - atoms + connected parts.
     */
    private static int countRings(HomologyPropertyStructureClassifier cl, int[] atoms) {
        HashSet inside = toSet(atoms);
        HashSet seen = new HashSet();
        int bonds = 0;
        int parts = 0;
        for (int i = 0; i < atoms.length; i++) {
            int[] neighbours = cl.getHgMappableNeighbours(atoms[i]);
            for (int j = 0; j < neighbours.length; j++) {
                if (inside.contains(Integer.valueOf(neighbours[j]))) {
                    bonds++;
                }
            }
            if (seen.add(Integer.valueOf(atoms[i]))) {
                parts++;
                java.util.ArrayList stack = new java.util.ArrayList();
                stack.add(Integer.valueOf(atoms[i]));
                while (!stack.isEmpty()) {
                    int a = ((Integer) stack.remove(stack.size() - 1)).intValue();
                    int[] nb = cl.getHgMappableNeighbours(a);
                    for (int j = 0; j < nb.length; j++) {
                        Integer n = Integer.valueOf(nb[j]);
                        if (inside.contains(n) && seen.add(n)) {
                            stack.add(n);
                        }
                    }
                }
            }
        }
        // each bond was seen from both of its atoms
        return bonds / 2 - atoms.length + parts;
    }

    /**
     * Checks the numbers of deuterium and tritium atoms.
     *
     * @param props    the properties
     * @param cl       the structures
     * @param strIndex the index of the structure
     * @param partial  true if the structure may still grow: then the numbers may not exceed
     *                 the required ones, otherwise they must equal them
     * @return true if the structure has the numbers required
     */
    public static boolean isDTCountOK(HomologyProperties props, HomologyPropertyStructureClassifier cl, int strIndex, boolean partial) {
        Integer d = props.getNumberOfDeuteriums();
        Integer t = props.getNumberOfTritiums();
        if (d == null && t == null) {
            return true;
        }
        int[] atoms = cl.getMatchableAtoms(strIndex);
        int nd = 0;
        int nt = 0;
        for (int i = 0; i < atoms.length; i++) {
            if (cl.getAtNoOfAtom(atoms[i]) == 1) {
                int iso = cl.getIsotopeOfAtom(atoms[i]);
                if (iso == 2) {
                    nd++;
                } else if (iso == 3) {
                    nt++;
                }
            }
        }
        return isCountOK(d, nd, partial) && isCountOK(t, nt, partial);
    }

    private static boolean isCountOK(Integer required, int count, boolean partial) {
        if (required == null) {
            return true;
        }
        return partial ? count <= required.intValue() : count == required.intValue();
    }

    /**
     * Checks the number of carbon atoms against the size ranges.
     *
     * @param props    the properties
     * @param cl       the structures
     * @param strIndex the index of the structure
     * @return true if the number of carbon atoms is in the ranges
     */
    public static boolean isSizeOK(HomologyProperties props, HomologyPropertyStructureClassifier cl, int strIndex) {
        IntRange range = props.getNumberOfCarbonAtoms();
        return range == null || range.contains(cl.getQuantityOfAtomType(strIndex, 6));
    }

    /**
     * Checks the text notes. Text notes are free text for the reader and set no condition on
     * the structure, so every structure passes.
     *
     * @param props    the properties
     * @param cl       the structures
     * @param strIndex the index of the structure
     * @return true
     */
    public static boolean isTextNoteOK(HomologyProperties props, HomologyPropertyStructureClassifier cl, int strIndex) {
        return true;
    }

    private static HashSet toSet(int[] a) {
        HashSet set = new HashSet();
        if (a != null) {
            for (int i = 0; i < a.length; i++) {
                set.add(Integer.valueOf(a[i]));
            }
        }
        return set;
    }
}
