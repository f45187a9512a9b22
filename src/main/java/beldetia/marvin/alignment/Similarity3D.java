package beldetia.marvin.alignment;

import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.marvin.util.Backtracking;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 * Calculates similarity of two molecules. First it finds plausible correspondences
 * between same type labelled nodes of both molecules using distance ranges and
 * histograms. A backtrack search assigns target nodes to query nodes; unassigned
 * query nodes get the null (joker) pair. Candidate pairings are checked by range
 * overlap, triangle inequality and alignment RMSD, and the best ones by histogram
 * score are kept (represented by AlignmentConstraints).
 * The kept constraints are aligned again, the volume overlap is optimized and the
 * tanimoto value calculated.
 */
public class Similarity3D implements Licensable {

    /**
     * Base aligment components.<br> Filled with Query and Target molecules.
     */
    private AlignmentBase ab;
    /**
     * Quaternion alignment calculates the correct (not proximity) alignment parameters.
     */
    private QuaternionAlign q;
    /**
     * Query molecule.
     */
    private AlignmentMolecule amq;
    /**
     * Target molecule.
     */
    private AlignmentMolecule amt;
    /**
     * One entry for each selected query node.
     */
    private TypeQuery[] base;
    /**
     * Atom color by name property.
     */
    private NodeColor color;
    /**
     * Range and histogram of query.
     */
    private DistanceRangeStore queryRanges;
    /**
     * Range of target.
     */
    private DistanceRangeStore targetRanges;
    /**
     * For each selected target node the backtrack position it is assigned to,
     * or -1 if it is not assigned.
     */
    private int[] currentlySelected;
    /**
     * Minimal number of non-joker pairs accepted in the backtrack.
     * Calculated from the number of query nodes having target candidates.
     */
    private int acceptedPairCount = 3;
    /**
     * Intersection of query and target distance ranges used in the triangle check.
     */
    private DistanceRange d1;
    /**
     * Intersection of query and target distance ranges used in the triangle check.
     */
    private DistanceRange d2;
    /**
     * Intersection of query and target distance ranges used in the range and triangle checks.
     */
    private DistanceRange d3;
    /**
     * Query nodes which have target candidates; the backtrack positions.
     */
    private TypeQuery[] baseCurrent;
    /**
     * Backtrack cycle.
     */
    private Backtracking bt;
    /**
     * Limit of accepted RMSD.
     */
    private double noproxyRMSDLimit = 0.2;
    /**
     * Limit of accepted proximiy RMSD.
     */
    private double proxyRMSDLimit = 0.7;
    /**
     * Limit of alignment gradient.
     */
    private double gradientLimitForPaired = 0.1;
    /**
     * Limit gradient for volume overlap.
     */
    private double gradientLimitForShape = 1.0;
    /**
     * Keep query rigid.
     */
    private boolean forcedRigidQuery = false;
    private boolean useAlignInBackTrack = false;
    /**
     * Use proximity alignement in backtrack.
     */
    private boolean useProx = false;
    /**
     * VolumeOverlaps between two returnedMolecules.
     */
    private FunctionMoreMols functionShape;
    /**
     * Ring centeres represented by nodes in alignmentMolecule.
     */
    private boolean showRingCenters = true;
    /**
     * Was extra gaussians generated in query/target (and saved).
     */
    private boolean showExtraGauss = false;
    /**
     * Array of results with the best histogram scores.
     */
    private PairResult[] results;
    /**
     * Limit of result array size.
     */
    private int pairResultArraySizeLimit = 4;
    /**
     *  results array current size.
     */
    private int currentResultSize = 0;
    private int minPointer = 0;
    private int shapeOptSteps = 0;
    private boolean show = false;
    private int posMax = -1;
    private boolean optimizeTanimoto = false;
    private double bestHistogram = 0;
    private long btTime = 0;
    /**
     * Additional string for custom license check.
     */
    private String licenseEnvironment = "";
    private boolean fastMode = false;
    private int alignCount = 0;

    private void checkLicense() throws LicenseException {

        LicenseHandler.getInstance().checkLicense("3D Alignment", this.licenseEnvironment);
    }

