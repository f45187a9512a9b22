package beldetia.marvin.space.monitor;

import beldetia.marvin.space.Colors;
import beldetia.marvin.util.GeomCalc;

import javax.media.opengl.GL;

/**
 * Measures the distance between two selected items, in Angstroms.
 */
public class DistanceMonitor extends MeasurementMonitor {
	private final static int ITEM_COUNT = 2;

	public DistanceMonitor() {
		super();
		measure = " \u00C5";
	}

	public double measurement() {
		// -1 marks a value not yet computed; later calls return the cached distance.
		if (measurement != -1) return measurement;

		measurement = GeomCalc.distance(selectedItemCoordinates[0], selectedItemCoordinates[1]);
		return measurement;
	}

	public int maximumItemCount() {
		return ITEM_COUNT;
	}

	/**
	 * The monitor is anchored at the midpoint of the two items; v is left unchanged until
	 * both items are selected.
	 */
	public void getCoordinates(float v[]) {
		if (isFull()) {
			float[] a = GeomCalc.getVector(selectedItemCoordinates[0]);
			float[] b = GeomCalc.getVector(selectedItemCoordinates[1]);
			v[0] = (a[0] + b[0]) / 2;
			v[1] = (a[1] + b[1]) / 2;
			v[2] = (a[2] + b[2]) / 2;
		}
	}

	public void draw() {
		if (!visible || hasInvisibleItem()) {
			return;
		}

		// A thick black stippled line with a thinner line in the monitor colour over it.
		gl.glDisable(GL.GL_LIGHTING);
		gl.glEnable(GL.GL_BLEND);
		gl.glEnable(GL.GL_LINE_STIPPLE);

		gl.glLineStipple(1, (short)0xf0f0);
		gl.glLineWidth(4);
		gl.glColor3bv(Colors.black, 0);
		gl.glBegin(GL.GL_LINES);
		gl.glVertex3fv(GeomCalc.getVector(selectedItemCoordinates[0]), 0);
		gl.glVertex3fv(GeomCalc.getVector(selectedItemCoordinates[1]), 0);
		gl.glEnd();

		gl.glLineWidth(2);
		gl.glColor3bv(getMonitorColor(), 0);
		gl.glBegin(GL.GL_LINES);
		gl.glVertex3fv(GeomCalc.getVector(selectedItemCoordinates[0]), 0);
		gl.glVertex3fv(GeomCalc.getVector(selectedItemCoordinates[1]), 0);
		gl.glEnd();

		gl.glDisable(GL.GL_LINE_STIPPLE);
		gl.glDisable(GL.GL_BLEND);
		gl.glEnable(GL.GL_LIGHTING);
	}
}
