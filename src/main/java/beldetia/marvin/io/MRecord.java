package beldetia.marvin.io;

import beldetia.struc.MPropertyContainer;

/**
 * One record of a molecule file: the text of one molecule or reaction, its properties, and where
 * it was found in the input (byte positions and line numbers).
 */
public class MRecord {

    private final long startPosition;
    private final long endPosition;
    private final int startLineCount;
    private final String string;
    private final MPropertyContainer propertyContainer;
    private final int[] lineNumberMap;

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
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.startLineCount = startLineCount;
        this.string = string;
        this.propertyContainer = propertyContainer;
        this.lineNumberMap = lineNumberMap;
        this.endLineCount = startLineCount;
    }

    public long getStartPosition() {
        return startPosition;
    }

    public long getEndPosition() {
        return endPosition;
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
        return propertyContainer;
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
        return "MRecord[" + startPosition + "-" + endPosition + ", line " + startLineCount + "]";
    }
}
