/*
 * Adds the Marvin document flavor. The molecule is exported as mrv text bytes through
 * StructureTransferable, and the flavor is bound to the MRV native clipboard name in both
 * directions.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

public class MRVTransferable extends StructureTransferable {


	public MRVTransferable() {
		super();
		try {
			extraFlavor = new DataFlavor("chemical/x-beldetia-marvinfile");
		} catch (ClassNotFoundException e) {}
    	format = "mrv";
    }
	
	
	/**
	 * Needs the extraFlavor created in the constructor, because SystemFlavorMap rejects a null
	 * flavor with a NullPointerException.
	 */
	public void registerNativeNames() {
		SystemFlavorMap flavorMap = (SystemFlavorMap)SystemFlavorMap.getDefaultFlavorMap();
		flavorMap.addUnencodedNativeForFlavor(extraFlavor, "MRV");
		flavorMap.addFlavorForUnencodedNative("MRV", extraFlavor);
	}
	
}
