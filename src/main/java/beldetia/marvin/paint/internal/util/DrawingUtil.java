/*
 * Computes plane and 3D geometry for drawing polymer brackets, placing bracket text, outlining
 * bonds and measuring the angles between an atom's bonds. The bracket methods gather atom or
 * crossing-bond positions from an Sgroup or RepeatingUnitSgroup and return rows of nine doubles:
 * two endpoints (x, y, z each) followed by three zeros. The ladder variants hand four bond
 * endpoints to calcLadderTypePolymerBracket, which fills a four-slot array the caller supplies.
 * The angle helpers run as a pipeline: bondAngles measures each ligand direction, sortAngles
 * reorders angles and ligand indices together, and calcAngleDiffs turns the sorted list into gaps
 * that wrap around a full turn, which getLargestBondAngle2D scans. The line helpers keep no state;
 * the only shared value is the static tolerance EPS, read by getCrossingBonds and isRectangle.
 */
package beldetia.marvin.paint.internal.util;

import beldetia.marvin.paint.internal.Vector2D;
import beldetia.marvin.util.CleanUtil;
import beldetia.marvin.util.GeomCalc;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

public class DrawingUtil
{
    /**
     * Magnitude below which intersect2DSegPoly treats an edge as parallel to the segment;
     * dist3DSegmentToSegment uses the same literal for its parallel test and its snapping of tiny
     * numerators.
     */
    public static final float SMALL_NUM = 0.00000001F;
    /**
     * Public and mutable: changing it moves both the distance cutoff in getCrossingBonds and the
     * angle (radians) and length tolerances in isRectangle.
     */
    public static double EPS = 0.1D;

    /**
     * Writes slots 0 to 3 of arrayOfDPoint3, so the array must hold at least four entries; p11-p12
     * and p21-p22 are the two bonds the bracket crosses, and nothing is returned.
     */
    public static void calcLadderTypePolymerBracket(DPoint3 p11, DPoint3 p12, DPoint3 p21, DPoint3 p22, DPoint3[] arrayOfDPoint3)
    {
        // The two dividing points sit on the two bonds at the same parameter, so the bracket spans
        // matching positions on both bonds.
        DPoint3 localDPoint31 = CleanUtil.calcDividingPoint(p11, p12, 0.7D);
        DPoint3 localDPoint32 = CleanUtil.calcDividingPoint(p21, p22, 0.7D);

        // The same -0.25 parameter is applied with the two points swapped, so slots 0 and 1 are
        // derived symmetrically from the pair.
        arrayOfDPoint3[0] = CleanUtil.calcDividingPoint(localDPoint31, localDPoint32, -0.25D);
        arrayOfDPoint3[1] = CleanUtil.calcDividingPoint(localDPoint32, localDPoint31, -0.25D);

        DPoint3 localDPoint4 = new DPoint3((p12.x + p22.x) / 2.0D, (p12.y + p22.y) / 2.0D, (p12.z + p22.z) / 2.0D);
        DPoint3 localDPoint5 = new DPoint3((p11.x + p21.x) / 2.0D, (p11.y + p21.y) / 2.0D, (p11.z + p21.z) / 2.0D);

        // Slots 0 and 1 must already be filled before this call, because the array is passed in;
        // the two points it returns become slots 2 and 3.
        DPoint3[] arrayDPoint = CleanUtil.calcBracketEndPoints(arrayOfDPoint3, localDPoint5, 0.385D);

        arrayOfDPoint3[2] = arrayDPoint[0];
        arrayOfDPoint3[3] = arrayDPoint[1];
    }

    /**
     * Angle at midPoint between the rays to p1 and p2, from the arc cosine of the normalized 3D
     * dot product, so the result lies in [0, π]. Example: p1=(1,0,0), p2=(0,1,0), midPoint at the
     * origin gives dot 0 and π/2. If either point coincides with midPoint it returns 0 rather than
     * dividing by zero.
     */
    public static double calculateAngle(DPoint3 p1, DPoint3 p2, DPoint3 midPoint)
    {
        double d = p1.distance(midPoint);
        double l2 = p2.distance(midPoint);

        if (d != 0.0D && l2 != 0.0D)
            return Math.acos(((p1.x - midPoint.x) * (p2.x - midPoint.x) + (p1.y - midPoint.y) * (p2.y - midPoint.y) + (p1.z - midPoint.z) * (p2.z - midPoint.z)) / (d * l2));

        return 0.0D;
    }

    /**
     * Same as calculateAngle but ignores z. Example: p1=(3,4,9), p2=(3,0,0), midPoint at the
     * origin gives lengths 5 and 3, dot 9, acos(9/15) ≈ 0.927 rad.
     */
    public static double calculateAngle2D(DPoint3 p1, DPoint3 p2, DPoint3 midPoint)
    {
        double dx1 = p1.x - midPoint.x;
        double dy1 = p1.y - midPoint.y;
        double d = Math.sqrt(dx1 * dx1 + dy1 * dy1);

        double dx2 = p2.x - midPoint.x;
        double dy2 = p2.y - midPoint.y;
        double l2 = Math.sqrt(dx2 * dx2 + dy2 * dy2);

        if (d != 0.0D && l2 != 0.0D) {
            return Math.acos(((p1.x - midPoint.x) * (p2.x - midPoint.x) + (p1.y - midPoint.y) * (p2.y - midPoint.y)) / (d * l2));
        }

        return 0.0D;
    }

    /**
     * Brackets from the x/y bounding box of the group's own atoms, widened by offset on every
     * side. Row 1 is the left bracket from (minX-off, minY-off) up to (minX-off, maxY+off); row 0
     * is the right bracket from (maxX+off, maxY+off) down to (maxX+off, minY-off). Example: x in
     * [0,2], y in [1,3] gives row 1 = (-0.784, 0.216) to (-0.784, 3.784). Slots 6 to 8 stay zero.
     */
    public static double[][] getBracketCoords(Sgroup sgroup) {
        double[][] toReturn = new double[2][9];
        double r11;
        double r12;
        double r21;
        double r22;
        MolAtom[] atoms = sgroup.getAtomArray();
        // Starting at ±Double.MAX_VALUE lets the first atom set every extreme; with no atoms these
        // extremes stay in place and offset is applied to them.
        r11 = r12 = 1.7976931348623157E+308D;
        r21 = r22 = -1.7976931348623157E+308D;
        double offset = 0.7840000000000001D;

        for (int i = 0; i < atoms.length; i++) {
            double x = atoms[i].getX();
            if (x > r21)
                r21 = x;
            if (x < r11) {
                r11 = x;
            }

            double y = atoms[i].getY();
            if (y > r22)
                r22 = y;
            if (y < r12)
                r12 = y;
        }
        toReturn[1][0] = (r11 - offset);
        toReturn[1][1] = (r12 - offset);
        toReturn[1][2] = 0.0D;

        toReturn[1][3] = (r11 - offset);
        toReturn[1][4] = (r22 + offset);
        toReturn[1][5] = 0.0D;

        toReturn[0][0] = (r21 + offset);
        toReturn[0][1] = (r22 + offset);
        toReturn[0][2] = 0.0D;

        toReturn[0][3] = (r21 + offset);
        toReturn[0][4] = (r12 - offset);
        toReturn[0][5] = 0.0D;

        return toReturn;
    }

