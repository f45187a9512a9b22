package beldetia.marvin.modules;

import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.util.U;

// Support code for internal coordinate models. Implements internal coordinate
// step RICTStep() and B-Matrix calculation for this model buildBMatrices().

public class Optimization {

    static debugPrintout debug = null;
	
    /**
     * Bump allocator over one static array shared by all instances and threads. Allocation
     * advances wEnd, and callers release space by restoring a saved wEnd.
     */
    public static class workingSpace {

	    public static double [] w = null;
	    public static int wLen = 0;
	    public static int wEnd = 0;

        /**
         * Vector allocated.
         */
        public double [] wVec = null;

        /**
         * From this offset the vector is valid.
         */
        public int wPtr = -1;

        /**
         * Allocate vector on the workingSpace.
         * @param size In negative values sets workingSpace size
         */
	    public workingSpace(
            int        size) {
	        // A negative size (re)creates the shared static buffer of -size doubles and discards
	        // every earlier allocation. Vectors already handed out keep pointing at the old array.
	        if (size < 0) {
	            if (w == null) {
	                w = new double[-size];
	                wLen = -size;
	                wEnd = 0;
	            }
	            else {
	                System.err.println("Reallocation is not allowed in workingSpace yet, doing reset.");
	                w = new double[-size];
	                wLen = -size;
	                wEnd = 0;
	            }
	        }
	        else {
	            // When there is no buffer or it has too little room, a private array is used with
	            // wPtr 0; callers must therefore always index through wVec and wPtr.
	            if (w == null || wEnd + size > wLen) {
	                wVec = new double[size];
	                wPtr = 0;
	            }
	            else {
	                // Takes the next size slots of the shared buffer and clears them. They are
	                // reclaimed only when a caller resets wEnd.
	                wPtr = wEnd;
	                wVec = w;
	                wEnd += size;
	                VectClear(size,wVec,wPtr);
	            }
	        }
	    }
    }

    /**
     * Methods to support the internal coordinate transformation model (RICT).
     */
    public static interface RICT {

        /**
         * Value mask for internal coordinate definition.
         */
        static final int    CT_MASKVALUE = 0x0F;
        
        /**
         * Cartesian coordinate.
         */
        static final int    CT_CARTESIAN_X = 0;
        /**
         * Cartesian coordinate.
         */
        static final int    CT_CARTESIAN_Y = 1;
        /**
         * Cartesian coordinate.
         */
        static final int    CT_CARTESIAN_Z = 2;
        /**
         * Bond length.
         */
        static final int    CT_BONDLENGTH = 3;
        /**
         * Bond angle.
         */
        static final int    CT_BONDANGLE = 4;
        /**
         * Linear bond angle.
         */
        static final int    CT_LINEARBONDANGLE_I = 5;
        /**
         * Linear bond angle.
         */
        static final int    CT_LINEARBONDANGLE_II = 6;
        /**
         * Out-of-plane coordinate.
         */
        static final int    CT_OUTOFPLANE = 7;
        /**
         * Torsion coordinate.
         */
        static final int    CT_TORSION = 8;


        /**
         * State flag.
         */
        static final int    FLAG_FROZEN = 0x010;
        /**
         * State flag.
         */
        static final int    FLAG_VARLISTLENGTH = 0x020;

        public int getDimensionCount();
        public int getAtomCount();
        public int getInternalCoordinateCount();

        /**
         * Get atom coordinates for the internal
         * coordinate transformation.
         * @return atom coordinates.
         */
        public double [] getCartesianCoordinates();
        
        public double [] getMetric();

        public void requestStructureWindow();
        
        /**
         * Get internal coordinate definitions.
         * @return list of internal coordinate definitions.
         */
        public int [][] getInternalCoordinateDescriptors();
        public double [] getInternalCoordinateValues();
    }

    /**
     * Relevant methods to use the RICT model.
     */
	public static class RICTStep {

		public static debugPrintout debug = null;

		public int maxstep = 40;
		public int laststeps = -1;
		public double convLimit = 1.0e-6;
		public double dXMaxAllowed = 0.2;

