package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.JQuatFit;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.BondTable;

import java.util.BitSet;

/**
   Fuses two fragments, based on some common coordinates. <br>
*/
public class FuseFragments implements CallbackIface {
    int[][] 
	fusePairs=null,
	subst1Pairs=null,subst2Pairs=null,
	addedPairs=null;
    double[][][] 
	multiCoord1=null,multiCoord2=null,fusedMultiCoord=null;
    boolean prepareMultiCoord=false;
    double  fitRMS;

    Molecule m1=null,m2=null,fusedMolecule=null;

    /**
       Prepare for the fusion.<br>
       Only the molecule coordinates will be used.<br>
       @param fuseAtoms1 indices of the atoms to be superimposed in the
       first fragment.<br>
       @param fuseAtoms2 indices of the atoms to be superimposed in the
       second fragment.<br>
    */
    public FuseFragments(Molecule mol1,
			 int[] fuseAtoms1,
			 Molecule mol2,
			 int[] fuseAtoms2) {
	setupFuseFragments(mol1,fuseAtoms1,null,
			   mol2,fuseAtoms2,null);
    }
    /**
       Prepare for the fusion.<br>
       Only the molecule coordinates will be used.<br>
       @param fuseAtoms1 indices of the atoms to be superimposed in the
       first fragment.<br>
       @param fuseAtoms2 indices of the atoms to be superimposed in the
       second fragment.<br>
       @param substAtoms1 atoms inside of the first fragment which can be 
       rotated to better accomodate the second fragment.<br> 
       @param substAtoms2 atoms on the surface of the second fragment which can be 
       rotated to better accomodate the first fragment.<br> 
    */
    public FuseFragments(Molecule mol1,
			 int[] fuseAtoms1,
			 int[][] substAtoms1,
			 Molecule mol2,
			 int[] fuseAtoms2,
			 int[][] substAtoms2) {
	setupFuseFragments(mol1,fuseAtoms1,substAtoms1,
			   mol2,fuseAtoms2,substAtoms2);
    }

    /**
       Prepare for the fusion.<br>
       Only the coordinates will be used.<br>
       @param fuseAtoms1 indices of the atoms to be superimposed in the
       first fragment.<br>
       @param fuseAtoms2 indices of the atoms to be superimposed in the
       second fragment.<br>
       @param substAtoms1 atoms inside of the first fragment which can be 
       rotated to better accomodate the second fragment.<br> 
       @param substAtoms2 atoms on the surface of the second fragment which might be 
       rotated to better accomodate the first fragment.<br> 
    */
    public FuseFragments(Molecule mol1,
			 int[] fuseAtoms1,
			 int[][] substAtoms1,
			 Molecule mol2,
			 int[] fuseAtoms2,
			 int[][] substAtoms2,
			 double[][][] coords1,
			 double[][][] coords2) {
	setupFuseFragments(mol1,fuseAtoms1,substAtoms1,
			   mol2,fuseAtoms2,substAtoms2);
	// Array clone is shallow: the outer array is new but each conformer's coordinate rows are
	// still the caller's, and later in-place edits reach them.
	multiCoord1=(coords1.clone());
	multiCoord2=(coords2.clone());
    }
    /**
       Prepare for the fusion.<br>
       Only the coordinates will be used.<br>
       @param fuseAtoms1 indices of the atoms to be superimposed in the
       first fragment.<br>
       @param fuseAtoms2 indices of the atoms to be superimposed in the
       second fragment.<br>
       @param substAtoms1 atoms inside of the first fragment which can be 
       rotated to better accomodate the second fragment.<br> 
       @param substAtoms2 atoms on the surface of the second fragment which might be 
       rotated to better accomodate the first fragment.<br> 
       @param prepareMultiCoord whether to prepare the entire set of coordinates. <br>
    */
    public FuseFragments(Molecule mol1,
			 int[] fuseAtoms1,
			 int[][] substAtoms1,
			 Molecule mol2,
			 int[] fuseAtoms2,
			 int[][] substAtoms2,
			 double[][][] coords1,
			 double[][][] coords2,
			 boolean prepareMultiCoord) {
	setupFuseFragments(mol1,fuseAtoms1,substAtoms1,
			   mol2,fuseAtoms2,substAtoms2);
	multiCoord1=(coords1.clone());
	multiCoord2=(coords2.clone());
	this.prepareMultiCoord=prepareMultiCoord;
    }

