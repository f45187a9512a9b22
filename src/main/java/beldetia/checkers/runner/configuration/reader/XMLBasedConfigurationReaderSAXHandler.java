package beldetia.checkers.runner.configuration.reader;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds checkers from XML elements by element name, filling a list owned by the caller.
 */
public class XMLBasedConfigurationReaderSAXHandler extends DefaultHandler {
    
    /**
     * The list of checkers, generetaed by this handler.
     */
    private List<StructureChecker> checkerList;
    /**
     * The checker factory to create StructureChecker instances from
     * XML element name.
     */
    private StructureCheckerFactory factory = new StructureCheckerFactory();

    public XMLBasedConfigurationReaderSAXHandler(List<StructureChecker> checkerList) {
        this.checkerList = checkerList;
    }
    
    public XMLBasedConfigurationReaderSAXHandler(List<StructureChecker> checkerList,
                                                 StructureCheckerFactory factory) {
        this.checkerList = checkerList;
        this.factory = factory;
    }

    @Override
    public void startDocument() throws SAXException {
        // Clears the caller's list, so a parse replaces its contents instead of adding to them.
        checkerList.clear();
    }

    /**
     * We are looking for checker nodes... more specifically we are looking for checker attributes.
     */
    @Override
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes attributes) throws SAXException {
        // Every element except the "checkers" root, nested ones included, is given to the factory;
        // names it returns null for are skipped.
        if (!"checkers".equalsIgnoreCase(qName)) {
            Map<String,String> params = getParams(attributes);
            StructureChecker checker = factory.getChecker(qName, params);
            
            if (checker != null) {
                checkerList.add(checker);
            }
        }
    }

    /*
     * Get all parameters from the checker element and create a structure that those facroy
     * usually wait for from a Map<String, String> instance.  
     */
    private Map<String, String> getParams(Attributes attributes) {
        Map<String, String> params = new HashMap<String, String>();
        
        for (int i = 0; i < attributes.getLength(); ++i) {
            params.put(attributes.getQName(i), attributes.getValue(i));
        }

        // These attributes configure fixing, not the checker, so they are not passed to the
        // factory.
        params.remove("FixMode");
        params.remove("FixerClassName");

        return params;
    }
}
