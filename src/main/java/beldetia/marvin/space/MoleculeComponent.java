/*
 * Wraps a molecule, either standalone or a HeteroComponent of a macromolecule, as a 3D scene
 * component that draws it with OpenGL display lists, moves its atom coordinates and keeps per-atom
 * selection and visibility. Settings such as draw type, radii, quality and colors live in fields
 * here and arrive as string key/value pairs through setDrawProperty. They are copied into a lazily
 * built VisibleMolecule the first time initDraw runs from draw or drawTransparentPart; after that,
 * each setter pushes its new value and marks the matching geometry for rebuild. Selections made
 * before that first draw go into the selectedAtoms array and are replayed once VisibleMolecule
 * exists. Four iterators over atoms and bonds, with and without hydrogens, share the molecule set
 * by setMolecule and drive the bounding-box, labeling and selection loops, while a non-null mmc
 * takes over identity, picking elements and bounding-box updates.
 */
package beldetia.marvin.space;

import beldetia.marvin.util.GeomCalc;
import beldetia.struc.MacroMolecule;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeIterators;

import java.awt.Color;
import java.util.Arrays;
import java.util.HashMap;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

public class MoleculeComponent extends GraphicComponent implements MoleculeIterators.MoleculeInterface, MacroMoleculeComponent.MoleculeVisualizer, UsableObject
{
	/**
	 * Draw type codes; setDrawType maps the names in drawTypes onto these, and hasTransparentPart
	 * treats WIRE and BALL_AND_WIRE as having a transparent pass.
	 */
	protected static final int DRAW_TYPE_WIRE = 2;
	protected static final int DRAW_TYPE_BALL = 3;
	protected static final int DRAW_TYPE_STICK = 4;
	protected static final int DRAW_TYPE_BALL_AND_WIRE = 5;
	protected static final int DRAW_TYPE_BALL_AND_STICK = 6;
	protected static final int DRAW_TYPE_SPACEFILL = 7;

	protected static final int BOND_DRAW_TYPE_BOND = 1;
	protected static final int BOND_DRAW_TYPE_STICK = 2;
	protected static final int BOND_DRAW_TYPE_WIRE = 3;

	/**
	 * Default geometry sizes copied into the per-instance fields by every constructor; jointRadius
	 * is later derived from stickRadius.
	 */
	protected static final double DEFAULT_BALL_RADIUS = 0.4;
	protected static final double DEFAULT_BOND_RADIUS = 0.1;
	protected static final double DEFAULT_STICK_RADIUS = 0.3;
	protected static final double DEFAULT_LINE_WIDTH = 2.0;

	protected static final int DEFAULT_BOND_DISTANCE = 100;
	protected static final int DEFAULT_BOND_WIDTH = 50;

	protected static final boolean SMOOTH_STICKS = false;
	protected static final boolean SCALED_BALLS = false;
	protected static final boolean DISPLAY_BOND_ORDER = true;

	/**
	 * Tessellation levels per rendering quality: setQuality picks the H, M and L sets for quality
	 * 3, 2 and 1, and the constructors start from the M set.
	 */
	protected static final int DEFAULT_H_BALL_PRECISION = 4;
	protected static final int DEFAULT_H_SPACEFILL_PRECISION = 5;
	protected static final int DEFAULT_H_JOINT_PRECISION = 4;
	protected static final int DEFAULT_H_BOND_SLICE_PRECISION = 10;
	protected static final int DEFAULT_H_STICK_SLICE_PRECISION = 22;

	protected static final int DEFAULT_M_BALL_PRECISION = 3;
	protected static final int DEFAULT_M_SPACEFILL_PRECISION = 4;
	protected static final int DEFAULT_M_JOINT_PRECISION = 3;
	protected static final int DEFAULT_M_BOND_SLICE_PRECISION = 8;
	protected static final int DEFAULT_M_STICK_SLICE_PRECISION = 18;

	protected static final int DEFAULT_L_BALL_PRECISION = 2;
	protected static final int DEFAULT_L_SPACEFILL_PRECISION = 3;
	protected static final int DEFAULT_L_JOINT_PRECISION = 2;
	protected static final int DEFAULT_L_BOND_SLICE_PRECISION = 6;
	protected static final int DEFAULT_L_STICK_SLICE_PRECISION = 14;

	/**
	 * Element type codes used in ComponentElement; type 1, written literally elsewhere, stands for
	 * the whole molecule, and COMPONENT_TYPE_ATOM for one atom whose index is the element index.
	 */
	protected static final int COMPONENT_TYPE_ATOM = 2;
	protected static final int COMPONENT_TYPE_BOND = 3;
	protected static final int COMPONENT_TYPE_MOLECULE = 4;

	protected static final Color DEFAULT_COLOR = new Color(255, 240, 80);

	public static final int elementList[] = {0, 1, 6, 7, 8, 9, 11, 12, 15, 16, 17, 19, 20, 26, 29, 30, 35, 53};
	public static final int LONE_PAIR_TYPE = 130;

	/**
	 * Maps draw-type names to codes; both word orders of the combined styles map to the same code,
	 * so 'WireAndBall' and 'BallAndWire' both give 5.
	 */
	protected static HashMap drawTypes = new HashMap();

	{
		// This is an instance initializer, so it runs on every construction and puts the same keys
		// again into the shared static map, which keeps the same eight entries.
		drawTypes.put("Wire", new Integer(DRAW_TYPE_WIRE));
		drawTypes.put("Ball", new Integer(DRAW_TYPE_BALL));
		drawTypes.put("Stick", new Integer(DRAW_TYPE_STICK));
		drawTypes.put("BallAndWire", new Integer(DRAW_TYPE_BALL_AND_WIRE));
		drawTypes.put("WireAndBall", new Integer(DRAW_TYPE_BALL_AND_WIRE));
		drawTypes.put("BallAndStick", new Integer(DRAW_TYPE_BALL_AND_STICK));
		drawTypes.put("StickAndBall", new Integer(DRAW_TYPE_BALL_AND_STICK));
		drawTypes.put("Spacefill", new Integer(DRAW_TYPE_SPACEFILL));
	}

	/**
	 * mol is the molecule being shown; mmc is the owning macromolecule component, and while it is
	 * null this object acts as a standalone graphic component (see isGraphicComponent).
	 */
	protected Molecule mol;
	protected MacroMoleculeComponent mmc;

	/**
	 * Only set by the HeteroComponent constructor; when present it supplies atom labels, and
	 * getSelectedAtom then returns null.
	 */
	protected MacroMolecule.HeteroComponent hc;

	protected int drawType;
	protected boolean drawHydrogens;
	private boolean drawLonePairs;
	protected double ballRadius;
	protected double bondRadius;
	protected double stickRadius;
	protected double lineWidth;
	protected int bondDistance;
	protected int bondWidth;
	protected boolean smoothStickColoring;
	protected boolean scaledBalls;
	protected boolean displayBondOrder;
	protected int ballPrecision;

