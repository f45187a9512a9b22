/*
 * Minimizes a user function supplied through FunctionOptimization. GradOpt runs ISOpt, which keeps
 * the last six gradients and displacements in one shared VectorSet, fits a model Hessian in their
 * span and steps within a trust radius. frprmin and CGMin are conjugate-gradient loops built on
 * bracket-and-Brent line searches. Vectors are flat double arrays addressed by offset and length.
 * Matrix holds full, packed triangular or diagonal data marked by type bits, and both draw storage
 * from the workingSpace pool, which the loops rewind each iteration. RICTStep moves atoms toward
 * target internal coordinates through a B-matrix pseudo-inverse.
 */
package beldetia.marvin.modules;
import beldetia.marvin.modelling.util.U;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.TextUtils;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.util.SimpleCanceller;

import java.util.BitSet;

/**
 * Each instance binds one FunctionOptimization, and its optimizers work on the arrays that
 * function returned, so ISOpt moves the function's own variables and reads the gradient it writes.
 * The static vector and matrix helpers need no instance and are shared by the nested Matrix,
 * VectorSet, SubSpace and RICTStep types.
 */
public class Optimization {
    
    
    /**  This is a static workingspace object for any kind of (double) vector or matrix 
     *   which can be allocated once to be reused later for all vectors or matices.
     *   Do not use this for vector or matrices you don't want to alter
    */

    public static class workingSpace {

        /**
         * Shared pool for every workingSpace, Matrix and VectorSet in the program. It is created
         * only by a constructor call with a negative length; until then every allocation falls
         * back to a private array.
         */
        public static double w[] = null;        /** memory space for vectors/matrices */

        /**
         * Capacity of the pool in doubles, equal to w.length after a negative-length construction.
         */
        public static int wLen = 0;             /** length of w */

        /**
         * Offset of the first free double in the pool. Allocations advance it. ISOpt and RICTStep
         * save it before their loops and write the saved value back in each iteration, which
         * releases everything allocated in between for reuse.
         */
        public static int wEnd = 0;             /** current end of workspace ie. the followin free memory */

        /**
         * Array that holds this allocation: either the pool itself or a private array of exactly
         * the requested length.
         */
        public double[] wVec = null;

        /**
         * Offset of this allocation inside wVec: the old wEnd for pool allocations, 0 for private
         * arrays, and -1 when the call only created the pool.
         */
        public int wPtr = -1;

        /**
        * constructor.
        */

        public workingSpace(int len) {
            // A negative len creates the pool of -len doubles instead of an allocation; for
            // example new workingSpace(-1000) gives a 1000-double pool with wEnd 0. wVec then
            // stays null, so such an object is not itself a usable vector.
            if (len < 0) {                       // It means this is statical workingspace
                // check for re-allocation
                if (w == null) {
                    w = new double[-len];
                    wLen = -len;
                    wEnd = 0;
                } else {
                    // A second negative-length call replaces the pool and rewinds wEnd. Regions
                    // handed out earlier stay in the old array and are no longer part of w.
                    System.err.println("Reallocation is not allowed in workingSpace yet, doing reset.");
                    w = new double[-len];
                    wLen = -len;
                    wEnd = 0;
                }
            } 
    
            else if ((w == null) || ((wEnd + len) > wLen)) {
                // No pool, or not enough left: with wLen 100 and wEnd 90, a request for 20 needs
                // 110, so it gets its own zeroed Java array at offset 0 and wEnd is left alone.
                wVec = new double[len];
                wPtr = 0;
            } else {
                // Pool allocation: the region from wEnd to wEnd+len is reserved by moving wEnd
                // forward. A len of 0 returns the current wEnd and reserves nothing.
                wPtr = wEnd;
                wVec = w;
                wEnd += len;
                // Cleared because rewinding wEnd leaves earlier data in the pool, whereas a fresh
                // Java array is already zero.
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

        /**
         * Called by FuncAtScaledStep with a step length and a direction array. mnBracket, Brent
         * and dBrent treat the result as the function value at that step along the direction.
         */
        public double GetXFunction(double i, double[] var);

        /**
         * Called by GradAtScaledStep with the same arguments. dBrent treats the result as the
         * derivative along the direction and uses its sign to choose which side of the bracket to
         * search.
         */
        public double GetDFunction(double i, double[] var);

    }

    /**
     * Option codes. -1 means no method was chosen, and GradOpt maps it to DEFAULT_OPT_METHOD. The
     * others are distinct powers of two, so they can be combined with bitwise or.
     */
    static final int NO_SET_OPT_METHOD = -1;
    static final int DO_IS_OPT = 1;
    static final int DIAG_HESSIAN = 2;
    static final int IS_BDIAG_H = 4;
    static final int DO_RFO = 8;
    static final int DO_ELS = 16;
    static final int DO_CG = 32;
    /**
     * 48 is DO_ELS | DO_CG (16 + 32); NEW_OPT_TO_USE equals DO_IS_OPT.
     */
    public static final int OLD_OPT_TO_USE = 48;
    public static final int NEW_OPT_TO_USE = 1;
    static final int DEFAULT_OPT_METHOD = 48;

    static int OPT_TO_USE = 48;
    /** Default tolerance of the optimization. */
    static double DEFAULT_FTOL = .001;
    static final double zeroLimit = 1e-07;
    /**
     * Golden ratio used by ISOpt to grow or shrink its trust radius. Dividing by 1.618034 is the
     * same as multiplying by about 0.618, so one shrink and one growth cancel.
     */
    static final double goldCut = 1.618034;
    /**
     * Static, so it is shared by every Optimization instance and replaced by each constructor
     * call. The line searches and ISOpt print through the debug output of whichever function was
     * passed to the most recent constructor.
     */
    static debugPrintout debug;
    
    /**
     * Optional cancellation source. ISOpt polls it every 100th iteration and at the end of each
     * iteration; CGMin polls it at the end of each iteration. Both then stop and return the
     * current value.
     */
    SimpleCanceller canceller = null;

    /**
     * Guards the debug prints of frprmin, CGMin, brent, Brent and dbrent, which print through the
     * static debug field.
     */
    boolean Debug = true;

    /**
     * Selects the scaled derivative line search in frprmin and CGMin. When false, frprmin uses
     * linmin instead, and CGMin makes no move in the iteration.
     */
    boolean Use_Derivatives = true;

    /**
     * When false, frprmin and CGMin do not check their wall-clock limits.
     */
    boolean Time_Check = false;

    /**
     * Offset in milliseconds: frprmin and CGMin stop once currentTimeMillis() - Time_Limit exceeds
     * the caller's timelimit argument.
     */
    private long Time_Limit = 50000L;

    /**
     * Iteration cap shared by frprmin, ISOpt and CGMin.
     */
    int ITMAX_frprmin = 5000;

    /**
     * Iteration cap for brent, Brent, dbrent and dBrent.
     */
    private int ITMAX_brent = 100;

    static int M_STORE = 20;

    /**
     * Index of the ISOpt iteration in progress, or -1 before ISOpt has run. After ISOpt returns it
     * stays at the last iteration.
     */
    public int laststepcount = -1;

    double GRADIENT_LENGTH_LIMIT = 0.1;

    /**
     * Starting point for findMin, which minimizes it in place through frprmin and returns the same
     * array.
     */
    double[] coordinates;

    /**
     * The function's variable array. ISOpt adds each step to it in place, and GradOpt restores it
     * element by element on failure.
     */
    double[] var = null;

    /**
     * The function's gradient array, read by ISOpt and CGMin after each GetFunction call.
     */
    double[] grad = null;

    /**
     * Request bits passed to GetFunction, indexed by the FunctionOptimization constants. ISOpt and
     * CGMin set newVariables, getValue and getGradient, and nothing in this class clears them, so
     * they persist between calls.
     */
    BitSet funcFlags = null;

    /**
     * Function being optimized. Only the constructors that take a function set it, so the empty
     * constructor leaves it null.
     */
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
    
    /**
     * Binds f. var and grad hold the arrays f returns, not copies, so ISOpt's in-place steps on
     * var are what f evaluates next and f's gradient output is what ISOpt reads. The bit set is
     * sized for the four request bits 0 to 3.
     */
    public Optimization(FunctionOptimization f) {
        funcFlags = new BitSet(4);
        funct = f;
        var = funct.getVariablesScratch();
        grad = funct.getGradientsScratch();
        // Overwrites the static debug field shared with all other instances.
        debug = funct.getDebug();
        if ( (debug != null) && debug.getWillPrint()) {
            debug.println("Optimization has been initialized");
        }
    }
    
    /**
     * Same binding as the one-argument constructor, plus the canceller that ISOpt and CGMin poll.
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
     * Minimizes coordinates with frprmin using a gradient tolerance of 1e-10. The iteration count
     * written into hs is not returned.
     */
    public double[] findMin(long timelimit) {
        double gtol = 1.0e-10;
        int hs[] = new int[1];
        hs[0] = 0;
        frprmin(coordinates, gtol, hs, timelimit);
        return coordinates;
    }

    /**
     * Convenience overloads. Each one creates a one-element iteration counter and fills in
     * defaults for the omitted arguments: method DEFAULT_OPT_METHOD, tolerance DEFAULT_FTOL =
     * 0.001, time limit 0.
     */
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

        funct.GetBlockSize();

        if (debug!=null && debug.getWillPrint()) {
            debug.println("Starting values of the variables");
        }
        if (debug!=null && debug.getWillPrint()) {
            debug.printVector(var);
        }

        // -1 (NO_SET_OPT_METHOD) is replaced by DEFAULT_OPT_METHOD, which is 48.
        if (blocksize == NO_SET_OPT_METHOD) {
            blocksize = DEFAULT_OPT_METHOD;
        }

        // Snapshot of the start point, taken before ISOpt moves var, so that a failure can put the
        // variables back.
        double[] varold = (double[]) var.clone();
        try {
            // ISOpt returns the last function value; hits and timelimit are passed through
            // unchanged.
            return ISOpt(fTol, hits, timelimit);
        } catch (Exception e) {
            // Failure is reported only at a positive verbose level, and the exception is not
            // rethrown.
            if (CleanArgs.verboseLevel>0) {
                CleanArgs.verbose("Error in ISOpt");
                CleanArgs.verbose(e.getMessage());
            }
            /* restores the starting configuration */
            for (int ii=0; ii<var.length; ii++) {
                // Copied back element by element rather than replacing var, because var is the
                // same array object the function holds. Assigning a new array would leave the
                // function with the failed values.
                var[ii]=varold[ii];
            }
            // NaN tells the caller that the optimization failed and the variables are back at
            // their starting values.
            return Double.NaN;
        }
    }



    /** Conjugate gradient minimization.
    * Return value: minimal function value.
    */

    double frprmin(double[] p, double ftol, int ret[], long timelimit) {

        /** limit of the function improvement below which the direction is reset */

        double okFunc = 1.0e-10;

        // fp holds the value at the current point p and is refreshed after every move.
        double fp = f(p);

        // Best value seen before the current point; the restart test compares it with fp.
        double lastimp = fp;

        int n = p.length;

        // g keeps the negative gradient of the previous point and h the previous search direction.
        // Both are needed to form the next conjugate direction.
        double[] g = new double[n];

        double[] h = new double[n];

        // Filled by lineSearch: [0] is the multiplier of xi at the line minimum, [1] the relative
        // tolerance handed to dbrent.
        double[] lsResult = new double[2];

        // Step length carried from one iteration to the next, so each trial step starts from the
        // size that worked last time.
        double stepScale = 1.0;

        double[] xi = df(p);

        // The first direction is steepest descent: g, h and xi all become the negative gradient.
        for (int j = 0; j < n; j++) {
            g[j] = -xi[j];
            xi[j] = h[j] = g[j];
        }

        for (int its = 0; its < ITMAX_frprmin; its++) {
            // On timeout, its is set to the cap. The rest of this iteration still runs, and then
            // the loop ends.
            if (Time_Check && (System.currentTimeMillis() - Time_Limit) > timelimit) {
                if (Debug) {
                    debug.println("Time limit reached in Optimization.");
                }
                its = ITMAX_frprmin;
            }

            // Reports the iteration index to the caller through the one-element array.
            ret[0] = its;

            double fmin;
            if (Use_Derivatives) {
                double maxStep = 0.1;
                // Scales xi so that its RMS component becomes min(stepScale·RMS, maxStep).
                // Example: stepScale 1, n 4 and all components 2 give RMS 2 and scale 0.05, so
                // every component becomes 0.1.
                double scale = stepScale * Math.min(1.0, maxStep / (stepScale * Math.sqrt(dot(xi, xi) / n)));
                for (int j = 0; j < n; j++) {
                    xi[j] *= scale;
                }
                // Searches p + x·xi for x inside the bracket built from 0, 1 and 2.618034. p
                // itself is not moved here.
                fmin = lineSearch(p, xi, lsResult);
                // newScale records the total multiplier applied to the raw gradient direction, so
                // the next iteration can start from it.
                double newScale = scale * lsResult[0];
                for (int j = 0; j < n; j++) {
                    xi[j] *= lsResult[0];
                }
                // Second cap: the accepted move is limited again to an RMS component of 0.1 before
                // p is updated.
                double limit = Math.min(1.0, maxStep / Math.sqrt(dot(xi, xi) / n));
                for (int j = 0; j < n; j++) {
                    p[j] += limit * xi[j];
                }
                // Multiplier actually used. Example: scale 0.05 and a line minimum at 0.8 give
                // components of 0.08, no second cap applies, and stepScale becomes 0.04.
                stepScale = newScale * limit;
            } else {
                // Without derivatives, linmin both finds the line minimum and moves p and xi.
                fmin = linmin(p, xi);
            }

            // restart with steepest descent on poor improvement or every 25th step
            boolean restart = (lastimp - fp <= okFunc) || (ret[0] + 1) % 25 == 0;
            // lastimp is lowered only after the restart test has used it. On the first pass
            // lastimp equals fp, so that test (0 <= 1e-10) forces a steepest-descent restart; it
            // is also forced when its is 24, 49, 74 and so on.
            lastimp = Math.min(lastimp, fp);
            fp = f(p);
            // New gradient at the moved point. xi holds it until it is replaced by the next
            // direction.
            xi = df(p);

            double gg = 0.0;
            double dgg = 0.0;
            // gg is the squared length of the previous gradient (g holds -old gradient). dgg =
            // (new - old gradient)·new gradient, the Polak-Ribière numerator.
            for (int j = 0; j < n; j++) {
                gg += g[j] * g[j];
                dgg += (xi[j] + g[j]) * xi[j];
            }
            // Convergence is judged on the RMS of the previous gradient; fmin, the last
            // line-search value, is returned.
            if (Math.sqrt(gg / n) < ftol) {
                return fmin;
            }
            // Polak-Ribière factor. It is set to 0 on restart, so the new direction is plain
            // steepest descent.
            double gam = dgg / gg;
            for (int j = 0; j < n; j++) {
                g[j] = -xi[j];
                if (restart) {
                    gam = 0.0;
                }
                // Next direction h = -grad + gam·h_old, stored in both h and xi.
                xi[j] = h[j] = g[j] + gam * h[j];
            }
        }
        if (Debug) {
            debug.println(" Iteration limit reached in frprmn");
        }
        // Reached after ITMAX_frprmin iterations; returns the value at the final point.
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

        // The debug level opened here is closed with decLevel on the stationary, step-limit and
        // iteration-limit exits.
        if ((Optimization.debug!=null) && Optimization.debug.getWillPrint()) {
            Optimization.debug.incLevel("empty");
        }
        // This local debug shadows the static field. It comes from CleanArgs and prints the
        // energy, gradient and variable changes of each iteration, while the Optimization.debug
        // calls print the summary lines.
        debugPrintout debug = CleanArgs.getDebug();

        /** n is the number of the variables*/

        int n = var.length;

        /** number of stored gradients and displacements */

        final int m_int = 6;

        // Passed as FIND_MIN to NR_RFO_TRM_Step, which then divides by the absolute values of the
        // model eigenvalues, so negative-curvature directions are also stepped downhill.
        boolean useHDiag = true;

        // extEpsilon for Diagonalize. If any left/right vector pair overlaps by no more than 0.95
        // in magnitude, the model Hessian is symmetrized and diagonalized again.
        final double sigma = 0.95;

        // The subspace step keeps dpr only when the RMS of the projected gradient is at most 0.9
        // times the RMS of the full gradient.
        final double ls_coeff = 0.9;

        // Below this fraction the subspace gradient counts as negligible: dpr is kept even without
        // a new energy minimum, and GDIIS is not run.
        final double ls_int_min = 0.01;

        /** trust radius of the step */

        double ls = 0.1;

        /** reference configuration */

        double[] var0 = new double[n];

        /** displacement from the reference configuration */

        double[] lsVect = new double[n];

        /** the step */

        double[] step = new double[n];

        // Scratch vector. It first holds the mean of the two latest gradients, and later the
        // correction added to the model step.
        double[] sure_dir = new double[n];

        // Storage mode for the next gradient/displacement pair. True pushes them in front of the
        // stored history; false overwrites slot changeIndex and moves it to the front.
        boolean dpr = true;

        // True when the last step's energy change matched the linear prediction with a ratio above
        // 0.3; it enables the subspace Hessian model.
        boolean likeTopo = false;

        /** index of the stored vector to be overwritten */

        int changeIndex = 0;

        // var0 starts as the initial point; stored displacements are measured from it.
        VectCopy(var, var0);

        // Bit 3 is VOVR_M, so srAll keeps the Gram (overlap) matrix of all 12 stored vectors
        // current. SubSpace later uses that matrix as its metric.
        BitSet vFlags = new BitSet(4);
        vFlags.set(3);
        // 2·m_int slots in one block. Even slots hold displacements and odd slots gradients, so
        // each displacement sits next to its gradient.
        VectorSet srAll = new VectorSet(2 * m_int, n, vFlags);
        int[] gradIndices = new int[m_int];
        int[] vectIndices = new int[m_int];
        // Index maps for the two views: gradients use slots 1, 3, ..., 11 and displacements use
        // slots 0, 2, ..., 10.
        for (int ii = 0; ii < m_int; ii++) {
            vectIndices[ii] = 2 * ii;
            gradIndices[ii] = 2 * ii + 1;
        }
        // Both subsets start empty (nVec 0) and always receive the same insert or change
        // operations. Position i in srGrad and srVect therefore refers to slots 2k+1 and 2k of the
        // same iteration.
        VectorSubSet srGrad = new VectorSubSet(srAll, 0, gradIndices);
        VectorSubSet srVect = new VectorSubSet(srAll, 0, vectIndices);

        // Requests value and gradient for new variables; the bits stay set for every later call in
        // the loop.
        funcFlags.set(FunctionOptimization.newVariables);
        funcFlags.set(FunctionOptimization.getValue);
        funcFlags.set(FunctionOptimization.getGradient);
        // Initial evaluation; the loop evaluates again at its start.
        double f = funct.GetFunction(funcFlags);

        /** lowest energy so far */

        double fMin = 0.0;

        /** Energy for the previous step */

        double fp = 0.0;

        // Pool mark, restored at the end of every iteration so that the SubSpace and Matrix
        // temporaries of one iteration reuse the same pool region instead of exhausting it.
        int wLenLast = workingSpace.wEnd;

        /// main ISOpt LOOP

        for (int its = 0; its < ITMAX_frprmin; its++) {
            
            this.laststepcount = its;

            // Evaluates at the current var; grad is refreshed as a side effect and read below.
            f = funct.GetFunction(funcFlags);

            if ((debug!=null)) {
                debug.println("Energy: "+f);
                debug.println("Gradient=");
                debug.printVector(grad);
            }
           
            if (its==0) {
                // fMin starts at the first energy. Later it tracks the lowest energy seen whenever
                // the subspace model runs.
                fMin=f;
            }

            /*******************************************************************
             * stationary if the average gradient component is less than 1E-7
             ******************************************************************/

            double tempb = Math.sqrt(VDot(n, grad, 0, grad, 0) / n);
            // Stationary test on the RMS gradient. Example: n = 3 and grad (1e-7, 0, 0) give
            // sqrt(1e-14/3) ≈ 5.8e-8, so ISOpt returns without moving.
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
                // Push to the front. While fewer than six are stored, the next free slot is used;
                // otherwise the oldest (last) slot is recycled.
                srGrad.InsertVector(grad, 0);
            } else {
                // Overwrite the slot chosen by the last subspace step, then swap it to position 0
                // so that index 0 is always the newest gradient.
                srGrad.ChangeVector(changeIndex, grad, 0);

                int ti = srGrad.vInd[changeIndex];
                srGrad.vInd[changeIndex] = srGrad.vInd[0];
                srGrad.vInd[0] = ti;
            }
            
            // when the storage is full, shift the reference configuration to the current one

            if ((srGrad.nVec == m_int) && (srGrad.vInd[0] == 1)) {
                // Runs when the history is full and the newest gradient went into slot 1. var0
                // becomes var0 - var and is added to every stored displacement, which re-expresses
                // them relative to the current point. Example: var0 = 0, var = 2 and a stored
                // displacement of 1 give a shift of -2, so the displacement becomes -1 = 1 - 2.
                VectSubstract(var0, var, var0);
                for (int ii = 0; ii < srVect.nVec; ii++) {
                    srVect.vSetVectAdd(ii, var0);
                }
                // The current point becomes the new reference, so its own displacement below is
                // zero.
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
                // Same slot handling as for the gradient, which keeps each displacement paired
                // with its gradient.
                srVect.InsertVector(lsVect, 0);
            } else {
                srVect.ChangeVector(changeIndex, lsVect, 0);

                int Lim = srVect.vInd[changeIndex];
                srVect.vInd[changeIndex] = srVect.vInd[0];
                srVect.vInd[0] = Lim;
            }

            // Stays 0 on the first iteration, which keeps likeTopo false and rules out GDIIS.
            double ratio = 0.0;

            if (its > 0) {

                /*******************************************************************
                 * ratio of the actual and the predicted energy change
                ******************************************************************/

                VectAdd(n,
                srGrad.vSet.vSet[srGrad.vInd[0]],srGrad.vSet.vShft[srGrad.vInd[0]],
                srGrad.vSet.vSet[srGrad.vInd[1]],srGrad.vSet.vShft[srGrad.vInd[1]],
                sure_dir, 0);

                // sure_dir becomes the mean of the newest and previous gradients. Dotted with the
                // last move, it gives the trapezoid prediction of the energy change.
                VectScale(n, sure_dir, 0, 0.5, sure_dir, 0);
        
                // step = newest minus previous displacement, the move actually made in the last
                // iteration. It does not depend on the reference, because both displacements use
                // the same var0.
                VectSubstract(n,
                srVect.vSet.vSet[srVect.vInd[0]],srVect.vSet.vShft[srVect.vInd[0]],
                srVect.vSet.vSet[srVect.vInd[1]],srVect.vSet.vShft[srVect.vInd[1]],
                step, 0);

                double ochift2 = Math.sqrt(VDot(n, step, 0, step, 0));
                double dcoeff = VDot(n, sure_dir, 0, step, 0);

                // Actual energy change of the last move.
                double dEn = f - fp;

                ratio = 1.0;
                // ratio = actual / predicted change, left at 1 when the prediction is below 1e-7
                // in size. Example: dEn = -0.09 and dcoeff = -0.1 give 0.9.
                if (Math.abs(dcoeff) > 1.0E-07) {
                    ratio = dEn / dcoeff;

                }

                // A ratio above 0.3 means the local model is usable in this iteration.
                likeTopo = ratio > 0.3;

                // Trust-radius update. It grows only if ratio >= 0.3 and the energy did not rise:
                // by 1.618 when 0.9 < ratio < 1.1, by 1.1 for other ratios above 0.707, and not at
                // all between 0.3 and 0.707. Otherwise it shrinks by 1.618. From ls = 0.1, ratio
                // 0.95 with falling energy gives 0.1618.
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
                    // After a trusted model step, the radius is capped at three times the length
                    // of the last move.
                    ls = Math.min(3.0 * ochift2, ls);
                }

                // The lower bound keeps the radius from collapsing toward zero after repeated
                // shrinking.
                ls = Math.max(ls, 0.001);

            }

