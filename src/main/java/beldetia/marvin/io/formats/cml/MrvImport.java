/*
 * Reads an MRV document and passes its chemistry to the inherited CML import. The stream given to
 * initMolImport is read whole and parsed into a DOM. The first MDocument element is found, and
 * inside it the first molecule, reaction or reactionScheme element. That element is written back
 * to XML and fed to the CML reader on a new stream, then the R-groups next to it are added.
 * readDocument also turns the other MDocument children into graphical objects. A file without
 * MDocument is read as a whole CML document.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MPolyline;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Imports Marvin documents (MRV): a CML document whose &lt;MDocument&gt; element holds the
 * structures in &lt;MChemicalStruct&gt; elements (a molecule, a reaction or a reaction scheme)
 * and the graphical objects. The structure of the first chemical structure element is read by
 * the CML import; a file without MDocument is read as plain CML.
 */
public class MrvImport extends CMLImport implements MrvReservedWords {

    /**
     * Kept apart from the superclass's stream, because readStructure points the superclass at a
     * new stream for each structure. readMol and readDocument read it to its end.
     */
    private MolInputStream mrvStream;

    public void initMolImport(MolInputStream mis) throws MolFormatException, IOException {
        mrvStream = mis;
        super.initMolImport(mis);
    }

    public boolean readMol(Molecule mol) throws MolFormatException, IOException {
        // Without MDocument, mdoc and chem stay null and the root is read below as a plain CML
        // document.
        Element root = parse(readAll(mrvStream));
        Element mdoc = findMDocument(root);
        Node chem = mdoc != null ? firstChemicalStructure(mdoc) : null;
        // An MDocument whose MChemicalStruct elements hold no molecule, reaction or scheme leaves
        // the molecule cleared and reports failure.
        if (mdoc != null && chem == null) {
            // a document without structure
            mol.clearForImport("mrv");
            return false;
        }
        boolean ok = readStructure(chem != null ? chem : root, chem == null, mol);
        if (chem != null) {
            readRgroups(chem, mol);
        }
        return ok;
    }

    /**
     * MRV files are documents: besides the structure they hold graphical objects (text boxes,
     * arrows, rectangles ...).
     */
    public boolean isDocumentImporter() {
        return true;
    }

    /**
     * Reads the structure of the first chemical structure element into the main molecule of the
     * document, and adds the graphical objects of the document. Objects whose points refer to
     * atoms or other objects are not read.
     */
    public MDocument readDocument(MDocument doc) throws MolFormatException, IOException {
        Element root = parse(readAll(mrvStream));
        Element mdoc = findMDocument(root);
        // A document without a main molecule gets a new one from createMol, so the structure and
        // R-groups always have a target.
        Molecule mol = (Molecule) doc.getMainMoleculeGraph();
        if (mol == null) {
            mol = createMol();
            doc.setMainMoleculeGraph(mol);
        }
        if (mdoc == null) {
            // For plain CML the document is returned only if the CML read succeeded, and it gets
            // no graphics.
            return readStructure(root, true, mol) ? doc : null;
        }
        Node chem = firstChemicalStructure(mdoc);
        if (chem != null) {
            // Here the success flag is ignored: graphics are still added even if the structure
            // fails to read.
            readStructure(chem, false, mol);
            readRgroups(chem, mol);
        } else {
            mol.clearForImport("mrv");
        }
        NodeList children = mdoc.getChildNodes();
        // Only direct children of MDocument are looked at. Structure, property and movie elements
        // are skipped, and everything else is tried as a graphical object.
        for (int i = 0; i < children.getLength(); ++i) {
            Node n = children.item(i);
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String tag = n.getNodeName();
            if (tag.equals("MChemicalStruct") || tag.equals("propertyList")
                    || tag.equals("MMoleculeMovie")) {
                continue;
            }
            MObject o = createObject((Element) n);
            if (o != null) {
                doc.addObject(o);
            }
        }
        return doc;
    }

