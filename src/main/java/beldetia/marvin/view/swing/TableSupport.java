/*
 * Loads molecule documents into the view panel's storage and lays them out as a grid or
 * spreadsheet, driven by the settings in the table options dialog. start, startNow and
 * enqueueUpdate create an UpdateTask and hand it to the view handler's scheduler. The task reloads
 * the storage through setDocSource when the source is new or the start index or maximum size
 * changed. It then calls showMolecules, which hides the panel on the event thread, rebuilds the
 * layout in initTable, fills the cached cells and shows the panel again. Storage size changes and
 * records retrieved by the record fetcher are passed on to the current view handler and its cells
 * through two listener fields. The fields startAt and maxSize hold the subset of the last load,
 * and fieldsShownSet and nameShownSet make the automatic choice of shown names and fields happen
 * once.
 */
package beldetia.marvin.view.swing;

import beldetia.license.LicenseException;
import beldetia.marvin.common.MDocPasteListener;
import beldetia.marvin.io.ArrayMDocSource;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.io.MFieldAccessor;
import beldetia.marvin.io.RewindableMDocSource;
import beldetia.marvin.io.fieldaccess.MFieldAccessorWrapper;
import beldetia.marvin.swing.ActionCheckBoxMenuItem;
import beldetia.marvin.swing.ActionMenuItem;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.marvin.view.CellType;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.SequentialScheduler;
import beldetia.marvin.view.TaskScheduler;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Supporting class of the three-way {@link TableOptions} - {@link SDFColoring} - tabular display
 * relation.
 */
public class TableSupport {

    /**
     * Resource bundle that ViewPanel looks up by this class's name.
     */
    private static final ResourceBundle RESOURCES = ViewPanel.getResourceBundle(TableSupport.class.getName());

    /** Makes it possible to update the display in the proper thread. */
    public final TaskScheduler scheduler;

    /**
     * Cache size given to RewindableMDocSource when setDocSource wraps a source that cannot
     * rewind.
     */
    private static final int TMP_CACHE_SIZE = 512;

    // Flag used by showMolecules()
    private static final int SHOWMOL_PRESERVE_SETTINGS = 1;

    // Flag used by showMolecules()
    private static final int SHOWMOL_NO_HOURGLASS = 2;

    /**
     * Coloring passed to the cell filler; setSDFColoring replaces it and showMolecules resets it
     * with init() before filling cells.
     */
    private SDFColoring sdfColoring = null;

    /**
     * Changed in place by setCellSize; its width and height become the molecule entry of the grid
     * bag "param" property.
     */
    private Dimension cellSize = new Dimension(64, 64);
    private ViewPanel viewPanel = null;

    /**
     * Source of every layout setting used here; any action it fires triggers enqueueUpdate.
     */
    private TableOptions tableOptions = null;

    /**
     * Opens the options dialog; set up in the constructor with the "options" resources and
     * disabled while showMolecules rebuilds the layout.
     */
    private final Action tableOptionsAction = new AbstractAction(){

        @Override
        public void actionPerformed(ActionEvent evt){
            tableOptions.showDialog();
        }
    };

    // Set once in initTable0()
    private boolean fieldsShownSet = false;
    /**
     * Once true, initTable0 examines records again only when the view type is set to auto detect.
     */
    private boolean nameShownSet = false;

    // True while initTable() runs
    private boolean initializing = false;

    /**
     * True only if the storage cache capacity was 0 at construction; only then does initCache size
     * the cache.
     */
    private boolean autoCacheSize = false;

    // Check this when the Update button is pressed
    private int startAt = Integer.MAX_VALUE;
    /**
     * Together with startAt, holds the subset of the last load; run0 reloads the storage when the
     * options differ from these. The extreme starting values make an update before any load
     * compare unequal.
     */
    private int maxSize = Integer.MIN_VALUE;

    /**
     * Name given to the last start or startNow call; UpdateTask falls back to it when created
     * without a name and uses it in error messages.
     */
    private String inputName;

    // Forwards storage size changes to the current view handler
    private MDocStorage.Listener myStorageListener = new MDocStorage.Listener(){

        // Nothing is done per document here; this listener only passes size changes on.
        @Override
        public void docProduced(MDocStorage ds, final MDocument mdoc, final int index){
        }

        @Override
        public void storageSizeChanged(final MDocStorage ds, final int firstChanged, final int lastChanged){
            // With no view handler yet the change is dropped.
            ViewHandler vh = viewPanel.getViewHandler();
            if (vh != null){
                vh.storageSizeChanged(firstChanged, lastChanged);
            }
        }

        @Override
        public void storageSizeFinalized(final MDocStorage ds){
            final ViewHandler vh = viewPanel.getViewHandler();
            if (vh != null){
                // Passes the final record count once the storage knows it.
                vh.storageSizeFinalized(ds.getSize());
            }
        }
    };

    /**
     * Fills the cell of every record that the record fetcher reports as retrieved.
     */
    private RecordFetcher.Listener myRFListener = new RecordFetcher.Listener(){

        @Override
        public void recordsRetrieved(final MDocStorage ds, final VisibleDocuments wanted, final VisibleDocuments got){
            try {
                // Waits until the cells are filled on the event thread; interruption and
                // exceptions thrown while filling are ignored.
                EventQueue.invokeAndWait(new Runnable(){

                    @Override
                    public void run(){
                        // Covers the range reported in got: with record index 10 and 4 documents,
                        // cells 10 to 13 are filled, each labelled by the storage and sized by the
                        // storage's total size.
                        int first = got.getRecordIndex();
                        int count = got.getNumDocuments();
                        for (int i = first; i < first + count; i++){
                            MDocument mdoc = got.getMainDocument(i);
                            fillCell(i, mdoc, ds.getDocLabel(i, mdoc), ds.getSize());
                        }
                    }
                });
            } catch (InterruptedException e){
                // noop
            } catch (InvocationTargetException e){
                // noop
            }
        }
    };

