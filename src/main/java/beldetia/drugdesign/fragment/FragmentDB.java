/*
 * Loads a fragment library from a molecule file, keeps only fragments whose count property reaches
 * the minimum, and answers queries for fragments by the connection types of their attachment
 * points. After loading, the pool is reordered so that fragments with the same attachment count
 * sit in one contiguous segment. A per-type inventory then lists, in ascending fragment order,
 * each fragment holding that type and how many times it holds it. OneConnTypeFragmentEnumeration
 * walks one type's inventory inside a fragment-index window, and AtLeastFragmentEnumeration
 * intersects several such walks. Both read the index arrays directly, so the constructor's load,
 * sort and inventory steps must finish before any select call.
 */
package beldetia.drugdesign.fragment;

import beldetia.drugdesign.search.StrategyObject;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.fragmenter.FragmenterConfig;
import beldetia.struc.Molecule;
import beldetia.util.ArrayTools;
import beldetia.util.BinarySearch;
import beldetia.util.Dumper;
import beldetia.util.IntVector;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Vector;

public class FragmentDB extends StrategyObject implements FragmentBasedStrategyObject
{
    // Member(s)
    private int minOccurrence = 1;
    private String fragmentFile;
    private String fragmenterXmlFileName;
    /**
     * Supplies the property tag that holds a fragment's occurrence count, and is passed to each
     * FragmentedMolecule built while loading.
     */
    private FragmenterConfig fragmenterConfig;
    private FragmentConnectionTypes fragmentConnectionTypes;
    /**
     * Holds FragmentedMolecule objects, ordered by ascending attachment count after loading; the
     * fragment indices used by every enumeration are positions in this vector.
     */
    private Vector fragmentPool = new Vector();

    // Members describing the index.
    private int[] connCountSegmentStart;
    /**
     * Set to the number of attachment-count bins, which is one more than the highest attachment
     * count; with fragments of 0 to 3 attachments it is 4.
     */
    private int maxConnectionsPerFragment;
    
    /**
     * Offsets into the two arrays below: the entries of connection type t run from
     * connInventory[t] up to connInventory[t+1], exclusive, so this array has one more element
     * than there are types.
     */
    private int[] connInventory;
    /**
     * For each inventory entry, how many attachments of the entry's type the fragment has; never
     * 0, because only types present in a fragment get an entry.
     */
    private int[] connInventoryCounts;
    /**
     * For each inventory entry, the fragment index; within one type's segment the indices ascend,
     * which the binary search and the intersection in the enumerations rely on.
     */
    private int[] connInventoryFragmentIndices;

    /**
     * The order matters: the connection types must exist before fragments are built, and
     * loadFragments then sorts the pool and builds the inventory.
     */
    public FragmentDB(String fragmentFileP, String fragmXmlFileNameP, int minOccurrenceP)
                   throws IOException, FragmentationException
    {
        this.minOccurrence = minOccurrenceP;
        this.fragmentFile = fragmentFileP;
        this.fragmenterXmlFileName = fragmXmlFileNameP;
        loadFragmenterConfig();
        loadFragments();
    }

    // Methods to support FragmentBasedStrategyObject's interface:
    public FragmentEnumeration selectExact(int[] connectionTypes, int connLength)
    {
        // Uses the at-least enumeration with both attachment limits equal to connLength. Each
        // requested type must appear at least as often as requested, and the fragment has exactly
        // connLength attachments, which together force an exact match. For types {2,2}, a fragment
        // with two type-2 attachments qualifies, but one with types 2 and 5 does not.
        return new AtLeastFragmentEnumeration(this, connectionTypes, connLength, connLength, connLength);
    }

    public FragmentEnumeration selectAtLeast(int[] connectionTypes, int connLength, int maxConnections)
    {
        // The minimum attachment count is connLength, so only fragments with room for all
        // requested types are scanned; maxConnections is clamped in the enumeration's constructor.
        return new AtLeastFragmentEnumeration(this, connectionTypes, connLength, connLength, maxConnections);
    }

    public FragmentEnumeration selectAtLeast(int[] connectionTypes, int connLength, int minConnections, int maxConnections)
    {
        // minConnections below zero becomes zero in the enumeration; it must not exceed
        // maxConnectionsPerFragment + 1, the last valid index of connCountSegmentStart.
        return new AtLeastFragmentEnumeration(this, connectionTypes, connLength, minConnections, maxConnections);
    }

