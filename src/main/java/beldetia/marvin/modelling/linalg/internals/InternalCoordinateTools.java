/*
 * Static helpers for Wilson B matrices of internal coordinates: rows are built by central finite
 * differences of each coordinate's value, compared with the analytic rows an
 * InternalCoordinateSystem supplies, printed, and multiplied with Cartesian or internal vectors.
 * Each BMatrixLine stores three derivatives (x, y, z) per atom, in the same order as its atom
 * index array. Every product here pairs element 3*j+c of a row with global position 3*atomIndex+c.
 * main reads molecules, builds a system for each one and runs the analytic-versus-numeric check,
 * so the numeric routines serve as the reference. The static verbose level only controls whether
 * matching rows are printed.
 */
package beldetia.marvin.modelling.linalg.internals;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.EquationSequenceSolver;
import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.linalg.SparseArray;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinate.BMatrixLine;
import beldetia.struc.Molecule;

import java.io.IOException;

public class InternalCoordinateTools {
	/**
	 * Above zero, rows that match in debugAnalitycBMatrix are printed too; main sets it to 1.
	 */
	private static int verboseLevel=1;
	
	private BMatrixLine[] bMat = null;
	private InternalCoordinateSystem ics = null;
	private double[] cartesianForces = null;
	private double[] internalForces = null;
	private EquationSequenceSolver geqs = null;

	
	public BMatrixLine[] getBMat() {
		return this.bMat;
	}
	public void setBMat(BMatrixLine[] bMat) {
		this.bMat = bMat;
	}
	
	public double[] getCartesianForces() {
		return this.cartesianForces;
	}
	public void setCartesianForces(double[] cartesianForces) {
		this.cartesianForces = cartesianForces;
	}
	
	public InternalCoordinateSystem getIcs() {
		return this.ics;
	}
	public void setIcs(InternalCoordinateSystem ics) {
		this.ics = ics;
	}
	public double[] getInternalForces() {
		return this.internalForces;
	}
	public void setInternalForces(double[] internalForces) {
		this.internalForces = internalForces;
	}
	
	
	//Numeric derivative of the internal coordinate wrt. the cartesian coordinates
	//On input the molecule must be present in its current location! 
	public static BMatrixLine getNumericBMatrixRow(InternalCoordinate ic) {
		// Central difference step; the error of (f(x+d)-f(x-d))/2d shrinks with d squared, while a
		// much smaller step would lose the difference to rounding.
		final double deltaX=0.000001;
		double[] coords=null;
		int[] atomIndeces= ic.getAtomIndeces();
		double[] derivatives=new double[3*atomIndeces.length];
		// The coordinates are nudged in this array, so the method relies on getValue reading the
		// same array; the third nudge of each step puts the original value back, leaving the
		// geometry as it was on return.
		coords=ic.getCartesianCoordinates();
		int internalIndex;
		for (int i=0;i<atomIndeces.length;i++){
			// Global Cartesian position of the atom's x; j walks x, y, z, so atom 4 covers
			// positions 12, 13 and 14.
			internalIndex=3*atomIndeces[i];
			for (int j=0;j<3;j++,internalIndex++){
				coords[internalIndex]+=deltaX;
				double plusValue = ic.getValue();
				coords[internalIndex]-=(2*deltaX); 
				double minusValue = ic.getValue();
				coords[internalIndex]+=deltaX; //restore original coordinates
				// Stored at local slot 3*i+j in atomIndeces order, not at the global position; the
				// value difference passes through checkValueChange before being divided by the
				// 2e-6 span.
				derivatives[i*3+j]=ic.checkValueChange(plusValue-minusValue)/(2*deltaX);
			}
		}
		return ic.new BMatrixLine(atomIndeces,derivatives);
	}
	
