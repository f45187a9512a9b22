/*
 * Computes one numeric value, or a set of weighted values, for each vertex of a SurfaceComponent
 * and tracks the minimum and maximum. Callers first pick a mapping mode, a weight mode and a
 * property method or object, then set a progress range, and then call setAtomEntries, which runs
 * the computation for every vertex. In grid mapping a reflective method is called with the vertex
 * coordinates. In the other modes each vertex's atom list from AtomEntries is turned into values
 * through invoke(molIndex, atomIndex), then kept as the nearest atom's value, a distance-decreased
 * sum or mean, or an inverse-square-weighted list.
 */
package beldetia.marvin.space.grid;

import beldetia.marvin.space.PolymerVisualizer;
import beldetia.marvin.space.ProgressBarInterface;
import beldetia.marvin.space.SurfaceComponent;
import beldetia.struc.MacroMolecule;
import beldetia.struc.MoleculeIterators.AtomPropertyInterface;
import beldetia.struc.MoleculeIterators.MoleculeInterface;
import beldetia.struc.PeriodicSystem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 *  Value calculator for surfaces
 */
public class WeightedValues {

    
    /**
     * Weight modes, stored in weightMode; they share numbers with the mapping modes below but are
     * kept in a separate field.
     */
    public static final int NEAREST_VALUE = 0;
    public static final int SUM_OF_VALUES = 1;
    public static final int MEAN_VALUE = 2;
    public static final int DISTANCE_WEIGHTED = 3;
    
    public static final int GRID_MAPPING = 0;
    public static final int ATOM_PROPERTY_MAPPING = 1;
    
    public static final int BUILT_IN_CPK_MAPPING = 2;
    public static final int BUILT_IN_RESIDUE_MAPPING = 3;
    public static final int BUILT_IN_CHAIN_MAPPING = 4;
    public static final int BUILT_IN_SECONDARY_STRUCTURE_MAPPING = 5;
    public static final int BUILT_IN_RAINBOW_MAPPING = 6;
    
    /**
     * Powers of two, but getWeightedValue matches them one at a time, so a combined bit value
     * falls through and leaves the value unchanged.
     */
    public static final int NO_DECREASE = 1;
    public static final int DECREASE_LINEAR = 2;
    public static final int DECREASE_SQUARE = 4;
    public static final int DECREASE_RECIPROCAL_SQUARE = 8;

    /**
     * Selects how getRadius gets the atom radius; DISTANCE_CONSTANT and any other number use
     * constantRadius.
     */
    public static final int DISTANCE_FROM_VDW = 1;
    public static final int DISTANCE_FROM_VDW_EXTENDED = 2;
    public static final int DISTANCE_CONSTANT = 3;
    
    
    
    /**
     * Called reflectively: with three Float coordinates in grid mapping, otherwise with one
     * Integer atom index.
     */
    Method propertyMethod = null;
    Object propertyObject = null;
    AtomEntries entries;
    
    /**
     * One value per vertex, filled by the grid and single-value paths; entries of skipped vertices
     * stay null.
     */
    Object [] sValues;
    /**
     * For each vertex, pairs laid out as value, weight, value, weight; filled only in
     * DISTANCE_WEIGHTED mode.
     */
    Object[][] mValues;
    
    private boolean singleValues = true;
    
    /**
     * Seeded from vertex 0 and widened by each later vertex's value.
     */
    private double min, max;

    private ArrayList molecules;
    
    private SurfaceComponent surface;

    
    private int weightMode = GRID_MAPPING;
    private int mappingMode = ATOM_PROPERTY_MAPPING;
    
    private int propertyValueDecreasement = NO_DECREASE;
    
    private double reciprocalConstant = 0.0;
    
    private int distanceRadius = DISTANCE_FROM_VDW;
    
    private float constantRadius = 0.0F;
    
    
    
    
    
    private float distanceRadiusExtension = 0.0F;
    
    
    
