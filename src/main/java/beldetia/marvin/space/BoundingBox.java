package beldetia.marvin.space;

import javax.media.opengl.GL;

/**
 * Class representing the bounding box of an object
 */
public class BoundingBox {
    private float[] min;
    private float[] max;
    private float[] center;
	private double radius;
    /**
     * False until the first point or box is merged. While false, min and max describe no real
     * point. clear() sets it back to false.
     */
    private boolean initialised = false;

 	/**
     * Constructs a bounding box with no dimensions
 	 */
    public BoundingBox() {
    	// Starts as an all-zero box with radius 0, and it is not initialised.
    	min = new float[3];
    	max = new float[3];
    	center = new float[3];
    }
    
    /**
     * Constructs a bounding box with the given dimensions
     * @param x0 Min x
     * @param y0 Min y
     * @param z0 Min z
     * @param x1 Max x
     * @param y1 Max y
     * @param z1 Max z
     */
    public BoundingBox(float x0, float y0, float z0, float x1, float y1, float z1) {
    	min = new float[3];
    	max = new float[3];
    	center = new float[3];
        set(x0, y0, z0, x1, y1, z1);
        // Center and radius are computed only by ready(). After set, the min/max setters or
        // setWithCondition, call ready() again, or the center and radius stay stale.
        ready();
    }

    /**
     * Finalizer Method
     */
    public void finalize() {
		min = null;
		max = null;
		center = null;
    }

    /**
     * Draws the bounding box with the given graphics context
     * @param gr The GL graphics context to use for drawing
     */
    public void draw(GL gr) {
    	// turn off lighting
    	gr.glDisable(GL.GL_LIGHTING);

    	// Lighting is off, so the edges keep the flat white colour. The 24 vertices below form the
    	// 12 edges of the box.
    	gr.glEnable(GL.GL_BLEND);
    	gr.glColor3d(1, 1, 1);
    	gr.glBegin(GL.GL_LINES);
    		gr.glVertex3fv(min, 0);gr.glVertex3f(min[0], min[1], max[2]);
            gr.glVertex3fv(min, 0);gr.glVertex3f(min[0], max[1], min[2]);
            gr.glVertex3fv(min, 0);gr.glVertex3f(max[0], min[1], min[2]);
            gr.glVertex3fv(max, 0);gr.glVertex3f(max[0], max[1], min[2]);
            gr.glVertex3fv(max, 0);gr.glVertex3f(max[0], min[1], max[2]);
            gr.glVertex3fv(max, 0);gr.glVertex3f(min[0], max[1], max[2]);
            gr.glVertex3f(min[0], max[1], max[2]);gr.glVertex3f(min[0], max[1], min[2]);
            gr.glVertex3f(min[0], max[1], max[2]);gr.glVertex3f(min[0], min[1], max[2]);

            gr.glVertex3f(max[0], min[1], max[2]);gr.glVertex3f(min[0], min[1], max[2]);
            gr.glVertex3f(max[0], min[1], max[2]);gr.glVertex3f(max[0], min[1], min[2]);

            gr.glVertex3f(max[0], max[1], min[2]);gr.glVertex3f(min[0], max[1], min[2]);
            gr.glVertex3f(max[0], max[1], min[2]);gr.glVertex3f(max[0], min[1], min[2]);

    	gr.glEnd();
    	gr.glDisable(GL.GL_BLEND);

    	// turn on lighting
    	gr.glEnable(GL.GL_LIGHTING);

    }

    public float minx() {
        return min[0];
    }

    public float miny() {
        return min[1];
    }

    public float minz() {
        return min[2];
    }

    public float getMinX() {
        return min[0];
    }

    public float getMinY() {
        return min[1];
    }

    public float getMinZ() {
        return min[2];
    }
    
    public void setMin(float x0, float y0, float z0) {
    	min[0] = x0;
        min[1] = y0;
        min[2] = z0;
    }

    public void setMinX(float x0) {
    	min[0] = x0;
    }
    
    public void setMinY(float y0) {
    	min[1] = y0;
    }

    public void setMinZ(float z0) {
    	min[2] = z0;
    }
    
    public float maxx() {
        return max[0];
    }

    public float maxy() {
        return max[1];
    }

    public float maxz() {
        return max[2];
    }

    public float getMaxX() {
        return max[0];
    }

    public float getMaxY() {
        return max[1];
    }

    public float getMaxZ() {
        return max[2];
    }

    public void setMax(float x1, float y1, float z1) {
        max[0] = x1;
        max[1] = y1;
        max[2] = z1;
    }
    
    public void setMaxX(float x1) {
        max[0] = x1;
    }
    
    public void setMaxY(float y1) {
        max[1] = y1;
    }

    public void setMaxZ(float z1) {
        max[2] = z1;
    }

    public float centerx() {
        return center[0];
    }

    public float centery() {
        return center[1];
    }

    public float centerz() {
        return center[2];
    }

