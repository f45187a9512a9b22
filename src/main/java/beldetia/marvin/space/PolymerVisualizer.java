/*
 * Renders one polymer chain of a macromolecule component with OpenGL, and handles its selection,
 * hiding and fading. The constructor caches the polymer's atom and bond iterators and their
 * counts, then computes a padded bounding box around the atoms. Draw settings live in this
 * object's fields. They are copied into a VisibleMolecule, which is created lazily by initDraw or
 * drawTransparentPart; later changes either raise that object's change hooks or set its
 * needRecreate flags. setDrawProperty turns property strings into the typed private setters.
 * Selection, hide and fade operations walk the shared with-hydrogen iterator, change per-atom
 * state in the VisibleMolecule and then recompute the bounding box.
 */
package beldetia.marvin.space;

import beldetia.marvin.space.util.Palette;
import beldetia.struc.MacroMolecule;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeIterators;

import java.awt.Color;
import java.util.HashMap;
import java.util.Properties;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

/**
 * Serves three roles. It is the molecule interface that VisibleMolecule receives as `this`, the
 * visualizer that MacroMoleculeComponent holds, and a usable object with an id taken from that
 * component.
 */
public class PolymerVisualizer implements MoleculeIterators.MoleculeInterface, MacroMoleculeComponent.MoleculeVisualizer, UsableObject {

    /**
     * The H, M and L precision sets equal the literals that setQuality(int) assigns for quality 3,
     * 2 and 1. The constructor starts with the M values.
     */
    protected static final int DEFAULT_H_BALL_PRECISION = 3;
    protected static final int DEFAULT_H_SPACEFILL_PRECISION = 3;
    protected static final int DEFAULT_H_JOINT_PRECISION = 3;
    private static final int DEFAULT_H_BOND_SLICE_PRECISION = 8;
    private static final int DEFAULT_H_STICK_SLICE_PRECISION = 12;
    protected static final int DEFAULT_M_BALL_PRECISION = 2;
    protected static final int DEFAULT_M_SPACEFILL_PRECISION = 3;
    protected static final int DEFAULT_M_JOINT_PRECISION = 2;
    private static final int DEFAULT_M_BOND_SLICE_PRECISION = 6;
    private static final int DEFAULT_M_STICK_SLICE_PRECISION = 8;
    protected static final int DEFAULT_L_BALL_PRECISION = 2;
    protected static final int DEFAULT_L_SPACEFILL_PRECISION = 2;
    protected static final int DEFAULT_L_JOINT_PRECISION = 1;
    protected static final int DEFAULT_L_BOND_SLICE_PRECISION = 4;
    protected static final int DEFAULT_L_STICK_SLICE_PRECISION = 6;
    protected static final double DEFAULT_BALL_RADIUS = 0.4D;
    protected static final double DEFAULT_BOND_RADIUS = 0.1D;
    protected static final double DEFAULT_STICK_RADIUS = 0.15D;
    protected static final double DEFAULT_LINE_WIDTH = 2.0D;
    protected static final int DEFAULT_BOND_DISTANCE = 100;
    protected static final int DEFAULT_BOND_WIDTH = 50;
    protected static final boolean SMOOTH_STICKS = false;
    protected static final boolean SCALED_BALLS = false;
    protected static final boolean DISPLAY_BOND_ORDER = true;
    protected static final Color DEFAULT_COLOR = new Color(190, 190, 190);
    /**
     * These codes match the values stored in drawTypes. hasTransparentPart treats 2 (wire) and 5
     * (ball and wire) as having a transparent part.
     */
    public static final int DRAW_TYPE_WIRE = 2;
    public static final int DRAW_TYPE_BALL = 3;
    public static final int DRAW_TYPE_STICK = 4;
    public static final int DRAW_TYPE_BALL_AND_WIRE = 5;
    public static final int DRAW_TYPE_BALL_AND_STICK = 6;
    public static final int DRAW_TYPE_SPACEFILL = 7;
    /**
     * Static, so it is shared by every instance. Each constructor fills it again with the same
     * pairs, and both word orders map to the same code.
     */
    protected static HashMap drawTypes = new HashMap();
    /**
     * Holds the raw strings accepted by setDrawProperty: the "MacroMolecule" keys and "Quality".
     * getDrawProperty reads them back unchanged.
     */
    protected java.util.Properties drawProperties;
    MacroMolecule.Polymer poly;
    private int chainNo;
    private UOID uoid;
    MacroMoleculeComponent mmc;
    GL gl;
    GLU glu;
    protected BoundingBox boundingBox;
    protected String name;
    private boolean drawHydrogens;
    private boolean drawLonePairs;
    /**
     * Starts as a placeholder and is replaced by the component's draw type at the end of the
     * constructor.
     */
    private int drawType;
    private int colorType;
    /**
     * 1 means low, 2 medium and 3 high, following setQuality(String).
     */
    private int quality;
    protected int ballPrecision;
    protected int spacefillPrecision;
    protected int bondSlicePrecision;
    protected int stickSlicePrecision;
    protected int jointPrecision;
    protected double ballRadius;
    protected double bondRadius;
    protected double stickRadius;
    protected double lineWidth;
    protected int bondDistance;
    protected int bondWidth;
    /**
     * The inverse of the SmoothStickStyle setting. When it is false, bond and stick radius changes
     * also force the full bond and stick geometry to be rebuilt.
     */
    protected boolean oldStyleStickColoring;
    protected boolean scaledBalls;
    protected boolean displayBondOrder;
    private boolean visible;
    /**
     * Null until initDraw or drawTransparentPart runs. draw, the selection, hide, fade and
     * highlight methods dereference it without a check, so one of those two must be called first.
     */
    VisibleMolecule visibleMolecule;
    private Color color;
    /**
     * These four iterators are shared cursors. Every loop in this class resets one of them, so a
     * loop over atomsWithH must not call another method that also loops over atomsWithH.
     */
    private MoleculeIterators.AtomIteratorInterface atoms;
    private MoleculeIterators.AtomIteratorInterface atomsWithH;
    private MoleculeIterators.BondIteratorInterface bonds;
    private MoleculeIterators.BondIteratorInterface bondsWithH;
    private MoleculeIterators.AtomPropertyInterface atomProps;
    private Palette rainbowPalette;
    /**
     * Passed to the VisibleMolecule only when initDraw creates it. A later setRainbowPalette call
     * does not reach an existing VisibleMolecule.
     */
    private int startIndex;
    private Palette bfactorPalette;
    /**
     * The counts are read once in the constructor and are never refreshed.
     */
    private int atomCount;
    private int atomCountWithH;
    private int bondCount;
    private int bondCountWithH;

