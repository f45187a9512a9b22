/*
 * Rotates the monitored component about its control center with mouse drags and draws a
 * screen-space circle with an arrowhead around that center. control builds small rotation
 * components from the drag and passes them, with the center, to component.rotate. draw projects
 * the center to window coordinates, stores them in x and y, and draws in a pixel-aligned
 * orthographic projection before restoring both matrices.
 */
package beldetia.marvin.space.monitor;

import beldetia.marvin.space.Colors;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

/**
* handles the local orientation control
*/

public class LocalOrientationControl extends Control {

    public LocalOrientationControl(Monitor monitor) {
        this.monitor = monitor;
    }

    public byte[] getColor() {
        return Colors.orange;
    }

    /**
     * A vertical drag feeds the first component and a horizontal drag the second, each scaled by
     * 0.01, so x = 10 and y = -4 give (-0.04, 0.1, 0).
     */
    public void control(int x, int y) {
        float[] vector = new float[3];
        vector[0] = y * .01f;
        vector[1] = x * .01f;
        component.rotate(vector, center);
    }

    /**
     * The one-axis drag feeds only the third component.
     */
    public void control(int y) {
        float[] vector = new float[3];
        vector[2] = y * .01f;
        component.rotate(vector, center);
    }

    void drawAxes(GL gl) {
        gl.glPushMatrix();
        gl.glTranslated(center[0], center[1], center[2]);
        gl.glColor3fv(Colors.lightorange, 0);
        gl.glBegin(gl.GL_LINES);
        {
            gl.glVertex3d(0, 0, 0);
            gl.glVertex3d(5, 0, 0);
            gl.glVertex3d(0, 0, 0);
            gl.glVertex3d(0, 5, 0);
            gl.glVertex3d(0, 0, 0);
            gl.glVertex3d(0, 0, 5);
        }
        gl.glEnd();
        gl.glPopMatrix();
    }

    void draw(GL gl, GLU glu) {
        int[] viewport = new int[4];
        double[] mvmatrix = new double[16];
        double[] projmatrix = new double[16];
        double[] wincoord = new double[3];
        gl.glGetIntegerv(gl.GL_VIEWPORT, viewport, 0);
        gl.glGetDoublev(gl.GL_MODELVIEW_MATRIX, mvmatrix, 0);
        gl.glGetDoublev(gl.GL_PROJECTION_MATRIX, projmatrix, 0);
        glu.gluProject(center[0], center[1], center[2],
                mvmatrix, 0, projmatrix, 0, viewport, 0,
                wincoord, 0);
      
        // Viewport-relative, to match the orthographic projection from 0 to the viewport's width
        // and height.
        wincoord[0] -= viewport[0];
        wincoord[1] -= viewport[1];
        x = wincoord[0];
        y = wincoord[1];
 	gl.glMatrixMode(gl.GL_MODELVIEW);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glMatrixMode(gl.GL_PROJECTION);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glOrtho(0, viewport[2], 0, viewport[3], -1, 1);
        gl.glDisable(gl.GL_DEPTH_TEST);

        // The loop runs to segnum inclusive, so the last of its 81 vertices repeats the first.
        int segnum = 80;

        gl.glBegin(gl.GL_LINE_LOOP);
        {
            for (int i = 0; i <= segnum; i++) {
                double rx = Math.cos(2 * Math.PI * i / segnum) * size + wincoord[0];
                double ry = Math.sin(2 * Math.PI * i / segnum) * size + wincoord[1];
                gl.glVertex2d(rx, ry);
            }
        }
        gl.glEnd();

        gl.glBegin(gl.GL_POINTS);
        gl.glVertex2dv(wincoord, 0);
        gl.glEnd();

        gl.glBegin(gl.GL_LINES);

        // Two short strokes at the leftmost point of the circle form the arrowhead.
        gl.glVertex2d(wincoord[0] - size, wincoord[1]);
        gl.glVertex2d(wincoord[0] - size - 3, wincoord[1] + 5);
        gl.glVertex2d(wincoord[0] - size, wincoord[1]);
        gl.glVertex2d(wincoord[0] - size + 5, wincoord[1] + 5);
        gl.glEnd();
        gl.glPopMatrix();
        gl.glMatrixMode(gl.GL_MODELVIEW);
        gl.glPopMatrix();
        gl.glEnable(gl.GL_DEPTH_TEST);
        // The stored x and y go back to window coordinates, after the projection and modelview
        // matrices are popped in that order.
        x += viewport[0];
        y += viewport[1];
    }
}
