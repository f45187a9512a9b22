/*
 * Abstract handle tied to a monitor and a graphic component: subclasses draw it and turn drag
 * amounts into changes, while the base keeps its position x, y, its pick size and shared material
 * colours.
 */
package beldetia.marvin.space.monitor;

import beldetia.marvin.space.GraphicComponent;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

public abstract class Control {
    protected static final int DEFAULT_SIZE = 15;

    /**
     * The material values are static, so all controls share them.
     */
    protected static float[] ambient = { 0.329412f, 0.223529f, 0.027451f, 1.0f };
    protected static float[] diffuse = { 0.780392f, 0.568627f, 0.113725f, 1.0f };
    protected static float[] specular = { 0.992157f, 0.941176f, 0.807843f, 1.0f };
    protected static float shininess = 27.8974f;
    protected double x, y;
    protected int size = DEFAULT_SIZE;
    protected float[] center = null;

    protected Monitor monitor = null;
    protected GraphicComponent component = null; 

    public Control() {

    }

    public float[] getCenter() {
	return center;
    }

    public void setCenter(float[] center) {
	this.center = center;
    }

    public void setComponent(GraphicComponent co) {
	this.component = co;
    }
    
    abstract void draw(GL gl, GLU glu);

    abstract void drawAxes(GL gl);

    public abstract void control(int dx, int dy);

    public abstract void control(int dx);

    boolean pick(int xx, int yy) {
	// Square hit test, strict on both axes: with size 15 and x = 100, xx = 114 hits and 115
	// misses.
	return Math.abs(x - xx) < size && Math.abs(y - yy) < size;
    }

    protected void projectVector(float[] v) {
	// Needs monitor to be set first, as DihedralControl does in its constructor.
	monitor.projectVector(v);
    }

    public abstract byte[] getColor();
    
}
