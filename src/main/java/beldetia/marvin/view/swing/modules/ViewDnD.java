package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * Drag-and-drop handler driven by command strings from a DnD object: "init",
 * "dragGestureRecognized", "dragOver", "dragDropEnd" and "drop". Other commands are ignored.
 */
public class ViewDnD implements CallbackIface {

    /**
     * Set by "init"; every other command relies on it.
     */
    private DnD theDnD;

    // members for the dragging source
    private CTransform3D savedTransform = null;
    private Molecule dragMol = null; // reference of molecule being dragged
    /**
     * Equals theDnD only while a drag that started here is in progress. Comparing the two tells
     * local transfers from external ones.
     */
    private DnD dragger = null;

    // dropper is set if the transfered object was dropped on any of them (i.e. we are in a local transfer)
    private DnD dropper = null;

    public ViewDnD() {}

    /**
     *  Implement callback function
     */
    public Object callback(String command, Object infoObj) {

        if (command.equals("init")) {
            theDnD = (DnD)infoObj;

        } else if (command.equals("dragGestureRecognized")) {
            DragGestureEvent evt = (DragGestureEvent)infoObj;
            ViewCanvas vc = getViewCanvas();
            MDocument mdoc = vc.getDocument();
            if (mdoc == null) return null;
            dragMol = (Molecule)mdoc.getMainMoleculeGraph();
            if (dragMol == null) return null;
            Transferable transferable = ClipboardHandler.getTransferableFor(dragMol, null);
            // A molecule with no atoms is never dragged.
            int atomCount = dragMol.getAtomCount();

            // clear dragging variables
            dropper = null;
            dragger = null;

            // if there is something to drag and there is no other reason not to drag
            if ((atomCount > 0) && (vc.callback("canbeDnDdrag", null) != null)) {

                // save values before moving
                savedTransform = (CTransform3D)vc.callback("getSavedTransform", null);

                // do the dragging
                theDnD.log("GESTURE RECOGNIZED, " + atomCount + " atoms selected");
                // Set before startDrag so that dragOver and drop events during this drag are
                // recognized as local.
                dragger = theDnD;
                theDnD.getDragSource().startDrag(
                   evt, DragSource.DefaultCopyDrop,
                   transferable, theDnD);
            }

        } else if (command.equals("dragOver")) {
            DropTargetDragEvent evt = (DropTargetDragEvent)infoObj;
            ViewCanvas vc = getViewCanvas();
            if (theDnD == dragger) { // doing internal operation -> duplicate fake view mousedrag
                Point p = evt.getLocation();
                // The synthetic event has no modifiers and a click count of 0. It lets the canvas
                // follow the pointer as in an ordinary mouse drag.
                vc.mouseDragged(new MouseEvent(vc, MouseEvent.MOUSE_DRAGGED,
                        0, 0, p.x, p.y, 0, false));
                vc.repaint();
            }
            // Every drag is accepted here; unusable content is rejected only in "drop".
            evt.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);

        } else if (command.equals("dragDropEnd")) {
            DragSourceDropEvent evt = (DragSourceDropEvent)infoObj;
            ViewCanvas vc = getViewCanvas();
            if (evt.getDropSuccess()) {
                // dropper is set only by "drop" on this instance, so equality means the object was
                // dropped here.
                if (dropper == theDnD) {
                    // This is when a local transfer was accepted, i.e. dragging object was
                    // dropped on the same DnD as the dragger.
                    // Do nothing
                    theDnD.log("SUCCESS (local transfer)");

                } else {
                    // This is when and external transfer was accepted, i.e. dragging object
                    // was accepted by some other DnD, but not by this one.
                    // Depending the action do cleaning-up.
                    if (evt.getDropAction() == DnDConstants.ACTION_MOVE) {
                        theDnD.log("SUCCESS (move)");

                    } else {
                        // source may have been changed as a result of the drag gesture
                        // restore its original state
                        vc.callback("setTransform", savedTransform);
                    }
                }
            } else {
                theDnD.log("REJECTED " + dropper + " " + theDnD);
                // If the drop was rejected after a drop on this DnD,
                // we restore the transform belonging to the start of the drag gesture.
                if (dropper != null) {
                    vc.callback("setTransform", savedTransform);
                }
            }
            // clear dragging variables
            dropper = null;
            dragger = null;

        } else if (command.equals("drop")) {
            DropTargetDropEvent evt = (DropTargetDropEvent)infoObj;
            ViewCanvas vc = getViewCanvas();
            ViewPanel vp = getViewPanel();
            int pageNo = getIndex();
            // Set before any path that can reject, so that dragDropEnd knows the drop reached this
            // instance.
            dropper = theDnD;

            // Accept the drop
            DropTargetContext dtc = evt.getDropTargetContext();
            Transferable t = evt.getTransferable();
            // All source actions are accepted before the content is inspected. A failure is
            // reported afterwards through dropComplete(false) and rejectDrop.
            evt.acceptDrop(evt.getSourceActions()); // accept all actions

            // Get the molecule of the current page (if any) that could be replaced
            Molecule mDocMol = null;
            // A local drop never offers replacement, so it always reaches the load branch with the
            // dragged reference.
            if (theDnD != dragger) { // not internal -> could be replacer
                MDocument mdoc = vp.getDocument(pageNo);
                mDocMol = (mdoc != null) ? mdoc.getPrimaryMolecule() : null; // can be null
            }

            // Decide wether to replace the molecule or not (only if mdocmol != null)
            if (mDocMol != null) {
                if (mDocMol.isEmpty()) {
                    mDocMol = null; // no need for replacing if it is empty
                } else {
                    int clickedIndex;
                    if (vp.isImportEnabled()) {
                        clickedIndex = JOptionPane.showConfirmDialog(vp, "Replace molecule?",
                                "Replace?", JOptionPane.YES_NO_OPTION,
                                JOptionPane.WARNING_MESSAGE);//0: yes, 1: no, -1: window closed
                    } else {
                        // When import is disabled the answer counts as a closed window, so the
                        // current molecule is kept and the drop is rejected.
                        clickedIndex = -1;
                    }
                    // Only an explicit yes replaces. No or a closed window keeps mDocMol non-null,
                    // and the code falls through to the rejection at the end.
                    if (clickedIndex == 0) { // yes clicked => replace
                        mDocMol = null;
                    }
                }
            }

            // if there is no molecule to keep, load the new molecule
            if (mDocMol == null) {
                Molecule mergeWithMol;
                // For a local drop nothing is loaded into the panel; only a repaint follows.
                if (theDnD == dragger) { // internal -> use the reference
                    mergeWithMol = dragMol;
                } else {
                    // external -> load the object from the transferable
                    mergeWithMol = (Molecule)ClipboardHandler.getObjectFromTransferable(t);
                }
                if (mergeWithMol != null) {
                    if (theDnD != dragger) { // external drop
                        // do valence check
                        mergeWithMol.valenceCheck();
                        // notify the panel to replace molecule
                        vp.molLoaded(new Molecule[]{mergeWithMol}, pageNo);
                        vp.setFile(null);
                    }
                    vc.repaint();

                    // add to recent file list
                    DataFlavor dflist = DataFlavor.javaFileListFlavor;
                    Object o = null;
                    try {
                        // Failures here are ignored: the recent-file update is optional and the
                        // drop still succeeds.
                        o = t.getTransferData(dflist);
                    } catch (IOException e) {
                    } catch (UnsupportedFlavorException e) {
                    }

                    // javaFileListFlavor : list of java.io.File objects
                    if (o != null) {
                        for (File file : (List<File>)o) {
                            vp.addRecentFileToUserSettings(file);
                            vp.setLoadCwdToUserSettings(file);
                        }
                    }

                    dtc.dropComplete(true); // report success
                    return null;
                }
                // cannot import
                JOptionPane.showMessageDialog(vp, "Cannot import molecule from this object.",
                        "Cannot drop", JOptionPane.ERROR_MESSAGE);
            }
            dtc.dropComplete(false); // drop canceled
            evt.rejectDrop();
        }

        return null;
    }

    private ViewCanvas getViewCanvas() {
        return (ViewCanvas)theDnD.getComponent();
    }

    private ViewPanel getViewPanel() {
        return (ViewPanel)theDnD.getMolPanel();
    }

    /**
     * Relies on the canvas answering "getIndex" with an Integer page number.
     */
    private int getIndex() {
        return (Integer)getViewCanvas().callback("getIndex", null);
    }
}
