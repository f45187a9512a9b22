/*
 * Draws an arrow, a cylinder shaft with a cone head, whose base sits at a stored point and which
 * points along a direction vector held by a GeomCalc handle. draw and drawTransparentPart create
 * four GL display lists on their first call, then rebuild only what is flagged dirty. The arrow
 * list changes with radius, length or precision. The outer list changes with position,
 * orientation, selection or draw type. The outer list translates and rotates, then calls the arrow
 * list, so the arrow itself is built once along local z. Draw properties with the
 * "PharmacophoreArrow" prefix go to the draw type and quality setters.
 */
package beldetia.marvin.space;

import beldetia.marvin.space.render.Cylinder;
import beldetia.marvin.space.render.Renderer;
import beldetia.marvin.util.GeomCalc;
import beldetia.util.ArrayTools;

import java.awt.Color;

public class PharmacophoreArrow extends GraphicComponent implements UsableObject {
	
	private static final double DEFAULT_RADIUS = 0.1;
	private static final double DEFAULT_LENGTH = 1;
	
	private static final int DEFAULT_H_PRECISION = 30;
	private static final int DEFAULT_M_PRECISION = 20;
	private static final int DEFAULT_L_PRECISION = 14;
	
	/**
	 * RGB bytes used when the arrow is not active; generateDisplayList adds an alpha of 0x3F.
	 */
	private byte[] color = {0x7F,0x7F, 0x0};
    private Color awtColor = Color.YELLOW;
    
    private double x=0.0, y=0.0, z=0.0; 
    // orientation of the arrow
    private int vector;
	private double radius=DEFAULT_RADIUS;
	private double length=DEFAULT_LENGTH;
	private boolean highlighted = false;
	private boolean initialized = false;
	/**
	 * Passed to the cylinder and cone factories; setRenderingQuality picks one of the three
	 * defaults for quality levels 1 to 3.
	 */
	private int precision = DEFAULT_M_PRECISION;
	private Cylinder arrowHead;
	private Cylinder arrow;
	/**
	 * Each list name stays -1 until setListIndices runs on the first draw. displayList holds the
	 * transform, arrowDisplayList holds shaft plus head, and the other two are filled by Cylinder.
	 */
	private int displayList = -1;
	private int arrowDisplayList = -1;
	private int arrowList = -1;
	private int arrowHeadList = -1;
	/**
	 * Dirty flags checked by generateNecessaryDisplayLists before each draw.
	 */
	private boolean needRecreateDisplayList = true;
	private boolean needRecreateArrow = true;
// draw properties:
	private static final int DRAW_TYPE_FILLED = 0; // solid object, opaque
	private static final int DRAW_TYPE_TRANSPARENT = 1;
	private static final int DRAW_TYPE_WIRE = 2;	
	/**
	 * getDrawType indexes this array by the drawType value, so each value in DRAW_TYPE_VALUES must
	 * equal its own index.
	 */
	public static final String[] DRAW_TYPES = new String[] {"Solid", "Transparent", "Mesh"};
	private static final int[] DRAW_TYPE_VALUES = new int[] {
			DRAW_TYPE_FILLED, DRAW_TYPE_TRANSPARENT, DRAW_TYPE_WIRE
	};
	
	
	public PharmacophoreArrow() {
		super();
		drawType = DRAW_TYPE_FILLED;
		modifiesOrigin = false;
	}
	
	/**
	 * Places the arrow's base at the element's coordinates, pointing along +y.
	 */
	public PharmacophoreArrow( ComponentElement element ) {
		float pos[] = new float[3];
		element.getCoordinates(pos);
		x = pos[0];
		y = pos[1];
		z = pos[2];
		vector = GeomCalc.newVector(0.0f, 1.0f, 0.0f);
		drawType = DRAW_TYPE_FILLED;
		modifiesOrigin = false;
	}
	
	public PharmacophoreArrow( double u, double v, double w ) {
		super();
		x=u;
		y=v;
		z=w;
		vector = GeomCalc.newVector(0.0f, 1.0f, 0.0f);
		drawType = DRAW_TYPE_FILLED;
		modifiesOrigin = false;
	}
	
