/*
 * Caches atom coordinates, types, residue ordinals and bonds from the molecule's iterators in
 * parallel arrays indexed by atom index, then compiles them into two OpenGL display lists. init
 * must run first to read the molecule and allocate the lists; before that, and after onRemove,
 * getDisplayList returns 0 and compiles nothing. The setters and ...Changed methods only mark the
 * cache dirty, and coordinatesChanged also rereads the molecule. The next getDisplayList or
 * getDisplayList2D call recompiles both lists together. Per-atom draw types, the selection and the
 * highlight flag decide the radius and color of every sphere, cylinder and line.
 */
package beldetia.marvin.space;

import beldetia.marvin.space.util.Palette;
import beldetia.marvin.util.GeomCalc;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeIterators;
import beldetia.struc.PeriodicSystem;

import java.awt.Color;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;
import javax.media.opengl.glu.GLUquadric;

/**
 * Renders a molecule given by its iterators (a ligand, a polymer chain or the waters of a
 * macromolecule) into two OpenGL display lists: the solid part (balls, sticks and bonds)
 * and the line part (wire bonds, faded atoms), which the owner draws in the transparent
 * pass. The owner sets the public drawing fields and calls the matching ...Changed method;
 * the lists are rebuilt at the next getDisplayList call, in the rendering thread.
 * <p>
 * Draw types: 2 wire, 3 ball, 4 stick, 5 ball and wire, 6 ball and stick, 7 spacefill. The
 * draw type of a single atom may be set to -1 (hidden) or -2 (faded: drawn as thin wire).
 * Color types: 1 CPK, 2 constant (the owner's color), 3 residue, 4 chain, 5 secondary
 * structure, 11 rainbow, 12 B-factor.
 */
public class VisibleMolecule {

    /**
     * Codes stored per atom in atomDrawTypes. drawTypeChanged overwrites only the positive codes,
     * so the two negative codes below survive a change of the global type.
     */
    static final int DRAW_TYPE_WIRE = 2;
    static final int DRAW_TYPE_BALL = 3;
    static final int DRAW_TYPE_STICK = 4;
    static final int DRAW_TYPE_BALL_AND_WIRE = 5;
    static final int DRAW_TYPE_BALL_AND_STICK = 6;
    static final int DRAW_TYPE_SPACEFILL = 7;

    /**
     * HIDDEN removes the atom and its bonds from both lists. FADED keeps the atom out of the
     * sphere pass and draws its bonds as darker 1-pixel lines in the solid list.
     */
    static final int HIDDEN = -1;
    static final int FADED = -2;

    /**
     * Atom type code that is shown only when drawLonePairs is set; CPK coloring treats it as type
     * 0.
     */
    private static final int LONE_PAIR = 130;

    /** Radius of the van der Waals sphere scaled to 1 in scaled ball mode. */
    private static final double CARBON_VDW = 1.7;

    // drawing settings, set by the owner
    public boolean drawHydrogens = false;
    public boolean drawLonePairs = false;
    public int quality = GraphicComponent.RENDERING_QUALITY_MEDIUM;
    /**
     * True splits each cylinder at its midpoint into two halves, each in its own atom's color.
     * False draws one cylinder in the per-channel mean of both colors.
     */
    public boolean oldStyleStickColoring = true;
    /**
     * When true, the ball radius is ballRadius times the atom's van der Waals radius over
     * CARBON_VDW; for example, ballRadius 0.4 and a radius of 1.52 give 0.4*1.52/1.7, about 0.358.
     */
    public boolean scaledBalls = false;
    /**
     * When false, every bond is drawn as one line or one cylinder whatever its order.
     */
    public boolean displayBondOrder = true;
    public int colorType = Colors.CPK_MODE;
    public int drawType = DRAW_TYPE_BALL_AND_STICK;
    public double ballRadius = 0.4;
    public double bondRadius = 0.1;
    public double stickRadius = 0.3;
    public double jointRadius = 0.295;
    public double lineWidth = 2.0;
    /**
     * Percent scale of the spacing between the parallel lines of a multiple bond. In line mode the
     * offset is 0.06*bondDistance/100, so 100 gives 0.06. In cylinder mode it is
     * radius*bondDistance/50, so 100 with bondRadius 0.1 gives 0.2.
     */
    public int bondDistance = 100;
    /**
     * Percent of the bond radius kept by each cylinder of a double or triple bond; 50 with
     * bondRadius 0.1 gives 0.05.
     */
    public int bondWidth = 50;
    /**
     * A sphere precision p becomes max(6, 6p) slices and half as many stacks, at least 3; for
     * example, 3 gives 18 slices and 9 stacks.
     */
    public int ballPrecision = 3;
    public int spacefillPrecision = 4;
    /**
     * Cylinder slice counts are passed to gluCylinder as they are, raised to at least 3.
     */
    public int bondSlicePrecision = 8;
    public int stickSlicePrecision = 18;
    public int jointPrecision = 3;
    /**
     * Read only in color type 11, indexed by startIndex plus the atom's residue ordinal. While it
     * is null, atoms fall back to CPK colors.
     */
    public Palette rainbowPalette = null;
    public int startIndex = 0;
    /**
     * Read only in color type 12 with the atom's B-factor. It also needs atom properties; without
     * either, atoms get CPK colors.
     */
    public Palette bfactorPalette = null;

