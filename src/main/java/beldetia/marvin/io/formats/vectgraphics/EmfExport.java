/*
 * Converts a VectorGraphics drawing into the bytes of an Enhanced Metafile, buffered in memory.
 * write emits an 88-byte placeholder header, a few setup records, then one filled path per shape
 * or text op, and an end record, while `out` and `records` accumulate the bytes and the record
 * count. Only at the end does writeHeader patch the placeholder with the final size and count, so
 * the header cannot be streamed. Ops carrying neither a shape nor text, such as images, are
 * skipped. Coordinates are scaled by SUB and rounded to integers.
 */
package beldetia.marvin.io.formats.vectgraphics;

import java.awt.Color;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.PathIterator;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Windows Enhanced Metafile export: the drawing as filled GDI paths (texts as glyph outlines),
 * in a logical coordinate system of 1/16 pixel mapped onto the image size. Images are not
 * written. Options are those of the image exports.
 */
public class EmfExport extends VectorExport {
    private static final int EMR_HEADER = 1;
    private static final int EMR_POLYBEZIERTO = 5;
    private static final int EMR_SETWINDOWEXTEX = 9;
    private static final int EMR_SETVIEWPORTEXTEX = 11;
    private static final int EMR_EOF = 14;
    private static final int EMR_SETMAPMODE = 17;
    private static final int EMR_SETPOLYFILLMODE = 19;
    private static final int EMR_MOVETOEX = 27;
    private static final int EMR_SELECTOBJECT = 37;
    private static final int EMR_CREATEBRUSHINDIRECT = 39;
    private static final int EMR_DELETEOBJECT = 40;
    private static final int EMR_LINETO = 54;
    private static final int EMR_BEGINPATH = 59;
    private static final int EMR_ENDPATH = 60;
    private static final int EMR_CLOSEFIGURE = 61;
    private static final int EMR_FILLPATH = 62;
    private static final int MM_ANISOTROPIC = 8;
    private static final int NULL_PEN = 0x80000008;
    /** Logical units per pixel. */
    private static final int SUB = 16;

    /**
     * Shared by write, record and writeInt; each call to write replaces both, so one instance must
     * not run two exports at once.
     */
    private ByteArrayOutputStream out;
    private int records;

    protected byte[] write(VectorGraphics g) throws IOException {
        out = new ByteArrayOutputStream();
        records = 0;
        int w = g.getWidth(), h = g.getHeight();
        // header, completed at the end
        byte[] header = new byte[88];
        out.write(header);
        ++records;
        record(EMR_SETMAPMODE, MM_ANISOTROPIC);
        // With a window of w*SUB by h*SUB over a viewport of w by h, 16 logical units make one
        // pixel; for w=100 the window is 1600 wide and the viewport 100.
        record(EMR_SETWINDOWEXTEX, w * SUB, h * SUB);
        record(EMR_SETVIEWPORTEXTEX, w, h);
        // Selected once for the whole file; fill only changes the brush.
        record(EMR_SELECTOBJECT, NULL_PEN);
        List<VectorGraphics.Op> ops = g.getOps();
        FontRenderContext frc = new FontRenderContext(null, true, true);
        for (int i = 0; i < ops.size(); ++i) {
            VectorGraphics.Op op = ops.get(i);
            if (op.shape != null) {
                fill(op.shape, op.color);
            } else if (op.text != null) {
                // The glyph outline is built at the font's origin; op.transform places it on the
                // image before filling.
                Shape outline = op.font.createGlyphVector(frc, op.text).getOutline();
                fill(op.transform.createTransformedShape(outline), op.color);
            }
        }
        // The third value equals this record's own size, 8 + 4*3 = 20 bytes.
        record(EMR_EOF, 0, 16, 20);
        byte[] b = out.toByteArray();
        writeHeader(b, w, h, records);
        return b;
    }

