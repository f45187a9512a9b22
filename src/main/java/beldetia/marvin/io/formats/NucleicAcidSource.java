/*
 * Loads nucleic-acid entries into static parallel arrays, first from a bundled dictionary resource
 * and then from an optional per-user dictionary file. Each entry is an abbreviation, a SMILES
 * string and two integer attach points. getInstance runs initDictionary, which calls
 * readDictionary for each source; readDictionary uses makeArray to append each column, so custom
 * entries follow the default ones at higher indexes. All data sits in static fields behind one
 * instance, and the getters hand out those arrays directly.
 */
package beldetia.marvin.io.formats;

import beldetia.marvin.util.Environment;
import beldetia.util.DotfileUtil;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.security.AccessControlException;
import java.util.StringTokenizer;
import java.util.Vector;

/*******************************************************************************
 *                                 BASES                                       *
 *******************************************************************************
 * IMPORT_ABBREV and IMPORT_SMILES are parallel arrays, they have to have      *
 * identical length.                                                           *
 ******************************************************************************/

public class NucleicAcidSource {

    /**
     * Created eagerly and holds no data of its own; every getter reads the static fields, so this
     * one object serves all callers.
     */
    private static NucleicAcidSource instance = new NucleicAcidSource();

    /**
     * Stays null when Environment.UNTRUSTED is set, and then only the bundled dictionary is read.
     */
    protected static String customDictionaryPath = null;
    protected static String defaultDictPath = "/beldetia/nucleicacids.dict";

    /**
     * Becomes true only when loading succeeds, so a failed load is retried on the next getInstance
     * call.
     */
    protected static boolean alreadyInitialized = false;
    /**
     * Index i in IMPORT_ABBREV, IMPORT_SMILES and both attach-point arrays describes the same
     * entry.
     */
    protected static String[] IMPORT_ABBREV;
    protected static String[] IMPORT_SMILES;

    protected static int[] IMPORT_1ST_ATTACH_POINT;
    protected static int[] IMPORT_2ND_ATTACH_POINT;
    
    /**
     * Filled only by readDictionary; EXPORT_LONG_NAMES is emptied by clearDataFields but never
     * added to.
     */
    protected static Vector EXPORT_SHORT_NAMES = new Vector();
    protected static Vector EXPORT_LONG_NAMES = new Vector();
    protected static Vector EXPORT_MOLS = new Vector();

    static {
      if (!Environment.UNTRUSTED){
	  customDictionaryPath = DotfileUtil.getDotDir().toString() + File.separator + "custom_nucleicacids.dict";
      }
    }

    public static synchronized NucleicAcidSource getInstance() {
        if (!alreadyInitialized) {
            // Synchronized, so two threads cannot parse the dictionaries into the shared static
            // fields at once.
            alreadyInitialized = initDictionary();
        }
        if (!alreadyInitialized) {
            // A failed load leaves partly filled data, so it is wiped; getImportNames and the
            // attach-point getters then return null.
            clearDataFields();
        }
        return instance;
    }

    private static void clearDataFields() {
        IMPORT_ABBREV = null;
        IMPORT_SMILES = null;
        IMPORT_1ST_ATTACH_POINT = null;
        IMPORT_2ND_ATTACH_POINT = null;
        EXPORT_LONG_NAMES = new Vector();
        EXPORT_SHORT_NAMES = new Vector();
        EXPORT_MOLS = new Vector();
    }

    private NucleicAcidSource() {
    }

    /**********************************************************************
     *                           HELPER METHODS                           *
     **********************************************************************/

    protected static boolean initDictionary() {
        // makeArray appends when its target array is non-null, so the fields must be nulled first
        // or a reload would stack onto old entries.
        clearDataFields();
        InputStream in = Environment.getResourceAsStream(NucleicAcidSource.class, defaultDictPath);
        if (in == null) {
            System.err.println("Cannot find " + defaultDictPath);
            return false;
        }

        boolean result = readDictionary(in);
        try {
            in.close();
        } catch (IOException ex) {
            result = false;
            ex.printStackTrace();
        }
        // The custom file is read only after the default one succeeded, and it appends to the
        // arrays that are already filled.
        if (result && customDictionaryPath != null) {
            try {
                in = new FileInputStream(customDictionaryPath);
                // A missing or unreadable custom file, or a security refusal, is ignored and
                // result keeps the default dictionary's success.
                result = readDictionary(in);
            } catch (IOException ex) {
            } catch (AccessControlException ex){
            }
        }
        return result;
    }

