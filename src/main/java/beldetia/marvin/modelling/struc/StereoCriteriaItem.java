/*
 * Represents one stereo constraint on atom numbers: either a cis/trans double bond, decided by the
 * dihedral angle of four atoms, or a tetrahedral parity, made of a central atom plus up to four
 * ligands with -1 marking a missing one. Callers first ask canCheck whether the criterion can be
 * decided, either from graph invariants and bond lists or from which atoms a coordinate query
 * reports as placed. check then evaluates it on coordinates. When a parity center has exactly one
 * unplaced ligand, addPhantomAtomDescriptors records a phantom ligand and refreshPhantomAtom
 * recomputes its position. cloneWithPermutation maps the atoms into another numbering and discards
 * the clone if it can no longer be decided.
 */
package beldetia.marvin.modelling.struc;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.build.fafuse.WishListItem;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.util.U;

import java.util.Vector;

public class StereoCriteriaItem
{
	public int getCenterAtom()
	{
		// For parity items atoms[0] is the central atom; cis/trans items have no center and give
		// -1.
		if(type==T_P_EVEN || type==T_P_ODD) return atoms[0];
		else return -1;
	}
	public boolean isTypeParity() { return type==T_P_EVEN || type==T_P_ODD; }
	public int[] getInvolvedAtoms()
	{
		// Two passes over atoms: the first counts the non-negative entries so the result can be
		// sized exactly, and the second copies them in their stored order. For example,
		// (5,1,-1,3,-1) gives {5,1,3}.
		int sum=0;
		for(int i=0;i<atoms.length;i++)
			if(atoms[i]>=0) sum++;
		int[] result=new int[sum];
		int indx=0;
		for(int i=0;i<atoms.length;i++)
			if(atoms[i]>=0) result[indx++]=atoms[i];
		return result;
	}

	public static final int T_CT_CIS=1;
	public static final int T_CT_TRANS=2;
	public static final int T_P_EVEN=3;
	public static final int T_P_ODD=4;

	/**
	 * Stays -1 until a constructor sets it, and getTypeString then shows "?".
	 */
	int type=-1;

	/**
	 * For cis/trans this holds four atoms, and the dihedral angle
	 * atoms[0]-atoms[1]-atoms[2]-atoms[3] is measured with atoms[1] and atoms[2] as the
	 * double-bond pair. For parity it holds five atoms: the center at index 0 and ligands at 1..4.
	 */
	int[] atoms=null;

	public StereoCriteriaItem cloneWithPermutation(int[] atomProjection,int[] newGRI,
		                                           int[][] abonds,debugPrintout dout)
	{
		StereoCriteriaItem clone=new StereoCriteriaItem();
		clone.type=type;
		clone.atoms=new int[atoms.length];
		for(int i=0;i<atoms.length;i++)
			{
			int ca=atoms[i];
			// Atom numbers that are negative or outside the projection become -1, which the checks
			// below treat as missing.
			clone.atoms[i]= ca<atomProjection.length && ca>=0 ? atomProjection[ca]:-1;
			}
		// The anonymous query reports every atom as placed, so this check fails only when the
		// mapping produced -1 entries that leave too few atoms.
		boolean cancheck=clone.canCheck(new StereoCriteriaList.coordinateQuery()
										{
										public double[] get(int n) { return null; }
                                        public boolean isPlaced(int n) { return true; }
										},null);

		if(dout!=null)
			{
			dout.printB("Clone item with permutation");
			dout.println("Atom projection: "+U.sel(atomProjection));
			dout.println("New grinv: "+U.sel(newGRI));
			dout.println("This:");
			printout(dout);
			dout.println("Return candidate:");
			clone.printout(dout);
			dout.println("Can be checked: "+cancheck);
			}

		// The invariant check runs only when new invariants are given, and it can still reject a
		// structurally complete clone.
		if(cancheck && newGRI!=null) // grinv check may reject
			{
			cancheck=clone.canCheck(newGRI,abonds,dout);
			}

		if(!cancheck) return null;
		return clone;
		}

	public StereoCriteriaItem() {}

