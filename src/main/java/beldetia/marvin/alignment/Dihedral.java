package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.marvin.modelling.util.U;

import java.io.Serializable;
import java.util.BitSet;

class Dihedral implements Serializable, DegreeOfFeedom {

    public static final int B_SIDE = 0;
    public static final int C_SIDE = 1;
    public static final int BOTH_SIDE = 2;
    final static double ZERODISTANCELIMIT = 1.0E-10;
    private int rotationSide;
    /**
     * These slots are reused by calcAngle, calcDdPerDAngle, externalInteractions and
     * rotateDihedralBy, so no method may keep values in them across a call to another.
     */
    private double[][] tmp = new double[8][3]; // buffer
    private boolean enabled = true;
    //True for bonds in ring
    private boolean disableForRandomize = false;
    private double lengthOfMiddleBondRec = 0.0;
    double angle = 0;
    Node nA;
    Node nB;
    Node nC;
    Node nD;
    BitSet atomsOnCside;
    BitSet atomsOnBside;
    NodeList nl;
    private static boolean quaternion = true;
    /**
     * These scratch sets are shared by every instance, so their contents are meaningful only
     * within one call.
     */
    private static BitSet tmpB = new BitSet();
    private static BitSet tmpC = new BitSet();
    private static BitSet all = new BitSet();
    private static BitSet all2 = new BitSet();
    private int pos = -1;
    private Node proximitiesOfThisDihedral[][];
    private ForceFieldInterface ffi;
    private boolean gradientChanged = false;

    public Dihedral(int atomA,
            int atomB,
            int atomC,
            int atomD,
            BitSet atomsOnBside,
            BitSet atomsOnCside,
            NodeList nl,
            int rotate) throws MolGeom.LinearBondAngleException {
        this.nA = nl.get(atomA);
        this.nB = nl.get(atomB);
        this.nC = nl.get(atomC);
        this.nD = nl.get(atomD);
        //Currently we cannot put dihedrals around
        //Molecular gaussians.
        if (!nA.isRealAtom() || !nB.isRealAtom() || !nC.isRealAtom() || !nD.isRealAtom()) {
            throw new UnsupportedOperationException("Dihedrals must be put only on real atoms.");
        }

        // All four atoms must be in one molecule, because getMolID() reports only nA's id.
        if (nA.getMolID() != nB.getMolID() || nA.getMolID() != nC.getMolID() || nA.getMolID() != nD.getMolID()) {
            throw new UnsupportedOperationException("MolIDs must be the same.");
        }
        this.atomsOnCside = atomsOnCside;
        this.atomsOnBside = atomsOnBside;
        this.nl = nl;
        // If B and C coincide, the reciprocal is not finite and construction fails, because every
        // rotation axis is scaled by this value.
        lengthOfMiddleBondRec = 1.0 / MolGeom.getLength(nB.getCrd(), nC.getCrd());
        if (!U.isDoubleOK(lengthOfMiddleBondRec)) {
            System.err.println("--------");
            System.err.println(atomA + " " + atomB + " " + atomC + " " + atomD
                    + " L: " + MolGeom.getLength(nB.getCrd(), nC.getCrd()));
            MolGeom.wr(nB.getCrd());
            MolGeom.wr(nC.getCrd());
            throw new UnsupportedOperationException("lengthOfMiddleBondRec is incorrect! " + lengthOfMiddleBondRec);
        }
        rotationSide = rotate;
        recalcAngle();
    }

    public double getForceFieldEnergy() {
        // ffi must have been set with setFfi before this is called; ffGradient checks for null but
        // this method does not.
        return ffi.dihedralEnergy(nB.getFirstAtomSeq(), nC.getFirstAtomSeq());
    }

    public final void recalcAngle() throws MolGeom.LinearBondAngleException {
        angle = calcAngle();
    }

    public boolean canTweakTheseAtoms(final BitSet tweakableAtoms) {
        tmpB.clear();
        tmpC.clear();
        tmpB.or(atomsOnBside);
        tmpC.or(atomsOnCside);
        tmpB.and(tweakableAtoms);
        tmpC.and(tweakableAtoms);
        // True only when the tweakable atoms reach both sides; a dihedral with one side fixed
        // cannot turn.
        return (tmpB.cardinality() > 0 && tmpC.cardinality() > 0);
    }

