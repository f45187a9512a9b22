/*
 * Adds the raw image/jpeg flavor next to the generic image flavor and binds it to the platform's
 * JFIF clipboard name. With no class parameter in the MIME string, DataFlavor uses InputStream as
 * its representation class, which matches the byte stream returned on export.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

public class JPGTransferable extends ImageTransferable {

    public JPGTransferable() {
    	super();
    	try {
			extraFlavor = new DataFlavor("image/jpeg");
		} catch (ClassNotFoundException e) {
		}
    	format = "jpeg";
    }
    
    
    public void registerNativeNames() {
		SystemFlavorMap flavorMap = (SystemFlavorMap)SystemFlavorMap.getDefaultFlavorMap();
		flavorMap.addUnencodedNativeForFlavor(extraFlavor, "JFIF");
		flavorMap.addFlavorForUnencodedNative("JFIF", extraFlavor);
	}
	
}
