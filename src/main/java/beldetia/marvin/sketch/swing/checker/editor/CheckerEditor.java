package beldetia.marvin.sketch.swing.checker.editor;

import javax.swing.JComponent;

import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;

/**
 * Edits the settings of a checker configuration item.
 */
public interface CheckerEditor {

    /**
     * Gets the component editing the settings of the item.
     */
    JComponent getEditorComponent(CheckerConfigurationItem item);
}
