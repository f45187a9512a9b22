/*
 * Draws the water hetero component of a macromolecule through a VisibleMolecule that is created
 * lazily, and holds the selection, hide and fade state and the drawing style for its atoms. The
 * constructor takes atom and bond iterators, with and without hydrogens, from the water component
 * and computes a padded bounding box. The OpenGL work relies on setGL having supplied a context
 * and on initDraw or drawTransparentPart having built the VisibleMolecule. Style settings arrive
 * as string key/value pairs through setDrawProperty, which routes each one to a private setter
 * that updates a field and, once a VisibleMolecule exists, pushes the value to it and flags or
 * triggers a rebuild. Selection, hide and fade operations walk the hydrogen-inclusive iterator,
 * delegate per-atom state to the VisibleMolecule, and then recompute the bounding box.
 */
package beldetia.marvin.space;

import beldetia.struc.MacroMolecule;
import beldetia.struc.MoleculeIterators;

import java.awt.Color;
import java.util.HashMap;
import java.util.Properties;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

/**
 * The MoleculeInterface methods forward to the water component, and VisibleMolecule receives this
 * object in its constructor.
 */
public class WaterVisualizer implements MoleculeIterators.MoleculeInterface, MacroMoleculeComponent.MoleculeVisualizer, UsableObject {

    /**
     * setQuality picks one of three precision sets: the H set for quality 3, the M set for quality
     * 2 and the L set for quality 1. The instance fields start from the M set, which matches the
     * initial quality of 2.
     */
    protected static final int DEFAULT_H_BALL_PRECISION = 4;
    protected static final int DEFAULT_H_SPACEFILL_PRECISION = 4;
    protected static final int DEFAULT_H_BOND_SLICE_PRECISION = 8;
    protected static final int DEFAULT_H_JOINT_PRECISION = 4;
    protected static final int DEFAULT_H_STICK_SLICE_PRECISION = 14;

    protected static final int DEFAULT_M_BALL_PRECISION = 3;
    protected static final int DEFAULT_M_SPACEFILL_PRECISION = 3;
    protected static final int DEFAULT_M_BOND_SLICE_PRECISION = 6;
    protected static final int DEFAULT_M_JOINT_PRECISION = 3;
    protected static final int DEFAULT_M_STICK_SLICE_PRECISION = 12;

    protected static final int DEFAULT_L_BALL_PRECISION = 2;
    protected static final int DEFAULT_L_SPACEFILL_PRECISION = 2;
    protected static final int DEFAULT_L_BOND_SLICE_PRECISION = 4;
    protected static final int DEFAULT_L_JOINT_PRECISION = 2;
    protected static final int DEFAULT_L_STICK_SLICE_PRECISION = 10;

    /**
     * These defaults seed the instance fields, and setValues copies those fields into the
     * VisibleMolecule.
     */
    public static final float DEFAULT_BALL_RADIUS = 0.4f;
    protected static final double DEFAULT_LINE_WIDTH = 0.5;
    protected static final double DEFAULT_BOND_RADIUS = 0.1;
    protected static final double DEFAULT_STICK_RADIUS = 0.15;
    protected static final int DEFAULT_BOND_DISTANCE = 100;
    protected static final int DEFAULT_BOND_WIDTH = 50;

    protected static final boolean SMOOTH_STICKS = false;
    protected static final boolean SCALED_BALLS = false;
    protected static final boolean DISPLAY_BOND_ORDER = true;

    protected static final Color DEFAULT_COLOR = new Color(255, 0, 0);

    /**
     * These are per-atom draw types passed to setAtomDrawType in place of a molecule-wide
     * DRAW_TYPE_* code. Being negative, they cannot collide with the positive codes 2 to 7.
     */
    public static final int HIDDEN = -1;
    public static final int FADED = -2;

    public static final int DRAW_TYPE_WIRE = 2;
    public static final int DRAW_TYPE_BALL = 3;
    public static final int DRAW_TYPE_STICK = 4;
    public static final int DRAW_TYPE_BALL_AND_WIRE = 5;
    public static final int DRAW_TYPE_BALL_AND_STICK = 6;
    public static final int DRAW_TYPE_SPACEFILL = 7;

