/*
 * Wraps another document source and cleans the main molecule graph of each document it returns,
 * using the stored dimension and option string. Every other call, including skipping, seeking and
 * record counts, goes straight to the wrapped source, so positions and counts are those of the
 * wrapped source.
 */
package beldetia.marvin.io;

import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MDocument;

import java.io.EOFException;
import java.io.IOException;

/**
 * An MDocSource wrapper that cleans the main molecule of each document
 * read from the wrapped source in the given dimension.
 */
public class CleanedMDocSource extends MDocSource 
{
    private MDocSource docSource;
    private int cleanDim;
    private String cleanOpts;

    public CleanedMDocSource(MDocSource ds,int i,String opts) {
        this.docSource = ds;
        this.cleanDim = i;
        this.cleanOpts = opts;
    }

    @Override
    public MDocument nextDoc() throws IOException {
        MDocument md = this.docSource.nextDoc();
        if (md != null) {
            // Cleaning changes the document in place before it is returned; a null from the
            // wrapped source marks its end and passes through unchanged.
            md.getMainMoleculeGraph().clean(cleanDim,cleanOpts);
        }
        return md;
    }

    @Override
    public void close() throws IOException {
        this.docSource.close();
    }

    @Override
    public String getDocLabel(int count,MDocument document) {
        return this.docSource.getDocLabel(count,document);
    }

    @Override
    public boolean skipRecord() throws IOException {
        // Skipped records are not read through nextDoc here, so they are not cleaned.
        return this.docSource.skipRecord();
    }

    @Override
    public boolean isRewindable() {
        return this.docSource.isRewindable();
    }
    
    @Override
    public void seekRecord(int i,MProgressMonitor pm) throws EOFException,IOException {
        this.docSource.seekRecord(i,pm);
    }

    @Override
    protected void seekVisitedRecord(int visitedIndex) throws IOException {
        this.docSource.seekVisitedRecord(visitedIndex);
    }

    @Override
    public boolean isEndReached() {
        return this.docSource.isEndReached();
    }
    
    @Override
    public int getRecordCount() {
        return this.docSource.getRecordCount();
    }
    
    @Override
    public int getRecordCountMax() {
        return this.docSource.getRecordCountMax();
    }
    
    @Override
    public int estimateNumRecords() {
        return this.docSource.estimateNumRecords();
    }
}