    // rebuild requests, set by the owner
    public boolean needRecreateWire = false;
    public boolean needRecreateOneBall = false;
    public boolean needRecreateOneBond = false;
    public boolean needRecreateBonds = false;
    public boolean needRecreateSticks = false;
    public boolean needRecreateOneStick = false;
    public boolean needRecreateOneJoint = false;
    public boolean needRecreateBalls = false;

    private GL gl;
    private GLU glu;
    private MoleculeIterators.MoleculeInterface molecule;

    /**
     * Base of two consecutive lists from glGenLists, with displayList2D always one above it. The
     * value 0 means the lists are not allocated, and then no rebuild happens.
     */
    private int displayList = 0;
    private int displayList2D = 0;
    /**
     * Starts true, so the first getDisplayList after init compiles the lists.
     */
    private boolean dirty = true;
    private boolean highlighted = false;

    // atom data, indexed by the iterator's atom index
    private int size = 0;
    /**
     * Per-atom arrays of length size. They only grow, so the slot of an atom no longer iterated
     * keeps stale data with exists false. bonded is the exception: it is reallocated on every
     * read.
     */
    private boolean[] exists = new boolean[0];
    private float[] xs = new float[0];
    private float[] ys = new float[0];
    private float[] zs = new float[0];
    private int[] types = new int[0];
    private int[] atomDrawTypes = new int[0];
    boolean[] selectedAtoms = new boolean[0];
    private boolean[] bonded = new boolean[0];
    /**
     * Running count of residue changes in iterator order, starting at 0; rainbow coloring reads
     * it.
     */
    private int[] residueOrdinals = new int[0];
    /**
     * Equals the number of true entries in selectedAtoms, because selectAtom and unSelectAtom
     * ignore repeated calls.
     */
    private int selectedCount = 0;

    // bond data
    private int bondCount = 0;
    /**
     * These arrays may be longer than bondCount. Only the first bondCount entries are valid, and
     * each of them joins two existing atoms.
     */
    private int[] bondAtom1 = new int[0];
    private int[] bondAtom2 = new int[0];
    private int[] bondTypes = new int[0];

    /**
     * @param gl the GL of the scene
     * @param glu the GLU of the scene
     * @param molecule the molecule to draw, its owner
     */
    public VisibleMolecule(GL gl, GLU glu, MoleculeIterators.MoleculeInterface molecule) {
        this.gl = gl;
        this.glu = glu;
        this.molecule = molecule;
    }

    /**
     * Reads the atoms and bonds and allocates the display lists. Every atom gets the
     * current draw type.
     */
    public void init() {
        // Reading first makes atomDrawTypes cover every atom index. Every entry is then reset to
        // the global draw type, which wipes any per-atom HIDDEN or FADED setting.
        readMolecule();
        for (int i = 0; i < size; i++) {
            atomDrawTypes[i] = drawType;
        }
        // The lists are allocated once, and a later init keeps them. glGenLists has to run with
        // the scene's GL context current.
        if (displayList == 0) {
            displayList = gl.glGenLists(2);
            displayList2D = displayList + 1;
        }
        dirty = true;
    }

