/*
 * Parses an XML force-field parameter stream into a DOM and serves its sections to the parameter
 * readers. The constructor parses with external entities and external DTD loading turned off and
 * keeps the first "parameters" element. readParameters returns the "def" children of the first
 * named section inside it. readAtomtypes fills the public parallel arrays smiles, type and fcharge
 * from the "atomtypes" section. Any exception during parsing is wrapped in an MMFF94Exception.
 */
package beldetia.marvin.modelling.forcefield;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XMLParser {
	
	private Element atomtypes;
	private Element param;
	private Element param2;
	private NodeList def;
	private Document doc;
	
	public String[] smiles;
	public int[] type;
	public double[] fcharge;
	
	public void readAtomtypes() {
	    atomtypes = (Element)doc.getDocumentElement().
	    					getElementsByTagName("atomtypes").item(0);
	    
	    def = atomtypes.getElementsByTagName("def");
	    
	    smiles = new String[def.getLength()];
	    type = new int[def.getLength()];
	    fcharge = new double[def.getLength()];
	    
	    for (int i = 0; i < def.getLength(); i++) {
	    	smiles[i] = ((Element)def.item(i)).getAttribute("smiles");
	    	type[i] = Integer.parseInt(((Element)def.item(i)).getAttribute("type"));
	    	String fc = ((Element)def.item(i)).getAttribute("fcharge");
	    	// The DOM getAttribute returns an empty string when the attribute is absent, so a
	    	// missing fcharge becomes 0.0.
	    	if (fc.length() == 0) {
	    		fcharge[i] = 0.0;
	    	} else {
	    		fcharge[i] = Double.parseDouble(fc);
	    	}
	    }
	}
	
	/**
	 * Each call overwrites def and param2, so they always hold the most recently read section.
	 */
	public NodeList readParameters(String type) {
	    param2 = (Element)param.getElementsByTagName(type).item(0);
	    
	    def = param2.getElementsByTagName("def");
	    
	    return def;
	}	
	
	public XMLParser(InputStream mmff94XML) throws MMFF94Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    	DocumentBuilder db = null;
        
        doc = null;

        try {
        	// do not resolve external entities or DTDs
        	dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        	dbf.setExpandEntityReferences(false);
        	db = dbf.newDocumentBuilder();
            doc = db.parse(mmff94XML);
            // normalize merges adjacent text nodes before any lookup.
            doc.getDocumentElement().normalize();
            
            // item(0) is null when there is no "parameters" element, which leaves param null.
            param = (Element)doc.getDocumentElement().
    							getElementsByTagName("parameters").item(0);
            
		} catch (Exception e) {
			throw new MMFF94Exception("XML parsing error!", e);
		}
	}
	
}
