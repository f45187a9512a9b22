package beldetia.marvin.uif.action;

import javax.swing.Action;

/**
 * An action whose menu entries are computed each time its menu is shown.
 */
public interface DynamicMenuProvider {

    /**
     * Returns the actions to show in place of this one; a null entry stands for a separator.
     */
    Action[] getMenuItems();
}
