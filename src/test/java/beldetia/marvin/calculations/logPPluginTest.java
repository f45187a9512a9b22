package beldetia.marvin.calculations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import beldetia.marvin.plugin.PluginException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.Test;

public class logPPluginTest {

    /** Phenol: O with one H, then the aromatic ring. */
    private static Molecule phenol() {
        Molecule mol = new Molecule();
        MolAtom o = new MolAtom(8);
        o.setImplicitHcount(1);
        mol.add(o);
        MolAtom[] c = new MolAtom[6];
        for (int i = 0; i < 6; i++) {
            c[i] = new MolAtom(6);
            c[i].setImplicitHcount(i == 0 ? 0 : 1);
            mol.add(c[i]);
        }
        mol.add(new MolBond(o, c[0], 1));
        for (int i = 0; i < 6; i++) {
            mol.add(new MolBond(c[i], c[(i + 1) % 6], MolBond.AROMATIC));
        }
        return mol;
    }

    @Test
    public void refusesWithoutLicense() {
        try {
            new logPPlugin().setMolecule(phenol());
            fail("the logP plugin ran without a license");
        } catch (PluginException expected) {
            // no license installed
        }
    }

    /** The calculation that runs once the license check has passed. */
    @Test
    public void xlogpOfPhenol() throws Exception {
        logPPlugin plugin = new logPPlugin() {
            {
                mol = phenol();
            }
        };
        assertEquals(true, plugin.run());
        assertEquals(1.62, ((Double) plugin.getResult("logP", 0)).doubleValue(), 0.01);
    }
}