	public static BMatrixLine[] getNumericBMatrix(InternalCoordinateSystem ics) {
		BMatrixLine[] bMat=null;
		InternalCoordinate[] ics1=ics.getInternalCoordinates();
		// One row per internal coordinate, in the order getInternalCoordinates returns them, so
		// numeric row i lines up with analytic row i.
		bMat= new BMatrixLine[ics1.length];
		for (int i=0;i<bMat.length;i++){
			bMat[i]=getNumericBMatrixRow(ics1[i]); 
		}
		
		return bMat;
	}

	/**
	 * Compares each analytic row with its numeric counterpart by the squared Euclidean distance of
	 * their elements. It returns false if any row exceeds 0.001, but keeps going so every mismatch
	 * is printed. Example: one element off by 0.04 gives 0.0016 and is reported, while one off by
	 * 0.03 gives 0.0009 and passes.
	 */
	public static boolean debugAnalitycBMatrix(InternalCoordinateSystem ics){
		boolean updated=true;
		BMatrixLine[] bMat=ics.getBMatrix();
		BMatrixLine[] bMatCmp=InternalCoordinateTools.getNumericBMatrix(ics);
		int[] neighbours;
		double norm;
		InternalCoordinate[] icl=ics.getInternalCoordinates();
		for (int i=0;i<icl.length;i++){
			norm=0;
			// Runs over the numeric row's length, so the analytic row must hold at least as many
			// elements, in the same atom order.
			for (int j=0;j<bMatCmp[i].lineElements.length;j++){
				norm+=(bMatCmp[i].lineElements[j]-bMat[i].lineElements[j])*(bMatCmp[i].lineElements[j]-bMat[i].lineElements[j]);
			}
			if (norm>0.001) {
				System.err.println(internalCoordinateToString(icl[i]));
				neighbours=icl[i].getAtomIndeces();
				int[] atoms=null;
				atoms=new int[neighbours.length];
				int k=0;
				for (int j = 0; j < neighbours.length; j++) {
					atoms[k++]=neighbours[j];  
				}
				for (int j=0;j<atoms.length;j++){
					System.err.print("\t"+(atoms[j])+"\t");
				}
				System.err.println();
				
				// Prints three lines, x then y then z, each with an analytic and a numeric value
				// per atom side by side.
				for (int j=0;j<3;j++){
					for (int k1=0;k1<atoms.length;k1++){
						System.err.print(debugPrintout.formatNumber(8,3,bMat[i].lineElements[(k1)*3+j])+debugPrintout.formatNumber(8,3,bMatCmp[i].lineElements[(k1)*3+j]));
					}
					System.err.println();
				}
				System.err.println();
				updated=false;
			} else {
				if (InternalCoordinateTools.getVerboseLevel()>0) System.err.println(internalCoordinateToString(icl[i]));
			}
		}
		
		return updated;
	}
	
