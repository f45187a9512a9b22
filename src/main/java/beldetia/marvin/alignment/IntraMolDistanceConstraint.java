/*
 * Holds a distance constraint between two atoms of one molecule, identified by sequence numbers
 * p1ID and p2ID. The nodes start unset, are bound later through tryToMap, and are cleared by
 * reset. Energy and derivative come from the parent constraint unless the ring flag is set, in
 * which case both are zero.
 */
package beldetia.marvin.alignment;

import java.text.DecimalFormat;

class IntraMolDistanceConstraint extends MolecularConstraint implements Mappable {
  private int p1ID;
  private int p2ID;

  boolean disabledByRing = false;

  public IntraMolDistanceConstraint(int p1ID, int p2ID, PotentialFunction pot) {
    // Nodes are null here, so the parent's molecule and real-atom checks are skipped until
    // tryToMap binds them.
    super(null, null, pot);
    this.p1ID = p1ID;
    this.p2ID = p2ID;
  }
  public int getP1ID() {
     return p1ID;
   }
  public int getP2ID() {
     return p2ID;
   }
  public String toString(){
      DecimalFormat dc = new DecimalFormat("0.000");
      return super.toString() + " Tolerance: " + getTolerance() + " Disabled:" + disabledByRing;
  }
  public double getMSDComponent(){
    // Stays 0 for any other potential type, so the component is then the squared distance itself.
    double r0 = 0;
    if (pot instanceof QuadraticPotential){
      r0 = ((QuadraticPotential)pot).getR0();
    }
    if (pot instanceof InternalBowlPotential){
      r0 = ((InternalBowlPotential)pot).getDist0();
    }
    // Refreshes dist from the current node positions before it is used.
    calcDist();
    double tmp = (dist - r0);
    return tmp * tmp;
  }
  public boolean couldFind(int s1ID, int s2ID) {
    // Matches in either order, so (3, 7) and (7, 3) both find the constraint for atoms 3 and 7.
    return ((s1ID == p1ID) && (s2ID == p2ID))
        || ((s2ID == p1ID) && (s1ID == p2ID));
  }

  public boolean tryToMap(Node node, int seq) throws AlignmentException {
    // Non-atom nodes are refused before either endpoint is assigned.
    if (!node.isRealAtom()) {
      throw new AlignmentException("Map real atoms only.");
    }
    // If p1ID equals p2ID, only node1 is ever bound.
    if (seq == p1ID) {
      node1 = node;
      // The molecule check runs only once both ends are bound, so the first mapped node is never
      // refused on molecule grounds.
      if ((node2 != null) && (node2.getMolID() != node1.getMolID()))
        throw new AlignmentException("MolId of the two endponints " +
            "of the intermolecular distace must be equal");
      return true;
    } else if (seq == p2ID) {
      node2 = node;
      if ((node1 != null) && (node2.getMolID() != node1.getMolID()))
        throw new AlignmentException("MolId of the two endponints " +
            "of the intermolecular distace must be equal");
      return true;
    } else {
      return false;
    }
  }

  public double getTolerance() {
    return pot.getTolerance();
  }
  
  public double getEnergy(){
    if (disabledByRing){
      return 0;
    }
    return super.getEnergy();
  }
  public double derivateDividedByDist() {
    if (disabledByRing){
      return 0;
    }
    return super.derivateDividedByDist();
  }
  public void setDisabledByRing(boolean disabledByRing) {
    this.disabledByRing = disabledByRing;
  }
  public boolean isDisabledByRing() {
    return disabledByRing;
  }
  public void reset() {
    node1 = null;
    node2 = null;
    update();
  }
}