    /**
     * Constructs an instance of TableSupport bound to a given {@link ViewPanel}.
     * The viewpanel is given at construction time to be passed to the {@link TableOptions} dialog.
     * @param viewPanel the bind target
     */
    TableSupport(ViewPanel viewPanel){
        this.viewPanel = viewPanel;

        // Each method looks up the view handler at call time, since rebuilding the layout can
        // replace it.
        this.scheduler = new TaskScheduler(){

            /** Forwards tasks to the record fetcher of the current view handler. */

            @Override
            public void invokeLater(Runnable runnable, int index){
                ViewHandler vh = TableSupport.this.viewPanel.getViewHandler();
                // Runs the task on the record fetcher of the current handler, tied to the given
                // record index.
                vh.getRecordFetcher().enqueueAccess(runnable, index, "user task", vh);
            }

            @Override
            public void invokeAndWait(Runnable runnable) throws InterruptedException, InvocationTargetException{
                ViewHandler vh = TableSupport.this.viewPanel.getViewHandler();
                // Blocks until the record fetcher has run the task.
                vh.getRecordFetcher().enqueueAccessAndWait(runnable, vh);
            }

            @Override
            public void waitForAll() throws InterruptedException{
                // Waits on the view handler's own scheduler, not on the record fetcher used by the
                // two methods above.
                TableSupport.this.viewPanel.getViewHandler().getScheduler().waitForAll();
            }
        };

        // Starts with a coloring that has no saved tag and no properties.
        sdfColoring = new SDFColoring(viewPanel, null, null);
        tableOptions = new TableOptions(viewPanel);
        tableOptions.addActionListener(new ActionListener(){

            @Override
            public void actionPerformed(ActionEvent evt){
                enqueueUpdate();
            }
        });

        // Passes the panel's current clean dimension back through its setter.
        viewPanel.setCleanDim(viewPanel.getCleanDim());
        // A null field name stands for the default field font; the other three are the name,
        // generic name and SMILES text fonts.
        setFieldFont(null, tableOptions.getFieldFontSize());
        setFieldFont("$MolName", tableOptions.getMolNameFontSize());
        setFieldFont("$GenName", tableOptions.getGenNameFontSize());
        setFieldFont("$SMILES", tableOptions.getSMILESFontSize());
        // Read before any source is loaded, so it reflects the capacity the storage was created
        // with.
        autoCacheSize = getDocStorage().getCacheCapacity() == 0;

        viewPanel.addPropertyChangeListener(new PropertyChangeListener(){

            @Override
            public void propertyChange(PropertyChangeEvent evt){
                String prop = evt.getPropertyName();
                // Subset settings can be changed only while a file is loaded.
                if (prop.equals("file")){
                    File newFile = TableSupport.this.viewPanel.getFile();
                    tableOptions.setSubsetChangable(newFile != null);
                } else if (prop.startsWith("doc")){
                    // Property names carry the document index after the "doc" prefix, e.g. "doc3"
                    // gives index 3, whose fields are added to the options.
                    int index = Integer.parseInt(prop.substring("doc".length()));
                    MDocument mdoc = TableSupport.this.viewPanel.getDocument(index);
                    tableOptions.updateFields(mdoc);
                }
            }
        });

        viewPanel.addPasteListener(new MDocPasteListener(){

            @Override
            public void mdocsPasted(MDocument[] mdoc, int position){
                // Reloads only when exactly one document was pasted at position 0 into a panel
                // that now holds one molecule; it is shown as a one-record source.
                if (position == 0 && TableSupport.this.viewPanel.getMolCount() == 1 && mdoc.length == 1){
                    start(new ArrayMDocSource(mdoc), "Pasted Molecule");
                }
            }
        });

        SwingUtil.initAction(tableOptionsAction, BasicActions.RESOURCES, "options", null);
    }

    /**
     * To access the table options.
     * @return table options {@link TableOptions}
     */
    public TableOptions getTableOptions(){
        return tableOptions;
    }

    /**
     * The cell size is needed to enable the creation of imaginary cells.
     * @param dim the new cell size
     */
    public void setCellSize(Dimension dim){
        // Copies into the existing Dimension, so the next grid bag layout uses the new size.
        cellSize.width = dim.width;
        cellSize.height = dim.height;
    }

    /**
     * Replaces the SDF coloring.
     * @param savedObjectTag tag of the coloring
     * @param prop SDF perspectives.
     */
    public void setSDFColoring(String savedObjectTag, Properties prop){
        // The new coloring reaches the cell filler on the next showMolecules, or in fillCell if
        // the filler has none.
        sdfColoring = new SDFColoring(viewPanel, savedObjectTag, prop);
    }

    /**
     * Thread-safely invokes the input of the molecules.
     * @param docSource molecule list
     * @param inputName name of the file from where the data comes
     */
    public void start(final MDocSource docSource, final String inputName){
        // The hourglass started here is ended in UpdateTask.run, even if the task fails.
        viewPanel.beginHourglass();
        this.inputName = inputName;
        // A task made with a source always reloads the storage through setDocSource.
        UpdateTask update = this.new UpdateTask(docSource, inputName);

        // The start index in the options is 1-based, so a start of 1 gives record index 0.
        viewPanel.getViewHandler().getScheduler().invokeLater(update, tableOptions.getStartAt() - 1, "showMolecules");
    }

