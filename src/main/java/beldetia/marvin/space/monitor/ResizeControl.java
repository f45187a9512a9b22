/*
 * Control that passes only the sign of each input to component.resize and draws a screen-space
 * square handle around the projected centre.
 */
package beldetia.marvin.space.monitor;

import beldetia.marvin.space.Colors;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

public class ResizeControl extends Control {

	public ResizeControl(Monitor monitor) {
		this.monitor = monitor;
	}

	@Override
	public void control(int dx, int dy) {
		// Only the sign of the movement counts: dx = 5, dy = -3 gives resize(1, -1, 0); the wheel
		// delta drives the third axis.
		double resizedX = dx > 0 ? 1 : dx == 0 ? 0 : -1;
		double resizedY = dy > 0 ? 1 : dy == 0 ? 0 : -1;
		component.resize(resizedX, resizedY, 0);
	}

	@Override
	public void control(int delta) {
		double resized = delta > 0 ? 1 : delta == 0 ? 0 : -1;
		component.resize(0, 0, resized);
	}

	@Override
	void draw(GL gl, GLU glu) {
		final int[] viewport = new int[4];
		final double[] modelview = new double[16];
		final double[] projection = new double[16];
		final double[] w = new double[3];

		gl.glGetIntegerv(GL.GL_VIEWPORT, viewport, 0);
		gl.glGetDoublev(GL.GL_MODELVIEW_MATRIX, modelview, 0);
		gl.glGetDoublev(GL.GL_PROJECTION_MATRIX, projection, 0);

		glu.gluProject(center[0], center[1], center[2], modelview, 0, projection, 0, viewport, 0, w, 0);
		// gluProject yields window coordinates; removing the viewport origin makes them fit the
		// glOrtho box set below, which spans the viewport size.
		w[0] -= viewport[0];
		w[1] -= viewport[1];

		// x and y keep the projected centre; the viewport origin is added back at the end, so they
		// finish in window coordinates.
		x = w[0];
		y = w[1];
		gl.glMatrixMode(GL.GL_MODELVIEW);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		gl.glMatrixMode(GL.GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		gl.glOrtho(0.0, viewport[2], 0.0, viewport[3], -1, 1);
		gl.glDisable(GL.GL_DEPTH_TEST);
		// The inner square has half-width size/3 (size 30 gives 10) and the outer square
		// half-width size, and they are joined by a diagonal at the upper-right corners.
		final double in = size / 3.0;
		gl.glBegin(GL.GL_LINE_STRIP);
		gl.glVertex2d(w[0] - in, w[1] - in);
		gl.glVertex2d(w[0] + in, w[1] - in);
		gl.glVertex2d(w[0] + in, w[1] + in);
		gl.glVertex2d(w[0] - in, w[1] + in);
		gl.glVertex2d(w[0] - in, w[1] - in);
		gl.glEnd();
		gl.glBegin(GL.GL_LINE_STRIP);
		gl.glVertex2d(w[0] - size, w[1] - size);
		gl.glVertex2d(w[0] + size, w[1] - size);
		gl.glVertex2d(w[0] + size, w[1] + size);
		gl.glVertex2d(w[0] - size, w[1] + size);
		gl.glVertex2d(w[0] - size, w[1] - size);
		gl.glEnd();
		gl.glBegin(GL.GL_LINES);
		gl.glVertex2d(w[0] + in, w[1] + in);
		gl.glVertex2d(w[0] + size, w[1] + size);
		gl.glEnd();
		gl.glPopMatrix();
		gl.glMatrixMode(GL.GL_MODELVIEW);
		gl.glPopMatrix();
		gl.glEnable(GL.GL_DEPTH_TEST);
		x += viewport[0];
		y += viewport[1];
	}

	@Override
	void drawAxes(GL gl) {
	}

	@Override
	public byte[] getColor() {
		return Colors.yellow;
	}

}
