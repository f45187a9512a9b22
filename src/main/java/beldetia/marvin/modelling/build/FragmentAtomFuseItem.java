package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.debug.CleanDebug;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.M;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.linalg.multiDim;
import beldetia.marvin.modelling.linalg.subSpace;
import beldetia.marvin.modelling.util.U;
import beldetia.marvin.modules.Clean3D;
import beldetia.marvin.modules.Optimization;

import java.io.Serializable;
import java.util.BitSet;

/**
 * One candidate placement of the fuse atom. It holds coordinates in a growing metric base, a
 * residual d2res and a wish/choice log. It moves from INITIATED through triangulation to RICTED,
 * or is finalized by the placement methods.
 */
public class FragmentAtomFuseItem {
	/** The storage number of the object */
	public int storeID = -1;


	/** The target conformer NO (actual coordinate set source of the fragment) */
	public int confNo = -1;
	/** Dimensionality of the coordinates */
	public int dim = 0;
	/** Coordinates (n=dim) */
	public double coord[] = null;
	/** The incremented metric system base */
	public multiDim base = null;
	/** D2-residual */
	public double d2res = 0;
	
	
	/** NO of the next WishListWishItem to process. 0 is the bond length initialization! */
	public int nextWish = 0;
	/** Next choice */
	public int nextChoice = 0;
	/** The postponed wish number, <0: there is no postponed wish. */
	public int reTry = -1;
	/** Choice to reprocess */
	public int reTryChoice = 0;
	/** The size of the wishlist */
	public int wlSize = 0;
	/** Wish-choice log [0-wishno 1-choiceno][wishno/choiceno] */
	public int choicelog[][] = null;

	/** Wished type to process, -1 means undefined.
	 * It is necessary to determine if at least as high-level wish processing was done when the atom is processed. */
	public int wishTypeToProcess = -1;

	/** Refinement required flag */
	public boolean toRefine = false;
	/** Structure ready flag */
	public boolean ready = false;
	/** Check for proximity in 3D */
	public boolean checkProximity3D = false;

	/** The item is in initialized state */
	final static public int S_INITIATED = 1;
	/** The item is in triangulation completed state. */
	final static public int S_TRIANGULATION_DONE = 2;
	/** The item is RICTed. */
	final static public int S_RICTED = 3;

	/** State of the item */
	public int state = 0;

	/** Hin3 H groupship flag*/
	public boolean Hin3Hgroup = false;
	/** Hin2 H groupship */
	public boolean Hin2Hgroup = false;
	
	/* debug + constructor */

	public void printOut(debugPrintout debugOut) {
		if (debugOut!=null && debugOut.getWillPrint()) {
			
			debugOut.println("Store id: "+storeID);
			debugOut.println("<B>H in 3:</B> "+Hin3Hgroup);
			debugOut.println("<B>H in 2:</B> "+Hin2Hgroup);
			
			/* geometry */
			debugOut.println("<CENTER><B>Geometry</B></CENTER>");
			debugOut.println("d2res: "+d2res);
			debugOut.println("Dimensionality: "+dim);
			debugOut.println("Coordinates:");
			debugOut.printVector(coord);
			debugOut.println("base:");
			base.printDebug(debugOut);
			
			/* choice/wish table */
			debugOut.println("<CENTER><B>Choice/Wish log</B></CENTER>");
			debugOut.print("<TABLE><TR><TD><CENTER><B>Step</B></CENTER></TD><TD><CENTER><B>Wish</B></CENTER></TD><TD><CENTER><B>Choice</B></CENTER></TD></TR>");
			for (int i=0;i<choicelog[0].length;i++) {
				debugOut.print("<TR><TD><B>"+i+"</B></TD><TD>"+choicelog[0][i]+"</TD><TD>"+choicelog[1][i]+"</TD></TR>");
			}
			debugOut.print("</TABLE>");
			
			debugOut.println("<CENTER><B>Wish management</B></CENTER>");
			debugOut.println("nextwish: "+nextWish);
			debugOut.println("next choice: "+nextChoice);
			debugOut.println("wishtype to process: "+wishTypeToProcess);
			debugOut.println("wlsize: "+wlSize);
			
			/* Retry */
			debugOut.println("<CENTER><B>ReTry management</B></CENTER>");
			debugOut.println("retry flag: "+reTry);
			debugOut.println("retry choice: "+reTryChoice);
			
			/* Administrative */
			debugOut.println("<CENTER><B>Administrative</B></CENTER>");
			debugOut.println("Target conformer: "+confNo);
			debugOut.println("torefine: "+toRefine);
			debugOut.println("ready: "+ready);
			debugOut.println("chk prox 3D: "+checkProximity3D);
			
			String statestr = "N/A";
			switch (state) {
				case S_INITIATED:
					statestr = "INITIATED";
					break;			
				case S_TRIANGULATION_DONE:
					statestr = "TRIANGULATION DONE"; 
					break;			
				case S_RICTED:
					statestr = "RICTEDD"; 
					break;			
			}
			debugOut.println( "State = "+ state+" ("+statestr+")");
		}
	}

	public FragmentAtomFuseItem(int confNo,int wlsize) {
		this.confNo = confNo;
		this.wlSize = wlsize;
		coord = new double[5];
		dim = 0;
		base = new multiDim(5,5);
		choicelog = new int[2][6];
		for (int k=0;k<2;k++) {
			for (int j=0;j<choicelog[0].length;j++) {
				choicelog[k][j] = -1;
			}
		}
		state = S_INITIATED;
	}

	public void setCoordinates(double coord[]) {
		// The buffer only grows, with 3 spare slots. A 3-element input keeps the initial 5-slot
		// array, and a 7-element input gets 10 slots. dim records how many slots are valid.
		if (coord.length>this.coord.length) {
			this.coord = new double[coord.length+3];
		}
		for (int i=0;i<coord.length;i++) {
			this.coord[i] = coord[i];
		}
		this.dim = coord.length;
	}

	public double[] getCoordinates() {
		double res[] = new double[dim];
		int i=0;
		// Any slots beyond the buffer length come back as zeros, so the result always has exactly
		// dim entries.
		for (;i<dim && i<coord.length;i++) {
			res[i] = coord[i];
		}
		for (;i<dim;i++) {
			res[i] = 0;
		}
		return res;
	}


	public void setWishType(int wtype) {
		this.wishTypeToProcess = wtype;
	}
	public void setD2res(double d2res) {
		this.d2res = d2res;
	}

	public void setReady(boolean f) {
		this.ready = f;
	}

	public boolean getReady() {
		return this.ready;
	}

	/** true if the current step is the postponed wish */
	public boolean isThisStepThePostponed() {
		// After postponeWish, reTry is nextWish-1, so this holds right away. The postponed wish
		// therefore stays the current step until incWish clears reTry.
		if (reTry>=0 && reTry+1<=nextWish) {
	    	return true;
	    } else {
			return false;
	    }
	}

	public boolean isPostponed() {
		return reTry>=0;
	}

	/** Ask for next wish to process. -1: no more wishes. */
	public int getWishNoToProcess() {
		if (isThisStepThePostponed()) {
	     	return reTry;
	    } else {
	     	return (nextWish>=wlSize)?-1:nextWish;
	    }
	}

	/** Postpones the current wish. Returns false if it cannot be postponed. */
	public boolean postponeWish() {
		/* mutual exclusion of retry-s */
		if (reTry>=0) { return false; }
		/* the current wish is already the last wish */
		if (nextWish==wlSize-1) { return false; }
		// The postponed number is kept in reTry and nextWish moves past it. Only one wish can be
		// postponed at a time.
		reTry = nextWish;
		nextWish++;
		return true;
	}

	/**
	 * Increment the wish number with 1 and store the actual wish and choice number in the choicelog field
	 * @param wishType infofield for the wish type with the highest level currently executed.
	 */
	public void incWish(int wishType) {
		incWish(wishType,getWishNoToProcess(),getChoice());
	}

	public void incWish(int wishType,int wishNo,int choiceNo) {
		int i;
		// -1 marks an empty log slot, so the first -1 is the append position. When the log is full
		// it doubles, for example 6 slots become 12, and the new slots are filled with -1.
		for (i=0;i<choicelog[0].length && choicelog[0][i]!=-1;i++) {} 
		if (i>=choicelog[0].length) {
			/* increase choicelog size */
			int newcl[][] = new int[2][2*choicelog[0].length];
			for (i=0;i<choicelog[0].length;i++) {
				newcl[0][i] = choicelog[0][i];
				newcl[1][i] = choicelog[1][i];
			}
			for (int k=i;k<newcl[0].length;k++) {
				newcl[0][k] = -1;
				newcl[1][k] = -1;
			}
			this.choicelog = newcl;
		}
		choicelog[0][i] = wishNo;
		choicelog[1][i] = choiceNo;


		// Finishing the postponed wish only clears reTry; nextWish was already advanced when the
		// wish was postponed. A normal step advances nextWish and resets the choice for the next
		// wish.
		if (isThisStepThePostponed()) {
	    	reTry = -1;
		} else {
		 	nextWish++;
		 	nextChoice = 0;
		}

		if (wishType>wishTypeToProcess) {
			wishTypeToProcess = wishType;
		}
	}