    public PolymerVisualizer(MacroMolecule.Polymer poly, MacroMoleculeComponent mmc) {
        // Repeated puts store identical values, so building several visualizers leaves the shared
        // map the same.
        drawTypes.put("Wire", Integer.valueOf(2));
        drawTypes.put("Ball", Integer.valueOf(3));
        drawTypes.put("Stick", Integer.valueOf(4));
        drawTypes.put("BallAndWire", Integer.valueOf(5));
        drawTypes.put("WireAndBall", Integer.valueOf(5));
        drawTypes.put("BallAndStick", Integer.valueOf(6));
        drawTypes.put("StickAndBall", Integer.valueOf(6));
        drawTypes.put("Spacefill", Integer.valueOf(7));
        this.drawProperties = new java.util.Properties();
        // The fields are reset to defaults first; poly, mmc, the iterators and the counts are
        // assigned for real further down.
        this.poly = null;
        this.uoid = null;
        this.mmc = null;
        this.gl = null;
        this.glu = null;
        this.boundingBox = new BoundingBox();
        this.drawHydrogens = false;
        this.drawLonePairs = true;
        this.drawType = 2;
        this.colorType = 1;
        this.quality = 2;
        // These precisions are the medium set that setQuality(2) would assign, which keeps them
        // consistent with quality 2.
        this.ballPrecision = 2;
        this.spacefillPrecision = 3;
        this.bondSlicePrecision = 6;
        this.stickSlicePrecision = 8;
        this.jointPrecision = 2;
        this.ballRadius = 0.4D;
        this.bondRadius = 0.1D;
        this.stickRadius = 0.15D;
        this.lineWidth = 2.0D;
        this.bondDistance = 100;
        this.bondWidth = 50;
        this.oldStyleStickColoring = true;
        this.scaledBalls = false;
        this.displayBondOrder = true;
        this.visible = true;
        this.visibleMolecule = null;
        this.color = DEFAULT_COLOR;
        this.atoms = null;
        this.atomsWithH = null;
        this.bonds = null;
        this.bondsWithH = null;
        this.atomProps = null;
        this.rainbowPalette = null;
        this.startIndex = 0;
        this.bfactorPalette = null;
        this.atomCount = 0;
        this.atomCountWithH = 0;
        this.bondCount = 0;
        this.bondCountWithH = 0;
        this.poly = poly;
        this.mmc = mmc;
        // Iterators are fetched once here and handed out as-is by getAtomIterator and
        // getBondIterator.
        this.atoms = poly.getAtomIterator(false);
        this.atomsWithH = poly.getAtomIterator(true);
        this.bonds = poly.getBondIterator(false);
        this.bondsWithH = poly.getBondIterator(true);
        this.atomProps = poly.getAtomProperty();
        this.atomCount = this.atoms.getCount();
        this.atomCountWithH = this.atomsWithH.getCount();
        this.bondCount = this.bonds.getCount();
        this.bondCountWithH = this.bondsWithH.getCount();
        // visibleMolecule is still null here, so isAtomVisible is true for every atom and the
        // initial box covers all atoms, hydrogens included.
        setBoundingBox();
        this.drawType = mmc.drawType;
        String name = poly.getName();
        // An empty or null polymer name falls back to the display name "Polymer".
        if ((name == null) || (name.length() == 0)) {
            name = "Polymer";
        }
        setName(name);
    }

    /**
     * Releases the polymer, component and property references. After this, getId on a fresh id,
     * getComponentElement, getDescription and anything else that reads mmc, poly or atomProps
     * cannot be used.
     */
    public void onRemove() {
        if (this.visibleMolecule != null) {
            this.visibleMolecule.onRemove();
        }
        this.poly = null;
        this.mmc = null;
        this.atomProps = null;
        this.visibleMolecule = null;
    }

    /**
     * Asks the owning component for an id on the first call, then returns the cached value.
     */
    public UOID getId() {
        if (this.uoid == null) {
            this.uoid = this.mmc.getUsableObjectId(this);
        }
        return this.uoid;
    }

    /**
     * Reports false even though getGraphicComponent returns the owning component.
     */
    public boolean isGraphicComponent() {
        return false;
    }

