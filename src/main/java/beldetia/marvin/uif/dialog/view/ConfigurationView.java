/*
 * Builds, on the first request, the Swing panel for the configurations of a module: a titled list
 * with a column of the model's actions on its right. The list takes both its data and its
 * selection model from the model. The panel is cached, so later calls return the same component.
 */
package beldetia.marvin.uif.dialog.view;

import beldetia.marvin.uif.dialog.model.ConfigurationModel;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

/**
 * View of the GUI configurations of a module with the buttons that manage them.
 */
public class ConfigurationView {

    private final ConfigurationModel model;
    private JComponent component;

    public ConfigurationView(ConfigurationModel model) {
        this.model = model;
    }

    public JComponent getComponent() {
        if (component == null) {
            component = build();
        }
        return component;
    }

    private JComponent build() {
        // Sharing the model's selection model means a selection made in this list is the selection
        // the model holds.
        JList list = ViewUtil.createList(model.getConfigurationList(), model.getConfigurationSelection());
        JPanel panel = new JPanel(new BorderLayout(10, 6));
        panel.add(new JLabel(ViewUtil.getBundle().getString("Configuration.list")), BorderLayout.NORTH);
        panel.add(ViewUtil.scroll(list, 240, 220), BorderLayout.CENTER);
        panel.add(ViewUtil.buttonColumn(model.getActivateAction(), model.getCustomizeAction(),
                model.getResetAction(), model.getRemoveAction(), model.getImportAction(),
                model.getExportAction()), BorderLayout.EAST);
        return panel;
    }
}
