/*
 * Base for radio actions that each set one implicit-hydrogen display level on the panel. The
 * action listens to rendering, implicit-hydrogen and carbon-visibility changes because all three
 * affect its state. It is disabled when the panel disallows implicit hydrogens, or when a subclass
 * needs visible carbons and carbon visibility is off.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public abstract class AbstractImplicitHAction extends AbstractPropertyAction {

    private static final String RENDERING = "rendering";
    private static final String IMPLICIT_H = "implicitH";
    private static final String CARBON_VISIBILITY = "carbonVisibility";

    private static final String[] PROPERTIES = { RENDERING, IMPLICIT_H, CARBON_VISIBILITY };

    private String level;

    public AbstractImplicitHAction(String level) {
        super(PROPERTIES);
        init(level);
    }

    public AbstractImplicitHAction(SketchPanel panel, String level) {
        super(panel, PROPERTIES);
        init(level);
        propertyChanged();
    }

    private void init(String level) {
        this.level = level;
        AbstractExtendedAction.setRadio(this, true);
    }

    /**
     * Subclasses return true to be disabled while carbon visibility is off; by default they stay
     * enabled regardless.
     */
    protected boolean needVisibleCarbon() {
        return false;
    }

    private boolean isSelected() {
        return level.equals(getImplicitH());
    }

    private String getImplicitH() {
        String implicitH = getPanel().getImplicitH();
        // With carbon visibility off, the panel levels all and heteroterm are both reported as
        // hetero. For example, panel value all with carbons off selects the action whose level is
        // hetero.
        if (isCarbonVisible() && ("all".equals(implicitH) || "heteroterm".equals(implicitH))) {
            return "hetero";
        }
        return implicitH;
    }

    protected void propertyChanged() {
        setEnabled(getPanel().isImplicitHEnabled() && !(needVisibleCarbon() && isCarbonVisible()));
        // Reads isEnabled after setting it, so a disabled action is never shown as selected.
        AbstractExtendedAction.setSelected(this, isEnabled() && isSelected());
    }

    // true when the carbon visibility setting is "off"
    private boolean isCarbonVisible() {
        return "off".equals(getPanel().getCarbonVisibility());
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().setImplicitH(level);
    }

}
