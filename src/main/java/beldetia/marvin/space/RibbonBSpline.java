/*
 * Evaluates one uniform cubic B-spline segment over four control vectors by forward differencing,
 * keeping all matrices and flags in static fields shared by every caller. bsSetup(nsteps) must run
 * first: it scales the step matrix for nsteps and premultiplies it into the basis matrices. bsLine
 * then loads the control vectors into geom, forms the difference table M = bsmat × geom, and
 * foreDif steps that table, writing one new GeomCalc vector per generated point.
 */
package beldetia.marvin.space;

import beldetia.marvin.util.GeomCalc;

public class RibbonBSpline {

  /**
   * Uniform cubic B-spline basis with the usual 1/6 factors; rows give the t³, t², t and constant
   * coefficients.
   */
  static float[] BSmat = {
    -1f/6,  0.5f, -0.5f,  1f/6,
    0.5f, -1.0f,  0.5f,  0.0f,
    -0.5f,  0.0f,  0.5f,  0.0f,
    1f/6,  2f/3,  1f/6,  0.0f
  };

  static float[] BSmata = {
    -1.000000f,  1.750000f, -0.9166667f,  0.16666667f,
    3.000000f, -4.500000f,  1.500000f,  0.000000f,
    -3.000000f,  3.000000f,  0.000000f,  0.000000f,
    1.000000f,  0.000000f,  0.000000f,  0.000000f
  };

  static float[] BSmatb = {
    -0.250000f,  0.5833333f, -0.5f, 0.16666667f,
    0.750000f, -1.250000f,  0.5f, 0.000000f,
    -0.750000f,  0.250000f,  0.5f, 0.000000f,
    0.250000f,  0.5833333f,  0.16666667f, 0.000000f
  };

  static float[] BSmaty = {
    -0.16666667f, 0.5f, -0.5833333f,  0.250000f,
    0.5f, -1.0f,  0.5f,  0.000000f,
    -0.5f,  0.0f,  0.5f,  0.000000f,
    0.16666667f, 2f/3,  0.16666667f, 0.0f
  };

  static float[] BSmatz = {
    -0.16666667f,  0.9166667f, -1.750000f, 1.000000f,
    0.5f, -1.250000f,  0.750000f, 0.000000f,
    -0.5f, -0.250000f,  0.750000f, 0.000000f,
    0.16666667f, 0.5833333f,  0.250000f, 0.000000f
  };


  /**
   * Once makePrecession divides by powers of nsteps, these rows turn the polynomial coefficients
   * into the third, second and first forward differences and the starting value for step 1/nsteps.
   * E.g. nsteps = 10 gives fprec[0] = 0.006 and fprec[10] = 0.1.
   */
  static float[] Fprec = {
    6.000000f,  0.000000f,  0.000000f,  0.000000f,
    6.000000f,  2.000000f,  0.000000f,  0.000000f,
    1.000000f,  1.000000f,  1.000000f,  0.000000f,
    0.000000f,  0.000000f,  0.000000f,  1.000000f
  };

  /**
   * makeGeom writes only columns 0 to 2, so the homogeneous w column stays 1 for every control
   * point.
   */
  static float[]  geom = { //"Geometry matrix"
    0.000000f,  0.000000f,  0.000000f,  1.000000f,
    0.000000f,  0.000000f,  0.000000f,  1.000000f,
    0.000000f,  0.000000f,  0.000000f,  1.000000f,
    0.000000f,  0.000000f,  0.000000f,  1.000000f,
  };

  static boolean FIRST_POINT;

  static float[] M = {
    0f,  0f,  0f,  0f,
    0f,  0f,  0f,  0f,
    0f,  0f,  0f,  0f,
    0f,  0f,  0f,  0f
  };

  static float[]  bsmat = new float[16],
    bsmata = new float[16],
    bsmatb = new float[16],
    bsmaty = new float[16],
    bsmatz = new float[16],
    fprec = new float[16];


  static void makePrecession (int nsteps) {
    for (int i=0;i<16;i++)
      fprec[i] = Fprec[i];

    fprec[0]/=(nsteps*nsteps*nsteps);
    fprec[4]/=(nsteps*nsteps*nsteps);
    fprec[8]/=(nsteps*nsteps*nsteps);
    fprec[5]/=(nsteps*nsteps);
    fprec[9]/=(nsteps*nsteps);
    fprec[10]/=nsteps;
  }


  static void makeGeom (int[] vectors) {
    for (int i=0;i<4;i++)
      for (int j=0;j<3;j++)
        geom[i*4+j] = GeomCalc.get(vectors[i],j);
  }


  /**
   * Forward differencing; stores the generated points in coords.
   *@return number of points generated
   */
  static int foreDif (int nsteps, int[] coords) {
    // Emits the starting point first when FIRST_POINT is set, then nsteps more, so coords needs
    // nsteps + 1 slots in that case.
    int n = 0;

    if (FIRST_POINT) {
      coords[n] = GeomCalc.newVector(M[3*4+0]/M[3*4+3],
                                     M[3*4+1]/M[3*4+3],
                                     M[3*4+2]/M[3*4+3]);
      n++;
    }

    for (int i=0;i<nsteps;i++) {
      // Rows are updated from row 3 down, so each row adds the previous row's old value before
      // that row is itself advanced.
      for (int j=3;j>0;j--)
        for (int k=0;k<4;k++)
          M[j*4+k]+=M[(j-1)*4+k];

      coords[n] = GeomCalc.newVector(M[3*4+0]/M[3*4+3],
                                     M[3*4+1]/M[3*4+3],
                                     M[3*4+2]/M[3*4+3]);
      n++;
    }
    return n;
  }


  static void bsSetup (int nsteps) {
    makePrecession(nsteps);
    GeomCalc.multMatrix(fprec,BSmat,bsmat);
    GeomCalc.multMatrix(fprec,BSmata,bsmata);
    GeomCalc.multMatrix(fprec,BSmatb,bsmatb);
    GeomCalc.multMatrix(fprec,BSmaty,bsmaty);
    GeomCalc.multMatrix(fprec,BSmatz,bsmatz);
  }


  static void bsLine (int[] vectors,
                      int nsteps,
                      int[] coords) {
    // FIRST_POINT ends up true, so each bsLine call emits nsteps + 1 points including the segment
    // start.
    FIRST_POINT = false;
    FIRST_POINT = true;

    makeGeom(vectors);
    GeomCalc.multMatrix(bsmat,geom,M);
    foreDif(nsteps,coords);
  }
}