    /**
     * Starts from the group's own atom box, then recurses into each child, widens the child's
     * brackets and merges them so the parent brackets enclose all nested brackets with a margin.
     */
    public static double[][] getBracketCoordsfromChildren(Sgroup sgroup) {
        double[][] toReturn = (double[][])null;
        if (sgroup.getChildSgroupCount() == 0)
            getBracketCoords(sgroup);
        double[][] parentBracket = getBracketCoords(sgroup);

        for (int i = 0; i < sgroup.getChildSgroupCount(); i++) {
            double[][] temp = getBracketCoordsfromChildren(sgroup.getChildSgroup(i));
            // The right-side shift grows with the longer of the parent's subscript and superscript
            // texts. Example: subscript "n" and no superscript give 0.5133 * 1 + 2 = 2.5133.
            int chsupl = sgroup.getSubscript() == null ? 0 : sgroup.getSubscript().length();
            int chsupr = sgroup.getSuperscript() == null ? 0 : sgroup.getSuperscript().length();
            double supshift = 0.5133333333333333D * Math.max(chsupl, chsupr) + 2.0D;
            double eps = 0.5133333333333333D;

            // Each child's left x values and lower y values move out by eps and its upper y values
            // move up by eps. temp is the array the recursive call returns, so it is edited in
            // place.
            temp[1][1] -= eps;
            temp[0][4] -= eps;
            temp[1][0] -= eps;
            temp[1][3] -= eps;
            temp[1][4] += eps;
            temp[0][1] += eps;
            // The child's right bracket x values are pushed out by supshift rather than eps,
            // leaving room for the parent's text on that side.
            temp[0][3] += supshift;
            temp[0][0] += supshift;

            if (parentBracket == null) {
                parentBracket = temp;
            }
            else {
                // The merge keeps the outermost value of each coordinate: min for left x and lower
                // y, max for right x and upper y. The z slots keep the parent's own values.
                parentBracket[1][0] = Math.min(parentBracket[1][0], temp[1][0]);
                parentBracket[1][1] = Math.min(parentBracket[1][1], temp[1][1]);
                parentBracket[1][3] = Math.min(parentBracket[1][3], temp[1][3]);
                parentBracket[0][4] = Math.min(parentBracket[0][4], temp[0][4]);
                parentBracket[1][4] = Math.max(parentBracket[1][4], temp[1][4]);
                parentBracket[0][1] = Math.max(parentBracket[0][1], temp[0][1]);
                parentBracket[0][3] = Math.max(parentBracket[0][3], temp[0][3]);
                parentBracket[0][0] = Math.max(parentBracket[0][0], temp[0][0]);
            }

        }

        return parentBracket;
    }

    /**
     * With no crossing bonds this falls back to the child-aware box brackets (two rows); otherwise
     * it returns one row per crossing bond.
     */
    public static double[][] getSimpleBracketCoords(RepeatingUnitSgroup rbu) {
        MolBond[] crossingBonds = rbu.findCrossingBonds();

        if (crossingBonds.length == 0) {
            return getBracketCoordsfromChildren(rbu);
        }
        double[][] bracketEndPoints = new double[crossingBonds.length][9];

        for (int i = 0; i < crossingBonds.length; i++) {
            // The inside atom is atom1 when the group contains it, otherwise atom2.
            MolAtom insideAtom = rbu.indexOf(crossingBonds[i].getAtom1()) >= 0 ? crossingBonds[i].getAtom1() : crossingBonds[i].getAtom2();

            DPoint3[] points = CleanUtil.calcSimplePolymerBracket(insideAtom.getLocation(), crossingBonds[i].getOtherAtom(insideAtom).getLocation(), 0.7D);

            // Orders the two bracket ends: when point 0 lies left of point 2, point 0 becomes the
            // one with the lower y; otherwise it becomes the one with the higher y. Example:
            // points (0,5), (0,1), (3,3) give 0 < 3 and 5 > 1, so they swap and the row starts at
            // (0,1).
            if (points[0].x < points[2].x) {
                if (points[0].y > points[1].y) {
                    DPoint3 temp = points[0];
                    points[0] = points[1];
                    points[1] = temp;
                }
            } else if (points[0].y < points[1].y) {
                DPoint3 temp = points[0];
                points[0] = points[1];
                points[1] = temp;
            }

            bracketEndPoints[i][0] = points[0].x;
            bracketEndPoints[i][1] = points[0].y;
            bracketEndPoints[i][2] = points[0].z;
            bracketEndPoints[i][3] = points[1].x;
            bracketEndPoints[i][4] = points[1].y;
            bracketEndPoints[i][5] = points[1].z;
            bracketEndPoints[i][6] = 0.0D;
            bracketEndPoints[i][7] = 0.0D;
            bracketEndPoints[i][8] = 0.0D;
        }

        return bracketEndPoints;
    }

    /**
     * Row 0 comes from the tail crossing bonds and row 1 from the head crossing bonds, each built
     * by the overload below.
     */
    public static double[][] getBracketCoords(RepeatingUnitSgroup rbu)
    {
        double[][] bracketEndPoints = new double[2][];

        bracketEndPoints[0] = getBracketCoords(rbu.getTailCrossingBonds(), rbu);
        bracketEndPoints[1] = getBracketCoords(rbu.getHeadCrossingBonds(), rbu);

        return bracketEndPoints;
    }

