/*
 * Builds sphere geometry for OpenGL, either into shared vertex, normal and triangle buffers or
 * straight through immediate-mode calls. create() fills the buffers: in indexed mode it sweeps
 * latitude bands up from the -y pole, merges repeated points and unrolls the zig-zag of band
 * points into triangles. With directDraw it hands off to createGLUSphere, which lays out a +z fan,
 * middle strips and a -z fan. generateRendererDisplayList replays the buffers into a display list,
 * and its draw ranges depend on getVertexCount matching what create wrote.
 */
package beldetia.marvin.space.render;

import java.nio.IntBuffer;

import javax.media.opengl.GL;

/**
 * <p>Title: Sphere</p>
 * <p>Description: Generate spherical patches for opengl..</p>
 */
public class Sphere extends Renderer {

  /**
   * Per-coordinate distance under which getIndex treats two points as the same vertex, which is
   * how the seam column and the collapsed pole points get merged.
   */
  private static float EPSILON = 0.00001f;

  private float[] center = new float[]{0, 0, 0};
  private double radius = 1;
  private int precision = 20;
  private double TWOPI = 2 * Math.PI;
  private double PID2 = Math.PI / 2;
  /**
   * Number of vertices written through putVertex; getIndex searches only this many entries and
   * returns vertexCount - 1 for a newly added point.
   */
  private int vertexCount = 0;
  /**
   * Only dtheta is read, by createGLFlatSphere; createGLSphere2 and createGLUSphere compute their
   * own local steps.
   */
  private double drho;
  private double dtheta;

  public Sphere(){

    allocate();
    drho = Math.PI / precision;
    dtheta = 2.0 * drho;
  }

  public Sphere(boolean directDraw){
    this.directDraw = directDraw;
    allocate();
    drho = Math.PI / precision;
    dtheta = 2.0 * drho;
  }

  /**
   * precision is assigned before allocate(), so anything allocate reads from getVertexCount or
   * getTriangleCount already sees it; the other constructors keep the default of 20.
   */
  public Sphere(int precision){
    this.precision = precision;
    drho = Math.PI / precision;
    dtheta = 2.0 * drho;
    allocate();
  }

  public Sphere(int precision, boolean directDraw){
    this.directDraw = directDraw;
    this.precision = precision;
    drho = Math.PI / precision;
    dtheta = 2.0 * drho;
    allocate();
  }

  /**
   * Array draws inside a display list read the client arrays while the list is compiled, so both
   * buffers are rewound to position 0 first, and later buffer changes do not alter the list.
   */
  public void generateRendererDisplayList(int index, GL gl) {
    gl.glNewList(index, GL.GL_COMPILE);
    gl.glVertexPointer(3, GL.GL_FLOAT, 0, vertices.position(0));
    gl.glNormalPointer(GL.GL_FLOAT, 0, normals.position(0));
    if (directDraw) {
      // For precision 20, getVertexCount is 380: a fan of 22 vertices, then a strip of 380 - 44 =
      // 336 vertices from index 22, then the last fan of 22 starting at 358.
      gl.glDrawArrays(GL.GL_TRIANGLE_FAN, 0, precision + 2);
      gl.glDrawArrays(GL.GL_TRIANGLE_STRIP,
                      precision + 2,
                      getVertexCount() - (2 * precision + 4));
      gl.glDrawArrays(GL.GL_TRIANGLE_FAN,
                      getVertexCount() - precision - 2,
                      precision + 2);
    }
    else {
      // Sends getTriangleCount() * 3 entries of triangles, three per triangle as putTriangle
      // stored them.
      gl.glDrawElements(getElementType(), getTriangleCount() * 3, GL.GL_UNSIGNED_INT, IntBuffer.wrap(triangles));
    }
    gl.glEndList();
  }


