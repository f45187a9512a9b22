/*
 * Wraps a macromolecule as one drawable scene component that owns an ordered list of child
 * visualizers: one per polymer chain, and one per ligand, water or ion part. The constructor
 * builds the children, then the padded bounding box. From then on, drawing, picking, selection,
 * visibility and draw-property calls fan out over that list. Each child's position in the list is
 * its component part index. That index is used in GL select names, in ComponentElement part ids
 * and in UOIDs, so the list order must stay fixed once built. Two palettes are shared by all
 * polymer children: a rainbow palette over C-alpha positions and a B-factor palette.
 */
package beldetia.marvin.space;

import beldetia.marvin.space.util.Palette;
import beldetia.marvin.util.GeomCalc;
import beldetia.struc.MacroMolecule;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeIterators;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

public class MacroMoleculeComponent extends GraphicComponent {

	/**
	 * Element-type codes carried by ComponentElement. Code 1, used elsewhere in this class, stands
	 * for the whole macromolecule rather than one child.
	 */
	protected static final int COMPONENT_TYPE_ATOM 			= 2;
	protected static final int COMPONENT_TYPE_BOND 			= 3;
	protected static final int COMPONENT_TYPE_MOLECULE 		= 4;
	protected static final int COMPONENT_TYPE_RESIDUE 		= 5;
	
	protected boolean initialised = false;
	
	private MacroMolecule macroMolecule = null;
	private ArrayList  components = null;
	
	public static final int RAINBOW_MODE = 11;
	public static final int B_FACTOR_MODE = 12;
	
	/**
	 * Color stops of the rainbow palette, running from blue at the start of the C-alpha sequence
	 * to red at its end.
	 */
	private static byte[][] rainbow = new byte[][] {
		Colors.blue,Colors.cyan,
		Colors.green,Colors.yellow, Colors.red
	};
	
	Palette rainbowPalette = new Palette(0.0, 1.0);
	Palette bfactorPalette = new Palette(0.0, 1.0) ;
	
	ProgressBarInterface progressBar = null;
	
	/**
	 * Contract for each child visualizer. This class forwards drawing, selection, fading, hiding
	 * and draw-property calls to every child, and uses isAtomVisible and isAtomFaded when it sizes
	 * the bounding box.
	 */
	public interface MoleculeVisualizer {
		
		MacroMoleculeComponent getMacroMoleculeComponent();
		
		String getName();
		
		void initDraw();
		
		boolean hasTransparentPart();
		
		void drawTransparentPart();

		void draw();
		
		void selectAtom(int atomIndex);
		
		void unSelectAtom(int atomIndex);
		
		boolean isSelectedAtom(int atomIndex);
		
		int selectedAtomCount();
		
		String getDescription(ComponentElement ce);
		
		ComponentElement[] getLabelInformation(String label);
		
		boolean isSelected();
		
		void select();
		
		void unSelect();
		
		void selectComponentElementsInside(BoundingBox box);
		
		void drawAtomSelection(int selectionType);
		
		void setGL(GL gl, GLU glu);
		
		boolean isVisible();
		
		void setVisible(boolean visible);
		
		boolean isAtomVisible(int atomIndex);
		
		boolean isAtomFaded(int atomIndex);
		
		int getVisibleAtomCount();
		
		void showFaded();
		
		void hideSelected();
		
		void hideUnselected();
		
		void fadeSelected();
		
		void fadeUnselected();
		
		boolean isHighlighted();
		
		void setHighlighted(boolean val);
		
		void onRemove();
		
		Color getColor();
		
		int getColorType();
		
		BoundingBox getBoundingBox();
		
		String getDrawProperty(String key);
		
		void setDrawProperty(String key, String val);
		
	}
	
	/**
	 * The children must exist before setBoundingBox runs, because the box is built only from their
	 * visible atoms. A null or empty molecule name is replaced by "Unknown".
	 */
	public MacroMoleculeComponent(MacroMolecule  macroMolecule) {
		super();
		this.macroMolecule = macroMolecule;
		initComponents();
		setBoundingBox();
		String name = this.macroMolecule.getName();
		if (name == null || name.length() == 0) {
			name = "Unknown";
		}
		setName(name);
	}
	
	@Override
	public void onRemoveGraphicComponent() {
		super.onRemoveGraphicComponent();
		for (int i = 0; i < components.size();i++) {
			((MoleculeVisualizer)components.get(i)).onRemove();
		}	
	}

