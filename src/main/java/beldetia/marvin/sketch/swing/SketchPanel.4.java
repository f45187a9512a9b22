package beldetia.marvin.sketch.swing;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.AtomPO;
import beldetia.marvin.sketch.BondPO;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.PointedObject;
import beldetia.marvin.sketch.SgroupPO;
import beldetia.marvin.sketch.swing.modules.RadioChooserDialog;
import beldetia.marvin.uif.util.swing.AbstractDialog;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.ErrorDisplay;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.event.ChangeListener;

public class SketchPanel extends MolPanel
    implements           MouseListener,
                         AdjustmentListener,
                         ComponentListener,
                         WindowListener, 
                         ChangeListener {

    public static final ResourceBundle RESOURCES;
    private SketchCanvas sketchCanvas = null;
    private CallbackIface rlogicDialog = null;
    private CallbackIface groupCreationDialogHandler = null;
    private static int COPY_DEFAULT = 1;
    private static int COPY_AS_SMILES = 2;
    
    
    private void doSgroupAction(String key, Object pObj) {
        PointedObject obj = (PointedObject) pObj;
        MolEditor editor = getEditor();
        Molecule mol = editor.getMol();
        Sgroup sgpo = null;
        
        // The Sgroup is resolved in order of growing precedence: the editor's current SgroupPO,
        // then the group of a pointed bond or atom. A pointed SgroupAtom or SgroupPO then
        // overrides any earlier match.
        if (obj != null) {
            SgroupPO tmp = editor.getSgroupPO();
            if (tmp != null) {
                sgpo = tmp.getSgroup();
            }
            if (tmp == null && obj instanceof BondPO) {
                BondPO tmpObj = (BondPO) obj;
                tmp = editor.getSgroupPOfor(tmpObj);
                sgpo = tmp.getSgroup();
            }
            if (tmp == null && obj instanceof AtomPO) {
                sgpo = getMol().findSgroupOf(((AtomPO) obj).getAtom());
            }
            if (obj instanceof AtomPO) {
                MolAtom atom = ((AtomPO) obj).getAtom(); 
                if (atom instanceof SgroupAtom) {
                    sgpo = ((SgroupAtom) atom).getSgroup();
                }
            } else if (obj instanceof SgroupPO) {
                sgpo = ((SgroupPO) obj).getSgroup();
            }
        }

        if (sgpo != null) {
            int index = mol.indexOf(sgpo);
            if (key.equals("contractSgroup")) {
                editor.edit(17, index);
            } else if (key.equals("expandSgroup")) {
                editor.edit(18, index);
            } else if (key.equals("ungroupSgroup")) {
                editor.edit(19, index);
            } else if (key.equals("removeSgroup")) {
                editor.edit(20, index);
            } else if (key.equals("editSgroup")) {
                openEditGroup(sgpo);
            }
        } else {
            // With no resolved group, ungrouping works on the current selection if there is one.
            // Expanding maps to edit 23 and every other key to edit 22.
            if (key.equals("ungroupSgroup")) {
                if (editor.hasSelection()) {
                    mol = editor.getMolSelection();
                }
                editor.edit(24);
                String inFormat = mol.getInputFormat();
                // After ungrouping, a molecule read as a peptide format is relabelled "mrv", so
                // its input format no longer claims the peptide form.
                if (inFormat != null && inFormat.startsWith("peptide")) {
                    mol.setInputFormat("mrv");
                }
            } else {
                editor.edit("expandSgroup".equals(key) ? 23 : 22);
            }
        }
        
        // Every branch ends with the same refresh, so menus, canvas, scrollbars and fit reflect
        // the edit whether or not a group was found.
        updateSketcherMenus();
        sketchCanvas.repaint();
        setScrollbars();
        mbuttonfit();
    }
    
    public void openEditGroup(Sgroup sgroup) {
        beginHourglass();
        try{
            CallbackIface handler = groupCreationDialogHandler;
            // The dialog handler is loaded once and cached; setSketchPanel is sent only on that
            // first load.
            if (handler == null) {
                handler = (CallbackIface) MarvinModule.load("sketch.swing.GroupCreationDialog", this);
                handler.callback("setSketchPanel", this);
                groupCreationDialogHandler = handler;
            }
            // For a type 10 group the parent group is edited instead, and nothing opens when there
            // is no parent.
            if (sgroup.getType() == 10) {
                Sgroup parent = sgroup.getParentSgroup();
                if (parent != null) {
                    handler.callback("edit", sgroup.getParentSgroup());
                }
            } else {
                handler.callback("edit", sgroup);
            }
        } catch (SecurityException ex) {
            getErrorDisplay().firewallError(ex, null);
        } finally {
            endHourglass();
        }
    }
    
    
    public void doAttachData(Object obj) {
        Object dataSgroupObj = getEditor().getDataSgroupObject(obj);
        // Action 12 applies only when obj is the selection document itself and it has no data
        // group yet; every other case uses 32.
        createAttachData(null, dataSgroupObj, 
                obj == getEditor().getSelectionDocument() && dataSgroupObj == null ? 12 : 32);
    }
    

    private void createAttachData(DataSgroup sgroup, Object obj, int action) {
        AttachDataDialog dialog = null;
        try {
            DialogFactory factory = (DialogFactory) MarvinModule.load("beldetia.marvin.sketch.swing.modules.attachdatadialog.AttachDataDialogFactoryImpl", this);
            
            if (factory != null) {
                factory.setSketchPanel(this);
                dialog = (AttachDataDialog)factory.createDialog();
            }
        } catch (SecurityException ex) {
            getErrorDisplay().firewallError(ex, null);
        }
        // If loading the factory failed or it returned null, dialog stays null and no dialog
        // opens.
        if (dialog != null) {
            dialog.setDataSgroup(sgroup);
            dialog.setSelection(obj);
            dialog.setEditorAction(action);
            dialog.open();
        }
    }
    
    public void doEditData() {
        DataSgroup dsgroup = getEditor().getDataSgroupObject();
        doEditData(dsgroup);
    }
    
    public void doEditData(DataSgroup dSGroup) {
        createAttachData(dSGroup, null, 13);
    }

    public void doDeleteData() {
        DataSgroup dsgroup = getEditor().getDataSgroupObject();
        doDeleteData(dsgroup);
    }
    
    /**
     * A null group is ignored. Deletion reuses edit code 19, the same code that ungroupSgroup
     * sends.
     */
    public void doDeleteData(DataSgroup dsgroup) {
        if (dsgroup != null) {
            MolEditor medit = getEditor();
            int sgind = medit.getMol().indexOf(dsgroup);
            medit.edit(19, sgind);
            updateSketcherMenus();
            sketchCanvas.repaint();
        }
    }
    
    
    public void doFormat() {
        MObject[] selection = null;
        SelectionMolecule molSelection = null;
        // With a selection, the dialogs get the selected objects and the selection molecule.
        // Without one, all objects are passed and molSelection stays null.
        if (getEditor().hasSelection()) {
            selection = getEditor().getSelectedMObjects();
            molSelection = getEditor().getSelectionMolecule();
        } else {
            // selection list should contain all MObjects on the panel
            selection = getEditor().getMObjects();
        }
        assert selection != null;
        // An empty object array goes to the molecule dialog, whose argument is null when nothing
        // is selected.
        if (selection.length == 0) {
            showFormatMoleculeDialog(molSelection);
        } else {
            // if only the selection document is selected
            if (molSelection != null && molSelection.isEmpty()) {
                getCanvas().showObjectPropertiesDialog(selection);
            } else {
                showFormatDialog(molSelection, selection);
            }
        }
    }
    
    private void showFormatDialog(Object mol, MObject[] mobjects){
        beginHourglass();
        try {
            CallbackIface formatDialog = (CallbackIface) MarvinModule.load("sketch.swing.FormatDialog", this);
            if (formatDialog != null) {
                formatDialog.callback("setSketchPanel", this);
                formatDialog.callback("setMObjects", mobjects);
                formatDialog.callback("setMolecule", mol);
                formatDialog.callback("show", null);
            }
            repaint();
        } catch (SecurityException ex) {
            getErrorDisplay().firewallError(ex, null);
        } finally {
            endHourglass();
        }    
    }
    
    public void doFormatMolecule(){
        showFormatMoleculeDialog(getEditor().hasSelection() ? getEditor().getSelectionMolecule() : null);
    }
    
    public void showFormatMoleculeDialog(Object mol) {
        beginHourglass();
        try {
            CallbackIface formatMoleculeDialog = (CallbackIface) MarvinModule.load("sketch.swing.FormatMoleculeDialog", this);
            formatMoleculeDialog.callback("setSketchPanel", this);
            formatMoleculeDialog.callback("setMolecule", mol);
            formatMoleculeDialog.callback("show", null);
            repaint();
        } catch (SecurityException ex) {
            getErrorDisplay().firewallError(ex, null);
        } finally {
            endHourglass();
        }    
    }
    
    public void showAtomPropertyEditorDialog(MolAtom atom){
        try {
            CallbackIface atomPropertyEditorDialog = (CallbackIface) MarvinModule.load("sketch.swing.AtomPropertyEditorDialog", this);
            if (atomPropertyEditorDialog != null) {
                atomPropertyEditorDialog.callback("setSketchPanel", this);
                atomPropertyEditorDialog.callback("setAtom", atom);
                atomPropertyEditorDialog.callback("show", null);
                repaint();
            }
        } catch (SecurityException ex) {
            getErrorDisplay().firewallError(ex, null);
        } 
    }
    
    
    public void doMapAtoms(int operator) {
        beginHourglass();
        try {
             sketchCanvas.mapAtoms(operator);
             fireChangeEvent();
        } catch (SecurityException ex) {
            getErrorDisplay().firewallError(ex, null);
        } finally {
            endHourglass();
        }
    }
    
    public void doUnmapAtoms() {
        beginHourglass();
        try {
             sketchCanvas.unmapAtoms();
             fireChangeEvent();
        } catch (SecurityException ex) {
            getErrorDisplay().firewallError(ex, null);
        } finally {
            endHourglass();
        }
    }

    public void doAbsc() {
        getEditor().edit(13, true);
        updateControls();
    }

    public void doDelabsc() {
        getEditor().edit(13, false);
        updateControls();
    }
    
    
    
    public void doRlogic() {
        MolEditor editor = getEditor();
        beginHourglass();
        CallbackIface handler;
        try {
            // The RlogicDialog handler is created once and reused. A SecurityException returns
            // early, so an unset handler is never used.
            handler = rlogicDialog;
            if (handler == null) {
                handler = (CallbackIface) MarvinModule.load("sketch.swing.RlogicDialog", this);
                handler.callback("setSketchPanel", this);
                rlogicDialog = handler;
            }
           
        } catch (SecurityException ex) {
            getErrorDisplay().firewallError(ex, null);
            return;
        } finally {
            endHourglass();
        }
        // Showing happens after the finally block, so the hourglass is already cleared while the
        // dialog is up.
        handler.callback("show", editor.getMol());
    }
    

    public void doOpenMView(){
        setMarvinViewVisible(false);
    }

    public void doOpenMView3D(){
        setMarvinViewVisible(true);
    }

    public void doOpenMSpace(){
        try {
            openMSpace();
        }catch(Throwable t){
            getErrorDisplay().error("Error opening MarvinSpace", t);
        }
    }

    
    // other Actions
    
    /**
     * Document settings
     */
    public void doDocumentSettings() {
        MolEditor editor = getEditor();
        beginHourglass();
        try {
            CallbackIface documentSettings = (CallbackIface) MarvinModule.load("sketch.swing.DocumentSettings", this);
            if (documentSettings != null) {
                documentSettings.callback("setDocument", editor.getDocument());
                documentSettings.callback("setSketchPanel", this);
                documentSettings.callback("setSketchCanvas", sketchCanvas);
                documentSettings.callback("show", null);
            }
        } catch (SecurityException ex) {
            getErrorDisplay().firewallError(ex, null);
        } finally {
            endHourglass();
        }
    }
    
    public void doFitPageWidth() {
        fitPageWidth();
    }

    public void doFitPageHeight() {
        fitPageHeight();
    }

    public void doFitPage() {
        fitPage(getEditor().getDocument().getPageSettings());
    }
    
    public void doPreviousPage() {
        previousPage(getEditor().getDocument().getPageSettings());
    }

    public void doNextPage() {
        nextPage(getEditor().getDocument().getPageSettings());
    }

    public void doFirstPage() {
        firstPage(getEditor().getDocument().getPageSettings());
    }

    public void doLastPage() {
        lastPage(getEditor().getDocument().getPageSettings());
    }
    
    /**
     * Opens the go-to-page dialog
     */
    public void doGoToPageFromMenu() {
        MolEditor editor = getEditor();
        beginHourglass();
        CallbackIface iface;
        try {
            iface = (CallbackIface) MarvinModule.load("common.swing.IntegerDialog", this);
            if (iface != null) {
                iface.callback("setDocument", editor.getDocument());
                iface.callback("setSketchPanel", this);
                iface.callback("setSketchCanvas", sketchCanvas);
            }
        } catch (SecurityException ex) {
            getErrorDisplay().firewallError(ex, null);
            return;
        } finally {
            endHourglass();
        }
        // As in doRlogic, the dialog is shown only after the hourglass has ended.
        iface.callback("show", null);
    }

    public void doFit() {
        beginHourglass();
        CallbackIface iface;
        try {
            iface = (CallbackIface) MarvinModule.load("common.swing.Fit", this);
            if (iface != null) {
                iface.callback("setSketchPanel", this);
            }
        } catch (SecurityException ex) {
            getErrorDisplay().firewallError(ex, null);
            return;
        } finally {
            endHourglass();
        }
        iface.callback("show", null);
    }
    
    public void doSetDetachMode(boolean flag) {
        // All mode changes run under the panel lock. The parent is revalidated and the applet menu
        // bar repainted before setDetached0 applies the new state.
        synchronized (getMolPanelLock()) {
            setWinmode(flag);
            setButtonmode(flag);
            Container sketchContainer = getParent();
            if (sketchContainer != null) {                
                sketchContainer.validate();
            }
            if (applet != null) {
                JMenuBar menuBar = applet.getJMenuBar();
                if (menuBar != null) {
                    menuBar.repaint();
                }
            }
            setDetached0(flag);
        }
    }
    
    public void doSetToolbarVisible(boolean flag) {
        setToolbarVisible(flag);
    }
    
    //to modify selection structure
    
    public boolean isSelectionTransformModeEnabled(int mode) {
            
        // Every mode, including -1, is disabled when nothing is selected.
        int selpoints;
        if (!getEditor().hasSelection()) {
            return false;
        }
        
        selpoints = getEditor().getSelectedPointCount();
        // Mode 0 needs at least one selected point; querying it also calls pntAB(true) on the
        // editor. Modes 1 and 2 need at least two points plus the matching editor capability.
        if (mode == 0) {
            getEditor().pntAB(true);
            return (selpoints > 0);
        } else if (mode == 1) {
            return (selpoints > 1 && getEditor().canTransformStructure());
        } else if (mode == 2) {
            return (selpoints > 1 && getEditor().can3DRotateStructure());
        } else if (mode == -1) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Maps editor move modes 1, 2, 3 to transform modes 0, 1, 2. Any other move mode gives -1.
     * doSetSelectionMove applies the inverse mapping.
     */
    public int getSelectionTransformMode() {
        if (getEditor().getMoveMode() == 1) {
            return 0;
        } else if (getEditor().getMoveMode() == 2) {
            return 1;
        } else if (getEditor().getMoveMode() == 3) {
            return 2;
        } else {
            return -1;
        }        
    }
    

    /**
     * Unknown modes return without touching the editor. The second setMoveMode argument is true
     * for every mode except the plain move mode 0.
     */
    public void doSetSelectionMove(int mode) {
        int moveMode;
        if (mode == 0) {
            moveMode = 1;
        } else if (mode == 1) {
            moveMode = 2;
        } else if (mode == 2) {
            moveMode = 3;
        } else if (mode == -1) {
            moveMode = 0;
        } else {
            return;
        }
        backToSketching(false);
        getEditor().setMoveMode(moveMode, moveMode != 0);
        sketchCanvas.repaint();
        fireChangeEvent(new SketchChangeEvent(this, 4));
    }


    /**
     * Any 3D rotation mode requires selection transform mode 2 to be enabled. Mode 5 also needs at
     * least two selected points and group rotation support.
     */
    public boolean isRotation3DTransformModeEnabled(int mode) {
        if (!isSelectionTransformModeEnabled(2)) {
            return false;
        } else if (mode == 5) {
            return (getEditor().getSelectedPointCount() > 1 && getEditor().can3DRotateGroup());
        } else {
            return true;
        }
    }
    
    /**
     * Rotation modes 0 to 5 are returned unchanged; any other editor value gives -1.
     */
    public int getRotation3DTransformMode() {
        if (getEditor().get3DRotationMode() == 0) {
            return 0;
        } else if (getEditor().get3DRotationMode() == 1) {
            return 1;
        } else if (getEditor().get3DRotationMode() == 2) {
            return 2;
        } else if (getEditor().get3DRotationMode() == 3) {
            return 3;
        } else if (getEditor().get3DRotationMode() == 4) {
            return 4;
        } else if (getEditor().get3DRotationMode() == 5) {
            return 5;
        } else {
            return -1;
        }
    }
    
    public void doSetSelection3DRotationMode(int mode) {
        int rotationMode;
        if (!isRotation3DTransformModeEnabled(mode)) {
            return;
            
        } else if (mode == 0) {
            rotationMode = 0;
            // Mode 0 reports how many joining atoms the selection has, which tells the user
            // whether an axis is already defined.
            int cnt = getEditor().getSelectedStructureJoinAtoms().size();
            showAxisChooserModeInformation(cnt);

        } else if (mode == 1) {
            rotationMode = 1;
            
        } else if (mode == 2) {
            rotationMode = 2;
            
        } else if (mode == 3) {
            rotationMode = 3;
            
        } else if (mode == 4) {
            rotationMode = 4;
            
        } else if (mode == 5) {
            // mode is reused for the result of setRotationAxisPoint. When that result is -1, the
            // user picks an axis option; a cancel or a missing parent window yields -1 and turns
            // rotation off.
            mode = getEditor().setRotationAxisPoint();
            if (mode == -1) {
                rotationMode = showAxisChooserDialog();
            } else {
                rotationMode = 5;
            }
            
        } else if (mode == -1) {
            rotationMode = -1;
        } else {
            return;
        }

        backToSketching(false);
        // An active rotation puts the editor in move mode 3; rotationMode -1 returns it to move
        // mode 0 and clears the rotation flag.
        getEditor().setMoveMode(rotationMode != -1 ? 3 : 0, rotationMode != -1);
        getEditor().set3DRotationMode(rotationMode, rotationMode != -1);
        sketchCanvas.repaint();
        fireChangeEvent(new SketchChangeEvent(this, 6));
    }

    
    // Transform
    
    public void invertSelection(boolean absCenter) {
        if (absCenter) {
            // The prompt is shown before the edit so the user knows to pick the inversion center.
            JOptionPane.showMessageDialog(this, "Please select the center of the inversion.");
        }
        getEditor().edit(14, absCenter);
        sketchCanvas.repaint();
        updateControls();
    }
    
    private void showAxisChooserModeInformation(int cnt) {
        String s = null;
        // Counts above two show no message.
        if (cnt == 0) {
            s = "There is no joining atom in the selected part, therefor no axis is defined for the rotation.\nPlease define axis by selecting two atoms!";
        } else if (cnt == 1) {
            s = "There is one joining atom in the selected part, this is going to be the first point of the axis of the rotation.\nPlease define the second point of the axis by selecting an atom!";
        } else if (cnt == 2) {
            s = "There are two joining atoms in the selected part, these are going to be the axis of the rotation.\nPlease start the rotation!";
        }
        if (s != null) {
            JOptionPane.showMessageDialog(this, s);
        }
    }
    
    // returns the index of the chosen axis option, or -1 if there is no parent window or the dialog was canceled
    private int showAxisChooserDialog() {
        String message = RESOURCES.getString("rotate.axischooser.message");
        String title = RESOURCES.getString("rotate.axischooser.title");
        int[] valueArray = { 0, 1, 2, 3, 4 };
        List nameList = new ArrayList();
        for (int i = 0; i < valueArray.length; i++) {
            // add(index, element) needs valueArray to hold 0, 1, 2, … in order; any gap or
            // reordering makes the list insert out of range and throw.
            nameList.add(valueArray[i], RESOURCES.getString("rotate.axischooser.optionName." + valueArray[i]));
        }
        AbstractDialog dialog = null;
        // A parent dialog is preferred over a parent frame as the owner. With neither, no dialog
        // is shown and -1 is returned.
        if (getParentDialog() != null) {
            dialog = new RadioChooserDialog(message, nameList, getParentDialog(), title, true);
        } else if (getParentFrame() != null) {
            dialog = new RadioChooserDialog(message, nameList, getParentFrame(), title, true);
        }
        if (dialog != null) {
            dialog.open();
            if (!dialog.isCanceled()) {
                int selectedIndex = ((RadioChooserDialog) dialog).getSelectedIndex();
                return selectedIndex;
            }
        }
        return -1;
    }

    
    // Source and clipboard operations
    
    public void doSource() {
        doSource(false);
    }

    public void doSourcename() {
        doSource(true);
    }
    
    /**
     * Shows the source of the document
     */
    private void doSource(boolean resetNames) {
        MolEditor editor = getEditor();
        beginHourglass();
        try {
            editSource(editor.getDocument(), 0, editor.getPainter(), resetNames);
        } catch (SecurityException ex) {
            getErrorDisplay().firewallError(ex, null);
        } finally {
            endHourglass();
        }
    }

    public void doCopy() {
        beginHourglass();
        try {
            // Clipboard operation codes used here: 0 pastes, COPY_DEFAULT is 1, COPY_AS_SMILES is
            // 2, and copy-as uses 4.
            clipboardOp(COPY_DEFAULT);
        } catch (SecurityException ex) {
            getErrorDisplay().firewallError(ex, null);
        } finally {
            endHourglass();
        }
    }

    public void doCopySMILES() {
        beginHourglass();
        try {
            clipboardOp(COPY_AS_SMILES);
        } catch (SecurityException ex) {
            getErrorDisplay().firewallError(ex, null);
        } finally {
            endHourglass();
        }
    }

    public void doCopyAs() {
        beginHourglass();
        try {
            clipboardOp(4);
        } catch (SecurityException ex) {
            getErrorDisplay().firewallError(ex, null);
        } finally {
            endHourglass();
        }
    }

    public void doPaste() {
        beginHourglass();
        try {
            MolEditor editor = getEditor();
            boolean doScale = false;
            
            // Whether to rescale is decided before the paste, because afterwards the molecule is
            // no longer empty. With no editor, doScale stays false, so the editor is never
            // dereferenced below.
            if (editor != null) {
                doScale = editor.getMol() == null;
                if (!doScale) {
                    doScale = editor.getMol().isEmpty();
                }
            }
            clipboardOp(0);
            if (doScale) {
                // The 28.0 bounds are compared against the current canvas size, and autoScale runs
                // only when the pasted content is wider or taller than the canvas.
                Rectangle delimiterBounds = editor.getPainter().getBoundsFor(editor.getDocument(), 28.0);
                Dimension d = sketchCanvas.getSize();
                if (delimiterBounds.width > d.width || delimiterBounds.height > d.height) {
                    autoScale();
                }                    
            }
        } catch (SecurityException ex) {
            getErrorDisplay().firewallError(ex, null);
        } finally {
            endHourglass();
        }
    }

    
    // Menu item operations
    
    public void doAromatize(boolean aromatic) {
        beginHourglass();
        try {
            if (aromatic) {
                sketchCanvas.aromatize(getUserSettings().getAromatizeMethod());
            } else {
                sketchCanvas.dearomatize();
            }
        } catch (SecurityException ex) {
            getErrorDisplay().firewallError(ex, null);
        } finally {
            endHourglass();
        }
    }

    public void doRegenBonds() {
        regenBonds(0);
    }
    
    public void doHydrogenize(boolean add) {
        beginHourglass();
        try {
            sketchCanvas.hydrogenize(11, add);
        } catch (SecurityException ex) {
            getErrorDisplay().firewallError(ex, null);
        } finally {
            endHourglass();
        }
    }

    public void doClean(int mode) {
        cleanActionPerformed(mode, 0);
    }
    
    /**
     * The two-argument clean calls pass 2 for 2D and 3 for 3D as the mode.
     */
    public void clean2D() {
        cleanActionPerformed(2, 0);
    }
    
    public void clean3D() {
        cleanActionPerformed(3, 0);
    }

    public void doClean2dWedgeBonds() {
        clean2dWedgeBonds(0, getMol());
    }
    
    protected void showConformers(int mode, Molecule mol) {
        try {
            // The class arrays and argument arrays must match position by position: the mode,
            // molecule, this panel and error display.
            MarvinModule viewConformers = (MarvinModule) MarvinModule.load("view.swing.ShowConformers", 
                    new Class[]{Integer.TYPE, Molecule.class, MolPanel.class, ErrorDisplay.class}, 
                    new Object[]{ Integer.valueOf(mode), mol, this, errorDisplay }, this);
            viewConformers.modfunc(null);
        } catch (ClassNotFoundException ex) {
            errorDisplay.error(ex);
        } catch (NoSuchMethodException ex) {
            errorDisplay.error(ex);
        } catch (InstantiationException ex) {
            errorDisplay.error(ex);
        }  catch (IllegalAccessException ex) {
            errorDisplay.error(ex);
        } catch (InvocationTargetException ex) {
            errorDisplay.error(ex);
        }
    }

    
}
