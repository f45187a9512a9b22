/*
 * Keeps one shared pool of SAX parsers: createParser hands back a pooled parser if one is
 * available and otherwise builds a new one from a factory configured on first use, while
 * releaseParser puts a parser back into the pool. Both are synchronized on the single instance, so
 * concurrent callers do not race on the list or on factory setup.
 */
package beldetia.marvin.uif.builder.parser;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Singleton for parser usage across framework.
 * Has the functionality of parser creation and parser reuse for further framework reads.
 */
class SAXParserManager {
  private final static SAXParserManager INSTANCE = new SAXParserManager();
  private static SAXParserFactory parserFactory;
  private List parsers;

  public static SAXParserManager getInstance() {
    return INSTANCE;
  }

  public synchronized SAXParser createParser() throws SAXException {
    // Reuse is last-in first-out: the parser released most recently is taken from the end of the
    // list.
    if (parsers != null && !parsers.isEmpty()) {
      return (SAXParser) parsers.remove(parsers.size() - 1);
    }

    // The factory is configured once: non-validating, namespace-aware, with external general and
    // parameter entities and external DTD loading turned off where the implementation supports
    // those features.
    if (parserFactory == null) {
      parserFactory = SAXParserFactory.newInstance();
      parserFactory.setValidating(false);
      parserFactory.setNamespaceAware(true);
      disableFeature(parserFactory, "http://xml.org/sax/features/external-general-entities");
      disableFeature(parserFactory, "http://xml.org/sax/features/external-parameter-entities");
      disableFeature(parserFactory, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
    }

    try {
      return parserFactory.newSAXParser();
    } catch (ParserConfigurationException e) {
      throw new SAXException("Cannot create parser satisfying configuration parameters", e);
    }
  }

  // Turns off a parser feature if the factory supports it
  private static void disableFeature(SAXParserFactory factory, String feature) {
    try {
      factory.setFeature(feature, false);
    } catch (ParserConfigurationException | SAXException e) {
      // feature not supported by this parser
    }
  }

  public synchronized void releaseParser(SAXParser parser) {
    // Null is ignored so it never enters the pool and comes back from createParser.
    if (parser == null) {
      return;
    }
    if (parsers == null) {
      parsers = new ArrayList();
    }
    parsers.add(parser);
  }
}
