/*
 * Wraps a component stroke so that any shape is first traced as a zig-zag and then stroked.
 * createStrokedShape flattens the outline into straight segments and walks along them. It adds a
 * peak every wavelength units, alternating sides of the path and starting half a wavelength into
 * each subpath. The component stroke then gives the zig-zag its width, caps and joins.
 */
package beldetia.marvin.paint.internal;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;

class ZigZagStroke implements Stroke {

    /**
     * Zig-zag amplitude.
     */
    private float amplitude = 10.f;
    /**
     * Zig-zag wavelength.
     */
    private float wavelength = 10.f;
    /**
     * Component stroke.
     */
    private Stroke stroke;
    /**
     * Largest allowed deviation, in user-space units, between a curve and the straight segments
     * that approximate it.
     */
    private static final float FLATNESS = 1;

    /**
     * Initializes a new ZigZagStroke instance with given line width.
     * @param width the width of lines.
     */
    public ZigZagStroke(final float width) {
        stroke = new BasicStroke(width, BasicStroke.CAP_SQUARE,
                                 BasicStroke.JOIN_MITER);
        // Width 2 gives amplitude 1.4 and wavelength 4, so peaks sit 2, 6, 10 units along each
        // subpath and 1.4 units off the path.
        amplitude = (float) (width * 0.7);
        wavelength = (float) (width * 0.5 * 4.0);
    }

    /**
     * Initializes a new ZigZagStroke instance with given component stroke and
     * amplitude, wavelength parameters.
     * @param stroke the component stroke
     * @param amplitude the amplitude
     * @param wavelength the wavelength
     */
    public ZigZagStroke(final Stroke stroke, final float amplitude, final float wavelength) {
        this.stroke = stroke;
        this.amplitude = amplitude;
        this.wavelength = wavelength;
    }

    @Override
    public Shape createStrokedShape(final Shape shape) {
        GeneralPath result = new GeneralPath();
        // Flattening means only move, line and close segments arrive, so the switch needs no curve
        // cases.
        PathIterator it = new FlatteningPathIterator(shape.getPathIterator(null), FLATNESS);
        float[] points = new float[6];
        float moveX = 0;
        float moveY = 0;
        float lastX = 0;
        float lastY = 0;
        float thisX = 0;
        float thisY = 0;
        int type = 0;
        // next is the distance left along the path to the next peak; phase counts peaks, and its
        // parity picks the side.
        float next = 0;
        int phase = 0;
        float scale = 1;

        while (!it.isDone()) {
            type = it.currentSegment(points);
            switch (type) {
                case PathIterator.SEG_MOVETO:
                    moveX = lastX = points[0];
                    moveY = lastY = points[1];
                    result.moveTo(moveX, moveY);
                    next = wavelength / 2;
                    break;

                // Falls through on purpose: a close is handled as a line back to the subpath
                // start.
                case PathIterator.SEG_CLOSE:
                    points[0] = moveX;
                    points[1] = moveY;

                case PathIterator.SEG_LINETO:
                    thisX = points[0];
                    thisY = points[1];
                    float dx = thisX - lastX;
                    float dy = thisY - lastY;
                    float distance = (float) Math.sqrt(dx * dx + dy * dy);
                    if (distance >= next) {
                        // While wavelength is positive, next stays positive, so a zero-length
                        // segment never reaches this line and r stays finite.
                        float r = 1.0f / distance;
                        float angle = (float) Math.atan2(dy, dx);
                        while (distance >= next) {
                            float x = lastX + next * dx * r;
                            float y = lastY + next * dy * r;
                            if ((phase & 1) == 0) {
                                // (dy·r, −dx·r) is the unit normal of the segment; even peaks go
                                // to one side, odd peaks to the other, and only peak points are
                                // added to the path.
                                result.lineTo(x + amplitude * dy * r, y - amplitude * dx * r);
                            } else {
                                result.lineTo(x - amplitude * dy * r, y + amplitude * dx * r);
                            }
                            next += wavelength;
                            phase += 1;
                        }
                    }
                    // Carries the remainder into the next segment: with wavelength 4, next 2 and a
                    // 5-unit segment, a peak goes at 2, next becomes 6, and the next peak lands 6
                    // − 5 = 1 unit into the following segment.
                    next -= distance;
                    lastX = thisX;
                    lastY = thisY;
                    if (type == PathIterator.SEG_CLOSE) {
                        result.closePath();
                    }
                    break;
            }
            it.next();
        }
        return stroke.createStrokedShape(result);
    }
}
