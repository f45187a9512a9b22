package beldetia.marvin.view;

import java.util.List;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;

/**
 * The data stored for one record of an {@link MDocStorage}: the main document,
 * the documents of its molecule fields, and the display state of the record
 * (painters, centers, selections, atom and bond sets, labels, texts).
 * Arrays indexed by field have the main document at index 0 and field i at
 * index i + 1.
 */
class StoredRecord {

    private MDocument mainDocument;
    private String[] fieldDocumentKeys;
    private MDocument[] fieldDocuments;
    private MolPainter[] molPainters;
    private DPoint3[] molCenters;
    private int[][] selectedAtoms;
    private int[][] atomSetSeqs;
    private List[] bondSetSeqs;
    private String[] labels;
    private String[] txtStrings;
    private boolean[] txtEnabled;
    /** Position in the access queue plus one, 0 if the record is not queued. */
    private int accessQueueIndex = 0;
    private boolean fixed = false;

    StoredRecord(MDocument mainDocument) {
        this.mainDocument = mainDocument;
    }

    /**
     * Tells whether nothing is stored in the record: no document, no display
     * state, not fixed and not queued.
     */
    boolean isEmpty() {
        return mainDocument == null && !fixed && accessQueueIndex == 0
            && molPainters == null && molCenters == null && selectedAtoms == null
            && atomSetSeqs == null && bondSetSeqs == null && labels == null
            && txtStrings == null && txtEnabled == null;
    }

    /**
     * Drops the documents; the display state and the fixed flag are kept.
     */
    void clearDoc() {
        mainDocument = null;
        if (fieldDocuments != null) {
            for (int i = 0; i < fieldDocuments.length; i++) {
                fieldDocuments[i] = null;
            }
        }
    }

    MDocument getMainDocument() {
        return mainDocument;
    }

    void setMainDocument(MDocument doc) {
        mainDocument = doc;
    }

    String[] getFieldDocumentKeys() {
        return fieldDocumentKeys;
    }

    void setFieldDocumentKeys(String[] keys) {
        fieldDocumentKeys = keys;
    }

    MDocument[] getFieldDocuments() {
        return fieldDocuments;
    }

    void setFieldDocuments(MDocument[] docs) {
        fieldDocuments = docs;
    }

    MolPainter[] getMolPainters() {
        return molPainters;
    }

    void setMolPainters(MolPainter[] painters) {
        molPainters = painters;
    }

    DPoint3[] getMolCenters() {
        return molCenters;
    }

    void setMolCenters(DPoint3[] centers) {
        molCenters = centers;
    }

    int[][] getSelectedAtoms() {
        return selectedAtoms;
    }

    void setSelectedAtoms(int[][] atoms) {
        selectedAtoms = atoms;
    }

    int[][] getAtomSetSeqs() {
        return atomSetSeqs;
    }

    void setAtomSetSeqs(int[][] seqs) {
        atomSetSeqs = seqs;
    }

    List[] getBondSetSeqs() {
        return bondSetSeqs;
    }

    void setBondSetSeqs(List[] seqs) {
        bondSetSeqs = seqs;
    }

    String[] getLabels() {
        return labels;
    }

    void setLabels(String[] labels) {
        this.labels = labels;
    }

    String[] getTxtStrings() {
        return txtStrings;
    }

    void setTxtStrings(String[] strings) {
        txtStrings = strings;
    }

    boolean[] getTxtEnabled() {
        return txtEnabled;
    }

    void setTxtEnabled(boolean[] enabled) {
        txtEnabled = enabled;
    }

    int getAccessQueueIndex() {
        return accessQueueIndex;
    }

    void setAccessQueueIndex(int index) {
        accessQueueIndex = index;
    }

    boolean isFixed() {
        return fixed;
    }

    void setFixed() {
        fixed = true;
    }
}
