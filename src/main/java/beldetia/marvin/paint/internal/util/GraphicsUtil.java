package beldetia.marvin.paint.internal.util;

import beldetia.marvin.util.Environment;
import beldetia.struc.DPoint3;
import beldetia.struc.graphics.MPolyline;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;

/**
 * Graphics helper methods.
 */
public class GraphicsUtil
{
    
    /**
     * Turn anti-aliasing on or off.
     * 
     * @param g2d the input Graphics2D object
     * @param b   true: anti-aliasing is on;
     *            false: anti-aliasing is off
     */
    public static void setAntialias(Graphics2D g2d, boolean b)
    {
        // Sets both geometry and text anti-aliasing, so shapes and glyphs are always switched
        // together.
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, b ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, b ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    }
    
    /**
      * beginPureStrokeControl method for pure stroke control
      *
      * @param g - Graphics2D object
      * @return previous stroke control value
      */
    public static Object beginPureStrokeControl(Graphics2D g)
    {
        // When the hint is already present, its prior value is returned so endPureStrokeControl
        // can restore it exactly.
        if (g.getRenderingHints().containsKey(RenderingHints.KEY_STROKE_CONTROL))
        {
            Object old = g.getRenderingHint(RenderingHints.KEY_STROKE_CONTROL);
            g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            return old;
        }
        else
        {
            // When the hint was absent, the value returned is the freshly added pure value, so a
            // later end call leaves pure stroke control in place.
            g.addRenderingHints(new RenderingHints(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE));
            return g.getRenderingHint(RenderingHints.KEY_STROKE_CONTROL);
        }
    }
    
