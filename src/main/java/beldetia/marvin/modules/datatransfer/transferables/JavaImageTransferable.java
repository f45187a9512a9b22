/*
 * Imports a structure from a clipboard picture that arrives as a Java image object. It reuses the
 * generic image flavor from ImageTransferable and the OSRA call from OSRAImportableTransferable.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class JavaImageTransferable extends ImageTransferable {

	protected Object getDataFromClipboard(DataFlavor flavor) {
		Object data = null;
		try {
			data = transfer.getTransferData(flavor);
			
			// Non-image data is refused before any file is written. The image is re-encoded as PNG
			// because OSRA reads from a file on disk.
			if (!(data instanceof RenderedImage)) return null;
		    
		    File tempImage = 	File.createTempFile("beldetia", ".png");
		    tempImage.deleteOnExit();
		    ImageIO.write((RenderedImage)data, "png", tempImage);
		    
		    try {
				return callOsraExe(tempImage);
			} catch (IOException e) {
			} catch (InterruptedException e) {
			}
		} catch (Exception e) {
		}
		
		// Every failure, from the clipboard read to the OSRA run, ends here as null.
		return null;
	}
}
