/*
 * Keeps a dom4j Document together with a JTree of ConfigTreeNode objects that mirrors its
 * elements, and applies edits to both at once. Edits act on the tree's current selection, whose
 * getNodePath result is used as an XPath into the document to find the matching element. The
 * remaining methods query or export the document: XPath match counts, the XML text and the root's
 * schemaLocation attribute.
 */
package beldetia.config;

import beldetia.config.struct.ConfigTreeNode;

import java.util.Iterator;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ConfigInstance {
  Document doc;
  JTree tree;

  /**
   * Wraps a root element in a new document; the tree gets only a node for the root, even if the
   * element already has children.
   */
  public ConfigInstance(Element root){
    doc = DocumentHelper.createDocument(root);
    tree = new JTree(new ConfigTreeNode(root));
  }

  /**
   * Builds the tree from an existing document, one node per element, via recurseBuildTree.
   */
  public ConfigInstance(Document indoc){
    doc = indoc;
    ConfigTreeNode root = new ConfigTreeNode(doc.getRootElement());
    recurseBuildTree(root,doc.getRootElement());
    tree = new JTree(root);
  }

  /**
   * Depth-first: each child element gets a node appended to its parent's node in document order,
   * which remove relies on to match tree positions to element positions.
   */
  private void recurseBuildTree(ConfigTreeNode node,Element element){
    Iterator kids = element.elementIterator();
    while(kids.hasNext()){
      Element nextEl = (Element)kids.next();
      ConfigTreeNode newNode = new ConfigTreeNode(nextEl);
      node.add(newNode);
      recurseBuildTree(newNode,nextEl);
    }
  }

  public JTree getTree(){
    return tree;
  }

  public void addChild(Element child){
    DefaultTreeModel model = (DefaultTreeModel)tree.getModel();
    ConfigTreeNode selNode = (ConfigTreeNode)tree.getLastSelectedPathComponent();
    // Requires a selection, since getChildCount is called on the selected node at once; the count
    // is taken before adding, so it is the index the new last child takes.
    int kidCount = selNode.getChildCount();
    //get the path to chosen element
    String xPath = selNode.getNodePath();
    Element selEl = (Element)doc.selectSingleNode(xPath);
    selEl.add(child);
    ConfigTreeNode childNode = new ConfigTreeNode(child);
    selNode.add(childNode);
    model.insertNodeInto(childNode,selNode,kidCount);
    tree.scrollPathToVisible(new TreePath(childNode.getPath()));
    tree.setSelectionPath(new TreePath(childNode.getPath()));
  }

  public void remove(){
    ConfigTreeNode selNode = (ConfigTreeNode)tree.getLastSelectedPathComponent();
    // Requires a selected node with a parent; its position among its tree siblings picks the
    // element at the same position among the parent element's children.
    int index = selNode.getParent().getIndex(selNode);
    Element parentEl = (Element)doc.selectSingleNode(selNode.getNodePath()+"/parent::*");
    List matchingEls = parentEl.elements();
    Element forRemoval = (Element)matchingEls.get(index);
    DefaultTreeModel model = (DefaultTreeModel)tree.getModel();
    // The model removal notifies the JTree so the node leaves the view; detach then takes the
    // element out of the document.
    model.removeNodeFromParent(selNode);
    forRemoval.detach();
  }

  /**
   * Returns how many document nodes match xPath, or -1 only if selectNodes gives null.
   */
  public int getElementCount(String xPath){
    List nodes = doc.selectNodes(xPath);
    if (nodes == null)
      return -1;
    return nodes.size();
  }

  public Document getDocument(){
    return doc;
  }

  public String getXML(){
    return doc.asXML();
  }

  public String getSchemaLocation(){
    Element root = doc.getRootElement();
    // Looks up the root's attribute named schemaLocation and returns null when it is absent.
    String location = root.attributeValue("schemaLocation");
    return location;
  }
}
