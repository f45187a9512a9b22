package beldetia.marvin.modules;

import beldetia.marvin.paint.internal.util.DrawingUtil;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MEFlow;

import java.awt.Font;
import java.awt.Graphics;
import java.util.ArrayList;

/**
 * Class with static method for painting electron lone pairs.
 */
public class LonePairPainter extends MarvinModule {
    private static char NEGATIVE_CHARGE_CHAR;

    static {
        // Chooses the glyph for a single negative charge once per class load. Only charge -1 uses
        // it; larger negative charges always print an ASCII '-'.
        String jversion = System.getProperty("java.version");
        String osname = System.getProperty("os.name");
        if (osname.startsWith("Windows") && jversion.startsWith("1.3.1")) {
            NEGATIVE_CHARGE_CHAR = '-';
        } else {
            NEGATIVE_CHARGE_CHAR = '\u2013';
        }
    }

    /**
     * Tolerance in radians used in every angle comparison here, so a difference smaller than 0.1
     * counts as equal.
     */
    private static double treshold = 0.1;

    /**
     * @param params  params values are:
     *                <br>[0]   Graphics g,
     *                <br>[1]   CTransform3D trans3d,
     *                <br>[2]   CTransform3D view,
     *                <br>[3]   MolAtom atom,
     *                <br>[4]   Double bondlength,
     *                <br>[5]   Integer lonePairCount,
     *                <br>[6]   Boolean hasHlabel
     *                <br>[7]   Font font
     */
    public Object modfunc(Object params) {
        // Unpacks the positional array documented above. The wrong element count or type fails
        // here with an ArrayIndexOutOfBoundsException or ClassCastException.
        Object[] par = (Object[]) params;
        Graphics g = (Graphics) par[0];
        CTransform3D trans3d = (CTransform3D) par[1];
        CTransform3D view = (CTransform3D) par[2];
        MolAtom atom = (MolAtom) par[3];
        // The atom is placed on screen with view, while ligand angles are measured with trans3d.
        // Both must describe the same projection, or the dots will not line up with the bonds.
        DPoint3 atOnScreen = atom.getLocation();  // coordinate in Angstroms
        view.transform(atOnScreen);               // coordinate in pixels
        paint(
            g,
            trans3d,
            view,
            atom,
            atOnScreen,
            ((Double) par[4]).doubleValue(),
            ((Integer) par[5]).intValue(),
            ((Boolean) par[6]).booleanValue(),
            (Font) par[7]);
        return null;
    }

    /**
     * Paints the lone pairs, radical dots and the charge of the atom.
     *
     * @param g the graphics context
     */
    public void paint(
        Graphics g,
        CTransform3D trans3d,
        CTransform3D view,
        MolAtom atom,
        DPoint3 atOnScreen,
        double bondlength,
        int lonePairCount,
        boolean hasHlabel,
        Font font) {

        DPoint3[][] coords =
            calcDotCoords(
                trans3d, atom, atOnScreen, bondlength, lonePairCount, hasHlabel);

        // The dot coordinates are stored on the atom in the untransformed
        // coordinate system, then calculated and stored once more.
        if (coords.length != 0) {
            // The inverse of view turns screen dot positions back into model coordinates, so the
            // stored points stay valid after the view changes.
            CTransform3D trans3dInverse = new CTransform3D(view);
            trans3dInverse.invert();
            // Two slots per entry. A radical entry fills only slot 2*i and leaves 2*i+1 null, so
            // readers of "lonePairCoords" must skip nulls.
            DPoint3[] lonePairCoords = new DPoint3[coords.length * 2];

            for (int i = 0; i < coords.length; i++) {
                for (int j = 0; j < coords[i].length; j++) {
                    DPoint3 point = new DPoint3(coords[i][j]);
                    trans3dInverse.transform(point);
                    lonePairCoords[2 * i + j] = point;
                }
            }

            // The positions are stored once here. The recalculation below overwrites them under
            // the same key, and the later value is the one that is kept.
            atom.storeTemporaryObject("lonePairCoords", lonePairCoords);

            // getBestAngle may read the stored positions through the atom, so it is called again
            // once they exist. The dots painted below come from this second result.
            coords =
                calcDotCoords(
                    trans3d, atom, atOnScreen, bondlength, lonePairCount, hasHlabel);

            CTransform3D trans3dInverse2 = new CTransform3D(view);
            trans3dInverse2.invert();
            DPoint3[] lonePairCoords2 = new DPoint3[coords.length * 2];

            for (int i = 0; i < coords.length; i++) {
                for (int j = 0; j < coords[i].length; j++) {
                    DPoint3 point = new DPoint3(coords[i][j]);
                    trans3dInverse2.transform(point);
                    lonePairCoords2[2 * i + j] = point;
                }
            }

            atom.storeTemporaryObject("lonePairCoords", lonePairCoords2);
        }
        // paint dots - one or two - from the coords
        paintDots(g, coords, bondlength);

        // A charge hidden by its S-group (see isChargeVisible) falls through to the else branch.
        // For a real element that branch draws nothing.
        if (atom.getCharge() != 0 && isChargeVisible(atom)) {
            paintPlusSign(
                g,
                atom,
                atOnScreen.x,
                atOnScreen.y,
                bondlength,
                trans3d,
                font,
                true);
        } else if (
            atom.getAtno() == 0
                && (atom.getElectronProp() == -1
                    || atom.getElectronProp() == -2)) {
            paintPlusSign(
                g,
                atom,
                atOnScreen.x,
                atOnScreen.y,
                bondlength,
                trans3d,
                font,
                false);
        }
    }