	protected int spacefillPrecision;
	protected int bondSlicePrecision;
	protected int stickSlicePrecision;
	protected int jointPrecision;
	/**
	 * 1 is the value setColorType gives for "CPK"; any other color type name gives 2.
	 */
	protected int colorType;

	/**
	 * Selection state kept before visibleMolecule exists, indexed by atom index and sized in
	 * setMolecule; selectionBeforeInit records that initDraw must replay it.
	 */
	protected boolean selectedAtoms[];
	protected boolean selectionBeforeInit;
	protected Color color;

	/**
	 * Created lazily by initDraw; until then many methods fall back to selectedAtoms or to default
	 * answers.
	 */
	VisibleMolecule visibleMolecule;
	/**
	 * Iterators without and with hydrogens over the same molecule; most per-atom loops here use
	 * atomsWithH so hydrogen atoms are covered too.
	 */
	MoleculeIterators.MoleculeAtomIterator atoms;
	MoleculeIterators.MoleculeAtomIterator atomsWithH;
	MoleculeIterators.MoleculeBondIterator bonds;
	MoleculeIterators.MoleculeBondIterator bondsWithH;
	AtomProperty.MoleculeAtomProperty atomProps;

	/**
	 * Leaves mol and selectedAtoms null, so setMolecule must be called before any selection method
	 * writes to the array.
	 */
	protected MoleculeComponent()
	{
		mol = null;
		mmc = null;
		hc = null;

		drawType = DRAW_TYPE_BALL_AND_STICK;
		drawHydrogens = false;
		drawLonePairs = true;
		ballRadius = DEFAULT_BALL_RADIUS;
		bondRadius = DEFAULT_BOND_RADIUS;
		stickRadius = DEFAULT_STICK_RADIUS;
		lineWidth = DEFAULT_LINE_WIDTH;
		bondDistance = DEFAULT_BOND_DISTANCE;
		bondWidth = DEFAULT_BOND_WIDTH;
		smoothStickColoring = SMOOTH_STICKS;
		scaledBalls = SCALED_BALLS;
		displayBondOrder = DISPLAY_BOND_ORDER;

		ballPrecision = DEFAULT_M_BALL_PRECISION;
		spacefillPrecision = DEFAULT_M_SPACEFILL_PRECISION;
		bondSlicePrecision = DEFAULT_M_BOND_SLICE_PRECISION;
		stickSlicePrecision = DEFAULT_M_STICK_SLICE_PRECISION;
		jointPrecision = DEFAULT_M_JOINT_PRECISION;

		colorType = 1;
		selectedAtoms = null;
		selectionBeforeInit = false;
		color = DEFAULT_COLOR;

		visibleMolecule = null;
		atoms = new MoleculeIterators().getMoleculeAtomIterator();
		atomsWithH = new MoleculeIterators().getMoleculeAtomIterator();
		bonds = new MoleculeIterators().getMoleculeBondIterator();
		bondsWithH = new MoleculeIterators().getMoleculeBondIterator();
		atomProps = new AtomProperty().getAtomProperty();
	}

	/**
	 * Builds with default settings, then binds the molecule, which also sizes the selection array,
	 * computes the bounding box and names the component.
	 */
	public MoleculeComponent(Molecule inputMolecule)
	{
		mol = null;
		mmc = null;
		hc = null;

		drawType = DRAW_TYPE_BALL_AND_STICK;
		drawHydrogens = false;
		drawLonePairs = true;
		ballRadius = DEFAULT_BALL_RADIUS;
		bondRadius = DEFAULT_BOND_RADIUS;
		stickRadius = DEFAULT_STICK_RADIUS;
		lineWidth = DEFAULT_LINE_WIDTH;
		bondDistance = DEFAULT_BOND_DISTANCE;
		bondWidth = DEFAULT_BOND_WIDTH;
		smoothStickColoring = SMOOTH_STICKS;
		scaledBalls = SCALED_BALLS;
		displayBondOrder = DISPLAY_BOND_ORDER;

		ballPrecision = DEFAULT_M_BALL_PRECISION;
		spacefillPrecision = DEFAULT_M_SPACEFILL_PRECISION;
		bondSlicePrecision = DEFAULT_M_BOND_SLICE_PRECISION;
		stickSlicePrecision = DEFAULT_M_STICK_SLICE_PRECISION;
		jointPrecision = DEFAULT_M_JOINT_PRECISION;

		colorType = 1;
		selectedAtoms = null;
		selectionBeforeInit = false;
		color = DEFAULT_COLOR;

		visibleMolecule = null;
		atoms = new MoleculeIterators().getMoleculeAtomIterator();
		atomsWithH = new MoleculeIterators().getMoleculeAtomIterator();
		bonds = new MoleculeIterators().getMoleculeBondIterator();
		bondsWithH = new MoleculeIterators().getMoleculeBondIterator();
		atomProps = new AtomProperty().getAtomProperty();

		setMolecule(inputMolecule);
	}

	/**
	 * mmc and hc are assigned after the defaults reset them to null and before setMolecule, so the
	 * component starts out as a macromolecule part.
	 */
	public MoleculeComponent(MacroMolecule.HeteroComponent hc, MacroMoleculeComponent mmc)
	{
		this.mol = null;
		this.mmc = null;
		this.hc = null;

		drawType = DRAW_TYPE_BALL_AND_STICK;
		drawHydrogens = false;
		drawLonePairs = true;
		ballRadius = DEFAULT_BALL_RADIUS;
		bondRadius = DEFAULT_BOND_RADIUS;
		stickRadius = DEFAULT_STICK_RADIUS;
		lineWidth = DEFAULT_LINE_WIDTH;
		bondDistance = DEFAULT_BOND_DISTANCE;
		bondWidth = DEFAULT_BOND_WIDTH;
		smoothStickColoring = SMOOTH_STICKS;
		scaledBalls = SCALED_BALLS;
		displayBondOrder = DISPLAY_BOND_ORDER;

		ballPrecision = DEFAULT_M_BALL_PRECISION;
		spacefillPrecision = DEFAULT_M_SPACEFILL_PRECISION;
		bondSlicePrecision = DEFAULT_M_BOND_SLICE_PRECISION;
		stickSlicePrecision = DEFAULT_M_STICK_SLICE_PRECISION;
		jointPrecision = DEFAULT_M_JOINT_PRECISION;

		colorType = 1;
		selectedAtoms = null;
		selectionBeforeInit = false;
		color = DEFAULT_COLOR;

		visibleMolecule = null;
		atoms = new MoleculeIterators().getMoleculeAtomIterator();
		atomsWithH = new MoleculeIterators().getMoleculeAtomIterator();
		bonds = new MoleculeIterators().getMoleculeBondIterator();
		bondsWithH = new MoleculeIterators().getMoleculeBondIterator();
		atomProps = new AtomProperty().getAtomProperty();

		this.mmc = mmc;
		this.hc = hc;

		setMolecule(hc.getMolecule());
	}

	/**
	 * Frees the VisibleMolecule's resources and drops all references; after this, draw and
	 * drawTransparentPart return early because mol is null.
	 */
	public void onRemoveGraphicComponent()
	{
		super.onRemoveGraphicComponent();
		if(visibleMolecule != null)
		{
			visibleMolecule.onRemove();
			visibleMolecule = null;
		}
		mmc = null;
		mol = null;
		hc = null;
		selectedAtoms = null;
	}

