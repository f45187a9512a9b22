package beldetia.marvin.io;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.util.IntVector;
import beldetia.util.LongVector;

import java.io.IOException;

/**
 * Splits an input stream into records, each holding the text of one molecule (or reaction)
 * together with its properties and positions. The records are parsed by a
 * {@link MolImportModule}.
 */
public interface MRecordReader {

    /**
     * Reads the next record.
     * @return the record, or null after the last one
     */
    MRecord nextRecord() throws MRecordParseException, IOException;

    /**
     * Skips the next record. The returned record holds the positions only.
     * @return the skipped record, or null after the last one
     */
    MRecord skipRecord() throws MRecordParseException, IOException;

    /** Sets a monitor that follows the progress of reading. */
    void setProgressMonitor(MProgressMonitor mon);

    /** Returns the format recognized by this reader. */
    String getRecognizedFormat();

    /** Returns the text that precedes every record in the file, or "". */
    String getHeaderAsString();

    /** Returns the text that follows every record in the file, or "". */
    String getFooterAsString();

    /** Returns the options of the import module. */
    String getOptions();

    /** Returns the reader wrapped by this one (e.g. in a gzip file), or null. */
    MRecordReader getEncapsulatedReader();

    /** Returns the stream the import module reads the records from. */
    MolInputStream getMolInputStream();

    /** Tells whether the last record read holds only global properties. */
    boolean isPropertyRecord();

    boolean isSeekable();

    void seek(long filePointer, int lineCount, int recordCount) throws IOException;

    long getFilePointer();

    int getLineCount();

    /**
     * Skips all remaining records and returns their start and end positions, two entries per
     * record.
     * @param lineCounts if not null, receives the start line of each record
     */
    LongVector detectRecordPositions(IntVector lineCounts) throws MolFormatException;

    void close();

    /**
     * A position in the input: record number and line number, both starting from 1.
     */
    public static class Position {
        private final int record;
        private final int line;

        public Position(int record, int line) {
            this.record = record;
            this.line = line;
        }

        public int getRecord() {
            return record;
        }

        public int getLine() {
            return line;
        }

        public String toString() {
            return "record " + record + ", line " + line;
        }
    }
}
