/*
 * Aligns one query against a series of targets using a single Alignment, keeping the query in
 * molecule slot 0 and the current target in slot 1. Each similarity call replaces the target and
 * leaves the query in place. Molecule inputs are converted by the alignment's factory, and the
 * rigidity flags choose its flexibility arguments. similarity runs the alignment and returns the
 * volume score; the aligned coordinates and shape Tanimoto are then read from the same Alignment.
 * setQuery must come first, because similarity throws when no molecule is present.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.Molecule;

/**
 * It allows to align two molecules and acquire their fitness.
 */
public class PairwiseAlignment implements PairwiseComparison {

    private Alignment al;
    /**
     * Read only by the Molecule overloads at conversion time, so set these before setQuery or
     * similarity.
     */
    private boolean queryRigid = true;
    private boolean targetRigid = false;

    public PairwiseAlignment(AlignmentProperties defaultProperty) {
        al = new Alignment(defaultProperty);
    }

    public PairwiseAlignment() {
        this(AlignmentProperties.GAUSS_FAST_EXTENDED_ATOMTYPE);
    }

    public void addNodeColorWeight(int i, int color, double weight) {
        al.addNodeColorWeight(i, color, weight);
    }

    public void removeAllMolecules() {
        al.removeAllMolecules();
        // Constraints are cleared along with the molecules.
        al.removeAllConstraints();
    }

    public void setQuery(Molecule query) throws AlignmentException {
        // Both flexibility arguments are !queryRigid, so with the default rigid query both are
        // false.
        setQuery(al.factory.generate(0, query, !queryRigid, !queryRigid));
    }

    public void setQuery(AlignmentMolecule query) throws AlignmentException {
        // The first call adds the query; later calls overwrite slot 0 and keep any target in slot
        // 1.
        if (al.molecules.isEmpty()) {
            al.addMol(query);
        } else {
            al.molecules.set(0, query);
        }
        query.setMolID(0);
        // Only a FlexibleMolecule query gets its flexible variables initialised, whereas a target
        // always passes true.
        query.initVariables(query instanceof FlexibleMolecule);
        query.createDFIterator();
    }

    public void setMode(AlignmentAccuracyMode accuracyMode) {
        al.setMode(accuracyMode);
    }

    public double similarity(Molecule target) throws AlignmentException {
        // The third argument is always true for targets, unlike the query's, which follows the
        // rigidity flag.
        return similarity(al.factory.generate(1, target, true, !targetRigid));
    }

    public double similarity(AlignmentMolecule target) throws AlignmentException {
        target.setMolID(1);
        target.initVariables(true);
        target.createDFIterator();
        // One molecule means only the query is present, so the target is appended; two means an
        // earlier target is replaced. With zero (no query yet) or more than two, it throws.
        if (al.molecules.size() == 1 || al.molecules.size()==2){
            if (al.molecules.size() == 1){
                al.addMol(target);
            } else {
                al.molecules.set(1,target);
            }            
            al.align();
        }else{
            throw new AlignmentException("Size mismatch.");
        }
        // The score is read only after align has run on the current pair.
        return this.al.getVolumeScore();
    }

    public void setCount(int count) {
        al.setConformerCount(count);
    }

    void setVis(Visualizer vis) {
        al.setVis(vis);
    }

    public Molecule getAlignedMoleculesAsFragments() {
        return al.getAlignedMoleculesAsFragments();
    }

    public double getShapeTanimoto() throws AlignmentException {
        return al.tanimoto();
    }

    public void setProgressBar(AlignmentMoleculeFactory.ProgressBarInterface pbi) {
    }

    public void setProgressMonitor(MProgressMonitor pm) {
        al.setProgressMonitor(pm);
    }

    public Molecule getAlignedTarget() {
        // Index 1 is the target slot, as set in similarity.
        return al.getMoleculeWithAlignedCoordinates(1);
    }

    public Molecule getAlignedQuery() {
        return al.getMoleculeWithAlignedCoordinates(0);
    }

    public void setQueryRigidForced(boolean rigid) {
        this.queryRigid = rigid;
    }

    public void setTargetRigidForced(boolean rigid) {
        this.targetRigid = rigid;
    }

    public void setMinimumCommonSize(int minimumCommonSize) {
        al.setMinimumCommonSize(minimumCommonSize);
    }

    public void setFlexibleRingSize(int flexibleRingSize) {
        al.setFlexibleRingSize(flexibleRingSize);
    }

    public void setLicenseEnvironment(String envName) {
        al.setLicenseEnvironment(envName);
    }
}
