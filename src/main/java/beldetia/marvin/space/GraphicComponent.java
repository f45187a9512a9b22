/*
 * Base behaviour for a drawable scene component. It holds identity, color, draw properties, a
 * bounding box, selection and visibility state, and two rotation matrices kept as GeomCalc
 * handles. setVisible and translate notify every component in the association list through the
 * matching receiveNotification callback, and those callbacks are empty here. Picking starts in
 * locateObject, which renders drawSelection into the GL select buffer; touchObject then walks the
 * hits and pickObject stores pickedItem, which getCoordinates and getDescription later read. gl
 * and glu start null, so setGL must be called before any drawing or picking.
 */
package beldetia.marvin.space;

import beldetia.marvin.util.GeomCalc;

import com.sun.opengl.util.BufferUtil;

import java.awt.Color;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

/**
 * GraphicComponent is the base class for the graphic components handled in the
 * g3d cell source. 
 */
public abstract class GraphicComponent implements UsableObject {

    ////////////////////////////////////////////////////////////////////////////////
    // ATTRIBUTES
    ////////////////////////////////////////////////////////////////////////////////
    public final static int RENDERING_QUALITY_LOW = 1;
    public final static int RENDERING_QUALITY_MEDIUM = 2;
    public final static int RENDERING_QUALITY_HIGH = 3;
    /**
     * Name pushed on the GL name stack in select mode and the element type given to every
     * ComponentElement that stands for the whole component.
     */
    protected final static int COMPONENT_TYPE_ENTIRE = 1;
    ////////////////////////////////////////////////////////////////////
    // Parameters
    protected GraphicCell graphicCell = null;
    protected UOID uoid;
    /**
     * Defaults to the runtime class name; it is also the description stored on a picked element
     * and the fallback result of getDescription.
     */
    protected String name = getClass().getName();
    protected Color color = new Color(255, 255, 255);
    /**
     * Components in this <associatedComponents> list are sent notifications
     * about selection, visibility and coordinate changes of this component
     */
    protected ArrayList associatedComponents = new ArrayList();
    // GL
    protected GL gl = null;
    protected GLU glu = null;
    // Attributes
    protected boolean visible = true;
    protected int renderingQuality = RENDERING_QUALITY_MEDIUM;

    //Drawing properties
    protected int drawType;               // points, dotted surface, stick ...	
    protected Properties drawProperties = new Properties();

    // Modifies point coordinates
    protected boolean modifiesOrigin = true;

    protected BoundingBox boundingBox = new BoundingBox();

    // Rotate matrix
    protected int rm = GeomCalc.newMatrix();
    protected int irm = GeomCalc.newMatrix();

    // Picking
    protected boolean active = false;
    /**
     * Holds 4096 ints, the same size passed to glSelectBuffer in locateObject, so the two numbers
     * must change together.
     */
    IntBuffer selectBuf = BufferUtil.newIntBuffer(4096);
    /**
     * One-shot pick result: getCoordinates and getDescription reset it to null after use, and
     * touchObject clears it before each pick.
     */
    protected ComponentElement pickedItem;
    protected int mousex, mousey;                 // for locate..    
    protected int motionMode = 1;
    
    ////////////////////////////////////////////////////////////////////////////////
    // PUBLIC METHODS
    ////////////////////////////////////////////////////////////////////////////////
    protected GraphicComponent() {
    }
    
    /**
     * Frees both matrix handles, so setRotateMatrix and projectVector must not be used afterwards.
     */
    public void onRemoveGraphicComponent(){
	    GeomCalc.deleteMatrix(rm);
	    GeomCalc.deleteMatrix(irm);
    }        
    
    public void setProgressBar(ProgressBarInterface pbi) {
    }
    
    public UOID getId() { return uoid; }
    void setId(UOID id) { this.uoid = id; }
    void setId(int a, int b) { this.uoid = new UOID(a, b); }

    public boolean isGraphicComponent() { return true; }
    public GraphicComponent getGraphicComponent() { return this; }

    public String getName() { return name; }
    public String toString() { return name; }
    public void setName(String newName) { this.name = newName; }

    public Color getColor() { return color; }

    public void setColor(Color color) { this.color = color; }

    public void setColor(int r, int g, int b) {
	this.color = new Color(r, g, b);
    }

    public void setColor(float r, float g, float b) {
	this.color = new Color(r, g, b);
    }

    public GraphicCell getCell() {
        return graphicCell;
    }

