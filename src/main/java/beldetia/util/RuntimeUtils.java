/*
 * Runs external programs through Runtime.exec and drains their stdout and stderr on background
 * threads, so the child cannot block on a full pipe. startProcess resolves the executable name on
 * Windows, launches the process, and starts one reaper thread per output stream; each reaper
 * copies bytes into a PrintStream supplied by the caller. Procezz bundles the process with those
 * two threads. The exec overloads capture both streams in memory, wait for the process and both
 * reapers, and throw a RuntimeException when the exit code differs from the expected one.
 * Environment lookup falls back to parsing the output of a listing command when System.getenv
 * raises an Error.
 */
package beldetia.util;

import beldetia.util.concurrent.util.LogUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Util to execute external programs on commandline and manage io streams
 * correctly
 *
 */
public class RuntimeUtils {

    private static final Logger logger = Logger.getLogger(RuntimeUtils.class.getName());

    /**
     * Filled lazily by getEnvVar on its first fallback and reused afterwards; getEnvVars builds a
     * new map on each call and never writes this field.
     */
    private static Map envvars;

    /**
     * Pairs a started process with the two threads draining its stdout and stderr, so that waiting
     * covers the copied output and not only the process exit.
     */
    public static class Procezz {

        private Process process;
        private Thread outReaper;
        private Thread errReaper;

        public Procezz(Process process,
                       Thread outReaper,
                       Thread errReaper) {
            this.process = process;
            this.outReaper = outReaper;
            this.errReaper = errReaper;
        }

        /**
         * Joins both reapers after the process exits, because the process can end before its last
         * output has been copied; without the joins, a caller reading a capture buffer could see
         * partial text.
         */
        public int waitFor() throws InterruptedException {
            int exitCode = process.waitFor();
            this.outReaper.join();
            this.errReaper.join();
            return exitCode;
        }

        /**
         * Only the process is terminated; the reapers stop by themselves once their streams reach
         * end of file or fail.
         */
        public void destroy() {
            this.process.destroy();
        }

        public OutputStream getStdInput() {
            return this.process.getOutputStream();
        }

    }

    private RuntimeUtils() {
    }

    /**
     * A substring match on os.name, so any value containing "Windows" counts.
     */
    public static boolean isWindows() {
        return System.getProperties().getProperty("os.name").indexOf("Windows") != -1;
    }

    /**
     * Splits each output line at its first '=', so "A=b=c" gives key "A" and value "b=c"; a later
     * duplicate key overwrites an earlier one. A reaper echoes the listing's stderr to System.err.
     */
    public static Map getEnvVars() throws IOException {
        Map<String, String> envvars = new HashMap<String, String>();
        String listingCmd = "env";
        if (isWindows()) {
            listingCmd = "cmd /c set";
        }
        Process p = Runtime.getRuntime().exec(listingCmd);
        startStreamReaper(listingCmd, p.getErrorStream(), System.err);

        BufferedReader buffreader =
                new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line = buffreader.readLine();
        while (line != null) {
            int eqpos = line.indexOf('=');
            String key = line.substring(0, eqpos);
            String value = line.substring(eqpos + 1);
            envvars.put(key, value);

            line = buffreader.readLine();
        }

        return envvars;
    }

    /**
     * out receives the child's stdout and err its stderr; when either is null, that stream is
     * still read but its text is dropped.
     */
    public static Procezz startProcess(String[] arguments,
                                       File workDir,
                                       PrintStream out,
                                       PrintStream err) throws IOException {
        return RuntimeUtils.startProcess(arguments,
                                         workDir,
                                         new PrintStream[]{out, err},
                                         null);
    }

    /**
     * reapersHolder, when given, must have exactly two slots and receives the stdout and stderr
     * reapers in that order; the length is checked only after the process has already started.
     */
    private static Procezz startProcess(String[] arguments,
                                        File workDir,
                                        PrintStream[] captStreams,
                                        Thread[] reapersHolder) throws IOException {
        final String[] os = fixWindowsExecExt(arguments);

        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Starting " + argsToLine(os) + "...");
        }
        Process p = Runtime.getRuntime().exec(os, null, workDir);

        // Both reapers start before any wait, so a child that writes a lot cannot stall on a full
        // pipe.
        Thread outReaper = startStreamReaper(os[0], p.getInputStream(), captStreams[0]);
        Thread errReaper = startStreamReaper(os[0], p.getErrorStream(), captStreams[1]);

