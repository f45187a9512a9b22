/*
 * Shows a collection of chemical records as a Swing table with one row per record, where each
 * column holds a record number, a structure or a text field, as set by a comma-separated spec
 * parsed in the constructor. Records are loaded into an MDocStorage by a RecordFetcher; its two
 * callbacks resync the row count and repaint the visible rows, always firing table events on the
 * event dispatch thread. The inner table model fetches cell values one record at a time into a
 * shared cache (cellValues, cellMProps, recordNumberOfCellValues), so reading any row overwrites
 * the values cached for the previous one. Structure cells are addressed by a molecule cell index,
 * record times molecule-column count plus component, and can be detached into separate windows
 * kept in molFrames. The constructor runs first, then init must run before anything that uses
 * viewPanel, theTable or scrollPane.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.io.MFieldAccessor;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.fieldaccess.MoleculeFieldAccessor;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.swing.ToggleButtonAction;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.JavaLangUtil;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.marvin.util.text.MStringTokenizer;
import beldetia.marvin.view.CellType;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.SequentialScheduler;
import beldetia.marvin.view.swing.CellFiller;
import beldetia.marvin.view.swing.RecordFetcher;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewHandler;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.marvin.view.swing.VisibleDocuments;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MProp;
import beldetia.struc.Molecule;
import beldetia.struc.prop.MMoleculeProp;
import beldetia.struc.prop.MPropFactory;
import beldetia.util.BondTable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Spreadsheet style view: one record per table row.
 *
 * @see beldetia.marvin.view.swing.ViewHandler
 */