            /*******************************************************************
             * Compute the Hessian and its decomposition
            ******************************************************************/
            double dist = -1.0;
            double dCurvature = 0.0;
            int nRank = 0;
            // Reported in the progress line: true when the diagonalization ended on the symmetric
            // path.
            boolean isNewton = true;

            // Builds a model Hessian in the span of displacement differences, only when the last
            // step behaved as predicted.
            if (likeTopo) {

                // Orthonormal basis, under the Gram matrix, of the differences between the newest
                // displacement and each older one. Each basis vector is a coefficient vector over
                // the 12 storage slots.
                SubSpace smVect = new SubSpace(srVect);

                // smV copies each even (displacement) coefficient into the following odd slot.
                // This turns a combination of displacement differences into the same combination
                // of the paired gradient differences.
                VectorSet smV = new VectorSet(smVect.vSet.nVec, smVect.vSet.vLen, smVect.vSet.vMtr);

                for (int ii = 0; ii < smV.nVec; ii++) {
                    for (int ij = 1; ij < smV.vLen; ij += 2) {
                        smV.vSet[ii][smV.vShft[ii] + ij] = smVect.vSet.vSet[ii][smVect.vSet.vShft[ii] + ij - 1];
                    }
                }

                // hss reuses these coefficients without normalizing them, so hss vector i is the
                // gradient change that goes with displacement basis vector i.
                SubSpace hss = new SubSpace(srGrad, smV);

                // Model Hessian H(i, j) = gradient change i · displacement direction j, computed
                // with the shared Gram matrix as metric. It is not symmetric in general.
                Matrix hVect2 = MDot(hss.vSet, smVect.vSet);

                // Zero limit of 1e-7 for the rank; the 0.95 overlap test may force symmetrization
                // first.
                hVect2.Diagonalize(1.0E-07, sigma);

                nRank = hVect2.nRank;

                if (hVect2.nRank > 0) {

                    // Eigenvalues are sorted ascending, so this is the smallest model curvature.
                    dCurvature = hVect2.aEVa.getElement(0,0);

                    // matrixDiagonalize makes aREV the same object as aLEV only on its symmetric
                    // Jacobi path.
                    isNewton = hVect2.aREV == hVect2.aLEV;

                    /*****
                     * Compute new grads and steps
                    ******/

                    double NormB[] = smVect.Components(grad);
                    // NormB holds the gradient components along the displacement basis. The
                    // trust-radius iteration of NR_RFO_TRM_Step runs only when the smallest
                    // curvature is below 0.001. Otherwise the result is the plain Newton step,
                    // -component/|eigenvalue| along each eigenvector.
                    double StepIterator[] = NR_RFO_TRM_Step(hVect2, NormB, null, 0.0, useHDiag, 0.0, 0.0, (dCurvature < 0.001) &&
                    (hVect2.nRank > 0));
                    // Part of the gradient inside the displacement subspace, rebuilt in full
                    // coordinates.
                    double TrStepVEct[] = smVect.LinComb(NormB, 0, lsVect, 0);

                    // Fraction of the gradient RMS that lies in the subspace, e.g. 0.5 when half
                    // of it is explained. tempb is at least 1e-7 here, so the division is finite.
                    dist = Math.sqrt(VDot(n, TrStepVEct, 0, TrStepVEct, 0) / n) / tempb;

                    // The model step keeps dpr only with positive curvature, a subspace gradient
                    // at most 0.9 of the total, and either a new lowest energy or a negligible
                    // subspace gradient (dist <= 0.01).
                    dpr = ((dist <= ls_coeff) && (dCurvature > 0.0)) && ((f <= fMin) || (dist <= ls_int_min));

                    fMin = Math.min(f, fMin);

                    // Model step in full coordinates. LinComb writes into the TrStepVEct array, so
                    // from here on lsVect and TrStepVEct are the same array.
                    lsVect = smVect.LinComb(StepIterator, 0, TrStepVEct, 0);

                    // Weight of each stored displacement in the step, listed in srVect position
                    // order.
                    double sr_length[] = VectCompress(smVect.vSSet.nVec, smVect.vSSet.vInd, null, 0,
                            VLinComb(StepIterator, smVect.vSet), 0);

                    // Adding and then subtracting 1 rounds the first weight to the spacing of
                    // doubles near 1, so a value like 1e-20 becomes exactly 0.
                    sr_length[0] += 1.0;
                    sr_length[0] -= 1.0;

                    // step is a separate copy, so it can be capped without changing lsVect.
                    VectCopy(n, lsVect, 0, step, 0);

                    double tVect = Math.sqrt(VDot(n, step, 0, step, 0));
                    // limit the step length
                    if (tVect > ls) {
                        // Scaled down to the trust radius. A capped step no longer counts as a
                        // full model step, so dpr is cleared.
                        VectScale(n, step, 0, ls / tVect, step, 0);
                        dpr = false;
                    }

                    if (dpr) {
                        // Predicted gradient change for the step: the same coefficients applied to
                        // the gradient differences. It is added to the current gradient below.
                        lsVect = hss.LinComb(StepIterator, 0, lsVect, 0);
                    } else {
                        // the stored vector with the smallest coefficient will be overwritten
                        changeIndex = VectMinIndex(sr_length.length, sr_length, 0, false);
                    }

                } else {
                    // Rank-0 model: fall back to a plain gradient step and push the next pair to
                    // the front.
                    dpr = true;
                    likeTopo = false;
                    VectClear(n, step, 0);
                    VectClear(n, lsVect, 0);
                }

            // NO Hessian

            } else {
                // No model in this iteration, so the step is built from the gradient alone.
                dpr = true;
                VectClear(n, step, 0);
                VectClear(n, lsVect, 0);
            }

       /***********************************************************************
        *   Perform GDIIS  in ls-gradient space
       ***********************************************************************/

            boolean dont_look = (Math.abs(1.0 - ratio) < 0.1) && dpr && likeTopo && (nRank > 1) && (dist > ls_int_min);

            // GDIIS runs only when the last step matched its prediction within 10 %, the model
            // step kept dpr, the model has rank above 1 and the subspace gradient is not
            // negligible. It clears dpr, so the gradient correction below is skipped.
            if (dont_look) {
                dpr = false;
                SubSpace smGrad = new SubSpace(srGrad);

                // b holds the components of the current gradient in the orthonormal
                // gradient-difference basis; sure_dir becomes the projection of grad onto that
                // span.
                double b[] = smGrad.Components(grad);
                sure_dir = smGrad.LinComb(b, 0, sure_dir, 0);

                // Per-slot coefficients of that projection, in srGrad position order. l[0] -= 1
                // and the sign flip turn them into 1 - c0, -c1, -c2, ..., the values printed as
                // GDIIS coefficients.
                double l[] = VectCompress(smGrad.vSSet.nVec, smGrad.vSSet.vInd, null, 0, VLinComb(b, smGrad.vSet), 0);

                l[0] -= 1.0;

                VectScale(l.length, l, 0, -1.0, l, 0);

                // Output GDIIS coeff's l
                if (Optimization.debug!=null) {
                    VectPrint("GDIIS coefficients", l.length, l, 0, Optimization.debug);
                }

                // Mirror of the earlier copy in the other direction: each odd (gradient)
                // coefficient is copied, negated, into the preceding even (displacement) slot.
                VectorSet smV = new VectorSet(smGrad.vSet.nVec, smGrad.vSet.vLen, smGrad.vSet.vMtr);

                for (int ij = 0; ij < smV.nVec; ij++) {
                    for (int ii = 1; ii < smV.vLen; ii += 2) {
                        smV.vSet[ij][smV.vShft[ij] + ii - 1] = -smGrad.vSet.vSet[ij][smGrad.vSet.vShft[ij] + ii];
                    }
                }

                // lsVect becomes minus the displacement combination paired with the gradient
                // projection.
                lsVect = new SubSpace(srVect, smV).LinComb(b, 0, lsVect, 0);

                // dpr was cleared on entry, so this always runs: sure_dir becomes projection -
                // grad, the negative of the gradient part outside the stored gradients.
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

                // lsVect now holds the predicted gradient after the model step, or just grad when
                // no model step was made.
                if (likeTopo) {

                    double dGradx = Math.sqrt(VDot(n, lsVect, 0, lsVect, 0));

                    SubSpace smGrad = new SubSpace(srGrad);

                    // Projection of the predicted gradient onto the span of the stored gradient
                    // differences.
                    sure_dir = smGrad.LinComb(smGrad.Components(lsVect), 0, sure_dir, 0);

                    VectCopy(n, sure_dir, 0);

                    // Removing the projection leaves the part of the predicted gradient that the
                    // history has not explored.
                    VectSubstract(n, lsVect, 0, sure_dir, 0, sure_dir, 0);

                    VDot(n, sure_dir, 0, sure_dir, 0);

                    // Unit direction u of that part. VectNormalize zeroes it when its length is
                    // not above 1e-7.
                    VectNormalize(n, sure_dir, 0, sure_dir, 0);

                    double EPODCHK = 0.0;

                    if (dGradx > 1.0E-07) {
                        // EPODCHK is minus the cosine between the predicted gradient and u.
                        EPODCHK = -VDot(n, lsVect, 0, sure_dir, 0) / dGradx;
                    }

                    double tempDP;
                    if (Math.abs(EPODCHK) > 1.0E-07) {
                        // tempDP = -(predicted gradient · u), so sure_dir becomes a
                        // steepest-descent move along u. Example: predicted gradient (3, 4) and u
                        // = (0, 1) give dGradx 5, EPODCHK -0.8, tempDP -4 and sure_dir (0, -4).
                        tempDP = (dGradx * EPODCHK);
                    } else {
                        tempDP = 0.0;
                    }

                    VectScale(n, sure_dir, 0, tempDP, sure_dir, 0);

                } else {
                    // Without a model, the correction is the plain negative gradient.
                    VectScale(n, lsVect, 0, -1.0, sure_dir, 0);
                }

                // Total step = model step (zero if none) + correction.
                VectAdd(n, step, 0, sure_dir, 0, step, 0);

                double euclnorm = Math.sqrt(VDot(n, step, 0, step, 0));

                // limit the step length to the trust radius
                if (euclnorm > ls) {
                    // Scaled to the trust radius. If that needs a factor below 1e-10 after 50
                    // iterations, ISOpt gives up and returns the current energy without moving.
                    double scale = ls / euclnorm;
                    VectScale(n, step, 0, scale, step, 0);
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
                // Progress line every 100 iterations: iteration, rank, smallest curvature, dist,
                // RMS gradient, RMS step, energy, and the dpr, isNewton and dont_look flags.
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
                // Cancellation is checked here only every 100th iteration; the check at the end of
                // the loop covers the others.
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
            // With printing enabled, the same line goes to the debug output and to standard error
            // on every iteration.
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

                // Converges only when both RMS gradient and RMS step are below ftol and the step
                // came from the trusted model or from GDIIS. ISOpt returns before adding the step,
                // so var stays at the point whose energy is returned. With ftol 0.001, an RMS
                // gradient of 5e-4 and an RMS step of 2e-4 qualify.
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

            // Energy before the move, needed for the next iteration's ratio.
            fp = f;

            // Rewind the pool to the mark taken before the loop.
            workingSpace.wEnd = wLenLast;

            // Checked after the move, so after a cancel var is the moved point while the returned
            // f belongs to the point before the move.
            if (canceller != null && canceller.isCancelled()) {
                break;
            }

        }
        /**** END OF MAIN LOOP  ***/

        if ((Optimization.debug!=null) && Optimization.debug.getWillPrint()) {
            Optimization.debug.decLevel("Iteration limit reached in ISOpt");
        }
        // Iteration limit: f is the energy of the point before the final step.
        return f;

    }

	/* conjugate gradient */
	double CGMin (double ep, int[] iter, long start) {
		// Polak-Ribière conjugate gradient on the function's own var and grad arrays. Each move is
		// found by the two-argument lineSearch through GetXFunction and GetDFunction. iter[0]
		// receives the iteration count, and start is the reference time for the optional limit.
		double gg, gam;
		int i, its, n;
		boolean restart, undo;
		double eps = 0.0000000001, step = 1.0;
		double delta, temp, deltaMax;
		double[] g, h, x2, d;

		n = var.length;
		
		d = new double[n];
		g = new double[n];
		h = new double[n];
		// f_2 receives the line minimum's multiplier in [0] and the tolerance in [1].
		double[] f_2 = new double[2];

		x2 = new double[n];
		
		/* request function value and gradient */
		funcFlags.set ( 3 );
		// Bits 3, 0 and 1 are newVariables, getValue and getGradient.
		funcFlags.set ( 0 );
		funcFlags.set ( 1 );
		double fcur = funct.GetFunction ( funcFlags );
		// fp is the best value before the current point. alam holds the last line-search value and
		// is what a converged run returns.
		double fp = fcur, alam = 0.0, alamin = 0.0;
		
		// d, g and h all start as -grad: d keeps the negative previous gradient, g the search
		// direction and h the previous direction.
		for ( i=0; i < n; i++ ) g[i] = grad[i];
		for ( i=0; i < n; i++ ) {
			d[i] = -g[i];
			h[i] = g[i] = d[i];
		}

		for ( its = 0; its < ITMAX_frprmin; its++ ) {
			// Each iteration opens a debug level that the print further down closes.
			if ( Debug ) debug.incLevel ( "empty" );
			if ( Time_Check && System.currentTimeMillis () - Time_Limit > start ) {
				if (Debug) debug.println ("Time limit reached in Optimization.");
				// Timeout sets its to the cap; the iteration still completes.
				its = ITMAX_frprmin;
			}
			iter[0] = its;
			undo = false;

			if ( Use_Derivatives ) {
				deltaMax = 0.01;
				/* limit the RMS length of the trial step to deltaMax */
				delta = step * Math.min (1.0, deltaMax / (step * Math.sqrt (dot (g, g) / n)) );
				// Example: step 1, deltaMax 0.01 and RMS(g) 0.5 give delta = min(1, 0.02) = 0.02,
				// so g is scaled to an RMS of 0.01.
				for ( i=0; i < n; i++ ) g[i] *= delta;

				// Base point, saved before the line search so that the final move is taken from
				// it.
				for ( i=0; i < n; i++ ) x2[i] = var[i];
				alam = lineSearch ( g, f_2 );
				// temp is the total multiplier of the raw direction after the line search.
				temp = delta * f_2[0];
				for ( i=0; i < n; i++ ) g[i] *= f_2[0];
				// Second cap: the accepted move may have an RMS component of at most deltaMax.
				delta = Math.min (1.0, deltaMax / Math.sqrt (dot (g, g) / n) );
				// var is written in place; the function sees the new point on its next GetFunction
				// call.
				for ( i=0; i < n; i++ ) var[i] = x2[i] + delta * g[i];
				step = temp * delta;
				
				funcFlags.set ( 3 );
			}
						
			/* restart when stalled or every 25 iterations */
			restart = fp - fcur <= eps || (iter[0]+1) % 25 == 0;
			// fp is lowered only after the restart test has used it. On the first pass both values
			// are equal, so the first iteration restarts.
			fp = Math.min ( fp, fcur );

			/* request function value and gradient */
			funcFlags.set ( 3 );
			funcFlags.set ( 0 );
			funcFlags.set ( 1 );
			fcur = funct.GetFunction ( funcFlags );
			
			for ( i=0; i < n; i++ ) g[i] = grad[i];
			
			gg = gam = 0.0;
			// gg = |previous gradient|² (d holds -old gradient). gam = (new - old gradient)·new
			// gradient, the Polak-Ribière numerator.
			for ( i=0; i < n; i++ ) {
				gg += d[i] * d[i];  //previous gradient*gradient
				gam += ( g[i] + d[i]) * (g[i] );
			}
		if ( Debug ) {
			debug.println ( " Opt: " + restart + " " + its + " " + Math.sqrt(gg/n) + " " + fcur);
			debug.decLevel (" Opt: " + restart + " " + its + " " + Math.sqrt(gg/n) + " " + fcur);
		}
			// Converged when the RMS of the previous gradient is below ep; alam is returned.
			if ( Math.sqrt(gg/n) < ep ) {
				return alam;
			}
			
			// ( g - g_prev) * g
			gam /= gg;
			
			// New direction g = h = -grad + gam·h, with gam forced to 0 on restart.
			for ( i=0; i < n; i++ ) {
				d[i] = -g[i];
				if ( restart ) gam = 0.0;
				g[i] = h[i] = d[i] + gam * h[i];
			}
			
			if ( canceller != null )
				if ( canceller.isCancelled() )
					break;
		}
		if (Debug) debug.println (" Iteration limit reached in CGMin");
		// After the iteration cap or a cancellation, the last function value is returned.
		return fcur;
	}
	
	/**
	 * Dot product over the shorter length, so arrays of lengths 3 and 5 use 3 components; an empty
	 * array gives 0.
	 */
	double dot ( double[] x, double[] y ) {
		double sum = 0.0;
		int xl = x.length;
		int yl = y.length;
		int n = xl < yl ? xl : yl;
		for ( int i=0; i < n; i++ ) {
			sum += x[i] * y[i];
		}
		return sum;
	}

	double linmin ( double[] p, double[] xi ) {
		// Copies p and xi first, because the bracket and the Brent search evaluate along the
		// copies. It then scales xi by the best multiplier and moves p. Example: a minimum at 0.4
		// with xi (1, 2) makes xi (0.4, 0.8) and adds it to p.
		final double TOL = 0.0002;
		final double XATOL = 0.0;
		
		int j, n;
		double fx;
		
		n = p.length;
		double[] p_c = new double[n];
		double[] xi_c = new double[n];
		
		for ( j=0; j < n; j++ ) {
			p_c[j] = p[j];
			xi_c[j] = xi[j];
		}
		
		double[] ax_b = new double[3];
		double[] fx_b = new double[3];
		double[] xx_b = new double[2];
		ax_b[0] = 0.0;
		ax_b[1] = 1.0;
		
		// xx_b[0] receives the minimizing multiplier, and xx_b[1] is the relative tolerance that
		// brent reads.
		xx_b[0] = XATOL;
		xx_b[1] = TOL;
		mnbrak (ax_b, fx_b, p_c, xi_c);
		fx = brent ( ax_b, xx_b, p_c, xi_c );

		for ( j=0; j < n; j++ ) {
			xi[j] *= xx_b[0];
			p[j] += xi[j];
		}

		return fx;
	}
	
