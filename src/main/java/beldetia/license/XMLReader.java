package beldetia.license;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads a licence file, as written by {@link XMLWriter}: a root element holding License
 * elements, each with Field and Restriction elements (Name and Value attributes) and a
 * Signature element (Value attribute). Nothing is verified here; see {@link XMLVerifier}.
 */
class XMLReader {

    /**
     * Reads the licences of a licence file.
     * @throws LicenseProcessingException if the stream is missing or the content is not a
     *         licence file
     */
    ArrayList<License> readXML(InputStream in) throws ParserConfigurationException,
        SAXException, IOException, LicenseProcessingException {
        if (in == null) {
            throw new LicenseProcessingException(LicenseProcessingException.BAD_LOCATION_EXCEPTION,
                                                 null);
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // the parser does not know the feature; external entities stay off through the
            // secure processing feature
        }
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc;
        try {
            doc = builder.parse(in);
        } catch (SAXException e) {
            throw new LicenseProcessingException(LicenseProcessingException.XML_FORMING_EXCEPTION, e);
        }
        Element root = doc.getDocumentElement();
        if (root == null || !License.ROOT.equals(root.getTagName())) {
            throw new LicenseProcessingException(LicenseProcessingException.XML_FORMING_EXCEPTION,
                                                 null);
        }
        ArrayList<License> list = new ArrayList<License>();
        NodeList lics = root.getElementsByTagName(License.LICENSE_TAG);
        for (int i = 0; i < lics.getLength(); ++i) {
            Element le = (Element) lics.item(i);
            License lic = new License();
            NodeList children = le.getChildNodes();
            for (int j = 0; j < children.getLength(); ++j) {
                Node n = children.item(j);
                if (!(n instanceof Element)) {
                    continue;
                }
                Element e = (Element) n;
                String tag = e.getTagName();
                String name = e.getAttribute("Name");
                String value = e.getAttribute("Value");
                if ("Field".equals(tag)) {
                    try {
                        lic.setField(name, value);
                    } catch (ArrayIndexOutOfBoundsException ex) {
                        throw new LicenseProcessingException("Unknown licence field: " + name);
                    }
                } else if ("Restriction".equals(tag)) {
                    lic.setRestriction(name, value);
                } else if (License.SIGNATURE.equals(tag)) {
                    lic.setSignature(value);
                }
            }
            list.add(lic);
        }
        return list;
    }
}
