package beldetia.marvin.paint.internal;

import java.awt.Color;
import java.io.Serializable;

/**
 * Colors interpolated linearly from a background to a foreground, built on first use.
 */
public class Shades implements Serializable {

    private static final long serialVersionUID = 1261126851166546916L;

    private Color bgColor;
    private Color fgColor;
    private int numShades;
    private Color[] shades;

    public Shades(Color fgColor, Color bgColor, int shdNum) {
        this.fgColor = fgColor;
        this.bgColor = bgColor;
        this.numShades = shdNum;
    }

    public Shades(Color unchangingColor) {
        shades = new Color[1];
        shades[0] = unchangingColor;
    }

    /**
     * Returns a shade of the color used to construct this object.
     * @param neg relative position of the shade, from 0 (background color)
     * to 1 (foreground color)
     */
    public Color getColor(double neg) {
        // Maps neg in [0, 1] to 0..numShades-1. With 64 shades, neg 1 gives 63.99, truncated to
        // 63, and values outside [0, 1] index out of range. For the single-color constructor
        // numShades is 0, so any neg in [0, 1] gives index 0.
        int num = (int) (neg * (numShades - 0.01));
        if (shades == null) {
            shades = new Color[numShades];
            Color bg = bgColor;
            Color c = fgColor;

            int r0 = bg.getRed();
            int g0 = bg.getGreen();
            int b0 = bg.getBlue();
            int dr = c.getRed() - r0;
            int dg = c.getGreen() - g0;
            int db = c.getBlue() - b0;
            // calculate color components interpolated linearly between bg and c colors

            int n = shades.length - 1;
            shades[0] = bg;
            shades[n] = c;
            for (int i = 1; i < n; ++i) {
                // Each component is rounded. From white to black over 64 shades, shade 1 has red
                // 255 - 255/63 + 0.5, truncated to 251.
                double f = (double) i / (double) n;
                shades[i] = new Color(
                        (int) (r0 + f * dr + 0.5),
                        (int) (g0 + f * dg + 0.5),
                        (int) (b0 + f * db + 0.5)
                );
            }
            // The endpoints are no longer needed once the table exists.
            bgColor = null;
            fgColor = null;
        }
        return shades[num];
    }
}
