package beldetia.marvin.swing;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * A list cell renderer that shows some items disabled.
 */
public class ListWithDisabledItemsRenderer extends DefaultListCellRenderer {
    private static final long serialVersionUID = 1L;

    private final boolean[] enabled;

    /**
     * @param count the number of items; all are enabled at first
     */
    public ListWithDisabledItemsRenderer(int count) {
        enabled = new boolean[count];
        for (int i = 0; i < count; ++i) {
            enabled[i] = true;
        }
    }

    /** Tells whether an item is enabled. */
    public boolean isEnabled(int index) {
        return index < 0 || index >= enabled.length || enabled[index];
    }

    /** Enables or disables an item. */
    public void setEnabled(int index, boolean b) {
        enabled[index] = b;
    }

    public Component getListCellRendererComponent(JList list, Object value, int index,
                                                  boolean isSelected, boolean cellHasFocus) {
        boolean en = isEnabled(index);
        Component c = super.getListCellRendererComponent(list, value, index, isSelected && en, cellHasFocus && en);
        c.setEnabled(en);
        return c;
    }
}
