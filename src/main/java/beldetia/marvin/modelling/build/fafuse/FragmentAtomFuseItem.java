package beldetia.marvin.modelling.build.fafuse;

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
 * A fused item during molecule fusing process.
 * 
 */
public class FragmentAtomFuseItem {

	/**
	 * Node number in the store.
	 */
	public int storeID = -1;
	
	/**
	 * Target conformer number.
	 * In fused atoms seed coordiates and the unfused coordinates of the currently processed atom comes from.
	 */
	public int confNo = -1;
	
	/**
	 * Currently processed dimensionality.
	 */
	public int dim = 0;
	
	/**
	 * Cartesian coordinates.
	 */
	public double coord[] = null;
	
	/**
	 * base vectors collected for triangulation.
	 */
	public multiDim base = null;
	
	/**
	 * M2RES.
	 * Calculated during the fusion process.
	 */
	public double d2res = 0;
	
	/**
	 * The number of the next wish to process.
	 */
	public int nextWish = 0;

	/**
	 * The choice to process in the next wish.
	 */
	public int nextChoice = 0;
		
	/**
	 * The wish number of the postponed wish to process.
	 */
	public int reTry=-1;

	/**
	 * The number of the next choice to process in the  postponed wish.
	 */
	public int reTryChoice = 0;
	
	/**
	 * The size of the wish list managed by the store this node belongs to.
	 */
	public int wlSize = 0;
	
	/**
	 * The choices this branch made.
	 * A table having 2 rows and so many columns as choices this bunch made. The table can be extended on the fly.
	 * Row 1: wish number
	 * Row 2: wish choice
	 * Entries not in use have wish number -1.
	 */
	public int[][] choicelog = null; // row 0: wish number, row 1: choice made
	
	/**
	 * Wish type to process next (depends on the last processed wish).
	 */
	public int wishTypeToProcess = -1;
	
	/**
	 * Notes that this atom will have to be refined including cartesian coordinate optimization.
	 */
	public boolean toRefine = false;
		
	/**
	 * Notes that this structure is ready for +/- place
	 * requires to look for other wishes.
	 */
	public boolean ready = false;
	
	/**
	 * Scheduled to proximity check.
	 */
	public boolean checkProximity3D = false;
	
	/**
	 * Triangulation is active indicator.
	 */
	public static final int S_INITIATED = 1;
	
	/**
	 * Triangulation done indicator.
	 */
	public static final int S_TRIANGULATION_DONE = 2;
	
	/**
	 * RICT done indicator.
	 */
	public static final int S_RICTED = 3;
	
	/**
	 * State flag.
	 */
	public int state = 0;
	
	/**
	 * Atom is in a three-membered H-group.
	 */
	public boolean Hin3Hgroup = false;
	
	/**
	 * Atom is in a two-membered H-group.
	 */
	public boolean Hin2Hgroup = false;
	
	
	/**
	 * Prints out a node.
	 */
	public void printOut(debugPrintout out) {
		if (out==null || !out.getWillPrint()) return;
		
		out.println("Store id: "+storeID);
		out.println("<B>H in 3:</B> "+Hin3Hgroup);
		out.println("<B>H in 2:</B> "+Hin2Hgroup);
			
		out.println("<CENTER><B>Geometry</B></CENTER>");
		out.println("d2res: "+d2res);
		out.println("Dimensionality: "+dim);
		out.println("Coordinates:");
		out.printVector(coord);
		out.println("base:");
		base.printDebug(out);
	
			
		out.println("<CENTER><B>Choice/Wish log</B></CENTER>");
		
		out.print("<TABLE><TR><TD><CENTER><B>Step</B></CENTER></TD><TD><CENTER><B>Wish</B></CENTER></TD><TD><CENTER><B>Choice</B></CENTER></TD></TR>");
		for(int i = 0; i<choicelog[0].length; i++) {
			out.print("<TR><TD><B>"+i+"</B></TD><TD>"+choicelog[0][i]+"</TD><TD>"+choicelog[1][i]+"</TD></TR>");
		}
		out.print("</TABLE>");		
			
		out.println("<CENTER><B>Wish management</B></CENTER>");
		out.println("nextwish: "+nextWish);
		out.println("next choice: "+nextChoice);
		out.println("wishtype to process: "+wishTypeToProcess);
		out.println("wlsize: "+wlSize);

		out.println("<CENTER><B>ReTry management</B></CENTER>");
		out.println("retry flag: "+reTry);
		out.println("retry choice: "+reTryChoice);
		
		out.println("<CENTER><B>Administrative</B></CENTER>");
		 
		out.println("Target conformer: "+confNo);
		
		out.println("torefine: "+toRefine);
		out.println("ready: "+ready);
		out.println("chk prox 3D: "+checkProximity3D);

		String s ="N/A";
		switch(state) {
		case S_INITIATED: s="INITIATED"; break;
		case S_TRIANGULATION_DONE: s="TRIANGULATION DONE"; break;
		case S_RICTED: s="RICTEDD"; break;
		}
		out.println("State = "+state+" ("+s+")");		
	}
	
	/**
	 * Creates a new node.
	 * @param confNo the conformer the seed atom comes from.
	 * @param wlsize the wish list size.
	 */
	public FragmentAtomFuseItem(int confNo,int wlsize) {
		this.confNo = confNo;
		wlSize = wlsize;
		coord = new double[5];
		dim = 0;
		base = new multiDim(5,5);
		choicelog = new int[2][6];
		for(int i=0;i<2;i++) for(int j=0;j<choicelog[0].length;j++) choicelog[i][j] = -1; 
		state = S_INITIATED;
	}	
	
	/**
	 * Sets the current coordinates.
	 */
	public void setCoordinates(double[] vector) {
		// The array grows with 3 spare slots so that small dimension increases do not reallocate.
		// Slots past dim keep stale values.
		if (vector.length>coord.length) {
			coord = new double[vector.length+3] ;
		}
		for(int i=0;i<vector.length;i++) coord[i] = vector[i];
		dim = vector.length;	
	}
	
	/**
	 * Gets the current coordinates.
	 */
	public double[] getCoordinates() {
		double[] res = new double[dim];
		int i=0;
		// Requested dimensions beyond the stored array are padded with zero.
		for(;i<dim && i<coord.length;i++) res[i] = coord[i];
		for(;i<dim;i++) res[i] = 0;
		return res;	
	}	
	
	/**
	 * Sets the wish type to process.
	 */
	public void setWishType(int i) {wishTypeToProcess=i;}
	
	/**
	 * Sets the current m2res.
	 */
	public void setD2res(double val) {d2res = val;}
	
	/**
	 * Set ready status.
	 */
	public void setReady(boolean val) {ready = val;} 

	/**
	 * Indicates this structure is ready for +/- place.
	 */
	public boolean getReady() {return ready;}

	/**
	 * Indicates that the actual step is the postponed.
	 */
	public boolean isThisStepThePostponed() {
		// True only while a postponed wish exists and nextWish has already moved past it. The
		// postponed wish is then processed before nextWish.
		if (this.reTry>=0 && reTry+1 <= nextWish) return true;
		return false;
		}


	/**
	 * Indicates that a wish postponing is active.
	 */
	public boolean isPostponed() {return reTry>=0;}

	
	/**
	 * Gets the wish to process next step.
	 */
	public int getWishNoToProcess() {
		if (isThisStepThePostponed()) return this.reTry;
		// Returns -1 when the list is exhausted. Callers must check this before fetching the wish.
		return nextWish>=wlSize?-1:nextWish;
	}
	
