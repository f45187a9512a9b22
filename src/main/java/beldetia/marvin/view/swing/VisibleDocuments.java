package beldetia.marvin.view.swing;

import beldetia.struc.MDocument;

/**
 * The main documents of a range of consecutive records, as fetched for the
 * visible cells of a view.
 */
public class VisibleDocuments {

    private final int recordIndex;
    private final MDocument[] docs;

    /**
     * @param recordIndex  the index of the first record
     * @param numDocuments the number of records
     */
    public VisibleDocuments(int recordIndex, int numDocuments) {
        this.recordIndex = recordIndex;
        this.docs = new MDocument[Math.max(numDocuments, 0)];
    }

    /**
     * Gets the index of the first record.
     */
    public int getRecordIndex() {
        return recordIndex;
    }

    /**
     * Gets the number of records.
     */
    public int getNumDocuments() {
        return docs.length;
    }

    /**
     * Gets the main document of a record of the range, null if the record is
     * out of the range or was not fetched.
     *
     * @param index the index of the record (not relative to the range)
     */
    public synchronized MDocument getMainDocument(int index) {
        int i = index - recordIndex;
        return (i >= 0 && i < docs.length) ? docs[i] : null;
    }

    /**
     * Stores the main document of a record of the range; records out of the
     * range are ignored.
     *
     * @param index the index of the record (not relative to the range)
     */
    public synchronized void store(int index, MDocument doc) {
        int i = index - recordIndex;
        if (i >= 0 && i < docs.length) {
            docs[i] = doc;
        }
    }
}