    public GraphicComponent getGraphicComponent() {
        return this.mmc;
    }

    public ComponentElement getComponentElement() {
        return this.mmc.getComponentElement(this);
    }

    public MacroMoleculeComponent getMacroMoleculeComponent() {
        return this.mmc;
    }

    public MacroMolecule.Polymer getPolymer() {
        return this.poly;
    }

    /**
     * Builds a new Molecule on every call by letting the polymer add its contents to it.
     */
    public Molecule toMolecule() {
        Molecule molecule = new Molecule();
        this.poly.addToMolecule(molecule);
        return molecule;
    }

    public String getName() {
        return this.name;
    }

    public String toString() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getChainNumber() {
        return this.chainNo;
    }

    public void setChainNumber(int chainNo) {
        this.chainNo = chainNo;
    }

    public int getRainbowIndex() {
        return this.startIndex;
    }

    public Palette getRainbowPalette() {
        return this.rainbowPalette;
    }

    public void setRainbowPalette(int index, Palette palette) {
        this.rainbowPalette = palette;
        this.startIndex = index;
    }

    public void setBFactorPalette(Palette palette) {
        this.bfactorPalette = palette;
    }

    /**
     * Fits the box to the currently visible atoms, hydrogens included, then widens each side by
     * eps. For example, visible x values from 1 to 5 give a box from -1 to 7 on x.
     */
    private void setBoundingBox() {
        float eps = 2.0F;
        MoleculeIterators.AtomIteratorInterface atomWithH = getAtomIterator(true);
        this.boundingBox.clear();
        for (atomWithH.reset(); atomWithH.hasNext(); atomWithH.next()) {
            if (isAtomVisible(atomWithH.current())) {
                this.boundingBox.setWithCondition(atomWithH.getX(), atomWithH.getY(), atomWithH.getZ());
            }
        }
        // Padding depends only on the x extent. A zero extent, as with a single visible atom,
        // leaves the box unpadded on every axis.
        if (this.boundingBox.maxx() - this.boundingBox.minx() > 0.0D) {
            this.boundingBox.setMin(this.boundingBox.minx() - eps, this.boundingBox.miny() - eps, this.boundingBox.minz() - eps);
            this.boundingBox.setMax(this.boundingBox.maxx() + eps, this.boundingBox.maxy() + eps, this.boundingBox.maxz() + eps);
        }
        // ready is called only after min and max are final.
        this.boundingBox.ready();
    }

    public void setGL(GL gl, GLU glu) {
        this.gl = gl;
        this.glu = glu;
    }

    /**
     * Returns the shared instance, not a new iterator, so the caller's reset and next calls move
     * this object's cursor too.
     */
    public MoleculeIterators.AtomIteratorInterface getAtomIterator(boolean withH) {
        return withH ? this.atomsWithH : this.atoms;
    }

    public MoleculeIterators.AtomPropertyInterface getAtomProperty() {
        return this.atomProps;
    }

    public MoleculeIterators.BondIteratorInterface getBondIterator(boolean withH) {
        return withH ? this.bondsWithH : this.bonds;
    }

    public int getAtomCount(boolean withH) {
        return withH ? this.atomCountWithH : this.atomCount;
    }

    public int getBondCount(boolean withH) {
        return withH ? this.bondCountWithH : this.bondCount;
    }

    /**
     * These three return null for any polymer that is not a Protein, so callers must check.
     */
    public MacroMolecule.Protein.TurnIterator getTurnIterator() {
        if ((this.poly instanceof MacroMolecule.Protein)) {
            return ((MacroMolecule.Protein) this.poly).getTurnIterator();
        }
        return null;
    }

    public MacroMolecule.Protein.HelixIterator getHelixIterator() {
        if ((this.poly instanceof MacroMolecule.Protein)) {
            return ((MacroMolecule.Protein) this.poly).getHelixIterator();
        }
        return null;
    }

    public MacroMolecule.Protein.SheetIterator getSheetIterator() {
        if ((this.poly instanceof MacroMolecule.Protein)) {
            return ((MacroMolecule.Protein) this.poly).getSheetIterator();
        }
        return null;
    }

    public BoundingBox getBoundingBox() {
        return this.boundingBox;
    }

    /**
     * Returns without drawing when no GL is set or the polymer is hidden. Otherwise it plays the
     * VisibleMolecule's main display list, which must already exist.
     */
    public void draw() {
        if (this.gl == null) {
            return;
        }
        if (!this.visible) {
            return;
        }
        this.gl.glCallList(this.visibleMolecule.getDisplayList());
    }

    /**
     * False before the VisibleMolecule exists. Afterwards it is true only for wire or
     * ball-and-wire drawing.
     */
    public boolean hasTransparentPart() {
        return (this.visibleMolecule != null) && ((this.visibleMolecule.drawType == 2) || (this.visibleMolecule.drawType == 5));
    }

    /**
     * Unlike initDraw, creating the VisibleMolecule here copies the settings but not the palettes,
     * and does not call init.
     */
    public void drawTransparentPart() {
        if ((this.gl == null) || (!this.visible)) {
            return;
        }
        if (this.visibleMolecule == null) {
            this.visibleMolecule = new VisibleMolecule(this.gl, this.glu, this);
            setValues();
        }
        // The 2D list is played only when GL confirms it is a display list, so a list that is not
        // built yet is skipped.
        if (this.gl.glIsList(this.visibleMolecule.getDisplayList2D())) {
            int list = this.visibleMolecule.getDisplayList2D();
            this.gl.glCallList(list);
        }
    }

