package beldetia.marvin.view.swing.modules;

/**
 * The text searched for in the view, highlighted in the text cells.
 */
interface FindInfo {

    /**
     * Gets the searched word, or null.
     */
    String getWord();

    /**
     * Tells whether the search is case sensitive.
     */
    boolean getMatchCase();
}
