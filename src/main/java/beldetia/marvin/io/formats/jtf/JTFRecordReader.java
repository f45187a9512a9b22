package beldetia.marvin.io.formats.jtf;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.recognizer.JTFRecognizer;
import beldetia.marvin.io.formats.SingleLineRecordReader;
import beldetia.struc.MPropertyContainer;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads JTF (table) files: the first line is the header naming the fields, each later line is a
 * record. The fields are split by {@link MFileFormatUtil#getJTFFields}. The CD_STRUCTURE field
 * holds the structure as a one-line string, which is the text of the record; the other fields
 * become properties named by the header. The records are parsed by {@link JTFImport}.
 */
public class JTFRecordReader extends SingleLineRecordReader {

    private static final String STRUCTURE_FIELD = "CD_STRUCTURE";

    public JTFRecordReader(InputStream is, String format) throws IOException {
        super(is, format);
    }

    protected String[] parseFieldNamesFromHeaderRow(String row) {
        return JTFRecognizer.canBeJTFHeader(row) ? MFileFormatUtil.getJTFFields(row) : null;
    }

    /**
     * Stores the fields of the line under the names of the header and returns the CD_STRUCTURE
     * field ("" if empty). A field without a name in the header is stored as "field_" and its
     * index; an empty field is stored as null.
     */
    protected String parseFields(String line, MPropertyContainer container) {
        String[] values = MFileFormatUtil.getJTFFields(line);
        String structure = "";
        if (values == null) {
            return structure;
        }
        for (int i = 0; i < values.length; ++i) {
            String name = fieldNames != null && i < fieldNames.length && fieldNames[i] != null
                    ? fieldNames[i] : "field_" + i;
            if (name.toUpperCase().equals(STRUCTURE_FIELD)) {
                structure = values[i] != null ? values[i] : "";
            } else {
                container.setString(name, values[i] == null || values[i].length() == 0
                        ? null : values[i]);
            }
        }
        return structure;
    }
}
