package beldetia.marvin.sketch.swing.modules.checker;

import java.util.HashMap;
import java.util.Map;

import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;
import beldetia.marvin.sketch.swing.checker.editor.CheckerEditor;
import beldetia.marvin.sketch.swing.modules.checker.editors.DefaultCheckerEditor;

/**
 * Gives the editor of a checker configuration item: an instance of the
 * editor class named by the item, one instance per class.
 */
public final class CheckerEditorInstanceProvider {

    private static final Map<String, CheckerEditor> EDITORS = new HashMap<String, CheckerEditor>();
    private static CheckerEditor defaultEditor = null;

    private CheckerEditorInstanceProvider() {
    }

    /**
     * Gets the editor of the item, or null if the item names no editor or its
     * editor cannot be created.
     */
    public static synchronized CheckerEditor getEditor(CheckerConfigurationItem item) {
        String className = item.getEditorClassName();
        if (className == null) {
            return null;
        }
        CheckerEditor editor = EDITORS.get(className);
        if (editor == null) {
            try {
                editor = (CheckerEditor) Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                System.err.println("Cannot create checker editor " + className + ": " + e);
                return null;
            }
            EDITORS.put(className, editor);
        }
        return editor;
    }

    /**
     * Gets the editor of the items which name no editor of their own.
     */
    public static synchronized CheckerEditor getDefaultEditor() {
        if (defaultEditor == null) {
            defaultEditor = new DefaultCheckerEditor();
        }
        return defaultEditor;
    }
}
