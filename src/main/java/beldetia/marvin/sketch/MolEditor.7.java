package beldetia.marvin.sketch;
import beldetia.marvin.modelling.edit.Rotate;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.HourglassHandler;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MRectanglePoint;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.SgroupAtom;
import java.io.Serializable;
import java.util.List;

/**
 * represents the 2D MolEditor of the 2D sketch
 */
public class MolEditor implements Serializable, StereoConstants {
    public transient Sgroup[] pntSgroups;

    /**
     * The current move mode: 1 move, 2 rotate, 3 rotate in 3D
     */
    private int moveMode = 0;

    /**
     * 1 once rotO has been computed for the current rotation.
     */
    private int rotMethod = 0;

    private MDocument document;

    private MSelectionDocument selectionDoc;

    /**
     * whether the mouse pointer is inside the editor
     */
    boolean mouseInside;

    boolean dragged;

    private int modifiers;

    private double ptrX;

    private double ptrY;

    private double prevPtrX;

    private double prevPtrY;

    private MolPainter painter;

    private CallbackIface sketchCanvas;

    /**
     * Scratch matrix reused by every step; it is transient, so it is not serialized.
     */
    private transient CTransform3D transformMatrix;

    private MDocument curfrag;

    public MoleculeGraph flyingBondMol;

    /**
     * <code>true</code> means the {@link #curfrag} was moved
     */
    boolean curfragMoved;

    /**
     * The point around which the rotations happen
     *
     * @see #prepareToRotateCurfrag
     */
    private DPoint3 rotO = new DPoint3();

    /**
     * @see #rot3DAtomAxis()
     */
    private DPoint3 rotAxisPoint;

    /**
     * Accumulated in-plane rotation angle, used for the 15 degree snap.
     */
    private double rotateZPhi;

    /**
     * Sum of small rotation steps not yet applied.
     */
    private double rotatePhi = 0;

    /**
     * The cos and sin part of the direction of the virtual mouse on the
     * screen after 3d rotation
     */
    private double rotate3dPhiX, rotate3dPhiY;

    /**
     * The angle difference of rotate 3d rotation
     */
    private double rotate3dPhi;

    /**
     * The x and y diffs to determine the rotation direction in 3D rotation
     */
    private double rotate3dx, rotate3dy;

    /**
     * The direction of 3D rotation: 1 around the x axis, -1 around the y axis,
     * 0 if not yet defined
     */
    private int rotate3direction;

    /**
     * -1 when no atom or object is chosen.
     */
    private int indexToRot = -1;

    private int pointIndexToRot = -1;

    private Molecule piece;

    /**
     * Molecule shown as a preview to the user
     */
    private Molecule showMolecule;

    private SketchMode sketchMode;

    /**
     * Normally <code>null</code>. Is set when we're moving or rotating the
     * current molecule and only one of its atoms overlaps with the rest of the
     * drawn structure.
     * <p/>
     * A possible appearance of such an atom:
     * <pre>
     *      O----<--this
     *     / \
     * --O   N
     * </pre>
     */
    MolAtom jointAtom = null;

    /**
     * The 3D rotation mode: -1, 4 or 5 free rotation, 1 around the screen x axis,
     * 2 around the screen y axis
     */
    private int rotation3DMode = -1;

    /**
     * Dispatches a pointer, button or modifier key event to its handler.
     *
     * @return -1 if the event is ignored, otherwise the handler's result
     */
    private int command0(int inCode, int modifiers) {
        int result = -1;
        switch (inCode) {
            case 1:
                result = pointerMove0(modifiers);
                break;
            case 2:
                result = pointerDrag0(modifiers);
                break;
            case 3:
                result = pointerEnterExit0(true);
                break;
            case 4:
                result = pointerEnterExit0(false);
                break;
            case 5:
                result = buttonDown0(false, modifiers);
                break;
            case 6:
                result = buttonDown0(true, modifiers);
                break;
            case 7:
                // dragged is cleared only after buttonUp, so the handler can still see whether the
                // press was dragged.
                result = sketchMode.buttonUp(modifiers, true);
                dragged = false;
                break;
            case 8:
                // The handler runs before this.modifiers is updated, so it can still read the
                // previous modifiers.
                result = sketchMode.modkeyChange(modifiers);
                this.modifiers = modifiers;
                break;
            default:
                break;
        }
        return result;
    }