	public void setProgressBar(ProgressBarInterface progressBar) {
		this.progressBar = progressBar;
	}
	
	/**
	 * Leaves macroMolecule and components null; draw returns early while macroMolecule is null.
	 */
	protected MacroMoleculeComponent() {}
	
	/**
	 * Builds a new Molecule on every call, by having the macromolecule copy itself into it.
	 */
	public Molecule getMolecule() {
		Molecule m = new Molecule();
		macroMolecule.toMolecule(m);
		return m;
	}
	
	public MacroMolecule  getMacroMolecule() {
		return macroMolecule;
	}
	
	/**
	 * Child initialisation happens lazily on the first draw that has a GL context. If initDraw
	 * fails it returns false, so initialisation is tried again on the next draw.
	 */
	public void draw() {
		if (gl == null || macroMolecule == null) return;
		
		if (!initialised) {
			initialised = initDraw();
		}
		for (int i = 0; i < components.size();i++) {
			((MoleculeVisualizer)components.get(i)).draw();
		}
		
	}
	
	public boolean has2DPart() {
		return false;
	}
	
	public void draw2DPart() {
		
	}
	
	public boolean hasTransparentPart() {
		return true;
	}
	
	public void drawTransparentPart() {
		for (int i = 0; i < components.size();i++) {
    		MoleculeVisualizer comp = (MoleculeVisualizer)components.get(i);
    		if (comp.hasTransparentPart()) comp.drawTransparentPart();
     	}
	}
	

	/**
	 * Walks the macromolecule's parts once, creating children and collecting palette ranges, and
	 * only then fills and ranges the palettes. So the palettes reflect all chains even though they
	 * were handed to earlier chains first.
	 */
	private void initComponents() {
    	
    	components = new ArrayList();
    	int polCount = 0;
    	int offset = 0;
    	// The B-factor range starts at 100 and 0. For example, B-factors 20, 35 and 80 end as min
    	// 20 and max 80. A structure whose B-factors all exceed 100 keeps a min of 100.
    	float minb = 100f;
    	float maxb = 0f;
    	// This local variable shadows the components field, which is why the list is reached
    	// through this.components inside the loop.
    	MacroMolecule.ComponentIterator components = macroMolecule.getIterator();
    	while (components.hasNext()) {
    		MacroMolecule.Component c = (MacroMolecule.Component)components.next();
    		if (c instanceof MacroMolecule.Polymer) {
    			MoleculeIterators.AtomPropertyInterface app = c.getAtomProperty();
    			MoleculeIterators.AtomIteratorInterface ait = c.getAtomIterator(true);
    			ait.reset();
    			while (ait.hasNext()) {
    				float b = app.getBFactor(ait.current());
    				if (maxb < b) maxb = b;
    				if (minb > b) minb = b;
    				ait.next();
    			}
    			PolymerVisualizer ccomp = new PolymerVisualizer((MacroMolecule.Polymer)c,this);
    			ccomp.setChainNumber(polCount++);
    			ccomp.setBFactorPalette(bfactorPalette);
    			if (c instanceof MacroMolecule.Protein) {
    				// Proteins with more than one C-alpha get consecutive rainbow ranges. For
    				// example, chains of 150 and 120 C-alphas start at offsets 0 and 150, and the
    				// palette max becomes 270.
    				if (((MacroMolecule.Protein)c).getCAlphaAtomIterator().getCount() >1) {
    					ccomp.setRainbowPalette(offset,rainbowPalette);
    					offset += ((MacroMolecule.Protein)c).getCAlphaAtomIterator().getCount();
    				}
    			}
    			this.components.add(ccomp);
    	    } else if (c instanceof MacroMolecule.HeteroComponent) {
    	    	MacroMolecule.HeteroComponent hc = (MacroMolecule.HeteroComponent)c;
    	    	// The checks run in order: ligand first, then water, then ion. A hetero part that
    	    	// matches none of them gets no visualizer.
    	    	if (hc.isLigand()) this.components.add(new MoleculeComponent(hc, this));
    	    	else if (hc instanceof MacroMolecule.Water) this.components.add(new WaterVisualizer(hc, this));
    	    	else if (hc.isIon()) this.components.add(new IonVisualizer(hc, this));
    	    }
    	}
    	// Pushes every draw property already stored on this component to all children, unfiltered
    	// by key prefix.
    	Enumeration en = drawProperties.propertyNames();
    	while (en.hasMoreElements()) {
    		String name = (String)en.nextElement();
    		setVisualizerProperty(name, (String)drawProperties.getProperty(name));
    	}
    	
    	rainbowPalette.clear();
    	rainbowPalette.putColors(rainbow);
    	rainbowPalette.setMax(offset);
    	bfactorPalette.clear();
    	bfactorPalette.putColors(new byte[][] { 
    			Colors.blue, Colors.cyan, Colors.green, Colors.yellow
    	});
    	bfactorPalette.setMin(minb);
    	bfactorPalette.setMax(maxb);
    	
    }
    
