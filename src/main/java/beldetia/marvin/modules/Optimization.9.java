package beldetia.marvin.modules;
import beldetia.marvin.modelling.debug.debugPrintout;

import java.util.BitSet;

public class Optimization {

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

            // Columns are derived by integer division, so an array of 10 with 3 rows yields 3
            // columns and the last element is ignored.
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

        /**
         * A single array becomes an n-by-n diagonal matrix with the array as its diagonal.
         */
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
                    // The source offset is added to the write index, so rows land at pShft +
                    // a*oCols + b; the array is sized only oRows*oCols, so any nonzero pShft at
                    // this point overruns it. Shorter rows leave their trailing columns at zero.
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

            // A zero dimension copies the other, so Matrix(n, 0) builds an n-by-n matrix; if both
            // are zero the matrix stays empty.
            if (tNCols == 0) tNCols = tNRows;
            if (tNRows == 0) tNRows = tNCols;

            if (tmType != null) {

                mType = (BitSet) tmType.clone();
            } else mType = new BitSet(lType);
            // FULL_M is always set, so every accessor below takes its FULL_M branch; the other
            // bits pick the storage layout.
            mType.set(FULL_M);

            nRows = tNRows;
            nCols = tNCols;

            aVec = aGrpVec;

            len = 0; /// the array total length will be set here

            // Triangular and diagonal layouts force a square shape using the smaller dimension.
            // Length is n(n+1)/2 for triangles (n=4 gives 10) and n for diagonals.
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

            // With no caller array the storage comes from workingSpace, and pShft must then be the
            // offset it returned; with a caller array pShft is left as it was.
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

