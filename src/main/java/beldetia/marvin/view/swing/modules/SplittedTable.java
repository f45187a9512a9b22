/*
 * Shows one TableModel as several side-by-side JTables, each a column range of the model in its
 * own scroll pane inside one panel, so the leading parts stay in place while the last part scrolls
 * sideways. Each part's SplittedTableModel maps its local column indices onto the main model by
 * adding the part's start column, which comes from splitColumns. Listeners set up in the
 * constructor keep row heights, vertical scroll positions and pane x positions in step across
 * parts. Widening a column in a non-last part takes the same width from the last pane. Most public
 * methods either call every part in turn or turn a global column into a part and local column
 * through getPartIndex and getStartColumn.
 */
package beldetia.marvin.view.swing.modules;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Table for the spreadsheet.
 * The table is optionally splitted into separate parts so,
 * some part will always be visible while other parts are scrollable.
 */
public class SplittedTable {
    /**
     * MyPanel reports its sizes from the scroll panes, so tables and scrollPanes must be filled
     * before the panel is laid out or measured.
     */
    private JPanel mainPanel = new MyPanel();
    //The model of whole table
    private TableModel mainTableModel;
    // the ith element simbolizes the end column of ith part
    private int[] splitColumns;
    /**
     * One table per part, splitColumns.length + 1 of them; the last entry is the part that scrolls
     * horizontally.
     */
    private ResizableTable[] tables;
    /**
     * Parallel to tables by index; setJScrollPane can replace the last element after construction.
     */
    private JScrollPane[] scrollPanes;

