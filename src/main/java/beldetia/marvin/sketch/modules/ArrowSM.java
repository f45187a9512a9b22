/*
 * Provides the sketcher modes that draw arrows. ArrowSM adds cloning and a one-byte versioned
 * serialization to LineSM. Its nested modes set the arrow's shape: Reaction and its four styled
 * subclasses, TwoHeaded, Regular and AtomAssigner. Reaction shares state across events: buttonDown
 * records whether a press starts on an atom (beginMap) or adopts the reaction's existing arrow as
 * polyline. pointerDrag then moves arrow end points with 15 degree snapping, paintTemporaryObject
 * previews the line, and createLine and buttonUp commit either the reaction arrow or an atom-map
 * pair. AtomAssigner allows at most three MAssigner objects per document, each checked against the
 * atoms' fragments.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.graphics.MAssignerPainter;
import beldetia.marvin.paint.internal.graphics.MPolylinePainter;
import beldetia.marvin.paint.internal.graphics.MRArrowPainter;
import beldetia.marvin.sketch.AtomPO;
import beldetia.marvin.sketch.MObjectPO;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.PointedObject;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.graphics.MAssigner;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;

import java.awt.Graphics2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Abstract base class for arrows drawing.
 */
public abstract class ArrowSM extends LineSM {

    /**
     * This class's own part of the stream is only the single version byte written by writeObject.
     */
    private static final long serialVersionUID = 8529842567778601689L;

    public ArrowSM() {
        // Every no-argument ArrowSM goes through the key-code constructor with 0.
        this(0);
    }

    public ArrowSM(String name) {
        super(name);
    }

    public ArrowSM(int keyCode) {
        super(keyCode);
    }

    public ArrowSM(ArrowSM acopySketchMode) {
        super(acopySketchMode);
    }

    /**
     * Creates a copy of this SketchMode.
     *
     * @return the cloned object.
     */
    public abstract ArrowSM cloneArrowSM();

    /** See also {@link #cloneArrowSM()}. */
    public final Object clone() {
        // Cloning is routed through cloneArrowSM, so each subclass's copy constructor decides what
        // state the clone carries; final keeps subclasses from bypassing that.
        return cloneArrowSM();
    }

    /**
     * Reserves the 1st byte for future purposes to be a version byte.
     */
    private void writeObject(ObjectOutputStream in) throws IOException {
        // Writes version 0 and no field data, so readObject must read exactly this one byte.
        in.writeByte(0);
    }

    private void readObject(ObjectInputStream out) throws ClassNotFoundException, IOException {
        // Any version above 0 is rejected with an IOException rather than misreading a newer
        // layout; 0 and negative bytes are accepted.
        byte version = out.readByte();
        if (version > 0)
            throw new IOException("Cannot deserialize sketcher object with future version (" + version + ")");
    }

    /**
     * Reaction arrow for drawing a two-headed arrow which has double lines
     */
    public static class TwoHeadedDoubleReaction extends Reaction {
        public TwoHeadedDoubleReaction() {
            super();
            // init runs after the superclass has built the mode, so style id 3 overrides the id 0
            // that Reaction's own init sets.
            init();
        }

        public TwoHeadedDoubleReaction(int keyCode) {
            super(keyCode);
            init();
        }

        public TwoHeadedDoubleReaction(MolEditor amolEditor) {
            super(amolEditor);
            init();
        }

        public TwoHeadedDoubleReaction(Reaction aoReactionSM) {
            // No init here: the style is copied by Reaction's copy constructor through
            // setType(getType()).
            super(aoReactionSM);
        }

        public TwoHeadedDoubleReaction(String name) {
            super(name);
            init();
        }

        private void init() {
            // The id goes into arrowType, which createLine and buttonUp read, and onto the current
            // arrow object only when polyline is an MRArrow.
            setType(3);
            if (polyline instanceof MRArrow)
                ((MRArrow) polyline).setType(3);
        }

        /** See {@link ArrowSM#cloneArrowSM()}. */
        public ArrowSM cloneArrowSM() {
            return new TwoHeadedDoubleReaction(this);
        }

    }

    /**
     * Reaction arrow for drawing a double line
     */
    public static class DoubleReaction extends Reaction {
        public DoubleReaction() {
            super();
            init();
        }

