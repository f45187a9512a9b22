/*
 * Manages one rectangular viewport of an OpenGL scene and the graphic components drawn inside it.
 * Components are added, removed, selected, hidden and faded through the cell, and the cell passes
 * its rotation matrix, draw properties, motion mode and GL contexts on to each of them. On every
 * draw() it fires removal callbacks, clears its scissored area, builds the projection from the
 * clipping planes and field of view, and draws components in three passes. locateObject repeats
 * the matrix setup with a pick matrix to find the nearest component under the mouse. Camera
 * distance, shift, rotation and origin are kept here and applied again in setModelviewMatrix for
 * every component.
 */
package beldetia.marvin.space;

import beldetia.marvin.space.monitor.Monitor;
import beldetia.marvin.space.render.Sphere;
import beldetia.marvin.util.GeomCalc;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

public class GraphicCell {
	
	protected static final int MAX_NUMBER_OF_COMPONENTS_PER_CELL = 256;
	
	protected static final float DEFAULT_NEAR_CLIP = 0.1f;
	protected static final float DEFAULT_FAR_CLIP = 450f;
	protected static final float DEFAULT_FOVY = 15f;
	protected static final int DEFAULT_CAMERA_Z = 30;
	protected static final int DEFAULT_NEAR_EDGE = 30;
	
	// drawing modes
	protected static final int MODE_NORMAL = 1;
	/**
	 * MODE_PICK is set only for the length of a locateObject call; setMatrices then adds a pick
	 * matrix and draw() skips the component passes.
	 */
	protected static final int MODE_PICK = 2;
	
	// test matrices for accumulation
	protected static final double[] ACCUM_JITTER_OFFSETS = new double[] {0.5, 0.5, 0.3, 0.1, 0.7, 0.9, 0.9, 0.3, 0.1, 0.7};
	/**
	 * Each of the ACCUM_NUMBER passes reads a pair of jitter offsets at indices i*2 and i*2+1, so
	 * five passes use all ten values.
	 */
	protected static final int ACCUM_NUMBER = 5;
	
	// associated objects
	private ArrayList components;
	/**
	 * Holds components taken out of the cell until the next draw(), which calls
	 * onRemoveGraphicComponent on each of them and then empties the list.
	 */
	private ArrayList componentsToRemove = new ArrayList();
	
	// cell states
	private boolean activeCell = false;
	/**
	 * Selection-change flags are set by the selection methods and cleared by
	 * componentBecameSelected() and componentBecameUnselected(), which read them and reset them in
	 * one step.
	 */
	private boolean componentBecameSelected = false;
	private boolean componentBecameUnselected = false;
	private boolean zOrderChanged = true;
	
	private int inRow = 0;
	private int inColumn = 0;
	
	// index in scene?
	private UOID id = new UOID(0,-1);
	
	// geometry
	private int width;
	private int height;
	private int left;
	private int buttom;
		
	// opengl related
	private GL gl;
	private GLU glu;
		
	// clipping planes
	private float nearClip = DEFAULT_NEAR_CLIP;
	private float farClip = DEFAULT_FAR_CLIP;
	
	// field of view, calculated
	private float fovY = DEFAULT_FOVY;
	
	/**
	 * Near clip offset from the camera distance; computeClippingPlanes adds it to cameraZ, and
	 * with cameraZ 30 the default gives 30 - 59.9 = -29.9, which is then raised to 0.1.
	 */
	private float clippingPlanePosition = -59.9f;
	/**
	 * Far clip offset from the camera distance, added to cameraZ in computeClippingPlanes.
	 */
	private float farClippingPlanePosition = DEFAULT_FAR_CLIP;
	
	// look for picking
	private int nearEdgeTolerance = DEFAULT_NEAR_EDGE;
	
	// centering
	private double boundingSphereRadius = 1.0;
	/**
	 * Pivot point for rotation; setModelviewMatrix translates by its negation last, so the scene
	 * turns about this point.
	 */
	private float[] origin = {0.0f, 0.0f, 0.0f};
	
	// zoom by moving the camera instead of scaling
	private boolean movingCamera = true;
	
	private double scalingFactor = 1.0f;
	private double cameraZ = DEFAULT_CAMERA_Z;
	private double baseCameraZ = DEFAULT_CAMERA_Z;
	private double[] lookAt = new double[16];
	/**
	 * Starts one below cameraZ so the first setModelviewMatrix call sees a change and builds the
	 * cached lookAt matrix.
	 */
	private double prevCameraZ = DEFAULT_CAMERA_Z - 1;
	
	// rotation matrix
	private float[] rotateMatrix = {1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f};
	
	// rotation by keyboard/mouse
	private double rotateX = 0.0;
	private double rotateY = 0.0;
	private double rotateZ = 0.0;
	
	// shift movement
	private double shiftx = 0.0;
	private double shifty = 0.0;
	
	// depthcue related
	
	private boolean fogEnabled = false;
	/**
	 * fogstart and fogend start out equal, which makes the first setFog call with fog enabled work
	 * out the real range.
	 */
	private float fogstart = DEFAULT_CAMERA_Z;
	private float fogend = DEFAULT_CAMERA_Z;
	private boolean fogModified = false;
	private int fogModifierNear = 0;
	private int fogModifierFar = 40; 
	
	private boolean perspectiveProjection = true;
	private boolean projectionChanged = false;
	private boolean projectionMatrixNeedsRefresh = true;
	
	// autozoom to look at all
	private double needsResetZoom = -1.0;
	
	// antialias
	private boolean antialias = false;
	
	// 2D frame
	private boolean drawSphere = false;
	
	
	// background
	private boolean smoothBackground = false;
	/**
	 * Signed RGB bytes for glColor3bv; setBackgroundColor fills them at half intensity, and
	 * backgroundColor2 is the lower edge colour of the gradient.
	 */
	private byte[] backgroundColor = new byte[4];
	private byte[] backgroundColor2 = new byte[4];
	
	// properties of this cell as a single object
	private Properties cellDrawProperties = new Properties();
	
	// modes and remaining keyboard/mouse interaction data
	private int mode = MODE_NORMAL;
	private int motionmode = 1;
	private int mousex;
	private int mousey;
	
	private int verboseLevel = 0;
	
	public GraphicCell() {
		components = new ArrayList();
	}
	
	public GraphicCell(GL gl, GLU glu) {
		
		// Fails at once when a GL or GLU interface is missing, because every drawing and picking
		// method calls them without a null check.
		if (gl == null || glu == null) {
			System.out.println("OpenGL interfaces are not initialized properly.");
			throw new RuntimeException();
		}
		
		components = new ArrayList();
		
		this.gl = gl;
		this.glu = glu;
	}
	
	//verbose related
	
	public boolean isVerbose() {
		return verboseLevel != 0;
	}
	
	public int getVerboseLevel() {
		return verboseLevel;
	}
	
	public void setVerbose(boolean value) {
		verboseLevel = value ? 1 : 0;
	}
	
