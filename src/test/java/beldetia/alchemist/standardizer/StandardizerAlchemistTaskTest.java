/*
 * Drives StandardizerAlchemistTask without the wizard. It puts into an AlchemistState the
 * properties the pages would set: the input file list, a configuration text with one Aromatize
 * command, the output path and the "smiles" format. One test runs a two-line SMILES file through
 * initializeTask and calculate, then checks the counts, the sample molecule's properties and the
 * written file. Another names an input file that does not exist and expects a cancelled task and
 * no output file. The last test lays out the output page with its top text shown and checks that
 * the file field's panel gets a non-empty size.
 */
package beldetia.alchemist.standardizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.alchemist.configbuilder.ConfigElement;
import beldetia.alchemist.configbuilder.ConfigElementFactory;
import beldetia.alchemist.configbuilder.standardizer.StandardizerConfigurationWriter;
import beldetia.alchemist.utils.AlchemistFileTextBox;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Standardizer wizard's run: the configuration built on its second page (here one Aromatize
 * command, which needs no licence) is applied to every structure of the input files, and the
 * result is written in the chosen format.
 */
public class StandardizerAlchemistTaskTest {

    /**
     * TemporaryFolder gives each test a new directory and removes it afterwards, so input and
     * output files never carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Produces the configuration text the same way the configuration builder saves it, so the task
     * parses real writer output.
     */
    private static String aromatizeConfiguration() throws Exception {
        ConfigElementFactory factory = new ConfigElementFactory(
                "/beldetia/alchemist/configbuilder/standardizer/StandardizerConfiguration.xml");
        ConfigElement aromatize = factory.create("Aromatize");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new StandardizerConfigurationWriter(out).writeConfiguration(new ConfigElement[] { aromatize });
        return out.toString();
    }

    @Test
    public void standardizesEveryInputStructureAndKeepsTheLastSample() throws Exception {
        File input = folder.newFile("in.smiles");
        FileWriter writer = new FileWriter(input);
        // Two ring structures in Kekulé form, one per line, so Aromatize has something to change
        // in each.
        writer.write("C1=CC=CC=C1\nC1=CC=C(O)C=C1\n");
        writer.close();
        // Only the path is chosen here; the file is created by the task.
        File output = new File(folder.getRoot(), "out.smiles");

        AlchemistState state = new AlchemistState();
        state.setProperty("FileListHandlerPanel_InputFileList", new Object[] { input });
        state.setProperty(StandardizerAlchemistController.PROPERTY_KEY_CONFIGURATION, aromatizeConfiguration());
        state.setProperty(StandardizerOutputConfigPanel.PROPERTY_KEY_SINGLE_FILE_PATH, output.getPath());
        state.setProperty(StandardizerOutputConfigPanel.PROPERTY_KEY_FILE_FORMAT, "smiles");

        StandardizerAlchemistTask task = new StandardizerAlchemistTask(state);
        // The two input lines give 2 here; the missing-file test below expects 0 from the same
        // call.
        assertEquals(2, task.initializeTask());
        task.calculate();

        assertEquals(2, task.getStandardizedMolecules());
        Molecule[] sample = task.getMolecules();
        // A molecule number of "2" shows that the kept sample is the second, last structure, as
        // the test name says.
        assertEquals("2", sample[0].getProperty(StandardizerAlchemistTask.PROPERTY_KEY_MOLECULE_NUMBER));
        assertEquals("Aromatize", sample[0].getProperty(StandardizerAlchemistTask.PROPERTY_KEY_APPLIED_TASKS));

        // Splitting on any whitespace run and trimming first make the check independent of the
        // line separator and the trailing newline.
        String[] written = new String(Files.readAllBytes(output.toPath())).trim().split("\\s+");
        assertEquals(2, written.length);
        assertEquals("c1ccccc1", written[0]);
        // The second structure is matched loosely: only aromatic carbon, O, parentheses and ring
        // digit 1, with at least one aromatic carbon, so any atom order the writer picks passes.
        assertTrue(written[1], written[1].matches("[cO()1]+") && written[1].contains("c"));
    }

    @Test
    public void unreadableInputCancelsTheRunBeforeAnyOutput() throws Exception {
        AlchemistState state = new AlchemistState();
        state.setProperty("FileListHandlerPanel_InputFileList",
                new Object[] { new File(folder.getRoot(), "missing.smiles") });
        state.setProperty(StandardizerAlchemistController.PROPERTY_KEY_CONFIGURATION, aromatizeConfiguration());
        File output = new File(folder.getRoot(), "out.smiles");
        state.setProperty(StandardizerOutputConfigPanel.PROPERTY_KEY_SINGLE_FILE_PATH, output.getPath());
        state.setProperty(StandardizerOutputConfigPanel.PROPERTY_KEY_FILE_FORMAT, "smiles");

        StandardizerAlchemistTask task = new StandardizerAlchemistTask(state);
        // No structure can be counted from a file that does not exist, and initialization itself
        // cancels the task.
        assertEquals(0, task.initializeTask());
        assertTrue(task.isCanceled());
        // Cancelling during initialization means the output file is never created.
        assertTrue(!output.exists());
    }

    /**
     * Depth-first search returning the first component of the given type, or null.
     */
    private static Component find(Container c, Class<?> type) {
        for (Component child : c.getComponents()) {
            Component found = type.isInstance(child) ? child
                    : child instanceof Container ? find((Container) child, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * doLayout lays out only the container it is called on, so recursing gives every nested panel
     * real bounds without showing a window.
     */
    private static void layOut(Container c) {
        c.doLayout();
        for (Component child : c.getComponents()) {
            if (child instanceof Container) {
                layOut((Container) child);
            }
        }
    }

    @Test
    public void outputPageKeepsItsFileFieldUnderTheTopText() {
        // the wizard shows the page's top text in the north of the page, as it does in
        // StandardizerAlchemistController; the file field must still be laid out
        StandardizerOutputConfigPanel page = new StandardizerOutputConfigPanel();
        // The top text is set and made visible before layout, so the check covers the page as the
        // wizard shows it.
        page.setTopText("Specify output", "Specify the location, name and format of the output file.");
        page.setTopTextVisible(true);
        page.setSize(600, 400);
        layOut(page);
        Container fieldPanel = find(page, AlchemistFileTextBox.class).getParent();
        // A zero width or height would mean the file field's panel got no space beside the top
        // text.
        assertTrue(fieldPanel.getWidth() > 0 && fieldPanel.getHeight() > 0);
    }
}
