/*
 * Edits molecules through the Molecule API and checks formula, SSSR, mass, implicit hydrogens,
 * counts and coordinates. The first test builds hexane atom by atom, closes and reopens a ring,
 * adds and removes an oxygen, and rotates the result. The second test attaches a superatom S-group
 * and a data S-group. It shows that removing atoms shrinks their S-groups and that an S-group left
 * with no atoms is dropped.
 */
package beldetia.struc;

import static org.junit.Assert.assertEquals;

import beldetia.formats.MolImporter;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import org.junit.Test;

public class MoleculeEditTest {

    /** Builds hexane atom by atom, closes and opens the ring, adds and removes a hydroxy group, turns it. */
    @Test
    public void aMoleculeBuiltEditedQueriedAndTransformed() {
        Molecule m = new Molecule();
        MolAtom[] c = new MolAtom[6];
        for (int i = 0; i < 6; ++i) {
            double a = i * Math.PI / 3;
            // Atoms sit 60° apart on a circle of radius 1.54, so neighbours are exactly 1.54 apart
            // and the ring can be closed without moving any atom.
            c[i] = new MolAtom(6, 1.54 * Math.cos(a), 1.54 * Math.sin(a), 0);
            m.add(c[i]);
        }
        for (int i = 0; i < 5; ++i) {
            m.add(new MolBond(c[i], c[i + 1]));
        }
        m.setDim(2);
        // valenceCheck fills in the implicit hydrogens that the formula counts.
        m.valenceCheck();
        assertEquals("C6H14", m.getFormula());
        assertEquals(0, m.getSSSR().length);

        MolBond ring = new MolBond(c[5], c[0]);
        m.add(ring);
        // Closing the ring takes one hydrogen from each end, and the formula follows without a new
        // valenceCheck.
        assertEquals("C6H12", m.getFormula());
        assertEquals(1, m.getSSSR().length);
        assertEquals(6, m.getSSSR()[0].length);

        MolAtom o = new MolAtom(8, 3.0, 0, 0);
        m.add(o);
        m.add(new MolBond(c[0], o));
        m.valenceCheck();
        assertEquals("C6H12O", m.getFormula());
        // C6H12O: 6 × 12.011 + 12 × 1.008 + 15.999 ≈ 100.16.
        assertEquals(100.16, m.getMass(), 0.01);
        // c[0] has two ring bonds plus the bond to oxygen, so it keeps one hydrogen.
        assertEquals(1, c[0].getImplicitHcount());

        m.removeBond(ring);
        assertEquals("C6H14O", m.getFormula());
        assertEquals(0, m.getSSSR().length);
        m.removeAtom(o);
        assertEquals(6, m.getAtomCount());
        assertEquals(5, m.getBondCount());
        assertEquals("C6H14", m.getFormula());
        // The five chain bonds keep all six carbons in a single fragment.
        assertEquals(1, m.getFragCount());

        CTransform3D t = new CTransform3D();
        t.setRotation(0, 0, 1, Math.PI / 2);
        m.transform(t);
        // The quarter turn about z moves c[0] from (1.54, 0) to (0, 1.54), and bond lengths are
        // unchanged.
        assertEquals(0, c[0].getX(), 1e-9);
        assertEquals(1.54, c[0].getY(), 1e-9);
        assertEquals(1.54, m.getBond(0).getLength(), 1e-9);
        assertEquals(2, m.getDim());
    }

    /** A removed atom leaves its S-groups, and an S-group left empty goes with it. */
    @Test
    public void removedAtomsLeaveTheirSgroups() throws Exception {
        Molecule m = MolImporter.importMol("CCOCC(=O)O", "smiles");
        SuperatomSgroup cooh = new SuperatomSgroup(m);
        cooh.add(m.getAtom(4));
        cooh.add(m.getAtom(5));
        cooh.add(m.getAtom(6));
        cooh.setSubscript("COOH");
        m.addSgroup(cooh, true);
        DataSgroup data = new DataSgroup(m);
        data.add(m.getAtom(0));
        data.add(m.getAtom(1));
        data.setFieldName("note");
        data.setData("ethyl");
        m.addSgroup(data, true);

        m.removeAtom(m.getAtom(6));
        // Removing the hydroxy oxygen leaves two atoms in the COOH group, so the group is kept.
        assertEquals(2, cooh.getAtomCount());
        assertEquals(2, m.getSgroupCount());
        m.removeAtom(m.getAtom(0));
        // Each removal shifts the next ethyl carbon to index 0, so these two calls take both atoms
        // of the data group.
        m.removeAtom(m.getAtom(0));
        assertEquals(1, m.getSgroupCount());
        assertEquals(cooh, m.getSgroup(0));
        // What remains is O–C–C=O with its hydrogens, C2H4O2.
        assertEquals("C2H4O2", m.getFormula());
    }
}