    public FragmentEnumeration selectOneConn(int connectionType, int count, char relationToCount)
    {
        // Searches the whole pool: the window runs from 0 to
        // connCountSegmentStart[maxConnectionsPerFragment+1], which equals the pool size.
        // relationToCount '=' asks for exactly count attachments of the type, '<' for at least
        // count, and any other character matches nothing.
        return new OneConnTypeFragmentEnumeration(this, connectionType, count, relationToCount, 0, connCountSegmentStart[maxConnectionsPerFragment+1]);
    }

    /**
     * For each type compatible with attachmentType, takes the fragments holding that type at least
     * once and appends the lists in the order the compatible types are listed. Returns null when
     * there are no compatible types.
     */
    IntVector getAllCompatibleFragIndices(FragmentConnectionTypes.FCTRecord attachmentType, int minConnections, int maxConnections)
    {
        IntVector possibleFragments = null;
        Vector compConnectionTypes = attachmentType.getCompatibleConnectionTypes();
        for (int i=0; i<compConnectionTypes.size(); ++i)
        {
            FragmentConnectionTypes.FCTRecord nextCompCT = (FragmentConnectionTypes.FCTRecord) compConnectionTypes.elementAt(i);
            int[] ct = {nextCompCT.getIndex()};
            FragmentEnumeration fe;
            // A maxConnections of 0 selects only fragments whose single attachment is of this
            // type; otherwise the attachment count must lie in minConnections..maxConnections.
            if (maxConnections == 0)
                fe = selectExact(ct, 1);
            else
                fe = selectAtLeast(ct, 1, minConnections, maxConnections);

            // Drains the enumeration, so fe cannot be read again.
            IntVector nextFrSet = fe.getAllRemaining();
            if (possibleFragments == null)
                possibleFragments = nextFrSet;
            else
                possibleFragments.addAll(nextFrSet);
        }
        return possibleFragments;
    }

    /** Not implemented; always returns null. */
    public FragmentEnumeration selectRoughly(int[] connectionTypes, int connLength)
    {
        return null;
    }

    /** Returns the boundaries of the fragment indices with the given number of connections. Parameter(s):
      * connectionCount: 0..maxConnPerFrag-1; Returns null if input is invalid.
      */
    public int[] getSegmentBoundaries(int connectionCount)
    {
        int[] r = null;
        // maxConnectionsPerFragment counts bins, so only counts that have a bin pass this check.
        // For example, with starts [0,1,2,4,4], connectionCount 2 returns {2,4}.
        if (connectionCount < maxConnectionsPerFragment && connectionCount >= 0)
        {
            r = new int[2];
            r[0] = connCountSegmentStart[connectionCount];
            r[1] = connCountSegmentStart[connectionCount+1];
        }
        return r;
    }

    /** Returns the boundaries of the fragment indices with the given number of connections. Parameter(s):
      * lowConnCount: 0..maxConnPerFrag - inclusive; highConnCount: 0..maxConnPerFrag - inclusive.
      * Returns null if input is invalid.
      */
    public int[] getSegmentBoundaries(int lowConnCount, int highConnCount)
    {
        int[] r = null;
        // Only the order of the limits is checked; lowConnCount must be at least 0 and
        // highConnCount at most maxConnectionsPerFragment for the lookups to stay inside the
        // array. The result spans consecutive bins, e.g. 1 and 2 with starts [0,1,2,4,4] give
        // {1,4}.
        if (highConnCount >= lowConnCount)
        {
            r = new int[2];
            r[0] = connCountSegmentStart[lowConnCount];
            r[1] = connCountSegmentStart[highConnCount+1];
        }
        return r;
    }

    public FragmentedMolecule getFragmentClone(int idx)
    {
        FragmentedMolecule fragment = getFragment(idx);
        // The caller gets a clone it can change without touching the pooled fragment; an
        // out-of-range index gives null.
        return fragment != null ? (FragmentedMolecule) fragment.clone() : null;
    }

    public FragmentedMolecule getFragment(int idx)
    {
        // Returns the pooled instance itself, so changes made by the caller show up in later
        // lookups and enumerations.
        if (idx >= 0 && idx < fragmentPool.size()) {
            FragmentedMolecule fragment = (FragmentedMolecule) fragmentPool.elementAt(idx);
            return fragment;
        }
        return null;
    }

    public int getFragmentCount()
    {
        return fragmentPool.size();
    }

