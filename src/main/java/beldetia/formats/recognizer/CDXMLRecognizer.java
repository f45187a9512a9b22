package beldetia.formats.recognizer;

/**
 * CDXML format recognizer.
 * Recognizes the format by looking for the <cdxml token in the header.
 */
public class CDXMLRecognizer extends Recognizer {
    private boolean needsMore = true; 
    
    /**
     * Constructor. 
     * @param caller the class of which recognizer is constructed.
     */
    public CDXMLRecognizer(String caller) {
    } 
    
    
    /**
     * Used to recognize CDXML files - looks for CDXML tag in the first five rows. 
     *
     * @param line the line to recognize.
     * @param n indicates the line to process, first is #1
     * @param rl the recognizer list where to remove surely not recognized things. 
     */
    @Override
    public void tryToRecognize(String line, int n, RecognizerList rl) {
    	if(line.trim().toLowerCase().startsWith("<cdxml")) {
    		rl.removeAllExcept("cdxml");
    		needsMore = false;
    		return;
    	} 
    	
    	// A line that does not start with a tag rules out CDXML, but the search does not stop
    	// there.
    	if(!line.trim().toLowerCase().startsWith("<"))
    	{
    	    rl.remove("cdxml");
            needsMore = false;
    	}
    	
    	// The <cdxml tag must appear within the first five lines.
    	if(n > 5) 
    	{ 
    		rl.remove("cdxml");
    		needsMore = false;
    	}
    }

    /**
     * Returns if this recognizer needs the next line.
     * @return true if needs the next line to decide, false otherwise.
     */
    @Override
    public boolean needsMore() { return needsMore; }
}
