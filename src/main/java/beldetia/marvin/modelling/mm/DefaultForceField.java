/*
 * Holds a single process-wide force field type, initially FORCEFIELD_CXN_DREIDING, and builds a
 * new force field of that type on each request.
 */
package beldetia.marvin.modelling.mm;

/**
 * Forcefield selection utility. 
 */
public class DefaultForceField {

    public final static int FORCEFIELD_CXN_DREIDING = 0;
    public final static int FORCEFIELD_MMFF94 = 1;

    private static int forceFieldType = FORCEFIELD_CXN_DREIDING;

    public static void setDefaultForceField(int type){
        forceFieldType = type;
    }

    /**
     * Only the Dreiding type produces an object; FORCEFIELD_MMFF94 and any other value return
     * null, so callers must check the result.
     */
    public static ForceField getDefaultForceField(){
        switch(forceFieldType){
            case FORCEFIELD_CXN_DREIDING :
                return new Dreiding();
            default:
                return null;
        }
    }

    public static int getDefaultForceFieldType(){
        return forceFieldType;
    }
}
