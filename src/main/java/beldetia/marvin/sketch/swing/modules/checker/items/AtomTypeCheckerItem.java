/*
 * Carries one free-text setting, types, for the checker with the fixed id "AtomTypeChecker".
 * setTypes fires a "types" change, and because isMatching is not overridden, a checker matches on
 * its class name alone, whatever the text holds.
 */
package beldetia.marvin.sketch.swing.modules.checker.items;

import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;

import javax.swing.Icon;

public class AtomTypeCheckerItem extends DefaultCheckerItem {

    public static final String PROPERTY_KEY_TYPES = "types";

    /**
     * Starts empty rather than null; setTypes stores any string, null included, without parsing
     * it.
     */
    private String types = "";

    public AtomTypeCheckerItem(String name, 
            String description, String help, Icon icon, 
            String checkerClassName, String editorClassName) {
        super("AtomTypeChecker", name, description, help, icon, checkerClassName, editorClassName);
    }

    public void setTypes(String types) {
        String oldTypes = this.types;
        this.types = types;
        this.propertyChangeSupport.firePropertyChange(PROPERTY_KEY_TYPES, oldTypes, types);
    }

    public String getTypes() {
        return types;
    }

    @Override
    public CheckerConfigurationItem cloneItem() {
        AtomTypeCheckerItem core = new AtomTypeCheckerItem(name, description, help, icon, checkerClassName, editorClassName);
        core.setTypes(types);
        return core;
    }
}
