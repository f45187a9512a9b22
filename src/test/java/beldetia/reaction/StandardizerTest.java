/*
 * Builds Standardizer objects from a configuration string, either actions separated by two dots or
 * an XML document, then standardizes molecules or queries the resulting task list. Results are
 * compared with expected SMILES that are exported the same way. Licensed removal and
 * transformation tasks are reached through their private methods by reflection, so their output is
 * checked whether or not a licence is present. When no licence is present, the test first asserts
 * that standardize() throws LicenseException.
 */
package beldetia.reaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.struc.Molecule;
import java.lang.reflect.Method;
import org.junit.Test;

/**
 * The standardizer job: the configured actions are applied to a molecule. Removal of
 * counter ions is licensed, so it is run as standardize() runs it once the licence check
 * has passed.
 */
public class StandardizerTest {

    /**
     * Imports the expected SMILES and exports it in the same smiles:u format as the result, so
     * both sides of each comparison are written by the same exporter rather than compared as
     * typed.
     */
    private static String usmiles(String smiles) throws Exception {
        return MolImporter.importMol(smiles).toFormat("smiles:u");
    }

    @Test
    public void freeActionsRunThroughStandardize() throws Exception {
        Standardizer standardizer = new Standardizer("aromatize..removeexplicith");
        Molecule mol = MolImporter.importMol("[H]OC(=O)C1=CC=CC=C1");
        standardizer.standardize(mol);
        // The explicit hydrogen on the hydroxyl is removed and the Kekulé ring is aromatized,
        // giving benzoic acid in aromatic form.
        assertEquals(usmiles("OC(=O)c1ccccc1"), mol.toFormat("smiles:u"));
        // One applied task ID for each of the two actions in the configuration string.
        assertEquals(2, standardizer.getAppliedTaskIDs().length);
    }

    @Test
    public void saltKeepsLargestFragment() throws Exception {
        Standardizer standardizer = new Standardizer("keepone");
        Molecule salt = MolImporter.importMol("[Na+].[O-]C(=O)c1ccccc1");
        // With a licence this block is skipped, and salt reaches the removal call unchanged.
        if (!standardizer.isLicensed()) {
            try {
                standardizer.standardize(salt);
                fail("a licensed task ran without a licence");
            } catch (LicenseException e) {
                // the licence check stays in force
            }
        }
        // the removal task as standardize() runs it: method 2 keeps the largest, measure 1 counts atoms
        Method removal = Standardizer.class.getDeclaredMethod("performRemoval", Molecule.class, int.class, int.class);
        removal.setAccessible(true);
        // Of the sodium ion and the benzoate, the benzoate has more atoms, so only it is left.
        removal.invoke(standardizer, salt, 2, 1);
        assertEquals(usmiles("[O-]C(=O)c1ccccc1"), salt.toFormat("smiles:u"));
        Molecule hcl = MolImporter.importMol("Cl.CCN");
        // method 1 removes the smallest fragment
        removal.invoke(standardizer, hcl, 1, 1);
        // HCl has one heavy atom and ethylamine three, so removing the smallest fragment leaves
        // CCN.
        assertEquals(usmiles("CCN"), hcl.toFormat("smiles:u"));
    }

    @Test
    public void aromatizationTasksAreFoundByAction() throws Exception {
        Standardizer standardizer = new Standardizer("dearomatize..aromatize:b..addexplicith");
        // Tasks are indexed from 0 in configuration order, so aromatize:b is the second task at
        // index 1; aromatize:g is not configured and gives -1.
        assertEquals(1, StandardizerUtil.getLastIndexOfTask(standardizer, "aromatize:b"));
        assertEquals(-1, StandardizerUtil.getLastIndexOfTask(standardizer, "aromatize:g"));
        // hydrogenize finds the addexplicith task at index 2, so the lookup goes by action and not
        // by the text of the ID.
        assertEquals(2, StandardizerUtil.getLastIndexOfTask(standardizer, "hydrogenize"));
    }

    @Test
    public void tasksOfAnotherConfigurationAreMadeInactiveByID() throws Exception {
        Standardizer standardizer = new Standardizer("aromatize..addexplicith");
        // The task with ID addexplicith is skipped, so only aromatization runs and benzene comes
        // out without explicit hydrogens.
        standardizer.setInactiveTasks("addexplicith");
        Molecule mol = MolImporter.importMol("C1=CC=CC=C1");
        standardizer.standardize(mol);
        assertEquals(usmiles("c1ccccc1"), mol.toFormat("smiles:u"));
    }

    @Test
    public void xmlConfigurationWithATransformation() throws Exception {
        // &gt;&gt; is the XML escape of the >> that separates reactant and product in the SMARTS
        // reaction; the atom maps keep the carbon while chlorine is replaced by bromine.
        String xml = "<Standardizer><Actions>"
                + "<Aromatize ID=\"arom\" Type=\"basic\"/>"
                + "<Transformation ID=\"bromo\" Structure=\"[#6:1][Cl:2]&gt;&gt;[#6:1][Br:3]\" Type=\"smarts\"/>"
                + "</Actions></Standardizer>";
        Standardizer standardizer = new Standardizer(xml);
        StandardizerData[] tasks = standardizer.getTaskList();
        assertEquals(2, tasks.length);
        // The Type attribute basic of Aromatize becomes the task's data value Molecule.AROM_BASIC.
        assertEquals(Molecule.AROM_BASIC, tasks[0].data);
        assertEquals(0, tasks[1].type);
        // the transformation task as standardize() runs it once the licence check has passed
        Molecule mol = MolImporter.importMol("ClCC(Cl)c1ccccc1");
        Method reaction = Standardizer.class.getDeclaredMethod("performReaction", Molecule.class, ReactionPerformer.class);
        reaction.setAccessible(true);
        // Both carbon-bound chlorines are replaced, so the reaction is applied at every match and
        // not only the first.
        reaction.invoke(standardizer, mol, tasks[1].performer);
        assertEquals(usmiles("BrCC(Br)c1ccccc1"), mol.toFormat("smiles:u"));
    }
}
