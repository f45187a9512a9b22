/*
 * Draws a bracket from its four points in its thickness scaled to the screen, then highlights its
 * visible points when it is selected or a highlight colour is given. Orientation 5 draws two
 * sides, from points 0–3 and 1–2, each through paintLeftOrRight. Orientation 4 draws one half
 * bracket across all four points, and other orientations draw no bracket. The type picks the side
 * shape: 0 an arc, 1 a line with end ticks, 2 four arcs meeting at a shifted midpoint, 3 two lines
 * meeting at a point.
 */
package beldetia.marvin.paint.internal.graphics;

import beldetia.marvin.paint.internal.GraphicsPainter;
import beldetia.marvin.paint.internal.util.GraphicsUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MBracket;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;

public class MBracketPainter implements GraphicsPainter {

    @Override
    public void paint( MObject obj, Graphics2D g, CTransform3D transform, int options,
                       Color perspectiveColor, Color selectionColor, Color hilightColor )
    {
        MBracket bracket = (MBracket)obj;

        // bit 0 of the options enables antialiasing
        boolean antialias = (options & 1) != 0;

        if( antialias )
            GraphicsUtil.setAntialias(g, true);

        Color color = bracket.isSelected() ? selectionColor : bracket.getLineColor();
        if( color == null )
            color = perspectiveColor;

        g.setColor(color);

        double width = bracket.getThickness() * Math.abs(transform.getScale());

        // True when the transform keeps the plane's orientation; the second side gets the opposite
        // flag, so its ends are swapped the other way.
        boolean isTrP1 = transform.determinant2D() >= 0;
        DPoint3 pA = new DPoint3();
        // A 1.54-unit model length mapped to the screen; thres, twice that length, caps the end
        // ticks of type 1.
        DPoint3 pB = new DPoint3(1.54, 0, 0);

        transform.transform(pB);
        transform.transform(pA);

        double thres = 2 * pB.distance2D(pA);

        DPoint3 p1 = new DPoint3(0, 0, 0);
        DPoint3 p2 = new DPoint3(0, 0, 0);
        if( bracket.getBracketOrientation() == 5 ) {
            bracket.getPoint(0).getLocation(p1, transform);
            bracket.getPoint(3).getLocation(p2, transform);
            // paintLeftOrRight moves these points in place, so both are reloaded before the second
            // side.
            paintLeftOrRight(bracket, g, p1, p2, width, isTrP1, thres);

            bracket.getPoint(1).getLocation(p1, transform);
            bracket.getPoint(2).getLocation(p2, transform);
            paintLeftOrRight(bracket, g, p1, p2, width, !isTrP1, thres);
        }

        if( bracket.getBracketOrientation() == 4 ) {
            DPoint3 p3 = new DPoint3(0, 0, 0);
            DPoint3 p4 = new DPoint3(0, 0, 0);
            bracket.getPoint(0).getLocation(p1, transform);
            bracket.getPoint(1).getLocation(p2, transform);
            bracket.getPoint(2).getLocation(p3, transform);
            bracket.getPoint(3).getLocation(p4, transform);
            paintHalfBracket(bracket, g, p1, p2, p3, p4, width);
        }

        if( antialias )
            GraphicsUtil.setAntialias(g, false);

        paintHilight(bracket, g, transform, options, perspectiveColor, selectionColor, hilightColor);
    }

    /**
     * Marks each visible point with a point painter, in the selection colour when selected and the
     * highlight colour otherwise; only the antialias bit of options is passed on.
     */
    public void paintHilight( MBracket object, Graphics2D g, CTransform3D transform, int options,
                              Color perspectiveColor, Color selectionColor, Color hilightColor )
    {
        if( hilightColor != null || object.isSelected() ) {
            Color color = object.isSelected() ? selectionColor : hilightColor;
            for( int i = 0; i < object.getVisiblePointRefCount(); i++ ) {
                MPoint point = object.getVisiblePointRef(i, transform);
                MPointPainter painter = new MPointPainter();
                painter.paint(point, g, transform, options & 1, color, selectionColor, hilightColor);
            }
        }
    }

    /**
     * Type 0 draws a 90-degree arc from p1 to p4, type 1 draws p1–p4 plus the lines p1–p2 and
     * p3–p4, and types 2 and 3 draw nothing.
     */
    private void paintHalfBracket( MBracket bracket, Graphics2D g, DPoint3 p1, DPoint3 p2,
                                   DPoint3 p3, DPoint3 p4, double width )
    {
        g.setStroke(new BasicStroke((float) width, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));

        switch (bracket.getType()) {
        case 0:
            GraphicsUtil.drawArc(g, p1, p4, 90);
            break;

        case 1:
            GraphicsUtil.drawLine(g, p1.x, p1.y, p4.x, p4.y);
            GraphicsUtil.drawLine(g, p1.x, p1.y, p2.x, p2.y);
            GraphicsUtil.drawLine(g, p3.x, p3.y, p4.x, p4.y);
            break;

        case 2:
        case 3:
            break;
        }
    }

