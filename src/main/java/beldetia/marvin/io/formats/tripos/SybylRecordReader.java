/*
 * Splits a Sybyl MOL stream into one record per molecule by counting lines, without parsing atoms
 * or bonds. The header's atom count says how many lines follow, the bond count line says how many
 * more, and a last line starting with 0 closes the record. nextRecord keeps the text, while
 * skipRecord moves past the molecule and leaves content and property container null.
 */
package beldetia.marvin.io.formats.tripos;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;
import beldetia.struc.MPropertyContainer;

import java.io.IOException;
import java.io.InputStream;

/**
 * Molecule separator for the Sybyl MOL format.
 */

public class SybylRecordReader extends AbstractMRecordReader {

    public SybylRecordReader(InputStream istream, String encoding)
        throws IOException {

        super(istream, encoding);
    }


    public MRecord nextRecord() throws MRecordParseException, IOException {
        return nextRecord(false);
    }


    public MRecord skipRecord() throws MRecordParseException, IOException {
        return nextRecord(true);
    }

    private MRecord nextRecord(boolean skipContent)
        throws MRecordParseException, IOException {

        int i;
        // A null buffer marks skip mode and, in endMolecule, suppresses the content and property
        // container.
        StringBuffer content = skipContent ? null : new StringBuffer();

        // Taken before the header is read, so the record starts at its first line.
        long filePos = getFilePointer();
        int lineno = getLineCount();

        String line = readLine();

        if (line == null) {
            return null;
        }

        // The trimmed length is checked, so a blank or space-only header is rejected before any
        // count is parsed.
        if (line.trim().length() < 4) {
            throw new MRecordParseException(getPosition(), "line too short");
        }

        appendLine(content, line);
        int lineCount = 1;

        int natoms;

        try {
            // Atom lines are copied unparsed; only their count matters. Input ending inside the
            // atom or bond lines returns null rather than raising an error.
            natoms = atoi(line, 4);
            for (i = 0; i < natoms; i++) {
                line = readLine();
                if (line == null) {
                    return null;
                }
                appendLine(content, line);
                lineCount++;
            }
        } catch (NumberFormatException nfe) {
            throw new MRecordParseException(getPosition(),
                                            "invalid number of atoms"
                                                + " in \"" + line + "\"");
        }

        line = readLine();

        if (line == null || line.length() < 4) {
            throw new MRecordParseException(getPosition(),
                                            "line too short");
        }

        appendLine(content, line);
        lineCount++;

        int nbonds;
        try {
            nbonds = atoi(line, 4);

            for (i = 0; i < nbonds; i++) {
                line = readLine();
                if (line == null) {
                    return null;
                }
                appendLine(content, line);
                lineCount++;
            }
        } catch (NumberFormatException nfe) {
            throw new MRecordParseException(getPosition(),
                                            "invalid number of bonds"
                                                + " in \"" + line + "\"");
        }

        line = readLine();

        if (line == null || line.length() < 4) {
            throw new MRecordParseException(getPosition(),
                                            "line too short");
        }

        appendLine(content, line);
        lineCount++;

        int last;

        try {
            last = atoi(line, 4);
        } catch (NumberFormatException nfe) {
            throw new MRecordParseException(getPosition(),
                                            "invalid number"
                                                + " in \"" + line + "\"");
        }

        // Only 0 in the first four columns ends a molecule; any other value means the counts and
        // the lines disagree.
        if (last != 0) {
            throw new MRecordParseException(getPosition(),
                                            "wrong last line");
        }

        return (lineCount == 0) ?
            null : endMolecule(content == null ? null : content.toString(),
                               filePos, lineno);
    }


    /**
     * The record spans from the start pointer to the file pointer after its last line, and also
     * gets endRecord's result as coords.
     */
    private MRecord endMolecule(String content, long filePos, int lineno) {
        boolean empty = (content == null);
        int[] coords = endRecord(empty);

        MPropertyContainer mpc = empty ? null : new MPropertyContainer();
        long fileLen = getFilePointer();
        return new MRecord(filePos, fileLen, lineno, content, mpc, coords);

    }

    /**
     * Like the importer's atoi but always from column 0: leading spaces shorten len so the field
     * still ends at column len-1, and a line shorter than len gives 0. For "   3 MOL", atoi(line,
     * 4) parses "3".
     */
    private int atoi(String line, int len) {
        if (line.length() < 0 + len) {
            return 0;
        }
        String s = line;
        int iin = 0;
        while (s.charAt(iin) == ' ') {
            iin++;
            len--;
        }
        return Integer.parseInt(s.substring(iin, iin + len));
    }
}
