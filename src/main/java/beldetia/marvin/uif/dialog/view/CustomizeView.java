/*
 * Builds, on the first request, a two-tab pane over one customize model. The first tab lists
 * groups, with buttons to add commands, arrange items and toggle visibility. The second tab lists
 * commands, with a button to edit a shortcut. Each list takes its data and its selection model
 * from the model, so the model holds what the user selects. The pane is cached after the first
 * build.
 */
package beldetia.marvin.uif.dialog.view;

import beldetia.marvin.uif.dialog.model.CustomizeGUIModel;

import java.awt.BorderLayout;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * View of the customize dialog: one tab for the menus, tool bars and popups, one for the
 * keyboard shortcuts of the commands.
 */
public class CustomizeView {

    private final CustomizeGUIModel model;
    private JComponent component;

    public CustomizeView(CustomizeGUIModel model) {
        this.model = model;
    }

    public JComponent getComponent() {
        if (component == null) {
            component = build();
        }
        return component;
    }

    private JComponent build() {
        // The bundle is fetched once and used for both tab titles; a missing key throws
        // MissingResourceException.
        ResourceBundle bundle = ViewUtil.getBundle();
        JTabbedPane tabs = new JTabbedPane();

        JList groups = ViewUtil.createList(model.getGroupList(), model.getGroupSelection());
        // Both tabs use the same 8-pixel empty border and a 260 by 260 scroll area.
        JPanel groupPanel = new JPanel(new BorderLayout(10, 0));
        groupPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        groupPanel.add(ViewUtil.scroll(groups, 260, 260), BorderLayout.CENTER);
        groupPanel.add(ViewUtil.buttonColumn(model.getAddCommandsAction(), model.getArrangeAction(),
                model.getToggleVisibleAction()), BorderLayout.EAST);
        tabs.addTab(bundle.getString("Customize.groupsTab"), groupPanel);

        JList commands = ViewUtil.createList(model.getCommandList(), model.getCommandSelection());
        JPanel commandPanel = new JPanel(new BorderLayout(10, 0));
        commandPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        commandPanel.add(ViewUtil.scroll(commands, 260, 260), BorderLayout.CENTER);
        commandPanel.add(ViewUtil.buttonColumn(model.getEditShortcutAction()), BorderLayout.EAST);
        tabs.addTab(bundle.getString("Customize.shortcutsTab"), commandPanel);
        return tabs;
    }
}