    public int getMaxConnectionPerFragment()
    {
        // This is the bin count from the sort, one more than the highest attachment count.
        return maxConnectionsPerFragment;
    }

    public FragmentConnectionTypes getFragmentConnectionTypes()
    {
        return fragmentConnectionTypes;
    }

    private void loadFragmenterConfig() throws IOException
    {
        // Both objects are built from the same XML file: fragmenterConfig gives the count tag and
        // fragment settings, and fragmentConnectionTypes gives the type table whose indices the
        // inventory uses.
        File file = new File(fragmenterXmlFileName);
        fragmenterConfig = new FragmenterConfig(file);
        fragmentConnectionTypes = new FragmentConnectionTypes(file);
    }

    private void loadFragments() throws IOException, FragmentationException
    {
        BufferedInputStream is = new BufferedInputStream(new FileInputStream(fragmentFile));

        MolInputStream mis = new MolInputStream(is);
        MolImporter molimp = new MolImporter(mis);
        Molecule mol = new Molecule();
        // n counts only kept fragments, so fragment names stay consecutive even when entries are
        // filtered out.
        int n = 1;
        while (molimp.read(mol))
        {
			 // A missing count property counts as Integer.MAX_VALUE, so that fragment always
			 // passes the filter; a non-numeric value makes parseInt throw NumberFormatException.
			 String occurrenceSt = mol.getProperty(fragmenterConfig.getCountTag());
			 int occurrence = Integer.MAX_VALUE;
			 if (occurrenceSt != null)
				 occurrence = Integer.parseInt(occurrenceSt);
			 if (occurrence < minOccurrence)
				 continue;
			 FragmentedMolecule fm = new FragmentedMolecule(mol, "Fragment " + (n), fragmenterConfig, fragmentConnectionTypes);
			 fragmentPool.addElement(fm);
			 // A fresh Molecule is made only after a fragment is kept, so the next read never
			 // writes into the Molecule just passed to FragmentedMolecule; a skipped molecule's
			 // object is reused.
			 mol = new Molecule();
			 n++;
        }
        // The sort must come first, because the inventory records positions in the sorted pool.
        binSortFragmentations(fragmentPool);
        createConnInventory();

    } // loadFragments

    
    /**
     * Creates three arrays, describing the connection type inventory:
     * connInventoryFragmentIndices: fragment indices
     * connInventoryCounts: number of connections of the specific type to be found in the given fragment (indexed by the same int as connInventoryFragmentIndices)
     * connInventory: the index where we find the given connection type in connInventoryFragmentIndices / connInventoryCounts
     */
    private void createConnInventory()
    {
        // Here we have a list for each connection type, collecting the fragments that contain the given connection type
        Vector tempConnInventory = new Vector();

        // Count of each connection type in any fragment representation.
        int[] connTypeCounts = new int[fragmentConnectionTypes.getCount()];


        // initialize inventory connection type lists
        for (int i=0; i<fragmentConnectionTypes.getCount(); ++i)
        {
            // Keeps one list per connection type index; its {fragment index, count} pairs are
            // appended in ascending fragment order because fragments are visited in pool order.
            tempConnInventory.addElement(new LinkedList());
        }

        // go through fragments, add an element for each distinct connection type (count is > 0) in tempConnInventory according to fragment index
        int inventoryCount = 0;

        Arrays.fill(connTypeCounts, 0);
        // For example, fragment 0 with types [1,1,0] and fragment 1 with [1] give connInventory
        // [0,1,3], fragment indices [0,0,1] and counts [1,2,1].
        for (int i=0; i<fragmentPool.size(); ++i)
        {
            FragmentedMolecule fm = (FragmentedMolecule) fragmentPool.elementAt(i);
            // Store the connection inventory statistics for this fragment in connTypeCounts.
            for (int j=0; j<fm.getAttachmentCount(); ++j)
            {
                FragmentConnectionTypes.FCTRecord type = fm.getAttachmentType(j);
                ++connTypeCounts[type.getIndex()];
            }
            // Collect all found connection types.
            for (int j=0; j<fm.getAttachmentCount(); ++j)
            {
                FragmentConnectionTypes.FCTRecord type = fm.getAttachmentType(j);
                // Zeroing the count after recording means a type that appears several times in one
                // fragment produces a single entry. It also leaves connTypeCounts all zero for the
                // next fragment.
                if (connTypeCounts[type.getIndex()] != 0)
                {
                    LinkedList listToInsert = (LinkedList) tempConnInventory.elementAt(type.getIndex());
                    int[] arrayToInsert = new int[2]; // {fragment index, count of this connection type}
                    arrayToInsert[0] = i;
                    arrayToInsert[1] = connTypeCounts[type.getIndex()];
                    listToInsert.add(arrayToInsert);
                    connTypeCounts[type.getIndex()] = 0;

                    ++inventoryCount;
                }
            }
        }
        connInventory = ArrayTools.initArray(connInventory, fragmentConnectionTypes.getCount()+1);
        connInventoryCounts = ArrayTools.initArray(connInventoryCounts, inventoryCount);
        connInventoryFragmentIndices = ArrayTools.initArray(connInventoryFragmentIndices, inventoryCount);
        int j = 0;
        for (int i=0; i<tempConnInventory.size(); ++i)
        {
            LinkedList list = (LinkedList) tempConnInventory.elementAt(i);
            // Type i's entries begin where the previous type's ended; a type no fragment holds
            // gets the same offset as the next type, so its segment is empty.
            connInventory[i] = j;
            for (Iterator it = list.listIterator(); it.hasNext();)
            {
                int[] tuple = (int[]) it.next();
                connInventoryFragmentIndices[j] = tuple[0];
                connInventoryCounts[j] = tuple[1];
                ++j;
            }
        }
        // The closing offset lets connInventory[t+1] mark the end of the last type as well.
        connInventory[fragmentConnectionTypes.getCount()] = j;
    } // method end - createConnInventory()
    

