package beldetia.marvin.io.formats;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.PositionedInputStream;
import beldetia.marvin.util.text.EncodingUtil;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * XML tag reading and parsing.
 */
public abstract class XmlImport {
    protected PositionedInputStream inputStream;
    private boolean tagClosing;
    private boolean tagSingle;
    private boolean readingTagProperties;
    private long currentLineFilePos;
    private long currentTagFilePos;
    private long lastTokenStartPos;
    private int currentColumn;
    private int lastLessThanColumn;
    private String currentLine;
    private String grabbedHeader;
    private Properties tagProperties = new Properties();
    /** Set in scanToken when a space character other than space, tab or
        newline (e.g. the no-break space 0xa0) is found. */
    private boolean containsSpecialSpace = false;

    // characters that need to be within CDATA section
    private static final boolean[] NEEDS_CDATA;

    static {
        NEEDS_CDATA = new boolean[256];
        final String safe = "*\\/!?+-%$^=.,_#()[]{}:~|";
        for (int i = 0; i < 256; i++) {
            // Flags every code below 256 except ASCII letters, digits and the listed punctuation;
            // scanToken treats flagged characters as whitespace or one-character delimiters.
            if ((i < 'a' || i > 'z') && (i < 'A' || i > 'Z') && 
                (i < '0' || i > '9') && (safe.indexOf(i) < 0)) {
                NEEDS_CDATA[i] = true;
            }
        
        }
    }

    protected void initImport(final PositionedInputStream inputStream) 
    throws IOException {
        this.inputStream = inputStream;
        this.currentLine = null;
        this.currentLineFilePos = 0L;
        this.currentColumn = 0;
        // -1 until a '<' has been scanned.
        this.lastLessThanColumn = -1;
        this.lastTokenStartPos = 0L;
        String line;
        do {
            currentLine = line = readLine();
            if (line == null) {
                // EOF
                break;
            }
            // Blank lines before the declaration are skipped; the check ignores case and
            // surrounding spaces.
            line = line.trim().toLowerCase();
        } while (line.length() == 0);
        if (!line.startsWith("<?xml ")) {
            // The line is put back so the first nextToken reads it again as content.
            putBackLine();
            // XML declaration is missing
            this.currentLine = null;
            this.grabbedHeader = null;
        } else {
            final StringBuilder strBuffer = new StringBuilder();

            // reads the XML declaration of the stream to catch the encoding
        mainLoop:
            while ((line = nextToken(strBuffer)) != null) {
                if (line.equalsIgnoreCase("encoding=")) {
                    final int length = strBuffer.length();
                    // The declared encoding is used only if the input stream
                    // has no encoding yet; the header gets the one in use.
                    if ((line = nextToken(strBuffer)) == null) {
                        break mainLoop;
                    }
                    // Drops the quoted value nextToken just appended, so the header carries the
                    // name of the encoding in use, in double quotes.
                    strBuffer.setLength(length);
                    strBuffer.append('\"');
                    if (this.inputStream.getEncoding() == null) {
                        this.inputStream.setEncoding(line); 
                    }
                    strBuffer.append(this.inputStream.getEncoding().name()); 
                    strBuffer.append('\"');
                }
                if (line.equals(">")) {
                    break mainLoop;
                }
            }
            this.grabbedHeader = strBuffer.toString();         
        }
    }

    /**
     * Returns a tag's property value. Properties are properties given in 
     * the {@code <tag prop1="value1" prop2="value2">} syntax.
     * @param tagProperty property name
     */
    public String getTagProperty(final String tagProperty) {
        String unescaped = getTagPropertyEscaped(tagProperty);
        return (unescaped != null) ? unescapeString(unescaped) : null;
    }

    /**
     * @see #getTagProperty(String)
     * @param tagProperty property name
     */
    protected String getTagPropertyEscaped(final String tagProperty) {
        // Stored names are lower-case, so the key is lowered too; the value is returned still
        // escaped.
        return this.tagProperties.getProperty(tagProperty.toLowerCase());
    }

