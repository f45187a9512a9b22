/*
 * Keeps a reference molecule and a growing list of accepted conformers, and rejects a new
 * conformer that matches any stored one by topology and by 3D geometry within a tolerance. Static
 * helpers move coordinates and energies between Molecule objects and plain arrays. Multi-conformer
 * data is read and written through ConformersDescriptor, with the conformer as the first index.
 * Boltzmann populations are derived from energies, and getFuseCoordinatePositions lists the
 * distinct atom-permuted coordinate sets given by a molecule's self-matches. Both constructors run
 * init, which builds the shared query search and seeds the list with the reference before
 * addConformer can be used.
 */
package beldetia.marvin.modelling.struc;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.debug.ErrPrint;
import beldetia.marvin.modelling.linalg.JQuatFit;
import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;

import java.util.Vector;

public class ConformerEquivalenceUtils
{
    /**
     * Geometric match tolerance handed to the 3D search in addConformer; it is replaced only by a
     * positive constructor argument.
     */
    double tolerance = 0.10;
    Molecule baseMolecule = null;
    double [][] baseCoord = null;
    /**
     * Raw Vector of Conformer; init puts the reference in as the first element and addConformer
     * only appends after it.
     */
    Vector selectedConformers = null;
    /**
     * Its query is the reference molecule; addConformer retargets it on every call, so its target
     * is the last molecule checked.
     */
    Substructure3DSearch cSS = null;
    JQuatFit jQF = null;
    public ConformerEquivalenceUtils(Molecule refStruc)
    {
        init(refStruc,0);
    }
    /**
     * temp is used as the geometric tolerance when it is positive; otherwise 0.10 stays.
     */
    public ConformerEquivalenceUtils(Molecule refStruc,double temp)
    {
        init(refStruc,temp);
    }
    void init(Molecule refStruc,double temp)
    {        
        // Works on a clone with its properties cleared, so nothing done here touches the caller's
        // molecule, and the energy read below comes from this cleared clone.
        baseMolecule = refStruc.cloneMolecule();
        baseMolecule.clearProperties();
        baseCoord = getMolCoordinates(baseMolecule);
        cSS = new Substructure3DSearch();
        cSS.setQuery(baseMolecule);
        jQF = new JQuatFit(baseCoord);
        
        if(temp > 0) tolerance = temp;

        selectedConformers = new Vector();
        selectedConformers.addElement(new Conformer(baseMolecule,getMolCoordinates(baseMolecule),getMolEnergy(baseMolecule)));
    }
    public void setBaseCoordinates(double [][]coords)
    {
        // baseCoord is replaced only when the atom count matches, but the atoms of baseMolecule
        // are moved either way; the Conformer seeded in init keeps its own coordinate array.
        if(coords.length == baseCoord.length) baseCoord = coords;
        setMolCoordinates(baseMolecule,coords);
    }
    public static double [][]getMolCoordinates(Molecule mol)
    {
        return getMolCoordinates(mol,null);
    }
    /**
     * Fills rval.length rows, so a supplied array may cover only the first atoms but must not have
     * more rows than the molecule has points; a null rval gets one row per point.
     */
    public static double [][]getMolCoordinates(Molecule mol,double [][]rval)
    {
        DPoint3 []points = mol.getPoints();
        if(rval == null)
        {
            rval  = new double [points.length][3];
        }
        for(int i = 0; i < rval.length; i++)
        {
            rval[i][0] = points[i].x;
            rval[i][1] = points[i].y;
            rval[i][2] = points[i].z;
        }
        return rval;
    }
    public static double getMolEnergy(Molecule mol)
    {
        // A missing ENERGY property gives 0; a non-numeric value makes Double.valueOf throw
        // NumberFormatException.
        String es = mol.getProperty("ENERGY");
        if(es == null) return 0;
        return Double.valueOf(es).doubleValue();
    }
    public static void setMolCoordinates(Molecule mol,double [][]coord)
    {
        // One DPoint3 is refilled and passed for every atom; coord must not have more rows than
        // the molecule has atoms.
        DPoint3 dp = new DPoint3();
        for(int i = 0 ; i < coord.length; i++)
        {
            dp.x = coord[i][0];
            dp.y = coord[i][1];
            dp.z = coord[i][2];
            mol.getAtom(i).setLocation(dp);
        }
    }
    public static double[][][] getMolCoordinateArray(Molecule mol)
    {
        // A molecule with more than one fragment is rejected with null, as in the other descriptor
        // helpers.
        if(mol.getFragCount() > 1)
        {
            System.err.println("More than one fragments found.");
            return null;
        }
        if(!ConformersDescriptor.check(mol))
        {
            System.err.println("No valid conformer descriptor found.");
            //return an array containing only these coordinates.
            return new double[][][]{getMolCoordinates(mol)};
        }
        ConformersDescriptor cd = ConformersDescriptor.getConformersDescriptor(mol,false);
        double [][][]origCoords = cd.getCoords();
        if(origCoords == null) return null;
        if(origCoords[0] == null) return null;
        // Swaps the first two indices, so a descriptor array of 20 by 5 by 3 becomes 5 by 20 by 3
        // and retCoords[i] is one whole coordinate set, as getMolConformers expects.
        double [][][]retCoords = new double[origCoords[0].length][origCoords.length][3];
        for(int i = 0; i < retCoords.length; i++)
            for(int j = 0; j < retCoords[i].length; j++)
            {
                retCoords[i][j][0] = origCoords[j][i][0];
                retCoords[i][j][1] = origCoords[j][i][1];
                retCoords[i][j][2] = origCoords[j][i][2];
            }
        return retCoords;
    }        
    public static Molecule [] getFullConformers(Molecule mol)
    {
        if(mol.getFragCount() > 1)
        {
            System.err.println("More than one fragments found.");
            return null;
        }
        if(!ConformersDescriptor.check(mol))
            return new Molecule[] { mol };
                
        return ConformersDescriptor.getConformers(mol,false);
    }
    public static Molecule [] getSimpleConformers(Molecule mol)
    {
        if(mol.getFragCount() > 1)
        {
            System.err.println("More than one fragments found.");
            return null;
        }
        if(!ConformersDescriptor.check(mol))
            return new Molecule[] { mol };                
        Molecule [] rval = ConformersDescriptor.getConformers(mol,false);        
        // Unlike getFullConformers, each returned molecule has its Clean3DConformersDescriptor
        // property object set to null.
        for(int i = 0; i < rval.length; i++)
            rval[i].setPropertyObject("Clean3DConformersDescriptor",  null);        
        return rval;
    }
    public static Molecule setMolCoordinateArray(Molecule mol,double [][][]coord,double [] energy)
    {
        if(mol.getFragCount() > 1)
        {
            System.err.println("More than one fragments found.");
            return null;
        }
        new ConformersDescriptor(mol);
        ConformersDescriptor.createAndStoreConformersDescriptor(mol,coord,energy);
        return mol;
    }    
                
