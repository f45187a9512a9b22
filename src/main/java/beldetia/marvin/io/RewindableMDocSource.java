package beldetia.marvin.io;

import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MDocument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;

/**
 * MDocSource that reads all records from another MDocSource and stores them in
 * order that are mainly used in seekable document source.
 */
public class RewindableMDocSource extends MDocSource {
    /**
     * Wrapped source; its record count marks how far records have been read, so this class is its
     * only reader after construction.
     */
    private MDocSource docSource;
    /**
     * Circular buffer containing the last records read from docSource.
     */
    private MDocument[] buffer;
    /**
     * Index of the first record in buffer.
     */
    private int bufferStartRecord;
    /**
     * Index of the buffer element containing the first record.
     */
    private int bufferStartIndex;
    /**
     * Number of buffer elements containing records.
     */
    private int bufferLength;
    /**
     * Index of the next record when {@link #nextDoc} is called.
     */
    private int nextRecord;
    /**
     * recordCount value of docSource when this RewindableMDocSource was created
     * that is read from docSource automatically.
     */
    private int initialRecordCount;
    /**
     * Offset of each record stored in the temp file.
     */
    private long[] tempRecordPos;
    /**
     * Temp file containing records that are rewinded or not fitting in the
     * buffer.
     */
    private RandomAccessFile tempFile;
    /**
     * Index of the record at the current file pointer of the temp file.
     */
    private int tempCurrentPos;
    /**
     * Index of the record that should be written to temp file next time.
     */
    private int tempRecord;
    /**
     * Max record that written to temp file so far.
     */
    private int tempRecordMax;
    /**
     * Current length of the temp file (also the offset of the next record that
     * should be written to the file).
     */
    private long tempFileLength;

    /**
     * Creates a RewindableMDocSource object. The caller of this method must not
     * modify the docSource directly after this method is called.
     * @param docSource source of valid molecules.
     * @param bufferSize the number of records stored in the memory, other
     *          records are stored in a temp file.
     */
    public RewindableMDocSource(MDocSource docSource, int bufferSize) {
        this.docSource = docSource;
        // Records already read before wrapping are not reachable here; all indexes start from this
        // count.
        int recordCount = docSource.getRecordCount();
        bufferStartIndex = 0;
        initialRecordCount = recordCount;
        nextRecord = recordCount;
        bufferStartRecord = recordCount;
        bufferLength = 0;
        // A buffer size of zero would make the modulo arithmetic divide by zero on the first read.
        buffer = new MDocument[bufferSize];
    }

    public MDocument nextDoc() throws IOException {
        MDocument mdoc = null;
        // A record inside the window [bufferStartRecord, bufferStartRecord + bufferLength) is
        // served from memory without I/O.
        if (nextRecord >= bufferStartRecord &&
                nextRecord < bufferStartRecord + bufferLength) {
            int index = nextRecord++;
            mdoc = buffer[(bufferStartIndex + (index - bufferStartRecord)) %
                    buffer.length];
        } else {
            // Already read from docSource but evicted from the buffer, so it must come back from
            // the temp file.
            if (nextRecord < docSource.getRecordCount()) {
                mdoc = readTemp();
                nextRecord++;
            } else if (nextRecord >= docSource.getRecordCount()) {
                // Reads forward through docSource until nextRecord is reached; only the last
                // document read is returned.
                int recordsToRead = nextRecord -
                        docSource.getRecordCount() + 1;
                for (int i = 0; i < recordsToRead; ++i) {
                    mdoc = readDocSource();
                    nextRecord++;
                }
            }
        }
        return mdoc;
    }

    public void close() throws IOException {
        try {
            docSource.close();
        } finally {
            if (tempFile != null) {
                tempFile.close();
            }
        }
    }

    public String getDocLabel(int index, MDocument recordContent) {
        return docSource.getDocLabel(index, recordContent);
    }

    public boolean skipRecord() throws IOException {
        if (nextRecord >= bufferStartRecord &&
                nextRecord < bufferStartRecord + bufferLength) {
            // Skipping inside the buffer or temp range only moves the cursor; nothing is read.
            int index = nextRecord++;
            return true;
        }
        if (nextRecord < docSource.getRecordCount()) {
            nextRecord++;
            return true;
        }
        // At the frontier, one record is read from docSource so the skip still advances past it.
        if (nextRecord == docSource.getRecordCount()) {
            readDocSource();
            nextRecord++;
            return true;
        }
        return false;
    }

    private MDocument readDocSource() throws IOException {
        int recordCount = docSource.getRecordCount();
        MDocument mdoc = docSource.nextDoc();
        // docSource did not advance, taken to mean its end; null is returned and buffer state is
        // untouched.
        if (docSource.getRecordCount() != recordCount + 1) {
            return null;
        }
        int pos;
        // Appending right after the window: grow the buffer if there is room, otherwise overwrite
        // the oldest slot.
        if (recordCount == bufferStartRecord + bufferLength) {
            if (bufferLength < buffer.length) {
                pos = (bufferStartIndex + bufferLength) % buffer.length;
                bufferLength++;
            } else {
                // The first eviction creates the temp file, which also copies every record
                // currently buffered.
                if (tempFile == null) {
                    createTemp();
                }
                bufferStartRecord++;
                pos = bufferStartIndex;
                bufferStartIndex = (bufferStartIndex + 1) % buffer.length;
            }
        } else {
            // Read position is not contiguous with the window, so the buffer restarts holding only
            // this record.
            for (int i = bufferStartIndex; i < bufferLength; ++i) {
                buffer[(bufferStartIndex + i) % buffer.length] = null;
            }
            bufferStartIndex = 0;
            bufferStartRecord = recordCount;
            bufferLength = 1;
            pos = 0;
        }
        buffer[pos] = mdoc;
        // Once more records have been read than the buffer holds, each new one also goes to the
        // temp file. With buffer size 3, the 4th record read is written after createTemp copied
        // the first 3.
        if (docSource.getRecordCount() - initialRecordCount > buffer.length) {
            writeTemp(pos);
        }
        return mdoc;
    }

