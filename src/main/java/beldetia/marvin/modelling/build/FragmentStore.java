/*
 * Stores, for a molecule built up by a fuse command sequence, the coordinates and metric vectors
 * of every atom in up to multi conformers. It also keeps each atom's conformer count, its
 * effective dimension per conformer and the index of the last fusing command that covered it.
 * updateFcmd marks atoms as fused, and setMetric writes metric values. The coords, dims and confs
 * arrays are public and are not filled here. Readers return coordinates cut to each atom's
 * effective dimension, write skeleton molecules to files, or print HTML debug tables of the stored
 * state and of bond lengths, angles and dihedrals computed from it.
 */
package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.debug.CleanDebug;
import beldetia.marvin.modelling.debug.Printouts;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.linalg.multiDim;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.FileOutputStream;
import java.io.PrintStream;

public class FragmentStore{
	public FuseCommandSequence seq; 
	public int atoms=0;  // # atoms in the fragmented system
	public int multi=0;  // maximum number of conformers per atom
	public double[] denergy=null; // dreiding energy per conformer
	
	/**
	 * One multiDim per conformer, each sized atoms x 3.
	 */
	public multiDim[] coords=null; // [multi][atoms][3D]
	/**
	 * A single block with atoms*multi rows, where the row for conformer c and atom a is c*atoms+a.
	 * Its column count is taken from coords[0].getMaxDim().
	 */
	public multiDim metric=null; // [multi*atoms][3D]
	
	public int[] confs=null; // [# atoms] actual conf #/atom
	public int[][] dims=null; // [# conf][# atoms] actual dim/atom/conf
	/**
	 * A value of -1 means no fusing command has covered the atom yet.
	 */
	public int[] fcmd=null; // [# atoms] last _fusing_ command ind. for every atom. (doesn't show splitting)
	public int maxDim=3;  // max eff. dimension
	
	/**
	 * coords[0] is read to size the metric, so maxConfs must be at least 1. Every atom starts with
	 * zero conformers, zero dimensions and fcmd -1.
	 */
	public FragmentStore(FuseCommandSequence fuseSequence, int maxConfs){
		seq=fuseSequence;
		atoms=seq.mol.a;
		multi=maxConfs;
		
		coords=new multiDim[multi];
		for(int i=0;i<multi;i++) coords[i]=new multiDim(atoms,3);
		metric=new multiDim(atoms*multi,coords[0].getMaxDim());
		
		confs=new int[atoms];
		dims=new int[multi][atoms];
		fcmd=new int[atoms];
		for(int i=0;i<atoms;i++){
			confs[i]=0;
			for(int j=0;j<multi;j++) dims[j][i]=0;
			fcmd[i]=-1;
		}
	}
	
	// tests consistency and returns an array: [conf][atom][dim]
	public double[][][] getCoordinateArray(int[] atList){
		// test consistency
		int confN=confs[atList[0]];
		// A mismatch only prints a warning and does not stop the copy. The result is sized by the
		// conformer count of the first listed atom.
		for(int i=0;i<atList.length;i++)
			if(confN!=confs[atList[i]]) System.err.println("Consystency error in FragmentStore: conformer count mismatch");
		
		double[][][] cca=new double[confN][atList.length][3];
		for(int i=0;i<confN;i++)
			for(int j=0;j<atList.length;j++)
				for(int k=0;k<3;k++){
					cca[i][j][k]=coords[i].getV(atList[j],k);
					// A component k is cleared only when the atom's dimension is strictly below k.
					// For example, dims 1 keeps components 0 and 1 and zeroes component 2.
					if(dims[i][atList[j]]<k) cca[i][j][k]=0;
				}
		
		return cca;
	}
	