	/**
	 * Value at p + x·xi, built in a fresh array so that p is left untouched.
	 */
	double f1dim ( double x, double[] p, double[] xi ) {
		int n = p.length;
		double[] p_t = new double[n];
		for ( int i = 0; i < n; i++ ) {
			p_t[i] = p[i] + x * xi[i];
		}
		return f ( p_t );
	}
	double FuncAtScaledStep(double x, double[] xi) {
		return funct.GetXFunction ( x, xi );
	}
	double[] NR_RFO_TRM_Step ( Matrix REV, double[] eigenvalues, double[] Result,
			 				   double LMD0, boolean FIND_MIN, double SHELLRADIUS, double LMDFRACT, boolean TRUST_RADIUS ) {
		// Builds a step from a diagonalized model. The array named eigenvalues holds the gradient
		// components: transformed by the left eigenvectors into fc, each is divided by
		// |eigenvalue| + lambda (the signed eigenvalue when FIND_MIN is false), and the result is
		// mapped back through the right eigenvectors. Example: eigenvalue 2, fc 4 and lambda 0
		// give the Newton component -2.
		final double BIG = 1000.0;
		double LMD_MIN = 0.0, LMD_MAX = BIG;
		double rct = 0.0001;
		double gmm = 1.0;
		int ITMAX = 1000;
		
		double lmd_new, lmd_i, dl, denom;
		
		if ( !FIND_MIN ) {
			// For a saddle search the shift must keep lowest eigenvalue + lambda positive, hence
			// at least -ev0 + 0.001.
			LMD_MIN = Math.max ( 0.0, -REV.aEVa.getElement ( 0, 0 ) +0.001 );
			LMD_MAX = BIG - REV.aEVa.getElement ( 0, 0 );
		}
		
		// LMD0 is clamped into [LMD_MIN, LMD_MAX] only when the lambda iteration will run.
		if ( TRUST_RADIUS ) LMD0 = Math.min ( Math.max ( LMD_MIN, LMD0 ), LMD_MAX );
		
		if ( Result == null ) {
			Result = new double[eigenvalues.length];
		}
		
		double ESMALL = 0.0000001;
		boolean finished = false;
		double mag = 0.0;		
		
		int nLEV = REV.nRank;
		// fc holds the gradient components in the left-eigenvector basis, one per kept eigenvalue.
		double[] LEV_fc = mVMultiply ( REV.aLEV, eigenvalues );
		double[] v1 = new double[REV.nRank];

		double lambda = LMD0;
		double lambda_old = LMD0;

		for ( int icycle = 0; icycle < ITMAX && !finished; icycle++ ) {
			for ( int i = 0; i < nLEV; i++ ) {
				lmd_i = REV.aEVa.getElement ( i, i );
				if ( FIND_MIN ) lmd_i = Math.abs ( lmd_i );
				denom = lmd_i + lambda;
				// A denominator within 1e-7 of zero gives a zero component instead of an enormous
				// one.
				if ( Math.abs ( denom ) <= ESMALL ) denom = 0.0;
				else denom = 1.0 / denom;
				v1[i] = - LEV_fc[i] * denom;
			}
			if ( TRUST_RADIUS ) {
				// Estimate from lambda = sum of fc_i²/(|ev_i| + lambda). With a single term, fc 1
				// and ev 0, its fixed point is lambda = 1.
				lmd_new = -VDot ( nLEV, v1, 0, LEV_fc, 0 );
				// lower bound on lambda from the shell radius
				if ( SHELLRADIUS > 0 ) {
					// A positive SHELLRADIUS also raises lambda to at least
					// lambda·RMS(v1)/SHELLRADIUS.
					lmd_new = Math.max ( lmd_new, ( lambda * Math.sqrt ( VDot ( nLEV, v1, 0, v1, 0 ) / nLEV ) / SHELLRADIUS ) );
				}
				lmd_new = Math.min ( Math.max ( LMD_MIN, lmd_new ), LMD_MAX );
				if ( !( Math.abs ( lmd_new ) <= ESMALL ) ) {
					// When the new estimate repeats the previous lambda within a relative 1e-4,
					// the damping factor gmm shrinks by sqrt(2)/2.
					if ( Math.abs ( ( lmd_new - lambda_old ) / lmd_new ) <= rct ) {
						gmm *= Math.sqrt ( 2.0 ) / 2.0;
					}
				}
				dl = lmd_new - lambda;
				lambda_old = lambda;
				// Damped move of lambda toward the new estimate.
				lambda = lambda + gmm * dl;
				// Stops when lambda is essentially zero or its relative change is at most 1e-4.
				// Without TRUST_RADIUS the loop runs once, with lambda = LMD0.
				finished = Math.abs ( lambda ) <= ESMALL;
				if ( !finished ) finished = Math.abs ( dl / lambda ) <= rct;
			} else {
				finished = true;
			}
		}

		if ( REV.aREV.nRows != REV.nRank ) {
		}
		// Result = REV^T·v1, mapping the eigenbasis components back to the input coordinates.
		mtVMultiply ( REV.aREV, v1, 0, Result, 0 );
		return Result;
	}

	void mnbrak ( double[] ax_b, double[] fx_b, double[] p_c, double[] xi_c ) {
		// Only sets three fixed abscissas and their values. The third is ax_b[1] +
		// 1.618034·(ax_b[1] - ax_b[0]), i.e. 2.618034 from 0 and 1. No expansion is done, so the
		// later search stays inside [0, 2.618034].
		double GOLD = 1.618034;
		int MAXIT = 100;
		double TINY = 1.e-20;
		double dum = 0.0;

		fx_b[0] = f1dim ( ax_b[0], p_c, xi_c );
		fx_b[1] = f1dim ( ax_b[1], p_c, xi_c );

		ax_b[2] = ax_b[1] + GOLD * ( ax_b[1] - ax_b[0] );
		fx_b[2] = f1dim (ax_b[2], p_c, xi_c );
	}

	void mnBracket ( double[] ax_b, double[] fx_b, double[] p_c ) {
		// Same three points as mnbrak, evaluated through the function's own scaled-step callback
		// with p_c as the direction.
		double GOLD = 1.618034;
		int MAXIT = 100;
		double TINY = 1.e-20;
		double dum = 0.0;

		fx_b[0] = FuncAtScaledStep ( ax_b[0], p_c );
		fx_b[1] = FuncAtScaledStep ( ax_b[1], p_c );

		ax_b[2] = ax_b[1] + GOLD * ( ax_b[1] - ax_b[0] );
		fx_b[2] = FuncAtScaledStep ( ax_b[2], p_c );
	}

	double brent ( double[] ax_b, double[] xx_b, double[] p_c, double[] xi_c ) {
		// Brent's one-dimensional minimization, using parabolic interpolation with a
		// golden-section fallback. ZEPS is an absolute floor added to the relative tolerance.
		// CGOLD = 0.381966 is the golden-section fraction, 1 - 0.618034.
		double ZEPS = 1.0e-10;
		double CGOLD = 0.3819660;
		double d = 0.0, e = 0.0;
		int iter;
		// Find the minimum between ax_b[0] and ax_b[2], starting from ax_b[1];
		// the abscissa of the minimum is returned in xx_b[0]

		double a,b,etemp,fu,fv,fw,fx,p,q,r,tol1,tol2,u,v,w,x,xm;

		// b is the upper bound.
		a = (ax_b[0] < ax_b[2] ? ax_b[0] : ax_b[2]);
		// a and b become the lower and upper ends whatever order the bracket has.
		b = (ax_b[0] > ax_b[2] ? ax_b[0] : ax_b[2]);

		double bx = ax_b[1];
		v = w = x = bx;
		// v & w are 2nd and 3rd points, x is control point;

		fx = f1dim ( x, p_c, xi_c );
		fw = fv = fx;

		for ( iter = 0; iter < ITMAX_brent; iter++ ) {
			xm = 0.5*(a+b);
			// tol1 = relative tolerance·|x| + ZEPS. Termination needs b - a <= 2·tol2 - 2|x - xm|;
			// at x = 1 with tolerance 0.0002 and x centred, the interval must shrink to 0.0008.
			tol2 = 2.0 * ( tol1 = xx_b[1] * Math.abs(x) + ZEPS );

			// check whether x is at a minimum ( average of (a,b) close to x)
			if ( Math.abs ( x - xm ) <= tol2 - 0.5*(b-a) ) {
				xx_b[0] = x;
				return fx;
			}

			// A parabola is tried only when the step before last was larger than tol1.
			if ( Math.abs ( e ) > tol1 ) {
				// Construct parabolic fit
				// w & v are points currently in parabolic fit
				r = (x-w)*(fx-fv);
				q = (x-v)*(fx-fw);
				// p/q is the offset from x to the vertex of the parabola through x, w and v. The
				// sign is moved into p so that q >= 0.
				p = (x-v)*q - (x-w)*r;
				q = 2.0*(q-r);
				if ( q > 0.0 ) p = -p;
				q = Math.abs(q);
				etemp = e;
				e = d;
				// The parabola is rejected if its step is not smaller than half the step before
				// last, or if it lands outside (a, b). A golden-section step into the larger part
				// is used instead.
				if (Math.abs(p) >= Math.abs(0.5*q*etemp) || p <= q*(a-x) || p >= q*(b-x))
					d=CGOLD* (e = (x>= xm ? a-x : b-x));
				else {
					d=p/q;
					u=x+d;
					// A trial point closer than tol2 to an end is replaced by a step of tol1
					// toward the midpoint.
					if (u-a < tol2 || b-u<tol2) d=sign(tol1,xm-x);
				}
			} else {
				d = CGOLD * ( e = ( x >= xm ? a-x : b-x ) );
			}

			// d is chosen to be step, not to be too small
			u = ( Math.abs(d) >= tol1 ? x+d : x+sign(tol1,d));
			fu = f1dim ( u, p_c, xi_c );

			// On improvement, the old x becomes an end of the bracket and x, w, v shift down.
			// Otherwise u becomes the new end and may replace w or v as a fit point.
			if ( fu <= fx ) {
				if ( u >= x ) a = x; else b = x;
				v = w; w = x; x = u;
				fv = fw; fw = fx; fx = fu;
			} else {
				if ( u < x ) a = u; else b = u;
				if ( !(fu <= fw ) && w != x ) {
					if ( fu <= fv || v == x || v == w ) {
						v = u;
						fv = fu;
					}
				} else {
					v = w; w = u;
					fv = fw;  fw = fu;
				}
			}
		}
		// At the iteration cap, the best point found is still stored and its value returned.
		xx_b[0] = x;

		if (Debug) debug.println ("Iteration limit reached in brent");
		return fx;
	}
	
	double Brent ( double[] ax_b, double[] xx_b, double[] p_c ) {
		// Same algorithm as brent, but evaluating through FuncAtScaledStep with p_c as the
		// direction instead of f1dim.
		double ZEPS = 1.0e-10;
		double CGOLD = 0.3819660;
		double d = 0.0, e = 0.0;
		int iter;
		// Find the minimum between ax_b[0] and ax_b[2], starting from ax_b[1];
		// the abscissa of the minimum is returned in xx_b[0]
		
		double a,b,etemp,fu,fv,fw,fx,p,q,r,tol1,tol2,u,v,w,x,xm;
		
		// b is the upper bound.
		a = (ax_b[0] < ax_b[2] ? ax_b[0] : ax_b[2]);
		b = (ax_b[0] > ax_b[2] ? ax_b[0] : ax_b[2]);
		
		double bx = ax_b[1];
		v = w = x = bx;
		// v & w are 2nd and 3rd points, x is control point;
		
		fx = FuncAtScaledStep ( x, p_c );
		fw = fv = fx;
		
		for ( iter = 0; iter < ITMAX_brent; iter++ ) {
			xm = 0.5*(a+b);
			tol2 = 2.0 * ( tol1 = xx_b[1] * Math.abs(x) + ZEPS );
			
			// check whether x is at a minimum ( average of (a,b) close to x)
			if ( Math.abs ( x - xm ) <= tol2 - 0.5*(b-a) ) {
				xx_b[0] = x;
				return fx;
			}
			
			if ( Math.abs ( e ) > tol1 ) {
				// Construct parabolic fit
				// w & v are points currently in parabolic fit
				r = (x-w)*(fx-fv);
				q = (x-v)*(fx-fw);
				p = (x-v)*q - (x-w)*r;
				q = 2.0*(q-r);
				if ( q > 0.0 ) p = -p;
				q = Math.abs(q);
				etemp = e;
				e = d;
				if (Math.abs(p) >= Math.abs(0.5*q*etemp) || p <= q*(a-x) || p >= q*(b-x))
					d=CGOLD* (e = (x>= xm ? a-x : b-x));
				else {
					d=p/q;
					u=x+d;
					if (u-a < tol2 || b-u<tol2) d=sign(tol1,xm-x);
				}
			} else {
				d = CGOLD * ( e = ( x >= xm ? a-x : b-x ) );
			}
			
			// d is chosen to be step, not to be too small
			u = ( Math.abs(d) >= tol1 ? x+d : x+sign(tol1,d));
			fu = FuncAtScaledStep ( u, p_c );
			
			if ( fu <= fx ) {
				if ( u >= x ) a = x; else b = x;
				v = w; w = x; x = u;
				fv = fw; fw = fx; fx = fu;
			} else {
				if ( u < x ) a = u; else b = u;
				if ( !(fu <= fw ) && w != x ) {
					if ( fu <= fv || v == x || v == w ) {
						v = u;
						fv = fu;
					}
				} else {
					v = w; w = u;
					fv = fw;  fw = fu;
				}
			}
		}
		xx_b[0] = x;
		
		if (Debug) debug.println ("Iteration limit reached in brent");
		return fx;
	}
	
	double dlinmin ( double[] p, double[] xi ) {
		// Same as linmin, but minimizes with dbrent, which also uses derivatives from df1dim.
		final double TOL = 0.0002;
		final double XATOL = 0.0;
		
		int j, n;
		double fx;
		
		n = p.length;
		double[] p_c = new double[n];
		double[] xi_c = new double[n];
		
		for ( j=0; j < n; j++ ) {
			p_c[j] = p[j];
			xi_c[j] = xi[j];
		}
		
		double[] ax_b = new double[3];
		double[] fx_b = new double[3];
		double[] xx_b = new double[2];
		ax_b[0] = 0.0;
		ax_b[1] = 1.0;
		
		xx_b[0] = XATOL;
		xx_b[1] = TOL;
		mnbrak (ax_b, fx_b, p_c, xi_c);
		fx = dbrent ( ax_b, xx_b, p_c, xi_c );
		
		for ( j=0; j < n; j++ ) {
			xi[j] *= xx_b[0];
			p[j] += xi[j];
		}
		
		return fx;
	}
	
	double lineSearch ( double[] p, double[] xi, double[] xx_b ) {
		// Unlike linmin, it moves neither p nor xi; the caller reads the multiplier from xx_b[0]
		// and applies it.
		final double TOL = 0.0002;
		final double XATOL = 0.0;
		
		double fx;
		int i, n;
		
		n = p.length;
		double[] p_c = new double[n];
		double[] xi_c = new double[n];
		
		for ( i = 0; i < n; i++ ) {
			p_c[i] = p[i];
			xi_c[i] = xi[i];
		}
				
		double[] ax_b = new double[3];
		double[] fx_b = new double[3];
		ax_b[0] = 0.0;
		ax_b[1] = 1.0;
		
		xx_b[0] = XATOL;
		xx_b[1] = TOL;
		mnbrak ( ax_b, fx_b, p_c, xi_c );
		fx = dbrent ( ax_b, xx_b, p_c, xi_c );
		
		return fx;
	}
	double lineSearch ( double[] p, double[] ax_b ) {
		// Line search along direction p through the function's own scaled-step callbacks, using
		// mnBracket and dBrent. The multiplier comes back in ax_b[0], and the function value is
		// returned. n comes from var, so p needs at least var.length elements.
		final double TOL = 0.0002;
		final double XATOL = 0.0;
		double fx;
		int i, n;

		n = var.length;
		final int n_step = 20;
		double[] step_x = new double[n_step+1];
		double[] step_fx = new double[n_step+1];
		double[] step_dfx = new double[n_step+1];

		double[] p_c = new double[n];

		for ( i = 0; i < n; i++ ) {
			p_c[i] = p[i];
		}

		// mnBracket() gets the points 0 and 1 and adds a third one, with
		// the function values at all three.

		double[] bracket_x = new double[3];
		double[] bracket_f = new double[3];
		bracket_x[0] = 0.0;
		bracket_x[1] = 1.0;
		
		ax_b[0] = XATOL;
		ax_b[1] = TOL;

		mnBracket ( bracket_x, bracket_f, p_c );
		
		fx = dBrent ( bracket_x, ax_b, p_c );
		
		// Debug only: samples value and derivative at 21 evenly spaced steps over the bracket,
		// e.g. a spacing of 2.618034/20 ≈ 0.131 for a bracket starting at 0.
		if (debug != null && debug.getWillPrint()) {
			double dl = (bracket_x[2] - bracket_x[0]) / (n_step);
			for ( i = 0; i < n_step+1; i++ ) {
				step_x[i] = bracket_x[0] + i * dl;
				step_fx[i] = FuncAtScaledStep ( step_x[i], p_c );
				step_dfx[i] = GradAtScaledStep ( step_x[i], p_c );
			}
			debug.println ( "Step line search:" + ax_b[0] );
			debug.printVector ( step_fx );
			debug.printVector ( step_dfx );
			debug.printVector ( step_x );
		}

		return fx;
	}

	double dbrent ( double[] ax_b, double[] xx_b, double[] p_c, double[] xi_c ) {
		// Brent's minimization with derivatives, using the same bracket and tolerance conventions
		// as brent. Derivatives come from the central difference df1dim.
		double ZEPS = 1.0e-10;
		int iter;
		boolean ok1,ok2;
		double du1, du2, olde,u1,u2;
		
		// Find the minimum between ax_b[0] and ax_b[2], starting from ax_b[1],
		// using derivatives; the abscissa is returned in xx_b[0]
		
		double a, b, d, etemp, fb, fu, fv, fw, fx, tol1, tol2, u, v, w, x, xm, dw, dv, dx, du;
				
		// b is the upper bound.
		a = (ax_b[0] < ax_b[2] ? ax_b[0] : ax_b[2]);
		b = (ax_b[0] > ax_b[2] ? ax_b[0] : ax_b[2]);
		
		double bx = ax_b[1];
		v = w = x = bx;
		// v & w are 2nd and 3rd points, x is control point;
		
		fb = f1dim ( bx, p_c, xi_c );
		fw = fv = fx = fb;
		
		// dw, dv, dx and du track the derivatives at the fit points, all starting from the value
		// at the start point.
		dw=dv=dx=du=df1dim ( bx, p_c, xi_c );

		d = etemp = 0.0;
		
		for ( iter = 0; iter < ITMAX_brent; iter++ ) {
			xm = 0.5*(a+b);

			tol2 = 2.0 * ( tol1 = xx_b[1] * Math.abs(x) + ZEPS );
			
			// stop when x is at a minimum ( average of (a,b) close to x)
			// or close to the upper bound
			if ( Math.abs ( x - xm ) <= tol2 - 0.5*(b-a) || b-x < b*0.05 ) {
				// Besides the interval test, the search also stops once x is within 5 % of b from
				// the upper end, e.g. b = 2.618 and x > 2.487.
				xx_b[0] = x;
				if ( debug != null && debug.getWillPrint() ) {
					debug.println ( "Dbrent #1: " +x +" in " + iter + " steps." );	
				}
				return fx;
			}
			
			if ( Math.abs ( etemp ) > tol1 ) {
				// secant estimates of the minimum from the derivatives at w and v
				du1 = 2 * (b - a);
				du2 = du1;
				
				if ( dw != dx ) {
					// Secant zero of the derivative through x and w. Example: x = 1, dx = 2, w = 0
					// and dw = -2 give du1 = -0.5, so u1 = 0.5.
					du1 = (w - x) * dx / ( dx - dw );
				}
				if ( dv != dx ) {
					du2 = ( v - x ) * dx / ( dx - dv );
				}
				u1 = x + du1;
				u2 = x + du2;
				// ok1 is true only if the points u are in range and the
				// gradient points in the right direction
				ok1 = ( ((a - u1) * (u1 - b)) > (0.0) && (dx * du1) <= 0 );
				ok2 = ( ((a - u2) * (u2 - b)) > (0.0) && (dx * du2) <= 0 );
				
				olde = etemp;
				etemp = d;
				if ( ok1 == false && ok2 == false ) {
					// neither trial step is acceptable; bisect
					d = 0.5 * ( etemp = ( dx >= 0 ? a-x : b-x ) );
				} else {
					if ( ok1 && ok2 ) {
						// Both usable: take the shorter step.
						d = (Math.abs(du1) < Math.abs(du2)) ? du1 : du2;
					} else if ( ok1 ) {
						d = du1;
					} else {
						d = du2;
					}
					// The secant step is accepted only if it is shorter than half the step before
					// last; otherwise bisect.
					if ( Math.abs ( d ) <= Math.abs ( 0.5 * olde) ) {
						u = x + d;
						if ( u - a < tol2 || b - u < tol2 ) {
							// too close to a bound
							d = sign ( tol1, xm - x );
						}
					} else {
						// bisect
						d = 0.5 * ( etemp = ( dx >= 0? a-x: b - x ) );
					}
				}
			} else {
				d = 0.5 * ( etemp = ( dx >= 0 ? a-x : b-x ) );
			}
			
			// d is chosen to be step, not to be too small
			if ( Math.abs(d) >= tol1 ) {
				u = x + d;
				fu = f1dim ( u, p_c, xi_c );
			} else {
				// If a forced minimum step raises the value, x is already the best point within
				// tolerance, so the search ends.
				u = x + sign ( tol1, d );
				fu = f1dim ( u, p_c, xi_c );
				// fx was best point so far;
				if ( fu > fx ) {
					xx_b[0] = x;
					if ( debug != null && debug.getWillPrint() ) {
						debug.println ( "Dbrent #2: " +x +" in " + iter + " steps." );	
					}
					return fx;
				}
			}

			// Derivative at the new point, needed by the next secant.
			du = df1dim ( u, p_c, xi_c );

			if ( fu <= fx ) {
				if ( u >= x ) a = x; else b = x;
				v = w; fv = fw; dv = dw;
				w = x; fw = fx; dw = dx;
				x = u; fx = fu; dx = du;
			} else {
				if ( u < x ) a = u; else b = u;
				if ( !(fu <= fw ) && w != x ) {
					if ( fu <= fv || v == x || v == w ) {
						v = u;
						fv = fu; dv = du;
					}
				} else {
					v = w; dv = dw;
					w = u;
					fv = fw;
					fw = fu; dw = du;
				}
			}
		}
		if (Debug) debug.println ("Iteration limit reached in dbrent");
		return 0.0;
	} 
	
	double dBrent(double[] ax, double[] res, double[] o) {
	    /* Returns the minimum value of the passed function.*/
	    int          iter;

	    double e      = 0,
	            d      = 0,
	            a, b, u, oxm, tol1, tol2, d1, d2, u1, u2, olde,
	            ox, ow, ov, fx, fw, fv, fu, dx, dw, dv, du;

	    a  =  ax[0]<ax[2]  ?   ax[0]  : ax[2];
	    b  =  ax[0]>ax[2]  ?   ax[0]  : ax[2];
	    ox = ow = ov = ax[1];
	fw = fv = fx = FuncAtScaledStep (ox, o);
	dv=dw=dx=GradAtScaledStep (ox, o);

	for (iter=0;iter<ITMAX_brent;iter++) {
		oxm = 0.5*(a+b);
		tol1 = res[1]*Math.abs(ox)+1e-10;
		tol2 = 2.0*tol1;
		if (Math.abs(ox-oxm) <= (tol2-0.5*(b-a)) || ((b-ox)<b*0.05)) {
			res[0]=ox;
			if (debug != null && debug.getWillPrint())
				debug.println("Dbrent #1: "+ox+" in "+iter+" steps.");
			return  fx;
		}
		if (Math.abs(e)>tol1) {
			d1 = 2.0*(b-a);
			d2 = d1;
			
			if (dw != dx) d1=(ow-ox)*dx/(dx-dw);
			if (dv != dx) d2=(ov-ox)*dx/(dx-dv);
	          
			u1 = ox+d1;
			u2 = ox+d2;
			boolean ok1 = (a-u1)*(u1-b) > 0.0 && dx*d1 <= 0.0;
			boolean ok2 = (a-u2)*(u2-b) > 0.0 && dx*d2 <= 0.0;
			olde = e;
			e = d;
			if (!ok1 && !ok2) {
				d=0.5*(e = (dx >= 0.0 ? a-ox : b-ox));
			} else {
				if (ok1 && ok2) {
					d = Math.abs(d1)<Math.abs(d2) ? d1:d2 ;
				} else if (ok1) {
					d = d1;
				} else {
					d = d2;
				}
				if (Math.abs(d)<=Math.abs(0.5*olde)) {
					u = ox+d;
				         
					if ((u-a) < tol2 ||(b-u) < tol2 ) {
						d = sign (tol1, oxm-ox);
					}
				} else {
					d = 0.5*(e = (dx >= 0.0 ? a-ox : b-ox));
                     
				}
			}
		} else {
			d = 0.5*(e = (dx >= 0.0 ? a-ox : b-ox));
            
		}
		
		if (Math.abs(d)>=tol1) {
			u = ox+d;
			fu  = FuncAtScaledStep (u,o);
		} else {
			u  = ox+ sign (tol1,d);
			fu = FuncAtScaledStep (u,o);
			if (fu > fx) {
				/* Final step went too far*/
				res[0] = ox;
				if (debug != null && debug.getWillPrint())
					debug.println("Dbrent #2: "+ox+" in "+iter+" steps.");
				return fx;
			}
		}
		du = GradAtScaledStep (u, o);
		if (fu <= fx){
			if (u >= ox) a=ox;
			else b=ox;
				  
			ov = ow;
			fv = fw;
			dv = dw;
			ow=ox;
			fw = fx;
			dw = dx;
			ox=u;
			fx = fu;
			dx = du;
		} else {
			if (u < ox) a=u;
			else b=u;
				  
			if (fu <= fw || ow == ox)   {
				ov = ow;
				fv = fw;
				dv = dw;
				ow = u;
				fw = fu;
				dw = du;
			}
			else if ((fu <= fv) || ov == ox || ov == ow) {
				ov = u;
				fv = fu;
				dv = du;
			}
		}
	}
	if (Debug) debug.println("Iteration limit reached in dbrent");
	return 0;
	}


