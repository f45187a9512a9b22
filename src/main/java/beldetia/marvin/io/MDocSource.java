package beldetia.marvin.io;

import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MDocument;
import beldetia.struc.MoleculeGraph;

import java.io.EOFException;
import java.io.IOException;

/**
 * A sequence of documents (records) read one by one, such as the molecules of a file. Records
 * are numbered from 0; {@link #getRecordCount()} is the index of the next record.
 */
public abstract class MDocSource {

    /**
     * Reads the next document.
     * @return the document, or null after the last one
     */
    public abstract MDocument nextDoc() throws IOException;

    /**
     * Skips the next record.
     * @return true if a record was skipped, false at the end
     */
    public abstract boolean skipRecord() throws IOException;

    /** Tells whether records already read can be read again by {@link #seekRecord}. */
    public abstract boolean isRewindable();

    /**
     * Moves to the given record, so that the next {@link #nextDoc} reads it.
     * @param index the record index, from 0
     * @param monitor progress monitor of the skipping, or null
     * @throws EOFException if there are fewer records
     */
    public abstract void seekRecord(int index, MProgressMonitor monitor)
            throws EOFException, IOException;

    /** Moves to a record that was already read. */
    protected abstract void seekVisitedRecord(int index) throws IOException;

    /** Tells whether the end of the input was reached, so that the record count is final. */
    public abstract boolean isEndReached();

    /** Returns the index of the next record. */
    public abstract int getRecordCount();

    /** Returns the number of records read so far (the highest record count reached). */
    public abstract int getRecordCountMax();

    /** Returns an estimate of the number of records. */
    public abstract int estimateNumRecords();

    /** Closes the source. */
    public void close() throws IOException {
    }

    /**
     * Returns the label of a record: the name of its molecule, or its number (from 1) if it has
     * no name.
     */
    public String getDocLabel(int index, MDocument doc) {
        if (doc != null) {
            MoleculeGraph g = doc.getMainMoleculeGraph();
            if (g instanceof beldetia.struc.Molecule) {
                String name = ((beldetia.struc.Molecule) g).getName();
                if (name != null && name.length() != 0) {
                    return name;
                }
            }
        }
        return String.valueOf(index + 1);
    }

    /**
     * Skips records forward until the given record index or the end is reached.
     * @param index the record index to reach; a negative value means the end of the input
     * @param monitor progress monitor, or null; reading stops if it is cancelled
     * @param step the monitor and the runnable are called after every <code>step</code>
     *             records (if positive)
     * @param runnable called after every <code>step</code> records, or null
     * @return the record count reached
     */
    public int seekForward(int index, MProgressMonitor monitor, int step, Runnable runnable)
            throws IOException {
        int n = 0;
        while (index < 0 || getRecordCount() < index) {
            if (monitor != null && monitor.isCanceled()) {
                break;
            }
            if (!skipRecord()) {
                break;
            }
            ++n;
            if (step > 0 && n % step == 0) {
                if (monitor != null) {
                    monitor.setProgressValue(getRecordCount());
                }
                if (runnable != null) {
                    runnable.run();
                }
            }
        }
        if (runnable != null && (step <= 0 || n % step != 0)) {
            runnable.run();
        }
        return getRecordCount();
    }

    /**
     * Skips forward to the record at the given fraction of the (estimated) number of records.
     * @param fraction between 0 and 1
     * @param offset index of the first record counted
     * @param max the maximum number of records counted, or 0 for no limit
     * @param step the index is rounded up to a multiple of this (if positive)
     * @param monitor progress monitor, or null
     */
    public void seekRecordAtFraction(double fraction, int offset, int max, int step,
            MProgressMonitor monitor) throws IOException {
        int total = estimateNumRecords() - offset;
        if (max > 0 && total > max) {
            total = max;
        }
        int n = (int) Math.ceil(fraction * total);
        if (step > 1) {
            n = (n + step - 1) / step * step;
        }
        if (max > 0 && n > max) {
            n = max;
        }
        int target = offset + n;
        if (target > getRecordCount()) {
            seekForward(target, monitor, step, null);
        }
    }
}