	// appends one conformer (or all of them if cNr is -1) to the file; returns the maximum dimension
	public int writeConformer(String fn, int cNr){
		int mD=0; // maximum dimension
		
		// -- create skeleton representation: only bonds inside a fused fragment are kept
		try{
			// 1. copy the original molecule and drop bonds between different fragments
			Molecule mSkel=new Molecule();
			// The atom indices of the copy match the store's atom indices, so fcmd and coords can
			// be indexed by mSkel positions.
			seq.mol.getOriginalMolCopy().clonecopy(mSkel);
			
			int atm1,atm2;
			// The loop runs backwards so that removing bond i does not shift the bonds still to be
			// checked.
			for(int i=mSkel.getBondCount()-1;i>=0;i--){
				atm1=mSkel.indexOf(mSkel.getBond(i).getAtom1());
				atm2=mSkel.indexOf(mSkel.getBond(i).getAtom2());
				// A bond survives only when both of its atoms carry the same non-negative fusing
				// command.
				if(!(fcmd[atm1]>=0 && fcmd[atm1]==fcmd[atm2]))
					mSkel.removeBond(mSkel.getBond(i));
			}
			
			// 2. open file
	  		PrintStream f=new PrintStream(new FileOutputStream(fn,true));
	  		// The stream opened above appends to fn. The output is sdf when fn ends with .sdf and
	  		// mol otherwise.
	  		String fmt="mol";
	  		if(fn.endsWith(".sdf")) fmt="sdf";
	  		
	  		// 3. save conformers
			int start=0; if(cNr!=-1) start=cNr;
			// When cNr is -1, conformers 0 up to the count of the first operand atom of command 0
			// are written. Otherwise only cNr is written; cNr=2 runs the loop once, with cc=2.
			int end=confs[seq.OP1_Ref[0]]; if(cNr!=-1) end=cNr+1;
			for(int cc=start;cc<end;cc++){
				// - position for atoms outside the fused fragments: that of atom 0
				double cx,cy,cz;
				// largest x coordinate (not used further)
				double maxmin=coords[cc].getV(0,0);
				for(int i=1;i<seq.mol.a;i++) if(maxmin < coords[cc].getV(i,0)) maxmin = coords[cc].getV(i,0);
				// Atoms not yet fused are collapsed onto atom 0's position. Its y and z are used
				// only when atom 0 has at least two dimensions.
				cx=coords[cc].getV(0,0);
				cy=(dims[cc][0]<2 ? 0:coords[cc].getV(0,1));
				cz=(dims[cc][0]<2 ? 0:coords[cc].getV(0,2));
				// - save all of this conformer
				for(int i=0;i<seq.mol.a;i++){
					MolAtom ma=mSkel.getAtom(i);
					int effDim=dims[cc][i];
					// Each unfused atom becomes atomic number 1 at that shared point. Unfused
					// atoms do not raise the returned maximum dimension.
					if(fcmd[i]<0){ ma.setX(cx); ma.setY(cy); ma.setZ(cz); ma.setAtno(1);}
					else{
						// mD tracks the largest effective dimension among fused atoms over all
						// conformers written in this call.
						if(effDim>mD) mD=effDim;
						ma.setX(coords[cc].getV(i,0)); 
						ma.setY((effDim<2 ? 0:coords[cc].getV(i,1)));
						ma.setZ((effDim<3 ? 0:coords[cc].getV(i,2)));
					}
				}
				// The dimension is set to 3 before export, even when some atoms are flat.
				mSkel.setDim(3);
				f.print(mSkel.toFormat(fmt));
			}
  		}catch(Exception e){}
  		// Any exception is swallowed. The returned value then covers only the conformers handled
  		// before the failure.
  		return mD;
	}public void writeAllConformers(String fn){writeConformer(fn,-1);}
	/**
	 * Does nothing when no debug printout is configured. Otherwise each conformer goes to its own
	 * sdf file under DEBUG/struc/, named from a fresh id plus _conf and the index. Every file gets
	 * a caption with its maximum dimension and shares the group label comment. The applet page
	 * then lists them all.
	 */
	public void writeConformersApplet(String fn, String comment){
		// 1. get debug output
		debugPrintout dpo=CleanArgs.getDebug();
		if(dpo==null) return;
		int ccNr=confs[seq.OP1_Ref[0]];
		String fnames[]=new String[ccNr];
		String comments[]=new String[ccNr];
		String groups[]=new String[ccNr];
		
		// create new id as basename
		String id=CleanDebug.getNewStringID();
		// 2. write all conformers
		for(int ccInd=0;ccInd<ccNr;ccInd++){
			fnames[ccInd]=id+"_conf"+ccInd+".sdf";
			
			int maxD=writeConformer("DEBUG/struc/"+fnames[ccInd],ccInd);
			comments[ccInd]="C: "+ccInd+" (maxD="+maxD+")";
			groups[ccInd]=comment;
		}
		Printouts.placeApplet(fnames,fn,comments,groups,ccNr,"Show fragments",dpo);
	}
	