    private void readMolecule() {
        MoleculeIterators.AtomIteratorInterface it = molecule.getAtomIterator(true);
        // The array length is the largest atom index plus one, so sparse indexes fit. A max index
        // of -1 gives 0 and leaves the arrays as they are.
        int max = it.getMaxIndex() + 1;
        if (max > size) {
            exists = grow(exists, max);
            xs = grow(xs, max);
            ys = grow(ys, max);
            zs = grow(zs, max);
            types = grow(types, max);
            // New slots get the current global draw type and existing slots keep theirs, so a
            // reread through coordinatesChanged preserves hidden and faded atoms.
            int[] dt = new int[max];
            for (int i = 0; i < max; i++) {
                dt[i] = i < size ? atomDrawTypes[i] : drawType;
            }
            atomDrawTypes = dt;
            selectedAtoms = grow(selectedAtoms, max);
            residueOrdinals = grow(residueOrdinals, max);
            size = max;
        }
        // Every slot is cleared first, so an atom missing from this iteration is left out of
        // drawing and out of the bonds.
        for (int i = 0; i < size; i++) {
            exists[i] = false;
        }
        int ordinal = -1;
        int prev = -1;
        for (it.reset(); it.hasNext(); it.next()) {
            int i = it.current();
            // Indexes outside the arrays are skipped; the arrays are not grown for them.
            if (i < 0 || i >= size) {
                continue;
            }
            float x = it.getX();
            // An x of positive infinity or NaN leaves the atom nonexistent, and the bond loop
            // below then drops its bonds.
            if (x == Float.POSITIVE_INFINITY || Float.isNaN(x)) {
                continue;
            }
            exists[i] = true;
            xs[i] = x;
            ys[i] = it.getY();
            zs[i] = it.getZ();
            types[i] = it.getAtomType();
            // The ordinal rises whenever an atom's residue differs from that of the previously
            // read atom; atoms in residues A, A, B get 0, 0, 1.
            if (prev < 0 || !it.sameResidue(prev, i)) {
                ordinal++;
            }
            residueOrdinals[i] = ordinal;
            prev = i;
        }
        // Rebuilt from scratch because bonds can change between reads. Wire atoms left without
        // bonds get a cross in the line list.
        bonded = new boolean[size];
        MoleculeIterators.BondIteratorInterface bi = molecule.getBondIterator(true);
        // The count only sets the starting capacity. A negative count is clamped to 0, and the
        // loop grows the arrays as needed.
        int n = Math.max(bi.getCount(), 0);
        bondAtom1 = new int[n];
        bondAtom2 = new int[n];
        bondTypes = new int[n];
        bondCount = 0;
        for (bi.reset(); bi.hasNext(); bi.next()) {
            int a1 = bi.getAtomIndex(MoleculeIterators.BondIteratorInterface.ATOM1);
            int a2 = bi.getAtomIndex(MoleculeIterators.BondIteratorInterface.ATOM2);
            if (a1 < 0 || a2 < 0 || a1 >= size || a2 >= size || !exists[a1] || !exists[a2]) {
                continue;
            }
            // Capacity grows to twice plus 8; from an empty array it goes 8, 24, 56.
            if (bondCount == bondAtom1.length) {
                bondAtom1 = grow(bondAtom1, bondCount * 2 + 8);
                bondAtom2 = grow(bondAtom2, bondCount * 2 + 8);
                bondTypes = grow(bondTypes, bondCount * 2 + 8);
            }
            bondAtom1[bondCount] = a1;
            bondAtom2[bondCount] = a2;
            bondTypes[bondCount] = bi.getBondType();
            bonded[a1] = true;
            bonded[a2] = true;
            bondCount++;
        }
    }

    /** Returns the display list of the solid part, rebuilt first if needed. */
    public int getDisplayList() {
        // Compilation happens lazily, in the calling thread and with its current GL context.
        rebuildIfNeeded();
        return displayList;
    }

    /** Returns the display list of the line part, rebuilt first if needed. */
    public int getDisplayList2D() {
        rebuildIfNeeded();
        return displayList2D;
    }

    private void rebuildIfNeeded() {
        // With no lists allocated, nothing is compiled and the request flags stay set for later.
        if (displayList == 0) {
            return;
        }
        if (needRecreateWire || needRecreateOneBall || needRecreateOneBond || needRecreateBonds
            || needRecreateSticks || needRecreateOneStick || needRecreateOneJoint
            || needRecreateBalls) {
            dirty = true;
        }
        if (!dirty) {
            return;
        }
        // Both lists are always rebuilt together, even when the change touches only one of them.
        needRecreateWire = false;
        needRecreateOneBall = false;
        needRecreateOneBond = false;
        needRecreateBonds = false;
        needRecreateSticks = false;
        needRecreateOneStick = false;
        needRecreateOneJoint = false;
        needRecreateBalls = false;
        dirty = false;
        createSolidList();
        createLineList();
    }

    public void drawTypeChanged() {
        for (int i = 0; i < size; i++) {
            // Only atoms with a positive draw type follow the new global type; hidden and faded
            // atoms keep theirs.
            if (atomDrawTypes[i] > 0) {
                atomDrawTypes[i] = drawType;
            }
        }
        dirty = true;
    }

    public void colorTypeChanged() {
        // These notifications only mark the lists dirty; the new setting is read when the lists
        // are compiled.
        dirty = true;
    }

    public void qualityChanged() {
        dirty = true;
    }

    public void showHydrogensChanged() {
        dirty = true;
    }

    public void stickStyleChanged() {
        dirty = true;
    }

