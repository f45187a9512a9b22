package beldetia.marvin.view.swing.modules;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.text.MStringTokenizer;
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
import beldetia.struc.Molecule;
import beldetia.util.BondTable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Window;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JTextArea;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.text.View;

public class GridBagView extends ViewHandler implements AdjustmentListener, PropertyChangeListener {
    private static final long serialVersionUID = -789048384817106941L;
    private static final int SCRBAR_VALUE = 1;
    private static final int SCRBAR_MAXIMUM = 2;
    private static final int SCRBAR_VISIBLE = 4;
    private ViewPanel viewPanel;
    private CellFiller cellFiller;
    /**
     * Number of rows that is visible at a time.
     */
    private int visibleRows;
    /**
     * Number of columns that is visible at a time.
     */
    private int visibleCols;
    /**
     * Border canvases between the visible rows.
     */
    private ViewCanvas[][] horizontalBorders = null;
    /**
     * Border canvases between the visible columns.
     */
    private ViewCanvas[][] verticalBorders = null;
    /**
     * The vertical scroll bar.
     */
    private JScrollBar vScrollBar = null;
    private int restoreVScrollBarValue = 0;
    private int restoreHScrollBarValue = 0;
    private int vScrollBarValidValue = 0;
    private int vScrollBarTempValue = 0;
    /**
     * The horizontal scroll bar.
     */
    private JScrollBar hScrollBar = null;
    private int hScrollBarValidValue = 0;
    private int hScrollBarTempValue = 0;
    private Window[] molFrames;
    private double defaultWinScale;
    private Map<Integer, Double> winScales;
    /**
     * Frames showing the large images of the image buttons.
     */
    private transient JFrame[] imgFrames;
    /**
     * Number of header molecule cells that is visible at a time.
     */
    private int numVisibleHdrCells;
    /**
     * Number of header molecule cells altogether.
     */
    private int numHdrCells;
    /**
     * Top left coordinate of the visible part.
     */
    private int topRow;
    /**
     * Top left coordinate of the visible part.
     */
    private int leftCol;
    /**
     * Storage of the displayed documents.
     */
    private MDocStorage docStorage;
    private RecordFetcher recordFetcher;
    private Dimension[] molSizes = null;
    private List<ViewCanvas> visibleCanV = new ArrayList<ViewCanvas>();
    private String[] labLabels = null;
    private String[] btnLabels = null;
    private byte[] btnEnabled = null;
    private String[][] cbxLabels = null;
    private boolean[] cbxStates = null;
    private byte[] cbxEnabled = null;
    private String[] txtStrings = null;
    private boolean[] txtEnabled = null;
    private String[][] imgFiles = null;
    private transient Image[][] imgImages = null;
    private String[] imgTitles = null;
    private int[] numberM = null;
    private int[] numberL = null;
    private int[] numberB = null;
    private int[] numberC = null;
    private int[] numberT = null;
    private int[] numberI = null;
    private Map<ViewCanvas, GridBagConstraints> canvasGbcs;
    private Font[] labfnt;
    private Font[] txtfnt;
    private Font[] btnfnt;
    private String[] btndsc;
    private List<JLabel> visibleLabV;
    private List<MolButton> visibleCbxV;
    private List<JTextComponent> visibleTxtV;
    private List<MolButton> visibleImgV;
    private Font[] cbxfnt;
    private String[] cbxdsc;
    private String[] cbxjs;
    private int[] cbxg;
    private List<List<Integer>> cbgvV;
    private short[] txtFlags;
    private List<MolButton> visibleBtnV;
    private String[] btnurl;
    private String[] btnspecc;
    private String[] btnfrm;
    private Map<String, String> celljs = new HashMap<String, String>();
    private Runnable scrollBarUpdaterInEDT = new Runnable() {
        public void run() {
            MDocSource docSource = docStorage.getDocSource();
            int recordCount = (docSource != null) ? docSource.getRecordCountMax() : docStorage.getSize();
            setVerticalScrollBarMaximum(getBestScrollBarMax());
        }
    };
    private Runnable scrollBarUpdater = new Runnable() {
        public void run() {
            if (EventQueue.isDispatchThread()) {
                scrollBarUpdaterInEDT.run();
            } else {
                EventQueue.invokeLater(scrollBarUpdaterInEDT);
            }
        }
    };

    public GridBagView(String args, MDocStorage docStorage, SequentialScheduler scheduler, int nPrereadResults) {
        if (docStorage == null) {
            docStorage = new MDocStorage(0);
        }
        this.recordFetcher = new RecordFetcher(docStorage, scrollBarUpdater, null, scheduler, nPrereadResults);
        this.docStorage = docStorage;
        docStorage.addListener(new MDocStorage.Listener() {
            public void docProduced(MDocStorage docStorage, MDocument doc, int index) {
                viewPanel.setAtomAndBondSets(index);
            }

            public void storageSizeFinalized(MDocStorage docStorage) {
            }

            public void storageSizeChanged(MDocStorage docStorage, int oldSize, int newSize) {
                setVerticalScrollBarMaximum(getBestScrollBarMax());
            }
        });
        this.defaultWinScale = -1;
        this.winScales = new HashMap<Integer, Double>();
    }

    public String getNameAndArgs() {
        return "GridBagView";
    }

    /**
     * Releases some resources used by this view.
     */
    protected void destruct() {
        for (int i = 0; i < visibleCanV.size(); i++) {
            ViewCanvas vc = (ViewCanvas) visibleCanV.get(i);
            this.viewPanel.removePropertyChangeListener(vc);
            vc.removePopupMenu();
        }
        visibleCanV.clear();
        if (viewPanel != null) {
            this.viewPanel.removePropertyChangeListener(this);
        }
    }

    protected void init(ViewPanel viewPanel, Window pop) {
        if (this.viewPanel != null) {
            this.viewPanel.removePropertyChangeListener(this);
        }
        this.viewPanel = viewPanel;
        viewPanel.addPropertyChangeListener(this);
        this.cellFiller = new GridBagCellFiller(viewPanel);
        this.visibleLabV = new ArrayList<JLabel>();
        this.visibleCbxV = new ArrayList<MolButton>();
        this.cbgvV = new ArrayList<List<Integer>>();
        this.visibleBtnV = new ArrayList<MolButton>();
        this.visibleTxtV = new ArrayList<JTextComponent>();
        this.visibleImgV = new ArrayList<MolButton>();
        this.canvasGbcs = new HashMap<ViewCanvas, GridBagConstraints>();

        int numRows = getRowCount();
        int numCols = getColumnCount();
        int viableRows = numRows;
        int viableCols = numCols;
        String v = this.viewPanel.getParameter("visibleRows");
        if (v != null) {
            viableRows = Integer.parseInt(v);
        }
        v = this.viewPanel.getParameter("visibleCols");
        if (v != null) {
            viableCols = Integer.parseInt(v);
        }
        this.viewPanel.setVisibleSize(viableRows, viableCols);

        int n = numRows * numCols;
        for (int cellIndex = 0; cellIndex < n; cellIndex++) {
            String key = "molChanged" + String.valueOf(cellIndex);
            String act = this.viewPanel.getParameter(key);
            if (act != null) {
                this.celljs.put(key, act);
            }
        }

        String[] params = new String[2];
        String[] layouts = new String[2];
        int[][] constraints = new int[2][];
        int[][] numbers = new int[2][6];

        params[0] = this.viewPanel.getParameter("layoutH");
        params[1] = this.viewPanel.getParameter("layout");

        if ((params[0] == null) && (params[1] == null)) {
            params[0] = this.viewPanel.getParameter("layout0");
            params[1] = this.viewPanel.getParameter("layout" + visibleCols);
            if ((params[0] != null) && (params[1] != null)) {
                System.err.println("deprecated parameters: " + "layout0" + ", " + "layout" + visibleCols + "; use layoutH and layout instead");
            } else {
                params[1] = params[0];
                params[0] = null;
            }
        }
        if (params[1] == null) {
            params[1] = ":1:1:M:0:0:1:1:c:b:1:1";
        }
        if (params[0] != null) {
            this.inilay(0, params, layouts, constraints, numbers);
        } else {
            constraints[0] = new int[2];
            layouts[0] = "";
            numbers[0] = new int[6];
        }
        this.inilay(1, params, layouts, constraints, numbers);
        int totalM = 0;
        int totalL = 0;
        int totalB = 0;
        int totalC = 0;
        int totalT = 0;
        int totalI = 0;
        this.numVisibleHdrCells = (params[0] != null) ? visibleCols : 0;
        this.numHdrCells = (params[0] != null) ? numCols : 0;
        this.topRow = (this.numHdrCells > 0) ? 1 : 0;
        this.setVisibleDocs(null);
        this.leftCol = 0;
        this.numberM = new int[2];
        this.numberL = new int[2];
        this.numberB = new int[2];
        this.numberC = new int[2];
        this.numberT = new int[2];
        this.numberI = new int[2];
        for (int view = 0; view < 2; view++) {
            int[] number = numbers[view];
            totalM += (this.numberM[view] = number[0]);
            totalL += (this.numberL[view] = number[1]);
            totalB += (this.numberB[view] = number[2]);
            totalC += (this.numberC[view] = number[3]);
            totalT += (this.numberT[view] = number[4]);
            totalI += (this.numberI[view] = number[5]);
        }
        this.labfnt = new Font[totalL];
        this.btnfnt = new Font[totalB];
        this.btndsc = new String[totalB];
        this.btnfrm = new String[totalB];
        this.cbxfnt = new Font[totalC];
        this.cbxdsc = new String[totalC];
        this.cbxg = new int[totalC];
        this.txtfnt = new Font[totalT];
        this.txtFlags = new short[totalT];
        params = new String[2];
        if (this.numHdrCells != 0) {
            String p = this.viewPanel.getParameter("paramH");
            if ((p == null) &&
                    ((p = this.viewPanel.getParameter("param0")) != null)) {
                System.err.println("deprecated parameter param0");
            }
            params[0] = p;
        }
        String p;
        if ((p = this.viewPanel.getParameter("param")) == null) {
            p = this.viewPanel.getParameter("param" + this.numHdrCells);
        }
        if (p == null) {
            Component cmp = this.viewPanel.getApplet();
            Dimension cmpSize;
            if (cmp != null) {
                cmpSize = cmp.getSize();
                cmpSize.width /= visibleCols;
                cmpSize.height /= visibleRows;
            } else {
                cmpSize = new Dimension(400, 250);
            }
            p = ":M:" + String.valueOf(cmpSize.width) + ":" + String.valueOf(cmpSize.height);
        }
        params[1] = p;
        this.molSizes = new Dimension[totalM];
        if (params[0] != null) {
            this.inicomps(params[0], layouts[0], this.molSizes, 0, 0, 0, 0, 0, 0);
        }
        if (params[1] != null) {
            this.inicomps(params[1], layouts[1], this.molSizes, this.numberM[0], this.numberL[0], this.numberB[0], this.numberC[0], this.numberT[0], this.numberI[0]);
        }
        int numMols = this.numberM[0] * numCols + this.numberM[1] * (n - this.numHdrCells);
        int numButtons = this.numberB[0] * numCols + this.numberB[1] * (n - this.numHdrCells);
        int numCheckBoxes = this.numberC[0] * numCols + this.numberC[1] * (n - this.numHdrCells);
        int numImages = this.numberI[0] * numCols + this.numberI[1] * (n - this.numHdrCells);
        this.imgFrames = new JFrame[numImages];
        this.btnspecc = new String[numButtons];
        this.btnurl = new String[numButtons];
        this.cbxjs = new String[numCheckBoxes << 1];
        if (this.viewPanel.getDebug() != 0) {
            System.err.print("number of cells: ");
            System.err.println(n);
        }
        this.labLabels = new String[this.numHdrCells * this.numberL[0]];
        this.btnLabels = new String[numButtons];
        this.btnEnabled = new byte[numButtons];
        this.cbxLabels = new String[numCheckBoxes][2];
        this.cbxStates = new boolean[numCheckBoxes];
        this.cbxEnabled = new byte[numCheckBoxes];
        this.txtStrings = new String[this.numHdrCells * this.numberT[0]];
        this.txtEnabled = new boolean[this.numHdrCells * this.numberT[0]];
        this.imgFiles = new String[numImages][2];
        this.imgImages = new Image[numImages][2];
        this.imgTitles = new String[numImages];
        this.paracells(layouts, constraints, this.molSizes);
        this.setNumRecords(numMols);
        this.viewPanel.initMolArrays(numMols, 1);
        this.inicells(n, layouts);
        this.hScrollBarTempValue = 0;
        this.vScrollBarTempValue = 0;
        if (recordFetcher != null) {
            recordFetcher.setProgressBar(null);
            recordFetcher.setErrorDisplay(viewPanel.getErrorDisplay());
        }
    }

    protected void setDebug(boolean debug) {
        super.setDebug(debug);
        List visibleCanV = this.visibleCanV;
        if (visibleCanV != null && debug) {
            for (int i = 0; i < visibleCanV.size(); i++) {
                ((ViewCanvas) visibleCanV.get(i)).callback("debug", null);
            }
        }
    }

