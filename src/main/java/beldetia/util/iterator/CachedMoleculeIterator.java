package beldetia.util.iterator;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MolExportException;
import beldetia.struc.Molecule;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Iterating through a molecule iterator twice.
 * When the <code>restart</code> method of the iterator called it returns
 * the same molecule set. The reiterable items are cached in a memory cache,
 * or (if this is not possible) in a disk cache.
 */

public class CachedMoleculeIterator implements MoleculeIterator {

    private static final Logger logger
        = Logger.getLogger(CachedMoleculeIterator.class.getName());

    /**
     * Prefix for temporary cache files.
     */
    private static String cacheFilePrefix = "molcache";

    /**
     * The original molecule iterator
     */
    private MoleculeIterator it;

    /**
     * Format of cache
     */
    private String format;

    /**
     * The reserved memory size in Mbytes.
     */
    private double reserveMemorySize = 64.0;

    /**
     * Temporary disk cache file.
     */
    private File cacheFile = null;

    /**
     * Number of molecule iterated till now.
     * Used by the hasNext() and the next() methods.
     */
    private int index = 0;

    /**
     * Number of molecule in the cache.
     * Used by the hasNext() method after restarting iteration
     */
    private int cacheSize = 0;

    /**
     * Indicates restarted iteration
     */
    private boolean restarted = false;

    /**
     * Memory cache of molecules
     */
    private ArrayList<Molecule> memCache = null;

    /**
     * Flag indicates if memory cache still available.
     */
    private boolean memoryCacheAvailable = true;

    /**
     * Exporter object for temporary molecule cache
     */
    private MolExporter diskCacheWriter = null;

    /**
     * Importer object for temporary molecule cache
     */
    private MolImporter diskCacheReader = null;

    /**
     * Runtime object to estimate free memory
     */
    private Runtime runtime = null;


    /**
     * Creates a <code>CachedMoleculeIterator</code> from the given iterator.
     *
     * @param it The original molecules. This <code>CachedMoleculeIterator</code>
     *           iterates through these molecules only once.
     * @param format to temporarily store molecules on disk. E.g. "mol"
     * @param reserveMemorySize The reserved memory size in Mbytes. What cannot fit
     *                          into the reserved memory will be stored in a
     *                          temporary file.
     */
    public CachedMoleculeIterator(MoleculeIterator it, String format,
                                  double reserveMemorySize) {
        this.it = it;
        this.format = format;
        this.reserveMemorySize = reserveMemorySize;
        this.index = 0;

        this.memCache = new ArrayList<Molecule>();
        this.runtime = Runtime.getRuntime();
    }


    /**
     * Restarts the iteration.
     * This method may change other properties of this iterator if it is required.
     */
    public void restart() {
        index = 0;
        restarted = true;
        if (diskCacheReader != null) {
            try {
                diskCacheReader.close();
            } catch (IOException e) {
                logger.log(Level.WARNING, "Cannot close importer.", e);
            }
            diskCacheReader = null;
        }
    }