	public void onRemove()
	{
		onRemoveGraphicComponent();
	}

	/**
	 * True only when no macromolecule component owns this one; getGraphicComponent then returns
	 * this, otherwise the owner.
	 */
	public boolean isGraphicComponent()
	{
		return(mmc == null);
	}

	public GraphicComponent getGraphicComponent()
	{
		if(isGraphicComponent())
			return(this);

		return(mmc);
	}

	/**
	 * For a macromolecule part the id is fetched once from mmc and cached in uoid; a standalone
	 * component returns uoid as it stands.
	 */
	public UOID getId()
	{
		if((mmc != null) && (uoid == null))
			uoid = mmc.getUsableObjectId(this);

		return(uoid);
	}

	public void setMacroMoleculeComponent(MacroMoleculeComponent mmc)
	{
		this.mmc = mmc;
	}

	public boolean isMacromoleculePart()
	{
		return(mmc != null);
	}

	public MacroMoleculeComponent getMacroMoleculeComponent()
	{
		return(mmc);
	}

	/**
	 * Stores the GL context used by torsion, draw and selection drawing; initDraw passes it to the
	 * VisibleMolecule it creates.
	 */
	public void setGL(GL gl, GLU glu)
	{
		this.gl = gl;
		this.glu = glu;
	}

	public Color getColor()
	{
		return(color);
	}

	/**
	 * After initDraw, a color change makes the VisibleMolecule recompute its colors; before it,
	 * only the field changes.
	 */
	public void setColor(Color color)
	{
		this.color = color;
		if(visibleMolecule != null)
			visibleMolecule.colorTypeChanged();
	}

	public void setColor(float red, float green, float blue)
	{
		color = new Color(red, green, blue);
		if(visibleMolecule != null)
			visibleMolecule.colorTypeChanged();
	}

	public BoundingBox getBoundingBox()
	{
		return(boundingBox);
	}

	public Molecule getMolecule()
	{
		return(mol);
	}

	/**
	 * Rebinds all four iterators and the atom property view to the new molecule, then drops any
	 * earlier selection by allocating a fresh array sized by the largest atom index plus one, e.g.
	 * a largest index of 11 gives 12 flags.
	 */
	public void setMolecule(Molecule inputMolecule)
	{
		mol = inputMolecule;
		atoms.setMolecule(inputMolecule, false);
		bonds.setMolecule(inputMolecule, false);
		atomProps.setMolecule(inputMolecule);
		atomsWithH.setMolecule(inputMolecule, true);
		bondsWithH.setMolecule(inputMolecule, true);

		selectedAtoms = new boolean[atomsWithH.getMaxIndex() + 1];

		// The box relies on isAtomVisible, which is true for every atom of a visible component
		// while visibleMolecule is null, so a freshly bound molecule is boxed completely.
		setBoundingBox();
		String moleculeName = mol.getName();
		if((moleculeName == null) || (moleculeName.length() == 0))
			moleculeName = "Ligand";
		setName(moleculeName);
	}

	public MoleculeIterators.AtomIteratorInterface getAtomIterator(boolean hydrogen)
	{
		return(hydrogen ? atomsWithH : atoms);
	}

	public MoleculeIterators.AtomPropertyInterface getAtomProperty()
	{
		return(atomProps);
	}

	public MoleculeIterators.BondIteratorInterface getBondIterator(boolean hydrogen)
	{
		return(hydrogen ? bondsWithH : bonds);
	}

	public int getAtomCount(boolean hydrogen)
	{
		return(hydrogen ? atomsWithH.getCount() : atoms.getCount());
	}

	public int getBondCount(boolean hydrogen)
	{
		return(hydrogen ? bondsWithH.getCount() : bonds.getCount());
	}

	/**
	 * Shifts every atom of mol by tvect in place. Requires initDraw to have run, since
	 * visibleMolecule is then told to rebuild from the new coordinates.
	 */
	public void translate(float tvect[])
	{
		for(int i=0; i<mol.getAtomCount(); i++)
		{
			MolAtom atom = mol.getAtom(i);
			atom.setX(atom.getX() + tvect[0]);
			atom.setY(atom.getY() + tvect[1]);
			atom.setZ(atom.getZ() + tvect[2]);
		}
		super.translate(tvect);
		visibleMolecule.coordinatesChanged();
	}

	/**
	 * Rotates every atom about point p0 by phi[0], phi[1] and phi[2] radians around the X, Y and Z
	 * axes, in that order: each atom is moved so p0 is the origin, rotated, then moved back. The
	 * sines and cosines are computed once, outside the loop.
	 */
	public void rotate(float phi[], float[] p0)
	{
		double cox, coy, coz, six, siy, siz;

		six = Math.sin(phi[0]);
		siy = Math.sin(phi[1]);
		siz = Math.sin(phi[2]);
		cox = Math.cos(phi[0]);
		coy = Math.cos(phi[1]);
		coz = Math.cos(phi[2]);

		// GeomCalc vectors are integer handles that must be released with deleteVector once the
		// loop is done.
		int vp = GeomCalc.newVector(p0);
		int v = GeomCalc.newVector();
		for(int i=0; i<mol.getAtomCount(); i++)
		{
			MolAtom atom = mol.getAtom(i);
			GeomCalc.setVector(v, (float)atom.getX(), (float)atom.getY(), (float)atom.getZ());
			GeomCalc.decrease(v, vp);
			GeomCalc.rotateX(v, six, cox);
			GeomCalc.rotateY(v, siy, coy);
			GeomCalc.rotateZ(v, siz, coz);
			GeomCalc.increase(v, vp);
			atom.setX(GeomCalc.getX(v));
			atom.setY(GeomCalc.getY(v));
			atom.setZ(GeomCalc.getZ(v));
		}
		// The box is recomputed because rotation changes the extents; then the display lists and
		// listeners are updated.
		setBoundingBox();
		GeomCalc.deleteVector(v);
		GeomCalc.deleteVector(vp);
		visibleMolecule.coordinatesChanged();
		notifyCoordinateChange();
	}

	/**
	 * Turns only the atoms listed in atomIndexes by angle degrees about the axis vect through
	 * point. OpenGL builds the rotation matrix: the modelview stack is pushed, reset to identity,
	 * rotated and read back, then popped, so the current view transform is left unchanged.
	 */
	public void torsion(double angle, float[] vect,	float[] point, int[] atomIndexes)
	{
		float[] modelViewMatrix = new float[16];
		gl.glPushMatrix();
		gl.glLoadIdentity();
		gl.glRotated(angle, vect[0], vect[1], vect[2]);
		gl.glGetFloatv(GL.GL_MODELVIEW_MATRIX, modelViewMatrix, 0);
		gl.glPopMatrix();

		int vp = GeomCalc.newVector(point);
		int v = GeomCalc.newVector();
		for(int i=0; i<atomIndexes.length; i++)
		{
			MolAtom atom = mol.getAtom(atomIndexes[i]);
			GeomCalc.setVector(v, (float)atom.getX(), (float)atom.getY(), (float)atom.getZ());
			GeomCalc.decrease(v, vp);
			GeomCalc.multVectorWithMatrix(v, modelViewMatrix);
			GeomCalc.increase(v, vp);
			atom.setX(GeomCalc.getX(v));
			atom.setY(GeomCalc.getY(v));
			atom.setZ(GeomCalc.getZ(v));
		}
		GeomCalc.deleteVector(v);
		GeomCalc.deleteVector(vp);
		setBoundingBox();
		visibleMolecule.coordinatesChanged();
		notifyCoordinateChange();
	}

