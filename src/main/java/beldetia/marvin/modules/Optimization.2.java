package beldetia.marvin.modules;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.util.SimpleCanceller;

import java.util.BitSet;

public class Optimization {

	static debugPrintout debug;
	SimpleCanceller canceller = null;
	boolean Debug = true;
	boolean Use_Derivatives = true;
	boolean Time_Check = false;
	private long Time_Limit = 50000L;
	int ITMAX_frprmin = 5000;
	private int ITMAX_brent = 100;
	double[] var = null;
	double[] grad = null;
	BitSet funcFlags = null;
	FunctionOptimization funct = null;

	/* conjugate gradient */
	double CGMin (double ep, int[] iter, long start) {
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
		double[] f_2 = new double[2];

		x2 = new double[n];
		
		/* request function value and gradient */
		funcFlags.set ( 3 );
		funcFlags.set ( 0 );
		funcFlags.set ( 1 );
		double fcur = funct.GetFunction ( funcFlags );
		double fp = fcur, alam = 0.0, alamin = 0.0;
		
		for ( i=0; i < n; i++ ) g[i] = grad[i];
		for ( i=0; i < n; i++ ) {
			d[i] = -g[i];
			h[i] = g[i] = d[i];
		}

		for ( its = 0; its < ITMAX_frprmin; its++ ) {
			if ( Debug ) debug.incLevel ( "empty" );
			// Hitting the time limit sets its to the maximum, so the current pass still completes
			// and then the loop ends.
			if ( Time_Check && System.currentTimeMillis () - Time_Limit > start ) {
				if (Debug) debug.println ("Time limit reached in Optimization.");
				its = ITMAX_frprmin;
			}
			iter[0] = its;
			undo = false;

			if ( Use_Derivatives ) {
				deltaMax = 0.01;
				/* limit the RMS length of the trial step to deltaMax */
				delta = step * Math.min (1.0, deltaMax / (step * Math.sqrt (dot (g, g) / n)) );
				for ( i=0; i < n; i++ ) g[i] *= delta;

				// var is saved into x2 first because the line search may evaluate at other points;
				// the final position is rebuilt from x2 below.
				for ( i=0; i < n; i++ ) x2[i] = var[i];
				alam = lineSearch ( g, f_2 );
				// The scale found by the line search is folded into step, so the next iteration's
				// trial step starts from the last accepted length.
				temp = delta * f_2[0];
				for ( i=0; i < n; i++ ) g[i] *= f_2[0];
				// The accepted move is clamped again to an RMS of deltaMax after scaling by the
				// line-search result, so var never moves more than that per iteration.
				delta = Math.min (1.0, deltaMax / Math.sqrt (dot (g, g) / n) );
				for ( i=0; i < n; i++ ) var[i] = x2[i] + delta * g[i];
				step = temp * delta;
				
				funcFlags.set ( 3 );
			}
						
			/* restart when stalled or every 25 iterations */
			restart = fp - fcur <= eps || (iter[0]+1) % 25 == 0;
			fp = Math.min ( fp, fcur );

			/* request function value and gradient */
			funcFlags.set ( 3 );
			funcFlags.set ( 0 );
			funcFlags.set ( 1 );
			fcur = funct.GetFunction ( funcFlags );
			
			for ( i=0; i < n; i++ ) g[i] = grad[i];
			
			gg = gam = 0.0;
			for ( i=0; i < n; i++ ) {
				gg += d[i] * d[i];  //previous gradient*gradient
				// d still holds the previous search gradient (already negated), so g+d is g minus
				// the previous gradient and gam becomes the Polak-Ribiere numerator.
				gam += ( g[i] + d[i]) * (g[i] );
			}
		if ( Debug ) {
			debug.println ( " Opt: " + restart + " " + its + " " + Math.sqrt(gg/n) + " " + fcur);
			debug.decLevel (" Opt: " + restart + " " + its + " " + Math.sqrt(gg/n) + " " + fcur);
		}
			// Converged when the RMS of the previous gradient drops below ep; the returned value
			// is the line-search result, not fcur.
			if ( Math.sqrt(gg/n) < ep ) {
				return alam;
			}
			
			// ( g - g_prev) * g
			gam /= gg;
			
			for ( i=0; i < n; i++ ) {
				d[i] = -g[i];
				// On restart gam is zeroed so the new direction is plain steepest descent,
				// dropping the conjugate history in h.
				if ( restart ) gam = 0.0;
				g[i] = h[i] = d[i] + gam * h[i];
			}
			
			if ( canceller != null )
				if ( canceller.isCancelled() )
					break;
		}
		if (Debug) debug.println (" Iteration limit reached in CGMin");
		return fcur;
	}
	