    public void drawSelection() {
    }

    /**
     * The four selection delegates require an existing VisibleMolecule.
     */
    public void selectAtom(int idx) {
        this.visibleMolecule.selectAtom(idx);
    }

    public void unSelectAtom(int idx) {
        this.visibleMolecule.unSelectAtom(idx);
    }

    public boolean isSelectedAtom(int idx) {
        return this.visibleMolecule.isSelectedAtom(idx);
    }

    public int selectedAtomCount() {
        return this.visibleMolecule.selectedAtomCount();
    }

    /**
     * Element type 2 is the type that getLabelInformation gives to atom elements, whose index is
     * an atom index. For those, the label comes from the atom properties; any other element is
     * described by the polymer's name.
     */
    public String getDescription(ComponentElement element) {
        if (element.getElementType() == 2) {
            return this.atomProps.getLabel(element.getElementIndex());
        }
        return getName();
    }

    /**
     * Accepts "atom", "molecule" or "residue", ignoring case. Residues are listed only for
     * proteins and nucleic acids. Any other type, or a residue request for another polymer,
     * returns an empty array.
     */
    public ComponentElement[] getLabelInformation(String type) {
        ComponentElement[] ret = new ComponentElement[0];
        if (type.equalsIgnoreCase("atom")) {
            // Sized for every atom, then trimmed to the visible ones. For example, 10 atoms with 7
            // visible give an array of length 7.
            ret = new ComponentElement[getAtomCount(true)];
            int cnt = 0;
            ComponentElement element = this.mmc.getComponentElement(this);
            for (this.atomsWithH.reset(); this.atomsWithH.hasNext(); this.atomsWithH.next()) {
                if (isAtomVisible(this.atomsWithH.current())) {
                    // Each atom element reuses the component and part id of this polymer's own
                    // element, with type 2 and the atom's index.
                    ret[cnt] = new ComponentElement(element.getComponent(), element.getComponentPartId(), 2, this.atomsWithH.current());
                    ret[cnt].setDescription(getDescription(ret[cnt]));
                    cnt++;
                }
            }
            ComponentElement[] temp = new ComponentElement[cnt];
            System.arraycopy(ret, 0, temp, 0, cnt);
            ret = temp;
        } else if (type.equalsIgnoreCase("molecule")) {
            // A hidden polymer yields an empty array instead of its element.
            if (isVisible()) {
                ret = new ComponentElement[1];
                ret[0] = this.mmc.getComponentElement(this);
            }
        } else if ((type.equalsIgnoreCase("residue")) && ((this.poly instanceof MacroMolecule.Protein))) {
            // One entry per visible C-alpha atom, so each residue is represented by that atom.
            MoleculeIterators.AtomIteratorInterface it = ((MacroMolecule.Protein) this.poly).getCAlphaAtomIterator();
            ret = new ComponentElement[it.getCount()];
            int cnt = 0;
            ComponentElement element = this.mmc.getComponentElement(this);
            for (it.reset(); it.hasNext(); it.next()) {
                if (isAtomVisible(it.current())) {
                    ret[cnt] = new ComponentElement(element.getComponent(), element.getComponentPartId(), 2, it.current());
                    Color tmpColor = null;
                    byte[] temp = Colors.getResidueByteColor(this.atomProps.getResidueTypeId(it.current()));
                    // Each residue colour channel is doubled; a stored value of 60 becomes 120.
                    ret[cnt].setColor(new Color(temp[0] * 2, temp[1] * 2, temp[2] * 2));
                    // Drops the first three characters of the residue atom label, so the label
                    // must be at least that long.
                    ret[cnt].setDescription(it.getResidueAtomLabel().substring(3));
                    cnt++;
                }
            }
            ComponentElement[] temp = new ComponentElement[cnt];
            System.arraycopy(ret, 0, temp, 0, cnt);
            ret = temp;
        } else if ((type.equalsIgnoreCase("residue")) && ((this.poly instanceof MacroMolecule.NucleicAcid))) {
            // Nucleic acids use backbone atoms, and their labels have two leading characters
            // removed instead of three.
            MoleculeIterators.AtomIteratorInterface it = ((MacroMolecule.NucleicAcid) this.poly).getBackboneAtomIterator();
            ret = new ComponentElement[it.getCount()];
            int cnt = 0;
            ComponentElement element = this.mmc.getComponentElement(this);
            for (it.reset(); it.hasNext(); it.next()) {
                if (isAtomVisible(it.current())) {
                    ret[cnt] = new ComponentElement(element.getComponent(), element.getComponentPartId(), 2, it.current());
                    Color tmpColor = null;
                    byte[] temp = Colors.getResidueByteColor(this.atomProps.getResidueTypeId(it.current()));
                    ret[cnt].setColor(new Color(temp[0] * 2, temp[1] * 2, temp[2] * 2));
                    ret[cnt].setDescription(it.getResidueAtomLabel().substring(2));
                    cnt++;
                }
            }
            ComponentElement[] temp = new ComponentElement[cnt];
            System.arraycopy(ret, 0, temp, 0, cnt);
            ret = temp;
        }

        return ret;
    }

    /**
     * True only when every visible atom is selected and at least one is. With 12 visible and 12
     * selected it is true; with 0 and 0 it is false.
     */
    public boolean isSelected() {
        return (getVisibleAtomCount() == this.visibleMolecule.selectedAtomCount()) && (this.visibleMolecule.selectedAtomCount() > 0);
    }