	double df1dim(double t, double[] a, double[] b) {
		double h = 0.0001, p = 0;
		int n;
		n=a.length;
		double[] ar = new double[n];
		for (int i=n-1; i>=0; i--){
			ar[i] = a[i]+(t+h)*b[i];
		}
		p = f(ar);
		for (int i=n-1; i>=0; i--) 
			ar[i] = a[i]+(t-h)*b[i];
	    return (p-f(ar))/(2.0*h);
	}
	
	/**
	 * 
	 * @param x step along the scaled direction o
	 * @param o direction
	 * @return derivative of the function at the step
	 */
	double GradAtScaledStep(double x, double[] o) {
		return funct.GetDFunction(x, o);
	}

	/**
	 * basically a swap of each 2 values, no pointer allowed in Java
	 */
	void switchValues(double[] o1, double[] o2, double[] o3) {
		int n=o1.length;
		double tmp[] = new double[n];
		System.arraycopy(o1, 0, tmp, 0, n);
		System.arraycopy(o2, 0, o1, 0, n);
		System.arraycopy(tmp, 0, o2, 0, n);
		double tmp2 = o3[0];
		o3[0] = o3[1];
		o3[1] = tmp2;
	}
	
	static double sign(double a, double b) { return b>=0 ? Math.abs(a) : -Math.abs(a); }

	/* Returns a - b as a new vector. */
	public static double[] minus(double[] a, double[] b) {
		double[] res = new double[a.length];
		for (int i=0; i<a.length; i++) res[i] = a[i]-b[i];
		return res;
	}

	/* Returns c * v as a new vector. */
	public static double[] ScalarWithVectorDot(double c, double[] v) {
		int n=v.length;
		double[] res = new double[n];
		for (int i=0; i<n; i++) res[i] = c*v[i];
		return res;
	}


	double f(double[] p) {
		return 0; }
	
	double[] df(double[] p) {
		return null; }
	
	double VectorLength2(double[] vect) {
		int n=vect.length;
		double res=0;
		for (int i=0; i<n; i++) res+=vect[i]*vect[i];
		return res;
	}
	
 	/*======================================================*/
	/* VDot returns the scalar product of the two vectors.  */

	public static double VDot (Matrix m, int r1, Matrix n, int r2){
		double res = 0;
		int s = Math.min (m.nCols, n.nCols);
	    if (m.mType.get(2) || m.mType.get(3) || n.mType.get(2) || n.mType.get(3)) {
	    	for (int i=0; i<s; i++)
	    		res+= m.getElement(r1,i)*n.getElement(r2,i);	    	
	    } 
	    else return VDot (s,m.aVec,(m.pShft+r1*m.nCols),n.aVec,(n.pShft+r2*n.nCols));
		return res;
	}
	
 	/*======================================================*/
	/* VDot returns the scalar product of the two vectors.  */

	public static double VDot (int   len, 
						double[] v, int sv,
						double[] w, int sw) {
		double res = 0;
		for (int i=0; i<len; i++)
		  res+= v[sv+i]*w[sw+i];
		return res;
	}
	
	/*======================================================*/
	/* VDot returns the scalar product of the two vectors. 
		 {re}, if given, is applied as metric to the second vector.*/

	public static double VDot (int   len, 
						double[] v, int sv,
						double[] w, int sw, 
						Matrix  re) {
		if (re != null) return VDot (len, v, sv, mVMultiply(re, w, sw), 0);
		return VDot (len, v, sv, w, sw);
	}

 	/*======================================================*/
	/* MDot returns the inner product of two vector sets. If they
		 are tagged as being represented in terms of the same bases, 
		 the metric of that basis will automatically be added as a 
		 multiplicative factor. NULL -> the normal Euclidian 2-norm. */

	public static Matrix MDot (VectorSet va, VectorSet vb){
		return MDot(va,vb,null);
	}

	
	/*======================================================*/
	/* VCoeff exits if the vector lengths of V and v differ. */

	public static void VCoeff (VectorSet V, int shv, VectorSet v, double[] coef,int sc){
			  Matrix  m;

			  if ((V.sType.get(2)) && 
					   (v.sType.get(2)) && (V.vMtr == v.vMtr)) 	m = V.vMtr;
			  else m = null;

			  if (V.vLen != v.vLen){
			    System.err.println("Vector length mismatch in VCoeff");
				System.exit(-2);
			  }
		}

	/*======================================================*/
	/* Gram-Schmidt orthogonalization of V into o (a new set if o is null).
		 Vectors whose remaining norm is not above eps are dropped. */

	public static void VSchmidtO (VectorSet V, VectorSet o, double eps){
		if (o == null) o = new VectorSet(V.nVec, V.vLen, null, 0, V.sType, V.vOvr, V.vMtr);
		int p=0;
		double[] c = new double[V.nVec+V.vLen];
		int sc = V.nVec;
		for (int i=0;i<V.nVec;i++) {
			VectCopy (V.vLen, V.vSet[i], V.vShft[i], o.vSet[p], o.vShft[p]);
			if (o.sType.get(0))
				VectNormalize (o.vLen, o.vSet[p], o.vShft[p], o.vSet[p], o.vShft[p], o.vMtr, eps);
			VCoeff (o.vLen, o.vSet[p], o.vShft[p], p, o.vSet, o.vShft, o.vMtr, c, 0);
			VLinComb (o.vLen, c, 0, p, o.vSet, o.vShft, c, sc);
			VectSubstract (o.vLen, o.vSet[p], o.vShft[p], c, sc, o.vSet[p], o.vShft[p]);
			boolean ok;
			if (o.sType.get(0))
				ok = VectNormalize (o.vLen, o.vSet[p], o.vShft[p], o.vSet[p], o.vShft[p], o.vMtr, eps);
			else
				ok = Math.sqrt(VDot (o.vLen, o.vSet[p], o.vShft[p], o.vSet[p], o.vShft[p], o.vMtr)) > eps;
			if (ok) p++;
		}
		o.nVec = p;
	}
	
	public static void VCoeff (		int  len, 
							double[] v, int sv,
							int  nu, 
							double[][] u,int shu[],
							Matrix m,
							double[] c, int sc)
	{
		  if (c == null) c = new double[nu];
		  for (int i=0;i<nu;i++) c[sc+i] = VDot (len,v,sv,u[i],shu[i],m);
		  return ;
	}
		
	public static double[] VLinComb (double[] a, VectorSet V){
		return VLinComb (V.vLen, a,0,V.nVec,V.vSet,V.vShft,null,0);}
			
	public static double[] VLinComb (double[] a, VectorSet V, double[] ar){
		return VLinComb (V.vLen, a,0,V.nVec,V.vSet,V.vShft,ar,0);}
	
	public static double[] VLinComb (double[] a, int sa, VectorSet V, double[] ar, int sr) {
		return VLinComb (V.vLen, a,sa,V.nVec,V.vSet,V.vShft,ar,sr);}

	public static double[] VLinComb(int len, 
							 double[] a, int sa,
							 int nu, 
							 double[][] nd, int shift[], 
							 double[] ar, int sr) {
		int l=len;
	
		if (ar == null) ar = new double[l];
		else            VectClear(l, ar, sr);
		for (int i=0;i<nu;i++) {
			VectScaleAndAdd (len, ar, sr, a[sa+i], nd[i], shift[i], ar, sr);
		}
		return ar;
	}
	
	public static double[] VLinComb (double[] a, VectorSubSet v){
		double[] res=new double[v.vSet.vLen];
		VLinComb(a,v,res);
		return res;
	}

	public static double[] VLinComb (double[] a, VectorSubSet v, double[] res){
		return VLinComb(a, 0, v, res,  0);
	}
	
	public static double[] VLinComb (double[] a, int sa, VectorSubSet V, double[] ar, int sr){
		int l=V.vSet.vLen;
		int m=V.nVec;
		if (ar == null) ar = new double[l];
		else            VectClear (l,ar,sr);
		for (int i=0;i<m;i++) {
			VectScaleAndAdd (l, ar, sr, a[sa+i], V.vSet.vSet[V.vInd[i]], V.vSet.vShft[V.vInd[i]], ar,sr);
		}
		return ar;
	}
	
	public static double[] VLinComb (int len, 
									 double[] a, int sa,
									 int nu,
									 double[] nd, int shn, 
									 double[] ar, int sr)
	{
		int l=len;

		if (ar == null) ar = new double[l];
		else            VectClear(l, ar, sr);
		for (int i = 0; i < nu; i++)  VectScaleAndAdd (len, ar, sr, a[sa+i], nd, shn+i*len, ar, sr);
		return ar;
	}

	public static double[] VectCompress (int len,
										 int[] comp, 
										 double[] ar, 
										 int sr, 
										 double[] a,
										 int sa) {
		 int l=len;

		 if (ar == null) ar = new double[l];
		 else            VectClear(l, ar, sr);

		 for (int i=0;i<len;i++) ar[sr+i] = a[sa+comp[i]];
		 return ar;
	}
	

	public static double[] VectExtract (int len, 
							 int[] ext, 
							 double[] a, 
							 int sa, 
							 int exlen,
							 double[] ar,
							 int sr){
		 if (ar == null) ar = new double[sr+exlen];
		 else            VectClear(exlen, ar, sr);
		 for (int i=0;i<len;i++) ar[sr+ext[i]] = a[sa+i];
		 return ar;
	}
	
	public static Matrix MDot (VectorSet u, VectorSet V, Matrix re){
		Matrix mm=null;
		if ((u.sType.get(2)) && (V.sType.get(2)) && (u.vMtr == V.vMtr))
			mm = u.vMtr;
	    int len = u.vLen;
	  	if (u.vLen != V.vLen) {
	  		System.err.println("Vector length mismatch in MDot");
	  		System.exit(-2);
	  	}

	  	return MDot (len, u.nVec, u.vSet, u.vShft, V.nVec, V.vSet, V.vShft, mm, re);
	}
		
	public static Matrix MDot (int len, 
						int nu, double[][] u, int shu[],
						int nV, double[][] V, int shv[],
						Matrix m) {
 		return  MDot(len, nu,u,shu, nV,V, shv, m, null); }

	public static Matrix MDot (int len, 
						int nu, double[][] u, int shu[],
						int nV, double[][] V, int shv[],
						Matrix m, Matrix res)
	{
		 BitSet ocSymm = null;
		 boolean ocNorm;
		 int    i,j;
		 int    jmax = nV;

		 if (res == null) {
		   if ((nu != nV) || (u != V) || (shu != shv))
			  res = new Matrix(nu, nV, null);
		   else {
			  ocSymm = new BitSet(8);
			  ocSymm.set(2);
			  ocSymm.set(1);
			  res = new Matrix(nu, nu, ocSymm);
			}
		 }

		 ocNorm = ((nu == nV) && (u == V) && (shu == shv));

		 for (i = 0; i < nu; i++) {
			if (ocNorm) jmax = i + 1;
			for (j = 0; j < nV; j++) {
				res.setElement(i, j, VDot (len, u[i], shu[i], V[j], shv[j], m));
			}
		 }
		 return res;
	}

	public static boolean VectNormalize (int len, 
								  double[] v, int sv,
								  double[] w, int sw,
								  Matrix mm, 
								  double eps)
	{
	  double r;

	  r = VDot (len, v,sv,v,sv,mm);
      r = (r < 0.0) ? 0 : Math.sqrt (r);
	  if (r <= eps) {
	    VectClear (len,w,sw);
		return false;
	  } else {
	    VectScale (len,v,sv,1/r,w,sw);
		return true;
	  }
	}

	/**
	 * 
	 * @param a vector to normalize
	 * @param sa shift to the vector in a
	 * @param au target of the normalized vector
	 * @param sau shift to the target in au
	 * @param mm metric matrix, or null
	 * @return false if the norm was not above 1e-7 (au is then cleared), true otherwise
	 */
	public static boolean VectNormalize (int len, 
								  double[] a, int sa,
								  double[] au,int sau,
								  Matrix mm)
		{
	      return VectNormalize (len, a,sa,au,sau,mm,1e-7);
	}
	
	public static boolean VectNormalize (int len, 
			  double[] a, int sa,
			  double[] au,int sau)
    {
	  return VectNormalize (len, a,sa,au,sau,null,1e-7);
    }

	/*======================================================*/
	/* Returns the vector a normalized (with the metric {mm}
		 if defined) as a new vector; a zero vector if its
		 norm is not above 1e-7.                           */
	
	
	public static double[] VectUnit (int len, double[] a, int sa, Matrix mm)
	{
	  double[] go = new double[len];
	  VectNormalize (len,a,sa,go,0,mm,1e-7);
	  return go;}
	
	
	public static double VSum (int len, 
						double[] v, int sv,
						boolean absres)
	{
	  double res=0;
	  int l=len;

	  if (absres) for (int i=0;i<l;i++) res+=Math.abs(v[sv+i]);
	  else        for (int i=0;i<l;i++) res+=v[sv+i];
	  return res;
	}


	
	public static void VVMul (		int  len, 
							double[] v,int sv,
							double[] w,int sw,
							double[] z,int sz)
	{

	  for (int i=0;i<len;i++) z[sz+i] = w[sw+i]*v[sv+i];
	}
	
	

	/*================================================*/
	/* Sets all components of the vector a to zero.   */

	public static void VectClear (int l, double[] a, int sa)
	{
		for (int i=0;i<l;i++) a[sa+i] = 0;
		return ;
	}

	
	/*================================================*/
	/* Copies A to AR.										  */
	
	
	public static void VectCopy (double[] a, double[] ar){
		int l = Math.min(a.length, ar.length);
		VectCopy(l,a,0,ar,0);
	}

	public static void VectCopy (int l, double[] a, int sa, double[] ar, int sr) {
		if (a==ar) VectCopy(l,a,sa,sr);
		else {
			for (int i=0;i<l;i++) {
				ar[sr+i] = a[sa+i];
			}
		}
	}
	
	public static double[] VectCopy (int l,	double[] a, int sa){
		double[]res=new double[l];
		int ind=0;
		for (int i=0; i<l; i++){
			res[ind+i]=a[sa+i];
		}
		return res;
	}

	public static void VectCopy (int l,	double[] a, int sa, int sr) {
		if (sa==sr) return;
		else if (sa>sr){
			for (int i=0;i<l;i++) {
				a[sr+i] = a[sa+i];
			}
		}
		else {
			for (int i=l-1;i>=0;i--) {
				a[sr+i] = a[sa+i];
			}
		}
	}
	
	
	/*================================================*/
	/* Returns the vector component of highest size.  */
	/* The flag {absv} determines if modulus is       */
	/* important or if the sign is to be regarded.    */

	public static double VectMaxComponent (int l, double[] a, int sa, boolean absv)
	{
	  double res=a[sa];
	  if (absv) res = Math.abs(res);
	  for (int i=1;i<l;i++) {
	    res = Math.max(res, absv ? Math.abs(a[sa+i]) : a[sa+i]);
	  }
	  return res;
	}


	/*================================================*/
	/* Returns the vector component of lowest size.   */
	/* The flag {absv} determines if modulus is       */
	/* important or if the sign is to be regarded.    */

	public static double VectMinComponent (int l, double[] a, int sa, boolean absv){
		double res=a[sa];
		if (absv) res = Math.abs(res);
		for (int i=1;i<l;i++) {
			res = Math.min(res, absv ? Math.abs(a[sa+i]) : a[sa+i]);
		}
		return res;
	}

	
	public static int VectMaxIndex (int len, 
							 double[] a, int sa,
							 boolean absv)
	{
          int res=0;
		  if (len<1) return 0;
		  double temp=a[sa];
		  if (absv) temp=Math.abs(a[sa]);
		  for (int i=1;i<len;i++) {
			if (absv)  {if (Math.abs(a[sa+i]) > temp) {res=i; temp=Math.abs(a[sa+i]);}}
			else {if (a[sa+i] > temp) {res=i; temp=a[sa+i];}}
		  }
		return res;
	}
	
	public static int VectMinIndex (int len, 
			 double[] a, int sa,
			 boolean absv)
	{
	      int res=0;
		  if (len<1) return 0;
		  double temp=a[sa];
		  if (absv) temp=Math.abs(a[sa]);
		  for (int i=1;i<len;i++) {
			if (absv)  {if (Math.abs(a[sa+i]) < temp) {res=i; temp=Math.abs(a[sa+i]);}}
			else {if (a[sa+i] < temp) {res=i; temp=a[sa+i];}}
		  }
		return res;
	}
	
	public static void VectScale (Matrix m, int i, double c, Matrix mr, int ir){
		VectScale (m.nCols, m.aVec, (m.pShft+i*m.nCols), c, mr.aVec, (mr.pShft+ir*mr.nCols));
	}

	
	/*================================================*/
	/* Creates W = cV.								  */
	
	public static double[] VectScale (int  len, 
				double[] v,int sv, 
				double c,
				double[] w,int sw)
	{
	  int i;

	  for (i=0;i<len;i++) {
	    w[sw+i] = c*v[sv+i];
	  }
	  return w;
	}

	public static double[] VectScale (int len, 
							   double[] a, int pshift, 
							   double x) {
		double[] ar= new double[len];
		VectScale(len, a, pshift, x, ar, 0);
		return ar;
	}
	

	/*================================================*/
	/* Creates AR = A + B.							  */
	
	public static double[] VectAdd (int  len, 
			  double[] a, int sa, 
			  double[] b, int sb, 
			  double[] ar, int sr) {
	  for (int i=0;i<len;i++) {
	    ar[i+sr] = a[sa+i]+b[sb+i];
	  }
	return ar;}

	
	public static void VectSubstract (double[] a, double[] b, double[] ar) {
		int l=Math.min(a.length,b.length);
		VectSubstract(l,a,0,b,0,ar,0);
	}
	
	public static double[] VectSubstract (int len, double[] a, int pshift, double[] b, int sb) {
			return VectSubstract(len,a,pshift,b,sb,null,0);
	}

    /** Subtracts two vectors.
     * If result is null, returns a new double[].
     */
    public static double [] VectSubstract(int n, double a[], int a_pos, double b[], int b_pos, double result[], int res_pos)
    {
        if (result == null)
        {
            result = new double[n];
            res_pos = 0;
        }
        for (int i = 0; i < n; ++i)
            result[i+res_pos] = a[i+a_pos] - b[i+b_pos];
        return result;
    }

    /** Prints a vector, with a line containing lab before it.
     */
	public static void VectPrint(String lab, int n, double vec[], int vec_pos)
	{
		System.err.println(lab);
		for (int j= 0; j < n; ++j)
			System.err.print(debugPrintout.formatNumber(8, 4, vec[j+vec_pos]));
		System.err.println();
	}

	/** Prints a vector to a debugPrintout, with a line containing lab before it.
	 * Falls back to the console if debug is null.
	 */
	public static void VectPrint(String lab, int n, double vec[], int vec_pos, debugPrintout debug)
	{
		if (debug != null)
		{
			debug.println(lab);
			for (int j= 0; j < n; ++j)
				debug.print(debugPrintout.formatNumber(8, 4, vec[j+vec_pos]));
			debug.println();
		}
		else VectPrint(lab, n, vec, vec_pos);
	}

    /** Multiplies b vector by a constant, add the result to a and write it to result.
     * If result is null, returns a new double[].
     */
    public static double [] VectScaleAndAdd(int n, double a[], int a_pos, double r, double b[], int b_pos, double result[], int res_pos)
    {
        if (result == null)
        {
            result = new double[n];
            res_pos = 0;
        }
        for (int i = 0; i < n; ++i)
            result[i+res_pos] = a[i+a_pos] + r*b[i+b_pos];
        return result;
    }

    /** Multiplies two matrixes.
     */
    public static void mMMultiply(Matrix a, Matrix b, Matrix r) {
        int a_rows = a.nRows;
        int b_cols = b.nCols;
        int i, j;
        double dColl [] = new double[b.nRows];

        if (a.mType.get(4) && a.mType.get(0))
        { // special cases
            for (j = 0; j < a.nCols; ++j)
            {
                int b_pos = b.pShft + b.rowIndex(j);
                int r_pos = r.pShft + r.rowIndex(j);
                VectScale(b.nCols, b.aVec, b_pos, a.getElement(j,j), r.aVec, r_pos);
            }
        }
        else if (r.mType.get(3) || r.mType.get(2))
        {
            r.mType.set(1);
            for (j = 0; j < b_cols; ++j)
            {
                b.getCol(j, dColl, 0);
                for (i = 0; i <= j; ++i)
                { // i<=j !!!
                    int a_pos = a.pShft + i * a.nCols;
                    r.setElement(i,j, VDot(b.nRows, a.aVec, a_pos, dColl, 0) );
                }
            }
        }
        else
        {
            for (j = 0; j < b_cols; ++j)
            {
                b.getCol(j, dColl, 0);
                for (i = 0; i < a_rows; ++i)
                {
                    int a_pos = a.pShft + i * a.nCols;
                    r.aVec[r.pShft + i * r.nCols + j] = VDot(b.nRows, a.aVec, a_pos, dColl, 0);
                }
            }
        }
    }

