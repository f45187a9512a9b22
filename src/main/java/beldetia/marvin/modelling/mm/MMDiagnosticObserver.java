/*
 * Hooks for watching force field evaluation: subclasses override isTuneEnabled to switch tunes off
 * and the notify methods to receive angle, dihedral and inversion results. Tune IDs are the public
 * static final int constants. The static helpers map an ID to a description or to its constant
 * name, and a name back to an ID, by reflection over this class's fields. A new tune therefore
 * needs a constant with a distinct value and a case in getTuneDescription.
 */
package beldetia.marvin.modelling.mm;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Vector;

/**
 * Force field tuning watcher API. 
 */

// just extend this class and override the notification and evaluation functions
// to observe the evaluation events.
//
// the default implementations enable every tune, so evaluation of components
// proceeds as without an observer. to adjust the behaviour of the evaluator,
// override these functions.
public class MMDiagnosticObserver {

    /**
     * Values must stay distinct, because getTuneShortName joins the names of fields that share a
     * value.
     */
    public final static int FFTUNE_ANGLESCALEZERO = 1;
    public final static int FFTUNE_DIHEDRALDOWNSCALED = 2;
    public final static int FFTUNE_INVERSIONDOWNSCALED = 3;
    public final static int DRTUNE_ANGLELOWERREGION = 4;
    public final static int DRTUNE_HIDRAZINEDIH = 5;    

    /**
     * An unknown ID falls through the switch and throws UnsupportedOperationException.
     */
    public static final String getTuneDescription(int tuneid){
        switch(tuneid){
            case FFTUNE_ANGLESCALEZERO :
                return "Angle scale value 0.0 found";
            case FFTUNE_DIHEDRALDOWNSCALED :
                return "Dihedral energy component downscale region reached. "+
                    "Downscale can be disabled.";
            case FFTUNE_INVERSIONDOWNSCALED :
                return "Inversion energy component downscale region reached. "+
                    "Downscale can be disabled.";
            case DRTUNE_ANGLELOWERREGION :
                return "Bond angle energy component lower angle region reached. "+
                    "Modified energy term can be disabled.";
            case DRTUNE_HIDRAZINEDIH :
                return "Dreiding sp2 Nitrogene neighbouring dihedral parametes tuning "+
                    "in Dreiding";
        }
        throw new UnsupportedOperationException("Internal error. tuneID="+tuneid+" unknown.");
    }

    public boolean isTuneEnabled(int tuneID){return true;}
    /**
     * Delegates to the one-argument form, so overriding only that form also controls this
     * atom-pair form.
     */
    public boolean isTuneEnabled(int tuneID,int atm1,int atm2){return isTuneEnabled(tuneID);}

    public void notifyAngleEvaluation(int x,int y, int z,double d,double e){}
    public void notifyDihedralEvaluation(int x,int y, int z,int p, double d,double e){}
    public void notifyInversionEvaluation(int x,int y, int z,int p,double d,double e){}

    /**
     * Returns the name of the public static final field holding the given tune ID.
     */
    public static final String getTuneShortName(int tuneID){
        String result = null;
        Field[] fields = MMDiagnosticObserver.class.getDeclaredFields();
        for(int i=0;i<fields.length;i++){
            try{
                // Only fields that are public, static and final at once pass the mask; PUSTFI
                // itself is private, so it is never read here.
                if ((fields[i].getModifiers()&(PUSTFI))==PUSTFI){
                    // getInt fails on any other public static final field that is not an int, and
                    // the catch turns that into an exception that ends the whole lookup, for every
                    // ID.
                    if (fields[i].getInt(null)==tuneID){
                        if (result==null){
                            result = fields[i].getName();
                        } else {
                            // Duplicate values are joined with "?" and reported on standard error;
                            // for example, two fields holding 3 would give their two names
                            // separated by "?".
                            result = result+"?"+fields[i].getName();
                            System.err.println("Multiple fields found for tuneID="+tuneID+
                            " "+result);
                        }
                    }
                }
            } catch(Exception ex){
                ex.printStackTrace();
                throw new UnsupportedOperationException("Internal error: "
                    +ex.getMessage());
            }
        }
        if (result==null){
            throw new UnsupportedOperationException("Internal error. tuneID="+tuneID+
                " unknown.");
        }
        return result;
    }

    private final static int PUSTFI = Modifier.PUBLIC |
                    Modifier.STATIC |
                    Modifier.FINAL;

    final static public int getTuneID(String shortname){
        try{
            // getField finds public fields by exact name, including inherited ones; for example,
            // "DRTUNE_HIDRAZINEDIH" gives 5. A missing name is rethrown as
            // UnsupportedOperationException.
            return MMDiagnosticObserver.class.getField(shortname).getInt(null);
        }catch(Exception ex){
            ex.printStackTrace();
            throw new UnsupportedOperationException("Internal error."+
                " Tune short name not found: "+shortname);
        }

    }

    /**
     * Uses the same mask as getTuneShortName; the order follows getDeclaredFields, which Java does
     * not guarantee.
     */
    public final static String[] getTuneShortNames(){
        Vector v = new Vector();
        Field[] fields = MMDiagnosticObserver.class.getDeclaredFields();
        for(int i=0;i<fields.length;i++){
            if ((fields[i].getModifiers()&(PUSTFI))==PUSTFI){
                v.add(fields[i].getName());
            }
        }
        String[] result = new String[v.size()];
        for(int i=0;i<v.size();i++){
            result[i] = (String)v.get(i);
        }
        return result;
    }

}