    /**
     * Only visible atoms are selected. unSelect, below, clears every atom, visible or not.
     */
    public void select() {
        for (this.atomsWithH.reset(); this.atomsWithH.hasNext(); this.atomsWithH.next()) {
            if (isAtomVisible(this.atomsWithH.current())) {
                this.visibleMolecule.selectAtom(this.atomsWithH.current());
            }
        }
    }

    public void unSelect() {
        for (this.atomsWithH.reset(); this.atomsWithH.hasNext(); this.atomsWithH.next()) {
            this.visibleMolecule.unSelectAtom(this.atomsWithH.current());
        }
    }

    /**
     * An atom is selected only when its coordinates lie inside bb and it is visible.
     */
    public void selectComponentElementsInside(BoundingBox bb) {
        for (this.atomsWithH.reset(); this.atomsWithH.hasNext(); this.atomsWithH.next()) {
            if ((bb.contains(this.atomsWithH.getX(), this.atomsWithH.getY(), this.atomsWithH.getZ())) && (isAtomVisible(this.atomsWithH.current()))) {
                this.visibleMolecule.selectAtom(this.atomsWithH.current());
            }
        }
    }

    /**
     * Copies the selection first, so atoms selected during the loop do not expand the selection
     * any further. It walks the atoms without hydrogens, and that iterator must be a
     * Polymer.AtomIterator or the cast throws ClassCastException.
     */
    public void extendSelectionToResidues() {
        boolean[] oldSelection = new boolean[this.visibleMolecule.selectedAtoms.length];
        System.arraycopy(this.visibleMolecule.selectedAtoms, 0, oldSelection, 0, this.visibleMolecule.selectedAtoms.length);
        MacroMolecule.Polymer.AtomIterator ai = (MacroMolecule.Polymer.AtomIterator) this.atoms;
        for (ai.reset(); ai.hasNext(); ai.next()) {
            if (oldSelection[ai.current()]) {
                int id = ai.getSeqNo();
                // Iterates the atoms whose sequence number runs from id to id, that is, the
                // selected atom's residue.
                MoleculeIterators.AtomIteratorInterface it = this.poly.getAtomIterator(id, id);
                for (it.reset(); it.hasNext(); it.next()) {
                    // Resetting each atom to the molecule's draw type makes hidden or faded atoms
                    // in that residue visible again before they are selected.
                    this.visibleMolecule.setAtomDrawType(it.current(), this.visibleMolecule.drawType);
                    selectAtom(it.current());
                }
            }
        }
    }

    /**
     * Does nothing until the VisibleMolecule exists, and passes along the component's irm.
     */
    public void drawAtomSelection(int idx) {
        if (this.visibleMolecule != null) {
            this.visibleMolecule.drawAtomSelection(idx, this.mmc.irm);
        }
    }

    /**
     * Creates the VisibleMolecule on the first call, copying the settings and the palettes. Every
     * call then runs init on it.
     */
    public void initDraw() {
        if (this.visibleMolecule == null) {
            this.visibleMolecule = new VisibleMolecule(this.gl, this.glu, this);
            setValues();
            this.visibleMolecule.rainbowPalette = this.rainbowPalette;
            this.visibleMolecule.startIndex = this.startIndex;
            this.visibleMolecule.bfactorPalette = this.bfactorPalette;
        }
        this.visibleMolecule.init();
    }

    /**
     * Copies all draw settings to the VisibleMolecule, but not the palettes or the colour. The
     * joint radius is derived from the stick radius: 0.15 gives 0.145.
     */
    protected void setValues() {
        this.visibleMolecule.drawHydrogens = this.drawHydrogens;
        this.visibleMolecule.drawLonePairs = this.drawLonePairs;
        this.visibleMolecule.quality = this.quality;
        this.visibleMolecule.colorType = this.colorType;
        this.visibleMolecule.drawType = this.drawType;
        this.visibleMolecule.ballRadius = this.ballRadius;
        this.visibleMolecule.bondRadius = this.bondRadius;
        this.visibleMolecule.stickRadius = this.stickRadius;
        this.visibleMolecule.lineWidth = this.lineWidth;
        this.visibleMolecule.jointRadius = (this.stickRadius - 0.005D);
        this.visibleMolecule.oldStyleStickColoring = this.oldStyleStickColoring;
        this.visibleMolecule.scaledBalls = this.scaledBalls;
        this.visibleMolecule.displayBondOrder = this.displayBondOrder;
        this.visibleMolecule.bondDistance = this.bondDistance;
        this.visibleMolecule.bondWidth = this.bondWidth;
        this.visibleMolecule.ballPrecision = this.ballPrecision;
        this.visibleMolecule.spacefillPrecision = this.spacefillPrecision;
        this.visibleMolecule.bondSlicePrecision = this.bondSlicePrecision;
        this.visibleMolecule.stickSlicePrecision = this.stickSlicePrecision;
        this.visibleMolecule.jointPrecision = this.jointPrecision;
    }

    /**
     * Chain colouring (type 4) uses the colour table entry for chainNo with every channel doubled.
     * Every other colour type returns the stored colour.
     */
    public Color getColor() {
        if (this.colorType == 4) {
            byte[] temp = Colors.getChainColor(this.chainNo);
            return new Color(temp[0] * 2, temp[1] * 2, temp[2] * 2);
        }
        return this.color;
    }

