package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.internals.ChangeCorrector;

import java.util.Iterator;
import java.util.Vector;

/**
 *  This is a simultaneous alignment of more molecules
 *  using continuous models of the molecules.
 */
class FunctionMoreMols extends Function {

  /** Contains the ligands molecules. */
  Vector<AlignmentMolecule> am;

  /** Specification of alignment constraints. */
  Vector<AlignmentConstraint> constr;

  /**
   *  Equals not to null if calculation of the volume overlap
   *  is needed. In fact, it means that the input molecules
   *  have GaussianSum models inside.
   */
  VolumeOverlap[] overlaps;

  /**
   * Snapshot of the translation and rotation variables taken at the first inner step of a line
   * search. Later trial points of the same search restart from it.
   */
  private double[] variablesAtLineSrchBegin;

  private GradientOptimization gr;

  private boolean centerDisplacement = false;

  /**
   * Distance a molecule center may drift during one outer step before the optimization is
   * cancelled. The default is 2.0.
   */
  private double centerDisplacementLimit = 2.0;

  private boolean overlapVisualization = false;

  /**
   * Counts every step in which all degrees of freedom moved only a little. The steps need not be
   * consecutive, since only reset() zeroes it.
   */
  private int smallStepCount = 0;

  /**
   * -1 switches off both the small-step check and the small-step cancellation.
   */
  private int smallStepCountLimit = -1;//this is the default (no limit)


  /**
   *  Ligand molecules are specified.
   *
   *  @param am ligand molecules
   *  @param constr alignment constraints
   *  @param epsF stopping criterion: value of the convergence on the basis of the function
   *  @param epsX stopping criterion: step length (dihedrals and euler angles)
   */
  FunctionMoreMols(Vector<AlignmentMolecule> am, Vector<AlignmentConstraint> constr, int epsF, int epsX) throws AlignmentException {
    // statusOpt receives the molecule statuses in the same order as am.
    super(epsF, epsX);
    for (AlignmentMolecule amol: am){
      statusOpt.addStatusMol(amol.getStatus());
    }
    this.am = am;
    this.constr = constr;

    // Only the first molecule is inspected, so all molecules are expected to carry the same kind
    // of model. An empty vector fails here.
    if( am.get(0).nodes instanceof GaussianSum ){
      // One overlap per unordered pair: 4 molecules give 6 entries, filled as (0,1), (0,2), (0,3),
      // (1,2), (1,3), (2,3).
      overlaps = new VolumeOverlap[am.size()*(am.size()-1)/2];
      // can have two different kinds of objects
      int ii = 0;
      for( int i=0; i<am.size()-1; i++ )
        for( int j=i+1; j<am.size(); j++ )
          if( !overlapVisualization ) {
            //for real
            overlaps[ii++] = new VolumeOverlap( am.get(i), am.get(j) );
          } else {
            //test only
            overlaps[ii++] = new VolumeOverlapGrid( am.get(i), am.get(j) );
          }
    }
    // The shared gradient and variables arrays hold every degree of freedom of every molecule.
    int n = 0;
    for( AlignmentMolecule amol: am ){
      n += amol.getDFCount();
    }
    gradient = new double[n];
    variables = new double[n];
    variablesAtLineSrchBegin = new double[n];
    // Each molecule gets its positions in this order: translation, rotation, then dihedrals. The
    // total must equal the sum of getDFCount above.
    n = 0;
    //Assign positions to the DOF-s
    for (int i = 0; i < am.size(); i++) {
      AlignmentMolecule amol = (AlignmentMolecule)am.get(i);
      if (amol.isEnableTranslateAndRotate()) {
        amol.getTranslate().setPosition(n);
        n += amol.getTranslate().getLength();
        amol.getRotate().setPosition(n);
        n += amol.getRotate().getLength();
      }
      if (!amol.isRigidMol())
      {
        // Any molecule that is not rigid is expected to be a FlexibleMolecule here.
        FlexibleMolecule fm = (FlexibleMolecule) amol;
        // Here one-sided rotation is switched off, while the single-molecule and quaternion-fit
        // functions switch it on.
        fm.setOneSideRotationForAllDihedrals(false);
        for (Dihedral dihe : fm.getDihedrals()) {
          dihe.setPosition(n);
          n += dihe.getLength();
        }
      }
    }
  }