    void setCell(GraphicCell graphicCell) {
        this.graphicCell = graphicCell;
    }
    ////////////////////////////////////////////////////////////////////
    // Associated components
    public Iterator getAssociatedComponents() {
	return associatedComponents.iterator();
    }
    /**
     * Duplicates are ignored, so each notify call reaches an associated component once.
     */
    public void associate(GraphicComponent gc) {
	if (!associatedComponents.contains(gc)) {
	    associatedComponents.add(gc);
	}
    }
    public void removeAssociation(GraphicComponent gc) {
	if (associatedComponents.contains(gc)) {
	    associatedComponents.remove(gc);
	}
    }

    /**
     * will be called when a component, associated to this this, gets selected
     */
    public void receiveNotificationOnSelection
    (GraphicComponent notifierComponent) { }
    
    /**
     * will be called when a component, associated to this this, gets unselected
     */
    public void receiveNotificationOnUnSelection
    (GraphicComponent notifierComponent) { }
    
    /**
     * will be called when a component, associated to this this, 
     * gets visible
     */
    public void receiveNotificationOnVisibility
    (GraphicComponent notifierComponent) { }
    
    /**
     * will be called when a component, associated to this this, 
     * gets invisible
     */
    public void receiveNotificationOnInvisibility
    (GraphicComponent notifierComponent) { }
    
    /**
     * will be called when a component associated to this this changes its 
     * coordinates
     */
    public void receiveNotificationOnCoordinateChange
    (GraphicComponent notifierComponent) { }

    /**
     * when source gets selected, notifySelection() method will send
     * a notification to all its associated components.
     */
    public void notifySelection() {
	// Iterates the live list, so a callback that adds or removes associations on this component
	// would break the iteration.
	Iterator iter = associatedComponents.iterator();
	while (iter.hasNext()) {
	    ((GraphicComponent) (iter.next())).receiveNotificationOnSelection
		    (this);
	}
    }
    /**
     * when source gets unselected, notifyUnSelection() method will send
     * a notification to all its associated components.
     */
    public void notifyUnSelection() {
	Iterator iter = associatedComponents.iterator();
	while (iter.hasNext()) {
	    ((GraphicComponent) (iter.next())).receiveNotificationOnUnSelection
		    (this);
	}
    }
    /**
     * notify visibility
     */
    public void notifyVisibility() {
	Iterator iter = associatedComponents.iterator();
	while (iter.hasNext()) {
	    ((GraphicComponent) (iter.next())).receiveNotificationOnVisibility
		    (this);
	}
    }
    /**
     * notify invisibility
     */
    public void notifyInvisibility() {
	Iterator iter = associatedComponents.iterator();
	while (iter.hasNext()) {
	    ((GraphicComponent) (iter.next
			       ())).receiveNotificationOnInvisibility(this);
	}
    }
    /**
     * notify the modification of the coordinates: it must be called 
     * into the concerned component
     */
    public void notifyCoordinateChange() {
	Iterator iter = associatedComponents.iterator();
	while (iter.hasNext()) {
	    ((GraphicComponent) (iter.next
			       ())).receiveNotificationOnCoordinateChange(this);
	}
    }
    ////////////////////////////////////////////////////////////////////
    public void setMotionMode(int motionMode) {
	this.motionMode = motionMode;
    }

    public void setGL(GL gl, GLU glu) {
	this.gl = gl;
	this.glu = glu;
    }

    public void setRenderingQuality(int quality) {
    this.renderingQuality = quality;
    }

    protected void storeDrawProperty(String key, String value) { 
        drawProperties.setProperty(key, value);
    }

    /**
     * Does nothing in this class, so after setDrawProperties the stored table stays empty unless
     * an override records values through storeDrawProperty.
     */
    public void setDrawProperty(String key, String value) 
    throws Exception { }

    public String getDrawProperty(String key) {
	return drawProperties.getProperty(key);
    }

    public Properties getDrawProperties() { return drawProperties; }

    public void setDrawProperties(Properties props) throws Exception {
	drawProperties.clear();
	addDrawProperties(props);
    }

    public void addDrawProperties(Properties props) throws Exception {
	String key;
	// propertyNames also yields keys from the defaults of props; if setDrawProperty throws, the
	// loop stops and keys applied earlier stay applied.
	for (Enumeration e = props.propertyNames(); e.hasMoreElements();) {
	    key = (String) e.nextElement();
	    setDrawProperty(key, props.getProperty(key));
	}
    }