		/**
		 * Makes an internal coordinate step on the model.
		 * @return 0 on convergence, 1 on failure or when the step limit is reached
		 */
		public int doStep(
		        RICT rict) {
			// debug defines further debugging possibilities by application
			boolean doDebug = (debug != null) && debug.getWillPrint();
		    int nDim = rict.getDimensionCount();
		    int nA = rict.getAtomCount();
			int nQ = rict.getInternalCoordinateCount();
		    int abInternalCoordLength = nDim*nA;
			double[] cs = rict.getCartesianCoordinates();

			if (doDebug) {
				VectPrint("Initial Cartesian coordinates", abInternalCoordLength, cs, 0, debug);
				rict.requestStructureWindow();
			}
			int[][] qcs = rict.getInternalCoordinateDescriptors();
			rict.getMetric();

			if (doDebug) {
				debug.println(" We are going to make an internal coordinate step! ");
				debug.println("nA: "+nA+" nC: "+abInternalCoordLength+" nQ: "+nQ+" nDim: "+nDim);
			}

			// Only 3D models are handled; any other dimension fails with 1 before any array is
			// allocated.
			if (nDim != 3)
			    return 1;

			double[] QQ = rict.getInternalCoordinateValues();
			// A call with only a length and a source; what it does is defined in VectCopy.
			VectCopy(nQ, QQ, 0);

			double[] dQD = new double[nQ]; // desired internal coordinate step
			double[] dQ  = new double[nQ]; // internal representation of the Cartesian step
			double[] Q   = new double[nQ]; // desired step of the frozen coordinates
			double[] Q0  = new double[nQ]; // temp use
			double[] dX  = new double[abInternalCoordLength]; // Cartesian step
			double[] Xm1 = new double[abInternalCoordLength]; // previous Cartesian step
			double[] X1  = new double[abInternalCoordLength]; // temp use

			VectClear(abInternalCoordLength, Xm1, 0);

			double lastScale = 0.0;
			// The workingSpace end mark is saved so that every exit restores it.
			int wEndSave = workingSpace.wEnd;

			for (int stepCount = 0; stepCount <= maxstep; stepCount++) {
				this.laststeps = stepCount;
				int cycle = stepCount % 5;
				Matrix aB = new Matrix(nQ, abInternalCoordLength);
				Matrix aBf = null;

				// Get the desired coordinates for converting the Cartesian difference
				getDeltaQValues(nA, nDim, nQ, cs, qcs, QQ, dQD);
				int nFrozen = 0;
				VectClear(nQ, Q, 0);
				// Frozen coordinates keep their own desired step in Q, and all other entries of Q
				// stay zero. qlen (atoms defining the coordinate) is used only for the first debug
				// dump.
				for (int iQ = 0; iQ < nQ; iQ++) {
					if ((qcs[iQ][0] & RICT.FLAG_FROZEN) == RICT.FLAG_FROZEN) {
						Q[iQ] = dQD[iQ];
						nFrozen++;
					}
					// Detect coordinate type
					int nCoord = qcs[iQ][0] & RICT.CT_MASKVALUE;
					// Number of atoms defining the coordinate
					int qlen;
					// Codes 0-2 are Cartesian, 3 is a bond length and 4 a bond angle. Every other
					// code, including linear angles, out-of-plane and torsion, is taken to have 4
					// atoms.
					if (nCoord < 3) {
						qlen = 1;
					}else if (nCoord == 3) {
						qlen = 2;
					}
					else if (nCoord == 4) {
						qlen = 3;
					}else qlen = 4;

					if (stepCount == 0 && doDebug) {
						debug.print(iQ + ": qDef: " + qcs[iQ][0] + "   ");
						for (int ip = 1; ip <= qlen; ++ip) {
							debug.print(" " + qcs[iQ][ip]);
						}
						debug.println();
					}
				}

				Matrix aBfrozen = buildBMatrices(nA, nDim, nQ, cs, qcs, aB, aBf, nFrozen > 0);

				if (stepCount == 0 && doDebug) {
					aB.Print("Full B-matrix:", debug);

					debug.println("Starting coordinates: ");
					for (int ial = 0; ial < nA; ++ial) {
						for (int idi = 0; idi < 3; ++idi) {
							debug.print(" " + cs[ial*3+idi]);
						}
						debug.println();
					}
				}
				// The 0.001 argument is passed on to Diagonalize.
				aB.Diagonalize(0.001);
				boolean useFrozen = aBfrozen != null;
				if (useFrozen) {
					aBfrozen.Diagonalize(0.001);
				}

				if (doDebug) {
				    Optimization.VectPrint("Desired internal coordinate step:",nQ,dQD,0,debug);
					Optimization.VectPrint("Eigenvalues of the full B-matrix:", aB.aEVa.nRows, aB.aEVa.aVec, aB.aEVa.pShft, debug);
					if (useFrozen)
						Optimization.VectPrint("Eigenvalues of the frozen part B-matrix:", aBfrozen.aEVa.nRows, aBfrozen.aEVa.aVec, aBfrozen.aEVa.pShft, debug);
				}

				// With frozen coordinates the desired step is corrected by the frozen part
				if (useFrozen) {
					// The desired step is projected through the full B pseudo-inverse into the
					// reachable space. Its projection through the frozen-part B is then replaced
					// by the frozen target Q.
					Optimization.miVMultiply(aB, dQD, 0, X1, 0);
					mVMultiply(aB, X1, 0, dQ, 0);
					Optimization.miVMultiply(aBfrozen, Q, 0, X1, 0);
					mVMultiply(aB, X1, 0, Q0, 0);
					X1 = Optimization.miVMultiply(aBfrozen, dQ, 0, X1, 0);
					Q = mVMultiply(aB, X1, 0, Q, 0);
					dQD = VectAdd(nQ, Q0, 0, VectSubstract(nQ, dQ, 0, Q, 0), 0, dQD, 0);
					// Every fifth cycle, except the first, the target values QQ are reset to the
					// current coordinates plus the corrected step, so drift in the frozen
					// coordinates does not build up.
					if (stepCount != 0 && cycle == 0) {
						VectAdd(nQ, getQValues(nA, nDim, nQ, cs, qcs, null), 0, dQD, 0, QQ, 0);
					}
				}

				// Project the desired step to Cartesians and back
				Optimization.miVMultiply(aB, dQD, 0, dX, 0);
				mVMultiply(aB, dX, 0, dQ, 0);
				if (doDebug) {
					VectPrint("Internal coordinate representation of the Cartesian step:", nQ, dQ, 0, debug);
				}
				double dXMax = VectMaxComponent(abInternalCoordLength, dX, 0, true);
				boolean converged = dXMax <= convLimit;
				if (doDebug) {
					debug.println("Cycle: " + stepCount + " dXMax: " + dXMax + " Limit: " + convLimit + " " + converged);
				}
				if (Double.isInfinite(dXMax) || Double.isNaN(dXMax)) {
					if (doDebug) {
						debug.println("NAN OR INF STEP, FAILED!");
					}
					return 1;
				}
				// Releases every workingSpace vector taken during this step by restoring the end
				// mark saved before the loop, so the shared buffer does not fill up over the
				// iterations.
				workingSpace.wEnd = wEndSave;
				if (converged) {
					return 0;
				}

				// Damp the step when it turns back against the previous one
				if (lastScale > 0.0) {
					double dProj = VDot(abInternalCoordLength, dX, 0, Xm1, 0);
					if (dProj < 0.0) {
						// backScale lies in (0,1) when dProj < 0. Example: |Xm1| = 0.1, lastScale
						// = 0.5, dProj = -0.05 gives 1/(1 + 0.05/0.2) = 0.8, which is just at the
						// damping threshold.
						double backScale = 1.0 / (1.0 - dProj / (Math.sqrt(VDot(abInternalCoordLength, Xm1, 0, Xm1, 0)) / lastScale));
						if (backScale < 0.8) {
							// Mixes back part of the previous step: dX becomes backScale*dX plus
							// (1+lastScale)*(1-backScale)*Xm1. dXMax is then recomputed so that
							// the length limit below applies to the damped step.
							VectScaleAndAdd(abInternalCoordLength,
									VectScale(abInternalCoordLength, Xm1, 0, (1.0 + lastScale) * (1.0 - backScale), X1, 0), 0, backScale,
									dX, 0, dX, 0);
							dXMax = VectMaxComponent(abInternalCoordLength, dX, 0, true);
							if (doDebug) {
								debug.println("BackScale: " + backScale);
							}
						}
					}
				}

				double allowedScale = 1.0;
				// Caps the largest Cartesian component at dXMaxAllowed. Example: dXMax = 0.5 with
				// a limit of 0.2 gives allowedScale = 0.4. X1 holds only the trial geometry; cs is
				// not changed here.
				if (dXMax > dXMaxAllowed) {
					allowedScale = dXMaxAllowed / dXMax;
					X1 = VectScaleAndAdd(abInternalCoordLength, cs, 0, allowedScale, dX, 0, X1, 0);
					if (doDebug) {
						debug.println("ScaleAllowed: " + allowedScale);
					}
				} else {
					X1 = VectAdd(abInternalCoordLength, cs, 0, dX, 0, X1, 0);
				}
				// Realized internal step of the trial coordinates
				getDeltaQValues(nA, nDim, nQ, cs, qcs, getQValues(nA, nDim, nQ, X1, qcs, null), dQD);
				// Ratio of the realized internal step to the desired one along the realized
				// direction, clamped to [0.01, 1] and then multiplied by allowedScale. This
				// shrinks the step where the linear B-matrix model overshoots, but never stops it
				// completely.
				double stepScale = Math.max(0.01,
						Math.min(1.0,
						VDot(nQ, VectUnit(nQ, dQD, 0, null), 0, dQ, 0)
						/ VDot(nQ, VectUnit(nQ, dQD, 0, null), 0, dQD, 0))) * allowedScale;
				// The step is applied to cs in place, so the array returned by
				// getCartesianCoordinates() holds the updated geometry.
				VectScaleAndAdd(abInternalCoordLength, cs, 0, stepScale, dX, 0, cs, 0);
				if (doDebug) {
					VectPrint("Realized internal coordinate step:", nQ, dQD, 0, debug);
					VectPrint("Cartesian coordinate step before scale", abInternalCoordLength, dX, 0, debug);
					debug.println("Scaling step by: " + stepScale);
					VectPrint("Cartesian coordinates after step", abInternalCoordLength, X1, 0, debug);
					VectPrint("Internal coordinates after step:", nQ, getQValues(nA, nDim, nQ, cs, qcs, null), 0, debug);
					rict.requestStructureWindow();
				}
				// Keeps the unscaled dX, with lastScale, for the damping test of the next cycle.
				VectCopy(abInternalCoordLength, dX, 0, Xm1, 0);
				lastScale = stepScale;
			}

			workingSpace.wEnd = wEndSave;

		    return 1;
		}