    protected void setMarvinCursor() {
        for (int i = 0; i < visibleCanV.size(); i++) {
            ((ViewCanvas) visibleCanV.get(i)).setCursor(viewPanel.getCurrentCursor());
        }
    }

    protected void initTransientC() {
        if (this.visibleCanV != null) {
            for (int i = 0; i < visibleCanV.size(); i++) {
                ViewCanvas vc = (ViewCanvas) visibleCanV.get(i);
                if (vc != null) {
                    vc.initTransient();
                }
            }
        }
    }

    public boolean isIncrementable() {
        return false;
    }

    public MDocStorage getStorage() {
        return docStorage;
    }

    public CellFiller getCellFiller() {
        return cellFiller;
    }

    public RecordFetcher getRecordFetcher() {
        return recordFetcher;
    }

    /**
     * Sets the number of records in the view.
     * @param numRecords Number of records.
     */
    protected void setNumRecords(int numRecords) {
        synchronized (docStorage) {
            if (docStorage.getSize() != numRecords) {
                docStorage.setSize(numRecords);
            }
        }
    }

    protected void storageSizeChanged(int oldSize, int newSize) {
    }

    protected void storageSizeFinalized(int size) {
    }

    public int getNumMoleculesInRecord() {
        return 1;
    }


    public String[] readTextFieldValues(int row, String[] value) {
        int numberL = this.numberL != null ? this.numberL[1] : 0;
        int numberT = this.numberT != null ? this.numberT[1] : 0;
        if (value == null || value.length != numberL + numberT) {
            value = new String[numberL + numberT];
        }
        int offsetL = row * numberL;
        for (int i = 0; i < numberL; i++) {
            value[i] = getL0(offsetL + i);
        }
        int offsetT = row * numberT;
        for (int i = 0; i < numberT; i++) {
            value[numberL + i] = getT0(offsetT + i);
        }
        return value;
    }

    protected void setMainDocumentInRecord(int cellIndex, MDocument doc) {
        synchronized (docStorage) {
            int oldSize = docStorage.getSize();
            docStorage.storeMainDoc(doc, cellIndex);
            VisibleDocuments visibleDocs = getVisibleDocs();
            if (visibleDocs != null) {
                visibleDocs.store(cellIndex, doc);
            }
            if (docStorage.getSize() > oldSize) {
                setVerticalScrollBarMaximum(getBestScrollBarMax());
            }
            Window w = getFrame(cellIndex);
            if (w != null) {
                CallbackIface icbk = (CallbackIface) w;
                icbk.callback("setTitle", doc);
            }
        }
    }

    protected void initMainDocumentInRecord(int index, boolean animate) {
        ViewCanvas canvas = getCanvas(index);
        if (canvas != null) {
            MDocument doc = getCachedDocument(index, 0);
            MolPainter painter = getMolPainter(index);
            canvas.setDocument(doc, animate ? painter : null, index);
            canvas.setCenter(getMolCenter(index));
            canvas.setReqScale(getWinScale(index));
            viewPanel.setAnimatedIfNeeded(index);
            canvas.repaint();
        }
    }

    protected MDocument getCachedDocument(int index, int docIndex) {
        MDocument doc = null;
        if (index >= 0 && docIndex == 0) {
            VisibleDocuments visibleDocs = getVisibleDocs();
            if (docStorage.getDocSource() != null && visibleDocs != null) {
                doc = visibleDocs.getMainDocument(index);
            } else {
                synchronized (docStorage) {
                    doc = docStorage.getCachedDoc(index, null);
                }
            }
        }
        return doc;
    }

    protected void setDocument(int index, int docIndex, MDocument doc) {
        if (docIndex == 0) {
            synchronized (docStorage) {
                docStorage.storeMainDoc(doc, index);
            }
        }
    }

    protected void setMolPainter(int index, int orderIndex, MolPainter painter) {
        if (orderIndex == 0) {
            synchronized (docStorage) {
                docStorage.setMolPainter(index, null, painter);
            }
        }
    }

    public MolPainter getMolPainter(int index) {
        return docStorage.getMolPainter(index, null);
    }

    public void setMolCenter(int index, DPoint3 center) {
        synchronized (docStorage) {
            docStorage.setMolCenter(index, null, center);
        }
        ViewCanvas canvas = getCanvas(index);
        if (canvas != null) {
            canvas.setCenter(center);
        }
    }

    public DPoint3 getMolCenter(int index) {
        DPoint3 center = docStorage.getMolCenter(index, null);
        return center != null ? new DPoint3(center) : new DPoint3();
    }

    private void initTransient() {
        if (this.imgFiles != null) {
            this.imgFrames = new JFrame[this.imgFiles.length];
            this.imgImages = new Image[this.imgFiles.length][2];
        }
    }

    protected void molLoaded(MDocument doc, int index) {
        int[] selectedAtoms;
        if (doc == null) {
            setMainDocumentInRecord(index, new MDocument(new Molecule()));
        } else {
            setMainDocumentInRecord(index, doc);
            synchronized (docStorage) {
                selectedAtoms = docStorage.getSelectedAtoms(index, null);
            }
            Molecule[] moles = doc.getPrimaryMolecules();
            if (selectedAtoms != null) {
                for (int j = 0; j < selectedAtoms.length; j++) {
                    int selectedAtom = selectedAtoms[j];
                    for (int k = 0; k < moles.length; k++) {
                        if (selectedAtom >= 0 && selectedAtom < moles[k].getAtomCount()) {
                            moles[k].getAtom(selectedAtom).setSelected(true);
                        }
                    }
                }
            }
            synchronized (docStorage) {
                docStorage.setSelectedAtoms(index, null, (int[]) null);
            }
            doSetSetSeqs(moles, index);
        }
    }

    protected void setValueAt(Object aValue, int rowIndex, String property) {
        if (property == null) {
            molLoaded((MDocument) aValue, rowIndex);
        }
    }

    public void setAtomSetSeq(int molIndex, int atom, int setSeq) {
        getNumRecords();
        int ord = getNumMoleculesInRecord();
        int rec = molIndex / ord;
        MDocument doc = getCachedDocument(rec, molIndex - rec * ord);
        Molecule[] moles = (doc != null) ? doc.getPrimaryMolecules() : null;
        if (moles != null) {
            for (int i = 0; i < moles.length; i++) {
                moles[i].getAtom(atom).setSetSeq(setSeq);
            }
            ViewCanvas canvas = getCanvas(molIndex);
            if (canvas != null) {
                canvas.repaint();
            }
            return;
        }
        synchronized (docStorage) {
            docStorage.setAtomSetSeq(molIndex, null, atom, setSeq);
        }
    }

    public void setBondSetSeq(int molIndex,
                              int a1,
                              int a2,
                              int setSeq) {
        int tmp;
        if (a2 < a1) {
            tmp = a2;
            a2 = a1;
            a1 = tmp;
        }
        getNumRecords();
        int ord = getNumMoleculesInRecord();
        int rec = molIndex / ord;
        MDocument doc = getCachedDocument(rec, molIndex - rec * ord);
        Molecule[] moles = (doc != null) ? doc.getPrimaryMolecules() : null;
        if (moles != null) {
            for (int i = 0; i < moles.length; i++) {
                BondTable btbl = moles[i].getBondTable();
                moles[i].getBond(btbl.getBondIndex(a1, a2)).setSetSeq(setSeq);
            }
            ViewCanvas canvas = getCanvas(molIndex);
            if (canvas != null) {
                canvas.repaint();
            }
        } else {
            synchronized (docStorage) {
                docStorage.setBondSetSeq(molIndex, null, a1, a2, setSeq);
            }
        }
    }

    public void setBondSetSeqAll(int molIndex, int setSeq) {
        getNumRecords();
        int ord = getNumMoleculesInRecord();
        int rec = molIndex / ord;
        int ord1 = molIndex - rec * ord;
        MDocument doc = getCachedDocument(rec, ord1);
        if (doc != null) {
            Molecule[] moles = doc.getAllNonEmptyMolecules();
            for (int i = 0; i < moles.length; i++) {
                for (int k = 0; k < moles[i].getBondCount(); k++) {
                    moles[i].getBond(k).setSetSeq(setSeq);
                }
            }
            ViewCanvas canvas = getCanvas(molIndex);
            if (canvas != null) {
                canvas.repaint();
            }
        } else {
            synchronized (docStorage) {
                docStorage.setBondSetSeqAll(molIndex, null, setSeq);
            }
        }
    }

    private void doSetSetSeqs(Molecule[] moles, int molIndex) {
        synchronized (docStorage) {
            docStorage.doSetSetSeqs(moles, molIndex, null);
        }
        MolPainter painter = getMolPainter(molIndex);
        Color bg = (painter != null) ? painter.getBackground() : viewPanel.getMolbg();
        for (int j = 0; j < moles.length; j++) {
            viewPanel.painterCommon.fillUnsetSetPaletteInDoc(moles[j], bg);
        }
    }

    double getWinScale(int molIndex) {
        Double d;
        if ((d = (Double) winScales.get(new Integer(molIndex))) != null) {
            return d.doubleValue();
        }
        if (this.defaultWinScale > 0) {
            return this.defaultWinScale;
        }
        return this.viewPanel.getWinScale();
    }

    protected void setWinScale(double scale) {
        this.defaultWinScale = scale;
    }

    protected void setWinScale(int molIndex, double scale) {
        winScales.put(new Integer(molIndex), new Double(scale));
    }

    protected void setDetachable(boolean enabled) {
        for (int i = 0; i < this.getCellCount(); i++) {
            ViewCanvas canvas = this.getCanvas(i);
            if (canvas != null) {
                canvas.getWindowAction().setEnabled(enabled);
            }
        }
    }

    protected void setWinmode(int state, int index) {
        ViewCanvas canvas = getCanvas(index);
        if (canvas == null) {
            return;
        }
        MDocument doc = canvas.getDocument();
        Window window = getFrame(index);
        if (state == 1 && doc != null) {
            if (window == null) {
                CallbackIface frame = null;
                try {
                    Window p = SwingUtilities.getWindowAncestor(viewPanel);
                    if (p instanceof Dialog || p instanceof Frame) {
                        Class c = p instanceof Dialog ? Dialog.class : Frame.class;
                        try {
                            frame = (CallbackIface) MarvinModule.load("view.swing.MViewFrame", new Class[]{c}, new Object[]{p}, viewPanel);
                        } catch (ExceptionInInitializerError e) {
                            Throwable t = e.getCause();
                            if (t instanceof SecurityException)
                                throw (SecurityException) t;
                            throw e;
                        } catch (Throwable e) {
                            frame = null;
                        }
                    } else {
                        frame = (CallbackIface) MarvinModule.load("view.swing.MViewFrame", viewPanel);
                    }

                } catch (SecurityException e) {
                    viewPanel.getErrorDisplay().firewallError(e, null);
                }
                if (frame != null) {
                    frame.callback("setIndex", new Integer(index));
                    frame.callback("setViewPanel", viewPanel);
                    frame.callback("init", null);
                    frame.callback("setTitle", doc);
                }
                window = (Window) frame;
                setFrame(index, (Window) frame);
            }
            canvas.setReqScale(getWinScale(index));
        }
        if (window != null) {
            viewPanel.remove(canvas);
            if (state == 1) {
                Font font = viewPanel.getFont();
                if (window instanceof RootPaneContainer) {
                    ((RootPaneContainer) window).getContentPane().setFont(font);
                }
                ((CallbackIface) window).callback("setViewCanvas", canvas);
                window.pack();
                viewPanel.showWindow(window);
                window.requestFocus();
            }
        }
        if (state == 0) {
            MolPainter painter = canvas.getPainter();
            if (painter != null) {
                painter.setBoundsFor(getCachedDocument(index, 0));
                unsetWinmode(index, painter, viewPanel.getTabScaleSimple());
            }
            addCanvasAgain(index, 0);
            viewPanel.validate();

            if (window != null) {
                viewPanel.unregWindow(window);
                setFrame(index, null);
            }
        }
        viewPanel.repaint();
    }

    public Window getFrame(int molIndex) {
        int index = -1;
        try {
            index = visibleIndex(molIndex, this.numberM);
        } catch (ArithmeticException ae) {
            return null;
        }
        return (index >= 0) && (index < molFrames.length) ? molFrames[index] : null;
    }

    private void setFrame(int molIndex, Window frame) {
        int index = -1;
        try {
            index = visibleIndex(molIndex, this.numberM);
        } catch (ArithmeticException ae) {
            return;
        }
        if ((index >= 0) && (index < molFrames.length)) {
            molFrames[index] = frame;
        }
    }

    protected void updateRecord(int index) {
        String key = "molChanged".concat(String.valueOf(index));
        final String action = (String) this.celljs.get(key);
        recordFetcher.startPrereadIfNeeded();
        if (action != null) {
            new Thread() {
                public void run() {
                    viewPanel.js(action);
                }
            }.start();
        }
    }