    /** Multiplies two matrixes.
     */
    public static Matrix mMMultiply(Matrix a, Matrix b, BitSet fType) {
        int a_rows = a.nRows;
        int b_cols = b.nCols;
    	Matrix r = new Matrix(a_rows, b_cols, fType);
        mMMultiply(a, b, r);
        return (r);
	}

    /** Multiplies two matrixes.
     */
    public static Matrix mMMultiply(Matrix a, Matrix b) {
    	BitSet fType = new BitSet(8);
        if (a.mType.get(0) || b.mType.get(0))
        	fType.set(0);

        return (mMMultiply(a, b, fType));
    }

    /** Multiplies a matrix with the transpose of another one.
     * The result is written into r.
     */
    public static void mMtMultiply(Matrix a, Matrix b, Matrix r) {
        int b_rows = b.nRows;
        int a_rows = a.nRows;

        int i, j;

        if (r.mType.get(3) || r.mType.get(2))
        {
            r.mType.set(1);
            for (i = 0; i < b_rows; ++i)
            {
                for (j = 0; j <= i; ++j)
                {
                    r.setElement(i,j, VDot(a, i, b, j) );
                }
            }
        }
        else {
            for (i = 0; i < b_rows; ++i)
                for (j = 0; j < a_rows; ++j)
                    r.aVec[r.pShft + i*r.nCols+j] = VDot(a, i, b, j);
            }
    }

    /** Multiplies a matrix with the transpose of another one.
     * Returns a new Matrix.
     */
    public static Matrix mMtMultiply(Matrix a, Matrix b, BitSet fType) {
        int b_rows = b.nRows;
        int a_rows = a.nRows;

    	Matrix r = new Matrix(a_rows, b_rows, fType);
        mMtMultiply(a, b, r);
        return (r);
    }

    /** Multiplies a matrix with the transpose of another one.
     * Returns a new Matrix.
     */
    public static Matrix mMtMultiply(Matrix a, Matrix b) {
    	BitSet fType = new BitSet(8);
        if (a.mType.get(0) || b.mType.get(0))
        	fType.set(0);

        return (mMtMultiply(a, b, fType));
    }

    /** Multiplies the transpose of a matrix with the transpose of another one.
     * The result is written into r.
     */
    public static void mtMtMultiply(Matrix a, Matrix b, Matrix r) {
        int a_cols = a.nCols;
        int b_rows = b.nRows;

        double dColl [] = new double[a.nRows];

        int i;
        int b_pos;
        int j;

        if (r.mType.get(3) || r.mType.get(2))
        {
            r.mType.set(1);
            for (j = 0; j < a_cols; ++j)
            {
                a.getCol(j, dColl, 0);
                for (i = 0; i <= j; ++i)
                { // i<=j !!!
                    b_pos = b.pShft + i * b.nCols;
                    r.setElement(j,i, VDot(a.nRows, b.aVec, b_pos, dColl, 0) );
                }
            }
        }
        else for (j = 0; j < a_cols; ++j)
        {
            a.getCol(j, dColl, 0);
            for (i = 0; i < b_rows; ++i)
            {
                b_pos = b.pShft + i * b.nCols;
                r.aVec[r.pShft + j*r.nCols + i] = VDot(a.nRows, b.aVec, b_pos, dColl, 0);
            }
        }
    }

    /** Multiplies the transpose of a matrix with the transpose of another one.
     * Returns a new Matrix.
     */
    public static Matrix mtMtMultiply(Matrix a, Matrix b, BitSet fType) {
        int a_cols = a.nCols;
        int b_rows = b.nRows;

    	Matrix r = new Matrix(a_cols, b_rows, fType);
        mtMtMultiply(a, b, r);
        return (r);
    }

    /** Multiplies the transpose of a matrix with the transpose of another one.
     * Returns a new Matrix.
     */
    public static Matrix mtMtMultiply(Matrix a, Matrix b) {
    	BitSet fType = new BitSet(8);
        if (a.mType.get(0) || b.mType.get(0))
        	fType.set(0);

        return (mtMtMultiply(a, b, fType));
    }

    /** Multiplies a matrix with a vector.
     * The result is written into r.
     */
    public static double [] mVMultiply(Matrix a, double b[], int b_len,int b_pos, double r[], int r_pos)
    {
        int a_rows = a.nRows;
        int i, j;
        double dSum;
        int min_i_j = Math.min(a.nCols, b_len);
        if (a.mType.get(4))
            VVMul(min_i_j, a.aVec, a.pShft, b, b_pos, r, r_pos);
        else if (a.mType.get(2) && a.mType.get(1))
        {
            // packed symmetric storage: element (i,j) equals element (j,i)
            int tr = Math.min(a.nCols, a_rows);
            VectClear(a_rows, r, r_pos);
            int i_x_a_rows_plus_j = 0;
            for (i = 0; i < tr; ++i)
            {
                for (j = 0; j < i; ++j)
                {
                    double elem = a.aVec[a.pShft+i_x_a_rows_plus_j++];
                    r[r_pos+i] += (b[b_pos+j] * elem);
                    r[r_pos+j] += (b[b_pos+i] * elem);
                }
                // diagonal element
                r[r_pos+i] += (b[b_pos+i] * a.aVec[a.pShft + (i_x_a_rows_plus_j++)]);
            }
        } // else if (sym)
        else for (i = 0; i < a_rows; ++i)
        {
            dSum = 0.0;
            if (a.mType.get(0))
            {
                if (a.mType.get(2) || a.mType.get(3))
                {
                    int st = 0;
                    int en = a.nCols;
                    if (!a.mType.get(1))
                    {
                        if (a.mType.get(3))
                            st = i;
                        else
                            en = i + 1;
                    }
                    for (j = st; j < en; ++j)
                    {
                        dSum += a.getElement(i, j) * b[j + b_pos];
                    }
                }
                else dSum = VDot(min_i_j, a.aVec, a.pShft + i * a.nCols, b, b_pos);
            }
            r[r_pos + i] = dSum;
        }
        return r;
	}

    /** Multiplies a matrix with a vector.
     * Returns a new double[].
     */
    public static double [] mVMultiply(Matrix a, double b[], int b_pos)
    {
    	double [] r = new double[a.nRows];
    	return mVMultiply(a, b, a.nCols, b_pos, r, 0);
	}

    /** Multiplies a matrix with a vector.
     * For result r is given.
     */
    public static double [] mVMultiply(Matrix a, double b[], int b_pos, double r[], int r_pos)
    {
    	return mVMultiply(a, b, a.nCols, b_pos, r, r_pos);
	}

	/** Divides a vector by another one element by element; elements whose divisor is near zero are left unchanged.
	 * If r is null, returns a new double[].
	 */
	public static double [] vectVectDivide(int b_len, double a_vec[], int a_pos, double b_vec[], int b_pos, double r[], int r_pos) {
		if (r == null) {
			r = new double[b_len];
			r_pos = 0;
			}
		for (int i = 0; i < b_len; ++i) {
			if (Math.abs(b_vec[b_pos+i]) > 1e-07)
				r[r_pos+i] = a_vec[a_pos+i] / b_vec[b_pos+i];
			}
		return (r);
	}

    public static double [] miVMultiply(Matrix a, double b[], int b_pos)
	{
		double r[] = new double[a.nCols];
		return miVMultiply(a, b, b_pos, r, 0);
		}

    public static double [] miVMultiply(Matrix a, double b[], int b_pos, double r[], int r_pos) {
		if(!(a.mType.get(7))) a.Diagonalize();
		double t[] = mVMultiply(a.aLEV, b, b_pos);
		t = vectVectDivide(a.nRank, t, 0, a.aEVa.aVec, a.aEVa.pShft, t, 0);
		return mtVMultiply(a.aREV, t, 0, r, r_pos);
		}

    public static double [] mitVMultiply(Matrix a, double b[], int b_pos)
	{
		double r[] = new double[a.nRows];
		return mitVMultiply(a, b, b_pos, r, 0);
		}

    public static double [] mitVMultiply(Matrix a, double b[], int b_pos, double r[], int r_pos) {
		if(!(a.mType.get(7))) a.Diagonalize();
		double t[] = mVMultiply(a.aREV, b, b_pos);
		t = vectVectDivide(a.nRank, t, 0, a.aEVa.aVec, a.aEVa.pShft, t, 0);
		return mtVMultiply(a.aLEV, t, 0, r, r_pos);
		}

    /** Multiplies a matrix with a vector.
     * Returns a new double[].
     */
    public static double [] mVMultiply(Matrix a, double b[])
    {
        return mVMultiply(a, b, 0);
    }

    /**
     * Multiplies the transpose of a matrix with a vector.
     * @param a mxn matrix
     * @param b double vector
     * @param b_pos starting position in vector b
     * @return the result vector
     */
    public static double [] mtVMultiply(Matrix a, double b[], int b_pos)
    {
        double r[] = null;
        r = mtVMultiply(a, b, b_pos, r, 0);
        return r;
    }

    /**
     * Multiplies the transpose of a matrix with a vector.
     * Outputs the result in the parameter double vector r[] starting from r_pos.
     * @param a mxn matrix
     * @param b double vector
     * @param b_pos starting position in vector b[]
     * @param r reference to a double vector where the result vector is stored
     * @param r_pos starting position in the output vector r[]
     * @return the result vector
     */
    public static double [] mtVMultiply(Matrix a, double b[], int b_pos, double r[], int r_pos)
    {
        int a_cols=a.nCols;
		return VLinComb(a_cols,b,b_pos,a.nRows,a.aVec,a.pShft,r,r_pos);
	}

    /** Copies a Matrix.
     */
    public static Matrix cpMatrix(Matrix a) {
        Matrix r = new Matrix(a.nRows, a.nCols, a.mType);
        cpMatrix(a, r);
        return (r);
	}

    /** Copies a rectangular matrix into an existing Matrix.
     */
    public static void cpMatrix(Matrix a, Matrix r) {
        if (a.aLen == r.aLen)
        {
        	VectCopy(a.aLen, a.aVec, a.pShft, r.aVec, r.pShft);
        	if (a.mType.get(7))
        	{
        		int this_aEVa_len = a.aEVa.aLen, this_aLEV_len = a.aLEV.aLen, this_aREV_len = a.aREV.aLen;
        		int D = 0, L = 0, R = 0;
        		if (r.aEVa != null) D = r.aEVa.pShft;
        		VectCopy(this_aEVa_len, a.aEVa.aVec, a.aEVa.pShft, r.aEVa.aVec, D);
                if (r.aLEV != null) L = r.aLEV.pShft;
        		VectCopy(this_aLEV_len, a.aLEV.aVec, a.aLEV.pShft, r.aLEV.aVec, L);
                if (r.aLEV != null) R = r.aREV.pShft;
        		VectCopy(this_aREV_len, a.aREV.aVec, a.aREV.pShft, r.aREV.aVec, R);
        	}
        	if (a.aMtr != null)
        	{
        		int aMtr_pos = 0;
        		if (r.aMtr != null) aMtr_pos = r.aMtr.pShft;
            	VectCopy(a.aMtr.aLen, a.aMtr.aVec, a.aMtr.pShft, r.aMtr.aVec, aMtr_pos);
        	}
    	}
        else
        {
            System.err.println("Length mismatch in cpMatrix");
            System.exit(-1);
        }
    }

    /** Copies a rectangular matrix into a new Double 2-dimensional array.
     */
    public static double [][] cpMatrixDB(Matrix a) {
        double r[][] = new double[a.nRows][a.nCols];
        cpMatrix(a, r);
        return (r);
	}

    /** Copies a rectangular matrix into an existing array[][].
     */
    public static void cpMatrix(Matrix a, double r[][]) {
        if (a.nRows != r.length)
            System.err.println("Row count mismatch in cpMatrix");
        for(int i = 0; i < a.nRows; ++i) {
            if (a.nCols != r[i].length)
                System.err.println("Row length mismatch in cpMatrix");
            for(int j = 0; j < a.nCols; ++j)
                r[i][j] = a.getElement(i, j);
        }
    }

    /**
     * Calculate and set the rank of a matrix diagonalised by Jacobi
     * @param a the matrix given as an argument
     */
    public static void SetRank(Matrix a) {
		SetRank(a, a.zeroLimit); }

    /**
     * Calculate and set the rank of a matrix diagonalised by Jacobi
     * @param a the matrix given as an argument
     * @param zero determines the "non zero" limit
     */
	public static void SetRank(Matrix a, double zero) {
    	if (a.aEVa == null) return;
		int nrDown = 0, nrUp = a.aEVa.nRows;
		for(int nrRow = 0; nrRow < a.aEVa.nRows; ++nrRow) {
			if (Math.abs(a.aEVa.getElement(nrRow, nrRow)) > zero) {
				if (nrRow >= nrUp) break;
				++nrDown;
			}
			if (Math.abs(a.aEVa.getElement(nrRow, nrRow)) <= zero) nrUp = nrRow + 1;
		}
		int nrZ = nrUp - nrDown;
		if (nrZ > 0) {
			a.aEVa.removeRows(nrDown, nrZ);
			if (a.aLEV != null) a.aLEV.removeRows(nrDown, nrZ);
			if ((a.aREV != null) && (a.aREV != a.aLEV)) a.aREV.removeRows(nrDown, nrZ);
		}
		a.nRank = a.aEVa.nRows;
		a.zeroLimit = zero;
	}

	/**
	 * Diagonalizes a matrix, computing its eigenvalues and left and right eigenvectors.
	 * @param a the matrix to diagonalise
	 * @param zero determines the "non zero" limit
	 * @param extEpsilon limit below which the left and right eigenvectors are symmetrized again
	 */
    public static void matrixDiagonalize(Matrix a, double zero, double extEpsilon) {
		if (a.mType.get(7)) return;
            boolean tChanged = true;
		a.nRank = Math.min(a.nRows, a.nCols);
        double dEpsilon = 0;
		while(tChanged) {
			if(a.mType.get(1)) { //symmetric, use Jacobi
				matrixJacobiDiagonalize(a);
				SortEigValVect(a);
				a.aREV = a.aLEV;
				SetRank(a, zero);
				tChanged = false; }
			else {
				BitSet fType = new BitSet(8);
				fType.set(2);
				Matrix b = mMtMultiply(a, a, fType);
				matrixJacobiDiagonalize(b);
				a.nRank = b.nRows;
				if(a.aLEV != null) cpMatrix(b.aLEV, a.aLEV);
				else a.aLEV = cpMatrix(b.aLEV);
				if(a.aEVa != null) cpMatrix(b.aEVa, a.aEVa);
				else a.aEVa = cpMatrix(b.aEVa);
				SortEigValVect(a, RICTStep.debug);
				SetRank(a, zero);
				if(a.aREV != null) mMMultiply(a.aLEV, a, a.aREV);
				else a.aREV = mMMultiply(a.aLEV, a);
				a.aREV.Unitary();
				tChanged = false;
				if (a.nRows == a.nCols)
				for(int i = 0; (i < a.aLEV.nRows) && !tChanged; ++i) {
					double dTemp = Math.sqrt(Math.abs(a.aEVa.getElement(i, i)));
					dEpsilon = VDot(a.aLEV, i, a.aREV, i);
					tChanged = tChanged || Math.abs(dEpsilon) <= extEpsilon;
					if (dEpsilon < 0.0) {
						VectScale(a.aREV, i, -1.0, a.aREV, i);
						dTemp = -dTemp; }
					a.aEVa.setElement(i, i, dTemp); }
				else for(int i = 0; i < a.aEVa.nRows; ++i) a.aEVa.setElement(i, i, Math.sqrt(Math.abs(a.aEVa.getElement(i, i))));
				if (tChanged) // Symmetrize eigenvectors
					a.Symmetrize(0);
				else {
	            	SortEigValVect(a);
	            	SetRank(a, zero); }
				}
			}
		a.mType.set(7);
		if (a.nRank != a.aREV.nRows ||
			a.nRank != a.aLEV.nRows) {
			a.nRank = Math.min(Math.min(a.aLEV.nRows, a.aREV.nRows), a.nRank);
			a.aREV.nRows = a.nRank;
			a.aLEV.nRows = a.nRank; }
		}

    /** Sorts the eigenvalues of a diagonalized matrix together with their eigenvectors.
     * @param m the diagonalized matrix
     */
    public static void SortEigValVect(Matrix m) {
    	SortEigValVect(m, null);
    }

    /** Sorts the eigenvalues of a diagonalized matrix together with their eigenvectors.
     * Debug output goes to the debugPrintout given by CleanArgs.
     * @param m the diagonalized matrix
     */
    public static void SortEigValVect(Matrix m, debugPrintout debug) {
    	if (m.aEVa == null || m.aEVa.nRows <= 0) {
    		return;
    	}
    	final sortEigValVect vect = new sortEigValVect(m);

    	debugPrintout ddebug = CleanArgs.getDebug();
    	if (ddebug != null && ddebug.getWillPrint()) {
    		ddebug.Tstart();
    		ddebug.Trow();
    		ddebug.TprintBC(m.aEVa.nRows - 2, "Before sort");
    		ddebug.Trow();
    		for (int i = 0; i < m.aEVa.nRows - 2; i ++)
    			ddebug.Tprint(""+debugPrintout.formatNumber(m.aEVa.getElement(i,i)));
    		ddebug.Trow();
    		for (int i = 0; i < m.aEVa.nRows - 2; i ++)
    			ddebug.Tprint(""+debugPrintout.formatNumber(m.aEVa.getElement(i+1,i+1)));
    		ddebug.Trow();
    		for (int i = 0; i < m.aEVa.nRows - 2; i ++)
    				ddebug.Tprint(""+vect.isGreater(i, i + 1));
    		ddebug.Trow();
    		for (int i = 0; i < m.aEVa.nRows - 2; i ++)
    				ddebug.Tprint(""+vect.isGreater(i + 1, i));
    		ddebug.Tstop();
    	}
    	ddebug = CleanArgs.getDebug();
    	if (ddebug != null && ddebug.getWillPrint()) {
    		ddebug.incLevel("Detailed sort debug");
    		Optimization.quickSortWithDebug(0, m.aEVa.nRows - 1, vect, ddebug, new SortableGetter() {
        		public String get(int index) {
        			return debugPrintout.formatNumber(m.aEVa.getElement(index, index));
        		}
    		});
    		ddebug.decLevel();
		} else {
			Optimization.quickSort(0, m.aEVa.nRows - 1, vect);
		}
    	if (!Optimization.isSorted(0, m.aEVa.nRows - 1, vect)) {
    		System.err.println("ERROR: SORT FAILED");
    		if (ddebug != null) ddebug.reportError("SORT FAILED");
    	}

    	if (ddebug != null && ddebug.getWillPrint()) {
    		ddebug.Tstart();
    		ddebug.Trow();
    		ddebug.TprintBC(m.aEVa.nRows - 2, "After sort");
    		ddebug.Trow();
    		for (int i = 0; i < m.aEVa.nRows - 2; i ++)
    			ddebug.Tprint(""+debugPrintout.formatNumber(m.aEVa.getElement(i,i)));
    		ddebug.Trow();
    		for (int i = 0; i < m.aEVa.nRows - 2; i ++)
    			ddebug.Tprint(""+debugPrintout.formatNumber(m.aEVa.getElement(i+1,i+1)));
    		ddebug.Trow();
    		for (int i = 0; i < m.aEVa.nRows - 2; i ++)
    				ddebug.Tprint(""+vect.isGreater(i, i + 1));
    		ddebug.Trow();
    		for (int i = 0; i < m.aEVa.nRows - 2; i ++)
    				ddebug.Tprint(""+vect.isGreater(i + 1, i));
    		ddebug.Tstop();
    	}
    }

	public interface SortableGetter {
		public String get(int pos);
	}

    public static interface Sortable {
        public boolean isGreater(int i, int j);

        public void swap(int i, int j);
    }

    public static interface SortableCallback {
        public void invoked(int a, int b);

        public void setBase(int pos);

        public void swapped(int p1, int p2);

        public void swapsdone(int a, int b);

        public void newrun(int a, int b);

        public void returned(int a, int b);

        public void done(int a, int b);
    }

    public static void matrixJacobiDiagonalize(Matrix aMtx) {
        double aEPS = 1.0e-5;
        int maxiter = 50;
        double[] ssq = new double[1];
        double t;
        int nrot;

        if (aMtx.nCols != aMtx.nRows) {
            return;
        }

        int n = aMtx.nCols;
        double[][] a = cpMatrixDB(aMtx);
        double[] d = new double[n];
        double[] z = new double[n];
        Matrix aEVe;
        if (aMtx.aLEV == null) {
            aEVe = new Matrix(n, n);
            aEVe.mType.set(5);
            aMtx.aLEV = aEVe;
        } else {
            aEVe = aMtx.aLEV;
        }
        for (int amb_a = 0; amb_a < n; amb_a++) {
            aEVe.setElement(amb_a, amb_a, 1.0);
        }
        Matrix aEVa;
        if (aMtx.aEVa == null) {
            BitSet aBitSet = new BitSet(8);
            aBitSet.set(4);
            aEVa = new Matrix(n, n, aBitSet);
            aMtx.aEVa = aEVa;
        } else {
            aEVa = aMtx.aEVa;
        }
        nrot = 0;
        for (int amb_a = 0; amb_a < n; amb_a++) {
            d[amb_a] = a[amb_a][amb_a];
            aEVa.setElement(amb_a, amb_a, d[amb_a]);
        }
        for (int amb_a = 1; amb_a <= maxiter; amb_a++) {
            double sm = 0.0;
            for (int i = 0; i < n - 1; i++) {
                for (int j = i + 1; j < n; j++) sm += Math.abs(a[i][j]);
            }
            if (Math.abs(sm) < aEPS)
                //finished
                return;
            if (amb_a < 4)
                // on the first three sweeps, rotate only above a nonzero threshold
                ssq[0] = 0.2 * sm / (n * n);
            else
                // set convergence threshold to zero
                ssq[0] = 0.0;
            for (int i = 0; i < n - 1; i++) {
                for (int j = i + 1; j < n; j++) {
                    double g = 100.0 * Math.abs(a[i][j]);
                    // after four sweeps, a negligible off-diagonal element is just set to 0
                    double a_i_i = aEVa.getElement(i, i);
                    double a_j_j = aEVa.getElement(j, j);
                    if (amb_a > 4 && Math.abs(a_i_i) + g == Math.abs(a_i_i) && Math.abs(a_j_j) + g == Math.abs(a_j_j))
                        a[i][j] = 0.0;
                    else if (Math.abs(a[i][j]) > ssq[0]) {
                        double h = a_j_j - a_i_i;
                        if (Math.abs(h) + g == Math.abs(h))
                            t = a[i][j] / h;
                        else {

                            double theta = 0.5 * h / a[i][j];
                            t = 1.0 / (Math.abs(theta) + Math.sqrt(1.0 + theta * theta));
                            if (theta < 0.0) t = -t;
                        }
                        double c = 1.0 / Math.sqrt(1.0 + t * t);
                        double s = t * c;
                        double tau = s / (1.0 + c);
                        h = t * a[i][j];
                        z[i] -= h;
                        z[j] += h;
                        // Update diagonal elements and set a[i][j]=0
                        aEVa.setElement(i, i, a_i_i - h);
                        aEVa.setElement(j, j, a_j_j + h);
                        a[i][j] = 0.0;
                        for (int k = 0; k <= i - 1; k++) {
                            rotate(a, k, i, k, j, tau, s);
                        }
                        for (int k = i + 1; k <= j - 1; k++) {
                            rotate(a, i, k, k, j, tau, s);
                        }
                        for (int k = j + 1; k < n; k++) {
                            rotate(a, i, k, j, k, tau, s);
                        }
                        for (int k = 0; k < n; k++) {
                            rotate(aEVe, i, k, j, k, tau, s);
                        }
                        nrot++;
                    }
                }
            }
            for (int i = 0; i < n; i++) {
                d[i] = d[i] + z[i];
                aEVa.setElement(i, i, d[i]);
                z[i] = 0.0;
            }
        }
    }