    /**
     * @see #getTagProperty(String)
     * @param tagProperty property name
     */
    protected Integer getTagPropertyAsInteger(final String tagProperty) {
        String property = getTagPropertyEscaped(tagProperty);
        if (property != null) {
            try {
                // A leading '+' is removed before parsing, so "+12" gives 12. Unparsable text
                // gives null rather than an exception.
                if (property.startsWith("+")) {
                    property = property.substring(1);
                }
                return Integer.valueOf(property);
            } catch (NumberFormatException e) {
                return null;            
            }
        } else {                    
            return null;
        }
    }

    /**
     * @see #getTagProperty(String)
     * @param tagProperty property name
     */
    protected double[] getTagPropertyAsDoubleArray(
            final String tagProperty) throws IOException {
        String arrayString = getTagPropertyEscaped(tagProperty);
        if (arrayString != null) {
            // Whitespace-separated: "1.5 2 -3" gives {1.5, 2.0, -3.0}, an empty value a
            // zero-length array. One bad number fails the whole array.
            StringTokenizer tok =  new StringTokenizer(arrayString);
            int tokCount = tok.countTokens();
            try {
                final double[] array = new double[tokCount];
                for (int i = 0; i < tokCount; i++) {
                    array[i] = Double.valueOf(tok.nextToken());
                }
                return array;
            } catch (NumberFormatException e) {
                throw new MolFormatException("invalid number in floating point array");
            }
        }
        return null;
    }

    /**
     * @see #getTagProperty(String)
     * @param properties target container
     */
    protected void addTagProperties(final Properties properties) {
        Enumeration propertyNames = this.tagProperties.keys();
        while (propertyNames.hasMoreElements()) {
            final String key = (String) propertyNames.nextElement();
            // Values are unescaped on copy; keys already in the target are overwritten.
            properties.put(key, 
                    unescapeString(this.tagProperties.getProperty(key)));
        }
    }

    /**
     * Returns the header section of the XML import if
     * {@link #initImport} has been called before.
     */
    protected String getGrabbedHeader() {
        return grabbedHeader;
    }

    /**
     * Returns the data stream position of the last read tag.
     */
    protected long getCurrentTagFilePos() {
        return currentTagFilePos;
    }

    /**
     * Return the column number in current import line which contains
     * the start of the current tag.
     * @see #getCurrentTagFilePos()
     */
    protected int getCurrentTagColumn() {
        return lastLessThanColumn;
    }

    /**
     * True if the current tag is closing one.
     * @see #readNextTag
     */
    public boolean isTagClosing() {
        return tagClosing;
    }
    
    /**
     * True if the tag is single, like {@code <tagname/>}.
     * @see #readNextTag
     */
    public boolean isTagSingle() {
        return tagSingle;
    }

	/**
	 * Skips the tag and its contents.
	 */
    protected void skipTag(final String skippedTagName, 
            final StringBuilder completeTagString)
    throws IOException {
        final String skippedTagNameLC = skippedTagName.toLowerCase();
        String tagName;
    mainLoop:
    	while ((tagName = readNextTag(completeTagString)) != null) {
        	tagName = tagName.toLowerCase();
        	if (!isTagClosing()) {
        		skipTag(tagName, completeTagString);
        	} else if (!isTagSingle()) {
                if (tagName.equals(skippedTagNameLC)) {
                    break mainLoop;
                } else {
                    throw new MolFormatException("unexpected tag closing");
                }
        	}
        }
        // The loop ends with null only at end of stream; a matching closing tag breaks with a
        // non-null name.
        if (tagName == null) {
            throw new MolFormatException("unexpected end of file while "
                    + "skipping tag '" + skippedTagNameLC + "'");
        }
    }

    /**
     * Read to the beginning of the next XML tag that is not in a
     * special construct. Current tag properties are available as
     * properties in {@code this.tagProperties}.
     *
     * @return XML tag name, or {@code null} if the end of the stream
     * is found.
     */
    public String readNextTag(final StringBuilder strBuffer) 
    throws IOException {
        this.tagClosing = false;
        final String tagName = readTillNextTag(strBuffer, null);
        // Properties are read only for opening tags; after a closing tag those of the previous tag
        // remain.
        if (tagName != null && !tagClosing) {
            boolean tagStandardClosing = readTagProperties(tagName, strBuffer);
            // A self-closing tag ends up both closing and single; reaching end of stream while
            // reading properties marks it the same way.
            this.tagClosing = !tagStandardClosing;
            this.tagSingle = !tagStandardClosing;
        }
        return tagName;
    }

