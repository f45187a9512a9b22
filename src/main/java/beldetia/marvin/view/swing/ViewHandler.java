package beldetia.marvin.view.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.beans.PropertyChangeEvent;

import javax.swing.AbstractButton;

import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.SequentialScheduler;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;

/**
 * The layout of the records in the view panel: a grid of cells
 * ({@code GridBagView}) or a table ({@code SpreadsheetView}). A view handler
 * shows the records of its {@link MDocStorage}, which its
 * {@link RecordFetcher} reads in the background.
 * <p>
 * Indices: a record has {@link #getNumMoleculesInRecord()} molecule cells;
 * molecule cell {@code i} of record {@code r} has the molecule cell index
 * {@code r * getNumMoleculesInRecord() + i}.
 */
public abstract class ViewHandler {

    private boolean debug = false;

    /** The molecule cell shown by each visible canvas. */
    private final java.util.Map<Integer, Integer> visibleCanvases = new java.util.HashMap<Integer, Integer>();

    // ------------------------------------------------------------ life cycle

    /**
     * Gets the name of the handler and its arguments, as given in the
     * "layout" parameter.
     */
    public abstract String getNameAndArgs();

    /**
     * Builds the components of the handler in the panel.
     */
    protected abstract void init(ViewPanel viewPanel, Window parentFrame);

    /**
     * Releases the resources of the handler before it is replaced.
     */
    protected abstract void destruct();

    protected abstract void setMarvinCursor();

    protected abstract void initTransientC();

    /**
     * Tells whether records can be added to the view.
     */
    public abstract boolean isIncrementable();

    protected boolean getDebug() {
        return debug;
    }

    protected void setDebug(boolean debug) {
        this.debug = debug;
        SequentialScheduler sc = getScheduler();
        if (sc != null) {
            sc.setDebug(debug);
        }
    }

    /**
     * Reacts to the property changes of the panel: the display settings make
     * the molecules repaint.
     */
    protected void handlePropertyChange(PropertyChangeEvent pce, ViewPanel viewPanel) {
        String name = pce.getPropertyName();
        Object value = pce.getNewValue();
        if ("debug".equals(name)) {
            if (value instanceof Boolean) {
                setDebug(((Boolean) value).booleanValue());
            }
        } else if ("detachable".equals(name)) {
            if (value instanceof Boolean) {
                setDetachable(((Boolean) value).booleanValue());
            }
        } else if ("winScale".equals(name)) {
            if (value instanceof Double) {
                setWinScale(((Double) value).doubleValue());
            }
        } else if ("molbg".equals(name) || "background".equals(name)
                || "rendering".equals(name) || "colorScheme".equals(name)
                || "implicitH".equals(name) || "dispQuality".equals(name)
                || "carbonVisibility".equals(name) || "tabScale".equals(name)
                || "autoTabScale".equals(name) || "invisibleSets".equals(name)
                || "setColoringEnabled".equals(name) || "downWedge".equals(name)
                || "chiralitySupport".equals(name) || "ezVisible".equals(name)
                || "rLogicVisible".equals(name) || "absLabelVisible".equals(name)
                || "atomMappingVisible".equals(name) || "atomNumbersVisible".equals(name)
                || "atomPropertiesVisible".equals(name) || "atomSymbolsVisible".equals(name)
                || "bondLengthVisible".equals(name) || "grinvVisible".equals(name)
                || "lonePairsVisible".equals(name) || "lonePairsAutoCalc".equals(name)
                || "rgroupsVisible".equals(name) || "anybond".equals(name)) {
            repaintMols();
        }
    }

    // ------------------------------------------------------------ storage

    public abstract MDocStorage getStorage();

    public abstract CellFiller getCellFiller();

    public abstract RecordFetcher getRecordFetcher();

    /**
     * Gets the scheduler reading the records.
     */
    public SequentialScheduler getScheduler() {
        RecordFetcher rf = getRecordFetcher();
        return rf != null ? rf.getScheduler() : null;
    }

    /**
     * Gets the documents fetched for the visible cells, or null.
     */
    protected VisibleDocuments getVisibleDocs() {
        RecordFetcher rf = getRecordFetcher();
        return rf != null ? rf.getVisibleDocuments() : null;
    }

    /**
     * Sets the documents fetched for the visible cells; null drops them.
     */
    protected void setVisibleDocs(VisibleDocuments docs) {
        RecordFetcher rf = getRecordFetcher();
        if (rf != null) {
            rf.setVisibleDocuments(docs);
        }
    }