	/**
	 * The length comes from atom 0's conformer count. When no energies are set, the array is all
	 * zeros.
	 */
	public double[] getEnergyArray(){
		// conformer count is taken from atom 0
		double a[]=new double[confs[0]];
		if(denergy!=null)
			for(int i=0;i<confs[0];i++) a[i]=denergy[i];
			
		return a;
	}
	
	/**
	 * Copies each conformer of atom 0's count, for every atom, into a [conf][atom][3] array
	 * through getCoordinate.
	 */
	public double[][][] getCoordArray(){
		double a[][][]=new double[confs[0]][atoms][3];
		for(int ccInd=0;ccInd<confs[0];ccInd++){
			for(int atInd=0;atInd<atoms;atInd++){
				double c[]=getCoordinate(ccInd,atInd);
				for(int d=0;d<3;d++) a[ccInd][atInd][d]=c[d];
			}
		}
		return a;
	}
	
	public void printOut(debugPrintout dpo){
		// Nothing is printed unless a printout exists and reports that it will print.
		if(dpo==null || !dpo.getWillPrint()) return;
		// 1. static prms
		int maxConf=0;
		// The highest conformer count over all atoms sets the column span of the tables.
		for(int i=0;i<atoms;i++) if(confs[i]>maxConf) maxConf=confs[i];
		dpo.incLevel("State of fragment store");
		dpo.println("<CENTER><B>Static info</B></CENTER>");
		dpo.println("atoms= "+" "+atoms);
		dpo.println("multi= "+" "+multi);
		dpo.println("maxDim="+" "+maxDim);
		dpo.printBC("Dreiding energy");
		if(denergy==null){
			dpo.printB("N/A");
		}else{
			dpo.Tstart();
			dpo.Trow();
			dpo.TprintBC("Conformer:"); for(int i=0;i<denergy.length;i++) dpo.TprintBC(""+i);
			dpo.Trow();
			dpo.TprintBC("Energy:"); for(int i=0;i<denergy.length;i++) dpo.TprintBC(dpo.formatNumber(denergy[i]));
			dpo.Tstop();
		}
		// 2. atom based info
		dpo.println("<CENTER><B>Atom-based info info</B></CENTER>");
		dpo.print("<TABLE border=1>");
		dpo.print("<TR><TD rowspan=3><B>Atom</B></TD rowspan=3><TD rowspan=3><B>Confs</B></TD><TD rowspan=3><B>FCMD</TD><TD colspan="+maxConf+"><B>Coordinates</B></TD></TR>");
		dpo.print("<TR><TD colspan="+maxConf+"><B>Metric vector</B></TD></TR>");
		dpo.print("<TR>");
		for(int cc=0;cc<maxConf;cc++) dpo.print("<TD>"+cc+"</TD>");
		dpo.print("</TR>");
		for(int atInd=0;atInd<atoms;atInd++){
			// Each atom takes two table rows. The first shows coordinates and the second shows
			// metric values, each limited to the atom's dimension in that conformer.
			dpo.print("<TR><TD rowspan=2>"+atInd+"</TD><TD rowspan=2>"+confs[atInd]+"</TD><TD rowspan=2>"+fcmd[atInd]+"</TD>");
			for(int cc=0;cc<confs[atInd];cc++){
				dpo.print("<TD><TT>"+dims[cc][atInd]+"D </TT>");
				for(int d=0;d<dims[cc][atInd];d++) dpo.print(dpo.formatNumber(coords[cc].getV(atInd,d)) + " ");
				dpo.print("</TD>");
			}
			dpo.print("</TR>");
			dpo.print("<TR>");
			for(int cc=0;cc<confs[atInd];cc++){
				dpo.print("<TD><TT>"+dims[cc][atInd]+"D </TT>");
				// Metric values are read from row cc*atoms+atInd, matching the layout used by
				// getMetric and setMetric.
				for(int d=0;d<dims[cc][atInd];d++) dpo.print(dpo.formatNumber(metric.getV(cc*atoms+atInd,d)) + " ");
				dpo.print("</TD>");
			}
			dpo.print("</TR>");
		}
		dpo.print("</TABLE>");
		dpo.decLevel();
	}
	