    /** Rereads the coordinates of the atoms. */
    public void coordinatesChanged() {
        // Rereading refreshes the bonds and residue ordinals as well as the coordinates, and may
        // grow the arrays.
        readMolecule();
        dirty = true;
    }

    /**
     * Sets the draw type of one atom: a draw type, HIDDEN (-1) or FADED (-2).
     */
    public void setAtomDrawType(int atom, int type) {
        // Indexes out of range are ignored without error.
        if (atom >= 0 && atom < size) {
            atomDrawTypes[atom] = type;
            dirty = true;
        }
    }

    public boolean isAtomVisible(int atom) {
        // Visible means existing, not HIDDEN and of a shown type. FADED atoms count as visible
        // here, so callers test isAtomFaded separately.
        if (atom < 0 || atom >= size || !exists[atom] || atomDrawTypes[atom] == HIDDEN) {
            return false;
        }
        return isShownType(types[atom]);
    }

    public boolean isAtomFaded(int atom) {
        return atom >= 0 && atom < size && atomDrawTypes[atom] == FADED;
    }

    private boolean isShownType(int type) {
        // Atoms of type 1 follow drawHydrogens.
        if (type == 1) {
            return drawHydrogens;
        }
        if (type == LONE_PAIR) {
            return drawLonePairs;
        }
        return true;
    }

    public void selectAtom(int atom) {
        // Checking the current flag keeps selectedCount correct when the same atom is selected
        // twice.
        if (atom >= 0 && atom < size && !selectedAtoms[atom]) {
            selectedAtoms[atom] = true;
            selectedCount++;
            dirty = true;
        }
    }

    public void unSelectAtom(int atom) {
        if (atom >= 0 && atom < size && selectedAtoms[atom]) {
            selectedAtoms[atom] = false;
            selectedCount--;
            dirty = true;
        }
    }

    public boolean isSelectedAtom(int atom) {
        return atom >= 0 && atom < size && selectedAtoms[atom];
    }

    public int selectedAtomCount() {
        return selectedCount;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        // Only a real change marks the lists dirty, since highlighting brightens every atom color
        // that is not a selection color.
        if (this.highlighted != highlighted) {
            this.highlighted = highlighted;
            dirty = true;
        }
    }

    /** Frees the display lists. */
    public void onRemove() {
        // Both lists are deleted in one call, which depends on displayList2D being displayList +
        // 1. Resetting both to 0 makes later getDisplayList calls skip compiling, and a new init
        // allocates new lists.
        if (displayList != 0 && gl != null) {
            gl.glDeleteLists(displayList, 2);
        }
        displayList = 0;
        displayList2D = 0;
    }

    /**
     * Draws the atoms for picking (GL_SELECT: each atom under its index as name) or marks
     * the selected atoms (GL_RENDER: a circle around each, facing the viewer).
     * @param selectMode GL.GL_SELECT or GL.GL_RENDER
     * @param rotation GeomCalc matrix turning the view plane into model space
     */
    public void drawAtomSelection(int selectMode, int rotation) {
        GLUquadric q = glu.gluNewQuadric();
        if (selectMode == GL.GL_SELECT) {
            for (int i = 0; i < size; i++) {
                if (!isAtomVisible(i)) {
                    continue;
                }
                // Each atom is drawn under its array index as GL name, so a hit record maps back
                // to the atom index. The pick sphere radius is at least 0.3, so wire and faded
                // atoms, whose radius is 0, can still be picked.
                gl.glPushName(i);
                gl.glPushMatrix();
                gl.glTranslatef(xs[i], ys[i], zs[i]);
                glu.gluSphere(q, Math.max(getAtomRadius(i), 0.3), 8, 6);
                gl.glPopMatrix();
                gl.glPopName();
            }
        } else if (selectedCount > 0) {
            // The ring is built in the view plane as (x, y, 0) and turned into model space by the
            // rotation matrix, so it faces the viewer around each atom center.
            float[] m = GeomCalc.getMatrix(rotation);
            gl.glDisable(GL.GL_LIGHTING);
            gl.glLineWidth(2.0f);
            gl.glColor3bv(Colors.yellow, 0);
            int v = GeomCalc.newVector();
            for (int i = 0; i < size; i++) {
                if (!selectedAtoms[i] || !isAtomVisible(i)) {
                    continue;
                }
                // The ring radius is the pick radius plus 0.1: a 0.4 ball gives 0.5, and a wire
                // atom gives 0.3 + 0.1 = 0.4.
                double r = Math.max(getAtomRadius(i), 0.3) + 0.1;
                gl.glBegin(GL.GL_LINE_LOOP);
                // Twenty-four segments of 15 degrees each close the loop.
                for (int k = 0; k < 24; k++) {
                    double a = 2 * Math.PI * k / 24;
                    GeomCalc.setVector(v, (float) (r * Math.cos(a)), (float) (r * Math.sin(a)), 0f);
                    GeomCalc.multVectorWithMatrix(v, m);
                    gl.glVertex3f(xs[i] + GeomCalc.getX(v), ys[i] + GeomCalc.getY(v),
                                  zs[i] + GeomCalc.getZ(v));
                }
                gl.glEnd();
            }
            // The GeomCalc vector handle is released, and lighting is turned back on for the rest
            // of the scene.
            GeomCalc.deleteVector(v);
            gl.glEnable(GL.GL_LIGHTING);
        }
        glu.gluDeleteQuadric(q);
    }

