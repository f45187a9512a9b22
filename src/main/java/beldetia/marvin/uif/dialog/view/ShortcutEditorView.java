/*
 * Builds, on the first request, the shortcut editor for one command. It shows a short list of the
 * command's current shortcuts with a remove button, a key-stroke field with an assign button, and
 * a label for conflicts. The field and the model's new shortcut are kept in step both ways. The
 * field's action listener pushes its value into the model. A listener on the model's new-shortcut
 * property pushes the value back into the field and refreshes the conflict text. The panel is
 * cached after the first build.
 */
package beldetia.marvin.uif.dialog.view;

import beldetia.marvin.uif.dialog.model.ShortcutModel;
import beldetia.marvin.uif.shortcut.ShortcutEditorField;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

/**
 * View of the shortcut editor: the shortcuts of the command with a remove button, a field that
 * records a new key stroke with an assign button, and a warning when the new key stroke is bound
 * to another command.
 */
public class ShortcutEditorView {

    private final ShortcutModel model;
    private JComponent component;

    public ShortcutEditorView(ShortcutModel model) {
        this.model = model;
    }

    public JComponent getComponent() {
        if (component == null) {
            component = build();
        }
        return component;
    }

    private JComponent build() {
        ResourceBundle bundle = ViewUtil.getBundle();

        JList list = ViewUtil.createList(model.getShortcutList(), model.getShortcutSelection());
        // Overrides the 12 visible rows that ViewUtil.createList sets.
        list.setVisibleRowCount(4);
        JPanel current = new JPanel(new BorderLayout(6, 4));
        current.add(new JLabel(bundle.getString("Shortcut.current")), BorderLayout.NORTH);
        current.add(ViewUtil.scroll(list, 200, 80), BorderLayout.CENTER);
        current.add(ViewUtil.buttonColumn(model.getRemoveAction()), BorderLayout.EAST);

        final ShortcutEditorField field = new ShortcutEditorField(16);
        field.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Compares by identity and writes only when the values differ, so a value that the
                // model listener just put into the field is not written back into the model.
                if (field.getShortcut() != model.getNewShortcut()) {
                    model.setNewShortcut(field.getShortcut());
                }
            }
        });
        // A single space keeps the label at its text height, whereas an empty label has no height;
        // the layout then stays the same size when a conflict text appears.
        final JLabel conflict = new JLabel(" ");
        model.addPropertyChangeListener(ShortcutModel.PROPERTY_NEW_SHORTCUT, new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if (field.getShortcut() != model.getNewShortcut()) {
                    field.setShortcut(model.getNewShortcut());
                }
                // A null conflict means there is none, and the label falls back to the single
                // space.
                String text = model.getConflict();
                conflict.setText(text != null ? text : " ");
            }
        });
        JPanel fresh = new JPanel(new BorderLayout(6, 4));
        fresh.add(new JLabel(bundle.getString("Shortcut.new")), BorderLayout.NORTH);
        fresh.add(field, BorderLayout.CENTER);
        fresh.add(new JButton(model.getAssignAction()), BorderLayout.EAST);
        fresh.add(conflict, BorderLayout.SOUTH);

        JPanel panel = new JPanel(new BorderLayout(0, 10));
        // The command name is read once, at build time, and is not updated afterwards.
        panel.add(new JLabel(bundle.getString("Shortcut.command") + " " + model.getCommandName()), BorderLayout.NORTH);
        panel.add(current, BorderLayout.CENTER);
        panel.add(fresh, BorderLayout.SOUTH);
        return panel;
    }
}