    public boolean isVisible() {
        return this.visible;
    }

    /**
     * A hidden polymer reports every atom invisible. Before the VisibleMolecule exists, every atom
     * counts as visible.
     */
    public boolean isAtomVisible(int atomIdx) {
        if (!this.visible) {
            return false;
        }
        if (this.visibleMolecule == null) {
            return true;
        }
        return this.visibleMolecule.isAtomVisible(atomIdx);
    }

    public boolean isAtomFaded(int atomIdx) {
        if (this.visibleMolecule == null) {
            return false;
        }
        return this.visibleMolecule.isAtomFaded(atomIdx);
    }

    /**
     * Counts atoms including hydrogens. Without a VisibleMolecule this is the cached count, and
     * with one it is a fresh pass over the shared iterator.
     */
    public int getVisibleAtomCount() {
        if (!this.visible) {
            return 0;
        }
        if (this.visibleMolecule == null) {
            return getAtomCount(true);
        }
        int cnt = 0;
        for (this.atomsWithH.reset(); this.atomsWithH.hasNext(); this.atomsWithH.next()) {
            if (this.visibleMolecule.isAtomVisible(this.atomsWithH.current())) {
                cnt++;
            }
        }
        return cnt;
    }

    /**
     * While the polymer is visible and the VisibleMolecule exists, every call resets each atom to
     * the molecule's draw type, which undoes hiding and fading, and refits the box. This happens
     * even when the requested value equals the current one.
     */
    public void setVisible(boolean visible) {
        if ((this.visible) && (this.visibleMolecule != null)) {
            for (this.atomsWithH.reset(); this.atomsWithH.hasNext(); this.atomsWithH.next()) {
                this.visibleMolecule.setAtomDrawType(this.atomsWithH.current(), this.visibleMolecule.drawType);
            }
            setBoundingBox();
        }
        // Only a real change of the flag updates it and makes the component refit its own bounding
        // box.
        if (this.visible == visible) {
            return;
        }
        this.visible = visible;
        this.mmc.setBoundingBox();
    }


    /**
     * Restores only faded atoms; hidden atoms stay hidden.
     */
    public void showFaded() {
        for (this.atomsWithH.reset(); this.atomsWithH.hasNext(); this.atomsWithH.next()) {
            if (isAtomFaded(this.atomsWithH.current())) {
                this.visibleMolecule.setAtomDrawType(this.atomsWithH.current(), this.visibleMolecule.drawType);
            }
        }
        setBoundingBox();
    }

    /**
     * Hidden atoms get draw type -1 and are unselected first, so they are not left selected while
     * hidden.
     */
    public void hideSelected() {
        for (this.atomsWithH.reset(); this.atomsWithH.hasNext(); this.atomsWithH.next()) {
            if (this.visibleMolecule.isSelectedAtom(this.atomsWithH.current())) {
                this.visibleMolecule.unSelectAtom(this.atomsWithH.current());
                this.visibleMolecule.setAtomDrawType(this.atomsWithH.current(), -1);
            }
        }
        setBoundingBox();
    }

    public void hideUnselected() {
        for (this.atomsWithH.reset(); this.atomsWithH.hasNext(); this.atomsWithH.next()) {
            if (!this.visibleMolecule.isSelectedAtom(this.atomsWithH.current())) {
                this.visibleMolecule.setAtomDrawType(this.atomsWithH.current(), -1);
            }
        }
        setBoundingBox();
    }

    /**
     * Faded atoms get draw type -2, and they are unselected as well.
     */
    public void fadeSelected() {
        for (this.atomsWithH.reset(); this.atomsWithH.hasNext(); this.atomsWithH.next()) {
            if (this.visibleMolecule.isSelectedAtom(this.atomsWithH.current())) {
                this.visibleMolecule.unSelectAtom(this.atomsWithH.current());
                this.visibleMolecule.setAtomDrawType(this.atomsWithH.current(), -2);
            }
        }
        setBoundingBox();
    }

    /**
     * Checks visibility first, so hidden atoms (-1) stay hidden instead of turning faded.
     */
    public void fadeUnselected() {
        for (this.atomsWithH.reset(); this.atomsWithH.hasNext(); this.atomsWithH.next()) {
            if ((this.visibleMolecule.isAtomVisible(this.atomsWithH.current())) && (!this.visibleMolecule.isSelectedAtom(this.atomsWithH.current()))) {
                this.visibleMolecule.setAtomDrawType(this.atomsWithH.current(), -2);
            }
        }
        setBoundingBox();
    }

    /**
     * Both highlight methods require an existing VisibleMolecule.
     */
    public boolean isHighlighted() {
        return this.visibleMolecule.isHighlighted();
    }

    public void setHighlighted(boolean highlight) {
        this.visibleMolecule.setHighlighted(highlight);
    }

    /**
     * An unknown name makes the map return null. Unboxing it throws, the exception is caught and
     * printed, type stays -1 and nothing changes.
     */
    private void setDrawType(String drawType) {
        int type = -1;
        try {
            type = ((Integer) drawTypes.get(drawType)).intValue();
        } catch (Exception e) {
            System.out.println("Unexpected type of draw: " + drawType);
        }
        if ((this.drawType == type) || (type == -1)) {
            return;
        }
        this.drawType = type;
        // A real change is pushed to the VisibleMolecule and its drawTypeChanged hook is called.
        if (this.visibleMolecule != null) {
            this.visibleMolecule.drawType = this.drawType;
            this.visibleMolecule.drawTypeChanged();
        }
    }