            // Elements outside the stored part of a triangle or off the diagonal read as 0.
            if (mType.get(Matrix.FULL_M)) {
                if (mType.get(Matrix.DIAG_M)) {
                    if (checkrow == checkcol) {
                        value = aVec[pShft + checkrow];
                    }
                } else if (mType.get(Matrix.L_TRIA)) {
                    // With SYMM_M set, the index helpers fold (r,c) onto the stored half, so both
                    // triangles return the same value.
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
                        // This writes at idx without the i0 offset, unlike the clearing before it.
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
            // Any write invalidates a stored diagonalisation, so Diagonalize() will recompute it.
            mType.clear(HAVE_D);
        }

        public void setRow(int row, double[] values, int vPShft) {
            if (mType.get(Matrix.FULL_M)) {
                if (mType.get(Matrix.DIAG_M)) {
                    aVec[pShft + row] = values[vPShft + row];
                } else if (mType.get(Matrix.L_TRIA)) {
                    // Only columns 0..row are taken from values for a lower triangle, and
                    // row..nCols-1 for an upper one; the rest of the input row is ignored.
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
            // For triangles this is the packed index of (nRows,nRows), one row past the last, so
            // it is then one higher than the true length; the other layouts return the element
            // count.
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
            // Packed lower-triangle offset, row-major: row a starts at a*(a+1)/2. Example: (2,1)
            // gives 3+1=4. Arguments are ordered by max/min, so (r,c) and (c,r) share one slot,
            // which is what lets SYMM_M read either half.
            return (a * (a + 1) / 2 + b);
        }

        private int uIndex(int checkrow, int checkcol) {
            int a, b;
            b = Math.min(checkrow, checkcol);
            a = Math.max(checkrow, checkcol);
            // Packed upper-triangle offset: row b starts after the rows above it, nCols*b -
            // b*(b-1)/2, then column a sits a-b further. With nCols=3: (0,0)=0, (1,1)=3, (2,2)=5,
            // total length 6 = 3*4/2.
            return (nCols * b - b * (b - 1) / 2 + a - b);
        }


        public double rowDot(int a, int b) {
            double value = 0., bc[], mbc[];

            if (mType.get(Matrix.METR_M)) {
                bc = getRow(b);
                // With a metric set, the dot product is row_a · (M row_b), where M comes from
                // mVMultiply on this matrix.
                mbc = mVMultiply(this, bc, 0);
                getRow(a, bc, 0);
                value = VDot(nCols, bc, 0, mbc, 0);
            } else if (mType.get(Matrix.FULL_M)) {
                if (!mType.get(Matrix.U_TRIA) && !mType.get(Matrix.U_TRIA)) {
                    if (mType.get(Matrix.DIAG_M)) {
                        if (a == b)
                            value = aVec[pShft + a] * aVec[pShft + a];
                    } else {
                        // Full storage keeps each row contiguous, so rows are dotted in place at
                        // offsets a*nCols and b*nCols.
                        value = VDot(nCols, aVec, pShft + a * nCols, aVec, pShft + b * nCols);
                    }
                } else { /// triangular type

                    int cs, ce;

                    cs = 0;
                    ce = nCols;
                    if (!mType.get(Matrix.SYMM_M)) {
                        // For non-symmetric triangles the loop spans only columns where both rows
                        // have stored entries, since everything else contributes zero.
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
            // This assumes full row-major storage regardless of type.
            for (int iy = 0; iy < nRows; iy++) value += aVec[pShft + iy * nCols + a] * aVec[pShft + iy * nCols + b];
            return value;
        }

        public void removeRows(int rs, int rr) throws RuntimeException {

            int ce, re, rl;

            rs = Math.max(0, rs); /// clamp the range to the existing rows
            // re is the number of rows actually removed, capped so the range does not run past
            // nRows.
            re = Math.min(nRows - rs, rr);

            if (mType.get(L_TRIA) || mType.get(L_TRIA))
                throw new RuntimeException("Triangular matrix is not allowed in removeRows.");

            ce = rs + re;
            // Removing through the end only shrinks nRows; otherwise the rows after the gap are
            // shifted down over it.
            if (ce >= nRows) {
                nRows = rs;
            } else {
                rl = endIndex() - rowIndex(ce);
                ce = ce - rs;
                VectCopy(rl, aVec, pShft + rowIndex(rs + re), pShft + rowIndex(rs));

                nRows -= re;
            }
            // A diagonal matrix stays square as rows change.
            if (mType.get(Matrix.DIAG_M)) nCols = nRows;
        }

        public void insertRows(int rs, int rr) {
            insertRows(rs, rr, null, 0);
        }

        public void insertRows(int ts, int tr, double[] tdata, int i0) {
            int re;

            if (mType.get(L_TRIA) || mType.get(L_TRIA)) return;
            // Inserting is refused when the storage is already full by element count.
            if (nRows * nCols > aLen) return;
            re = 0;

            re = ts + tr;

            // Rows from ts onward are shifted down by tr rows before the new rows are filled;
            // inserting at nRows needs no shift.
            if (ts != nRows) {
                VectCopy(endIndex() - rowIndex(ts),
                        aVec, pShft + rowIndex(ts), pShft + rowIndex(re));
            }

            re = tr * nCols;
            if (tdata != null) VectCopy(re, aVec, pShft + rowIndex(ts), tdata, i0);

            // The row count is raised without checking aLen again, so the caller must make sure
            // the added rows fit.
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

            // Only type bits 0 to 4 carry over, so METR_M, UNIT_M and HAVE_D are dropped on the
            // transpose.
            int ts = 5;

            for (int a = 0; a < ts; a++)
                if (mType.get(a)) tmType.set(a);

            Matrix itM = new Matrix(nCols, nRows, tmType);

            // A diagonal transpose is itself, so its values are copied as they are.
            if (mType.get(DIAG_M)) VectCopy(nRows, aVec, pShft, itM.aVec, itM.pShft);
            else
                for (int c = 0; c < nCols; c++)
                    for (int r = 0; r < nRows; r++) itM.setElement(c, r, getElement(r, c));

            return itM;
        }

        /// idx: 0 averages both halves, 1 copies the lower half, 2 copies the upper half
        public void Symmetrize(int idx) {
            int ix, iy;


            // A matrix already marked symmetric is returned unchanged.
            if (mType.get(SYMM_M)) return;

            // Triangular storage or an idx outside 0..2 ends the process.
            if (mType.get(L_TRIA) || mType.get(U_TRIA) || ((idx < 0) | (idx > 2))) {
                System.err.println("Error in matrix symmetrization.");
                System.exit(-1);
            }

            // Only pairs below the diagonal are visited; each write also sets its mirror, so every
            // pair is handled once.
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
            // After symmetrizing, each row of a full matrix is also normalized, so the result is
            // not simply the averaged or copied matrix.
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
            // The parameterless form skips the work when HAVE_D shows a diagonalisation is still
            // current; the other forms always recompute.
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
    } /// end of public class Matrix

    public static class workingSpace {

        public static double[] w = null;
        public static int wLen = 0;
        public static int wEnd = 0;
        public double[] wVec = null;
        public int wPtr = -1;

        /// a negative length (re)allocates the shared pool, a positive one reserves space in it
        public workingSpace(int tlen) {

            // A negative length means (re)allocate the shared static pool of size -tlen; both
            // branches discard the old pool and restart wEnd at 0.
            if (tlen < 0) {
                if (w == null) {
                    w = new double[-tlen];
                    wLen = -tlen;
                    wEnd = 0;
                } else {
                    System.err.println("Reallocation is not allowed in workingSpace yet, doing reset.");
                    w = new double[-tlen];
                    wLen = -tlen;
                    wEnd = 0;
                }
            } else {
                // When no pool exists or the request would run past wLen, a private array is
                // handed out instead, with wPtr 0; callers must always index through wPtr rather
                // than assume the pool.
                if (w == null || (wEnd + tlen > wLen)) {
                    wVec = new double[tlen];
                    wPtr = 0;
                }

                else {
                    // Pool space is carved off in order and never returned here; wEnd only grows
                    // until a negative-length call resets the whole pool, invalidating every
                    // earlier slice.
                    wPtr = wEnd;
                    wVec = w;
                    wEnd = wEnd + tlen;
                    VectClear(tlen, wVec, wPtr);
                }
            }
        }
    }

    public interface FunctionOptimization {
        /**
         * Mode codes for statusCode in GetFunction.
         */
        static int getValue = 0;
        static int getGradient = 1;
        static int numericGradient = 2;
        static int newVariables = 3;

        public int GetBlockSize();

        double[] getVariablesScratch();

        double[] getGradientsScratch();

        public debugPrintout getDebug();

        double GetFunction(BitSet statusCode);

        double GetXFunction(double stepsize, double[] grad);

        double GetDFunction(double stepsize, double[] direction);


    }
}