    private static boolean readDictionary(InputStream in) {
        boolean result = true;
        DataInputStream istream = new DataInputStream(in);
        BufferedReader infile = new BufferedReader(new InputStreamReader(istream));
        String line;
        StringTokenizer st;

        Vector abNames = new Vector();
        Vector abSmiles = new Vector();
        Vector fatPoint = new Vector();
        Vector satPoint = new Vector();

        try {
            while ((line = infile.readLine()) != null) {
                // Lines starting with # are comments.
                if (line.startsWith("#")) {
                    continue;
                }
                st = new StringTokenizer(line, " \t");
                // Only lines with exactly four space- or tab-separated tokens count: abbreviation,
                // SMILES, first and second attach point; a three-token line is dropped silently.
                if (st.countTokens() != 4) {
                    continue;
                }

                abNames.add(st.nextToken());
                abSmiles.add(st.nextToken());
                fatPoint.add(st.nextToken());
                satPoint.add(st.nextToken());
            }

            int len = abNames.size();
            // len rows are appended column by column, which keeps the four arrays the same length.
            IMPORT_ABBREV = (String[]) makeArray(IMPORT_ABBREV, len, String.class, abNames);
            IMPORT_SMILES = (String[]) makeArray(IMPORT_SMILES, len, String.class, abSmiles);
            // Attach-point tokens go through Integer.parseInt; a non-numeric token throws
            // NumberFormatException, which this method does not catch.
            IMPORT_1ST_ATTACH_POINT = (int[]) makeArray(IMPORT_1ST_ATTACH_POINT, len, Integer.TYPE, fatPoint);
            IMPORT_2ND_ATTACH_POINT = (int[]) makeArray(IMPORT_2ND_ATTACH_POINT, len, Integer.TYPE, satPoint);

            // Keeps EXPORT_SHORT_NAMES and EXPORT_MOLS index-aligned, pairing each abbreviation
            // with its SMILES.
            for (int i = 0; i < IMPORT_ABBREV.length; i++) {
                String name = IMPORT_ABBREV[i];
                EXPORT_SHORT_NAMES.add(name);
                EXPORT_MOLS.add(IMPORT_SMILES[i]);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            result = false;
        }
        return result;
    }

    // Creates a new array from the vector, or appends the vector's elements to the existing array.
    protected static Object makeArray(Object array, int seg, Class cls, Vector v) {
        Object oRet;
        // A null array with seg of 5 gives a new array of length 5 holding the first 5 elements of
        // v.
        if (array == null && seg >= 0) {
            oRet = Array.newInstance(cls, seg);
            if (cls == Integer.TYPE) {
                int[] arr = (int[]) oRet;
                for (int i = 0; i < seg; i++) {
                    arr[i] = Integer.parseInt((String) v.elementAt(i));
                }
            } else {
                v.copyInto((Object[]) (oRet));
            }
        } else {
            // An existing array of length 3 and seg 2 give a new array of length 5. Indexes 0 to 2
            // are copied and v's elements 0 and 1 land at 3 and 4.
            int curlen = Array.getLength(array);
            int newLen = seg + curlen;
            oRet = Array.newInstance(cls, newLen);

            System.arraycopy(array, 0, oRet, 0, curlen);
            // For int arrays each String element is parsed; for object arrays the elements are
            // stored as they are.
            if (cls == Integer.TYPE) {
                for (int i = curlen, j = 0; i < newLen; i++, j++) {
                    ((int[]) oRet)[i] = Integer.parseInt((String) v.elementAt(j));
                }
            } else {
                for (int i = curlen, j = 0; i < newLen; i++, j++) {
                    ((Object[]) (oRet))[i] = v.elementAt(j);
                }
            }
        }
        return oRet;
    }

    ///////////////////////////////////////////////////////////

    public String[] getImportNames() {
        return IMPORT_ABBREV;
    }

    /**
     * Unlike the other getters it builds a new Vector on each call. It needs IMPORT_SMILES to be
     * non-null, that is, a successful load.
     */
    public Vector getSMILESVector() {
        Vector vRet = new Vector();
        for (int i = 0; i < IMPORT_SMILES.length; i++) {
            vRet.add(IMPORT_SMILES[i]);
        }
        return vRet;
    }

    public int[] getImportFirtsAttachPoints() {
        return IMPORT_1ST_ATTACH_POINT;
    }

    public int[] getImportSecondAttachPoints() {
        return IMPORT_2ND_ATTACH_POINT;
    }
}
