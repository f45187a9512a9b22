/*
 * Extends the alignment molecule with rotatable dihedrals whose angles become extra optimization
 * variables, and with intramolecular energy terms. The dihedral list drives the variable layout:
 * getDFCount, createDFIterator, getVariables, setVariables and gradient each add the dihedrals
 * after the base class's own degrees of freedom. When the rigid-path flag is set, the dihedrals
 * are left out of all of these. functionValue sums the energies of added wish constraints, ring
 * constraints and proximity node pairs, plus dihedral force-field energies when a force-field
 * proximity constraint is used. One ProximityConstraint instance is re-pointed at each node pair
 * before it is used. calcRigidPath uses the fixed constraints to decide whether the dihedral
 * variables are dropped.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;

import java.util.BitSet;
import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

/**
 * Represents a molecule with flexible dihedral bonds.
 */

class FlexibleMolecule extends AlignmentMolecule {
    
    /**
     * Fixed seed 50, so randomized dihedral angles repeat from run to run. The field is static, so
     * every instance draws from one shared sequence.
     */
    private static Random rand = new Random(50);
    /**
     * Read without null checks in functionValue, gradient and fillWarningInfo, so the constructor
     * must receive a non-null vector.
     */
    private Vector<MolecularConstraint> ringConstraints;
    
    
    /**
     * Created lazily by addIntraMolConstr and null until the first add, so every reader checks for
     * null first.
     */
    private transient Vector<MolecularConstraint> wishes;
    private Vector<Dihedral> dihedrals;
    /**
     * When true, randomizeThisDihedral applies a fixed near-half-turn rotation instead of a random
     * one.
     */
    private transient boolean use180atRandomize = false;
    /**
     * Gates the proximity terms in both functionValue and gradient, which keeps the energy and its
     * derivative consistent.
     */
    private transient boolean proximity = true;
    /**
     * A single instance is shared by every proximity pair: setNode1 and setNode2 rewrite it inside
     * each loop, so its node state afterwards is that of the last pair visited.
     */
    private ProximityConstraint proximityConstraint;
    /**
     * Each row is a pair: index 0 and index 1 are the two nodes of one proximity check.
     */
    private Node[][] proximityEnabledNodes;
    /**
     * Holds only the rows of proximityEnabledNodes in which both nodes are selected; it is rebuilt
     * by setProximityEnabledNodes.
     */
    private transient Node[][] proximityEnabledNodesSelected;
    /**
     * Chooses which proximity array getProximityEnabledNodes returns.
     */
    private boolean selectedMode = false;

    /**
     * Stores both vectors by reference, so later changes made by the caller are seen here.
     */
    public FlexibleMolecule(NodeList nodes,
            Vector<Dihedral> dihedrals,
            Vector<MolecularConstraint> ringConstraints) throws AlignmentException, MolGeom.LinearBondAngleException {
        super(nodes);
        this.dihedrals = dihedrals;
        this.ringConstraints = ringConstraints;        
    }
    
    public void setSelectedMode(boolean selected){
        selectedMode = selected;
    }
    
    @Override
    public void initVariables(boolean alignBefore) {
        super.initVariables(alignBefore);
        
        // A flexible molecule with an empty dihedral list is treated as an error.
        if (dihedrals.isEmpty()) {
            throw new UnsupportedOperationException("rigid molecule was found");
        }
        
        // The status is cleared of the rigid flags after the dihedral count is recorded, so a
        // freshly initialized molecule starts as non-rigid.
        status.setDihedralCount(dihedrals.size());
        
        status.cleanRigidMol();
        status.cleanRigidPath();

    }

    public void setProximityConstraint(ProximityConstraint constr) {
        proximityConstraint = constr;
    }

