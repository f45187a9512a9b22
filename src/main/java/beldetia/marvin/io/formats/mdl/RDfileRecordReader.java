/*
 * Splits an RDfile into records, each running from one $MFMT or $RFMT header line to the next
 * header or the end of input. readRecord skips lines until it finds a header and copies the
 * structure that follows into the record text. It then collects $DTYPE/$DATUM pairs as properties
 * through store. When the data items end, the next record's header is put back so the following
 * call starts there. With skip true, neither the text nor the properties are built.
 */
package beldetia.marvin.io.formats.mdl;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.prop.MMoleculeStringProp;

import java.io.IOException;
import java.io.InputStream;

/**
 * Splits MDL RDfiles into records. The file starts with "$RDFILE" and "$DATM" lines; each
 * record starts with "$MFMT" (a molfile follows) or "$RFMT" (a Rxnfile follows), optionally with
 * a registry number ("$MIREG", "$RIREG" etc.), and ends with the data items: "$DTYPE name" and
 * "$DATUM value" pairs, the value continuing in the following lines up to the next '$' line.
 */
public class RDfileRecordReader extends AbstractMRecordReader {

    public RDfileRecordReader(InputStream is, String format) throws IOException {
        super(is, format);
    }

    public MRecord nextRecord() throws MRecordParseException, IOException {
        return readRecord(false);
    }

    public MRecord skipRecord() throws MRecordParseException, IOException {
        return readRecord(true);
    }

    private MRecord readRecord(boolean skip) throws MRecordParseException, IOException {
        String line;
        long start;
        int startLine;
        // start and startLine are taken again before each line, so they mark the header itself and
        // not the $RDFILE, $DATM or blank lines before it.
        while (true) {
            start = getFilePointer();
            startLine = getLineCount();
            line = readLine();
            if (line == null) {
                return null;
            }
            if (line.startsWith("$MFMT") || line.startsWith("$RFMT")) {
                break;
            }
            // $RDFILE, $DATM and empty lines before the first record
        }
        StringBuffer sb = skip ? null : new StringBuffer();
        MPropertyContainer props = skip ? null : new MPropertyContainer();
        boolean rxn = line.startsWith("$RFMT");
        // The registry number is stored under $RIREG for a reaction and $MIREG for a molecule,
        // whichever tag the header used.
        String regno = registryNumber(line);
        if (props != null && regno != null) {
            props.setString(rxn ? "$RIREG" : "$MIREG", regno);
        }
        // structure part
        String l = readLine();
        if (l == null) {
            throw new MRecordParseException(getPosition(), "structure expected");
        }
        if (rxn && !l.startsWith("$RXN")) {
            throw new MRecordParseException(getPosition(), "$RXN expected");
        }
        appendLine(sb, l);
        // A V2000 Rxnfile has three header lines, a counts line, and then one line plus molfile
        // per counted component; any other structure is copied up to its first M  END line.
        if (rxn && l.indexOf("V3000") < 0) {
            for (int i = 0; i < 3; ++i) {
                appendLine(sb, need());
            }
            String counts = need();
            appendLine(sb, counts);
            // Sum of the first three 3-character fields: "  2  1" gives 2 + 1 + 0 = 3 molfiles; a
            // short line or a non-numeric field counts as 0.
            int n = parseInt(counts, 0, 3) + parseInt(counts, 3, 3) + parseInt(counts, 6, 3);
            for (int i = 0; i < n; ++i) {
                // The line before each molfile is copied without checking it.
                String m = need();
                appendLine(sb, m);
                copyUntilEnd(sb);
            }
        } else {
            copyUntilEnd(sb);
        }
        // data items
        String dtype = null;
        StringBuffer datum = null;
        while (true) {
            l = readLine();
            if (l == null) {
                break;
            }
            // A new header ends the data items and is put back for the next call.
            if (l.startsWith("$MFMT") || l.startsWith("$RFMT")) {
                putBackLine();
                break;
            }
            // The previous pair is stored first; a second $DATUM under one $DTYPE replaces the
            // first.
            if (l.startsWith("$DTYPE")) {
                store(props, dtype, datum);
                dtype = l.substring(6).trim();
                datum = null;
            } else if (l.startsWith("$DATUM")) {
                // The value starts after "$DATUM " (7 characters); a bare "$DATUM" gives an empty
                // value.
                datum = new StringBuffer(l.length() > 7 ? l.substring(7) : "");
            } else if (datum != null && (!l.startsWith("$") || (datum.indexOf("$RFMT") == 0
                    && (l.startsWith("$RXN") || l.startsWith("$MOL"))))) {
                // Lines without a leading '$' continue the value; a value starting with $RFMT also
                // keeps its $RXN and $MOL lines. Any other '$' line, and any line before a $DATUM,
                // is dropped.
                datum.append('\n').append(l);
            }
        }
        // Stores the last pair, which no $DTYPE followed.
        store(props, dtype, datum);
        int[] map = endRecord(skip);
        return new MRecord(start, getFilePointer(), startLine, sb != null ? sb.toString() : null,
                props, map);
    }

    /**
     * A molecule type datum ("$MFMT" or "$RFMT" and the structure) is stored as a molecule
     * string property, read as a molecule later, unless the "nomolp" option asks for text.
     */
    private void store(MPropertyContainer props, String dtype, StringBuffer datum) {
        if (props != null && dtype != null && datum != null) {
            String s = datum.toString();
            String o = getOptions();
            if ((s.startsWith("$MFMT") || s.startsWith("$RFMT"))
                    && (o == null || o.indexOf("nomolp") < 0)) {
                // Drops the header line: "$MFMT\nX" becomes "X"; with no newline, indexOf gives -1
                // and the whole text is kept.
                props.set(dtype, new MMoleculeStringProp(s.substring(s.indexOf('\n') + 1)));
            } else {
                props.setString(dtype, s);
            }
        }
    }

    private static String registryNumber(String l) {
        // IREG is searched first, then EREG, anywhere in the line: "$MFMT $MIREG 42" yields "42",
        // and nothing after the tag yields null.
        int n = l.indexOf("IREG");
        if (n < 0) {
            n = l.indexOf("EREG");
        }
        if (n < 0) {
            return null;
        }
        String s = l.substring(n + 4).trim();
        return s.length() != 0 ? s : null;
    }

    private String need() throws MRecordParseException, IOException {
        String l = readLine();
        if (l == null) {
            throw new MRecordParseException(getPosition(), "unexpected end of file");
        }
        return l;
    }

    private void copyUntilEnd(StringBuffer sb) throws MRecordParseException, IOException {
        while (true) {
            String l = readLine();
            if (l == null) {
                throw new MRecordParseException(getPosition(), "M  END expected");
            }
            appendLine(sb, l);
            // Accepts a line that trims to "M  END" or "M END", or that starts with "M  END"; end
            // of input before it is a parse error.
            if (l.trim().equals("M  END") || l.trim().equals("M END") || l.startsWith("M  END")) {
                return;
            }
        }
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
