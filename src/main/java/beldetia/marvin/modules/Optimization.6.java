package beldetia.marvin.modules;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.util.U;

/**
 * Redundant-internal-coordinate step for a single moving atom, plus the B-matrix builder it relies
 * on. Coordinates are handled as flat arrays of nD values per atom, so atom k starts at index
 * k*nD.
 */
public class Optimization {
    static debugPrintout debug;

    /**
     * Source of geometry and internal coordinate definitions for a step. Each descriptor row holds
     * a type code in its low four bits, optional flags above them, then atom indices.
     */
    public interface RICT {

        public static final int CT_CARTESIAN_X = 0x0000;
        public static final int CT_CARTESIAN_Y = 0x0001;
        public static final int CT_CARTESIAN_Z = 0x0002;
        public static final int CT_BONDLENGTH = 0x0003;
        public static final int CT_BONDANGLE = 0x0004;
        public static final int CT_LINEARBONDANGLE_I = 0x0005;
        public static final int CT_LINEARBONDANGLE_II = 0x0006;
        public static final int CT_OUTOFPLANE = 0x0007;
        public static final int CT_TORSION = 0x0008;

        /**
         * Flags sit above CT_MASKVALUE, so a type code must always be read through the mask before
         * comparing.
         */
        public static final int FLAG_FROZEN = 0x0010;
        public static final int FLAG_VARLISTLENGTH = 0x0020;
        public static final int CT_MASKVALUE = 0x000F;

        public int getDimensionCount();
        public int getAtomCount();
        public int getInternalCoordinateCount();
        public double[] getCartesianCoordinates();
        public double[] getMetric();
        public void requestStructureWindow();
        public int[][] getInternalCoordinateDescriptors();
        public double[] getInternalCoordinateValues();

    }

    /************************  WORKING SPACE *****************************/
    public static class workingSpace {
        /**
         * One pool shared by every instance; wEnd marks the first free slot and callers reset it
         * to a saved value to release what they took.
         */
        public static double[] w  = null;
        public static int wLen = 0;
        public static int wEnd = 0;

        public double[] wVec = null; 
        public int wPtr = -1;

        /**
         * A negative size (re)creates the pool with -sizeReq slots and discards any earlier
         * carve-outs. A non-negative size carves a cleared block at wPtr from the pool, or, if the
         * pool is missing or too full, gives a private array starting at 0. Callers must always
         * index wVec from wPtr.
         */
        public workingSpace(int sizeReq) {
            if (sizeReq < 0) { // a negative size (re)allocates the shared pool
                if (w == null) {
                    w = new double[-sizeReq];
                    wLen = -sizeReq;
                    wEnd = 0;
                } else {
                    System.err.println("Reallocation is not allowed in workingSpace yet, doing reset.");
                    w = new double[-sizeReq];
                    wLen = -sizeReq;
                    wEnd = 0;
                }
            } else {
                if (w == null || wEnd+sizeReq > wLen) {

                    wVec = new double[sizeReq];
                    wPtr = 0;

                } else {
                    wPtr = wEnd;
                    wVec = w;
                    wEnd = wEnd + sizeReq;
                    VectClear(sizeReq,wVec,wPtr);
                }
            }
        }

    }

    public static class RICTStep {

        public static debugPrintout debug = null;

        public int maxstep = 40;
        public int laststeps = -1;
        public double convLimit = 0.000001;
        public double dXMaxAllowed = 0.2;
        