    /**
     * Read to the beginning of the next XML tag that is not in a
     * special construct (like comment). If {@code exclBuffer} is given,
     * the rest of the current line after an opening tag name is appended
     * to it. Does not set current tag properties.
     *
     * @param strBuffer optional string buffer to store read XML data
     * @param exclBuffer optional string buffer to store read raw XML data
     *
     * @return XML tag name, or {@code null} if the end of the stream
     * is found.
     * @see #getTagProperty
     * @see #nextToken
     */
    protected String readTillNextTag(final StringBuilder strBuffer, final StringBuilder exclBuffer)
    throws IOException {
        String token;
    mainLoop:
        while ((token = nextToken(strBuffer)) != null) {
            if (token.equals("<![CDATA[")) {
                readCdata(strBuffer);
            } else if (token.startsWith("<!--")) {
                String commentToken;
                while ((commentToken = nextToken(strBuffer)) != null) {
                    if (commentToken.equals("-->")) {
                        break;
                    }
                }
            } else if (token.startsWith("<!")) {
                // unknown construct; we're looking for its end:
                String skippedToken;
                while ((skippedToken = nextToken(strBuffer)) != null) {
                    if (skippedToken.equals(">")) {
                        break;
                    }
                }
            } else if (token.startsWith("</")) {
                // closing tag:
                this.tagClosing = true;
                this.tagSingle = false;
                if (!nextToken(strBuffer).equals(">")) {
                    throw new MolFormatException("\'>\' expected");
                }
                // Points at the first non-whitespace character after the '>' on this line, or at
                // the line's end when only whitespace follows.
                currentTagFilePos = currentLineFilePos+currentLine.length();
                for (int i = currentColumn; i < currentLine.length(); i++) {
                    final char ch = currentLine.charAt(i);
                    if ((ch!=' ')&&(ch!='\t')&&(ch!='\n')&&(ch!='\r')) {
                        currentTagFilePos = currentLineFilePos+i;
                        break;
                    }
                }
                return token.substring(2);
            } else if (token.startsWith("<")) {
                // opening tag:
                currentTagFilePos = lastTokenStartPos;
                // The tag position set just above is that of the '<' starting this token.
                final String tagName = token.substring(1);
                if (exclBuffer != null) {
                    // Raw rest of the line after the tag name, property text included, unparsed.
                    exclBuffer.append(currentLine.substring(currentColumn));
                }
                return tagName;
            }
        }
        return null;
    }

    /**
     * Returns the line currently being scanned.
     */
    protected String getCurrentLine(){
    	return this.currentLine;
    }

    /**
     * Reads the properties of the current tag up to its closing
     * {@code >} or {@code />}.
     *
     * @param tag tag name, used in error messages
     * @return true if the tag is closed by {@code >}, false if it is
     * closed by {@code />} or the end of the stream is found
     * @throws beldetia.formats.MolFormatException if a property is not written properly
     */
    protected boolean readTagProperties(final String tag, final StringBuilder strBuffer) 
    throws IOException {
        // While set, quotes and '=' act as delimiters in scanToken, which splits a="b" into a, =
        // and the quoted value.
        this.readingTagProperties = true;
        // Cleared first, so after this call only the current tag's properties are visible, even
        // when it has none.
        this.tagProperties.clear();
        try {
            String token;
            while ((token = nextToken(strBuffer)) != null) {
                if (token.equals(">")) {
                    return true;
                } else if (token.equals("/>")) {
                    this.readingTagProperties = false;
                    return false;
                }
                // propertyName=value
                final String propertyName = token;
                if (!nextToken(strBuffer).equals("=")) {
                    throw new MolFormatException(
                        "Bad <" + tag + " " + propertyName + "=...> syntax" + 
                        ", = missing");
                }
                token = nextToken(strBuffer);
                if (token == null) {
                    throw new MolFormatException(
                        "Bad <" + tag + " " + propertyName + "=...> syntax" + 
                        ", value missing");
                }
                // Names are stored lower-cased, so lookups are case-insensitive; a repeated name
                // keeps its last value. Values stay escaped until getTagProperty.
                this.tagProperties.put(propertyName.toLowerCase(), token);
            }
            return false;
        } finally {
            this.readingTagProperties = false;
        }
    }

