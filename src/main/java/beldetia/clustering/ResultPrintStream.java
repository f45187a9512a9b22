package beldetia.clustering;

import java.io.PrintStream;

/**
 * Writes result rows as text lines, the values separated by tabulators. With formatting on,
 * floating-point numbers are written with four decimals; with formatting off they are written
 * in full, so that the file can be read back exactly.
 */
public class ResultPrintStream extends ResultProcessor {

    private final PrintStream out;
    private final StringBuffer line = new StringBuffer();
    private boolean formatting = true;

    public ResultPrintStream(PrintStream out) {
        this.out = out;
    }

    /**
     * Switches the formatting of floating-point numbers on or off.
     */
    public void setFormating(boolean b) {
        formatting = b;
    }

    private void append(String s) {
        if (line.length() > 0) {
            line.append('\t');
        }
        line.append(s);
    }

    public void setInt(int value) {
        append(String.valueOf(value));
    }

    public void setFloat(float value) {
        append(formatting ? String.format(java.util.Locale.US, "%.4f", value)
                          : String.valueOf(value));
    }

    public void writeln() {
        out.println(line.toString());
        out.flush();
        line.setLength(0);
    }

    /**
     * Writes the header as a line of its own.
     */
    public void writeHeader(String header) {
        out.println(header);
        out.flush();
    }
}