  public void create(){
    if (created)
      return;
    if (directDraw) {
      createGLUSphere();
      return;
    }
    double x1, y1, z1, x2, y2, z2;
    int index;
    // A precision of 4 or less, or a zero radius, leaves the buffers empty and created false.
    if(precision > 4 && radius != 0){
      int j = 0;
      int i = 0;
      // running number of the generated points, the first two only fill the strip window
      int count = 0;
      int[] tmp = new int[3];
      // Band j spans latitude phi1 to phi2 in steps of 2*PI/precision from -PI/2, so for even
      // precision the precision/2 bands reach the top pole; i runs to precision inclusive so the
      // last column repeats theta 0 as 2*PI.
      for (j = 0; j < precision / 2; j++) {
        double phi1 = j * TWOPI / precision - PID2;
        double phi2 = (j + 1) * TWOPI / precision - PID2;

        for (i = 0; i <= precision; i++) { //create primitives
          double theta = i * TWOPI / precision;
          x1 = Math.cos(phi2)*Math.cos(theta);
          y1 = Math.sin(phi2);
          z1 = Math.cos(phi2)*Math.sin(theta);
          // The theta = 2*PI column gets the theta = 0 vertex back from getIndex, and every pole
          // point collapses to one vertex per pole.
          index = getIndex((float)x1, (float)y1, (float)z1,
                           (float) (center[0] + x1 * radius),
                           (float) (center[1] + y1 * radius),
                           (float) (center[2] + z1 * radius));
          // Each point after the first two shifts the window and records one triangle, also across
          // band ends; for precision 20 that is 10 bands × 21 columns × 2 = 420 points and 418
          // triangles, matching getTriangleCount().
          if(count > 1){
            processIndex(tmp, index);
          }
          else{
            tmp[count] = index;
          }
          count++;

          x2 = Math.cos(phi1) * Math.cos(theta);
          y2 = Math.sin(phi1);
          z2 = Math.cos(phi1) * Math.sin(theta);

          index = getIndex((float)x2, (float)y2, (float)z2,
                           (float) (center[0] + x2 * radius),
                           (float) (center[1] + y2 * radius),
                           (float) (center[2] + z2 * radius));
          if(count > 1){
            processIndex(tmp, index);
          }
          else{
            tmp[count] = index;
          }
          count++;
        }
      }
      created = true;
    }
  }

  /**
   * Writes the same band points as create() straight into the normal and vertex buffers, with no
   * merging and no triangles; i stops before precision, so the theta = 2*PI column is not
   * repeated.
   */
  public void createDirectData() {
    double x1, y1, z1, x2, y2, z2, _x1, _y1, _z1, _x2, _y2, _z2;
    if (precision > 4 && radius != 0) {
      int j = 0;
      int i = 0;
      for (j = 0; j < precision / 2; j++) {
        double phi1 = j * TWOPI / precision - PID2;
        double phi2 = (j + 1) * TWOPI / precision - PID2;

        for (i = 0; i < precision; i++) { //create primitives
          double theta = i * TWOPI / precision;
          x1 = Math.cos(phi2) * Math.cos(theta);
          y1 = Math.sin(phi2);
          z1 = Math.cos(phi2) * Math.sin(theta);
          _x1 = (center[0] + x1 * radius);
          _y1 = (center[1] + y1 * radius);
          _z1 = (center[2] + z1 * radius);

          putNormal((float)x1, (float)y1, (float)z1);
          putVertex((float)_x1, (float)_y1, (float)_z1);

          x2 = Math.cos(phi1) * Math.cos(theta);
          y2 = Math.sin(phi1);
          z2 = Math.cos(phi1) * Math.sin(theta);
          _x2 = (center[0] + x2 * radius);
          _y2 = (center[1] + y2 * radius);
          _z2 = (center[2] + z2 * radius);

          putNormal((float)x2, (float)y2, (float)z2);
          putVertex((float)_x2, (float)_y2, (float)_z2);
        }
      }
    }
  }

  /**
   * Shifts the window left, appends index and records the triangle formed by the last three
   * points.
   */
  private void processIndex(int[] tmp, int index){
    tmp[0] = tmp[1];
    tmp[1] = tmp[2];
    tmp[2] = index;
    putTriangle(tmp[0], tmp[1], tmp[2]);
  }

  /**
   * Linear search over every stored vertex, so building time grows with the square of the point
   * count. On a miss it appends the position and the unit direction as normal, keeping both
   * buffers in step. Reads use absolute get, while putVertex advances the position with relative
   * puts.
   */
  private int getIndex(float x1, float y1, float z1, float px, float py, float pz){

    for (int i = 0; i < vertexCount; i++) {
      if(equals(vertices.get(i*3), px) && equals(vertices.get(i*3+1), py) && equals(vertices.get(i*3+2), pz)){
        return i;
      }
    }
    putVertex(px, py, pz);
    putNormal(x1, y1, z1);
    return vertexCount - 1;
  }


  /**
   * Compares with the EPSILON tolerance; a NaN difference never compares equal.
   */
  private boolean equals(float x, float y){
    float d = Math.abs(x - y);
    return (d < EPSILON);

  }
  private void putVertex(float x, float y, float z){
    vertices.put(x);
    vertices.put(y);
    vertices.put(z);
    vertexCount++;
  }
  private void putNormal(float x, float y, float z){
    normals.put(x);
    normals.put(y);
    normals.put(z);

  }
  private void putTriangle(int x, int y, int z) {
    int p = trianglePointer;
    triangles[p++] = x;
    triangles[p++] = y;
    triangles[p++] = z;
    trianglePointer = p;
  }