    /**
     * The fusion runs lazily on the first request and is reused afterwards.
     */
    public Object callback(String request,Object info) {
	if (fusedMolecule==null)
	    fuseFragments();
	if (request!=null)
	    if (request=="fusedMolecule") {
		return fusedMolecule;
	    } else {
		System.err.println("Unknown request in FuseFragments.callback.");
	    }
	return null;
    }
    
    void setupFuseFragments(Molecule mol1,
			    int[] fuseAtoms1,
			    int[][] substAtoms1,
			    Molecule mol2,
			    int[] fuseAtoms2,
			    int[][] substAtoms2) {
	// When the two fuse lists differ in length nothing is set up, so fusePairs stays null and
	// every later fusion call leaves fusedMolecule null.
	if (fuseAtoms1.length==fuseAtoms2.length) {
	    // The fusion works on clones, so atoms added or moved later never touch the caller's
	    // molecules.
	    m1=mol1.cloneMolecule();
	    m2=mol2.cloneMolecule();
	    int count=0;
	    if (substAtoms1!=null)
		count=substAtoms1.length;
	    if (substAtoms2!=null)
		count+=substAtoms2.length;
	    // fusePairs layout: substituent entries of the first fragment first, then those of the
	    // second, then the plain fuse atoms. Row 0 holds first-fragment indices and row 1
	    // second-fragment indices.
	    fusePairs=new int[2][count+fuseAtoms1.length];
	    int offset=0;
	    if (substAtoms1!=null) {
		subst1Pairs=new int[substAtoms1.length][];
		for (int i=0;i<substAtoms1.length;i++) {
		    subst1Pairs[i]=new int[substAtoms1[i].length];
		    for (int k=0;k<substAtoms1[i].length;k++) {
			subst1Pairs[i][k]=substAtoms1[i][k];
		    }
		    // A 2-entry substituent pairs entries 0 and 1, a 4-entry one pairs entries 1 and 3.
		    // Any other length leaves that column at atom 0.
		    switch (substAtoms1[i].length) {
			case 2: // Atoms on the surface
			    fusePairs[0][i]=substAtoms1[i][0];
			    fusePairs[1][i]=substAtoms1[i][1];
			    break;
			case 4: // Atom inside the molecule to be substituted
			    fusePairs[0][i]=substAtoms1[i][1];
			    fusePairs[1][i]=substAtoms1[i][3];
			    break;
		    }
		}
		// Substituents of the second fragment are written after those of the first, so their
		// columns start here.
		offset=subst1Pairs.length;
	    }
	    if (substAtoms2!=null) {
		subst2Pairs=new int[substAtoms2.length][];
		for (int i=0;i<substAtoms2.length;i++) {
		    subst2Pairs[i]=new int[substAtoms2[i].length];
		    for (int k=0;k<substAtoms2[i].length;k++) {
			subst2Pairs[i][k]=substAtoms2[i][k];
		    }
		    switch (substAtoms2[i].length) {
			case 2: // Atoms on the surface
			    fusePairs[0][offset+i]=substAtoms2[i][0];
			    fusePairs[1][offset+i]=substAtoms2[i][1];
			    break;
			case 4: // Atom inside the molecule to be substituted
			    fusePairs[0][offset+i]=substAtoms2[i][1];
			    fusePairs[1][offset+i]=substAtoms2[i][3];
			    break;
		    }
		}
		offset+=subst2Pairs.length;
	    }
	    for (int i=0;i<fuseAtoms1.length;i++) {
		fusePairs[0][offset+i]=fuseAtoms1[i];
		fusePairs[1][offset+i]=fuseAtoms2[i];
	    }
	}
    }

    public Molecule getFusedMolecule() {
	if (fusedMolecule==null)
	    fuseFragments();
	return fusedMolecule;
    }
    
