/*
 * Opens the favorites management dialog when triggered, handing all the work to the code assist
 * factory held in the action's property table.
 */
package beldetia.marvin.util.codeassist.toolbar.actions;

import beldetia.marvin.util.codeassist.CodeAssistFactory;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class FavoritesManagerAction extends AbstractAction implements CodeAssistAction {

    private static final long serialVersionUID = -1074056948817585322L;

    @Override
    public void actionPerformed(final ActionEvent event) {
        final CodeAssistFactory codeAssistFactory = (CodeAssistFactory)getValue("AlchemistCodeAssistFactory_Instance");
        // If no factory was put under this key, the event is silently ignored.
        if (codeAssistFactory != null) {
            codeAssistFactory.showManageFavoritesDialog();
        }
    }

}
