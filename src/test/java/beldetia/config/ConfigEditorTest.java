package beldetia.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.config.converter.Converter;
import beldetia.config.converter.SchemaToInstance;

import java.io.File;
import java.io.FileWriter;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The XML configuration editor (ConfigEditor FILE): a configuration is opened with the schema its
 * schemaLocation names, saved, and compared with the saved file; a new configuration starts from
 * the schema's defaults.
 */
public class ConfigEditorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void openedConfigurationIsSavedUnchangedAndChangesAreNoticed() throws Exception {
        File input = folder.newFile("config.xml");
        FileWriter writer = new FileWriter(input);
        writer.write("<SearchConfig schemaLocation=\"search.xsd\">"
                + "<Database table=\"compounds\" cached=\"false\"/><Search type=\"similarity\" maxHits=\"50\"/>"
                + "</SearchConfig>");
        writer.close();

        ConfigDisplayPanel panel = new ConfigDisplayPanel(input);
        Document doc = panel.getInstance().getDocument();
        assertEquals("compounds", doc.valueOf("/SearchConfig/Database/@table"));
        assertEquals(2, panel.getInstance().getElementCount("/SearchConfig/*"));

        File saved = new File(folder.getRoot(), "saved.xml");
        panel.saveToFile(saved);
        System.setProperty("lastFile", saved.getPath());
        assertFalse(panel.hasFileChanged());

        ((Element) doc.selectSingleNode("/SearchConfig/Search")).addAttribute("maxHits", "10");
        assertTrue(panel.hasFileChanged());

        Converter reader = new Converter(saved);
        reader.convert();
        assertEquals("50", reader.getObject().valueOf("/SearchConfig/Search/@maxHits"));
    }

    @Test
    public void defaultInstanceTakesFixedThenDefaultValues() throws Exception {
        Document schema = DocumentHelper.parseText(
                "<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
                + "<xsd:element name=\"Conf\"><xsd:complexType><xsd:sequence>"
                + "<xsd:element name=\"Part\"><xsd:complexType>"
                + "<xsd:attribute name=\"a\" type=\"xsd:string\" default=\"x\"/>"
                + "<xsd:attribute name=\"b\" type=\"xsd:string\" fixed=\"y\" default=\"z\"/>"
                + "<xsd:attribute name=\"c\" type=\"xsd:string\"/>"
                + "</xsd:complexType></xsd:element>"
                + "<xsd:element name=\"Note\" type=\"xsd:string\" default=\"hello\"/>"
                + "</xsd:sequence></xsd:complexType></xsd:element></xsd:schema>");
        Document instance = new SchemaToInstance().convert(schema);
        assertEquals("Conf", instance.getRootElement().getName());
        assertEquals("x", instance.valueOf("/Conf/Part/@a"));
        assertEquals("y", instance.valueOf("/Conf/Part/@b"));
        assertEquals("", instance.valueOf("/Conf/Part/@c"));
        assertEquals("hello", instance.valueOf("/Conf/Note"));

        assertNull(new SchemaToInstance().convert(DocumentHelper.parseText("<schema><element name=\"Conf\"/></schema>")));
    }
}