    public void clear() {
        min[0] = 0;
        min[1] = 0;
        min[2] = 0;
        max[0] = 0;
        max[1] = 0;
        max[2] = 0;
        center[0] = 0;
        center[1] = 0;
        center[2] = 0;
        initialised = false;
    }

	public void ready() {
		setCenter();
		setD();
	}

    public void set(float x0, float y0, float z0, float x1, float y1, float z1) {
        setMin(x0, y0, z0);
        setMax(x1, y1, z1);
    }

    public void setWithCondition(float x, float y, float z) {
        // The first point becomes a zero-size box at that point. Without this, the initial
        // all-zero box would wrongly stretch to include the origin.
        if (!initialised) {
            set(x, y, z, x, y, z);
            initialised = true;
            return;
        }
        if (min[0] > x) {
            min[0] = x;
        }
        if (max[0] < x) {
            max[0] = x;
        }
        if (min[1] > y) {
            min[1] = y;
        }
        if (max[1] < y) {
            max[1] = y;
        }
        if (min[2] > z) {
            min[2] = z;
        }
        if (max[2] < z) {
            max[2] = z;
        }
    }

    public void setWithCondition(BoundingBox boundingBox) {
        // Boxes with zero or negative x extent are skipped, such as a cleared or never-filled box.
        // Only the x extent is checked.
        if (boundingBox.maxx() - boundingBox.minx() <= 0) {
            return;
        }
        if (!initialised) {
            set(boundingBox.getMinX(), boundingBox.getMinY(), boundingBox.getMinZ(), boundingBox.getMaxX(), boundingBox.getMaxY(), boundingBox.getMaxZ());
            initialised = true;
            return;
        }
        if (min[0] > boundingBox.getMinX()) {
            min[0] = boundingBox.getMinX();
        }
        if (max[0] < boundingBox.getMaxX()) {
            max[0] = boundingBox.getMaxX();
        }
        if (min[1] > boundingBox.getMinY()) {
            min[1] = boundingBox.getMinY();
        }
        if (max[1] < boundingBox.getMaxY()) {
            max[1] = boundingBox.getMaxY();
        }
        if (min[2] > boundingBox.getMinZ()) {
            min[2] = boundingBox.getMinZ();
        }
        if (max[2] < boundingBox.getMaxZ()) {
            max[2] = boundingBox.getMaxZ();
        }
    }

	/**
	 * Extend the bounding box by a given measure
	 * @param extend The measure to extend the bounding box
	 */
	public void extend(float extend) {
		// Each face moves outward by extend. For example, 0..2 with extend 1 becomes -1..3. A
		// negative value shrinks the box.
		for (int i = 0; i < 3; i++) {
			min[i] -= extend;
			max[i] += extend;
		}
		ready();
	}

	public float[] getBoundingCenter() {
		// This returns the internal array, so changes made by the caller move the center.
		return center;
	}

    private void setCenter() {
    	center[0] = (min[0] + max[0])/2f;
    	center[1] = (min[1] + max[1])/2f;
    	center[2] = (min[2] + max[2])/2f;
    }

    /**
     * Returns the bounding radius of this BoundingBox
     * @return the bounding radius
     */
    public double getBoundingRadius() {
    	return radius;
    }
    
    /**
     * Checks if given coordinates are inside the bounding box
     * @param x Coordinate X
     * @param y Coordinate Y
     * @param z Coordinate Z
     * @return true if inside false otherwise
     */
    public boolean contains(float x, float y, float z) {
    	// Bounds are inclusive, so points on a face count as inside.
    	return x >= minx() && y >= miny() && z >= minz() && x <= maxx() && y <= maxy() && z <= maxz();
    }

    /**
     * Translate the bounding box
     * @param vector The translation to apply
     */
    public void translate(float[] vector) {
    	// The center shifts with the box, and the radius is unchanged, so ready() is not needed
    	// here.
    	min[0] += vector[0];
    	max[0] += vector[0];
    	center[0] += vector[0];
    	min[1] += vector[1];
    	max[1] += vector[1];
    	center[1] += vector[1];
    	min[2] += vector[2];
    	max[2] += vector[2];
    	center[2] += vector[2];
    }

    /**
     * Computes the bounding radius as half of the box diagonal.
     */
    private void setD() {
    	// For example, extents 2, 3 and 6 give a diagonal of sqrt(4+9+36) = 7 and a radius of 3.5.
    	radius = Math.sqrt(Math.pow(max[2] - min[2],2) + Math.pow(max[1] - min[1],2) + Math.pow(max[0] - min[0],2));
    	radius = radius/2f;
    }

    /**
     * toString.
     *
     * @return a {@link java.lang.String} object.
     */
    public String toString() {
    	// Only min and max are printed, not the center or radius.
    	String out = "";
    	out += "Min: " + minx() + ", " + miny() + ", " + minz() + "\n";
    	out += "Max: " + maxx() + ", " + maxy() + ", " + maxz() + "\n";
    	return out;
    }
}
