/*
 * Serializes a list of licenses into an indented XML document under a BeldeTia root, either to a
 * named file or to a caller's stream. The file variant opens and closes the file and delegates to
 * the stream variant. The stream variant builds a DOM with a leading comment, then one License
 * element per license holding Field, Restriction and Signature children, and writes it out with an
 * identity transform.
 */
package beldetia.license;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLWriter {

	public void writeXML(ArrayList<License> licenses, String filename) throws Exception {
		// try-with-resources closes the file even if writing throws; the message prints only after
		// a normal close.
		try (FileOutputStream out = new FileOutputStream(filename)) {
			writeXML(licenses , out);
		}
		System.out.println("XML Output Save to File: " + filename);
	}

	public void writeXML(ArrayList<License> licenses, OutputStream stream) throws Exception {

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		DocumentBuilder builder = factory.newDocumentBuilder();

		Document document = builder.newDocument();
		// Appended before the root, so this comment precedes BeldeTia at document level.
		Comment comment = document.createComment("PLEASE DO NOT MODIFY THIS FILE AND BE AWARE THAT THE FILE CONTAINS CONFIDENTIAL INFORMATION.");
		document.appendChild(comment);

		Element rootElem = document.createElement("BeldeTia");

		for (License license : licenses) {
			Element licenseElem = document.createElement("License");
			// Fields are indexed from 0 to getFieldCount()-1; a null value skips the whole Field
			// element, so absent fields produce no element.
			for (int i=0; i<license.getFieldCount(); i++) {
				if (license.getFieldValue(i) != null) {
					Element fieldElem = document.createElement("Field");
					fieldElem.setAttribute("Name", license.getFieldName(i));
					fieldElem.setAttribute("Value", license.getFieldValue(i));
					licenseElem.appendChild(fieldElem);
				}
			}

			// Restriction elements follow all Field elements, in the order getRestrictionNames
			// iterates.
			Iterator iter = license.getRestrictionNames().iterator();
			while (iter.hasNext()) {
				Element restrictionElem = document.createElement("Restriction");
				String name = (String) iter.next();
				restrictionElem.setAttribute("Name", name);
				restrictionElem.setAttribute("Value", license.getRestriction(name));
				licenseElem.appendChild(restrictionElem);
			}

			// A license without a signature is written with no Signature element.
			if (license.getSignature() != null) {
				Element signatureElem = document.createElement("Signature");
				signatureElem.setAttribute("Value", license.getSignature());
				licenseElem.appendChild(signatureElem);
			}
			rootElem.appendChild(licenseElem);
		}

		// The root is attached only after every license is added; a DOM document holds a single
		// root element, placed here after the comment.
		document.appendChild(rootElem);

		TransformerFactory transFactory = TransformerFactory.newInstance();
		// With no stylesheet the transformer copies the DOM as it is; INDENT yes adds line breaks
		// and indentation. The stream is not closed here, so the caller keeps ownership of it.
		Transformer transformer = transFactory.newTransformer();
				transformer.setOutputProperty(OutputKeys.INDENT,"yes");
        		DOMSource source = new DOMSource(document);
        		StreamResult result = new StreamResult(stream);
        		transformer.transform(source, result);
	}

}
