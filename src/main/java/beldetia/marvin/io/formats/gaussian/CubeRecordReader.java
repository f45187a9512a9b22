/*
 * Splits a stream of Gaussian cube data into records. Each record yields an XYZ-style molecule
 * text, which mirrors the cube header with comment lines replaced by "-" and origin and axis
 * values zeroed, followed by the atom lines as read, and a volumetric text holding the comment,
 * origin, axis and grid lines but not the atom count or atom lines. The volumetric text becomes a
 * property under the same key CubeExport reads, and both go to the inherited endMolecule with the
 * record's start position. Skipping a record reads the same lines without building either text.
 */
package beldetia.marvin.io.formats.gaussian;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.xyz.XYZRecordReader;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.prop.MPropFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

public class CubeRecordReader extends XYZRecordReader {

    public static final String VDATA_PROPKEY = "VOLUMETRIC_DATA";

    private MProgressMonitor pmon = null;
    /**
     * Cleared when the reader options contain "M"; then no volumetric text is collected and no
     * property is attached.
     */
    private boolean readVolumetricData = true;

    /*
     * Constructs a new record reader on an InputStream
     * 
     * Arguments: is The InputStream to be read from. options Reader options
     * file.
     * 
     * Throws: IOException if the InputStream could not be read.
     */
    public CubeRecordReader(InputStream is, String options) throws IOException {
        super(is, options);
        if ((options != null) && (options.indexOf("M") != -1)) {
            readVolumetricData = false;
        }
    }

    /*
     * Sets a monitor object to track the progress of the record reading
     */
    public void setProgressMonitor(MProgressMonitor pmon) {
        this.pmon = pmon;
    }

    public MRecord nextRecord() throws MRecordParseException, IOException {
        return nextRecord(false);
    }

    public MRecord skipRecord() throws MRecordParseException, IOException {
        return nextRecord(true);
    }

    private MRecord nextRecord(boolean skip) throws MRecordParseException,
            IOException {

        StringBuffer molBuffer = null;
        if (!skip) {
            molBuffer = new StringBuffer();
        }

        StringBuffer volData = null;
        if ((!skip) && readVolumetricData) {
            volData = new StringBuffer();
        }

        // Taken before the first line is consumed, so the record's position points at its first
        // comment line.
        long filePointerAtStart = getFilePointer();
        int lineCountAtStart = getLineCount();

        // first line (ignored)
        String line = readLine();
        if (line == null) {
            return null;
        }
        // A blank first line marks possible end of input: if the next lines are missing or blank
        // too, null is returned instead of a parse error, so trailing blank lines after the last
        // record end reading quietly.
        boolean inputFinished = (line.trim().length() == 0);
        appendVolDataLine(volData, line);
        appendLine(molBuffer, "-");

        // second line (ignored)
        line = readLine();
        if (line == null) {
            if (inputFinished) {
                return null;
            } else {
                throw new MRecordParseException(getPosition(),
                        "comment line expected");
            }
        }
        if (line.trim().length() != 0) {
            inputFinished = false;
        }
        appendVolDataLine(volData, line);
        appendLine(molBuffer, "-");

        // third line (natoms and origo coordinates)
        line = readLine();
        if ((line == null) || (line.trim().length() == 0)) {
            if (inputFinished) {
                return null;
            } else {
                throw new MRecordParseException(getPosition(),
                        "number of atoms and origo coordinates expected");
            }
        }

        LineSplitter splitter = new LineSplitter(line);
        // A negative count is used by absolute value, e.g. "-3 0.0 0.0 0.0" gives 3 atoms and the
        // molecule header line "3", tab, zeros.
        int n = Math.abs(splitter.getInteger());
        appendLine(molBuffer, "" + n + "\t0.0\t0.0\t0.0");
        // Only the text after the count goes to the volumetric text, keeping the origin values.
        appendVolDataLine(volData, splitter.getRemainder());
        int gridValues = 1;

        // axis lines
        for (int i = 0; i < 3; i++) {
            line = readLine();
            if (line == null) {
                throw new MRecordParseException(getPosition(),
                        "axis line expected");
            }
            // The grid size is the product of the absolute first integers of the three axis lines,
            // e.g. 40, 40 and 40 give 64000 values.
            gridValues *= Math.abs(new LineSplitter(line).getInteger());
            appendVolDataLine(volData, line);
            appendLine(molBuffer, "0\t0.0\t0.0\t0.0");
        }

        // atom lines
        appendLines(molBuffer, n, "atom");

        // grid lines
        appendGridLines(volData, gridValues);

        MPropertyContainer propcontainer = null;
        if (volData != null) {
            propcontainer = new MPropertyContainer();
            propcontainer.set(VDATA_PROPKEY,
                              MPropFactory.createScalar("VolumetricData",
                                                        volData.toString(),
                                                        pmon));
        }
        String xyzstring = ((molBuffer != null) ? molBuffer.toString() : null);
        return endMolecule(xyzstring,
                           propcontainer,
                           filePointerAtStart,
                           lineCountAtStart);
    }

    private void appendLines(StringBuffer buf, int m, String errorText)
            throws MRecordParseException, IOException {
        for (int i = 0; i < m; i++) {
            String line = readLine();
            if (line == null) {
                throw new MRecordParseException(getPosition(), errorText
                                                        + " line expected");
            }
            appendLine(buf, line);
        }
    }

    private void appendGridLines(StringBuffer buf, int gridValues)
            throws MRecordParseException, IOException {
        // Reads whole lines until their token count covers gridValues: 64000 values at six per
        // line need 10667 lines, the last counted in full, and a zero size reads none.
        // appendVolDataLine ignores a null buffer, so skipped records still consume their grid and
        // leave the stream at the next record.
        while (gridValues > 0) {
            String line = readLine();
            if (line == null) {
                throw new MRecordParseException(getPosition(),
                        "premature and of file: grid line expected");
            }
            appendVolDataLine(buf, line);
            gridValues -= (new StringTokenizer(line, " \t\r\n")).countTokens();
        }
    }

    private static void appendVolDataLine(StringBuffer buf, String line) {
        if (buf != null) {
            buf.append(line);
            buf.append('\n');
        }
    }

    /**
     * Parses the leading integer of a line and keeps the rest from the whitespace after it: "  -5
     * 0.0 1.0" gives -5 and "   0.0 1.0". Being an inner class lets it report the reader's
     * position.
     */
    private class LineSplitter {

        private int integer = 0;
        private String remainder = null;

        LineSplitter(String line) throws MRecordParseException {
            int n = line.length();
            int i = -1;
            while ((++i < n) && Character.isWhitespace(line.charAt(i)))
                ;
            // A blank line, or a first token such as "5.0" that is not an integer, becomes a parse
            // error at the current position.
            if (i == n) {
                throw new MRecordParseException(getPosition(),
                        line + ": integer expected");
            }
            int j = i;
            while ((++j < n) && (!Character.isWhitespace(line.charAt(j))))
                ;
            try {
                // this line may throw a NumberFormatException:
                integer = Integer.parseInt(line.substring(i, j));
            } catch (NumberFormatException e) {
                throw new MRecordParseException(getPosition(),
                                                line + ": integer expected");
            }
            remainder = line.substring(j);
        }

        int getInteger() {
            return integer;
        }

        String getRemainder() {
            return remainder;
        }  
    }
}