  /**
   * Marks which nodes take part in the center calculation, then recomputes the centers of the
   * movable molecules. All overlaps are expected to share one mode, so only the first is read.
   */
  public void markNodesForCentering(){
    //if not hybrid atom node presented, use all of them
    if( overlaps!=null ){
      //only for volume watching it is relevant
      VolumeOverlap.MODE mode = overlaps[0].getMode();
      for (Iterator<AlignmentMolecule> it = am.iterator(); it.hasNext();) {
        AlignmentMolecule amol = (AlignmentMolecule)it.next();
        for( int i=0; i<amol.nodes.size(); i++ ){
          Node node = (Node)amol.nodes.get(i);
          // Cleared first so that flags from an earlier mode do not survive.
          node.setCenteringMember( false );
          // In SELECTED mode an unselected atomic or simple node still reaches the else branch and
          // is marked.
          if( mode==VolumeOverlap.MODE.SELECTED && node.isSelected() ){
            node.setCenteringMember( true );
          } else {
            if( node instanceof AtomicGaussian||node instanceof NodeSimple ){
              //can be the basis of centering
              node.setCenteringMember( true );
            }
            // Gaussian products count only in FULL mode.
            if (mode==VolumeOverlap.MODE.FULL && node instanceof MolecularGaussianProduct ){
              node.setCenteringMember( true );
            }
          }
        }
      }
    }
    //superimpose the constraint atoms as well
    if (constr!=null) for( int i=0; i<constr.size(); i++ ){
      // Constraint nodes are marked after the mode-based pass, so that pass never clears them.
      // Without Gaussian models this is the only marking done.
      AlignmentConstraint ac = constr.elementAt(i);
      Node n1 = ac.getNode1();
      Node n2 = ac.getNode2();
      n1.setCenteringMember(true);
      n2.setCenteringMember(true);
    }
    //calculate centers
    for (Iterator<AlignmentMolecule> it = am.iterator(); it.hasNext();) {
      // Centers are computed last because they depend on the flags set above. Molecules that
      // cannot translate and rotate are skipped.
      AlignmentMolecule amol = (AlignmentMolecule)it.next();
      if (amol.isEnableTranslateAndRotate()) {
        amol.calcMyCenter();
        //refine center coordinates
        amol.centerDistance();
      }
    }
  }

  /**
   * Requires Gaussian models: with overlaps null this throws a NullPointerException.
   */
  @Override
  void setVis(Visualizer vis) {
    /*
     * Overrides Function. A post constructor method.
     */
    super.setVis(vis);
    //Call it here, and not from constructor,
    //to avoid synchronization problems of the vis constructor
    vis.setVol( this.overlaps[0] );
  }


  /**
   *  Used only by experimental code
   */
  public VolumeOverlapGrid getGrid() {
    if (overlapVisualization)
      return (VolumeOverlapGrid) overlaps[0];
    else
      return null;
  }

  /**
   * For soft restart procedure when volume - inconsistent atoms are
   * deleted from volume calculation
   *
   * @param ori the orientation whose constraints are excluded from the volume overlap
   */
  public void disableVolumeForConstraints(Orientation ori) {
    // An orientation without addable constraints leaves the overlaps untouched.
    if (!ori.areConstraintsAddable())
      return;
    boolean found = false;
    for (int kk = 0; kk < overlaps.length; kk++){
      // The pair may be stored in either order. Exactly one overlap must match; a second match or
      // no match throws.
      if ( overlaps[kk].am1 == ori.am1 && overlaps[kk].am2 == ori.am2 ||
           overlaps[kk].am2 == ori.am1 && overlaps[kk].am1 == ori.am2 ) {
        if (found)
          throw new UnsupportedOperationException("Has been found");
        found = true;
        overlaps[kk].disableConstraints( ori.constr );
      }
    }
    if (!found)
      throw new UnsupportedOperationException("Orientation not found");
  }


