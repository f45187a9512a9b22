package beldetia.formats.recognizer;

/**
 * CML format recognizer.
 * Handles CML and mrv formats.
 * Recognizes XML and CML header formats separately.
 *
 * Rules of processing CML/MRV
 * CML: The <?xml?> header line, the DOCTYPE definition line and the <CML> root line may be separate.
 * Example:
 * <code>
 * <?xml version="1.0">
 * <!DOCTYPE CML SYSTEM "cml.dtd">
 * <CML>
 * </code>
 *
 * MRV: The MRV XML declarations may be on one line, the <mhead> section is optional, even the document body.
 * Molecule and Reaction data, which can occur in the file alone, indicates MRV file type.
 * Example:
 * <code>
 * <?xml version="1.0"?> <MDocument> <mhead> </mhead> ... </MDocument>
 * </code>
 */
public class CMLRecognizer extends Recognizer {

    private static int XMLDECL = 0;	// the "<?xml " header tag
    private static int CMLROOT = 1; // the "<cml>" root tag
    private static int MRV_TAG = 2; // the mrv related tags, like "mhead" or "reaction" or "molecule"

    private boolean needsMore = true;
    private boolean line1XML = false;

    /**
     * Constructs recognizer of given class.
     * @param caller the class of which recognizer is constructed.
     */
	public CMLRecognizer(String caller) {
	}


    /**
     * Used to recognize CML files.
     *
     * @param line the line to recognize.
     * @param n indicates the line to process, first is #1
     * @param rl the recognizer list where to remove surely not recognized things.
     */
    @Override
    public void tryToRecognize(String line, int n, RecognizerList rl) {
        int res = evaluateCmlHeader(line);
        if(res == XMLDECL) {
			if (n == 1) {
                // An XML declaration on line 1 keeps only the formats selected by this mask and
                // waits for the root tag.
                rl.removeAllExcept(16384L, 16384L);
                line1XML = true;

			} else {
				rl.remove("cml"); // not cml
				rl.remove("mrv"); // not mrv
                needsMore = false;
			}
		} else if ( (res == CMLROOT) || (res == MRV_TAG) ){
			rl.removeAllExcept("mrv");
			needsMore = false;
		} else if(!line1XML) {
			rl.remove("cml"); // not cml
			rl.remove("mrv"); // not mrv
            needsMore = false;
        }
    }


	private int evaluateCmlHeader ( String line ) {
		String testline = line.toLowerCase().trim();
		StringBuffer lineBuf = new StringBuffer (testline);
		int res =  -1; // not cml header

		// Each stage strips its tag up to '>', so several tags on a single line are checked in
		// turn.
		if(RecognizerUtil.isXMLHeaderLine(lineBuf.toString())) {
			res = XMLDECL;
			int ind1 = lineBuf.indexOf(">");	// the <?xml ?> tag occupies maximum one row
			if (ind1 > -1)  { lineBuf.delete(0, ind1 + 1);}
		}

		if(isCmlLine(lineBuf.toString())) {
			res = CMLROOT;
			int ind1 = lineBuf.indexOf(">");	// the <cml> tag occupies maximum one row
			if (ind1 > -1)  { lineBuf.delete(0, ind1 + 1);}
		}

		if(isMrvHeaderLine(lineBuf.toString())) {
			res = MRV_TAG;
			int ind1 = lineBuf.indexOf(">");	// the <mhead> tag occupies maximum one row
			if (ind1 > -1)  { lineBuf.delete(0, ind1 + 1);}
		}


		if(isMrvLine(lineBuf.toString())) {
			// A top-level MRV tag gives the value 1, the same as CMLROOT, and callers treat it as
			// MRV.
			res =  1;
			int ind1 = lineBuf.indexOf(">");	// the molecule, reaction and mdocument tags occupies maximum one row
			if (ind1 > -1)  { lineBuf.delete(0, ind1 + 1);}
		}

		return res;
	}




    /**
     * Returns if this recognizer needs the next line.
     * @return true if needs the next line to decide, false otherwise.
     */
    @Override
    public boolean needsMore() { return needsMore; }


	private static boolean isCmlLine(String line) {
		String tmp = line.trim().toLowerCase();
		return tmp.startsWith("<cml>") || tmp.startsWith("<cml ");
	}



	private static boolean isMrvHeaderLine(String line) {
		String tmp = line.trim().toLowerCase();
		return tmp.startsWith("<mhead>") || tmp.startsWith("<mhead ");
	}

	private static boolean isMrvLine(String line) {
		String tmp = line.trim().toLowerCase();
		return tmp.startsWith("<mdocument>") || tmp.startsWith("<mdocument ") || tmp.startsWith("<molecule>") || tmp.startsWith("<molecule ") || tmp.startsWith("<reaction>") || tmp.startsWith("<reaction ") ;
	}
}
