package beldetia.marvin.io.formats;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.struc.MPropertyContainer;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads formats with one record in each line (SMILES, names, peptide sequences etc.). Empty
 * lines and comment lines (starting with '#') are skipped. The first line may be a header row
 * naming the data fields (see {@link #parseFieldNamesFromHeaderRow}); the data fields that
 * follow the structure in a line are read by {@link #parseFields}.
 */
public class SingleLineRecordReader extends AbstractMRecordReader {

    /** The names of the data fields, or null if not known. */
    protected String[] fieldNames = null;

    private boolean firstLine = true;

    public SingleLineRecordReader(InputStream is, String format) throws IOException {
        super(is, format);
    }

    public MRecord nextRecord() throws MRecordParseException, IOException {
        return readRecord(false);
    }

    public MRecord skipRecord() throws MRecordParseException, IOException {
        return readRecord(true);
    }

    private MRecord readRecord(boolean skip) throws MRecordParseException, IOException {
        while (true) {
            long start = getFilePointer();
            int startLine = getLineCount();
            String line = readLine();
            if (line == null) {
                return null;
            }
            if (firstLine) {
                firstLine = false;
                String[] names = parseFieldNamesFromHeaderRow(line);
                if (names != null) {
                    fieldNames = names;
                    endRecord(true);
                    continue;
                }
            }
            String trimmed = line.trim();
            if (trimmed.length() == 0 || trimmed.startsWith("#")) {
                continue;
            }
            if (skip) {
                int[] map = endRecord(true);
                return new MRecord(start, getFilePointer(), startLine, null, null, map);
            }
            MPropertyContainer props = new MPropertyContainer();
            String structure = parseFields(line, props);
            StringBuffer sb = new StringBuffer();
            appendLine(sb, structure);
            int[] map = endRecord(false);
            return new MRecord(start, getFilePointer(), startLine, sb.toString(), props, map);
        }
    }

    /**
     * Reads the field names from the first line if it is a header row.
     * @return the field names, or null if the line is not a header row
     */
    protected String[] parseFieldNamesFromHeaderRow(String row) {
        return null;
    }

    /**
     * Stores the data fields of the line in the container.
     * @return the structure part of the line
     */
    protected String parseFields(String line, MPropertyContainer container) {
        return line;
    }
}
