/*
 * Holds a closed polygon as a list of float[3] vertices and draws it as a translucent filled plane
 * with an outline. Each set method, or a beginSlab, addVertex, endSlab sequence, replaces the
 * vertices. endSlab then works out one normal per fan triangle and the bounding box. Drawing
 * happens only in the transparent pass, and translate, rotate and resize move the vertices in
 * place.
 */
package beldetia.marvin.space;

import beldetia.marvin.util.GeomCalc;

import java.util.ArrayList;

import javax.media.opengl.GL;

/**
 * This component can draw a plane using OpenGL.
 */
public class SlabComponent extends GraphicComponent {
    /**
     * Normal i, computed in setNormals, belongs to the fan triangle formed by vertices 0, i+1 and
     * i+2.
     */
    ArrayList vertices = new ArrayList();    // ArrayList of float[3]
    ArrayList normals = new ArrayList();     // ArrayList of float[3]
    /**
     * Alpha used for the filled plane; the outline is drawn with the component colour.
     */
    float transparency = 0.5f;

    public SlabComponent() {
    }
    public SlabComponent(float[] coords) {
        set(coords);
    }
    public SlabComponent(float[][] points) {
        set(points);
    }
    public SlabComponent(int[] vectorIds) {
        set(vectorIds);
    }


    public void onRemoveGraphicComponent() {
        vertices.clear();
        normals.clear();
    }

    /**
     * Starts a new polygon; after addVertex calls, endSlab must run, or the slab has no normals
     * and a stale box.
     */
    public void beginSlab() {
        vertices.clear();
        normals.clear();
        boundingBox.clear();
    }

    public void endSlab() {
        setNormals();
        setBoundingBox();
    }

    public void addVertex(float x, float y, float z) {
        float[] vertex = new float[3];
        vertex[0] = x;
        vertex[1] = y;
        vertex[2] = z;
        vertices.add(vertex);
    }

    public void set(float[][] points) {
        beginSlab();
        // The caller's arrays are kept as they are, not copied, so translate changes them in
        // place.
        vertices = new ArrayList(points.length);
        for (int i=0; i<points.length; ++i) {
            vertices.add(points[i]);
        }
        endSlab();
    }

    public void set(float[] coords) {
        beginSlab();
        // Reads coordinates in groups of three, so 9 floats give 3 vertices; a length that is not
        // a multiple of 3 throws ArrayIndexOutOfBoundsException.
        for (int i=0; i<coords.length; i+=3) {
            addVertex(coords[i], coords[i+1], coords[i+2]);
        }
        endSlab();
    }

    public void set(int[] vectorIds) {
        beginSlab();
        vertices = new ArrayList(vectorIds.length);
        for (int i=0; i<vectorIds.length; ++i) {
            vertices.add(GeomCalc.getFloatVector(vectorIds[i]));
        }
        endSlab();
    }

    /**
     * n vertices give n-2 normals, each the cross product of the edges from vertex i+1 to vertex
     * i+2 and to vertex 0. Fewer than three vertices give no normals, so drawSlab then draws only
     * the outline.
     */
    private void setNormals() {
        int v1 = GeomCalc.newVector();
        int v2 = GeomCalc.newVector();
        for (int i=0; i<vertices.size()-2; ++i) {
            GeomCalc.setVector(v1, (float[]) vertices.get(i+2));
            GeomCalc.decrease(v1, (float[]) vertices.get(i+1));
            GeomCalc.setVector(v2, (float[]) vertices.get(0));
            GeomCalc.decrease(v2, (float[]) vertices.get(i+1));
            int z = GeomCalc.cross(v1, v2);
            normals.add(GeomCalc.getFloatVector(z));
            GeomCalc.deleteVector(z);
        }
        GeomCalc.deleteVector(v1);
        GeomCalc.deleteVector(v2);
    }

    /**
     * @param transparency transparency value of this slab, between 0 and 1
     */
    public void setTransparency(float transparency) {
        // Values outside 0 to 1 are ignored and the previous transparency is kept.
        if (transparency >= 0.f && transparency <= 1.f) {
            this.transparency = transparency;
        }
    }

    /**
     * draw is empty, so all output comes from drawTransparentPart, which this reports as present
     * whenever the slab is visible.
     */
    public boolean hasTransparentPart() {
        return visible;
    }

    public void draw() {
    }

