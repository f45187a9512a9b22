/*
 * Minimizes a multivariate function by Polak–Ribière conjugate-gradient descent, taking all values
 * from f and all gradients from df. frprmin picks each search direction and hands it to linmin.
 * linmin copies the point and direction, brackets a minimum along that line with mnbrak, refines
 * it with brent, and then moves the caller's point in place. f1dim maps a step length to a point
 * on the line. A wall-clock limit, per-stage iteration caps and a debug flag are instance fields
 * read during the run.
 */
package beldetia.marvin.modules;

public class FRPRMinimalization {
    boolean Time_Check = true;
    /**
     * Compared against the startTime passed to frprmin, not against when this object was made.
     */
    long Time_Limit = 5000; // in milliseconds

    boolean Debug = false;

    //OPTIMIZATION PARAMETERS:
    int ITMAX_frprmin = 300;
    /**
     * Caps brent's refinement; when the cap is hit, brent returns its best point so far.
     */
    int ITMAX_brent = 100;

    /**
     * Golden ratio, used by mnbrak to grow each new bracket step.
     */
    static double GOLD = 1.618034;
    static double EPS = 1.0e-10;

    /**
     * Returns the last line-minimum value and leaves the minimizer in p. iter[0] receives the
     * index of the current pass, bc is handed to df unchanged, and grd is only tested for null
     * further down.
     */
    double frprmin(double p[], double grd[][], double gtol, int[] iter,
                   double[] bc, long startTime) throws Exception {

        double fret = 0.0;
        double fp = f(p);
        int n = p.length;

        final double g[] = new double[n];
        double[] xi;
        final double[] h = new double[n];

        // the gradient array is reused as the search direction
        xi = df(p, bc);
        // Starts with steepest descent: g, h and the direction all equal the negated gradient.
        for (int j = 0; j < n; j++) {
        	g[j] = -xi[j];
            xi[j] = h[j] = g[j];
        }

        for (int its = 0; its < ITMAX_frprmin; its++) {
            
            if (Time_Check) {
            	 // Setting its to the cap still lets the current pass finish; the loop then ends
            	 // after the increment.
            	 if (System.currentTimeMillis() - Time_Limit > startTime) {
            		 if (Debug) {
            			 System.err.println("Time limit reached in Optimization.");
            		 }
                     its = ITMAX_frprmin;
            	 }
            }
            
            iter[0] = its;
            fret = linmin(p, xi, grd);

            // Relative-change test. Example: fret 1.0, fp 1.001 and gtol 1e-3 give 0.002 on the
            // left and about 0.002001 on the right, so the method returns.
            if (2.0 * Math.abs(fret - fp) < gtol * ((Math.abs(fret) + Math.abs(fp)) + EPS)) {
                return fret;
            }

            fp = f(p);
            
            xi = df(p, bc);
            
            double gg = 0.0, dgg = 0.0;

            for (int j = 0; j < n; j++) {
                gg += g[j] * g[j];
                // g holds the previous negated gradient, so dgg sums (new minus old gradient)
                // times new gradient, the Polak–Ribière numerator.
                dgg += (xi[j] + g[j]) * xi[j];
            }

            if (gg == 0.0) {// if gradient vector is exactly zero, then return
                return fret;
            }

            // Example: gg 4 and dgg 1 give gam 0.25, so the new direction is the negated gradient
            // plus a quarter of the previous direction.
            double gam = dgg / gg;

            for (int j = 0; j < n; j++) {
            	g[j] = -xi[j];
                xi[j] = h[j] = g[j] + gam * h[j];
            }
        }

        if (Debug) {
            System.err.println(" Iteration limit reached in frprmn");
        }

        return fret;
    }

    /**
     * Works on copies so bracketing and refinement never see p change. Only the final loop writes
     * back, scaling xi by the step found and adding it to p, so xi leaves holding the actual
     * displacement.
     */
    double linmin(double p[], double xi[], double[][] grd) throws Exception {
        double tol = 2.0e-10;
        double fret = 0.0;
        int j, ncom;
        int n = p.length;
        double pcom[] = new double[n], xicom[] = new double[n];

        ncom = n;
        for (j = 0; j < ncom; j++) {
            pcom[j] = p[j];
            xicom[j] = xi[j];
        }

        double[] ax = new double[3];
        double[] fa = new double[3];
        double[] xmin = new double[2];

        ax[0] = 0.0;
        ax[1] = 1.0;

        // shrink the step until the function value is defined
        while (grd != null && Double.isNaN(f1dim(ax[1], pcom, xicom))) {
            ax[1] = ax[1] / 2.0;
        }

        xmin[0] = 0.0;// position of the minimum
        // brent reads this as its fractional tolerance and writes the best step into xmin[0].
        xmin[1] = tol;// min precision

        mnbrak(ax, fa, pcom, xicom, grd);
        fret = brent(ax, xmin, pcom, xicom);

        for (j = 0; j < n; j++) {
            xi[j] *= xmin[0];
            p[j] += xi[j];
        }

        return fret;
    }

