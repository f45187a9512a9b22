package beldetia.marvin.view;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.io.MFieldAccessor;
import beldetia.marvin.io.fieldaccess.MoleculeFieldAccessor;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.PackedIntArray;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.prop.MMoleculeProp;
import beldetia.util.BondTable;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Stores and handles all data and caches of the records:
 * documents, field documents, painters, centers, selections and labels.
 * Records can be read on demand from an optional document source.
 */
public class MDocStorage {
    
    private static final int INITIAL_LENGTH = 10;
    
    /**
     * Bits of commandFlags recording which whole-storage commands were run, so
     * performCommandsOnNewDoc can repeat them on records read later.
     */
    private static final int F_SGCONTREXP = 1;
    private static final int F_HYDROGENIZE = 2;
    private static final int F_AROMATIZE = 4;
    private static final int F_CLEAN = 8;
    
    private int theSize;
    private boolean sizeIsFinal = true; // if false, the size can be incremented as the storage is extended
    /**
     * Circular LRU queue of cached record indices, each stored plus one so that 0 means an empty
     * slot. It is null when caching is off, and then every stored record is kept.
     */
    private int[] accessQueue = null;
    /**
     * Next slot to be filled; the slot at the pointer holds the least recently used entry, and the
     * slot just before it holds the most recent one.
     */
    private int accessQueuePointer = 0;
    // ID background/foreground colors of the records, indexed by source position
    private PackedIntArray idBackgroundRGBA = null;
    private PackedIntArray idForegroundRGBA = null;
    private StoredRecordArray storedRecords;
    // optional info
    private MDocSource docSource = null;
    private MFieldAccessor fieldAccessor = new MoleculeFieldAccessor();
    private int docSourceOffset = 0;
    private int docSourceMax = 0;
    
    private List<Listener> listeners; // created when the first Listener is added
    
    private int commandFlags = 0;
    private boolean contractExpandSwitch = true;
    private boolean hydrogenizeSwitch = true;
    private boolean aromatizeSwitch = true;
    private int aromatizeMethod = 0;
    private int cleanDimension = 2;
    private String cleanOptions = null;
    
    /**
     * Guards storedRecords and the access queue; callers outside this class can lock it through
     * getCacheLock().
     */
    private Object cacheLock = new Object();
    
    
    
