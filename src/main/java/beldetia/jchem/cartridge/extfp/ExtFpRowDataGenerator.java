package beldetia.jchem.cartridge.extfp;

import beldetia.descriptors.InHouseDefaultParser;
import beldetia.jchem.db.UpdateHandler;

import java.text.ParseException;

/**
 * Hot-row update generator of external fingerprints.
 */
public class ExtFpRowDataGenerator {
    /**
     * Returns the value for hot-row update table columns for given fingerprint.
     * @param fpAsBitString the fingerprint as a bit string
     * @return the column values for hot-row update
     * @throws ParseException if there is a problem with interpreting the input string
     */
    public UpdateHandler.RowData getRowData(String fpAsBitString) throws ParseException {
        // Every call builds a new RowData, so callers never share one instance; only the
        // fingerprint field is filled here.
        UpdateHandler.RowData rowData = new UpdateHandler.RowData();
        // A ParseException from the parser passes straight out; no partially filled RowData is
        // returned.
        rowData.fingerprint = InHouseDefaultParser.string2IntArray(fpAsBitString);
        return rowData;
    }
}
