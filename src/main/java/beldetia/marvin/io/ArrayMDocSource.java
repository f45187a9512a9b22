/*
 * Serves an in-memory array of documents one at a time as a rewindable document source, with an
 * index cursor that nextDoc, skipRecord and the seek methods move. The constructors build the
 * whole array up front from a list or array of documents or molecules, so the total count is known
 * from the start.
 */
package beldetia.marvin.io;

import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.util.List;

public class ArrayMDocSource extends MDocSource
{
    /**
     * Position of the next document nextDoc returns; the end of the source is reached when it
     * equals documents.length.
     */
    private int index;
    private MDocument[] documents;

    public ArrayMDocSource(List lm) {
        final int size = lm.size();
        this.documents = new MDocument[size];
        if (size > 0) {
            // Only the first element's type decides how every element is converted; for a list of
            // neither type, all slots stay null.
            Object obj = lm.get(0);
            if (obj instanceof MDocument) {
                for (int i = 0; i < size; ++i) {
                    this.documents[i] = (MDocument)lm.get(i);
                }
            }
            else if (obj instanceof Molecule) {
                for (int i = 0; i < size; ++i) {
                    final Molecule mol = (Molecule)lm.get(i);
                    // A molecule already attached to a document reuses that document; otherwise a
                    // new document is built around it.
                    MDocument md = mol.getDocument();
                    if (md == null) {
                        md = new MDocument(mol);
                    }
                    this.documents[i] = md;
                }
            }
        }
        this.index = 0;
    }

    public ArrayMDocSource(MDocument[] ma) {
        this.documents = new MDocument[ma.length];
        // Copying means later changes to the caller's array do not change this source.
        System.arraycopy(ma, 0, this.documents, 0, ma.length);
        this.index = 0;
    }

    public ArrayMDocSource(Molecule[] molecules) {
        this.documents = new MDocument[molecules.length];
        for (int i = 0; i < this.documents.length; ++i) {
            MDocument document = molecules[i].getDocument();
            if (document == null) {
                document = new MDocument(molecules[i]);
            }
            this.documents[i] = document;
        }
    }

    @Override
    public MDocument nextDoc() {
        if (this.index < this.documents.length) {
            return this.documents[this.index++];
        }
        return null;
    }

    @Override
    public boolean skipRecord() {
        if (this.index < this.documents.length) {
            ++this.index;
        }
        // Reports whether a record remains after the skip: with 3 documents and index 2, index
        // becomes 3 and false is returned.
        return this.index < this.documents.length;
    }

    @Override
    public boolean isRewindable() {
        return true;
    }

    @Override
    public void seekRecord(final int n, final MProgressMonitor mProgressMonitor) {
        this.index = n;
    }

    @Override
    protected void seekVisitedRecord(final int index) {
        this.index = index;
    }

    @Override
    public boolean isEndReached() {
        return true;
    }

    @Override
    public int getRecordCount() {
        return this.index;
    }

    @Override
    public int getRecordCountMax() {
        return this.documents.length;
    }

    @Override
    public int estimateNumRecords() {
        return this.documents.length;
    }
}
