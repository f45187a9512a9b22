/*
 * Offers a molecule on the clipboard as a rendered picture, and inherits image import through
 * OSRA. The constructor starts from the generic image flavor with JPEG output. Subclasses either
 * add an extraFlavor that carries the raw encoded bytes or replace flavor outright. On export,
 * createGraphicsStream renders the molecule to bytes, and getDataToClipboard returns those bytes
 * either raw or decoded into an image, depending on the flavor requested.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.formats.MolExporter;
import beldetia.marvin.io.MolExportException;
import beldetia.util.ImageExportUtil;

import java.awt.datatransfer.DataFlavor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public abstract class ImageTransferable extends OSRAImportableTransferable {
	
	/**
	 * Optional second flavor; while it is null, only flavor is advertised and accepted.
	 */
	protected DataFlavor extraFlavor = null;

	public ImageTransferable() {
		super();
		flavor = DataFlavor.imageFlavor;
		format = "jpeg";
	}
	
	
	public boolean isDataFlavorSupported(DataFlavor paramDataFlavor) {
		if (extraFlavor != null)
	    	return extraFlavor.equals(paramDataFlavor) || super.isDataFlavorSupported(paramDataFlavor);
	    else
	    	return super.isDataFlavorSupported(paramDataFlavor);
    }
	
	
	/**
	 * Lists flavor first, then extraFlavor when it is set, so the array has one or two entries.
	 */
	public DataFlavor[] getTransferDataFlavors() {
		DataFlavor[] result;
		int ind = 1;
		if (extraFlavor != null) ind ++;
		result = new DataFlavor[ind];
		result[0] = flavor;
		if (extraFlavor != null) result[1] = extraFlavor; 

		return result;
	}
	
	
	/**
	 * Export failures are printed and swallowed, so the stream then holds whatever the exporter
	 * had written, possibly nothing.
	 */
	public ByteArrayInputStream createGraphicsStream(String format) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] bytes = null;
		String run = null;
		
		run = ImageExportUtil.createImageExporterParameter(properties, format, molecule.getDocument());
		
		MolExporter me;
		try {
			me = new MolExporter(bos, run);
			me.write(molecule);
			me.close();
		} catch (MolExportException e1) {
			e1.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		bytes = bos.toByteArray();
		
		if (bytes != null) return new ByteArrayInputStream(bytes);
		else return null;
	}


	@Override
	protected Object getDataToClipboard(DataFlavor paramDataFlavor) {
		// The picture is rendered on every request, before the flavor is checked.
		ByteArrayInputStream bis = createGraphicsStream(format);
		if (paramDataFlavor.equals(extraFlavor)) {
			return bis;
		} else
		if (paramDataFlavor.equals(flavor)) {
			try {
				// The generic image flavor gets the bytes decoded by ImageIO, which yields null if
				// no registered reader knows the format.
				return ImageIO.read(bis);
			} catch (IOException e) {
			}	
		}
		
		// Unknown flavors, and a decode that throws, fall through to an empty stream.
		return new ByteArrayInputStream(new byte[0]);
	}
	
}
