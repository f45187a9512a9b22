/*
 * Presents a module's registries as a single-selection list of display names and provides six
 * actions that act on the selected registry. The constructor reads the action labels from a
 * resource bundle, links selection changes to action enablement, and then builds the list with the
 * active registry selected. Each action reads the selected id, changes the module or its
 * configuration, and calls update to rebuild the names and restore a selection. Row i of the list
 * always shows the name of ids.get(i).
 */
package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.action.support.LabelInfo;
import beldetia.marvin.uif.module.GUIModule;
import beldetia.marvin.uif.module.ModuleConfiguration;
import beldetia.marvin.uif.util.bean.Model;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Model of the configuration dialog: the GUI configurations (registries) of a module, with
 * actions to activate, customize, reset, remove, import and export them.
 */
public class ConfigurationModel extends Model {

    private static final long serialVersionUID = 1L;

    private final GUIModule module;
    private final DialogProvider customizeProvider;
    private final ResourceBundle bundle;

    /**
     * Parallel to the names passed to configurationList; getSelectedID maps a selected row to its
     * registry id through this list.
     */
    private final List<String> ids = new ArrayList<String>();
    private final ListModelAdapter configurationList;
    private final ListSelectionModel selection;

    private final Action activateAction;
    private final Action customizeAction;
    private final Action resetAction;
    private final Action removeAction;
    private final Action importAction;
    private final Action exportAction;

