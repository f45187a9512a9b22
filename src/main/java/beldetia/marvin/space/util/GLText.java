/*
 * Draws text with GLUT fonts in an OpenGL context. It covers bitmap strings at a raster position,
 * stroke-font labels placed in the scene under a matrix from GeomCalc.getMatrix, and
 * screen-aligned boxed labels with optional background and border. Points are passed as int
 * handles resolved by GeomCalc.getX/getY/getZ. The screen-label paths project the point with
 * gluProject into textPosWindow, shift it into viewport-local coordinates and draw under a
 * temporary orthographic projection. textPosWindow is shared state that each label call
 * overwrites, and colour, font, scale and border settings persist across calls until changed.
 */
package beldetia.marvin.space.util;

import beldetia.marvin.util.GeomCalc;
import beldetia.util.StringUtil;

import com.sun.opengl.util.GLUT;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

public class GLText {
    /**
     * These three constants are only consulted by getBitmapHeight, which maps them to 10, 12 and
     * 18 pixels; any other font value falls back to 18.
     */
    public static final int SMALL_CHARS = 6;        //10 pixel
    public static final int MED_CHARS = 7;          //12 pixel
    public static final int LARGE_CHARS = 8;        //18 pixel
    
    private GL gl;
    private GLU glu;
    
    private GLUT glut = new GLUT();
    private int font = GLUT.BITMAP_HELVETICA_18; 

    /**
     * Colours are signed RGBA bytes for glColor*bv, where 127 maps to 1.0, so the defaults are
     * full white text and border on an opaque black background; the setters below change RGB and
     * alpha separately.
     */
    private byte[] foreground = {(byte)127, (byte)127, (byte)127, (byte)127};
    private byte[] background = {(byte)0, (byte)0, (byte)0, (byte)127};
    private byte[] border = {(byte)127, (byte)127, (byte)127, (byte)127};
    /**
     * Only x and y are adjusted after projection; index 2 keeps the projected depth and is not
     * read by the drawing methods.
     */
    private double[] textPosWindow = new double[3];
    private float borderWidth = 1;
    private float textLineWidth = 2;
    private float scale = 1;
    private boolean drawBorder = true;
    private boolean drawBackground = true;
    /**
     * Size of the last box from the private drawLabelRelatively, read through getLastWidth and
     * getLastHeight.
     */
    private int width;
    private int height;

    public GLText(GL gl, GLU glu) {
        this.gl = gl;
        this.glu = glu;
    }
    public double[] getTextPosition() {
        return textPosWindow;
    }
    public double getTextPositionX() {
        return textPosWindow[0];
    }
    public double getTextPositionY() {
        return textPosWindow[1];
    }
    /**
     * Uses glColor3bv, so foreground alpha is ignored here, unlike printString2D; the raster
     * position goes through the active modelview and projection.
     */
    public void printString(int pt, String text) {
        float x,y,z;
        gl.glColor3bv(foreground, 0);
        x = GeomCalc.getX(pt);
        y = GeomCalc.getY(pt);
        z = GeomCalc.getZ(pt);
        gl.glRasterPos3d(x, y, z);
        glut.glutBitmapString(font, text);
    }
    /**
     * Coordinates go through the current matrices, so the screen-label callers set up an
     * orthographic projection first for x and y to mean pixels.
     */
    public void printString2D(double x, double y, String text) {
        gl.glColor4bv(foreground, 0);
        gl.glRasterPos2d(x, y);
        glut.glutBitmapString(font, text);
    }

