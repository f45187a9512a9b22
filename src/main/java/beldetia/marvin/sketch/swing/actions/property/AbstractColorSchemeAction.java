/*
 * Base for actions that each stand for one named color scheme. The name is resolved once to its
 * index in the display options' scheme list. Selection compares names with the panel's current
 * scheme, while applying the scheme passes the index.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public abstract class AbstractColorSchemeAction extends AbstractPropertyAction {

    private static final String COLOR_SCHEME = "colorScheme";

    private String scheme;
    private int schemeID;

    public AbstractColorSchemeAction(SketchPanel panel, String scheme) {
        super(panel, COLOR_SCHEME);
        init(scheme);
        propertyChanged();
    }

    public AbstractColorSchemeAction(String scheme) {
        super(COLOR_SCHEME);
        init(scheme);
    }

    private void init(String scheme) {
        this.scheme = scheme;
        // Resolving the name here makes construction fail with IllegalArgumentException when the
        // name is not in the list.
        schemeID = getSchemeID(scheme);
        AbstractExtendedAction.setRadio(this, false);
    }

    private static int getSchemeID(String scheme) {
        // The search is linear and returns the first matching position, so a name found at
        // position 2 gives ID 2.
        for (int i = 0; i < DispOptConsts.COLOR_SCHEMES.length; i++) {
            if (DispOptConsts.COLOR_SCHEMES[i].equals(scheme)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Unknown color scheme: " + scheme);
    }

    protected void propertyChanged() {
        AbstractExtendedAction.setSelected(this, isSchemeSelected());
    }

    private boolean isSchemeSelected() {
        return scheme.equals(getPanel().getColorScheme());
    }

    public void actionPerformed(ActionEvent e) {
        // No panel call is made when this scheme is already active, so choosing it again does
        // nothing.
        if (!isSchemeSelected()) {
            getPanel().doSetColorScheme(schemeID);
        }
    }

}