    protected void repaintMolComponent(int index) {
        ViewCanvas canvas = getCanvas(index);
        if (canvas != null) {
            canvas.repaint();
        }
    }

    protected void repaintMols() {
        List visibleCanV = this.visibleCanV;
        if (visibleCanV != null) {
            for (int i = 0; i < visibleCanV.size(); i++) {
                ((ViewCanvas) visibleCanV.get(i)).repaint();
            }
        }
    }

    protected void repaintText() {
    }


    public void setVisibleSize(int viableRows, int viableCols) {
        int a;
        int numCols;
        if (molFrames != null) {
            numCols = getColumnCount();
            a = topRow + visibleRows - numHdrCells / numCols;
            for (int i = topRow; i < a; i++) {
                for (int j = leftCol; j < leftCol + visibleCols; j++) {
                    setWinmode(0, numHdrCells + (i - numHdrCells / numCols) * numCols + j);
                }
            }
        }
        this.visibleRows = viableRows;
        this.visibleCols = viableCols;
        int borderWidth = viewPanel.getBorderWidth();
        if (viableRows > 1) {
            this.horizontalBorders = new ViewCanvas[viableRows - 1][viableCols];
            Color borderColor = viewPanel.getBorderColor();
            for (int i = 0; i < this.horizontalBorders.length; i++) {
                for (int j = 0; j < viableCols; j++) {
                    ViewCanvas viewCanvas = new ViewCanvas();
                    this.horizontalBorders[i][j] = viewCanvas;
                    viewCanvas.setOpaque(true);
                    viewCanvas.setBackground(borderColor);
                    viewCanvas.setReqSize(new Dimension(0, borderWidth));
                }
            }
        } else {
            this.horizontalBorders = null;
        }
        if (viableCols > 1) {
            this.verticalBorders = new ViewCanvas[viableRows][viableCols - 1];
            Color borderColor = viewPanel.getBorderColor();
            for (int i = 0; i < viableRows; i++) {
                for (int j = 0; j < this.verticalBorders[i].length; j++) {
                    ViewCanvas viewCanvas = new ViewCanvas();
                    this.verticalBorders[i][j] = viewCanvas;
                    viewCanvas.setOpaque(true);
                    viewCanvas.setBackground(borderColor);
                    viewCanvas.setReqSize(new Dimension(borderWidth, 0));
                }
            }
        } else {
            this.verticalBorders = null;
        }
        this.molFrames = new Window[viableRows * viableCols];
    }

    public void setVisibleCanvas(MolPainterCommon painterCommon, int canvasIndex, int molIndex) {
        super.setVisibleCanvas(painterCommon, canvasIndex, molIndex);
        getNumRecords();
        MolPainter painter = getMolPainter(molIndex);
        MDocument doc = getCachedDocument(molIndex, 0);
        if (painter == null) {
            painter = viewPanel.createMolPainter(doc);
            setMolPainter(molIndex, 0, painter);
        }
        ViewCanvas canvas = (ViewCanvas) visibleCanV.get(canvasIndex);
        canvas.setDocument(doc, painter, molIndex);
        canvas.setCenter(getMolCenter(molIndex));
        canvas.repaint();
    }

    private void clearVisibleCanvas(int canvasIndex, int recordIndex) {
        MolPainter painter = getMolPainter(recordIndex);
        if (painter == null) {
            painter = createMolPainter(viewPanel.painterCommon, recordIndex);
            setMolPainter(recordIndex, 0, painter);
        }
        ViewCanvas canvas = (ViewCanvas) visibleCanV.get(canvasIndex);
        canvas.setDocument(new MDocument(new Molecule()), painter, recordIndex);
        canvas.setCenter(new DPoint3(0.0, 0.0, 0.0));
        canvas.repaint();
    }

    public void setAnimated(int recordIndex, boolean ena) {
    }

    public ViewCanvas getCanvas(int molIndex) {
        int index = -1;
        try {
            index = visibleIndex(molIndex, this.numberM);
        } catch (ArithmeticException ae) {
            return null;
        }
        int n = visibleCanV.size();
        return (index >= 0) && (index < n) ? (ViewCanvas) visibleCanV.get(index) : null;
    }

    protected void setTableContentsEnabled(boolean enabled) {
        int n = visibleCanV.size();
        for (int i = 0; i < n; i++) {
            ((ViewCanvas) visibleCanV.get(i)).setEnabled(enabled);
        }
        n = visibleBtnV.size();
        int i = 0;
        for (i = 0; i < n; i++) {
            if (enabled) {
                final int index = realIndexFromVisible(i, this.numberB);
                setActionB(index, (String) this.btnurl[index]);
            } else {
                ((MolButton) visibleBtnV.get(i)).setEnabled(false);
            }
        }
        n = visibleCbxV.size();
        for (i = 0; i < n; i++) {
            if (enabled) {
                final int index = realIndexFromVisible(i, this.numberC);
                setActionC(index, (String) this.cbxjs[index]);
            } else {
                ((MolButton) visibleCbxV.get(i)).setEnabled(false);
            }
        }
        n = visibleTxtV.size();
        for (i = 0; i < n; i++) {
            JTextComponent component = visibleTxtV.get(i);
            if (enabled) {
                final int index = realIndexFromVisible(i, this.numberT);
                component.setEnabled(isEnabledT0(index));
            } else {
                component.setEnabled(enabled);
            }
        }
        n = visibleImgV.size();
        for (i = 0; i < n; i++) {
            visibleImgV.get(i).setEnabled(enabled);
        }
    }

    protected void removeCellFromPanel(int molIndex) {
        ViewCanvas canvas = getCanvas(molIndex);
        if (canvas != null) {
            viewPanel.remove(canvas);
        }
    }

    protected void addCanvasAgain(int molIndex, int pos) {
        ViewCanvas canvas = getCanvas(molIndex);
        if (canvas != null) {
            canvas.setWinmode(0);
            GridBagConstraints gbc = (GridBagConstraints) canvasGbcs.get(canvas);
            addWithGBC(canvas, gbc);
        }
    }

    private void addWithGBC(Component component, GridBagConstraints gbc) {
        GridBagLayout gbl = (GridBagLayout) viewPanel.getLayout();
        viewPanel.add(component);
        gbl.setConstraints(component, gbc);
    }

    /**
     * Returns the number of rows that is visible at a time.
     * @return The number of rows that is visible at a time.
     */
    public int getVisibleRows() {
        return visibleRows;
    }

    /**
     * Returns the number of columns that is visible at a time.
     * @return The number of columns that is visible at a time.
     */
    public int getVisibleCols() {
        return visibleCols;
    }

    public int getVisibleCellIndex(int molIndex) {
        return visibleIndex(molIndex, this.numberM);
    }

    public int getAbsoluteCellIndex(int index) {
        return realIndexFromVisible(index, this.numberM);
    }

    public void setBorderWidth(int borderWidth) {
        if (horizontalBorders != null) {
            for (int i = 0; i < horizontalBorders.length; i++) {
                for (int k = 0; k < horizontalBorders[i].length; k++) {
                    ViewCanvas vc = horizontalBorders[i][k];
                    vc.setReqSize(new Dimension(0, borderWidth));
                    vc.invalidate();
                }
            }
        }
        if (verticalBorders != null) {
            for (int i = 0; i < verticalBorders.length; i++) {
                for (int k = 0; k < verticalBorders[i].length; k++) {
                    ViewCanvas vc = verticalBorders[i][k];
                    vc.setReqSize(new Dimension(borderWidth, 0));
                    vc.invalidate();
                }
            }
        }
        viewPanel.validate();
    }

    public String getL(int index) {
        int index1 = visibleIndex(index, this.numberL);
        if (index1 >= 0) {
            return ((JLabel) visibleLabV.get(index1)).getText();
        }
        return getL0(index);
    }

    private String getL0(int index) {
        int numberL0 = this.numberL != null ? this.numberL[0] : 1;
        int numberL1 = this.numberL != null ? this.numberL[1] : 1;
        if (index < this.numHdrCells * numberL0) {
            return labLabels[index];
        }
        index -= this.numHdrCells * numberL0;
        return docStorage.getL(index / numberL1, index % numberL1);
    }

    /**
     * Sets a label.
     * @param index The label index.
     * @param text The new label.
     */
    public void setL(int index, String text) {
        int index1 = visibleIndex(index, this.numberL);
        if (index1 >= 0) {
            ((JLabel) visibleLabV.get(index1)).setText(text);
        }
        setL0(index, text);
        viewPanel.validate();
    }

    private void setL0(int index, String text) {
        int numberL0 = this.numberL != null ? this.numberL[0] : 1;
        int numberL1 = this.numberL != null ? this.numberL[1] : 1;
        if (index < this.numHdrCells * numberL0) {
            labLabels[index] = text;
        } else {
            index -= this.numHdrCells * numberL0;
            synchronized (docStorage) {
                docStorage.setL(index / numberL1, index % numberL1, text);
            }
        }
    }

    public void setRecordIDBackground(int recordIndex, Color c) {
        docStorage.setIDBackgroundRGBA(recordIndex, c != null ? c.getRGB() : 0);
        setVisibleCellL(recordIndex);
    }

    public void setRecordIDForeground(int recordIndex, Color c) {
        docStorage.setIDForegroundRGBA(recordIndex, c != null ? c.getRGB() : 0);
        setVisibleCellL(recordIndex);
    }

    public void setActionB(int index, String s) {
        btnurl[index] = s;
        int index1 = visibleIndex(index, this.numberB);
        boolean ena = (s != null && s.length() != 0);
        btnEnabled[index] = ena ? 2 : s != null ? (byte) 1 : 0;
        if (index1 >= 0) {
            ((MolButton) visibleBtnV.get(index1)).setEnabled(ena);
        }
    }

    public void setActionC(int index, String s) {
        cbxjs[index] = s;
        String ss = cbxjs[index ^ 1];
        boolean ena0 = (s != null || ss != null);
        boolean ena1 = (s != null && s.length() != 0);
        boolean ena2 = (ss != null && ss.length() != 0);
        boolean ena = (ena1 || ena2);
        index >>= 1;
        cbxEnabled[index] = ena ? 2 : ena0 ? (byte) 1 : 0;
        index = visibleIndex(index, this.numberC);
        if (index >= 0) {
            ((MolButton) visibleCbxV.get(index)).setEnabled(ena);
        }
    }

    public boolean getC(int index) {
        int index1 = visibleIndex(index, this.numberC);
        if (index1 >= 0) {
            return ((MolButton) visibleCbxV.get(index1)).isSelected();
        }
        return cbxStates[index];
    }

    public void setC(int index, boolean state) {
        cbxStates[index] = state;
        int index1 = visibleIndex(index, this.numberC);
        if (index1 >= 0) {
            ((MolButton) visibleCbxV.get(index1)).setSelected(state);
        }
    }

    public String getT(int index) {
        int index1 = visibleIndex(index, this.numberT);
        if (index1 >= 0) {
            return ((JTextComponent) visibleTxtV.get(index1)).getText();
        }
        return getT0(index);
    }

    private String getT0(int index) {
        int numberT0 = this.numberT != null ? this.numberT[0] : 1;
        int numberT1 = this.numberT != null ? this.numberT[1] : 1;
        if (index < this.numHdrCells * numberT0) {
            return this.txtStrings[index];
        }
        index -= this.numHdrCells * numberT0;
        return docStorage.getT(index / numberT1, index % numberT1);
    }

    public void setT(int index, String text) {
        boolean txtEna = text != null;
        text = txtEna ? text : "";
        setT0(index, text);
        setEnabledT0(index, txtEna);
        int index1 = visibleIndex(index, this.numberT);
        if (index1 >= 0) {
            JTextComponent component = visibleTxtV.get(index1);
            component.setEnabled(txtEna);
            component.setText(text);
        }
    }

    private void setT0(int index, String text) {
        int numberT0 = this.numberT != null ? this.numberT[0] : 1;
        int numberT1 = this.numberT != null ? this.numberT[1] : 1;
        if (index < this.numHdrCells * numberT0) {
            this.txtStrings[index] = text;
        } else {
            index -= this.numHdrCells * numberT0;
            synchronized (docStorage) {
                docStorage.setT(index / numberT1, index % numberT1, text);
            }
        }
    }

    private boolean isEnabledT0(int index) {
        int numberT0 = this.numberT != null ? this.numberT[0] : 1;
        int numberT1 = this.numberT != null ? this.numberT[1] : 1;
        if (index < this.numHdrCells * numberT0) {
            return this.txtEnabled[index];
        }
        index -= this.numHdrCells * numberT0;
        return docStorage.isEnabledT(index / numberT1, index % numberT1);
    }

    private void setEnabledT0(int index, boolean enabled) {
        int numberT0 = this.numberT != null ? this.numberT[0] : 1;
        int numberT1 = this.numberT != null ? this.numberT[1] : 1;
        if (index < this.numHdrCells * numberT0) {
            this.txtEnabled[index] = enabled;
        } else {
            index -= this.numHdrCells * numberT0;
            synchronized (docStorage) {
                docStorage.setEnabledT(index / numberT1, index % numberT1, enabled);
            }
        }
    }

