/*
 * Reads checkers from an XML configuration stream with a SAX parser whose handler builds
 * StructureChecker instances from element names. The first getCheckerList call parses, validating
 * against a bundled schema when that resource is found; later calls return the cached list. XML
 * supplies no default fixers, so each getErrorTypeDefaultFixerMap call returns a new empty map.
 */
package beldetia.checkers.runner.configuration.reader;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.fixers.StructureFixer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

/**
 * Parses the configuration read from the input stream given in the
 * constructor.
 *
 * @see XMLBasedConfigurationReaderSAXHandler
 */
public class XMLBasedConfigurationReader implements ConfigurationReader {

    /**
     * Classpath resource; when it is absent, parsing goes on without validation.
     */
    public static final String DEFAULT_CONFIGURATION_SCHEMA = "/beldetia/checkers/runner/configuration/reader/resource/checkerconfiguration.xsd";

    /**
     * Consumed by the first parse and not read again.
     */
    private InputStream inputStream;
    private List<StructureChecker> checkerList;
    private XMLBasedConfigurationReaderSAXHandler handler;

    public XMLBasedConfigurationReader(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    /**
     * The handler stored here is overwritten by getCheckerList, which builds its own handler
     * around the cached list.
     */
    public XMLBasedConfigurationReader(InputStream inputStream,
                                       XMLBasedConfigurationReaderSAXHandler handler) {
        this.inputStream = inputStream;
        this.handler = handler;
    }

    /**
     * See the super class.
     *
     * @return the checkers read from the input stream, or an empty list
     * if the configuration could not be read.
     */
    @Override
    public List<StructureChecker> getCheckerList() {
        // Null means not yet parsed; afterwards even an empty list is cached, so a failed parse is
        // not retried.
        if (checkerList == null) {
            checkerList = new ArrayList<StructureChecker>();
            // The handler fills checkerList directly and clears it when the document starts.
            handler = new XMLBasedConfigurationReaderSAXHandler(checkerList);

            try {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                // no external entities or DTDs are resolved
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                URL schemaUrl = getClass().getResource(DEFAULT_CONFIGURATION_SCHEMA);

                if (schemaUrl != null) {
                    SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
                    Schema schema = schemaFactory.newSchema(schemaUrl);

                    factory.setSchema(schema);
                }

                SAXParser parser = factory.newSAXParser();
                parser.parse(inputStream, handler);

            } catch ( SAXException e) {
                // Any parse, setup or I/O failure leaves an empty list rather than a partial one.
                checkerList.clear();
            } catch (ParserConfigurationException e) {
                checkerList.clear();
            } catch (IOException e) {
                checkerList.clear();
            }
        }

        return checkerList;
    }

    @Override
    public Map<StructureCheckerErrorType, StructureFixer> getErrorTypeDefaultFixerMap() {
        // A new map on every call, so a caller's changes to it are not kept.
        return new HashMap<StructureCheckerErrorType, StructureFixer>();
    }
}