    private ProgressBarInterface progressBar;
    /**
     * Progress runs from startProgress over progressLength units; progressLength stays 0 until
     * setProgressBar is called.
     */
    private int startProgress, progressLength;

    
    
    public WeightedValues() {
    }
    
    
    /**
     * Restores the mode and radius settings to their defaults; the molecules, surface, entries,
     * computed values, progress bar and min/max are left as they are.
     */
    public void reset() {
        propertyMethod = null;
        propertyObject = null;
        
        singleValues = true;
        
        weightMode = GRID_MAPPING;
        mappingMode = ATOM_PROPERTY_MAPPING;
        
        propertyValueDecreasement = NO_DECREASE;
        
        reciprocalConstant = 0.0;
        
        distanceRadius = DISTANCE_FROM_VDW;
        
        constantRadius = 0.0F;
        
        distanceRadiusExtension = 0.0F;
        
    }
    
    
    /**
     * Drops references to the shared data so the arrays and surface no longer stay reachable
     * through this object.
     */
    protected void finalize() throws Throwable {
        propertyObject = null;
        sValues = null;
        mValues = null;
        molecules = null;
        surface = null;
        entries = null;
    }
    
    
    /**
     *
     *  @param start current progress value
     *  @param finish the final progress value of the section with progressBar
     */
    public void setProgressBar(ProgressBarInterface progressBar, int start, int finish) {
        // The computing methods divide the vertex count by progressLength, so finish must be
        // greater than start before setAtomEntries runs. For example, 1000 vertices with start 10
        // and finish 20 give a step of 100 and progress values 10 through 19.
        this.progressBar = progressBar;
        startProgress = start;
        progressLength = finish-start;
    }
    
    
    /**
     *  PropertyMode consts = NEAREST_VALUE, SUM_OF_VALUES, MEAN_VALUE, DISTANCE_WEIGHTED
     */
    public void setWeightMode(int mode) {
        this.weightMode = mode;
    }
    
    
    
    /**
     *  This method specify how the property value decreases with the distance of its atom.
     *  The PropertyValueDecreasement consts are - NO_DECREASE, DECREASE_LINEAR, DECREASE_SQUARE, DECREASE_RECIPROCAL_SQUARE
     *  This is not used when the mapping is 'GRID_MAPPING'.
     */
    public void setPropertyValueDecreasement(int decreasement) {
        this.propertyValueDecreasement = decreasement;
    }
    
    
    /**
     *  Set the Reciprocal constant - ie the k constant in equation U(r) = value / (4 * PI * k * r^2)
     */
    public void setReciprocalConstant(double constant) {
        reciprocalConstant = constant;
    }
    
          
    /**
     *  Sets the molecules, the surface and the atom entries of its vertices,
     *  then calculates the values of the surface.
     */
    public void setAtomEntries(ArrayList molecules, SurfaceComponent surface, AtomEntries ownerAtomEntry) throws Exception {
        // Resets to single-value storage on each call; only the DISTANCE_WEIGHTED branch switches
        // to mValues, which is what singleAtomEntries reports.
        singleValues = true;
        this.molecules = molecules;
        this.surface = surface;
        
        
        this.entries = ownerAtomEntry;
        
        // mappingMode comes from setBuiltInPropertyMethod or setPropertyObject, so one of them has
        // to be called first.
        if (mappingMode == GRID_MAPPING) {
            setGridValues();
        } else {
                if (weightMode == DISTANCE_WEIGHTED) {
                    singleValues = false;
                    setWeightedValues();
                } else {
                    setSingleValues();
                }
        }
    }
    
    /**
     * True when results are in sValues (one value per vertex), false when they are in mValues
     * (value and weight pairs).
     */
    public boolean singleAtomEntries() {
        return singleValues;
    }
    
    
    