  /**
   *  Reset previous constraints cancel
   */
  void reset() {
    // Order matters: centering flags are rebuilt before super.reset(), and proximities are reset
    // after it.
    centerDisplacement = false;
    markNodesForCentering();
    super.reset();
    //dependent on centering state and can be set off
    for (int i = 0; i < am.size(); i++) {
      AlignmentMolecule amol = (AlignmentMolecule)am.get(i);
      if (!amol.isRigid() ) {
        FlexibleMolecule fm = (FlexibleMolecule) amol;
        fm.resetProximities();
      }
    }
    // The small-step counter is cleared here and nowhere else.
    smallStepCount = 0;
  }

  /**
   *  Controls the alignment mode.
   *
   *  @param mode
   */
  public void setMode(VolumeOverlap.MODE mode) {
    // Without Gaussian models there is nothing to switch.
    if( overlaps!=null )
      for( int ii=0; ii<overlaps.length; ii++ ){
        overlaps[ii].setMode( mode );
      }
  }

  /**
   *  Switches the proximity handling of the flexible molecules.
   *
   *  @param proximity
   */
  public void setProximity(boolean proximity) {
    for (Iterator<AlignmentMolecule> it = am.iterator(); it.hasNext();) {
      AlignmentMolecule amol = it.next();
      if (!amol.isRigid())
        ( (FlexibleMolecule) amol).setProximity(proximity);
    }
  }


  @Override
  public void setGr(GradientOptimization gr) {
    this.gr = gr;
  }


  /**
   *  Updates the optimization criteria.
   */
  void update() {
    // Pairwise constraints are refreshed before the molecule iterators and the overlaps that
    // follow.
    FlexibleMolecule.updateConstraints(constr);

    for (Iterator<AlignmentMolecule> it = am.iterator(); it.hasNext();) {
      (it.next()).updateIterator();
    }

    if( overlaps!=null ){
      // In FULL mode the Gaussian products are rebuilt before the overlaps read them.
      if( overlaps[0].getMode() == VolumeOverlap.MODE.FULL ){
        for (Iterator<AlignmentMolecule> it = am.iterator(); it.hasNext();) {
          (it.next()).updateGaussianProducts();
        }
      }
      for( VolumeOverlap ovl: overlaps ){
        try {
          ovl.update();
        } catch (AlignmentException ex) {
          // Checked alignment failures are rethrown unchecked because this method declares no
          // exceptions.
          throw new UnsupportedOperationException(ex);
        }
      }
    }
  }


  /**
   *  Sum of the flexible molecule terms, the constraint energies
   *  and the volume overlap.
   *
   *  @return the function value
   */
  public double getFunctionValue() {
    double val = 0;

    for (Iterator<AlignmentMolecule> it = am.iterator(); it.hasNext();) {
      AlignmentMolecule amol = it.next();
      // Rigid molecules contribute no internal term.
      if( !amol.isRigid() )
        val += ( (FlexibleMolecule) amol).functionValue();
    }

    if (constr != null) {
      for (AlignmentConstraint constr1 : constr) {
        val += constr1.getEnergy();
      }
    }

    try {
      // Zero when the molecules carry no Gaussian models.
      val += getVolOverlap();
    } catch (AlignmentException ex) {
      throw new UnsupportedOperationException(ex);
    }

    return val;
  }


