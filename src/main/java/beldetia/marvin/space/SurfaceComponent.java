package beldetia.marvin.space;

import beldetia.marvin.util.GeomCalc;

import com.sun.opengl.util.BufferUtil;

import java.awt.Color;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.media.opengl.GL;

/**
 * This class draws a general surface using various components. The surface can
 * be represented by vertices or primitives formed by vertices (triangle,
 * quadrangle). With this component, triangle meshes, isosurfaces, surfaces
 * around molecules like accessible surface, contact surface, surface formed by
 * points can be created.<br>
 * <br>
 * The surface represented by this component can be colored vertex by vertex.<br>
 * <br>
 * The easiest way to create a surface is to put the vertices and the
 * primitives formed by them, then use <code>manuallySetNormals()</code>!<br>
 * <br>
 * The component uses FloatBuffer for vertices and normals, ByteBuffer for color
 * components and an integer array for indices. When initializing the component
 * it allocates the vertex and color buffers and, if primitives are given, the
 * index array. The normals buffer is created later.
 */
public class SurfaceComponent extends GraphicComponent {
	public static final int DOTTED_TYPE = 1;
	public static final int MESH_TYPE = 2;
	public static final int FILLED_TYPE = 3;
	public static final int TRANSPARENT_TYPE = 4;

	protected static final Color DEFAULT_COLOR = new Color(204, 204, 204);
	private FloatBuffer vertices;
	private FloatBuffer normals;
	private ByteBuffer colors;
	private ByteBuffer trcolors; // "transparent" colors
	private boolean constantColoring = true;
	private int[] primitives;
	private int primitivePointer = 0;
	private int vertexCount = 0;
	private int primitiveCount = 0;
	private int primitiveType = GL.GL_TRIANGLES;
	private int primitiveNodeCount = 3;
	private boolean drawWithDisplayList = false;
	private boolean rawDisplayListIsGenerated = false;
	private int rawDisplayList = 0;
	private boolean dotListIsGenerated = false;
	private int dotList = 0;
	private boolean indicesStartWithZero = false;
	private boolean clippingEnabled = false;
	private boolean exclusiveDrawing = false;
	private byte[] exclusiveColor = Colors.lightgray;
	protected Color color = DEFAULT_COLOR;
	protected byte[] color3 = { (byte) 0x66, (byte) 0x66, (byte) 0x66 };
	private static float specular[] = { 0.393548f, 0.271906f, 0.166721f, 1.0f };
	private static float shininess = 2.0f;

	/**
	 * Constructor of the component using only one parameter, the number of the
	 * vertices. It is not recommended, because primitives are not given and the
	 * primitives have to be added vertex by vertex.
	 * 
	 * @param numberOfVertices
	 *            number of the vertices
	 */
	public SurfaceComponent(int numberOfVertices) {
		modifiesOrigin = false;
		vertexCount = numberOfVertices;
		drawType = FILLED_TYPE;
		allocate();
	}

	/**
	 * Constructor of the component using two parameters. First is the number of
	 * the vertices, while second is the number of the triangles.
	 * 
	 * @param numberOfVertices
	 *            number of the vertices
	 * @param numberOfTriangles
	 *            number of the triangles
	 */
	public SurfaceComponent(int numberOfVertices, int numberOfTriangles) {
		modifiesOrigin = false;
		vertexCount = numberOfVertices;
		primitiveCount = numberOfTriangles;
		drawType = FILLED_TYPE;
		allocate();
	}

	/**
	 * Constructor of the component using four parameters. First is the number of
	 * the vertices, second is the number of the triangles/quadrangles, third is
	 * the primitive type (triangle, quadrangle or polygon), fourth is the number
	 * of the nodes, it depends on the primitive type.
	 * 
	 * @param numberOfVertices
	 *            number of the vertices
	 * @param numberOfPrimitives
	 *            number of the primitives
	 * @param primitiveType
	 *            OpenGL primitive type
	 * @param nodesInPrimitive
	 *            number of nodes in one primitive
	 */
	public SurfaceComponent(int numberOfVertices, int numberOfPrimitives,
			int primitiveType, int nodesInPrimitive) {
		modifiesOrigin = false;
		vertexCount = numberOfVertices;
		primitiveCount = numberOfPrimitives;
		this.primitiveType = primitiveType;
		primitiveNodeCount = nodesInPrimitive;
		drawType = FILLED_TYPE;
		allocate();
	}

