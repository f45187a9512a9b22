package beldetia.marvin.sketch;

import java.awt.Graphics2D;
import java.io.Serializable;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

/**
 *  Base class of the sketch modes. A sketch mode tells the editor what the
 *  mouse buttons and the pointer do, which kinds of objects can be pointed,
 *  and which temporary object (the piece in hand) is drawn.
 *
 */
public abstract class SketchMode implements Cloneable, Serializable {

    private static final long serialVersionUID = 2315290432497810547L;

    private transient MolEditor editor;

    protected SketchMode() {
    }

    /**
     *  Creates a sketch mode controlling the given editor.
     *
     *@param  ed  the editor
     */
    protected SketchMode(MolEditor ed) {
        editor = ed;
    }

    /**
     *  Copy constructor, mostly needed for clone().
     *
     *@param  sm  the sketch mode to copy
     */
    protected SketchMode(SketchMode sm) {
        editor = sm.editor;
    }

    /**
     *  Sets the editor of a sketch mode created by its no-argument constructor
     *  (loaded as a module).
     *
     *@param  me  the editor
     */
    public void initSketchMode(MolEditor me) {
        editor = me;
    }

    /**
     *  Gets the editor controlled by this sketch mode.
     */
    public MolEditor getEditor() {
        return editor;
    }

    /**
     *  Returns the molecule in hand, or null if this mode has none.
     */
    public Molecule getMol() {
        return null;
    }

    /**
     *  Moves the object in hand to the given point. The base mode has none.
     *
     *@param  pnt  the new position
     */
    public void moveTo(DPoint3 pnt) {
    }

    /**
     *  Tells if the given sketch mode is preparing the same kind of temporary
     *  object for primary editing as this object. By default two modes are
     *  equal if they are of the same class.
     */
    public boolean containedObjectEquals(SketchMode sm) {
        return sm != null && sm.getClass() == getClass();
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    // ------------------------------------------------------ pointing

    public boolean canPointToAtom() {
        return false;
    }

    public boolean canPointToBond() {
        return false;
    }

    public boolean canPointToAtomPair() {
        return false;
    }

    public boolean canPointToSgroup() {
        return false;
    }

    public boolean canPointToMObject() {
        return false;
    }

    /**
     *  The atoms of the molecule which can be pointed in this mode.
     */
    public MolAtom[] getPointableAtoms(Molecule mol) {
        return mol.getGraphUnion().getAtomArray();
    }

    /**
     *  The bonds of the molecule which can be pointed in this mode.
     */
    public MolBond[] getPointableBonds(Molecule mol) {
        return mol.getGraphUnion().getBondArray();
    }

    /**
     *  The atom pairs which can be pointed in this mode; none by default.
     */
    public MolAtom[][] getPointableAtomPairs(Molecule mol) {
        return new MolAtom[0][];
    }

    /**
     *  The minimal squared distance ratio of the pointer from the location of
     *  a pointable atom pair.
     */
    public double getPointedAtomPairMinDstRatio2() {
        return 0.0;
    }

    /**
     *  The weights of the two atoms giving the location of a pointed atom pair.
     */
    public double[] getAtomPairLocationWeights() {
        return new double[] {0.5, 0.5};
    }

    // ------------------------------------------------------ painting

    /**
     *  Tells whether the join of the piece in hand is highlighted.
     */
    public boolean isCurrentJoinHighlighted() {
        return true;
    }

    /**
     *  Tells whether the piece in hand is painted at the pointer.
     */
    public boolean isFloatingObjectPainted() {
        return true;
    }

    /**
     *  Tells whether pressing the mouse button will start a new bond from the
     *  pointed atom.
     */
    public boolean willBranchAtButtonPress() {
        return false;
    }

    /**
     *  Highlights the joins of the piece in hand.
     */
    public void hilitJoins(MolJoin jo, MolPainter mp, MoleculeGraph pigraph, MoleculeGraph pmgraph, double rad, Graphics2D g) {
        jo.hilitJoins(mp, pigraph, pmgraph, rad, g);
    }

    /**
     *  Tells whether a temporary object (such as a line being drawn) has to be
     *  painted by {@link #paintTemporaryObject}.
     */
    public boolean isTemporaryObjectPaintingNeeded() {
        return false;
    }

    public void paintTemporaryObject(Graphics2D g) {
    }

    /**
     *  Paints temporary objects (selection shapes) over the molecule.
     */
    public void paintTemps1(Graphics2D g) {
    }

    /**
     *  Prepares the mode for painting the molecule.
     */
    public void prepareMolPaint() {
    }

    // ------------------------------------------------------ events

    /**
     *  Handles pressing the mouse button.
     *
     *@return    repaint info: 0 nothing, 1 repaint, 2 molecule changed
     */
    public int buttonDown(boolean b, int modifiers) {
        return 0;
    }

    /**
     *  Handles releasing the mouse button.
     *
     *@return    repaint info: 0 nothing, 1 repaint, 2 molecule changed
     */
    public int buttonUp(int modifiers, boolean b) {
        return 0;
    }

    /**
     *  Handles moving the pointer.
     *
     *@return    true if a repaint is needed
     */
    public boolean pointerMove(int modifiers) {
        return false;
    }

    /**
     *  Handles dragging the pointer.
     *
     *@return    true if a repaint is needed
     */
    public boolean pointerDrag(int modifiers) {
        return false;
    }

    /**
     *  Handles dragging the pointer with the copy modifier.
     */
    public boolean pointerCopyDrag(int modifiers) {
        return false;
    }

    /**
     *  Handles a change of the modifier keys.
     *
     *@param  modifiers  the previous modifiers
     *@return            1 if a repaint is needed, 0 otherwise
     */
    public int modkeyChange(int modifiers) {
        return 0;
    }

    /**
     *  Resets the state of the mode.
     */
    public void reset() {
    }

    /**
     *  Called by the editor after this mode became the current one.
     */
    public void setNotifiy() {
    }

    /**
     *  Tells whether this is an eraser mode.
     */
    public boolean isRubber() {
        return false;
    }

    /**
     *  Tells whether this is a selection mode.
     */
    public boolean isSelector() {
        return false;
    }

    /**
     *  Gets the selection helper of this mode, or null.
     */
    public SelectUtil getSelectUtil() {
        return null;
    }
}
