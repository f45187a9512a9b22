/*
 * Clipboard action that forwards to the panel's doCopy. It does nothing when no panel is attached,
 * including for a default-constructed instance.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

public class CopyAction extends AbstractClipboardAction {

    public CopyAction(SketchPanel panel) {
        super(panel);
    }


    public CopyAction() {
    }


    public void actionPerformed(ActionEvent e) {
        if (getPanel() != null) {
            getPanel().doCopy();    
        }
    }
}
