package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.struc.MolGeom;

import java.util.Vector;

/**
 *  This Function optimizes the dihedral angles of two molecules
 *  while the molecules are superimposed on the constraints
 *  by quaternion fitting.
 */
class FunctionTwoMolsQuatFit extends Function {

  AlignmentMolecule am1, am2;
  Vector<AlignmentConstraint> constr;

  /** To perform the quaternion alignment */
  QuaternionAlign qua;

  /**
   *  Two molecules are specified.
   *
   *  @param am1 the query molecule (the first one aligned)
   *  @param am2 partner molecule, the reference of the quaternion alignment
   *  @param constr constraints
   */
  public FunctionTwoMolsQuatFit(AlignmentMolecule am1, AlignmentMolecule am2,
      Vector<AlignmentConstraint> constr, int epsF, int epsX) throws AlignmentException {
    super(epsF, epsX);
    this.am1 = am1;
    this.am2 = am2;
    // Rigid-body placement comes from the quaternion fit rather than from optimized variables, so
    // both molecules lose translation and rotation.
    am1.setEnableTranslateAndRotate(false);
    am2.setEnableTranslateAndRotate(false);
    statusOpt.addStatusMol(am1.getStatus());
    statusOpt.addStatusMol(am2.getStatus());
    this.constr = constr;

    //Numbers of dihedrals of the two molecules.
    int n1 = 0, n2 = 0;
    //position of the current degree of freedom
    int n = 0;

    qua = new QuaternionAlign();

    // Variables hold only dihedrals: those of am1 first, then those of am2.
    if( !am1.isRigid() ){
      FlexibleMolecule fm = (FlexibleMolecule)am1;
      n1 = fm.getDihedrals().size();
      fm.setOneSideRotationForAllDihedrals(true);
      for (Dihedral dihe : fm.getDihedrals() ) {
        dihe.setPosition(n);
        n += dihe.getLength();
      }
    }
    if( !am2.isRigid() ){
      FlexibleMolecule fm = (FlexibleMolecule)am2;
      fm.setOneSideRotationForAllDihedrals(true);
      n2 = fm.getDihedrals().size();
      for (Dihedral dihe : fm.getDihedrals() ) {
        dihe.setPosition(n);
        n += dihe.getLength();
      }
    }

    int n0 = n1 + n2;
    gradient = new double[n0];
    variables = new double[n0];

    try {
      qua.align( constr, am2 );//reference molecule is the fixed one

      //set updated dihedral values to run at optimized variable set:
      if( !am1.isRigid() ){
        FlexibleMolecule fm = (FlexibleMolecule)am1;
        n1 = fm.getDihedrals().size();
        fm.setOneSideRotationForAllDihedrals(true);
        for (Dihedral dihe: fm.getDihedrals()) {
          // recalcAngle rereads each angle from the fitted coordinates before getVariable copies
          // it into its slot, so optimization starts from the fitted state.
          dihe.recalcAngle();
          dihe.getVariable(variables);
        }
      }
      if( !am2.isRigid() ){
        FlexibleMolecule fm = (FlexibleMolecule)am2;
        fm.setOneSideRotationForAllDihedrals(true);
        n2 = fm.getDihedrals().size();
        for (Dihedral dihe: fm.getDihedrals()) {
          dihe.recalcAngle();
          dihe.getVariable(variables);
        }
      }
    }catch (AlignmentException ex) {
      throw new UnsupportedOperationException(ex);
    } catch (MolGeom.LinearBondAngleException ex) {
      throw new UnsupportedOperationException(ex);
    }
  }


  void reset() {
    if( !am1.isRigid() )
      ((FlexibleMolecule)am1).resetProximities();
    if( !am2.isRigid() )
      ((FlexibleMolecule)am2).resetProximities();
    super.reset();
  }

  /**
   *  Switches the proximity handling of the flexible molecules.
   */
  public void setProximity(boolean proximity){
    if( !am1.isRigid() ){
      ((FlexibleMolecule)am1).setProximity( proximity );
    }
    if( !am2.isRigid() ){
      ((FlexibleMolecule)am2).setProximity( proximity );
    }
  }


  /**
   *  Updates the optimization criteria.
   */
  void update() {
    FlexibleMolecule.updateConstraints(constr);
    if( !am1.isRigid() ){
      am1.updateIterator();
      ((FlexibleMolecule)am1).updateConstraints();
    }
    if( !am2.isRigid() ){
      am2.updateIterator();
      ((FlexibleMolecule)am2).updateConstraints();
    }
  }


  /**
   *  @return the sum of the flexible molecule terms and the doubled constraint energy
   */
  public double getFunctionValue(){
    double val = 0;

    if( !am1.isRigid() )
      val += ((FlexibleMolecule)am1).functionValue();
    if( !am2.isRigid() )
      val += ((FlexibleMolecule)am2).functionValue();

    // constr must be non-null here. A constraint energy sum of 1.5 adds 3.0 to the value; the
    // gradient likewise hands the same constraints to both molecules.
    double eConstr = 0;
    for (AlignmentConstraint constr1: constr) {
      eConstr += constr1.getEnergy();
    }

    //constraints are duplicated
    val += 2 * eConstr;
    return val;
  }


  /**
   *  Calculates the gradient of the two molecules.
   */
  public double[] getFunctionGradient(){
    //gradient calculation of the flexible molecules and the linear contacts
    for( int i=0; i<gradient.length; i++ )
      gradient[i] = 0;
    // Each molecule adds its dihedral and constraint terms into the same array.
    gradient = am1.gradient( gradient, constr );
    gradient = am2.gradient( gradient, constr );

    stepCount++;
    if( vis!=null )
      vis.showSteps();
    return gradient;
  }

  /**
   *  Sets the variables on the molecules and realigns them
   *  by the quaternion fit.
   */
  public boolean setVariables(double vars[]){
    am1.setVariables( variables );
    am2.setVariables( variables );
    try {
      // Changing dihedrals moves the constraint atoms, so the molecules are refitted after every
      // change and before update.
      qua.align( constr, am2 );
    } catch (AlignmentException ex) {
      throw new UnsupportedOperationException(ex);
    }
    update();
    return true;
  }


  public void setGr(GradientOptimization gr) {}


  /**
   *  Fills status containing a complete set of the optimum scores.
   */
  public void fillStatus() {
    double eConstr = 0;
    if( constr!=null )
      for( AlignmentConstraint ac: constr ){
        eConstr += ac.getEnergy();
      }
    // The status reports the single, undoubled constraint energy.
    statusOpt.setConstraintScore( eConstr );
  }


  public double[] getVariables() {
    // Returned as last written; it is not refilled from the molecules.
    return variables;
  }

}
