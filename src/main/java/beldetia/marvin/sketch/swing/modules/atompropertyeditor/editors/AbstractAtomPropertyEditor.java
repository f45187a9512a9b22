/*
 * Base for cell editors that edit through a custom Swing component and render through a plain
 * label built from getUserFriendlyValue. When editing starts, it records the value, row, original
 * row height and table. It then places the subclass's getEditorComponent result in a reused
 * container and grows the row to that component's preferred height. Stopping restores the saved
 * height, and cancelling also refits the row to the rendered label. Unless a subclass overrides
 * getCellEditorValue, the edited value is the one captured at start.
 */
package beldetia.marvin.sketch.swing.modules.atompropertyeditor.editors;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * A default implmentation of a TableCellEditor and TableCellRenderer where rendered value is just a label and value can be edited
 * 
 */
public abstract class AbstractAtomPropertyEditor extends AbstractCellEditor implements TableCellRenderer, TableCellEditor {

	private static final long serialVersionUID = -3865088547502027109L;

	/**
	 * Static, so all subclasses and instances paint through one shared label renderer.
	 */
	protected final static DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();

	/**
	 * Captured when editing starts and returned by getCellEditorValue unless a subclass overrides
	 * it.
	 */
	protected Object value = null;

	/**
	 * row, rowHeight and table are set only by getTableCellEditorComponent, so stopCellEditing and
	 * cancelCellEditing expect an edit to have begun.
	 */
	protected int row = -1;

	protected int rowHeight = -1;

	protected JTable table = null;

	protected JPanel container = null;

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		return renderer.getTableCellRendererComponent(table, getUserFriendlyValue(value), isSelected, hasFocus, row, column);
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		this.value = value;
		rowHeight = table.getRowHeight(row);
		this.row = row;
		this.table = table;
		final Component editor = getEditorComponent(value);
		// The editor is hidden until a later event-queue turn, so it shows only after the table
		// has placed the container in the cell.
		editor.setVisible(false);
		// The container is reused across edits, so the previous cell's component must be removed
		// first.
		getContainer().removeAll();
		getContainer().add(editor, BorderLayout.CENTER);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				editor.setVisible(true);
			}
		});
		// For example, a three-checkbox panel is taller than a default row, so the row grows while
		// editing.
		this.table.setRowHeight(this.row, editor.getPreferredSize().height);
		return getContainer();
	}

	protected JPanel getContainer() {
		if (container == null) {
			container = new JPanel(new BorderLayout());
			container.setOpaque(false);
		}
		return container;
	}

	public Object getCellEditorValue() {
		return value;
	}

	protected String getUserFriendlyValue(Object value) {
		return value == null ? "" : value.toString();
	}

	@Override
	public void cancelCellEditing() {
		table.setRowHeight(row, rowHeight);
		// After restoring the saved height, the row is resized to the label renderer's preferred
		// height for the captured value.
		table.setRowHeight(row, getTableCellRendererComponent(table, value, true, true, row, 0).getPreferredSize().height);
		super.cancelCellEditing();

	}

	@Override
	public boolean stopCellEditing() {
		table.setRowHeight(row, rowHeight);
		return super.stopCellEditing();
	}

	protected abstract Component getEditorComponent(Object value);

	/**
	 * Any mouse click, even a single one, starts editing; keyboard and other events always do.
	 */
	public boolean isCellEditable(EventObject object) {
		if (object instanceof MouseEvent) {
			return ((MouseEvent) object).getClickCount() >= 1;
		} else {
			return true;
		}
	}

}