    /**
     * End of pure stroke control
     *
     * @param g - Graphics2D object
     * @param old - original stoke control variable
     */
    public static void endPureStrokeControl(Graphics2D g, Object old)
    {
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, old);
    }
    
    /**
     * Draws an arc based on first point, last point and arc angle value.
     * 
     * @param g2d   the input Graphics2D object
     * @param p1    the start point of the arc
     * @param p2    the end point of the arc
     * @param angle the angle value of the arc,
     *              positive angles in case of normal arc (clockwise),
     *              negative angles in case of reverse arc (counter clockwise)
     */
    public static void drawArc(Graphics2D g2d, DPoint3 p1, DPoint3 p2, double angle)
    {
        DPoint3 acenter = MPolyline.getArcCenter(p1, p2, angle);
        // The radius is the center's distance to the start point; the end point is assumed to lie
        // on the same circle.
        double R = acenter.distance2D(p1);
        // The y difference is flipped because Arc2D measures angles counter-clockwise with y
        // pointing up, while screen y grows downward.
        double alpha = Math.atan2(acenter.y-p2.y, p2.x-acenter.x);
        // Arc2D takes degrees, so the radian start angle is converted; for example an alpha of
        // pi/2 becomes 90.
        g2d.draw(new Arc2D.Double(acenter.x-R, acenter.y-R, 2*R, 2*R, alpha*180/Math.PI, angle, Arc2D.OPEN));
    }
    
    /**
     * Simplify the use of Polygon
     *
     * @param g2d the input Graphics2D object
     * @param x x coordinate of points array
     * @param y y coordinate of points array
     *
     * Both arrays must have the same length.
     */
    public static void fillPolygon(Graphics2D g2d, double x[], double y[])
    {
        // Arrays of unequal length yield zero points, so only the first point is added and nothing
        // visible is filled.
        int npoints = (x.length == y.length) ? x.length : 0;
        Object antalias = beginPureStrokeControl(g2d);
        GeneralPath poly = new GeneralPath();
        // An empty x or y array throws ArrayIndexOutOfBoundsException here.
        poly.moveTo((float)x[0], (float)y[0]);
        for (int i = 1; i < npoints; ++i)
        {
            poly.lineTo((float)x[i], (float)y[i]);
        }
        // Pure stroke control is held across the fill and then restored to the value taken before
        // it.
        g2d.fill(poly);
        endPureStrokeControl(g2d, antalias);
    }
    
    /**
     * Draws a line using the current color, between the points (x1, y1) and (x2, y2) in this graphics context's coordinate system.
     * 
     * @param g2d   the input Graphics2D object
     * @param x1 the x coordinate of the first point
     * @param y1 the y coordinate of the first point
     * @param x2 the x coordinate of the second point
     * @param y2 the y coordinate of the second point
     */
    public static void drawLine(Graphics2D g2d, double x1, double y1, double x2, double y2)
    {
        // The anti-aliasing hint is read before stroke control changes, because it decides whether
        // the degenerate-line widening applies.
        Object hint = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        Object antialias = beginPureStrokeControl(g2d);
        // The endpoints count as the same pixel if they match when truncated or when rounded; for
        // example 2.4 and 2.6 truncate to 2 but round to 2 and 3.
        boolean samePosition = ((int)x1 == (int)x2 && (int)y1 == (int)y2) || (Math.round(x1) == Math.round(x2) && Math.round(y1) == Math.round(y2));
        Stroke originalStroke = g2d.getStroke();
        Stroke fillStroke = originalStroke;
        if (hint == RenderingHints.VALUE_ANTIALIAS_OFF && samePosition && fillStroke != null && fillStroke instanceof BasicStroke)
        {
            BasicStroke basicStroke = (BasicStroke) fillStroke;
            if (basicStroke.getLineWidth() <= 1.0F)
            {
                int endCap = basicStroke.getEndCap();
                int lineJoin = basicStroke.getLineJoin();
                float miterLimit = basicStroke.getMiterLimit();
                float[] dashArray = basicStroke.getDashArray();
                float dashPhase = basicStroke.getDashPhase();
                // A width just above 1 replaces the original stroke; all other stroke attributes
                // are copied so that only the width differs.
                fillStroke = new BasicStroke(1.000001f, endCap, lineJoin, miterLimit, dashArray, dashPhase);
                g2d.setStroke(fillStroke);
            }
        }

        if (samePosition && Environment.MACOS)
        {
            try
            {
                // On macOS a zero-length line is filled as its stroked outline instead of drawn.
                g2d.fill(fillStroke.createStrokedShape(new Line2D.Double(x1, y1, x2, y2)));
            }
            catch (NullPointerException ex)
            {
                ex.printStackTrace();
            }
        }
        else
        {
            g2d.draw(new Line2D.Double(x1, y1, x2, y2));
        }

        // The original stroke is restored only when it was replaced above.
        if (fillStroke != originalStroke)
        {
            g2d.setStroke(originalStroke);
        }

        endPureStrokeControl(g2d, antialias);
    }
    
    /** ***********************
      * GL emulation (BEGIN)  *
      ************************/
    
    /**
     * Sets the current color for pseudo 3D objects using the specified foreground color,
     * background color, z coordinate and depth cueing proprieties of the 2D view.
     * 
     * @param g2d   the input Graphics2D object
     * @param fg    the foreground color.
     * @param bg    the background color.
     * @param z     the depth cue circle z coordinate component.
     * @param zn    the z coordinate of the near clip plane.
     * @param zf    the z coordinate of the far clip plane.
     * @param dc    depth cue board.
     */
    public static void setColor(Graphics2D g2d, Color fg, Color bg, double z, double zn, double zf, double dc)
    {
        Color color = fg;
        if (dc != 0.0)
        {
            // Fog is skipped when dc is exactly zero, so the foreground color is then used
            // unchanged.
            double f = calcFogFactor(z, zn, zf, dc);
            color = applyFog(fg, bg, f);
        }
        g2d.setColor(color);
    }
    
    public static double calcFogFactor(double z, double zn, double zf, double dc)
    {
        // The factor is linear in depth and capped at 0.9*dc; for example z=zn, zf-zn=10, dc=1
        // gives 0.9, and z=zf gives 0. zf equal to zn divides by zero.
        double f = (zf - z)/(zf - zn)*dc*0.9;
        return f;
    }
    
    /**
     * Calculates the foggy color using the two specifed colors and the constant f.
     * 
     * @param col   the original color.
     * @param fg    the solid color used for depth cue (usually the background color).
     * @param f     the fog factor ranging from 0.0 (no fog) to 1.0 (full fog).
     */
    public static Color applyFog(Color col, Color fg, double f)
    {
        // Each channel is blended linearly and truncated; f outside 0..1 can give a channel
        // outside 0..255, which makes the Color constructor throw.
        Color fogColor = new Color(
                (int) ((1.0 - f)*col.getRed() + f*fg.getRed()),
                (int) ((1.0 - f)*col.getGreen() + f*fg.getGreen()),
                (int) ((1.0 - f)*col.getBlue() + f*fg.getBlue()));
        return fogColor;
    }
    
    /** ***********************
     * GL emulation (END)   *
     ************************/
}