    /**
     * Releases a canvas no longer used by the view: it stops listening to
     * the panel and loses its popup menu.
     */
    protected void destroyViewCanvas(ViewCanvas vc) {
        if (vc.viewPanel != null) {
            vc.viewPanel.removePropertyChangeListener(vc);
        }
        vc.removePopupMenu();
    }

    /**
     * Gets the number of records.
     */
    public int getNumRecords() {
        MDocStorage storage = getStorage();
        return storage != null ? storage.getSize() : 0;
    }

    protected abstract void setNumRecords(int numRecords);

    protected abstract void storageSizeChanged(int oldSize, int newSize);

    protected abstract void storageSizeFinalized(int size);

    public abstract int getNumMoleculesInRecord();

    public abstract int getNumRecordsInARow();

    public abstract int getColumnCount();

    public abstract String[] readTextFieldValues(int recordIndex, String[] fieldNames);

    protected abstract void setMainDocumentInRecord(int recordIndex, MDocument doc);

    protected abstract void initMainDocumentInRecord(int recordIndex, boolean animate);

    protected abstract MDocument getCachedDocument(int recordIndex, int molComponentIndex);

    protected abstract void setDocument(int recordIndex, int molComponentIndex, MDocument doc);

    protected abstract void setMolPainter(int recordIndex, int molComponentIndex, MolPainter painter);

    public abstract MolPainter getMolPainter(int molCellIndex);

    /**
     * Sets the painter of a molecule cell.
     */
    public void setMolPainter(int molCellIndex, MolPainter painter) {
        int n = getNumMoleculesInRecord();
        int rec = molCellIndex / n;
        setMolPainter(rec, molCellIndex - rec * n, painter);
    }


    public abstract void setMolCenter(int molCellIndex, DPoint3 center);

    public abstract DPoint3 getMolCenter(int molCellIndex);

    protected abstract void molLoaded(MDocument doc, int recordIndex);

    protected abstract void setValueAt(Object value, int rowIndex, String fieldName);

    protected abstract void updateRecord(int recordIndex);

    // ------------------------------------------------------------ cells

    public abstract void setRecordIDBackground(int recordIndex, Color color);

    public abstract void setRecordIDForeground(int recordIndex, Color color);

    public abstract void setAtomSetSeq(int molCellIndex, int atomIndex, int seq);

    public abstract void setBondSetSeq(int molCellIndex, int atomIndex1, int atomIndex2, int seq);

    public abstract void setBondSetSeqAll(int molCellIndex, int seq);

    protected abstract void repaintMolComponent(int molCellIndex);

    protected abstract void repaintMols();

    protected abstract void repaintText();

    protected abstract void setVisibleSize(int rows, int cols);

    protected abstract void visibleCells(boolean show);

    public abstract int getVisibleRows();

    public abstract int getVisibleCols();

    public abstract ViewCanvas getCanvas(int molCellIndex);

    public abstract void setAnimated(int molCellIndex, boolean animate);

    public abstract void updateVisibleCells(int value);

    protected abstract void removeCellFromPanel(int molCellIndex);

    protected abstract void addCanvasAgain(int recordIndex, int molComponentIndex);

    public abstract boolean setSelectedCellIndex(int cellIndex);

    public abstract void unselectMoleculeCell(int molCellIndex);

    public abstract int molCellIndexFromCellIndex(int cellIndex);

    public abstract int recordIndexFromCellIndex(int cellIndex);

    public abstract int recordIndexFromMolCellIndex(int molCellIndex);

    public abstract String fieldKeyFromMolCellIndex(int molCellIndex);

    public abstract int rowFromRecordIndex(int recordIndex);

    protected abstract void keyPressed(int keyCode);

    public abstract String getMultiPageSupportedPrintProviderClassName();

    /**
     * Shows the given molecule cell in the visible canvas of the given
     * position; the handler remembers which cell each canvas shows.
     */
    public void setVisibleCanvas(MolPainterCommon painterCommon, int canvasIndex, int molIndex) {
        visibleCanvases.put(Integer.valueOf(canvasIndex), Integer.valueOf(molIndex));
    }

