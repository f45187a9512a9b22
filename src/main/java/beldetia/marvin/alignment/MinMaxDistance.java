package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

import java.util.Vector;

/**
 * Calculates the minimal and maximal distance between two atoms of a molecule
 *
 */
public class MinMaxDistance extends AlignmentBase {

  /**
   * Also scales the sum of van der Waals radii used as the minimum-distance target.
   */
  public static final double WEIGHT = 1;

  /**
   * -1 means not yet computed; results are cached until resetMap.
   */
  private double minDist = -1;
  private double maxDist = -1;

  private MinMaxConstraint span;
  private boolean newFunctionIsReq = true;

  private FlexibleMolecule fm;
  private Molecule m;
  private boolean spanWasAdded = false;

  /**
   * Number of extra randomised restarts in calcMinDist beyond the first run.
   */
  private int minDistTryCount = 2;
  /**
   * constructs a new instance
   * no additional initialization is required
   */
  public MinMaxDistance(){
    setProperty(AlignmentProperties.PAIRED);
    checkLicense();
    span = new MinMaxConstraint(WEIGHT);
    convergenceLimit = 0.01;
  }

  /**
   * Replaces any previous molecule; fm stays null for a rigid molecule, and only the rigid case is
   * handled then.
   */
  public void setMolecule(Molecule m) throws AlignmentException {
    molecules.removeAllElements();
    spanWasAdded = false;
    addMolecule(m, true, false);
    // The last entry equals the only one, since the list was cleared before adding.
    this.m = molecules.get(molecules.size() - 1).getMoleculeOrig();
    fm = null;
    if (!molecules.get(0).isRigidMol()) {
        fm = (FlexibleMolecule)molecules.get(0);
    }
    resetMap();
  }
  void setMolecule(AlignmentMolecule am, Molecule m) throws AlignmentException{
    molecules.removeAllElements();
    spanWasAdded = false;
    addMol(am);
    this.m = m;
    fm = null;
    if (!molecules.get(0).isRigidMol()) {
        fm = (FlexibleMolecule)molecules.get(0);
    }
    resetMap();
  }

  /**
   * Any endpoint change forces a fresh optimisation function on the next run.
   */
  void setNode1(Node atom){
      span.setAtom1(atom);
      newFunctionIsReq = true;
  }
  void setNode2(Node atom){
      span.setAtom2(atom);
      newFunctionIsReq = true;
  }
  /**
   * 
   * @param i atom index
   */
  public void setAtom1(int i){

      span.setAtom1(molecules.get(0).getAtom(i));
      newFunctionIsReq = true;
  }

  /**
   *
   * @param i atom index
   */
  public void setAtom2(int i){
      span.setAtom2(molecules.get(0).getAtom(i));
      newFunctionIsReq = true;
  }
  /**
   * optimizes the flexible molecule with the distance constraint between the two nodes
   * @throws AlignmentException
   */
  private void run() throws AlignmentException{
      // The span is added to the flexible molecule only once per molecule.
      if (!spanWasAdded){
        fm.addIntraMolConstr(span);
        spanWasAdded = true;
      }
      if (newFunctionIsReq){
        function = new FunctionOneFlexibleMol(fm, stepLimit, timeLimit, 0);
        if (vis != null){
          function.setVis(vis);
          Vector smols = new Vector();
          smols.add(fm);
          vis.init(smols, null);
        }
        newFunctionIsReq = false;
      }
      
      // Derived geometry must be brought up to date before optimising, or stale values feed the
      // first step.
      fm.updateDihedrals();
      fm.updateRingCenters();
      fm.updateConstraints();
      optimization();
  }
  // handles that case when the two nodes are not separated with dihedrals
  // consequently it the molecular part is rigid min=max=idist
  private void handleRigidCase(){
    // With no flexible molecule or no rotatable path, the distance cannot change, so min and max
    // both equal the current distance.
    if (fm == null || !fm.isThereFlexiblePathBetween(span.getNode1().getFirstAtomSeq()
        , span.getNode2().getFirstAtomSeq())){
      minDist = span.getDist();
      maxDist = minDist;
    }
  }

  public void setMinDistTryCount(int tc){
    minDistTryCount = tc;
  }
  /**
   *
   * @return the minimum distance - the program try to randomize the dihedrals to be able to reach the optimum, which is
  * ideally 0 (two atoms on the top of each other )
   * @throws AlignmentException
   */
  public double calcMinDist() throws AlignmentException{
    isNull();
    if (minDist != -1){
      return minDist;
    }
    handleRigidCase();
    if (minDist != -1){
      return minDist;
    }
    // Target is the contact distance; for radii 1.7 and 1.5 it is 3.2 with WEIGHT 1.
    double dist = (((VanDerWaalsInterface)span.getNode1()).getVanDerWaalsRadius() +
           ((VanDerWaalsInterface)span.getNode2()).getVanDerWaalsRadius()) * WEIGHT;
    span.setDist0(dist);
    run();
    minDist = span.getDist();
    //to get minimum over more than one case

    fm.setUse180atRandomize(false);

    // Each restart keeps the smallest distance found; the first result comes from the unrandomised
    // start.
    for (int i = 0; i < minDistTryCount; i++){
      fm.randomizeDihedrals();
      run();
      if (minDist > span.getDist()){
        minDist = span.getDist();
      }
    }
    return minDist;
  }
  /**
   *
   * @return The maximal distance, both of the minimum and the maximum the program try to randomize the dihedrals
   * @throws AlignmentException
   */
  public double calcMaxDist() throws AlignmentException{
    isNull();
    if (maxDist != -1){
      return maxDist;
    }
    handleRigidCase();
    if (maxDist != -1){
      return maxDist;
    }
      fm.setUse180atRandomize(true);
      // -1 switches the span to the expanding potential.
      span.setDist0(-1);

      run();
      maxDist = span.getDist();

      return maxDist;
  }
  private void isNull() throws AlignmentException {
        if (span.getNode1() == null || span.getNode2() == null){
        throw new AlignmentException("Set both atoms to calculate distance");
    }
        return;
  }
  /**
   * must be called before a distance is set for a new molecule to reset the model
   */
public void resetMap() {
    // Restores original coordinates and refreshes derived data so earlier optimisations do not
    // leak into the next query.
    if (fm != null) {
      fm.resetToOriginalCoordinates();
      fm.updateConstraints();
      fm.updateDihedrals();
      fm.updateRingCenters();
      fm.updateIterator();
    }
    minDist = -1;
    maxDist = -1;
    span.update();
    span.resetNodes();
}
}