    /**
     * For a 4-entry pair the atom is moved along its bond from the anchor by the ratio of the two
     * bond lengths. With the anchor at 0, the atom at 1.5 and a reference distance of 1.0, the
     * ratio is 1.5 and the atom ends at 2.25. Every pair then takes the other atom's properties
     * while keeping its own coordinates.
     */
    void doSubstitutions(Molecule mol,Molecule mol2,int[][] pairs) {
	for (int i=0;i<pairs.length;i++) {
	    int atomIdx, otherIdx;
	    MolAtom atom, otherAtom;
	    if (pairs[i].length==4) {
		atomIdx=pairs[i][1];
		otherIdx=pairs[i][3];
		atom=mol.getAtom(atomIdx);
		otherAtom=mol2.getAtom(otherIdx);
		// Scale the bond to the appropriate bond-length
		MolAtom anchor=mol.getAtom(pairs[i][0]);
		MolAtom otherAnchor=mol2.getAtom(pairs[i][0]);
		double otherLen=Math.sqrt((otherAtom.getX()-otherAnchor.getX())*
					  (otherAtom.getX()-otherAnchor.getX())+
					  (otherAtom.getY()-otherAnchor.getY())*
					  (otherAtom.getY()-otherAnchor.getY())+
					  (otherAtom.getZ()-otherAnchor.getZ())*
					  (otherAtom.getZ()-otherAnchor.getZ()));
		double len=Math.sqrt((atom.getX()-anchor.getX())*(atom.getX()-anchor.getX())+
				     (atom.getY()-anchor.getY())*(atom.getY()-anchor.getY())+
				     (atom.getZ()-anchor.getZ())*(atom.getZ()-anchor.getZ()));
		if (otherLen>0) {
		    len/=otherLen;
		    atom.setX((1-len)*anchor.getX()+len*atom.getX());
		    atom.setY((1-len)*anchor.getY()+len*atom.getY());
		    atom.setZ((1-len)*anchor.getZ()+len*atom.getZ());
		}
	    } else {
		atomIdx=pairs[i][0];
		otherIdx=pairs[i][1];
		atom=mol.getAtom(atomIdx);
		otherAtom=mol2.getAtom(otherIdx);
	    }
	    // The coordinates are saved because set() copies the other atom's position too.
	    double x=atom.getX(),y=atom.getY(),z=atom.getZ();
	    atom.set(otherAtom);
	    atom.setXYZ(x,y,z);
	}
    }

    /**
     * In every conformer of c1 this moves atom otherIdx along the atomIdx-to-otherIdx direction,
     * so its distance from atomIdx equals the c2 distance between entry 3 and the anchor. A
     * current distance of 2.2 against a target of 1.1 scales the bond vector by 0.5. A zero-length
     * bond is left alone. c1 is changed in place and returned.
     */
    public static double[][][] doSubstitutions(double[][][] c1,
					double[][] c2,
					int[][] pairs) {
	for (int i=0;i<pairs.length;i++) {
	    if (pairs[i].length==4) {
		final int atomIdx=pairs[i][0];
		final int otherIdx=pairs[i][1];
		final int anchorIdx=pairs[i][2];
		// Scale the bond to the appropriate bond-length
		double len=Math.sqrt(V.dot(V.minus(c2[pairs[i][3]],c2[anchorIdx])));
		for (int k=0;k<c1.length;k++) {
		    double[] atomV=V.minus(c1[k][otherIdx],c1[k][atomIdx]);
		    double otherLen=Math.sqrt(V.dot(atomV));
		    if (otherLen>0) {
			V.plus(c1[k][atomIdx],
			       V.scale(atomV,len/otherLen,atomV),
			       c1[k][otherIdx]);
		    }
		}
	    }
	}
	return c1;
    }
    
    /**
     * Output rows: all c1 atoms first, paired atoms replaced by the midpoint with their c2
     * partner, then the unpaired c2 atoms in c2 order. For example 10 + 8 atoms with 3 pairs give
     * 15 rows. A passed-in result must already have at least that many rows.
     */
    static double[][] pairFit(double[][] c1,
			     double[][] c2,
			     int[][] pairs,
			     double[][] result) {
	final int n=c1.length+c2.length-pairs[0].length;
	if (result==null) {
	    result=new double[n][3];
	}
	JQuatFit fit=new JQuatFit(c1);
	double q=fit.quatfit(c2,pairs);
	debugPrintout deb=CleanArgs.getDebug();
	if (deb!=null) {
	    deb.println("Pair fit quality:"+q);
	    deb.println("Lengths: "+c1.length+" "+c2.length+" "+pairs[0].length);
	}
	for (int i=0;i<c1.length;i++) {
	    result[i][0]=c1[i][0];
	    result[i][1]=c1[i][1];
	    result[i][2]=c1[i][2];
	}
	for (int i=0;i<pairs[0].length;i++) { 
	    // Merge the pair atoms
	    int pairA, pairACopy, pairB;
	    // result[pairA] already holds the c1 position, so summing into it and halving in place
	    // gives the midpoint.
	    result[pairA=pairs[0][i]]=V.scale(V.plus(c1[pairACopy=pairs[0][i]],
						     c2[pairB=pairs[1][i]],
						     result[pairA]),
					      0.5,result[pairA]);
	}
	BitSet set=new BitSet(c2.length);
	for (int i=0;i<pairs[1].length;i++)
	    set.set(pairs[1][i]);
	int length=c1.length;
	for (int i=0;i<c2.length;i++) {
	    if (!set.get(i)) {
		// Add the non-pair atoms
		result[length][0]=c2[i][0];
		result[length][1]=c2[i][1];
		result[length][2]=c2[i][2];
		length++;
	    }
	}
	return result;
    }