    public Palette getRainbowPalette() {
    	return rainbowPalette;
    }
    
    public Palette getBFactorPalette() {
    	return bfactorPalette;
    }
	
	public Iterator getComponentIterator() {
    	return components.iterator();
    }
	
	public ArrayList getComponents() { return components;}
	
	public MoleculeVisualizer getComponent(int index) { 
		
		return (MoleculeVisualizer)components.get(index);
		
	}
	
	/**
	 * Stores the context and hands it to every child; draw does nothing until a context has been
	 * set here.
	 */
	public void setGL(GL gl, GLU glu) {
    	this.gl = gl;
    	this.glu = glu;
    	for (int i = 0; i < components.size();i++) {
    		((MoleculeVisualizer)components.get(i)).setGL(gl,glu);
    	}
    }
	
	/**
	 * The box covers only atoms that are visible and not faded, in visible children that implement
	 * MoleculeInterface. It is then widened by 2 units on each side. Every visibility or fade
	 * change therefore calls this again.
	 */
	void setBoundingBox() {
    	float padding = 2.0f;
    	boundingBox.clear();
    	for (int i = 0;i < components.size(); i++) {
    		MoleculeVisualizer comp = (MoleculeVisualizer)components.get(i);
    		if (comp.isVisible()) {
    			if (components.get(i) instanceof MoleculeIterators.MoleculeInterface)
    				setBoundingBox(comp,(MoleculeIterators.MoleculeInterface)components.get(i));
    		}
    	}
    	boundingBox.setMin(boundingBox.minx() - padding,boundingBox.miny() - padding,boundingBox.minz() - padding);
    	boundingBox.setMax(boundingBox.maxx() + padding,boundingBox.maxy() + padding,boundingBox.maxz() + padding);
    	boundingBox.ready();
    }
    
    /**
     * Grows the shared box point by point, through setWithCondition, for each atom that passes the
     * visible-and-not-faded test.
     */
    private void setBoundingBox(final MoleculeVisualizer comp,final MoleculeIterators.MoleculeInterface mol) {
    	
    	MoleculeIterators.AtomIteratorInterface ait = mol.getAtomIterator(true);
    	ait.reset();
    	while (ait.hasNext()) {
    		if (comp.isAtomVisible(ait.current()) && !comp.isAtomFaded(ait.current())) {
    			boundingBox.setWithCondition(ait.getX(),ait.getY(),ait.getZ());
    		}
    		ait.next();
    	}
    }
    
    /**
     * Initialises each child in list order and reports progress when a progress bar is attached.
     * Any exception is printed, stops the progress bar and returns false, so that draw retries
     * later.
     */
    private boolean initDraw() {
    	try {
    		if (progressBar != null) {
        		progressBar.setMessage("Initialize Component Rendering...");
        		progressBar.setProgress(0);
        		progressBar.start();
        	}
        	float progr = components.size()/100.0f;
        	int i = 0;
        	int ii = 0;
        	while (i < components.size()) {
        		((MoleculeVisualizer)components.get(i)).initDraw();
        		if (progressBar != null) progressBar.setProgress((int)(ii*progr));
        		i++;
        		ii++;
        	}
        	if (progressBar != null) progressBar.stop();
        	return true;
    	} catch (Exception ex) {
    		ex.printStackTrace();
    		if (progressBar != null) progressBar.stop();
    		return false;
    	}
    }
    
    protected void drawSelection(int selectionType) {
    	drawAtomSelection(selectionType);
    }
    
