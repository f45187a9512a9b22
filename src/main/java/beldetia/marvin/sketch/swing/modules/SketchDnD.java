package beldetia.marvin.sketch.swing.modules;

import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;

import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.SketchCanvas;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;

/**
 * Drag and drop of the sketcher, driven by the commands of a {@link DnD}:
 * the selection can be dragged out of the sketcher (moved or copied), and a
 * structure dropped from elsewhere becomes the structure in hand, to be placed
 * by a click.
 */
public class SketchDnD implements CallbackIface {

    private DnD theDnD;

    /** Equals theDnD only while a drag started here is in progress. */
    private DnD dragger = null;

    /** Set when the dragged object was dropped on this sketcher. */
    private DnD dropper = null;

    public SketchDnD() {
    }

    public Object callback(String command, Object infoObj) {
        if (command.equals("init")) {
            theDnD = (DnD) infoObj;
        } else if (command.equals("dragGestureRecognized")) {
            DragGestureEvent evt = (DragGestureEvent) infoObj;
            SketchCanvas canvas = (SketchCanvas) theDnD.getComponent();
            MolEditor editor = canvas.getEditor();
            dragger = null;
            dropper = null;
            if (!editor.hasSelection() || canvas.callback("canbeDnDdrag", null) == null) {
                return null;
            }
            Molecule mol = editor.getMolSelection();
            if (mol == null || mol.isEmpty()) {
                return null;
            }
            Transferable transferable = ClipboardHandler.getTransferableFor(mol, null);
            theDnD.log("GESTURE RECOGNIZED, " + mol.getAtomCount() + " atoms selected");
            dragger = theDnD;
            int action = canvas.callback("canbeDnDcopy", null) != null
                    ? DnDConstants.ACTION_COPY : DnDConstants.ACTION_MOVE;
            theDnD.getDragSource().startDrag(evt,
                    action == DnDConstants.ACTION_COPY ? DragSource.DefaultCopyDrop : DragSource.DefaultMoveDrop,
                    transferable, theDnD);
        } else if (command.equals("dragOver")) {
            DropTargetDragEvent evt = (DropTargetDragEvent) infoObj;
            evt.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
            if (theDnD == dragger) {
                // a local drag: the selection follows the pointer, as in a move
                SketchCanvas canvas = (SketchCanvas) theDnD.getComponent();
                canvas.setScreenPointerPos(evt.getLocation().x, evt.getLocation().y);
                canvas.getEditor().command(2, 0);
                canvas.repaint();
            }
        } else if (command.equals("dragDropEnd")) {
            DragSourceDropEvent evt = (DragSourceDropEvent) infoObj;
            if (dropper != theDnD) {
                // dropped elsewhere: the editor still gets the release the drag took over
                ((SketchCanvas) theDnD.getComponent()).getEditor().command(7, 0);
            }
            if (evt.getDropSuccess() && dropper != theDnD
                    && evt.getDropAction() == DnDConstants.ACTION_MOVE) {
                // moved to another component: the selection is removed here
                SketchCanvas canvas = (SketchCanvas) theDnD.getComponent();
                canvas.getEditor().edit(20);
                canvas.repaint();
            }
            theDnD.log(evt.getDropSuccess() ? "SUCCESS" : "REJECTED");
            dragger = null;
            dropper = null;
        } else if (command.equals("drop")) {
            DropTargetDropEvent evt = (DropTargetDropEvent) infoObj;
            dropper = theDnD;
            evt.acceptDrop(evt.getSourceActions());
            if (theDnD == dragger) {
                // a local drag is the ordinary move of the selection: the editor gets the end of
                // the drag and the release, which the drag and drop took over
                SketchCanvas canvas = (SketchCanvas) theDnD.getComponent();
                canvas.setScreenPointerPos(evt.getLocation().x, evt.getLocation().y);
                canvas.getEditor().command(2, 0);
                // the pointer is set again at the release, so the join is found where the
                // selection was dropped
                canvas.setScreenPointerPos(evt.getLocation().x, evt.getLocation().y);
                canvas.getEditor().command(7, 0);
                canvas.repaint();
                evt.getDropTargetContext().dropComplete(true);
                return null;
            }
            Object o = ClipboardHandler.getObjectFromTransferable(evt.getTransferable());
            if (o instanceof Molecule) {
                Molecule mol = (Molecule) o;
                mol.valenceCheck();
                SketchPanel panel = (SketchPanel) theDnD.getMolPanel();
                panel.molLoaded(new Molecule[] {mol}, 0x20000L);
                evt.getDropTargetContext().dropComplete(true);
            } else {
                evt.getDropTargetContext().dropComplete(false);
                evt.rejectDrop();
            }
        }
        return null;
    }
}
