/*
 * Builds a dynamic menu of the GUI module's configuration registries, with one radio item per
 * registry ID, labelled by its registry name. An item is selected when its ID equals the module's
 * active ID, and choosing it makes that registry active. Firing the action itself does nothing;
 * its role is to supply items, and it disables itself when personalization is off.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.DynamicMenuProvider;
import beldetia.marvin.uif.action.support.AbstractStateAction;
import beldetia.marvin.uif.module.ModuleConfiguration;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

public class ConfigurationsAction extends AbstractSketchAction implements DynamicMenuProvider {

    public ConfigurationsAction(SketchPanel panel) {
        super(panel);
    }


    public ConfigurationsAction() {
    }


    public void actionPerformed(ActionEvent e) {
    }


    public Action[] getMenuItems() {

        if (!getPanel().isPersonalizationEnabled()) {
            setEnabled(false);
        }

        // When personalization is off or there is no GUI module, an empty array is returned, so
        // the menu gets no items.
        if (getPanel().isPersonalizationEnabled() && getPanel().getGUIModule() != null) {
            
            ModuleConfiguration mc = getPanel().getGUIModule().getModuleConfiguration();
            String[] registryIDs = mc.getRegistryIDs();
            List<ActivateRegistryAction> actions = new ArrayList<ActivateRegistryAction>(registryIDs.length);

            for (int i = 0; i < registryIDs.length; i++) {
                actions.add(new ActivateRegistryAction(registryIDs[i], mc.getRegistryName(registryIDs[i])));
            }

            return actions.toArray(new Action[actions.size()]);
        }

        return new Action[0];
    }


    private class ActivateRegistryAction extends AbstractStateAction {

        private String id;


        public ActivateRegistryAction(String id, String name) {
            super(name);
            this.id = id;
            setRadio(true);
            // Compares the module's active ID with this item's ID, so exactly the active registry
            // starts selected.
            setSelected(ConfigurationsAction.this.getPanel().getGUIModule().getActive().equals(id));
        }


        public void actionPerformed(ActionEvent e) {
            ConfigurationsAction.this.getPanel().getGUIModule().setActive(id);
        }
    }
}
