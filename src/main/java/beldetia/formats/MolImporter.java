package beldetia.formats;

import beldetia.marvin.io.MDocSource;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.SeekableInputStream;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.util.iterator.MoleculeIterator;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads molecules from a file, a URL or a stream, in any supported format. If no format is
 * given, it is recognized from the content (and the file name).
 *
 * <pre>
 * MolImporter mi = new MolImporter("in.sdf");
 * Molecule mol;
 * while ((mol = mi.read()) != null) {
 *     ...
 * }
 * mi.close();
 * </pre>
 *
 * The static <code>importMol</code> methods convert a string or byte array to a molecule.
 */
public class MolImporter extends MDocSource {

    private MRecordImporter importer;
    /** Whether the records are merged into one molecule of atom sets (option MULTISET). */
    private boolean multiSet;
    private MolInputStream molInputStream;
    private File file;
    private String fileName;

    /** Index of the next record. */
    private int recordCount = 0;
    /** Number of records read so far (highest index reached). */
    private int recordCountMax = 0;
    private boolean endReached = false;

    /** Start positions and line counts of the records read so far, for seeking back. */
    private List<Long> recordPositions = new ArrayList<Long>();
    private List<Integer> recordLines = new ArrayList<Integer>();

    private MProgressMonitor progressMonitor;
    private Component parentComponent;
    private String progressMessage;
    private javax.swing.ProgressMonitor swingMonitor;

    /**
     * Opens a file (or URL) and recognizes its format. Options may follow the name in braces,
     * e.g. "a.smi{smiles:c}".
     */
    public MolImporter(String fname) throws MolFormatException, IOException {
        this(fname, (String) null);
    }

    /**
     * Opens a file (or URL).
     * @param fname the file name, options may follow in braces
     * @param opts the format and options ("smiles", "sdf:...", "" or null to recognize)
     */
    public MolImporter(String fname, String opts) throws MolFormatException, IOException {
        String[] fo = MFileFormatUtil.splitFileAndOptions(fname);
        fname = fo[0];
        if ((opts == null || opts.length() == 0) && fo[1] != null) {
            opts = fo[1];
        }
        init(openFile(fname), fname, opts);
    }

    /**
     * Opens a file and shows the progress of reading in a dialog over the given component.
     * @param fname the file name, options may follow in braces
     * @param parent the parent of the progress dialog
     * @param msg the message of the dialog; "%p" is replaced by the percentage read
     */
    public MolImporter(String fname, Component parent, String msg)
            throws MolFormatException, IOException {
        this(fname, (String) null);
        this.parentComponent = parent;
        this.progressMessage = msg;
    }

    /** Opens a file and recognizes its format. */
    public MolImporter(File f) throws MolFormatException, IOException {
        this(f, null);
    }

    /** Opens a file in the given format (null or "" to recognize). */
    public MolImporter(File f, String opts) throws MolFormatException, IOException {
        file = f;
        init(new SeekableInputStream(f), f.getPath(), opts);
    }

    /** Reads a stream and recognizes its format. */
    public MolImporter(InputStream is) throws MolFormatException, IOException {
        this(is, null, null);
    }

    /** Reads a stream in the given format (null or "" to recognize). */
    public MolImporter(InputStream is, String opts) throws MolFormatException, IOException {
        this(is, opts, null);
    }

    /**
     * Reads a stream.
     * @param is the stream
     * @param opts the format and options, null or "" to recognize
     * @param enc the character encoding, or null to detect it
     */
    public MolImporter(InputStream is, String opts, String enc)
            throws MolFormatException, IOException {
        init0(is, null, opts, enc);
    }

    private InputStream openFile(String fname) throws IOException {
        if (fname.indexOf("://") > 0) {
            return new URL(fname).openStream();
        }
        File f = new File(fname);
        if (!f.exists()) {
            throw new FileNotFoundException(fname + " (No such file or directory)");
        }
        file = f;
        return new SeekableInputStream(f);
    }

    private void init(InputStream is, String fname, String opts)
            throws MolFormatException, IOException {
        init0(is, fname, opts, null);
    }