    public static double[] getMolEnergyArray(Molecule mol)
    {
        if(mol.getFragCount() > 1)
        {
            System.err.println("More than one fragments found.");
            return null;
        }
        if(!ConformersDescriptor.check(mol))
        {
            System.err.println("No valid conformer descriptor found.");
            //return an array containing only this energy.
            return new double[]{getMolEnergy(mol)};
        }
        ConformersDescriptor cd = ConformersDescriptor.getConformersDescriptor(mol,false);
        // Only the first row of the descriptor's energy table is returned.
        return cd.getEnergy()[0];                
    }
    public static double [] getConformerEquilibrium(Molecule mol,double temp)
    {
        // The fixed R of 0.001987 equals R_kcal, so energies are taken in kcal per mole and temp
        // in kelvin.
        return getConformerEquilibrium(getMolEnergyArray(mol),0.001987,temp);
    }
    public static double [] getConformerEquilibrium(Molecule [] mol,double temp)
    {
        double [] energies = new double[mol.length];
        for(int i = 0; i < energies.length; i++)
        {
            energies[i] = getMolEnergy(mol[i]);
        }
        return getConformerEquilibrium(energies,0.001987,temp);
    }
    public static final double R_joule = 8.314472;
    public static final double R_kcal = 0.001987;   

