/*
 * Ether variant of SimpleStructure that, on its first build only, uses removeExtraHydroxyGroup
 * with this structure's value to collect substituent hydroxy groups to drop, before the normal
 * SimpleStructure build runs.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.struc.Molecule;

import java.util.ArrayList;

public class Ether extends SimpleStructure {

    public Ether(String str, String n) {
        super(str, n);
    }

    protected Molecule buildMolecule() {
        if (molecule == null) {
            removalHydroxyGroups = new ArrayList<>();
            for (int kk = 0; kk < substituentCount(); kk++) {
                Structure sub = getSubstituent(kk);
                removeExtraHydroxyGroup(sub, getValue(), removalHydroxyGroups);
            }
        }
        return super.buildMolecule();
    }
}