    private void init0(InputStream is, String fname, String opts, String enc)
            throws MolFormatException, IOException {
        fileName = fname;
        if (opts != null && opts.length() == 0) {
            opts = null;
        }
        String[] eo = MFileFormatUtil.getEncodingFromOptions(opts);
        if (eo != null) {
            if (eo[0] != null) {
                enc = eo[0];
            }
            opts = eo[1];
            if (opts.length() == 0) {
                opts = null;
            }
        }
        String format = null;
        String moduleOpts = null;
        if (opts != null) {
            String[] fa = MFileFormatUtil.splitFormatAndOptions(opts);
            multiSet = (MFileFormatUtil.preprocessFormatAndOptions(fa) & MFileFormatUtil.MULTISET) != 0;
            format = fa[0];
            moduleOpts = fa[1];
            if (format != null && moduleOpts != null && moduleOpts.length() != 0) {
                format = format + ":" + moduleOpts;
            }
        }
        if (format == null && fname != null) {
            String uf = MFileFormatUtil.getUnguessableFormat(fname);
            if (uf != null) {
                format = uf;
            }
        }
        if (is instanceof MolInputStream) {
            molInputStream = (MolInputStream) is;
        } else {
            molInputStream = new MolInputStream(is, format, enc, fname);
        }
        if (molInputStream.getFormat() == null) {
            String f = MFileFormatUtil.getMostLikelyMolFormat(fname);
            if (f != null) {
                molInputStream.setFormat(f);
            }
        }
        String recordFormat = molInputStream.getFormat();
        boolean extraOpts = (format == null || is instanceof MolInputStream) && moduleOpts != null
                && moduleOpts.length() != 0;
        if (extraOpts && recordFormat != null && recordFormat.indexOf(':') < 0) {
            // the record reader takes its own options (e.g. SMILES field names) too
            recordFormat = recordFormat + ":" + moduleOpts;
        }
        importer = new MRecordImporter(molInputStream, recordFormat);
        // options not carried by the format of the stream go to the import module directly
        if (extraOpts) {
            importer.setOptions(moduleOpts);
        }
    }

    // ------------------------------------------------------------------ static conversions

    /**
     * Imports a molecule from a string, recognizing its format.
     * @throws MolFormatException if the string cannot be parsed
     */
    public static Molecule importMol(String s) throws MolFormatException {
        return importMol(s, (String) null, (String) null);
    }

    /**
     * Imports a molecule from a string in the given format (null to recognize).
     */
    public static Molecule importMol(String s, String opts) throws MolFormatException {
        return importMol(s, opts, (String) null);
    }

    /**
     * Imports a molecule from a string.
     * @param s the molecule
     * @param opts the format and options, null to recognize
     * @param enc the encoding of the string, or null
     */
    public static Molecule importMol(String s, String opts, String enc)
            throws MolFormatException {
        byte[] b;
        try {
            b = enc != null ? s.getBytes(enc) : s.getBytes();
        } catch (UnsupportedEncodingException ex) {
            throw new MolFormatException(ex);
        }
        return importMol(b, opts, enc);
    }

    /**
     * Imports a molecule from a string into the given target.
     */
    public static void importMol(String s, Molecule target) throws MolFormatException {
        importMol(s.getBytes(), null, null, target);
    }

    /**
     * Imports a molecule from a byte array, recognizing its format.
     */
    public static Molecule importMol(byte[] b) throws MolFormatException {
        return importMol(b, null, null);
    }

    /**
     * Imports a molecule from a byte array in the given format (null to recognize).
     */
    public static Molecule importMol(byte[] b, String opts) throws MolFormatException {
        return importMol(b, opts, null);
    }

    /**
     * Imports a molecule from a byte array.
     * @param b the molecule
     * @param opts the format and options, null to recognize
     * @param enc the encoding, or null
     */
    public static Molecule importMol(byte[] b, String opts, String enc)
            throws MolFormatException {
        return importMol(b, opts, enc, null);
    }

    /**
     * Imports a molecule from a byte array into the given target (or a new molecule if null).
     */
    public static Molecule importMol(byte[] b, String opts, String enc, Molecule target)
            throws MolFormatException {
        MolImporter mi = null;
        try {
            mi = new MolImporter(new ByteArrayInputStream(b), opts, enc);
            Molecule mol;
            if (target != null) {
                mol = mi.read(target) ? target : null;
            } else {
                mol = mi.read();
            }
            if (mol == null) {
                throw new MolFormatException("No molecule in the input");
            }
            return mol;
        } catch (IOException ex) {
            throw new MolFormatException(ex);
        } finally {
            if (mi != null) {
                try {
                    mi.close();
                } catch (IOException ex) {
                    // nothing to do
                }
            }
        }
    }

    /**
     * Imports a document (molecule and graphical objects) from a byte array, recognizing its
     * format.
     */
    public static MDocument importDoc(byte[] b) throws MolFormatException {
        MolImporter mi = null;
        try {
            mi = new MolImporter(new ByteArrayInputStream(b));
            MDocument doc = mi.readDoc();
            if (doc == null) {
                throw new MolFormatException("No molecule in the input");
            }
            return doc;
        } catch (IOException ex) {
            throw new MolFormatException(ex);
        } finally {
            if (mi != null) {
                try {
                    mi.close();
                } catch (IOException ex) {
                    // nothing to do
                }
            }
        }
    }

    // ------------------------------------------------------------------ reading

