package beldetia.marvin.space;

/**
 * The coordinate system of a cell: the X, Y and Z axes drawn from the origin with length 20
 * (red, green and blue), as the default drawing of GraphicComponent does. It takes no part
 * in picking.
 */
public class CoordinateComponent extends GraphicComponent {

    /** Length of the axes. */
    private static final float AXIS_LENGTH = 20f;

    public CoordinateComponent() {
        modifiesOrigin = false;
        boundingBox.setWithCondition(0f, 0f, 0f);
        boundingBox.setWithCondition(AXIS_LENGTH, AXIS_LENGTH, AXIS_LENGTH);
        boundingBox.ready();
    }

    public void draw() {
        if (!visible) {
            return;
        }
        super.draw();
    }

    /**
     * The axes cannot be picked.
     */
    public double locateObject(int x, int y) {
        return -1;
    }
}