    public void drawTransparentPart() {
        if (!visible) {
            return;
        }
        drawSlab();
    }

    private void drawSlab() {
        if (vertices == null || vertices.size() == 0) {
            return;
        }
        gl.glEnable(GL.GL_BLEND);
        if (isSelected()) {
            gl.glColor3bv(Colors.selected, 0);
        } else {
            glColor();
        }

        gl.glDisable(GL.GL_LIGHTING);

        // The outline is drawn unlit and repeats the first vertex to close the loop.
        gl.glBegin(GL.GL_LINE_STRIP);
        for (int i=0; i<vertices.size(); ++i) {
            gl.glVertex3fv((float[]) vertices.get(i), 0);
        }
        gl.glVertex3fv((float[]) vertices.get(0), 0);    // close slab
        gl.glEnd();

        gl.glEnable(GL.GL_LIGHTING);

        if (normals == null || normals.size() == 0) {
            return;
        }

        // With culling off, the plane shows from both sides. With depth writes off, geometry drawn
        // later behind the plane still passes the depth test.
        gl.glDisable(GL.GL_CULL_FACE);

        gl.glColor4f((float) color.getRed() / 255f,
                     (float) color.getGreen() / 255f,
                     (float) color.getBlue() / 255f,
                     transparency);

        gl.glDepthMask(false);

        // The fan pivots on vertex 0: with 4 vertices and 2 normals it draws triangles (0,1,2) and
        // (0,2,3), each with its own normal.
        gl.glBegin(GL.GL_TRIANGLE_FAN);
        gl.glNormal3fv((float[]) normals.get(0), 0);
        gl.glVertex3fv((float[]) vertices.get(0), 0);
        gl.glVertex3fv((float[]) vertices.get(1), 0);
        gl.glVertex3fv((float[]) vertices.get(2), 0);

        for (int i=1; i<normals.size(); ++i) {
            gl.glNormal3fv((float[]) normals.get(i), 0);
            gl.glVertex3fv((float[]) vertices.get(i+2), 0);
        }
        gl.glEnd();

        gl.glDepthMask(true);
        gl.glDisable(GL.GL_BLEND);
        gl.glEnable(GL.GL_CULL_FACE);
    }

    private void setBoundingBox() {
        for (int i=0; i<vertices.size(); ++i) {
            float[] vertex = (float[]) vertices.get(i);
            boundingBox.setWithCondition(vertex[0], vertex[1], vertex[2]);
        }
        // This only widens the box; beginSlab clears it first, so old vertices do not count.
        boundingBox.ready();
    }

    /**
     * Every control type is allowed while the slab is active.
     */
    public boolean isControllable(String controlType) {
        return active;
    }

    public void translate(float []delta) {
        for (int i=0; i<vertices.size(); ++i) {
            float[] vertex = (float[]) vertices.get(i);
            for (int j=0; j<3; ++j) {
                vertex[j] += delta[j];
            }
        }
        // The vertices move in place, and the superclass then gets the same delta.
        super.translate(delta);
    }

    public void rotate(float[] axis,
                       float[] center) {
        for (int i=0; i<vertices.size(); ++i) {
            rotate((float[]) vertices.get(i), axis, center);
        }
        // Normals depend on vertex positions, so they are cleared and recomputed after the
        // rotation.
        normals.clear();
        setNormals();
    }

    public void resize(double dx, double dy, double dz) {
        // Only the first non-zero of dx, dy and dz is used, giving ratio = 1 + d/20. For example,
        // dx=2 gives 1.1, which scales each vertex 10% away from the bounding centre, replacing
        // each vertex with a new array.
        float ratio = 1f;
        if (dx != 0.f) {
            ratio += (float) dx / 20f;
        } else if (dy != 0.f) {
            ratio += (float) dy / 20f;
        } else if (dz != 0.) {
            ratio += (float) dz / 20f;
        }

        int v = GeomCalc.newVector();
        for (int i=0; i<vertices.size(); ++i) {
            GeomCalc.setVector(v, (float[]) vertices.get(i));
            GeomCalc.decrease(v, boundingBox.getBoundingCenter());
            GeomCalc.scale(v, ratio);
            GeomCalc.increase(v, boundingBox.getBoundingCenter());
            vertices.set(i, GeomCalc.getFloatVector(v));
        }
        GeomCalc.deleteVector(v);
    }
}
