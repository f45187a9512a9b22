/*
 * Lets a molecule be dropped onto the border area of a docking panel to add it to the user's own
 * templates. The "init" callback stores the sketch panel, the dock pane and the canvas, and
 * registers this object as the dock pane's drop target, so it must run before any drag event.
 * During a drag, copy or move is offered only while the pointer is inside the border band (north,
 * south, west or east of the canvas) that fully holds the template toolbar.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.templates.TemplateHandler;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class DockDropTarget extends DropTargetAdapter implements CallbackIface {
    /**
     * Kept as Object and cast to SketchPanel on each template-handler lookup.
     */
    private Object panel;
	private JPanel canvas;
	private JPanel dockPane;
	private DropTarget target;
	
	/**
	 * "init" expects a three-element array in this order: sketch panel, dock pane, canvas; any
	 * other command is ignored.
	 */
	public Object callback(String command, Object params) {
		if (command.equals("init")) {
			Object[] array = (Object[])params;
			panel = array[0];
			dockPane = (JPanel)array[1];
			canvas = (JPanel)array[2];
			target = new DropTarget(dockPane, this);
			dockPane.setDropTarget(target); 
		}
		return null;
	}
    
    public void drop(DropTargetDropEvent dtde) 
    {
        // The drop is refused if no template handler exists or the offered action includes neither
        // copy nor move.
        if (getTemplateHandler() == null ||
            (dtde.getDropAction() & DnDConstants.ACTION_COPY_OR_MOVE) == 0)
        {
            dtde.rejectDrop();
            return;
        }
        
        dtde.acceptDrop(dtde.getDropAction());
        // A transfer that yields no molecule is still accepted, but it is reported as a failed
        // drop.
        Molecule mol = (Molecule)ClipboardHandler.getObjectFromTransferable(dtde.getTransferable());
        if (mol != null) {
            getTemplateHandler().addToMyTemplates(mol);
            dtde.dropComplete(true);
        } else {
            dtde.dropComplete(false);
        }
    }
    
    private TemplateHandler getTemplateHandler() {
    	return ((SketchPanel)panel).getTemplateHandler(); 
    }
    
    
    public void dragOver(DropTargetDragEvent dtde) {
    	handleDragEvent(dtde);
    }
    public void dropActionChanged(DropTargetDragEvent dtde) {
    	handleDragEvent(dtde);
    }
    /**
     * Both dragOver and dropActionChanged pass through here, so the accepted action is always
     * copy-or-move, whatever the user requested.
     */
    private void handleDragEvent(DropTargetDragEvent dtde) {
    	if (isValidLocation(dtde.getLocation())) {
    		dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
    	} else {
    		dtde.rejectDrag();
    	}
    }
    
    private boolean isValidLocation(Point point) {
    	return getTemplateHandler() != null && 
    		   getTemplateHandler().getTemplateToolBar().isShowing() && 
    		   getDockRectangle(getTemplateHandler().getTemplateToolBar()).contains(point);
    }
    
    /**
     * One rectangle is refilled by each band helper in turn, and the first band that fully
     * contains the toolbar bounds is returned. If none does, the result has width and height -1,
     * which contains no point.
     */
    private Rectangle getDockRectangle(JComponent comp) {
    	Rectangle out = new Rectangle();
    	Rectangle rect = comp.getBounds();
    	if (getNorth(out).contains(rect)) {
    		return out;
    	} else if (getSouth(out).contains(rect)) {
    		return out;
    	} else if (getWest(out).contains(rect)) {
    		return out;
    	} else if (getEast(out).contains(rect)) {
    		return out;
    	} else {
    		return new Rectangle(-1, -1);
    	}
    }
    
	/**
	 * Top strip from the dock pane's top down to the canvas top: with dock pane y 0 and canvas y
	 * 30, the band is 30 high and as wide as the dock pane.
	 */
	private Rectangle getNorth(Rectangle rect) {
		rect.x = dockPane.getX();
		rect.y = dockPane.getY();
		rect.height = canvas.getY() - rect.y;
		rect.width = dockPane.getWidth();
		return rect;
	}
	
	/**
	 * Bottom strip from the canvas bottom edge down to the dock pane's bottom edge, at full dock
	 * pane width.
	 */
	private Rectangle getSouth(Rectangle rect) {
		rect.x = dockPane.getX(); 
		rect.y = canvas.getY() + canvas.getHeight();
		rect.width = dockPane.getWidth();
		rect.height = dockPane.getY() + dockPane.getHeight() - rect.y;
		return rect;
	}
	
	/**
	 * Left strip beside the canvas, only as tall as the canvas, so the corners belong to the north
	 * and south bands.
	 */
	private Rectangle getWest(Rectangle rect) {
		rect.x = dockPane.getX();
		rect.y = canvas.getY();
		rect.width = canvas.getX() - rect.x;
		rect.height = canvas.getHeight();		
		return rect;
	}
	
	/**
	 * Right strip from the canvas right edge to the dock pane's right edge, as tall as the canvas.
	 */
	private Rectangle getEast(Rectangle rect) {
		rect.x = canvas.getX() + canvas.getWidth();
		rect.y = canvas.getY();
		rect.width = dockPane.getX() + dockPane.getWidth() - rect.x;
		rect.height = canvas.getHeight();
		return rect;
	}
}
