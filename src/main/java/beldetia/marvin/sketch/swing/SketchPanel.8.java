package beldetia.marvin.sketch.swing;

import cb.aloe.swing.tools.DockPane;
import beldetia.license.LicenseManagerGUI;
import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.AtomPO;
import beldetia.marvin.sketch.BondPO;
import beldetia.marvin.sketch.MObjectPO;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.PointedObject;
import beldetia.marvin.sketch.RectangleSelectSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.templates.TemplateHandler;
import beldetia.marvin.uif.aloe.AloeDockHandler;
import beldetia.marvin.uif.module.ConfigurationException;
import beldetia.marvin.uif.module.GUIModule;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MNameTextBox;
import beldetia.struc.graphics.MPolyline;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;

import javax.swing.JDialog;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

/**
 * A comprehensive sketch editor in the upper layer of the MarvinBeans 
 * family. This class comprises all the pieces required to make up a full 
 * chemical editor component.
 */
public class SketchPanel extends MolPanel implements MouseListener, AdjustmentListener,
        ComponentListener, WindowListener, ChangeListener {

    /**
     * Instance counters for debugging; live is decremented in finalize(), so it drops only when
     * the garbage collector finalizes an instance.
     */
    private static long total = 0L;
    private static long live = 0L;

    private SketchCanvas sketchCanvas = null; // focusable

    private DockPane dockPane = null;

    private transient Object abbrevGroupLock = new Object();

    private boolean hasmenubar = true;

    private boolean hasStatusBar = false;

    private MolPainter mpainter = null;

    private TemplateHandler templateHandler;

    private JMenuBar currentSketcherMenuBar = null;

    private PeriodicSystemDialog periodicSystemDialog;

    private JScrollBar hscrollbar;

    private JScrollBar vscrollbar;

    private JRootPane rootPane;

    private transient DnD sketchDnD = null;

    private CallbackIface rlogicDialog = null;

    private CallbackIface groupCreationDialogHandler = null;

    private SketchGUIModule guiModule;

    private SketchMode lastSelectSM;

    private boolean personalizationEnabled = true;

    private AloeDockHandler dockHandler;

    private String configurationURL = null;

    private String shortcutURL = null;

    private boolean closeEnabled = true;

    private String customizationDirectory;

    private boolean transferButtonVisible;

    private boolean toolbarFloatable = true;

    private Object saveLock = new Object();

    private void initTransient() {
        abbrevGroupLock = new Object();
    }

    @SuppressWarnings("static-access")
    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {

        // Order matters here: defaultReadObject restores the non-transient fields first, and
        // initTransient then recreates abbrevGroupLock, which comes back null after
        // deserialization.
        in.defaultReadObject();
        initTransient();
        // sketchDnD is transient; it is cleared explicitly so getDnD() below starts from no
        // handler.
        sketchDnD = null;
        // DnD re-initialization
        getDnD();
        // Abbreviations re-initialization
        initAbbrevGroups();
        // Template re-initialization
        initUserTemplates();

        // These dialog handlers are serialized with the panel and are reopened against the
        // restored canvas molecule.
        if (rlogicDialog != null) {
            rlogicDialog.callback("show", sketchCanvas.getMol());
        }
        if (groupCreationDialogHandler != null) {
            groupCreationDialogHandler.callback("show", sketchCanvas.getMol());
        }
        // The periodic table dialog is reopened only if it is restored and was marked visible.
        if (periodicSystemDialog != null && isPeriodicSystemVisible()) {
            periodicSystemDialog.open();
        }
    }

    /**
     * Returns the number of (debug) instantiated SketchPanel objects
     * since the JVM has started.
     * This method may return a monotonously non-decreasing count only if the
     * global debug flag (MolPanel.getDebug()) is on.
     */
    public static long getTotalInstanceNumber() {
        return total;
    }

    /**
     * Returns the number of currently live (debug) SketchPanel objects.
     * This method may return a non-negative count only if the
     * global debug flag (MolPanel.getDebug()) is on.
     * @see #getTotalInstanceNumber()
     */
    public static long getLiveInstanceNumber() {
        return live;
    }

    // This method should be used with getDebug()
    protected void finalize() throws Throwable {
        --live;
        if (getDebug() != 0)
            System.err.println("SketchPanel#" + hashCode() + " died");
        super.finalize();
    }

    /**
     * Scaling is relative: the current scale is multiplied by the width fit factor. The cell
     * position is read before and after rescaling; the y scroll equals the shift caused by the
     * zoom (cell y 100 before, 150 after gives 50), so the page keeps its vertical place while x
     * puts the cell 2 pixels from the left edge.
     */
    private void fitPageWidth() {
        // Scrolling to the selected page
        MolEditor me = getEditor();
        DPoint3 pos = me.getSelectedMultipageCell();
        double sf = me.getWidthFitScale(sketchCanvas.getSize());
        setScale(getScale() * sf);
        DPoint3 newPos = me.getSelectedMultipageCell();
        scroll((int) Math.ceil(newPos.x - 2), (int) Math.ceil(newPos.y - pos.y));
    }

    /**
     * Same as fitPageWidth with the axes swapped: the x shift from rescaling is kept and the cell
     * is placed 2 pixels from the top.
     */
    private void fitPageHeight() {
        // Scrolling to the selected page
        MolEditor me = getEditor();
        DPoint3 pos = me.getSelectedMultipageCell();
        double sf = me.getHeightFitScale(sketchCanvas.getSize());
        setScale(getScale() * sf);
        DPoint3 newPos = me.getSelectedMultipageCell();
        scroll((int) Math.ceil(newPos.x - pos.x), (int) Math.ceil(newPos.y - 2));
    }

    /**
     * Centers the selected page on the sketchCanvas.
     */
    public void centraliseSelectedPage(PageSettings ps) {
        MolEditor me = getEditor();

        // Keep the selected page after scrolling.
        int selected = ps.getSelectedPage();
        Dimension cps = sketchCanvas.getSize();

        // Scrolling to center the page
        ps.setSelectedPage(selected);

        DPoint3 newPos = me.getSelectedMultipageCell();
        Dimension cpsNew = me.getMultipageCellBounds();

        // The centring offset uses integer division on the Dimension widths before subtracting.
        // For example, an 800 px canvas, a 600 px cell and a cell x of 350 give 350 - 100 = 250. A
        // cell larger than the canvas gives a negative offset.
        scroll((int) Math.ceil(newPos.x - (cps.width - cpsNew.width) / 2),
               (int) Math.ceil(newPos.y - (cps.height - cpsNew.height) / 2));
    }

    private void fitPage(PageSettings ps) {
        MolEditor me = getEditor();

        // Keep the selected page after scrolling.
        int selected = ps.getSelectedPage();
        Dimension cps = sketchCanvas.getSize();

        //Scaling
        double hsf = me.getHeightFitScale(cps);
        double wsf = me.getWidthFitScale(cps);

        // The smaller factor is used so the whole page fits both ways. The axis that did not limit
        // the scale is centred, and the limiting axis is aligned 2 pixels from its edge.
        double sf = Math.min(hsf, wsf);

        setScale(getScale() * sf);

        // Scrolling to center the page
        ps.setSelectedPage(selected);

        DPoint3 newPos = me.getSelectedMultipageCell();
        Dimension cpsNew = me.getMultipageCellBounds();

        // Exact comparison: when both factors are equal, the height branch is taken.
        if (sf == hsf) {
            // Screen center to the x axis.
            scroll((int) Math.ceil(newPos.x - (cps.width - cpsNew.width) / 2),
                   (int) Math.ceil(newPos.y - 2));
        } else {
            // Screen center to the y axis.
            scroll((int) Math.ceil(newPos.x - 2),
                   (int) Math.ceil(newPos.y - (cps.height - cpsNew.height) / 2));
        }
    }

    private void previousPage(PageSettings ps) {
        int pn = ps.getSelectedPage();

        // Clamped to page 0, so going back from the first page stays there.
        if (--pn >= 0) {
            ps.setSelectedPage(pn);
        } else {
            ps.setSelectedPage(0);
        }
        updatePage(ps);
    }

    private void nextPage(PageSettings ps) {
        int pn = ps.getSelectedPage();
        // Pages are indexed 0 to columns*rows-1; a 3x2 grid gives last = 5, and going past it
        // stays on the last page.
        int last = ps.getColumnCount() * ps.getRowCount() - 1;

        if (++pn <= last) {
            ps.setSelectedPage(pn);
        } else {
            ps.setSelectedPage(last);
        }
        updatePage(ps);
    }

    private void firstPage(PageSettings ps) {
        ps.setSelectedPage(0);
        updatePage(ps);
    }

    private void lastPage(PageSettings ps) {
        ps.setSelectedPage(ps.getColumnCount() * ps.getRowCount() - 1);
        updatePage(ps);
    }

    private void updatePage(PageSettings ps) {
        centraliseSelectedPage(ps);
        sketchCanvas.repaint();

        if (hasStatusBar) {
            getStatusBar().update();
        }
    }
    
    public void doGoToPage(){
    	PageSettings ps =getEditor().getDocument().getPageSettings();
    	int pn = 0;
    	try {   		    		
            // The status bar field is 1-based. Non-numeric text, including text with spaces,
            // leaves pn at 0, which fails the range check below.
            pn = Integer.valueOf(getStatusBar().getSelectedPageField().getText());
        } catch (NumberFormatException ignore) {};

        // An out-of-range number shows an error and keeps the current selection, but the current
        // page is still re-centred.
        if (pn > 0 && pn <= ps.getColumnCount() * ps.getRowCount()) {
        	ps.setSelectedPage(pn-1);
        }
        else PagesActions.showErrorMessageDialog(sketchCanvas);
        	    				        
        updatePage(ps);
    }

    /**
     * Creates a multicenter from the current selection.
     */
    public void doAddMulticenter() {
        MolEditor me = getEditor();
        if (me != null) {
            me.createMulticenter();
        }
        doSetSelectionMove(-1);
        sketchCanvas.repaint();
        fireChangeEvent();        
    }

    /**
     * Adds a Markush bond to the current structure.
     */
    public void doCreateMarkush() {
        MolEditor me = getEditor();
        if (me != null) {
            me.addMarkushBond();
        }
        sketchCanvas.repaint();
    }

    public void updatePagesMenu() {
        fireChangeEvent(new SketchChangeEvent(this, 1));        
    }

    /**
     * Starts printing the current document.
     */
    public void startPrint() {
        CallbackIface printHandler = (CallbackIface) MarvinModule.load("common.swing.Print", this);
        if (printHandler != null) {
          printHandler.callback("setAtomSize", getUserSettings().getAtomSize());
          printHandler.callback("setBondSpacing", new Double(getBondSpacing()));
          printHandler.callback("setDispopts", new Integer(painterCommon.getDispopts()));
          printHandler.callback("setDocument", getEditor().getDocument());
          endHourglass();

          printHandler.callback("print", this);
        }
    }

    /**
     * Fits the current fragment or active document page (as defined by pagemode argument) to 
     * the current canvas visual bounds. The chemical data (parameter graphs and index) is used 
     * only when fitSelection parameter is set to <code>false</code>.
     * @param fitSelection true: fits selection to display, false: uses graphs argument,
     * @param graphs 
     * @param pagemode the page mode passed to the painter
     */
    public void fitFragment(boolean fitSelection, MoleculeGraph[] graphs, int pagemode) {
        
        MolEditor me = getEditor();
        // oldscale is captured before the painter refits, because the painter changes its own
        // scale.
        double oldscale = me.getPainter().getScale();
        Dimension size = sketchCanvas.getSize();
        
        if (me != null) {
            Rectangle rect;
            if (fitSelection) {
                MoleculeGraph sel = me.getSelectionMolecule();
                // An empty selection leaves scale and scroll unchanged.
                if (sel.isEmpty()) {
                    return;
                }
                graphs = new MoleculeGraph[]{sel};
                rect = me.getPainter().fitFragment(fitSelection, graphs, pagemode, size);
                double newscale = me.getPainter().getScale();
                // The panel scale follows the painter's change by ratio. For example, a painter
                // scale going from 20 to 30 turns a panel scale of 1.0 into 1.5.
                setScale(newscale / oldscale * getScale());
            } else {
                rect = me.getPainter().fitFragment(fitSelection, graphs, pagemode, size);
                double newscale = me.getPainter().getScale();
                setScale(newscale / oldscale * getScale());
            }
            
            scroll(rect.x, rect.y);   
        }
    }
    
    public SketchMode createSM(Molecule molecule) {
        final SketchMode ret = getEditor().createSM(molecule, true, this);
        setSketchMode(ret, false, false, false, true);
        return ret;
    }

    public void setGlobalGUIProperties(MPropertyContainer clone) {
        super.setGlobalGUIProperties(clone);
        if(globalGUIProperties != null) {
        	// The background is stored separately for 2D and 3D cleaning dimensions.
        	if(getCleanDim() == 2) {
	        	userSettings.setSketchMolbg2d(getMolbg());
	        } else {
	        	userSettings.setSketchMolbg3d(getMolbg());
	        }
        }
    }

    boolean hasMenuBar() {
        return hasmenubar;
    }

    public JMenuBar getCurrentMenuBar() {
        // Callers get null whenever the panel was built without a menu bar, even if one was
        // created.
        if (hasmenubar) {
            return currentSketcherMenuBar;
        } else {
            return null;
        }
    }

    public void updateStatusBar() {
        getStatusBar().update();
    }

    private void setCurrentMenubarEnabled(boolean enabled) {
        if (currentSketcherMenuBar == null) {
            return;
        }

        currentSketcherMenuBar.setEnabled(enabled);
        // Lock submenus too.
        for (int i = 0; i < currentSketcherMenuBar.getMenuCount(); i++) {
            currentSketcherMenuBar.getComponent(i).setEnabled(enabled);
        }
    }

    public void setEnabled(boolean b) {
        super.setEnabled(b);
        sketchCanvas.setEnabled(b);
        // The scroll bars may be absent; dockPane, guiModule and templateHandler are expected to
        // exist here.
        if (hscrollbar != null) {
            hscrollbar.setEnabled(b);
        }
        if (vscrollbar != null) {
            vscrollbar.setEnabled(b);
        }
        setCurrentMenubarEnabled(b);
        
        // Each toolbar shown in the dock pane is switched through its controller in the GUI
        // module.
        String names[] = dockPane.getToolBarNames();
        for(int i=0; i<names.length;i++) {
        	guiModule.getToolBarController(names[i]).setEnabled(b);	        	
        }

        templateHandler.setEnabled(b);

        if (hasStatusBar) {
            getStatusBar().setEnabled(b);
        }
    }

    private void updateNameBox() {
        Molecule mol = getMol();
        MDocument doc = mol.getDocument();
        if (doc != null) {
            // Every name text box in the document gets the width of the canvas divided by
            // scale/1.54. For example, a 770 px canvas at scale 15.4 gives 77.
            for (int j = doc.getObjectCount() - 1; j >= 0; --j) {
                if (doc.getObject(j) instanceof MNameTextBox) {
                    ((MNameTextBox) doc.getObject(j)).setPreferredWidth(sketchCanvas.getWidth()
                            / (getEditor().getPainter().getScale() / 1.54));
                }
            }
        }
    }

    public void useRecent(Molecule m) {
        // The molecule itself is moved to the pointer position before a placement mode is created
        // for it.
        m.moveTo(getEditor().getPointerPos());
        final SketchMode ret = getEditor().createSM(m, false, this);
        // If no toolbar button takes the mode, it is set directly on the canvas.
        if (!pressButton(ret, false)) {
            getCanvas().setSketchMode(ret, false);
        }
        requestFocusInWindow();
    }

    private SketchMode getLastSelectSM() {
        // Created lazily as a rectangle selection mode on the current editor.
        if (lastSelectSM == null) {
            lastSelectSM = createDefaultSelectSM();
        }
        return lastSelectSM;
    }

    /**
     * Switches SketchPanel to default selection mode.
     * @see {@link #isFocusOnCanvas()}
     */
    public void useDefaultSelectionMode() {
        // Does nothing until a select mode has been recorded.
        if (lastSelectSM != null) {
            sketchCanvas.setSketchMode(lastSelectSM, true);
        }
    }

    private RectangleSelectSM createDefaultSelectSM() {
        return new RectangleSelectSM(getEditor());
    }

    public void setMClipboardMol(MDocument doc, MolPainter mpainter, String smiles) throws SecurityException {
        userSettings.setProperty("isSketcher", "true", false);
        super.setMClipboardMol(doc, mpainter, smiles);
    }

    /**
     * Shows a modal customization dialog, which enables to alter toolbar
     * and menu settings.
     */
    public void showCustomizeDialog() {
        showConfigurationDialog("showCustomizeDialog");
    }

    JPopupMenu showPopup(MouseEvent me) {
        PointedObject ptObj = getEditor().getObjectForPopup();
        // Reaction arrows get no popup at all, so this check comes before the type dispatch.
        if (ptObj instanceof MObjectPO && isReactionArrow(((MObjectPO) ptObj).getMObject())) {
            return null;
        }
        
        String methodName = null;
        // The popup name is chosen by the pointed object's type. Anything else, including nothing
        // pointed at, falls back to "edit".
        if (ptObj instanceof MObjectPO) {
            methodName = "object";
        } else if (ptObj instanceof AtomPO) {
            methodName = "atom";
        } else if (ptObj instanceof BondPO) {
            methodName = "bond";
        } else {
            methodName = "edit";
        }
        return guiModule.showPopup(methodName, me);
        
    }
    
    private boolean isReactionArrow(MObject p) {
        Molecule mol = getEditor().getMol();
        // An R-group molecule is unwrapped to its root before checking for a reaction.
        if (mol instanceof RgMolecule) {
            mol = ((RgMolecule) mol).getRoot();
        }
        // Identity comparison: only the reaction's own arrow counts, not other polylines.
        return (mol instanceof RxnMolecule) && (p instanceof MPolyline) && (p == ((RxnMolecule) mol).getItsArrow());
    }

    /**
     * Enables/disables personalization (e.g. loading personalization file on startup, etc.)
     * This is enabled by default.
     */
    public void setPersonalizationEnbaled(boolean personalizationEnabled0) {
        boolean old = isPersonalizationEnabled();
        // The stored flag is already combined with read and write permission, so enabling it
        // without both stores false.
        this.personalizationEnabled = personalizationEnabled0 && isWriteEnabled() && isReadEnabled();
        firePropertyChange("personalizationEnabled", old, isPersonalizationEnabled());
    }

    public boolean isPersonalizationEnabled() {
        // Any explicit configuration, shortcut or serialized configuration URL turns
        // personalization off whatever the flag says.
        return personalizationEnabled && isWriteEnabled() && isReadEnabled() && shortcutURL == null 
        && configurationURL == null && serializedConfigurationURL == null;
    }
    
    private boolean isPersonalizationSaveEnabled() {
        // Nothing is saved while component actions are in use, even if personalization is on.
        return isPersonalizationEnabled() && !useComponentActions;
    }

    private void loadPersonalization() {
        // Loading happens at most once per module configuration.
        if (getGUIModule().isConfigurationLoaded()) {
            return;
        }
        try {
            if (isPersonalizationEnabled()) {
                guiModule.setPersonalizationDirectory(customizationDirectory);
                guiModule.loadPersonalisation();
            } else if (configurationURL != null || shortcutURL != null) {
                guiModule.loadPersonalisation(configurationURL, shortcutURL);
            }
        } catch (IOException io) {
        	getErrorDisplay().error("Missing or invalid configuration file!", io);
        }
    }

    private boolean menuChanged;

    private void markMenuDirty() {
        // The flag is written under saveLock so it stays consistent with the check-and-clear in
        // savePersonalisation.
        synchronized (saveLock) {
            menuChanged = true;
        }
    }

    private void savePersonalisation() {
        if (!isPersonalizationSaveEnabled()) {
            return;
        }
        synchronized (saveLock) {
            if (!menuChanged) {
                return;
            }
            try {
                // The flag is cleared before writing, so a failed write is not retried until the
                // menu is marked dirty again.
                menuChanged = false;
                guiModule.writePersonalisation();
            } catch (IOException io) {
            	getErrorDisplay().error("Error saving personalisation!", io);
            }
        }
    }

    private String serializedConfigurationURL = null;

    /**
     * Returns the gui module.
     */
    public synchronized GUIModule getGUIModule() {
        // Lazy creation under the instance lock. A configuration failure is rethrown unchecked, so
        // callers get no null module.
        if (guiModule == null) {
            try {
                guiModule = new SketchGUIModule(this, serializedConfigurationURL);
                guiModule.setToolbarFloatable(toolbarFloatable);
            } catch (ConfigurationException e) {
                throw new RuntimeException("Error loading GUI configuration!", e);
            }
            guiModule.addPropertyChangeListener("guiRegistry", new PropertyChangeListener() {
                public void propertyChange(final PropertyChangeEvent evt) {
                    // The menu bar is replaced on the event dispatch thread, and hasmenubar is
                    // read when the task runs.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            if (hasmenubar) {
                                currentSketcherMenuBar = guiModule.getMenuBar();
                                fireMenuBarChanged(guiModule.getMenuBar());
                            }
                        }
                    });
                }
            });
            updateModuleActionMap();
        }
        return guiModule;
    }

    private boolean useComponentActions = false;

    private void updateModuleActionMap() {
        // Does nothing until both the module and the root pane exist. The module gets the root
        // pane's action map only when component actions are used; otherwise it gets null.
        if (guiModule == null || rootPane == null) {
            return;
        }
        guiModule.setActionMap(useComponentActions ? rootPane.getActionMap() : null);
    }

    public void groupReactionFrags(int xc) {
        getEditor().edit(15, xc);
        sketchCanvas.reset();
    }

    public void groupReactionSplit(int xc) {
        getEditor().edit(23, xc);
        sketchCanvas.reset();
    }

    /**
     * If the current SketchMode doesn't manage keyboard events by itself,
     * keyboard focus can be redirected to the drawing area by this method.
     * @see {@link #useDefaultSelectionMode()}
     */
    public void changeFocus2Canvas() {
        sketchCanvas.requestFocusInWindow();
    }

    /**
     * @return true if the keyboard focus is on the drawing area.
     */
    public boolean isFocusOnCanvas() {
        return sketchCanvas.isFocusOwner();
    }

    private void showConfigurationDialog(String methodName) {
        beginHourglass();
        try {
            CallbackIface dialog = (CallbackIface) MarvinModule.load("sketch.swing.GUIConfigurationDialog", this);
            if (dialog == null) {
                return;
            }
            // While personalization is on, the panel stops listening to dock changes for the
            // duration of the dialog; the listener is re-added in finally.
            if (isPersonalizationEnabled()) {
                getDockHandler().removeChangeListener(this);
            }
            dialog.callback("setComponent", this);
            dialog.callback("setModule", getGUIModule());
            dialog.callback(methodName, null);
            // The menu is always marked dirty after the dialog, so a permitted save always writes.
            markMenuDirty();
            savePersonalisation();
        } catch (SecurityException e) {
            // Security restrictions are reported as a firewall error instead of propagating.
            getErrorDisplay().firewallError(e, null);
        } finally {
            if (isPersonalizationEnabled()) {
                getDockHandler().addChangeListener(this);
            }
            endHourglass();
        }
    }
    
    /**
     * Shows gui and toolbar customize dialog.
     */
    public void showGUIConfigurationDialog() {
        showConfigurationDialog("showGUIConfigurationDialog");
    }
    
    /**
     * Returns true if the close menu item should be enabled. The default is true.
     */
    public boolean isCloseEnabled() {
        return closeEnabled;
    }

    /**
     * Sets if the close menu item should be enabled.
     */
    public void setCloseEnabled(boolean closeEnabled) {
        boolean old = this.closeEnabled;
        this.closeEnabled = closeEnabled;
        firePropertyChange("closeEnabled", old, closeEnabled);
    }
    
    /**
     * Returns true if the transfer button is visible.
     * The default is false.
     */
    public boolean isTransferButtonVisible() {
        return transferButtonVisible;
    }

    /**
     * Sets if the transfer button is visible.
     */
    public void setTransferButtonVisible(boolean transferButtonVisible) {
        boolean old = isTransferButtonVisible();
        this.transferButtonVisible = transferButtonVisible;
        firePropertyChange("transferButtonVisible", old, isTransferButtonVisible());
    }

    public void doLicenses() {
        JDialog infoDialog = LicenseManagerGUI.createDialog(this);
        infoDialog.setVisible(true);
        LicenseManagerGUI.doLicenseCheck(infoDialog);
    }

    public void updateBounds() {
        mpainter.setBoundsFor(getEditor().getMol(), false, false);
    }

    /**
     * Sets if real-time partial structure checking shall be enabled.
     */
    public void setAutoCheckStructure(boolean newValue) {
        userSettings.setAutoCheckStructure(newValue);
    }

    public boolean isAutoCheckStructure() {
        return userSettings.isAutoCheckStructure();
    }
    
    private synchronized AloeDockHandler getDockHandler() {
        // Created once. It takes the guiModule field and hasmenubar as they are at that moment.
        if (dockHandler == null) {
            dockHandler = new AloeDockHandler(null, dockPane, guiModule, hasmenubar);
        }
        return dockHandler;
        
    }
}