	double dot ( double[] x, double[] y ) {
		double sum = 0.0;
		int xl = x.length;
		int yl = y.length;
		// Only the common prefix of the two arrays is summed.
		int n = xl < yl ? xl : yl;
		for ( int i=0; i < n; i++ ) {
			sum += x[i] * y[i];
		}
		return sum;
	}

	double linmin ( double[] p, double[] xi ) {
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
		fx = brent ( ax_b, xx_b, p_c, xi_c );

		for ( j=0; j < n; j++ ) {
			// xx_b[0] holds the minimising scale after brent, so xi becomes the actual step and p
			// moves by it in place.
			xi[j] *= xx_b[0];
			p[j] += xi[j];
		}

		return fx;
	}
	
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
		final double BIG = 1000.0;
		double LMD_MIN = 0.0, LMD_MAX = BIG;
		double rct = 0.0001;
		double gmm = 1.0;
		int ITMAX = 1000;
		
		double lmd_new, lmd_i, dl, denom;
		
		if ( !FIND_MIN ) {
			// For a non-minimum search lambda must keep the lowest eigenvalue shifted above zero,
			// with a 0.001 margin, and stays below BIG minus that eigenvalue.
			LMD_MIN = Math.max ( 0.0, -REV.aEVa.getElement ( 0, 0 ) +0.001 );
			LMD_MAX = BIG - REV.aEVa.getElement ( 0, 0 );
		}
		
		if ( TRUST_RADIUS ) LMD0 = Math.min ( Math.max ( LMD_MIN, LMD0 ), LMD_MAX );
		
		if ( Result == null ) {
			Result = new double[eigenvalues.length];
		}
		
		double ESMALL = 0.0000001;
		boolean finished = false;
		double mag = 0.0;		
		
		int nLEV = REV.nRank;
		double[] LEV_fc = mVMultiply ( REV.aLEV, eigenvalues );
		double[] v1 = new double[REV.nRank];

		double lambda = LMD0;
		double lambda_old = LMD0;

		for ( int icycle = 0; icycle < ITMAX && !finished; icycle++ ) {
			for ( int i = 0; i < nLEV; i++ ) {
				lmd_i = REV.aEVa.getElement ( i, i );
				if ( FIND_MIN ) lmd_i = Math.abs ( lmd_i );
				denom = lmd_i + lambda;
				// Near-singular shifted eigenvalues give a zero component instead of dividing by
				// almost zero.
				if ( Math.abs ( denom ) <= ESMALL ) denom = 0.0;
				else denom = 1.0 / denom;
				v1[i] = - LEV_fc[i] * denom;
			}
			if ( TRUST_RADIUS ) {
				lmd_new = -VDot ( nLEV, v1, 0, LEV_fc, 0 );
				// lower bound on lambda from the shell radius
				if ( SHELLRADIUS > 0 ) {
					// With a positive shell radius, lambda is kept at least as large as the RMS
					// step length over the radius times lambda, which pulls long steps back toward
					// the shell.
					lmd_new = Math.max ( lmd_new, ( lambda * Math.sqrt ( VDot ( nLEV, v1, 0, v1, 0 ) / nLEV ) / SHELLRADIUS ) );
				}
				lmd_new = Math.min ( Math.max ( LMD_MIN, lmd_new ), LMD_MAX );
				if ( !( Math.abs ( lmd_new ) <= ESMALL ) ) {
					// If the new lambda barely differs from the one two updates back, the damping
					// factor gmm shrinks by sqrt(2)/2 (about 0.707) to stop oscillation.
					if ( Math.abs ( ( lmd_new - lambda_old ) / lmd_new ) <= rct ) {
						gmm *= Math.sqrt ( 2.0 ) / 2.0;
					}
				}
				dl = lmd_new - lambda;
				lambda_old = lambda;
				lambda = lambda + gmm * dl;
				finished = Math.abs ( lambda ) <= ESMALL;
				if ( !finished ) finished = Math.abs ( dl / lambda ) <= rct;
			} else {
				// Without trust-radius iteration the step is computed once with LMD0.
				finished = true;
			}
		}

