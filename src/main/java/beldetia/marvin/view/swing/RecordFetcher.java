package beldetia.marvin.view.swing;

import java.awt.EventQueue;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JProgressBar;

import beldetia.marvin.util.ErrorDisplay;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.SequentialScheduler;
import beldetia.struc.MDocument;

/**
 * Reads the records of a view from its {@link MDocStorage} in the background:
 * the records of the visible cells when the view scrolls, and ahead of them
 * (preread) until the size of the storage is known. All reading runs on one
 * {@link SequentialScheduler}, so the storage is accessed from one thread.
 */
public class RecordFetcher {

    /** The number of records read by one preread step. */
    private static final int PREREAD_CHUNK = 50;

    /**
     * Told when the records of a fetch were read.
     */
    public interface Listener {
        /**
         * @param ds     the storage
         * @param wanted the records asked for
         * @param got    the records read
         */
        void recordsRetrieved(MDocStorage ds, VisibleDocuments wanted, VisibleDocuments got);
    }

    private final MDocStorage storage;
    private final Runnable sizeUpdater;
    private final Runnable guiUpdater;
    private final SequentialScheduler scheduler;
    private int endRecordIndex;

    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    private JProgressBar progressBar;
    private ErrorDisplay errorDisplay;
    private Runnable prereadStart;
    private Runnable prereadEnd;

    private volatile VisibleDocuments wanted;
    private volatile VisibleDocuments visibleDocuments;
    private volatile boolean prereading = false;
    private volatile boolean prereadCanceled = false;

    /**
     * @param storage        the storage of the records
     * @param sizeUpdater    run when the number of records changed
     * @param guiUpdater     run when fetched records were stored, may be null
     * @param scheduler      the scheduler to use, null for a new one
     * @param endRecordIndex the last source record (1-based) that may be read
     */
    public RecordFetcher(MDocStorage storage, Runnable sizeUpdater, Runnable guiUpdater,
                         SequentialScheduler scheduler, int endRecordIndex) {
        this.storage = storage;
        this.sizeUpdater = sizeUpdater;
        this.guiUpdater = guiUpdater;
        this.scheduler = (scheduler != null) ? scheduler : new SequentialScheduler();
        this.endRecordIndex = endRecordIndex;
    }

    public SequentialScheduler getScheduler() {
        return scheduler;
    }

    public int getEndRecordIndex() {
        return endRecordIndex;
    }

    public void setEndRecordIndex(int endRecordIndex) {
        this.endRecordIndex = endRecordIndex;
    }

