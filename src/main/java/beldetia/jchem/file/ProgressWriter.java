package beldetia.jchem.file;

import java.io.PrintStream;

/**
 * Follows the progress of a long task (import, export, recalculation of a table) between a
 * minimum and a maximum. This plain writer reports on the console: texts on standard output,
 * logged errors on standard error. It is never cancelled; the GUI subclass can be.
 */
public class ProgressWriter {

    protected long min;
    protected long max;
    protected long progress;
    protected String note;
    protected String text;

    /**
     * Time of the first progress after the last reset, for the remaining time estimate.
     */
    protected long startTime;
    protected long startProgress;

    protected PrintStream out = System.out;
    protected PrintStream err = System.err;

    /**
     * @param note secondary message
     * @param min value of progress at the start
     * @param max value of progress at the end
     */
    public ProgressWriter(String note, long min, long max) {
        this.note = note;
        this.min = min;
        this.max = max;
        this.progress = min;
        startTime = System.currentTimeMillis();
        startProgress = min;
    }

    /**
     * Sets the current progress.
     */
    public void setProgress(long nv) {
        progress = nv;
    }

    /**
     * Returns the current progress.
     */
    public long getProgress() {
        return progress;
    }

    /**
     * Sets the secondary message.
     */
    public void setNote(String note) {
        this.note = note;
    }

    /**
     * Returns the secondary message.
     */
    public String getNote() {
        return note;
    }

    /**
     * Sets the main message and writes it to the console.
     */
    public void setText(String text) {
        this.text = text;
        if (out != null && text != null) {
            out.print(text);
            out.flush();
        }
    }

    /**
     * Sets the end value of the progress.
     */
    public void setMaximum(long m) {
        max = m;
    }

    /**
     * Sets the progress back to the start and restarts the time estimate.
     */
    public void reset() {
        progress = min;
        startTime = System.currentTimeMillis();
        startProgress = min;
    }

    /**
     * Reports an error of the task.
     *
     * @param level 0 for an error, higher values for less severe messages
     * @param msg message
     * @param e cause, may be null
     */
    public void log(int level, String msg, Throwable e) {
        if (err == null) {
            return;
        }
        err.println(msg);
        if (e != null) {
            err.println("    " + e);
        }
        err.flush();
    }

    /**
     * Returns true if the user cancelled the task. This writer cannot be cancelled.
     */
    public boolean isCanceled() {
        return false;
    }

    /**
     * Ends the progress report.
     */
    public void close() {
        if (out != null) {
            out.flush();
        }
    }

    /**
     * Estimates the remaining time from the speed since the last reset:
     * "Remaining time: M minute   S seconds", or a blank line before the first progress.
     */
    protected String getExpTimeString() {
        long done = progress - startProgress;
        long left = max - progress;
        if (done <= 0 || left < 0) {
            return " ";
        }
        long elapsed = System.currentTimeMillis() - startTime;
        long remaining = elapsed * left / done / 1000;
        long minutes = remaining / 60;
        long seconds = remaining % 60;
        return "Remaining time: " + minutes + " minute   " + seconds + " seconds";
    }
}