    /**
     * Returns the next molecule.
     *
     * @return the next molecule, or <code>null</code> if the iteration has
     *         no more elements
     * @exception NoSuchElementException if the disk cache cannot be written or read.
     */
    public Molecule next() {
        // hasNext() also closes the disk writer and records cacheSize once the source is used up,
        // so it must run before the first pass reads a molecule.
        if (!hasNext()) {
            return null;
        }
        Molecule mol = null;
        // On the first pass every molecule read from the source is stored, in memory while there
        // is room and in the temp file after that. Once an item goes to disk, all later items also
        // go to disk, because memoryCacheAvailable never turns back to true.
        if (!restarted) {
            mol = it.next();
            if (isMemoryCacheAvailable()) {
                memCache.add(mol);
            } else {
                // The temp file is created lazily, on the first molecule that does not fit in
                // memory. When everything fits, no file is created, cacheFile stays null, and the
                // second pass never opens a reader.
                if (diskCacheWriter == null) {
                    try {
                        cacheFile = File.createTempFile(cacheFilePrefix, null);
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, "Temp file created:: " +
                                cacheFile.getAbsolutePath());
                        }
                        // The file is also deleted in finalize(); deleteOnExit is a fallback for
                        // when the instance is never collected.
                        cacheFile.deleteOnExit();
                        diskCacheWriter = new MolExporter(new BufferedOutputStream(
                            new FileOutputStream(cacheFile)), format);
                    } catch (MolExportException e) {
                        throw new NoSuchElementException("Export error ocurred "
                            + "when writing file: " + cacheFile.getAbsolutePath());
                    } catch (IOException e) {
                        throw new NoSuchElementException("File "
                            + cacheFile.getAbsolutePath()
                            + " cannot be created, or cannot write to file.");
                    }
                }
                try {
                    diskCacheWriter.write(mol);
                } catch (MolExportException e) {
                    throw new NoSuchElementException("Export error ocurred "
                        + "when writing file: " + cacheFile.getAbsolutePath());
                } catch (IOException e) {
                    throw new NoSuchElementException("Cannot write to file: "
                        + cacheFile.getAbsolutePath());
                }
            }
            // index counts molecules taken from the source. hasNext() copies it into cacheSize
            // when the source runs out.
            index++;
        } else {
            // The first memCache.size() items are in memory and the rest are in the file in the
            // same order, so an index at or past the memory size reads the next record from the
            // file.
            if (index < memCache.size()) {
                mol = memCache.get(index);
            } else {
                // The reader is opened on the first disk access after a restart. restart() closes
                // and clears it, so every pass reads the file from its start.
                if (diskCacheReader == null) {
                    try {
                        diskCacheReader = new MolImporter(cacheFile, format);
                    } catch (MolFormatException e) {
                        throw new NoSuchElementException("Cannot read file: "
                            + cacheFile.getAbsolutePath());
                    } catch (IOException e) {
                        throw new NoSuchElementException("Cannot read file: "
                            + cacheFile.getAbsolutePath());
                    }
                }
                try {
                    mol = diskCacheReader.read();
                } catch (IOException e) {
                    throw new NoSuchElementException("Cannot read file: "
                        + cacheFile.getAbsolutePath());
                }
            }
            index++;
        }
        return mol;
    }


    /**
     * Checks if still in the memory cache can be molecule
     * @return true if there is still available memory.
     */
    private boolean isMemoryCacheAvailable() {
        if (memoryCacheAvailable) {
            // The free-memory check is costly, so it runs only when the cache size is a multiple
            // of 100 (0, 100, 200, ...). Between checks, up to 99 more molecules go to memory
            // without any check.
            if (memCache.size() % 100 == 0) {
                // whole Mbytes of available memory
                double freeMem = (runtime.freeMemory() + (runtime.maxMemory()
                    - runtime.totalMemory())) / (1024 * 1024);
                // Free memory includes heap that can still grow: free + (max - total). For
                // example, with max 512, total 256 and free 40 MB, that gives 40 + 256 = 296 MB. A
                // gc is forced only when this first estimate falls below the reserve.
                if (freeMem < reserveMemorySize) {
                    runtime.gc();
                    freeMem = (runtime.freeMemory() + (runtime.maxMemory()
                        - runtime.totalMemory())) / (1024 * 1024);
                }
                // Once this is false it stays false for the life of the instance, because the
                // outer check skips any further test.
                memoryCacheAvailable = freeMem > reserveMemorySize;
            }
        }
        return memoryCacheAvailable;
    }


    /**
     * Checks if the original iterator has next item.
     * @return true if the original iterator has next item, false otherwise.
     */
    public boolean hasNext() {
        boolean hasNext;
        if (!restarted) {
            hasNext = it.hasNext();
            if (!hasNext) {
                // The writer has to be closed before a restart so that buffered output reaches the
                // file. If closing fails, this returns false and cacheSize is not set, so after a
                // restart hasNext() reports nothing to iterate.
                if (diskCacheWriter != null) {
                    try {
                        diskCacheWriter.close();
                    } catch (MolExportException e) {
                        logger.log(Level.WARNING, "Export error when closing "
                            + "file: " + cacheFile.getAbsolutePath(), e);
                        return false;
                    } catch (IOException e) {
                        logger.log(Level.WARNING, "Cannot close file: "
                            + cacheFile.getAbsolutePath(), e);
                        return false;
                    }
                }
                // This is set every time hasNext() is called after the source runs out, which is
                // harmless because index stops growing at that point.
                cacheSize = index;
            }
        } else {
            // After a restart the source iterator is no longer used. The count comes only from
            // cacheSize, which stays 0 if restart() is called before the source has been used up.
            hasNext = index < cacheSize;
        }
        return hasNext;
    }


    /**
     * Gets the throwable.
     * <p/>
     * Methods calling <code>Iterator.next()</code> might not be able to throw
     * an exception in some implementations. E.g. there might be parsing errors,
     * but <code>hasNext()</code> is expected to return true. This method can be
     * used to get a Throwable object describing what happened later. Note that
     * <code>getThowable()</code> might return null if there were no errors.
     *
     * @return the throwable object describing the error, if exists,
     *         <code>null</code> otherwise
     */
    public Throwable getThrowable() {
        return null;
    }


    /**
     * Estimates the progress of the iteration.
     *
     * @return a double number in the range [0..1]; which estimates the
     *         progress of the iteration
     */
    public double estimateProgress() {
        if (!restarted) {
            return it.estimateProgress();
        } else {
            // If cacheSize is 0, this gives NaN at index 0.
            return ((double) index) / cacheSize;
        }
    }


    /**
     * Closes all active (Importer, Exporter, or File) objects.
     * @throws Throwable
     */
    protected void finalize() throws Throwable {
        // The reader and writer are closed before the file is deleted, because an open stream can
        // stop the deletion on some platforms.
        if (diskCacheReader != null) {
            diskCacheReader.close();
        }
        if (diskCacheWriter != null) {
            diskCacheWriter.close();
        }
        if (cacheFile != null) {
            cacheFile.delete();
        }
    }
}
