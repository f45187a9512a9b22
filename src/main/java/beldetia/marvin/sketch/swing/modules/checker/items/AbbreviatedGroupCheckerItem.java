/*
 * Holds the two search switches for abbreviated groups, contracted and expanded, under the fixed
 * id "AbbreviatedGroupChecker". Each setter stores its value and then fires a property change
 * under its own key through the inherited support, so listeners see both the old and the new
 * value. cloneItem copies both switches into a fresh item. isMatching accepts a checker only when
 * the base class-name test passes, the checker is an AbbreviatedGroupChecker, and both of its
 * search flags equal this item's.
 */
package beldetia.marvin.sketch.swing.modules.checker.items;

import beldetia.checkers.AbbreviatedGroupChecker;
import beldetia.checkers.StructureChecker;
import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;

import javax.swing.Icon;

public class AbbreviatedGroupCheckerItem extends DefaultCheckerItem {

    public static final String PROPERTY_KEY_EXPANDED = "expanded";

    public static final String PROPERTY_KEY_CONTRACTED = "contracted";

    /**
     * Both flags start true, so a new item matches only a checker that searches both contracted
     * and expanded groups.
     */
    private boolean contracted = true;
    private boolean expanded = true;

    public AbbreviatedGroupCheckerItem(String name, 
            String description, String help, Icon icon, 
            String checkerClassName, String editorClassName) {
        super("AbbreviatedGroupChecker", name, description, help, icon, checkerClassName, editorClassName);
    }

    public boolean isContracted() {
        return contracted;
    }

    public void setContracted(boolean contracted) {
        boolean old = isContracted();
        this.contracted = contracted;
        this.propertyChangeSupport.firePropertyChange(PROPERTY_KEY_CONTRACTED, old, 
                contracted);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        boolean old = isExpanded();
        this.expanded = expanded;
        this.propertyChangeSupport.firePropertyChange(PROPERTY_KEY_EXPANDED, old, 
                expanded);
    }

    @Override
    public String toString() {
        // Appends the word for each switch that is on, each followed by a space, directly after
        // the name; with both off the text is just the name.
        StringBuffer buffer = new StringBuffer(getName());
        buffer.append(expanded?"expanded ":"");
        buffer.append(contracted?"contracted ":"");
        return buffer.toString();
    }

    @Override
    public CheckerConfigurationItem cloneItem() {
        AbbreviatedGroupCheckerItem result = new AbbreviatedGroupCheckerItem(name, description, help, icon, checkerClassName, editorClassName);
        result.expanded = this.expanded;
        result.contracted = this.contracted;
        return result;
    }

    @Override
    public boolean isMatching(StructureChecker checker) {
        if (super.isMatching(checker) && checker instanceof AbbreviatedGroupChecker) {
            return ((AbbreviatedGroupChecker)checker).isSearchContracted() == isContracted() && ((AbbreviatedGroupChecker)checker).isSearchExpanded() == isExpanded();
        }
        return false;
    }

}