	/*
	 * (non-Javadoc)
	 * @see beldetia.marvin.space.GraphicComponent#onRemoveGraphicComponent()
	 */
	public void onRemoveGraphicComponent() {
		super.onRemoveGraphicComponent();
		GeomCalc.deleteVector(vector);
	}
	
	/**
	 * Besides moving the base, this allocates a fresh +y vector, so any earlier rotation is
	 * discarded.
	 */
	public void setPosition(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
		vector = GeomCalc.newVector(0.0f, 1.0f, 0.0f);	
	}
	
	public void getCoordinates(ComponentElement element, float coords[]) {
		coords[0] = (float)x;
		coords[1] = (float)y;
		coords[2] = (float)z;
	}
	
	public String getDescription() {
		return "Pharmacophore arrow";
	}
	
	public String getName() {
		return "Pharmacophore arrow";
	}
	
	public String toString() {
		return getName();
	}
	
	public double getRadius() {
		return radius;
	}
	
	public void setRadius( double r ) {
		radius = r;
		needRecreateArrow = true;
	}
	
	public Color getColor() {
		return awtColor;
	}
	
	public void select() {
		super.select();
		needRecreateDisplayList = true;
	}
	
	public void unSelect() {
		super.unSelect();
		needRecreateDisplayList = true;
	}
	
	public boolean isHighlighted() {
		return highlighted;
	}
	
	public void setHighlighted(boolean flag) {
		highlighted = flag;
	}
	
	/**
	 * Marks the transform list dirty because the translation is compiled into displayList.
	 */
	public void translate( float vect[] ) {
		x += vect[0];
		y += vect[1];
		z += vect[2];
		needRecreateDisplayList = true;
		super.translate(vect);
	}
	
	/**
	 * Only the direction rotates, about x then y then z, with the sine and cosine of half of each
	 * angle; the base point stays put.
	 */
	public void rotate( float eulerian[], float orig[]) {
		GeomCalc.rotateX(vector, Math.sin(eulerian[0] * 0.5), Math.cos(eulerian[0] * 0.5));
		GeomCalc.rotateY(vector, Math.sin(eulerian[1] * 0.5), Math.cos(eulerian[1] * 0.5));
		GeomCalc.rotateZ(vector, Math.sin(eulerian[2] * 0.5), Math.cos(eulerian[2] * 0.5));
		needRecreateDisplayList = true;
		notifyCoordinateChange();
	}

	/**
	 * Inputs are scaled by 1/10, and bounds are exclusive. For example, resize(0,0,5) gives d=0.5
	 * and length 1 becomes 1.5. If w or h is nonzero, d is ignored; h changes length and w changes
	 * radius, each change skipped on its own when out of range.
	 */
	public void resize( double w, double h, double d) {
		w /= 10.0;
		h /= 10.0;
		d /= 10.0;
		if (w==0 && h==0) { 
			if (d!=0) {
				if (length+d > 0.1 && length+d < 10) length += d;
				needRecreateArrow = true;
			}				
		} else {
			if (length+h > 0.1 && length+h < 10) length += h;
			if (radius+w > 0.1 && radius+w < 1)	radius += w;
			needRecreateArrow = true;
		}
	}
	
	
	public boolean isControllable( String parameter ) {
		if (!active) return false;
		return true; 
	}

	public boolean hasTransparentPart() {
		return drawType != DRAW_TYPE_FILLED;
	}
	
	/**
	 * Unlike draw, this renders whatever the draw type, so non-solid arrows are drawn here as
	 * hasTransparentPart reports. While highlighted, white material values are set before the list
	 * is called and gray ones after it.
	 */
	public void drawTransparentPart() {
		if (!visible) return;
		if (!initialized) {
			initDraw();
			initialized = true;
		}
		generateNecessaryDisplayLists();
		if (highlighted) { // highlighting
			gl.glMaterialfv(1028, 4608, Colors.whiteF, 0);
			gl.glMaterialfv(1028, 4610, Colors.whiteF, 0);
			gl.glMaterialf(1028, 5633, 30);
		}
		gl.glCallList(displayList);
		if (highlighted) { 
			gl.glMaterialfv(1032, 4608, Colors.grayF, 0);
			gl.glMaterialfv(1032, 4610, Colors.grayF, 0);
			gl.glMaterialf(1032, 5633, 100);
		}
	}
	