	public boolean hasMoreWishes() {
		if (wlSize>nextWish) {
			return true;
		} else {
			return false;
		}
	}

	public int getProcessedWishes() {
		int i=0;
		for (;i<choicelog[0].length && choicelog[0][i]!=-1;i++) {} 
		return  i;
	}

	public boolean isWishProcessed(int wishno) {
		int i=0;
		for (;i<choicelog[0].length && choicelog[0][i]!=-1;i++) {
			if (choicelog[0][i]==wishno) {
				return true;
			}
		} 
		return  false;
	}

	/** Asks processed wish number
	 * @return wish number of order jth
	 */
	public int getProcessedWish(int jth) {
		// jth is bounded by nextWish, not by the log length. Dummy entries added after
		// triangulation are still read through getProcessedWishes and the loops that use it.
		if (jth>=0 && jth<nextWish) {
			return choicelog[0][jth];
		} else {
			return -1;
		}
	}


	public void setChoice(int choice) {
		if (isThisStepThePostponed()) {
	    	this.reTryChoice = choice;
	    } else {
	    	this.nextChoice = choice;
	    }
	}

	public int getChoice() {
		if (isThisStepThePostponed()) {
	    	return reTryChoice;
	    } else {
	    	return nextChoice;
	    }
	}

	public int getChoice(int jth) {
		return choicelog[1][jth];
	}