    /**
     * Matches "low", "medium" and "high" ignoring case. Any other string is ignored.
     */
    private void setQuality(String quality) {
        if ((quality.equalsIgnoreCase("medium")) && (this.quality != 2)) {
            setQuality(2);
        } else if ((quality.equalsIgnoreCase("high")) && (this.quality != 3)) {
            setQuality(3);
        } else if ((quality.equalsIgnoreCase("low")) && (this.quality != 1)) {
            setQuality(1);
        }
    }

    /**
     * Quality 1, 2 and 3 set the low, medium and high precisions. Any other value is stored but
     * leaves the precisions as they were. Afterwards setValues pushes every setting, not only the
     * precisions, before qualityChanged runs.
     */
    private void setQuality(int quality) {
        if (this.quality == quality) {
            return;
        }
        this.quality = quality;
        if (this.quality == 2) {
            this.ballPrecision = 2;
            this.spacefillPrecision = 3;
            this.jointPrecision = 2;
            this.stickSlicePrecision = 8;
            this.bondSlicePrecision = 6;
        } else if (this.quality == 3) {
            this.ballPrecision = 3;
            this.spacefillPrecision = 3;
            this.jointPrecision = 3;
            this.stickSlicePrecision = 12;
            this.bondSlicePrecision = 8;
        } else if (this.quality == 1) {
            this.ballPrecision = 2;
            this.spacefillPrecision = 2;
            this.jointPrecision = 1;
            this.stickSlicePrecision = 6;
            this.bondSlicePrecision = 4;
        }
        if (this.visibleMolecule != null) {
            setValues();
            this.visibleMolecule.qualityChanged();
        }
    }

    /**
     * Acts only on a real change and then calls the VisibleMolecule's showHydrogensChanged hook.
     */
    private void showHydrogens(boolean show) {
        if (this.drawHydrogens == show) {
            return;
        }
        this.drawHydrogens = show;
        if (this.visibleMolecule != null) {
            this.visibleMolecule.drawHydrogens = this.drawHydrogens;
            this.visibleMolecule.showHydrogensChanged();
        }
    }

    /**
     * Lone-pair changes go through the same showHydrogensChanged hook as hydrogen changes.
     */
    private void showLonePairs(boolean show) {
        if (this.drawLonePairs == show) {
            return;
        }
        this.drawLonePairs = show;
        if (this.visibleMolecule != null) {
            this.visibleMolecule.drawLonePairs = this.drawLonePairs;
            this.visibleMolecule.showHydrogensChanged();
        }
    }

    public int getColorType() {
        return this.colorType;
    }

    /**
     * Names are matched case-sensitively. Any string not listed, including a wrongly cased one,
     * becomes type 2. For example, "Chain" gives 4, which getColor treats as chain colouring.
     */
    private void setColorType(String colorType) {
        int type = -1;
        if (colorType.equals("CPK")) {
            type = 1;
        } else if (colorType.equals("Residue")) {
            type = 3;
        } else if (colorType.equals("Chain")) {
            type = 4;
        } else if (colorType.equals("SecondaryStructure")) {
            type = 5;
        } else if (colorType.equals("Rainbow")) {
            type = 11;
        } else if (colorType.equals("B-factor")) {
            type = 12;
        } else {
            type = 2;
        }
        if ((this.colorType == type) || (type == -1)) {
            return;
        }
        this.colorType = type;
        if (this.visibleMolecule != null) {
            this.visibleMolecule.colorType = this.colorType;
            this.visibleMolecule.colorTypeChanged();
        }
    }

    /**
     * Has no equality check, so every call makes an existing VisibleMolecule recolour.
     */
    public void setColor(Color color) {
        this.color = color;
        if (this.visibleMolecule != null) {
            this.visibleMolecule.colorTypeChanged();
        }
    }

    /**
     * The radius setters only set flags; the VisibleMolecule rebuilds the marked geometry later.
     * None of them skips an unchanged value.
     */
    private void setBallRadius(double ballRadius) {
        this.ballRadius = ballRadius;
        if (this.visibleMolecule != null) {
            this.visibleMolecule.ballRadius = this.ballRadius;
            this.visibleMolecule.needRecreateOneBall = true;
        }
    }

    /**
     * Normally only the single bond template is rebuilt. With smooth sticks, all bonds and sticks
     * are marked as well.
     */
    private void setBondRadius(double bondRadius) {
        this.bondRadius = bondRadius;
        if (this.visibleMolecule != null) {
            this.visibleMolecule.bondRadius = this.bondRadius;
            this.visibleMolecule.needRecreateOneBond = true;
            if (!this.oldStyleStickColoring) {
                this.visibleMolecule.needRecreateBonds = true;
                this.visibleMolecule.needRecreateSticks = true;
            }
        }
    }

    /**
     * The joint radius is derived again with the same 0.005 offset that setValues uses, so the two
     * stay consistent.
     */
    private void setStickRadius(double stickRadius) {
        this.stickRadius = stickRadius;
        if (this.visibleMolecule != null) {
            this.visibleMolecule.stickRadius = this.stickRadius;
            this.visibleMolecule.jointRadius = (this.stickRadius - 0.005D);
            this.visibleMolecule.needRecreateOneStick = true;
            this.visibleMolecule.needRecreateOneJoint = true;
            if (!this.oldStyleStickColoring) {
                this.visibleMolecule.needRecreateBonds = true;
                this.visibleMolecule.needRecreateSticks = true;
            }
        }
    }