    /**
     * Same as start, but blocks until the view handler's scheduler has run the task, and passes on
     * the scheduler's InterruptedException and InvocationTargetException.
     */
    @SuppressWarnings("unused")
    public void startNow(final MDocSource docSource, final String inputName) throws InterruptedException, InvocationTargetException{
        viewPanel.beginHourglass();
        this.inputName = inputName;
        UpdateTask update = this.new UpdateTask(docSource, inputName);
        viewPanel.getViewHandler().getScheduler().invokeAndWait(update);
    }

    /** Invokes asynchronously the tabular display of the current kernel file. */
    public void enqueueUpdate(){
        viewPanel.beginHourglass();

        // Reuses the storage's current source; the storage is reloaded only if the start index or
        // maximum size changed since the last load.
        UpdateTask update = this.new UpdateTask();
        viewPanel.getViewHandler().getScheduler().invokeLater(update, tableOptions.getStartAt() - 1, "showMolecules");
    }

    /**
     * Handles one record in current tabular layout.
     * @param pos position in record order
     * @param mdoc content
     * @return whether successful
     */
    public boolean setDocument(int pos, MDocument mdoc){
        // A null label makes the storage supply the record's label.
        return setDocument(pos, mdoc, null);
    }

    /**
     * Provides access to the storage.
     * @return the one in view handler
     */
    public MDocStorage getDocStorage(){
        // Looked up on each call because the view handler can be replaced when the layout is
        // rebuilt.
        return viewPanel.getViewHandler().getStorage();
    }

    /**
     * Returns the size required for the current layout type.
     * For spreadsheet view only the height depends on the table options.
     * @return reckoned from density entered in table options
     */
    public Dimension getDefaultSize(){
        int maxRows = tableOptions.getMaxRows();
        int maxCols = tableOptions.getMaxCols();
        int handlerType = tableOptions.getViewHandlerType();

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        int width;
        // Type 1 (grid bag) uses the column count, e.g. 4 columns give 32 + 256 = 288 pixels,
        // capped at screen width minus 32; every other type gets a fixed 512.
        if (handlerType == 1){
            width = Math.min(32 + maxCols * 64, screenSize.width - 32);
        } else {
            width = 8 * 64;
        }

        // E.g. 3 rows give 32 + 192 = 224 pixels, capped at screen height minus 96.
        int height = Math.min(32 + maxRows * 64, screenSize.height - 96);

        return new Dimension(width, height);
    }

    public void makeTableMenu(Container parent){
        // Adds the options item, then four check boxes whose toggle also triggers enqueueUpdate
        // through the shared listener.
        parent.add(new ActionMenuItem(tableOptionsAction));

        ActionListener updateAL = new ActionListener(){

            @Override
            public void actionPerformed(ActionEvent evt){
                enqueueUpdate();
            }
        };

        JMenuItem menuItem;
        menuItem = new ActionCheckBoxMenuItem(tableOptions.getFieldsShownAction());
        parent.add(menuItem);
        menuItem.addActionListener(updateAL);

        menuItem = new ActionCheckBoxMenuItem(tableOptions.getMolNameShownAction());
        parent.add(menuItem);
        menuItem.addActionListener(updateAL);

        menuItem = new ActionCheckBoxMenuItem(tableOptions.getGenNameShownAction());
        parent.add(menuItem);
        menuItem.addActionListener(updateAL);

        menuItem = new ActionCheckBoxMenuItem(tableOptions.getSMILESShownAction());
        parent.add(menuItem);
        menuItem.addActionListener(updateAL);
    }

    /**
     * Switches the four show actions and the options action together; used to lock the menus while
     * the layout is rebuilt or records are preread.
     */
    private void setTableMenusEnabled(boolean state){
        tableOptions.getMolNameShownAction().setEnabled(state);
        tableOptions.getGenNameShownAction().setEnabled(state);
        tableOptions.getSMILESShownAction().setEnabled(state);
        tableOptions.getFieldsShownAction().setEnabled(state);
        tableOptionsAction.setEnabled(state);
    }

    //===================================================================================================================
    // Private methods
    //===================================================================================================================