    private MDocument readTemp() throws IOException {
        int recordIndex = nextRecord;
        // tempRecordPos[k] and tempRecordPos[k + 1] bound the serialized bytes of record
        // initialRecordCount + k.
        long startPos = tempRecordPos[recordIndex - initialRecordCount];
        long endPos = tempRecordPos[recordIndex + 1 - initialRecordCount];
        // Seeks only when the file pointer is not already at this record, so sequential reads
        // avoid a seek.
        if (recordIndex != tempCurrentPos + initialRecordCount) {
            tempFile.seek(startPos);
        }
        byte[] buf = new byte[(int) (endPos - startPos)];
        tempFile.readFully(buf);
        tempCurrentPos++;

        ByteArrayInputStream bis = new ByteArrayInputStream(buf);
        ObjectInputStream ois = new ObjectInputStream(bis);
        MDocument mdoc;
        try {
            mdoc = (MDocument) ois.readObject();
        } catch (ClassNotFoundException e) {
            // The class of a serialized document cannot be loaded; reported as a damaged temp
            // file.
            throw new IOException("Invalid temporary file");
        }

        int pos;
        // Same window update as readDocSource, but never writes back, since the record is already
        // in the file.
        if (recordIndex == bufferStartRecord + bufferLength) {
            if (bufferLength < buffer.length) {
                pos = (bufferStartIndex + bufferLength) % buffer.length;
                bufferLength++;
            } else {
                bufferStartRecord++;
                pos = bufferStartIndex;
                bufferStartIndex = (bufferStartIndex + 1) % buffer.length;
            }
        } else {
            resetBuffer(recordIndex);
            pos = 0;
        }
        buffer[pos] = mdoc;
        return mdoc;
    }

    private void createTemp() throws IOException {
        // The file is removed when the JVM exits, even if close is never called.
        File file = File.createTempFile("marvin", null);
        file.deleteOnExit();
        tempFile = new RandomAccessFile(file, "rw");
        tempCurrentPos = 0;
        tempRecordMax = 0;
        tempFileLength = 0;
        // Holds one offset per buffered record plus the end offset; grown by writeTemp as needed.
        tempRecordPos = new long[bufferLength + 1];
        tempRecordPos[0] = 0;
        for (int i = 0; i < bufferLength; ++i) {
            writeTemp((bufferStartIndex + i) % buffer.length);
        }
    }

    private void writeTemp(int pos) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        // Each record is serialized with its own ObjectOutputStream so it can be deserialized
        // alone from its byte range.
        oos.writeObject(buffer[pos]);
        oos.flush();
        byte[] buf = bos.toByteArray();
        // After rereading older records the pointer is mid-file, so it moves to the end before
        // appending.
        if (tempRecord < tempRecordMax) {
            tempFile.seek(tempFile.length());
            tempCurrentPos = tempRecordMax;
        }
        tempFile.write(buf);
        tempCurrentPos++;
        tempRecordMax++;
        if (tempRecordMax >= tempRecordPos.length) {
            // Grows by about 1.5 times, and always beyond tempRecordMax so the next offset index
            // fits.
            long[] t = new long[(tempRecordMax + 2) * 3 / 2];
            System.arraycopy(tempRecordPos, 0, t, 0, tempRecordPos.length);
            tempRecordPos = t;
        }
        tempFileLength += buf.length;
        // The end of this record is the start of the next one.
        tempRecordPos[tempRecordMax] = tempFileLength;
    }

    private void resetBuffer(int firstRecord) {
        for (int i = bufferStartIndex; i < bufferLength; ++i) {
            buffer[(bufferStartIndex + i) % buffer.length] = null;
        }
        bufferStartIndex = 0;
        bufferStartRecord = firstRecord;
        bufferLength = 1;
    }

    /**
     * Always rewindable, because every record read is kept in the buffer or the temp file.
     */
    public boolean isRewindable() {
        return true;
    }

    public void seekRecord(int index, MProgressMonitor monitor)
            throws EOFException, IOException {
        if (index == nextRecord) {
            return;
        }
        if (index > nextRecord) {
            // Forward seek reads up to the target; falling short means the input ended first.
            if (seekForward(index, monitor, 0, null) != index) {
                throw new EOFException("Cannot seek beyond end of file.");
            }
        }
        // Backward seeks only move the cursor; the next nextDoc finds the record in the buffer or
        // the temp file.
        nextRecord = index;
    }

    protected void seekVisitedRecord(int index)
            throws IOException {
        nextRecord = index;
    }

    public boolean isEndReached() {
        return docSource.isEndReached();
    }

    public int getRecordCount() {
        // Reports the cursor position, not how many records have been read; that is
        // getRecordCountMax.
        return nextRecord;
    }

    public int getRecordCountMax() {
        return docSource.getRecordCount();
    }

    public int estimateNumRecords() {
        return docSource.estimateNumRecords();
    }
}
