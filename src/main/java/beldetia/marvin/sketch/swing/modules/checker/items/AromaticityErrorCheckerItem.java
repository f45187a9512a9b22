/*
 * Configures the aromaticity checker with one of three detection modes, GENERAL by default, under
 * the fixed id "AromaticityErrorChecker". setType fires a "type" change to listeners, and toString
 * shows the mode in brackets. isMatching ties each enum constant to the one numeric type that the
 * checker reports, so a configured item and a live checker can be recognized as the same setup.
 */
package beldetia.marvin.sketch.swing.modules.checker.items;

import beldetia.checkers.AromaticityErrorChecker;
import beldetia.checkers.StructureChecker;
import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;

import javax.swing.Icon;

public class AromaticityErrorCheckerItem extends DefaultCheckerItem {

    public static final String PROPERTY_KEY_TYPE = "type";

    public enum AromaticityOption {
        GENERAL, BASIC, LOOSE;

        @Override
        public String toString() {
            // Lowercases the constant name, so GENERAL prints as "general".
            return super.toString().toLowerCase();
        }
    };


    protected AromaticityOption type = AromaticityOption.GENERAL;

    public AromaticityErrorCheckerItem(String name, 
            String description, String help, Icon icon, 
            String checkerClassName, String editorClassName) {
        super("AromaticityErrorChecker", name, description, help, icon, checkerClassName, editorClassName);
    }

    /**
     * Accepts null, but toString switches on type and would then throw NullPointerException.
     */
    public void setType(AromaticityOption type) {
        AromaticityOption old = getType(); 
        this.type = type;
        this.propertyChangeSupport.firePropertyChange(PROPERTY_KEY_TYPE, old, type);
    }

    public AromaticityOption getType() {
        return type;
    }
    @Override
    public String toString() {
        // With name "Aromaticity" and LOOSE, the result is "Aromaticity [ loose]".
        StringBuffer buffer = new StringBuffer(getName());
        buffer.append(" [ ");
        switch (type) { 
        case BASIC:
            buffer.append("basic");
            break;
        case GENERAL:
            buffer.append("general");
            break;
        case LOOSE:
            buffer.append("loose");
            break;
        default:
            buffer.append("Unknown");
        }
        buffer.append("]");
        return buffer.toString();
    }

    @Override
    public CheckerConfigurationItem cloneItem() {
        AromaticityErrorCheckerItem result = new AromaticityErrorCheckerItem(name, description, help, icon, checkerClassName, editorClassName);
        result.setType(type);
        return result;
    }

    @Override
    public boolean isMatching(StructureChecker checker) {
        // At most one disjunct can hold. For a checker reporting 2, GENERAL gives true while BASIC
        // or LOOSE gives false, and any number other than 1, 2 or 3 never matches.
        if (super.isMatching(checker) && checker instanceof AromaticityErrorChecker) {
            // checker types: 1 = basic, 2 = general, 3 = loose
            return ((AromaticityErrorChecker)checker).getType() == 1 &&  getType() == AromaticityOption.BASIC
                || ((AromaticityErrorChecker)checker).getType() == 2 &&  getType() == AromaticityOption.GENERAL
                || ((AromaticityErrorChecker)checker).getType() == 3 &&  getType() == AromaticityOption.LOOSE; 
        }
        return false;
    }

}