    static void rotate(double[][] a, int i, int j, int k, int l, double tau, double s) {
        double g = a[i][j];
        double h = a[k][l];
        a[i][j] = g - s * (h + g * tau);
        a[k][l] = h + s * (g - h * tau);
    }

    static void rotate(Matrix aMtx, int i, int j, int k, int l, double tau, double s) {
        double g = aMtx.aVec[aMtx.pShft + (i * aMtx.nCols) + j];
        double h = aMtx.aVec[aMtx.pShft + (k * aMtx.nCols) + l];
        aMtx.aVec[aMtx.pShft + (i * aMtx.nCols) + j] = g - s * (h + g * tau);
        aMtx.aVec[aMtx.pShft + (k * aMtx.nCols) + l] = h + s * (g - h * tau);
    }


    /**
     * Cross product a x b of the 3D vectors starting at aindex and bindex; the result is a new array.
     */
    static double[] OuterProduct3D(double[] a, int aindex, double[] b, int bindex) {
        return OuterProduct3D(a, aindex, b, bindex, null, 0);
    }

    /**
     * Cross product a x b written into dest at destindex. A new array is returned when dest is null;
     * when dest starts where a or b starts, the result is computed in a temporary array first.
     */
    static double[] OuterProduct3D(double[] a, int aindex, double[] b, int bindex, double[] dest, int destindex) {
        boolean dst_free = false;
        double[] ddst = dest;
        int dddstindex = destindex;
        if ((dest == null) ||
                (dest == a && destindex == aindex) ||
                (dest == b && destindex == bindex)) {
            if (dest != null) dst_free = true;
            ddst = new double[3];
            dddstindex = 0;
            if (!dst_free) {
                dest = ddst;
                destindex = dddstindex;
            }
        }
        ddst[dddstindex] = a[aindex + 1] * b[bindex + 2] - a[aindex + 2] * b[bindex + 1];
        ddst[dddstindex + 1] = a[aindex + 2] * b[bindex] - a[aindex] * b[bindex + 2];
        ddst[dddstindex + 2] = a[aindex] * b[bindex + 1] - a[aindex + 1] * b[bindex];
        if (dst_free) {
            VectCopy(3, ddst, dddstindex, dest, destindex);
            ddst = dest;
            dddstindex = destindex;
        }
        return dest;
    }


    /**
     * Checks whether the given part of the array is sorted in the specified way.
     * <p>The result is true if and only if sorted[i] is always less or equal than sorted[i+1], for any i in the
     * range (From, to)</p>
     *
     * @param From   the first position in the range specified
     * @param to     the last position in the range
     * @param sooner The Sortable object who stores the data, and can tell which of two data elements is the 'lesser'
     *               one.
     */
    public static boolean isSorted(int From, int to, Sortable sooner) {
        for (int i = From; i < to; i++) {
            if (sooner.isGreater(i, i + 1)) return false;
        }
        return true;
    }

    /**
     * Quicksort over any indexed data reached through a {@link Sortable}.
     *
     * @param From   the first index of the range to sort
     * @param to     the last index of the range to sort (inclusive)
     * @param sooner compares and swaps the elements of the sorted data
     */
    public static void quickSort(int From, int to, final Sortable sooner) {
        quickSort(From, to, sooner, null);
    }

    public static void quickSort(int From, int to, final Sortable sooner, final SortableCallback callback) {
        int left = From;
        int right = to;
        int pivot = (left + right) / 2;

        // the optional callback is notified of each step, e.g. to make an algorithm trace
        if (callback != null) {
            callback.invoked(From, to);
            callback.setBase(pivot);
        }

        while (true) {

            while (sooner.isGreater(pivot, left)) {
                left++; // increase left to find the first one to exchange
            }

            while (sooner.isGreater(right, pivot)) {
                right--; // decrease right to find the first one to exchange (to lesser)
            }
            if (left <= right) {
                if (left != right) { // left may equal right; no swap is needed then

                    sooner.swap(left, right);
                    if (callback != null) {
                        callback.swapped(left, right);
                    }

                    if (pivot == left) {

                        pivot = right;
                        if (callback != null) {
                            callback.setBase(pivot);
                        }

                    } else if (pivot == right) {
                        pivot = left;

                        if (callback != null) {
                            callback.setBase(pivot);
                        }
                    }
                }
                left++;
                right--;
            }
            if (left > right) {

                if (callback != null) {
                    callback.swapsdone(From, to);
                }

                break;
            }
        }
        if (From < right) {
            if (callback != null) {
                callback.newrun(From, right);
            }
            quickSort(From, right, sooner, callback);

            if (callback != null) {
                callback.returned(From, right);
            }
        }

        if (left < to) {
            if (callback != null) {
                callback.newrun(left, to);
            }
            quickSort(left, to, sooner, callback);

            if (callback != null) {
                callback.returned(left, to);
            }
        }

        if (callback != null) {
            callback.done(From, to);
        }
    }

    public static void quickSortWithDebug(final int From, int to, final Sortable sooner, final debugPrintout debug, final SortableGetter getter) {
        if (debug != null && debug.getWillPrint() && getter != null) {
            debug.Tstart();
            debug.TprintBC(to - From + 2, "Detailed quicksort trace");

            quickSort(From, to, sooner, new SortableCallback() {
                @Override
                public void newrun(int a, int b) {
                }

                @Override
                public void returned(int a, int b) {
                }

                @Override
                public void swapsdone(int a, int b) {
                    debug.Trow();
                    debug.TprintBC("Swaps done");
                    for (int i = From; i < a; i++) {
                        debug.Tprint("");
                    }
                    for (int i = a; i <= b; i++) {
                        debug.Tprint(getter.get(i));
                    }
                }

                @Override
                public void invoked(int a, int b) {
                    debug.Trow();
                    debug.TprintBC("Invoked");
                    for (int i = From; i < a; i++) {
                        debug.Tprint("");
                    }
                    for (int i = a; i <= b; i++) {
                        debug.Tprint(getter.get(i));
                    }
                }

                @Override
                public void done(int a, int b) {
                    debug.Trow();
                    debug.TprintBC("Done");
                    for (int i = From; i < a; i++) {
                        debug.Tprint("");
                    }
                    for (int i = a; i <= b; i++) {
                        debug.Tprint(getter.get(i));
                    }
                }

                @Override
                public void setBase(int pos) {
                    debug.Trow();
                    debug.TprintBC("Set base");
                    for (int i = From; i < pos; i++) {
                        debug.Tprint("");
                    }
                    debug.Tprint(getter.get(pos));
                }

                @Override
                public void swapped(int a, int b) {
                    debug.Trow();
                    debug.TprintBC("swap");
                    int aa = Math.min(a, b);
                    int bb = Math.max(a, b);

                    for (int i = From; i < aa; i++) {
                        debug.Tprint("");
                    }
                    debug.Tprint(getter.get(aa));
                    if (bb > aa) {
                        for (int i = aa + 1; i < bb; i++) {
                            debug.Tprint("");
                        }
                        debug.Tprint(getter.get(bb));
                    }
                }
            });
            debug.Tstop();

        } else {
            quickSort(From, to, sooner);
        }
    }

    public static class RICTStep {
        public static final int FLAG_SUCCESS = 0;
        public static final int FLAG_FAILED = 1;
        public static final int FLAG_STEPLIMITREACH = 2;
        public static debugPrintout debug = null;
        public int maxstep = 40;
        public int laststeps = -1;
        public double convLimit = 0.000001;
        public double dXMaxAllowed = 0.2;

        // coordinate type in the low 4 bits of aQ[0]: 0-2 Cartesian x/y/z, 3 bond length,
        // 4 bond angle, 8 torsion; aQ[1..] are the atom indices
        double getQValue(int dim, double[] DXX, int[] aQ) {
            int ii1 = 0;
            int ii2 = 0;
            int ii3 = 0;
            int ii4 = 0;
            double res = 0;
            int atomc = 0;

            switch (aQ[0] & 0xF) {
                case 0:
                case 1:
                case 2:
                    atomc = 1;
                    break;
                case 3:
                    atomc = 2;
                    break;
                case 4:

                    atomc = 3;
                    break;
                case 8:
                    // torsional
                    atomc = 4;
                    break;
            }

            switch (aQ[0] & 0xF) {
                case 0:
                    res = DXX[aQ[1] * dim];
                    break;
                case 1:
                    res = DXX[aQ[1] * dim + 1];
                    break;
                case 2:
                    res = DXX[aQ[1] * dim + 2];
                    break;
                case 3:
                    ii1 = aQ[1] * dim;
                    ii2 = aQ[2] * dim;
                    res = Math.sqrt(VDot(dim, VectSubstract(dim, DXX, ii2, DXX, ii1), 0, VectSubstract(dim, DXX, ii2, DXX, ii1), 0));
                    break;
                case 4:

                    ii1 = aQ[1] * dim;
                    ii2 = aQ[2] * dim;
                    ii3 = aQ[3] * dim;
                    res = Math.acos(Math.max(-1.0,
                            Math.min(1.0,
                                    VDot(dim,
                                            VectUnit(dim,
                                                    VectSubstract(dim, DXX, ii2, DXX, ii1)
                                                    , 0, null), 0,
                                            VectUnit(dim,
                                                    VectSubstract(dim, DXX, ii2, DXX, ii3)
                                                    , 0, null), 0))));
                    break;
                case 8:
                    // torsional
                    double[] uv_ba, uv_bc, uv_cd, u_adjAxis, u_opAxis;
                    ii1 = aQ[1] * dim;
                    ii2 = aQ[2] * dim;
                    ii3 = aQ[3] * dim;
                    ii4 = aQ[4] * dim;
                    uv_ba = VectUnit(dim, VectSubstract(dim, DXX, ii1, DXX, ii2), 0, null);
                    uv_bc = VectUnit(dim, VectSubstract(dim, DXX, ii2, DXX, ii3), 0, null);
                    uv_cd = VectUnit(dim, VectSubstract(dim, DXX, ii3, DXX, ii4), 0, null);

                    u_adjAxis = VectUnit(dim, OuterProduct3D(uv_ba, 0, uv_bc, 0), 0, null);
                    u_opAxis = VectUnit(dim, OuterProduct3D(uv_bc, 0, uv_cd, 0), 0, null);
                    res = Math.acos(Math.max(-1.0,
                            Math.min(1.0,
                                    VDot(dim,
                                            u_adjAxis, 0,
                                            u_opAxis, 0))));

                    if (VDot(dim, uv_bc, 0, OuterProduct3D(u_adjAxis, 0, u_opAxis, 0), 0) > 0) res = -res;
                    break;
            }
            return res;
        }

        double[] getQValues(int dim0, int dim, int N, double[] X, int[][] aQ, double[] dst) {
            if (dst == null) dst = new double[N];
            for (int i = 0; i < N; i++) {
                dst[i] = getQValue(dim, X, aQ[i]);
            }
            return dst;
        }

        double[] getDeltaQValues(int dimm0, int dimm, int N, double[] X, int[][] aQ, double[] Q, double[] dQ) {
            double dqMax = 0.05;

            if (dQ == null) dQ = new double[N];
            for (int i = 0; i < N; i++) {
                dQ[i] = Q[i] - getQValue(dimm, X, aQ[i]);
                if (aQ[i][0] == 8) {
                    // torsions are periodic: bring the difference into [-pi, pi]
                    while (dQ[i] > Math.PI)
                        dQ[i] = dQ[i] - 2 * Math.PI;
                    while (dQ[i] < -Math.PI)
                        dQ[i] = dQ[i] + 2 * Math.PI;

                    // limit the torsion step to [-dqMax, dqMax]
                    dQ[i] = Math.max(Math.min(dqMax, dQ[i]), -dqMax);
                }
            }
            return dQ;
        }

        Matrix buildSingleAtomBtMatrix(int dim0, int dim, int cntBRows, int cntBCols, double[] XX, int[][] aQ, Matrix aB) {
            int maxsasize = 4;
            boolean venom = (debug != null);
            int ii1 = 0;
            int ii2 = 0;
            int ii3 = 0;
            int ii4 = 0;
            int atomc = 0;
            double[] aSa;
            if (cntBRows != 3) return null; // only 3D coordinates are handled

            if (aB == null) {
                aB = new Matrix(cntBRows, cntBCols);
            }
            int ax = cntBRows * dim0;
            aB.mType.clear(7);
            aB.nRows = cntBRows;
            aB.nCols = cntBCols;
            aSa = new double[cntBRows * maxsasize];

            // we fill the columns for this atom
            for (int j = 0; j < cntBCols; j++) {
                double[] aRefA, aRefB, ualb;
                VectClear(aSa.length, aSa, 0);
                // number of atoms referenced by this coordinate

                switch (aQ[j][0] & 0xF) {
                    case 0:
                    case 1:
                    case 2:
                        atomc = 1;
                        break;
                    case 3:
                        atomc = 2;
                        break;
                    case 4:

                        atomc = 3;
                        break;
                    case 8:
                    default:
                        // torsional
                        atomc = 4;
                        break;
                }
                if ((aQ[j][0] & 0xF) == 0) // x coordinate
                {
                    aSa[0] = 1.0;
                }

                if ((aQ[j][0] & 0xF) == 1) // y coordinate
                {
                    aSa[1] = 1.0;
                }
                if ((aQ[j][0] & 0xF) == 2) // z coordinate
                {
                    aSa[2] = 1.0;
                }

                if ((aQ[j][0] & 0xF) == 3) {
                    // bond stretch
                    ii1 = aQ[j][1] * cntBRows;
                    double[] uab = VectUnit(cntBRows, // dimm
                            VectSubstract(cntBRows, // dimm
                                    XX, aQ[j][2] * cntBRows, XX, ii1), 0, null);
                    // first atom: aSa:=aSa-uab
                    VectSubstract(cntBRows, aSa, 0, uab, 0, aSa, 0);
                    // second atom: aSa:=aSa+uab
                    VectAdd(cntBRows, aSa, cntBRows, uab, 0, aSa, cntBRows);

                }

                // angle case
                if ((aQ[j][0] & 0xF) == 4) {

                    ii1 = aQ[j][1] * cntBRows;
                    ii2 = aQ[j][2] * cntBRows;

                    ii3 = aQ[j][3] * cntBRows;
                    aRefA = VectSubstract(cntBRows,
                            XX, ii2,
                            XX, ii1);
                    // squared length of aRefA
                    double absr1 = VDot(cntBRows, aRefA, 0, aRefA, 0);

                    aRefB = VectSubstract(cntBRows,
                            XX, ii2,
                            XX, ii3);
                    double absr2 = VDot(cntBRows, aRefB, 0, aRefB, 0);
                    // unit normal of the plane: e=(aRefA x aRefB)/|aRefA x aRefB|
                    ualb = VectUnit(cntBRows, OuterProduct3D(aRefA, 0, aRefB, 0), 0, null);
                    // aRefA x e
                    double[] uperpA = OuterProduct3D(aRefA, 0, ualb, 0);
                    // first atom: aSa=aSa-(aRefA x e)/absr1
                    VectScale(cntBRows, uperpA, 0, -1.0 / (absr1), uperpA, 0);
                    VectAdd(cntBRows,
                            aSa, 0,
                            uperpA, 0, aSa, 0);
                    // central atom: aSa=aSa+(aRefA x e)/absr1
                    VectSubstract(cntBRows,
                            aSa, cntBRows,
                            uperpA, 0, aSa, cntBRows);

                    // e x aRefB
                    double[] uperpB = OuterProduct3D(ualb, 0, aRefB, 0);
                    // third atom: aSa=aSa-(e x aRefB)/absr2
                    VectScale(cntBRows, uperpB, 0, -1.0 / (absr2), uperpB, 0);
                    VectAdd(cntBRows,
                            aSa, 2 * cntBRows,
                            uperpB, 0, aSa, 2 * cntBRows);
                    // central atom: aSa=aSa+(e x aRefB)/absr2
                    VectSubstract(cntBRows,
                            aSa, cntBRows,
                            uperpB, 0, aSa, cntBRows);
                }

                // Torsional
                if ((aQ[j][0] & 0xF) == 8) {
                    double[] uv_ba, uv_bc, uv_cd;
                    ii1 = aQ[j][1] * cntBRows;
                    ii2 = aQ[j][2] * cntBRows;
                    ii3 = aQ[j][3] * cntBRows;
                    ii4 = aQ[j][4] * cntBRows;
                    uv_ba = VectSubstract(cntBRows, XX, ii1, XX, ii2);
                    uv_bc = VectSubstract(cntBRows, XX, ii2, XX, ii3);
                    uv_cd = VectSubstract(cntBRows, XX, ii3, XX, ii4);
                    double absr1 = Math.sqrt(VDot(cntBRows, uv_ba, 0, uv_ba, 0));
                    double absr2 = Math.sqrt(VDot(cntBRows, uv_bc, 0, uv_bc, 0));
                    double absr3 = Math.sqrt(VDot(cntBRows, uv_cd, 0, uv_cd, 0));
                    VectScale(cntBRows, uv_ba, 0, 1 / (absr1), uv_ba, 0); // normalized...
                    VectScale(cntBRows, uv_bc, 0, 1 / (absr2), uv_bc, 0);
                    VectScale(cntBRows, uv_cd, 0, 1 / (absr3), uv_cd, 0);

                    double cw1 = VDot(cntBRows, uv_ba, 0, uv_bc, 0);
                    double sw1 = 1 - cw1 * cw1;
                    double cw2 = VDot(cntBRows, uv_bc, 0, uv_cd, 0);
                    double sw2 = 1 - cw2 * cw2;

                    double[] v1 = OuterProduct3D(uv_ba, 0, uv_bc, 0);
                    double[] v2 = OuterProduct3D(uv_bc, 0, uv_cd, 0);

                    double c1 = -1 / ((absr1) * sw1);
                    double c2 = 1 / ((absr3) * sw2);
                    double c3 = (cw1) / ((absr2) * sw1);
                    double c4 = (cw2) / ((absr2) * sw2);

                    VectScaleAndAdd(cntBRows, aSa, 0, c1, v1, 0, aSa, 0);
                    VectScaleAndAdd(cntBRows, aSa, cntBRows, -c1 + (c3), v1, 0, aSa, cntBRows);
                    VectScaleAndAdd(cntBRows, aSa, cntBRows, (c4), v2, 0, aSa, cntBRows);
                    VectScaleAndAdd(cntBRows, aSa, 2 * cntBRows, -c2 - (c4), v2, 0, aSa, 2 * cntBRows);
                    VectScaleAndAdd(cntBRows, aSa, 2 * cntBRows, (-c3), v1, 0, aSa, 2 * cntBRows);
                    VectScaleAndAdd(cntBRows, aSa, 3 * cntBRows, c2, v2, 0, aSa, 3 * cntBRows);
                }

                // now we take the correct components
                for (int i = 0; i < atomc; i++) {
                    // current atom is referenced
                    if (aQ[j][1 + i] == dim) {
                        // copy the i-th component
                        for (int k = 0; k < cntBRows; k++) {
                            aB.setElement(k, j, aSa[(cntBRows * i) + k]);
                        }
                    }
                }
            }
            return aB;
        }
        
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
            bt_cAll.mType.clear(7);
            bt_cAll.nRows = nC;
            bt_cAll.nCols = nCA;

            double[] matrixRow = new double[maxVar*nD];

            int bondFwd = 0, bondIBak = 0, bondIFwd = 0, bondBak = 0;

            for (int aRow = 0; aRow < nC; ++aRow) {
                VectClear(maxVar*nD, matrixRow, 0);
                int cPtrBX = bt_cAll.pShft+bt_cAll.rowIndex(aRow);
                VectClear(nCA,bt_cAll.aVec,cPtrBX);

                int coordType = varList[aRow][0] & RICT.CT_MASKVALUE;
                int usedVar = 0;
                // number of atoms whose Cartesian block is written for this row
                int dimBX;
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
                    double[] dP = VectUnit(nD,VectSubstract(nD,xCart,varList[aRow][2]*nD,xCart,bondFwd),0,null);
                    VectSubstract(nD,matrixRow,0,dP,0,matrixRow,0);
                    VectAdd(nD,matrixRow,nD,dP,0,matrixRow,nD);
                }
                if (coordType == RICT.CT_BONDANGLE) {
                    bondFwd = varList[aRow][1]*nD;
                    bondIFwd = varList[aRow][2]*nD;
                    bondBak = varList[aRow][3]*nD;

                    double[] lABSq = VectSubstract(nD,xCart,bondIFwd,
                            xCart,bondFwd);
                    double lAB = VDot(nD,lABSq,0,lABSq,0);

                    double[] lBCSq = VectSubstract(nD,xCart,bondIFwd,
                            xCart,bondBak);
                    double lBC = VDot(nD,lBCSq,0,lBCSq,0);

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

                    VectScaleAndAdd(nD,matrixRow,0,factorA,uVec,0,matrixRow,0);
                    VectScaleAndAdd(nD,matrixRow,nD,-factorA+factorU,uVec,0,matrixRow,nD);
                    VectScaleAndAdd(nD,matrixRow,nD,factorV,vVec,0,matrixRow,nD);
                    VectScaleAndAdd(nD,matrixRow,2*nD,-factorD-factorV,vVec,0,matrixRow,2*nD);
                    VectScaleAndAdd(nD,matrixRow,2*nD,-factorU,uVec,0,matrixRow,2*nD);
                    VectScaleAndAdd(nD,matrixRow,3*nD,factorD,vVec,0,matrixRow,3*nD);
                }
                for (int aBC = 0; aBC < dimBX; ++aBC) {
                    VectCopy(nD,matrixRow,aBC*nD,bt_cAll.aVec,cPtrBX+varList[aRow][aBC+1]* nD);
                }
            }