	/**
	 * Return an deep clone of the object which has the next choice same as the current position
	 * of the object but define the choice for the next step as the parameter of this method.
	 */
	public FragmentAtomFuseItem cloneWithChoice(int nextChoice) {
		// The new item gets its own base, coord and choicelog from the constructor, and its state
		// is INITIATED. storeID stays -1 until the caller sets it after adding the clone to a
		// store.
		FragmentAtomFuseItem res = new FragmentAtomFuseItem(this.confNo, this.wlSize);
		if (this.base!=null) {
			if (res.base==null) {
				res.base = new multiDim(this.base.getMaxV(),this.base.getMaxDim());
			}
			res.base.putM(this.base.getM());
			for (int i=0;i<this.base.size();i++) {
				res.base.putV(i,this.base.getV(i));
			}
		}
		if (res.coord.length<this.coord.length) {
			res.coord = new double[this.coord.length];
		}
		for (int i=0;i<this.coord.length;i++) {
			res.coord[i] = this.coord[i];
		}
		res.dim = this.dim;
		res.d2res = d2res;
		res.nextWish = this.nextWish;
		res.ready = this.ready;
		res.toRefine = this.toRefine;
		res.reTry = this.reTry;
		res.wishTypeToProcess = this.wishTypeToProcess;
		res.checkProximity3D = this.checkProximity3D;
		res.Hin2Hgroup = this.Hin2Hgroup;
		res.Hin3Hgroup = this.Hin3Hgroup;
		
		if (res.choicelog[0].length!=this.choicelog[0].length) {
			res.choicelog = new int[2][this.choicelog[0].length];
		}
		for (int k=0;k<2;k++) {
			for (int j=0;j<this.choicelog[0].length;j++) {
				res.choicelog[k][j] = this.choicelog[k][j];
			}
		}
		res.nextChoice = this.nextChoice;
		res.reTryChoice = reTryChoice;
		// setChoice runs last so that it overrides the copied nextChoice or reTryChoice. Which one
		// it sets depends on whether the copied state sits on the postponed step.
		res.setChoice(nextChoice);
		return res;
	}
	
	
	
	
	/** The triangulation.
	 * <UL>
	 * <LI> The current wish is got from the WishList. If the wish is postponed, then
	 * this wish is considered as current. Otherwise the next wish (nextWish) is the current wish. </LI>
	 * <LI> The first wish (#0) initializes the atom at the coordinates of its neighbour (bond length). </LI>
	 * <LI> The required metric distance between the fuse atom and the target atom of the wish
	 * is computed by FragmentAtomFuseStore. </LI>
	 * <LI> The distance of the actual atom to the subspace generated by the base is computed (m_pres, m_ortho). </LI>
	 * <LI> If the orthogonal candidate is nonsingular, the atom is moved out of the subspace
	 * and the base is increased with the normalized orthogonal vector. </LI>
	 * <LI> If the wish has more choices, a clone of the atom with the next choice is appended to the store. </LI>
	 * </UL>
	 */
	public void doTriangulation(WishList wishList,FragmentAtomFuseStore atoms,debugPrintout debugOut) {
		FragmentAtomFuseItem atom = this;

		CleanDebug.MolAppletRecorder mapplet = null;
		if (debugOut!=null && debugOut.getWillPrint()) {
			mapplet = new CleanDebug.MolAppletRecorder("Triangulation steps","Triangulation steps");
		}


		mainloop:
			for (;;) {
				{

					/* Loop stop conditions */
					if (debugOut!=null) { debugOut.printB("Triangulation entry"); }
					if (atom.ready) {
						if (debugOut!=null) { debugOut.println("Atom ready, break."); }
						break mainloop;
					}
					// A two-vector base is left for placeMresInSpace, which adds the +/- variants.
					// Triangulating further here would bypass that step.
					if (atom.base.size() == 2) {
						if (debugOut!=null) { debugOut.println("Atom is ready for mres+/-, break."); }
						break mainloop;
					}
					if (atom.toRefine) {
						if (debugOut!=null) { debugOut.println("Refine required, break"); }
						break mainloop;
					}
					if (!atom.hasMoreWishes()) {
						if (debugOut!=null) { debugOut.println("No more wishes, break."); }
						break mainloop;
					}
					/* Only one torsion is processed if so configured */
					if (Clean3D.OPT_CP_ONETORSION && atom.wishTypeToProcess>=3) {
						if (debugOut!=null) { debugOut.println("One torsion processed, break."); }
						break mainloop;
					}
					/* Skip torsions if the structure is already determined */
					if (Clean3D.OPT_CP_NOTORSIONIFDETERMINED &&
							(Math.abs(atom.d2res)<Clean3D.OPT_CP_EPS ||
									(Math.max(3,atom.base.getD())-1)<=atom.base.size()) &&
									wishList.getWish(atom.getWishNoToProcess()).type==3) {
						if (wishList.getWish(atom.getWishNoToProcess()).type==3) {
							if (debugOut!=null) { debugOut.println("Structure determined, bond angles processed, break."); }
							break mainloop;
						}
					}


					if (debugOut!=null && debugOut.getWillPrint()) {
						debugOut.printHR();
						debugOut.incLevel("Atom state:");
						atom.printOut(debugOut);
						debugOut.decLevel();
					}


					/* get the wish from WishList, which has to be processed */
					int wishNo = atom.getWishNoToProcess();
					WishListItem wish = wishList.getWish(wishNo);

					boolean dochoice0due2he3hack = false;

					// For an H in a three-hydrogen group, a torsion wish with choices {60,180} is
					// forced to choice 1 (180). No sibling variant is appended for the other
					// choice.
					if (CleanArgs.OPT_FUSEBUILD_DOHIN23HACK && this.Hin3Hgroup && wish.type==3 &&
							wish.d.length==2 && wish.d[0]==60 && wish.d[1]==180) {
						/* Fetch the torsional value 180 deg,
						 * But skip append */
						dochoice0due2he3hack = true;
						atom.setChoice(1);
					}

					if (debugOut!=null && debugOut.getWillPrint()) {
						if (dochoice0due2he3hack) {
							debugOut.printB("Fetch torsion value 180 degree and skip append");
						}
						debugOut.print("<TABLE border=1><TR><TD colspan=2><CENTER><B>Current Wish</B></CENTER></TD></TR>");
						debugOut.print("<TR><TD>No:</TD><TD>"+wishNo+"</TD></TR>");
						debugOut.print("<TR><TD>Choice:</TD><TD>"+atom.getChoice()+"</TD></TR>");
						debugOut.print("<TR><TD>Type:</TD><TD>"+wish.getType()+"</TD></TR>");
						debugOut.print("<TR><TD>Data:</TD><TD>"+debugPrintout.formatNumber(wish.d[atom.getChoice()])+"</TD></TR>");
						debugOut.print("</TABLE>");
						debugOut.incLevel("wish");
						wish.printout(debugOut);
						debugOut.decLevel();
					}
					/* Append more choices? */
					if (wish.d.length-1>atom.getChoice() && !dochoice0due2he3hack) {
						if (debugOut!=null && debugOut.getWillPrint()) {
							debugOut.incLevel("More choices (append)");
						}
						if (atoms.maxVariants>atoms.getSize()) {
							FragmentAtomFuseItem fatom = this.cloneWithChoice(atom.getChoice()+1);
							atoms.nodes.add(fatom);
							fatom.storeID = atoms.nodes.size()-1;
							/* Some debug? */
							fatom.printOut(debugOut);
						} else {
							if (debugOut!=null && debugOut.getWillPrint()) {
								debugOut.println("Maximum place variant limit reached, no append");
							}
						}
						if (debugOut!=null && debugOut.getWillPrint()) {
							debugOut.decLevel();
						}
					}


					/* Initialize wishes set up bond length - specialty. */
					if (atom.nextWish==0) {
						/* Start the structure: bond length */
						atom.setCoordinates(atoms.frags.getCoordinate(atom.confNo,wish.atoms[1]));
						atom.base.putM(atoms.getFragmentMetric(atom));
						atom.setD2res(wish.getDistanceM(0,null,null,null,null,null));
						atom.setWishType(wish.type);
						atom.incWish(wish.type);

						/* Debug */
						if (debugOut!=null && debugOut.getWillPrint()) {
							debugOut.println("Init (neighbor:"+wish.atoms[1]+")");
							debugOut.incLevel("Atom state after init");
							atom.printOut(debugOut);
							debugOut.decLevel();
							atoms.writeFusingConformerApplet(
									debugOut, atom, null,
									""+atoms.atomNo,"Atom state",
									null,null, mapplet);
						}

						/* Continue with the next wish */
						continue mainloop;

						/* Here the "triangulation" starts ... maybe increase the dimension ... */
					} else if (!atom.ready) {
						if (debugOut!=null) { debugOut.println("Triangulation step"); }
						int targeta = wish.getTargetAtom();
						if (debugOut!=null && debugOut.getWillPrint()) { debugOut.println("target atom: "+targeta); }
						/* get the pre-calculated metric on the base of the wish */
						if (debugOut!=null && debugOut.getWillPrint() && CleanArgs.cltracer!=null) {
							CleanArgs.cltracer.setExtensiveDebug(true);
							debugOut.incLevel("Calculating required metrid");
						}
						double mreq = atoms.getDistanceM(wish,atom.nextChoice,atom);
						if (debugOut!=null && debugOut.getWillPrint()) {
							if (CleanArgs.cltracer!=null) {
								CleanArgs.cltracer.setExtensiveDebug(false);
								debugOut.decLevel();
							}
							debugOut.println("Required metrid: "+debugPrintout.formatNumber(mreq));
						}

						/* The current atom base (atom.base) allows to calculate the distances
						 * of the new atom in the actual metric subspace.
						 * It is necessary to calculate the orthogonal vector of the actual subspace. */

						if (debugOut!=null) {
							debugOut.incLevel("Orthogonalisation");
						}
						double ortho[] = V.minus(atoms.frags.getCoordinate(atom.confNo,targeta),atom.getCoordinates());
						/* The initial ortho is the coordinate vector, not only the back-projected ortho */
						if (debugOut!=null && debugOut.getWillPrint()) {
							debugOut.println("Initial orthogonal candidate (c_jno - c):");
							debugOut.printVector(ortho);
						}
						double mpres = 0;

						if (debugOut!=null) { debugOut.println("<CENTER><B>Schmidt orthogonalisation</B></CENTER>");}
						for (int j=0;j<atom.base.size();j++) {
							double baseV[] = atom.base.getV(j);
							double dX = V.dotUsingMetric(baseV,ortho,atom.base.getM());
							/* This is required for mpres */
							double baseM = V.dotUsingMetric(baseV,atom.base.getM());
							// mpres accumulates the squared metric length of the in-subspace part
							// of the target vector. It has to be summed before ortho is reduced on
							// the next line, because dX is taken from the unreduced candidate.
							mpres += M.sqr(dX) * baseM;
							/* orthogonalise: back-projection along base vectors */
							V.minusWriteBackToa(ortho,V.dot(baseM * dX,baseV));
							if (debugOut!=null && debugOut.getWillPrint()) {
								debugOut.println("<B>Process base vector "+j+"</B>");
								debugOut.println("baseM<sub>i</sub>="+debugPrintout.formatNumber(baseM));
								/* This is correct only if the base vector is normalized! */
								debugOut.println("dX<sub>i</sub>="+debugPrintout.formatNumber(dX));
								debugOut.println("M<sub>pres</sub>="+debugPrintout.formatNumber(mpres));
								debugOut.println("base_i:");
								debugOut.printVector(baseV);
								debugOut.println("new orthogonal candidate:");
								debugOut.printVector(ortho);
							}
						}
						
						if (debugOut!=null && debugOut.getWillPrint()) {
							debugOut.println("Orthogonal candidate after orthogonalisaton:");
							debugOut.printVector(ortho);
							debugOut.println("Backcheck orthogonality");
							for (int k=0;k<atom.base.size();k++) {
								/* This is correct only if the base vector is normalized! */
								double dX = V.dotUsingMetric(atom.base.getV(k),ortho,atom.base.getM());
								debugOut.println("<B>Process base vector "+k+"</B>");
								debugOut.println("dX<sub>i</sub>="+debugPrintout.formatNumber(dX));
								if (Math.abs(dX)>0.0001) {
									System.err.println("Warning! Orthogonalisation mismatch!");
								}
							}
						}
						
						double mortho = V.dotUsingMetric(ortho,atom.base.getM());
						if (debugOut!=null && debugOut.getWillPrint()) {
							debugOut.println("M_ortho = "+debugPrintout.formatNumber(mortho));
						}
						if (debugOut!=null) {
							debugOut.decLevel();
						}

						/*
						 *  depending on mortho value:
						 *
						 *  if mortho is not 0, the atom has an out-of-subspace component:
						 *		the atom is moved along ortho by f=(mres_0-mreq+mpres+mortho)/(2*mortho),
						 *		mres_1 = mres_0-mortho*f^2,
						 *		and the base is extended with the normalized ortho vector.
						 *
						 *  if mortho is 0, the atom stays in the current subspace:
						 *		if mres_0-mreq-mpres is close to zero, the atom position is OK,
						 *		otherwise refinement is required.
						 */

						if (Math.abs(mortho)>Clean3D.OPT_CP_MINORTHOCANDIDATE) {
							/* non-singular extension. in this case, the struct does not disintegrate,
							 * d2res is always lowered
							 */
							if (debugOut!=null) { debugOut.println("nonsingular ortho"); }
							// Worked example: d2res=4, mreq=2, mpres=0, mortho=1 gives f=1.5. The
							// atom moves by 1.5*ortho and d2res drops to 4-1*2.25=1.75. mortho is
							// nonzero here because the branch condition checked its absolute value
							// first.
							double f=(atom.d2res - mreq + mpres + mortho)/(2*mortho);
							V.minusWriteBackToa(atom.coord,V.dot((-1)*f,ortho));
							atom.d2res = atom.d2res - (mortho*f*f);

							/* It is corectly oriented because of the back projected c.
							 * Add the new metric place vector to the metric system as a base component */
							atom.base.putV(atom.base.size(),V.dot(1/Math.sqrt(Math.abs(mortho)), ortho));

							atom.incWish(wish.type);

							/* debug */
							if (debugOut!=null && debugOut.getWillPrint()) {
								debugOut.println("Atom moved.");
								debugOut.print("<TABLE border=1>");
								debugOut.print("<TR><TD colspan=2><B><CENTER>Triangulation parameters</CENTER></B></TD></TR>");
								debugOut.print("<TR><TD><B><CENTER>Data</CENTER></B></TD><TD><B><CENTER>Value</CENTER></B></TD></TR>");

								debugOut.println("<TR><TD>prev. M<SUB>res</SUB>:</TD><TD>"+
										debugPrintout.formatNumber(atom.d2res+mortho*f*f)+"</TD></TR>");
								debugOut.println("<TR><TD>M<SUB>ortho</SUB>:</TD><TD>"+
										debugPrintout.formatNumber(mortho)+"</TD></TR>");
								debugOut.println("<TR><TD>M<SUB>pres</SUB>:</TD><TD>"+
										debugPrintout.formatNumber(mpres)+"</TD></TR>");
								debugOut.println("<TR><TD>M<SUB>req</SUB>:</TD><TD>"+
										debugPrintout.formatNumber(mreq)+"</TD></TR>");

								debugOut.println("<TR><TD>Scale f:</TD><TD>"+
										debugPrintout.formatNumber(f)+"</TD></TR>");
								debugOut.println("<TR><TD>M<SUB>res</SUB>:</TD><TD>"+
										debugPrintout.formatNumber(atom.d2res)+"</TD></TR>");
								debugOut.println("</TABLE>");


								debugOut.incLevel("Atom state after move");
								atom.printOut(debugOut);
								debugOut.decLevel();

								atoms.writeFusingConformerApplet(
										debugOut, atom, null,
										""+atoms.atomNo, "Atom state",
										null, null, mapplet);

								debugOut.printB("Invoke proximity backcheck");
								BitSet mismatch = new BitSet(atoms.fragmentAtomList.length);
								int proxres = atoms.proximityCheck(atom,null,atom.d2res,wishList,
										null,null,mismatch,null,debugOut);
								debugOut.println("   results: "+proxres);
								if ((proxres & 2)!=0) {
									System.err.println("Triangulation failed!");
								}
							}

						} else {
							/* singular candidate: either the atom position is already consistent,
							 * or refinement is required. */
							if (debugOut!=null) {
								debugOut.println("Singular orthogonal candidate");
							}
							// With no usable orthogonal direction the atom cannot move. The wish
							// counts as met only if the metric balance d2res-mreq-mpres is already
							// within OPT_CP_EPS. Otherwise the loop ends through toRefine.
							if (Math.abs(atom.d2res -mreq - mpres)<Clean3D.OPT_CP_EPS) {
								atom.incWish(wish.type);
							} else {
								atom.toRefine = true;
							}
						}
					}

				}

			} /* mainloop */
		atom.state = FragmentAtomFuseItem.S_TRIANGULATION_DONE;

		/* Register the required wishes which were not processed yet */
		if (debugOut!=null) { debugOut.printHR(); }
		if (debugOut!=null) { debugOut.println("<B>Look for required wishes</B>"); }
		if (debugOut!=null) { debugOut.println("There can be requires wishes"); }

		// Bond-length wishes, and bond-angle wishes when an angle or higher was processed, are
		// logged even if triangulation never reached them. This lets calcRMSDs and doRICT still
		// see them.
		for (int tj=0;tj<wishList.getSize();tj++) {
			WishListItem wishNew = wishList.getWish(tj);

			boolean relevants = false;
			switch (wishNew.type) {
				case 1:
					relevants = true;
					if (debugOut!=null) { debugOut.println("Needed: BLEN"); }
					break;
				case 2:
					if (atom.wishTypeToProcess>=2) {
						relevants = true;
						if (debugOut!=null) { debugOut.println("Needed: BANGL"); }
					}
					break;
			}

			if (relevants && !atom.isWishProcessed(tj)) {
				/* In this case, enter the "dummy" wish with the number
				 * of the wish, however with no choice.
				 */
				atom.incWish(0, tj, 0);
			}
		}

		if (debugOut!=null && debugOut.getWillPrint()) {
			debugOut.printHR();
			debugOut.println("<B>Triangulation finished</B>");

			debugOut.incLevel("Atom state:");
			atom.printOut(debugOut);
			debugOut.decLevel();

			atoms.writeFusingConformerApplet(
					debugOut, atom, null,
					""+atoms.atomNo, "Atom state",
					null, null, mapplet);
			mapplet.placeButtonApplet(debugOut);
		}

	}