    /**
     * Needs at least two bonds in verticalBonds and uses only the first two. For each bond the end
     * the group contains (else atom2) goes first, then the opposite end. The same end-ordering
     * rule as getSimpleBracketCoords is applied before the row is filled.
     */
    public static double[] getBracketCoords(MolBond[] verticalBonds, RepeatingUnitSgroup rbu)
    {
        double[] bracketEndPoints = new double[9];
        MolAtom v1a1 = rbu.indexOf(verticalBonds[0].getAtom1()) > -1 ? verticalBonds[0].getAtom1() : verticalBonds[0].getAtom2();

        MolAtom v2a1 = rbu.indexOf(verticalBonds[1].getAtom1()) > -1 ? verticalBonds[1].getAtom1() : verticalBonds[1].getAtom2();

        DPoint3[] points = new DPoint3[4];
        calcLadderTypePolymerBracket(v1a1.getLocation(), verticalBonds[0].getOtherAtom(v1a1).getLocation(), v2a1.getLocation(), verticalBonds[1].getOtherAtom(v2a1).getLocation(), points);

        if (points[0].x < points[2].x) {
            if (points[0].y > points[1].y) {
                DPoint3 temp = points[0];
                points[0] = points[1];
                points[1] = temp;
            }
        } else if (points[0].y < points[1].y) {
            DPoint3 temp = points[0];
            points[0] = points[1];
            points[1] = temp;
        }

        bracketEndPoints[0] = points[0].x;
        bracketEndPoints[1] = points[0].y;
        bracketEndPoints[2] = points[0].z;
        bracketEndPoints[3] = points[1].x;
        bracketEndPoints[4] = points[1].y;
        bracketEndPoints[5] = points[1].z;
        bracketEndPoints[6] = 0.0D;
        bracketEndPoints[7] = 0.0D;
        bracketEndPoints[8] = 0.0D;

        return bracketEndPoints;
    }

    // Shortest distance between the segments p00-p01 and p10-p11.
    private static double dist3DSegmentToSegment(DPoint3 p00, DPoint3 p01, DPoint3 p10, DPoint3 p11)
    {
        // GeomCalc.newVector returns an int that the later GeomCalc calls take to refer to the
        // vector; coordinates are narrowed to float here. u and v run along the two segments and w
        // runs from the second segment's start to the first's.
        int u3d = GeomCalc.newVector((float)(p01.x - p00.x), (float)(p01.y - p00.y), (float)(p01.z - p00.z));

        int v3d = GeomCalc.newVector((float)(p11.x - p10.x), (float)(p11.y - p10.y), (float)(p11.z - p10.z));

        int w3d = GeomCalc.newVector((float)(p00.x - p10.x), (float)(p00.y - p10.y), (float)(p00.z - p10.z));

        // These five products feed the usual closest-points solution. s is the parameter on the
        // first segment and t on the second, each kept as a fraction sN/sD and tN/tD and clamped
        // to [0,1].
        float a = GeomCalc.dot(u3d, u3d);
        float b = GeomCalc.dot(u3d, v3d);
        float c = GeomCalc.dot(v3d, v3d);
        float d = GeomCalc.dot(u3d, w3d);
        float e = GeomCalc.dot(v3d, w3d);

        // D is zero when the segments are parallel, because a*c equals b*b exactly then.
        float D = a * c - b * b;

        float denom = D;

        float sD = denom;

        float tD = denom;

        float sN;
        float tN;

        // Nearly parallel case: fix s at the first segment's start and take t from projecting that
        // point, since the unclamped formula would divide by almost zero.
        if (D < 0.00000001F) {
            sN = 0.0F;
            sD = 1.0F;
            tN = e;
            tD = c;
        } else {
            sN = b * e - c * d;
            tN = a * e - b * d;
            // An unclamped s outside [0,1] is pinned to the nearer end, and t is recomputed for
            // that end point.
            if (sN < 0.0D) {
                sN = 0.0F;
                tN = e;
                tD = c;
            } else if (sN > sD) {
                sN = sD;
                tN = e + b;
                tD = c;
            }
        }

        // If t falls outside [0,1] it is pinned, and s is recomputed as the projection of that end
        // of the second segment onto the first, again clamped into [0,1].
        if (tN < 0.0D) {
            tN = 0.0F;

            if (-d < 0.0D) {
                sN = 0.0F;
            }
            else if (-d > a) {
                sN = sD;
            }
            else {
                sN = -d;
                sD = a;
            }
        } else if (tN > tD) {
            tN = tD;

            if (-d + b < 0.0D) {
                sN = 0.0F;
            }
            else if (-d + b > a) {
                sN = sD;
            }
            else {
                sN = -d + b;
                sD = a;
            }
        }
        // Near-zero numerators are snapped to zero so the parameters come out exactly at the
        // segment start.
        float sc = Math.abs(sN) < 0.00000001F ? 0.0F : sN / sD;

        float tc = Math.abs(tN) < 0.00000001F ? 0.0F : tN / tD;

        // The scale, sub and increase calls build w + sc*u - tc*v, the vector between the two
        // closest points; its length is the result. Example: (0,0,0)-(1,0,0) against
        // (0,1,0)-(1,1,0) is parallel, gives s=t=0, leaves w=(0,-1,0) and returns 1.
        GeomCalc.scale(u3d, sc);
        GeomCalc.scale(v3d, tc);
        int dP = GeomCalc.sub(u3d, v3d);
        GeomCalc.increase(dP, w3d);

        return GeomCalc.length(dP);
    }

    /**
     * Collects bonds whose segment passes within EPS of the segment p1-p2. Iterating from the last
     * bond down means the result lists matches in reverse input order.
     */
    public static MolBond[] getCrossingBonds(MolBond[] bonds, DPoint3 p1, DPoint3 p2, boolean lassoInside)
    {
        List xbonds = new ArrayList();

        for (int i = bonds.length - 1; i >= 0; i--) {
            DPoint3 a1p = bonds[i].getAtom1().getLocation();
            DPoint3 a2p = bonds[i].getAtom2().getLocation();
            // When lassoInside is false, z is set to zero on the points getLocation returned, so
            // the test happens in the drawing plane.
            if (!lassoInside) {
                a1p.z = 0.0D;
                a2p.z = 0.0D;
            }
            double dist = dist3DSegmentToSegment(a1p, a2p, p1, p2);
            if (dist < EPS) {
                xbonds.add(bonds[i]);
            }
        }

        MolBond[] au = new MolBond[xbonds.size()];
        xbonds.toArray(au);
        return au;
    }

    /**
     * Returns the point at distance len2 from butom toward top: with v = len2/len1 the weights
     * reduce to butom + (len2/all)(top - butom). Example: butom (0,0), top (10,0), len2 4 gives
     * all 10, len1 6, v 0.667 and x = 6.667/1.667 = 4. z keeps its default.
     */
    private static DPoint3 divideSegment(DPoint3 butom, DPoint3 top, int len2)
    {
        DPoint3 p = new DPoint3();
        double all = butom.distance(top);
        double len1 = all - len2;
        double v = len2 / len1;
        p.x = ((v * top.x + butom.x) / (1.0D + v));
        p.y = ((v * top.y + butom.y) / (1.0D + v));
        return p;
    }

