package beldetia.marvin.sketch.swing.atompropertyeditor;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Chooses the editors and renderers of the atom properties in the atom
 * property editor dialog, by the key of the property. An application can
 * give its own chooser as the client property of the sketch panel named by
 * this interface.
 */
public interface PresentationChooser {

    TableCellEditor getPropertyKeyEditor(String key);

    TableCellRenderer getPropertyKeyRenderer(String key);

    TableCellEditor getPropertyValueEditor(String key);

    TableCellRenderer getPropertyValueRenderer(String key);
}
