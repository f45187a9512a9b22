package beldetia.marvin.uif.action;

/**
 * Default settings of the GUI. On Mac OS X menus show no icons and no mnemonics, as is usual
 * there; elsewhere both are shown. Tool bars use large icons by default.
 */
public final class GUIDefaults {

    private GUIDefaults() {
    }

    private static boolean isMac() {
        String os = System.getProperty("os.name");
        return os != null && os.toLowerCase().startsWith("mac");
    }

    public static boolean getDefaultMenuIconVisible() {
        return !isMac();
    }

    public static boolean getDefaultMnemonicVisible() {
        return !isMac();
    }

    public static boolean getDefaultUseLargeToolBarIcons() {
        return true;
    }
}
