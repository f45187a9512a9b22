/*
 * Computes drawing geometry for the bonds and rings of a molecule from per-atom screen
 * coordinates. It finds the factor at which a bond line ends near an atom, the side of a double or
 * aromatic bond (1, -1 or 0), and, for a ring, a center, two radii and an angle written into a
 * caller array. Screen points are looked up by each atom's index in mol, so screenCoords must be
 * indexed the same way. The side decisions are built on getBondSideToPoint. calculateRingCoords
 * walks the ring into the visited and vcoords lists and checks convexity and angles. It then picks
 * a symmetric, axis-based or centroid formula. Those lists and numatoms are instance state read by
 * the helpers, so an instance serves one ring computation at a time.
 */
package beldetia.marvin.paint.internal;

import beldetia.marvin.paint.internal.util.DrawingUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AromatiCalc {

    /**
     * Screen position per atom, indexed by the atom's position in mol; the constructor keeps the
     * caller's array itself, so later changes to it are seen here.
     */
    private transient DPoint3[] screenCoords;
    private MoleculeGraph mol;
    /**
     * Bonds of the ring being processed, in walk order starting with the given bond; filled by
     * setRingBondsAndPointsInOrder and emptied before calculateRingCoords returns after a walk.
     */
    private List<MolBond> visited = null;
    /**
     * Ring size of the latest calculateRingCoords call; the ring helpers read it instead of taking
     * a parameter, and it stays set after the call for getNumAtoms.
     */
    private int numatoms = 0;
    /**
     * Screen points of the ring in walk order; during a call it holds numatoms + 1 entries, the
     * start point repeated at the end, until calculateRingCoords removes that copy.
     */
    private List<DPoint3> vcoords = null;

    /**
     * Both scratch lists start empty; nothing is computed until a method is called.
     */
    public AromatiCalc(DPoint3[] screenCoords, MoleculeGraph mol) {
        this.screenCoords = screenCoords;
        this.mol = mol;
        vcoords = new ArrayList<DPoint3>();
        visited = new ArrayList<MolBond>();
    }

    /**
     * Returns the tangent of half the turn angle between bond and one chosen neighbouring bond at
     * atom. It returns -1 when either atom is missing from mol or both share a screen point, and 0
     * when a neighbour is missing or coincides with atom. It also returns 0 when no other bond
     * qualifies, because l2 stays 1 and tan(0) is 0. A turn of 90 degrees or more gives 1.
     */
    public double calcLineEnd(MolBond bond, MolAtom atom, double scale) {
        MolAtom a = bond.getOtherAtom(atom);
        int i1 = mol.indexOf(a);
        int i2 = mol.indexOf(atom);
        if (i1 == -1 || i2 == -1) {
            return -1;
        }
        DPoint3 p1 = screenCoords[i1];
        DPoint3 p2 = screenCoords[i2];
        // (x, y) becomes the unit direction from the other atom toward atom.
        double x = p2.x - p1.x;
        double y = p2.y - p1.y;
        double l = Math.sqrt(x * x + y * y);
        if (l == 0) {
            return -1; // p1 == p2
        }
        x /= l;
        y /= l;
        double maxd = -1;
        double l2 = 1;
        // Among atom's other bonds, keeps the one whose cross product with the bond direction,
        // times scale, is largest, so the sign of scale decides which side's neighbour wins.
        for (int i = 0; i < atom.getBondCount(); ++i) {
            MolBond b = atom.getBond(i);
            MolAtom a2 = b.getOtherAtom(atom);
            int i3 = mol.indexOf(a2);
            // This missing-atom check runs before the skip below, so it covers the given bond as
            // well.
            if (i3 == -1) {
                return 0;
            }
            DPoint3 p3 = screenCoords[i3];

            // When atom itself has atomic number 1, every bond is skipped and the result is tan(0)
            // = 0.
            if (b == bond || atom.getAtno() == 1) { //skip the given bond
                continue;
            }
            double x2 = p3.x - p2.x;
            double y2 = p3.y - p2.y;
            l = Math.sqrt(x2 * x2 + y2 * y2);
            if (l == 0) {
                return 0; // p2 == p3
            }
            x2 /= l;
            y2 /= l;
            //cross product
            double d = (x * y2 - y * x2) * scale;
            if (d > maxd) {
                maxd = d;
                // l2 is the cosine of the turn between the incoming bond direction and the chosen
                // neighbour direction.
                l2 = (x * x2 + y * y2);
            }
        }
        // Example: a regular hexagon turns 60 degrees at each atom, so l2 = 0.5, phi = pi/3 and
        // the result is tan(pi/6), about 0.577; a straight continuation gives 0.
        double phi = Math.acos(l2);
        double tl = 1;
        if (phi < Math.PI / 2) {
            tl = Math.tan(phi / 2);
        }
        return tl;
    }

    /**
     * Ring size from the last calculateRingCoords call that got past its first check, 0 before any
     * such call.
     */
    public int getNumAtoms() {
        return numatoms;
    }

    /**
     * Reads rings as a per-atom table: rings[i] lists the ring numbers containing atom i. Returns
     * the ring numbers listed for both bond atoms, in atom1's order. Both atoms must be in mol,
     * since rings[-1] throws ArrayIndexOutOfBoundsException. The inner search stops at the first
     * match, so a repeat in atom2's list adds nothing, while a repeat in atom1's list is added
     * again.
     */
    public ArrayList<Integer> getRingsContainingBond(MolBond bond,
            int[][] rings) {
        MolAtom a1 = bond.getAtom1();
        MolAtom a2 = bond.getAtom2();
        ArrayList<Integer> ringList = new ArrayList<Integer>();
        int index1 = mol.indexOf(a1);
        int index2 = mol.indexOf(a2);
        int length1 = rings[index1].length;
        int length2 = rings[index2].length;
        for (int i = 0; i < length1; i++) {
            boolean found = false;
            for (int j = 0; j < length2 && !found; j++) {
                if (rings[index1][i] == rings[index2][j]) {
                    ringList.add(rings[index1][i]);
                    found = true;
                }
            }
        }
        return ringList;
    }

    /**
     * Here rings[ri] is the list of atom indices of ring ri, the other table layout than in
     * getRingsContainingBond. Keeps each listed ring in which every bond joining two of its atoms
     * is AROMATIC, including bonds between ring atoms that are not neighbours in the list. The
     * result holds the same arrays as rings, not copies.
     */
    public ArrayList<int[]> getAromaticRings(ArrayList<Integer> rl, int[][] rings) {
        ArrayList<int[]> aromaticRings = new ArrayList<int[]>();
        for (int i = 0; i < rl.size(); i++) {
            int ri = rl.get(i);
            int rl1 = rings[ri].length;
            ArrayList<Integer> aList = new ArrayList<Integer>();
            for (int j = 0; j < rl1; j++) {
                aList.add(rings[ri][j]);
            }

            boolean valid = true;
            for (int j = 0; j < rl1 && valid; j++) {
                MolAtom a = mol.getAtom((Integer) aList.get(j));
                int k = a.getBondCount();
                for (int m = 0; m < k; m++) {
                    MolBond b = a.getBond(m);
                    MolAtom a2 = b.getOtherAtom(a);
                    int index2 = mol.indexOf(a2);
                    // Bonds leaving the ring are ignored; one non-aromatic bond inside the ring
                    // rejects it and ends the outer loop for that ring.
                    if (aList.contains(index2)) {
                        if (b.getType() != MolBond.AROMATIC) {
                            valid = false;
                        }
                    }
                }
            }
            if (valid) {
                aromaticRings.add(rings[ri]);
            }
        }
        return aromaticRings;
    }

    /**
     * Returns 0 when isCentered holds, otherwise 1 or -1 as a side measured by getBondSideToPoint
     * against the bond from firstP to lastP. ringsInMol maps a ring number to its atom indices and
     * ringAtomInMol maps an atom index to its ring numbers.
     */
    public int calcDoubleBondSidedness(MolBond bond, MolAtom bondAtomFirst,
            MolAtom bondAtomLast, DPoint3 firstP, DPoint3 lastP,
            int[][] ringsInMol, int[][] ringAtomInMol) {
        MolAtom a = bondAtomFirst;
        MolAtom a2 = bondAtomLast;
        DPoint3 p = firstP;
        DPoint3 p2 = lastP;
        int flip = 1;
        // Normalizes the direction so p has the smaller y, or on equal y the smaller x; flip is -1
        // after a swap and multiplies every result, so the answer refers to the caller's order
        // again.
        if (p2.y < p.y || (Math.abs(p2.y - p.y) == 0 && p2.x < p.x)) {
            DPoint3 tmp = p;
            p = p2;
            p2 = tmp;
            MolAtom ta = a;
            a = a2;
            a2 = ta;
            flip = -1;
        }
        int noe = a.getBondCount();
        int noe2 = a2.getBondCount();
        if (isCentered(bond, a, a2, p, p2, noe, noe2)) {
            return 0;
        }
        ArrayList<Integer> ringList = getRingsContainingBond(bond, ringAtomInMol);

        // When the bond is not a ring bond or its atoms share no ring, the side holding more
        // neighbours of either atom wins.
        if ((!mol.isRingBond(mol.indexOf(bond))) || (ringList.size() == 0)) {
            int istOnSide = getBondSideToMoreNeighbours(bond, a, a2, noe, noe2,
                    p, p2);
            // A tie on a bond within 0.01 of horizontal is settled by the x order of the ends; any
            // other tie gives flip.
            if (istOnSide == 0 && Math.abs(p2.y - p.y) < (0.01)) {
                return (p2.x < p.x) ? flip : -1 * flip;
            } else if (istOnSide == 0) {
                return flip;
            }

            return flip * istOnSide;
        }
        // In exactly one shared ring the side is toward that ring's center; with two or more, the
        // first two listed decide.
        if (ringList.size() == 1) {
            return flip * getBondSideToPoint(p, p2, calcCenter(ringsInMol[((Integer) ringList.get(0)).intValue()]));
        }
        return flip * getBondSide_TwoRings(bond, a, a2, p, p2, ringsInMol, ringList);
    }

    /**
     * Same pattern as calcDoubleBondSidedness but with no centered case and counting only
     * neighbours joined by AROMATIC bonds; rings are consulted only when that count is tied.
     */
    public int calcAromaticBondSidedness(MolBond bond, MolAtom bondAtomFirst,
            MolAtom bondAtomLast, DPoint3 firstP, DPoint3 lastP,
            int[][] ringsInMol, int[][] ringAtomInMol) {
        MolAtom a = bondAtomFirst;
        MolAtom a2 = bondAtomLast;
        DPoint3 p = firstP;
        DPoint3 p2 = lastP;
        int flip = 1;
        // Same normalization as in calcDoubleBondSidedness; flip restores the caller's direction.
        if (p2.y < p.y || (Math.abs(p2.y - p.y) == 0 && p2.x < p.x)) {
            DPoint3 tmp = p;
            p = p2;
            p2 = tmp;
            MolAtom ta = a;
            a = a2;
            a2 = ta;
            flip = -1;
        }
        int istOnSide = getBondSideToSameTypeNeighbours(bond, a, a2, a.getBondCount(),
                a2.getBondCount(),
                p, p2);

        // A tie on a ring bond uses its one ring's center or getBondSide_TwoRings for two; three
        // or more shared rings give flip, and ties outside rings use the horizontal rule.
        if (istOnSide == 0) {
            if (mol.isRingBond(mol.indexOf(bond))) {
                ArrayList<Integer> ringList = getRingsContainingBond(bond, ringAtomInMol);
                if (ringList.size() == 1) {
                    return flip * getBondSideToPoint(p, p2, calcCenter(ringsInMol[((Integer) ringList.get(0)).intValue()]));
                }
                if (ringList.size() == 2) {
                    return flip * getBondSide_TwoRings(bond, a, a2, p, p2, ringsInMol, ringList);
                }
                return flip;
            } else {
                if (Math.abs(p2.y - p.y) < 0.01) {
                    return (p2.x < p.x) ? flip : -1 * flip;
                }
                return flip;
            }
        }

        return flip * istOnSide;
    }

    /**
     * Fills ringCoords for the ring with atom indices ringInMol, taking bond as its first bond:
     * [0..2] a center, [3] and [4] two radii, and [5] an angle on the paths that set it. Returns 1
     * on success and 0 when the walk does not close or neighbourBonds already records this ring.
     * Returns -1 for a short ringCoords, an atom missing from mol or a non-convex outline.
     * ringAtomStatuses needs four slots. Several paths add into ringCoords[0..2], so those must be
     * zero on entry.
     */
    public int calculateRingCoords(MolBond bond, MolAtom bondAtomLast,
            int[] ringInMol, double[] ringCoords, boolean[] ringAtomStatuses,
            Map<Integer, ArrayList<Integer>> neighbourBonds) {
        if (ringCoords == null || ringCoords.length < 6) {
            return -1;
        }
        ArrayList<Integer> ring = new ArrayList<Integer>();
        // Stored in the field because every ring helper reads it.
        numatoms = ringInMol.length;
        for (int i = 0; i < numatoms; i++) {
            ring.add(ringInMol[i]);
        }

        MolAtom a = bond.getOtherAtom(bondAtomLast);
        MolAtom a2 = bondAtomLast;

        Integer i1 = mol.indexOf(a);
        Integer i2 = mol.indexOf(a2);
        if (i1 == -1 || i2 == -1) {
            return -1;
        }
        DPoint3 p = screenCoords[i1];
        DPoint3 p2 = screenCoords[i2];
        // Fixes the walk's start: afterwards a is the end with smaller y by more than 0.01, or on
        // the same row the one further right by more than 0.01. The walk order therefore does not
        // depend on which end the caller named. Only a and a2 are swapped; p and p2 are not used
        // again.
        if (p2.y < p.y - 0.01 || (Math.abs(p2.y - p.y) <= 0.01
                && p2.x > p.x + 0.01)) {
            MolAtom ta = a;
            a = a2;
            a2 = ta;
        }

        // When the walk closes, visited holds numatoms bonds and vcoords numatoms + 1 points; for
        // a hexagon that is 6 bonds and 7 points, the first point repeated.
        setRingBondsAndPointsInOrder(bond, a, a2, ring);

        // neighbourBonds carries over between calls: setNeighbouringRingBonds stores, per bond
        // index, the bonds before and after it in each processed ring.
        ArrayList<Integer> aL = neighbourBonds.get(mol.indexOf(bond));

        // If this bond already lists the second bond of the present walk as a neighbour, an
        // earlier call with this map handled the same ring, so 0 is returned. The lists are
        // cleared on every exit after the walk because the next call appends to them.
        if (visited.size() != numatoms || (aL != null && aL.contains(mol.indexOf(visited.get(1))))) {
            visited.clear();
            vcoords.clear();
            return 0;
        }
        // A ring whose turns do not all go the same way gets -1.
        if (getConvexRingSideness() == 0) {
            visited.clear();
            vcoords.clear();
            return -1;
        }
        List<Double> angleList = new ArrayList<Double>();
        // Must run while vcoords still ends with the repeated start point, since it reads index i
        // + 1 up to numatoms.
        setRingDatas(angleList, ringAtomStatuses, ring);

        boolean isSymmetricToOrigo = isSymmetricToOrigo(angleList);
        // Drops the repeated start point; the coordinate helpers below expect exactly numatoms
        // points.
        vcoords.remove(vcoords.size() - 1);

        int returnVal;
        // Symmetric rings take the direct formula; otherwise odd and even rings search for mirror
        // axes, and a negative result from that search falls back to the centroid formula.
        if (!isSymmetricToOrigo) {
            if ((numatoms & 1) == 1) {
                returnVal = calcOddRingCoords(ringCoords);
            } else {
                returnVal = calcEvenRingCoords(ringCoords);
            }
            if (returnVal < 0) {
                returnVal = calc_NotSymmetricRing_Coords(ringCoords);
            }
        } else {
            returnVal = calc_SymmetricRing_Coords(ringCoords);
        }

        // Records this ring's bond neighbours before the lists are cleared, so a later call can
        // recognise the ring.
        setNeighbouringRingBonds(neighbourBonds);
        visited.clear();
        vcoords.clear();

        return returnVal;
    }

    /**
     * True when one atom is terminal and the other has three or more bonds, or when either atom
     * has another bond of bond's type. Otherwise it is true when an atom with exactly two bonds
     * continues in a straight line. Example: a terminal atom joined to an atom with three bonds is
     * centered by the first rule; one with two bonds is not.
     */
    private boolean isCentered(MolBond bond, MolAtom a, MolAtom a2, DPoint3 aP, 
            DPoint3 a2P, int noe, int noe2) {
        boolean isCentered = false;
        if (((noe == 1 && noe2 > 2)
                || (noe > 2 && noe2 == 1))) {
            isCentered = true;
        } else {
            int type = bond.getType();
            for (int i = 0; i < noe && !isCentered; i++) {
                MolBond b = a.getBond(i);
                int t = b.getType();
                if (b != bond && t == type) {
                    isCentered = true;
                }
            }

            for (int i2 = 0; i2 < noe2 && !isCentered; i2++) {
                MolBond b2 = a2.getBond(i2);
                int t2 = b2.getType();
                if (b2 != bond && t2 == type) {
                    isCentered = true;
                }
            }

            // Both straight-line checks below measure angles from aP, the first atom's point.
            double angle = aP.angle2D(a2P.x, a2P.y);

            if (!isCentered && noe == 2) {
                isCentered = isOtherBondInLine(bond, a, noe, aP, angle);
            }
            if (!isCentered && noe2 == 2) {
                isCentered = isOtherBondInLine(bond, a2, noe2, aP, angle);
            }

        }
        return isCentered;
    }

    /**
     * True when a bond of a other than bond leads to an atom whose angle seen from aP equals the
     * given angle minus pi, within 1e-3; only that difference is tested, not angle plus pi. Null
     * bonds and atoms missing from mol are skipped.
     */
    private boolean isOtherBondInLine(MolBond bond, MolAtom a, int noe, DPoint3 aP, double angle) {
        for (int i = 0; i < noe; i++) {
            MolBond bond2 = a.getBond(i);
            if (bond2 != null && bond2 != bond) {
                MolAtom a2 = bond2.getOtherAtom(a);
                int i2 = mol.indexOf(a2);
                if (i2 != -1) {
                    DPoint3 p2 = screenCoords[i2];
                    if (Math.abs(angle - aP.angle2D(p2.x, p2.y) - Math.PI)
                            < 1e-3) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Chooses which of the first two listed rings sets the side. A six-membered ring wins over a
     * ring of another size. Otherwise the bonds of bond's type are counted along each ring's path
     * from a to a2, and the ring with more of them wins. Equal counts, including two six-membered
     * rings with equal counts, return 1 without any geometry.
     */
    private int getBondSide_TwoRings(MolBond bond, MolAtom a, MolAtom a2,
            DPoint3 p, DPoint3 p2, int[][] ringsInMol,
            ArrayList<Integer> ringList) {
        int rl1 = ringsInMol[ringList.get(0)].length;
        int rl2 = ringsInMol[ringList.get(1)].length;
        if (rl1 == 6 && rl2 != 6) {
            return getBondSideToPoint(p, p2,
                    calcCenter(ringsInMol[ringList.get(0)]));
        } else if (rl2 == 6 && rl1 != 6) {
            return getBondSideToPoint(p, p2,
                    calcCenter(ringsInMol[ringList.get(1)]));
        }

        ArrayList<Integer> aList = new ArrayList<Integer>();
        for (int j = 0; j < ringsInMol[ringList.get(0)].length; j++) {
            aList.add(ringsInMol[ringList.get(0)][j]);
        }
        int count1 = countSameTypeBondsInRing(bond, a, a2, aList);

        ArrayList<Integer> bList = new ArrayList<Integer>();
        for (int j = 0; j < ringsInMol[ringList.get(1)].length; j++) {
            bList.add(ringsInMol[ringList.get(1)][j]);
        }
        int count2 = countSameTypeBondsInRing(bond, a, a2, bList);

        if (count1 < count2) {
            return getBondSideToPoint(p, p2,
                    calcCenter(ringsInMol[ringList.get(1)]));
        }
        if (count2 < count1) {
            return getBondSideToPoint(p, p2,
                    calcCenter(ringsInMol[ringList.get(0)]));
        }

        return 1;
    }

    /**
     * Returns the mean screen x and y of the ring's atoms with z left at 0; an empty ring divides
     * 0 by 0 and gives NaN.
     */
    private DPoint3 calcCenter(int[] ring) {
        DPoint3 cp = new DPoint3(0, 0, 0);
        double xsum = 0;
        double ysum = 0;

        for (int i = 0; i < ring.length; i++) {
            DPoint3 p = screenCoords[ring[i]];
            xsum += p.x;
            ysum += p.y;
        }
        cp.x = xsum / ring.length;
        cp.y = ysum / ring.length;

        return cp;
    }

    /**
     * Returns 1 when rp's angle seen from p1 lies strictly between angle - pi and angle, where
     * angle is taken toward p2, and -1 when it lies outside that range. It returns 0 when rp's
     * angle equals angle or angle - pi exactly. Example: angle pi/2 with rp at pi/4 gives 1, and
     * rp at 3pi/4 gives -1.
     */
    private int getBondSideToPoint(DPoint3 p1, DPoint3 p2, DPoint3 rp) {
        double angle = p1.angle2D(p2.x, p2.y);
        // A bond angle within 1e-4 of -pi is moved to about +pi so the range test treats that
        // direction like pi.
        if (angle < 0 && Math.abs(Math.PI + angle) < (0.0001)) {
            angle += 2 * Math.PI;
        }
        double angle2 = p1.angle2D(rp.x, rp.y);
        return ((angle - angle2 > 0) && ((angle - Math.PI - angle2) < 0)) ? 1
                : ((angle2 - angle > 0)
                || ((angle2 - angle + Math.PI) < 0)) ? -1 : 0;
    }

    /**
     * Walks the ring in aList from a toward a2 along the path that avoids bond. At each atom it
     * takes the first bond, other than the one just used, that leads to a ring atom, and counts
     * bonds whose type equals bond's. The walk stops at a2 or after aList.size() - 1 steps; when
     * no such bond exists, the remaining steps change nothing. Example: in a six-membered ring the
     * path from a to a2 has five bonds.
     */
    private int countSameTypeBondsInRing(MolBond bond, MolAtom a, MolAtom a2,
            ArrayList<Integer> aList) {
        int count = 0;
        MolBond oldbond = bond;
        MolAtom oldatom = a;
        for (int i = 0; oldatom != a2 && i < aList.size() - 1; i++) {
            boolean next = false;
            for (int j = 0; j < oldatom.getBondCount() && !next; j++) {
                MolBond b2 = oldatom.getBond(j);
                if (b2 == oldbond) {
                    continue;
                }
                MolAtom a3 = b2.getOtherAtom(oldatom);
                int i2 = mol.indexOf(a3);
                if (aList.contains(i2)) {
                    if (b2.getType() == bond.getType()) {
                        ++count;
                    }
                    next = true;
                    oldbond = b2;
                    oldatom = a3;
                }
            }
        }
        return count;
    }

    /**
     * Adds getBondSideToPoint for every neighbour of both atoms, except across bond itself, and
     * returns the sign of the sum: the side holding more neighbours, or 0 on a tie or with no
     * neighbours. Example: two neighbours on side 1 and one on side -1 give 1.
     */
    private int getBondSideToMoreNeighbours(MolBond bond, MolAtom a, MolAtom a2,
            int noe, int noe2, DPoint3 p, DPoint3 p2) {
        int istOnSide = 0;
        for (int i = 0; i < noe; i++) {
            MolBond bond2 = a.getBond(i);
            if (bond2 != null && bond2 != bond) {
                MolAtom a3 = bond2.getOtherAtom(a);
                int i2 = mol.indexOf(a3);
                if (i2 != -1) {
                    DPoint3 p3 = screenCoords[i2];
                    istOnSide += getBondSideToPoint(p, p2, p3);
                }
            }
        }
        for (int i = 0; i < noe2; i++) {
            MolBond bond2 = a2.getBond(i);
            if (bond2 != null && bond2 != bond) {
                MolAtom a3 = bond2.getOtherAtom(a2);
                int i3 = mol.indexOf(a3);
                if (i3 != -1) {
                    DPoint3 p3 = screenCoords[i3];
                    istOnSide += getBondSideToPoint(p, p2, p3);
                }
            }
        }
        return (istOnSide < 0) ? -1 : (istOnSide > 0) ? 1 : 0;
    }

    /**
     * Same vote as getBondSideToMoreNeighbours, restricted to neighbours joined by AROMATIC bonds
     * whatever bond's own type is.
     */
    private int getBondSideToSameTypeNeighbours(MolBond bond, MolAtom a, MolAtom a2,
            int noe, int noe2, DPoint3 p, DPoint3 p2) {
        int istOnSide = 0;
        for (int i = 0; i < noe; i++) {
            MolBond bond2 = a.getBond(i);
            if (bond2 != null && bond2 != bond) {
                MolAtom a3 = bond2.getOtherAtom(a);
                int i2 = mol.indexOf(a3);
                if (i2 != -1 && bond2.getType() == MolBond.AROMATIC) {
                    DPoint3 p3 = screenCoords[i2];
                    istOnSide += getBondSideToPoint(p, p2, p3);
                }
            }
        }
        for (int i = 0; i < noe2; i++) {
            MolBond bond2 = a2.getBond(i);
            if (bond2 != null && bond2 != bond) {
                MolAtom a3 = bond2.getOtherAtom(a2);
                int i2 = mol.indexOf(a3);
                if (i2 != -1 && bond2.getType() == MolBond.AROMATIC) {
                    DPoint3 p3 = screenCoords[i2];
                    istOnSide += getBondSideToPoint(p, p2, p3);
                }
            }
        }
        return (istOnSide < 0) ? -1 : (istOnSide > 0) ? 1 : 0;
    }

    /**
     * Walks the ring from a2 until it returns to a. At each atom it follows the first bond, other
     * than the one just used, whose far atom is in ring, and appends the bond to visited and the
     * reached point to vcoords. The loop is capped at ring.size() steps, so a walk that cannot
     * close leaves fewer than numatoms bonds, which the caller detects. The screen point is
     * fetched before the ring test, so every neighbour must be in mol.
     */
    private void setRingBondsAndPointsInOrder(MolBond bond, MolAtom a,
            MolAtom a2, ArrayList<Integer> ring) {
        vcoords.add(screenCoords[mol.indexOf(a)]);
        vcoords.add(screenCoords[mol.indexOf(a2)]);
        MolBond oldbond = bond;
        visited.add(bond);
        MolAtom oldatom = a2;
        for (int i = 0; oldatom != a && i < ring.size(); i++) {
            boolean next = false;
            for (int j = 0; j < oldatom.getBondCount() && !next; j++) {
                MolBond b2 = oldatom.getBond(j);
                if (b2 == oldbond) {
                    continue;
                }
                MolAtom a3 = b2.getOtherAtom(oldatom);
                int i2 = mol.indexOf(a3);
                DPoint3 p3 = screenCoords[i2];
                if (ring.contains(i2)) {
                    visited.add(b2);
                    vcoords.add(p3);
                    next = true;
                    oldbond = b2;
                    oldatom = a3;
                }
            }
        }
    }

    /**
     * Returns the common turn direction, 1 or -1, of the closed outline in vcoords, or 0 when two
     * nonzero turns differ or every turn is 0. Each turn is getBondSideToPoint for the next point
     * against an edge normalized as in calculateRingCoords. The sign is restored through res1 or
     * res2, so the result does not depend on which way each edge is drawn.
     */
    private int getConvexRingSideness() {
        int size = vcoords.size();
        // With the start point repeated at the end, index size - 2 is the last distinct point, so
        // the first turn measured is the one at the start point.
        DPoint3 sp = vcoords.get(size - 2);
        DPoint3 p1 = vcoords.get(0);
        DPoint3 p2 = vcoords.get(1);
        int res1 = 1;
        if (p1.y < sp.y - 0.01 || (Math.abs(p1.y - sp.y) <= 0.01
                && p1.x > sp.x + 0.01)) {
            DPoint3 tmp1 = sp;
            sp = p1;
            p1 = tmp1;
            res1 = -1;
        }
        int lastside = res1 * getBondSideToPoint(sp, p1, p2);
        res1 = 1;
        // Turns at the remaining points; lastside takes the first nonzero turn, and collinear
        // steps with side 0 are ignored.
        for (int i = 0; i < size - 2 && res1 != 0; i++) {
            p1 = vcoords.get(i);
            p2 = vcoords.get(i + 1);
            DPoint3 p3 = vcoords.get(i + 2);
            int res2 = 1;
            if (p2.y < p1.y - 0.01 || (Math.abs(p2.y - p1.y) <= 0.01
                    && p2.x > p1.x + 0.01)) {
                DPoint3 tmp2 = p1;
                p1 = p2;
                p2 = tmp2;
                res2 = -1;
            }
            int side = res2 * getBondSideToPoint(p1, p2, p3);
            if (lastside == 0) {
                lastside = side;
            } else if ((side != 0) && (res2 * getBondSideToPoint(p1, p2, p3)) != lastside) {
                res1 = 0;
            }
        }
        return (res1 != 0) ? (lastside) : 0;
    }

    /**
     * Appends one angle per ring point from DrawingUtil.calculateAngle2D on the previous, current
     * and next point, then appends their sum. It fills four ringAtomStatuses slots: all ring atoms
     * selected, all with the same atomic number, all with the same set sequence, and all ring
     * bonds with the same set sequence. Atoms come from ring in ringInMol order and bonds from
     * visited in walk order; each flag compares against the first of each.
     */
    private void setRingDatas(List<Double> angleList,
            boolean[] ringAtomStatuses, ArrayList<Integer> ring) {
        MolBond bond = visited.get(0);
        MolAtom atom = mol.getAtom(ring.get(0));

        boolean allSel = atom.isSelected();
        boolean allSameAtno = true;
        boolean allSameSetseq = true;
        boolean allSameBondSetseq = true;

        DPoint3 p1, p2, p3;

        int atno = atom.getAtno();
        int setseq = atom.getSetSeq();
        int bondsetseq = bond.getSetSeq();

        // The previous point for the start is vcoords[numatoms - 1], the last distinct point, so
        // the first angle belongs to the start point.
        p1 = (DPoint3) vcoords.get(numatoms - 1);
        p2 = (DPoint3) vcoords.get(0);
        double sumAngle = 0;

        for (int i = 0; i < numatoms; i++) {
            atom = mol.getAtom(ring.get(i));
            bond = (MolBond) visited.get(i);
            allSel = allSel && atom.isSelected();
            allSameAtno = allSameAtno && (atno == atom.getAtno());
            allSameSetseq = allSameSetseq && (setseq == atom.getSetSeq());
            allSameBondSetseq = allSameBondSetseq
                    && (bondsetseq == bond.getSetSeq());

            p3 = (DPoint3) vcoords.get(i + 1);

            double angle = DrawingUtil.calculateAngle2D(p1, p3, p2);
            angleList.add(angle);
            sumAngle += angle;

            p1 = p2;
            p2 = p3;
        }

        angleList.add(sumAngle);

        ringAtomStatuses[0] = allSel;
        ringAtomStatuses[1] = allSameAtno;
        ringAtomStatuses[2] = allSameSetseq;
        ringAtomStatuses[3] = allSameBondSetseq;
    }

    /**
     * Removes the sum appended by setRingDatas and calls the ring symmetric when every angle lies
     * within 0.1 of the mean. Four-membered rings also need their first three sides within 0.1 of
     * the closing side. Equal angles alone accept a rectangle: with sides 2 and 1 every angle is
     * equal, yet the side test fails.
     */
    private boolean isSymmetricToOrigo(List<Double> angleList) {
        boolean isSymm = true;
        double sumAngle = angleList.remove(angleList.size() - 1);

        // The check runs only with one angle per atom present; otherwise the ring counts as
        // symmetric.
        if (angleList.size() == numatoms) {
            double avAngle = sumAngle / numatoms;
            for (int i = 0; i < numatoms && isSymm; i++) {
                if (Math.abs(((Double) angleList.get(i)) - avAngle) > 0.1) {
                    isSymm = false;
                }
            }
            if (isSymm && numatoms == 4) {
                double avDist = vcoords.get(3).distance2D(vcoords.get(0));
                for (int i = 0; i < 3 && isSymm; i++) {
                    double dist = vcoords.get(i).distance2D(vcoords.get(i + 1));
                    if (Math.abs(dist - avDist) > 0.1) {
                        isSymm = false;
                    }
                }
            }
        }
        return isSymm;
    }

    /**
     * For each ring bond in walk order, adds the indices of the previous and next bond, wrapping
     * at both ends, to that bond's list in neighbourBonds. Existing lists are extended rather than
     * replaced, so a bond shared by two processed rings ends with four entries. Example: in a
     * hexagon walked as b0..b5, b0 gets b5 and b1.
     */
    private void setNeighbouringRingBonds(
            Map<Integer, ArrayList<Integer>> neighbourBonds) {
        for (int i = 0; i < numatoms; i++) {
            ArrayList<Integer> aL = new ArrayList<Integer>();
            Integer iTmp;
            if (i == 0) {
                iTmp = mol.indexOf(visited.get(numatoms - 1));
                aL.add(iTmp);
            } else {
                aL.add(mol.indexOf(visited.get(i - 1)));
            }
            if (i == numatoms - 1) {
                iTmp = mol.indexOf(visited.get(0));
                aL.add(iTmp);
            } else {
                aL.add(mol.indexOf(visited.get(i + 1)));
            }

            iTmp = mol.indexOf(visited.get(i));
            if (neighbourBonds.containsKey(iTmp)) {
                ArrayList<Integer> aLO = neighbourBonds.get(iTmp);
                aLO.addAll(aL);
                neighbourBonds.put(iTmp, aLO);
            } else {
                neighbourBonds.put(iTmp, aL);
            }
        }
    }

    /**
     * Tries each rotation of the ring points as a mirror axis from the midpoint of side 0-1 to the
     * opposite point, cycleCount = numatoms / 2 + 1; for a pentagon that is point 3. Axes passing
     * isSymmetricToSide are kept in lines, and the shortest one supplies coords and axisP. Two or
     * more axes use the crossing formula and exactly one uses calc_AxisSymmetric_RingCoords. None
     * returns -1 without writing ringCoords.
     */
    private int calcOddRingCoords(double[] ringCoords) {
        int retVal = -1;
        int cycleCount = numatoms / 2 + 1;
        DPoint3 axisP = null;
        DPoint3[] coords = new DPoint3[numatoms];
        int axisCount = 0;
        int imindist = -1;

        Line2D[] lines = new Line2D[numatoms];
        lines[axisCount] = new Line2D.Double();
        double mindist = 0;

        for (int i = 0; i < numatoms; i++) {
            DPoint3[] coordsTmp = new DPoint3[numatoms];
            for (int j = 0; j < numatoms; j++) {
                coordsTmp[j] = vcoords.get(getIndexByN(i + j, numatoms));
            }

            DPoint3 p1 = new DPoint3(
                    (coordsTmp[0].x + coordsTmp[1].x) / 2,
                    (coordsTmp[0].y + coordsTmp[1].y) / 2, 0);
            lines[axisCount].setLine(p1.x, p1.y, coordsTmp[cycleCount].x, coordsTmp[cycleCount].y);
            if (isSymmetricToSide(coordsTmp, lines, axisCount)) {
                double dx = p1.x - coordsTmp[cycleCount].x;
                double dy = p1.y - coordsTmp[cycleCount].y;
                double dist = Math.sqrt(dx * dx + dy * dy);
                if (axisCount == 0 || dist < mindist) {
                    mindist = dist;
                    System.arraycopy(coordsTmp, 0, coords, 0, coords.length);
                    axisP = p1;
                    imindist = axisCount;
                }
                axisCount++;
                // A failed candidate leaves lines[axisCount] to be overwritten by the next
                // rotation; a new slot is made only after a success.
                if (axisCount < numatoms) {
                    lines[axisCount] = new Line2D.Double();
                }
            }
        }

        if (axisCount > 1) {
            retVal = calc_OrigoSymmetric_RingCoords(ringCoords, coords, lines,
                    axisCount, imindist);
            // The angle is taken from the shortest axis's side midpoint toward coords[0], not from
            // the crossing point used as center.
            ringCoords[5] = (axisP != null) ? axisP.angle2D(coords[0].x,
                    coords[0].y) : 0;
        } else if (axisCount == 1) {
            retVal = calc_AxisSymmetric_RingCoords(ringCoords, coords, lines, axisP);
        }
        return retVal;
    }

    /**
     * Centers on the crossing of the chosen axis with the next stored axis, wrapping to lines[0].
     * R is the apothem of a regular polygon with side r, r / 2 * tan((n - 2) * pi / (2n)); for a
     * hexagon of side 1 that is 0.5 * tan(pi/3), about 0.866. The measured distance from the
     * center to side 0-1 goes to [4], and both radii are scaled by 0.7.
     */
    private int calc_OrigoSymmetric_RingCoords(double[] ringCoords, DPoint3[] coords,
            Line2D[] lines, int axisCount, int imindist) {
        DPoint3 axisP = DrawingUtil.calcIntersectPointOf2Lines(
                lines[imindist], lines[getIndexByN(imindist + 1, axisCount)]);
        double l = new Line2D.Double(coords[0].x, coords[0].y,
                coords[1].x, coords[1].y).ptLineDist(axisP.x, axisP.y);
        double dx = coords[0].x - coords[1].x;
        double dy = coords[0].y - coords[1].y;
        double r = Math.sqrt(dx * dx + dy * dy);
        double R = r / 2 * Math.tan((numatoms - 2) * Math.PI / (2 * numatoms));

        ringCoords[0] = axisP.x;
        ringCoords[1] = axisP.y;
        ringCoords[2] = axisP.z;
        ringCoords[3] = R * 0.7;
        ringCoords[4] = l * 0.7;

        return 1;
    }

    /**
     * Handles an odd ring with one mirror axis, lines[0]. For each half of the ring, starting
     * after point 0 when i0 is 0 and after point cycleCount when i0 is 1, it crosses the bisecting
     * lines DrawingUtil returns for neighbouring side pairs. It keeps the crossing nearest its
     * middle side as intP, with that distance as S. The center is then moved from intP onto the
     * axis parallel to side 0-1, and s adjusts S by intP's distance from the axis.
     */
    private int calc_AxisSymmetric_RingCoords(double[] ringCoords, DPoint3[] coords,
            Line2D[] lines, DPoint3 axisP) {
        int cycleCount = numatoms / 2 + 1;
        double[] bLine = null;
        double actd, mindist = Double.MAX_VALUE;
        DPoint3 intP = null;
        Line2D lLine = null, bwLine = null;

        /*Procura os pontos de intersecção de mediatrizes e bissetores,
         e consequentemente o comprimento minimo entre a linha de simetria
         e o ponto de intersecção.*/
        for (int i0 = 0; i0 < 2; i0++) {
            // numatoms / 2 - 1 side pairs per half: one for a pentagon, two for a heptagon.
            for (int i = 0; i < numatoms / 2 - 1; i++) {
                double[] pLine = new double[4];
                double[] pLine2 = new double[4];
                double[] peLine = new double[4];
                for (int j = 0; j < 2; j++) {
                    pLine[2 * j] = coords[getIndexByN(j + 1 + i + i0 * cycleCount, numatoms)].x;
                    pLine[2 * j + 1] = coords[getIndexByN(j + 1 + i + i0 * cycleCount, numatoms)].y;
                    peLine[2 * j] = coords[getIndexByN(j + 2 + i + i0 * cycleCount, numatoms)].x;
                    peLine[2 * j + 1] = coords[getIndexByN(j + 2 + i + i0 * cycleCount, numatoms)].y;
                }
                double[] bLineT = new double[4];
                if (bLine == null) {
                    for (int j = 0; j < 2; j++) {
                        pLine2[2 * j] = coords[getIndexByN(j + i + i0 * cycleCount, numatoms)].x;
                        pLine2[2 * j + 1] = coords[getIndexByN(j + i + i0 * cycleCount, numatoms)].y;
                    }
                    bLineT = DrawingUtil.calcAngleBisectingOf2Lines(
                            pLine2, pLine);
                } else {
                    System.arraycopy(bLine, 0, bLineT, 0, 4);
                }
                bLine = DrawingUtil.calcAngleBisectingOf2Lines(pLine, peLine);
                double[] intPt = DrawingUtil.calcIntersectPointOf2Lines(bLineT,
                        bLine);
                DPoint3 p = new DPoint3(intPt[0], intPt[1], 0);
                Line2D l = new Line2D.Double(
                        pLine[0], pLine[1], pLine[2], pLine[3]);
                actd = l.ptLineDist(intPt[0], intPt[1]);
                if (actd < mindist) {
                    mindist = actd;
                    intP = p;
                    lLine = l;
                    if (i0 == 0) {
                        bwLine = new Line2D.Double(peLine[0], peLine[1], peLine[2], peLine[3]);
                    } else {
                        bwLine = new Line2D.Double(pLine2[0], pLine2[1], pLine2[2], pLine2[3]);
                    }
                }
            }
            // Reset so the second half starts from its own first pair instead of the first half's
            // last bisector.
            bLine = null;
        } /*Searching ends*/

        double S = mindist;
        double s;
        DPoint3 symmaxisIntP = new DPoint3(0, 0, 0);

        // The (int) casts treat coordinate differences under one screen unit as zero, so nearly
        // horizontal or vertical sides take the axis through axisP and coords[cycleCount]
        // directly.
        if ((int) (coords[0].x - coords[1].x) != 0) {
            if ((int) (coords[0].y - coords[1].y) != 0) {
                double m = (coords[0].y - coords[1].y) / (coords[0].x - coords[1].x);
                Line2D.Double symmaxis = new Line2D.Double(intP.x, intP.y,
                        intP.x + 10, intP.y + 10 * m);
                symmaxisIntP = DrawingUtil.calcIntersectPointOf2Lines(
                        lines[0], symmaxis);
            } else {
                symmaxisIntP.y = intP.y;
                double m;
                if (Math.abs(coords[cycleCount].x - axisP.x) < 0.1) {
                    symmaxisIntP.x = axisP.x;
                } else {
                    m = (coords[cycleCount].y - axisP.y)
                            / (coords[cycleCount].x - axisP.x);
                    symmaxisIntP.x = (intP.y - axisP.y) / m + axisP.x;
                }
            }
        } else {
            symmaxisIntP.x = intP.x;
            double m = (coords[cycleCount].y - axisP.y)
                    / (coords[cycleCount].x - axisP.x);
            symmaxisIntP.y = (intP.x - axisP.x) * m + axisP.y;
        }

        // When the point on the axis is nearer to either kept side than intP is, intP's offset
        // from the axis is subtracted from S, otherwise added.
        if (lLine != null && bwLine != null
                && (lLine.ptLineDist(symmaxisIntP.x, symmaxisIntP.y) < lLine.ptLineDist(intP.x, intP.y)
                || bwLine.ptLineDist(symmaxisIntP.x, symmaxisIntP.y) < bwLine.ptLineDist(intP.x, intP.y))) {
            s = S - lines[0].ptLineDist(intP.x, intP.y);
        } else {
            s = S + lines[0].ptLineDist(intP.x, intP.y);
        }

        // If side 0-1 is shorter than the axis, the angle is the axis direction turned by pi/2;
        // otherwise it points from axisP toward coords[0].
        double alpha;
        if (coords[0].distance2D(coords[1])
                < axisP.distance2D(coords[cycleCount])) {
            alpha = axisP.angle2D(coords[cycleCount].x,
                    coords[cycleCount].y) + Math.PI / 2;
        } else {
            alpha = axisP.angle2D(coords[0].x,
                    coords[0].y);
        }

        // ringCoords[2] is not written on this path.
        ringCoords[0] = symmaxisIntP.x;
        ringCoords[1] = symmaxisIntP.y;
        ringCoords[3] = s * 0.7;
        ringCoords[4] = S * 0.7;
        ringCoords[5] = alpha;

        return 1;
    }

    /**
     * Finds mirror axes with searchSymmetricAxises and chooses a formula by their count,
     * axisIndex[0]. More than two axes, or two with no point-to-point axis, use the crossing
     * formula, but only when a side-to-side axis exists. Two with a point axis use
     * calc_TwoAxisSymmetric_RingCoords, and one uses the side or point variant around pLast. Every
     * other case returns -1 and leaves ringCoords untouched.
     */
    private int calcEvenRingCoords(double[] ringCoords) {
        int retVal = -1;
        Line2D[] lines = new Line2D[numatoms];
        /*Array para armazenar os índices da simetria atual,
         a imdice da simetria com distancia minima entre
         linha de simetria e os eixos da ligação, e
         o índice da simetria com ligações rotacionadas 180ºgraus.*/
        int[] axisIndex = new int[3];
        axisIndex[0] = 0;//Inicialmente, índice da possivel médiatriz da linha de simetria
        axisIndex[2] = axisIndex[1] = -1;
        DPoint3[] coords = new DPoint3[numatoms];
        DPoint3[] axisPoints = new DPoint3[4];

        boolean axisCheck = searchSymmetricAxises(lines, axisIndex, coords, axisPoints);

        if (axisIndex[0] > 2 || (axisIndex[0] > 1 && axisPoints[1] == null)) {
            if (axisCheck) {
                retVal = calc_OrigoSymmetric_RingCoords(ringCoords, coords, lines,
                        axisIndex[0], axisIndex[1]);
                // The angle follows the stored side axis that crosses the shortest side, from its
                // first to its second point.
                ringCoords[5] = new DPoint3(lines[axisIndex[2]].getX1(),
                        lines[axisIndex[2]].getY1(),
                        0).angle2D(lines[axisIndex[2]].getX2(),
                                lines[axisIndex[2]].getY2());
            }
        } else if (axisIndex[0] > 1 && axisPoints[1] != null) {
            retVal = calc_TwoAxisSymmetric_RingCoords(ringCoords, coords, lines,
                    axisIndex[0], axisIndex[1], axisPoints[1], axisPoints[3]);
        } else if (axisIndex[0] == 1) {
            DPoint3 pLast = new DPoint3(
                    (axisPoints[0].x + axisPoints[2].x) / 2,
                    (axisPoints[0].y + axisPoints[2].y) / 2, 0);
            if (axisCheck) {
                retVal = calc_SymmetricForSide_RingCoords(ringCoords, coords,
                        axisPoints[0], axisPoints[2], pLast);
            } else {
                retVal = calc_SymmetricForPoint_RingCoords(ringCoords, coords,
                        axisPoints[0], axisPoints[2], pLast);
            }
            // pLast is the midpoint of the single axis, so this angle is the axis direction toward
            // axisPoints[2].
            ringCoords[5] = pLast.angle2D(axisPoints[2].x, axisPoints[2].y);
        }

        return retVal;
    }

    /**
     * Tests numatoms / 2 rotations, enough to meet each axis of an even ring. Each tries an axis
     * through the midpoints of sides 0-1 and n/2 to n/2+1, only when they are within 0.4 rad of
     * parallel, and one through points 0 and n/2. axisIndex[0] counts passing axes, [1] marks the
     * shortest side axis or, without one, the shortest point axis, and [2] the side axis crossing
     * the shortest side. Returns whether any side axis passed.
     */
    private boolean searchSymmetricAxises(Line2D[] lines, int[] axisIndex,
            DPoint3[] coords, DPoint3[] axisPoints) {
        lines[axisIndex[0]] = new Line2D.Double();
        double mindistS = Double.MAX_VALUE;
        double mindistDB = Double.MAX_VALUE;
        double mindist = Double.MAX_VALUE;
        boolean doublebondaxis = false;
        /*Procura na molécula por linhas de simetria.*/
        for (int i = 0; i < numatoms / 2; i++) {
            double angle2;
            DPoint3 p1, p2;
            DPoint3[] coordsT = new DPoint3[numatoms];
            p1 = p2 = null;
            for (int j = 0; j < numatoms; j++) {
                coordsT[j] = vcoords.get(getIndexByN(i + j, numatoms));
            }
            angle2 = coordsT[1].angle2D(coordsT[0].x, coordsT[0].y);
            double angle3 = coordsT[numatoms / 2].angle2D(coordsT[numatoms
                    / 2 + 1].x, coordsT[numatoms / 2 + 1].y);
            if (Math.abs(angle2 - angle3) < 0.4 || 2 * Math.PI - Math.abs(angle2)
                    - Math.abs(angle3) < 0.4) {
                p1 = new DPoint3((coordsT[0].x + coordsT[1].x) / 2,
                        (coordsT[0].y + coordsT[1].y) / 2, 0);
                p2 = new DPoint3((coordsT[numatoms / 2].x + coordsT[numatoms / 2 + 1].x) / 2,
                        (coordsT[numatoms / 2].y + coordsT[numatoms / 2 + 1].y) / 2, 0);
                lines[axisIndex[0]].setLine(p1.x, p1.y, p2.x, p2.y);
                if (isSymmetricToSide(coordsT, lines, axisIndex[0])) {
                    double dx = p1.x - p2.x;
                    double dy = p1.y - p2.y;
                    double dist = Math.sqrt(dx * dx + dy * dy);
                    // mindistS starts at Double.MAX_VALUE, so the first passing side axis always
                    // replaces a point axis chosen earlier.
                    if (axisIndex[0] == 0 || dist < mindistS) {
                        mindistS = dist;
                        System.arraycopy(coordsT, 0, coords, 0, coords.length);
                        axisPoints[0] = p1;
                        axisPoints[2] = p2;
                        axisIndex[1] = axisIndex[0];
                        doublebondaxis = true;
                    }
                    dx = coordsT[0].x - coordsT[1].x;
                    dy = coordsT[0].y - coordsT[1].y;
                    double distBSb = Math.sqrt(dx * dx + dy * dy);
                    if (axisIndex[0] == 0 || distBSb < mindistDB) {
                        mindistDB = distBSb;
                        axisIndex[2] = axisIndex[0];
                    }
                    axisIndex[0]++;
                    if (axisIndex[0] < numatoms) {
                        lines[axisIndex[0]] = new Line2D.Double();
                    }
                }
            }
            // The point axis is tried on every rotation whether or not the side axis passed; a
            // failed candidate's slot is simply overwritten later.
            lines[axisIndex[0]].setLine(coordsT[0].x, coordsT[0].y,
                    coordsT[numatoms / 2].x, coordsT[numatoms / 2].y);
            if (isSymmetricToPoints(coordsT, lines, axisIndex[0])) {
                // Once a side axis exists, a point axis only updates axisPoints[1] and [3] and
                // leaves coords and axisIndex[1] alone.
                if (!doublebondaxis) {
                    double dx = coordsT[0].x - coordsT[numatoms / 2].x;
                    double dy = coordsT[0].y - coordsT[numatoms / 2].y;
                    double dist = Math.sqrt(dx * dx + dy * dy);
                    if (axisIndex[0] == 0 || dist < mindist) {
                        mindist = dist;
                        System.arraycopy(coordsT, 0, coords, 0, coords.length);
                        axisPoints[0] = axisPoints[1] = coordsT[0];
                        axisPoints[2] = axisPoints[3] = coordsT[numatoms / 2];
                        axisIndex[1] = axisIndex[0];
                    }
                } else {
                    /*Caso as ligações do anel tiverem rotacionadas 180º em relação
                     ao centro do mesmo.*/
                    double dx = coordsT[0].x - coordsT[numatoms / 2].x;
                    double dy = coordsT[0].y - coordsT[numatoms / 2].y;
                    double dist = Math.sqrt(dx * dx + dy * dy);
                    if (axisIndex[0] == 0 || dist < mindist) {
                        mindist = dist;
                        axisPoints[1] = coordsT[0];
                        axisPoints[3] = coordsT[numatoms / 2];
                    }
                }
                axisIndex[0]++;
                if (axisIndex[0] < numatoms) {
                    lines[axisIndex[0]] = new Line2D.Double();
                }
            }
        } /*Simetry searching ends*/
        return doublebondaxis;
    }

    /**
     * Tests whether lines[axisIndex] mirrors the points about an axis through side 0-1. Each pair
     * coordsT[i + 2] and coordsT[numatoms - 1 - i] must run within 0.2 rad of the direction from
     * point 1 to point 0, with a second test near plus and minus pi. The pair's midpoint must lie
     * within one twelfth of the pair's mean distance from the axis's infinite line; points 12
     * units off allow 1 unit. A pentagon has one pair, 2 and 4.
     */
    private boolean isSymmetricToSide(DPoint3[] coordsT, Line2D[] lines, int axisIndex) {
        boolean isSymm = true;
        /*Caso as mediatizes dos lados sejam os eixos de simetria,
         a soma e divisão dos ângulos neste eixos em relação a três pontos
         (um em cada extremidade e outro no meio, por ex.) devem ser iguais.*/
        int cycleN = (numatoms - 3) / 2;
        double angle1;
        double[] angle = new double[cycleN];
        angle1 = coordsT[1].angle2D(coordsT[0].x, coordsT[0].y);
        for (int i = 0; i < cycleN && isSymm; i++) {
            DPoint3 p3 = coordsT[i + 2];
            DPoint3 p4 = coordsT[numatoms - 1 - i];
            angle[i] = p3.angle2D(p4.x, p4.y);
            if (Math.abs(angle1 - angle[i]) < 0.2
                    || 2 * Math.PI - Math.abs(angle1) - Math.abs(angle[i]) < 0.2) {
                isSymm = true;
                double minimalc = (lines[axisIndex].ptLineDist(p3.x, p3.y)
                        + lines[axisIndex].ptLineDist(p4.x, p4.y)) / 2.0 / 12;
                if (lines[axisIndex].ptLineDist((p3.x + p4.x) / 2.0, (p3.y + p4.y) / 2.0) > minimalc) {
                    isSymm = false;
                }
            } else {
                isSymm = false;
            }
        }
        return isSymm;
    }

    /**
     * Tests an axis through points 0 and numatoms / 2 with pairs coordsT[i + 1] and
     * coordsT[numatoms - 1 - i]; a hexagon has pairs 1-5 and 2-4. Each pair must match the first
     * pair's direction within 0.2 rad, so the first pair passes that test by construction. Each
     * midpoint must meet the same one-twelfth rule as isSymmetricToSide.
     */
    private boolean isSymmetricToPoints(DPoint3[] coordsT, Line2D[] lines, int axisIndex) {
        boolean isSymm = true;
        int cycleN = (numatoms - 2) / 2;
        double[] angle = new double[cycleN];
        for (int i = 0; i < cycleN && isSymm; i++) {
            DPoint3 p3 = coordsT[i + 1];
            DPoint3 p4 = coordsT[numatoms - 1 - i];
            angle[i] = p3.angle2D(p4.x, p4.y);
            if (Math.abs(angle[i] - angle[0]) < 0.2
                    || 2 * Math.PI - Math.abs(angle[i]) - Math.abs(angle[0]) < 0.2) {
                isSymm = true;
                double minimalc = (lines[axisIndex].ptLineDist(p3.x, p3.y)
                        + lines[axisIndex].ptLineDist(p4.x, p4.y)) / 2.0 / 12;
                if (lines[axisIndex].ptLineDist((p3.x + p4.x) / 2.0, (p3.y + p4.y) / 2.0) > minimalc) {
                    isSymm = false;
                }
            } else {
                isSymm = false;
            }
        }
        return isSymm;
    }

    /**
     * Centers on the crossing of the chosen axis with the next stored one and takes [4] from its
     * distance to side 0-1. h comes from the side length a and the point-axis length b as sqrt(a *
     * b / 2 - a * a / 4). For a regular hexagon with side 1 and b = 2 this is sqrt(0.75), about
     * 0.866, the apothem. [5] is the direction from p to q along the point axis.
     */
    private int calc_TwoAxisSymmetric_RingCoords(double[] ringCoords, DPoint3[] coords,
            Line2D[] lines, int axisCount, int imindist, DPoint3 p, DPoint3 q) {
        int axisIndex = imindist;

        DPoint3 intP = DrawingUtil.calcIntersectPointOf2Lines(
                lines[axisIndex], lines[getIndexByN(axisIndex + 1, axisCount)]);
        Line2D symm1Line = new Line2D.Double(coords[0].x, coords[0].y,
                coords[1].x, coords[1].y);
        double minDist = symm1Line.ptLineDist(intP.x, intP.y);
        double dx = coords[0].x - coords[1].x;
        double dy = coords[0].y - coords[1].y;
        double a = Math.sqrt(dx * dx + dy * dy);
        dx = p.x - q.x;
        dy = p.y - q.y;
        double b = Math.sqrt(dx * dx + dy * dy);
        double h2 = a * (b / 2) - a * a / 4;
        double h = Math.sqrt(h2);

        ringCoords[0] = intP.x;
        ringCoords[1] = intP.y;
        ringCoords[2] = intP.z;
        ringCoords[3] = h * 0.7;
        ringCoords[4] = minDist * 0.7;
        ringCoords[5] = p.angle2D(q.x, q.y);

        return 1;
    }

    /**
     * Even ring with one axis through the midpoints p0 of side 0-1 and pLast of the opposite side;
     * their midpoint pCenter becomes the center. ch is the distance from pCenter to a point on
     * side 0-1's line reached by perpendicular projections from a bisector crossing. [4] is the
     * least distance from pCenter to the sides other than those two. [2] is not written here.
     */
    private int calc_SymmetricForSide_RingCoords(double[] ringCoords, DPoint3[] coords,
            DPoint3 p0, DPoint3 pLast, DPoint3 pCenter) {
        /*o eixo de simetria passa mais próximo da mediatriz da ligação mais distante.
         Ou o oposto.*/
        int cycleCount = numatoms / 2;
        double beta = DrawingUtil.calculateAngle2D(coords[0], pLast, p0);
        // When beta is clearly below pi/2 the labels are mirrored across the axis, reversing the
        // walk: for a hexagon the swaps 1-0, 2-5 and 3-4 turn order 0..5 into 1, 0, 5, 4, 3, 2.
        if (Math.abs(Math.PI / 2 - beta) > 0.01 && beta < Math.PI / 2) {
            for (int i = 0; i < cycleCount; i++) {
                DPoint3 cTmp = coords[i + 1];
                int nextCOrdIndex = (i == 0) ? 0 : numatoms - i;
                coords[i + 1] = coords[nextCOrdIndex];
                coords[nextCOrdIndex] = cTmp;
            }
        }

        double[] blineA = new double[4];
        double[] plineA = new double[4];
        double[] simVector = new double[4];
        double[] llineA = new double[4];
        /*o simVector é o eixo de simetria, uma mediatriz
         que passa pelo ponto de intersecção das médiatrizes dos lados
         e eixos de ligação1. Então é calculado o bissetor destas duas últimas linhas,
         cuja intersecção marca o ponto central do anel(devido à simetria)*/

        blineA[0] = simVector[0] = pLast.x;
        blineA[1] = simVector[1] = pLast.y;
        blineA[2] = p0.x;
        blineA[3] = p0.y;

        simVector[2] = coords[cycleCount + 1].x;
        simVector[3] = coords[cycleCount + 1].y;
        simVector = DrawingUtil.calcAngleBisectingOf2Lines(blineA, simVector);

        plineA[0] = p0.x;
        plineA[1] = p0.y;
        plineA[2] = coords[0].x;
        plineA[3] = coords[0].y;
        double[] perpVect = DrawingUtil.calcAngleBisectingOf2Lines(plineA, blineA);
        double[] simAB = DrawingUtil.calcIntersectPointOf2Lines(perpVect, simVector);

        /*a intersecção entre o eixo de simetria e a linha da ligação 1 é a mesma da
         linha de simetria ou então está no seu prolongamento.
         (*cenário para ângulo entre eixo e ligação1 = 0)*/
        llineA[0] = simAB[0];
        // llineA is the perpendicular to the axis through simAB: slope (p0.x - pLast.x) / (pLast.y
        // - p0.y) is the negative reciprocal of the axis slope, and a vertical step is used when
        // the axis is within 0.001 of horizontal.
        llineA[1] = simAB[1];
        llineA[2] = (Math.abs(pLast.y - p0.y) > 0.001) ? (simAB[0] + 10) : simAB[0];
        llineA[3] = (Math.abs(pLast.y - p0.y) > 0.001) ? (simAB[1]
                + 10 * (p0.x - pLast.x) / (pLast.y - p0.y)) : simAB[1] + 10;
        double[] intP = DrawingUtil.calcIntersectPointOf2Lines(blineA, llineA);
        llineA[0] = intP[0];
        llineA[1] = intP[1];
        // Next comes the perpendicular to side 0-1 through the foot point intP, crossed with the
        // line of p0 and coords[0].
        llineA[2] = (Math.abs(coords[0].y - coords[1].y) > 0.001) ? (llineA[0] + 10) : llineA[0];
        llineA[3] = (Math.abs(coords[0].y - coords[1].y) > 0.001) ? (llineA[1]
                + 10 * (coords[1].x - coords[0].x) / (coords[0].y - coords[1].y)) : llineA[0] + 10;
        intP = DrawingUtil.calcIntersectPointOf2Lines(plineA, llineA);
        double ch = pCenter.distance(new DPoint3(intP[0], intP[1], 0));
        // Skipping index cycleCount - 1 leaves out the side from point n/2 to n/2 + 1; for a
        // hexagon the sides measured are 1-2, 2-3, 4-5 and 5-0.
        double minDist = searchMinForLinePtDist(coords, pCenter, numatoms - 1, cycleCount - 1);

        /*ponto central*/
        ringCoords[0] = pCenter.x;
        ringCoords[1] = pCenter.y;
        ringCoords[3] = ch * 0.7;
        ringCoords[4] = minDist * 0.7;

        return 1;
    }

    /**
     * Even ring with one axis through points p0 and pLast, coords[0] and coords[numatoms / 2] on
     * entry. Labels are first mirrored, and the axis ends possibly exchanged, depending on the
     * angles at the neighbouring points. ch then comes from perpendicular projections as in the
     * side variant. The center is the mean of the centroid and pCenter, and [3] uses the factor
     * 0.6 rather than 0.7.
     */
    private int calc_SymmetricForPoint_RingCoords(double[] ringCoords, DPoint3[] coords,
            DPoint3 p0, DPoint3 pLast, DPoint3 pCenter) {
        /*o eixo de simetria passa pelo ponto de intersecção das mediatrizes dos
         lados mais distantes.*/
        int cycleCount = numatoms / 2;
        double betamin = DrawingUtil.calculateAngle2D(coords[1], pLast,
                p0);
        double betamax = DrawingUtil.calculateAngle2D(coords[numatoms - 1],
                pLast, p0);
        // If the angle at coords[numatoms - 1] is clearly smaller, coords are mirrored across the
        // axis, points 0 and numatoms / 2 staying put: for a hexagon 1 swaps with 5 and 2 with 4.
        if (Math.abs(betamax - betamin) > 0.01 && betamax < betamin) {
            betamin = betamax;
            for (int i = 0; i < cycleCount - 1; i++) {
                DPoint3 cTmp = coords[i + 1];
                coords[i + 1] = coords[numatoms - 1 - i];
                coords[numatoms - 1 - i] = cTmp;
            }
        }

        betamax = DrawingUtil.calculateAngle2D(coords[cycleCount + 1], p0,
                pLast);
        // If the far end's angle is clearly larger, p0 and pLast trade places and the labels
        // rotate by half the ring, so coords[0] stays at p0's point.
        if (Math.abs(betamax - betamin) > 0.01 && betamax > betamin) {
            DPoint3 cTmp = p0;
            p0 = pLast;
            pLast = cTmp;
            for (int i = 0; i < cycleCount; i++) {
                cTmp = coords[i];
                coords[i] = coords[cycleCount + i];
                coords[cycleCount + i] = cTmp;
            }
        }

        double[] blineA = new double[4];
        double[] plineA = new double[4];
        double[] simVector = new double[4];
        double[] llineA = new double[4];

        blineA[0] = p0.x;
        blineA[1] = p0.y;
        blineA[2] = coords[1].x;
        blineA[3] = coords[1].y;

        simVector[0] = pLast.x;
        simVector[1] = pLast.y;
        simVector[2] = coords[cycleCount + 1].x;
        simVector[3] = coords[cycleCount + 1].y;
        double[] bisectA = DrawingUtil.calcAngleBisectingOf2Lines(blineA, simVector);

        plineA[0] = pLast.x;
        plineA[1] = pLast.y;
        plineA[2] = p0.x;
        plineA[3] = p0.y;
        double[] intP = DrawingUtil.calcIntersectPointOf2Lines(bisectA,
                DrawingUtil.calcAngleBisectingOf2Lines(plineA, simVector));
        llineA[0] = intP[0];
        llineA[1] = intP[1];
        llineA[2] = (Math.abs(pLast.y - p0.y) > 0.001) ? (intP[0] + 10) : intP[0];
        llineA[3] = (Math.abs(pLast.y - p0.y) > 0.001) ? (intP[1]
                + 10 * (p0.x - pLast.x) / (pLast.y - p0.y)) : intP[1] + 10;
        intP = DrawingUtil.calcIntersectPointOf2Lines(plineA, llineA);
        llineA[0] = intP[0];
        llineA[1] = intP[1];
        llineA[2] = (Math.abs(p0.y - coords[1].y) > 0.001) ? (llineA[0] + 10) : llineA[0];
        llineA[3] = (Math.abs(p0.y - coords[1].y) > 0.001) ? (llineA[1]
                + 10 * (coords[1].x - p0.x) / (p0.y - coords[1].y)) : llineA[0] + 10;
        intP = DrawingUtil.calcIntersectPointOf2Lines(blineA, llineA);

        double ch = pCenter.distance(new DPoint3(intP[0], intP[1], 0));
        int cycleCount2 = numatoms - cycleCount - 1;
        // cycleCount2 = numatoms / 2 - 1 sides are scanned with index cycleCount2 - 1 skipped; for
        // a hexagon that leaves only side 1-2.
        double minDist = searchMinForLinePtDist(coords, pCenter, cycleCount2, cycleCount2 - 1);

        // Adds into ringCoords[0..2], which must be zero here; z remains the centroid's z after
        // the averaging below.
        for (int i = 0; i < numatoms; i++) {
            ringCoords[0] += vcoords.get(i).x;
            ringCoords[1] += vcoords.get(i).y;
            ringCoords[2] += vcoords.get(i).z;
        }

        ringCoords[0] /= numatoms;
        ringCoords[1] /= numatoms;
        ringCoords[2] /= numatoms;

        ringCoords[0] = (ringCoords[0] + pCenter.x) / 2;
        ringCoords[1] = (ringCoords[1] + pCenter.y) / 2;

        ringCoords[3] = ch * 0.6;
        ringCoords[4] = minDist * 0.7;

        return 1;
    }

    /**
     * Centers at the centroid of the ring points, with both radii 0.7 times the least distance
     * from it to any side's infinite line. Example: a 2 by 4 rectangle centered at the origin has
     * least distance 1, giving 0.7. [5] is not written.
     */
    private int calc_NotSymmetricRing_Coords(double[] ringCoords) {
        for (int i = 0; i < numatoms; i++) {
            ringCoords[0] += vcoords.get(i).x;
            ringCoords[1] += vcoords.get(i).y;
            ringCoords[2] += vcoords.get(i).z;
        }
        ringCoords[0] /= numatoms;
        ringCoords[1] /= numatoms;
        ringCoords[2] /= numatoms;
        double minDt = Double.MAX_VALUE;
        for (int i = 0; i < numatoms; i++) {
            double dt = new Line2D.Double(vcoords.get(i).x,
                    vcoords.get(i).y,
                    vcoords.get(getIndexByN(i + 1, numatoms)).x,
                    vcoords.get(getIndexByN(i + 1, numatoms)).y).ptLineDist(
                            ringCoords[0], ringCoords[1]);
            if (dt < minDt) {
                minDt = dt;
            }
        }
        ringCoords[3] = minDt * 0.7;
        ringCoords[4] = minDt * 0.7;

        return 1;
    }

    /**
     * Handles rings that pass isSymmetricToOrigo: the center is the centroid and x2sum + y2sum
     * becomes the mean squared distance of the points from it. For a regular polygon its root is
     * the circumradius, and times cos(pi / numatoms) it is the apothem. Example: a hexagon with
     * circumradius 1 gives 0.866, then 0.606 after the 0.7 factor. Both radii are equal and [5] is
     * not written.
     */
    private int calc_SymmetricRing_Coords(double[] ringCoords) {
        double x2sum = 0, y2sum = 0;
        for (int i = 0; i < numatoms; i++) {
            ringCoords[0] += vcoords.get(i).x;
            ringCoords[1] += vcoords.get(i).y;
            ringCoords[2] += vcoords.get(i).z;
            x2sum += vcoords.get(i).x * vcoords.get(i).x;
            y2sum += vcoords.get(i).y * vcoords.get(i).y;
        }
        ringCoords[0] /= numatoms;
        ringCoords[1] /= numatoms;
        ringCoords[2] /= numatoms;

        x2sum /= numatoms;
        y2sum /= numatoms;
        // Subtracting the squared means turns the means of squares into variances about the
        // centroid.
        x2sum -= ringCoords[0] * ringCoords[0];
        y2sum -= ringCoords[1] * ringCoords[1];
        ringCoords[3] = Math.cos(Math.PI / numatoms) * Math.sqrt(x2sum + y2sum) * 0.7;
        ringCoords[4] = ringCoords[3];

        return 1;
    }

    /**
     * Returns the least distance from p to the lines through coords[1 + i] and the next point, for
     * i below cycleCount except nextIndex, with indices wrapped modulo cycleCount + 1. With
     * cycleCount = numatoms - 1 the last pair is (numatoms - 1, 0), so side 0-1 is never measured.
     * Returns Double.MAX_VALUE when nothing is measured.
     */
    private double searchMinForLinePtDist(DPoint3[] coords, DPoint3 p, int cycleCount, int nextIndex) {
        double mindist = Double.MAX_VALUE;
        for (int i = 0; i < cycleCount; i++) {
            if (i == nextIndex) {
                continue;
            }
            double ptLDist = new Line2D.Double(coords[1 + i].x, coords[1 + i].y,
                    coords[getIndexByN(2 + i, cycleCount + 1)].x,
                    coords[getIndexByN(2 + i, cycleCount + 1)].y).ptLineDist(p.x, p.y);
            if (ptLDist < mindist) {
                mindist = ptLDist;
            }
        }
        return mindist;
    }

    /**
     * Wraps a into 0..n-1 by adding or subtracting n once, so it is exact for a from -n to 2n - 1:
     * (7, 6) gives 1 and (-1, 6) gives 5.
     */
    private static int getIndexByN(int a, int n) {
        return (a < n && a >= 0) ? a : (a >= n) ? a - n : a + n;
    }
}