    // This is the private method that controls the tabular display in the ViewApp.
    // Must not run in the event thread, since it waits for event thread tasks.
    private void showMolecules(final MDocStorage ds, int settings){
        // An empty storage leaves the current display unchanged.
        if (ds.getSize() < 1) {
            return;
        }

        // Captured before the layout is rebuilt so they can be restored below when
        // SHOWMOL_PRESERVE_SETTINGS is set.
        Color molbg = viewPanel.getMolbg();
        String rendering = viewPanel.getRendering();
        String navmode = viewPanel.getNavmode();

        ViewHandler vh = viewPanel.getViewHandler();
        final int originalTopLeft = vh.getTopLeft();
        final int originalColCount = vh.getColumnCount();
        final int originalRecordsInARow = vh.getNumRecordsInARow();
        // Index of the top row, e.g. top left cell 12 with 4 columns is row 3.
        final int originalRowCount = originalTopLeft / originalColCount;
        final Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        // Focus is restored at the end only if it was inside the panel.
        final boolean needFocusRequest = c != null && SwingUtilities.isDescendingFrom(c, viewPanel);
        try {
            // The layout swap runs on the event thread while this thread waits, so the cells are
            // filled only once the new view exists.
            EventQueue.invokeAndWait(new Runnable(){

                @Override
                public void run(){
                    setTableMenusEnabled(false);
                    // For the wrapper panel in a scroller
                    viewPanel.setVisible(false);
                    initTable(ds.getSize(), ds, null);
                    // The view handler may have been replaced, so the top left cell is
                    // recomputed from the previous top row if the layout changed
                    ViewHandler vh = viewPanel.getViewHandler();
                    int colCount = vh.getColumnCount();
                    int recordsInARow = vh.getNumRecordsInARow();
                    // Keeps the same top row when the layout is unchanged; otherwise maps it,
                    // evaluated left to right: row 3 with 4 records per row, into 2 records per
                    // row and 2 columns, gives 3 * 4 / 2 * 2 = 12.
                    vh.setTopLeft(colCount == originalColCount && recordsInARow == originalRecordsInARow
                        ? originalTopLeft
                        : originalRowCount * originalRecordsInARow / recordsInARow * colCount);
                }
            });
        } catch (InterruptedException ex){
            // Failures are only printed; filling continues with whatever view handler exists.
            System.err.println("TableSupport.showMolecules: " + ex.toString());
        } catch (InvocationTargetException ex){
            Throwable ex1 = ex.getTargetException();
            System.err.println("TableSupport.showMolecules:");
            ex1.printStackTrace();
        }
        // Taken from the largest dimension among cached documents, never below 2.
        int cleanDim = Math.max(2, ds.getMaxDimCached());

        // Information about the previous tabular SDF is discarded.
        sdfColoring.init();
        vh.getCellFiller().setSDFColoring(sdfColoring);

        try {
            // UpdateTask passes only SHOWMOL_PRESERVE_SETTINGS, so this hourglass is nested inside
            // the one run0 starts.
            if ((settings & SHOWMOL_NO_HOURGLASS) == 0){
                viewPanel.beginHourglass();
            }
            // Reads and fills only the records already cached.
            fillCells(ds);
        } finally {
            if ((settings & SHOWMOL_NO_HOURGLASS) == 0){
                viewPanel.endHourglass();
            }
        }

        // When preserving, background, navigation mode and rendering are put back and the clean
        // dimension is left alone; otherwise only the clean dimension is applied.
        if ((settings & SHOWMOL_PRESERVE_SETTINGS) != 0){
            viewPanel.setMolbg(molbg);
            viewPanel.setNavmode(navmode);
            viewPanel.setRendering(rendering);
        } else {
            if (cleanDim != viewPanel.getCleanDim()){
                viewPanel.setCleanDim(cleanDim);
            }
        }

        try {
            viewPanel.repaint();

            // Shows the panel, unlocks the menus and restores focus on the event thread, after the
            // cells are filled.
            EventQueue.invokeAndWait(new Runnable(){

                @Override
                public void run(){
                    // For the wrapper panel in a scroller
                    viewPanel.setVisible(true);
                    setTableMenusEnabled(true);
                    if (needFocusRequest){
                        viewPanel.requestFocusInWindow();
                    }
                }
            });
        } catch (InterruptedException ex){
            System.err.println("TableSupport.showMolecules: " + ex.toString());
        } catch (InvocationTargetException ex){
            System.err.println("TableSupport.showMolecules: " + ex.toString());
        }
    }

    // Sets up the storage for the given source and reads the first records into the cache.
    // The cache holds maxSize records if maxSize is given, otherwise three times the
    // number of visible cells.
    private boolean setDocSource(MDocSource docSource) throws InterruptedException{
        // Stored so that a later update can tell whether the subset changed.
        startAt = tableOptions.getStartAt();
        maxSize = tableOptions.getMaxSize();

        final MDocStorage docStorage = getDocStorage();
        // Empties the storage before it is given the new source.
        docStorage.setSize(0);
        final int cacheSize;
        {
            int xy;
            // Without a maximum size, the cache holds three screens of cells, e.g. 4 rows by 5
            // columns give 60.
            if (maxSize != 0){
                cacheSize = maxSize;
            } else {
                xy = tableOptions.getMaxRows() * tableOptions.getMaxCols();
                cacheSize = 3 * xy;
            }
        }
        docStorage.setCacheCapacity(cacheSize);
        // Detached while loading so the cache fill does not send size changes; it is reattached
        // below with one catch-up notification.
        docStorage.removeListener(myStorageListener);

        if (docSource != null){
            if (docSource.isRewindable()){
                // nothing to do, the source is already rewindable
            } else {
                docSource = new RewindableMDocSource(docSource, TMP_CACHE_SIZE);
            }
        }
        tableOptions.setSubsetChangable(docSource != null);

        // Passes the 0-based first record index and the maximum size, 0 meaning no maximum.
        docStorage.setDocSource(docSource, startAt - 1, maxSize);

        // Clears the field list, which updateFields refills from each record read below.
        tableOptions.initFields();
        tableOptions.setListFont(viewPanel.getFieldFont(null));

        if (viewPanel.getSaveGlobalGUIProperties()){
            MPropertyContainer mpc = docStorage.getGlobalGUIProperties();
            if (mpc != null && mpc.size() > 0){
                // A result of 0 is the YES option; only then are the settings stored in the input
                // applied.
                if (JOptionPane.showConfirmDialog(viewPanel,
                        "The input file includes GUI settings for Marvin.\n" +
                                "Are you sure to overwrite current settings with the input file stored ones?",
                        "Overwrite GUI settings", JOptionPane.YES_NO_OPTION) == 0){
                    viewPanel.setGlobalGUIProperties(mpc);
                }
            }
        }

        Runnable fillCache = new Runnable(){

            @Override
            public void run(){
                int startAt = tableOptions.getStartAt() - 1;

                try {
                    // Reads records from index 0 until the cache is full or the source returns
                    // null.
                    for (int i = 0; i < cacheSize; i++){
                        MDocument mdoc = docStorage.getMainDoc(i);

                        if (mdoc == null){
                            break;
                        }

                        tableOptions.updateFields(mdoc);
                    }

                    // If the cache got full and no maximum size is given, more records
                    // are assumed to follow
                    if (docStorage.getSize() == cacheSize && maxSize == 0){
                        docStorage.setSize((cacheSize * 3 + 2) / 2);
                    }
                } catch (MDocStorage.RecordUnavailableException e){
                    // Limits the subset to the records read so far; the changed maxSize also makes
                    // the next update reload.
                    maxSize = docStorage.getSize();
                } catch (IOException e){
                    maxSize = docStorage.getSize();
                    viewPanel.getErrorDisplay().error(
                            "Read error after molecule " + docStorage.getSize() + ":\n" + e.getMessage(),
                            e);
                }
            }
        };

        SequentialScheduler scheduler = viewPanel.getViewHandler().getRecordFetcher().getScheduler();
        // On the fetcher's own task thread the fill runs directly, since waiting there would wait
        // for itself.
        if (scheduler.isTaskThread()){
            fillCache.run();
        } else {
            scheduler.invokeLater(fillCache, 0, "initial molecule file reading");
            scheduler.waitForAll();
        }

        docStorage.addListener(myStorageListener);
        // Reports the whole range 0 to size at once to the current view handler.
        myStorageListener.storageSizeChanged(docStorage, 0, docStorage.getSize());
        return docStorage.getSize() > 0;
    }