    // ------------------------------------------------------------------ drawing

    private void createSolidList() {
        GLUquadric q = glu.gluNewQuadric();
        glu.gluQuadricNormals(q, GLU.GLU_SMOOTH);
        // GL_COMPILE records the calls into the list without drawing them now.
        gl.glNewList(displayList, GL.GL_COMPILE);
        for (int i = 0; i < size; i++) {
            if (!isAtomVisible(i) || atomDrawTypes[i] == FADED) {
                continue;
            }
            int dt = atomDrawTypes[i];
            double r = 0;
            // The draw type picks the radius and precision. Ball types use the ball radius,
            // spacefill the van der Waals radius, and stick a joint sphere of jointRadius. Wire
            // leaves r at 0, so no sphere is drawn.
            int precision = ballPrecision;
            if (dt == DRAW_TYPE_BALL || dt == DRAW_TYPE_BALL_AND_WIRE
                || dt == DRAW_TYPE_BALL_AND_STICK) {
                r = getBallRadius(i);
            } else if (dt == DRAW_TYPE_SPACEFILL) {
                r = getVdwRadius(i);
                precision = spacefillPrecision;
            } else if (dt == DRAW_TYPE_STICK) {
                r = jointRadius;
                precision = jointPrecision;
            }
            if (r <= 0) {
                continue;
            }
            gl.glColor3bv(getAtomColor(i), 0);
            gl.glPushMatrix();
            gl.glTranslatef(xs[i], ys[i], zs[i]);
            int slices = sphereSlices(precision);
            glu.gluSphere(q, r, slices, Math.max(slices / 2, 3));
            gl.glPopMatrix();
        }
        // Cylinders are drawn only when both ends have the same draw type. Two stick atoms get one
        // thick cylinder whatever the bond order; two ball and stick atoms get thin bonds that
        // show the order. Mixed pairs, such as stick next to ball, get no cylinder.
        for (int b = 0; b < bondCount; b++) {
            int a1 = bondAtom1[b];
            int a2 = bondAtom2[b];
            if (!isAtomVisible(a1) || !isAtomVisible(a2) || isAtomFaded(a1) || isAtomFaded(a2)) {
                continue;
            }
            int dt1 = atomDrawTypes[a1];
            int dt2 = atomDrawTypes[a2];
            if (dt1 == DRAW_TYPE_STICK && dt2 == DRAW_TYPE_STICK) {
                drawBond(q, a1, a2, 1, stickRadius, stickSlicePrecision);
            } else if (dt1 == DRAW_TYPE_BALL_AND_STICK && dt2 == DRAW_TYPE_BALL_AND_STICK) {
                drawBond(q, a1, a2, displayBondOrder ? bondTypes[b] : 1, bondRadius,
                         bondSlicePrecision);
            }
        }
        // faded atoms: thin dark lines
        gl.glDisable(GL.GL_LIGHTING);
        // Bonds with a faded end are drawn here as dim lines, because the line list skips them.
        // Lighting is off so the given colors show unchanged.
        gl.glLineWidth(1.0f);
        gl.glBegin(GL.GL_LINES);
        for (int b = 0; b < bondCount; b++) {
            int a1 = bondAtom1[b];
            int a2 = bondAtom2[b];
            if (isAtomVisible(a1) && isAtomVisible(a2) && (isAtomFaded(a1) || isAtomFaded(a2))) {
                drawLineBond(a1, a2, 1, true);
            }
        }
        gl.glEnd();
        gl.glEnable(GL.GL_LIGHTING);
        gl.glEndList();
        glu.gluDeleteQuadric(q);
    }