    /**
     * Places two text anchors for boxes of size rect1 and rect2 beside the line p[0]-p[1], and
     * uses p[2] to choose the side. It returns null when p[0] and p[1] coincide.
     */
    public static DPoint3[] calcScriptPosition(Rectangle rect1, Rectangle rect2, DPoint3[] p)
    {
        DPoint3[] retP = new DPoint3[2];

        if (p[0].distance(p[1]) == 0.0D)
            return null;
        // Puts the higher point (larger y) in p[0] and swaps p[2] with p[3] to keep each pair
        // together; this reorders the caller's array.
        if (p[0].y < p[1].y) {
            DPoint3 temp = p[0];
            p[0] = p[1];
            p[1] = temp;
            temp = p[2];
            p[2] = p[3];
            p[3] = temp;
        }

        // Each branch measures the angle at p[1] between a horizontal ray (toward (p[0].x,
        // p[1].y)) and p[0], which is the line's slope angle. Above π/4 the line counts as steep.
        double angle = 0.0D;

        // The four branches cover where p[0] lies relative to p[2]: left and above, right and
        // above, right and level-or-below, and the rest. Each branch offsets the anchors to the
        // matching side, with a 2-unit gap in the first three.
        if (p[0].x <= p[2].x && p[0].y > p[2].y) {
            angle = calculateAngle(new DPoint3(p[0].x, p[1].y, 0.0D), p[0], p[1]);

            if (angle > 0.7853981633974483D) {
                retP[1] = new DPoint3(p[1].x - rect2.width - 2.0D, p[1].y + 2.0D, 0.0D);

                // On a steep line the first anchor goes rect1.height along the line from p[0]
                // toward p[1], then shifts left by the box width plus the gap.
                retP[0] = divideSegment(p[0], p[1], rect1.height);
                retP[0].x -= rect1.width + 2;
                retP[0].y += 2.0D;
            } else {
                retP[1] = divideSegment(p[1], p[0], rect2.width);
                retP[1].x -= rect2.width + 2;
                retP[1].y += 2.0D;
                retP[0] = new DPoint3(p[0].x - rect1.width - 2.0D, p[0].y + 2.0D, 0.0D);
            }
        }
        else if (p[0].x > p[2].x && p[0].y > p[2].y) {
            angle = calculateAngle(new DPoint3(p[0].x, p[1].y, 0.0D), p[0], p[1]);

            if (angle > 0.7853981633974483D) {
                retP[1] = new DPoint3(p[1].x + 2.0D, p[1].y + 2.0D, 0.0D);
                retP[0] = divideSegment(p[0], p[1], rect1.height);
                retP[0].x += 2.0D;
                retP[0].y += 2.0D;
            } else {
                retP[1] = divideSegment(p[1], p[0], rect2.width);
                retP[1].x += 2.0D;
                retP[1].y += 2.0D;
                retP[0] = new DPoint3(p[0].x + 2.0D, p[0].y + 2.0D, 0.0D);
            }
        }
        else if (p[0].x > p[2].x && p[0].y <= p[2].y) {
            angle = calculateAngle(new DPoint3(p[0].x, p[1].y, 0.0D), p[0], p[1]);

            // A zero angle (a horizontal line) falls into the else branch here, as it does in the
            // last case.
            if ((angle < 0.7853981633974483D) && (angle != 0.0D))
            {
                retP[1] = new DPoint3(p[1].x + 2.0D, p[1].y - 2.0D - rect2.height, 0.0D);

                retP[0] = divideSegment(p[0], p[1], rect1.width);

                retP[0].x += 2.0D;
                retP[0].y -= rect1.height + 2;
            } else {
                retP[1] = divideSegment(p[1], p[0], rect2.height);

                retP[1].x += 2.0D;
                retP[1].y -= rect2.height + 2;
                retP[0] = new DPoint3(p[0].x + 2.0D, p[0].y - rect1.height - 2.0D, 0.0D);
            }
        }
        else
        {
            angle = calculateAngle(new DPoint3(p[0].x, p[1].y, 0.0D), p[0], p[1]);

            if (!(angle > 0.7853981633974483D) && (angle != 0.0D))
            {
                retP[1] = new DPoint3(p[1].x - rect2.width, p[1].y - rect2.height, 0.0D);

                retP[0] = divideSegment(p[0], p[1], rect1.width);
                retP[0].x -= rect1.width;
                retP[0].y -= rect1.height;
            } else {
                retP[1] = divideSegment(p[0], p[1], rect2.height);
                retP[1].x -= rect2.width;
                retP[1].y -= rect2.height;
                retP[0] = new DPoint3(p[0].x - rect1.width, p[0].y - rect1.height, 0.0D);
            }
        }

        return retP;
    }

    /**
     * Builds a closed seven-point outline around fPoint-tPoint; slot 6 repeats slot 0, which suits
     * the closed polygon that intersect2DSegPoly expects. Around each end E with its dividing
     * point C, the slots hold E plus (C-E) turned by +90°, the reflection 2E - C, and E plus (C-E)
     * turned by -90°. Example: C = E + (r,0) gives E+(0,r), E+(-r,0) and E+(0,-r).
     */
    public static DPoint3[] getBondBounds(int mbResolution, DPoint3 fPoint, DPoint3 tPoint)
    {
        DPoint3[] retP = new DPoint3[7];
        double dist = fPoint.distance2D(tPoint);

        DPoint3 crossBondEndsCoordinates1 = CleanUtil.calcDividingPoint(fPoint, tPoint, mbResolution / dist);

        DPoint3 crossBondEndsCoordinates2 = CleanUtil.calcDividingPoint(tPoint, fPoint, mbResolution / dist);
        retP[0] = new DPoint3(fPoint.y - crossBondEndsCoordinates1.y + fPoint.x, crossBondEndsCoordinates1.x - fPoint.x + fPoint.y, 0.0D);

        retP[1] = new DPoint3(-crossBondEndsCoordinates1.x + 2.0D * fPoint.x, -crossBondEndsCoordinates1.y + 2.0D * fPoint.y, 0.0D);

        retP[2] = new DPoint3(crossBondEndsCoordinates1.y - fPoint.y + fPoint.x, fPoint.x - crossBondEndsCoordinates1.x + fPoint.y, 0.0D);

        retP[3] = new DPoint3(tPoint.y - crossBondEndsCoordinates2.y + tPoint.x, crossBondEndsCoordinates2.x - tPoint.x + tPoint.y, 0.0D);

        retP[4] = new DPoint3(-crossBondEndsCoordinates2.x + 2.0D * tPoint.x, -crossBondEndsCoordinates2.y + 2.0D * tPoint.y, 0.0D);

        retP[5] = new DPoint3(crossBondEndsCoordinates2.y - tPoint.y + tPoint.x, tPoint.x - crossBondEndsCoordinates2.x + tPoint.y, 0.0D);

        retP[6] = new DPoint3(fPoint.y - crossBondEndsCoordinates1.y + fPoint.x, crossBondEndsCoordinates1.x - fPoint.x + fPoint.y, 0.0D);

        return retP;
    }

