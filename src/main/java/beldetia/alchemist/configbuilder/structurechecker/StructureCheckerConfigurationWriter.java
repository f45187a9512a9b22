/*
 * Writes edited checker configuration elements back to XML in the format the reader parses. The
 * document starts with two comments and a "checkers" root, followed by one child element per item.
 * For wrapper elements, the child is built from the wrapped item and then given a FixMode
 * attribute and, when set, a FixerClassName attribute. The array overload filters the elements and
 * writes them to the stream given to the constructor.
 */
package beldetia.alchemist.configbuilder.structurechecker;

import beldetia.alchemist.configbuilder.ConfigElement;
import beldetia.alchemist.configbuilder.ConfigurationWriter;
import beldetia.alchemist.configbuilder.structurechecker.configelements.CheckerConfigurationItemWrapperElement;
import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;
import beldetia.marvin.sketch.swing.modules.checker.writer.XMLBasedCheckerConfigurationWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class StructureCheckerConfigurationWriter extends XMLBasedCheckerConfigurationWriter implements ConfigurationWriter {

        /**
         * Set only by the constructor and used only by the array overload of writeConfiguration.
         */
        private OutputStream outputStream = null;
        
        /**
        * Creates a writer that writes to the given stream.
        * @param outputStream the stream to write to
        */
        public StructureCheckerConfigurationWriter(OutputStream outputStream) {
            this.outputStream = outputStream;
        }
        
        /**
        * Writes configuration list to an OutputStream in XML format.
        * @param itemList the items to write
        * @param outputStream the stream to write
        */
        public void writeConfiguration(List<CheckerConfigurationItem> itemList, OutputStream outputStream) {
            try {
                // If the document cannot be created, the exception is printed and nothing is
                // written to the stream.
                Document doc = createDocument();
                doc.appendChild(doc.createComment("This file is created with BeldeTia's Configuration Builder"));
                doc.appendChild(doc.createComment("This is a configuration file for BeldeTia's Structure Checker"));
                Element root = doc.createElement("checkers");
                doc.appendChild(root);
                for (CheckerConfigurationItem item : itemList) {
                    Element element = null;
                    if (item instanceof CheckerConfigurationItemWrapperElement) {
                        CheckerConfigurationItemWrapperElement checkerElement = (CheckerConfigurationItemWrapperElement)item;
                        element = createElementFromItem(doc, checkerElement.getItem());
                        // FixMode is always written for a wrapper, as the enum's toString; the
                        // reader upper-cases it again before valueOf.
                        element.setAttribute("FixMode", checkerElement.getFixMode().toString());
                        if (checkerElement.getFixerClassName() != null) {
                            element.setAttribute("FixerClassName", checkerElement.getFixerClassName());
                        }
                    } else {
                        element = createElementFromItem(doc, item);
                    }
                    // Children are appended in list order, so the file keeps the order of the
                    // elements.
                    root.appendChild(element);
                }
                // The inherited transformDocument serializes the finished document to the given
                // stream.
                transformDocument(doc, outputStream);
            } catch (ParserConfigurationException ex) {
                ex.printStackTrace();
            }
        }

        public void writeConfiguration(ConfigElement[] elements) throws IOException {
            List<CheckerConfigurationItem> itemList =
                    new ArrayList<CheckerConfigurationItem>(elements.length);
            for (int i = 0; i < elements.length; i++) {
                // Elements that are not checker configuration items are skipped without any
                // message.
                if (elements[i] instanceof CheckerConfigurationItem) {
                        itemList.add((CheckerConfigurationItem)elements[i]);
                }
            }
            writeConfiguration(itemList, outputStream);
        }
    };
