/*
 * Wraps the header section of an MRV file, keeping its raw XML bytes and line range, and turns
 * that header into a property container on demand. getPropertyContainer parses the bytes once,
 * caches the result in the inherited properties field and hands out clones. The parse goes down a
 * fixed path: the root must be MHead, the first MarvinGUI element under it is used, and each mprop
 * child of that element becomes one property, converted by its optional dataType attribute.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.MRecord;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.prop.MPropFactory;
import beldetia.struc.prop.MStringProp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class represents the header of an MRV file in the marvin format
 */
class MHeader extends MRecord implements MrvReservedWords {

    /**
     * Line number where the header ends; the start line is passed to the superclass.
     */
    private int endlineno = 0;
    /**
     * Raw header XML; it is parsed only by getPropertyContainer.
     */
    private ByteArrayOutputStream headerStream = null;

    public MHeader(long offset, long size, int startlineno, int endlineno, ByteArrayOutputStream headerStream) {
        // The last three superclass arguments are passed as null.
        super(offset, size, startlineno, null, null, null);
        this.endlineno = endlineno;
        this.headerStream = headerStream;

    }

    public ByteArrayOutputStream getHeaderStream() {
        return headerStream;
    }

    public int getEndLineCount() {
        return endlineno;
    }

    public MPropertyContainer getPropertyContainer() {
        if (properties != null) {
            return (MPropertyContainer) properties.clone();
        }
        // The cache is assigned before parsing, so a failed or partial parse stays cached and
        // later calls do not parse again.
        properties = new MPropertyContainer();
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Do not resolve external entities or DTDs referenced by the header
        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            // parser does not support these features; keep its defaults
        }
        DocumentBuilder db = null;
        Document doc = null;
        try {
            db = dbf.newDocumentBuilder();
            // toByteArray copies the stream's current contents, so bytes written to it after the
            // first call are never parsed.
            doc = db.parse(new ByteArrayInputStream(headerStream.toByteArray()));
            Element xmlroot = doc.getDocumentElement();
            readMarvinHead(xmlroot, properties);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Callers get a clone rather than the cached container itself.
        return (MPropertyContainer) properties.clone();
    }

    private void readMarvinHead(Element rootElement, MPropertyContainer properties) throws SAXException {
        // The tag check ignores case; a wrong root leaves the container empty.
        if (!rootElement.getTagName().equalsIgnoreCase("MHead")) {
            System.err.println("Missing \"MHead\" tag.");
            return;
        }
        // This matches descendants at any depth by exact, case-sensitive name, and only the first
        // match is read.
        NodeList marvinguinode = rootElement.getElementsByTagName("MarvinGUI");
        if (marvinguinode.getLength() == 0) {
            return;
        }
        readMarvinGUI(marvinguinode.item(0), properties);
    }

    private void readMarvinGUI(Node marvinguinode, MPropertyContainer guiproperties) throws SAXException {
        NodeList guichildren = marvinguinode.getChildNodes();
        // Only direct children are scanned; text and comment nodes are skipped, and "mprop" is
        // matched ignoring case.
        for (int i = 0; i < guichildren.getLength(); i++) {
            Node guichild = guichildren.item(i);
            if ((guichild.getNodeType() == Node.ELEMENT_NODE) &&
                    guichild.getNodeName().equalsIgnoreCase("mprop")) {
                readMProp(guichild, guiproperties);
            }
        }
    }

    /**
     * Requires name and value attributes; a missing one throws, which stops the loop in
     * readMProp's caller and leaves later mprop elements unread.
     */
    private void readMProp(Node mpropnode, MPropertyContainer guiproperties) throws SAXException {
        NamedNodeMap propertyattributes = mpropnode.getAttributes();
        Node namenode = propertyattributes.getNamedItem("name");
        if (namenode == null) {
            throw new SAXException("Missing \"name\" attribute in \"mprop\" tag.");
        }
        String propertyname = namenode.getNodeValue();
        Node datatypenode = propertyattributes.getNamedItem("dataType");
        String datatype = null;
        if (datatypenode != null) {
            datatype = datatypenode.getNodeValue();
        }

        Node valuenode = propertyattributes.getNamedItem("value");
        String propertyvalue = null;
        if (valuenode == null) {
            throw new SAXException("Missing \"value\" attribute in \"mprop\" tag.");
        }
        propertyvalue = valuenode.getNodeValue();
        if (propertyvalue == null) {
            // An empty string stands in for a null attribute value.
            propertyvalue = "";
        }
        guiproperties.set(propertyname, stringToScalar(datatype, propertyvalue));
    }

    private MProp stringToScalar(String datatype, String val) throws SAXException {
        MProp result;
        // Without dataType the value is kept as a string property.
        if (datatype == null) {
            result = new MStringProp(val);
            return result;
        }
        if (datatype.startsWith("xsd:")) {
            // For example "xsd:int" becomes "int"; only one lowercase "xsd:" prefix is removed.
            datatype = datatype.substring(4);
        }
        try {
            result = MPropFactory.createScalarXSD(datatype, val);
        } catch (MolFormatException e) {
            // Rewrapping as SAXException lets getPropertyContainer catch it with the other parse
            // errors.
            throw new SAXException("Cannot convert \"" + val + "\" to " + datatype + " type.");
        }
        return result;
    }

}