    private void createLineList() {
        gl.glNewList(displayList2D, GL.GL_COMPILE);
        gl.glDisable(GL.GL_LIGHTING);
        // The line list takes only bonds whose two ends are wire or ball and wire, drawn at the
        // owner's lineWidth.
        gl.glLineWidth((float) lineWidth);
        gl.glBegin(GL.GL_LINES);
        for (int b = 0; b < bondCount; b++) {
            int a1 = bondAtom1[b];
            int a2 = bondAtom2[b];
            if (!isAtomVisible(a1) || !isAtomVisible(a2)) {
                continue;
            }
            if (!isWire(atomDrawTypes[a1]) || !isWire(atomDrawTypes[a2])) {
                continue;
            }
            drawLineBond(a1, a2, displayBondOrder ? bondTypes[b] : 1, false);
        }
        gl.glEnd();
        // atoms without bonds are marked with a small cross
        gl.glBegin(GL.GL_LINES);
        for (int i = 0; i < size; i++) {
            if (bonded[i] || !isAtomVisible(i) || !isWire(atomDrawTypes[i])) {
                continue;
            }
            gl.glColor3bv(getAtomColor(i), 0);
            // Each cross has three arms, 0.5 long, along the axes through the atom center.
            float d = 0.25f;
            gl.glVertex3f(xs[i] - d, ys[i], zs[i]);
            gl.glVertex3f(xs[i] + d, ys[i], zs[i]);
            gl.glVertex3f(xs[i], ys[i] - d, zs[i]);
            gl.glVertex3f(xs[i], ys[i] + d, zs[i]);
            gl.glVertex3f(xs[i], ys[i], zs[i] - d);
            gl.glVertex3f(xs[i], ys[i], zs[i] + d);
        }
        gl.glEnd();
        // Lighting is turned back on so later solid drawing is lit.
        gl.glEnable(GL.GL_LIGHTING);
        gl.glEndList();
    }

    private static boolean isWire(int dt) {
        return dt == DRAW_TYPE_WIRE || dt == DRAW_TYPE_BALL_AND_WIRE;
    }

    /**
     * Draws a bond as line segments, each half in the color of its atom; double and triple
     * bonds as parallel lines.
     */
    private void drawLineBond(int a1, int a2, int order, boolean faded) {
        byte[] c1 = getAtomColor(a1);
        byte[] c2 = getAtomColor(a2);
        if (faded) {
            c1 = Colors.darker(c1);
            c2 = Colors.darker(c2);
        }
        // Offset for line bonds: 0.06 scaled by bondDistance percent, with the parallel lines at
        // multiples of it.
        float[] off = getOffset(a1, a2, 0.06f * bondDistance / 100f);
        int lines = order == 2 ? 2 : order == 3 ? 3 : 1;
        for (int k = 0; k < lines; k++) {
            // The line multipliers are 0 for a single bond, -1 and +1 for a double, and -2, 0, +2
            // for a triple. With bondDistance 100, the lines of a triple bond lie 0.12 apart.
            float s = lines == 1 ? 0 : lines == 2 ? (k == 0 ? -1 : 1) : (k - 1) * 2;
            float ox = off[0] * s;
            float oy = off[1] * s;
            float oz = off[2] * s;
            // Each line is split at its midpoint so each half takes its atom's color. GL_LINES
            // takes vertices in pairs, so these four vertices make two segments.
            float mx = (xs[a1] + xs[a2]) / 2;
            float my = (ys[a1] + ys[a2]) / 2;
            float mz = (zs[a1] + zs[a2]) / 2;
            gl.glColor3bv(c1, 0);
            gl.glVertex3f(xs[a1] + ox, ys[a1] + oy, zs[a1] + oz);
            gl.glVertex3f(mx + ox, my + oy, mz + oz);
            gl.glColor3bv(c2, 0);
            gl.glVertex3f(mx + ox, my + oy, mz + oz);
            gl.glVertex3f(xs[a2] + ox, ys[a2] + oy, zs[a2] + oz);
        }
    }

