package beldetia.marvin.modules;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.debug.debugPrintout;

import java.util.BitSet;

public class Optimization
{
    static debugPrintout debug;

    /** Subtracts two vectors.
     * If result is null, returns a new double[].
     */
    public static double [] VectSubstract(int n, double a[], int a_pos, double b[], int b_pos, double result[], int res_pos)
    {
        // A null result makes a fresh array of exactly n and forces res_pos to 0; a
        // caller-supplied result must hold res_pos+n elements.
        if (result == null)
        {
            result = new double[n];
            res_pos = 0;
        }
        // Elements are written in order, so result may be the same array as a or b at the same
        // offset; with shifted overlapping ranges earlier writes feed later reads.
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
		// The console fallback keeps the label and the 8-wide, 4-decimal number format, so both
		// outputs line up the same way.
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
        // The output is a + r*b; with r = -1 it equals VectSubstract, with r = 0 it copies a.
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

        // The first branch is taken only when flags 4 and 0 are both set on a; each row j of b is
        // scaled by a's diagonal element (j,j), so a is treated as diagonal and only a.nCols rows
        // of b are read.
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
                // Column j of b is gathered once into dColl so each dot product reads contiguous
                // memory; dColl is sized by b.nRows, which must equal a.nCols.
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
                    // Dense result written row-major directly: element (i,j) sits at pShft +
                    // i*nCols + j.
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
        // The result inherits flag 0 if either operand has it; all other flags start cleared, so
        // the result is stored as a plain dense matrix.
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

        // The triangular path fills (i,j) for j<=i only; a*transpose(a) is always symmetric, which
        // is the case matrixDiagonalize relies on.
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
            // r(i,j) is the dot product of row i of a with row j of b, so r must be at least
            // b_rows by a_rows.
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

    	// The result is a.nRows by b.nRows; e.g. a 3x5 times the transpose of a 4x5 gives 3x4.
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
                    // Note the (j,i) order: row j of the result comes from column j of a.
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
                // The result is a.nCols by b.nRows, e.g. a 5x3 and a 4x5 give 3x4.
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
        // Only the first min(nCols, b_len) entries take part, so a shorter b truncates the product
        // instead of reading past b_len.
        int min_i_j = Math.min(a.nCols, b_len);
        // With flag 4 the matrix is multiplied element by element with b over min_i_j entries, so
        // aVec is read as a diagonal of that length.
        if (a.mType.get(4))
            VVMul(min_i_j, a.aVec, a.pShft, b, b_pos, r, r_pos);
        else if (a.mType.get(2) && a.mType.get(1))
        {
            // packed symmetric storage: element (i,j) equals element (j,i)
            int tr = Math.min(a.nCols, a_rows);
            // r is zeroed first because the loop only accumulates into it.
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
            // Rows of a matrix without flag 0 are written as 0.0, so the product is only computed
            // when that flag is set.
            if (a.mType.get(0))
            {
                if (a.mType.get(2) || a.mType.get(3))
                {
                    int st = 0;
                    int en = a.nCols;
                    // For a non-symmetric triangular matrix only the stored half is summed: flag 3
                    // reads columns i..nCols-1 (upper), otherwise columns 0..i (lower).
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
			// Divisors with magnitude at or below 1e-07 leave r untouched, so r keeps its old
			// value there; with a fresh array this is 0.0.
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

    /**
     * Solves with the pseudo-inverse built from the eigen decomposition: project b on aLEV, divide
     * by the nRank eigenvalues, then map back through the transpose of aREV. Decomposition runs
     * lazily on the first call and is reused while flag 7 stays set.
     */
    public static double [] miVMultiply(Matrix a, double b[], int b_pos, double r[], int r_pos) {
		if(!(a.mType.get(7))) a.Diagonalize();
		double t[] = mVMultiply(a.aLEV, b, b_pos);
		// The division is done in place on t, and eigenvalues below 1e-07 leave that component
		// undivided.
		t = vectVectDivide(a.nRank, t, 0, a.aEVa.aVec, a.aEVa.pShft, t, 0);
		return mtVMultiply(a.aREV, t, 0, r, r_pos);
		}

    public static double [] mitVMultiply(Matrix a, double b[], int b_pos)
	{
		double r[] = new double[a.nRows];
		return mitVMultiply(a, b, b_pos, r, 0);
		}

    /**
     * Same as miVMultiply with the roles of aLEV and aREV swapped, giving the transposed
     * pseudo-inverse product.
     */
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
		// The transpose product is a linear combination of a's rows weighted by b, so a must be
		// row-major with nCols entries per row.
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
        // Only total lengths are compared, so matrices of equal size but different shape are still
        // copied element for element; a mismatch ends the process.
        if (a.aLen == r.aLen)
        {
        	VectCopy(a.aLen, a.aVec, a.pShft, r.aVec, r.pShft);
        	// Flag 7 marks a matrix with eigen data; r must already hold eigen arrays large
        	// enough, since they are written into, not allocated.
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
    	// Rank is left unchanged when no eigenvalues exist.
    	if (a.aEVa == null) return;
		int nrDown = 0, nrUp = a.aEVa.nRows;
		// Eigenvalues are expected sorted by magnitude descending; nrDown counts leading values
		// above zero and nrUp marks the end of the last one at or below it. A nonzero value after
		// a zero one stops the count, e.g. magnitudes 5, 0, 3 give a rank of 1.
		for(int nrRow = 0; nrRow < a.aEVa.nRows; ++nrRow) {
			if (Math.abs(a.aEVa.getElement(nrRow, nrRow)) > zero) {
				if (nrRow >= nrUp) break;
				++nrDown;
			}
			if (Math.abs(a.aEVa.getElement(nrRow, nrRow)) <= zero) nrUp = nrRow + 1;
		}
		int nrZ = nrUp - nrDown;
		if (nrZ > 0) {
			// The small eigenvalues are dropped together with the matching eigenvector rows; aREV
			// is skipped when it shares the object with aLEV so it is not trimmed twice.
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
		// Flag 7 means already diagonalized; the call is a no-op until that flag is cleared.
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
				// A non-symmetric matrix is reduced through a*transpose(a): its eigenvectors give
				// the left vectors and its eigenvalues are squares, so their square roots are
				// taken below.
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
				// For square matrices each right vector is made to point along its left vector: a
				// negative overlap flips the vector and the sign of the value. An overlap near
				// zero triggers symmetrizing and another pass.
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
		// The eigenvector row counts are trimmed so both match the rank.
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
    	// Nothing to sort for missing or empty eigenvalues.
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
    		// The debug tables cover nRows-2 columns, so the last pair is not printed.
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
    	// The result is checked after every sort and a failure is reported but not thrown, so
    	// callers go on with the unsorted data.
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

}
