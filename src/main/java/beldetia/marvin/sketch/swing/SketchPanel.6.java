package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.MoleculeProvider;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.BondSM;
import beldetia.marvin.sketch.History;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.util.AbbrevGroupCollection;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.io.File;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

public class SketchPanel extends MolPanel implements MouseListener, AdjustmentListener, ComponentListener, WindowListener, ChangeListener {
    private SketchCanvas sketchCanvas = null;
    private boolean hasStatusBar = false;

    private JFrame mframe = null;
    private MolButton mbutton = null;
    private MolPainter mpainter = null;

    private AbbrevGroupCollection abbrevGroups = null;
    private AbbrevGroupCollection[] usrAbbrevGroups = new AbbrevGroupCollection[128];

    private PeriodicSystemDialog periodicSystemDialog;

    private boolean scrlpos;
    private double sketchScale = 0;
    private double maxScale = 0;
    private double buttonMaxScale = 0;
    private int mvindex;

    private String molLoaderFinishedJs = null;

    private MoleculeProvider moleculeProvider;
    private boolean showTransferDialog;
    private boolean isValenceCheckEnabledParameter = true;
    private boolean transferSelection = true;

    /**
     * Sets the sketch mode from a button.
     *
     * @return true if the sketch mode is set from a button.
     */
    public boolean pressButton(SketchMode sm, boolean bQuick) {
        synchronized (getMolPanelLock()) {
            Molecule mol = sm.getMol();
            // A template molecule the editor does not allow is rejected before any state changes.
            if (mol != null && !getEditor().isAllowed(mol)) {
                return false;
            }
            boolean bSelect = getEditor().hasSelection();
            // Quick presses leave the periodic system dialog as it is.
            if (!bQuick && periodicSystemDialog != null) {
                periodicSystemDialog.setMolecule(mol);
            }
            beginHourglass();
            SketchMode smOld = getEditor().getSketchMode();
            try {
                MolEditor e = getEditor();
                sketchCanvas.setSketchMode(sm, true);
                // If the canvas refused the new mode, the hourglass is still ended by the finally
                // block and false is returned.
                if (e.getSketchMode() == smOld) {
                    return false;
                }
            } finally {
                endHourglass();
            }
            // hasSelection was captured before the mode switch. Picking a rubber tool while a
            // selector had a selection reverts to the old selector, and this still reports true.
            if (sm.isRubber() && bSelect && smOld.isSelector()) {
                setSketchMode(smOld, false, false, false, false);
                return true;
            }
            if (sm instanceof BondSM) {
                return true;
            }
        }
        return false;
    }

    void mbuttonfit() {
        synchronized (getMolPanelLock()) {
            if (mbutton != null) {
                Molecule mol = sketchCanvas.getMol();
                Container parent = mbutton.getParent();

                // Scale is fitted only while the button has a parent, but the molecule is pushed
                // to the button either way.
                if (parent != null) {
                    mpainter.setBoundsFor(mol, false, false);

                    Dimension size = MolButton.paintSize(parent.getSize());
                    mpainter.setScreen(size);
                    double maxScale = mpainter.maxScale(size);

                    // A buttonMaxScale of zero or less means no cap. Otherwise the fitted scale
                    // never exceeds it.
                    if (buttonMaxScale > 0 && maxScale > buttonMaxScale) {
                        maxScale = buttonMaxScale;
                    }

                    mpainter.setScale(maxScale);
                }
                mbutton.setRotDiff(0.2617993877991494);
                mbutton.setMol(mol);
                mbutton.setPainter(mpainter);
                mbutton.repaint();
            }

            if (hasStatusBar) {
                getStatusBar().update();
            }
        }
    }

    // MouseListener interface
    /**
     * Invoked when the mouse enters a component.
     */
    public void mouseEntered(MouseEvent e) {}

    /**
     * Invoked when the mouse exits a component.
     */
    public void mouseExited(MouseEvent event) {}

