/*
 * Renders a VectorGraphics drawing into a single-page PDF held in memory, using PDFBox. Shapes and
 * text outlines are replayed as filled paths in the page's content stream, and images are drawn as
 * pixel maps. Every y coordinate is flipped with the image height, because the drawing's origin is
 * at the top and the PDF origin is at the bottom. The content stream is closed before saving, and
 * the document is closed on every path out of write.
 */
package beldetia.marvin.io.formats.vectgraphics;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.font.FontRenderContext;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.exceptions.COSVisitorException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDPixelMap;

/**
 * Portable Document Format export (with PDFBox): one page of the image size in points, the
 * drawing as filled paths (texts as glyph outlines) and images. Options are those of the
 * image exports.
 */
public class PdfExport extends VectorExport {
    protected byte[] write(VectorGraphics g) throws IOException {
        PDDocument doc = new PDDocument();
        try {
            float h = g.getHeight();
            // One image pixel becomes one point of page size.
            PDPage page = new PDPage(new PDRectangle(g.getWidth(), h));
            doc.addPage(page);
            // The stream has to be closed before doc.save, or its content would be incomplete.
            PDPageContentStream cs = new PDPageContentStream(doc, page);
            List<VectorGraphics.Op> ops = g.getOps();
            FontRenderContext frc = new FontRenderContext(null, true, true);
            for (int i = 0; i < ops.size(); ++i) {
                VectorGraphics.Op op = ops.get(i);
                if (op.shape != null) {
                    fill(cs, op.shape, op.color, h);
                } else if (op.text != null) {
                    Shape outline = op.font.createGlyphVector(frc, op.text).getOutline();
                    fill(cs, op.transform.createTransformedShape(outline), op.color, h);
                } else if (op.image != null) {
                    PDPixelMap img = new PDPixelMap(doc, op.image);
                    // Only the axis-aligned bounds of the transformed image rectangle are kept, so
                    // rotation or shear in op.transform turns into stretching within that box.
                    Rectangle2D r = op.transform.createTransformedShape(
                            new Rectangle2D.Double(0, 0, op.image.getWidth(), op.image.getHeight())).getBounds2D();
                    // The bottom edge of the bounds becomes the PDF y value; with h=100 and
                    // maxY=30 the image starts at 70.
                    cs.drawXObject(img, (float) r.getX(), (float) (h - r.getMaxY()),
                            (float) r.getWidth(), (float) r.getHeight());
                }
            }
            cs.close();
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            doc.save(os);
            return os.toByteArray();
        } catch (COSVisitorException ex) {
            // PDFBox's save failure is rethrown as an IOException, keeping the cause.
            throw new IOException("Cannot write PDF: " + ex.getMessage(), ex);
        } finally {
            // This also runs after the return, once the bytes have already been copied out.
            doc.close();
        }
    }

    private static void fill(PDPageContentStream cs, Shape s, java.awt.Color c, float h) throws IOException {
        PathIterator it = s.getPathIterator(AffineTransform.getTranslateInstance(0, 0));
        double[] p = new double[6];
        double lx = 0, ly = 0;
        boolean any = false;
        while (!it.isDone()) {
            switch (it.currentSegment(p)) {
            case PathIterator.SEG_MOVETO:
                // With h=100, a y of 20 becomes 80.
                cs.moveTo((float) p[0], (float) (h - p[1]));
                lx = p[0];
                ly = p[1];
                // An empty shape never sets this flag, so nothing about it reaches the stream.
                any = true;
                break;
            case PathIterator.SEG_LINETO:
                cs.lineTo((float) p[0], (float) (h - p[1]));
                lx = p[0];
                ly = p[1];
                break;
            case PathIterator.SEG_QUADTO:
                // the quadratic curve as a cubic one
                double c1x = lx + 2.0 / 3 * (p[0] - lx), c1y = ly + 2.0 / 3 * (p[1] - ly);
                double c2x = p[2] + 2.0 / 3 * (p[0] - p[2]), c2y = p[3] + 2.0 / 3 * (p[1] - p[3]);
                // Uses the same two-thirds conversion as the quadratic-to-cubic step in the EMF
                // export.
                cs.addBezier312((float) c1x, (float) (h - c1y), (float) c2x, (float) (h - c2y),
                        (float) p[2], (float) (h - p[3]));
                lx = p[2];
                ly = p[3];
                break;
            case PathIterator.SEG_CUBICTO:
                cs.addBezier312((float) p[0], (float) (h - p[1]), (float) p[2], (float) (h - p[3]),
                        (float) p[4], (float) (h - p[5]));
                lx = p[4];
                ly = p[5];
                break;
            default:
                cs.closeSubPath();
                break;
            }
            it.next();
        }
        if (!any) {
            return;
        }
        // The colour is set after the path is built and just before it is filled; alpha is
        // dropped.
        cs.setNonStrokingColor(c.getRed(), c.getGreen(), c.getBlue());
        // The shape's own winding rule picks between even-odd and non-zero filling.
        cs.fill(it.getWindingRule());
    }
}