    public ConfigurationModel(GUIModule module, DialogProvider customizeProvider) {
        this.module = module;
        this.customizeProvider = customizeProvider;
        bundle = ResourceBundle.getBundle("beldetia.marvin.uif.dialog.dialog");
        // Starts without content; the update call at the end of the constructor fills it.
        configurationList = new ListModelAdapter(null);
        selection = new DefaultListSelectionModel();
        // With single selection, getMinSelectionIndex is the one selected row.
        selection.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        activateAction = configure(new ActivateAction(), "Configuration.activate");
        customizeAction = configure(new CustomizeAction(), "Configuration.customize");
        resetAction = configure(new ResetAction(), "Configuration.reset");
        removeAction = configure(new RemoveAction(), "Configuration.remove");
        importAction = configure(new ImportAction(), "Configuration.import");
        exportAction = configure(new ExportAction(), "Configuration.export");

        // Registered after all six actions exist, because the handler enables and disables each of
        // them.
        selection.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                updateActionEnablement();
            }
        });
        // The dialog opens with the active registry selected.
        update(module.getActive());
    }

    private Action configure(Action action, String key) {
        // ResourceBundle.getString throws MissingResourceException for a missing key, so each key
        // must exist in the bundle.
        LabelInfo.parse(bundle.getString(key)).configure(action);
        return action;
    }

    private ModuleConfiguration getConfiguration() {
        return module.getModuleConfiguration();
    }

    /**
     * Rebuilds the list and selects the given registry.
     */
    private void update(String selectedID) {
        ids.clear();
        List<String> names = new ArrayList<String>();
        String active = module.getActive();
        for (String id : getConfiguration().getRegistryIDs()) {
            ids.add(id);
            String name = getConfiguration().getRegistryName(id);
            // A registry without a name is listed under its id.
            if (name == null) {
                name = id;
            }
            // The active registry's name gets the bundle's mark appended, separated by a space.
            if (id.equals(active)) {
                name = name + " " + bundle.getString("Configuration.activeMark");
            }
            names.add(name);
        }
        configurationList.setDelegate(names);
        // indexOf returns -1 for an id that is no longer listed, for example a removed registry,
        // and then the selection is cleared.
        int index = selectedID != null ? ids.indexOf(selectedID) : -1;
        if (index >= 0) {
            selection.setSelectionInterval(index, index);
        } else {
            selection.clearSelection();
        }
        // Called directly as well, because clearing an empty selection or setting the same row may
        // fire no selection event.
        updateActionEnablement();
    }

    public ListModel getConfigurationList() {
        return configurationList;
    }

    public ListSelectionModel getConfigurationSelection() {
        return selection;
    }

    public Action getActivateAction() {
        return activateAction;
    }

    public Action getCustomizeAction() {
        return customizeAction;
    }

    public Action getResetAction() {
        return resetAction;
    }

    public Action getRemoveAction() {
        return removeAction;
    }

    public Action getImportAction() {
        return importAction;
    }

    public Action getExportAction() {
        return exportAction;
    }

    private String getSelectedID() {
        int index = selection.getMinSelectionIndex();
        // The bounds check guards against a row that no longer maps into ids.
        return index >= 0 && index < ids.size() ? ids.get(index) : null;
    }

    private void updateActionEnablement() {
        String id = getSelectedID();
        boolean selected = id != null;
        // A registry with defaults can be reset but not removed, and one without defaults can be
        // removed but not reset.
        boolean isDefault = selected && getConfiguration().getRegistryDefaults(id) != null;
        // The active registry cannot be activated again; thanks to the && short-circuit, id.equals
        // runs only when an id is selected.
        activateAction.setEnabled(selected && !id.equals(module.getActive()));
        customizeAction.setEnabled(selected && customizeProvider != null);
        resetAction.setEnabled(isDefault);
        removeAction.setEnabled(selected && !isDefault);
        exportAction.setEnabled(selected);
    }

    private static Component getComponent(ActionEvent e) {
        // When the event source is not a Component, dialogs get a null parent and JOptionPane
        // falls back to its default frame.
        return e.getSource() instanceof Component ? (Component) e.getSource() : null;
    }

    private static Window getWindow(ActionEvent e) {
        Component c = getComponent(e);
        return c != null ? SwingUtilities.getWindowAncestor(c) : null;
    }

    private void showError(ActionEvent e, Exception ex) {
        JOptionPane.showMessageDialog(getComponent(e), ex.getMessage(),
                bundle.getString("Configuration.error"), JOptionPane.ERROR_MESSAGE);
    }

    private class ActivateAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        public void actionPerformed(ActionEvent e) {
            String id = getSelectedID();
            if (id != null) {
                module.setActive(id);
                // Rebuilding moves the active mark to the newly activated registry and keeps it
                // selected.
                update(id);
            }
        }
    }

    /**
     * The customize dialog works on the active registry, so the selected one is activated first.
     */
    private class CustomizeAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        public void actionPerformed(ActionEvent e) {
            String id = getSelectedID();
            if (id == null) {
                return;
            }
            module.setActive(id);
            // update runs after open returns, so the list reflects any changes that the customize
            // dialog made.
            customizeProvider.create(getWindow(e), module).open();
            update(id);
        }
    }

    private class ResetAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        public void actionPerformed(ActionEvent e) {
            String id = getSelectedID();
            if (id != null) {
                // The same id is selected again after the rebuild.
                module.resetConfiguration(id);
                update(id);
            }
        }
    }

    private class RemoveAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        public void actionPerformed(ActionEvent e) {
            String id = getSelectedID();
            if (id != null) {
                getConfiguration().removeRegistry(id);
                // The removed id is no longer listed, so the selection moves to the active
                // registry.
                update(module.getActive());
            }
        }
    }

    private class ImportAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        public void actionPerformed(ActionEvent e) {
            JFileChooser chooser = new JFileChooser();
            if (chooser.showOpenDialog(getComponent(e)) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            File file = chooser.getSelectedFile();
            try {
                String id = getConfiguration().importConfiguration(
                        new BufferedInputStream(new FileInputStream(file)), false);
                // When the import returns no id, the previous selection is kept.
                update(id != null ? id : getSelectedID());
            } catch (IOException ex) {
                showError(e, ex);
            }
        }
    }

    private class ExportAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        public void actionPerformed(ActionEvent e) {
            String id = getSelectedID();
            if (id == null) {
                return;
            }
            JFileChooser chooser = new JFileChooser();
            // Nothing is written unless the user approves a file in the save dialog.
            if (chooser.showSaveDialog(getComponent(e)) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            File file = chooser.getSelectedFile();
            try {
                getConfiguration().exportConfiguration(
                        new BufferedOutputStream(new FileOutputStream(file)), id, false);
            } catch (IOException ex) {
                // An IOException is shown as an error dialog with its message; other exceptions
                // are not caught here.
                showError(e, ex);
            }
        }
    }
}