	/**
	 * Postpones the processing of the next wish.
	 * Returns true if postpone was possible.
	 * Returns false if there is a postponed wish already, or when the wish to postpone is the
	 * very last one.
	 * Notes: If there is a postponed wish already it has to be cleared and processed BEFORE
	 * this is called!
	 */
	public boolean postponeWish() {
		// If there is a postponed wish already do not postpone another one.		
		if (this.reTry>=0) return false;
		// There are no more wishes to process after the next one.
		if (nextWish==wlSize-1) return false;
		
		// The postponed wish is skipped for now, and its choice is tracked separately in
		// reTryChoice.
		reTry = nextWish;
		nextWish = nextWish+1;
		return true;
	}
		
	/**
	 * Increases the nextWish pointer to the next wish.
	 * Must be called when next wish is processed!
	 */
	public void incWish(int wishTypeToProcess) {
		incWish(wishTypeToProcess,getWishNoToProcess(),getChoice());
	}

	/**
	 * Logs the given wish and choice as processed and steps to the next wish.
	 * Must be called when next wish is processed!
	 */
	public void incWish(int wishTypeToProcess, int p1, int p2) {
		
		int i=0;
		// The log is filled from the left; the first -1 marks the free slot. When it is full the
		// capacity doubles, e.g. 6 to 12, and the new columns are set to -1.
		while (i<choicelog[0].length && choicelog[0][i]!=-1) {i++;}
		if (i>=choicelog[0].length) {
			int[][] nl = new int[2][2*choicelog[0].length];
			for(i=0;i<choicelog[0].length;i++) {
				nl[0][i] = choicelog[0][i];
				nl[1][i] = choicelog[1][i];
			}
			// Set all -1 in added zone.
			for(int j=i;j<nl[0].length;j++) {nl[0][j] = -1; nl[1][j] = -1;}
			choicelog = nl;
		}
		choicelog[0][i] = p1;
		choicelog[1][i] = p2;
		
		// Processing the postponed wish only clears reTry and leaves nextWish unchanged. A normal
		// step advances nextWish and resets the choice.
		if (isThisStepThePostponed()) {
			reTry = -1;			
		}
		else {
			nextWish = nextWish+1;
			nextChoice = 0;
		}
		
		// wishTypeToProcess only ever rises, so it records the highest wish type reached.
		if (wishTypeToProcess>this.wishTypeToProcess) this.wishTypeToProcess = wishTypeToProcess;
	}


	
		
	/**
	 * Signals that there are more wishes to process
	 */
	public boolean hasMoreWishes() {
		if (wlSize>nextWish) return true;
		return false;
	}
	
	/**
	 * Returns the number of procesed wishes (list size of the internal chain).
	 */
	public int getProcessedWishes() {
		int i=0;
		while(i<choicelog[0].length && choicelog[0][i]!=-1) {i++;}
		return i;	
	}	

	/**
	 * Checks for a specific wish that is processed in the node payload chain.
	 */
	public boolean isWishProcessed(int wish) {
		int i=0;
		while (i<choicelog[0].length && choicelog[0][i]!=-1) {
			if (choicelog[0][i]==wish) return true;
			i++;
		}
		return false;
	}
	
	/**
	 * Returns the wish number that is processed in the given order.
	 * The getWishNoToProcess() is the next unprocessed atomid. 
	 */
	public int getProcessedWish(int nthStep) {
		// The index is bounded by nextWish, not by the logged count. Entries added later through
		// incWish(0,wno,0) after nextWish has been reached return -1.
		if (nthStep>=0 && nthStep<nextWish) return choicelog[0][nthStep]; 	 
		return -1;
	}
		
	/**
	 * Sets the current choice.
	 */
	public void setChoice(int i) {
		if (isThisStepThePostponed()) reTryChoice = i;
		else nextChoice = i;
	}
	
	/**
	 * Returns the current choice.
	 */
	public int getChoice() {
		if (isThisStepThePostponed()) return reTryChoice;
		return nextChoice;
	}
	
	/**
	 * Returns the choice made in the n-th step.
	 */
	public int getChoice(int nthStep) {
		// There is no bounds check; nthStep must lie within the log's capacity.
		return choicelog[1][nthStep];
	}
	
	/**
	 * Creates a behaviorly identical clone of this node.
	 * The clone is set to the given choice.
	 */
	public FragmentAtomFuseItem cloneWithChoice(int choice) {
		// A fresh node starts with state S_INITIATED and storeID -1, so neither value is copied
		// from this node.
		FragmentAtomFuseItem res = new FragmentAtomFuseItem(confNo,wlSize);
		
		if (this.base!=null) {
			if (res.base==null) {
				res.base = new multiDim(this.base.getMaxV(),this.base.getMaxDim());
			}
			res.base.putM(this.base.getM());
			for(int i=0;i<this.base.size();i++) {
				res.base.putV(i,this.base.getV(i));
			}				
		}	
		
		if (res.coord.length<coord.length) res.coord = new double[coord.length];
		for(int i=0;i<coord.length;i++) {res.coord[i] = coord[i];}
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
		

		if (res.choicelog[0].length!=choicelog[0].length) {
			res.choicelog = new int[2][choicelog[0].length];
		}
		for(int i=0;i<2;i++) {
			for(int j=0;j<choicelog[0].length;j++) {
				res.choicelog[i][j] = this.choicelog[i][j];
			}				
		}
						
		res.nextChoice = this.nextChoice;
		res.reTryChoice = this.reTryChoice;
		// The choice is set last, because setChoice writes either reTryChoice or nextChoice
		// depending on the copied postpone state.
		res.setChoice(choice);
		
		return res;
	}
	
	/**
     * The central triangulation method.
     * Hit this with a node and it triangulates it.
     * Can append choice wishes to the store!
     */

