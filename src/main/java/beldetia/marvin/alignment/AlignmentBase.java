package beldetia.marvin.alignment;

import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.Molecule;

import java.util.Iterator;
import java.util.Vector;

/**
 * Base class with functions removed from Alignment class to cover Alignment
 * and MultipleAlignment. Basical base class of Alignment and
 * Multiple Alignment.
 */
class AlignmentBase implements Licensable { // ez tartalmazza mindket alignment tipusnak a fuggvenyeit

    AlignmentMoleculeFactory factory;
    Vector<AlignmentConstraint> alignmentC;
    /** IntraMolDistanceConstraint list for limiting internal conformational change */
    Vector<IntraMolDistanceConstraint> internalC;

    Vector<AlignmentMolecule> molecules;
    Visualizer vis;
    Function function;
    /** To gracefully stop optimization after nSteps. Ignored if negative number */
    int stepLimit=-1;
    /** to gracefully stop optimization after nTime millisec. Ignored if negative number */
    int timeLimit = -1;
    MProgressMonitor progressMonitor = null;


    /**
     * Convergence limit. If the requested RMS gradient on dihedrals and
     * translations/rotations is reached, optimisation is terminated.
     */
    double convergenceLimit = 1.0;
    private String licenseEnvironment = "";

    /** Flag set to true if debug printing is needed */
    boolean debug = false;

    /**
     * Creates empty molecule and constraint lists and a fresh factory; function, vis and
     * progressMonitor stay null until set, so optimization() needs function assigned first.
     */
    AlignmentBase() {
        alignmentC = new Vector<AlignmentConstraint>();
        internalC = new Vector<IntraMolDistanceConstraint>();

        molecules = new Vector<AlignmentMolecule>();

        factory = new AlignmentMoleculeFactory();

    }

    /**
     * Defines properties of alignment.
     *
     * @param prop properties to be set
     */
    public void setProperty(AlignmentProperties prop)  {
        factory.setColor(prop.getColor());
        factory.setGenerateDistanceRanges(prop.isDistancerangeSet());
        factory.setNodeType(prop.getType());
        factory.setProximityPotType(prop.getProxy());
        factory.setShape(prop.getShape());
        factory.setNotSpecCase(prop.getNotSpec());
    }

    /**
     * Returns the the center type used in the last or actual alignment
     * calculation.
     */
    public AlignmentProperties.NodeType getNodeType() {
        return factory.getNodeType();
    }

    /**
     *
     * @return the used node color. May be null.
     */
    public NodeColor getNodeColor() {
        return factory.getColor();
    }

    /**
     * Sets whether the molecules are aromatized.
     *
     * @param aromatize true if the molecules should be aromatized
     */
    public void setAromatize(boolean aromatize) {
        factory.setAromatize(aromatize);
    }

    /**
     * Sets whether the molecules are dehidrogenized.
     *
     * @param dehidrogenize if set to true implicit hydrogens will be removed.
     */
    public void setDehidrogenize(boolean dehidrogenize) {
        factory.setDehidrogenize(dehidrogenize);
    }

    /**
     * If a ring has more or equal atoms than this input parameter it will be
     * considered flexible.
     *
     * @param flexibleRingSize the minimum size of the flexible ring.
     */
    public void setFlexibleRingSize(int flexibleRingSize) {
        factory.setFlexibleRingSize(flexibleRingSize);
    }

    /**
     * If a ring has rotatible bonds with higher count than this parameter it will be flexible
     * @param count
     */
    public void setFlexibleRingRotatableBondCount(int count) {
        factory.setFlexibleRingRotatableBondCount(count);
    }

    void addMol(AlignmentMolecule mol) {
        molecules.add(mol);
    }

    void addMolecule(Molecule m, boolean aromatize, boolean dehydrogenize) throws AlignmentException {
        // The molecule's ID is its index in the molecules list, so addAlignmentConstraint and
        // mapIntraDist can look molecules up by position. Removing single molecules would break
        // this, which is why only removeAllMolecules exists.
        AlignmentMolecule alMol = factory.generate(molecules.size(), m, aromatize, dehydrogenize);
        molecules.add(alMol);
    }