    /**
     * Selection rendering draws in plain white with lighting and culling off, and switches both
     * back on afterwards. In GL_SELECT mode each visible child is drawn under its list index as a
     * name. That index is how touchObject later maps a hit back to a child.
     */
    private void drawAtomSelection(int selectionType) { 
    	gl.glDisable(GL.GL_LIGHTING);
    	gl.glDisable(GL.GL_CULL_FACE);
    	gl.glColor3d(1.0,1.0,1.0);
    	for (int i = 0; i < components.size();i++) {
    		MoleculeVisualizer comp = (MoleculeVisualizer)components.get(i);
    		if (comp.isVisible()) {
    			if (selectionType == GL.GL_SELECT) gl.glPushName(i);
    			comp.drawAtomSelection(selectionType);
    			if (selectionType == GL.GL_SELECT) gl.glPopName();
    		}
    	}
    	gl.glEnable(GL.GL_CULL_FACE);
    	gl.glEnable(GL.GL_LIGHTING);
    }
	
	/**
	 * Element type 1 resolves to the centre of the whole box. A molecule element resolves to its
	 * child's box centre, and an atom element to that atom's coordinates. Any other case leaves
	 * coord unchanged.
	 */
	public void getCoordinates(ComponentElement ce,float[] coord) {
    	if (ce.getElementType() == 1 && boundingBox != null) {
    		float[] c = boundingBox.getBoundingCenter();
    		coord[0] = c[0];
    		coord[1] = c[1];
    		coord[2] = c[2];
    		return;
    	}
    	MoleculeVisualizer comp = (MoleculeVisualizer)components.get(ce.getComponentPartId());
    	if (ce.getElementType() == COMPONENT_TYPE_MOLECULE) {
    		float[] c = comp.getBoundingBox().getBoundingCenter();
    		coord[0] = c[0];
    		coord[1] = c[1];
    		coord[2] = c[2];
    		return;
    	}
    	if (ce.getElementType() == COMPONENT_TYPE_ATOM 
    			&& comp instanceof MoleculeIterators.MoleculeInterface) {
    		coord[0] = ((MoleculeIterators.MoleculeInterface)comp).getAtomProperty().getX(ce.getElementIndex());
    		coord[1] = ((MoleculeIterators.MoleculeInterface)comp).getAtomProperty().getY(ce.getElementIndex());
    		coord[2] = ((MoleculeIterators.MoleculeInterface)comp).getAtomProperty().getZ(ce.getElementIndex());
    		return;
    	}
    }
	
	/**
	 * When the component is inactive, the first selected child becomes the picked item as a
	 * molecule element. When it is active, the picked item is the whole component.
	 */
	public ComponentElement getComponentElement() {
    	if (!active) {
    		for (int i = 0; i < components.size(); i++) {
    			if (((MoleculeVisualizer)components.get(i)).isSelected()) {
    				pickedItem = new ComponentElement(this,i,COMPONENT_TYPE_MOLECULE,0);
    				break;
    			}
    		}
    	} else {
    		pickedItem = new ComponentElement(this,1,0);
    	}
    	return pickedItem;
    }
	
	/**
	 * Matching is by identity, and the returned element's part index is the child's position in
	 * the list; a visualizer not in the list gives null.
	 */
	public ComponentElement getComponentElement(final MoleculeVisualizer mol) {
    	for (int i = 0; i < components.size();i++) {
    		if (components.get(i) == mol) {
    			return new ComponentElement(this,i,COMPONENT_TYPE_MOLECULE,0);
    		}
    	}
    	return null;
    }
	
	/**
	 * Builds an id from this component's cell and component indices plus the child's list
	 * position, or null if the visualizer is not a child.
	 */
	public UOID getUsableObjectId(final MoleculeVisualizer mol) {
    	for (int i = 0; i < components.size();i++) {
    		if (components.get(i) == mol) return new UOID(uoid.getCellIndex(),uoid.getComponentIndex(),i);
    	}
    	return null;
    }
	
	/**
	 * A part index of -1 addresses this component itself; any other value is cast from the child
	 * at that position.
	 */
	public UsableObject getUsableObject(UOID id) {
    	if (id.getComponentPartIndex() == -1) return this;
    	return (UsableObject)components.get(id.getComponentPartIndex());
    }
    
    public String getDescription(ComponentElement ce) {
    	if (ce.getElementType() == 1) {
    		return name;
    	}
    	return ((MoleculeVisualizer)components.get(ce.getComponentPartId())).getDescription(ce);
    }
    