    /** Boltzmann populations of the given energies; R must match the energy unit. */
    public static double [] getConformerEquilibrium(double []energies,double R,double temp)
    {
        double [] retval = new double[energies.length];
        // Shifting by the lowest energy makes the largest term exp(0) = 1, which keeps all terms
        // from underflowing to zero; an empty array throws here, and temp must be positive.
        double min_energy = energies[0];
        for(int i = 1 ; i < energies.length; i++) 
            if(min_energy > energies[i]) min_energy = energies[i];
        double sum = 0;
        for(int i = 0; i < energies.length; i++)
        {
            // With energies {0, 1}, R 0.001987 and temp 298, RT is 0.5921 and the terms are 1 and
            // 0.1847. Dividing by their sum of 1.1847 gives populations of 0.844 and 0.156.
            retval[i] = Math.exp((min_energy-energies[i])/(R*temp));
            sum += retval[i];
        }
        for(int i = 0; i < energies.length; i++) retval[i]/=sum;		
        ErrPrint.errPrint("Populations:",retval);        
        return retval;
    }        
    /**
     * An instance method because Conformer is an inner class; energy[i] pairs with coord[i], a
     * multi-fragment molecule gives null, and with no descriptor both arrays hold one entry taken
     * from the plain molecule.
     */
    public Conformer[] getMolConformers(Molecule mol)
    {
        double [][][] coord = getMolCoordinateArray(mol);
        double [] energy = getMolEnergyArray(mol);
        if(coord == null) return null;
        Conformer [] rval = new Conformer[coord.length];
        for(int i = 0; i <  coord.length; i++)
            rval[i] = new Conformer(mol,coord[i],energy[i]);
        return rval;
    }
    public static Molecule setMolConformers(Molecule mol,Conformer []cf)
    {
        double [][][]coord  = new double [cf.length][][];
        double [] energy = new double[cf.length];
        for(int i = 0; i < cf.length; i++)
        {
            // Coordinate arrays are taken from each Conformer by reference, not copied.
            coord[i] = cf[i].coords;
            energy[i] = cf[i].energy;
        }
        new ConformersDescriptor(mol);
        ConformersDescriptor.createAndStoreConformersDescriptor(mol,coord,energy);
        return mol;
    }