	/** Calculates the bond length and bond angle RMSDs of the processed wishes
	 * between the triangulated coordinates and the target coordinate set.
	 * @param rmsds double[2], bond length and bond angle RMSD is written here in that order.
	 * @return the sum of the two RMSDs.
	 */
	public double calcRMSDs(WishList wishList,FragmentStore fs,double rmsds[]) {
		int pwishes = getProcessedWishes();
		/* relations */
		int relbl = 0;
		int relba = 0;
		rmsds[0] = 0;
		rmsds[1] = 0;
		for (int i=0;i<pwishes;i++) {
			WishListItem wish = wishList.getWish(getProcessedWish(i));

			double coord0[] = getCoordinates();
			double coord1[] = null;
			double coord2[] = null;
			double dd;

			switch (wish.type) {
				case 1:
					/* bond length */
					coord1 = fs.getCoordinate(confNo, wish.atoms[1]);
					// This is the plain Euclidean squared distance, so the square root below
					// compares a bond length in coordinate units.
					dd = V.dot(			/* squares in the metrid */
							V.minus(
									coord0,coord1));
					rmsds[0] += M.sqr(Math.sqrt(dd) - wish.d[getChoice(i)]);
					relbl++;
					break;
				case 2:
					/* bond angle */
					coord1 = fs.getCoordinate(confNo, wish.atoms[1]);
					coord2 = fs.getCoordinate(confNo, wish.atoms[2]);
					double a = WishListItem.calcBondAngle(coord0,coord1,coord2);
					// The angle difference is wrapped into [-180,180]. For example, 350 becomes
					// -10.
					dd=wish.d[getChoice(i)]-a;
					while (dd>180) { dd-=360; }
					while (dd<-180) { dd+=360; }
					rmsds[1] += M.sqr(dd);
					relba++;
					break;
			}
		}
		/* normalisation (with the relations). */
		for (int k=0;k<2;k++) {
			int rel = (k==0)?relbl:relba;
			if (rel!=0) {
				// Each RMSD is averaged over its own wish count. A kind with no wishes gives 0
				// rather than dividing by zero.
				rmsds[k] = Math.sqrt(rmsds[k]/rel);
			} else {
				rmsds[k] = 0;
			}
		}
		return rmsds[0]+rmsds[1];
	}


	/** This function places only the mres+/- variant for a triangulation resulted 2D subspace.
	 * The +/- places are appended to the store. */
	public void placeMresInSpace(FragmentAtomFuseStore storage,debugPrintout dbgPrintout) {
		FragmentAtomFuseItem atom = this;
		// Only a clearly positive residual is split into + and - mres along the first orthogonal
		// direction. Both the atom and its clone keep base vector 2.
		if (atom.base.size()==2 && atom.d2res>0.0001) {
			if (dbgPrintout!=null && dbgPrintout.getWillPrint()) {
				dbgPrintout.printB("+/- place");
			}
			/* atom has mres>0 and alone in the subspace the base defines. */
			subSpace sspace = new subSpace(null);
			sspace.setBase(atom.base);
			sspace.generateOrthogonalSubspace();
			if (sspace.ortho.n!=0) {
				/* At least one orthogonal vector in the space */
				if (dbgPrintout!=null && dbgPrintout.getWillPrint()) {
					dbgPrintout.println("In-space orthogonals:");
					sspace.ortho.printDebug(dbgPrintout);
				}
				double mres = Math.sqrt(Math.abs(atom.d2res));
				/* r=r+/-mres*ortovect */
				double ortovect[] = sspace.ortho.getV(0);
				atom.base.putV(2,ortovect);
				// The clone is taken before this atom moves, so the two variants end up mirror
				// images along ortovect. The clone is dropped when the store is full.
				FragmentAtomFuseItem fuseitem = atom.cloneWithChoice(0);
				atom.coord = V.plus(atom.coord,V.dot(mres,ortovect));
				fuseitem.coord = V.plus(fuseitem.coord,V.dot(-mres,ortovect));
				if (storage.maxVariants>storage.getSize()) {
					storage.nodes.add(fuseitem);
					fuseitem.storeID = storage.nodes.size()-1;
				}
			}
		} else if (atom.d2res<=0.0001) {
			if (dbgPrintout!=null && dbgPrintout.getWillPrint()) {
				dbgPrintout.println("Atom is fine, d2res is too small to do anything.");
			}
		}
	}

