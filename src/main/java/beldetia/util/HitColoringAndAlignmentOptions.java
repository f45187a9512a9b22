package beldetia.util;

import java.awt.Color;

/**
 * Options of the display of search hits: coloring of the matching atoms and bonds, alignment of
 * the hits to the query, display of Markush hits and of similarity scores.
 */
public class HitColoringAndAlignmentOptions implements Cloneable {

    /** Whether the hit atoms and bonds are colored. */
    public boolean coloring = false;

    /** The alignment: 0 none, 1 rotation, 2 partial clean. */
    public int alignmentMode = 0;

    /**
     * The display of Markush hits: 0 the original Markush structure, 1 reduced to the hit,
     * 2 reduced with the homology groups expanded.
     */
    public int markushDisplayMode = 0;

    /** Whether Markush hits are enumerated. */
    public boolean enumerateMarkush = false;

    /**
     * The display of the similarity score: 1 none, 2 the similarity, 3 the dissimilarity.
     */
    public int similarityScoreDisplay = 1;

    /** The color of the hit atoms and bonds. */
    public Color hitColor = Color.RED;

    /** The color of the other atoms and bonds in 2D. */
    public Color nonHitColor = Color.BLACK;

    /** The color of the other atoms and bonds in 3D. */
    public Color nonHitColor3D = Color.LIGHT_GRAY;

    private boolean queryDisplay = false;
    private boolean displayLabelsAndBoxes = false;
    private boolean removeUnusedDefitions = false;

    public HitColoringAndAlignmentOptions() {
    }

    /**
     * Tells whether the structure displayed is the query (otherwise a hit).
     */
    public boolean isQueryDisplay() {
        return queryDisplay;
    }

    public void setQueryDisplay(boolean b) {
        queryDisplay = b;
    }

    /**
     * Tells whether score labels and boxes are displayed.
     */
    public boolean isDisplayLabelsAndBoxes() {
        return displayLabelsAndBoxes;
    }

    public void setDisplayLabelsAndBoxes(boolean b) {
        displayLabelsAndBoxes = b;
    }

    /**
     * Tells whether the R-group definitions not used by the hit are removed.
     */
    public boolean isRemoveUnusedDefitions() {
        return removeUnusedDefitions;
    }

    public void setRemoveUnusedDefitions(boolean b) {
        removeUnusedDefitions = b;
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }
}
