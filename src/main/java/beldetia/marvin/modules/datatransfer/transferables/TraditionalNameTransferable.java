/*
 * Exports the molecule's name as text under the chemical/x-iupac-name flavor, mapped to MolName.
 * It matches NameTransferable in flavor and native name but uses the name:t format.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

public class TraditionalNameTransferable extends StructureTransferable {

	public TraditionalNameTransferable() {
		super();
    	format = "name:t";
    	try {
			extraFlavor = new DataFlavor("chemical/x-iupac-name");
		} catch (ClassNotFoundException e) {}
    }
	
	
	public void registerNativeNames() {
		SystemFlavorMap flavorMap = (SystemFlavorMap)SystemFlavorMap.getDefaultFlavorMap();
		flavorMap.addUnencodedNativeForFlavor(extraFlavor, "MolName");
		flavorMap.addFlavorForUnencodedNative("MolName", extraFlavor);
	}
	
}