	/** Tries to place the atom by a RICT run.
	 * On success the atom is finalized in RICTed state.
	 * @return number of RICT steps, or -1 on failure.
	 */
	public int doRICT(FuseCommandSequence actfuse,FragmentStore fs,FragmentAtomFuseStore fuseatoms, WishList wishes,debugPrintout debugOut) {
		if (debugOut!=null && debugOut.getWillPrint()) {
			debugOut.printBC("Try RICT");
		}
		FragmentAtomFuseItem atom = this;
		int laststeps = -1;
		// RICT works only on 3D coordinates; any other dimensionality returns -1.
		if (Clean3D.OPT_CP_RICTENABLED && atom.dim==3) {
			int processedWishes = atom.getProcessedWishes();
			/* Count the number of wishes for RICT */
			int torscount = 0;
			int pcount = wishes.getPSize();
			for (int i=0;i<wishes.getSize();i++) {
				WishListItem wish = wishes.getWish(i);
				if (wish.type==3 && !atom.isWishProcessed(i)) {
					torscount++;
				}
			}

			/* Number of wishes taken into account in the RICT run */
			int riwcount = processedWishes + torscount + pcount;
			if (debugOut!=null && debugOut.getWillPrint()) {
				debugOut.println("Total number of processed wishes: "+processedWishes);
				debugOut.println("Total number of torsion choices: "+torscount);
				debugOut.println("Total number of participant wishes: "+pcount);
				debugOut.println("Total number of expected wishes: "+riwcount);
			}
			/* RICT wish number to wish number and choice maps */
			int riwno2wishno[] = new int[riwcount];
			int riwno2wchoice[] = new int[riwcount];
			/* processed wishes first, then the participant wishes (negative numbers),
			 * then the unprocessed torsions */
			int pos = 0;
			for (int i=0;i<processedWishes;i++) {
				riwno2wishno[pos] = atom.getProcessedWish(i);
				riwno2wchoice[pos] = atom.getChoice(i);
				pos++;
			}
			for (int i=0;i<pcount;i++) {
				riwno2wishno[pos] = -i-1; /* -1...  */
				riwno2wchoice[pos] = 0;
				pos++;
			}
			boolean fvcrhack=false;
			for (int i=0;i<wishes.getSize();i++) {
				WishListItem wish = wishes.getWish(i);
				if (wish.type==3 && !atom.isWishProcessed(i)) {
					riwno2wishno[pos] = i;
					riwno2wchoice[pos] = 0;
					pos++;
				}
			}

			/* Set up the RICTd descriptors */
			int rictddesc[][] = new int[riwcount*4][];
			double rictdparams[] = new double[riwcount*4];
			int rictdwish = 0;

			/* fill with cartesian */
			double rict_values[] = new double[riwcount*3+3];

			/* atom number maps: molecule to RICT and back */
			int s2r[] = new int[actfuse.mol.a];
			int r2s[] = new int[actfuse.mol.a];
			for (int i=0;i<s2r.length;i++) {
				s2r[i] = -1;
				r2s[i] = -1;
			}
			int numfi = 0;

			/* debug */
			if (debugOut!=null && debugOut.getWillPrint()) {
				debugOut.printBC("Fill inner coordinate descriptors");
			}
			for (int i=0;i<riwcount;i++) {
				int choice = riwno2wchoice[i];
				if (debugOut!=null && debugOut.getWillPrint()) {
					debugOut.printB("Process wish #"+riwno2wishno[i]+" Choice: "+choice);
				}
				WishListItem wish = null;

				/* linear bends (and torsions after a skip) stop the filling */
				boolean fc = (fvcrhack && wishes.getWish(riwno2wishno[i]).type==3) || 
						(wishes.getWish(riwno2wishno[i]).type==2 && 
								wishes.getWish(riwno2wishno[i]).d[choice]==180);

				if (fc) {
					/* finish the rictd field now */
					if (debugOut!=null && debugOut.getWillPrint()) {
						debugOut.printB("Process wish #"+riwno2wishno[i]+
								" Choice: "+choice+" will be skipped due to a linear bend.");
					}
					fvcrhack = true;
					break;
				} else {
					wish = wishes.getWish(riwno2wishno[i]);
				}

				/* find the referenced atoms and widen maps */
				wish.printout(debugOut);
				for (int j=0;j<wish.atoms.length;j++) {
					// RICT atom numbers are given in first-seen order across the wishes. r2s is
					// the inverse map, and s2r is -1 for atoms that take no part.
					if (s2r[wish.atoms[j]]==-1) {
						s2r[wish.atoms[j]] = numfi;
						r2s[numfi] = wish.atoms[j];
						if (debugOut!=null && debugOut.getWillPrint()) {
							debugOut.println("New RICT participant atom: "+wish.atoms[j]+" -> "+numfi);
						}

						numfi++;
					}
				}

				switch (wish.type) {

					case 1:
						/* simple bond length */
						rictddesc[rictdwish] = new int[3];
						rictddesc[rictdwish][0] = 3;
						rictddesc[rictdwish][1] = s2r[wish.atoms[0]];
						rictddesc[rictdwish][2] = s2r[wish.atoms[1]];
						rictdparams[rictdwish] = wish.d[choice];
						rictdwish++;
						break;

					case 2:
						/* If the three cores of a bond angle is known, feed it into RICT
						 * optimizer, as an angle requirement */
						rictddesc[rictdwish] = new int[4];
						rictddesc[rictdwish][0] = 4;
						rictddesc[rictdwish][1] = s2r[wish.atoms[0]];
						rictddesc[rictdwish][2] = s2r[wish.atoms[1]];
						rictddesc[rictdwish][3] = s2r[wish.atoms[2]];
						rictdparams[rictdwish] = wish.d[choice]*Math.PI/180.;
						rictdwish++;
						break;

					case 3:
						/* torsion: four coordinate set for the torsional wish */
						double coordnow[][] = new double[4][];
						for (int j=0;j<4;j++) {
							coordnow[j] = null;
							switch (wish.coordinfo[j]) {
								case 1:
									/* actual coordinates of the fuse atom */
									coordnow[j] = atom.getCoordinates();
									break;
								case 2:
									/* coordinates from the coordinate set */
									coordnow[j] = fs.getCoordinate(atom.confNo,wish.atoms[j]);
									break;
							}
						}
						/* Calculate its actual value ....*/
						double tvalue = WishListItem.calcDihedralAngle(coordnow[0],coordnow[1],coordnow[2],coordnow[3]);
						if (debugOut!=null && debugOut.getWillPrint()) {
							debugOut.println("Actual value: "+tvalue);
						}
						/* Chose the parameter number with the smallest distance between the value and actual */
						double minimum = 1000;
						for (int j=0;j<wish.d.length;j++) {
							// Choices are compared by absolute value, and the sign of the current
							// dihedral is put on the result. For example, a current value of -70
							// with choices {60,180} gives -60. The start value of 1000 is beaten
							// by any real angle.
							if (Math.abs(Math.abs(minimum)-Math.abs(tvalue))>Math.abs(Math.abs(tvalue)-Math.abs(wish.d[j]))) {
								minimum = (tvalue<0)?(-Math.abs(wish.d[j])):Math.abs(wish.d[j]);
							}
						}
						if (debugOut!=null && debugOut.getWillPrint()) {
							debugOut.println("Nearest value: "+minimum);
						}
						rictddesc[rictdwish] = new int[5];
						// Descriptor codes used here: 3 is a bond length, 4 an angle and 8 a
						// torsion. Angles are passed in radians.
						rictddesc[rictdwish][0] = 8;
						rictddesc[rictdwish][1] = s2r[wish.atoms[0]];
						rictddesc[rictdwish][2] = s2r[wish.atoms[1]];
						rictddesc[rictdwish][3] = s2r[wish.atoms[2]];
						rictddesc[rictdwish][4] = s2r[wish.atoms[3]];

						rictdparams[rictdwish] = minimum*Math.PI/180.;
						rictdwish++;
						break;

					default:
						break;
				}
			}
			if (debugOut!=null && debugOut.getWillPrint()) {
				debugOut.printBC("Fill cartesian coordinates");
			}

			/* Fill the cartesian coordinates */
			if (debugOut!=null && debugOut.getWillPrint()) {
				debugOut.println("Atoms: "+numfi);
			}

			for (int i=0;i<actfuse.mol.a;i++) {

				if (s2r[i]!=-1) {
					double coord[] = new double[3];
					// The fuse atom gets start values but no Cartesian descriptor, so it is the
					// only atom RICT can move. Every other atom is pinned through codes 16 to 18.
					if (i==fuseatoms.atomNo) {
						/* The atom is STILL THE FUSE, but some coordinates already known.
						 * Return the actual atom coordinate. */
						for (int j=0;j<atom.dim;j++) {
							coord[j] = atom.coord[j];
						}
						if (debugOut!=null && debugOut.getWillPrint()) {
							debugOut.printB("Coordinates for AUP");
						}
					} else {
						/* Fetc the coordinate from the fragment */
						double ccc[] = fs.getCoordinate(atom.confNo,i);
						for (int j=0;j<atom.dim;j++) {
							coord[j] = ccc[j];
						}
						if (debugOut!=null && debugOut.getWillPrint()) {
							debugOut.printB("Coordinates for atom "+i);
						}

						for (int j=0;j<3;j++) {
							rictddesc[rictdwish] = new int[2];
							switch (j) {
								case 0: rictddesc[rictdwish][0] = 16; break;
								case 1: rictddesc[rictdwish][0] = 17; break;
								case 2: rictddesc[rictdwish][0] = 18; break;
							}
							rictddesc[rictdwish][1] = s2r[i];
							rictdparams[rictdwish] = coord[j];
							if (debugOut!=null && debugOut.getWillPrint()) {
								debugOut.println("Cartesian coordinate requirement. Atom: "+s2r[i]+
										" c.no.: "+j+" value: "+coord[j]);
							}
							rictdwish++;
						}
					}
					// cart_values holds three entries per RICT atom at s2r*3. Entries for
					// dimensions above atom.dim stay 0.
					for (int j=0;j<3;j++) {
						rict_values[s2r[i]*3+j] = coord[j];
					}
				}
			}
			if (debugOut!=null && debugOut.getWillPrint()) {
				debugOut.println("Inner coordinates: "+rictdwish);
			}

			/* Invoke RICT optimizer */
			if (debugOut!=null && debugOut.getWillPrint()) {
				debugOut.printBC("Invoke RICTStep");
			}

			final int atomCount = numfi;
			final int rictCount = rictdwish;
			final double cart_values[] = rict_values;

			final debugPrintout dbg = (debugOut!=null && debugOut.getWillPrint())?debugOut:null;
			final FragmentAtomFuseStore fuseatoms_ = (dbg!=null)?fuseatoms:null;
			final FragmentAtomFuseItem fuseatom_ = (dbg!=null)?atom:null;
			final CleanDebug.MolAppletRecorder mapplet =
					(dbg!=null)?
							new CleanDebug.MolAppletRecorder("RICT steps","RICT steps"):
								null;

							final int atomsele[] = (dbg!=null)?new int[actfuse.mol.a]:null;
							if (atomsele!=null) {
								for (int i=0;i<actfuse.mol.a;i++) {
									if (s2r[i]!=-1) {
										atomsele[i]=s2r[i]*3;
									} else {
										atomsele[i]=-1;
									}
								}
							}
							final int mfuseatomno = fuseatoms.atomNo;

							Optimization.RICT f = new Optimization.RICT() {

								public int getAtomCount() { return atomCount; }
								public double[] getCartesianCoordinates() { return cart_values; }
								public int getDimensionCount() { return 3; }
								public int getInternalCoordinateCount() { return rictCount; }
								public int[][] getInternalCoordinateDescriptors() { return rictddesc; }
								public double[] getInternalCoordinateValues() { return rictdparams; }
								// A unit metric makes the RICT distances ordinary Euclidean
								// distances in 3D.
								public double[] getMetric() {
									double m[] = new double[3];
									m[0] = 1;
									m[1] = 1;
									m[2] = 1;
									return m;
								}
								public void requestStructureWindow() {
									if (dbg!=null) {
										fuseatoms_.writeFusingConformerApplet(dbg,
												fuseatom_,null,""+mfuseatomno,"RICT step",
												cart_values, atomsele, mapplet);
									}
								}
							};

							Optimization.RICTStep ricts = new Optimization.RICTStep();
							Optimization.RICTStep.debug = debugOut;
							/* debug */
							if (debugOut!=null && debugOut.getWillPrint()) {
								debugOut.println("Cartesian coordinates:");
								debugOut.printVector(cart_values);
								debugOut.incLevel("RICT parameters");
								ricts.printout(f, r2s, debugOut);
								debugOut.decLevel();
							}
							int res = 0;
							/* attempt only if no wish was skipped due to a linear bend */
							if (!fvcrhack) {
								try {
									res = ricts.doSingleAtomStep(f);
								} catch (Exception e) {
									if (debugOut!=null) { debugOut.println("Exception, result failed"); }
									res = 1;
								}
							}

							if (debugOut!=null) {
								debugOut.println("Cartesian coordinates:");
								debugOut.printVector(cart_values);
								debugOut.println("Step result: "+res);
								if (mapplet!=null) {
									mapplet.placeButtonApplet(debugOut);
								}
							}

							if (res==0) {
								if (debugOut!=null) {
									debugOut.println("SUCCESS.");
									debugOut.println("Invoke new proximity check");
								}
								/* New coordinates of the fuse atom */
								double newcoordinates[] = new double[3];
								newcoordinates[0] = cart_values[0*3+0];
								newcoordinates[1] = cart_values[0*3+1];
								newcoordinates[2] = cart_values[0*3+2];
								double resmm[] = new double[fuseatoms.fragmentAtomList.length];
								/* It is possible to check the metric correction matrix to the required RICTd values.
								 * If it is positive or negative, then the needed correction for bond length will be found
								 * for the  bond length written in CICT run
								 */
								int ret = fuseatoms.proximityCheck(atom,newcoordinates,0,wishes,null,
										null,null,resmm,debugOut);
								// Bit 4 of the proximity result means near-zero proximity, and any
								// placement with it is rejected. Bit 1 alone means close contact
								// and only flags the atom for optimization.
								if ((ret & 4)==0) {
									if (debugOut!=null) { debugOut.println("No <EPS proximity."); }
									if (debugOut!=null) { debugOut.println("Backcheck bond lengths."); }

									/* Look for bond lengths ... */
									boolean fail = false;
									boolean optr = false;

									if ((ret & 1)!=0) {
										optr = true;
									} else {
										for (int q=0;q<rictdwish;q++) {
											// The low four bits of a descriptor code hold its
											// type, and 3 selects the bond-length descriptors.
											if ((rictddesc[q][0] & 0xf)==3) {
												if (debugOut!=null) { debugOut.println("Check for ICD# "+q); }
												int target = r2s[rictddesc[q][2]];
												if (debugOut!=null) { debugOut.println("Target atom:"+target); }

												double mc = resmm[fuseatoms.atomToFragmentA[target]];
												if (debugOut!=null) { debugOut.println("Metrid correction:"+mc); }

												// A bond-length metric correction above 0.4 in
												// magnitude does not reject the placement. It only
												// marks the finalized atom as needing optimization.
												if (Math.abs(mc)>0.4) {
													optr = true;
													if (debugOut!=null) { debugOut.println("Bond length mismatch: optimization required."); }
												}
											}
										}
									}

									if (!fail) {
										/* Change the state of the atom to RICTed.
										 * Atom can be moved to a finalized area. */
										atom.coord[0] = cart_values[0*3+0];
										atom.coord[1] = cart_values[0*3+1];
										atom.coord[2] = cart_values[0*3+2];
										atom.state = FragmentAtomFuseItem.S_RICTED;
										fuseatoms.finalizeAtom(atom.storeID);
										if (debugOut!=null) { debugOut.println("Atom finalized."); }

										if (optr) {
											// The atom finalized just above is the last final
											// item, so the flag is set on that item.
											fuseatoms.getFinal(fuseatoms.getFinalSize()-1).opt_required = true;
										}

										laststeps = ricts.laststeps;

									} else {
										/* failed...*/
										laststeps = -1;
									}

								} else {
									if (debugOut!=null) { debugOut.println("Proximity error."); }
								}

							} else {
								if (debugOut!=null) { debugOut.println("FAILED."); }
								laststeps = -1;
							}
			} else {
				laststeps = -1;
			}
			return laststeps;
	}

	
	
	
	/** This function makes the placements in the already opened subspace,
	 * or opens a new dimension if the structure has less than 3 real dimensions.
	 */
	public void doInSpacePlacement(FragmentAtomFuseStore fuseatoms, WishList wishes,debugPrintout debugOut) {
		if (debugOut!=null && debugOut.getWillPrint()) {
			debugOut.printBC("Try in-space placement");
		}
		FragmentAtomFuseItem atom = this;
		int realdim = fuseatoms.getFuseSystemRealDim(atom);
		if (debugOut!=null && debugOut.getWillPrint()) {
			debugOut.println("Real D="+realdim);
		}

		// An atom with a clearly negative residual is left out of this block.
		if (!atom.getReady() && atom.d2res>-Clean3D.OPT_CP_EPS) {
			if (debugOut!=null && debugOut.getWillPrint()) {
				debugOut.printB("Check for proximity");
			}
			/* Check here proximity even in near the atoms in the subspace defined
			 * by the system (there can be "parallels" to those atoms before any
			 * displacement in metric <B>generated</B> subspace!) */
			int ret = fuseatoms.proximityCheck(atom,null,atom.d2res,wishes,null,null,null,null,debugOut);
			if (debugOut!=null && debugOut.getWillPrint()) {
				debugOut.println("Check result: "+ret);
			}
			/* (d2res==0) -> new fuse atom place is already determined by the triangulation process */
			if (!atom.getReady() && Math.abs(atom.d2res)<=Clean3D.OPT_CP_EPS) {
				if (ret==0) {
					/* Place is OK... Easy ok. */
					fuseatoms.finalizeAtom(atom.storeID);
					if (debugOut!=null && debugOut.getWillPrint()) {
						debugOut.println("No proximity/mismatch: placement done.");
					}
				} else if (ret==1) {
					/* ok, but optreq. */
					fuseatoms.finalizeAtom(atom.storeID).opt_required = true;
					if (debugOut!=null && debugOut.getWillPrint()) {
						debugOut.println("Proximity, no mismatch: done with optreq");
					}
				}
			}

			if (!atom.getReady() && ((ret == 0) || (ret == 1)) && atom.d2res>0 && realdim<3) {
				/* Less than 3D structure: open a new dimension */

				if (debugOut!=null && debugOut.getWillPrint()) {
					debugOut.println("Less than 3D structure, open new dimension in D2 or D3");
				}
				if (realdim == 0) {
					/* cannot extend */
					System.err.println("Consistency error: 0D structure.");
				} else if (realdim == 1) {
					/* Simply place in the 2nd dimension ...oversimplification */
					if (debugOut!=null && debugOut.getWillPrint()) {
						debugOut.println("1D structure, place M2RES simply.");
					}

					// In 1D the atom is lifted into the next axis by sqrt(d2res). For example,
					// d2res=4 sets coord[1]=2.
					atom.coord[realdim]=Math.sqrt(atom.d2res);
					fuseatoms.finalizeAtom(atom.storeID);
				} else {
					/* Place M2RES +/-...oversimplification */
					if (debugOut!=null && debugOut.getWillPrint()) {
						debugOut.println("2D structure, place M2RES +/-");
					}
					// One candidate point at distance sqrt(d2res) on axis 2, with selections +1
					// and (unless the H-group option applies) -1 along it.
					multiDim nc = new multiDim(1, 3);
					nc.putV(0, 2, Math.sqrt(atom.d2res));
					multiDim nbase = new multiDim(2,1);
					nbase.putV(0, 0, 1);
					/* Hin3 and Hin2 hydrogen hack: disable negative direction. */
					if (CleanArgs.OPT_FUSEBUILD_DOHIN23HACK && (this.Hin2Hgroup || this.Hin3Hgroup)) {
						if (debugOut!=null) {
							debugOut.printB("Hin2/3 hack: skip (-) place in 2D");
						}
					} else {
						nbase.putV(1, 0, -1);
					}
					fuseatoms.finalizeAtom(atom.storeID,nc,nbase);
				}
				if (atom.getReady() && ret==1) {
					fuseatoms.getFinal(fuseatoms.getFinalSize()-1).opt_required = true;
				}
			}

			if (atom.getReady() && ret==1) {
				fuseatoms.getFinal(fuseatoms.getFinalSize()-1).opt_required = true;
			}
		}


		// Candidates are searched only in the unused directions of an at least 3D system.
		if (!atom.getReady() && Math.abs(atom.d2res)>=Clean3D.OPT_CP_EPS && atom.base.size()<atom.base.getD() && realdim>=3) {
			/* There exists a non-zero ortogonal subspace */
			if (debugOut!=null && debugOut.getWillPrint()) {
				debugOut.printHR();
			}
			if (debugOut!=null && debugOut.getWillPrint()) {
				debugOut.println("<CENTER><B>In space placeme?</B></CENTER>");
			}
			if (debugOut!=null && debugOut.getWillPrint()) {
				debugOut.println("Look for bases");
			}
			subSpace sspace = new subSpace(null);
			sspace.setBase(atom.base);
			sspace.generateOrthogonalSubspace();
			if (sspace.ortho.n!=0) {
				/* At least one orthogonal vector in the space */
				if (debugOut!=null && debugOut.getWillPrint()) {
					debugOut.println("In-space orthogonals:");
					sspace.ortho.printDebug(debugOut);
				}
				int results[] = new int[sspace.ortho.n*2];
				double mres = Math.sqrt(Math.abs(atom.d2res));
				double coordinates[] = atom.getCoordinates();

				if (debugOut!=null && debugOut.getWillPrint()) {
					debugOut.Tstart();
					debugOut.TprintBC(5, "Results:");
					debugOut.Trow();
					debugOut.TprintBC("#");
					debugOut.TprintBC("Dir");
					debugOut.TprintBC(2, "Res");
					debugOut.TprintBC("Action");
					debugOut.Trow();
				}
				multiDim daubase = null;
				FragmentAtomFinalItem daubaseo = null;
				/* loop and set for each possibilities */
				for (int i=0;i<sspace.ortho.n;i++) {
					// f takes -1, then +1, and stops at 3, so each orthogonal direction is tried
					// on both sides.
					for (double f=-1;f<1.5;f+=2) {

						int ret = fuseatoms.proximityCheck(
								atom,V.plus(
										coordinates,V.dot(f*mres,
												sspace.ortho.getV(i))),
												0,wishes,null,null,null,null,debugOut);

						if (debugOut!=null && debugOut.getWillPrint()) {
							debugOut.TprintB(""+i);
							debugOut.TprintC((f<0)?"-":"+");
							debugOut.TprintC(""+ret);
							String s = "";
							if (ret==0) { s+="OK"; }
							if ((ret & 1)!=0) { s+="Close "; }
							if ((ret & 2)!=0) { s+="Mismatch "; }
							if ((ret & 4)!=0) { s+="ZeroMetrid"; }
							debugOut.TprintC(s);
						}


						if (ret==0 || ret==1) {

							boolean cd1hack = false;

							// The final item is created on the first acceptable candidate. Later
							// acceptable candidates add selections to the same daubase.
							if (daubase==null) {
								daubase = new multiDim(2*sspace.ortho.n, sspace.ortho.n);
								daubaseo = fuseatoms.finalizeAtom(atom.storeID,sspace.ortho,daubase);
								if (debugOut!=null && debugOut.getWillPrint()) { debugOut.Tprint("Alloc and set"); }

							} else {
								if (debugOut!=null && debugOut.getWillPrint()) { debugOut.Tprint("Set only"); }

								/* Hin2/3 groups: only the first place is kept */
								if (CleanArgs.OPT_FUSEBUILD_DOHIN23HACK && (this.Hin2Hgroup || this.Hin3Hgroup)) {
									cd1hack = true;
								}
							}

							if (cd1hack) {
								if (debugOut!=null) {
									debugOut.printB("H2/3group hack: skip set after alloc");
								}
							} else {
								daubase.putV(daubase.n,i,f*mres);
								if (ret==1) {
									if (debugOut!=null && debugOut.getWillPrint()) { debugOut.Tprint("Set optreq flag"); }
									// The optimization flag goes on the selection just added,
									// which is the last one.
									daubaseo.setOptRequired(daubaseo.getSelections()-1);
								}
							}
						}

						if (debugOut!=null && debugOut.getWillPrint()) { debugOut.Trow(); }
					}
				}

				if (debugOut!=null && debugOut.getWillPrint()) {
					debugOut.Tstop();
				}

				if (debugOut!=null && debugOut.getWillPrint() && daubaseo!=null) {
					debugOut.incLevel("Final item:");
					daubaseo.printout(debugOut);
					debugOut.decLevel();
				}
			} else {
				if (debugOut!=null && debugOut.getWillPrint()) {
					debugOut.println("No in-space orthogonals.");
				}
			}
		}

	}