    private int pointerMove0(int modifiers) {
        // Pointer handlers run under the main molecule graph's lock.
        synchronized (document.getMainMoleculeGraph().getLock()) {
            return (sketchMode.pointerMove(modifiers)) ? 1 : 0;
        }
    }

    boolean moveOrRotateCurfrag(boolean rotIfNotH, int useCurfragInfo) {
        if (!curfrag.isEmpty()) {
            DPoint3 p = getPointerPosDiff();
            // A zero pointer step changes nothing and leaves curfragMoved as it was.
            if (p.x == 0 && p.y == 0) {
                return false;
            }

            // In move mode 2 the rotation is built in screen space and then wrapped by the
            // painter's inverse and forward rotation. This turns the fragment about the screen z
            // axis whatever the current 3D view is. The rotation center is set to rotO again
            // afterwards.
            CTransform3D tr = this.transformMatrix;
            tr.setIdentity();
            if (moveMode == 2) {
                prepareToRotateCurfrag(tr, useCurfragInfo);
                tr = painter.getInvRTransform();
                tr.mul(this.transformMatrix);
                tr.mul(painter.getRTransformRef());
                tr.setRotationCenter(rotO);
            } else if (moveMode == 3) {
                prepare3DRotateCurfrag(tr, useCurfragInfo);
                Molecule m = getMol();
                // A 3D rotation gives the atoms z coordinates, so a 2D molecule is marked as 3D.
                if (m.getDim() < 3) {
                    m.setDim(3);
                }
            } else if (moveMode == 1 || !rotIfNotH) {
                prepareToMoveCurfrag(tr, p);
            } else { //rotate
                prepareToRotateCurfrag(tr, useCurfragInfo);
            }

            int trFlags = 0;
            // Flag 1 is passed only when curfrag holds exactly two objects and an empty main
            // molecule graph.
            if (curfrag.getObjectCount() == 2 &&
                    curfrag.getMainMoleculeGraph().isEmpty()) {
                trFlags |= 1;
            }

            // text boxes being moved lose their automatic sizing
            for (int i = 0; i < curfrag.getObjectCount(); i++) {
                if (curfrag.getObject(i) instanceof MRectanglePoint) {
                    if (((MRectanglePoint) curfrag.getObject(i)).getParentRect()
                            instanceof MTextBox) {
                        ((MTextBox) ((MRectanglePoint) curfrag.getObject(i))
                                .getParentRect()).setAutoSize(false);
                    }
                } else if (curfrag.getObject(i) instanceof MTextBox) {
                    ((MTextBox) curfrag.getObject(i)).setAutoSize(false);
                }
            }
            curfrag.transform(tr, trFlags, getPainter().getRTransformRef());

            this.curfragMoved = true;
            return true;
        }
        return false;
    }

    /**
     * 3D mode: sets the rotation direction for rotation
     *
     * @param r rotation direction: 1 around the x axis, -1 around the y axis
     *          or 0 if not defined
     */
    public void setRotate3direction(int r) {
        rotate3direction = r;
    }

    /**
     * Sets the direction of the angle of the 3D rotation
     *
     * @param center flag that the rotation point is the center or a bond chosen before
     */
    public void setActualRotate3dPhiX_Y(boolean center) {
        // With a chosen bond, the direction is the axis projected on screen, with y negated as in
        // rot3DAtomAxis. Otherwise it defaults to (1, 0).
        if (rotAxisPoint != null && !center) {
            //a bond axis is chosen for the 3D rotation
            DPoint3 r1 = (DPoint3) rotO.clone();
            DPoint3 r2 = (DPoint3) rotAxisPoint.clone();
            CTransform3D tr = painter.getRTransform();
            tr.transform(r1);
            tr.transform(r2);
            rotate3dPhiX = r2.x - r1.x;
            rotate3dPhiY = -(r2.y - r1.y);
        } else {
            //the center of the molecule is defined for the 3D rotation
            rotate3dPhiX = 1;
            rotate3dPhiY = 0;

        }
    }