    /**
     * Moves to the point, applies the matrix stored under mxInd, steps 0.3 along each axis, then
     * scales by scale/100 so stroke-font units become small scene units: scale 1 gives 0.01 per
     * unit. The box behind the text is textLength + 2 wide and textHeight + 3 high in those units.
     */
    public void drawLabel3D(int pt, String text, int mxInd) {
        float x,y,z;
        x = GeomCalc.getX(pt);
        y = GeomCalc.getY(pt);
        z = GeomCalc.getZ(pt);
        int textLength = glut.glutStrokeLength(GLUT.STROKE_ROMAN, text);
        int textHeight = 17 + 102;

        gl.glPushMatrix();
        gl.glTranslated(x, y, z);
        gl.glMultMatrixf(GeomCalc.getMatrix(mxInd), 0);
        gl.glTranslated(0.3f, 0.3f, 0.3f);
        gl.glScalef(scale / 100, scale / 100, scale / 100);
        if(drawBackground) {
            gl.glColor4bv(background, 0);
            gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
            gl.glBegin(GL.GL_QUADS);
            gl.glNormal3f(0, 0, 1);
            gl.glVertex3f(0, 0, 0);
            gl.glVertex3f(textLength + 2, 0, 0);
            gl.glVertex3f(textLength + 2, textHeight + 3, 0);
            gl.glVertex3f(0, textHeight + 3, 0);
            gl.glEnd();
        }
        if(drawBorder) {
            gl.glLineWidth(borderWidth);
            gl.glColor4bv(border, 0);
            // The border is the same quad drawn in line mode; fill mode is restored after the
            // matrix pop at the end.
            gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_LINE);
            gl.glBegin(GL.GL_QUADS);
            gl.glNormal3f(0, 0, 1);
            gl.glVertex3f(0, 0, 0);
            gl.glVertex3f(textLength + 2, 0, 0);
            gl.glVertex3f(textLength + 2, textHeight + 3, 0);
            gl.glVertex3f(0, textHeight + 3, 0);
            gl.glEnd();
        }
        gl.glColor3bv(foreground, 0);
        gl.glLineWidth(textLineWidth);;
        // Offsets the text inside the box before the stroke string is drawn.
        gl.glTranslated(1,3,1);
        textLength = glut.glutStrokeLength(GLUT.STROKE_ROMAN, text);
        gl.glScalef((float) textLength / (float) textLength, (float) textLength / (float) textLength,(float) textLength / (float) textLength);
        glut.glutStrokeString(GLUT.STROKE_ROMAN, text);
        