	/**
	 * Builds a dashed separator line, a label for types 1 to 4 (or the raw type number otherwise),
	 * the atom indices joined by dashes, and the value; at least one atom index is required.
	 */
	public static String internalCoordinateToString(InternalCoordinate ic){
		String ret="--------------------------------\n";
		String type="";
		double value=ic.getValue();
		switch (ic.getType()){
			case 1:
				type=" Bond strech for";
			break;
			case 2:
				type=" Bond angle for";
				// Angle types are multiplied by 180/pi to print degrees, so 1.5708 shows as about
				// 90.000; bond stretch values are printed unconverted.
				value=value*57.29577951308232;
			break;
			case 3:
				type=" Dihedral angle for";
				value=value*57.29577951308232;
			break;
			case 4:
				type=" Out-of-plane bending for";
				value=value*57.29577951308232;
			break;
			default:
				type=" Type #"+ic.getType()+" internal coordinate for";
		}
		int[] nb=ic.getAtomIndeces();
		ret+=type;
		ret+=" "+nb[0];
		for (int i=1;i<nb.length;i++){
			ret+="-"+nb[i];
		}
		ret+="\tValue: "+ debugPrintout.formatNumber(8,3,value);
		return ret;
	}

	
	public static void main(String[] args) {
		MolImporter mi = null;
		setVerboseLevel(1);
		try {
			// No argument, or a single dash, reads from standard input; otherwise the first
			// argument names the input file.
			if ((args.length == 0)||(args[0].equals("-"))) {
				mi = new MolImporter(System.in);
			} else {
				mi = new MolImporter(args[0]);
			}
			Molecule m = mi.read();
			
			int mc=1;
			
			while (m!=null){
				System.err.println("Processing molecule #"+(mc));
				// Molecules with fewer than three dimensions are cleaned to 3D first, since the
				// derivatives need a 3D geometry.
				if (m.getDim()<3) m.clean(3,null);
				InternalCoordinateSystem ics = new InternalCoordinateSystem(m);
				ics.setCosAngleEnabled(true);
				
				
				// A mismatch writes the molecule as SDF to both standard output and standard
				// error, so failing structures can be collected from standard output alone.
				if (!InternalCoordinateTools.debugAnalitycBMatrix(ics)){
					System.out.println(m.toFormat("sdf"));
					System.err.println(m.toFormat("sdf"));
				} else {
					System.err.println("Internal coordinates are ready to use.");
				}
				m=mi.read();
				mc++;
			}
		}catch(MolFormatException e) {
			e.printStackTrace();
		}catch(IOException e) {
			e.printStackTrace();
		}
		
	}
	
	public static int getVerboseLevel(){
		return verboseLevel;
	}
	public static void setVerboseLevel(int verbose){
		verboseLevel=verbose;
	}
	
	/**
	 * Computes B·a for a Cartesian vector a of length 3N, one value per row. b is filled and
	 * returned when given, and needs at least bMat.length entries; otherwise a new array is made.
	 * Example: a row with atoms {2} and elements (1,0,0) yields a[6].
	 */
	public static double[] bMul(BMatrixLine[] bMat, double[] a, double[] b) {
		double[] ret;
		if (b==null) {
			ret= new double[bMat.length];
		} else {
			ret=b;
		}
		BMatrixLine bLine;
		for (int i = 0; i < bMat.length; i++) {
			bLine=bMat[i];
			ret[i]=0;
			for (int j = 0; j < bLine.atomIndeces.length; j++) {
				ret[i]+=bLine.lineElements[j*3] * a[bLine.atomIndeces[j]*3];
				ret[i]+=bLine.lineElements[j*3+1] * a[bLine.atomIndeces[j]*3+1];
				ret[i]+=bLine.lineElements[j*3+2] * a[bLine.atomIndeces[j]*3+2];
			}
		}
		return ret;
	}
	
	/**
	 * Accumulates the transpose product into b: each row's elements, scaled by a[i], are added at
	 * the x, y, z positions of its atoms. b is cleared first and must be supplied; with b null
	 * nothing is computed and null is returned.
	 */
	public static double[] bTMul(BMatrixLine[] bMat, double[] a, double[] b) {
		double[] ret=b;
		if (ret==null) {
			return ret;
		}
		JLinAlg.VectClear(ret);
		BMatrixLine bLine;
		for (int i = 0; i < bMat.length; i++) {
			bLine=bMat[i];
			JLinAlg.VectScale(bLine.lineElements,a[i]);
			for (int j = 0; j < bLine.atomIndeces.length; j++) {
				ret[bLine.atomIndeces[j]*3]+=bLine.lineElements[j*3];
				ret[bLine.atomIndeces[j]*3+1]+=bLine.lineElements[j*3+1];
				ret[bLine.atomIndeces[j]*3+2]+=bLine.lineElements[j*3+2];
			}
		}
		return ret;
	}
	