    public void setRotateMatrix(float[] m) { // Rotating
                        
	GeomCalc.setMatrix(rm, m);
	// projectVector reads only irm, so the inverse must be recomputed whenever rm changes.
	GeomCalc.invertMatrix(rm, irm);
    }

    public void projectVector(float[] v) {
	// Copies v into a temporary GeomCalc vector, transforms it by the inverse rotation, writes x,
	// y and z back into v, then frees the temporary; v needs at least three entries.
	int r = GeomCalc.newVector(v);
	GeomCalc.multVectorWithMatrix(r, irm);
	v[0] = GeomCalc.getX(r);
	v[1] = GeomCalc.getY(r);
	v[2] = GeomCalc.getZ(r);
	GeomCalc.deleteVector(r);
    }

    /**
     * default
     */
    public void draw() {
                                
	// Draws 20-unit X, Y and Z axes from the origin; lighting is re-enabled and blending disabled
	// at the end, whatever their state was before.
	gl.glDisable(GL.GL_LIGHTING);
	gl.glEnable(GL.GL_BLEND);
	gl.glLineWidth(2.0f);

	gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);

	gl.glBegin(GL.GL_LINES);

	// Z -> view direction
	gl.glColor3bv(Colors.blue, 0);
	gl.glVertex3d(0, 0, 0);
	gl.glVertex3d(0, 0, 20);

	// Y
	gl.glColor3bv(Colors.green, 0);
	gl.glVertex3d(0, 0, 0);
	gl.glVertex3d(0, 20, 0);

	// X
	gl.glColor3bv(Colors.red, 0);
	gl.glVertex3d(0, 0, 0);
	gl.glVertex3d(20, 0, 0);