    double f1dim(double x, double pcom[], double xicom[]) throws Exception {
        double[] xt = new double[pcom.length];

        for (int j = 0, n = pcom.length; j < n; j++) {
            xt[j] = pcom[j] + x * xicom[j];
        }

        return f(xt);
    }

    /**
     * Rewrites ax and fa in place into a triple whose middle value is lowest, ready for brent.
     * Each pass fits a parabola through the three points, and GLIMIT caps how far past ax[2] the
     * fitted point may go, at 100 times the current step.
     */
    void mnbrak(double ax[], double fa[], double pcom[], double xicom[], double[][] grd) throws Exception {
        double dum, fu;
        int GLIMIT = 100;
        double u, ulim;
        double TINY = 1.0e-20;
        double r, q;

        fa[0] = f1dim(ax[0], pcom, xicom);
        fa[1] = f1dim(ax[1], pcom, xicom);

        // swap so that the function decreases from ax[0] to ax[1]
        if (fa[1] > fa[0]) {
            dum = ax[0];
            ax[0] = ax[1];
            ax[1] = dum;
            dum = fa[1];
            fa[1] = fa[0];
            fa[0] = dum;
        }

        double asc = GOLD;
        ax[2] = ax[1] + asc * (ax[1] - ax[0]);

        // shrink the step until the function value is defined
        while (grd != null && Double.isNaN(fa[2] = f1dim(ax[2], pcom, xicom))) {
            asc /= 2.0;
            ax[2] = ax[1] + asc * (ax[1] - ax[0]);
        }

        while (fa[1] > fa[2]) {
            r = (ax[1] - ax[0]) * (fa[1] - fa[2]);
            q = (ax[1] - ax[2]) * (fa[1] - fa[0]);
            // TINY keeps the denominator away from zero when the three points are nearly
            // collinear, and sign preserves the sign of q - r.
            u = ax[1] - ((ax[1] - ax[2]) * q - (ax[1] - ax[0]) * r)
                    / (2.0 * sign(Math.max(Math.abs(q - r), TINY), q - r));
            ulim = ax[1] + GLIMIT * (ax[2] - ax[1]);

            // The fitted point lies between ax[1] and ax[2]; it either closes the bracket at once
            // or is replaced by a golden step.
            if ((ax[1] - u) * (u - ax[2]) > 0.0) {
                fu = f1dim(u, pcom, xicom);

                if (fu < fa[2]) {
                    ax[0] = ax[1];
                    ax[1] = u;
                    fa[0] = fa[1];
                    fa[1] = fu;
                    return;
                } 
                else if (fu > fa[1]) {
                    ax[2] = u;
                    fa[2] = fu;
                    return;
                }

                u = ax[2] + GOLD * (ax[2] - ax[1]);
                fu = f1dim(u, pcom, xicom);
            } 
            else if ((ax[2] - u) * (u - ulim) > 0.0) {
                fu = f1dim(u, pcom, xicom);

                if (fu < fa[2]) {
                    ax[1] = ax[2];
                    ax[2] = u;
                    u = ax[2] + GOLD * (ax[2] - ax[1]);
                    fa[1] = fa[2];
                    fa[2] = fu;
                    fu = f1dim(u, pcom, xicom);
                }
            } 
            else if ((u - ulim) * (ulim - ax[2]) >= 0.0) {
                u = ulim;
                fu = f1dim(u, pcom, xicom);
            } 
            else {
                u = ax[2] + GOLD * (ax[2] - ax[1]);
                fu = f1dim(u, pcom, xicom);
            }

            // Drops the oldest point and shifts the others down; the loop repeats until fa[1] is
            // no larger than fa[2].
            ax[0] = ax[1];
            ax[1] = ax[2];
            ax[2] = u;
            fa[0] = fa[1];
            fa[1] = fa[2];
            fa[2] = fu;
        }
    }

