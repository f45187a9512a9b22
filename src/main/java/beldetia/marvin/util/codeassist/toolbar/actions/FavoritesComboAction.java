/*
 * Gives the toolbar a component rather than reacting to clicks: the code assist factory, read from
 * the action's own property table, supplies its favorites combo box.
 */
package beldetia.marvin.util.codeassist.toolbar.actions;

import beldetia.marvin.uif.action.ComponentProvider;
import beldetia.marvin.util.codeassist.CodeAssistFactory;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

public class FavoritesComboAction extends AbstractAction
        implements CodeAssistAction, ComponentProvider.ToolBarItemProvider {

    private static final long serialVersionUID = 8713932077080605855L;

    @Override
    public JComponent getToolBarItem() {
        final CodeAssistFactory codeAssistFactory = (CodeAssistFactory)getValue("AlchemistCodeAssistFactory_Instance");
        if (codeAssistFactory != null) {
            return codeAssistFactory.getFavoritesComboBox();
        } else {
            // With no factory stored under that key, no toolbar item exists and null is returned.
            return null;
        }
    }

    @Override
    public void actionPerformed(final ActionEvent event) {
    }
}
