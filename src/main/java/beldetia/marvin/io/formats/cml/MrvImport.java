package beldetia.marvin.io.formats.cml;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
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
 * structures in &lt;MChemicalStruct&gt; elements (a molecule, a reaction or a reaction scheme).
 * The structure of the first chemical structure element is read by the CML import; a file
 * without MDocument is read as plain CML.
 */
public class MrvImport extends CMLImport implements MrvReservedWords {

    private MolInputStream mrvStream;

    public void initMolImport(MolInputStream mis) throws MolFormatException, IOException {
        mrvStream = mis;
        super.initMolImport(mis);
    }

    public boolean readMol(Molecule mol) throws MolFormatException, IOException {
        byte[] data = readAll(mrvStream);
        Document doc;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(false);
            f.setExpandEntityReferences(false);
            doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(data));
        } catch (ParserConfigurationException ex) {
            throw new MolFormatException(ex);
        } catch (SAXException ex) {
            throw new MolFormatException(ex);
        }
        Element root = doc.getDocumentElement();
        Element mdoc = root.getTagName().equals("MDocument") ? root
                : firstElement(root, "MDocument");
        Node chem = null;
        if (mdoc != null) {
            NodeList structs = mdoc.getElementsByTagName("MChemicalStruct");
            for (int i = 0; i < structs.getLength() && chem == null; ++i) {
                chem = firstChildElement(structs.item(i));
            }
        }
        byte[] cml;
        if (chem != null) {
            cml = ("<cml>" + toXml(chem) + "</cml>").getBytes("UTF-8");
        } else if (mdoc != null) {
            // a document without structure
            mol.clearForImport("mrv");
            return false;
        } else {
            cml = data;
        }
        MolInputStream in = new MolInputStream(new ByteArrayInputStream(cml), "cml", "UTF-8");
        super.initMolImport(in);
        boolean ok;
        if (chem != null && !chem.getNodeName().equalsIgnoreCase("molecule")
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
        mol.setInputFormat("mrv");
        return ok;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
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
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            t.transform(new DOMSource(n), new StreamResult(bos));
            return bos.toString("UTF-8");
        } catch (TransformerException ex) {
            throw new MolFormatException(ex);
        } catch (IOException ex) {
            throw new MolFormatException(ex);
        }
    }
}