    /**
     * Prepares the structure for 3D rotation
     *
     * @param useCurfragInfo rotation flags; if bit 1 is set, the rotation is
     *                       around the screen x or y axis
     */
    private void prepare3DRotateCurfrag(CTransform3D tr, int useCurfragInfo) {
        double x;
        double y;
        double phi = 0;

        // Rotation about the chosen bond or a screen axis is applied to the graph directly through
        // Rotate.rotate. Only free rotation is put into tr.
        if ((useCurfragInfo & 1) == 0) {
            // Halving the pointer step halves the 3D rotation speed.
            y = (ptrY - prevPtrY) / 2;
            x = (ptrX - prevPtrX) / 2;
            if (rotAxisPoint != null) {
                phi = rot3DAtomAxis();
            } else {
                switch (rotation3DMode) {
                    case -1:
                    case 4:
                    case 5: {
                        phi = Math.sqrt(x * x + y * y);
                        // The axis (y, -x, 0) is perpendicular to the drag in the screen plane,
                        // and the angle is the drag length. A halved step of (2, 0) turns by 2
                        // around (0, -2, 0).
                        tr.setRotation(y, -x, 0, phi);
                        tr.setRotationCenter(rotO);
                        // Exponential smoothing: each step contributes 5 percent, so the direction
                        // reacts slowly to jitter.
                        rotate3dPhiX = rotate3dPhiX * 0.95 + y * 0.05;
                        rotate3dPhiY = rotate3dPhiY * 0.95 + x * 0.05;
                        rotate3direction = 0;
                        break;
                    }
                    case 1: {
                        phi = y;
                        DPoint3 z = rotO;
                        // zu is one unit from rotO along the screen's -x direction. The inverse
                        // screen rotation, applied about rotO, maps it into model coordinates, so
                        // rotO to zu is a model axis parallel to the screen x axis.
                        DPoint3 zu = new DPoint3(rotO.x - 1, rotO.y, rotO.z);
                        CTransform3D tu = painter.getInvRTransform();
                        CTransform3D tut = new CTransform3D();
                        tut.setTranslation(-z.x, -z.y, -z.z);
                        tu.setTranslation(z);
                        tu.mul(tut);
                        tu.transform(zu);
                        Rotate.rotate(curfrag.getMainMoleculeGraph(),
                                z, zu, phi);
                        break;
                    }
                    case 2: {
                        phi = x;
                        DPoint3 z = rotO;
                        DPoint3 zu = new DPoint3(rotO.x, rotO.y - 1, rotO.z);
                        CTransform3D tu = painter.getInvRTransform();
                        CTransform3D tut = new CTransform3D();
                        tut.setTranslation(-z.x, -z.y, -z.z);
                        tu.setTranslation(z);
                        tu.mul(tut);
                        tu.transform(zu);
                        Rotate.rotate(curfrag.getMainMoleculeGraph(),
                                z, zu, phi);
                        break;
                    }
                    default:
                        break;
                }
            }
        } else { //rotation around the screen x or y axis
            phi = rot3DX_YAxis();
        }
        CTransform3D tu = painter.getInvRTransform();
        tu.mul(tr);
        tu.mul(painter.getRTransformRef());
        tu.setRotationCenter(rotO);
        tr = tu;
        rotate3dPhi += phi;
    }

