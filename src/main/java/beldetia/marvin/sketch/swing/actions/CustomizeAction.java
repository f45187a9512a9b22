/*
 * Opens the panel's customize dialog, controlled by the personalizationEnabled property.
 * propertyChanged sets enablement from it, the menu contributes this action only while it is
 * enabled, and firing checks the flag again before showing the dialog.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.DynamicMenuProvider;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class CustomizeAction extends AbstractPropertyAction implements DynamicMenuProvider {

    public CustomizeAction() {
        super("personalizationEnabled");
    }


    public CustomizeAction(SketchPanel panel) {
        super(panel, "personalizationEnabled");
        // Syncs enablement with the panel's current flag straight away.
        propertyChanged();
    }


    public void actionPerformed(ActionEvent e) {
        if (getPanel().isPersonalizationEnabled()) {
            getPanel().showCustomizeDialog();            
        }
    }

    
    protected void propertyChanged() {
        setEnabled(getPanel().isPersonalizationEnabled());
    }
    
    
    public Action[] getMenuItems() {
        return isEnabled() ? new Action[]{this} : new Action[0];
    }
    
}
