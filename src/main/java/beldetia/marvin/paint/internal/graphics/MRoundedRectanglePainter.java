/*
 * Paints a rounded rectangle model object onto a Java2D context after projecting its four corner
 * points through the transform derived from the one passed in. When the projected edge 0-1 is
 * horizontal it draws an ordinary RoundRectangle2D. When the projected corner at point 3 is within
 * a tolerance of a right angle, it rotates the graphics about a corner and draws the same
 * axis-aligned shape. Otherwise the shape is a sheared parallelogram: paint3DArc draws each corner
 * arc and returns wing points that paint joins with straight lines, while fillRoundRect3D builds
 * the filled area from create3DArc shapes with the same geometry. Colour, stroke and any rotation
 * are restored before paint returns, and the model's arc width and height are exchanged
 * temporarily and exchanged back.
 */
package beldetia.marvin.paint.internal.graphics;

import beldetia.marvin.paint.internal.util.GraphicsUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MRoundedRectangle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;

/**
 * Takes convertTransform and paintHilight from MRectanglePainter and replaces paint with the
 * rounded-corner drawing.
 */
public class MRoundedRectanglePainter extends MRectanglePainter {

    @Override
    public void paint(MObject mobj, Graphics2D g, CTransform3D transform, int drawOpts, Color defaultColor, Color highlightColor, Color hiliteFaceColor) {
        // The caller must pass an MRoundedRectangle; any other MObject fails this cast with a
        // ClassCastException.
        MRoundedRectangle mrrect = (MRoundedRectangle) mobj;


        // The same converted transform places the corners and scales the pen width below.
        CTransform3D trans3D = convertTransform(mrrect, transform, true);

        //original colors
        Color bg = mrrect.getBackground();
        Color orgColor = g.getColor();

        //points - first point: top left corner, points 1 and 3: top right and bottom left corner
        double[] xp = new double[4];
        double[] yp = new double[4];
        // centre is reused scratch storage: after the loop it holds the location of corner 3, and
        // the angle test in the sheared branch measures from it.
        DPoint3 centre = new DPoint3(0, 0, 0);
        for (int i = 0;i < 4;i++) {
            mrrect.getPoint(i).getLocation(centre, trans3D);
            xp[i] = centre.x;
            yp[i] = centre.y;
        }
        // Taken across the diagonal 0-2, these are the box size only when the shape is axis
        // aligned; the sheared branch recomputes them from real sides.
        double length = Math.abs(xp[2] - xp[0]);
        double height = Math.abs(yp[2] - yp[0]);


        // *** cases of no 3D

        if (yp[0] == yp[1]) {
            // startindex picks whichever corner is top left in screen coordinates, where y grows
            // downward. For example, if corner 1 is left of corner 0 and corner 3 is above corner
            // 0, corner 2 is top left and the box starts there.
            int startindex = 0;
            if (xp[1] < xp[0] && yp[3] > yp[0]) {
                startindex = 1;
            }
            if (xp[1] > xp[0] && yp[3] < yp[0]) {
                startindex = 3;
            }
            if (xp[1] < xp[0] && yp[3] < yp[0]) {
                startindex = 2;
            }
            if (bg != null && mrrect.hasFace()) {
                g.setColor(bg);
                // RoundRectangle2D takes the full arc diameter, so arcWidth * 50 here matches the
                // radius arcWidth * 25 that the sheared corners start from.
                g.fill(new RoundRectangle2D.Double(xp[startindex], yp[startindex], length, height, mrrect.getArcWidth() * 50, mrrect.getArcHeight() * 50));
            }
            if (mrrect.hasOutline()) {
                //bit 0 of drawOpts: antialiasing
                if ((drawOpts & 1) != 0) {
                    GraphicsUtil.setAntialias(g, true);
                }

                //color to draw with
                Color drawcolor = mrrect.isSelected() ? highlightColor : mrrect.getLineColor();
                // A selected shape uses highlightColor, otherwise its own line colour; a null from
                // either falls back to defaultColor.
                if (drawcolor == null) {
                    drawcolor = defaultColor;
                }
                g.setColor(drawcolor);

                // Thickness is in model units and is scaled by the magnitude of the transform
                // scale; for example, thickness 2 at scale -1.5 gives a 3 pixel pen.
                double realThickness = mrrect.getThickness() * Math.abs(trans3D.getScale());
                BasicStroke pen = new BasicStroke((float) realThickness, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);
                // The previous stroke is kept and put back after drawing, so later painting sees
                // the caller's stroke.
                Stroke prevStroke = g.getStroke();
                g.setStroke(pen);
                g.draw(new RoundRectangle2D.Double(xp[startindex], yp[startindex], length, height, mrrect.getArcWidth() * 50, mrrect.getArcHeight() * 50));
                if ((drawOpts & 1) != 0) {
                    GraphicsUtil.setAntialias(g, false);
                }

                g.setStroke(prevStroke);
            }
        } else {

            //more specific point-array:
            //top,left (0,h) //top,right (2,l) //bottom,right (1,l) //bottom,left (3,h) '' l:longer side (by white face) h:shorter side (by black side)
            double[] xp1 = new double[4];
            double[] yp1 = new double[4];

            //shift: the point with smallest y-coord to zero-index
            double minY = yp[0];
            // Rotates the indices so that the topmost corner (smallest y) becomes index 0. Because
            // + binds tighter than &, minIndex + i & 0x03 is (minIndex + i) mod 4; for example,
            // minIndex 3 gives the order 3, 0, 1, 2.
            int minIndex = 0;
            for (int i = 1;i < 4;i++) {
                if (yp[i] < minY) {
                    minY = yp[i];
                    minIndex = i;
                }
            }
            for (int i = 0;i < 4;i++) {
                xp1[i] = xp[minIndex + i & 0x03];
                yp1[i] = yp[minIndex + i & 0x03];
            }

            // Seen from corner 3, this is the difference between the directions to its neighbours
            // 0 and 2. A value near plus or minus 90 degrees, or near 270 degrees, means the
            // projected corner is square, so the shape is a rotated rectangle rather than a
            // sheared one.
            double angleDiff = centre.angle2D(xp[0], yp[0]) - centre.angle2D(xp[2], yp[2]);
            // The tolerance grows with line thickness: thickness 1 accepts 0.1 radians either side
            // of a right angle, and thickness 2 accepts 0.2.
            double bias = 0.1 * mrrect.getThickness();

            if (angleDiff <= Math.PI / 2 + bias && angleDiff >= Math.PI / 2 - bias ||
                    angleDiff <= Math.PI * 3 / 2 + bias && angleDiff >= Math.PI * 3 / 2 - bias ||
                    angleDiff <= -Math.PI / 2 + bias && angleDiff >= -Math.PI / 2 - bias) {

                //face-back 90 degree

                //"flip" if: closer to 0.point: longer opposite (else coordinates to be switched)

                centre.x = xp1[0];
                // Seen from the topmost corner, if the direction to its +1 neighbour exceeds that
                // to its +3 neighbour, corners 0 and 2 of the unshifted arrays are exchanged, so
                // the box below is spanned from the other end of that diagonal.
                centre.y = yp1[0];
                if (centre.angle2D(xp1[1], yp1[1]) > centre.angle2D(xp1[3], yp1[3])) {
                    double tmp = xp[0];
                    double tmp1 = yp[0];
                    xp[0] = xp[2];
                    yp[0] = yp[2];
                    xp[2] = tmp;
                    yp[2] = tmp1;
                }

                // These are true side lengths taken after the exchange, used as box width and
                // height in the rotated frame.
                double length1 = Math.hypot(xp[1] - xp[0], yp[1] - yp[0]); //0-1 side
                double length2 = Math.hypot(xp[0] - xp[3], yp[0] - yp[3]); //0-3 side

                //rotation angle
                DPoint3 centre1 = new DPoint3(xp[3] + (xp[0] - xp[3]) / 2, yp[3] + (yp[0] - yp[3]) / 2, 0);
                // Direction from the midpoint of side 0-3 to the midpoint of diagonal 0-2, the
                // rectangle centre. That direction runs parallel to side 0-1, and the value
                // angle2D reports for it is the rotation applied about corner 0.
                double rotAngle = centre1.angle2D((xp[0] + xp[2]) / 2, (yp[0] + yp[2]) / 2);

                // Rotating about corner 0 keeps that corner fixed, so the box can be drawn
                // starting exactly there.
                g.rotate(rotAngle, xp[0], yp[0]);
                //before the rotation, the point -> xp[0],yp[0] (0.point)

                if (bg != null && mrrect.hasFace()) {
                    g.setColor(bg);
                    g.fill(new RoundRectangle2D.Double(xp[0], yp[0], length1, length2, mrrect.getArcWidth() * 50, mrrect.getArcHeight() * 50));
                }
                if (mrrect.hasOutline()) {
                    if ((drawOpts & 1) != 0) {
                        GraphicsUtil.setAntialias(g, true);
                    }

                    //color to draw with
                    Color drawcolor = mrrect.isSelected() ? highlightColor : mrrect.getLineColor();
                    if (drawcolor == null) {
                        drawcolor = defaultColor;
                    }
                    g.setColor(drawcolor);

                    double realThickness = mrrect.getThickness() * Math.abs(trans3D.getScale());
                    BasicStroke pen = new BasicStroke((float) realThickness, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);
                    Stroke prevStroke = g.getStroke();
                    g.setStroke(pen);
                    g.draw(new RoundRectangle2D.Double(xp[0], yp[0], length1, length2, mrrect.getArcWidth() * 50, mrrect.getArcHeight() * 50));
                    if ((drawOpts & 1) != 0) {
                        GraphicsUtil.setAntialias(g, false);
                    }

                    g.setStroke(prevStroke);

                }

                // Undoes the rotation about the same point, so the caller's transform is back in
                // place before the highlight is painted.
                g.rotate(-rotAngle, xp[0], yp[0]);

            } else {


                // Sheared case. less90 is set from the parity of the topmost corner's index and
                // from which of its sides is longer. Later it decides which radius is clamped
                // against which side and whether the corner sign pairs are shifted.
                boolean less90 = false;
                if (Math.hypot(xp[minIndex] - xp[minIndex + 1 & 0x03], yp[minIndex] - yp[minIndex + 1 & 0x03]) >
                        Math.hypot(xp[minIndex] - xp[minIndex + 3 & 0x03], yp[minIndex] - yp[minIndex + 3 & 0x03])) {

                    //the longer side is the one with the point +1
                    xp1[1] = xp[minIndex + 1 & 0x03];
                    yp1[1] = yp[minIndex + 1 & 0x03];
                    xp1[3] = xp[minIndex + 3 & 0x03];
                    yp1[3] = yp[minIndex + 3 & 0x03];
                    if ((minIndex & 0x01) == 1) {
                        less90 = true;
                    }
                } else {
                    // Otherwise the +3 neighbour takes slot 1, so slot 1 is always the far end of
                    // a side not shorter than the other, and length is never less than height
                    // below.
                    xp1[1] = xp[minIndex + 3 & 0x03];
                    yp1[1] = yp[minIndex + 3 & 0x03];
                    xp1[3] = xp[minIndex + 1 & 0x03];
                    yp1[3] = yp[minIndex + 1 & 0x03];
                    if ((minIndex & 0x01) == 0) {
                        less90 = true;
                    }
                }

                centre.x = xp1[0];
                centre.y = yp1[0];

                length = Math.hypot(xp1[0] - xp1[1], yp1[0] - yp1[1]); //0-1 side
                height = Math.hypot(xp1[0] - xp1[3], yp1[0] - yp1[3]); //3-0 side
                double[] angle = new double[2]; //0-1 side angle, 3-0 side angle
                // angle[0] is the supplement of the direction to slot 1, and angle[1] is the
                // direction to slot 3, both as angle2D reports them from the top corner.
                angle[0] = Math.PI - centre.angle2D(xp1[1], yp1[1]);
                angle[1] = centre.angle2D(xp1[3], yp1[3]);

                int calcA = 1;
                int plus_minus = 1;
                int plus_minus_angle = 1;
                // When the slot 1 direction is smaller than angle[1], both angles are replaced by
                // their supplements and calcA becomes -1. That mirrors the x offsets and rotation
                // direction in the corner routines and reverses the fill order; plus_minus_angle 0
                // changes the arc start and sweep terms.
                if (centre.angle2D(xp1[1], yp1[1]) < angle[1]) {
                    //set the acute angles to bottom left/top right
                    angle[0] = Math.PI - angle[0];
                    angle[1] = Math.PI - angle[1];
                    calcA = -plus_minus;
                    plus_minus_angle = 0;
                }

                // angleShift and dw are the x and y signs given to each corner; the loops advance
                // them so that corners 0 to 3 get (-1,1), (1,1), (1,-1) and (-1,-1).
                int angleShift = -plus_minus;
                int dw = plus_minus;
                boolean turn = false;
                // When arc height is at least arc width, the two are exchanged on the model object
                // itself and less90 is inverted, so the corner routines always get width at least
                // height. turn records this so the values are exchanged back after drawing.
                if (mrrect.getArcHeight() >= mrrect.getArcWidth()) {
                    //switching parameters
                    less90 = !less90;
                    double tmp = mrrect.getArcHeight();
                    mrrect.setArcHeight(mrrect.getArcWidth());
                    mrrect.setArcWidth(tmp);

                    turn = true;
                }

                //fill's end z wall
                if (bg != null && mrrect.hasFace()) {
                    g.setColor(bg);
                    // The filled area is built from the same corner formulas as the outline, so
                    // the two only line up while those formulas stay identical.
                    fillRoundRect3D(g, mrrect.getArcWidth(), mrrect.getArcHeight(), length, height, angle[0], angle[1], xp1, yp1, less90, calcA, plus_minus_angle);
                }
                if (mrrect.hasOutline()) {
                    if ((drawOpts & 1) != 0) {
                        GraphicsUtil.setAntialias(g, true);
                    }

                    //color to draw with
                    Color drawcolor = mrrect.isSelected() ? highlightColor : mrrect.getLineColor();
                    if (drawcolor == null) {
                        drawcolor = defaultColor;
                    }
                    g.setColor(drawcolor);

                    double realThickness = mrrect.getThickness() * Math.abs(trans3D.getScale());
                    BasicStroke pen = new BasicStroke((float) realThickness, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);
                    Stroke prevStroke = g.getStroke();
                    g.setStroke(pen);
                    // Each corner yields two wing end points. Odd corners store their first pair
                    // in column 0 and even corners in column 1, so that column i of corners i and
                    // i+1 meet on a common side.
                    double[][] xp2 = new double[4][2]; //the two "wings" - if big radius then they overlap
                    double[][] yp2 = new double[4][2];
                    for (int i = 0;i < 4;i++) {
                        // paint3DArc draws the corner arc itself and only returns end points, so
                        // the straight sides are drawn afterwards.
                        double[] pws = paint3DArc(mrrect, g, length, height, xp1[i], yp1[i], i, less90, calcA, plus_minus_angle, angleShift, dw, angle[0], angle[1]);
                        if (pws.length == 4) {
                            if (i == 1 || i == 3) {
                                xp2[i][0] = pws[0];
                                yp2[i][0] = pws[1];
                                xp2[i][1] = pws[2];
                                yp2[i][1] = pws[3];
                            } else {
                                xp2[i][1] = pws[0];
                                yp2[i][1] = pws[1];
                                xp2[i][0] = pws[2];
                                yp2[i][0] = pws[3];
                            }
                        }

                        angleShift = dw;
                        if (i == 1) {
                            dw = -dw;
                        }
                    }
                    //endpoints closest to the curves' startpoints are xp2[0][0],yp2[0][0] , xp2[1][0],yp2[1][0] , xp2[2][1],yp2[2][1] , xp2[3][1],yp2[3][1]
                    //see paint3DArc method
                    for (int i = 0;i < 2;i++) {
                        // Pass i = 0 draws sides 0-1 and 2-3 from column 0; pass i = 1 draws sides
                        // 1-2 and 3-0 from column 1, which closes the outline.
                        GraphicsUtil.drawLine(g, xp2[i][i], yp2[i][i], xp2[i + 1][i], yp2[i + 1][i]);
                        GraphicsUtil.drawLine(g, xp2[i + 2][i], yp2[i + 2][i], xp2[i + 3 & 0x03][i], yp2[i + 3 & 0x03][i]);
                    }

                    if ((drawOpts & 1) != 0) {
                        GraphicsUtil.setAntialias(g, false);
                    }

                    g.setStroke(prevStroke);
                }

                //switching back
                if (turn) {
                    // Restores the arc width and height exchanged above, leaving the model object
                    // as it was before painting.
                    double tmp = mrrect.getArcHeight();
                    mrrect.setArcHeight(mrrect.getArcWidth());
                    mrrect.setArcWidth(tmp);
                }
            }
        }

        // The highlight is painted after the shape with the converted transform, so it lies on
        // top.
        paintHilight(mrrect, g, trans3D, drawOpts, defaultColor, highlightColor, hiliteFaceColor);

        // Colour is restored last because every branch above changes it.
        g.setColor(orgColor);

    }