    /**
     * Shortcut for containsPointWithDiff with a tolerance of 1.
     */
    public static boolean containsPoint(Line2D.Double segment, Point2D point2D)
    {
        return containsPointWithDiff(segment, point2D, 1.0D);
    }

    /**
     * Uses the triangle inequality: |AP| + |PB| equals |AB| only for points on the segment, so a
     * small gap means the point is on or near it. Example: A(0,0), B(4,0), P(2,1) gives |4 -
     * 2*2.236| = 0.472 < 1, so the result is true.
     */
    public static boolean containsPointWithDiff(Line2D.Double segment, Point2D point2D, double diff)
    {
        return diff > Math.abs(segment.getP2().distance(segment.getP1()) - point2D.distance(segment.getP1()) - point2D.distance(segment.getP2()));
    }

    // Clips the segment p0-p1 against the closed polygon; returns null when nothing remains.
    public static Line2D.Double intersect2DSegPoly(double p0x, double p0y, double p1x, double p1y, DPoint3[] closedPoly)
    {
        // Parametric clipping: t_E is the largest entering parameter and t_L the smallest leaving
        // one, starting from the whole segment [0,1].
        double t_E = 0.0D;
        double t_L = 1.0D;
        double t_C = 0.0D;

        double t_c = 0.0D;

        Vector2D p1_ = new Vector2D(p1x, p1y);
        Vector2D p0_ = new Vector2D(p0x, p0y);
        Vector2D dp1_ = new Vector2D(0.0D, 0.0D);
        Vector2D.subtract(dp1_, p1_, p0_);
        Vector2D dpt = new Vector2D(0.0D, 0.0D);

        Vector2D[] CP = new Vector2D[closedPoly.length];

        for (int i = 0; i < closedPoly.length; i++) {
            CP[i] = new Vector2D(closedPoly[i].x, closedPoly[i].y);
        }
        // Edges run only between consecutive entries, with no wrap from last to first, so the
        // array must end by repeating its first vertex for the outline to close.
        for (int i = 0; i < CP.length - 1; i++)
        {
            dpt.set(closedPoly[(i + 1)].x - closedPoly[i].x, closedPoly[(i + 1)].y - closedPoly[i].y);

            // t_C and t_c are the numerator and denominator for where the segment's line meets
            // this edge's line, from perp products of the edge direction.
            t_C = Vector2D.perp(dpt, p0_.subtract(CP[i]));
            t_c = -1.0D * Vector2D.perp(dpt, dp1_);

            // Parallel to this edge: a negative t_C puts the segment wholly on the outer side, so
            // nothing remains; otherwise the edge cannot clip it and is skipped.
            if (Math.abs(t_c) < SMALL_NUM) {
                if (t_C < 0.0D) return null; continue;
            }

            double t = t_C / t_c;

            // A negative denominator marks an entering crossing, which can only raise t_E;
            // otherwise the crossing is leaving and can only lower t_L. Once t_E exceeds t_L the
            // clipped part is empty.
            if (t_c < 0.0D) {
                if (t > t_E) {
                    t_E = t;
                    if (t_E > t_L) return null;
                }
            } else if (t < t_L) {
                t_L = t;
                if (t_L < t_E) return null; 
            }
        }

        // The result runs from p0 + t_E*d to p0 + t_L*d; a segment wholly inside comes back
        // unchanged as [0,1].
        return new Line2D.Double(p0_.add(dp1_.scalar(t_E)).toPoint2D(), p0_.add(dp1_.scalar(t_L)).toPoint2D());
    }

    /**
     * The point called inner for each bond is atom1's location when the group does not contain
     * atom1, otherwise atom2's; the outer point is the other end, found by reference comparison.
     * It returns the midpoints of the two inner points (slot 1) and the two outer points (slot 0),
     * and it fills bracketEndPoints as a side effect.
     */
    private static DPoint3[] calcLadderTypeCrossings(Sgroup group, MolBond v1, MolBond v2, DPoint3[] bracketEndPoints)
    {
        DPoint3[] textPoints = new DPoint3[2];
        DPoint3 v1p1 = v1.getAtom1().getLocation();
        DPoint3 v1p2 = v1.getAtom2().getLocation();
        DPoint3 v2p1 = v2.getAtom1().getLocation();
        DPoint3 v2p2 = v2.getAtom2().getLocation();
        DPoint3 v1InnerPoint = group.indexOf(v1.getAtom1()) < 0 ? v1p1 : v1p2;

        DPoint3 v2InnerPoint = group.indexOf(v2.getAtom1()) < 0 ? v2p1 : v2p2;

        DPoint3 v1OuterPoint = v1InnerPoint == v1p1 ? v1p2 : v1p1;

        DPoint3 v2OuterPoint = v2InnerPoint == v2p1 ? v2p2 : v2p1;

        textPoints[1] = new DPoint3((v1InnerPoint.x + v2InnerPoint.x) / 2.0D, (v1InnerPoint.y + v2InnerPoint.y) / 2.0D, (v1InnerPoint.z + v2InnerPoint.z) / 2.0D);

        textPoints[0] = new DPoint3((v1OuterPoint.x + v2OuterPoint.x) / 2.0D, (v1OuterPoint.y + v2OuterPoint.y) / 2.0D, (v1OuterPoint.z + v2OuterPoint.z) / 2.0D);

        calcLadderTypePolymerBracket(v1OuterPoint, v1InnerPoint, v2OuterPoint, v2InnerPoint, bracketEndPoints);

        return textPoints;
    }

    /**
     * The text points calcLadderTypeCrossings returns are not used here; only the filled bracket
     * ends go to createBracket along with symm.
     */
    public static void generateLadderBrackets(Sgroup rbu, MolBond v1, MolBond v2, int symm)
    {
        DPoint3[] bracketEndPoints = new DPoint3[4];

        calcLadderTypeCrossings(rbu, v1, v2, bracketEndPoints);

        CleanUtil.createBracket(rbu, bracketEndPoints, symm);
    }

    /**
     * Answers only when the group has exactly one bracket and returns that bracket's point 2; with
     * no bracket list, none, or several, it returns null. getSuperscriptPosition does the same
     * with point 1.
     */
    public static DPoint3 getSubScriptPosition(Sgroup sgr)
    {
        List brackets = sgr.getBrackets();
        if ((brackets != null) && (brackets.size() == 1)) {
            return ((MObject)brackets.get(0)).getPoint(2).getLocation();
        }
        return null;
    }

    public static DPoint3 getSuperscriptPosition(Sgroup sgr)
    {
        List brackets = sgr.getBrackets();
        if ((brackets != null) && (brackets.size() == 1)) {
            return ((MObject)brackets.get(0)).getPoint(1).getLocation();
        }
        return null;
    }