    private void paintLeftOrRight( MBracket bracket, Graphics2D g, DPoint3 p1, DPoint3 p2,
                                   double width, boolean trP1, double thres )
    {
        DPoint3 p1L = p1;
        DPoint3 p2L = p2;

        // Swapping the ends flips the direction of the perpendicular (vy, −vx) below, which
        // decides which way the side bulges.
        if( trP1 ) {
            p1L = p2;
            p2L = p1;
        }

        int type = bracket.getType();

        double vx = p2L.x - p1L.x;
        double vy = p2L.y - p1L.y;
        double d;
        // (lx, ly) is perpendicular to the side and as long as it.
        double lx = vy;
        double ly = -vx;
        

        Stroke saveStroke = g.getStroke();

        switch (type) {
        case 0:
            g.setStroke(new BasicStroke((float) width, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));

            // About 0.104 of the side length; both ends shift sideways by that much before the arc
            // is drawn.
            d = 0.25 * (Math.sqrt(2) - 1);
            lx *= d;
            ly *= d;
            p1L.x += lx;
            p1L.y += ly;
            p2L.x += lx;
            p2L.y += ly;

            GraphicsUtil.drawArc(g, p1L, p2L, -90);
            break;

        case 1:
            g.setStroke(new BasicStroke((float) width, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));

            double dx = 0.1;
            double dy = -0.1;

            // Ticks are 0.1 of the side, and once a side component exceeds thres the factor
            // shrinks so the tick stays at 0.1·thres: vy = 100 and thres = 20 give dx = 0.02 and
            // lx = 2.
            if( Math.abs(vy) > thres )
                dx *= Math.abs(thres / vy);
            if( Math.abs(vx) > thres )
                dy *= Math.abs(thres / vx);

            lx = dx * vy;
            ly = dy * vx;

            GraphicsUtil.drawLine(g, p1L.x, p1L.y, p2L.x, p2L.y);
            GraphicsUtil.drawLine(g, p1L.x, p1L.y, p1L.x + lx, p1L.y + ly);
            
            GraphicsUtil.drawLine(g, p2L.x, p2L.y, p2L.x + lx, p2L.y + ly);
            
            break;

        case 2:
            g.setStroke(new BasicStroke((float) width, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
            
            d = 0.25 * (Math.sqrt(2) - 1);
            lx *= d;
            ly *= d;
            // The midpoint moves against the offset and the ends move with it; four 75-degree arcs
            // then join end, quarter point, midpoint, quarter point and end.
            DPoint3 midP = new DPoint3((p1L.x + p2L.x)/2, (p1L.y + p2L.y)/2, (p1L.z + p2L.z)/2);      
            midP.x -= lx;
            midP.y -= ly;
            p1L.x += lx;
            p1L.y += ly;
            p2L.x += lx;
            p2L.y += ly;
         
            DPoint3 p3 =  new DPoint3((midP.x + p1L.x)/2, (midP.y + p1L.y)/2, (midP.z + p1L.z)/2);
            DPoint3 p4 =  new DPoint3((midP.x + p2L.x)/2, (midP.y + p2L.y)/2, (midP.z + p2L.z)/2);
            GraphicsUtil.drawArc(g, midP, p3, -75);
            GraphicsUtil.drawArc(g, midP, p4, 75);
            
            GraphicsUtil.drawArc(g, p3, p1L, 75);
            GraphicsUtil.drawArc(g, p4, p2L, -75);

            break;
        case 3:
            // Butt caps stop each line exactly at its end point, so the lines meet without square
            // caps reaching past the apex.
            g.setStroke(new BasicStroke((float) width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
    
            d = 0.1;
            lx *= d;
            ly *= d;

            // The apex sits one tenth of the side length off the midpoint, on the side opposite
            // the shifted ends.
            double pmx = (p1L.x + p2L.x)/2 - lx;
            double pmy = (p1L.y + p2L.y)/2 - ly;
           
            GraphicsUtil.drawLine(g, pmx, pmy, p1L.x + lx, p1L.y + ly);
            GraphicsUtil.drawLine(g, pmx, pmy, p2L.x + lx, p2L.y + ly);
            break;

        }

        // Puts back the stroke g had on entry.
        g.setStroke(saveStroke);
    }
}