	public StereoCriteriaItem(int ba,int il1,int il2,int il3,int type)
		{
		this.atoms=new int[4];
		atoms[0]=ba;
		atoms[1]=il1;
		atoms[2]=il2;
		atoms[3]=il3;
		this.type=type;
		}

	/**
	 * Each zConfig flag belongs to the ligand at the same position in il. Flags beyond the length
	 * of zConfig stay false, and ligands beyond il.length become -1.
	 */
	public StereoCriteriaItem(int ba,int[] il,boolean[] zConfig,int type)
		{
		this.atoms=new int[5];
		atoms[0]=ba;
		atoms[1]=il.length>0 ? il[0]:-1;
		atoms[2]=il.length>1 ? il[1]:-1;
		atoms[3]=il.length>2 ? il[2]:-1;
		atoms[4]=il.length>3 ? il[3]:-1;

		// mzc is indexed like atoms, so slot 0 (the center) is never flagged and never moved.
		boolean[] mzc=new boolean[5];
		for(int i=0;i<4&&i<zConfig.length;i++) mzc[i+1]=zConfig[i];

		//Bubble sort of the ligands: flagged ones last, otherwise by atom index,
		//missing (-1) atoms behind the present ones
		int n=4;
		boolean swapped=true;
		// Example: il={7,-1,3} and zConfig={false,false,true} end as ligands (7,-1,-1,3), because
		// the flagged 3 goes last even behind the missing entries. Each pass shrinks n because the
		// last slot is then settled.
		while(swapped)
			{
			swapped=false;	
			for(int i=1;i<n;i++)
				{
				if( mzc[i] && !mzc[i+1] ||
					mzc[i] == mzc[i+1] && atoms[i]!=-1 && atoms[i+1]!=-1 && atoms[i]>atoms[i+1] ||
					mzc[i] == mzc[i+1] && atoms[i]==-1 && atoms[i+1]!=-1)
					{
					swapped=true;
					int h=atoms[i];
					atoms[i]=atoms[i+1];
					atoms[i+1]=h;
					boolean b=mzc[i];
					mzc[i]=mzc[i+1];
					mzc[i+1]=b;
					}
				}
			n--;
			}
		this.type=type;
		}

	public boolean isInvolved(int a)
		{
		for(int i=0;i<atoms.length;i++)
			if(this.atoms[i]==a) return true;
		return false;
		}

	public boolean canCheck(int[] grinv,int[][] abonds,debugPrintout dout)
		{
		switch(type)
			{
			case T_CT_CIS:
			case T_CT_TRANS:
				{
				// For each double-bond atom, its neighbours other than the partner must have
				// distinct invariants. If two share a value, cis and trans cannot be told apart.
				// Example: atoms[1] bonded to atoms[2], x and y with grinv[x]==grinv[y] gives
				// false.
				if(grinv!=null || abonds!=null)
					{
					// The "more than three neighbours" rule also means each side has at most two
					// other neighbours, so comparing each one only with the first one seen covers
					// every pair.
					if(abonds[atoms[1]].length>3 || 
						abonds[atoms[2]].length>3)
						throw new UnsupportedOperationException(
							"Inconsystent CT criteria error."+
							" A0="+atoms[0]+" A3="+atoms[3]+
							" L("+atoms[1]+")="+abonds[atoms[1]].length+
							" L("+atoms[2]+")="+abonds[atoms[2]].length);
		
					int d,r;
					for(int m=1;m<=2;m++) // a,b or a,c
						{
						if(m==1) d=2;
						else     d=1;
		
						int prevGRI=-1; // GRIs adjacent to b or c
						boolean bFound=false;
						for(int n=0;n<abonds[atoms[m]].length;n++)
							{
							if(abonds[atoms[m]][n]==atoms[d])
								{
								// The partner appearing twice in the neighbour list is treated as
								// corrupt input and raises an error rather than returning false.
								if(bFound) throw new UnsupportedOperationException(
												"Inconsystent CT criteria error.");
								bFound=true;
								continue;
								}
							r=grinv[abonds[atoms[m]][n]];
							if(prevGRI==-1) prevGRI=r;
							else if(prevGRI==r) 
								{
								return false;
								}
							}
						}
					}
				break;
				}

			case T_P_EVEN:
			case T_P_ODD:
				{
				// If there are two (or more) substituents with equal GRI then
				// there is no way to check them
				if(dout!=null) dout.println("can check?: Parity grinv: "+U.sel(grinv));
				// Each of atoms[0..3] in turn serves as a reference. The loop counts the ligands
				// (1..4) whose invariant matches that reference, and more than one match makes the
				// parity undecidable. Example: ligand invariants 5,5,7,8 give n=2 at c=1, so the
				// result is false.
				for(int c=0;c<4;c++)
					{
					if(atoms[c+1]==-1 || atoms[c]==-1) continue;
					//Count the substituents sharing the GRI of atom 'c'
					int r=grinv[atoms[c]];
					int n=0;
					for(int d=1;d<=4;d++)
						if(atoms[d]!=-1 && grinv[atoms[d]]==r) n++;
					if(n>1) 
						{
						if(dout!=null) 
							dout.println("ct="+n+" gri="+r+" ca not check.");
						return false;
						}
					}
				break;
				}
			}
		return true;
		}