        public DoubleReaction(int keyCode) {
            super(keyCode);
            init();
        }

        public DoubleReaction(MolEditor amolEditor) {
            super(amolEditor);
            init();
        }

        public DoubleReaction(Reaction aoReactionSM) {
            super(aoReactionSM);
        }

        public DoubleReaction(String name) {
            super(name);
            init();
        }

        private void init() {
            // Same pattern as the other styled modes, with style id 2.
            setType(2);
            if (polyline instanceof MRArrow)
                ((MRArrow) polyline).setType(2);
        }

        /** See {@link ArrowSM#cloneArrowSM()}. */
        public ArrowSM cloneArrowSM() {
            return new DoubleReaction(this);
        }
    }

    /** the two headed style of a reaction arrow */
    public static class TwoHeadedReaction extends Reaction {
        public TwoHeadedReaction() {
            super();
            init();
        }

        public TwoHeadedReaction(int keyCode) {
            super(keyCode);
            init();
        }

        public TwoHeadedReaction(MolEditor amolEditor) {
            super(amolEditor);
            init();
        }

        public TwoHeadedReaction(Reaction aoReactionSM) {
            super(aoReactionSM);
        }

        public TwoHeadedReaction(String name) {
            super(name);
            init();
        }

        private void init() {
            // Same pattern with style id 1.
            setType(1);
            if (polyline instanceof MRArrow)
                ((MRArrow) polyline).setType(1);
        }

        /** See {@link ArrowSM#cloneArrowSM()}. */
        public ArrowSM cloneArrowSM() {
            return new TwoHeadedReaction(this);
        }
    }

    /** the regular style of a reaction arrow */
    public static class RegularReaction extends Reaction {
        public RegularReaction() {
            super();
            init();
        }

        public RegularReaction(int keyCode) {
            super(keyCode);
            init();
        }

        public RegularReaction(MolEditor amolEditor) {
            super(amolEditor);
            init();
        }

        public RegularReaction(Reaction aoReactionSM) {
            super(aoReactionSM);
        }

        public RegularReaction(String name) {
            super(name);
            init();
        }

        private void init() {
            // Same pattern with style id 0, the id Reaction already uses by default.
            setType(0);
            if (polyline instanceof MRArrow)
                ((MRArrow) polyline).setType(0);
        }

        /** See {@link ArrowSM#cloneArrowSM()}. */
        public ArrowSM cloneArrowSM() {
            return new RegularReaction(this);
        }
    }

    /** draws an arrow between atoms in reaction mol with the specified style
     */
    public static class Reaction extends ArrowSM {
        //style of the arrow
        private transient int arrowType;

        //starting point of drawing
        private transient DPoint3 itsStart;

        //the origin of drawing
        private transient MolAtom beginMap;

        protected boolean isValidEndPoint(MPoint aEndPoint) {
            // Releasing over an object is accepted only while an atom-map line is being drawn;
            // with nothing pointed, any end point is valid.
            return getEditor().getPointedObject() == null || beginMap != null;
        }

        protected boolean isValidStartPoint(MPoint aStartPoint) {

            PointedObject pointedObject = getEditor().getPointedObject();
            // Starting in empty space is always valid; starting on an object is valid only on an
            // atom and only when no map line is already in progress.
            boolean valid = (pointedObject == null);

            if (!valid && (pointedObject != null)) {
                valid = pointedObject.getContainedObject() instanceof MolAtom && beginMap == null;
            }

            return valid;

        }

        public boolean isTemporaryObjectPaintingNeeded() {
            // startPoint is set only while a new line is being drawn; moving an existing arrow in
            // pointerDrag leaves it null, so no preview is painted then.
            return startPoint != null;
        }

