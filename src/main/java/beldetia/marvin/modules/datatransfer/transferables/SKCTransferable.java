/*
 * Exports the molecule in the binary skc form under the chemical/x-mdl-isis flavor, mapped to the
 * MDLSK native clipboard name. Import and plain-string requests go through StringTransferable.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;
import java.io.ByteArrayInputStream;

public class SKCTransferable extends StructureTransferable {

	public SKCTransferable() {
		super();
		try {
			extraFlavor = new DataFlavor("chemical/x-mdl-isis");
			// format switches to skc only when the flavor was created, so a failed flavor leaves
			// the inherited source format in place.
			format = "skc";
		} catch (ClassNotFoundException e) {}
    }
	
	public void registerNativeNames() {
		SystemFlavorMap flavorMap = (SystemFlavorMap)SystemFlavorMap.getDefaultFlavorMap();
		flavorMap.addUnencodedNativeForFlavor(extraFlavor, "MDLSK");
		flavorMap.addFlavorForUnencodedNative("MDLSK", extraFlavor);
	}


	@Override
	protected Object getDataToClipboard(DataFlavor paramDataFlavor) {
		if (!paramDataFlavor.equals(DataFlavor.stringFlavor) && isDataFlavorSupported(paramDataFlavor)){
			// The binary form bypasses getMoleculeString, so format is used exactly as set.
			byte[] bytes = molecule.toBinFormat(format);
			return new ByteArrayInputStream(bytes);
		}
		return super.getDataToClipboard(paramDataFlavor);
	}
	
	

}
