package beldetia.config.converter;

import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Builds the default instance of a configuration schema: the first top-level xsd:element gives
 * the root; every xsd:element declared inside an element (through its complexType and any
 * sequence, all or choice) gives one child element, and every xsd:attribute an attribute whose
 * value is the declared fixed value, else the default, else empty. An element declared with text
 * content gets its fixed or default value as text.
 */
public class SchemaToInstance {

    /** The namespace of XML Schema. */
    public static final String XSD_NAMESPACE = "http://www.w3.org/2001/XMLSchema";

    /**
     * @param schema the schema document
     * @return the default instance, or null when the schema's root is not an XML Schema
     *         xsd:schema element or declares no top-level element
     */
    public Document convert(Document schema) {
        if (schema == null) {
            return null;
        }
        Element schemaRoot = schema.getRootElement();
        if (!XSD_NAMESPACE.equals(schemaRoot.getNamespaceURI()) || !"schema".equals(schemaRoot.getName())) {
            return null;
        }
        Element rootDecl = firstXsdChild(schemaRoot, "element");
        if (rootDecl == null) {
            return null;
        }
        Document instance = DocumentHelper.createDocument();
        Element root = instance.addElement(rootDecl.attributeValue("name"));
        fill(root, rootDecl);
        return instance;
    }

    /**
     * Adds the attributes, text and child elements an element declaration describes.
     */
    private void fill(Element target, Element declaration) {
        String text = valueOf(declaration);
        if (text.length() > 0) {
            target.setText(text);
        }
        walk(target, declaration);
    }

    /**
     * Goes through the content of a declaration: attributes and elements are added, and
     * complexType, complexContent, simpleContent, extension, sequence, all and choice are entered.
     */
    private void walk(Element target, Element declarationPart) {
        for (Iterator it = declarationPart.elementIterator(); it.hasNext();) {
            Element child = (Element) it.next();
            if (!XSD_NAMESPACE.equals(child.getNamespaceURI())) {
                continue;
            }
            String kind = child.getName();
            if ("attribute".equals(kind)) {
                String name = child.attributeValue("name");
                if (name != null) {
                    target.addAttribute(name, valueOf(child));
                }
            } else if ("element".equals(kind)) {
                String name = child.attributeValue("name");
                if (name != null) {
                    fill(target.addElement(name), child);
                }
            } else if ("complexType".equals(kind) || "complexContent".equals(kind)
                    || "simpleContent".equals(kind) || "extension".equals(kind)
                    || "sequence".equals(kind) || "all".equals(kind) || "choice".equals(kind)) {
                walk(target, child);
            }
        }
    }

    /**
     * @return the fixed value of a declaration, else its default, else ""
     */
    private String valueOf(Element declaration) {
        String fixed = declaration.attributeValue("fixed");
        if (fixed != null) {
            return fixed;
        }
        String def = declaration.attributeValue("default");
        return (def == null) ? "" : def;
    }

    private Element firstXsdChild(Element parent, String name) {
        for (Iterator it = parent.elementIterator(); it.hasNext();) {
            Element child = (Element) it.next();
            if (XSD_NAMESPACE.equals(child.getNamespaceURI()) && name.equals(child.getName())) {
                return child;
            }
        }
        return null;
    }
}