    /**
     * rotates the selection around the x or y direction
     *
     * @return the rotation angle applied, 0 if none
     */
    private double rot3DX_YAxis() {
    	if (!hasSelection()) {
			return 0;
		}
        double phi = 0;
        // Until a direction is locked, pointer steps accumulate. Vertical travel over 0.2 locks
        // rotation around the x axis, and this is checked before horizontal travel over 0.2, which
        // locks the y axis. Nothing turns and 0 is returned while the direction is undecided.
        if (rotate3direction == 0) {
            double a = ptrX - prevPtrX;
            double b = ptrY - prevPtrY;
            rotate3dx += a;
            rotate3dy += b;
            if (Math.abs(rotate3dy) > 0.2) {
                //rotation is around x axis
                rotate3direction = 1;
            } else if (Math.abs(rotate3dx) > 0.2) {
                //rotation is around y axis
                rotate3direction = -1;
            }
        } else {
            MoleculeGraph m = ((MDocument) selectionDoc).getMainMoleculeGraph();

            DPoint3 z = rotO; //rotation center
            double y = ptrY - prevPtrY; //actual mouse difference y
            double x = ptrX - prevPtrX; //actual mouse difference x

            DPoint3 zu = null;
            if (rotate3direction == -1) {
                // While locked, steps that go mostly across the lock are summed instead of
                // applied. Once that sum exceeds 1, the lock flips to the other axis.
                if (Math.abs(y) > Math.abs(x)) {
                    //actual mouse differece is more vertical then horizontal
                    rotate3dy += y;
                } else {
                    rotate3dy = 0;
                    phi = x;
                    //point on the y axis of the rotation
                    zu = new DPoint3(z.x, z.y - 1, z.z);
                    //a slow moving phi value
                    rotate3dPhiY = rotate3dPhiY * 0.95 + x * 0.05;
                    rotate3dPhiX = 0;
                }
                if (Math.abs(rotate3dy) > 1) {
                    rotate3direction = 1;
                    rotate3dy = 0;
                }
            } else { //rotation around the x axis
                if (Math.abs(x) > Math.abs(y)) {
                    //actual mouse differece is more horizontal then vertical
                    rotate3dx += x;
                } else {
                    rotate3dx = 0;
                    phi = y;
                    //point on the x axis of the rotation
                    zu = new DPoint3(z.x - 1, z.y, z.z);
                    //a slow moving phi value
                    rotate3dPhiX = rotate3dPhiX * 0.95 + y * 0.05;
                    rotate3dPhiY = 0;
                }
                if (Math.abs(rotate3dx) > 1) {
                    rotate3direction = -1;
                    rotate3dx = 0;
                }
            }

            // zu is set whenever phi is nonzero, so this guard also keeps a null axis point out of
            // the transform.
            if (phi != 0) {
                CTransform3D tu = painter.getInvRTransform();
                CTransform3D tut = new CTransform3D();
                tut.setTranslation(-z.x, -z.y, -z.z);
                tu.setTranslation(z);
                tu.mul(tut);
                tu.transform(zu);
                Rotate.rotate(m, z, zu, phi);
            }
        }
        return phi;
    }

    /**
     * Prepares the rotation angle for rotation around an atom axis
     *
     * @return the rotation angle
     */
    private double rot3DAtomAxis() {
        DPoint3 r1 = (DPoint3) rotO.clone();
        DPoint3 r2 = (DPoint3) rotAxisPoint.clone();
        CTransform3D m = painter.getRTransform();
        m.transform(r1);
        m.transform(r2);

        double y = ptrY - prevPtrY;
        double x = ptrX - prevPtrX;
        rotate3dPhiX = r2.x - r1.x;
        rotate3dPhiY = -(r2.y - r1.y);
        // phi is the cross product of the axis' screen projection and the pointer step. Moving
        // across the axis turns the fragment, and moving along it does nothing. With a projected
        // axis of (1, 0), a step of (0, 3) gives phi 3 and a step of (3, 0) gives 0. A longer
        // projection turns faster.
        double phi = rotate3dPhiX * y + rotate3dPhiY * x;
        Rotate.rotate(curfrag.getMainMoleculeGraph(),
                rotO, rotAxisPoint, phi);
        return phi;
    }

    /**
     * Prepares and sets the move matrix to move <CODE>curfrag</CODE>
     */
    private void prepareToMoveCurfrag(CTransform3D tr, DPoint3 p) {
        // rotO moves with the fragment so that a later rotation stays centered on it.
        tr.setTranslation(p);
        rotO.x += p.x;
        rotO.y += p.y;
        rotO.z += p.z;
    }

    /**
     * Prepares and sets the Rotation matrix to rotate <code>curfrag</code>
     */
    private void prepareToRotateCurfrag(CTransform3D tr, int useCurfragInfo) {
        // The rotation center is computed from curfrag only on the first rotation step, and
        // rotMethod 1 makes later steps reuse rotO. rotO is kept if calcRotGeom gives no point.
        if (rotMethod != 1) {
            Object[] ret = calcRotGeom(curfrag);
            if (ret[0] instanceof DPoint3) {
                rotO = (DPoint3) ret[0];
            }
            rotMethod = 1;
            if (ret.length == 2) {
            }
        }
        // From here on, moveOrRotateCurfrag takes the screen-space rotation branch, and the 15
        // degree snap uses rotateZPhi.
        moveMode = 2;

        if ((useCurfragInfo & 1) == 0) {
            double phi = getPointerAngleDiff();

            // Steps below 20 degrees accumulate in rotatePhi. Once the sum passes 15 degrees
            // either way, exactly 15 degrees is applied and the rest is dropped. For steps of 0.1
            // rad, the third step gives 0.3 > 0.2618, a 15 degree turn, and the sum restarts at 0.
            // A single step of 20 degrees or more is ignored.
            double rotX = 0.2617993877991494; // 15 degrees
            if (Math.abs(phi) < 0.3490658503988659) { // 20 degrees
                rotatePhi += phi;
                if (rotatePhi > rotX || rotatePhi < -rotX) {
                    double s = Math.signum(rotatePhi);
                    tr.setRotation(0, 0, 1, s * rotX);
                    tr.setRotationCenter(rotO);
                    rotatePhi = 0;

                    rotateZPhi += s * rotX;
                }
            }
        } else {
            // The angle is damped near the center. Each pointer distance is measured in units of
            // 1.54, and their product is capped at 1. With both distances at 0.77, l is 0.25 and
            // only a quarter of the pointer's angle is applied. Beyond 1.54 the full angle is
            // used. Steps that still reach 20 degrees after damping are skipped.
            double l1 = (rotO.distance(getPointerPos())) / 1.54;
            double l2 = (rotO.distance(getPrevPointerPos())) / 1.54;
            double l = Math.min(l1 * l2, 1);
            double phi = getPointerAngleDiff() * l;
            if (Math.abs(phi) < 0.3490658503988659) { // 20 degrees
                tr.setRotation(0, 0, 1, phi);
                tr.setRotationCenter(rotO);
                rotateZPhi += phi;
            }
        }
    }

