/*
 * Table cell editor that edits values as multi-line, word-wrapped text in a scrolled text area
 * instead of a single-line field. It replaces DefaultCellEditor's component and delegate, so the
 * text area takes the cell value as text and returns its text on commit.
 */
package beldetia.alchemist.utils;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * The new CellEditor class for text which can be multi line and the appear in a
 * TextArea with scrollbars.
 */
public class ScrollableCellEditor extends DefaultCellEditor {

	private static final long serialVersionUID = -6001312178682303639L;
	private static Font VALUE_FONT = new Font("MS Sans Serif", Font.PLAIN, 12);
	private JTextArea textArea;
	private JScrollPane scrollPane;

	/**
	 * Constructs a new editing cell.
	 */
	public ScrollableCellEditor() {
		super(new JTextField());
		textArea = new JTextArea();
		textArea.setFont(VALUE_FONT);
		// Invoking "stopEditing" on the text area, through any key bound to it in its input map,
		// commits the edit.
		textArea.getActionMap().put("stopEditing", new AbstractAction("stopEditing") {
			
			private static final long serialVersionUID = 955799096918931771L;

			public void actionPerformed(ActionEvent e) {
				stopCellEditing();
			}
		});

		scrollPane = new JScrollPane(textArea);
		textArea.setWrapStyleWord(true);
		textArea.setLineWrap(true);

		// The JTextField given to super is not shown. The scroll pane and this delegate take over
		// display and value exchange.
		editorComponent = scrollPane;
		delegate = new DefaultCellEditor.EditorDelegate() {
			
			private static final long serialVersionUID = -5393029065355998792L;

			public void setValue(Object value) {
				textArea.setText((value != null) ? value.toString() : "");
			}

			public Object getCellEditorValue() {
				return textArea.getText();
			}
		};
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {

		((JScrollPane) editorComponent).setSize(table.getColumn(table.getColumnName(column)).getWidth(), 100);
		table.setRowHeight(row, 100);

		return super.getTableCellEditorComponent(table, value, isSelected, row, column);
	}

}