	/** This function makes the new dimension mres placement for the atom:
	 * 1D placement if there is no proximity, 2D placement otherwise.
	 */
	void doNewDPlacement(FragmentAtomFuseStore fuseatoms, WishList wishes,debugPrintout debugOut) {
		if (debugOut!=null && debugOut.getWillPrint()) {
			debugOut.printBC("Try new Dim placement");
		}
		FragmentAtomFuseItem atom = this;
		/* Check for proximity in the structure */
		if (debugOut!=null && debugOut.getWillPrint()) {
			debugOut.printBC("<CENTER><B>Proximity check</B></CENTER>");
		}
		BitSet mismatch = new BitSet(fuseatoms.fragmentAtomList.length);
		BitSet proxmark = new BitSet(fuseatoms.fragmentAtomList.length);
		/* metric corrections */
		double resmm[] = new double[fuseatoms.fragmentAtomList.length];

		/* Perform the proximity check. Provide the metric residual of the atom
		 * as the distance metric, which will be the screening parameter! */
		int ret = fuseatoms.proximityCheck(atom,null,atom.d2res,wishes,null,proxmark,mismatch,resmm,debugOut);

		if (debugOut!=null && debugOut.getWillPrint()) {
			debugOut.incLevel("Proximity check: "+ret);
			debugOut.print("<TABLE border=1>");
			debugOut.print("<TR><TD><B>FragAtom</B></TD><TD><B>Atom</B></TD><TD><B>Mismatch</B></TD><TD><B>Proximity</B></TD><TD><B>Metrid corr.</B></TD></TR>");
			for (int i=0;i<fuseatoms.fragmentAtomList.length;i++) {
				debugOut.println("<TR><TD>"+i+"</TD><TD>"+fuseatoms.fragmentAtomList[i]+"</TD><TD>"+mismatch.get(i)+"</TD><TD>"+proxmark.get(i)+"</TD><TD>"+resmm[i]);
			}
			debugOut.print("</TABLE>");
			debugOut.decLevel();
		}


		multiDim associates = new multiDim(fuseatoms.fragmentAtomList.length,2);
		double newpoint[] = new double[2];
		// ret 0 means no proximity, so a one-dimensional mres placement is enough. Any proximity
		// bit switches to the 2D placement that includes the nearby atoms.
		if (ret==0) {
			/* No proximity: 1D placement */
			FragmentAtomFuseStore.mPlace1D(atom.d2res,fuseatoms.fragmentAtomList.length, resmm, associates, newpoint);
			if (debugOut!=null && debugOut.getWillPrint()) {
				debugOut.incLevel("Invoked 1D placement");
				debugOut.println("<CENTER><B>Place parameters:</B></CENTER>");
				debugOut.println("d2res="+atom.d2res);
				debugOut.println("<CENTER><B>Place results:</B></CENTER>");
				debugOut.println("New atom coordinates:");
				debugOut.printVector(newpoint);
				debugOut.println("New coordinates to concatenate:");
				associates.printDebug(debugOut);
				debugOut.decLevel();
			}
			// The last argument is true only for a 2D atom.
			FragmentAtomFinalItem resultfinal = fuseatoms.finalizeAtom(atom.storeID, associates, newpoint, atom.dim==2);
			if (debugOut!=null && debugOut.getWillPrint()) {
				debugOut.incLevel("Final item:");
				resultfinal.printout(debugOut);
				debugOut.decLevel();
				debugOut.println("Atom placement done.");
			}

		} else {


			/* The actual atom and the parallel atom can be placed in
			 * the actual 2D subspace or in orthogonal planes common to
			 * the actual and the parallels subspace. */
			if (debugOut!=null && debugOut.getWillPrint()) {
				debugOut.incLevel("Invoke 2D placement");
			}
			FragmentAtomFuseStore.mPlace2D(atom.d2res, fuseatoms.fragmentAtomList.length, resmm, associates, newpoint);
			if (debugOut!=null && debugOut.getWillPrint()) {
				debugOut.println("<CENTER><B>Place parameters:</B></CENTER>");
				debugOut.println("d2res="+atom.d2res);
				debugOut.println("<CENTER><B>Place results:</B></CENTER>");
				debugOut.println("New atom coordinates:");
				debugOut.printVector(newpoint);
				debugOut.println("New coordinates to concatenate:");
				associates.printDebug(debugOut);
				debugOut.println("<CENTER><B>Check concatenated coordinates</B></CENTER>");
				debugOut.println("M<sub>res</sub> placed: "+debugPrintout.formatNumber(associates.metrid(newpoint)));
				debugOut.Tstart();
				debugOut.Trow();
				debugOut.TprintBC("Atom");
				debugOut.TprintBC("New dM");
				debugOut.TprintBC("Desired");
				debugOut.TprintBC("diff");


			}
			for (int k=0;k<associates.n;k++) {
				if (debugOut!=null && debugOut.getWillPrint()) { debugOut.Trow(); }
				double metrid = associates.metrid(V.minus(newpoint, associates.getV(k)));
				if (debugOut!=null && debugOut.getWillPrint()) {
					debugOut.Tprint(""+k);
					debugOut.Tprint(""+debugPrintout.formatNumber(metrid));
					debugOut.Tprint(""+debugPrintout.formatNumber(resmm[k]));
					debugOut.Tprint(""+debugPrintout.formatNumber(metrid-resmm[k]));
				}
			}
			if (debugOut!=null && debugOut.getWillPrint()) {
				debugOut.Tstop();
			}

			if (debugOut!=null && debugOut.getWillPrint()) {
				debugOut.decLevel();
			}
			FragmentAtomFinalItem resultfinal = fuseatoms.finalizeAtom(atom.storeID, associates,  newpoint,false);
			if (debugOut!=null && debugOut.getWillPrint()) {
				debugOut.incLevel("Final item:");
				resultfinal.printout(debugOut);
				debugOut.decLevel();
			}
		}
	}



