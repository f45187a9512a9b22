package beldetia.marvin.uif.util.swing;

import java.awt.Component;
import java.awt.Graphics;
import java.io.Serializable;

import javax.swing.Icon;

/**
 * An empty icon of a fixed size: it takes up space but paints nothing.
 */
public class NullIcon implements Icon, Serializable {

    private static final long serialVersionUID = 1L;

    private final int width;
    private final int height;

    public NullIcon(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getIconHeight() {
        return height;
    }

    public int getIconWidth() {
        return width;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        // nothing to paint
    }
}
