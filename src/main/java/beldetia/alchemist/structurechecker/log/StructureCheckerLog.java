/*
 * Collects per-structure check results into one temporary text file per source file, then
 * assembles those files under a summary header into a single report. A caller gets an instance
 * from createLog, calls the addEntry overloads as structures are processed, sets the summary
 * counters through the setters, and finally calls a saveLog overload. Each entry becomes one
 * tab-separated line holding structure index, result name, fixer name or "-", and the fixed flag.
 * The two maps are package-visible because the view class reads the same writers and temporary
 * files to build its tables.
 */
package beldetia.alchemist.structurechecker.log;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.fixers.StructureFixer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class StructureCheckerLog {

    /**
     * Captured once in the constructor and printed in the header's "Created at" line.
     */
    private final Date creationDate;

    /**
     * One row of the log; a null appliedFixer is written as "-".
     */
    static class LogEntry {

        private final File sourceFile;
        private final int structureIndex;
        private final StructureCheckerResult result;
        private final StructureFixer appliedFixer;
        private final boolean fixed;

        public LogEntry(File sourceFile, int structureIndex, StructureCheckerResult result, StructureFixer appliedFixer, boolean fixed) {
            this.sourceFile = sourceFile;
            this.structureIndex = structureIndex;
            this.result = result;
            this.appliedFixer = appliedFixer;
            this.fixed = fixed;
        }
    }


    // source file -> writer of its temporary log file
    final Map<File, FileWriter> loggers = new HashMap<File, FileWriter>();
    // writer -> its temporary log file
    final Map<FileWriter, File> writers = new HashMap<FileWriter, File>();


    /**
     * These counters are not derived from the entries; they keep whatever the setters last stored
     * and default to zero, and only getHeaderData reads them.
     */
    private int checkedStructureCount;
    private int automaticallyFixedStructureCount;
    private int userFixedStructureCount;

    private int savedWithErrorsCount;
    private int savedToOutputCount;
    private int savedToProblemCount;
    private int notSavedCount;

    private int structureWithDetectedProblemsCount;
    /**
     * Chooses between the cancelled and completed message in the header.
     */
    private boolean canceled;

    public static StructureCheckerLog createLog() {
        return new StructureCheckerLog();
    }

    /**
     * Builds the report in a fresh temporary file through the File overload, then copies that file
     * to the stream in 1024-byte chunks; the stream is flushed but left open for the caller.
     */
    public static void saveLog(OutputStream output, StructureCheckerLog log) throws IOException {
        final File outputFile = File.createTempFile("structureChecker", "log");
        saveLog(outputFile, log);
        final FileInputStream input = new FileInputStream(outputFile);

        final byte[] buffer = new byte[1024];
        int length = input.read(buffer);
        // read returns -1 at end of file, which ends the loop; each chunk is copied into an array
        // of exactly length bytes because write(byte[]) sends the whole array, so stale bytes from
        // an earlier, longer read are never written.
        while (length > 0) {
            final byte[] fbuf = new byte[length];
            System.arraycopy(buffer, 0, fbuf, 0, length);
            output.write(fbuf);
            length = input.read(buffer);
        }
        input.close();
        output.flush();
    }

    public static void saveLog(File outputFile, StructureCheckerLog log) throws IOException {
        // sort the list of input file names
        final File[] files = log.loggers.keySet().toArray(new File[0]);
        // Sorting by absolute path makes the section order stable, e.g. /a/x.sdf is written before
        // /b/y.sdf whatever order the entries arrived in.
        Arrays.sort(files, new Comparator<File>() {
            public int compare(File o1, File o2) {
                return o1.getAbsolutePath().compareTo(o2.getAbsolutePath());
            }
        });

        final FileChannel out = new FileOutputStream(outputFile).getChannel();
        out.position(out.size());
        // The header goes first, then one section per source file with its own "Input File:" line
        // and column titles.
        out.write(ByteBuffer.wrap(log.getHeaderData().getBytes()));

        for (int i = 0; i < files.length; i++) {
            out.write(ByteBuffer.wrap(("\nInput File: " + files[i].getAbsolutePath() + "\n").getBytes()));
            out.write(ByteBuffer.wrap("Structure\tProblem\tApplied Fix\tFixed\n".getBytes()));
            final FileWriter writer = log.loggers.get(files[i]);
            // Buffered lines only reach the temporary file on flush; the writer is not closed, so
            // entries added after saving still go to the same file.
            writer.flush();
            // The writers map turns the source file's writer back into the temporary file it
            // writes to.
            final FileChannel in = new FileInputStream(log.writers.get(log.loggers.get(files[i]))).getChannel();
            // Copies the whole temporary file from offset 0 to the end of the report.
            in.transferTo(0, in.size(), out);
            in.close();
        }
        out.close();
    }


    /**
     * Private so that createLog is the only way to obtain a log.
     */
    private StructureCheckerLog() {
        this.creationDate = new Date();
    }

    /**
     * The first entry for a source file creates its temporary file and writer and records them in
     * both maps; later entries for that file append to the same writer. If the temporary file
     * cannot be created, writer stays null and the entry is dropped.
     */
    private void addEntry(LogEntry entry) {
        FileWriter writer = null;
        if (loggers.containsKey(entry.sourceFile)) {
            writer = loggers.get(entry.sourceFile);
        } else {
            try {
                final File tempFile = File.createTempFile("structureChecker", "log");
                writer = new FileWriter(tempFile);
                loggers.put(entry.sourceFile, writer);
                writers.put(writer, tempFile);
            } catch (IOException e) {
            }
        }
        if (writer != null) {
            try {
                // Example: index 3, result named "Valence", no fixer, fixed false gives the line
                // "3\tValence\t-\tfalse".
                writer.write(entry.structureIndex + "\t" + entry.result.getName() + "\t" +
                        (entry.appliedFixer == null ? "-" : entry.appliedFixer.getName() ) + "\t" + entry.fixed + "\n");
            } catch (IOException e) {
            }
        }
    }

    /**
     * No fixer is recorded; the caller states whether the structure counts as fixed.
     */
    public void addEntry(File sourceFile, int structureIndex, StructureCheckerResult result, boolean fixed) {
        addEntry(sourceFile, structureIndex, result, null, fixed);
    }

    /**
     * Supplying a fixer always marks the entry as fixed.
     */
    public void addEntry(File sourceFile, int structureIndex, StructureCheckerResult result, StructureFixer appliedFixer) {
        addEntry(sourceFile, structureIndex, result, appliedFixer, true);
    }

    /**
     * Each result is recorded as unfixed with no fixer.
     */
    public void addEntry(File sourceFile, int structureIndex, StructureCheckerResult[] result) {
        addEntry(sourceFile, structureIndex, result, false);
    }

    /**
     * Writes one line per result, all with the same structure index; an empty array writes nothing
     * and creates no temporary file.
     */
    public void addEntry(File sourceFile, int structureIndex, StructureCheckerResult[] result, boolean fixed) {
        for (int i = 0; i < result.length; i++) {
            addEntry(sourceFile, structureIndex, result[i], fixed);
        }
    }

    private void addEntry(File sourceFile, int structureIndex, StructureCheckerResult result, StructureFixer appliedFixer, boolean fixed) {
        addEntry(new LogEntry(sourceFile, structureIndex, result, appliedFixer, fixed));
    }

    /**
     * Package-private so the view can show the same header the saved report starts with.
     */
    String getHeaderData() {
        final StringBuffer header = new StringBuffer();
        header.append("Structure Checker Log File\n\n");

        header.append("Structures checked: \t" + checkedStructureCount + "\n");
        header.append("Structures with problems: \t" + structureWithDetectedProblemsCount + "\n");
        header.append("\n");
        header.append("Structures fixed automatically: \t" + automaticallyFixedStructureCount + "\n");
        header.append("Structures fixed manually: \t" + userFixedStructureCount + "\n");
        header.append("Unfixed structures: \t" + savedWithErrorsCount + "\n");
        header.append("\n");
        header.append("Accepted structures: \t" + savedToOutputCount + "\n");
        // The discarded figure depends on whether anything was accepted: output 5, problem 2,
        // not-saved 7 prints 2; output 0 prints 7.
        header.append("Discarded structures: \t" + (savedToOutputCount > 0 ? savedToProblemCount : notSavedCount) + "\n");
        header.append("\n");
        header.append((canceled ? "Progress has been cancelled.\n\n" : "Progress has been completed succesfully.\n\n"));
        header.append("Created at " + creationDate.toString() + " with BeldeTia's Structure Checker\n\n");

        return header.toString();
    }

    public void setCheckedStructureCount(int checkedStructureCount) {
        this.checkedStructureCount = checkedStructureCount;
    }

    public void setAutomaticallyFixedStructureCount(int automaticallyFixedStructureCount) {
        this.automaticallyFixedStructureCount = automaticallyFixedStructureCount;
    }

    public void setUserFixedStructureCount(int userFixedStructureCount) {
        this.userFixedStructureCount = userFixedStructureCount;
    }

    public void setSavedWithErrorsCount(int savedWithErrorsCount) {
        this.savedWithErrorsCount = savedWithErrorsCount;
    }

    public void setSavedToOutputCount(int savedToOutputCount) {
        this.savedToOutputCount = savedToOutputCount;
    }

    public void setSavedToProblemCount(int savedToProblemCount) {
        this.savedToProblemCount = savedToProblemCount;
    }

    public void setNotSavedCount(int notSavedCount) {
        this.notSavedCount = notSavedCount;
    }

    public void setStructureWithDetectedProblemsCount(int structureWithDetectedProblemsCount) {
        this.structureWithDetectedProblemsCount = structureWithDetectedProblemsCount;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }
}
