/*
 * Computes where new atoms should go around an existing atom, one bond length away from it, in 2D
 * or 3D, and answers named callback requests with those points. The 2D path turns the atom's bonds
 * into a start angle and an angular step. The 3D path fills an array that starts at the atom's
 * location and picks a placement routine from the atom's bond count and the number of points asked
 * for. Those routines share mkOrth, which normalizes a direction in place and builds two unit
 * vectors perpendicular to it. Combinations that no routine handles leave points at the atom's
 * location, and vectors shorter than 5e-5 count as zero-length.
 */
package beldetia.marvin.modules;

import beldetia.marvin.paint.internal.util.DrawingUtil;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

public class AtomBranchCoords implements CallbackIface {
    /**
     * The data object must be an Object array holding an atom and a Double bond length, plus an
     * Integer count for a multi-point "branch3d" request; other types make the casts throw
     * ClassCastException, and any other name returns null.
     */
    public Object callback(String name, Object data) {
        if (name.equals("branch2d")) {
            Object[] args = (Object[])(Object[])data;
            MolAtom atom = (MolAtom)args[0];
            double bondLength = (Double)args[1];
            // With n = 1 the point sits at offset + delta, for example 0 + 2π for a bare atom,
            // giving (x + L, y) with z unchanged.
            double[] angleInfo = branchAngles2d(atom, 1);
            double theta = angleInfo[0] + angleInfo[1];
            return new DPoint3(atom.getX() + bondLength * Math.cos(theta), atom.getY() + bondLength * Math.sin(theta), atom.getZ());
        }
        if (name.equals("branch3d")) {
            Object[] args = (Object[])(Object[])data;
            MolAtom atom = (MolAtom)args[0];
            double bondLength = (Double)args[1];
            // Without a count, one point is computed and returned alone rather than as an array.
            if (args.length == 2) {
                DPoint3[] newPoints = branchCoords3d(atom, 1, bondLength);
                return newPoints[0];
            }
            int n = (Integer)args[2];
            return branchCoords3d(atom, n, bondLength);
        }
        return null;
    }
    
    /**
     * Returns {offset, delta}: the start angle and the angular step for placing n new bonds in the
     * xy plane.
     */
    static double[] branchAngles2d(MolAtom a, int n) {
        double offset = 0.0;
        double delta = 0.0;
        int valence = a.getBondCount();
        if (valence == 0) {
            delta = Math.PI * 2 / (double)n;
        } else {
            MolBond bond;
            double theta = 0.0;
            MolAtom otherLig = (bond = a.getBond(0)).getOtherAtom(a);
            // A bond shorter than 5e-5 has no usable direction, so theta stays 0.
            if (bond.getLength() >= 5.E-5) {
                theta = Math.atan2(otherLig.getY() - a.getY(), otherLig.getX() - a.getX());
            }
            // With one ligand at angle 0 and n = 1, delta = π, so the new bond points straight
            // away from it.
            if (valence == 1) {
                offset = theta;
                delta = Math.PI * 2 / (double)(n + 1);
            } else {
                // For two or more bonds the first value is used as the start angle and the second
                // is split into n + 1 steps; theta from the first bond is not used here.
                double[] r = DrawingUtil.getLargestBondAngle2D(a);
                delta = r[1] / (double)(n + 1);
                offset = r[0];
            }
        }
        return new double[]{offset, delta};
    }
    
    /**
     * Returns n points, each a bond length from the atom when a routine handles the case;
     * unhandled cases, such as four or more bonds, leave every point at the atom's location.
     */
    static DPoint3[] branchCoords3d(MolAtom a, int n, double bondLength) {
        int valence = a.getBondCount();
        DPoint3[] location = new DPoint3[n];
        for (int i = 0; i < n; ++i) {
            location[i] = a.getLocation();
        }
        if (valence == 0) {
            AtomBranchCoords.branchFromSingleAtom3d(a, location, n, bondLength);
        } else if (valence == 1) {
            AtomBranchCoords.branchFromOneBonded3d(a, location, n, bondLength);
        } else if (valence == 2 && n == 2) {
            AtomBranchCoords.doubleBranchFromTwoBonded3d(a, location, bondLength);
        } else if ((valence == 2 || valence == 3) && n == 1) {
            AtomBranchCoords.singleBranch3d(a, location, bondLength);
        }
        return location;
    }
    