  /**
   *  Calculates the gradient of the molecules, the constraints
   *  and the volume overlaps.
   *
   *  @return the gradient array
   */
  public double[] getFunctionGradient() {
    if (vis != null)
      vis.showSteps();
    stepCount++;
    int i = 0;
    //gradient calculation of the flexible molecules and the linear contacts
    try {
      // Molecule and overlap terms accumulate into the array, so it is zeroed first.
      for( i=0; i<gradient.length; i++ )
        gradient[i] = 0;
      for( AlignmentMolecule amol: am ){
        amol.gradient(gradient, constr);
      }
      if( this.overlaps!=null ){
        // ovl.gradient returns the array to continue with, so the reference is reassigned each
        // time.
        if( this.overlaps.length==1 )
          gradient = overlaps[0].gradient( gradient );
        else
          for( VolumeOverlap ovl: overlaps ){
            gradient = ovl.gradient( gradient );
          }
      }
    } catch (AlignmentException ex) {
      throw new UnsupportedOperationException(ex);
    }
    // Checked only after every contribution has been added.
    checkGradient();
    return gradient;
  }

  public boolean setVariables(double[] vars) {
    // Counted before the molecules receive the new values.
    isSmallStep();
    // Skipped while a numeric gradient is being evaluated and when no optimizer was supplied.
    if( !isInsideNumericGradient && gr!=null ){
      //optimizing and at the outer step:
      if( gr.getNumberOfInnerSteps()==0 ){
        //starting line search:
        //store atomic coordinates of the molecules
        for( AlignmentMolecule amol: am ){
          if( amol.isEnableTranslateAndRotate() ){
            // At the first inner step the current coordinates become the base for the whole line
            // search.
            amol.crdSafeRefresh();
            //and now temporarily store the coordinates
            variablesAtLineSrchBegin = amol.getVariables(variablesAtLineSrchBegin);
          }
        }
      }else{
        //backmanipulation of each partner molecules to its beginning coordinates
        for( AlignmentMolecule amol: am ){
          if( amol.isEnableTranslateAndRotate() ){
            //restore the crdmol pair
            amol.crdMolRefresh();
            //set the stored variables over the coordinates
            amol.setVariableValueOnly(variablesAtLineSrchBegin);
          }
        }
      }
    }
    //set the coordinates of the model over the coordinates:
    for( AlignmentMolecule amol: am ){
      amol.setVariables( variables );
    }
    // Molecule constraints and overlaps must see the new coordinates.
    update();
    if( !isInsideNumericGradient && gr!=null ){
      // With the default limit of -1, the step-count test passes for any non-negative stepCount.
      if( gr.getNumberOfInnerSteps()==0 && stepCount > smallStepCountLimit ){
        //test whether the displacement occurs
        for( AlignmentMolecule amol: am ){
          //also moves molecular centers
          double dst = amol.centerDistance();
          // A rigid molecule whose center moves by more than 0.01 throws.
          if( amol.isRigid() && dst>0.01 )
            throw new UnsupportedOperationException("Center displacement for rigid mol!!!!");
          // Once set, only reset() clears this flag, and isCancelled then stops the optimization.
          if( dst>centerDisplacementLimit ) centerDisplacement = true;
        }
      }
    }
    return true;
  }

  /**
   *  Used by the soft restart procedure.
   *
   *  @param bigSoft
   */
  public void bigSoft(boolean bigSoft) {
    // Every molecule must carry a GaussianSum model, or the cast fails.
    for(int ii=0; ii<am.size(); ii++ ){
      ( (GaussianSum)am.elementAt(ii).nodes ).bigSoft(bigSoft);
    }
  }


