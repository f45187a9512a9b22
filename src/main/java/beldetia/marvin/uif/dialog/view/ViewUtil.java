/*
 * Static helpers that the dialog views combine. One loads the dialog text bundle, one makes a list
 * bound to a given data model and selection model, one wraps a component in a scroll pane of a
 * fixed preferred size, and one stacks action buttons into a column.
 */
package beldetia.marvin.uif.dialog.view;

import java.awt.Dimension;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

/**
 * Layout helpers shared by the views of the customization dialogs.
 */
final class ViewUtil {

    private ViewUtil() {
    }

    static ResourceBundle getBundle() {
        // The bundle is looked up on every call, and ResourceBundle caches loaded bundles; a
        // missing bundle throws MissingResourceException.
        return ResourceBundle.getBundle("beldetia.marvin.uif.dialog.dialog");
    }

    static JList createList(ListModel model, ListSelectionModel selection) {
        JList list = new JList(model);
        // Replacing the list's own selection model with the caller's ties the list's selection to
        // the caller's model.
        list.setSelectionModel(selection);
        list.setVisibleRowCount(12);
        return list;
    }

    static JScrollPane scroll(JComponent c, int width, int height) {
        JScrollPane pane = new JScrollPane(c);
        pane.setPreferredSize(new Dimension(width, height));
        return pane;
    }

    /**
     * A column of buttons of equal width for the actions, aligned to the top.
     */
    static JComponent buttonColumn(Action... actions) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        // The first pass finds the widest preferred width, and the second gives every button that
        // width. For example, buttons of 80 and 110 pixels both become 110 wide. Setting the
        // maximum size as well stops BoxLayout from stretching them.
        int width = 0;
        JButton[] buttons = new JButton[actions.length];
        for (int i = 0; i < actions.length; i++) {
            buttons[i] = new JButton(actions[i]);
            width = Math.max(width, buttons[i].getPreferredSize().width);
        }
        for (int i = 0; i < buttons.length; i++) {
            Dimension d = new Dimension(width, buttons[i].getPreferredSize().height);
            buttons[i].setPreferredSize(d);
            buttons[i].setMaximumSize(d);
            buttons[i].setAlignmentX(0f);
            if (i > 0) {
                panel.add(Box.createVerticalStrut(5));
            }
            panel.add(buttons[i]);
        }
        // The glue takes up any extra height below the buttons.
        panel.add(Box.createVerticalGlue());
        return panel;
    }
}
