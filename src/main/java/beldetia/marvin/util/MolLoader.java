package beldetia.marvin.util;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MRecordParseException;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Loads molecules from a stream, a file or a URL, in its own thread or synchronously.
 * When loading is finished, the handler is notified. The handler may schedule a second run
 * (on the event dispatch thread) that notifies it again, with {@link #isSecondRun()} true.
 */
public class MolLoader implements Runnable {
    /** Id of the loader of abbreviated groups: their text is read, not molecules. */
    public static final long ABBREVGROUPS_ID = 0x10200L;

    /**
     * Receives the loaded molecules.
     */
    public interface Handler {
        /**
         * Called when the loader finished.
         * @param ml the loader
         * @return true if the molecules cannot be used (error)
         */
        boolean molLoaderFinished(MolLoader ml);
    }

    private InputStream inputStream;
    private final URL base;
    private final String fspec;
    private String fmtspec;
    private final long id;
    private Handler handler;
    private final ErrorDisplay errorDisplay;
    private Component parent;
    private final boolean dontParseFspec;
    private final int debug;

    private volatile Thread thread = null;
    private volatile boolean killed = false;
    private boolean secondRun = false;
    private File file = null;
    private Molecule[] mols = null;
    private Vector<String> script = null;
    private String abbrevGroups = null;
    private boolean animated = false;

    /**
     * Creates a loader that reads a stream.
     * @param is             the stream
     * @param fmtspec        the format and options ("format:options"), may be empty
     * @param id             the id of the loader
     * @param h              the handler
     * @param ed             the error display
     * @param parent         the parent component of dialogs
     * @param dontParseFspec true if the format is not guessed from a file name
     * @param debug          the debug level
     */
    public MolLoader(InputStream is, String fmtspec, long id, Handler h, ErrorDisplay ed,
                     Component parent, boolean dontParseFspec, int debug) {
        this.inputStream = is;
        this.base = null;
        this.fspec = null;
        this.fmtspec = fmtspec;
        this.id = id;
        this.handler = h;
        this.errorDisplay = ed;
        this.parent = parent;
        this.dontParseFspec = dontParseFspec;
        this.debug = debug;
    }

    /**
     * Creates a loader that reads a file, a URL, or the molecule given in the file
     * specification itself (a molecule file's contents).
     * @param base           the base URL of relative paths, null for local files
     * @param fspec          the file name, URL or molecule source
     * @param id             the id of the loader
     * @param h              the handler
     * @param ed             the error display
     * @param parent         the parent component of dialogs
     * @param fmtspec        the format and options, may be empty
     * @param dontParseFspec true if fspec is the molecule source
     * @param debug          the debug level
     * @throws MalformedURLException if fspec is not a valid URL
     */
    public MolLoader(URL base, String fspec, long id, Handler h, ErrorDisplay ed,
                     Component parent, String fmtspec, boolean dontParseFspec, int debug)
            throws MalformedURLException {
        this.inputStream = null;
        this.base = base;
        this.fspec = fspec;
        this.fmtspec = fmtspec;
        this.id = id;
        this.handler = h;
        this.errorDisplay = ed;
        this.parent = parent;
        this.dontParseFspec = dontParseFspec;
        this.debug = debug;
        if (!contentsSpecified() && base != null && !new File(fspec).isAbsolute()) {
            new URL(base, fspec); // check the URL
        }
    }

    /** Tells whether the molecule source is given directly (not a file or URL to read). */
    public boolean contentsSpecified() {
        return inputStream == null && fspec != null
                && (dontParseFspec || fspec.indexOf('\n') >= 0);
    }

    public long getId() {
        return id;
    }

    /** Returns the loaded file, or null if the source was not a local file. */
    public File getFile() {
        return file;
    }

    /** Returns the path (file name or URL) the molecules were loaded from, or null. */
    public String getPath() {
        return contentsSpecified() ? null : fspec;
    }

    /** Returns the loaded molecules, or null. */
    public Molecule[] getMols() {
        return mols;
    }

    /** Returns the lines of a loaded RasMol script (a ".spt" file), or null. */
    public Vector getScript() {
        return script;
    }

    /** Returns the text of the loaded abbreviated groups, or null. */
    public String getAbbrevGroups() {
        return abbrevGroups;
    }

    /** Tells whether the molecules are the frames of an animation (format option "A"). */
    public boolean isAnimated() {
        return animated;
    }

    public boolean isSecondRun() {
        return secondRun;
    }

    public boolean isAlive() {
        Thread t = thread;
        return t != null && t.isAlive();
    }

    /** Starts loading in a new thread. */
    public void startThread() {
        Thread t = new Thread(this, "MolLoader " + id);
        t.setDaemon(true);
        thread = t;
        t.start();
    }

    /** Stops the loader: the handler is not notified. */
    public void die() {
        killed = true;
        Thread t = thread;
        if (t != null) {
            t.interrupt();
        }
    }

    /**
     * Prepares the second run, which notifies the handler again.
     * @param h      the handler
     * @param parent the parent component of dialogs
     */
    public void initSecondRun(Handler h, Component parent) {
        this.handler = h;
        this.parent = parent;
        this.secondRun = true;
    }

    /** Releases the loaded objects. */
    public void clear() {
        mols = null;
        script = null;
        abbrevGroups = null;
    }

    public void run() {
        if (!secondRun) {
            load();
        }
        if (!killed) {
            handler.molLoaderFinished(this);
        }
    }

    private void load() {
        String[] fo = splitFormat(fmtspec);
        String fmt = fo[0];
        String opts = fo[1];
        animated = opts != null && opts.indexOf('A') >= 0 && opts.indexOf(',') < 0 && opts.length() <= 2;
        InputStream in = null;
        try {
            in = openStream();
            if (id == ABBREVGROUPS_ID) {
                abbrevGroups = readText(in);
                return;
            }
            if (fspec != null && fspec.toLowerCase().endsWith(".spt")) {
                script = new Vector<String>();
                BufferedReader r = new BufferedReader(new InputStreamReader(in));
                String line;
                while ((line = r.readLine()) != null) {
                    script.add(line);
                }
                return;
            }
            MolInputStream mis = new MolInputStream(in, fmt);
            MRecordImporter mri = createImporter(mis, opts, debug);
            List<Molecule> l = new ArrayList<Molecule>();
            Molecule m;
            while (!killed && (m = mri.readMol(null)) != null) {
                l.add(m);
            }
            mols = l.toArray(new Molecule[l.size()]);
        } catch (SecurityException ex) {
            if (errorDisplay != null) {
                errorDisplay.firewallError(ex, "file");
            }
        } catch (Exception ex) {
            if (!killed && errorDisplay != null) {
                errorDisplay.error("Cannot load molecule "
                        + (contentsSpecified() ? "" : fspec), ex);
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    // closing failed, the data was read
                }
            }
        }
    }

    private InputStream openStream() throws IOException {
        if (inputStream != null) {
            InputStream in = inputStream;
            inputStream = null;
            return in;
        }
        if (contentsSpecified()) {
            return new ByteArrayInputStream(fspec.getBytes("UTF-8"));
        }
        File f = new File(fspec);
        if (base == null || f.isAbsolute()) {
            if (f.exists()) {
                file = f;
                return new java.io.FileInputStream(f);
            }
            return new URL(fspec).openStream();
        }
        URL url = new URL(base, fspec);
        if ("file".equals(url.getProtocol())) {
            file = new File(url.getPath());
        }
        return url.openStream();
    }

    private static String readText(InputStream in) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = r.readLine()) != null) {
            sb.append(line).append('\n');
        }
        return sb.toString();
    }

    private static String[] splitFormat(String fmtspec) {
        String[] r = new String[2];
        if (fmtspec == null || fmtspec.length() == 0) {
            return r;
        }
        int i = fmtspec.indexOf(':');
        if (i < 0) {
            r[0] = fmtspec;
        } else {
            r[0] = i > 0 ? fmtspec.substring(0, i) : null;
            r[1] = fmtspec.substring(i + 1);
            if (r[1].length() == 0) {
                r[1] = null;
            }
        }
        return r;
    }

    /**
     * Creates an importer.
     * @param mis  the input
     * @param opts the import options, may be null
     * @return the importer
     * @throws MolFormatException if the format is not recognized
     * @throws IOException on read error
     */
    public static MRecordImporter createImporter(MolInputStream mis, String opts)
            throws MolFormatException, IOException {
        return createImporter(mis, opts, 0);
    }

    /**
     * Creates an importer.
     * @param mis   the input
     * @param opts  the import options, may be null
     * @param debug the debug level: above 0 the recognized format is printed
     * @return the importer
     * @throws MolFormatException if the format is not recognized
     * @throws IOException on read error
     */
    public static MRecordImporter createImporter(MolInputStream mis, String opts, int debug)
            throws MolFormatException, IOException {
        MRecordImporter mri = new MRecordImporter(mis, mis.getFormat());
        if (opts != null && opts.length() != 0) {
            mri.setOptions(opts);
        }
        if (debug > 0) {
            System.err.println("Importing " + mri.getFormat() + " format");
        }
        return mri;
    }

    /**
     * Reads all the records and fuses them into one molecule.
     * @param mri the importer
     * @param mol the molecule that receives the first record
     * @return the fused molecule, or null if there are no records
     * @throws MRecordParseException if the input cannot be split into records
     * @throws MolFormatException on a format error
     * @throws IOException on read error
     */
    public static Molecule readMultiSet(MRecordImporter mri, Molecule mol)
            throws MRecordParseException, MolFormatException, IOException {
        return mri.readMultiSet(mol);
    }
}
