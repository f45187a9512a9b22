package beldetia.marvin.common;

import beldetia.struc.MDocument;

/**
 * Notified when documents are pasted into a panel.
 */
public interface MDocPasteListener {
    /**
     * Called after pasting.
     * @param docs  the pasted documents
     * @param index the index of the cell the documents were pasted into
     */
    void mdocsPasted(MDocument[] docs, int index);
}