    /**
     * Concatenates each child's label elements in list order.
     */
    public ComponentElement[] getLabelInformation(String settings, boolean onlyHeavyAtoms) {
    	ArrayList list = new ArrayList();
    	for (int i = 0; i < components.size();i++) {
    		list.addAll(Arrays.asList(((MoleculeVisualizer)components.get(i)).getLabelInformation(settings)));
    	}
    	return (ComponentElement[])list.toArray(new ComponentElement[0]);
    }
    
    /**
     * Derived from the children: true as soon as any child is visible, regardless of this
     * component's own flag.
     */
    public boolean isVisible() {
    	for (int i = 0; i < components.size();i++) {
    		if (((MoleculeVisualizer)components.get(i)).isVisible()) return true;
    	}
    	return false;
    }
    
    /**
     * Part elements defer to their child; any other element uses this component's own visible
     * flag.
     */
    public boolean isVisible(ComponentElement ce) {
		if (ce.isComponentPart()) {
			return getComponent(ce.getComponentPartId()).isVisible();
		}	
		return visible;
	}
    
    public void setVisible(boolean b) {
		super.setVisible(b);
		for (int i = 0; i < components.size();i++) {
			((MoleculeVisualizer)components.get(i)).setVisible(b);
		}
		setBoundingBox();
	}
    
    public void showFaded() {
    	for (int i = 0; i < components.size();i++) {
    		((MoleculeVisualizer)components.get(i)).showFaded();
    	}
    	setBoundingBox();
    }
    
    public void hideSelected() {
    	for (int i = 0; i < components.size();i++) {
    		((MoleculeVisualizer)components.get(i)).hideSelected();
    	}
    	setBoundingBox();
    }
    
    public void hideUnselected() {
    	for (int i = 0; i < components.size();i++) {
    		((MoleculeVisualizer)components.get(i)).hideUnselected();
    	}
    	setBoundingBox();
    }
    
    public void fadeSelected() {
    	for (int i = 0; i < components.size();i++) {
    		((MoleculeVisualizer)components.get(i)).fadeSelected();
    	}
    	setBoundingBox();
    }
    
    public void fadeUnselected() {
    	for (int i = 0; i < components.size();i++) {
    		((MoleculeVisualizer)components.get(i)).fadeUnselected();
    	}
    	setBoundingBox();
    }
    
    /**
     * Clears every selection, then selects only the picked atom if it lies in a child implementing
     * MoleculeInterface. The pick is consumed either way.
     */
    public void exclusiveSelection() {
		if (pickedItem == null) {
			return;
		}
		unSelect();
		if (pickedItem.getElementType() == COMPONENT_TYPE_ATOM) {
			MoleculeVisualizer comp = (MoleculeVisualizer)components.get(pickedItem.getComponentPartId());
			if (comp instanceof MoleculeIterators.MoleculeInterface)
				comp.selectAtom(pickedItem.getElementIndex());
		}
		pickedItem = null;
	}
    
    /**
     * Adds the picked atom to the current selection. If isSelected already reports it as selected,
     * the method returns before the pick is cleared.
     */
    public void extendSelection() {
		if (pickedItem == null) {
			return;
		}
		if (isSelected(pickedItem)) {
			return;
		}
		if (pickedItem.getElementType() == COMPONENT_TYPE_ATOM) {
			MoleculeVisualizer comp = (MoleculeVisualizer)components.get(pickedItem.getComponentPartId());
			if (comp instanceof MoleculeIterators.MoleculeInterface)
				comp.selectAtom(pickedItem.getElementIndex());
		}
		pickedItem = null;
	}
    
    /**
     * Toggles the picked atom's selection in its child, then consumes the pick.
     */
    public void invertSelection() {
		if (pickedItem == null) {
			return;
		}
		if (pickedItem.getElementType() == COMPONENT_TYPE_ATOM) {
			MoleculeVisualizer comp = (MoleculeVisualizer)components.get(pickedItem.getComponentPartId());
			if (comp instanceof MoleculeIterators.MoleculeInterface) {
				int idx = pickedItem.getElementIndex();
				if (comp.isSelectedAtom(idx)) comp.unSelectAtom(idx);
				else comp.selectAtom(idx);
			}
		}
		pickedItem = null;
	}
    
    /**
     * Only children implementing MoleculeInterface take part in whole-component selection.
     */
    public void select() {
    	super.select();
		for (int i = 0; i < components.size();i++) {
			MoleculeVisualizer comp = (MoleculeVisualizer)components.get(i);
			if (comp instanceof MoleculeIterators.MoleculeInterface)
				comp.select();
		}
	}
	
