/*
 * Constraint limited to two real atoms of the same molecule; isMatch recomputes the distance and
 * asks the potential whether it is within tolerance.
 */
package beldetia.marvin.alignment;

class MolecularConstraint extends Constraint implements Matchable{

  MolecularConstraint(){
    super(null, null, null);
  }
  MolecularConstraint(Node node1, Node node2, PotentialFunction pot){
    super(node1, node2, pot);

    // Null nodes skip these checks, which lets endpoints be assigned after construction.
    if ((node1 != null) && (node2 != null) &&
        (node1.getMolID() != node2.getMolID())) {
      throw new UnsupportedOperationException();
    }

    if ((node1 != null) && (!node1.isRealAtom())) {
      throw new UnsupportedOperationException();
    }
    if ((node2 != null) && (!node2.isRealAtom())) {
      throw new UnsupportedOperationException();
    }
  }
  public int getMolID() {
    // Needs node1 to be set, otherwise this call fails.
    return node1.getMolID();
  }

  public boolean isMatch(){
    calcDist();
    return pot.isOk(dist);
  }
}
