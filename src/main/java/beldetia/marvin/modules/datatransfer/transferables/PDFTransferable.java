/*
 * Accepts PDF documents from the clipboard for OSRA recognition. It replaces flavor with
 * application/pdf, names the temporary file with a .pdf suffix, and maps the flavor to the PDF
 * native clipboard name.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

public class PDFTransferable extends OSRAImportableTransferable {

	
	public PDFTransferable() {
		super();
		try {
			flavor = new DataFlavor("application/pdf");
		} catch (ClassNotFoundException e) {}
    	format = "pdf";
    }
	
	
	
	public void registerNativeNames() {
		SystemFlavorMap flavorMap = (SystemFlavorMap)SystemFlavorMap.getDefaultFlavorMap();
		flavorMap.addUnencodedNativeForFlavor(flavor, "PDF");
		flavorMap.addFlavorForUnencodedNative("PDF", flavor);
	}
	

	
}