    /**
     * Draws a bond as cylinders. Single bonds (and all bonds in stick mode) are one cylinder;
     * double and triple bonds are thinner parallel cylinders. With old style coloring each
     * half gets the color of its atom; otherwise one cylinder of the mean color is drawn.
     */
    private void drawBond(GLUquadric q, int a1, int a2, int order, double radius, int slices) {
        int lines = order == 2 ? 2 : order == 3 ? 3 : 1;
        // An aromatic order is always drawn as a single cylinder.
        if (order == MolBond.AROMATIC) {
            lines = 1;
        }
        // A single cylinder keeps the full radius, and multiple cylinders shrink by bondWidth
        // percent; radius 0.1 with bondWidth 50 gives 0.05.
        double r = lines == 1 ? radius : radius * bondWidth / 100.0;
        // The spacing is radius*bondDistance/50, so with radius 0.1 and bondDistance 100 a double
        // bond's cylinders are centered 0.2 from the axis and 0.4 apart.
        float[] off = getOffset(a1, a2, (float) (radius * bondDistance / 50.0));
        byte[] c1 = getAtomColor(a1);
        byte[] c2 = getAtomColor(a2);
        for (int k = 0; k < lines; k++) {
            float s = lines == 1 ? 0 : lines == 2 ? (k == 0 ? -1 : 1) : (k - 1) * 2;
            float[] p1 = {xs[a1] + off[0] * s, ys[a1] + off[1] * s, zs[a1] + off[2] * s};
            float[] p2 = {xs[a2] + off[0] * s, ys[a2] + off[1] * s, zs[a2] + off[2] * s};
            if (oldStyleStickColoring) {
                float[] mid = {(p1[0] + p2[0]) / 2, (p1[1] + p2[1]) / 2, (p1[2] + p2[2]) / 2};
                gl.glColor3bv(c1, 0);
                drawCylinder(q, p1, mid, r, slices);
                gl.glColor3bv(c2, 0);
                drawCylinder(q, mid, p2, r, slices);
            } else {
                byte[] c = new byte[] {(byte) ((c1[0] + c2[0]) / 2), (byte) ((c1[1] + c2[1]) / 2),
                                       (byte) ((c1[2] + c2[2]) / 2)};
                gl.glColor3bv(c, 0);
                drawCylinder(q, p1, p2, r, slices);
            }
        }
    }

