/*
 * Computes the volume of one molecule as the integral of a sum of Gaussians built from its atoms,
 * using the alignment machinery it inherits. Call setMolecule before run, getMolecule or
 * calcVolumeGrid, because all of them read the single entry it stores. For AS_IN_INPUT mode, or a
 * rigid molecule, run integrates the Gaussian sum as given. Otherwise it optimises the flexible
 * conformation over several tries to find the smallest or largest volume, and leaves the best
 * coordinates on the molecule.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;

class MolecularVolumeGauss extends AlignmentBase {

    /**
     * Sets how nodes are built through the factory and whether the conformation can be optimised.
     */
    private VolumeQuality quality = VolumeQuality.ACCURATE;
    private VolumeCalculationMode mode = VolumeCalculationMode.AS_IN_INPUT;
    private Molecule molecule;
    private String generate3Dopts = "";


    private double volume = 0.0;
    /**
     * Number of optimisation runs in run; each run after the first starts from randomised
     * dihedrals.
     */
    private int tryCount = 3;
    private double p = 2.7;
    private int acceptNeighbour = 2;
    private int acceptProduct = 2;

    public MolecularVolumeGauss() {
        checkLicense();
        setProperty(AlignmentProperties.GAUSS_44_SAME);
        factory.setAromatize(false);
        factory.setDehidrogenize(false);
        factory.setCreateRingCenters(false);
    }

    /**
     * Gives back the stored molecule if the volume calculation mode is AS_IN_INPUT,
     * otherwise the molecule with the aligned coordinates.
     */
    public Molecule getMolecule() {
        if (mode == VolumeCalculationMode.AS_IN_INPUT) {
            return molecule;
        } else {
            return getMoleculeWithAlignedCoordinates(0);
        }


    }

    /**
     * set the molecule whose volume is calculated
     */
    public void setMolecule(Molecule molecule) throws AlignmentException {
        removeAllMolecules();
        // Only molecules that are not already 3D are cleaned, with generate3Dopts, so
        // setGenerate3Dopts must be called first to have any effect.
        if (molecule.getDim() != 3) {
            molecule.clean(3, generate3Dopts);
        }
        addMolecule(molecule, true, false);
        // Keeps the aligned molecule of the single stored entry, not the argument, so getMolecule
        // returns that copy.
        this.molecule = molecules.get(0).getAlignedMolecule();
    }

    public VolumeQuality getVolumeQuality() {
        return quality;
    }


    public void setAcceptNeighbour(int acceptNeighbour) {
        this.acceptNeighbour = acceptNeighbour;
    }

    public void setAcceptProduct(int acceptProduct) {
        this.acceptProduct = acceptProduct;
    }

    public void setP(double p) {
        this.p = p;
    }

    /**
     * set the calculation mode
     */
    public void setVolumeCalculationMode(VolumeCalculationMode mode) {
        this.mode = mode;
    }

    double getP() {
        return p;
    }

    int getAcceptProduct() {
        return acceptProduct;
    }

    int getAcceptNeighbour() {
        return acceptNeighbour;
    }

    int getSize() {
        // Returns 0 while the first entry has no nodes yet.
        final GaussianSum nodes = (GaussianSum) molecules.get(0).nodes;
        if (nodes == null)
            return 0;
        return nodes.size();
    }

    public void setGenerate3Dopts(String generate3Dopts) {
        this.generate3Dopts = generate3Dopts;
    }


    public void setVolumeQuality(VolumeQuality quality) {
        this.quality = quality;
        // Also passes the matching node type to the factory, besides storing the quality.
        factory.setNodeType(quality.getNode());
    }

    public void run() throws AlignmentException {
        final AlignmentMolecule molecule = molecules.get(0);
        if (mode == VolumeCalculationMode.AS_IN_INPUT || molecule.isRigid()) {
            final GaussianSum nodes = (GaussianSum) molecules.get(0).nodes;
            // Gaussian products are refreshed and ring nodes disabled before integrating, so only
            // the atom Gaussians and their overlaps count.
            nodes.updateGaussianProducts();
            nodes.setRingNodeEnabled(false);
            volume = nodes.integral();
        } else {
            // FAST is the only quality whose flag is false, so it is rejected in MINIMIZE and
            // MAXIMIZE modes with a flexible molecule.
            if (!quality.isOptimizable()){
                throw new AlignmentException("To swell or shrink the molecule select another VolumeQuality.");
            }
            final FunctionOneFlexibleMol mol = new FunctionOneFlexibleMol((FlexibleMolecule) molecule, stepLimit, timeLimit, 0);
            if (mode == VolumeCalculationMode.MINIMIZE) {
                mol.setExpandVolume(false);
            }
            if (mode == VolumeCalculationMode.MAXIMIZE) {
                mol.setExpandVolume(true);
            }
            function = mol;
            if (vis != null) {
                vis.setShowExtraNodes(true);
                vis.init(molecules, null);
                mol.setVis(vis);
            }
            int tries = 0;
            // -1.0 means no try has finished yet, so the first measured integral is always kept.
            volume = -1.0;
            double integral;
            double[][] coordinates = null;
            // The post-increment makes this loop run tryCount times; with tryCount 3 the tries are
            // 0, 1 and 2.
            while (tries++ < tryCount) {
                optimization();
                // In MAXIMIZE mode the expand flag is turned off while the volume is measured,
                // then turned back on for the next optimisation.
                if (mode == VolumeCalculationMode.MAXIMIZE) {
                    mol.setExpandVolume(false);
                }
                mol.update();
                integral = ((GaussianSum) molecule.nodes).integral();

                if (mode == VolumeCalculationMode.MAXIMIZE) {
                    mol.setExpandVolume(true);
                }
                if (volume == -1.0) {
                    volume = integral;
                    // The first try allocates the copy of the best coordinates; later improvements
                    // overwrite that copy in place.
                    coordinates = MolGeom.arrayCopy(molecule.getAllCrd());
                }
                if (((mode == VolumeCalculationMode.MINIMIZE) && (integral < volume)) || ((mode == VolumeCalculationMode.MAXIMIZE) && (integral > volume))) {
                    volume = integral;
                    MolGeom.arrayCopy(molecule.getAllCrd(), coordinates);

                }
                // Dihedrals are randomised between tries but not after the last one; with tryCount
                // 3 this happens twice.
                if (tries < tryCount) {
                    randomizeDihedrals();
                }
            }
            // Restores the coordinates of the best try, because the last try may not be the best
            // one.
            molecule.copyAllCrd(coordinates);
        }
    }


    void calcVolumeGrid() {
        final GaussianSum nodes = (GaussianSum) molecules.get(0).nodes;
        nodes.updateGaussianProducts();
        // Stores the grid data of all nodes on the molecule under the "VOLUMETRIC_DATA: allVolume"
        // property.
        molecule.properties().set("VOLUMETRIC_DATA: allVolume", nodes.volData(-1));
    }

    public double getVolume() {
        return volume;
    }

    public void setTryCount(int tryCount) {
        this.tryCount = tryCount;
    }


    public enum VolumeQuality {
        FAST(false,AlignmentProperties.NodeType.GAUSS_VOLUME_SIMPLE_FAST),
        FULL_ACCURACY(true,AlignmentProperties.NodeType.GAUSS_VOLUME_SIMPLE_FULL),
        ACCURATE(true, AlignmentProperties.NodeType.GAUSS_VOLUME_SIMPLE_44),
        MORE_ACCURATE(true, AlignmentProperties.NodeType.GAUSS_VOLUME_SIMPLE_45);

        private final boolean optimizable;
        private final AlignmentProperties.NodeType node;

        VolumeQuality(boolean optimizable, AlignmentProperties.NodeType node) {
            this.optimizable = optimizable;
            this.node = node;
        }

        public boolean isOptimizable() {
            return optimizable;
        }

        public AlignmentProperties.NodeType getNode() {
            return node;
        }
    }

    public enum VolumeCalculationMode {
        AS_IN_INPUT,
        MINIMIZE,
        MAXIMIZE;
    }


}
