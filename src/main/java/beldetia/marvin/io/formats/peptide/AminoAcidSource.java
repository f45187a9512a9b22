/*
 * Loads an amino acid dictionary once, at class load, from a bundled resource and then, unless the
 * environment is marked untrusted, from an optional custom file in the user's dot directory,
 * appending the custom entries after the default ones. Each accepted line gives a three-letter
 * name, a one-letter name, a SMILES string and two attachment-point atom numbers, kept in parallel
 * import arrays whose index i matches index i of the export lists. The export molecule list holds
 * SMILES strings until getExportMols first parses them into query molecules in place. A
 * string-keyed map also caches built peptide molecules.
 */
package beldetia.marvin.io.formats.peptide;

import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.marvin.util.Environment;
import beldetia.struc.Molecule;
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
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

public class AminoAcidSource {

    /**
     * Classpath resource that is read first; if it is missing, the whole load fails.
     */
    protected static final String defaultDictPath = "/beldetia/aminoacids.dict";

    private static AminoAcidSource instance;

    /**
     * Static and set to the load result, so the constructor attempts the dictionary load at most
     * once.
     */
    protected static boolean alreadyInitialized = false;

    /**
     * Null when Environment.UNTRUSTED is set, which skips the custom file entirely.
     */
    protected static String customDictionaryPath = null;
    
    protected String[] IMPORT_3_LETTERS;

    protected String[] IMPORT_1_LETTER;

    protected String[] IMPORT_SMILES;

    /**
     * Attachment points are 1-based atom numbers in the matching SMILES, since getExportMols
     * compares them with k + 1.
     */
    protected int[] IMPORT_1ST_ATTACH_POINT;

    protected int[] IMPORT_2ND_ATTACH_POINT;

    protected Vector<String> EXPORT_SHORT_NAMES = new Vector<String>();

    protected Vector<String>EXPORT_LONG_NAMES = new Vector<String>();

    /**
     * Holds one SMILES String per entry until getExportMols replaces each with a parsed Molecule;
     * the element type shows which state the list is in.
     */
    protected Vector EXPORT_MOLS = new Vector();

    //caches peptide molecules by their key
    protected HashMap<String, Molecule> CACHE = new HashMap<String, Molecule>();

    static {
        if (Environment.UNTRUSTED) {
            customDictionaryPath = null;
        } else {
            customDictionaryPath = DotfileUtil.getDotDir().toString() + 
                    File.separator + "custom_aminoacids.dict";
        }
        // Built after the path is set, because the constructor reads customDictionaryPath.
        instance = new AminoAcidSource();
    }

    public static synchronized AminoAcidSource getInstance() {
        return instance;
    }

    private AminoAcidSource() {
        if (alreadyInitialized == false) {
            alreadyInitialized = initDictionary();
        }
        // On failure the fields are reset, so the import arrays stay null and their getters return
        // null.
        if (alreadyInitialized == false) {
            clearDataFields();
        }
    }

    /**
     * Resets the dictionary data fields to their empty state.
     */
    protected void clearDataFields() {
        IMPORT_1_LETTER = null;
        IMPORT_3_LETTERS = null;
        IMPORT_SMILES = null;
        IMPORT_1ST_ATTACH_POINT = null;
        IMPORT_2ND_ATTACH_POINT = null;
        EXPORT_LONG_NAMES = new Vector<String>();
        EXPORT_SHORT_NAMES = new Vector<String>();
        EXPORT_MOLS = new Vector();
        CACHE = new HashMap<String, Molecule>();
    }

    /**
     * Initial load of dictionary.
     */
    protected boolean initDictionary() {
        clearDataFields();
        InputStream is = Environment.getResourceAsStream(AminoAcidSource.class, defaultDictPath);
        if (is == null) {
            System.err.println("Cannot find " + defaultDictPath);
            return false;
        }
        // Only the default read and its close decide the result before the custom file is tried; a
        // failed close counts as failure and skips the custom file.
        boolean result = readDictionary(is);
        try {
            is.close();
        } catch (IOException e) {
            result = false;
            e.printStackTrace();
        }
        if (result) {
            if (customDictionaryPath != null) {
                // A missing or unreadable custom file, or a security refusal, is ignored and the
                // default result stands; a custom read that returns false makes the result false.
                try {
                    is = new FileInputStream(customDictionaryPath);
                    result = readDictionary(is);
                } catch (IOException e) {
                } catch (AccessControlException e){
                }
                
            }
        }
        return result;
    }