    /** Adds the conformer unless it matches a stored one geometrically within the tolerance.
        It returns with true if conformer has been accepted.*/
    public boolean addConformer(Molecule cMol,double [][]coord,double energy)
    {        
        // The candidate must contain the reference molecule as a substructure; otherwise it is
        // rejected without any geometry test.
        cSS.setTarget(cMol); //first only substructure match is checked.
        if(!cSS.findFirst()) return false;

        int [] struc_match = cSS.getResult();

        //do geometry matching        
        defaultIndeces(coord.length);
        
        // The candidate with its given coordinates is the query, and each stored conformer with
        // its own coordinates is the target. A geometric match within tolerance against any of
        // them, including the seeded reference, marks the candidate as a duplicate.
        Substructure3DSearch cSS3D = new Substructure3DSearch();
        cSS3D.setQuery(cMol);
        cSS3D.setQueryCoordinates(coord);  
        cSS3D.setIgnoreGeometryMatching(false,tolerance);
        cSS3D.setIgnoreExactMatching(false);

        ErrPrint.errPrint(struc_match);

        for(int i = 0; i < selectedConformers.size(); i++)
        {            
            Conformer cf = (Conformer)selectedConformers.elementAt(i);
                        
            cSS3D.setTarget(cf.m);
            cSS3D.setTargetCoordinates(cf.coords);            
            if(cSS3D.findFirst()) 
            {                
                System.err.println("Conformer is already stored.");                
                return false;
            }
        }
        

        double [][]coord_fitted = new double[coord.length][];
        // Row coord[i] goes to slot struc_match[i] of the substructure match found above; the rows
        // are shared, and the Conformer constructor copies only the outer array.
        for(int i = 0; i < coord.length; i++) coord_fitted[struc_match[i]] = coord[i];
        selectedConformers.addElement(new Conformer(cMol,coord_fitted,energy));
        return true;
    }
    public boolean addConformer(Conformer cf)
    {
        return addConformer(cf.m,cf.coords,cf.energy); 
    }
    /** Possible heavy load. */
    public static double[][][] getFuseCoordinatePositions(Molecule mol,double [][]coordinates,int [] highPriorityFlags)
    {
        // Returns the input coordinates plus each distinct atom permutation of them given by the
        // molecule's self-matches, or null when the search fails or finds more than 1000 matches;
        // highPriorityFlags holds atom indices, used both as fit atoms and as pinned matches.
        if(coordinates == null) return null;

        if(CleanArgs.verboseLevel > 0)
            CleanArgs.verbose("Enter getFuseCoordinatePositions.");
                
        double [][][] toret = null;
        Substructure3DSearch cSS = new Substructure3DSearch();
                
        // The molecule is matched against itself, so each result maps the atom indices onto
        // themselves in some order.
        cSS.setMolecules(mol,mol);            
        cSS.setHighPriorityQueryAtoms(highPriorityFlags);
        cSS.setIgnoreExactMatching(false);
        
        if(!cSS.search())
        {
            if(CleanArgs.verboseLevel > 0)
                CleanArgs.verbose("Too many possibilities in Substructure3DSearch");
            return null;
        }
        int resultCount = cSS.getResultCount(); 
                        
        if(CleanArgs.verboseLevel > 0)
            CleanArgs.verbose("Initial search is done in getFuseCoordinatePositions, found: " + resultCount);
        
        // With a single match there is no other permutation, so only the input is returned.
        if(resultCount == 1) return new double[][][]{coordinates};

        //if there are too many matches, give up.
        final int TOO_BIG = 1000;

        if(resultCount > TOO_BIG)
        {
            if(CleanArgs.verboseLevel > 0)
                CleanArgs.verbose("Too many possibilities (" + resultCount + ") found Substructure3DSearch.");
            return null;
        }
                                
        double [][] item = null;
        Vector positions = new Vector();
        
        Substructure3DSearch cS3DS = new Substructure3DSearch();
        cS3DS.setMolecules(mol,mol);
        cS3DS.setIgnoreGeometryMatching(false,0.1);
        cS3DS.setIgnoreExactMatching(false);
        cS3DS.setQueryCoordinates(coordinates);

        // The input stays the first position, and each permuted set is compared against it like
        // any added one.
        positions.addElement(coordinates);
        for(int i = 0; i < resultCount; i++)
        {
            int [] result = cSS.getResult(i);
            int [] frozen_indeces = (int [])result.clone();
            // Every atom is left unconstrained (-1) except the high-priority atoms, which are each
            // pinned to themselves, so the full 3D check below accepts only mappings that keep
            // them in place.
            for(int j = 0; j < frozen_indeces.length; j++) frozen_indeces[j] = -1;
            for(int j = 0; j < highPriorityFlags.length; j++) frozen_indeces[highPriorityFlags[j]] = highPriorityFlags[j];

            //check if it is unique or not;
            //if so add it to the conformers.
            //now do geometry fitting.
            boolean similarStruc = false;
            double [][]tmpCoord = new double[coordinates.length][coordinates[0].length];
            for(int j = 0; j < coordinates.length; j++)
                tmpCoord[j] = (double [])coordinates[result[j]].clone();
            JQuatFit jQF = new JQuatFit(tmpCoord);
            cS3DS.setQueryCoordinates(tmpCoord);
            int [][] fitIndeces = new int[2][];
            fitIndeces[0] = highPriorityFlags;
            fitIndeces[1] = highPriorityFlags;
                                                                
            for(int j = 0; j < positions.size(); j++)
            {
                item = (double[][])positions.elementAt(j);
                // The cheap test runs first: a quaternion fit on the high-priority atoms only,
                // against a fixed threshold of 0.1 that does not use the tolerance field. Only a
                // close fit goes on to the full 3D match.
                similarStruc = jQF.quatfit(item,fitIndeces) < 0.1;
                if(similarStruc) 
                {                
                    cS3DS.setTarget(mol);
                    cS3DS.setTargetCoordinates(item);
                    cS3DS.setFrozenMatch(frozen_indeces);
                    similarStruc = cS3DS.findFirst();                    
                    
                    if(similarStruc) 
                        break;
                }
            }
                        
            // No stored position passed both tests, so this permuted set is added as new.
            if(!similarStruc) 
            {
                int [] selected = new int[highPriorityFlags.length];      // always in order,
                for(int j = 0; j < selected.length; j++) selected[j] = result[highPriorityFlags[j]]; 
                if(CleanArgs.verboseLevel > 1)
                {
                    CleanArgs.verbose("Adding new position.");
                }
                positions.addElement(tmpCoord);                
            }                                    
        }        
        toret = new double [positions.size()][][];
        for(int i = 0; i < toret.length; i++) toret[i]  = (double [][])positions.elementAt(i);

        if(CleanArgs.verboseLevel > 0)
            CleanArgs.verbose("Leave getFuseCoordinatePositions.");
                
        return toret;
    }    

    /** Returns an indeces array in natural order between 0 and howMany param.*/
    public static int [] defaultIndeces(int howMany)
    {
        // A negative howMany throws NegativeArraySizeException, and zero gives an empty array.
        int [] res = new int[howMany];
        for(int i = 0; i < res.length; i++) res[i] = i;
        return res;
    }
    
    /**
     * A non-static inner class, so it can only be created through an enclosing instance.
     */
    public class Conformer
    {
        public Molecule m = null;
        public double [][]coords = null;
        public double energy = 0;
        Conformer(Molecule mol,double [][]coord,double energy)
        {
            // Clones the molecule, clears its properties and sets its dimension to 0, and the
            // coordinates are kept apart in coords. The coords clone is shallow, so each row is
            // shared with the caller.
            this.m = mol.cloneMolecule();
            m.clearProperties();
            m.setDim(0);
            this.coords = (double [][])coord.clone();
            this.energy = energy;                        
        }          
    }
}
