/*
 * Stores force-field parameter providers in a hash map keyed by a space-separated list of atom
 * types. Each lookup can fall back to a second map of the same kind. Keys built from atom indices
 * or from types are put in a canonical order, so that a bond, angle or torsion read in either
 * direction finds the same entry.
 */
package beldetia.marvin.modelling.forcefield;

import java.util.HashMap;

/**
 * <p> The FFProviderHM is an abstract class of hashmaps for the forcefield
 * providers to contain the hashtables with their own stuff. </p>
 * <p> The hashtable object is a HashMap<String, FFComponentProvider> where the
 * String is a list of atom types.</p>
 */
abstract public class FFProviderHM {

    /**
     * Keys look like "1 5" or "1 2 2 5": atom types separated by single spaces, with no leading or
     * trailing space.
     */
    protected HashMap<String, FFComponentProvider> hm =
            new HashMap<String, FFComponentProvider>();
    protected FFProvider.FFProviderTools ffpt;

    /**
     * Consulted only when this map has no entry for the key, and it may chain further in the same
     * way.
     */
    FFProviderHM extraComponentProviderHM = null;

    /**
     * Creates the HashMap from the DataBase file.
     */
    abstract public void xmlImport(XMLParser db);

    protected FFProviderHM(final FFProvider.FFProviderTools ffpt) {
        this.ffpt = ffpt;
    }

    /**
     * A repeated key is added to the provider already stored, so that stored object must be a
     * MultipleFFComponentProvider.
     */
    public void addParams(final String key, final FFComponentProvider query) {
        if (hm.get(key) == null) {
            hm.put(key, query);
        } else {
            ((MultipleFFComponentProvider)hm.get(key)).addFFComponentProvider(query);
        }
    }

    public FFComponentProvider getParams(final String key) {
        if (hm.get(key) != null) {
            return hm.get(key);
        }
        if (extraComponentProviderHM != null) {
            return extraComponentProviderHM.getParams(key);
        }
        return null;
    }

    /**
     * The key is built from the current molecule's atom types, so the molecule must be typed
     * before any lookup.
     */
    public FFComponentProvider getParams(final int[] atomIndeces) {
        String key = getKeyForIndeces(atomIndeces);
        if (hm.get(key) != null) {
            return hm.get(key);
        }
        if (extraComponentProviderHM != null) {
            return extraComponentProviderHM.getParams(atomIndeces);
        }
        return null;
    }

    void setExtraComponentProviderHM(FFProviderHM extraHM) {
        extraComponentProviderHM = extraHM;
    }


    /**
     * Sorts a pair of types ascending, for example "5 1" becomes "1 5". A triple puts the smaller
     * end type first and also swaps the caller's end atom indices. A quad is reversed whenever its
     * second type exceeds its third.
     */
    protected String getKeyForIndeces(int[] atominds) {
        int[] types = new int[atominds.length];
        for (int i = 0; i < atominds.length; i++) {
            types[i] = ffpt.getAtomType(atominds[i]);
        }
        String key = "";
        switch (types.length) {
            case 2:
                if (types[0] > types[1]) {
                    int k = types[0];
                    types[0] = types[1];
                    types[1] = k;
                }
                break;
            case 3:
                if (types[0] > types[2]) {
                    int k = types[0];
                    types[0] = types[2];
                    types[2] = k;
                    k = atominds[0];
                    atominds[0] = atominds[2];
                    atominds[2] = k;
                }
                break;
            case 4:
                if (types[1] > types[2]) {
                    int i = types[0];
                    types[0] = types[3];
                    types[3] = i;
                    i = types[1];
                    types[1] = types[2];

                    types[2] = i;
                }
            default:
                break;
        }
        for (int i = 0; i < types.length; i++) {
            key = key + " " + types[i];
        }
        return key.trim();
    }


    /**
     * Works on a copy, so the caller's array stays unchanged. Unlike the index version, it also
     * breaks ties between quads.
     */
    protected String getKeyForTypes(int[] types) {
        types = types.clone();
        String key = "";
        switch (types.length) {
            case 2:
                if (types[0] > types[1]) {
                    int k = types[0];
                    types[0] = types[1];
                    types[1] = k;
                }
                break;
            case 3:
                if (types[0] > types[2]) {
                    int k = types[0];
                    types[0] = types[2];
                    types[2] = k;
                }
                break;
            case 4:
                if (types[1] > types[2]) {
                    int i = types[0];
                    types[0] = types[3];
                    types[3] = i;
                    i = types[1];
                    types[1] = types[2];

                    types[2] = i;
                }
                // When the two central types are equal, the outer types decide the direction; for
                // example, {5, 2, 2, 1} becomes {1, 2, 2, 5}.
                if (types[1] == types[2]) {
                    if (types[0] > types[3]) {
                        int k = types[0];
                        types[0] = types[3];
                        types[3] = k;
                    }
                }
            default:
                break;
        }
        for (int i = 0; i < types.length; i++) {
            key = key + " " + types[i];
        }
        return key.trim();
    }
}
