package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;

import java.io.Serializable;
import java.text.DecimalFormat;

/**
 * A function p·exp(-a·r²), where r is the distance from crd.
 */
class Gaussian implements Serializable {

  /** Position vector [Ang]. */
  double[] crd;

  /** Pre-exponential factor. */
  double p;

  /** Exponent. */
  double a;



  /**
   *  Creates a Gaussian function.
   *
   *  @param p The pre-exponential constant.
   *  @param a The exponent.
   *  @param crd The position vector.
   */
  public Gaussian(double p, double a, double[] crd) {
    // The array is kept, not copied, so later changes to it move this Gaussian.
    this.crd = crd;
    this.p = p;
    this.a = a;
  }


  /**
   *  Default constructor creates an object with a void position vector.
   */
  Gaussian(){
    // p and a stay zero until set is called.
    crd = new double[3];
  }


  /**
   *  Returns the exponent.
   *
   *  @return Exponent.
   */
  public double getA() {
    return a;
  }


  /**
   *  Returns the pre-exponential factor.
   *
   *  @return Pre-exponential factor.
   */
  public double getP(){
    return p;
  }


  /**
   *  Calculates the value of the Gaussian function at a distance squared
   *  from the center of the Gaussian.
   *
   *  @param distSq Distance from the center of the Gaussian in square [Ang^2].
   *  @return The value of the function.
   */
  public double getValue( double distSq ){
    // Uses the approximate exp below, so values are not exact.
    return p*exp(-a*distSq);
  }


  /**
   *  Gives the Gaussian function value at a given point in the space.
   *
   *  @param pt A point in the 3D space given by its Cartesian coordinates.
   *  @return The Gaussian function value
   */
  public double getValue(double[] pt){
    return getValue(MolGeom.getDistSq(crd, pt) );
  }


  /**
   *  Gives the integral of the Gaussian function in the 3D space.
   *
   *  @return A scalar value
   */
  public double integral(){
    // Computes p·(π/a)^(3/2); a = π and p = 2 give 2. a must be positive.
    double piPerA = Math.PI / a;
    return p * Math.sqrt(piPerA*piPerA*piPerA);
  }


  /**
   *  Calculates the product of two Gaussians as a new Gaussian function.
   *  The product Gaussian is not returned but stored in parameter
   *  <tt>productG</tt>.
   *
   *  @param g1 The first original Gaussian.
   *  @param g2 The second original Gaussian.
   *  @param productG The product of <tt>g1</tt> and <tt>g2</tt>
   *         (already allocated parameter)
   *  @param distSq distance in square between <tt>g1</tt> and <tt>g2</tt>
   */
  static void productOf(Gaussian g1, Gaussian g2, Gaussian productG, double distSq ){
    //(a1+a2)*((a1*x1+a2*x2)/(a1+a2)-x)^2 + a1*a2/(a1+a2)*distSq
    double newA = g1.getA()+g2.getA();
    // Exact Math.exp here. Example: a1 = 1 at x = 0 and a2 = 3 at x = 4 give newA = 4, center x =
    // 3 and factor exp(-0.75·16) = exp(-12).
    double newP = g1.getP()*g2.getP()*Math.exp(-g1.getA()*g2.getA()*distSq/newA);
    productG.set( (g1.getA()*g1.getCrd()[0]+g2.getA()*g2.getCrd()[0])/newA,
                  (g1.getA()*g1.getCrd()[1]+g2.getA()*g2.getCrd()[1])/newA,
                  (g1.getA()*g1.getCrd()[2]+g2.getA()*g2.getCrd()[2])/newA,
                  newA, newP );
  }


  /**
   *  Calculates the product of two Gaussians and returns
   *  the distance in square between them.
   */
  static double productOf(Gaussian g1, Gaussian g2, Gaussian productG ){
    double distSq = g1.getDistSQ( g2 );
    productOf( g1, g2, productG, distSq );
    return distSq;
  }

  /**
   * Overwrites crd in place, so anyone holding this array sees the new center.
   */
  void set(double x, double y, double z, double a, double p){
    crd[0] = x;
    crd[1] = y;
    crd[2] = z;
    this.a = a;
    this.p = p;
  }


  public String toString(){
    DecimalFormat df = new DecimalFormat("0.0");
    return " p: " + p + " a: " + a;
  }


  public double[] getCrd() {
    // Returns the internal array itself.
    return crd;
  }


  /**
   *  Returns the square of the distance between the centers
   *  of the two Gaussians.
   */
  public double getDistSQ( Gaussian g ) {
    return MolGeom.getDistSq(crd, g.getCrd());
  }

  /**
   * Fast approximate exp function used in the performance critical parts of Gaussians.
   * Only the upper 32 bits of the IEEE 754 representation are calculated.
   */
  public static double exp( double val ){
    // After the shift only the high 32 bits of the double are set; the low 32 bits are always
    // zero, so the result is coarse.
    final long tmp = (long)(1512775 * val + 1072632447);
    return Double.longBitsToDouble( tmp << 32 );
  }

}
