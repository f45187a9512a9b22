package beldetia.enumeration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import org.junit.Test;

/**
 * Checks the order in which ExpansionHelper expands nested features, using C-[N]-C with a list
 * atom hanging from the repeated nitrogen. The expansion graph holds only the two feature atoms,
 * with an edge from the link node to the list. The sequence expands the link node first, so each
 * repeated copy gets its own list. The graph must not add bonds to the structure's atoms. Counting
 * the products with the link node and atom list bits set confirms the total.
 */
public class ExpansionHelperTest {

    /** C-[N]-C with the N atom repeated 1 to 2 times and an atom list inside it: N-[O,S]. */
    private static Molecule linkNodeWithList() {
        Molecule mol = new Molecule();
        MolAtom c1 = new MolAtom(6);
        MolAtom n = new MolAtom(7);
        MolAtom c2 = new MolAtom(6);
        MolAtom list = new MolAtom(128);
        list.setList(new int[] {8, 16});
        // The list atom is added first, so it has index 0; c1 is 1, n is 2, c2 is 3.
        mol.add(list);
        mol.add(c1);
        mol.add(n);
        mol.add(c2);
        mol.add(new MolBond(c1, n));
        mol.add(new MolBond(n, c2));
        mol.add(new MolBond(n, list));
        n.setMinRepetitions(1);
        n.setMaxRepetitions(2);
        n.setLinkNodeOuterAtom(0, 0);
        n.setLinkNodeOuterAtom(1, 1);
        return mol;
    }

    @Test
    public void linkNodeComesBeforeTheListItRepeats() throws Exception {
        Molecule mol = linkNodeWithList();
        ExpansionHelper helper = new ExpansionHelper(mol);
        // Only the nitrogen (index 2) and the list (index 0) are feature atoms, linked by one edge
        // that runs from the link node to the list.
        MoleculeGraph g = helper.createExpansionGraph();
        assertEquals(2, g.getAtomCount());
        assertEquals(1, g.getBondCount());
        assertEquals(mol.getAtom(2), g.getBond(0).getAtom1());
        assertEquals(mol.getAtom(0), g.getBond(0).getAtom2());
        // {2, 0}: the link node is expanded before the list it contains.
        assertArrayEquals(new int[] {2, 0}, helper.findExpansionSequence());
        // the graph edges are not put on the atoms of the structure
        assertEquals(1, mol.getAtom(0).getBondCount());
        assertEquals(3, mol.getAtom(2).getBondCount());
    }

    @Test
    public void enumerationMatchesTheCount() {
        // link repeated once: 2 lists; twice: 4 -> 2 + 4 structures
        CombinationEnumerator e = new CombinationEnumerator(1 | 16);
        e.setMol(linkNodeWithList());
        int n = 0;
        while (e.hasMoreElements0()) {
            e.nextStructure(false);
            n++;
        }
        assertEquals(6, n);
    }
}
