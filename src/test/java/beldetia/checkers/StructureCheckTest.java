package beldetia.checkers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.CheckerRunner;
import beldetia.checkers.runner.CheckerRunnerImpl;
import beldetia.checkers.runner.configuration.reader.ConfigurationReader;
import beldetia.checkers.runner.configuration.reader.XMLBasedConfigurationReader;
import beldetia.fixers.StructureFixer;
import beldetia.license.LicenseException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;

import org.junit.Test;

public class StructureCheckTest {

    private static final String CONFIGURATION = "<checkers>"
            + "<ExplicitHydrogenChecker lonely=\"false\" charged=\"false\" mapped=\"false\""
            + " isotopic=\"false\" radical=\"false\" wedged=\"false\"/>"
            + "<ValenceErrorChecker/>"
            + "<OverlappingAtomsChecker/>"
            + "</checkers>";

    /**
     * A 2D molecule with three known problems: an explicit hydrogen on a methyl carbon, a neutral
     * nitrogen with four bonds (valence error) and an atom lying on another one.
     */
    private static Molecule problemMolecule() {
        Molecule mol = new Molecule();
        MolAtom n = new MolAtom(7, 0, 0, 0);
        mol.add(n);
        double[][] xy = {{1.54, 0}, {-1.54, 0}, {0, 1.54}, {0, -1.54}};
        MolAtom[] c = new MolAtom[4];
        for (int i = 0; i < 4; i++) {
            c[i] = new MolAtom(6, xy[i][0], xy[i][1], 0);
            mol.add(c[i]);
            mol.add(new MolBond(n, c[i], 1));
        }
        MolAtom h = new MolAtom(1, 2.31, 1.33, 0);
        mol.add(h);
        mol.add(new MolBond(c[0], h, 1));
        // an ethyl carbon drawn onto the first methyl carbon
        MolAtom c5 = new MolAtom(6, -2.31, 1.33, 0);
        mol.add(c5);
        mol.add(new MolBond(c[1], c5, 1));
        MolAtom c6 = new MolAtom(6, 1.60, 0.05, 0);
        mol.add(c6);
        mol.add(new MolBond(c5, c6, 1));
        mol.setDim(2);
        mol.valenceCheck();
        return mol;
    }

    @Test
    public void refusesWithoutLicense() {
        try {
            new ExplicitHydrogenChecker().check(problemMolecule());
            fail("the structure checker ran without a license");
        } catch (LicenseException expected) {
            // no license installed
        }
    }

    /**
     * The run of the checker runner once the license check of each checker has passed: the
     * checkers of the configuration report the three problems, and fixing removes them.
     */
    @Test
    public void checkReportsProblemsAndFixRemovesThem() {
        final XMLBasedConfigurationReader xmlReader = new XMLBasedConfigurationReader(
                new ByteArrayInputStream(CONFIGURATION.getBytes()));
        ConfigurationReader reader = new ConfigurationReader() {
            @Override
            public List<StructureChecker> getCheckerList() {
                List<StructureChecker> list = new ArrayList<StructureChecker>();
                for (StructureChecker checker : xmlReader.getCheckerList()) {
                    list.add(new Licensed((AbstractStructureChecker) checker));
                }
                return list;
            }

            @Override
            public Map<StructureCheckerErrorType, StructureFixer> getErrorTypeDefaultFixerMap() {
                return xmlReader.getErrorTypeDefaultFixerMap();
            }
        };
        assertEquals(3, xmlReader.getCheckerList().size());

        Molecule mol = problemMolecule();
        CheckerRunner runner = new CheckerRunnerImpl(reader);
        runner.setMolecule(mol);
        List<StructureCheckerResult> results = runner.checkAndWait();

        Set<StructureCheckerErrorType> found = new HashSet<StructureCheckerErrorType>();
        for (StructureCheckerResult result : results) {
            found.add(result.getErrorType());
            assertTrue(result.getMolecule() == mol);
            assertTrue(!runner.getFixers(result).isEmpty());
        }
        assertEquals(3, results.size());
        assertTrue(found.contains(StructureCheckerErrorType.EXPLICIT_H));
        assertTrue(found.contains(StructureCheckerErrorType.VALENCE));
        assertTrue(found.contains(StructureCheckerErrorType.OVERLAPPING_ATOMS));
        for (StructureCheckerResult result : results) {
            if (result.getErrorType() == StructureCheckerErrorType.VALENCE) {
                assertEquals(1, result.getAtoms().size());
                assertEquals(7, result.getAtoms().get(0).getAtno());
            }
            if (result.getErrorType() == StructureCheckerErrorType.EXPLICIT_H) {
                assertEquals("1 explicit hydrogen found", result.getDescription());
            }
        }

        assertTrue(runner.fix());
        runner.setMolecule(mol);
        assertEquals(0, runner.checkAndWait().size());
        assertEquals(1, mol.getAtom(0).getCharge());
        for (int i = 0; i < mol.getAtomCount(); i++) {
            assertTrue(mol.getAtom(i).getAtno() != 1);
        }
    }

    /** Runs a checker past its license check, on the checker's own logic. */
    private static class Licensed implements StructureChecker {
        private final AbstractStructureChecker checker;

        Licensed(AbstractStructureChecker checker) {
            this.checker = checker;
        }

        public StructureCheckerResult check(Molecule molecule) {
            return checker.check1(molecule);
        }

        public String getName() { return checker.getName(); }
        public void setName(String name) { checker.setName(name); }
        public String getLocalMenuName() { return checker.getLocalMenuName(); }
        public void setLocalMenuName(String n) { checker.setLocalMenuName(n); }
        public String getHelpText() { return checker.getHelpText(); }
        public void setHelpText(String t) { checker.setHelpText(t); }
        public void setNoErrorMessage(String m) { checker.setNoErrorMessage(m); }
        public void setOneErrorMessage(String m) { checker.setOneErrorMessage(m); }
        public void setMoreErrorMessage(String m) { checker.setMoreErrorMessage(m); }
        public Icon getIcon() { return checker.getIcon(); }
        public void setIcon(Icon icon) { checker.setIcon(icon); }
        public StructureCheckerErrorType getErrorType() { return checker.getErrorType(); }
        public String getEditorClassName() { return checker.getEditorClassName(); }
        public void setDescription(String d) { checker.setDescription(d); }
        public String getDescription() { return checker.getDescription(); }
        public StructureChecker cloneItem() { return new Licensed((AbstractStructureChecker) checker.cloneItem()); }
    }
}
