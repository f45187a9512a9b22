package beldetia.marvin.io.formats.name.nameimport;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * A name to structure dictionary: one entry per line, the name and the SMILES separated by a tab;
 * empty lines and lines starting with '#' are skipped. Names are matched without regard to case.
 * The traditional dictionary ships with the program (trivial and trade names), the user
 * dictionary is read from a file the user can edit.
 */
public class Dictionary implements NameConverter {

    public static final String TRADITIONAL_RESOURCE = "/beldetia/marvin/io/formats/name/nameimport/traditional.dict";

    /**
     * Default place of the user dictionary: naming/user.dict in the ".beldetia" folder of the
     * user's home.
     */
    public static final String USER_PATH = System.getProperty("user.home") + File.separator + ".beldetia"
            + File.separator + "naming" + File.separator + "user.dict";

    private static Dictionary traditionalDict;
    private static Dictionary userDict;

    private String path;
    private final boolean resource;
    private HashMap<String, String> entries = new HashMap<String, String>();

    private Dictionary(String path, boolean resource) {
        this.path = path;
        this.resource = resource;
        reloadDict();
    }

    public static synchronized Dictionary getTraditionalDict() {
        if (traditionalDict == null) {
            traditionalDict = new Dictionary(TRADITIONAL_RESOURCE, true);
        }
        return traditionalDict;
    }

    public static synchronized Dictionary getUserDict() {
        if (userDict == null) {
            userDict = new Dictionary(USER_PATH, false);
        }
        return userDict;
    }

    /**
     * Makes the dictionary at the given path the user dictionary. The converter registered for
     * the user dictionary stays the same object; only its path and entries change.
     */
    public static synchronized Dictionary getUserDict(String path) {
        if (userDict == null) {
            userDict = new Dictionary(path, false);
        } else if (!userDict.path.equals(path)) {
            userDict.path = path;
            userDict.reloadDict();
        }
        return userDict;
    }

    /**
     * Reads the entries again from the file or resource. A missing user dictionary is empty.
     */
    public void reloadDict() {
        HashMap<String, String> map = new HashMap<String, String>();
        InputStream in = null;
        try {
            if (resource) {
                in = Dictionary.class.getResourceAsStream(path);
            } else {
                File f = new File(path);
                if (f.isFile()) {
                    in = new FileInputStream(f);
                }
            }
            if (in != null) {
                BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line;
                while ((line = r.readLine()) != null) {
                    line = line.trim();
                    if (line.length() == 0 || line.startsWith("#")) {
                        continue;
                    }
                    int tab = line.indexOf('\t');
                    if (tab <= 0) {
                        continue;
                    }
                    String name = line.substring(0, tab).trim();
                    String smiles = line.substring(tab + 1).trim();
                    map.put(key(name), smiles);
                }
            }
        } catch (IOException e) {
            throw new NameImportException("Cannot read dictionary " + path + ": " + e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // already read
                }
            }
        }
        entries = map;
    }

    private static String key(String name) {
        return name.trim().toLowerCase();
    }

    /**
     * @return the SMILES of the name, or null if the name is not in the dictionary
     */
    public String find(String name) {
        return entries.get(key(name));
    }

    public int size() {
        return entries.size();
    }

    public Molecule convert(String name) throws NameFormatException {
        String smiles = find(name);
        if (smiles == null) {
            return null;
        }
        try {
            Molecule mol = MolImporter.importMol(smiles, "smiles");
            mol.setName(name);
            return mol;
        } catch (MolFormatException e) {
            throw new NameFormatException(e);
        }
    }

    public boolean setPrefixMode(boolean prefix) {
        return true;
    }
}
