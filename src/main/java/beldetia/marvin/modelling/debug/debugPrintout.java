package beldetia.marvin.modelling.debug;

import beldetia.util.BondTable;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * HTML debug log of the clean methods. A printer made by the default constructor prints
 * nothing until {@link #init()} opens its file (DEBUG/debug.html) with a positive debug level;
 * {@link #debugPrintout(String)} writes straight into the named file.
 * <p>
 * Levels ({@link #incLevel(String)}, {@link #decLevel()}) are nested, indented HTML lists;
 * the T-methods write tables: {@link #Tstart()}, {@link #Trow()}, cells, {@link #Tstop()}.
 * Method suffixes: B = bold, C = cell centred.
 */
public class debugPrintout {

    /** File written by {@link #init()}. */
    public static final String DEFAULT_FILE = "DEBUG" + File.separator + "debug.html";

    /** Whether this printer writes anything; callers test it before building long messages. */
    public boolean willPrint = false;

    private int debugLevel = 0;
    private int level = 0;
    private boolean inRow = false;
    private String fileName = DEFAULT_FILE;
    private PrintWriter out = null;

    public debugPrintout() {
    }

    /** A printer writing at once into the given HTML file. */
    public debugPrintout(String fileName) {
        this.fileName = fileName;
        debugLevel = 1;
        init();
    }

    public void setDebugLevel(int level) {
        debugLevel = level;
    }

    /** Opens the output file and starts the HTML page, if the debug level is positive. */
    public void init() {
        if (debugLevel <= 0 || out != null) {
            willPrint = out != null;
            return;
        }
        try {
            File f = new File(fileName);
            if (f.getParentFile() != null) f.getParentFile().mkdirs();
            out = new PrintWriter(new FileWriter(f));
            out.println("<HTML><HEAD><TITLE>Debug</TITLE></HEAD><BODY>");
            willPrint = true;
        } catch (IOException e) {
            System.err.println("Cannot open debug file " + fileName + ": " + e.getMessage());
            out = null;
            willPrint = false;
        }
    }

    /** Closes the open levels, ends the page and closes the file. */
    public void close() {
        if (out == null) return;
        setLevel(0);
        out.println("</BODY></HTML>");
        out.close();
        out = null;
        willPrint = false;
    }

    public boolean getWillPrint() {
        return willPrint;
    }

    /** Whether checks of the given depth are asked for: depth up to the debug level. */
    public boolean doCheck(int depth) {
        return willPrint && depth <= debugLevel;
    }

    /** The writer of the log, for stack traces. */
    public PrintWriter getPrintWriter() {
        if (out == null) return new PrintWriter(System.err, true);
        return out;
    }

    // ---------------------------------------------------------------- plain output

    public void print(String s) {
        if (!willPrint) return;
        out.print(s);
        out.flush();
    }

    public void println() {
        print("<BR>\n");
    }

    public void println(String s) {
        print(s + "<BR>\n");
    }

    /** A line, in bold if emphasized. */
    public void println(String s, boolean emphasize) {
        println(s, emphasize, null);
    }

    /** A line, in bold if emphasized, with the detail shown as its tooltip. */
    public void println(String s, boolean emphasize, String detail) {
        if (!willPrint) return;
        String t = emphasize ? "<B>" + s + "</B>" : s;
        if (detail != null) t = "<SPAN title=\"" + detail.replace("\"", "&quot;") + "\">" + t + "</SPAN>";
        println(t);
    }

    public void printB(String s) {
        println("<B>" + s + "</B>");
    }

    /** A bold, centred line. */
    public void printBC(String s) {
        print("<CENTER><B>" + s + "</B></CENTER>\n");
    }

    public void printHR() {
        print("<HR>\n");
    }

    /** Starts a plain preformatted block; the following prints go in it. */
    public void startPrint() {
        print("<BR>");
    }

    /** Reports an error, in red. */
    public void reportError(String s) {
        println("<FONT color=red><B>ERROR: " + s + "</B></FONT>");
    }

    // ---------------------------------------------------------------- levels

    /** Opens a new nested level with the given title. */
    public void incLevel(String title) {
        print("<LI><B>" + title + "</B><UL>\n");
        level++;
    }

    /** Closes the innermost level. */
    public void decLevel() {
        if (level <= 0) return;
        print("</UL></LI>\n");
        level--;
    }

    /** Writes a closing message, then closes the innermost level. */
    public void decLevel(String msg) {
        println(msg);
        decLevel();
    }

    /** Closes levels until the given depth is reached. */
    public void setLevel(int l) {
        while (level > l && level > 0) decLevel();
    }

    /** The current depth, to be given back to {@link #endGroup(int)}. */
    public int beginGroup() {
        return level;
    }

    /** Closes the levels opened since the matching {@link #beginGroup()}. */
    public void endGroup(int l) {
        setLevel(l);
    }

    // ---------------------------------------------------------------- tables

    public void Tstart() {
        print("<TABLE border=1 cellspacing=0>\n");
        inRow = false;
    }

    public void Trow() {
        if (inRow) print("</TR>\n");
        print("<TR>");
        inRow = true;
    }

    public void Tstop() {
        if (inRow) print("</TR>\n");
        inRow = false;
        print("</TABLE>\n");
    }

    private void cell(int rows, int cols, String s, boolean bold, boolean centre) {
        if (!willPrint) return;
        StringBuffer sb = new StringBuffer("<TD");
        if (rows > 1) sb.append(" rowspan=").append(rows);
        if (cols > 1) sb.append(" colspan=").append(cols);
        if (centre) sb.append(" align=center");
        sb.append('>');
        sb.append(bold ? "<B>" + s + "</B>" : s);
        sb.append("</TD>");
        print(sb.toString());
    }

    public void Tprint(String s) {
        cell(1, 1, s, false, false);
    }

    /** A cell spanning the given number of columns. */
    public void Tprint(int cols, String s) {
        cell(1, cols, s, false, false);
    }

    public void TprintB(String s) {
        cell(1, 1, s, true, false);
    }

    public void TprintC(String s) {
        cell(1, 1, s, false, true);
    }

    public void TprintC(int cols, String s) {
        cell(1, cols, s, false, true);
    }

    public void TprintBC(String s) {
        cell(1, 1, s, true, true);
    }

    public void TprintBC(int i) {
        cell(1, 1, String.valueOf(i), true, true);
    }

    public void TprintBC(int cols, String s) {
        cell(1, cols, s, true, true);
    }

    /** A bold, centred cell spanning rows and columns. */
    public void TprintBC(int rows, int cols, String s) {
        cell(rows, cols, s, true, true);
    }

    // ---------------------------------------------------------------- numbers, vectors, matrices

    private static final DecimalFormat FORMAT =
        new DecimalFormat("0.####", DecimalFormatSymbols.getInstance(Locale.US));

    public static String formatNumber(double d) {
        synchronized (FORMAT) {
            return FORMAT.format(d);
        }
    }

    /** The number with the given decimals, right-aligned to the given width. */
    public static String formatNumber(int width, int decimals, double d) {
        String s = String.format(Locale.US, "%." + decimals + "f", d);
        StringBuffer sb = new StringBuffer();
        for (int i = s.length(); i < width; i++) sb.append(' ');
        return sb.append(s).toString();
    }

    public void printVector(double[] v) {
        if (!willPrint) return;
        Tstart();
        Trow();
        for (int i = 0; i < v.length; i++) Tprint(formatNumber(v[i]));
        Tstop();
    }

    public void printVector(int[] v) {
        if (!willPrint) return;
        Tstart();
        Trow();
        for (int i = 0; i < v.length; i++) Tprint(String.valueOf(v[i]));
        Tstop();
    }

    /** Coordinates with the metric in the head row. */
    public void printCoord(double[][] c, double[] metric) {
        if (!willPrint) return;
        Tstart();
        Trow();
        TprintBC("M");
        for (int k = 0; metric != null && k < metric.length; k++) Tprint(formatNumber(metric[k]));
        for (int i = 0; i < c.length; i++) {
            Trow();
            TprintBC(i);
            for (int k = 0; k < c[i].length; k++) Tprint(formatNumber(c[i][k]));
        }
        Tstop();
    }

    public void printMatrix(double[][] m) {
        if (!willPrint) return;
        Tstart();
        for (int i = 0; i < m.length; i++) {
            Trow();
            TprintBC(i);
            for (int j = 0; j < m[i].length; j++) Tprint(formatNumber(m[i][j]));
        }
        Tstop();
    }

    public void printMatrix(int[][] m) {
        if (!willPrint) return;
        Tstart();
        for (int i = 0; i < m.length; i++) {
            Trow();
            TprintBC(i);
            for (int j = 0; j < m[i].length; j++) Tprint(String.valueOf(m[i][j]));
        }
        Tstop();
    }

    /** The bond index matrix of the table. */
    public void printMatrix(BondTable bt) {
        if (!willPrint) return;
        printMatrix(bt.getMatrixArray());
    }

    /**
     * Coordinates with their metric weights: one row per coordinate row, marking the rows
     * listed in <code>marked</code> bold and showing for each row its value in
     * <code>values</code> (if that array is long enough).
     */
    public void printCoordEnchanced(double[][] coords, double[] metric, int[] marked, int[] values) {
        if (!willPrint) return;
        Tstart();
        Trow();
        TprintBC("#");
        for (int j = 0; coords.length > 0 && j < coords[0].length; j++)
            TprintBC("x" + j + (metric != null && j < metric.length ? " (" + formatNumber(metric[j]) + ")" : ""));
        TprintBC("value");
        for (int i = 0; i < coords.length; i++) {
            boolean m = false;
            for (int k = 0; marked != null && k < marked.length; k++) if (marked[k] == i) m = true;
            Trow();
            if (m) TprintB(String.valueOf(i)); else Tprint(String.valueOf(i));
            for (int j = 0; j < coords[i].length; j++) Tprint(formatNumber(coords[i][j]));
            Tprint(values != null && i < values.length ? String.valueOf(values[i]) : "");
        }
        Tstop();
    }
}
