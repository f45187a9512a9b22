package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 
 *Overall structure checker for detecting ring strain errors.
 *
 */
public class RingStrainErrorChecker extends AbstractStructureChecker {

    private final boolean detectTransDoubleBonds;

    private final boolean detectCumulatedDoubleBonds;

    private final boolean detectTripleBonds;

    /**  
     * Default constructor. 
     * */
    public RingStrainErrorChecker() {
        super(StructureCheckerErrorType.SMALL_RING);
        this.detectCumulatedDoubleBonds = true;
        this.detectTransDoubleBonds = true;
        this.detectTripleBonds = true;
    }

    /**
     * 
     * @param params the parameters of ring strain checker
     * 
     */
    public RingStrainErrorChecker(Map<String, String> params) {
        super(StructureCheckerErrorType.SMALL_RING);
        // A missing key parses as false, so that detection is off unless the map enables it.
        detectTransDoubleBonds = Boolean.parseBoolean(params.get("transDoubleBond"));
        detectCumulatedDoubleBonds = Boolean.parseBoolean(params.get("cumulatedDoubleBond"));
        detectTripleBonds = Boolean.parseBoolean(params.get("tripleBond"));
    }

    @Override
    protected StructureCheckerResult check1(Molecule m) {
        List<MolBond> bondsWithRingStrain = new ArrayList<MolBond>();
        for (int[] smallring : m.getSSSR()) {
            // Only SSSR rings with fewer than 8 atoms are considered small enough to be strained.
            if (smallring.length < 8) {
                for (int i = 0; i < smallring.length; i++) {
                    // The last ring atom wraps around to the first, closing the ring.
                    MolBond b = m.getAtom(smallring[i]).getBondTo(//
                            i == smallring.length - 1 ? m.getAtom(smallring[0]) : m.getAtom(smallring[i + 1]));
                    //a1 and a2 define an orientation for the bond b
                    MolAtom a1 = (i == 0) ? m.getAtom(smallring[smallring.length - 1]) : m.getAtom(smallring[i - 1]);
                    // The modulo wraps the index, so a1, the bond atoms and a2 are four
                    // consecutive ring atoms, for example indices 5, 0, 1, 2 in a 6-ring at i = 0.
                    MolAtom a2 = m.getAtom(smallring[(i + 2) % smallring.length]);
                    //code for looking for trans double bonds in small rings
                    if (detectTransDoubleBonds && b.getType() == 2 && b.calcStereo2(a1, a2) == 64) {
                        // A bond can appear in several rings or match several rules; the contains
                        // checks keep each bond listed once.
                        if (!bondsWithRingStrain.contains(b)) {
                            bondsWithRingStrain.add(b);
                        }
                    }
                    if (detectCumulatedDoubleBonds && b.getType() == 2) {
                        if (!bondsWithRingStrain.contains(b) && hasDoubleBondNeighbour(b)) {
                            bondsWithRingStrain.add(b);
                        }
                    }
                    if (detectTripleBonds && b.getType() == 3) {
                        if (!bondsWithRingStrain.contains(b)) {
                            bondsWithRingStrain.add(b);
                        }
                    }
                }
            }
        }
        if (bondsWithRingStrain.size() == 0) {
            return null;
        }
        return new DefaultStructureCheckerResult(this, //
                new ArrayList<MolAtom>(), //
                bondsWithRingStrain, //
                errorType, //
                m, //
                getErrorDescription(bondsWithRingStrain.size()), //
                getName(), //
                getLocalMenuName(), //
                getHelpText(), //
                getIcon()
                );
    }

    /**
     * Checks whether the given bond has a neighbor which is double bond.
     * 
     * @param b bond
     * @return true if {@code b} has neighbor which bond type is 2
     */
    private static boolean hasDoubleBondNeighbour(MolBond b) {
        MolAtom a = b.getAtom1();
        for (int i = 0; i < a.getBondCount(); i++) {
            // The bond itself is excluded, since it would otherwise always match as its own
            // double-bond neighbour.
            if (a.getBond(i) != b && a.getBond(i).getType() == 2) {
                return true;
            }
        }
        a = b.getAtom2();
        for (int i = 0; i < a.getBondCount(); i++) {
            if (a.getBond(i) != b && a.getBond(i).getType() == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks trans double bonds in small rings.
     * 
     * @return true if transDoubleBond is true
     */
    public boolean isDetectTransDoubleBonds() {
        return detectTransDoubleBonds;
    }

    /**
     * Checks cumulated bonds.
     * 
     * @return true if cumulatedDoubleBond is true
     */
    public boolean isDetectCumulatedDoubleBonds() {
        return detectCumulatedDoubleBonds;
    }

    /**
     * Checks triple bonds.
     * 
     * @return true if tripleBond is true
     */
    public boolean isDetectTripleBonds() {
        return detectTripleBonds;
    }
}