        public void paintTemporaryObject(Graphics2D ag) {

            final MolEditor meMolEditor = getEditor();
            final MolPainter painter = meMolEditor.getPainter();
            // itsStart is the start location recorded by createLine, used as a fallback when
            // startPoint is already cleared.
            DPoint3 startP = (startPoint == null ? itsStart : startPoint.getLocation());
            DPoint3 endP = getEndPoint().getLocation();

            final CTransform3D rT = painter.getTransformMatrix();

            PointedObject poPointed = meMolEditor.getPointedObject();

            // Snapping applies only to a free arrow: Shift disables it, and map lines or ends over
            // an object follow the pointer exactly.
            if (!shiftPressed && beginMap == null && poPointed == null) {

                double dX = startP.x - endP.x;
                double dY = startP.y - endP.y;
                // The angle is measured from the end point toward the start; a zero-length line
                // gets angle 0 so atan2 is never given two zeros.
                double dAngle = (dX != 0 || dY != 0) ? Math.atan2(dY, dX) : 0;
                // 15 degree steps
                double dDiscreteAngle = 0.2617993877991494;

                // Rounds to the nearest multiple of 15 degrees. For example, a 20 degree line
                // gives 20/15 = 1.33, which rounds to 1, so 15 degrees; the correction below is
                // then -5 degrees.
                double dSnappedAngle = dDiscreteAngle * Math.round(dAngle / dDiscreteAngle);

                CTransform3D tRot = new CTransform3D();
                // Rotates about the z axis by only the difference between the snapped and actual
                // angles, so the line keeps its length.
                tRot.setRotation(0.0, 0.0, 1.0, dSnappedAngle - dAngle);

                tRot.setRotationCenter(startP);

                // Builds inverse-view times rotation times view, so the snap is done in on-screen
                // orientation even when the view is rotated; endP is changed in place.
                CTransform3D tInv = getEditor().getPainter().getInvRTransform();
                tInv.mul(tRot);
                tInv.mul(getEditor().getPainter().getRTransformRef());
                tInv.setRotationCenter(startP);
                tInv.transform(endP);

            }

            // The preview is a throwaway copy that takes the mode's arrow properties, so the
            // stored polyline is never moved by painting.
            if (polyline instanceof MRArrow) {
                MRArrow arArrow = new MRArrow(new MPoint(startP), new MPoint(endP));
                ((MRArrow) polyline).copyProperties(arArrow);
                MRArrowPainter ao = new MRArrowPainter();
                ao.paint(arArrow, ag, rT, 0,
                        painter.getColors().getForeground(), null, null);
            }
            else {
                MPolyline plPolyline = new MPolyline(new MPoint(startP), new MPoint(endP));
                polyline.copyProperties(plPolyline);
                MPolylinePainter ao = new MPolylinePainter();
                ao.paint(plPolyline, ag, rT, 0,
                        painter.getColors().getForeground(), null, null);
            }

        }

        /**
         * Creates a new reaction arrow draw mode.
         *
         * @param amolEditor the associated molecule editor.
         */
        public Reaction(MolEditor amolEditor) {
            // Editor-bound constructor: the sketch mode is initialised first so getPolyline in
            // init has a line to configure.
            initSketchMode(amolEditor);
            init();
        }

        private void init() {
            MPolyline pl = getPolyline();

            // Reaction arrows get a head width of 0.3 and length of 0.5, smaller than the 0.5 and
            // 0.8 used by Regular and TwoHeaded.
            pl.setArrowWidth(MPolyline.HEAD, 0.3);
            pl.setArrowLength(MPolyline.HEAD, 0.5);

            if (pl instanceof MRArrow) {
                ((MRArrow) pl).setType(0);
            }
        }

        /**
         * Creates a new reaction arrow draw mode.
         */
        public Reaction() {
            this(0);
            // Clears per-drag state so a fresh mode has no pending start or map atom; polyline is
            // replaced with a new MRArrow.
            itsStart = null;
            beginMap = null;
            arrowType = 0;
            polyline = new MRArrow();
        }

        /**
         * Creates a new reaction arrow draw mode. Accepts the specified key
         * code that activates this draw mode.
         */
        public Reaction(int aiKeyCode) {
            // Each constructor resets the transient drag fields; they are transient, so
            // deserialized modes do not restore them.
            super(aiKeyCode);
            itsStart = null;
            beginMap = null;
            arrowType = 0;
            polyline = new MRArrow();
            init();
        }

        /**
         * Creates a new reaction arrow draw mode with the specified name.
         */
        public Reaction(String amoName) {

            super(amoName);

            itsStart = null;
            beginMap = null;
            arrowType = 0;
            polyline = new MRArrow();

            init();

        }