	/** Class for comparison research */
	public static class RICTdescItem implements Serializable {
		/** index of the atom */
		public int a = -1;
		/** target conformer number */
		public int tc = -1;
		public double RMSD0 = -1;
		public double RMSD1 = -1;
		/** RICT steps used for placement */
		public int steps = -1;
		/** RMSDs position */
		public int RMSD0p = -1;
		public int RMSD1p = -1;

		static public void printoutHeaderRow(debugPrintout dbgPrintout) {
			if (dbgPrintout!=null && dbgPrintout.getWillPrint()) {
				dbgPrintout.Trow();
				dbgPrintout.TprintBC("#");
				dbgPrintout.TprintBC("atom");
				dbgPrintout.TprintBC("conf");
				dbgPrintout.TprintBC("RMSD0");
				dbgPrintout.TprintBC("RMSD1");
				dbgPrintout.TprintBC("RMSD0pos");
				dbgPrintout.TprintBC("RMSD1pos");
				dbgPrintout.TprintBC("RICT steps");
			}
		}

		/**
		 * Print out the values as a table row.
		 * @param nosi row number
		 */
		public void printoutRow(int nosi,debugPrintout dbgPrintout) {
			if (dbgPrintout!=null && dbgPrintout.getWillPrint()) {
				dbgPrintout.Trow();
				dbgPrintout.TprintBC(""+nosi);
				dbgPrintout.Tprint(""+a);
				dbgPrintout.Tprint(""+tc);
				dbgPrintout.Tprint(debugPrintout.formatNumber(RMSD0));
				dbgPrintout.Tprint(debugPrintout.formatNumber(RMSD1));
				dbgPrintout.Tprint(""+RMSD0p);
				dbgPrintout.Tprint(""+RMSD1p);
				dbgPrintout.Tprint(""+steps);
			}
		}