	public void setVerbose(int mode) {
		verboseLevel = mode;
	}
	
	public int getIndex() {
		return id.getCellIndex();
	}
	
	public UOID getId() {
		return id;
	}
	
	/**
	 * Copies the new cell index into the id of every component, so containsComponent and
	 * removeComponent keep matching after the cell moves.
	 */
	public void setIndex(int index) {
		id.setCellIndex(index);
		
		Iterator it = components.iterator();
		GraphicComponent component;
		
		while (it.hasNext()) {
			component = ((GraphicComponent)it.next());
			component.getId().setCellIndex(index);
		}
	}

	
	/**
	 * Returns the list position of the new component. When the component modifiesOrigin, the
	 * camera distance is worked out again from the new bounding radius, but the transformation
	 * centre stays where it is.
	 */
	public int addComponent(GraphicComponent graphiccomponent) throws Exception {
		components.add(graphiccomponent);
		
		graphiccomponent.setCell(this);
		graphiccomponent.addDrawProperties(cellDrawProperties);
				
		graphiccomponent.setRotateMatrix(rotateMatrix);
		
		if (graphiccomponent.modifiesOrigin) {
			setCameraZ(false);
		}
				
		return components.size() - 1;
	}
	
	/**
	 * Restarts the scan from index 0 after each removal (i = -1 then i++), because removeComponent
	 * can also drop associated components and renumber the list.
	 */
	public void removeSelectedComponents() {
		GraphicComponent gc;
		int i = 0;
		while (i < components.size()) {
			gc = (GraphicComponent) components.get(i);
			if (gc.isSelected()) {
				removeComponent(gc);
				i = -1;
			}
			i++;
		}
	}
	
	public void removeUnselectedComponents() {
		GraphicComponent gc;
		int i = 0;
		while (i < components.size()) {
			gc = (GraphicComponent) components.get(i);
			if (!gc.isSelected()) {
				removeComponent(gc);
				i = -1;
			}
			i++;
		}
	}
	
	/**
	 * Same restart scheme as removeSelectedComponents, limited to Monitor instances; setting i to
	 * -1 makes the loop's i++ start over at 0.
	 */
	public void removeUnselectedMonitors() {

		GraphicComponent gc;
		for (int i = 0; i < components.size(); i++) {
			gc = (GraphicComponent) components.get(i);
			if ((gc instanceof Monitor) && !((gc).isSelected())) {
				removeComponent(gc);
				i = -1;
			}
		}
	}
	
	/**
	 * Rejects a component whose id carries another cell index. Otherwise it queues the component
	 * for its callback at the next draw, removes it, clears references to it from the remaining
	 * components, removes its own associated components recursively, and finally renumbers the
	 * survivors.
	 */
	public boolean removeComponent(GraphicComponent graphiccomponent) {
		
		if (graphiccomponent.getId().getCellIndex() != id.getCellIndex()) {
			System.err.println("Cell does not contain removable component.");
			return false;
		}
		
		componentsToRemove.add(graphiccomponent);
		
		components.remove(graphiccomponent);
		
		Iterator it = components.iterator();
		
		while (it.hasNext()) {
			GraphicComponent gc = (GraphicComponent) it.next();
			gc.removeAssociation(graphiccomponent);
		}
		removeAssociatedComponents(graphiccomponent);
		correctComponentIndices();
		return true;
	}
	
	/**
	 * Matches the exact runtime class only, so subclasses of clazz are kept; scanning restarts
	 * after every removal.
	 */
	public void removeComponent(Class clazz) {
		GraphicComponent gc;
		for (int i = 0; i < components.size(); i++) {
			gc = (GraphicComponent) components.get(i);
			if (gc.getClass() == clazz) {
				removeComponent(gc);
				i = -1;
			}
		}
	}
	
	public void removeComponent(int index) {
		removeComponent(getComponent(index));
	}
	
	/**
	 * Queues every component for the removal callback but skips association cleanup and
	 * renumbering, since the list ends up empty.
	 */
	public void removeAllComponents() {
		componentsToRemove.addAll(components);		
		components.clear();
	}
	 
	/**
	 * Sets each component's componentIndex to its current list position, which keeps
	 * containsComponent and picking results in line with getComponent(index).
	 */
	private void correctComponentIndices() {
		GraphicComponent gc;
		Iterator it = components.iterator();
		while (it.hasNext()) {
			gc = (GraphicComponent) it.next();
			if (gc.getId().getComponentIndex() != components.indexOf(gc)) {
				gc.getId().setComponentIndex(components.indexOf(gc));
			}
		}
	}
	
	private void removeAssociatedComponents(GraphicComponent graphiccomponent) {
		Iterator associated = graphiccomponent.getAssociatedComponents();
		
		while (associated.hasNext()) {
			removeComponent((GraphicComponent) associated.next());
		}
	}
	
	public int getComponentCount() {
		return components.size();
	}
	 
	public boolean hasSelectedComponent() {
	
		Iterator it = components.iterator();
		GraphicComponent component;
		
		while (it.hasNext()) {
			component = (GraphicComponent) it.next();
			if (component.isSelected()) {
				return true;
			}
		}
		
		return false;
		
	}
	
	public boolean hasSelectedComponentElement() {

		Iterator it = components.iterator();
		GraphicComponent component;

		while (it.hasNext()) {
			component = (GraphicComponent) it.next();
			if (component.hasSelectedElements()) {
				return true;
			}
		}

		return false;

	}
	
	/**
	 * True only when the id names this cell, its component index lies inside the list, and that
	 * slot holds this very object, so a stale id after a removal yields false.
	 */
	public boolean containsComponent(GraphicComponent graphiccomponent) {
		if (graphiccomponent.getId() == null) {
			return false;
		}
		return graphiccomponent.getId().getCellIndex() == id.getCellIndex() 
		&& graphiccomponent.getId().getComponentIndex() < components.size()
				&& getComponent(graphiccomponent.getId().getComponentIndex()) == graphiccomponent;
	}
	
	public GraphicComponent getComponent(int index) {
		return (GraphicComponent)components.get(index);
	}
	
	public Iterator getComponentIterator() {
		return components.iterator();
	}
	
	public boolean isSelectedComponent(int index) {
		return getComponent(index).isSelected();
	}
		
	public boolean isActive() {
		return activeCell;
	}
	
	public void setActive() {
		activeCell = true;
	}
	
	public void setInactive() {
		activeCell = false;
	}
	
	public void hideSelectedComponents() {
		
		Iterator it = components.iterator();
		GraphicComponent component;
		
		while (it.hasNext()) {
			component = (GraphicComponent)it.next();
			component.hideSelected();
		}
		
	}
	
	public void hideUnselectedComponents() {
		
		Iterator it = components.iterator();
		GraphicComponent component;

		while (it.hasNext()) {
			component = (GraphicComponent)it.next();
			component.hideUnselected();
		}

	}
	