    public void setProgressBar(JProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public void setErrorDisplay(ErrorDisplay errorDisplay) {
        this.errorDisplay = errorDisplay;
    }

    public void addListener(Listener l) {
        listeners.add(l);
    }

    public void removeListener(Listener l) {
        listeners.remove(l);
    }

    /**
     * Sets the tasks run when prereading starts and ends.
     */
    public void setPrereadListeners(Runnable start, Runnable end) {
        prereadStart = start;
        prereadEnd = end;
    }

    /**
     * Gets the records fetched last, or null.
     */
    public VisibleDocuments getVisibleDocuments() {
        return visibleDocuments;
    }

    /**
     * Sets the records fetched last; null drops them.
     */
    public void setVisibleDocuments(VisibleDocuments docs) {
        visibleDocuments = docs;
    }

    /**
     * Schedules reading the records of the given range; a later request
     * supersedes an earlier one not started yet.
     *
     * @param vh    the view handler asking
     * @param first the first record
     * @param last  the last record (inclusive)
     */
    public void enqueueFetching(ViewHandler vh, int first, int last) {
        if (first < 0) {
            first = 0;
        }
        final VisibleDocuments w = new VisibleDocuments(first, last - first + 1);
        wanted = w;
        final ViewHandler handler = vh;
        scheduler.invokeLater(new Runnable() {
            public void run() {
                fetch(w, handler);
            }
        }, first, "fetching records");
    }

    /**
     * Schedules a task accessing the records.
     */
    public void enqueueAccess(Runnable runnable, int index, String name, ViewHandler vh) {
        scheduler.invokeLater(runnable, index, name);
    }

    /**
     * Runs a task accessing the records and waits for it.
     */
    public void enqueueAccessAndWait(Runnable runnable, ViewHandler vh)
            throws InterruptedException, InvocationTargetException {
        scheduler.invokeAndWait(runnable);
    }

    /**
     * Starts reading the records ahead if the size of the storage is not
     * known yet.
     */
    public synchronized void startPrereadIfNeeded() {
        if (prereading || storage.isSizeFinal() || storage.getDocSource() == null) {
            return;
        }
        prereading = true;
        prereadCanceled = false;
        if (prereadStart != null) {
            EventQueue.invokeLater(prereadStart);
        }
        schedulePrereadStep();
    }

    /**
     * Stops reading ahead.
     */
    public void cancelPreread() {
        prereadCanceled = true;
    }

    private void schedulePrereadStep() {
        scheduler.invokeLater(new Runnable() {
            public void run() {
                prereadStep();
            }
        }, storage.getSize(), "reading ahead");
    }

    private void prereadStep() {
        boolean more = !prereadCanceled;
        int oldSize = storage.getSize();
        try {
            for (int n = 0; more && n < PREREAD_CHUNK; n++) {
                int next = storage.getSize();
                if (storage.isSizeFinal() || !isReadable(next)) {
                    more = false;
                    break;
                }
                MDocument doc = storage.getMainDoc(next);
                if (doc == null || storage.getSize() <= next) {
                    more = false;
                }
            }
        } catch (MDocStorage.RecordUnavailableException e) {
            more = false;
        } catch (IOException e) {
            more = false;
            if (errorDisplay != null) {
                errorDisplay.error("Read error after record " + storage.getSize(), e);
            }
        }
        if (storage.getSize() != oldSize && sizeUpdater != null) {
            sizeUpdater.run();
        }
        updateProgressBar(more);
        if (more && !prereadCanceled) {
            schedulePrereadStep();
        } else {
            synchronized (this) {
                prereading = false;
            }
            if (prereadEnd != null) {
                EventQueue.invokeLater(prereadEnd);
            }
        }
    }

    private void fetch(VisibleDocuments w, final ViewHandler vh) {
        if (w != wanted) {
            return; // superseded by a later request
        }
        int oldSize = storage.getSize();
        int first = w.getRecordIndex();
        int n = 0;
        try {
            for (int i = first; i < first + w.getNumDocuments(); i++) {
                if (w != wanted || !isReadable(i)
                        || (storage.isSizeFinal() && i >= storage.getSize())) {
                    break;
                }
                MDocument doc = storage.getMainDoc(i);
                w.store(i, doc);
                ++n;
            }
        } catch (MDocStorage.RecordUnavailableException e) {
            // the end of the records is reached
        } catch (IOException e) {
            if (errorDisplay != null) {
                errorDisplay.error("Cannot read record", e);
            }
        }
        VisibleDocuments got = new VisibleDocuments(first, n);
        for (int i = first; i < first + n; i++) {
            got.store(i, w.getMainDocument(i));
        }
        visibleDocuments = got;
        for (Listener l : listeners) {
            l.recordsRetrieved(storage, w, got);
        }
        if (storage.getSize() != oldSize && sizeUpdater != null) {
            sizeUpdater.run();
        }
        if (guiUpdater != null) {
            guiUpdater.run();
        }
        // The view shows the fetched records from the row of the first one on.
        if (vh != null && w == wanted) {
            final int row = first / vh.getNumRecordsInARow();
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    vh.updateVisibleCells(row);
                }
            });
        }
    }

    /**
     * Tells whether the record of the view index may be read: its source
     * record is not beyond the end record index.
     */
    private boolean isReadable(int viewIndex) {
        long sourceIndex1 = (long) storage.getOffset() + viewIndex + 1;
        return sourceIndex1 <= endRecordIndex;
    }

    private void updateProgressBar(final boolean reading) {
        final JProgressBar pb = progressBar;
        if (pb == null) {
            return;
        }
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                pb.setIndeterminate(reading);
                pb.setVisible(reading);
            }
        });
    }
}
