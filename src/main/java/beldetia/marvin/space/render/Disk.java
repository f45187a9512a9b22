/*
 * Flat disk in the z = 0 plane, built as slices triangles that each join two neighbouring rim
 * points to the centre, with all normals along +z or -z.
 */
package beldetia.marvin.space.render;

import javax.media.opengl.GL;

public class Disk extends Renderer {

	private double radius = 1.;

	private int slices = 8;

	private boolean upwards = true;

	public Disk() {
		super();
		// Buffers are sized from slices in allocate(), so the fields must be set first; the field
		// initialisers give the default of 8 slices, or 24 vertices.
		allocate();
	}

	public Disk(double radius, int slices, boolean upwards) {
		super();
		this.radius = radius;
		this.slices = slices;
		this.upwards = upwards;
		allocate();
	}

	public void create() {
		if (created) {
			return;
		}
		double ai = 2 * Math.PI / slices;
		for (int i = 0; i < slices; ++i) {
			double angle = i * ai;
			vertices.put((float) (radius * Math.sin(angle)));
			vertices.put((float) (radius * Math.cos(angle)));
			vertices.put((float) 0);

			vertices.put((float) (radius * Math.sin(angle + ai)));
			vertices.put((float) (radius * Math.cos(angle + ai)));
			vertices.put((float) 0);

			vertices.put((float) 0);
			vertices.put((float) 0);
			vertices.put((float) 0);
		}

		// upwards picks the normal sign: true gives (0, 0, 1) for every vertex.
		int axis = upwards ? 1 : -1;
		for (int i = 0; i < getVertexCount(); ++i) {
			normals.put(0f);
			normals.put(0f);
			normals.put(axis);
		}
		created = true;
	}

	@Override
	public int getTriangleCount() {
		return slices;
	}

	@Override
	public int getVertexCount() {
		return slices * 3;
	}

	@Override
	public int getElementType() {
		return GL.GL_TRIANGLES;
	}
}