	public void doTriangulation(WishList wishlist,FragmentAtomFuseStore store, debugPrintout out) {
		FragmentAtomFuseItem fai = this;
		CleanDebug.MolAppletRecorder rec = null;
		if (out!=null&&out.getWillPrint()) rec = new CleanDebug.MolAppletRecorder("Triangulation steps","Triangulation steps");
				
		// Wishlooop
		for(;;) {		
			// Triangulation entry point...
			if (out!=null) out.printB("Triangulation entry");
									
			if (fai.ready) {
				if (out!=null) out.println("Atom ready, break.");
				break;
			}
			// With two base vectors the atom is left for placeMresInSpace, which opens the +/-
			// directions.
			if (fai.base.size()==2) {
				if (out!=null) out.println("Atom is ready for mres+/-, break.");
				break;
			}
			if (fai.toRefine) {
				if (out!=null) out.println("Refine required, break");
				break;
			}
			if (!fai.hasMoreWishes()) {
				if (out!=null) out.println("No more wishes, break.");
				break;
			}
			
			if (Clean3D.OPT_CP_ONETORSION && fai.wishTypeToProcess>=3) {
				if (out!=null) out.println("One torsion processed, break.");
				break;
			}
			// Stop at a torsion wish (type 3) once the structure is determined.
			if (Clean3D.OPT_CP_NOTORSIONIFDETERMINED) {
				// The structure counts as determined when the residual is about zero, or when the
				// base already spans at least max(3,D)-1 directions.
				if (Math.abs(fai.d2res)<Clean3D.OPT_CP_EPS || Math.max(3,fai.base.getD())-1<=fai.base.size()) {
					if (wishlist.getWish(fai.getWishNoToProcess()).type==3) {
						if (wishlist.getWish(fai.getWishNoToProcess()).type==3) {
							if (out!=null) out.println("Structure determined, bond angles processed, break.");
							break;							
						}
					}
				}
			}
			
			// Debug write atom state
			if (out!=null&&out.getWillPrint()) {
				out.printHR();
				out.incLevel("Atom state:");
				fai.printOut(out);
				out.decLevel();								
			}			
			
			// Look for a wish to process.
			int wishNo = fai.getWishNoToProcess();
			WishListItem wish = wishlist.getWish(wishNo);
			   
			// Hin3 hack: for a torsion with choices 60 and 180 take the 180 one
			// and do not append the other choice.
			boolean skipHin23Appendix = false;
			// For H in a three-membered group, a torsion whose choices are exactly {60,180} is
			// forced to choice 1 (180). No sibling node is created for the other choice.
			if (CleanArgs.OPT_FUSEBUILD_DOHIN23HACK && fai.Hin3Hgroup &&
					wish.type == 3 && 
					wish.d.length==2 && wish.d[0]==60 && wish.d[1]==180
					) {
				skipHin23Appendix = true;
				fai.setChoice(1);
			}
			
			// Debug write choice
			if (out!=null&&out.getWillPrint()) {
				if(skipHin23Appendix) out.printB("Fetch torsion value 180 degree and skip append");
			    out.print("<TABLE border=1><TR><TD colspan=2><CENTER><B>Current Wish</B></CENTER></TD></TR>");
			    out.print("<TR><TD>No:</TD><TD>"+wishNo+"</TD></TR>");
			    out.print("<TR><TD>Choice:</TD><TD>"+fai.getChoice()+"</TD></TR>");
			    out.print("<TR><TD>Type:</TD><TD>"+wish.getType()+"</TD></TR>");
			    out.print("<TR><TD>Data:</TD><TD>"+out.formatNumber(wish.d[fai.getChoice()])+"</TD></TR>");
			    out.print("</TABLE>");
			    out.incLevel("wish");
			    wish.printout(out);
			    out.decLevel();
			}
			
			// Append node.
			if (wish.d.length-1>fai.getChoice() && !skipHin23Appendix) {
				if (out!=null&&out.getWillPrint()) out.incLevel("More choices (append)");
				if (store.maxVariants>store.getSize()) {
					FragmentAtomFuseItem nfai = fai.cloneWithChoice(fai.getChoice()+1);
					store.nodes.add(nfai);
					// Set store pos. reference.
					nfai.storeID = store.nodes.size()-1;
					nfai.printOut(out);
				}
				else {
					if (out!=null&&out.getWillPrint()) out.println("Maximum place variant limit reached, no append");
				}
				if (out!=null&&out.getWillPrint()) out.decLevel();
			}
			
			// Use wish to process it...
			
			// The first wish is an init.
			if (fai.nextWish==0) {
				fai.setCoordinates(store.frags.getCoordinate(fai.confNo,wish.atoms[1]));
				fai.setD2res(wish.getDistanceM(0,null,null,null,null));
				fai.setWishType(wish.type);
				fai.incWish(wish.type);
        		if (out!=null&&out.getWillPrint()) {
        			out.println("Init (neighbor:"+wish.atoms[1]+")");
        			out.incLevel("Atom state after init");
        			fai.printOut(out);        			
        			out.decLevel(); 
					store.writeFusingConformerApplet(out,fai,null, ""+store.atomNo, "Atom state",null,null,rec);
        		}			
			}
					
			// Triangulation step .
			else if (!fai.ready) {
				if (out!=null) out.println("Triangulation step");

				// Sets the target atom if applicable...
				int seedAtom = wish.getTargetAtom();
				if (out!=null&&out.getWillPrint()) out.println("target atom: "+seedAtom);
				
				// CALCULATE TRIANGULATION CONSTANTS...
				
				// Calc metrid to target atom required distance.
				if (out!=null&&out.getWillPrint() && CleanArgs.cltracer!=null) {CleanArgs.cltracer.setExtensiveDebug(true); out.incLevel("Calculating required metrid");}
				double dm2=store.getDistanceM(wish,fai.nextChoice,fai);
				if (out!=null&&out.getWillPrint()) {
					if (CleanArgs.cltracer!=null) {CleanArgs.cltracer.setExtensiveDebug(false); out.decLevel();}
					out.println("Required metrid: "+debugPrintout.formatNumber(dm2));
				}					
												
				// Orthogonalize!
				if (out!=null) out.incLevel("Orthogonalisation");
				
				double t_From[] = store.frags.getCoordinate(fai.confNo,seedAtom);
				double t_Sub[] = V.minus(t_From,fai.getCoordinates());
				double t_M = 0;
            	if (out!=null&&out.getWillPrint()) {
            		out.println("Initial orthogonal candidate (c_jno - c):");
            		out.printVector(t_Sub);
            	}
            				
				if (out!=null) out.println("<CENTER><B>Schmidt orthogonalisation</B></CENTER>");
				for (int i=0;i<fai.base.size();i++) {
                	double[] v = fai.base.getV(i);
					double dX = V.dot(v,t_Sub);
					double base_M = V.dot(v);

					// The present metrid is accumulated from projections onto the base vectors
					// already collected. Each base vector is removed from t_Sub in turn
					// (Gram-Schmidt), so t_Sub ends up orthogonal to the whole base.
					t_M += M.sqr(dX)*base_M;
					V.minusWriteBackToa(t_Sub,V.dot(base_M*dX,v));
										
					if (out!=null&&out.getWillPrint()) {
						out.println("<B>Process base vector "+i+"</B>");
                		out.println("baseM<sub>i</sub>="+out.formatNumber(base_M));
						out.println("dX<sub>i</sub>="+out.formatNumber(dX));
						out.println("M<sub>pres</sub>="+out.formatNumber(t_M));
						if (out!=null) out.println("base_i:");
						if (out!=null) out.printVector(v);

						out.println("new orthogonal candidate:");
						out.printVector(t_Sub);
					}
				}
				if (out!=null&&out.getWillPrint()) {
					out.println("Orthogonal candidate after orthogonalisaton:");
					out.printVector(t_Sub);										
				}				
				
				// Test
				if (out!=null&&out.getWillPrint()) {
					if (out!=null) out.println("Backcheck orthogonality");
					for (int i=0;i<fai.base.size();i++) {
                    	double[] v = fai.base.getV(i);
	                    double M = V.dot(v,t_Sub);
						if (out!=null) {
							out.println("<B>Process base vector "+i+"</B>");
							out.println("dX<sub>i</sub>="+out.formatNumber(M));
						}
						if (Math.abs(M)>1e-4 ) System.err.println("Warning! Orthogonalisation mismatch!");
					}
				}
					
				// distance from needed point
				double t_Ms = V.dot(t_Sub);
              	if (out!=null&&out.getWillPrint()) out.println("M_ortho = "+debugPrintout.formatNumber(t_Ms));
				
				if (out!=null) out.decLevel();
				// Separates the singular corrector from the 2nd:
	            if (Math.abs(t_Ms)>Clean3D.OPT_CP_MINORTHOCANDIDATE) {					
					// Orthogonal vector scale and leg lenght correction...
					if (out!=null) out.println("nonsingular ortho");
	            	// The scale f is applied along t_Sub before the residual is reduced by
	            	// t_Ms*f^2, so the residual left over is what the next wish or the +/- place
	            	// consumes.
	            	double f = (fai.d2res-dm2+t_M+t_Ms)/(2.*t_Ms);
	            	V.minusWriteBackToa(fai.coord,V.dot(-f,t_Sub));
	            	// Keep this after the coordinate move. The debug table rebuilds the previous
	            	// residual as d2res+t_Ms*f^2, so it relies on this exact update.
	            	fai.d2res-=t_Ms*M.sqr(f);
                	// The new base vector is t_Sub normalised by sqrt(|t_Ms|), so for a unit
                	// metric it has length 1 and later dot products with it give plain
                	// projections.
                	fai.base.putV(fai.base.size(),V.dot(1/Math.sqrt(Math.abs(t_Ms)),t_Sub));
					fai.incWish(wish.type);
					
		            if (out!=null&&out.getWillPrint()) {
		            	out.println("Atom moved.");
	    				out.print("<TABLE border=1>");
	    				out.print("<TR><TD colspan=2><B><CENTER>Triangulation parameters</CENTER></B></TD></TR>");
	    				out.print("<TR><TD><B><CENTER>Data</CENTER></B></TD><TD><B><CENTER>Value</CENTER></B></TD></TR>");
	    				out.println("<TR><TD>prev. M<SUB>res</SUB>:</TD><TD>"+debugPrintout.formatNumber(fai.d2res+t_Ms*M.sqr(f))+"</TD></TR>");
		            	out.println("<TR><TD>M<SUB>ortho</SUB>:</TD><TD>"+debugPrintout.formatNumber(t_Ms)+"</TD></TR>");
	    				out.println("<TR><TD>M<SUB>pres</SUB>:</TD><TD>"+debugPrintout.formatNumber(t_M)+"</TD></TR>");
	    				out.println("<TR><TD>M<SUB>req</SUB>:</TD><TD>"+debugPrintout.formatNumber(dm2)+"</TD></TR>");
	    				out.println("<TR><TD>Scale f:</TD><TD>"+debugPrintout.formatNumber(f)+"</TD></TR>");
	    				out.println("<TR><TD>M<SUB>res</SUB>:</TD><TD>"+debugPrintout.formatNumber(fai.d2res)+"</TD></TR>");
	    				out.println("</TABLE>");
		                out.incLevel("Atom state after move");
						fai.printOut(out);
						out.decLevel();            			
												
						store.writeFusingConformerApplet(out,fai,null, ""+store.atomNo, "Atom state",null,null,rec);						
	    				
						out.printB("Invoke proximity backcheck");
						java.util.BitSet mismatch = new java.util.BitSet(store.fragmentAtomList.length);
						int backcheckRes = store.proximityCheck(fai,null,fai.d2res,wishlist,null,null,mismatch,null,out);
						
						out.println("   results: "+backcheckRes);
						// Bit 2: mismatch.
						if ((backcheckRes&2)!=0) System.err.println("Triangulation failed!");
	    			}								
	            }
	            else {
					if (out!=null) out.println("Singular orthogonal candidate");
					// Singular case.
		            if (Math.abs(fai.d2res-dm2-t_M)<Clean3D.OPT_CP_EPS) {
		            	fai.incWish(wish.type);
		            }
		            else {
		            	// Setting toRefine ends the wish loop on the next pass.
		            	fai.toRefine = true;
		            }
	            }
			}
		} // end of wishloop.

		// Place...
		fai.state = FragmentAtomFuseItem.S_TRIANGULATION_DONE;
		
		if (out!=null) out.printHR();
		
		// Add the required bond length (type 1) and bond angle (type 2) wishes
		// that are not processed yet.
		if (out!=null) out.println("<B>Look for required wishes</B>");
		if (out!=null) out.println("There can be requires wishes");
		int wno = 0;
		// Every bond length wish is added to the processed log if it is missing. Bond angle wishes
		// are added only when the type reached is at least 2. Added entries use choice 0 and do
		// not raise the wish type.
		while(wno<wishlist.getSize()) {
			WishListItem wit = wishlist.getWish(wno);
			boolean canBeRequired = false;
			switch (wit.type) {
			case 1: {canBeRequired = true; if (out!=null) {out.println("Needed: BLEN");}break;}
			case 2: {if (fai.wishTypeToProcess>=2) {canBeRequired = true; if (out!=null) {out.println("Needed: BANGL");}}break;}
			}
			if (canBeRequired) {
				// If this wish is not processed yet, add it to the processed chain.
				if (!fai.isWishProcessed(wno)) {
					fai.incWish(0,wno,0);
				}
			}
			wno++;
		}
					
							
		// Debug write fusing structure applet
		if (out!=null&&out.getWillPrint()) {
			out.printHR();
			out.println("<B>Triangulation finished</B>");
			out.incLevel("Atom state:");
			fai.printOut(out);
			out.decLevel();								
			store.writeFusingConformerApplet(out,fai,null, ""+store.atomNo, "Atom state",null,null,rec);
			rec.placeButtonApplet(out);
		}
	}

	
	
