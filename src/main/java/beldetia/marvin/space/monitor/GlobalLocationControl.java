/*
 * Moves a component in response to mouse input, and draws a screen-space cross of arrows at the
 * control's centre. Drag and wheel deltas are turned into a vector through projectVector and
 * scaled by controlMeasure before being passed to component.translate. Each move then calls
 * refresh on the owning monitor, which must be a PositionMonitor or the cast fails. draw()
 * projects the centre to window pixels, draws in an orthographic pixel system and records the
 * on-screen position in x and y.
 */
package beldetia.marvin.space.monitor;

import beldetia.marvin.space.Colors;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

public class GlobalLocationControl extends Control {

	/**
	 * Scale applied to the projected delta vector, so a projected component of 20 becomes a 1.0
	 * translation.
	 */
	private float controlMeasure;
	
	public GlobalLocationControl(Monitor m) {
		monitor = m;
		controlMeasure = 0.05f;
	}

	
	public byte[] getColor() {
		return Colors.yellow;
	}
	
	
	/**
	 * A drag gives a vector (deltaX, deltaY, 0) in view terms before projection.
	 */
	public void control(int deltaX, int deltaY) {
		float[] diffVector = new float[3];
		diffVector[0] = deltaX;
		diffVector[1] = deltaY;
		projectVector(diffVector);
		
		diffVector[0] *= controlMeasure;
		diffVector[1] *= controlMeasure;
		diffVector[2] *= controlMeasure;
		component.translate(diffVector);
		((PositionMonitor)monitor).refresh();
	}

	
	/**
	 * A single delta, such as a wheel step, moves only along the view's z before projection.
	 */
	public void control(int delta) {
		float[] diffVector = new float[3];
		diffVector[2] = delta;
		projectVector(diffVector);
		
		diffVector[0] *= controlMeasure;
		diffVector[1] *= controlMeasure;
		diffVector[2] *= controlMeasure;	
		component.translate(diffVector);
		((PositionMonitor)monitor).refresh();
	}
	
	
	void drawAxes(GL gl) { }
	
	
	void draw(GL gl, GLU glu) {
		int[] viewport = new int[4];
		double[] modelview = new double[16];
		double[] projection = new double[16];
		double[] poz = new double[3];
		gl.glGetIntegerv(GL.GL_VIEWPORT, viewport, 0);
		gl.glGetDoublev(GL.GL_MODELVIEW_MATRIX, modelview, 0);
		gl.glGetDoublev(GL.GL_PROJECTION_MATRIX, projection, 0);
		// The centre is projected to window coordinates and made relative to the viewport, to
		// match the glOrtho system below, where (0,0) is the viewport's corner.
		glu.gluProject(center[0], center[1], center[2], modelview, 0, projection, 0, viewport, 0, poz, 0);
		poz[0] -= viewport[0];
		poz[1] -= viewport[1];
		
		x = poz[0];
		y = poz[1];

		// prepare orthogonal coord system for 2D drawing
		gl.glMatrixMode(GL.GL_MODELVIEW);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		
		gl.glMatrixMode(GL.GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		gl.glOrtho(0.0, viewport[2], 0.0, viewport[3], -1.0, 1.0);
		
		// disable depth test to prevent clipping
		gl.glDisable(GL.GL_DEPTH_TEST);

		// draw arrow symbol
		size += 5;
		gl.glBegin(GL.GL_LINES);		
			gl.glVertex2d(x - size, y);
			gl.glVertex2d(x + size, y);
			gl.glVertex2d(x - size, y);
			gl.glVertex2d(x - size + 5, y + 3);
			gl.glVertex2d(x - size, y);
			gl.glVertex2d(x - size + 5, y - 3);
			gl.glVertex2d(x + size, y);
			gl.glVertex2d(x + size - 5, y + 3);
			gl.glVertex2d(x + size, y);
			gl.glVertex2d(x + size - 5, y - 3);
			gl.glVertex2d(x, y - size);
			gl.glVertex2d(x, y + size);
			gl.glVertex2d(x, y - size);
			gl.glVertex2d(x - 3, y - size + 5);
			gl.glVertex2d(x, y - size);
			gl.glVertex2d(x + 3, y - size + 5);
			gl.glVertex2d(x, y + size);
			gl.glVertex2d(x - 3, y + size - 5);
			gl.glVertex2d(x, y + size);
			gl.glVertex2d(x + 3, y + size - 5);
			
		gl.glEnd();
		size -= 5;
		// draw center point
		gl.glBegin(GL.GL_POINTS);
			gl.glVertex2dv(poz, 0);
		gl.glEnd();
		
		// restore matrices
		gl.glPopMatrix();
		
		gl.glMatrixMode(GL.GL_MODELVIEW);
		gl.glPopMatrix();

        // re-enable depth test
        gl.glEnable(GL.GL_DEPTH_TEST);

        // x and y end up in window coordinates, so the viewport offset is added back.
        x += viewport[0];
        y += viewport[1];
	}

}
