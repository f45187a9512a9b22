package beldetia.marvin.modules;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.TextUtils;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.util.SimpleCanceller;

import java.util.BitSet;

public class Optimization {
    
    
    /**  This is a static workingspace object for any kind of (double) vector or matrix 
     *   which can be allocated once to be reused later for all vectors or matices.
     *   Do not use this for vector or matrices you don't want to alter
    */

    public static class workingSpace {

        public static double w[] = null;        /** memory space for vectors/matrices */

        public static int wLen = 0;             /** length of w */

        public static int wEnd = 0;             /** current end of workspace ie. the followin free memory */

        public double[] wVec = null;

        public int wPtr = -1;

        /**
        * constructor.
        */

        public workingSpace(int len) {
            // A negative len resizes the shared static buffer to -len doubles; for example, len =
            // -1000 gives w of 1000 doubles with wEnd = 0, and anything that was handed out from
            // the old buffer stays bound to the old array.
            if (len < 0) {                       // It means this is statical workingspace
                // check for re-allocation
                if (w == null) {
                    w = new double[-len];
                    wLen = -len;
                    wEnd = 0;
                } else {
                    System.err.println("Reallocation is not allowed in workingSpace yet, doing reset.");
                    w = new double[-len];
                    wLen = -len;
                    wEnd = 0;
                }
            } 
    
            else if ((w == null) || ((wEnd + len) > wLen)) {
                wVec = new double[len];
                wPtr = 0;
            } else {
                // Takes the slice [wEnd, wEnd+len) of the shared buffer; for example, with wEnd =
                // 10 and len = 5, wPtr becomes 10 and wEnd becomes 15. Nothing is released here;
                // ISOpt rewinds wEnd at the end of each iteration.
                wPtr = wEnd;
                wVec = w;
                wEnd += len;
                // A reused slice may still hold values from an earlier allocation, so it is
                // cleared before being handed out.
                VectClear(len, wVec, wPtr);
            }
        }
    }

    /**
    * An interface to connect a user function to the optimization algorithm.
    *
    */

    public interface FunctionOptimization {

        /**
        * GetValue option is for only calculating function
        */


        final static int    getValue=0x0;

        /**
        * GetGradient option is for calculating function + gradient.
        */

        final static int    getGradient=0x1;

        /**
        * numericGradient option is for using numeric gradient calculation
        */

        final static int    numericGradient=0x2;

        /**
        * newVariables option is for variable vector had been altered
        */

        final static int    newVariables=0x3;

        /**
        * block size needed by the function.
        */

        public int GetBlockSize();

        /**
        * Return the debug printout of the function or null.
        */

        public debugPrintout getDebug();

        /**
        * Return variables vector for optimization method
        */

        public double[] getVariablesScratch();

        /**
        * Return Gradient vector for optimization method
        */

        public double[] getGradientsScratch();

        /**
        * Get function value or gradient.
        */

        public double GetFunction(BitSet getGrad);

        public double GetXFunction(double i, double[] var);

        public double GetDFunction(double i, double[] var);

    }

    /**
     * These flag values are powers of two meant to be ORed together; for example, 48 = DO_ELS (16)
     * | DO_CG (32).
     */
    static final int NO_SET_OPT_METHOD = -1;
    static final int DO_IS_OPT = 1;
    static final int DIAG_HESSIAN = 2;
    static final int IS_BDIAG_H = 4;
    static final int DO_RFO = 8;
    static final int DO_ELS = 16;
    static final int DO_CG = 32;
    public static final int OLD_OPT_TO_USE = 48;
    public static final int NEW_OPT_TO_USE = 1;
    static final int DEFAULT_OPT_METHOD = 48;

    static int OPT_TO_USE = 48;
    /** Default tolerance of the optimization. */
    static double DEFAULT_FTOL = .001;
    static final double zeroLimit = 1e-07;
    static final double goldCut = 1.618034;
    static debugPrintout debug;
    
    SimpleCanceller canceller = null;

    boolean Debug = true;

