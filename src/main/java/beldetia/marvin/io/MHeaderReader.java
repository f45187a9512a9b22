package beldetia.marvin.io;

import beldetia.struc.MPropertyContainer;

/**
 * A record reader of an XML file whose records share a document header: the XML declaration,
 * the root element and global properties.
 */
public interface MHeaderReader {

    /** Returns the XML declaration of the file, or "". */
    String getXmlDeclarationHeader();

    /** Returns the start tag of the root element, or null if there is none. */
    String getRootElement();

    /** Returns the global properties of the file, or null. */
    MPropertyContainer getMarvinProperties();
}
