package beldetia.jchem.gui;

/**
 * Encapsulates database table settings.
 * It is used to transfer the settings between TableOptionsSetter and TransferDialog.
 */
public class TableSetting {
    /**
     * Field-by-field copy; stdConfig is a String, so sharing the reference is enough.
     */
    @Override
    public Object clone() {
        TableSetting clone = new TableSetting();
        clone.absoluteStereo = absoluteStereo;
        clone.duplicateFiltering = duplicateFiltering;
        clone.tautomerDuplicateFiltering = tautomerDuplicateFiltering;
        clone.stdConfig = stdConfig;
        return clone;
    }

    public boolean absoluteStereo = false;
    public boolean duplicateFiltering = false;
    public boolean tautomerDuplicateFiltering = false;
    public String stdConfig = null;
}
