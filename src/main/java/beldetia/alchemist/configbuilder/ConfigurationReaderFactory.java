package beldetia.alchemist.configbuilder;

import beldetia.alchemist.configbuilder.standardizer.StandardizerConfigurationReader;
import beldetia.alchemist.configbuilder.structurechecker.StructureCheckerConfigurationReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Use this class to instantiate the Configuration readers,
 * demands the XMLs describing the config elements of the given program,
 * and the input source from where to read the configuration.
 * See the @link:InputStream param and follow the param restrictions.
 * The type of the {@link:InputStream} param constrains whether the Reader will possibly
 * work on raw configuration file or on an MSF XML file..
 *
 */
public class ConfigurationReaderFactory {
    /**
     * Private so the class is used only through its static factory methods.
     */
    private ConfigurationReaderFactory() {
        
    }
    /**
     * Creates a standardizer configuration reader from an XML String. The XML must not be in
     * MSF format, only the raw configuration but needs to follow the structure described
     * the documentation of the beldetia.alchemist.configbuilder.standardizer package.
     * @param configurationString the XML in String format, kept in a raw configuration
     *                            file, not inside an MSF file
     * @return A configuration reader for this purpose
     */
    public static StandardizerConfigurationReader createStandardizerConfigurationReader(String configurationString) {
        // getBytes() uses the platform default charset, so the XML text is encoded with it before
        // it is parsed.
        java.io.ByteArrayInputStream inputStream = new java.io.ByteArrayInputStream(configurationString.getBytes());
        return createStandardizerConfigurationReader(inputStream);
    }
    /**
     * Creates a standardizer configuration reader from an XML file. The file must not be in
     * MSF format, only the raw configuration but needs to follow the structure described
     * the documentation of the beldetia.alchemist.configbuilder.standardizer package.
     * @param configurationFile the raw XML file, not inside an MSF file
     * @return A configuration reader for this purpose
     * @throws FileNotFoundException
     */
    public static StandardizerConfigurationReader createStandardizerConfigurationReader(File configurationFile) throws FileNotFoundException {
        // The stream opened here is handed to the reader and is not closed in this method.
        FileInputStream inputStream = new FileInputStream(configurationFile);
        return createStandardizerConfigurationReader(inputStream);
    }
    /**
     * Creates a standardizer configuration reader from an XML InputStream. The InputStream must not be in
     * MSF format, only the raw configuration but needs to follow the structure described
     * the documentation of the beldetia.alchemist.configbuilder.standardizer package.
     * @param inputStream the XML as an InputStream, kept in a raw configuration
     *                    input stream, not inside an MSF file
     * @return A configuration reader for this purpose
     */
    public static StandardizerConfigurationReader createStandardizerConfigurationReader(InputStream inputStream) {
        // Each call builds a new element factory from the standardizer element description on the
        // classpath; the input stream supplies only the saved configuration.
        ConfigElementFactory factory = new ConfigElementFactory("/beldetia/alchemist/configbuilder/standardizer/StandardizerConfiguration.xml");
        return new StandardizerConfigurationReader(factory, inputStream);
    }
    /**
     * Creates a structure checker configuration reader from an XML File. The File must not be in
     * MSF format, only the raw configuration but needs to follow the structure described
     * the documentation of the beldetia.alchemist.configbuilder.structurechecker package.
     * @param configurationFile the File kept in a raw configuration file, not inside an MSF file
     * @return A configuration reader for this purpose
     * @throws FileNotFoundException
     */
    public static StructureCheckerConfigurationReader createStructureCheckerConfigurationReader(File configurationFile) throws FileNotFoundException {
        FileInputStream inputStream = new FileInputStream(configurationFile);
        return createStructureCheckerConfigurationReader(inputStream);
    }
    /**
     * Creates a structure checker configuration reader from an XML String. The XML must not be in
     * MSF format, only the raw configuration but needs to follow the structure described
     * the documentation of the beldetia.alchemist.configbuilder.structurechecker package.
     * @param configurationString the XML String kept in a raw configuration file, not inside an MSF file
     * @return A configuration reader for this purpose
     */
    public static StructureCheckerConfigurationReader createStructureCheckerConfigurationReader(String configurationString) {
        // getBytes() encodes with the platform default charset, as in the standardizer String
        // overload.
        java.io.ByteArrayInputStream inputStream = new java.io.ByteArrayInputStream(configurationString.getBytes());
        return createStructureCheckerConfigurationReader(inputStream);
    }
    /**
     * Creates a structure checker configuration reader from an XML InputStream. The InputStream must not be in
     * MSF format, only the raw configuration but needs to follow the structure described
     * the documentation of the beldetia.alchemist.configbuilder.structurechecker package.
     * @param inputStream the XML InputStream kept in a raw configuration file, not inside an MSF file
     * @return A configuration reader for this purpose
     */
    public static StructureCheckerConfigurationReader createStructureCheckerConfigurationReader(InputStream inputStream) {
        // Same pattern as the standardizer reader, but it uses the structure checker element
        // description resource.
        ConfigElementFactory factory = new ConfigElementFactory("/beldetia/alchemist/configbuilder/structurechecker/StructureCheckerConfiguration.xml");
        return new StructureCheckerConfigurationReader(factory, inputStream);
    }    
}
