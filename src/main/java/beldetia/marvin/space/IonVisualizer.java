/*
 * Draws one ion with OpenGL inside a macromolecule component and tracks its selection, visibility,
 * highlight and draw settings. The constructor reads position, atomic number, covalent radius and
 * CPK color from the component's single atom, then builds a fixed bounding box. Drawing uses three
 * display lists: a sphere list, a positioned and colored list that calls the sphere list, and a
 * plus-sign wire list. Setters only raise needRecreate flags, and draw() rebuilds the flagged
 * lists for the current draw type before calling them. setGL must come before draw,
 * drawAtomSelection or onRemove, because every GL call goes through the stored context.
 */
package beldetia.marvin.space;

import beldetia.marvin.space.render.Renderer;
import beldetia.marvin.space.render.UniformSphere;
import beldetia.marvin.util.GeomCalc;
import beldetia.struc.MacroMolecule;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeIterators;
import beldetia.struc.PeriodicSystem;

import java.awt.Color;
import java.util.HashMap;
import java.util.Properties;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

/**
 * visualize ions
 */
public class IonVisualizer implements MoleculeIterators.MoleculeInterface, MacroMoleculeComponent.MoleculeVisualizer,
                                         UsableObject
{
    /**
     * Sphere precisions for quality 3, 2 and 1. The medium value is the initial precision, which
     * matches the initial quality of 2.
     */
    protected final static int DEFAULT_H_PRECISION = 5;
    protected final static int DEFAULT_M_PRECISION = 4;
    protected final static int DEFAULT_L_PRECISION = 3;
    protected final static double DEFAULT_BALL_RADIUS = 0.4;
    protected final static double DEFAULT_LINE_WIDTH = 2;
    /**
     * Custom color, used when colorType is 2 until setColor replaces it.
     */
    protected final static Color DEFAULT_COLOR = new Color(135, 30, 206);
    // these are the possible values for drawtype
    public final static int DRAW_TYPE_DOTTED = 1;
    public final static int DRAW_TYPE_WIRE = 2;
    public final static int DRAW_TYPE_BALL = 3;
    public final static int DRAW_TYPE_SPACEFILL = 4;
    /**
     * Maps the names accepted by the Ion.DrawType property to draw-type constants. setDrawType
     * looks names up exactly, so case matters.
     */
    protected static HashMap drawTypes = new HashMap();

    {
        // This is an instance initializer, so it runs for every new ion. Putting the same keys
        // again replaces the entries, and the map keeps its four entries.
        drawTypes.put("Dotted", new Integer(DRAW_TYPE_DOTTED));
        drawTypes.put("Wire", new Integer(DRAW_TYPE_WIRE));
        drawTypes.put("Ball", new Integer(DRAW_TYPE_BALL));
        drawTypes.put("Spacefill", new Integer(DRAW_TYPE_SPACEFILL));
    }

    protected Properties drawProperties = new Properties();
    protected String name;
    MacroMolecule.HeteroComponent ion = null;
    /**
     * radius is the covalent radius, used by spacefill and dotted. ballRadius sizes the Ball
     * sphere, the wire arms and the selection disc for other types.
     */
    double x, y, z, radius, ballRadius = DEFAULT_BALL_RADIUS;
    double lineWidth = DEFAULT_LINE_WIDTH;
    int atNo;
    MacroMoleculeComponent mmc = null;
    GL gl = null;
    GLU glu = null;
    protected BoundingBox boundingBox = new BoundingBox();
    private int drawType = DRAW_TYPE_SPACEFILL;
    /**
     * 1 means CPK coloring; 2 means the custom color field.
     */
    private int colorType = 1;
    /**
     * 1 is low, 2 is medium and 3 is high; each maps to one of the precision constants.
     */
    private int quality = 2;
    private boolean visible = true;
    private boolean highlighted = false;
    int precision = DEFAULT_M_PRECISION;
    protected UniformSphere ball = null;
    protected boolean selected = false;
    /**
     * Display list ids stay -1 until initDraw calls setListIndices.
     */
    protected int displaylist = -1;
    protected int ballDlist = -1;
    protected int wireDlist = -1;
    /**
     * Setters raise these flags. generateNecessaryDisplayLists clears each one after rebuilding
     * its list.
     */
    protected boolean needRecreateBall = true;
    protected boolean needRecreateDisplayList = true;
    protected boolean needRecreateWire = true;
    protected boolean initialized = false;
    MoleculeIterators.AtomIteratorInterface atoms = null;
    MoleculeIterators.AtomPropertyInterface atomProps = null;
    protected Color color = DEFAULT_COLOR;
    private java.awt.Color cpkcolor;

    public IonVisualizer(MacroMolecule.HeteroComponent ion, MacroMoleculeComponent mmc) {
        this.ion = ion;
        this.mmc = mmc;
        atoms = this.ion.getAtomIterator(false);
        atomProps = this.ion.getAtomProperty();

        // If the component does not hold exactly one atom, the ion falls back to the origin,
        // atomic number 1, radius 1 and the unknown-atom color.
        if (atoms.getCount() != 1) {
            System.out.println("Not exactly 1 atom in ION! " + atoms.getCount());
            x = 0;
            y = 0;
            z = 0;
            atNo = 1;
            radius = 1;
            cpkcolor = new Color(2 * Colors.unknownAtom[0], 2 * Colors.unknownAtom[1],
                                 2 * Colors.unknownAtom[2]);
        } else {
            // Coordinates and element come from atom 0 of the ion's molecule.
            MolAtom atom = ion.getMolecule().getAtom(0);
            x = atom.getX();
            y = atom.getY();
            z = atom.getZ();

            atNo = atom.getAtno();
            radius = PeriodicSystem.getCovalentRadius(atNo);

            // A zero covalent radius would give a spacefill sphere with no size, so 2 is used
            // instead.
            if (radius == 0)
                radius = 2;

            // The CPK byte components are doubled to build the AWT color; a stored component of 60
            // becomes 120.
            byte[] c = Colors.getCPKByteColor(atNo);
            cpkcolor = new Color(2 * c[0], 2 * c[1], 2 * c[2]);
        }

        // The box is built from x, y and z, so this must follow the coordinate assignment above.
        setBoundingBox();
        name = this.ion.getName();
    }

    /**
     * this is called before this component is removed from the molecule
     */
    public void onRemove() {
        // Frees the three lists made by setListIndices, using the context given to setGL.
        gl.glDeleteLists(displaylist, 1);
        gl.glDeleteLists(ballDlist, 1);
        gl.glDeleteLists(wireDlist, 1);
    }

    /**
     * @return the id of this item
     */
    public UOID getId() {
        return mmc.getUsableObjectId(this);
    }

    public boolean isGraphicComponent() {
        return false;
    }

    public GraphicComponent getGraphicComponent() {
        return mmc;
    }

    /**
     * get a component element for the ion
     * @return the new component element
     */
    public ComponentElement getComponentElement() {
        return mmc.getComponentElement((MacroMoleculeComponent.MoleculeVisualizer)this);
    }

    /**
     * get the incapsulating MMC
     */
    public MacroMoleculeComponent getMacroMoleculeComponent() {
        return mmc;
    }

    /**
     * get the name of the ion
     */
    public String getName() {
        return name;
    }

    /**
     * get the name of the ion
     * @return the name of the ion
     */
    public String toString() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the covalent radius for spacefill and dotted, and ballRadius otherwise. For example,
     * Ball type with default settings gives 0.4.
     */
    private double getRadius() {
        if (drawType == DRAW_TYPE_SPACEFILL || drawType == DRAW_TYPE_DOTTED) {
            return radius;
        } else {
            return ballRadius;
        }
    }

    /**
     * give gl and glu to this ion
     *
     * @param gl the GL context
     * @param glu the GLU context
     */
    public void setGL(GL gl, GLU glu) {
        this.gl = gl;
        this.glu = glu;
    }

    private void setBoundingBox() {
        // The box extends a fixed 2 units on each side, whatever the radius or draw type. An ion
        // at (1,0,0) gets min (-1,-2,-2) and max (3,2,2).
        float d = 2.0f;

        boundingBox.setMin((float)x - d, (float)y - d, (float)z - d);
        boundingBox.setMax((float)x + d, (float)y + d, (float)z + d);
        boundingBox.ready();
    }

    public boolean hasTransparentPart() {
        return false;
    }

    public void drawTransparentPart() {}

    /**
     * draws the ion
     */
    public void draw() {
        // An invisible ion returns before initialization, so its lists are not created until it is
        // first drawn while visible.
        if (!this.visible) {
            return;
        }

        // The first visible draw creates all three lists, whatever the draw type.
        if (!initialized) {
            initDraw();
            initialized = true;
        }

        // Only the lists the current draw type needs are rebuilt. Flags for the others stay raised
        // until that type is chosen.
        generateNecessaryDisplayLists();

        if (drawType == DRAW_TYPE_WIRE) {
            // A highlighted wire is drawn one unit thicker. The width is reset to 1 afterwards.
            if (highlighted)
                gl.glLineWidth((float)lineWidth + 1);
            else {
                gl.glLineWidth((float)lineWidth);
            }

            gl.glCallList(wireDlist);
            gl.glLineWidth(1);
        } else {
            // The highlight material is set here and reset after the call to fixed gray values
            // with shininess 100, not to the values in force before.
            if (highlighted) {
                // replace material properties temporary
                gl.glMaterialfv(GL.GL_FRONT, GL.GL_AMBIENT, Colors.yellowF, 0);
                gl.glMaterialfv(GL.GL_FRONT, GL.GL_SPECULAR, Colors.whiteF, 0);
                gl.glMaterialf(GL.GL_FRONT, GL.GL_SHININESS, 30);
            }

            // Dotted mode draws the sphere's vertices as 2-pixel points, with culling off so back
            // points show. Fill mode and culling are turned back on after the call.
            if (drawType == DRAW_TYPE_DOTTED) {
                gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_POINT);
                gl.glDisable(GL.GL_CULL_FACE);
                gl.glPointSize(2);
            }

            gl.glCallList(displaylist);

            if (drawType == DRAW_TYPE_DOTTED) {
                gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
                gl.glEnable(GL.GL_CULL_FACE);
            }

            if (highlighted) {
                // set material properties back
                gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_AMBIENT, Colors.grayF, 0);
                gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_SPECULAR, Colors.grayF, 0);
                gl.glMaterialf(GL.GL_FRONT_AND_BACK, GL.GL_SHININESS, 100);
            }
        }
    }

    /**
     * initalizes the object, mostly creates the display lists needed
     */
    public void initDraw() {
        // Ids must exist before the generators compile into them. The ball list is built before
        // the display list that calls it.
        setListIndices();
        generateBallDlist();
        needRecreateBall = false;
        generateDisplayList();
        needRecreateDisplayList = false;
        generateWireDlist();
        needRecreateWire = false;
    }

    /**
     * if something has changed, we need to recreate displaylist(s)
     */
    private void generateNecessaryDisplayLists() {
        // A glCallList compiled into a list runs when that list is executed. So rebuilding the
        // display list before the ball list still shows the new ball.
        if (needRecreateDisplayList && drawType != DRAW_TYPE_WIRE) {
            generateDisplayList();
            needRecreateDisplayList = false;
        }

        if (needRecreateBall && drawType != DRAW_TYPE_WIRE) {
            generateBallDlist();
            needRecreateBall = false;
        }

        if (needRecreateWire && drawType == DRAW_TYPE_WIRE) {
            generateWireDlist();
            needRecreateWire = false;
        }
    }

    /**
     * generates 3 indices for display lists to be created latter
     */
    private void setListIndices() {
        // One id for each of the three lists.
        displaylist = gl.glGenLists(1);
        ballDlist = gl.glGenLists(1);
        wireDlist = gl.glGenLists(1);
    }

    // draws a plus sign with GL_LINES
    private void generateWireDlist() {
        gl.glNewList(wireDlist, GL.GL_COMPILE);
        // Disabling lighting, enabling blending and the color are compiled into the list, so they
        // apply each time it is called. A color change therefore needs needRecreateWire.
        gl.glDisable(GL.GL_LIGHTING);
        gl.glEnable(GL.GL_BLEND);
        setColor();

        // we draw 3 orthogonal line
        // we can handle every atom for the same
        // because it's only a matter of translation
        atoms.reset();

        // Each atom from the iterator gets three axis lines of length 2·ballRadius centred on it
        // (0.8 by default). Positions come from the iterator rather than x, y, z.
        while (atoms.hasNext()) {
            gl.glPushMatrix();
            gl.glTranslated(atoms.getX(), atoms.getY(), atoms.getZ());
            gl.glBegin(GL.GL_LINES);
            gl.glVertex3d(ballRadius, 0, 0);
            gl.glVertex3d(-ballRadius, 0, 0);
            gl.glVertex3d(0, ballRadius, 0);
            gl.glVertex3d(0, -ballRadius, 0);
            gl.glVertex3d(0, 0, ballRadius);
            gl.glVertex3d(0, 0, -ballRadius);
            gl.glEnd();
            gl.glPopMatrix();
            atoms.next();
        }

        // Re-enables lighting and turns blending off when the list finishes, whatever their state
        // was before the call.
        gl.glEnable(GL.GL_LIGHTING);
        gl.glDisable(GL.GL_BLEND);
        gl.glLineWidth(1);
        gl.glEndList();
    }

    // creates the spacefill display list: the ball will be positioned in advance
    private void generateDisplayList() {
        gl.glNewList(displaylist, GL.GL_COMPILE);
        gl.glPushMatrix();
        setColor();
        gl.glTranslated(x, y, z);

        // Only Ball type scales the sphere list by ballRadius; spacefill and dotted call it
        // unscaled. The draw type is compiled in, which is why setDrawType raises
        // needRecreateDisplayList.
        if (drawType == DRAW_TYPE_SPACEFILL || drawType == DRAW_TYPE_DOTTED) {
            // don't scale the ball: it is already at the right size
        } else {
            gl.glScaled(ballRadius, ballRadius, ballRadius);
        }

        gl.glCallList(ballDlist);
        gl.glPopMatrix();
        gl.glEndList();
    }

    // sets the actual color: this is used by the display list generators
    private void setColor() {
        // Selection color wins over CPK, and CPK over the custom color. Any colorType other than 1
        // means custom.
        if (selected) {
            gl.glColor3bv(Colors.selected, 0);
        } else if (colorType == 1) {
            // Converts 0–255 components to 0–1 floats; a red of 135 becomes about 0.53.
            gl.glColor3f(cpkcolor.getRed() / (float)255, cpkcolor.getGreen() / (float)255,
                         cpkcolor.getBlue() / (float)255);
        } else {
            gl.glColor3f(color.getRed() / (float)255, color.getGreen() / (float)255,
                         color.getBlue() / (float)255);
        }
    }

    // generates the ball to be ready for easier rendering
    private void generateBallDlist() {
        // Gets a sphere of the current precision from the shared Renderer.spheres source and
        // compiles it into ballDlist. Quality changes set needRecreateBall so this runs again.
        ball = Renderer.spheres.getUniformSphere(precision, 1);
        ball.generateRendererDisplayList(ballDlist, gl);
    }

    /**
     * The explicit flag is ignored; the count comes from the ion's atom iterator.
     */
    public int getAtomCount(boolean explicit) {
        return atoms.getCount();
    }

    public MoleculeIterators.AtomIteratorInterface getAtomIterator(boolean explicit) {
        return atoms;
    }

    public MoleculeIterators.AtomPropertyInterface getAtomProperty() {
        return atomProps;
    }

    /**
     * An ion has no bonds: the count is 0 and the iterator is null.
     */
    public int getBondCount(boolean explicit) {
        return 0;
    }

    public MoleculeIterators.BondIteratorInterface getBondIterator(boolean explicit) {
        return null;
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    /**
     * Returns the custom color only for colorType 2; otherwise it returns the CPK color.
     */
    public java.awt.Color getColor() {
        if (colorType == 2)
            return color;
        else
            return cpkcolor;
    }

    /**
     * The index is ignored, because one flag covers the whole ion.
     */
    public boolean isSelectedAtom(int atomIndex) {
        return this.selected;
    }

    /**
     * Returning early avoids a second notifySelection. Both lists are flagged because the
     * selection color is compiled into them.
     */
    public void select() {
        if (this.selected) {
            return;
        }

        this.selected = true;
        needRecreateDisplayList = true;
        needRecreateWire = true;
        mmc.notifySelection();
    }

    public void selectComponentElementsInside(BoundingBox bb) {
        // Only the ion's centre point is tested against the box.
        if (bb.contains((float)x, (float)y, (float)z)) {
            this.select();
        }
    }

    /**
     * Like select, but mmc is not notified.
     */
    public void selectAtom(int index) {
        if (this.selected) {
            return;
        }

        this.selected = true;
        needRecreateDisplayList = true;
        needRecreateWire = true;
    }

    public int selectedAtomCount() {
        return (selected ? 1 : 0);
    }

    public String getDescription(ComponentElement elementInfo) {
        return ion.getName();
    }

    /**
     * label information
     */
    public ComponentElement[] getLabelInformation(String label) //$NON-NLS-1$
    {
        // Only the label "molecule", in any case, yields an element; any other label gives an
        // empty array.
        if (label.equalsIgnoreCase("molecule")) //$NON-NLS-1$
            return new ComponentElement[] {mmc.getComponentElement((MacroMoleculeComponent.MoleculeVisualizer)this)};
        else
            return new beldetia.marvin.space.ComponentElement[0];
    }

    /**
     * the ion is selected?
     */
    public boolean isSelected() {
        return selected;
    }

    /**
     * unselects the ion
     */
    public void unSelect() {
        if (!selected) {
            return;
        }

        selected = false;
        needRecreateDisplayList = true;
        needRecreateWire = true;
        mmc.notifyUnSelection();
    }

    public void drawAtomSelection(int mode) {
        // this is a napkin, which have some constant distance from the center
        double radius;

        // For dotted and spacefill this reads the covalent radius through getRadius; other types
        // use ballRadius.
        switch (drawType) {
        case DRAW_TYPE_DOTTED:
        case DRAW_TYPE_SPACEFILL:
            radius = getRadius();
            break;
        default:
            radius = ballRadius;
        }

        // Offset of the rim points at 45 degrees. For r = 0.4 this is about 0.283.
        double radius_d2 = radius * Math.sqrt(2) / 2;

        atoms.reset();

        while (atoms.hasNext()) {
            // In GL_SELECT mode the atom index is pushed as a name, so picking hits report that
            // index.
            if (isAtomVisible(atoms.current())) {
                if (mode == GL.GL_SELECT)
                    gl.glPushName(atoms.current());

                // The matrix built from mmc.irm is applied about the ion's centre: translate
                // there, multiply, then translate back.
                gl.glPushMatrix();
                gl.glTranslated(x, y, z);
                gl.glMultMatrixf(GeomCalc.getMatrix(mmc.irm), 0);
                gl.glTranslated(-x, -y, -z);
                // The fan is an eight-sided disc around the centre. It repeats the first rim
                // vertex at the end to close the ring.
                gl.glBegin(GL.GL_TRIANGLE_FAN);
                gl.glVertex3d(x, y, z);
                gl.glVertex3d(x - radius, y, z);
                gl.glVertex3d(x - radius_d2, y - radius_d2, z);
                gl.glVertex3d(x, y - radius, z);
                gl.glVertex3d(x + radius_d2, y - radius_d2, z);
                gl.glVertex3d(x + radius, y, z);
                gl.glVertex3d(x + radius_d2, y + radius_d2, z);
                gl.glVertex3d(x, y + radius, z);
                gl.glVertex3d(x - radius_d2, y + radius_d2, z);
                gl.glVertex3d(x - radius, y, z);
                gl.glEnd();
                gl.glPopMatrix();

                if (mode == GL.GL_SELECT)
                    gl.glPopName();
            }

            atoms.next();
        }
    }

    /**
     * unselect an atom
     */
    public void unSelectAtom(int index) {
        // Like unSelect, but mmc is not notified.
        if (!this.selected) {
            return;
        }

        this.selected = false;
        needRecreateDisplayList = true;
        needRecreateWire = true;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isAtomVisible(int index) {
        return isVisible();
    }

    public int getVisibleAtomCount() {
        return (visible ? 1 : 0);
    }

    public void setVisible(boolean visible) {
        // A real change makes mmc recompute its bounding box.
        if (this.visible == visible) {
            return;
        }

        this.visible = visible;
        mmc.setBoundingBox();
    }

    public void showFaded() {}

    public void hideSelected() {
        // Clears the flag directly instead of calling unSelect, so no unselection notification is
        // sent.
        if (this.selected) {
            this.selected = false;
            setVisible(false);
        }
    }

    public void hideUnselected() {
        if (!this.selected) {
            setVisible(false);
        }
    }

    public void fadeSelected() {}

    public void fadeUnselected() {}

    public boolean isAtomFaded(int index) {
        return false;
    }

    public boolean isHighlighted() {
        return this.highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        if (this.highlighted == highlighted) {
            return;
        }

        // No list rebuild is needed, because the highlight is applied at draw time.
        this.highlighted = highlighted;
    }

    public int getColorType() {
        return colorType;
    }

    private void setQuality(String newValue) {
        // Matches low, medium and high in any case. Any other string is ignored.
        if (newValue.equalsIgnoreCase("medium") && this.quality != 2) {
            setQuality(2);
        } else if (newValue.equalsIgnoreCase("high") && this.quality != 3) {
            setQuality(3);
        } else if (newValue.equalsIgnoreCase("low") && this.quality != 1) {
            setQuality(1);
        }
    }

    private void setQuality(int quality) {
        if (this.quality == quality) {
            return;
        }

        this.quality = quality;

        // Only called with 1, 2 or 3, so one branch always sets the precision before the ball is
        // flagged.
        if (quality == 3) {
            precision = DEFAULT_H_PRECISION;
        } else if (quality == 2) {
            precision = DEFAULT_M_PRECISION;
        } else if (quality == 1) {
            precision = DEFAULT_L_PRECISION;
        }

        needRecreateBall = true;
    }

    private void setDrawType(String newValue) {
        int newDrawType = -1;

        try {
            // An unknown name gives null from the map, and unboxing it throws. The exception is
            // caught, newDrawType stays -1 and the type is unchanged.
            newDrawType = ((Integer)drawTypes.get(newValue)).intValue();
        } catch (Exception ex) {
            System.out.println("Unexpected type of draw: " + newValue);
        }

        if (drawType != newDrawType && newDrawType != -1) {
            drawType = newDrawType;
            // Only the display list is flagged; the wire list does not depend on draw type.
            needRecreateDisplayList = true;
        }
    }

    private void setColorType(String newValue) {
        int newColorType = -1;

        // Only the exact string "CPK" selects CPK coloring; any other value, including "cpk",
        // selects custom.
        if (newValue.equals("CPK")) {
            newColorType = 1;
        } else {
            newColorType = 2;
        }

        if (colorType != newColorType && newColorType != -1) {
            colorType = newColorType;
            needRecreateDisplayList = true;
            needRecreateWire = true;
        }
    }

    public void setColor(java.awt.Color color) {
        // Both lists are flagged even while CPK coloring is active, so a later switch to custom
        // uses this color.
        this.color = color;
        needRecreateDisplayList = true;
        needRecreateWire = true;
    }

    public String getDrawProperty(String key) {
        // Returns the last raw string stored for the key, or null if it was never set.
        return drawProperties.getProperty(key);
    }

    /**
     * properties:
     * <br>Ion.DrawType = Dotted, Wire, Ball, Spacefill
     * <br>Ion.ColorType = CPK, anything else means custom color
     * <br>Ion.Color = a color string
     * <br>Ion.Quality = Low, Medium, High
     * <br>Ion.BallRadius = a float (DEFAULT = 0.4)
     * <br>Ion.LineWidth = a float
     * <br>Ion.Visible = true/false (default = true)
     *
     * @param key     Ion.BallRadius
     * @param valueString 0.4 (default)
     */
    public void setDrawProperty(String key, String valueString) {
        // global quality change
        if (key.equals("Quality")) {
            // The global Quality key is forwarded as Ion.Quality so it is stored and applied. The
            // return stops it falling through.
            setDrawProperty("Ion.Quality", valueString);

            return;
        } else if (key.startsWith("Colors.CPK") && selected) {
            // A CPK color key on a selected ion flags a rebuild. The prefix check below then
            // returns, because the key does not start with Ion.
            needRecreateDisplayList = true; // it will use the new selection color
        }

        if (!key.startsWith("Ion")) {
            return;
        }

        // The raw string is stored before it is applied, so getDrawProperty returns it even when
        // applying it fails or it is ignored.
        drawProperties.setProperty(key, valueString);

        if (key.equals("Ion.DrawType")) {
            setDrawType(valueString);
        } else if (key.equals("Ion.ColorType")) {
            setColorType(valueString);
        } else if (key.equals("Ion.Color")) {
            // Color.decode takes forms such as "#FF0000" or "0xFF0000" and throws
            // NumberFormatException on anything else.
            setColor(java.awt.Color.decode(valueString));
        } else if (key.equals("Ion.Quality")) {
            setQuality(valueString);
        } else if (key.equals("Ion.BallRadius")) {
            // Float.valueOf throws NumberFormatException for non-numeric text. The new radius
            // affects the scaled ball, the wire arms and the display list, so all three are
            // flagged.
            ballRadius = ((Float.valueOf(valueString)).floatValue());
            needRecreateBall = true;
            needRecreateWire = true;
            needRecreateDisplayList = true;
        } else if (key.equals("Ion.LineWidth")) {
            // Line width is read at draw time by glLineWidth.
            lineWidth = ((Float.valueOf(valueString)).floatValue());
            needRecreateBall = true;
            needRecreateWire = true;
        } else if (key.equals("Ion.Visible")) {
            // Boolean.valueOf gives true only for "true", ignoring case; any other string hides
            // the ion.
            setVisible(Boolean.valueOf(valueString).booleanValue());
        }
    }
}