    /**
     * Snaps the rotation of the current fragment, the flying bond or the
     * preview molecule to a multiple of 15 degrees.
     */
    public void rotateCurrentMoleculeTo15DegreesLine() {
        CTransform3D tr = transformMatrix;
        tr.setIdentity();
        // With an empty curfrag only the preview molecule is snapped. The flying bond is only
        // considered when curfrag is not empty.
        if (curfrag.isEmpty()) {
            if (showMolecule != null) {
                DPoint3[] dpa = getPointsForRotationAngle();
                // IEEEremainder returns the offset from the nearest multiple of 15 degrees,
                // between -7.5 and 7.5 degrees, and negating it turns to that multiple. An angle
                // of 40 degrees gives -5, so the turn is +5, reaching 45.
                tr.setRotation(0, 0, 1, -1.0 * Math.IEEEremainder(dpa[1].
                        angle2D(dpa[0].x, dpa[0].y), 0.2617993877991494));
                tr.setRotationCenter(dpa[0]);
                showMolecule.transform(tr);
            }
            return;
        } else if (flyingBondMol != null) {
            // Atom 0 is the fixed center, and the bond turns until its direction is a multiple of
            // 15 degrees.
            MolAtom a1 = flyingBondMol.getAtom(1), a2 = flyingBondMol.getAtom(0);
            if (a1 != null && a2 != null) {
                DPoint3 p1 = a1.getLocation();
                DPoint3 p2 = a2.getLocation();
                tr.setRotation(0, 0, 1, -1.0 * Math.IEEEremainder(p1.angle2D(p2.x, p2.y), 0.2617993877991494));
                tr.setRotationCenter(p2);
                flyingBondMol.transform(tr);
            }
            return;
        }

        double rad = 0;
        if (jointAtom != null) {
            rad = getAngleDiffTo15Degrees();
        } else if (moveMode == 2) {
            // Snapping by rotateZPhi happens only in rotation mode. Otherwise rad stays 0, but the
            // identity transform is still applied and curfragMoved is set.
            rad = -1.0 * Math.IEEEremainder(rotateZPhi, 0.2617993877991494);
        }
        tr.setRotation(0, 0, 1, rad);
        tr.setRotationCenter(rotO);
        // Adding rad keeps rotateZPhi a multiple of 15 degrees after the snap.
        rotateZPhi += rad;
        curfrag.transform(tr);
        this.curfragMoved = true;
    }

    public void clearIndexesToRot() {
        indexToRot = -1;
        pointIndexToRot = -1;
    }