    /**
     *  Give one of the built in AtomPropertyInterface getMethod in the mapping mode.
     *
     */
    public void setBuiltInPropertyMethod(int mappingMode) throws Exception {
        // The mode is stored even when it is unknown. The chain and rainbow cases set no method,
        // because invoke(molIndex, atomIndex) computes those values without one.
        this.mappingMode = mappingMode;
        
        switch (mappingMode) {
            case(BUILT_IN_CPK_MAPPING) : {
                setPropertyMethod(AtomPropertyInterface.class.getMethod("getType", new Class[] {Integer.TYPE}));
                break;
            }
            case(BUILT_IN_RESIDUE_MAPPING) : {
                setPropertyMethod(AtomPropertyInterface.class.getMethod("getResidueTypeId", new Class[] {Integer.TYPE}));
                break;
            }            
            case(BUILT_IN_CHAIN_MAPPING) : {
                break;
            }            
            case(BUILT_IN_SECONDARY_STRUCTURE_MAPPING) : {
                setPropertyMethod(AtomPropertyInterface.class.getMethod("getSecondaryStructureType", new Class[] {Integer.TYPE}));
                break;
            }
            case(BUILT_IN_RAINBOW_MAPPING) : {
                break;
            }
            default : {
                System.out.println("Error: Unknown property method setting.");
                break;
            }
        }
        
    }
    
    /**
     *  Sets the method which calculates the values for the surface.
     */
    public void setPropertyMethod(Method getMethod) throws Exception {
        this.propertyMethod = getMethod;
    }
    
    
    /**
     *  Sets the object on which the property method is invoked, and the mapping mode.
     *
     */
    public void setPropertyObject(Object object, int mappingMode) {
        this.propertyObject = object;
        this.mappingMode = mappingMode;
    }
    
    
    public double getMinimumValue() {
        return min;
    }
    
    public double getMaximumValue() {
        return max;
    }
    
    
    public void setDistanceRadiusMode(int distanceRadiusMode) {
        distanceRadius = distanceRadiusMode;
    }
    public void setDistanceRadiusExtension(float radiusExtension) {
        distanceRadiusExtension = radiusExtension;
    }
    public void setConstantDistanceRadius(float constantRadius) {
        this.constantRadius = constantRadius;
    }
    
    
    
    /**
     * Used only by grid mapping; the property method must take three float coordinates.
     */
    private Object invoke(float x, float y, float z) throws Exception {
        return propertyMethod.invoke(propertyObject, new Object[] {new Float(x), new Float(y), new Float(z)});
    }
    
    
    private Object invoke(int molIndex, int atomIndex) throws Exception {
        // A caller-given object receives only the atom index; without an object,
        // ATOM_PROPERTY_MAPPING falls through to the molecule's own AtomPropertyInterface at the
        // end.
        if (mappingMode == ATOM_PROPERTY_MAPPING && propertyObject != null) {
            return propertyMethod.invoke(propertyObject, new Object[] {new Integer(atomIndex)});
        } else if (mappingMode == BUILT_IN_CHAIN_MAPPING) {
            MoleculeInterface m = (MoleculeInterface)molecules.get(molIndex);
            if (m instanceof PolymerVisualizer) {
                return new Integer(((PolymerVisualizer)m).getChainNumber());
            } else return new Integer(0);
        } else if (mappingMode == BUILT_IN_RAINBOW_MAPPING) {
            // Walks the C-alpha atoms from the start and counts residues until one matches the
            // atom's residue, then adds that count to the molecule's rainbow index. Molecules that
            // are not polymers and residues that are not found give 0.
            MoleculeInterface m = (MoleculeInterface)molecules.get(molIndex);
            if (m instanceof PolymerVisualizer) {
                MacroMolecule.Protein.AtomIterator iterator = ((MacroMolecule.Protein)(Object)((PolymerVisualizer)m).getPolymer()).getCAlphaAtomIterator();
                iterator.reset();
                int sum = 0;
                while (iterator.hasNext()) {
                    if (iterator.sameResidue(iterator.current(), atomIndex)) 
                        return new Integer(((PolymerVisualizer)m).getRainbowIndex()+sum);
                    iterator.next();
                    sum ++;
                }
                return new Integer(0);
            } else return new Integer(0);
        }
        // Built-in CPK, residue and secondary-structure modes end here and call the chosen getter
        // on the molecule's atom properties.
        MoleculeInterface molecule = (MoleculeInterface)molecules.get(molIndex);
        AtomPropertyInterface api = molecule.getAtomProperty();
        return propertyMethod.invoke(api, new Object[] {new Integer(atomIndex)});
    }
    
    
    