    /**
     * Returns the nth button that is visible on the screen.
     * @param index The index number of the button to return.
     * @return The button.
     */
    public AbstractButton getVisibleButtonB(int index) {
        return visibleBtnV.get(index);
    }

    /**
     * Returns the nth checkbox that is visible on the screen.
     * @param index The index number of the checkbox to return.
     * @return The checkbox.
     */
    public AbstractButton getVisibleButtonC(int index) {
        return visibleCbxV.get(index);
    }

    /**
     * Finds the index of a checkbox in the visible checkboxes.
     * @return The index or -1 if it doesn't exist.
     */
    public int indexOfButtonC(AbstractButton button) {
        return visibleCbxV.indexOf(button);
    }

    public int indexOfButtonB(AbstractButton button) {
        return visibleBtnV.indexOf(button);
    }

    public void unsetWinmode(int molIndex, MolPainter painter, double scale) {
        int boundsIndex = -1;
        int numHdrMols = this.numHdrCells * this.numberM[0];
        if (molIndex < numHdrMols) {
            boundsIndex = (this.numberM[0] != 0) ? molIndex % this.numberM[0] : -1;
        } else {
            boundsIndex = this.numberM[0] + (molIndex - numHdrMols) % this.numberM[1];
        }
        if (boundsIndex >= 0) {
            Dimension screen = this.molSizes[boundsIndex];
            painter.setScreen(screen);
            painter.setScale(scale > 0.0 ? scale : painter.maxScale(screen));
        }
    }

    protected void setVisibleCell(int cellIndex) {
        int offsetH = cellIndex < this.numHdrCells ? cellIndex : this.numHdrCells;
        int offsetB = cellIndex < this.numHdrCells ? 0 : cellIndex - this.numHdrCells;
        int b = this.numberM[0] * offsetH + this.numberM[1] * offsetB;
        int a = cellIndex < this.numHdrCells ? 0 : 1;
        for (int i = 0; i < this.numberM[a]; i++) {
            int j = visibleIndex(b + i, this.numberM);
            if (j < 0) {
                break;
            }
            viewPanel.setVisibleCanvas(j, b + i);
        }
        setVisibleCellL(cellIndex);
        setVisibleCellB(cellIndex);
        setVisibleCellC(cellIndex);
        setVisibleCellT(cellIndex);
        setVisibleCellI(cellIndex);
    }

    private void setVisibleCellL(int cellIndex) {
        int offsetH = cellIndex < this.numHdrCells ? cellIndex : this.numHdrCells;
        int offsetB = cellIndex < this.numHdrCells ? 0 : cellIndex - this.numHdrCells;
        int b = this.numberL[0] * offsetH + this.numberL[1] * offsetB;
        int a = cellIndex < this.numHdrCells ? 0 : 1;
        int b0 = docStorage.getIDBackgroundRGBA(cellIndex);
        int b1 = docStorage.getIDForegroundRGBA(cellIndex);
        for (int i = 0; i < this.numberL[a]; i++) {
            int j = visibleIndex(b + i, this.numberL);
            if (j < 0) {
                break;
            }
            JLabel label = visibleLabV.get(j);
            if (b + i < this.numHdrCells * this.numberL[0] + docStorage.getSize() * this.numberL[1]) {
                label.setText(this.getL0(b + i));
            } else {
                label.setText("");
            }
            if (i == 0) {
                label.setOpaque(b0 != 0);
                label.setBackground(b0 != 0 ? new Color(b0, true) : null);
                label.setForeground(b1 != 0 ? new Color(b1, true) : null);
            }
        }
    }

    private void setVisibleCellB(int cellIndex) {
        int offsetH = cellIndex < this.numHdrCells ? cellIndex : this.numHdrCells;
        int offsetB = cellIndex < this.numHdrCells ? 0 : cellIndex - this.numHdrCells;
        int b = this.numberB[0] * offsetH + this.numberB[1] * offsetB;
        int a = cellIndex < this.numHdrCells ? 0 : 1;
        for (int i = 0; i < this.numberB[a]; i++) {
            int j = visibleIndex(b + i, this.numberB);
            if (j < 0) {
                break;
            }
            MolButton button = visibleBtnV.get(j);
            button.setEnabled(this.btnEnabled[b + i] == 2);
            if (this.btnLabels.length > b + i) {
                button.setText(0, this.btnEnabled[b + i] != 0 ? this.btnLabels[b + i] : "");
            } else {
                button.setText(0, "");
            }
        }
    }

    private void setVisibleCellC(int cellIndex) {

        int offsetH = cellIndex < this.numHdrCells ? cellIndex : this.numHdrCells;
        int offsetB = cellIndex < this.numHdrCells ? 0 : cellIndex - this.numHdrCells;
        int b = this.numberC[0] * offsetH + this.numberC[1] * offsetB;
        int a = cellIndex < this.numHdrCells ? 0 : 1;
        for (int i = 0; i < this.numberC[a]; i++) {
            int j = visibleIndex(b + i, this.numberC);
            if (j < 0) {
                break;
            }
            MolButton button = visibleCbxV.get(j);
            if (this.cbxStates.length > b + i) {
                button.setEnabled(this.cbxEnabled[b + i] == 2);
                if (this.cbxEnabled[b + i] > 0) {
                    button.setSelected(this.cbxStates[b + i]);
                    button.setText(0, this.cbxLabels[b + i][0]);
                    button.setText(1, this.cbxLabels[b + i][1]);
                } else {
                    button.setSelected(false);
                    button.setText(0, " ");
                }
            } else {
                button.setEnabled(false);
                button.setSelected(false);
                button.setText(0, " ");
            }
        }
    }

    private void setVisibleCellT(int cellIndex) {
        int offsetH = cellIndex < this.numHdrCells ? cellIndex : this.numHdrCells;
        int offsetB = cellIndex < this.numHdrCells ? 0 : cellIndex - this.numHdrCells;
        int b = this.numberT[0] * offsetH + this.numberT[1] * offsetB;
        int a = cellIndex < this.numHdrCells ? 0 : 1;
        for (int i = 0; i < this.numberT[a]; i++) {
            int j = visibleIndex(b + i, this.numberT);
            if (j < 0) {
                break;
            }
            JTextComponent component = visibleTxtV.get(j);
            if (b + i < this.numHdrCells * this.numberT[0] + docStorage.getSize() * this.numberT[1] &&
                    isEnabledT0(b + i)) {
                component.setEnabled(true);
                component.setText(this.getT0(b + i));
            } else {
                component.setEnabled(false);
                component.setText("");
            }
        }
    }

    private void setVisibleCellI(int cellIndex) {
        int offsetH = cellIndex < this.numHdrCells ? cellIndex : this.numHdrCells;
        int offsetB = cellIndex < this.numHdrCells ? 0 : cellIndex - this.numHdrCells;
        int b = this.numberI[0] * offsetH + this.numberI[1] * offsetB;
        int a = cellIndex < this.numHdrCells ? 0 : 1;
        MediaTracker tracker = null;
        for (int i = 0; i < this.numberI[a]; i++) {
            int j = visibleIndex(b + i, this.numberI);
            if (j < 0) {
                break;
            }
            MolButton button = visibleImgV.get(j);
            if (this.imgImages.length > b + i) {
                Image image = this.imgImages[b + i][0];
                if (image == null) {
                    String s = this.imgFiles[b + i][0];
                    if (s != null && s.length() != 0) {
                        image = viewPanel.getImage(s);
                        this.imgImages[b + i][0] = image;
                        if (image != null) {
                            if (tracker == null) {
                                tracker = new MediaTracker(viewPanel);
                            }
                            tracker.addImage(image, 0);
                        }
                    }
                }
                button.setIcon(image);
                boolean hasLink = (this.imgFiles[b + i][1] != null);
                button.setStyle(hasLink ? 0 : 1);
                button.removeMouseListener(viewPanel);
                if (hasLink) {
                    button.addMouseListener(viewPanel);
                }
            } else {
                button.setIcon((Image) null);
                button.setStyle(1);
                button.removeMouseListener(viewPanel);
            }
            button.repaint();
        }
        if (tracker != null) {
            try {
                tracker.waitForAll();
            } catch (InterruptedException ie) {
                // Ignored.
            }
        }
    }

    /**
     * Fills the components of all visible cells from the stored data,
     * or, if {@code ena} is false, stores the checkbox states of the visible cells.
     */
    protected void visibleCells(boolean ena) {
        int index;
        int a;
        int j;

        if (ena) {
            for (index = 0; index < this.numVisibleHdrCells; index++) {
                setVisibleCell(this.leftCol + index);
            }
        } else {
            for (index = 0; index < this.numVisibleHdrCells; index++) {
                getVisibleCell(this.leftCol + index);
            }
        }
        index = getColumnCount();
        a = this.topRow + this.visibleRows - this.numHdrCells / index;
        for (int h = this.topRow; h < a; h++) {
            for (int k = this.leftCol; k < this.leftCol + this.visibleCols; k++) {
                j = this.numHdrCells + (h - this.numHdrCells / index) * index + k;
                if (ena) {
                    setVisibleCell(j);
                } else {
                    getVisibleCell(j);
                }
            }
        }
        if (ena) {
            this.viewPanel.validate();
        }
    }


    protected void mouseReleasedOver(MolButton source) {
        int index;
        int realIndex;
        int typeIndex;
        if ((index = this.visibleCbxV.indexOf(source)) != -1) {
            realIndex = realIndexFromVisible(index, this.numberC);
            typeIndex = (index < this.numberC[0] * this.visibleCols) ? index % this.numberC[0]
                    : this.numberC[0] + (index - this.numberC[0] * this.visibleCols) % this.numberC[1];
            int group = this.cbxg[typeIndex];
            if (group != -1) {
                // a checkbox group works like radio buttons: deselect the other members
                for (Integer member : this.cbgvV.get(group)) {
                    int x = member.intValue();
                    if (x != typeIndex) {
                        MolButton other = this.visibleCbxV.get(index + x - typeIndex);
                        if (other.isSelected()) {
                            other.setSelected(false);
                            cbxchg(other, realIndex + x - typeIndex);
                        }
                    }
                }
            }
            cbxchg(source, realIndex);
        } else if ((index = this.visibleBtnV.indexOf(source)) != -1) {
            realIndex = realIndexFromVisible(index, this.numberB);
            typeIndex = (index < this.numberB[0]) ? index : this.numberB[0] + (index - this.numberB[0]) % this.numberB[1];
            String frame = (String) this.btnfrm[typeIndex];
            String url = (String) this.btnurl[realIndex];
            String t = (String) this.btnspecc[realIndex];
            t += 'C';
            int pos;
            if ((pos = url.indexOf(t)) != -1) {
                // replace the placeholder with the checkbox states encoded as hex digits
                StringBuffer sb = new StringBuffer(url.substring(0, pos));
                sb.append(url.substring(pos + t.length()));
                boolean pending = true;
                int bit = 1;
                int digit = 0;
                for (MolButton checkBox : this.visibleCbxV) {
                    if (checkBox.isSelected()) {
                        digit |= bit;
                    }
                    if ((bit <<= 1) == 16) {
                        sb.insert(pos, Integer.toString(digit, 16));
                        digit = 0;
                        pending = false;
                        bit = 1;
                    } else {
                        pending = true;
                    }
                }
                if (pending) {
                    sb.insert(pos, Integer.toString(digit, 16));
                }
                url = sb.toString();
            }
            String target = url.trim();
            if (target.startsWith("js:")) {
                viewPanel.js(target);
            } else if (target.length() > 0) {
                try {
                    JApplet applet = viewPanel.getApplet();
                    if (applet != null) {
                        URL docUrl = new URL(applet.getDocumentBase(), target);
                        applet.getAppletContext().showDocument(docUrl, frame);
                    }
                } catch (MalformedURLException ex) {
                    System.err.println("Bad url for button: " + target);
                    ex.printStackTrace();
                }
            }
        } else if ((index = this.visibleImgV.indexOf(source)) != -1) {
            realIndex = realIndexFromVisible(index, this.numberI);
            String link = this.imgFiles[realIndex][1];
            if (link.startsWith("js:")) {
                this.viewPanel.js(link);
            } else {
                JFrame imageFrame = this.imgFrames[realIndex];
                if (imageFrame == null) {
                    imageFrame = (JFrame) MarvinModule.load("view.swing.ImageViewFrame", this.viewPanel);
                    this.imgFrames[realIndex] = imageFrame;
                }
                Image image = this.imgImages[realIndex][1];
                if (image == null) {
                    image = this.viewPanel.getImage(link);
                    this.imgImages[realIndex][1] = image;
                }
                ((CallbackIface) imageFrame).callback("init", new Object[]{image, this.viewPanel, this.imgTitles[realIndex], null});
                this.viewPanel.showWindow(imageFrame);
            }
        }
    }