	public void fadeSelectedComponents() {
		
		Iterator it = components.iterator();
		GraphicComponent component;

		while (it.hasNext()) {
			component = (GraphicComponent)it.next();
			component.fadeSelected();
		}

	}
	
	public void fadeUnselectedComponents() {
		
		Iterator it = components.iterator();
		GraphicComponent component;

		while (it.hasNext()) {
			component = (GraphicComponent)it.next();
			component.fadeUnselected();
		}

	}
	
	public void showAllComponents() {
		
		Iterator it = components.iterator();
		GraphicComponent component;
		
		while (it.hasNext()) {
			component = (GraphicComponent)it.next();
			component.setVisible(true);
		}
		
	}
	
	public void showAllComponents(Class clazz) {
		
		Iterator it = components.iterator();
		GraphicComponent component;
		
		while (it.hasNext()) {
			component = (GraphicComponent)it.next();
			if (component.getClass().equals(clazz)) {
				component.setVisible(true);
			}
		}
		
	}
	
	public void hideAllComponents(Class clazz) {
		
		Iterator it = components.iterator();
		GraphicComponent component;
		
		while (it.hasNext()) {
			component = (GraphicComponent)it.next();
			if (component.getClass().equals(clazz)) {
				component.setVisible(false);
			}
		}
		
	}
	
	public void showFaded() {
		
		Iterator it = components.iterator();
		GraphicComponent component;
		
		while (it.hasNext()) {
			component = (GraphicComponent)it.next();
			component.showFaded();
		}
		
	}
	
	/**
	 * Monitors are also unselected, so a hidden monitor does not stay in the selection.
	 */
	public void hideAllMonitors() {
		
		Iterator it = components.iterator();
		GraphicComponent component;
		
		while (it.hasNext()) {
			component = (GraphicComponent)it.next();
			if (component instanceof Monitor) {
				component.unSelect();
				component.setVisible(false);
			}
		}
		
	}
		
	public void showAllMonitors() {
		
		Iterator it = components.iterator();
		GraphicComponent component;
		
		while (it.hasNext()) {
			component = (GraphicComponent)it.next();
			if (component instanceof Monitor) {
				component.setVisible(true);
			}
		}
		
	}
	
	public void setOrigin(int corner_x, int corner_y) {
		buttom = corner_y;
		left = corner_x;
	}
	
	
	public void setSize(int x, int y) {
		width = x;
		height = y;
		
		// as size changes, fovy should also be set
		computeFovY();
	}
	
	public void setIndices(int row, int col) {
		inRow = row;
		inColumn = col;
	}
	
	public void setNearEdgeTolerance(int nnear) {
		nearEdgeTolerance = nnear;
	}
	
	/**
	 * Rebinds the cell to a new grid position, cell index and GL context, and hands the new
	 * context to every component so that later draws use it.
	 */
	public void setContexts(int inrow, int incolumn, int index, int leftindent, int top, GL newgl, GLU newglu) {
		if (newgl == null || newglu == null) {
			System.out.println("OpenGL interfaces are not initialized properly.");
			throw new RuntimeException();
		}
		inRow = inrow;
		inColumn = incolumn;
		left = leftindent;
		buttom = top;
		setIndex(index);

		gl = newgl;
		glu = newglu;
		
		Iterator it = components.iterator();
		while (it.hasNext()) {
			((GraphicComponent)it.next()).setGL(newgl, newglu);
		}
	}
	
	public String getCellDrawProperty(String key) {
		return (String) cellDrawProperties.get(key);

	}
	
	
	public void setCellDrawProperties(Properties properties) throws Exception {
		Enumeration enam = properties.propertyNames();
		String key;
		while (enam.hasMoreElements()) {
			key = (String) enam.nextElement();
			this.setDrawProperty(key, (String) properties.getProperty(key));
		}
	}
	
	/**
	 * The value is stored in cellDrawProperties before it is parsed, so a malformed number throws
	 * NumberFormatException with the raw string already recorded. Keys that end in return (depth
	 * cue, fog and clipping) stay in the cell; all other keys, unknown ones included, are also
	 * forwarded to every component.
	 */
	public void setDrawProperty(String key, String setting) throws Exception {
		
		cellDrawProperties.setProperty(key, setting);
		
		// A key of the form RotateRC writes element R*4+C of the 4x4 float array; for example
		// Rotate12 goes to index 6. The translation row and column are left alone.
		if (key.equals("Rotate00")) {
			rotateMatrix[0] = 0 + Float.valueOf(setting).floatValue();
		} else if (key.equals("Rotate01")) {
			rotateMatrix[1] = 0 + Float.valueOf(setting).floatValue();
		} else if (key.equals("Rotate02")) {
			rotateMatrix[2] = 0 + Float.valueOf(setting).floatValue();
		} else if (key.equals("Rotate10")) {
			rotateMatrix[4] = 0 + Float.valueOf(setting).floatValue();
		} else if (key.equals("Rotate11")) {
			rotateMatrix[5] = 0 + Float.valueOf(setting).floatValue();
		} else if (key.equals("Rotate12")) {
			rotateMatrix[6] = 0 + Float.valueOf(setting).floatValue();
		} else if (key.equals("Rotate20")) {
			rotateMatrix[8] = 0 + Float.valueOf(setting).floatValue();
		} else if (key.equals("Rotate21")) {
			rotateMatrix[9] = 0 + Float.valueOf(setting).floatValue();
		} else if (key.equals("Rotate22")) {
			rotateMatrix[10] = 0 + Float.valueOf(setting).floatValue();
		} else if (key.equals("CenterX")) {
			setTransformationCenterX(0 + Float.valueOf(setting).floatValue());
		} else if (key.equals("CenterY")) {
			setTransformationCenterY(0 + Float.valueOf(setting).floatValue());
		} else if (key.equals("CenterZ")) {
			setTransformationCenterZ(0 + Float.valueOf(setting).floatValue());
		} else if (key.equals("Zoom")) {
			// Only the requested camera distance is stored; setModelviewMatrix clamps it to the
			// range 1..800 on the next draw.
			this.cameraZ = 0 + Double.valueOf(setting).doubleValue();
		} else if (key.equals("Depthcue")) {
			enableFog(Boolean.valueOf(setting).booleanValue());
			return;

		} else if (key.equals("DrawSphere")) {
			setDrawSphere(Boolean.valueOf(setting).booleanValue());
		}
		else if (key.equals("Fog")) {
			// A single Fog value sets near and far to the same number, and setFog then pushes far
			// up by one so the fog range is not empty.
			fogModifierNear = 0 + Integer.valueOf(setting).intValue();
			fogModifierFar = 0 + Integer.valueOf(setting).intValue();
			fogModified = true;
			return;
		} else if (key.equals("Depthcue.Near")) {
			fogModifierNear = 0 + Integer.valueOf(setting).intValue();
			fogModified = true;
			return;
		} else if (key.equals("Depthcue.Far")) {
			fogModifierFar = 0 + Integer.valueOf(setting).intValue();
			fogModified = true;
			return;
		} else if (key.equals("Clipping.Near")) {
			setClippingPlane(0 + Float.valueOf(setting).floatValue());
			return;
		} else if (key.equals("Clipping.Far")) {
			setFarClippingPlane(0 + Float.valueOf(setting).floatValue());
			return;
		}
					
		Iterator it = components.iterator();
		while(it.hasNext()) {
			((GraphicComponent)it.next()).setDrawProperty(key, setting);
		}
	}
	
