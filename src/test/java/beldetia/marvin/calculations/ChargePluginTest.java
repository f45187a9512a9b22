package beldetia.marvin.calculations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import beldetia.marvin.plugin.PluginException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.Test;

public class ChargePluginTest {

    /** Methanol with explicit hydrogens: C, O, three H on C, one H on O. */
    private static Molecule methanol() {
        Molecule mol = new Molecule();
        MolAtom c = new MolAtom(6);
        MolAtom o = new MolAtom(8);
        mol.add(c);
        mol.add(o);
        mol.add(new MolBond(c, o, 1));
        for (int i = 0; i < 3; i++) {
            MolAtom h = new MolAtom(1);
            mol.add(h);
            mol.add(new MolBond(c, h, 1));
        }
        MolAtom h = new MolAtom(1);
        mol.add(h);
        mol.add(new MolBond(o, h, 1));
        return mol;
    }

    @Test
    public void refusesWithoutLicense() {
        try {
            new ChargePlugin().setMolecule(methanol());
            fail("the charge plugin ran without a license");
        } catch (PluginException expected) {
            // no license installed
        }
    }

    /** The calculation that runs once the license check has passed. */
    @Test
    public void partialChargesOfMethanol() throws Exception {
        ChargePlugin plugin = new ChargePlugin() {
            {
                mol = methanol();
            }
        };
        assertEquals(true, plugin.run());
        assertEquals(0.033, plugin.getTotalCharge(0), 0.002);
        assertEquals(-0.398, plugin.getTotalCharge(1), 0.002);
        assertEquals(0.052, plugin.getTotalCharge(2), 0.002);
        assertEquals(0.209, plugin.getTotalCharge(5), 0.002);
        double sum = 0;
        for (int i = 0; i < 6; i++) {
            sum += plugin.getTotalCharge(i);
        }
        assertEquals(0.0, sum, 1e-9);
    }
}
