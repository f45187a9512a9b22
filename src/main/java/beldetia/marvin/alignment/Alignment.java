/*
 * Aligns two or more molecules by optimizing a FunctionMoreMols objective built from the molecule
 * list and the shared constraint list alignmentC, and keeps the lowest-scoring result in best.
 * align() checks the input, rebuilds the function, and then takes one of three paths: a single
 * optimization from the current coordinates, enumeration of one pair's orientations, or
 * enumeration of combinations of pairwise orientations through orientationOnMoreMolecules and
 * next. Each candidate goes through alignAndSaveTheBest, which runs staged optimizations and
 * compares volume plus constraint score. The best coordinates are then copied back and refined
 * according to the accuracy mode. Adding molecules or constraints clears best.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.struc.Molecule;

import java.util.BitSet;

public class Alignment extends AlignmentBase {

    /**
     * Progress units given to each alignAndSaveTheBest call; progress maxima are built as
     * multiples of it.
     */
    static int STEPCOUNT_DEFAULT_FOR_PROGRESS_BAR = 1500;
    /**
     * User defined mapping - constraints => soft
     */
    public static double USER_WEIGHT = 50;
    /**
     * When true, align sets the small-step count limit to -1 in place of the value each stage
     * passes.
     */
    static boolean DEBUG = false;
    /**
     * When true, stage names, step counts and scores are printed to standard error.
     */
    static boolean debugPrint = false;
    /**
     * Passed to OrientationByMCS when the orientation type is MCS.
     */
    private int minimumCommonSize = 6;
    /**
     * Clone of the optimizer status with the lowest volume plus constraint score seen in the
     * current align run, holding every molecule's aligned coordinates; set to null at the start of
     * align and by any change to molecules or constraints.
     */
    private Status best = null;
    /**
     * Number of conformer rounds per orientation generator; the loops stop earlier once no
     * generator can be randomized.
     */
    private int conformerCount = 1;
    /**
     * Counted in the dry pass with runMode false to size the progress bar in the multi-molecule
     * branch.
     */
    private int orientationCount = 0;
    private AlignmentProperties.OrientationType orientationType;
    /**
     * Index into the orientation array of the generator that next is advancing; set to 0 at the
     * start of each conformer round.
     */
    private int pos = 0;
    /**
     * When false and a visualizer is set, showSteps is called after each candidate.
     */
    private boolean visDetailed = true;
    private AlignmentAccuracyMode mode = AlignmentAccuracyMode.NORMAL;
    /**
     * Set by createFunction; true when every molecule has at least selectedCountLimit selected
     * Gaussian nodes, which chooses the three-stage schedule.
     */
    private boolean canSelectedMode = false;
    private int selectedCountLimit = 4;
    /**
     * Candidates evaluated in the current align call; it drives the progress counter.
     */
    private int alignAndSaveTheBestCount = 0;
    /**
     * False only during the counting pass, where orientationOnMoreMolecules increments
     * orientationCount instead of optimizing.
     */
    private boolean runMode = true;

    /**
     * Uses the GAUSS_FAST_EXTENDED_ATOMTYPE preset.
     */
    public Alignment() {
        this(AlignmentProperties.GAUSS_FAST_EXTENDED_ATOMTYPE);
    }

    public Alignment(AlignmentProperties properties) {
        // setProperty is final, so this constructor call cannot dispatch to a subclass override.
        setProperty(properties);
    }

    /**
     *
     * @param i selected mol id in this Alignment object
     * @return the selected mol aligned shape
     */
    @Override
    public Molecule getMoleculeWithAlignedCoordinates(int i) {
        return super.getMoleculeWithAlignedCoordinates(i);
    }

    /**
     * Selecting alignment working mode. Default : AlignmentAccuracyMode.NORMAL.
     *
     * @param mode the AlignmentAccuracyMode {NORMAL, ACCURATE, FAST}
     */
    public void setMode(AlignmentAccuracyMode mode) {
        this.mode = mode;
    }

    /**
     *
     * Reconstruct the aligned molecules given to this Alignment object at the start, but now
     * the atom positions will be the aligned molecules positions.
     *
     * @return reconstructed original aligned molecules as disconnected fragments
     */
    @Override
    public Molecule getAlignedMoleculesAsFragments() {
        return super.getAlignedMoleculesAsFragments();
    }

    public AlignmentProperties.OrientationType getOrientationType() {
        return orientationType;
    }

    @Override
    public final void setProperty(AlignmentProperties property) {
        super.setProperty(property);
        // The orientation type comes from the properties here; setOrientationType can override it
        // later.
        orientationType = property.getOrientation();
    }

    public void setConformerCount(int conformerCount) {
        this.conformerCount = conformerCount;
    }

    /**
     * Create a molecule conformation using rotatable dihedrals randomized.
     *
     * @param m the molecule to randomize
     * @return the randomized and optimized conformation, or the input if it is rigid
     */
    public static Molecule randomizeRotatableDihedrals(Molecule m) {
        // The molecule is built with aromatization on, hydrogens kept, SAME coloring and SIMPLE
        // nodes. A rigid molecule comes back unchanged; otherwise its dihedrals are randomized and
        // relaxed by gradient optimization. Any failure, including non-convergence, is printed and
        // rethrown wrapped in UnsupportedOperationException.
        try {
            AlignmentMoleculeFactory s = new AlignmentMoleculeFactory();
            s.setAromatize(true);
            s.setDehidrogenize(false);
            s.setColor(AlignmentProperties.ColoringScheme.SAME);
            s.setNodeType(AlignmentProperties.NodeType.SIMPLE);
            AlignmentMolecule am = s.generate(0, m, false, true);
            if (am.isRigidMol()) {
                return m;
            }
            FlexibleMolecule fl = (FlexibleMolecule) am;
            fl.randomizeDihedrals();
            FunctionOneFlexibleMol f = new FunctionOneFlexibleMol(fl, -1, -1, 0);
            GradientOptimization opt = new GradientOptimization(f);
            opt.setVerboseLevel(2);
            opt.run();
            // Non-convergence becomes an exception, which the catch below wraps again.
            if (!opt.isOptimizationConverged()) {
                throw new AlignmentException("Optimization was not converged.");
            }
            return fl.getAlignedMolecule();
        } catch (Exception e) {
            e.printStackTrace();
            throw new UnsupportedOperationException(e);
        }
    }

    /**
     * Disables the Gaussian constraints from the given index on that connect the same node pair as the given constraint.
     *
     * @param constraint the reference constraint
     * @param index the first constraint index to check
     */
    void disableGaussFor(AlignmentConstraint constraint, int index) {
        // Scans from index to the end; each matching constraint is moved to status 4. A matching
        // quadratic constraint prints its index and aborts with an exception instead.
        for (int i = index; i < alignmentC.size(); i++) {
            AlignmentConstraint ac = alignmentC.get(i);
            if (ac.getStatus() == 3 && ac.getNode1().equals(constraint.getNode1()) && ac.getNode2().equals(constraint.getNode2())
                || ac.getNode1().equals(constraint.getNode2()) && ac.getNode2().equals(constraint.getNode1())) {
                if (ac.getPotentialType() == PotentialType.QUADRATIC) {
                    System.err.println(i + " " + ac);
                    throw new UnsupportedOperationException("dont disable quadratic");
                }
                ac.setStatus(4);
            }
        }
    }

    /**
     * Node mapping and color weighting.
     *
     * @param s
     */
    public void setColoringScheme(AlignmentProperties.ColoringScheme s) {
        factory.setColor(s);
    }

    /**
     * Set the weight for specific combination of atomNos.
     *
     * @param x
     * @param y
     * @param weight
     */
    public void addNodeColorWeight(int x, int y, double weight) {
        factory.getColor().addWeight(x, y, weight);
    }

    /**
     * In case of a given atomnumber combination is not specified how to handle it.
     *
     * @param s
     */
    public void setDefaultNodeWeightBehavior(AlignmentProperties.ColorNotSpecifiedCase s) {
        factory.getColor().setNotSpec(s);
    }

    /**
     * How to orient the molecules before aligning them. SIMPLE also switches the shape descriptor points
     * to MAX_DISTANCE_WITH_CENTER.
     *
     * @param t
     */
    public void setOrientationType(AlignmentProperties.OrientationType t) {
        orientationType = t;
        // Only SIMPLE changes the shape descriptor points; choosing another type leaves the
        // factory's current setting.
        if (t == AlignmentProperties.OrientationType.SIMPLE) {
            factory.setShape(AlignmentProperties.ShapeDescriptorPoints.MAX_DISTANCE_WITH_CENTER);
        }
    }

    /**
     * Remove constraints currently stored in Alignment. Make changes to take effect, run align().
     *
     */
    @Override
    public void removeAllConstraints() {
        super.removeAllConstraints();
        // Clearing best keeps getStatus from returning a result computed under the old constraint
        // set.
        best = null;
    }

    @Override
    public void removeAllMolecules() {
        super.removeAllMolecules();
        best = null;
    }

    /**
     * Add a molecule to Alignment object.
     *
     * @param mol a Molecule to be aligned
     * @param translateAndRotate set it to false if you want this molecule to be immobile
     * @param isFlexible set it to true if the you want the internal coordinates to be optimized
     */
    @Override
    public void addMolecule(Molecule mol, boolean translateAndRotate, boolean isFlexible) throws AlignmentException {
        // Cleared before delegating, so a previous result is dropped even if adding the molecule
        // fails.
        best = null;
        super.addMolecule(mol, translateAndRotate, isFlexible);
    }

    /**
     * create soft constraint between 2 node from 2 different molecule corresponding with the atom numbers given in the parameter
     *
     * @param i
     * @param j
     * @param k
     * @param l
     */
    public void addUserConstraint(int i, int j, int k, int l) throws AlignmentException {
        // Links atom j of molecule i with atom l of molecule k as a quadratic constraint with
        // status 2, unlike the status 1 given to orientation constraints. Both atoms are marked
        // assigned, and best is cleared.
        addAlignmentConstraint(i, j, k, l, USER_WEIGHT, 1.0, PotentialType.QUADRATIC, 2);
        AlignmentMolecule am1 = molecules.get(i);
        AlignmentMolecule am2 = molecules.get(k);
        am1.setAssigned(j, true);
        am2.setAssigned(l, true);
        best = null;
    }

    /**
     * Returns null when neither molecule may move, and also for orientation types other than MCS
     * and SIMPLE. If only the first is frozen the pair is swapped, so the movable molecule is
     * passed first: for a frozen a1 and a movable a2 the generator is built as (a2, a1).
     */
    private Orientation orientationGenerator(AlignmentMolecule a1, AlignmentMolecule a2) throws AlignmentException {
        Orientation ret = null;
        if (!a1.isEnableTranslateAndRotate() && !a2.isEnableTranslateAndRotate()) {
            return ret;
        }
        AlignmentMolecule a1_ = a1;
        AlignmentMolecule a2_ = a2;
        if (!a1.isEnableTranslateAndRotate() && a2.isEnableTranslateAndRotate()) {
            a1_ = a2;
            a2_ = a1;
        }
        if (orientationType == AlignmentProperties.OrientationType.MCS) {
            ret = new OrientationByMCS(a1_, a2_, minimumCommonSize);
        }
        if (orientationType == AlignmentProperties.OrientationType.SIMPLE) {
            ret = new OrientationSimple(a1_, a2_);
        }
        return ret;
    }

    /**
     * Refresh the cached data of a molecule after its coordinates changed.
     *
     * @param m1 the molecule to update
     */
    private void update(AlignmentMolecule m1) {
        // Refreshes data derived from coordinates after they are replaced: ring centers only in
        // SELECTED mode, Gaussian products only in FULL mode, and constraints, dihedrals and
        // proximities for flexible molecules.
        m1.updateIterator();
        if (mode.getMode() == VolumeOverlap.MODE.SELECTED) {
            m1.updateRingCenters();
        }
        if (mode.getMode() == VolumeOverlap.MODE.FULL) {
            m1.updateGaussianProducts();
        }
        if (!m1.isRigid()) {
            FlexibleMolecule fl = (FlexibleMolecule) m1;
            fl.updateConstraints();
            fl.updateDihedrals();
            fl.resetProximities();
        }
    }

    /**
     * Returns -1 unless exactly two molecules are loaded, and creates the function if needed. The
     * score is overlap / (selfOverlap1 + selfOverlap2 - overlap); for example, an overlap of 8
     * with self-overlaps of 10 and 12 gives 8 / 14, about 0.571.
     */
    public double tanimoto() throws AlignmentException {
        if (molecules.size() != 2) {
            return -1;
        }
        if (function == null) {
            createFunction();
        }
        FunctionMoreMols fun = (FunctionMoreMols) function;
        fun.setMode(mode.getMode());
        VolumeOverlap ov = fun.overlaps[0];
        ov.enableAll();
        fun.update();
        // Each self-overlap uses the same mode as the pair overlap, so the numerator and the
        // denominator are computed alike.
        VolumeOverlap ov1 = new VolumeOverlap(molecules.get(0), molecules.get(0));
        VolumeOverlap ov2 = new VolumeOverlap(molecules.get(1), molecules.get(1));
        ov1.setMode(mode.getMode());
        ov2.setMode(mode.getMode());
        ov1.update();
        ov2.update();
        double x = ov.getWeightedOverlap();
        return x / (ov1.getWeightedOverlap() + ov2.getWeightedOverlap() - x);
    }

    /**
     * Null before the first align and after any change to molecules or constraints.
     */
    public Status getStatus() {
        return best;
    }

    /**
     * Advances the generator at pos after taking away its current constraints; on success its new
     * constraints are added. When it is exhausted and it is the last generator, enumeration ends.
     * Otherwise it is reset to its first orientation, its constraints are re-added, pos moves on
     * and the next generator is advanced recursively. With two generators, the first yields its
     * orientations in turn; on exhaustion it returns to its first and the second advances.
     */
    private boolean next(Orientation[] ori) throws AlignmentException {
        removeConstraintsAddedByThisOrientation(ori[pos]);
        if (ori[pos].nextOrientation()) { //set AlignmentMolecules
            //add its constraints
            addConstraintsOfThisOrientation(ori[pos]);
            return true;
        }
        if (pos == ori.length - 1) {
            return false;
        }
        ori[pos].reset();
        if (!ori[pos].nextOrientation()) {
            // After a reset a first orientation must exist, so a failure here means the generator
            // state is inconsistent.
            throw new AlignmentException("bug");
        }
        addConstraintsOfThisOrientation(ori[pos]);
        pos++;
        return next(ori);
    }

    /**
     * Does nothing when the generator supplies no addable constraints. Otherwise the function
     * disables volume terms for them, and each one is marked status 1 and appended to alignmentC.
     */
    private void addConstraintsOfThisOrientation(Orientation ori) throws AlignmentException {
        if (!ori.areConstraintsAddable()) {
            return;
        }
        ((FunctionMoreMols) function).disableVolumeForConstraints(ori);
        for (AlignmentConstraint ac : ori.getConstr()) {
            ac.setStatus(1);
            alignmentC.add(ac);
        }
    }

    private void removeConstraintsAddedByThisOrientation(Orientation ori) {
        if (!ori.areConstraintsAddable()) {
            return;
        }
        // The index advances only when nothing was removed, because a removal shifts the following
        // constraints down into slot i.
        for (int i = 0; i < alignmentC.size();) {
            AlignmentConstraint c = alignmentC.get(i);
            int id1 = ori.getAm1().getMolID();
            int id2 = ori.getAm2().getMolID();
            //if we found mol id pairs, remove from constraint
            if (c.getStatus() == 1 && id1 == c.getNode1().getMolID() && id2 == c.getNode2().getMolID()
                || id2 == c.getNode1().getMolID() && id1 == c.getNode1().getMolID()) {
                removeThisConstraintOnly(c);
                continue;
            }
            i++;
        }
    }

    /**
     * One optimization stage: sets the convergence limit, rigidity, centre displacement limit,
     * small-step limit and overlap mode, and keeps bigSoft on only for this stage.
     */
    private void align(String s, double optCrit, boolean allRigid, double centerDisplacLimit, int smallStepCountLimit, VolumeOverlap.MODE mode, boolean bigSoft) throws AlignmentException {
        if (debugPrint) {
            System.err.println(s);
        }
        setConvergenceLimit(optCrit);
        FunctionMoreMols fun = (FunctionMoreMols) function;
        // Every call in this class passes false here.
        setAllRigid(allRigid);
        fun.resetStepCount();
        fun.setCenterDisplacementLimit(centerDisplacLimit);
        fun.setSmallStepCountLimit(smallStepCountLimit);
        fun.setMode(mode);
        if (bigSoft) {
            fun.bigSoft(true);
        }
        if (DEBUG) {
            fun.setSmallStepCountLimit(-1);
        }
        // Each pass restarts the step count, and optimization repeats for as long as the function
        // reports centre displacement; this loop has no cap of its own.
        do {
            fun.resetStepCount();
            optimization();
            if (debugPrint) {
                System.err.println("steps: " + fun.stepCount + " cancelled: " + fun.isCancelled() + " center: "
                    + fun.isCenterDisplacement());
            }
        } while (fun.isCenterDisplacement());
        // Turned off so the following stages run without it.
        if (bigSoft) {
            fun.bigSoft(false);
        }
    }

    /**
     * Fails as soon as any molecule's nodes are not a GaussianSum or have fewer than i selected
     * nodes; with i = 4, molecules holding 5 and 3 selected nodes give false.
     */
    private boolean canSelectedModeGo(int i) {
        for (int j = 0; j < molecules.size(); j++) {
            AlignmentMolecule am1 = molecules.elementAt(j);
            int counter = 0;
            if (!(am1.nodes instanceof GaussianSum)) {
                return false;
            }
            GaussianSum gs = (GaussianSum) am1.nodes;
            for (int k = 0; k < gs.size(); k++) {
                if (gs.get(k).isSelected()) {
                    counter++;
                }
            }
            if (counter < i) {
                return false;
            }
        }
        return true;
    }

    private void alignAndSaveTheBest() throws AlignmentException {
        alignAndSaveTheBestCount++;
        // The progress start is moved to the current counter, so this candidate's steps count from
        // here.
        function.setProgressBarCounterStart(function.getProgressBarCounter());
        // With enough selected nodes, two SELECTED stages (the first with bigSoft) are followed by
        // a short ATOMIC stage; otherwise one ATOMIC stage with a limit of 200 runs.
        if (canSelectedMode) {
            align("SELECT/FLEX/BS", 0.1, false, 2.0, 100, VolumeOverlap.MODE.SELECTED, true);
            align("SELECT/FLEX", 0.1, false, 2.0, 100, VolumeOverlap.MODE.SELECTED, false);
            align("ATOMIC/FLEX", 0.1, false, 2.0, 10, VolumeOverlap.MODE.ATOMIC, false);
        } else {
            align("ATOMIC/FLEX", 0.1, false, 2.0, 200, VolumeOverlap.MODE.ATOMIC, false);
        }
        if (!visDetailed && vis != null) {
            vis.showSteps();
        }
        if (best == null) {
            best = function.getStatusOpt().clone();
            copyMolsToBest();
        } else {
            // A lower sum wins and ties keep the earlier result: a best of 5.0 + 1.0 = 6.0 is
            // replaced by a candidate of 4.5 + 1.2 = 5.7.
            double scoreBest = best.getVolumeScore() + best.getConstraintScore();
            double score = function.getStatusOpt().getConstraintScore() + function.getStatusOpt().getVolumeScore();
            if (debugPrint) {
                System.err.println("scoreBest : " + scoreBest + " score: " + score);
            }
            if (scoreBest > score) {
                best = function.getStatusOpt().clone();
                copyMolsToBest();
            }
        }
        if (progressMonitor != null) {
            // The counter snaps to count times 1500, so the third candidate sets 4500 whatever its
            // real step count.
            function.setProgressBarCounter(alignAndSaveTheBestCount * STEPCOUNT_DEFAULT_FOR_PROGRESS_BAR);
            progressMonitor.setProgressValue(function.getProgressBarCounter());

        }
    }

    /**
     * Copies each molecule's current coordinates into best by index; it runs right after best is
     * replaced, so the status and the coordinates come from the same candidate.
     */
    private void copyMolsToBest() {
        for (int i = 0; i < molecules.size(); i++) {
            AlignmentMolecule am1 = getAlignmentMolecule(i);
            best.getStatusMol(i).setAlignedCrd(am1.getAllCrd());
        }
    }

    /**
     * Rebuilds the objective from the current molecules and constraints, passes its grid to the
     * visualizer, recomputes canSelectedMode and resets the progress start; align calls it on
     * every run and tanimoto when no function exists yet.
     */
    void createFunction() throws AlignmentException {
        function = new FunctionMoreMols(molecules, alignmentC, stepLimit, timeLimit);
        function.update();
        function.getVariables();
        if (vis != null) {
            FunctionMoreMols f = (FunctionMoreMols) function;
            vis.setVg(f.getGrid());
        }
        canSelectedMode = canSelectedModeGo(selectedCountLimit);
        function.setProgressBarCounterStart(0);
    }

    public void align() throws AlignmentException {
        checkLicense();
        best = null;
        alignAndSaveTheBestCount = 0;
        if (molecules.size() < 2) {
            throw new AlignmentException("At least two molecules are required to align.");
        }
        // Without Gaussian-like nodes, an empty constraint list is rejected.
        if (alignmentC.isEmpty() && !factory.getNodeType().isGaussLike()) {
            throw new NoConstraintException();
        }
        int enabledCount = 0;
        for (AlignmentMolecule am : molecules) {
            if (am.isEnableTranslateAndRotate()) {
                enabledCount++;
            }
        }
        if (enabledCount == 0) {
            throw new AlignmentException("At least one molecule must be enabled to translate and rotate.");
        }
        // Orientation search allows at most one frozen molecule: three molecules with only one
        // movable leave two frozen and are rejected unless ALIGN_AS_IS is set.
        if (orientationType != AlignmentProperties.OrientationType.ALIGN_AS_IS && molecules.size() - enabledCount > 1) {
            throw new AlignmentException("More than 1 molecule can be freezed only if OrientationType.ALIGN_AS_IS selected.");
        }
        createFunction();
        // ALIGN_AS_IS evaluates one candidate from the current coordinates, with a progress
        // maximum of 1500.
        if (orientationType == AlignmentProperties.OrientationType.ALIGN_AS_IS) {
            if (progressMonitor != null) {
                progressMonitor = progressMonitor.newInstance();
                int max = STEPCOUNT_DEFAULT_FOR_PROGRESS_BAR;
                progressMonitor.initProgressMonitor("Alignment in progress ...", 0, max);
                progressMonitor.setProgressValue(0);
                function.setProgressMonitor(progressMonitor);
            }
            alignAndSaveTheBest();
        } else if (molecules.size() == 2) {
            // Two molecules use one generator: each orientation adds its constraints, is
            // evaluated, and has them removed again; after each round the generator is reset and
            // randomized, stopping when randomization fails.
            Orientation ori = orientationGenerator(getAlignmentMolecule(0), getAlignmentMolecule(1));
            if (progressMonitor != null) {
                progressMonitor = progressMonitor.newInstance();
                int max = orientationCount * STEPCOUNT_DEFAULT_FOR_PROGRESS_BAR * conformerCount;
                progressMonitor.initProgressMonitor("Alignment in progress ...", 0, max);
                progressMonitor.setProgressValue(0);
                function.setProgressMonitor(progressMonitor);
            }
            for (int i = 0; i < conformerCount; i++) {
                if (debugPrint) {
                    System.err.println("rand conf: " + i);
                }
                ori.saveConformations();
                while (ori.nextOrientation()) {
                    if (debugPrint) {
                        System.err.println("ori");
                    }
                    addConstraintsOfThisOrientation(ori);
                    alignAndSaveTheBest();
                    removeConstraintsAddedByThisOrientation(ori);
                }
                ori.reset();
                if (!ori.randomize()) {
                    break;
                }
            }
        } else {
            // With a progress monitor, a counting pass first runs with runMode false to size the
            // bar, and then the real pass below runs.
            if (progressMonitor != null) {
                orientationCount = 0;
                runMode = false;
                Orientation[] ori = new Orientation[molecules.size() - 1];
                // When all molecules may move, each one takes a turn as the reference; otherwise
                // only the frozen molecule does.
                if (molecules.size() == enabledCount) {
                    for (int i = 0; i < molecules.size(); i++) {
                        orientationOnMoreMolecules(ori, i);
                    }
                } else {
                    for (int i = 0; i < molecules.size(); i++) {
                        if (!getAlignmentMolecule(i).isEnableTranslateAndRotate()) {
                            orientationOnMoreMolecules(ori, i);
                        }
                    }
                }
                progressMonitor = progressMonitor.newInstance();
                int max = orientationCount * conformerCount * STEPCOUNT_DEFAULT_FOR_PROGRESS_BAR;
                progressMonitor.initProgressMonitor("Alignment in progress ...", 0, max);
                progressMonitor.setProgressValue(0);
                function.resetStepCount();
                function.setProgressMonitor(progressMonitor);
                runMode = true;
            }
            Orientation[] ori = new Orientation[molecules.size() - 1];
            if (molecules.size() == enabledCount) {
                for (int i = 0; i < molecules.size(); i++) {
                    orientationOnMoreMolecules(ori, i);
                }
            } else {
                for (int i = 0; i < molecules.size(); i++) {
                    if (!getAlignmentMolecule(i).isEnableTranslateAndRotate()) {
                        orientationOnMoreMolecules(ori, i);
                    }
                }
            }
        }
        // This happens when no candidate was evaluated, for example when the generator yielded no
        // orientation.
        if (best == null) {//even if not converged, there is an optimization so the statusOpt cant be empty
            throw new TooDissimilarException();
        }
        //restore the best coordinates found
        for (int i = 0; i < molecules.size(); i++) {
            AlignmentMolecule am1 = getAlignmentMolecule(i);
            am1.copyAllCrd(best.getStatusMol(i).getAlignedCrd());
            // Cached data depending on coordinates is refreshed before the final refinement uses
            // it.
            update(am1);
        }
        // Modes other than FAST add an ATOMIC pass after the selected schedule; ACCURATE runs one
        // more pass as well.
        if (mode != AlignmentAccuracyMode.FAST) {
            if (canSelectedMode) {
                align("ATOMIC/FLEX", 0.1, false, 2.0, 100, VolumeOverlap.MODE.ATOMIC, false);
            }
        }
        if (mode == AlignmentAccuracyMode.ACCURATE) {
            align("FULL/FLEX", 0.1, false, 2.0, 100, VolumeOverlap.MODE.ATOMIC, false);
        }
        setProgressMonitorFinalState();
    }

    /**
     * Builds generators from molecule m to every other molecule, in index order, into ori. For
     * each conformer round, each generator moves to its first orientation and adds its
     * constraints, and then every combination reached through next is either evaluated or counted,
     * depending on runMode.
     */
    private void orientationOnMoreMolecules(Orientation[] ori, int m) throws AlignmentException {
        int k = 0;
        for (int i = 0; i < molecules.size(); i++) {
            if (m != i) {
                // k skips m, so exactly molecules.size() - 1 slots are filled.
                ori[k++] = orientationGenerator(getAlignmentMolecule(m), getAlignmentMolecule(i));
            }
        }
        for (int i = 0; i < conformerCount; i++) {
            for (int j = 0; j < ori.length; j++) {
                ori[j].saveConformations();
                if (!ori[j].nextOrientation()) {
                    throw new AlignmentException("Could not generate the initial orientation between molecules: " + m + " " + j);
                }
                addConstraintsOfThisOrientation(ori[j]);
            }
            // next starts again from the first generator.
            pos = 0;
            do {

                if (runMode) {
                    alignAndSaveTheBest();
                } else {
                    orientationCount++;
                }

            } while (next(ori));
            boolean allRandomized = true;
            for (int j = 0; j < ori.length; j++) {
                removeConstraintsAddedByThisOrientation(ori[j]);
                ori[j].reset();
                if (ori[j].randomize()) {
                    allRandomized = false;
                }
            }
            // Rounds end early when no generator could be randomized.
            if (allRandomized) {
                break;
            }
        }
        // The final progress state is set only in the real pass, not while counting.
        if (runMode) {
            setProgressMonitorFinalState();
        }
    }

    /**
     * -1 for node types that are not Gaussian-like; otherwise the volume part of best, which must
     * have been set by align.
     */
    public double getVolumeScore() {
        if (factory.getNodeType().isGaussLike()) {
            return best.getVolumeScore();
        }
        return -1;
    }

    public double getRmsd() {
        return calcRMSD();
    }

    /**
     * First rejects any map id used twice within one molecule, with 0 meaning unmapped. Then each
     * mapped atom of molecule i is paired with every atom of a later molecule that carries the
     * same id: map id 3 on atom 5 of molecule 0 and atom 2 of molecule 1 gives
     * addUserConstraint(0, 5, 1, 2).
     */
    public void addConstraintsFromUserMappedAtoms() throws AlignmentException {
        BitSet b = new BitSet();
        for (int i = 0; i < molecules.size(); i++) {
            Molecule a1 = getAlignmentMolecule(i).getMoleculeOrig();
            for (int j = 0; j < a1.getAtomCount(); j++) {
                int mapID = a1.getAtom(j).getAtomMap();
                if (mapID != 0) { //the same map id twice in one molecule is forbidden
                    for (int k = j + 1; k < a1.getAtomCount(); k++) {
                        if (mapID == a1.getAtom(k).getAtomMap()) {
                            throw new AlignmentException("There are more same atom mapping within the same molecule : " + mapID);
                        }
                    }
                }
            }
        }
        for (int i = 0; i < molecules.size() - 1; i++) {
            Molecule a1 = getAlignmentMolecule(i).getMoleculeOrig();
            for (int j = 0; j < a1.getAtomCount(); j++) {
                int mapID = a1.getAtom(j).getAtomMap();
                if (mapID != 0) {
                    for (int k = i + 1; k < molecules.size(); k++) {
                        Molecule a2 = getAlignmentMolecule(k).getMoleculeOrig();
                        for (int l = 0; l < a2.getAtomCount(); l++) {
                            if (mapID == a2.getAtom(l).getAtomMap()) {
                                b.set(mapID, true);
                                addUserConstraint(i, j, k, l);
                            }
                        }
                    }

                    // The bit set is shared across molecules, so an id paired from an earlier
                    // molecule counts as found here even when no later molecule carries it.
                    if (!b.get(mapID)) {
                        throw new AlignmentException("Cannot find pair for map id: " + mapID);
                    }
                }
            }
        }
    }

    /**
     *
     * If MCS based alignment used the minimum element number in the common substructure.
     *
     * @param minimumCommonSize
     */
    public void setMinimumCommonSize(int minimumCommonSize) {
        this.minimumCommonSize = minimumCommonSize;
    }
}