    /**
     * The first point always goes along +y; n = 1 stops there, and for n above 4 the other points
     * stay at the atom.
     */
    private static void branchFromSingleAtom3d(MolAtom a, DPoint3[] location, int n, double bondLength) {
        location[0].y += bondLength;
        if (n == 2) {
            location[1].y -= bondLength;
        } else if (n == 3) {
            // For n = 3, x ± L·√0.75 with y − L/2 gives points L away and 120° apart in the xy
            // plane.
            double d = bondLength * Math.sqrt(0.75);
            DPoint3 dPoint3 = location[1];
            dPoint3.x -= d;
            dPoint3 = location[2];
            dPoint3.x += d;
            location[2].y = a.getY() - bondLength / 2.0;
            location[1].y = a.getY() - bondLength / 2.0;
        } else if (n == 4) {
            double d = Math.sqrt(0.6666666666666666) * bondLength;
            DPoint3 dPoint3 = location[2];
            dPoint3.x -= d;
            dPoint3 = location[3];
            dPoint3.x += d;
            location[3].y = a.getY() - bondLength / 3.0;
            location[2].y = a.getY() - bondLength / 3.0;
            location[1].y = a.getY() - bondLength / 3.0;
        }
    }
    
    /**
     * Places n new points around the far end of the single bond, using a unit vector along the
     * bond and two unit vectors perpendicular to it.
     */
    private static void branchFromOneBonded3d(MolAtom a, DPoint3[] location, int n, double bondLength) {
        MolAtom olig = a.getLigand(0);
        DPoint3 bondVect = a.getLocation();
        DPoint3 orthVect1 = new DPoint3();
        DPoint3 orthVect2 = new DPoint3();
        // bondVect becomes the vector from the ligand to the atom, and mkOrth then scales it to
        // unit length.
        DPoint3 dPoint3 = bondVect;
        dPoint3.x -= olig.getX();
        dPoint3 = bondVect;
        dPoint3.y -= olig.getY();
        dPoint3 = bondVect;
        dPoint3.z -= olig.getZ();
        AtomBranchCoords.mkOrth(bondVect, orthVect1, orthVect2);
        // One new point continues the bond in a straight line.
        if (n == 1) {
            DPoint3 dPoint32 = location[0];
            dPoint32.x += bondLength * bondVect.x;
            dPoint32 = location[0];
            dPoint32.y += bondLength * bondVect.y;
            dPoint32 = location[0];
            dPoint32.z += bondLength * bondVect.z;
        } else if (n == 2) {
            // The centre lies L/2 along the bond and the offsets are ±√0.75·L, so each point is L
            // from the atom and 120° from the existing bond (cosine −0.5).
            double m = 0.5 * bondLength;
            double d = Math.sqrt(0.75) * bondLength;
            double x = a.getX() + m * bondVect.x;
            double y = a.getY() + m * bondVect.y;
            double z = a.getZ() + m * bondVect.z;
            location[0].x = x - d * orthVect1.x;
            location[0].y = y - d * orthVect1.y;
            location[0].z = z - d * orthVect1.z;
            location[1].x = x + d * orthVect1.x;
            location[1].y = y + d * orthVect1.y;
            location[1].z = z + d * orthVect1.z;
        } else if (n == 3) {
            // The centre lies L/3 along the bond; with offsets √(8/9)·L, and −√(8/9)/2·L plus
            // ±√(2/3)·L, the squared lengths are 1/9 + 8/9 = 1/9 + 2/9 + 6/9 = 1 in units of L²,
            // which gives tetrahedral angles.
            double x = a.getX() + bondLength * bondVect.x / 3.0;
            double y = a.getY() + bondLength * bondVect.y / 3.0;
            double z = a.getZ() + bondLength * bondVect.z / 3.0;
            double d = Math.sqrt(0.8888888888888888) * bondLength;
            double x1 = x + d * orthVect2.x;
            double y1 = y + d * orthVect2.y;
            double z1 = z + d * orthVect2.z;
            location[0].x = x1;
            location[0].y = y1;
            location[0].z = z1;
            x1 = x - d * orthVect2.x / 2.0;
            y1 = y - d * orthVect2.y / 2.0;
            z1 = z - d * orthVect2.z / 2.0;
            d = Math.sqrt(0.6666666666666666) * bondLength;
            location[1].x = x1 - d * orthVect1.x;
            location[1].y = y1 - d * orthVect1.y;
            location[1].z = z1 - d * orthVect1.z;
            location[2].x = x1 + d * orthVect1.x;
            location[2].y = y1 + d * orthVect1.y;
            location[2].z = z1 + d * orthVect1.z;
        }
    }
    