	public boolean canCheck(StereoCriteriaList.coordinateQuery i,debugPrintout dout)
		{
		switch(type)
			{
			case T_CT_CIS:
			case T_CT_TRANS:
				if(dout!=null) dout.println("can check?: Cis/Trans");
				// Cis/trans needs all four atoms present and placed.
				for(int c=0;c<4;c++)
					if(atoms[c]==-1 || !i.isPlaced(atoms[c])) return false;
				return true;
			case T_P_EVEN:
			case T_P_ODD:
				if(dout!=null) dout.println("can check?: Parity");
				// Parity needs at least four of its five atoms present and placed. Check can
				// reconstruct one missing position but not two.
				int n=0;
				for(int c=0;c<5;c++)
					if(atoms[c]!=-1 && i.isPlaced(atoms[c])) n++;
				if(n>=4) return true;
			}
		return false;
		}

	public int addPhantomAtomDescriptors(StereoCriteriaList.coordinateQuery coords,Vector phant,debugPrintout dout)
		{
		if(dout!=null) dout.println("Add phantom atom for this criterion",false,this.toString());

		switch(type)
			{
			case T_CT_CIS:
			case T_CT_TRANS:
				if(dout!=null) dout.println("Cis/Trans criterion, no phantom");
				return 0;

			case T_P_EVEN:
			case T_P_ODD:
				if(dout!=null) dout.println("Parity");

				// Without a placed center there is no anchor for the phantom position.
				if(atoms[0]==-1 || !coords.isPlaced(atoms[0]))
					{
					if(dout!=null) dout.println("Central atom implicit or nonplaced");
					return 0;
					}
				
				int n=0, p=-1;
				// After this loop, p holds the last ligand slot that is absent or unplaced, and n
				// counts the placed ligands. A phantom is made only when exactly one ligand is
				// missing (n==3).
				for(int c=1;c<5;c++)
					{
					if(atoms[c]==-1 || !coords.isPlaced(atoms[c])) p=c;
					else n++;
					}
				if(dout!=null) dout.println("Nonplaced: n="+n+" index: m="+p);

				if(n!=3) 
					{
					if(dout!=null) dout.println("No 3 missing");
					return 0; // only one missing is allowed
					}
				StereoCriteriaList.PhantomAtomDescriptor pad=new StereoCriteriaList.PhantomAtomDescriptor(new double[3],atoms[0]);
				pad.type=type;

				pad.il=new int[3];
				// The remaining three ligands are listed in an order that depends on which slot is
				// missing, so their handedness around the center keeps the stored parity.
				switch(p)
					{
					case 1:	pad.il[0]=atoms[2]; pad.il[1]=atoms[4]; pad.il[2]=atoms[3]; break;
					case 2:	pad.il[0]=atoms[1]; pad.il[1]=atoms[3]; pad.il[2]=atoms[4]; break;
					case 3:	pad.il[0]=atoms[1]; pad.il[1]=atoms[4]; pad.il[2]=atoms[2]; break;
					case 4:	pad.il[0]=atoms[1]; pad.il[1]=atoms[2]; pad.il[2]=atoms[3]; break;
					default:
						break;
					}

				if(type==T_P_EVEN) 
					// Exchange the last two atoms to convert between odd/even
					{int h=pad.il[1]; pad.il[1]=pad.il[2]; pad.il[2]=h; }

				phant.add(pad);
				if(dout!=null) 
					{
					dout.println("Added item:"); 
					pad.printout(dout);
					dout.println("Bonded atom: "+atoms[0]);			
					}
				break;
			}
		// Returns -1 when a descriptor was added and 0 otherwise.
		return -1;
		}	

