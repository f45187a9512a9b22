package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Raises an error if spatial properties or the condition of the SSSR ring
 * containing the bond violate certain not recommended rules.
 * Tolerance (angles are in radians) is 0.02 by default.
 */
public class BondAngleChecker extends BondChecker {
    /**
     * Two pi over two is pi, so the "sp" angle is a straight line of 180 degrees; the sp2 angle is
     * 120 degrees.
     */
    private static final double alpha_for_sp_hybridization = 2.0 * Math.PI / 2.0;
    private static final double alpha_for_sp2_hybridization = 2.0 * Math.PI / 3.0;

    /**
     * These lists are static and shared by every instance; the default list holds only the sp2
     * angle.
     */
    private static List<Double> allowedAngles = new ArrayList<Double>();
    private static List<Double> allowedAnglesForDoubleBond = new ArrayList<Double>();
    private static List<Double> allowedAnglesForTripleBond = new ArrayList<Double>();
    private static List<Double> allowedAnglesForNodeWith3Bonds = new ArrayList<Double>();
    private static List<Double> allowedAnglesForNodeWith4Bonds = new ArrayList<Double>();
    /**
     * Tolerance is an absolute difference in radians in angle lookups and in cosine value in ring
     * matching.
     */
    private final double tolerance;

    static {
        allowedAngles.add(alpha_for_sp2_hybridization);

        allowedAnglesForNodeWith3Bonds.add(alpha_for_sp2_hybridization);

        // Allowed angles at an atom with four bonds: 180, 90, 60 and 120 degrees.
        allowedAnglesForNodeWith4Bonds.add(alpha_for_sp_hybridization);
        allowedAnglesForNodeWith4Bonds.add(Math.PI / 2.0);
        allowedAnglesForNodeWith4Bonds.add(Math.PI / 3.0);
        allowedAnglesForNodeWith4Bonds.add(2.0 * Math.PI / 3.0);

        // A bond next to a double bond may meet it at 180, 90 or 120 degrees.
        allowedAnglesForDoubleBond.add(alpha_for_sp_hybridization);
        allowedAnglesForDoubleBond.add(Math.PI / 2.0);
        allowedAnglesForDoubleBond.add(2.0 * Math.PI / 3.0);

        // A bond next to a triple bond has to be collinear with it (180 degrees).
        allowedAnglesForTripleBond.add(alpha_for_sp_hybridization);
    }


    public BondAngleChecker() {
        super(StructureCheckerErrorType.BOND_ANGLE);
        tolerance = 0.02;

    }

    public BondAngleChecker(double tolerance) {
        super(StructureCheckerErrorType.BOND_ANGLE);
        this.tolerance = tolerance;
    }


    /**
     * The molecule is checked only if its dimension is not 0 and not 3.
     *
     * @param mol molecule to check
     * @return result containing the invalid bonds.
     */
    @Override
    protected StructureCheckerResult check1(Molecule mol) {
        // Only 2D layouts are checked; 0D and 3D molecules yield no result at all.
        if (mol.getDim() == 3 || mol.getDim() == 0) {
            return null;
        }
        return super.check1(mol);
    }

    /**
     * Ring bonds and coordinate bonds are always valid.
     * If an end atom of the bond has 4 bonds, two of them (other than the bond) in a ring,
     * the angles of the other terminal bond to the ring bonds have to match the angles
     * of the bond to the ring bonds.
     * If an end atom of the bond has 3 bonds and the other two are ring bonds,
     * the bond is reported.
     * Otherwise the angles to the neighbour bonds are checked whether they are allowed
     * according to the bond types and the number of bonds connecting the shared atom.
     * Numbers denoting the number of allowed angles:
     * double bond 3;
     * triple bond 1;
     * atom with 4 bonds 4;
     * atom with 3 bonds 1;
     * other 1;
     *
     * @param mol  molecule to check
     * @param bond bond to check
     * @return true if bond is invalid
     */
    @Override
    protected boolean check(Molecule mol, MolBond bond) {
        // bond type 9: coordinate bond
        if (mol.isRingBond(mol.indexOf(bond)) || bond.getType() == 9) {
            return false;
        }

        // When both end atoms have four bonds, only atom1 is examined here.
        MolAtom fouconatt = null;
        if (bond.getAtom1().getBondCount() == 4) {
            fouconatt = bond.getAtom1();
        } else if (bond.getAtom2().getBondCount() == 4) {
            fouconatt = bond.getAtom2();
        }
        // Case of an atom with two ring bonds, the checked bond and one more non-ring bond.
        if (fouconatt != null && checkForRingWithTwoTerminalBonds(mol, bond, fouconatt)) {

            MolBond otherring = null;
            // Cosines of the checked bond to the two ring bonds; each entry is consumed once it is
            // matched below.
            List<Double> dotproducts = new ArrayList<Double>();
            for (int i = 0; i < fouconatt.getBondCount(); i++) {
                MolBond b2 = fouconatt.getBond(i);
                if (b2 != bond && !mol.isRingBond(mol.indexOf(b2))) {
                    otherring = b2;
                } else if (b2 != bond) {
                    double cosofangle = StructureCheckerHelper.calculateCosAFromScalarMul(bond, b2);
                    dotproducts.add(cosofangle);
                }

            }
            // The other terminal bond must make the same set of cosines with the ring bonds, as a
            // multiset, since find removes each match.
            for (int i = 0; i < fouconatt.getBondCount(); i++) {
                MolBond b2 = fouconatt.getBond(i);
                double cosofangle = StructureCheckerHelper.calculateCosAFromScalarMul(otherring, b2);
                if (otherring != b2 && mol.isRingBond(mol.indexOf(b2)) && !find(cosofangle, dotproducts, true)) {
                    return true;
                }
            }
            return false;
        }


        MolAtom threeconatt = null;
        if (bond.getAtom1().getBondCount() == 3) {
            threeconatt = bond.getAtom1();
        } else if (bond.getAtom2().getBondCount() == 3) {
            threeconatt = bond.getAtom2();
        }
        // Case of an atom with three bonds, two of them ring bonds: any neighbour bond puts a
        // cosine in the list, so this branch always reports the bond.
        if (threeconatt != null && checkForRingWithOneTerminalBond(mol, bond, threeconatt)) {

            List<Double> dotproducts = new ArrayList<Double>();
            for (int i = 0; i < threeconatt.getBondCount(); i++) {
                MolBond b2 = threeconatt.getBond(i);
                if (bond != b2) {
                    double cosofangle = StructureCheckerHelper.calculateCosAFromScalarMul(bond, b2);
                    if (!find(cosofangle, dotproducts, true)) {
                        dotproducts.add(cosofangle);
                    }
                }

            }

            if (!dotproducts.isEmpty()) {
                return true;
            }
            return false;
        }


        // Otherwise each neighbour bond sharing an atom with this one is tested; the first
        // disallowed angle marks the bond invalid.
        List<MolBond> allring = StructureCheckerHelper.createNeighbourBonds(mol, bond, true);

        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond b2 = mol.getBond(i);
            if (bond == b2) {
                continue;
            }
            if (!allring.contains(b2)) {
                continue;
            }
            boolean v = badAngle(bond, b2);
            if (v) {
                return true;
            }
        }