    /**
     * Read up to {@code tag>}, and check if {@code tag} is equal to
     * the argument. For further details, see {@link #readKet}.
     *
     * @throws  beldetia.formats.MolFormatException: bad closing or end of file
     */
    protected void readClosing(final String tag, final StringBuilder strBuffer) 
    throws IOException {
        String token;
        if ((token = nextToken(strBuffer)) == null) {
            throw new MolFormatException("Premature end of file");
        } else if (!token.startsWith("</")) {
            throw new MolFormatException("Closing tag expected for <" + tag + ">, not " + token);
        }
        // readKet consumes the '>' before the name is compared, so it is used up even on a
        // mismatch. The comparison is case-sensitive, unlike skipTag.
        readKet(tag, strBuffer);
        if (token.equals("</" + tag)) {
            // Stream position just after the '>'.
            currentTagFilePos = currentLineFilePos + currentColumn;
            return;
        }
        throw new MolFormatException("Bad <" + tag + "> closing " + token + ">");
    }

    /**
     * Read up to {@code >}. The argument should be the current tag
     * minus initial angle-brace, just for error-handling.
     *
     * @throws beldetia.formats.MolFormatException
     */
    protected void readKet(final String tag, final StringBuilder strBuffer) 
    throws IOException {
        String token;
        if ((token = nextToken(strBuffer)) == null) {
            throw new MolFormatException("Premature end of file");
        } else if (!token.equals(">")) {
            throw new MolFormatException("Bad <" + tag + "> closing");
        }
    }

    /**
     * Result: textual value of the tag, until the next tag (e.g. {@code
     * "<tag>Contents</tag>"}).
     *
     * @return the unescaped text, or an empty string if a tag follows
     */
    protected String readData(final StringBuilder strBuffer) throws IOException {
        // check for tags:
        if ((currentColumn < currentLine.length()) && 
            (currentLine.charAt(currentColumn) == '<')) {
            // Fewer than nine characters left cannot hold "<![CDATA[", so the '<' opens a tag;
            // nothing is consumed and "" is returned.
            if ((currentLine.length() < (currentColumn + 9)) ||
                !currentLine.substring(currentColumn, currentColumn + 9).equals("<![CDATA[")) {
                // no data because tag is next:
                return "";
            }
        }
        // Only one token is read, so unquoted text ends at its first whitespace or delimiter.
        String token = nextToken(strBuffer);
        if (token.equals("<![CDATA[")) {
            token = readCdata(strBuffer);
        }
        return EncodingUtil.unescape(token);
    }

    /**
     * Returns the next non-empty token. A quoted value is returned
     * as one token without its quotes.
     *
     * @return the token, or {@code null} at the end of the stream
     * @throws java.io.IOException  on read error
     */
    protected String nextToken(final StringBuilder strBuffer) 
    throws IOException {
    mainLoop:
        while (true) {
            final String tok = nextTokenPart(false, strBuffer);
            if (tok == null) {
                return null;
            } else if (tok.equals("\"")) {
                // value up to the closing doublequote:
                final StringBuilder valueBuffer = new StringBuilder();
                String tokValue;
                // Quoted mode keeps whitespace and delimiters; only the matching quote ends the
                // value, so a single quote inside double quotes is appended like any text. An
                // empty pair gives "", and end of stream returns what was collected so far.
                while (((tokValue = nextTokenPart(true, strBuffer)) != null) &&
                        !tokValue.equals("\"")) {
                    valueBuffer.append(tokValue);
                }
                return (valueBuffer.toString());
            } else if (tok.equals("'")) {
                // value up to the closing singlequote:
                final StringBuilder valueBuffer = new StringBuilder();
                String tokValue;
                while (((tokValue = nextTokenPart(true, strBuffer)) != null) &&
                        !tokValue.equals("'")) {
                    valueBuffer.append(tokValue);
                }
                return (valueBuffer.toString());
            } else if (tok.length() != 0) {
                // empty tokens are skipped
                return tok.toString();
            }
        }
    }

