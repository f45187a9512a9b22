package beldetia.marvin.io;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Base class of the modules that parse molecules of a file format. A module reads the records
 * that an {@link MRecordReader} gives: {@link #initMolImport(MRecord, String)} points the module
 * at a record, then {@link #readMol} (or {@link #readDocument} for document importers) parses it.
 */
public abstract class MolImportModule {

    private MolInputStream molInputStream;
    private String options;
    private String filePath;

    /**
     * Sets the stream the molecules are read from.
     */
    public abstract void initMolImport(MolInputStream mis) throws MolFormatException, IOException;

    /**
     * Reads the next molecule into the given one.
     * @return false if there is no more molecule
     */
    public abstract boolean readMol(Molecule mol) throws MolFormatException, IOException;

    /**
     * Points the module at a record: its text is read through a new MolInputStream in the
     * record's format and encoding.
     * @param rec the record
     * @param path the path of the file the record comes from, or null
     */
    public void initMolImport(MRecord rec, String path) throws MolFormatException, IOException {
        filePath = path;
        String s = rec.getMolString();
        if (s == null) {
            s = "";
        }
        String enc = rec.getEncoding();
        byte[] b = rec.getMolBytes();
        if (b == null) {
            b = enc != null ? s.getBytes(enc) : s.getBytes();
        }
        MolInputStream mis = new MolInputStream(new ByteArrayInputStream(b), rec.getFormat(), enc,
                path);
        molInputStream = mis;
        initMolImport(mis);
    }

    /** Returns the stream of the current record, if it was set by initMolImport(MRecord,...). */
    protected MolInputStream getMolInputStreamOfRecord() {
        return molInputStream;
    }

    /** Returns the path of the input file, or null. */
    protected String getFilePath() {
        return filePath;
    }

    /**
     * Creates an empty molecule of the type this module fills.
     */
    public Molecule createMol() {
        return new Molecule();
    }

    /** Sets the import options. */
    public void setOptions(String opts) {
        options = opts;
    }

    /** Returns the import options. */
    public String getOptions() {
        return options;
    }

    /**
     * Tells whether the module reads whole documents (with graphical objects) by
     * {@link #readDocument}.
     */
    public boolean isDocumentImporter() {
        return false;
    }

    /**
     * Reads a document. Only for document importers.
     * @return the document, or null if it cannot be read
     */
    public MDocument readDocument(MDocument doc) throws MolFormatException, IOException {
        Molecule mol = (Molecule) doc.getMainMoleculeGraph();
        if (mol == null) {
            mol = createMol();
            doc.setMainMoleculeGraph(mol);
        }
        return readMol(mol) ? doc : null;
    }

    /**
     * Returns the number of lines read from the current record; used to tell the line of an
     * error.
     */
    public int getLineCount() {
        return molInputStream != null ? molInputStream.getLineCount() : 0;
    }
}
