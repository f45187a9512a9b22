package beldetia.sss.screen;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

/**
 * Restricts the paths the fingerprint of a molecule is built from, e.g. to paths that stand for
 * one real structure of a supergraph, and tells how aromatic bonds of such paths are read.
 */
public interface PathFilter {

    /**
     * @param node the atom to add to the path
     * @param path the atoms of the path so far
     * @param length the number of atoms used in path
     * @return whether node may extend the path
     */
    boolean isCompatible(MolAtom node, MolAtom[] path, int length);

    /**
     * @return whether the aromaticity of the bond depends on the path it is read in
     */
    boolean isAmbiguousAromaticBond(MolBond bond);

    /**
     * @return the bond type of b23 (a3 following a1, a2 on the path) as read on this path
     */
    int getLogicalAromaticity(MolAtom a1, MolAtom a2, MolAtom a3, MolBond b12, MolBond b23);
}