    public void setIndexesToRot() {
        MoleculeGraph mol = curfrag.getMainMoleculeGraph();
        boolean atomChoosen = false;
        int last = -1;
        if (mol != null && !mol.isEmpty()) {
            MolAtom[] atoma = mol.getAtomArray();
            double actBLength = Double.MAX_VALUE;
            double nearEnough = Double.MAX_VALUE;

            // Hydrogens are skipped. The distance to each other atom is measured in the same
            // transformed frame as the pointer.
            for (int i = 0; i < atoma.length; i++) {
                MolAtom a = atoma[i];
                if (a.getAtno() != 1) {
                    DPoint3 p = a.getLocation();
                    painter.getRTransformRef().transform(p);
                    double d = Math.hypot(p.x - ptrX, p.y - ptrY);
                    if (d < nearEnough) {
                        nearEnough = d;
                        last = i;
                    }
                }
            }
            // actBLength is never lowered, so any non-hydrogen atom wins. With only hydrogens or
            // no atoms, the closest graphical object is used when curfrag has more than one
            // object; otherwise the indexes stay unchanged.
            if (nearEnough < actBLength) {
                indexToRot = last;
                atomChoosen = true;
            }
        }
        if (!atomChoosen && curfrag.getObjectCount() > 1) {
            int[] tmp = findClosestObjectTo(curfrag, ptrX, ptrY);
            indexToRot = tmp[0];
            pointIndexToRot = tmp[1];
        }
    }

    private int pointerDrag0(int modifiers) {
        boolean repaint;
        synchronized (document.getMainMoleculeGraph().getLock()) {
            repaint = sketchMode.pointerDrag(modifiers);
            dragged = true;
            return (repaint) ? 1 : 0;
        }
    }

    /**
     * Copy-drag is bit 2 of the modifiers on non-Mac systems and bit 8 on macOS.
     */
    public boolean isCopyDrag(int modifiers) {
        return (!Environment.MACOS && (modifiers & 2) != 0) ||
                (Environment.MACOS && (modifiers & 8) != 0);
    }

    /**
     * Creates a sketch mode for dragging a copy of the selection or of the
     * pointed atom, bond or graphical object.
     */
    public SketchMode ctrlOptDrag(HourglassHandler h, int x, int y) {
        PointedObject pobj = getPointedObject();
        Molecule m = null;
        MDocument mdoc = null;
        SketchMode sm = null;
        // Returns null unless there is a selection that may be dragged, or the pointer is on an
        // atom, bond or graphical object.
        if ((hasSelection() && maybeDnDDrag()) || //ctrl clicking on the selection
                (pobj != null && pobj instanceof AtomPO) ||
                (pobj != null && pobj instanceof BondPO) ||
                (pobj != null && pobj instanceof MObjectPO))
        {
            if (hasSelection() && maybeDnDDrag()) {
                m = getMolSelection();
                sm = createSM(m, true, h);
            } else if (pobj != null && pobj instanceof AtomPO) {
                // The atom is cloned and valence-checked before it becomes a one-atom molecule.
                MolAtom a = (MolAtom) ((AtomPO) pobj).getAtom().clone();
                a.valenceCheck();
                m = new Molecule(null, a);
                sm = new MoleculeSM(this, m);
            } else if (pobj != null && pobj instanceof BondPO) {
                MolBond mb = ((BondPO) pobj).getBond();
                MolAtom ma1 = mb.getAtom1();
                MolAtom ma2 = mb.getAtom2();
                m = new Molecule(null, mb);
                m.add(ma1);
                m.add(ma2);
                sm = new MoleculeSM(this, m);
            }
            else if (pobj != null && pobj instanceof MObjectPO) {
                MObject o = ((MObjectPO) pobj).getMObject();
                // A handle point is replaced by the rectangle, line or other object that owns it,
                // so the whole object is copied. A point without an owner gives null.
                if (o instanceof MRectanglePoint) {
                    o = ((MRectanglePoint) o).getParentRect();
                } else if (o instanceof MMidPoint) {
                    o = ((MMidPoint) o).getParentLine();
                } else if (o instanceof MPoint) {
                    MObject t = null;
                    List mol = document.getAllObjects();
                    int i = 0;
                    while (i < mol.size() && t == null) {
                        if (o.isChildOf((MObject) mol.get(i))) {
                            t = (MObject) mol.get(i);
                        }
                        i++;
                    }
                    if (t == null) {
                        return null;
                    }
                    o = t;
                }

                // Extra objects of the document are never copied.
                if (getDocument().isExtraObject(o)) {
                    return null;
                }
                getDocument().unhighlightAll();
                getDocument().setDraggedObject(null);
                getDocument().setFocus(null);
                o = (MObject) o.clone();
                m = new Molecule();
                mdoc = new MDocument(m);
                mdoc.addObject(o);

                sm = (SketchMode) sketchCanvas.callback("createMsm", m);

            }
            if (m != null) {
                mdoc = m.getDocument();
            } else {
                mdoc = null;
            }

            if (m != null) {
                CTransform3D tr = new CTransform3D();
                tr.setIdentity();
                DPoint3 c;
                // Copied graphical objects are placed at the pointer. Molecules are placed at
                // their own center, or at their document's center when they have one.
                if (pobj instanceof MObjectPO) {
                    c = painter.calcMolP(x, y);
                } else {
                    c = (mdoc != null) ? mdoc.calcCenter() : m.calcCenter();
                }
                m.setLocation(c);
            }
            return sm;

        } else {
            return null;
        }

    }

