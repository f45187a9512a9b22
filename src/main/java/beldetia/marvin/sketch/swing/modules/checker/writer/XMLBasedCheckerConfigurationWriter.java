package beldetia.marvin.sketch.swing.modules.checker.writer;

import java.io.OutputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;
import beldetia.marvin.sketch.swing.modules.checker.items.AbbreviatedGroupCheckerItem;
import beldetia.marvin.sketch.swing.modules.checker.items.AromaticityErrorCheckerItem;
import beldetia.marvin.sketch.swing.modules.checker.items.AtomTypeCheckerItem;
import beldetia.marvin.sketch.swing.modules.checker.items.BondLengthCheckerItem;
import beldetia.marvin.sketch.swing.modules.checker.items.ExplicitHydrogenCheckerItem;
import beldetia.marvin.sketch.swing.modules.checker.items.RingStrainErrorCheckerItem;

/**
 * Writes a checker configuration as XML: a "checkers" root with an element
 * for each item, named by the id of the item, with the settings of the item
 * as attributes (the ones the configuration reader reads).
 */
public class XMLBasedCheckerConfigurationWriter {

    /**
     * Writes the items.
     */
    public void writeConfiguration(List<CheckerConfigurationItem> itemList, OutputStream outputStream) {
        try {
            Document doc = createDocument();
            Element root = doc.createElement("checkers");
            doc.appendChild(root);
            for (CheckerConfigurationItem item : itemList) {
                root.appendChild(createElementFromItem(doc, item));
            }
            transformDocument(doc, outputStream);
        } catch (ParserConfigurationException ex) {
            ex.printStackTrace();
        }
    }

    protected Document createDocument() throws ParserConfigurationException {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }

    /**
     * Creates the element of an item with its settings.
     */
    protected Element createElementFromItem(Document doc, CheckerConfigurationItem item) {
        Element e = doc.createElement(item.getId());
        if (item instanceof AbbreviatedGroupCheckerItem) {
            AbbreviatedGroupCheckerItem i = (AbbreviatedGroupCheckerItem) item;
            e.setAttribute("contracted", String.valueOf(i.isContracted()));
            e.setAttribute("expanded", String.valueOf(i.isExpanded()));
        } else if (item instanceof AromaticityErrorCheckerItem) {
            AromaticityErrorCheckerItem i = (AromaticityErrorCheckerItem) item;
            if (i.getType() != null) {
                e.setAttribute("type", i.getType().name().toLowerCase());
            }
        } else if (item instanceof AtomTypeCheckerItem) {
            e.setAttribute("types", ((AtomTypeCheckerItem) item).getTypes());
        } else if (item instanceof BondLengthCheckerItem) {
            BondLengthCheckerItem i = (BondLengthCheckerItem) item;
            e.setAttribute("short", String.valueOf(i.isShort()));
            e.setAttribute("long", String.valueOf(i.isLong()));
        } else if (item instanceof ExplicitHydrogenCheckerItem) {
            ExplicitHydrogenCheckerItem i = (ExplicitHydrogenCheckerItem) item;
            e.setAttribute("lonely", String.valueOf(i.isLonely()));
            e.setAttribute("charged", String.valueOf(i.isCharged()));
            e.setAttribute("mapped", String.valueOf(i.isMapped()));
            e.setAttribute("isotopic", String.valueOf(i.isIsotopic()));
            e.setAttribute("radical", String.valueOf(i.isRadical()));
            e.setAttribute("wedged", String.valueOf(i.isWedged()));
        } else if (item instanceof RingStrainErrorCheckerItem) {
            RingStrainErrorCheckerItem i = (RingStrainErrorCheckerItem) item;
            e.setAttribute("transDoubleBond", String.valueOf(i.isTransDoubleBond()));
            e.setAttribute("cumulatedDoubleBond", String.valueOf(i.isCumulatedDoubleBond()));
            e.setAttribute("tripleBond", String.valueOf(i.isTripleBond()));
        }
        return e;
    }

    /**
     * Writes the document, indented, to the stream.
     */
    protected void transformDocument(Document doc, OutputStream outputStream) {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            t.transform(new DOMSource(doc), new StreamResult(outputStream));
        } catch (TransformerException ex) {
            ex.printStackTrace();
        }
    }
}
