/*
 * Builds, once and only on first request, the Swing panel for a CategoriesModel. It binds two
 * lists to the model's list and selection models and shows a read-only description that is
 * refreshed on any property change of the model. A button runs the model's add action.
 * getDefaultButton forces the build so that button exists when the dialog asks for it.
 */
package beldetia.marvin.uif.dialog.view;

import beldetia.marvin.uif.action.support.LabelInfo;
import beldetia.marvin.uif.dialog.model.CategoriesModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * View of the command categories: the categories, the commands of the selected category, the
 * description of the selected command, and the button that adds it.
 */
public class CategoriesView {

    private final CategoriesModel model;
    private JButton addButton;
    private JComponent component;

    public CategoriesView(CategoriesModel model) {
        this.model = model;
    }

    /**
     * Returns the add button, which the dialog makes its default button.
     */
    public JButton getDefaultButton() {
        // Builds the panel first if needed, since addButton is only created inside build.
        getComponent();
        return addButton;
    }

    public JComponent getComponent() {
        if (component == null) {
            component = build();
        }
        return component;
    }

    private JComponent build() {
        ResourceBundle bundle = ViewUtil.getBundle();
        JList categories = ViewUtil.createList(model.getCategoriesList(), model.getCategorySelection());
        JList commands = ViewUtil.createList(model.getCommandsList(), model.getCommandSelection());
        // Double-clicks on the commands list go to the model's handler.
        commands.addMouseListener(model.getDoubleClickHandler());
        // Entries that are Action objects are drawn by their name and small icon.
        commands.setCellRenderer(new ActionRenderer());

        JPanel lists = new JPanel(new GridLayout(1, 2, 10, 0));
        lists.add(titled(bundle.getString("Categories.categories"), ViewUtil.scroll(categories, 160, 220)));
        lists.add(titled(bundle.getString("Categories.commands"), ViewUtil.scroll(commands, 200, 220)));

        final JTextArea description = new JTextArea(3, 30);
        description.setEditable(false);
        description.setLineWrap(true);
        description.setWrapStyleWord(true);
        description.setOpaque(false);
        description.setBorder(BorderFactory.createTitledBorder(bundle.getString("Categories.description")));
        description.setText(model.getDescription());
        // Any property change refreshes the text, not only a description change; the listener
        // stays on the model as long as the model lives.
        model.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                description.setText(model.getDescription());
            }
        });

        // The button takes its text, icon and enabled state from the model's add action.
        addButton = new JButton(model.getAddAction());
        JPanel buttons = new JPanel(new BorderLayout());
        // Placed NORTH, the button keeps its preferred height at the top of the side column.
        buttons.add(addButton, BorderLayout.NORTH);

        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.add(lists, BorderLayout.CENTER);
        panel.add(buttons, BorderLayout.EAST);
        panel.add(description, BorderLayout.SOUTH);
        return panel;
    }

    /**
     * Shows a command by the name and small icon of its action.
     */
    private static class ActionRenderer extends DefaultListCellRenderer {
        private static final long serialVersionUID = 1L;

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index,
                boolean isSelected, boolean cellHasFocus) {
            Icon icon = null;
            // Values that are not Actions fall through to default rendering with no icon.
            if (value instanceof Action) {
                Action action = (Action) value;
                String name = (String) action.getValue(Action.NAME);
                icon = (Icon) action.getValue(Action.SMALL_ICON);
                value = name != null ? LabelInfo.parse(name).getName() : "";
            }
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            // The icon is set after the super call; a null here clears an icon left over from the
            // previous row drawn by this shared renderer.
            setIcon(icon);
            return this;
        }
    }

    /**
     * Puts the title label above the component, 4 pixels apart.
     */
    private static JComponent titled(String title, JComponent c) {
        JPanel panel = new JPanel(new BorderLayout(0, 4));
        panel.add(new JLabel(title), BorderLayout.NORTH);
        panel.add(c, BorderLayout.CENTER);
        return panel;
    }
}
