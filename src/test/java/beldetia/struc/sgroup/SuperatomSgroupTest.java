/*
 * Groups the methoxy oxygen and carbon of methyl acetate into a superatom S-group and runs the
 * contraction and expansion twice in a row. Each contraction must replace the two atoms with one
 * superatom bonded to the carbonyl carbon while the formula stays unchanged. Each expansion must
 * bring back the same atom objects at the same indices, with their bonds. Repeating the round trip
 * shows that it can be done more than once.
 */
package beldetia.struc.sgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import org.junit.Test;

public class SuperatomSgroupTest {

    /** Methyl acetate with its methoxy group as the superatom "OMe". */
    @Test
    public void contractAndExpandKeepTheStructure() throws Exception {
        Molecule m = MolImporter.importMol("CC(=O)OC", "smiles");
        // Gives the atoms 2D coordinates before the S-group is defined.
        m.clean(2, null);
        MolAtom carbonyl = m.getAtom(1);
        MolAtom o = m.getAtom(3);
        MolAtom me = m.getAtom(4);
        SuperatomSgroup sg = new SuperatomSgroup(m);
        sg.add(o);
        sg.add(me);
        sg.setSubscript("OMe");
        m.addSgroup(sg, true);

        for (int round = 0; round < 2; ++round) {
            assertTrue(sg.contract(0));
            assertFalse(sg.isExpanded());
            assertEquals(4, m.getAtomCount());
            assertEquals(3, m.getBondCount());
            MolAtom sa = sg.getSuperAtom();
            // The superatom takes index 3, the place of the first grouped atom.
            assertSame(sa, m.getAtom(3));
            assertEquals("OMe", sa.getSymbol());
            assertNotNull(carbonyl.getBondTo(sa));
            // The formula still counts the hidden atoms, so it stays C3H6O2.
            assertEquals("C3H6O2", m.getFormula());

            assertTrue(sg.expand(0));
            assertEquals(5, m.getAtomCount());
            assertEquals(4, m.getBondCount());
            assertSame(o, m.getAtom(3));
            assertSame(me, m.getAtom(4));
            assertNotNull(carbonyl.getBondTo(o));
            assertNotNull(o.getBondTo(me));
            assertEquals(2, o.getBondCount());
            // The exported SMILES again spells out the methoxy group, in the exporter's own atom
            // order.
            assertEquals("COC(C)=O", m.toFormat("smiles").trim());
        }
    }
}
