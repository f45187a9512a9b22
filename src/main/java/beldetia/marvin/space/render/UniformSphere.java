/*
 * Approximates a sphere by splitting each of an octahedron's eight faces into four, maxlevel - 1
 * times, and writing every triangle as three unshared vertices, with the positions also used as
 * normals. create(true) sets the triangle and vertex counts before allocate() and then fills the
 * buffers. center, radius and the axis vectors are static, so all instances share them, and the
 * octahedron faces refer to those same axis arrays.
 */
package beldetia.marvin.space.render;

import javax.media.opengl.GL;

import beldetia.marvin.util.GeomCalc;

public class UniformSphere extends Renderer {
  /**
   * Static, so setRadius or setCenter on one instance changes the value every instance sees.
   */
  private static float[] center = new float[]{0, 0, 0};
  private static float radius = 1;
  private static float[] XPLUS = new float[]{1, 0, 0};
  private static float[] XMIN = new float[]{-1, 0, 0};
  private static float[] YPLUS = new float[]{0, 1, 0};
  private static float[] YMIN = new float[]{0,-1, 0};
  private static float[] ZPLUS = new float[]{0, 0, 1};
  private static float[] ZMIN = new float[]{0, 0,-1};

  /**
   * Each face holds references to the axis arrays, not copies, so rescaling an axis array moves
   * every face that uses it.
   */
  private static final float[][][] octahedron = {
      {XPLUS,  YPLUS,  ZPLUS},
      {YPLUS,  XMIN,   ZPLUS},
      {XMIN,   YMIN,   ZPLUS},
      {YMIN,   XPLUS,  ZPLUS},
      {XPLUS,  ZMIN,   YPLUS},
      {YPLUS,  ZMIN,   XMIN},
      {XMIN,   ZMIN,   YMIN},
      {YMIN,   ZMIN,   XPLUS}};

  private static final int DEFAULT_VERTEX_COUNT = 6;
  private static final int DEFAULT_TRIANGLE_COUNT = 8;
  private int vertexCount = DEFAULT_VERTEX_COUNT;
  private int triangleCount = DEFAULT_TRIANGLE_COUNT;
  private int maxlevel = 4;


  public UniformSphere() {
  }
  public UniformSphere(int level) {
    this.maxlevel = level;
  }
  public void create(boolean directDraw) {
    if (directDraw) {
      this.directDraw = true;
      // 8 × 4^(maxlevel - 1) triangles; for the default maxlevel of 4 that is 512 triangles and,
      // at three vertices each, 1536 vertices.
      triangleCount = (int) (DEFAULT_TRIANGLE_COUNT * Math.pow(4, maxlevel - 1));
      vertexCount = 3 * triangleCount;
      allocate();
      subdivideToDirectData();
    }
    else {
      this.directDraw = false;
      triangleCount = (int) (DEFAULT_TRIANGLE_COUNT * Math.pow(4, maxlevel - 1));
      allocate();
      subdivide();
    }
  }

  public int getVertexCount() {
    return vertexCount;
  }
  public int getTriangleCount() {
    return triangleCount;
  }
  public int getElementType() {
    return GL.GL_TRIANGLES;
  }

  public double getRadius() {
    return radius;
  }

  public void setRadius(float radius) {
    this.radius = radius;
  }

  public float[] getCenter() {
    return center;
  }

  public void setCenter(float[] center) {
    this.center = center;
  }

  public void setCenter(float x, float y, float z) {
    this.center[0] = x;
    this.center[1] = y;
    this.center[2] = z;
  }

  public int getPrecision() {
    return maxlevel;
  }

  public void setPrecision(int maxlevel) {
    this.maxlevel = maxlevel;
  }


  private void subdivideToDirectData() {
      float[][][] tmp = new float[octahedron.length][3][3];
      // Copies only the outer references, so the rows of tmp are the octahedron faces themselves.
      System.arraycopy(octahedron, 0, tmp, 0, octahedron.length);
      // Writing radius into the shared axis arrays scales the starting octahedron to the sphere
      // before any subdivision.
      XPLUS[0] = radius;
      XMIN[0] = -radius;
      YPLUS[1] = radius;
      YMIN[1] = -radius;
      ZPLUS[2] = radius;
      ZMIN[2] = -radius;

      float[][][] tmp2 = null;
      int p1;
      int p2;
      int p3;

      // each level splits every triangle into four by its edge midpoints, pushed out to the sphere
      for (int j = 1; j < maxlevel; j++) {
        tmp2 = new float[tmp.length * 4][3][3];
        float[][] tmp1;
        for (int i = 0; i < tmp.length; i++) {
          tmp1 = tmp[i];
          // half, normalize and scale operate on int handles, and getFloatVector gives each child
          // its own float array. The children are corner 0 with its two adjacent midpoints, corner
          // 2 likewise, the middle triangle of the three midpoints, and corner 1 with its
          // midpoints.
          p1 = GeomCalc.half(tmp1[0], tmp1[1]);
          p2 = GeomCalc.half(tmp1[1], tmp1[2]);
          p3 = GeomCalc.half(tmp1[0], tmp1[2]);

          GeomCalc.normalize(p1);
          GeomCalc.normalize(p2);
          GeomCalc.normalize(p3);

          GeomCalc.scale(p1, radius);
          GeomCalc.scale(p2, radius);
          GeomCalc.scale(p3, radius);
          float[][] ft = tmp2[i * 4];
          ft[0] = tmp1[0];
          ft[1] = GeomCalc.getFloatVector(p1);
          ft[2] = GeomCalc.getFloatVector(p3);

          ft = tmp2[i * 4 + 1];
          ft[0] = GeomCalc.getFloatVector(p2);
          ft[1] = tmp1[2];
          ft[2] = GeomCalc.getFloatVector(p3);

          ft = tmp2[i * 4 + 2];
          ft[0] = GeomCalc.getFloatVector(p1);
          ft[1] = GeomCalc.getFloatVector(p2);
          ft[2] = GeomCalc.getFloatVector(p3);

          ft = tmp2[i * 4 + 3];
          ft[0] = GeomCalc.getFloatVector(p1);
          ft[1] = tmp1[1];
          ft[2] = GeomCalc.getFloatVector(p2);
          GeomCalc.deleteVector(p1);
          GeomCalc.deleteVector(p2);
          GeomCalc.deleteVector(p3);

        }
        // The next level works on this list, which is four times larger.
        tmp = new float[tmp2.length][3][3];
        System.arraycopy(tmp2, 0, tmp, 0, tmp2.length);
      }

      // Each triangle writes its three 3-float corners in order, and the normals receive the same
      // positions, so their length is radius.
      for (int i = 0; i < tmp.length; i++) {
        vertices.put(tmp[i][0]);
        vertices.put(tmp[i][1]);
        vertices.put(tmp[i][2]);
        normals.put(tmp[i][0]);
        normals.put(tmp[i][1]);
        normals.put(tmp[i][2]);
      }
  }


  private void subdivide() {

  }
}
