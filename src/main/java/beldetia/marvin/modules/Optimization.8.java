package beldetia.marvin.modules;

import java.util.BitSet;

public class Optimization {
	
	/*************************************************************************
	*********** Working space                                        *********** 
	*************************************************************************/
	public static class workingSpace{ 
		
		public static double[] w           = null;
		public static int      wLen        = 0;
		public static int      wEnd        = 0;
		public double[]        wVec        = null;
		public int             wPtr        = -1;
		
		/**
		 * Creates a new workingSpace instance
		 *
		 * @param size an int value
		 */
		public workingSpace(int size){
			// A negative size sets up the shared static pool of -size doubles. Calling it again
			// drops the old pool and resets wEnd, so any earlier wVec slices no longer point into
			// the new pool.
			if(size < 0){ //special call to setup initial workingSpace
				if(w == null){
					w    = new double[-size];
					wLen = -size;
					wEnd = 0;
				}else{ 
					System.err.println("Reallocation is not allowed in workingSpace yet, doing reset.");
					w    = new double[-size];
					wLen = -size;
					wEnd = 0;
				}
			}else{
				// Takes a slice [wEnd, wEnd+size) of the shared pool and advances wEnd. The pool
				// is never released here, so slices keep growing until a negative-size reset. When
				// the pool is missing or too small, a private array is allocated with wPtr 0.
				if(w != null && wEnd+size <= wLen){
					wPtr  = wEnd;
					wVec  = w;
					wEnd += size;
					VectClear(size, wVec, wPtr);
				}else{
					wVec = new double[size];
					wPtr = 0;
				}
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
			// Non-square input leaves every field unset, so a, d and v stay null.
			if(testSym.nCols != testSym.nRows) return; //only for square symmetric
			
			n      = testSym.nCols;
			// Works on a copy, so the caller's matrix keeps its values while the off-diagonal
			// entries here are zeroed.
			a      = cpMatrixDB(testSym);

			double b[] = new double[n];
			double z[] = new double[n];
			
			BitSet lv;
			// v and d are cached on the input matrix and reused. Later calls overwrite their
			// contents, and only the diagonal of v is reset to 1, so a reused v is expected to
			// hold zeros off the diagonal.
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
			
			// Gives up after 50 sweeps. d then holds the current diagonal, which may not have
			// converged.
			int nIter = 50;
			
			double sm = 0.0;
			double tresh       = 0.0;
			double t,s,theta,tau,h,g,c;
			
			for(int iIter = 1; iIter <= nIter; iIter++){
				sm = 0.0;
				for (int ip = 0; ip < n-1; ip++){
					for (int iq = ip+1; iq < n; iq++) sm += Math.abs(a[ip][iq]);
				}
				// Converged once the sum of absolute upper off-diagonal values drops below
				// JACOBI_EPS.
				if (Math.abs(sm) < JACOBI_EPS) return;
				
				// During the first three sweeps only entries above 0.2*sm/n^2 are rotated. For
				// example, with sm=1 and n=4 the threshold is 0.0125.
				if (iIter < 4)	tresh = 0.2*sm/(n*n);
				else tresh = 0.0;
				
				for (int ip = 0; ip < n-1; ip++){
					for (int iq = ip+1; iq< n; iq++){
						g       = 100.0*Math.abs(a[ip][iq]);
						theta   = d.getElement(ip, ip); //non-persistent d
						tau     = d.getElement(iq, iq); //non-persistent d
						
						// After sweep 4, an off-diagonal entry too small to change either diagonal
						// value in floating point is set to zero without rotating.
						if ((iIter > 4) && (Math.abs(theta)+g == Math.abs(theta)) && (Math.abs(tau)+g == Math.abs(tau))) {
							a[ip][iq] = 0.0;
						}else{
							if (Math.abs(a[ip][iq]) > tresh){
								tau = tau-theta;

								// When tau is so large that g is lost against it, t is
								// approximated by a/tau, which avoids overflow in theta*theta.
								if ((Math.abs(tau)+g) == Math.abs(tau)){
									t = a[ip][iq]/tau;
								}else{
									theta = 0.5*tau/a[ip][iq];
									t     = 1.0/(Math.abs(theta)+Math.sqrt(1.0+theta*theta));
									// t is the smaller root of t^2+2*theta*t-1=0, keeping the
									// rotation angle at or below pi/4.
									if (theta < 0.0) t = -t;
								}
								c = 1.0/Math.sqrt(1+t*t);
								s = t*c;
								tau = s/(1+c);
								h = t*a[ip][iq];
								z[ip] -= h;
								z[iq] += h;
								
								// The diagonal is updated inside the sweep. Its exact value is
								// rebuilt from b plus the summed z at the end of each sweep to
								// limit round-off.
								d.setElement(ip, ip, d.getElement(ip, ip)-h); //non-persistent d
								d.setElement(iq, iq, d.getElement(iq, iq)+h); //non-persistent d
								
								a[ip][iq] = 0.0;
								// These three loops touch only the upper triangle (row index less
								// than column index). The lower triangle of a is never read.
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
		
		/**
		 * Applies one Jacobi rotation to the element pair (ii,ij) and (ki,kj). The caller passes
		 * tau=s/(1+c) as c, so tt-s*(gg+tt*c) equals c*tt-s*gg.
		 */
		void rotate(double[][] b,int ii,int ij,int ki,int kj,double c, double s){
			double tt,gg;
			
			tt          = b[ii][ij];
			gg          = b[ki][kj];
			b[ii][ij]   = tt-s*(gg+tt*c);
			b[ki][kj]   = gg+s*(tt-gg*c);
		}
		
		void rotate(Matrix b,int ii,int ij,int ki,int kj,double c, double s){
			double tt,gg;
			
			// Matrix elements are stored row-major at aVec[pShft + row*nCols + col].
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
			// A null type means no flags: no normalization and no orthogonalization unless the
			// given VectorSet already carries UNIT_V.
			if( this.sSType == null ) this.sSType = new BitSet(lSSType); //normal mode
			this.vSSet   = vSubSet;
			if( vSet == null){
				// Builds nVec-1 difference vectors in the coordinates of the parent set: row i0
				// gets -1 at index ik=i0+1 and +1 at index j0, so each row is v[ik]-v[j0]. With
				// SEQV_S clear, j0 stays 0 and every row is relative to the first vector, e.g.
				// v1-v0, v2-v0. With SEQV_S set, rows are consecutive differences, e.g. v1-v0,
				// v2-v1.
				this.vSet = new VectorSet(this.vSSet.nVec-1, this.vSSet.vSet.nVec, this.vSSet.vSet.vOvr);
				BitSet sType = this.vSet.sType;
				VectorSet subSet = this.vSet;
				if( sType.get(VectorSet.METR_M) ){
				}
				int j0=0;
				for(int i0=0;i0<this.vSet.nVec;i0++){
					int ik=i0+1;
					if( this.sSType.get(SEQV_S)) j0 = i0; //use VectorSubSet style - can be dangerous
					// This writes into the coordinate rows of vSet and assumes they start at zero,
					// as a fresh workingSpace slice or array does.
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
			// A new target starts at zero. A given one is cleared from shftA onward before
			// accumulating.
			if( targSS == null ) targSS = new double[nVecSubSet];
			else VectClear(nVecSubSet, targSS, shftA);
			
			// Two stages: the subspace coefficients are first combined in the coordinates of the
			// parent set, then expanded into the parent set's vectors.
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
			// This is the transpose of LinComb. It takes dot products with the parent vectors,
			// then with the subspace rows, using plain dot products without a metric.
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
		/**
		 * vInd is still null at this point, so the identity mapping for the first n vectors is
		 * always built.
		 */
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
			// When full, the oldest index vInd[0] is removed and its storage slot is reused for
			// the new vector at the end, like a ring buffer.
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
			// When full, the slot of the last entry is reused and moved to the front, and the
			// other entries shift down one place.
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
		
		/**
		 * iorder and the indices are not remapped here. The callers above already pass vSet
		 * indices through vInd.
		 */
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
			// Every vector shares one backing array, with vector ii starting at offset
			// vecShft0+ii*vLen.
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
				// The overlap matrix is sized by vSet.length (nVecMax) and filled for rows
				// 0..nVec-1, lower triangle only.
				this.vOvr = new Matrix(vSet.length,vSet.length,lv);
				UpdateOverlap();
			}
		}
		
		public void UpdateOverlap(){ UpdateOverlap(0,nVec); }
		
		public void UpdateOverlap(int remVec){
			// When there is no overlap matrix yet, it is created and fully filled instead.
			if(vOvr == null){ AddOverlap(); return; }
			if( remVec < 0 ){
				for(int ii=0;ii<nVec;ii++){
					for(int ij=0; ij<=ii; ij++) vOvr.setElement(ii,ij,vSetDot0(ii,ij));
				}
			}else{
				// Refreshes only row remVec. Entries stored as (ij,remVec) with ij>remVec are not
				// refreshed here.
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
			// A null slot adopts the caller's array without copying, so later changes by the
			// caller show through. Otherwise the values are copied into the existing slot.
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
			// Reads from the cached overlap, so it is only current if every change went through
			// ChangeVector, Normalize or vSetVectAdd.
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
			// Does nothing once UNIT_V is set, so vectors changed since then are not normalized
			// again by this call.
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
	/* end of inner class VectorSet */
	
	
	
}