    /**
     * Takes fragments from the end of input and drops each into the bin for its attachment count,
     * so within a bin they end up in reverse load order. Example: A(2), B(0), C(1), D(2) become B,
     * C, D, A, with connCountSegmentStart = [0,1,2,4,4] and maxConnectionsPerFragment = 3.
     */
    private void binSortFragmentations(Vector input)
    {
        Vector bins = new Vector();
        // distribute the fragments into bins by attachment count, then copy the bins back to input
        for (int i=input.size()-1; i >= 0; --i)
        {
            FragmentedMolecule f = (FragmentedMolecule) input.elementAt(i);
            // Removing from the back keeps the lower indices that are still to be visited valid.
            input.removeElementAt(i);

            int occ = f.getAttachmentCount();

            // Bins are created up to this count so that bins.elementAt(occ) exists; bins for
            // counts no fragment has stay empty and give zero-length segments.
            if (occ >= bins.size())
            {
                for (int j=bins.size(); j<occ+1; ++j)
                    bins.addElement(new Vector());
            }
            Vector currentBin = (Vector) bins.elementAt(occ);
            currentBin.addElement(f);
        }
        maxConnectionsPerFragment = bins.size();
        // Two extra entries let index maxConnectionsPerFragment+1 be read as an end offset by
        // selectOneConn and the at-least enumeration.
        connCountSegmentStart = ArrayTools.initArray(connCountSegmentStart, maxConnectionsPerFragment+2);

        for (int i=0; i < bins.size(); ++i)
        {
            // Each start is the pool size before its bin is appended, so segment k runs from
            // connCountSegmentStart[k] up to connCountSegmentStart[k+1].
            connCountSegmentStart[i] = input.size();
            Vector bin = (Vector) bins.elementAt(i);
            input.addAll(bin);
        }
        // The trailing entries hold the pool size and act as end markers; with an empty pool the
        // array is {0, 0}.
        for (int i=bins.size(); i < connCountSegmentStart.length; ++i)
            connCountSegmentStart[i] = input.size();
    } // BinSort

