/*
 * Diagnostic observer that can switch off individual tunes by id and, once collecting is turned
 * on, records which tunes were queried and for which atom pairs. The three-argument query records
 * the pair and then defers to the single-id query, which marks the tune as seen and decides
 * whether it is enabled. fillCollected writes the recorded tunes onto a molecule as properties, so
 * collecting must be enabled before the queries for anything to be written.
 */
package beldetia.marvin.modelling.debug;

import beldetia.marvin.modelling.mm.MMDiagnosticObserver;
import beldetia.struc.Molecule;

import java.util.BitSet;
import java.util.HashMap;

public class MMDiagnosticObserverImpl extends MMDiagnosticObserver
{
    public MMDiagnosticObserverImpl(){}

    public void disableTune(int tuneID)
    {
        if(this.disabledTunes==null) this.disabledTunes = new BitSet();
        this.disabledTunes.set(tuneID);
    }

    /** Enables collecting the queried tunes and the atom pairs
     * they were queried for.
     */
    public void doCollectAssociatedTunes()
    {
        if(this.collectAssociatedTune==null)
            this.collectAssociatedTune = new BitSet();
    }

    @Override
    public boolean isTuneEnabled(int tntuneID)
    {
        if(this.collectAssociatedTune!=null)
            this.collectAssociatedTune.set(tntuneID);
        // Once any tune has been disabled, the inherited decision is no longer consulted for any
        // id; every tune not disabled here reports as enabled.
        if(this.disabledTunes!=null)
        {
            return !this.disabledTunes.get(tntuneID);
        }
        return super.isTuneEnabled(tntuneID);
    }

    @Override
    public boolean isTuneEnabled(int tuneID,int atomID1,int atomID2)
    {
        if(this.collectAssociatedTune!=null)
        {
            if(this.collectedTuneInfo==null)
                this.collectedTuneInfo = new HashMap<Integer,String>();
            String descript = atomID1+":"+atomID2;
            Integer tuneIDI = new Integer(tuneID);
            // Pairs for the same tune are chained with ":"; queries (5,1,2) then (5,3,4) store
            // "1:2:3:4" under tune 5.
            if(this.collectedTuneInfo.containsKey(tuneIDI))
            {
                String ndescript = (String)this.collectedTuneInfo.get(tuneIDI);
                ndescript = ndescript+":"+descript;
                this.collectedTuneInfo.put(tuneIDI,ndescript);
            }
            else this.collectedTuneInfo.put(new Integer(tuneID),descript);
        }
        // Delegating marks the tune in the collected set as well.
        return isTuneEnabled(tuneID);
    }


    /** Stores the collected tunes as molecule properties, with the
     * associated atom pairs if known, otherwise with "SET".
     */
    public void fillCollected(Molecule mtobe2D)
    {
        if(this.collectAssociatedTune==null) return;
        int size = this.collectAssociatedTune.length();
        // length() is the highest set bit plus one, so the extra last index is unset and is
        // skipped.
        for(int i=0; i <= size; i++)
        {
            if(this.collectAssociatedTune.get(i))
            {
                // "SET" marks tunes queried only through the single-id method, with no atom pairs
                // recorded.
                String value = "SET";
                if(this.collectedTuneInfo!=null)
                {
                    Integer id = new Integer(i);
                    if(this.collectedTuneInfo.containsKey(id)) 
                        value = (String)this.collectedTuneInfo.get(id);
                }
                mtobe2D.setProperty("CLEAN3D.MMTUNE."+getTuneShortName(i),
                    value);
            }
        }
    }

    /** Tunes that are disabled.
     */
    BitSet disabledTunes = null;
    /** Tunes that were queried, if collecting is enabled.
     */
    BitSet collectAssociatedTune = null;
    /** Atom pairs the tunes were queried for, keyed by tune id.
     */
    HashMap collectedTuneInfo = null;
}
