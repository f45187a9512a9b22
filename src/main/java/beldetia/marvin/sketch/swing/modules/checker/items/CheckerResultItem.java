/*
 * Wraps one checker result and the fixers offered for it as an item, taking its name, description,
 * help and icon from the result. It passes a null id and a null checker class, so the inherited
 * isMatching compares against null and returns false for every checker. Changing the selected
 * fixer index fires a "fixerIndex" change, while the highlight flag changes without an event.
 */
package beldetia.marvin.sketch.swing.modules.checker.items;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.fixers.StructureFixer;

import java.util.List;

public class CheckerResultItem extends DefaultCheckerItem {

    public static final String PROPERTY_KEY_SELECTED_FIXER_INDEX = "fixerIndex";
    
    private StructureCheckerResult result = null;
    private List<StructureFixer> fixerList = null;
    private int selectedFixerIndex = 0;
    private boolean higlighted = false;

    public CheckerResultItem(StructureCheckerResult result, List<StructureFixer> fixerList) {
        // The editor class is set only when at least one fixer exists; a null result or fixerList
        // throws NullPointerException here.
        super(null, result.getName(), result.getDescription(), result.getHelpText(), result.getIcon(), null,
                fixerList.size() < 1 ? null : "beldetia.marvin.sketch.swing.modules.checker.editors.DefaultCheckerResultEditor");
        this.result = result;
        this.fixerList = fixerList;
    }

    public StructureCheckerResult getResult() {
        return result;
    }

    public StructureFixer[] getFixers() {
        return (StructureFixer[])fixerList.toArray(new StructureFixer[fixerList.size()]);
    }

    public int getSelectedFixerIndex() {
        return selectedFixerIndex;
    }

    /**
     * The index is not checked against the number of fixers.
     */
    public void setSelectedFixerIndex(int selectedFixerIndex) {
        int oldSelectedIndex = getSelectedFixerIndex();
        this.selectedFixerIndex = selectedFixerIndex;
        this.propertyChangeSupport.firePropertyChange(PROPERTY_KEY_SELECTED_FIXER_INDEX, oldSelectedIndex, selectedFixerIndex);
    }

    public boolean isFixable() {
        return fixerList.size() > 0;
    }

    public boolean isHiglighted() {
        return higlighted;
    }

    public void setHiglighted(boolean higlighted) {
        this.higlighted = higlighted;
    }
}
