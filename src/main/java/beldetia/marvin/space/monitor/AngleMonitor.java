/*
 * Measures and draws the angle at the middle of three selected items. The value is computed once
 * and cached. Drawing shows the two arms as a stippled line strip plus an arc around the vertex,
 * each drawn twice: first thick and black, then thinner in the monitor colour, giving an outlined
 * look.
 */
package beldetia.marvin.space.monitor;

import beldetia.marvin.space.Colors;
import beldetia.marvin.util.GeomCalc;

import javax.media.opengl.GL;

public class AngleMonitor extends MeasurementMonitor {
	private final static int ITEM_COUNT = 3;

	public AngleMonitor() {
		super();
		measure = "\u00B0";
	}

	public double measurement() {
		// -1 marks a value not yet computed; once set, later calls return the cache.
		if (measurement != -1) return measurement;

		measurement =
			GeomCalc.angle(selectedItemCoordinates[0], selectedItemCoordinates[1], selectedItemCoordinates[2]);
		return measurement;
	}

	public int maximumItemCount() {
		return ITEM_COUNT;
	}

	public void getCoordinates(float v[]) {
		// Reports the vertex, the second item, and only once all three items are selected;
		// otherwise v is left as is.
		if (isFull()) {
			selectedItems[1].getCoordinates(v);
		}
	}

	public void draw() {
		if (!visible || hasInvisibleItem()) {
			return;
		}

		gl.glDisable(GL.GL_LIGHTING);
		gl.glEnable(GL.GL_BLEND);
		gl.glEnable(GL.GL_LINE_STIPPLE);

		gl.glLineStipple(1, (short)0xf0f0);
		gl.glLineWidth(4);
		gl.glColor3bv(Colors.black, 0);

		gl.glBegin(GL.GL_LINE_STRIP);
		gl.glVertex3fv(GeomCalc.getVector(selectedItemCoordinates[0]), 0);
		gl.glVertex3fv(GeomCalc.getVector(selectedItemCoordinates[1]), 0);
		gl.glVertex3fv(GeomCalc.getVector(selectedItemCoordinates[2]), 0);
		gl.glEnd();

		gl.glDisable(GL.GL_LINE_STIPPLE);
		drawCircle(selectedItemCoordinates[0], selectedItemCoordinates[1], selectedItemCoordinates[2]);

		gl.glEnable(GL.GL_LINE_STIPPLE);
		gl.glLineWidth(2);
		gl.glColor3bv(getMonitorColor(), 0);
		gl.glBegin(GL.GL_LINE_STRIP);
		gl.glVertex3fv(GeomCalc.getVector(selectedItemCoordinates[0]), 0);
		gl.glVertex3fv(GeomCalc.getVector(selectedItemCoordinates[1]), 0);
		gl.glVertex3fv(GeomCalc.getVector(selectedItemCoordinates[2]), 0);
		gl.glEnd();

		gl.glDisable(GL.GL_LINE_STIPPLE);
		drawCircle(selectedItemCoordinates[0], selectedItemCoordinates[1], selectedItemCoordinates[2]);

		gl.glDisable(GL.GL_BLEND);
		gl.glEnable(GL.GL_LIGHTING);
	}

	private void drawCircle(int p1,
							int p2,
							int p3) {

		// Builds an in-plane basis: v12 points along the first arm, and v2 is perpendicular to it
		// inside the plane of both arms, found by crossing the plane normal v1 with v12.
		int v12 = GeomCalc.sub(p1, p2);
		int v23 = GeomCalc.sub(p3, p2);
		GeomCalc.normalize(v12);
		GeomCalc.normalize(v23);
		int v1 = GeomCalc.cross(v12, v23);
		GeomCalc.normalize(v1);
		int v2 = GeomCalc.cross(v1, v12);
		GeomCalc.normalize(v2);
		gl.glPushMatrix();
		gl.glTranslated(GeomCalc.getX(p2), GeomCalc.getY(p2), GeomCalc.getZ(p2));
		int v = GeomCalc.newVector();

		int n = 20;
		double alpha = GeomCalc.angleRadian(v12, v23);
		gl.glBegin(GL.GL_LINE_STRIP);
		// n = 20 segments need 21 vertices from angle 0 to alpha; for a right angle each step is
		// pi/40. Points have unit length, shrunk to 0.7 for angles over pi/2, and sit relative to
		// the vertex translated to above.
		for (int i = 0; i < n + 1; ++i) {
			double angle = (double)alpha * i / n;
			GeomCalc.setVector(v, 0, 0, 0);
			int vx = GeomCalc.mult(v12, (float)Math.cos(angle));
			GeomCalc.increase(v, vx);
			int vy = GeomCalc.mult(v2, (float)Math.sin(angle));
			GeomCalc.increase(v, vy);
			// Every GeomCalc handle taken in this method is deleted, including these per-step
			// temporaries.
			GeomCalc.deleteVector(vx);
			GeomCalc.deleteVector(vy);
			final float t = 0.7f;
			//scale small circle if the angle is more than pi/2
			if (alpha > Math.PI / 2) {
				GeomCalc.scale(v, t);
			}
			gl.glVertex3fv(GeomCalc.getVector(v), 0);
		}
		gl.glEnd();
		gl.glPopMatrix();
		GeomCalc.deleteVector(v12);
		GeomCalc.deleteVector(v23);
		GeomCalc.deleteVector(v1);
		GeomCalc.deleteVector(v2);
		GeomCalc.deleteVector(v);
	}

}
