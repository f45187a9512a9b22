package beldetia.marvin.modules;

import beldetia.marvin.io.formats.smiles.SmilesExport;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import beldetia.util.BondTable;
import beldetia.util.IntVector;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.BitSet;
import java.util.Vector;

/**
 * Marvin module holding the 2D cleaning helpers. Atoms with a Z coordinate of exactly 2.0 count as
 * fixed throughout this class.
 */
public class Clean2D extends MarvinModule
    implements StereoConstants{

    /**
     * The structure in ctab format.
     */
    int[][] ctab;



    // *****************************************************
    // *****     STATIC SUPPORT METHODS             ********
    // *****************************************************

    static void saveMoleculeToFile(MoleculeGraph m, int[] addH_atomIdxes,
				   OutputStream outstream, String molName){
	// With no stream given, the output goes to save.sdf in the working directory.
	if (outstream == null) {
	    try {
		outstream = new
		    FileOutputStream("save.sdf");
	    } catch (IOException ex) {
		
	    }
	}
	
	Molecule mol = (Molecule)m.clone();
	// Atom maps are set to 1-based indices before any atom is removed, so the saved fixed atoms
	// keep their numbers from the full molecule.
	for (int i=mol.getAtomCount()-1;i>=0;i--){
	    mol.getAtom(i).setAtomMap(i+1);
	}
	// Walking backwards keeps the lower indices valid while atoms are removed.
	for (int i=mol.getAtomCount()-1;i>=0;i--){
	    MolAtom a =mol.getAtom(i);
	    if(a.getZ()!=2.000){//not fixed
		mol.removeAtom(a);
	    }
	}
	// The Z value 2.0 is only a fixed marker, so it is cleared before export.
	setZ(mol,0.0);
	mol.setProperty("Name" , molName);
	byte[] ba = mol.toBinFormat("sdf");
	if (ba != null) {
	    try{
		outstream.write(ba);  
	    } catch (IOException ex) {
		
	    }
	    
	}
    }

    static void saveMoleculeToFile(MoleculeGraph mol, boolean onlyFixed,
				   String extraInfo){
	OutputStream outstream = null;
	// The format is the text after the last dot of the path. With no dot, the whole path is used
	// as the format.
	String format = extraInfo.substring(extraInfo.lastIndexOf(".")+1);
	
	try {
	    outstream = new
		FileOutputStream(extraInfo);
	} catch (IOException ex) {
	
	}

	Molecule a =null;
	if(mol instanceof Molecule){
 	    a = (Molecule)mol.clone();
	    for (int i=a.getAtomCount()-1;i>=0;i--){
		a.getAtom(i).setAtomMap(i+1);
	    }
 	    if(onlyFixed){
	    for (int i=a.getAtomCount()-1;i>=0;i--){
		MolAtom atom =a.getAtom(i);
		if(atom.getZ()!=2.000){//not fixed
		    a.removeAtom(atom);
		}
	    } 
	    }
 	    setZ(a,0.0);
	    if(a.getDim()<2)
		a.setDim(2);
	    byte[] ba = a.toBinFormat(format);
	    if (ba != null) {
		try{
		    outstream.write(ba);  
		    System.err.println(" mol saved to "+extraInfo);
		} catch (IOException ex) {
		    
		}
	    }
	}else{
	    // saves the coordinates to extraInfo as a cyclic chain molecule
	    int natom =  mol.getAtomCount();
	    // Coordinates are interleaved: x at 2*i, y at 2*i+1.
	    double[] domain = new double[natom*2];
	    for(int i=0;i<natom;i++){
		MolAtom atom = mol.getAtom(i);
		domain[i*2] = atom.getX();
		domain[i*2+1] = atom.getY();
	    }
	    doubleArray_toMolecule(domain,extraInfo);
	}
    }


    // transforms the coordinates into a cyclic chain molecule and saves it
    static void doubleArray_toMolecule(double[] domain,String path){
	Molecule mol = new Molecule();
	int n = domain.length / 2;
	for (int atomIndex=0;atomIndex < n;++atomIndex){
	    mol.add(new MolAtom(domain[atomIndex*2],domain[atomIndex*2+1]));
	}
	
	// Bonding atom i to (i+1) % n closes the ring. With n = 3 the bonds are 0-1, 1-2 and 2-0. With
	// one atom, the single bond joins the atom to itself.
	for (int atomIndex=0;atomIndex < n;++atomIndex){
	    MolAtom a1 = mol.getAtom(atomIndex);
	    MolAtom a2 = mol.getAtom((atomIndex+1) % n);
	    MolBond b = new MolBond(a1,a2);
	    mol.add(b);
	}
	saveMoleculeToFile(mol,false,path);
    }


    /**
     *  Returns the molecule's name, id or SMILES representation.
     */
    static String getInfo(MoleculeGraph m){
	String smiles = null;
	try{
	    Molecule mc = (Molecule)m;
	    for(int i=0;i<mc.getPropertyCount();i++){
		String key = mc.getPropertyKey(i);
		// The first property in property order whose key contains "name" or "id" anywhere wins, so
		// a key such as "solid" also matches.
		if(key.indexOf("name")!=-1){
		    return mc.getProperty(key);
		}else if(key.indexOf("id")!=-1){
		    return mc.getProperty(key);
		}
		
	    }
	    SmilesExport se = new SmilesExport();
	    smiles = mc.toFormat("smiles:S");
	}catch(Exception ex){
	    smiles = "The molecule cannot be represented as SMILES";
	}
	return smiles;
    }

    /**
     *  <p>Prints flag.
     * @see beldetia.struc.MolAtom
     */
    static void printAtomFlags(int[] flags,int[] stereoIDs){
	for (int i=0;i<flags.length;i++){
	    int flag = flags[i];
	    int parity = 0,id = 0;
	    if(stereoIDs!=null){
		// The low 16 bits and the high 16 bits of each entry are printed separately.
		parity = stereoIDs[i] & 0xffff;
		id     = stereoIDs[i] >> 16;
	    }
	    System.err.println((i+1)+ " id "+parity + " stereoID "+ id + " " +
			(((flag & (0x01 ))!=0)?"RINGATOM ":"")+
			(((flag & (0x80 ))!=0)?"BRANCHSTART ":"")+
			(((flag & (0x02 ))!=0)?"CHAINATOM ":"")+
			(((flag & (0x04 ))!=0)?"TERMINALATOM ":"")+
			(((flag & (0x08 ))!=0)?"STEREOATOM ":"")+
			(((flag & (0x400))!=0)?"STEREO_FIXED ":"")+
			(((flag & (0x10 ))!=0)?"LONEATOM ":"")+
			(((flag & (0x20 ))!=0)?"SMALLFRAG ":"")+
			(((flag & (0x1000))!=0)?"LONEDBSTEREO ":"")+
			(((flag & (0x200))!=0)?"FIXED_AT_PARTIALCLEAN ":"")+
			(((flag & (0x800))!=0)?"PARTIALLY_FIXED ":"")+
			(((flag & (0x40 ))!=0)?"DEGENERATE ":"")+
			(((flag & (0x40000))!=0)?"LONGESTCHAIN ":""));
	}
    }
    /**
     *  <p>Prints flag.
     * @see beldetia.struc.MolAtom
     */
    static void printAtomFlags(int flag){
	System.err.println(" "+
			(((flag & (0x01 ))!=0)?"RINGATOM ":"")+
			(((flag & (0x80 ))!=0)?"BRANCHSTART ":"")+
			(((flag & (0x02 ))!=0)?"CHAINATOM ":"")+
			(((flag & (0x04 ))!=0)?"TERMINALATOM ":"")+
			(((flag & (0x08 ))!=0)?"STEREOATOM ":"")+
			(((flag & (0x400))!=0)?"STEREO_FIXED ":"")+
			(((flag & (0x10 ))!=0)?"LONEATOM ":"")+
			(((flag & (0x20 ))!=0)?"SMALLFRAG ":"")+
			(((flag & (0x1000))!=0)?"LONEDBSTEREO ":"")+
			(((flag & (0x200))!=0)?"FIXED_AT_PARTIALCLEAN ":"")+
			(((flag & (0x800))!=0)?"PARTIALLY_FIXED ":"")+
			(((flag & (0x40 ))!=0)?"DEGENERATE ":"")+
			(((flag & (0x40000))!=0)?"LONGESTCHAIN ":""));
    }


    static void fixedAtomIdxes(MoleculeGraph mol){
	StringBuffer sb = new StringBuffer("Fixed atom indexes :");
	for(int i=0;i<mol.getAtomCount();i++){
	    if(isFixed(mol.getAtom(i)))
		sb.append(""+(i+1)+" ");
	}
	System.err.println(sb.toString());
    }

    static boolean isFixed(MolAtom a){
	return a.getZ()==2.000;
    }


    /**
     *  <p>Prints the internal angles around the given atom.
     */
    static void printIntAng(int atom,MoleculeGraph m,double[][] intAng){
	int[][] ctab = m.getCtab();
	BondTable bt = m.getBondTable();
	int[] nb1 = ctab[atom];
	for(int i=0;i<nb1.length;i++){
	    for(int j=0;j<nb1.length;j++){
		printIntAng(nb1[i],atom,nb1[j],m,intAng);
	    }
	}
    }


    /**
     *  <p>Prints the internal angle a1-atom-a2 if both bonds exist.
     */
    static void printIntAng(int a1,int atom,int a2,MoleculeGraph m,double[][] intAng){
	BondTable bt = m.getBondTable();
	int b1 = bt.getBondIndex(a1,atom);
	int b2 = bt.getBondIndex(atom,a2);
	if((b1>=0)&&(b2>=0))
	    System.out.println((a1+1)+"-"+(atom+1)+"-"+(a2+1)+" "+intAng[b1][b2]);	
    }




    /**
     *  <p>Prints the internal angles between the atom-a1 bond and the other bonds of the atom.
     */
    static void printIntAng(int atom,int a1,MoleculeGraph m,double[][] intAng){
	int[][] ctab = m.getCtab();
	BondTable bt = m.getBondTable();
	
	int[] nb1 = ctab[atom];
	int b1 = bt.getBondIndex(atom,a1);
	for(int i=0;i<nb1.length;i++){
	    if(nb1[i] != a1){
		int b2 = bt.getBondIndex(atom,nb1[i]);
		System.out.println((a1+1)+"-"+(atom+1)+"-"+(nb1[i]+1)+" "+intAng[b1][b2]);
	    }
	}
    }

    /**
     *  <p>Prints, for each atom, the internal angles relative to its first neighbour.
     */
    static void printIntAng(MoleculeGraph m,double[][] intAng){
	int[][] ctab = m.getCtab();
	BondTable bt = m.getBondTable();
	for(int i=0;i<ctab.length;i++){
	    int[] nb1 = ctab[i];
	    // Assumes every atom has at least one neighbour, since nb1[0] is read unguarded.
	    int b1 = bt.getBondIndex(i,nb1[0]);
	    for(int j=1;j<nb1.length;j++){
		int b2 = bt.getBondIndex(i,nb1[j]);
		System.out.println((nb1[0]+1)+"-"+(i+1)+"-"+(nb1[j]+1)+" "+intAng[b1][b2]);
	    }
	}
    }

    static void printBitSetVector(Vector ordering){
	for(int i=0;i<ordering.size();i++){
	    BitSet bs = (BitSet)ordering.get(i);
	    System.err.println(""+i+"th "+bs);
	}
    }

    static void print(int[][] ctab){
	for(int i=0;i<ctab.length;i++)
	    print(ctab[i]);
    }

    static void print(int[] arr){
	for(int i=0;i<arr.length;i++)
	    System.err.print(arr[i]+" ");
	System.err.println();
    }

    static void print(boolean[] arr) {
	for(int i=0;i<arr.length;i++)
	    if(arr[i]) {
		System.err.print(i+" ");
	    }
	System.err.println();
    }

    static void print(MolAtom[] arr,MoleculeGraph m) {
	for(int i=0;i<arr.length;i++)	    
	    System.err.print(m.indexOf(arr[i])+" ");
	System.err.println();
    }

    static void printZ(MoleculeGraph m) {
	for(int i=0;i<m.getAtomCount();i++){
	    MolAtom a = m.getAtom(i);	    
	    System.err.println(i+" "+a.getZ());
	}
    }

    static void print(double[] jetregek){
	for(int i=0;i<jetregek.length;i++)
	    System.err.print(jetregek[i]+" ");
	System.err.println();
    }

    static void print(double[][] jetregek){
	for(int i=0;i<jetregek.length;i++){
	    for(int j=0;j<jetregek[i].length;j++)
		System.err.print(jetregek[i][j]+" ");
	    System.err.println();	    
	}
    }


    static void printBond(int b,MoleculeGraph m) {
	MolBond mb = m.getBond(b);
	System.err.println(m.indexOf(mb.getAtom1())+1 +
			   "-"+(m.indexOf(mb.getAtom2())+1));	
    }

    static void printDoubleCol(double[] domain,int N){
	int Nloop = N;
	// N <= 0 means print every x,y pair in the array.
	if(Nloop<=0)
	    Nloop = domain.length / 2;
	for(int i=0;i<Nloop;i++)
	    System.err.println(domain[i*2]+" "+domain[i*2+1]);
	System.err.println();
    }

    static void printset(long longcode){
	long bit = 1;
	// Prints the index of every set bit from 0 to 63.
	for(int i=0;i<64;i++){
	    if( (bit & longcode) == bit)   
		System.err.print(""+i+ " ");
	    bit <<= 1;
	}
	System.err.println();
    }


    static void printFixedIdxes(MoleculeGraph mol){
	System.err.println("Fixed indexes ");
	for(int i = mol.getAtomCount()-1;i>=0;i--){
	    MolAtom a = mol.getAtom(i);
	    if(a.getZ()==2.000){
		System.err.print((i+1)+" ");
	    }
	}
	System.err.println();
    }

    static String toString(Object[] parts){
	StringBuffer sb = new StringBuffer();
	for(int i=0;i<parts.length;i++)
	    sb.append(" "+parts[i]);
	return sb.toString();
    }

    static String toString(IntVector iv){
	StringBuffer sb = new StringBuffer();
	for(int i=0;i<iv.size();i++)
	    sb.append(" "+(iv.get(i)+1));
	return sb.toString();
    }

    /**
     *  <p>Returns a string representation of the flag for cis trans.
     */
    static String toStringCT(int atomflags){
	// Bits 0x80 and 0x40 both set give CISTRANS, 0x80 alone gives CIS, 0x40 alone gives TRANS.
	int mask = 0xc0;
	int val = atomflags & mask;
	String s = (val == mask)?"CISTRANS":
	    ((val == 128)?"CIS":((val == 64)?"TRANS":""));
	return s;
    }

	//
	// Floyd-Warshall all-pairs shortest paths
	//
	private static void distanceMatrix(BondTable bt, int[][] dist, int[][] pred ) {
		int n = bt.getAtomCount();

		for (int i = 0; i < n; i++ ) {
			for (int j = i+1; j < n; j++) {
				if (bt.getBondIndex(i,j) != -1) {
					dist[i][j] = 1;
					dist[j][i] = 1;
					pred[i][j] = i;
					pred[j][i] = j;
				} else {
					// n stands for "unreachable". Any real path has at most n-1 bonds, and n + n
					// cannot overflow an int.
					dist[i][j] = n;
					dist[j][i] = n;
					pred[i][j] = -1;
					pred[j][i] = -1;
				}
			}
		}

		// The outer index i is the intermediate atom, so paths through atoms 0..i are final before
		// i advances.
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++) {
				for (int k = 0; k < n; k++) {
					int dikj = dist[k][i] + dist[i][j];
					if (dikj < dist[k][j]) {
						dist[k][j] = dikj;
						pred[k][j] = pred[i][j];
					}
				}
			}
		}
	}

	/**
	 * Fills path from 'to' back to 'from' and returns how many entries were written. path needs
	 * room for up to n atoms.
	 */
	private static int getPath(int from, int to, int[] path, int[][] pred) {
		int n = 0;
		while((pred[from][to] != -1) && (from != to) ) {
			path[n++] = to;
			to = pred[from][to];
		}
		path[n++] = from;
		return n;
	}


    public static void printMol(MoleculeGraph m) {
	System.err.println(m);
	System.err.println("Dim "+m.getDim());
	System.err.println("Atoms :"+ m.getAtomCount());
	System.err.println("Bonds :"+ m.getBondCount());
	for(int i=0;i<m.getAtomCount();i++){
	    MolAtom a = m.getAtom(i);
	    System.err.println(i+" atom "+a.toString()+" "+a.getLocation());
	}
	for(int i=0;i<m.getBondCount();i++){
	    MolBond b = m.getBond(i);
	    MolAtom a1 = b.getAtom1();
	    MolAtom a2 = b.getAtom2();	    
	}
    }



  /**
   * Energy function for the partial clean. domain holds interleaved x,y coordinates, and atoms
   * marked in 'fixed' receive no gradient.
   */
  private class PartialOptimization extends FRPRMinimalization {

      private static final int WEIGHT_OF_BONDLENGTH    = 20;
      private static final int WEIGHT_OF_DISTANCE      = 5;
      private static final int WEIGHT_OF_RINGSYMM      = 20;
      private static final int WEIGHT_OF_REALTIVEFIX   = 1000;
	private static final double CCLENGTH =  1.54;
	private static final double  DIST_LIMIT = 3;
	/**
	 * This is (DIST_LIMIT * CCLENGTH)^2 = (3 * 1.54)^2 = 4.62^2 = 21.3444. It is compared against
	 * squared distances so no sqrt is needed.
	 */
	private double distLimit = 21.3444;
	private int[] eP1;
	private int[] eP2;
	private BondTable btab;
	private boolean[] fixed; 
	private  int[][] rings;
	private  double[] idealR;
	private double[] centersX;
	private double[] centersY;
	private int[] feP1;
	private int[] feP2;
	private double[] idealDistance;

	@Override
	double f(double [] domain) throws Exception{

		double energy_lengths = 0;
                double energy_dist = 0;
                double energy_rings = 0;
		double energy_fixfixDist = 0;
		
		int bondNum = eP1.length;
		
		/**
		 * bond length 
		 **/
		double dx = 0,dy =0,abshossz = 0;
		for(int i=0;i<bondNum;i++){
		    int e1 = eP1[i];
		    int e2 = eP2[i];
		    dx = domain[e1*2]-domain[e2*2];
		    dy = domain[e1*2+1]-domain[e2*2+1];
		    abshossz = Math.sqrt(dx*dx+dy*dy);
		    // Squared deviation from the 1.54 C-C bond length.
		    dx = abshossz-CCLENGTH;
		    energy_lengths += dx*dx;
		}
	    
		/**
		 * general distance term
		 **/
		int natom = domain.length/2;
		for(int i=0;i<natom;i++){
		    for(int k=i+1;k<natom;k++){
			// Only non-bonded pairs repel, and only when closer than 4.62.
			if(btab.getBondIndex(i,k)<0){
			    dx = domain[i*2]-domain[k*2];
			    dy = domain[i*2+1]-domain[k*2+1];
			    abshossz = dx*dx+dy*dy;
			    if(abshossz!=0){
				if(abshossz<distLimit){
				    energy_dist += (1/abshossz);
				}
			    }else{
				// Two non-bonded atoms at the same point would make 1/r^2 infinite.
				throw new Exception("division by zero: In optimization f function elements "+i+" "+k);	                        
			    }
			}
		    }
		}
		
		/**
		 * ring symmetry
		 **/
		
		if(rings!=null){
		    int nrings = rings.length;
		    for(int ringidx = 0;ringidx<nrings;ringidx++){
			int[] ring = rings[ringidx];
			int ringlen = ring.length;
			double center_x = 0, center_y = 0;
			for(int i=0;i<ringlen;i++){
			    int atomidx = ring[i];
			    center_x += domain[atomidx*2];
			    center_y += domain[atomidx*2+1];
			}
			center_x /= ringlen;
			center_y /= ringlen;
			// The centres are cached for df, which reads them without recomputing. f must
			// therefore be evaluated on the same domain before df.
			centersX[ringidx] = center_x;
			centersY[ringidx] = center_y;
		    }
		    for(int ringidx = 0;ringidx<nrings;ringidx++){
			int[] ring = rings[ringidx];
			double realCirc_totalErr = 0;
			for(int i=0;i<ring.length;i++){
			    int atomidx = ring[i];		   
			    double derr_x = domain[atomidx*2]-centersX[ringidx];
			    double derr_y = domain[atomidx*2+1]-centersY[ringidx];
			    double norma = Math.sqrt(derr_x*derr_x+derr_y*derr_y)-idealR[ringidx];
			    realCirc_totalErr += (norma*norma);
			}
			// The ring weight is applied per ring. The other weights are applied to the totals
			// below.
			energy_rings += (realCirc_totalErr*WEIGHT_OF_RINGSYMM);
		    }
		}
		/**
		 * therms representing distances between given fix atoms
		 **/
                int fixfixNum = feP1==null?0:feP1.length;
		for(int i=0;i<fixfixNum;i++){
		    int e1 = feP1[i];
		    int e2 = feP2[i];
		    dx = domain[e1*2]-domain[e2*2];
		    dy = domain[e1*2+1]-domain[e2*2+1];
		    abshossz = Math.sqrt(dx*dx+dy*dy);
		    dx = abshossz-idealDistance[i];
		    energy_fixfixDist += dx*dx;
		}
		


		energy_fixfixDist *= WEIGHT_OF_REALTIVEFIX;
		energy_lengths *= WEIGHT_OF_BONDLENGTH;
		energy_dist *= WEIGHT_OF_DISTANCE; 
		return energy_lengths+energy_dist+energy_rings;
	}
		
	@Override
	double[] df(double domain[],double dfdomain[]){
	    
		double dx,dy,abshossz;

		/**
		 * bond length 
		 **/
		int bondNum = eP1.length;
		// Gradient of W*(r-L)^2 with respect to x1 is 2W*(r-L)*dx/r. Atom 2 gets the opposite
		// sign.
		double bond_energy =2*WEIGHT_OF_BONDLENGTH;
		for(int i=0;i<bondNum;i++){
		    int idx1 = eP1[i];
		    int idx2 = eP2[i];
		    dx = domain[idx1*2]-domain[idx2*2];
		    dy = domain[idx1*2+1]-domain[idx2*2+1];
		    abshossz = Math.sqrt(dx*dx+dy*dy);
		    double multiplier = bond_energy*(abshossz-1.54)*(1/abshossz);
		    abshossz = (multiplier)*dx;
		    dy = (multiplier)*dy;
		    // Contributions are added to dfdomain, never assigned, so the caller must pass a
		    // zeroed array.
		    if(!fixed[idx1]){
			dfdomain[idx1*2] += abshossz;
			dfdomain[idx1*2+1] += dy;
		    }
		    if(!fixed[idx2]){
			dfdomain[idx2*2] -= abshossz;
			dfdomain[idx2*2+1] -= dy;
		    }	
		}


		/**
		 * general distance term
		 **/
		int natom = domain.length/2;
		
		// Equals -2 * WEIGHT_OF_DISTANCE. The derivative of 5/r^2 with respect to x1 is
		// -10*dx/r^4, and abshossz here already holds r^2.
		double dist_energy = -10;
		for(int i=0;i<natom;i++){
		    for(int k=i+1;k<natom;k++){
			// Pairs where both atoms are fixed are skipped because neither would move.
			if(btab.getBondIndex(i,k)<0 && (!fixed[i] || !fixed[k])){
			dx = domain[i*2]-domain[k*2];
			dy = domain[i*2+1]-domain[k*2+1];
			abshossz = dx*dx+dy*dy;
			if(abshossz<distLimit){
			    double multiplier = dist_energy/(abshossz*abshossz) ;
			    abshossz = multiplier*dx;
			    dy = multiplier*dy;
			    if(!fixed[i]){
				dfdomain[i*2] += abshossz;
				dfdomain[i*2+1] += dy;	
			    }
			    if(!fixed[k]){
				dfdomain[k*2] -= abshossz;
				dfdomain[k*2+1] -= dy;	
			    }				    
			}
			}
		    }
		}
		
		
		/**
		 * ring symmetry
		 **/
		
		double ringsym_energy =2*WEIGHT_OF_RINGSYMM;
		if(rings!=null){
		    int nrings = rings.length;
		    for(int ringidx = 0;ringidx<nrings;ringidx++){
			int[] ring = rings[ringidx];
			
			int ringlen = ring.length;
			// Moving one atom also moves the ring centre by 1/ringlen of that step, hence the
			// factor. A six-membered ring gives 40 * 5/6, about 33.3.
			double multiplier = ringsym_energy * (ringlen-1)/ringlen;
			double center_x = centersX[ringidx];
			double center_y = centersY[ringidx];
			for(int ralidx=0;ralidx<ringlen;ralidx++){
			    int atomidx = ring[ralidx];
			    if(!fixed[atomidx]){
				dx = domain[atomidx*2]-center_x;
				dy = domain[atomidx*2+1]-center_y;
				double distI = Math.sqrt(dx*dx+dy*dy);
				// An atom sitting on the centre would divide by zero, so EPS is used instead.
				if(distI == 0.0)
				    distI = EPS;
				double dN = multiplier*(distI-idealR[ringidx])/distI;
				abshossz = dN*dx;
				dy = dN*dy;
				
				dfdomain[atomidx*2] +=  abshossz ;
				dfdomain[atomidx*2+1] +=  dy;
				
			    }			    
			}			
		    }
		}
		/**
		 * therms representing distances between given fix atoms
		 **/
		int fixfixNum = feP1==null?0:feP1.length;
		// Same form as the bond term, pulling each fixed pair towards idealDistance[i] with weight
		// 2 * 1000.
		double energy_weight = 2*WEIGHT_OF_REALTIVEFIX;
		for(int i=0;i<fixfixNum;i++){
		    int e1 = feP1[i];
		    int e2 = feP2[i];
		    dx = domain[e1*2]-domain[e2*2];
		    dy = domain[e1*2+1]-domain[e2*2+1];
		    abshossz = Math.sqrt(dx*dx+dy*dy);
		    double multiplier = energy_weight*((abshossz-idealDistance[i])*(1/abshossz));
		    abshossz = (multiplier)*dx;
		    dy = (multiplier)*dy;
		    if(!fixed[e1]){
			dfdomain[e1*2] += abshossz;
			dfdomain[e1*2+1] += dy;
		    }
		    if(!fixed[e2]){
			dfdomain[e2*2] -= abshossz;
			dfdomain[e2*2+1] -= dy;
		    }
		}
		return dfdomain;
	}

  }

}