    /**
     * Works in two passes, counting first and then filling, so the selected array has exactly the
     * right length. Example: with three pairs of which only the second has both nodes selected,
     * the selected array has length 1 and holds row 1. isThereFlexiblePathBetween walks both
     * arrays without null checks, so this must run before it.
     */
    public void setProximityEnabledNodes(Node[][] nodes) {
        proximityEnabledNodes = nodes;
        int selCount = 0;
        for (int i = 0; i < proximityEnabledNodes.length; i++) {
            if (proximityEnabledNodes[i][0].isSelected() && proximityEnabledNodes[i][1].isSelected()) {
                selCount++;                
            }
        }
        proximityEnabledNodesSelected = new Node[selCount][];
        int selIt =0;
        for (int i = 0; i < proximityEnabledNodes.length; i++) {
            if (proximityEnabledNodes[i][0].isSelected() && proximityEnabledNodes[i][1].isSelected()) {
                proximityEnabledNodesSelected[selIt++] = proximityEnabledNodes[i];
            }
        }
    }

    /**
     * Returns the selected subset only in selected mode. The mode is set independently of the
     * arrays, so the result can be null if setProximityEnabledNodes was never called.
     */
    public Node[][] getProximityEnabledNodes() {
        Node [][] result = proximityEnabledNodes;
        if (selectedMode)
            result = proximityEnabledNodesSelected;
               
        
        return result;
    }

    @Override
    public String toString() {
        String str = super.toString();
        str += "Dihedrals:\n";
        for (Dihedral d : dihedrals) {
            str += d.toString() + "\n";
        }
        str += "Ring Constraints:\n";
        for (MolecularConstraint c : (Vector<MolecularConstraint>) ringConstraints) {
            str += c.toString() + "\n";
        }
        str += "Proximity Constraints:\n";
        // Requires proximityEnabledNodes to be set; a null array throws here.
        for (Node[] pn : (Node[][]) proximityEnabledNodes) {
            str += (pn[0].getFirstAtomSeq() + pn[1].getFirstAtomSeq()) + "\n";
        }

        return str;
    }