	/**
	 * Accepts only Shift and Rotate, case-insensitive, and nothing while the component is
	 * inactive.
	 */
	@Override
	public boolean isControllable(String command)
	{
		if(!active)
			return(false);
		if(command.equalsIgnoreCase("Shift"))
			return(true);
		if(command.equalsIgnoreCase("Rotate"))
			return(true);
		return(false);
	}

	/**
	 * Grows the box around every visible atom, then pads it by 2.0 on each side, so atoms spanning
	 * x from 0 to 5 give a box from -2 to 7. An empty molecule returns before clear, leaving the
	 * previous box untouched.
	 */
	protected void setBoundingBox()
	{
		float emptyBox = 2.0f;
		if(mol.getAtomCount() == 0)
			return;

		boundingBox.clear();
		for(atomsWithH.reset(); atomsWithH.hasNext(); atomsWithH.next())
			if(isAtomVisible(atomsWithH.current()))
				boundingBox.setWithCondition(atomsWithH.getX(), atomsWithH.getY(), atomsWithH.getZ());

		boundingBox.setMin(boundingBox.minx() - emptyBox, boundingBox.miny() - emptyBox, boundingBox.minz() - emptyBox);
		boundingBox.setMax(boundingBox.maxx() + emptyBox, boundingBox.maxy() + emptyBox, boundingBox.maxz() + emptyBox);
		boundingBox.ready();
	}

	/**
	 * Builds the VisibleMolecule once. setValues runs before init so the first geometry uses the
	 * current settings; then any atoms selected before this point are replayed from selectedAtoms.
	 */
	public void initDraw()
	{
		if(visibleMolecule == null)
		{
			visibleMolecule = new VisibleMolecule(gl, glu, this);
			setValues();
			visibleMolecule.init();
			if(selectionBeforeInit)
				for(int i=0; i<selectedAtoms.length; i++)
					if(selectedAtoms[i])
						visibleMolecule.selectAtom(i);
		}
	}

	private void setValues()
	{
		visibleMolecule.drawHydrogens = drawHydrogens;
		visibleMolecule.drawLonePairs = drawLonePairs;
		visibleMolecule.quality = renderingQuality;
		visibleMolecule.oldStyleStickColoring = !smoothStickColoring;
		visibleMolecule.scaledBalls = scaledBalls;
		visibleMolecule.displayBondOrder = displayBondOrder;
		visibleMolecule.colorType = colorType;
		visibleMolecule.drawType = drawType;
		visibleMolecule.ballRadius = ballRadius;
		visibleMolecule.bondRadius = bondRadius;
		visibleMolecule.stickRadius = stickRadius;
		visibleMolecule.lineWidth = lineWidth;
		visibleMolecule.bondDistance = bondDistance;
		visibleMolecule.bondWidth = bondWidth;
		// E.g. the default stick radius 0.3 gives a joint radius of 0.295.
		visibleMolecule.jointRadius = stickRadius - 0.005; //jointRadius set to be a bit smaller than stickRadius
		visibleMolecule.ballPrecision = ballPrecision;
		visibleMolecule.spacefillPrecision = spacefillPrecision;
		visibleMolecule.bondSlicePrecision = bondSlicePrecision;
		visibleMolecule.stickSlicePrecision = stickSlicePrecision;
		visibleMolecule.jointPrecision = jointPrecision;
	}

	/**
	 * Initializes lazily, then replays the display list built by VisibleMolecule if GL still knows
	 * it. Any pending GL error is printed to standard output unless GLU describes it as "no
	 * error".
	 */
	public void draw()
	{
		if((gl == null) || (mol == null))
			return;
		if(!visible)
			return;

		initDraw();
		if((visibleMolecule != null) && (gl.glIsList(visibleMolecule.getDisplayList())))
			gl.glCallList(visibleMolecule.getDisplayList());

		int error = gl.glGetError();
		String errorString = glu.gluErrorString(error);
		if((errorString != null) && (!errorString.equals("no error")))
			System.out.println("Draw:  >>>  " + errorString + "  <<<  ");
	}

	/**
	 * Replays getDisplayList2D instead of the main list; unlike draw, it does not check
	 * visibleMolecule for null and relies on initDraw having just created it.
	 */
	public void drawTransparentPart()
	{
		if((gl == null) || (mol == null))
			return;
		if(!visible)
			return;

		initDraw();
		if(gl.glIsList(visibleMolecule.getDisplayList2D()))
			gl.glCallList(visibleMolecule.getDisplayList2D());

		int error = gl.glGetError();
		String errorString = glu.gluErrorString(error);
		if((errorString != null) && (!errorString.equals("no error")))
			System.out.println("Draw Transparent:  >>>  " + errorString + "  <<<  ");
	}

	/**
	 * Macromolecule parts delegate to mmc. A standalone molecule that is active or selected gets a
	 * fresh whole-molecule element (type 1, index 0) named after the component; otherwise whatever
	 * pickedItem holds from the last pick is returned, possibly null.
	 */
	public ComponentElement getComponentElement()
	{
		if(mmc != null)
			return(mmc.getComponentElement(this));

		if(active || isSelected())
		{
			pickedItem = new ComponentElement(this, 1, 0);
			pickedItem.setDescription(getName());
		}
		return(pickedItem);
	}

	/**
	 * Only atom elements fill point from the atom's coordinates here; the superclass call then
	 * runs for every element type.
	 */
	public void getCoordinates(ComponentElement element, float[] point)
	{
		getDescription(element);
		switch(element.getElementType())
		{
			case(COMPONENT_TYPE_ATOM):
				MolAtom atom = mol.getAtom(element.getElementIndex());
				point[0] = (float)atom.getX();
				point[1] = (float)atom.getY();
				point[2] = (float)atom.getZ();
				break;
		}
		super.getCoordinates(element, point);
	}

	public String getDescription(ComponentElement element)
	{
		if(element.getElementType() == COMPONENT_TYPE_ATOM)
			return getAtomLabel(element.getElementIndex());

		return getName();
	}