    public boolean canTweakTheseAtoms(Interaction i) {
        i.getNode1().markAtoms(tmpB);
        i.getNode2().markAtoms(tmpC);
        //Find out whether both the B and C sides tweak these
        tmpB.or(tmpC);
        tmpC.or(tmpB);
        tmpB.and(atomsOnBside);
        tmpC.and(atomsOnCside);
        return (tmpB.cardinality() > 0 && tmpC.cardinality() > 0);
    }

    /**
     * Sets minimization such that rotating does not change the position of 'a'
     * @param a atom which will be kept fixed while doing this dihedral rotation
     */
    void setAtomsToKeepFixed(int a) {
        if (isCentralAtom(a)) {
            return;
        }
        boolean b = atomsOnBside.get(a);
        boolean c = atomsOnCside.get(a);
        if (!b && !c) {
            System.err.println("Atom to keep fixed: " + a);
            System.err.println(b + " " + c);
            System.err.println(this.toString());
            throw new UnsupportedOperationException();
        }
        // An atom on both sides, as in a ring, is moved by either rotation, so the side is left
        // unchanged.
        if (b && c) {
            return;
        }
        // The side containing the atom stays still and the opposite side rotates.
        if (b) {
            rotationSide = C_SIDE;
        } else if (c) {
            rotationSide = B_SIDE;
        }
    }

    public boolean isCentralAtom(int i) {
        return (nB.getFirstAtomSeq() == i || nC.getFirstAtomSeq() == i);
    }

    /**
     * 
     * @param b if this is false, then rotation for changing dihedral is done on
     * both sides. If this is true, then only one side is rotated - the one which
     * is shorter
     */
    public void setOneSideRotation(boolean b) {
        if (!b) {
            rotationSide = BOTH_SIDE;
            return;
        }
        // The side with fewer atoms rotates. On a tie the C side rotates.
        if (atomsOnBside.cardinality() < atomsOnCside.cardinality()) {
            rotationSide = B_SIDE;
        } else {
            rotationSide = C_SIDE;
        }
    }


    public void setRotationSide(int side) {
        rotationSide = side;
    }

    private double internalInteractions(final Interaction i) {
        Node n1 = i.getNode1();
        Node n2 = i.getNode2();

        if (n1.isRealAtom() && n2.isRealAtom()) {
            if (atomsOnBside.get(n1.getFirstAtomSeq()) && atomsOnCside.get(n2.getFirstAtomSeq())) {
                return calcDdPerDAngle(nB.getCrd(), nC.getCrd(), n1.getCrd(), n2.getCrd(), i);
            } else if (atomsOnCside.get(n1.getFirstAtomSeq()) && atomsOnBside.get(n2.getFirstAtomSeq())) {
                return calcDdPerDAngle(nC.getCrd(), nB.getCrd(), n1.getCrd(), n2.getCrd(), i);
            } else {
                System.err.println(this);
                System.err.println("against: ");
                System.err.println(i);
                System.err.println(n1.getFirstAtomSeq() + " " + n2.getFirstAtomSeq());
                throw new UnsupportedOperationException();
            }
        }
        //If we can form a molecular gaussian from all the atoms
        //of the two nodes such that this gaussian will be
        //either on the B or the C side of the dihedral,
        //then we will put the interaction in between this molecular gaussian
        //and the opposite side of the dihedral.
        BitSet m1 = n1.markAtoms(all);
        BitSet m2 = n2.markAtoms(all2);
        tmpB.clear();
        tmpB.or(m1);
        tmpB.or(m2);
        tmpC.clear();
        tmpC.or(tmpB);
        // The central atoms may be missing from the side sets. Their membership is saved here and
        // restored after the and() so the sets can be compared with the nodes' own atom sets.
        boolean keepB = tmpB.get(nB.getFirstAtomSeq());
        boolean keepC = tmpC.get(nC.getFirstAtomSeq());
        tmpB.and(atomsOnBside);
        tmpC.and(atomsOnCside);
        if (tmpB.cardinality() == 0 && tmpC.cardinality() == 0) {
            throw new UnsupportedOperationException();
        }

        // If both nodes lie wholly on one side, rotation does not change their separation, so the
        // derivative is 0.
        if (tmpB.cardinality() == 0 || tmpC.cardinality() == 0) {
            return 0;
        }
        tmpB.set(nB.getFirstAtomSeq(), keepB);
        tmpC.set(nC.getFirstAtomSeq(), keepC);
        if (tmpB.equals(m1) && tmpC.equals(m2)) {
            return calcDdPerDAngle(nB.getCrd(), nC.getCrd(), n1.getCrd(), n2.getCrd(), i);
        } else if (tmpB.equals(m2) && tmpC.equals(m1)) {
            return calcDdPerDAngle(nB.getCrd(), nC.getCrd(), n2.getCrd(), n1.getCrd(), i);
        } else {
            // The interacting atoms straddle the bond in a different split than the two nodes. The
            // interaction is therefore rebuilt between the B-side and C-side gaussians, keeping
            // the original sign.
            MolecularGaussian gb = (MolecularGaussian) nl.get(tmpB);
            MolecularGaussian gc = (MolecularGaussian) nl.get(tmpC);
            MolecularGaussianProduct gp = new MolecularGaussianProduct(gb, gc, null);
            MolecularGaussianProduct inter = (MolecularGaussianProduct) i;
            gp.derivateDivDist *= inter.mmsign;
            gp.signedIntegral *= inter.mmsign;
            return calcDdPerDAngle(nB.getCrd(), nC.getCrd(), gb.getCrd(), gc.getCrd(), gp);
        }
    }