    /**
     * Paints the charge of the atom.
     */
    public static void paintCharge(
        Graphics g,
        MolAtom atom,
        double bondlength,
        CTransform3D trans3d,
        Font font) {
        // Unlike paint(), this positions the label with trans3d instead of a separate view
        // transform.
        DPoint3 atOnScreen = atom.getLocation();  // coordinate in Angstroms
        trans3d.transform(atOnScreen);            // coordinate in pixels

        paintPlusSign(
            g,
            atom,
            atOnScreen.x,
            atOnScreen.y,
            bondlength,
            trans3d,
            font,
            true);
    }

    /**
     * Calculates the coordinates of lone electron pairs. If there are
     * 2 or more bond from the atom, it is assumed that the lone pair(s)
     * is/are in the largest angle between bonds or between a bond and
     * (a preferred direction of) the H label.
     *
     * @return 2 dim array that containts the coordinates of the lone pair(s)
     */
    private static DPoint3[][] calcDotCoords(
        CTransform3D trans3d,
        MolAtom atom,
        DPoint3 coord,
        double bondlength,
        int lonePairCount,
        boolean hasHlabel) {

        // Each ligand index lines up with one entry of bondAngles. When an H label is shown, it
        // adds one extra pseudo ligand at index bondCount, which takes the preferred H label
        // direction.
        int bondCount = atom.getBondCount();
        ArrayList ligandIndexList = new ArrayList();
        for (int i = 0; i < bondCount; i++) {
            ligandIndexList.add(Integer.valueOf(i));
        }

        int n = bondCount;
        if (hasHlabel) {
            ligandIndexList.add(Integer.valueOf(bondCount));
            n++;
        }

        ArrayList bondAngles = bondAngles(atom, ligandIndexList, n, trans3d, hasHlabel);

        // Sorts the angles and keeps the index list in matching order, so the largest gap can be
        // found between neighbouring entries.
        DrawingUtil.sortAngles(bondAngles, ligandIndexList);

        // The radical code from getRadical() decides how many extra single-dot slots are added on
        // top of the requested pair count.
        int orgLonePairCount = atom.getRadical();
        int orgRadicalCount = atom.getRadicalCount();

        // radical electrons need extra dot positions
        if (orgLonePairCount == 10 || orgLonePairCount == 2) {
            lonePairCount += 2;
        } else if (orgLonePairCount == 1 || orgLonePairCount == 6) {
            lonePairCount += 1;
        } else if (orgLonePairCount == 3 || orgLonePairCount == 7) {
            lonePairCount += 2;
        } else if (orgLonePairCount == 11) {
            lonePairCount += 3;
        }

        DPoint3[][] lonePairCoords = new DPoint3[lonePairCount][];
        boolean biradicalPlaced = false;

        // Each placed dot is added back as a pseudo ligand (at the end of this loop), so the next
        // dot goes into the largest gap that remains. For example, two pairs on an atom with one
        // bond end up about 120 degrees apart.
        for (int i = 0; i < lonePairCount; i++) {
            double bestAngle =
                getBestAngle(atom, trans3d, ligandIndexList, bondAngles, i, lonePairCount);

            boolean putDotToEnd = false;

            if ((orgLonePairCount == 1 || orgRadicalCount == 3) && i == 0) {
                putDotToEnd = true;

                // the first 3 dots are single radical dots
            } else if (orgLonePairCount == 11 && i < 3) {
                putDotToEnd = true;


            } else if (orgLonePairCount == 10 || orgLonePairCount == 2) {
                // if it is planar trigonal or T-shaped, the first 2 dot in the end are
                // radical dots
                if (i == 0) {
                    double[] largestBondAngle2D = DrawingUtil.getLargestBondAngle2D(
                                                      ligandIndexList, bondAngles);
                    // The largest gap must lie between Pi and 4Pi/3, which is 180 to 240 degrees,
                    // or there must be only two slots in all. Only then do the first dots become
                    // lone radical dots.
                    if ((largestBondAngle2D[1] - Math.PI >= treshold &&
                            (largestBondAngle2D[1] - 4.1887902047863905) <= treshold) ||
                            lonePairCount == 2) {
                        putDotToEnd = true;
                        biradicalPlaced = true;
                    }
                    // two dots            
                } else {
                    if (biradicalPlaced) {
                        // Without && grouping this reads as (i == 1 && lonePairCount == 2) || i ==
                        // 2.
                        if (i == 1 && lonePairCount == 2 || i == 2) {
                            putDotToEnd = true;
                        }
                    } else {
                        // When no biradical was placed at i == 0, the last two slots become the
                        // radical dots.
                        if (i == lonePairCount - 2 || i == lonePairCount - 1) {
                            putDotToEnd = true;
                        }
                    }
                }
            }

            if (putDotToEnd) {
                DPoint3[] rocoord = new DPoint3[] {calcRadicalDot(coord, bondlength, bestAngle)};
                lonePairCoords[i] = rocoord;
            } else {
                lonePairCoords[i] = calcLonePair(coord, bondlength, bestAngle);
            }
            // The new dot direction counts as an occupied direction for the slots that follow.
            bondAngles.add(Double.valueOf(bestAngle));
            ligandIndexList.add(Integer.valueOf(ligandIndexList.size()));

        }

        return lonePairCoords;

    }