	/**
	 * Label precedence: the HeteroComponent's label when hc is set, then the atom's alias string,
	 * then the symbol followed by a space and the extra label if there is one, e.g. symbol C with
	 * extra label 3 gives "C 3".
	 */
	private String getAtomLabel(int atomIndex)
	{
		if (hc != null)
			return hc.getAtomLabel(atomIndex);
		else
		{
			if (mol.getAtom(atomIndex).getAliasstr() != null)
				return mol.getAtom(atomIndex).getAliasstr();
			else
			{
				String str = mol.getAtom(atomIndex).getSymbol();
				if (mol.getAtom(atomIndex).getExtraLabel() != null)
					str = str + " " + mol.getAtom(atomIndex).getExtraLabel();
				return str;
			}
		}
	}

	/**
	 * Builds label elements for the given mode: "atom" gives one element per visible atom,
	 * "extraatomlabel" one per atom carrying its extra label or a single space, "molecule" one
	 * element for the whole molecule, and any other mode an empty array.
	 */
	public ComponentElement[] getLabelInformation(String labelMode, boolean displayHydrogen)
	{
		if(labelMode.equalsIgnoreCase("atom"))
		{
			// Sized for all atoms and trimmed after the loop to the number actually labeled, e.g.
			// 10 atoms with 3 hidden give an array of 7.
			ComponentElement[] atomElements = new ComponentElement[getAtomCount(true)];
			int counter = 0;

			ComponentElement componentElement = null;
			// For a macromolecule part, each atom element carries the owner's component and part
			// id, so the labels resolve through mmc.
			if(mmc != null)
				componentElement = mmc.getComponentElement(this);

			for(atomsWithH.reset(); atomsWithH.hasNext(); atomsWithH.next())
			{
				if(!isAtomVisible(atomsWithH.current()))
					continue;
				// Atoms whose getAtno() is 1 are left out only when displayHydrogen is true; with
				// false, every visible atom is kept.
				if((mol.getAtom(atomsWithH.current()).getAtno() != 1) || !displayHydrogen)
				{
				if(mmc != null)
						atomElements[counter] = new ComponentElement(componentElement.getComponent(), componentElement.getComponentPartId(), COMPONENT_TYPE_ATOM, atomsWithH.current());
				else
						atomElements[counter] = new ComponentElement(this, COMPONENT_TYPE_ATOM, atomsWithH.current());
				atomElements[counter].setDescription(getAtomLabel(atomsWithH.current()));
				counter++;
				}
			}
			ComponentElement[] tmp = new ComponentElement[counter];
			System.arraycopy(atomElements, 0, tmp, 0, counter);
			return(tmp);

		}
		else if(labelMode.equalsIgnoreCase("extraatomlabel"))
		{
		ComponentElement[] componentElement = new ComponentElement[getAtomCount(true)];
		int counter = 0;
		for(atomsWithH.reset(); atomsWithH.hasNext(); atomsWithH.next())
		{
			componentElement[counter] = new ComponentElement(this, COMPONENT_TYPE_ATOM, atomsWithH.current());
			if (mol.getAtom(counter).getExtraLabel() != null)
				componentElement[counter].setDescription(mol.getAtom(counter).getExtraLabel());
			else
				componentElement[counter].setDescription(" ");
			counter++;
		}
		return(componentElement);
		}
		else if(labelMode.equalsIgnoreCase("molecule"))
		{
			if(mmc != null)
				return(new ComponentElement[]{mmc.getComponentElement(this)});
			else
				return(new ComponentElement[]{new ComponentElement(this, 1, 0)});
		}

		return(new ComponentElement[]{});
	}

	public ComponentElement[] getLabelInformation(String labelMode)
	{
		return getLabelInformation(labelMode, false);
	}

	/**
	 * Before initDraw the answer comes from selectedAtoms; afterwards VisibleMolecule holds the
	 * selection.
	 */
	public boolean isSelectedAtom(int atomIndex)
	{
		return(visibleMolecule == null ? selectedAtoms[atomIndex] : visibleMolecule.isSelectedAtom(atomIndex));
	}

	/**
	 * Returns null for a HeteroComponent part; otherwise returns the atom at atomNum whether or
	 * not it is selected.
	 */
	public MolAtom getSelectedAtom(int atomNum){
		if(hc != null)
		    return null;
		return(mol.getAtom(atomNum));
	}
	/**
	 * Returns the array reference itself: selectedAtoms before initDraw, and VisibleMolecule's
	 * array after it.
	 */
	public boolean[] getAtomSelections()
	{
		return(visibleMolecule == null ? selectedAtoms: visibleMolecule.selectedAtoms);
	}
	/**
	 * Before initDraw the flag is stored and selectionBeforeInit is set, so initDraw replays it.
	 */
	public void selectAtom(int atomIndex)
	{
		if(visibleMolecule != null)
			visibleMolecule.selectAtom(atomIndex);
		else
		{
			selectedAtoms[atomIndex] = true;
			selectionBeforeInit = true;
		}
	}

	/**
	 * Unselecting before initDraw leaves selectionBeforeInit set, so initDraw still walks the
	 * array but only selects the indices that remain true.
	 */
	public void unSelectAtom(int atomIndex)
	{
		if(visibleMolecule != null)
			visibleMolecule.unSelectAtom(atomIndex);
		else
			selectedAtoms[atomIndex] = false;
	}

	/**
	 * After initDraw only visible atoms are selected; before it every flag is set, since all atoms
	 * count as visible until VisibleMolecule exists.
	 */
	public void selectAllAtoms()
	{
		if(visibleMolecule != null)
		{
			for(atomsWithH.reset(); atomsWithH.hasNext(); atomsWithH.next())
				if(isAtomVisible(atomsWithH.current()))
					visibleMolecule.selectAtom(atomsWithH.current());
		}
		else
		{
			Arrays.fill(selectedAtoms, true);
			selectionBeforeInit = true;
		}
	}

	/**
	 * Stops as soon as VisibleMolecule reports no selected atoms, so a selection confined to low
	 * indices ends the loop early.
	 */
	public void unSelectAllAtoms()
	{
		if(visibleMolecule != null)
		{
			for(int i=0; i<getAtomCount(true); i++)
			{
				if(visibleMolecule.selectedAtomCount() == 0)
					return;

				visibleMolecule.unSelectAtom(i);
			}
		}
		else
			Arrays.fill(selectedAtoms, false);
	}

	/**
	 * When turning visible with some atoms not shown, every atom's draw type is reset to the
	 * current drawType. If the component is currently invisible, getVisibleAtomCount gives 0, so
	 * the reset runs whenever there are atoms, and this path needs VisibleMolecule to exist.
	 * Afterwards the box is refreshed, and either the owner recomputes its box or listeners are
	 * notified.
	 */
	public void setVisible(boolean visible)
	{
		if(visible && (getVisibleAtomCount() < getAtomCount(drawHydrogens)))
			for(atomsWithH.reset(); atomsWithH.hasNext(); atomsWithH.next())
				visibleMolecule.setAtomDrawType(atomsWithH.current(), visibleMolecule.drawType);
		this.visible = visible;
		setBoundingBox();
		if(mmc != null)
			mmc.setBoundingBox();
		else
			if(visible)
				notifyVisibility();
			else
				notifyInvisibility();
	}

