package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.struc.Fragment;
import beldetia.marvin.modelling.struc.myMolecule;

/**
 * One step of growing a fragment: a base fragment of basemol plus the single atom being fused onto
 * it.
 */
public class FuseStep {
    myMolecule basemol=null;
    int[] 
	baseFragAtoms=null,
	// An array holding the indices of the atoms of the complete fragment
	// including the new atom
	fullFragAtoms=null;
    Fragment
	baseFrag=null;
    int
	fusingAtom=0;
    double[][][]
	baseFragmentCoordinates=null;
    

    public FuseStep(myMolecule basemol,
		    int[] baseFragAtoms,
		    int fusingAtom) {
	this.basemol=basemol;
	this.baseFragAtoms=baseFragAtoms;
	this.fusingAtom=fusingAtom;
    }

    public void setBaseFragmentCoordinates(double[][][] bfc) {
	baseFragmentCoordinates=bfc;
    }

    public double[][][] getBaseFragmentCoordinates() {
	return baseFragmentCoordinates;
    }
    
    /**
     * The Fragment is built once, with the settings of the first call.
     */
    public Fragment getBaseFrag(CleanSettings settings) {
	if (baseFrag==null) {
	    baseFrag=new Fragment(basemol,baseFragAtoms,null,null,settings);
	}
	return baseFrag;
    }

    /**
     * The fusing atom is always the last entry, after the base fragment atoms in their given
     * order.
     */
    public int[] getFullFragAtoms() {
	if (fullFragAtoms==null) {
	    fullFragAtoms=new int[baseFragAtoms.length+1];
	    for (int i=0;i<baseFragAtoms.length;i++)
		fullFragAtoms[i]=baseFragAtoms[i];
	    fullFragAtoms[fullFragAtoms.length-1]=fusingAtom;
	}
	return fullFragAtoms;
    }
    
    /** 
	Represents an atom positioned on the complete (with the new atom
	added) fragment which was newly added on this fuse step.<br>
	Coordinates of each FusingAtom (position) can be set. This allows 
	to keep the possible positions of various fuse steps and choose among them 
	before fusing the fragments.
     */
    public static class FusingAtom {
	FuseStep fuseStep=null;
	// The conformer of the base fragment to be used to get the coordinates
	int baseFragmentConformer=-1;
	
	// The coordinates of the 'new' atom in this conformer
	double[] coords=null;

	public FusingAtom(FuseStep fuseStep,int baseFragmentConformer) {
	    this.fuseStep=fuseStep;
	    this.baseFragmentConformer=baseFragmentConformer;
	}

	/**
	   Set the coordinates of the new atom for this base fragment conformer
	 */
	public void setCoordinates(double[] c) {
	    // Only the first three values are copied, so the caller's array can be reused.
	    coords=new double[3];
	    for (int i=0;i<3;i++)
		coords[i]=c[i];
	}

	/**
	   Get the coordinates of the complete fragment (including the new atom)
	   with this conformer
	   @param result an array to store the coordinates of the atoms 
	   in its first dimension. The second dimension corresponds to the
	   coordinates called x, y, z.
	   
	 */
	public void getFullFragmentCoordinates(double[][] result) {
	    double[][][] bfc=
		fuseStep.getBaseFragmentCoordinates();
	    int i=0;
	    // Rows follow the conformer's atom order and the new atom goes in the next row. The result
	    // needs at least one row more than the conformer has, and setCoordinates must have been
	    // called first.
	    for (;i<bfc[baseFragmentConformer].length;i++)
		for (int k=0;k<3;k++)
		    result[i][k]=bfc[baseFragmentConformer][i][k];
	    for (int k=0;k<3;k++)
		result[i][k]=coords[k];
	}
	
	/**
	   Get the coordinates of the complete fragment (including the new atom)
	   with this conformer
	   @return an array holding the coordinates. In its first dimension 
	   the atoms are represented, the second dimension corresponds to the
	   coordinates called x, y, z.<br>
	   
	 */
	public double[][] getFullFragmentCoordinates() {
	    double[][] result=
		new double[fuseStep.getFullFragAtoms().length][3];
	    getFullFragmentCoordinates(result);
	    return result;
	}
    }
}