    /**
     * Vector addition to moving gaussians.
     */
    private double externalInteractions(final Interaction i) {
        if (!((i instanceof AlignmentConstraint) || (i instanceof VolumeOverlapConstraint))) {
            throw new UnsupportedOperationException();
        }
        Node nbond = i.getNode1();
        Node nfix = i.getNode2();

        // Ensures that nbond is the node of this dihedral's molecule and nfix is the other
        // molecule's node.
        if (i.getNode2().getMolID() == getMolID()) {
            //If not in order already, rearrange
            nbond = i.getNode2();
            nfix = i.getNode1();
        }
        if (nbond.isRealAtom()) {
            if (atomsOnBside.get(nbond.getFirstAtomSeq())) {
                return calcExternalDerivate(i, nB.getCrd(), nC.getCrd(), nbond.getCrd(), nfix.getCrd());
            } else if (atomsOnCside.get(nbond.getFirstAtomSeq())) {
                //Note the swappadoo here.
                //Here the interacting atom is different from the node
                return calcExternalDerivate(i, nB.getCrd(), nC.getCrd(), nfix.getCrd(), nbond.getCrd());
            } else if (!isCentralAtom(nbond.getFirstAtomSeq())) {
                throw new UnsupportedOperationException();
                
            }
            //If it is central atom, we do not need to do anything since
            //it is neigher affected by the dihedral nor it is the middle bond
            return 0;
        } 
        // markAtoms' returned set replaces the shared scratch fields.
        tmpB = nbond.markAtoms(tmpB);
        tmpC = nbond.markAtoms(tmpC);
        boolean keepB = tmpB.get(nB.getFirstAtomSeq());
        boolean keepC = tmpC.get(nC.getFirstAtomSeq());
        tmpB.and(atomsOnBside);
        tmpC.and(atomsOnCside);
        //Not on either side
        if (tmpB.cardinality() == 0 && tmpC.cardinality() == 0) {
            //OK it is not affected by the dihedral, however we need to check whether
            //it is not central atom...
            if (!isCentralAtom(nbond.getFirstAtomSeq())) {
                throw new UnsupportedOperationException();
            }
            return 0;
        }
        if (tmpB.cardinality() == 0) {
            //Note the swappadoo here.
            //Here the interacting atom nfix is different from the node nbond
            return calcExternalDerivate(i, nB.getCrd(), nC.getCrd(), nfix.getCrd(), nbond.getCrd());
        } 
        // Only the B side holds the node's atoms, so the node moves with the B side. Unlike the
        // C-side case above, the arguments are not swapped.
        if (tmpC.cardinality() == 0) {
            return calcExternalDerivate(i, nB.getCrd(), nC.getCrd(), nbond.getCrd(), nfix.getCrd());
        }

        tmpB.set(nB.getFirstAtomSeq(), keepB);
        tmpC.set(nC.getFirstAtomSeq(), keepC);
        //Here we must have a molecular gaussian
        //If not,  then there is an imbalance between B and C side
        //Neither small one, nor the larger
        MolecularGaussian gb = (MolecularGaussian) nl.get(tmpB);
        MolecularGaussian gc = (MolecularGaussian) nl.get(tmpC);
        MolecularGaussian gnfix = (MolecularGaussian) nfix;//In this case nfix is not on either side

        //wa and wb are the alphas of the B and C side gaussians, wc that of nfix.
        //Central gaussian is not on the bond; it is nfix
        //Two outer gaussian are the bonded ones.
        double wa = gb.getA();
        double wb = gc.getA();
        double wc = gnfix.getA();

        double[] a = tmp[1], b = tmp[2], c = tmp[3], d = tmp[4], e = tmp[0], f = tmp[5], g = tmp[6], h = tmp[7];

        //Make this vector unit length
        //The vector between atoms B and C (in the direction C->B) times distinverse
        //Is the vector to which the derivate is normal.
        MolGeom.minusVec(nB.getCrd(), nC.getCrd(), b);
        MolGeom.mul(b, lengthOfMiddleBondRec);
        MolGeom.minusVec(gb.getCrd(), gc.getCrd(), a);
        MolGeom.minusVec(gb.getCrd(), gnfix.getCrd(), c);
        MolGeom.minusVec(gc.getCrd(), gnfix.getCrd(), d);
        MolGeom.minusVec(gb.getCrd(), nB.getCrd(), e);
        MolGeom.minusVec(gc.getCrd(), nC.getCrd(), f);
        MolGeom.getVector3D(b, e, g);
        MolGeom.getVector3D(b, f, h);
        // The derivative is scaled by -E/(wa+wb+wc), using the energy of the three-gaussian
        // overlap.
        double mm = -i.getEnergy() / (wa + wb + wc);
        double das = (wa * wb * 2 * MolGeom.dot3D(a, g)
                + wa * wc * MolGeom.dot3D(c, g)
                - wb * wc * MolGeom.dot3D(d, h)) * mm;
        return das;
    }

