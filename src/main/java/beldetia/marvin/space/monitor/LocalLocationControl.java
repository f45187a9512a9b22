/*
 * Moves the monitored component with mouse drags and draws a screen-space crosshair with
 * arrowheads over its control center. Each control call builds a translation from the drag and
 * applies it to the component. It then has the monitor refresh, so the monitor must be a
 * PositionMonitor. draw projects the center to window coordinates, stores them in x and y, and
 * draws in a pixel-aligned orthographic projection before restoring both matrices.
 */
package beldetia.marvin.space.monitor;

import beldetia.marvin.space.Colors;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

/**
* handles the graphic interactions for local location control
*/

public class LocalLocationControl extends Control {
    /**
     * Scene units per drag unit, so a drag of 10 moves the component by 0.5.
     */
    private float controlMeasure = 0.05f;

    public LocalLocationControl(Monitor monitor) {
        this.monitor = monitor;
    }

    public byte[] getColor() {
        return Colors.orange;
    }

    /**
     * A vertical drag moves along scene x and a horizontal drag along scene y, so x = 10 and y =
     * -4 give (-0.2, 0.5, 0).
     */
    public void control(int x, int y) {
        float[] vector = new float[3];
        vector[0] = y * controlMeasure;
        vector[1] = x * controlMeasure;
        component.translate(vector);
        ((PositionMonitor) monitor).refresh();
    }

    /**
     * The one-axis drag moves along scene z only.
     */
    public void control(int y) {
        float[] vector = new float[3];
        vector[2] = y * controlMeasure;
        component.translate(vector);
        ((PositionMonitor) monitor).refresh();
    }

    /**
     * Three 5-unit lines in light orange from the center along the model axes.
     */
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
       
        // Makes the point viewport-relative to match the orthographic projection, which spans 0 to
        // the viewport's width and height.
        wincoord[0] -= viewport[0];
        wincoord[1] -= viewport[1];
        x = wincoord[0];
        y = wincoord[1];
 	// Both matrices are pushed and reset; the pops run in reverse, projection first while it is
 	// the current mode, then modelview.
 	gl.glMatrixMode(gl.GL_MODELVIEW);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glMatrixMode(gl.GL_PROJECTION);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glOrtho(0, viewport[2], 0, viewport[3], -1, 1);
        // The depth test is off so the scene cannot hide the overlay; it is turned back on at the
        // end whatever its earlier state.
        gl.glDisable(gl.GL_DEPTH_TEST);
        // The arms are drawn 5 pixels longer than size, and the field is restored right after.
        size += 5;
        gl.glBegin(gl.GL_LINES);
        {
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
        }
        gl.glEnd();
        size -= 5;
        gl.glBegin(gl.GL_POINTS);
        {
            gl.glVertex2dv(wincoord, 0);
        }
        gl.glEnd();
        gl.glPopMatrix();
        gl.glMatrixMode(gl.GL_MODELVIEW);
        gl.glPopMatrix();
        gl.glEnable(gl.GL_DEPTH_TEST);
        // The stored x and y go back to window coordinates.
        x += viewport[0];
        y += viewport[1];
    }
}