    protected void keyPressed(int keyCode) {
        if (viewPanel.getSelectedCellIndex() >= 0 && viewPanel.isSelectable()) {
            int numRows = getRowCount();
            int numCols = getColumnCount();
            int selectedCellIndex = viewPanel.getSelectedCellIndex();
            if (selectedCellIndex < 0) {
                selectedCellIndex = (topRow * numCols - numHdrCells) +
                        numberM[0] + leftCol;
            }
            int col = selectedCellIndex % numCols;
            int row = selectedCellIndex / numCols;
            if (keyCode == 36) {
                if (row != (numHdrCells / numCols) && !checkScrollBack(0)) {
                    return;
                }
                row = numHdrCells / numCols;
                col = 0;
            } else if (keyCode == 35) {
                if (row != (numRows - 1) && !checkScrollToEnd()) {
                    return;
                }
                if (docStorage.isSizeFinal()) {
                    row = numRows - 1;
                    col = numCols - 1;
                } else {
                    row = getRowCount() - getVisibleRows();
                    col = getColumnCount() - getVisibleCols();
                }
            } else if (keyCode == 40) {
                ++row;
            } else if (keyCode == 38) {
                if (row != (numHdrCells / numCols) && !checkScrollBack(1)) {
                    return;
                }
                --row;
            } else if (keyCode == 34) {
                row += visibleRows;
            } else if (keyCode == 33) {
                if (row != (numHdrCells / numCols) &&
                        !checkScrollBack(getVisibleRows())) {
                    return;
                }
                row -= visibleRows;
            } else if (keyCode == 39) {
                ++col;
            } else if (keyCode == 37) {
                --col;
            } else if (keyCode == 10) {
                viewPanel.doubleClick(selectedCellIndex);
                return;
            }
            setSelectedCell(row, col);

        } else {
            if (hScrollBar != null) {
                int value = hScrollBar.getValue();
                int val1 = value;
                int visibleAmount = hScrollBar.getVisibleAmount();
                int maxVal1 = hScrollBar.getMaximum() - visibleAmount;
                if (keyCode == 39) {
                    ++val1;
                } else if (keyCode == 37) {
                    --val1;
                }
                if (val1 > maxVal1) {
                    val1 = maxVal1;
                }
                if (val1 < 0) {
                    val1 = 0;
                }
                if (val1 != value) {
                    hScrollBar.setValue(val1);
                }
            }
            if (vScrollBar != null) {
                int value = vScrollBar.getValue();
                int val1 = value;
                int visibleAmount = vScrollBar.getVisibleAmount();
                int maxVal1 = vScrollBar.getMaximum() - visibleAmount;
                if (keyCode == 36) {
                    if (value != 0 && !checkScrollBack(0)) {
                        return;
                    }
                    val1 = 0;
                } else if (keyCode == 35) {
                    if (maxVal1 != value && !checkScrollToEnd()) {
                        return;
                    }
                    val1 = maxVal1;
                } else if (keyCode == 40) {
                    ++val1;
                } else if (keyCode == 38) {
                    if (value != 0 && !checkScrollBack(1)) {
                        return;
                    }
                    --val1;
                } else if (keyCode == 34) {
                    val1 += visibleAmount;
                } else if (keyCode == 33) {
                    if (!checkScrollBack(getVisibleRows())) {
                        return;
                    }
                    val1 -= visibleAmount;
                }
                scrollVerticallyTo(val1);
            }
        }
    }


    private void setSelectedCell(int row, int col) {
        int numRows = getRowCount();
        int numCols = getColumnCount();
        int selectedCellIndex = viewPanel.getSelectedCellIndex();
        if (selectedCellIndex < 0) {
            selectedCellIndex = (topRow * numCols - numHdrCells) +
                    numberM[0] + leftCol;
        }
        if (row < (numHdrCells / numCols)) {
            row = (numHdrCells / numCols);
        } else if (row >= numRows) {
            row = (numRows - 1);
        }
        if (col < 0) {
            col = 0;
        } else if (col >= numCols) {
            col = (numCols - 1);
        }
        int newIndex =
                (row * numCols - numHdrCells) + numberM[0] + col;
        if (newIndex != selectedCellIndex) {
            viewPanel.setSelectedCellIndex(newIndex);
        }
    }

    private void scrollVerticallyTo(int visibleRow) {
        int value = vScrollBar.getValue();
        int visibleAmount = vScrollBar.getVisibleAmount();
        int maxVisibleRow = vScrollBar.getMaximum() - visibleAmount;
        if (visibleRow > maxVisibleRow) {
            visibleRow = maxVisibleRow;
        }
        if (visibleRow < 0) {
            visibleRow = 0;
        }
        if (visibleRow != value) {
            vScrollBar.setValue(visibleRow);
        }
    }

    private boolean isScrollBackPossibleTo(int targetRow) {
        boolean result = false;
        if (docStorage.isRewindable()) {
            result = true;
        } else {
            if (numHdrCells > 0) {
                --targetRow;
            }
            targetRow = targetRow * getColumnCount();
            int diff = docStorage.getDocSourcePosition() - targetRow;
            result = diff <= docStorage.getCacheCapacity();
        }
        return result;
    }

    private boolean isScrollBackPossibleBy(int amount) {
        return (docStorage.isRewindable() && amount == 0) ||
                isScrollBackPossibleTo(topRow - amount);
    }

    private boolean checkScrollBack(int amount) {
        if (isScrollBackPossibleBy(amount)) {
            return true;
        } else {
            JOptionPane.showMessageDialog(viewPanel, "Scrolling back is not possible.\n" +
                    "(Input stream is not seekable.)", "Operation not allowed", JOptionPane.WARNING_MESSAGE);
            return false;
        }
    }

    private boolean checkScrollToEnd() {
        if (docStorage.isRewindable()) {
            return true;
        } else {
            JOptionPane.showMessageDialog(viewPanel, "Jumping to end is not allowed.\n" +
                    "(Input stream is not seekable.)", "Operation not allowed", JOptionPane.WARNING_MESSAGE);
            return false;
        }
    }

    private void inilay(int view, String[] params, String[] layouts, int[][] constraints, int[][] numbers) throws IllegalArgumentException {
        int[] mapA = new int[256];
        mapA['M'] = 1;
        mapA['L'] = 2;
        mapA['B'] = 3;
        mapA['C'] = 4;
        mapA['T'] = 5;
        mapA['I'] = 6;

        StringBuffer buffer = new StringBuffer();
        List list = new ArrayList();
        MStringTokenizer stringTokenizer = new MStringTokenizer(params[view]);
        String str = "Bad applet parameter \"".concat(view == 0 ? "layoutH" : "layout").concat("\": \"");
        try {
            list.add(new Integer(stringTokenizer.trimNextToken("")));
            list.add(new Integer(stringTokenizer.trimNextToken("")));
            for (int index = 0; stringTokenizer.hasMoreTokens(); index++) {
                String currentToken = stringTokenizer.trimNextToken("");
                char charAt = currentToken.charAt(0);
                int i5 = mapA[charAt];
                if (i5 == 0) {
                    throw new IllegalArgumentException(str.concat(currentToken).concat("\": not one of the known component types 0, M, L, B, C, or T."));
                }
                numbers[view][i5 - 1]++;
                if (this.viewPanel.getDebug() != 0) {
                    System.err.print("constraints for component type ");
                    System.err.println(currentToken);
                }
                buffer.append(charAt);
                list.add(new Integer(stringTokenizer.trimNextToken("")));
                list.add(new Integer(stringTokenizer.trimNextToken("")));
                currentToken = nxtt0(stringTokenizer, "1");
                Integer item = new Integer(1);
                if (currentToken == null || mapA[currentToken.charAt(0)] != 0) {
                    stringTokenizer.back();
                } else {
                    item = new Integer(currentToken);
                }
                list.add(item);
                currentToken = nxtt0(stringTokenizer, "1");
                item = new Integer(1);
                if (currentToken == null || mapA[currentToken.charAt(0)] != 0) {
                    stringTokenizer.back();
                } else {
                    item = new Integer(currentToken);
                }
                list.add(item);
                currentToken = nxtt0(stringTokenizer, "c");
                int i6 = 10;
                if (currentToken == null || mapA[currentToken.charAt(0)] != 0) {
                    stringTokenizer.back();
                } else if (currentToken.equals("n")) {
                    i6 = '\u000b';
                } else if (currentToken.equals("ne")) {
                    i6 = '\u000c';
                } else if (currentToken.equals("e")) {
                    i6 = '\r';
                } else if (currentToken.equals("se")) {
                    i6 = '\u000e';
                } else if (currentToken.equals("s")) {
                    i6 = 15;
                } else if (currentToken.equals("sw")) {
                    i6 = 16;
                } else if (currentToken.equals("w")) {
                    i6 = 17;
                } else if (currentToken.equals("nw")) {
                    i6 = 18;
                } else if (!currentToken.equals("c")) {
                    throw new IllegalArgumentException(str.concat(currentToken).concat("\": not one of the known anchor types c, n, ne, e, se, s, sw, w, nw."));
                }
                list.add(new Integer(i6));
                currentToken = nxtt0(stringTokenizer, "n");
                int i7 = 0;
                if (currentToken == null || mapA[currentToken.charAt(0)] != 0) {
                    stringTokenizer.back();
                } else if (currentToken.equals("h")) {
                    i7 = 2;
                } else if (currentToken.equals("v")) {
                    i7 = 3;
                } else if (currentToken.equals("b")) {
                    i7 = 1;
                } else if (!currentToken.equals("n")) {
                    throw new IllegalArgumentException(str.concat(currentToken).concat("\": not one of the known fill types n, h, v, b."));
                }
                list.add(new Integer(i7));
                for (int flag = 0; flag < 2; flag++) {
                    Integer item2 = new Integer(0);
                    currentToken = nxtt0(stringTokenizer, "0");
                    if (currentToken == null || mapA[currentToken.charAt(0)] != 0) {
                        stringTokenizer.back();
                    } else {
                        item2 = new Integer(currentToken);
                    }
                    list.add(item2);
                }
            }
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException(str.concat(ex.getMessage()).concat("\": not an integer."));
        }
        constraints[view] = new int[list.size()];
        for (int index = 0; index < list.size(); index++) {
            constraints[view][index] = (Integer) list.get(index);
        }
        layouts[view] = buffer.toString();
    }

    private void inicomps(String param, String layout, Dimension[] dimensions, int indexM, int indexL, int indexB, int indexC, int indexT, int indexI) throws IllegalArgumentException {
        MStringTokenizer stringTokenizer = new MStringTokenizer(param);
        int size = this.cbgvV.size();
        String str = "Bad applet parameter \"".concat(param).concat("\": \"");
        try {
            int index = 0;
            while (stringTokenizer.hasMoreTokens()) {
                char charAt = layout.charAt(index);
                String currentToken = stringTokenizer.trimNextToken("");
                if (charAt != currentToken.charAt(0)) {
                    throw new IllegalArgumentException(str.concat(currentToken).concat("\": bad component type; ").concat(String.valueOf(charAt)).concat(" is required here."));
                }
                if (this.viewPanel.getDebug() != 0) {
                    System.err.print("default parameters for component type ");
                    System.err.println(currentToken);
                }
                if (charAt == 'M') {
                    int width = stringTokenizer.nextIntDefault(1);
                    int height = stringTokenizer.nextIntDefault(1);
                    dimensions[indexM++] = new Dimension(width, height);
                } else if (charAt == 'I') {
                    indexI++;
                } else {
                    String currentToken2 = stringTokenizer.trimNextToken("");
                    int indexOf = currentToken2.indexOf(98);
                    int indexOf2 = currentToken2.indexOf(105);
                    int i = -1;
                    int i2 = 0;
                    if (indexOf != -1) {
                        i2 = 1;
                        i = indexOf;
                    }
                    if (indexOf2 != -1) {
                        i2 |= 2;
                        if (i == -1 || indexOf2 < indexOf) {
                            i = indexOf2;
                        }
                    } else if (i == -1) {
                        i = currentToken2.length();
                    }
                    int fontSize = Integer.parseInt(currentToken2.substring(0, i));
                    Font font;
                    if (charAt == 'T') {
                        font = new Font("Monospaced", i2, fontSize);
                    } else {
                        font = MolPainter.makeFont(i2, fontSize, this.viewPanel.painterCommon);
                    }
                    Font reuse = reuse(font, this.labfnt, indexL);
                    Font reuse2 = reuse(reuse, this.btnfnt, indexB);
                    Font reuse3 = reuse(reuse2, this.cbxfnt, indexC);
                    Font reuse4 = reuse(reuse3, this.txtfnt, indexT);
                    if (charAt == 'L') {
                        this.labfnt[indexL++] = reuse4;
                    } else if (charAt == 'B') {
                        this.btnfnt[indexB] = reuse4;
                        this.btndsc[indexB] = stringTokenizer.trimNextToken("");
                        this.btnfrm[indexB++] = stringTokenizer.trimNextToken("");
                    } else if (charAt == 'C') {
                        this.cbxfnt[indexC] = reuse4;
                        this.cbxdsc[indexC] = stringTokenizer.trimNextToken("");
                        int length = currentToken.length();
                        int i3 = -1;
                        if (length > 1 && currentToken.charAt(1) == 'g') {
                            int size2 = this.cbgvV.size();
                            i3 = length > 2 ? size + Integer.parseInt(currentToken.substring(2)) : size2;
                            if (i3 > size2) {
                                throw new IllegalArgumentException(str.concat(String.valueOf(i3)).concat("\": checkbox group number bigger than the total number of checkboxes so far, ").concat(String.valueOf(size2)));
                            }
                            List list = null;
                            if (i3 == size2) {
                                list = new ArrayList();
                                this.cbgvV.add(list);
                            } else {
                                list = (List) this.cbgvV.get(i3);
                            }
                            list.add(new Integer(indexC));
                        }
                        int i4 = indexC;
                        indexC++;
                        this.cbxg[i4] = i3;
                    } else if (charAt == 'T') {
                        this.txtfnt[indexT] = reuse4;
                        String currentToken3 = stringTokenizer.trimNextToken("");
                        try {
                            this.txtFlags[indexT] = (short) Integer.parseInt(currentToken3);
                        } catch (Exception unused) {
                            this.txtFlags[indexT] = 10;
                            stringTokenizer.back();
                        }
                        String currentToken4 = stringTokenizer.trimNextToken("");
                        if (currentToken4.equals("rw")) {
                            this.txtFlags[indexT] |= 16384;
                        } else if (!currentToken4.equals("r")) {
                            stringTokenizer.back();
                        }
                        indexT++;
                    }
                }
                index++;
            }
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException(str.concat(ex.getMessage()).concat("\": not an integer."));
        }
    }

