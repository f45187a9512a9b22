/*
 * Covers the standardizer and structure checker configuration builders in three tests. The first
 * unmarshals each configuration XML from the classpath. For every element in its list, it creates
 * that element through a ConfigElementFactory and checks three things: the id carries over, the
 * name is not "Undefined", and the editor class named in the list loads. The other two build a few
 * elements with the factory and write them into memory with the matching configuration writer.
 * They read the text back through ConfigurationReaderFactory and compare the ids in order; the
 * standardizer test also compares the Aromatize type.
 */
package beldetia.alchemist.configbuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import beldetia.alchemist.configbuilder.configuration.marshalling.Configuration;
import beldetia.alchemist.configbuilder.configuration.marshalling.Element;
import beldetia.alchemist.configbuilder.standardizer.StandardizerConfigurationWriter;
import beldetia.alchemist.configbuilder.standardizer.configelements.AromatizeElement;
import beldetia.alchemist.configbuilder.structurechecker.StructureCheckerConfigurationWriter;

import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;

import org.junit.Test;

/**
 * The configuration builders ("Manage Configurations for Standardizer / Structure Checker"): the
 * element lists they offer, and a configuration saved and opened again.
 */
public class ConfigurationBuilderTest {

    private static final String STANDARDIZER = "/beldetia/alchemist/configbuilder/standardizer/StandardizerConfiguration.xml";
    private static final String CHECKER = "/beldetia/alchemist/configbuilder/structurechecker/StructureCheckerConfiguration.xml";

    @Test
    public void everyOfferedElementAndItsEditorCanBeCreated() throws Exception {
        for (String path : new String[] { STANDARDIZER, CHECKER }) {
            Configuration configuration = Configuration.unmarshal(
                    new InputStreamReader(ConfigBuilderPanel.class.getResourceAsStream(path)));
            ConfigElementFactory factory = new ConfigElementFactory(configuration);
            Element[] elements = configuration.getElementList().getElement();
            // With an empty element list the loop below would check nothing and pass, so an empty
            // list fails first.
            assertFalse(path, elements.length == 0);
            for (int i = 0; i < elements.length; i++) {
                ConfigElement element = factory.create(elements[i].getId());
                assertEquals(elements[i].getId(), element.getId());
                // A name of "Undefined" fails the test, so each listed id must come with a real
                // name.
                assertFalse(elements[i].getId(), "Undefined".equals(element.getName()));
                // Class.forName throws ClassNotFoundException for an unknown name, so a missing
                // editor class fails here; the class is only loaded, not instantiated.
                assertNotNull(Class.forName(elements[i].getEditorClass()));
            }
        }
    }

    @Test
    public void savedStandardizerConfigurationOpensWithTheSameCommands() throws Exception {
        // This factory takes the resource path directly, while the first test passes it an
        // unmarshalled Configuration.
        ConfigElementFactory factory = new ConfigElementFactory(STANDARDIZER);
        AromatizeElement aromatize = (AromatizeElement) factory.create("Aromatize");
        // Setting a type before saving lets the last assertion check that element settings, not
        // just ids, survive the write and read.
        aromatize.setType("loose");
        ConfigElement[] saved = { aromatize, factory.create("Clean2D"), factory.create("RemoveExplicitH"),
                factory.create("Neutralize") };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The writer fills the in-memory stream; out.toString() decodes it with the platform
        // charset before the reader parses it.
        new StandardizerConfigurationWriter(out).writeConfiguration(saved);

        ConfigElement[] read = ConfigurationReaderFactory.createStandardizerConfigurationReader(out.toString())
                .readConfiguration();
        // The count and the ids by position are both checked, so the round trip must keep the
        // order of the commands.
        assertEquals(saved.length, read.length);
        for (int i = 0; i < saved.length; i++) {
            assertEquals(saved[i].getId(), read[i].getId());
        }
        assertEquals("loose", ((AromatizeElement) read[0]).getType());
    }

    @Test
    public void savedCheckerConfigurationOpensWithTheSameCheckers() throws Exception {
        ConfigElementFactory factory = new ConfigElementFactory(CHECKER);
        ConfigElement[] saved = { factory.create("BondLengthChecker"), factory.create("ValenceErrorChecker") };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new StructureCheckerConfigurationWriter(out).writeConfiguration(saved);

        ConfigElement[] read = ConfigurationReaderFactory.createStructureCheckerConfigurationReader(out.toString())
                .readConfiguration();
        // Two checkers written, two read back, in the same order.
        assertEquals(2, read.length);
        assertEquals("BondLengthChecker", read[0].getId());
        assertEquals("ValenceErrorChecker", read[1].getId());
    }
}