    public double[] gradient(final double[] grad, Interaction i) {
        gradientChanged = false;
        if (!enabled) {
            return grad;
        }
        int molid1 = i.getNode1().getMolID();
        int molid2 = i.getNode2().getMolID();
        int m = getMolID();
        // Interactions involving neither node's molecule leave this coordinate unchanged.
        if (molid1 != m && molid2 != m) {
            return grad;
        }

        if (molid1 == m && molid2 == m) {
            if (!canTweakTheseAtoms(i)) {
                return grad;
            }
            // Set before the zero-derivative return so proximityGradients counts every pair this
            // dihedral can move, even when its current derivative is 0.
            gradientChanged = true;
            double d = i.derivateDividedByDist();
            if (d == 0.0) {
                return grad;
            }
            // pos must have been set by setPosition; the default -1 is not a valid index.
            grad[pos] += internalInteractions(i);
        } else /*Calculate derivate for a constraint*/ {

            gradientChanged = true;
            double d = i.derivateDividedByDist();
            if (d == 0.0) {
                return grad;
            }
            grad[pos] += externalInteractions(i);

        }
        return grad;
    }

    public double[] ffGradient(final double[] grad) {
        if (ffi != null) {
            grad[pos] += ffi.dihedralGradient(nB.getFirstAtomSeq(), nC.getFirstAtomSeq());
        }
        return grad;
    }

    public void setFfi(ForceFieldInterface ffi) {
        this.ffi = ffi;
    }

    /**
     * Derivative of the interaction with respect to rotation around the aCrd-bCrd axis.
     */
    private double calcDdPerDAngle(final double[] aCrd, final double[] bCrd,
            final double[] ncoord, final double[] derivateatom, final Interaction i) {
        double[] r2 = tmp[0];
        double[] p = tmp[1];
        double[] b = tmp[2];
        double[] derivVec = tmp[3];
        MolGeom.minusVec(aCrd, bCrd, b);
        MolGeom.mul(b, lengthOfMiddleBondRec);
        // derivVec is the unit axis crossed with the lever arm from aCrd, which is the velocity of
        // ncoord per unit rotation angle.
        MolGeom.getVector3D(b, MolGeom.minusVec(ncoord, aCrd, p), derivVec);

        double derivateAtomCoords[] = MolGeom.minusVec(ncoord, derivateatom, r2);
        double d = V.dot(derivVec, derivateAtomCoords);
        //Be careful, the interaction derivative can be other than 1/r, so here we apply the chain rul
        d *= i.derivateDividedByDist();//dE/dd
        return d;
    }