    /**
     *  Stores for each vertex the values of its atoms, each with a weight proportional to
     *  the reciprocal square of the vertex distance from the atom radius (weights sum to 1).
     */
    private void setWeightedValues() throws Exception {
        // Each weight is (1/d_i)/sum_j(1/d_j), where d_i is the squared gap between the vertex and
        // the atom's radius. Because of how h is built, the factors sum and 100 cancel out.
        // Example: gaps 1 and 2 give d = 1 and 4, sum = 5, h = (5 + 1.25)/100 = 0.0625, and
        // weights 0.8 and 0.2.
        setProgress(startProgress);
        int step = surface.getVertexCount() / progressLength;
        mValues = new Object[surface.getVertexCount()][];
        
        for (int v = 0; v < surface.getVertexCount(); v++) {
            float vx = surface.getVertexX(v);
            float vy = surface.getVertexY(v);
            float vz = surface.getVertexZ(v);
            int[] atomsOfVertex = entries.getAtomEntries(v);
            if (atomsOfVertex == null) continue;
            // The entry array holds the atom count n first, followed by n pairs of molecule index
            // and atom index.
            int n = atomsOfVertex[0];
            float[] rn = new float[n];
            float sum;
            
            float h; 
            sum = 0.0F;
            for (int i = 0; i < n; i++) {
                int molIndex = atomsOfVertex[i*2+1];
                int atomIndex = atomsOfVertex[i*2+2];
                rn[i] = distance(molIndex,atomIndex, vx, vy, vz);
                MoleculeInterface molecule = (MoleculeInterface)molecules.get(molIndex);
                AtomPropertyInterface api = molecule.getAtomProperty();
                rn[i] -= getRadius(api.getType(atomIndex)); 
                // A vertex inside the atom radius is clamped to a tiny positive gap, which keeps
                // the division below finite and gives that atom almost all of the weight.
                if (rn[i] < 0) rn[i] = 0.0001F;
                rn[i] *= rn[i];
                sum += rn[i];
            }
            
            h = 0.0F;
            for (int i = 0; i < n; i++) {
                h += sum/rn[i] / 100;
            }
            
            Object[] current = new Object[n*2];
            for (int i = 0; i < n; i++) {
                int molIndex = atomsOfVertex[i*2+1];
                int atomIndex = atomsOfVertex[i*2+2];
                float f = sum/(rn[i] * 100 * h); 
                current[i*2] = invoke(molIndex, atomIndex);
                current[i*2+1] = new Float(f);
                
                // min and max are updated only in ATOM_PROPERTY_MAPPING, where each value can be
                // read as a Number.
                if (mappingMode == ATOM_PROPERTY_MAPPING) {
                    float c = ((Number)current[i*2]).floatValue();
                    if (v == 0) min = max = c;
                    else {
                        if (c < min) min = c;
                        if (c > max) max = c;
                    }
                }
            }
            
        mValues[v] = current;

           
            // The step must be nonzero, which requires at least progressLength vertices.
            if (v % step == 0) {
                setProgress(startProgress+(v / step));
            }
        }
        
        
    }
    
    
    
    
    /**
     * A weight mode that matches no branch only prints a message and leaves sValues all null.
     */
    private void setSingleValues() throws Exception {
        sValues = new Object[surface.getVertexCount()];

        if (weightMode == NEAREST_VALUE) {
            setNearestSingleValues();
        } else if (weightMode == SUM_OF_VALUES) {
            setSumOfSingleValues();
        } else if (weightMode == MEAN_VALUE) {
            setAverageOfSingleValues();
        } else {
            System.out.println("Error setting values: "+weightMode);
        }
        
    }
    
    
    /**
     * Uses the value of the atom closest to the vertex centre. On ties the first listed atom is
     * kept, and a single-atom vertex skips the distance calculation.
     */
    private void setNearestSingleValues() throws Exception {
        int step = surface.getVertexCount() / progressLength;
        setProgress(startProgress);
       for (int v = 0; v < surface.getVertexCount(); v++) {
            float vx = surface.getVertexX(v);
            float vy = surface.getVertexY(v);
            float vz = surface.getVertexZ(v);
            int[] atomsOfVertex = entries.getAtomEntries(v);
            if (atomsOfVertex == null) continue;
            
            int n = atomsOfVertex[0];
            double value = 0.0;
            if (n == 1) {
                value = ((Number) invoke(atomsOfVertex[1], atomsOfVertex[2])).doubleValue();
            } else {
                int index1 =  -1, index2 = -1;
                float r = 0.0F;
                for (int i = 0; i < n; i++) {
                    int molIndex = atomsOfVertex[i*2+1];
                    int atomIndex = atomsOfVertex[i*2+2];
                    float iR = distance(molIndex,atomIndex, vx, vy, vz);
                    if (i == 0) {
                        index1 = molIndex;
                        index2 = atomIndex;
                        r = iR;
                    } else if (iR < r) {
                        index1 = molIndex;
                        index2 = atomIndex;
                        r = iR;
                    }
                }
                value = ((Number) invoke(index1, index2)).doubleValue();
            }
            
            if (v == 0) min = max = value;
            else {
                if (value < min) min = value;
                if (value > max) max = value;
            }
            sValues[v] = new Double(value);

           
            if (v % step == 0) {
                setProgress(startProgress+(v / step));
            }
        }
        
        
    }
    
