package beldetia.marvin.paint.internal.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MRectangle;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Graphical primitive painter, which draws a MRectangle.
 */
public class MRectanglePainter extends MPolylinePainter {

    // Constructors

    /**
     Empty constructor.
     */
    public MRectanglePainter() {
    }

    // Public methods

    /**
     Paints a rectangle graphics object.
     @param GOobject Graphics object to be paint
     @param g2d Graphics to use for drawing
     @param transform Transformation to apply when drawing
     @param renderingFlags rendering flags (bit 1: antialiasing)
     @param objectColor default drawing color
     @param selectColor color of selected objects
     @param hilightColor highlight color, or null
     */
    @Override
    public void paint(MObject GOobject, Graphics2D g2d, CTransform3D transform, int renderingFlags,
            Color objectColor, Color selectColor, Color hilightColor) {
        MRectangle r = (MRectangle) GOobject;
        transform = convertTransform(r, transform, true);
        super.paint(r, g2d, transform, renderingFlags, objectColor, selectColor, hilightColor);
    }

    /**
     * When bit 1 of the T option is set, the rectangle keeps a fixed size on screen: only uniform
     * scale and translation are kept, so rotation is dropped.
     */
    protected CTransform3D convertTransform(MRectangle r, CTransform3D transform, boolean directTransform) {
        if ((r.getTOption() & 1) != 0) {
            DPoint3 center = new DPoint3();
            r.calcCenter(center, null);
            double tf = transform.getScale();
            DPoint3 c = new DPoint3(center);
            // c is the center in image coordinates; the new translation maps the model center onto
            // it, e.g. tf 2, center x 1, c.x 10 gives m03 = 8.
            transform.transform(c); //kep koordinatak lesznek
            transform = new CTransform3D();
            transform.setZero();
            // With a negative scale in direct mode, x and z are mirrored back while y keeps tf, so
            // the rectangle is flipped only vertically.
            if (directTransform && tf < 0) {
                transform.m00 = -tf;
                transform.m11 = tf;
                transform.m22 = -tf;
                transform.m03 = c.x + tf * (center.x);
                transform.m13 = c.y - tf * (center.y);
                transform.m23 = c.z + tf * (center.z);
            } else {
                transform.m00 = tf;
                transform.m11 = tf;
                transform.m22 = tf;
                transform.m03 = c.x - tf * (center.x);
                transform.m13 = c.y - tf * (center.y);
                transform.m23 = c.z - tf * (center.z);
            }
            transform.m33 = 1.0;
        }
        return transform;
    }
}
// MRectanglePainter
