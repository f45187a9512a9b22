/*
 * A Swing list of JCheckBox elements. Each box is painted as itself, recoloured for selection and
 * focus, and a click or the space key flips it in place. The checked state lives in the boxes, not
 * in the list's selection, so callers read isSelected on the model's elements. Single selection
 * lets the space key act on exactly one row.
 */
package beldetia.alchemist.utils;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;

/**
 * A list of check boxes: its elements are JCheckBox objects, drawn as they are; a click on an
 * element, or the space key on the selected one, toggles it.
 */
public class CheckBoxList extends JList<JCheckBox> {

    private static final long serialVersionUID = -2630153418429577592L;

    public CheckBoxList() {
        setCellRenderer(new CheckBoxCellRenderer());
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // locationToIndex gives the nearest row even for a point below the last one, so
                // the bounds test stops clicks in empty space from toggling that row.
                int index = locationToIndex(e.getPoint());
                if (index != -1 && getCellBounds(index, index).contains(e.getPoint())) {
                    toggle(index);
                }
            }
        });
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // With single selection, the selected index is the one row the space key acts on.
                if (e.getKeyCode() == KeyEvent.VK_SPACE && getSelectedIndex() != -1) {
                    toggle(getSelectedIndex());
                }
            }
        });
    }

    private void toggle(int index) {
        JCheckBox checkbox = getModel().getElementAt(index);
        checkbox.setSelected(!checkbox.isSelected());
        // Changing the element does not notify the list model, so the list is repainted by hand to
        // show the new state.
        repaint();
    }

    private static class CheckBoxCellRenderer implements ListCellRenderer<JCheckBox> {
        public Component getListCellRendererComponent(JList<? extends JCheckBox> list, JCheckBox checkbox,
                int index, boolean isSelected, boolean cellHasFocus) {
            // The element itself is returned as the painted component, so its colours, font and
            // border are overwritten on every paint.
            checkbox.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
            checkbox.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
            checkbox.setEnabled(list.isEnabled());
            checkbox.setFont(list.getFont());
            checkbox.setFocusPainted(false);
            checkbox.setBorderPainted(true);
            // The focused cell gets the look and feel's focus border; every other cell gets an
            // empty one-pixel border.
            checkbox.setBorder(cellHasFocus ? UIManager.getBorder("List.focusCellHighlightBorder")
                    : BorderFactory.createEmptyBorder(1, 1, 1, 1));
            return checkbox;
        }
    }
}