    boolean Use_Derivatives = true;

    boolean Time_Check = false;

    private long Time_Limit = 50000L;

    int ITMAX_frprmin = 5000;

    private int ITMAX_brent = 100;

    static int M_STORE = 20;

    public int laststepcount = -1;

    double GRADIENT_LENGTH_LIMIT = 0.1;

    double[] coordinates;

    double[] var = null;

    double[] grad = null;

    BitSet funcFlags = null;

    FunctionOptimization funct = null; 

    /**
    * Get the function for this optimization
    */

    public FunctionOptimization getFunct() {
        return funct;
    }

    /**
    * empty constructor
    */

    public Optimization( ) {
    }
    
    public Optimization(FunctionOptimization f) {
        funcFlags = new BitSet(4);
        funct = f;
        var = funct.getVariablesScratch();
        grad = funct.getGradientsScratch();
        debug = funct.getDebug();
        // debug is a static field, so every new Optimization overwrites the debug output that all
        // instances share.
        if ( (debug != null) && debug.getWillPrint()) {
            debug.println("Optimization has been initialized");
        }
    }
    
    /**
     * Same as the one-argument constructor; the canceller is polled inside ISOpt and may be null.
     */
    public Optimization(FunctionOptimization f, SimpleCanceller _canceller) {
        funcFlags = new BitSet(4);
        funct = f;
        var = funct.getVariablesScratch();
        grad = funct.getGradientsScratch();
        debug = funct.getDebug();
        this.canceller = _canceller;
        if ( (debug != null) && debug.getWillPrint()) {
            debug.println("Optimization has been initialized");
        }
    }
    
    /**
     * coordinates is never assigned in this class, so it must be set by other code before findMin
     * is called; findMin returns that same array, minimised in place.
     */
    public double[] findMin(long timelimit) {
        double gtol = 1.0e-10;
        int hs[] = new int[1];
        hs[0] = 0;
        frprmin(coordinates, gtol, hs, timelimit);
        return coordinates;
    }

    public double GradOpt(int blocksize, double fTol, long timelimit) {
        int hs[] = new int[1];
        hs[0] = 0;
        return GradOpt(blocksize, fTol, hs, timelimit);
    }

    public double GradOpt(int blocksize, long timelimit) {
        double fTol = DEFAULT_FTOL;
        int hs[] = new int[1];
        hs[0] = 0;
        return GradOpt(blocksize, fTol, hs, timelimit);
    }
    
    public double GradOpt(long timelimit) {
        int blocksize = DEFAULT_OPT_METHOD;
        double fTol = DEFAULT_FTOL;
        int hs[] = new int[1];
        hs[0] = 0;
        return GradOpt(blocksize, fTol, hs, timelimit);
    }

    public double GradOpt(int blocksize) {
        long timelimit = 0;
        double fTol = DEFAULT_FTOL;
        int hs[] = new int[1];
        hs[0] = 0;
        return GradOpt(blocksize, fTol, hs, timelimit);
    }

    public double GradOpt(int blocksize, double fTol) {
        long timelimit = 0;
        int hs[] = new int[1];
        hs[0] = 0;
        return GradOpt(blocksize, fTol, hs, timelimit);
    }

    public double GradOpt() {
        long timelimit = 0;
        int blocksize = DEFAULT_OPT_METHOD;
        double fTol = DEFAULT_FTOL;
        int hs[] = new int[1];
        hs[0] = 0;
        return GradOpt(blocksize, fTol, hs, timelimit);
    }

    /**
    * Runs the optimization with ISOpt. On error the variables are restored
    * to their starting values and NaN is returned.
    */