        /**
         * Creates a new reaction arrow draw mode taking properties from the
         * specified object.
         */
        public Reaction(Reaction aoReactionSM) {
            // The copy gets its own new MRArrow rather than sharing the source's, and copies only
            // the style id.
            super(aoReactionSM);
            arrowType = 0;
            polyline = new MRArrow();
            setType(aoReactionSM.getType());
        }

        public ArrowSM cloneArrowSM() {
            return new Reaction(this);
        }

        protected MPolyline createLine(MPoint startP, MPoint endP) {

            // Null is returned whenever the line was not added as a new arrow here: when it was a
            // map line, or when a reaction already owns its arrow.
            MRArrow poNew = null;

            if (beginMap == null) {
                final MolEditor meMolEditor = getEditor();
                final MPoint mpStartPoint = getStartPoint();
                Molecule molMol = meMolEditor.getMol();
                // R-group documents keep the reaction at their root, so the root is unwrapped
                // before the reaction check.
                if (molMol instanceof RgMolecule) {
                    molMol = ((RgMolecule) molMol).getRoot();
                }
                if (molMol instanceof RxnMolecule) {
                    final RxnMolecule rxMol = (RxnMolecule) molMol;
                    // A reaction has one arrow object; its existing arrow is passed to
                    // endArrowDrawing instead of adding a second one.
                    poNew = (MRArrow) rxMol.getItsArrow();
                    if (mpStartPoint != null) {
                        itsStart = mpStartPoint.getLocation();
                    }

                    if (poNew != null) {
                        // The editor finishes the drawing from the stored start to the current
                        // screen pointer position; null is returned so the caller does not add the
                        // arrow again.
                        meMolEditor.endArrowDrawing(poNew, itsStart, meMolEditor.getScreenPointerPos());
                        poNew = null;
                    }
                    else {
                        meMolEditor.endArrowDrawing(null, itsStart, meMolEditor.getScreenPointerPos());
                    }

                }
                else {
                    // Outside a reaction a new stand-alone arrow is made with this mode's style,
                    // passed to the editor and also returned.
                    poNew = new MRArrow(startP, endP);
                    poNew.setType(getType());
                    initLine(poNew);

                    if (mpStartPoint != null) {
                        itsStart = mpStartPoint.getLocation();
                    }

                    meMolEditor.endArrowDrawing(poNew, itsStart, meMolEditor.getScreenPointerPos());
                }
            }

            return poNew;

        }

        public int buttonUp(int anButton, boolean abInside) {

            MolEditor meEditor = getEditor();
            // History is switched off during the superclass handling so the whole release is
            // recorded as at most one step by historize below.
            boolean bStatus = meEditor.setHistorizeEnabled(false);
            int nResult = super.buttonUp(anButton, abInside);
            PointedObject poPointed = meEditor.getPointedObject();

            // A positive superclass result means a line was finished; 0 leaves everything
            // unchanged.
            if (nResult > 0) {

                if (beginMap == null) {
                    Molecule molMol = meEditor.getMol();
                    
                    if (molMol instanceof RgMolecule) {
                        molMol = ((RgMolecule) molMol).getRoot();
                    }
                    
                    if (molMol instanceof RxnMolecule) {
                        final RxnMolecule rxMol = (RxnMolecule) molMol;
                        // A single-step reaction has one arrow, so only its type is updated.
                        if (rxMol.isSingleStepReaction()) {
                            rxMol.setReactionArrowType(arrowType);
                        }
                        else {
                            //setting the arrow type of the matching step in the multistep logic
                            Map mpLocToMol = rxMol.getMSLogic();
                            MPolyline plCurrent = null;
                            boolean bFound = false;
                            Iterator s = mpLocToMol.keySet().iterator();
                            while (s.hasNext() && !bFound) {
                                MPolyline plNext = (MPolyline) s.next();
                                MPoint[] mpaPoints = plNext.getPoints();
                                // The step is found by matching its first point with the recorded
                                // start location and its second point with the current end point;
                                // if none match, no type is changed.
                                if (mpaPoints[0].getLocation().equals(itsStart) && mpaPoints[1].equals(getEndPoint())) {
                                    plCurrent = plNext;
                                    bFound = true;
                                }
                            }
                            if (plCurrent != null) {
                                RxnMolecule rx = (RxnMolecule) mpLocToMol.get(plCurrent);
                                rx.setReactionArrowType(arrowType);
                            }
                        }

                    }

                    // Forces a positive result so the change to the reaction is historized even
                    // when no new object was added.
                    nResult = 2;
                }
                else if (poPointed instanceof AtomPO) {//beginMap != null
                    // Both atoms get the same map number: the begin atom's existing one, or a free
                    // number when it has none (0). For example, if findFreeAtomMap returns 5, both
                    // atoms get map 5.
                    int typedMap = ((MolAtom) beginMap).getAtomMap();
                    if (typedMap == 0) {
                        typedMap = meEditor.findFreeAtomMap();
                    }
                    beginMap.setAtomMap(typedMap);
                    ((MolAtom) poPointed.getContainedObject()).setAtomMap(typedMap);
                }
                else {
                    // A map line released anywhere but on an atom is discarded.
                    nResult = 0;
                }

            }

            // The earlier history setting is restored before historizing, so nested callers keep
            // their own setting.
            meEditor.setHistorizeEnabled(bStatus);

            if (nResult > 0) { //object added or modified
                meEditor.historize();
            }

            // Always cleared, so the next press starts without a pending map atom.
            beginMap = null;

            return nResult;

        }

