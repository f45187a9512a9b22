/*
 * Produces an InChIKey by adding the "Key" option and returning the third line of the InChI output
 * plus a newline, failing when fewer than three lines come back.
 */
package beldetia.marvin.io.formats.inchi;

import beldetia.marvin.io.MolExportException;
import beldetia.struc.Molecule;

public class InchikeyExport extends InchiExport {

    @Override
    public Object convert(Molecule mol) throws MolExportException {        
        // Each call adds another "Key" to the inherited option list.
        optC.add("Key");
        
        Object ret = super.convert(mol);
        
        if(ret != null && ret instanceof String){
            String[] retline = ((String)ret).split("\n");
            if(retline != null && retline.length > 2) return retline[2] + "\n";
            throw new MolExportException("Can not generate InChIKey.");
        }
            
        return null;
    }
}