	/**
	 * Restores atoms that VisibleMolecule reports as faded to the current drawType, then refreshes
	 * the box.
	 */
	public void showFaded()
	{
		for(atomsWithH.reset(); atomsWithH.hasNext(); atomsWithH.next())
			if(isAtomFaded(atomsWithH.current()))
				visibleMolecule.setAtomDrawType(atomsWithH.current(), visibleMolecule.drawType);
		setBoundingBox();
	}

	/**
	 * Selected atoms are unselected first and then given draw type -1, the same value
	 * hideUnselected assigns. Requires initDraw to have run.
	 */
	public void hideSelected()
	{
		for(atomsWithH.reset(); atomsWithH.hasNext(); atomsWithH.next())
		{
			if(visibleMolecule.isSelectedAtom(atomsWithH.current()))
			{
				visibleMolecule.unSelectAtom(atomsWithH.current());
				visibleMolecule.setAtomDrawType(atomsWithH.current(), -1);
			}
		}
		setBoundingBox();
	}

	public void hideUnselected()
	{
		for(atomsWithH.reset(); atomsWithH.hasNext(); atomsWithH.next())
			if(!visibleMolecule.isSelectedAtom(atomsWithH.current()))
				visibleMolecule.setAtomDrawType(atomsWithH.current(), -1);
		setBoundingBox();
	}

	/**
	 * Like hideSelected, but assigns draw type -2, the value fadeUnselected also assigns.
	 */
	public void fadeSelected()
	{
		for(atomsWithH.reset(); atomsWithH.hasNext(); atomsWithH.next())
		{
			if(visibleMolecule.isSelectedAtom(atomsWithH.current()))
			{
				visibleMolecule.unSelectAtom(atomsWithH.current());
				visibleMolecule.setAtomDrawType(atomsWithH.current(), -2);
			}
		}
		setBoundingBox();
	}

	/**
	 * Unlike hideUnselected, atoms that are not currently visible are skipped.
	 */
	public void fadeUnselected()
	{
		for(atomsWithH.reset(); atomsWithH.hasNext(); atomsWithH.next())
			if(isAtomVisible(atomsWithH.current()))
				if(!visibleMolecule.isSelectedAtom(atomsWithH.current()))
					visibleMolecule.setAtomDrawType(atomsWithH.current(), -2);
		setBoundingBox();
	}

	public boolean isHighlighted()
	{
		return(visibleMolecule.isHighlighted());
	}

	public void setHighlighted(boolean highlighted)
	{
		visibleMolecule.setHighlighted(highlighted);
	}

	public boolean isVisible()
	{
		return(super.isVisible());
	}

	public boolean isVisible(ComponentElement element)
	{
		if(!visible)
			return(false);

		switch(element.getElementType())
		{
			case(COMPONENT_TYPE_ATOM):
				return(isAtomVisible(element.getElementIndex()));
			default:
				return(visible);
		}
	}

	/**
	 * Answers false while the component is hidden, and true for every atom before initDraw.
	 */
	public boolean isAtomVisible(int atom)
	{
		if(!visible)
			return(false);
		if(visibleMolecule == null)
			return(true);
		return(visibleMolecule.isAtomVisible(atom));
	}

	public boolean isAtomFaded(int atom)
	{
		if(visibleMolecule == null)
			return(false);
		return(visibleMolecule.isAtomFaded(atom));
	}

	/**
	 * Before initDraw every atom, hydrogens included, counts as visible; afterwards each atom is
	 * checked with VisibleMolecule.
	 */
	public int getVisibleAtomCount()
	{
		if(!visible)
			return(0);
		if(visibleMolecule == null)
			return(getAtomCount(true));
		int visibleNum = 0;
		for(atomsWithH.reset(); atomsWithH.hasNext(); atomsWithH.next())
			if(visibleMolecule.isAtomVisible(atomsWithH.current()))
				visibleNum++;
		return(visibleNum);
	}

	/**
	 * Only the wire and ball-and-wire draw types report a transparent part, and only once
	 * VisibleMolecule exists.
	 */
	public boolean hasTransparentPart()
	{
		return((visibleMolecule != null) && ((visibleMolecule.drawType == DRAW_TYPE_WIRE) || (visibleMolecule.drawType == DRAW_TYPE_BALL_AND_WIRE)));
	}

	/**
	 * Selecting the component selects all of its visible atoms; unSelect also clears the pending
	 * pick.
	 */
	public void select()
	{
		super.select();
		selectAllAtoms();
	}

	public void unSelect()
	{
		super.unSelect();
		pickedItem = null;
		unSelectAllAtoms();
	}

	/**
	 * Selects each atom whose coordinates fall inside the box, hidden ones included, and keeps
	 * existing selections. Requires initDraw to have run.
	 */
	public void selectComponentElementsInside(BoundingBox selectionBoundingBox)
	{
		for(atomsWithH.reset(); atomsWithH.hasNext(); atomsWithH.next())
			if(selectionBoundingBox.contains(atomsWithH.getX(), atomsWithH.getY(), atomsWithH.getZ()))
				visibleMolecule.selectAtom(atomsWithH.current());
	}

	/**
	 * Type 1 asks about the whole molecule and atom elements about one atom; any other element
	 * type reports not selected.
	 */
	public boolean isSelected(ComponentElement element)
	{
		if(element.getElementType() == 1)
			return(isSelected());
		else if(element.getElementType() == COMPONENT_TYPE_ATOM)
			return(visibleMolecule.isSelectedAtom(element.getElementIndex()));

		return(false);
	}

	public boolean isSelected()
	{
		// Before the first draw (a log replayed at start) there are no visible atoms yet.
		if(visibleMolecule == null)
			return(false);
		// Selected means at least one atom is selected and the selected count is not below the
		// visible count, e.g. 8 visible and 8 selected gives true, while 8 visible and 5 selected
		// gives false.
		return((getVisibleAtomCount() <= visibleMolecule.selectedAtomCount()) && (visibleMolecule.selectedAtomCount() > 0));
	}

	/**
	 * Before initDraw, scans the pending array for any true flag.
	 */
	public boolean hasSelectedElements()
	{
		if(visibleMolecule != null)
			return(visibleMolecule.selectedAtomCount() > 0);
		else
			for(int i=0; i<selectedAtoms.length; i++)
				if(selectedAtoms[i])
					return(true);
		return(false);
	}

	public int selectedAtomCount()
	{
		return(visibleMolecule.selectedAtomCount());
	}

	/**
	 * For an atom pick, clears the selection atom by atom until none is left, then selects only
	 * the picked atom; the pick is consumed in every case.
	 */
	public void exclusiveSelection()
	{
		if(pickedItem == null)
			return;

		if(pickedItem.getElementType() == COMPONENT_TYPE_ATOM)
		{
			for(int i=0; i<getAtomCount(true); i++)
				if(visibleMolecule.selectedAtomCount() == 0)
					break;
				else
					unSelectAtom(i);
			selectAtom(pickedItem.getElementIndex());
		}
		pickedItem = null;
	}

