package beldetia.marvin.io.formats.cdxml;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;
import beldetia.struc.MPropertyContainer;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads CDXML files. Each &lt;CDXML&gt; document is a record, from its start tag to its end tag;
 * what stands outside them (the XML declaration, the DOCTYPE) is not part of a record. The records
 * are parsed by {@link CDXMLImport}.
 */
public class CDXMLRecordReader extends AbstractMRecordReader {

    private static final String START_TAG = "<cdxml";
    private static final String END_TAG = "</cdxml>";

    public CDXMLRecordReader(InputStream is, String format) throws IOException {
        super(is, format);
    }

    public MRecord nextRecord() throws MRecordParseException, IOException {
        return read(false);
    }

    public MRecord skipRecord() throws MRecordParseException, IOException {
        return read(true);
    }

    private MRecord read(boolean skip) throws MRecordParseException, IOException {
        long start;
        int startLine;
        String line;
        int n;
        // find the start tag
        do {
            start = getFilePointer();
            startLine = getLineCount();
            line = readLine();
            if (line == null) {
                return null;
            }
            n = indexOfStartTag(line);
        } while (n < 0);
        StringBuffer sb = skip ? null : new StringBuffer();
        line = line.substring(n);
        int cut = n;
        while (true) {
            int end = indexOfEnd(line);
            if (end >= 0) {
                appendLine(sb, line.substring(0, end));
                if (end < line.length() && line.substring(end).trim().length() != 0) {
                    // the rest of the line is read again for the next record
                    getMolInputStream().putBackLine(cut + end);
                }
                break;
            }
            appendLine(sb, line);
            line = readLine();
            cut = 0;
            if (line == null) {
                throw new MRecordParseException(getPosition(), "Missing </CDXML> tag");
            }
        }
        int[] map = endRecord(skip);
        return new MRecord(start, getFilePointer(), startLine, skip ? null : sb.toString(),
                skip ? null : new MPropertyContainer(), map);
    }

    /**
     * Returns where the start tag of a document begins in the line, or -1.
     */
    private static int indexOfStartTag(String line) {
        String l = line.toLowerCase();
        int n = l.indexOf(START_TAG);
        while (n >= 0) {
            int k = n + START_TAG.length();
            if (k == l.length() || " \t\r\n>/".indexOf(l.charAt(k)) >= 0) {
                return n;
            }
            n = l.indexOf(START_TAG, k);
        }
        return -1;
    }

    /**
     * Returns the index after the end of the document in a line that starts in it, or -1. The
     * document ends with the end tag, or with the start tag itself if it is empty
     * ("&lt;CDXML ... /&gt;").
     */
    private static int indexOfEnd(String line) {
        String l = line.toLowerCase();
        int n = l.indexOf(END_TAG);
        if (n >= 0) {
            return n + END_TAG.length();
        }
        if (l.startsWith(START_TAG)) {
            int gt = l.indexOf('>');
            if (gt > 0 && l.charAt(gt - 1) == '/') {
                return gt + 1;
            }
        }
        return -1;
    }
}
