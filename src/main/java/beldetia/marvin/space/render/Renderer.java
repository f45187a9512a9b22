/*
 * Base for meshes held in direct float buffers of three floats per vertex, which subclasses fill
 * and which are recorded into an OpenGL display list. The static spheres and cylinders instances
 * are shared through the class.
 */
package beldetia.marvin.space.render;

import com.sun.opengl.util.BufferUtil;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.media.opengl.GL;

public abstract class Renderer {

	public static Spheres spheres = new Spheres();

	public static Cylinders cylinders = new Cylinders();

	protected FloatBuffer vertices;

	protected FloatBuffer normals;

	protected int[] triangles;

	protected int trianglePointer = 0;

	public boolean directDraw = true;

	protected boolean created = false;

	protected Renderer() {
	}

	@Override
	protected void finalize() throws Throwable {
		vertices.clear();
		normals.clear();
		vertices = null;
		normals = null;
		triangles = null;
	}

	protected void allocate() {
		vertices = BufferUtil.newFloatBuffer(getVertexCount() * 3);
		normals = BufferUtil.newFloatBuffer(getVertexCount() * 3);
		// An index array of three entries per triangle exists only for indexed drawing.
		if (!directDraw) {
			triangles = new int[getTriangleCount() * 3];
		}
	}

	public FloatBuffer getVertices() {
		return vertices;
	}

	public FloatBuffer getNormals() {
		return normals;
	}

	public int[] getTriangles() {
		return triangles;
	}

	public abstract int getVertexCount();

	public abstract int getTriangleCount();

	public abstract int getElementType();

	public void generateRendererDisplayList(int dl, GL gl) {
		gl.glNewList(dl, GL.GL_COMPILE);
		// position(0) rewinds the buffers, which the put calls that filled them left at their end.
		gl.glVertexPointer(3, GL.GL_FLOAT, 0, vertices.position(0));
		gl.glNormalPointer(GL.GL_FLOAT, 0, normals.position(0));
		if (directDraw) {
			gl.glDrawArrays(getElementType(), 0, getVertexCount());
		} else {
			// The indexed path reads getTriangleCount() * 3 indices; for example, 4 triangles read
			// 12.
			gl.glDrawElements(getElementType(), getTriangleCount() * 3, GL.GL_UNSIGNED_INT, IntBuffer.wrap(triangles));
		}
		gl.glEndList();
	}
}