        public int buttonDown(boolean anInside, int anModifiers) {

            // The superclass handles the press first; the return for a persistent move mode still
            // comes after that.
            int nResult = super.buttonDown(anInside, anModifiers);

            MolEditor meMolEditor = getEditor();
            
            if (meMolEditor.isMoveModePersistent()) {
                return 0;
            }
            
            final Molecule molMol = meMolEditor.getMol();

            meMolEditor.setMoveMode(0, false);

            if (meMolEditor.getCurfrag().isEmpty()) {
                // The molecule lock is held while the press decides between a map line and reusing
                // the reaction arrow.
                synchronized (molMol.getLock()) {
                    meMolEditor.edit(14);
                    // Bit 1 of the modifiers is read as Shift, which pointerDrag and
                    // paintTemporaryObject use to turn off angle snapping.
                    shiftPressed = (anModifiers & 1) != 0;

                    PointedObject poPointed = meMolEditor.getPointedObject();
                    if (poPointed != null && (poPointed instanceof AtomPO)) {
                        // A press on an atom starts an atom-map line; buttonUp later pairs this
                        // atom with the release atom.
                        beginMap = ((AtomPO) poPointed).getAtom();
                    }
                    else {
                        RxnMolecule rxMolecule = RxnMolecule.getReaction(molMol);
                        if (rxMolecule != null && rxMolecule.getReactionArrow(false) != null) {
                            MObject arArrow = rxMolecule.getReactionArrow(false);
                            // The reaction's existing arrow becomes this mode's polyline, so later
                            // drags move that object directly.
                            polyline = (MPolyline) arArrow;
                            if (poPointed != null) {
                                if (arArrow == poPointed.getContainedObject()) {
                                    // Clicking the arrow itself applies this mode's style, and
                                    // historize runs only when the style actually changed, so
                                    // repeated clicks add no history.
                                    boolean bArrowChanged = rxMolecule.getReactionArrowType() != getType();
                                    rxMolecule.setReactionArrowType(getType());
                                    if (bArrowChanged) {
                                        meMolEditor.historize();
                                    }
                                }
                            }
                        }
                    }

                }
            }

            return nResult;
        }

        /**
         * Sets the style of this reaction arrow
         * 
         * @param style the id of the style
         */
        public void setType(int style) {
            this.arrowType = style;
        }
        
        /**
         * Returns the id of the style of the arrow
         */
        public int getType() {
            return arrowType;
        }

