package beldetia.util;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Utility class for simple XPath-like lookups.
 */
public class XPathUtil {

    /**
     *
     * @param path expected xpath expression like a/b/c/d,
     * normalized xpath expression can start and end with '/' character
     * @param root root Element
     * @return null if node list doesn't exists. Else node list.
     */
    public static NodeList getFirstNodeListFromPath(String path, Element root){
        if (path == null || root == null) return null;

        if (path.startsWith("/")) {
            path = path.substring(1);
        }

        if (path.endsWith("/")) {
            path = path.substring(0, path.length());
        }

        String[] toks = path.split("/");

        NodeList list = root.getElementsByTagName(toks[0]);
        for (int i = 1, m = toks.length; i < m; i++) {
            Element ch = (Element) list.item(0);
            if (ch == null) return null;

            list = ch.getElementsByTagName(toks[i]);
        }

        return list;
    }

}
