/*
 * Lasso selection: selectUtil draws a free polygon, and AbstractSelectSM handles presses, drags
 * and releases.
 */
package beldetia.marvin.sketch;

/**
 * Selection mode drawing a lasso (a free polygon).
 */
public class LassoSelectSM extends AbstractSelectSM {

    private static final long serialVersionUID = 6091273516402263158L;

    public LassoSelectSM(MolEditor e) {
        super(e);
    }

    public LassoSelectSM(LassoSelectSM m) {
        super(m);
    }

    protected boolean isSelecting() {
        // A non-null selPoly marks a lasso in progress.
        return selectUtil.selPoly != null;
    }

    protected void beginSelection() {
        selectUtil.begPS();
    }

    public Object clone() {
        return new LassoSelectSM(this);
    }
}
