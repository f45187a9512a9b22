package beldetia.marvin.calculations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolConverter;
import beldetia.formats.MolImporter;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ChargePluginTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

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

    /** The plugin as Mol2Export makes it, past the license check. */
    private static ChargePlugin forMol2(final Molecule m) {
        return new ChargePlugin() {
            {
                mol = m;
            }

            public boolean handlesMultiFragmentMolecules() {
                return true;
            }
        };
    }

    /** The calculation that runs once the license check has passed. */
    @Test
    public void partialChargesOfMethanol() throws Exception {
        ChargePlugin plugin = forMol2(methanol());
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
        // implicit hydrogens: their charges are added to the atom they are on
        plugin = forMol2(MolImporter.importMol("CO"));
        assertEquals(true, plugin.run());
        assertEquals(0.033 + 3 * 0.052, plugin.getTotalCharge(0), 0.003);
        assertEquals(-0.398 + 0.209, plugin.getTotalCharge(1), 0.003);
        // a small negative charge shown with no fraction digits is 0, not -0
        plugin.setParameters(new java.util.Properties() {
            {
                setProperty("precision", "0");
            }
        });
        assertEquals("0", plugin.getResultAsString("total", 1, new Double(-0.19)));
        assertEquals("-1", plugin.getResultAsString("total", 1, new Double(-0.6)));
    }

    /** molconvert mol2: without a license for the charge plugin the charges are left out. */
    @Test
    public void mol2ExportWithoutLicenseWritesNoCharges() throws Exception {
        File out = new File(tmp.getRoot(), "out.mol2");
        PrintStream err = System.err;
        System.setErr(new PrintStream(new java.io.ByteArrayOutputStream()));
        try {
            MolConverter.mainWithoutExit(new String[] {"mol2", "-s", "CO", "-o", out.getPath()});
        } catch (RuntimeException ex) {
            // mainWithoutExit ends by throwing instead of exiting
            assertEquals("molconvert exit:0", ex.getMessage());
        } finally {
            System.setErr(err);
        }
        String mol2 = new String(Files.readAllBytes(out.toPath()), "UTF-8");
        assertTrue(mol2, mol2.contains("NO_CHARGES"));
        assertTrue(mol2, mol2.contains("\tO.3\t1\tnoname\n"));
    }

    /**
     * Molecules the plugin cannot handle: several fragments (unless the caller handles them,
     * as Mol2Export does), an element without parameters (no charges, so Mol2Export writes
     * none), an atom that is no element.
     */
    @Test
    public void moleculesItCannotHandle() throws Exception {
        Molecule twoFragments = MolImporter.importMol("CO.O");
        try {
            new ChargePlugin().checkMolecule(twoFragments);
            fail("a multi-fragment molecule was taken");
        } catch (PluginException expected) {
            assertTrue(expected.getMessage().contains("Multi-fragment"));
        }
        ChargePlugin plugin = forMol2(twoFragments);
        plugin.checkMolecule(twoFragments);
        assertTrue(plugin.run());
        assertEquals(0.0, plugin.getTotalCharge(2), 1e-9);

        plugin = forMol2(MolImporter.importMol("C[Sn](C)(C)C"));
        assertFalse(plugin.run());
        assertTrue(Double.isNaN(plugin.getTotalCharge(0)));

        plugin = forMol2(MolImporter.importMol("C*"));
        try {
            plugin.run();
            fail("a pseudo atom was taken");
        } catch (PluginException expected) {
            assertTrue(expected.getMessage().contains("Unsupported atom"));
        }
    }
}