public class SpreadsheetView extends ViewHandler
        implements RowColorFunction, ComponentListener, MouseListener,
                   ActionListener,
                   AdjustmentListener, PropertyChangeListener {

    /**
     * Labels for the line-wrap popup menu, looked up by key in initActions and showPopup.
     */
    private static final ResourceBundle RESOURCES =
            MolPanel.getResourceBundle(SpreadsheetView.class.getName());


    /**
     * Assigned in init; null until then, so most methods need init to have run.
     */
    private ViewPanel viewPanel;

    private CellFiller cellFiller;

    /**
     * Row height in pixels: 64 unless the panel's "rowHeight" parameter overrides it in init.
     */
    private int tableRowHeight = 64;
    private int tableColumnWidth = 64;
    /**
     * The table, split into parts at splitColumns; a global column index is mapped to its part
     * with getPartIndex and to a part-local index by subtracting getStartColumn.
     */
    private SplittedTable theTable;
    private JScrollPane scrollPane;
    private JProgressBar progressBar;

    private MTableModel tableModel;
    private MoleculeCellRenderer moleculeCellRenderer;

    /**
     * Maps molecule component index to table column. For the spec "#,M,T:NAME,M:PROD" the column
     * types are record number, molecule, text, molecule, so this holds {1, 3}. It is rebuilt when
     * a text column turns out to contain a molecule property.
     */
    private int[] molComponentIndices;

    /**
     * Column indices at which "|" tokens split the table; each value is the number of real columns
     * before the marker, so "M,|,T" gives {1}.
     */
    private int[] splitColumns;

    /**
     * Parallel arrays indexed by table column: cellTypes holds the kind of cell, and cellOptions
     * the text after the colon in the spec token, or null if the token had no colon.
     */
    private CellType[] cellTypes;
    private String[] cellOptions;

    // Cell values of the currently viewed record
    private int recordNumberOfCellValues;
    /**
     * Field properties of record recordNumberOfCellValues as filled by the field accessor;
     * recordNumberOfCellValues starts at -1, meaning no record is cached yet.
     */
    private MProp[] cellMProps;
    /**
     * Displayed values of the cached record: the label for the record number column, an MDocument
     * for molecule columns and a String for text columns.
     */
    private Object[] cellValues;

    /**
     * Per-column line wrap flag; initially true only for columns whose option is exactly "SMILES",
     * later changed from the header popup.
     */
    private boolean[] columnLineWrap;

    private MDocStorage docStorage;
    private RecordFetcher recordFetcher;

    /**
     * Range of rows asked for while their record was not yet in storage; -1 in both means the
     * range is empty. scrollBarUpdater0 fires one update for the range and then clears it.
     */
    private int firstRowToUpdateLater = -1;
    private int lastRowToUpdateLater = -1;


    /**
     * Makes the model's row count match the storage and tells the table which rows appeared or
     * vanished. For example, going from 10 to 25 records fires rows inserted 10..24; going from 25
     * to 10 fires rows deleted 10..24.
     */
    private Runnable scrollBarUpdater0 = new Runnable() {

        public void run() {

            int oldRowCount = tableModel.getRowCount();
            int newRowCount = getNumRecords();
            tableModel.rowCount = newRowCount;
            if (newRowCount > oldRowCount) {
                tableModel.fireTableRowsInserted(oldRowCount, newRowCount - 1);
            } else if (newRowCount < oldRowCount) {
                tableModel.fireTableRowsDeleted(newRowCount, oldRowCount - 1);
            }

            // update the rows whose update was postponed
            if (firstRowToUpdateLater >= 0) {
                if (firstRowToUpdateLater < newRowCount) {
                    if (lastRowToUpdateLater >= newRowCount) {
                        lastRowToUpdateLater = newRowCount - 1;
                    }
                    tableModel.fireTableRowsUpdated(
                            firstRowToUpdateLater, lastRowToUpdateLater);
                }
                firstRowToUpdateLater = -1;
                lastRowToUpdateLater = -1;
            }

        }

    };

    /**
     * Repaints the rows of the records the panel reports as visible: recordIndex 5 with 3
     * documents fires a change for rows 5..7.
     */
    private Runnable guiUpdater = new Runnable() {

        public void run() {

            VisibleDocuments visibleDocs = getVisibleDocs();
            int row = visibleDocs.getRecordIndex();
            int numDocs = visibleDocs.getNumDocuments();
            TableModelEvent tme = new TableModelEvent(
                    tableModel, row, row + numDocs - 1);
            tableModel.fireTableChanged(tme);

        }

    };

    // runs scrollBarUpdater0 on the event dispatch thread
    private Runnable scrollBarUpdater = new Runnable() {

        // Swing table events must be fired on the event dispatch thread, and the record fetcher
        // may call this from another thread, so off that thread the work is queued with
        // invokeLater.
        public void run() {

            if (EventQueue.isDispatchThread()) {
                scrollBarUpdater0.run();
            } else {
                EventQueue.invokeLater(scrollBarUpdater0);
            }

        }

    };
    

    /**
     * Windows holding detached structure cells. Each window's first content component is a
     * ViewCanvas whose cell index identifies it; findViewFrame searches this list in order.
     */
    private List<Window> molFrames;
    /**
     * Last on-screen bounds of each detached cell, keyed by molecule cell index, saved when a cell
     * is put back and restored when it is detached again.
     */
    private Map<Integer, Rectangle> molFrameRectangles;


    /**
     * Row count seen by the last full structure refresh in updateRecord0. It starts at 1, so the
     * first update that finds a different row count rebuilds the whole table.
     */
    private int numRecordsAtLastUpdateRecord;


    /**
     * Scale for detached windows: -1 means no default, and a per-cell entry in winScales takes
     * precedence over this value.
     */
    private double defaultWinScale;
    private Map<Integer, Double> winScales;


    // popup related
    private MAction wrapLinesAllOnAction;
    private MAction wrapLinesAllOffAction;
    private ToggleButtonAction wrapLinesColumnAction;
    /**
     * The popup most recently shown by showPopup.
     */
    private transient JPopupMenu currentPopup;


    /**
     * Returned by getNameAndArgs as "SpreadsheetView:" followed by the unchanged spec.
     */
    private String nameAndArgs;


    /**
     * @throws IllegalArgumentException if spec is invalid
     */
    public SpreadsheetView(String spec, MDocStorage docStorage0,
            SequentialScheduler scheduler,
            int testEndRecordIndex) {

        super();

        // With no storage supplied, a storage of one record is created, so docStorage is non-null
        // from here on.
        this.docStorage = (docStorage0 == null) ?
                new MDocStorage(1) : docStorage0;
        // When the storage produces a document, the panel applies the atom and bond sets for that
        // record. This uses viewPanel, which is assigned in init.
        docStorage.addListener(new MDocStorage.Listener() {

            public void docProduced(MDocStorage storage,
                    MDocument doc, int recordIndex) {

                viewPanel.setAtomAndBondSets(recordIndex);

            }

            public void storageSizeChanged(MDocStorage storage,
                    int oldSize, int newSize) {
            }

            public void storageSizeFinalized(MDocStorage storage) {
            }

        });

        // The fetcher gets both updaters: scrollBarUpdater after the record count changes, and
        // guiUpdater to repaint the visible rows after records arrive.
        this.recordFetcher = new RecordFetcher(docStorage,
                scrollBarUpdater, guiUpdater, scheduler, testEndRecordIndex);

        this.tableModel = new MTableModel();


        this.nameAndArgs = "SpreadsheetView:" + spec;


        // The spec is split on commas, with a backslash escaping a comma, and each token is
        // unescaped. A token is either a type alone or "type:option".
        MStringTokenizer st = new MStringTokenizer(spec, ',', '\\');

        this.recordNumberOfCellValues = -1;

        this.numRecordsAtLastUpdateRecord = 1;

        this.defaultWinScale = -1.0;
        this.winScales = new HashMap<Integer, Double>();
        this.molFrames = new ArrayList<Window>();
        this.molFrameRectangles = new HashMap<Integer, Rectangle>();


        int numMolComponents = 0;


        List cts = new ArrayList();
        List cos = new ArrayList();
        List<Integer> spcs = new ArrayList<Integer>();
        int col = 0;

        // Parses each token. "#" is the record number, "M" a molecule and "T" a text field. "|"
        // marks a split, uses no column and leaves col unchanged. Any other type throws
        // IllegalArgumentException. For "#,M,T:NAME,|,M:PROD" this gives four columns with options
        // null, null, NAME, PROD, splitColumns {3} and two molecule components.
        while (st.hasMoreTokens()) {

            String s = EncodingUtil.unescape(st.nextToken());
            // Only the first colon separates type and option, so "T:a:b" has type "T" and option
            // "a:b".
            int i = s.indexOf(':');
            CellType ct;
            String co;
            if (i >= 0) {
                String type = s.substring(0, i);
                String opt = s.substring(i + 1);
                // MOLECULE is only a starting value; each branch below either replaces it or
                // throws.
                ct = CellType.MOLECULE;
                if (type.equals("#")) {
                    ct = CellType.RECORD_NUMBER;
                } else if (type.equals("M")) {
                    ct = CellType.MOLECULE;
                    ++numMolComponents;
                } else if (type.equals("T")) {
                    ct = CellType.TEXT;
                } else if (type.equals("|")) {
                    // An option on a "|" token, as in "|:x", is dropped because the loop continues
                    // before the option is stored.
                    spcs.add(new Integer(col));
                    continue;
                } else {
                    throw new IllegalArgumentException(
                            "Invalid cell type \"" + type + "\"");
                }
                co = opt;
            } else {
                String type = s;
                ct = CellType.MOLECULE;
                if (type.equals("#")) {
                    ct = CellType.RECORD_NUMBER;
                } else if (type.equals("M")) {
                    ct = CellType.MOLECULE;
                    ++numMolComponents;
                } else if (type.equals("T")) {
                    ct = CellType.TEXT;
                } else if (type.equals("|")) {
                    spcs.add(new Integer(col));
                    continue;
                } else {
                    throw new IllegalArgumentException(
                            "Invalid cell type \"" + type + "\"");
                }
                co = null;
            }
            cts.add(ct);
            cos.add(co);
            ++col;

        }


        int numCells = cts.size();
        this.cellTypes = new CellType[numCells];
        this.cellOptions = new String[numCells];
        // The raw lists become arrays, so cellTypes.length is the table's column count from here
        // on.
        for (int i = 0; i < numCells; i++) {
            cellTypes[i] = (CellType) cts.get(i);
            cellOptions[i] = (String) cos.get(i);
        }

        this.splitColumns = new int[spcs.size()];
        for (int i = 0; i < splitColumns.length; i++) {
            splitColumns[i] = spcs.get(i).intValue();
        }

        this.cellValues = new Object[numCells];
        this.cellMProps = new MProp[numCells];


        this.columnLineWrap = new boolean[numCells];


        this.molComponentIndices = new int[numMolComponents];
        int mci = 0;
        // One pass sets the initial line wrap for each column and records the columns of molecule
        // type in spec order; mci ends equal to numMolComponents because both count the same "M"
        // tokens.
        for (int c = 0; c < numCells; c++) {

            String opt = cellOptions[c];
            columnLineWrap[c] = (opt != null) && opt.equals("SMILES");

            CellType ct = cellTypes[c];

            if (ct == CellType.MOLECULE) {
                molComponentIndices[mci++] = c;
            }
        }

        // Builds the popup actions, which read their labels from RESOURCES.
        initActions();
    }

    /**
     * @see beldetia.marvin.view.swing.ViewHandler#getNameAndArgs
     */
    public String getNameAndArgs() {
        return nameAndArgs;
    }

    /**
     * @see beldetia.marvin.view.swing.ViewHandler#destruct
     */
    protected void destruct() {
        // Drops the molecule renderer and unhooks the property listener. Before init, viewPanel is
        // null and only the renderer is cleared.
        moleculeCellRenderer = null;
        if (viewPanel != null) {
            viewPanel.removePropertyChangeListener(this);
        }
    }

    /**
     * @see beldetia.marvin.view.swing.ViewHandler#init
     */
    protected void init(ViewPanel viewPanel, Window parentFrame) {

        // The field is assigned before the check below, so the removal applies to the same panel
        // that is then registered. This keeps a repeated init from adding this listener twice to
        // that panel.
        this.viewPanel = viewPanel;


        String rowHeight0;
        // The parameter is parsed with Integer.parseInt, so a non-numeric value throws
        // NumberFormatException out of init.
        if ((rowHeight0 = viewPanel.getParameter("rowHeight")) != null) {
            this.tableRowHeight = Integer.parseInt(rowHeight0);
        }

        // avoid registering the listener twice
        if (this.viewPanel != null) {
            this.viewPanel.removePropertyChangeListener(this);
        }
        viewPanel.addPropertyChangeListener(this);

        this.cellFiller = new SpreadsheetCellFiller(viewPanel);


        GridBagLayout gbl = new GridBagLayout();
        viewPanel.setLayout(gbl);


        // Each table part's header gets this object as mouse listener for the column popup, the
        // default field font, and the panel's copy action under the "copy" key.
        this.theTable = new SplittedTable(tableModel, splitColumns);

        for (int t = 0; t < theTable.getPartCount(); t++) {
            JTable tbl = theTable.getPart(t);
            tbl.getTableHeader().addMouseListener(this);
            tbl.getTableHeader().setFont(viewPanel.getFieldFont(null));
            tbl.getActionMap().put("copy", viewPanel.getCommonActions().getCopyAction());
        }

        theTable.setRowSelectionAllowed(true);
        theTable.setColumnSelectionAllowed(true);
        theTable.addMouseListener(this);
        // Auto resize is off so that column widths from the parameters are kept and the table
        // scrolls horizontally instead of squeezing columns.
        theTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        theTable.setAutoCreateColumnsFromModel(false);
        theTable.setColumnFlags(0, 1);

        String colWidth;
        if ((colWidth = viewPanel.getParameter("columnWidth")) != null) {
            int colw = Integer.parseInt(colWidth);
            theTable.setDefaultColumnWidth(colw);
        }

        // set column widths according to "columnWidths"
        if ((colWidth = viewPanel.getParameter("columnWidths")) != null) {
            StringTokenizer st = new StringTokenizer(colWidth, ",");
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                String[] vals = s.split(":");
                int col = Integer.parseInt(vals[0]);
                int wd = Integer.parseInt(vals[1]);
                theTable.setDefaultColumnWidth(col, wd);
            }
        }

        theTable.setRowHeight(this.tableRowHeight);


        // Only the last part's scroll pane is watched. Moving its vertical scroll bar makes
        // adjustmentValueChanged queue fetching of the newly visible rows.
        this.scrollPane = theTable.createLastScrollPane();
        scrollPane.addComponentListener(this);
        scrollPane.getVerticalScrollBar().addAdjustmentListener(this);
        theTable.setJScrollPane(scrollPane);

        // The table takes row 0 of the grid bag with all the extra space; the progress bar in row
        // 1 gets no vertical weight, so only the table grows.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        Component c = viewPanel.add(theTable.getJComponent());
        gbl.setConstraints(c, gbc);


        this.progressBar = new JProgressBar();
        progressBar.setBorderPainted(false);
        gbc.gridy = 1;
        gbc.weighty = 0.0;
        c = viewPanel.add(progressBar);
        gbl.setConstraints(c, gbc);
        // The fetcher reports loading progress on this bar and shows its errors on the panel's
        // error display.
        if (recordFetcher != null) {
            recordFetcher.setProgressBar(this.progressBar);
            recordFetcher.setErrorDisplay(viewPanel.getErrorDisplay());
        }


        int numMolComponents = getNumMoleculesInRecord();

        this.moleculeCellRenderer = new MoleculeCellRenderer(viewPanel, theTable);


        // Every column gets a renderer and editor that match its type and line wrap setting.
        for (int col = 0; col < cellTypes.length; col++) {
            updateCellRendererInColumn(col);
        }

        // An empty storage is grown to one record, so the table starts with one row that is filled
        // once the record is loaded.
        if (docStorage.getSize() == 0) {
            // sets tableModel.rowCount and schedules a scrollbar update
            setNumRecords(1);
        }

        // Panel arrays sized for one record of numMolComponents structures.
        this.viewPanel.initMolArrays(1, numMolComponents);

    }

    /**
     * @see beldetia.marvin.view.swing.ViewHandler#setMarvinCursor()
     */
    protected void setMarvinCursor() {
    }

    /**
     * @see beldetia.marvin.view.swing.ViewHandler#initTransientC
     */
    protected void initTransientC() {
    }

    /**
     * @see beldetia.marvin.view.swing.ViewHandler#isIncrementable
     */
    public boolean isIncrementable() {
        // Always true: the view accepts more records after creation.
        return true;
    }

    /**
     * @see beldetia.marvin.view.swing.ViewHandler#getStorage()
     */
    public MDocStorage getStorage() {
        return docStorage;
    }

    /**
     * @see beldetia.marvin.view.swing.ViewHandler#getCellFiller
     */
    public CellFiller getCellFiller() {
        return cellFiller;
    }

    /**
     * @see beldetia.marvin.view.swing.ViewHandler#getRecordFetcher
     */
    public RecordFetcher getRecordFetcher() {
        return recordFetcher;
    }

    /**
     * @return the number of columns currently in the table
     */
    public int getColumnCount() {
        return tableModel.getColumnCount();
    }

    /**
     * Returns the number of records that are in a visual row
     * (always 1 in this implementation).
     */ 
    public int getNumRecordsInARow() {
        return 1;
    }

    /**
     * @see beldetia.marvin.view.swing.ViewHandler#setNumRecords(int)
     */
    protected void setNumRecords(int newSize) {

        // Resizes the storage and table to newSize records. copyEndRecordIndex is how many
        // existing records survive. With two molecule columns, shrinking from 10 to 4 records
        // keeps molecule cells 0..7 and puts back any detached cell at index 8 or higher.
        int nmic = getNumMoleculesInRecord();


        int oldSize = getNumRecords();
        int copyEndRecordIndex = Math.min(newSize, oldSize);
        int copyEndMolCellIndex = copyEndRecordIndex * nmic;

        if (docStorage != null) {
            docStorage.setSize(newSize);
        } else {
            // Without a storage, a new one and a new fetcher are built, keeping the old fetcher's
            // scheduler and end record index.
            docStorage = new MDocStorage(newSize);
            RecordFetcher oldRecordFetcher = recordFetcher;
            recordFetcher = new RecordFetcher(docStorage, scrollBarUpdater, guiUpdater,
                    oldRecordFetcher.getScheduler(),
                    oldRecordFetcher.getEndRecordIndex());
            recordFetcher.getScheduler().setDebug(getDebug());
        }

        // put back detached cells that are out of range
        if (newSize == copyEndRecordIndex) {
            for (int visDocIndex = molFrames.size() - 1; visDocIndex >= 0; visDocIndex--) {
                Window f = molFrames.get(visDocIndex);
                ViewCanvas vc = getViewCanvas(f);
                int molCellIndex = vc.getCellIndex();
                if (molCellIndex < copyEndMolCellIndex) {
                    continue;
                }
                setWinmode(0, molCellIndex);
            }
            // remove MolFrameRectangles objects that are out of range
            for (Iterator<Integer> it = molFrameRectangles.keySet().iterator(); it.hasNext(); ) {
                int idx = it.next().intValue();
                if (idx < copyEndMolCellIndex) {
                    continue;
                }
                it.remove();
            }
        }

        // apply selection and set parameters to the new records
        for (int i = copyEndRecordIndex; i < docStorage.getSize(); i++) {
            for (int j = 0; j < nmic; j++) {
                int molCellIndex = i * nmic + j;
                // j is below nmic, so it names component j of the record; component 0 gives a null
                // field key, which is the record's main document.
                String field = fieldKeyFromMolCellIndex(j);
                // set selection atoms
                String selStr;
                if ((selStr = viewPanel.getParameter("selection" + molCellIndex)) != null) {
                    docStorage.setSelectedAtoms(i, field, selStr);
                }
                // atom set stuff
                for (int k = 0; k <= 63; k++) {
                    String pair = molCellIndex + "." + k;
                    String val = viewPanel.getParameter("set" + pair + "|atomSet" + pair);
                    if (val != null) {
                        docStorage.setAtomSetSeq(i, field, val, k);
                    }
                }
                // bond set stuff
                for (int k = 0; k <= 63; k++) {
                    String pair = molCellIndex + "." + k;
                    String val;
                    if ((val = viewPanel.getParameter("bondSet" + pair)) != null) {
                        docStorage.setBondSetSeq(i, field, val, k);
                    }
                }
            }
        }

        // The model's count changes at once, but the table learns of inserted or deleted rows only
        // when scrollBarUpdater runs on the scheduler.
        tableModel.rowCount = newSize;
        getScheduler().invokeLater(scrollBarUpdater, Integer.MAX_VALUE, "scrollbar update");

    }

    // don't update panel but do update scrollbars
    protected void storageSizeChanged(int oldSize, int newSize) {
        // The row count is not touched here; scrollBarUpdater0 later reads the storage size and
        // fires the row events on the event dispatch thread.
        getScheduler().invokeLater(scrollBarUpdater, Integer.MAX_VALUE, "scrollbar update");
    }

    /**
     * @see beldetia.marvin.view.swing.ViewHandler#storageSizeFinalized(int)
     */
    protected void storageSizeFinalized(int newSize) {
        // end of list reached
    }

    /**
     * @see beldetia.marvin.view.swing.ViewHandler#getNumMoleculesInRecord
     */
    public int getNumMoleculesInRecord() {
        // The length of molComponentIndices can grow after construction when a text column is
        // converted to a molecule column, which changes every molecule cell index calculation
        // based on it.
        return molComponentIndices.length;
    }

    /**
     * @see beldetia.marvin.view.swing.ViewHandler#readTextFieldValues
     */
    public String[] readTextFieldValues(int recordIndex, String[] field_names) {

        // Loads the record's main document. An unavailable, cancelled or failed read prints a
        // message and returns null instead of an array.
        MDocument md = null;
        try {
            md = docStorage.getMainDoc(recordIndex, null);
        } catch (MDocStorage.RecordUnavailableException rux) {
            System.err.println("Record " + recordIndex + " unavailable");
            return null;
        } catch (MDocStorage.CancellationException cex) {
            System.err.println("Record " + recordIndex + " reading canceled");
            return null;
        } catch (IOException iox) {
            System.err.println("Record " + recordIndex + " reading I/O error");
            return null;
        }
        Molecule mmol = (md != null) ? (Molecule) md.getMainMoleculeGraph() : null;


        // Field properties are fetched for every column using the column options as field keys,
        // and this record becomes the owner of cellMProps.
        this.recordNumberOfCellValues = recordIndex;
        docStorage.getFieldAccessor().getFields(recordIndex, mmol, cellOptions, cellMProps);


        // Counts text columns. The caller's array is reused only if its length matches this count;
        // otherwise a new one is made.
        int tc = 0;
        for (int col = 0; col < cellTypes.length; col++) {
            if (cellTypes[col] != CellType.TEXT) {
                continue;
            }
            tc++;
        }
        if (field_names == null || field_names.length != tc) {
            field_names = new String[tc];
        }

        int idx = 0;
        // Fills the text values in column order: for columns #, M, T:NAME, T:MW the result is
        // {name, mw}. A value that fails to convert becomes "".
        for (int col = 0; col < cellTypes.length; col++) {
            if (cellTypes[col] != CellType.TEXT) {
                continue;
            }
            String val = "";
            try {
                val = cellMProps[col].convertToString(null);
            } catch (MolExportException mx) {
            }
            field_names[idx++] = val;
        }

        return field_names;
    }

    /**
     * @see beldetia.marvin.view.swing.ViewHandler#setMainDocumentInRecord
     */
    protected void setMainDocumentInRecord(int recordIndex, MDocument mdoc) {

        // After storing the document, each structure of the record that is detached into a window
        // gets its title refreshed. With two molecule columns, record 3 field 1 is cell 7.
        docStorage.storeMainDoc(mdoc, recordIndex);

        int numberOfFields = getNumMoleculesInRecord();

        for (int fieldIndex = 0; fieldIndex < numberOfFields; fieldIndex++) {
            int molCellIndex = recordIndex * numberOfFields + fieldIndex;
            String fieldName = fieldKeyFromMolCellIndex(molCellIndex);
            int visDocIndex = findViewFrame(molCellIndex);
            if (visDocIndex >= 0) {
                Window win = molFrames.get(visDocIndex);
                try {
                    MDocument md = docStorage.getDoc(recordIndex, fieldName);
                    ((CallbackIface) win).callback("setTitle", md);
                } catch (MDocStorage.RecordUnavailableException rux) {
                    // A missing record abandons the remaining fields, while an I/O error only
                    // skips this one.
                    System.err.println("setMainDocumentInRecord(" + recordIndex + ", doc): " +
                            "cannot getDoc(" + recordIndex + ", " + fieldName + ")");
                    return;
                } catch (IOException iox) {
                    System.err.println("setMainDocumentInRecord(" + recordIndex + ", doc): " +
                            "cannot getDoc(" + recordIndex + ", " + fieldName + ")");
                }
            }
        }

    }

    /**
     * @see beldetia.marvin.view.swing.ViewHandler#getTopLeft
     */
    public int getTopLeft() {
        // Converts the view's top-left position to an index over all cells, row times column count
        // plus global column. With 5 columns, top row 3, and the last part starting at column 2
        // and scrolled to its column 1, the result is 15 + 3 = 18.
        int ncc = getColumnCount();
        return theTable.getTopRow() * ncc +
                (theTable.getLastTable().getLeftColumn() +
                theTable.getStartColumn(theTable.getPartCount() - 1));
    }

    /**
     * @see beldetia.marvin.view.swing.ViewHandler#setTopLeft
     */
    public void setTopLeft(int topLeft) {
        // Inverse of getTopLeft; 18 with 5 columns gives row 3 and global column 3, that is column
        // 1 of a last part starting at 2. Before init there is no table and nothing happens.
        if (theTable == null) {
            return;
        }
        int ncc = getColumnCount();
        int row = topLeft / ncc;
        int col = topLeft - row * ncc;
        theTable.setTopRow(row);
        theTable.getLastTable().setLeftColumn(col - theTable.getStartColumn(theTable.getPartCount() - 1));
    }

    /**
     * @see beldetia.marvin.view.swing.ViewHandler#setScrollBarsValue
     */
    public void setScrollBarsValue(int horizontal, int vertical) {
        JScrollBar hscrollbar = scrollPane.getHorizontalScrollBar();
        JScrollBar vscrollbar = scrollPane.getVerticalScrollBar();
        if (hscrollbar != null) {
            hscrollbar.setValue(horizontal);
        }
        if (vscrollbar != null) {
            vscrollbar.setValue(vertical);
        }
    }

    /**
     * @see beldetia.marvin.view.swing.ViewHandler#getScrollBarRowIncrement
     */
    public int getScrollBarRowIncrement() {
        return theTable.getRowHeight();
    }

    /**
     * @see beldetia.marvin.view.swing.ViewHandler#getScrollBarsMax
     */
    public int[] getScrollBarsMax() {
        // -1 stays in place for a scroll bar the pane does not have.
        int[] maxes = {-1, -1};
        JScrollBar hscrollbar = scrollPane.getHorizontalScrollBar();
        JScrollBar vscrollbar = scrollPane.getVerticalScrollBar();
        if (hscrollbar != null) {
            maxes[0] = hscrollbar.getMaximum();
        }
        if (vscrollbar != null) {
            maxes[1] = vscrollbar.getMaximum();
        }
        return maxes;
    }

    /**
     * @see beldetia.marvin.view.swing.ViewHandler#setScrollBarsMax
     */
    public void setScrollBarsMax(int max_horiz, int max_vert) {
        JScrollBar hscrollbar = scrollPane.getHorizontalScrollBar();
        JScrollBar vscrollbar = scrollPane.getVerticalScrollBar();
        if (hscrollbar != null) {
            hscrollbar.setMaximum(max_horiz);
        }
        if (vscrollbar != null) {
            vscrollbar.setMaximum(max_vert);
        }
    }


    protected void initMainDocumentInRecord(int recordIndex, boolean detach) {
    }

    /**
     * Component 0 maps to a null field key, which is the main document. Only a document already in
     * the storage's cache is returned; nothing is loaded.
     */
    protected MDocument getCachedDocument(int recordIndex, int
            molComponentIndex) {
        String fieldName = fieldKeyFromMolCellIndex(molComponentIndex);
        return docStorage.getCachedDoc(recordIndex, fieldName);
    }

    /**
     * @see beldetia.marvin.view.swing.ViewHandler#setDocument
     */
    protected void setDocument(int recordIndex, int
            molComponentIndex, MDocument mdoc) {
        // Component 0 is the record's main document; other components are stored under their
        // column's field key.
        if (molComponentIndex == 0) {
            // main document of the record
            docStorage.storeMainDoc(mdoc, recordIndex);
        } else {
            // field document
            String fieldName = fieldKeyFromMolCellIndex(molComponentIndex);
            docStorage.storeDoc(mdoc, recordIndex, fieldName);
        }
    }

    /**
     * @see beldetia.marvin.view.swing.ViewHandler#setMolPainter
     */
    protected void setMolPainter(int recordIndex, int
            molComponentIndex, MolPainter mp) {
        String fieldName = fieldKeyFromMolCellIndex(molComponentIndex);
        docStorage.setMolPainter(recordIndex, fieldName, mp);
    }

    /**
     * @see beldetia.marvin.view.swing.ViewHandler#getMolPainter
     */
    public MolPainter getMolPainter(int molCellIndex) {
        int recordIndex = recordIndexFromMolCellIndex(molCellIndex);
        String fieldName = fieldKeyFromMolCellIndex(molCellIndex);
        return docStorage.getMolPainter(recordIndex, fieldName);
    }

    /**
     * @see beldetia.marvin.view.swing.ViewHandler#setMolCenter
     */
    public void setMolCenter(int molCellIndex, DPoint3 center) {
        int recordIndex = recordIndexFromMolCellIndex(molCellIndex);
        String fieldName = fieldKeyFromMolCellIndex(molCellIndex);
        docStorage.setMolCenter(recordIndex, fieldName, center);
    }

    /**
     * @see beldetia.marvin.view.swing.ViewHandler#getMolCenter
     */
    public DPoint3 getMolCenter(int molCellIndex) {
        int recordIndex = recordIndexFromMolCellIndex(molCellIndex);
        String fieldName = fieldKeyFromMolCellIndex(molCellIndex);
        return docStorage.getMolCenter(recordIndex, fieldName);
    }

    /**
     * @param recordIndex the record (table row) index
     * @param color the color to associate the row with.
     *     If it is <code>null</code>, the row will not be colored.
     */
    public void setRecordIDBackground(int recordIndex, Color color) {
        // A null color is stored as 0, and rowBackground turns 0 back into null. A color whose
        // getRGB is 0, fully transparent black, is therefore treated the same as no color. Only
        // column 0 of the row is refreshed.
        int rgba = (color != null) ? color.getRGB() : 0;
        docStorage.setIDBackgroundRGBA(recordIndex, rgba);
        tableModel.fireTableCellUpdated(recordIndex, 0);
    }

    /**
     * @param recordIndex the record (table row) index
     * @param color the color to associate the row with.
     *     If it is <code>null</code>, the row will not be colored.
     */    
    public void setRecordIDForeground(int recordIndex, Color color) {
        int rgba = (color != null) ? color.getRGB() : 0;
        docStorage.setIDForegroundRGBA(recordIndex, rgba);
        tableModel.fireTableCellUpdated(recordIndex, 0);
    }

    /**
     * @see RowColorFunction#rowBackground
     */
    public Color rowBackground(int row) {
        // The stored value includes alpha, so the Color is built with hasalpha set to keep
        // transparency.
        int rgba = docStorage.getIDBackgroundRGBA(row);
        return (rgba != 0) ? new Color(rgba, true) : null;
    }

    /**
     * @see RowColorFunction#rowForeground
     */
    public Color rowForeground(int row) {
        int rgba = docStorage.getIDForegroundRGBA(row);
        return (rgba != 0) ? new Color(rgba, true) : null;
    }

    /**
     * @see beldetia.marvin.view.swing.ViewHandler#repaintMolComponent
     */
    protected void repaintMolComponent(int molCellIndex) {
        // Splits the molecule cell index into row and component and refreshes that structure's
        // cell: with two molecule columns at {1, 3}, cell 7 is row 3, component 1, column 3.
        int nmic = getNumMoleculesInRecord();
        int row = recordIndexFromMolCellIndex(molCellIndex);
        int mci = molCellIndex - row * nmic;
        int col = molComponentIndices[mci];
        tableModel.fireTableCellUpdated(row, col);
    }

    /**
     * @see beldetia.marvin.view.swing.ViewHandler#repaintMols
     */
    protected void repaintMols() {
        // One change event per molecule column, spanning all rows; other columns are left
        // unchanged.
        int nrows = theTable.getRowCount();
        for (int index = 0; index < molComponentIndices.length; index++) {
            int ncol = molComponentIndices[index];
            // update the full column
            TableModelEvent tme = new TableModelEvent(
                    tableModel, 0, nrows - 1, ncol);
            tableModel.fireTableChanged(tme);
        }
    }

    /**
     * @see beldetia.marvin.view.swing.ViewHandler#repaintText
     */
    protected void repaintText() {
        tableModel.fireTableDataChanged();
    }

    /**
     * @see beldetia.marvin.view.swing.ViewHandler#setVisibleSize
     */
    protected void setVisibleSize(int maxcols, int maxrows) {
    }

    /**
     * @see beldetia.marvin.view.swing.ViewHandler#visibleCells
     */
    protected void visibleCells(boolean showDocs) {
        // Canvas i of the panel shows molecule component i of the displayed record.
        if (showDocs) {
            int nmic = getNumMoleculesInRecord();
            for (int i = 0; i < nmic; i++) {
                viewPanel.setVisibleCanvas(i, i);
            }
        }
    }

    /**
     * Applies the stored selected atoms and set sequences to the loaded record.
     *
     * @see beldetia.marvin.view.swing.ViewHandler#molLoaded
     */
    protected void molLoaded(MDocument mdoc, int recordIndex) {

        // After storing the main document, each structure of the record gets the atom selection
        // and set sequences waiting in the storage. A null document is stored and nothing else
        // happens.
        int nmic = getNumMoleculesInRecord();

        if (mdoc == null) {
            setMainDocumentInRecord(recordIndex, null);
        } else {
            setMainDocumentInRecord(recordIndex, mdoc);

            for (int fc = 0; fc < nmic; ++fc) {
                String fieldName = fieldKeyFromMolCellIndex(fc);
                int[] selectedAtoms = docStorage.getSelectedAtoms(recordIndex, fieldName);
                MDocument doc = null;
                try {
                    // Storage failures here are rethrown unchecked, because the caller has no
                    // checked exception to report them with.
                    doc = docStorage.getDoc(recordIndex, fieldName);
                } catch (MDocStorage.RecordUnavailableException rux) {
                    throw JavaLangUtil.newRuntimeException(rux);
                } catch (IOException iox) {
                    throw JavaLangUtil.newRuntimeException(iox);
                }
                Molecule[] mols = (doc != null) ? doc.getPrimaryMolecules() : null;

                // set selected atoms
                if (mols != null && selectedAtoms != null) {
                    // Stored atom indices are applied to each primary molecule that has such an
                    // atom: selection {0, 5, 12} on a 10-atom molecule selects atoms 0 and 5 and
                    // skips 12.
                    for (int an = 0; an < selectedAtoms.length; ++an) {
                        int ai = selectedAtoms[an];
                        for (int mi = 0; mi < mols.length; ++mi) {
                            if (ai < 0 || ai >= mols[mi].getAtomCount()) {
                                continue;
                            }
                            mols[mi].getAtom(ai).setSelected(true);
                        }
                    }
                }

                // The stored selection is cleared once applied, so reloading the record does not
                // select the atoms again.
                docStorage.setSelectedAtoms(recordIndex, fieldName, (int[]) null);

                // set set seq (atoms and bonds)
                if (mols != null) {
                    doSetSetSeqs(mols, recordIndex, fc);
                }

            }

        }

    }

    /**
     * Sets the cell value according to the column type.<br>
     *
     * @see beldetia.marvin.view.swing.ViewHandler#setValueAt(Object, int, String)
     */
    protected void setValueAt(Object val, int rowIndex, String fieldName) {
        // With a field name, the value goes to the first column whose option equals it, of any
        // type; no match means nothing happens.
        if (fieldName != null) {
            // assign value to field
            int fc = -1;
            for (int i = 0; i < cellOptions.length; i++) {
                String opt = cellOptions[i];
                if (opt != null && opt.equals(fieldName)) {
                    fc = i;
                    break;
                }
            }
            if (fc >= 0) {
                tableModel.setValueAt(val, rowIndex, fc);
            }
        } else if (val == null || val instanceof MDocument) {
            // With no field name, only a null or an MDocument is taken: it is treated as the
            // record's loaded main document and shown in the first molecule column without an
            // option. Any other value is ignored.
            molLoaded((MDocument) val, rowIndex);

            int fc = -1;
            for (int i = 0; i < cellOptions.length; i++) {
                if (cellOptions[i] == null && cellTypes[i] == CellType.MOLECULE) {
                    fc = i;
                    break;
                }
            }
            if (fc >= 0) {
                tableModel.setValueAt(val, rowIndex, fc);
            }
        }
    }

    /**
     * @see beldetia.marvin.view.swing.ViewHandler#setAtomSetSeq
     */
    public void setAtomSetSeq(int molCellIndex, int atomIndex, int seq) {

        getNumRecords();
        int numberOfFields = getNumMoleculesInRecord();

        // With two molecule columns, cell 7 is record 3, field 1. If the document is cached, its
        // atoms are changed directly; otherwise the storage keeps the value until the record is
        // loaded.
        int recordIndex = molCellIndex / numberOfFields;
        int fieldIndex = molCellIndex - recordIndex * numberOfFields;
        String field = fieldKeyFromMolCellIndex(fieldIndex);

        MDocument mdoc = getCachedDocument(recordIndex, fieldIndex);
        if (mdoc != null) {
            Molecule[] mols = mdoc.getPrimaryMolecules();
            for (int j = 0; j < mols.length; j++) {
                mols[j].getAtom(atomIndex).setSetSeq(seq);
            }

            // the document is cached: it was modified directly, repaint it
            ViewCanvas vc = getCanvas(molCellIndex);
            if (vc != null) {
                vc.repaint();
            }
        } else {
            docStorage.setAtomSetSeq(recordIndex, field, atomIndex, seq);
        }
    }

    /**
     * @see beldetia.marvin.view.swing.ViewHandler#setBondSetSeq
     */
    public void setBondSetSeq(int molCellIndex, int atomIndex1, int atomIndex2, int seq) {
        // The pair is sorted so that (7, 3) and (3, 7) are stored and looked up as the same bond
        // (3, 7).
        if (atomIndex2 < atomIndex1) {
            int tmp = atomIndex2;
            atomIndex2 = atomIndex1;
            atomIndex1 = tmp;
        }

        getNumRecords();
        int numberOfFields = getNumMoleculesInRecord();

        int recordIndex = molCellIndex / numberOfFields;
        int fieldIndex = molCellIndex - recordIndex * numberOfFields;
        String field = fieldKeyFromMolCellIndex(fieldIndex);

        MDocument mdoc = getCachedDocument(recordIndex, fieldIndex);
        if (mdoc != null) {
            Molecule[] mols = mdoc.getPrimaryMolecules();
            for (int j = 0; j < mols.length; j++) {
                BondTable bt = mols[j].getBondTable();
                // The bond is found in each primary molecule through its bond table from the two
                // atom indices.
                mols[j].getBond(bt.getBondIndex(atomIndex1, atomIndex2)).setSetSeq(seq);
            }

            // the document is cached: it was modified directly, repaint it
            ViewCanvas vc = getCanvas(molCellIndex);
            if (vc != null) {
                vc.repaint();
            }
        } else {
            docStorage.setBondSetSeq(recordIndex, field, atomIndex1, atomIndex2, seq);
        }
    }

    /**
     * @see beldetia.marvin.view.swing.ViewHandler#setBondSetSeqAll
     */
    public void setBondSetSeqAll(int molCellIndex, int seq) {
        getNumRecords();
        int numberOfFields = getNumMoleculesInRecord();

        int recordIndex = molCellIndex / numberOfFields;
        int fieldIndex = molCellIndex - recordIndex * numberOfFields;
        String field = fieldKeyFromMolCellIndex(fieldIndex);

        MDocument mdoc = getCachedDocument(recordIndex, fieldIndex);
        if (mdoc != null) {
            // Unlike the atom and single-bond setters, this covers all non-empty molecules of the
            // document, not only the primary ones.
            Molecule[] mols = mdoc.getAllNonEmptyMolecules();
            for (int j = 0; j < mols.length; j++) {
                for (int b = 0; b < mols[j].getBondCount(); b++) {
                    mols[j].getBond(b).setSetSeq(seq);
                }
            }

            // the document is cached: it was modified directly, repaint it
            ViewCanvas vc = getCanvas(molCellIndex);
            if (vc != null) {
                vc.repaint();
            }
        } else {
            docStorage.setBondSetSeqAll(recordIndex, field, seq);
        }
    }

    private void doSetSetSeqs(Molecule[] mols, int recordIndex, int molCellIndex) {
        // The index is reduced modulo the molecule column count, so callers may pass either a
        // component index or a full molecule cell index.
        String fieldName = fieldKeyFromMolCellIndex(molCellIndex);
        // apply painter settings to doc
        docStorage.doSetSetSeqs(mols, recordIndex, fieldName);

        MolPainter mp = docStorage.getMolPainter(recordIndex, fieldName);
        // Palette entries left unset are filled against the cell's painter background, or the
        // panel's molecule background when the cell has no painter.
        Color bg = (mp != null) ? mp.getBackground() : viewPanel.getMolbg();

        for (int i = 0; i < mols.length; i++) {
            viewPanel.painterCommon.fillUnsetSetPaletteInDoc(mols[i], bg);
        }
    }

    /**
     * @see beldetia.marvin.view.swing.ViewHandler#setWinScale(double)
     */
    protected void setWinScale(double scale) {
        // Default scale for windows opened later; a per-cell scale set below takes precedence.
        this.defaultWinScale = scale;
    }

    /**
     * @see beldetia.marvin.view.swing.ViewHandler#setWinScale(int, double)
     */
    protected void setWinScale(int molCellIndex, double scale) {
        winScales.put(new Integer(molCellIndex), new Double(scale));
    }

    /**
     * @see beldetia.marvin.view.swing.ViewHandler#setDetachable
     */
    protected void setDetachable(boolean detachable) {
        // Enables or disables the detach-to-window action on the editor of each molecule column.
        for (int index = 0; index < molComponentIndices.length; index++) {
            int ncol = molComponentIndices[index];
            TableColumn tc = theTable.getColumn(ncol);
            tc.getCellRenderer();
            ViewCanvas vc = (ViewCanvas) tc.getCellEditor();
            vc.getWindowAction().setEnabled(detachable);
        }
    }

    /**
     * @see beldetia.marvin.view.swing.ViewHandler#setWinmode
     * @param mode 1 to show the cell in a separate frame,
     * 0 to put it back into the table
     */
    protected void setWinmode(int mode, int molCellIndex) {

        // Mode 1 detaches the cell into a window, mode 0 puts it back, and any other mode only
        // repaints. win is the cell's existing window, or null if the cell is not detached.
        int visDocIndex = findViewFrame(molCellIndex);
        Window win = (visDocIndex >= 0) ? molFrames.get(visDocIndex) : null;


        int nmic = getNumMoleculesInRecord();
        int recordIndex = recordIndexFromMolCellIndex(molCellIndex);
        int molComponentIndex = molCellIndex - recordIndex * nmic;
        String fieldName = fieldKeyFromMolCellIndex(molComponentIndex);
        MolPainter mp = docStorage.getMolPainter(recordIndex, fieldName);


        if (mode == 1) {

            // A cell whose document is not cached yet opens on an empty molecule, with the center
            // stored for that field.
            MDocument mdoc = getCachedDocument(recordIndex, molComponentIndex);
            if (mdoc == null) {
                mdoc = new MDocument(new Molecule());
            }
            ViewCanvas vc = new ViewCanvas(viewPanel, mdoc, mp, molCellIndex);
            vc.setCenter(docStorage.getMolCenter(recordIndex, fieldName));

            if (mdoc != null) {
                if (win == null) {
                    CallbackIface callback = null;
                    try {
                        // find parent window
                        Window ancestor = SwingUtilities.getWindowAncestor(viewPanel);
                        // The window module is loaded with a constructor taking a Dialog or a
                        // Frame to match the panel's ancestor window. A SecurityException thrown
                        // while initializing the module class is passed on and reported as a
                        // firewall error; any other failure leaves callback null and no window is
                        // opened.
                        if (ancestor instanceof Dialog || ancestor instanceof Frame) {
                            Class pc = (ancestor instanceof Dialog) ? Dialog.class : Frame.class;
                            try {
                                callback = (CallbackIface) MarvinModule.load("view.swing.MViewFrame",
                                        new Class[]{pc}, new Object[]{ancestor}, viewPanel);
                            } catch (ExceptionInInitializerError ex) {
                                Throwable cause = ex.getCause();
                                if (cause instanceof SecurityException) {
                                    throw (SecurityException) cause;
                                }
                                throw ex;
                            } catch (Throwable ex) {
                                callback = null;
                            }
                        } else {
                            // ancestor is neither a dialog nor a frame
                            callback = (CallbackIface) MarvinModule.load("view.swing.MViewFrame", viewPanel);
                        }
                    } catch (SecurityException six) {
                        viewPanel.getErrorDisplay().firewallError(six, null);
                    }

                    // The window gets its index and panel before init and its title after, in this
                    // order.
                    if (callback != null) {
                        callback.callback("setIndex", new Integer(molCellIndex));
                        callback.callback("setViewPanel", viewPanel);
                        callback.callback("init", null);
                        callback.callback("setTitle", mdoc);
                    }
                    win = (Window) callback;
                    // Registers the new window in molFrames; a null window is not added.
                    setFrame(molCellIndex, win);
                }
                // requested scale: per cell, default, or the panel's
                Double ds = winScales.get(new Integer(molCellIndex));
                vc.setReqScale(ds != null ? ds.doubleValue() : 
                        ((defaultWinScale > 0.0) ? defaultWinScale : viewPanel.getWinScale()));
            }

            if (win != null) {

                // The table's canvas for the cell is disabled while the window shows it. The
                // window is packed first, and then any saved bounds override the packed size and
                // position.
                removeCellFromPanel(molCellIndex);
                Font font = viewPanel.getFont();
                ((RootPaneContainer) win).getContentPane().setFont(font);
                ((CallbackIface) win).callback("setViewCanvas", vc);
                win.pack();
                // set frame location and size if stored
                Rectangle rect = molFrameRectangles.get(new Integer(molCellIndex));
                if (rect != null) {
                    win.setLocation(rect.x, rect.y);
                    win.setSize(new Dimension(rect.width, rect.height));
                }
                // disable original canvas
                vc = getCanvasInTable(molCellIndex);
                if (vc != null) {
                    vc.setEnabled(false);
                }
                viewPanel.showWindow(win);

                win.requestFocus();
            }
        } else if (mode == 0) {
            // remember frame position
            if (win != null) {
                // The window's bounds are saved under the cell index, so the next detach of the
                // cell reopens it in the same place.
                Point loc = win.getLocation();
                Dimension dim = win.getSize();
                Rectangle rect = new Rectangle(loc.x, loc.y, dim.width, dim.height);
                molFrameRectangles.put(new Integer(molCellIndex), rect);


                ViewCanvas vc = getViewCanvas(win);
                // re-enable the canvas in the table
                addCanvasAgain(recordIndex, molComponentIndex);
                vc.resetView();

                viewPanel.validate();

                if (win != null) {
                    viewPanel.unregWindow(win);
                    setFrame(molCellIndex, null);
                }
            }
        }
        viewPanel.repaint();
    }

    public void unsetWinmode(int mode, MolPainter mp, double winScale) {
        // A non-positive window scale sets the painter's scale to -1.
        mp.setScale((winScale > 0.0) ? winScale : -1.0);
    }

    public Window getFrame(int cellIndex) {
        int visi = findViewFrame(cellIndex);
        return visi >= 0 ? molFrames.get(visi) : null;
    }

    /**
     * Replaces the cell's window, removes the entry when win is null, or appends a new window; a
     * null for an undetached cell changes nothing.
     */
    private void setFrame(int cellIndex, Window win) {
        int visi = findViewFrame(cellIndex);
        if (visi >= 0) {
            if (win != null) {
                molFrames.set(visi, win);
            } else {
                molFrames.remove(visi);
            }
        } else if (win != null) {
            molFrames.add(win);
        }
    }

    protected void updateRecord(final int irec) {

        // The cell values are computed on the calling thread; only the table events are moved onto
        // the event dispatch thread.
        updateCellValuesArray(irec);

        if (EventQueue.isDispatchThread()) {
            updateRecord0(irec);
        } else {
            EventQueue.invokeLater(new Runnable() {

                public void run() {
                    updateRecord0(irec);
                }

            });
        }

    }

    private void updateRecord0(int irec) {

        // full update needed when num records change
        if (tableModel.getRowCount() != numRecordsAtLastUpdateRecord &&
                numRecordsAtLastUpdateRecord <= 1) {

            int newValue = getNumRecords();
            numRecordsAtLastUpdateRecord = newValue;

            tableModel.rowCount = newValue;
            tableModel.fireTableStructureChanged();

        } else {
            tableModel.fireTableRowsUpdated(irec, irec);
        }

        // Column types may have changed while loading the record, so renderers and editors are
        // checked for every column.
        for (int c = 0; c < cellTypes.length; c++) {
            updateCellRendererInColumn(c);
        }


    }

    private void updateCellRendererInColumn(int c) {

        // Columns already holding the right renderer and editor are left alone, so editing state
        // and animations are kept.
        if (isRightCellRendererInColumn(c)) {
            return;
        }
        TableColumn tc = theTable.getColumn(c);
        TableCellRenderer tcr = tc.getCellRenderer();
        TableCellEditor tce = tc.getCellEditor();

        CellType ct = cellTypes[c];

        // Molecule columns share one renderer but get a new editor each, with the detach action
        // enabled only if the panel allows detaching.
        if (ct == CellType.MOLECULE) {
            destroyOldCellRendererAndEditor(tc, tcr, tce);
            tc.setCellRenderer(moleculeCellRenderer);

            MoleculeCellEditor moleculeCellEditor =
                    new MoleculeCellEditor(viewPanel, theTable);
            moleculeCellEditor.getWindowAction().setEnabled(viewPanel.isDetachable());
            tc.setCellEditor(moleculeCellEditor);
        } else if (ct == CellType.RECORD_NUMBER) {
            destroyOldCellRendererAndEditor(tc, tcr, tce);
            // The record number column uses this view as its row color source, so IDs show the
            // colors set by setRecordIDBackground and setRecordIDForeground. It has no editor.
            TextCellRenderer renderer =
                    new TextCellRenderer(1, this, null);
            renderer.setLineWrap(columnLineWrap[c]);
            tc.setCellRenderer(renderer);
        } else if (ct == CellType.TEXT) {
            destroyOldCellRendererAndEditor(tc, tcr, tce);
            final String field = cellOptions[c];
            TextCellRenderer renderer =
                    new TextCellRenderer(0, null,
                            new FindInfo() {

                                // The find word and case flag are read from the panel on each
                                // call, so highlighting follows the current search.
                                public String getWord() {
                                    FindInfo findInfo = (FindInfo) viewPanel.getFindTextAsObject();
                                    return findInfo != null ? findInfo.getWord() : null;
                                }

                                public boolean getMatchCase() {
                                    FindInfo findInfo = (FindInfo) viewPanel.getFindTextAsObject();
                                    return findInfo != null ? findInfo.getMatchCase() : false;
                                }

                            });
            // Special field keys are rendered as HTML.
            if (MoleculeFieldAccessor.isSpecialKey(cellOptions[c])) {
                renderer.setContentType("text/html");
            }
            renderer.setLineWrap(columnLineWrap[c]);
            tc.setCellRenderer(renderer);
            TextCellEditor editor = new TextCellEditor(docStorage);
            editor.setLineWrap(columnLineWrap[c]);
            // A field without its own font uses the panel's default field font; a column with no
            // option keeps the default fonts of the renderer and editor.
            if (field != null) {
                Font font = viewPanel.getFieldFont(field);
                if (font == null) {
                    font = viewPanel.getFieldFont(null);
                }
                editor.setFont(font);
                renderer.setFont(font);
            }
            int lti = theTable.getPartIndex(c);
            final int start = theTable.getStartColumn(lti);
            // The editor gets part-local column indices, so the part's start column is added back:
            // column 2 of a part starting at 3 is global column 5. A field is editable only if the
            // record's main document is cached, the column is text with an option and the accessor
            // allows editing.
            editor.setInfoProvider(new TextCellEditor.InfoProvider() {

                public boolean isFieldEditableIn(int recIndex, int pcol) {
                    int ncol = pcol + start;
                    CellType cty = cellTypes[ncol];
                    String opt = cellOptions[ncol];

                    MDocument mdoc = docStorage.getCachedDoc(recIndex, null);
                    if (mdoc == null) {
                        return false;
                    }
                    Molecule mol = (Molecule) mdoc.getMainMoleculeGraph();

                    MFieldAccessor mfa = docStorage.getFieldAccessor();
                    return opt != null && cty == CellType.TEXT &&
                            mfa.isEditable(recIndex, mol, opt);
                }

            });


            tc.setCellEditor(editor);
        }

    }

    private boolean isRightCellRendererInColumn(int c) {
        CellType ct = cellTypes[c];
        TableColumn tc = theTable.getColumn(c);
        TableCellRenderer tcr = tc.getCellRenderer();
        TableCellEditor tce = tc.getCellEditor();

        // A column matches when renderer and editor are of the types installed for its kind and,
        // for record number and text columns, the line wrap agrees with columnLineWrap.
        if (ct == CellType.MOLECULE) {
            return tcr != null && tcr instanceof MoleculeCellRenderer &&
                    tce != null && tce instanceof MoleculeCellEditor;
        } else if (ct == CellType.RECORD_NUMBER) {
            return tcr != null && tcr instanceof TextCellRenderer &&
                    ((TextCellRenderer) tcr).getLineWrap() == columnLineWrap[c] &&
                    tce == null;
        } else if (ct == CellType.TEXT) {
            return tcr != null && tcr instanceof TextCellRenderer &&
                    ((TextCellRenderer) tcr).getLineWrap() == columnLineWrap[c] &&
                    tce != null &&
                    ((TextCellEditor) tce).getLineWrap() == columnLineWrap[c];
        }
        return false;
    }

    private void destroyOldCellRendererAndEditor(TableColumn tc,
            TableCellRenderer tcr, TableCellEditor tce) {
        // Only renderers and editors that are ViewCanvas instances are destroyed; text renderers
        // are simply replaced.
        if (tcr != null && tcr instanceof ViewCanvas) {
            destroyViewCanvas((ViewCanvas) tcr);
        }
        if (tce != null && tce instanceof ViewCanvas) {
            destroyViewCanvas((ViewCanvas) tce);
        }
    }

    private void setLineWrapInColumn(int pcol, boolean lw) {
        // Once the flag changes, isRightCellRendererInColumn fails for that column, so the loop
        // installs a new renderer and editor with the new wrap setting.
        columnLineWrap[pcol] = lw;
        TableColumn tc = theTable.getColumn(pcol);
        TableCellRenderer tcr = tc.getCellRenderer();
        TableCellEditor tce = tc.getCellEditor();
        tableModel.fireTableStructureChanged();
        // the renderers and editors are refreshed explicitly
        for (int c = 0; c < cellTypes.length; c++) {
            updateCellRendererInColumn(c);
        }
    }

    private boolean updateCellValuesArray(int irec) {

        // Fills the shared cache for record irec. It returns false if the record's main document
        // is not cached yet and true otherwise.
        MDocument mdoc = docStorage.getCachedDoc(irec, null);

        if (mdoc == null) {

            // Until the record is loaded, only the record number column shows a label and all
            // other cells are null.
            for (int c = 0; c < cellTypes.length; c++) {
                cellValues[c] = (cellTypes[c] == CellType.RECORD_NUMBER
                        ? docStorage.getDocLabel(irec, null) : null);
            }

            // remember the row to update it when the record is available
            if (firstRowToUpdateLater < 0) {
                firstRowToUpdateLater = irec;
                lastRowToUpdateLater = irec;
            } else {
                if (irec < firstRowToUpdateLater) {
                    firstRowToUpdateLater = irec;
                }
                if (irec > lastRowToUpdateLater) {
                    lastRowToUpdateLater = irec;
                }
            }

            // The placeholder values are cached for this row too, so repainting its other cells
            // does not start another lookup.
            recordNumberOfCellValues = irec;
            return false;
        }

        // With the record in hand, the fetcher may start reading ahead.
        recordFetcher.startPrereadIfNeeded();

        Molecule mol = (mdoc != null) ? (Molecule) mdoc.getMainMoleculeGraph() : null;


        this.recordNumberOfCellValues = irec;
        docStorage.getFieldAccessor().getFields(irec, mol, cellOptions, cellMProps);


        boolean renewMolComponentIndices = false;

        for (int col = 0; col < cellTypes.length; col++) {

            String field = cellOptions[col];
            CellType ct = cellTypes[col];

            MProp mp = cellMProps[col];

            if (ct == CellType.RECORD_NUMBER) {
                cellValues[col] = docStorage.getDocLabel(irec, mdoc);
            } else if (ct == CellType.MOLECULE) {
                MDocument md = null;
                try {
                    // A structure column outside the storage, or whose record is unavailable,
                    // shows an empty molecule instead of null.
                    md = ((irec < docStorage.getSize()) ? docStorage.getDoc(irec, field) : null);
                } catch (MDocStorage.RecordUnavailableException rux) {
                } catch (IOException iox) {
                    throw JavaLangUtil.newRuntimeException(iox);
                }
                cellValues[col] = md != null ? md : new MDocument(new Molecule());
            } else if (mp != null && mp instanceof MMoleculeProp) {
                MDocument md = getMDocumentFromMProp(mp);
                cellValues[col] = md;
                cellTypes[col] = CellType.MOLECULE;
                renewMolComponentIndices = true;
            } else if (mp != null) {
                try {
                    cellValues[col] = mp.convertToString(null);
                } catch (MolExportException mx) {
                    // A text value that cannot be converted is shown as an empty string.
                    cellValues[col] = "";
                }
            }

        }
        if (renewMolComponentIndices) {
            updateMolComponentIndices();
            updateMolPaintersForCurrentRecord();
        }

        return true;
    }

    // updates molComponentIndices array
    private void updateMolComponentIndices() {
        // Two passes: the first sizes the array and the second fills it in column order.
        int ncol = cellTypes.length;
        int numMolCols = 0;
        for (int i = 0; i < ncol; i++) {
            if (cellTypes[i] == CellType.MOLECULE) {
                ++numMolCols;
            }
        }
        molComponentIndices = new int[numMolCols];
        int mci = 0;
        for (int i = 0; i < ncol; i++) {
            if (cellTypes[i] == CellType.MOLECULE) {
                molComponentIndices[mci++] = i;
            }
        }
    }

    // updates mol painters for mol components of the current record
    private void updateMolPaintersForCurrentRecord() {
        // Each molecule column of the cached record gets a stored painter, created from the
        // column's molecule document if none exists.
        int recordIndex = recordNumberOfCellValues;
        for (int i = 0; i < molComponentIndices.length; i++) {
            int col = molComponentIndices[i];
            String fieldName = fieldKeyFromMolCellIndex(i);
            MolPainter mp = docStorage.getMolPainter(recordIndex, fieldName);
            MDocument newMDoc = getMDocumentFromMProp(cellMProps[col]);
            if (mp == null) {
                mp = viewPanel.createMolPainter(newMDoc);
            }
            docStorage.setMolPainter(recordIndex, fieldName, mp);
        }
    }

    // returns null if the property is not a molecule property
    private static MDocument getMDocumentFromMProp(MProp mp) {
        // The molecule's own document is reused when it has one; otherwise the molecule is wrapped
        // in a new document.
        if (mp != null && mp instanceof MMoleculeProp) {
            Molecule mol = ((MMoleculeProp) mp).getMolecule();
            MDocument mdoc = mol.getDocument();
            if (mdoc == null) {
                mdoc = new MDocument(mol);
            }
            return mdoc;
        }
        return null;
    }


    /**
     * Returns the first text column whose option equals key, or -1.
     */
    private int findCellL(String key) {
        for (int i = 0; i < cellTypes.length; i++) {
            if (cellTypes[i] != CellType.TEXT) {
                continue;
            }
            String opt = cellOptions[i];
            if (opt != null && opt.equals(key)) {
                return i;
            }
        }
        return -1;
    }


    /**
     * @see beldetia.marvin.view.swing.ViewHandler#setAnimated
     */
    public void setAnimated(int molCellIndex, boolean animate) {
        moleculeCellRenderer.setAnimated(molCellIndex, animate);
    }

    /**
     * Gets canvas, including the ones in frames.
     *
     * @see beldetia.marvin.view.swing.ViewHandler#getCanvas
     */
    public ViewCanvas getCanvas(int molCellIndex) {

        ViewCanvas canvas = null;

        // A detached cell's canvas is the one in its window; otherwise the canvas in the table is
        // used.
        Window fr = getFrame(molCellIndex);
        if (fr == null) {
            canvas = getCanvasInTable(molCellIndex);
        } else {
            canvas = getViewCanvas(fr);
        }

        return canvas;
    }

    // the editor canvas if the cell is being edited, else the animated renderer canvas
    private ViewCanvas getCanvasInTable(int molCellIndex) {
        // The editor is returned only if it is editing this very cell; otherwise the renderer's
        // animated canvas for the cell is returned, which can be null.
        if (theTable.isEditing()) {
            TableCellEditor tce = theTable.getCellEditor();
            if (tce instanceof MoleculeCellEditor) {
                MoleculeCellEditor mce = (MoleculeCellEditor) tce;
                if (mce.getCellIndex() == molCellIndex) {
                    return mce;
                }
            }
        }
        return moleculeCellRenderer.getAnimatedCanvas(molCellIndex);
    }

    /**
     * @see beldetia.marvin.view.swing.ViewHandler#updateVisibleCells
     */
    public void updateVisibleCells(int cursorCell) {
    }

    public int getVisibleRows() {
        int rowHeight = theTable.getRowHeight();
        // Whole rows only: a 300 pixel viewport with 64 pixel rows gives 4.
        return scrollPane.getViewport().getSize().height / rowHeight;
    }

    public int getVisibleCols() {
        return getNumMoleculesInRecord();
    }

    protected void removeCellFromPanel(int molCellIndex) {
        // The canvas stays in the table and is only disabled, as when detaching in setWinmode.
        ViewCanvas vc = getCanvasInTable(molCellIndex);
        if (vc != null) {
            vc.setEnabled(false);
        }
    }

    protected void addCanvasAgain(int recordIndex, int molComponentIndex) {
        ViewCanvas vc = getCanvasInTable(recordIndex * getNumMoleculesInRecord() + molComponentIndex);
        if (vc != null) {
            vc.setEnabled(true);
        }
    }

    public boolean setSelectedCellIndex(int cellIndex) {
        // Selecting a cell starts its animation with the panel's length for that cell; the result
        // is always true.
        viewPanel.setAnimated(cellIndex, viewPanel.getAnimLength(cellIndex));
        return true;
    }

    /**
     * @see beldetia.marvin.view.swing.ViewHandler#unselectMoleculeCell
     */
    public void unselectMoleculeCell(int molCellIndex) {
        int numMolComponents = getNumMoleculesInRecord();
        // With two molecule columns, cell 7 fires a change for row 3 carrying the component index
        // 1 as its column.
        int recordIndex = molCellIndex / numMolComponents;
        int col = molCellIndex - numMolComponents * recordIndex;
        TableModelEvent tme = new TableModelEvent(
                tableModel, recordIndex, recordIndex, col);
        tableModel.fireTableChanged(tme);
    }

    public int molCellIndexFromCellIndex(int cellIndex) {
        // A cell index counts every column: with columns #, M, T, M, cell 11 is record 2, column
        // 3. The count of molecule columns up to column 3, minus one, gives component 1, and
        // adding 2 × 2 gives molecule cell 5. Non-molecule columns give -1.
        int recordIndex = cellIndex / cellTypes.length;
        int col = cellIndex - recordIndex * cellTypes.length;
        int molCellIndex = -1;
        if (cellTypes[col] != CellType.MOLECULE) {
            return -1;
        }
        for (int i = 0; i <= col; i++) {
            if (cellTypes[i] != CellType.MOLECULE) {
                continue;
            }
            molCellIndex++;
        }
        molCellIndex += recordIndex * getNumMoleculesInRecord();
        return molCellIndex;
    }
    
    public int recordIndexFromCellIndex(int cellIndex) {
        return cellIndex / getColumnCount();
    }

    public int recordIndexFromMolCellIndex(int molCellIndex) {
        return molCellIndex / getNumMoleculesInRecord();
    }

    public String fieldKeyFromMolCellIndex(int molCellIndex) {
        // This divides by the molecule column count, so with no molecule columns it throws
        // ArithmeticException. Component 0 is the main document and gets a null key; others use
        // their column option, so with columns {1, 3}, cell 7 maps to the option of column 3.
        int nmic = getNumMoleculesInRecord();
        int i = molCellIndex / nmic;
        int molComponentIndex = molCellIndex - i * nmic;
        return molComponentIndex == 0 ? null : cellOptions[molComponentIndices[molComponentIndex]];
    }

    public int rowFromRecordIndex(int recordIndex) {
        // Rows and records coincide because each row holds one record.
        return recordIndex;
    }

    //////////////////   CALLBACK METHODS    ///////////////////

    public void componentResized(ComponentEvent e) {
        if (e.getSource() == scrollPane) {
        }
    }

    public void componentMoved(ComponentEvent e) {
    }

    public void componentShown(ComponentEvent e) {
    }

    public void componentHidden(ComponentEvent e) {
    }

    public void mousePressed(MouseEvent e) {
        // Popups trigger on press on some platforms and on release on others, so both are checked;
        // the flag tells the forwarded event which of the two it was.
        handlePopupTrigger(e, true);
    }

    public void mouseReleased(MouseEvent e) {
        handlePopupTrigger(e, false);
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    protected void keyPressed(int code) {
        // With a selected cell, keys go to that cell's table part and any edit is cancelled. The
        // column comes from the selected cell index modulo the column count.
        int scli = viewPanel.getSelectedCellIndex();
        if (scli >= 0 && viewPanel.isSelectable()) {
            // a cell is selected: give the focus to its table part
            int col = scli % cellTypes.length;
            int lti = theTable.getPartIndex(col);
            theTable.getPart(lti).requestFocus();
            theTable.cancelEditing();
        } else {
            JScrollBar sb;
            int pos = 0;
            int max = 0;
            int visible = 0;
            int inc = 0;
            int maxpos = 0;

            // horizontal scrollbar movement
            if ((sb = scrollPane.getHorizontalScrollBar()) != null) {
                // Left and right move by the table's horizontal unit increment, clamped to 0
                // through maximum minus visible amount. The starting value is kept so that an
                // unchanged position sets nothing.
                inc = theTable.getPreferredHorizontalScrollUnitIncrement();
                pos = maxpos = sb.getValue();
                visible = sb.getVisibleAmount();
                max = sb.getMaximum() - visible;
                if (code == KeyEvent.VK_RIGHT) {
                    pos += inc;
                } else if (code == KeyEvent.VK_LEFT) {
                    pos -= inc;
                }
                if (pos > max) {
                    pos = max;
                }
                if (pos < 0) {
                    pos = 0;
                }
                if (pos != maxpos) {
                    sb.setValue(pos);
                }
            }
            // vertical scrollbar movement
            if ((sb = scrollPane.getVerticalScrollBar()) != null) {
                // Vertical moves are limited to 0..max with max = maximum − visible. With value
                // 100, maximum 1000 and visible 300, max is 700: PAGE_DOWN goes to 400, and the
                // next one, since 400 is not below 400, jumps to 700.
                inc = sb.getUnitIncrement(1);
                pos = maxpos = sb.getValue();
                visible = sb.getVisibleAmount();
                max = sb.getMaximum() - visible;
                if (code == KeyEvent.VK_HOME) {
                    pos = 0;
                } else if (code == KeyEvent.VK_END) {
                    // END at the bottom returns without touching the bar.
                    if (max == pos) {
                        return;
                    }
                    pos = max;
                } else if (code == KeyEvent.VK_DOWN) {
                    if (pos < max - inc) {
                        pos += inc;
                    } else {
                        pos = max;
                    }
                } else if (code == KeyEvent.VK_UP) {
                    if (pos > inc) {
                        pos -= inc;
                    } else {
                        pos = 0;
                    }
                } else if (code == KeyEvent.VK_PAGE_DOWN) {
                    if (pos < max - visible) {
                        pos += visible;
                    } else {
                        pos = max;
                    }
                } else if (code == KeyEvent.VK_PAGE_UP) {
                    if (pos > visible) {
                        pos -= visible;
                    } else {
                        pos = 0;
                    }
                }
                if (pos != maxpos) {
                    sb.setValue(pos);
                }
            }
        }
    }


    //////////////////   INTERFACE METHODS   ///////////////////

    public void actionPerformed(ActionEvent ae) {
        String cmd = ae.getActionCommand();
        // The column toggle's target is the column index set in showPopup; the all-on and all-off
        // commands go through every column.
        if (cmd.equals("wrapLinesColumn")) {
            setLineWrapInColumn(((Integer) wrapLinesColumnAction.getCurrentTarget()).intValue(),
                    wrapLinesColumnAction.isSelected());
        } else if (cmd.equals("wrapLinesAllOn")) {
            for (int i = 0; i < cellTypes.length; i++) {
                setLineWrapInColumn(i, true);
            }
        } else if (cmd.equals("wrapLinesAllOff")) {
            for (int i = 0; i < cellTypes.length; i++) {
                setLineWrapInColumn(i, false);
            }
        }
    }

    public void adjustmentValueChanged(AdjustmentEvent e) {
        // Scrolling queues the fetching of the records now between the top and bottom visible
        // rows.
        int topRow = theTable.getTopRow();
        int bottomRow = theTable.getBottomRow();
        recordFetcher.enqueueFetching(this, topRow, bottomRow);
    }

    /**
     * @see java.beans.PropertyChangeListener#propertyChange
     */
    public void propertyChange(PropertyChangeEvent pce) {
        handlePropertyChange(pce, viewPanel);
    }

    
    private void handlePopupTrigger(MouseEvent e, boolean markExtent) {
        if (e.isPopupTrigger()) {
            // Every part is offered the event, but each acts only if the event came from its own
            // table or header.
            for (int lti = 0; lti < theTable.getPartCount(); lti++) {
                handlePopupTrigger(e, lti, markExtent);
            }
        }
    }

    private void handlePopupTrigger(MouseEvent e, int lti, boolean markExtent) {
        Object src = e.getSource();
        JTable table = theTable.getPart(lti);
        JTableHeader tableHeader = table.getTableHeader();
        Point pnt = e.getPoint();
        if (src == table) {
            int row = table.rowAtPoint(pnt);
            int col = table.columnAtPoint(pnt);
            // A popup click on a cell selects it alone and starts editing it. If no popup is shown
            // for the column, the event is passed to a molecule editor in cell coordinates: a
            // click at (250, 130) in a cell at (192, 128) arrives at (58, 2).
            table.setRowSelectionInterval(row, row);
            table.setColumnSelectionInterval(col, col);
            table.editCellAt(row, col);
            // first check for a popup
            if (!showPopup(e, theTable.getStartColumn(lti) + col)) {
                Rectangle rect = table.getCellRect(row, col, false);
                TableCellEditor tce = table.getCellEditor(row, col);
                if (tce instanceof MoleculeCellEditor) {
                    MoleculeCellEditor mce = (MoleculeCellEditor) tce;
                    MouseEvent me = new MouseEvent(mce, e.getID(), e.getWhen(),
                            e.getModifiers(), pnt.x - rect.x, pnt.y - rect.y,
                            e.getClickCount(), true);
                    if (markExtent) mce.mousePressed(me);
                    else mce.mouseReleased(me);
                }
            }
        } else if (src == tableHeader) {
            // A header click shows the popup for the column, turned into a global index with the
            // part's start column.
            int col = tableHeader.columnAtPoint(pnt);
            showPopup(e, theTable.getStartColumn(lti) + col);
        }
    }

    private boolean showPopup(MouseEvent e, int ze) {

        // Passed to addTo for each popup item.
        final int MASK = 44;

        JPopupMenu popup = new JPopupMenu();

        // Only text columns get a menu: a toggle showing this column's wrap state, with the column
        // as its target, then all-on and all-off. The result says whether a popup was shown.
        if (cellTypes[ze] == CellType.TEXT) {
            JMenu wrapLines;
            popup.add(wrapLines = SwingUtil.createMenu(RESOURCES,
                    "wrapLinesMenuLabel", false));
            wrapLinesColumnAction.setSelected(columnLineWrap[ze]);
            wrapLinesColumnAction.addTo(wrapLines, MASK, new Integer(ze));
            wrapLines.addSeparator();
            wrapLinesAllOnAction.addTo(wrapLines, MASK, null);
            wrapLinesAllOffAction.addTo(wrapLines, MASK, null);
        }

        if (popup != null && popup.getComponentCount() != 0) {
            popup.show(e.getComponent(), e.getX(), e.getY());
            currentPopup = popup;
            return true;
        }

        return false;
    }

    private void resizeRows() {

        // A single column fills the width; with more, each column is set to its preferred width.
        final int ncols = theTable.getColumnCount();
        if (ncols == 1) {
            theTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        } else {
            theTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            for (int col = 0; col < ncols; ++col) {
                TableColumn tc = theTable.getColumn(col);
                tc.setPreferredWidth(theTable.getPreferredColumnWidth(col));
            }
        }

    }


    /**
     *
     * @return -1 if not found
     */
    private int findViewFrame(int molCellIndex) {
        // Searches the frames by their canvas's cell index; -1 means the cell is not detached.
        for (int visi = 0; visi < molFrames.size(); visi++) {
            Window swin = molFrames.get(visi);
            ViewCanvas vc = getViewCanvas(swin);
            if (vc.getCellIndex() == molCellIndex) {
                return visi;
            }
        }
        return -1;
    }

    /**
     * @param window not null
     */
    private static ViewCanvas getViewCanvas(Window window) {
        // Assumes the window's first content component is its ViewCanvas.
        return (ViewCanvas) ((RootPaneContainer) window).getContentPane().getComponent(0);
    }

    private void initActions() {

        // The command strings here are the ones actionPerformed checks, and this view listens to
        // all three actions.
        wrapLinesAllOnAction = new MAction(
                "wrapLinesAllOn",
                RESOURCES.getString("wrapLinesAllOnLabel"));
        wrapLinesAllOnAction.addActionListener(this);

        wrapLinesAllOffAction = new MAction(
                "wrapLinesAllOff",
                RESOURCES.getString("wrapLinesAllOffLabel"));
        wrapLinesAllOffAction.addActionListener(this);

        wrapLinesColumnAction = new ToggleButtonAction(
                "wrapLinesColumn",
                RESOURCES.getString("wrapLinesColumnLabel"));
        wrapLinesColumnAction.addActionListener(this);

    }

    public String getMultiPageSupportedPrintProviderClassName() {
        return "beldetia.marvin.modules.print.SpreadsheetMPageTable";
    }


    /**
     * The table model for the spreadsheet.
     */
    private class MTableModel extends AbstractTableModel {

        /**
         * Written directly by the outer class when the record count changes; the model does not
         * update it by itself.
         */
        int rowCount;

        MTableModel() {
            super();
            // Starts from the record count at construction, before init may add a placeholder
            // record.
            rowCount = getNumRecords();
        }

        public String getColumnName(int i) {
            // A column with an option is titled by it; otherwise "structure", "#" or "*" by type.
            String cellOption = cellOptions[i];
            if (cellOption != null) {
                return cellOption;
            }
            CellType cellType = cellTypes[i];
            if (cellType == CellType.MOLECULE) {
                return "structure";
            } else if (cellType == CellType.RECORD_NUMBER) {
                return "#";
            } else {
                return "*";
            }
        }

        public int getRowCount() {
            return rowCount;
        }

        public int getColumnCount() {
            return cellTypes.length;
        }

        public Class getColumnClass(int i) {
            if (cellTypes[i] == CellType.MOLECULE) {
                // Molecule columns report Molecule[] and all others String.
                return Molecule[].class;
            } else {
                return String.class;
            }
        }

        public Object getValueAt(int r, int c) {
            Object result = null;
            // Only one record is cached at a time. A different row is loaded only if the cell lies
            // in the viewport; off-screen cells give null without replacing the cache. Before
            // init, with no scroll pane, every request loads.
            if (r != recordNumberOfCellValues) {
                // load the row only if the cell is visible
                if (scrollPane == null || scrollPane.getViewport().getViewRect().intersects(theTable.getCellRect(r, c, false))) {
                    updateCellValuesArray(r);
                } else {
                    return null;
                }
            }

            result = cellValues[c];

            return result;
        }

        public boolean isCellEditable(int r, int c) {
            CellType ct = cellTypes[c];
            // Record number cells are read-only; molecule and text cells can be edited.
            return ct == CellType.MOLECULE || ct == CellType.TEXT;
        }

        public void setValueAt(Object val, int r, int c) {

            // stop editing
            TableCellEditor tce = theTable.getCellEditor();
            // An edit in progress on this same cell is cancelled first, so the editor does not
            // overwrite the new value when it closes.
            if (tce != null) {
                int tablerow = theTable.getEditingRow();
                int tablecolumn = theTable.getEditingColumn();
                if (r == tablerow && c == tablecolumn) {
                    tce.cancelCellEditing();
                }
            }

            super.setValueAt(val, r, c);


            // Updates the cache only if this row's record is the one cached; other rows are read
            // again from storage when displayed.
            if (r == recordNumberOfCellValues) {
                cellValues[c] = val;
            }


            MDocument mdoc;
            mdoc = docStorage.getCachedDoc(r, null);
            // Without the main document in cache, the value is not written to storage.
            if (mdoc == null) {
                return;
            }
            Molecule mol = (Molecule) mdoc.getMainMoleculeGraph();

            String field = cellOptions[c];
            CellType cellType = cellTypes[c];

            MFieldAccessor mfa = docStorage.getFieldAccessor();
            if (cellType == CellType.MOLECULE) {
                getNumMoleculesInRecord();
                // The component index is the number of molecule columns before c. Component 0
                // replaces the main document; other components are stored only if the field
                // accessor allows editing. A non-null value that is not an MDocument throws
                // IllegalArgumentException.
                int fieldIndex = 0;
                for (int fi = 0; fi < c; fi++) {
                    if (cellTypes[fi] != CellType.MOLECULE) {
                        continue;
                    }
                    ++fieldIndex;
                }
                MDocument docVal = null;
                if (val != null) {
                    if (val instanceof MDocument) {
                        docVal = (MDocument) val;
                    } else {
                        throw new IllegalArgumentException("cannot assign " + val + " to molecule cell");
                    }
                }
                if (fieldIndex == 0) {
                    // assign doc to main doc
                    setMainDocumentInRecord(r, docVal);
                } else {
                    if (field != null && mfa.isEditable(r, mol, field)) {
                        docStorage.storeDoc(docVal, r, field);
                    }
                }
            } else if (cellType == CellType.TEXT) {
                // A text value is wrapped into a property and written through the field accessor,
                // but only if the field is editable for this record.
                MProp mp = MPropFactory.getMProp(val);
                if (mfa.isEditable(r, mol, field)) {
                    mfa.setField(r, mol, field, mp);
                }
            }

        }

        public void fireTableChanged(TableModelEvent tme) {
            // Events go to the split table rather than to listeners here, so every part of the
            // table receives them.
            theTable.fireTableChanged(tme);
        }

    }
}