    private void drawCylinder(GLUquadric q, float[] p1, float[] p2, double r, int slices) {
        // gluCylinder draws along +z from the origin, so the matrix is moved to p1 and +z is
        // turned onto p2 - p1.
        float dx = p2[0] - p1[0];
        float dy = p2[1] - p1[1];
        float dz = p2[2] - p1[2];
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A cylinder of zero length, from coincident points, is skipped; this also avoids dividing
        // by zero below.
        if (len < 1e-6) {
            return;
        }
        gl.glPushMatrix();
        gl.glTranslatef(p1[0], p1[1], p1[2]);
        // rotate the z axis onto the bond direction
        double ax = -dy;
        double ay = dx;
        double angle = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, dz / len))));
        // For a direction along z the cross product is zero, so the x axis is used with an angle
        // of 0 or 180 degrees.
        if (Math.abs(ax) < 1e-9 && Math.abs(ay) < 1e-9) {
            ax = 1;
            ay = 0;
        }
        gl.glRotated(angle, ax, ay, 0);
        // The slice count is raised to at least 3, with one stack along the length.
        glu.gluCylinder(q, r, r, len, Math.max(slices, 3), 1);
        gl.glPopMatrix();
    }

    /**
     * Returns a vector perpendicular to the bond, of the given length, for drawing the lines
     * of multiple bonds; it lies in the plane of a neighbour bond where there is one.
     */
    private float[] getOffset(int a1, int a2, float length) {
        float bx = xs[a2] - xs[a1];
        float by = ys[a2] - ys[a1];
        float bz = zs[a2] - zs[a1];
        // The reference direction defaults to z when a1 has no other bond.
        float rx = 0;
        float ry = 0;
        float rz = 1;
        // The first other bond of a1, in bond order, gives the reference, so the lines of a
        // multiple bond lie in the plane of that neighbour. The scan is linear in bondCount for
        // each bond drawn.
        for (int b = 0; b < bondCount; b++) {
            int n = -1;
            if (bondAtom1[b] == a1 && bondAtom2[b] != a2) {
                n = bondAtom2[b];
            } else if (bondAtom2[b] == a1 && bondAtom1[b] != a2) {
                n = bondAtom1[b];
            }
            if (n >= 0) {
                rx = xs[n] - xs[a1];
                ry = ys[n] - ys[a1];
                rz = zs[n] - zs[a1];
                break;
            }
        }
        // component of r perpendicular to the bond
        float bb = bx * bx + by * by + bz * bz;
        // t is the projection factor, and 0 for coincident atoms. For example, bond (1,0,0) and r
        // (1,1,0) give t = 1 and a perpendicular of (0,1,0).
        float t = bb > 0 ? (rx * bx + ry * by + rz * bz) / bb : 0;
        float px = rx - t * bx;
        float py = ry - t * by;
        float pz = rz - t * bz;
        float pl = (float) Math.sqrt(px * px + py * py + pz * pz);
        if (pl < 1e-6) {
            // r is parallel to the bond: take any perpendicular
            px = -by;
            py = bx;
            pz = 0;
            pl = (float) Math.sqrt(px * px + py * py);
            // A bond along z also gives zero here, so the x axis is used.
            if (pl < 1e-6) {
                px = 1;
                py = 0;
                pl = 1;
            }
        }
        // The perpendicular is normalized, then scaled to the requested length.
        return new float[] {px / pl * length, py / pl * length, pz / pl * length};
    }

    private int sphereSlices(int precision) {
        return Math.max(6, 6 * precision);
    }

    private double getBallRadius(int atom) {
        if (scaledBalls) {
            return ballRadius * getVdwRadius(atom) / CARBON_VDW;
        }
        return ballRadius;
    }

    private double getVdwRadius(int atom) {
        int t = types[atom];
        // Types outside 1..119, and lookups that give 0 or less, fall back to CARBON_VDW; the lone
        // pair type therefore gets 1.7.
        double r = t > 0 && t < 120 ? PeriodicSystem.getVanDerWaalsRadius(t) : 0;
        return r > 0 ? r : CARBON_VDW;
    }

    /**
     * Radius used for picking and selection rings. Wire, hidden and faded atoms give 0, and the
     * callers raise it to 0.3.
     */
    private double getAtomRadius(int atom) {
        int dt = atomDrawTypes[atom];
        if (dt == DRAW_TYPE_SPACEFILL) {
            return getVdwRadius(atom);
        }
        if (dt == DRAW_TYPE_BALL || dt == DRAW_TYPE_BALL_AND_WIRE || dt == DRAW_TYPE_BALL_AND_STICK) {
            return getBallRadius(atom);
        }
        if (dt == DRAW_TYPE_STICK) {
            return jointRadius;
        }
        return 0;
    }

    /**
     * Returns the color of an atom by the color type, brighter while highlighted; a selected
     * atom has the selection color, as a selected ion has.
     */
    private byte[] getAtomColor(int atom) {
        // The selection color overrides every color type and is not brightened by highlighting.
        if (selectedAtoms[atom]) {
            return Colors.selected;
        }
        byte[] c = null;
        // Atom properties may be null; residue, secondary structure and B-factor coloring then
        // fall back to CPK.
        MoleculeIterators.AtomPropertyInterface props = molecule.getAtomProperty();
        switch (colorType) {
        case Colors.CONSTANT_MODE:
            c = getConstantColor();
            break;
        case Colors.RESIDUE_MODE:
            if (props != null) {
                c = Colors.getResidueByteColor(props.getResidueTypeId(atom));
            }
            break;
        case Colors.CHAIN_MODE:
            // Chain color needs the molecule to be a PolymerVisualizer; any other owner falls back
            // to CPK.
            if (molecule instanceof PolymerVisualizer) {
                c = Colors.getChainColor(((PolymerVisualizer) molecule).getChainNumber());
            }
            break;
        case Colors.SS_MODE:
            if (props != null) {
                c = Colors.getSecondaryTypeColor(props.getSecondaryStructureType(atom));
            }
            break;
        case 11:
            if (rainbowPalette != null) {
                c = rainbowPalette.getByteColor(startIndex + residueOrdinals[atom]);
            }
            break;
        case 12:
            if (bfactorPalette != null && props != null) {
                c = bfactorPalette.getByteColor(props.getBFactor(atom));
            }
            break;
        default:
            break;
        }
        // Every mode that found no color ends here, CPK mode included.
        if (c == null) {
            int t = types[atom];
            c = Colors.getCPKByteColor(t == LONE_PAIR ? 0 : t);
        }
        return highlighted ? Colors.brighter(c) : c;
    }

    private byte[] getConstantColor() {
        Color color = null;
        // The color comes from the owner when it is a visualizer or a graphic component. Other
        // owners and a null color give white.
        if (molecule instanceof MacroMoleculeComponent.MoleculeVisualizer) {
            color = ((MacroMoleculeComponent.MoleculeVisualizer) molecule).getColor();
        } else if (molecule instanceof GraphicComponent) {
            color = ((GraphicComponent) molecule).getColor();
        }
        if (color == null) {
            return Colors.white;
        }
        // glColor3bv takes signed bytes, with 127 as full intensity, so each 0..255 channel is
        // halved; 255 becomes 127.
        return new byte[] {(byte) (color.getRed() / 2), (byte) (color.getGreen() / 2),
                           (byte) (color.getBlue() / 2), (byte) 127};
    }

    private static boolean[] grow(boolean[] a, int n) {
        // Copies the common prefix into a new array of length n. Extra slots stay false, 0 or 0f,
        // and an n below the old length truncates.
        boolean[] r = new boolean[n];
        System.arraycopy(a, 0, r, 0, Math.min(a.length, n));
        return r;
    }

    private static float[] grow(float[] a, int n) {
        float[] r = new float[n];
        System.arraycopy(a, 0, r, 0, Math.min(a.length, n));
        return r;
    }

    private static int[] grow(int[] a, int n) {
        int[] r = new int[n];
        System.arraycopy(a, 0, r, 0, Math.min(a.length, n));
        return r;
    }
}
