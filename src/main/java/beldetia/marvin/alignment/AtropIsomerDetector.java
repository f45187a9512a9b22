package beldetia.marvin.alignment;

import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.modelling.forcefield.MMFF94Exception;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.struc.Molecule;

import java.util.BitSet;
import java.util.Vector;

public class AtropIsomerDetector implements Licensable {

    private AlignmentMoleculeFactory amf;
    private FlexibleMolecule fm;
    private int realRotatableBondCount = 0;
    private int possibleRotatableBondCount = 0;
    private Molecule resultMolecule;
    private Visualizer vis;
    private int accuracy = Accuracy.NORMAL.getSteps();
    private FunctionOneFlexibleMol f;
    private boolean debug = false;
    private double barrierLimit = 200.0;
    private Vector<Atrop> results;
    private int numberOfAtomsAcceptToRotate = 2;
    private boolean methylsRotatable = false;
    private String licenseEnvironment = "";

    final void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense("Conformation Plugin Group", licenseEnvironment);
    }

    @Override
    public boolean isLicensed() {
        return (LicenseHandler.getInstance()).isLicensed("Conformation Plugin Group", licenseEnvironment);
    }

    @Override
    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }

    /**
     * Constructor of the AtropIsomerDetector
     *
     * @throws AlignmentException if the force field cannot be set up
     */
    public AtropIsomerDetector() throws AlignmentException {
        amf = new AlignmentMoleculeFactory();
        amf.setAromatize(true);
        amf.setDehidrogenize(false);
        amf.setCreateRingCenters(false);
        amf.setColor(AlignmentProperties.ColoringScheme.SAME);
        try {
            amf.setForceFieldPotential(new MMFF());
        } catch (MMFF94Exception e) {
            throw new AlignmentException(e);
        }
        amf.setGenerateDistanceRanges(false);
        amf.setNodeType(AlignmentProperties.NodeType.SIMPLE);
        amf.setShape(AlignmentProperties.ShapeDescriptorPoints.NOTHING);
    }

    /**
     * Set the value for methylsRotatable. If it is true, dihedrals capped by a methyl group are examined as well. Default value: false
     *
     * @param methylsRotatable
     */
    public void setMethylsRotatable(boolean methylsRotatable) {
        this.methylsRotatable = methylsRotatable;
    }

    /**
     * Sets the minimum number of atoms which could be rotated. If any side of the dihedral has less then this number of atoms, the
     * dihedral is ignored. Default value=2.
     *
     * @param numberOfAtomsAcceptToRotate
     */
    public void setNumberOfAtomsAcceptToRotate(int numberOfAtomsAcceptToRotate) {
        this.numberOfAtomsAcceptToRotate = numberOfAtomsAcceptToRotate;
    }

    /**
     * Set the barrier for automatically rotatable bond.
     *
     * @param barrierLimit
     */
    public void setBarrierLimit(double barrierLimit) {
        this.barrierLimit = barrierLimit;
    }

    /**
     * Sets the quality of the sampling, i.e. the number of sampling steps per dihedral.
     *
     * @param accuracy
     */
    public void setSamplingAccuracy(Accuracy accuracy) {
        this.accuracy = accuracy.getSteps();
    }

    /**
     * Sets the quality of the sampling. Argument integer values have the same meaning as the in the case of Accuracy.getSteps().
     *
     * @param accuracy
     */
    public void setSamplingAccuracy(int accuracy) {
        this.accuracy = accuracy;
    }

    /**
     * Sets the how many rotatable bond in a ring is acceptable. In some cases not all rotatable bonds of a ring contributes
     * rotatable element in the <code>FlexibleMolecule</code>. Set this to limit this number.
     *
     * @param limit
     */
    public void setFlexibleRingRotatableBondCount(int limit) {
        amf.setFlexibleRingRotatableBondCount(limit);
    }

    /**
     * Sets the maximal size of a ring, which is accepted to be rotatable in the <code>FlexibleMolecule</code>.
     *
     * @param size
     */
    public void setFlexibleRingSize(int size) {
        amf.setFlexibleRingSize(size);
    }

    void setVis(Visualizer vis) {
        this.vis = vis;
    }

    /**
     * True when the carbon's side holds exactly three atoms and all three are hydrogens.
     */
    private boolean isMethylCapped(int atno, BitSet bf) {
        if (resultMolecule.getAtom(atno).getAtno() == 6 && bf.cardinality() == 3) {
            int h = 0;
            for (int i = 0; i < bf.length(); i++) {
                if (bf.get(i) && resultMolecule.getAtom(i).getAtno() == 1) {
                    ++h;
                }
            }
            return h == 3;
        }
        return false;
    }

    /**
     * Calculates the possible atropisomeric bonds for the given <code>Molecule</code> And performs a sampling and energy minimization
     * to find the atropochirality. Calculates the real rotatable bonds.
     *
     * @param mol
     * @throws AlignmentException
     */
    public void calculate(Molecule mol) throws AlignmentException {
        checkLicense();
        // Explicit hydrogens are added first so that methyl capping can be detected and energies
        // include them. Non-3D input is cleaned to 3D before the alignment molecule is built.
        mol.hydrogenize(true);
        if (mol.getDim() != 3) {
            mol.clean(3, null);
        }
        // Results and counts are reset on every call, so a rigid molecule leaves both counts at 0
        // and no atrop bonds.
        results = new Vector<Atrop>(mol.getBondCount());
        realRotatableBondCount = 0;
        possibleRotatableBondCount = 0;
        AlignmentMolecule amol = amf.generate(0, mol, false, true);
        resultMolecule = amol.getMoleculeOrig();
        if (amol.isRigid()) {
            return;
        }
        fm = (FlexibleMolecule) amol;
        // Rotating a single side keeps the opposite side fixed while a dihedral is scanned.
        fm.setOneSideRotationForAllDihedrals(true);
        possibleRotatableBondCount = fm.getDihedrals().size();
        f = new FunctionOneFlexibleMol(fm);
        if (vis != null) {
            Vector v = new Vector();
            v.add(fm);
            vis.init(v, null);
            f.setVis(vis);
        }
        // A full turn split into accuracy steps. NORMAL (20) gives about 0.314 rad, which is 18
        // degrees per step.
        double angleStep = 2 * Math.PI / accuracy;
        for (int atropId = 0; atropId < fm.getDihedrals().size(); atropId++) {
            Dihedral d = (Dihedral) fm.getDihedrals().elementAt(atropId);
            // A dihedral is scanned only if each side holds at least numberOfAtomsAcceptToRotate
            // atoms. Unless methylsRotatable is set, neither side may be a methyl group.
            if (d.atomsOnBside.cardinality() >= numberOfAtomsAcceptToRotate
                    && d.atomsOnCside.cardinality() >= numberOfAtomsAcceptToRotate
                    && (methylsRotatable
                    || (!isMethylCapped(d.nB.getFirstAtomSeq(), d.atomsOnBside)
                    && !isMethylCapped(d.nC.getFirstAtomSeq(), d.atomsOnCside)))) {
                // The scanned dihedral is frozen so the minimization relaxes every other degree of
                // freedom while its angle stays fixed. It is enabled again after the scan.
                d.setEnabled(false);
                double min = -1;
                double max = -1;
                Atrop atr = new Atrop(d);
                for (int i = 0; i < accuracy; i++) {
                    // The dihedral is rotated before the first sample, so after accuracy steps it
                    // has turned a full circle and is back at its starting angle.
                    d.rotateBy(angleStep);
                    double en = getEnergy();
                    atr.vals[i][0] = d.getAngle();
                    atr.vals[i][1] = en;
                    if (debug) {
                        System.err.println(i + " " + d.nB.getFirstAtomSeq() + " " + d.nC.getFirstAtomSeq() + " "
                                + d.getAngle() + " " + en);
                    }
                    // The first sample sets both min and max, which is why -1 is never taken as a
                    // real energy.
                    if (i == 0) {
                        min = en;
                        max = en;
                    }
                    if (en > max) {
                        max = en;
                    }
                    if (en < min) {
                        min = en;
                    }
                }
                atr.setMax(max);
                atr.setMin(min);
                double barrier = max - min;
                // A bond counts as atropisomeric only if the energy range across the full turn
                // exceeds barrierLimit (200.0 by default).
                if (barrier > barrierLimit) {
                    results.add(atr);
                }
                int rotat = 1;
                d.setEnabled(true);
            }
        }
        // Every dihedral not added to results counts as rotatable, including those skipped by the
        // size and methyl filters.
        realRotatableBondCount = possibleRotatableBondCount - results.size();
    }

    /**
     * @return the bond indices of the atropisomeric bonds. Call this method after <code>calculate(Molecule)</code> method called.
     */
    public int[] getAtropBonds() {
        int[] re = new int[results.size()];
        for (int id = 0; id < re.length; id++) {
            // Results are mapped back to bond indices through their first atoms' sequence numbers
            // in resultMolecule. The method needs calculate to have run, because results is null
            // before then.
            int b = results.get(id).d.nB.getFirstAtomSeq();
            int c = results.get(id).d.nC.getFirstAtomSeq();
            re[id] = resultMolecule.getBondTable().getBondIndex(b, c);
        }
        return re;
    }

    private double getEnergy() throws AlignmentException {
        // The function is reset before each sample. The minimization runs from the current
        // geometry with steps capped at pi/4 until the gradient RMS falls below 0.01.
        f.reset();
        GradientOptimization go = new GradientOptimization(f);
        go.setMaxStepComponent(Math.PI / 4);
        go.setGradientRMSLimit(0.01);
        try {
            go.run();
        } catch (GradientOptimization.GradientOptimizationException e) {
            throw new AlignmentException(e);
        }
        if (vis != null) {
            vis.showSteps();
        }
        return f.getFunctionValue();
    }

    private class Atrop {

        Dihedral d;

        double min;
        double max;

        double[][] vals;

        public Atrop(Dihedral d) {
            super();
            this.d = d;
            // One row per sample, holding the angle and the energy. The size follows the accuracy
            // in effect when the Atrop is created.
            vals = new double[accuracy][2];
        }

        public void setMax(double max) {
            this.max = max;
        }

        public void setMin(double min) {
            this.min = min;
        }
    }

    /**
     * Sampling accuracy
     */
    public enum Accuracy {
        NORMAL(20),
        FAST(10),
        ACCURATE(100);
        private final int steps;

        Accuracy(int steps) {
            this.steps = steps;
        }

        public int getSteps() {
            return steps;
        }
    }

    /**
     * @return the number of rotatable bonds which are not atropisomeric
     */
    public int getRealRotatableBondCount() {
        return realRotatableBondCount;
    }

    /**
     * @return the number of possibly rotatable bonds
     */
    public int getPossibleRotatableBondCount() {
        return possibleRotatableBondCount;
    }

    public Molecule getResultMolecule() {
        return resultMolecule;
    }

}
