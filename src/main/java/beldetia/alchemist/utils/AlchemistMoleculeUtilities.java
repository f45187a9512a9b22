package beldetia.alchemist.utils;

import beldetia.struc.Molecule;

/**
 * A simple class for storing different moleculespecific utility methods.
 */
public class AlchemistMoleculeUtilities {
    /**
     * Returns an int property of the molecule.<p>
     * If the given property does not exist or cannot be parsed, zero is returned. 
     * @param molecule
     * @param property
     * @return int.
     */
    public static int getIntProperty(Molecule molecule, String property) {
        String prop = molecule.getProperty(property);
        int result = 0;
        
        try {
            // A missing property returns 0. A value such as "12" gives 12, while "1.5", "abc" or
            // an out-of-range number throws and also gives 0, so a stored zero cannot be told
            // apart from a failure.
            result = prop != null?Integer.parseInt(prop) : 0;
        }
        catch(Exception e) {
            result = 0;
        }
        
        return result;
    }
    
    /**
     * Returns a float property of the molecule.<p> 
     * If the given property does not exist or cannot be parsed, zero is returned.
     * @param molecule
     * @param property
     * @return float.
     */
    public static float getFloatProperty(Molecule molecule, String property) {
        String prop = molecule.getProperty(property);
        float result = 0;
        
        try {
            // A value such as "2.5" gives 2.5f, while a missing or unparseable value gives 0.
            // Float.parseFloat also accepts forms such as "NaN" and "1e3".
            result = prop != null?Float.parseFloat(prop) : 0;
        }
        catch(Exception e) {
            result = 0;
        }        
        
        return result;
    }    
}