    /**
     * This should be used after all constraints are added and nodes are
     * generated !!!
     *
     * @param val
     */
    void setAllRigid(boolean val) {
        // Flexible molecules need their nodes and constraints in place before bonds are frozen, so
        // this is checked through function, which is only set once setup is complete.
        if(function==null) throw new UnsupportedOperationException("Function cannot be null here!!");
        FlexibleMolecule m=null;
        for (Iterator iter = molecules.iterator(); iter.hasNext();) {
            AlignmentMolecule mol = (AlignmentMolecule) iter.next();
            if (!mol.isRigid()) {
                // Any molecule that is not rigid is assumed to be a FlexibleMolecule; another
                // non-rigid subtype would fail this cast.
                m=(FlexibleMolecule) mol;
                m.freezeAllBonds(val);

                // Frozen molecules have proximity turned off, and unfrozen ones have it turned
                // back on.
                m.setProximity(!val);
            }

        }

    }

    /**
     * this function adds an IntraMolDistanceConstraint between the two points
     *
     * @param pointID1
     * @param pointID2
     * @param distance
     * @throws AlignmentException
     */
    void addIntraMolDistanceConstraint(int pointID1, int pointID2, double distance,
            double d, double d1, PotentialType potentialType) throws AlignmentException {
        if (pointID1 == pointID2) {
            throw new AlignmentException("The two endpoint IDs are equal.");
        }
        // A point pair may carry only one constraint, in either order: (3,5) and (5,3) count as
        // duplicates.
        for (Iterator<IntraMolDistanceConstraint> it = internalC.iterator(); it.hasNext();) {//keressuk hogy nem mar megadott pontot hasznalunk e egy masik internalis tavolsagnak
            IntraMolDistanceConstraint intraMolDistanceConstraint = it.next();
            if (intraMolDistanceConstraint.getP1ID() == pointID1 &&
                    intraMolDistanceConstraint.getP2ID() == pointID2 ||
                    (intraMolDistanceConstraint.getP1ID() == pointID2) && (intraMolDistanceConstraint.getP2ID() == pointID1)) {
                throw new AlignmentException("Internal distance with this pointID was found. " + pointID1 + " " + pointID2);
            }
        }

        PotentialFunction ef = null;
        if (potentialType == PotentialType.QUADRATIC) {
            ef = new QuadraticPotential(d, distance, d1);
        }
        if (potentialType == PotentialType.BOWL) {
            // The bowl potential is given half the distance, so distance 4.0 builds a bowl with
            // 2.0 as its first argument.
            ef = new InternalBowlPotential(distance / 2, d1, d);
        }
        // Potential types other than QUADRATIC and BOWL leave ef null, so the constraint is stored
        // without a potential.
        IntraMolDistanceConstraint cons = new IntraMolDistanceConstraint(pointID1, pointID2, ef);

        internalC.add(cons);

    }

    /**
     * Az atomok egyetlen molekulaba fuzve kepezik az eredmenyt
     *
     * @return
     */
    Molecule getAlignedMoleculesAsFragments() {
        Molecule m = null;
        // Molecule 0 is cloned so fusing the others into it does not change its aligned molecule;
        // this throws if no molecule has been added.
        m = getMoleculeWithAlignedCoordinates(0).cloneMolecule();
        for (int i = 1; i < molecules.size(); i++) {
            m.fuse(getMoleculeWithAlignedCoordinates(i));
        }
        return m;
    }

    /**
     * Returns the molecule with its aligned coordinates.
     *
     * @param seq SEQUENCENUMBER NUMERATE FROM 0!!
     * @return
     */
    Molecule getMoleculeWithAlignedCoordinates(int seq) {
        return molecules.get(seq).getAlignedMolecule();
    }

    /**
     * Get coordinates of all real atoms of the molecules.
     * VERY DANGEROUS TO CALL THIS WHILE OPTIMIZATION IS RUNNING, OR MAPPING IS
     * NOT FINISHED.
     */
    static double[][] getCrd(boolean nodeCrd, Vector<AlignmentMolecule> molecules) {
        
        // First pass only counts rows so the result array can be sized exactly, for example 12 + 9
        // atoms gives 21 rows.
        int nCrd = 0;//number of coordinates
        for (Iterator iter = molecules.iterator(); iter.hasNext();) {
            AlignmentMolecule mol = (AlignmentMolecule) iter.next();
            if (nodeCrd) {
                nCrd += mol.nodes.size();
            } else {
                nCrd += mol.getAtomCount();
            }

        }

        double[][] crd = new double[nCrd][];
        int seq = 0;
        /*
         * Compose all coordinates.
         */
        for (Iterator iter = molecules.iterator(); iter.hasNext();) {
            AlignmentMolecule mol = (AlignmentMolecule) iter.next();

            int atNum = mol.getAtomCount();
            if (nodeCrd) {
                atNum = mol.nodes.size();
            }

            for (int i = 0; i < atNum; i++) {
                // Rows hold the arrays returned by getCrd, not copies, so they may change while
                // optimization runs.
                crd[seq++] = mol.nodes.get(i).getCrd();
            }

        }

        return crd;
    }

