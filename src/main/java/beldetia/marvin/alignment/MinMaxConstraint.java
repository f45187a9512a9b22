/*
 * Distance constraint that switches between an expanding potential and a quadratic potential
 * centered on a chosen distance.
 */
package beldetia.marvin.alignment;

class MinMaxConstraint extends MolecularConstraint{

  private QuadraticPotential qp;
  private ExpandingPotential ep;

  public MinMaxConstraint(double weight){
    super();
    double tolerance = 1;
    qp = new QuadraticPotential(weight, tolerance, 0);
    ep = new ExpandingPotential(tolerance);
    // Starts on the expanding potential until setDist0 is given a distance.
    pot = ep;
  }

  public void setDist0(double r0){
    // -1 selects the expanding potential; any other value re-centers the quadratic one, so
    // setDist0(3.2) pulls the atoms toward 3.2.
    if (r0 == -1){
      pot = ep;
    } else {
      qp.setR0(r0);
      pot = qp;
    }
  }
  public boolean isExtend(){
    return getPotentialType() == PotentialType.EXPANDING;
  }
  public String toString(){
      return super.toString() + " isExtend: " + isExtend() + " weight : " + pot.getWeight();
  }
  public void setAtom1(Node node1){
      this.node1 = node1;
  }
  public void setAtom2(Node node2){
      this.node2 = node2;
  }

  public void resetNodes() {
     node1 = null;
     node2 = null;
  }
}
