/*
 * Inserts a piece of text through the code assist factory read from the action's properties;
 * subclasses supply the text by implementing getText, which is asked for each time the action
 * fires with a factory present.
 */
package beldetia.marvin.util.codeassist.toolbar.actions;

import beldetia.marvin.util.codeassist.CodeAssistFactory;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public abstract class InsertTextAction extends AbstractAction implements CodeAssistAction {

    private static final long serialVersionUID = -3875299054881410338L;

    @Override
    public void actionPerformed(final ActionEvent event) {
        final CodeAssistFactory codeAssistFactory = (CodeAssistFactory)getValue("AlchemistCodeAssistFactory_Instance");
        if (codeAssistFactory != null) {
            codeAssistFactory.insertText(getText());
        }
    }
    
    /**
     * The returned string is passed unchanged to the factory's insertText.
     */
    protected abstract String getText();

}
