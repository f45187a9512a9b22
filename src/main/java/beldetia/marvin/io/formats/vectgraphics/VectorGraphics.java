/*
 * A Graphics2D that records drawing instead of rasterizing it. Every drawing call becomes an Op
 * appended to a list. fill transforms the shape to device coordinates, and draw first turns it
 * into its stroke outline. drawString with a String keeps the text with its transform and font,
 * while attributed strings and glyph vectors become filled outlines. Images are stored as
 * BufferedImages with their full transform. All state calls go to a 1x1 image graphics, which
 * handles transforms, clips, fonts and metrics as a normal Graphics2D does. create makes a child
 * that shares the op list but copies the state, so all drawing lands in one recording in call
 * order.
 */
package beldetia.marvin.io.formats.vectgraphics;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A graphics that records what is drawn on it as vector operations in device coordinates:
 * filled shapes (stroked lines become their outlines), texts and images. The vector formats
 * (SVG, PDF) write the recorded operations. The state (transform, clip, font, color, stroke,
 * hints) is kept by an image graphics that measures the texts.
 */
public class VectorGraphics extends Graphics2D {
    /** A recorded operation: a filled shape, a text or an image. */
    public static class Op {
        /** The shape in device coordinates (for shapes), or null. */
        public final Shape shape;
        /** The text (for texts), or null. */
        public final String text;
        /** The image (for images), or null. */
        public final BufferedImage image;
        /** The transform of the text or the image. */
        public final AffineTransform transform;
        /** The font of the text. */
        public final Font font;
        /** The fill color. */
        public final Color color;
        /** The clip in device coordinates, or null. */
        public final Shape clip;

        /**
         * Each Op built in this class has exactly one of shape, text or image set. transform is
         * null for shapes, whose coordinates are already in device space, and color is null for
         * images.
         */
        Op(Shape shape, String text, BufferedImage image, AffineTransform t, Font font, Color color, Shape clip) {
            this.shape = shape;
            this.text = text;
            this.image = image;
            this.transform = t;
            this.font = font;
            this.color = color;
            this.clip = clip;
        }
    }

    private final int width;
    private final int height;
    /**
     * Shared by this instance and every graphics made through create.
     */
    private final List<Op> ops;
    /**
     * Each instance owns its own state, so changing a child's transform or color does not affect
     * its parent.
     */
    private final Graphics2D state;

    /**
     * Creates a recording graphics of the given size.
     */
    public VectorGraphics(int width, int height) {
        // Starts a new, empty recording with default state.
        this(width, height, new ArrayList<Op>(), null);
    }

    /**
     * Used by create: a child receives the parent's list and a copy of the parent's state.
     */
    private VectorGraphics(int width, int height, List<Op> ops, Graphics2D parentState) {
        this.width = width;
        this.height = height;
        this.ops = ops;
        if (parentState != null) {
            this.state = (Graphics2D) parentState.create();
        } else {
            // Nothing is drawn on this 1x1 image. It only keeps the state and supplies a font
            // render context and metrics. Fractional metrics keep measured text widths from being
            // rounded to whole pixels.
            this.state = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
            state.setColor(Color.black);
            state.setFont(new Font("SansSerif", Font.PLAIN, 12));
            state.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        }
    }

    /** Returns the width of the drawing. */
    public int getWidth() {
        return width;
    }

    /** Returns the height of the drawing. */
    public int getHeight() {
        return height;
    }

    /** Returns the recorded operations in drawing order. */
    public List<Op> getOps() {
        return ops;
    }

    /**
     * A Color paint is used as is. Any other paint falls back to the last color set, so gradients
     * and textures are recorded as a flat color.
     */
    private Color currentColor() {
        Paint p = state.getPaint();
        return p instanceof Color ? (Color) p : state.getColor();
    }