    private static void paintDots(Graphics g, DPoint3[][] lonePairCoords, double bondlength) {
        double colDim = 0.1 * bondlength;
        // Each dot is 20% of the bond length across, and at least 1 pixel. With a bondlength of
        // 30, colDim is 3 and dim is 6.
        int dim = (int) Math.round(Math.max(2 * colDim, 1));

        for (int i = 0; i < lonePairCoords.length; i++) {
            DPoint3[] someCoords = lonePairCoords[i];

            for (int j = 0; j < someCoords.length; j++) {
                DPoint3 loc = someCoords[j];
                // The -colDim offset centres the oval on loc, because fillOval takes the top-left
                // corner.
                g.fillOval((int) Math.round(loc.x - colDim),
                        (int) Math.round(loc.y - colDim),
                        dim, dim);
            }
        }
    }

    private static double getBestAngle(
        MolAtom atom, CTransform3D trans3d, ArrayList ligandIndexList, ArrayList bondAngles, int i,
        int lonePairCount) {
        // if an electron flow comes from to this atom, 
        // not allow to put the dot to the actual place
        MEFlow mEFlow = getEFlowFrom(atom);
        double[] largestBondAngle2D;

        // The electron-flow direction is blocked only for the first dot. It is added as a pseudo
        // ligand, so the largest gap avoids it.
        if (mEFlow == null || i != 0) {
            largestBondAngle2D = DrawingUtil.getLargestBondAngle2D(
                                        ligandIndexList, bondAngles);
        } else {
            double eFlowAngle = getEFlowAngle(atom, mEFlow, trans3d, lonePairCount);
            ligandIndexList.add(Integer.valueOf(ligandIndexList.size()));
            bondAngles.add(Double.valueOf(eFlowAngle));
            largestBondAngle2D = DrawingUtil.getLargestBondAngle2D(
                                                ligandIndexList, bondAngles);
        }

        double bestAngle;
        // With two slots and a gap of at least 1.2 Pi (216 degrees), the first dot sits at one
        // third of the gap, leaving room for the second.
        if (lonePairCount == 2 && i == 0 &&
            (largestBondAngle2D[1] - 3.7699111843077517 >= treshold)) {
            bestAngle =
                largestBondAngle2D[0] + largestBondAngle2D[1] / 3;

            // planar trigonal or T-shaped, the first two (not yet assigned) dots 
            // are radicals, they are unpaired, they aren't doubly occupied 
            // so they do not need to be put in gaps between bonds (2/3 Pi)
        } else if (lonePairCount > 2 && i == 0 &&
            ((largestBondAngle2D[1] - Math.PI >= treshold &&
            (largestBondAngle2D[1] - 4.1887902047863905) < treshold))) {
            bestAngle =
                    largestBondAngle2D[0] + largestBondAngle2D[1] / 3;
        } else {
            // By default the dot goes to the bisector of the largest gap.
            bestAngle =
                    largestBondAngle2D[0] + largestBondAngle2D[1] / 2;
        }

        // Keeps the result roughly within (-Pi, Pi]. For example, 1.5 Pi becomes -0.5 Pi.
        if (bestAngle - Math.PI > treshold) {
            bestAngle -= 2 * Math.PI;
        }
        return bestAngle;
    }