    /**
     * Each angle test takes the angle at the third argument between the first two and needs it
     * within EPS radians of π/2; then p0-p1 must match p2-p3 in length within EPS. Example:
     * p0(0,0), p1(2,0), p3(2,1), p2(0,1) passes every test, so the corners go around in the order
     * p0, p1, p3, p2.
     */
    public static boolean isRectangle(DPoint3 p0, DPoint3 p1, DPoint3 p2, DPoint3 p3)
    {
        boolean isRect = true;

        isRect &= (Math.abs(calculateAngle(p0, p3, p1) - 1.5707963267948966D) < EPS);
        isRect &= (Math.abs(calculateAngle(p1, p2, p0) - 1.5707963267948966D) < EPS);

        isRect &= (Math.abs(calculateAngle(p2, p1, p3) - 1.5707963267948966D) < EPS);
        isRect &= (Math.abs(calculateAngle(p3, p0, p1) - 1.5707963267948966D) < EPS);

        isRect &= (Math.abs(p0.distance(p1) - p2.distance(p3)) < EPS);

        return isRect;
    }

    /**
     * Moves to a later point only if it is both left-or-level and higher-or-level than the current
     * pick, so with no dominating point the result depends on array order. Example: (0,0), (1,5),
     * (-1,1) returns (-1,1). An empty array throws because index 0 is read.
     */
    public static DPoint3 findTopLeft(DPoint3[] pointArray)
    {
        int[] index = new int[1];
        index[0] = 0;
        for (int i = 0; i < pointArray.length; i++) {
            if ((pointArray[i].x <= pointArray[index[0]].x) && (pointArray[i].y >= pointArray[index[0]].y))
            {
                index[0] = i;
            }
        }
        return pointArray[index[0]];
    }

    /**
     * Mirror of findTopLeft: keeps the last point that is right-or-level and lower-or-level than
     * the current pick.
     */
    public static DPoint3 findBottomRight(DPoint3[] pointArray)
    {
        int[] index = new int[1];
        index[0] = 0;
        for (int i = 0; i < pointArray.length; i++) {
            if ((pointArray[i].x >= pointArray[index[0]].x) && (pointArray[i].y <= pointArray[index[0]].y))
            {
                index[0] = i;
            }
        }
        return pointArray[index[0]];
    }

    /**
     * Counts nesting levels through children that have no crossing bonds, taking the deepest
     * branch. A group with no such child returns 1.
     */
    private static int getDeepness(Sgroup rbu) {
        int toReturn = 0;

        for (int i = 0; i < rbu.getChildSgroupCount(); i++) {
            if (rbu.getChildSgroup(i).findCrossingBonds().length == 0) {
                toReturn = Math.max(getDeepness(rbu.getChildSgroup(i)), toReturn);
            }
        }
        return toReturn + 1;
    }

    /**
     * Each line is {x1, y1, x2, y2} and is treated as unbounded. A near-vertical line (|dx| <
     * 0.001) fixes x at its first point, and y then comes from the other line's slope. Example:
     * (0,0)-(2,2) and (0,2)-(2,0) have slopes 1 and -1, giving x = 2/2 = 1 and y = 1.
     */
    public static double[] calcIntersectPointOf2Lines(double[] line1, double[] line2)
    {
        double[] intersect = new double[2];
        double dax = Math.abs(line1[2] - line1[0]);
        double dbx;
        double at;
        double bt;
        if (dax < 0.001D) {
            intersect[0] = line1[0];
            at = line2[2] - line2[0];
            bt = (line2[3] - line2[1]) / at;
            intersect[1] = (line2[1] - bt * line2[0] + bt * intersect[0]);
        }
        else
        {
            at = (line1[3] - line1[1]) / (line1[2] - line1[0]);

            dbx = Math.abs(line2[2] - line2[0]);
            double bx;
            if (dbx < 0.001D)
                intersect[0] = line2[0];
            else {
                bx = (line2[3] - line2[1]) / (line2[2] - line2[0]);

                intersect[0] = ((line2[1] - bx * line2[0] - line1[1] + at * line1[0]) / (at - bx));
            }

            intersect[1] = (line1[1] - at * line1[0] + at * intersect[0]);
        }

        return intersect;
    }

    /**
     * Wraps the array version, reading both endpoints of each Line2D; z is 0.
     */
    public static DPoint3 calcIntersectPointOf2Lines(Line2D line1, Line2D line2)
    {
        double[] pt1 = new double[4];
        double[] pt2 = new double[4];
        pt1[0] = line1.getX1();
        pt1[1] = line1.getY1();
        pt1[2] = line1.getX2();
        pt1[3] = line1.getY2();
        pt2[0] = line2.getX1();
        pt2[1] = line2.getY1();
        pt2[2] = line2.getX2();
        pt2[3] = line2.getY2();

        double[] intersect = calcIntersectPointOf2Lines(pt1, pt2);

        return new DPoint3(intersect[0], intersect[1], 0.0D);
    }