	/**
	 * Prints four tables: bond lengths, bond angles, dihedrals and pairwise distances. Each
	 * considers only atoms that share the same non-negative fusing command.
	 */
	public void printInnerCoordinates(debugPrintout dpo){
		dpo.incLevel("Inner coordinates");
		// get max conformer #
		int maxConf=0;
		for(int i=0;i<atoms;i++) if(confs[i]>maxConf) maxConf=confs[i];
		
		
		// 1. Bond lengths
		double bLength = 0;
		dpo.println("<B><CENTER>Bond length</CENTER></B>");
		dpo.Tstart();
		dpo.Trow();
		dpo.TprintBC(2,1,"#");
		dpo.TprintBC(2,1,"Atom1");
		dpo.TprintBC(2,1,"Atom2");
		dpo.TprintBC(2,1,"Type");
		dpo.TprintBC(1,maxConf,"length");
		dpo.Trow();
		for(int i=0;i<maxConf;i++) dpo.TprintBC(""+i);
		for(int i=0;i<seq.mol.b;i++){
			int atm1=seq.mol.bat[0][i];
			int atm2=seq.mol.bat[1][i];
			// Bonds that cross fragments, or that touch an unfused atom, are skipped.
			if(!(fcmd[atm1]==fcmd[atm2] && fcmd[atm1]>=0)) continue;
				
			dpo.Trow();
			dpo.TprintBC(""+i);
			dpo.TprintC(""+atm1);
			dpo.TprintC(""+atm2);
			dpo.TprintC(""+seq.mol.bdesc[i]);
			
			for(int conf=0;conf<confs[atm1];conf++){
				double[] xyz1 = this.getCoordinate(conf, atm1);
				double[] xyz2 = this.getCoordinate(conf, atm2);
				double[] mtr = this.getMetric(conf, atm1);
				// The length is the square root of the metric-weighted product from
				// V.dotUsingMetric, using atm1's metric. Math.abs keeps the square root defined
				// when that product is negative.
				bLength = Math.sqrt(Math.abs(V.dotUsingMetric(V.minus(xyz1, xyz2), mtr)));
				dpo.Tprint(dpo.formatNumber(bLength));
			}
		}
		dpo.Tstop(); 
		 	
		
		// 2. Bond angles
		double angle = 0;
		dpo.println("<B><CENTER>Bond angles</CENTER></B>");
		dpo.Tstart();
		dpo.Trow();
		dpo.TprintBC(2,1,"Atom1");
		dpo.TprintBC(2,1,"Atom2");
		dpo.TprintBC(2,1,"Atom3");
		dpo.TprintBC(2,1,"Flags<SUB>Atom2</SUB>");
		dpo.TprintBC(1,maxConf,"Angle");
		dpo.Trow();
		for(int i=0;i<maxConf;i++) dpo.TprintBC(""+i);
		for(int atm2=0;atm2<seq.mol.a;atm2++){
			// Taking neighbour pairs with i<j from the centre atom's connection table lists each
			// angle once per centre.
			for(int i=0;i < seq.mol.ctab[atm2].length - 1;i++){
				for(int j=i+1;j< seq.mol.ctab[atm2].length;j++){
					int atm1=seq.mol.ctab[atm2][i];
					int atm3=seq.mol.ctab[atm2][j];
					if(!(fcmd[atm1]==fcmd[atm2] && fcmd[atm2]==fcmd[atm3] && fcmd[atm1]>=0)) continue;
					
					dpo.Trow();
					dpo.TprintBC(""+atm1);
					dpo.TprintBC(""+atm2);
					dpo.TprintBC(""+atm3);
					dpo.TprintC(""+seq.mol.atomFlag[atm2]);
				
					for(int conf=0;conf<confs[atm1];conf++){
						// get coordinates
						double[] xyz1 = this.getCoordinate(conf, atm1);
						double[] xyz2 = this.getCoordinate(conf, atm2);
						double[] xyz3 = this.getCoordinate(conf, atm3);
						double[] mtr = this.getMetric(conf, atm1);
						// calculate the three bond lengths
						double r12 = Math.sqrt(Math.abs(V.dotUsingMetric(V.minus(xyz1, xyz2), mtr)));
						double r32 = Math.sqrt(Math.abs(V.dotUsingMetric(V.minus(xyz3, xyz2), mtr)));
						double r13 = Math.sqrt(Math.abs(V.dotUsingMetric(V.minus(xyz1, xyz3), mtr)));

						// The angle comes from the law of cosines. For example, r12=1, r32=1 and
						// r13=√2 give a cosine of 0, so the angle is 90 degrees.
						angle = Math.acos( (r12*r12 + r32*r32 - r13*r13 ) / (2.0 * r12 * r32) ) * 180.0 / Math.PI;
						dpo.Tprint(dpo.formatNumber(angle));
					}
				}
			}
		}
		dpo.Tstop(); 
		
		
		// 3. Torsional angles
		double dihedral = 0;
		dpo.println("<B><CENTER>Dihedral angles</CENTER></B>");
		dpo.Tstart();
		dpo.Trow();
		dpo.TprintBC(2,1,"Atom1");
		dpo.TprintBC(2,1,"Atom2");
		dpo.TprintBC(2,1,"Atom3");
		dpo.TprintBC(2,1,"Atom4");
		dpo.TprintBC(1,maxConf,"Angle");
		dpo.Trow();
		for(int i=0;i<maxConf;i++) dpo.TprintBC(""+i);
		// Walks paths atm1-atm2-atm3-atm4 through the connection tables and rejects immediate
		// back-steps. A dihedral reachable from both ends is therefore listed in both directions.
		for(int atm1=0;atm1<seq.mol.a;atm1++){
			for(int i1=0;i1 < seq.mol.ctab[atm1].length;i1++){
				int atm2=seq.mol.ctab[atm1][i1];
				for(int i2=0;i2< seq.mol.ctab[atm2].length;i2++){
					int atm3=seq.mol.ctab[atm2][i2]; 
					if(atm3==atm1) continue;
					for(int i3=0; i3<seq.mol.ctab[atm3].length; i3++){
						int atm4=seq.mol.ctab[atm3][i3];
						if(atm4==atm2) continue;
						if(!(fcmd[atm1]==fcmd[atm2] && fcmd[atm2]==fcmd[atm3] && fcmd[atm3]==fcmd[atm4] && fcmd[atm1]>=0)) continue;
						
						dpo.Trow();
						dpo.TprintBC(""+atm1);
						dpo.TprintBC(""+atm2);
						dpo.TprintBC(""+atm3);
						dpo.TprintBC(""+atm4);
						for(int conf=0; conf<confs[atm1]; conf++){
							dpo.Tprint(dpo.formatNumber(WishListItem.calcDihedralAngle(
								this.getCoordinate(conf, atm1),
								this.getCoordinate(conf, atm2),
								this.getCoordinate(conf, atm3),
								this.getCoordinate(conf, atm4)
							)));
						}
					}
				}
			}
		}
		dpo.Tstop(); 
				

		// 4. Inner distances (real and metric)
		dpo.println("<B><CENTER>Full inner distance matrix</CENTER></B>");
		dpo.Tstart();
		dpo.Trow();
		dpo.TprintBC(2,1,"Atom1");
		dpo.TprintBC(2,1,"Atom2");
		dpo.TprintBC(1,confs[0],"Metrid/distance");
		dpo.Trow();
		for(int i=0;i<maxConf;i++) dpo.TprintBC(""+i);
		for(int atm2=0;atm2<atoms;atm2++)
			for(int atm1=atm2+1;atm1<atoms;atm1++){
				// Pairs in different fragments, or involving unfused atoms, are skipped.
				if(fcmd[atm1]!=fcmd[atm2] || fcmd[atm2]<0) continue;
				dpo.Trow();
				dpo.TprintBC(""+atm2);
				dpo.TprintBC(""+atm1);
				if(fcmd[atm1]==fcmd[atm2]){
					for(int cc=0;cc<confs[atm2];cc++){
						double[] x1=getCoordinate(cc,atm2), x2=getCoordinate(cc,atm1), m=getMetric(cc,atm2);
						double d2=V.dotUsingMetric(V.minus(x1,x2),m);
						// Prints the squared metric distance, followed by its square root in
						// parentheses.
						dpo.Tprint(dpo.formatNumber(d2)+" ("+dpo.formatNumber(Math.sqrt(Math.abs(d2)))+")");
					}
				}
			}
		dpo.Tstop(); 
		
		dpo.decLevel();
	}
	
