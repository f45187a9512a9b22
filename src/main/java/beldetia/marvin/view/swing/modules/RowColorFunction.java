package beldetia.marvin.view.swing.modules;

import java.awt.Color;

/**
 * Gives the colors of the rows of the spreadsheet view.
 */
interface RowColorFunction {

    /**
     * Gets the background of a row, null for the default.
     */
    Color rowBackground(int row);

    /**
     * Gets the foreground of a row, null for the default.
     */
    Color rowForeground(int row);
}