    /**
     * Returns {vx, vy, bx, by}: the vertex where the lines meet, then a point on the angle
     * bisector. The vertex is an exactly shared endpoint if there is one, otherwise the lines'
     * intersection, with a NaN x replaced by 0.
     */
    public static double[] calcAngleBisectingOf2Lines(double[] line1, double[] line2) {
        double[] angleBisect = new double[4];
        double as = 0.0D;
        double bs = 0.0D;

        double dax = Math.abs(line1[2] - line1[0]);
        double day = Math.abs(line1[3] - line1[1]);
        double dbx = Math.abs(line2[2] - line2[0]);
        double dby = Math.abs(line2[3] - line2[1]);
        // A slope of 0 is used for lines that are nearly horizontal or nearly vertical; the
        // vertical case is handled by the dax and dbx branches below.
        if ((day < 0.001D) || (dax < 0.001D))
            as = 0.0D;
        else
            as = (line1[3] - line1[1]) / (line1[2] - line1[0]);
        if ((dby < 0.001D) || (dbx < 0.001D))
            bs = 0.0D;
        else {
            bs = (line2[3] - line2[1]) / (line2[2] - line2[0]);
        }
        if (((line1[0] == line2[0]) && (line1[1] == line2[1])) || ((line1[0] == line2[2]) && (line1[1] == line2[3])))
        {
            angleBisect[0] = line1[0];
            angleBisect[1] = line1[1];
        } else if (((line1[2] == line2[0]) && (line1[3] == line2[1])) || ((line1[2] == line2[2]) && (line1[3] == line2[3])))
        {
            angleBisect[0] = line1[2];
            angleBisect[1] = line1[3];
        } else if (dax < 0.001D) {
            angleBisect[0] = line1[0];
            angleBisect[1] = (line2[1] - bs * line2[0] + bs * angleBisect[0]);
        } else {
            if (dbx < 0.001D) {
                angleBisect[0] = line2[0];
            }
            else {
                angleBisect[0] = (!Double.isNaN((line2[1] - line2[0] * bs - line1[1] + as * line1[0]) / (as - bs)) ? (line2[1] - line2[0] * bs - line1[1] + as * line1[0]) / (as - bs) : 0.0D);
            }

            angleBisect[1] = (line1[1] - as * line1[0] + as * angleBisect[0]);
        }

        // On each line a point is placed 10 units from the vertex (D and d are the x and y steps
        // for slope as), toward the left if either endpoint lies left of the vertex. aLine is the
        // perpendicular to line1 through that point, with slope -1/as, or vertical or horizontal
        // for the axis cases.
        double[] aLine = new double[4];
        double[] bLine = new double[4];
        double l = 10.0D;
        double D = Math.sqrt(1.0D / (1.0D + as * as)) * l;
        double d = as * D;
        if (dax < 0.001D) {
            if ((line1[1] < angleBisect[1]) || (line1[3] < angleBisect[1])) {
                aLine[0] = angleBisect[0];
                aLine[1] = (angleBisect[1] - l);
            } else {
                aLine[0] = angleBisect[0];
                aLine[1] = (angleBisect[1] + l);
            }
            aLine[2] = (aLine[0] + l);
            aLine[3] = aLine[1];
        } else {
            if ((line1[0] < angleBisect[0]) || (line1[2] < angleBisect[0])) {
                aLine[0] = (angleBisect[0] - D);
                aLine[1] = (angleBisect[1] - d);
            } else {
                aLine[0] = (angleBisect[0] + D);
                aLine[1] = (angleBisect[1] + d);
            }

            aLine[2] = (day > 0.001D ? aLine[0] + l : aLine[0]);
            aLine[3] = (day > 0.001D ? aLine[1] - l / as : aLine[1] + l);
        }
        D = Math.sqrt(1.0D / (1.0D + bs * bs)) * l;
        d = bs * D;
        if (dbx < 0.001D) {
            if ((line2[1] < angleBisect[1]) || (line2[3] < angleBisect[1])) {
                bLine[0] = angleBisect[0];
                bLine[1] = (angleBisect[1] - l);
            } else {
                bLine[0] = angleBisect[0];
                bLine[1] = (angleBisect[1] + l);
            }
            bLine[2] = (bLine[0] + l);
            bLine[3] = bLine[1];
        } else {
            if ((line2[0] < angleBisect[0]) || (line2[2] < angleBisect[0])) {
                bLine[0] = (angleBisect[0] - D);
                bLine[1] = (angleBisect[1] - d);
            } else {
                bLine[0] = (angleBisect[0] + D);
                bLine[1] = (angleBisect[1] + d);
            }

            bLine[2] = (dby > 0.001D ? bLine[0] + l : bLine[0]);

            bLine[3] = (dby > 0.001D ? bLine[1] - l / bs : bLine[1] + l);
        }

        // Perpendiculars raised at equal distances from the vertex meet on the bisector. Example:
        // (0,0)-(10,0) and (0,0)-(0,10) give the perpendiculars x=10 and y=10, so the result is
        // (0,0,10,10).
        double[] inter = calcIntersectPointOf2Lines(aLine, bLine);
        angleBisect[2] = inter[0];
        angleBisect[3] = inter[1];

        return angleBisect;
    }

    /**
     * Uses ligand indices 0 to n-1 in their stored order, measures each direction, then hands off
     * to the array overload, which reorders both arrays.
     */
    public static double[] getLargestBondAngle2D(MolAtom atom)
    {
        int capacity = atom.getBondCount();
        int[] ligands = new int[capacity];
        for (int i = 0; i < capacity; i++)
            ligands[i] = i;
        return getLargestBondAngle2D(ligands, bondAngles(atom, ligands));
    }

    /**
     * Sorts the angles (carrying the ligand indices), then picks the widest gap and returns {angle
     * where that gap starts, gap size}. Example: 0, π/2 and π give gaps π/2, π/2 and π (wrap: 0 -
     * π + 2π), so the result is {π, π}. Ties keep the first gap; no angles gives {0, 0}.
     */
    public static double[] getLargestBondAngle2D(int[] ligands, double[] angles)
    {
        int n = angles.length;

        sortAngles(angles, ligands, null);
        int diffCount = n;

        double diffAngle = 0.0D;
        double maxAngle = 0.0D;
        double[] diffs = calcAngleDiffs(angles, ligands, null);
        for (int j = 0; j < diffCount; j++) {
            if (Math.abs(diffs[j]) > maxAngle) {
                diffAngle = angles[j];
                maxAngle = diffs[j];
            }
        }
        double[] toReturn = new double[2];
        toReturn[0] = diffAngle;
        toReturn[1] = maxAngle;
        return toReturn;
    }

    /**
     * List variant; a gap must exceed the current best by more than 1e-10, so near-ties keep the
     * earlier gap.
     */
    public static double[] getLargestBondAngle2D(ArrayList<Integer> ligands, ArrayList<Double> angles) {
        int n = angles.size();

        sortAngles(angles, ligands);

        double diffAngle = 0.0D;
        double maxAngle = 0.0D;

        double[] diffs = calcAngleDiffs(angles, ligands);
        for (int j = 0; j < n; j++) {
            if (Math.abs(diffs[j]) - Math.abs(maxAngle) > 1.0E-010D) {
                diffAngle = ((Double)angles.get(j)).doubleValue();
                maxAngle = diffs[j];
            }
        }
        double[] toReturn = new double[2];
        toReturn[0] = diffAngle;
        toReturn[1] = maxAngle;
        return toReturn;
    }

    /**
     * order[i] selects which ligand goes into angles[i], and each angle is the 2D direction from
     * the atom's location to that ligand.
     */
    public static double[] bondAngles(MolAtom atom, int[] order)
    {
        double[] angles = new double[order.length];
        DPoint3 p0 = atom.getLocation();
        for (int i = 0; i < order.length; i++) {
            MolAtom ligandAtom = atom.getLigand(order[i]);
            angles[i] = p0.angle2D(ligandAtom.getX(), ligandAtom.getY());
        }
        return angles;
    }

    /**
     * Sorts angles ascending in place (reordering order and order2 too), then takes each gap to
     * the next angle. The last gap wraps around as first + 2π - last. An empty input gives an
     * empty array.
     */
    public static double[] calcAngleDiffs(double[] angles, int[] order, int[] order2) {
        int n = angles.length;
        sortAngles(angles, order, order2);
        double[] cAngleDiff = new double[n];
        for (int i = 0; i < n - 1; i++) {
            cAngleDiff[i] = (angles[(i + 1)] - angles[i]);
        }
        if (n > 0) cAngleDiff[(n - 1)] = (angles[0] - angles[(n - 1)] + 6.283185307179586D);
        return cAngleDiff;
    }

