package beldetia.alchemist.utils;

/**
 * This interface declares a launch method which
 * creates a UI component.
 */
public interface AlchemistLaunchable {

    /**
     * Launches this tool and displays it.
     */
    void launch();

}
