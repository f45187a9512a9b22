package beldetia.marvin.io;

import beldetia.struc.MPropertyContainer;

/**
 * One record of a molecule file: the text of one molecule or reaction, its properties, and where
 * it was found in the input (byte positions and line numbers).
 */
public class MRecord {

    /** File pointer at the start of the record. */
    protected long fileStartPosition;
    /** File pointer after the record. */
    protected long fileEndPosition;
    /** The properties (data fields) of the record, or null. */
    protected MPropertyContainer properties;

    private int startLineCount;
    private String string;
    private int[] lineNumberMap;
    private byte[] molBytes;

    private String molString;
    private String encoding;
    private String format;
    private String inputFormat;
    private int endLineCount;
    private int headerNewLineCount;

    /**
     * @param startPosition file pointer at the start of the record
     * @param endPosition file pointer after the record
     * @param startLineCount number of lines read before the record
     * @param string the text of the record, or null if it was skipped
     * @param propertyContainer the properties of the record, or null
     * @param lineNumberMap line numbers in the file of the record's lines, or null
     */
    public MRecord(long startPosition, long endPosition, int startLineCount, String string,
            MPropertyContainer propertyContainer, int[] lineNumberMap) {
        this.fileStartPosition = startPosition;
        this.fileEndPosition = endPosition;
        this.startLineCount = startLineCount;
        this.string = string;
        this.properties = propertyContainer;
        this.lineNumberMap = lineNumberMap;
        this.endLineCount = startLineCount;
    }

    /**
     * Creates an empty record; sub classes reading binary records set the fields themselves.
     */
    protected MRecord() {
    }

    public long getStartPosition() {
        return fileStartPosition;
    }

    public long getEndPosition() {
        return fileEndPosition;
    }

    public int getStartLineCount() {
        return startLineCount;
    }

    public int getEndLineCount() {
        return endLineCount;
    }

    public void setEndLineCount(int n) {
        endLineCount = n;
    }

    /** Returns the text of the record as read. */
    public String getString() {
        return string;
    }

    /** Returns the text to parse: the record with the file header and footer, if any. */
    public String getMolString() {
        return molString != null ? molString : string;
    }

    public void setMolString(String s) {
        molString = s;
    }

    public MPropertyContainer getPropertyContainer() {
        return properties;
    }

    /**
     * Sets the content of a binary record. The string of the record is the same bytes read as
     * ISO-8859-1 characters.
     */
    protected void setMolBytes(byte[] b) {
        molBytes = b;
        string = b != null ? new String(b, java.nio.charset.StandardCharsets.ISO_8859_1) : null;
    }

    /** Returns the content of a binary record, or null for a text record. */
    public byte[] getMolBytes() {
        return molBytes;
    }

    public int[] getLineNumberMap() {
        return lineNumberMap;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String enc) {
        encoding = enc;
    }

    /** Returns the format (with options) the record is imported in. */
    public String getFormat() {
        return format;
    }

    public void setFormat(String f) {
        format = f;
    }

    /** Returns the recognized format chain, e.g. "gzip:sdf". */
    public String getInputFormat() {
        return inputFormat;
    }

    public void setInputFormat(String f) {
        inputFormat = f;
    }

    public int getHeaderNewLineCount() {
        return headerNewLineCount;
    }

    public void setHeaderNewLineCount(int n) {
        headerNewLineCount = n;
    }

    public String toString() {
        return "MRecord[" + fileStartPosition + "-" + fileEndPosition + ", line " + startLineCount + "]";
    }
}
