package beldetia.marvin.util.codeassist.toolbar.actions;

/**
 * Marks the actions of a code assist tool bar: each is handed the
 * {@link beldetia.marvin.util.codeassist.CodeAssistFactory CodeAssistFactory} of its text pane
 * under the key {@link beldetia.marvin.util.codeassist.CodeAssistFactory#PROPERTY_KEY_FACTORY_INSTANCE}.
 */
public interface CodeAssistAction {
}
