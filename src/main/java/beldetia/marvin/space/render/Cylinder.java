/*
 * Builds a triangle-strip mesh of a cylinder or truncated cone along z from 0 to height, with the
 * radius changing linearly from baseRadius to topRadius over the stacks. create() fills the vertex
 * and normal buffers once. The shape parameters must be set before create(), since later setter
 * calls do not rebuild the buffers.
 */
package beldetia.marvin.space.render;

import javax.media.opengl.GL;

public class Cylinder extends Renderer {

	private double baseRadius = 1;

	private double topRadius = 1;

	private double height = 1;

	private int slices = 8;

	private int stacks = 1;

	private int vertexCount = 0;

	public Cylinder() {
		super();
	}

	public Cylinder(double radius, double height, int slices, int stacks) {
		super();
		baseRadius = radius;
		topRadius = radius;
		this.height = height;
		this.slices = slices;
		this.stacks = stacks;
	}

	public Cylinder(double baseRadius, double topRadius, double height, int slices) {
		super();
		this.baseRadius = baseRadius;
		this.topRadius = topRadius;
		this.height = height;
		this.slices = slices;
	}

	public void draw(GL gl, byte[] color1, byte[] color2) {
		gl.glVertexPointer(3, GL.GL_FLOAT, 0, vertices.position(0));
		gl.glNormalPointer(GL.GL_FLOAT, 0, normals.position(0));
		gl.glBegin(getElementType());
		for (int i = 0; i < getVertexCount(); ++i) {
			// True for even i: i = 3 compares 1.5 with 1, so odd vertices, the upper ring of each
			// pair, get color2.
			if (i / 2. == i / 2) {
				gl.glColor3bv(color1, 0);
			} else {
				gl.glColor3bv(color2, 0);
			}
			gl.glArrayElement(i);
		}
		gl.glEnd();
	}

	public void create() {
		if (created) {
			return;
		}
		// Forces direct drawing before allocate(), so no triangle index array is allocated.
		directDraw = true;
		allocate();
		final double ai = 2 * Math.PI / slices;
		final double dr = (topRadius - baseRadius) / stacks;
		final double dz = height / stacks;
		// This z component tilts each side normal for a tapering side: a cylinder gets 0, and a
		// cone of radius 1 and height 1 gets 1.
		final double len = (float) ((baseRadius - topRadius) / height);
		double z0 = 0;
		double z = z0;
		double r0 = baseRadius;
		double r = r0;
		for (int j = 0; j < stacks; ++j) {
			for (int i = 0; i <= slices; ++i) {
				double x, y;
				// The last column repeats angle 0 (sin 0 = 0, cos 0 = 1) to close the strip.
				if (i == slices) {
					x = 0.;
					y = 1.;
				} else {
					x = Math.sin(i * ai);
					y = Math.cos(i * ai);
				}

				putNormal((float) x, (float) y, (float) len);
				putVertex((float) (x * r), (float) (y * r), (float) (z));

				putNormal((float) x, (float) y, (float) len);
				putVertex((float) (x * (r + dr)), (float) (y * (r + dr)), (float) (z + dz));
			}
			r += dr;
			z += dz;
		}
		created = true;
	}

	private void putVertex(float x, float y, float z) {
		vertices.put(x);
		vertices.put(y);
		vertices.put(z);
		vertexCount++;
	}

	private void putNormal(float x, float y, float z) {
		normals.put(x);
		normals.put(y);
		normals.put(z);
	}

	@Override
	public int getVertexCount() {
		// There are two vertices per column and slices + 1 columns per stack, so 8 slices and 1
		// stack give 18.
		return 2 * stacks * (slices + 1);
	}

	@Override
	public int getTriangleCount() {
		return 2 * stacks * slices;
	}

	public double getHeight() {
		return height;
	}

	public void setHeight(double height) {
		this.height = height;
	}

	public double getRadius() {
		return baseRadius;
	}

	public void setRadius(double radius) {
		baseRadius = radius;
		topRadius = radius;
	}

	@Override
	public int getElementType() {
		return GL.GL_TRIANGLE_STRIP;
	}
}