	public static void refreshPhantomAtom(StereoCriteriaList.coordinateQuery coords,StereoCriteriaList.PhantomAtomDescriptor pad,debugPrintout dout)
		{
		if(dout!=null) dout.println("Update phantom atom coordinates");

		switch(pad.type)
			{
			case T_CT_CIS:
			case T_CT_TRANS:
				if(dout!=null) dout.println("Cis/Trans criterion, no phantom");
				return;

			case T_P_EVEN:
			case T_P_ODD:
				if(dout!=null) dout.println("Parity");
				double[] ba=coords.get(pad.ba);
				double[] i1=coords.get(pad.il[0]);
				double[] i2=coords.get(pad.il[1]);
				double[] i3=coords.get(pad.il[2]);

				// Phantom atom is placed along the normal of the ligand plane
				double[] v1=V.vectProd(V.minus(i2,i1),V.minus(i3,i1));
				double l=V.dot(v1);
				// l is used as the squared length of v1. Nearly collinear ligands give an almost
				// zero normal, so l is forced to 1 to avoid dividing by zero.
				if(l<1e-4)
					{
					System.err.println("Error in phantom atoms: 0 l4v ");
					l=1;
					}
				// Scaling by 1.09/sqrt(l) places the phantom 1.09 units from the center along the
				// unit normal.
				pad.coord=V.plus(ba,V.dot(
					1.09/Math.sqrt(l),v1));
				break;
			}
		}

	public boolean check(StereoCriteriaList.coordinateQuery l,debugPrintout dout)
	{
	double[][] dtf;
	switch(type)
		{
		case T_CT_CIS:
		case T_CT_TRANS:
			dtf=new double[4][];
			dtf[0]=l.get(atoms[0]); dtf[1]=l.get(atoms[1]);
			dtf[2]=l.get(atoms[2]); dtf[3]=l.get(atoms[3]);
			return check(dtf,false,dout);

		case T_P_EVEN:
		case T_P_ODD:
			dtf=new double[5][];
			// Absent ligands stay null, so the positional check can reconstruct them.
			for(int c=0;c<5;c++)
				if(atoms[c]==-1) dtf[c]=null;
				else dtf[c]=l.get(atoms[c]);
			return check(dtf,false,dout);
		}
	throw new UnsupportedOperationException("Unknown stereo type");
	}

