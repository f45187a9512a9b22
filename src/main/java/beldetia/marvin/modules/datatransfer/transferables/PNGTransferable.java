/*
 * Renders the molecule as PNG and offers the raw bytes under an added image/png flavor, next to
 * the generic image flavor. The added flavor is bound to the PNG native clipboard name in both
 * directions.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

public class PNGTransferable extends ImageTransferable {

    public PNGTransferable() {
    	super();
    	try {
			extraFlavor = new DataFlavor("image/png");
		} catch (ClassNotFoundException e) {}
    	format = "png";
    }



	public void registerNativeNames() {
		SystemFlavorMap flavorMap = (SystemFlavorMap)SystemFlavorMap.getDefaultFlavorMap();
		flavorMap.addUnencodedNativeForFlavor(extraFlavor, "PNG");
		flavorMap.addFlavorForUnencodedNative("PNG", extraFlavor);
	}

	
}