	/**
	 * Regroups the rows by atom index: each output SparseArray holds the row numbers i in which
	 * that index occurs, paired with the element at the atom's local slot k of that row's line
	 * array.
	 */
	public static SparseArray[] bTranspose(BMatrixLine[] bMat) {
		double[][] acum;
		int[][] iacum;
		SparseArray[] ret=null;
		int[] icount=null;
		int maxIndex=0;
		BMatrixLine l;
		int[] dummyIndeces=null;
		double[] dummyElements=null;
		// maxIndex ends one past the largest atom index over all rows, so indices {0, 4, 2} give
		// 5, which sets the output length.
		for(int i=0;i<bMat.length;i++){
			l=bMat[i];
			dummyIndeces = l.getAtomIndeces();
			for(int k=0;k<dummyIndeces.length;k++) {
				if (dummyIndeces[k]>=maxIndex) {
					maxIndex=dummyIndeces[k]+1;
				}
			}
		}
		
		icount=new int[maxIndex];
		ret= new SparseArray[maxIndex];
		
		for (int i=0;i<bMat.length;i++) {
			l=bMat[i];
			dummyIndeces = l.getAtomIndeces();
			for(int k=0;k<dummyIndeces.length;k++) {
				icount[dummyIndeces[k]*3]++;
				icount[dummyIndeces[k]*3+1]++;
				icount[dummyIndeces[k]*3+2]++;
			}
		}
		
		acum=new double[icount.length][0];
		iacum=new int[icount.length][0];
		// Sizes each bucket from its count, then resets the count so it serves as the fill cursor
		// in the next pass.
		for (int i=0;i<acum.length;i++) {
			acum[i]=new double[icount[i]];
			iacum[i]=new int[icount[i]];
			icount[i]=0;
		}
		for (int i=0;i<bMat.length;i++) {
			l=bMat[i];
			dummyIndeces = l.getAtomIndeces();
			dummyElements = l.getLineArray();
			for(int k=0;k<dummyIndeces.length;k++) {
				iacum[dummyIndeces[k]][icount[dummyIndeces[k]]]=i;
				acum[dummyIndeces[k]][icount[dummyIndeces[k]]]=dummyElements[k];
				icount[dummyIndeces[k]]++;
			}
			
		}
		for (int i=0;i<ret.length;i++){
			ret[i]=new SparseArray(iacum[i],acum[i]);
		}

		return ret;
	}
	
	/**
	 Forms internal product of two rows of the B matrix, to obtain an element of the Wilson G-matrix, to form
	 the G matrix by repeatedly calling this method a sparse structure based on sorted arrays could be useful.
	 To find the (i,j)th element of the G matrix, one need to sort the i,j rows on their (aprior sorted) atom
	 indeces in increasing order, then search for pairs of common atom positions in the iterative manner like a
	 merge in the merge sort algorithm
	 */
	public static double bijMul(BMatrixLine[] bMat, int i, int j) {
		BMatrixLine l1=bMat[i];
		BMatrixLine l2=bMat[j];
		double ret=0;
		int i1=0, i2=0;
		
		// Both rows' atom index arrays must be ascending with no repeats; on a match the x, y and
		// z parts are multiplied pairwise and summed. Example: atoms {1,3,5} and {3,4,5}
		// contribute only through atoms 3 and 5.
		while((i1<l1.atomIndeces.length)&&(i2<l2.atomIndeces.length)) {
			if (l1.atomIndeces[i1]==l2.atomIndeces[i2]) {
				ret+=l1.lineElements[i1*3]*l2.lineElements[i2*3];
				ret+=l1.lineElements[i1*3+1]*l2.lineElements[i2*3+1];
				ret+=l1.lineElements[i1*3+2]*l2.lineElements[i2*3+2];
			}
			// Advances the side with the smaller index; on equal indices the second row advances,
			// and the next comparison then moves the first row past the shared atom.
			if (l1.atomIndeces[i1]<l2.atomIndeces[i2]) { 
				i1=Math.min(i1+1,l1.atomIndeces.length);
			} else {
				i2=Math.min(i2+1,l2.atomIndeces.length);
			}
		}
		return ret;
	}
	
}
