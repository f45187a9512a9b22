/*
 * Edits a table cell in a scrolling text area. isCellEditable admits only double clicks on a
 * record row that the info provider accepts. getTableCellEditorComponent then loads the cell's
 * text into the area, and getCellEditorValue returns the edited text.
 */
package beldetia.marvin.view.swing.modules;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellEditor;

import beldetia.marvin.view.MDocStorage;

/**
 * Edits a text field of a record in the spreadsheet view. Editing starts with
 * a double click on a field the info provider tells editable.
 */
class TextCellEditor extends AbstractCellEditor implements TableCellEditor {

    private static final long serialVersionUID = -6204880573357380951L;

    /**
     * Tells whether a field may be edited.
     */
    interface InfoProvider {
        /**
         * @param recIndex the record
         * @param col      the column in the table part of the editor
         */
        boolean isFieldEditableIn(int recIndex, int col);
    }

    private final MDocStorage docStorage;
    private final JTextArea textArea = new JTextArea();
    private final JScrollPane scrollPane = new JScrollPane(textArea);
    /**
     * While this is null, every field of every record row can be edited.
     */
    private InfoProvider infoProvider;

    TextCellEditor(MDocStorage docStorage) {
        this.docStorage = docStorage;
        scrollPane.setBorder(null);
    }

    public void setInfoProvider(InfoProvider infoProvider) {
        this.infoProvider = infoProvider;
    }

    public void setLineWrap(boolean wrap) {
        textArea.setLineWrap(wrap);
        // The word-wrap style follows line wrap, so wrapped lines break between words rather than
        // inside them.
        textArea.setWrapStyleWord(wrap);
    }

    public boolean getLineWrap() {
        return textArea.getLineWrap();
    }

    public void setFont(Font font) {
        textArea.setFont(font);
    }

    public boolean isCellEditable(EventObject e) {
        if (!(e instanceof MouseEvent)) {
            return false;
        }
        MouseEvent me = (MouseEvent) e;
        // Keyboard events and single clicks never start editing, and the source must be the table
        // so the clicked cell can be found.
        if (me.getClickCount() < 2 || !(me.getSource() instanceof JTable)) {
            return false;
        }
        JTable table = (JTable) me.getSource();
        int row = table.rowAtPoint(me.getPoint());
        int col = table.columnAtPoint(me.getPoint());
        // A point outside any cell gives -1; rows at or past the storage size have no record
        // behind them.
        if (row < 0 || col < 0 || row >= docStorage.getSize()) {
            return false;
        }
        return infoProvider == null
            || infoProvider.isFieldEditableIn(row, table.convertColumnIndexToModel(col));
    }

    public Object getCellEditorValue() {
        return textArea.getText();
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
                                                 int row, int column) {
        textArea.setText(value != null ? value.toString() : "");
        // Moving the caret to the start shows the top of a long text first.
        textArea.setCaretPosition(0);
        return scrollPane;
    }
}
