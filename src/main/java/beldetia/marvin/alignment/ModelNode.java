/*
 * Simple node that also carries a potential function, passing -1 as the last superclass argument.
 */
package beldetia.marvin.alignment;

/**
 * This object contain model information
 *
 */
class ModelNode extends NodeSimple {
  private PotentialFunction pot;

  public ModelNode(int n, int molID, double[] crd, PotentialFunction pot, int atomType) {
    super(n, molID, crd, atomType, -1);
    this.pot = pot;
  }

  public PotentialFunction getPot() {
    return pot;
  }
}
