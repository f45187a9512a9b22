package beldetia.marvin.io.formats.cdxml;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.Encoding;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.cdx.CDXObject;
import beldetia.marvin.io.formats.cdx.CDXObjectReader;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Imports CDXML (ChemDraw XML) documents. The XML is read into the same object tree that
 * {@link beldetia.marvin.io.formats.cdx.CDXImport} builds from binary CDX: an object for each
 * element, typed by its CDX object tag, holding the attributes as properties under their CDXML
 * names. {@link CDXObjectReader} turns the tree into the structures (fragments of the pages,
 * reactions of the schemes) and graphics. Coordinates are in points; they are scaled so that the
 * document's bond length becomes 1.54 and y is flipped, as for CDX.
 *
 * @see CDXMLRecordReader
 */
public class CDXMLImport extends MolImportModule {

    /** The CDXML element names and the CDX object tags they are read as. */
    private static final String[] ELEMENT_NAMES = {
        "CDXML", "page", "group", "fragment", "n", "b", "t", "graphic", "altgroup", "scheme",
        "step", "table", "bracketedgroup", "bracketattachment", "crossingbond", "tlcplate",
        "tlclane", "tlcspot", "rlogic", "rlogicitem", "fonttable", "font", "s", "colortable",
        "color"
    };
    private static final int[] ELEMENT_TYPES = {
        32768, 32769, 32770, 32771, 32772, 32773, 32774, 32775, 32778, 32781,
        32782, 32790, 32791, 32792, 32793, 32797,
        32798, 32799, 32809, 32810, 256, 257, 258, 768,
        769
    };

    /** The bond length of a CDXML document that gives none, in points. */
    private static final String DEFAULT_BOND_LENGTH = "30";

    private MolInputStream mis;

    public void initMolImport(MolInputStream mif) throws MolFormatException, IOException {
        mis = mif;
    }

    public Molecule createMol() {
        return new RgMolecule();
    }

    public boolean readMol(Molecule mol) throws MolFormatException, IOException {
        CDXObject root = readTree();
        mol.clearForImport("cdxml");
        if (mol instanceof RgMolecule) {
            // a reused molecule may hold the reaction of the previous record as its root
            ((RgMolecule) mol).setRoot(new Molecule());
        }
        CDXObjectReader cdxi = new CDXObjectReader();
        return cdxi.readMol(root, mol);
    }

    /**
     * CDXML files are documents: besides the structures they hold graphical objects. They are
     * read by {@link #readMol} into the main molecule of the document, which keeps a reaction
     * as its root.
     */
    public boolean isDocumentImporter() {
        return true;
    }

    /**
     * Parses the CDXML document of the stream into a CDX object tree.
     */
    private CDXObject readTree() throws MolFormatException, IOException {
        Element e = parse(readAll());
        if (!e.getTagName().equalsIgnoreCase("CDXML")) {
            throw new MolFormatException("Not a CDXML document: <" + e.getTagName() + ">");
        }
        CDXObject root = toObject(e);
        if (!root.hasProp("BondLength")) {
            root.setProperty("BondLength", DEFAULT_BOND_LENGTH);
        }
        // The color table is read from the tree for XML input; a document without one has only
        // the implicit black and white.
        CDXObject c = root.firstChild();
        while (c != null && c.Type() != 768) {
            c = c.Next();
        }
        if (c == null) {
            CDXObject table = new CDXObject(768);
            table.setParent(root);
            table.setFirstChild(new CDXObject());
            CDXObject first = root.firstChild();
            if (first == null) {
                first = new CDXObject();
            }
            table.setNext(first);
            first.setPrev(table);
            root.setFirstChild(table);
        }
        return root;
    }

    /**
     * Creates the object of an element with its children. Like the objects read from CDX, every
     * list of children ends with an empty object (type 0). A text holds its whole string in the
     * "Text" property, and so does each of its style runs.
     */
    private static CDXObject toObject(Element e) {
        String name = e.getTagName();
        int type = 0;
        for (int i = 0; i < ELEMENT_NAMES.length; ++i) {
            if (ELEMENT_NAMES[i].equals(name)) {
                type = ELEMENT_TYPES[i];
                break;
            }
        }
        CDXObject o = new CDXObject(type);
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); ++i) {
            Node a = attrs.item(i);
            if (a.getNodeName().equals("id")) {
                try {
                    o.setID(Integer.parseInt(a.getNodeValue().trim()));
                } catch (NumberFormatException ex) {
                    o.setProperty("id", a.getNodeValue());
                }
            } else {
                o.setProperty(a.getNodeName(), a.getNodeValue());
            }
        }
        if (type == 32774 || type == 258) {
            o.setProperty("Text", e.getTextContent());
        }
        CDXObject last = null;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            CDXObject child = toObject((Element) n);
            child.setParent(o);
            if (last == null) {
                o.setFirstChild(child);
            } else {
                last.setNext(child);
                child.setPrev(last);
            }
            last = child;
        }
        if (last != null) {
            CDXObject end = new CDXObject();
            last.setNext(end);
            end.setPrev(last);
        }
        return o;
    }

    private String readAll() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = mis.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        Encoding enc = mis.getEncoding();
        return bos.toString(enc != null ? enc.name() : "UTF-8");
    }

    private static Element parse(String text) throws MolFormatException, IOException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(false);
            f.setValidating(false);
            // the DTD named in the DOCTYPE is not fetched
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return f.newDocumentBuilder().parse(new InputSource(new StringReader(text)))
                    .getDocumentElement();
        } catch (ParserConfigurationException ex) {
            throw new MolFormatException(ex);
        } catch (SAXException ex) {
            throw new MolFormatException(ex);
        }
    }
}