    /**
     * Returns the magnitude of a with the sign of b, with zero counting as positive: sign(3, -2)
     * is -3 and sign(3, 0) is 3.
     */
    static double sign(double a, double b) {
        return b >= 0.0 ? Math.abs(a) : -Math.abs(a);
    }

    /**
     * Refines the bracketed minimum by mixing parabolic steps with golden-section steps. a and b
     * bound the interval, x is the best point, w the second best and v the previous w.
     */
    double brent(double[] ax, double[] xmin, double[] pcom, double[] xicom) throws Exception {
        // Fraction of the larger segment taken by a golden-section step, equal to 2 minus the
        // golden ratio.
        double CGOLD = 0.3819660;
        double ZEPS = 1.0e-10;

        double a, b, u = 0.0, etemp, fu = 0.0, fv, fw, fx, p = 0.0, q, r, tol1,
                tol2, v, w, x, xm;
        double d = 0.0, e = 0.0;

        a = (ax[0] < ax[2] ? ax[0] : ax[2]);
        b = (ax[0] > ax[2] ? ax[0] : ax[2]);
        x = w = v = ax[1];
        fw = fv = fx = f1dim(x, pcom, xicom);

        for (int iter = 0; iter < ITMAX_brent; iter++) {
            xm = 0.5 * (a + b);
            tol2 = 2.0 * (tol1 = xmin[1] * Math.abs(x) + ZEPS);

            // Converged once x lies within about twice the tolerance of the interval midpoint,
            // measured against half the interval width.
            if (Math.abs(x - xm) <= (tol2 - 0.5 * (b - a))) {
                xmin[0] = x;

                return fx;
            }

            if (Math.abs(e) > tol1) {
                r = (x - v) * (fx - fw);
                q = (x - w) * (fx - fv);
                p = (x - w) * q - (x - v) * r;
                q = 2.0 * (q - r);

                if (q > 0.0) {
                    p = -p;
                }

                q = Math.abs(q);
                etemp = e;
                e = d;

                // The parabolic step is rejected if it is not smaller than half the step before
                // last, or if it lands outside (a, b); a golden-section step into the larger
                // segment is taken instead.
                if ((Math.abs(p) >= Math.abs(0.5 * q * etemp))
                        || (p <= q * (a - x)) || (p >= q * (b - x))) {
                    e = (x >= xm ? a - x : b - x);
                    d = CGOLD * e;
                } 
                else {
                    d = p / q;
                    u = x + d;

                    if ((u - a < tol2) || ((b - u) < tol2)) {
                        d = sign(tol1, xm - x);
                    }
                }
            } 
            else {
                e = (x >= xm ? a - x : b - x);
                d = CGOLD * e;
            }

            // Steps shorter than tol1 are lengthened to tol1 in the same direction.
            u = (Math.abs(d) >= tol1 ? x + d : x + sign(tol1, d));
            fu = f1dim(u, pcom, xicom);

            if (fu <= fx) {
                if (u >= x) {
                    a = x;
                } 
                else {
                    b = x;
                }

                v = w;
                w = x;
                x = u;
                fv = fw;
                fw = fx;
                fx = fu;
            } 
            else {
                if (u < x) {
                    a = u;
                } 
                else {
                    b = u;
                }

                // Keeps w and v as the two best points other than x for the next parabola.
                if ((fu <= fw) || (w == x)) {
                    v = w;
                    w = u;
                    fv = fw;
                    fw = fu;
                } 
                else if ((fu <= fv) || (v == x) || (v == w)) {
                    v = u;
                    fv = fu;
                }
            }
        }

        xmin[0] = x;

        if (Debug) {
            System.err.println("Iteration limit reached in brent");
        }

        return fx;
    }
    
    /**
     * Returns 0 for every input here; every function value in the minimization comes through this
     * method.
     */
    double f(double[] x) throws Exception {
    	return 0;
    }
    
    /**
     * Returns an all-zero gradient of length x.length; bc is not read here.
     */
    double[] df(double[] x, double[] bc) {
    	return new double[x.length];
    }
    
    /**
     * Needs at least one element, since the first read is a[a.length - 1]; it then scans from the
     * end toward index 0.
     */
    static double min(double[] a) {
		double min = a[a.length - 1];
		for (int i = a.length - 2; i >=0; i--) {
			min = (a[i] < min) ? a[i] : min;
		}
		return min;
	}
}
