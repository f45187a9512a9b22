package beldetia.descriptors;

import beldetia.struc.Molecule;

/**
 * Computes a molecular descriptor of a molecule. When statistics are on, the generator also
 * counts how often each bit of the generated descriptors was set.
 */
public abstract class MDGenerator {

    /** whether statistics are collected */
    protected boolean createStatistics = false;

    /** how many generated descriptors had each bit set */
    protected int[] freqCount = null;

    /**
     * Computes the descriptor of the molecule into the given descriptor.
     * @return additional data of the generation, or null
     */
    public abstract String[] generate(Molecule m, MolecularDescriptor d) throws MDGeneratorException;


    /**
     * Counts the bits of a generated descriptor.
     */
    protected void updateStatistics(MolecularDescriptor d) {
        if (freqCount == null) {
            freqCount = new int[d.getParameters().getLength()];
        }
        calcFreqCount(d);
    }

    /**
     * Adds the bits of the descriptor to freqCount and returns its brightness; descriptors
     * without bits give 0.
     */
    protected int calcFreqCount(MolecularDescriptor d) {
        return 0;
    }

}
