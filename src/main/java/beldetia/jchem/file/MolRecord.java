package beldetia.jchem.file;

import beldetia.marvin.io.MRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * One record of a structure file or one row of a structure table: the structure as text and its
 * data fields.
 */
public class MolRecord {

    private String molfile;
    private MRecord mRecord;
    private final List<FieldData> fields = new ArrayList<FieldData>();

    /**
     * @param molfile the structure as text in the record's format
     */
    public MolRecord(String molfile) {
        this.molfile = molfile;
    }

    public String getMolfile() {
        return molfile;
    }

    public void setMolfile(String molfile) {
        this.molfile = molfile;
    }

    /**
     * Returns the record read from the file, or null for a record made from a table row.
     */
    public MRecord getMRecord() {
        return mRecord;
    }

    public void setMRecord(MRecord record) {
        this.mRecord = record;
    }

    public void addField(FieldData field) {
        fields.add(field);
    }

    public int getFieldCount() {
        return fields.size();
    }

    public FieldData getField(int i) {
        return fields.get(i);
    }
}