    /**
     * Creates a graphical object from its element: the class named by the tag, the attributes
     * and fields set by name, the points from the MPoint children.
     */
    private static MObject createObject(Element e) {
        String tag = e.getTagName();
        // A tag without a dot names a class in the graphics package, so tag "Foo" becomes
        // "beldetia.struc.graphics.Foo". A dotted tag is used as the full class name.
        String cls = tag.indexOf('.') >= 0 ? tag : "beldetia.struc.graphics." + tag;
        Object o;
        try {
            // The class needs a public no-argument constructor. Any failure to find, link or build
            // it drops this element rather than the import.
            o = Class.forName(cls).getConstructor().newInstance();
        } catch (Exception ex) {
            return null;
        } catch (LinkageError ex) {
            return null;
        }
        // Only polyline-based objects can be built. Instances of other classes are discarded.
        if (!(o instanceof MPolyline)) {
            return null;
        }
        MPolyline obj = (MPolyline) o;
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); ++i) {
            Node a = attrs.item(i);
            // The id attribute is not stored. Every other attribute is passed to the object by
            // name.
            if (!a.getNodeName().equals("id")) {
                obj.setAttribute(a.getNodeName(), a.getNodeValue());
            }
        }
        List<MPoint> points = new ArrayList<MPoint>();
        NodeList children = e.getChildNodes();
        for (int i = 0; i < children.getLength(); ++i) {
            Node n = children.item(i);
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element c = (Element) n;
            String name = c.getTagName();
            if (name.equals("Field")) {
                // A Field child sets the attribute named by its name attribute to the field's
                // text.
                obj.setAttribute(c.getAttribute("name"), c.getTextContent());
            } else if (name.equals("MPoint")) {
                // Absent coordinates come back from getAttribute as empty strings and count as 0,
                // so a 2D point gets z = 0.
                double x = number(c.getAttribute("x"));
                double y = number(c.getAttribute("y"));
                double z = number(c.getAttribute("z"));
                points.add(new MPoint(x, y, z));
            } else {
                // a point that refers to atoms or other objects
                return null;
            }
        }
        // Without MPoint children the object keeps the points its constructor gave it.
        if (!points.isEmpty()) {
            obj.setPoints(points.toArray(new MPoint[points.size()]));
        }
        return obj;
    }

    private static double number(String s) {
        if (s == null || s.length() == 0) {
            return 0;
        }
        return Double.parseDouble(s);
    }

    private static Element parse(byte[] data) throws MolFormatException, IOException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(false);
            f.setExpandEntityReferences(false);
            return f.newDocumentBuilder().parse(new ByteArrayInputStream(data)).getDocumentElement();
        } catch (ParserConfigurationException ex) {
            throw new MolFormatException(ex);
        } catch (SAXException ex) {
            throw new MolFormatException(ex);
        }
    }

    private static Element findMDocument(Element root) {
        // The root itself may be MDocument. Otherwise the first descendant in document order is
        // used, at any depth.
        return root.getTagName().equals("MDocument") ? root : firstElement(root, "MDocument");
    }

    private static Node firstChemicalStructure(Element mdoc) {
        // getElementsByTagName lists descendants in document order. If the first MChemicalStruct
        // is empty and the second holds a reaction, that reaction is returned.
        NodeList structs = mdoc.getElementsByTagName("MChemicalStruct");
        Node chem = null;
        for (int i = 0; i < structs.getLength() && chem == null; ++i) {
            chem = firstChildElement(structs.item(i));
        }
        return chem;
    }

    /**
     * Reads a structure element (molecule, reaction, reaction scheme) by the CML import.
     * @param whole whether the node is the root of a plain CML document
     */
    private boolean readStructure(Node chem, boolean whole, Molecule mol)
            throws MolFormatException, IOException {
        // A fragment is wrapped in a cml element so the CML reader sees a complete document. The
        // bytes are UTF-8 to match the encoding given to the new stream.
        byte[] cml = (whole ? toXml(chem) : "<cml>" + toXml(chem) + "</cml>").getBytes("UTF-8");
        MolInputStream in = new MolInputStream(new ByteArrayInputStream(cml), "cml", "UTF-8");
        // This replaces the superclass's input, so the MRV stream must already have been read
        // before this call.
        super.initMolImport(in);
        boolean ok;
        // A reaction or scheme read into a plain or R-group molecule goes through a temporary
        // reaction molecule. The target is cleared after that read, then gets the reaction as
        // R-group root or fused in.
        if (!chem.getNodeName().equalsIgnoreCase("molecule") && !whole
                && !(mol instanceof RxnMolecule)) {
            // reactions are read into reaction molecules
            RxnMolecule rxn = new RxnMolecule();
            ok = super.readMol(rxn);
            mol.clearForImport("mrv");
            if (mol instanceof RgMolecule) {
                ((RgMolecule) mol).setRoot(rxn);
            } else {
                mol.fuse(rxn);
            }
        } else {
            ok = super.readMol(mol);
        }
        // The format is set whether or not the read succeeded.
        mol.setInputFormat("mrv");
        return ok;
    }

    /**
     * Reads the R-group definitions written beside the structure in its chemical structure
     * element into an R-group molecule: the members of each Rgroup element, its "then" R-group,
     * rest H flag and occurrence range.
     */
    private void readRgroups(Node chem, Molecule mol) throws MolFormatException, IOException {
        if (!(mol instanceof RgMolecule)) {
            return;
        }
        RgMolecule rg = (RgMolecule) mol;
        // Rgroup elements are siblings of the structure, inside the same MChemicalStruct element.
        NodeList children = chem.getParentNode().getChildNodes();
        for (int i = 0; i < children.getLength(); ++i) {
            Node n = children.item(i);
            if (n.getNodeType() != Node.ELEMENT_NODE || !n.getNodeName().equals("Rgroup")) {
                continue;
            }
            Element e = (Element) n;
            int id = Integer.parseInt(e.getAttribute("rgroupID"));
            int index = -1;
            NodeList members = e.getChildNodes();
            for (int j = 0; j < members.getLength(); ++j) {
                Node m = members.item(j);
                if (m.getNodeType() == Node.ELEMENT_NODE && m.getNodeName().equals("molecule")) {
                    Molecule member = new Molecule();
                    readStructure(m, false, member);
                    // Each member molecule is added under the same ID, and the index returned for
                    // the last one is kept. An Rgroup with no molecule children is skipped below.
                    index = rg.addRgroup(id, member);
                }
            }
            if (index < 0) {
                continue;
            }
            int rlogic = rg.getRlogic(index);
            if (e.getAttribute("thenR").length() != 0) {
                // The existing logic word is OR-ed with bit 0x8000 as a flag and the "then"
                // R-group number in bits 16 to 30. For thenR "2" that adds 0x8000 | 0x20000 =
                // 0x28000.
                rlogic |= 0x8000 | ((Integer.parseInt(e.getAttribute("thenR")) & 0x7fff) << 16);
            }
            if (e.getAttribute("restH").equalsIgnoreCase("on")) {
                // rest H sets the top bit, which makes the int negative.
                rlogic |= 0x80000000;
            }
            rg.setRlogic(index, rlogic);
            if (e.getAttribute("rlogicRange").length() != 0) {
                // The range text is handed over unparsed.
                rg.setRlogicRange(index, e.getAttribute("rlogicRange"));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // Reading stops at the first call that returns 0 or -1.
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    private static Element firstElement(Element root, String name) {
        NodeList l = root.getElementsByTagName(name);
        return l.getLength() != 0 ? (Element) l.item(0) : null;
    }

    private static Node firstChildElement(Node n) {
        NodeList l = n.getChildNodes();
        for (int i = 0; i < l.getLength(); ++i) {
            Node c = l.item(i);
            if (c.getNodeType() == Node.ELEMENT_NODE) {
                String name = c.getNodeName();
                // Names match without regard to case. Other children of an MChemicalStruct, such
                // as Rgroup elements, are not structures.
                if (name.equalsIgnoreCase("molecule") || name.equalsIgnoreCase("reaction")
                        || name.equalsIgnoreCase("reactionScheme")) {
                    return c;
                }
            }
        }
        return null;
    }

    private static String toXml(Node n) throws MolFormatException {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            // Without the declaration, the text can be wrapped inside the cml element in
            // readStructure.
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            t.transform(new DOMSource(n), new StreamResult(bos));
            // Decoded as UTF-8, the default encoding of the XML output method, since none is set.
            return bos.toString("UTF-8");
        } catch (TransformerException ex) {
            throw new MolFormatException(ex);
        } catch (IOException ex) {
            throw new MolFormatException(ex);
        }
    }
}