    /**
     * Draws one corner arc of the sheared shape on g and returns x, y of two points derived from
     * the arc's ends. Its geometry repeats create3DArc line for line, except that here the arc is
     * drawn under a temporary rotation of g instead of being returned, so a change to one must be
     * made in both.
     */
    private double[] paint3DArc(MRoundedRectangle mrrect, Graphics2D g, double length, double height, double px, double py, int index, boolean less90, int calcA, int plus_minus_angle, int calcX, int calcY, double startAngleA, double startAngleB) {
        double[] expandPoint = new double[4];

        // Even corners use the supplement of startAngleA + startAngleB and odd corners use the
        // sum, so opposite corners share an angle and neighbours add to pi, as in a parallelogram.
        double angle = (index & 0x01) == 0 ? Math.PI - (startAngleA + startAngleB) : startAngleA + startAngleB;
        // Each radius scales between half and all of arc * 25 with |sin(angle)|: a right corner
        // gets the full flat-case radius, and a 30 degree corner gets 0.75 of it.
        double radiusH = mrrect.getArcHeight() * 25 * (0.5 + Math.abs(Math.sin(angle) / 2));
        double radiusW = mrrect.getArcWidth() * 25 * (0.5 + Math.abs(Math.sin(angle) / 2));
        // Clamps a radius to half the side it runs along and scales the other radius by the same
        // factor to keep their ratio. For example, height 40 with radiusH 30 and radiusW 50 gives
        // radiusH 20 and radiusW about 33.3. less90 swaps which radius is tested against which
        // side.
        if (height < 2 * radiusH && !less90) {
            radiusW = height / (radiusH * 2) * radiusW;
            radiusH = height / 2;
        }
        if (length < 2 * radiusW && !less90) {
            radiusH = length / (radiusW * 2) * radiusH;
            radiusW = length / 2;
        }
        if (height < 2 * radiusW && less90) {
            radiusH = height / (radiusW * 2) * radiusH;
            radiusW = height / 2;
        }
        if (length < 2 * radiusH && less90) {
            radiusW = length / (radiusH * 2) * radiusW;
            radiusH = length / 2;
        }


        // Point at the corner angle on a circle of radius radiusH; from it come cBorderLength and
        // bigL, the half height and half width of the ellipse that bounds the arc.
        double x3D = radiusH * Math.cos(angle);
        double y3D = radiusH * Math.sin(angle);

        double cBorderLength = Math.abs(radiusW * y3D / (radiusW + x3D));
        double mDist = (radiusW + radiusW * (radiusW - x3D) / (radiusW + x3D)) / 2;
        double bigL = Math.sqrt(Math.abs(mDist * mDist - mDist * ((radiusH - cBorderLength / Math.sin(angle)) * Math.cos(angle))));

        // With less90 the sign pair moves one corner along: calcY becomes the old -calcX, then
        // calcX is negated for even corners. So (-1,1), (1,1), (1,-1), (-1,-1) become (1,1),
        // (1,-1), (-1,-1), (-1,1), and the rotation uses -startAngleB.
        if (less90) {
            calcY -= calcX + calcY;

            calcX += ((index & 0x01) - 1) * calcX * 2;
            startAngleA = -startAngleB;
        }
        //angle to mirror arc start-point
        DPoint3 centre1 = new DPoint3(px + calcX * calcA * radiusW, py + calcY * cBorderLength, 0);
        double arcStartAngle = Math.toDegrees(centre1.angle2D(px + calcX * calcA * x3D, py + calcY * y3D));
        // Relies on int division: (1 - calcX) / 2 is 0 for calcX 1 and 1 for calcX -1. The result,
        // though named an end angle, is used as the arc extent in degrees.
        double arcEndAngle = arcStartAngle > 0 ? 90 + calcX * calcY * calcA * (((1 - calcX) / 2 + calcX * plus_minus_angle) * 180 - arcStartAngle) * Math.E :
                90 - calcX * calcY * calcA * (((1 - calcX) / 2 + calcX * plus_minus_angle) * 180 + arcStartAngle) * Math.E;

        //estimating even more
        if ((index == 0 || index == 2) && angle < 1.1) {
            // Even corners narrower than 1.1 radians are shortened by 0.89; the two later tests
            // together shorten any corner wider than 2.6 radians by 0.83, whatever its parity.
            arcEndAngle *= 0.89;
        }
        if ((index == 1 || index == 3) && angle > 2.6) {
            arcEndAngle *= 0.83;
        }
        if ((index == 0 || index == 2) && angle > 2.6) {
            arcEndAngle *= 0.83;
        }


        //getting the arc
        g.rotate(-calcA * startAngleA, px, py);
        // The arc is built in a frame rotated about the corner point, drawn, and the rotation is
        // undone at once, so g leaves as it came. The start angle is calcY * 90 minus the extent
        // times an int sign term, which is 1 or 0 depending on whether calcX and calcY agree.
        Arc2D corner = new Arc2D.Double(px + calcX * calcA * radiusW - bigL, py + (calcY - 1) * cBorderLength, 2 * bigL, 2 * cBorderLength, calcY * 90 - (calcX * (calcX + calcY) / 2 - calcX * calcY * plus_minus_angle) * arcEndAngle, arcEndAngle, Arc2D.OPEN);
        g.draw(corner);
        g.rotate(calcA * startAngleA, px, py);

        //getting the "wing"
        Point2D dir = calcA == 1 ? corner.getStartPoint() : corner.getEndPoint();
        // corner is in unrotated coordinates, so each end is shifted along headangle by 2 r
        // sin(startAngleA / 2). That is the chord that a point at distance r from (px, py) travels
        // under a rotation of startAngleA. calcA decides which arc end becomes the first returned
        // point.
        DPoint3 centre = new DPoint3(dir.getX(), dir.getY(), 0);
        double headlength = 2 * Math.hypot(centre.x - px, centre.y - py) * Math.sin(startAngleA / 2);
        double headangle = Math.PI / 2 - calcA * startAngleA / 2 - 2 * Math.PI + centre.angle2D(px, py);

        expandPoint[0] = centre.x + calcA * headlength * Math.cos(headangle);
        expandPoint[1] = centre.y + calcA * headlength * Math.sin(headangle);

        // Same shift for the other end of the arc, giving the second returned point.
        dir = calcA == 1 ? corner.getEndPoint() : corner.getStartPoint();
        centre.x = dir.getX();
        centre.y = dir.getY();
        headlength = 2 * Math.hypot(centre.x - px, centre.y - py) * Math.sin(startAngleA / 2);
        headangle = Math.PI / 2 - calcA * startAngleA / 2 - 2 * Math.PI + centre.angle2D(px, py);

        expandPoint[2] = centre.x + calcA * headlength * Math.cos(headangle);
        expandPoint[3] = centre.y + calcA * headlength * Math.sin(headangle);

        return expandPoint;
    }

