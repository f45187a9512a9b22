/*
 * Moves molecules through the clipboard in a length-prefixed line encoding. Export turns the
 * molfile text into records, each a single length byte followed by that line's characters. Import
 * takes the stream chosen by StringTransferable, rebuilds newline-terminated molfile text from the
 * records, and hands that text back for parsing.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.marvin.util.Environment;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MDLTransferable extends StructureTransferable {

	/**
	 * Example: "ab\r\ncd" gives 2,'a','b',2,'c','d'. The CR/LF pair counts as one break, and a
	 * trailing line with no terminator still becomes a record. The length and each character are
	 * written as their low byte only, so a line must be under 256 characters and use single-byte
	 * characters to round-trip.
	 */
	private byte[] convertMolfileToMDLCT(String molfile){
		ByteArrayOutputStream ret = new ByteArrayOutputStream();
		int oldpos = 0;
		for (int i=0; i<molfile.length(); ++i){
			char ch = molfile.charAt(i);
			if (ch == '\n' || ch == '\r'){
				ret.write((int)(i - oldpos));
				for (int j = oldpos; j<i; ++j){
					ret.write((int)molfile.charAt(j));
				}
				if (i < molfile.length()-1){
					char ch1 = molfile.charAt(i+1);
					// A differing CR/LF partner is skipped so the pair counts as one break. Two
					// equal breaks in a row instead produce an empty, zero-length record.
					if ((ch1=='\n' || ch1=='\r') && ch1 != ch)
						++i;
				}
				oldpos = i+1;
			}
		}
		if (oldpos < molfile.length()){
			ret.write((int)(molfile.length() - oldpos));
			for(int i = oldpos; i < molfile.length(); ++i){
				ret.write((int)molfile.charAt(i));
			}
		}
		return ret.toByteArray();
	}


	/**
	 * Reverses the encoding: each length byte selects that many following bytes, which are written
	 * out with a newline, so 2,'a','b' becomes "ab\n". A length byte is at most 255, which fits
	 * the 256-byte buffer.
	 */
	private static byte[] convertMDLCTtoMolfile(InputStream input) throws IOException{
		final int BUFFSIZE = 256;
		byte[] buffer = new byte[BUFFSIZE];
		int rl;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while ((rl = input.read()) != -1){
			input.read(buffer, 0, rl);
			out.write(buffer, 0, rl);
			out.write('\n');
		}
		return out.toByteArray();
	}
	
	
	
	
    public void registerNativeNames(String molname) {
		String str = molname;
		// The platform's own native name replaces molname; if both flags are set, the macOS check
		// runs later and wins.
		if (Environment.MSWINDOWS){
			str = "MDLCT"; 
		}
		if (Environment.MACOS){
			str = "swsC";
		}
		SystemFlavorMap flavorMap = (SystemFlavorMap)SystemFlavorMap.getDefaultFlavorMap();
		flavorMap.addUnencodedNativeForFlavor(extraFlavor, str);
		flavorMap.addFlavorForUnencodedNative(str, extraFlavor);
	}
	
	
	
	@Override
	protected Object getDataToClipboard(DataFlavor flavor) {
		// Every flavor except plain string gets the encoded bytes, whether or not that flavor is
		// advertised.
		if (!flavor.equals(DataFlavor.stringFlavor)){
			String molfile = getMoleculeString();
			byte[] ctdata = convertMolfileToMDLCT(molfile);
			InputStream in = new ByteArrayInputStream(ctdata);
			return in;
		}
		return super.getDataToClipboard(flavor);
	}
	
	
	protected InputStream getInputStreamFromClipboard(){
		InputStream hiertIn = super.getInputStreamFromClipboard();
		try {
			byte molfile[] = convertMDLCTtoMolfile(hiertIn);
			if (molfile == null) return null;
			else return new ByteArrayInputStream(molfile);
		} catch (IOException exc){
			return null;
		}

	}
	
}