        if (reapersHolder != null) {
            if (reapersHolder.length != 2) {
                throw new IllegalArgumentException("The reapers' holder must except exactly two elements instead of " +
                                                   reapersHolder.length);
            }
            reapersHolder[0] = outReaper;
            reapersHolder[1] = errReaper;
        }
        return new Procezz(p, outReaper, errReaper);
    }

    /**
     * On Windows, when arguments[0] is not an existing file, tries appending ".exe" and then
     * ".bat"; for example, "tool" becomes "tool.exe" in the caller's own array when that file
     * exists. Off Windows, or when no candidate exists, the same array comes back unchanged.
     */
    private static String[] fixWindowsExecExt(String[] arguments) throws FileNotFoundException {
        if (isWindows()) {
            File f = new File(arguments[0]);
            if (f.exists()) {
                return arguments;
            }

            String fname = arguments[0] + ".exe";
            f = new File(fname);
            if (f.exists()) {
                arguments[0] = fname;
                return arguments;
            }

            fname = arguments[0] + ".bat";
            f = new File(fname);
            if (f.exists()) {
                String[] args = new String[arguments.length + 2];
                args[0] = fname;
                args[1] = "/C";
                for (int i = 0; i < arguments.length; i++) {
                    args[i + 2] = arguments[i];
                }

                return args;
            }
        }

        return arguments;
    }

    /**
     * Appends a space after every argument; used only to build log messages.
     */
    private static String argsToLine(String[] arguments) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < arguments.length; i++) {
            String arg = arguments[i];
            sb.append(arg).append(" ");
        }
        return sb.toString();
    }

    private static Thread startStreamReaper(final String programName,
                                            final InputStream inputStream,
                                            final PrintStream out) {
        // Log label made of the program name and the stream's target; a target other than
        // System.out or System.err appears through its toString.
        final String streamName = (programName +
                                   "::" +
                                   (out == System.out ? "System.out" : (out == System.err ? "System.err" : out)));
        Thread streamReaper = new Thread() {
            public void run() {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("Stream reaper for " + streamName + " is started.");
                }
                try {
                    // Reads chunks of up to 4096 bytes and decodes each one with the platform
                    // default charset before printing it.
                    byte[] buffer = new byte[4096];
                    int count = inputStream.read(buffer);
                    while (count != -1) {
                        String text = new String(buffer, 0, count);
                        if (logger.isLoggable(Level.FINEST)) {
                            logger.finest(text);
                        }
                        if (out != null) out.print(text);
                        count = inputStream.read(buffer);
                    }
                } catch (Throwable readError) {
                    System.err.println(readError);
                } finally {
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.finest("Stream reaper for " + streamName + " is finished.");
                    }
                    // Closed in finally, so the pipe is released whether reading ended normally or
                    // failed.
                    try {
                        inputStream.close();
                    } catch (Throwable closeError) {
                        closeError.printStackTrace();
                    }
                }
            }
        };
        if (logger.isLoggable(Level.FINE)) logger.fine("Starting stream reaper for " + streamName + "...");
        streamReaper.start();
        return streamReaper;
    }


    public static String exec(String[] arguments) throws IOException, InterruptedException {
        return exec(arguments, (File) null, 0);
    }

    public static String exec(String[] arguments, int exitCode) throws IOException, InterruptedException {
        return exec(arguments, (File) null, exitCode);
    }

    /**
     * Both streams are captured in memory; on an unexpected exit code, the exception message is
     * the captured stderr.
     */
    public static String exec(String[] arguments, File workDir, int exitCode) throws IOException, InterruptedException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(bout);

        ByteArrayOutputStream berr = new ByteArrayOutputStream();
        PrintStream err = new PrintStream(berr);

        Procezz p = startProcess(arguments, workDir, out, err);
        if (p.waitFor() != exitCode) {
            throw new RuntimeException(berr.toString());
        }
        return new String(bout.toByteArray());
    }

    public static String exec(final String[] arguments, final String input) throws IOException, InterruptedException {
        return exec(arguments, input, 0);
    }

    /**
     * Writes input on a separate thread, so that a child printing before it reads cannot deadlock
     * against the caller. The writer thread is not joined. On an unexpected exit code, the message
     * holds the command line and then stdout and stderr between dashed rules.
     */
    public static String exec(final String[] arguments, final String input, int exitCode) throws IOException, InterruptedException {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Starting " + argsToLine(arguments) + ", input=" + input + "...");
        }
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(bout);

        ByteArrayOutputStream berr = new ByteArrayOutputStream();
        PrintStream err = new PrintStream(berr);

        final Procezz p = startProcess(arguments, null, out, err);
        Thread t = new Thread() {
            public void run() {
                OutputStream appInStream = new BufferedOutputStream(p.getStdInput());
                try {
                    appInStream.write(input.getBytes());
                    // Flushed so that buffered bytes reach the child; the stream is not closed
                    // here.
                    appInStream.flush();
                } catch (IOException e) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.fine(e.getMessage() + ": " + LogUtil.stackTrace(e));
                    }
                }
            }
        };
        t.start();
        if (p.waitFor() != exitCode) {
            throw new RuntimeException(argsToLine(arguments) + " failed with:\n----------------------" +
                                       bout.toString() + "\n" + berr.toString() + "\n----------------------");
        }

        return new String(bout.toByteArray());
    }

    /**
     * Manual check of the input overload: feeds one line of text to a command-line program.
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        RuntimeUtils.exec(new String[]{"sqlplus",
                                              "-L",
                                              "system@mydb",
                                              "@C:\\Users\\jsmith\\work@box\\fs12969.sql"},
                                 "PASSWORD\n");
    }

    /**
     * System.getenv is tried first; only when it throws an Error is the listing command parsed,
     * once, with the map cached in envvars for later calls. A variable missing from the source
     * that is used yields null.
     */
    public static String getEnvVar(String var) throws IOException {        
        try {
            return System.getenv(var);
        } catch (Error e) {
            if (envvars == null) {
                envvars = getEnvVars();
            }
            return (String)envvars.get(var);
        }
    }
}