    /**
     * The map is static and shared by every instance, and each constructor puts the same entries
     * again, so its content does not change. "WireAndBall" and "StickAndBall" are aliases for the
     * same codes as "BallAndWire" and "BallAndStick".
     */
    protected static HashMap drawTypes = new HashMap();

    /**
     * Only keys starting with "Water" are stored here, because setDrawProperty returns before
     * storing any other key.
     */
    protected  Properties drawProperties = new Properties();

    MacroMolecule.HeteroComponent water = null;
    MacroMoleculeComponent mmc = null;
    GL gl = null;
    GLU glu = null;

    protected String name;
    protected UOID uoid = null;
    protected BoundingBox boundingBox = new BoundingBox();

    private boolean drawHydrogens = true;
    private boolean drawLonePairs = false;

    /**
     * colorType 1 means "CPK" and 2 means "Constant", as mapped in setColorType. quality 2 is the
     * "medium" level.
     */
    private int colorType = 1;
    private int drawType = DRAW_TYPE_WIRE;
    private int quality = 2;

    protected float ballRadius = DEFAULT_BALL_RADIUS;
    protected double bondRadius = DEFAULT_BOND_RADIUS;
    protected double stickRadius = DEFAULT_STICK_RADIUS;
    protected double lineWidth = DEFAULT_LINE_WIDTH;

    protected int bondDistance = DEFAULT_BOND_DISTANCE;
    protected int bondWidth = DEFAULT_BOND_WIDTH;
    protected boolean smoothStickColoring = SMOOTH_STICKS;
    protected boolean scaledBalls = SCALED_BALLS;
    protected boolean displayBondOrder = DISPLAY_BOND_ORDER;

    protected int ballPrecision = DEFAULT_M_BALL_PRECISION;
    protected int spacefillPrecision = DEFAULT_M_SPACEFILL_PRECISION;
    protected int bondSlicePrecision = DEFAULT_M_BOND_SLICE_PRECISION;
    protected int stickSlicePrecision = DEFAULT_M_STICK_SLICE_PRECISION;
    protected int jointPrecision = DEFAULT_M_JOINT_PRECISION;

    /**
     * This stays null until initDraw or drawTransparentPart creates it. draw, select, hideSelected
     * and similar methods use it directly, so they expect one of those two methods to have run
     * first.
     */
    VisibleMolecule visibleMolecule = null;

    private boolean visible = true;

    /**
     * These values are computed once in the constructor. atomCount and bondCount come from the
     * iterators created with false, and maxIndex comes from the hydrogen-inclusive iterator.
     */
    protected int atomCount;
    protected int bondCount;
    protected int maxIndex;

    /**
     * These iterators are shared cursors. Every loop resets one before walking it, so one loop
     * must finish before another loop starts on the same iterator.
     */
    private MoleculeIterators.AtomIteratorInterface atoms = null;
    private MoleculeIterators.AtomIteratorInterface atomsWithH = null;
    private MoleculeIterators.BondIteratorInterface bonds = null;
    private MoleculeIterators.BondIteratorInterface bondsWithH = null;

    MoleculeIterators.AtomPropertyInterface atomProps = null;

    protected Color color = DEFAULT_COLOR;

    public WaterVisualizer(MacroMolecule.HeteroComponent water, MacroMoleculeComponent mmc) {
        // The alias names are registered so that either word order given in the "Water.DrawType"
        // property resolves to the same code.
        drawTypes.put("Wire", new Integer(DRAW_TYPE_WIRE));
        drawTypes.put("Ball", new Integer(DRAW_TYPE_BALL));
        drawTypes.put("Stick", new Integer(DRAW_TYPE_STICK));
        drawTypes.put("BallAndWire", new Integer(DRAW_TYPE_BALL_AND_WIRE));
        drawTypes.put("WireAndBall", new Integer(DRAW_TYPE_BALL_AND_WIRE));
        drawTypes.put("BallAndStick", new Integer(DRAW_TYPE_BALL_AND_STICK));
        drawTypes.put("StickAndBall", new Integer(DRAW_TYPE_BALL_AND_STICK));
        drawTypes.put("Spacefill", new Integer(DRAW_TYPE_SPACEFILL));

        this.water = water;
        this.mmc = mmc;

        // The iterators are fetched once here and reused by every later loop.
        atoms = this.water.getAtomIterator(false);
        atomsWithH = this.water.getAtomIterator(true);

        bonds = this.water.getBondIterator(false);
        bondsWithH = this.water.getBondIterator(true);

        this.atomProps = this.water.getAtomProperty();

        // maxIndex is taken from a fresh hydrogen-inclusive iterator rather than from atomsWithH.
        maxIndex = this.water.getAtomIterator(true).getMaxIndex();
        atomCount = atoms.getCount();
        bondCount = bonds.getCount();
        // The bounding box must exist before the molecule is added to a scene, so it is built here
        // from the iterator created without hydrogens.
        setBoundingBox();
        String name = this.water.getName();
        // A null or empty component name falls back to "Water".
        if (name == null || name.length() == 0) {
            name = "Water";
        }
        setName(name);
    }

