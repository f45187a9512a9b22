package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

public class AlignOnPairedAtoms extends AlignmentBase{
  private QuaternionAlign q;
  public AlignOnPairedAtoms(){
    super();        
    setProperty(AlignmentProperties.PAIRED);
    factory.setNodeType(AlignmentProperties.NodeType.SIMPLE);
    q=new QuaternionAlign();
  }

  /** removes all molecules
   */
  public void removeMolecules(){
    removeAllMolecules();
  }

  /** @param mol the molecule which will be held on it's place while the other is aligned on it.
     * @param rigid Specifies wether object is flexible, if it is true, it will considered as a rigid object
   */
  public void setReferenceMolecule(Molecule mol, boolean rigid)throws AlignmentException{
    // Clears any previously set molecule to align, so the reference always ends up at index 0.
    removeAllMolecules();
    addMolecule(mol,rigid,rigid);
  }

  /** @param mol the molecule which will be aligned on the other
     * @param useAlignedCoords if it is true, then the molecule will be copied to an internal container, thus
     * the internal container will hold the new coordinates instead of the original one.
   */
  public void setMoleculeToAlign(Molecule mol, boolean useAlignedCoords) throws AlignmentException{
    // Exactly one molecule is accepted. Once a molecule to align is set, the list holds two and
    // this throws, so call setReferenceMolecule again before replacing it.
    if(molecules.size()!=1) throw new AlignmentException("Set the reference molecule first.");
    // main container is used, since coordinated may have been modified
    AlignmentMolecule reference=molecules.get(0);
    // The reference container must be read before the list is cleared. Re-adding it puts it back
    // at index 0, so atom pairs keep pointing to the reference.
    removeMolecules();
    addMol(reference);//adding main container
    addMolecule(mol,useAlignedCoords,false);//adding temp cantainer, depending on the flag.
  }
  
  public double[][]getCoordinatesOfReference(){return getAlignmentMolecule(0).getMolCrd();}
  
  public double[][]getCoordinatesOfAligned(){return getAlignmentMolecule(1).getMolCrd();}

  public Molecule getReferenceWithNewCoordinates(){return getMoleculeWithAlignedCoordinates(0);}
  
  public Molecule getAlignedWithNewCoordinates(){return getMoleculeWithAlignedCoordinates(1);}

  public void addAtomPair(int reference_a_destination, int mol_a_to_align, double weight)throws AlignmentException{
    // Index 0 is the reference and index 1 is the molecule to align.
    addAlignmentConstraint(0,reference_a_destination,1,mol_a_to_align,weight,0,PotentialType.QUADRATIC,2);
  }
  public void addAtomPair(int reference_a_destination, int mol_a_to_align)throws AlignmentException{
    addAtomPair(reference_a_destination,mol_a_to_align,1);
  }

  /** If both molecules are rigid, fitting will be based on quaternions, if molecules are flexible, then non-linear
     * optimization will be executed after rotatable single bonds are defined and steric overlap constraints
     * will be added.
   */
  public void findFirst()throws AlignmentException{
    checkLicense();
    if(alignmentC.isEmpty())throw new NoConstraintException();
    if(molecules.size()!=2)throw new AlignmentException("2 molecules are reqested to align.");
    // A flexible molecule's rigid path is recalculated from the current constraints each time.
    // This cast assumes every non-rigid molecule is a FlexibleMolecule.
    if(!molecules.get(0).isRigidMol()){
      FlexibleMolecule mol=(FlexibleMolecule)molecules.get(0);
      mol.setRigidPath(false);
      mol.calcRigidPath(alignmentC);
    }
    if(!molecules.get(1).isRigidMol()){
      FlexibleMolecule mol=(FlexibleMolecule)molecules.get(1);
      mol.setRigidPath(false);
      mol.calcRigidPath(alignmentC);
    }

    if(molecules.get(0).isRigid()&&molecules.get(1).isRigid()){
      if(vis!=null){
        vis.init(molecules,alignmentC);
        vis.showSteps();
      }
      // Only molecule 1 is moved; the reference keeps its coordinates.
      q.align(alignmentC,molecules.get(1));
      if(vis!=null){vis.showSteps();vis.showSteps();}
    }else{//non-linear optimization
      //molecules, rotatable single bonds and constraints will be added to the vis
      if(vis!=null) vis.init(molecules,alignmentC);
      function = new FunctionTwoMolsQuatFit(molecules.get(0),molecules.get(1),alignmentC,getStepLimit(),getTimeLimit());
      function.update();
      function.getVariables();
      if(vis!=null){
        function.setVis(vis);
        vis.showSteps();
      }
      optimization();
    }
  }

  public void findNext()throws AlignmentException{
    checkLicense();
    // No molecule-count check here, so findFirst must have succeeded before this is called. For a
    // rigid pair it returns and leaves the earlier result.
    if(molecules.get(0).isRigid()&&molecules.get(1).isRigid()) return;
    else {
			randomizeDihedrals();
      optimization();
    }
  }

  public double getRmsd(){return calcRMSD();}
  
  public void removeAllPairs(){removeAllConstraints();}
}