	gl.glEnd();
	gl.glDisable(GL.GL_BLEND);
	gl.glEnable(GL.GL_LIGHTING);
    }

    protected void glColor() {
        // Dividing by 255 maps channels into 0..1; for example, color (255, 128, 0) becomes (1.0,
        // about 0.502, 0.0).
        gl.glColor3f((float)(color.getRed())/255, 
                (float)(color.getGreen())/255, (float)(color.getBlue())/255);
    }

    /**
     * Draws X Y Z axis
     */
    protected void drawCoordinateAxes() {
	float[] coor = new float[3];
	// getCoordinates clears pickedItem, so drawing the axes also drops any pending pick.
	getCoordinates(coor);
	gl.glDisable(GL.GL_LIGHTING);
	gl.glColor3d(1.0, 1.0, 1.0);
	// Origin
	gl.glBegin(GL.GL_LINES);
	gl.glVertex3f(coor[0], coor[1], coor[2]);
	gl.glVertex3f(coor[0], coor[1], coor[2] + 20);
	gl.glVertex3f(coor[0], coor[1], coor[2]);
	gl.glVertex3f(coor[0], coor[1] + 20, coor[2]);
	gl.glVertex3f(coor[0], coor[1], coor[2]);
	gl.glVertex3f(coor[0] + 20, coor[1], coor[2]);
	gl.glEnd();
	gl.glEnable(GL.GL_LIGHTING);
    }

    protected void drawBoundingBox() {
	boundingBox.draw(gl);
    }
    /**
     * Picking
     */
    protected void drawSelection(int renderMode) {
                
        // Marking in the case of locateObject  
	if (renderMode == GL.GL_SELECT) {
	    // The pushed name makes every primitive drawn below produce a hit record carrying
	    // COMPONENT_TYPE_ENTIRE.
	    gl.glPushName(COMPONENT_TYPE_ENTIRE);
        }
	
        draw();
	drawTransparentPart();
	draw2DPart();

	if (renderMode == GL.GL_SELECT) {
	    gl.glPopName();
        }
    }
    
    
    ////////////////////////////////////////////////////////////////////
    // Visibility
    public boolean isVisible() { return visible; }
    /**
     * if isVisible() then 
     * 	  pickedItem is visible
     */
    public boolean isVisible(ComponentElement ce) { return isVisible(); }

    public void setVisible(boolean b) {
	// Returning early on an unchanged value stops repeated calls from sending duplicate
	// notifications.
	if (visible == b) {
	    return;
        }
	visible = b;
	if (b) {
	    notifyVisibility();
		} else {
	    notifyInvisibility();
        }
    }

    public void hideSelected() {
	// Unselects before hiding, so a hidden component is never left selected.
	if (isSelected()) {
	    unSelect();
	    setVisible(false);
        }
    }

    public void hideUnselected() {
	// Only components that are not selected are hidden.
	if (isSelected()) {
	}else{
	    setVisible(false);
	}
    }

    public void showFaded() {
    }
    public void fadeSelected() {
    }
    public void fadeUnselected() {
    }
    ////////////////////////////////////////////////////////////////////
    // Drawing
    public boolean hasTransparentPart() { return false; }
    public void    drawTransparentPart() {}
    
    public boolean has2DPart() { return false; }
    public void    draw2DPart() {}
    
    public float getZCoordinateTo2DPart() {return 0.0f; }
    
    ////////////////////////////////////////////////////////////////////
    // Moving
    public void translate(float[] t) {
	// Only the bounding box moves here; associated components are then told about the coordinate
	// change.
	this.boundingBox.translate(t);
	notifyCoordinateChange();
    }
    
    public void rotate(float[] v, float[] a) { }
    public void rotate(float[] v, float[] a, float[] c) {
	// Wraps v in a temporary vector, rotates it about center c, and copies the first three values
	// back into v.
	int  vec = GeomCalc.newVector(v);
        rotate(vec, a, c);
	System.arraycopy(GeomCalc.getFloatVector(vec), 0, v, 0, 3);
	GeomCalc.deleteVector(vec);
    }    
    public void rotate(int pv, float[] a, float[] c) {
	// Shifts the point so c is the origin, rotates by a[0], a[1] and a[2] radians about X, then Y,
	// then Z, and shifts back; changing the order changes the result, because rotations do not
	// commute.
	GeomCalc.decrease(pv, c);
	GeomCalc.rotateX(pv, Math.sin(a[0]), Math.cos(a[0]));
	GeomCalc.rotateY(pv, Math.sin(a[1]), Math.cos(a[1]));
	GeomCalc.rotateZ(pv, Math.sin(a[2]), Math.cos(a[2]));
	GeomCalc.increase(pv, c);
    }

    public void resize(double dx, double dy, double dz) { }
    public boolean isControllable(String id) { return false; } // Controllers
    ////////////////////////////////////////////////////////////////////
    // Properties
    public BoundingBox getBoundingBox() { return boundingBox; }

    public double getBoundingSphereRadius() { 
	return boundingBox.getBoundingRadius();
    }

    public int getRenderingQuality() { return renderingQuality; }
    public void getCoordinates(float[] coor) {
	// With a pending pick the bounding-box center is written first, then
	// getCoordinates(pickedItem, coor) may refine it, and the pick is consumed; without a pick
	// only the center is written.
	if (pickedItem != null) {
	    if (pickedItem.getElementType() == COMPONENT_TYPE_ENTIRE) {
		if (boundingBox != null) {
		    float[] cen = boundingBox.getBoundingCenter();
		    coor[0] = cen[0];
		    coor[1] = cen[1];
		    coor[2] = cen[2];
		}
            }
	    getCoordinates(pickedItem, coor);
	    pickedItem = null;
	} else if (boundingBox != null) {
	    float[] cen = boundingBox.getBoundingCenter();
	    coor[0] = cen[0];
	    coor[1] = cen[1];
	    coor[2] = cen[2];
	}
    }
    
    public void getCoordinates(ComponentElement pickedItem, float[] coor) {
	if (pickedItem.getElementType() == COMPONENT_TYPE_ENTIRE) {
	    if (boundingBox != null) {
		float[] cen = boundingBox.getBoundingCenter();
		coor[0] = cen[0];
		coor[1] = cen[1];
		coor[2] = cen[2];
	    }
	}
    }
    
    public String getDescription() {
	if (pickedItem != null) {
	    String s = getDescription(pickedItem);
	    pickedItem = null;
	    return s;
	}
	return name;
    }

    public String getDescription(ComponentElement pickedItem) {
	if (pickedItem.getElementType() == COMPONENT_TYPE_ENTIRE) {
	    return getDescription();
        }
	return name;
    }
    /**
     * provides all the component labels whose info 
     * will be displayed for the gui
     */
    public ComponentElement[] getLabelInformation
    (String group, boolean aromaticitySelected) {
        return null;
    }

    public ComponentElement[] getLabelInformation(String group) {
        return getLabelInformation(group, false);
    }

    /**
     * While selected, each call creates a fresh whole-component element and stores it as
     * pickedItem; otherwise the current pickedItem, possibly null, is returned.
     */
    public ComponentElement getComponentElement() {
	if (active) {
	    pickedItem = new ComponentElement
                            (this, COMPONENT_TYPE_ENTIRE, 0);
        }
	return pickedItem;
    }
    
    /**
    * returns this or the displayed component element depends on displaymode 
    */
    public UsableObject getUsableObject(UOID id) { return this; } 

    /**
     * Saves the mouse position, clears the buffer, switches GL to select mode, resets the name
     * stack and redraws; switching back to render mode returns the hit count, which touchObject
     * turns into a depth.
     */
    public double locateObject(int mx, int my) {
	mousex = mx;
	mousey = my;

	selectBuf.clear();
	gl.glSelectBuffer(4096, selectBuf);
	gl.glRenderMode(GL.GL_SELECT);
	gl.glInitNames();
	drawSelection(GL.GL_SELECT);

	int hits = gl.glRenderMode(GL.GL_RENDER);

	return touchObject(hits);
    }

    protected double touchObject(int hits) {
	pickedItem = null;
	// Zero hits, or the negative count GL returns when the select buffer overflows, gives -1,
	// meaning nothing was picked.
	if (hits <= 0) {
	    return -1;
        }
		
	int pointer = 0;
	float[] proj = new float[16];
	double[] zValue = new double[1];
	zValue[0] = -1;
	// modelview matrix
	gl.glGetFloatv(GL.GL_MODELVIEW_MATRIX, proj, 0);
	for (int i = 0; i < hits; i++) {
	    pointer++;
	    pointer++;
	    pointer++;
	    pointer++;
	    pickObject(pointer, zValue, proj);
	    pointer++;
	}
	
	// Any GL error raised during picking is printed, but the result is still returned.
	int error = gl.glGetError();
	String glErrorString = glu.gluErrorString(error);
	if ((glErrorString != null) && (!glErrorString.equals("no error"))) {
	    System.out.println("Locate object:  >>>  " + glErrorString + 
                               "  <<<  ");
	}
	return zValue[0];
    }

    protected void pickObject(int pointer, double[] zValue, float[] proj) {
	
	pickedItem = new ComponentElement(this, COMPONENT_TYPE_ENTIRE, 0);
	pickedItem.setDescription(name);
	// A fixed -200 marks a hit, so callers can tell it apart from the -1 returned for a miss.
	zValue[0] = -200;
    }
        
    public boolean isSelected() { return active; }

    public boolean isSelected(ComponentElement pickedItem) { 
        return isSelected(); 
    }
    
    public boolean hasSelectedElements() { return active; }
    /**
     * Only the flag changes; notifySelection is not called here.
     */
    public void  select() {
	if (active) {
	    return;
	}
	active = true;
    }

    public void select(ComponentElement pickedItem) { 
        select(); 
    }

    public void selectComponentElementsInside(BoundingBox bb) {
	// Selects only when the whole bounding box lies inside bb on all three axes; partial overlap
	// does not select.
	if (boundingBox.minx() >= bb.minx() && 
	    boundingBox.miny() >= bb.miny() && 
	    boundingBox.minz() >= bb.minz() && 
	    boundingBox.maxx() <= bb.maxx() && 
	    boundingBox.maxy() <= bb.maxy() && 
	    boundingBox.maxz() <= bb.maxz()) {
	    select();
	}
    }
    
    public void  unSelect() {
	if (!active) {
	    return;
        }
	active = false;
    }

    public void unSelect(ComponentElement pickedItem) {
	unSelect();
    }

    public void invertSelection() {
	// Needs a prior pick; without pickedItem nothing changes.
	if (pickedItem == null) {
	    return;
	}
	if (isSelected(pickedItem)) {
	    unSelect(pickedItem);
	} else {
	    select(pickedItem);
	}
    }

    /**
     * The argument is ignored; the stored pickedItem decides.
     */
    public void invertSelection(ComponentElement pickedItem) {
	invertSelection();
    }

    public void extendSelection() {
	if (pickedItem == null) {
	    return;
	}
	select();
    }

    /**
     * Unlike extendSelection(), this selects even when no pick is pending.
     */
    public void extendSelection(ComponentElement pickedItem) {
	select();
    }
    
    public void exclusiveSelection() {
	if (pickedItem == null) {
	    return;
	}
	select();    
    }

    public void exclusiveSelection(ComponentElement pickedItem) {
	select();
    }
}
