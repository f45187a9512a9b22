/*
 * Stores a GUI module and a Swing component through string-keyed callbacks and opens one of two
 * configuration dialogs for that module, parented to the window that holds the stored component.
 * Unknown or null keys change nothing, and every call returns null.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.uif.dialog.ConfigurationDialog;
import beldetia.marvin.uif.dialog.CustomizeDialog;
import beldetia.marvin.uif.module.GUIModule;
import beldetia.marvin.util.CallbackIface;

import java.awt.Component;

import javax.swing.SwingUtilities;

public class GUIConfigurationDialog implements CallbackIface {

    private GUIModule module;
    private Component component;

    public Object callback(String key, Object parameter) {
        if(key == null) {
            return null;
        }
        if(key.equals("setModule")) {
            module = (GUIModule)parameter;
        } else if(key.equals("setComponent")) {
            component = (Component)parameter;
        } else if(key.equals("showCustomizeDialog")) {
            // Both show keys read whatever setModule and setComponent stored earlier, so those
            // calls must come first.
            CustomizeDialog cd = CustomizeDialog.create(SwingUtilities.getWindowAncestor(component),module);
            cd.open();
        } else if(key.equals("showGUIConfigurationDialog")) {
            ConfigurationDialog.showDialog(SwingUtilities.getWindowAncestor(component), module);
        }
        return null;
    }
}