    private double calcExternalDerivate(Interaction i, double[] aCrd, double[] bCrd, double[] ncoord, double[] derivateatom) {
        double d = calcDdPerDAngle(aCrd, bCrd, ncoord, derivateatom, i);
        //Scale the derivate
        if (rotationSide == BOTH_SIDE) {
            // When both sides rotate, each side moves by only half of the dihedral change, so the
            // derivative is halved to match rotateBy.
            d /= 2.0;
        }
        return d;
    }

    public double getAngle() {
        return angle;
    }

    double calcAngle() throws MolGeom.LinearBondAngleException {
        double[] vba, vbc, vcd, normal2, normal3;
        vba = tmp[0];
        vbc = tmp[1];
        vcd = tmp[2];
        normal2 = tmp[3];
        normal3 = tmp[4];

        MolGeom.minusVec(nB.getCrd(), nA.getCrd(), vba);
        MolGeom.minusVec(nC.getCrd(), nB.getCrd(), vbc);
        MolGeom.minusVec(nD.getCrd(), nC.getCrd(), vcd);

        double h1 = 1.0 / MolGeom.getLength(vba);
        double h2 = 1.0 / MolGeom.getLength(vbc);
        double h3 = 1.0 / MolGeom.getLength(vcd);
        if (!U.isDoubleOK(h1) || !U.isDoubleOK(h2) || !U.isDoubleOK(h3)) {
            throw new UnsupportedOperationException("Bond length mismatch");
        }
        MolGeom.mul(vba, h1);
        MolGeom.mul(vbc, h2);
        MolGeom.mul(vcd, h3);

        double bond2ndangle = V.dot(vba, vbc);
        double bond3rdangle = V.dot(vbc, vcd);
        // Near 180 degrees the cross products vanish and the dihedral is undefined, so calculation
        // stops here.
        if (MolGeom.ifLinear(bond2ndangle)) {
            throw new MolGeom.LinearBondAngleException("Linear bondangle found, cannot calculate dihedral. Send bug report with molecule.\n" + this);
        }
        if (MolGeom.ifLinear(bond3rdangle)) {
            throw new MolGeom.LinearBondAngleException("Linear bondangle found, cannot calculate dihedral. Send bug report with molecule.\n" + this);
        }
        MolGeom.getVector3D(vbc, vcd, normal3);
        MolGeom.getVector3D(vba, vbc, normal2);
        // Neither normal is normalised. Their lengths are sin of the two bond angles, so sin123
        // and cos123 both carry the same factor sin(theta1)*sin(theta2), and atan2 cancels it. The
        // result lies in (-pi, pi].
        double sin123 = MolGeom.dot3D(vba, normal3) * MolGeom.getLength(vbc);
        double cos123 = MolGeom.dot3D(normal2, normal3);
        double angle123 = Math.atan2(sin123, cos123);
        return angle123;

    }

    public void rotateTo(double newangle) throws MolGeom.LinearBondAngleException {
        // The difference is taken from the cached angle, so it must match the coordinates (see
        // recalcAngle).
        rotateBy(MolGeom.dihedralDifference(newangle, getAngle()));
    }

    public void rotateBy(double rotate) {
        if (rotationSide == B_SIDE) {
            rotateBside(rotate);
        } else if (rotationSide == C_SIDE) {
            rotateCside(rotate);
        } else {
            // The B side turns about B-C and the C side about C-B. Because the axes point opposite
            // ways, equal halves change the dihedral in the same sense and add up to the full
            // rotation.
            double halfrot = rotate / 2.0;
            rotateBside(halfrot);
            rotateCside(halfrot);
        }
        // The stored angle is advanced, not recomputed from coordinates, so it can leave (-pi,
        // pi]. rotateTo relies on dihedralDifference to handle that.
        this.angle += rotate;
    }

    private void rotateBside(double rotate) {
        rotateDihedralBy(rotate, nB, nC, atomsOnBside);
    }

    private void rotateCside(double rotate) {
        rotateDihedralBy(rotate, nC, nB, atomsOnCside);
    }