    /**
     * Graphics2D returns the clip in user space, so it is mapped through the current transform.
     * This keeps it valid after later transform changes.
     */
    private Shape deviceClip() {
        Shape c = state.getClip();
        return c != null ? state.getTransform().createTransformedShape(c) : null;
    }

    /**
     * The stroke outline is built in user space and then transformed, so line widths scale with
     * the transform as they would on screen.
     */
    public void draw(Shape s) {
        fill(state.getStroke().createStrokedShape(s));
    }

    /**
     * The shape is transformed at once, so later changes to the transform do not alter this
     * recorded op.
     */
    public void fill(Shape s) {
        Shape d = state.getTransform().createTransformedShape(s);
        ops.add(new Op(d, null, null, null, null, currentColor(), deviceClip()));
    }

    /**
     * A null or empty string records nothing. The translation is appended to the current transform
     * so writers place the text at its origin. With a scale of 2, x = 10 and y = 5 give a device
     * origin of (20, 10).
     */
    public void drawString(String str, float x, float y) {
        if (str == null || str.length() == 0) {
            return;
        }
        AffineTransform t = new AffineTransform(state.getTransform());
        t.translate(x, y);
        ops.add(new Op(null, str, null, t, state.getFont(), currentColor(), deviceClip()));
    }

    public void drawString(String str, int x, int y) {
        drawString(str, (float) x, (float) y);
    }

    /**
     * Attributed text is not kept as text. Its outline, laid out with the current font render
     * context, is filled so every styled run appears as a shape.
     */
    public void drawString(AttributedCharacterIterator it, float x, float y) {
        TextLayout tl = new TextLayout(it, getFontRenderContext());
        fill(tl.getOutline(AffineTransform.getTranslateInstance(x, y)));
    }

    public void drawString(AttributedCharacterIterator it, int x, int y) {
        drawString(it, (float) x, (float) y);
    }

    /**
     * The glyph outlines at (x, y) are recorded as a filled shape, not as text.
     */
    public void drawGlyphVector(GlyphVector g, float x, float y) {
        fill(g.getOutline(x, y));
    }