    /**
     * Adds each atom's value after getWeightedValue lowers it by distance; pairs with a negative
     * index are skipped.
     */
    private void setSumOfSingleValues() throws Exception {
        int step = surface.getVertexCount() / progressLength;
        setProgress(startProgress);
       for (int v = 0; v < surface.getVertexCount(); v++) {
            float vx = surface.getVertexX(v);
            float vy = surface.getVertexY(v);
            float vz = surface.getVertexZ(v);
            int[] atomsOfVertex = entries.getAtomEntries(v);
            if (atomsOfVertex == null) continue;
            
            int n = atomsOfVertex[0];
            double value = 0.0;

            for (int i = 0; i < n; i++) {
                int molIndex = atomsOfVertex[i*2+1];
                int atomIndex = atomsOfVertex[i*2+2];
                if (molIndex < 0 || atomIndex < 0) continue;
                double c = ((Number) invoke(molIndex, atomIndex)).doubleValue();
                float iR = distance(molIndex,atomIndex, vx, vy, vz);
                value += getWeightedValue(c, iR);
            }
            
            if (v == 0) min = max = value;
            else {
                if (value < min) min = value;
                if (value > max) max = value;
            }
            sValues[v] = new Double(value);

           
            if (v % step == 0) {
                setProgress(startProgress+(v / step));
            }
        }
        
        
    }    
    
    /**
     * Same as the sum, then divided by n. Skipped pairs still count in n, so two atoms with one
     * skipped halve the remaining value, and n = 0 gives NaN.
     */
    private void setAverageOfSingleValues() throws Exception {
        int step = surface.getVertexCount() / progressLength;
        setProgress(startProgress);
       for (int v = 0; v < surface.getVertexCount(); v++) {
            float vx = surface.getVertexX(v);
            float vy = surface.getVertexY(v);
            float vz = surface.getVertexZ(v);
            int[] atomsOfVertex = entries.getAtomEntries(v);
            if (atomsOfVertex == null) continue;
            
            int n = atomsOfVertex[0];
            double value = 0.0;

            for (int i = 0; i < n; i++) {
                int molIndex = atomsOfVertex[i*2+1];
                int atomIndex = atomsOfVertex[i*2+2];
                if (molIndex < 0 || atomIndex < 0) continue;
                double c = ((Number) invoke(molIndex, atomIndex)).doubleValue();
                float iR = distance(molIndex,atomIndex, vx, vy, vz);
                value += getWeightedValue(c, iR);
            }
            value /= n;
            
            if (v == 0) min = max = value;
            else {
                if (value < min) min = value;
                if (value > max) max = value;
            }
            sValues[v] = new Double(value);

           
            if (v % step == 0) {
                setProgress(startProgress+(v / step));
            }
        }
        
        
    }      
    
