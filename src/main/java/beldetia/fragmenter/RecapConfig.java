/*
 * Loads fragmenter settings from an XML configuration: a list of query molecules read from Mol
 * entries under Notlist, plus the cut limits and the ring option under Params. Each constructor
 * stores the directory first and then calls readConfig, because setNotlist passes that directory
 * to ConfigTools when it resolves Structure references.
 */
package beldetia.fragmenter;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.util.ConfigTools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class RecapConfig {
  /**
   * Stays null until readConfig runs; afterwards it is an array, empty when Notlist is absent or
   * has no Mol children.
   */
  private Molecule [] notlist = null;
  /**
   * These defaults remain whenever Limits omits the matching attribute.
   */
  private int maxcutcount = Integer.MAX_VALUE;
  private int minatomcount = 0;
  private boolean cutRingCHetero = false;
  private String dir = null;

  public RecapConfig(File file) throws IOException {
      // File.getParent returns null for a bare file name, so dir can be null here.
      dir = file.getParent();
      readConfig(file);
  }
  public RecapConfig(Element root,String dir) throws IOException {
      this.dir = dir;
      readConfig(root);
  }

  public Molecule [] getNotlist() {
      return notlist;
  }
  public int getMaxCutCount() {
      return maxcutcount;
  }
  public int getMinAtomCount() {
      return minatomcount;
  }
  public boolean getCutRingCHetero() {
      return cutRingCHetero;
  }
  public void readConfig(File file) throws IOException {
      Element root = null;
      try {
          SAXReader reader = new SAXReader();
          // do not resolve external entities or DTDs
          reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
          reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
          reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
          Document doc = reader.read(file);
          root = doc.getRootElement();
      } catch (Exception e) {
          e.printStackTrace();
          throw new IOException("Error occured during XML parsing.");
      }
      readConfig(root);
  }

  public void readConfig(Element root) throws IOException {
      // A missing child yields null, which setNotlist and setParams treat as an absent section.
      Element notlistRoot = (Element) root.selectSingleNode("Notlist");
      Element paramsRoot = (Element) root.selectSingleNode("Params");
      setNotlist(notlistRoot);
      setParams(paramsRoot);
  }

  public void setNotlist(Node root) throws IOException {
      // Rebuilt on every call, so calling readConfig again replaces the notlist completely, while
      // params keep earlier values for attributes left out.
      ArrayList molecules = new ArrayList();
      if (root != null) {
          List children = root.selectNodes("Mol");
          int n = children.size();
          for (int i = 0; i < n; i++) {
              Element element = (Element) children.get(i);
              String type = element.attributeValue("Type");
              String structure = element.attributeValue("Structure");
              if (structure == null) {
                  throw new IOException("Structure attribute is mandatory for Mol elements.");
              }
              MolImporter importer = ConfigTools.getQueryMolImporter(structure,type,dir);
              Molecule mol = null;
              // One Structure can yield several molecules; two Mol entries yielding 3 and 1
              // molecules give a 4-entry array.
              while ((mol = importer.read()) != null) {
                  molecules.add(mol);
              }
              importer.close();
          }
      }
      notlist = new Molecule[molecules.size()];
      molecules.toArray(notlist);
  }

  public void setParams(Element root) throws IOException {
      if (root != null) {
          Element limits = (Element) root.selectSingleNode("Limits");
          Element options = (Element) root.selectSingleNode("Options");
          if (limits != null) {
              String maxcuts = limits.attributeValue("MaxCutCount");
              if (maxcuts != null) {
                  try {
                      // For example, "5" gives 5, but "5.0" throws an IOException that names the
                      // value.
                      maxcutcount = Integer.parseInt(maxcuts);
                  } catch (NumberFormatException e) {
                      throw new IOException("MaxCutCount is not an integer: " + maxcuts);
                  }
              }
              String minatoms = limits.attributeValue("MinAtomCount");
              if (minatoms != null) {
                  try {
                      minatomcount = Integer.parseInt(minatoms);
                  } catch (NumberFormatException e) {
                      throw new IOException("MinAtomCount is not an integer: " + minatoms);
                  }
              }
          }
          if (options != null) {
              // The empty default makes a missing attribute false; only "true" in any case sets
              // it, so "TRUE" gives true and "yes" gives false.
              String cutRingCHeteroStr = options.attributeValue("CutRingCHetero","");
              cutRingCHetero = cutRingCHeteroStr.equalsIgnoreCase("true");
          }
      }
  }
}
