package beldetia.marvin.io;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.license.LicenseException;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MDocument;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.prop.MMoleculeProp;
import beldetia.struc.prop.MMoleculeStringProp;
import beldetia.util.concurrent.ConcurrentProcessor;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;
import beldetia.util.concurrent.processors.ConcurrentProcessors;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Reads records as molecules, MDocuments or text chunks.
 * 
 * Uses only one thread (the calling thread) by default. 
 * Single-threaded importers are based on a {@link MFileFormatUtil#createRecordReader} -
 * {@link MolImportModule} pair:
 *  
 * <pre>
 *     +------------------------+     +------------------+
 *     | MRecordReader          |     | MolImportModule  |    
 *     +------------------------+     +------------------+
 *                        \          /
 *                          MRecord
 *                             |
 *                             |
 *                             |
 *                     +----------------+
 *                     | MolInputStream |
 *                     +----------------+
 * </pre>
 * 
 * If a thread count other than 1 is set with {@link #setThreadCount(int)}, the records
 * are read by an {@link InputProducer} and parsed concurrently by {@link WorkUnit} objects.
 */
public class MRecordImporter {

    private static final int RETURN_ANY = 0;
    private static final int RETURN_MDOCUMENT = 1;
    private static final int RETURN_MOLECULE = 2;

    private MolInputStream molInputStream;
    private MRecordReader recordReader;
    private int recordNumber;

    private MRecord lastRecord;
    private String importModuleOptions;
    private MolImportModule molImportModule;
    private String lastMoleculeString;
    private boolean queryMode;

    private int threadCount = 1;
    private int returnType = RETURN_ANY;
    private ConcurrentProcessor concurrentProcessor = null;

    private boolean isSeekableCalled = false;

    /**
     * Creates a new instance that can be used read the input stream.
     * 
     * @param molInputStream a text input stream where {@link MRecordReader}
     *     can read from
     * @param format the file format used to create the record reader
     * @throws MolFormatException if the record reader cannot be created
     * @throws IOException if an I/O error occurs
     */
    public MRecordImporter(MolInputStream molInputStream, String format)
            throws MolFormatException, IOException {
        this.molInputStream = molInputStream;
        recordReader = MFileFormatUtil.createRecordReader(molInputStream, format);
        if (recordReader == null) {
            String f = molInputStream.getFormat();
            if (f != null && f.length() != 0) {
                throw new MolFormatException("Cannot create record reader for the " + "\"" + f + "\" format");
            } else {
                throw new MolFormatException("File format not recognized");
            }
        }

        // The import module will import molecules from recordReader.getMolInputStream()
        // and not from molInputStream.
        MolInputStream mis = recordReader.getMolInputStream();
        molImportModule = createImportMod(mis);
        molImportModule.setOptions(recordReader.getOptions());
        molImportModule.initMolImport(mis);

        lastMoleculeString = null;
        queryMode = false;
    }

    /**
     * Sets the number of threads used for parsing the records.
     * 
     * With a value other than 1, the first {@link #readDoc} call (or {@link #readMol}
     * call with a <code>null</code> target) starts concurrent processing. A positive
     * value sets the number of worker threads, otherwise the default of the
     * concurrent processor is used.
     * 
     * @param threadCount the number of threads
     * @throws IllegalStateException if {@link #isSeekable()} was already called, or
     * reading has already started in concurrent mode
     */
    public void setThreadCount(int threadCount) throws IllegalStateException {
        if (isSeekableCalled) {
            throw new IllegalStateException("setThreadCount() should be called before isSeekable().");
        }
        if (concurrentProcessor != null) {
            throw new IllegalStateException("setThreadCount() should be called before readMol() / readDoc().");
        }
        this.threadCount = threadCount;
    }

    private void startConcurrentProcessor(int type) throws ExecutionException {
        // The record reader feeds a single producer; threadCount decides how many worker threads
        // parse the records.
        final int workers = 1;
        InputProducer in = new MInputProducer();
        // Workers create their own import modules from this format and these options. setOptions,
        // setQueryMode and setThreadCount are locked once the processor exists, so workers never
        // see later changes.
        final String format = recordReader.getMolInputStream().getFormat();
        final String options = recordReader.getOptions();
        MWorkUnitFactory workerFactory;
        if (type == RETURN_MDOCUMENT) {
            workerFactory = new MDocWorkUnitFactory(format, options, molInputStream.getPath());
        } else {
            workerFactory = new MolWorkUnitFactory(format, options, molInputStream.getPath());
        }

        try {
            concurrentProcessor = ConcurrentProcessors.create(workers, in, workerFactory);
            // A non-positive threadCount leaves the processor's default worker count in place.
            if (threadCount > 0) {
                concurrentProcessor.setWorkerThreadCount(threadCount);
            }
            concurrentProcessor.start();
        } catch (ExecutionException ex) {
            if (concurrentProcessor != null) {
                try {
                    concurrentProcessor.cleanup();
                } catch (Exception ex2) {
                    // ignored
                }
            }
            concurrentProcessor = null;
            throw ex;
        }
    }

    /**
     * @see MRecordReader#setProgressMonitor(beldetia.marvin.util.MProgressMonitor)
     * @param prgMon
     */
    public void setProgressMonitor(MProgressMonitor prgMon) {
        recordReader.setProgressMonitor(prgMon);
    }

    /**
     * Creates a MolImportModule for the molinputsream.
     * @param mis MolInputStream
     * @throws MolFormatException
     * @throws IOException
     * @return MolImportModule
     */
    public static MolImportModule createImportMod(final MolInputStream mis) throws IOException, MolFormatException {
        return createImportMod(mis.getFormat());
    }

    /**
     * Creates a MolImportModule for the given format.
     * @param format
     * @throws MolFormatException
     * @throws IOException
     * @return MolImportModule, or null if none of the matching formats provides one
     */
    public static MolImportModule createImportMod(final String format) throws IOException, MolFormatException {
        final MFileFormat[] formats = MFileFormatUtil.findFormats(format, 0, 0);
        MolImportModule res = null;
        int i = 0;
        while (i < formats.length && res == null) {
            res = formats[i++].createImportModule();
        }
        return res;
    }

    /**
     * Returns the options set for the underlying {@link MolImportModule}.
     */
    public String getOptions() {
        return this.importModuleOptions;
    }

    /**
     * Sets options for the underlying {@link MolImportModule}.
     * Should be called before the first {@link #readDoc} or {@link #readMol} call.
     * @param o
     */
    public void setOptions(final String o) {
        if (concurrentProcessor != null) {
            throw new IllegalStateException("setOptions() should be called before readMol() / readDoc().");
        }
        importModuleOptions = o;
        molImportModule.setOptions(o);
    }

    /**
     * Reads and creates a new document, representation of current record.
     * Returns null after the last record.
     * 
     * @throws MRecordParseException
     * @throws MolFormatException
     * @throws IOException
     * @return MDocument
     */
    public MDocument readDoc() throws MRecordParseException, MolFormatException, IOException {
        // Concurrent mode starts lazily on the first read, not in setThreadCount. If it cannot
        // start, the error is printed and reading continues on the calling thread.
        if (concurrentProcessor == null && threadCount != 1) {
            try {
                startConcurrentProcessor(RETURN_MDOCUMENT);
                returnType = RETURN_MDOCUMENT;
            } catch (ExecutionException ex) {
                System.err.println("MRecordImporter could not start concurrent processor: " + ex);
            }
        }

        if (concurrentProcessor != null) {
            return readDocConcurrent();
        }

        return readDoc0();
    }

    private MDocument readDocConcurrent() throws MRecordParseException, MolFormatException, IOException {
        Object next;
        MDocResult result;

        // The result type is fixed by whichever of readDoc or readMol started the processor.
        // Mixing the two afterwards fails here instead of failing on the cast below.
        if (returnType != RETURN_MDOCUMENT) {
            throw new IOException("This importer returns Molecule objects instead of MDocument objects.");
        }
        lastRecord = null;
        lastMoleculeString = null;
        // Both fields are cleared first, so a failed or final read never leaves the previous
        // record visible through getMoleculeString or getFilePointer.
        try {
            next = concurrentProcessor.hasNext() ? concurrentProcessor.getNext() : null;
        } catch (Exception ex) {
            close();
            throw new MolFormatException(ex);
        }

        // Worker and producer failures come back as result objects. handleException rethrows only
        // checked I/O and parse types and unchecked exceptions. Any other Exception falls through
        // and would fail the cast below.
        if (next instanceof Exception) {
            handleException((Exception) next);
        }

        if (next == null) {
            return null;
        }

        result = (MDocResult) next;
        lastRecord = result.record;
        lastMoleculeString = lastRecord.getMolString();
        ++recordNumber;

        return result.doc;
    }

    private MDocument readDoc0() throws MRecordParseException, MolFormatException, IOException {
        lastRecord = readRecord();
        if (lastRecord == null) {
            lastMoleculeString = null;
            return null;
        }
        lastMoleculeString = lastRecord.getMolString();
        ++recordNumber;
        return readDoc(lastRecord); // parse lastRecord
    }

    /**
     * Reads the next record as a molecule. Returns null after the last record.
     * 
     * If the target is <code>null</code>, a new molecule is created by the
     * {@link MolImportModule}, and concurrent processing is started if a thread
     * count other than 1 was set.
     * 
     * @param target the molecule to read into, or null to create a new one
     * @throws MRecordParseException
     * @throws MolFormatException
     * @throws IOException
     * @return Molecule
     */
    public Molecule readMol(Molecule target) throws MRecordParseException, MolFormatException, IOException {
        // A caller-supplied target forces sequential reading, because results from workers are new
        // molecules. With such a target, threadCount alone never starts concurrency.
        if (target == null && concurrentProcessor == null && threadCount != 1) {
            try {
                startConcurrentProcessor(RETURN_MOLECULE);
                returnType = RETURN_MOLECULE;
            } catch (ExecutionException ex) {
                System.err.println("MRecordImporter could not start concurrent processor: " + ex);
            }
        }

        if (concurrentProcessor != null) {
            return readMolConcurrent(target);
        }

        return readMol0(target);
    }

    private Molecule readMolConcurrent(Molecule target) throws MRecordParseException, MolFormatException, IOException {
        Object next;
        MolResult res;
        Molecule resMol;
        String ifmt;

        if (returnType != RETURN_MOLECULE) {
            throw new IOException("This importer returns MDocument objects instead of Molecule objects.");
        }
        lastRecord = null;
        lastMoleculeString = null;
        try {
            next = concurrentProcessor.hasNext() ? concurrentProcessor.getNext() : null;
        } catch (Exception ex) {
            close();
            throw new MolFormatException(ex);
        }

        if (next instanceof Exception) {
            handleException((Exception) next);
        }

        if (next == null) {
            return null;
        }

        res = (MolResult) next;
        lastRecord = res.record;
        lastMoleculeString = lastRecord.getMolString();
        ++recordNumber;

        resMol = res.mol;
        // With no target, the worker's molecule is returned directly. Otherwise its content is
        // moved into the caller's target.
        if (target == null) {
            target = resMol;
        } else if (resMol != null) {
            // Same class: clonecopy overwrites the target. Different class: the target is cleared
            // and the result fused in, keeping the target's own type.
            if (resMol.getClass().equals(target.getClass())) {
                resMol.clonecopy(target);
            } else {
                ifmt = resMol.getInputFormat();
                // The format is reduced to its base name before clearForImport, so a format ending
                // in "smarts" or "smiles" clears as plain "smarts" or "smiles". The full original
                // format is still stored by setInputFormat.
                if (ifmt.endsWith("smarts")) {
                    ifmt = "smarts";
                } else if (ifmt.endsWith("smiles")) {
                    ifmt = "smiles";
                }
                target.clearForImport(ifmt);
                target.setInputFormat(resMol.getInputFormat());
                target.fuse(resMol);
            }
        } else {
            // A worker that returns no molecule makes this read return null, which callers cannot
            // tell apart from the end of the input.
            target = null;
        }

        return target;
    }

    private Molecule readMol0(Molecule target) throws MRecordParseException, MolFormatException, IOException {
        lastRecord = readRecord();
        if (lastRecord == null) {
            lastMoleculeString = null;
            return null;
        }
        lastMoleculeString = lastRecord.getMolString();
        ++recordNumber;
        return readMol(lastRecord, target); // parse lastRecord
    }

    /**
     * Reads all the remaining records and fuses them into one molecule.
     * 
     * The first record is read into the target molecule; each further record is
     * read into a new instance of the same class, gets the next atom set sequence
     * number and is fused to the first one.
     * 
     * @param target the Molecule object to be filled with the first record
     * @return the fused molecule, or null if there are no more records
     */
    public Molecule readMultiSet(Molecule target) throws MRecordParseException, MolFormatException, IOException {
        Molecule result;
        Molecule mol;
        StringBuffer sb;
        int atomsetseq;

        // This spare instance has the target's class. It receives the second record, since readMol
        // with a non-null target never creates a molecule.
        mol = (Molecule) target.newInstance();
        result = readMol(target);
        if (result == null) {
            return null;
        }
        sb = new StringBuffer(lastMoleculeString);
        atomsetseq = 1;
        while (true) {
            mol = readMol(mol);
            if (mol == null) {
                break;
            }
            // Records are joined with exactly one newline between them, so the combined
            // lastMoleculeString stays line-separated. For example, "A" and "B\n" become "A\nB\n".
            if (!lastMoleculeString.endsWith("\n")) {
                sb.append('\n');
            }
            sb.append(lastMoleculeString);
            // Each fused record gets the next atom set number, 1, 2 and so on, so its atoms stay
            // distinguishable after fusing. The first record keeps the numbering it already has.
            mol.setAtomSetSeqs(atomsetseq++);
            result.fuse(mol);
            result.setEndPosition(mol.getEndPosition());
            // A fresh instance is needed because the previous one's atoms now belong to result.
            mol = (Molecule) result.newInstance();
        }
        lastMoleculeString = sb.toString();
        return result;
    }

    /**
     * Reads all the entries of the molecular structure data file.
     * Molecules (frames) are created by the same {@link MolImportModule}
     * instance, and collected to a MDocument.
     *
     * @param target MDocument to read in the frames to. If null, a new 
     *        MDocument instance is created.
     * @return MDocument object, representing the movie file.
     *         If only one frame is read, the target is returned.
     *         If zero frames are read, null is returned.
     * @throws MolFormatException
     */
    public MDocument readMolMovie(MDocument target) throws MolFormatException, IOException {
        List list;

        list = new ArrayList();
        if (target == null) {
            target = new MDocument(new Molecule());
        }
        Molecule mol = (Molecule) target.getMainMoleculeGraph();
        try {
            // Each frame gets its own molecule. Only the first one reads into the target's main
            // graph, which is why a single frame returns the target itself.
            while (readMol(mol) != null) {
                list.add(mol);
                mol = createMol();
            }
        } catch (MRecordParseException ex) {
            throw new MolFormatException(ex);
        }
        int size = list.size();
        if (size == 0) {
            return null;
        }
        if (size == 1) {
            return target;
        }
        Molecule[] mols = new Molecule[list.size()];
        list.toArray(mols);
        return new MDocument(mols);
    }

    private MRecord readRecord() throws MRecordParseException, MolFormatException, IOException {
        MRecord rec;
        rec = startReadingNext();
        if (rec == null) {
            return null;
        }
        // A property record is skipped by reading the next record in its place. Only one is
        // skipped, so two property records in a row would return the second one.
        if (recordReader.isPropertyRecord()) {
            rec = startReadingNext();
        }
        return rec;
    }

    /**
     * Returns Molecule created from the given MRecord.
     * 
     * @param rec
     * @param target the molecule to read into, or null to create a new one
     * @return Molecule object, may be different from the given target
     * @see #initMol
     */
    private Molecule readMol(MRecord rec, Molecule target) throws MolFormatException, IOException {
        return readMol(rec, molImportModule, target, molInputStream.getPath());
    }

    private static Molecule readMol(final MRecord rec, final MolImportModule mi, Molecule target, final String path) throws MolFormatException, IOException {
        // The module must be pointed at this record before createMol or reading, because the same
        // module is reused for every record.
        mi.initMolImport(rec, path);
        MDocument doc;
        boolean molCreated;

        molCreated = false;
        if (target == null) {
            target = mi.createMol();
            molCreated = true;
        }
        initMol(target, rec);

        // Document importers fill an MDocument. An existing document on the target is cleared and
        // reused, so the caller's molecule object stays attached to it.
        if (mi.isDocumentImporter()) {
            doc = target.getDocument();
            if (doc == null) {
                doc = new MDocument(target);
            } else {
                doc.clear();
            }
            doc = mi.readDocument(doc);
            if (doc == null) {
                throw new MolFormatException("Document cannot be imported");
            }
            // Simplification happens only for molecules created here. A caller's target keeps its
            // class and identity.
            if (molCreated) {
                doc.simplifyMolecule();
            }
            target = (Molecule) doc.getMainMoleculeGraph();
        } else {
            readStructure(rec, mi, target);
            if (molCreated) {
                target = target.getSimplifiedMolecule();
            }
            doc = target.getDocument();
        }
        // Positions go on both the document and the molecule, so getFilePointer and seeking can
        // use either one.
        final long startPos = rec.getStartPosition();
        final long endPos = rec.getEndPosition();
        if (doc != null) {
            doc.setStartPosition(startPos);
            doc.setEndPosition(endPos);
        }
        target.setStartPosition(startPos);
        target.setEndPosition(endPos);
        return target;
    }

    /**
     * Reads the MRecord and returns an MDocument.
     * @param rec
     * @return MDocument.
     * 
     * @see #initMol
     */
    private MDocument readDoc(MRecord rec) throws MolFormatException, IOException {
        return readDoc(rec, molImportModule, molInputStream.getPath());
    }

    private static MDocument readDoc(final MRecord rec, final MolImportModule mi, final String path) throws MolFormatException, IOException {
        MDocument res;
        // Unlike readMol, this always builds a fresh molecule and document, and simplifies the
        // result.
        mi.initMolImport(rec, path);
        Molecule mol = mi.createMol();
        initMol(mol, rec);

        res = new MDocument(mol);
        if (mi.isDocumentImporter()) {
            res = mi.readDocument(res);
            if (res == null) {
                throw new MolFormatException("Document cannot be imported");
            }
            res.simplifyMolecule();
            mol = (Molecule) res.getMainMoleculeGraph();
        } else {
            readStructure(rec, mi, mol);
            res.simplifyMolecule();
        }
        final long startPos = rec.getStartPosition();
        final long endPos = rec.getEndPosition();
        res.setStartPosition(startPos);
        res.setEndPosition(endPos);
        mol.setStartPosition(startPos);
        mol.setEndPosition(endPos);
        return res;
    }

    private static void readStructure(final MRecord rec, final MolImportModule mi, final Molecule mol) throws MolFormatException {
            try {
                final boolean ok = mi.readMol(mol);
                if (!ok) {
                    throw new MolFormatException("Molecule cannot be imported");
                }
            } catch (final MolFormatException ex) {
                // complete the line numbers before rethrowing the original exception
                handleException(ex, rec, mi.getLineCount());
                throw ex;
            } catch (final LicenseException ex) {
                throw ex;
            } catch (final Throwable ex) {
                // other exceptions are converted to MolFormatException
                final MolFormatException mfex = new MolFormatException(ex);
                // we obtain the issuing line number as above:
                handleException(mfex, rec, mi.getLineCount());
                throw mfex;
            }
    }

    /**
     * Don't read next molecule but only a text record. Returns null after the last record.
     * This method also sets lastMoleculeString, which can be gotten by the
     * getMoleculeString method.
     * 
     * Use this method only if you need to retrieve records as text. To read the record
     * as a molecule, use readMol() method instead.
     * 
     * @return next molecule record in text form
     * @throws MRecordParseException
     * @throws IOException
     * @see #getMoleculeString
     * @see #readMol
     */
    public String readRecordAsText() throws MRecordParseException, IOException {
        // Text records bypass the concurrent pipeline, so mixing them with a running processor
        // would skip or reorder records.
        if (concurrentProcessor != null) {
            throw new IllegalStateException("readRecordAsText() should be called before readMol() / readDoc().");
        }
        lastMoleculeString = null;
        // Reads straight from the reader: property records are not skipped, and the header and
        // footer are not added. lastMoleculeString is the bare record text.
        lastRecord = recordReader.nextRecord();
        if (lastRecord == null) {
            return null;
        }
        lastMoleculeString = lastRecord.getString();
        ++recordNumber;
        return lastMoleculeString;
    }

    /**
     * Returns global properties or null if no properties are used.
     * @return MPropertyContainer
     */
    public MPropertyContainer getGlobalProperties() {
        if (recordReader instanceof MHeaderReader) {
            MHeaderReader mr = (MHeaderReader) recordReader;
            return mr.getMarvinProperties();
        } else {
            return null;
        }
    }

    /**
     * Returns true if this MRecordImporter supports seeking, and has not been set up 
     * for concurrency, so that default sequential mode is used for processing.
     * 
     * Delegates to {@link MRecordReader#isSeekable()} if the thread count is 1,
     * otherwise it returns <code>false</code>. After this call
     * {@link #setThreadCount(int)} cannot be called.
     * 
     * @return true if seeking is available
     * @see MRecordReader#isSeekable()
     */
    public boolean isSeekable() {
        // Records that seekability was asked about, which freezes the thread count. A seekable
        // answer therefore stays true.
        isSeekableCalled = true;
        return threadCount == 1 && recordReader.isSeekable();
    }

    /**
     * Returns the recognized formats of the record reader and its encapsulated
     * readers, separated by colons.
     * @return format
     */
    public String getFormat() {
        return getFormat(recordReader);
    }

    /**
     * Returns true if reading or writing in query mode was asked for.
     * @return query mode
     */
    public boolean getQueryMode() {
        return queryMode;
    }

    /**
     * Specifies whether molecules will be read/written as query or normal molecules.
     * @param qm true for query mode
     */
    public void setQueryMode(boolean qm) {
        if (concurrentProcessor != null) {
            throw new IllegalStateException("setQueryMode() should be called before readMol() / readDoc().");
        }
        // Switches the stream to the first query or non-query variant that any matching format
        // declares. If none declares one, only the flag changes.
        final MFileFormat[] formats = MFileFormatUtil.findFormats(getFormat(), 0, 0);
        MFileFormat f;
        MFileFormat aqf;
        for (int i = 0; i < formats.length; ++i) {
            f = formats[i];
            aqf = qm
                ? f.getAssociatedQueryFormat() : f.getAssociatedNonQueryFormat();
            if (aqf != null) {
                final String n = aqf.getName();
                molInputStream.setFormat(n);
                break;
            }
        }
        queryMode = qm;
    }

    /**
     * Returns the end position of the last record, or the file pointer of the
     * input stream if no record was read.
     * @see MolInputStream#getFilePointer()
     */
    public long getFilePointer() {
        return lastRecord != null ? lastRecord.getEndPosition()
                                  : molInputStream.getFilePointer();
    }

    /**
     * Returns the length of the input stream.
     * 
     * @see MolInputStream#length()
     */
    public long length() throws IOException {
        return molInputStream.length();
    }

    /**
     * Returns number of lines that have been read.
     * @return line count
     */
    public int getLineCount() {
        return lastRecord != null ? lastRecord.getEndLineCount()
                                  : molInputStream.getLineCount();
    }

    /**
     * Changes the position where the record will be read.
     *
     * @param pos
     * @param lineCount file line number of current position.  
     * @param number
     * @throws UnsupportedOperationException if the importer is not seekable
     * @throws IOException if an I/O error occurs
     */
    public void seek(long pos, int lineCount, int number) throws IOException {
        // seek sees false in concurrent mode, since isSeekable requires a thread count of 1.
        if (!isSeekable()) {
            throw new UnsupportedOperationException("MRecordImporter is not seekable.\n"
                                                    + "Possible reasons:\n"
                                                    + "1. The record reader is not seekable.\n"
                                                    + "2. seek() method is not available in concurrent mode.\n"
                                                    + "   Call setThreadCount(1) to set single-threaded mode.");
        }
        recordReader.seek(pos, lineCount, number);
        // The record counter follows the caller-supplied record number rather than counting from
        // zero.
        recordNumber = number;
    }

    /**
     * Skips current record.
     * @return the skipped record, or null if there are no more records.
     */
    public MRecord skipRecord() throws MRecordParseException, MolFormatException, IOException {
        // In concurrent mode records are already being parsed, so skipping means reading and
        // discarding one result of the current type. The read already counted the record, and the
        // check below counts it again.
        if (concurrentProcessor != null) {
            if (returnType == RETURN_MOLECULE) {
                readMol(null);
            } else {
                readDoc();
            }
        } else {
        lastRecord = recordReader.skipRecord();
        }
        if (lastRecord != null) {
            ++recordNumber;
        }
        return lastRecord;
    }

    /**
     * Closes importer and releases any system resources associated with the 
     * parser instance.
     * @throws IOException
     */
    public void close() throws IOException {
        // Concurrent cleanup runs in finally, so worker threads are released even if closing the
        // reader throws.
        try {
            recordReader.close();
        } finally {
            if (concurrentProcessor != null) {
                try {
                    concurrentProcessor.cleanup();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                concurrentProcessor = null;
            }
        }
    }

    /**
     * Last record read in plain text form. The record string may contain
     * the header and footer of the record reader.
     * 
     * @return last record read
     */
    public String getMoleculeString() {
        return lastMoleculeString;
    }

    /**
     * Calls createMol() if the thread count is 1. Otherwise it returns null
     * instead of a new molecule, so that the next record can be read in
     * concurrent mode.
     * 
     * @return new empty molecule object, or null
     * @see #setThreadCount(int)
     */
    public Molecule createMolIfNeeded() {
        // Returning null lets readMol start or use concurrent mode, since a non-null target forces
        // sequential reading.
        return threadCount == 1
               ? createMol()
               : null;
    }

    /**
     * Creates new empty molecule that will be used in the following parsing.
     * @return new empty molecule object
     */
    public Molecule createMol() {
        return molImportModule.createMol();
    }

    /**
     * MRecordReader is the core part of this class.
     * @return MRecordReader object
     */
    public MRecordReader getRecordReader() {
        return recordReader;
    }

    private MRecord startReadingNext() throws MRecordParseException, MolFormatException, IOException {
        MRecord rec;
        try {
            rec = recordReader.nextRecord();
        } catch (MRecordParseException ex) {
            // an EOFException as cause means the end of the input
            Throwable cause = ex.getCause();
            // The reader reports end of input as a parse error caused by EOFException. This is
            // turned into a normal end of input with a null result.
            if (cause != null && cause instanceof EOFException) {
                return null;
            }
            throw ex;
        }
        if (rec == null) {
            return null;
        }

        String header = recordReader.getHeaderAsString();
        String footer = recordReader.getFooterAsString();
        String molString = rec.getString();
        // Header and footer are added only when present, so every record string can be parsed on
        // its own.
        if (header.length() + footer.length() != 0) {
            StringBuffer sb = new StringBuffer();
            sb.append(header);
            sb.append(molString);
            sb.append(footer);
            molString = sb.toString();
        }
        Encoding encoding = molInputStream.getEncoding();
        String charset = (encoding != null) ? encoding.name() : null;
        // getBytes is used only as a probe. A charset name that Java does not support is replaced
        // by UTF-8 for the record.
        if (charset != null) {
            try {
                molString.getBytes(charset);
            } catch (UnsupportedEncodingException e) {
                charset = "UTF-8";
            }
        }
        rec.setEncoding(charset);
        rec.setFormat(molInputStream.getFormat());
        rec.setMolString(molString);
        // The line count is taken after the record is read, so it marks the line where the record
        // ends.
        rec.setEndLineCount(molInputStream.getLineCount());
        // Header lines are counted so that getLineNumberInFile can subtract lines that are in the
        // record string but not in the file for this record.
        rec.setHeaderNewLineCount(countNewLines(header));
        rec.setInputFormat(getFormat(recordReader));
        return rec;
    }

    /**
     * Initializes the specified Molecule for import.
     * 
     * Its properties are cleared, the input format is set, and the properties
     * of the record are copied. Molecule string properties are parsed and
     * stored as molecule properties.
     * 
     * @param mol the molecule to initialize
     * @param rec is the record to be imported
     * @throws MolFormatException
     * @throws IOException
     */
    private static void initMol(final Molecule mol, final MRecord rec) throws MolFormatException, IOException {
        MPropertyContainer sprops, dprops;
        MProp prop;
        String key;

        // Properties left from a previous record are cleared, because target molecules are reused
        // between reads.
        mol.clearProperties();
        mol.setInputFormat(rec.getInputFormat());

        // passing properties
        sprops = rec.getPropertyContainer();
        if (sprops != null) {
            dprops = mol.properties();
            for (int i = 0; i < sprops.size(); ++i) {
                key = sprops.getKey(i);
                prop = sprops.get(key);
                // Properties holding an embedded structure as text are parsed into molecule
                // properties. Its format is detected from the text, and the record's encoding is
                // applied first.
                if (prop instanceof MMoleculeStringProp) {
                    byte[] buf = ((MMoleculeStringProp) prop).stringValue().getBytes();
                    ByteArrayInputStream bais = new ByteArrayInputStream(buf);
                    MolInputStream in = new MolInputStream(bais);
                    in.setEncoding(rec.getEncoding());
                    MolImportModule mi = createImportMod(in);
                    mi.initMolImport(in);
                    Molecule m = mi.createMol();
                    m.setInputFormat(in.getFormat());
                    mi.readMol(m);
                    m = m.getSimplifiedMolecule();
                    prop = new MMoleculeProp(m);
                }
                dprops.set(key, prop);
            }
        }
    }

    private static String getFormat(MRecordReader rr) {
        StringBuffer fmt;
        fmt = new StringBuffer();
        // The chain is walked from the outermost reader inward. For example, an outer and an inner
        // reader give "outer:inner".
        while (rr != null) {
            final String fn = rr.getRecognizedFormat();
            if (fmt.length() != 0) {
                fmt.append(':');
            }
            fmt.append(fn);
            rr = rr.getEncapsulatedReader();
        }
        return fmt.toString();
    }

    /**
     * Rethrows exceptions from concurrent processing if they are
     * MRecordParseException, MolFormatException, IOException or
     * RuntimeException. Otherwise nothing happens.
     * @param ex
     * @throws MRecordParseException
     * @throws MolFormatException
     * @throws IOException
     */
    private static void handleException(final Exception ex) throws MRecordParseException, MolFormatException, IOException {
        if (ex instanceof MRecordParseException) {
            throw (MRecordParseException) ex;
        } else if (ex instanceof MolFormatException) {
            throw (MolFormatException) ex;
        } else if (ex instanceof IOException) {
            throw (IOException) ex;
        } else if (ex instanceof RuntimeException) {
            throw (RuntimeException) ex;
        }
    }

    /**
     * Sets the line number in the record and the line number in the file
     * of the exception.
     * 
     * @param ex the MolFormatException to supply the result
     * @param rec the parsed MRecord of the exception
     * @param lineCnt the line number of the exception within the rec
     * @see #getLineNumberInFile
     */
    private static void handleException(final MolFormatException ex, final MRecord rec, final int lineCnt) {
        ex.setLineNumberInRecord(lineCnt);
        ex.setLineNumberInFile(getLineNumberInFile(rec, lineCnt));
    }
    

    /**
     * Converts a line number in the record to a line number in the file
     * using the line number map of the record, if it has one. The header
     * lines of the record are not counted.
     * 
     * @param rec to applied
     * @param lineCnt position of the line in the record not in the file
     * @return line position in file
     */
    private static int getLineNumberInFile(MRecord rec, int lineCnt) {
        int resLCnt = lineCnt;
        int[] lineMap = rec.getLineNumberMap();
        if (lineMap != null) {
            // Lines past the end of the map count as the line after the last mapped one. For
            // example, map {3,4,5} with lineCnt 7 gives 6, minus the header newlines.
            resLCnt = (lineCnt < lineMap.length) 
                             ? lineMap[lineCnt]
                             : (lineMap[lineMap.length - 1] + 1);
            resLCnt -= rec.getHeaderNewLineCount();
        }
        return resLCnt;
    }

    private static int countNewLines(String s) {
        if (s != null) {
            int res = 0;
            char c;
            char nl = 0;
            for (int i = 0; i < s.length(); ++i) {
                c = s.charAt(i);
                // The first newline character seen decides the counted separator. "\r\n" therefore
                // counts once per line, while a lone "\r" after a "\n" separator is not counted.
                if (nl == 0 && (c == '\n' || c == '\r')) {
                    nl = c;
                }
                if (c == nl) {
                    ++res;
                }
            }
            return res;
        } else {
            return 0;
        }
    }

    /**
     * Supplies the records, or the exceptions thrown while reading them,
     * to the concurrent processor.
     */
    private class MInputProducer implements InputProducer {
        private MRecord rec = null;
        private Exception error = null;
        private boolean more = true;

        public boolean hasNext() throws InterruptedException, ExecutionException { 
            if (!more) {
                return false;
            }
            // A record or an error is fetched once and held until getNext hands it out, so
            // repeated hasNext calls do not consume input.
            if (rec == null && error == null) {
                try {
                    rec =  MRecordImporter.this.readRecord();
                    error = null;
                } catch (Exception ex) {
                    rec = null;
                    error = ex;
                }
            }
            // After the first time no record and no error are found, the producer stays exhausted
            // for good.
            more = rec != null || error != null;            
            return more;
        }

        public Object getNext() throws InterruptedException, ExecutionException { 
            try {
                if (!hasNext()) {
                    return null;
                }
                // A reading error is passed on as an item in its place, so it reaches the consumer
                // in record order. The finally block clears the buffer so the next hasNext reads
                // ahead.
                return (rec != null) ? rec : error;
            } finally {
                rec = null;
                error = null;
            }
        } 
    }
    
    /**
     * Wrapper for an MRecord objects as well as a resulting Molecule or MDocument.  
     */
    private static abstract class MResult {
        protected MRecord record;  /* Import record.              */
        
        MResult(MRecord record) {
            this.record = record;
        }
    }

    private static class MolResult extends MResult {
        Molecule mol;

        MolResult(MRecord record, Molecule mol) {
            super(record);
            this.mol = mol;
        }
    }

    private static class MDocResult extends MResult {
        MDocument doc;

        MDocResult(MRecord record, MDocument doc) {
            super(record);
            this.doc = doc;
        }
    }
    
    /**
     * Abstract base class of the work units parsing input records concurrently.
     * The input is either an MRecord or the exception thrown while reading it.
     */
    private abstract static class MWorkUnit implements WorkUnit {
        protected MRecord rec = null;
        protected Exception error = null;
        protected MolImportModule importMod = null;

        public MWorkUnit(MolImportModule importMod) throws IOException {
            this.importMod = importMod;
        }

        /**
         * Anything that is not an MRecord is assumed to be an Exception from MInputProducer.
         */
        public void setInput(final Object input) throws ExecutionException {
            // InputProducer returns either an MRecord or the exception thrown while reading it
            if (input instanceof MRecord) {
                rec = (MRecord) input;
                error = null;
            } else {
                rec = null;
                error = (Exception) input;
            }
        }
    }

    private static class MolWorkUnit extends MWorkUnit {
        private String filePath;

        public MolWorkUnit(MolImportModule mi, String filePath) throws IOException {
            super(mi);
            this.filePath = filePath;
        }

        public Object call() throws Exception {
            if (error != null) {
                // the read error is passed on as the result
                return error;
            }
            try {
                // Each work unit owns its import module, since a module is reset for every record
                // and cannot be shared between threads.
                return new MolResult(rec, MRecordImporter.readMol(rec, importMod, null, filePath));
            } catch (Exception ex) {
                return ex;
            } 
        }
    }

    private static class MDocWorkUnit extends MWorkUnit {
        private String filePath;

        public MDocWorkUnit(MolImportModule mi, String filePath) throws IOException {
            super(mi);
            this.filePath = filePath;
        }

        public Object call() throws Exception {
            if (error != null) {
                // the read error is passed on as the result
                return error;
            }
            try {
                return new MDocResult(rec, MRecordImporter.readDoc(rec, importMod, filePath));
            } catch (Exception ex) {
                return ex;
            } 
        }
    }
    
    private static abstract class MWorkUnitFactory implements WorkUnitFactory {
        protected String format;
        protected String options;
 
        public MWorkUnitFactory(String format, String options) {
            this.format = format;
            this.options = options;
        }

        public abstract WorkUnit createWorkUnit() throws Exception; 
    }

    private static class MolWorkUnitFactory extends MWorkUnitFactory {
        private String filePath;

        public MolWorkUnitFactory(String format, String options, String filePath) {
            super(format, options);
            this.filePath = filePath;
        }

        public WorkUnit createWorkUnit() throws Exception {
            // Each work unit gets a new import module with the options captured when processing
            // started.
            MolImportModule mi = createImportMod(format);
            mi.setOptions(options);
            return new MolWorkUnit(mi, filePath);
        }
    }

    private static class MDocWorkUnitFactory extends MWorkUnitFactory {
        private String filePath;

        public MDocWorkUnitFactory(String format, String options, String filePath) {
            super(format, options);
            this.filePath = filePath;
        }

        public WorkUnit createWorkUnit() throws Exception {
            MolImportModule mi = createImportMod(format);
            mi.setOptions(options);
            return new MDocWorkUnit(mi, filePath);
        }
    }
}