        /** draws an atom-pair mapping line between two atoms involved in the reaction if the begin point
         * falls on an atom. Otherwise the arrow as it is seen by the user will be dragged.
         */
        public boolean pointerDrag(int anModifiers) {
            // Shift is reread on every move so snapping can be toggled during the drag.
            cursorMoved = true;
            shiftPressed = (anModifiers & 1) != 0;

            // While a new line is being drawn, the superclass is left to track the end point.
            if (startPoint != null) {
                return true;
            }

            MolEditor meEditor = getEditor();
            PointedObject poPointed = meEditor.getPointedObject();
            // The dragged object is fixed on the first move event and kept for the rest of the
            // drag.
            if (draggedObject == null && poPointed != null && poPointed instanceof MObjectPO) {
                draggedObject = ((MObjectPO) poPointed).getMObject();
            }

            // Midpoints and empty drags are refused here.
            if (draggedObject == null || draggedObject instanceof MMidPoint) {
                return false;
            }
            else {
                DPoint3 pPointerDiff = meEditor.getPointerPosDiff();
                CTransform3D rTransform = new CTransform3D();

                CTransform3D rTransformRef = meEditor.getPainter().getRTransformRef();

                MPoint[] mpPoints = (polyline != null) ? polyline.getPoints() : null;
                DPoint3 otherP = null;
                int nother = -1;
                if (mpPoints != null && mpPoints.length > 1) {
                    // nother is the index of the dragged end point (1 for the head end, 0 for the
                    // start); otherP is the fixed opposite end, taken in view-rotated coordinates.
                    if (draggedObject.equals(mpPoints[1])) {
                        otherP = mpPoints[0].getLocation(rTransformRef);
                        nother = 1;
                    }
                    else if (draggedObject.equals(mpPoints[0])) {
                        otherP = mpPoints[1].getLocation(rTransformRef);
                        nother = 0;
                    }

                    // Snapping is used only when one end point is dragged; a dragged whole arrow
                    // leaves nother at -1 and is only translated.
                    if (!shiftPressed && nother != -1) {

                        DPoint3 rP = meEditor.getPointerPos();
                        double dX = otherP.x - rP.x;
                        double dY = otherP.y - rP.y;
                        // Same 15 degree snapping as in paintTemporaryObject, but pivoting on the
                        // fixed opposite end.
                        double dAngle = (dX != 0 || dY != 0) ? Math.atan2(dY, dX) : 0;
                        // 15 degree steps
                        double dDiscreteAngle = 0.2617993877991494;

                        double dSnappedAngle = dDiscreteAngle * Math.round(dAngle / dDiscreteAngle);

                        CTransform3D tRot = new CTransform3D();
                        tRot.setRotation(0.0, 0.0, 1.0, dSnappedAngle - dAngle);

                        tRot.setRotationCenter(otherP);

                        CTransform3D tInv = getEditor().getPainter().getInvRTransform();
                        tInv.mul(tRot);
                        tInv.mul(meEditor.getPainter().getRTransformRef());
                        tInv.setRotationCenter(otherP);
                        tInv.transform(rP);

                        // Both the polyline's stored point and the dragged point are moved, so the
                        // preview and the arrow stay in step.
                        mpPoints[nother].setLocation(rP, rTransformRef);
                        ((MPoint) draggedObject).setLocation(rP, rTransformRef);

                    }
                    else {
                        rTransform.setTranslation(pPointerDiff);
                        // Without snapping, the dragged object is shifted by the pointer movement
                        // since the last event.
                        draggedObject.transform(rTransform, 1, rTransformRef);

                        if (nother > -1) {
                            mpPoints[nother].setLocation(((MPoint) draggedObject).getLocation(), rTransformRef);
                        }
                        else if (draggedObject instanceof MRArrow) {
                            // When the whole arrow is dragged, both ends are copied back into the
                            // polyline's point array.
                            DPoint3 pS = draggedObject.getPoint(0).getLocation();
                            DPoint3 pE = draggedObject.getPoint(1).getLocation();
                            mpPoints[0].setLocation(pS, rTransformRef);
                            mpPoints[1].setLocation(pE, rTransformRef);
                        }
                    }

                    // Writes the moved points back; true means the drag was handled here.
                    polyline.setPoints(mpPoints);

                    return true;
                }
                else {
                    return false;
                }
            }
        }
    }

    /** draws an arrow with two heads */
    public static class TwoHeaded extends ArrowSM {
        /**
         * Creates a new two-headed arrow draw mode.
         */
        public TwoHeaded() {
            // Uses the key-code constructor, so init also runs for the no-argument form.
            this(0);
        }

        /**
         * Creates a new two-headed arrow draw mode with the specified name.
         */
        public TwoHeaded(String amoName) {
            super(amoName);
            init();
        }

