package beldetia.config.struct;

import java.util.Iterator;

import javax.swing.DefaultListModel;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * List model holding dom4j elements (the repeated entries of a configuration section). The
 * elements themselves are kept and returned by elementAt; the list shows each as its attributes,
 * "name=value" separated by commas, or its text when it has no attributes.
 */
public class Dom4jListModel extends DefaultListModel {

    public Object getElementAt(int index) {
        Object o = super.getElementAt(index);
        if (!(o instanceof Element)) {
            return o;
        }
        Element el = (Element) o;
        StringBuffer buffer = new StringBuffer();
        for (Iterator it = el.attributeIterator(); it.hasNext();) {
            Attribute a = (Attribute) it.next();
            if (buffer.length() > 0) {
                buffer.append(", ");
            }
            buffer.append(a.getName()).append('=').append(a.getValue());
        }
        if (buffer.length() == 0) {
            buffer.append(el.getTextTrim());
        }
        return buffer.toString();
    }
}