  /**
   * Increments smallStepCount only when every degree of freedom of every molecule reports a small
   * step. The first larger step returns without counting.
   */
  private void isSmallStep(){
    //check whether it is a very small step
    if( smallStepCountLimit==-1 ) return;
    //no limit
    for( AlignmentMolecule amol: am ){
      amol.updateIterator();
      Iterator it = amol.getDfIterator();
      while( it.hasNext() ){
        DegreeOfFeedom dof = (DegreeOfFeedom)it.next();
        if( !dof.isSmallStep(variables) ){
          // updateIterator is called again before leaving, as after a full pass, so the iterator
          // ends in the same state either way.
          amol.updateIterator();
          return;
        }
      }
      amol.updateIterator();
    }
    //small step counter increment
    smallStepCount++;
  }

  /**
   * Fills the values of the current variables of the molecules
   * into the variables array and returns it.
   *
   * @return the array
   */
  public double[] getVariables(){
    // Each molecule writes only its own positions into the shared array.
    for( AlignmentMolecule amol: am ){
      variables = amol.getVariables(variables);
    }
    return variables;
  }

  private double getVolOverlap() throws AlignmentException {
    double val = 0;
    if( overlaps!=null ){
      // Sum of the weighted overlaps of all pairs, or zero without Gaussian models.
      if (overlaps.length==1)
        val = overlaps[0].getWeightedOverlap();
      else
        for (VolumeOverlap ovl: overlaps){
          val += ovl.getWeightedOverlap();
        }
    }
    return val;
  }


  /**
   *  Fills status containing a complete set of the optimum scores.
   */
  public void fillStatus() {
    // Both the flexible molecules' own wishes and the pairwise constraints count towards the
    // constraint score.
    double eConstr = 0;
    for (AlignmentMolecule amol: am){
      if (!amol.isRigid()) {
        FlexibleMolecule fm = (FlexibleMolecule) amol;
        Vector wishes = fm.getWishes();
        if (wishes != null) {
          for (MolecularConstraint wish: ((Vector<MolecularConstraint>)wishes)) {
            eConstr += wish.getEnergy();
          }
        }
        fm.fillWarningInfo();
      }
    }
    if (constr != null) {
      for (AlignmentConstraint constr1: constr) {
        eConstr += constr1.getEnergy();
      }
    }
    statusOpt.setConstraintScore( eConstr );
    double vol;
    try {
      vol = getVolOverlap();
      statusOpt.setVolumeScore(vol);
    } catch (AlignmentException ex1) {
      throw new UnsupportedOperationException(ex1);
    }
  }

  /**
   *  Whether to break optimization.
   *
   *  @return true if optimization must be stopped.
   */
  public boolean isCancelled() {
    // Center displacement takes precedence, then the small-step limit, then the base criteria.
    // With a limit of 5, the sixth small step cancels.
    if (centerDisplacement)
      return true;
    else if( smallStepCountLimit>-1 && smallStepCount>smallStepCountLimit ){
      //will be used when smallStepCountLimit >-1
      return true;
    }
    else
      return super.isCancelled();
  }

  public boolean isCenterDisplacement(){
    return centerDisplacement;
  }

  public void setCenterDisplacementLimit(double cdl) {
    centerDisplacementLimit = cdl;
  }

  public ChangeCorrector getChangeCorrector(){
    // Only dihedral and Euler angle entries pass through angleDiff, and translation changes are
    // left as they are. The array is changed in place and returned.
    return new ChangeCorrector(){
      public double[] correct(double[] bChangeArray){
        //correct the dihedral and Euler rotation angle changes
        for( AlignmentMolecule amol: am ){
          amol.updateIterator();
          Iterator it = amol.getDfIterator();
          while( it.hasNext() ){
            DegreeOfFeedom dof = (DegreeOfFeedom)it.next();
            if( dof instanceof Dihedral || dof instanceof EulerRotate)
              bChangeArray[dof.getPosition()] = angleDiff( bChangeArray[dof.getPosition()] );
          }
        }
        return bChangeArray;
      }
    };
  }

  public void setSmallStepCountLimit(int smallStepCountLimit) {
    this.smallStepCountLimit = smallStepCountLimit;
  }
}
