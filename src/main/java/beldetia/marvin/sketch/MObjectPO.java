/*
 * Wraps a non-null sketch object as something the pointer can point at, so that the editor can
 * highlight it and read back the object or its position.
 */
package beldetia.marvin.sketch;

import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MoleculeGraph;

import java.awt.Graphics2D;

public class MObjectPO implements PointedObject
{
    private transient MObject object;
    
    public MObjectPO(final MObject object) {
        super();
        if (object == null) {
            throw new NullPointerException("MObjectPO cannot be constructed with a null MObject");
        }
        this.object = object;
    }
    
    public MolJoin highlightMe(final Graphics2D graphics2D, final SketchMode sketchMode, final MolJoin molJoin, final MoleculeGraph moleculeGraph, final MolEditor molEditor) {
        // Highlights only when the current mode allows pointing at such objects; the join is
        // passed back unchanged.
        if (sketchMode.canPointToMObject()) {
            molEditor.getPainter().hilitObject(molEditor.getDocument(), this.object, graphics2D);
        }
        return molJoin;
    }
    
    public Object getContainedObject() {
        return this.object;
    }
    
    public MPoint getContainedObjectMPointerPos() {
        // Only an object that is itself a point has a pointer position; any other object gives
        // null.
        return (this.object instanceof MPoint) ? ((MPoint)this.object) : null;
    }
    
    public MObject getMObject() {
        return this.object;
    }
}