    /**
     * Places two points for an atom with two ligands. The sum of the two ligand-to-atom vectors
     * points away from both ligands.
     */
    private static void doubleBranchFromTwoBonded3d(MolAtom a, DPoint3[] location, double bondLength) {
        DPoint3 halfBisector = new DPoint3();
        DPoint3 bondVect = new DPoint3();
        DPoint3 thirdVect = new DPoint3();
        MolAtom olig0 = a.getLigand(0);
        MolAtom olig1 = a.getLigand(1);
        halfBisector.x = 2.0 * a.getX() - olig0.getX() - olig1.getX();
        halfBisector.y = 2.0 * a.getY() - olig0.getY() - olig1.getY();
        halfBisector.z = 2.0 * a.getZ() - olig0.getZ() - olig1.getZ();
        double lv = Math.sqrt(halfBisector.x * halfBisector.x + halfBisector.y * halfBisector.y + halfBisector.z * halfBisector.z);
        // A near-zero sum means the ligands sit opposite each other, so the points go ±L along a
        // line perpendicular to the first bond.
        if (lv < 5.E-5) {
            halfBisector.x = a.getX() - olig0.getX();
            halfBisector.y = a.getY() - olig0.getY();
            halfBisector.z = a.getZ() - olig0.getZ();
            AtomBranchCoords.mkOrth(halfBisector, bondVect, thirdVect);
            DPoint3 dPoint3 = location[0];
            dPoint3.x -= bondLength * bondVect.x;
            dPoint3 = location[0];
            dPoint3.y -= bondLength * bondVect.y;
            dPoint3 = location[0];
            dPoint3.z -= bondLength * bondVect.z;
            dPoint3 = location[1];
            dPoint3.x += bondLength * bondVect.x;
            dPoint3 = location[1];
            dPoint3.y += bondLength * bondVect.y;
            dPoint3 = location[1];
            dPoint3.z += bondLength * bondVect.z;
        } else {
            DPoint3 planeVect = new DPoint3();
            halfBisector.x /= lv;
            halfBisector.y /= lv;
            halfBisector.z /= lv;
            // The cross product of the two bond vectors is normal to the plane of the three atoms;
            // mkOrth normalizes it, or replaces it with unit x if it is near zero.
            bondVect.x = (olig0.getY() - a.getY()) * (olig1.getZ() - a.getZ()) - (olig0.getZ() - a.getZ()) * (olig1.getY() - a.getY());
            bondVect.y = (olig0.getZ() - a.getZ()) * (olig1.getX() - a.getX()) - (olig0.getX() - a.getX()) * (olig1.getZ() - a.getZ());
            bondVect.z = (olig0.getX() - a.getX()) * (olig1.getY() - a.getY()) - (olig0.getY() - a.getY()) * (olig1.getX() - a.getX());
            AtomBranchCoords.mkOrth(bondVect, thirdVect, planeVect);
            // The centre lies L/2 along the bisector and the offsets are ±√0.75·L along the
            // normal, so the two points lie above and below the plane, each 60° from the bisector.
            double angleDelta = Math.sqrt(0.75) * bondLength;
            double x = a.getX() + bondLength * halfBisector.x / 2.0;
            double y = a.getY() + bondLength * halfBisector.y / 2.0;
            double z = a.getZ() + bondLength * halfBisector.z / 2.0;
            location[0].x = x - angleDelta * bondVect.x;
            location[0].y = y - angleDelta * bondVect.y;
            location[0].z = z - angleDelta * bondVect.z;
            location[1].x = x + angleDelta * bondVect.x;
            location[1].y = y + angleDelta * bondVect.y;
            location[1].z = z + angleDelta * bondVect.z;
        }
    }
    