    /**
     * Gets the scale at which the molecule of a cell fits its canvas.
     *
     * @param recordIndex the record
     * @param molComponentIndex the molecule cell in the record
     * @return the scale, or -1 if it cannot be computed
     */
    public double getBestTabScale(int recordIndex, int molComponentIndex) {
        int molCellIndex = recordIndex * getNumMoleculesInRecord() + molComponentIndex;
        ViewCanvas canvas = getCanvas(molCellIndex);
        MDocument doc = getCachedDocument(recordIndex, molComponentIndex);
        MolPainter painter = getMolPainter(molCellIndex);
        if (canvas == null || doc == null || painter == null) {
            return -1.0;
        }
        Dimension screen = canvas.getSize();
        if (screen.width <= 0 || screen.height <= 0) {
            return -1.0;
        }
        if (!painter.areBoundsSet()) {
            painter.setBoundsFor(doc);
        }
        return painter.maxScale(screen);
    }

    // ------------------------------------------------------------ windows

    protected abstract void setWinScale(double scale);

    protected abstract void setWinScale(int molCellIndex, double scale);

    protected abstract void setDetachable(boolean detachable);

    protected abstract void setWinmode(int mode, int molCellIndex);

    public abstract void unsetWinmode(int molCellIndex, MolPainter painter, double scale);

    public abstract Window getFrame(int molCellIndex);

    // ------------------------------------------------------------ scroll bars

    public abstract int getTopLeft();

    public abstract void setTopLeft(int topLeft);

    public abstract void setScrollBarsValue(int horizontal, int vertical);

    public abstract int getScrollBarRowIncrement();

    public abstract int[] getScrollBarsMax();

    public abstract void setScrollBarsMax(int maxHorizontal, int maxVertical);

    /**
     * Gets the minimum values of the horizontal and vertical scroll bars.
     */
    public int[] getScrollBarsMin() {
        return new int[] {0, 0};
    }

    /**
     * Gets the values of the horizontal and vertical scroll bars: the first
     * visible column and record.
     */
    public int[] getScrollBarsValue() {
        return new int[] {0, getTopLeft()};
    }

    /**
     * Sets the maximum of the vertical scroll bar.
     */
    public void setVerticalScrollBarMaximum(int max) {
        int[] m = getScrollBarsMax();
        setScrollBarsMax(m != null ? m[0] : 0, max);
    }

    // ------------------------------------------------------------ grid cells
    // A view of records in table rows has only molecule and field cells; the
    // label, button, checkbox and text cells of the grid layout are
    // overridden by it.

    /**
     * Gets the number of cells: the molecule cells of all records.
     */
    public int getCellCount() {
        return getNumRecords() * getNumMoleculesInRecord();
    }

    /**
     * Gets the visible position of a molecule cell, -1 if not visible.
     */
    public int getVisibleCellIndex(int molCellIndex) {
        for (java.util.Map.Entry<Integer, Integer> e : visibleCanvases.entrySet()) {
            if (e.getValue().intValue() == molCellIndex) {
                return e.getKey().intValue();
            }
        }
        int first = getTopLeft() * getNumMoleculesInRecord();
        int n = getVisibleRows() * getNumRecordsInARow() * getNumMoleculesInRecord();
        int i = molCellIndex - first;
        return (i >= 0 && i < n) ? i : -1;
    }

    /**
     * Gets the molecule cell index at a visible position.
     */
    public int getAbsoluteCellIndex(int visibleCellIndex) {
        Integer molIndex = visibleCanvases.get(Integer.valueOf(visibleCellIndex));
        if (molIndex != null) {
            return molIndex.intValue();
        }
        return getTopLeft() * getNumMoleculesInRecord() + visibleCellIndex;
    }

    /**
     * Scrolls the view so that the given cell is visible.
     */
    protected void setVisibleCell(int cellIndex) {
        int rec = recordIndexFromCellIndex(cellIndex);
        if (getVisibleCellIndex(molCellIndexFromCellIndex(cellIndex)) < 0) {
            setTopLeft(rec);
        }
    }

    /**
     * Called when the mouse was released over a button of a cell.
     */
    protected void mouseReleasedOver(MolButton source) {
        source.doClick();
    }

    public void setBorderWidth(int borderWidth) {
    }

    public String getL(int index) {
        return null;
    }

    public void setL(int index, String text) {
    }

    public void setActionB(int index, String s) {
    }

    public void setActionC(int index, String s) {
    }

    public boolean getC(int index) {
        return false;
    }

    public void setC(int index, boolean state) {
    }

    public String getT(int index) {
        return null;
    }

    public void setT(int index, String text) {
    }

    public AbstractButton getVisibleButtonB(int index) {
        return null;
    }

    public AbstractButton getVisibleButtonC(int index) {
        return null;
    }

    public int indexOfButtonB(AbstractButton button) {
        return -1;
    }

    public int indexOfButtonC(AbstractButton button) {
        return -1;
    }
}