    /**
     * With fillOnly, conformers 1.. of c1 are fitted onto conformer 0 using the first-fragment
     * pair atoms on both sides, and each c2 conformer is fitted with the full pairs. Otherwise
     * every c1/c2 combination is pair-fitted, the combination (i,k) going to index i*c2.length+k.
     */
    public static double[][][] simpleFit(double[][][] c1,
					 double[][][] c2,
					 int[][] pairs,
					 boolean fillOnly) {
	final int n=c1[0].length+c2[0].length-pairs[0].length;
	double[][][] coord=null;
	if (fillOnly) {
	    JQuatFit fit=new JQuatFit(c1[0]);
	    int[][] p=new int[2][];
	    p[0]=pairs[0];
	    p[1]=pairs[0];
	    for (int i=1;i<c1.length;i++) {
		fit.quatfit(c1[i],p);
	    }
	    for (int i=0;i<c2.length;i++) {
		fit.quatfit(c2[i],pairs);
	    }
	    coord=fillMultiCoord(c1,c2,pairs);
	} else {
	    coord=new double[c1.length*c2.length][n][3];
	    for (int i=0;i<c1.length;i++) {
		int idx=i*(c2.length);
		for (int k=0;k<c2.length;k++) {
		    coord[idx+k]=pairFit(c1[i],c2[k],pairs,coord[idx+k]);
		}
	    }
	}
	
	return coord;
    }
    
