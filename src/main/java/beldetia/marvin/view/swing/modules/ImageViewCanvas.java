/*
 * Paints one image centered in the component and asks for the image's own size as its preferred
 * size.
 */
package beldetia.marvin.view.swing.modules;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JComponent;

/**
 * Shows an image of an image cell at its own size, centered.
 */
class ImageViewCanvas extends JComponent {

    private static final long serialVersionUID = 2707547302470612045L;

    private final Image image;

    ImageViewCanvas(Image image) {
        this.image = image;
    }

    public Dimension getPreferredSize() {
        int w = image.getWidth(this);
        int h = image.getHeight(this);
        // The image reports a negative width or height while its size is not yet known, so each
        // such side is given as 100 pixels.
        return new Dimension(w > 0 ? w : 100, h > 0 ? h : 100);
    }

    protected void paintComponent(Graphics g) {
        int w = image.getWidth(this);
        int h = image.getHeight(this);
        // The offset is clamped at 0, so an image wider than the component starts at its left
        // edge: a width of 80 and an image of 100 give -10, which becomes 0.
        int x = Math.max(0, (getWidth() - w) / 2);
        int y = Math.max(0, (getHeight() - h) / 2);
        g.drawImage(image, x, y, this);
    }
}
