/*
 * Configures the ring strain checker with three switches, for trans double bonds, cumulated double
 * bonds and triple bonds, all on by default. The setters fire changes under the three keys, and
 * toString appends the names of the switches that are on. isMatching accepts a
 * RingStrainErrorChecker of the configured class only when all three of its detect flags equal the
 * item's.
 */
package beldetia.marvin.sketch.swing.modules.checker.items;

import beldetia.checkers.RingStrainErrorChecker;
import beldetia.checkers.StructureChecker;
import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;

import javax.swing.Icon;

public class RingStrainErrorCheckerItem extends DefaultCheckerItem {

    public static final String PROPERTY_KEY_TRANS_DOUBLE_BOND = "transDoubleBond";

    public static final String PROPERTY_KEY_CUMULATED_DOUBLE_BOND = "cumulatedDoubleBond";

    public static final String PROPERTY_KEY_TRIPLE_BOND = "tripleBond";

    private boolean transDoubleBond = true;
    private boolean cumulatedDoubleBond = true;
    private boolean tripleBond = true;

    /**
     * Uses the fixed id "RingStrainErrorChecker".
     */
    public RingStrainErrorCheckerItem(String name, String description,
            String help, Icon icon, String checkerClassName,
            String editorClassName) {
        super("RingStrainErrorChecker", name, description, help, icon, checkerClassName, editorClassName);
    }

    /**
     * Lets the caller choose the id, while the switches keep their defaults.
     */
    public RingStrainErrorCheckerItem(String id, String name,
            String description, String help, Icon icon,
            String checkerClassName, String editorClassName) {
        super(id, name, description, help, icon, checkerClassName, editorClassName);
    }

    public void setTransDoubleBond(boolean transDoubleBond) {
        boolean old = isTransDoubleBond();
        this.transDoubleBond = transDoubleBond;
        this.propertyChangeSupport.firePropertyChange(PROPERTY_KEY_TRANS_DOUBLE_BOND, old, 
                transDoubleBond);
    }

    public boolean isTransDoubleBond() {
        return transDoubleBond;
    }

    public void setCumulatedDoubleBond(boolean cumulatedDoubleBond) {
        boolean old = isCumulatedDoubleBond();
        this.cumulatedDoubleBond = cumulatedDoubleBond;
        this.propertyChangeSupport.firePropertyChange(PROPERTY_KEY_CUMULATED_DOUBLE_BOND, old, 
                cumulatedDoubleBond);
    }

    public boolean isCumulatedDoubleBond() {
        return cumulatedDoubleBond;
    }

    public void setTripleBond(boolean tripleBond) {
        boolean old = isTripleBond();
        this.tripleBond = tripleBond;
        this.propertyChangeSupport.firePropertyChange(PROPERTY_KEY_TRIPLE_BOND, old, 
                tripleBond);
    }

    public boolean isTripleBond() {
        return tripleBond;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer(getName());
        // Each switch that is on adds its key word and a space after the name; for example, with
        // only tripleBond on, the name is followed by "tripleBond ".
        buffer.append(transDoubleBond?"transDoubleBond ":"");
        buffer.append(cumulatedDoubleBond?"cumulatedDoubleBond ":"");
        buffer.append(tripleBond?"tripleBond ":"");
        return buffer.toString();
    }

    @Override
    public CheckerConfigurationItem cloneItem() {
        // The copy is built with the fixed-id constructor, so an item made with a custom id yields
        // a copy whose id is "RingStrainErrorChecker", and its class is always
        // RingStrainErrorCheckerItem. The three switches are then assigned directly, so no events
        // fire.
        RingStrainErrorCheckerItem result = new RingStrainErrorCheckerItem(name, description, help, icon, checkerClassName, editorClassName);
        result.transDoubleBond = this.transDoubleBond;
        result.cumulatedDoubleBond = this.cumulatedDoubleBond;
        result.tripleBond = this.tripleBond;
        return result;
    }

    @Override
    public boolean isMatching(StructureChecker checker) {
        if (super.isMatching(checker) && checker instanceof RingStrainErrorChecker) {
            // A checker that detects trans and cumulated double bonds but not triple bonds matches
            // only an item with tripleBond false and the other two switches true.
            return ((RingStrainErrorChecker)checker).isDetectTransDoubleBonds() == isTransDoubleBond() && ((RingStrainErrorChecker)checker).isDetectCumulatedDoubleBonds() == isCumulatedDoubleBond()
            && ((RingStrainErrorChecker)checker).isDetectTripleBonds() == isTripleBond();
        }
        return false;
    }
}