    public double GradOpt(int blocksize, double fTol, int[] hits, long timelimit) {

        // The returned block size is discarded, so this call only has value for any side effect it
        // has inside the function object.
        funct.GetBlockSize();

        if (debug!=null && debug.getWillPrint()) {
            debug.println("Starting values of the variables");
        }
        if (debug!=null && debug.getWillPrint()) {
            debug.printVector(var);
        }

        // NO_SET_OPT_METHOD (-1) is mapped to DEFAULT_OPT_METHOD (48); after that blocksize is not
        // read again in this method.
        if (blocksize == NO_SET_OPT_METHOD) {
            blocksize = DEFAULT_OPT_METHOD;
        }

        // The snapshot has to be taken before ISOpt runs, because ISOpt changes var in place step
        // by step and this copy is the only record of the starting point.
        double[] varold = (double[]) var.clone();
        try {
            return ISOpt(fTol, hits, timelimit);
        } catch (Exception e) {
            if (CleanArgs.verboseLevel>0) {
                // Any exception thrown inside ISOpt is caught here; the variables are copied back
                // from varold and NaN is returned, so the caller must test the result with
                // Double.isNaN.
                CleanArgs.verbose("Error in ISOpt");
                CleanArgs.verbose(e.getMessage());
            }
            /* restores the starting configuration */
            for (int ii=0; ii<var.length; ii++) {
                var[ii]=varold[ii];
            }
            return Double.NaN;
        }
    }



    /** Conjugate gradient minimization.
    * Return value: minimal function value.
    */

    double frprmin(double[] p, double ftol, int ret[], long timelimit) {

        /** limit of the function improvement below which the direction is reset */

        double okFunc = 1.0e-10;

        // Polak-Ribiere conjugate gradient. The first direction is steepest descent (g = h = xi =
        // -gradient), and each later direction is g + gam*h.
        double fp = f(p);

        double lastimp = fp;

        int n = p.length;

        double[] g = new double[n];

        double[] h = new double[n];

        double[] lsResult = new double[2];

        double stepScale = 1.0;

        double[] xi = df(p);

        for (int j = 0; j < n; j++) {
            g[j] = -xi[j];
            xi[j] = h[j] = g[j];
        }

        for (int its = 0; its < ITMAX_frprmin; its++) {
            // This check only runs when Time_Check is true. Setting its to ITMAX_frprmin does not
            // stop the current pass; the loop ends when its++ makes the condition fail.
            if (Time_Check && (System.currentTimeMillis() - Time_Limit) > timelimit) {
                if (Debug) {
                    debug.println("Time limit reached in Optimization.");
                }
                its = ITMAX_frprmin;
            }

            ret[0] = its;

            double fmin;
            if (Use_Derivatives) {
                double maxStep = 0.1;
                // Scales the direction so its RMS component is at most maxStep. For example, with
                // RMS 0.5, stepScale 1 and maxStep 0.1, scale = 0.2.
                double scale = stepScale * Math.min(1.0, maxStep / (stepScale * Math.sqrt(dot(xi, xi) / n)));
                for (int j = 0; j < n; j++) {
                    xi[j] *= scale;
                }
                fmin = lineSearch(p, xi, lsResult);
                double newScale = scale * lsResult[0];
                for (int j = 0; j < n; j++) {
                    xi[j] *= lsResult[0];
                }
                // After the line-search factor has been applied, the actual move is again limited
                // to an RMS of maxStep per component.
                double limit = Math.min(1.0, maxStep / Math.sqrt(dot(xi, xi) / n));
                for (int j = 0; j < n; j++) {
                    p[j] += limit * xi[j];
                }
                stepScale = newScale * limit;
            } else {
                fmin = linmin(p, xi);
            }

            // restart with steepest descent on poor improvement or every 25th step
            boolean restart = (lastimp - fp <= okFunc) || (ret[0] + 1) % 25 == 0;
            lastimp = Math.min(lastimp, fp);
            fp = f(p);
            xi = df(p);

            double gg = 0.0;
            double dgg = 0.0;
            for (int j = 0; j < n; j++) {
                gg += g[j] * g[j];
                dgg += (xi[j] + g[j]) * xi[j];
            }
            // The convergence test uses the previous gradient g, before it is updated, so the
            // method returns one iteration after the gradient becomes small.
            if (Math.sqrt(gg / n) < ftol) {
                return fmin;
            }
            // gam = sum((new + old)*new)/sum(old^2) is the Polak-Ribiere factor written with g =
            // -old gradient; a restart forces gam to 0.
            double gam = dgg / gg;
            for (int j = 0; j < n; j++) {
                g[j] = -xi[j];
                if (restart) {
                    gam = 0.0;
                }
                xi[j] = h[j] = g[j] + gam * h[j];
            }
        }
        if (Debug) {
            debug.println(" Iteration limit reached in frprmn");
        }
        return fp;
    }

