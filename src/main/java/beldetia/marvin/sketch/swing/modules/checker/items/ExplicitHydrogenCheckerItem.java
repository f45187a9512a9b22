/*
 * Configures the explicit hydrogen checker under the fixed id "ExplicitHydrogenChecker" with six
 * switches: lonely, charged, mapped, isotopic, radical and wedged, each on by default. Every
 * setter records the old value, stores the new one and fires a change under its own key, so
 * listeners can track each switch separately. toString lists the switches that are on, and
 * cloneItem copies all six. isMatching accepts a checker only when all six of its search flags
 * equal the item's.
 */
package beldetia.marvin.sketch.swing.modules.checker.items;

import beldetia.checkers.ExplicitHydrogenChecker;
import beldetia.checkers.StructureChecker;
import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;

import javax.swing.Icon;

public class ExplicitHydrogenCheckerItem extends DefaultCheckerItem {

    /**
     * These keys are sent as property names in change events, and listeners use them to tell which
     * switch changed.
     */
    public static final String PROPERTY_KEY_LONELY = "lonely";

    public static final String PROPERTY_KEY_CHARGED = "charged";

    public static final String PROPERTY_KEY_MAPPED = "mapped";

    public static final String PROPERTY_KEY_ISOTOPIC = "isotopic";

    public static final String PROPERTY_KEY_RADICAL = "radical";

    public static final String PROPERTY_KEY_WEDGED = "wedged";
    
    /**
     * All six fields are protected, so subclasses can read or set them without firing events.
     */
    protected boolean lonely = true;

    protected boolean charged = true;

    protected boolean mapped = true;

    protected boolean isotopic = true;

    protected boolean radical = true;

    protected boolean wedged = true;

    public ExplicitHydrogenCheckerItem(String name, 
            String description, String help, Icon icon, 
            String checkerClassName, String editorClassName) {
        super("ExplicitHydrogenChecker", name, description, help, icon, checkerClassName, editorClassName);
    }

    public boolean isLonely() {
        return lonely;
    }

    /**
     * The setters for all six switches follow this pattern; an event reaches listeners only when
     * the value actually changes.
     */
    public void setLonely(boolean lonely) {
        boolean old = isLonely();
        this.lonely = lonely;
        this.propertyChangeSupport.firePropertyChange(PROPERTY_KEY_LONELY, old, 
                lonely);
    }

    public boolean isCharged() {
        return charged;
    }

    public void setCharged(boolean charged) {
        boolean old = isCharged();
        this.charged = charged;
        this.propertyChangeSupport.firePropertyChange(PROPERTY_KEY_CHARGED, old, 
                charged);
    }

    public boolean isMapped() {
        return mapped;
    }

    public void setMapped(boolean mapped) {
        boolean old = isMapped();
        this.mapped = mapped;
        this.propertyChangeSupport.firePropertyChange(PROPERTY_KEY_MAPPED, old, 
                mapped);
    }

    public boolean isIsotopic() {
        return isotopic;
    }

    public void setIsotopic(boolean isotopic) {
        boolean old = isIsotopic();
        this.isotopic = isotopic;
        this.propertyChangeSupport.firePropertyChange(PROPERTY_KEY_ISOTOPIC, old, 
                isotopic);
    }

    public boolean isRadical() {
        return radical;
    }

    public void setRadical(boolean radical) {
        boolean old = isRadical();
        this.radical = radical;
        this.propertyChangeSupport.firePropertyChange(PROPERTY_KEY_RADICAL, old, 
                radical);
    }

    public boolean isWedged() {
        return wedged;
    }

    public void setWedged(boolean wedged) {
        boolean old = isWedged();
        this.wedged = wedged;
        this.propertyChangeSupport.firePropertyChange(PROPERTY_KEY_WEDGED, old, 
                wedged);
    }

    @Override
    public String toString() {
        // With lonely and wedged on and the rest off, the text is the name followed by " [ lonely
        // wedged ]".
        StringBuffer buffer = new StringBuffer(getName());
        buffer.append(" [ ");
        buffer.append(lonely?"lonely ":"");
        buffer.append(charged?"charged ":"");
        buffer.append(mapped?"mapped ":"");
        buffer.append(isotopic?"isotopic ":"");
        buffer.append(radical?"radical ":"");
        buffer.append(wedged?"wedged ":"");
        buffer.append("]");
        return buffer.toString();
    }

    @Override
    public CheckerConfigurationItem cloneItem() {
        // Copying through the setters fires events, but only on the new item's own support, which
        // has no listeners yet.
        ExplicitHydrogenCheckerItem result = new ExplicitHydrogenCheckerItem(name, description, help, icon, checkerClassName, editorClassName);
        result.setCharged(charged);
        result.setIsotopic(isotopic);
        result.setLonely(lonely);
        result.setMapped(mapped);
        result.setRadical(radical);
        result.setWedged(wedged);
        return result;
    }

    @Override
    public boolean isMatching(StructureChecker checker) {
        // All six pairs must agree. A single differing flag, such as a checker not searching
        // radicals while radical is true, gives false.
        if (super.isMatching(checker) && checker instanceof ExplicitHydrogenChecker) {
            return ((ExplicitHydrogenChecker)checker).isSearchCharged() == isCharged() && ((ExplicitHydrogenChecker)checker).isSearchIsotopic() == isIsotopic() 
            && ((ExplicitHydrogenChecker)checker).isSearchLonely() == isLonely() && ((ExplicitHydrogenChecker)checker).isSearchMapped() == isMapped() 
            && ((ExplicitHydrogenChecker)checker).isSearchRadical() == isRadical() && ((ExplicitHydrogenChecker)checker).isSearchWedged() == isWedged();
        }
        return false;
    }
}
