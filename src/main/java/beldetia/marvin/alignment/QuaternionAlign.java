package beldetia.marvin.alignment;

import java.util.Vector;

/**
 * Algorithm for computing the orientation of two molecular structures to
 * meet a set of constraints.
 *
 */
class QuaternionAlign { 
    /**
     *  algorithm for 3D molecule alignment using the quaternion method.
     *  The orientation of a molecule is aligned onto another molecule
     */
    private int max_sweeps=300; //for jacobi
    private double[] q = new double[4];
	private double[] constrCenter = new double[3];
	private double[] molCenter = new double[3];
	private double[][] u = new double[3][3];
	private double[][] cQ = new double[4][4];
	private double[][] vQ = new double[4][4];
	private double[] dQ = new double[4];
    /**
     * Each constraint must link exactly one node of toRotate with one node of another molecule;
     * check() enforces this.
     */
    private Vector<AlignmentConstraint> constr; //only vertexes connecting mol1 and mol2
    private AlignmentMolecule toRotate; //indicates which molecule will be aligned
    public QuaternionAlign() {
    }
	private void check() throws AlignmentException {
        for (int i = 0; i < constr.size(); i++) {
            AlignmentConstraint c = constr.elementAt(i);
            int s = 0;
            if (c.getNode1().getMolID() == toRotate.getMolID()) {
                s++;
            }
            if (c.getNode2().getMolID() == toRotate.getMolID()) {
                s++;
            }
            // Rejects constraints with both nodes or neither node in the rotated molecule.
            if (s != 1) {
                throw new AlignmentException("constraint badly assigned");
            }
        }
    }
    public void align(Vector<AlignmentConstraint> constrSubset, AlignmentMolecule mol)
        throws AlignmentException {
        
        this.constr = constrSubset;
        toRotate = mol; //molrotate
        // Runs before the empty test, but an empty list passes the loop, so the empty test is
        // still needed.
        check();
        if (constr.isEmpty()) {
            throw new AlignmentException("No constraints are added.");
        }
        double[][] allMolCrd = mol.getAllCrd();
        // Center of the reference vertices, not of the rotated molecule.
        calcCenter(constrCenter, false);
        // Moves the reference vertices in place to the origin; the last line of align moves them
        // back.
        translate(constrCenter, false, -1);
        // Center of the rotated molecule's constraint vertices, which are expected to be shared
        // with getAllCrd so the translation below moves them too.
        calcCenter(molCenter, true);
        translateCrd(allMolCrd, molCenter, -1);
        // qtrfit needs both point sets centered at the origin so that only rotation remains to
        // solve.
        qtrfit();
        rotmol(allMolCrd, u);
        // The rotated molecule is placed on the original reference center, not on its own former
        // center.
        translateCrd(allMolCrd, constrCenter, 1);
        translate(constrCenter, false, 1);
	}

    private void translateCrd(double[][] vec, double[] centerRef, int t) {
        for (int i = 0; i < vec.length; i++) {
            vec[i][0] += t*centerRef[0];
            vec[i][1] += t*centerRef[1];
            vec[i][2] += t*centerRef[2];
        }
    }

    /**
     *
     * @param c
     * @param molID
     * @return the coords of the vertex belonging to mol with molID, or null if none does
     */
    private double[] getCrdFor(AlignmentConstraint c, int molID) {
        if (molID==c.getNode1().getMolID()) {
            return c.getNode1().getCrd();
        } else if (molID==c.getNode2().getMolID()) {
            return c.getNode2().getCrd();
        } else {
            return null;
        }
    }
    private double[] getCrdNotFor(AlignmentConstraint c, int molID) {
        if (molID==c.getNode1().getMolID()) {
            // Assumes check() has passed; otherwise node1's coordinates are returned even when
            // neither node matches.
            return c.getNode2().getCrd();
        } else {
            return c.getNode1().getCrd();
        }
    }
	private void calcCenter(double[] target, boolean FixRefCoords) {
        target[0]=0;
        target[1]=0;
        target[2]=0;
        double sum = 0;
        for (int i = 0; i < constr.size(); i++) {
            double[] c = getCrdNotFor(constr.get(i), toRotate.getMolID());
            if (FixRefCoords) {
                c = getCrdFor(constr.get(i), toRotate.getMolID());
            }
            // Centers use the weight square root, but qtrfit uses the full weight, so the two
            // weightings differ.
            target[0] += c[0] * constr.get(i).getWeightSqrt();
            target[1] += c[1] * constr.get(i).getWeightSqrt();
            target[2] += c[2] * constr.get(i).getWeightSqrt();
            sum += constr.get(i).getWeightSqrt();
        }
        // Divides by zero if all weights are zero, giving NaN centers.
        target[0] /= sum;
        target[1] /= sum;
        target[2] /= sum;
    }