    void mapIntraDist(int molID, int atomSeq, int pointID) throws AlignmentException {
        if (molecules.size() <= molID) {
            throw new AlignmentException("First define molecule, than add map.");
        }
        AlignmentMolecule mol = molecules.get(molID);
        // The upper bound allows atomSeq equal to the node count, so one index past the end is
        // accepted here.
        if (atomSeq < 0 || atomSeq > mol.getNodeCount()) {
            throw new AlignmentException("Atom sequence number is not valid for this molecule.");
        }

        boolean found = false;

        // Every constraint is tried, not only the first match, because one pointID may appear in
        // several constraints.
        for (Iterator<IntraMolDistanceConstraint> it = internalC.iterator(); it.hasNext();) {
            if (it.next().tryToMap(mol.getAtom(atomSeq), pointID)) {
                found = true;
            }

        }
        if (!found) {
            throw new AlignmentException("This pointID was not found ");
        }
    }

    void removeAllMolecules() {
        molecules.removeAllElements();
        alignmentC.removeAllElements();
        // Constraint-to-atom mappings are cleared but intra-molecular constraints are kept for the
        // next set of molecules; function is dropped because it refers to the removed molecules.
        resetIntraDistMap();
        this.function = null;
    }

    boolean removeThisConstraintOnly(Constraint cons) {
        boolean found = false;
        if (cons instanceof AlignmentConstraint) {
            for (int i = 0; i < this.alignmentC.size(); i++) {
                AlignmentConstraint alignmentConstraint = alignmentC.get(i);
                if (alignmentConstraint.equals(cons)) {
                    // Reaching a second equal constraint means the list holds duplicates, and this
                    // is treated as an internal error.
                    if (found) {
                        System.err.println(alignmentConstraint);
                        System.err.println(cons);
                        throw new UnsupportedOperationException("bug");
                    }
                    // After remove(i) the next element moves into slot i and is skipped, so only
                    // the first match is reliably removed.
                    alignmentC.remove(i);
                    found = true;

                }

            }
        }
        // Both type checks run, so an object that is both kinds of constraint is searched in both
        // lists.
        if (cons instanceof MolecularConstraint) {
            for (int i = 0; i < this.internalC.size(); i++) {
                if (((MolecularConstraint) internalC.get(i)).equals(cons)) {
                    if (found) {
                        throw new UnsupportedOperationException("bug");
                    }
                    internalC.remove(i);
                    found = true;
                }
            }
        }

        return found;

    }

    /**
     * Return the atomic coordinates of the molecule specified by molID.
     * The list is reorganized in the order specified by Molecule.getAtom(atomSeq)
     * @return
     */
    double[][] getCrd(int molID) {
        for (Iterator<AlignmentMolecule> it = molecules.iterator(); it.hasNext();) {
            AlignmentMolecule mol = it.next();
            if (mol.getMolID() == molID) {
                return mol.getMolCrd();
            }
        }
        // Returns null when no molecule has this ID.
        return null;
    }

    /**
     * @return weighted RMSD between the actual pairs
     */
    double calcRMSD() {
        double total = 0;
        double nom = 0;
        // Weighted mean square: pairs at squared distance 1 and 4 with weights 1 and 3 give
        // sqrt((1+12)/4), about 1.80.
        for (Iterator<AlignmentConstraint> it = alignmentC.iterator(); it.hasNext();) {
            AlignmentConstraint para = it.next();
            total +=  para.getDistSQ() * para.getWeight();
            nom += para.getWeight();
        }
        for (Iterator<IntraMolDistanceConstraint> iter = internalC.iterator(); iter.hasNext();) {
            IntraMolDistanceConstraint constraint = iter.next();
            double w = constraint.pot.getWeight();
            total += constraint.getMSDComponent() * w;
            nom += w;
        }

        // With no constraints nom is 0 and the result is NaN.
        return Math.sqrt(total / nom);
    }

    void calcMatch() {
        int paraNumber2Match = 0;
        int match = 0;
        for (Iterator<AlignmentConstraint> it = alignmentC.iterator(); it.hasNext();) {
            AlignmentConstraint paraNode = it.next();
            if (paraNode instanceof Matchable) {
                Matchable paraNodeMatchable = (Matchable) paraNode;
                paraNumber2Match++;
                // match counts Matchable constraints whose isMatch() is false.
                if (!(paraNodeMatchable.isMatch())) {
                    match++;
                }
            }
        }
    }