    void fuseFragments() {
	// Nothing happens unless setup succeeded; then fusedMolecule stays null.
	if (fusePairs!=null) {
	    int 
		m1atomnum=m1.getAtomCount(),
		m2atomnum=m2.getAtomCount();
	    double
		q,
		c1[][]=new double[m1atomnum][3],
		c2[][]=new double[m2atomnum][3];
	    // Each stored conformer of the first fragment is first fitted onto the molecule's own
	    // coordinates on the fuse atoms, using the same indices on both sides.
	    if (multiCoord1!=null) {
		for (int i=0;i<m1atomnum;i++) {
		    c1[i][0]=m1.getAtom(i).getX();
		    c1[i][1]=m1.getAtom(i).getY();
		    c1[i][2]=m1.getAtom(i).getZ();
		}
		JQuatFit fit=new JQuatFit(c1);
		int[][] p=new int[2][];
		p[0]=fusePairs[0];
		p[1]=fusePairs[0];
		for (int i=0;i<multiCoord1.length;i++) {
		    fit.quatfit(multiCoord1[i],p);
		}
	    }
	    if (multiCoord2!=null) {
		for (int i=0;i<m2atomnum;i++) {
		    c2[i][0]=m2.getAtom(i).getX();
		    c2[i][1]=m2.getAtom(i).getY();
		    c2[i][2]=m2.getAtom(i).getZ();
		}
		JQuatFit fit=new JQuatFit(c2);
		int[][] p=new int[2][];
		p[0]=fusePairs[1];
		p[1]=fusePairs[1];
		for (int i=0;i<multiCoord2.length;i++) {
		    fit.quatfit(multiCoord2[i],p);
		}
	    }
	    if (subst2Pairs!=null) {
		doSubstitutions(m2,fusedMolecule,subst2Pairs);
	    }
	    if (subst1Pairs!=null) {
		doSubstitutions(fusedMolecule,m2,subst1Pairs);
	    }
	    // Coordinates are re-read after the substitutions, which may have moved atoms.
	    for (int i=0;i<m1atomnum;i++) {
		c1[i][0]=m1.getAtom(i).getX();
		c1[i][1]=m1.getAtom(i).getY();
		c1[i][2]=m1.getAtom(i).getZ();
	    }
	    for (int i=0;i<m2atomnum;i++) {
		c2[i][0]=m2.getAtom(i).getX();
		c2[i][1]=m2.getAtom(i).getY();
		c2[i][2]=m2.getAtom(i).getZ();
	    }
	    if (multiCoord1!=null) {
		for (int i=0;i<multiCoord1.length;i++) {
		    for (int k=0;k<fusePairs[0].length;k++) {
			multiCoord1[i][fusePairs[0][k]][0]=c1[fusePairs[0][k]][0];
			multiCoord1[i][fusePairs[0][k]][1]=c1[fusePairs[0][k]][1];
			multiCoord1[i][fusePairs[0][k]][2]=c1[fusePairs[0][k]][2];
		    }   
		}
	    }
	    if (multiCoord2!=null) {
		for (int i=0;i<multiCoord2.length;i++) {
		    for (int k=0;k<fusePairs[0].length;k++) {
			multiCoord2[i][fusePairs[0][k]][0]=c2[fusePairs[0][k]][0];
			multiCoord2[i][fusePairs[0][k]][1]=c2[fusePairs[0][k]][1];
			multiCoord2[i][fusePairs[0][k]][2]=c2[fusePairs[0][k]][2];
		    }   
		}
	    }
	    // The main fit of the second fragment onto the first over all fuse pairs; its quality is
	    // kept as fitRMS.
	    JQuatFit fit=new JQuatFit(c1);
	    fit.quatfit(c2,fusePairs);
	    fitRMS=fit.q[0];
	    for (int i=0;i<m2atomnum;i++) {
		// The second fragment's atoms take the coordinates left in c2 by the fit.
		m2.getAtom(i).setXYZ(c2[i][0],c2[i][1],c2[i][2]);
	    }
	    // The fused molecule is the first clone itself, so atoms added below grow m1.
	    fusedMolecule=m1;
	    if (multiCoord1!=null) {
		int[][] p=new int[2][];
		p[0]=fusePairs[0];
		p[1]=fusePairs[0];
		for (int i=0;i<multiCoord1.length;i++) {
		    q=fit.quatfit(multiCoord1[i],p);
		}
	    }
	    if (multiCoord2!=null) {
		int[][] p=new int[2][];
		p[0]=fusePairs[1];
		p[1]=fusePairs[1];
		for (int i=0;i<multiCoord2.length;i++) {
		    q=fit.quatfit(multiCoord2[i],p);
		}
	    }
	    double x,y,z;
	    // Each paired atom of the first fragment is placed at the midpoint of itself and its
	    // partner.
	    for (int i=0;i<fusePairs[0].length;i++) { 
		// Merge the pair atoms
		int pairA, pairB;
		x=(c1[pairA=fusePairs[0][i]][0]+
		   c2[pairB=fusePairs[1][i]][0])/2;
		y=(c1[pairA=fusePairs[0][i]][1]+
		   c2[pairB=fusePairs[1][i]][1])/2;
		z=(c1[pairA=fusePairs[0][i]][2]+
		   c2[pairB=fusePairs[1][i]][2])/2;
		c1[pairA][0]=x;
		c1[pairA][1]=y;
		c1[pairA][2]=z;
		fusedMolecule.getAtom(pairA).setXYZ(x,y,z);
	    }
	    if (multiCoord1!=null && multiCoord2!=null) {
		for (int i=0;i<multiCoord1.length;i++) {
		    for (int k=0;k<fusePairs[0].length;k++) {
			multiCoord1[i][fusePairs[0][k]][0]=c1[fusePairs[0][k]][0];
			multiCoord1[i][fusePairs[0][k]][1]=c1[fusePairs[0][k]][1];
			multiCoord1[i][fusePairs[0][k]][2]=c1[fusePairs[0][k]][2];
		    }   
		}
	    }
	    // The set marks second-fragment atoms already present in the fused molecule, so the walk
	    // below adds each of the others once.
	    BitSet set=new BitSet(m2atomnum);
	    for (int i=0;i<fusePairs[1].length;i++)
		set.set(fusePairs[1][i]);
	    int length;
	    int[][] ctab=m2.getCtab();
	    BondTable bondTable=m2.getBondTable();
	    if (addedPairs==null) {
		// One row per unpaired second-fragment atom: {index in the fused molecule, index in the
		// second fragment}. It is built only once.
		addedPairs=new int[m2atomnum-fusePairs[0].length][2];
		length=0;
		for (int i=0;i<fusePairs[1].length;i++) {
		    int
			atom1=fusePairs[0][i],
			atom2=fusePairs[1][i];
		    length=addConnectedAtoms(fusedMolecule,m2,atom1,atom2,
					     ctab,bondTable,set,addedPairs,length);
		}
	    }
	    for (int i=0;i<addedPairs.length;i++) {
		System.err.println("Pair "+i+" "+addedPairs[i][0]+" "+addedPairs[i][1]);
	    }
	    // Without conformers for the second fragment its fitted coordinates serve as the single
	    // conformer.
	    if (multiCoord1!=null && multiCoord2==null) {
		multiCoord2=new double[][][] {c2};
	    }
	    if (prepareMultiCoord && multiCoord1!=null) {
		fusedMultiCoord=fillMultiCoord(multiCoord1,
					       multiCoord2,
					       addedPairs);
	    }
	}
    }