        /**
         * Fills bt_cAll with one row per internal coordinate, holding derivatives with respect to
         * all nD*nA Cartesian coordinates. Returns null when bt_cAll is null or the system is not
         * three-dimensional. Otherwise returns a matrix holding only the frozen rows, or bt_cFroz
         * unchanged when nothing is frozen or doFrozen is false.
         */
        Matrix buildBMatrices(int nA, int nD, int nC,
                double[] xCart, int[][] varList, Matrix bt_cAll, Matrix bt_cFroz,
                boolean doFrozen) {

            boolean doDebug = (debug != null) ? true : false;
            if (bt_cAll == null) {
                return null;
            }
            if (nD != 3) {
                return null;
            }
            int nCA = nD*nA;
            final int maxVar = 4;
            // The structure flags are cleared because the rows are rewritten below.
            bt_cAll.mType.clear(7);
            bt_cAll.nRows = nC;
            bt_cAll.nCols = nCA;

            // Scratch holds up to four atoms of nD values each. It is scattered into the atoms'
            // columns once the row is built.
            double[] matrixRow = new double[maxVar*nD];

            int bondFwd = 0, bondIBak = 0, bondIFwd = 0, bondBak = 0;

            for (int aRow = 0; aRow < nC; ++aRow) {
                VectClear(maxVar*nD, matrixRow, 0);
                int cPtrBX = bt_cAll.pShft+bt_cAll.rowIndex(aRow);
                // The whole row is zeroed because only the columns of the involved atoms are
                // written later.
                VectClear(nCA,bt_cAll.aVec,cPtrBX);

                int coordType = varList[aRow][0] & RICT.CT_MASKVALUE;
                int usedVar = 0;
                // number of atoms whose Cartesian block is written for this row
                int dimBX;
                // Cartesian types touch one atom, a bond two, an angle three, and all other types
                // four. The linear-angle and out-of-plane types get no derivative terms here, so
                // their rows stay zero.
                if (coordType < RICT.CT_BONDLENGTH) {
                    dimBX = 1;
                } else if (coordType == RICT.CT_BONDLENGTH) {
                    dimBX = 2;
                } else if (coordType == RICT.CT_BONDANGLE) {
                    dimBX = 3;
                } else {
                    dimBX = 4;
                }

                if (coordType == RICT.CT_CARTESIAN_X) {
                    matrixRow[0] = 1.0;
                }
                if (coordType == RICT.CT_CARTESIAN_Y) {
                    matrixRow[1] = 1.0;
                }
                if (coordType == RICT.CT_CARTESIAN_Z) {
                    matrixRow[2] = 1.0;
                }
                if (coordType == RICT.CT_BONDLENGTH) {
                    bondFwd = varList[aRow][1]*nD;
                    // Unit vector from the first atom to the second. Its derivative is -u for the
                    // first atom and +u for the second. Coincident atoms make this undefined.
                    double[] dP = VectUnit(nD,VectSubstract(nD,xCart,varList[aRow][2]*nD,xCart,bondFwd),0,null);
                    VectSubstract(nD,matrixRow,0,dP,0,matrixRow,0);
                    VectAdd(nD,matrixRow,nD,dP,0,matrixRow,nD);
                }
                if (coordType == RICT.CT_BONDANGLE) {
                    bondFwd = varList[aRow][1]*nD;
                    bondIFwd = varList[aRow][2]*nD;
                    bondBak = varList[aRow][3]*nD;

                    // The names say squared, but these are difference vectors. lAB and lBC below
                    // are their squared lengths.
                    double[] lABSq = VectSubstract(nD,xCart,bondIFwd,
                            xCart,bondFwd);
                    double lAB = VDot(nD,lABSq,0,lABSq,0);

                    double[] lBCSq = VectSubstract(nD,xCart,bondIFwd,
                            xCart,bondBak);
                    double lBC = VDot(nD,lBCSq,0,lBCSq,0);

                    // Unit normal of the angle plane. Collinear atoms give a zero cross product,
                    // so the normal is undefined.
                    double[] lDif1 = VectUnit(nD,OuterProduct3D(lABSq,0,lBCSq,0),0,null);
                    double[] dP = OuterProduct3D(lABSq,0,lDif1,0);
                    VectScale(nD,dP,0,-1.0/lAB, dP,0);
                    VectAdd(nD,matrixRow,0*nD,dP,0,matrixRow, 0*nD); //contribution to the first atom
                    VectSubstract(nD,matrixRow,1*nD,dP,0,matrixRow, 1*nD);//contribution to the center

                    double[] dP2 = OuterProduct3D(lDif1,0,lBCSq,0);
                    VectScale(nD,dP2,0,-1.0/lBC, dP2,0);
                    VectAdd(nD,matrixRow,2*nD,dP2,0,matrixRow, 2*nD);//contribution to the last atom
                    VectSubstract(nD,matrixRow,1*nD,dP2,0,matrixRow, 1*nD);//contribution to the center
                }
                // Dihedral derivative over atoms I-A-J-B, using unit bond vectors and the sines of
                // the two bond angles. A bond angle of 0 or 180 degrees makes sinSq zero and the
                // factors infinite.
                if (coordType == RICT.CT_TORSION) {
                    int atomI = varList[aRow][1]*nD;
                    int atomA = varList[aRow][2]*nD;
                    int atomJ = varList[aRow][3]*nD;
                    int atomB = varList[aRow][4]*nD;

                    double[] dP1 = VectSubstract(nD,xCart,atomI,xCart,atomA);
                    double[] dP2 = VectSubstract(nD,xCart,atomA,xCart,atomJ);
                    double[] dP3 = VectSubstract(nD,xCart,atomJ,xCart,atomB);
                    double lenP = Math.sqrt(VDot(nD,dP1,0,dP1,0));
                    double lenQ = Math.sqrt(VDot(nD,dP2,0,dP2,0));
                    double lenR = Math.sqrt(VDot(nD,dP3,0,dP3,0));
                    VectScale(nD,dP1,0,1.0/lenP,dP1,0);
                    VectScale(nD,dP2,0,1.0/lenQ,dP2,0);
                    VectScale(nD,dP3,0,1.0/lenR,dP3,0);

                    double cosJ_I = VDot(nD,dP1,0,dP2,0);
                    double sinSq_I = 1.0 - cosJ_I*cosJ_I;
                    double cosJ_II = VDot(nD,dP2,0,dP3,0);
                    double sinSq_II = 1.0 - cosJ_II*cosJ_II;

                    double[] uVec = OuterProduct3D(dP1,0,dP2,0);
                    double[] vVec = OuterProduct3D(dP2,0,dP3,0);

                    double factorA = -1.0/(lenP*sinSq_I);
                    double factorD = 1.0/(lenR*sinSq_II);
                    double factorU = cosJ_I/(lenQ*sinSq_I);
                    double factorV = cosJ_II/(lenQ*sinSq_II);

                    // The first and last atoms get only their own terms. The two central atoms
                    // collect both the u and v contributions, so all four blocks together sum to
                    // zero.
                    VectScaleAndAdd(nD,matrixRow,0,factorA,uVec,0,matrixRow,0);
                    VectScaleAndAdd(nD,matrixRow,nD,-factorA+factorU,uVec,0,matrixRow,nD);
                    VectScaleAndAdd(nD,matrixRow,nD,factorV,vVec,0,matrixRow,nD);
                    VectScaleAndAdd(nD,matrixRow,2*nD,-factorD-factorV,vVec,0,matrixRow,2*nD);
                    VectScaleAndAdd(nD,matrixRow,2*nD,-factorU,uVec,0,matrixRow,2*nD);
                    VectScaleAndAdd(nD,matrixRow,3*nD,factorD,vVec,0,matrixRow,3*nD);
                }
                for (int aBC = 0; aBC < dimBX; ++aBC) {
                    // Column offset is atom index times nD. Indices outside 0..nA-1 would write
                    // into the next row or past the array.
                    VectCopy(nD,matrixRow,aBC*nD,bt_cAll.aVec,cPtrBX+varList[aRow][aBC+1]* nD);
                }
            }

            int nFrozen = 0;
            if (doFrozen) {
                // Stops at the first frozen row; nFrozen only signals whether any frozen row
                // exists.
                for (int aRow = 0; aRow < nC; ++aRow) {
                    if ((RICT.FLAG_FROZEN & varList[aRow][0]) == RICT.FLAG_FROZEN) {
                        nFrozen++;
                        break;
                    }
                }
                doFrozen = nFrozen > 0;
            }
            if (doFrozen) {
                if (bt_cFroz == null) {
                    bt_cFroz = new Matrix(nC, nCA);
                } else {
                    bt_cFroz.nRows = nC;
                    bt_cFroz.nCols = nCA;
                }
                // only the rows of frozen coordinates are kept, the rest is zero
                for (int aRow = 0; aRow < nC; ++aRow) {
                    VectClear(nCA, bt_cFroz.aVec, bt_cFroz.pShft+bt_cFroz.rowIndex(aRow));
                    if ((RICT.FLAG_FROZEN & varList[aRow][0]) == RICT.FLAG_FROZEN) {
                        int cPtrBX = bt_cAll.pShft+bt_cAll.rowIndex(aRow);
                        bt_cFroz.setRow(aRow, bt_cAll.aVec, cPtrBX);
                    }
                }
            }
            return bt_cFroz;
        }