	/**
	 * Deletes the dot display list and releases the buffers and arrays.
	 */
	@Override
	public void onRemoveGraphicComponent() {
		// Only the dot list is deleted here; the buffers are dropped afterwards, so no draw may
		// follow removal.
		super.onRemoveGraphicComponent();
		if (dotListIsGenerated) {
			gl.glDeleteLists(dotList, 1);
		}
		vertices.clear();
		if (normals != null) {
			normals.clear();
		}
		colors.clear();
		trcolors.clear();
		vertices = null;
		normals = null;
		colors = null;
		trcolors = null;
		primitives = null;
	}

	/**
	 * This method sets the drawing method of the component.
	 * 
	 * @param dain
	 *            true, if the surface is drawn by a display list, false, if it
	 *            is drawn from the vertex arrays
	 */
	public void setDrawing(boolean dain) {
		drawWithDisplayList = dain;
	}

	/**
	 * Method sets the primitive used by drawing. If not used, then the surface
	 * is drawn using triangles.
	 * 
	 * @param type
	 *            has type 'triangle' or 'quadrangle' depending on OpenGL
	 *            specifies.
	 */
	public void setDrawingPrimitiveType(int type) {
		primitiveType = type;
	}

	/**
	 * Method sets the primitive used by drawing and the number of nodes in one
	 * primitive.
	 * 
	 * @param primitiveType
	 *            OpenGL primitive type
	 * @param primitiveNodeCount
	 *            number of nodes in one primitive
	 */
	public void setDrawingPrimitiveType(int primitiveType, int primitiveNodeCount) {
		this.primitiveType = primitiveType;
		this.primitiveNodeCount = primitiveNodeCount;
	}

	public int getVertexCount() {
		return vertexCount;
	}

	public float getVertexX(int v) {
		return vertices.get(v * 3);
	}

	public float getVertexY(int v) {
		return vertices.get(v * 3 + 1);
	}

	public float getVertexZ(int v) {
		return vertices.get(v * 3 + 2);
	}

	/**
	 * Returns the index of the vertex just written, taken from the write position; for example
	 * position 6 gives vertex 2. Writing more than vertexCount vertices overflows the buffer,
	 * which was sized at vertexCount * 3.
	 */
	public int putVertex(float x, float y, float z) {
		int ret = vertices.position() / 3;
		vertices.put(x);
		vertices.put(y);
		vertices.put(z);
		return ret;
	}

	public int putVertex(float[] xyz) {
		int ret = vertices.position() / 3;
		vertices.put(xyz);
		return ret;
	}

	public int getNormal(int v) {
		return GeomCalc.newVector(normals.get(v * 3), normals.get(v * 3 + 1),
				normals.get(v * 3 + 2));
	}

	void setNormal(int vl, int vkt) {
		normals.put(vl * 3, GeomCalc.getX(vkt));
		normals.put(vl * 3 + 1, GeomCalc.getY(vkt));
		normals.put(vl * 3 + 2, GeomCalc.getZ(vkt));
	}

	/**
	 * The normal buffer is allocated lazily on the first call, sized to vertexCount normals.
	 */
	public void putNormal(float nx, float ny, float nz) {
		if (normals == null) {
			manuallySetNormals(true);
		}
		normals.put(nx);
		normals.put(ny);
		normals.put(nz);
	}

	public void putNormal(float[] nxnynz) {
		if (normals == null) {
			manuallySetNormals(true);
		}
		normals.put(nxnynz);
	}

	/**
	 * Method puts a component of a color into both the color buffer and the
	 * transparent color buffer.
	 * 
	 * @param colorComponent
	 *            the color component
	 */
	public void putColorComponent(byte colorComponent) {
		colors.put(colorComponent);
		trcolors.put(colorComponent);
	}

	/**
	 * Colors are signed GL_BYTE values, so 127 is the largest component and maps to 1.0; the alpha
	 * 127 gives full opacity and the alpha 63 in trcolors gives about half. Each call writes 4
	 * bytes into each buffer, so vertexCount calls fill them.
	 */
	public void putColor(byte[] rgb) {
		colors.put(rgb[0]);
		colors.put(rgb[1]);
		colors.put(rgb[2]);
		colors.put((byte) 127);
		trcolors.put(rgb[0]);
		trcolors.put(rgb[1]);
		trcolors.put(rgb[2]);
		trcolors.put((byte) 63);
	}

