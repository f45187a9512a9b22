package beldetia.marvin.io.formats.xyz;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;
import beldetia.struc.MPropertyContainer;

import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

/**
 * Splits an XYZ file into records: the atom count line, the comment line and one line for each
 * atom. Blank lines between the records are skipped.
 */
public class XYZRecordReader extends AbstractMRecordReader {

    public XYZRecordReader(InputStream is, String format) throws IOException {
        super(is, format);
    }

    public MRecord nextRecord() throws MRecordParseException, IOException {
        return readRecord(false);
    }

    public MRecord skipRecord() throws MRecordParseException, IOException {
        return readRecord(true);
    }

    private MRecord readRecord(boolean skip) throws MRecordParseException, IOException {
        StringBuffer sb = skip ? null : new StringBuffer();
        String line;
        long start;
        int startLine;
        do {
            start = getFilePointer();
            startLine = getLineCount();
            line = readLine();
            if (line == null) {
                return null;
            }
        } while (line.trim().length() == 0);

        int n;
        try {
            n = Integer.parseInt(new StringTokenizer(line).nextToken());
        } catch (NumberFormatException ex) {
            throw new MRecordParseException(getPosition(), "number of atoms expected");
        }
        if (n < 0) {
            throw new MRecordParseException(getPosition(), "number of atoms expected");
        }
        appendLine(sb, line);
        line = readLine();
        if (line == null) {
            throw new MRecordParseException(getPosition(), "comment line expected");
        }
        appendLine(sb, line);
        for (int i = 0; i < n; ++i) {
            line = readLine();
            if (line == null) {
                throw new MRecordParseException(getPosition(), "atom line expected");
            }
            appendLine(sb, line);
        }
        return endMolecule(sb != null ? sb.toString() : null,
                           skip ? null : new MPropertyContainer(), start, startLine);
    }

    /**
     * Finishes a record.
     * @param text the text of the record, or null if it was skipped
     * @param props the properties of the record, or null
     * @param start the file pointer at the start of the record
     * @param startLine the line count at the start of the record
     */
    protected MRecord endMolecule(String text, MPropertyContainer props, long start,
            int startLine) {
        int[] map = endRecord(text == null);
        return new MRecord(start, getFilePointer(), startLine, text, props, map);
    }
}
