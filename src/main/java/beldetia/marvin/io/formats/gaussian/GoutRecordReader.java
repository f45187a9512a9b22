package beldetia.marvin.io.formats.gaussian;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * The MRecordReader for parsing Gaussian Output.
 *
 */
public class GoutRecordReader extends AbstractMRecordReader {


    /**
     * Constructs a MRecordReader to read Gaussian Output records.
     * 
     * @param istream input stream
     * @param encoding the record encoding
     */
    public GoutRecordReader(InputStream istream, String encoding)
    throws IOException {
        super(istream, encoding);
    }

    /**
     * Reads and returns the next Gaussian Output record in the input stream as a MRecord
     * object.
     */
    public MRecord nextRecord()
    throws MRecordParseException, IOException {
        long start = getFilePointer();
        int startline = getLineCount();
        StringBuffer buf = new StringBuffer();

        String line;
        while ((line = readLine()) != null) {
            appendLine(buf, line);
            // A record ends at its termination line, which is kept; with no such line it runs to
            // end of input.
            if (line.startsWith("Normal termination", 1) || line.startsWith("Error termination", 1)) break;
        }
        long end = getFilePointer();


        // At end of input nothing was read, so null signals no more records.
        if (buf.length() == 0) return null;
        MRecord rec = new MRecord(start, end, startline, buf.toString(),
                                 null, endRecord(false));

        return rec;
    }

    /**
     * Skips records in the input stream.
     */
    public MRecord skipRecord()
    throws MRecordParseException, IOException {
        // Skipping parses the whole record, as record limits are known only after reading it.
        return nextRecord();
    }


}