        /**
         * Creates a new two-headed arrow draw mode. Accepts the specified key
         * code that activates this draw mode.
         */
        public TwoHeaded(int aiKeyCode) {
            super(aiKeyCode);
            init();
        }

        /**
         * Creates a new two-headed arrow draw mode taking properties from the
         * specified object.
         */
        public TwoHeaded(TwoHeaded aoTwoHeadedSM) {
            // No init here, so head sizes and the tail flag are not reset on a copy.
            super(aoTwoHeadedSM);
        }

        public ArrowSM cloneArrowSM() {
            return new TwoHeaded(this);
        }

        private void init() {
            MPolyline pl = getPolyline();

            // Both ends get a 0.5 by 0.8 head; the tail is flagged backward so it points out of
            // the line's start.
            pl.setArrowWidth(MPolyline.HEAD, 0.5);
            pl.setArrowLength(MPolyline.HEAD, 0.8);

            pl.setArrowWidth(MPolyline.TAIL, 0.5);
            pl.setArrowLength(MPolyline.TAIL, 0.8);
            pl.setArrowFlags(MPolyline.TAIL, MPolyline.ARROW_BACK_FLAG);
        }
    }

    /** draws an assigner arrow between atoms
     */
    public static class AtomAssigner extends ArrowSM {
        /**
         * Creates a new atom assigner arrow draw mode for the given editor.
         */
        public AtomAssigner(MolEditor amolEditor) {
            initSketchMode(amolEditor);
            // The editor-bound constructor creates an assigner, and init then replaces it with one
            // whose head is sized.
            polyline = new MAssigner();
            init();

        }

        /**
         * Creates a new atom assigner arrow draw mode taking properties from the
         * specified object.
         */
        public AtomAssigner(AtomAssigner aoAtomAssignerSM) {
            super(aoAtomAssignerSM);
            // The copy gets its own empty assigner rather than sharing the source's.
            polyline = new MAssigner();
        }

        public int buttonDown(boolean anInside, int anModifiers) {

            PointedObject poPointed = getEditor().getPointedObject();

            // An assigner can only start on an atom; presses elsewhere return 0 and never reach
            // the superclass.
            if (poPointed instanceof AtomPO) {
                return super.buttonDown(anInside, anModifiers);
            }
            else {
                return 0;
            }

        }

        public ArrowSM cloneArrowSM() {
            return new AtomAssigner(this);
        }

        public void paintTemporaryObject(Graphics2D ag) {

            final MolEditor meMolEditor = getEditor();
            final MolPainter painter = meMolEditor.getPainter();
            // startPoint is not null-checked here, so this relies on the preview being requested
            // only while a line is drawn.
            DPoint3 startP = startPoint.getLocation();
            DPoint3 endP = getEndPoint().getLocation();

            final CTransform3D rT = painter.getTransformMatrix();

            MAssigner arAssigner = new MAssigner(new MPoint(startP), new MPoint(endP));
            // Order -1 marks the preview; committed assigners get orders 1 to 3 in addObject.
            arAssigner.setOrder(-1);
            if (polyline != null) {
                polyline.copyProperties(arAssigner);
            }
            MAssignerPainter ao = new MAssignerPainter();
            ao.paint(arAssigner, ag, rT, 0,
                    painter.getColors().getForeground(), null, null);

        }

        private void init() {

            MAssigner as = new MAssigner();

            // Same head size as the reaction arrow, 0.3 by 0.5.
            as.setArrowWidth(MPolyline.HEAD, 0.3);
            as.setArrowLength(MPolyline.HEAD, 0.5);

            polyline = as;

        }

        protected MPolyline createLine(MPoint startP, MPoint endP) {
            // The line is always an MAssigner, so addObject's type check succeeds for lines made
            // here.
            MAssigner arAssigner = new MAssigner(startP, endP);
            initLine(arAssigner);
            return arAssigner;
        }

