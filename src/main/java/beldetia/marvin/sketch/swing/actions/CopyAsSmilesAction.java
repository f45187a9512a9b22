/*
 * Clipboard action that forwards to the panel's doCopySMILES. When no panel is attached the call
 * is skipped and nothing is copied.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

public class CopyAsSmilesAction extends AbstractClipboardAction {

    public CopyAsSmilesAction() {
    }

    public CopyAsSmilesAction(SketchPanel panel) {
        super(panel);
    }

    public void actionPerformed(ActionEvent e) {
        if (getPanel() != null) {
            getPanel().doCopySMILES();    
        }
    }

}