    /**
     * 
     * This methods rotates the dihedral substituents by an angle (phi) around the jk-axis.
     * 
     * @param phi
     * @param ja Atom on the jk axis which is in the xj-axis of the moving substituent.
     * @param jk first atom on the jk axis
     * @param sub the bitset which has to be moved
     * 
     */
    private void rotateDihedralBy(double phi, Node ja, Node jk, BitSet sub) {
        double[] axis = tmp[0]; //unit vector from j to k
        MolGeom.minusVec(ja.getCrd(), jk.getCrd(), axis);
        // The reciprocal length from the constructor is reused. This is valid only while the B-C
        // distance stays as it was, which these rotations preserve.
        MolGeom.mul(axis, lengthOfMiddleBondRec);

        double cosp = 0;
        double sinp = 0;
        double sin2 = 0;
        double cos2 = 0;
        if (quaternion == false) {
            cosp = MolGeom.cos(phi);
            sinp = MolGeom.sin(phi);
        } else {
            //Rotation with quaternions:
            //k = jk vector (unit vector)
            //q0 = cos(th/2)
            //q1 = sin(th/2)*k.x
            //q2 = sin(th/2)*k.y
            //q3 = sin(th/2)*k.z
            sin2 = MolGeom.sin(phi / 2);
            cos2 = MolGeom.cos(phi / 2);
            // From here on, axis holds the vector part of the quaternion: the unit axis times
            // sin(phi/2).
            MolGeom.mul(axis, sin2);
        }

        double cos1 = 1.0 - cosp;
        double temp1, temp2, temp3, temp4, temp5, temp6;
        int j;/* atom of side1 to be shifted */

        double[] xij;
        double rmatx, rmaty, rmatz;

        /* translation of the dihedral substituents */
        for (j = 0; j < sub.size(); j++) {
            if (sub.get(j)) {
                xij = nl.get(j).getCrd();
                // Coordinates are rotated about ja as origin, so ja and every point on the axis
                // stay fixed.
                temp1 = xij[0] - ja.getCrd()[0];
                temp2 = xij[1] - ja.getCrd()[1];
                temp3 = xij[2] - ja.getCrd()[2];

                if (quaternion == true) {
                    // temp4..temp6 and temp3 are the quaternion product q*p, where p is the atom
                    // offset from ja. The next three lines multiply by the conjugate, giving the
                    // rotated offset.
                    temp4 = -axis[0] * temp1 - axis[1] * temp2 - axis[2] * temp3;
                    temp5 = cos2 * temp1 + axis[1] * temp3 - axis[2] * temp2;
                    temp6 = cos2 * temp2 + axis[2] * temp1 - axis[0] * temp3;
                    temp3 = cos2 * temp3 + axis[0] * temp2 - axis[1] * temp1;
                    xij[0] = -temp4 * axis[0] + cos2 * temp5 - temp6 * axis[2] + temp3 * axis[1];
                    xij[1] = -temp4 * axis[1] + cos2 * temp6 - temp3 * axis[0] + temp5 * axis[2];
                    xij[2] = -temp4 * axis[2] + cos2 * temp3 - temp5 * axis[1] + temp6 * axis[0];
                } else {
                    rmatx = (cosp + cos1 * axis[0] * axis[0]);
                    rmaty = (cos1 * axis[0] * axis[1] - sinp * axis[2]);
                    rmatz = (cos1 * axis[0] * axis[2] + sinp * axis[1]);
                    xij[0] = rmatx * temp1 + rmaty * temp2 + rmatz * temp3;
                    rmatx = (cos1 * axis[0] * axis[1] + sinp * axis[2]);
                    rmaty = (cosp + cos1 * axis[1] * axis[1]);
                    rmatz = (cos1 * axis[1] * axis[2] - sinp * axis[0]);
                    xij[1] = rmatx * temp1 + rmaty * temp2 + rmatz * temp3;
                    rmatx = (cos1 * axis[0] * axis[2] - sinp * axis[1]);
                    rmaty = (cos1 * axis[1] * axis[2] + sinp * axis[0]);
                    rmatz = (cosp + cos1 * axis[2] * axis[2]);
                    xij[2] = rmatx * temp1 + rmaty * temp2 + rmatz * temp3;
                }
                xij[0] += ja.getCrd()[0];
                xij[1] += ja.getCrd()[1];
                xij[2] += ja.getCrd()[2];
            }
        }
    }

