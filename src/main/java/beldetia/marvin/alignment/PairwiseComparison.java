/*
 * Defines what the pairwise comparers share: set a query once, call similarity for each target,
 * then read the aligned query, target or fragments and the shape Tanimoto. Each of setQuery and
 * similarity has Molecule and AlignmentMolecule overloads.
 */
package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

public interface PairwiseComparison {

    void setQuery(Molecule query) throws AlignmentException;

    double similarity(Molecule target) throws AlignmentException;

    void setQuery(AlignmentMolecule query) throws AlignmentException;

    double similarity(AlignmentMolecule target) throws AlignmentException;

    Molecule getAlignedMoleculesAsFragments();

    Molecule getAlignedTarget();

    Molecule getAlignedQuery();

    void removeAllMolecules();

    void setProgressBar(AlignmentMoleculeFactory.ProgressBarInterface pbi);

    /**
     * Rigidity setters take effect when a Molecule is next converted.
     */
    void setQueryRigidForced(boolean rigid);

    void setTargetRigidForced(boolean rigid);
    
    void addNodeColorWeight(int index, int color, double weight);

    double getShapeTanimoto() throws AlignmentException;

    void setLicenseEnvironment(String appname);

    void setCount(int count);
    
}