    private void fill(Shape s, Color c) throws IOException {
        PathIterator it = s.getPathIterator(null);
        // The brush always takes object handle 1, which fill deletes again at the end, so each
        // shape reuses that one slot.
        record(EMR_CREATEBRUSHINDIRECT, 1, 0, colorRef(c), 0);
        record(EMR_SELECTOBJECT, 1);
        // Even-odd maps to 1; non-zero maps to 2.
        record(EMR_SETPOLYFILLMODE, it.getWindingRule() == PathIterator.WIND_EVEN_ODD ? 1 : 2);
        record(EMR_BEGINPATH);
        double[] p = new double[6];
        // These track the current point, which the quadratic conversion needs as the start of its
        // curve.
        double lx = 0, ly = 0;
        while (!it.isDone()) {
            switch (it.currentSegment(p)) {
            case PathIterator.SEG_MOVETO:
                record(EMR_MOVETOEX, u(p[0]), u(p[1]));
                lx = p[0];
                ly = p[1];
                break;
            case PathIterator.SEG_LINETO:
                record(EMR_LINETO, u(p[0]), u(p[1]));
                lx = p[0];
                ly = p[1];
                break;
            case PathIterator.SEG_QUADTO:
                // The quadratic curve becomes a cubic one with control points two thirds of the
                // way towards the quadratic control point. From (0,0) with control (3,3) to (6,0),
                // this gives (2,2) and (4,2).
                bezier(lx + 2.0 / 3 * (p[0] - lx), ly + 2.0 / 3 * (p[1] - ly),
                       p[2] + 2.0 / 3 * (p[0] - p[2]), p[3] + 2.0 / 3 * (p[1] - p[3]), p[2], p[3]);
                lx = p[2];
                ly = p[3];
                break;
            case PathIterator.SEG_CUBICTO:
                bezier(p[0], p[1], p[2], p[3], p[4], p[5]);
                lx = p[4];
                ly = p[5];
                break;
            // Only SEG_CLOSE remains here.
            default:
                record(EMR_CLOSEFIGURE);
                break;
            }
            it.next();
        }
        record(EMR_ENDPATH);
        java.awt.Rectangle r = s.getBounds();
        // The bounds are whole pixels from getBounds, scaled to logical units like the path
        // points.
        record(EMR_FILLPATH, r.x * SUB, r.y * SUB, (r.x + r.width) * SUB, (r.y + r.height) * SUB);
        record(EMR_DELETEOBJECT, 1);
    }

    private void bezier(double x1, double y1, double x2, double y2, double x3, double y3) throws IOException {
        // The record holds the bounds of its three points, then the count 3, then the points, for
        // 11 values and a size of 52 bytes.
        int[] a = {Math.min(u(x1), Math.min(u(x2), u(x3))), Math.min(u(y1), Math.min(u(y2), u(y3))),
                   Math.max(u(x1), Math.max(u(x2), u(x3))), Math.max(u(y1), Math.max(u(y2), u(y3))),
                   3, u(x1), u(y1), u(x2), u(y2), u(x3), u(y3)};
        record(EMR_POLYBEZIERTO, a);
    }

    private static int u(double v) {
        // 2.53 px becomes 40.48, which rounds to 40 units.
        return (int) Math.round(v * SUB);
    }

    private static int colorRef(Color c) {
        // Red goes in the low byte and blue in the third, and alpha is dropped; (255,128,0) gives
        // 0x000080FF.
        return c.getRed() | (c.getGreen() << 8) | (c.getBlue() << 16);
    }

    private void record(int type, int... params) throws IOException {
        writeInt(type);
        // Eight bytes of type and size precede the 4-byte parameters.
        writeInt(8 + 4 * params.length);
        for (int i = 0; i < params.length; ++i) {
            writeInt(params[i]);
        }
        ++records;
    }

    /**
     * The value is written in little-endian byte order, as put does for the patched header.
     */
    private void writeInt(int v) {
        out.write(v & 0xff);
        out.write((v >> 8) & 0xff);
        out.write((v >> 16) & 0xff);
        out.write((v >> 24) & 0xff);
    }

    private static void put(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }

    /**
     * At this point b.length is the whole file size and records includes the header and the end
     * record.
     */
    private static void writeHeader(byte[] b, int w, int h, int records) {
        put(b, 0, EMR_HEADER);
        put(b, 4, 88);
        // bounds in device units (inclusive)
        put(b, 8, 0);
        put(b, 12, 0);
        // Device bounds are inclusive, so a 100-pixel width ends at 99.
        put(b, 16, w - 1);
        put(b, 20, h - 1);
        // frame in 0.01 mm, at 96 dpi
        put(b, 24, 0);
        put(b, 28, 0);
        // At 96 dpi, a 96-pixel width gives 2540.
        put(b, 32, (int) Math.round(w * 2540.0 / 96));
        put(b, 36, (int) Math.round(h * 2540.0 / 96));
        put(b, 40, 0x464D4520);
        put(b, 44, 0x10000);
        put(b, 48, b.length);
        put(b, 52, records);
        // handles (object table size incl. the reserved 0) and reserved short
        b[56] = 2;
        b[57] = 0;
        b[58] = 0;
        b[59] = 0;
        put(b, 60, 0);
        put(b, 64, 0);
        put(b, 68, 0);
        // reference device: 96 dpi screen of 1024x768 pixels
        put(b, 72, 1024);
        put(b, 76, 768);
        put(b, 80, 271);
        put(b, 84, 203);
    }
}
