/*
 * Base class for text-based structure transfer: it exports the molecule as a string and imports it
 * from whatever form the clipboard supplies. Export resolves the output format lazily in
 * getMoleculeString. Import, in getInputStreamFromClipboard, fetches data with extraFlavor when
 * the clipboard offers it and with flavor otherwise. It then normalizes that data into one
 * InputStream for createMoleculeFromInputStream. Subclasses set extraFlavor and format in their
 * constructors.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.marvin.modules.datatransfer.MarvinTransferable;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;

public class StringTransferable extends MarvinTransferable {

	/**
	 * Optional second flavor, advertised after flavor and preferred on import.
	 */
	protected DataFlavor extraFlavor = null;
	
	public StringTransferable() {
		super();
		flavor = DataFlavor.stringFlavor;
	    // The value source means the output reuses the format the molecule was read in.
	    format = "source";
    }

	
	public boolean isDataFlavorSupported(DataFlavor paramDataFlavor) {
		if (extraFlavor != null)
	    	return extraFlavor.equals(paramDataFlavor) || super.isDataFlavorSupported(paramDataFlavor);
	    else
	    	return super.isDataFlavorSupported(paramDataFlavor);
    }
	
	
	public DataFlavor[] getTransferDataFlavors() {
		DataFlavor[] result;
		int ind = 1;
		if (extraFlavor != null) ind ++;
		result = new DataFlavor[ind];
		result[0] = flavor;
		if (extraFlavor != null) result[1] = extraFlavor; 

		return result;
	}
	
	
	@SuppressWarnings("deprecation")
	protected String getMoleculeString(){
		String molString = "";
		if ("source".equals(format)){
			// The resolved format is stored back into the field, so later calls reuse it; a
			// molecule with no input format gets mrv.
			format = molecule.getInputFormat();
			if(format == null){
				format = "mrv";
			}
		}

		molString = molecule.toFormat(format);

		return molString;
	}


	
	@Override
	protected Object getDataToClipboard(DataFlavor paramDataFlavor) {
		if (paramDataFlavor.equals(DataFlavor.stringFlavor)){
			return getMoleculeString();
		}
		
		
		// Any non-string flavor gets an empty stream here; subclasses override this for their own
		// flavors.
		InputStream bis = new ByteArrayInputStream(new byte[0]);
		return bis;
	}

	
	@Override
	protected Object getDataFromClipboard(DataFlavor dataFlavor) {
		InputStream molstream = getInputStreamFromClipboard(); 
		if (molstream != null){
			return createMoleculeFromInputStream(molstream); 
		}else return null;
	}

	
	protected InputStream getInputStreamFromClipboard(){
		Object data = null;
		try {
			// extraFlavor is used only when the current clipboard contents actually offer it.
			if (extraFlavor != null && transfer.isDataFlavorSupported(extraFlavor)){
				data = transfer.getTransferData(extraFlavor);
			}else{
				data = transfer.getTransferData(flavor);
			}
		} catch (UnsupportedFlavorException e) {
		} catch (IOException e) {
		}
		
		// A failed fetch leaves data null, so none of the type checks match and null is returned.
		InputStream molstream = null;
		if (data instanceof InputStream) molstream = (InputStream)data;
		if (data instanceof String){
			// The string is turned into bytes with the platform default charset.
			molstream = new ByteArrayInputStream(((String)data).getBytes());
		}
		if (data instanceof byte[]){
			molstream = new ByteArrayInputStream((byte[])data);
		}
		// The reader's contents are taken as a URL, and that connection's stream is used. A read
		// or URL failure leaves molstream null.
		if (data instanceof StringReader){
			StringReader reader = (StringReader)data;
			try{
				int ch;
				StringBuffer stringbuffer = new StringBuffer();
				while((ch = reader.read()) != -1){
					stringbuffer.append((char)ch);
				}
				URL url = new URL(stringbuffer.toString());
				URLConnection urlconnection = url.openConnection();
				molstream = urlconnection.getInputStream();
			}catch(IOException ioexception){
			}
		}
		return molstream;
	}
	
}