	public void unSelect() {
		super.unSelect();
		for (int i = 0; i < components.size();i++) {
			MoleculeVisualizer comp = (MoleculeVisualizer)components.get(i);
			if (comp instanceof MoleculeIterators.MoleculeInterface)
				comp.unSelect();
		}
	}
	
	public void selectComponentElementsInside(final BoundingBox module) {
    	
		for (int i = 0; i < components.size();i++) {
			MoleculeVisualizer comp = (MoleculeVisualizer)components.get(i);
			if (comp instanceof MoleculeIterators.MoleculeInterface)
				comp.selectComponentElementsInside(module);
		}
    }
	
	public boolean hasSelectedElements() {
		for (int i = 0; i < components.size();i++) {
			MoleculeVisualizer comp = (MoleculeVisualizer)components.get(i);
			if ((comp instanceof MoleculeIterators.MoleculeInterface) && comp.selectedAtomCount() > 0)
				return true;
		}
		return false;
	}
	
	/**
	 * Reads the GL selection buffer and keeps the atom hit with the largest z after the modelview
	 * transform. That z is returned, or -1 when no hit reached a child implementing
	 * MoleculeInterface.
	 */
	protected double touchObject(int hits) {
    	
    	pickedItem = null;
    	
    	int offset = 0;
    	float[] modelMatrix = new float[16];
    
    	gl.glGetFloatv(GL.GL_MODELVIEW_MATRIX,modelMatrix,0);
    	double[] midecore = new double[1];
    	midecore[0] = -1.0;
    	// each hit record: name count, min depth, max depth, component index, atom index
    	for (int i = 0; i < hits; i++) {
    		
    		// Each hit record has five entries: name count, min depth, max depth, component index
    		// and atom index. The increments step over the name count at the start of each pass
    		// and over the atom index at the end. So for the first record the component index is
    		// read at index 3 and the atom index at index 4.
    		offset++;
    		float zmin = selectBuf.get(offset)/(float)0x7fffffff;
    		offset++;
    		float zmax = selectBuf.get(offset)/(float)0x7fffffff;
    		
    		offset++;
    		int component = selectBuf.get(offset);
    		offset++;
    		
    		processAtomHit(component,offset,midecore,modelMatrix);
    		offset++;
    		
    	}
    	if (pickedItem != null) {
    		
    	}
    	return midecore[0];
    	
    }
    
    /**
     * Transforms the hit atom by the modelview matrix and compares its z with the best so far held
     * in z[0]. The -1 there marks that nothing has been kept yet. The atom with the larger z
     * replaces pickedItem. The temporary GeomCalc vector is released afterwards.
     */
    private void processAtomHit(int component,int offset,double[] z,float[] modelMatrix) {
    	
    	MoleculeVisualizer comp = (MoleculeVisualizer)components.get(component);
    	
    	if (!(comp instanceof MoleculeIterators.MoleculeInterface)) {
    		return;
    	}
    	
    	int vector = GeomCalc.newVector(((MoleculeIterators.MoleculeInterface)comp).getAtomProperty().getX(selectBuf.get(offset)),((MoleculeIterators.MoleculeInterface)comp).getAtomProperty().getY(selectBuf.get(offset)),((MoleculeIterators.MoleculeInterface)comp).getAtomProperty().getZ(selectBuf.get(offset)));
    	GeomCalc.multVectorWithMatrix(vector,modelMatrix);
    	if (z[0] == -1) {
    		z[0] = GeomCalc.getZ(vector);
    		pickedItem = new ComponentElement(this,component,COMPONENT_TYPE_ATOM,selectBuf.get(offset));
    	} else {
    		if (GeomCalc.getZ(vector) > z[0]) {
        		z[0] = GeomCalc.getZ(vector);
        		pickedItem = new ComponentElement(this,component,COMPONENT_TYPE_ATOM,selectBuf.get(offset));
    		} 
    	}
    	GeomCalc.deleteVector(vector);
    }
    
    /**
     * The first MoleculeComponent child that accepts the key becomes the picked item, with element
     * type 1 and that child's part index.
     */
    public boolean isControllable(String key) {
    	for (int k = 0; k < components.size(); k++) { 
    		MoleculeVisualizer c = (MoleculeVisualizer)components.get(k);
    		if ((c instanceof MoleculeComponent) && ((MoleculeComponent)c).isControllable(key)) {
    			pickedItem = new ComponentElement(this,k, 1, 0);
    			return true;
    		}
    	}
    	return false; 
    }
    