    /**
     * Places one point opposite the combined direction of the atom's two or three ligands.
     */
    private static void singleBranch3d(MolAtom a, DPoint3[] location, double bondLength) {
        MolAtom olig0;
        int valence = a.getBondCount();
        DPoint3 bondVect = new DPoint3();
        DPoint3 orthVect1 = new DPoint3();
        DPoint3 orthVect2 = new DPoint3();
        bondVect.x = 0.0;
        bondVect.y = 0.0;
        bondVect.z = 0.0;
        // Example: atom at the origin with ligands at (1,0,0) and (0,1,0) gives a sum of
        // (−1,−1,0), which normalizes to (−0.707,−0.707,0).
        for (int i = 0; i < valence; ++i) {
            olig0 = a.getLigand(i);
            DPoint3 dPoint3 = bondVect;
            dPoint3.x += a.getX() - olig0.getX();
            dPoint3 = bondVect;
            dPoint3.y += a.getY() - olig0.getY();
            dPoint3 = bondVect;
            dPoint3.z += a.getZ() - olig0.getZ();
        }
        olig0 = a.getLigand(0);
        MolAtom olig1 = a.getLigand(1);
        double lv = Math.sqrt(bondVect.x * bondVect.x + bondVect.y * bondVect.y + bondVect.z * bondVect.z);
        if (lv > 5.E-5) {
            bondVect.x /= lv;
            bondVect.y /= lv;
            bondVect.z /= lv;
        } else if (valence == 3) {
            bondVect.x = (olig0.getY() - a.getY()) * (olig1.getZ() - a.getZ()) - (olig0.getZ() - a.getZ()) * (olig1.getY() - a.getY());
            bondVect.y = (olig0.getZ() - a.getZ()) * (olig1.getX() - a.getX()) - (olig0.getX() - a.getX()) * (olig1.getZ() - a.getZ());
            bondVect.z = (olig0.getX() - a.getX()) * (olig1.getY() - a.getY()) - (olig0.getY() - a.getY()) * (olig1.getX() - a.getX());
            lv = Math.sqrt(bondVect.x * bondVect.x + bondVect.y * bondVect.y + bondVect.z * bondVect.z);
            if (lv >= 5.E-5) {
                bondVect.x /= lv;
                bondVect.y /= lv;
                bondVect.z /= lv;
            }
        }
        // If the direction is still degenerate, for example two opposite ligands, a direction
        // perpendicular to the first bond is used.
        if (lv < 5.E-5) {
            bondVect.x = a.getX() - olig0.getX();
            bondVect.y = a.getY() - olig0.getY();
            bondVect.z = a.getZ() - olig0.getZ();
            AtomBranchCoords.mkOrth(bondVect, orthVect1, orthVect2);
            bondVect.x = orthVect1.x;
            bondVect.y = orthVect1.y;
            bondVect.z = orthVect1.z;
        }
        AtomBranchCoords.mkOrth(bondVect, orthVect1, orthVect2);
        location[0].x = a.getX() + bondLength * bondVect.x;
        location[0].y = a.getY() + bondLength * bondVect.y;
        location[0].z = a.getZ() + bondLength * bondVect.z;
    }
    
    /**
     * v1 is normalized in place, or set to (1,0,0) when it is near zero; v2 and v3 receive unit
     * vectors perpendicular to v1 and to each other.
     */
    private static void mkOrth(DPoint3 v1, DPoint3 v2, DPoint3 v3) {
        double vl = Math.sqrt(v1.x * v1.x + v1.y * v1.y + v1.z * v1.z);
        if (vl < 5.E-5) {
            v1.x = 1.0;
            v1.y = 0.0;
            v1.z = 0.0;
        } else {
            v1.x /= vl;
            v1.y /= vl;
            v1.z /= vl;
        }
        // If x² + y² ≤ 0.5 then z² ≥ 0.5, so either square root is at least √0.5 and never divides
        // by zero. Example: (0,0,2) becomes (0,0,1) with v2 = (−1,0,0).
        if (v1.x * v1.x + v1.y * v1.y > 0.5) {
            vl = Math.sqrt(v1.x * v1.x + v1.y * v1.y);
            v2.x = -v1.y / vl;
            v2.y = v1.x / vl;
            v2.z = 0.0;
        } else {
            vl = Math.sqrt(v1.x * v1.x + v1.z * v1.z);
            v2.x = -v1.z / vl;
            v2.y = 0.0;
            v2.z = v1.x / vl;
        }
        // v3 = v1 × v2; for the example above this gives (0,−1,0).
        v3.x = v1.y * v2.z - v1.z * v2.y;
        v3.y = v1.z * v2.x - v1.x * v2.z;
        v3.z = v1.x * v2.y - v1.y * v2.x;
    }
}