    /**
     * Translate the constraint vertex coordinates by a constant vector.
     * @param translate the translation vector
     * @param fixRefCoords if true, the vertices of the rotated molecule are moved, otherwise the others
     * @param t sign of the translation
     */
    private void translate(double[] translate, boolean fixRefCoords, int t) {
        for (int i = 0; i < constr.size(); i++) {
            double[] c = getCrdNotFor(constr.get(i), toRotate.getMolID());
            if (fixRefCoords) {
                c = getCrdFor(constr.get(i), toRotate.getMolID());
            }
            c[0] += t * translate[0];
            c[1] += t * translate[1];
            c[2] += t * translate[2];
        }
    }

    /**
     *
     * @param ref_xyz the coords vector to be rotated, and output
     * @param u the convertion matrix
     */
    private void rotmol(double[][] ref_xyz, double[][] u) {
        for (int i = 0; i < ref_xyz.length; i++) {
            // Uses u transposed (u[k][j]), which applies the inverse of the q2mat rotation.
            double xx = u[0][0]*ref_xyz[i][0] + u[1][0]*ref_xyz[i][1] + u[2][0]*ref_xyz[i][2];
            double yy = u[0][1]*ref_xyz[i][0] + u[1][1]*ref_xyz[i][1] + u[2][1]*ref_xyz[i][2];
            double zz = u[0][2]*ref_xyz[i][0] + u[1][2]*ref_xyz[i][1] + u[2][2]*ref_xyz[i][2];
            //Matrix multiplication.
            ref_xyz[i][0] = xx;
            ref_xyz[i][1] = yy;
            ref_xyz[i][2] = zz;
        }
    }
    /**
     *
     * @param a
     * @param w
     * @param v
     * @param nrot
     *
     * Diagonalization of a real, symmetric matrix using jacobi method
     */

