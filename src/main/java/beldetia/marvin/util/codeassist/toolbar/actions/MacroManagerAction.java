/*
 * Opens the macro management dialog through the code assist factory that the action reads from its
 * own property table.
 */
package beldetia.marvin.util.codeassist.toolbar.actions;

import beldetia.marvin.util.codeassist.CodeAssistFactory;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class MacroManagerAction extends AbstractAction implements CodeAssistAction {

    private static final long serialVersionUID = -4672519713333110825L;

    @Override
    public void actionPerformed(final ActionEvent event) {
        final CodeAssistFactory codeAssistFactory = (CodeAssistFactory)getValue("AlchemistCodeAssistFactory_Instance");
        // Nothing happens when that property was never set.
        if (codeAssistFactory != null) {
            codeAssistFactory.showManageMacrosDialog();
        }
    }

}