        return false;
    }


    private boolean checkForRingWithOneTerminalBond(Molecule molecule, MolBond bond, MolAtom m1) {
        int countFromRing = 0;
        for (int i = 0; i < m1.getBondCount(); i++) {
            MolBond b2 = m1.getBond(i);
            if (bond == b2) {
                continue;
            }
            if (molecule.isRingBond(molecule.indexOf(b2))) {
                countFromRing++;
            }
        }
        return countFromRing == 2;
    }

    private boolean checkForRingWithTwoTerminalBonds(Molecule mol, MolBond bond, MolAtom m1) {
        int countFromRing = 0;
        for (int i = 0; i < m1.getBondCount(); i++) {
            MolBond b2 = m1.getBond(i);
            if (b2 != bond && mol.isRingBond(mol.indexOf(b2))) {
                countFromRing++;
            }
        }
        return countFromRing == 2;
    }


    /**
     * Returns the index of the first SSSR ring containing the bond, or -1 when the bond is in no
     * ring.
     */
    public static int getRingIndex(Molecule molecule, MolBond bond) {
        int index = molecule.indexOf(bond);
        int rings[][] = molecule.getSSSRBonds();
        for (int i = 0; i < rings.length; i++) {
            int[] array = rings[i];
            for (int j = 0; j < array.length; j++) {
                if (array[j] == index) {
                    return i;
                }
            }
        }
        return -1;
    }


    private boolean badAngle(MolBond bond, MolBond nextbond) {
        double cosofangle = StructureCheckerHelper.calculateCosAFromScalarMul(bond, nextbond);
        // The cosine is clamped into [-1, 1] because rounding can push it just outside, where acos
        // would return NaN.
        if (cosofangle < -1) {
            cosofangle = -1;
        } else if (cosofangle > 1) {
            cosofangle = 1;
        }
        List<Double> allowed = getAllowedAngles(bond, nextbond);
        return !find(Math.acos(cosofangle), allowed, false);
    }

    private List<Double> getAllowedAngles(MolBond bond, MolBond nextbond) {
        // Triple bonds take precedence over double bonds, which take precedence over the shared
        // atom's bond count.
        if (bond.getType() == MolBond.TRIPLE || nextbond.getType() == MolBond.TRIPLE) {
            return allowedAnglesForTripleBond;
        }
        if (bond.getType() == MolBond.DOUBLE || nextbond.getType() == MolBond.DOUBLE) {
            return allowedAnglesForDoubleBond;
        } else {
            MolAtom atom;
            // The shared atom is atom1 when it also ends the neighbour bond, otherwise atom2 is
            // assumed shared.
            if (bond.getAtom1() == nextbond.getAtom1() || bond.getAtom1() == nextbond.getAtom2()) {
                atom = bond.getAtom1();
            } else {
                atom = bond.getAtom2();
            }
            if (atom.getBondCount() == 3) {
                return allowedAnglesForNodeWith3Bonds;
            }
            if (atom.getBondCount() == 4) {
                return allowedAnglesForNodeWith4Bonds;
            }
            return allowedAngles;
        }
    }

    /**
     * With rem set the matched value is removed from the list passed in, so it can match only
     * once; only local lists are passed with rem true.
     */
    private boolean find(double d, List<Double> allowed, boolean rem) {
        for (Double val : allowed) {
            double v = val;
            if (Math.abs(d - v) < tolerance) {
                if (rem) {
                    allowed.remove(v);
                }
                return true;
            }
        }
        return false;
    }

}