    /**
     * Fills the sheared rounded shape from xp and yp laid out as paint passes them: four entries,
     * index 0 topmost. Corners come from create3DArc with the same sign sequence paint uses.
     * GeneralPath.append with connect set true joins each arc's start to the previous arc's end
     * with a line, so those joins form the sides and closePath adds the last one.
     */
    public static void fillRoundRect3D(Graphics2D g, double rectangleArcWidth, double rectangleArcHeight, double length, double height, double startAngleA, double startAngleB, double[] xp, double[] yp, boolean less90, int calcA, int plus_minus_angle) {

        // The value returned here is handed back to endPureStrokeControl after the fill.
        Object oldpaint = GraphicsUtil.beginPureStrokeControl(g);

        GeneralPath gp = new GeneralPath();

        int angleShift = -1;
        int dw = 1;

        //obtaining the corner shapes
        Shape[] corner = new Shape[4];
        for (int i = 0;i < 4;i++) {
            corner[i] = create3DArc(g, rectangleArcWidth, rectangleArcHeight, length, height, xp[i], yp[i], i, less90, calcA, plus_minus_angle, angleShift, dw, startAngleA, startAngleB);
            angleShift = dw;
            if (i == 1) {
                dw = -dw;
            }
        }

        //appending the "wings" to the general path, in forward or reverse order depending on calcA
        if (calcA == 1) {
            for (int i = 0;i < 4;i++) {
                gp.append(corner[i], true);
            }
        } else {
            // With calcA -1 the corners are appended from 3 down to 0, so the path runs the other
            // way round.
            for (int i = 3;i >= 0;i--) {
                gp.append(corner[i], true);
            }
        }
        gp.closePath();
        g.fill(gp);

        GraphicsUtil.endPureStrokeControl(g, oldpaint);
    }