    public boolean isDisableForRandomize() {
        return disableForRandomize;
    }

    public void setDisableForRandomize(boolean disableForRandomize) {
        this.disableForRandomize = disableForRandomize;
    }

    @Override
    public String toString() {
        int off = 0;
        String s = "DIHEDRAL ";
        s += (nA.getFirstAtomSeq() + off) + " ";
        s += (nB.getFirstAtomSeq() + off) + " ";
        s += (nC.getFirstAtomSeq() + off) + " ";
        s += (nD.getFirstAtomSeq() + off);
        s += " \n";
        s += "Angle=" + MolGeom.forHumans(getAngle()) + " \n";
        s += " Rotate: " + rotationSide + "\n";
        s += " MolID: " + nA.getMolID() + "\n";
        s += " DisableForRandomize(in ring): " + disableForRandomize + "\n";
        s += " Enabled: " + enabled + "\n";
        s += " b side atoms :  " + atomsOnBside + "\n";
        s += " c side atoms :  " + atomsOnCside + "\n";
        s += "pos: " + pos + "\n";
        s += " Constraints:\n";
        return s;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns the molecule id.
     *
     * @return the molecule id.
     */
    public int getMolID() {
        return nA.getMolID();
    }

    public double[] getVariable(double[] angles) {
        angles[pos] = getAngle();
        return angles;
    }

    /**
     * @param angles array
     */
    public void setVariable(double[] angles) {
        if (!enabled) {
            return;
        }

        try {
            rotateTo(angles[pos]);
        } catch (MolGeom.LinearBondAngleException lbae) {
            // setVariable's signature cannot throw this checked exception, so it is wrapped.
            throw new UnsupportedOperationException(lbae);
        }
    }

    public void setPosition(int i) {
        pos = i;
    }

    public int getPosition() {
        return pos;
    }

    public int getLength() {
        return 1;
    }

    public void setVariableValueOnly(double[] angles) {
        // Only the stored angle is updated; no atom is moved.
        angle = angles[pos];
    }

    public double[] proximityGradients(final double[] grad, final ProximityConstraint pc,
            final Node[][] pairList) {
        double[] g = grad;
        if (proximitiesOfThisDihedral == null) {
            int len = 0;
            //First time when it is needed.
            for (int i = 0; i < pairList.length; i++) {
                pc.setNode1(pairList[i][0]);
                pc.setNode2(pairList[i][1]);
                // The first pass only counts the pairs for which gradient() set gradientChanged,
                // including pairs whose derivative happened to be zero. The gradient is still
                // accumulated into g on this pass.
                g = gradient(g, pc);
                if (gradientChanged) {
                    len++;
                }
            }
            proximitiesOfThisDihedral = new Node[len][];
        } else if (proximitiesOfThisDihedral.length > 0) {
            //Not the first time, however the proximities are not yet set
            if (proximitiesOfThisDihedral[0] == null) {
                int len = 0;
                for (int i = 0; i < pairList.length; i++) {
                    pc.setNode1(pairList[i][0]);
                    pc.setNode2(pairList[i][1]);
                    g = gradient(g, pc);
                    if (gradientChanged) {
                        // The second pass fills the slots sized by the first pass, so pairList
                        // must list the same pairs until resetMyProximities() is called.
                        proximitiesOfThisDihedral[len++] = pairList[i];
                    }
                }
            } else //There are proximities cached; use them
            {
                for (int i = 0; i < proximitiesOfThisDihedral.length; i++) {
                    pc.setNode1(proximitiesOfThisDihedral[i][0]);
                    pc.setNode2(proximitiesOfThisDihedral[i][1]);
                    // Cached pairs go straight to internalInteractions, skipping the enabled,
                    // molecule and zero-derivative checks that gradient() applies.
                    g[pos] += internalInteractions(pc);
                }
            }
        }
        return g;
    }

    public void resetMyProximities() {
        proximitiesOfThisDihedral = null;
    }

    /**
     * @param angles array
     * @return small step found
     */
    public boolean isSmallStep(double[] angles) {
        double a = MolGeom.dihedralDifference(angles[pos], getAngle());
        if (a < 0.008726646259971648) {
            return true;
        }
        return false;
    }
}