    // Examines the first few records of the storage.
    // Returns {whether any record has properties, whether real molecule names are present},
    // or null if there is nothing to examine.
    private boolean[] examine(MProgressMonitor pm){
        // At most this many leading records are looked at.
        final int elemCount = 4;

        boolean name = false;
        boolean numbered = false;
        boolean namesFound = false;
        try {
            MDocStorage docStorage = getDocStorage();
            int moffset = docStorage.getOffset();

            if (docStorage.getSize() == 0){
                return null;
            }
            for (int count = 0; count < elemCount && count < docStorage.getSize(); count++){
                // The progress monitor lets the read be cancelled; cancellation and read errors
                // end the scan with the flags found so far.
                MDocument mdoc = docStorage.getMainDoc(count, pm);
                if (mdoc == null){
                    // Returns null on null first mdoc
                    if (count == 0){
                        return null;
                    }
                    break;
                }
                Molecule mol = (Molecule)mdoc.getMainMoleculeGraph();

                // 1. Field metric
                name |= (mol.getPropertyCount() > 0);

                // 2. Name metric
                String molName = mol.getName().trim();
                // True if any examined molecule has a non-blank name.
                namesFound |= (molName.length() != 0);

                // Are the names just the record numbers?
                if (count == 0 || numbered){
                    // Stays true only while each name equals its 1-based record number, e.g. with
                    // offset 10 the names "11", "12"; once false it is not checked again.
                    numbered = molName.equals(String.valueOf(moffset + count + 1));
                }
            }

        } catch (MDocStorage.RecordUnavailableException ex){
            // noop
        } catch (MDocStorage.CancellationException ex){
            // noop
        } catch (IOException ex){
            // noop
        }

        // Name is false if MolName are numbered incl. the first
        boolean[] result = new boolean[]{name, namesFound && !numbered};
        // E.g. names "1", "2", "3" count as numbering, so the second flag is false even though
        // names exist.
        return result;
    }

    private void initTable(int currentSize, MDocStorage ds, MProgressMonitor pm){
        try {
            // The flag is cleared in the finally block even if building the layout throws.
            initializing = true;
            initTable0(currentSize, ds, pm);
        } finally {
            initializing = false;
        }
    }

    private void initTable0(int currentSize, MDocStorage ds, MProgressMonitor pm){
        TableOptions to = tableOptions;
        int viewHandlerType = to.getViewHandlerType();

        // 0: auto detected, 1: grid bag view, 2: spreadsheet view
        if ((viewHandlerType == 0) || !nameShownSet){
            // Records are examined only for auto detection or until the name setting has been
            // chosen once.
            boolean[] examined = examine(pm);
            if (examined != null){
                boolean name = examined[0];
                if (viewHandlerType == 0){
                    // Records with properties get the spreadsheet view (2), others the grid bag
                    // view (1).
                    viewHandlerType = name
                            ? 2
                            : 1;
                }

                // Field and name enable parameters (shown actions)
                boolean namesFound = examined[1];
                // Applied once and only if names are not already shown; a user choice to show them
                // is kept.
                if (!nameShownSet && !to.isMolNameShown()){
                    to.setMolNameShown(namesFound);
                    nameShownSet = true;
                }

                // Fields are shown by default only in the spreadsheet view, and only the first
                // time.
                if (!fieldsShownSet && !to.getFieldsShown()){
                    to.setFieldsShown(viewHandlerType == 2);
                    fieldsShownSet = true;
                }
            }
        }

        {
            setFieldFont(null, to.getFieldFontSize());
            setFieldFont("$MolName", to.getMolNameFontSize());
            setFieldFont("$GenName", to.getGenNameFontSize());
            setFieldFont("$SMILES", to.getSMILESFontSize());
        }

        ViewHandler vh = viewPanel.getViewHandler();
        {
            int maxSize = to.getMaxSize();
            RecordFetcher rf = vh.getRecordFetcher();
            // Last record the fetcher reads, e.g. start 5 with maximum 10 gives 14; no maximum
            // means no limit.
            rf.setEndRecordIndex(maxSize != 0
                    ? to.getStartAt() + maxSize - 1
                    : Integer.MAX_VALUE);
        }

        // If examine returned null and the type is still 0, no layout properties are set and the
        // current view handler is kept.
        if (viewHandlerType == 2){
            initSpreadsheetView(viewPanel, currentSize, ds);
        } else if (viewHandlerType == 1){
            initGridBagView(viewPanel, currentSize, ds);
        }

        // Read again because setting the layout properties can create a new view handler; removing
        // before adding keeps the listener registered once.
        vh = viewPanel.getViewHandler();
        RecordFetcher rf = vh.getRecordFetcher();
        rf.removeListener(myRFListener);
        rf.addListener(myRFListener);

        // Pushes the coloring and the current show settings to the cell filler used for filling.
        CellFiller cf = vh.getCellFiller();
        cf.setSDFColoring(sdfColoring);
        cf.setSingleCellLabelShown(to.isSingleCellLabelShown());
        cf.setMolNameShown(to.isMolNameShown());
        cf.setGenNameShown(to.isGenNameShown());
        cf.setSMILESShown(to.isSMILESShown());
        cf.setFieldsShown(to.getFieldsShown());
        cf.setSelectedFields(to.getSelectedFields());
        initCache();
    }