    private static void jacobi(double[][] a, double[] w, double[][] v, int nrot) {

        // Only the 4x4 case is handled; sizes are hardcoded.
        for (int ip = 0; ip < 4; ++ip) {
            for (int iq = 0; iq < 4; ++iq) {
                v[ip][iq] = 0.;
            }
            v[ip][ip] = 1.;
            w[ip] = a[ip][ip];
        }

	/***************************************************************************************

			BEGIN THE SWEEPS.

	****************************************************************************************/

        for (int i = 1; i <= nrot; ++i) {

            double sm = 0.;
            double offSum = 0.;

            for (int ip = 0; ip < 4; ++ip) {
                sm += Math.abs(w[ip]);
                // Sums only the upper triangle, which is the part the sweeps update; the lower
                // triangle is never read.
                for (int iq = 0; iq <= ip - 1; ++iq) {
                    offSum += Math.abs(a[iq][ip]);
                }
            }

            // Converged once the off-diagonal sum is at most 1e-12 of the diagonal sum. If all
            // nrot sweeps run without converging, the method returns unsorted.
            if(offSum / sm <= 1e-12) { // THIS IS A SUCCESSFUL RETURN FOR THE ROUTINE.
				/*****************************************************************
						SORT THE EIGENVALUES AND EIGENVECTORS.
				******************************************************************/
                for (int k = 0; k < 4 - 1; ++k) {
                    int p = k;
                    double tempw = w[k];

                    for (int l = k + 1; l <= 4 - 1; ++l) {
                        // Selection sort into ascending eigenvalue order, moving eigenvector
                        // columns along, so column 3 holds the largest.
                        if(w[l] < tempw) {
                            p = l;
                            tempw = w[p];
                        }
                    }

                    if(p > k) {
                        w[p] = w[k];
                        w[k] = tempw;

                        for (int l = 0; l < 4; ++l) {
                            double temph = v[l][p];
                            v[l][p] = v[l][k];
                            v[l][k] = temph;
                        }
                    }
				}
                return;
            }

            for (int iq = 1; iq < 4; ++iq) {
                for (int ip = 0; ip < iq; ++ip) {

                    double apq = a[ip][iq];

                    if(Math.abs(apq) > 0.) { /*  Rotate the (ip,iq)-th element. */
                        double h = w[iq] - w[ip];
                        double t;

                        // When apq is negligible next to h, adding it leaves h unchanged, so t =
                        // apq/h avoids overflow in theta*theta.
                        if((Math.abs(h)+Math.abs(apq)) <= Math.abs(h)) {
                            t = apq / h;
                        } else {
                            double theta = .5 * h / apq;
                            // This picks the smaller root of the rotation equation, so |t| <= 1
                            // and the rotation angle is at most 45 degrees.
                            t = 1. / (Math.abs(theta) + Math.sqrt(1. + theta * theta));

                            if(theta < 0.) {
                                t = -t;
                            }
                        }

                        double c = 1. / Math.sqrt(t * t + 1.);
                        double s = t * c;
                        // The rotation is chosen so that this element becomes zero exactly.
                        a[ip][iq] = 0.;

						/***************************************************************
								(a|p) <-   c*(a|p) + s*(a|q)
								(a|q) <- - s*(a|p) + c*(a|q)
						****************************************************************/

                        for (int m = 0; m < ip; ++m) {
                            double workmp = c * a[m][ip] - s * a[m][iq];
                            a[m][iq] = s * a[m][ip] + c * a[m][iq];
                            a[m][ip] = workmp;
                        }

						/*****************************************************************
								(a<p)<- c*(a<p) + s*(q<a)
								(q<a) <- -s*(a<p) + c*(q<a)
						*******************************************************************/
                        for (int m = ip + 1; m < iq; m++) {
                            double workmp = c * a[ip][m] - s * a[m][iq];
                            a[m][iq] =  s * a[ip][m] + c * a[m][iq];
                            a[ip][m] = workmp;
                        }
						/***********************************************************
								a>p <- c*a>p + s*(q<a)
								(q<a)  <- -s*a>p + c*(q<a)
						***********************************************************/
                        for (int m = iq + 1; m < 4; m++) {
                            double workmp = c * a[ip][m] - s * a[iq][m];
                            a[iq][m] =  s * a[ip][m] + c * a[iq][m];
                            a[ip][m] = workmp;
                        }
						/***************************************************************
								v<-v*r, r COL p= c*COL p+s*COL q
								COL q= -s*COL p +c*COL q
						****************************************************************/
                        for (int m = 0; m < 4; m++) {
                            double workmp = c * v[m][ip] - s * v[m][iq];
                            v[m][iq] =  s * v[m][ip] + c * v[m][iq];
                            v[m][ip] = workmp;
                        }
					/****************************************************************
							UPDATE W.
					*****************************************************************/
                        double workmp = c * c * w[ip] + s * s * w[iq] - 2 * c * s * apq;
                        // Diagonal update uses the original apq saved before the element was
                        // zeroed.
                        w[iq] = s * s * w[ip] + c * c * w[iq] + 2 * c * s * apq;
                        w[ip] = workmp;

                    } //endif
                } //do2
            } //do1
        } //do3
    } /* jacobi_ */