    private void paracells(String[] layouts, int[][] constraints, Dimension[] dimensions) {
        this.viewPanel.getBorderWidth();
        int cellIndex = 0;
        int numberM0 = 0;
        int numberL0 = 0;
        int numberB0 = 0;
        int numberC0 = 0;
        int numberT0 = 0;
        int numberI0 = 0;
        int size;
        int i20 = 2;

        GridBagLayout layout = new GridBagLayout();
        this.viewPanel.setLayout(layout);
        GridBagConstraints gbc = new GridBagConstraints();
        int row = 0;
        int col = 0;
        int gridY = 0;
        int startJ = 0;
        int maxGridX = 0;
        int maxGridY = 0;
        while (cellIndex < visibleRows * visibleCols) {
            i20 = 2;

            if (this.viewPanel.getDebug() != 0) {
                System.err.print("row=");
                System.err.print(row);
                System.err.print(" col=");
                System.err.println(col);
            }
            int b = cellIndex < numVisibleHdrCells ? 0 : 1;
            int[] ints = constraints[b];
            String str = layouts[b];
            for (int i = 0; i < str.length(); i++) {
                Component component = null;
                gbc.gridy = gridY + ints[i20++];
                gbc.gridx = startJ + ints[i20++];
                gbc.gridheight = ints[i20++];
                gbc.gridwidth = ints[i20++];
                gbc.anchor = ints[i20++];
                gbc.fill = ints[i20++];
                gbc.weighty = ints[i20++];
                gbc.weightx = ints[i20++];
                switch (str.charAt(i)) {
                    case 'B': {
                        int H = this.numVisibleHdrCells * this.numberB[0];
                        if (numberB0 < H) {
                            size = (this.numberB[0] > 0) ? numberB0 % this.numberB[0] : -1;
                        } else {
                            size = this.numberB[0] + (numberB0 - H) % this.numberB[1];
                        }
                        MolButton button = new MolButton("");
                        this.visibleBtnV.add(button);
                        component = button;
                        button.setDescriptions(this.btndsc[size], null);
                        button.setFont(this.btnfnt[size]);
                        button.setStyle(2);
                        button.addMouseListener(this.viewPanel);
                        ++numberB0;
                        break;
                    }

                    case 'C': {
                        int H = this.numVisibleHdrCells * this.numberC[0];
                        if (numberC0 < H) {
                            size = (this.numberC[0] > 0) ? numberC0 % this.numberC[0] : -1;
                        } else {
                            size = this.numberC[0] + (numberC0 - H) % this.numberC[1];
                        }
                        MolButton button = new MolButton("", 1);
                        this.visibleCbxV.add(button);
                        component = button;
                        button.setDescriptions(this.cbxdsc[size], this.cbxdsc[size]);
                        button.setFont(this.cbxfnt[size]);
                        button.setStyle(2);
                        button.addMouseListener(this.viewPanel);
                        ++numberC0;
                        break;
                    }

                    case 'I': {
                        int H = this.numVisibleHdrCells * this.numberI[0];
                        if (numberL0 < H) {
                            size = (this.numberI[0] > 0) ? numberI0 % this.numberI[0] : -1;
                        } else {
                            size = this.numberI[0] + (numberI0 - H) % this.numberI[1];
                        }
                        MolButton label3 = new MolButton("");
                        label3.addMouseListener(this.viewPanel);
                        this.visibleImgV.add(label3);
                        component = label3;
                        ++numberI0;
                        break;
                    }

                    case 'L': {
                        int H = this.numVisibleHdrCells * this.numberL[0];
                        if (numberL0 < H) {
                            size = (this.numberL[0] > 0) ? numberL0 % this.numberL[0] : -1;
                        } else {
                            size = this.numberL[0] + (numberL0 - H) % this.numberL[1];
                        }
                        JLabel label = new ViewLabel("", getLabelAlignment(gbc.anchor));
                        label.setFont(this.labfnt[size]);
                        this.visibleLabV.add(label);
                        component = label;
                        ++numberL0;
                        break;
                    }

                    case 'M': {
                        //cell size for ViewCanvas
                        int H = this.numVisibleHdrCells * this.numberM[0];
                        if (numberM0 < H) {
                            size = (this.numberM[0] > 0) ? numberM0 % this.numberM[0] : -1;
                        } else {
                            size = this.numberM[0] + (numberM0 - H) % this.numberM[1];
                        }
                        ViewCanvas canvas = new ViewCanvas(this.viewPanel);
                        canvas.setReqSize(dimensions[size]);
                        this.visibleCanV.add(canvas);
                        this.canvasGbcs.put(canvas, (GridBagConstraints) gbc.clone());
                        component = canvas;
                        ++numberM0;
                        break;
                    }

                    case 'T': {
                        int H = this.numVisibleHdrCells * this.numberT[0];
                        if (numberT0 < H) {
                            size = (this.numberT[0] > 0) ? numberT0 % this.numberT[0] : -1;
                        } else {
                            size = this.numberT[0] + (numberT0 - H) % this.numberT[1];
                        }
                        int columns = this.txtFlags[size] & 16383;
                        if (columns > 0) {
                            JTextArea textArea = new JTextArea("") {
                                public Dimension getMinimumSize() {
                                    Dimension dimension = super.getMinimumSize();
                                    dimension.width = 0;
                                    return dimension;
                                }
                            };
                            textArea.setColumns(columns);
                            textArea.setFont(this.txtfnt[size]);
                            textArea.setEditable((this.txtFlags[size] & 16384) != 0);
                            this.visibleTxtV.add(textArea);
                            component = textArea;
                        } else {
                            MEditorPane editor = new MEditorPane();
                            editor.setFont(this.txtfnt[size]);
                            editor.setEditable((this.txtFlags[size] & 16384) != 0);
                            this.visibleTxtV.add(editor);
                            component = editor;
                            editor.setContentType("text/html");
                        }
                        ++numberT0;
                        break;
                    }
                }
                if (component == null) {
                    component = new ViewLabel();
                }
                this.addWithGBC(component, gbc);
            }
            this.viewPanel.setDebug(this.viewPanel.getDebug());
            gbc.weightx = 0.0;
            gbc.weighty = 0.0;
            i20 = row < (visibleRows - 1) ? 1 : 0;
            if (i20 != 0) {
                gbc.fill = 2;
                gbc.gridx = startJ;
                gbc.gridy = gridY + ints[0];
                gbc.gridwidth = ints[1];
                gbc.gridheight = 1;
                this.addWithGBC(this.horizontalBorders[row][col], gbc);
            }
            if (col < (visibleCols - 1)) {
                gbc.fill = 3;
                gbc.gridx = startJ + ints[1];
                gbc.gridy = gridY;
                gbc.gridwidth = 1;
                gbc.gridheight = ints[0];
                this.addWithGBC(this.verticalBorders[row][col], gbc);
                ++startJ;
            }
            if (gbc.gridx + gbc.gridwidth > maxGridX) {
                maxGridX = gbc.gridx + gbc.gridwidth;
            }
            if (gbc.gridy + gbc.gridheight > maxGridY) {
                maxGridY = gbc.gridy + gbc.gridheight;
            }
            startJ += ints[1];
            ++col;
            if (col >= visibleCols) {
                col = 0;
                gridY += ints[0];
                if (i20 != 0) {
                    ++gridY;
                }
                startJ = 0;
                ++row;
            }
            cellIndex++;
        }
        int numRows = getRowCount();
        int numCols = getColumnCount();
        MDocSource docSource = this.docStorage.getDocSource();
        int endRecordIndex = this.recordFetcher.getEndRecordIndex();
        if (this.visibleRows != numRows || (docSource != null && endRecordIndex == Integer.MAX_VALUE && !docSource.isEndReached())) {
            gbc.weightx = 0.0;
            gbc.weighty = 1.0;
            gbc.gridx = maxGridX;
            gbc.gridy = constraints[0][0];
            gbc.gridwidth = 1;
            gbc.gridheight = maxGridY - constraints[0][0];
            gbc.fill = 3;
            int visibleAmount = this.visibleRows - this.numVisibleHdrCells / this.visibleCols;
            int maximum = this.getBestScrollBarMax();
            this.vScrollBar = new JScrollBar(1, 0, visibleAmount, 0, maximum);
            this.addWithGBC(this.vScrollBar, gbc);
            this.vScrollBar.addAdjustmentListener(this);
        } else if (this.vScrollBar != null) {
            setScrollBarSilently(this.vScrollBar, SCRBAR_VALUE | SCRBAR_MAXIMUM | SCRBAR_VISIBLE, 0,
                    getBestScrollBarMax(), this.visibleRows - numVisibleHdrCells / visibleCols);
            vScrollBarTempValue = 0;
            vScrollBarValidValue = 0;
            this.enqueueUpdaterThread(0);
        }
        if (this.visibleCols != numCols) {
            gbc.weightx = 1.0;
            gbc.weighty = 0.0;
            gbc.gridx = 0;
            gbc.gridy = maxGridY;
            gbc.gridwidth = maxGridX;
            gbc.gridheight = 1;
            gbc.fill = 2;
            this.hScrollBar = new JScrollBar(0, 0, this.visibleCols, 0, numCols);
            this.addWithGBC(this.hScrollBar, gbc);
            this.hScrollBar.addAdjustmentListener(this);
        } else if (!Environment.APPLET && this.vScrollBar != null && Environment.MACOS) {
            gbc.weightx = 0.0;
            gbc.weighty = 0.0;
            gbc.gridx = 0;
            gbc.gridy = maxGridY;
            gbc.gridwidth = maxGridX;
            gbc.gridheight = 1;
            gbc.fill = 0;
            JPanel panel = new JPanel();
            panel.setOpaque(true);
            panel.setMinimumSize(new Dimension(0, 16));
            panel.setPreferredSize(new Dimension(0, 16));
            this.addWithGBC(panel, gbc);
        }
        if (!Environment.APPLET && this.vScrollBar == null && this.hScrollBar != null && Environment.MACOS) {
            gbc.weightx = 0.0;
            gbc.weighty = 0.0;
            gbc.gridx = maxGridX + 1;
            gbc.gridy = constraints[0][0];
            gbc.gridwidth = 1;
            gbc.gridheight = maxGridY - constraints[0][0];
            gbc.fill = 0;
            JPanel panel = new JPanel();
            panel.setOpaque(true);
            panel.setMinimumSize(new Dimension(16, 0));
            panel.setPreferredSize(new Dimension(16, 0));
            this.addWithGBC(panel, gbc);
        }
    }

    private static int getLabelAlignment(int anchor0) {
        switch (anchor0) {
            case 15:
            case 10:
            case 11:
                return 0;
            case 12:
            case 13:
            case 14:
                return 4;
            default:
                return 2;
        }
    }

