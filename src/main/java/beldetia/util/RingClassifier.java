package beldetia.util;

import beldetia.struc.MoleculeGraph;

/**
 * Interface for a basic ring perception.
 */
public interface RingClassifier {

    /**
     * Must be called before the isRing queries; indexes in those queries refer to the graph passed
     * here.
     */
    void classify(MoleculeGraph mol);

    /**
     * Returns whether the query atom is in a ring of the classified molecular graph.
     */
    boolean isRingAtom(int atomIndex);

    /**
     * Returns true if the query bond is in a ring of the classified molecular graph.
     */
    boolean isRingBond(int atomIndex1, int atomIndex2);
}