        gl.glPopMatrix();
        gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
    }
    /**
     * Uses the caller's viewport and matrices instead of reading them from GL, so the point can be
     * placed against matrices other than the current ones.
     */
    public void drawLabel(int mode, int selectX, int selectY, int pt, String text, int[] vp, double[] mm, double[] pm) {
        countTextPosWindow(pt, vp, mm, pm);
        drawLabel(mode, selectX, selectY, text, vp);
    }
    /**
     * Reads the viewport and the current modelview and projection from GL before projecting, so it
     * must run while the matrices that placed the point are still current.
     */
    public void drawLabel(int mode, int selectX, int selectY, int pt, String text) {
        int[] vp = new int[4];
        gl.glGetIntegerv(GL.GL_VIEWPORT, vp, 0);
        countTextPosWindow(pt, vp);
        drawLabel(mode, selectX, selectY, text, vp);
    }
    /**
     * gluProject returns window coordinates that include the viewport origin, while the ortho
     * below spans 0..width, 0..height; subtracting vp[0] and vp[1] makes them viewport-local, e.g.
     * vp = {100, 50, 800, 600} turns projected x 300 into 200.
     */
    private void drawLabel(int mode, int selectX, int selectY, String text, int[] vp) {
        textPosWindow[0] -= (double) vp[0];
        textPosWindow[1] -= (double) vp[1];
        
        int x1, y1, x2, y2;
        x1 = (int) textPosWindow[0];
        y1 = (int) textPosWindow[1];
        x2 = x1 + getBitmapLength(font, text);
        y2 = y1 + getBitmapHeight(font);

        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glMatrixMode(GL.GL_PROJECTION);
        gl.glPushMatrix();
        gl.glLoadIdentity();                  //set identity to orthogonal projection matrix
        gl.glDisable(GL.GL_LIGHTING);
        gl.glDisable(GL.GL_DEPTH_TEST);
        
        // In selection mode the pick matrix is multiplied in before the ortho, limiting drawing to
        // a 5 by 5 pixel region around selectX, selectY so only a label under that spot records a
        // hit.
        if(mode == GL.GL_SELECT) glu.gluPickMatrix(selectX, selectY, 5.0, 5.0, vp, 0);
        gl.glOrtho(0.0, vp[2], 0.0, vp[3], -1.0, 1.0);

        if(drawBackground) {
            gl.glColor4bv(background, 0);
            // The box extends 2 pixels beyond the text on every side.
            gl.glRectd(x1 - 2, y1 - 2, x2 + 2, y2 + 2);
        }
        if(drawBorder) {
            gl.glLineWidth(borderWidth);
            gl.glColor4bv(border, 0);
            gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_LINE);
            gl.glRectd(x1 - 2, y1 - 2, x2 + 2, y2 + 2);
            gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
        }
            
        printString2D(x1, y1, text);

        // Projection is still the current matrix mode, so it is popped first, then modelview;
        // lighting and depth test are re-enabled unconditionally, whatever they were before.
        gl.glPopMatrix();
        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glPopMatrix();
        gl.glEnable(GL.GL_DEPTH_TEST);
        gl.glEnable(GL.GL_LIGHTING);
    }
    /**
     * Projects the point, makes it viewport-local, and always draws a connector line to the offset
     * label.
     */
    public void drawLabelRelatively(int mode, int selectX, int selectY, int pt, 
        String text, int plusX, int plusY) {
        int[] vp = new int[4];
        gl.glGetIntegerv(GL.GL_VIEWPORT, vp, 0);
        countTextPosWindow(pt, vp);
        textPosWindow[0] -= (double) vp[0];
        textPosWindow[1] -= (double) vp[1];
        drawLabelRelatively(mode, selectX, selectY, text, plusX, plusY, true);
    }
    public void drawLabelRelatively(int mode, int selectX, int selectY, int pt, String text,
                                    int plusX, int plusY, boolean drawLine) {
        int[] vp = new int[4];
        gl.glGetIntegerv(GL.GL_VIEWPORT, vp, 0);
        countTextPosWindow(pt, vp);
        textPosWindow[0] -= (double) vp[0];
        textPosWindow[1] -= (double) vp[1];
        drawLabelRelatively(mode, selectX, selectY, text, plusX, plusY, drawLine);
    }

    /**
     * Takes a window-pixel pick position and flips pickY by subtracting it from the viewport
     * height, since GL window y grows upward. The viewport origin is not subtracted, and no
     * connector line is drawn.
     */
    public void drawLabelRelatively(int mode, int selectX, int selectY, int pickX, 
        int pickY, String text, int plusX, int plusY) {
        int[] vp = new int[4];
        gl.glGetIntegerv(GL.GL_VIEWPORT, vp, 0);
        textPosWindow[0] = pickX;
        textPosWindow[1] = vp[3] - pickY;
        drawLabelRelatively(mode, selectX, selectY, text, plusX, plusY, false);
    }
    public void drawLabelRelatively(int mode, int selectX, int selectY, int pickX, 
        int pickY, String text, int plusX, int plusY, boolean drawLine) {
        int[] vp = new int[4];
        gl.glGetIntegerv(GL.GL_VIEWPORT, vp, 0);
        textPosWindow[0] = pickX;
        textPosWindow[1] = vp[3] - pickY;
        drawLabelRelatively(mode, selectX, selectY, text, plusX, plusY, drawLine);
    }

    /**
     * 
     * @param mode ha selection, akkor GL_SELECT
     * @param selectX selectionhoz
     * @param selectY selectionhoz
     * @param text a kirajzolandó szöveg
     * @param plusX textposition tol ennyivel
     * @param plusY textposition tol ennyivel
     * @param drawLine vonal a textposition és a felirat között
     */
    private void drawLabelRelatively(int mode, int selectX, int selectY, String text,
                                     int plusX, int plusY, boolean drawLine) {
        int[] vp = new int[4];
        gl.glGetIntegerv(GL.GL_VIEWPORT, vp, 0);

        //a felirat bal alulra kerul az egérrel kijelölt helyhez
        int x1, y1, x2, y2;
        // The label's lower-left corner sits plusX, plusY away from the anchor in textPosWindow.
        x1 = (int) textPosWindow[0] + plusX;
        y1 = (int) textPosWindow[1] + plusY;
        String[] lines = StringUtil.split(text, "\n");
        int textHeight = getBitmapHeight(font);
        int textLength = getWidth(lines);
        x2 = x1 + textLength;       //right
        y2 = y1 + textHeight * lines.length;    //top;
        
        // Recorded before clamping; clamping shifts the box without resizing it, so these equal
        // the widest line and the total line height.
        width = x2 - x1;
        height = y2 - y1;
        // Shifts the box back inside the viewport: with vp[2] = 800, x1 = 750 and a 100-pixel
        // text, x2 = 850 becomes 800 and x1 becomes 700. The left check runs second, so a label
        // wider than the viewport starts at x1 = 0 and overflows to the right; y follows the same
        // pattern.
        if(x2 > vp[2]) {
            //ha te kilognál, akkor oldd baloldali helyre
            x1 = x1 - (x2 - vp[2]);
            x2 = vp[2];
        }
        if(x1 < 0) {
            x2 = x2 - x1;   //textLength változatlan
            x1 = 0;
        }
        if(y2 > vp[3]) {
            y1 = y1 - (y2 - vp[3]);
            y2 = vp[3];
        }
        if(y1 < 0) {
            y2 = y2 - y1;
            y1 = 0;
        }
        gl.glDisable(GL.GL_LIGHTING);
        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glMatrixMode(GL.GL_PROJECTION);
        gl.glPushMatrix();
        gl.glLoadIdentity();                  //set identity to orthogonal projection matrix
        gl.glDisable(GL.GL_DEPTH_TEST);

        if(mode == GL.GL_SELECT) glu.gluPickMatrix(selectX, selectY, 5.0, 5.0, vp, 0);
        gl.glOrtho(0.0, vp[2], 0.0, vp[3], -1.0, 1.0);

        gl.glColor3bv(foreground, 0);
        gl.glLineWidth(1);              //1 pixel zwischenlinie
        // The connector runs from the moved corner to the unmoved anchor, so it must be drawn
        // before textPosWindow is overwritten below; blending is on only for this line.
        if(drawLine) {
            gl.glEnable(GL.GL_BLEND);
            gl.glBegin(GL.GL_LINES);
                gl.glVertex2d(x1, y1);
                gl.glVertex2d((int) textPosWindow[0],
                              (int) textPosWindow[1]);
            gl.glEnd();
            gl.glDisable(GL.GL_BLEND);
        }
        // From here on, getTextPosition reports the label's lower-left corner rather than the
        // projected point.
        textPosWindow[0] = x1;
        textPosWindow[1] = y1;
            
        if(drawBackground) {
            gl.glColor4bv(background, 0);
            gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
            gl.glRectd(x1 - 2, y1 - 2, x2 + 2, y2 + 2);
        }
        if(drawBorder) {
            gl.glLineWidth(borderWidth);
            gl.glColor4bv(border, 0);
            gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_LINE);
            gl.glRectd(x1 - 2, y1 - 2, x2 + 2, y2 + 2);
        }
        if(lines.length == 1) printString2D(x1, y1, text);
        else {
            for(int i=0;i<lines.length;i++) {
                printString2D(x1, y1 + (lines.length - 1 - i) * textHeight, lines[i]);
            }
        }
        gl.glPopMatrix();
        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glPopMatrix();
        // Border drawing leaves line mode on, so fill mode is reset here after both matrices are
        // popped.
        gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
        gl.glEnable(GL.GL_DEPTH_TEST);
        gl.glEnable(GL.GL_LIGHTING);
    }
    private void countTextPosWindow(int pt, int[] vp) {
        double[] mm = new double[16];
        double[] pm = new double[16];
        gl.glGetDoublev(GL.GL_MODELVIEW_MATRIX, mm, 0);
        gl.glGetDoublev(GL.GL_PROJECTION_MATRIX, pm, 0);
        glu.gluProject(GeomCalc.getX(pt), 
                       GeomCalc.getY(pt), 
                       GeomCalc.getZ(pt), 
                       mm, 0, pm, 0, vp, 0, textPosWindow, 0);
    }
    private void countTextPosWindow(int pt, int[] vp, double[] mm, double[] pm) {
        glu.gluProject(GeomCalc.getX(pt), 
                       GeomCalc.getY(pt), 
                       GeomCalc.getZ(pt), 
                       mm, 0, pm, 0, vp, 0, textPosWindow, 0);
    }
    /**
     * Uses an ortho sized by the given width and height instead of the viewport, so x1, y1 are
     * pixels in that space. It neither projects a point nor changes textPosWindow, width or
     * height. Background and border use glColor3bv, so their alpha is ignored here.
     */
    public void drawLabel2D(int x1, int y1, int width, int height, String text) {
        String[] lines = StringUtil.split(text, "\n");
        gl.glDisable(GL.GL_LIGHTING);
        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glMatrixMode(GL.GL_PROJECTION);
        gl.glPushMatrix();
        gl.glLoadIdentity();                  //set identity to orthogonal projection matrix
        gl.glDisable(GL.GL_DEPTH_TEST);

        gl.glOrtho(0.0, width, 0.0, height, -1.0, 1.0);

        int x2, y2;
        int textHeight = getBitmapHeight(font);
        x2 = x1 + getWidth(lines);             //right
        y2 = y1 + textHeight * lines.length;    //top;
        if(drawBackground) {
            gl.glColor3bv(background, 0);
            gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
            gl.glRectd(x1 - 2, y1 - 2, x2 + 2, y2 + 2);
        }
        if(drawBorder) {
            gl.glLineWidth(borderWidth);
            gl.glColor3bv(border, 0);
            gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_LINE);
            gl.glRectd(x1 - 2, y1 - 2, x2 + 2, y2 + 2);
        }
        if(lines.length == 1) printString2D(x1, y1, text);
        else {
            for(int i=0;i<lines.length;i++) {
                printString2D(x1, y1 + (lines.length - 1 - i) * textHeight, lines[i]);
            }
        }
        
        gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);

        gl.glPopMatrix();
        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glPopMatrix();
        gl.glEnable(GL.GL_DEPTH_TEST);
        gl.glEnable(GL.GL_LIGHTING);        
    }
    /**
     * Widest line in pixels for the current font; 0 for an empty array.
     */
    private int getWidth(String[] lines) {
        int w = 0;
        for(int i=0;i<lines.length;i++) {
            int length = getBitmapLength(font, lines[i]);
            if(length > w) w = length;
        }
        return w;
    }
    public void setFont(int font) {
        this.font = font;
    }
    public void setScale(float scale) {
        this.scale = scale;
    }
    public void setBorderDrawing(boolean drawBorder) {
        this.drawBorder = drawBorder;
    }
    /**
     * Copies only the RGB entries, so the array needs at least three elements; alpha stays as set
     * by setForegroundTransparency.
     */
    public void setForegroundColor(byte[] color) {
        foreground[0] = color[0];
        foreground[1] = color[1];
        foreground[2] = color[2];
    }
    /**
     * null turns the background off; any non-null colour turns it back on and replaces RGB.
     */
    public void setBackgroundColor(byte[] color) {
        if(color == null) drawBackground = false;
        else {
            drawBackground = true;
            background[0] = color[0];
            background[1] = color[1];
            background[2] = color[2];
        }
    }
    /**
     * Works like setBackgroundColor for the border; setBorderDrawing toggles the border without
     * changing its colour.
     */
    public void setBorderColor(byte[] color) {
        if(color == null) drawBorder = false;
        else {
            drawBorder = true;
            border[0] = color[0];
            border[1] = color[1];
            border[2] = color[2];
        }
    }
    public void setForegroundTransparency(byte tp) {
        foreground[3] = tp;
    }
    public void setBackgroundTransparency(byte tp) {
        background[3] = tp;
    }
    public void setBorderTransparency(byte tp) {
        border[3] = tp;
    }
    public void setBorderWidth(float width) {
        borderWidth = width;
    }
    /**
     * Measures with the given font, not the font field.
     */
    public int getBitmapLength(int font, String text) {
        return glut.glutBitmapLength(font, text);
    }
    public int getBitmapHeight(int font) {
        switch(font) {
            case SMALL_CHARS : return 10;
            case MED_CHARS : return 12;
            case LARGE_CHARS : return 18;
        }
        return 18;
    }

    public int getLastWidth() {
        return width;
    }
    public int getLastHeight() {
        return height;
    }
}