    private void setFieldFont(String fieldname, int size){
        Font oldFont = viewPanel.getFieldFont(fieldname);
        Font newFont;
        if (oldFont == null){
            newFont = new Font("Dialog", Font.PLAIN, size);
        } else {
            // Keeps the font's name and style and changes only the size; without a font, plain
            // Dialog is used.
            newFont = new Font(oldFont.getName(), oldFont.getStyle(), size);
        }
        viewPanel.setFieldFont(fieldname, newFont);
    }

    // Generates a minimised grid.
    private void initGridBagView(ViewPanel vPanel, int currentSize, MDocStorage ds){
        // currentSize must be positive, since it becomes the column count when below maxCols and
        // is then divided by.
        TableOptions to = tableOptions;
        int maxCols = to.getMaxCols();
        int maxRows = to.getMaxRows();
        // E.g. 10 records with 4 columns allowed give 4 columns and 3 rows; 2 records give 2
        // columns and 1 row.
        int ucols = currentSize < maxCols
                ? currentSize
                : maxCols;
        int urows = (currentSize % ucols == 0)
                ? currentSize / ucols
                : (currentSize / ucols) + 1;

        int visiblerows;
        // Fewer rows than maxRows are shown only if the final size is known.
        // The visiblecols is always min(cols, maxCols).
        if (urows < maxRows && (ds == null || ds.isSizeFinal())){
            visiblerows = urows;
        } else {
            visiblerows = maxRows;
        }
        // Equal to ucols, which is already at most maxCols.
        int visiblecols = ucols < maxCols
                ? ucols
                : maxCols;
        // Running row index; each component placed below takes the next row.
        int loffset = 0;

        boolean nameShown = to.isMolNameShown();
        boolean genNameShown = to.isGenNameShown();
        boolean smilesShown = to.isSMILESShown();
        boolean fieldsShown = to.getFieldsShown();
        // The number of selected fields is the number of rows the field text spans.
        int selectedFieldCount = fieldsShown ? to.getSelectedFields().length : 0;
        int fielfontsize = to.getFieldFontSize();
        int molnamefontsize = to.getMolNameFontSize();
        int gennamefontsize = to.getGenNameFontSize();
        int smilesfontsize = to.getSMILESFontSize();

        // Label is shown if the single cell label option is set or more than one molecule is displayed.
        boolean label = to.isSingleCellLabelShown()
                || currentSize > 1;

        Properties props = new Properties();
        props.setProperty("viewhandler", "GridBagView");
        props.setProperty("rows", "" + 0);
        props.setProperty("cols", "" + ucols);
        props.setProperty("visiblecols", "" + visiblecols);
        props.setProperty("visiblerows", "" + visiblerows);

        // Row count of a cell: 2 for label and molecule even without a label, plus one per shown
        // text line and the field rows, e.g. name, SMILES and 3 fields give 7.
        int length = 2 + selectedFieldCount;
        if (nameShown){
            length++;
        }
        if (genNameShown){
            length++;
        }
        if (smilesShown){
            length++;
        }

        // One segment per component in display order, with L for the label, M for the molecule and
        // T for text; rows come from loffset, so with a label and name the rows are 0, 1 and 2.
        props.setProperty("layout", ":" + length + ":1"
                + (label ? ":L:" + (loffset++) + ":0:1:1:c:h:0:0" : "")
                + ":M:" + (loffset++) + ":0:1:1:c:b:1:1"
                + (nameShown ? ":T:" + (loffset++) + ":0:1:1:nw:h:0:0" : "")
                + (genNameShown ? ":T:" + (loffset++) + ":0:1:1:nw:h:0:0" : "")
                + (smilesShown ? ":T:" + (loffset++) + ":0:1:1:nw:h:0:0" : "")
                + (fieldsShown && selectedFieldCount != 0
                ? ":T:" + (loffset++) + ":0:" + selectedFieldCount + ":1:nw:b:0:0"
                : ""));

        // Parameters in the same order as the layout: the molecule takes the cell size, e.g.
        // ":M:64:64", and each text part its font size.
        props.setProperty("param", (label ? ":L:10b" : "")
                + ":M:" + cellSize.width + ":" + cellSize.height
                + (nameShown ? ":T:" + molnamefontsize + ":10:r" : "")
                + (genNameShown ? ":T:" + gennamefontsize + ":10:r" : "")
                + (smilesShown ? ":T:" + smilesfontsize + ":10:r" : "")
                + (fieldsShown && selectedFieldCount != 0
                ? ":T:" + fielfontsize + ":10:r"
                : ""));

        // Setting the properties rebuilds the view handler.
        vPanel.setProperties(props);
        if (ds != null){
            // Removing before adding keeps the storage listener registered once.
            ds.removeListener(myStorageListener);
            ds.addListener(myStorageListener);
        }

        // Disable tablemenu if waiting for prerenders
        vPanel.getViewHandler().getRecordFetcher().setPrereadListeners(
                new Runnable(){

                    @Override
                    public void run(){
                        // Menus are locked while the fetcher prereads records and unlocked when it
                        // is done.
                        setTableMenusEnabled(false);
                    }
                },
                new Runnable(){

                    @Override
                    public void run(){
                        setTableMenusEnabled(true);
                    }
                });
    }