    /**
     * concatenate applies xform to image coordinates before the current transform. An image that
     * cannot be converted returns false and records nothing.
     */
    public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
        BufferedImage b = toBuffered(img);
        if (b == null) {
            return false;
        }
        AffineTransform t = new AffineTransform(state.getTransform());
        if (xform != null) {
            t.concatenate(xform);
        }
        ops.add(new Op(null, null, b, t, null, null, deviceClip()));
        return true;
    }

    /**
     * A non-buffered image is painted onto an ARGB copy. An image whose size is unknown or zero
     * (getWidth of -1 or 0) gives null.
     */
    private static BufferedImage toBuffered(Image img) {
        if (img instanceof BufferedImage) {
            return (BufferedImage) img;
        }
        int w = img.getWidth(null), h = img.getHeight(null);
        if (w <= 0 || h <= 0) {
            return null;
        }
        BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = b.createGraphics();
        g.drawImage(img, 0, 0, null);
        g.dispose();
        return b;
    }

    /**
     * The filter runs right away, so the recorded image is the filtered result.
     */
    public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
        BufferedImage b = op != null ? op.filter(img, null) : img;
        drawImage(b, AffineTransform.getTranslateInstance(x, y), null);
    }

    /**
     * Only rendered images that are BufferedImages are recorded; others draw nothing.
     */
    public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
        if (img instanceof BufferedImage) {
            drawImage((BufferedImage) img, xform, null);
        }
    }

    public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
        drawRenderedImage(img.createDefaultRendering(), xform);
    }

    public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
        return drawImage(img, AffineTransform.getTranslateInstance(x, y), observer);
    }

    /**
     * The scale maps the image size onto w by h. A 100x50 image drawn at w = 200 and h = 25 gets
     * scale factors 2 and 0.5.
     */
    public boolean drawImage(Image img, int x, int y, int w, int h, ImageObserver observer) {
        int iw = img.getWidth(null), ih = img.getHeight(null);
        if (iw <= 0 || ih <= 0) {
            return false;
        }
        AffineTransform t = AffineTransform.getTranslateInstance(x, y);
        t.scale((double) w / iw, (double) h / ih);
        return drawImage(img, t, observer);
    }

    /**
     * The background rectangle is recorded before the image so it lies beneath it. The current
     * color is saved and restored so the fill does not change it.
     */
    public boolean drawImage(Image img, int x, int y, Color bg, ImageObserver observer) {
        if (bg != null) {
            Color c = getColor();
            setColor(bg);
            fillRect(x, y, img.getWidth(null), img.getHeight(null));
            setColor(c);
        }
        return drawImage(img, x, y, observer);
    }

    public boolean drawImage(Image img, int x, int y, int w, int h, Color bg, ImageObserver observer) {
        if (bg != null) {
            Color c = getColor();
            setColor(bg);
            fillRect(x, y, w, h);
            setColor(c);
        }
        return drawImage(img, x, y, w, h, observer);
    }

    /**
     * The source rectangle is cut to the image's right and bottom edges, then scaled into the
     * destination rectangle. Source x from 10 to 60 on a 40-wide image gives a subimage 30 wide.
     */
    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1,
                             int sx2, int sy2, ImageObserver observer) {
        BufferedImage b = toBuffered(img);
        if (b == null || sx2 <= sx1 || sy2 <= sy1) {
            return false;
        }
        BufferedImage sub = b.getSubimage(sx1, sy1, Math.min(sx2, b.getWidth()) - sx1, Math.min(sy2, b.getHeight()) - sy1);
        return drawImage(sub, dx1, dy1, dx2 - dx1, dy2 - dy1, observer);
    }

    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1,
                             int sx2, int sy2, Color bg, ImageObserver observer) {
        if (bg != null) {
            Color c = getColor();
            setColor(bg);
            fillRect(dx1, dy1, dx2 - dx1, dy2 - dy1);
            setColor(c);
        }
        return drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer);
    }

    /**
     * The test is done in device coordinates, after stroking the shape if onStroke is set.
     */
    public boolean hit(Rectangle rect, Shape s, boolean onStroke) {
        Shape sh = onStroke ? state.getStroke().createStrokedShape(s) : s;
        return state.getTransform().createTransformedShape(sh).intersects(rect);
    }

    public GraphicsConfiguration getDeviceConfiguration() {
        return state.getDeviceConfiguration();
    }

    public void setComposite(Composite comp) {
        state.setComposite(comp);
    }

    public void setPaint(Paint paint) {
        state.setPaint(paint);
    }

    public void setStroke(Stroke s) {
        state.setStroke(s);
    }

    public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
        state.setRenderingHint(hintKey, hintValue);
    }

    public Object getRenderingHint(RenderingHints.Key hintKey) {
        return state.getRenderingHint(hintKey);
    }

    public void setRenderingHints(Map<?, ?> hints) {
        state.setRenderingHints(hints);
    }

    public void addRenderingHints(Map<?, ?> hints) {
        state.addRenderingHints(hints);
    }

    public RenderingHints getRenderingHints() {
        return state.getRenderingHints();
    }

    public void translate(int x, int y) {
        state.translate(x, y);
    }

    public void translate(double tx, double ty) {
        state.translate(tx, ty);
    }

    public void rotate(double theta) {
        state.rotate(theta);
    }

    public void rotate(double theta, double x, double y) {
        state.rotate(theta, x, y);
    }

    public void scale(double sx, double sy) {
        state.scale(sx, sy);
    }

    public void shear(double shx, double shy) {
        state.shear(shx, shy);
    }

    public void transform(AffineTransform tx) {
        state.transform(tx);
    }

    public void setTransform(AffineTransform tx) {
        state.setTransform(tx);
    }

    public AffineTransform getTransform() {
        return state.getTransform();
    }

    public Paint getPaint() {
        return state.getPaint();
    }

    public Composite getComposite() {
        return state.getComposite();
    }

    public void setBackground(Color color) {
        state.setBackground(color);
    }

    public Color getBackground() {
        return state.getBackground();
    }

    public Stroke getStroke() {
        return state.getStroke();
    }

    public void clip(Shape s) {
        state.clip(s);
    }

    public FontRenderContext getFontRenderContext() {
        return state.getFontRenderContext();
    }

    public Graphics create() {
        return new VectorGraphics(width, height, ops, state);
    }

    public Color getColor() {
        return state.getColor();
    }

    public void setColor(Color c) {
        state.setColor(c);
    }

    public void setPaintMode() {
        state.setPaintMode();
    }

    public void setXORMode(Color c1) {
        state.setXORMode(c1);
    }

    public Font getFont() {
        return state.getFont();
    }

    public void setFont(Font font) {
        state.setFont(font);
    }

    public FontMetrics getFontMetrics(Font f) {
        return state.getFontMetrics(f);
    }

    public Rectangle getClipBounds() {
        return state.getClipBounds();
    }

    public void clipRect(int x, int y, int width, int height) {
        state.clipRect(x, y, width, height);
    }

    public void setClip(int x, int y, int width, int height) {
        state.setClip(x, y, width, height);
    }

    public Shape getClip() {
        return state.getClip();
    }

    public void setClip(Shape clip) {
        state.setClip(clip);
    }

    public void copyArea(int x, int y, int width, int height, int dx, int dy) {
        // a recorded drawing has no pixels to copy
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        draw(new Line2D.Float(x1, y1, x2, y2));
    }

    public void fillRect(int x, int y, int width, int height) {
        fill(new Rectangle(x, y, width, height));
    }

    /**
     * Fills with the background color, or white when there is none, then restores the previous
     * paint.
     */
    public void clearRect(int x, int y, int width, int height) {
        Paint p = state.getPaint();
        state.setPaint(state.getBackground() != null ? state.getBackground() : Color.white);
        fillRect(x, y, width, height);
        state.setPaint(p);
    }

    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        draw(new RoundRectangle2D.Float(x, y, width, height, arcWidth, arcHeight));
    }

    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        fill(new RoundRectangle2D.Float(x, y, width, height, arcWidth, arcHeight));
    }

    public void drawOval(int x, int y, int width, int height) {
        draw(new Ellipse2D.Float(x, y, width, height));
    }

    public void fillOval(int x, int y, int width, int height) {
        fill(new Ellipse2D.Float(x, y, width, height));
    }

    /**
     * An open arc is stroked as the curve only, while fillArc fills a pie wedge reaching the
     * center, as in Graphics.
     */
    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        draw(new Arc2D.Float(x, y, width, height, startAngle, arcAngle, Arc2D.OPEN));
    }

    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        fill(new Arc2D.Float(x, y, width, height, startAngle, arcAngle, Arc2D.PIE));
    }

    /**
     * When n is zero or less, the result is an empty path.
     */
    private static GeneralPath poly(int[] xs, int[] ys, int n, boolean close) {
        GeneralPath p = new GeneralPath();
        if (n > 0) {
            p.moveTo(xs[0], ys[0]);
            for (int i = 1; i < n; ++i) {
                p.lineTo(xs[i], ys[i]);
            }
            if (close) {
                p.closePath();
            }
        }
        return p;
    }

    public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
        draw(poly(xPoints, yPoints, nPoints, false));
    }

    public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        draw(poly(xPoints, yPoints, nPoints, true));
    }

    public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        fill(poly(xPoints, yPoints, nPoints, true));
    }

    /**
     * Releases only this instance's state; the ops it recorded stay in the shared list.
     */
    public void dispose() {
        state.dispose();
    }
}