	public void setAntialias(boolean set) {
		antialias = set;
	}
		
	public void setMotionMode(int m) {
		motionmode = m;
		
		Iterator it = components.iterator();
		while(it.hasNext()) {
			((GraphicComponent)it.next()).setMotionMode(m);
		}
	}
		
	/**
	 * Renders in pick mode and asks each visible component for its depth at (x, y). A component
	 * counts as hit only when it returns less than -1, and among hits the largest value wins; with
	 * -5 and -3 the -3 component is chosen. The returned UOID has component index -1 if nothing
	 * was hit.
	 */
	public UOID locateObject(int x, int y) {

		mode = MODE_PICK;
		mousex = x;
		mousey = y;
		
		// set scissor box
		gl.glScissor(left, buttom, width, height);
		
		// each cell has its own buffers
		gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
		
		// set matrices
		setMatrices();
				
		// set flags
		double actualZ = (double) -1;
		// Index -1 marks that nothing is chosen yet, which lets the first hit win even though
		// actualZ starts at -1.
		UOID selectedComponentId = new UOID(id.getCellIndex(), -1);
			
		Iterator it = components.iterator();
		GraphicComponent go;
		while(it.hasNext()) {
			
			go = ((GraphicComponent)it.next());
			if (!go.isVisible()) {
				continue;
			}
			
			// Each component gets the full modelview built inside a push/pop pair, so transforms
			// from one component cannot reach the next.
			gl.glPushMatrix();
			setModelviewMatrix();
										
			double tempZ = go.locateObject(x, y);
			if (tempZ < (double)-1) {
				// if selected object has negative z
				if ((selectedComponentId.getComponentIndex() == -1) || (tempZ > actualZ)) {
					actualZ = tempZ;
					selectedComponentId.setComponentIndex(go.getId().getComponentIndex());
				}
			}
			gl.glPopMatrix();
		}
		mode = MODE_NORMAL;
		return selectedComponentId;
	}
	
	/**
	 * Same search as locateObject(int, int), limited to components whose runtime class is exactly
	 * clazz.
	 */
	public UOID locateObject(int x, int y, Class clazz) {

		mode = MODE_PICK;
		mousex = x;
		mousey = y;
		
		// set scissor box
		gl.glScissor(left, buttom, width, height);
		
		// each cell has its own buffers
		gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
		
		// set matrices
		setMatrices();
				
		// set flags
		double actualZ = (double) -1;
		UOID selectedComponentId = new UOID(id.getCellIndex(), -1);
			
		Iterator it = components.iterator();
		GraphicComponent go;
		while(it.hasNext()) {
			
			go = ((GraphicComponent)it.next());
			if (!go.isVisible()) {
				continue;
			}
			if (go.getClass() != clazz) {
				continue;
			}
			
			gl.glPushMatrix();
			setModelviewMatrix();
										
			double tempZ = go.locateObject(x, y);
			if (tempZ < (double)-1) {
				// if selected object has negative z
				if ((selectedComponentId.getComponentIndex() == -1) || (tempZ > actualZ)) {
					actualZ = tempZ;
					selectedComponentId.setComponentIndex(go.getId().getComponentIndex());
				}
			}
			gl.glPopMatrix();
		}
		mode = MODE_NORMAL;
		return selectedComponentId;
	}
	
	/**
	 * Tests y against the horizontal band edges inRow*height and (inRow+1)*height. With inRow 1,
	 * height 200 and tolerance 30, y = 380 lies within 30 of the top edge 400 and returns true,
	 * while y = 250 returns false.
	 */
	public boolean locationNearEdgeX(int x, int y) {
		int bottomedge = inRow * height;
		int topedge = (inRow + 1) * height;
		
		if (((topedge - y) <= nearEdgeTolerance 
				&& y <= (topedge)) 
			|| ( y <= (bottomedge + nearEdgeTolerance)
					&& y >= bottomedge)) {
			
			return true;
		}
		return false;
	}
	
	/**
	 * True when x lies in [left, left+tolerance) or in (right-tolerance, right); with left 0,
	 * width 300 and tolerance 30, x = 10 and x = 280 match but x = 300 does not.
	 */
	public boolean locationNearEdgeY(int x, int y) {
		int rightedge = getRight();
		if ((x - left) < nearEdgeTolerance && (x-left) >= 0) {
			return true;
		} else {
			if  ((rightedge-x) < nearEdgeTolerance && (rightedge - x) > 0){
				return true;
			}
		}
		return false;
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}

	public int getTop() {
		return buttom + height;
	}
	
	public int getButtom() {
		return buttom;
	}
	
	public int getLeft() {
		return left;
	}
	
	public int getRight() {
		return left + width;
	}
		
	/**
	 * Raises the became-unselected flag if any component was selected before everything is
	 * cleared.
	 */
	public void clearSelections() {
		Iterator it = components.iterator();
		GraphicComponent component;
		
		while(it.hasNext()) {
			component = (GraphicComponent)it.next();
			if (component.isSelected()) {
				componentBecameUnselected = true;
			}
			component.unSelect();
		}
	}
	
	public void selectComponentElementsInside(BoundingBox selectionbox) {
		Iterator iterator = components.iterator();
		GraphicComponent gcomponent;
		boolean wasselected;
		
		while (iterator.hasNext()) {
			gcomponent = (GraphicComponent) iterator.next();
			wasselected = gcomponent.isSelected();
			gcomponent.selectComponentElementsInside(selectionbox);
			if (!wasselected && gcomponent.isSelected()) {
				componentBecameSelected = true;
			}
		}
	}
	
	/**
	 * Selects the component at index exclusively and unselects all others, setting a change flag
	 * for each component whose selection actually changed.
	 */
	public void exclusiveSelection(int index) {
		for (int i = 0; i < components.size(); i++) {
			if(i == index) {
				boolean wasselected = getComponent(index).isSelected();
				getComponent(index).exclusiveSelection();
				if (wasselected && !getComponent(index).isSelected()) {
					componentBecameUnselected = true;
				}
				if (!wasselected && getComponent(index).isSelected()) {
					componentBecameSelected = true;
				}
			} else {
				boolean wasselected = getComponent(i).isSelected();
				getComponent(i).unSelect();
				if (wasselected && !getComponent(i).isSelected()) {
					componentBecameUnselected = true;
				}
			}
		}
	}
		
