package beldetia.marvin.io.formats.name.nameexport;

import beldetia.marvin.io.formats.name.nameimport.Dictionary;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * Traditional (common) names of whole molecules, looked up by the dictionary SMILES of the
 * molecule. The names are those of the traditional name dictionary of the name import, read the
 * other way round; the first name of a structure is the one given.
 */
public final class TraditionalDictionary {

    private static HashMap<String, String> names;

    private TraditionalDictionary() {
    }

    /**
     * @param dictionarySmiles the SMILES made by Util.getDictionarySmiles
     * @return the traditional name, or null if none is known
     */
    public static String getTraditionalName(String dictionarySmiles) {
        return getNames().get(dictionarySmiles);
    }

    private static synchronized HashMap<String, String> getNames() {
        if (names != null) {
            return names;
        }
        HashMap<String, String> map = new HashMap<String, String>();
        InputStream in = TraditionalDictionary.class.getResourceAsStream(Dictionary.TRADITIONAL_RESOURCE);
        if (in != null) {
            try {
                BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line;
                while ((line = r.readLine()) != null) {
                    line = line.trim();
                    int tab = line.indexOf('\t');
                    if (line.startsWith("#") || tab <= 0) {
                        continue;
                    }
                    String name = line.substring(0, tab).trim();
                    Molecule m = Util.moleculeFromSmiles(line.substring(tab + 1).trim());
                    if (m == null) {
                        continue;
                    }
                    String key = Util.getDictionarySmiles(m);
                    if (!map.containsKey(key)) {
                        map.put(key, name);
                    }
                }
            } catch (IOException e) {
                throw new IUPACNamer.Failure(e);
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    // already read
                }
            }
        }
        names = map;
        return names;
    }
}
