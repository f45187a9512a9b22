/*
 * Forwards to the panel's doDocumentSettings. Without a panel, firing does nothing, and the
 * default constructor leaves the action disabled.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

public class DocumentSettingsAction extends AbstractSketchAction {

    
    public DocumentSettingsAction() {
    }


    public DocumentSettingsAction(SketchPanel panel) {
        super(panel);
    }


    public void actionPerformed(ActionEvent e) {
        if (getPanel() != null) {
            getPanel().doDocumentSettings();
        }
    }

}
