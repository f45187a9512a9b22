/*
 * Action with the key "source" and a label from the resource bundle; when triggered, it asks the
 * given MolPanel to run its source operation.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class SourceAction extends MAction {
    private MolPanel molPanel;

    public SourceAction(ResourceBundle bundle, MolPanel molPanel) {
        super("source", bundle.getString("source"));
        this.molPanel = molPanel;
    }

    @Override
    protected void doAction(ActionEvent event) {
        molPanel.doSource();
    }
}
