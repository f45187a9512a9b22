package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.List;

/**
 * Checks overlapping bonds. Two bonds overlap if they cross each other or if one of the atoms of one bond is closer
 * to the other bond than {@link OverlappingBondsChecker#OVERLAPPING_EPSILON}.
 */
public class OverlappingBondsChecker extends BondChecker {
    /** 
     * This epsilon constant stands for the minimal distance between the bonds. Overlapping is measured from an atom
     * to a bond.
     */
    private final double OVERLAPPING_EPSILON = 0.8213333333333335;

    /**
     * Default constructor.
     */
    public OverlappingBondsChecker() {
        super(StructureCheckerErrorType.OVERLAPPING_BONDS);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected StructureCheckerResult check1(Molecule m) {
        // Molecules with dimension 0 or 3 are not checked and produce no result; only 2D
        // coordinates are meaningful for the crossing and distance tests below.
        if (m.getDim() == 0 || m.getDim() == 3) {
            return null;
        }

        return super.check1(m);
    }

    /**
     * Checks the bond against each bond in the molecule.
     * 
     * @param m
     *            a molecule
     * @param b
     *            a bond
     * @return true if a bond crossing, or a bond overlapping was found. Returns immediately on the first occurrence.
     *         False otherwise.
     */
    @Override
    protected boolean check(Molecule m, MolBond b) {
        // Bonds of type 9 are excluded both as the checked bond and as the compared bond.
        if (b.getType() == 9) {
            return false;
        }

        // Bonds sharing an atom with b always touch it at that atom, so they are skipped;
        // otherwise every bonded pair would count as overlapping.
        List<MolBond> neighbours = StructureCheckerHelper.createNeighbourBonds(m, b, false);
        for (int i = 0; i < m.getBondCount(); ++i) {
            MolBond b2 = m.getBond(i);

            if (b2.getType() == 9 || b == b2 || neighbours.contains(b2)) {
                continue;
            }

            // Crossing is tested first because the distance test alone misses two bonds that cross
            // far from all four end atoms.
            if (isBondCrossing(b, b2) || isBondOverlapping(b, b2)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if two bonds cross each other in a 2D plane. This method does not check whether the two bonds have a common
     * atom or not. It uses the Cramer's rule to check against one another.
     * 
     * @param b1
     *            bond
     * @param b2
     *            bond
     * @return true if the two bonds cross, false otherwise
     */
    private boolean isBondCrossing(MolBond b1, MolBond b2) {
        double x1 = b1.getAtom1().getX();
        double x2 = b1.getAtom2().getX();
        double x3 = b2.getAtom1().getX();
        double x4 = b2.getAtom2().getX();
        double y1 = b1.getAtom1().getY();
        double y2 = b1.getAtom2().getY();
        double y3 = b2.getAtom1().getY();
        double y4 = b2.getAtom2().getY();
        // d1 is the cross product of the two direction vectors; zero means the bonds are parallel
        // or collinear, where no single intersection point exists.
        double d1 = (y4 - y3) * (x2 - x1) - (x4 - x3) * (y2 - y1);
        if (d1 == 0) {
            //parallel or overlapping bonds
            return false; 
        }
        double d2 = (x4 - x3) * (y1 - y3) - (y4 - y3) * (x1 - x3);
        // d2 becomes the parameter of the intersection along b1: 0 at atom1, 1 at atom2. For
        // example, (0,0)-(2,0) against (1,-1)-(1,1) gives d1 = 4, d2 = 0.5 and the point (1,0).
        d2 = d2 / d1;
        double x = x1 + d2 * (x2 - x1);
        double y = y1 + d2 * (y2 - y1);
        // The point lies on the infinite lines; the bounding box tests keep only points that lie
        // inside both segments, with endpoints counted as crossing.
        return Math.min(x1, x2) <= x && Math.max(x1, x2) >= x && //
                Math.min(y1, y2) <= y && Math.max(y1, y2) >= y && //
                Math.min(x3, x4) <= x && Math.max(x3, x4) >= x && //
                Math.min(y3, y4) <= y && Math.max(y3, y4) >= y;
    }

    /**
     * Finds the distance between an atom and a bond in a 2D space. If the atom can be connected
     * to the bond with a link segment which is perpendicular to the bond the distance of the link is returned,
     * otherwise the distance of the atom from the nearer end atom of the bond.
     * In other words the distance is the length of the shortest segment which connects the atom with
     * a point on the bond.
     * 
     * @param a
     *            An atom
     * @param b
     *            A bond
     * @return The length of the shortest segment between the point of the atom and the bond.
     */
    private double distanceAtomBond(MolAtom a, MolBond b) {
        double bx = b.getAtom2().getX() - b.getAtom1().getX();
        double ex = b.getAtom2().getY() - b.getAtom1().getY();

        double xd = a.getX() - b.getAtom1().getX();
        double yd = a.getY() - b.getAtom1().getY();

        // check rare exceptional cases
        if (Double.valueOf(bx).equals((double) 0) && Double.valueOf(bx).equals(ex)) // bond length 0
            return Math.hypot(xd, yd); // the distance is the distance of any point on the bond

        // u is the projection of the atom onto the bond, scaled so 0 is atom1 and 1 is atom2. For
        // a bond (0,0)-(2,0) and an atom at (1,1), u = 2/4 = 0.5, giving distance 1.
        double u = (xd * bx + yd * ex) / (bx * bx + ex * ex); // r = u * B + (1 - u) * A
        
        double dx = 0;
        double dy = 0;
        
        // Projections before atom1 or past atom2 fall outside the segment, so the nearer end atom
        // gives the distance.
        if (u < (double) 0) { // r is not on the line then it is the distance of the atom from one the end atom of the bond
            dx = xd;
            dy = yd;
        } else if (u > (double) 1) { // same as above
            dx = a.getX() - b.getAtom2().getX();
            dy = a.getY() - b.getAtom2().getY();
        } else { // r is part of the bond -> the shortest distance of the two objects is the perpendicular segment.
            dx = a.getX() - (b.getAtom1().getX() + u * bx);
            dy = a.getY() - (b.getAtom1().getY() + u * ex);
        }

        return Math.hypot(dx, dy);
    }

    /**
     * Checks whether the two bonds overlap each other. We define it as any of the atoms of one bond is closer to the
     * other bond than {@link OverlappingBondsChecker#OVERLAPPING_EPSILON}.
     * @param b1 bond
     * @param b2 bond
     * @return true if the two bonds are overlapping, false otherwise
     */
    private boolean isBondOverlapping(MolBond b1, MolBond b2) {

        // Starting the minimum at OVERLAPPING_EPSILON caps d at that value, so d is below it only
        // when some atom is strictly closer than it.
        double d = Math.min( //
                Math.min( //
                        Math.min( //
                                Math.min(OVERLAPPING_EPSILON, distanceAtomBond(b1.getAtom1(), b2)), //
                                distanceAtomBond(b1.getAtom2(), b2) //
                                ), distanceAtomBond(b2.getAtom1(), b1) //
                        ), //
                distanceAtomBond(b2.getAtom2(), b1) //
                );
        
        return d < OVERLAPPING_EPSILON;
    }
}