    private void inicells(int n, String[] layouts) throws IllegalArgumentException {
        int numberB0 = 0;
        int numberC0 = 0;
        int numberI0 = 0;
        int numberL0 = 0;
        int numberT0 = 0;
        int numberM0 = 0;
        int numberJ = 0;
        for (int cellIndex = 0; cellIndex < n; cellIndex++) {
            String cellKey = "cell".concat(String.valueOf(cellIndex));
            String cellParam = this.viewPanel.getParameter(cellKey);
            MStringTokenizer tokenizer = this.viewPanel.createMStringTokenizer(cellParam);
            String cellLayout = layouts[cellIndex < this.numHdrCells ? 0 : 1];
            for (int k = 0; k < cellLayout.length(); k++) {
                String compKey = cellKey + "_" + k;
                String param = cellParam;
                switch (cellLayout.charAt(k)) {
                    case 'B':
                        if (param == null && (param = this.viewPanel.getParameter(compKey)) != null) {
                            tokenizer = this.viewPanel.createMStringTokenizer(param);
                        }
                        if (param != null) {
                            this.btnLabels[numberB0] = nextLabel(tokenizer);
                            String spec = nextLabel(tokenizer);
                            if (spec == null) {
                                spec = "%";
                            }
                            this.btnspecc[numberB0] = spec;
                            String url;
                            this.btnurl[numberB0] = url = tokenizer.trimNextToken("");
                            this.btnEnabled[numberB0] = (url.length() != 0) ? ((byte) 2) : 1;
                        } else {
                            this.btnLabels[numberB0] = "";
                            this.btnspecc[numberB0] = "";
                            this.btnurl[numberB0] = "";
                            this.btnEnabled[numberB0] = 0;
                        }
                        numberB0++;
                        break;

                    case 'C':
                        if (param == null && (param = this.viewPanel.getParameter(compKey)) != null) {
                            tokenizer = this.viewPanel.createMStringTokenizer(param);
                        }
                        if (param != null) {
                            this.cbxLabels[numberC0] = new String[2];
                            this.cbxLabels[numberC0][0] = nextLabel(tokenizer);
                            this.cbxLabels[numberC0][1] = nextLabel(tokenizer);
                            this.cbxStates[numberC0] = tokenizer.trimNextToken("").equals("1");
                            String offAction = tokenizer.trimNextToken("");
                            String onAction = tokenizer.trimNextToken("");
                            this.cbxjs[numberJ] = offAction;
                            this.cbxjs[numberJ | 1] = onAction;
                            this.cbxEnabled[numberC0] = (offAction.length() == 0 && onAction.length() == 0) ? ((byte) 1) : 2;
                        } else {
                            this.cbxLabels[numberC0] = new String[2];
                            this.cbxLabels[numberC0][0] = "";
                            this.cbxLabels[numberC0][1] = "";
                            this.cbxStates[numberC0] = false;
                            this.cbxjs[numberJ] = "";
                            this.cbxjs[numberJ | 1] = "";
                            this.cbxEnabled[numberC0] = 0;
                        }
                        numberC0++;
                        numberJ += 2;
                        break;

                    case 'I':
                        if (param == null && (param = this.viewPanel.getParameter(compKey)) != null) {
                            tokenizer = this.viewPanel.createMStringTokenizer(param);
                        }
                        if (param != null) {
                            this.imgFiles[numberI0] = new String[2];
                            this.imgFiles[numberI0][0] = tokenizer.nextToken();
                            String link = tokenizer.nextToken();
                            if (link != null && link.length() == 0) {
                                link = null;
                            }
                            this.imgFiles[numberI0][1] = link;
                            this.imgTitles[numberI0] = nextLabel(tokenizer);
                        }
                        numberI0++;
                        break;

                    case 'L': {
                        String label;
                        if (param != null) {
                            label = nextLabel(tokenizer);
                        } else if ((label = this.getNonseparatedParameter(compKey)) == null) {
                            label = "";
                        }
                        this.setL0(numberL0, label);
                        numberL0++;
                        break;
                    }

                    case 'M': {
                        String molString;
                        if (param != null) {
                            molString = this.parseMolStr(tokenizer, param);
                        } else {
                            molString = this.getNonseparatedParameter(compKey);
                        }
                        this.viewPanel.setMolString(numberM0, molString);
                        numberM0++;
                        break;
                    }

                    case 'T': {
                        String text;
                        if (param != null) {
                            text = nextLabel(tokenizer);
                        } else {
                            text = this.getNonseparatedParameter(compKey);
                        }
                        if (text != null) {
                            this.setT0(numberT0, text);
                            this.setEnabledT0(numberT0, true);
                        } else {
                            this.setT0(numberT0, "");
                            this.setEnabledT0(numberT0, false);
                        }
                        numberT0++;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reads the next molecule string. Without an escape character, a token that
     * ends with a recognized "{format}" suffix may contain separator characters.
     */
    private String parseMolStr(MStringTokenizer stringTokenizer, String param) {
        String nextToken;
        if (stringTokenizer.getEscapeChar() == '\u0000') {
            String substring = param.substring(stringTokenizer.getPosition());
            String valueOf = String.valueOf(stringTokenizer.getSeparatorChar());
            int i = 0;
            int separators = 0;
            while ((i = substring.indexOf("}" + valueOf, i + 1)) >= 0) {
                String substring2 = substring.substring(0, i + 1);
                boolean z2 = false;
                String[] splitFileAndOptions = MFileFormatUtil.splitFileAndOptions(substring2);
                if (splitFileAndOptions[1] != null) {
                    String[] splitFormatAndOptions = MFileFormatUtil.splitFormatAndOptions(splitFileAndOptions[1]);
                    if (splitFormatAndOptions[0] != null) {
                        z2 = MFileFormatUtil.findFormats(splitFormatAndOptions[0], 0L, 0L).length != 0;
                    }
                }
                if (!z2) {
                    continue;
                }
                for (int i2 = 0; i2 < substring2.length(); i2++) {
                    if (substring.charAt(i2) == stringTokenizer.getSeparatorChar()) {
                        separators++;
                    }
                }
                break;
            }
            nextToken = stringTokenizer.nextToken(separators);
        } else {
            nextToken = stringTokenizer.nextToken();
        }
        return nextToken;
    }

    private String getNonseparatedParameter(String str) {
        return this.viewPanel.getParameter(str);
    }

    private static String nextLabel(MStringTokenizer stringTokenizer) {
        String nextToken = stringTokenizer.nextToken();
        return nextToken != null ? nextToken : "";
    }

    /**
     * Returns the real index of the cell for a visible index that is
     * displayed there.
     * @param visibleIndex The visible cell index.
     * @param number The number array.
     * @return The real index.
     */
    private int realIndexFromVisible(int visibleIndex, int[] number) {
        int numCols = getColumnCount();
        if (visibleIndex < number[0] * numVisibleHdrCells) {
            int hdrIndex = ((visibleIndex / number[0] / visibleCols) * numCols +
                    (leftCol + (visibleIndex / number[0]) % visibleCols)) *
                    number[0] + visibleIndex % number[0];
            return hdrIndex;
        } else {
            visibleIndex -= number[0] * numVisibleHdrCells;
            int row = topRow + (visibleIndex / number[1]) / visibleCols;
            int col = leftCol + (visibleIndex / number[1]) % visibleCols;
            return number[0] * numVisibleHdrCells + ((row - numVisibleHdrCells / visibleCols) * numCols + col) * number[1] + visibleIndex % number[1];
        }
    }

    /**
     * Returns the visible index of a cell component.
     * @param index The cell index.
     * @param number The number array.
     * @return The index or -1 if this cell index is not visible.
     */
    private int visibleIndex(int index, int[] number) {
        int numberM0 = number != null ? number[0] : 1;
        int numberM1 = number != null ? number[1] : 1;
        if (index < numHdrCells * numberM0) {
            int index0 = index - leftCol * numberM0;
            return (index0 >= 0) && (index0 < (numVisibleHdrCells * numberM0)) ? index0 : -1;
        }
        index -= numHdrCells * numberM0;
        int numCols = getColumnCount();
        int row = (index / numberM1 + numHdrCells) / numCols;
        int col = (index / numberM1) % numCols;
        int bottom = topRow + visibleRows - numVisibleHdrCells / visibleCols;
        if (row < topRow || col < leftCol ||
                row >= bottom || col >= (leftCol + visibleCols)) {
            return -1;
        }
        int vis = numVisibleHdrCells * numberM0 +
                ((row - topRow) * visibleCols + col - leftCol) * numberM1 +
                index % numberM1;
        return vis;
    }

    /**
     * Stores the states of the visible checkboxes of a cell.
     * @param cellIndex The cell index.
     */
    private void getVisibleCell(int cellIndex) {
        int offsetH = cellIndex < this.numHdrCells ? cellIndex : this.numHdrCells;
        int offsetB = cellIndex < this.numHdrCells ? 0 : cellIndex - this.numHdrCells;
        int b = this.numberC[0] * offsetH + this.numberC[1] * offsetB;
        int a = cellIndex < this.numHdrCells ? 0 : 1;
        for (int i = 0; i < this.numberC[a]; i++) {
            int j = visibleIndex(b + i, this.numberC);
            MolButton button = (MolButton) this.visibleCbxV.get(j);
            if (b + i < this.cbxStates.length) {
                this.cbxStates[b + i] = button.isSelected();
            }
        }
    }

    public void adjustmentValueChanged(AdjustmentEvent ae) {
        Object source = ae.getSource();
        if (source == vScrollBar || source == hScrollBar) {
            JScrollBar bar = (JScrollBar) source;
            int val = ae.getValue();
            synchronized (viewPanel.getMolPanelLock()) {
                switch (ae.getAdjustmentType()) {
                    case AdjustmentEvent.UNIT_INCREMENT:
                    case AdjustmentEvent.UNIT_DECREMENT:
                    case AdjustmentEvent.BLOCK_DECREMENT:
                    case AdjustmentEvent.BLOCK_INCREMENT:
                    case AdjustmentEvent.TRACK:
                        int validValue = (bar == vScrollBar) ? vScrollBarValidValue : hScrollBarValidValue;
                        if (val < validValue && !isScrollBackPossibleTo(val)) {
                            bar.setValue(validValue);
                            return;
                        }
                        if (bar == vScrollBar) {
                            if (vScrollBarTempValue == val) {
                                return;
                            }
                            vScrollBarTempValue = val;
                        } else {
                            if (hScrollBarTempValue == val) {
                                return;
                            }
                            hScrollBarTempValue = val;
                        }
                        int cellsHorizontallyInTable = getColumnCount();
                        if (source == vScrollBar) {
                            val += numHdrCells / cellsHorizontallyInTable;
                        }
                        if ((bar == vScrollBar && val != topRow) ||
                                (bar == hScrollBar && val != leftCol)) {
                            for (int i = 0; i < viewPanel.getMolCount(); i++) {
                                ViewCanvas canvas = getCanvas(i);
                                if (canvas != null && (canvas.isInWin() || canvas.getParent() == null)) {
                                    viewPanel.setWinmode(0, i);
                                }
                            }
                            viewPanel.destroySketcher();
                        }
                        enqueueUpdaterThread(val);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public void propertyChange(PropertyChangeEvent evt) {
        handlePropertyChange(evt, viewPanel);
    }

    private void setCornerFromScrollBar(JScrollBar scrollBar, int value) {
        if (scrollBar == vScrollBar) {
            this.topRow = value;
        } else {
            leftCol = value;
        }
        if (scrollBar != null) {
            if (value != scrollBar.getValue() &&
                    scrollBar.getValue() + scrollBar.getVisibleAmount() ==
                            scrollBar.getMaximum()) {
                scrollBar.setValue(value);
            }
        }
    }

    /**
     * Called when the state of a checkbox changes.
     * Runs the JavaScript action associated with the new state, if there is one.
     */
    private void cbxchg(MolButton source, int index0) {
        int index2 = index0 << 1;
        if (source.isSelected()) {
            index2 |= 1;
        }
        if (index2 < cbxjs.length) {
            String js = cbxjs[index2];
            if (js.startsWith("js:")) {
                viewPanel.js(js);
            }
        }
    }

    private int getBestScrollBarMax() {
        int visibleRecords = visibleRows - numVisibleHdrCells / visibleCols;
        return Math.max(getRowCount() - numHdrCells / getColumnCount(), visibleRecords);
    }

    /**
     * Returns the molecule cell that is in the top left corner.
     * @return The index of the molecule cell that is in the top left corner.
     */
    public int getTopLeft() {
        int index = topRow * getColumnCount();
        return index;
    }

    /**
     * Scrolls the view so that the row of the given cell is at the top.
     */
    public void setTopLeft(int molIndex) {
        int numCols = getColumnCount();
        int row = molIndex / numCols;
        enqueueUpdaterThread(row);
        JScrollBar s = vScrollBar;
        if (s != null && EventQueue.isDispatchThread()) {
            s.removeAdjustmentListener(this);
            s.setValue(row);
            s.addAdjustmentListener(this);
            updateVisibleCells(row);
        }
    }

    /**
     * Sets the maximum of the vertical scroll bar.
     * @param max The maximum value for the vertical scroll bar.
     */
    public void setVerticalScrollBarMaximum(final int max) {
        if (vScrollBar == null) {
            return;
        }
        if (EventQueue.isDispatchThread()) {
            setVerticalScrollBarMaximum0(max);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    setVerticalScrollBarMaximum0(max);
                }
            });
        }
    }

    private void setVerticalScrollBarMaximum0(int max) {
        int oldMax = vScrollBar.getMaximum();
        int curr = vScrollBar.getValue();
        if (max <= curr && max < oldMax) {
            setScrollBarSilently(vScrollBar, SCRBAR_VALUE,
                    (int) ((double) curr / oldMax * max), 0, 0);
        }
        vScrollBar.setMaximum(max);
    }

    private static void setScrollBarSilently(JScrollBar scrollBar, int bitFlags,
                                             int value, int maximum, int visibleAmount) {
        AdjustmentListener[] adjustmentListener = scrollBar.getAdjustmentListeners();
        for (int i = 0; i < adjustmentListener.length; i++) {
            scrollBar.removeAdjustmentListener(adjustmentListener[i]);
        }
        if ((bitFlags & SCRBAR_VALUE) != 0) {
            scrollBar.setValue(value);
        }
        if ((bitFlags & SCRBAR_MAXIMUM) != 0) {
            scrollBar.setMaximum(maximum);
        }
        if ((bitFlags & SCRBAR_VISIBLE) != 0) {
            scrollBar.setVisibleAmount(visibleAmount);
        }
        for (int i = 0; i < adjustmentListener.length; i++) {
            scrollBar.addAdjustmentListener(adjustmentListener[i]);
        }
    }

    /**
     * Sets the values of the scroll bars in this order.
     * (x for horizontal scroll bar, y for vertical scroll bar.)
     * @param x The new value of the horizontal scroll bar.
     * @param y The new value of the vertical scroll bar.
     */
    public void setScrollBarsValue(int x, int y) {
        if (hScrollBar != null) {
            hScrollBar.setValue(x);
        }
        if (vScrollBar != null) {
            vScrollBar.setValue(y);
        }
    }

    /**
     * Returns the row increment of the vertical scroll bar.
     * @return Always 1.
     */
    public int getScrollBarRowIncrement() {
        return 1;
    }

    /**
     * Returns the maximum values of the horizontal and
     * vertical scroll bars in this order.
     * (x for horizontal scroll bar, y for vertical scroll bar.)
     * @return The maximum values of the horizontal and vertical
     *              scroll bars in this order.
     */
    public int[] getScrollBarsMax() {
        int[] ptMax = new int[]{-1, -1};
        if (hScrollBar != null) {
            ptMax[0] = hScrollBar.getMaximum();
        }
        if (vScrollBar != null) {
            ptMax[1] = vScrollBar.getMaximum();
        }
        return ptMax;
    }

    /**
     * Sets the maximum values of the scroll bars.
     */
    public void setScrollBarsMax(int maxX, int maxY) {
        JScrollBar h = hScrollBar;
        JScrollBar v = vScrollBar;
        if (h != null) {
            h.setMaximum(maxX);
        }
        if (v != null) {
            v.setMaximum(maxY);
        }
    }

    /**
     * Returns the minimum values of the horizontal and vertical
     * scroll bars in this order.
     * (x for horizontal scroll bar, y for vertical scroll bar.)
     * @return The minimum values of the horizontal and vertical
     *              scroll bars in this order.
     */
    public int[] getScrollBarsMin() {
        int[] ptMin = new int[]{-1, -1};
        if (hScrollBar != null) {
            ptMin[0] = hScrollBar.getMinimum();
        }
        if (vScrollBar != null) {
            ptMin[1] = vScrollBar.getMinimum();
        }
        return ptMin;
    }

    /**
     * Returns the values of the horizontal and vertical scroll bar
     * in this order. (x for horizontal scroll bar, y for vertical
     * scroll bar.)
     * @return The values of the horizontal and vertical scroll bar
     *              in this order.
     */
    public int[] getScrollBarsValue() {
        int[] ptValue = new int[]{-1, -1};
        if (hScrollBar != null) {
            ptValue[0] = hScrollBar.getValue();
        }
        if (vScrollBar != null) {
            ptValue[1] = vScrollBar.getValue();
        }
        return ptValue;
    }

    /**
     * Sets the selected molecule cell index, scrolling to the cell
     * if it is not visible.
     * @return true if the selection has been changed.
     */
    public boolean setSelectedCellIndex(int index0) {
        int oldInd0 = viewPanel.getSelectedCellIndex();
        if (index0 >= 0 && visibleIndex(index0, numberM) < 0) {
            int numRows = getRowCount();
            int numCols = getColumnCount();
            int leftCol2 = leftCol;
            if (hScrollBar != null) {
                leftCol2 = hScrollBar.getValue();
            }
            int topRow2 = topRow;
            if (vScrollBar != null) {
                topRow2 = vScrollBar.getValue() + numHdrCells / numCols;
            }
            int anchorIndex =
                    oldInd0 >= 0 ?
                            oldInd0 :
                            ((topRow2 * numCols - numHdrCells) +
                                    numberM[0] + leftCol2);
            if (hScrollBar != null) {
                int value = hScrollBar.getValue();
                int anchorCol = anchorIndex % numCols;
                int indCol = index0 % numCols;
                int colDiff = indCol - anchorCol;
                int leftCol3;
                if (((colDiff / visibleCols) * visibleCols) == colDiff &&
                        anchorCol >= leftCol2 &&
                        anchorCol < (leftCol2 + visibleCols)) {
                    leftCol3 = leftCol2 + colDiff;
                } else {
                    leftCol3 =
                            (indCol > value) ?
                                    (indCol - visibleCols + 1) :
                                    indCol;
                }
                if (leftCol3 < 0) {
                    leftCol3 = 0;
                } else if (leftCol3 > (numCols - visibleCols)) {
                    leftCol3 = numCols - visibleCols;
                }
                if (value != leftCol3) {
                    hScrollBar.setValue(leftCol3);
                }
            }
            if (vScrollBar != null) {
                int val = vScrollBar.getValue();
                int anchorRow = anchorIndex / numCols;
                int indRow = index0 / numCols;
                int rowDiff = indRow - anchorRow;
                int number = visibleRows - numHdrCells / numCols;
                int topRow3;
                if (((rowDiff / number) * number) == rowDiff &&
                        anchorRow >= topRow2 &&
                        anchorRow < (topRow2 + number)) {
                    topRow3 = topRow2 + rowDiff;
                } else {
                    topRow3 =
                            ((indRow - (numHdrCells / numCols)) > val) ?
                                    (indRow - number + 1) :
                                    indRow;
                }
                if (topRow3 < (numHdrCells / numCols)) {
                    topRow3 = (numHdrCells / numCols);
                } else if (topRow3 > (numRows - number)) {
                    topRow3 = numRows - number;
                }
                int newVVal = topRow3 - (numHdrCells / numCols);
                if (val != newVVal) {
                    vScrollBar.setValue(newVVal);
                }
            }
        }
        if (oldInd0 != index0) {
            if (index0 >= 0) {
                ViewCanvas canvas = getCanvas(index0);
                viewPanel.updateCleanDim(canvas);
                if (canvas != null) {
                    canvas.repaint();
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Unselects a single cell by repainting it.
     */
    public void unselectMoleculeCell(int index) {
        Component comp = getCanvas(index);
        if (comp != null) {
            comp.repaint();
        }
    }

    /**
     * Convert from base cell index to molecule cell index.
     * @param index The cell index.
     * @return The molecule cell index.
     */
    public int molCellIndexFromCellIndex(int index) {
        return index;
    }

    /**
     * Get a record index associated with the provided cell index.
     */
    public int recordIndexFromCellIndex(int index) {
        return index;
    }

    public int recordIndexFromMolCellIndex(int index) {
        return index;
    }

    public String fieldKeyFromMolCellIndex(int index) {
        return null;
    }

    /**
     * Get the row associated with the provided record index.
     */
    public int rowFromRecordIndex(int index) {
        return index / getColumnCount();
    }

    /**
     * Returns the number of the cells to show.
     * @return The number of the cells to show.
     */
    public int getCellCount() {
        return getRowCount() * getColumnCount() - numHdrCells;
    }

    private int getRowCount() {
        int rows = this.viewPanel.getRowCount0();
        if (rows == 0) {
            int cols = getColumnCount();
            int numRecords = this.getNumRecords();
            if (numRecords == 0) {
                numRecords = 1;
            }
            rows = (numHdrCells + numRecords + (cols - 1)) / cols;
        }
        return rows;
    }

    public int getColumnCount() {
        return this.viewPanel.getColumnCount();
    }

    public int getNumRecordsInARow() {
        return getColumnCount();
    }

    public double getBestTabScale(int index, int orderIndex) {
        if (orderIndex != 0) {
            return super.getBestTabScale(index, orderIndex);
        }
        double scale = -1.0;
        int numHdrMols = this.numVisibleHdrCells * this.numberM[0];
        int boundsIndex = -1;
        if (this.molSizes != null) {
            if (index < numHdrMols) {
                boundsIndex = (this.numberM[0] > 0) ? index % this.numberM[0] : -1;
            } else {
                boundsIndex = this.numberM[0] + (index - numHdrMols) % this.numberM[1];
            }
            MDocument doc = null;
            try {
                synchronized (docStorage) {
                    doc = docStorage.getMainDoc(index);
                }
            } catch (MDocStorage.RecordUnavailableException ex) {
                viewPanel.getErrorDisplay().error("Cannot get non-existent record", ex);
            } catch (IOException ex) {
                viewPanel.getErrorDisplay().error("Cannot get document in record", ex);
            }
            if (boundsIndex >= 0 && doc != null) {
                Dimension screen = this.molSizes[boundsIndex];
                MolPainter painter = docStorage.getMolPainter(index, null);
                if (painter != null && screen != null) {
                    if (!painter.areBoundsSet()) {
                        painter.setBoundsFor(doc);
                    }
                    scale = painter.maxScale(screen);
                }
            }
        }
        return scale;
    }

    public int getVisibleCanvasCount() {
        return visibleCanV != null ? visibleCanV.size() : 0;
    }

    /**
     * Enqueues fetching of the records shown when the given row is at the top.
     * @param row The first visible row.
     */
    private void enqueueUpdaterThread(int row) {
        int columnCount = this.getColumnCount();
        int numVisibleRows = this.getVisibleRows();
        int startIndex = row * columnCount;
        recordFetcher.enqueueFetching(this, startIndex, startIndex + (columnCount * numVisibleRows) - 1);
    }

    public void updateVisibleCells(int vScrollBarValue) {
        visibleCells(false);
        setCornerFromScrollBar(vScrollBar, vScrollBarValue);
        visibleCells(true);
        vScrollBarValidValue = vScrollBarValue;
        if (viewPanel.getSelectedCellIndex() >= 0) {
            if (EventQueue.isDispatchThread()) {
                animateSelected();
            } else {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        animateSelected();
                    }
                });
            }
        }
    }

    private void animateSelected() {
        int selectedCellIndex = viewPanel.getSelectedCellIndex();
        if (selectedCellIndex >= 0) {
            viewPanel.setAnimated(selectedCellIndex, viewPanel.getAnimLength(selectedCellIndex));
        }
    }

    private static String nxtt0(MStringTokenizer stringTokenizer, String str) {
        String trimNextToken = stringTokenizer.trimNextToken();
        if (trimNextToken == null) {
            return null;
        }
        return trimNextToken.length() != 0 ? trimNextToken : str;
    }

    private static Font reuse(Font font, Font[] fontArray, int n) {
        Font font2 = font;
        for (int i = 0; i < n; i++) {
            if (fontArray[i].equals(font)) {
                font2 = fontArray[i];
                break;
            }
        }
        return font2;
    }

    private void readObject(ObjectInputStream objectInputStream) throws ClassNotFoundException, IOException {
        objectInputStream.defaultReadObject();
        initTransient();
    }

    private MolPainter createMolPainter(MolPainterCommon common, int recordIndex) {
        return new MolPainter(common);
    }

    public String getMultiPageSupportedPrintProviderClassName() {
        return "beldetia.marvin.modules.print.GridBagMPageTable";
    }

    /* JLabel whose minimum, preferred and reported sizes are at least
    as wide as its text, HTML content included */

    private class ViewLabel extends JLabel {

        public ViewLabel() {
            super();
        }

        public ViewLabel(String string, int halignment) {
            super(string, halignment);
        }

        private int getTextWidth() {
            FontMetrics fontMetrics;
            String text;
            int textWidth;
            Graphics graphics = getGraphics();
            if (graphics != null) {
                fontMetrics = graphics.getFontMetrics();
            } else {
                fontMetrics = getFontMetrics(getFont());
            }
            text = getText();
            View view = (View) getClientProperty("html");
            if (view != null) {
                textWidth = Math.round(view.getPreferredSpan(View.X_AXIS));
            } else {
                textWidth = SwingUtilities.computeStringWidth(fontMetrics, text);
            }
            return textWidth;
        }

        public Dimension getMinimumSize() {
            Dimension dimension = super.getMinimumSize();
            int textWidth = getTextWidth();
            if (dimension.width < textWidth) {
                dimension.width = textWidth;
            }
            return dimension;
        }

        public Dimension getPreferredSize() {
            Dimension dimension = super.getPreferredSize();
            int textWidth = getTextWidth();
            if (dimension.width < textWidth) {
                dimension.width = textWidth;
            }
            return dimension;
        }

        public Dimension getSize() {
            Dimension dimension = super.getSize();
            int textWidth = getTextWidth();
            if (dimension.width < textWidth) {
                dimension.width = textWidth;
            }
            return dimension;
        }

    }

}