	/**
	 * Adds the picked atom to the selection; a pick that is already selected returns early and
	 * stays in pickedItem.
	 */
	public void extendSelection()
	{
		if(pickedItem == null)
			return;
		if(isSelected(pickedItem))
			return;

		if(pickedItem.getElementType() == COMPONENT_TYPE_ATOM)
			selectAtom(pickedItem.getElementIndex());
		pickedItem = null;
	}

	/**
	 * Toggles the picked atom's selection, consuming the pick before doing so.
	 */
	public void invertSelection()
	{
		if(pickedItem == null)
			return;

		int atomIndex = pickedItem.getElementIndex();
		pickedItem = null;
		if(visibleMolecule.isSelectedAtom(atomIndex))
			unSelectAtom(atomIndex);
		else
			selectAtom(atomIndex);
	}

	/**
	 * In GL_SELECT mode, the atom selection drawing is wrapped in name 1 on the GL name stack,
	 * which is popped again afterwards.
	 */
	protected void drawSelection(int selectMode)
	{
		if(selectMode == GL.GL_SELECT)
		{
			gl.glPushName(1);
		}
			drawAtomSelection(selectMode);
		if(selectMode == GL.GL_SELECT)
			gl.glPopName();

		int error = gl.glGetError();
		String errorString = glu.gluErrorString(error);
		if((errorString != null) && (!errorString.equals("no error")))
			System.out.println("DrawSelection:  >>>  " + errorString + "  <<<  ");
	}

	public void drawAtomSelection(int selectMode)
	{
		if(visibleMolecule != null)
		{
			// A macromolecule part uses its owner's irm value instead of its own.
			int rm = (mmc == null ? irm : mmc.irm);
			visibleMolecule.drawAtomSelection(selectMode, rm);
		}
	}

	/**
	 * selectBuf at pickedIndex holds an atom index, whose position is moved into eye space with
	 * modelViewMatrix. minimalDepth[0] is shared across hits: -1 means no hit yet, and a later hit
	 * wins only when its eye-space z is larger, which in OpenGL eye space means nearer the viewer.
	 */
	protected void pickObject(int pickedIndex, double[] minimalDepth, float[] modelViewMatrix)
	{
		int vector = GeomCalc.newVector(atomProps.getX(selectBuf.get(pickedIndex)), atomProps.getY(selectBuf.get(pickedIndex)), atomProps.getZ(selectBuf.get(pickedIndex)));
		GeomCalc.multVectorWithMatrix(vector, modelViewMatrix);

		if(minimalDepth[0] == -1.0)
		{
			pickedItem = new ComponentElement(this, COMPONENT_TYPE_ATOM, selectBuf.get(pickedIndex));
			pickedItem.setDescription(getAtomLabel(selectBuf.get(pickedIndex)));

			// The depth is recorded only for visible atoms, though pickedItem is replaced either
			// way.
			if(isVisible(pickedItem))
				minimalDepth[0] = GeomCalc.getZ(vector);
		}
		else if(GeomCalc.getZ(vector) > minimalDepth[0])
		{
			pickedItem = new ComponentElement(this, COMPONENT_TYPE_ATOM, selectBuf.get(pickedIndex));
			pickedItem.setDescription(getAtomLabel(selectBuf.get(pickedIndex)));

			if(isVisible(pickedItem))
				minimalDepth[0] = GeomCalc.getZ(vector);
		}
		GeomCalc.deleteVector(vector);
	}

	/**
	 * For an unknown name the map returns null and the unboxing throws; the message is printed,
	 * drawType keeps its old value, and that value is still pushed to VisibleMolecule.
	 */
	private void setDrawType(String dt)
	{
		try
		{
			drawType = ((Integer)drawTypes.get(dt)).intValue();
		}
		catch(Exception ex)
		{
			System.out.println("Unexpected type of draw: " + dt);
		}
		if(visibleMolecule != null)
        {
			visibleMolecule.drawType = drawType;
			visibleMolecule.drawTypeChanged();
		}
	}

	public int getColorType()
	{
		return(colorType);
	}

	/**
	 * Exactly "CPK" (case-sensitive) selects 1; every other string selects 2.
	 */
	private void setColorType(String ct)
	{
		if(ct.equals("CPK"))
			colorType = 1;
		else
			colorType = 2;
		if(visibleMolecule != null)
		{
			visibleMolecule.colorType = colorType;
			visibleMolecule.colorTypeChanged();
		}
	}

	/**
	 * Levels 1, 2 and 3 load the low, medium and high precision sets, e.g. 3 gives ball precision
	 * 4 and 22 stick slices. Any other value is stored but leaves the precisions unchanged. After
	 * initDraw, all settings are recopied and VisibleMolecule rebuilds for the new quality.
	 */
	private void setQuality(int qv)
	{
		if(renderingQuality == qv)
			return;

		renderingQuality = qv;
		if(renderingQuality == 2)
		{
			ballPrecision = DEFAULT_M_BALL_PRECISION;
			spacefillPrecision = DEFAULT_M_SPACEFILL_PRECISION;
			jointPrecision = DEFAULT_M_JOINT_PRECISION;
			stickSlicePrecision = DEFAULT_M_STICK_SLICE_PRECISION;
			bondSlicePrecision = DEFAULT_M_BOND_SLICE_PRECISION;
		}
		else if(renderingQuality == 3)
		{
			ballPrecision = DEFAULT_H_BALL_PRECISION;
			spacefillPrecision = DEFAULT_H_SPACEFILL_PRECISION;
			jointPrecision = DEFAULT_H_JOINT_PRECISION;
			stickSlicePrecision = DEFAULT_H_STICK_SLICE_PRECISION;
			bondSlicePrecision = DEFAULT_H_BOND_SLICE_PRECISION;
		}
		else if(renderingQuality == 1)
		{
			ballPrecision = DEFAULT_L_BALL_PRECISION;
			spacefillPrecision = DEFAULT_L_SPACEFILL_PRECISION;
			jointPrecision = DEFAULT_L_JOINT_PRECISION;
			stickSlicePrecision = DEFAULT_L_STICK_SLICE_PRECISION;
			bondSlicePrecision = DEFAULT_L_BOND_SLICE_PRECISION;
		}
		if(visibleMolecule != null)
		{
			setValues();
			visibleMolecule.qualityChanged();
		}
	}

	/**
	 * Names other than low, medium and high (case-insensitive) are ignored, as is a name that
	 * matches the current level.
	 */
	private void setQuality(String qv)
	{
		if(qv.equalsIgnoreCase("medium") && (renderingQuality != 2))
			setQuality(2);
		else if(qv.equalsIgnoreCase("high") && (renderingQuality != 3))
			setQuality(3);
		else if(qv.equalsIgnoreCase("low") && (renderingQuality != 1))
			setQuality(1);
	}

	/**
	 * Each of these setters stores the value and, after initDraw, pushes it into VisibleMolecule
	 * and raises only the rebuild flags that depend on it.
	 */
	private void setLineWidth(double width)
	{
		lineWidth = width;
		if(visibleMolecule != null)
		{
			visibleMolecule.lineWidth = lineWidth;
			visibleMolecule.needRecreateWire = true;
		}
	}

