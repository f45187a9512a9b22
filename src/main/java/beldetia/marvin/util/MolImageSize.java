package beldetia.marvin.util;

/**
 * The size of a molecule image in pixels and the scale the molecule is drawn at.
 */
public class MolImageSize {
    private final int width;
    private final int height;
    private final double scale;

    /**
     * @param width  the width in pixels
     * @param height the height in pixels
     * @param scale  the scale (pixels per coordinate unit)
     */
    public MolImageSize(int width, int height, double scale) {
        this.width = width;
        this.height = height;
        this.scale = scale;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public double getScale() {
        return scale;
    }

    public String toString() {
        return width + "x" + height + " (scale " + scale + ")";
    }
}