	/**
	 * Calculates the M/RMS differences against an unfused reference.
	 * Requires a reference.
	 * This node is the fused branch DATA including the conformer the seed comes from!
	 * Meas is 2 elemeted: bond length RMSD and bond angle RMSD.
	 * Returns the sum of the two RMSD values.
	 */
	public double calcRMSDs(WishList wishlist, FragmentStore refStore, double[] meas) {
		// The RMSDs cover only the logged wishes. Bond lengths go to meas[0] and bond angles to
		// meas[1]; torsions are ignored.
		int l = getProcessedWishes();
		
        // Number of entries for the 2 RMSD values.  
        int[] nofed = new int[2];		
		meas[0] = meas[1] = 0;
		
		for (int i=0;i<l;i++) {
			WishListItem wi = wishlist.getWish(getProcessedWish(i));
			double[] ad = getCoordinates();

			double[] v1 = null;
			double[] v2 = null;
			switch(wi.type) {
				// Bond length
				case 1: {					
					v1 = ad;
					v2 = refStore.getCoordinate(confNo,wi.atoms[1]);
					double ti = V.dot(V.minus(v1,v2));
					meas[0]+=M.sqr(Math.sqrt(ti)-wi.d[getChoice(i)]);
					nofed[0]++;
					break;
				}
				// Bond angle
				case 2: {
					v1 = ad;
					v2 = refStore.getCoordinate(confNo,wi.atoms[1]);
					double[] v3 = refStore.getCoordinate(confNo,wi.atoms[2]);
					double d = WishListItem.calcBondAngle(v1,v2,v3);
					// The angle difference is wrapped into [-180,180], e.g. 350 becomes -10.
					d = wi.d[getChoice(i)]-d;
					while (d>180) d-=360;
					while (d<-180) d+=360;
					meas[1]+=M.sqr(d);
					nofed[1]++;
					break;
				}
			}
		}
		for(int m=0;m<2;m++) {
			// A category with no entries reports 0 instead of dividing by zero.
			if (nofed[m]!=0) meas[m] = Math.sqrt(meas[m]/(double)nofed[m]);
			else meas[m] = 0;
		}		 
		
		return meas[0]+meas[1];
	}
	
	
	/**
	 * Does a place in space.
	 * Changes current coordinates to the best place version.
	 */
	public void placeMresInSpace(FragmentAtomFuseStore store, debugPrintout out) {
		FragmentAtomFuseItem fai = this;
		
		// The +/- place is only done with exactly two base vectors and a residual above 1e-4. The
		// third base vector is the first orthogonal complement.
		if (fai.base.size()==2 && fai.d2res>1e-4) {
			if (out!=null&&out.getWillPrint()) out.printB("+/- place");
			
			subSpace ss = new subSpace(null);
			ss.setBase(fai.base);
			ss.generateOrthogonalSubspace();
			
			if (ss.ortho.n!=0) {
				if (out!=null&&out.getWillPrint()) {
					out.println("In-space orthogonals:");
					ss.ortho.printDebug(out);
				}

				double d = Math.sqrt(Math.abs(fai.d2res));
				double[] tc = ss.ortho.getV(0);
				
				fai.base.putV(2,tc);
				FragmentAtomFuseItem fai2 = fai.cloneWithChoice(0);
				
				fai.coord = V.plus(fai.coord,V.dot(d,tc));
				fai2.coord = V.plus(fai2.coord,V.dot(-d,tc));
				
				
				int prres1 = store.proximityCheck(fai,null,0,store.wl,null,null,null,null,out);
				int prres2 = store.proximityCheck(fai2,null,0,store.wl,null,null,null,null,out);
				if (out!=null&&out.getWillPrint()) out.println("Proximity check results: "+prres1+" / "+prres2);
				
				// Both positions are the same WRT proximity check. Create both branches.
				if (prres1==prres2) {
					if (store.maxVariants>store.getSize()) {
						store.nodes.add(fai2);
						fai2.storeID = store.nodes.size()-1;
					}
				}
				// First branch leads to error-> then switch.
				else if (prres2<prres1) {
					fai.coord = fai2.coord;
				}
			}
		}
		else if (fai.d2res<=1e-4 && out!=null&&out.getWillPrint()) {out.println("Atom is fine, d2res is too small to do anything.");}		
	}
		