            int nFrozen = 0;
            if (doFrozen) {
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

            int wkHandle = workingSpace.wEnd;

            int iIter = 0;
            while (iIter <= maxstep) {
                laststeps = iIter;
                int iItxMOD5 = iIter %5;
                Matrix bt_cAll = new Matrix(nD,nC);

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
                mitVMultiply(bt_cAtom,dq,0,qCAll,0);
                mtVMultiply(bt_cAtom,qCAll,0,qCIAll,0);
                // every fifth cycle after the 15th, shift the target internal coordinates
                if (iIter > 15 && iItxMOD5 == 0) {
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
                if (!Double.isInfinite(dXMax) && !Double.isNaN(dXMax)) {
                    workingSpace.wEnd = wkHandle;
                    if (!isConverged) {

                        // damp the step if it points back against the previous one
                        if (lastScale>0.0) {
                            double lXDotProjUSqrt = VDot(nCA,qCAll,0,dX,0);
                            if (lXDotProjUSqrt < 0.0) {
                                double lMOCurS = Math.sqrt(VDot(nCA,dX,0,dX,0))/lastScale;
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

			if (nDim != 3)
			    return 1;

			double[] QQ = rict.getInternalCoordinateValues();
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
				for (int iQ = 0; iQ < nQ; iQ++) {
					if ((qcs[iQ][0] & RICT.FLAG_FROZEN) == RICT.FLAG_FROZEN) {
						Q[iQ] = dQD[iQ];
						nFrozen++;
					}
					// Detect coordinate type
					int nCoord = qcs[iQ][0] & RICT.CT_MASKVALUE;
					// Number of atoms defining the coordinate
					int qlen;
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
					Optimization.miVMultiply(aB, dQD, 0, X1, 0);
					mVMultiply(aB, X1, 0, dQ, 0);
					Optimization.miVMultiply(aBfrozen, Q, 0, X1, 0);
					mVMultiply(aB, X1, 0, Q0, 0);
					X1 = Optimization.miVMultiply(aBfrozen, dQ, 0, X1, 0);
					Q = mVMultiply(aB, X1, 0, Q, 0);
					dQD = VectAdd(nQ, Q0, 0, VectSubstract(nQ, dQ, 0, Q, 0), 0, dQD, 0);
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
				workingSpace.wEnd = wEndSave;
				if (converged) {
					return 0;
				}

				// Damp the step when it turns back against the previous one
				if (lastScale > 0.0) {
					double dProj = VDot(abInternalCoordLength, dX, 0, Xm1, 0);
					if (dProj < 0.0) {
						double backScale = 1.0 / (1.0 - dProj / (Math.sqrt(VDot(abInternalCoordLength, Xm1, 0, Xm1, 0)) / lastScale));
						if (backScale < 0.8) {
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
				double stepScale = Math.max(0.01,
						Math.min(1.0,
						VDot(nQ, VectUnit(nQ, dQD, 0, null), 0, dQ, 0)
						/ VDot(nQ, VectUnit(nQ, dQD, 0, null), 0, dQD, 0))) * allowedScale;
				VectScaleAndAdd(abInternalCoordLength, cs, 0, stepScale, dX, 0, cs, 0);
				if (doDebug) {
					VectPrint("Realized internal coordinate step:", nQ, dQD, 0, debug);
					VectPrint("Cartesian coordinate step before scale", abInternalCoordLength, dX, 0, debug);
					debug.println("Scaling step by: " + stepScale);
					VectPrint("Cartesian coordinates after step", abInternalCoordLength, X1, 0, debug);
					VectPrint("Internal coordinates after step:", nQ, getQValues(nA, nDim, nQ, cs, qcs, null), 0, debug);
					rict.requestStructureWindow();
				}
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

	// Sorts eigenvalues together with their eigenvectors
    static public class sortEigValVect implements Sortable {
	    Matrix m = null;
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
	/* end of inner class workingSpace */
	
	
	/*************************************************************************
	*********** JacobiTransformation                                 *********** 
	*************************************************************************/
	public static class JacobiTransformation {
		
		public double[][] a;   
		public Matrix     d;
		public Matrix     v;
		public int        n;
		public int        nrot;
		
		static final double JACOBI_EPS = 0.00001;
		
		/**
		 * Creates a new JacobiTransformation instance
		 *
		 * @param testSym a Matrix value
		 */
		public JacobiTransformation(Matrix testSym){ 
			if(testSym.nCols != testSym.nRows) return; //only for square symmetric
			
			n      = testSym.nCols;
			a      = cpMatrixDB(testSym);

			double b[] = new double[n];
			double z[] = new double[n];
			
			BitSet lv;
			if(testSym.aLEV == null){
				v = new Matrix(n,n);
				v.mType.set(5);
				testSym.aLEV = v;
			}else v = testSym.aLEV;
			for (int i=0;i<n;i++){
				v.setElement(i, i, 1.0d);
			}
			
			if(testSym.aEVa == null){
				lv = new BitSet(8);
				lv.set(4);
				d = new Matrix(n,n,lv);
				testSym.aEVa = d;
			}else d = testSym.aEVa;
			
			for (int i=0;i<n;i++) {
				b[i] = a[i][i];
				d.setElement(i, i, b[i]);
			}
			
			int nIter = 50;
			
			double sm = 0.0;
			double tresh       = 0.0;
			double t,s,theta,tau,h,g,c;
			
			for(int iIter = 1; iIter <= nIter; iIter++){
				sm = 0.0;
				for (int ip = 0; ip < n-1; ip++){
					for (int iq = ip+1; iq < n; iq++) sm += Math.abs(a[ip][iq]);
				}
				if (Math.abs(sm) < JACOBI_EPS) return;
				
				if (iIter < 4)	tresh = 0.2*sm/(n*n);
				else tresh = 0.0;
				
				for (int ip = 0; ip < n-1; ip++){
					for (int iq = ip+1; iq< n; iq++){
						g       = 100.0*Math.abs(a[ip][iq]);
						theta   = d.getElement(ip, ip); //non-persistent d
						tau     = d.getElement(iq, iq); //non-persistent d
						
						if ((iIter > 4) && (Math.abs(theta)+g == Math.abs(theta)) && (Math.abs(tau)+g == Math.abs(tau))) {
							a[ip][iq] = 0.0;
						}else{
							if (Math.abs(a[ip][iq]) > tresh){
								tau = tau-theta;

								if ((Math.abs(tau)+g) == Math.abs(tau)){
									t = a[ip][iq]/tau;
								}else{
									theta = 0.5*tau/a[ip][iq];
									t     = 1.0/(Math.abs(theta)+Math.sqrt(1.0+theta*theta));
									if (theta < 0.0) t = -t;
								}
								c = 1.0/Math.sqrt(1+t*t);
								s = t*c;
								tau = s/(1+c);
								h = t*a[ip][iq];
								z[ip] -= h;
								z[iq] += h;
								
								d.setElement(ip, ip, d.getElement(ip, ip)-h); //non-persistent d
								d.setElement(iq, iq, d.getElement(iq, iq)+h); //non-persistent d
								
								a[ip][iq] = 0.0;
								for (int j = 0;         j < ip;  j++) rotate(a,j,ip,j,iq,tau,s);
								for (int j = ip+1;      j < iq;  j++) rotate(a,ip,j,j,iq,tau,s);
								for (int j = iq+1;      j < n;    j++) rotate(a,ip,j,iq,j,tau,s);
								for (int j = 0;         j < n;    j++) rotate(v,j,ip,j,iq,tau,s);
								++nrot;
							}
						}
					}
				}
				for (int ip = 0; ip < n; ip++) {
					b[ip] += z[ip];
					d.setElement(ip, ip, b[ip]);
					z[ip]  = 0.0;
				}
			}
		}
		
		void rotate(double[][] b,int ii,int ij,int ki,int kj,double c, double s){
			double tt,gg;
			
			tt          = b[ii][ij];
			gg          = b[ki][kj];
			b[ii][ij]   = tt-s*(gg+tt*c);
			b[ki][kj]   = gg+s*(tt-gg*c);
		}
		
		void rotate(Matrix b,int ii,int ij,int ki,int kj,double c, double s){
			double tt,gg;
			
			tt                             = b.aVec[b.pShft + ii*b.nCols + ij];
			gg                             = b.aVec[b.pShft + ki*b.nCols + kj];
			b.aVec[b.pShft + ii*b.nCols + ij] = tt-s*(gg+tt*c);
			b.aVec[b.pShft + ki*b.nCols + kj] = gg+s*(tt-gg*c);
			
		}
		
	}
	/* end of inner class JacobiTransformation */
	
	
	
	/*************************************************************************
	*********** SubSpace                                                *******
	*************************************************************************/
	public static class SubSpace{
		
		VectorSubSet vSSet    = null;
		VectorSet    vSet     = null;
		
		public BitSet      sSType   = null;
		
		public static final int lSSType =  4; //length of type
		
		public static final int UNIT_V  =  0; //normalize vectors (put in unit sphere)
		public static final int ORTH_V  =  1; //orthogonalize vectors (if 0, overlaping)
		public static final int SEQV_S  =  2; //use VectorSubSet convention over VectorSet
		public static final int DIAG_O  =  3; //maintain overlap matrix
		
		/**
		 * Creates a new SubSpace instance
		 *
		 * @param vSubSet a VectorSubSet value
		 */
		public SubSpace(VectorSubSet vSubSet){
			sSType  = new BitSet(lSSType);
			sSType.set(UNIT_V);
			sSType.set(ORTH_V);
			SetupSubSpace( vSubSet, null, sSType);
		}
		
		/**
		 * Creates a new SubSpace instance
		 *
		 * @param vSubSet a VectorSubSet value
		 * @param vSet a VectorSet value
		 */
		public SubSpace(VectorSubSet vSubSet, VectorSet vSet){
			SetupSubSpace( vSubSet, vSet, null);
		}
		
		/**
		 * Sets up the subspace.
		 *
		 * @param vSubSet a VectorSubSet value
		 * @param vSet a VectorSet value
		 * @param sSType a BitSet value
		 */
		public void SetupSubSpace(VectorSubSet vSubSet, VectorSet vSet, BitSet sSType){
			this.sSType = sSType;
			if( this.sSType == null ) this.sSType = new BitSet(lSSType); //normal mode
			this.vSSet   = vSubSet;
			if( vSet == null){
				this.vSet = new VectorSet(this.vSSet.nVec-1, this.vSSet.vSet.nVec, this.vSSet.vSet.vOvr);
				BitSet sType = this.vSet.sType;
				VectorSet subSet = this.vSet;
				if( sType.get(VectorSet.METR_M) ){
				}
				int j0=0;
				for(int i0=0;i0<this.vSet.nVec;i0++){
					int ik=i0+1;
					if( this.sSType.get(SEQV_S)) j0 = i0; //use VectorSubSet style - can be dangerous
					this.vSet.vSet[i0][this.vSet.vShft[i0]+this.vSSet.vInd[ik]]=-1.0;
					this.vSet.vSet[i0][this.vSet.vShft[i0]+this.vSSet.vInd[j0]]= 1.0;
				}
			}else{
				this.vSet = vSet;
			}
			if( this.sSType.get(UNIT_V) ){
				this.vSet.NormalizeSet();
				this.vSet.sType.set(VectorSet.UNIT_V);
			}
			if( this.sSType.get(ORTH_V) ){
				this.vSet.sType.set(VectorSet.ORTH_V);
				SchmidtO();
			}else{
				if( this.vSet.sType.get(VectorSet.UNIT_V) ){
					for(int ii=0;ii<this.vSet.nVec;ii++) this.vSet.Normalize(ii);
				}
			}
		}
		
		/**
		 * Builds the linear combination of the subspace vectors.
		 *
		 * @param coeff a double array
		 * @param shft an int value
		 * @param targSS a double array
		 * @param shftA an int value
		 * @return a double array
		 */
		public double[] LinComb(double[] coeff, int shft, double[] targSS, int shftA){
			int nVecSubSet=vSSet.vSet.vLen, nVecSS=vSet.nVec;
			if( targSS == null ) targSS = new double[nVecSubSet];
			else VectClear(nVecSubSet, targSS, shftA);
			
			double[] tmpVec = new double[vSet.vLen];
			for (int ii = 0; ii < nVecSS; ii++)
				VectScaleAndAdd(vSet.vLen,tmpVec,0,coeff[ii+shft],vSet.vSet[ii],vSet.vShft[ii],tmpVec,0);
			for (int ii = 0; ii < vSet.vLen; ii++)
				VectScaleAndAdd(nVecSubSet,targSS,shftA,tmpVec[ii],vSSet.vSet.vSet[ii],vSSet.vSet.vShft[ii],targSS,shftA);
			
			return targSS;
		}
		
		public void SchmidtO(){
			VSchmidtO(vSet,vSet,1.0e-4);
		}
		
		/**
		 * Components of a vector in the subspace.
		 *
		 * @param vec a double array
		 * @return a double array
		 */
		public double[] Components(double[] vec){
			return Components(vec,0,null,0);
		}
		
		/**
		 * Components of a vector in the subspace.
		 *
		 * @param vec a double array
		 * @param shft an int value
		 * @return a double array
		 */
		public double[] Components(double[] vec, int shft){
			return Components(vec,shft,null,0);
		}
		
		/**
		 * Components of a vector in the subspace.
		 *
		 * @param vec a double array
		 * @param shft an int value
		 * @param coeff a double array
		 * @param shftA an int value
		 * @return a double array
		 */
		public double[] Components(double[] vec, int shft, double[] coeff, int shftA){
			if( coeff == null ) coeff = new double[vSet.nVec];
			double[] tmpVec = new double[vSSet.vSet.nVec];
			
			for (int ii = 0; ii < vSSet.vSet.nVec; ii++)
				tmpVec[ii] = VDot(vSSet.vSet.vLen,vSSet.vSet.vSet[ii],vSSet.vSet.vShft[ii],vec,shft);
			for (int ii = 0; ii < vSet.nVec; ii++)
				coeff[ii] = VDot(vSet.vLen,vSet.vSet[ii],vSet.vShft[ii],tmpVec,0);
			
			return coeff;
		}
		
	}	
	/* end of inner class SubSpace */

	
	
	/*************************************************************************
	*********** VectorSubSet                                           *******
	*************************************************************************/
	public static class VectorSubSet {
		VectorSet vSet   = null;
		int       nVec   = 0;
		int[]     vInd   = null;
		
		//outer constructor
		public VectorSubSet(VectorSet master, int n, int[] ind) { SetupVectorSubSet(master,n,ind); }
		public VectorSubSet(VectorSet master, int n          ) { SetupVectorSubSet(master,n,vInd); }
		
		//inner constructor
		public void SetupVectorSubSet(VectorSet master, int n, int[] ind) {
			vSet = master;
			nVec = n;
			if(ind == null){
				int nVecAll = vSet.nVec;
				ind = new int[nVecAll];
				for(int ii=0; ii<nVec; ii++) ind[ii] = ii;
			}
			vInd = ind;
		}
		
		public void AddVector(double[] vec, int vecShft){
			int ii;
			int nTot = vInd.length;
			if ( nVec == nTot) {
				nVec--;
				ii    = vInd[0];
				for(int ij=0; ij<nVec; ij++)
					vInd[ij]= vInd[ij+1];
			}else ii      = vInd[nVec];
			vInd[nVec]= ii;
			ChangeVector(nVec,vec,vecShft);
			++nVec;
		}
		
		public void InsertVector(double[] vec, int vecShft){
			int ii;
			int nTot = vInd.length;
			if ( nVec == nTot)	nVec--;
			ii          = vInd[nVec];
			++nVec;
			for(int ij=nVec-1; ij>0; ij--)
				vInd[ij]=vInd[ij-1];
			vInd[0]=ii;
			ChangeVector(0,vec,vecShft);
		}
		
		public void ChangeVector(int index, double[] vec, int vecShft){
			vSet.ChangeVector(vInd[index],vec,vecShft);
		}
		
		public double vSetDot(int ii, int ij){
			return vSet.vSetDot(vInd[ii],vInd[ij]);
		}
		
		public void vSetVectAdd(int ii, int lenAdd, double[] whatAddVec, int whatAddShft){
			vSet.vSetVectAdd(vInd[ii],lenAdd,whatAddVec,whatAddShft);
		}
		
		public void vSetVectAdd(int ii, double[] whatAddVec){
			int lenAdd = whatAddVec.length;
			vSet.vSetVectAdd(vInd[ii],lenAdd,whatAddVec,0);
		}
		
		public void Normalize(int iend, int iorder){ Normalize(vInd[iend],vInd[iorder],1.e-7); }
		
		public void Normalize(int iend, double dtresh){ Normalize(vInd[iend],vInd[iend],dtresh); }
		
		public void Normalize(int iend){ Normalize(vInd[iend],vInd[iend],1.e-7); }
		
		public void Normalize(int iend, int iorder, double dtresh){ vSet.Normalize(iend,iend,dtresh); }
		
		public double[] Unit(int iend){ return vSet.Unit(vInd[iend],1.e-7); }
		
		public double[] Unit(int iend, double dtresh){ return vSet.Unit(vInd[iend],dtresh); }

		public void Print(String s){
			System.err.println(s);
			for(int ii=0; ii<nVec; ii++){
				for(int ij=0; ij<vSet.vLen; ij++) System.err.print(" " + vSet.vSet[vInd[ii]][vSet.vShft[vInd[ii]]+ij]);
				System.err.println();
			}
		}
		
	}
	/* end of inner class VectorSubSet */

	
	/*************************************************************************
	*********** VectorSet                                              *******
	*************************************************************************/
	public static class VectorSet {
		double[][]  vSet = (double[][]) null;
		int[]       vShft= null;
		int         nVec = 0;
		int         vLen = 0;
		
		Matrix      vOvr = null;
		Matrix      vMtr = null;
		
		public BitSet      sType     = null;
		
		public static final int lType =  4; //length of type
		
		public static final int UNIT_V  =  0; //normalize vectors (put in unit sph.)
		public static final int ORTH_V  =  1; //orthogonalize vectors (if 0, overlaping)
		public static final int METR_M  =  2; //use metric matrix
		public static final int VOVR_M  =  3; //maintain overlap matrix
		
		//outer constructor
		public VectorSet(int nVecMax, int vecLen, double[] vecSet0, 
						 int vecShft0, BitSet sType, Matrix vOvr, Matrix vMtr) { 
			CreateVectorSet(nVecMax, vecLen, vecSet0, vecShft0, sType, vOvr, vMtr);
		}
		
		//outer constructor
		public VectorSet(int nVecMax, int vecLen, double[] vecSet0, 
						 int vecShft0, BitSet sType) { 
			CreateVectorSet(nVecMax, vecLen, vecSet0, vecShft0, sType, null, null);
		}
		
		//outer special constructor
		public VectorSet(int nVecMax, int vecLen, double[] vecSet0, 
						 int vecShft0, Matrix vOvr) {
			sType      = new BitSet(lType);
			sType.set(VOVR_M);
			CreateVectorSet(nVecMax, vecLen, vecSet0, vecShft0, sType, vOvr, null);
		}
		
		//outer constructor
		public VectorSet(int nVecMax, int vecLen, double[] vecSet0, 
						 int vecShft0) { 
			CreateVectorSet(nVecMax, vecLen, vecSet0, vecShft0, null, null, null);
		}
		
		//outer constructor
		public VectorSet(int nVecMax, int vecLen, Matrix vMtr) { 
			CreateVectorSet(nVecMax, vecLen, null, 0, null, null, vMtr);
		}
		
		//outer constructor for one_element_vector_system
		public VectorSet(int nVecMax, int vecLen) { 
			CreateVectorSet(nVecMax, vecLen, null, 0, null, null, null);
		}
		
		//outer constructor for one_element_vector_system
		public VectorSet(int nVecMax, int vecLen, BitSet sType) { 
			CreateVectorSet(nVecMax, vecLen, null, 0, sType, null, null);
		}
		
		//inner constructor
		public void CreateVectorSet(int nVecMax, int vecLen, double[] vecSet0,
									int vecShft0, BitSet sType, Matrix vOvr, Matrix vMtr) {
			this.nVec  = nVecMax;
			this.vLen  = vecLen;
			vSet = new double[nVecMax][];
			vShft= new int[nVecMax];
			
			if(vecSet0 == null) {
				workingSpace ws = new workingSpace(nVec*vecLen);
				vecSet0  = ws.wVec;
				vecShft0 = ws.wPtr;
			}
			
			if (vecSet0 != null){
				for(int ii = 0; ii < nVec; ii++){
					vSet[ii] = vecSet0;
					vShft[ii]= vecShft0+ii*vLen;
				}
			}else System.exit(-1);
			
			if(sType != null) this.sType = sType;
			else this.sType = new BitSet(lType);
			
			if(vMtr != null) AddMetric(vMtr);
			
			if( this.sType.get(VOVR_M) || vOvr != null) AddOverlap(vOvr);
		}

		public void AddMetric(Matrix vMtr){
			sType.set(METR_M);
			this.vMtr = vMtr;
			if(this.vMtr == null){
				System.err.println("Required metric tensor is missing in VectorSet.");
				System.exit(-2);
			}
		}
		
		public void AddOverlap(){	AddOverlap(null); }
		
		public void AddOverlap(Matrix vOvr){
			sType.set(VOVR_M);
			this.vOvr = vOvr;
			if(this.vOvr == null){
				BitSet lv = new BitSet(8);
				lv.set(2);
				lv.set(1);
				this.vOvr = new Matrix(vSet.length,vSet.length,lv);
				UpdateOverlap();
			}
		}
		
		public void UpdateOverlap(){ UpdateOverlap(0,nVec); }
		
		public void UpdateOverlap(int remVec){
			if(vOvr == null){ AddOverlap(); return; }
			if( remVec < 0 ){
				for(int ii=0;ii<nVec;ii++){
					for(int ij=0; ij<=ii; ij++) vOvr.setElement(ii,ij,vSetDot0(ii,ij));
				}
			}else{
				for(int ij=0; ij<nVec; ij++) vOvr.setElement(remVec,ij,vSetDot0(remVec,ij));
			}
		}
		
		public void UpdateOverlap(int remStart, int remEnd){
			if(vOvr == null){ AddOverlap(); return; }
			for(int ii=remStart;ii<remEnd;ii++)
				for(int ij=0; ij<=ii; ij++) vOvr.setElement(ii,ij,vSetDot0(ii,ij));
		}
		
		public void ChangeVector(int remVec, double[] vec){ ChangeVector(remVec,vec,0); }
		
		public void ChangeVector(int remVec, double[] vec, int vecShft){
			if(vSet[remVec] == null) {
				vSet[remVec]  = vec;
				vShft[remVec] = vecShft;
			}else{
				VectCopy(vLen,vec,vecShft,vSet[remVec],vShft[remVec]);
			}
			if( sType.get(UNIT_V) ) Normalize(remVec);
			if(  sType.get(VOVR_M) ) UpdateOverlap(remVec);
		}
		
		public double vSetDot(int ii, int ij){
			if(  sType.get(VOVR_M) && vOvr != null ) return vOvr.getElement(ii,ij);
			if(  sType.get(METR_M)) return VDot(vLen,vSet[ii],vShft[ii],vSet[ij],vShft[ij],vMtr);
			else return VDot(vLen,vSet[ii],vShft[ii],vSet[ij],vShft[ij]);
		}
		
		public double vSetDot0(int ii, int ij){
			if(  sType.get(METR_M)) return VDot(vLen,vSet[ii],vShft[ii],vSet[ij],vShft[ij],vMtr);
			else return VDot(vLen,vSet[ii],vShft[ii],vSet[ij],vShft[ij]);
		}
		
		public void vSetVectAdd(int ii, int lenAdd, double[] whatAddVec, int whatAddShft){
			VectAdd(Math.min(vLen,lenAdd),vSet[ii],vShft[ii],whatAddVec,whatAddShft,vSet[ii],vShft[ii]);
			if( sType.get(VOVR_M)) UpdateOverlap(ii);
		}
		
		public void Normalize(int iend, int iorder){ Normalize(iend,iorder,1.e-7); }
		
		public void Normalize(int iend,		double dtresh){ Normalize(iend,iend,dtresh); }
		
		public void Normalize(int iend){ Normalize(iend,iend,1.e-7); }
		
		public void Normalize(int iend, int iorder, double dtresh){
			if(sType.get(METR_M))
				VectNormalize(vLen,vSet[iend],vShft[iend],vSet[iorder],vShft[iorder],vMtr,dtresh);
			else
				VectNormalize(vLen,vSet[iend],vShft[iend],vSet[iorder],vShft[iorder],null,dtresh);
			if( sType.get(VOVR_M)) UpdateOverlap(iorder);
		}
		
		public void NormalizeSet(double dtresh){
			if( !sType.get(UNIT_V)) for(int ii = 0;ii < nVec;ii++) Normalize(ii,ii,dtresh);
			sType.set(UNIT_V);
		}
		
		public void NormalizeSet(){	NormalizeSet(1.e-7); }

		
		public double[] Unit(int iloc){ return Unit(iloc,1.e-7); }
		
		public double[] Unit(int iloc, double iter){
			double[] dest;
			dest = new double[vLen];
			Unit(iloc,dest,0,iter);
			return dest;
		}
		
		public void Unit(int iloc,double[] dest, int shft, double iter){
			if(sType.get(METR_M))  VectNormalize(vLen,vSet[iloc],vShft[iloc],dest,shft,vMtr,iter);
			else  VectNormalize(vLen,vSet[iloc],vShft[iloc],dest,shft,null,iter);
		}
		
		
		public void Print(String s){
			System.err.println(s);
			for(int ii=0; ii<nVec; ii++){
				for(int ij=0; ij<vLen; ij++) System.err.print(" " + vSet[ii][vShft[ii]+ij]);
				System.err.println();
			}
		}
		
	}

    public static class Matrix {

        double zeroLimit = 1e-10;

        /// starting address of the array containing the matrix

        public double[] aVec;

        public int[] aInd;        /// starting address to index array

        public Matrix aMtr;          /// starting address to next matrix in a list

        public Matrix aLEV;         /// address of left eigenvector
        public Matrix aREV;         /// address of right eigenvector
        public Matrix aEVa;         /// address of eigenvalues by it's order
        public Matrix oMat;          /// address of another matrix
        public int nCols;

        public int nRows;

        public int aLen;       /// the current matrix array length
        public int pShft;

        public int nRank;

        public BitSet mType;         /// the current matrix type

        public static final int lType = 8;        /// the upper limit of our matrix types

        public static final int FULL_M = 0; /// is our matrix FULL (i.e. all elements)?
        public static final int SYMM_M = 1; /// is our matrix SYMMETRIC/HERMITIAN ?
        public static final int L_TRIA = 2; /// is our matrix TRIANGULAR (LEFT) ?
        public static final int U_TRIA = 3; /// is our matrix TRIANGULAR (RIGHT)?
        public static final int DIAG_M = 4; /// is our matrix DIAGONAL ?
        public static final int UNIT_M = 5; /// is our matrix UNITARY ?
        public static final int METR_M = 6; /// is our matrix METRIC ?
        public static final int HAVE_D = 7; /// is there a diagonalisation ?


        public Matrix(double[] aGrpVec, /// the matrix itself, an internal array
                      int tNRows, /// number of rows of the CONSTRUCTED matrix
                      int tNCols, /// number of cols.
                      int tPShft  /// the first indexth element of the matrix
        ) {                    /// FULL, NO HERMITIAN, NO INDEX, NO METR
            BitSet tBS = new BitSet(8);
            setupFullMatrix(aGrpVec, tNRows, tNCols, tPShft, null, tBS);
        }

        public Matrix(double[] aGrpVec, /// the matrix itself, an internal array
                      int tNRows /// number of rows of the CONSTRUCTED matrix
        ) {

            BitSet tBS = new BitSet(8);

            setupFullMatrix(aGrpVec, tNRows, aGrpVec.length / tNRows, 0, null, tBS);
        }

        public Matrix(double[] aGrpVec, /// the matrix itself, an internal array
                      int tNRows, /// number of rows of the CONSTRUCTED matrix
                      int tNCols,  /// number of columns
                      int tPShft,/// the first indexth element of the matrix
                      Matrix aMetr) {
            setupFullMatrix(aGrpVec, tNRows, tNCols, tPShft, aMetr, new BitSet(8));
        }

        public Matrix(double[] aGrpVec, /// the matrix itself, an internal array
                      int tNRows, /// number of rows of the CONSTRUCTED matrix
                      Matrix aMetr) {
            BitSet tBS = new BitSet(8);
            setupFullMatrix(aGrpVec, tNRows, aGrpVec.length / tNRows, 0, aMetr, tBS);
        }

        public Matrix(double[] aGrpVec) {

            BitSet tBS = new BitSet(8);
            tBS.set(DIAG_M);
            setupFullMatrix(aGrpVec, aGrpVec.length, aGrpVec.length, 0, null, tBS);
        }

        public Matrix(int tNRows, int tNCols) {
            setupFullMatrix(null, tNRows, tNCols, 0, null, null);
        }

        public Matrix(int tNRows, int tNCols, BitSet tmType) {

            setupFullMatrix(null, tNRows, tNCols, 0, null, tmType);

        }

        public Matrix(double[][] iMat) {
            BitSet tBS = new BitSet(8);
            storeDDMatrix(iMat, 0, tBS);
        }

        void storeDDMatrix(double[][] dMat, /// 2D matrix storable as a 2D array
                           int tPShft, /// indexth starting element
                           BitSet mType) { /// type of the given 2D matrix

            int oCols, oRows;  /// the original columns and rows

            oRows = dMat.length;
            oCols = 0;
            for (int a = 0; a < dMat.length; a++)
                oCols = Math.max(dMat[a].length, oCols);

            double[] aGrpVec = new double[oRows * oCols];

            for (int a = 0; a < dMat.length; a++)
                for (int b = 0; b < dMat[a].length; b++) {
                    aGrpVec[pShft + a * oCols + b] = dMat[a][b];
                }

            setupFullMatrix(aGrpVec, oRows, oCols, 0, null, mType);

        }

        void setupFullMatrix(double[] aGrpVec, /// the matrix itself
                             int tNRows, /// number of rows
                             int tNCols, /// number of cols.
                             int tPShft,/// the first indexth element of the matrix
                             Matrix aMetr, /// address to metric
                             BitSet tmType
        ) {  /// new matrix type
            int len;
            workingSpace tMem; /// temporarily allocated memory

            if (tNCols == 0) tNCols = tNRows;
            if (tNRows == 0) tNRows = tNCols;

            if (tmType != null) {

                mType = (BitSet) tmType.clone();
            } else mType = new BitSet(lType);
            mType.set(FULL_M);

            nRows = tNRows;
            nCols = tNCols;

            aVec = aGrpVec;

            len = 0; /// the array total length will be set here

            if (mType.get(L_TRIA) || mType.get(U_TRIA)) {
                nRows = Math.min(nRows, nCols);
                nCols = nRows;
                len = nCols * (nCols + 1) / 2;
            } else if (mType.get(DIAG_M)) {
                nRows = Math.min(nRows, nCols);
                nCols = nRows;
                len = nCols;
            } else len = nRows * nCols;

            aLen = len;

            if (aVec == null) {
                tMem = new workingSpace(len);
                aVec = tMem.wVec;
                pShft  = tMem.wPtr;
            }

            if (aMetr != null) {
                mType.set(METR_M);
                aMtr = aMetr;
            }
        }

        public double getElement(int checkrow,
                                 int checkcol) {
            double value = 0.;

            if (mType.get(Matrix.FULL_M)) {
                if (mType.get(Matrix.DIAG_M)) {
                    if (checkrow == checkcol) {
                        value = aVec[pShft + checkrow];
                    }
                } else if (mType.get(Matrix.L_TRIA)) {
                    if (mType.get(Matrix.SYMM_M) || (checkrow >= checkcol)) {

                        value = aVec[pShft + lIndex(checkrow, checkcol)];
                    }
                } else if (mType.get(Matrix.U_TRIA)) {
                    if ((mType.get(Matrix.SYMM_M)) || (checkrow <= checkcol)) {
                        if (mType.get(Matrix.SYMM_M) || (checkcol >= checkrow)) {
                            value = aVec[pShft + uIndex(checkrow, checkcol)];
                        }
                    }
                } else value = aVec[pShft + (checkrow * nCols + checkcol)];
            }
            return value;
        }

        public double[] getRow(int idx) {

            double[] idata = new double[nCols];
            getRow(idx, idata, 0);

            return idata;
        }


        public void getRow(int idx,
                           double[] idata,
                           int i0) {

            int cs, ce;

            if (mType.get(Matrix.FULL_M)) {
                if (!mType.get(Matrix.U_TRIA) && !mType.get(Matrix.U_TRIA)) {
                    if (mType.get(Matrix.DIAG_M)) {
                        VectClear(nCols, idata, i0);
                        idata[idx] = aVec[pShft + idx];
                    } else {
                        VectCopy(nCols, aVec, pShft + rowIndex(idx), idata, i0);
                    }
                } else {
                    cs = 0;
                    ce = nCols;
                    if (!mType.get(Matrix.SYMM_M)) {
                        if (mType.get(Matrix.U_TRIA)) {
                            cs = idx;
                            VectClear(idx + 1, idata, i0);
                        } else {
                            ce = idx + 1;
                            VectClear(nCols - ce, idata, i0 + ce);
                        }
                    }
                    for (int a = cs; a < ce; a++)
                        idata[a] = getElement(idx, a);
                }
            }

        }

        public double[] getCol(int idx) {

            double[] idata = new double[nRows];
            getCol(idx, idata, 0);

            return idata;
        }


        public void getCol(int idx, double[] idata, int i0) {

            int rs, re;

            if (mType.get(Matrix.FULL_M)) {
                if (!mType.get(Matrix.U_TRIA) && !mType.get(Matrix.U_TRIA)) {
                    if (mType.get(Matrix.DIAG_M)) {
                        VectClear(nCols, idata, i0);
                        idata[idx] = aVec[pShft + idx];
                    } else {
                        rs = 0;
                        re = nRows;
                        for (int a = rs; a < re; a++)
                            idata[a] = getElement(a, idx);

                    }
                } else {
                    rs = 0;
                    re = nCols;
                    if (!mType.get(Matrix.SYMM_M)) {
                        if (mType.get(Matrix.U_TRIA)) {
                            rs = idx;
                            VectClear(idx + 1, idata, i0);
                        } else {
                            re = idx + 1;
                            VectClear(nCols - re, idata, i0 + re);
                        }
                    }
                    for (int a = rs; a < re; a++)
                        idata[a] = getElement(a, idx);
                }
            }

        }

        public void setElement(int checkrow, int checkcol, double value) {
            if (mType.get(Matrix.FULL_M)) {
                if (mType.get(Matrix.DIAG_M)) {
                    if (checkrow == checkcol) {
                        aVec[pShft + checkrow] = value;
                    }
                } else if (mType.get(Matrix.L_TRIA)) {
                    if (mType.get(Matrix.SYMM_M) || (checkrow >= checkcol)) {

                        aVec[pShft + lIndex(checkrow, checkcol)] = value;
                    }
                } else if (mType.get(Matrix.U_TRIA)) {
                    if (mType.get(Matrix.SYMM_M) || (checkcol >= checkrow)) {
                        aVec[pShft + uIndex(checkrow, checkcol)] = value;
                    }
                } else aVec[pShft + (checkrow * nCols + checkcol)] = value;
            }
            mType.clear(HAVE_D);
        }

        public void setRow(int row, double[] values, int vPShft) {
            if (mType.get(Matrix.FULL_M)) {
                if (mType.get(Matrix.DIAG_M)) {
                    aVec[pShft + row] = values[vPShft + row];
                } else if (mType.get(Matrix.L_TRIA)) {
                    for (int a = 0; a <= row; a++) aVec[pShft + lIndex(row, a)] = values[vPShft + a];
                } else if (mType.get(Matrix.U_TRIA)) {
                    for (int a = row; a < nCols; a++) aVec[pShft + uIndex(row, a)] = values[vPShft + a];
                } else VectCopy(nCols, values, vPShft, aVec, pShft + rowIndex(row));
            }
            mType.clear(Matrix.HAVE_D);
        }

        public int rowIndex(int idx) {
            if (mType.get(L_TRIA)) return lIndex(idx, 0);
            else if (mType.get(U_TRIA)) return uIndex(idx, 0);
            else if (mType.get(DIAG_M)) return idx;
            return idx * nCols;
        }

        public int endIndex() {
            int dLen = 0, w;
            if (mType.get(L_TRIA)) w = lIndex(nRows, nRows);
            else if (mType.get(U_TRIA)) w = uIndex(nRows, nRows);
            else if (mType.get(DIAG_M)) w = nRows - 1;
            else w = nRows * nCols - 1;
            return w + 1;
        }

        private static int lIndex(int checkrow, int checkcol) {
            int a, b;
            a = Math.max(checkrow, checkcol);
            b = Math.min(checkrow, checkcol);
            return (a * (a + 1) / 2 + b);
        }

        private int uIndex(int checkrow, int checkcol) {
            int a, b;
            b = Math.min(checkrow, checkcol);
            a = Math.max(checkrow, checkcol);
            return (nCols * b - b * (b - 1) / 2 + a - b);
        }


        public double rowDot(int a, int b) {
            double value = 0., bc[], mbc[];

            if (mType.get(Matrix.METR_M)) {
                bc = getRow(b);
                mbc = mVMultiply(this, bc, 0);
                getRow(a, bc, 0);
                value = VDot(nCols, bc, 0, mbc, 0);
            } else if (mType.get(Matrix.FULL_M)) {
                if (!mType.get(Matrix.U_TRIA) && !mType.get(Matrix.U_TRIA)) {
                    if (mType.get(Matrix.DIAG_M)) {
                        if (a == b)
                            value = aVec[pShft + a] * aVec[pShft + a];
                    } else {
                        value = VDot(nCols, aVec, pShft + a * nCols, aVec, pShft + b * nCols);
                    }
                } else { /// triangular type

                    int cs, ce;

                    cs = 0;
                    ce = nCols;
                    if (!mType.get(Matrix.SYMM_M)) {
                        if (mType.get(Matrix.U_TRIA)) cs = Math.max(a, b);
                        else ce = Math.min(a, b) + 1;
                    }
                    for (int ix = cs; ix < ce; ix++) value += getElement(a, ix) * getElement(b, ix);
                }
            }
            return value;
        }

        public double colDot(int a, int b) {
            double value = 0.;
            for (int iy = 0; iy < nRows; iy++) value += aVec[pShft + iy * nCols + a] * aVec[pShft + iy * nCols + b];
            return value;
        }

        public void removeRows(int rs, int rr) throws RuntimeException {

            int ce, re, rl;

            rs = Math.max(0, rs); /// clamp the range to the existing rows
            re = Math.min(nRows - rs, rr);

            if (mType.get(L_TRIA) || mType.get(L_TRIA))
                throw new RuntimeException("Triangular matrix is not allowed in removeRows.");

            ce = rs + re;
            if (ce >= nRows) {
                nRows = rs;
            } else {
                rl = endIndex() - rowIndex(ce);
                ce = ce - rs;
                VectCopy(rl, aVec, pShft + rowIndex(rs + re), pShft + rowIndex(rs));

                nRows -= re;
            }
            if (mType.get(Matrix.DIAG_M)) nCols = nRows;
        }

        public void insertRows(int rs, int rr) {
            insertRows(rs, rr, null, 0);
        }

        public void insertRows(int ts, int tr, double[] tdata, int i0) {
            int re;

            if (mType.get(L_TRIA) || mType.get(L_TRIA)) return;
            if (nRows * nCols > aLen) return;
            re = 0;

            re = ts + tr;

            if (ts != nRows) {
                VectCopy(endIndex() - rowIndex(ts),
                        aVec, pShft + rowIndex(ts), pShft + rowIndex(re));
            }

            re = tr * nCols;
            if (tdata != null) VectCopy(re, aVec, pShft + rowIndex(ts), tdata, i0);

            nRows += tr;
            if (mType.get(Matrix.DIAG_M)) nCols = nRows;
        }

        public void Unitary() {
            Unitary(zeroLimit);
        }

        public void Unitary(double tlimit) {

            if (mType.get(FULL_M) && !(mType.get(L_TRIA) || mType.get(U_TRIA) || mType.get(DIAG_M)))
                for (int a = 0; a < nRows; a++)
                    VectNormalize(nCols, aVec, pShft + a * nCols, aVec, pShft + a * nCols);
            /// we have to normalize each row

        }

        public Matrix Transpose() {

            BitSet tmType = new BitSet(8);

            int ts = 5;

            for (int a = 0; a < ts; a++)
                if (mType.get(a)) tmType.set(a);

            Matrix itM = new Matrix(nCols, nRows, tmType);

            if (mType.get(DIAG_M)) VectCopy(nRows, aVec, pShft, itM.aVec, itM.pShft);
            else
                for (int c = 0; c < nCols; c++)
                    for (int r = 0; r < nRows; r++) itM.setElement(c, r, getElement(r, c));

            return itM;
        }

        /// idx: 0 averages both halves, 1 copies the lower half, 2 copies the upper half
        public void Symmetrize(int idx) {
            int ix, iy;


            if (mType.get(SYMM_M)) return;

            if (mType.get(L_TRIA) || mType.get(U_TRIA) || ((idx < 0) | (idx > 2))) {
                System.err.println("Error in matrix symmetrization.");
                System.exit(-1);
            }

            for (iy = 0; iy < nRows; iy++)
                for (ix = 0; ix < iy; ix++) {
                    double xValue, yValue;

                    xValue = getElement(iy, ix);
                    yValue = getElement(ix, iy);

                    if (idx == 0) {
                        setElement(iy, ix, (xValue + yValue) / 2.);
                        setElement(ix, iy, (xValue + yValue) / 2.);
                    } else if (idx == 1) {
                        setElement(iy, ix, xValue);
                        setElement(ix, iy, xValue);
                    } else if (idx == 2) {
                        setElement(iy, ix, yValue);
                        setElement(ix, iy, yValue);
                    }
                }
            mType.set(SYMM_M);
            if (mType.get(FULL_M) && !(mType.get(L_TRIA) || mType.get(U_TRIA) || mType.get(DIAG_M)))
                for (int a = 0; a < nRows; a++)
                    VectNormalize(nCols, aVec, pShft + a * nCols, aVec, pShft + a * nCols);
            /// we have to normalize each row

        }

        public void Diagonalize(double value, double maxEV) {
            matrixDiagonalize(this, value, maxEV);
        }

        public void Diagonalize(double value) {
            matrixDiagonalize(this, value, 0.);
        }

        public void Diagonalize() {
            if (!mType.get(HAVE_D))
                matrixDiagonalize(this, zeroLimit, 0.);
        }

        public void checkRank(double dlimit) {
            Optimization.SetRank(this, dlimit);
        }

        public void checkRank() {
            Optimization.SetRank(this, zeroLimit);
        }

        public void Print() {
            Print("Matrix printout");
        }

        public void Print(String text) {

            System.err.println(text);
            for (int a = 0; a < nRows; a++) {
                for (int b = 0; b < nCols; b++)
                    System.err.print(debugPrintout.formatNumber(8, 4, getElement(a, b)));
                System.err.println();
            }
        }

        public void Print(String text, debugPrintout out) {
            if (out != null) {
                out.println(text);
                for (int a = 0; a < nRows; a++) {
                    for (int b = 0; b < nCols; b++)
                        out.print(debugPrintout.formatNumber(8, 4, getElement(a, b)));
                    out.println();
                }
            } else Print(text);

        }
    }

}
