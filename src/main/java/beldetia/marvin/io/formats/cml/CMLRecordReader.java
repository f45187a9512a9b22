/*
 * Reads a CML or MRV stream of XML chemical structures as a sequence of records, one per child
 * element of the root element, or one per top-level structure when there is no root. The
 * constructor wraps the input and calls initHeader, which looks at the first tag, remembers the
 * enclosing root element and may capture an MHead or propertyList block as an MHeader. Each
 * nextRecord or skipRecord call then reads one element to its end, collecting its text, the
 * properties from nested propertyList elements and the grabbed line numbers, and endRecord counts
 * it. getHeaderAsString and getFooterAsString rebuild the opening and closing text around records
 * from the captured declaration, root tag and header.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MHeaderReader;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MRecordReader;
import beldetia.marvin.io.formats.XmlImport;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.prop.MPropFactory;
import beldetia.struc.prop.MStringProp;
import beldetia.util.IntVector;
import beldetia.util.LongVector;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class CMLRecordReader extends XmlImport implements MRecordReader, MHeaderReader {

    /**
     * Matches lines whose text after leading spaces or tabs starts with mrvAlias=, mrvPseudo= or
     * mrvExtraLabel=; readLine rewrites character references only on such lines.
     */
    private final static String REGEX = 
	"^[ \\t]*mrv(Alias|Pseudo|ExtraLabel)=.*";
    private final static Pattern PATTERN = Pattern.compile(REGEX);

    /**
     * Option part left after MFileFormatUtil splits formatType; getOptions returns it.
     */
    private String importOptions;
    /**
     * Line counts added whenever a grabbed XML declaration is found; endRecord copies them after a
     * leading 0 and clears the list, so each record gets only its own.
     */
    private IntVector lineNumberMap;

    /**
     * true before extraction of any molecule or reaction
     */
    private boolean beforeParsing;

    /* rootelement is the tag in which molecules and reactions
     * are found. It can be 'cml', 'MChemicalStruct', etc.
     */
    private String rootElement;

    /**
     * rootElementString is the full tag of the rootElement, e.g.:
     * <cml version="4.0">
     */
    private String rootElementString;    

    /**
     * true if input is MRV, false otherwise
     */
    private boolean inputIsMrv;

    /**
     * true if current record is a property record
     */
    private boolean propertyRecord;
    /**
     * Raised only by endRecord and overwritten by seek; nextRecord treats zero as the first
     * record, where the root tag may still come before the first structure.
     */
    private int recordCount;

    /**
     * Set only when searchHeader returns an MHeader; used by getHeaderAsString,
     * detectRecordPositions and getMarvinProperties.
     */
    private MHeader header;
    /**
     * Text of the tag initHeader read ahead; searchHeader or nextRecord removes it once from the
     * front of their next tag text and then sets it to null.
     */
    private String trashstr = null;

    /**
     * A given MolInputStream is used as is and no options are kept; any other stream is wrapped
     * using the format part of formatType. Header detection runs at once, so construction already
     * reads input and throws when no starting tag is found.
     */
    public CMLRecordReader(InputStream inp,String formatType)
	throws IOException,MRecordParseException {

	MolInputStream min;
        if (inp instanceof MolInputStream) {
	    min = (MolInputStream)inp;
	    importOptions = null;
	}
	else {
	    String[] foarr = MFileFormatUtil.splitFormatAndOptions(formatType);
	    min = new MolInputStream(inp,foarr[0]);
	    importOptions = foarr[1];
	}

	recordCount = 0;
        lineNumberMap = new IntVector();

	// The stream must be handed to XmlImport before initHeader reads from it, and the fields below
	// must be reset before initHeader reads and sets them.
	initImport(min);
	beforeParsing = true;
	rootElement = null;
	rootElementString = null;
	inputIsMrv = false;
	propertyRecord = false;
        
	initHeader();
    }


    /**
     * Decides where records start. For '<cml version="4.0">' the token 'cml' becomes rootElement
     * and the whole tag rootElementString; the next tag is then read ahead and, if it is MHead or
     * propertyList, searchHeader captures it. If the first tag is molecule, reaction or MDocument,
     * or the line holds more tags, the line is put back from the tag column so nextRecord meets
     * that tag again.
     */
    private void initHeader() throws MolFormatException,IOException,MRecordParseException{
	MRecord rec;
        // set if the first tag line holds more than one tag
        boolean searchRootElement = false;

        String tagSubString = readTillNextTag(null,null);

        if(tagSubString== null) {
            throw new MolFormatException("Invalid CML file, starting XML tag not found");
        }

	// readTillNextTag only positions on the first tag; the tag text is taken afresh from the
	// current line, starting at the tag column.
	String curLine = getCurrentLine();
	int curTagCol = getCurrentTagColumn();
        tagSubString =  curLine.substring(curTagCol).trim();

	String firstToken = null;
        
	if (tagSubString.startsWith("<")) {

	    //looking for close tag
	    StringTokenizer t = new StringTokenizer(tagSubString,">");
	    String firstTag;
	    // More than one '>' piece means the line holds several tags, e.g. '<cml><molecule>' gives
	    // firstTag '<cml>'; the line is put back later so the other tags are read again.
	    if (t.countTokens() > 1) {
		searchRootElement = true;
		firstTag = t.nextToken()+">";
	    } else {
		firstTag = tagSubString;
	    }

	    // With attributes the name ends at the first space and is lower-cased; '<cml/>' gives
	    // 'cml', while '<CML>' only loses its '>' and keeps its case.
	    int spaceix = firstTag.indexOf(' ');
	    if (spaceix > -1) {
		firstToken = firstTag.substring(1,spaceix).toLowerCase();
	    }
	    else {  // no <tag attribute="value"> construction
		// so that the '>' at the end is removed.
                if(firstTag.endsWith("/>")){
                    firstToken = firstTag.substring(1,firstTag.lastIndexOf('/')).toLowerCase();
                }else{
                    firstToken = firstTag.substring(1,firstTag.length()-1);
                }
	    }

	    // A leading structure tag is not a root element, so records then sit at top level with no
	    // rootElement.
	    if (rootElement == null && !isChemicalStructureTag(firstToken)) {
		rootElement = firstToken;
		rootElementString = firstTag; 
	    }
	
	}

	if (isMDocumentTag(firstToken)) {
	    inputIsMrv = true;
	}

        rec = null;   

	if (searchRootElement || isChemicalStructureTag(firstToken)) {
	    putBackLine(curTagCol);
	} 
        else {
	    // The tag after the root is read ahead and its text kept in trashstr; the line is put back
	    // so the later reader meets that tag again and can drop the repeated text.
	    StringBuilder headerText = new StringBuilder();
	    StringBuilder tagText = new StringBuilder();
	    String tagName = readTillNextTag(headerText, tagText);
            trashstr = tagText.toString();
	    putBackLine();
            
            // an mrv header was found, so the <MHead> is searched
	    if ((tagName.equalsIgnoreCase("MHead")) || (tagName.equalsIgnoreCase("propertyList"))) {
		inputIsMrv = true;

	    	rec = searchHeader();
	    }else if (isMDocumentTag(tagName)) {
		//means that we dont have any mdoc header but we know it is a mrv because of the
                //tag name
		inputIsMrv = true;
	    }

	}

	// With a captured header, beforeParsing is cleared so nextRecord keeps rootElement and
	// rootElementString instead of taking them from its first tag.
	if (rec instanceof MHeader) {
	    header = (MHeader)rec;
	    beforeParsing = false;
	}
    }


    public void setProgressMonitor(MProgressMonitor pm) {
        //not implemented
    }


    /**
     * Both entry points share nextRecord(boolean); skipping keeps only positions and the start
     * line.
     */
    public MRecord nextRecord() throws MRecordParseException,IOException {
 	return nextRecord(false);
    }


    public MRecord skipRecord() throws MRecordParseException,IOException {
   	return nextRecord(true);
    }



    /**
     * 'molecule', 'reaction' and 'MDocument' are recognized as chemical
     * structure tags.
     */
    private static boolean isChemicalStructureTag(String tagName) {
	return (tagName != null && 
		(tagName.equalsIgnoreCase("molecule") || 
		 tagName.equalsIgnoreCase("reaction") ||
		 tagName.equalsIgnoreCase("MDocument")));
    }



    private static boolean isMDocumentTag(String tagName) {
	return (tagName != null && tagName.equalsIgnoreCase("MDocument"));
    }


    /**
     * Reads the CML/MRV header into a ByteArrayOutputStream.
     * @return an MHeader object containing the header stream,
     * or null if no header found
     */
    private MRecord searchHeader() throws MRecordParseException,IOException {

	StringBuilder headerText = new StringBuilder();
	String xmlheader = getGrabbedHeader();
	int nCharInHeaderRec = 0;
	if (xmlheader != null && xmlheader.length() != 0) {
	    headerText.append(xmlheader);
	    int length = xmlheader.length();
	    char ch = xmlheader.charAt(length-1);
	    if (ch != '\n') {
		headerText.append('\n');
		length++;
	    }
            lineNumberMap.add(inputStream.getLineCount());
	}

	String rootTagName = null;
	ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

	MHeader header = null;
	boolean inMHead = true;
	int startLineCount = 0;
	long headStartPos;
	// Runs while the MHead search is open or no root element is known; the break leaves once the
	// previous pass read a structure tag.
	while(inMHead || rootElement==null) {
            if(isChemicalStructureTag(rootTagName)){
                break;
            }
	    headStartPos = getCurrentTagFilePos();
	    startLineCount = getLineCount();
	    StringBuilder tagText = new StringBuilder();
	    rootTagName = readNextTag(tagText);
   
            // Text read ahead by initHeader is dropped once from the front of this tag text.
            if(trashstr!=null && tagText.toString().startsWith(trashstr)){
                tagText.delete(0,trashstr.length()-1);
                trashstr = null;
            }
            
	    if (rootTagName == null) {
		if (rootElement != null) {
		    throw new MRecordParseException(getPosition(),
			    "unexpected end of file");
		}
		return null;
	    }
	    if(isMDocumentTag(rootTagName)){
		inputIsMrv = true;
	    }
	    if (isTagClosing()) {
		if(rootTagName != null && rootElement != null && rootTagName.equals(rootElement)){
		    return null;
		}else {
		    throw new MRecordParseException(getPosition(),
			"unexpected </"+rootTagName+">");
		}
	    }
            
	    if (inMHead && rootElement == null){
                
		if (!isChemicalStructureTag(rootTagName)) {
		    rootElement = rootTagName;
		    rootElementString = tagText.toString();
	
		} 
		else {
                    inMHead = false;
		    outputStream.write(tagText.toString().getBytes());
		    outputStream.close();
		    //no root element before the first structure tag:
		    //the header holds only this tag.
		    header = new MHeader(headStartPos, headStartPos, startLineCount, startLineCount, outputStream);
		}
                    
	    }
	    else if(rootTagName.equalsIgnoreCase("MHead")
                    || rootTagName.equalsIgnoreCase("propertyList")) {
		inputIsMrv = true;
		skipTag(rootTagName, tagText);
		long headEndPos = getCurrentTagFilePos();
		outputStream.write(tagText.toString().getBytes());
		return new MHeader(headStartPos,headEndPos,startLineCount,getLineCount(),outputStream);
	    }
                
        }

	// Lines read since the structure tag began are put back one call each, e.g. two calls when the
	// count went from 5 to 7, so nextRecord can read that structure tag.
	if(isChemicalStructureTag(rootTagName)){
	    int currentLine = getLineCount();
	    for(int i=0;i<currentLine-startLineCount;i++){
		putBackLine();
	    }
	}

	return header;
   }


    /**
     * if skipOnly is set, the record contents are not stored
     */
    private MRecord nextRecord(boolean skipOnly) throws MRecordParseException,IOException {

	// A grabbed XML declaration is put in front, newline-terminated, and nCharInHeaderRec marks
	// where record text starts; a 38-character declaration without newline gives 39.
	StringBuilder headerText = new StringBuilder();
	String xmlheader = getGrabbedHeader();
	int nCharInHeaderRec = 0;
	if (xmlheader != null && xmlheader.length() != 0) {
	    headerText.append(xmlheader);
	    nCharInHeaderRec = xmlheader.length();
	    char ch = xmlheader.charAt(nCharInHeaderRec-1);
	    if (ch != '\n') {
		headerText.append('\n');
		nCharInHeaderRec++;
	    }
            lineNumberMap.add(inputStream.getLineCount());
	}

	long headStartPos,posAfterFail;

	// posAfterFail is the start reported in the returned record; it begins at the tag just read
	// and moves when the first call steps past the root tag.
	headStartPos = getCurrentTagFilePos();
	posAfterFail = headStartPos;
	int startLineCount = getLineCount();
	StringBuilder tagText = new StringBuilder();
	String rootTagName = readNextTag(tagText);
        
        if(trashstr!=null && trashstr.length()>0 && tagText.toString().startsWith(trashstr)){
	    tagText.delete(0,trashstr.length()-1);
	    trashstr = null;
	}

	headerText.append(tagText);

	// End of input is normal only without a root element; inside one it is reported as an
	// EOFException with the current position.
	if (rootTagName == null) {
	    if (rootElement != null) {
		EOFException eofe = new EOFException("unexpected end of file");
		throw new MRecordParseException(getPosition(), eofe);
	    }
	    return null;
	}

	if (isTagClosing()) {
	    if (rootTagName != null && rootElement != null && rootTagName.equals(rootElement)) {
		return null;
	    }
	    else {
		throw new MRecordParseException(getPosition(),
			"unexpected </"+rootTagName+">");
	    }
	}

	// On the first record a non-structure tag is the root: its text becomes rootElementString
	// unless a header was captured, headerText is cut back to the declaration, and the next tag is
	// read as the record start. For a 19-character '<cml version="4.0">', posAfterFail moves 20
	// past the tag position.
	if (recordCount == 0) {

	    if (isChemicalStructureTag(rootTagName)) {
		posAfterFail = getCurrentTagFilePos();
	    }
	    else {
                
		if (beforeParsing) {
		    rootElement = rootTagName;
		    rootElementString = headerText.toString().substring(nCharInHeaderRec);
		}

                headerText.setLength(nCharInHeaderRec);

		posAfterFail = getCurrentTagFilePos();
                if(rootTagName.equals(rootElement)){
                    posAfterFail+= rootElementString.length()+1;
                }
		startLineCount = getLineCount();
		tagText = skipOnly ? null : headerText;
		rootTagName = readNextTag(tagText);

		beforeParsing = false;
	    }
	}

	// The tag after the root may be missing at end of input, or be the root's own closing tag when
	// the root is empty; both give null.
	if (rootTagName == null) {
	    return null;
	}

	if (rootElement != null && rootTagName.equals(rootElement) && isTagClosing() && !isTagSingle()) {
	    return null;
	}

	// Skipping still updates the MRV and property-record flags, then returns positions and start
	// line with no text, properties or line map; endRecord is not called, so recordCount stays the
	// same.
	if (skipOnly) {
	    if(rootTagName.equalsIgnoreCase("MDocument")){
		inputIsMrv = true;
		propertyRecord = false;
	    }else if(rootTagName.equalsIgnoreCase("propertyList")){
		propertyRecord = true;
	    }
	    skipTag(rootTagName, null);
	    long tmpRecordEndPos = getCurrentTagFilePos();
	    return new MRecord(posAfterFail, tmpRecordEndPos, startLineCount, null, null, null);
	}

	MRecord rc = null;
	MPropertyContainer mpc = new MPropertyContainer();

        // Molecules, reactions and MDocuments are parsed so nested propertyList data ends up in
        // mpc; a top-level propertyList only sets propertyRecord, and any other element is skipped
        // with its text kept.
        if (rootTagName.equalsIgnoreCase("molecule") || rootTagName.equalsIgnoreCase("reaction"))  {
            readMoleculeOrReaction(rootTagName, mpc, headerText);
	}
	else if (rootTagName.equalsIgnoreCase("MDocument")) {
	    inputIsMrv = true;
	    propertyRecord = false;
	    readMDocument(mpc, headerText);
	}
	else if (rootTagName.equalsIgnoreCase("propertyList")) {
	    propertyRecord = true;
	}
	else {
	    skipTag(rootTagName, headerText);
	}
	long recordEndPos = getCurrentTagFilePos();
        int [] ma = endRecord();
        
	// ensure newline
	if (headerText.length() != 0 && headerText.charAt(headerText.length()-1) != '\n') {
	    headerText.append('\n');
	}
	// Newlines after the declaration are skipped so the text starts at its first tag, e.g. with
	// nCharInHeaderRec 39 and newlines at 39 and 40 it starts at 41; if only newlines remain,
	// everything after the declaration is kept.
	int i;
	for (i = nCharInHeaderRec;
		i <headerText.length() && headerText.charAt(i) == '\n';
		i++) ;
	String record =	i < headerText.length()
			? headerText.substring(i)
			: headerText.substring(nCharInHeaderRec);

    
        rc = new MRecord(posAfterFail, recordEndPos, startLineCount, record, mpc,ma);
	return rc;
    }


    /**
     * @return 'mrv' if the input was recognized as MRV, 'cml' otherwise.
     */
    public String getRecognizedFormat() {
	return inputIsMrv ? "mrv" : "cml";
    }


    /**
     * Declaration, root tag, header string and header stream are each ended with a newline by
     * closeLine; without a root tag only a bare <cml> follows the declaration, the same default
     * getFooterAsString closes.
     */
    public String getHeaderAsString() {
	StringBuffer sb = new StringBuffer();

	String s = getGrabbedHeader();
	if (s != null) {
	    sb.append(closeLine(s));
	}

	if (rootElementString != null) {

	    // what we need here is:
	    // XML declarotion
	    // rootElementString 
	    // mhead, if present
	    // </rootElement> -- closing tag for root element is got in getFooterAsString()

	    sb.append(closeLine(rootElementString));
	    if (header != null) {
		s = header.getString();
		if (s != null) {
		    sb.append(closeLine(s));
		}
		if (header.getHeaderStream() != null) {
		    sb.append(closeLine(header.getHeaderStream().toString()));
		}
	    }
	}
	else {
	    sb.append("<cml>\n");
	}
	return sb.toString();
    }


    /**
     * Null and empty strings are returned unchanged.
     */
    private static String closeLine(String s) {
	return (s != null && s.length() > 0 && !s.endsWith("\n")) ? s + "\n" : s;
    }


    public String getFooterAsString() {
	return (rootElement != null) ? ("</"+rootElement+">\n") : "</cml>\n";
    }


    public String getOptions() {
	//NOTE: importOptions is null if the CMLRecordReader
	//was constructed from a MolInputStream.

	return importOptions;
    }


    /**
     * Reads until the matching </MDocument>; a closing tag is an error unless isTagSingle reports
     * it, MChemicalStruct is read further, and other elements are skipped with their text added to
     * headerText. End of input just returns.
     */
    private void readMDocument(MPropertyContainer mpc,StringBuilder headerText) throws MRecordParseException,IOException {
	String tagName;

	while ((tagName = readNextTag(headerText)) != null) {
	    if (tagName.equalsIgnoreCase("MDocument") && isTagClosing() && !isTagSingle()) {
		return;
	    }
	    if (isTagClosing()) {
		if (!isTagSingle()) {
		    throw new MRecordParseException(getPosition(), "invalid XML");
		}
		else {
		    continue;
		}
	    }
	    
	    if (tagName.equalsIgnoreCase("MChemicalStruct")) {
		readMChemicalStruct(mpc, headerText);
	    }
	    else {
		skipTag(tagName, headerText);
	    }
	}

    }


    /**
     * Same loop as readMDocument one level down, passing molecule and reaction elements to
     * readMoleculeOrReaction.
     */
    private void readMChemicalStruct(MPropertyContainer mpc,StringBuilder headerText) throws MRecordParseException,IOException {
	String tagName;

	while ((tagName = readNextTag(headerText)) != null) {
	    if (tagName.equalsIgnoreCase("MChemicalStruct") && isTagClosing() && !isTagSingle()) {
		return;
	    }
	    if (isTagClosing()) {
		if (!isTagSingle()) {
		    throw new MRecordParseException(getPosition(), "invalid XML");
		}
		else {
		    continue;
		}
	    }

	    if (tagName.equalsIgnoreCase("molecule") ||
		    tagName.equalsIgnoreCase("reaction")) {
		readMoleculeOrReaction(tagName, mpc, headerText);
	    }
	    else {
		skipTag(tagName, headerText);
	    }

   	}

    }


    /**
     * size holds the headerText length before each tag, so a propertyList's opening tag, already
     * appended when it was read, can be cut off before its content goes into mpc.
     */
    private void readMoleculeOrReaction(String moleculeOrReaction, MPropertyContainer mpc, StringBuilder headerText)
	    throws MRecordParseException,IOException {
	String tagName;

        // The beginning of the tag is already read and appended to headerText:
        // <molecule title="">
        int size = headerText.length();
	while ((tagName = readNextTag(headerText)) != null) {
	    if (tagName.equalsIgnoreCase(moleculeOrReaction) && isTagClosing() && !isTagSingle()) {
		return;
	    }
	    if (isTagClosing()) {
		if (!isTagSingle()) {
		    throw new MRecordParseException(getPosition(), "invalid XML");
		}
	    }
	    else if (tagName.equalsIgnoreCase("propertyList") && !isTagSingle()) {
                // property lists are read into mpc, not kept in the record text
                headerText.setLength(size);
		readPropertyList(mpc);
	    }
	    else {
		skipTag(tagName, headerText);
	    }

	    size = headerText.length();
	}
    }

    /**
     * beginning tag is already processed
     * read/skip to end of this tag
     */
    protected void readPropertyList(MPropertyContainer mpc) throws MRecordParseException,IOException {
	String tagName;

  	while ((tagName = readNextTag(null)) != null) {
	    if (tagName.equalsIgnoreCase("property")) {
		if (!isTagClosing()) {
		    readProperty(tagName, mpc);
		}
		continue;
	    }
	    if (tagName.equalsIgnoreCase("propertyList") && isTagClosing() && !isTagSingle()) {
		return;
	    }
	    if (!isTagClosing()) {
		skipTag(tagName, null);
	    }
	}
    }


    /**
     * The key is dictRef, else title; without either, values are read but not stored.
     * propertyTagCount ends the loop at the matching </property>, while scalarTagCount counts open
     * scalar and array tags together, so a value nested inside another is not stored.
     */
    private void readProperty(String tagName, MPropertyContainer mpc)  throws MRecordParseException,IOException {
	String propKey = getTagProperty("dictRef");
	if (propKey == null) {
	    propKey = getTagProperty("title");
	}

	int propertyTagCount = 1;
	int scalarTagCount = 0;

  	while ((tagName = readNextTag(null)) != null) {
  	    if (tagName.equalsIgnoreCase("property")) {
		if (isTagClosing()) {
		    propertyTagCount--;
		    if (propertyTagCount == 0) {
			return;
		    }
		}
		else {
		    propertyTagCount++;
		}
		continue;
	    }
  	    if (tagName.equalsIgnoreCase("scalar")) {
		if (isTagClosing()) {
		    scalarTagCount--;
		}
		else {
		    scalarTagCount++;
		    if (scalarTagCount == 1) {
			String value = readData(null);
			String dataType = getTagProperty("dataType");
			if (propKey != null) {
			    mpc.set(propKey, stringToScalar(dataType, value));
			}
		    }
		}
		continue;
	    }
  	    if (tagName.equalsIgnoreCase("array")) {
		if (isTagClosing()) {
		    scalarTagCount--;
		}
		else {
		    scalarTagCount++;
		    if (scalarTagCount == 1) { // do something only inside first array
			String dataType = getTagProperty("dataType");
			String str = getTagProperty("delimiter");
			// Without a delimiter attribute chunks are joined with a space, e.g. '1 2' and '3'
			// give '1 2 3'; size is -1 when the attribute is missing.
			char delimiter = (str == null || str.length() == 0) ? ' ' : str.charAt(0);
			Integer sizeInteger = getTagPropertyAsInteger("size");
			int size = sizeInteger != null ? sizeInteger.intValue() : -1;

			StringBuffer sb = new StringBuffer();
			String data;
			// readData is called until it returns an empty string, each chunk being part of the
			// array text.
			while ((data = readData(null)).length() != 0) {
			    if (sb.length() != 0) {
				sb.append(delimiter);
			    }
			    sb.append(data);
			}

			if (propKey != null) {
			    mpc.set(propKey, stringToArray(dataType, sb.toString(), size,
				str != null ? str.charAt(0) : -1));
			}
		    }
		}
		continue;
	    }

	}
    }




    //======================================================================
    // MRECORDREADER'S ABSTRACT METHOD IMPLEMENTATIONS
    //======================================================================


    public void close() {
	if (inputStream != null) {
	    // If closing fails the exception is not passed on and the reference is dropped, after
	    // which readLine returns null.
	    try {
		inputStream.close();
	    }
	    catch (IOException ioe) {
		inputStream = null;
	    }
	}
    }


    public MRecordReader getEncapsulatedReader() {
	return null;
    }


    public MolInputStream getMolInputStream() {
	return (MolInputStream)inputStream;
    }


    public boolean isSeekable() {
	return inputStream.isSeekable();
    }


    /**
     * Reports the position of the current tag, which is what the record positions are made of.
     */
    public long getFilePointer() {
	return getCurrentTagFilePos();
    }


    public int getLineCount() {
	return inputStream.getLineCount();
    }


    /**
     * Restoring the counter matters: with recordCount 0 the next nextRecord again treats a
     * non-structure tag as the root, and getPosition numbers errors from it.
     */
    public void seek(long ptr, int lineCount, int recordCount) throws IOException {
	inputStream.seek(ptr, lineCount);
	this.recordCount = recordCount;
    }


    /**
     * Set by the last record read or skipped: true after a propertyList, false after an MDocument.
     */
    public boolean isPropertyRecord() {
	return propertyRecord;
    }

    public int getRecordCount() {
	return recordCount;
    }


    /**
     * Record numbers are one-based: after two records, errors report record 3.
     */
    private Position getPosition() {
        // position is the current record and the line number.
        return new Position(recordCount+1, inputStream.getLineCount());
    }


    /**
     * 'xsd:double' becomes 'double'. ENTITY values must read 'MProp:type:value': for
     * 'MProp:abc:xyz' the colon is searched from index 6, found at 9, giving type 'abc' and value
     * 'xyz' for createScalar. Other types go to createScalarXSD, and factory format errors are
     * rethrown with the current position.
     */
    protected MProp stringToScalar(String dataType, String data) throws MRecordParseException {
        // without a data type the value is kept as a string
        if (dataType == null) {
            return new MStringProp(data);
        }

        if (dataType.startsWith("xsd:")) {
            dataType = dataType.substring(4);
        }

        if (dataType.equals("ENTITY")) {
            if (data.startsWith("MProp:")) {
                int ix = data.indexOf(':', 6);
                if (ix >= 0) {
                    try {
                        return MPropFactory.createScalar(data.substring(6, ix), data.substring(ix+1));
                    }
                    catch (MolFormatException ex) {
                        throw new MRecordParseException(getPosition(), ex);
                    }
                }
                else {
            	    throw new MRecordParseException(getPosition(),
                    	    "Cannot read ENTITY type property, \"MProp:\" is not followed by type name");
                }
            }
            else {
        	throw new MRecordParseException(getPosition(),
                	"Cannot read ENTITY type property, value does not start with \"MProp:\"");
            }
        }

        try {
            return MPropFactory.createScalarXSD(dataType, data);
        }
        catch (MolFormatException ex) {
            throw new MRecordParseException(getPosition(), ex);
        }
    }


    /**
     * Strips the xsd: prefix and passes size and delimiter code on to the factory; format errors
     * become parse exceptions with the current position.
     */
    protected MProp stringToArray(String dataType, String data, int size, int delimiter) throws MRecordParseException {
        if (dataType.startsWith("xsd:")) {
            dataType = dataType.substring(4);
        }
        try {
            return MPropFactory.createArrayXSD(dataType, data, size, delimiter);
        }
        catch (MolFormatException ex) {
            throw new MRecordParseException(getPosition(), ex);
        }
    }


    /**
     * Only lines matching PATTERN change: each listed decimal character reference becomes a
     * backslash, 'u' and four hex digits of the same code point, e.g. 32 becomes 0020.
     */
    protected String readLine() throws IOException {
	String s;
	if (inputStream != null) {
	    s = super.readLine();
	    if (s != null) {
		if (PATTERN.matcher(s).matches()) {
		    s = s.replaceAll("&#32;",  "\\\\u0020")
		         .replaceAll("&#46;",  "\\\\u002e")
		         .replaceAll("&#48;",  "\\\\u0030");
		}
	    }
	}
	else {
	    s = null;
	}
	return s;
    }


    /**
     * Returns the line numbers collected for the current record,
     * preceded by 0, clears them and counts the record.
     */
    protected int[] endRecord() {
        int index = 0;
        int ma [] = null;
                
        index = lineNumberMap.size();
        // Two collected counts 12 and 40 give {0, 12, 40}; with none the result is {0}.
        ma = new int[index+1];
        ma[0] = 0;
        for(int i=0;i<index;i++){
            ma[i+1]=lineNumberMap.get(i);
        }

        lineNumberMap.clear();
        recordCount++;
        return ma;
    }


    /**
     * Scans from the current position and returns start and end positions in pairs, adding each
     * start line count to lineCountLookup when given. Without a structure root the reader seeks
     * past a captured header when the stream allows, then reads on to the first structure tag.
     * Elements are skipped one by one until a closing tag or end of input; only those named like
     * the record tag are recorded. Skip errors are printed and the scan goes on; I/O errors end it
     * with what was found.
     */
    public LongVector detectRecordPositions(IntVector lineCountLookup) throws MolFormatException {
        LongVector record = new LongVector();
	try {
	    String tagName;
	    String rootTag;
            // if rootElement is a structure tag, detect records only from 'rootElement's,
            // otherwise detect records from the first structure tag found
            if (isChemicalStructureTag(rootElement)) {
		rootTag = rootElement;
            }
	    else {
		// detect innermost tag
		// fast forward past the header
		if (header != null && isSeekable()) {
		    seek(header.getEndPosition(), header.getEndLineCount(), 0);
		}
		String t = null;
		while (!isChemicalStructureTag(t)) {
		    t = readNextTag(null);
		}
		rootTag = t;
	    }

	    // get first root tag
	    tagName = rootTag;
            
            long lastTagEndPosition = -1;
  	    while (tagName != null && !isTagClosing()) {
                long tempRPos = getCurrentTagFilePos();
                int tempLineCount = getLineCount();
		try {
		    skipTag(tagName, null);
		}
                catch(MolFormatException mfe) {
                    mfe.printStackTrace();
                }
                long tempEndLcount = getLineCount();
                // An element from 100 whose end tag ends at 180 is stored as (100, 180), or (100,
                // 181) when the next tag is on the same line; comparing with the last stored start
                // keeps one element from being added twice.
                long tempEndPos = getCurrentTagFilePos() - 1; /* the last character of the end tag */
                boolean isRecordRoot = false;
                if (tagName.equals(rootTag)) {
                    if (record.size() == 0 || record.get(record.size()-2) != tempRPos) {
                        isRecordRoot = true;
                    }
                }
                
		tagName = readNextTag(null);
                
                if (isRecordRoot) {
                    if ((tempEndLcount == getLineCount())) {
                        ++tempEndPos;
                    }
                    record.add(tempRPos);
                    record.add(tempEndPos);
                    if(lineCountLookup != null){
                        lineCountLookup.add(tempLineCount);
                    }
                }

	    }
    	} catch (IOException ioe) {
	    ioe.printStackTrace();
	}
	return record;
    }


    public String getXmlDeclarationHeader() {
	return getGrabbedHeader();
    }


    public String getRootElement() {
	return rootElement;
    }


    /**
     * Returns the header's properties only when there are some; otherwise, or without a header,
     * null.
     */
    public MPropertyContainer getMarvinProperties() {
	if (header != null) {
	    MPropertyContainer pc = header.getPropertyContainer();
	    if (pc != null && pc.size() > 0) {
		return pc;
	    }
	}
	return null;
    }

}