    private int pointerEnterExit0(boolean inside) {
        synchronized (document.getMainMoleculeGraph().getLock()) {
            mouseInside = inside;
            setPointedObject(null);
            setPntbond(null);
            pntSgroups = new Sgroup[0];

            // Pointing state is cleared on both enter and exit, and pntAB(false) is called only
            // for a bond or chain piece. Always returns 1.
            if (piece != null &&
                    (piece.isBond() || ChainSM.isChain(piece))) {
                pntAB(false);
            }
        }
        return 1;
    }

    private int buttonDown0(boolean verifyIfHierarchic, int modifiers) {
        // Reset on every press, so curfragMoved tells whether this press moved the fragment.
        curfragMoved = false;
        return sketchMode.buttonDown(verifyIfHierarchic, modifiers);
    }

    public void rebuildReaction() {
        RxnMolecule rm = RxnMolecule.getReaction(getMol());
        if (rm != null) {
            rm.rebuildStructures();
        }
    }

    public boolean canHaveMoreBonds(MolAtom ma) {
        if (!(ma instanceof SgroupAtom)) {
            return true;
        }
        // An S-group atom accepts another bond only while its S-group has free legal attachment
        // atoms; other atoms always do.
        return ((SgroupAtom) ma).getSgroup().getFreeLegalAttachAtoms().length != 0;
    }

    /**
     * Branches the given atom through the AtomActions module.
     *
     * @return the module's result, or 0 if the module gives none
     */
    int branch(MolAtom ma) {
        // Returns 0 when the module does not load or returns null.
        CallbackIface ca = loadModule("AtomActions", null);
        if (ca != null) {
            Integer i = (Integer) ca.callback("branch", ma);
            if (i != null) {
            	return i.intValue();
            } 
        }
		return 0; 
    }

    public boolean isBranchable(MolAtom ma) {
        if (ma instanceof SgroupAtom) {
            return canHaveMoreBonds(ma);
        }
        // An atom without implicit hydrogens cannot be branched. S-group atoms are handled above
        // and instead need a free legal attachment atom.
        if (ma.getImplicitHcount() == 0) {
            return false;
        }
        double x = ma.getX();
        double y = ma.getY();
        double z = ma.getZ();
        // Distances are compared squared; 0.0154 is one hundredth of the 1.54 used for rotation
        // damping.
        double BUFFER = 0.0154;
        double mindist = BUFFER * BUFFER;
        for (int i = 0; i < ma.getBondCount(); i++) {
            MolAtom ca = ma.getLigand(i);
            double xx = ca.getX();
            double yy = ca.getY();
            double zz = ca.getZ();
            double dx = xx - x;
            double dy = yy - y;
            double dz = zz - z;
            if (dx * dx + dy * dy + dz * dz < mindist) {
                return false; //too close to a neighbor
            }
            for (int j = 0; j < ca.getBondCount(); j++) {
                MolAtom cna = ca.getLigand(j);
                if (cna == ma) {
                    continue;
                }
                double xxx = cna.getX();
                double yyy = cna.getY();
                double zzz = cna.getZ();
                double dxx = xxx - x;
                double dyy = yyy - y;
                double dzz = zzz - z;
                if (dxx * dxx + dyy * dyy + dzz * dzz < mindist) {
                    return false; //too close to its neighbor's neighbor
                }
            }
        }
        return true;
    }

    public Molecule getPiece() {
        return piece;
    }

    /**
     * Returns the {@link AtomPO} chosen for the menu, or, when nothing is
     * selected, the one under the pointer
     */
    public AtomPO getAtomPO() {
        AtomPO apo = getAtomPOForMenu();
        if (apo == null) {
            // The pointed atom is only used when nothing is selected.
            PointedObject po = (selectionDoc.isEmpty()) ?
                    getPointedObject() : null;
            return po instanceof AtomPO ? (AtomPO) po : null;
        }
        return apo;
    }
}