  /**
   * Immediate-mode form of the create() sweep: a single GL_TRIANGLE_STRIP through all bands in the
   * same upper-then-lower order, so each band continues from the end of the previous one.
   */
  public void createGLSphere(GL gl) {
    double theta, x1, y1, z1, x2, y2, z2;
    int i, j;
    gl.glBegin(GL.GL_TRIANGLE_STRIP);
    if (precision > 4 && radius != 0) {
      for (j = 0; j < precision / 2; j++) {
        double phi1 = j * TWOPI / precision - PID2;
        double phi2 = (j + 1) * TWOPI / precision - PID2;

        for (i = 0; i <= precision; i++) { //create primitives
          theta = i * TWOPI / precision;
          x1 = Math.cos(phi2) * Math.cos(theta);
          y1 = Math.sin(phi2);
          z1 = Math.cos(phi2) * Math.sin(theta);
          double cX = (center[0] + x1 * radius);
          double cY = (center[1] + y1 * radius);
          double cZ = (center[2] + z1 * radius);
          gl.glNormal3d((double) x1, (double) y1, (double) z1);
          gl.glVertex3d(cX, cY, cZ);

          x2 = Math.cos(phi1) * Math.cos(theta);
          y2 = Math.sin(phi1);
          z2 = Math.cos(phi1) * Math.sin(theta);
          cX = (center[0] + x2 * radius);
          cY = (center[1] + y2 * radius);
          cZ = (center[2] + z2 * radius);
          gl.glNormal3d((double) x2, (double) y2, (double) z2);
          gl.glVertex3d(cX, cY, cZ);
        }
      }

      gl.glEnd();

    }
    else{
      gl.glNormal3d(0,0,0);
      gl.glVertex3fv(center, 0);
    }
  }

  /**
   * Draws a sphere around the origin, not center, as one GL_QUAD_STRIP per ring from the +z pole
   * (rho 0) down to rho = PI. The closing column uses theta 0 exactly so the ring meets its start.
   */
  public void createGLSphere2(GL gl) {
    double rho, drho, theta, dtheta, x, y, z;
    int i, j;

    drho = Math.PI / precision;
    dtheta = 2.0 * drho;

    for (i = 0; i < precision; i++) {
      rho = i * drho;
      gl.glBegin(GL.GL_QUAD_STRIP);
      for (j = 0; j <= precision; j++) {

        if (j == precision) {
          theta = 0;
        }
        else {
          theta = j * dtheta;
        }
        x = -Math.sin(theta) * Math.sin(rho);
        y = Math.cos(theta) * Math.sin(rho);
        z = Math.cos(rho);
        gl.glNormal3d(x, y, z);
        gl.glVertex3d(x * radius, y * radius, z * radius);
        x = -Math.sin(theta) * Math.sin(rho + drho);
        y = Math.cos(theta) * Math.sin(rho + drho);
        z = Math.cos(rho + drho);
        gl.glNormal3d(x, y, z);
        gl.glVertex3d(x * radius, y * radius, z * radius);

      }
      gl.glEnd();
    }
  }