    /**
     * Prints a text summary to standard error. It then writes the pool, and for each connection
     * type the fragments holding it at least once, as cxsmiles files in a dump directory under the
     * working directory. If the directory cannot be created it returns after the summary; an
     * IOException while writing ends the JVM with status 1.
     */
    public void dump()
    {
        // dump fdb as info
        System.err.println(privateToString());
        // dump fdb into folder
        File dumpDir = new File("dump");
        if (!dumpDir.exists())
        {
            boolean success = dumpDir.mkdir();
            if (!success)
            {
                return;
            }
        }
        File outFdb = new File(dumpDir, "FDB.cxsmiles");
        // An existing pool file is deleted so that the export starts from a new, empty file.
        if (outFdb.exists())
            outFdb.delete();
        try
        {
            outFdb.createNewFile();
            MolExporter exporter = new MolExporter(new FileOutputStream(outFdb), "cxsmiles");
            for (int i=0; i<fragmentPool.size(); i++)
            {
                FragmentedMolecule fragmentedMolecule = (FragmentedMolecule) fragmentPool.elementAt(i);
                exporter.write(fragmentedMolecule);
            }
            exporter.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            System.exit(1);
        }
        // dump oneconn enumerations
        for (int i = 0; i < fragmentConnectionTypes.getCount(); i++)
        {
            System.out.println("Dumping enumeration " + fragmentConnectionTypes.getName(i) + " into file.");
            String fileName = ("OneConnEnum_" + fragmentConnectionTypes.getName(i) + ".cxsmiles").replace(':', '_');
            File outFile = new File(dumpDir, fileName);
            try
            {
                outFile.createNewFile();
                MolExporter exp = new MolExporter(new FileOutputStream(outFile), "cxsmiles");
                //not so optimal way of working, unnecessary traversing
                FragmentEnumeration fe = selectOneConn(i, 1, '<');
                while (fe.hasMoreElements())
                {
                    // Passing false writes the pooled fragment itself without cloning it.
                    FragmentedMolecule m = fe.nextMolecule(false);
                    exp.write(m);
                }
                exp.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                System.exit(1);
            }
        }
    }

    /**
     * Builds the dump text from every field, each fragment as cxsmiles, the index arrays, and
     * sample enumerations, each of which is run to its end. The samples cover each connection type
     * and each fragment with more than one attachment.
     */
    private String privateToString()
    {
        StringBuffer s1 = new StringBuffer("FragmentDB{\nminOccurrence=" + minOccurrence + ",\n fragmentFile='" + fragmentFile + "'" +
                                           ",\n fragmenterXmlFileName='" + fragmenterXmlFileName + "'" +
                                           ",\n fragmentConnectionTypes=\n" + fragmentConnectionTypes +
                                           ",\n fragmentPool=(" + fragmentPool.size() + ") [");
        for (int i=0; i<fragmentPool.size(); i++)
        {
            FragmentedMolecule fragmentedMolecule = (FragmentedMolecule) fragmentPool.elementAt(i);
            s1.append("\n   ["+i+"] "+ fragmentedMolecule.toFormat("cxsmiles"));
        }
        s1.append(']');
        s1.append(",\n connCountSegmentStart=" + Dumper.dumpIntArray(connCountSegmentStart) +
                  ",\n maxConnectionsPerFragment=" + maxConnectionsPerFragment +
                  ",\n connInventory=" + Dumper.dumpIntArray(connInventory) +
                  ",\n connInventoryCounts=" + Dumper.dumpIntArray(connInventoryCounts) +
                  ",\n connInventoryFragmentIndices=" + Dumper.dumpIntArray(connInventoryFragmentIndices) +
                  "}");

        s1.append("\nEnumerations:" +
                  "\n  OneConnEnumerations:\n");
        for (int i=0; i < fragmentConnectionTypes.getCount(); ++i)
        {
            s1.append("    " + fragmentConnectionTypes.getName(i) + " OneConnEn: ");
            FragmentEnumeration fe = this.selectOneConn(i, 1, '<');
            s1.append(Dumper.dumpFragmentEnumeration(fe, this));
        }
        s1.append("\n  ExactEnumerations:\n");
        for (int i=0; i < fragmentConnectionTypes.getCount(); ++i)
        {
            s1.append("    " + fragmentConnectionTypes.getName(i) + " ExactEn: ");
            int[] conn = {i};
            // An exact query of length 1 lists the fragments whose only attachment is of type i.
            FragmentEnumeration fe = this.selectExact(conn, 1);
            s1.append(Dumper.dumpFragmentEnumeration(fe, this));
        }
        // Each fragment with several attachments queries its own attachment types, so the exact
        // result includes that fragment itself.
        for (int i=0; i<fragmentPool.size(); ++i)
        {
            FragmentedMolecule fm = (FragmentedMolecule) fragmentPool.elementAt(i);
            if (fm.getAttachmentCount() > 1)
            {
                int[] conn = new int[fm.getAttachmentCount()];
                s1.append("    ExactEn( ");
                for (int j=0; j<fm.getAttachmentCount(); ++j)
                {
                    conn[j] = fm.getAttachmentType(j).getIndex();
                    s1.append(fm.getAttachmentType(j).getName() + " ");
                }
                s1.append("): ");
                FragmentEnumeration fe = this.selectExact(conn, fm.getAttachmentCount());
                s1.append(Dumper.dumpFragmentEnumeration(fe, this));
            }
        }

        s1.append("\n  AtLeastEnumerations:\n");
        for (int i=0; i < fragmentConnectionTypes.getCount(); ++i)
        {
            s1.append("    " + fragmentConnectionTypes.getName(i) + " AtLeastEn with max. 2 connections: ");
            int[] conn = {i};
            // Minimum 1 and maximum 2, so the result holds fragments with one or two attachments,
            // at least one of them of type i.
            FragmentEnumeration fe = this.selectAtLeast(conn, 1, 2);
            s1.append(Dumper.dumpFragmentEnumeration(fe, this));
        }
        for (int i=0; i<fragmentPool.size(); ++i)
        {
            FragmentedMolecule fm = (FragmentedMolecule) fragmentPool.elementAt(i);
            if (fm.getAttachmentCount() > 1)
            {
                int[] conn = new int[fm.getAttachmentCount()];
                s1.append("    AtLeastEn( ");
                for (int j=0; j<fm.getAttachmentCount(); ++j)
                {
                    conn[j] = fm.getAttachmentType(j).getIndex();
                    s1.append(fm.getAttachmentType(j).getName() + " ");
                }
                s1.append(") with max. 3 conn: ");
                // The minimum equals the fragment's attachment count; when that count is above 3,
                // the window's lower bound reaches or passes the upper one and the enumeration is
                // empty.
                FragmentEnumeration fe = this.selectAtLeast(conn, fm.getAttachmentCount(), 3);
                s1.append(Dumper.dumpFragmentEnumeration(fe, this));
            }
        }
        return s1.toString();
    }