    /**
     * Reads the next molecule.
     * @return the molecule, or null after the last one
     * @throws MolFormatException if the record cannot be parsed
     */
    public Molecule read() throws MolFormatException, IOException {
        beforeRead();
        try {
            // the molecule is created by the import module once it has seen the record, so
            // that e.g. a reaction is read into a reaction molecule
            Molecule mol = readRecord(null);
            afterRead(mol != null);
            return mol;
        } catch (MRecordParseException ex) {
            throw new MolFormatException(ex);
        }
    }

    /** The next record, or with MULTISET all the rest merged into one molecule. */
    private Molecule readRecord(Molecule mol)
            throws MRecordParseException, MolFormatException, IOException {
        if (!multiSet) {
            return importer.readMol(mol);
        }
        return importer.readMultiSet(mol != null ? mol : importer.createMol());
    }

    /**
     * Reads the next molecule into the given one.
     * @return false after the last molecule
     */
    public boolean read(Molecule mol) throws MolFormatException, IOException {
        beforeRead();
        try {
            Molecule m = readRecord(mol);
            afterRead(m != null);
            if (m != null && m != mol) {
                m.clonecopy(mol);
            }
            return m != null;
        } catch (MRecordParseException ex) {
            throw new MolFormatException(ex);
        }
    }

    /**
     * Reads the next record into the given molecule (or a new one if null).
     * @return the molecule read, or null after the last one
     */
    public Molecule readMol(Molecule mol) throws MolFormatException, IOException {
        beforeRead();
        try {
            Molecule m = readRecord(mol);
            afterRead(m != null);
            return m;
        } catch (MRecordParseException ex) {
            throw new MolFormatException(ex);
        }
    }

    /**
     * Reads the next document.
     * @return the document, or null after the last one
     */
    public MDocument readDoc() throws MolFormatException, IOException {
        beforeRead();
        try {
            MDocument doc = importer.readDoc();
            afterRead(doc != null);
            return doc;
        } catch (MRecordParseException ex) {
            throw new MolFormatException(ex);
        }
    }

    /**
     * Reads the next document into the given document and molecule (either may be null).
     * @param doc the document to fill, or null
     * @param mol the molecule to read into, or null
     * @return the document, or null after the last one
     */
    public MDocument readDoc(MDocument doc, Molecule mol) throws MolFormatException, IOException {
        if (mol == null) {
            MDocument d = readDoc();
            if (d != null && doc != null) {
                doc.clear();
                doc.setMainMoleculeGraph(d.getMainMoleculeGraph());
                return doc;
            }
            return d;
        }
        Molecule m = readMol(mol);
        if (m == null) {
            return null;
        }
        MDocument d = m.getDocument();
        if (d == null) {
            d = doc != null ? doc : new MDocument(m);
            if (d.getMainMoleculeGraph() != m) {
                d.setMainMoleculeGraph(m);
            }
        }
        return d;
    }

    /**
     * Reads the next document, for {@link MDocSource}. Parse errors are thrown as IOException.
     */
    public MDocument nextDoc() throws IOException {
        try {
            return readDoc();
        } catch (MolFormatException ex) {
            IOException ioe = new IOException(ex.getMessage());
            ioe.initCause(ex);
            throw ioe;
        }
    }

    /**
     * Skips the next record.
     * @return false at the end of the input
     */
    public boolean skipRecord() throws IOException {
        beforeRead();
        try {
            MRecord rec = importer.skipRecord();
            afterRead(rec != null);
            return rec != null;
        } catch (MRecordParseException ex) {
            IOException ioe = new IOException(ex.getMessage());
            ioe.initCause(ex);
            throw ioe;
        } catch (MolFormatException ex) {
            IOException ioe = new IOException(ex.getMessage());
            ioe.initCause(ex);
            throw ioe;
        }
    }

    private void beforeRead() {
        if (recordCount == recordPositions.size() && importer.isSeekable()) {
            recordPositions.add(importer.getFilePointer());
            recordLines.add(importer.getLineCount());
        }
        updateSwingMonitor();
    }

    private void afterRead(boolean ok) {
        if (ok) {
            ++recordCount;
            if (recordCount > recordCountMax) {
                recordCountMax = recordCount;
            }
        } else {
            endReached = true;
            while (recordPositions.size() > recordCount) {
                recordPositions.remove(recordPositions.size() - 1);
                recordLines.remove(recordLines.size() - 1);
            }
            closeSwingMonitor();
        }
    }

    private void updateSwingMonitor() {
        if (parentComponent == null || file == null) {
            return;
        }
        long len = file.length();
        if (len <= 0) {
            return;
        }
        int percent = (int) Math.min(100, importer.getFilePointer() * 100 / len);
        if (swingMonitor == null) {
            String note = progressMessage != null
                    ? progressMessage.replaceAll("%p", file.getName()) : file.getName();
            swingMonitor = new javax.swing.ProgressMonitor(parentComponent, note, null, 0, 100);
            swingMonitor.setMillisToDecideToPopup(500);
        }
        swingMonitor.setProgress(percent);
    }

