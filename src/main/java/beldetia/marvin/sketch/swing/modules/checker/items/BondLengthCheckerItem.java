/*
 * Configures the bond length checker under the fixed id "BondLengthChecker" with two switches, one
 * for too short bonds and one for too long bonds, both on by default. The setters fire "short" and
 * "long" changes through the inherited support. isMatching pairs isLong with the checker's
 * too-long detection and isShort with its too-short detection. An item therefore matches only a
 * BondLengthChecker of the configured class whose two switches both agree with the item's.
 */
package beldetia.marvin.sketch.swing.modules.checker.items;

import beldetia.checkers.BondLengthChecker;
import beldetia.checkers.StructureChecker;
import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;

import javax.swing.Icon;

public class BondLengthCheckerItem extends DefaultCheckerItem {

    public static final String PROPERTY_KEY_SHORT = "short";

    public static final String PROPERTY_KEY_LONG = "long";

    private boolean shortbond = true;
    private boolean longbond = true;

    public BondLengthCheckerItem(String name, 
            String description, String help, Icon icon, 
            String checkerClassName, String editorClassName) {
        super("BondLengthChecker", name, description, help, icon, checkerClassName, editorClassName);
    }

    public boolean isShort() {
        return shortbond;
    }

    public void setShort(boolean shortbond) {
        boolean old = isShort();
        this.shortbond = shortbond;
        this.propertyChangeSupport.firePropertyChange(PROPERTY_KEY_SHORT, old, 
                shortbond);
    }

    public boolean isLong() {
        return longbond;
    }

    public void setLong(boolean longbond) {
        boolean old = isLong();
        this.longbond = longbond;
        this.propertyChangeSupport.firePropertyChange(PROPERTY_KEY_LONG, old, 
                longbond);
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer(getName());
        // Each switch that is on adds its word and a space after the name; with both off, only the
        // name remains.
        buffer.append(shortbond?"short ":"");
        buffer.append(longbond?"long ":"");
        return buffer.toString();
    }

    @Override
    public CheckerConfigurationItem cloneItem() {
        BondLengthCheckerItem result = new BondLengthCheckerItem(name, description, help, icon, checkerClassName, editorClassName);
        // The fields are copied directly, so no change events fire while the copy is built.
        result.shortbond = this.shortbond;
        result.longbond = this.longbond;
        return result;
    }

    @Override
    public boolean isMatching(StructureChecker checker) {
        if (super.isMatching(checker) && checker instanceof BondLengthChecker) {
            return ((BondLengthChecker)checker).isDetectTooLongBonds() == isLong() && ((BondLengthChecker)checker).isDetectTooShortBonds() == isShort();
        }
        return false;
    }
}
