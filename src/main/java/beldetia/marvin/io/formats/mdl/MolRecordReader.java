package beldetia.marvin.io.formats.mdl;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;
import beldetia.struc.MPropertyContainer;

import java.io.IOException;
import java.io.InputStream;

/**
 * Splits MDL files (molfiles, SDfiles, Rxnfiles, RGfiles, V2000 and V3000) into records. The
 * structure part of a record ends with "M  END" (a Rxnfile after its last molfile, an RGfile
 * with "$END MOL"); the data items of an SDfile record ("&gt; &lt;NAME&gt;" followed by the value
 * lines and an empty line) become the properties of the record, which ends with "$$$$".
 */
public class MolRecordReader extends AbstractMRecordReader {

    public MolRecordReader(InputStream is, String format) throws IOException {
        super(is, format);
    }

    public MRecord nextRecord() throws MRecordParseException, IOException {
        return readRecord(false);
    }

    public MRecord skipRecord() throws MRecordParseException, IOException {
        return readRecord(true);
    }

    private MRecord readRecord(boolean skip) throws MRecordParseException, IOException {
        long start = getFilePointer();
        int startLine = getLineCount();
        String line = readLine();
        if (line == null) {
            return null;
        }
        // a blank line at the end of the file is no record; elsewhere it is a title line
        if (line.trim().length() == 0) {
            String next = readLine();
            while (next != null && next.trim().length() == 0) {
                next = readLine();
            }
            if (next == null) {
                return null;
            }
            putBackLine();
        }
        StringBuffer sb = skip ? null : new StringBuffer();
        MPropertyContainer props = skip ? null : new MPropertyContainer();
        if (line.startsWith("> ") || line.equals("$$$$")) {
            // empty structure part
            putBackLine();
        } else {
            appendLine(sb, line);
            readStructure(line, sb);
        }
        readDataItems(props);
        int[] map = endRecord(skip);
        return new MRecord(start, getFilePointer(), startLine, sb != null ? sb.toString() : null,
                props, map);
    }

    /**
     * Reads the rest of the structure part, the first line of which was already read.
     */
    private void readStructure(String first, StringBuffer sb)
            throws MRecordParseException, IOException {
        if (first.startsWith("$RXN")) {
            if (first.indexOf("V3000") >= 0) {
                readUntil(sb, "M  END", false);
                return;
            }
            // name, program, comment lines and the counts line
            for (int i = 0; i < 3; ++i) {
                copyLine(sb);
            }
            String counts = copyLine(sb);
            int n = parseInt(counts, 0, 3) + parseInt(counts, 3, 3) + parseInt(counts, 6, 3);
            for (int i = 0; i < n; ++i) {
                String l = copyLine(sb);
                if (!l.startsWith("$MOL")) {
                    throw new MRecordParseException(getPosition(), "$MOL expected");
                }
                readUntil(sb, "M  END", false);
            }
            return;
        }
        if (first.startsWith("$MDL")) {
            readUntil(sb, "$END MOL", false);
            return;
        }
        readUntil(sb, "M  END", true);
    }

    private String copyLine(StringBuffer sb) throws MRecordParseException, IOException {
        String l = readLine();
        if (l == null) {
            throw new MRecordParseException(getPosition(), "unexpected end of file");
        }
        appendLine(sb, l);
        return l;
    }

    /**
     * Copies lines up to and including the given end line.
     * @param stopAtRecordEnd whether "$$$$" also ends the structure (a molfile without
     *        "M  END")
     */
    private void readUntil(StringBuffer sb, String end, boolean stopAtRecordEnd)
            throws MRecordParseException, IOException {
        while (true) {
            String l = readLine();
            if (l == null) {
                return;
            }
            if (stopAtRecordEnd && l.equals("$$$$")) {
                putBackLine();
                return;
            }
            appendLine(sb, l);
            if (l.startsWith(end) && l.trim().equals(end.trim())) {
                return;
            }
        }
    }

    /**
     * Reads the data items and the "$$$$" line of an SDfile record, if any.
     */
    private void readDataItems(MPropertyContainer props) throws IOException {
        while (true) {
            String l = readLine();
            if (l == null) {
                return;
            }
            if (l.equals("$$$$") || l.startsWith("$$$$")) {
                return;
            }
            if (l.startsWith(">")) {
                String name = dataItemName(l);
                StringBuffer value = new StringBuffer();
                boolean first = true;
                while (true) {
                    String v = readLine();
                    if (v == null) {
                        break;
                    }
                    if (v.length() == 0) {
                        break;
                    }
                    if (v.equals("$$$$")) {
                        putBackLine();
                        break;
                    }
                    if (!first) {
                        value.append('\n');
                    }
                    value.append(v);
                    first = false;
                }
                if (props != null && name != null) {
                    props.setString(name, value.toString());
                }
            } else if (l.trim().length() == 0) {
                continue;
            } else {
                // the next record starts without "$$$$"
                putBackLine();
                return;
            }
        }
    }

    /** Returns the name of a data item header ("&gt;  &lt;NAME&gt;"), or its number. */
    static String dataItemName(String l) {
        int a = l.indexOf('<');
        int b = a >= 0 ? l.indexOf('>', a + 1) : -1;
        if (a >= 0 && b > a) {
            return l.substring(a + 1, b);
        }
        String s = l.substring(1).trim();
        return s.length() != 0 ? s : null;
    }

    private static int parseInt(String s, int start, int len) {
        if (s.length() <= start) {
            return 0;
        }
        String t = s.substring(start, Math.min(s.length(), start + len)).trim();
        try {
            return t.length() == 0 ? 0 : Integer.parseInt(t);
        } catch (NumberFormatException ex) {
            return 0;
        }
    }
}