    @Override
    void createDFIterator() {

        // Counts the iterator's entries: 2 for translate and rotate when translate exists, plus
        // one per dihedral unless the path is rigid. Example: with translate set, 4 dihedrals and
        // a non-rigid path, count is 6: translate, rotate, then dihedrals 0 to 3.
        int iteratorType = 0;
        if (translate != null) {
            iteratorType = 2;
        }        

        if (isRigidPath() == false) {
            iteratorType += dihedrals.size();
        }
        // Copied into a final local so the anonymous iterator can capture it.
        final int count = iteratorType;
        dfIterator = new Iterator<DegreeOfFeedom>() {

            public boolean hasNext() {
                // iteratorPos is inherited state, so the position is held by the molecule rather
                // than by the iterator object.
                return iteratorPos < count;
            }

            public DegreeOfFeedom next() {
                if (translate != null) {
                    if (iteratorPos == 0) {
                        iteratorPos++;
                        return translate;
                    }
                    if (iteratorPos == 1) {
                        iteratorPos++;
                        return rotate;
                    }
                    iteratorPos++;
                    // After the increment, the position is one past the current slot, so
                    // subtracting 3 maps slot 2 to dihedral 0. Example: at position 2 the field
                    // becomes 3 and dihedral 0 is returned.
                    return dihedrals.get(iteratorPos-3);
                }
                // Without translate and rotate, the position is the dihedral index directly.
                return dihedrals.get(iteratorPos++);
            }

            public void remove() {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        };
    }

    @Override
    int getDFCount() {
        
        // Must agree with the count used in createDFIterator and with the length of the variable
        // arrays, so the rigid-path rule is applied the same way.
        int res = super.getDFCount();
        if (isRigidPath() == false) {
            res += dihedrals.size();
        }
        return res;
    }

    /**
     * Enables or disables every dihedral whose central bond contains both atoms, in either order.
     * Equal atom numbers are rejected because they cannot name a bond.
     */
    public void freezeFlexibleBond(int atom1seq, int atom2seq, boolean isFrozen) {
        if (atom2seq == atom1seq) {
            throw new UnsupportedOperationException();
        }        

        for (Dihedral d : dihedrals) {
            if (d.isCentralAtom(atom1seq) && d.isCentralAtom(atom2seq)) {
                d.setEnabled(!isFrozen);
            }
        }        
    }

    public Vector<MolecularConstraint> getRingConstraints() {
        return ringConstraints;
    }                

    /**
     * Passing true disables every dihedral, and passing false enables them all.
     */
    public void freezeAllBonds(boolean disableAllDihedrals) {
        for (Dihedral d : dihedrals) {
            d.setEnabled(!disableAllDihedrals);
        }
    }    

    /**
     * Appends each unsatisfied ring constraint to the status info with status 16, and each
     * unsatisfied proximity pair with status 256. It always uses the full proximity list, whatever
     * the selected mode. When pairs exist, proximityConstraint must be non-null.
     */
    public void fillWarningInfo() {
        for (MolecularConstraint con : ringConstraints) {
            if (con.isMatch() == false) {
                status.info += con.toString() + "\n";
                status.setStatus(16);
            }
        }
        if (proximityEnabledNodes != null) {
            for (Node[] pn : proximityEnabledNodes) {
                proximityConstraint.setNode1(pn[0]);
                proximityConstraint.setNode2(pn[1]);
                if (proximityConstraint.isMatch() == false) {
                    status.info += proximityConstraint.toString() + "\n";
                    status.setStatus(256);
                }
            }
        }
    }

    public void removeAllIntraMolConstr() {
        if (wishes != null) {
            wishes.removeAllElements();
        }
    }

    /**
     * Unmapped constraints throw an exception, while constraints that belong to another molecule
     * are skipped silently. The first accepted constraint creates the wishes vector.
     */
    public void addIntraMolConstr(MolecularConstraint intraMolConstraint) throws AlignmentException {
        
        if (intraMolConstraint.getNode1() == null || intraMolConstraint.getNode2() == null) {
            throw new AlignmentException("Intra molecular distance constraint was not mapped");
        }

        if (intraMolConstraint.getMolID() != molID) {
            return;
        }

        if (wishes == null) {
            wishes = new Vector<MolecularConstraint>();
        }

        wishes.add(intraMolConstraint);

    }

    /**
     * Wish and ring constraints are read only through getEnergy. The shared proximity constraint
     * is recomputed with calcDist after being re-pointed, so its energy matches the current pair.
     * The proximity set follows the selected mode.
     */
    public double functionValue() {
        double result = 0;        
        
        if (wishes != null) {
            for (int i = 0; i < wishes.size(); i++) {
                result += wishes.get(i).getEnergy();
            }
        }

        for (int i = 0; i < ringConstraints.size(); i++) {
            result += ringConstraints.get(i).getEnergy();
        }

        if (proximity == true) {
            Node[][] pens = getProximityEnabledNodes();
            if (pens != null) {
                for (int i = 0; i < pens.length; i++) {
                    proximityConstraint.setNode1(pens[i][0]);
                    proximityConstraint.setNode2(pens[i][1]);
                    proximityConstraint.calcDist();
                    result += proximityConstraint.getEnergy();
                }
            }
        }

        // Dihedral force-field energies are added only when the proximity constraint is the
        // force-field variant; the same test gates ffGradient in gradient.
        if (proximityConstraint instanceof ProximityConstraintFF) {
            for (Dihedral d : dihedrals) {
                result += d.getForceFieldEnergy();
            }
        }
   

        return result;
    }

    /**
     * Returns 0 unless the nodes are a GaussianSum. Otherwise it sums the energies of the nodes
     * from index getAtomCount() up to, but not including, size minus the multicenter count.
     * Example: size 20, 5 multicenter nodes and 8 atoms gives indices 8 to 14.
     */
    public double ownVoumeToChange() {
        double result = 0;

        if (nodes instanceof GaussianSum) {
            GaussianSum gs = (GaussianSum) nodes;
            final int s = gs.size() - gs.getMulticenterNodeCount();
            int loopStart = getAtomCount();
            for (int i = loopStart; i < s; i++) {
                result += ((MolecularGaussianProduct) nodes.get(i)).getEnergy();
            }
        }

        return result;
    }

    public void setOneSideRotationForAllDihedrals(boolean oneSideRotation) {
        for (Dihedral d : dihedrals) {
            d.setOneSideRotation(oneSideRotation);
        }
    }

    /**
     * A null or empty vector leaves the dihedrals untouched. Otherwise it collects into a BitSet
     * the atoms of this molecule's nodes in the fixed constraints, and throws an exception if none
     * are found. Each dihedral that cannot move those atoms gets the highest fixed atom index.
     * Example: fixed atoms 2 and 7 give length() 8, so 7 is passed.
     */
    public void setOneSideRotation(Vector<AlignmentConstraint> allFixedConstraints) {
        if (allFixedConstraints == null) {
            return;
        }
        if (allFixedConstraints.size() <= 0) {
            return;
        }
        BitSet fixedAtoms = new BitSet();
        BitSet nodeAtoms = new BitSet();

        for (AlignmentConstraint c : allFixedConstraints) {
            Node n = c.getNode1();
            // A constraint may hold this molecule's node in either slot, so node 2 is tried when
            // node 1 belongs to another molecule.
            if (n.getMolID() != molID) {
                n = c.getNode2();
            }
            if (n.getMolID() != molID) {
                continue;
            }
            n.markAtoms(nodeAtoms);
            fixedAtoms.or(nodeAtoms);
        }

        if (fixedAtoms.cardinality() == 0) {
            throw new UnsupportedOperationException();
        }

        for (Dihedral d : dihedrals) {
            if (d.canTweakTheseAtoms(fixedAtoms) == false) {
                d.setAtomsToKeepFixed(fixedAtoms.length() - 1);
            }
        }
    }

    /**
     * @return true if it is possible to change distance of two points if only
     * the dihedrals are changing.
     */
    public boolean isThereFlexiblePathBetween(int a1, int a2) {
        // A pair matches in either order. The selected subset is searched as well, and both arrays
        // must be non-null. Atoms that are not listed as a proximity pair yield false.
        for (Node[] pn : proximityEnabledNodes) {
            int n1seq = pn[0].getFirstAtomSeq();
            int n2seq = pn[1].getFirstAtomSeq();
            if (a1 == n1seq && a2 == n2seq) {
                return true;
            }
            if (a2 == n1seq && a1 == n2seq) {
                return true;
            }
        }
        for (Node[] pn : proximityEnabledNodesSelected) {
            int n1seq = pn[0].getFirstAtomSeq();
            int n2seq = pn[1].getFirstAtomSeq();
            if (a1 == n1seq && a2 == n2seq) {
                return true;
            }
            if (a2 == n1seq && a1 == n2seq) {
                return true;
            }
        }

        return false;
    }

    /**
     * Status 128 marks the rigid path. The iterator is rebuilt because its entry count depends on
     * isRigidPath.
     */
    public void setRigidPath(boolean rigidMolSign) {
        if (rigidMolSign == true) {
            status.setStatus(128);
        } else {
            status.cleanRigidPath();
        }
        createDFIterator();
    }

    /**
     * Once the path is rigid, this returns at once and never clears the flag. Otherwise it tests
     * every pair of fixed-constraint nodes that are real atoms of this molecule. Any pair with a
     * flexible path between them leaves the molecule non-rigid. If no such pair exists, including
     * when fewer than two nodes qualify, the rigid path is set.
     */
    void calcRigidPath(Vector<AlignmentConstraint> allFixedConstraints) {        
        if (status.isRigidPath()) {
            return;
        }
       
        status.cleanRigidPath();

        // The outer loop stops one element early because the inner loop starts at i + 1, so each
        // unordered pair is tested once.
        for (int i = 0; i < allFixedConstraints.size() - 1; i++) {
            AlignmentConstraint c = allFixedConstraints.elementAt(i);
            Node n = c.getNode1();
            if (n.getMolID() != this.getMolID()) {
                n = c.getNode2();
            }
            if (n.getMolID() != molID) {
                continue;
            }
            if (n.isRealAtom() == false) {
                continue;
            }
            for (int ti = i + 1; ti < allFixedConstraints.size(); ti++) {
                AlignmentConstraint tc = allFixedConstraints.elementAt(ti);
                Node tn = tc.getNode1();
                if (tn.getMolID() != this.getMolID()) {
                    tn = tc.getNode2();
                }
                if (tn.getMolID() != molID) {
                    continue;
                }
                if (tn.isRealAtom() == false) {
                    continue;
                }
                if (isThereFlexiblePathBetween(n.getFirstAtomSeq(), tn.getFirstAtomSeq())) {
                    return;
                }
            }
        }
        // Reached only when no qualifying pair has a flexible path between its atoms.
        setRigidPath(true);
    }

    public void setUse180atRandomize(boolean use) {
        use180atRandomize = use;
    }

    /**
     * Dihedrals disabled for randomizing keep their angle. rotateBy gets either pi minus pi/100,
     * just under a half turn, or a uniform random value in [-pi, pi).
     */
    private void randomizeThisDihedral(Dihedral d) {
        if(d.isDisableForRandomize()){
            return;
        }
        double val;
        if (use180atRandomize == true) {
            val = Math.PI - Math.PI / 100;
        } else {
            val = (rand.nextDouble() - 0.5) * 2 * Math.PI;
        }

        d.rotateBy(val);
    }

    public void randomizeDihedrals() {
        for (Dihedral d : dihedrals) {
            randomizeThisDihedral(d);
        }
    }    

    public static void updateConstraints(Vector<? extends Interaction> constrs) {
        for (Interaction i : constrs) {
            i.update();
        }
    }

    /**
     * Refreshes the ring and wish constraints only; the proximity constraint is refreshed in
     * functionValue through calcDist.
     */
    public void updateConstraints() {
        updateConstraints(ringConstraints);
        if (wishes != null) {
            updateConstraints(wishes);
        }
    }

    /**
     * Converts the checked linear-bond-angle exception into an unchecked one, so callers need no
     * throws clause.
     */
    public void updateDihedrals() {
        try {
            for (Dihedral d : dihedrals) {
                d.recalcAngle();
            }
        } catch (MolGeom.LinearBondAngleException e) {
            throw new UnsupportedOperationException(e);
        }
    }

    public void resetProximities() {
        for (Dihedral d : dihedrals) {
            d.resetMyProximities();
        }
    }

    /**
     * Pushes the current molecular coordinates into the force field, but only for the force-field
     * proximity variant.
     */
    public void updateForceFieldPotential() {
        if (proximityConstraint instanceof ProximityConstraintFF) {
            ForceFieldInterface ffi = ((ProximityConstraintFF) proximityConstraint).getFfi();
            ffi.setCoordinates(getMolCrd());
        }
    }

    /**
     * Every dihedral gets the same force-field object held by the proximity constraint.
     */
    public void addForceFieldPotentialToDihedrals() {
        if (proximityConstraint instanceof ProximityConstraintFF) {
            ProximityConstraintFF pros = (ProximityConstraintFF) proximityConstraint;
            for (Dihedral d : dihedrals) {
                d.setFfi(pros.getFfi());
            }
        }
    }

    /**
     * Like toString, this requires proximityEnabledNodes to be non-null.
     */
    String ownConstraintsToString() {
        String result = "";


        for (MolecularConstraint crm : ringConstraints) {
            result += "Ring " + crm.getNode1().getFirstAtomSeq() + " " + crm.getNode2().getFirstAtomSeq() + "\n";
        }

        for (Node[] pn : proximityEnabledNodes) {
            result += "Prox " + pn[0].getFirstAtomSeq() + " " + pn[1].getFirstAtomSeq() + "\n";
        }

        return result;
    }

    /**
     * The base gradient is filled first. Each enabled dihedral then adds its derivatives of the
     * same terms that functionValue sums: wishes, ring constraints, proximity pairs (following the
     * selected mode), the given fixed constraints, and force-field terms. A rigid path skips all
     * dihedral terms, matching the absence of dihedral variables.
     */
    @Override
    double[] gradient(double[] result, Vector<? extends AlignmentConstraint> fixedConstraintVector) {
        super.gradient(result, fixedConstraintVector);

        if (isRigidPath()) {
            return result;
        }

        for (Dihedral d : dihedrals) {
            if(d.isEnabled() == false)
                continue;
            if (wishes != null) {
                for (MolecularConstraint c : wishes) {
                    result = d.gradient(result, c);
                }
            }

            for (MolecularConstraint c : ringConstraints) {
                result = d.gradient(result, c);
            }

            if (proximity == true) {
                Node[][] pens = getProximityEnabledNodes();
                if (pens != null) {
                    result = d.proximityGradients(result, proximityConstraint, pens);
                }
            }
            if (fixedConstraintVector != null) {
                for (AlignmentConstraint fr : fixedConstraintVector) {
                    result = d.gradient(result, fr);
                }
            }
            if (proximityConstraint instanceof ProximityConstraintFF) {                
                d.ffGradient(result);
            }
        }        


        return result;
    }

    /**
     * Visits the same node range as ownVoumeToChange for each dihedral, but only when the nodes
     * are a GaussianSum.
     */
    double[] ownVolumeGradient(double[] result) {
        for (Dihedral d : dihedrals) {
            if (nodes instanceof GaussianSum) {
                GaussianSum gs = (GaussianSum) nodes;
                final int s = gs.size() - gs.getMulticenterNodeCount();
                int loopStart = getAtomCount();
                for (int i = loopStart; i < s; i++) {
                    d.gradient(result, (MolecularGaussianProduct) nodes.get(i));
                }
            }
        }
        return result;
    }

    @Override
    void setVariables(double[] v) {
        super.setVariables(v);
        // With a rigid path, the dihedral variables are not part of the array, so only the base
        // variables are applied.
        if (isRigidPath()) {
            return;
        }
        for (Dihedral d : dihedrals) {
            d.setVariable(v);
        }
    }

    @Override
    void setVariableValueOnly(double[] v) {
        super.setVariableValueOnly(v);
        if (isRigidPath()) {
            return;
        }
        for (Dihedral d : dihedrals) {
            d.setVariableValueOnly(v);
        }
    }

    @Override
    double[] getVariables(double arr[]) {
        arr = super.getVariables(arr);
        // Must skip the dihedrals under the same condition as setVariables, so that the read and
        // write layouts match.
        if (isRigidPath()) {
            return arr;
        }
        for (Dihedral d : dihedrals) {
            arr = d.getVariable(arr);
        }


        return arr;
    }

    public Vector<Dihedral> getDihedrals() {
        return dihedrals;
    }

    public Vector<MolecularConstraint> getWishes() {
        return wishes;
    }

    /**
     * Unlike the volume loops, this range runs to the end of the node list, so multicenter nodes
     * get the sign too; every node past the atoms must be a MolecularGaussianProduct.
     */
    public void setVolumeSign(double sign) {
        int loopStart = getAtomCount();
        for (int i = loopStart; i < nodes.size(); i++) {
            ((MolecularGaussianProduct) nodes.get(i)).setMmsign(sign);
        }
    }

    public void setProximity(boolean proximity) {
        this.proximity = proximity;
    }
    static final boolean CENTER_DISPLACEMENT = true;
}
