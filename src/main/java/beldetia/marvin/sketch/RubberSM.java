/*
 * Selection sketch mode that drags out a rectangle or polygon and turns it into a selection,
 * handing the tracking and painting to its SelectUtil. Button-down goes through the editor's named
 * call, pointer moves and drags grow the selection, and button-up finishes it. initSketchMode
 * rebuilds the helper for a new editor, and the copy constructor clones it so that copies track
 * selections independently.
 */
package beldetia.marvin.sketch;

import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

import java.awt.Graphics2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class RubberSM extends SketchMode {

    /** generated serial version UID */    
    private static final long serialVersionUID = -7010050364100540729L;
    private SelectUtil selectUtil;

    public RubberSM(final MolEditor molEditor) {
        super(molEditor);
        selectUtil = new SelectUtil(molEditor);
    }
    

    /**
     * Mostly needed for clone().
     */
    public RubberSM(RubberSM rsm) {
    	super(rsm);
    	selectUtil = (SelectUtil) rsm.selectUtil.clone();
    }

    @Override
    public void initSketchMode(MolEditor me) {
    	super.initSketchMode(me);
    	// A null editor leaves no helper, so the handlers need initSketchMode with a real editor
    	// first.
    	selectUtil = (me != null ? new SelectUtil(me) : null);
    }

    /**
     * Return whether this SketchMode is Rubber SketchMode.
     * @return true
     */
    @Override    
    public boolean isRubber() {
        return true;
    }

    @Override
    public boolean containedObjectEquals(SketchMode sketchMode) {
    	// Any two rubber modes count as equal, since they carry no object of their own.
    	return sketchMode != null && (sketchMode instanceof RubberSM); 
    }


    @Override
    public Object clone() {
    	return new RubberSM(this);
    }

    @Override
    public boolean canPointToAtom() {
        return true;
    }

    @Override    
    public boolean canPointToBond() {
        return true;
    }

    @Override    
    public boolean canPointToSgroup() {
        return true;
    }

    @Override    
    public boolean canPointToMObject() {
        return true;
    }

    @Override
    public int buttonDown(boolean isLeft, int caller) {
        final MolEditor me = getEditor();
        // The helper, the button side and the caller are passed as an argument array to a call
        // looked up by name, and its integer result is returned.
        return me.callInteger("RubberUtil.buttonDown", new Object[] {selectUtil, isLeft, new Integer(caller)});
    }

    @Override    
    public int buttonUp(int button, boolean cancel) {
        final MolEditor molEditor = getEditor();
        // Only a selection in progress is finished and reported to the editor; the dragged flag is
        // cleared either way, and 0 is returned.
        if (selectUtil.selPoly != null || selectUtil.selRect != null) {
            selectUtil.endS();
            molEditor.edit(20);
        }
        molEditor.setDragged(false);
        return 0;        
    }

    @Override    
    public boolean pointerMove(int caller) {
        final MolEditor molEditor = this.getEditor();
        boolean changed = false;
        // Only polygon selection follows plain moves; a non-empty current selection triggers
        // edit(14) first and counts as a change, and the helper's own result is OR-ed in.
        if (selectUtil.selPoly != null) {
            final SelectionMolecule sel = molEditor.getSelectionMolecule();
            if (!sel.isEmpty()) {
                molEditor.edit(14);
                changed = true;
            }
            changed |= selectUtil.doS();
        }
        return changed;        
    }

    @Override    
    public boolean pointerDrag(int caller) {
        final MolEditor molEditor = this.getEditor();
        boolean changed = false;
        // Rectangle selection grows only while the current fragment is empty; otherwise nothing
        // happens and false is returned.
        if (molEditor.getCurfrag().isEmpty()) {
            if (selectUtil.selRect != null) {
                final SelectionMolecule sel = molEditor.getSelectionMolecule();
                if (!sel.isEmpty()) {
                    molEditor.edit(14);
                    changed = true;
                }
                changed |= selectUtil.doS();
            }
        }
        return changed;        
    }

    @Override    
    public boolean pointerCopyDrag(int caller) {
        return true;        
    }

    
    /**
     * Reset the RubberSM.
     */
    @Override
    public void reset() {
        selectUtil.reset();
    }

    
    /**
     * Paints selections onto the argument Graphics2D.
     * @param g The Graphics2D to which the selections are painted.
     */
    @Override    
    public void paintTemps1(Graphics2D g) {
        selectUtil.paintTemps1(g);
    }

    /**
     * Prepares the RubberSM for painting the owner Molecule.
     */
    @Override    
    public void prepareMolPaint() {
        selectUtil.prepareMolPaint();       
    }

    /**
     * @return The SelectUtil in this RubberSM.
     */
    @Override    
    public SelectUtil getSelectUtil() {
        return selectUtil;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Format: a version byte 0 followed by the helper; reading rejects any larger version
        // byte.
        out.writeByte(0);
        out.writeObject(selectUtil);
    }

    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        byte ver = in.readByte();
        if (ver > 0) {
            throw new IOException("Cannot deserialize sketcher object with future version (" + ver + ")");
        }
        selectUtil = (SelectUtil) in.readObject();
    }

}
