package beldetia.marvin.modules;
import beldetia.marvin.modelling.debug.debugPrintout;

import java.util.BitSet;

public class Optimization { 
	
	boolean Debug = true;
	
	static debugPrintout debug=null; 
	
	/**
	 * the object we try to minimize
	 */
	FunctionOptimization funct = null;
	
	/**
	 * Maximum number of iteration in Brent.
	 */
	private int ITMAX_brent = 100; 
	
	double dBrent(double[] ax, double[] res, double[] o) {
	    /* Returns the minimum value of the passed function.*/
	    int          iter;

	    double e      = 0,
	            d      = 0,
	            a, b, u, oxm, tol1, tol2, d1, d2, u1, u2, olde,
	            ox, ow, ov, fx, fw, fv, fu, dx, dw, dv, du;

	    // The bracket [a, b] is taken from the outer points ax[0] and ax[2] in either order; ax[1]
	    // is the starting best point and should lie inside the bracket.
	    a  =  ax[0]<ax[2]  ?   ax[0]  : ax[2];
	    b  =  ax[0]>ax[2]  ?   ax[0]  : ax[2];
	    ox = ow = ov = ax[1];
	fw = fv = fx = FuncAtScaledStep (ox, o);
	dv=dw=dx=GradAtScaledStep (ox, o);

	for (iter=0;iter<ITMAX_brent;iter++) {
		oxm = 0.5*(a+b);
		// The 1e-10 term keeps the tolerance positive when ox is zero; with res[1]=0.01 and ox=2
		// the tolerance is 0.02 plus 1e-10.
		tol1 = res[1]*Math.abs(ox)+1e-10;
		tol2 = 2.0*tol1;
		// Stops when the best point is within tolerance of the bracket midpoint, or when it lies
		// within 5% of b's value from the upper end. res[1] is the relative tolerance and res[0]
		// receives the abscissa of the minimum.
		if (Math.abs(ox-oxm) <= (tol2-0.5*(b-a)) || ((b-ox)<b*0.05)) {
			res[0]=ox;
			if (debug != null && debug.getWillPrint())
				debug.println("Dbrent #1: "+ox+" in "+iter+" steps.");
			return  fx;
		}
		// A secant step on the derivative is tried only when the step before last was larger than
		// the tolerance; otherwise the bracket is bisected.
		if (Math.abs(e)>tol1) {
			d1 = 2.0*(b-a);
			d2 = d1;
			
			// Each secant estimate uses the derivatives at two points; when they are equal the
			// estimate stays at 2(b-a), which is outside the bracket and so is rejected below.
			if (dw != dx) d1=(ow-ox)*dx/(dx-dw);
			if (dv != dx) d2=(ov-ox)*dx/(dx-dv);
	          
			u1 = ox+d1;
			u2 = ox+d2;
			// An estimate is accepted only when it lies strictly inside (a, b) and points
			// downhill, which means opposite in sign to the derivative at ox.
			boolean ok1 = (a-u1)*(u1-b) > 0.0 && dx*d1 <= 0.0;
			boolean ok2 = (a-u2)*(u2-b) > 0.0 && dx*d2 <= 0.0;
			olde = e;
			e = d;
			if (!ok1 && !ok2) {
				// Bisects toward the side the derivative points down to: a when dx is
				// non-negative, b otherwise; e records that whole half-interval.
				d=0.5*(e = (dx >= 0.0 ? a-ox : b-ox));
			} else {
				if (ok1 && ok2) {
					d = Math.abs(d1)<Math.abs(d2) ? d1:d2 ;
				} else if (ok1) {
					d = d1;
				} else {
					d = d2;
				}
				// The step must be less than half the step before last, or the iteration falls
				// back to bisection so it cannot stall.
				if (Math.abs(d)<=Math.abs(0.5*olde)) {
					u = ox+d;
				         
					// A trial point closer than tol2 to either end is replaced by a minimal step
					// of tol1 toward the midpoint.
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
		
		// Steps smaller than tol1 are pushed up to tol1 so the function is always evaluated at a
		// distinct point.
		if (Math.abs(d)>=tol1) {
			u = ox+d;
			fu  = FuncAtScaledStep (u,o);
		} else {
			u  = ox+ sign (tol1,d);
			fu = FuncAtScaledStep (u,o);
			// When even the minimal step raises the value, ox is taken as the minimum and returned
			// without a further derivative call.
			if (fu > fx) {
				/* Final step went too far*/
				res[0] = ox;
				if (debug != null && debug.getWillPrint())
					debug.println("Dbrent #2: "+ox+" in "+iter+" steps.");
				return fx;
			}
		}
		du = GradAtScaledStep (u, o);
		// A new best point shrinks the bracket from the side opposite u, and the history moves
		// down: w goes to v, x to w, u becomes x.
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
			// Otherwise u becomes the new end of the bracket, and is kept as w or v when it beats
			// them or when they coincide with x.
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
	// On running out of iterations 0 is returned and res[0] is not updated. This line requires
	// debug to be non-null when Debug is true.
	if (Debug) debug.println("Iteration limit reached in dbrent");
	return 0;
	}


	/**
	 * Central difference of f along direction b from point a at step t, with h = 1e-4; it costs
	 * two calls to f.
	 */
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
	
	/**
	 * Returns the magnitude of a with the sign of b, and zero b counts as positive: sign(3, -1) is
	 * -3 and sign(-3, 0) is 3.
	 */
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
	    // When type flags 2 or 3 are set on either matrix, elements are read one by one through
	    // getElement. Otherwise the rows are read directly from the backing array, with row r
	    // starting at pShft + r*nCols.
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
		// The metric is applied by multiplying it with w first, so the result is v' M w.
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

			  // This overload checks the lengths of V and v and ends the process with status -2 on
			  // a mismatch. The metric m it selects is not used.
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
		// c holds the nVec projection coefficients first, then from offset sc the vLen-long
		// combination of those projections.
		double[] c = new double[V.nVec+V.vLen];
		int sc = V.nVec;
		for (int i=0;i<V.nVec;i++) {
			// Each vector is copied to slot p, has its projection on the p vectors already kept
			// subtracted, and is kept only if its norm then exceeds eps. A rejected slot is
			// overwritten by the next vector, so o stays dense.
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
		// nVec of o becomes the number of vectors kept, which is at most V.nVec.
		o.nVec = p;
	}
	
	public static void VCoeff (		int  len, 
							double[] v, int sv,
							int  nu, 
							double[][] u,int shu[],
							Matrix m,
							double[] c, int sc)
	{
		  // A newly allocated c is local, so the caller never sees the coefficients; callers must
		  // pass their own array.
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
		// Here the nu vectors lie back to back in nd, the i-th starting at shn + i*len.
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

		 // Gathers entries: ar[sr+i] = a[sa+comp[i]]. With comp = {2,0}, the result is a[2], a[0].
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
		 // Scatters entries into a cleared area of exlen: ar[sr+ext[i]] = a[sa+i]. The ext indices
		 // must be below exlen.
		 for (int i=0;i<len;i++) ar[sr+ext[i]] = a[sa+i];
		 return ar;
	}
	
	public static Matrix MDot (VectorSet u, VectorSet V, Matrix re){
		Matrix mm=null;
		// The shared metric is used only when both sets carry type flag 2 and reference the same
		// metric matrix object.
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
		   // When both sets are the same arrays with the same shifts, the result is created as a
		   // square matrix flagged with bits 1 and 2.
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
      // A negative squared norm, which an indefinite metric can give, is treated as zero.
      r = (r < 0.0) ? 0 : Math.sqrt (r);
	  // A norm not above eps clears w and returns false instead of dividing by a near-zero value.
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
		// Copying within the same array goes to the overlap-aware overload.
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
	  // l must be at least 1; with absv the largest magnitude is returned, not the signed value.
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
		  // An empty range returns index 0, and so does a range whose largest entry comes first;
		  // ties keep the earliest index. The result is relative to sa.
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
		// Scales row i of m into row ir of mr over m.nCols entries, addressing rows directly in
		// the backing arrays.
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
	
}
