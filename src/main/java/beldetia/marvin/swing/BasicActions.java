package beldetia.marvin.swing;

import beldetia.marvin.swing.action.WindowCloseAction;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.util.text.LocaleUtil;

import java.awt.Window;
import java.awt.event.WindowListener;
import java.util.ResourceBundle;

import javax.swing.JMenu;

/**
 * The basic menus (File, Edit, View, Structure) and actions shared by the windows, and their
 * resources.
 */
public class BasicActions {
    /** The resources of the basic menus and actions. */
    public static final ResourceBundle RESOURCES = getResourceBundle(BasicActions.class.getName());

    /**
     * Receives the cut, copy and paste commands.
     */
    public interface CCCPListener {
        void doCut();

        void doCopy();

        void doPaste();
    }

    /**
     * Receives the select all command.
     */
    public interface SelectAllListener {
        void doSelectAll();
    }

    private WindowCloseAction windowCloseAction = null;

    /**
     * Loads a resource bundle for the default locale.
     * @param name the base name of the bundle
     * @return the bundle
     */
    public static ResourceBundle getResourceBundle(String name) {
        return LocaleUtil.getResourceBundle(name, (ClassLoader) null);
    }

    /** Creates the File menu. */
    public static JMenu createFileMenu() {
        return SwingUtil.createMenu(RESOURCES, "file");
    }

    /**
     * Creates the Edit menu.
     * @param forMenuBar true for a menu bar menu (with mnemonic), false for a popup submenu
     */
    public static JMenu createEditMenu(boolean forMenuBar) {
        return SwingUtil.createMenu(RESOURCES, "edit", forMenuBar);
    }

    /** Creates the View menu. */
    public static JMenu createViewMenu() {
        return SwingUtil.createMenu(RESOURCES, "view");
    }

    /**
     * Creates the Structure menu.
     * @param forMenuBar true for a menu bar menu (with mnemonic), false for a popup submenu
     */
    public static JMenu createStructureMenu(boolean forMenuBar) {
        return SwingUtil.createMenu(RESOURCES, "structure", forMenuBar);
    }

    /** Creates the menu of the recently opened files. */
    public static JMenu createRecentFileListMenu() {
        return SwingUtil.createMenu(RESOURCES, "recentFiles");
    }

    /**
     * Creates the Close action of a window.
     * @param w the window
     * @param l notified when the window is closed
     */
    public void addWindowCloseAction(Window w, WindowListener l) {
        windowCloseAction = new WindowCloseAction(RESOURCES, w, l);
    }

    /** Returns the Close action made by addWindowCloseAction, or null. */
    public WindowCloseAction getWindowCloseAction() {
        return windowCloseAction;
    }
}
