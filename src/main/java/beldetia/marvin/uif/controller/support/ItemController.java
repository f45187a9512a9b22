package beldetia.marvin.uif.controller.support;

/**
 * Controller of one element of a menu or tool bar.
 */
public interface ItemController {

    /**
     * Returns true if the content of the element is computed when it is shown.
     */
    boolean isDynamic();

    void updateUI();

    void dispose();
}
