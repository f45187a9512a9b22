package beldetia.marvin.common.swing;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.HourglassHandler;
import beldetia.marvin.util.MarvinModule;

import java.awt.Component;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.GraphicsEnvironment;
import java.util.StringTokenizer;

/**
 * Drag and drop support of a component. The work is done by a module (a CallbackIface loaded
 * by name) that gets the events as commands: "init" (with this object), "dragGestureRecognized",
 * "dragEnter", "dragOver", "dragExit", "drop" and "dragDropEnd" (with the event).
 */
public class DnD implements DragGestureListener, DragSourceListener, DropTargetListener {
    private final Component component;
    private final MolPanel molPanel;
    private final CallbackIface module;
    private DragSource dragSource = null;
    private int debug;

    /**
     * @param moduleName    the name of the module, e.g. "view.swing.ViewDnD"
     * @param comp          the component
     * @param molPanel      the panel of the component
     * @param hg            shows the wait cursor while the module loads
     * @param sourceActions the drag actions (DnDConstants) of the component as a source
     * @param targetActions the accepted drop actions, e.g. "ACTION_COPY | ACTION_MOVE"
     * @param debug         the debug level: above 0 the events are logged
     */
    public DnD(String moduleName, Component comp, MolPanel molPanel, HourglassHandler hg,
               int sourceActions, String targetActions, int debug) {
        this.component = comp;
        this.molPanel = molPanel;
        this.debug = debug;
        this.module = (CallbackIface) MarvinModule.load(moduleName, hg);
        if (module != null) {
            module.callback("init", this);
        }
        if (!GraphicsEnvironment.isHeadless()) {
            dragSource = DragSource.getDefaultDragSource();
            dragSource.createDefaultDragGestureRecognizer(comp, sourceActions, this);
            new DropTarget(comp, parseActions(targetActions), this, true);
        }
    }

    private static int parseActions(String s) {
        int a = DnDConstants.ACTION_NONE;
        StringTokenizer st = new StringTokenizer(s, "| ");
        while (st.hasMoreTokens()) {
            String t = st.nextToken();
            if (t.equals("ACTION_COPY")) {
                a |= DnDConstants.ACTION_COPY;
            } else if (t.equals("ACTION_MOVE")) {
                a |= DnDConstants.ACTION_MOVE;
            } else if (t.equals("ACTION_LINK")) {
                a |= DnDConstants.ACTION_LINK;
            } else if (t.equals("ACTION_COPY_OR_MOVE")) {
                a |= DnDConstants.ACTION_COPY_OR_MOVE;
            }
        }
        return a;
    }

    public Component getComponent() {
        return component;
    }

    public MolPanel getMolPanel() {
        return molPanel;
    }

    public DragSource getDragSource() {
        return dragSource;
    }

    public void setDebug(int debug) {
        this.debug = debug;
    }

    /** Prints a message if debugging is on. */
    public void log(String msg) {
        if (debug > 0) {
            System.err.println("DnD: " + msg);
        }
    }

    private void send(String cmd, Object evt) {
        if (module != null) {
            module.callback(cmd, evt);
        }
    }

    public void dragGestureRecognized(DragGestureEvent e) {
        send("dragGestureRecognized", e);
    }

    public void dragEnter(DragSourceDragEvent e) {
    }

    public void dragOver(DragSourceDragEvent e) {
    }

    public void dropActionChanged(DragSourceDragEvent e) {
    }

    public void dragExit(DragSourceEvent e) {
    }

    public void dragDropEnd(DragSourceDropEvent e) {
        send("dragDropEnd", e);
    }

    public void dragEnter(DropTargetDragEvent e) {
        send("dragEnter", e);
    }

    public void dragOver(DropTargetDragEvent e) {
        send("dragOver", e);
    }

    public void dropActionChanged(DropTargetDragEvent e) {
    }

    public void dragExit(DropTargetEvent e) {
        send("dragExit", e);
    }

    public void drop(DropTargetDropEvent e) {
        send("drop", e);
    }
}
