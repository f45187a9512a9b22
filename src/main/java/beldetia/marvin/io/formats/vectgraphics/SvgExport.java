/*
 * Turns a VectorGraphics recording into an SVG document held as UTF-8 text. write opens an svg
 * root sized to the recording, then walks the recorded operations in order. Filled shapes go to
 * writePath, texts to writeText and images to writeImage; an operation with none of these writes
 * nothing. Every coordinate and transform coefficient passes through num and every color through
 * fill, and text and font names pass through escape before they enter markup. result then decodes
 * the bytes back into the String that convert returns.
 */
package beldetia.marvin.io.formats.vectgraphics;

import java.awt.Color;
import java.awt.Font;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * Scalable Vector Graphics export: the drawing is written as SVG paths (lines, bonds, shapes),
 * text elements (atom labels) and embedded PNG images. Options are those of the image exports.
 */
public class SvgExport extends VectorExport {
    /**
     * write encodes with UTF-8, so decoding with the same charset gives back exactly the SVG text
     * that was built.
     */
    protected Object result(byte[] b) throws IOException {
        return new String(b, "UTF-8");
    }

    protected byte[] write(VectorGraphics g) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        // The xlink namespace is declared because writeImage uses xlink:href. The viewBox equals
        // width and height, so one SVG user unit is one unit of the recorded device coordinates.
        sb.append("<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\"")
          .append(" version=\"1.1\" width=\"").append(g.getWidth()).append("\" height=\"").append(g.getHeight())
          .append("\" viewBox=\"0 0 ").append(g.getWidth()).append(' ').append(g.getHeight()).append("\">\n");
        List<VectorGraphics.Op> ops = g.getOps();
        // SVG paints elements in document order and the list is in drawing order, so a background
        // filled first stays beneath everything drawn after it.
        for (int i = 0; i < ops.size(); ++i) {
            VectorGraphics.Op op = ops.get(i);
            // Each operation built by VectorGraphics carries exactly one of shape, text or image,
            // so at most one branch runs.
            if (op.shape != null) {
                writePath(sb, op.shape, op.color);
            } else if (op.text != null) {
                writeText(sb, op);
            } else if (op.image != null) {
                writeImage(sb, op);
            }
        }
        sb.append("</svg>\n");
        return sb.toString().getBytes("UTF-8");
    }

    /**
     * Values within 1e-6 of a whole number are printed without a fraction: 12.0000004 gives "12"
     * and -3.0 gives "-3". Other values get three decimals, so 1.23456 gives "1.235".
     * Locale.ENGLISH keeps the separator a dot, because a decimal comma would break SVG number
     * syntax.
     */
    private static String num(double d) {
        if (Math.abs(d - Math.rint(d)) < 1e-6) {
            return String.valueOf((long) Math.rint(d));
        }
        return String.format(Locale.ENGLISH, "%.3f", d);
    }

    /**
     * Writes only the RGB part as six lowercase hex digits, so (255, 128, 0) gives "#ff8000".
     * Alpha is handled separately by fill.
     */
    private static String color(Color c) {
        return String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
    }

    private static void fill(StringBuilder sb, Color c) {
        sb.append(" fill=\"").append(color(c)).append('"');
        // Opacity is written only when the color is not fully opaque. Alpha 128 gives 128/255 =
        // 0.50196, written as "0.502".
        if (c.getAlpha() < 255) {
            sb.append(" fill-opacity=\"").append(num(c.getAlpha() / 255.0)).append('"');
        }
    }

    /**
     * No transform is passed to getPathIterator because recorded shapes are already in device
     * coordinates.
     */
    private static void writePath(StringBuilder sb, Shape s, Color c) {
        StringBuilder d = new StringBuilder();
        PathIterator it = s.getPathIterator(null);
        double[] p = new double[6];
        while (!it.isDone()) {
            // currentSegment fills p with one, two or three points for line, quadratic and cubic
            // segments, and only that many are read.
            switch (it.currentSegment(p)) {
            case PathIterator.SEG_MOVETO:
                d.append('M').append(num(p[0])).append(' ').append(num(p[1]));
                break;
            case PathIterator.SEG_LINETO:
                d.append('L').append(num(p[0])).append(' ').append(num(p[1]));
                break;
            case PathIterator.SEG_QUADTO:
                d.append('Q').append(num(p[0])).append(' ').append(num(p[1])).append(' ')
                 .append(num(p[2])).append(' ').append(num(p[3]));
                break;
            case PathIterator.SEG_CUBICTO:
                d.append('C').append(num(p[0])).append(' ').append(num(p[1])).append(' ')
                 .append(num(p[2])).append(' ').append(num(p[3])).append(' ')
                 .append(num(p[4])).append(' ').append(num(p[5]));
                break;
            // The only segment type left is SEG_CLOSE, which has no coordinates.
            default:
                d.append('Z');
                break;
            }
            it.next();
        }
        // A shape with no segments writes no element, rather than an empty d attribute.
        if (d.length() == 0) {
            return;
        }
        sb.append("<path d=\"").append(d).append('"');
        fill(sb, c);
        // Java's non-zero rule matches SVG's default fill-rule, so only even-odd needs the
        // attribute.
        if (it.getWindingRule() == PathIterator.WIND_EVEN_ODD) {
            sb.append(" fill-rule=\"evenodd\"");
        }
        sb.append("/>\n");
    }

    /**
     * SVG matrix(a b c d e f) maps x' = a·x + c·y + e and y' = b·x + d·y + f. That is why shearY
     * comes before shearX. A pure translation by (10, 20) gives "matrix(1 0 0 1 10 20)".
     */
    private static void matrix(StringBuilder sb, AffineTransform t) {
        sb.append(" transform=\"matrix(").append(num(t.getScaleX())).append(' ').append(num(t.getShearY()))
          .append(' ').append(num(t.getShearX())).append(' ').append(num(t.getScaleY())).append(' ')
          .append(num(t.getTranslateX())).append(' ').append(num(t.getTranslateY())).append(")\"");
    }

    /**
     * The text sits at the origin and is moved only by the transform, which already holds the
     * drawString x and y. A baseline at y = 0 matches where Java places the baseline.
     */
    private static void writeText(StringBuilder sb, VectorGraphics.Op op) {
        Font f = op.font;
        sb.append("<text x=\"0\" y=\"0\"");
        matrix(sb, op.transform);
        // The family is mapped to a generic SVG family where possible, then escaped because it
        // sits inside a quoted attribute.
        sb.append(" font-family=\"").append(escape(svgFamily(f.getFamily()))).append('"');
        sb.append(" font-size=\"").append(num(f.getSize2D())).append('"');
        if (f.isBold()) {
            sb.append(" font-weight=\"bold\"");
        }
        if (f.isItalic()) {
            sb.append(" font-style=\"italic\"");
        }
        fill(sb, op.color);
        // xml:space="preserve" keeps leading, trailing and repeated spaces, which SVG would
        // otherwise collapse.
        sb.append(" xml:space=\"preserve\">").append(escape(op.text)).append("</text>\n");
    }

    /**
     * The image is encoded to PNG in memory and embedded as a base64 data URI. width and height
     * are its pixel size, so placement and scaling come only from the transform built in
     * drawImage.
     */
    private static void writeImage(StringBuilder sb, VectorGraphics.Op op) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ImageIO.write(op.image, "png", os);
        sb.append("<image x=\"0\" y=\"0\" width=\"").append(op.image.getWidth()).append("\" height=\"")
          .append(op.image.getHeight()).append('"');
        matrix(sb, op.transform);
        sb.append(" xlink:href=\"data:image/png;base64,")
          .append(Base64.getEncoder().encodeToString(os.toByteArray())).append("\"/>\n");
    }

    /** Maps the logical font families of Java to the generic families of SVG. */
    private static String svgFamily(String family) {
        if (family.equalsIgnoreCase("SansSerif") || family.equalsIgnoreCase("Dialog")
                || family.equalsIgnoreCase("DialogInput")) {
            return "sans-serif";
        }
        if (family.equalsIgnoreCase("Serif")) {
            return "serif";
        }
        if (family.equalsIgnoreCase("Monospaced")) {
            return "monospace";
        }
        // Any other family passes through unchanged, so "Arial" stays "Arial".
        return family;
    }

    /**
     * Replaces the four characters that would end a quoted attribute or start markup, for both
     * attribute values and element text. For example, a<b & "c" becomes a&lt;b &amp;
     * &quot;c&quot;.
     */
    private static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            switch (c) {
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '&':
                sb.append("&amp;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
