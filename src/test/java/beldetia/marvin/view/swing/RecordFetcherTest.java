/*
 * Stores five documents, asks the record fetcher for three records from index 1, and waits for the
 * scheduler to finish before checking what reached the listener. The listener only collects into a
 * list. The assertions then check that one listener call delivered exactly the stored instances
 * and that the fetcher keeps that same result as its visible documents.
 */
package beldetia.marvin.view.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.SequentialScheduler;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * The records of the visible cells are read by the record fetcher of a view
 * on its scheduler thread and passed to its listeners.
 */
public class RecordFetcherTest {

    @Test
    public void fetchesTheVisibleRecords() throws Exception {
        MDocStorage storage = new MDocStorage(0);
        MDocument[] docs = new MDocument[5];
        for (int i = 0; i < docs.length; i++) {
            Molecule m = new Molecule();
            m.add(new MolAtom(6 + i));
            docs[i] = new MDocument(m);
            storage.storeMainDoc(docs[i], i);
        }
        assertEquals(5, storage.getSize());

        SequentialScheduler scheduler = new SequentialScheduler();
        RecordFetcher fetcher = new RecordFetcher(storage, null, null, scheduler, Integer.MAX_VALUE);
        final List<VisibleDocuments> got = new ArrayList<VisibleDocuments>();
        fetcher.addListener(new RecordFetcher.Listener() {
            public void recordsRetrieved(MDocStorage ds, VisibleDocuments wanted, VisibleDocuments g) {
                got.add(g);
            }
        });
        // First record 1, three documents, so records 1 to 3 are expected.
        fetcher.enqueueFetching(null, 1, 3);
        // Blocks until the queued fetch has run, so the listener has been called before the
        // assertions.
        scheduler.waitForAll();

        assertEquals(1, got.size());
        VisibleDocuments v = got.get(0);
        assertEquals(1, v.getRecordIndex());
        assertEquals(3, v.getNumDocuments());
        for (int i = 1; i <= 3; i++) {
            // assertSame requires the very instances stored above, not equal copies.
            assertSame(docs[i], v.getMainDocument(i));
        }
        assertSame(v, fetcher.getVisibleDocuments());
    }
}