    private void setLineWidth(double lineWidth) {
        this.lineWidth = lineWidth;
        if (this.visibleMolecule != null) {
            this.visibleMolecule.lineWidth = this.lineWidth;
            this.visibleMolecule.needRecreateWire = true;
        }
    }

    /**
     * Bond distance and bond width both affect the bond and wire geometry, so both are marked.
     */
    private void setBondDistance(int bondDistance) {
        this.bondDistance = bondDistance;
        if (this.visibleMolecule != null) {
            this.visibleMolecule.bondDistance = this.bondDistance;
            this.visibleMolecule.needRecreateBonds = true;
            this.visibleMolecule.needRecreateWire = true;
        }
    }

    private void setBondWidth(int bondWidth) {
        this.bondWidth = bondWidth;
        if (this.visibleMolecule != null) {
            this.visibleMolecule.bondWidth = this.bondWidth;
            this.visibleMolecule.needRecreateBonds = true;
            this.visibleMolecule.needRecreateWire = true;
        }
    }

    /**
     * The stored flag is the inverse of the argument.
     */
    private void setSmoothStickStyle(boolean showSmoothSticks) {
        this.oldStyleStickColoring = (!showSmoothSticks);
        if (this.visibleMolecule != null) {
            this.visibleMolecule.oldStyleStickColoring = this.oldStyleStickColoring;
            this.visibleMolecule.stickStyleChanged();
        }
    }

    private void setScaledBalls(boolean scaledBalls) {
        this.scaledBalls = scaledBalls;
        if (this.visibleMolecule != null) {
            this.visibleMolecule.scaledBalls = this.scaledBalls;
            this.visibleMolecule.needRecreateBalls = true;
        }
    }

    /**
     * Bond order affects both the bond and the wire geometry.
     */
    private void setDisplayBondOrder(boolean displayBondOrder) {
        this.displayBondOrder = displayBondOrder;
        if (this.visibleMolecule != null) {
            this.visibleMolecule.displayBondOrder = this.displayBondOrder;
            this.visibleMolecule.needRecreateBonds = true;
            this.visibleMolecule.needRecreateWire = true;
        }
    }

    /**
     * Returns null for any key that setDrawProperty never stored.
     */
    public String getDrawProperty(String key) {
        return this.drawProperties.getProperty(key);
    }

    /**
     * "Quality" is applied as "MacroMolecule.Quality" and then also stored under its own name.
     * Keys starting with "Colors." are not stored and only trigger a recolour. Any other key
     * outside "MacroMolecule" is ignored.
     */
    public void setDrawProperty(String key, String value) {
        if (key.equals("Quality")) {
            setDrawProperty("MacroMolecule.Quality", value);
            this.drawProperties.setProperty(key, value);
            return;
        }
        if (key.startsWith("Colors.")) {
            if (this.visibleMolecule != null) {
                this.visibleMolecule.colorTypeChanged();
            }
            return;
        }
        if (!key.startsWith("MacroMolecule")) {
            return;
        }
        // The value is stored before it is parsed, so it stays recorded even if parseDouble,
        // parseInt or Color.decode throws. Those exceptions reach the caller.
        this.drawProperties.setProperty(key, value);
        if (key.equals("MacroMolecule.DrawType")) {
            setDrawType(value);
        } else if (key.equals("MacroMolecule.Quality")) {
            setQuality(value);
        } else if (key.equals("MacroMolecule.Hydrogens")) {
            // Boolean.valueOf yields true only for "true" in any case; every other string means
            // false.
            showHydrogens(Boolean.valueOf(value).booleanValue());
        } else if (key.equals("MacroMolecule.LonePairs")) {
            showLonePairs(Boolean.valueOf(value).booleanValue());
        } else if (key.equals("MacroMolecule.ColorType")) {
            setColorType(value);
        } else if (key.equals("MacroMolecule.Color")) {
            setColor(Color.decode(value));
        } else if (key.equals("MacroMolecule.BallRadius")) {
            setBallRadius(Double.parseDouble(value));
        } else if (key.equals("MacroMolecule.BondRadius")) {
            setBondRadius(Double.parseDouble(value));
        } else if (key.equals("MacroMolecule.StickRadius")) {
            setStickRadius(Double.parseDouble(value));
        } else if (key.equals("MacroMolecule.LineWidth")) {
            setLineWidth(Double.parseDouble(value));
        } else if (key.equals("MacroMolecule.BondDistance")) {
            setBondDistance(Integer.parseInt(value));
        } else if (key.equals("MacroMolecule.BondWidth")) {
            setBondWidth(Integer.parseInt(value));
        } else if (key.equals("MacroMolecule.SmoothStickStyle")) {
            setSmoothStickStyle(Boolean.valueOf(value).booleanValue());
        } else if (key.equals("MacroMolecule.ScaledBalls")) {
            setScaledBalls(Boolean.valueOf(value).booleanValue());
        } else if (key.equals("MacroMolecule.DisplayBondOrder")) {
            setDisplayBondOrder(Boolean.valueOf(value).booleanValue());
        } else if (key.equals("MacroMolecule.Visible")) {
            setVisible(Boolean.valueOf(value).booleanValue());
        }
    }
}