    /**
     * Calculates the coordinates of a lone pair.
     *
     * @param bestAngle, the angle measured from the X axes
     */
    private static DPoint3[] calcLonePair(
        DPoint3 coord,
        double bondlength,
        double bestAngle) {

        DPoint3[] lonePairCoord = new DPoint3[2];
        // angle between the dots and the bond is 15 degree.
        double ptlen = bondlength;
        // Pi/12, which is 15 degrees. The two dots sit one bond length from the atom at bestAngle
        // minus and plus this value.
        double angle = 0.2617993877991494;

        double dot1x = coord.x + ptlen * Math.cos(bestAngle - angle);
        double dot1y = coord.y - ptlen * Math.sin(bestAngle - angle);
        DPoint3 lonePair1 = new DPoint3(dot1x, dot1y, coord.z);
        lonePairCoord[0] = lonePair1;

        double dot2x = coord.x + ptlen * Math.cos(bestAngle + angle);
        double dot2y = coord.y - ptlen * Math.sin(bestAngle + angle);
        DPoint3 lonePair2 = new DPoint3(dot2x, dot2y, coord.z);
        lonePairCoord[1] = lonePair2;

        return lonePairCoord;
    }

    /**
     * Calculates the coordinates of a radical dot.
     *
     * @param bestAngle, the angle measured from the X axes
     * @return coordinate of a radical dot
     */
    private static DPoint3 calcRadicalDot(DPoint3 coord, double bondlength, double bestAngle) {
        double roX = coord.x + bondlength * Math.cos(bestAngle);
        double roY = coord.y - bondlength * Math.sin(bestAngle);
        double roZ = coord.z;
        DPoint3 rocoord = new DPoint3(roX, roY, roZ);
        return rocoord;
    }

    /**
     * write out charge on the atom
     */
    private static void paintPlusSign(
        Graphics g, MolAtom atom, double x, double y,
        double bondlength, CTransform3D trans3d, Font font, boolean writeCharge) {

        // The charge label sits at 45 degrees, up and to the right. If a bond lies within 25
        // degrees of that direction, the label is moved so it sits 25 degrees off that bond, on
        // the side away from it.
        double defaultAngle = Math.PI / 4;
        double PI6 = Math.PI / 180;
        double closestDiff = closestAngleDiff(atom, trans3d, defaultAngle);
        double minDiff = -25 * PI6;
        double maxDiff = 25 * PI6;

        if (closestDiff > minDiff && closestDiff < maxDiff) {
            if (closestDiff <= 0) {
                defaultAngle += minDiff;
            } else {
                defaultAngle += maxDiff;
            }
            defaultAngle -= closestDiff;
        }

        // The label is drawn 1.1 bond lengths out. The position is the text baseline, as used by
        // drawString.
        double plRo = 1.1 * bondlength;
        double pmx = x + plRo * Math.cos(defaultAngle);
        double pmy = y - plRo * Math.sin(defaultAngle);
        int ipmx = (int) Math.round(pmx);
        int ipmy = (int) Math.round(pmy);

        // Restores the caller's font afterwards, so the Graphics state is left as it was found.
        Font oldFont = g.getFont();
        g.setFont(font);

        if (writeCharge) {
            g.drawString(getChargeString(atom.getCharge()), ipmx, ipmy);
        } else {
            g.drawString("+", ipmx, ipmy);
        }

        g.setFont(oldFont);
    }

