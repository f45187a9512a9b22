package beldetia.marvin.common.swing;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;

import java.awt.event.MouseEvent;

import javax.swing.JPanel;

/**
 * The base of the molecule drawing canvases: it turns mouse drags into view transformations
 * (zoom, rotation in the plane and in space) according to the navigation mode of the painter.
 * <p>
 * Navigation modes (bits 3-5 of the display options, the index of
 * {@link beldetia.marvin.paint.DispOptConsts#MM_MODES} times 8): 0 translation (or
 * sketching), 8 zoom, 16 rotation in the plane, 24 rotation in space, 32 zoom and rotation.
 */
public abstract class MolCanvas extends JPanel {
    private static final long serialVersionUID = 1L;

    /** Pixels of dragging that rotate by one radian. */
    private static final double DRAG_PER_RADIAN = 100.0;

    /** The pointer position at the start of the drag or at the last drag event. */
    protected int draggedPointerX, draggedPointerY;
    /** The last rotation angle of the drag, in radians. */
    protected double dragPhi;
    /** The x and y components of the axis of the last rotation in space. */
    protected double dragPhiX, dragPhiY;
    private long dragStartTime;

    /** Returns the painter of the canvas. */
    public abstract MolPainter getPainter();

    /**
     * Returns the center of the view transformations (in the rotated molecule coordinates of
     * the painter).
     */
    public abstract DPoint3 calcTransformCenter();

    /**
     * Returns the center of the view transformations of a navigation mode: the same center
     * for every mode.
     * @param navMode the navigation mode
     */
    protected DPoint3 calcTransformCenter(int navMode) {
        return calcTransformCenter();
    }

    /** Returns the navigation mode (0, 8, 16, 24 or 32). */
    protected int getNavMode() {
        MolPainter p = getPainter();
        return p != null ? p.getCommon().getDispopts() & 0x38 : 0;
    }

    /** Starts a drag at the pointer position of the event. */
    protected void initDrag(MouseEvent e) {
        draggedPointerX = e.getX();
        draggedPointerY = e.getY();
        dragPhi = 0;
        dragPhiX = 0;
        dragPhiY = 0;
        dragStartTime = e.getWhen();
    }

    /** Returns the milliseconds since the drag started. */
    protected long getDragTime(MouseEvent e) {
        return e.getWhen() - dragStartTime;
    }

    /**
     * Zooms by the vertical drag (up enlarges), and rotates in the plane by the horizontal drag.
     * @param e      the drag event
     * @param t      receives the transformation
     * @param rotate true to rotate too
     */
    protected void zoomRotate(MouseEvent e, CTransform3D t, boolean rotate) {
        double f = Math.exp((draggedPointerY - e.getY()) / DRAG_PER_RADIAN);
        if (rotate) {
            dragPhi = (e.getX() - draggedPointerX) / DRAG_PER_RADIAN;
            t.setRotation(0, 0, 1, dragPhi);
        } else {
            t.setIdentity();
        }
        t.setScale(f);
    }

    /**
     * Rotates in the plane by the horizontal drag.
     */
    protected void rotZ(MouseEvent e, CTransform3D t) {
        dragPhi = (e.getX() - draggedPointerX) / DRAG_PER_RADIAN;
        t.setRotation(0, 0, 1, dragPhi);
    }

    /**
     * Rotates in space around the axis perpendicular to the drag direction.
     */
    protected void rot3D(MouseEvent e, CTransform3D t) {
        double dx = e.getX() - draggedPointerX;
        double dy = draggedPointerY - e.getY();
        double len = Math.sqrt(dx * dx + dy * dy);
        dragPhi = len / DRAG_PER_RADIAN;
        if (len == 0) {
            dragPhiX = dragPhiY = 0;
            t.setIdentity();
            return;
        }
        dragPhiX = -dy / len;
        dragPhiY = dx / len;
        t.setRotation(dragPhiX, dragPhiY, 0, dragPhi);
    }
}