        /**
         * Iterates Cartesian steps until the largest step component is at most convLimit or
         * maxstep+1 cycles pass. Coordinates are updated in place in the array given by the
         * interface. Returns 0 on convergence, on a diagonalization error, or when the loop runs
         * out with finite values. Returns 1 for a non-3D system, a NaN or infinite step, or
         * non-finite final values.
         */
        public int doSingleAtomStep(RICT rict) {
            boolean doDebug = (debug != null && debug.getWillPrint()) ? true : false;
            
            int nD = rict.getDimensionCount();    //Dimensionality of the system
            int nA = rict.getAtomCount(); //Number of atoms in the system
            int nC = rict.getInternalCoordinateCount(); //Number of internal coordinates
            int nCA = nD*nA; //Number of Cartesian coords for atoms

            double[] xCArray = rict.getCartesianCoordinates(); // coordinates of the atoms
            if (doDebug) {
                VectPrint("Initial Cartesian coordinates", nCA, xCArray,0,debug);
                rict.requestStructureWindow();
            }

            int[][] varList = rict.getInternalCoordinateDescriptors(); //descriptors of internal coordinates
            rict.getMetric();

            if (doDebug) {
                debug.println(" We are going to make an internal coordinate step! ");
                debug.println("nA: "+nA+" nC: "+nCA+" nQ: "+nC+" nDim: "+nD);
            }

            final int A = 0;
            int atIndex = 0;
            if (nD!=3) return 1;

            double[] qiAct = rict.getInternalCoordinateValues(); //Actual int. coordinate values
            VectCopy(nC,qiAct,A);

            /* Temporary vectors for internal (non-permanent) use */
            double[] dq = new double[nC];
            double[] qCIAll = new double[nC];
            double[] qCI = new double[nC];
            double[] qCC = new double[nC];
            double[] qCIOld = new double[nC];
            double[] qCAll = new double[nCA];
            double[] dX = new double[nCA];
            double[] qnew = new double[nCA];
            VectClear(nCA,dX,0);

            /* PREVIOUS STEP SCALE -- IT IS 0 AT THE FIRST STEP */
            double lastScale = 0.0;

            // Saved so every exit path can release pool space taken during the loop.
            int wkHandle = workingSpace.wEnd;

            int iIter = 0;
            while (iIter <= maxstep) {
                laststeps = iIter;
                int iItxMOD5 = iIter %5;
                Matrix bt_cAll = new Matrix(nD,nC);

                // dq is the remaining difference between the current and target internal values.
                getDeltaQValues(nA,nD,nC,xCArray,varList,qiAct,dq);    //Deltas between coordinate values

                Matrix bt_cAtom = buildSingleAtomBtMatrix(nA,0,nD, nC, xCArray,
                        varList, bt_cAll);

                if (iIter==0 && doDebug) {
                    bt_cAtom.Print("Full B-matrix:", debug);
                    debug.println("Starting coordinates: ");
                    for (int k = 0; k < nA; k++) {
                        for (int l = 0; l < 3; l++) {
                            debug.print(" "+xCArray[k*3+l]);
                        }
                        debug.println();
                    }
                }
                try {
                    // Diagonalization supplies the generalized inverse used below. A failure ends
                    // the step but still returns 0.
                    bt_cAtom.Diagonalize(1e-8);
                } catch (Exception e) {
                    if (CleanArgs.verboseLevel > 0) {
                        CleanArgs.verbose("Error in RICT");
                        CleanArgs.verbose(e.getMessage());
                    }
                    return 0;
                }
                if (doDebug) {
                    VectPrint("Desired internal coordinate step:", nC, dq,0, debug);
                    VectPrint("Eigenvalues of the full B-matrix:", bt_cAtom.aEVa.nRows, bt_cAtom.aEVa.aVec, bt_cAtom.aEVa.pShft, debug);
                    VectPrint("Eigenvalues of the frozen part B-matrix:", bt_cAtom.aEVa.nRows, bt_cAtom.aEVa.aVec, bt_cAtom.aEVa.pShft, debug);
                }
                // Inverse projection turns dq into a Cartesian step. Mapping it back gives the
                // internal step it can actually realize.
                mitVMultiply(bt_cAtom,dq,0,qCAll,0);
                mtVMultiply(bt_cAtom,qCAll,0,qCIAll,0);
                // every fifth cycle after the 15th, shift the target internal coordinates
                if (iIter > 15 && iItxMOD5 == 0) {
                    // Retargets to the current values plus the achievable step, so unreachable
                    // redundant targets no longer stall convergence.
                    VectAdd(nC, getQValues(nA,nD,nC,xCArray,varList,null),0,qCIAll,0,qiAct,0);
                }
                if (doDebug) {
                    VectPrint("Internal coordinate representation of the Cartesian step:", nC, qCIAll,0, debug);
                }
                double dXMax = VectMaxComponent(nCA,qCAll,0,true);
                boolean isConverged = dXMax<=convLimit;
                if (doDebug) {
                    debug.println("Cycle: "+iIter+" dXMax: "+dXMax+" Limit: "+convLimit+" "+isConverged);
                }
                // Only a finite step is applied; a NaN or infinite one aborts with 1 and leaves
                // the coordinates as they are.
                if (!Double.isInfinite(dXMax) && !Double.isNaN(dXMax)) {
                    workingSpace.wEnd = wkHandle;
                    if (!isConverged) {

                        // damp the step if it points back against the previous one
                        if (lastScale>0.0) {
                            double lXDotProjUSqrt = VDot(nCA,qCAll,0,dX,0);
                            if (lXDotProjUSqrt < 0.0) {
                                double lMOCurS = Math.sqrt(VDot(nCA,dX,0,dX,0))/lastScale;
                                // Damping factor 1/(1+r), with r being -dot(step,
                                // lastStep)/|lastStep| scaled by lastScale. For example, r = 0.5
                                // gives about 0.67, which is below 0.8, so the new step is partly
                                // blended back against the previous one.
                                double lNewLastLen = 1.0/(1.0-lXDotProjUSqrt/(Math.sqrt(VDot(nCA,dX,0,dX,0))/lastScale));
                                if (lNewLastLen < 0.8) {
                                    VectScaleAndAdd(nCA,
                                            VectScale(nCA,dX,0,(1+lastScale)*(1.0-lNewLastLen),qnew,0),0,
                                            lNewLastLen,qCAll,0,qCAll,0);
                                    dXMax = VectMaxComponent(nCA,qCAll,0,true);
                                    if (doDebug) debug.println("BackScale: "+lNewLastLen);
                                }
                            }
                        }

                        //rescale step if needed
                        double parScal = 1.0;
                        // Caps the largest component, e.g. 0.5 with a 0.2 cap gives parScal 0.4.
                        // qnew is only a trial geometry used for measuring the step.
                        if (dXMax > dXMaxAllowed) {
                            parScal = dXMaxAllowed / dXMax;
                            qnew = VectScaleAndAdd(nCA, xCArray,0,parScal,qCAll,0,qnew,0);
                            if (doDebug) debug.println("ScaleAllowed: "+parScal);
                        } else {
                            qnew = VectAdd(nCA,xCArray,0,qCAll,0,qnew,0);
                        }

                        getDeltaQValues(nA,nD,nC,xCArray,varList,
                                getQValues(nA,nD,nC,qnew,varList,null),dq);
                        // ratio of the projected to the realized internal step, clamped to [0.01, 1]
                        double stepScale = Math.max(0.01,
                                Math.min(1.0,
                                VDot(nC,VectUnit(nC,dq,0,null),0,qCIAll,0)
                                / VDot(nC,VectUnit(nC,dq,0,null),0,dq,0))) * parScal;
                        VectScaleAndAdd(nCA,xCArray,0,stepScale,qCAll,0,xCArray,0);
                        if (doDebug) {
                            VectPrint("Realized internal coordinate step:", nC, dq,0, debug);
                            VectPrint("Cartesian coordinate step before scale", nCA, qCAll,0, debug);
                            debug.println("Scaling step by: "+stepScale);
                            VectPrint("Cartesian coordinates after step",nCA,qnew,0, debug);
                            VectPrint("Internal coordinates after step:", nC, getQValues(nA,nD,nC,xCArray,varList,null),0, debug);
                            rict.requestStructureWindow();
                        }
                        // Kept so the next cycle can detect a reversal; lastScale > 0 enables that
                        // check.
                        VectCopy(nCA, qCAll,0, dX,0);
                        lastScale = stepScale;
                        iIter++;
                        continue;
                    }
                    return 0;
                }
                if (doDebug) {
                    debug.println("NAN OR INF STEP, FAILED!");
                }
                return 1;
            }
            workingSpace.wEnd = wkHandle;
            if (U.isDoubleOK(rict.getCartesianCoordinates()) &&
                    U.isDoubleOK(rict.getInternalCoordinateValues())) {
                return 0;
            }
            return 1;
        }
    }


}