    // Inner classes
    private static class AtLeastFragmentEnumeration extends FragmentEnumeration
    {
        // uses the current position's subenumerations for the single connection type enumerations.
        // "at least": selectAtLeast: the fragment has at least as many connections as the connectionTypes array,
        // but it can have more.

        // Members constructed at once:
        protected int[] connectionTypes;
        /**
         * The required minimum count for each distinct type in connectionTypes; only the first
         * connectionTypeLength entries are used.
         */
        protected int[] connectionTypeCounts;
        /**
         * The number of distinct types, which is smaller than connTypesLength when the input
         * repeats a type.
         */
        protected int connectionTypeLength;
        protected int connectionTypeWholeLength;

        // Cannot be constructed at once:
        protected OneConnTypeFragmentEnumeration[] subEnums;
        /**
         * Together with subNextElement, holds the current head of each sub-enumeration; the heads
         * are advanced like a merge of sorted lists.
         */
        protected boolean[] subHasMoreElement;
        protected int[] subNextElement; // if not hasMoreElement -> who knows
        protected boolean finished; // when there is no fragment satisfying

        // let min = the smallest of these values
        protected int minFragIdx = -1;
        /**
         * Index of the sub-enumeration whose head is minFragIdx; step() advances only that one.
         */
        protected int minConnIdx = -1;

        /**
         * Passed to every sub-enumeration, so each one requires at least its type's count.
         */
        protected char relation = '<';
        /**
         * The exclusive end of the fragment-index window, taken from the segment after
         * maxConnections.
         */
        protected int fragIdxLimitHigh;
        /**
         * The inclusive start of the window, taken from the segment for minConnections.
         */
        protected int fragIdxLimitLow;
        protected int maxConnections;
        protected int minConnections;

        /**
         * Argument(s):
         * fdbpar: The Fragment Database.
         * connTypes: an array of connection types, may contain repetitions.
         * connTypesLength: The number of entries of connTypes to use.
         * minConn: The lower limit for the number of connections.
         * maxConn: The upper limit for the number of connections.
         */
        AtLeastFragmentEnumeration(FragmentDB fdbpar, int[] connTypes, int connTypesLength, int minConn, int maxConn)
        {
            super(fdbpar);
            connectionTypes = new int[connTypesLength];
            connectionTypeCounts = new int[connTypesLength];
            connectionTypeWholeLength = connTypesLength;
            connectionTypeLength = 0;
            for (int i = 0; i < connTypesLength; i++)
            {
                // Merges repeated types: [3,5,3] becomes types [3,5] with counts [2,1] and
                // connectionTypeLength 2.
                int idx = ArrayTools.indexInArray(connectionTypes, connectionTypeLength, connTypes[i]);
                if (idx == -1)
                {
                    connectionTypes[connectionTypeLength] = connTypes[i];
                    connectionTypeCounts[connectionTypeLength] = 1;
                    connectionTypeLength++;
                }
                else
                {
                    connectionTypeCounts[idx]++;
                }
            }

            // Clamping keeps maxConnections+1 within connCountSegmentStart, whose last index is
            // maxConnectionsPerFragment+1.
            if (maxConn > fdb.maxConnectionsPerFragment)
                this.maxConnections = fdb.maxConnectionsPerFragment;
            else
                this.maxConnections = maxConn;
            // Because the pool is sorted by attachment count, [fragIdxLimitLow, fragIdxLimitHigh)
            // holds exactly the fragments with minConnections..maxConnections attachments; with
            // starts [0,1,2,4,4], min 1 and max 2 give [1,4).
            this.fragIdxLimitHigh = fdb.connCountSegmentStart[maxConnections+1];

            if (minConn < 0) // set to default min
                this.minConnections = 0;
            else
                this.minConnections = minConn;
            this.fragIdxLimitLow = fdb.connCountSegmentStart[minConnections]; // inclusive


            init();
        }

