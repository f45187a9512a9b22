/*
 * Exports the molecule text as a byte stream for a subclass's own supported flavor. Plain-string
 * requests and unsupported flavors fall back to StringTransferable.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;
import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class StructureTransferable extends StringTransferable {


	@Override
	protected Object getDataToClipboard(DataFlavor paramDataFlavor) {
		if (!paramDataFlavor.equals(DataFlavor.stringFlavor) && isDataFlavorSupported(paramDataFlavor)){
			String molString = getMoleculeString();
			InputStream bis = new ByteArrayInputStream(molString.getBytes());
			return bis;
		}else return super.getDataToClipboard(paramDataFlavor);
	}

	
}
