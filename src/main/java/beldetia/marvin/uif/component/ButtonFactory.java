package beldetia.marvin.uif.component;

import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * Creates the tool bars and tool bar buttons of the GUI, so an application can change their
 * look or behaviour.
 */
public interface ButtonFactory {

    JButton createButton();

    JToggleButton createToggleButton();

    /**
     * Creates a toggle button with a drop-down arrow that shows the given popup.
     */
    JToggleButton createSplitToggleButton(JPopupMenu popup);

    JToolBar createToolBar();
}
