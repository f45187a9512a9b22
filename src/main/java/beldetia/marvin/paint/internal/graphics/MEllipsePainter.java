/*
 * Draws an ellipse fitted into the quadrilateral formed by its four screen points. It is filled
 * when it has a face and a background and outlined when it has an outline. When points 0 and 1
 * share a y value, it is drawn directly from its bounding box. Otherwise g is rotated about the
 * centre, the ellipse is drawn axis-aligned, and the rotation is undone. Highlighting and
 * restoring the caller's colour come last.
 */
package beldetia.marvin.paint.internal.graphics;

import beldetia.marvin.paint.internal.util.GraphicsUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MEllipse;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;

public class MEllipsePainter extends MRectanglePainter {

    @Override
    public void paint( MObject obj, Graphics2D g, CTransform3D transform, int options,
                       Color perspectiveColor, Color selectionColor, Color hilightColor )
    {
        MEllipse ellipse = (MEllipse) obj;

        // Every later step, including the highlight, uses the converted transform.
        transform = convertTransform(ellipse, transform, true);

        Color fillColor = ellipse.getBackground();
        Color saveColor = g.getColor();

        double[] xp = new double[4];
        double[] yp = new double[4];

        int i;
        DPoint3 ori;
        ori = new DPoint3(0, 0, 0);
        for( i = 0; i < 4; i++ ) {
            ellipse.getPoint(i).getLocation(ori, transform);
            xp[i] = ori.x;
            yp[i] = ori.y;
        }

        // The centre is the midpoint of the diagonal from point 0 to point 2.
        double cx = (xp[0] + xp[2]) / 2;
        double cy = (yp[0] + yp[2]) / 2;

        // Exact equality: a top edge even slightly off horizontal takes the rotated paths.
        if( yp[0] == yp[1] ) {
            double rx = Math.abs(xp[2] - xp[0]) / 2;
            double ry = Math.abs(yp[2] - yp[0]) / 2;

            /* Fill ellipse. */
            if( fillColor != null && ellipse.hasFace() ) {
                g.setColor(fillColor);
                g.fill(new Ellipse2D.Double(cx - rx, cy - ry, rx * 2, ry * 2));
            }

            if( ellipse.hasOutline() ) {
                /* Draw the ellipse border. */
                boolean antialias = (options & 1) != 0;
                if( antialias )
                    GraphicsUtil.setAntialias(g, true);

                Color color = ellipse.isSelected() ? selectionColor : ellipse.getLineColor();
                if( color == null )
                    color = perspectiveColor;

                g.setColor(color);

                // Thickness is scaled by the absolute scale, so mirrored transforms still give a
                // positive width.
                double w = ellipse.getThickness() * Math.abs(transform.getScale());
                Stroke stroke = new BasicStroke((float) w, BasicStroke.CAP_SQUARE,
                        BasicStroke.JOIN_MITER);
                Stroke saveStroke = g.getStroke();

                g.setStroke(stroke);

                g.draw(new Ellipse2D.Double(cx - rx, cy - ry, rx * 2, ry * 2));

                if( antialias )
                    GraphicsUtil.setAntialias(g, false);

                g.setStroke(saveStroke);
            }
        } else {
            // ori still holds point 3 from the loop, so theta is the difference between
            // ori.angle2D toward point 0 and toward point 2.
            double theta = ori.angle2D(xp[0], yp[0]) - ori.angle2D(xp[2], yp[2]);
            // The tolerance is one tenth of the thickness; theta within it of ±π/2 takes the else
            // branch, which sizes the ellipse from sides 0–1 and 0–3.
            double d = 0.1 * ellipse.getThickness();
            if( !((Math.PI / 2 - d <= theta && theta <= Math.PI / 2 + d) || (-Math.PI / 2 - d <= theta && theta <= -Math.PI / 2 + d)) ) {
                double[] xp2 = new double[4];
                double[] yp2 = new double[4];

                double theMin;
                int indMin, ii;

                theMin = yp[0];
                indMin = 0;
                // Finds the corner with the smallest y; ties keep the earliest index.
                for( ii = 1; ii < 4; ii++ ) {
                    if( yp[ii] < theMin ) {
                        theMin = yp[ii];
                        indMin = ii;
                    }
                }
                xp2[0] = xp[indMin];
                yp2[0] = yp[indMin];
                // & 3 wraps indices modulo 4: with indMin 3 the neighbours are 0 and 2 and the
                // opposite corner is 1.
                xp2[2] = xp[(indMin + 2) & 3];
                yp2[2] = yp[(indMin + 2) & 3];

                // The farther neighbour becomes index 1, which sets the rotation angle; rx is then
                // taken from side 3–2, opposite side 0–1.
                if( Math.hypot(xp[indMin] - xp[(indMin + 1) & 3], yp[indMin]
                        - yp[(indMin + 1) & 3]) > Math.hypot(xp[indMin] - xp[(indMin + 3) & 3],
                        yp[indMin] - yp[(indMin + 3) & 3]) ) {
                    xp2[1] = xp[(indMin + 1) & 3];
                    yp2[1] = yp[(indMin + 1) & 3];
                    xp2[3] = xp[(indMin + 3) & 3];
                    yp2[3] = yp[(indMin + 3) & 3];
                } else {
                    xp2[1] = xp[(indMin + 3) & 3];
                    yp2[1] = yp[(indMin + 3) & 3];
                    xp2[3] = xp[(indMin + 1) & 3];
                    yp2[3] = yp[(indMin + 1) & 3];
                }

                ori.x = xp2[0];
                ori.y = yp2[0];
                // theta is π minus the angle between sides 0–1 and 0–3, and ry, half of side 0–3,
                // is multiplied by sin(theta): sides 10 and 6 whose directions differ by 60
                // degrees give rx 5 and ry 3·sin(120°) ≈ 2.6.
                theta = Math.PI
                        - Math.abs(ori.angle2D(xp2[3], yp2[3]) - ori.angle2D(xp2[1], yp2[1]));
                double rx, ry;
                rx = Math.hypot(xp2[2] - xp2[3], yp2[2] - yp2[3]) / 2;
                ry = Math.hypot(xp2[3] - xp2[0], yp2[3] - yp2[0]) / 2;
                // When the sides are parallel sin(theta) is 0, so the tolerance d is used as the
                // factor instead, keeping ry non-zero for a positive thickness.
                if( Math.sin(theta) == 0 )
                    ry = Math.abs(ry * d);
                else
                    ry = Math.abs(ry * Math.sin(theta));
                double alpha = ori.angle2D(xp2[1], yp2[1]);

                // Rotating g about the centre lets the ellipse be drawn axis-aligned; the matching
                // rotate by −alpha afterwards undoes it.
                g.rotate(alpha, cx, cy);
                if( fillColor != null && ellipse.hasFace() ) {
                    g.setColor(fillColor);
                    g.fill(new Ellipse2D.Double(cx - rx, cy - ry, rx * 2, ry * 2));
                }
                if( ellipse.hasOutline() ) {
                    /* Draw the ellipse border. */
                    boolean antialias = (options & 1) != 0;
                    if( antialias )
                        GraphicsUtil.setAntialias(g, true);

                    Color color = ellipse.isSelected() ? selectionColor : ellipse.getLineColor();
                    if( color == null )
                        color = perspectiveColor;

                    g.setColor(color);

                    double w = ellipse.getThickness() * Math.abs(transform.getScale());
                    Stroke stroke = new BasicStroke((float) w, BasicStroke.CAP_SQUARE,
                            BasicStroke.JOIN_MITER);
                    Stroke saveStroke = g.getStroke();

                    g.setStroke(stroke);

                    g.draw(new Ellipse2D.Double(cx - rx, cy - ry, rx * 2, ry * 2));

                    if( antialias )
                        GraphicsUtil.setAntialias(g, false);

                    g.setStroke(saveStroke);
                }
                g.rotate(-alpha, cx, cy);
            } else {
                // rx is half of side 0–1 and ry half of side 0–3; alpha is the angle from the
                // midpoint of side 3–0 toward the centre, turned by π.
                double rx = Math.hypot(xp[1] - xp[0], yp[1] - yp[0]) / 2;
                double ry = Math.hypot(xp[0] - xp[3], yp[0] - yp[3]) / 2;
                double cmx = xp[3] + (xp[0] - xp[3]) / 2;
                double cmy = yp[3] + (yp[0] - yp[3]) / 2;
                double alpha = new DPoint3(cmx, cmy, 0).angle2D(cx, cy) + Math.PI;

                g.rotate(alpha, cx, cy);
                if( fillColor != null && ellipse.hasFace() ) {
                    g.setColor(fillColor);
                    g.fill(new Ellipse2D.Double(cx - rx, cy - ry, rx * 2, ry * 2));
                }
                if( ellipse.hasOutline() ) {
                    /* Draw the ellipse border. */
                    boolean antialias = (options & 1) != 0;
                    if( antialias )
                        GraphicsUtil.setAntialias(g, true);

                    Color color = ellipse.isSelected() ? selectionColor : ellipse.getLineColor();
                    if( color == null )
                        color = perspectiveColor;

                    g.setColor(color);

                    double w = ellipse.getThickness() * Math.abs(transform.getScale());
                    Stroke stroke = new BasicStroke((float) w, BasicStroke.CAP_SQUARE,
                            BasicStroke.JOIN_MITER);
                    Stroke saveStroke = g.getStroke();

                    g.setStroke(stroke);

                    g.draw(new Ellipse2D.Double(cx - rx, cy - ry, rx * 2, ry * 2));

                    if( antialias )
                        GraphicsUtil.setAntialias(g, false);

                    g.setStroke(saveStroke);
                }
                g.rotate(-alpha, cx, cy);
            }
        }
        paintHilight(ellipse, g, transform, options, perspectiveColor, selectionColor, hilightColor);

        // Restores the colour g had on entry; the stroke is already restored inside each outline
        // block.
        g.setColor(saveColor);
    }

}