	/**
	 * A RICT candidate descriptor.
	 */
	public static class RICTdescItem  implements Serializable {
		/**
		 * Atom to place
		 */
		public int a = -1;
		/**
		 * Target conformer.
		 */
		public int tc = -1;
		/**
		 * Basic RMSD0
		 */
		public double RMSD0 = -1;
		/**
		 * Basic RMSD1
		 */
		public double RMSD1 = -1;
		/**
		 * RICT steps.
		 */
		public int steps = -1;
		
		/**
		 * Supporting rank RMSD0.
		 */
		public int RMSD0p = -1;
		
		/**
		 * Supporting rank RMSD1.
		 */
		public int RMSD1p = -1;
		
		/**
		 * Prints out the table header for rict items table.
		 */
		public static void printoutHeaderRow(debugPrintout out) {
			if (out==null || !out.getWillPrint()) return;
			
			out.Trow();
			out.TprintBC("#");
			out.TprintBC("atom");
			out.TprintBC("conf");
			out.TprintBC("RMSD0");
			out.TprintBC("RMSD1");
			out.TprintBC("RMSD0pos");
			out.TprintBC("RMSD1pos");			
			out.TprintBC("RICT steps");
		}
		
		/**
		 * Prints out a row of the rict items table.
		 */
		public void printoutRow(int i, debugPrintout out) {
			if (out==null || !out.getWillPrint()) return;
			
			out.Trow();
			out.TprintBC(""+i);
			out.Tprint(""+a);
			out.Tprint(""+tc);
			out.Tprint(debugPrintout.formatNumber(RMSD0));
			out.Tprint(debugPrintout.formatNumber(RMSD1));
			out.Tprint(""+RMSD0p);
			out.Tprint(""+RMSD1p);
			out.Tprint(""+steps);
		}
		
		
		public RICTdescItem(int a, FragmentAtomFuseItem fai) {
			this.a = a;
			tc = fai.confNo;
		}
	}
	
	/**
	 * Atoms list to handle during the rict selection process.
	 */
	public static class RICTdescList {
		/**
		 * Maxima size is the size of the store.
		 * Only valid elements until valids.
		 */
		public RICTdescItem[] it = null;
		
		public int valids = 0;
		
		public void printout(debugPrintout out) {
			if (out==null || !out.getWillPrint()) return;
			out.Tstart();
			RICTdescItem.printoutHeaderRow(out);
			for(int i=0;i<valids;i++) it[i].printoutRow(i,out);
			out.Tstop();			
		}
		
		/**
		 * Construct a new list to do RICT with taking the not ready nodes as elements.
		 */
		public RICTdescList(FragmentAtomFuseStore store) {
			// The first pass counts the non-ready nodes so the array can be sized exactly. The
			// second pass fills it with their store indices.
			for (int i=0;i<store.getSize();i++) if (!store.get(i).getReady()) valids++;
			it = new RICTdescItem[valids];
			valids = 0;			
			for (int i=0;i<store.getSize();i++) {
				FragmentAtomFuseItem fai = store.get(i);				
				if (!fai.getReady()) it[valids++] = new RICTdescItem(i,fai);
			}			
		}
		
		/**
		 * Fill RMSD values and the RMSD positions for all elements of the list.
		 */
		public void fillRMSDs(FragmentAtomFuseStore store, WishList wishlist, FragmentStore frags) {
			for(int i=0;i<valids;i++) {
				double[] da = new double[2];
				store.get(it[i].a).calcRMSDs(wishlist,frags,da);
				it[i].RMSD0 = da[0]; it[i].RMSD1 = da[1];
			}			
			
            for(int i=0;i<valids;i++){
                it[i].RMSD0p = 0; it[i].RMSD1p = 0;
                for(int j=0;j<valids;j++) {
                    if (i!=j) {
                        // A rank counts the other items that are less than or equal to this one,
                        // so tied values share the same rank.
                        if(it[j].RMSD0<=it[i].RMSD0) {it[i].RMSD0p++;}
                        if(it[j].RMSD1<=it[i].RMSD1) {it[i].RMSD1p++;}
                    }
                }
            }						
		}
		
		/**
		 * Sorting the list by RMSD0;
		 */
		public void sortByRMSD() {
			// remove bad elements
            if (valids>1) {for(int i=0;i<valids;i++){ while(i<valids && (!U.isDoubleOK(it[i].RMSD0) || !U.isDoubleOK(it[i].RMSD1))) {valids--;it[i]=it[valids];}}}
            
			// Sort from the valids elements 
			if (valids>1) Optimization.quickSort(0,valids-1,new Optimization.Sortable() {

				@Override
				public boolean isGreater(int i, int j) {
					return (it[i].RMSD0>it[j].RMSD0 || (it[i].RMSD0==it[j].RMSD0 && it[i].RMSD1>it[j].RMSD1));
				}

				@Override
				public void swap(int i, int j) {
					RICTdescItem di = it[i];
					it[i] = it[j];
					it[j] = di;
				}
				
			});	
		}
		
		/**
		 * Select intervalls by RMSD
		 * -> Min value + 1A
		 */
		public void clipByRMSD() {
            if(valids>1) {
				// Items whose RMSD0 lies within 1 of the best value are kept; the list must
				// already be sorted ascending.
				double lim = it[0].RMSD0+1.;
				int i=0;
				while(i<valids && it[i].RMSD0<lim) i++;
				valids = i;
            }
		}
		
	}

