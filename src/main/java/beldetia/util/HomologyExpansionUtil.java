package beldetia.util;

import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

/**
 * Expands the homology groups that are left in a Markush expanded molecule into their group
 * definitions, the way the homology conversion does, and carries a search hit over to the result.
 */
public class HomologyExpansionUtil {

    /**
     * Replaces the homology groups of the expanded molecule with R-atoms and Rgroup definitions
     * and remaps the hit onto it.
     *
     * @param expanded the Markush expanded molecule, changed in place when it is an RgMolecule
     * @param query the query molecule the hit belongs to
     * @param hit query atom index to target atom index array
     * @return the hit with target indices in the expanded molecule
     */
    public static int[] expand(Molecule expanded, Molecule query, int[] hit) {
        HomologyConversionUtil converter = new HomologyConversionUtil(expanded, false, false);
        Molecule converted = converter.getConvertedMol();
        // map[i] is the index in the original molecule of atom i of the converted one.
        int[] map = converter.getMap();
        if (expanded instanceof RgMolecule) {
            converted.clonecopy(expanded);
        }
        int[] newHit = new int[hit.length];
        for (int i = 0; i < hit.length; i++) {
            newHit[i] = -1;
            if (hit[i] < 0) {
                continue;
            }
            for (int j = 0; j < map.length; j++) {
                if (map[j] == hit[i]) {
                    newHit[i] = j;
                    break;
                }
            }
        }
        return newHit;
    }
}
