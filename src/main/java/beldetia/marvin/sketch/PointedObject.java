package beldetia.marvin.sketch;

import java.awt.Graphics2D;

import beldetia.struc.MPoint;
import beldetia.struc.MoleculeGraph;

/**
 *  An object of the edited document which is pointed by the mouse: an atom,
 *  a bond, an atom pair, an Sgroup or a graphical object.
 *
 */
public interface PointedObject {

    /**
     *  Highlights the contained object. Called from
     *  {@link beldetia.marvin.sketch.MolEditor#paintAnythingOverSomethingElse}.
     *
     *@param  g        the graphics to paint on
     *@param  curMode  the currently active sketch mode
     *@param  jo       the join of the piece in hand
     *@param  pmg      the piece in hand
     *@param  ed       the editor
     *@return          the join to be highlighted afterwards, or null
     */
    MolJoin highlightMe(Graphics2D g, SketchMode curMode, MolJoin jo, MoleculeGraph pmg, MolEditor ed);

    /**
     *  Gets the contained object.
     *
     *@return    the contained object
     */
    Object getContainedObject();

    /**
     *  Gets the MPoint that points to the position of the contained object.
     *
     *@return    the position of the contained object, or null
     */
    MPoint getContainedObjectMPointerPos();
}