	/**
	 * RICT.
	 * Handles generation of inner coordinates for RICT redetermining the fused item.
	 * Returns the number of RICT steps on success, -1 otherwise.
	 * Output the single conformational result onto the internal node.
	 */
	public int doRICT(FuseCommandSequence ocs, FragmentStore fs, FragmentAtomFuseStore fst, WishList wl, debugPrintout out) {
		if (out!=null&&out.getWillPrint()) out.printBC("Try RICT");
				
		FragmentAtomFuseItem fai = this;
		if (!Clean3D.OPT_CP_RICTENABLED) return -1;
		// RICT is only done in three dimensions, because descriptors and the cartesian layout
		// assume exactly 3 coordinates.
		if (fai.dim!=3) return -1;
		
		
		// Gather all rect-able items.
		// The structure of the processed wish entries plus the unprocessed local torsions
		// plus the participants is stored!
		int s_core = fai.getProcessedWishes(); // Processed wish entries (replacable!)
		int s_torwishes = 0;
		{
			for(int i=0;i<wl.getSize();i++) {
				if (wl.getWish(i).type==3) if (!fai.isWishProcessed(i)) s_torwishes++;
			}
		}
		int s_participants = wl.getPSize(); // Participant wishes (non-replacable!)

		int s = s_core+s_torwishes+s_participants;
		if (out!=null&&out.getWillPrint()) {
			out.println("Total number of processed wishes: "+s_core);
			out.println("Total number of torsion choices: "+s_torwishes);
			out.println("Total number of participant wishes: "+s_participants);			
			out.println("Total number of expected wishes: "+s);
		}
		
		int[] ic_a = new int[s];
		int[] ic_c = new int[s];
		
		// We copy the core (processed wish entries for the atom).
		// Step1: processed wishes
		s = 0;
		for (int i=0;i<s_core;i++) {ic_a[s] = fai.getProcessedWish(i); ic_c[s++] = fai.getChoice(i);}
		// Step2: participant list (negative wish numbers)
		for (int i=0;i<s_participants;i++) {ic_a[s] = -i-1; ic_c[s++] = 0;}
		// Step3: unprocessed local torsions
		boolean lbend = false;
		for (int i=0;i<wl.getSize();i++) if (wl.getWish(i).type==3 && !fai.isWishProcessed(i)) {ic_a[s] = i; ic_c[s++] = 0;}
		
		// Create/send the WISHES to the RICT structure...
		int icdpn = 0;
		// Every wish produces at most one descriptor and each atom three cartesian ones, so 4*s is
		// the capacity bound.
		final int[][] icdp = new int[4*s][];
		final double[] icdv = new double[4*s];
		
		// RICT nodes are the atoms that will be placed to the RICT space
		int rnodes = 0;
		final double[] caco = new double[3*s+3];
		final int[] actbr = new int[ocs.mol.a]; // Link atoms to RICT space. 
		final int[] actrb = new int[ocs.mol.a];
		for (int i=0;i<actbr.length;i++){actbr[i] = -1; actrb[i] = -1;}
						
		// Internal coordinates are all the contituting elements of the WL entries.
		if (out!=null&&out.getWillPrint()) out.printBC("Fill inner coordinate descriptors");
		for (int i=0;i<ic_a.length;i++) {
			int ic = ic_c[i]; // Choice to process.
			if (out!=null&&out.getWillPrint()) out.printB("Process wish #"+ic_a[i]+" Choice: "+ic_c[i]);
			
			double[][] cc = new double[4][];
			WishListItem wi = wl.getWish(ic_a[i]);

			// A linear bend (180 degree bond angle) stops the synthesis.
			if ((lbend && wi.type == 3) || (wi.type == 2 && wi.d[ic] == 180.)) {
				if (out!=null&&out.getWillPrint()) out.printB("Process wish #"+ic_a[i]+" Choice: "+ic_c[i]+" will be skipped due to a linear bend.");
				lbend = true;
				break;
			}

			wi.printout(out);
			// Atoms get consecutive RICT indices in order of first appearance; actrb is the
			// inverse map.
			for(int j=0;j<wi.atoms.length;j++) if (actbr[wi.atoms[j]]==-1) {
				actbr[wi.atoms[j]] = rnodes;
				actrb[rnodes] = wi.atoms[j];
				if (out!=null&&out.getWillPrint()) out.println("New RICT participant atom: "+wi.atoms[j]+" -> "+rnodes);
				rnodes++;
			}
			switch(wi.type) {
			// Gen bond length internal coordinate description
			case 1: {
				icdp[icdpn] = new int[3];
				icdp[icdpn][0] = 3;
				icdp[icdpn][1] = actbr[wi.atoms[0]];
				icdp[icdpn][2] = actbr[wi.atoms[1]];
				icdv[icdpn] = wi.d[ic];
				icdpn++;
        		break;
        	}
			// Gen bond angle internal coordinate description
			case 2: {
				icdp[icdpn] = new int[4];
				icdp[icdpn][0] = 4;
				icdp[icdpn][1] = actbr[wi.atoms[0]];
				icdp[icdpn][2] = actbr[wi.atoms[1]];
				icdp[icdpn][3] = actbr[wi.atoms[2]];
				icdv[icdpn] = wi.d[ic]*Math.PI/180.;
				icdpn++;
        		break;
        	}
			// Gen torsion internal coordinate description
			case 3: {
				for (int q=0;q<4;q++) {
					cc[q] = null;
					switch(wi.coordinfo[q]) {
        			case 1: {
        				 cc[q] = fai.getCoordinates();
        				break;
        			}
        			case 2: {
        				cc[q] = fs.getCoordinate(fai.confNo,wi.atoms[q]);   					 
        				break;
        			}
					}
				}
				double ori = WishListItem.calcDihedralAngle(cc[0],cc[1],cc[2],cc[3]);
				if (out!=null&&out.getWillPrint()) out.println("Actual value: "+ori);
				double max = 1000;
				// Picks the choice closest in absolute value to the current dihedral and gives it
				// the sign of the current dihedral. The starting value 1000 makes the first choice
				// always win.
				for(int j=0;j<wi.d.length;j++) if (Math.abs(Math.abs(max)-Math.abs(ori))>Math.abs(Math.abs(ori)-Math.abs(wi.d[j]))) {
					max = (ori<0?-Math.abs(wi.d[j]):Math.abs(wi.d[j]));
				}
				if (out!=null&&out.getWillPrint() ) out.println("Nearest value: "+max);
        		icdp[icdpn] = new int[5];
        		icdp[icdpn][0] = 8;
        		icdp[icdpn][1] = actbr[wi.atoms[0]];
        		icdp[icdpn][2] = actbr[wi.atoms[1]];
        		icdp[icdpn][3] = actbr[wi.atoms[2]];
        		icdp[icdpn][4] = actbr[wi.atoms[3]];
				icdv[icdpn] = max*Math.PI/180.;
				icdpn++;
        		break;
        	}
			}				
		}
		
		// All atoms (rnodes) shall be described with cartesian coords. 
		// The ad hoc position of the fa place atom is comprised in the cartesian set
		double[] cc;
		if (out!=null&&out.getWillPrint()) out.printBC("Fill cartesian coordinates");
		if (out!=null&&out.getWillPrint()) out.println("Atoms: "+rnodes);
		for (int i=0;i<ocs.mol.a;i++) if (actbr[i]!=-1) {
			cc = new double[3];
			
			// Process Res coordinates.
			if (i == fst.atomNo) {
				for(int k=0;k<fai.dim;k++) cc[k] = fai.coord[k];
				if (out!=null&&out.getWillPrint()) out.printB("Coordinates for AUP");
			}
			// Process proc coordinates
			else {   
				double[] tc = fs.getCoordinate(fai.confNo,i);
				// fill in requirements... pos1
				for (int k=0;k<fai.dim;k++) cc[k] = tc[k];
				if (out!=null&&out.getWillPrint()) out.printB("Coordinates for atom "+i);
				for (int k=0;k<3;k++) {
					icdp[icdpn] = new int[2];
					// x, y, z cartesian requirement
					switch(k) {
					case 0: {icdp[icdpn][0] = 16; break;}
					case 1: {icdp[icdpn][0] = 17; break;}
					case 2: {icdp[icdpn][0] = 18; break;}
					}
					icdp[icdpn][1] = actbr[i];
					icdv[icdpn] = cc[k]; 
					if (out!=null&&out.getWillPrint()) out.println("Cartesian coordinate requirement. Atom: "+actbr[i]+" c.no.: "+k+" value: "+cc[k]);
					icdpn++;
				}
			}			
			for (int k=0;k<3;k++) caco[actbr[i]*3+k] = cc[k];
		}
		if (out!=null&&out.getWillPrint()) out.println("Inner coordinates: "+icdpn);
		
		if (out!=null&&out.getWillPrint()) out.printBC("Invoke RICTStep");

		final int            f_cap   = rnodes;   // Atom processing capability.
		final int            f_icdp  = icdpn;
		final debugPrintout  f_debug = (out==null || !out.getWillPrint()) ? null : out;
		final int[]          f_ovrci = (f_debug==null) ? null : new int[ocs.mol.a];
		if (f_ovrci!=null) {
			for (int i=0;i<ocs.mol.a;i++) {
				if (actbr[i]==-1) f_ovrci[i] = -1;
				else {
					f_ovrci[i] = 3*actbr[i]; // Dimension is locally 3 !!!
				}
			}
		}		
		final FragmentAtomFuseStore f_store = (f_debug==null) ? null : fst;
		final FragmentAtomFuseItem f_atom = (f_debug==null) ? null : fai;
		
		CleanDebug.MolAppletRecorder f_rec = (f_debug==null) ? null : new CleanDebug.MolAppletRecorder("RICT steps","RICT steps");
		final int f_a1 = fst.atomNo;
		
		
		Optimization.RICT rict = new Optimization.RICT() {

			@Override
			public int getAtomCount() {return f_cap;}

			@Override
			public double[] getCartesianCoordinates() {return caco;}

			@Override
			public int getDimensionCount() {return 3;}

			@Override
			public int getInternalCoordinateCount() {return f_icdp;}

			@Override
			public int[][] getInternalCoordinateDescriptors() {return icdp;}

			@Override
			public double[] getInternalCoordinateValues() {return icdv;}

			@Override
			public double[] getMetric() {
				double[] metric = new double[getDimensionCount()];
				metric[0] = metric[1] = metric[2] = 1.0;
				return metric;
			}

			@Override
			public void requestStructureWindow() {
				if (f_debug!=null) f_store.writeFusingConformerApplet(f_debug,f_atom,null,""+f_a1,"RICT step",caco,f_ovrci,f_rec);				
			}

		};
		
		Optimization.RICTStep rictst = new Optimization.RICTStep();
		rictst.debug = out;
		if (out!=null&&out.getWillPrint()) {
			out.println("Cartesian coordinates:");
			out.printVector(caco);
		
			out.incLevel("RICT parameters");
			rictst.printout(rict,actrb,out);
			out.decLevel();
		}
			
		// Run the RICT step.
		int res;
		if (!lbend) {
			try {
				res = rictst.doSingleAtomStep(rict);
			} catch (Exception e) {
				if (out!=null) {out.println("Exception, result failed");}
				res = 1;
			}
		}
		else {
			res = 0;
		}
		
		if (out!=null) {
			out.println("Cartesian coordinates:");
			out.printVector(caco);
			out.println("Step result: "+res);
			if (f_rec!=null) f_rec.placeButtonApplet(out);
		}
		
		if (res==0) { 
			if (out!=null) {out.println("SUCCESS."); out.println("Invoke new proximity check");}
			
			// Set coordinates temporarily and backcheck the place.
			final double[] trc = new double[3];
			trc[0] = caco[0]; trc[1] = caco[1]; trc[2] = caco[2];
			
			final double[] meas = new double[fst.fragmentAtomList.length];
			int prres = fst.proximityCheck(fai, trc, 0, wl, null, null, null, meas,out);
			// Bit 4: zero metrid.
			if ((prres&4)!=0) {
				if (out!=null) out.println("Proximity error.");
				return -1;
			}
			if (out!=null) out.println("No <EPS proximity.");

			if (out!=null) out.println("Backcheck bond lengths.");
			boolean opt = false;
			boolean skip = false;			
			
			// Bit 1: close contact.
			if ((prres&1)!=0) {
				opt = true;
			} else
			{
				for(int i=0;!skip && i<icdpn;i++) {
					// Bond length descriptor
					if ((icdp[i][0]&0xf)==3) {
						if (out!=null) out.println("Check for ICD# "+i);
						final int a = actrb[icdp[i][2]]; 
						if (out!=null) out.println("Target atom:"+a);
						final double metriddiff = meas[fst.atomToFragmentA[a]];
						if (out!=null) out.println("Metrid correction:"+metriddiff);
						if (Math.abs(metriddiff)>0.4) {
							opt = true;
							if (out!=null) out.println("Bond length mismatch: optimization required.");
						}
					}
				}
			}
			
			if (!skip) {
				fai.coord[0] = caco[0];
				fai.coord[1] = caco[1];
				fai.coord[2] = caco[2];
				fai.state = FragmentAtomFuseItem.S_RICTED;
				fst.finalizeAtom(fai.storeID);
				if (out!=null) out.println("Atom finalized.");
				// Set that with optimization is necessary for this structure!
				if (opt) fst.getFinal(fst.getFinalSize()-1).opt_required = true;
				
				return rictst.laststeps;
			}
			else {
				return -1;
			}
		} else {
			if (out!=null) out.println("FAILED.");
			return -1;
		}
	}	
	
