package beldetia.marvin.alignment;

import java.util.BitSet;

/**
 * product of two gaussian functions
 * the difference between this and mulltimered gaussian
 * is that the integral function could be evaluated,
 * This object is used in e.g. bigaussian
 *
 */
class MolecularGaussianProduct extends MolecularGaussian implements Interaction{


  MolecularGaussian node1;
  MolecularGaussian node2;


// Members and the sing member method implements multimered gaussians


  private int memberIndex = 0;




  /**
   * Shared scratch set, so equalsForDisabling is not reentrant across threads.
   */
  static BitSet tmp = new BitSet();

  BitSet members;
  double signedIntegral = 0;
  double derivateDivDist = 0;
  double dist;

  /**
   * Member set is the union of atoms from both factors; null when both cover the same single atom.
   */
  public static MolecularGaussianProduct create(MolecularGaussian n1, MolecularGaussian n2){
    if (n1.getMolID() != n2.getMolID()){
        throw new UnsupportedOperationException();
    }
    BitSet members = new BitSet();
    if (n1 instanceof AtomicGaussian){
        members.set(n1.getFirstAtomSeq(), true);
    } else {
        // Anything not atomic is assumed to be a product, otherwise the cast fails.
        members.or(((MolecularGaussianProduct)n1).members);
    }

    if (n2 instanceof AtomicGaussian){
        members.set(n2.getFirstAtomSeq(), true);
    } else {
        members.or(((MolecularGaussianProduct)n2).members);
    }
    if (members.cardinality() == 1) return null;

    return new MolecularGaussianProduct(n1, n2, members);

  }
  MolecularGaussianProduct(MolecularGaussian node1, MolecularGaussian node2, BitSet members) {
    super(node1.getMolID());
    this.node1 = node1;
    this.node2 = node2;
    this.members = members;
    update();
  }

  @Override
  public double getDistSQ() {
    return node1.getDistSQ((Gaussian) node2);
  }

  /**
   * Inclusion-exclusion style sign: an even total member count of the factors gives -1.
   */
  public double sign() {
    double sign = 1;
    if ((node1.getMemberCount() + node2.getMemberCount()) % 2 == 0) {
      sign = -1;
    }
    return sign;
  }
  /**
   * updates
   */
  public final void update(){
    // productOf sets this Gaussian's parameters and returns the squared distance between factors.
    dist = Math.sqrt(productOf(node1, node2, this));  //valós távolság!

    double sign = sign();

    double tmp = Math.PI / a;
    double deriva = Math.sqrt(tmp * tmp * tmp);
    // Uses the a and p just set by productOf, so it must follow that call.
    derivateDivDist = -2 * (node1.a * node2.a / a) * p * deriva * sign * mmsign;

    signedIntegral = super.integral() * sign * mmsign;
  }

  public int getMemberCount(){
    return members.cardinality();
  }

  int[] possibleTypes;
  double[] typeScales;

  public void setPossibleTypes(int[] types){
    possibleTypes = types;
  }
  public void setTypeScales(double[] scales){
    typeScales = scales;
  }

  public void printTypes(NodeColor nc){
    for (int i = 0; i < typeScales.length; i++ ){
        System.err.println(nc.typeLabel(possibleTypes[i]) + " " + typeScales[i]);
    }
  }
  public double getTypeScale(int type, NodeColor nc) {
    for (int i = 0; i < possibleTypes.length; i++ ){
      if (nc.isSameType(type, possibleTypes[i])){
        return typeScales[i];
      }
    }
    throw new UnsupportedOperationException("type scale error");
  }
  public String toString() {
    String ret = "MolecularGaussianProduct MolID: " + molID;
    if (members != null) {
      ret += " members: " + members.toString();
    }
    return ret;
  }

// if they contain the same members

  public boolean equals(Node g){
    if (!(g instanceof MolecularGaussianProduct)) {
      return false;
    }
    if (g.getMolID() != molID) {
      return false;
    }
    return ((MolecularGaussianProduct) g).members.equals(members);
  }

  /**
   * Cursor over set member bits; returns -1 when exhausted or when members is null.
   */
  private int getAtomSeqs() {
    if (members == null) {
      return -1;
    }

    while (memberIndex < members.length()) {
      if (members.get(memberIndex)) {
        return memberIndex++;
      }
      memberIndex++;
    }
    return -1;
  }
  public boolean isRealAtom() {
    return false;
  }

  public int getFirstAtomSeq() {
    memberIndex = 0;
    return getAtomSeqs();
  }

  public int getNextAtomSeq() {
    return getAtomSeqs();
  }
  /**
   * The special case because of tha function evaluation contains external Node values
   * @return the distance computed at the last update
   */
  public double getDist() {
    return dist;
  }

  public double derivateDividedByDist() {
    return derivateDivDist;
  }
  /**
   * Applies the member-count sign but not mmsign, unlike the energy.
   */
  public double getValue(double distSQ){
    double sign = 1;
    if ((node1.getMemberCount() + node2.getMemberCount()) % 2 == 0) {
      sign = -1;
    }
    return super.getValue(distSQ) * sign;
  }
  public double getEnergy() {
    return signedIntegral;
  }

  public Node getNode1() {
    return node1;
  }
  public Node getNode2() {
    return node2;
  }

  public BitSet markAtoms(BitSet bs){
    bs.clear();
    bs.or(members);
    return bs;
  }

  public boolean hasCommonMember(Node node){
    throw new UnsupportedOperationException("Not supported yet.");
  }

  public int getType(){
    return 0;
  }
  // Could be used because its own quadrature
  // There is a special implementation
  public double integral() {
    return signedIntegral;
  }
  double mmsign = 1;
  public void setMmsign(double mmsign){
    this.mmsign = mmsign;
  }

  public void setType(int type) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  public int getOriginalAtomType() {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  public boolean isSelected() {
    return false;
  }

  /**
   * there could be overlap, when the two products are identical but reflected one to each other
   * @param node
   * @return true if the two products share a member atom
   */

  public boolean equalsForDisabling(Node node) {
    if (!(node instanceof MolecularGaussianProduct)) {
      return false;
    }
    if (node.getMolID() != molID) {
      return false;
    }
    MolecularGaussianProduct product = (MolecularGaussianProduct) node;
    tmp.clear();
    product.markAtoms(tmp);
    tmp.and(members);
    return (tmp.cardinality() > 0);
  }
}
