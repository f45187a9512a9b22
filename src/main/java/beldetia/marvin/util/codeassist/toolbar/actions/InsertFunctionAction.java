/*
 * Opens the insert-function dialog on the code assist factory stored among the action's
 * properties, so the action itself keeps no state.
 */
package beldetia.marvin.util.codeassist.toolbar.actions;

import beldetia.marvin.util.codeassist.CodeAssistFactory;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class InsertFunctionAction extends AbstractAction implements CodeAssistAction {
    
    private static final long serialVersionUID = -4559422136018909278L;

    @Override
    public void actionPerformed(final ActionEvent event) {
        final CodeAssistFactory codeAssistFactory = (CodeAssistFactory)getValue("AlchemistCodeAssistFactory_Instance");
        // A missing factory makes the action a no-op rather than a failure.
        if (codeAssistFactory != null) {
            codeAssistFactory.showInsertFunctionDialog();
        }
    }

}