    /**
     * Returns next token from current line, reading a new line if the
     * current one is used up. Usually it is the next whitespace-delimited
     * part of the line, or an XML specific token, like quote.
     */
    private String nextTokenPart(final boolean quoted, final StringBuilder strBuffer) 
    throws IOException {
        int lastColumn;
        if ((currentLine == null) || (currentColumn >= currentLine.length())) {
            currentColumn = 0;
            // Captured before readLine so currentLineFilePos is the stream position of the new
            // line's first character, the base for all token positions.
            currentLineFilePos = inputStream.getFilePointer();
            if ((currentLine = readLine()) == null) {
                return null;
            }
            // The appended newline guarantees every line ends in a delimiter, so the last token of
            // a line is terminated and strBuffer keeps the line breaks.
            currentLine += "\n";
        }
        lastColumn = currentColumn;
        final String tok = scanToken(quoted);
        if (strBuffer != null) {
            // The raw text this call consumed, delimiters included, goes to strBuffer; if a
            // special space was met, 0xa0 bytes in it become newlines.
            String line = currentLine.substring(lastColumn, currentColumn);
            if (this.containsSpecialSpace) {
                final byte[] line0 = new byte[line.length()];
                final byte[] byteArr = line.getBytes();
                for (int i = 0; i < byteArr.length; i++) {
                    if (byteArr[i] == (byte) 160) { // 0xa0 "NO-BREAK SPACE"
                        byteArr[i] = (byte) '\n';
                    }
                }
                line = new String(byteArr);
                this.containsSpecialSpace = false;
            }
            strBuffer.append(line);
        }
        return tok;
    }