    /**
    * Iterative subspace optimization: stores the last gradients and displacements,
    * takes a Newton/RFO step in their subspace, falls back to GDIIS or a
    * gradient step, and limits the step length by a trust radius.
    *
    * @param ftol
    * @param ret
    * @param timelimit
    * @return the last function value
    */

    double ISOpt(double ftol, int ret[], long timelimit) {

        if ((Optimization.debug!=null) && Optimization.debug.getWillPrint()) {
            Optimization.debug.incLevel("empty");
        }
        debugPrintout debug = CleanArgs.getDebug();

        /** n is the number of the variables*/

        int n = var.length;

        /** number of stored gradients and displacements */

        final int m_int = 6;

        boolean useHDiag = true;

        final double sigma = 0.95;

        final double ls_coeff = 0.9;

        final double ls_int_min = 0.01;

        /** trust radius of the step */

        double ls = 0.1;

        /** reference configuration */

        double[] var0 = new double[n];

        /** displacement from the reference configuration */

        double[] lsVect = new double[n];

        /** the step */

        double[] step = new double[n];

        double[] sure_dir = new double[n];

        boolean dpr = true;

        boolean likeTopo = false;

        /** index of the stored vector to be overwritten */

        int changeIndex = 0;

        VectCopy(var, var0);

        BitSet vFlags = new BitSet(4);
        // Bit 3 is set on the shared VectorSet's flags; it is the same index as newVariables.
        vFlags.set(3);
        // The storage holds 2*m_int vectors: even slots are displacements and odd slots are
        // gradients, so slot 2k and slot 2k+1 form a pair.
        VectorSet srAll = new VectorSet(2 * m_int, n, vFlags);
        int[] gradIndices = new int[m_int];
        int[] vectIndices = new int[m_int];
        for (int ii = 0; ii < m_int; ii++) {
            vectIndices[ii] = 2 * ii;
            gradIndices[ii] = 2 * ii + 1;
        }
        VectorSubSet srGrad = new VectorSubSet(srAll, 0, gradIndices);
        VectorSubSet srVect = new VectorSubSet(srAll, 0, vectIndices);

        // Bits 0, 1 and 3 request a value, a gradient and a note that the variables have changed.
        // These flags are never cleared, so every later call asks for all three.
        funcFlags.set(FunctionOptimization.newVariables);
        funcFlags.set(FunctionOptimization.getValue);
        funcFlags.set(FunctionOptimization.getGradient);
        double f = funct.GetFunction(funcFlags);

        /** lowest energy so far */

        double fMin = 0.0;

        /** Energy for the previous step */

        double fp = 0.0;

        // The top of the shared workspace is recorded here so that it can be rewound at the end of
        // each iteration; anything allocated from workingSpace during an iteration is invalid in
        // the next one.
        int wLenLast = workingSpace.wEnd;

        /// main ISOpt LOOP

        for (int its = 0; its < ITMAX_frprmin; its++) {
            
            this.laststepcount = its;

            f = funct.GetFunction(funcFlags);

            if ((debug!=null)) {
                debug.println("Energy: "+f);
                debug.println("Gradient=");
                debug.printVector(grad);
            }
           
            if (its==0) {
                fMin=f;
            }

            /*******************************************************************
             * stationary if the average gradient component is less than 1E-7
             ******************************************************************/

            double tempb = Math.sqrt(VDot(n, grad, 0, grad, 0) / n);
            // This exits on an RMS gradient below 1e-7 no matter what ftol is, before any step is
            // stored.
            if (tempb < 1.0E-07) {
                if ((Optimization.debug!=null) && Optimization.debug.getWillPrint()) {
                    Optimization.debug.decLevel("Iteration: " + its + "Final energy: " + f);
                }
                return f;
            }

            /*******************************************************************
             * Insert gradient to gradient neighbourhood data structure "srGrad"
             ******************************************************************/
            if (dpr) {
                srGrad.InsertVector(grad, 0);
            } else {
                // When the last step was limited, the pair with the smallest coefficient is
                // replaced instead of pushing a new one, and the replaced index is swapped to
                // position 0 so that vInd[0] always refers to the newest entry.
                srGrad.ChangeVector(changeIndex, grad, 0);

                int ti = srGrad.vInd[changeIndex];
                srGrad.vInd[changeIndex] = srGrad.vInd[0];
                srGrad.vInd[0] = ti;
            }
            
            // when the storage is full, shift the reference configuration to the current one

            if ((srGrad.nVec == m_int) && (srGrad.vInd[0] == 1)) {
                VectSubstract(var0, var, var0);
                for (int ii = 0; ii < srVect.nVec; ii++) {
                    srVect.vSetVectAdd(ii, var0);
                }
                VectCopy(var, var0);
            }

            /*******************************************************************
             * Compute displacement vector
            ******************************************************************/
            VectSubstract(var, var0, lsVect);

            /*******************************************************************
             * Insert displacement into a neighbourhood data structure "srVect".
            ******************************************************************/
            if (dpr) {
                srVect.InsertVector(lsVect, 0);
            } else {
                srVect.ChangeVector(changeIndex, lsVect, 0);

                int Lim = srVect.vInd[changeIndex];
                srVect.vInd[changeIndex] = srVect.vInd[0];
                srVect.vInd[0] = Lim;
            }

            double ratio = 0.0;

            if (its > 0) {

                /*******************************************************************
                 * ratio of the actual and the predicted energy change
                ******************************************************************/

                VectAdd(n,
                srGrad.vSet.vSet[srGrad.vInd[0]],srGrad.vSet.vShft[srGrad.vInd[0]],
                srGrad.vSet.vSet[srGrad.vInd[1]],srGrad.vSet.vShft[srGrad.vInd[1]],
                sure_dir, 0);

                VectScale(n, sure_dir, 0, 0.5, sure_dir, 0);
        
                VectSubstract(n,
                srVect.vSet.vSet[srVect.vInd[0]],srVect.vSet.vShft[srVect.vInd[0]],
                srVect.vSet.vSet[srVect.vInd[1]],srVect.vSet.vShft[srVect.vInd[1]],
                step, 0);

                double ochift2 = Math.sqrt(VDot(n, step, 0, step, 0));
                double dcoeff = VDot(n, sure_dir, 0, step, 0);

                double dEn = f - fp;

                ratio = 1.0;
                // Below a predicted change of 1e-7 the ratio is left at 1.0, which avoids dividing
                // by nearly zero.
                if (Math.abs(dcoeff) > 1.0E-07) {
                    ratio = dEn / dcoeff;

                }

                likeTopo = ratio > 0.3;

                // Trust-radius update. A poor ratio (< 0.3) or a rise in energy shrinks ls by the
                // golden factor. A ratio above about 0.707 grows it by 1.1, or by 1.618 when the
                // ratio is within 10% of 1. The radius is then capped at three times the last step
                // and kept at 0.001 or more.
                if (!(ratio < 0.3) && !(dEn > 0.0)) {
                    if (ratio > (Math.sqrt(2.0) / 2.0)) {
                        if (ratio > 0.9 && ratio < 1.1) {
                            ls *= goldCut;
                        } else {
                            ls *= 1.1;
                        }
                    }
                } else {
                    ls /= goldCut;
                }

                if (dpr) {
                    ls = Math.min(3.0 * ochift2, ls);
                }

                ls = Math.max(ls, 0.001);

            }

            /*******************************************************************
             * Compute the Hessian and its decomposition
            ******************************************************************/
            double dist = -1.0;
            double dCurvature = 0.0;
            int nRank = 0;
            boolean isNewton = true;

            if (likeTopo) {

                SubSpace smVect = new SubSpace(srVect);

                VectorSet smV = new VectorSet(smVect.vSet.nVec, smVect.vSet.vLen, smVect.vSet.vMtr);

                for (int ii = 0; ii < smV.nVec; ii++) {
                    // Odd positions get copies of the preceding even entries, pairing the
                    // displacement components with gradient slots so that hss projects gradients
                    // onto the displacement subspace.
                    for (int ij = 1; ij < smV.vLen; ij += 2) {
                        smV.vSet[ii][smV.vShft[ii] + ij] = smVect.vSet.vSet[ii][smVect.vSet.vShft[ii] + ij - 1];
                    }
                }

                SubSpace hss = new SubSpace(srGrad, smV);

                Matrix hVect2 = MDot(hss.vSet, smVect.vSet);

                // The subspace Hessian is diagonalized with a 1e-7 threshold; nRank counts the
                // eigen-directions that were kept, and eigenvalue (0,0) is used as the curvature.
                hVect2.Diagonalize(1.0E-07, sigma);

                nRank = hVect2.nRank;

                if (hVect2.nRank > 0) {

                    dCurvature = hVect2.aEVa.getElement(0,0);

                    isNewton = hVect2.aREV == hVect2.aLEV;

                    /*****
                     * Compute new grads and steps
                    ******/

                    double NormB[] = smVect.Components(grad);
                    // The last flag requests a shifted (RFO or trust) step when the lowest
                    // curvature is below 0.001.
                    double StepIterator[] = NR_RFO_TRM_Step(hVect2, NormB, null, 0.0, useHDiag, 0.0, 0.0, (dCurvature < 0.001) &&
                    (hVect2.nRank > 0));
                    double TrStepVEct[] = smVect.LinComb(NormB, 0, lsVect, 0);

                    dist = Math.sqrt(VDot(n, TrStepVEct, 0, TrStepVEct, 0) / n) / tempb;

                    // The step counts as direct (a new pair is stored) only when it is short
                    // enough relative to the gradient, the curvature is positive, and either the
                    // energy reached a new minimum or the step is very small.
                    dpr = ((dist <= ls_coeff) && (dCurvature > 0.0)) && ((f <= fMin) || (dist <= ls_int_min));

                    fMin = Math.min(f, fMin);

                    lsVect = smVect.LinComb(StepIterator, 0, TrStepVEct, 0);

                    double sr_length[] = VectCompress(smVect.vSSet.nVec, smVect.vSSet.vInd, null, 0,
                            VLinComb(StepIterator, smVect.vSet), 0);

                    // Adding 1 and then subtracting 1 changes a value only through floating-point
                    // rounding, and leaves sr_length[0] unchanged when its size is moderate.
                    sr_length[0] += 1.0;
                    sr_length[0] -= 1.0;

                    VectCopy(n, lsVect, 0, step, 0);

                    double tVect = Math.sqrt(VDot(n, step, 0, step, 0));
                    // limit the step length
                    if (tVect > ls) {
                        VectScale(n, step, 0, ls / tVect, step, 0);
                        dpr = false;
                    }

                    if (dpr) {
                        lsVect = hss.LinComb(StepIterator, 0, lsVect, 0);
                    } else {
                        // the stored vector with the smallest coefficient will be overwritten
                        changeIndex = VectMinIndex(sr_length.length, sr_length, 0, false);
                    }

                } else {
                    dpr = true;
                    likeTopo = false;
                    VectClear(n, step, 0);
                    VectClear(n, lsVect, 0);
                }

            // NO Hessian

            } else {
                dpr = true;
                VectClear(n, step, 0);
                VectClear(n, lsVect, 0);
            }

       /***********************************************************************
        *   Perform GDIIS  in ls-gradient space
       ***********************************************************************/

            boolean dont_look = (Math.abs(1.0 - ratio) < 0.1) && dpr && likeTopo && (nRank > 1) && (dist > ls_int_min);

            if (dont_look) {
                dpr = false;
                SubSpace smGrad = new SubSpace(srGrad);

                double b[] = smGrad.Components(grad);
                sure_dir = smGrad.LinComb(b, 0, sure_dir, 0);

                double l[] = VectCompress(smGrad.vSSet.nVec, smGrad.vSSet.vInd, null, 0, VLinComb(b, smGrad.vSet), 0);

                // Subtracting 1 from the first coefficient and then negating all of them gives the
                // GDIIS weights, which are printed below.
                l[0] -= 1.0;

                VectScale(l.length, l, 0, -1.0, l, 0);

                // Output GDIIS coeff's l
                if (Optimization.debug!=null) {
                    VectPrint("GDIIS coefficients", l.length, l, 0, Optimization.debug);
                }

                VectorSet smV = new VectorSet(smGrad.vSet.nVec, smGrad.vSet.vLen, smGrad.vSet.vMtr);

                for (int ij = 0; ij < smV.nVec; ij++) {
                    for (int ii = 1; ii < smV.vLen; ii += 2) {
                        smV.vSet[ij][smV.vShft[ij] + ii - 1] = -smGrad.vSet.vSet[ij][smGrad.vSet.vShft[ij] + ii];
                    }
                }

                lsVect = new SubSpace(srVect, smV).LinComb(b, 0, lsVect, 0);

                if (!dpr) {
                    VectSubstract(n, grad, 0, sure_dir, 0, sure_dir, 0);
                    VectScale(n, sure_dir, 0, -1.0, sure_dir, 0);
                    VDot(n, sure_dir, 0, sure_dir, 0);
                }

            } // End DIIS branch

            if (dpr) {

                /*******************************************************************/
                /****** Perform non-DIIS normal move                                   */
                /*******************************************************************/

                VectAdd(n, grad, 0, lsVect, 0, lsVect, 0);

                if (likeTopo) {

                    double dGradx = Math.sqrt(VDot(n, lsVect, 0, lsVect, 0));

                    SubSpace smGrad = new SubSpace(srGrad);

                    sure_dir = smGrad.LinComb(smGrad.Components(lsVect), 0, sure_dir, 0);

                    VectCopy(n, sure_dir, 0);

                    VectSubstract(n, lsVect, 0, sure_dir, 0, sure_dir, 0);

                    VDot(n, sure_dir, 0, sure_dir, 0);

                    VectNormalize(n, sure_dir, 0, sure_dir, 0);

                    double EPODCHK = 0.0;

                    if (dGradx > 1.0E-07) {
                        EPODCHK = -VDot(n, lsVect, 0, sure_dir, 0) / dGradx;
                    }

                    double tempDP;
                    if (Math.abs(EPODCHK) > 1.0E-07) {
                        tempDP = (dGradx * EPODCHK);
                    } else {
                        tempDP = 0.0;
                    }

                    VectScale(n, sure_dir, 0, tempDP, sure_dir, 0);

                } else {
                    VectScale(n, lsVect, 0, -1.0, sure_dir, 0);
                }

                VectAdd(n, step, 0, sure_dir, 0, step, 0);

                double euclnorm = Math.sqrt(VDot(n, step, 0, step, 0));

                // limit the step length to the trust radius
                if (euclnorm > ls) {
                    double scale = ls / euclnorm;
                    VectScale(n, step, 0, scale, step, 0);
                    // The loop gives up only after 50 iterations, and only when the trust radius
                    // has reduced the step to below 1e-10 of its length.
                    if (scale < 1.0E-10 && its > 50) {
                        if ((Optimization.debug!=null) && Optimization.debug.getWillPrint()) {
                            Optimization.debug.decLevel("Step limit exceeded in ISOpt");
                        }
                        return f;
                    }
                }

            }
            // EndOfDirectStep

            double Dlength = Math.sqrt(VDot(n, step, 0, step, 0) / n);

            // Display info

            if ((its % 100) == 0) {
                if (CleanArgs.doVerbose()) {
                    double Dgrad = Math.sqrt(VDot(n, grad, 0, grad, 0) / n);
                    CleanArgs.verbose(" Opt: " + (its) +
                            " " + nRank +
                            " " + TextUtils.formatNumber(dCurvature) +
                            " " + TextUtils.formatNumber(dist) +
                            " " + debugPrintout.formatNumber(10, 6, Dgrad) +
                            " " + debugPrintout.formatNumber(10, 6, Dlength) +
                            " " + debugPrintout.formatNumber(11, 7, f) +
                            " " + dpr +
                            " " + isNewton +
                            " " + dont_look);
                }
                if (canceller!=null && canceller.isCancelled()) {
                    if (CleanArgs.doVerbose()) {
                        double Dgrad = Math.sqrt(VDot(n, grad, 0, grad, 0) / n);
                        CleanArgs.verbose(" Opt: " + (its) +
                                " " + nRank +
                                " " + TextUtils.formatNumber(dCurvature) +
                                " " + TextUtils.formatNumber(dist) +
                                " " + debugPrintout.formatNumber(10, 6, Dgrad) +
                                " " + debugPrintout.formatNumber(10, 6, Dlength) +
                                " " + debugPrintout.formatNumber(11, 7, f) +
                                " " + dpr +
                                " " + isNewton +
                                " " + dont_look);
                        CleanArgs.verbose("Optimization cancelled.");
                    }                    
                    return f;                    
                }
            }
            if (Optimization.debug!=null && Optimization.debug.getWillPrint() ) {
                    double Dgrad1 = Math.sqrt(VDot(n, grad, 0, grad, 0) / n);
                    String debugLine = (" Opt: " + (its) +
                            " " + nRank +
                            " " + TextUtils.formatNumber(dCurvature) +
                            " " + TextUtils.formatNumber(dist) +
                            " " + debugPrintout.formatNumber(10, 6, Dgrad1) +
                            " " + debugPrintout.formatNumber(10, 6, Dlength) +
                            " " + debugPrintout.formatNumber(11, 7, f) +
                            " " + dpr +
                            " " + isNewton +
                            " " + dont_look);
                    Optimization.debug.println(debugLine);
                    System.err.println(debugLine);
            }

            // converged if both the gradient and the step are small
            if (tempb < ftol && Dlength < ftol && ((likeTopo && dpr) || dont_look)) {

                if (CleanArgs.doVerbose()) {
                    double Dgrad = Math.sqrt(VDot(n, grad, 0, grad, 0) / n);

                    CleanArgs.verbose(" Opt: " + (its) +
                        " " + nRank +
                        " " + TextUtils.formatNumber(dCurvature) +
                        " " + TextUtils.formatNumber(dist) +
                        " " + debugPrintout.formatNumber(10, 6, Dgrad) +
                        " " + debugPrintout.formatNumber(10, 6, Dlength) +
                        " " + debugPrintout.formatNumber(11, 7, f) +
                        " " + dpr +
                        " " + isNewton +
                        " " + dont_look);
                }

                return f;
            }

            if (debug != null) {
                debug.println("Var-var0=");
                debug.printVector(V.minus(var, var0));
            }

            // Changing variables
            VectAdd(n, var, 0, step, 0, var, 0);

            if (debug != null) {
                debug.println("Var-var0=");
                debug.printVector(V.minus(var, var0));
                debug.println("step=");
                debug.printVector(step);
            }

            fp = f;

            // Frees every workspace slice taken during this iteration; vectors held across
            // iterations must not come from workingSpace.
            workingSpace.wEnd = wLenLast;

            if (canceller != null && canceller.isCancelled()) {
                break;
            }

        }
        /**** END OF MAIN LOOP  ***/

        if ((Optimization.debug!=null) && Optimization.debug.getWillPrint()) {
            Optimization.debug.decLevel("Iteration limit reached in ISOpt");
        }
        return f;

    }

}
