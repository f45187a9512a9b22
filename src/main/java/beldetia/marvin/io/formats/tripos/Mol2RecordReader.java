/*
 * Splits a Mol2 stream into raw records, each running from one MOLECULE header up to the next one.
 * Any lines before the first header belong to the first record. skipRecord keeps only the
 * positions, while nextRecord also keeps the record text.
 */
package beldetia.marvin.io.formats.tripos;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;
import beldetia.struc.MPropertyContainer;

import java.io.IOException;
import java.io.InputStream;

public class Mol2RecordReader extends AbstractMRecordReader {

    public Mol2RecordReader(InputStream istream, String encoding) throws IOException {
        super(istream, encoding);
    }

    public MRecord nextRecord() throws MRecordParseException, IOException {
        return nextRecord(false);
    }

    public MRecord skipRecord() throws MRecordParseException, IOException {
        return nextRecord(true);
    }

    /**
     * When dataHeader is true, no buffer is created, so only the file positions and line offsets
     * are recorded.
     */
    private MRecord nextRecord(boolean dataHeader) throws MRecordParseException, IOException {
        boolean mstart = false;
        int off = 0;
        StringBuffer sb = dataHeader ? null : new StringBuffer();
        long startPos = getFilePointer();
        int startLine = getLineCount();
        String line;

        while ((line = readLine()) != null) {
            if (line.startsWith("@<TRIPOS>MOLECULE")) {
                if (mstart) {
                    // The next molecule's header is put back so that the following call starts
                    // with it.
                    putBackLine();
                    return endMolecule(sb != null ? sb.toString() : null, startPos, startLine);
                }
                mstart = true;
            }
            appendLine(sb, line);
            off++;
        }

        // Returns null only when no line was read, meaning the input was already at its end.
        return off != 0 ? endMolecule(sb != null ? sb.toString() : null, startPos, startLine) : null;
    }

    private MRecord endMolecule(String record, long startPos, int startLine) {
        // A null record marks a skipped record, which gets no property container.
        boolean stripped = record == null;
        int[] lineOffsets = endRecord(stripped);
        MPropertyContainer mpc = stripped ? null : new MPropertyContainer();
        long endPos = getFilePointer();
        return new MRecord(startPos, endPos, startLine, record, mpc, lineOffsets);
    }

}
