/*
 * Base Swing action plus static helpers that read and write the selection flag, the radio flag and
 * the displayed mnemonic index. These values are stored under string keys in any `Action`, so the
 * helpers work on actions that do not extend this class.
 */
package beldetia.marvin.uif.action.support;

import beldetia.marvin.uif.action.ExtendedAction;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;

/**
 * Base implementation for the {@link ExtendedAction} interface.
 * It also contains some utility methods to configure {@link AbstractButton abstract buttons}
 * or check the selection state of an {@link Action}.
 */
public abstract class AbstractExtendedAction extends AbstractAction implements ExtendedAction {
    
    public AbstractExtendedAction(){
        super();
    }
    
    public AbstractExtendedAction(String name){
        super(name);
    }
    
    public AbstractExtendedAction(String name, Icon icon){
        super(name, icon);
    }
    
    public static void setDisplayedMnemonicIndex(AbstractButton button, Action action){
        // When no index is stored, the button is left untouched. A stored value that is not an
        // `Integer` throws a `ClassCastException`.
        Integer key = (Integer)action.getValue("DisplayedMnemonicIndex");
        if (key == null) return;
        button.setDisplayedMnemonicIndex(key);
    }

    public static boolean isSelected(Action action) {
        // A missing value or a non-Boolean value counts as not selected.
        return Boolean.TRUE.equals(action.getValue("Selected"));
    }
    
    public static void setSelected(Action action, boolean selected) {
        action.putValue("Selected", selected);
    }
    
    public static boolean isToggleAction(Action action) {
        // Any value under "Radio" makes this true, even FALSE. After `setRadio(a, false)`,
        // `isToggleAction` is true while `isRadio` is false.
        return action.getValue("Radio") != null;
    }
    
    public static boolean isRadio(Action action) {
        return Boolean.TRUE.equals(action.getValue("Radio"));
    }
    
    public static void setRadio(Action action, boolean radio) {
        action.putValue("Radio", radio);
    }

}