    static double[][][] fillMultiCoord(double[][][] c1,
				       double[][][] c2,
				       int[][] pairs) {
	return fillMultiCoord(c1,c2,pairs,null);
    }

    static double[][][] fillMultiCoord(double[][][] c1,
				       double[][][] c2,
				       int[][] pairs,
				       double[][][] result) {
	if (result==null) {
	    // Rows: first-fragment atoms plus one per added pair. Combination (a,b) goes to index
	    // a*c2.length+b, the first-fragment coordinates overlaid by the second-fragment ones at
	    // the added positions.
	    result=
		new double[c1.length*c2.length][c1[0].length+pairs.length][3];
	}
	for (int a=0;a<c1.length;a++) {
	    for (int b=0;b<c2.length;b++) {
		int idx=a*(c2.length)+b;
		for (int k=0;k<c1[0].length;k++) {
		    result[idx][k][0]=c1[a][k][0];
		    result[idx][k][1]=c1[a][k][1];
		    result[idx][k][2]=c1[a][k][2];
		}
		for (int k=0;k<pairs.length;k++) {
		    result[idx][pairs[k][0]][0]=c2[b][pairs[k][1]][0];
		    result[idx][pairs[k][0]][1]=c2[b][pairs[k][1]][1];
		    result[idx][pairs[k][0]][2]=c2[b][pairs[k][1]][2];
		}
	    }
	}
	return result;
    }
    
    /**
     * Depth-first walk from atom2 through its ctab neighbours in mol2. atom1 is its counterpart in
     * mol. Each unvisited neighbour is copied into mol, bonded to atom1 with a clone of the
     * original bond, and recorded in addedPairs. The set stops revisits, so rings end the walk.
     * The new length is returned.
     */
    int addConnectedAtoms(Molecule mol,
			  Molecule mol2,
			  int atom1,int atom2,
			  int[][] path,
			  BondTable bondTable,
			  BitSet set,
			  int[][] addedPairs,
			  int length) {
	int
	    pathlength=path[atom2].length;
	for (int i=0;i<pathlength;i++) {
	    int newatom=path[atom2][i];
	    if (!set.get(newatom)) {
		// The current atom count is the index the atom about to be added will get.
		int addedlength=fusedMolecule.getAtomCount();
		set.set(newatom);
		mol.add(mol2.getAtom(newatom));
		mol.getAtom(addedlength).set(mol2.getAtom(newatom));
		addedPairs[length][0]=addedlength;
		addedPairs[length++][1]=newatom;
		int bondidx=mol.getBondCount();
		int atom1idx=-1;
		mol.add(mol2.getBond(bondTable.getBondIndex(atom2,newatom)).
			cloneBond(mol.getAtom(atom1),
				  mol.getAtom(addedlength)));
		length=
		    addConnectedAtoms(mol,mol2,addedlength,newatom,path,
				      bondTable,set,addedPairs,length);
	    }
	}
	return length;
    }

    public double getFitRMS() {
	if (fusedMolecule==null)
	    fuseFragments();
	return fitRMS;
    }
    
    /**
     * Uses the prepared array if fusion built one; otherwise the combined array is built anew on
     * each call.
     */
    public double[][][] getMultiCoord() {
	if (fusedMultiCoord!=null)
	    return fusedMultiCoord;
	else
	    return fillMultiCoord(multiCoord1,
				  multiCoord2,			
				  addedPairs,null);
    }

    public double[][][] getMultiCoord(double[][][] array) {
	return fillMultiCoord(multiCoord1,
			      multiCoord2,			
			      addedPairs,array);
    }
    
}