	/**
	 * In space placement.
	 */
	public void doInSpacePlacement(FragmentAtomFuseStore fst,WishList wl, debugPrintout out) {
		if (out!=null&&out.getWillPrint()) out.printBC("Try in-space placement");
        
		FragmentAtomFuseItem fai = this;
		
		// Real dimensionality of the fused system.
		int rD = fst.getFuseSystemRealDim(fai);
		if (out!=null&&out.getWillPrint()) out.println("Real D="+rD);

		// A slightly negative residual within EPS is still accepted here.
		if (!fai.getReady() && fai.d2res>-Clean3D.OPT_CP_EPS) {
			if (out!=null&&out.getWillPrint()) out.printB("Check for proximity");
						
			int prox = fst.proximityCheck(fai,null,fai.d2res,wl,null,null,null,null,out);
			if (out!=null&&out.getWillPrint()) out.println("Check result: "+prox);
			// No residual: the current place is already good.
			if (!fai.getReady() && Math.abs(fai.d2res)<=Clean3D.OPT_CP_EPS) {
				if (prox==0) {fst.finalizeAtom(fai.storeID); 	if (out!=null&&out.getWillPrint()) out.println("No proximity/mismatch: placement done.");}
				else if (prox==1) {fst.finalizeAtom(fai.storeID).opt_required = true; 	if (out!=null&&out.getWillPrint()) out.println("Proximity, no mismatch: done with optreq");}
			}
			// If less than 3D real -> we can do the easy place!
			if (! fai.getReady() && (prox==0||prox==1)) {
				if (fai.d2res>0 && rD<3) {													
					if (out!=null&&out.getWillPrint()) out.println("Less than 3D structure, open new dimension in D2 or D3");
					// A 0D structure is only reported; the atom is not finalized.
					if (rD==0) {System.err.println("Consistency error: 0D structure.");}
					else if (rD==1) {
						if (out!=null&&out.getWillPrint()) out.println("1D structure, place M2RES simply.");
						// In 1D the residual is put into the next free coordinate as its square
						// root. Example: d2res=4 gives coord[1]=2.
						fai.coord[rD] = Math.sqrt(fai.d2res);
						fst.finalizeAtom(fai.storeID);
					}
					else {
						if (out!=null&&out.getWillPrint()) out.println("2D structure, place M2RES +/-");
						// Final to set default coordinate...
						multiDim f = new multiDim(1,3);
						f.putV(0,2,Math.sqrt(fai.d2res));			
						// Allot the system...
						multiDim fpm = new multiDim(2,1);
						fpm.putV(0,0,1);						
						// For H in a group only the + branch is allotted in 2D.
						if (CleanArgs.OPT_FUSEBUILD_DOHIN23HACK && (fai.Hin2Hgroup || fai.Hin3Hgroup)) {
							if (out!=null) out.printB("Hin2/3 hack: skip (-) place in 2D");
						}
						else {
							fpm.putV(1,0,-1);
						}
						fst.finalizeAtom(fai.storeID,f,fpm);
					}				
					// set optreq in case of need.
					if (fai.getReady()) {
						if (prox==1) fst.getFinal(fst.getFinalSize()-1).opt_required = true;
					}
				}
			}		
			if (fai.getReady()) {
				if (prox==1) fst.getFinal(fst.getFinalSize()-1).opt_required = true;
			}
		}
		
		if (!fai.getReady() && Math.abs(fai.d2res)>=Clean3D.OPT_CP_EPS && (fai.base).size()<fai.base.getD() && rD>=3) {
			
			if (out!=null&&out.getWillPrint()) out.printHR();
			if (out!=null&&out.getWillPrint()) out.println("<CENTER><B>In space placeme?</B></CENTER>");
			if (out!=null&&out.getWillPrint()) out.println("Look for bases");			
			// calc basis in space...
			subSpace ss = new subSpace(null);
			ss.setBase(fai.base);
			ss.generateOrthogonalSubspace();
			
			if (ss.ortho.n!=0) {
				if (out!=null&&out.getWillPrint()) {
					out.println("In-space orthogonals:");
					ss.ortho.printDebug(out);
				}

				// (+/-) for each orthogonal direction
				int[] tabcols = new int[2*ss.ortho.n];
				
				// Create sqrt(m2res)...
				double d = Math.sqrt(Math.abs(fai.d2res));
				
				double[] cc = fai.getCoordinates();
				if (out!=null&&out.getWillPrint()) {out.Tstart(); out.TprintBC(5,"Results:"); out.Trow(); out.TprintBC("#"); out.TprintBC("Dir"); out.TprintBC(2,"Res"); out.TprintBC("Action"); out.Trow();}
				
				// Final item to expand in free space...
				multiDim fpX = null;
				FragmentAtomFinalItem fafi = null; // Because of setting the final place item for optimization...
				
				int res;
				for (int i=0;i<ss.ortho.n;i++) {
					// di takes only the values -1 and +1.
					for (double di=-1;di<1.5;di=di+2) {						
						res = fst.proximityCheck(fai,V.plus(cc,V.dot(di*d,ss.ortho.getV(i))),0,wl,null,null,null,null,out);
						
						if (out!=null&&out.getWillPrint()) {
							out.TprintB(""+i);
							out.TprintC(di<0?"-":"+");
							out.TprintC(""+res);
							String val = "";
							if (res==0) val+="OK";
							if ((res&1)!=0) val+="Close ";
							if ((res&2)!=0) val+="Mismatch ";
							if ((res&4)!=0) val+="ZeroMetrid";
							out.TprintC(val);
						}
						
						if (res==0 || res==1) {
							boolean isH2n3Hgroup = false;
							
							if  (fpX == null) {
								fpX = new multiDim(2*ss.ortho.n,ss.ortho.n);
								fafi = fst.finalizeAtom(fai.storeID,ss.ortho,fpX);
								if (out!=null&&out.getWillPrint()) out.Tprint("Alloc and set");
							}
							else {
								if (out!=null&&out.getWillPrint()) out.Tprint("Set only");
								
								if (CleanArgs.OPT_FUSEBUILD_DOHIN23HACK && (fai.Hin2Hgroup || fai.Hin3Hgroup)) isH2n3Hgroup = true;
							}
							// For H groups only the first successful direction is recorded after
							// the allocation; later sets are skipped.
							if (isH2n3Hgroup) {
								if (out!=null) out.printB("H2/3group hack: skip set after alloc");
							}
							else {
								fpX.putV(fpX.n,i,di*d); // Set place to AUP. Value: +/-1*d
								if ((res&1)!=0) {
									if (out!=null&&out.getWillPrint()) out.Tprint("Set optreq flag");
									fafi.setOptRequired(fafi.getSelections()-1);
								}
							}
						}
											
						if (out!=null&&out.getWillPrint()) out.Trow();
					}
				}
				if (out!=null&&out.getWillPrint()) out.Tstop();
									
				if (out!=null&&out.getWillPrint() && fafi!=null) {
					out.incLevel("Final item:");
					fafi.printout(out);
					out.decLevel();					
				}
									
			}
			else {
				if (out!=null&&out.getWillPrint()) out.println("No in-space orthogonals.");
			}					
		}
	}

