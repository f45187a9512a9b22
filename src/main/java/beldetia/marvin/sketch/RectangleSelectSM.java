/*
 * Rectangle variant of the selection mode: the inherited selection helper starts a rectangle at
 * the pointer, and the mode counts as selecting only while that rectangle exists.
 */
package beldetia.marvin.sketch;

/**
 * Selection mode drawing a rectangle.
 */
public class RectangleSelectSM extends AbstractSelectSM {

    private static final long serialVersionUID = -1389015839026187012L;

    public RectangleSelectSM(MolEditor e) {
        super(e);
    }

    public RectangleSelectSM(RectangleSelectSM m) {
        super(m);
    }

    protected boolean isSelecting() {
        return selectUtil.selRect != null;
    }

    protected void beginSelection() {
        selectUtil.begRS();
    }

    public Object clone() {
        return new RectangleSelectSM(this);
    }
}
