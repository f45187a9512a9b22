/*
 * Runs the resonance calculation on an acetate anion built atom by atom and expects two
 * structures. Each keeps a total charge of -1 over the two oxygens. Atom 2's charge summed over
 * both structures is -1, as when the negative charge sits on a different oxygen in each.
 */
package beldetia.marvin.calculations;

import static org.junit.Assert.assertEquals;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.Test;

public class ResonancePluginTest {

    /** Acetate: CH3, C, =O, O-. */
    private static Molecule acetate() {
        Molecule mol = new Molecule();
        int[] z = {6, 6, 8, 8};
        int[] h = {3, 0, 0, 0};
        MolAtom[] a = new MolAtom[z.length];
        for (int i = 0; i < z.length; i++) {
            a[i] = new MolAtom(z[i]);
            a[i].setImplicitHcount(h[i]);
            mol.add(a[i]);
        }
        a[3].setCharge(-1);
        mol.add(new MolBond(a[0], a[1], 1));
        mol.add(new MolBond(a[1], a[2], 2));
        mol.add(new MolBond(a[1], a[3], 1));
        return mol;
    }

    /** The calculation that runs once the license check has passed. */
    @Test
    public void twoStructuresOfAcetate() throws Exception {
        ResonancePlugin plugin = new ResonancePlugin() {
            {
                // The instance initializer assigns the inherited mol field directly, so run()
                // works on this molecule without any other setup call.
                mol = acetate();
            }
        };
        assertEquals(true, plugin.run());
        assertEquals(Integer.valueOf(2), plugin.getResult("count", 0));
        for (int k = 0; k < 2; k++) {
            Molecule m = plugin.getStructure(k);
            assertEquals(-1, m.getAtom(2).getCharge() + m.getAtom(3).getCharge());
        }
        assertEquals(-1, plugin.getStructure(0).getAtom(2).getCharge()
            + plugin.getStructure(1).getAtom(2).getCharge());
    }
}