    /**
     * Returns an array of the angles of the bonds attached to the atom
     * to their atom; angle is measured from the X axes.
     *
     * @param ligandIndexSize, containing values from 0
     */
    private static double[] bondAngles(MolAtom atom, int[] ligandIndicesArray,
                                       int ligandIndexSize, CTransform3D trans3d, boolean invert) {
        double[] bondAngles = new double[ligandIndexSize];
        DPoint3 rotatedMidLoc = atom.getLocation();
        trans3d.transform(rotatedMidLoc);

        for (int i = 0; i < ligandIndexSize; i++) {
            double bondAngle;

            // draw to the preferred H label position
            if (invert && i == ligandIndexSize - 1) {
                bondAngle = getPreferredHLabelAngle(atom, trans3d);
            } else {
                DPoint3 ligandLoc = atom.getLigand(ligandIndicesArray[i]).getLocation();
                trans3d.transform(ligandLoc);
                bondAngle = rotatedMidLoc.angle2D(ligandLoc.x, ligandLoc.y);
            }

            bondAngles[i] = bondAngle;
        }

        return bondAngles;
    }

    /**
     * List variant used for dot placement. It fills entries 0 to ligandIndexSize-1 in the order of
     * ligandIndicesArray.
     */
    private static ArrayList bondAngles(
        MolAtom atom,
        ArrayList ligandIndicesArray,
        int ligandIndexSize,
        CTransform3D trans3d,
        boolean invert) {

        ArrayList bondAngles = new ArrayList();
        DPoint3 rotatedMidLoc = atom.getLocation();
        trans3d.transform(rotatedMidLoc);

        for (int i = 0; i < ligandIndexSize; i++) {
            double bondAngle;

            // draw to the preferred H label position
            if (invert && i == ligandIndexSize - 1) {
                bondAngle = getPreferredHLabelAngle(atom, trans3d);
            } else {
                DPoint3 ligandLoc = atom.getLigand(((Integer) ligandIndicesArray.get(i)).intValue()).getLocation();
                trans3d.transform(ligandLoc);
                bondAngle = rotatedMidLoc.angle2D(ligandLoc.x, ligandLoc.y);
            }

            bondAngles.add(Double.valueOf(bondAngle));
        }

        return bondAngles;
    }

    ////////////////////////////////////////////////////////////
    // electron flow methods
    ////////////////////////////////////////////////////////////

    private static MEFlow getEFlowFrom(MolAtom midAtom) {
        MoleculeGraph parent = midAtom.getParent();
        if (parent != null) {
            MDocument doc = parent.getDocument();

            if (doc != null) {
                int count = doc.getObjectCount();

                for (int i = 0; i < count; i++) {
                    MObject obj = doc.getObject(i);

                    if (obj instanceof MEFlow) {
                        MEFlow mEFlow = (MEFlow) obj;

                        // The first flow whose source (point 0) contains this atom wins. Any later
                        // flows from the same atom are ignored.
                        if (mEFlow.getPointRef(0, null).containsAtom(midAtom)) {
                            return mEFlow;
                        }
                    }
                }
            }
        }
        return null;
    }

    private static double getEFlowAngle(
        MolAtom atom, MEFlow mEFlow, CTransform3D trans3d, int lonePairCount) {
        DPoint3 atomLoc = atom.getLocation();
        DPoint3 eFlowMid = mEFlow.getPointRef(1, null).getLocation();
        DPoint3 eFlowFrom = mEFlow.getPointRef(0, null).getLocation();
        trans3d.transform(eFlowFrom);
        trans3d.transform(eFlowMid);
        // eFlowAngle will be perpendicular to the direction/angle of the 
        // electron flow
        // arc angle direction means turn right around mid, and it refers to 
        // the end location
        double eFlowAngle = Math.atan2((eFlowFrom.y - eFlowMid.y),
                                       (eFlowFrom.x - eFlowMid.x));

        int arcDir = 1;
        if (mEFlow.getArcAngle() < 0) {
            arcDir = -1;
        }

        // the atom is at the mid of the electron flow, so put the dot at the
        // electron flow direction angel and put the dot left
        if (Math.abs((eFlowMid.x - atomLoc.x)) < 0.01 &&
            Math.abs((eFlowMid.y - atomLoc.y)) < 0.01) {
            arcDir *= -1;
        } else if (lonePairCount > 2) {
            arcDir = 0;
        }

        // arc angel direction affects the angle if the end of the electron 
        // flow is not the atom
        eFlowAngle += arcDir * Math.PI / 2;

        // Wraps the angle into about (-Pi, Pi] within the tolerance, the same way bestAngle is
        // wrapped.
        if (eFlowAngle - -1 * Math.PI < treshold) {
            eFlowAngle += 2 * Math.PI;
        }
        if (eFlowAngle - Math.PI > treshold) {
            eFlowAngle += -2 * Math.PI;
        }

        return eFlowAngle;
    }