	/* Places the node in a new dimension using the residual metrid (1D or 2D placement
	 * depending on the proximity check).
	 */
	void doNewDPlacement(FragmentAtomFuseStore fst, WishList wl, debugPrintout out) {
		if (out!=null&&out.getWillPrint()) out.printBC("Try new Dim placement");

		FragmentAtomFuseItem fai = this;
		
        if (out!=null&&out.getWillPrint()) out.printBC("<CENTER><B>Proximity check</B></CENTER>");
		BitSet mismatch = new BitSet(fst.fragmentAtomList.length);
		BitSet proximity = new BitSet(fst.fragmentAtomList.length);
		double[] meas = new double[fst.fragmentAtomList.length];
		int l = fst.proximityCheck(fai,null,fai.d2res,wl,null,proximity,mismatch,meas,out);
		if (out!=null&&out.getWillPrint()) {
			out.incLevel("Proximity check: "+l);
			out.print("<TABLE border=1>");
			out.print("<TR><TD><B>FragAtom</B></TD><TD><B>Atom</B></TD><TD><B>Mismatch</B></TD><TD><B>Proximity</B></TD><TD><B>Metrid corr.</B></TD></TR>");
			for(int i=0;i<fst.fragmentAtomList.length;i++) out.println("<TR><TD>"+i+"</TD><TD>"+fst.fragmentAtomList[i]+"</TD><TD>"+mismatch.get(i)+"</TD><TD>"+proximity.get(i)+"</TD><TD>"+meas[i]);
			out.print("</TABLE>");
			out.decLevel();
		}
		
		// Coordinates to concatenate and the new atom coordinates.
		multiDim pc = new multiDim(fst.fragmentAtomList.length,2); // Place						
		double[] dummy = new double[2]; // temp location place
		
		// Processate proximity flags...
		if(l==0) {
			FragmentAtomFuseStore.mPlace1D(fai.d2res,fst.fragmentAtomList.length,meas,pc,dummy);
			if (out!=null&&out.getWillPrint()) {
				out.incLevel("Invoked 1D placement");
				out.println("<CENTER><B>Place parameters:</B></CENTER>");
				out.println("d2res="+fai.d2res);
				out.println("<CENTER><B>Place results:</B></CENTER>");
				
				out.println("New atom coordinates:");
				out.printVector(dummy);
				out.println("New coordinates to concatenate:");
				pc.printDebug(out);
				
				out.decLevel();
			}
						
			FragmentAtomFinalItem fafi = fst.finalizeAtom(fai.storeID,pc,dummy,fai.dim==2);
			
			if (out!=null&&out.getWillPrint()) {
				out.incLevel("Final item:");
				fafi.printout(out);
				out.decLevel();
				out.println("Atom placement done.");
			}
		}
		else {
			if (out!=null&&out.getWillPrint()) out.incLevel("Invoke 2D placement");
			
			FragmentAtomFuseStore.mPlace2D(fai.d2res,fst.fragmentAtomList.length,meas,pc,dummy);
			if (out!=null&&out.getWillPrint()) {
				out.println("<CENTER><B>Place parameters:</B></CENTER>");
				out.println("d2res="+fai.d2res);
				
				out.println("<CENTER><B>Place results:</B></CENTER>");
				out.println("New atom coordinates:");
				out.printVector(dummy);
				out.println("New coordinates to concatenate:");
				pc.printDebug(out);
				
				out.println("<CENTER><B>Check concatenated coordinates</B></CENTER>");
				
				double dm = pc.metrid(dummy);					
				out.println("M<sub>res</sub> placed: "+debugPrintout.formatNumber(dm));
				out.Tstart();
				out.Trow();
				out.TprintBC("Atom");
				out.TprintBC("New dM");
				out.TprintBC("Desired");
				out.TprintBC("diff");
				for(int i=0;i<pc.n;i++) {
					out.Trow();					
					double metr = pc.metrid(V.minus(dummy,pc.getV(i)));																		
					out.Tprint(""+i);
					out.Tprint(""+debugPrintout.formatNumber(metr));
					out.Tprint(""+debugPrintout.formatNumber(meas[i]));
					out.Tprint(""+debugPrintout.formatNumber(metr-meas[i]));
				}
				out.Tstop();

				out.decLevel();
			}
			
			// mAlloc + set!
			FragmentAtomFinalItem fafi = fst.finalizeAtom(fai.storeID,pc,dummy,false);
			if (out!=null&&out.getWillPrint()) {
				out.incLevel("Final item:");
				fafi.printout(out);
				out.decLevel();
			}					
		}
						
	}
	
	
}