	public void draw() {
		// Only solid arrows are drawn in the opaque pass.
		if (!visible || drawType != DRAW_TYPE_FILLED) return;
		if (!initialized) {
			initDraw();
			initialized = true;
		}
		generateNecessaryDisplayLists();
		if (highlighted) { // highlighting
			gl.glMaterialfv(1028, 4608, Colors.whiteF, 0);
			gl.glMaterialfv(1028, 4610, Colors.whiteF, 0);
			gl.glMaterialf(1028, 5633, 30);
		}
		gl.glCallList(displayList);
		if (highlighted) { 
			gl.glMaterialfv(1032, 4608, Colors.grayF, 0);
			gl.glMaterialfv(1032, 4610, Colors.grayF, 0);
			gl.glMaterialf(1032, 5633, 100);
		}
	}
	
	/**
	 * List names must exist before either list is compiled, so setListIndices comes first.
	 */
	private void initDraw() {
		setListIndices();
		generateArrowList();
		needRecreateArrow = false;
		generateDisplayList();	
		needRecreateDisplayList = false;
	}
	
	/**
	 * displayList calls arrowDisplayList by name, so GL resolves it when the list runs. That lets
	 * the two lists be rebuilt in either order.
	 */
	private void generateNecessaryDisplayLists() {
		if (needRecreateDisplayList) {
			generateDisplayList();
			needRecreateDisplayList = false;
		}
		if (needRecreateArrow) {
			generateArrowList();
			needRecreateArrow = false;
		}
	}
	
	private void setListIndices() {
		displayList = gl.glGenLists(1);
		arrowDisplayList = gl.glGenLists(1);
		arrowList = gl.glGenLists(1);
		arrowHeadList = gl.glGenLists(1);
	}
	
	/**
	 * Wire and transparent modes change GL state before the arrow is called and undo it afterward.
	 * This keeps the state from leaking into components drawn later.
	 */
	private void generateDisplayList() {
		gl.glNewList(displayList, 4864);
		gl.glDisable(2884);
		gl.glPushMatrix();
		if (drawType==DRAW_TYPE_WIRE) {
			gl.glPolygonMode(1032, 6913);
			gl.glDisable(2884);
			gl.glEnable(3042);		
		} else
		if (drawType==DRAW_TYPE_TRANSPARENT) {
			gl.glDisable(2884);
			gl.glEnable(3042);	
			gl.glDepthMask(false);
		}
		if (active) {
			byte col[] = Colors.selected;
			gl.glColor4b(col[0], col[1], col[2], (byte)0x3F);
		} else {
			gl.glColor4b(color[0], color[1], color[2], (byte)0x3F);
		}
		gl.glTranslated(x, y, z);
		// Rotates local +z onto the vector by acos(z) degrees about (-y, x, 0), the cross product
		// of z with the vector. For (0,1,0) the angle is 90 about -x, which maps +z to +y. acos
		// needs |z|≤1, so the vector is taken as unit length.
		double angle = Math.acos(GeomCalc.getZ(vector))*180.0/Math.PI;
		gl.glRotated(angle, -GeomCalc.getY(vector), GeomCalc.getX(vector), 0.0);
		if (active) {
			byte col[] = Colors.selected;
			gl.glColor4b(col[0], col[1], col[2], (byte)0x3F);
		} else {
			gl.glColor4b(color[0], color[1], color[2], (byte)0x3F);
		}
		gl.glCallList(arrowDisplayList);
		if (drawType==DRAW_TYPE_WIRE) {
			gl.glPolygonMode(1032, 6914);
			gl.glDisable(3042);
			gl.glEnable(2884);
		} else
		if (drawType==DRAW_TYPE_TRANSPARENT) {
			gl.glEnable(2884);
			gl.glDisable(3042);	
			gl.glDepthMask(true);
		}		
		gl.glPopMatrix();
		gl.glEnable(2884);
		gl.glEndList();
	}	
	