    private static void q2mat(double [] q, double[][] u) {
        /* Store lookup table.
            ||   q04+q14-q24-q34         2(q1q2-q0q3)     2(q1q3+q0q2)   ||
            || 2(q2q1+q0q3)        q04-q14+q24-q34           2(q2q3-q0q1)   ||
            || 2(q3q1-q0q2)            2(q3q2+q0q1)      q04-q14-q24+q34  ||
        */

        u[0][0] = q[0]*q[0] + q[1]*q[1] - q[2]*q[2] - q[3]*q[3];
        u[0][1] = 2.*(q[1]*q[2] - q[0]*q[3]);
        u[0][2] = 2.*(q[1]*q[3] + q[0]*q[2]);

        u[1][0] = 2.*(q[2]*q[1] + q[0]*q[3]);
        u[1][1] = q[0]*q[0] - q[1]*q[1] + q[2]*q[2] - q[3]*q[3];
        u[1][2] = 2.*(q[2]*q[3] - q[0]*q[1]);

        u[2][0] = 2.*(q[3]*q[1] - q[0]*q[2]);
        u[2][1] = 2.*(q[3]*q[2] + q[0]*q[1]);
        u[2][2] = q[0]*q[0] - q[1]*q[1] - q[2]*q[2] + q[3]*q[3];
    }
	//FIND A QUATERNION, q, THAT MINIMIZES e WHERE
	//>       e = sum over n points of w(n)*|vec(n)-q*ref(n)*conjg(q)|**2

    private void qtrfit() {

        /* Local variables */
        double xx, xy, xz, yx, yy, yz, zx, zy, zz;

        /* Generate quadratic matrix cq used in finding eigenvalues. */
        xx = xy = xz = yx = yy = yz = zx = zy = zz = 0.;

        for (int i=0;i<constr.size();i++) {
            AlignmentConstraint c=constr.get(i);
            double[] refCoords = c.getNode1().getCrd();
            double[] trCoords = c.getNode2().getCrd();
            // refCoords must come from the molecule being rotated and trCoords from the reference,
            // regardless of node order.
            if (c.getNode1().getMolID() != toRotate.getMolID()) {
                refCoords = c.getNode2().getCrd();
                trCoords = c.getNode1().getCrd();
            }
            //remember all constraints contain exactly one structure from rotate
            double weight = constr.get(i).getWeight();
            xx += refCoords[0] * trCoords[0] * weight;
            xy += refCoords[0] * trCoords[1] * weight;
            xz += refCoords[0] * trCoords[2] * weight;
            yx += refCoords[1] * trCoords[0] * weight;
            yy += refCoords[1] * trCoords[1] * weight;
            yz += refCoords[1] * trCoords[2] * weight;
            zx += refCoords[2] * trCoords[0] * weight;
            zy += refCoords[2] * trCoords[1] * weight;
            zz += refCoords[2] * trCoords[2] * weight;
        }
        // Fill matrix
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 4; ++j) cQ[i][j] = 0.;
        }
        // Symmetric 4x4 key matrix; only the upper triangle is filled because jacobi reads only
        // that part.
        cQ[0][0] = xx + yy + zz;
        cQ[0][1] = zy - yz;
        cQ[1][1] = xx - yy - zz;
        cQ[0][2] = xz - zx;
        cQ[1][2] = xy + yx;
        cQ[2][2] = yy - zz - xx;
        cQ[0][3] = yx - xy;
        cQ[1][3] = zx + xz;
        cQ[2][3] = yz + zy;
        cQ[3][3] = zz - xx - yy;
        jacobi(cQ,dQ,vQ,max_sweeps); //DIAGONALIZE cq getting eigenvalues in dq & evects in v
        int ii;
        // Index 3 after the ascending sort is the eigenvector of the largest eigenvalue, which
        // gives the best-fit rotation.
        ii = 3;

        q[0] = vQ[0][ii];
        q[1] = vQ[1][ii];
        q[2] = vQ[2][ii];
        q[3] = vQ[3][ii];

        q2mat( q,u);
    }

}