        /**
         * Creates one sub-enumeration per distinct type, each yielding in ascending order the
         * window's fragments that hold at least the required count of its type; this enumeration
         * yields their intersection.
         */
        protected void init()
        {
            subEnums = new OneConnTypeFragmentEnumeration[connectionTypeLength];
            subHasMoreElement = new boolean[connectionTypeLength];
            subNextElement = new int[connectionTypeLength];

            finished = false;

            for (int i = 0; i < connectionTypeLength; i++)
            {
                subEnums[i] = new OneConnTypeFragmentEnumeration(fdb,
                                              connectionTypes[i], connectionTypeCounts[i], this.relation, fragIdxLimitLow, fragIdxLimitHigh);
            }
            // here, we are before the first element.
            stepWithEach();
            // subEnums currentElement is the first.
            if (!isCurrentOK())
                skipToNext();
            // now we are on the first satisfying element (or finished)
        }

        /**
         * Picks the smallest head among the sub-enumerations, with the first one winning a tie.
         * With no sub-enumerations, from an empty type list, minConnIdx stays -1 and the
         * enumeration finishes at once.
         */
        protected void findMin()
        {
            if (!finished)
            {
                minFragIdx = Integer.MAX_VALUE;
                minConnIdx = -1;
                for (int i = 0; i < connectionTypeLength; i++)
                {
                    if (subHasMoreElement[i])
                        if (subNextElement[i] < minFragIdx)
                        {
                            minFragIdx = subNextElement[i];
                            minConnIdx = i;
                        }
                }
                if (minConnIdx == -1)
                    finished = true;
            }
        }


        /**
         * Skips, until all sub enumerations have the same element. If finished is true, nothing is done.
         */
        protected void skipToNext()
        {
            while (!finished && !isCurrentOK())
            {
                step();
            }
        }

        /**
         * Steps the enumeration, and finds the current minimum. Manipulates minFragIdx, minConnIdx members.
         * Doesn't guarantee that we are going to be pointing to a satisfying fragment (not all sub enumerations will
         * have this value)
         */
        protected void step()
        {
            if (finished)
                return;
            // Only the sub-enumeration holding the minimum is advanced, since a head smaller than
            // the others cannot match them; e.g. heads 4 and 7 advance the first one. If that
            // sub-enumeration runs out, no later fragment can be in every list, so the whole
            // enumeration finishes.
            subHasMoreElement[minConnIdx] = subEnums[minConnIdx].hasMoreElements();
            finished = !subHasMoreElement[minConnIdx];
            if (finished)
                return;
            subNextElement[minConnIdx] = subEnums[minConnIdx].nextElement();
            findMin();
        }

        protected boolean isCurrentOK()
        {
            if (finished)
                return false;
            // A fragment qualifies when every head equals the minimum, meaning it appears in every
            // type's list with enough attachments of that type.
            for (int i = 0; i < connectionTypeLength; i++)
            {
                if (subNextElement[i] != minFragIdx)
                {
                    return false;
                }
            }
            return true; // nextElement() should return.
        }

        // public methods:

        @Override
        public boolean hasMoreElements()
        {
            return !finished;
        }


        @Override
        public int nextElement()
        {
            if (hasMoreElements())
            {
                // The matched index is saved before stepWithEach moves all the heads past it.
                int toReturn = minFragIdx;
                stepWithEach();
                skipToNext();
                return toReturn;
            }
            else
                throw new NoSuchElementException();
        }

