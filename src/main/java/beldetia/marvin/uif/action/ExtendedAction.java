package beldetia.marvin.uif.action;

import javax.swing.Action;

/**
 * An action that may use the extended keys of the framework: "Selected" and "Radio" for toggle
 * actions, "DisplayedMnemonicIndex", "LargeIcon", "NamePattern", "HelpID" and "Visible".
 */
public interface ExtendedAction extends Action {
}
