package beldetia.marvin.sketch.swing.checker;

import javax.swing.Icon;

import beldetia.checkers.StructureChecker;

/**
 * An entry of the structure checker configuration: which checker it stands
 * for, how it is shown and which editor edits its settings.
 */
public interface CheckerConfigurationItem {

    String getId();

    String getName();

    String getDescription();

    String getHelpText();

    Icon getIcon();

    /**
     * Gets the class name of the structure checker.
     */
    String getCheckerClassName();

    /**
     * Gets the class name of the editor of the settings, null for the default.
     */
    String getEditorClassName();

    /**
     * Creates a copy of the item.
     */
    CheckerConfigurationItem cloneItem();

    /**
     * Tells whether the given checker is the checker of this item.
     */
    boolean isMatching(StructureChecker checker);
}