	public void extendSelection(int index) {
		boolean wasselected = getComponent(index).isSelected();
		getComponent(index).extendSelection();
		if (!wasselected && getComponent(index).isSelected()) {
			componentBecameSelected = true;
		}
	}
	
	public void invertSelection(int index) {
		boolean wasselected = getComponent(index).isSelected();
		getComponent(index).invertSelection();
		if (!wasselected && getComponent(index).isSelected()) {
			componentBecameSelected = true;
		}
		if (wasselected && !getComponent(index).isSelected()) {
			componentBecameUnselected = true;
		}
	}
		
	public boolean componentBecameSelected() {
		boolean selected = componentBecameSelected;
		componentBecameSelected = false;
		return selected;
	}
	
	public boolean componentBecameUnselected() {
		boolean unselected = componentBecameUnselected;
		componentBecameUnselected = false;
		return unselected;
	}
	
	// transformations
		
	public void setTransformationCenterX(float x) {
		origin[0] = x;
	}
	
	public void setTransformationCenterY(float y) {
		origin[1] = y;
	}
	
	public void setTransformationCenterZ(float z) {
		origin[2] = z;
	}
	
	public float[] getTransformationCenter() {
		return origin;
	}
	
	/**
	 * Moves the pivot to the component's coordinates and clears any pan, so the chosen component
	 * ends up centred.
	 */
	public void setTransformationCenter(UOID oid) {
		getComponent(oid.getComponentIndex()).getCoordinates(origin);
		shiftx = 0.0;
		shifty = 0.0;
		projectionMatrixNeedsRefresh = true;
	}
	
	public void setTransformationCenter(float x, float y, float z) {
		shiftx = 0.0;
		shifty = 0.0;
		origin[0] = x;
		origin[1] = y;
		origin[2] = z;
		projectionMatrixNeedsRefresh = true;
	}
	
	public GraphicComponent getControllableObject(String type) {
		GraphicComponent go;
		Iterator it = components.iterator();
		while(it.hasNext()) {
			go = (GraphicComponent)it.next();
			if (go.isControllable(type)) {
				return go;
			}
		}
		return null;
	}

	/**
	 * Rebuilds the projection for this viewport from freshly computed clipping planes. In pick
	 * mode a 5x5 pixel pick matrix around the stored mouse position is applied first, narrowing
	 * the view to that spot. The orthographic branch uses the average of the near and far clip as
	 * its depth extent. Leaves the modelview matrix selected and reset to identity.
	 */
	public void setMatrices() {
		
		computeClippingPlanes();
			
		gl.glViewport(left,buttom,width,height);
		
		gl.glMatrixMode(GL.GL_PROJECTION);
		gl.glLoadIdentity();
		
		// in selection mode, pick matrix has to be set
		if (mode == MODE_PICK) {
			int[] viewport = new int[4];
			
			gl.glGetIntegerv(GL.GL_VIEWPORT, viewport, 0);
			glu.gluPickMatrix(mousex, mousey, 5.0, 5.0, viewport, 0);
		}
				
		if (perspectiveProjection) {			
			glu.gluPerspective(fovY,(float)width/height, nearClip, farClip);
			
		} else {
			double parallel = (nearClip + farClip)/2.0;
			glOrtho(fovY, width/height, parallel, -parallel);
		}
		
		gl.glMatrixMode(GL.GL_MODELVIEW);
		gl.glLoadIdentity();
		
		if (mode == MODE_PICK) {
			 projectionMatrixNeedsRefresh = true;
		} else {
			 projectionMatrixNeedsRefresh = false;
		}
	}
	
	/**
	 * Sets the projection for accumulation pass i, shifted by that pass's jitter pair; eye offset
	 * is zero and focus is 1.
	 */
	private void setAccMatrices(int i) {
		
		computeClippingPlanes();
		
		gl.glViewport(left,buttom,width,height);
		
		gl.glMatrixMode(GL.GL_PROJECTION);
		gl.glLoadIdentity();
		
		accPerspective(fovY,(float)width/height, nearClip, farClip, ACCUM_JITTER_OFFSETS[i * 2], ACCUM_JITTER_OFFSETS[i * 2 + 1], 0.0, 0.0, 1.0);
		
		gl.glMatrixMode(GL.GL_MODELVIEW);
		gl.glLoadIdentity();
	}
	
	/**
	 * When cameraZ has changed it is clamped to 1..800, the lookAt matrix is rebuilt on an
	 * identity matrix between push and pop, read back and cached, and then multiplied in. Later
	 * calls reuse the cache. The order that follows is shift, scaling (only when the camera does
	 * not move), rotation, and finally the translation by -origin.
	 */
	private void setModelviewMatrix() {
		
		if (cameraZ != prevCameraZ) {
			
			// zoom in/out
			// keep zoom within limits
			int minz = getMinCameraZ();
			int maxz = getMaxCameraZ();
			if (cameraZ <= minz) {
				cameraZ = minz;
			} else {
				if (cameraZ >= maxz) {
					cameraZ = maxz;
				}
			}
			
			gl.glPushMatrix();
			gl.glLoadIdentity();
			glu.gluLookAt(0.0, 0.0, cameraZ, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0);
			gl.glGetDoublev(GL.GL_MODELVIEW_MATRIX, lookAt, 0);
			gl.glPopMatrix();
			gl.glMultMatrixd(lookAt, 0);
			
			prevCameraZ = cameraZ;
		} else {
			gl.glMultMatrixd(lookAt, 0);
		}
		
		
		// shift
		if (shiftx != 0.0 || shifty != 0.0) {
			gl.glTranslated(shiftx, shifty, 0.0);
		}
		
		// global scaling
		if (!movingCamera) {
			gl.glScaled(scalingFactor, scalingFactor, scalingFactor);
		}
		
		// global rotation
		if (this.rotateX != 0.0 || this.rotateY != 0.0 || this.rotateZ != 0.0) {
			// Folds any pending rotation into rotateMatrix and zeroes it, so each rotate() call is
			// applied only once.
			updateRotationMatrix();
		}
		gl.glMultMatrixf(rotateMatrix, 0);
		
		// set "pivot"
		gl.glTranslated(-origin[0], -origin[1], -origin[2]);
	
	}

	/**
	 * Half-height is zNear * tan(fovY/2), since fovY*PI/360 is half the angle in radians; with
	 * fovY 15 that is zNear * tan(7.5 degrees), about 0.132 * zNear.
	 */
	private void glOrtho(double fovY, double aspect, double zNear, double zFar) {
		double ymax = zNear * Math.tan(fovY * Math.PI / 360.0);
		double ymin = -ymax;
		gl.glOrtho(ymin*aspect, ymax*aspect, ymin, ymax, zNear, zFar);
	}
	
