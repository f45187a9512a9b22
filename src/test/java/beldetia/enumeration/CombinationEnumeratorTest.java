/*
 * Tests how CombinationEnumerator expands Markush features into plain structures: link nodes, atom
 * lists, bond lists and R-groups, plus the enumeration code. The feature mask passed to the
 * constructor selects what is expanded; these tests use 1 for link nodes, 16 for atom lists, 32
 * for bond lists and 8 for R-groups. The enumerate helper sets the molecule and then takes
 * structures while hasMoreElements0 is true, so the order of the products is the enumerator's
 * order. The tests check counts, atoms and bonds of each product, and that the Markush input is
 * left unchanged.
 */
package beldetia.enumeration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/**
 * The Markush enumeration as it runs once the licence check has passed
 * ({@link CombinationEnumerator#nextStructure(boolean)}).
 */
public class CombinationEnumeratorTest {

    /**
     * After the last structure, nextStructure must return null rather than throw or repeat.
     */
    private static ArrayList<Molecule> enumerate(Molecule markush, int features) {
        CombinationEnumerator e = new CombinationEnumerator(features);
        e.setMol(markush);
        ArrayList<Molecule> result = new ArrayList<Molecule>();
        while (e.hasMoreElements0()) {
            result.add(e.nextStructure(false));
        }
        assertNull(e.nextStructure(false));
        return result;
    }

    /** O-C-[N]-C with the N atom repeated 1 to 3 times. */
    private static Molecule linkNode() {
        Molecule mol = new Molecule();
        MolAtom o = new MolAtom(8);
        MolAtom c1 = new MolAtom(6);
        MolAtom n = new MolAtom(7);
        MolAtom c2 = new MolAtom(6);
        mol.add(o);
        mol.add(c1);
        mol.add(n);
        mol.add(c2);
        mol.add(new MolBond(o, c1));
        mol.add(new MolBond(c1, n));
        mol.add(new MolBond(n, c2));
        // The nitrogen repeats 1 to 3 times, so three products are expected.
        n.setMinRepetitions(1);
        n.setMaxRepetitions(3);
        n.setLinkNodeOuterAtom(0, 0);
        n.setLinkNodeOuterAtom(1, 1);
        return mol;
    }

    @Test
    public void linkNodeGivesEachRepetition() {
        Molecule mol = linkNode();
        // hasFeatures reports that the molecule has something to expand under mask 1.
        assertTrue(CombinationEnumerator.hasFeatures(mol, 1));
        ArrayList<Molecule> products = enumerate(mol, 1);
        assertEquals(3, products.size());
        // Products come in ascending repetition count; for k = 2 the N appears three times, giving
        // 6 atoms and 5 bonds, and no atom stays a link node.
        for (int k = 0; k < 3; k++) {
            Molecule p = products.get(k);
            assertEquals(4 + k, p.getAtomCount());
            assertEquals(3 + k, p.getBondCount());
            int nitrogens = 0;
            for (int i = 0; i < p.getAtomCount(); i++) {
                assertFalse(p.getAtom(i).isLinkNode());
                if (p.getAtom(i).getAtno() == 7) {
                    nitrogens++;
                }
            }
            assertEquals(k + 1, nitrogens);
        }
        // the Markush structure itself is unchanged
        assertEquals(4, mol.getAtomCount());
        assertTrue(mol.getAtom(2).isLinkNode());
    }

    @Test
    public void atomListAndBondListCombine() {
        Molecule mol = new Molecule();
        MolAtom c = new MolAtom(6);
        MolAtom list = new MolAtom(128);
        // The list atom stands for N, O or S.
        list.setList(new int[] {7, 8, 16});
        mol.add(c);
        mol.add(list);
        mol.add(new MolBond(c, list, 5)); // single or double
        // Atom list and bond list together give 3 × 2 = 6 products; the atom varies slowest and
        // the bond order fastest, as the expected table shows.
        ArrayList<Molecule> products = enumerate(mol, 16 | 32);
        assertEquals(6, products.size());
        int[][] seen = new int[products.size()][];
        for (int i = 0; i < products.size(); i++) {
            Molecule p = products.get(i);
            seen[i] = new int[] {p.getAtom(1).getAtno(), p.getBond(0).getType()};
        }
        int[][] expected = {{7, 1}, {7, 2}, {8, 1}, {8, 2}, {16, 1}, {16, 2}};
        assertTrue(Arrays.deepEquals(expected, seen));
        // without the bond list bit only the atom list is enumerated
        assertEquals(3, enumerate(mol, 16).size());
    }

    @Test
    public void rgroupMembersAreInserted() {
        RgMolecule mol = new RgMolecule();
        MolAtom c = new MolAtom(6);
        MolAtom r = new MolAtom(134);
        // The R atom refers to R-group 1, which gets three one-atom members.
        r.setRgroup(1);
        mol.add(c);
        mol.add(r);
        mol.add(new MolBond(c, r));
        int[] elements = {8, 7, 17};
        for (int i = 0; i < elements.length; i++) {
            Molecule member = new Molecule();
            MolAtom a = new MolAtom(elements[i]);
            member.add(a);
            // Each member atom gets attachment point 1, so it can bond to the carbon in place of
            // the R atom.
            a.addRgroupAttachmentPoint(1, 1);
            mol.addRgroup(1, member);
        }
        // Mask 8 expands R-groups only; the products follow the order in which the members were
        // added.
        ArrayList<Molecule> products = enumerate(mol, 8);
        assertEquals(3, products.size());
        for (int i = 0; i < products.size(); i++) {
            Molecule p = products.get(i);
            assertFalse(p instanceof RgMolecule);
            assertEquals(2, p.getAtomCount());
            assertEquals(1, p.getBondCount());
            // The atom bonded to the carbon is the member element, so the R atom was replaced and
            // not kept beside it.
            assertEquals(elements[i], p.getBond(0).getOtherAtom(p.getAtom(0)).getAtno());
        }
    }

    @Test
    public void enumerationCodeNamesTheChoices() {
        // With enumeration codes on and structure ID M1, each product carries the code as a
        // property.
        CombinationEnumerator e = new CombinationEnumerator(1);
        e.setEnumCodeNeeded(true);
        e.setStructureID("M1");
        e.setMol(linkNode());
        // The first product, one nitrogen, is skipped; the second, with the nitrogen twice, must
        // have code M1:2.
        e.nextStructure(false);
        assertEquals("M1:2", e.nextStructure(false).getProperty(CombinationEnumerator.ENUMERATION_CODE));
    }
}