    /**
     * Construct SplittedTable for the spreadsheet with the given TableModel.
     * @param mainTableModel the TableModel to represent in the splitted parts.
     * @param splitColumns is array of column numbers to splitten on.
     */
    public SplittedTable(TableModel mainTableModel, int[] splitColumns) {
        this.mainTableModel = mainTableModel;
        this.splitColumns = new int[splitColumns.length];
        // The values are copied, so a later change to the caller's array does not move the part
        // boundaries.
        System.arraycopy(splitColumns, 0, this.splitColumns, 0, splitColumns.length);
        // n split columns give n + 1 parts; for example {2, 5} gives columns 0-1, 2-4 and 5 to the
        // end of the model.
        tables = new ResizableTable[splitColumns.length + 1];
        scrollPanes = new JScrollPane[splitColumns.length + 1];

        // initialize tables and scroll panes
        for (int i = 0; i < tables.length; ++i) {
            // create the splitted table model
            SplittedTableModel model = new SplittedTableModel(i);
            // MyScrollPane's constructor reads tables[i], so the table must be stored before its
            // scroll pane is created on the next step.
            tables[i] = new ResizableTable(model);

            //create the scroll pane, and set its location
            scrollPanes[i] = new MyScrollPane(i);
            // The x position is the sum of the widths of the earlier panes; the resize listener
            // below recomputes it later.
            scrollPanes[i].setLocation(new Point(getTableX(i), 0));

            // reset location of all the tables after the ith one if components resized  
            final int finali = i;
            // When one part's table changes size, every pane to its right is moved so the panes
            // stay next to each other.
            tables[i].addComponentListener(new ComponentAdapter() {
                public void componentResized(ComponentEvent e) {
                    for (int j = finali + 1; j < tables.length; ++j) {
                        scrollPanes[j].setLocation(new Point(getTableX(j), 0));
                    }
                }
            });

            // set row height for all the tables
            // when this changed in the ith table are synch
            tables[i].addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent e) {
                    // setRowHeight on the other tables fires their own listeners in turn, but a
                    // property change whose old and new values are equal is not fired, so this
                    // chain ends once all tables have the same height.
                    if (e.getPropertyName().equals("rowHeight")) {
                        int newRowHeight = ((Integer)e.getNewValue()).intValue();
                        for (int j = 0; j < tables.length; ++j) {
                            if (j != finali) tables[j].setRowHeight(newRowHeight);
                        }
                    }
                }
            });

            //handle resizing of columns by dragging a divider
            handleResizeByDraggingInFixedPart(i);
        }

        // With exactly two parts, the fixed part sits WEST at its preferred width and the
        // scrolling part fills the CENTER; any other part count, including one part, uses
        // GridBagLayout.
        if (tables.length == 2) {
            addTablesWithBorderLayout();
        } else {
            addTablesWithGridBagLayout();
        }
    }

    //listens to changes in width of the columns of the ith part
    //the ith scroll pane grows by the change and the last one shrinks by the same amount
    //if the last scroll pane would get below its minimum width, the old column width is restored
    private void handleResizeByDraggingInFixedPart(final int i) {
        // handle resizing by draging a divider
        if (i == tables.length - 1) return;
        // Listeners are attached only to the columns this part has at construction time; columns
        // added later are not watched.
        TableColumnModel tableColumnModel = tables[i].getColumnModel();
        for (int k = 0; k < tableColumnModel.getColumnCount(); ++k) {
            final TableColumn tc = tableColumnModel.getColumn(k);
            tc.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(java.beans.PropertyChangeEvent e) {
                    if (e.getPropertyName().equals("width")) {
                        final int newValue = ((Integer)e.getNewValue()).intValue();
                        final int oldValue = ((Integer)e.getOldValue()).intValue();
                        // diff is positive when the column was widened and negative when it was
                        // narrowed.
                        final int diff = newValue - oldValue;
                        final int lastTableIndex = tables.length - 1;
                        JScrollPane jScrollPaneLast = scrollPanes[lastTableIndex];
                        Dimension dimLast = jScrollPaneLast.getSize();
                        Dimension dimI = scrollPanes[i].getSize();
                        dimI.width += diff;
                        // Pane i changes by diff and the last pane by minus diff, so the total
                        // stays the same; for example, widening by 20 makes pane i 20 wider and
                        // the last pane 20 narrower.
                        dimLast.width -= diff;
                        jScrollPaneLast.setSize(dimLast);
                        scrollPanes[i].setSize(dimI);
                        // Resetting the column width fires another width event with the opposite
                        // diff, which gives the last pane its width back; that second event makes
                        // the last pane wider, so it does not trigger this reset again.
                        if (oldValue != newValue && dimLast.width < jScrollPaneLast.getMinimumSize().width) {
                            // set back the old size
                            tc.setWidth(oldValue);
                        } else {
                            // Panes to the right of part i are repainted after the sizes change.
                            for (int l = i + 1; l < tables.length; ++l) {
                                scrollPanes[l].repaint();
                            }
                        }
                    }
                }
            });
        }
    }

    private void addTablesWithBorderLayout() {
        mainPanel.setLayout(new BorderLayout());
        mainPanel.add(scrollPanes[0], BorderLayout.WEST);
        mainPanel.add(scrollPanes[1], BorderLayout.CENTER);
    }

    private void addTablesWithGridBagLayout() {
        // GridBag puts the parts in a single row, one cell each, filling the cell both ways and
        // sharing all extra height.
        GridBagLayout layout = new GridBagLayout();
        mainPanel.setLayout(layout);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weighty = 1;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.fill = GridBagConstraints.BOTH;
        for (int i = 0; i < tables.length; ++i) {
            // Extra width is shared in proportion to column counts; for example, parts of 2 and 8
            // columns receive 20% and 80% of the spare width.
            gbc.weightx = tables[i].getColumnCount();
            layout.setConstraints(mainPanel.add(scrollPanes[i]), gbc);
            gbc.gridx++;
        }
    }

    /**
     * The match is by identity; the result is -1 when the table is not one of this object's parts.
     */
    public int getPartIndex(JTable table) {
        for (int i = 0; i < tables.length; ++i) {
            if (tables[i] == table) {
                return i;
            }
        }
        return -1;
    }

    //Searches the part containing the given column
    public int getPartIndex(int col) {
        // Assumes splitColumns is ascending; with {2, 5}, column 3 fails 3 < 2 and passes 3 < 5,
        // so it is in part 1, while column 7 fails both and falls through to part 2.
        for (int i = 0; i < splitColumns.length; ++i) {
            if (col < splitColumns[i]) {
                return i;
            }
        }
        return splitColumns.length;
    }

    //Returns starting column number of the given part
    public int getStartColumn(int partIndex) {
        // Part 0 starts at column 0 and part k starts at splitColumns[k - 1]; with {2, 5}, part 2
        // starts at column 5.
        return partIndex != 0 ? splitColumns[partIndex - 1] : 0;
    }

    public JComponent getJComponent() {
        return mainPanel;
    }

    /**
     * Returns the ResizableTable that displays data in the last part
     */
    public ResizableTable getLastTable() {
        return tables[tables.length - 1];
    }

    //Returns the x position of the part of the given partIndex
    public int getTableX(int partIndex) {
        int x = 0;
        for (int i = 0; i < partIndex; ++i) {
            // Uses the panes' current widths; for example, panes 100 and 150 wide put part 2 at x
            // = 250.
            x += scrollPanes[i].getWidth();
        }
        return x;
    }

    public int getLastTableX() {
        return getTableX(tables.length - 1);
    }

    public int getPartCount() {
        return tables.length;
    }

    public ResizableTable getPart(int index){
        return tables[index];
    }

    // Returns the TableColumn for the column. 
    TableColumn getColumn(int col) {
        int partIndex = getPartIndex(col);
        // Converts a global column to a local one; with {2, 5}, column 6 becomes column 1 of part
        // 2.
        return tables[partIndex].getColumnModel().getColumn(col - getStartColumn(partIndex));
    }

    //Notifies the affected parts about the change in the data.
    void fireTableChanged(TableModelEvent e) {
        final int firstRow = e.getFirstRow();
        final int lastRow = e.getLastRow();
        final int col = e.getColumn();
        final int type = e.getType();
        // An ALL_COLUMNS event is sent to every part with the column left as ALL_COLUMNS; any
        // other event goes only to the part that owns the column, with the column shifted to that
        // part's local index.
        if (col == TableModelEvent.ALL_COLUMNS) {
            for (int partIndex = 0; partIndex < tables.length; ++partIndex) {
                AbstractTableModel model = (AbstractTableModel)tables[partIndex].getModel();
                model.fireTableChanged(new TableModelEvent(model, firstRow, lastRow, col, type));
            }
        } else {
            int partIndex = getPartIndex(col);
            AbstractTableModel model = (AbstractTableModel)tables[partIndex].getModel();
            int startColumn = getStartColumn(partIndex);
            model.fireTableChanged(new TableModelEvent(model, firstRow, lastRow, col - startColumn, type));
        }
    }

    public int getRowCount() {
        return mainTableModel.getRowCount();
    }

    /**  
     * Returns the total number of columns of the model.  
     */
    public int getColumnCount() {
        return mainTableModel.getColumnCount();
    }

    //set/get row heights
    public int getRowHeight() {
        // Reading part 0 is enough, because the rowHeight listeners keep all parts at the same
        // height.
        return tables[0].getRowHeight();
    }

    public void setRowHeight(int rowHeight) {
        for (int i = 0; i < tables.length; ++i) {
            tables[i].setRowHeight(rowHeight);
        }
    }

    public int getPreferredHorizontalScrollUnitIncrement() {
        // Horizontal scrolling happens in the last part only, so its increment is used.
        return getLastTable().getPreferredHorizontalScrollUnitIncrement();
    }

    public void setAutoResizeMode(int mode) {
        for (int i = 0; i < tables.length; ++i) {
            tables[i].setAutoResizeMode(mode);
        }
    }

    public void setRowSelectionAllowed(boolean value) {
        for (int i = 0; i < tables.length; ++i) {
            tables[i].setRowSelectionAllowed(value);
        }
    }

    public void setColumnSelectionAllowed(boolean value) {
        for (int i = 0; i < tables.length; ++i) {
            tables[i].setColumnSelectionAllowed(value);
        }
    }

    public void setAutoCreateColumnsFromModel(boolean value) {
        for (int i = 0; i < tables.length; ++i) {
            tables[i].setAutoCreateColumnsFromModel(value);
        }
    }

    public void addMouseListener(MouseListener listener) {
        for (int i = 0; i < tables.length; ++i) {
            tables[i].addMouseListener(listener);
        }
    }

    //Get if a table is being edited and return the edited cell
    public boolean isEditing() {
        for (int i = 0; i < tables.length; ++i) {
            if (tables[i].isEditing()) {
                return true;
            }
        }
        return false;
    }

    public int getEditingRow() {
        for (int i = 0; i < tables.length; ++i) {
            int row = tables[i].getEditingRow();
            // Every part shows the same rows, so the first part that is editing gives the row
            // directly.
            if (row >= 0) {
                return row;
            }
        }
        return -1;
    }

    public int getEditingColumn() {
        // index adds up the column counts of the parts before i, updated after each pass; with
        // parts of 2 and 3 columns, editing local column 1 in part 1 returns 3.
        for (int i = 0, index = 0; i < tables.length; index += tables[i++].getColumnCount()) {
            int col = tables[i].getEditingColumn();
            if (col >= 0) {
                return index + col;
            }
        }
        return -1;
    }

    public TableCellEditor getCellEditor() {
        for (int i = 0; i < tables.length; ++i) {
            // Returns the editor of the first part that has one, or null when no part is editing.
            TableCellEditor editor = tables[i].getCellEditor();
            if (editor != null) {
                return editor;
            }
        }
        return null;
    }

    public void setDefaultColumnWidth(int width) {
        for (int i = 0; i < tables.length; ++i) {
            tables[i].setDefaultColumnWidth(width);
        }
    }

    public Rectangle getCellRect(int rowIndex, int col, boolean includeSpacing) {
        int partIndex = getPartIndex(col);
        return tables[partIndex].getCellRect(rowIndex, col - getStartColumn(partIndex), includeSpacing);
    }

    public void setJScrollPane(JScrollPane jScrollPane) {
        int lastScrollPaneIndex = scrollPanes.length - 1;
        LayoutManager layoutManager = mainPanel.getLayout();
        // With GridBag the new pane takes over the old pane's constraints, so it keeps the same
        // cell and weight; otherwise the layout is the two-part BorderLayout, and the last pane is
        // the CENTER.
        if (layoutManager instanceof GridBagLayout) {
            GridBagLayout layout = (GridBagLayout)layoutManager;
            GridBagConstraints gbc = layout.getConstraints(scrollPanes[lastScrollPaneIndex]);
            mainPanel.remove(scrollPanes[lastScrollPaneIndex]);
            layout.setConstraints(mainPanel.add(scrollPanes[lastScrollPaneIndex] = jScrollPane), gbc);
        } else {
            mainPanel.remove(scrollPanes[lastScrollPaneIndex]);
            mainPanel.add(scrollPanes[lastScrollPaneIndex] = jScrollPane, BorderLayout.CENTER);
        }
        // The last table is told about its new pane, and the new pane gets the same scroll bar
        // policies and vertical sync listener that MyScrollPane panes get.
        getLastTable().setJScrollPane(jScrollPane);
        initJScrollPane(lastScrollPaneIndex, jScrollPane);
    }

    public void setDefaultColumnWidth(int col, int width) {
        int partIndex = getPartIndex(col);
        col -= getStartColumn(partIndex);
        tables[partIndex].setDefaultColumnWidth(col, width);
    }

    public int getPreferredColumnWidth(int col) {
        int partIndex = getPartIndex(col);
        // Reads the value that the part table keeps as its default width for that local column.
        return tables[partIndex].getDefaultColumnWidth(col - getStartColumn(partIndex));
    }

    public void setColumnFlags(int col, int flags) {
        int partIndex = getPartIndex(col);
        col -= getStartColumn(partIndex);
        tables[partIndex].setColumnFlags(col, flags);
    }

    void cancelEditing() {
        for (int i = 0; i < tables.length; ++i) {
            tables[i].cancelEditing();
        }
    }

    /**
     * Returns the first visible row.
     */
    int getTopRow() {
        // The last part is the one that shows a vertical scroll bar, so the visible rows are taken
        // from it.
        return getLastTable().getTopRow();
    }

    void setTopRow(int row) {
        getLastTable().setTopRow(row);
    }

    /**
     * Returns the last visible row.
     */
    int getBottomRow() {
        return getLastTable().getBottomRow();
    }

    void setBottomRow(int row) {
        getLastTable().setBottomRow(row);
    }

    private void initJScrollPane(final int index, JScrollPane jScrollPane) {
        // Only the last pane shows a vertical scroll bar; the others never do and follow it
        // through the adjustment listener below.
        boolean isLastScroller = index == tables.length - 1;
        jScrollPane.setVerticalScrollBarPolicy(isLastScroller ? JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED
                : JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        // With more than one part, every pane always reserves a horizontal bar row, so all
        // viewports have the same height and rows line up; a single part shows the bar only when
        // needed.
        jScrollPane.setHorizontalScrollBarPolicy(tables.length == 1 ? JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED
                : JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        if (!isLastScroller) {
            // Non-last panes get a bar that takes up space but paints nothing.
            jScrollPane.setHorizontalScrollBar(new JScrollBar(JScrollBar.HORIZONTAL) {
                public void paint(Graphics g) { /* Don't paint */ }
            });
        }
        // The scroll value is pushed to every other pane; a bar does not fire when it is set to
        // the value it already has, so the mutual updates stop after one round.
        jScrollPane.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() {
            public void adjustmentValueChanged(AdjustmentEvent e) {
                int value = e.getValue();
                for (int i = 0; i < tables.length; ++i) {
                    if (i != index) {
                        scrollPanes[i].getVerticalScrollBar().setValue(value);
                    }
                }
            }
        });
    }

    JScrollPane createLastScrollPane() {
        // Builds a pane for the last part that is already configured through the MyScrollPane
        // constructor, for use with setJScrollPane.
        return new MyScrollPane(tables.length - 1);
    }

    private class MyScrollPane extends JScrollPane {
        private int index;

        MyScrollPane(int i) {
            super(tables[i]);
            index = i;
            initJScrollPane(index, this);
        }

        public Dimension getPreferredSize() {
            // A fixed part asks for exactly its table's size plus the pane's border insets, so its
            // viewport is not wider than its columns.
            if (index != tables.length - 1) {
                Dimension preferredSize = tables[index].getPreferredSize();
                Insets insets = getInsets();
                preferredSize.width += (insets.left + insets.right);
                preferredSize.height += (insets.top + insets.bottom);
                return preferredSize;
            }
            return super.getPreferredSize();
        }

        public JScrollBar createVerticalScrollBar() {
            return new JScrollBar(JScrollBar.VERTICAL) {
                public int getUnitIncrement(int direction) {
                    // One arrow step scrolls by one row.
                    return getRowHeight();
                }

                public int getBlockIncrement(int direction) {
                    int height = getSize().height;
                    int rowHeight = getRowHeight();
                    // A page is rounded to whole rows, and a partly visible row counts once at
                    // least 3/4 of it shows; for example, with row 16, height 100 gives (100 + 4)
                    // / 16 * 16 = 96 and height 110 gives 114 / 16 * 16 = 112.
                    return (height + rowHeight / 4) / rowHeight * rowHeight;
                }
            };
        }
    }

    /**
     * The column-range view of the main model for part id; every call adds the part's start column
     * and is then passed to mainTableModel.
     */
    private class SplittedTableModel extends AbstractTableModel {
        private int id;

        public SplittedTableModel(int id) {
            this.id = id;
        }

        public int getColumnCount() {
            // With {2, 5}, part 1 spans columns 2 to 4, so it has 5 - 2 = 3 columns.
            return getEndColumnInMainTable() - getStartColumn(id);
        }

        public int getRowCount() {
            // Every part shows all rows of the main model.
            return mainTableModel.getRowCount();
        }

        public String getColumnName(int columnIndex) {
            int colIndex = getStartColumn(id);
            return mainTableModel.getColumnName(colIndex + columnIndex);
        }

        public Class getColumnClass(int columnIndex) {
            int colIndex = getStartColumn(id);
            return mainTableModel.getColumnClass(colIndex + columnIndex);
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            int colIndex = getStartColumn(id);
            return mainTableModel.getValueAt(rowIndex, colIndex + columnIndex);
        }

        public void setValueAt(Object value, int rowIndex, int columnIndex) {
            int colIndex = getStartColumn(id);
            mainTableModel.setValueAt(value, rowIndex, colIndex + columnIndex);
        }

        public boolean isCellEditable(int rowIndex, int columnIndex) {
            int colIndex = getStartColumn(id);
            return mainTableModel.isCellEditable(rowIndex, colIndex + columnIndex);
        }

        private int getEndColumnInMainTable() {
            // Every part except the last ends at its split column; the last one ends at the
            // model's column count, so it picks up columns added to the model.
            return id != splitColumns.length ? splitColumns[id] : mainTableModel.getColumnCount();
        }
    }

    private class MyPanel extends JPanel {
        public Dimension getPreferredSize() {
            // The preferred width is the sum of the panes' widths and the height is the tallest
            // pane's height, matching the single row of panes.
            Dimension dim = new Dimension();
            dim.width = 0;
            dim.height = 0;
            for (int i = 0; i < tables.length; ++i) {
                Dimension prefSize = scrollPanes[i].getPreferredSize();
                if (prefSize.height > dim.height) {
                    dim.height = prefSize.height;
                }
                dim.width += prefSize.width;
            }
            return dim;
        }

        public Dimension getMinimumSize() {
            Dimension dim = new Dimension();
            dim.width = 0;
            dim.height = 0;
            for (int i = 0; i < tables.length; ++i) {
                Dimension minSize = scrollPanes[i].getMinimumSize();
                if (minSize.height > dim.height) {
                    dim.height = minSize.height;
                }
                dim.width += minSize.width;
            }
            return dim;
        }

        public Dimension getMaximumSize() {
            Dimension dim = new Dimension();
            dim.width = 0;
            dim.height = 0;
            for (int i = 0; i < tables.length; ++i) {
                Dimension maxSize = scrollPanes[i].getMaximumSize();
                if (maxSize.height > dim.height) {
                    dim.height = maxSize.height;
                }
                dim.width += maxSize.width;
            }
            return dim;
        }

        /**
         * Width and height are computed from the scroll panes instead of the panel's own bounds;
         * the width is the total of the pane widths and the height is the tallest pane's height.
         */
        public int getWidth() {
            int x = 0;
            for (int i = 0; i < tables.length; ++i) {
                x += scrollPanes[i].getWidth();
            }
            return x;
        }

        public int getHeight() {
            int height = 0;
            for (int i = 0; i < tables.length; ++i) {
                int scrollPaneHeight = scrollPanes[i].getHeight();
                if (scrollPaneHeight > height) {
                    height = scrollPaneHeight;
                }
            }
            return height;
        }
    }
}
