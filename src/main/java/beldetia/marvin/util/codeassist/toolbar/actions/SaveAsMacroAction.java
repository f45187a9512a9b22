/*
 * Asks the code assist factory, found in the action's properties, to save as a macro; what gets
 * saved is decided by the factory.
 */
package beldetia.marvin.util.codeassist.toolbar.actions;

import beldetia.marvin.util.codeassist.CodeAssistFactory;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class SaveAsMacroAction extends AbstractAction implements CodeAssistAction {

    private static final long serialVersionUID = 4299080567263646628L;

    @Override
    public void actionPerformed(final ActionEvent event) {
        final CodeAssistFactory codeAssistFactory = (CodeAssistFactory)getValue("AlchemistCodeAssistFactory_Instance");
        // A null factory means the action does nothing.
        if (codeAssistFactory != null) {
            codeAssistFactory.saveAsMacro();
        }
    }

}