	/*
	 *  Before finishing off the projection matrix, calls glTranslated
	 *  to translate the world so that the desired section
	 *  is visible.
	 */    
	private void accFrustum(double left, double right, double bottom, double top, double near, double far, double pixdx, double pixdy, double eyedx, double eyedy, double focus) {
		
		int[] viewport = new int[4];
		gl.glGetIntegerv(GL.GL_VIEWPORT, viewport, 0);
		double xwsize = right - left;
		double ywsize = top - bottom;
		double dx = -(pixdx * xwsize / (double) viewport[2] + eyedx * near / focus);
		double dy = -(pixdy * ywsize / (double) viewport[3] + eyedy * near / focus);
		
		gl.glMatrixMode(GL.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glFrustum(left + dx, right + dx, bottom + dy, top + dy, near, far);
		gl.glMatrixMode(GL.GL_MODELVIEW);
		gl.glLoadIdentity();
		gl.glTranslated(-eyedx, -eyedy, 0.0);
	} 

	/*
	 *  When using accFrustum to accumulate a series of frustums
	 *  each must be sheared so they fit together to tile the
	 *  plane.  In addition they must be in focus (at a certain
	 *  distance from the eye.
	 *  
	 *  NOTE: This is set up for using glTranslated to point the
	 *        eye in a different direction (rather than the more
	 *        common glu.gluLookAt(...)).  This allows it to be
	 *        used when we are rendering a scene with a single
	 *        perspective projection, then want to accumulate that
	 *        image with pictures of the same scene from slightly
	 *        different viewing directions.
	 */ 
	private void accPerspective(double fovy, double aspect, double near, double far, double pixdx, double pixdy, double eyedx, double eyedy, double focus) { 
		// top = near / cot(fov/2), which equals near * tan(fov/2); the frustum is symmetric and
		// its width is scaled by aspect.
		double fov2,left,right,bottom,top;
		
		fov2 = ((fovy * Math.PI) / 180.0) / 2.0;		
		top = near / (Math.cos(fov2) / Math.sin(fov2));
		bottom = -top;
		right = top * aspect;
		left = -right;
		
		accFrustum(left, right, bottom, top, near, far, pixdx, pixdy, eyedx, eyedy, focus);
	}
	
	/**
	 * Three passes over all components, opaque parts first, then transparent parts, then 2D parts,
	 * so transparent surfaces blend over every opaque surface. Each component's draw runs inside
	 * its own push/pop with fog and modelview set again.
	 */
	void drawComponents() {
		int i;
		// DRAW OPAQUE PARTS
		for (i = 0; i < components.size(); i++) {
			
			gl.glPushMatrix();
			setFog();
			setModelviewMatrix();
									
			((GraphicComponent)components.get(i)).draw();
			
			gl.glPopMatrix();
		}
		
		// DRAW TRANSPARENT PARTS
		for (i = 0; i < components.size(); i++) {
			
			gl.glPushMatrix();
			setFog();
			setModelviewMatrix();
			
			if (((GraphicComponent)components.get(i)).hasTransparentPart()) {
				((GraphicComponent)components.get(i)).drawTransparentPart();
			}
			
			gl.glPopMatrix();
		}
		
		// DRAW 2D PARTS
		for (i = 0; i < components.size(); i++) {
			
			gl.glPushMatrix();
			setFog();
			setModelviewMatrix();
			
			if (((GraphicComponent)components.get(i)).has2DPart()) {
				((GraphicComponent)components.get(i)).draw2DPart();
			}
			
			gl.glPopMatrix();
		}
						
	}
	
	public void notifyZCoordinateChange() {
		zOrderChanged = true;
	}
	
	/**
	 * Removal callbacks run first, so components removed since the last frame are told once, here.
	 * The antialiased path returns early and does its own clearing and drawing, so the zoom reset
	 * and the GL error check are skipped on that path.
	 */
	public void draw() {

	    // notify and empty the removal list
		if (!componentsToRemove.isEmpty()) {
			for (GraphicComponent graphiccomponent : (ArrayList<GraphicComponent>) componentsToRemove) {
				graphiccomponent.onRemoveGraphicComponent();
			}
			componentsToRemove.clear();
		}
		// set scissor box
		gl.glScissor(left, buttom, width, height);
		
		// view options
		if (antialias) {
			drawAntiAliased();
			return;
		}
		gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
		
		if (projectionChanged) {
			projectionChanged = false;
		}
		
		// needsResetZoom equal to -1 means no request; any larger value is added to the recomputed
		// camera distance by resetZoom and then cleared back to -1.
		if (needsResetZoom > -1.0) {
			resetZoom();
			needsResetZoom = -1.0;
		}
		
		if (smoothBackground) {
			drawSmoothBackground();
		}
						
		// set matrices
		setMatrices();
		
		int errorCode = gl.glGetError();
		String errorString = glu.gluErrorString(errorCode);
		if (errorString != null && !errorString.equals("no error")) {
			System.out.println("Initialize draw, setting projection matrices:  >>>  " + errorString + "  <<<  ");
		}
		
		// In pick mode nothing is drawn here; picking renders through locateObject instead.
		if (mode == MODE_NORMAL) {
			drawComponents();
			if (drawSphere) {
				drawSphere();
			}
		}
	}
	
	public void setBackgroundColor(Color bg) {
		
		// Each 0..255 channel is halved to fit the positive range of a signed byte, which
		// glColor3bv reads as intensity; 255 becomes 127, which is full brightness.
		backgroundColor[0] = (byte) (bg.getRed() / 2);
		backgroundColor[1] = (byte) (bg.getGreen() / 2);
		backgroundColor[2] = (byte) (bg.getBlue() / 2);
		
		backgroundColor2 = Colors.brighter(backgroundColor, (byte)65);

	}
	
	public void setSmoothBackgroud(boolean set) {
		smoothBackground = set;
	}
	
	/**
	 * Draws a pixel-space quad with backgroundColor2 along the bottom edge and backgroundColor
	 * along the top. Depth testing is off while it draws so it does not block later geometry, and
	 * lighting is off so the colours are used as given; both are switched back on afterwards.
	 */
	private void drawSmoothBackground () {
		// change matrices
		gl.glViewport(left,buttom,width,height);
		gl.glMatrixMode(GL.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glOrtho(0, width-1, 0, height-1, -1, 1);
		gl.glMatrixMode(GL.GL_MODELVIEW);
		gl.glLoadIdentity();

		// turn off light and depth
		gl.glDisable(GL.GL_LIGHTING);
		gl.glDisable(GL.GL_DEPTH_TEST);

		// draw the gradient background
		gl.glBegin(GL.GL_QUADS);
		gl.glColor3bv(backgroundColor2,0);
		gl.glVertex2i(0, 0);
		gl.glVertex2i(width-1, 0);
		gl.glColor3bv(backgroundColor,0);
		gl.glVertex2i(width-1, height-1);
		gl.glVertex2i(0, height-1);
		gl.glEnd();

		//reset lights / rendering state
		gl.glEnable(GL.GL_DEPTH_TEST);
		gl.glEnable(GL.GL_LIGHTING);
	}
	
	public void setDrawSphere(boolean set) {
		drawSphere = set;
	}
	
	/**
	 * Renders the scene ACCUM_NUMBER times with slightly jittered projections and adds each frame
	 * to the accumulation buffer with weight 0.2, so five frames sum to their average, which is
	 * then written back to the colour buffer.
	 */
	private void drawAntiAliased() {
		// jittering accumulation technique for antialiasing
		gl.glClear(GL.GL_ACCUM_BUFFER_BIT);
					
		for(int i = 0; i < ACCUM_NUMBER; i++) {
			
			gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
			
			if (smoothBackground) {
				drawSmoothBackground();
			}
			
			setAccMatrices(i);
			
			drawComponents();
			
			gl.glAccum(GL.GL_ACCUM, 0.2f);
		}
		gl.glAccum(GL.GL_RETURN, 1.0f);		
	}
	
	private void drawBoundingSphere() {
		Sphere sphere = new Sphere(30);
		sphere.setRadius(boundingSphereRadius);
		sphere.setCenter(origin);
		sphere.create();

		gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_LINE);
		gl.glDisable(GL.GL_CULL_FACE);
		gl.glDisable(GL.GL_LIGHTING);
		gl.glEnable(GL.GL_BLEND);
		sphere.getNormals().rewind();
		sphere.getVertices().rewind();
		gl.glColor3bv(Colors.gray,0);
		gl.glBegin(GL.GL_TRIANGLE_STRIP);
		for (int j = 0; j < sphere.getVertexCount(); j++) {
			gl.glNormal3d(sphere.getNormals().get(), sphere.getNormals().get(), sphere.getNormals().get());
			gl.glVertex3d(sphere.getVertices().get(), sphere.getVertices().get(), sphere.getVertices().get());
		}
		gl.glEnd();
		gl.glEnable(GL.GL_LIGHTING);
		gl.glEnable(GL.GL_CULL_FACE);
		gl.glDisable(GL.GL_BLEND);
		gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);

	}
	