	private void generateArrowList() {
		// The head cone is 1.4 times the shaft radius.
		arrow = Renderer.cylinders.getCylinder(precision, 1, radius);
		arrow.generateRendererDisplayList(arrowList, gl);  // cylinder representing the shaft
		arrowHead = Renderer.cylinders.getCone(precision, radius*1.4);
		arrowHead.generateRendererDisplayList(arrowHeadList, gl); // cone representing arrow head		
		gl.glNewList(arrowDisplayList, 4864);
		gl.glPushMatrix();
		// Example: length 1.5 gives a shaft 1.5 long. The head is moved to z=1.5 and scaled by 0.3
		// along z.
		gl.glScaled(1.0, 1.0, Math.abs(length)); // stretching cylinder
		if (length<0) gl.glRotated(180, 1.0, 0.0, 0.0); // negative length points the other way
		gl.glCallList(arrowList);
		gl.glPopMatrix();
		// These head transforms are not popped here. They stay inside the push/pop of
		// generateDisplayList, which calls this list.
		gl.glTranslated(0.0, 0.0, length); // moving the head to the end of the cylinder
		if (length<0) gl.glRotated(180, 1.0, 0.0, 0.0);
		gl.glScaled(1.0, 1.0, length*0.2); // arrow head is 20% of the length
		gl.glCallList(arrowHeadList);
		gl.glEndList();
	}
	
	/**
	 * Moves the base point into eye space with the modelview matrix. Depth is written only when
	 * the picked element is visible, and the temporary vector is always freed.
	 */
	protected void pickObject(int primitive, final double depth[], final float modelviewMatrix[]) { 
		int v1 = GeomCalc.newVector((float)x, (float)y, (float)z);
		GeomCalc.multVectorWithMatrix(v1, modelviewMatrix);
		pickedItem = new ComponentElement(this, 1, selectBuf.get(primitive));
		if (isVisible(pickedItem)) {
			depth[0] = GeomCalc.getZ(v1);
		}
		GeomCalc.deleteVector(v1);
	}
	
	public void setDrawType( String drawTypeStr ) {
		// Names not in DRAW_TYPES give -1 and are ignored.
		int inx = ArrayTools.indexInArray(DRAW_TYPES, drawTypeStr);
		if (inx != -1) {
			drawType = DRAW_TYPE_VALUES[inx];
			needRecreateDisplayList = true;
		}
	}
	
	public String getDrawType() {
		return DRAW_TYPES[this.drawType];
	}
	
	public void setRenderingQuality( String precisionStr ) {
		// Matching is case-insensitive; unknown strings and the current level change nothing.
		if (precisionStr.equalsIgnoreCase("medium") && renderingQuality != 2) {
			setRenderingQuality(2);
		} else if (precisionStr.equalsIgnoreCase("high") && renderingQuality != 3) {
			setRenderingQuality(3);
		} else if (precisionStr.equalsIgnoreCase("low") && renderingQuality != 1) {
			setRenderingQuality(1);
		}
	}

	/**
	 * Values other than 1 to 3 are still stored and mark the arrow dirty, but they keep the old
	 * precision.
	 */
	public void setRenderingQuality( int quality ) {
		if (renderingQuality == quality) return;
		renderingQuality = quality;
		if (quality == 3) {
			precision = DEFAULT_H_PRECISION;
		} else if (quality == 2) {
			precision = DEFAULT_M_PRECISION;
		} else if (quality == 1) {
			precision = DEFAULT_L_PRECISION;
		}
		needRecreateArrow = true;
	}
	
	public void setDrawProperty(String property, String value) {
		// A bare "Quality" is renamed to the prefixed form and handled by recursion. Other
		// unprefixed properties are dropped, and the prefix check is case-sensitive.
		if (property.equals("Quality")) {
			setDrawProperty("PharmacophoreArrow.Quality", value);
			return;
		}
		if (!property.startsWith("PharmacophoreArrow")) return;
		storeDrawProperty(property, value);
		if (property.equalsIgnoreCase("PharmacophoreArrow.DrawType"))
			setDrawType(value);
		if (property.equalsIgnoreCase("PharmacophoreArrow.Quality"))
			setRenderingQuality(value);
	}
}
