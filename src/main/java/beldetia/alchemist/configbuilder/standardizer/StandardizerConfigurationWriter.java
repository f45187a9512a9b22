/*
 * Serializes ConfigElements into a Standardizer XML configuration on the stream held by the base
 * class. writeConfiguration builds a document with two leading comments and a
 * StandardizerConfiguration root holding a single Actions element. Each element adds its own XML
 * under Actions, and the result is pretty-printed before the writer is closed and the stream
 * flushed.
 */
package beldetia.alchemist.configbuilder.standardizer;

import beldetia.alchemist.configbuilder.AbstractConfigurationWriter;
import beldetia.alchemist.configbuilder.ConfigElement;

import java.io.IOException;
import java.io.OutputStream;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.dom.DOMDocument;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * An extension of AbstractConfigurationWriter to write Standardizer xml configuration files. Actions are arranged in the order of ConfigElements in the provided array.
 */
public class StandardizerConfigurationWriter extends AbstractConfigurationWriter {

    public StandardizerConfigurationWriter(OutputStream outputStream) {
        super(outputStream);
    }

    @Override
    public void writeConfiguration(ConfigElement[] elements) throws IOException {
        
        XMLWriter writer = new XMLWriter(outputStream, OutputFormat.createPrettyPrint());

        Document doc = new DOMDocument();    
        doc.addComment("This file is created with BeldeTia's Configuration Builder");
        doc.addComment("This is a configuration file for BeldeTia's Standardizer");
        Element parent = doc.addElement("StandardizerConfiguration").addElement("Actions");

        // Each store call appends its action under Actions, so array order becomes the order in
        // which the reader later walks the actions.
        for (int i = 0; i < elements.length; i++)
            elements[i].store(parent); 

        writer.write(doc);
        writer.close();
        outputStream.flush();
    }
}
