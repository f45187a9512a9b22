/*
 * Renders the molecule as TIFF. It replaces the generic image flavor with image/tiff, so that is
 * the only flavor offered, and requests for it get the rendered bytes decoded by ImageIO. The
 * flavor is bound to the TIFF native clipboard name.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

public class TiffTransferable extends ImageTransferable {

    public TiffTransferable() {
    	super();
    	try {
			flavor = new DataFlavor("image/tiff");
		} catch (ClassNotFoundException e) {}
		format = "tiff";
    }
    
    
    public void registerNativeNames() {
		SystemFlavorMap flavorMap = (SystemFlavorMap)SystemFlavorMap.getDefaultFlavorMap();
		flavorMap.addUnencodedNativeForFlavor(flavor, "TIFF");
		flavorMap.addFlavorForUnencodedNative("TIFF", flavor);
	}
	
}
