package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.GradientOptimization;

import java.util.Vector;

/**
 * Optimizes only the dihedral angles of one flexible molecule, with its translation and rotation
 * switched off.
 */
class FunctionOneFlexibleMol extends Function {

  private FlexibleMolecule fm;


  /**
   * This constructor sets no molecule, so fm stays null.
   */
  public FunctionOneFlexibleMol( int epsF, int epsX, int result ){
    super( epsF, epsX );
  }


  public FunctionOneFlexibleMol(FlexibleMolecule fm) throws AlignmentException {
    // -1 is passed for both epsF and epsX.
    this(fm, -1, -1, 0);
  }

  public FunctionOneFlexibleMol(FlexibleMolecule fm, int epsF, int epsX, int result) throws AlignmentException {
    super(epsF, epsX);
    statusOpt.addStatusMol(fm.getStatus() );
    this.fm = fm;

    gradient = new double[fm.getDihedrals().size() ];
    variables = new double[fm.getDihedrals().size() ];

    //disable translation, rotations will be one sided

    int n = 0;
    for (Dihedral dihe : fm.getDihedrals()) {
      dihe.setPosition(n);
      n += dihe.getLength();
    }

    // Translation and rotation are switched off before the first update runs.
    fm.setEnableTranslateAndRotate(false);
    fm.setOneSideRotationForAllDihedrals(true);
    update();
  }


  /**
   * Final because the constructor calls it; an override would run before a subclass is
   * initialized.
   */
  final void update() {
    //call flexible mol updates
    fm.updateIterator();
    fm.updateConstraints();
    fm.updateForceFieldPotential();
  }


  void reset() {
    fm.resetProximities();
    super.reset();
  }


  /**
   *  Returns the value of functionValue. Only validity test is required here.
   */
  public double getFunctionValue() {
    return fm.functionValue();
  }

  /**
   * Returns the gradient valuesof the function for the given variables.
   * Only validity test is required here.
   */
  public double[] getFunctionGradient() {
    stepCount++;
    if( vis!=null ){
      vis.showSteps();
    }
    for( int i=0; i<gradient.length; i++ )
      gradient[i] = 0;
    // No pairwise constraints apply to a single molecule.
    fm.gradient( gradient, null );
    checkGradient();
    return gradient;
  }

  /**
   *  Sets the given variables to this computation and sets other
   *  volume depending calcs about them.
   *  Only required update on flexible molecule is invoked here.
   */
  public boolean setVariables(double[] vars) {
    fm.setVariables( variables );
    update();
    return true;
  }


  /**
   * No line-search bookkeeping is kept here, so the optimizer is ignored.
   */
  public void setGr(GradientOptimization gr) {}

  /**
   *  Fills status containing a complete set of the optimum scores.
   *
   */
  public void fillStatus(){
    double eConstr = 0;
    Vector wishes = fm.getWishes();
    if( wishes!=null ){
      for (MolecularConstraint wish: ((Vector<MolecularConstraint>)wishes)) {
        eConstr += wish.getEnergy();
      }
    }
    fm.fillWarningInfo();
    statusOpt.setConstraintScore( eConstr );
    statusOpt.addStatusMol( fm.getStatus() );
  }

  /**
   *  Fills the values of the current variables into the array
   *  and it also returns the array.
   */
  public final double[] getVariables(){
    return fm.getVariables( variables );
  }

  void setExpandVolume(boolean expand) {
    if( expand )
      //to align to expanded
      fm.setVolumeSign( -1 );
    else
      //to align to normal
      fm.setVolumeSign( 1 );
  }
}