		/**
		 * The item records the store index and the conformer. The RMSD and step fields stay -1
		 * until filled.
		 */
		public RICTdescItem(int a,FragmentAtomFuseItem fitem) {
			this.a = a;
			this.tc = fitem.confNo;
		}

	}

	public static class RICTdescList {
		/** set up the keys */
		public RICTdescItem[] it = null;
		public int valids = 0;

		public void printout(debugPrintout dbgPrintout) {
			if (dbgPrintout!=null && dbgPrintout.getWillPrint()) {
				dbgPrintout.Tstart();
				RICTdescItem.printoutHeaderRow(dbgPrintout);
				for (int k=0;k<valids;k++) {
					it[k].printoutRow(k, dbgPrintout);
				}
				dbgPrintout.Tstop();
			}
		}

		/**
		 * Contructor with FuseStore
		 */
		public RICTdescList(FragmentAtomFuseStore atoms) {
			// The first pass only counts the items that are not ready, so the array can be sized.
			// The second pass fills it and leaves valids as the filled count.
			for (int k=0;k<atoms.getSize();k++) {
				if (!atoms.get(k).getReady()) { valids++; }
			}
			it = new RICTdescItem[valids];
			valids = 0;
			for (int k=0;k<atoms.getSize();k++) {
				FragmentAtomFuseItem fitem = atoms.get(k);
				if (!fitem.getReady()) {
					it[valids++] = new RICTdescItem(k,fitem);
				}
			}
		}

		/** calculate the RMSDs */
		public void fillRMSDs(FragmentAtomFuseStore atoms,WishList wishList,FragmentStore frags) {
			for (int i=0;i<valids;i++) {
				double rmsds[] = new double[2];
				atoms.get(it[i].a).calcRMSDs(wishList,frags,rmsds);
				it[i].RMSD0 = rmsds[0];
				it[i].RMSD1 = rmsds[1];
			}

			/* determine the rankings in the RMSDs */
			for (int i=0;i<valids;i++) {
				it[i].RMSD0p = 0;
				it[i].RMSD1p = 0;
				for (int j=0;j<valids;j++) {
					if (i!=j) {
						// The rank counts how many other items have RMSD less than or equal. Tied
						// items both get the higher rank, so 0 means strictly best.
						if (it[j].RMSD0<=it[i].RMSD0) { /*  *weakly* better  */
							it[i].RMSD0p++;
						}
						if (it[j].RMSD1<=it[i].RMSD1) { /*  *weakly* better  */
							it[i].RMSD1p++;
						}
					}
				}
			}
		}

		/**
		 * Sorts the items by RMSD0, then by RMSD1,
		 * after dropping the items with invalid RMSD values.
		 */
		public void sortByRMSD() {
			/* eliminate all items which have invalid RMSD values */
			if (valids>1) {
				for (int i=0;i<valids;i++) {
					// This is a while, not an if, because the last item swapped in can also be
					// invalid and must be tested at the same index.
					while (i<valids && (!U.isDoubleOK(it[i].RMSD0) || !U.isDoubleOK(it[i].RMSD1))) {
						valids--;
						it[i] = it[valids];
					}
				}
			}
			if (valids>1) {
				/* hook the RMSD */
				Optimization.Sortable s = new Optimization.Sortable() {
					// Ordering is by RMSD0 first, with RMSD1 deciding ties, ascending.
					public boolean isGreater (int i1,int i2) {
						if (it[i1].RMSD0>it[i2].RMSD0 ||
								(it[i1].RMSD0==it[i2].RMSD0 &&
										it[i1].RMSD1>it[i2].RMSD1)) {
							return true;
						} else {
							return false;
						}
					}
					public void swap(int i1,int i2) {
						RICTdescItem item = it[i1];
						it[i1] = it[i2];
						it[i2] = item;
					}
				};

				/* Quicksort the items */
				Optimization.quickSort(0,valids-1,s);
			}

		}

		/** Keeps only the items with RMSD0 below the RMSD0 of the first item + 1.
		 */
		public void clipByRMSD() {
			if (valids>1) {
				// This assumes sortByRMSD ran first, so item 0 has the lowest RMSD0. For example,
				// a best RMSD0 of 0.3 keeps the items below 1.3.
				double clipL = it[0].RMSD0+1.;
				int i=0;
				while (i<valids && it[i].RMSD0<clipL) {
					i++;
				}
				valids=i;
			}
		}



	}
}
