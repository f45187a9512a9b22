/*
 * Paints the lines and marks used for molecule drawings on a Graphics2D: single, double and triple
 * bond lines, dashed and 3D-shaded lines, wedge, hashed and wavy bonds, reacting-center marks,
 * aromatic ring circles and arrows. Many of these paths end in the long drawLine overload. It
 * either strokes a flat line or builds a shaded cylinder out of parallel strips painted by
 * drawLine0. A flat line can be split into two colors at its midpoint and can have the parts
 * inside ring polygons left out. Instance state persists across calls: the two end colors set by
 * setEndColors, the line thickness, and reusable coordinate arrays. Methods that change the color,
 * stroke or stroke-control hints of the graphics context put back the values they saved before
 * returning.
 */
package beldetia.marvin.paint.internal;

import beldetia.marvin.paint.internal.util.DrawingUtil;
import beldetia.marvin.paint.internal.util.GraphicsUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.graphics.MPolyline;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LinePainter {

    /**
     * Computed once at class load from three system properties. When true, drawLine always takes
     * the flat, stroked path and never the shaded one.
     */
    private static final boolean MACJAVA115;
    /**
     * Supplies the rendering style, antialiasing switch, shades, display options and atom or set
     * colors used below.
     */
    private MolPainterCommon common;
    /**
     * Source of the selection, foreground and background colors.
     */
    private ColorCollection colorCollection;

    // line thickness
    private double lineThickness;
    // integer line thickness, also used as the dash unit
    private int lineThicknessAsInt;

    // endpoint colors for atom coloring support of bond lines
	private Color [] endColors = new Color [2];

    // reusable polygon arrays
	private double [] linePolyX = new double [4];
	/**
	 * Together with linePolyX, holds the four corners of one strip in drawLine0. drawArrow reuses
	 * both arrays for its arrow heads, but only after the shaft's drawLine call has finished with
	 * them.
	 */
	private double [] linePolyY = new double [4];

    // reusable polygon arrays for edgestore
	private double [] tmpPolyX = new double [1];
	/**
	 * The edgestore arrays start with length 1. drawLine grows them to 2 * rint before a shaded
	 * line with reactingCenterPoint set. drawLine0 writes slots cbn and maxcbn + cbn, so the first
	 * half holds the far-end points on one side and the second half holds the mirrored points.
	 */
	private double [] tmpPolyY = new double [1];
    
    static {
        // All three properties are compared with equals, so the flag is true only for one exact
        // vendor, OS name and version combination.
        String javaVersion = System.getProperty("java.version");
        String javaVendor = System.getProperty("java.vendor");
        String name = System.getProperty("os.name");
        MACJAVA115 = javaVendor.equals("Netscape Communications Corporation") &&
            name.equals("Mac OS") &&
            javaVersion.equals("1.1.5");
    }



    /**
     * Paint a wavy line.
     * 
     */
    public void paintWavyLine(Graphics2D g2d, Point ptFrom, Point ptTo) {
        // Paint the wavy line with a special (zig-zag) stroke.
        final Stroke saved = g2d.getStroke();
        // Uses the integer thickness as the zig-zag size. The previous stroke is restored
        // afterwards so later painting is unaffected.
        g2d.setStroke(new ZigZagStroke(lineThicknessAsInt));
        g2d.drawLine(ptFrom.x, ptFrom.y, ptTo.x, ptTo.y);
        g2d.setStroke(saved);
    }

    /**
     * The two thickness values are stored independently. lineThickness drives the stroke widths
     * and strip counts, while lineThicknessAsInt drives the dash units and the zig-zag stroke.
     */
    public LinePainter(MolPainterCommon common, ColorCollection colorCollection, double lineThickness, int lineThicknessAsInt) {
        this.common = common;
        this.colorCollection = colorCollection;
        this.lineThickness = lineThickness;
        this.lineThicknessAsInt = lineThicknessAsInt;
    }

	/**
	 * A null first color means single-color drawing in drawLine, draw2Lines, draw3Lines and the
	 * filled bonds. Otherwise c1 paints the half at the start point and c2 the half at the end
	 * point.
	 */
	public void setEndColors(Color c1, Color c2) {
        endColors[0] = c1;
        endColors[1] = c2;
    }

    /**
     * Only the double width changes here. lineThicknessAsInt keeps its constructor value.
     */
    public void setLineThickness(double thickness) {
        this.lineThickness = thickness;
    }

    /**
     * Draws a (simple 3D) bond line on the specified graphics context.
     */
    public void drawLine(Graphics2D g, double x1, double y1, double z1,
                                       double x2, double y2, double z2,
                                       Shades shades,
                                       boolean reactingCenterPoint ) {
        // Passing null rings means no ring interiors are cut out of the line.
        drawLine(g, x1, y1, z1, x2, y2, z2, shades, reactingCenterPoint, null);
    }

    /**
     * Draws a line from (x1,y1) to (x2,y2), leaving out the parts that lie
     * inside the given ring polygons.
     */
    private static void drawSegmentedLine(Graphics2D g, double x1, double y1, double x2, double y2, DPoint3 [][] rings) {
        // With no rings the whole segment is drawn. Otherwise the visible pieces are the gaps
        // between the ring-covered sub-segments, ordered from (x1,y1).
        if (rings == null || rings.length == 0) {
            GraphicsUtil.drawLine(g, x1, y1, x2, y2);
        } else {
            double t1 = 0;
            ArrayList segments = new ArrayList();
            for (int r = 0; r < rings.length; r ++) {
                // Each ring contributes at most one covered sub-segment. A null result means the
                // segment misses that ring.
                Line2D.Double poly = DrawingUtil.intersect2DSegPoly(x1, y1, x2, y2, rings[r]);
                if (poly != null) {
                    segments.add(poly);
                }
            }               
            // Zero-length marker segments at both endpoints make the gap loop below start at
            // (x1,y1) and end at (x2,y2). For example, with one covered piece from 3 to 7 on a
            // 0..10 line, the drawn gaps are 0..3 and 7..10.
            segments.add(new Line2D.Double(x1,y1,x1,y1));
            segments.add(new Line2D.Double(x2,y2,x2,y2));
            
            
            // Sorting by the distance of each start point from (x1,y1) puts covered pieces in
            // order along the line.
            Collections.sort(segments, new SegmentComparator(x1,y1));
            
            // Merge pass: a segment whose start lies inside the previous kept one is absorbed. The
            // kept one is extended to the absorbed segment's end if that end sticks out, so
            // overlapping rings leave no drawn sliver between them.
            Line2D.Double last = null;
            for (int i = 0; i < segments.size(); i ++) {
                Line2D.Double seg = (Line2D.Double)segments.get(i); 
                if (last != null && DrawingUtil.containsPoint(last, seg.getP1())) {
                    if (DrawingUtil.containsPoint(last, seg.getP1())) {
                        if (!DrawingUtil.containsPoint(last, seg.getP2())) {
                            last.x2 = seg.x2;
                             last.y2 = seg.y2;
                        }
                        segments.remove(i);
                        i--;
                    }
                } else {
                    last = seg;
                }
            }

            // Draws from the end of each piece to the start of the next, which are exactly the
            // uncovered stretches.
            for (int i = 0; i < segments.size()-1; i ++) {
                Point2D p1 = ((Line2D.Double)segments.get(i)).getP2();
                Point2D p2 = ((Line2D.Double)segments.get(i+1)).getP1();
                GraphicsUtil.drawLine(g, p1.getX(), p1.getY(), p2.getX(), p2.getY());
            }
        }        
    }

    /**
     * Orders Line2D segments by how far their first point lies from a fixed origin.
     */
    private static class SegmentComparator implements Comparator {
        Point2D.Double point = null;

        public SegmentComparator(double x0, double y0) {
            point = new Point2D.Double(x0,y0);
        }
        
        public int compare(Object arg0, Object arg1) {
            Line2D a0 = (Line2D)arg0;
            Line2D a1 = (Line2D)arg1;
            // The distance difference is rounded up to an int. Starts less than one unit apart can
            // therefore compare as equal; for example, a difference of -0.4 gives 0.
            return (int)Math.ceil(point.distance(a0.getX1(),a0.getY1()) - point.distance(a1.getX1(),a1.getY1()));
        }        
    }
    
    /**
     * Draws a bond line; thick lines in 3D rendering styles are shaded as a cylinder.
     */
    public void drawLine(Graphics2D g, double x1, double y1, double z1,
                                       double x2, double y2, double z2,
                                       Shades shades,
                                       boolean reactingCenterPoint,
                                       DPoint3 [][] rings
                         ) {
        // A NaN end coordinate is replaced by the other end's value, so a half-defined point
        // degrades toward a shorter line instead of vanishing. A NaN y1 is not repaired.
        if (Double.isNaN(y2)) {
            y2 = y1;
        }
        if (Double.isNaN(x2) && !Double.isNaN(x1)) {
            x2 = x1;
        } else if (Double.isNaN(x1) && !Double.isNaN(x2)) {
            x1 = x2;
        }
        double lineWidth = lineThickness;
        final int rendering = common.getRenderingStyle();
        // The flat path is used for thin lines (under 1.5), rendering styles up to 131072, missing
        // shades, or the platform flag. Only the remaining cases get the shaded cylinder.
        if (lineWidth < 1.5 || rendering <= 131072 || shades == null || MACJAVA115) {
            final Stroke saved = setStroke(g, lineWidth);

            if (endColors[0] == null) {
                drawSegmentedLine(g, x1, y1, x2, y2, rings);
            } else {
                // Midpoint where the color switches from endColors[0] to endColors[1].
                final double xx = (x1 + x2) / 2;
                final double yy = (y1 + y2) / 2;
                g.setColor(endColors[0]);
                drawSegmentedLine(g, x1, y1, xx, yy, rings);
                g.setColor(endColors[1]);
                // xx + xx - x1 equals x2 (the midpoint reflected away from x1), so the second half
                // ends at the original end point.
                drawSegmentedLine(g, xx, yy, xx + xx - x1, yy + yy - y1, rings);
            }
            g.setStroke(saved);
        } else {
            // order the endpoints by z
            if (z1 > z2 && endColors[0] == null) {
                // Swapping puts the lower-z end first, which keeps zd non-negative for the
                // shading. It is skipped with end colors because that would swap which color goes
                // with which end.
                double t = x1;
                x1 = x2;
                x2 = t;
                t = y1;
                y1 = y2;
                y2 = t;
                t = z1;
                z1 = z2;
                z2 = t;
            }

            // with end colors only half of the line is measured
            double xd = endColors[0] != null ? (x2 - x1) / 2 : x2 - x1;
            // With end colors only the first half of the line is covered by the strips, since xd
            // and yd are halved.
            double yd = endColors[0] != null ? (y2 - y1) / 2 : y2 - y1;
            double r = Math.sqrt(xd * xd + yd * yd);

            // nothing to draw for zero-length line
            if (r == 0) {
                // Zero 2D length returns before any division. A line seen end-on along z therefore
                // draws nothing.
                return;
            }

            // Strip count is the width rounded to an int, at least 1. For example, a width of 3.4
            // gives 3 strips.
            int rint = (int) (lineWidth + .5);
            if (rint == 0) {
                rint = 1;
            }

            // calculate normalized 3d vector of drawing direction
            double zd = z2 - z1;
            // The length now includes z, so xd2, yd2 and zd2 form a unit 3D direction.
            r = Math.sqrt(r * r + zd * zd);
            double xd2 = xd / r;
            double yd2 = yd / r;
            double zd2 = zd / r;

            // calculate normalized perpendicular vector
            double v = Math.sqrt(xd2 * xd2 + yd2 * yd2);
            // (xp, yp) is the unit screen-space normal to the line. Strips are offset along it
            // across the width.
            double xp = yd2 / v;
            double yp = -xd2 / v;

            // calculate the second perpendicular vector (cross product)
            double xp2 = zd2 * xd2 / v;
            // (xp2, yp2) is the in-plane direction scaled by zd2. drawLine0 shifts strip edges
            // along it to mimic the cylinder surface for a tilted line.
            double yp2 = zd2 * yd2 / v;

            final Color origColor = g.getColor();

            // increase edgestore polygons if necessary
			if (reactingCenterPoint && 2 * rint > tmpPolyX.length) {
				// Grown only when needed and never shrunk, so one allocation serves later lines of
				// the same or smaller width.
				tmpPolyX = new double [2 * rint];
				tmpPolyY = new double [2 * rint];
			}

            // draw all lines except the center line
            for (int i = 1; i < rint - 1; i++) {
                // Interior strips go first, then the center strip, then both edge strips, so the
                // edges are painted last and on top. For example, with rint = 4 the loop draws
                // strip 1 (strip 2 is the center and is skipped), then the center draws 2, then
                // the edges draw 0 and 3, so each strip is drawn once.
                if (i == rint / 2) {
                    continue;
                }
                drawLine0(i, rint, x1, y1, xd, yd, zd2, xp, yp, xp2, yp2, shades, g, false, reactingCenterPoint);
            }

            // draw the center line
            if (rint > 2) {
                drawLine0(rint / 2, rint, x1, y1, xd, yd, zd2, xp, yp, xp2, yp2, shades, g, false, reactingCenterPoint);
            }

            // draw the edges
            drawLine0(0, rint, x1, y1, xd, yd, zd2, xp, yp, xp2, yp2, shades, g, true, reactingCenterPoint);
            // The second edge is skipped when rint is 1, because strip 0 is then both edges.
            if (rint > 1) {
                drawLine0(rint-1, rint, x1, y1, xd, yd, zd2, xp, yp, xp2, yp2, shades, g, true, reactingCenterPoint);
            }

			// fill edgestore polygon with a color depending on the line direction
			if (reactingCenterPoint) {
                // Brightness follows the line's z slope: 0.2 for a flat line, up to 1.0 for one
                // along z, and clamped at 0. The edgestore polygon's first 2 * rint points are
                // filled with it.
                final double zd22 = 0.2 + 0.8 * zd2;
                g.setColor(shades.getColor(zd22 < 0 ? 0.0 : zd22));
                fillPolygon(g, tmpPolyX, tmpPolyY, 2 * rint);
			}
            g.setColor(origColor);
        }
    }
    
    public void draw2or3Line(Graphics2D g, double x3, double y3, double x2, double y2, double offset, double thickness, int doubleOrTriplet, DPoint3 [][] rings) {
        // Builds the parallel lines around the segment from (x3,y3) to (x2,y2). The unit
        // perpendicular comes from the normalized direction. A zero-length segment produces NaN
        // offsets.
        double xd = x2 - x3;
        double yd = y2 - y3;
        double v = Math.sqrt(xd * xd + yd * yd);
        double xd2 = xd / v;
        double yd2 = yd / v;
        if (doubleOrTriplet == 2) {
            // For a double bond the two lines sit offset/2 on each side, so their total spacing
            // equals offset.
            offset = offset / 2;
        }
        // (xoff, yoff) is the direction (xd2, yd2) rotated by 90 degrees and scaled. For example,
        // for (0,0) to (10,0) with a double offset of 4, it is (0,-2), giving lines at y = -2 and
        // y = 2.
        double xoff = (offset * yd2);
        double yoff = (-offset * xd2);
        double xx2 = x3 + xoff;
        double yy2 = y3 + yoff;
        xd = x2 - x3;
        yd = y2 - y3;
        if (doubleOrTriplet == 3) {
            // A triple bond keeps the original line in the middle and adds both full-offset lines.
            // x3 + (x3 - xx2) mirrors the first offset point to the other side.
            draw3Lines(g, x3, y3, x2, y2, xx2, yy2, xx2 + xd, yy2 + yd, x3 + (x3 - xx2), y3 + (y3 - yy2),
                    x3 + (x3 - xx2) + xd, y3 + (y3 - yy2) + yd, thickness, rings);
        } else {
            // A double bond draws only the two offset lines, not the original line.
            draw2Lines(g, xx2, yy2,
                    xx2 + xd, yy2 + yd,
                    x3 + (x3 - xx2), y3 + (y3 - yy2),
                    x3 + (x3 - xx2) + xd, y3 + (y3 - yy2) + yd, thickness, rings);
        }
    }
    
    private void drawParallelLines(Graphics2D g, double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4, DPoint3 [][] rings) {
        // Ring-aware drawing goes line by line through drawSegmentedLine. Without rings both lines
        // are drawn directly.
        if (rings == null || rings.length == 0) {
            draw2ParallelLines(g, x1, y1, x2, y2, x3, y3, x4, y4);
        } else {
            drawSegmentedLine(g, x1, y1, x2, y2, rings);
            drawSegmentedLine(g, x3, y3, x4, y4, rings);
        }
    }

    private void draw2ParallelLines(Graphics2D g, double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4) {
        // A NaN coordinate, for example from a zero-length bond in draw2or3Line, skips both lines
        // instead of drawing partial geometry.
        if (Double.isNaN(x1) || Double.isNaN(y1) || Double.isNaN(x2) || Double.isNaN(y2) || Double.isNaN(x3) || Double.isNaN(y3) || Double.isNaN(x4) || Double.isNaN(y4)) {
            return;
        }
        // The stroke-control hint is changed only around the two draw calls and then restored.
        final Object savedHint = GraphicsUtil.beginPureStrokeControl(g);
        g.draw(new Line2D.Double(x1, y1, x2, y2));
        g.draw(new Line2D.Double(x3, y3, x4, y4));
        GraphicsUtil.endPureStrokeControl(g, savedHint);
    }
    
    private void drawParallelLines(Graphics2D g, double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4, double x5, double y5, double x6, double y6, DPoint3 [][] rings) {
        if (rings == null || rings.length == 0) {
            draw3ParallelLines(g, x1, y1, x2, y2, x3, y3, x4, y4, x5, y5, x6, y6);
        } else {
            drawSegmentedLine(g, x1, y1, x2, y2, rings);
            drawSegmentedLine(g, x3, y3, x4, y4, rings);
            drawSegmentedLine(g, x5, y5, x6, y6, rings);
        }
    }

    private void draw3ParallelLines(Graphics2D g, double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4, double x5, double y5, double x6, double y6) {
        if (Double.isNaN(x1) || Double.isNaN(y1) || Double.isNaN(x2) || Double.isNaN(y2) || Double.isNaN(x3) || Double.isNaN(y3) || Double.isNaN(x4) || Double.isNaN(y4) || Double.isNaN(x5) || Double.isNaN(y5) || Double.isNaN(x6) || Double.isNaN(y6)) {
            return;
        }
        final Object savedHint = GraphicsUtil.beginPureStrokeControl(g);
        g.draw(new Line2D.Double(x1, y1, x2, y2));
        g.draw(new Line2D.Double(x3, y3, x4, y4));
        g.draw(new Line2D.Double(x5, y5, x6, y6));
        GraphicsUtil.endPureStrokeControl(g, savedHint);
    }

    public void draw2Lines(
        Graphics2D g,
        double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4, double thickness, DPoint3 [][] rings) {        
        // The returned previous stroke is put back at the end, so the thickness applies only to
        // these lines.
        final Stroke saved = setStroke(g, thickness);
        if (endColors[0] == null) {
            drawParallelLines(g, x1, y1, x2, y2, x3, y3, x4, y4, rings);
        } else {
            final double xx1 = (x1 + x2) / 2;
            final double yy1 = (y1 + y2) / 2;
            final double xx2 = (x3 + x4) / 2;
            final double yy2 = (y3 + y4) / 2;
            g.setColor(endColors[0]);
            drawParallelLines(g, x1, y1, xx1, yy1, x3, y3, xx2, yy2, rings);
            g.setColor(endColors[1]);
            drawParallelLines(g, xx1, yy1, x2, y2, xx2, yy2, x4, y4, rings);
        }
        g.setStroke(saved);
    }

    private void draw3Lines(
        Graphics2D g,
        double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4, double x5, double y5, double x6, double y6, double thickness, DPoint3 [][] rings) {        
        final Stroke saved = setStroke(g, thickness);
        if (endColors[0] == null) {
            drawParallelLines(g, x1, y1, x2, y2, x3, y3, x4, y4, x5, y5, x6, y6, rings);
        } else {
            final double xx1 = (x1 + x2) / 2;
            final double yy1 = (y1 + y2) / 2;
            final double xx2 = (x3 + x4) / 2;
            final double yy2 = (y3 + y4) / 2;
            final double xx3 = (x5 + x6) / 2;
            final double yy3 = (y5 + y6) / 2;
            g.setColor(endColors[0]);
            drawParallelLines(g, x1, y1, xx1, yy1, x3, y3, xx2, yy2, x5, y5, xx3, yy3, rings);
            g.setColor(endColors[1]);
            drawParallelLines(g, xx1, yy1, x2, y2, xx2, yy2, x4, y4, xx3, yy3, x6, y6, rings);
        }
        g.setStroke(saved);

    }

    /**
     * Draws a 3D dashed line. The dash period is dashUnits and the dash length
     * dashMax, both in line thickness units; Integer.MAX_VALUE as dashMax draws
     * a solid line.
     */
    public void dashedLine(double x1star, double y1star, double z1star,
                           double x2star, double y2star, double z2star,
                           int dashUnits, int dashMax,
                           Graphics2D g, Shades shades) {
        // order the endpoints by z
        double x1, y1, z1, x2, y2, z2;
        // Endpoints are reordered so (x1,y1,z1) has the lower z. Dashes then advance away from the
        // lower end.
        if (z1star > z2star) {
            x1 = x2star;
            y1 = y2star;
            z1 = z2star;
            x2 = x1star;
            y2 = y1star;
            z2 = z1star;
        } else {
            x1 = x1star;
            y1 = y1star;
            z1 = z1star;
            x2 = x2star;
            y2 = y2star;
            z2 = z2star;
        }
        // The solid case returns before the dash arithmetic. This also keeps (dashMax + 1) below
        // from overflowing.
        if (dashMax == Integer.MAX_VALUE) {
            drawLine(g, x1, y1, z1, x2, y2, z2, shades, true);
            return;
        }
        double x, y, z;
        double r;
        double u;
        double xn, yn, zn;
        double xu0, yu0, zu0, xu1, yu1, zu1;
        int dx, dy;
        int i;
        // u is the dash period in pixels. For example, with lineThicknessAsInt = 2 and dashUnits =
        // 3, u = 6.
        u = dashUnits * lineThicknessAsInt;
        // d is the dash length in pixels. For example, with dashMax = 1 and thickness 2, d = 2 * 2
        // - 1 = 3.
        int d = (dashMax + 1) * lineThicknessAsInt - 1;
        x = x2 - x1;
        y = y2 - y1;
        z = z2 - z1;
        // The zero test uses only the 2D length, so a line purely along z draws no dashes.
        r = x * x + y * y;
        if (r == 0) {
            return;
        }
        r = Math.sqrt(r + z * z);
        xn = x / r;
        yn = y / r;
        zn = z / r;
        xu0 = xn * u;
        yu0 = yn * u;
        zu0 = zn * u;
        xu1 = xn * d;
        yu1 = yn * d;
        zu1 = zn * d;
        // i counts the full periods that fit and r1 is the leftover length. For example, r = 20
        // and u = 6 give i = 3 and r1 = 2.
        i = (int) (r / u);

        // remainder
        double r1 = r - i * u;

        // draw the dashes
        for (dx = 0; dx < i; dx++) {
            dy = dx;
            drawLine(g, x1 + dy * xu0, y1 + dy * yu0, z1 + dy * zu0,
                    x1 + dy * xu0 + xu1, y1 + dy * yu0 + yu1, z1 + dy * zu0 + zu1, shades, true);
        }
        dy = i;
        // The last dash is full length only if the leftover is at least d. Otherwise it is cut to
        // r1 in x and y; with r1 = 2 and d = 3 it is 2 long. Its z still advances by the full
        // dash.
        if (r1 >= d) {
            // full-sized last dash
            drawLine(g, x1 + dy * xu0, y1 + dy * yu0, z1 + dy * zu0,
                    x1 + dy * xu0 + xu1, y1 + dy * yu0 + yu1, z1 + dy * zu0 + zu1, shades, true);
        } else {
            // shortened last-dash
            drawLine(g, x1 + dy * xu0, y1 + dy * yu0, z1 + dy * zu0,
                    x1 + dy * xu0 + r1 * xn, y1 + dy * yu0 + r1 * yn, z1 + dy * zu0 + zu1,
                    shades, true);
        }
    }

    /**
     * Draws one shaded strip of a 3D line; edge strips are also stored in the edgestore polygon.
     */
    private void drawLine0(int cbn, int maxcbn,
                           double x, double y, double xd, double yd, double zd2, 
                           double xp, double yp, double xp2, double yp2,
                           Shades shades, Graphics2D g,
                           boolean isThick, boolean reactionCenterPoint) {
        // calculate color
        double cc = .5 - .5 * maxcbn + 0.5 + cbn;

        // This strip spans the perpendicular offsets from cbn - maxcbn/2 to cbn + 1 - maxcbn/2, so
        // all the strips together cover -maxcbn/2 to +maxcbn/2. For example, with maxcbn = 4,
        // strip 0 spans -2 to -1.
        double tmp = .5 - .5 * maxcbn + 0.5 + cbn - 1;
        double cc1 = tmp;
        double v = 0.25 * maxcbn * maxcbn - cc1 * cc1;
        if (v > 0) {
            v = Math.sqrt(v);
        } else {
            v = 0;
        }
        // v is the depth of a circle of diameter maxcbn at this offset, clamped to 0 at the rim.
        // Shifting by v along (xp2, yp2) projects the cylinder surface for a tilted line.
        double x1 = x - (cc1 * xp) - (v * xp2);
        double y1 = y - (cc1 * yp) - (v * yp2);
        tmp = .5 - .5 * maxcbn + 0.5 + cbn;
        cc1 = tmp;
        v = 0.25 * maxcbn * maxcbn - cc1 * cc1;
        if (v > 0) {
            v = Math.sqrt(v);
        } else {
            v = 0;
        }
        // Second edge of the strip, computed the same way at the upper offset.
        double x2 = x - (cc1 * xp) - (v * xp2);
        double y2 = y - (cc1 * yp) - (v * yp2);
        // cc becomes the strip's center offset as a fraction of the width, in -0.5..0.5. For
        // example, maxcbn = 4 gives -0.375 for strip 0 and -0.125 for strip 1.
        cc = (cc - 0.5) / maxcbn;

        // Brightness is 0.2 + 0.8 * sqrt(1 - 4cc^2) * (1 - zd2^2). For a flat line with maxcbn = 4
        // this is about 0.73 for an edge strip and 0.97 for a middle strip, so the middle looks
        // lit like a cylinder.
        double zz = -Math.sqrt(1 - 4 * cc * cc) * (1 - zd2 * zd2);
        cc = 0.2 + 0.8 * -zz;

        // apply color
        g.setColor(shades.getColor(cc < 0 ? 0.0 : cc));

        // draw the line
        linePolyX[0] = x1;
        // Quad corners in order: first edge at the start, first edge at the end, second edge at
        // the end, second edge at the start.
        linePolyY[0] = y1;

        linePolyX[1] = x1 + xd;
        linePolyY[1] = y1 + yd;

        linePolyX[2] = x2 + xd;
        linePolyY[2] = y2 + yd;

        linePolyX[3] = x2;
        linePolyY[3] = y2;

        // Antialiasing is switched on only for the edge strips. It is not switched back here.
        if (isThick) {
            common.setAntialiasing(g, isThick);
        }
        GraphicsUtil.fillPolygon(g, linePolyX, linePolyY);
        drawPolygon(g, linePolyX, linePolyY);

        // add coordinates to the edgestore
		if (reactionCenterPoint) {
           // Stores this strip's far-end point on the first edge.
           tmpPolyX[cbn] = linePolyX[1];
           tmpPolyY[cbn] = linePolyY[1];
           // The mirrored slot gets the far-end point reflected through the line's start (x, y).
           // The filled polygon thus has the strip endpoints on one side and their reflections on
           // the other.
           tmpPolyX[maxcbn + cbn] = x + xd + (x - x1);
           tmpPolyY[maxcbn + cbn] = y + yd + (y - y1);
		}
    }

    /**
     * Draws a reacting center on the specified graphics context.
     */
	public void drawReactingCenter(Graphics2D g, 
								   double x1, double y1, double z1,
                                   double x2, double y2, double z2,
								   Shades shades, boolean antialias,
                                   int rcStyle) {
		// dx and dy are the bond vector divided by 4.5. Perpendicular offsets built from them are
		// about 22% of the bond length.
		final double corr = 4.5; // some heuristic
		final double dx = (x2 - x1) / corr;
		final double dy = (y2 - y1) / corr;
		final double x0 = (x1 + x2) / 2;
		final double y0 = (y1 + y2) / 2;
		// The two Ideal points lie across the midpoint, one on each side, at that perpendicular
		// offset.
		final double xIdeal1 = x0 + dy;
		final double yIdeal1 = y0 - dx;
		final double xIdeal2 = x0 - dy;
		final double yIdeal2 = y0 + dx;
		final double forwardFactorA = 0.8;
		// A sits at fraction 0.8 / 1.8, about 0.44, of the way from (x1,y1).
		final double xA = (x1 + forwardFactorA * x2) / (1 + forwardFactorA);
		final double yA = (y1 + forwardFactorA * y2) / (1 + forwardFactorA);
		final double forwardFactorB = 0.7;
		final double xB = (x1 + forwardFactorB * x2) / (1 + forwardFactorB);
		final double yB = (y1 + forwardFactorB * y2) / (1 + forwardFactorB);
		// B is at 0.7 / 1.7, about 0.41, and C uses the reciprocal factor, giving about 0.59. B
		// and C are therefore symmetric about the midpoint.
		final double forwardFactorC = 1 / forwardFactorB;
		final double xC = (x1 + forwardFactorC * x2) / (1 + forwardFactorC);
		final double yC = (y1 + forwardFactorC * y2) / (1 + forwardFactorC);
		// Only the five listed style values draw anything. Zero, negative and other values leave
		// the bond unmarked. Each mark is passed z1 and z2 and uses antialias as the drawLine
		// flag.
		if (rcStyle > 0) {
			switch (rcStyle) {
				// Two half bars, one on each side from the Ideal points, joined by two short lines
				// parallel to the bond between B and C at half the offset.
				case 4096 :
					drawLine(g, xIdeal1, yIdeal1, z1, xB - dy, yB + dx, z2, shades, antialias);
					drawLine(g, xC + dy, yC - dx, z1, xIdeal2, yIdeal2, z2, shades, antialias);
					drawLine(g, xB + dy/2, yB - dx/2, z1, xC + dy/2, yC - dx/2, z2, shades, antialias); 
					drawLine(g, xB - dy/2, yB + dx/2, z1, xC - dy/2, yC + dx/2, z2, shades, antialias); 
					break;
				// Two parallel cross bars at A and C.
				case 8192 :
					drawLine(g, xA + dy, yA - dx, z1, xA - dy, yA + dx, z2, shades, antialias); 
					drawLine(g, xC + dy, yC - dx, z1, xC - dy, yC + dx, z2, shades, antialias); 
					break;
				// A single cross bar through the midpoint.
				case 12288 :
					drawLine(g, xIdeal1, yIdeal1, z1, xIdeal2, yIdeal2, z2, shades, antialias);
					break;
				// Three cross bars at B, C and the midpoint.
				case 16384 :
                    drawLine(g, xB + dy, yB - dx, z1, xB - dy, yB + dx, z2, shades, antialias); 
                    drawLine(g, xC + dy, yC - dx, z1, xC - dy, yC + dx, z2, shades, antialias);
                    drawLine(g, xIdeal1, yIdeal1, z1, xIdeal2, yIdeal2, z2, shades, antialias);
                    break;
				// Two crossing diagonals between A and C, forming an X over the bond.
				case 20480 :
					drawLine(g, xA + dy, yA - dx, z1, xC - dy, yC + dx, z2, shades, antialias);
					drawLine(g, xC + dy, yC - dx, z1, xA - dy, yA + dx, z2, shades, antialias);
					break;
				default :
					break;
			}
		}
	}

    public void paintBoldBond(
        Graphics2D g,
        double x, double y, double x2, double y2, double xofs, double yofs,
        double xofs2, double yofs2) {
        int[] xcoords = new int [4];
        int[] ycoords = new int [4];

        // The four corners are rounded to whole pixels for the int-based fillPolygon, in outline
        // order: start, offset corner, second offset corner, end.
        xcoords[0] = (int) Math.round(x);
        ycoords[0] = (int) Math.round(y);
        xcoords[1] = (int) Math.round(xofs);
        ycoords[1] = (int) Math.round(yofs);
        xcoords[2] = (int) Math.round(xofs2);
        ycoords[2] = (int) Math.round(yofs2);
        xcoords[3] = (int) Math.round(x2);
        ycoords[3] = (int) Math.round(y2);

        // Only the first end color is used, so a bold bond is filled in one color. The previous
        // color is restored afterwards.
        Color lineColorStart = endColors[0];
		if (lineColorStart != null) {
			final Color fg = g.getColor();
			g.setColor(lineColorStart);
        	g.fillPolygon(xcoords, ycoords, 4);
			g.setColor(fg);
		} else {
        	g.fillPolygon(xcoords, ycoords, 4);
		}
    }

    public void paintBondUp(
        Graphics2D g,
        
        DPoint3 curpt,
        double xofs,
        double yofs,
        double xofs2,
        double yofs2) {
        // A triangle from the current point to the two offset points, filled like paintBoldBond.
        int[] xcoords = new int [3];
        int[] ycoords = new int [3];

        xcoords[0] = (int) Math.round(curpt.x);
        ycoords[0] = (int) Math.round(curpt.y);
        xcoords[1] = (int) Math.round(xofs);
        ycoords[1] = (int) Math.round(yofs);
        xcoords[2] = (int) Math.round(xofs2);
        ycoords[2] = (int) Math.round(yofs2);

        Color lineColorStart = endColors[0];
		if (lineColorStart != null) {
			final Color fg = g.getColor();
			g.setColor(lineColorStart);
        	g.fillPolygon(xcoords, ycoords, 3);
			g.setColor(fg);
		} else {
        	g.fillPolygon(xcoords, ycoords, 3);
		}
    }

    public void paintBondDown(
        Graphics2D g,
        LinePainter lp,
        
        Shades shades, boolean antialiasing, int lineWidth,
        boolean rcenter,
        DPoint3 curpt,
        double dxs,
        double dys,
        double endpt,
        double dxofs,
        double dyofs
                              ) {
        double i;
        int ival;

        // Stripes start at the far end (i = endpt) and step back toward the start, ending at 0 or
        // just above it.
        ival = (int) Math.round(endpt);

        // calculate stripe separation
        double ds = 2.5 * lineThickness + 0.5;
        // Stripe spacing in pixels, at least 2. For example, thickness 1 gives round(3.0) = 3.
        int dss = (int) Math.round(ds);
        dss = Math.max(dss, 2);
        for (i  = ival; i >= 0; i -= dss) {
            // frac positions the stripe along the bond. frac0 sets its half-width, which grows
            // toward the end, or toward the start when rcenter is set.
            double frac = i / endpt;
            double frac0 = rcenter ? 1 - frac : frac;

            double x = curpt.x + dxs * frac;
            double y = curpt.y + dys * frac;
            double x1 = x + dxofs * frac0;
            double y1 = y + dyofs * frac0;
            double x2 = x - dxofs * frac0;
            double y2 = y - dyofs * frac0;
            // Each stripe is drawn through the lp argument with z = 0, so lp's thickness and end
            // colors apply, not this painter's.
            lp.drawLine(g, x1, y1, 0, x2, y2, 0, shades, antialiasing);
        }
    }

    public void paintBondDashedCoordinative(Graphics2D g, Shades shades, boolean antialiasing, double g1,
            DPoint3 curpt, DPoint3 endpt) {
        final Color lineColorStart = endColors[0];
        final Color lineColorEnd = endColors[1];
        final Color saved = g.getColor();

        // End colors are cleared during the loop so each stripe is drawn in a single color by
        // drawLine. They are restored after the loop.
        endColors[0] = null;
        endColors[1] = null;

        double dxs = endpt.x - curpt.x;
        double dys = endpt.y - curpt.y;
        double endpt2 = Math.sqrt(dxs * dxs + dys * dys);
        int ival = (int) Math.round(endpt2);
        int halfp = ival / 2;
        // Half-width is g1 times (ival / 5) / endpt2, using integer division. For example, a
        // length of 50 gives 10 / 50, so each stripe reaches 0.2 * g1 on each side.
        double dxofs = g1 * (dys / endpt2) * ((ival / 5) / endpt2);
        double dyofs = -g1 * (dxs / endpt2) * ((ival / 5) / endpt2);

        // calculate stripe separation
        int dss = (int) Math.round(2.5 * lineThickness + 0.5);
        dss = Math.max(dss, 2);
        double i;
        // Stripes are drawn from the far end, so they start in the end color. They switch to the
        // start color once i reaches half the rounded length.
        if (lineColorEnd != null) {
            g.setColor(lineColorEnd);
        }
        for (i = ival; i >= 0; i -= dss) {
            double frac = i / endpt2;
            double x = curpt.x + dxs * frac;
            double y = curpt.y + dys * frac;
            if (i <= halfp) {
                if (lineColorStart != null) {
                    g.setColor(lineColorStart);
                }
            }
            drawLine(g, x + dxofs, y + dyofs, 0, x - dxofs, y - dyofs, 0, shades, antialiasing);
        }
        // Restores the caller's end colors and graphics color.
        endColors[0] = lineColorStart;
        endColors[1] = lineColorEnd;
        g.setColor(saved);
    }

    /**
     * Draws an either (up or down) bond as a zig-zag line.
     */
    public void paintBondEither(Graphics2D g, LinePainter lp, Shades shades, boolean antialiasing, int lineWidth, 
            DPoint3 curpt, double thickness, double dxs, double dys, double endpt, double dxofs, double dyofs) {
        // The bond length is rounded to whole pixels. Segments are laid out from the far end back
        // toward the start.
        int ival = (int) (endpt + 0.5);
        DPoint3 prev = null;
        double frac = 0;
        double frac0 = 0;
        int i = 0;

        // zig-zag line composed from segments
        int ds = (int) (0.75 * thickness + 0.5);
        // Each zig or zag spans ds pixels along the bond, at least 1. For example, thickness 2
        // gives ds = 2.
        if (ds < 1) {
            ds = 1;
        }
        double xofs, yofs, xofs2, yofs2;
        // Each step draws one diagonal from the +offset side at i to the -offset side at i - ds,
        // then moves back 2 * ds. For example, endpt 10 and ds 2 give i = 10, 6, 2: three
        // diagonals.
        for (i = ival; i >= ds; i -= ds * 2) {
            frac = i / endpt;
            frac0 = (i - ds) / endpt;

            xofs = curpt.x + (dxs + dxofs) * frac;
            yofs = curpt.y + (dys + dyofs) * frac;
            xofs2 = curpt.x + (dxs - dxofs) * frac0;
            yofs2 = curpt.y + (dys - dyofs) * frac0;

            drawLine(g, xofs, yofs, 0, xofs2, yofs2, 0, shades, antialiasing);

            // connect to the previous segment
            if (i < ival) {
                // Joins the previous diagonal's end to this one's start. It is skipped on the
                // first pass (i == ival), when prev is still null.
                drawLine(g, prev.x, prev.y, 0, xofs, yofs, 0, shades, antialiasing);
            }

            // remember the position for later
            prev = new DPoint3(xofs2, yofs2, 0);
        }
    }

    /**
     * Draws the circle (ellipse) of an aromatic ring.
     */
    public void drawAromaticRing(Graphics2D g, MDocument mol, MolBond bond, MolAtom atom, double[] vals, boolean[] flags) {
        // Stroke and color are saved here and both are restored at the end.
        final Stroke saved = setStroke(g, lineThickness);
        final Color origColor = g.getColor();

        final int set = bond.getSetSeq();
        // Color priority: selection (flags[0]) first, then set coloring, then atom coloring
        // (flags[1]), then foreground. In the atom-color branches an unselected atom leaves the
        // current color unchanged.
        if (flags[0]) {
            g.setColor(colorCollection.getSelectionColor());
        } else if (common.isSetColoringEnabled() && mol != null) {
            // With set coloring on, flags[3] false forces the foreground color. Otherwise a set
            // color, or flags[1] and flags[2] together, allows the ring color for a selected atom.
            if (!flags[3]) {
                g.setColor(colorCollection.getForeground());
            } else if (mol.getBondSetColor(set) != null || (flags[1] && flags[2])) {
                if (atom.isSelected()) {
                    g.setColor(calcRingColor(mol, colorCollection, atom, set));
                }
            } else {
                g.setColor(colorCollection.getForeground());
            }
        } else if (flags[1]) {
            if (atom.isSelected()) {
                g.setColor(calcRingColor(mol, colorCollection, atom, set));
            }
        } else {
            g.setColor(colorCollection.getForeground());
        }

        // draw the ellipse
        Point p = new Point((int) Math.round(vals[0]), (int) Math.round(vals[1]));

        // vals[0] and vals[1] are the center, vals[3] and vals[4] the radii, and vals[5] the
        // rotation. The context is rotated around the center and rotated back after drawing.
        double rot = vals[5];
        if (rot != 0) {
            g.rotate(rot, p.x, p.y);
        }

        int radius2 = (int) (vals[4] + 0.5);
        int radius;
        // Equal radii draw a circle with the rounded radius. Otherwise the x radius is vals[3] -
        // 0.5 truncated, for example 10.0 gives 9, while the y radius is rounded.
        if (vals[3] == vals[4]) {
            radius = radius2;
        } else {
            radius = (int) (vals[3] - 0.5);
        }

        g.draw(new Ellipse2D.Double(p.x - radius, p.y - radius2, 2*radius,2*radius2));

        if (rot != 0) {
            g.rotate(-rot, p.x, p.y);
        }

        g.setColor(origColor);
        g.setStroke(saved);
    }


    private Color calcRingColor(MDocument doc, ColorCollection cc, MolAtom atom, int set) {
        Color c = null;
        // A bond set color is used only when set coloring is on and the document defines one.
        // Otherwise the atom's own color is asked for.
        if (common.isSetColoringEnabled() && doc != null && doc.getBondSetColor(set) != null) {
            c = common.getBondSetColor(set, doc, cc);
        } else {
            // The atom color is requested for atoms with set sequence 0, or for any atom when a
            // document is given.
            if (atom.getSetSeq() == 0 || (atom.getSetSeq() != 0 && doc != null)) {
                c = common.getColor(atom, doc, colorCollection);
            }
        }
        if (c == null) {
            c = cc.getForeground();
        }
        // When display option bit 0x40000000 is set, the color is blended halfway toward the
        // background.
        if ((common.getDispopts() & 0x40000000) != 0) {
            c = GraphicsUtil.applyFog(c, colorCollection.getBackground(), .5);
        }
        return c;
    }


    public static double[][] drawArrowHead(Graphics2D g, DPoint3 curpt, DPoint3 endpt, double lineThickness, double[] tmpPolyX, double[] tmpPolyY, int arrowHalf, boolean flip) {
	    final double xd = endpt.x - curpt.x;
	    final double yd = endpt.y - curpt.y;
        double zd = endpt.z - curpt.z;
        final double endptx = endpt.x;
        final double endpty = endpt.y;
        final double endptz = endpt.z;
        final double curptx = curpt.x;
        final double curpty = curpt.y;
        final double curptz = curpt.z;
		// Slant correction: a line tilted in z looks shorter on screen, so the width factor is
		// scaled by the 3D length over the 2D length. It is skipped when the 2D length is 0.
		final double endpt2 = Math.sqrt(xd * xd + yd * yd);
		if (endpt2 != 0) {
            // slant-correction
			lineThickness *= (Math.sqrt(xd * xd + yd * yd + zd * zd) / endpt2);
		}
        // The barbs sit at curpt, offset perpendicular by lineThickness times the head vector. The
        // value acts as a width-to-length ratio: 0.2222 on a 9-unit head gives barbs 2 units from
        // the axis.
        final double xofs = (curptx - (lineThickness * yd));
        final double yofs = (curpty + (lineThickness * xd));
        final double xofs2 = (curptx + (lineThickness * yd));
        final double yofs2 = (curpty - (lineThickness * xd));
        // Slots 0 and 3 are the tip. A half arrow collapses one barb onto curpt, giving a
        // one-sided head. Value 0 keeps both barbs.
        arrowHalf &= MPolyline.ARROW_HALF_MASK;
        tmpPolyX[0] = endptx;
        tmpPolyY[0] = endpty;
        tmpPolyX[3] = endptx;
        tmpPolyY[3] = endpty;
        if (arrowHalf == MPolyline.ARROW_HALF_LEFT || arrowHalf == 0) {
            tmpPolyX[1] = xofs2;
            tmpPolyY[1] = yofs2;
        } else {
            tmpPolyX[1] = curptx;
            tmpPolyY[1] = curpty;
        }
        if (arrowHalf == MPolyline.ARROW_HALF_RIGHT || arrowHalf == 0) {
            tmpPolyX[2] = xofs;
            tmpPolyY[2] = yofs;
        } else {
            tmpPolyX[2] = curptx;
            tmpPolyY[2] = curpty;
        }

        drawPolygon(g, tmpPolyX, tmpPolyY);
        // Returns the same arrays it filled.
        return new double [][] {tmpPolyX, tmpPolyY};
    }

    /**
     * Same geometry as drawArrowHead, but the points are only written into the arrays and nothing
     * is drawn.
     */
    public static void calculateArrowHead(DPoint3 curpt, DPoint3 endpt, double lineThickness, double[] tmpPolyX, double[] tmpPolyY, int arrowHalf) {
        final double xd = endpt.x - curpt.x;
        final double yd = endpt.y - curpt.y;
        double zd = endpt.z - curpt.z;
        final double endptx = endpt.x;
        final double endpty = endpt.y;
        final double endptz = endpt.z;
        final double curptx = curpt.x;
        final double curpty = curpt.y;
        final double curptz = curpt.z;
		final double endpt2 = Math.sqrt(xd * xd + yd * yd);
		if (endpt2 != 0) {
            // slant-correction
			lineThickness *= (Math.sqrt(xd * xd + yd * yd + zd * zd) / endpt2);
		}
        final double xofs = (curptx - (lineThickness * yd));
        final double yofs = (curpty + (lineThickness * xd));
        final double xofs2 = (curptx + (lineThickness * yd));
        final double yofs2 = (curpty - (lineThickness * xd));
        arrowHalf &= MPolyline.ARROW_HALF_MASK;
        tmpPolyX[0] = endptx;
        tmpPolyY[0] = endpty;
        tmpPolyX[3] = endptx;
        tmpPolyY[3] = endpty;
        if (arrowHalf == MPolyline.ARROW_HALF_LEFT || arrowHalf == 0) {
            tmpPolyX[1] = xofs2;
            tmpPolyY[1] = yofs2;
        } else {
            tmpPolyX[1] = curptx;
            tmpPolyY[1] = curpty;
        }
        if (arrowHalf == MPolyline.ARROW_HALF_RIGHT || arrowHalf == 0) {
            tmpPolyX[2] = xofs;
            tmpPolyY[2] = yofs;
        } else {
            tmpPolyX[2] = curptx;
            tmpPolyY[2] = curpty;
        }
    }

    public static void drawArrowHead(Graphics2D g, DPoint3 curpt, DPoint3 endpt, double lineThickness, double[] tmpPolyX, double[] tmpPolyY, int arrowHalf) {
        calculateArrowHead(curpt, endpt, lineThickness, tmpPolyX, tmpPolyY, arrowHalf);
        // Fills the triangle formed by the first three points: tip and two barbs.
        fillPolygon(g, tmpPolyX, tmpPolyY, 3);
        drawPolygon(g, tmpPolyX, tmpPolyY);
    }

    public void drawArrow(Graphics2D g, DPoint3 curpt, DPoint3 endpt, boolean antialiasing, int type, DPoint3 [][] rings) {
        final double xd2 = endpt.x - curpt.x;
        final double yd2 = endpt.y - curpt.y;

        double zd2 = endpt.z - curpt.z;
        // v is the full 3D length. lw = lineThickness / v makes lw * xd2 and similar terms measure
        // in line thicknesses.
        final double v = Math.sqrt(xd2 * xd2 + yd2 * yd2 + zd2 * zd2);
        final double lw = lineThickness / v;

        // A zero-length arrow returns before any drawing or change of antialiasing.
        if (v == 0) {
            return;
        }

        // define the polygon coordinates
        common.setAntialiasing(g, true);
        DPoint3 arrowStart;
        DPoint3 arrowEnd;
        // Shades come from the common helper with no atom, so every arrow uses the same general
        // shading.
        Shades shades = common.getShades((MolAtom) null, null, colorCollection);
        switch (type) {
            case 0:
            case 1:
                int arrowHalf = 0;
                // filled arrow head values
                final double halfArrow = 0.2222222222222222; // aspect ratio
                final double sMult = 9.0; // * lw
                // The filled head is 9 thicknesses long, so the shaft stops that far before the
                // end. Type 1 also shortens the start for a second head.
                arrowEnd = new DPoint3(endpt.x - sMult * lw * xd2, endpt.y - sMult * lw * yd2, endpt.z - sMult * lw * zd2);
                arrowStart = curpt;
                if (type == 1) {
                    arrowStart = new DPoint3(curpt.x + sMult * lw * xd2, curpt.y + sMult * lw * yd2, curpt.z + sMult * lw * zd2);
                }
                // The heads reuse linePolyX and linePolyY. With ratio 0.2222 each barb lies 2
                // thicknesses from the axis.
                drawLine(g, arrowStart.x, arrowStart.y, arrowStart.z, arrowEnd.x, arrowEnd.y, arrowEnd.z, shades, antialiasing, rings);

                // head at the end point
                drawArrowHead(g, arrowEnd, endpt, halfArrow, linePolyX, linePolyY, arrowHalf);
                // head at the start point
                if (type == 1) {
                    drawArrowHead(g, arrowStart, curpt, halfArrow, linePolyX, linePolyY, arrowHalf);
                }
                break;
            case 2:
            case 3:
                // double-lined arrow values
                final double sstylew = 1.6 * lw;
                // For double-lined arrows the shafts sit 1.6 thicknesses on each side. Barbs reach
                // 12 thicknesses back and 8 out sideways.
                final double sstyle0 = 8.0 * lw;
                final double sstyle = 12.0 * lw;
                // For type 2 the shafts stop 2 * 1.6 * 12 / 8 = 4.8 thicknesses before the tip, so
                // they do not poke through the barbs.
                final double sstyled = 2.0 * sstylew * sstyle / sstyle0;
                // first side
                DPoint3 sstyherl = new DPoint3(curpt.x + yd2 * sstylew, curpt.y - xd2 * sstylew, curpt.z);
                // sstyher is where this side's barb meets the shaft: the true end point for type
                // 2, or this side's own offset end for type 3.
                DPoint3 sstyherr = new DPoint3(endpt.x + yd2 * sstylew, endpt.y - xd2 * sstylew, endpt.z);
                DPoint3 sstyher = type == 2 ? endpt : sstyherr;

                DPoint3 tmpnhl = new DPoint3(sstyher.x - sstyle * xd2 + sstyle0 * yd2, sstyher.y - sstyle * yd2 - sstyle0 * xd2, sstyher.z - sstyle * zd2);
                // Type 3 keeps the side line at full length, since its barb starts at that line's
                // own end.
                DPoint3 tmpnhr = type == 2
                        ? new DPoint3(sstyherr.x - sstyled * xd2, sstyherr.y - sstyled * yd2, sstyherr.z - sstyled * zd2)
                        : sstyherr;
                drawLine(g, sstyherl.x, sstyherl.y, sstyherl.z, tmpnhr.x, tmpnhr.y, tmpnhr.z, shades, antialiasing);
                drawLine(g, tmpnhl.x, tmpnhl.y, tmpnhl.z, sstyher.x, sstyher.y, sstyher.z, shades, antialiasing);

                // second side
                sstyherl = new DPoint3(curpt.x - yd2 * sstylew, curpt.y + xd2 * sstylew, curpt.z);
                sstyherr = new DPoint3(endpt.x - yd2 * sstylew, endpt.y + xd2 * sstylew, endpt.z);
                // For type 3 the second side's barb sits at the start, pointing forward. Type 3
                // therefore has a half head at each end on opposite sides.
                sstyher = type == 2 ? endpt : sstyherl;

                // The type 3 barb is built with the signs of sstyle flipped, so it points back
                // along the direction of travel from the start point.
                tmpnhl = type == 2
                        ? new DPoint3(sstyher.x - sstyle * xd2 - sstyle0 * yd2, sstyher.y - sstyle * yd2 + sstyle0 * xd2, sstyher.z - sstyle * zd2)
                        : new DPoint3(sstyher.x + sstyle * xd2 - sstyle0 * yd2, sstyher.y + sstyle * yd2 + sstyle0 * xd2, sstyher.z + sstyle * zd2);
                tmpnhr = type == 2
                        ? new DPoint3(sstyherr.x - sstyled * xd2, sstyherr.y - sstyled * yd2, sstyherr.z - sstyled * zd2)
                        : sstyherr;
                drawLine(g, sstyherl.x, sstyherl.y, sstyherl.z, tmpnhr.x, tmpnhr.y, tmpnhr.z, shades, antialiasing);
                drawLine(g, tmpnhl.x, tmpnhl.y, tmpnhl.z, sstyher.x, sstyher.y, sstyher.z, shades, antialiasing);
                break;
        }
        // Antialiasing is left off after the arrow regardless of its earlier state.
        common.setAntialiasing(g, false);
    }

	private static void drawPolygon(Graphics2D g, double[] xp, double[] yp) {
        GeneralPath poly = new GeneralPath();
        poly.moveTo((float) xp[0], (float) yp[0]);
        for (int i = 1; i < 4; i++) {
            poly.lineTo((float) xp[i], (float) yp[i]);
        }
    }

	/**
	 * Only the first n points are used. drawLine passes 2 * rint for the edgestore and
	 * drawArrowHead passes 3 for the triangle.
	 */
	private static void fillPolygon(Graphics2D g, double[] xp, double[] yp, int n) {
        final Object saved = GraphicsUtil.beginPureStrokeControl(g);
        GeneralPath poly = new GeneralPath();
        poly.moveTo((float) xp[0], (float) yp[0]);
        for (int i = 1; i < n; i++) {
            poly.lineTo((float) xp[i], (float) yp[i]);
        }
        g.fill(poly);
        GraphicsUtil.endPureStrokeControl(g, saved);
    }

    /**
     * Returns the previous stroke, which each caller sets back after drawing. Square caps extend
     * each line end by half the width.
     */
    public static Stroke setStroke(Graphics2D g, double lineWidth) {
        final Stroke origStroke = g.getStroke();
        g.setStroke(new BasicStroke((float) lineWidth, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
        return origStroke;
    }

}
