package beldetia.formats;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.util.ErrorProcessor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Writes molecules to a stream or file in a given format.
 *
 * <pre>
 * MolExporter me = new MolExporter(System.out, "sdf");
 * me.write(mol);
 * me.close();
 * </pre>
 *
 * The format may be followed by export options: "smiles:u", "mrv:P", "sdf:-a" etc.
 * Molecules can be cleaned before the export by {@link #setClean}.
 */
public class MolExporter {

    /** Clean filter: every molecule is cleaned. */
    public static final int FILTER_NONE = 0;
    /** Clean filter: only molecules without coordinates (dimension 0) are cleaned. */
    public static final int FILTER_DIM0 = 1;

    /** Output flag: image formats are allowed. */
    private static final int F_CREATE_IMAGE = 1;
    /** Output flag: each molecule goes to a file of its own. */
    private static final int F_MULTIPLE_FILES = 2;

    private OutputStream out;
    private boolean ownsStream;
    private String fileName;
    private int flags;

    private String formatAndOptions;
    private String format;
    private String encoding;
    private String[] incFields;
    private MFileFormat fileFormat;

    private MolExportModule module;
    private boolean opened = false;
    private boolean closed = false;
    private int fileCount = 0;

    private int cleanDim = 0;
    private String cleanOpts = null;
    private int cleanFilter = FILTER_NONE;
    private ErrorProcessor errorProcessor = null;
    private int threadCount = 1;
    private int molCount = 0;

    /**
     * Writes to a stream.
     * @param os the stream
     * @param fmtopts the format with options, e.g. "sdf" or "smiles:u"
     */
    public MolExporter(OutputStream os, String fmtopts) throws MolExportException, IOException {
        this(os, fmtopts, true, null, null);
    }

    /**
     * Writes to a stream.
     * @param os the stream
     * @param fmtopts the format with options
     * @param createImage whether image formats may be written
     * @param fields the names of the data fields written, or null for all
     */
    public MolExporter(OutputStream os, String fmtopts, boolean createImage, String[] fields)
            throws MolExportException, IOException {
        this(os, fmtopts, createImage, fields, null);
    }

    /**
     * Writes to a stream.
     * @param os the stream
     * @param fmtopts the format with options
     * @param createImage whether image formats may be written
     * @param fields the names of the data fields written, or null for all
     * @param enc the character encoding of the output, or null for the default
     */
    public MolExporter(OutputStream os, String fmtopts, boolean createImage, String[] fields,
            String enc) throws MolExportException, IOException {
        this.out = os;
        this.ownsStream = false;
        this.flags = createImage ? F_CREATE_IMAGE : 0;
        init(fmtopts, fields, enc);
    }

    /**
     * Writes to a file.
     * @param fname the file name
     * @param fmtopts the format with options
     */
    public MolExporter(String fname, String fmtopts) throws MolExportException, IOException {
        this(fname, fmtopts, F_CREATE_IMAGE, null, null);
    }

    /**
     * Writes to a file, or to one file for each molecule.
     * @param fname the file name; with flag 2 the molecules go to files named by inserting the
     *        record number before the extension ("out.mol" gives "out1.mol", "out2.mol", ...)
     * @param fmtopts the format with options
     * @param flags 1: image formats may be written, 2: one file for each molecule
     * @param fields the names of the data fields written, or null for all
     * @param enc the character encoding, or null
     */
    public MolExporter(String fname, String fmtopts, int flags, String[] fields, String enc)
            throws MolExportException, IOException {
        this.fileName = fname;
        this.flags = flags;
        if ((flags & F_MULTIPLE_FILES) == 0) {
            this.out = new FileOutputStream(fname);
            this.ownsStream = true;
        }
        init(fmtopts, fields, enc);
    }

    private void init(String fmtopts, String[] fields, String enc)
            throws MolExportException {
        if (fmtopts == null || fmtopts.length() == 0) {
            throw new MolExportException("No output format given");
        }
        String[] eo = MFileFormatUtil.getEncodingFromOptions(fmtopts);
        if (eo[0] != null) {
            enc = eo[0];
            fmtopts = eo[1];
        }
        MFileFormatUtil.testEncoding(enc);
        encoding = enc;
        incFields = fields;
        int n = fmtopts.indexOf(':');
        int c = fmtopts.indexOf(',');
        // "format,options" is accepted too if the part before the comma is a format name
        if (c >= 0 && (n < 0 || c < n) && MFileFormatUtil.getFormat(fmtopts.substring(0, c)) != null) {
            n = c;
        }
        format = n >= 0 ? fmtopts.substring(0, n) : fmtopts;
        MFileFormat[] ff = MFileFormatUtil.findFormats(fmtopts, MFileFormat.F_EXPORT,
                MFileFormat.F_EXPORT);
        if (ff.length == 0) {
            ff = MFileFormatUtil.findFormats(format, MFileFormat.F_EXPORT, MFileFormat.F_EXPORT);
        }
        if (ff.length == 0) {
            throw new MolExportException("Cannot export in unknown format \"" + format + "\"");
        }
        fileFormat = ff[0];
        if (fileFormat.isFlagSet(MFileFormat.F_IMAGE) && (flags & F_CREATE_IMAGE) == 0) {
            throw new MolExportException("Image output (" + format + ") is not allowed here");
        }
        if (fields != null && isSmilesLike(format)) {
            StringBuffer sb = new StringBuffer(fmtopts);
            sb.append(n >= 0 ? (n == fmtopts.length() - 1 ? "" : ",") : ":");
            sb.append('T');
            for (int i = 0; i < fields.length; ++i) {
                if (i > 0) {
                    sb.append(':');
                }
                sb.append(fields[i]);
            }
            fmtopts = sb.toString();
        }
        formatAndOptions = fmtopts;
        module = fileFormat.createExportModule();
        if (module == null) {
            throw new MolExportException("Cannot export in format \"" + format + "\"");
        }
        if (encoding != null) {
            module.setEncoding(encoding);
        }
    }

    private static boolean isSmilesLike(String f) {
        return f.equals("smiles") || f.equals("smarts") || f.equals("cxsmiles")
            || f.equals("cxsmarts");
    }

    /**
     * Sets the cleaning done before the export.
     * @param dim the dimension of the cleaning (2 or 3), 0 for none
     * @param opts the clean options, or null
     */
    public void setClean(int dim, String opts) {
        setClean(dim, opts, FILTER_NONE);
    }

    /**
     * Sets the cleaning done before the export.
     * @param dim the dimension of the cleaning (2 or 3), 0 for none
     * @param opts the clean options, or null
     * @param filter {@link #FILTER_NONE} or {@link #FILTER_DIM0}
     */
    public void setClean(int dim, String opts, int filter) {
        cleanDim = dim;
        cleanOpts = opts;
        cleanFilter = filter;
    }

    /**
     * Sets the processor of the errors of single molecules. If set, a molecule that cannot be
     * exported is reported to it and skipped; otherwise the error is thrown.
     */
    public void setErrorProcessor(ErrorProcessor ep) {
        errorProcessor = ep;
    }

    /**
     * Sets the number of threads used for the conversion. The molecules are written in the order
     * they are given.
     */
    public void setThreadCount(int n) {
        threadCount = n;
    }

    /** Tells whether the output format keeps coordinates, so that cleaning is useful. */
    public boolean isCleanable() {
        return module.isCleanable();
    }

    /** Returns the output format name. */
    public String getFormat() {
        return format;
    }

    /**
     * Writes a molecule.
     * @return true if it was written, or if it was skipped because of an error that the error
     *         processor let go (the writing goes on with the next molecule)
     */
    public boolean write(Molecule mol) throws MolExportException, IOException {
        ++molCount;
        try {
            Molecule m = prepare(mol);
            if ((flags & F_MULTIPLE_FILES) != 0) {
                openNextFile();
            }
            if (!opened) {
                openModule(mol.getDocument());
            }
            Object o = module.convert(m);
            if (o == null) {
                throw new MolExportException("Molecule " + molCount + " cannot be exported");
            }
            writeObject(o);
            if ((flags & F_MULTIPLE_FILES) != 0) {
                finish();
                out.close();
                out = null;
                opened = false;
            }
            return true;
        } catch (MolExportException ex) {
            if (ex.getMolIndex() < 0) {
                ex.setMolIndex(molCount - 1);
            }
            if (errorProcessor != null && errorProcessor.processError(ex)) {
                return true;
            }
            throw ex;
        } catch (RuntimeException ex) {
            if (errorProcessor != null && errorProcessor.processError(ex)) {
                return true;
            }
            throw ex;
        }
    }

    /**
     * Writes the main molecule of a document.
     * @return true if it was written
     */
    public boolean write(MDocument doc) throws MolExportException, IOException {
        return write((Molecule) doc.getMainMoleculeGraph());
    }

    private Molecule prepare(Molecule mol) {
        Molecule m = mol;
        if (cleanDim > 0 && (cleanFilter != FILTER_DIM0 || mol.getDim() == 0)
                && module.isCleanable()) {
            m = mol.cloneMolecule();
            m.clean(cleanDim, cleanOpts);
        }
        if (incFields != null && !isSmilesLike(format)) {
            if (m == mol) {
                m = mol.cloneMolecule();
            }
            MPropertyContainer pc = m.properties();
            for (int i = pc.size() - 1; i >= 0; --i) {
                String key = pc.getKey(i);
                if (!contains(incFields, key)) {
                    pc.remove(pc.get(key));
                }
            }
        }
        return m;
    }

    private static boolean contains(String[] a, String s) {
        for (int i = 0; i < a.length; ++i) {
            if (a[i].equals(s)) {
                return true;
            }
        }
        return false;
    }

    private void openModule(MDocument doc) throws MolExportException, IOException {
        Object o;
        if (doc != null && doc.getGUIPropertyContainer() != null) {
            o = module.open(formatAndOptions, doc.getGUIPropertyContainer());
        } else {
            o = module.open(formatAndOptions);
        }
        opened = true;
        writeObject(o);
    }

    private void openNextFile() throws IOException {
        ++fileCount;
        String name = fileName;
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf(File.separatorChar));
        int dot = name.lastIndexOf('.');
        if (dot > slash) {
            name = name.substring(0, dot) + fileCount + name.substring(dot);
        } else {
            name = name + fileCount;
        }
        out = new FileOutputStream(name);
    }

    private void writeObject(Object o) throws IOException {
        if (o == null || out == null) {
            return;
        }
        if (o instanceof byte[]) {
            out.write((byte[]) o);
        } else {
            String s = o.toString();
            if (s.length() == 0) {
                return;
            }
            try {
                out.write(encoding != null ? s.getBytes(encoding) : s.getBytes());
            } catch (UnsupportedEncodingException ex) {
                throw new IOException(ex.getMessage());
            }
        }
    }

    private void finish() throws IOException {
        if (opened) {
            try {
                writeObject(module.close());
            } catch (MolExportException ex) {
                IOException ioe = new IOException(ex.getMessage());
                ioe.initCause(ex);
                throw ioe;
            }
            opened = false;
        }
        if (out != null) {
            out.flush();
        }
    }

    /** Flushes the output. */
    public void flush() throws IOException {
        if (out != null) {
            out.flush();
        }
    }

    /**
     * Finishes the file (writes the closing part of the format) and closes the output stream.
     */
    public void close() throws IOException {
        close(1);
    }

    /**
     * Finishes the file (writes the closing part of the format, once).
     * @param mode 1: the output stream is closed too; 2: the stream is only flushed, so that it
     *        can be written further
     */
    public void close(int mode) throws IOException {
        if (!closed) {
            if (!opened && molCount == 0 && out != null
                    && (flags & F_MULTIPLE_FILES) == 0) {
                try {
                    openModule(null);
                } catch (MolExportException ex) {
                    IOException ioe = new IOException(ex.getMessage());
                    ioe.initCause(ex);
                    throw ioe;
                }
            }
            finish();
            closed = true;
        }
        if ((mode & 1) != 0 && out != null) {
            if (ownsStream || out != System.out && out != System.err) {
                out.close();
            }
            out = null;
        }
    }
}