    /**
     *
     * @param molID
     * @param atomSeq
     * @param molID2nd
     * @param parAtomseq2nd
     * @throws AlignmentException
     */
    void addAlignmentConstraint(int molID, int atomSeq,
            int molID2nd, int parAtomseq2nd, double d,double d2, PotentialType type,int status) throws AlignmentException {
        // Both molecules must already be added and must differ; the atom range checks allow one
        // past the end, like mapIntraDist.
        if (molID == molID2nd) {
            throw new AlignmentException("MolIDs cannot be the same.");
        }
        if (molecules.size() <= molID) {
            throw new AlignmentException("No molecule is added. MolID: " + molID);
        }
        if (molecules.size() <= molID2nd) {
            throw new AlignmentException("No molecule is added. MolID: " + molID2nd);
        }
        if (atomSeq < 0 || atomSeq > molecules.get(molID).getNodeCount()) {
            throw new AlignmentException("Atom sequence number is not valid for this molecule.");
        }
        if (parAtomseq2nd < 0 || parAtomseq2nd > molecules.get(molID2nd).getNodeCount()) {
            throw new AlignmentException("Atom sequence number is not valid for this molecule.");
        }
        Node at1 = molecules.get(molID).getAtom(atomSeq);
        Node at2 = molecules.get(molID2nd).getAtom(parAtomseq2nd);
        AlignmentConstraint alignmentConstraint = new AlignmentConstraint(at1, at2, d, d2, type);
        alignmentConstraint.setStatus(status);
        alignmentC.add(alignmentConstraint);
    }

    void addAlignmentConstraint(AlignmentConstraint pn) {
        alignmentC.add(pn);
    }

    /**
     * Each intra-molecular constraint must have been mapped to an atom first; rigid molecules do
     * not receive them because they have no internal freedom.
     */
    void addInternalCToMols() throws AlignmentException {
        for (Iterator<IntraMolDistanceConstraint> iter = internalC.iterator(); iter.hasNext();) {
            MolecularConstraint cons = iter.next();
            if (!cons.isAssigned()) {
                throw new AlignmentException("MolecularConstraint was not mapped ");
            } else {
                AlignmentMolecule mol = molecules.get(cons.getMolID());
                if(!mol.isRigid()) {
                    ((FlexibleMolecule) mol).addIntraMolConstr(cons);
                }

            }
        }
    }