	/**
	 * Draws a one-pixel outline inset inside the cell in pixel coordinates, red when the cell is
	 * active and light grey otherwise. Modelview and projection are each pushed and popped, so the
	 * matrices in effect before the call are left as they were.
	 */
	public void drawBorders() {
		
		// set scissor box
		gl.glScissor(left, buttom, width, height);
		gl.glViewport(left,buttom,width,height);

		gl.glDisable(GL.GL_LIGHTING);
		gl.glPushMatrix();
		gl.glLoadIdentity();	
		gl.glMatrixMode(GL.GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		gl.glOrtho(0, width, 0, height, -1, 1);
		gl.glPolygonMode(GL.GL_FRONT, GL.GL_LINE);
		if (activeCell) {
			gl.glColor3bv(Colors.red, 0);
		} else {
			gl.glColor3bv(Colors.lightgray, 0);
			
		}
		gl.glBegin(GL.GL_LINE_STRIP);
		gl.glVertex3d(1,1,1);
		gl.glVertex3d(width-1,1,1);
		gl.glVertex3d(width-1,height-1,1);
		gl.glVertex3d(1,height-1,1);
		gl.glVertex3d(1,1,1);
		gl.glEnd();
		
		// reset 2d and modelview matrix
		gl.glPopMatrix();
		gl.glMatrixMode(GL.GL_MODELVIEW);
		gl.glPopMatrix();
		
		gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
		gl.glEnable(GL.GL_LIGHTING);
	}
	
	public void drawSphere() {
		gl.glBegin(GL.GL_LINES);
		gl.glVertex3f(0.0f, 0.0f, 0.0f);
		gl.glEnd();
		
		// Circle radius is 40% of the cell height; for height 500 that is 200 pixels, drawn as 100
		// line segments about the cell centre.
		double r = ((double)height * 0.80) / 2.0;
		
		// disable lighting and switch on blending
		
		gl.glScissor(left, buttom, width, height);
		gl.glViewport(left,buttom,width,height);
		gl.glDisable(GL.GL_LIGHTING);
		gl.glEnable(GL.GL_BLEND);
		gl.glMatrixMode(GL.GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		gl.glOrtho(0, width, 0, height, -1, 1);
		gl.glColor3bv(Colors.lightgray,0);
		gl.glBegin(GL.GL_LINE_LOOP);
		double angle;
		int rSlices = 100;
		for (int i = 0; i < rSlices; i++) {
			angle = Math.PI * 2 * i / rSlices;
			gl.glVertex2d((width / 2) + (r * Math.cos(angle)), (height / 2) + (r * Math.sin(angle)));
		}
		gl.glEnd();
		
		// reset 2d and modelview matrix
		gl.glPopMatrix();
		gl.glMatrixMode(GL.GL_MODELVIEW);

		gl.glDisable(GL.GL_BLEND);
		gl.glEnable(GL.GL_LIGHTING);
	}
	
	/**
	 * With a moving camera, value adds to cameraZ, which is clamped at the next draw. Otherwise it
	 * shrinks the scale by one hundredth per unit, clamped to 0.5..10; for example value 10 turns
	 * 1.0 into 0.9.
	 */
	public void zoom(double value) {
		if (movingCamera) {
			cameraZ += value;
		} else {
			scalingFactor -= 0.01 * value;
			if (scalingFactor < 0.5) {
				scalingFactor = 0.5;
			}
			if (scalingFactor > 10.0) {
				scalingFactor = 10.0;
			}
		}
		projectionMatrixNeedsRefresh = true;
	}
	
	/**
	 * Stores, not accumulates, the angles in degrees; the next modelview setup applies them once
	 * on top of rotateMatrix and sets them back to zero.
	 */
	public void rotate(double x, double y, double z) {
		rotateX = x;
		rotateY = y;
		rotateZ = z;
	}
	
	public void shift(double x, double y) {
		shiftx += x;
		shifty += y;
	}
	/**
	 * Resets rotation to identity and passes it on to the components, recentres the origin on the
	 * bounding box of the origin-modifying components, picks a new camera distance, clears the pan
	 * and turns antialiasing off.
	 */
	public void resetView() {
		if (gl == null) {
			System.out.println("gl is null in " + inRow + ", " + inColumn + ", GraphicCell.resetView, will not be executed.");
			return;
		}
		GeomCalc.setIdentity(rotateMatrix);
		updateRotationMatrix();
		setCameraZ(true);
		shiftx = 0.0;
		shifty = 0.0;

		setAntialias(false);
		setMatrices();
			
		projectionMatrixNeedsRefresh = true;
	}
	
	public void resetZoom() {
		if (gl == null) {
			System.out.println("gl is null in " + inRow + ", " + inColumn + ", GraphicCell.resetZoom, will not be executed.");
			return;
		}
		setCameraZ(false);
		cameraZ += needsResetZoom;
		setMatrices();
		projectionMatrixNeedsRefresh = true;
	}
	
	/**
	 * Builds Rx*Ry*Rz*rotateMatrix on the modelview stack, reads the product back into
	 * rotateMatrix and passes it to every component, then pops so the current modelview stays
	 * unchanged.
	 */
	private void updateRotationMatrix() {
		gl.glPushMatrix();
		gl.glLoadIdentity();
		gl.glRotated(rotateX, 1, 0, 0);
		gl.glRotated(rotateY, 0, 1, 0);
		gl.glRotated(rotateZ, 0, 0, 1);
		gl.glMultMatrixf(rotateMatrix, 0);
		gl.glGetFloatv(GL.GL_MODELVIEW_MATRIX, rotateMatrix, 0);

		Iterator gos = components.iterator();
		GraphicComponent gc;
		while (gos.hasNext()) {
			gc = ((GraphicComponent)gos.next());
			gc.setRotateMatrix(rotateMatrix);
		}
		gl.glPopMatrix();
				
		rotateX = 0.0;
		rotateY = 0.0;
		rotateZ = 0.0;
		
	}
	
	/**
	 * Multiplies the vector behind handle iVector by the inverse of the current rotation, then
	 * frees both temporary matrix handles.
	 */
	private void mapGlobalVector(int iVector) {
		int iMat = GeomCalc.newMatrix(rotateMatrix);
		int iInvMat = GeomCalc.invertMatrix(iMat);
		
		GeomCalc.multVectorWithMatrix(iVector, iInvMat);
		
		GeomCalc.deleteMatrix(iInvMat);
		GeomCalc.deleteMatrix(iMat);
	}
	
	public float getNearClip() {
		return nearClip;
	}
	
	public float getFarClip() {
		return farClip;
	}
	public float getFovY() {
		return fovY;
	}
	
	public void setFovY(float value) {
		fovY = value;
	}
	
	/**
	 * Derives the vertical angle from the cell height in degrees; height 400 gives d of about 6.50
	 * and atan(6.50/40), roughly 9.2 degrees.
	 */
	private void computeFovY() {
		double d = 25 * (double) height / 1537.6;
		fovY = (float) (180*Math.atan2(d,40.0)/Math.PI);
	}
	
	public float[] getRotateMatrix() {
		return rotateMatrix;
	}
	
	public void setRotateMatrix(float[] rotateMatrix) {
		System.arraycopy(rotateMatrix, 0, this.rotateMatrix, 0, 16);
	}

	public double getShiftX() {
		return shiftx;
	}
	
	public double getShiftY() {
		return shifty;
	}

	public double getCameraZ() {
		return cameraZ;
	}
	
	/**
	 * Sets cameraZ from the bounding radius and the smaller cell side: sides of 100 or more give a
	 * factor of 12 - size/100, smaller sides give 12 + size/10. A 400x300 cell has size 300 and
	 * factor 9, so radius 2 gives cameraZ 18. An empty cell falls back to 30.
	 */
	private void setCameraZ(boolean resetTransformationCenter) {
		
		setBoundingSphereRadius(resetTransformationCenter);
		
		if (components.isEmpty()) {
			cameraZ = DEFAULT_CAMERA_Z;
			baseCameraZ = cameraZ;
		} else {
			float size = width < height ? (float)width : (float)height;
			
			float cameraZFactor = 0.0f;
			if (size >= 100) {
				cameraZFactor = 12.0f - (float)(size / 100);
			} else {
				cameraZFactor = 12.0f + (float)(size / 10);
			}
			cameraZ = cameraZFactor * boundingSphereRadius;
			baseCameraZ = cameraZ;
		}
		
	}
	
	public int getMinCameraZ() {
		return 1;
	}
	public int getMaxCameraZ() {
		return 800;
	}
	
	/**
	 * Stored as an offset from the camera; computeClippingPlanes adds cameraZ to it on every
	 * matrix setup.
	 */
	public void setClippingPlane(float zpos) {
		clippingPlanePosition = DEFAULT_NEAR_CLIP + zpos;
		projectionMatrixNeedsRefresh = true;
		
	}
	
	public void setFarClippingPlane(float zpos) {
		farClippingPlanePosition = zpos;
		projectionMatrixNeedsRefresh = true;
	}
	
	public void enableFog(boolean set) {
		fogEnabled = set;
	}
	
	/**
	 * Called before setModelviewMatrix, so it still sees cameraZ differ from prevCameraZ on a zoom
	 * frame. Equal near and far modifiers get far raised by one to keep the range open; with
	 * cameraZ 30 and the defaults 0 and 40, fog runs from 30 to 70.
	 */
	void setFog() {
		if (fogEnabled) {
			gl.glEnable(GL.GL_FOG);
			if (fogModified || cameraZ != prevCameraZ || fogstart == fogend) {
				if (fogModifierNear == fogModifierFar) fogModifierFar++;
				fogstart = (float) cameraZ + fogModifierNear;
				fogend = (float) cameraZ + fogModifierFar;
				fogModified = false;
			}			
			gl.glFogf(GL.GL_FOG_START, fogstart);
			gl.glFogf(GL.GL_FOG_END, fogend);
		} else {
			gl.glDisable(GL.GL_FOG);
		}
	}
	
	/**
	 * Only visible components that modify the origin add to the box. For an empty cell the
	 * previous radius and centre are kept.
	 */
	private void setBoundingSphereRadius(boolean resetTransformationCenter) {
		
		BoundingBox tempBox = new BoundingBox();
		if (components.isEmpty()) {
			return;
		}
		
		GraphicComponent go;
		for (int i = 0; i < components.size(); i++) {
			go = (GraphicComponent) components.get(i);
			if (go.modifiesOrigin && go.isVisible()) {
				tempBox.setWithCondition(go.boundingBox);
			}
		}
		tempBox.ready();
		if (resetTransformationCenter) {
			setTransformationCenterX(tempBox.centerx());
			setTransformationCenterY(tempBox.centery());
			setTransformationCenterZ(tempBox.centerz());
		}
		
		boundingSphereRadius = tempBox.getBoundingRadius();
		
	}
	
	/**
	 * near = cameraZ + offset, at least 0.1; far = cameraZ + offset, at most 450 + 800 = 1250, and
	 * at least near + 1. With cameraZ 30 and default offsets, near becomes 0.1 and far 480.
	 */
	private void computeClippingPlanes() {
		// clipping planes
		
		nearClip = (float) cameraZ + clippingPlanePosition;
		nearClip = nearClip < DEFAULT_NEAR_CLIP ? DEFAULT_NEAR_CLIP : nearClip;
		farClip = (float) cameraZ + farClippingPlanePosition;
		farClip = farClip > (DEFAULT_FAR_CLIP + getMaxCameraZ()) ? (DEFAULT_FAR_CLIP + getMaxCameraZ()) : farClip; 
		farClip = farClip <= nearClip ? nearClip + 1 : farClip;
	}
	
}
