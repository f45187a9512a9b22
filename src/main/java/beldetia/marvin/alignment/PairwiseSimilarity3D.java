/*
 * Scores a query against targets through Similarity3D. Molecule inputs are turned into alignment
 * molecules by one factory configured in the constructor. setQuery wraps the query in a new
 * Similarity3D and removeAllMolecules discards it. similarity passes each target to that instance,
 * and the getters read its latest results, so setQuery has to come before them. The rigidity flags
 * are read only when a Molecule is converted.
 */
package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

public class PairwiseSimilarity3D implements PairwiseComparison {
    
    private Similarity3D similarity3D;
    private AlignmentMoleculeFactory amf;
    private boolean queryRigid = true;
    private boolean targetRigid = false;  
    
    public PairwiseSimilarity3D() {
        // All Molecule conversions share these settings: extended atom type colouring, hydrogen
        // removal, aromatization, distance ranges, fast Gaussian volume nodes, maximum-distance
        // shape points and ring centres.
        amf = new AlignmentMoleculeFactory();
        amf.setColor(AlignmentProperties.ColoringScheme.EXTENDED_ATOMTYPES);
        amf.setDehidrogenize(true);
        amf.setAromatize(true);
        amf.setGenerateDistanceRanges(true);
        amf.setNodeType(AlignmentProperties.NodeType.GAUSS_VOLUME_SIMPLE_FAST);
        amf.setShape(AlignmentProperties.ShapeDescriptorPoints.MAX_DISTANCE_WITH_CENTER);
        amf.setCreateRingCenters(true);         
    }
    
    public void removeAllMolecules() {
        similarity3D = null;
    }
    
    public void setQuery(Molecule query) throws AlignmentException {
        // The query passes false as the third argument and !queryRigid as the fourth, while
        // targets pass true and !targetRigid.
        setQuery(amf.generate(0, query, false, !queryRigid));
    }
    
    public void setQuery(AlignmentMolecule query) throws AlignmentException {
        // Each call builds a fresh Similarity3D, which drops results from the previous query.
        similarity3D = new Similarity3D(query);
    }
    
    public void setProgressBar(AlignmentMoleculeFactory.ProgressBarInterface pbi) {
        amf.setProgressBar(pbi);
    }
    
    public double similarity(Molecule target) throws AlignmentException {
        return similarity(amf.generate(1, target, true, !targetRigid));
    }
    
    public double similarity(AlignmentMolecule target) throws AlignmentException {
        // Rejects targets until a query has been set or after removeAllMolecules.
        if (similarity3D == null) {
            throw new AlignmentException("Add the query first");
        }
        return similarity3D.similarity(target);
    }
    
    public Molecule getAlignedMoleculesAsFragments() {
        Molecule m = null;
        try {
            // The interface method declares no checked exception, so an AlignmentException is
            // rethrown wrapped in an unchecked one.
            return similarity3D.getAlignedMoleculesAsFragments();
        } catch (AlignmentException ex) {
            throw new UnsupportedOperationException(ex);
        }
    }
    
    public Molecule getAlignedTarget() {
        return similarity3D.getAlignedTarget();
    }
    
    public Molecule getAlignedQuery() {
        return similarity3D.getAlignedQuery();
    }
    
    public void setQueryRigidForced(boolean rigid) {
        this.queryRigid = rigid;
    }
    
    public void setTargetRigidForced(boolean rigid) {
        this.targetRigid = rigid;
    }
    
    public void addNodeColorWeight(int index, int color, double weight) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    public double getShapeTanimoto() throws AlignmentException {
        return similarity3D.getBestTanimoto();
    }
    
    public void setLicenseEnvironment(String appname) {
        similarity3D.setLicenseEnvironment(appname);
    }
    
    public void setCount(int count) {
        // The count becomes the pair result array size limit here, not a conformer count as in
        // PairwiseAlignment.
        similarity3D.setPairResultArraySizeLimit(count);
    }
    
    
}
