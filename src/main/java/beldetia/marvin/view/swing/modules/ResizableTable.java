/*
 * A table that lets the user resize rows and columns by dragging cell borders inside the table
 * body, and fits column widths to the visible width of an attached scroll pane. Widths start from
 * per-column defaults: columns flagged COL_FIXED_WIDTH keep their default, and the others share
 * the remaining space in proportion to their defaults whenever the scroll pane's width changes,
 * which needs setJScrollPane. Two mouse-listener inner classes share the resizingARow and
 * resizingAColumn flags with the table, and these flags block selection changes and cell editing
 * while a resize cursor is showing. A column-border gesture at a table's leading edge is passed on
 * to the ResizableTable in the scroll pane just before this one. Scroll helpers convert between
 * scroll-bar values and top row, bottom row or left column.
 */
package beldetia.marvin.view.swing.modules;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.TableModelEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class ResizableTable extends JTable implements ComponentListener
{
    /**
     * Flag bit: the column keeps its default width instead of being stretched into free space.
     */
    public static final int COL_FIXED_WIDTH = 1;

    /**
     * Selector bits for sizeColumns and calcRowWidth; ALL_COLUMNS is the union of the other two.
     */
    private static final int FIX_COLUMNS = 1;
    private static final int NONFIX_COLUMNS = 2;
    private static final int ALL_COLUMNS = 3;

    /**
     * Shared cursor instances; setCursor compares against them by identity to decide which cursor
     * to remember.
     */
    private static Cursor rowResizeCursor =
	Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
    private static Cursor columnResizeCursor =
	Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);

    /**
     * Cursor restored when the mouse leaves a resize zone; setCursor updates it for every cursor
     * except the two resize cursors.
     */
    private Cursor nonResizeCursor = null;

    /**
     * True while the mouse is over a resize zone, not only while dragging; set by the mouseMoved
     * handlers.
     */
    private boolean resizingAColumn = false;
    private boolean resizingARow = false;

    /**
     * Sparse per-column arrays, grown on demand; an index past the end reads as no flags or the
     * fallback width.
     */
    private int[] columnFlags = new int[1];
    private int[] defaultColumnWidths = new int[1];
    /**
     * Fallback width for any column with no positive per-column default.
     */
    private int defaultColumnWidth = 75;

    private JScrollPane scrollPane = null;
    /**
     * Last seen scroll pane width; 0 means the pane has not been sized yet, so the next resize
     * sizes all columns.
     */
    private int scrollPaneWidth = 0;

    private ColumnResizer columnResizer;
    /**
     * Makes the constructor's resize listener apply default widths only on the table's first
     * resize.
     */
    private boolean defaultColumnWidthsSet = false;


    public ResizableTable(TableModel m) {
	super(m);

	// Captured before either resizer can switch to a resize cursor, so there is always a cursor to
	// restore.
	nonResizeCursor = getCursor();

	// RowResizer registers itself in its constructor, so no reference is kept; ColumnResizer is
	// stored because neighbouring tables call it through columnResizer.
	new RowResizer();
	columnResizer = new ColumnResizer();

	setShowGrid(false);

	addComponentListener(new ComponentAdapter() {
	    public void componentResized(ComponentEvent e) {
		if (e.getSource() != ResizableTable.this) {
		    return;
		}
		// Later resizes of the table leave the widths alone, so widths the user dragged are not
		// reset.
		if (defaultColumnWidthsSet) {
		    return;
		}
		defaultColumnWidthsSet = true;
		TableColumnModel cm = getColumnModel();
		for (int i = 0; i < cm.getColumnCount(); ++i) {
		    TableColumn column = cm.getColumn(i);
		    int defaultWidth = getDefaultColumnWidth(i);
		    if (defaultWidth != 0) {
			column.setWidth(defaultWidth);
			column.setPreferredWidth(defaultWidth);
		    }
		}
	    }
	});
    }

    public int getColumnFlags(int col) {
	return col < columnFlags.length ? columnFlags[col] : 0;
    }
    /**
     * Grows the array to col + 1, copying the old entries; a negative col throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setColumnFlags(int col, int flags) {
	if (col >= columnFlags.length) {
	    int[] fa = new int[col + 1];
	    System.arraycopy(columnFlags, 0, fa, 0, columnFlags.length);
	    columnFlags = fa;
	}
	columnFlags[col] = flags;
    }

    /**
     * Values of zero or below, including unset slots, fall back to defaultColumnWidth; for example
     * a stored 0 yields 75 while the fallback is unchanged.
     */
    public int getDefaultColumnWidth(int col) {
	int w = col < defaultColumnWidths.length ? defaultColumnWidths[col] : -1;
	return w > 0 ? w : defaultColumnWidth;
    }
    public void setDefaultColumnWidth(int col, int width) {
	if (col >= defaultColumnWidths.length) {
	    int[] wa = new int[col + 1];
	    System.arraycopy(defaultColumnWidths, 0, wa, 0, defaultColumnWidths.length);
	    defaultColumnWidths = wa;
	}
	defaultColumnWidths[col] = width;
    }
    public void setDefaultColumnWidth(int width) {
	defaultColumnWidth = width;
    }

    /**
     * Fixed columns get their default. Other columns share the space left after the fixed ones in
     * proportion to their defaults, rounded up. Example: visible 400, fixed total 100, non-fixed
     * defaults 100 and 50 (total 150): free space 300, so the first gets (100*300+149)/150 = 200
     * and the second (50*300+149)/150 = 100. If the free space is not larger than the non-fixed
     * total, the plain default is returned and the pane scrolls instead of shrinking columns.
     */
    public int getPreferredColumnWidth(int col) {
	int visibleWidth = getVisibleWidth();
	if ((getColumnFlags(col) & COL_FIXED_WIDTH) != 0) {
	    return getDefaultColumnWidth(col);
	}
	int nonfixedFree = visibleWidth - calcRowWidth(FIX_COLUMNS);
	int nonfixedWidth = calcRowWidth(NONFIX_COLUMNS);
	int defaultWidth = getDefaultColumnWidth(col);
	return nonfixedFree <= nonfixedWidth ? defaultWidth :
	    (defaultWidth * nonfixedFree + nonfixedWidth - 1) / nonfixedWidth;
    }

    /**
     * Returns the smallest positive default width, or Integer.MAX_VALUE when there are no columns.
     */
    public int getPreferredHorizontalScrollUnitIncrement() {
	int min = Integer.MAX_VALUE;
	int colCount = getColumnModel().getColumnCount();
	for (int i = 0; i < colCount; i++) {
	    int w = getDefaultColumnWidth(i);
	    if (w < min && w > 0) {
		min = w;
	    }
	}
	return min;
    }

    /**
     * Moves this table's resize listener from the old pane to the new one and records the current
     * width, so componentResized reacts only to real width changes; null detaches.
     */
    public void setJScrollPane(JScrollPane sp) {
	if (scrollPane != null) {
	    scrollPane.removeComponentListener(this);
	}
	scrollPane = sp;
	if (scrollPane != null) {
	    scrollPane.addComponentListener(this);
	    scrollPaneWidth = scrollPane.getSize().width;
	}
    }

    /**
     * Replaces JTable's doLayout, which would otherwise redistribute column widths according to
     * the auto-resize mode; widths change only through sizeColumns and the resizers.
     */
    public void doLayout() {
	LayoutManager lm = getLayout();
	if (lm != null) {
	    lm.layoutContainer(this);
	}
    }

    public void createDefaultColumnsFromModel() {
	super.createDefaultColumnsFromModel();

	// A zero width means the table has not been laid out yet; the resize listeners size the
	// columns later.
	if (getSize().width != 0) {
	    sizeColumns(ALL_COLUMNS);
	}
    }

    /**
     * Records anchor, lead, min and max of both row and column selection before
     * super.tableChanged, which may clear them, and restores them afterwards; restoring min..max
     * as one interval turns a split selection into a single range.
     */
    public void tableChanged(TableModelEvent e) {
	ListSelectionModel rsm = getSelectionModel();
	ListSelectionModel csm = getColumnModel().getSelectionModel();
	int csmaai = csm.getAnchorSelectionIndex();
	int csmlsi = csm.getLeadSelectionIndex();
	int csmmini = csm.getMinSelectionIndex();
	int csmmaxi = csm.getMaxSelectionIndex();
	int rsmaai = rsm.getAnchorSelectionIndex();
	int rsmlsi = rsm.getLeadSelectionIndex();
	int rsmmini = rsm.getMinSelectionIndex();
	int rsmmaxi = rsm.getMaxSelectionIndex();

	super.tableChanged(e);

	rsm.setAnchorSelectionIndex(rsmaai);
	rsm.setLeadSelectionIndex(rsmlsi);
	rsm.setSelectionInterval(rsmmini, rsmmaxi);

	csm.setAnchorSelectionIndex(csmaai);
	csm.setLeadSelectionIndex(csmlsi);
	csm.setSelectionInterval(csmmini, csmmaxi);
    }

    /**
     * Cancels only editors set on the columns themselves, not the table's class-based default
     * editors.
     */
    void cancelEditing() {
	TableColumnModel cm = getColumnModel();
	for (int i = 0; i < cm.getColumnCount(); ++i) {
	    TableCellEditor ce = cm.getColumn(i).getCellEditor();
	    if (ce != null) {
		ce.cancelCellEditing();
	    }
	}
    }


    /**
     * When there is one column, or the summed defaults are narrower than the visible width,
     * columns get stretched widths from getPreferredColumnWidth; otherwise they get plain defaults
     * and the pane scrolls. Both width and preferred width are set so the size holds through later
     * layouts.
     */
    private void sizeColumns(int flags) {
	int visibleWidth = getVisibleWidth();

	TableColumnModel cm = getColumnModel();
	int colCount = cm.getColumnCount();

	boolean defaultWidth =
	    colCount == 1 || calcRowWidth(ALL_COLUMNS) < visibleWidth;

	for (int i = 0; i < colCount; ++i) {
	    boolean fixed = (getColumnFlags(i) & COL_FIXED_WIDTH) != 0;
	    if (fixed && (flags & FIX_COLUMNS) != 0 ||
		!fixed && (flags & NONFIX_COLUMNS) != 0)
	    {
		TableColumn column = cm.getColumn(i);
		int colWidth = defaultWidth ? getPreferredColumnWidth(i) : getDefaultColumnWidth(i);
		column.setWidth(colWidth);
		column.setPreferredWidth(colWidth);
	    }
	}
    }

    /**
     * With a scroll pane this is the viewport's border area inside the pane, not the table's own
     * width, which can be wider than what is shown.
     */
    private int getVisibleWidth() {
	if (scrollPane != null) {
	    return scrollPane.getViewportBorderBounds().width;
	} else {
	    return getSize().width;
	}
    }

    private int getVisibleHeight() {
	if (scrollPane != null) {
	    return scrollPane.getViewportBorderBounds().height;
	} else {
	    return getSize().height;
	}
    }

    /**
     * Sums the default widths, not the current widths, of the selected group, so the result does
     * not depend on earlier dragging.
     */
    private int calcRowWidth(int flags) {
	TableColumnModel cm = getColumnModel();
	int colCount = cm.getColumnCount();

	int rowWidth = 0;

	for (int i = 0; i < colCount; ++i) {
	    boolean fixed = (getColumnFlags(i) & COL_FIXED_WIDTH) != 0;
	    if (fixed && (flags & FIX_COLUMNS) != 0 ||
		!fixed && (flags & NONFIX_COLUMNS) != 0)
	    {
		rowWidth += getDefaultColumnWidth(i);
	    }
	}
	return rowWidth;
    }

    /**
     * Remembers the last cursor that is not a resize cursor, so mouseMoved can restore it after
     * leaving a border.
     */
    public void setCursor(Cursor cursor) {
	super.setCursor(cursor);
	if (cursor != rowResizeCursor && cursor != columnResizeCursor) {
	    nonResizeCursor = cursor;
	}
    }

    private int columnAtPoint2(Point point) {
	// The version in JTable returns -1 if the mouse
	// is in the space to the right of a viewport.
	int col = super.columnAtPoint(point);
	// A point to the right of the last column but within the table's height is reported as one
	// past the last column, so the last column's right edge can be grabbed.
	if (col == -1 && point.x > 0 && point.y > 0 && point.y < getHeight()) {
	    col = getColumnCount();
	}
	return col;
    }


    /**
     * Counts whole rows scrolled past by dividing by the table's uniform row height; 0 without a
     * scroll pane.
     */
    int getTopRow() {
	JScrollBar vsb = scrollPane != null ?
            scrollPane.getVerticalScrollBar() : null;
	if (vsb != null) {
	    int rowHeight = getRowHeight();
	    return vsb.getValue() / rowHeight;
	} else {
	    return 0;
	}
    }
    /**
     * An invalid scroll bar has not been laid out yet and could clamp the value against an old
     * range, so the value is applied once on its next resize by a listener that removes itself.
     */
    void setTopRow(final int topRow) {
	final JScrollBar vsb = scrollPane != null ?
            scrollPane.getVerticalScrollBar() : null;
	if (vsb != null) {
	    final int value = topRow * getRowHeight();
	    if (vsb.isValid()) {
		vsb.setValue(value);
	    } else {
		vsb.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
			    vsb.removeComponentListener(this);
			    vsb.setValue(value);
			}
		    });
	    }
	}
    }
    /**
     * Rounds up. Example: scroll value 0, visible height 100, row height 16 gives (0+100+15)/16 =
     * 7. Without a scroll pane it returns the last row index.
     */
    int getBottomRow() {
	JScrollBar vsb = scrollPane != null ?
            scrollPane.getVerticalScrollBar() : null;
	if (vsb != null) {
	    int visibleHeight = getVisibleHeight();
	    int rowHeight = getRowHeight();
	    return (vsb.getValue() + visibleHeight + rowHeight - 1) / rowHeight;
	} else {
	    return getRowCount() - 1;
	}
    }
    /**
     * Scrolls so the bottom of bottomRow meets the viewport's bottom edge; for example row 9,
     * height 16, visible 100 gives 160-100 = 60, and negative values become 0. Applied later if
     * the bar is not valid, as in setTopRow.
     */
    void setBottomRow(final int bottomRow) {
	final JScrollBar vsb = scrollPane != null ?
            scrollPane.getVerticalScrollBar() : null;
	if (vsb != null) {
	    int value = (bottomRow + 1) * getRowHeight() - getVisibleHeight();
	    if (value < 0) {
		value = 0;
	    }
            final int finalValue = value;
	    if (vsb.isValid()) {
		vsb.setValue(finalValue);
	    } else {
		vsb.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
			    vsb.removeComponentListener(this);
			    vsb.setValue(finalValue);
			}
		    });
	    }
	}
    }
    /**
     * Returns the column whose left edge is nearest the scroll value: a value in a column's left
     * half gives that column, a value in its right half gives the next one. With widths 100 and
     * 100, value 30 gives 0 and value 70 gives 1.
     */
    int getLeftColumn() {
	JScrollBar hsb = scrollPane != null ?
            scrollPane.getHorizontalScrollBar() : null;
	if (hsb != null) {
	    int value = hsb.getValue();

	    TableColumnModel cm = getColumnModel();
	    int columnCount = cm.getColumnCount();
	    int left = 0;
	    for (int col = 0; col < columnCount; ++col) {
                TableColumn column = cm.getColumn(col);
                int right = left + column.getWidth();

		if (value < (left + right) / 2) {
		    if (value >= left) {
			return col;
		    }
		} else {
		    if (value < right) {
			return col + 1;
		    }
		}
                left = right;
	    }
	    return 0;
	} else {
	    return 0;
	}
    }
    /**
     * The scroll value is the sum of the current widths of the columns before leftcolumn; it is
     * applied later if the bar is not valid.
     */
    void setLeftColumn(int leftcolumn) {
	final JScrollBar hsb =  scrollPane != null ?
				scrollPane.getHorizontalScrollBar() : null;
	if (hsb != null) {
	    int value = 0;
	    TableColumnModel cm = getColumnModel();
	    for (int col = 0; col < leftcolumn; ++col) {
		value += cm.getColumn(col).getWidth();
	    }
            final int finalValue = value;
	    if (hsb.isValid()) {
		hsb.setValue(finalValue);
	    } else {
		hsb.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
			    hsb.removeComponentListener(this);
                hsb.setValue(finalValue);
			}
		    });
	    }
	}
    }

    public void changeSelection(int rowIndex, int columnIndex,
				boolean toggle, boolean extend)
    {
	// A click on a border while a resize cursor is showing must not change the selection.
	if (!resizingARow && !resizingAColumn) {
	    super.changeSelection(rowIndex, columnIndex, toggle, extend);
	    int rowCount = getRowCount();
	    // An index past the last row selects the last row and scrolls the vertical bar to its end.
	    if (rowIndex >= rowCount) {
		super.changeSelection(rowCount - 1, columnIndex, toggle, extend);
		JScrollBar vsb = scrollPane.getVerticalScrollBar();
		if (vsb != null) {
		    int amount = vsb.getVisibleAmount();
		    vsb.setValue(vsb.getMaximum() - amount);
		}
	    }
	}
    }

    // Override editCellAt so that if the cursor is being
    // managed (sometimes during resizing), we don't
    // start editing.
    public boolean editCellAt(int row, int column, EventObject e) {
	return !resizingARow && !resizingAColumn && super.editCellAt(row, column, e);
    }

    /**
     * Reacts only to width changes of the attached pane: the first real width, when the recorded
     * width is 0, sizes all columns; later changes resize only non-fixed columns so fixed ones
     * keep their width.
     */
    public void componentResized(ComponentEvent e) {
	int newWidth = scrollPane != null ? scrollPane.getSize().width : 0;
	if (e.getSource() == scrollPane && newWidth != scrollPaneWidth) {
	    sizeColumns(scrollPaneWidth == 0 ?
                ALL_COLUMNS : NONFIX_COLUMNS);
	    scrollPaneWidth = newWidth;
        }
    }
    public void componentMoved(ComponentEvent e) {}
    public void componentShown(ComponentEvent e) {}
    public void componentHidden(ComponentEvent e) {}

    /**
     * Rebuilds the event with the other table as source and coordinates shifted by off, so the
     * other table sees the point in its own space.
     */
    private MouseEvent retargetEvent(MouseEvent e, ResizableTable t, Point off) {
	int id = e.getID();
	long when = e.getWhen();
	int mod = e.getModifiers();
	int x = e.getX() - off.x;
	int y = e.getY() - off.y;
	int clk = e.getClickCount();
	boolean pt = e.isPopupTrigger();
	int but = e.getButton();

	return new MouseEvent(t, id, when, mod, x, y, clk, pt, but);
    }

    /**
     * Expects this table inside a viewport inside a scroll pane. off first loses this table's
     * position within its pane and that pane's position in their common parent, then gains the
     * left pane's position, its first child's and that child's first child's, giving the shift
     * into the left table's coordinates. Only the sibling just before this pane counts; null
     * results when there is none or it is not a ResizableTable, and off has been changed even
     * then.
     */
    private ResizableTable getLeftResizableTable(Point off) {
	Container grandMother = getParent().getParent();
	if (!(grandMother instanceof JScrollPane)) {
	    return null;
	}
	Container superMother = grandMother.getParent();
	if (superMother == null) {
	    return null;
	}
	off.x -= grandMother.getX() + getParent().getX() + getX();
	off.y -= grandMother.getY() + getParent().getY() + getY();
	int i = superMother.getComponentCount() - 1;
	while (i >= 0 && superMother.getComponent(i) != grandMother) {
	    --i;
	}
	if (i <= 0) {
	    return null;
	}
	Component leftComponent = superMother.getComponent(i - 1);
	if (!(leftComponent instanceof JScrollPane)) {
	    return null;
	}
	Container leftScrollPane = (Container)leftComponent;
	Component leftView = leftScrollPane.getComponent(0);
	off.x += leftScrollPane.getX() + leftView.getX();
	off.y += leftScrollPane.getY() + leftView.getY();
	if (leftView instanceof Container) {
	    if (((Container)leftView).getComponentCount() != 0) {
		leftView = ((Container)leftView).getComponent(0);
		off.x += leftView.getX();
		off.y += leftView.getY();
	    }
	}
	if (leftView instanceof ResizableTable) {
	    return (ResizableTable)leftView;
	} else {
	    return null;
	}
    }

    // Repaint only the filled area of the table.
    protected void paintComponent(Graphics g) {
        // Paints only the area covered by cells. If the clip reaches past it, an opaque table
        // first fills its whole area with the background, then the cells are painted clipped to
        // the filled area on a copy of the Graphics so the caller's clip is untouched.
        if (getRowCount() > 0 && getColumnCount() > 0) {
            Rectangle lastCellRect = getCellRect(getRowCount()-1, getColumnCount()-1, true);
            Rectangle filledArea = new Rectangle(0, 0, lastCellRect.x+lastCellRect.width, lastCellRect.y+lastCellRect.height);
            Rectangle clipInfo = g.getClipBounds();
            Rectangle rep = clipInfo.intersection(filledArea);

            Graphics gclone = g.create();
            if (!clipInfo.equals(rep)) {
                if (isOpaque()) {
                    gclone.setColor(getBackground());
                    gclone.fillRect(0, 0, getWidth(), getHeight());
                }
                gclone.setClip(rep);
            }
            super.paintComponent(gclone);
            gclone.dispose();
        }
        else {
            super.paintComponent(g);
        }
    }

    /**
     * Resizes rows by dragging a horizontal cell border; mousePressed records the row and starting
     * state that mouseDragged uses.
     */
    private class RowResizer extends MouseInputAdapter
    {
	private int origRowHeight, mouseYOffset, resizingRow;
	private int lastRowHeightValue = 0;

	public RowResizer() {
	    addMouseListener(this);
	    addMouseMotionListener(this);
	}

	private int getResizingRow(Point p) {
	    return getResizingRow(p, rowAtPoint(p));
	}

	/**
	 * The cell rectangle is shrunk 3 pixels at top and bottom; a point inside it is not on a
	 * border (-1). Otherwise the upper band belongs to the row above and the lower band to this
	 * row: with a row spanning y 0..16, y 14 gives this row and y 1 gives row - 1, which is -1 for
	 * row 0.
	 */
	private int getResizingRow(Point p, int row) {
	    if (row == -1) {
		return -1;
	    }
	    int col = columnAtPoint(p);
	    if (col == -1) {
		return -1;
	    }
	    Rectangle r = getCellRect(row, col, true);
	    r.grow(0, -3);
	    if (r.contains(p)) {
		return -1;
	    }
	    int midPoint = r.y + r.height / 2;
	    return p.y < midPoint ? row - 1 : row;
	}

	public void mousePressed(MouseEvent e) {
	    Point p = e.getPoint();
	    resizingRow = getResizingRow(p);
	    origRowHeight = getRowHeight(resizingRow);
	    mouseYOffset = p.y;
	}

	/**
	 * The flag and cursor change only on entering or leaving a border band, not on every move.
	 */
	public void mouseMoved(MouseEvent e) {
	    int row = getResizingRow(e.getPoint());
	    if (row >= 0 && !resizingARow) {
		resizingARow = true;
		setCursor(rowResizeCursor);
	    } else if (row < 0 && resizingARow) {
		resizingARow = false;
		setCursor(nonResizeCursor);
	    }
	}

        public void mouseDragged(MouseEvent e) {
	    int mouseY = e.getY();
	    int row = resizingRow;

	    if (row >= 0) {
		// New height is the original height plus the vertical drag distance; heights of zero or
		// below are ignored.
		int newHeight = origRowHeight + mouseY - mouseYOffset;
		if (newHeight > 0) {
		    setRowHeight(row, newHeight);
		    lastRowHeightValue = newHeight;
		}
	    }
	}

	/**
	 * Applies the last dragged height to every row, then moves the top row so the resized row
	 * stays near its old screen position. Example: top row 10, resized row 14, old height 16, new
	 * 32: (14+1-10)*16/32 = 2, so the new top row is 12.
	 */
	public void mouseReleased(MouseEvent e) {
	    if (resizingRow >= 0) {
		int topRow = getTopRow();
		int rowHeight = getRowHeight();
		int diff = lastRowHeightValue;
		if (diff < 1) {
		    return;
		}
		setRowHeight(diff);
		int lastRow = (resizingRow + 1 - topRow) * rowHeight / diff;
		int newTop = lastRow > 0 ? resizingRow - lastRow : topRow;
		setTopRow(newTop);
	    }
	}
    }

    /**
     * Resizes columns by dragging a vertical cell border, using the header's resizing-column
     * state.
     */
    public class ColumnResizer extends MouseInputAdapter
    {
	private int mouseXOffset;

	public ColumnResizer() {
	    addMouseListener(this);
	    addMouseMotionListener(this);
	}

	private boolean canResize(TableColumn column) {
	    return column != null &&
		getTableHeader().getResizingAllowed() &&
		column.getResizable();
	}

	private int getResizingColumnIndex(Point point) {
	    return getResizingColumnIndex(point, columnAtPoint2(point));
	}

	/**
	 * Returns Integer.MIN_VALUE when the point is not within 3 pixels of a vertical border.
	 * Otherwise it picks the column whose edge is grabbed: the leading band gives the previous
	 * column, so -1 at the first column's leading edge means the border belongs to the table on
	 * the left. The choice is mirrored for right-to-left headers.
	 */
	private int getResizingColumnIndex(Point point, int col) {
	    if (col == -1) {
		return Integer.MIN_VALUE;
	    }
	    int row = rowAtPoint(point);
	    if (row == -1) {
		return Integer.MIN_VALUE;
	    }
	    Rectangle r = getCellRect(row, col, true);
	    r.grow(-3, 0);
	    if (r.contains(point)) {
		return Integer.MIN_VALUE;
	    }
	    int midPoint = r.x + r.width / 2;

	    if (getTableHeader().getComponentOrientation().isLeftToRight()) {
		return point.x < midPoint ? col - 1 : col;
	    } else {
		return point.x < midPoint ? col : col - 1;
	    }
	}

	public void mousePressed(MouseEvent e) {
	    JTableHeader header = getTableHeader();
	    header.setDraggedColumn(null);
	    header.setResizingColumn(null);
	    header.setDraggedDistance(0);

	    Point p = e.getPoint();
	    int col = columnAtPoint2(p);

	    if (col == -1) {
		return;
	    }
	    // A press beyond the last column is treated as on the last column, so its trailing edge
	    // can be grabbed.
	    if (col == getColumnCount()) {
		col = getColumnCount() - 1;
	    }
	    int resizingColumnIndex = getResizingColumnIndex(p, col);
	    if (resizingColumnIndex >= 0) {
		TableColumnModel cm = header.getColumnModel();
		TableColumn resizingColumn = cm.getColumn(resizingColumnIndex);
		if (canResize(resizingColumn)) {
		    header.setResizingColumn(resizingColumn);
		    int width = resizingColumn.getWidth();
		    if (header.getComponentOrientation().isLeftToRight()) {
			// The offset makes width = mouseX - mouseXOffset during the drag: width 100 pressed at
			// x 250 gives offset 150, and dragging to 280 gives 130. Right-to-left mirrors this.
			mouseXOffset = p.x - width;
		    } else {
			mouseXOffset = p.x + width;
		    }
		}
	    } else if (resizingColumnIndex == -1) {
		// -1 is the leading edge of this table, so the press is passed on to the left neighbour's
		// resizer.
		Point off = new Point(0, 0);
		ResizableTable left = getLeftResizableTable(off);
		if (left != null) {
		    MouseEvent re = retargetEvent(e, left, off);
		    left.columnResizer.mousePressed(re);
		}
	    }
	}

	public void mouseMoved(MouseEvent e) {
	    int resizingColumnIndex = getResizingColumnIndex(e.getPoint());
	    // An index at or past the column count is not a border that can be resized here.
	    if (resizingColumnIndex >= getColumnCount()) {
		if (resizingAColumn) {
		    resizingAColumn = false;
		    setCursor(nonResizeCursor);
		}
	    } else if (resizingColumnIndex >= 0) {
		getTableHeader().getColumnModel().getColumn(resizingColumnIndex);
		if (!resizingAColumn) {
		    resizingAColumn = true;
		    setCursor(columnResizeCursor);
		}
	    } else if (resizingColumnIndex == -1) {
		Point off = new Point(0, 0);
		ResizableTable left = getLeftResizableTable(off);
		if (left != null) {
		    MouseEvent re = retargetEvent(e, left, off);
		    left.columnResizer.mouseMoved(re);
		}
		if (!resizingAColumn) {
		    resizingAColumn = true;
		    setCursor(columnResizeCursor);
		}
	    } else {
		if (resizingAColumn) {
		    resizingAColumn = false;
		    setCursor(nonResizeCursor);
		}
	    }
	}

	public void mouseDragged(MouseEvent e) {
	    int mouseX = e.getX();
	    JTableHeader header = getTableHeader();
	    TableColumn resizingColumn = header.getResizingColumn();
	    boolean headerLeftToRight =
		header.getComponentOrientation().isLeftToRight();

	    if (resizingColumn != null) {
		int width = resizingColumn.getWidth();
		int newWidth;
		if (headerLeftToRight) {
		    newWidth = mouseX - mouseXOffset;
		} else {
		    newWidth = mouseXOffset - mouseX;
		}
		// Sets the width from the offset recorded at press time.
		resizingColumn.setWidth(newWidth);

		Container table;
		if (header.getParent() == null ||
		    (table = header.getParent().getParent()) == null ||
		    !(table instanceof JScrollPane))
		{
		    return;
		}

		// When both scroll pane and header are right-to-left, the table is grown by the width
		// change; with auto-resize off and the table at least as wide as the viewport, the view is
		// shifted by the same amount, kept between 0 and table width minus viewport width, and the
		// offset adjusted so the drag keeps tracking the mouse.
		if (!table.getComponentOrientation().isLeftToRight() &&
		    !headerLeftToRight)
		{
		    JViewport value = ((JScrollPane) table).getViewport();
		    int viewportWidth = value.getWidth();
		    int diff = newWidth - width;
		    int newTableWidth	= getWidth() + diff;
		    Dimension tableSize	= getSize();

		    tableSize.width += diff;
		    setSize(tableSize);

		    if (newTableWidth >= viewportWidth &&
			getAutoResizeMode() == JTable.AUTO_RESIZE_OFF)
		    {
			Point p = value.getViewPosition();
			p.x = Math.max(0, Math.min(newTableWidth - viewportWidth,
						   p.x + diff));
			value.setViewPosition(p);
			mouseXOffset += diff;
		    }
		}
	    } else {
		// With no resizing column here, the drag goes to the left table only if a forwarded press
		// gave it one.
		Point off = new Point(0, 0);
		ResizableTable left = getLeftResizableTable(off);
		if (left != null &&
		    left.getTableHeader().getResizingColumn() != null)
		{
		    MouseEvent re = retargetEvent(e, left, off);
		    left.columnResizer.mouseDragged(re);
		}
	    }
	}

	/**
	 * Ends the resize here or in the left table; the dragged column is cleared in either case.
	 */
	public void mouseReleased(MouseEvent e) {
	    JTableHeader header = getTableHeader();
	    if (header.getResizingColumn() != null) {
		header.setResizingColumn( null );
	    } else {
		Point off = new Point(0, 0);
		ResizableTable left = getLeftResizableTable(off);

		if (left != null) {
		    left.getTableHeader().setResizingColumn(null);
		}
	    }
	    header.setDraggedColumn(null);
	}
    }
}