    @Override
    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("3D Alignment", this.licenseEnvironment);
    }

    /**
     * Additional string for custom license check.
     */
    public void setLicenseEnvironment(final String licenseEnvironment) {
        this.licenseEnvironment = licenseEnvironment;
    }

    /**
     * No volumeOverlap optimization and tanimoto calculation; the result with
     * the best histogram score is kept.
     */
    public void setFastMode(final boolean fast) {
        this.fastMode = fast;
    }

    /**
     * How many result was saved.
     */
    public void setPairResultArraySizeLimit(final int pairResultArraySizeLimit) {
        this.pairResultArraySizeLimit = pairResultArraySizeLimit;
    }

    /**
     * Calculates histogram score (sum peak hights).
     * @return histogram value
     */
    private double histogramScore() {
        double ret = 0.0;
        // Sums over positions 0..getPos() only; joker positions add 0.
        for (int i = 0; i <= bt.getPos(); i++) {
            ret += baseCurrent[i].getHistogramScore(bt.getValue(i));
        }
        return ret;
    }

    /**
     *  Main constructor. MolID sets 0.
     * @param alignmentMolecule from {@link AlignmentMolecule}
     * @throws beldetia.marvin.alignment.AlignmentException
     */
    public Similarity3D(final AlignmentMolecule alignmentMolecule) throws AlignmentException {
        this.amq = alignmentMolecule;
        this.amq.setMolID(0);
        this.amq.initVariables(false);
        this.amq.createDFIterator();
        this.ab = new AlignmentBase();
        this.ab.setProperty(AlignmentProperties.PAIRED);
        this.ab.addMol(alignmentMolecule);
        this.q = new QuaternionAlign();

        this.color = alignmentMolecule.getColors();
        this.queryRanges = alignmentMolecule.distanceRangeStore();

        if (this.queryRanges == null) {
            throw new AlignmentException("No distance ranges "
                    + "were generated for query. "
                    + alignmentMolecule.getMoleculeOrig().toFormat(
                    "SMILES"));
        }

        // One TypeQuery per selected query node, indexed by its selected serial.
        this.base = new TypeQuery[this.queryRanges.getSelected().length];
        this.d1 = new DistanceRange(this.color);
        this.d2 = new DistanceRange(this.color);
        this.d3 = new DistanceRange(this.color);
        for (int i = 0; i < this.base.length; i++) {
            this.base[i] = new TypeQuery(i);
        }
        // The call sets the proximity-enabled nodes to the value just read from the same object.
        if (!alignmentMolecule.isRigid()) {
            FlexibleMolecule fr = (FlexibleMolecule) alignmentMolecule;
            fr.setProximityEnabledNodes(fr.getProximityEnabledNodes());
        }
    }

    /**
     * Avoid changes the query geometry.
     */
    public void keepQueryRigid(final boolean b) {
        // Has no effect on a query that is rigid by structure; forcedRigidQuery stays unchanged
        // then.
        if (!this.amq.isRigidMol()) {
            ((FlexibleMolecule) this.amq).setRigidPath(b);
            this.forcedRigidQuery = b;
        }
    }

    /**
     * Collects the query nodes which have same type labelled target nodes.
     * @return array with one object for each query node having target candidates.
     * Each object holds the query serial number and the serial numbers of the
     * matching target nodes, ordered by histogram score. It is needed for
     * converting backtracking values to target serials.
     * @see TypeQuery#target
     */
    private TypeQuery[] basenumbers() {
        int i, j, u;

        for (i = 0; i < this.base.length; i++) {
            this.base[i].resetCount();
        }

        // The first pass only counts same-type target candidates per query node, so init() can
        // size the target arrays.
        Node[] second = this.targetRanges.getSelected();
        for (i = 0; i < second.length; i++) {
            for (j = 0; j < this.base.length; j++) {
                if (this.base[j].isTypeEquals(second[i])) {
                    this.base[j].incCount();
                }
            }
        }
        int nrs = 0;
        for (j = 0; j < this.base.length; j++) {
            if (this.base[j].getCount() > 0) {
                nrs++;
            }
        }

        //creating coupling compressed local arrays
        TypeQuery[] baseCurrent = new TypeQuery[nrs];
        nrs = 0;



        for (j = 0; j < this.base.length; j++) {
            if (this.base[j].getCount() > 0) {
                // Only query nodes with candidates become backtrack positions; init() resets count
                // so add() can refill it.
                baseCurrent[nrs++] = this.base[j];
                //later each element represents a query node, but
                //it  will contain target serial numbers
                this.base[j].init();
            }
        }




        //sets the serial numbers for target items, for all refering query
        // atoms.
        for (j = 0; j < baseCurrent.length; j++) {
            // The second pass fills the arrays in target order; calcHistogramScores reorders them
            // afterwards.
            for (u = 0; u < second.length; u++) {
                if (baseCurrent[j].isTypeEquals(second[u])) {
                    baseCurrent[j].add(u);
                }
            }
        }

        //creating title histograms for each element.
        for (j = 0; j < baseCurrent.length; j++) {
            baseCurrent[j].calcHistogramScores();
        }


        return baseCurrent;
    }

    /**
     * Reset molecule geometry to original, update ring centers,
     * set iterator.
     */
    private void resetToOrigCoords(final AlignmentMolecule am) {
        am.resetToOriginalCoordinates();
        am.updateRingCenters();
        am.updateIterator();
        if (!am.isRigid()) {
            FlexibleMolecule fm = (FlexibleMolecule) am;
            fm.updateConstraints();
            fm.updateDihedrals();
        }
    }

    /**
     * Adds query/molecule pair to alignment constraint. Pairs are based on actual
     * backtrack query and target candidates.
     * @see AlignmentBase#addAlignmentConstraint(AlignmentConstraint c)
     * @see TypeQuery
     */
    private void addConstraints() throws AlignmentException {
        // Each candidate is fitted from the original coordinates, so earlier fits do not affect
        // it.
        this.ab.removeAllConstraints();
        resetToOrigCoords(this.amq);
        resetToOrigCoords(this.amt);

        this.ab.resetIntraDistMap();
        for (int i = 0; i <= this.bt.getPos(); i++) {
            // Only non-joker values produce constraints; a joker value is not less than
            // target.length.
            if (this.baseCurrent[i].target.length > this.bt.getValue(i)) {
                Node n0 = this.baseCurrent[i].getTargetNode(this.bt.getValue(i));
                Node n1 = this.baseCurrent[i].getQueryNode();
                AlignmentConstraint c = new AlignmentConstraint(n1, n0, 1.0, 1.0,
                        PotentialType.QUADRATIC);
                // Constraint status 2 is set on every backtrack pair.
                c.setStatus(2);
                this.ab.addAlignmentConstraint(c);
            }
        }
    }

    /**
     * Adds query/molecule pair to alignment constraint. Use predefined alignment constrainst.
     * @see AlignmentBase#addAlignmentConstraint(AlignmentConstraint c)
     */
    private void addConstraints(final AlignmentConstraint[] c) throws AlignmentException {
        this.ab.removeAllConstraints();
        resetToOrigCoords(amq);
        resetToOrigCoords(amt);

        this.ab.resetIntraDistMap();
        for (int i = 0; i < c.length; i++) {
            this.ab.addAlignmentConstraint(c[i]);
        }
    }

    /**
     * Accepted the actual geometry if RMSD < limit.
     * @param proximity also run proximity alignment and check its RMSD
     * @return true if the actual alignment is accepted
     * @throws beldetia.marvin.alignment.AlignmentException
     */
    private boolean acceptByAlign(final boolean proximity) throws AlignmentException {
        // Bonds are frozen before rigid paths are computed from the current constraints.
        if (!this.amq.isRigid()) {
            ((FlexibleMolecule) this.amq).freezeAllBonds(true);
        }
        // A forced rigid query keeps its rigid path instead of getting one from the constraints.
        if (!this.amq.isRigidMol() && !this.forcedRigidQuery) {
            ((FlexibleMolecule) this.amq).setRigidPath(false);
            ((FlexibleMolecule) this.amq).calcRigidPath(this.ab.alignmentC);
        }
        if (!amt.isRigidMol()) {
            ((FlexibleMolecule) this.amt).setRigidPath(false);
            ((FlexibleMolecule) this.amt).calcRigidPath(this.ab.alignmentC);
        }
        double rmsd = -1;
        // Two rigid molecules get a closed-form quaternion fit; otherwise an iterative fit that
        // may also bend flexible bonds is used.
        if (this.amq.isRigid() && this.amt.isRigid()) {
            this.q.align(this.ab.alignmentC, this.amt);
            double dsq = 0;
            for (int i = 0; i < this.ab.alignmentC.size(); i++) {
                final AlignmentConstraint c = this.ab.alignmentC.get(i);
                dsq += c.getDistSQ();
            }
            // RMS of the per-constraint squared distances: 4 constraints totalling 0.16 give
            // sqrt(0.04) = 0.2, exactly at the default rigid limit.
            rmsd = Math.sqrt(dsq / this.ab.alignmentC.size());
            if (rmsd > this.noproxyRMSDLimit) {
                return false;
            }
        } else {
            final FunctionTwoMolsQuatFit af = new FunctionTwoMolsQuatFit(this.amq,
                    this.amt, this.ab.alignmentC, this.ab.getStepLimit(),
                    this.ab.getTimeLimit());

            af.setProximity(false);
            af.update();
            af.getVariables();
            this.ab.function = af;
            this.ab.setConvergenceLimit(this.gradientLimitForPaired);
            this.alignCount++;
            this.ab.optimization();
            rmsd = this.ab.calcRMSD();
            if (rmsd > this.noproxyRMSDLimit) {
                return false;
            }
            // The proximity pass starts from the already accepted fit and gets its own, looser
            // limit.
            if (proximity) {
                af.setProximity(true);
                this.ab.optimization();
                rmsd = this.ab.calcRMSD();

                if (rmsd > this.proxyRMSDLimit) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Clear assignation to query (target index points to null)
     * @param queryAtom query
     */
    private void deleteAssignedToQuery(final int queryAtom) {
        boolean has = false;
        // A query position may be recorded on at most one target node; a second match aborts.
        for (int i = 0; i < this.currentlySelected.length; i++) {
            if (this.currentlySelected[i] == queryAtom) {
                this.currentlySelected[i] = -1;
                if (has) {
                    throw new UnsupportedOperationException();
                }
                has = true;
            }
        }
    }

    /**
     * Init VolumeOverlap function.
     */
    private void initShapeFunction() throws AlignmentException {
        if (!(this.amq.isRigidMol() || this.forcedRigidQuery)) {
            ((FlexibleMolecule) this.amq).setRigidPath(false);
        }
        if (!this.amt.isRigidMol()) {
            ((FlexibleMolecule) this.amt).setRigidPath(false);
        }
        this.functionShape = new FunctionMoreMols(
                this.ab.molecules, new Vector(),
                this.ab.getStepLimit(),
                this.ab.getTimeLimit());
        FunctionMoreMols af = this.functionShape;
        af.setMode(VolumeOverlap.MODE.ATOMIC);
        af.setCenterDisplacementLimit(2.0);
        ab.setConvergenceLimit(this.gradientLimitForShape);
        ab.function = af;
        af.resetStepCount();
        af.update();
    }

    /**
     * Optimize VolumeOverlap.
     * @return actual VolumeOverlap value optimized
     */
    private double optShape() throws AlignmentException {
        ab.removeAllConstraints();
        functionShape.update();
        functionShape.setMode(VolumeOverlap.MODE.ATOMIC);

        // Optimization repeats while the shape function reports a center displacement, and stops
        // only when none is flagged.
        do {
            ab.optimization();
        } while (functionShape.isCenterDisplacement());
        // The function value is negated to give the overlap as a positive size.
        return -functionShape.getFunctionValue();

    }

    /**
     * Calculates the tanimoto of the weighted volume overlap of the two molecules.
     * (Considered is the gaussians accosiated to each atom.)
     * If enabled optimize for overlap.
     */
    private double tanimoto() throws AlignmentException {
        // Mode is switched to full here, while the optimization before used atomic mode.
        functionShape.setMode(VolumeOverlap.MODE.FULL);
        amq.updateGaussianProducts();
        amt.updateGaussianProducts();

        if (optimizeTanimoto) {
            do {
                ab.optimization();
            } while (functionShape.isCenterDisplacement());
            shapeOptSteps = functionShape.getStepCount();
        }
        GaussianSum qn = (GaussianSum) amq.nodes;
        GaussianSum tn = (GaussianSum) amt.nodes;
        qn.updateGaussianProducts();
        tn.updateGaussianProducts();
        // The first overlap of the shape function is taken as the query-target overlap.
        VolumeOverlap tmp = functionShape.overlaps[0];
        VolumeOverlap qq = new VolumeOverlap(amq, amq);
        VolumeOverlap tt = new VolumeOverlap(amt, amt);
        tmp.update();
        qq.update();
        tt.update();
        double qqss = qq.getWeightedOverlap();
        double ttss = tt.getWeightedOverlap();
        double qtss = tmp.getWeightedOverlap();
        // Tanimoto = overlap / (self-overlap sum minus overlap). With qq 10, tt 8 and qt 6 this is
        // 6/12 = 0.5; identical shapes give 1.
        double sim = qtss / (qqss + ttss - qtss);
        return sim;

    }

    /**
     * Aligned query
     * @return query geometrty set for best histogram value.
     */
    public Molecule getAlignedQuery() {
        this.results[this.posMax].loadCoordinates();
        return this.amq.getAlignedMolecule().cloneMolecule();
    }

    /**
     * Aligned target.
     * @return target geometrty set for best histogram value.
     */
    public Molecule getAlignedTarget() {
        this.results[this.posMax].loadCoordinates();
        return this.amt.getAlignedMolecule().cloneMolecule();
    }

    /**
     * Extra points: Ring centers, display pair numbers as extra labels.
     * @param shape before optimisation.
     * @param shapeOptSteps iteration count of optimization.
     * @param tanimoto final value.
     * @param histogram default value to compare corresponding.
     * @param fragment sets properties, atom set colors and pair labels.
     * @return saved result.
     */
    private Molecule save(double shape, int shapeOptSteps, double tanimoto,
            double histogram, boolean fragment) {


        Molecule m = amq.getAlignedMolecule().cloneMolecule();
        if (showExtraGauss) {
            amq.addGaussProducts(m);
        }
        if (showRingCenters) {
            amq.addRingCenterNodes(m);
        }

        Molecule m2 = amt.getAlignedMolecule().cloneMolecule();
        if (showExtraGauss) {
            // Target gauss products are added to the query copy m, not to m2.
            amt.addGaussProducts(m);
        }
        if (showRingCenters) {
            amt.addRingCenterNodes(m2);
        }

        m.fuse(m2);

        if (fragment) {
            m.setProperty("shapeBefore", "" + shape);
            m.setProperty("tanimoto", "" + tanimoto);
            m.setProperty("step", "" + shapeOptSteps);
            m.setProperty("histogram", "" + histogram);
            MDocument document = new MDocument(m);

            document.setAtomSetColorMode(1, 1);
            document.setAtomSetRGB(1, Color.BLUE.getRGB());

            document.setAtomSetColorMode(2, 1);
            document.setAtomSetRGB(2, Color.YELLOW.getRGB());

            // Set 3 gets its RGB without its own color mode call.
            document.setAtomSetColorMode(2, 1);
            document.setAtomSetRGB(3, Color.RED.getRGB());

            int querycount = amq.getAtomCountInReturnedMol(showExtraGauss, showRingCenters);
            int targetcount = amt.getAtomCountInReturnedMol(showExtraGauss, showRingCenters);

            for (int i = 0; i < querycount; i++) {
                m.getAtom(i).setSetSeq(1);
            }
            for (int i = querycount; i < querycount + targetcount; i++) {
                m.getAtom(i).setSetSeq(2);
            }
            for (int i = 0; i < ab.alignmentC.size(); i++) {
                AlignmentConstraint c = ab.alignmentC.get(i);
                Node x0 = c.getNode1();
                Node x1 = c.getNode2();
                // Constraint node order is not fixed, so x0 is turned into the node from molecule
                // 0, the query.
                if (x0.getMolID() != 0) {
                    x0 = c.getNode2();
                    x1 = c.getNode1();
                }

                int t = amt.getAtomSeqInReturnedMol(x1, showExtraGauss);
                int tt = amq.getAtomSeqInReturnedMol(x0, showExtraGauss);

                MolAtom atom = m.getAtom(tt);
                atom.setSetSeq(3);
                atom.setExtraLabel("Q" + tt);
                // Target atoms follow the query atoms in the fused molecule, hence the querycount
                // offset.
                MolAtom a = m.getAtom(querycount + t);
                a.setSetSeq(3);
                a.setExtraLabel("T" + t);

            }
        }

        return m;
    }

    /**
     * Counts positions which are not assigned to the null (joker) position.
     * @return number of active pairs.
     */
    private int activePairCount() {
        int cnt = 0;
        for (int i = 0; i < baseCurrent.length; i++) {
            if (!baseCurrent[i].isJoker(bt.getValue(i))) {
                cnt++;
            }
        }
        return cnt;
    }

    /**
     * @return false if two range has no common point, or just one null
     * assignation. (As a first condition two atoms assigned to same place)
     */
    private boolean checkRangeOverlap() {
        final int currentTargetBase = baseCurrent[bt.getPos()].getTargetIndex(bt.getValue());
        final int currentQueryBase = baseCurrent[bt.getPos()].querySelectedIndex;
        for (int i = 0; i < bt.getPos(); i++) {
            if (!baseCurrent[i].isJoker(bt.getValue(i))) {
                DistanceRange r0 = queryRanges.get(currentQueryBase, baseCurrent[i].querySelectedIndex);
                int it = baseCurrent[i].getTargetIndex(bt.getValue(i));
                DistanceRange r1 = targetRanges.get(currentTargetBase, it);
                double d = r0.tanimoto(r1);
                boolean ov = DistanceRange.section(r0, r1, d3);
                // Zero range tanimoto and a non-empty intersection must agree; a mismatch aborts
                // with the ranges printed and the target written to disk.
                if (d == 0 && ov || d != 0 && !ov) {
                    System.err.println(r0);
                    System.err.println("");
                    System.err.println(r1);
                    System.err.println("D: " + d + "");
                    System.err.println("ov: " + ov);
                    MolGeom.writeMol(amt.getAlignedMolecule(), "molID1.mrv");
                    throw new UnsupportedOperationException();
                }

                // Only earlier non-joker positions are compared, because a joker has no target
                // distance to check.
                if (d == 0) {
                    return false;
                }

            }
        }
        return true;
    }

    /**
     * Checks the triangle inequality for every triangle formed by the current
     * pair and two earlier non-joker pairs, using the range intersections.
     * @return true if query/target candidates has proper geometry.
     */
    private boolean checkTriangleInequality() {
        // A triangle needs the current pair plus two earlier ones, so fewer than three positions
        // are always accepted.
        if (bt.getPos() > 1) {
            int currentTargetBase = baseCurrent[bt.getPos()].getTargetIndex(bt.getValue());
            int currentQueryBase = baseCurrent[bt.getPos()].querySelectedIndex;
            // The i<j loops visit every unordered pair of earlier non-joker positions exactly once
            // with the current one.
            for (int i = 0; i < bt.getPos() - 1; i++) {
                if (!baseCurrent[i].isJoker(bt.getValue(i))) {
                    DistanceRange r00 = queryRanges.get(currentQueryBase,
                            baseCurrent[i].querySelectedIndex);
                    DistanceRange r01 = targetRanges.get(currentTargetBase, baseCurrent[i].getTargetIndex(
                            bt.getValue(i)));
                    for (int j = i + 1; j < bt.getPos(); j++) {
                        if (!baseCurrent[j].isJoker(bt.getValue(j))) {
                            DistanceRange r10 = queryRanges.get(currentQueryBase,
                                    baseCurrent[j].querySelectedIndex);
                            DistanceRange r20 = queryRanges.get(baseCurrent[i].querySelectedIndex,
                                    baseCurrent[j].querySelectedIndex);
                            DistanceRange r11 = targetRanges.get(currentTargetBase, baseCurrent[j].
                                    getTargetIndex(bt.getValue(j)));


                            DistanceRange r12 = targetRanges.get(baseCurrent[i].getTargetIndex(
                                    bt.getValue(i)), baseCurrent[j].getTargetIndex(bt.getValue(j)));
                            // The pairwise range checks already passed for every earlier pair, so
                            // each intersection is expected to be non-empty; an empty one aborts
                            // the search.
                            if (DistanceRange.section(r00, r01, d1)
                                    && DistanceRange.section(r10, r11, d2)
                                    && DistanceRange.section(r20, r12, d3)) {
                                if (!DistanceRange.fulfillsTriangleInequality(d1, d2, d3)) {
                                    return false;
                                }
                            } else {
                                throw new UnsupportedOperationException();
                            }

                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Compares candidate results to earlier local best results.
     * @throws AlignmentException
     */
    private void tryToSaveResult() throws AlignmentException {
        double ph = histogramScore();
        // While the array is not full any candidate is tried. Once full, only a candidate with a
        // higher histogram score than the current minimum is aligned, so the costly alignment is
        // skipped for the rest.
        if (this.currentResultSize != pairResultArraySizeLimit || this.results[minPointer].histogram < ph) {

            addConstraints();

            if (acceptByAlign(useProx)) {

                AlignmentConstraint[] ach = new AlignmentConstraint[this.ab.alignmentC.size()];
                for (int j = 0; j < this.ab.alignmentC.size(); j++) {
                    ach[j] = this.ab.alignmentC.elementAt(j);
                }

                PairResult pr = new PairResult(ph, ach);
                if (this.currentResultSize == 0) {
                    this.results[this.currentResultSize] = pr;
                    this.minPointer = this.currentResultSize;
                    this.currentResultSize++;
                } else if (this.currentResultSize < pairResultArraySizeLimit) {
                    results[currentResultSize] = pr;
                    // minPointer always marks the slot with the lowest histogram among the filled
                    // ones, the one to evict next.
                    if (this.results[this.minPointer].histogram > pr.histogram) {
                        this.minPointer = this.currentResultSize;
                    }
                    this.currentResultSize++;
                } else {
                    // The outer check already requires a better score than the minimum, so
                    // reaching the else branch means that guard and this one disagree.
                    if (results[minPointer].histogram < pr.histogram) {
                        results[minPointer] = pr;
                        // After replacement the minimum is searched again over the whole array,
                        // which is full at this point, so every slot is non-null.
                        double m = this.results[0].histogram;
                        this.minPointer = 0;
                        for (int i = 1; i < this.results.length; i++) {
                            if (m > this.results[i].histogram) {
                                m = this.results[i].histogram;
                                this.minPointer = i;
                            }
                        }
                    } else {
                        throw new UnsupportedOperationException();
                    }
                }


            }




        }
    }

    /**
     * String description of actual geometry. ([heavyAtom order query,
     * heavyAtom order target,[]) Numbering of atoms in the {@link AlignmentMolecule#getAlignedMolecule()}.
     * @return heavyAtom numbers concatenated
     */
    private String pairsToString() {
        // Atom numbers are printed 1-based.
        int nraddition = 1;
        String ret = "";
        for (int i = 0; i <= bt.getPos(); i++) {
            if (this.baseCurrent[i].target.length > this.bt.getValue(i)) {
                Node n0 = this.baseCurrent[i].getTargetNode(this.bt.getValue(i));
                Node n1 = this.baseCurrent[i].getQueryNode();
                //ez atom sorszam
                ret += "[" + (this.amq.getAtomSeqInReturnedMol(n1, this.showExtraGauss) + nraddition)
                        + "," + (this.amt.getAtomSeqInReturnedMol(n0, this.showExtraGauss) + nraddition) + "]";
            }
        }
        return ret;
    }

    /**
     * String description of alignment constraints actual geometry. ([heavyAtom order query,
     * heavyAtom order target,[]) Numbering of atoms in the {@link #getAlignedQuery()}
     * or {@link #getAlignedTarget()}.
     * @return heavyAtom numbers concatenated
     */
    private String pairsToString(AlignmentConstraint[] ac) {
        int nraddition = 1;
        String ret = "";
        for (int i = 0; i < ac.length; i++) {
            Node n0 = ac[i].getNode1();
            Node n1 = ac[i].getNode2();
            // Unlike save(), the node from molecule 0 is moved into n0 here and printed in the
            // target column.
            if (n0.getMolID() == 0) {
                n0 = ac[i].getNode2();
                n1 = ac[i].getNode1();
            }
            //ez atom sorszam
            ret += "[" + (this.amq.getAtomSeqInReturnedMol(n1, this.showExtraGauss) + nraddition)
                    + "," + (this.amt.getAtomSeqInReturnedMol(n0, this.showExtraGauss) + nraddition) + "]";
        }
        return ret;
    }

    /**
     * Initialize backtrack method.
     * @param limits maximal limts
     */
    private void initBT(int[] limits) {
        this.bt = new Backtracking(limits.length, limits) {

            @Override
            protected void processBeforeNext() {
                deleteAssignedToQuery(getPos());
            }

            @Override
            protected void processAfterNext() {
                deleteAssignedToQuery(getPos());

            }

            @Override
            protected boolean good() {
                if (baseCurrent[getPos()].isJoker(getValue())) {
                    int jc = 0;
                    for (int i = 0; i < baseCurrent.length; i++) {
                        // A position counts as joker when its value equals getCount(), the one
                        // extra value allowed by maxvalues. Positions past getPos() still hold
                        // their values from earlier branches and are counted too, not only the
                        // assigned prefix.
                        if (baseCurrent[i].getCount() == getValue(i)) {
                            jc++;
                        }
                    }
                    // With 6 candidate positions and acceptedPairCount 3, at most 3 jokers are
                    // allowed; a fourth prunes the branch.
                    if (jc > baseCurrent.length - acceptedPairCount) {
                        return false;
                    }
                    return true;
                }
                // Joker values are handled above, so the value here is a real index into target
                // and getTargetIndex cannot overrun.
                int tb = baseCurrent[getPos()].getTargetIndex(getValue());
                // Each target node may be paired with only one query position. currentlySelected
                // is cleared again by deleteAssignedToQuery before and after each step.
                if (currentlySelected[tb] == -1) {
                    currentlySelected[tb] = getPos();
                } else {
                    return false;
                }
                //range check
                if (!checkRangeOverlap()) {
                    return false;
                }
                //check triangle inequality
                if (!checkTriangleInequality()) {
                    return false;
                }

                //align check
                if (useAlignInBackTrack) {
                    // Alignment needs at least four assigned positions, positions 0 to 3, before
                    // it is tried inside the search.
                    if (getPos() >= 3) {
                        try {
                            addConstraints();
                            return acceptByAlign(useProx);
                        } catch (AlignmentException ex) {
                            // good() cannot throw a checked exception, so the alignment failure is
                            // wrapped.
                            throw new UnsupportedOperationException(ex);
                        }
                    }
                }
                return true;
            }
        };
    }

    /**
     * Calculates maximal histogram score. Equivallent structure are overwrite each other.
     * Atoms has joker pair.
     * @param targetMolecule in byte[].
     * @return best histogram score
     * @throws AlignmentException
     */
    public double similarity(byte[] targetMolecule) throws AlignmentException {
        return similarity(AlignmentMolecule.create(targetMolecule));
    }

    /**
     * Calculates maximal histogram score. Equivallent structure are overwrite each other.
     * Atoms has joker pair.
     * @param targetMolecule to align to query
     * @return best histogram score
     * @throws AlignmentException
     */
    public double similarity(AlignmentMolecule targetMolecule) throws AlignmentException {
        checkLicense();

        if (this.ab.molecules.isEmpty()) {
            throw new AlignmentException("specify query!");
        }
        targetMolecule.initVariables(true);
        targetMolecule.createDFIterator();
        // Only the query stays at index 0; any target from an earlier call is dropped before the
        // new one is added at index 1.
        this.ab.molecules.setSize(1);
        this.ab.addMol(targetMolecule);
        this.amt = this.ab.getAlignmentMolecule(1);

        targetMolecule.setMolID(1);
        // Type matching compares node types through the query's color scheme, so both molecules
        // must use the same scheme.
        if (!this.amt.getColoringScheme().equals(amq.getColoringScheme())) {
            throw new AlignmentException("Query and target color mismatch!");
        }


        this.amt = targetMolecule;

        if (!this.amt.isRigid()) {
            FlexibleMolecule fr = (FlexibleMolecule) this.amt;
            fr.setProximityEnabledNodes(fr.getProximityEnabledNodes());
        }


        this.targetRanges = targetMolecule.distanceRangeStore();

        // A target with no distance ranges skips the pair search: only the volume overlap is
        // optimized, posMax is 0, and the return value is -1 with a tanimoto stored in results[0].
        if (this.targetRanges == null) {
            initShapeFunction();
            ab.optimization();
            posMax = 0;
            results = new PairResult[1];
            results[0] = new PairResult(-1, null);

            this.results[0].tanimoto = tanimoto();
            return -1;
        }
        this.baseCurrent = basenumbers();

        this.currentlySelected = new int[this.targetRanges.getSelected().length];
        for (int i = 0; i < this.targetRanges.getSelected().length; i++) {
            this.currentlySelected[i] = -1;
        }

        // At least half the candidate positions, and never fewer than 2, must get real pairs. For
        // 5 positions this is ceil(2.5) = 3.
        this.acceptedPairCount = (int) Math.ceil(this.baseCurrent.length / 2.0);
        this.acceptedPairCount = Math.max(this.acceptedPairCount, 2);
        int[] maxvalues = new int[this.baseCurrent.length];
        for (int i = 0; i < maxvalues.length; i++) {
            // The extra value per position is the joker, so the search may leave any query node
            // unassigned.
            maxvalues[i] = this.baseCurrent[i].getCount() + 1;
        }

        this.results = new PairResult[pairResultArraySizeLimit];
        this.currentResultSize = 0;
        this.minPointer = 0;
        int currentTree = 0;
        long t0 = System.currentTimeMillis();
        // When no combination passes, the required pair count is lowered by one and the whole
        // search reruns. It stops once a result exists or the count would drop below 2.
        do {//repeat candidate search if pair candidate is 0
            initBT(maxvalues);
            boolean backtrack = bt.findFirst();
            if (backtrack) {
                while (backtrack) {
                    currentTree++;
                    tryToSaveResult();
                    backtrack = bt.findNext();
                }
            }
            if (currentResultSize == 0) {
                this.acceptedPairCount--;
            }//no results find. Reset  pair count
        } while (currentResultSize == 0 && this.acceptedPairCount > 1);
        btTime = System.currentTimeMillis() - t0;
        // No accepted pairing leaves posMax unset; the getters check currentResultSize before
        // reading results.
        if (currentResultSize == 0) {
            return 0;
        }

        //posMax: choosed backtrack solution which fits alignment requirements,
        //(strigth requirements) with maximal shape count
        posMax = -1;
        double posMaxShape = -1;


        bestHistogram = -1;
        for (int i = 0; i < currentResultSize; i++) {
            //maximize volume overlap on geometry described by constraints
            if (!fastMode) {
                addConstraints(this.results[i].c);
                acceptByAlign(true);
                // Letting the target move freely is switched on here before the shape
                // optimization.
                targetMolecule.setEnableTranslateAndRotate(true);
                initShapeFunction();
                this.results[i].shape = optShape();
                if (bestHistogram == -1 || bestHistogram < results[i].histogram) {
                    bestHistogram = results[i].histogram;
                }

                if (posMax == -1 || posMaxShape < this.results[i].shape) {
                    posMaxShape = this.results[i].shape;
                    posMax = i;
                    this.results[i].saveCoordinates();
                    this.results[i].tanimoto = tanimoto();
                }
            } else {
                // Fast mode picks the result by histogram score only, so shape and tanimoto stay
                // 0.
                if (bestHistogram == -1 || bestHistogram < results[i].histogram) {
                    bestHistogram = results[i].histogram;
                    posMax = i;
                    results[i].saveCoordinates();
                }

            }
            if (show) {
                results[i].saveCoordinates();
            }
        }

        //save all aligment to output file.
        if (show) {
            long t1 = System.currentTimeMillis();
            String file = "result_" + t1 + ".mrv";
            System.err.println("tot: " + currentTree + " T: " + (t1 - t0) + " alignCount : " + alignCount
                    + " file: " + file + " acceptedPairCount : " + acceptedPairCount);
            System.err.println("histogram shapeBefore optSteps tanimotoFinal");

            Vector mols = new Vector();
            for (int i = 0; i < currentResultSize; i++) {
                results[i].loadCoordinates();
                for (int j = 0; j < results[i].c.length; j++) {
                    ab.addAlignmentConstraint(results[i].c[j]);
                }
                mols.add(save(this.results[i].shape, shapeOptSteps, this.results[i].tanimoto,
                        this.results[i].histogram, true));

                System.err.println(this.results[i]);
            }
            Collections.sort(mols, new MyComp("tanimoto"));
            MolGeom.writeMol(mols, file);
        }


        // Returns the histogram of the chosen result, which in full mode is the best by shape, not
        // always the best histogram.
        return results[posMax].histogram;
    }

    public double getBestVolumeOverlap() {
        if (currentResultSize == 0) {
            return 0;
        }
        return this.results[posMax].shape;
    }

    /**
     * Calculated for best histogram.
     * @return tanimoto value (0...1)
     */
    public double getBestTanimoto() {
        if (currentResultSize == 0) {
            return 0;
        }
        return this.results[posMax].tanimoto;
    }

    /**
     * @return aligned molecules as an aligned molecule.
     * Need run {@link Similarity3D#similarity(AlignmentMolecule)}, before this.
     * @see AlignmentBase#getAlignedMoleculesAsFragments()
     * @throws AlignmentException
     */
    public Molecule getAlignedMoleculesAsFragments() throws AlignmentException {
        if (currentResultSize == 0) {
            Molecule r = amq.getMoleculeOrig().cloneMolecule();
            r.fuse(amt.getMoleculeOrig().cloneMolecule());
            return r;
        }
        this.showRingCenters = false;
        this.showExtraGauss = false;

        Object obj = null;
        Molecule result;
        // posMax is -1 only when no result was kept, which is handled above, so the else branch is
        // not reached from here.
        if (posMax != -1) {
            this.results[posMax].loadCoordinates();
            result = save(this.results[posMax].shape, shapeOptSteps, this.results[posMax].tanimoto,
                    this.results[posMax].histogram,
                    false);
        } else {
            result = ab.getAlignedMoleculesAsFragments();
        }
        return result;
    }

    public long getBtTime() {
        return btTime;
    }

    public double getBestHistogram() {
        return bestHistogram;
    }

    /**
     * Compare molecules by a double valued property, descending.
     *
     */
    private static class MyComp implements Comparator<Molecule> {

        String prop;

        public MyComp(final String prop) {
            this.prop = prop;
        }

        public int compare(final Molecule o1, final Molecule o2) {
            double p0 = Double.parseDouble(o1.getProperty(prop));
            double p1 = Double.parseDouble(o2.getProperty(prop));
            // Larger property values sort first.
            if (p0 - p1 < 0) {
                return 1;
            } else if (p0 - p1 > 0) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Contains geometry following, application chain (1. overlap guided
     * alignment, 2. volume overlap optimization, 3. tanimoto final calculation).
     *
     */
    private class PairResult {

        double shape;
        double histogram;
        double tanimoto;
        AlignmentConstraint[] c;
        double[][] queryCrd;
        double[][] targetCrd;

        public PairResult(double histogram, AlignmentConstraint[] c) {
            this.histogram = histogram;
            this.c = c;
        }

        @Override
        public String toString() {
            return "h: " + histogram + " sh: " + shape + " tan: " + tanimoto + " " + pairsToString(c);
        }

        /**
         * Copies are kept so the chosen geometry can be restored after other results were
         * optimized.
         */
        public void saveCoordinates() {
            queryCrd = MolGeom.arrayCopy(amq.getAllCrd());
            targetCrd = MolGeom.arrayCopy(amt.getAllCrd());
        }

        public void loadCoordinates() {
            amq.copyAllCrd(queryCrd);
            amt.copyAllCrd(targetCrd);
        }
    }

    /**
     * Represent backtrack querySelectedIndex object which has top level candidates.
     * The candidate steored in local target array. Values past the end of the
     * array represent the null (joker) pair.
     * @see TypeQuery#target
     */
    private class TypeQuery {

        /**
         * Number of target candidates of the same type.
         */
        int count;
        /**
         * The local order of query node on query molecule.
         * ie. Represents backtrack position index to molecule order.
         */
        int querySelectedIndex;
        /**
         * Target candidates with their selected indexes and histogram similarity.
         */
        private TargetSimilarity[] target;

        public TypeQuery(int querySelectedIndex) {
            this.count = 0;
            this.querySelectedIndex = querySelectedIndex;
        }

        /**
         * State of backtrack result
         * @param valueOfBacktrack backtrack value
         * @return value index of target atom on target molecule
         * ie. Represents backtrack position index to molecule order.
         */
        int getTargetIndex(int valueOfBacktrack) {
            return target[valueOfBacktrack].getTarget();
        }

        void resetCount() {
            this.count = 0;
        }

        void incCount() {
            this.count++;
        }

        public int getCount() {
            return this.count;
        }

        void init() {
            this.target = new TargetSimilarity[this.count];
            this.count = 0;
        }

        public boolean add(int nr) {
            // Returns false once the array sized by the first counting pass is full.
            if (this.count >= target.length) {
                return false;
            }
            this.target[this.count++] = new TargetSimilarity(nr);
            return true;
        }

        public boolean isTypeEquals(Node target) {
            Node n = getQueryNode();
            return color.isSameTypeOrBothShapeLabelled(target.getType(),
                    n.getType());

        }

        /**
         * @return the query node.
         */
        Node getQueryNode() {
            return queryRanges.getSelected()[this.querySelectedIndex];
        }

        /**
         * @return the target node.
         */
        Node getTargetNode(int position) {
            return targetRanges.getSelected()[target[position].getTarget()];
        }

        public double getHistogramScore(int position) {
            if (isJoker(position)) {
                return 0;
            }
            return target[position].getSimilarity();
        }

        /**
         * Calculate similarity from histogram peaks. Order array by similarity value descending.
         */
        public void calcHistogramScores() {
            //we want to get the histograms
            AtomicHistogram[] q = queryRanges.getHistogram(this.querySelectedIndex);
            for (int i = 0; i < target.length; i++) {
                double v = 0;

                AtomicHistogram[] t = targetRanges.getHistogram(getTargetIndex(i));
                for (int j = 0; j < q.length; j++) {
                    for (int k = 0; k < t.length; k++) {
                        //calculate atomic histogram tanimoto
                        if (q[j].isComaparable(t[k], color)) {
                            v += q[j].tanimoto(t[k]);
                        }
                    }
                }
                target[i].setSimilarity(v);
                // Sorting inside the per-candidate loop reorders target while later indices are
                // still to be scored, so getTargetIndex(i) reads whatever sits at i after the
                // previous sort. A candidate can be scored twice and another left at zero;
                // hoisting the sort after the loop changes which pairs get which scores.
                Arrays.sort(target, new HistogramComparator());
            }
        }

        public boolean isJoker(int position) {
            // Any position at or past the end of the candidate array is the joker.
            return target.length <= position;
        }

        /**
         * @return query/target node to string for easy recognizing
         */
        @Override
        public String toString() {
            DecimalFormat f = new DecimalFormat("0.00");
            int seq = amq.getAtomSeqInReturnedMol(getQueryNode(), showExtraGauss);
            String ret = "{ " + seq + " } ";
            // getCount() equals target.length after add(), so joker positions are never printed.
            for (int i = 0; i < getCount(); i++) {
                int t = amt.getAtomSeqInReturnedMol(getTargetNode(i), showExtraGauss);
                String ringSign = "";
                if (getTargetNode(i) instanceof MultiCenterGaussian) {
                    ringSign = "R";
                }
                ret += t + "" + ringSign + "[" + f.format(getHistogramScore(i)) + "]" + " ";
            }
            return ret;
        }

        /**
         * Compare similarity values.
         */
        public class HistogramComparator implements Comparator<TargetSimilarity> {

            public int compare(TargetSimilarity o1, TargetSimilarity o2) {
                if (o1.getSimilarity() < o2.getSimilarity()) {
                    return 1;
                }
                if (o1.getSimilarity() > o2.getSimilarity()) {
                    return -1;
                }
                return 0;
            }
        }
    }

    /**
     * Handle target index and calculated similarity.
     */
    private static class TargetSimilarity {

        private int target;
        private double similarity;

        public TargetSimilarity(int target) {
            this.target = target;
        }

        public double getSimilarity() {
            return similarity;
        }

        public void setSimilarity(double similarity) {
            this.similarity = similarity;
        }

        /**
         * @return selected node index of target molecule.
         */
        public int getTarget() {
            return target;
        }
    }
}