        public void printout(
                RICT rict,
                int [] atomLabels,
                debugPrintout dp) {
            int        atomCount = rict.getAtomCount();

            dp.println("Atom count: "+atomCount);
            int        qCount = rict.getInternalCoordinateCount();
            dp.println("Internal coordinates: "+qCount);

            {
                dp.Tstart();
                dp.Trow();
                dp.TprintBC(4,"Cartesian coordinates");
                dp.Trow();
                dp.TprintBC("#");
                dp.TprintBC("X");
                dp.TprintBC("Y");
                dp.TprintBC("Z");
                double [] cs = rict.getCartesianCoordinates();
                for (int i1=0; i1<atomCount;i1++) {
                    dp.Trow();
                    dp.TprintBC(""+i1+"m:"+atomLabels[i1]);
                    dp.Tprint(""+debugPrintout.formatNumber(cs[3*i1]));
                    dp.Tprint(""+debugPrintout.formatNumber(cs[3*i1+1]));
                    dp.Tprint(""+debugPrintout.formatNumber(cs[3*i1+2]));
                }
                dp.Tstop();
            }

            dp.Tstart();
            dp.Trow();
            dp.TprintBC(7,"Internal coordinates");
            dp.Trow();
            dp.TprintBC("#");
            dp.TprintBC("type");
            dp.TprintBC("A1");
            dp.TprintBC("A2");
            dp.TprintBC("A3");
            dp.TprintBC("A4");
            dp.TprintBC("value");

            int [][] qd = rict.getInternalCoordinateDescriptors();
            double [] qv = rict.getInternalCoordinateValues();
            for (int i1=0; i1<qCount; i1++) {
                dp.Trow();
                dp.TprintBC(""+i1);
                // Only the Cartesian, bond length, bond angle and torsion types print a type and
                // value. For other types the row is left with only its index, and angles are
                // printed in degrees.
                int t = qd[i1][0] & RICT.CT_MASKVALUE;
                switch (t) {
                case RICT.CT_CARTESIAN_X:{
                    dp.Tprint("Cartesian X");
                    dp.Tprint(""+qd[i1][1]+"m:"+atomLabels[qd[i1][1]]);
                    dp.Tprint("");
                    dp.Tprint("");
                    dp.Tprint("");
                    dp.Tprint(""+debugPrintout.formatNumber(qv[i1]));
                    break;
                }
                case RICT.CT_CARTESIAN_Y:{
                    dp.Tprint("Cartesian Y");
                    dp.Tprint(""+qd[i1][1]+"m:"+atomLabels[qd[i1][1]]);
                    dp.Tprint("");
                    dp.Tprint("");
                    dp.Tprint("");
                    dp.Tprint(""+debugPrintout.formatNumber(qv[i1]));
                    break;
                }
                case RICT.CT_CARTESIAN_Z:{
                    dp.Tprint("Cartesian Z");
                    dp.Tprint(""+qd[i1][1]+"m:"+atomLabels[qd[i1][1]]);
                    dp.Tprint("");
                    dp.Tprint("");
                    dp.Tprint("");
                    dp.Tprint(""+debugPrintout.formatNumber(qv[i1]));
                    break;
                }
                case RICT.CT_BONDLENGTH:{
                    dp.Tprint("Bond length");
                    dp.Tprint(""+qd[i1][1]+"m:"+atomLabels[qd[i1][1]]);
                    dp.Tprint(""+qd[i1][2]+"m:"+atomLabels[qd[i1][2]]);
                    dp.Tprint("");
                    dp.Tprint("");
                    dp.Tprint(""+debugPrintout.formatNumber(qv[i1]));
                    break;
                }
                case RICT.CT_BONDANGLE:{
                    dp.Tprint("Bond angle");
                    dp.Tprint(""+qd[i1][1]+"m:"+atomLabels[qd[i1][1]]);
                    dp.Tprint(""+qd[i1][2]+"m:"+atomLabels[qd[i1][2]]);
                    dp.Tprint(""+qd[i1][3]+"m:"+atomLabels[qd[i1][3]]);
                    dp.Tprint("");
                    dp.Tprint(""+debugPrintout.formatNumber(qv[i1]*180./Math.PI));
                    break;
                }
                case RICT.CT_TORSION:{
                    dp.Tprint("Torsion");
                    dp.Tprint(""+qd[i1][1]+"m:"+atomLabels[qd[i1][1]]);
                    dp.Tprint(""+qd[i1][2]+"m:"+atomLabels[qd[i1][2]]);
                    dp.Tprint(""+qd[i1][3]+"m:"+atomLabels[qd[i1][3]]);
                    dp.Tprint(""+qd[i1][4]+"m:"+atomLabels[qd[i1][4]]);
                    dp.Tprint(""+debugPrintout.formatNumber(qv[i1]*180./Math.PI));
                    break;
                }
                default:
                    break;
                }
            }
            dp.Tstop();
        }
	}