    // Builds the column list of the spreadsheet view: the main molecule column if needed,
    // then the name, SMILES and selected field columns.
    private void initSpreadsheetView(ViewPanel vPanel, int currentSize, MDocStorage ds){
        TableOptions to = tableOptions;
        // Row height and column widths come straight from the options.
        int rowHeight = to.getRowHeight();
        int colWidth = to.getColumnWidth();
        Properties props = new Properties();

        // Column #0 = mol, #1 field1, #2 field2, ...
        StringBuffer columnIds = new StringBuffer("SpreadsheetView:#");
        // Bit 2 forces the molecule column; a value of 0 adds it only when the storage holds
        // documents but has no source.
        int mainMolFieldness = to.getMainMolFieldness();

        if ((mainMolFieldness & 2) != 0
                || (mainMolFieldness == 0 && ds != null && ds.getSize() != 0 && ds.getDocSource() == null)){
            columnIds.append(",M");
        }

        // Set once the column separator has been added, so ",|" appears only once, before the
        // first text or field column.
        boolean isSep = false;
        if (to.isMolNameShown()){
            isSep = fixColumns(isSep, columnIds);
            columnIds.append(",T:$MolName");
        }

        if (to.isGenNameShown()){
            isSep = fixColumns(isSep, columnIds);
            columnIds.append(",T:$GenName");
        }

        if (to.isSMILESShown()){
            isSep = fixColumns(isSep, columnIds);
            columnIds.append(",T:$SMILES");
        }

        {
            // The wrapper is installed once on the storage and reused; its flags follow the name,
            // generic name and SMILES columns.
            MFieldAccessor acc = getDocStorage().getFieldAccessor();
            if (!(acc instanceof MFieldAccessorWrapper)){
                acc = new MFieldAccessorWrapper(acc);
                getDocStorage().setFieldAccessor(acc);
            }
            MFieldAccessorWrapper mfw = ((MFieldAccessorWrapper)acc);
            mfw.setMolNameEnabled(to.isMolNameShown());
            mfw.setGenNameEnabled(to.isGenNameShown());
            mfw.setSMILESEnabled(to.isSMILESShown());
        }

        if (to.getFieldsShown()){
            String[] selected = to.getSelectedFields();
            CellType[] selectedTypes = to.getSelectedFieldTypes();
            for (int i = 0; i < selected.length; i++){
                isSep = fixColumns(isSep, columnIds);
                String s = ",T:";
                // Molecule-typed fields become M columns, all others T; e.g. molecule, name and
                // one field give "SpreadsheetView:#,M,|,T:$MolName,T:<field>".
                if (selectedTypes[i] == CellType.MOLECULE){
                    s = ",M:";
                }

                columnIds.append(s);
                columnIds.append(EncodingUtil.escape(selected[i], 2));
            }
        }

        props.setProperty("viewhandler", columnIds.toString());
        props.setProperty("rowheight", String.valueOf(rowHeight));
        props.setProperty("columnwidth", String.valueOf(colWidth));
        props.setProperty("columnwidths", to.getColumnWidthsString());

        vPanel.setProperties(props);
    }

    /**
     * Appends the separator only when none was added yet; always returns true.
     */
    private boolean fixColumns(boolean isSep, StringBuffer columnIds){
        if (!isSep){
            // Fix columns automatic between main id and other fields.
            columnIds.append(",|");
            isSep = true;
        }
        return isSep;
    }

    /**
     * One progress monitor serves all reads; a record that cannot be read is reported and its cell
     * left unfilled.
     */
    private void fillCells(MDocStorage ds){
        int size = ds.getSize();

        //Only the cached docs are currently filled synchronously
        int[] allFilledDocs = ds.getCachedDocIndices();
        MDialogProgressMonitor pm = new MDialogProgressMonitor(viewPanel, "Reading input");
        for (int i = 0; i < allFilledDocs.length; i++){
            int pos = allFilledDocs[i];

            MDocument mdoc = null;
            try {
                mdoc = ds.getMainDoc(pos, pm);
            } catch (MDocStorage.RecordUnavailableException ex){
                viewPanel.getErrorDisplay().error("Cannot get non-existent record", ex);
            } catch (MDocStorage.CancellationException ex){
                viewPanel.getErrorDisplay().error("Cannot get record because operation was cancelled", ex);
            } catch (IOException ex){
                viewPanel.getErrorDisplay().error("Read error before getting molecule " + pos + ":\n" + ex.getMessage(), ex);
            }

            if (mdoc != null){
                String id = ds.getDocLabel(pos, mdoc);
                fillCell(pos, mdoc, id, size);
            }
        }

        viewPanel.requestFocus();
    }

    /**
     * Add a single molecule to cell at position pos.
     * @param pos position in record order
     * @param mdoc content
     * @param id the label of the record, or null to use the storage's label
     * @return Returns false if there is no viewhandler yet created
     */
    private boolean setDocument(int pos, MDocument mdoc, String id){
        ViewHandler vh = viewPanel.getViewHandler();
        if (vh != null){
            // Uses the view handler's record count as size, unlike fillCells, which uses the
            // storage size.
            int size = vh.getNumRecords();
            MDocStorage ds = vh.getStorage();
            if (id == null){
                id = ds.getDocLabel(pos, mdoc);
            }
            fillCell(pos, mdoc, id, size);
            return true;
        } else {
            return false;
        }
    }

