/*
 * Rotates a component about the control's centre in response to mouse input and draws a circle
 * gizmo with an arrow at that centre. Drag and wheel deltas become a rotation vector through
 * projectVector, scaled by 0.01, and are applied with component.rotate(vector, center). draw()
 * follows the same projection and orthographic pixel setup as the location control and stores the
 * centre's window position in x and y.
 */
package beldetia.marvin.space.monitor;

import beldetia.marvin.space.Colors;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

public class GlobalOrientationControl extends Control {

	public GlobalOrientationControl(Monitor m) {
		monitor = m;
	}
	

	public byte[] getColor() {
		return Colors.yellow;
	}
	
	
	public void control(int deltaX, int deltaY) {
		float[] rotationVector = new float[3];
		// A horizontal drag gives rotation about the vertical axis, and a vertical drag gives
		// rotation about the horizontal axis. For example, deltaX=10 gives (0,-10,0) before
		// projection and about (0,-0.1,0) after scaling.
		rotationVector[0] = deltaY;
		rotationVector[1] = -deltaX;
		projectVector(rotationVector);
		
		rotationVector[0] *= 0.01f;
		rotationVector[1] *= 0.01f;
		rotationVector[2] *= 0.01f;
		
		component.rotate(rotationVector, center);
	}

	
	public void control(int delta) {
		float[] rotationVector = new float[3];
		// A single delta rotates about the view's z axis before projection.
		rotationVector[2] = delta;
		projectVector(rotationVector);
		
		rotationVector[0] *= 0.01f;
		rotationVector[1] *= 0.01f;
		rotationVector[2] *= 0.01f;		
		component.rotate(rotationVector, center);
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
		
		// disable depth test to prevent circle clipping
		gl.glDisable(GL.GL_DEPTH_TEST);

		// draw circle
		int numSegments = 80;
		// The circle is drawn as separate segment pairs, each from angle i to angle i+1, around
		// the projected centre with radius size in pixels.
		gl.glBegin(GL.GL_LINES);
		for (int i = 0; i <= numSegments; i++) {
		    double theta1 = 2*Math.PI*i/numSegments;
		    double theta2 = 2*Math.PI*(i+1)/numSegments;
		    gl.glVertex2d(poz[0] + Math.cos(theta1)*size, 
		    		poz[1] + Math.sin(theta1)*size);
		    gl.glVertex2d(poz[0] + Math.cos(theta2)*size, 
		    		poz[1] + Math.sin(theta2)*size);
		}
		gl.glEnd();
		
		// draw center point
		gl.glBegin(GL.GL_POINTS);
			gl.glVertex2dv(poz, 0);
		gl.glEnd();
		
		// draw arrow symbol
		gl.glBegin(GL.GL_LINES);		
			// A V opening upward at the circle's leftmost point marks the rotation direction.
			gl.glVertex2d(poz[0] - size, poz[1]);
			gl.glVertex2d(poz[0] - size - 3, poz[1] + 5);
			gl.glVertex2d(poz[0] - size, poz[1]);
			gl.glVertex2d(poz[0] - size + 5, poz[1] + 5);
		gl.glEnd();
		
		// restore matrices
		gl.glPopMatrix();
		
		gl.glMatrixMode(GL.GL_MODELVIEW);
		gl.glPopMatrix();

        // re-enable depth test
        gl.glEnable(GL.GL_DEPTH_TEST);
        
        // Converts x and y back to window coordinates by re-adding the viewport offset.
        x += viewport[0];
        y += viewport[1];
	}

}