    /**
     * Distances are measured from atom centres. A zero distance, or a zero reciprocalConstant in
     * the reciprocal-square case, gives an infinite or NaN double rather than an exception.
     * Example: value 6 at distance 2 gives 3 linear and 1.5 square.
     */
    private double getWeightedValue(double value, float distance) {
        switch (propertyValueDecreasement) {
            case(NO_DECREASE): return value;
            case(DECREASE_LINEAR): {
                return value / distance;
            }
            case (DECREASE_SQUARE): {
                return value / (distance*distance);
            }
            case (DECREASE_RECIPROCAL_SQUARE): {
                return (1/(4*Math.PI*reciprocalConstant))*(value / (distance*distance));
            }
        }        
        return value;
    }
    
    
    
    /**
     * Only an InvocationTargetException, which is thrown when the called method itself fails,
     * turns into 0 for that vertex; any other reflection failure is passed to the caller.
     */
    private void setGridValues() throws Exception {
        sValues = new Object[surface.getVertexCount()];
        setProgress(startProgress);
        int step = surface.getVertexCount() / progressLength;
        for (int v = 0; v < surface.getVertexCount(); v++) {
            float vx = surface.getVertexX(v);
            float vy = surface.getVertexY(v);
            float vz = surface.getVertexZ(v);
            try {
                sValues[v] = invoke(vx, vy, vz);
            } catch (InvocationTargetException e) {
                sValues[v] = new Float(0.0F);
            }
            
            

            // The property method must return a Number, or this cast fails.
            double c = ((Number) sValues[v]).doubleValue();
            
            if (v == 0) min = max = c;
            else {
                if (c < min) min = c;
                if (c > max) max = c;
            }
            
            
            if (v % step == 0) {
                setProgress(startProgress+(v / step));
            }
        }
        
        
    }
    
    /**
     *   Returns the distance between the vertex and the atom
     */
    private float distance(int molIndex, int atomIndex, float vx, float vy, float vz) {
        // Plain Euclidean distance from the atom centre to the vertex.
        MoleculeInterface molecule = (MoleculeInterface)molecules.get(molIndex);
        AtomPropertyInterface api = molecule.getAtomProperty();
        float[] p = new float[3];
        p[0] = api.getX(atomIndex);
        p[1] = api.getY(atomIndex);
        p[2] = api.getZ(atomIndex);
        
        return (float) Math.sqrt(Math.pow(p[2]-vz, 2) + Math.pow(p[1]-vy, 2) + Math.pow(p[0]-vx, 2));        
    }
    
    /**
     * Used only by the distance-weighted path to measure from the atom surface instead of its
     * centre; the extended mode adds distanceRadiusExtension to the van der Waals radius.
     */
    float getRadius(int atomType) {
        switch (distanceRadius) {
                case(DISTANCE_FROM_VDW) : {
                    return (float)PeriodicSystem.getVanDerWaalsRadius(atomType);
                }
                case(DISTANCE_FROM_VDW_EXTENDED) : {
                    return (float)PeriodicSystem.getVanDerWaalsRadius(atomType) + distanceRadiusExtension;
                }
                default: {
                    return constantRadius;
                }
                }
    }
    
    
    /**
     *  Sets the actual progress value
     */
    private void setProgress(int value) {
        // Without a progress bar, progress updates are simply dropped.
        if (progressBar != null)
            progressBar.setProgress(value);
    }
    
    
}
