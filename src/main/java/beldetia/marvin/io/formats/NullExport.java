/*
 * Export module whose conversion always yields null and which reports molecules as not cleanable.
 */
package beldetia.marvin.io.formats;

import beldetia.marvin.io.MolExportModule;
import beldetia.struc.Molecule;

public class NullExport extends MolExportModule {
    public Object convert(Molecule mol) {
        return null;
    }
    
    public boolean isCleanable(){
        return false;
    }
}
