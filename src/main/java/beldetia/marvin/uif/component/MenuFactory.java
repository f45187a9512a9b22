package beldetia.marvin.uif.component;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * Creates the menu components of the GUI, so an application can change their look or
 * behaviour.
 */
public interface MenuFactory {

    JMenuBar createMenuBar();

    JMenu createMenu();

    JMenuItem createMenuItem();

    JCheckBoxMenuItem createCheckBoxMenuItem();

    JRadioButtonMenuItem createRadioButtonMenuItem();

    JPopupMenu createPopupMenu();
}