    /**
     * Invoked when the mouse has been clicked on a component.
     */
    public void mouseClicked(MouseEvent event) {}

    /**
     * Invoked when a mouse button has been pressed on a component.
     */
    public void mousePressed(MouseEvent event) {
        if (!isEnabled()) {
            return;
        }
        synchronized (getMolPanelLock()) {
            requestFocusInWindow();
        }
    }

    /**
     * Invoked when a mouse button has been released on a component.
     */
    public void mouseReleased(MouseEvent event) {}

    void changeDim() {
        Molecule mol = getEditor().getMol();
        // Switching from 2D to 3D only relabels the molecule, with no dialog. Going back to 2D
        // always cleans in 2D, and the user is asked first only when some atom has a non-zero Z.
        if (getCleanDim() == 2) {
            mol.setDim(3);
            setCleanDim(3);
        } else {
            MoleculeGraph genMol = mol.getGraphUnion();
            boolean changedMolInZ = false;
            // The scan stops at the first atom with a non-zero Z. It covers the graph union, not
            // just the main molecule.
            for (int i = 0; i < genMol.getAtomCount() && !changedMolInZ; ++i) {
                if (genMol.getAtom(i).getZ() != 0) {
                    changedMolInZ = true;
                }
            }
            if (changedMolInZ) {
                if (JOptionPane.showConfirmDialog(this, "Switching to 2D mode is only possible after cleaning the molecule in 2D.\nDo you want to clean it?", "Clean in 2D?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
                    return;
                }
                doClean(2);
            } else {
                doClean(2);
            }
        }
    }

    /**
     * Returns the sketch panel state.
     * Returns true if the sketch panel gets its own window.
     */
    public boolean getWinmode() {
        // With a frame, window mode holds only while this panel is the frame's content pane.
        // Without a frame, it holds whenever there is no applet.
        if (mframe != null) {
            return mframe.getContentPane() == this;
        }
        return applet == null;
    }

    /**
     * Sets the sketch panel state.
     */
    public void setWinmode(boolean bMakeWin) {
        setWinmode(bMakeWin, false);
    }

    /**
     * Sets the sketch panel state.
     */
    private void setWinmode(boolean bMakeWin, boolean isChangedManually) {
        synchronized (getMolPanelLock()) {
            Boolean oldValue;
            if (mframe != null) {
                oldValue = new Boolean(mframe.getContentPane() == this);
            } else {
                oldValue = new Boolean(applet == null);
            }
            // Detached state changes only inside an applet or for a non-negative mvindex.
            if(applet != null || mvindex >= 0) {
                setDetached(bMakeWin);
            }
            if(bMakeWin) {
                if(applet != null) {
                    setButtonmode(true);
                    makeMyFrame();
                    if(mbutton != null) {
                        mbutton.setSelected(true);
                    }
                    applet.validate();
                    setScrollbars();
                }
                setCloseEnabled(true);
            } else {
                setPeriodicSystemVisible(false);
                if(applet != null) {
                    sketchCanvas.setPrefsize(sketchCanvas.getSize());
                    if(mbutton != null) {
                        mbutton.setSelected(false);
                    }
                }
                // With a non-negative mvindex, closing hands the document, the index and the
                // changed flag back to the parent panel through the removeSketch callback, instead
                // of hiding a frame.
                if(mvindex >= 0) {
                    startstop(true);
                    assert moleculeProvider != null;
                    getParentMolPanel().callback("removeSketch",
                                                 new Object[] {sketchCanvas.getMol().getDocument(), new Integer(mvindex),
                                                               new Boolean(sketchCanvas.getEditor().hasChanged())});
                } else if(mframe != null) {
                    hideWindow(mframe);
                }
                setCloseEnabled(applet == null);
            }
            changeListeners.firePropertyChange("winmode", oldValue, new Boolean(bMakeWin));
            if(autoScale) {
                autoScale();
            }
            // The transfer to the provider happens on both opening and closing.
            transfer(isChangedManually);
        }
    }
    
    private void transfer(boolean isChangedManually) {
        if(moleculeProvider != null) {
            // A manual change skips the confirmation dialog. A cancelled transfer still calls the
            // provider, with a null molecule and a false flag.
            if(isChangedManually || !isTransferCanceled()) {

                // With selection transfer off, the editor's selection is cleared before the
                // molecule is handed over.
                if(!transferSelection) {
                    getEditor().unselect();
                }

                // The flag is true whenever selections are transferred, even if nothing was
                // edited.
                moleculeProvider.setMolecule(mvindex, sketchCanvas.getMol(), sketchCanvas.getEditor().hasChanged() || transferSelection);
            } else {
                moleculeProvider.setMolecule(mvindex, null, false);
            }
        }
    }

    private boolean isTransferCanceled() {
        // Asks only when the dialog is enabled and the editor has changes. Only an explicit NO
        // cancels, so closing the dialog still counts as a transfer.
        if (showTransferDialog && sketchCanvas.getEditor().hasChanged()) {
            return showConfirmTransferDialog() == JOptionPane.NO_OPTION;
        }

        return false;
    }

    /**
     * Return an array of Object which represents the arguments for a
     * setFileFromLoadSave callback
     */
    public Object[] getLoadSaveArgs(File file, String encoding, String action,
                                    Molecule molecule) {
        Object args[] = new Object[4];
        args[0] = file;
        args[1] = encoding;
        args[2] = action;
        // The molecule is attached only for actions starting with "save".
        args[3] = action.startsWith("save") ? molecule : null;
        return args;
    }

    /**
     * Called from an async thread when a molecule load from an url or a file
     * is finished.
     *
     * @return true: error, molecule cannot be loaded
     */
    @Override
    public boolean molLoaderFinished(MolLoader ml) {
        // This is read before the superclass handles the loader. Only a loader that reports a
        // second run goes on past the early return below.
        boolean loadSuccessful = ml.isSecondRun();

        if (super.molLoaderFinished(ml)) {
            return true;
        }
        boolean jsInform = false;

        if (!loadSuccessful) {
            return false;
        }

        long id = ml.getId();

        // Loader ids from 0x30000 up to but not including 0x40000 are not treated as sketch loads.
        // They return before molLoaded and before ml.clear(), so such a loader keeps its
        // molecules.
        if (id >= 0x30000 && id < 0x40000) {
            return false;
        }

        Molecule newMols[] = ml.getMols();

        // Id 0x10200 carries abbreviation groups rather than a structure. It rebuilds the group
        // and template lists and does not set jsInform, so no script runs.
        if (id == 0x10200) {
            String abbrevGroups = ml.getAbbrevGroups();
            if (abbrevGroups != null) {
                this.abbrevGroups = new AbbrevGroupCollection(abbrevGroups);
                initAbbrevGroups();
                initUserTemplates();
            }
        } else {
            molLoaded(newMols, id);
            jsInform = true;
        }

        ml.clear();

        if (jsInform && applet != null) {
            // The script is copied into a final local for the anonymous thread. It runs on its own
            // thread, so this method returns false before the script has finished.
            final String action = molLoaderFinishedJs;

            if (molLoaderFinishedJs != null) {
                new Thread() {
                    @Override
                    public void run() {
                        js(action);
                    }
                }.start();
            }
        }

        return false;
    }

    @Override
    public Object callback(String action, Object arg) {
        // A non-null result from the superclass wins, and this class handles only what it leaves
        // unanswered. Unknown actions give null.
        Object superResult = super.callback(action, arg);
        if (superResult != null) {
            return superResult;
        }
        if (action.equals("setFileFromLoadSave")) {
            synchronized (getMolPanelLock()) {
                Molecule mol = (Molecule) ((CallbackIface) arg).callback("getMol", null);

                if (mol != null) {
                    Molecule[] mols =  {mol};

                    // Id 0 makes this a full replacement of the sketch.
                    molLoaded(mols, 0);
                }
            }

            return null;
        } else if (action.equals("savePerformed")) {
            isSavedBeforeExit = true;
            getEditor().savePerformed();

            if (hasStatusBar) {
                getStatusBar().update();
            }

            return null;
        } else if (action.equals("getMol")) {
            // Callers get a clone with its document and GUI contraction switched off, never the
            // live sketch molecule.
            Molecule mol = ((Molecule) getMol()).cloneMoleculeWithDocument();

            mol.setGUIContracted(false);

            return mol;
        } else if (action.equals("getSketchPanel")) {
            return this;
        } else if (action.equals("keyBufferCleared")) {
            repaint();
            return null;
        }
        return null;
    }

    public void setUsrAbbrevGroups(int abbrevIndex, Molecule abbrev[]) {
        AbbrevGroupCollection usr = new AbbrevGroupCollection(abbrev);

        // abbrevIndex must be in 0..127, the size of usrAbbrevGroups.
        usrAbbrevGroups[abbrevIndex] = usr;

        initAbbrevGroups();
    }

    @Override
    public void molLoaded(Molecule[] molArr, long id) {
        // With no child components, the load is ignored completely, including the superclass
        // handling.
        if (getComponentCount() == 0) {
            return;
        }
        // Only the first molecule is placed in the sketch. A null or empty array yields null, but
        // every non-null entry gets its palette filled.
        Molecule mol = molArr != null && molArr.length > 0 ? molArr[0] : null;

        super.molLoaded(molArr, id);

        for (int i = 0; molArr != null && i < molArr.length; i++) {
            Molecule m = molArr[i];

            if (m != null) {
                MolPainter ppnt = getCanvas().getPainter();
                Color setPaletteBG = ppnt != null ? ppnt.getBackground() : getMolbg();
                painterCommon.fillUnsetSetPaletteInDoc(m, setPaletteBG);
            }
        }
        // Id 0 replaces the sketch. Ids 0x20000 and 0x20001 make the molecule a sketch mode
        // instead, differing only in the second argument to setSketchMode.
        if (id == 0l) {
            setMol(mol, true);
        } else if (id == 0x20000l) {
            setSketchMode(getEditor().createSM(mol, true, this), false, false, false, true);
        } else if (id == 0x20001l) {
            setSketchMode(getEditor().createSM(mol, true, this), true, false, false, true);
        }
        // The valence-check parameter is re-applied after every load, because the loaded molecule
        // would not carry it.
        if (getMol() != null) {
            if (!isValenceCheckEnabledParameter) {
                getMol().setValenceCheckEnabled(false);
            }
        }
    }

    public void updateMol(int index, Molecule mol) {
        this.setMol(mol, false);
    }

    /**
     * Creates a JFrame reference for this sketch panel, if there is no
     * instance of JFrame.
     */
    public void makeMyFrame() {
        // The frame is created once and reused on later calls.
        if(mframe == null) {
            mframe = new JFrame();
            mframe.setTitle("MarvinSketch");
            mframe.getContentPane().setLayout(new GridLayout(1, 1));
            mframe.addWindowListener(this);
            getDockHandler().setRootPane(mframe.getRootPane());
        }
        setDetached(true);
        // The old value is read before this panel becomes the content pane, so the event reports
        // the state before the change.
        boolean oldVal = getWinmode();
        mframe.setContentPane(this);
        if (changeListeners != null) {
            changeListeners.firePropertyChange("winmode", oldVal, getWinmode());
        }
        mframe.pack();
        initCursor();
        showWindow(mframe);
    }

    public void propertyChange(PropertyChangeEvent e) {
        super.propertyChange(e);

        String pName = e.getPropertyName();
        Object pNewValue = e.getNewValue();
        Object eSource = e.getSource();
        Component source = eSource instanceof Component ? (Component)eSource : null;

        if(pName.equals("ancestor")) {
            Container c = source.getParent();

            if(c != null && source == mbutton) {
                synchronized(getMolPanelLock()) {
                    Dimension d = c.getSize();

                    mbutton.setReqSize(d);
                    mbuttonfit();
                    c.validate();
                }
            }
        } else if(pName.equals("chiralitySupport")) {
            int rsSupport = -1;

            // A named option is matched from the last entry down, and its index is used. Otherwise
            // the value must be an integer string such as "2", which gives 2. Anything else is
            // ignored, with nothing changed.
            for(int i = RS_OPTIONS.length - 1; i >= 0 && rsSupport == -1; --i) {
                if(RS_OPTIONS[i].equals(pNewValue)) {
                    rsSupport = i;
                }
            }
            if(rsSupport == -1) {
                try {
                    rsSupport = new Integer(pNewValue.toString()).intValue();
                } catch(NumberFormatException ex) {
                    return;
                }
            }
            sketchCanvas.getEditor().setChiralitySupport(rsSupport);
            MolPainter pp = mpainter;

            if(pp != null) {
                pp.getCommon().setChiralitySupport(rsSupport);
            }
        } else if (pName.equals("terminalBondDeletionStyle")) {
        	// Only the exact value "withAtom" turns on removal of terminal atoms; any other value
        	// turns it off.
        	getEditor().setDeleteRemovesTerminalAtoms((pNewValue.equals("withAtom")));
        }
    }

    // ComponentListener interface
    public void componentHidden(ComponentEvent event) {}

    public void componentMoved(ComponentEvent event) {}

    public void componentResized(ComponentEvent event) {
        // Only resizes of the canvas update the name box and scrollbars.
        if(event.getSource() == sketchCanvas) {
            if (sketchCanvas.getMol() != null) {
                updateNameBox();
            }
            setScrollbars(true);
        }
    }

    public void componentShown(ComponentEvent event) {
        if(event.getSource() == sketchCanvas) {
            setScrollbars(true);
        }
    }

    // Getter and Setter methods

    public MolButton getMButton() {
        return mbutton;
    }

    public int getMVIndex() {
        return mvindex;
    }

    public void setMol(final Molecule mol, final boolean setScrollToMiddle) {

        Molecule copy;
        // The panel never keeps the caller's molecule. It stores a clone of the document's main
        // molecule, or of the molecule itself, or a new empty molecule when given null.
        if (mol!=null) {
            MDocument docu = mol.getDocument();
            if (docu != null) {
                copy = docu.cloneMainMolecule();
            } else {
                copy = mol.cloneMolecule();
            }
        } else {
            copy = new Molecule();
        }

        if (copy != null) {
            if (!isValenceCheckEnabledParameter) {
                copy.setValenceCheckEnabled(false);
            }
        }
        final Molecule toSet = copy;
        
        // Off the event dispatch thread, the update is queued with invokeLater, so this returns
        // before the canvas shows the molecule.
        if (SwingUtilities.isEventDispatchThread()) {
                setMolInAwtThread(toSet);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    setMolInAwtThread(toSet);
                }
            });
        }
    }

    /**
     * This method should only be called in the Swing EDT.
     */
    private void setMolInAwtThread(Molecule mol) {
        scrlpos = false;
        // The dimension is set from the molecule before it reaches the canvas, so background and
        // rendering already match when it is shown.
        setCleanDim(mol.getDim());
        sketchCanvas.setMol(mol);
        updateControls();
        mbuttonfit();
        if (getAutoScale()) {
            autoScale();
        }
        MolEditor editor = getEditor();
        if (editor != null) {
            // In multipage documents the view always jumps to the first page and fits it.
            if (editor.isMultipageEnabled()) {
                editor.getDocument().getPageSettings().setSelectedPage(0);
                fitPage(editor.getDocument().getPageSettings());
            }
        }
    }
    
    public void setMol(String fileName, String encoding) {
        if (fileName == null || fileName.trim().length() == 0) {
            molLoaded(null, 0l);
        } else {
            startLoader(fileName, encoding, 0l, false);
        }
    }

    public void setMol(File file, String encoding) {
        openMolfile(file, encoding);
    }

    public Molecule getMol() {
        return sketchCanvas.getMol();
    }

    public void setCleanDim(int dim) {
        int oldDim = getCleanDim();

        // Only a real change of dimension does anything. The current background and rendering are
        // saved as defaults for the old dimension before the new dimension's defaults are loaded.
        // So going from 2 to 3 and back restores the 2D settings.
        if(dim != oldDim) {
            super.setCleanDim(dim);
            setDefaultMolbg(getMolbg(), oldDim);
            setMolbg(getDefaultMolbg(dim));
            setDefaultRendering(getRendering(), oldDim);
            setRendering(getDefaultRendering(dim));
            if (hasStatusBar) {
                getStatusBar().setDim(dim);
            }
        }
    }

    /**
     * The sketch holds one molecule, so only index 0 has a document.
     */
    public MDocument getDocument(int index) {
        if (index == 0) {
            return sketchCanvas.getMol().getDocument();
        } else {
            return null;
        }
    }

    public void repaintMolComponent(int index) {
        if (index == 0) {
            sketchCanvas.repaint();
            mbuttonfit();
        }
    }

    public int getMolCount() {
        return 1;
    }

    public Molecule getPiece() {
        return sketchCanvas.getPiece();
    }

    public Object getObjectAtPointer() {
        return sketchCanvas.getEditor().getObjectAtPointer();
    }

    public void setDispopts(int dispopts, boolean bInit, boolean bNewRS) {
        super.setDispopts(dispopts, bInit, bNewRS);
        painterCommon.setDispopts(dispopts);
        if (mpainter != null) {
            MolPainterCommon mc = mpainter.getCommon();

            if (mc != null) {
                mc.setDispopts(dispopts);
            }
        }
        mbuttonfit();
        if (sketchCanvas != null) {
            sketchCanvas.repaint();
        }
    }

    @Override
    public void setColorScheme(String colorScheme) {
        super.setColorScheme(colorScheme);
        userSettings.setSketchColorScheme(colorScheme);
    }

    public void setAutoScale(boolean bAutoScale) {
        synchronized (getMolPanelLock()) {
            super.setAutoScale(bAutoScale);
            if(bAutoScale) {
                autoScale();
            }
        }
    }

    public void setAtomsize(double atomsize) {
        synchronized (getMolPanelLock()) {
            super.setAtomsize(atomsize);
            sketchCanvas.setAtomAndBondSizes(atomsize, getBondSpacing());
            setScrollbars();
        }
    }

    public void setBondSpacing(double bs) {
        synchronized (getMolPanelLock()) {
            super.setBondSpacing(bs);
            sketchCanvas.setAtomAndBondSizes(getUserSettings().getAtomSize(), bs);
            setScrollbars();
        }
    }

    public void setAtomFont(Font baseFont) {
        synchronized (getMolPanelLock()) {
            super.setAtomFont(baseFont);
            // The button's painter keeps its own font settings, so it is reset as well as the
            // editor's.
            if (mpainter != null) {
                mpainter.getCommon().setBaseFont(baseFont);
                mpainter.resetFonts();
            }
            getEditor().getPainter().resetFonts();
        }
    }

    public double getScale() {
        return sketchScale;
    }

    public void setScale(double scale) {
        Double o = new Double(sketchScale);

        sketchScale = scale;
        changeProperty("scale", String.valueOf(scale));
        changeListeners.firePropertyChange("scale", o, new Double(scale));
        // The scale is also stored in user settings under "imageScale".
        userSettings.setProperty("imageScale", String.valueOf(scale), false);
    }

    public void setMagnification(double mag) {
        // The scale is the magnification times 28, so 1.5 gives 42. An unchanged scale does
        // nothing.
        double scale = mag * 28;

        if(scale != getScale()) {
            setScale(scale);
            scrlpos = false;
            setScrollbars();
        }
    }

    public double getStickdst() {
        return sketchCanvas.getEditor().getStickdst();
    }

    public void setStickdst(double d) {
        MolEditor ed = sketchCanvas.getEditor();
        Double o = new Double(ed.getStickdst());

        ed.edit(13, d);
        changeProperty("stickdst", String.valueOf(d));
        changeListeners.firePropertyChange("stickdst", o, new Double(d));
        sketchCanvas.repaint();
    }

    public double getMergedst() {
        synchronized(getMolPanelLock()) {
            return sketchCanvas.getEditor().getMergedst();
        }
    }

    public void setMergedst(double d) {
        synchronized(getMolPanelLock()) {
            MolEditor ed = sketchCanvas.getEditor();
            Double o = new Double(ed.getMergedst());

            ed.edit(12, d);
            changeProperty("mergedst", String.valueOf(d));
            changeListeners.firePropertyChange("mergedst", o, new Double(d));
            sketchCanvas.repaint();
        }
    }

    public int getUndo() {
        return sketchCanvas.getEditor().getUndo();
    }

    public void setUndo(int undo) {
        synchronized(getMolPanelLock()) {
            MolEditor ed = sketchCanvas.getEditor();
            Integer o = new Integer(ed.getUndo());

            ed.setUndo(undo);
            sketchCanvas.getEditor().setUndo(undo);
            changeProperty("undo", String.valueOf(undo));
            changeListeners.firePropertyChange("undo", o, new Integer(undo));
            updateControls();
        }
    }

    public void clearHistory() {
        synchronized (getMolPanelLock()) {
            sketchCanvas.getEditor().clearHistory();
        }
    }

    public void setHistory(History hist) {
        synchronized (getMolPanelLock()) {
            sketchCanvas.getEditor().setHistory(hist);
        }
    }

    public History getHistory() {
        synchronized (getMolPanelLock()) {
            return sketchCanvas.getEditor().getHistory();
        }
    }

    public void setValenceErrorVisible(boolean visible) {
        synchronized (getMolPanelLock()) {
            painterCommon.setValenceErrorVisible(visible);
            super.setValenceErrorVisible(visible);
        }
    }

    public void setMarvinViewVisible(boolean visible) {
        beginHourglass();
        try {
            setMarvinViewVisible(visible, getEditor().getDocument(),
                                 null, null);
        } catch (SecurityException se) {
            // A SecurityException is reported and the view stays unchanged. The hourglass is still
            // ended.
            getErrorDisplay().firewallError(se, null);
            return;
        }
        finally {
            endHourglass();
        }
    }


    public void setBondDraggedAlong(boolean bondDraggedAlong) {
        synchronized (getMolPanelLock()) {
            sketchCanvas.getEditor().setBondDraggedAlong(bondDraggedAlong);
            super.setBondDraggedAlong(bondDraggedAlong);
        }
    }

    /**
     * Returns the reaction support mode of the sketch.
     * @return true if reaction support mode is on
     */
    public boolean getReactionSupport() {
        return getEditor().isReactionSupported();
    }

    /**
     * Sets the reaction support mode of the sketch.
     * @param enabled true enables reaction support mode
     */
    public void setReactionSupport(boolean enabled) {
        synchronized(getMolPanelLock()) {
            MolEditor editor = getEditor();
            boolean oldValue = editor.isReactionSupported();
            Boolean oldVal = new Boolean(oldValue);

            // The property event fires only when the value really changes.
            if(oldValue != enabled) {
                Boolean newVal = new Boolean(enabled);

                editor.setReactionSupported(enabled);
                changeListeners.firePropertyChange(
                                "reactionSupport", oldVal, newVal);
            }
        }
    }

}