		if ( REV.aREV.nRows != REV.nRank ) {
		}
		mtVMultiply ( REV.aREV, v1, 0, Result, 0 );
		return Result;
	}

	void mnbrak ( double[] ax_b, double[] fx_b, double[] p_c, double[] xi_c ) {
		double GOLD = 1.618034;
		int MAXIT = 100;
		double TINY = 1.e-20;
		double dum = 0.0;

		fx_b[0] = f1dim ( ax_b[0], p_c, xi_c );
		fx_b[1] = f1dim ( ax_b[1], p_c, xi_c );

		// Only one golden-ratio extension is made past 1.0, to 1+1.618*(1-0) = 2.618; the bracket
		// is not checked to hold a minimum.
		ax_b[2] = ax_b[1] + GOLD * ( ax_b[1] - ax_b[0] );
		fx_b[2] = f1dim (ax_b[2], p_c, xi_c );
	}

	void mnBracket ( double[] ax_b, double[] fx_b, double[] p_c ) {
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

		fx = f1dim ( x, p_c, xi_c );
		fw = fv = fx;

		for ( iter = 0; iter < ITMAX_brent; iter++ ) {
			xm = 0.5*(a+b);
			// The tolerance is relative to |x| with ZEPS as a floor, so a minimum at x=0 still has
			// a nonzero tolerance.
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
				// The parabolic step is rejected, falling back to a golden section, if it is not
				// under half the step before last or would leave (a,b).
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
			fu = f1dim ( u, p_c, xi_c );

			if ( fu <= fx ) {
				if ( u >= x ) a = x; else b = x;
				v = w; w = x; x = u;
				fv = fw; fw = fx; fx = fu;
			} else {
				if ( u < x ) a = u; else b = u;
				// A worse point u can still replace v or w, keeping the two best other points for
				// the next parabolic fit.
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
	
	double Brent ( double[] ax_b, double[] xx_b, double[] p_c ) {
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
		
		if (debug != null && debug.getWillPrint()) {
			// Debug only: samples the function and its derivative at 21 evenly spaced points
			// across the bracket.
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
		
		dw=dv=dx=du=df1dim ( bx, p_c, xi_c );

		d = etemp = 0.0;
		
		for ( iter = 0; iter < ITMAX_brent; iter++ ) {
			xm = 0.5*(a+b);

			tol2 = 2.0 * ( tol1 = xx_b[1] * Math.abs(x) + ZEPS );
			
			// stop when x is at a minimum ( average of (a,b) close to x)
			// or close to the upper bound
			if ( Math.abs ( x - xm ) <= tol2 - 0.5*(b-a) || b-x < b*0.05 ) {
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
						// If both estimates are usable the shorter step is taken.
						d = (Math.abs(du1) < Math.abs(du2)) ? du1 : du2;
					} else if ( ok1 ) {
						d = du1;
					} else {
						d = du2;
					}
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
		// On reaching the iteration limit 0.0 is returned and xx_b[0] keeps its earlier value,
		// unlike brent, which returns fx.
		return 0.0;
	}
}