  /**
   * Fills the buffers in the order generateRendererDisplayList draws them, with slices =
   * precision/2 rings of drho = 2*PI/precision. For precision 20: the top fan has 1 + 21 = 22
   * vertices, rows j = 1..8 give 8 × 42 = 336, and the bottom fan has 22, for a total of 380 =
   * getVertexCount().
   */
  public void createGLUSphere() {
    int slices = precision/2;
    int stacks = precision;
    double sx,sy,sz, rho, drho, theta, dtheta, x,y,z;
    int i, j;

    drho = Math.PI / slices;
    dtheta = TWOPI / stacks;



    sx = Math.sin(drho);
    sz = Math.cos(drho);
    /* +z end as a triangle fan (oriented so that normals point outward) */
      putNormal(0f, 0, 1);
       putVertex(0, 0, (float) radius);
       for (i = 0; i <= stacks; i++) {
         // Using theta 0 for the last point, rather than stacks * dtheta, makes the first and last
         // ring points coincide exactly.
         theta = (i == stacks) ? 0 : i * dtheta;
         x = -Math.sin(theta) * sx;
         y = Math.cos(theta) * sx;
         double cX = (center[0] + x * radius);
         double cY = (center[1] + y * radius);
         double cZ = (center[2] + sz * radius);
         putNormal((float) x, (float) y, (float)sz);
         putVertex((float)cX, (float)cY, (float)cZ);
       }


       /* intermediate stacks as triangle strips */
       for (j = 1; j < slices - 1; j++) {
         // Row j joins the ring at rho = j*drho to the one at rho + drho; the last row, j = slices
         // - 2, ends at PI - drho, the ring the bottom fan uses.
         rho = j * drho;
         sz = Math.cos(rho);
         sx = Math.sin(rho);
         sy = sx;
         for (i = 0; i <= stacks; i++) {
           theta = (i == stacks) ? 0 : i * dtheta;
           x = -Math.sin(theta) * sx;
           y = Math.cos(theta) * sy;
           double nx, ny, nz;
           double cX = (center[0] + x * radius);
           double cY = (center[1] + y * radius);
           double cZ = (center[2] + sz * radius);
           putNormal((float) x, (float) y, (float)sz);
           putVertex((float)cX, (float)cY, (float)cZ);
           nx = -Math.sin(theta) * Math.sin(rho + drho);
           ny = Math.cos(theta) * Math.sin(rho + drho);
           nz = Math.cos(rho + drho);
           cX = (center[0] + nx * radius);
           cY = (center[1] + ny * radius);
           cZ = (center[2] + nz * radius);
           putNormal((float) nx, (float) ny, (float) nz);
           putVertex((float) cX, (float) cY, (float) cZ);
         }
       }

       /* -z end as a triangle fan */
       putNormal(0, 0, -1);
       putVertex(0, 0, (float) -radius);
       rho = Math.PI - drho;
       // Walks the ring backwards so that, seen from -z, the fan winds the same way the top fan
       // does seen from +z.
       for (i = stacks; i >= 0; i--) {
         theta = (i == stacks) ? 0 : i * dtheta;
         x = -Math.sin(theta) * Math.sin(rho);
         y = Math.cos(theta) * Math.sin(rho);
         z = Math.cos(rho);
         double nx = x, ny = y, nz = z;
         double cX = (center[0] + x * radius);
         double cY = (center[1] + y * radius);
         double cZ = (center[2] + z * radius);
         putNormal((float) nx, (float) ny, (float) nz);
         putVertex((float) cX, (float) cY, (float) cZ);
       }
     }

  /**
   * Draws a cone, not a sphere: apex at (0, 0, radius), base a circle of that radius in the z = 0
   * plane around the origin, with side normals given a fixed z component of 0.5.
   */
  public void createGLFlatSphere(GL gl){
    double r = radius;

    gl.glBegin(GL.GL_TRIANGLE_FAN);

    double z = 0;
    double theta = 0;
    double nx, ny, x, y;
    gl.glNormal3d(0, 0, 1);
    gl.glVertex3d(0, 0, r);
    for(int i = 0; i <= precision; i++){
      if(i == precision){
        theta = 0;
      }
      else{
        theta = i * dtheta;
      }
      nx = Math.cos(theta);
      ny = Math.sin(theta);
      x = nx * r;
      y = ny * r;
      gl.glNormal3d(nx, ny, 0.5);
      gl.glVertex3d(x, y, z);
    }
    gl.glEnd();
  }

  /**
   * directDraw: 2 fans of precision + 2 vertices plus (precision/2 - 2) strips of 2(precision + 1)
   * vertices, which simplifies to precision*(precision - 1). Indexed: precision/2 + 1 rings of
   * precision distinct points, less precision - 1 for each pole ring that collapses to one point;
   * for 20 that gives 220 - 38 = 182.
   */
  public int getVertexCount(){
    if(directDraw){
      return precision * ( precision - 1);
    }
   return (precision/2 + 1) * precision - 2 * (precision - 1);
  }

  /**
   * Counts one triangle per band point after the first two: precision/2 bands × (precision + 1)
   * columns × 2 points, minus 2, for even precision.
   */
  public int getTriangleCount(){
    return precision * (precision + 1) - 2;
  }

  public int getElementType(){
    return GL.GL_TRIANGLE_STRIP;
  }

  public double getRadius() {
    return radius;
  }

  public void setRadius(double radius) {
    this.radius = radius;
  }

  public float[] getCenter() {
    return center;
  }
  public void setCenter(float[] center){
    this.center = center;
  }
  public void setCenter(float x, float y, float z){
    this.center[0] = x;
    this.center[1] = y;
    this.center[2] = z;
  }
  public int getPrecision() {
    return precision;
  }

  /**
   * Recomputes the angle steps but leaves the buffers and the created flag as they are.
   */
  public void setPrecision(int precision) {
    this.precision = precision;
    drho = Math.PI / this.precision;
    dtheta = 2.0 * drho;

  }


}