	/**
	 * Later commands overwrite earlier ones, so fcmd keeps the last fusing command per atom. Type
	 * -1 marks the two operand atoms directly. Type -2 marks the first operand atom plus every
	 * atom of the command referenced by the second operand. Type -3 expands both operands through
	 * getAtomsForCommand.
	 */
	public void updateFcmd(int index){
		int cmdType=seq.OP_Type[index];
		if(cmdType==-1){ // SINGLE
			fcmd[seq.OP1_Ref[index]]=index;
			fcmd[seq.OP2_Ref[index]]=index;
		}else if(cmdType==-2){ // PAIR fusion
			fcmd[seq.OP1_Ref[index]]=index;
			int avtar[]=seq.getAtomsForCommand(seq.OP2_Ref[index]);
			for(int i=0;i<avtar.length;i++) fcmd[avtar[i]]=index;
		}if(cmdType==-3){ // FULL fusion
			int[] arr1=seq.getAtomsForCommand(seq.OP1_Ref[index]);
			for(int i=0;i<arr1.length;i++) fcmd[arr1[i]]=index;
			int[] arr2=seq.getAtomsForCommand(seq.OP2_Ref[index]);
			for(int i=0;i<arr2.length;i++) fcmd[arr2[i]]=index;

		}
	}
	
	/**
	 * Returns only as many metric components as the atom's dimension in that conformer. For
	 * example, with 10 atoms, conformer 2 and atom 3 read row 23.
	 */
	public double[] getMetric(int confIndex, int atIndex){
		double[] res = new double[dims[confIndex][atIndex]];
		int met_atInd=confIndex*atoms+atIndex;
		for(int d=0;d<res.length;d++) res[d]=metric.getV(met_atInd,d);
		return res;
	}
	public void setMetric(int confIndex, int atIndex, int d, double value){
		metric.putV(confIndex*atoms+atIndex,d,value);
	}
	
	// returns the number of conformers for the fragment. This is equivalent with
	// the number of conformers of an arbitrary atom of the fragment
	public int getConformerCount(int fragInd){
		return confs[seq.getAnAtomFromFragment(fragInd)];
	}
	
	/**
	 * The array length equals the atom's dimension in that conformer, so an atom with dimension 0
	 * yields an empty array.
	 */
	public double[] getCoordinate(int confIndex, int atIndex){
		double[] res = new double[dims[confIndex][atIndex]];
		for(int d=0;d<res.length;d++) res[d]=coords[confIndex].getV(atIndex,d);
		
		return res;
	}
}