	private void setBallRadius(double radius)
	{
		ballRadius = radius;
		if(visibleMolecule != null)
		{
			visibleMolecule.ballRadius = ballRadius;
			visibleMolecule.needRecreateOneBall = true;
		}
	}

	/**
	 * With smooth stick coloring, the bonds and sticks are rebuilt as well, not only the single
	 * bond primitive.
	 */
	private void setBondRadius(double radius)
	{
		bondRadius = radius;
		if(visibleMolecule != null)
		{
			visibleMolecule.bondRadius = bondRadius;
			visibleMolecule.needRecreateOneBond = true;
			if(smoothStickColoring)
			{
				visibleMolecule.needRecreateBonds = true;
				visibleMolecule.needRecreateSticks = true;
			}
		}
	}

	/**
	 * The joint radius follows the stick radius and stays 0.005 below it.
	 */
	private void setStickRadius(double radius)
	{
		stickRadius = radius;
		if(visibleMolecule != null)
		{
			visibleMolecule.stickRadius = stickRadius;
			visibleMolecule.jointRadius = stickRadius - 0.005;
			visibleMolecule.needRecreateOneStick = true;
			visibleMolecule.needRecreateOneJoint = true;
			if(smoothStickColoring)
			{
				visibleMolecule.needRecreateBonds = true;
				visibleMolecule.needRecreateSticks = true;
			}
		}
	}

	private void setBondDistance(int distance)
	{
		bondDistance = distance;
		if(visibleMolecule != null)
		{
			visibleMolecule.bondDistance = bondDistance;
			visibleMolecule.needRecreateBonds = true;
			visibleMolecule.needRecreateWire = true;
		}
	}

	private void setBondWidth(int width)
	{
		bondWidth = width;
		if(visibleMolecule != null)
		{
			visibleMolecule.bondWidth = bondWidth;
			visibleMolecule.needRecreateBonds = true;
			visibleMolecule.needRecreateWire = true;
		}
	}

	/**
	 * When hydrogens are turned on while the selected count equals the count without hydrogens,
	 * selectAllAtoms extends the selection to them, e.g. 6 such atoms, all selected, gain their
	 * hydrogens.
	 */
	private void showHydrogens(boolean hydrogen)
	{
		if(drawHydrogens == hydrogen)
			return;

		drawHydrogens = hydrogen;
		if(visibleMolecule != null)
		{
			if(hydrogen && (visibleMolecule.selectedAtomCount() == getAtomCount(false)))
				selectAllAtoms();

			visibleMolecule.drawHydrogens = hydrogen;
			visibleMolecule.showHydrogensChanged();
		}
	}
	/**
	 * Lone pair visibility is rebuilt through the same showHydrogensChanged path used for
	 * hydrogens.
	 */
	private void showLonePairs(boolean lonepair)
	{
		if(drawLonePairs == lonepair)
			return;

		drawLonePairs = lonepair;

		if(visibleMolecule != null)
		{
			visibleMolecule.drawLonePairs = lonepair;

			visibleMolecule.showHydrogensChanged();
		}
	}

	/**
	 * VisibleMolecule stores the inverse flag, oldStyleStickColoring.
	 */
	private void setSmoothStickStyle(boolean smooth)
	{
		smoothStickColoring = smooth;
		if(visibleMolecule != null)
		{
			visibleMolecule.oldStyleStickColoring = !smoothStickColoring;
			visibleMolecule.stickStyleChanged();
		}
	}

	private void setScaledBalls(boolean scaled)
	{
		scaledBalls = scaled;
		if(visibleMolecule != null)
		{
			visibleMolecule.scaledBalls = scaledBalls;
			visibleMolecule.needRecreateBalls = true;
		}
	}

	private void setDisplayBondOrder(boolean display)
	{
		displayBondOrder = display;
		if(visibleMolecule != null)
		{
			visibleMolecule.displayBondOrder = displayBondOrder;
			visibleMolecule.needRecreateBonds = true;
			visibleMolecule.needRecreateWire = true;
		}
	}

	/**
	 * The short keys Quality, DrawType and ColorType are rewritten to their "Ligand." forms and
	 * dispatched again. "Colors." keys are stored and trigger a recolor; "Ligand" keys are stored
	 * before being applied, so a value that fails to parse is still stored. Keys with any other
	 * prefix are ignored.
	 */
	public void setDrawProperty(String dp, String dc)
	{
		if(dp.equals("Quality")) // not calling super.setDrawProperty here
			setDrawProperty("Ligand.Quality", dc);
		else if(dp.equals("DrawType"))
			setDrawProperty("Ligand.DrawType", dc);
		else if(dp.equals("ColorType"))
			setDrawProperty("Ligand.ColorType", dc);
		else if(dp.startsWith("Colors."))
		{
			storeDrawProperty(dp, dc);
			if(visibleMolecule != null)
				visibleMolecule.colorTypeChanged();
		}
		else if(dp.startsWith("Ligand"))
		{
			storeDrawProperty(dp, dc);

			// Boolean values are true only for "true" in any letter case; malformed numbers throw
			// NumberFormatException; Ligand.Color uses Color.decode, which accepts forms such as
			// #FF0000.
			if(dp.equals("Ligand.DrawType"))
				setDrawType(dc);
			else if(dp.equals("Ligand.Hydrogens"))
				showHydrogens(Boolean.valueOf(dc).booleanValue());
			else if(dp.equals("Ligand.LonePairs"))
				showLonePairs(Boolean.valueOf(dc).booleanValue());
			else if(dp.equals("Ligand.ColorType"))
				setColorType(dc);
			else if(dp.equals("Ligand.Quality"))
				setQuality(dc);
			else if(dp.equals("Ligand.BallRadius"))
				setBallRadius((Double.valueOf(dc).doubleValue()));
			else if(dp.equals("Ligand.BondRadius"))
				setBondRadius(Double.valueOf(dc).doubleValue());
			else if(dp.equals("Ligand.StickRadius"))
				setStickRadius(Double.valueOf(dc).doubleValue());
			else if(dp.equals("Ligand.LineWidth"))
				setLineWidth(Double.valueOf(dc).doubleValue());
			else if(dp.equals("Ligand.BondDistance"))
				setBondDistance(Integer.parseInt(dc));
			else if(dp.equals("Ligand.BondWidth"))
				setBondWidth(Integer.parseInt(dc));
			else if(dp.equals("Ligand.SmoothStickStyle"))
				setSmoothStickStyle(Boolean.valueOf(dc).booleanValue());
			else if(dp.equals("Ligand.ScaledBalls"))
				setScaledBalls(Boolean.valueOf(dc).booleanValue());
			else if(dp.equals("Ligand.DisplayBondOrder"))
				setDisplayBondOrder(Boolean.valueOf(dc).booleanValue());
			else if(dp.equals("Ligand.Color"))
				setColor(Color.decode(dc));
			else if(dp.equals("Ligand.Visible"))
				setVisible(Boolean.valueOf(dc).booleanValue());
			else
				System.out.println("Undefined draw property: " + dp + ", " + dc);
		}
	}
}
