/*
 * Gaussian that is also a Node and belongs to a molecule through molID. It adds a centering flag,
 * a squared-distance helper and a blur switch that widens or sharpens the function by the fixed
 * factor BLUR.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;

/**
 * A 3D Gaussian function and other molecular gemometric object
 *
 */
abstract class MolecularGaussian extends Gaussian implements Node {

  public static final double BLUR = 10;

  int molID;
  private boolean centeringMember = false;

  public MolecularGaussian(int molID, double a, double p, double[] crd) {
    super(a, p, crd);
    this.molID = molID;
  }

  public MolecularGaussian(int molID) {
    this.molID = molID;
  }

  abstract public int getMemberCount();

  abstract public double getTypeScale(int type, NodeColor nc);

  /**
   * Squared distance between this Gaussian's center and the other node's coordinates.
   */
  public double getDistSQ(Node node) {
    return MolGeom.getDistSq(crd, node.getCrd());
  }

  public int getMolID() {
    return molID;
  }

  public void setMolID(int molID) {
    this.molID = molID;
  }

  public void setCenteringMember(boolean milti) {
    centeringMember = milti;
  }

  public boolean isCenteringMembers(){
    return centeringMember;
  }
  abstract public boolean equalsForDisabling(Node node);

  /**
   * true divides both p and a by BLUR (10) and false multiplies them back, so calls must come in
   * pairs to restore the Gaussian; p = 2 becomes 0.2, then 2 again.
   */
  public void bigAndSoft(boolean big) {
    if (big) {
      p /= BLUR;
      a /= BLUR;
    } else {
      p *= BLUR;
      a *= BLUR;
    }
  }
}
