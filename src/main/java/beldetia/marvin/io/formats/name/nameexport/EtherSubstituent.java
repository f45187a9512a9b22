package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Ether substituent, e.g. n-propoxy.
 */
class EtherSubstituent extends Ether {
    /**
     * @param atom
     *            the atom to which this ether is attached
     * @param root
     *            the ether atom
     * @param substituent
     *            the attached alkyl, aryl group.
     */
    EtherSubstituent(MolAtom atom, MolAtom root, Part substituent) {
        super(atom, root);
        // setSubstituent also makes this ether the substituent's parent.
        setSubstituent(substituent);
    }

    /**
     * @param atom
     *            the atom to which this ether is attached
     * @param root
     *            the ether atom
     * @param root2
     *            the other ether atom in peroxide
     * @param substituent
     *            the attached alkyl, aryl, acyl group.
     */
    EtherSubstituent(MolAtom atom, MolAtom root, MolAtom root2,
            Part substituent) {
        super(atom, root, root2);
        setSubstituent(substituent);
    }

    /**
     * marks for removal the substituents that belong to the ether's substituent
     */
    @Override
    void removeSubstituents(ArrayList substituents) {
        // Entries are only flagged, not removed. Every entry whose part is this ether's
        // substituent is flagged.
        for (Iterator it = substituents.iterator(); it.hasNext();) {
            Substituent substituent = (Substituent) it.next();
            if (substituent.part == getSubstituent()) {
                substituent.toRemove = true;
            }
        }
    }
}