    private String scanToken(final boolean quoted)
    throws IOException {
        char ch;
        StringBuilder tokBuf = new StringBuilder();

    mainLoop:
        while (currentColumn < currentLine.length()) {
            ch = currentLine.charAt(currentColumn++);
            if (quoted) {
                // parsing parameter (between quotes):
                if (ch == '\"') {
                    if (tokBuf.length() == 0) {
                        // The column is already past ch, hence the -1: the position is that of the
                        // quote character itself.
                        lastTokenStartPos = currentLineFilePos + currentColumn - 1;
                        return "\"";
                    } else {
                        currentColumn--;
                        return tokBuf.toString();
                    }
                } else if (ch == '\'') {
                    if (tokBuf.length() == 0) {
                        lastTokenStartPos = currentLineFilePos + currentColumn - 1;
                        return "'";
                    } else {
                        currentColumn--;
                        return tokBuf.toString();
                    }
                } else {
                    if (tokBuf.length() == 0) {
                        // next token:
                        lastTokenStartPos = currentLineFilePos + currentColumn - 1;
                    }
                    // Same entity rule as outside quotes: the text up to the next ';' is copied
                    // verbatim.
                    if (ch == '&') {
                        final int semicolumnPos = currentLine.indexOf(';', currentColumn);
                        if (semicolumnPos >= currentColumn) {
                            tokBuf.append(currentLine.substring(currentColumn - 1, 
                                        semicolumnPos + 1));
                            currentColumn = semicolumnPos + 1;
                        } else {
                            tokBuf.append(ch);
                        }
                    } else {
                        tokBuf.append(ch);
                    }
                }
            } else {
                // An ampersand pulls in everything up to the next ';' on the same line, spaces
                // included, so "&lt;" stays one token; without a later ';' only the '&' is kept.
                if (ch == '&') {
                    final int semicolumnPos = currentLine.indexOf(';', currentColumn);
                    if (semicolumnPos >= currentColumn) {
                        tokBuf.append(currentLine.substring(currentColumn - 1, 
                                    semicolumnPos + 1));
                        currentColumn = semicolumnPos + 1;
                    } else {
                        tokBuf.append(ch);
                    }
                } else if (ch == '<') {
                    // Is this <![CDATA[ ?
                    final String line = currentLine;
                    final int idx = currentColumn;
                    lastLessThanColumn = idx - 1;
                    // The '<' is already consumed, so idx points at '!'; the length test keeps
                    // idx+7 inside the line, and adding 8 leaves the column just past the
                    // nine-character marker.
                    if ((line.length() > (idx + 7)) &&
                        (line.charAt(idx + 0) == '!') &&
                        (line.charAt(idx + 1) == '[') &&
                        (line.charAt(idx + 2) == 'C') &&
                        (line.charAt(idx + 3) == 'D') &&
                        (line.charAt(idx + 4) == 'A') &&
                        (line.charAt(idx + 5) == 'T') &&
                        (line.charAt(idx + 6) == 'A') &&
                        (line.charAt(idx + 7) == '[')) {
                        // <![CDATA[
                        currentColumn += 8;

                        return "<![CDATA[";
                    }
                    // A '<' starts a token only when nothing is buffered; otherwise it is pushed
                    // back, so "ab<c" yields "ab" and then "<c".
                    if (tokBuf.length() == 0) {
                        lastTokenStartPos = currentLineFilePos + currentColumn - 1;
                        tokBuf.append(ch);
                    } else {
                        currentColumn--;
                        return tokBuf.toString();
                    }
                } else if ((ch == '>') && tokBuf.toString().endsWith("--")) {
                    // end of comment
                    if (tokBuf.length() == 2) {
                        // token is just "-->":
                       tokBuf.append(ch);
                       return tokBuf.toString();
                    } else {
                        // The consumed '>' and both dashes are pushed back so the next call
                        // returns "-->" on its own; for "x-->" this call yields "x" and the next
                        // yields "-->".
                        currentColumn -= 3;
                        return tokBuf.toString().substring(0, tokBuf.length() - 2);
                    }
                } else if ((ch == '>') && (tokBuf.length() == 1) && (tokBuf.charAt(0) == '/')) {
                    // "/>" token
                    tokBuf.append(ch);
                    return tokBuf.toString();
                } else if (NEEDS_CDATA[ch] && (quoted || readingTagProperties
                            || ((ch != '\"') && (ch != '\'')))
                            || ((ch == '=') && readingTagProperties)) {
                    if (Character.isWhitespace(ch) || Character.isSpaceChar(ch)) {
                        // \n, \r, spaces and space-like characters
                        if ((" \t\n".indexOf(ch) < 0)) {
                            containsSpecialSpace = true;
                        }
                        if (tokBuf.length() != 0) {
                            return tokBuf.toString();
                        }
                    } else { // delimiter character
                        if (tokBuf.length() == 0) {
                            lastTokenStartPos = currentLineFilePos + currentColumn - 1;
                            return String.valueOf(ch);
                        } else {
                            currentColumn--;
                            // a '/' just before '>' belongs to the "/>" token:
                            if ((ch == '>') && (tokBuf.charAt(tokBuf.length() - 1) == '/')) {
                                tokBuf.deleteCharAt(tokBuf.length() - 1);
                                // Backing up over the '/' as well as the '>' makes the next call
                                // start at '/' and return "/>" whole, so "a/>" yields "a" then
                                // "/>"; readTagProperties relies on seeing "/>" as one token.
                                currentColumn--;
                            }
                            return tokBuf.toString();
                        }
                    }
                } else {
                    if (tokBuf.length() == 0) {
                        lastTokenStartPos = currentLineFilePos + currentColumn - 1;
                    }
                    tokBuf.append(ch);
                }
            }
        } // leave scanning at the end of current line => next nextToken call will read next line

        return tokBuf.toString();
    }

    private static final Properties xmlEscapedChars = new Properties();

    static { // >,<,&triplets
        xmlEscapedChars.put("&gt;", ">");
        xmlEscapedChars.put("&lt;", "<");
        xmlEscapedChars.put("&amp;", "&");
    }