    /**
     * Moves only the first selected MoleculeComponent child, then reports the coordinate change.
     */
    public void translate(float[] translateVector) {
    	for (int k = 0; k < components.size(); k++) { 
    		MoleculeVisualizer c = (MoleculeVisualizer)components.get(k);
    		if ((c instanceof MoleculeComponent) && c.isSelected()) { 
    			MoleculeComponent mc = (MoleculeComponent)c ;
    			mc.translate(translateVector);
    			notifyCoordinateChange();
    			return;
    		}
    	}
    }
    
    /**
     * Rotates only the first selected MoleculeComponent child about the given centre, then reports
     * the coordinate change.
     */
    public void rotate(float[] centerVector,float[] rotateVector) {
    	for (int k = 0; k < components.size(); k++) { 
    		MoleculeVisualizer c = (MoleculeVisualizer)components.get(k);
    		if ((c instanceof MoleculeComponent) && (c).isSelected()) { 
    			MoleculeComponent mc = (MoleculeComponent)c ;
    			mc.rotate(centerVector,rotateVector);
    			notifyCoordinateChange();
    			return;
    		}
    	}
    }
    
    private void setVisualizerProperty(String key, String val) {
    	for (int i = 0; i < components.size();i++) {
    		MoleculeVisualizer comp = (MoleculeVisualizer)components.get(i);
    		comp.setDrawProperty(key,val);
    	}
    }
    
    /**
     * Matches on the exact runtime class, so a subclass of the given type does not receive the
     * property.
     */
    private void setVisualizerProperty(String key, String val, Class type) {
    	for (int i = 0; i < components.size();i++) {
    		if (components.get(i).getClass() == type) {
    			MoleculeVisualizer comp = (MoleculeVisualizer)components.get(i);
    			comp.setDrawProperty(key,val);
    		}
    	}
    }
    
    private void setVisualizerProperty(String key, String val, MoleculeVisualizer comp) {
    	comp.setDrawProperty(key,val);
    }
    
    /**
     * The property is stored first, then routed by key. "DrawType", "ColorType", "Quality",
     * "CarbonColorStyle" and any "Colors." key go to all children. "ResidueColors" and
     * "MacroMolecule." keys go to polymer chains only. "Ligand.", "Water." and "Ion." keys go to
     * the matching visualizer class. For example, "Ligand.DrawType" reaches only MoleculeComponent
     * children. A key that matches no branch is only stored.
     */
    public void setDrawProperty(String key, String val) {
    	storeDrawProperty(key, val);
    	if (key.equals("DrawType")) {
    		setVisualizerProperty(key,val);
    	} else if (key.equals("ColorType"))
    		setVisualizerProperty(key,val);
    	else if (key.equals("Quality"))
    		setVisualizerProperty(key,val);
    	else if (key.equals("CarbonColorStyle"))
    		setVisualizerProperty(key,val);
    	else if (key.equals("ResidueColors"))
    		setVisualizerProperty(key,val,PolymerVisualizer.class);
    	else if (key.startsWith("Colors."))
    		setVisualizerProperty(key,val);
    	else if (key.startsWith("MacroMolecule."))
    		setVisualizerProperty(key,val,PolymerVisualizer.class);
    	else if (key.startsWith("Ligand."))
    		setVisualizerProperty(key,val,MoleculeComponent.class);
    	else if (key.startsWith("Water."))
    		setVisualizerProperty(key,val,WaterVisualizer.class);
    	else if (key.startsWith("Ion."))
    		setVisualizerProperty(key,val,IonVisualizer.class);
    }
    
    /**
     * Applies to a single child and does not store the value. Keys are matched by suffix, so
     * "Ligand.DrawType" passes, as does exactly "Quality". Any other key is ignored.
     */
    public void setDrawProperty(String key, String val, MoleculeVisualizer comp) {
    	if (key.endsWith("DrawType")) {
    		setVisualizerProperty(key,val,comp);
    	} else if (key.endsWith("ColorType"))
    		setVisualizerProperty(key,val,comp);
    	else if (key.equals("Quality"))
    		setVisualizerProperty(key,val,comp);
    }
    
    
}