    /**
     * The VisibleMolecule is notified first, and then the references are dropped. This method
     * expects initDraw or drawTransparentPart to have built the VisibleMolecule.
     */
    public void onRemove() {
        visibleMolecule.onRemove();
        water = null;
        mmc = null;
        atomProps = null;
        visibleMolecule = null;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Each atom position widens the box through setWithCondition, and the result is then padded by
     * 2.0 on every side. For example, atoms spanning x from 1.0 to 3.0 give a box whose x range
     * runs from -1.0 to 5.0.
     */
    private void setBoundingBox() {
        float margin = 2.0f;
        atoms.reset();
        while (atoms.hasNext()) {
            boundingBox.setWithCondition(atoms.getX(),
                                         atoms.getY(),
                                         atoms.getZ());
            atoms.next();
        }
        boundingBox.setMin(boundingBox.minx() - margin,
                           boundingBox.miny() - margin,
                           boundingBox.minz() - margin);
        boundingBox.setMax(boundingBox.maxx() + margin,
                           boundingBox.maxy() + margin,
                           boundingBox.maxz() + margin);
        boundingBox.ready();
    }

    /**
     * The id is requested from the owning component on first use and cached after that.
     */
    public UOID getId() {
        if (uoid == null) {
            uoid = mmc.getUsableObjectId(this);
        }
        return uoid;
    }

    /**
     * This returns false and points callers to the owning MacroMoleculeComponent as the real
     * graphic component.
     */
    public boolean isGraphicComponent() {
        return false;
    }

    public GraphicComponent getGraphicComponent() {
        return mmc;
    }

    public ComponentElement getComponentElement() {
        return mmc.getComponentElement(this);
    }


    public MacroMoleculeComponent getMacroMoleculeComponent() {
        return mmc;
    }

    /**
     * Call this before initDraw or drawTransparentPart, because the VisibleMolecule is constructed
     * with these gl and glu references.
     */
    public void setGL(GL gl, GLU glu) {
        this.gl = gl;
        this.glu = glu;
    }

    /**
     * Only the wire-based styles, codes 2 and 5, have a transparent pass. This returns false until
     * a VisibleMolecule exists.
     */
    public boolean hasTransparentPart() {
        return (visibleMolecule != null) && (visibleMolecule.drawType == DRAW_TYPE_WIRE || visibleMolecule.drawType ==
                                             DRAW_TYPE_BALL_AND_WIRE);
    }

    /**
     * This can be the first call that builds the VisibleMolecule. It returns early when the
     * molecule is hidden or no GL context has been set.
     */
    public void drawTransparentPart() {
        if (!visible || gl == null) {
            return;
        }
        if (visibleMolecule == null) {
            visibleMolecule = new VisibleMolecule(gl, glu, this);
            // setValues must follow construction so that the new VisibleMolecule starts with the
            // current settings instead of its own defaults.
            setValues();
        }
        // glIsList confirms that the 2D display list has been created before it is called.
        if (gl.glIsList(visibleMolecule.getDisplayList2D())) {
            int displayList2D = visibleMolecule.getDisplayList2D();
            gl.glCallList(displayList2D);
        }
    }

    /**
     * This needs gl to be set and the VisibleMolecule to exist, which means initDraw must have
     * run. It performs no null checks.
     */
    public void draw() {
        if (!visible) {
            return;
        }
        gl.glCallList(visibleMolecule.getDisplayList());
    }

    /**
     * The VisibleMolecule is created only once, but init runs on every call.
     */
    public void initDraw() {
        if (visibleMolecule == null) {
            visibleMolecule = new VisibleMolecule(gl, glu, this);
            setValues();
        }
        visibleMolecule.init();
    }

    /**
     * Every setting is copied. jointRadius is derived as stickRadius minus 0.005, so the default
     * of 0.15 gives 0.145. oldStyleStickColoring is the inverse of smoothStickColoring.
     */
    protected void setValues() {
        visibleMolecule.drawHydrogens = drawHydrogens;
        visibleMolecule.drawLonePairs = drawLonePairs;
        visibleMolecule.quality = quality;
        visibleMolecule.colorType = colorType;
        visibleMolecule.drawType = drawType;
        visibleMolecule.ballRadius = ballRadius;
        visibleMolecule.bondRadius = bondRadius;
        visibleMolecule.stickRadius = stickRadius;
        visibleMolecule.lineWidth = lineWidth;
        visibleMolecule.jointRadius = stickRadius - 0.005;
        visibleMolecule.oldStyleStickColoring = !smoothStickColoring;
        visibleMolecule.scaledBalls = scaledBalls;
        visibleMolecule.displayBondOrder = displayBondOrder;
        visibleMolecule.bondDistance = bondDistance;
        visibleMolecule.bondWidth = bondWidth;
        visibleMolecule.ballPrecision = ballPrecision;
        visibleMolecule.spacefillPrecision = spacefillPrecision;
        visibleMolecule.bondSlicePrecision = bondSlicePrecision;
        visibleMolecule.stickSlicePrecision = stickSlicePrecision;
        visibleMolecule.jointPrecision = jointPrecision;
    }

    public boolean isSelectedAtom(int atom) {
        return visibleMolecule.isSelectedAtom(atom);
    }

    /**
     * Hidden atoms are skipped, so after this call isSelected can compare the visible count with
     * the selected count.
     */
    public void select() {
        atomsWithH.reset();
        while (atomsWithH.hasNext()) {
            if (isAtomVisible(atomsWithH.current())) {
                visibleMolecule.selectAtom(atomsWithH.current());
            }
            atomsWithH.next();
        }
    }

    /**
     * The test uses each atom's coordinates, hydrogens included, and atoms that are not visible
     * stay unselected.
     */
    public void selectComponentElementsInside(BoundingBox box) {
        atomsWithH.reset();
        while (atomsWithH.hasNext()) {
            if (box.contains(atomsWithH.getX(), atomsWithH.getY(), atomsWithH.getZ()) && isAtomVisible(atomsWithH.current()))
            //note: bonds are not selected
            {
                visibleMolecule.selectAtom(atomsWithH.current());
            }
            atomsWithH.next();
        }
    }

    public void selectAtom(int atom) {
        visibleMolecule.selectAtom(atom);
    }

    public void unSelectAtom(int atom) {
        visibleMolecule.unSelectAtom(atom);
    }

    public int selectedAtomCount() {
        return visibleMolecule.selectedAtomCount();
    }

    /**
     * Element type 2 resolves to the label of the atom at that index. Any other element type gets
     * the component name.
     */
    public String getDescription(ComponentElement element) {
        if (element.getElementType() == 2) {
            return water.getAtomLabel(element.getElementIndex());
        }
        return water.getName();

    }

    /**
     * Only "molecule", in any case, yields the single element for the whole water component. Any
     * other label yields an empty array.
     */
    public ComponentElement[] getLabelInformation(String label) {
        if (label.equalsIgnoreCase("molecule")) {
            return new ComponentElement[] {mmc.getComponentElement(this)};
        }
        return new ComponentElement[0];
    }

    /**
     * This is true only when every visible atom is selected and at least one is. For example, 3
     * visible and 3 selected gives true, while 0 visible and 0 selected gives false.
     */
    public boolean isSelected() {
        return getVisibleAtomCount() == visibleMolecule.selectedAtomCount() &&
                visibleMolecule.selectedAtomCount() > 0;
    }

    /**
     * This clears the selection on every atom, including hidden ones, unlike select.
     */
    public void unSelect() {
        atomsWithH.reset();
        while (atomsWithH.hasNext()) {
            visibleMolecule.unSelectAtom(atomsWithH.current());
            atomsWithH.next();
        }
    }

    /**
     * The component's irm field is passed along. Nothing is drawn before the VisibleMolecule
     * exists.
     */
    public void drawAtomSelection(int atom) {
        if (visibleMolecule != null) {
            visibleMolecule.drawAtomSelection(atom, mmc.irm);
        }
    }

    /**
     * This asks the water component on each call instead of returning the cached iterator fields,
     * so it does not disturb their positions.
     */
    public MoleculeIterators.AtomIteratorInterface getAtomIterator(boolean withHydrogens) {
        return water.getAtomIterator(withHydrogens);
    }

    public MoleculeIterators.AtomPropertyInterface getAtomProperty() {
        return atomProps;
    }

    public MoleculeIterators.BondIteratorInterface getBondIterator(boolean withHydrogens) {
        return water.getBondIterator(withHydrogens);
    }

    /**
     * Each call builds a new iterator just to read its count.
     */
    public int getAtomCount(boolean withHydrogens) {
        return getAtomIterator(withHydrogens).getCount();
    }

    public int getBondCount(boolean withHydrogens) {
        return getBondIterator(withHydrogens).getCount();
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    public Color getColor() {
        return color;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Before the display lists exist, every atom of a visible molecule counts as visible.
     */
    public boolean isAtomVisible(int atom) {
        if (!visible) { // si la molecula no se ve
            return false;
        }
        if (visibleMolecule == null) { // molecula no se ha hecho la lista de dibujos
            return true;
        }
        return visibleMolecule.isAtomVisible(atom);
    }

    /**
     * Before the VisibleMolecule exists, this returns the full hydrogen-inclusive atom count.
     * After that it counts atoms one by one.
     */
    public int getVisibleAtomCount() {
        if (!visible) {
            return 0;
        }
        if (visibleMolecule == null) {
            return getAtomCount(true);
        }

        int count = 0;

        atomsWithH.reset();
        while (atomsWithH.hasNext()) {
            if (visibleMolecule.isAtomVisible(atomsWithH.current())) {
                count++;
            }
            atomsWithH.next();
        }
        return count;
    }

    /**
     * When the molecule is currently shown and built, every atom's draw type is reset to the
     * molecule-wide type, which clears any hidden and faded states. This happens even for
     * setVisible(true), whereas a molecule that is currently hidden skips the reset.
     */
    public void setVisible(boolean visible) {

        if (this.visible && visibleMolecule != null) {
            atomsWithH.reset();
            while (atomsWithH.hasNext()) {
                visibleMolecule.setAtomDrawType(atomsWithH.current(), visibleMolecule.drawType);
                atomsWithH.next();
            }
            setBoundingBox();
        }

        // The owner recomputes its bounding box only when visibility actually changes.
        if (this.visible == visible) {
            return;
        }
        this.visible = visible;
        mmc.setBoundingBox();
    }

    /**
     * Only faded atoms are restored, and hidden atoms stay hidden. isAtomFaded returns false when
     * no VisibleMolecule exists, so the loop then changes nothing.
     */
    public void showFaded() {
        atomsWithH.reset();
        while (atomsWithH.hasNext()) {
            if (isAtomFaded(atomsWithH.current())) {
                visibleMolecule.setAtomDrawType(atomsWithH.current(),
                                                visibleMolecule.drawType);
            }
            atomsWithH.next();
        }
        setBoundingBox();
    }

    /**
     * Atoms are unselected before they are hidden. Otherwise hidden atoms would still count as
     * selected, and the selected count could exceed the visible count that isSelected compares
     * against.
     */
    public void hideSelected() {
        atomsWithH.reset();
        while (atomsWithH.hasNext()) {
            if (visibleMolecule.isSelectedAtom(atomsWithH.current())) {
                visibleMolecule.unSelectAtom(atomsWithH.current());
                visibleMolecule.setAtomDrawType(atomsWithH.current(), HIDDEN);
            }
            atomsWithH.next();
        }
        setBoundingBox();

    }

    /**
     * Every unselected atom is hidden, including faded ones, and selected atoms keep their current
     * draw type.
     */
    public void hideUnselected() {
        atomsWithH.reset();
        while (atomsWithH.hasNext()) {
            if (!visibleMolecule.isSelectedAtom(atomsWithH.current())) {
                visibleMolecule.setAtomDrawType(atomsWithH.current(), HIDDEN);
            }
            atomsWithH.next();
        }
        setBoundingBox();
    }

    /**
     * As in hideSelected, atoms are unselected first so that faded atoms drop out of the
     * selection.
     */
    public void fadeSelected() {
        atomsWithH.reset();
        while (atomsWithH.hasNext()) {
            if (visibleMolecule.isSelectedAtom(atomsWithH.current())) {
                visibleMolecule.unSelectAtom(atomsWithH.current());

                visibleMolecule.setAtomDrawType(atomsWithH.current(), FADED);
            }
            atomsWithH.next();
        }
        setBoundingBox();

    }


    /**
     * Only atoms that the VisibleMolecule reports as visible are faded, so hidden atoms keep their
     * state.
     */
    public void fadeUnselected() {
        atomsWithH.reset();
        while (atomsWithH.hasNext()) {
            if (visibleMolecule.isAtomVisible(atomsWithH.current()) &&
                !visibleMolecule.isSelectedAtom(atomsWithH.current())) {
                visibleMolecule.setAtomDrawType(atomsWithH.current(), FADED);
            }
            atomsWithH.next();
        }
        setBoundingBox();
    }

    public boolean isAtomFaded(int atom) {
        if (visibleMolecule == null) {
            return false;
        }
        return visibleMolecule.isAtomFaded(atom);
    }

    public boolean isHighlighted() {
        return visibleMolecule.isHighlighted();
    }

    public void setHighlighted(boolean highlighted) {
        visibleMolecule.setHighlighted(highlighted);
    }

    public int getColorType() {
        return colorType;
    }

    /**
     * An unknown name makes the map return null, and calling intValue on null throws. The
     * exception is caught, the message is printed, and type stays -1, so the method returns
     * without changing anything.
     */
    private void setDrawType(String typeName) {

        int type = -1;
        try {
            type = ((Integer) drawTypes.get(typeName)).intValue();
        } catch (Exception e) {
            System.out.println("Unexpected type of draw: " + typeName);
        }

        if (drawType == type || type == -1) {
            return;
        }

        drawType = type;
        if (visibleMolecule != null) {
            visibleMolecule.drawType = drawType;
            visibleMolecule.drawTypeChanged();
        }
    }

    /**
     * Names are matched ignoring case, and unrecognised names are ignored.
     */
    private void setQuality(String qualityName) {
        if (qualityName.equalsIgnoreCase("medium") && quality != 2) {
            setQuality(2);
        } else if (qualityName.equalsIgnoreCase("high") && quality != 3) {
            setQuality(3);
        } else if (qualityName.equalsIgnoreCase("low") && quality != 1) {
            setQuality(1);
        }
    }

    /**
     * Levels 3, 2 and 1 select the H, M and L precision sets. Any other value is stored but keeps
     * the previous precisions. setValues then pushes every field, not only the precisions, before
     * qualityChanged runs.
     */
    private void setQuality(int quality) {
        if (this.quality == quality) {
            return;
        }
        this.quality = quality;
        if (quality == 3) {
            ballPrecision = DEFAULT_H_BALL_PRECISION;
            spacefillPrecision = DEFAULT_H_SPACEFILL_PRECISION;
            jointPrecision = DEFAULT_H_JOINT_PRECISION;
            stickSlicePrecision = DEFAULT_H_STICK_SLICE_PRECISION;
            bondSlicePrecision = DEFAULT_H_BOND_SLICE_PRECISION;
        } else if (quality == 2) {
            ballPrecision = DEFAULT_M_BALL_PRECISION;
            spacefillPrecision = DEFAULT_M_SPACEFILL_PRECISION;
            jointPrecision = DEFAULT_M_JOINT_PRECISION;
            stickSlicePrecision = DEFAULT_M_STICK_SLICE_PRECISION;
            bondSlicePrecision = DEFAULT_M_BOND_SLICE_PRECISION;
        } else if (quality == 1) {
            ballPrecision = DEFAULT_L_BALL_PRECISION;
            spacefillPrecision = DEFAULT_L_SPACEFILL_PRECISION;
            jointPrecision = DEFAULT_L_JOINT_PRECISION;
            stickSlicePrecision = DEFAULT_L_STICK_SLICE_PRECISION;
            bondSlicePrecision = DEFAULT_L_BOND_SLICE_PRECISION;
        }

        if (visibleMolecule != null) {
            setValues();
            visibleMolecule.qualityChanged();
        }
    }

    /**
     * An unchanged value returns early. A change is pushed to the VisibleMolecule, which is asked
     * to rebuild through showHydrogensChanged.
     */
    private void showHydrogens(boolean drawHydrogens) {
        if (this.drawHydrogens == drawHydrogens) {
            return;
        }
        this.drawHydrogens = drawHydrogens;
        if (visibleMolecule != null) {
            visibleMolecule.drawHydrogens = drawHydrogens;
            visibleMolecule.showHydrogensChanged();
        }
    }

    /**
     * The lone-pair flag is pushed to the VisibleMolecule and reported through
     * showHydrogensChanged, the same hook the hydrogen toggle uses.
     */
    private void showLonePairs(boolean drawLonePairs) {
        if (this.drawLonePairs == drawLonePairs) {
            return;
        }
        this.drawLonePairs = drawLonePairs;
        if (visibleMolecule != null) {
            visibleMolecule.drawLonePairs = drawLonePairs;
            visibleMolecule.showHydrogensChanged();
        }
    }

    /**
     * The match is exact and case-sensitive. "CPK" maps to 1 and "Constant" maps to 2, and any
     * other name leaves colorType unchanged.
     */
    private void setColorType(String colorTypeName) {

        int type = -1;
        if (colorTypeName.equals("CPK")) {
            type = 1;
        } else if (colorTypeName.equals("Constant")) {
            type = 2;
        }

        if (colorType == type || type == -1) {
            return;
        }
        colorType = type;
        if (visibleMolecule != null) {
            visibleMolecule.colorType = colorType;
            visibleMolecule.colorTypeChanged();
        }
    }

    /**
     * There is no equality check, so every call triggers colorTypeChanged once the VisibleMolecule
     * exists.
     */
    public void setColor(Color color) {
        this.color = color;
        if (visibleMolecule != null) {
            visibleMolecule.colorTypeChanged();
        }
    }

    private void setSpacefillRadius(float spacefillRadius) {}

    /**
     * Ball size affects both the single ball and the wire rendering, so both are flagged for
     * rebuild.
     */
    private void setBallRadius(float ballRadius) {
        this.ballRadius = ballRadius;
        if (visibleMolecule != null) {
            visibleMolecule.ballRadius = this.ballRadius;
            visibleMolecule.needRecreateOneBall = true;
            visibleMolecule.needRecreateWire = true;
        }
    }

    /**
     * With smooth stick coloring, the bonds and sticks are also flagged for rebuild.
     */
    private void setBondRadius(double bondRadius) {
        this.bondRadius = bondRadius;
        if (visibleMolecule != null) {
            visibleMolecule.bondRadius = this.bondRadius;
            visibleMolecule.needRecreateOneBond = true;
            if (smoothStickColoring) {
                visibleMolecule.needRecreateBonds = true;
                visibleMolecule.needRecreateSticks = true;
            }
        }
    }

    private void setLineWidth(float width) {
        lineWidth = width;
        if (visibleMolecule != null) {
            visibleMolecule.lineWidth = lineWidth;
            visibleMolecule.needRecreateWire = true;
        }
    }

    /**
     * jointRadius stays 0.005 below the stick radius, as in setValues. For example, 0.2 gives
     * 0.195.
     */
    private void setStickRadius(double stickRadius) {
        this.stickRadius = stickRadius;
        if (visibleMolecule != null) {
            visibleMolecule.stickRadius = this.stickRadius;
            visibleMolecule.jointRadius = this.stickRadius - 0.005;
            visibleMolecule.needRecreateOneStick = true;
            visibleMolecule.needRecreateOneJoint = true;
            if (smoothStickColoring) {
                visibleMolecule.needRecreateBonds = true;
                visibleMolecule.needRecreateSticks = true;
            }
        }
    }

    /**
     * Both the bond geometry and the wire depend on this value, so both are flagged for rebuild.
     */
    private void setBondDistance(int bondDistance) {
        this.bondDistance = bondDistance;
        if (visibleMolecule != null) {
            visibleMolecule.bondDistance = bondDistance;
            visibleMolecule.needRecreateBonds = true;
            visibleMolecule.needRecreateWire = true;
        }
    }

    private void setBondWidth(int bondWidth) {
        this.bondWidth = bondWidth;
        if (visibleMolecule != null) {
            visibleMolecule.bondWidth = bondWidth;
            visibleMolecule.needRecreateBonds = true;
            visibleMolecule.needRecreateWire = true;
        }
    }

    /**
     * Here stickStyleChanged is called directly instead of setting rebuild flags.
     */
    private void setSmoothStickStyle(boolean smoothStickColoring) {
        this.smoothStickColoring = smoothStickColoring;
        if (visibleMolecule != null) {
            visibleMolecule.oldStyleStickColoring = !this.smoothStickColoring;
            visibleMolecule.stickStyleChanged();
        }
    }

    private void setScaledBalls(boolean scaledBalls) {
        this.scaledBalls = scaledBalls;
        if (visibleMolecule != null) {
            visibleMolecule.scaledBalls = this.scaledBalls;
            visibleMolecule.needRecreateBalls = true;
        }
    }

    private void setDisplayBondOrder(boolean displayBondOrder) {
        this.displayBondOrder = displayBondOrder;
        if (visibleMolecule != null) {
            visibleMolecule.displayBondOrder = this.displayBondOrder;
            visibleMolecule.needRecreateBonds = true;
            visibleMolecule.needRecreateWire = true;
        }
    }

    /**
     * This returns null for keys that were never stored, which includes every key without the
     * "Water" prefix.
     */
    public String getDrawProperty(String key) {
        return drawProperties.getProperty(key);
    }

    /**
     * The value is stored before it is parsed. A value that fails to parse therefore stays in
     * drawProperties while the exception reaches the caller.
     */
    public void setDrawProperty(String key, String value) {

        // The generic "Quality" key is renamed to "Water.Quality" and handled by a recursive call.
        if (key.equals("Quality")) {
            setDrawProperty("Water.Quality", value);
            return;
        }
        // This check comes before the prefix filter, so a change to the CPK palette refreshes
        // colours even though the key is not stored here.
        if (key.startsWith("Colors.CPK") && visibleMolecule != null) {
            visibleMolecule.colorTypeChanged();
        }

        if (!key.startsWith("Water")) {
            return;
        }

        drawProperties.setProperty(key, value);

        if (key.equals("Water.DrawType")) {
            setDrawType(value);
        } else if (key.equals("Water.Hydrogens")) {
            // Boolean.valueOf returns true only for "true", ignoring case, and any other text
            // gives false.
            showHydrogens(Boolean.valueOf(value).booleanValue());
        } else if (key.equals("Water.LonePairs")) {
            showLonePairs(Boolean.valueOf(value).booleanValue());
        } else if (key.equals("Water.Quality")) {
            setQuality(value);
        }

        // color
        else if (key.equals("Water.Color")) {
            // Color.decode accepts decimal, hex with a "#" or "0x" prefix, and octal, and it
            // throws NumberFormatException for anything else.
            setColor(Color.decode(value));
        } else if (key.equals("Water.ColorType")) {
            setColorType(value);
        }

        // radius
        else if (key.equals("Water.BallRadius")) {
            // Float.valueOf and the other number parsers throw NumberFormatException on malformed
            // text.
            setBallRadius(Float.valueOf(value).floatValue());
        } else if (key.equals("Water.BondRadius")) {
            setBondRadius(Double.parseDouble(value));
        } else if (key.equals("Water.StickRadius")) {
            setStickRadius(Double.parseDouble(value));
        } else if (key.equals("Water.LineWidth")) {
            setLineWidth(Float.valueOf(value).floatValue());
        }

        // advanced
        else if (key.equals("Water.BondDistance")) {
            setBondDistance(Integer.parseInt(value));
        } else if (key.equals("Water.BondWidth")) {
            setBondWidth(Integer.parseInt(value));
        } else if (key.equals("Water.SmoothStickStyle")) {
            setSmoothStickStyle(Boolean.valueOf(value).booleanValue());
        } else if (key.equals("Water.ScaledBalls")) {
            setScaledBalls(Boolean.valueOf(value).booleanValue());
        } else if (key.equals("Water.DisplayBondOrder")) {
            setDisplayBondOrder(Boolean.valueOf(value).booleanValue());
        }

        else if (key.equals("Water.Visible")) {
            // This goes through setVisible, so it also restores hidden and faded atoms when the
            // molecule is currently shown.
            setVisible(Boolean.valueOf(value).booleanValue());
        }
    }
}