        protected boolean addObject(MPolyline plPolyline) {
            MDocument mdDocument = getEditor().getDocument();
            boolean bResult = true;

            // Returns false after adding the assigner itself and true when it did not add it.
            if (plPolyline instanceof MAssigner) {
                MAssigner arAssigner = (MAssigner) plPolyline;
                MolAtom[] maAtoms = arAssigner.getAssignedAtoms();
                int assignerNumber = getAssignerNumber(mdDocument);

                // At most three assigners per document; with two existing, the new one gets order
                // 3, and a fourth is refused.
                if (maAtoms != null && maAtoms.length == 2 && assignerNumber < 3 && isAllowedAssigner(assignerNumber, maAtoms)) {
                    arAssigner.setOrder(++assignerNumber);
                    mdDocument.addObject(arAssigner);
                    bResult = false;
                }
            }
            return bResult;
        }

        private boolean isAllowedAssigner(int assignerNumber, MolAtom[] maAtoms) {
            // Unreachable with the count check in addObject, but the method stays self-contained.
            if (assignerNumber > 2) {
                return false;
            }

            if (assignerNumber > 0) {
                SelectionMolecule atom0Frag = new SelectionMolecule();
                SelectionMolecule atom1Frag = new SelectionMolecule();
                // getAssignments fills the two fragments and returns the earlier atom pairs.
                Vector prev = getEditor().getAssignments(atom0Frag, atom1Frag, false);

                for (int i = 0; i < prev.size(); i++) {
                    MolAtom[] othersAssignment = (MolAtom[]) prev.get(i);
                    // Each atom may appear in only one assignment, at either end.
                    if (othersAssignment[0] == maAtoms[1]
                            || othersAssignment[1] == maAtoms[0]
                            || othersAssignment[1] == maAtoms[1]
                            || othersAssignment[0] == maAtoms[0]) {
                        return false;
                    }
                }

                // Later assigners must connect the two fragments that getAssignments filled.
                return atom0Frag.contains(maAtoms[1]) && atom1Frag.contains(maAtoms[0]);
            }
            else if (assignerNumber == 0) {
                SelectionMolecule atom0Frag = new SelectionMolecule();
                SelectionMolecule atom1Frag = new SelectionMolecule();

                MoleculeGraph mgSource = maAtoms[0].getParent();
                MoleculeGraph mgDest = maAtoms[1].getParent();

                mgSource.findFrag(mgSource.indexOf(maAtoms[0]), atom0Frag);
                mgDest.findFrag(mgDest.indexOf(maAtoms[1]), atom1Frag);

                // The first assigner needs both atoms in the same molecule graph but in different
                // fragments, so it links two unconnected parts.
                return mgSource == mgDest && !atom1Frag.contains(maAtoms[0]) && !atom0Frag.contains(maAtoms[1]);
            }
            else {
                return assignerNumber >= 0 && assignerNumber < 3;
            }
        }

        private int getAssignerNumber(MDocument mdDocument) {
            // Counts every MAssigner in the document, including any not made by this mode.
            int nResulting = 0;
            List loObjects = mdDocument.getAllObjects();
            Iterator s = loObjects.iterator();
            while (s.hasNext()) {
                MObject moNext = (MObject) s.next();
                if (moNext instanceof MAssigner) {
                    nResulting++;
                }
            }
            return nResulting;
        }

    }

    /** draws an arrow with a single head */
    public static class Regular extends ArrowSM {
        /**
         * Creates a new regular arrow draw mode.
         */
        public Regular() {
            // Uses the key-code constructor, so init also runs for the no-argument form.
            this(0);
        }

        /**
         * Creates a new regular arrow draw mode with the specified name.
         */
        public Regular(String amoName) {
            super(amoName);
            init();
        }

        /**
         * Creates a new regular arrow draw mode. Accepts the specified key
         * code that activates this draw mode.
         */
        public Regular(int aiKeyCode) {
            super(aiKeyCode);
            init();
        }

        /**
         * Creates a new regular arrow draw mode taking properties from the
         * specified object.
         */
        public Regular(Regular aoRegularSM) {
            // No init here, so the head settings are not reset on a copy.
            super(aoRegularSM);
        }

        public ArrowSM cloneArrowSM() {
            return new Regular(this);
        }

        private void init() {
            MPolyline pl = getPolyline();

            // Only the head end is given an arrow, sized 0.5 by 0.8.
            pl.setArrowWidth(MPolyline.HEAD, 0.5);
            pl.setArrowLength(MPolyline.HEAD, 0.8);
        }
    }

}
