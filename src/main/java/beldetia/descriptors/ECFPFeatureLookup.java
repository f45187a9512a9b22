package beldetia.descriptors;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * This class allows collecting each function environment
 * that was taken into account for Extented Connectivity
 * Fingerprint generation.
 *
 * Atoms that were removed from the molecule by standardization
 * or were skipped by the class ECFPGenerator 
 * cannot be used as a seed to construct the function environments.
 */

public class ECFPFeatureLookup{
    
    private ECFPParameters params;
    private Molecule origMol, stdMol;
	private int[] atomMap, atomRevMap;
    private Integer[][] ids;
    
    /**
     * Creates an instance of ECFPFeatureLookup class
     *
     * @param params The ECFPParameters to take into account
     * to generate extented function environments.
     */
    public ECFPFeatureLookup(ECFPParameters params) {
        this.params = params;
    }

    /**
     * Creates an instance of ECFPFeatureLookup class
     *
     * @param configString The configuration string of the ECFPParameters
     * to generate atom-centered function environments.
     */
    public ECFPFeatureLookup(String configString) {
        this.params = new ECFPParameters(configString);
    }

    /**
     * Creates an instance of ECFPFeatureLookup class
     * Default ECFPParameters are used to generate
     * extented function environments.
     */
    public ECFPFeatureLookup() {
        this.params = new ECFPParameters();
    }

    /**
     * Generates all extented function identifiers of the given
     * molecule for all diameters.
     *
     * @param mol The molecule to process
     */
    
    public void processMolecule(Molecule mol) {
        this.origMol = mol;
        // Index tracking must be on before standardizing so the old-to-new and new-to-old maps are
        // filled in.
        params.standardizer.setAtomIndexQuery(true);
        this.stdMol = params.standardize(origMol);
		this.atomMap = params.standardizer.getOldToNew();
		this.atomRevMap = params.standardizer.getNewToOld();
        // ids[k] holds each standardized atom's identifier at diameter 2k; null means the atom was
        // skipped.
        this.ids = new ECFPGenerator().generateAllIdentifiers(stdMol, params);
    }

    /**
     * Finds all extended function environments which represent
	 * the given ECFP identifier value ANYWHERE in the molecule
	 * given at the call of processMolecule().
     *
     * @param id The identifier value to search for
     */

    
    public java.util.List<ECFPFeature> getFeaturesFromIdentifier(int id) {
		int pos = ECFPGenerator.getBitPosition(id,params);
		List<ECFPFeature> result = new ArrayList<ECFPFeature>();
		
    	for (int k = 0; k < ids.length; k++) {
			for (int i = 0; i < ids[k].length; i++)
				if (ids[k][i] != null && ids[k][i].intValue() == id &&
					atomRevMap[i] >= 0) {
					result.add(new ECFPFeature(origMol,
							   	               (MolAtom) origMol.getAtom(atomRevMap[i]),
								               k*2, id, pos));
				}
		}
		return result;
	}
    /**
     * Finds all extended function environments whose identifier
	 * maps to the given bit position ANYWHERE in the molecule
	 * given at the call of processMolecule().
     *
     * @param bitPos The bit position to search for
     */

    
    public java.util.List<ECFPFeature> getFeaturesFromBitPosition(int bitPos) {
		List<ECFPFeature> result = new ArrayList<ECFPFeature>();
		
    	for (int k = 0; k < ids.length; k++) {
			for (int i = 0; i < ids[k].length; i++)
				if (ids[k][i] != null) {
					int id =	ids[k][i].intValue();
					if (ECFPGenerator.getBitPosition(id, params) != bitPos )
					   continue;
					if (atomRevMap[i] >= 0) {
						result.add(new ECFPFeature(origMol,
								   	               (MolAtom) origMol.getAtom(atomRevMap[i]),
									               k*2, id, bitPos));
					}
				}
		}
		return result;
	}
    
	/**
     * Returns the ECFP identifier value generated for the specified atom
     * at the specified diameter
	 * 
	 * @return The identifier value
     */

	
	public int getIdentifier(MolAtom atom, int diameter)
		throws IllegalArgumentException {
	    // Only even diameters from 0 to the configured maximum have a row in ids.
	    if (diameter < 0 || diameter > params.getDiameter() || diameter %2 != 0) 
			throw new IllegalArgumentException("Illegal diameter value: " + diameter);
		
		// atom may be removed or skipped
		int i = atomMap[origMol.indexOf(atom)];
		if (i < 0) throw new IllegalArgumentException(
							"Illegal atom: "+origMol.indexOf(atom)+". "+
							"It was removed by the standardizer");
		if (ids[diameter/2][i] == null) throw new IllegalArgumentException(
							"Illegal atom: "+origMol.indexOf(atom)+". "+
							"It was skipped by the ECFP generation process");
		return ids[diameter/2][i].intValue();
    }


    /**
     * Returns the bit position of the ECFP identifier value generated 
     * for the specified atom at the specified diameter
	 * 
	 * @return The bit position
     */

	
	public int getBitPosition(MolAtom atom, int diameter)
		throws IllegalArgumentException {
		return ECFPGenerator.getBitPosition(getIdentifier(atom,diameter),params);
    }
	
	public int getBitPosition(int id) {
		return ECFPGenerator.getBitPosition(id,params);
	}
	
}
