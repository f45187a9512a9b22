package beldetia.marvin.view.swing;

import beldetia.struc.MDocument;

/**
 * Fills the cells of a record of the view from its document, with the
 * labels and text fields chosen in the table options.
 */
public abstract class CellFiller {

    private SDFColoring sdfColoring;
    private boolean singleCellLabelShown = false;
    private boolean molNameShown = false;
    private boolean genNameShown = false;
    private boolean smilesShown = false;
    private boolean fieldsShown = false;
    private String[] selectedFields = new String[0];

    /**
     * Fills the cells of a record.
     *
     * @param recordIndex the record
     * @param mdoc        its document, null for an empty record
     * @param label       the label of the record (its ID)
     * @param size        the number of records
     */
    public abstract void fillCellInViewApp(int recordIndex, MDocument mdoc, String label, int size);

    public SDFColoring getSDFColoring() {
        return sdfColoring;
    }

    public void setSDFColoring(SDFColoring sdfColoring) {
        this.sdfColoring = sdfColoring;
    }

    public boolean isSingleCellLabelShown() {
        return singleCellLabelShown;
    }

    public void setSingleCellLabelShown(boolean shown) {
        singleCellLabelShown = shown;
    }

    public boolean isMolNameShown() {
        return molNameShown;
    }

    public void setMolNameShown(boolean shown) {
        molNameShown = shown;
    }

    public boolean isGenNameShown() {
        return genNameShown;
    }

    public void setGenNameShown(boolean shown) {
        genNameShown = shown;
    }

    public boolean isSMILESShown() {
        return smilesShown;
    }

    public void setSMILESShown(boolean shown) {
        smilesShown = shown;
    }

    public boolean isFieldsShown() {
        return fieldsShown;
    }

    public void setFieldsShown(boolean shown) {
        fieldsShown = shown;
    }

    public String[] getSelectedFields() {
        return selectedFields;
    }

    public void setSelectedFields(String[] fields) {
        selectedFields = (fields != null) ? fields : new String[0];
    }
}
