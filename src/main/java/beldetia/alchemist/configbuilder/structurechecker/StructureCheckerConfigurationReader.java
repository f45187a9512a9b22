/*
 * Reads a structure checker XML configuration into editable configuration elements. It reuses the
 * inherited XML checker reader but installs its own SAX handler. That handler treats each tag
 * other than "checkers" as a checker: it looks the tag up in a shared item provider, gets a
 * ConfigElement for the item's id from the factory, and adds it to the inherited list. Fix mode
 * and fixer class attributes are copied onto wrapper elements. readConfiguration() then parses the
 * stream given to the constructor and returns the collected items as a ConfigElement array.
 */
package beldetia.alchemist.configbuilder.structurechecker;

import beldetia.alchemist.configbuilder.ConfigElement;
import beldetia.alchemist.configbuilder.ConfigElementFactory;
import beldetia.alchemist.configbuilder.ConfigurationReader;
import beldetia.alchemist.configbuilder.structurechecker.configelements.CheckerConfigurationItemWrapperElement;
import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;
import beldetia.marvin.sketch.swing.checker.provider.CheckerItemProvider;
import beldetia.marvin.sketch.swing.modules.checker.provider.XMLBasedCheckerItemProvider;
import beldetia.marvin.sketch.swing.modules.checker.reader.XMLBasedCheckerConfigurationReader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.naming.OperationNotSupportedException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class StructureCheckerConfigurationReader extends XMLBasedCheckerConfigurationReader implements ConfigurationReader {
    
    /**
     * Variable used for creating instances of checker items.
     */
    protected static final CheckerItemProvider provider = 
            new XMLBasedCheckerItemProvider("/beldetia/checkers/resource/defaultcheckerconfig.xml",
            "checkerconfig.xml");
    private final ConfigElementFactory factory;
    private final InputStream inputStream;
    
    /**
     * Creates a new instance of StructureCheckerConfigurationReader.
     */
    public StructureCheckerConfigurationReader(ConfigElementFactory factory, InputStream inputStream) {
        super(provider);
        this.factory = factory;
        this.inputStream = inputStream;
    }

    /**
     * Returns the XML handler used for parsing the configuration file.
     * @return the XML handler used for parsing the configuration file
     */
    protected DefaultHandler getHandler() {
        // The handler and the list are inherited fields; the handler is built once per reader and
        // then reused.
        if (handler == null) {
            handler = new DefaultHandler() {

                public void startDocument() throws SAXException {
                    // The list is cleared at the start of each document so that a reparse does not
                    // keep items from an earlier one.
                    list.clear();
                }

                public void startElement(String uri, String localName,
                        String qName, Attributes attributes) throws SAXException {
                    // The comparison ignores case, and every tag other than the root, at any
                    // depth, is treated as a checker name.
                    if (!"checkers".equalsIgnoreCase(qName)) {
                        // For example, a SmallRingErrorChecker tag is looked up and stored as a
                        // RingStrainErrorChecker item.
                        if ("DoubleBondStereoErrorChecker".equalsIgnoreCase(qName) || "SmallRingErrorChecker".equalsIgnoreCase(qName)) {
                            //changing deprecated checkers to the new common configurator: RingStrainErrorChecker
                            qName = "RingStrainErrorChecker";
                        }
                        // A tag the provider does not know gives null, which is reported on
                        // standard error and skipped.
                        CheckerConfigurationItem item = provider.getConfigurationItem(qName);
                        if (item != null) {
                            // The factory is keyed by the item's id, not by the tag name.
                            ConfigElement element = factory.create(item.getId());
                            if (element != null && element instanceof CheckerConfigurationItem) {
                                if (element instanceof CheckerConfigurationItemWrapperElement) {
                                    // The value is upper-cased before valueOf, so "fix" and "FIX"
                                    // give the same constant; an unknown value leaves the
                                    // element's fix mode unchanged.
                                    String fixMode = attributes.getValue("FixMode");
                                    String fixerClassName = attributes.getValue("FixerClassName");
                                    if (fixMode != null) {
                                        try {
                                            ((CheckerConfigurationItemWrapperElement)element).setFixMode(CheckerConfigurationItemWrapperElement.FixMode.valueOf(fixMode.toUpperCase()));
                                        } catch (IllegalArgumentException ex) {
                                            //invalid fixMode does not affect importing in configurations
                                        }
                                    }
                                    if (fixerClassName != null) {
                                        ((CheckerConfigurationItemWrapperElement)element).setFixerClassName(fixerClassName);
                                    }
                                }
                                // The inherited initializeItem receives the tag's attributes
                                // before the item is attached to its element.
                                initializeItem(item, attributes);
                                ((CheckerConfigurationItemWrapperElement) element).setItem(item);
                                // The list holds the factory's element, not the bare item, so a
                                // writer later sees the wrapper.
                                list.add((CheckerConfigurationItem) element);
                            } else {
                                System.err.println("Invalid element: " + item.getId());
                            }
                        } else {
                            System.err.println("Can not create item " + qName);
                        }
                    }
                }
            };
        }
        return handler;
    }
    
    /**
     * Keeps document order; an item that is not a ConfigElement is reported on standard error and
     * dropped.
     */
    public ConfigElement[] readConfiguration() {
        List<ConfigElement> elementList = new ArrayList<ConfigElement>();
        List<CheckerConfigurationItem> itemList = readConfiguration(
            inputStream);
        for (CheckerConfigurationItem item : itemList) {
            if (item instanceof ConfigElement) {
                elementList.add((ConfigElement)item);
            } else {
                System.err.println("Invalid element: " + item.getId());
            }
        }
        return elementList.toArray(new ConfigElement[elementList.size()]);
    }

    public ConfigElement[] readConfiguration(String[] groupFilter) throws OperationNotSupportedException {
        return readConfiguration();//groupFilter is not applied
    }    
}