	/**
	 * When byAtom is true, coords is indexed by atom number; otherwise coords[0..4] are already in
	 * criterion order.
	 */
	public boolean check(double[][] coords,boolean byAtom,debugPrintout dout)
		{
		if(dout!=null)
			{
			dout.println("Check criteria:");
			printout(dout);
			}

		switch(type)
			{
			case T_CT_CIS:
			case T_CT_TRANS:
				if(dout!=null)
					{
					dout.println("Cis/Trans");
					}

				double angle=WishListItem.calcDihedralAngle(byAtom?coords[atoms[0]]:coords[0],
					byAtom?coords[atoms[1]]:coords[1],byAtom?coords[atoms[2]]:coords[2],
					byAtom?coords[atoms[3]]:coords[3]);
				if(dout!=null)	dout.println("Angle: "+angle);
				if(type==T_CT_CIS)
					{
					// Cis holds when |angle| is below 90 degrees. Trans holds when the angle is
					// within 90 degrees of ±180; for example, -170 gives 180-170=10, which is
					// trans.
					return Math.abs(angle)<90;
					}
				else if(type==T_CT_TRANS)
					{
					return Math.abs(180-Math.abs(angle))<90;
					}
				else break; // missing type

			case T_P_EVEN:
			case T_P_ODD:
				int nonplacedIdx=-1;
				double[][] sorted=new double[5][];
				for(int c=0;c<5;c++)
					{
					sorted[c]=byAtom ? ( atoms[c]==-1? null:coords[atoms[c]] ) :
													   coords[c];
					if(sorted[c]==null) 
						{
						if(nonplacedIdx!=-1)
							System.err.println("Parity check consystency error!");
						nonplacedIdx=c;
						}
					}

				// A missing center is taken as the centroid of the four ligands.
				if(nonplacedIdx==0) // There is an atom coord that has to be guessed
					{
					sorted[0]=new double[3];
					for(int i=0;i<3;i++)
						{
						for(int n=1;n<5;n++)
							sorted[0][i]+=sorted[n][i];
						sorted[0][i]/=4;
						}
					}

				// A missing ligand is placed 1.5 units past the center, on the far side from the
				// centroid of the other three ligands, and written into sorted.
				if(nonplacedIdx>0) // There is an atom ID that has to be guessed
					{	
					sorted[nonplacedIdx]=new double[3];
					for(int i=0;i<3;i++)
						for(int n=1;n<5;n++)
							if(n!=nonplacedIdx)
								sorted[nonplacedIdx][i]+=sorted[n][i];
					V.dotWriteBackToA(1.0/3,sorted[nonplacedIdx]);
					double[] oVect=V.minus(sorted[0],sorted[nonplacedIdx]);
					V.normalizeSafe(oVect);
					V.dotWriteBackToA(1.5,oVect);
					V.copyV(sorted[nonplacedIdx],V.plus(sorted[0],oVect));
					}

				if(V.isSP3Deformed(sorted[0],sorted[1],sorted[2],sorted[3],sorted[4]))
					{
					if(CleanArgs.doVerbose()) CleanArgs.verbose("SP3Deformed!");    
					return false;
					}
				// The sign of (s4-s0)·((s2-s1)x(s3-s1)) is the handedness: positive means ODD,
				// negative means EVEN, and zero satisfies neither.
				double[] oA=V.minus(sorted[2],sorted[1]);
				double[] oB=V.minus(sorted[3],sorted[1]);
				double dotp=V.dot(V.minus(sorted[4],sorted[0]),V.vectProd(oA,oB));
				if(dout!=null) dout.println("Actual parity: "+
					(dotp>0 ? "ODD":(dotp<0?"EVEN":"zero!")) );
				if(type==T_P_ODD)
					{
					return dotp>0;
					}	
				if(type==T_P_EVEN)
					{
					return dotp<0;
					} 
				break;
			}
		throw new UnsupportedOperationException("Unknown stereo type");
		}

	private String getTypeString()
		{
		String ttext="?";
		switch(type)
			{
			case T_CT_CIS:  ttext="CIS"; break;
			case T_CT_TRANS: ttext="TRANS"; break;
			case T_P_EVEN: ttext="EVEN"; break;
			case T_P_ODD: ttext="ODD"; break;
			}
		return ttext;
		}

	public void printout(debugPrintout out)
		{
		out.Tstart();
		out.Trow();
		out.TprintBC("Type:");
		// The atom count is passed together with the type text, so the type cell lines up with the
		// atom row below it.
		out.Tprint(this.atoms.length,getTypeString());
		out.Trow();
		out.TprintBC("Atoms:");
		for(int i=0;i<this.atoms.length;i++)
			out.Tprint(""+atoms[i]);
		out.Tstop();
		}

	@Override
	public String toString()
		{
		// Gives text such as "ODD (5,1,2,3,-1)".
		String text=getTypeString()+" (";
		for(int i=0;i<this.atoms.length;i++)
			text+=(i!=0?",":"")+atoms[i];
		text+=")";
		return text;
		}
}