    ////////////////////////////////////////////////////////////
    // minor methods
    ////////////////////////////////////////////////////////////

    /**
     * Returns the angle (as radian) that is the prefered direction of the
     * H label.
     */
    private static double getPreferredHLabelAngle(MolAtom atom, CTransform3D trans3d) {
        // Maps the label direction code to an angle: 0 is right, 2 is up, 1 is left, and any other
        // value is down.
        int dir = atom.getPreferredLabelDir(trans3d, atom.getImplicitHcount());

        double angle;
        if (dir == 0) {
            angle = 0 * Math.PI;
        } else if (dir == 2) {
            angle = 0.5 * Math.PI;
        } else if (dir == 1) {
            angle = 1 * Math.PI;
        } else {
            angle = 1.5 * Math.PI;
        }
        return angle;
    }

    /**
     * returns the string that represent the charge
     */
    public static String getChargeString(int charge) {
        if (charge == 0) {
            return "";
        } else {
            boolean isPositive = charge > 0;

            char modifierSign;

            // For example, 2 gives "2+", -1 gives the special minus glyph, and -3 gives "3-".
            if (isPositive) {
                modifierSign = '+';
            } else if (charge == -1) {
                modifierSign = NEGATIVE_CHARGE_CHAR;
            } else {
                modifierSign = '-';
            }

            int mod;
            if (isPositive) {
                mod = charge;
            } else {
                mod = -charge;
            }

            StringBuffer sBuf = new StringBuffer();

            if (mod <= 1) {
                sBuf.append(modifierSign);
            } else {
                sBuf.append(mod);
                sBuf.append(modifierSign);
            }

            return sBuf.toString();
        }
    }

    /**
     * Returns the difference between the wanted angle and the closest
     * bond angle.
     */
    private static double closestAngleDiff(MolAtom atom, CTransform3D trans3d, double wantedDir) {
        int bondCount = atom.getBondCount();

        int[] ligandIndicesArray = new int[bondCount];

        for (int i = 0; i < ligandIndicesArray.length; i++) {
            ligandIndicesArray[i] = i;
        }

        double[] bondAngles = bondAngles(atom, ligandIndicesArray, bondCount, trans3d, false);

        return closestAngleDiff(bondAngles, wantedDir);
    }

    private static double closestAngleDiff(double[] bondAngles, double wantedDir) {
        double minDiff = 2 * Math.PI;

        for (int i = 0; i < bondAngles.length; i++) {
            double diff = wantedDir - bondAngles[i];

            // Normalises the difference into about (-Pi, Pi]. With no bonds, it returns 2 Pi,
            // which is outside the ±25 degree window, so the label is not moved.
            if (diff - -1 * Math.PI <= treshold) {
                diff += 2 * Math.PI;
            } else if (diff - Math.PI > treshold) {
                diff += -2 * Math.PI;
            }

            // A later bond wins ties that fall within the tolerance.
            if (Math.abs(diff) - Math.abs(minDiff) < treshold) {
                minDiff = diff;
            }
        }
        return minDiff;
    }

    public static boolean isChargeVisible(MolAtom atom){
        if(atom.getParent() instanceof Molecule){
            Sgroup sg = ((Molecule)(atom.getParent())).findSmallestSgroupContaining(atom);
            // Charge location 2 on the smallest containing S-group hides the per-atom charge.
            if(sg != null && sg.getChargeLocation() == 2){
                return false;
            }
        }        
        return true;
    }
    
}