	static public interface SortableGetter {
		public String get(int i);
	}
	static public interface Sortable {
		public boolean isGreater(int i, int j);
		public void swap(int i, int j);
	}
	static public interface SortableCallback {
		public void setBase(int size);
		public void newrun(int i, int ll);
		public void invoked(int i, int ll);
		public void swapped(int i, int j);
		public void done(int i, int j);
		public void swapsdone(int i, int j);
		public void returned(int i, int j);
	}

	// Sorts eigenvalues together with their eigenvectors
    static public class sortEigValVect implements Sortable {
	    Matrix m = null;
	    /**
	     * Rejects the matrix at construction if any diagonal eigenvalue fails U.isDoubleOK, so
	     * that comparisons during sorting are meaningful.
	     */
	    public sortEigValVect(
                Matrix m) {
		    this.m = m;
		    for (int i = 0; i < this.m.aEVa.nRows; i++)
			    if (! U.isDoubleOK (this.m.aEVa.getElement(i, i)))
				    throw new IndexOutOfBoundsException("Invalid eigenvalue in sortEigValVect().");
	    }
	    public boolean isGreater(int i, int j) {
		    return m.aEVa.getElement(i,i) > m.aEVa.getElement(j,j);
	    }
	    /**
	     * Swaps the eigenvalues together with rows i and j of the left and right eigenvector
	     * matrices, when they exist, keeping each eigenvector paired with its value.
	     */
	    public void swap(int i, int j) {
		    double d = m.aEVa.getElement(i,i);
		    m.aEVa.setElement(i,i,m.aEVa.getElement(j,j));
		    m.aEVa.setElement(j,j,d);
		    double[] cs;
		    if (m.aLEV != null) {
			    cs = new double[m.aLEV.nCols];
			    VectCopy(m.aLEV.nCols,m.aLEV.aVec,m.aLEV.pShft+i*m.aLEV.nCols,cs,0);
			    VectCopy(m.aLEV.nCols,m.aLEV.aVec,m.aLEV.pShft+j*m.aLEV.nCols,m.aLEV.aVec,m.aLEV.pShft+i*m.aLEV.nCols);
			    VectCopy(m.aLEV.nCols,cs,0,m.aLEV.aVec,m.aLEV.pShft+j*m.aLEV.nCols);
		    }
		    if (m.aREV != null) {
			    cs = new double[m.aREV.nCols];
			    VectCopy(m.aREV.nCols,m.aREV.aVec,m.aREV.pShft+i*m.aREV.nCols,cs,0);
			    VectCopy(m.aREV.nCols,m.aREV.aVec,m.aREV.pShft+j*m.aREV.nCols,m.aREV.aVec,m.aREV.pShft+i*m.aREV.nCols);
			    VectCopy(m.aREV.nCols,cs,0,m.aREV.aVec,m.aREV.pShft+j*m.aREV.nCols);
		    }
	    }
    }
}