    // Fills one cell; schedules an update if new fields were found while fields are shown.
    private void fillCell(int pos, MDocument mdoc, String id, int size){
        ViewHandler vh = viewPanel.getViewHandler();
        if (vh != null){
            CellFiller cf = vh.getCellFiller();
            // Installs the coloring only if the filler has none.
            if (cf.getSDFColoring() == null){
                cf.setSDFColoring(sdfColoring);
            }

            TableOptions to = tableOptions;
            // Counted before filling because filling can add fields found in the document, e.g. 3
            // before and 4 after triggers a full update when fields are shown.
            int selectedFieldCount = to.getSelectedFieldCount();

            cf.fillCellInViewApp(pos, mdoc, id, size);
            if (to.getSelectedFieldCount() > selectedFieldCount){
                if (to.getFieldsShown()){
                    enqueueUpdate();
                }
            }
        }
    }

    private void initCache(){
        // Make this happen only if cache size is not set by user
        if (!autoCacheSize){
            return;
        }
        MDocStorage ds = getDocStorage();

        int cacheCapacity;
        // Without a maximum size, three screens of cells but at least 100, e.g. 4 by 5 gives 100.
        if (tableOptions.getMaxSize() != 0){
            cacheCapacity = tableOptions.getMaxSize();
        } else {
            cacheCapacity = Math.max(3 * tableOptions.getMaxRows() * tableOptions.getMaxCols(), 100);
        }
        ds.setCacheCapacity(cacheCapacity);
    }

    /**
     * Asks for a 1-based record index until a valid one is entered or the dialog is cancelled or
     * left empty.
     */
    @SuppressWarnings("unused")
    private void doGoTo(){
        int record = -1;
        String input = null;

        do {
            input = JOptionPane.showInputDialog(viewPanel, "Record index:", "Go To", JOptionPane.PLAIN_MESSAGE);
            if (input != null && input.length() != 0){
                try {
                    // Text that is not a number counts as -1 and is rejected.
                    record = Integer.valueOf(input);
                } catch (NumberFormatException ex){
                    record = -1;
                }
                if (record < 1){
                    JOptionPane.showMessageDialog(viewPanel, "Invalid record index \"" + input + "\"", "Invalid input",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        } while (record < 1
                    && input != null && input.length() != 0);

        if (record >= 1){
            ViewHandler vh = viewPanel.getViewHandler();
            // Top left cell for the record, e.g. record 9 with 4 columns and 4 records per row
            // gives 4 * 8 / 4 = 8.
            vh.setTopLeft(vh.getColumnCount() * (record - 1) / vh.getNumRecordsInARow());
        }
    }

    /**
     * Background task where molecules are read from an input.
     */
    private class UpdateTask implements Runnable {

        /**
         * True when the task refreshes the current source; false forces setDocSource with the
         * given one.
         */
        private boolean update = true;
        private String inputName = null;
        private MDocSource docSource = null;

        /**
         * Uses the storage's current source and the last input name.
         */
        public UpdateTask(){
            this(true, getDocStorage().getDocSource(), null);
        }

        public UpdateTask(MDocSource docSource, String inputName){
            this(false, docSource, inputName);
        }

        private UpdateTask(boolean update, MDocSource docSource, String inputName){
            this.update = update;
            this.docSource = docSource;
            if (inputName != null){
                this.inputName = inputName;
            } else {
                // A null name falls back to the name of the last start call.
                this.inputName = TableSupport.this.inputName;
            }
        }

        @Override
        public void run(){
            try {
                // The hourglass begun by the caller ends here even when run0 throws.
                run0();
            } finally {
                viewPanel.endHourglass();
            }
        }

        private void run0(){
            MDocStorage ds = null;
            // The storage is reloaded for a new source or when the start index or maximum size
            // differs from the last load.
            if (!update
                    || tableOptions.getStartAt() != startAt
                    || tableOptions.getMaxSize() != maxSize){
                try {
                    if (setDocSource(docSource)){
                        ds = getDocStorage();
                    }
                } catch (final LicenseException ex){
                    // Errors are reported on the event thread; ds stays null, so the empty layout
                    // below is built.
                    SwingUtilities.invokeLater(new Runnable(){

                        @Override
                        public void run(){
                            viewPanel.getErrorDisplay().error(ex.getMessage(), ex);
                        }
                    });
                } catch (final Exception ex){
                    final StringBuffer message = new StringBuffer("Error during molecule display: " + ex);
                    // The source name is added unless it is "unknown".
                    if (!"unknown".equals(inputName)){
                        message.append("\nCannot load structures from " + inputName + ".");
                    }
                    EventQueue.invokeLater(new Runnable(){

                        @Override
                        public void run(){
                            viewPanel.getErrorDisplay().error(message.toString(), ex);
                        }
                    });
                }
            } else {
                // Same subset as before, the current storage is reused
                ds = getDocStorage();
            }

            if (ds != null){
                viewPanel.beginHourglass();
                try {
                    // Preserves background, navigation and rendering settings across the relayout.
                    showMolecules(getDocStorage(), SHOWMOL_PRESERVE_SETTINGS);
                } finally {
                    viewPanel.endHourglass();
                }
            } else {
                // With no records, a one-cell layout is built without a storage.
                initTable(1, null, null);
            }
        }
    }
}