        /**
         * Advances every sub-enumeration by one; it is used at the start and after a match, when
         * all heads equal the returned index.
         */
        protected void stepWithEach()
        {
            for (int i = 0; i < connectionTypeLength; i++)
            {
                subHasMoreElement[i] = subEnums[i].hasMoreElements();
                if (!subHasMoreElement[i])
                {
                    finished = true;
                    return; // Don't need to run through all, because already we are finished.
                }
                subNextElement[i] = subEnums[i].nextElement();
            }
            findMin(); // if it reached here, finished is false.
        }
    }

    /**
     * Walks one connection type's inventory segment in ascending fragment order, yielding the
     * fragments in [lowerFragmentIdxLimit, upperFragmentIdxLimit) whose count of that type
     * satisfies relationToCount against count. The starting position is set on the first
     * hasMoreElements call.
     */
    private static class OneConnTypeFragmentEnumeration extends FragmentEnumeration
    {
        // Instance variables set by constructor:
        int type;
        int count;
        char relationToCount;
        int lowerFragmentIdxLimit;
        int upperFragmentIdxLimit;

        // Bounds of this connection type's segment in the connection inventory:
        int cILimitLow, cILimitHigh;
        /**
         * The position in connInventoryFragmentIndices and connInventoryCounts; it stays -1 until
         * the first hasMoreElements call.
         */
        int currentIdxInCICounts;

        OneConnTypeFragmentEnumeration(FragmentDB pFdb, int pType, int pCount, char pRelationToCount,
                                       int lowerFragIdxLimit, int upperFragIdxLimit)
        {
            super(pFdb);
            this.type = pType;
            this.count = pCount;
            this.relationToCount = pRelationToCount;
            this.lowerFragmentIdxLimit = lowerFragIdxLimit;
            this.upperFragmentIdxLimit = upperFragIdxLimit;
            this.currentIdxInCICounts = -1; // To indicate that its not initialized.

            // connInventory[pType+1] is the end of this type's segment, so pType must be a valid
            // type index.
            this.cILimitLow = fdb.connInventory[pType];
            this.cILimitHigh = fdb.connInventory[pType + 1];
        }


        /**
         * Returns true if the current position is past the last element of the enumeration.
         */
        private boolean isFinished()
        {
            // Since fragment indices ascend within the segment, the first one at or above the
            // upper limit ends the walk.
            if (currentIdxInCICounts >= cILimitHigh)
                return true;
            int currentFrIdx = fdb.connInventoryFragmentIndices[currentIdxInCICounts];
            if (currentFrIdx >= upperFragmentIdxLimit)
                return true;
            else
                return false;
        }

        private boolean isCurrentOK()
        {
            if (isFinished())
                return false;
            int currentCount = fdb.connInventoryCounts[currentIdxInCICounts];
            // '=' requires the exact count and '<' at least count; e.g. count 1 with '<' accepts
            // fragments that hold the type once or more.
            if (relationToCount == '=')
                return (currentCount == count);
            else
            {
                if (relationToCount == '<')
                    return (count <= currentCount);
                else
                    return false;
            }
        }

        private void skipToNext()
        {
            // On first use, BinarySearch.intSearchInInterval over the segment's ascending fragment
            // indices gives the start position for lowerFragmentIdxLimit; later calls step past
            // the entry just returned.
            if (currentIdxInCICounts == -1)
                currentIdxInCICounts = BinarySearch.intSearchInInterval(fdb.connInventoryFragmentIndices, cILimitLow, cILimitHigh, lowerFragmentIdxLimit);
            else
                ++currentIdxInCICounts;

            // Advances until an entry matches or the walk ends; isFinished becomes true at the
            // latest at the segment end, so the loop stops.
            while (!isCurrentOK() && !isFinished())
                ++currentIdxInCICounts;
        }

        @Override
        public boolean hasMoreElements()
        {
            // isFinished reads the array at the current position, so the -1 start has to be
            // replaced before it is called.
            if (currentIdxInCICounts == -1)
                skipToNext();
            return !isFinished();
        }

        @Override
        public int nextElement()
        {
            if (hasMoreElements())
            {
                // The index is read before skipToNext moves on to the following match.
                int toReturn = fdb.connInventoryFragmentIndices[currentIdxInCICounts];
                skipToNext();
                return toReturn;
            }
            else
                throw new NoSuchElementException();
        }
    }
}