    /**
     * Computes the same corner arc as paint3DArc, but from explicit arc dimensions, and returns it
     * as a shape instead of drawing it.
     */
    private static Shape create3DArc(Graphics2D g, double rectangleArcWidth, double rectangleArcHeight, double length, double height, double px, double py, int index, boolean less90, int calcA, int plus_minus_angle, int calcX, int calcY, double startAngleA, double startAngleB) {

        double angle = (index & 0x01) == 0 ? Math.PI - (startAngleA + startAngleB) : startAngleA + startAngleB;
        double radiusH = rectangleArcHeight * 25 * (0.5 + Math.abs(Math.sin(angle) / 2));
        double radiusW = rectangleArcWidth * 25 * (0.5 + Math.abs(Math.sin(angle) / 2));
        if (height < 2 * radiusH && !less90) {
            radiusW = height / (radiusH * 2) * radiusW;
            radiusH = height / 2;
        }
        if (length < 2 * radiusW && !less90) {
            radiusH = length / (radiusW * 2) * radiusH;
            radiusW = length / 2;
        }
        if (height < 2 * radiusW && less90) {
            radiusH = height / (radiusW * 2) * radiusH;
            radiusW = height / 2;
        }
        if (length < 2 * radiusH && less90) {
            radiusW = length / (radiusH * 2) * radiusW;
            radiusH = length / 2;
        }

        double x3D = radiusH * Math.cos(angle);
        double y3D = radiusH * Math.sin(angle);

        double cBorderLength = Math.abs(radiusW * y3D / (radiusW + x3D));
        double mDist = (radiusW + radiusW * (radiusW - x3D) / (radiusW + x3D)) / 2;
        double bigL = Math.sqrt(Math.abs(mDist * mDist - mDist * ((radiusH - cBorderLength / Math.sin(angle)) * Math.cos(angle))));

        // Same one-corner shift of the sign pair as in paint3DArc.
        if (less90) {
            calcY -= calcX + calcY;

            calcX += ((index & 0x01) - 1) * calcX * 2;
            startAngleA = -startAngleB;
        }
        //angle to mirror arc start-point
        DPoint3 centre1 = new DPoint3(px + calcX * calcA * radiusW, py + calcY * cBorderLength, 0);
        double arcStartAngle = Math.toDegrees(centre1.angle2D(px + calcX * calcA * x3D, py + calcY * y3D));
        double arcEndAngle = arcStartAngle > 0 ? 90 + calcX * calcY * calcA * (((1 - calcX) / 2 + calcX * plus_minus_angle) * 180 - arcStartAngle) * Math.E :
                90 - calcX * calcY * calcA * (((1 - calcX) / 2 + calcX * plus_minus_angle) * 180 + arcStartAngle) * Math.E;

        //estimating even more
        if ((index == 0 || index == 2) && angle < 1.1) {
            arcEndAngle *= 0.89;
        }
        if ((index == 1 || index == 3) && angle > 2.6) {
            arcEndAngle *= 0.83;
        }
        if ((index == 0 || index == 2) && angle > 2.6) {
            arcEndAngle *= 0.83;
        }


        //getting the arc
        AffineTransform prevTransform = g.getTransform(), newTransform = new AffineTransform();
        // Only this explicit rotation about the corner is baked into the returned shape; g's own
        // transform is applied later when fillRoundRect3D fills the path.
        newTransform.setToRotation(-calcA * startAngleA, px, py);
        prevTransform.rotate(-calcA * startAngleA, px, py);
        return newTransform.createTransformedShape(new Arc2D.Double(px + calcX * calcA * radiusW - bigL, py + (calcY - 1) * cBorderLength, 2 * bigL, 2 * cBorderLength, calcY * 90 - (calcX * (calcX + calcY) / 2 - calcX * calcY * plus_minus_angle) * arcEndAngle, arcEndAngle, Arc2D.OPEN));
    }
}