    /**
     * Reads a dictionary file and appends its entries to the data structures.
     *
     * @param is   a file stream
     * @return true for succesful stream read
     */
    private boolean readDictionary(InputStream is) {


        boolean ok = true;

        DataInputStream dis = new DataInputStream(is);
        BufferedReader br = new BufferedReader(new InputStreamReader(dis));

        String line;

        StringTokenizer stok;

        Vector s3 = new Vector();
        Vector s1 = new Vector();
        Vector smiles = new Vector();
        Vector a1st = new Vector();
        Vector a2nd = new Vector();

        try {
            while ((line = br.readLine()) != null) {
                // Lines starting with # are comments; any other line is used only if it has
                // exactly five space- or tab-separated tokens, so blank or malformed lines are
                // dropped silently.
                if ((!line.startsWith("#"))) {
                    stok = new StringTokenizer(line, " \t");
                    if ((stok.countTokens() == 5)) {
                        s3.add(stok.nextToken());
                        s1.add(stok.nextToken());
                        smiles.add(stok.nextToken());
                        a1st.add(stok.nextToken());
                        a2nd.add(stok.nextToken());
                    }
                }
            }

            int length = s3.size();

            // makeArray appends to whatever an earlier call stored, so reading the custom file
            // after the default one extends the same arrays; for example, 20 existing entries plus
            // 2 new ones give length 22.
            IMPORT_3_LETTERS = (String[])makeArray(IMPORT_3_LETTERS, length, String.class, s3);
            IMPORT_1_LETTER = (String[])makeArray(IMPORT_1_LETTER, length, String.class, s1);
            IMPORT_SMILES = (String[])makeArray(IMPORT_SMILES, length, String.class, smiles);
            // A non-numeric attachment token makes Integer.parseInt throw NumberFormatException,
            // which is not caught here and propagates out of this method.
            IMPORT_1ST_ATTACH_POINT = (int[])makeArray(IMPORT_1ST_ATTACH_POINT, length, int.class, a1st);
            IMPORT_2ND_ATTACH_POINT = (int[])makeArray(IMPORT_2ND_ATTACH_POINT, length, int.class, a2nd);

            // only the newly read entries are added to the export lists
            for (int i = IMPORT_3_LETTERS.length - length; i < IMPORT_3_LETTERS.length; i++) {
                // With 22 entries of which 2 are new, i runs over 20 and 21, keeping each export
                // index equal to its import index.
                String s = IMPORT_1_LETTER[i];
                String l = IMPORT_3_LETTERS[i];
                EXPORT_SHORT_NAMES.add(s);
                EXPORT_LONG_NAMES.add(l);
                EXPORT_MOLS.add(IMPORT_SMILES[i]);
            }

        } catch (IOException e) {
            e.printStackTrace();
            ok = false;
        }
        return ok;
    }

    public String[] getImportNamesWithThreeLetters() {
        return IMPORT_3_LETTERS;
    }

    public String[] getImportNamesWithOneLetter() {
        return IMPORT_1_LETTER;
    }

    public String[] getImportSMILES() {
        return IMPORT_SMILES;
    }

    /**
     * Copies into a new Vector on each call; throws NullPointerException if the dictionary failed
     * to load.
     */
    public Vector<String> getSMILESVector() {
        Vector<String> ret = new Vector<String>();
        for (int i = 0; i < IMPORT_SMILES.length; i++) {
            ret.add(IMPORT_SMILES[i]);
        }
        return ret;
    }

    public int[] getImportFirtsAttachPoints() {
        return IMPORT_1ST_ATTACH_POINT;
    }

    public int[] getImportSecondAttachPoints() {
        return IMPORT_2ND_ATTACH_POINT;
    }

    public Vector getExportShortNames() {
        return EXPORT_SHORT_NAMES;
    }

    public Vector getExportLongNames() {
        return EXPORT_LONG_NAMES;
    }

    /**
     * Returns a new array of component type c: when o is null it holds the n elements of s,
     * otherwise o's elements followed by the first n of s. For int.class each element is parsed
     * from a String; other types are stored as they are. o itself is left unchanged.
     */
    protected static Object makeArray(Object o, int n, Class c, Vector s) {

        Object ret;

        if (o == null && n >= 0) {
            ret = Array.newInstance(c, n);
            if (c == Integer.TYPE) {
                for (int i = 0; i < n; i++) {
                    ((int[])ret)[i] = Integer.parseInt((String)s.elementAt(i));
                }
            } else {
                s.copyInto((Object[])ret);
            }
        } else {
            int olength = Array.getLength(o);
            int nlength = n + olength;
            ret = Array.newInstance(c, nlength);
            System.arraycopy(o, 0, ret, 0, olength);
            if (c == Integer.TYPE) {
                for (int i = olength, j = 0; i < nlength; i++, j++) {
                    ((int[])ret)[i] = Integer.parseInt((String)s.elementAt(j));
                }
            } else {
                for (int i = olength, j = 0; i < nlength; i++, j++) {
                    ((Object[])ret)[i] = s.elementAt(j);
                }
            }
        }
        return ret;
    }

    public Vector getExportMols() {
        // Only the first element is checked, since after one call every entry is a Molecule and
        // later calls return the same vector without parsing. An empty vector makes firstElement
        // throw NoSuchElementException.
        if (EXPORT_MOLS.firstElement() instanceof String) {
            SmilesImport smi = new SmilesImport();
            for (int i = 0; i < EXPORT_MOLS.size(); i++) {
                String key = (String) EXPORT_MOLS.elementAt(i);
                Molecule m = new Molecule();
                try {
                    // On a parse error the message is printed and the possibly incomplete molecule
                    // is still stored.
                    smi.readMol(key, m);
                } catch (IOException e) {
                    System.out.println("Could not interpret amin acid SMARTS " + key + "in dictionary");
                    e.printStackTrace();
                }
                // Atoms other than the two attachment points keep their hydrogen count in a match,
                // so a smaller template (Gly) cannot fit inside a substituted residue (Ala).
                for (int k = 0; k < m.getAtomCount(); k++) {
                    // k is 0-based and attachment points are 1-based, so atom k is attachment
                    // point p when k + 1 == p.
                    if (k + 1 != IMPORT_1ST_ATTACH_POINT[i] && k + 1 != IMPORT_2ND_ATTACH_POINT[i]) {
                        m.getAtom(k).setQProp("H", m.getAtom(k).getImplicitHcount());
                    }
                }
                EXPORT_MOLS.set(i, m);
            }
        }
        return EXPORT_MOLS;
    }
    
    /**
     * Returns null for a sequence that has not been stored.
     */
    Molecule getFromCache(String seq){
        return CACHE.get(seq);
    }
    
    void storePeptide(String str, Molecule peptide){
        // A second store under the same key replaces the earlier molecule.
        CACHE.put(str, peptide);
    } 
}