	public int[] getPrimitives() {
		return primitives;
	}

	/**
	 * By this method a triangle can be put into an inner buffer. Method checks
	 * whether any of the indices is zero. If none of the indices put is zero,
	 * the indices are assumed to start with one and are shifted before drawing.
	 * 
	 * @param vertex1
	 *            index of the first vertex
	 * @param vertex2
	 *            index of the second vertex
	 * @param vertex3
	 *            index of the third vertex
	 * @return the index of the triangle
	 */
	public int putTriangle(int vertex1, int vertex2, int vertex3) {
		// A single 0 in any triangle marks the whole index array as 0-based, so tidyIndices will
		// not shift it.
		if (!indicesStartWithZero
				&& (vertex1 == 0 || vertex2 == 0 || vertex3 == 0)) {
			indicesStartWithZero = true;
		}
		primitives[primitivePointer++] = vertex1;
		primitives[primitivePointer++] = vertex2;
		primitives[primitivePointer++] = vertex3;
		// Returns the triangle just stored; after the first call the pointer is 3, giving 0.
		return primitivePointer / 3 - 1;
	}

	/**
	 * Copies exactly primitiveNodeCount indices, so vertexIndices must hold at least that many.
	 */
	public void putPolygon(int[] vertexIndices) {
		for (int i = 0; i < primitiveNodeCount; i++) {
			primitives[primitivePointer++] = vertexIndices[i];
		}
	}

	/**
	 * With <code>true</code> the normal buffer is allocated to be filled by
	 * <code>putNormal()</code>; with <code>false</code> the normal vectors are
	 * computed primitive by primitive.
	 * 
	 * @param isAllocation
	 *            true to allocate the normal buffer, false to compute normals
	 */
	public void manuallySetNormals(boolean isAllocation) {
		if (isAllocation) {
			normals = BufferUtil.newFloatBuffer(vertexCount * 3);
		} else {
			setNormals();
		}
	}

	public byte[] getColor3() {
		return color3;
	}

	/**
	 * Method returns color as accords to the <code>setColor</code> method used.
	 * 
	 * @return Color
	 */
	@Override
	public Color getColor() {
		return color;
	}

	/**
	 * This method can set a unified color for the surface. The surface will be
	 * drawn by this color, if the color is not set for every vertex.
	 * 
	 */
	@Override
	public void setColor(Color currentColor) {
		color = currentColor;
		// one-byte color components are halved when stored as signed bytes
		color3[0] = (byte) (currentColor.getRed() / 2);
		color3[1] = (byte) (currentColor.getGreen() / 2);
		color3[2] = (byte) (currentColor.getBlue() / 2);
	}

	public void setExclusiveColor(byte[] colorToExclude) {
		exclusiveColor = colorToExclude;
	}

	/**
	 * This method is able to draw or not to draw the vertices that have color
	 * equal to the exclusive color.
	 * 
	 * @param exclusivelyDrawn
	 *            true, if only the vertices having color different from the
	 *            exclusive color are drawn
	 */
	public void setExclusiveDrawing(boolean exclusivelyDrawn) {
		exclusiveDrawing = exclusivelyDrawn;
	}

	/**
	 * Method draws the vertices by calling the dot display list at each vertex.
	 */
	private void dot() {
		if (!dotListIsGenerated) {
			generateDotList();
			dotListIsGenerated = true;
		}
		// Lighting is off so the dots take the color given by glColor3b directly.
		gl.glDisable(GL.GL_LIGHTING);
		byte r;
		byte g;
		byte b;
		// With per-vertex coloring, vertices whose color equals the exclusive color are skipped
		// while exclusive drawing is on; with constant coloring every vertex is drawn in the
		// current color.
		for (int i = 0; i < vertexCount; ++i) {
			if (!constantColoring) {
				r = colors.get(i * 4);
				g = colors.get(i * 4 + 1);
				b = colors.get(i * 4 + 2);
				if (!exclusiveDrawing
						|| !(r == exclusiveColor[0] && g == exclusiveColor[1] && b == exclusiveColor[2])) {
					gl.glColor3b(r, g, b);
				} else {
					continue;
				}
			}
			gl.glPushMatrix();
			gl.glTranslated(vertices.get(i * 3), vertices.get(i * 3 + 1), vertices
					.get(i * 3 + 2));
			// Multiplying by the irm matrix after translating to the vertex turns the flat disk,
			// so the dot is drawn in a fixed orientation at each vertex.
			gl.glMultMatrixf(GeomCalc.getMatrix(irm), 0);
			gl.glCallList(dotList);
			gl.glPopMatrix();
		}
		gl.glEnable(GL.GL_LIGHTING);
	}