    final void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense("3D Alignment", licenseEnvironment);
    }

    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("3D Alignment", licenseEnvironment);
    }

    public void setLicenseEnvironment(String newEnv) {
        licenseEnvironment = newEnv;
    }

    /**
     * Main alignment procedure: changes conformations to bring molecules close
     * according to selected potential.
     *
     * If Debug is set to true then an exception will be thrown if the
     * optimisation has not converged to the desired gradient components.
     * If Debug is false than the possibility of not converging optimisation is
     * just reported (on std err)
     *
     * @throws beldetia.marvin.alignment.AlignmentException
     */
    void optimization() throws AlignmentException {
        // A cancel requested before start skips everything, including fillStatus, so the previous
        // status is left as it was.
        if ((progressMonitor != null) && progressMonitor.isCanceled()) {
            return; /*
             * Do not perform anything.
             */
        }

        function.reset();


        if (vis != null) {
            function.setVis(vis);
            vis.init(molecules, alignmentC);
        }

        // No variables means every molecule is rigid with nothing to optimize, so only the status
        // is filled.
        if (function.variables.length > 0) {
            /*
             * If the molecules are flexible (someone is not Rigid).
             */
            GradientOptimization gr = new GradientOptimization(function);
            gr.setGradientRMSLimit(convergenceLimit);
            // Each step changes one variable by at most pi/2, which limits jumps in dihedral
            // angles.
            gr.setMaxStepComponent(Math.PI / 2);


            function.setGr(gr);

            gr.setChangeCorrector(function.getChangeCorrector());
            try {
                gr.run();

                // A user cancel also stops before convergence, so it is not reported as a failure.
                if (!function.isCancelled() && !gr.isOptimizationConverged()) {
                    function.getStatusOpt().setConverged(false);
                    if (Alignment.DEBUG) {
                        throw new AlignmentException("Optimization was not converged.");
                    } else {
                        System.err.println("NOT CONVERGED!");
                    }
                }
            } catch (GradientOptimization.GradientOptimizationException go) {
                // Optimizer errors are rethrown unchecked instead of as AlignmentException.
                throw new UnsupportedOperationException(go);
            }

        }

        function.fillStatus();

    }

    /**
     * IntraMol map is kept, but map to atoms is deleted.
     */
    void resetIntraDistMap() {
        for (Iterator<IntraMolDistanceConstraint> iter = internalC.iterator(); iter.hasNext();) {
            iter.next().reset();
        }
        for (Iterator<AlignmentMolecule> it = this.molecules.iterator(); it.hasNext();) {
            AlignmentMolecule mol = it.next();
            if(!mol.isRigid()) {
                ((FlexibleMolecule) mol).removeAllIntraMolConstr();
            }
        }
    }

    void resetCoordinates() {
        for (Iterator<AlignmentMolecule> iter = molecules.iterator(); iter.hasNext();) {
            iter.next().resetToOriginalCoordinates();
        }
    }

    /**
     * deletes only the contraits
     * Alignment constraints and internal constraints, but no atom mapping are removed
     */
    void removeAllConstraints() {
        internalC.removeAllElements();
        alignmentC.removeAllElements();
        for (Iterator<AlignmentMolecule> it = molecules.iterator(); it.hasNext();) {
            AlignmentMolecule mol = it.next();
            if(!mol.isRigid()) {
                ((FlexibleMolecule) mol).removeAllIntraMolConstr();
            }
        }
    }

    void setVis(Visualizer vis) {
        this.vis = vis;
    }

    /**
     * It is needed, if optimization was terminated by user, in this case this object can return with incorrect status
     *
     * @return
     */
    Status getStatusOpt() {
        return function.getStatusOpt();
    }

    /**
     * @param pos index of molecule to be get
     * @return the wanted molecule
     */
    AlignmentMolecule getAlignmentMolecule(int pos) {
        return molecules.get(pos);
    }

    /**
     * @return Returns the number of step to stop optimization.
     */
    public int getStepLimit() {
        return stepLimit;
    }

    /**
     * @param number Number of step to stop optimization. Negative to ignore it.
     *
     */
    public void setStepLimit(int number) {
        this.stepLimit = number;
    }


    /**
     * @return Returns the time limit in millisecond.
     */
    public int getTimeLimit() {
        return timeLimit;
    }

    public void setNodeType(AlignmentProperties.NodeType nt) {
        factory.setNodeType(nt);
    }

    /**
     * Time limit in millisec.
     *
     * @param limit The time limit to set in millisecond. To disable setting it
     * negative value.
     */
    public void setTimeLimit(int limit) {
        this.timeLimit = limit;
    }

    void randomizeDihedrals() {
        for (Iterator<AlignmentMolecule> iter = molecules.iterator(); iter.hasNext();) {
            AlignmentMolecule mol = iter.next();
            if(!mol.isRigid()) {
                ((FlexibleMolecule) mol).randomizeDihedrals();
            }
        }
        if(vis!=null) {
            vis.showSteps();
        }
    }

    StatusMol getStatusMol(int mol) {
        return molecules.get(mol).getStatus();
    }

    /**
     * @param progressMonitor The progressMonitor to set.
     */
    public void setProgressMonitor(MProgressMonitor progressMonitor) {
        this.progressMonitor = progressMonitor;
    }

    /**
     * If alignment is terminated due to reaching optimization steps or time
     * limit or user cancel, the progress monitor is set to its final
     * (100% complete) state, so it's UI class relieves.
     */
    void setProgressMonitorFinalState() {
        if (progressMonitor != null) {

            // Forces the monitor to its maximum so an early stop still shows the run as finished.
            progressMonitor.setProgressValue(progressMonitor.getMaximum());
        }
    }

    /**
     *
     * @param newConvergenceLimit The convergence limit to set in degree units.
     */
    void setConvergenceLimit(double newConvergenceLimit) {
        this.convergenceLimit = newConvergenceLimit;
    }

    /**
     * If Gauss pharmacophore alignment is used (jchem3 compatible) then proximity calculation is done by simple integer exact match.
     * This is much faster than exact match with element nodetype, because it does not need getColor based rule system.
     * Of course this is more simple, uses no name based rules only code (int based rules) and does not support setNotSpec call.
     * @param pt
     */
    public void setProximity(AlignmentProperties.ProximityPotentialType pt) {
        factory.setProximityPotType(pt);
    }

}