    public static double[] calcAngleDiffs(ArrayList<Double> angles, ArrayList<Integer> order) {
        int n = angles.size();
        sortAngles(angles, order);
        double[] cAngleDiff = new double[n];
        for (int i = 0; i < n - 1; i++) {
            cAngleDiff[i] = (((Double)angles.get(i + 1)).doubleValue() - ((Double)angles.get(i)).doubleValue());
        }
        if (n > 0) cAngleDiff[(n - 1)] = (((Double)angles.get(0)).doubleValue() - ((Double)angles.get(n - 1)).doubleValue() + 6.283185307179586D);
        return cAngleDiff;
    }

    /**
     * O(n²) exchange sort, ascending by angle. ligands, and ligands2 when it is not null, are
     * swapped in step, so they must be at least as long as angles.
     */
    public static void sortAngles(double[] angles, int[] ligands, int[] ligands2)
    {
        int n = angles.length;

        for (int i = 0; i < n; i++)
            for (int j = i + 1; j < n; j++) {
                if (angles[i] > angles[j]) {
                    double temp = angles[i];
                    angles[i] = angles[j];
                    angles[j] = temp;
                    int tempInt = ligands[i];
                    ligands[i] = ligands[j];
                    ligands[j] = tempInt;
                    if (ligands2 != null) {
                        tempInt = ligands2[i];
                        ligands2[i] = ligands2[j];
                        ligands2[j] = tempInt;
                    }
                }
            }
    }

    public static void sortAngles(ArrayList<Double> angles, ArrayList<Integer> ligands)
    {
        int n = angles.size();

        for (int i = 0; i < n; i++)
            for (int j = i + 1; j < n; j++)
                if (((Double)angles.get(i)).doubleValue() > ((Double)angles.get(j)).doubleValue()) {
                    double temp = ((Double)angles.get(i)).doubleValue();
                    angles.set(i, angles.get(j));
                    angles.set(j, Double.valueOf(temp));
                    int tempInt = ((Integer)ligands.get(i)).intValue();
                    ligands.set(i, ligands.get(j));
                    ligands.set(j, Integer.valueOf(tempInt));
                }
    }

    /**
     * p×q has squared length |p|²|q|²sin²θ, so the test is sin²θ < 0.0076, which means |sin θ|
     * below about 0.087. If any two points coincide, both sides are 0 and the result is false.
     */
    public static boolean arePointsCollinear(DPoint3 firstPoint, DPoint3 secondPoint, DPoint3 thirdPoint)
    {
        double px = firstPoint.x - thirdPoint.x;
        double py = firstPoint.y - thirdPoint.y;
        double pz = firstPoint.z - thirdPoint.z;
        double qx = firstPoint.x - secondPoint.x;
        double qy = firstPoint.y - secondPoint.y;
        double qz = firstPoint.z - secondPoint.z;

        double tol2 = 0.0076D;

        double cx = py * qz - pz * qy;
        double cy = pz * qx - px * qz;
        double cz = px * qy - py * qx;
        return cx * cx + cy * cy + cz * cz < (px * px + py * py + pz * pz) * (qx * qx + qy * qy + qz * qz) * tol2;
    }

    /**
     * Same exchange sort keyed on angleDiffs, carrying angles, ligands and ligands2 (if not null)
     * along so all stay aligned.
     */
    public static void sortDiffs(double[] angleDiffs, double[] angles, int[] ligands, int[] ligands2)
    {
        int n = angleDiffs.length;

        for (int i = 0; i < n; i++)
            for (int j = i + 1; j < n; j++) {
                if (angleDiffs[i] > angleDiffs[j]) {
                    double temp = angleDiffs[i];
                    angleDiffs[i] = angleDiffs[j];
                    angleDiffs[j] = temp;
                    temp = angles[i];
                    angles[i] = angles[j];
                    angles[j] = temp;
                    int tempInt = ligands[i];
                    ligands[i] = ligands[j];
                    ligands[j] = tempInt;
                    if (ligands2 != null) {
                        tempInt = ligands2[i];
                        ligands2[i] = ligands2[j];
                        ligands2[j] = tempInt;
                    }
                }
            }
    }

    /**
     * nrOfC becomes 1 as soon as any ligand has more than one bond, and 0 otherwise. Row 0 then
     * holds a +1/-1 flag per ligand, or is empty when nrOfC is 0, and row 1 holds the plain
     * indices. Both rows cover ligands 0 to bondCount-2, so the last ligand gets no entry.
     */
    public static int[][] bondIndices1(MolAtom atom)
    {
        int[][] indices = new int[2][];

        int nrOfC = 0;
        for (int i = 0; i < atom.getBondCount(); i++) {
            if (atom.getLigand(i).getBondCount() > 1) {
                nrOfC++; break;
            }
        }

        indices[0] = new int[nrOfC * (atom.getBondCount() - 1)];

        indices[1] = new int[atom.getBondCount() - 1];

        for (int i = 0; i < atom.getBondCount() - 1; i++) {
            if (atom.getLigand(i).getBondCount() > 1) {
                if (nrOfC > 0) {
                    indices[0][i] = 1;
                }
                indices[1][i] = i;
            } else {
                if (nrOfC > 0) {
                    indices[0][i] = -1;
                }
                indices[1][i] = i;
            }
        }

        return indices;
    }

    /**
     * True when each angle equals the next after narrowing to float, so differences below float
     * precision are ignored; empty or one-element arrays give true.
     */
    public static boolean regular(double[] angles)
    {
        float factor1 = 0.0F;
        float delta1 = 0.0F;
        boolean result = true;
        for (int i = 0; i < angles.length - 1; i++) {
            factor1 = new Double(angles[i]).floatValue();
            delta1 = new Double(angles[(i + 1)]).floatValue();

            if (factor1 != delta1)
                result = false;
        }
        return result;
    }

    /**
     * Sorts by angle, finds the last position holding ligand value 1 and returns the position
     * after it, wrapping to 0. Example: ligands after sorting [0,2,1] give 2+1 = 3, which wraps to
     * 0. If no ligand is 1, the result is 0.
     */
    public static int detDesBondIndex(double[] angles2, int[] ligands)
    {
        int desBondIndex1 = 0;

        sortAngles(angles2, ligands, null);

        for (int i = 0; i < ligands.length; i++) {
            if (ligands[i] == 1) {
                desBondIndex1 = i + 1;
            }
        }

        if (desBondIndex1 >= ligands.length) {
            desBondIndex1 -= ligands.length;
        }

        return desBondIndex1;
    }
}