    /**
     * Creates an empty MDocStorage with size 0 and the initial capacity.
     */
    public MDocStorage() {
        // The delegated constructor sets the size to the capacity, so the size is reset here to
        // leave an empty storage that still has INITIAL_LENGTH slots.
        this(INITIAL_LENGTH);
        theSize = 0;
    }
    
    
    /**
     * Creates an MDocStorage with size and capacity set to the given value.
     */
    public MDocStorage(int iniLength) {
        theSize = iniLength;
        storedRecords = new StoredRecordArray(iniLength);
    }
    
    
    /**
     * Returns the source of the documents, or null if there is none.
     */
    public MDocSource getDocSource() {
        return docSource;
    }
    
    
    /**
     * Sets the source of the documents.<br>
     * The stored records are shifted by the change of the offset.
     * The size is final only if <code>docSource == null</code>.
     * @param docSourceOffset The source index of the first visible record.
     * @param docSourceMax The maximum number of visible records, or 0 for no limit.
     */
    public void setDocSource(MDocSource docSource, int docSourceOffset, int docSourceMax) {
        this.docSource = docSource;
        int oldOffset = this.docSourceOffset;
        this.docSourceOffset = docSourceOffset;
        this.docSourceMax = docSourceMax;
        // With a source, more records may still be read, so the size stays open until the end of
        // the source is reached.
        sizeIsFinal = (docSource == null);
        synchronized (cacheLock) {
            // A larger offset moves records towards index 0 and a smaller one moves them away. For
            // example, changing the offset from 0 to 3 makes the old view index 5 become index 2.
            shiftArrays(docSourceOffset - oldOffset);
        }
    }
    
    
    /**
     * Gets the accessor of the record fields.
     */
    public MFieldAccessor getFieldAccessor() {
        return fieldAccessor;
    }
    
    
    /**
     * Sets the accessor of the record fields.
     */
    public void setFieldAccessor(MFieldAccessor fieldAccessor) {
        this.fieldAccessor = fieldAccessor;
    }
    
    
    /**
     * Moves the stored records by the change of the docSource offset
     * and remaps the access queue.
     * The shift may be positive or negative.
     */
    private void shiftArrays(int shiftValue) {
        if (shiftValue > 0) {
            // Records at indices shiftValue and above slide down to 0; the last shiftValue slots
            // become empty. If shiftValue is at least the size, nothing is moved.
            int nCopyVals = theSize - shiftValue;
            if (nCopyVals > 0) {
                storedRecords.moveElements(shiftValue, 0, nCopyVals);
            }
            if (nCopyVals >= 0) {
                // This is skipped when the shift is larger than the size, because the start index
                // would be negative.
                storedRecords.unsetElements(nCopyVals, shiftValue);
            }
            // remap accessQueue
            for (int i = 0; accessQueue != null && i < accessQueue.length; i++) {
                int docIndex = accessQueue[i] - 1;
                if (docIndex >= 0) {
                    int newDocIndex = docIndex - shiftValue;
                    if (newDocIndex >= 0) {
                        accessQueue[i] = newDocIndex + 1;
                    } else {
                        // This record moved below index 0, so its queue slot is dropped without
                        // touching the record itself.
                        removeAccessQueueEntryOnly(i);
                        // Undo the increment so the same slot is examined again after the removal.
                        i--; // removeAccessQueueEntryOnly may have moved the next entry here
                    }
                }
            } // for i accessQueue
        } else if (shiftValue < 0) {
            int minusshiftValue = -shiftValue;
            // Records move up by minusshiftValue, and those pushed past theSize are dropped.
            int nCopyVals = theSize - minusshiftValue;
            if (nCopyVals > 0) {
                storedRecords.moveElements(0, minusshiftValue, nCopyVals);
            }
            // Math.min keeps the cleared range inside the size when the shift is larger than the
            // size.
            storedRecords.unsetElements(0, Math.min(minusshiftValue, theSize));
            // remap accessQueue
            for (int i = 0; accessQueue != null && i < accessQueue.length; i++) {
                int docIndex = accessQueue[i] - 1;
                if (docIndex >= 0) {
                    int newDocIndex = docIndex + minusshiftValue;
                    if (newDocIndex < theSize) {
                        accessQueue[i] = newDocIndex + 1;
                    } else {
                        removeAccessQueueEntryOnly(i);
                        i--; // removeAccessQueueEntryOnly may have moved the next entry here
                    }
                }
            } // for i accessQueue
        }
    }
    
    
    public int getOffset() {
        return docSourceOffset;
    }
    
    
    public int getDocSourcePosition() {
        // Returns -1 when there is no source, so callers can tell that case apart from a count of
        // 0.
        return (docSource != null ? docSource.getRecordCount() : -1);
    }
    
    
    public void addListener(Listener listener) {
        if (listeners == null) {
            listeners = new ArrayList<Listener>();
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
    
    
    public void removeListener(Listener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }
    
    
    public Listener[] getListeners() {
        if (listeners == null) {
            return null;
        }
        // A typed array is passed so the result is a Listener[] and not an Object[].
        Listener[] ret = new Listener[listeners.size()]; // cannot simply use listeners.toArray()
        listeners.toArray(ret);
        return ret;
    }
    
    
    public void setListeners(Listener[] listeners) {
        if (listeners == null) {
            this.listeners = null;
        } else {
            this.listeners = new ArrayList<Listener>();
            for (int i = 0; i < listeners.length; i++) {
                this.listeners.add(listeners[i]);
            }
        }
    }
    
    
    /**
     * Gets the number of items managed in the MDocStorage.
     * For MDocSource based data, this is the number of visible records known so far;
     * if isSizeFinal() is false, the size may be incremented when the storage is extended.
     */
    public int getSize() {
        return theSize;
    }
    
    
    /**
     * Sets the size of the MDocStorage.
     * If the new size is smaller then the previous size, then data in the MDocStorage
     * at indices larger or equal to the new size are deleted.<br>
     * If the new size is larger then the previous size, then new depositories are
     * reserved for the new objects, caches to the new records are not initialized.<br>
     * If the new size is the same then the previous size, then nothing happens.
     */
    public void setSize(int newSize) {
        // The capacity is grown greedily, to 1.5 times the size, before the size is changed, so
        // that later extensions do not reallocate the array every time.
        ensureCapacity(newSize, true);
        setSize0(newSize);
    }
    
    
    /**
     * Returns whether the size is final.
     * If false, the size can be incremented as the storage is extended
     * from the docSource.
     */
    public boolean isSizeFinal() {
        return sizeIsFinal;
    }
    
    
    /**
     * Sets the size without changing the capacity.
     * If the new size is smaller then the previous size, then data in the MDocStorage
     * at indices larger or equal to the new size are deleted.<br>
     * If the new size is the same then the previous size, then nothing happens.
     * Otherwise the listeners are notified.
     */
    private void setSize0(int newSize) {
        int oldSize = theSize;
        if (oldSize == newSize) {
            return;
        }
        theSize = newSize;
        if (newSize < oldSize) {
            synchronized (cacheLock) {
                // Records at or above the new size are freed, and their queue slots must be
                // dropped too; otherwise the queue would point at indices that no longer exist.
                storedRecords.unsetElements(newSize, oldSize - newSize);
                // remove accessQueue entries pointing to >= newSize indices
                if (accessQueue != null) {
                    for (int i = 0; i < accessQueue.length; i++) {
                        if (accessQueue[i] - 1 >= newSize) {
                            removeAccessQueueEntryOnly(i);
                            i--; // removeAccessQueueEntryOnly may have moved the next entry here
                        }
                    }
                }
            }
        }
        if (listeners != null) {
            for (int i = 0; i < listeners.size(); i++) {
                (listeners.get(i)).storageSizeChanged(this, oldSize, newSize);
            }
        }
    }
    
    
    /**
     * Finalizes the size to the indicated number.
     * After calling this method, <code>isSizeFinal() == true</code>
     * and the listeners are notified.
     */
    private void setFinalSize(int newSize) {
        // final set of size-related fields
        int capacity = getCapacity();
        // The capacity is reallocated only if it is too small, or if it is more than 1.5 times the
        // final size. For example, a final size of 10 tolerates a capacity of up to 15.
        if (capacity < newSize || capacity > (3 * newSize + 1) / 2) {
            setCapacity(newSize); // resets size0 if newSize < this.size
        }
        if (this.getSize() != newSize) {
            setSize0(newSize);
        }
        // setCapacity can leave the array larger than the size, so the array is trimmed to exactly
        // the final size.
        if (storedRecords.size() != newSize) {
            storedRecords.setSize(newSize);
        }
        sizeIsFinal = true;
        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            listeners.get(i).storageSizeFinalized(this);
        }
    }
    
    
    /**
     * Returns the number of records of the docSource known so far
     * after the offset. Requires <code>docSource != null</code>.
     */
    private int getCurrentSize() {
        // This may be negative if the source has fewer records than the offset; setSizeAfterExtend
        // ignores negative values.
        return (docSource.getRecordCountMax() - docSourceOffset);
    }
    
    
    /**
     * Sets the size to the size returned from <code>getCurrentSize()</code>
     * after extending the storage.
     * Applies ensureCapacity() also.
     */
    private void setSizeAfterExtend() {
        int newSize = getCurrentSize();
        if (newSize >= 0) {
            ensureCapacity(newSize, true);
            setSize0(newSize);
        }
    }
    
    
    /**
     * Gets the number of array items allocated for storing data in the MDocStorage.
     */
    public int getCapacity() {
        return storedRecords.size();
    }
    
    
    /**
     * Sets the array size for storing data in the MDocStorage.
     * If the new size is less than the current logical <code>size0</code>, then
     * truncates the logical size.
     */
    private void setCapacity(int newCapacity) {
        synchronized (cacheLock) {
            storedRecords.setSize(newCapacity);
            // remove accessQueue entries pointing to >= newCapacity indices
            if (accessQueue != null) {
                for (int i = 0; i < accessQueue.length; i++) {
                    if (accessQueue[i] - 1 >= newCapacity) {
                        removeAccessQueueEntryOnly(i);
                        i--; // removeAccessQueueEntryOnly may have moved the next entry here
                    }
                }
            }
        }
        if (theSize > newCapacity) {
            setSize0(newCapacity);
        }
    }
    
    
    /**
     * If the capacity is already bigger or equal to the size, then nothing happens.
     * Otherwise the capacity is raised, with a reserve of one half if greedy.
     */
    private void ensureCapacity(int newCapacity, boolean greedy) {
        if (storedRecords.size() < newCapacity) {
            // Greedy growth adds half again, rounded up. For example, 10 gives (30 + 1) / 2 = 15.
            setCapacity(greedy? (3 * newCapacity + 1) / 2 : newCapacity);
        }
    }
    
    
    /**
     * Gets the max number of data elements possibly cached in the MDocStorage.
     * Returns 0 if the cache is disabled.
     */
    public int getCacheCapacity() {
        return (accessQueue != null ? accessQueue.length : 0);
    }
    
    
    /**
     * Sets the max number of data elements possibly cached in the MDocStorage.
     */
    public void setCacheCapacity(int newCaps) {
        if (getCacheCapacity() != newCaps) {
            // The cache can never hold more records than the array can index, so the capacity is
            // raised first.
            if (getCapacity() < newCaps) {
                setCapacity(newCaps);
            }
            synchronized (cacheLock) {
                if (newCaps == 0) {
                    accessQueue = null;
                    accessQueuePointer = 0;
                    // With the cache turned off every record is kept, so the array no longer needs
                    // to be sparse.
                    storedRecords.setSparse(false);
                } else if (accessQueue != null) {
                    int sizeDiff = newCaps - accessQueue.length;
                    if (sizeDiff > 0) {
                        growCache(sizeDiff);
                    } else if (sizeDiff < 0) {
                        shrinkCache(-sizeDiff);
                    }
                } else { // (accessQueue == null)
                    accessQueue = new int[newCaps];
                    accessQueuePointer = 0;
                    // A sparse array lets records evicted from the cache be stored as gaps instead
                    // of occupying memory.
                    storedRecords.setSparse(true);
                }
            }
        }
    }
    
    
    private void growCache(int sizeDiff) {
        int[] newAccessQueue = new int[accessQueue.length + sizeDiff];
        // The empty slots are inserted at the pointer, so the entries from the pointer onwards
        // (the oldest ones) shift up by sizeDiff and the LRU order is preserved.
        System.arraycopy(accessQueue, 0, newAccessQueue, 0, accessQueuePointer);
        System.arraycopy(accessQueue, accessQueuePointer, newAccessQueue, accessQueuePointer + sizeDiff,
                accessQueue.length - accessQueuePointer);
        accessQueue = newAccessQueue;
        for (Iterator iterator = storedRecords.iterator(); iterator.hasNext();) {
            StoredRecord rec = (StoredRecord) iterator.next();
            int accessQueueIndex0 = rec != null ? rec.getAccessQueueIndex() : 0;
            // Queue indices are stored plus one, so index0 - 1 is the slot; only records in slots
            // at or after the pointer moved.
            if (accessQueueIndex0 - 1 >= accessQueuePointer) {
                rec.setAccessQueueIndex(accessQueueIndex0 + sizeDiff);
            }
        }
    }
    
    
    private void shrinkCache(int sizeDiff) {
        int[] newAccessQueue = new int[accessQueue.length - sizeDiff];
        // If the pointer leaves room, the sizeDiff oldest entries, which start at the pointer, are
        // dropped and their records are freed.
        if (accessQueuePointer < newAccessQueue.length) {
            // drop the entries following the pointer
            System.arraycopy(accessQueue, 0, newAccessQueue, 0, accessQueuePointer);
            System.arraycopy(accessQueue, accessQueuePointer + sizeDiff, newAccessQueue, accessQueuePointer,
                    newAccessQueue.length - accessQueuePointer);
            for (int i = accessQueuePointer; i < accessQueuePointer + sizeDiff; i++) {
                int docIndex = accessQueue[i] - 1;
                if (docIndex >= 0) {
                    storedRecords.set(docIndex, null);
                }
            }
            for (Iterator iterator = storedRecords.iterator(); iterator.hasNext();) {
                StoredRecord rec = (StoredRecord) iterator.next();
                int accessQueueIndex0 = rec != null ? rec.getAccessQueueIndex() : 0;
                int accessQueueIndex = accessQueueIndex0 - 1;
                // Records whose slots were after the dropped range move down by sizeDiff; records
                // inside the dropped range lose their slot.
                if (accessQueueIndex >= accessQueuePointer + sizeDiff) {
                    rec.setAccessQueueIndex(accessQueueIndex0 - sizeDiff);
                } else if (accessQueueIndex >= accessQueuePointer) {
                    rec.setAccessQueueIndex(0);
                }
            }
        } else {
            // keep only the entries just before the pointer
            int discardEndIndex = accessQueuePointer - newAccessQueue.length;
            System.arraycopy(accessQueue, discardEndIndex, newAccessQueue, 0, newAccessQueue.length);
            for (int i = 0; i < discardEndIndex; i++) {
                int docIndex = accessQueue[i] - 1;
                if (docIndex >= 0) {
                    storedRecords.set(docIndex, null);
                }
            }
            for (int i = accessQueuePointer; i < accessQueue.length; i++) {
                int docIndex = accessQueue[i] - 1;
                if (docIndex >= 0) {
                    storedRecords.set(docIndex, null);
                }
            }
            for (Iterator iterator = storedRecords.iterator(); iterator.hasNext();) {
                StoredRecord rec = (StoredRecord) iterator.next();
                int accessQueueIndex0 = rec != null ? rec.getAccessQueueIndex() : 0;
                int accessQueueIndex = accessQueueIndex0 - 1;
                // Surviving records are renumbered relative to discardEndIndex; all others lose
                // their slot and are removed if nothing else is stored for them.
                if (accessQueueIndex >= discardEndIndex && accessQueueIndex < accessQueuePointer) {
                    rec.setAccessQueueIndex(accessQueueIndex0 - discardEndIndex);
                } else if (rec != null) {
                    rec.setAccessQueueIndex(0);
                    if (rec.isEmpty()) {
                        iterator.remove();
                    }
                }
            }
            // The kept entries fill the new queue exactly, so the pointer wraps to 0, which holds
            // the oldest kept entry.
            accessQueuePointer = 0;
        }
        accessQueue = newAccessQueue;
    }

    /**
     * Returns an array with all internal indices that are cached
     * at the moment.
     */
    public int[] getCachedDocIndices() {
        int[] docIndices;
        if (accessQueue != null) {
            synchronized (cacheLock) {
                int nCached = 0;
                for (int i = 0; i < accessQueue.length; i++) {
                    if (accessQueue[i] - 1 >= 0) {
                        nCached++;
                    }
                }
                docIndices = new int[nCached];
                int k = 0;
                for (int i = 0; i < accessQueue.length; i++) {
                    int docIndex = accessQueue[i] - 1;
                    if (docIndex >= 0) {
                        docIndices[k++] = docIndex;
                    }
                }
            }
        } else { // without a cache queue every index is kept
            docIndices = new int[getSize()];
            for (int i = 0; i < docIndices.length; i++) {
                docIndices[i] = i;
            }
        }
        return docIndices;
    }
    
    
    /**
     * Returns true if records can be obtained again after they have been read:
     * there is no docSource, the docSource is rewindable, or the cache
     * can hold all records.
     */
    public boolean isRewindable() {
        // A cache at least as large as the capacity never evicts a record, so records can be
        // served again even from a one-pass source.
        return (docSource == null || docSource.isRewindable() || getCacheCapacity() >= getCapacity());
    }
    
    
    /**
     * Returns the document of the record at <code>viewIndex</code>.
     * If <code>molFieldKey == null</code>, then the main document is returned,
     * otherwise the document of the given field.
     * Returns null if the document is not available.
     * @throws RecordUnavailableException if the record cannot be read
     * from the MDocSource.
     * @throws IOException only for MDocSource based storages.
     */
    public MDocument getDoc(int viewIndex, String molFieldKey) throws RecordUnavailableException, IOException {
        try {
            return getDoc(viewIndex, molFieldKey, null);
        } catch (CancellationException x) {
            return null;
        }
    }
    
    
    /**
     * Like getDoc(int, String), but reading from the docSource can be
     * canceled through the progress monitor.
     * @throws CancellationException if canceled.
     * To finish cancellation, call e.finishCancel()
     */
    public MDocument getDoc(int viewIndex, String molFieldKey, MProgressMonitor pm) throws RecordUnavailableException, CancellationException, IOException {
        if (molFieldKey == null) {
            return getMainDoc(viewIndex, pm);
        }
        StoredRecord rec = storedRecords.get(viewIndex);
        String[] molFieldKeys = null;
        MDocument ret = null;
        if (rec != null) {
            molFieldKeys = rec.getFieldDocumentKeys();
        }
        if (molFieldKeys != null) {
            synchronized (cacheLock) {
                ret = getCachedDoc0(viewIndex, molFieldKey);
                // Fixed records are never in the queue, so they are not touched in the LRU order.
                if (ret != null && !isFixed(viewIndex)) {
                    accessCachedDoc(viewIndex);
                }
            }
        } else if ((rec != null && rec.getMainDocument() != null) || docSource == null) {
            ret = null; // the record has no fields, or there is no source to read them from
        } else {
            // the fields are created when the main document is read
            getMainDoc(viewIndex, pm);
            synchronized (cacheLock) {
                ret = getCachedDoc0(viewIndex, molFieldKey);
            }
        }
        return ret;
    }
    
    
    /**
     * Returns the main document of the record at <code>viewIndex</code>.<br>
     * Returns null if the document is not available, e.g. when the
     * doc source would need to be rewound and that is not possible.
     * @throws RecordUnavailableException if the record cannot be read
     * from the MDocSource.
     * @throws IOException on a MDocSource source.
     */
    public MDocument getMainDoc(int viewIndex) throws RecordUnavailableException, IOException {
        try {
            return getMainDoc(viewIndex, null);
        } catch (CancellationException x) {
            return null;
        }
    }
    
    
    /**
     * Like getMainDoc(int), but reading from the docSource can be
     * canceled through the progress monitor.
     * @throws CancellationException if canceled. To finish cancellation, call e.finishCancel()
     */
    public MDocument getMainDoc(int viewIndex, MProgressMonitor pm) throws RecordUnavailableException, CancellationException, IOException {
        StoredRecord rec = (viewIndex < theSize ? storedRecords.get(viewIndex) : null);
        MDocument ret;
        if (rec != null && rec.getMainDocument() != null) {
            if (!isFixed(viewIndex)) {
                synchronized (cacheLock) {
                    accessCachedDoc(viewIndex);
                }
            }
            ret = rec.getMainDocument();
        } else if (docSource != null && viewIndex >= docSource.getRecordCountMax() - docSourceOffset) {
            // the record has not been read yet: read forward until it
            tryToExtend(viewIndex + 1, pm);
            if ((rec = storedRecords.get(viewIndex)) != null) {
                ret = rec.getMainDocument();
            } else {
                ret = null;
            }
        } else if (docSource != null && docSource.isRewindable()) {
            // the record was read before but is no longer cached: read it again
            int position = docSourceOffset + viewIndex;
            // The source is positioned at the record, and readDoc then reads it into the same view
            // index.
            docSource.seekRecord(position, null);
            if (rec == null || rec.getMainDocument() == null) {
                readDoc();
                rec = storedRecords.get(viewIndex);
            }
            ret = (rec != null ? rec.getMainDocument() : null);
        } else {
            ret = null; // the document cannot be obtained
        }
        return ret;
    }
    
    
    /**
     * Returns the label of the record at <code>index</code>:
     * the docSource's label of the document, or the 1-based source index
     * if there is no docSource.
     */
    public String getDocLabel(int index, MDocument document) {
        int src_index = docSourceOffset + index;
        if (docSource != null) {
            return docSource.getDocLabel(src_index, document);
        }
        // The label is 1-based: source index 0 is shown as "1".
        return String.valueOf(src_index + 1);
    }
    
    
    /**
     * Reads the docSource forward until the record at <code>viewIndex - 1</code>
     * has been read. Does nothing if <code>docSource == null</code>.
     * The method may change <code>size</code> in side-effect.
     * @throws RecordUnavailableException if the record is beyond the end
     * of the input source.
     */
    private void tryToExtend(int viewIndex, MProgressMonitor pm) throws RecordUnavailableException, CancellationException, IOException {
        if (docSource != null) {
            // viewIndex here is a count, so the record to reach is viewIndex0 = viewIndex - 1,
            // capped at docSourceMax - 1 when there is a limit.
            int viewIndex0 = viewIndex - 1;
            int maxSrcIndex = docSource.getRecordCountMax() - docSourceOffset;
            if (docSourceMax != 0) {
                if (viewIndex0 >= docSourceMax) {
                    viewIndex0 = docSourceMax - 1;
                }
                if (maxSrcIndex > docSourceMax) {
                    maxSrcIndex = docSourceMax;
                }
            }
            try {
                docSource.seekRecord(docSourceOffset + viewIndex0, pm);
            } catch (MolFormatException x) {
                // An end-of-file wrapped in a format exception is treated as a normal end of
                // input; any other format error is passed on.
                if (x.getFinalCause() instanceof EOFException) {
                    // terminal EOF can be ignored
                } else {
                    throw x;
                }
            } catch (EOFException x) {
                // the end of input is handled below
            }
            // The seek stopped just before the target, so the target record still has to be read,
            // unless it lies beyond a known end or past the limit.
            if (docSource.getRecordCount() == docSourceOffset + viewIndex0) {
                if (viewIndex0 >= maxSrcIndex && isSizeFinal()
                        || docSourceMax != 0 && viewIndex - 1 >= docSourceMax) { // EOF reached
                    int f_recordCountMax = docSource.getRecordCountMax();
                    throw new RecordUnavailableException(docSourceOffset + viewIndex0,
                            "Cannot extend storage beyond end of input source. ("
                            + (docSourceOffset + viewIndex0) + " is out of range [" + docSourceOffset + ", " + (docSourceOffset + f_recordCountMax - 1) + "])");
                }
                // read the index.
                readDoc();
            }
            // Not reaching the target means the input ended or the read was canceled. On a cancel,
            // the size is left open so finishCancel can adopt the progress so far; otherwise the
            // size is finalized.
            if (docSource.getRecordCount() != docSourceOffset + viewIndex0 + 1) {
                // the record could not be reached
                if (pm != null && pm.isCanceled()) {
                    throw new CancellationException("Reading canceled");
                }
                int newSize = docSource.getRecordCountMax() - docSourceOffset;
                if (newSize < 0) {
                    newSize = 0;
                }
                setFinalSize(newSize);
                throw new RecordUnavailableException(docSourceOffset + viewIndex0,
                        "Cannot extend storage beyond end of input source. ("
                        + (docSourceOffset + viewIndex0) + " is out of range [" + docSourceOffset + ", " + (docSourceOffset + newSize - 1) + "])");
            } else {
                setSizeAfterExtend();
            }
        }
    }
    
    
    /**
     * Counts the records in the docSource and sets the size to
     * <code>recordCountMax - docSourceOffset</code>; the size is finalized
     * if the end of the source is reached.
     * The position of the docSource is restored afterwards.<br>
     * If the operation is cancelled, then returns -1.
     * @return the number of records in the docSource,
     * or the size if there is no docSource.
     * @throws IOException on MDocSource based storages only.
     */
    public int countRecords(MProgressMonitor pm, int min, Runnable runnable, int row) throws IOException {
        if (docSource == null) {
            return getSize();
        }
        if (docSource.isEndReached()) {
            return docSource.getRecordCountMax();
        }
        int pos0 = docSource.getRecordCount();
        // The seek moves ahead by counting records, so getRecordCountMax afterwards gives the
        // number of records reached.
        docSource.seekForward(row, pm, min, runnable);
        int pos = docSource.getRecordCountMax();
        // On a cancel, the source is not rewound; the size is raised to what was counted and -1 is
        // returned.
        if (pm != null && pm.isCanceled()) {
            // keep the records counted so far
            setSize(pos - docSourceOffset);
            return -1;
        }
        // rewind to the initial position.
        docSource.seekRecord(pos0, null);
        int f_size = pos - docSourceOffset;
        if (docSource.isEndReached()) {
            setFinalSize(f_size);
        } else {
            setSize(f_size);
        }
        return pos;
    }
    
    
    /**
     * Seeks the docSource to the given fraction of its records and
     * updates the size accordingly; the size is finalized if the end of the
     * source is reached. The position of the docSource is restored afterwards.<br>
     * If the operation is cancelled, then returns -1.
     * @param pm Provides cancellation control.
     * @return the record count reached, or, if the end of the source was already
     * reached, the fraction of the records rounded to a multiple of <code>min</code>.
     * @throws IOException on seek failure.
     */
    public int countRecordsInFraction(double fraction, int min, MProgressMonitor pm) throws IOException {
        if (docSource == null) {
            return getSize();
        }
        if (docSource.isEndReached()) {
            int maxSrcIndex = docSource.getRecordCountMax();
            // rounded to a multiple of min
            int nCount = (int) (fraction * (maxSrcIndex + min - 1) / min) * min;
            if (nCount > maxSrcIndex) {
                nCount = maxSrcIndex;
            }
            return nCount;
        }
        int pos0 = docSource.getRecordCount();
        docSource.seekRecordAtFraction(fraction, docSourceOffset, docSourceMax, min, pm);
        int pos = docSource.getRecordCount();
        if (pm != null && pm.isCanceled()) {
            // keep the records counted so far
            setSize(getCurrentSize());
            return -1;
        }
        // rewind to the initial position.
        docSource.seekRecord(pos0, null);
        if (docSource.isEndReached()) {
            setFinalSize(docSource.getRecordCountMax() - docSourceOffset);
        } else {
            setSize(getCurrentSize());
        }
        return pos;
    }
    
    
    /**
     * Returns whether the records up to the given fraction of the
     * current size are available without reading further.
     * Always true if there is no docSource.
     */
    public boolean isFractionQuicklyAvailable(double fractionMax) {
        if (docSource == null) {
            return true;
        }
        int currentSize = getCurrentSize();
        // Available only if the records already known cover fractionMax of the current size;
        // nothing is read.
        return (docSource.getRecordCountMax() - docSourceOffset >= fractionMax * currentSize);
    }
    
    
    /**
     * Gets the monitor lock for locking operations regarding the cache.
     */
    public Object getCacheLock() {
        return cacheLock;
    }
    
    
    /**
     * Returns the max. dimension of all the molecules stored in the cache.
     */
    public int getMaxDimCached() {
        int ret = 0;
        synchronized (cacheLock) {
            for (Iterator iterator = storedRecords.iterator(); iterator.hasNext();) {
                StoredRecord rec = (StoredRecord) iterator.next();
                MDocument doc = (rec != null ? rec.getMainDocument() : null);
                ret = getMaxDim(doc, ret);
            }
        }
        return ret;
    }
    
    /**
     * Returns the larger of dim and the dimensions of the document's non-empty molecules; a null
     * document leaves dim unchanged.
     */
    private static int getMaxDim(MDocument doc, int dim) {
        if (doc != null) {
            Molecule[] mgArray = doc.getAllNonEmptyMolecules();
            for (int i = 0; i < mgArray.length; i++) {
                int dim0 = mgArray[i].getDim();
                if (dim0 > dim) {
                    dim = dim0;
                }
            }
        }
        return dim;
    }
    
    
    /**
     * Returns an MDocument if it is cached. Otherwise returns <code>null</code>.<br>
     * If viewIndex is beyond the capacity, does not throw an exception, rather returns null.
     * Never connects to the docSource
     */
    public MDocument getCachedDoc(int viewIndex, String molFieldKey) {
        synchronized (cacheLock) {
            // Beyond the capacity, null is returned instead of an error.
            if (viewIndex >= storedRecords.size()) {
                return null;
            }
            MDocument ret = getCachedDoc0(viewIndex, molFieldKey);
            if (ret != null && !isFixed(viewIndex)) {
                accessCachedDoc(viewIndex);
            }
            return ret;
        }
    }
    
    private MDocument getCachedDoc0(int viewIndex, String molFieldKey) {
        if (molFieldKey == null) {
            StoredRecord rec = storedRecords.get(viewIndex);
            return (rec != null ? rec.getMainDocument() : null);
        }
        int molFieldIndex = getExistingMolFieldIndex(viewIndex, molFieldKey);
        if (molFieldIndex >= 0) {
            // The field document arrays are indexed without the +1 used by the painter, center and
            // selection arrays, whose slot 0 belongs to the main document.
            return storedRecords.get(viewIndex).getFieldDocuments()[molFieldIndex];
        }
        return null;
    }
    
    
    /**
     * Stores a document of a record. If <code>molFieldKey == null</code>,
     * then the main document is stored, otherwise the document of the field,
     * whose molecule is also set as a property of the main molecule.
     */
    public void storeDoc(MDocument doc, int viewIndex, String molFieldKey) {
        if (molFieldKey == null) {
            storeMainDoc(doc, viewIndex);
            return;
        }
        MDocument mainField = null;
        Molecule mol = null;
        try {
            // The main document is read (possibly from the source) only to keep the field property
            // in sync; a failure just skips that step.
            mainField = getMainDoc(viewIndex, null);
            mol = (mainField != null ? (Molecule) mainField.getMainMoleculeGraph() : null);
        } catch (Exception x) {
            System.err.println("storeDoc(doc, " + viewIndex + ", " + molFieldKey + "): cannot getMainDoc(" + viewIndex + ")");
        }
        // This adds the field key to the record when it is new, growing all per-field arrays.
        int molFieldIndex = getMolFieldIndex(viewIndex, molFieldKey);
        StoredRecord rec = storedRecords.get(viewIndex);
        String[] molFieldKeys = rec.getFieldDocumentKeys();
        MDocument[] molFields = rec.getFieldDocuments();
        molFieldKeys[molFieldIndex] = molFieldKey;
        molFields[molFieldIndex] = doc;
        // keep the field property of the main molecule in sync
        if (mainField != null) {
            // The main molecule's property with the same key is kept in sync with the stored field
            // document.
            mol.setPropertyObject(molFieldKey, doc != null ? doc.getMainMoleculeGraph() : null);
        }
    }
    
    
    /**
     * Stores the main document of a record and creates its field documents.
     * A null document removes the main document.
     */
    public void storeMainDoc(MDocument mainDoc, int viewIndex) {
        if (mainDoc == null) {
            synchronized (cacheLock) {
                StoredRecord rec = storedRecords.get(viewIndex);
                if (accessQueue != null && rec != null) {
                    // Removing the queue entry also releases the record's slot before the record
                    // is cleared.
                    int accessQueueIndex = rec.getAccessQueueIndex() - 1;
                    if (accessQueueIndex != -1) {
                        removeAccessQueueEntry(accessQueueIndex);
                        accessQueueIndex--;
                    }
                }
                // A fixed record keeps its flag and other data and loses only the document; any
                // other record is dropped entirely.
                if (rec != null && rec.isFixed()) {
                    rec.clearDoc();
                } else {
                    storedRecords.set(viewIndex, null);
                }
            }
        } else {
            StoredRecord rec;
            synchronized (cacheLock) {
                // Fixed records stay out of the queue; other records get a slot, which may evict
                // the least recently used record.
                if (!isFixed(viewIndex)) {
                    ensureCapacity(viewIndex + 1, true);
                    accessCachedDoc(viewIndex);
                }
                rec = storedRecords.get(viewIndex);
                if (rec == null) {
                    rec = new StoredRecord(mainDoc);
                    storedRecords.set(viewIndex, rec);
                } else {
                    rec.setMainDocument(mainDoc);
                }
            }
            // create the field documents from the main molecule
            retrieveFields(rec, viewIndex);
            // grow the size if the record is beyond it
            if (viewIndex >= theSize) {
                // Storing past the end grows the size, and the listeners are notified.
                setSize0(viewIndex + 1);
            }
        }
    }
    
    
    private int getExistingMolFieldIndex(int viewIndex, String submolKey) {
        StoredRecord rec = storedRecords.get(viewIndex);
        String[] molFieldKeys = (rec != null ? rec.getFieldDocumentKeys() : null);
        if (molFieldKeys != null) {
            for (int i = 0; i < molFieldKeys.length; i++) {
                // Field keys are matched without regard to case.
                if (molFieldKeys[i].equalsIgnoreCase(submolKey)) {
                    return i;
                }
            }
        }
        return -1;
    }
    
    
    /**
     * Returns the index of the field in the record, adding the field
     * if it does not exist yet. The per-field arrays (painters, centers,
     * selections, set sequences) are grown to the new field count.
     */
    private int getMolFieldIndex(int viewIndex, String submolKey) {
        int idx = getExistingMolFieldIndex(viewIndex, submolKey);
        if (idx >= 0) {
            return idx;
        }
        // add a new field
        StoredRecord rec = storedRecords.get(viewIndex);
        if (rec == null) {
            rec = new StoredRecord(null);
        }
        String[] molFieldKeys = rec.getFieldDocumentKeys();
        MDocument[] molFields = rec.getFieldDocuments();
        MolPainter[] molPainters = rec.getMolPainters();
        DPoint3[] molCenters = rec.getMolCenters();
        int[][] selectedAtoms = rec.getSelectedAtoms();
        int[][] atomSetSeqs = rec.getAtomSetSeqs();
        List[] bondSetSeqs = rec.getBondSetSeqs();
        if (molFieldKeys != null) {
            int oldLength = molFieldKeys.length;
            String[] newMolFieldKeys = new String[oldLength + 1];
            MDocument[] newMolFields = new MDocument[oldLength + 1];
            System.arraycopy(molFieldKeys, 0, newMolFieldKeys, 0, oldLength);
            System.arraycopy(molFields, 0, newMolFields, 0, oldLength);
            newMolFieldKeys[oldLength] = submolKey;
            newMolFields[oldLength] = null;
            rec.setFieldDocumentKeys(newMolFieldKeys);
            rec.setFieldDocuments(newMolFields);
            if (molPainters != null) {
                // Painter, center, selection and set-sequence arrays have one more slot than the
                // key array, because slot 0 is the main document. For example, with 2 fields the
                // new length is 2 + 2 = 4.
                MolPainter[] newMolPainters = new MolPainter[oldLength + 2];
                System.arraycopy(molPainters, 0, newMolPainters, 0, oldLength + 1);
                rec.setMolPainters(newMolPainters);
            }
            if (molCenters != null) {
                DPoint3[] newMolCenters = new DPoint3[oldLength + 2];
                System.arraycopy(molCenters, 0, newMolCenters, 0, oldLength + 1);
                rec.setMolCenters(newMolCenters);
            }
            if (selectedAtoms != null) {
                int[][] newSelectedAtoms = new int[oldLength + 2][];
                System.arraycopy(selectedAtoms, 0, newSelectedAtoms, 0, oldLength + 1);
                rec.setSelectedAtoms(newSelectedAtoms);
            }
            if (atomSetSeqs != null) {
                int[][] newAtomSetSeqs = new int[oldLength + 2][];
                System.arraycopy(atomSetSeqs, 0, newAtomSetSeqs, 0, oldLength + 1);
                rec.setAtomSetSeqs(newAtomSetSeqs);
            }
            if (bondSetSeqs != null) {
                List[] newBondSetSeqs = new List[oldLength + 2];
                System.arraycopy(bondSetSeqs, 0, newBondSetSeqs, 0, oldLength + 1);
                rec.setBondSetSeqs(newBondSetSeqs);
            }
            // The new field goes at the old end, so its index equals the old field count.
            return oldLength;
        }
        // rec.molFieldKeys == null
        String[] newMolFieldKeys = {submolKey};
        // This is the first field of the record: the per-field arrays get length 2, the main
        // document's entry stays in slot 0, and the field's slot is 1.
        rec.setFieldDocumentKeys(newMolFieldKeys);
        rec.setFieldDocuments(new MDocument[1]);
        if (molPainters != null) {
            // keep the painter of the main document
            MolPainter[] newMolPainters = new MolPainter[2];
            newMolPainters[0] = molPainters[0];
            rec.setMolPainters(newMolPainters);
        }
        if (molCenters != null) {
            DPoint3[] newMolCenters = new DPoint3[2];
            newMolCenters[0] = molCenters[0];
            rec.setMolCenters(newMolCenters);
        }
        if (selectedAtoms != null) {
            int[][] newSelectedAtoms = new int[2][];
            newSelectedAtoms[0] = selectedAtoms[0];
            rec.setSelectedAtoms(newSelectedAtoms);
        }
        if (atomSetSeqs != null) {
            int[][] newAtomSetSeqs = new int[2][];
            newAtomSetSeqs[0] = atomSetSeqs[0];
            rec.setAtomSetSeqs(newAtomSetSeqs);
        }
        if (bondSetSeqs != null) {
            List[] newBondSetSeqs = new List[2];
            newBondSetSeqs[0] = bondSetSeqs[0];
            rec.setBondSetSeqs(newBondSetSeqs);
        }
        return 0;
    }
    
    
    // creates the field documents from the molecule fields of the main document.
    private void retrieveFields(StoredRecord rec, int viewIndex) {
        Molecule mol = (Molecule) rec.getMainDocument().getMainMoleculeGraph();
        // Only molecule-valued properties become field documents; a key with a null value gets an
        // empty molecule so it still appears as a field.
        String[] keys = fieldAccessor.getKeys(viewIndex, mol);
        MProp[] props = new MProp[keys.length];
        fieldAccessor.getFields(viewIndex, mol, keys, props);
        List<String> docKeys = new ArrayList<String>();
        List<MDocument> fieldDocuments = new ArrayList<MDocument>();
        for (int i = 0; i < props.length; i++) {
            String key = keys[i];
            MProp prop = props[i];
            if (prop == null) {
                // field without a value gets an empty document
                docKeys.add(key);
                fieldDocuments.add(new MDocument(new Molecule()));
            } else { // (prop != null)
                if (prop instanceof MMoleculeProp) {
                    // The field molecule is cloned, so edits to the field document do not change
                    // the property object of the main molecule.
                    Molecule molField = (Molecule) ((MMoleculeProp)prop).getMolecule().cloneMolecule();
                    docKeys.add(key);
                    fieldDocuments.add(new MDocument(molField));
                }
                // other properties are not molecule fields
            }
        }
        int len = docKeys.size();
        if (len != 0) {
            MDocument[] docArr = new MDocument[len];
            String[] keyArr = new String[len];
            fieldDocuments.toArray(docArr);
            docKeys.toArray(keyArr);
            rec.setFieldDocuments(docArr);
            rec.setFieldDocumentKeys(keyArr);
        } else { // (len == 0)
            // Null arrays, not empty ones, mean that the record has no fields; other methods test
            // for null.
            rec.setFieldDocuments(null);
            rec.setFieldDocumentKeys(null);
        }
    }
    
    
    /**
     * Returns whether the record at the indicated position is fixed.
     * Returns <code>false</code> if the index is beyond the capacity.
     */
    public boolean isFixed(int viewIndex) {
        if (viewIndex >= storedRecords.size()) {
            return false;
        } else {
            StoredRecord rec = storedRecords.get(viewIndex);
            return rec != null && rec.isFixed();
        }
    }
    
    
    /**
     * Sets the <code>fixed</code> flag in the MDocStorage on the indicated
     * position, causing the particular record to be
     * removed from the cache queue so it is not discarded.
     * Calling isFixed(i) after setFixed(i) returns <code>true</code>.
     * @throws IndexOutOfBoundsException if the index is beyond the capacity
     * of a non-sparse storage
     */
    public void setFixed(int viewIndex) {
        synchronized (cacheLock) {
            // A sparse storage accepts any index, so it is not bounds-checked.
            if (viewIndex >= storedRecords.size() && !storedRecords.isSparse()) {
                throw new IndexOutOfBoundsException("index " + viewIndex + " is larger than the capacity (" + storedRecords.size() + ")");
            }
            StoredRecord rec = storedRecords.get(viewIndex);
            if (rec == null) {
                rec = new StoredRecord(null);
            }
            if (!rec.isFixed()) {
                rec.setFixed();
                // A fixed record is removed from the queue, so LRU eviction never drops it.
                storedRecords.set(viewIndex, rec);
                // remove an existing occurence from the queue
                if (accessQueue != null) {
                    for (int i = 0; i < accessQueue.length; i++) {
                        if (accessQueue[i] == viewIndex + 1) {
                            removeAccessQueueEntry(i);
                            break;
                        }
                    }
                }
            }
        }
    }
    
    
    public MolPainter getMolPainter(int viewIndex, String molFieldKey) {
        StoredRecord rec = (viewIndex < storedRecords.size() ? storedRecords.get(viewIndex) : null);
        MolPainter[] molPainters = (rec != null ? rec.getMolPainters() : null);
        if (molPainters != null) {
            if (molFieldKey == null) {
                return molPainters[0];
            }
            MolPainter molPainter;
            // This locks on the storage object itself and not on cacheLock.
            synchronized (this) {
                int molFieldIndex = getExistingMolFieldIndex(viewIndex, molFieldKey);
                // Field painters start at slot 1, because slot 0 is the main document's painter.
                molPainter = (molFieldIndex >= 0 ? molPainters[molFieldIndex + 1] : null);
            }
            return molPainter;
        }
        // molPainters == null
        return null;
    }
    
    
    public void setMolPainter(int viewIndex, String molFieldKey, MolPainter molPainter) {
        if (viewIndex >= storedRecords.size() && molPainter == null) {
            return;
        }
        // Growth is greedy only while the size can still grow from the source.
        ensureCapacity(viewIndex + 1, !isSizeFinal());
        StoredRecord rec = storedRecords.get(viewIndex);
        if (rec == null) {
            synchronized (cacheLock) {
                rec = new StoredRecord(null);
                storedRecords.set(viewIndex, rec);
            }
        }
        MolPainter[] molPainters = rec.getMolPainters();
        if (molPainters == null) {
            MDocument[] molFields = rec.getFieldDocuments();
            // The array needs one slot for the main document plus one for each existing field.
            molPainters = new MolPainter[(molFields != null ? molFields.length : 0) + 1];
            rec.setMolPainters(molPainters);
        }
        if (molFieldKey == null) {
            molPainters[0] = molPainter;
        } else {
            int molFieldIndex = getMolFieldIndex(viewIndex, molFieldKey);
            if (molFieldIndex < 0) {
                throw new IllegalArgumentException("cannot set molecule painter" + " in record " + viewIndex + " for non-existent field " + molFieldKey);
            }
            rec.getMolPainters()[molFieldIndex + 1] = molPainter;
        }
    }
    
    
    public DPoint3 getMolCenter(int viewIndex, String molFieldKey) {
        StoredRecord rec = (viewIndex < storedRecords.size() ? storedRecords.get(viewIndex) : null);
        DPoint3[] centers = (rec != null ? rec.getMolCenters() : null);
        if (centers != null) {
            if (molFieldKey == null) {
                return centers[0];
            }
            DPoint3 center;
            synchronized (this) {
                int molFieldIndex = getExistingMolFieldIndex(viewIndex, molFieldKey);
                center = (molFieldIndex >= 0 ? centers[molFieldIndex + 1] : null);
            }
            return center;
        }
        // centers == null
        return null;
    }
    
    
    private void calcTransformedCenter(int viewIndex, String molFieldKey, DPoint3 tc) {
        MolPainter mpainter = getMolPainter(viewIndex, molFieldKey);
        DPoint3 center = getMolCenter(viewIndex, molFieldKey);
        if (center != null) {
            tc.set(center);
            // The stored center is in molecule coordinates; it is mapped through the painter's
            // rotation transform. This needs a painter whenever a center exists.
            mpainter.getRTransform().transform(tc);
        }
    }

    
    public void setMolCenter(int viewIndex, String molFieldKey, DPoint3 center) {
        StoredRecord rec = (viewIndex < storedRecords.size() ? storedRecords.get(viewIndex) : null);
        DPoint3[] centers = (rec != null ? rec.getMolCenters() : null);
        // create the array
        if (centers == null) {
            if (rec == null) {
                synchronized (cacheLock) {
                    rec = new StoredRecord(null);
                    storedRecords.set(viewIndex, rec);
                }
            }
            MDocument[] molFields = rec.getFieldDocuments();
            centers = new DPoint3[(molFields != null ? molFields.length : 0) + 1];
            rec.setMolCenters(centers);
        }
        if (molFieldKey == null) {
            centers[0] = center;
        } else {
            int molFieldIndex = getExistingMolFieldIndex(viewIndex, molFieldKey);
            if (molFieldIndex < 0) {
                throw new IllegalArgumentException("cannot set molecule center" + " in record " + viewIndex + " for non-existent field " + molFieldKey);
            }
            centers[molFieldIndex + 1] = center;
        }
    }
    
    
    public int[] getSelectedAtoms(int viewIndex, String molFieldKey) {
        StoredRecord rec = storedRecords.get(viewIndex);
        int[][] selAtoms = (rec != null ? rec.getSelectedAtoms() : (int[][]) null);
        if (selAtoms != null) {
            if (molFieldKey == null) {
                return selAtoms[0];
            }
            int molFieldIndex = getExistingMolFieldIndex(viewIndex, molFieldKey);
            if (molFieldIndex >= 0) {
                return selAtoms[molFieldIndex + 1];
            }
        }
        return null;
    }
    
    
    /**
     * Sets the selected atom indices of the main document or a field of a record.
     */
    public void setSelectedAtoms(int viewIndex, String molFieldKey, int[] selAtoms) {
        StoredRecord rec = (viewIndex < storedRecords.size() ? storedRecords.get(viewIndex) : null);
        // Clearing a selection that was never stored does nothing and does not allocate.
        if (selAtoms == null && (rec == null || rec.getSelectedAtoms() == null)) {
            return;
        }
        ensureCapacity(viewIndex + 1, false);
        int[][] selAtomsArr = (rec != null ? rec.getSelectedAtoms() : (int[][]) null);
        MDocument[] molFields = (rec != null ? rec.getFieldDocuments() : null);
        int len = (molFields != null ? molFields.length : 0);
        if (selAtomsArr == null) {
            if (selAtoms == null) {
                return;
            }
            if (rec == null) {
                synchronized (cacheLock) {
                    rec = new StoredRecord(null);
                    storedRecords.set(viewIndex, rec);
                }
            }
            selAtomsArr = new int[len + 1][];
            rec.setSelectedAtoms(selAtomsArr);
        }
        if (molFieldKey == null) {
            selAtomsArr[0] = selAtoms;
        } else {
            // Clearing a selection never creates a new field; setting one adds the field if
            // needed.
            int molFieldIndex = (selAtoms != null ? getMolFieldIndex(viewIndex, molFieldKey) : getExistingMolFieldIndex(viewIndex, molFieldKey));
            if (molFieldIndex >= 0) {
                selAtomsArr[molFieldIndex + 1] = selAtoms;
            }
        }
        // check if all entries are null
        if (selAtoms == null) {
            for (int i = 0; i < selAtomsArr.length; i++) {
                if (selAtomsArr[i] != null) {
                    return;
                }
            }
            // remove the entire selAtomsArr: all entries are null
            if (rec != null) {
                rec.setSelectedAtoms((int[][]) null);
                if (rec.isEmpty()) {
                    synchronized (cacheLock) {
                        storedRecords.set(viewIndex, null);
                    }
                }
            }
        }
    }
    
    
    /**
     * Sets the selected atoms from a comma separated list of atom indices.
     */
    public void setSelectedAtoms(int viewIndex, String molFieldKey, String selAtoms) {
        // Each token must be a whole number; surrounding blanks are trimmed, and anything else
        // throws a NumberFormatException.
        StringTokenizer tok = new StringTokenizer(selAtoms, ",");
        List<Integer> list = new ArrayList<Integer>();
        while (tok.hasMoreTokens()) {
            list.add(Integer.valueOf(tok.nextToken().trim()));
        }
        int len0 = list.size();
        int[] selArr = new int[len0];
        for (int i = 0; i < len0; i++) {
            selArr[i] = list.get(i);
        }
        setSelectedAtoms(viewIndex, molFieldKey, selArr);
    }
    
    
    public void setAtomSetSeqs(int viewIndex, String molFieldKey, int[] newAtomSetSeqs) {
        StoredRecord rec = (viewIndex < storedRecords.size() ? storedRecords.get(viewIndex) : null);
        if (newAtomSetSeqs == null && (rec == null || rec.getAtomSetSeqs() == null)) {
            return;
        }
        ensureCapacity(viewIndex + 1, false);
        int[][] atomSetSeqs = (rec != null ? rec.getAtomSetSeqs() : null);
        MDocument[] molFields = (rec != null ? rec.getFieldDocuments() : null);
        int len = (molFields != null ? molFields.length : 0);
        if (atomSetSeqs == null) {
            if (newAtomSetSeqs == null) {
                return;
            }
            if (rec == null) {
                synchronized (cacheLock) {
                    rec = new StoredRecord(null);
                    storedRecords.set(viewIndex, rec);
                }
            }
            atomSetSeqs = new int[len+1][];
            rec.setAtomSetSeqs(atomSetSeqs);
        }
        if (molFieldKey == null) {
            atomSetSeqs[0] = newAtomSetSeqs;
        } else {
            int molFieldIndex = newAtomSetSeqs != null ? getMolFieldIndex(viewIndex, molFieldKey) : getExistingMolFieldIndex(viewIndex, molFieldKey);
            if (molFieldIndex >= 0) {
                atomSetSeqs[molFieldIndex + 1] = newAtomSetSeqs;
            }
        }
        // check for nulliness
        if (newAtomSetSeqs == null) {
            for (int i = 0; i < atomSetSeqs.length; i++) {
                if (atomSetSeqs[i] != null) {
                    return;
                }
            }
            // remove the entire atomSetSeqs: all entries are null
            if (rec != null) {
                rec.setAtomSetSeqs((int[][]) null);
                if (rec.isEmpty()) {
                    synchronized (cacheLock) {
                        storedRecords.set(viewIndex, null);
                    }
                }
            }
        }
    }
    
    
    public void setAtomSetSeq(int viewIndex, String molFieldKey, String moleculeAtomSetSeqs, int setSeq) {
        StringTokenizer tok = new StringTokenizer(moleculeAtomSetSeqs, ",");
        List<Integer> atomIndices = new ArrayList<Integer>();
        int maxAtomIndex = -1;
        while (tok.hasMoreTokens()) {
            Integer n = Integer.valueOf(tok.nextToken().trim());
            if (n > maxAtomIndex) {
                maxAtomIndex = n;
            }
            atomIndices.add(n);
        }
        // The array is grown to fit the largest index, so every index in the list can be written.
        // For example, "2,7" needs a length of 8.
        int[] atomSetSeqs = atomSetSeqArray(viewIndex, molFieldKey, maxAtomIndex);
        int len = atomIndices.size();
        for (int i = 0; i < len; i++) {
            atomSetSeqs[atomIndices.get(i)] = setSeq;
        }
    }
    
    
    public void setAtomSetSeq(int viewIndex, String molFieldKey, int atomIndex, int setSeq) {
        atomSetSeqArray(viewIndex, molFieldKey, atomIndex)[atomIndex] = setSeq;
    }
    
    
    private int[] atomSetSeqArray(int viewIndex, String molFieldKey, int maxAtomIndex) {        
        ensureCapacity(viewIndex + 1, false);
        int molFieldIndex = 0;
        if (molFieldKey != null) {
            // The extra +1 skips slot 0, which belongs to the main document.
            molFieldIndex = getMolFieldIndex(viewIndex, molFieldKey) + 1;
        }
        StoredRecord rec = storedRecords.get(viewIndex);
        int[][] atomSetSeqs = (rec != null ? rec.getAtomSetSeqs() : (int[][]) null);
        MDocument[] molFields = (rec != null ? rec.getFieldDocuments() : null);
        int len = (molFields != null ? molFields.length : 0);
        if (atomSetSeqs == null) {
            if (rec == null) {
                synchronized (cacheLock) {
                    rec = new StoredRecord(null);
                    storedRecords.set(viewIndex, rec);
                }
            }
            atomSetSeqs = new int[len + 1][];
            rec.setAtomSetSeqs(atomSetSeqs);
        }
        if (atomSetSeqs[molFieldIndex] == null) {
            atomSetSeqs[molFieldIndex] = new int[maxAtomIndex + 1];
        } else if (atomSetSeqs[molFieldIndex].length <= maxAtomIndex) {
            int[] atomSetSeqs0 = new int[maxAtomIndex + 1];
            System.arraycopy(atomSetSeqs[molFieldIndex], 0, atomSetSeqs0, 0, atomSetSeqs[molFieldIndex].length);
            atomSetSeqs[molFieldIndex] = atomSetSeqs0;
        }
        return atomSetSeqs[molFieldIndex];
    }
    
    
    public void setBondSetSeqs(int viewIndex, String molFieldKey, List<int[]> newBondSetSeqs) {
        StoredRecord rec = (viewIndex < storedRecords.size() ? storedRecords.get(viewIndex) : null);
        if (newBondSetSeqs == null && (rec == null || rec.getBondSetSeqs() == null)) {
            return;
        }
        ensureCapacity(viewIndex + 1, false);
        List[] bondSetSeqs = (rec != null ? rec.getBondSetSeqs() : null);
        MDocument[] molFields = (rec != null ? rec.getFieldDocuments() : null);
        int len = (molFields != null ? molFields.length : 0);
        if (bondSetSeqs == null) {
            if (newBondSetSeqs == null) {
                return;
            }
            if (rec == null) {
                synchronized (cacheLock) {
                    rec = new StoredRecord(null);
                    storedRecords.set(viewIndex, rec);
                }
            }
            bondSetSeqs = new List[len + 1];
            rec.setBondSetSeqs(bondSetSeqs);
        }
        if (molFieldKey == null) {
            bondSetSeqs[0] = newBondSetSeqs;
        } else {
            int molFieldIndex = newBondSetSeqs != null ? getMolFieldIndex(viewIndex, molFieldKey) : getExistingMolFieldIndex(viewIndex, molFieldKey);
            if (molFieldIndex >= 0) {
                bondSetSeqs[molFieldIndex + 1] = newBondSetSeqs;
            }
        }
        // check for nulliness
        if (newBondSetSeqs == null) {
            for (int i = 0; i < bondSetSeqs.length; i++) {
                if (bondSetSeqs[i] != null) {
                    return;
                }
            }
            // remove the entire bondSetSeqs: all entries are null
            if (rec != null) {
                rec.setBondSetSeqs(null);
                if (rec.isEmpty()) {
                    synchronized (cacheLock) {
                        storedRecords.set(viewIndex, null);
                    }
                }
            }
        }
    }
    
    
    public void setBondSetSeq(int viewIndex, String molFieldKey, String moleculeBonds, int setSeq) {
        List<int[]> bondSetSeqs = bondSetSeqVector(viewIndex, molFieldKey);
        StringTokenizer toknizer = new StringTokenizer(moleculeBonds, ",");
        while (toknizer.hasMoreTokens()) {
            String bondsTxt = toknizer.nextToken();
            // Each comma-separated item is a chain of atoms such as "1-2-3", which adds the bonds
            // 1-2 and 2-3. The atoms of each bond are stored smaller first, and duplicates are not
            // checked here.
            StringTokenizer chainTok = new StringTokenizer(bondsTxt, "-");
            int lastAtom = -1;
            while (chainTok.hasMoreTokens()) {
                int nextAtom = Integer.parseInt(chainTok.nextToken());
                if (lastAtom >= 0) {
                    int[] bondSetSeqForAll = new int[3];
                    bondSetSeqForAll[0] = setSeq;
                    if (lastAtom < nextAtom) {
                        bondSetSeqForAll[1] = lastAtom;
                        bondSetSeqForAll[2] = nextAtom;
                    } else {
                        bondSetSeqForAll[1] = nextAtom;
                        bondSetSeqForAll[2] = lastAtom;
                    }
                    bondSetSeqs.add(bondSetSeqForAll);
                }
                lastAtom = nextAtom;
            }
        }
    }
    
    
    public void setBondSetSeq(int viewIndex, String molFieldKey, int atom1, int atom2, int setSeq) {
        List<int[]> bondSetSeqs = bondSetSeqVector(viewIndex, molFieldKey);
        // normalization of atom1 and atom2
        if (atom2 < atom1) {
            int v = atom2;
            atom2 = atom1;
            atom1 = v;
        }
        for (int i = 0; i < bondSetSeqs.size(); i++) {
            int[] bondSetSeq = bondSetSeqs.get(i);
            if (bondSetSeq[1] == atom1 && bondSetSeq[2] == atom2) {
                // already existing
                bondSetSeq[0] = setSeq;
                return;
            }
        }
        // create and add the index
        int[] bondSetSeqForAll = new int[3];
        bondSetSeqForAll[0] = setSeq;
        bondSetSeqForAll[1] = atom1;
        bondSetSeqForAll[2] = atom2;
        bondSetSeqs.add(bondSetSeqForAll);
    }
    
    
    public void setBondSetSeqAll(int viewIndex, String molFieldKey, int setSeq) {
        List<int[]> bondSetSeqs = bondSetSeqVector(viewIndex, molFieldKey);
        bondSetSeqs.clear();
        // A one-element entry means that the setSeq applies to every bond; it replaces all
        // per-bond entries.
        int[] setSeqAll = new int[1];
        setSeqAll[0] = setSeq;
        bondSetSeqs.add(setSeqAll);
    }
    
    
    private List<int[]> bondSetSeqVector(int viewIndex, String molFieldKey) {
        ensureCapacity(viewIndex + 1, false);
        int molFieldIndex = 0;
        if (molFieldKey != null) {
            molFieldIndex = getMolFieldIndex(viewIndex, molFieldKey) + 1;
        }
        StoredRecord rec = storedRecords.get(viewIndex);
        List[] bondSetSeqs = (rec != null ? rec.getBondSetSeqs() : null);
        MDocument[] molFields = (rec != null ? rec.getFieldDocuments() : null);
        int len = (molFields != null ? molFields.length : 0);
        if (bondSetSeqs == null) {
            if (rec == null) {
                synchronized (cacheLock) {
                    rec = new StoredRecord(null);
                    storedRecords.set(viewIndex, rec);
                }
            }
            bondSetSeqs = new List[len + 1];
            rec.setBondSetSeqs(bondSetSeqs);
        }
        if (bondSetSeqs[molFieldIndex] == null) {
            bondSetSeqs[molFieldIndex] = new ArrayList<int[]>();
        }
        return bondSetSeqs[molFieldIndex];
    }
    
    
    /**
     * Applies all saved setSeqs to the molecules and then removes them from
     * the storage. The record is fixed if any setSeqs were saved.
     */
    public void doSetSetSeqs(Molecule[] molecules, int viewIndex, String molFieldKey) {
        int molFieldIndex = 0;
        if (molFieldKey != null) {
            molFieldIndex = getExistingMolFieldIndex(viewIndex, molFieldKey) + 1;
            // An unknown field gives -1 + 1 = 0, so the method returns instead of touching the
            // main document's slot.
            if (molFieldIndex == 0) {
                return;
            }
        }
        StoredRecord rec = storedRecords.get(viewIndex);
        int[][] atomSetSeqs = (rec != null ? rec.getAtomSetSeqs() : (int[][]) null);
        if (atomSetSeqs != null && atomSetSeqs[molFieldIndex] != null) {
            int[] atomSetSeqsGiven = atomSetSeqs[molFieldIndex];
            for (int j = 0; j < molecules.length; j++) {
                Molecule moln = molecules[j];
                int natoms = moln.getAtomCount();
                // Only as many atoms are set as both the molecule and the stored array have.
                if (natoms > atomSetSeqsGiven.length) {
                    natoms = atomSetSeqsGiven.length;
                }
                for (int k = 0; k < natoms; k++) {
                    moln.getAtom(k).setSetSeq(atomSetSeqsGiven[k]);
                }
            }
        }
        // The saved values are applied once and then removed from the storage.
        setAtomSetSeqs(viewIndex, molFieldKey, (int[]) null);
        List[] bondSetSeqs = (rec != null ? rec.getBondSetSeqs() : null);
        if (bondSetSeqs != null && bondSetSeqs[molFieldIndex] != null) {
            List bondSetSeqsGiven = bondSetSeqs[molFieldIndex];
            for (int j = 0; j < molecules.length; j++) {
                Molecule moln = molecules[j];
                BondTable bondTable = moln.getBondTable();
                for (int k = 0; k < bondSetSeqsGiven.size(); k++) {
                    int[] setSeqForAll = (int[]) bondSetSeqsGiven.get(k);
                    if (setSeqForAll.length == 1) {
                        for (int l = 0; l < moln.getBondCount(); l++) {
                            moln.getBond(l).setSetSeq(setSeqForAll[0]);
                        }
                    } else {
                        // Each entry is [setSeq, atom1, atom2], with the atoms smaller first; the
                        // bond is looked up through the bond table.
                        MolBond bond = moln.getBond(bondTable.getBondIndex(setSeqForAll[1], setSeqForAll[2]));
                        bond.setSetSeq(setSeqForAll[0]);
                    }
                } // for k bonds
            } // for j molecules
        }
        setBondSetSeqs(viewIndex, molFieldKey, (List) null);
        // The record is fixed so the changed molecules are not evicted from the cache and read
        // again from the source without these values.
        if (atomSetSeqs != null || bondSetSeqs != null) {
            setFixed(viewIndex);
        }
    }
    
    
    public String getL(int viewIndex, int dim) {
        StoredRecord rec = storedRecords.get(viewIndex);
        String[] labels = (rec != null ? rec.getLabels() : null);
        // This does not check the dimension against the length of the labels array.
        return (labels != null ? labels[dim] : null);
    }
    
    
    public void setL(int viewIndex, int dim, String label) {
        StoredRecord rec = (viewIndex < storedRecords.size() ? storedRecords.get(viewIndex) : null);
        if (label != null || (rec != null && rec.getLabels() != null)) {
            ensureCapacity(viewIndex + 1, false);
            String[] labels = (rec != null ? rec.getLabels() : null);
            if (labels == null) {
                if (label != null) {
                    // The array is only as long as the highest dimension set so far, and it grows
                    // when a higher one is set.
                    labels = new String[dim + 1];
                    labels[dim] = label;
                    if (rec == null) {
                        synchronized (cacheLock) {
                            rec = new StoredRecord(null);
                            storedRecords.set(viewIndex, rec);
                        }
                    }
                    rec.setLabels(labels);
                }
            } else { // (labels != null)
                if (label == null) {
                    if (dim < labels.length) {
                        labels[dim] = null;
                    }
                    // check if all null
                    for (int i = 0; i < labels.length; i++) {
                        if (labels[i] != null) {
                            return;
                        }
                    }
                    // remove the labels array
                    if (rec != null) {
                        rec.setLabels(null);
                        if (rec.isEmpty()) {
                            synchronized (cacheLock) {
                                storedRecords.set(viewIndex, null);
                            }
                        }
                    }
                } else { // (label != null)
                    if (dim < labels.length) {
                        labels[dim] = label;
                    } else {
                        labels = new String[dim + 1];
                        System.arraycopy(rec.getLabels(), 0, labels, 0, rec.getLabels().length);
                        labels[dim] = label;
                        rec.setLabels(labels);
                    }
                }
            }
        }
    }
    
    
    public String getT(int viewIndex, int dim) {
        StoredRecord rec = storedRecords.get(viewIndex);
        String[] txtStrings = (rec != null ? rec.getTxtStrings() : null);
        return (txtStrings != null ? txtStrings[dim] : null);
    }
    
    
    public void setT(int viewIndex, int dim, String txt) {
        StoredRecord rec = storedRecords.get(viewIndex);
        String[] txtStrings = (rec != null ? rec.getTxtStrings() : null);
        if (txtStrings == null) {
            if (txt != null) {
                txtStrings = new String[dim + 1];
                txtStrings[dim] = txt;
                if (rec == null) {
                    synchronized (cacheLock) {
                        rec = new StoredRecord(null);
                        storedRecords.set(viewIndex, rec);
                    }
                }
                rec.setTxtStrings(txtStrings);
            }
        } else { // (txtStrings != null)
            if (txt == null) {
                if (dim < txtStrings.length) {
                    txtStrings[dim] = null;
                }
                // check if all null
                for (int i = 0; i < txtStrings.length; i++) {
                    if (txtStrings[i] != null) {
                        return;
                    }
                }
                // remove the txtStrings array
                if (rec != null) {
                    rec.setTxtStrings(null);
                    if (rec.isEmpty()) {
                        synchronized (cacheLock) {
                            storedRecords.set(viewIndex, null);
                        }
                    }
                }
            } else { // (txt != null)
                if (dim < txtStrings.length) {
                    txtStrings[dim] = txt;
                } else {
                    txtStrings = new String[dim + 1];
                    System.arraycopy(rec.getTxtStrings(), 0, txtStrings, 0, rec.getTxtStrings().length);
                    txtStrings[dim] = txt;
                    rec.setTxtStrings(txtStrings);
                }
            }
        }
    }
    
    
    public boolean isEnabledT(int viewIndex, int dim) {
        StoredRecord rec = storedRecords.get(viewIndex);
        boolean[] txtEnabled = (rec != null ? rec.getTxtEnabled() : null);
        // A dimension past the end of the array reads as disabled.
        return (txtEnabled != null && dim < txtEnabled.length && txtEnabled[dim]);
    }
    
    
    public void setEnabledT(int viewIndex, int dim, boolean enabled) {
        StoredRecord rec = storedRecords.get(viewIndex);
        boolean[] txtEnabled = (rec != null ? rec.getTxtEnabled() : null);
        if (txtEnabled == null) {
            if (enabled) {
                txtEnabled = new boolean[dim + 1];
                txtEnabled[dim] = enabled;
                if (rec == null) {
                    synchronized (cacheLock) {
                        rec = new StoredRecord(null);
                        storedRecords.set(viewIndex, rec);
                    }
                }
                rec.setTxtEnabled(txtEnabled);
            }
        } else { // (txtEnabled != null)
            if (!enabled) {
                if (dim < txtEnabled.length) {
                    txtEnabled[dim] = false;
                }
                // check if all false
                for (int i = 0; i < txtEnabled.length; i++) {
                    if (txtEnabled[i]) {
                        return;
                    }
                }
                // remove the txtEnabled array
                if (rec != null) {
                    rec.setTxtEnabled(null);
                    if (rec.isEmpty()) {
                        synchronized (cacheLock) {
                            storedRecords.set(viewIndex, null);
                        }
                    }
                }
            } else { // (enabled)
                if (dim < txtEnabled.length) {
                    txtEnabled[dim] = enabled;
                } else {
                    txtEnabled = new boolean[dim + 1];
                    System.arraycopy(rec.getTxtEnabled(), 0, txtEnabled, 0, rec.getTxtEnabled().length);
                    txtEnabled[dim] = enabled;
                    rec.setTxtEnabled(txtEnabled);
                }
            }
        }
    }
    
    
    public int getIDBackgroundRGBA(int viewIndex) {
        // 0 is returned when no colour has been set.
        return (idBackgroundRGBA == null ? 0 : idBackgroundRGBA.get(docSourceOffset + viewIndex));
    }
    
    
    public boolean setIDBackgroundRGBA(int viewIndex, int RGBA) {
        if (idBackgroundRGBA == null) {
            idBackgroundRGBA = new PackedIntArray();
        }
        return idBackgroundRGBA.set(docSourceOffset + viewIndex, RGBA);
    }
    
    
    public int getIDForegroundRGBA(int viewIndex) {
        if (idForegroundRGBA == null) {
            return 0;
        }
        return idForegroundRGBA.get(docSourceOffset + viewIndex);
    }
    
    
    public boolean setIDForegroundRGBA(int viewIndex, int RGBA) {
        if (idForegroundRGBA == null) {
            idForegroundRGBA = new PackedIntArray();
        }
        return idForegroundRGBA.set(docSourceOffset + viewIndex, RGBA);
    }
    
    
    /**
     * Removes the cached records and clears the access queue.
     * Without a cache, all stored records are removed.
     */
    public void fillWithNulls() {
        if (accessQueue != null) {
            synchronized (cacheLock) {
                for (int i = 0; i < accessQueue.length; i++) {
                    int docIndex = accessQueue[i] - 1;
                    if (docIndex != -1) {
                        // The slot is cleared directly; the pointer stays where it is, and the
                        // next accesses refill the queue.
                        accessQueue[i] = 0;
                        storedRecords.set(docIndex, null);
                    }
                }
            }
        } else {
            int length = getCapacity();
            storedRecords.unsetElements(0, length);
        }
    }
    
    
    // -----------------------------------------------------
    // Command History
    // -----------------------------------------------------
    
    
    /**
     * Contracts or expands the S-groups in each stored record.<br>
     * If the size is 1 and the record has no field documents, only that
     * record is processed. Otherwise all stored records and their fields are
     * processed and the setting is also applied to records read later.
     * @return whether the operation has affected the molecule.
     */
    public boolean contractOrExpandSgroupsAll(boolean contract) {
        int olderAlwaysOne = getSize();
        // One record without fields counts as an atomic edit: only that record is changed and
        // fixed, and the command is not remembered for later reads.
        boolean isAtomic = olderAlwaysOne == 1;
        StoredRecord rec = storedRecords.get(0);
        MDocument[] molFields = (rec != null ? rec.getFieldDocuments() : null);
        isAtomic = isAtomic && molFields == null;
        // atomic flavoured operations
        boolean ret = false;
        if (isAtomic) {
            ret = contractOrExpandSgroups(0, null, contract);
        } else {
            Iterator iterator = storedRecords.entryIterator();
            while (iterator.hasNext()) {
                StoredRecordArray.Entry e = (StoredRecordArray.Entry) iterator.next();
                int viewIndex = e.index();
                rec = e.value();
                // Bulk edits do not fix records; the command is remembered instead and applied
                // again by performCommandsOnNewDoc to records read later.
                ret |= contractOrExpandSgroups(viewIndex, null, contract, false);
                String[] molFieldKeys = (rec != null ? rec.getFieldDocumentKeys() : null);
                if (molFieldKeys != null) {
                    for (int j = 0; j < molFieldKeys.length; j++) {
                        ret |= contractOrExpandSgroups(viewIndex, molFieldKeys[j], contract, false);
                    }
                } // if molFieldKeys
            } // for i
            this.contractExpandSwitch = contract;
            commandFlags |= F_SGCONTREXP;
        } // not atomic
        return ret;
    }
    
    
    /**
     * Contracts or expands the S-groups of a selected field.
     * @param contract true to contract; false to expand.
     * @return whether the operation has affected the molecule.
     */
    public boolean contractOrExpandSgroups(int viewIndex, String molFieldKey, boolean contract) {
        return contractOrExpandSgroups(viewIndex, molFieldKey, contract, true);
    }
    
    
    private boolean contractOrExpandSgroups(int viewIndex, String molFieldKey, boolean contract, boolean isAtomic) {
        // Only cached documents are changed; records not in memory get the remembered command when
        // they are read.
        MDocument molMn = getCachedDoc0(viewIndex, molFieldKey);
        boolean ret = false;
        Molecule[] mgArr = (molMn != null ? molMn.getAllNonEmptyMolecules() : null);
        if (mgArr != null) {
            for (int i = 0; i < mgArr.length; i++) {
                if (contract) {
                    ret |= mgArr[i].contractSgroups();
                } else {
                    ret |= mgArr[i].expandSgroups();
                }
            }
            if (ret && isAtomic) {
                setFixed(viewIndex);
            }
        } // if mgArr
        return ret;
    }
    
    
    /**
     * Adds or removes explicit Hydrogens in each stored record.<br>
     * If the size is 1 and the record has no field documents, only that
     * record is processed and a failure is reported in <code>messages[0]</code>.
     * Otherwise all stored records and their fields are processed and the
     * setting is also applied to records read later.
     * @return whether the operation has affected the molecule.
     */
    public boolean hydrogenizeAll(boolean add, String[] messages) {
        int olderAlwaysOne = getSize();
        boolean isAtomic = olderAlwaysOne == 1;
        StoredRecord rec = storedRecords.get(0);
        MDocument[] molFields = (rec != null ? rec.getFieldDocuments() : null);
        isAtomic = isAtomic && molFields == null;
        // atomic flavoured operations
        boolean ret = false;
        if (isAtomic) {
            ret = hydrogenize(0, null, add, messages);
        } else {
            Iterator iterator = storedRecords.entryIterator();
            while (iterator.hasNext()) {
                StoredRecordArray.Entry e = (StoredRecordArray.Entry) iterator.next();
                int viewIndex = e.index();
                rec = e.value();
                ret |= hydrogenize(viewIndex, null, add, null, false);
                String[] molFieldKeys = (rec != null ? rec.getFieldDocumentKeys() : null);
                if (molFieldKeys != null) {
                    for (int j = 0; j < molFieldKeys.length; j++) {
                        ret |= hydrogenize(viewIndex, molFieldKeys[j], add, null, false);
                    }
                } // if molFieldKeys
            } // record cycle
            this.hydrogenizeSwitch = add;
            commandFlags |= F_HYDROGENIZE;
        } // cycle
        return ret;
    }
    
    
    /**
     * Adds or removes explicit Hydrogens in a selected field.
     * @param add true to add; false to remove.
     * @return whether the operation has affected the molecule.
     */
    public boolean hydrogenize(int viewIndex, String molFieldKey, boolean add, String[] messages) {
        return hydrogenize(viewIndex, molFieldKey, add, messages, true);
    }
    
    
    private boolean hydrogenize(int viewIndex, String molFieldKey, boolean add, String[] messages, boolean isAtomic) {
        MDocument molMn = getCachedDoc0(viewIndex, molFieldKey);
        boolean ret = false;
        Molecule[] mgArr = (molMn != null ? molMn.getAllNonEmptyMolecules() : null);
        if (mgArr != null) {
            boolean oneAtomHadH = false;
            int natomsWereModified = 0;
            for (int i = 0; i < mgArr.length; i++) {
                int oldNAtoms = mgArr[i].getAtomCount();
                boolean atomWasH = false;
                for (int j = 0; j < oldNAtoms; j++) {
                    boolean thisAtomWasH = mgArr[i].getAtom(j).getAtno() == 1;
                    atomWasH |= thisAtomWasH;
                    oneAtomHadH |= thisAtomWasH;
                    // Only whether some atom is already a hydrogen is tracked, so the scan stops
                    // at the first one; this decides the wording of the message.
                    if (atomWasH) {
                        break;
                    }
                }
                MoleculeGraph mg = mgArr[i];
                mg.hydrogenize(add);
                // A change is detected by a different atom count.
                natomsWereModified += mg.getAtomCount() - oldNAtoms;
            }
            ret = natomsWereModified != 0;
            if (ret && isAtomic) {
                setFixed(viewIndex);
            } else if (!ret && messages != null) {
                String str = null;
                if (add) {                    
                    str = "Cannot add ";
                    if (oneAtomHadH) {
                        str += "more ";
                    }
                    str += "Hydrogens to this structure";
                } else {
                    str = "No explicit Hydrogens to remove";
                }
                messages[0] = str;
            }
        } // if mgArr
        return ret;
    }
    
    
    /**
     * Aromatizes or dearomatizes each stored record.<br>
     * If the size is 1 and the record has no field documents, only that
     * record is processed and a failure is reported in <code>messages[0]</code>.
     * Otherwise all stored records and their fields are processed and the
     * setting is also applied to records read later.
     * @return whether the operation has affected the molecule.
     */
    public boolean aromatizeAll(boolean add, int method, String[] messages) {
        int olderAlwaysOne = getSize();
        boolean isAtomic = olderAlwaysOne == 1;
        StoredRecord rec = storedRecords.get(0);
        MDocument[] molFields = (rec != null ? rec.getFieldDocuments() : null);
        isAtomic = isAtomic && molFields == null;
        // atomic flavoured operations
        boolean ret = false;
        if (isAtomic) {
            ret = aromatize(0, null, add, method, messages);
        } else {
            Iterator iterator = storedRecords.entryIterator();
            while (iterator.hasNext()) {
                StoredRecordArray.Entry e = (StoredRecordArray.Entry) iterator.next();
                int viewIndex = e.index();
                rec = e.value();
                ret |= aromatize(viewIndex, null, add, method, null, false);
                String[] molFieldKeys = (rec != null ? rec.getFieldDocumentKeys() : null);
                if (molFieldKeys != null) {
                    for (int j = 0; j < molFieldKeys.length; j++) {
                        ret |= aromatize(viewIndex, molFieldKeys[j], add, method, null, false);
                    }
                } // if molFieldKeys
            } // record cycle
            this.aromatizeSwitch = add;
            this.aromatizeMethod = method;
            commandFlags |= F_AROMATIZE;
        } // cycle
        return ret;
    }
    
    
    /**
     * Aromatizes or dearomatizes a selected field.
     * @param add true to aromatize; false to dearomatize.
     * @return whether the operation has affected the molecule.
     */
    public boolean aromatize(int viewIndex, String molFieldKey, boolean add, int method, String[] messages) {
        return aromatize(viewIndex, molFieldKey, add, method, messages, true);
    }

    private boolean aromatize(int viewIndex, String molFieldKey, boolean add, int method, String[] messages, boolean isAtomic) {
        MDocument molMn = getCachedDoc0(viewIndex, molFieldKey);
        boolean ret = false;
        Molecule[] mgArr = (molMn != null ? molMn.getAllNonEmptyMolecules() : null);
        if (mgArr != null) {
            int bondsWereModified = 0;
            for (int i = 0; i < mgArr.length; i++) {
                MoleculeGraph mg = mgArr[i];
                int oldNBonds = mg.getBondCount();
                int oldNAromaticBonds = 0;
                for (int j = 0; j < oldNBonds; j++) {
                    MolBond mb = mg.getBond(j);
                    boolean itsAromatic = mb.getType() == MolBond.AROMATIC;
                    if (itsAromatic) {
                        oldNAromaticBonds++;
                    }
                }
                if (add) {
                    mg.aromatize(method);
                } else {
                    mg.dearomatize();
                }
                int newNAromaticBonds = 0;
                // The bonds are counted again up to the old bond count; the change in the number
                // of aromatic bonds shows whether anything happened.
                for (int j = 0; j < oldNBonds; j++) {
                    MolBond mb = mg.getBond(j);
                    boolean itsAromatic = mb.getType() == MolBond.AROMATIC;
                    if (itsAromatic) {
                        newNAromaticBonds++;
                    }
                }
                bondsWereModified += Math.abs(newNAromaticBonds - oldNAromaticBonds);
            }
            ret = (bondsWereModified != 0);
            if (ret && isAtomic) {
                setFixed(viewIndex);
            } else if (!ret && messages != null) {
                String str = null;
                if (add) {                    
                    str = "Cannot aromatize this structure";
                } else {
                    str = "Cannot dearomatize this structure";
                }
                messages[0] = str;
            }
        } // if mgArr
        return ret;
    }
    
    
    /**
     * Cleans each stored record.<br>
     * If the size is 1 and the record has no field documents, only that
     * record is processed and a failure is reported in <code>messages[0]</code>.
     * Otherwise all stored records and their fields are processed and the
     * setting is also applied to records read later.
     * @return whether the operation has affected the molecule.
     */
    public boolean cleanAll(int dim, String mode, MProgressMonitor pm, String[] messages) {
        int olderAlwaysOne = getSize();
        boolean isAtomic = olderAlwaysOne == 1;
        StoredRecord rec = storedRecords.get(0);
        MDocument[] molFields = (rec != null ? rec.getFieldDocuments() : null);
        isAtomic = isAtomic && molFields == null;
        // atomic flavoured operations
        boolean ret = false;
        if (isAtomic) {
            ret = clean(0, null, dim, mode, pm, messages);
        } else {
            Iterator iterator = storedRecords.entryIterator();
            while (iterator.hasNext()) {
                StoredRecordArray.Entry e = (StoredRecordArray.Entry) iterator.next();
                int viewIndex = e.index();
                rec = e.value();
                ret |= clean(viewIndex, null, dim, mode, pm, null, false);
                String[] molFieldKeys = (rec != null ? rec.getFieldDocumentKeys() : null);
                if (molFieldKeys != null) {
                    for (int j = 0; j < molFieldKeys.length; j++) {
                        ret |= clean(viewIndex, molFieldKeys[j], dim, mode, pm, null, false);
                    }
                } // if molFieldKeys
            } // record cycle
            this.cleanDimension = dim;
            this.cleanOptions = mode;
            commandFlags |= F_CLEAN;
        } // cycle
        return ret;
    }
    
    
    /**
     * Cleans a selected field.
     * @param molFieldKey the field to be cleaned
     * @return whether the operation has affected the molecule.
     */
    public boolean clean(int viewIndex, String molFieldKey, int dim, String options, MProgressMonitor pm, String[] messages) {
        return clean(viewIndex, molFieldKey, dim, options, pm, messages, true);
    }
    
    
    private boolean clean(int viewIndex, String molFieldKey, int clm_dim, String options, MProgressMonitor pm, String[] messages, boolean isAtomic) {
        MDocument molMn = getCachedDoc0(viewIndex, molFieldKey);
        boolean ret = false;
        Molecule[] mgArr = (molMn != null ? molMn.getAllNonEmptyMolecules() : null);
        MolPainter mpainter = getMolPainter(viewIndex, molFieldKey);
        // Cleaning needs a painter, because its transform is reset around the new coordinates;
        // without a painter nothing is cleaned.
        if (mgArr != null && mpainter != null) {
            int numMolsCleaned = 0;
            for (int i = 0; i < mgArr.length; i++) {
                if (((MoleculeGraph) mgArr[i]).clean(clm_dim, options, pm)) {
                    CTransform3D rt = mpainter.getRTransform();
                    double scale = rt.getScale();
                    // The rotation is reset but the zoom is kept, and the rotation center is moved
                    // to the record's transformed center.
                    rt.setIdentity();
                    DPoint3 trctr = new DPoint3();
                    calcTransformedCenter(viewIndex, molFieldKey, trctr);
                    rt.setScale(scale);
                    rt.setRotationCenter(trctr);
                    mpainter.setRTransform(rt);
                    numMolsCleaned++;
                }
            }
            mpainter.setBoundsFor(molMn);
            ret = numMolsCleaned != 0;
            if (ret && isAtomic) {
                setFixed(viewIndex);
            } else if (!ret && messages != null) {
                if (mgArr.length > 1) {                    
                    messages[0] = "Cannot clean these structures";
                } else {
                    messages[0] = "Cannot clean this structure";
                }
            }
        } // if mgArr
        return ret;
    }
    
    
    // -----------------------------------------------------
    // Storage Management
    // -----------------------------------------------------
    
    
    /**
     * Reads the next document from the docSource, stores it and applies
     * the remembered commands to it.
     * @return the read document, or null.
     */
    private MDocument readDoc() throws IOException, RecordUnavailableException {
        // The view index of the record that is about to be read, capped at the last allowed index
        // when there is a limit.
        int viewIndex = docSource.getRecordCount() - docSourceOffset;
        int maxSrcIndex = docSource.getRecordCountMax() - docSourceOffset;
        if (docSourceMax != 0) {
            if (viewIndex >= docSourceMax) {
                viewIndex = docSourceMax - 1;
            }
            if (maxSrcIndex > docSourceMax) {
                maxSrcIndex = docSourceMax;
            }
        }
        MDocument snmn = docSource.nextDoc();
        int newMaxSrcIndex = docSource.getRecordCountMax();
        // the end of the source is reached
        if (snmn == null && docSource.getRecordCount() >= newMaxSrcIndex && docSource.isEndReached()) {
            setFinalSize(newMaxSrcIndex - docSourceOffset);
            throw new RecordUnavailableException(docSourceOffset + viewIndex,
                    "Cannot read document beyond end of input source. ("
                    + (docSourceOffset + viewIndex) + " is out of range [" + docSourceOffset + ", " + newMaxSrcIndex + "])");
        }
        if (storedRecords.size() < maxSrcIndex) {
            ensureCapacity(maxSrcIndex, true);
        }
        StoredRecord rec = storedRecords.get(viewIndex);
        // A record that could be read earlier but is now null means the input changed under the
        // storage.
        if (rec != null && rec.getMainDocument() != null && snmn == null) {
            // inconsistent
            throw new IOException("Cannot read molecule in a previously readable position " + viewIndex + " (file truncated?)");
        }
        storeMainDoc(snmn, viewIndex);
        if (snmn == null) {
            return null;
        }
        // Remembered commands are applied before the listeners see the document.
        performCommandsOnNewDoc(viewIndex);
        int readCount = docSource.getRecordCount() - docSourceOffset;
        // The size grows only while it stays within docSourceMax, when a limit is set.
        if (readCount > theSize && (docSourceMax == 0 || readCount <= docSourceMax)) {
            setSize0(readCount);
        }
        if (listeners != null) {
            for (int i = 0; i < listeners.size(); i++) {
                (listeners.get(i)).docProduced(this, snmn, viewIndex);
            }
        }
        return snmn;
    }
    
    
    /**
     * Performs all remembered commands on a newly read record.
     */
    private void performCommandsOnNewDoc(int viewIndex) {
        StoredRecord rec = storedRecords.get(viewIndex);
        String[] molFieldKeys = (rec != null ? rec.getFieldDocumentKeys() : null);
        // change here to add further commands to be executed on reading a molecule
        if ((commandFlags & F_SGCONTREXP) != 0) {
            contractOrExpandSgroups(viewIndex, null, contractExpandSwitch, false);
            if (molFieldKeys != null) {
                for (int l = 0; l < molFieldKeys.length; l++) {
                    contractOrExpandSgroups(viewIndex, molFieldKeys[l], contractExpandSwitch, false);
                }
            }
        }
        if ((commandFlags & F_HYDROGENIZE) != 0) {
            hydrogenize(viewIndex, null, hydrogenizeSwitch, null, false);
            if (molFieldKeys != null) {
                for (int l = 0; l < molFieldKeys.length; l++) {
                    hydrogenize(viewIndex, molFieldKeys[l], hydrogenizeSwitch, null, false);
                }
            }
        }
        if ((commandFlags & F_AROMATIZE) != 0) {
            aromatize(viewIndex, null, aromatizeSwitch, aromatizeMethod, null, false);
            if (molFieldKeys != null) {
                for (int l = 0; l < molFieldKeys.length; l++) {
                    aromatize(viewIndex, molFieldKeys[l], aromatizeSwitch, aromatizeMethod, null, false);
                }
            }
        }
        if ((commandFlags & F_CLEAN) != 0) {
            clean(viewIndex, null, cleanDimension, cleanOptions, null, null, false);
            if (molFieldKeys != null) {
                for (int l = 0; l < molFieldKeys.length; l++) {
                    clean(viewIndex, molFieldKeys[l], cleanDimension, cleanOptions, null, null, false);
                }
            }
        }
    }
    
    
    /**
     * Puts or moves the index to the most recently used end of the queue.
     * If a new entry is added, the least recently used record is discarded.
     */
    private void accessCachedDoc(int viewIndex) {
        if (accessQueue != null) {
            int accessQueueLen = accessQueue.length;
            // The slot at the pointer is the least recently used one; if it is already this
            // record, advancing the pointer makes it the most recent without moving anything.
            int queueHeadDocIdx = accessQueue[accessQueuePointer] - 1;
            if (viewIndex == queueHeadDocIdx) {
                accessQueuePointer = (accessQueuePointer + 1) % accessQueueLen;
                return;
            }
            if (viewIndex < storedRecords.size()) {
                int accessQueuePointer0 = 0;
                StoredRecord rec = storedRecords.get(viewIndex);
                if (rec != null) {
                    accessQueuePointer0 = rec.getAccessQueueIndex();
                }
                if (accessQueuePointer0 != 0) {
                    int queuePos = accessQueuePointer0 - 1;
                    // An entry already in the queue moves to the slot just before the pointer. The
                    // d0 entries after it shift back by one, and their records are renumbered.
                    if ((queuePos + 1) % accessQueueLen != accessQueuePointer) {
                        // shift the entries after queuePos back by one
                        int d0 = (accessQueuePointer - 1 - queuePos + accessQueueLen) % accessQueueLen;
                        for (int j = 0; j < d0; j++) {
                            int qp1k = (j + 1 + queuePos) % accessQueueLen;
                            int docIndex = accessQueue[qp1k] - 1;
                            int qqp = (queuePos + j) % accessQueueLen;
                            accessQueue[qqp] = docIndex + 1;
                            if (docIndex >= 0) {
                                storedRecords.get(docIndex).setAccessQueueIndex(qqp + 1);
                            }
                        }
                        // put the current element just before the pointer
                        int qpAtEnd = (-1 + accessQueuePointer + accessQueueLen) % accessQueueLen;
                        accessQueue[qpAtEnd] = viewIndex + 1;
                        storedRecords.get(viewIndex).setAccessQueueIndex(qpAtEnd + 1);
                    }
                    // otherwise the element is already the most recent one
                    return;
                }
            }
            if (queueHeadDocIdx >= 0) {
                // discard the least recently used record
                storedRecords.set(queueHeadDocIdx, null);
            }
            int queuePos = 0;
            StoredRecord rec = storedRecords.get(viewIndex);
            if (rec != null) {
                queuePos = rec.getAccessQueueIndex();
            }
            if (queuePos != 0) {
                // A record that has a slot number but was not found in the queue above is removed
                // from its old slot first.
                removeAccessQueueEntry(queuePos - 1);
            }
            int pos = accessQueuePointer;
            setAccessQueueEntry(pos, viewIndex);
            accessQueuePointer = (accessQueuePointer + 1) % accessQueueLen;
        }
    }
    
    
    /**
     * Removes the queuePos'th entry from the queue, releasing its record,
     * and shifts the entries in between towards the pointer, remapping
     * the queue indices of their records.
     */
    private void removeAccessQueueEntry(int queuePos) {
        setAccessQueueEntry(queuePos, -1);
        // The entries between the removed slot and the pointer close the gap, keeping the queue
        // contiguous and in LRU order. Records are renumbered to i, which is the new slot (i - 1)
        // plus one.
        if (queuePos < accessQueuePointer) {
            for (int i = queuePos + 1; i < accessQueuePointer; i++) {
                int docIndex = accessQueue[i] - 1;
                if (docIndex == -1) { // nothing to remap
                } else if (docIndex < theSize) {
                    storedRecords.get(docIndex).setAccessQueueIndex(i);
                }
            }
            accessQueuePointer--;
            System.arraycopy(accessQueue, queuePos + 1, accessQueue, queuePos, accessQueuePointer - queuePos);
            accessQueue[accessQueuePointer] = 0;
        } else if (queuePos > accessQueuePointer) {
            for (int i = accessQueuePointer; i < queuePos; i++) {
                int docIndex = accessQueue[i] - 1;
                if (docIndex != -1) {
                    storedRecords.get(docIndex).setAccessQueueIndex(i + 2);
                }
            }
            System.arraycopy(accessQueue, accessQueuePointer, accessQueue, accessQueuePointer + 1, queuePos - accessQueuePointer);
            accessQueue[accessQueuePointer] = 0;
        } // if (queuePos == accessQueuePointer), nothing has to be moved
    }
    
    
    /**
     * Removes the queuePos'th entry from the queue and adjusts the
     * accessQueuePointer when necessary, without touching the records.
     */
    private void removeAccessQueueEntryOnly(int queuePos) {
        // The same shift as removeAccessQueueEntry, but records keep their stored slot numbers;
        // the callers are changing the records themselves.
        accessQueue[queuePos] = 0;
        if (queuePos < accessQueuePointer) {
            accessQueuePointer--;
            System.arraycopy(accessQueue, queuePos + 1, accessQueue, queuePos, accessQueuePointer - queuePos);
            accessQueue[accessQueuePointer] = 0;
        } else if (queuePos > accessQueuePointer) {
            System.arraycopy(accessQueue, accessQueuePointer, accessQueue, accessQueuePointer + 1, queuePos - accessQueuePointer);
            accessQueue[accessQueuePointer] = 0;
        }
    }
    
    
    /**
     * Puts the record index into the given queue position,
     * releasing the record that was there.
     */
    private void setAccessQueueEntry(int pos, int viewIndex) {
        int docIndex = accessQueue[pos] - 1;
        // The previous occupant loses its slot and is freed if it holds nothing else.
        if (docIndex >= 0 && docIndex < storedRecords.size()) {
            StoredRecord rec = storedRecords.get(docIndex);
            if (rec != null) {
                // release its queue position
                rec.setAccessQueueIndex(0);
                if (rec.isEmpty()) {
                    storedRecords.set(docIndex, null);
                }
            }
        }
        accessQueue[pos] = viewIndex + 1;
        // A viewIndex of -1 just empties the slot, because -1 + 1 stores 0.
        if (viewIndex >= 0) {
            StoredRecord rec = storedRecords.get(viewIndex);
            if (rec == null) {
                storedRecords.set(viewIndex, rec = new StoredRecord(null));
            }
            // record its queue position
            rec.setAccessQueueIndex(pos + 1);
        }
    }
    
    
    // ----------------------------------------------------------
    // Global Properties
    // ----------------------------------------------------------
    
    
    /**
     * Returns the global properties of the docSource (NOT a clone).
     * Returns <code>null</code> if the docSource is not a MolImporter.
     */
    public MPropertyContainer getGlobalGUIProperties() {
        MPropertyContainer gprops = null;
        if (docSource instanceof MolImporter) {
            // The global properties are available only from a MolImporter source.
            gprops = ((MolImporter) docSource).getGlobalProperties();
        }
        return gprops;
    }
    
    // ----------------------------------------------------------
    // Nested classes, interfaces, Exceptions
    // ----------------------------------------------------------
    
    /**
     * Gets informed on various MDocStorage events.
     */
    public interface Listener {
        public void docProduced(MDocStorage storage, MDocument doc, int viewIndex);
        public void storageSizeChanged(MDocStorage storage, int oldSize, int newSize);
        public void storageSizeFinalized(MDocStorage storage);
    }
    
    
    /**
     * An inner class, so it reads the storage's current offset and source when queried, not their
     * values at the time it was thrown.
     */
    public class RecordUnavailableException extends Exception {
        
        private int recordIndex;
        
        
        private RecordUnavailableException(int recordIndex, String msg) {
            super(msg);
            this.recordIndex = recordIndex;
        }
        
        
        public int getRecordIndex() {
            return recordIndex;
        }
        
        
        public int getRecordIndexMin() {
            return docSourceOffset;
        }
        
        
        public int getRecordIndexMax() {
            // This needs a source; it is the last source index known so far.
            return docSourceOffset + docSource.getRecordCountMax() - 1;
        }
        
        
        public boolean isEndReached() {
            // The end is reached only if the request was exactly one past the last known record
            // and the size is final.
            return getRecordIndex() == getRecordIndexMax() + 1 && sizeIsFinal;
        }
        
    }
    
    
    public class CancellationException extends Exception {
        
        private CancellationException(String msg) {
            super(msg);
        }
        
        
        public void finishCancel() {
            // The records read before the cancel are kept by adopting the size reached so far.
            setSizeAfterExtend();
        }
        
    }
    
}