    private void closeSwingMonitor() {
        if (swingMonitor != null) {
            swingMonitor.close();
            swingMonitor = null;
        }
    }

    // ------------------------------------------------------------------ seeking

    public boolean isRewindable() {
        return importer.isSeekable();
    }

    /**
     * Moves to the given record (from 0).
     * @throws EOFException if there are fewer records
     */
    public void seekRecord(int index, MProgressMonitor monitor) throws EOFException, IOException {
        if (index < recordCount || (index < recordPositions.size() && index != recordCount)) {
            seekVisitedRecord(index);
            return;
        }
        if (index > recordCount) {
            if (seekForward(index, monitor, 0, null) != index) {
                throw new EOFException("Cannot seek beyond end of file.");
            }
        }
    }

    protected void seekVisitedRecord(int index) throws IOException {
        if (index == recordCount) {
            return;
        }
        if (!importer.isSeekable() || index >= recordPositions.size()) {
            throw new IOException("Input is not seekable");
        }
        importer.seek(recordPositions.get(index).longValue(), recordLines.get(index).intValue(),
                index);
        recordCount = index;
    }

    public boolean isEndReached() {
        return endReached;
    }

    /** Returns the index of the next record (the number of records read or skipped). */
    public int getRecordCount() {
        return recordCount;
    }

    public int getRecordCountMax() {
        return recordCountMax;
    }

    /**
     * Estimates the number of records from the size of the file and the records read so far.
     */
    public int estimateNumRecords() {
        if (endReached) {
            return recordCountMax;
        }
        long len = -1;
        if (file != null) {
            len = file.length();
        } else {
            try {
                len = importer.length();
            } catch (IOException ex) {
                len = -1;
            }
        }
        long pos = importer.getFilePointer();
        if (len <= 0 || pos <= 0 || recordCount == 0) {
            return Math.max(recordCountMax, 1);
        }
        long est = len * recordCount / pos;
        return (int) Math.max(est, recordCountMax);
    }

    /** Returns the position in the input (bytes read). */
    public long tell() throws IOException {
        return importer.getFilePointer();
    }

    // ------------------------------------------------------------------ settings, information

    /** Sets whether molecules are read as queries (e.g. SMARTS instead of SMILES). */
    public void setQueryMode(boolean q) {
        importer.setQueryMode(q);
    }

    public boolean getQueryMode() {
        return importer.getQueryMode();
    }

    /** Sets the number of threads that parse the records. */
    public void setThreadCount(int n) {
        importer.setThreadCount(n);
    }

    /** Sets the options of the import module. */
    public void setOptions(String opts) {
        importer.setOptions(opts);
    }

    public void setProgressMonitor(MProgressMonitor pm) {
        progressMonitor = pm;
        importer.setProgressMonitor(pm);
    }

    /** Returns the recognized format, e.g. "sdf" or "gzip:mol". */
    public String getFormat() {
        return importer.getFormat();
    }

    /** Returns the properties of the whole file (e.g. MRV document properties), or null. */
    public MPropertyContainer getGlobalProperties() {
        return importer.getGlobalProperties();
    }

    /** Returns the text of the last record read. */
    public String getGrabbedMoleculeString() {
        return importer.getMoleculeString();
    }

    /** Returns the name of the file, or null if reading a stream. */
    public String getFileName() {
        return fileName;
    }

    /** Returns the file, or null if reading a stream or URL. */
    public File getFile() {
        return file;
    }

    /** Returns the record importer doing the work. */
    public MRecordImporter getRecordImporter() {
        return importer;
    }

    /**
     * Returns an iterator over the remaining molecules. A parse error ends the iteration and is
     * available from {@link MoleculeIterator#getThrowable()}.
     */
    public MoleculeIterator getMoleculeIterator() {
        return new MoleculeIterator() {
            private Molecule next = null;
            private boolean fetched = false;
            private Throwable throwable = null;

            private void fetch() {
                if (!fetched) {
                    fetched = true;
                    if (throwable == null) {
                        try {
                            next = read();
                        } catch (Throwable t) {
                            throwable = t;
                            next = null;
                        }
                    }
                }
            }

            public boolean hasNext() {
                fetch();
                return next != null;
            }

            public Molecule next() {
                fetch();
                fetched = false;
                Molecule m = next;
                next = null;
                return m;
            }

            public Throwable getThrowable() {
                return throwable;
            }

            public double estimateProgress() {
                if (endReached) {
                    return 1.0;
                }
                int n = estimateNumRecords();
                return n > 0 ? Math.min(1.0, (double) recordCount / n) : 0.0;
            }
        };
    }

    /** Closes the input. */
    public void close() throws IOException {
        closeSwingMonitor();
        importer.close();
    }
}