    /**
     * Replaces the XML-escaped character triplets and numeric character
     * references with their equivalents.
     *
     * @param str string with XML notations (e.g. "&lt;" and "&#32;")
     *  that must be unescaped
     * @see #xmlEscapedChars
     */
    protected static String unescapeString(final String str) {
        // nothing to unescape
        if (str.indexOf('&') < 0) {
            return str;
        }
        final StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < str.length(); i++) {
            final char ch = str.charAt(i);
            if (ch == '&') {
                final int semicolPos = str.indexOf(';', i + 1);
                if (semicolPos >= 0) {
                    // semicolPos is at least i+1 here, so i+1 is a valid index.
                    if (str.charAt(i + 1) != '#') {
                        // escaped entity or string
                        final String entity = str.substring(i, semicolPos + 1);
                        final String repl = xmlEscapedChars.getProperty(entity);
                        if (repl != null) {
                            buffer.append(repl);
                            // repl is one character, so this moves i to the ';' and the loop's i++
                            // resumes after it: for "&amp;x", i goes from 0 to 4, then 5 reads
                            // 'x'.
                            i += (entity.length() - repl.length());
                        } else {
                            // Unknown named entities such as "&quot;" pass through unchanged, one
                            // character at a time.
                            buffer.append(ch);
                        }
                    } else {
                        // &#number;
                        try {
                            // Decimal only: "&#32;" becomes a space, while "&#x20;" fails to parse
                            // and stays literal.
                            buffer.append((char) Integer.parseInt(
                                        str.substring(i + 2, semicolPos)));
                            i = semicolPos;
                        } catch (NumberFormatException e) {
                            // not a number: the construct is kept unmodified
                            buffer.append(ch);
                        }
                    }
                } else {
                    buffer.append(ch);
                }
            } else {
                buffer.append(ch);
            }
        }
        return buffer.toString();
    }

    protected String readLine() throws IOException {
        return inputStream.readLine();
    }

    /**
     * Put back the last line for further reading.
     */
    protected void putBackLine() throws IOException {
        putBackLine(0);
    }

     /**
     * Put the last {@code lineCount} lines for further reading.
     */
    protected void putBackLine(final int lineCount) throws IOException {
        if (inputStream != null) {
            inputStream.putBackLine(lineCount);
            // Moving the column to the line end makes the next token read fetch a fresh line
            // instead of the rest of this one.
            currentColumn = currentLine.length();
        } else {
            throw new IOException("cannot put line back into closed input stream");
        }
    }

    private String readCdata(final StringBuilder strBuffer) throws IOException {
        // The column is just after "<![CDATA["; the marker itself was already added to strBuffer
        // by nextTokenPart.
        int strBufferStartPos = currentColumn;
        final StringBuffer CDATABuffer = new StringBuffer();
    readCdataLoop:
        do {
            final int lineLen = currentLine.length();
            // CDATA may span lines; each line read here gets its newline back, so the result keeps
            // the line breaks.
            int cdataInd = currentLine.indexOf("]]>", currentColumn);
            if (cdataInd >= 0) {
                CDATABuffer.append(currentLine.substring(currentColumn, cdataInd));
                // After this "]]>", each directly following "]]&gt;" adds a literal "]]>" to the
                // value, and a "<![CDATA[" right after it continues the same result.
                currentColumn = cdataInd + 3;
                // allows "]]&gt;"-like escapes inside CDATA:
                while ((lineLen >= (currentColumn + 6)) &&
                        currentLine.substring(currentColumn, currentColumn + 6).equals("]]&gt;")) {
                    currentColumn += 6;
                    CDATABuffer.append("]]>");
                    if ((lineLen >= (currentColumn + 9)) &&
                        currentLine.substring(currentColumn, currentColumn + 9).equals("<![CDATA[")) {
                        // a new CDATA section follows directly: read it too
                        currentColumn += 9;
                        continue readCdataLoop;
                    }
                }
                if (strBuffer != null) {
                    strBuffer.append(currentLine.
                            substring(strBufferStartPos, currentColumn));
                }
                break;
            } else { // ]]> not in the current line
                CDATABuffer.append(currentLine.substring(currentColumn));
                if (strBuffer != null) {
                    strBuffer.append(currentLine.substring(strBufferStartPos));
                    // Later lines are copied to strBuffer from their start.
                    strBufferStartPos = 0;
                }
                currentLine = readLine();
                if (currentLine == null) {
                    // At end of stream the text collected so far is returned.
                    break;
                }
                currentLine += "\n";
                currentColumn = 0;
            }

        } while (true);

        return CDATABuffer.toString();
    }

}
