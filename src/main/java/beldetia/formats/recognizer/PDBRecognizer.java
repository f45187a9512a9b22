package beldetia.formats.recognizer;

/**
 * PDBRecognizer is responsible to recognize protein structure
 * files (PDB).
 *
 */
public class PDBRecognizer extends Recognizer {

    public static final int NO = 0;
    public static final int CAN_BE = 1;
    public static final int SURE = 2;
    private static final String[] PDB_RECORD_TYPES_SURE = {
        "JRNL  ", "OBSLTE", "CAVEAT", "COMPND", "KEYWDS", "EXPDTA", "REVDAT",
        "SPRSDE", "DBREF ", "SEQADV", "SEQRES", "MODRES", "FTNOTE", "HETNAM",
        "HETSYN", "FORMUL", "CRYST1", "CRYST2", "CRYST3", "ORIGX1", "ORIGX2", "ORIGX3",
        "SCALE1", "SCALE2", "SCALE3", "SIGATM", "HETATM"
    };
    private static final String[] PDB_RECORD_TYPES_CAN_BE = {
        "HEADER", "TITLE ", "SOURCE", "ATOM  ", "REMARK",
        "AUTHOR", "HET   ", "USER  "
    };
    private boolean needsMore = true;

    public PDBRecognizer(String format) {
    }

    @Override
    public void tryToRecognize(String line, int lineNo, RecognizerList list) {
        int test = testLine(line);

        // A single SURE record decides at once; a CAN_BE record needs to be on line 2 or later,
        // because a title-like first line is too weak to go on.
        if (test == SURE || test == CAN_BE && lineNo >= 2) {
            list.removeAllExcept("pdb");
            needsMore = false;
        } else if (test == NO) {
            list.remove("pdb");
            needsMore = false;
        }
    }

    @Override
    public boolean needsMore() {
        return needsMore;
    }

    /**
     * Tests whether line is part of a PDB file.
     *
     *
     * @param line   the line to test
     *
     * @return {@link #NO} if the line can not be part of a PDB file,
     * {@link #CAN_BE} if it can be and {@link #SURE} if it sure be part of a PDB file
     */
    public static int testLine(String line) {
        // Record names are matched case-insensitively; lines shorter than 6 characters are
        // rejected.
        line = line.toUpperCase();
        if (line.length() < 6) {
            return NO;
        }
        int testRecord = testRecord(line.substring(0, 6));
        if (testRecord == SURE || testRecord == CAN_BE) {
            return testRecord;
        }
        // "MODEL" is accepted only with an integer serial in columns 11–14.
        if (line.startsWith("MODEL     ") && line.length() >= 14) {
            String modelser = line.substring(10, 14).trim();
            if (modelser.length() > 0) {
                try {
                    Integer.parseInt(modelser);
                    return SURE;
                } catch (NumberFormatException exc) {
                }
            }
        }
        return NO;
    }

    /**
     * Tests whether record is a PDB record type.
     *
     *
     * @param record   the record to test
     *
     * @return {@link #NO} if the record can not be part of a PDB file,
     * {@link #CAN_BE} if it can be and {@link #SURE} if it sure be part of a PDB file
     */
    public static int testRecord(String record) {
        for (int i = 0; i < PDB_RECORD_TYPES_SURE.length; ++i) {
            if (record.equals(PDB_RECORD_TYPES_SURE[i])) {
                return SURE;
            }
        }
        for (int i = 0; i < PDB_RECORD_TYPES_CAN_BE.length; ++i) {
            if (record.equals(PDB_RECORD_TYPES_CAN_BE[i])) {
                return CAN_BE;
            }
        }
        return NO;
    }
}
