/*
 * Splits a toggle button into two mouse zones: the rightmost ARROW_AREA pixels open or close the
 * popup, and the rest toggles as usual. Sizing, hit testing and the painted arrow all use that
 * width, and all three skip it while the popup is null.
 */
package beldetia.marvin.uif.util.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.UIManager;

/**
 * Toggle button with a small arrow on its trailing edge. Pressing the arrow shows the drop-down
 * popup below the button; pressing elsewhere works as a normal toggle button.
 */
public class DropDownToggleButton extends JToggleButton {

    private static final long serialVersionUID = 1L;

    /** Width of the arrow area in pixels. */
    private static final int ARROW_AREA = 9;

    private JPopupMenu popup;

    public DropDownToggleButton(Action action, JPopupMenu popup) {
        super(action);
        this.popup = popup;
    }

    public JPopupMenu getPopupMenu() {
        return popup;
    }

    public void setPopupMenu(JPopupMenu popup) {
        this.popup = popup;
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        if (popup != null && !isPreferredSizeSet()) {
            // E.g. a preferred width of 60 becomes 69, leaving room for the arrow; an explicitly
            // set preferred size is left as it is.
            d.width += ARROW_AREA;
        }
        return d;
    }

    private boolean isInArrow(MouseEvent e) {
        return popup != null && e.getX() >= getWidth() - ARROW_AREA;
    }

    @Override
    protected void processMouseEvent(MouseEvent e) {
        if (isInArrow(e) && isEnabled()) {
            if (e.getID() == MouseEvent.MOUSE_PRESSED) {
                if (popup.isVisible()) {
                    popup.setVisible(false);
                } else {
                    // Places the popup's top-left corner at the button's bottom-left corner.
                    popup.show(this, 0, getHeight());
                }
            }
            // The arrow does not toggle the button.
            e.consume();
            // Release and click events in the arrow are swallowed as well; a disabled button falls
            // through to normal handling.
            return;
        }
        super.processMouseEvent(e);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (popup == null) {
            return;
        }
        Insets in = getInsets();
        int cx = getWidth() - in.right - ARROW_AREA / 2 - 1;
        int cy = getHeight() - in.bottom - 4;
        Color color = isEnabled() ? UIManager.getColor("Button.foreground")
                : UIManager.getColor("Button.disabledText");
        g.setColor(color != null ? color : Color.BLACK);
        for (int i = 0; i < 3; i++) {
            // Draws a downward triangle of rows 5, 3 and 1 pixels wide centered on cx; e.g. a
            // width of 69 with a right inset of 2 gives cx 62.
            g.drawLine(cx - 2 + i, cy - 2 + i, cx + 2 - i, cy - 2 + i);
        }
    }
}
