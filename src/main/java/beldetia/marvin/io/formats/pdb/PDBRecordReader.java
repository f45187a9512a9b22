package beldetia.marvin.io.formats.pdb;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;
import beldetia.struc.MPropertyContainer;

import java.io.IOException;
import java.io.InputStream;

/**
 * Splits PDB input into records, each ending at a line that starts with "END".
 */
public class PDBRecordReader extends AbstractMRecordReader {

    /**
     * Creates a PDBRecordReader using an InputStream and its name.
     */
    public PDBRecordReader(InputStream in, String source) throws IOException {
        super(in, source);
    }

    /**
     * Gets the next PDB molecule record or null if no more found.
     */
    public MRecord nextRecord() throws MRecordParseException, IOException {
        return nextRecord(false);
    }

    /**
     * Skips the next PDB molecule record and returns information about it, or null if no more record follows.
     */
    public MRecord skipRecord() throws MRecordParseException, IOException {
        return nextRecord(true);
    }

    /**
     * In skip mode no text is collected and the record text is null. Because of the prefix test,
     * "ENDMDL" also ends a record.
     */
    private MRecord nextRecord(boolean skip) throws MRecordParseException, IOException {
        /* WE LOOK FOR THE
         *
         * END
         *
         * line which indicates the end of the PDB record
         */
        StringBuffer record = null;
        if (!skip) {
            record = new StringBuffer();
        }
        // Offset and line count are taken before reading, so the record spans from its first line
        // through the END line.
        long start = getFilePointer();
        int startLine = getLineCount();
        String line = null;
        int lineNo = 0;
        while ((line = readLine()) != null) {
            appendLine(record, line);
            lineNo++;
            if (line.startsWith("END")) {
                break;
            }
        }
        // build the record:
        if (lineNo == 0) {
            return null;
        } else {
            return endMolecule(record != null ? record.toString() : null, start, startLine);
        }
    }

    /**
     * Finishes the MRecord creation.
     */
    private MRecord endMolecule(String record, long start, int startLine) {
        // A null text marks a skipped record, which gets no property container.
        boolean skipped = record == null;
        int[] errorPos = endRecord(skipped);
        // Create an empty property container unless skipped:
        MPropertyContainer props = null;
        if (!skipped) {
            props = new MPropertyContainer();
        }
        long end = getFilePointer();
        return new MRecord(start, end, startLine, record, props, errorPos);
    }
}