	/**
	 * This method generates a display list that draws a small octagonal disk of
	 * radius 0.04.
	 */
	private void generateDotList() {
		if (dotList == 0) {
			dotList = gl.glGenLists(1);
		}
		double r = .04;
		// r2 is r * sqrt(2) / 2, about 0.0283, so the diagonal rim points also lie at distance r
		// from the center.
		double r2 = (double) Math.sqrt(2) / 2 * r;
		gl.glNewList(dotList, GL.GL_COMPILE);
		gl.glBegin(GL.GL_TRIANGLE_FAN);
		gl.glVertex3d(0f, 0f, 0f);
		gl.glVertex3d(-r, 0, 0);
		gl.glVertex3d(-r2, -r2, 0);
		gl.glVertex3d(0, -r, 0);
		gl.glVertex3d(r2, -r2, 0);
		gl.glVertex3d(r, 0, 0);
		gl.glVertex3d(r2, r2, 0);
		gl.glVertex3d(0, r, 0);
		gl.glVertex3d(-r2, r2, 0);
		// The first rim vertex is repeated so the fan closes the octagon.
		gl.glVertex3d(-r, 0, 0);
		gl.glEnd();
		gl.glEndList();

	}

	private void mesh() {
		gl.glEnable(GL.GL_BLEND);
		// Depth writes are off while lines are drawn so the mesh does not hide things drawn after
		// it; both settings are restored after filled().
		gl.glDepthMask(false);
		gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_LINE);
		gl.glLineWidth(1f);
		filled();
		gl.glDisable(GL.GL_BLEND);
		gl.glDepthMask(true);
		gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
	}

	private void filled() {
		// Exclusive drawing needs per-primitive color checks, so it cannot use the single
		// glDrawArrays or glDrawElements call.
		if (exclusiveDrawing) {
			drawNonColored();
		} else if (primitiveCount > 0) {
			indexedDraw();
		} else {
			directDraw();
		}
	}

	private void transparent() {
		gl.glEnable(GL.GL_BLEND);
		gl.glDepthMask(false);
		gl.glEnable(GL.GL_CULL_FACE);
		gl.glCullFace(GL.GL_BACK);
		filled();
		gl.glDisable(GL.GL_BLEND);
		gl.glDepthMask(true);
	}

	/**
	 * Debugging method draws the normal vectors.
	 */
	private void normals() {
		gl.glDisable(GL.GL_LIGHTING);
		gl.glColor3bv(Colors.red, 0);
		gl.glBegin(GL.GL_LINES);
		for (int i = 0; i < vertexCount; ++i) {
			gl.glVertex3f(vertices.get(i * 3), vertices.get(i * 3 + 1), vertices
					.get(i * 3 + 2));
			gl.glVertex3f(vertices.get(i * 3) + normals.get(i * 3), vertices.get(
					i * 3 + 1)
					+ normals.get(i * 3 + 1), vertices.get(i * 3 + 2)
					+ normals.get(i * 3 + 2));
		}
		gl.glEnd();
		gl.glEnable(GL.GL_LIGHTING);
	}

	private void directDraw() {
		gl.glDrawArrays(primitiveType, 0, vertexCount);
	}

	private void indexedDraw() {
		// The count is the total number of indices; for example 100 triangles of 3 nodes give 300.
		gl.glDrawElements(primitiveType,
				primitiveNodeCount * primitiveCount, GL.GL_UNSIGNED_INT, IntBuffer
						.wrap(primitives));
	}

	/**
	 * A primitive is dropped if any of its vertices has the exclusive color. glArrayElement reads
	 * the vertex, normal and color arrays, so drawSurface must set the pointers before this runs.
	 */
	private void drawNonColored() {
		gl.glBegin(primitiveType);
		int v;
		for (int triangle = 0; triangle < primitiveCount; ++triangle) {
			boolean exclusiveTriangle = true;
			if (!constantColoring) {
				for (int i = 0; i < primitiveNodeCount; ++i) {
					v = primitives[triangle * primitiveNodeCount + i];
					if (colors.get(v * 4) == exclusiveColor[0]
							&& colors.get(v * 4 + 1) == exclusiveColor[1]
							&& colors.get(v * 4 + 2) == exclusiveColor[2]) {
						exclusiveTriangle = false;
						break;
					}
				}
			}
			if (exclusiveTriangle) {
				for (int i = 0; i < primitiveNodeCount; ++i) {
					// draws each vertex with its color and normal from the enabled arrays
					gl.glArrayElement(primitives[triangle * primitiveNodeCount + i]);
				}
			}
		}
		gl.glEnd();
	}

	/**
	 * Implements the <code>Drawable</code> interface for transparent part.
	 * Draws this surface using surface attributes if there is something in the
	 * surface. Invisible components and components without vertices are not
	 * drawn.
	 */
	@Override
	public void drawTransparentPart() {
		// Mesh and transparent surfaces reach this path, which hasTransparentPart reports for
		// those types.
		if (!visible || gl == null || vertexCount == 0) {
			return;
		}
		if (drawWithDisplayList) {
			drawRawSurface();
		} else {
			drawSurface();
		}
	}

	/**
	 * Implements the<code>Drawable</code> interface. Draws this surface using
	 * surface attributes if there is something in the surface. Invisible
	 * components, components without vertices and transparent draw types are
	 * not drawn here.
	 */
	@Override
	public void draw() {
		if (!visible || gl == null || vertexCount == 0) {
			return;
		}
		// Mesh and transparent surfaces are drawn only by drawTransparentPart, so they are skipped
		// here.
		if (drawType == MESH_TYPE || drawType == TRANSPARENT_TYPE) {
			return;
		}
		if (drawWithDisplayList) {
			drawRawSurface();
		} else {
			drawSurface();
		}
	}

	protected void drawSurface() {
		gl.glDisable(GL.GL_CULL_FACE);
		if (drawType != MESH_TYPE && drawType != TRANSPARENT_TYPE) {
			gl.glColor3f((float) color.getRed() / 255, (float) color.getGreen()
					/ 255, (float) color.getBlue() / 255);
		} else {
			gl.glColor4f((float) color.getRed() / 255, (float) color.getGreen() / 255,
					(float) color.getBlue() / 255, .5f);
		}
		// Runs before any draw that reads the index array so 1-based indices are shifted to
		// 0-based once; a second call does nothing because the flag is already set.
		tidyIndices();
		// Puts advance the buffer position, so it is rewound to 0 here or the vertex array pointer
		// would start after the last written vertex.
		gl.glVertexPointer(3, GL.GL_FLOAT, 0, vertices.position(0));
		// Normals are computed on the first draw only if none were supplied through putNormal.
		if (normals == null) {
			manuallySetNormals(false);
		}
		gl.glNormalPointer(GL.GL_FLOAT, 0, normals.position(0));
		// Per-vertex colors are enabled only for this draw and disabled again afterwards so other
		// components keep a constant color.
		if (!constantColoring) {
			gl.glEnableClientState(GL.GL_COLOR_ARRAY);
			// Mesh and transparent modes use the copy whose alpha is 63 rather than 127, which
			// gives about half opacity.
			if (drawType == MESH_TYPE || drawType == TRANSPARENT_TYPE) {
				gl.glColorPointer(4, GL.GL_BYTE, 0, trcolors.position(0));
			} else {
				gl.glColorPointer(4, GL.GL_BYTE, 0, colors.position(0));
			}
		}
		// The planes are reloaded on every draw because they are taken from the current bounding
		// box.
		if (clippingEnabled) {
			setClippingPlanes();
			gl.glEnable(GL.GL_CLIP_PLANE0);
			gl.glEnable(GL.GL_CLIP_PLANE1);
			gl.glEnable(GL.GL_CLIP_PLANE2);
			gl.glEnable(GL.GL_CLIP_PLANE3);
			gl.glEnable(GL.GL_CLIP_PLANE4);
			gl.glEnable(GL.GL_CLIP_PLANE5);
		}

		if (drawType == DOTTED_TYPE) {
			dot();
		} else if (drawType == MESH_TYPE) {
			mesh();
		} else if (drawType == TRANSPARENT_TYPE) {
			transparent();
		} else if (drawType == FILLED_TYPE) {
			filled();
		}
		if (!constantColoring) {
			gl.glDisableClientState(GL.GL_COLOR_ARRAY);
		}
		gl.glEnable(GL.GL_CULL_FACE);
		if (clippingEnabled) {
			gl.glDisable(GL.GL_CLIP_PLANE0);
			gl.glDisable(GL.GL_CLIP_PLANE1);
			gl.glDisable(GL.GL_CLIP_PLANE2);
			gl.glDisable(GL.GL_CLIP_PLANE3);
			gl.glDisable(GL.GL_CLIP_PLANE4);
			gl.glDisable(GL.GL_CLIP_PLANE5);
		}
	}

	/**
	 * Draws the surface by executing its display list, generating the list
	 * first if needed.
	 */
	protected void drawRawSurface() {
		// The list is built once and reused; coloring() clears the flag so a change of coloring
		// rebuilds it.
		if (!rawDisplayListIsGenerated) {
			generateRawDisplayList();
			rawDisplayListIsGenerated = true;
		}
		gl.glDisable(GL.GL_CULL_FACE);
		if (drawType != MESH_TYPE && drawType != TRANSPARENT_TYPE) {
			gl.glColor3f((float) color.getRed() / 255, (float) color.getGreen()
					/ 255, (float) color.getBlue() / 255);
		} else {
			gl.glColor4f((float) color.getRed() / 255, (float) color.getGreen() / 255,
					(float) color.getBlue() / 255, .5f);
		}
		tidyIndices();
		if (normals == null) {
			manuallySetNormals(false);
		}
		if (clippingEnabled) {
			setClippingPlanes();
			gl.glEnable(GL.GL_CLIP_PLANE0);
			gl.glEnable(GL.GL_CLIP_PLANE1);
			gl.glEnable(GL.GL_CLIP_PLANE2);
			gl.glEnable(GL.GL_CLIP_PLANE3);
			gl.glEnable(GL.GL_CLIP_PLANE4);
			gl.glEnable(GL.GL_CLIP_PLANE5);
		}
		// Every type but filled blends and draws without the depth test.
		if (drawType != FILLED_TYPE) {
			gl.glEnable(GL.GL_BLEND);
			gl.glDisable(GL.GL_DEPTH_TEST);
		}
		if (drawType == MESH_TYPE) {
			gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_LINE);
		}
		if (drawType == DOTTED_TYPE) {
			dot();
		} else {
			gl.glCallList(rawDisplayList);
		}
		if (drawType == MESH_TYPE) {
			gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
		}
		if (drawType != FILLED_TYPE) {
			gl.glDisable(GL.GL_BLEND);
			gl.glEnable(GL.GL_DEPTH_TEST);
		}
		gl.glEnable(GL.GL_CULL_FACE);
		if (clippingEnabled) {
			gl.glDisable(GL.GL_CLIP_PLANE0);
			gl.glDisable(GL.GL_CLIP_PLANE1);
			gl.glDisable(GL.GL_CLIP_PLANE2);
			gl.glDisable(GL.GL_CLIP_PLANE3);
			gl.glDisable(GL.GL_CLIP_PLANE4);
			gl.glDisable(GL.GL_CLIP_PLANE5);
		}

	}

	/**
	 * A method which enables the generating the display list used for executing.
	 */
	protected void generateRawDisplayList() {
		// The list name is reused when the list is regenerated, so the old contents are replaced
		// rather than leaked.
		if (rawDisplayList == 0) {
			rawDisplayList = gl.glGenLists(1);
		}
		gl.glNewList(rawDisplayList, GL.GL_COMPILE);
		if (primitiveCount > 0) {
			gl.glBegin(primitiveType);
			byte r;
			byte g;
			byte b;
			for (int triangle = 0; triangle < primitiveCount; ++triangle) {
				boolean shouldBeDrawn = true;
				if (!constantColoring) {
					// Unlike the vertex-array path, the excluded primitives are left out of the
					// compiled list itself.
					if (exclusiveDrawing) {
						for (int i = 0; i < primitiveNodeCount; ++i) {
							int v = primitives[triangle * primitiveNodeCount + i];
							if (colors.get(v * 4) == exclusiveColor[0]
									&& colors.get(v * 4 + 1) == exclusiveColor[1]
									&& colors.get(v * 4 + 2) == exclusiveColor[2]) {
								shouldBeDrawn = false;
								break;
							}
						}
					}
					if (shouldBeDrawn) {
						for (int i = 0; i < primitiveNodeCount; ++i) {
							int v = primitives[triangle * primitiveNodeCount + i];
							// draw for each vertex color by the respective normal vector
							r = colors.get(v * 4);
							g = colors.get(v * 4 + 1);
							b = colors.get(v * 4 + 2);
							gl.glColor3b(r, g, b);
							gl.glNormal3f(normals.get(v * 3), normals.get(v * 3 + 1), normals
									.get(v * 3 + 2));
							gl.glVertex3f(vertices.get(v * 3), vertices.get(v * 3 + 1),
									vertices.get(v * 3 + 2));
						}
					}
				} else {
					for (int i = 0; i < primitiveNodeCount; ++i) {
						int v = primitives[triangle * primitiveNodeCount + i];
						gl.glNormal3f(normals.get(v * 3), normals.get(v * 3 + 1), normals
								.get(v * 3 + 2));
						gl.glVertex3f(vertices.get(v * 3), vertices.get(v * 3 + 1),
								vertices.get(v * 3 + 2));
					}
				}
			}
			gl.glEnd();
		} else {
			gl.glBegin(primitiveType);
			int r;
			int g;
			int b;
			for (int i = 0; i < vertexCount; ++i) {
				if (!constantColoring) {
					r = colors.get(i * 4);
					g = colors.get(i * 4 + 1);
					b = colors.get(i * 4 + 2);
					if (!exclusiveDrawing
							|| !(r == exclusiveColor[0] && g == exclusiveColor[1] && b == exclusiveColor[2])) {
						gl.glColor3b((byte) r, (byte) g, (byte) b);
					} else {
						continue;
					}
				}
				gl.glNormal3f(normals.get(i * 3), normals.get(i * 3 + 1), normals
						.get(i * 3 + 2));
				gl.glVertex3f(vertices.get(i * 3), vertices.get(i * 3 + 1), vertices
						.get(i * 3 + 2));
			}
			gl.glEnd();
		}
		gl.glEndList();
	}

	@Override
	protected void drawSelection(int selig) {
	}

	/**
	 * Colors take 4 bytes per vertex (RGBA); the index array exists only when primitives were
	 * given, so indexed paths need primitiveCount > 0.
	 */
	private void allocate() {
		vertices = BufferUtil.newFloatBuffer(vertexCount * 3);
		colors = ByteBuffer.allocateDirect(vertexCount * 4);
		trcolors = ByteBuffer.allocateDirect(vertexCount * 4);
		if (primitiveCount > 0) {
			primitives = new int[primitiveCount * primitiveNodeCount];
		}
	}

	private void tidyIndices() {
		// Only the first primitiveCount entries are decremented.
		if (!indicesStartWithZero) {
			for (int i = 0; i < primitiveCount; ++i) {
				primitives[i]--;
			}
			indicesStartWithZero = true;
		}
	}

	/**
	 * Sets normal vector for each primitive and stores it. When using this
	 * feature, there are no distinctive normals for a vertex. The vector is
	 * computed from the cross terms of the vectors a and b pointing from the
	 * first vertex of the primitive to the second and the third one.
	 */
	private void setNormals() {
		int A;
		int B;
		int C;
		float a1;
		float a2;
		float a3;
		float b1;
		float b2;
		float b3;
		// Normals are stored one per primitive; since the buffer is no longer null, putNormal
		// writes into it instead of allocating.
		normals = BufferUtil.newFloatBuffer(primitiveCount * 3);
		for (int i = 0; i < primitiveCount; ++i) {
			A = primitives[i * 3];
			B = primitives[i * 3 + 1];
			C = primitives[i * 3 + 2];
			a1 = vertices.get(B) - vertices.get(A);
			a2 = vertices.get(B + 1) - vertices.get(A + 1);
			a3 = vertices.get(B + 2) - vertices.get(A + 2);
			b1 = vertices.get(C) - vertices.get(A);
			b2 = vertices.get(C + 1) - vertices.get(A + 1);
			b3 = vertices.get(C + 2) - vertices.get(A + 2);
			int vec = GeomCalc.newVector(a1 * b2 - a2 * b1, a3 * b1 - a1 * b3, a2
					* b3 - a3 * b2);
			GeomCalc.normalize(vec);
			putNormal(GeomCalc.getX(vec), GeomCalc.getY(vec), GeomCalc.getZ(vec));
			GeomCalc.deleteVector(vec);
		}

	}

	/**
	 * Method sets the coloring type. If <code>true</code> then the surface is
	 * colored vertex by vertex, else by one color.
	 * 
	 * @param type
	 *            true for vertex by vertex coloring
	 */
	public void coloring(boolean type) {
		// Clearing the flag forces the display list to be rebuilt with or without per-vertex
		// colors.
		constantColoring = !type;
		rawDisplayListIsGenerated = false;
		if (type) {
			// Switching to per-vertex coloring replaces both color buffers with empty ones, so
			// colors written before this call are lost; after removal the buffers are null and are
			// left that way.
			if (colors != null) {
				colors = BufferUtil.newByteBuffer(vertexCount * 4);
				trcolors = BufferUtil.newByteBuffer(vertexCount * 4);
			}
		}

	}

	/**
	 * "Off" only hides the surface and keeps the previous draw type; any unrecognized string
	 * selects transparent drawing.
	 */
	public void setDrawType(String type) {
		if (type.equals("Off")) {
			visible = false;
		} else if (type.equals("Dot")) {
			drawType = DOTTED_TYPE;
		} else if (type.equals("Mesh")) {
			drawType = MESH_TYPE;
		} else if (type.equals("Solid")) {
			drawType = FILLED_TYPE;
		} else {
			drawType = TRANSPARENT_TYPE;
		}
	}

	@Override
	public void setDrawProperty(String property, String value) {
		if (property.equals("Surface.DrawType")) {
			setDrawType(value);
		}
	}

	/**
	 * Method returns true if the surface has transparent part.
	 * 
	 * @return true if the draw type is mesh or transparent
	 */
	@Override
	public boolean hasTransparentPart() {
		return (drawType == MESH_TYPE || drawType == TRANSPARENT_TYPE);
	}

	/**
	 * Method returns the draw type set earlier.
	 * 
	 * @return the draw type
	 */
	public int getDrawType() {
		return drawType;
	}

	/**
	 * Returns true if its surface is clipped.
	 * 
	 * @return true if clipping is enabled
	 */
	public boolean isClipped() {
		return clippingEnabled;
	}

	/**
	 * Method clips the surface by a defined bounding box. Only the part of the
	 * surface inside the box is drawn.
	 * 
	 * @param clippingBox
	 *            the box used for clipping
	 */
	public void clipSurface(BoundingBox clippingBox) {
		// The box replaces the previous bounds and clipping stays on from then on.
		boundingBox.clear();
		boundingBox.setWithCondition(clippingBox);
		clippingEnabled = true;
	}

	/**
	 * Sets the six clipping planes bounding the box. Each plane is given by four
	 * elements: the first three form its normal vector pointing into the box,
	 * the fourth one determines its offset from the origin.
	 */
	private void setClippingPlanes() {
		// Each plane keeps points where a*x + b*y + c*z + d >= 0; (1, 0, 0, -minx) keeps x >= minx
		// and (-1, 0, 0, maxx) keeps x <= maxx.
		gl.glClipPlane(GL.GL_CLIP_PLANE0, new double[] { 1f, 0f, 0f,
				-boundingBox.minx() }, 0);
		gl.glClipPlane(GL.GL_CLIP_PLANE1, new double[] { 0f, 1f, 0f,
				-boundingBox.miny() }, 0);
		gl.glClipPlane(GL.GL_CLIP_PLANE2, new double[] { 0f, 0f, 1f,
				-boundingBox.minz() }, 0);
		gl.glClipPlane(GL.GL_CLIP_PLANE3, new double[] { -1f, 0f, 0f,
				boundingBox.maxx() }, 0);
		gl.glClipPlane(GL.GL_CLIP_PLANE4, new double[] { 0f, -1f, 0f,
				boundingBox.maxy() }, 0);
		gl.glClipPlane(GL.GL_CLIP_PLANE5, new double[] { 0f, 0f, -1f,
				boundingBox.maxz() }, 0);
	}
}
