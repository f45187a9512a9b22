/*
 * Accepts PostScript from the clipboard for OSRA recognition. It replaces flavor with
 * application/ps, names the temporary file with a .ps suffix, and maps the flavor to the PS native
 * clipboard name.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

public class PSTransferable extends OSRAImportableTransferable {

	
	public PSTransferable() {
		super();
		try {
			flavor = new DataFlavor("application/ps");
		} catch (ClassNotFoundException e) {}
    	format = "ps";
    }
	
	
	public void registerNativeNames() {
		SystemFlavorMap flavorMap = (SystemFlavorMap)SystemFlavorMap.getDefaultFlavorMap();
		flavorMap.addUnencodedNativeForFlavor(flavor, "PS");
		flavorMap.addFlavorForUnencodedNative("PS", flavor);
	}
	

}
