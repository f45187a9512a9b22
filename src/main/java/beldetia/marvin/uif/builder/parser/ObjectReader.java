/*
 * Turns in-memory keyboard-shortcut and UI customization objects into XML by acting as a SAX
 * XMLReader that emits events instead of reading input. The static write methods wrap the object
 * in an ObjectInputSource, pair it with a fresh reader in a SAXSource, and hand it to a JAXP
 * Transformer, which calls parse and serializes the events as indented XML. During parse, each
 * write method first queues attributes with addAttribute and then calls startElement. startElement
 * pushes the tag name, passes the queued attributes to the handler and clears them. endElement
 * pops that name, so open and close calls must pair up.
 */
package beldetia.marvin.uif.builder.parser;

import beldetia.marvin.uif.builder.impl.action.SchemeInfo;
import beldetia.marvin.uif.builder.impl.action.ShortcutInfo;
import beldetia.marvin.uif.builder.impl.action.ShortcutsInfo;
import beldetia.marvin.uif.builder.impl.config.AddConfigurationEntry;
import beldetia.marvin.uif.builder.impl.config.Configuration;
import beldetia.marvin.uif.builder.impl.config.ConfigurationEntry;
import beldetia.marvin.uif.builder.impl.config.CustomizationInfo;
import beldetia.marvin.uif.builder.impl.config.MenuBarEntry;
import beldetia.marvin.uif.builder.impl.config.ModifyConfigurationEntry;
import beldetia.marvin.uif.builder.impl.config.OrderConfigurationEntry;
import beldetia.marvin.uif.builder.impl.config.PopupConfigurationEntry;
import beldetia.marvin.uif.builder.impl.config.RemoveConfigurationEntry;
import beldetia.marvin.uif.builder.impl.config.ToolBarEntry;
import beldetia.marvin.uif.model.DisplayProperties;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.Separator;
import beldetia.marvin.uif.model.ToolBarGroup;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Stack;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * XMLReader implementation that actually does not read anything. It only creates SAX parser events, based on objects passed to it.
 */
public class ObjectReader implements XMLReader {
  private static final String DEFAULT_ENCODING = "UTF-8";

  /**
   * Spaces per nesting level, passed both as a factory attribute and as the indent-amount output
   * properties.
   */
  private static final int INDENT_NUMBER      = 2;

  /**
   * Content handler (SAX2)
   */
  private ContentHandler   contentHandler;

  /**
   * Error handler (SAX2)
   */
  private ErrorHandler     errorHandler;

  /**
   * Attributes collected for the next element
   */
  private AttributesImpl   atts = new AttributesImpl();

  /**
   * Node stack
   * Needed for SAX2 compatibility
   */
  private Stack<String>     tags;

  /**
   * Empty namespace URI used for every element and attribute, so the generated XML carries no
   * namespaces.
   */
  private static final String nsu = "";

  public ObjectReader() {
  }

  /**
   * Return the content handler
   */
  public ContentHandler getContentHandler() {
    return this.contentHandler;
  }

  /**
   * Return the error handler
   */
  public ErrorHandler getErrorHandler() {
    return this.errorHandler;
  }

  /**
   * Generate SAX events for the object held by the given ObjectInputSource
   */
  public void parse(InputSource source) throws IOException, SAXException {
    // A fresh stack per call drops any names left open by an earlier parse that stopped on an
    // exception.
    tags = new Stack<String>();

    if (!(source instanceof ObjectInputSource)) {
      throw new SAXException("ObjectReader can only work with source of ObjectInputSource!");
    }

    // Without a handler there is nowhere to send events, so the object is not walked at all and no
    // document events are fired.
    if (contentHandler == null) {
      return;
    }

    Object obj = ((ObjectInputSource)source).getObject();

    contentHandler.startDocument();
    // Any object that is neither shortcuts nor a customization is cast to a single Configuration;
    // another type fails that cast with ClassCastException.
    if (obj instanceof ShortcutsInfo) {
      writeShortcuts((ShortcutsInfo)obj);
    } else if (obj instanceof CustomizationInfo) {
      writeCustomization((CustomizationInfo)obj);
    } else {
      writeConfiguration((Configuration)obj);
    }
    contentHandler.endDocument();
  }

  /**
   * Not supported
   */
  public void parse(String id) throws IOException, SAXException {
    throw new UnsupportedOperationException();
  }

  /**
   * Set the content handler
   */
  public void setContentHandler(ContentHandler handler) {
    contentHandler = handler;
  }

  /**
   * Set the error handler
   */
  public void setErrorHandler(ErrorHandler handler) {
    errorHandler = handler;
  }

  /**
   * Write an empty element tag
   */
  private void writeEmptyElement(String tag) throws SAXException {
    startElement(tag);
    endElement();
  }

  /**
   * Start writing an element tag
   */
  private void startElement(String tag) throws SAXException {
    tags.push(tag);
    // The attributes queued since the last element go onto this tag and are then cleared so they
    // do not carry over to the next one; callers must therefore add attributes before calling
    // startElement.
    contentHandler.startElement(nsu, tag, tag, atts);
    atts.clear();
  }

  /**
   * Stop writing an element tag
   */
  private void endElement() throws SAXException {
    // Closes the innermost open element; a call without a matching earlier startElement makes the
    // pop throw EmptyStackException.
    String tag = tags.pop();
    contentHandler.endElement(nsu, tag, tag);
  }

  /**
   * Add an attribute to the element
   */
  private void addAttribute(String name, Object value) {
    // Null values are skipped, so unset optional properties produce no attribute; other values go
    // through toString(), e.g. Boolean true becomes "true" and Integer 3 becomes "3".
    if (value == null) {
      return;
    }
    atts.addAttribute(nsu, name, name, "CDATA", value.toString());
  }

  // Keyboard shortcuts

  /**
   * Write the shortcut schemes and the shortcuts.
   */
  private void writeShortcuts(ShortcutsInfo shortcuts) throws SAXException {
    // Added before startElement so it lands on the shortcuts element; all schemes are written
    // before any shortcut.
    addAttribute("active", shortcuts.getActive());
    startElement("shortcuts");

    for (SchemeInfo schemeInfo: shortcuts.getSchemes()) {
      writeScheme(schemeInfo);
    }

    for (ShortcutInfo shortcutInfo: shortcuts.getShortcuts()) {
      writeShortcut(shortcutInfo);
    }

    endElement();
  }


  /**
   * Write the entire customization (MenuBar and ToolBars)
   */
  private void writeCustomization(CustomizationInfo customization) throws SAXException {
    addAttribute("active", customization.getActive());
    startElement("customization");

    Configuration[] configurations = customization.getConfigurations();
    for (int i = 0; i < configurations.length; i++) {
      writeConfiguration(configurations[i]);
          }

    endElement();
  }

  /**
   * Write customization Scheme
   */
  private void writeConfiguration(Configuration scheme) throws SAXException {
    // A configuration with no entries, no display name and no parent produces no scheme element at
    // all, not even an empty one.
    if (scheme.getEntries().size() == 0
      && scheme.getDisplayName() == null
      && scheme.getParent() == null) {
      return;
    }

    addAttribute("id", scheme.getID());
    addAttribute("name", scheme.getDisplayName());
    addAttribute("parent", scheme.getParent());
    addAttribute("largeIcons", scheme.isLargeIcons());
    startElement("scheme");
    for (ConfigurationEntry uExt : scheme.getEntries()) {
      // Entry types not matched by any branch below are skipped without output.
      if (uExt instanceof AddConfigurationEntry ) {
        writeAddEntry((AddConfigurationEntry)uExt);
      } else if (uExt instanceof OrderConfigurationEntry) {
        writeOrderEntry((OrderConfigurationEntry)uExt);
      } else if (uExt instanceof ModifyConfigurationEntry) {
        writeModifyEntry((ModifyConfigurationEntry)uExt);
      } else if (uExt instanceof RemoveConfigurationEntry) {
        writeRemoveEntry((RemoveConfigurationEntry)uExt);
      } else if (uExt instanceof MenuBarEntry) {
        writeMenuBar(((MenuBarEntry)uExt).getMenuBar());
      } else if (uExt instanceof ToolBarEntry) {
        writeToolBar(((ToolBarEntry)uExt).getToolBar());
      } else if (uExt instanceof PopupConfigurationEntry) {
        writePopupEntry(((PopupConfigurationEntry)uExt).getPopup());
      } 
    }
    endElement();
  }

  /**
   * Write a single toolbar
   */
  private void writeToolBar(ToolBarGroup toolbar) throws SAXException {
    // saveItemProperties queues id, visible, name and icon first; the toolbar attributes that
    // follow join them on the same toolbar element.
    saveItemProperties(toolbar);
    // Style 0 is treated as the default and left out here, so only 1 and 2 appear, as "text" and
    // "icontext".
    if (toolbar.getButtonStyle() != 0) {
          addAttribute("style", getStyleString(toolbar.getButtonStyle()));
    }
    addAttribute("anchor", toolbar.getAnchor());
    // -1 marks an unset row or index and writes no attribute; e.g. row 3 becomes row="3".
    if (toolbar.getRow() != -1) {
      addAttribute("row", toolbar.getRow());
    }
    if (toolbar.getIndex() != -1) {
      addAttribute("index", toolbar.getIndex());
    }
    startElement("toolbar");
    writeItems(toolbar);
    endElement();
  }

  /**
   * Write a single menubar
   */
  private void writeMenuBar(ItemGroup menubar) throws SAXException {
    startElement("menubar");
    writeItems(menubar);
    endElement();
  }

  /**
   * Write a remove tag
   */
  private void writeRemoveEntry(RemoveConfigurationEntry remove) throws SAXException {
    addAttribute("path", remove.getPath());
        writeEmptyElement("remove");
  }

  /**
   * Write an order tag
   */
  private void writeOrderEntry(OrderConfigurationEntry order) throws SAXException {
    addAttribute("path", order.getPath());
    addAttribute("itemorder", order.getItemOrder());
        writeEmptyElement("order");
  }

  /**
   * Write an add tag
   */
  private void writeAddEntry(AddConfigurationEntry adder) throws SAXException {
    addAttribute("path", adder.getPath());
    addAttribute("anchor", adder.getAnchor());
    startElement("add");
    for (Item item : adder.getItems()) {
      // Each added item may be a group, separator or plain item, dispatched the same way as menu
      // contents.
      writeItemsImpl(item);
    }
    endElement();
  }

  /**
   * Write a list of elements (ItemGroup or Item)
   */
  private void writeItems(ItemGroup group) throws SAXException {
    for (int i = 0; i < group.getItemCount(); i++) {
      writeItemsImpl(group.getItem(i));
    }
  }

  /**
   * Write a single element (ItemGroup, Separator or Item)
   */
  private void writeItemsImpl(Item item) throws SAXException {
    // Groups recurse through writeItems to nest their children inside a menu element; separators
    // and plain items become empty elements.
    if (item instanceof ItemGroup) {
      writeItemGroup((ItemGroup)item);
    } else if (item instanceof Separator) {
      writeSeparator((Separator)item);
    } else {
      writeItem(item);
    }
  }

  /**
   * Write a separator
   */
  private void writeSeparator(Separator separator) throws SAXException {
    saveItemProperties(separator);
    writeEmptyElement("separator");
  }

  /**
   * Write a menu
   */
  private void writeItemGroup(ItemGroup menu) throws SAXException {
    saveItemProperties(menu);
    startElement("menu");
    writeItems(menu);
    endElement();
  }

  /**
   * Write a single Item
   */
  private void writeItem(Item item) throws SAXException {
    saveItemProperties(item);
    writeEmptyElement("item");
  }

  /**
   * Write a modify tag
   */
  private void writeModifyEntry(ModifyConfigurationEntry modify) throws SAXException {
    addAttribute("path", modify.getPath());
    addAttribute("icon", modify.getIcon());
    addAttribute("name", modify.getName());
    addAttribute("visible", modify.getVisible());
    // Unlike writeToolBar, style 0 is written here as "icon"; a null or unknown style gives null
    // and so no attribute.
    addAttribute("style", getStyleString(modify.getStyle()));
    addAttribute("anchor", modify.getAnchor());
    addAttribute("row", modify.getRow());
        addAttribute("index", modify.getIndex());
    writeEmptyElement("modify");
  }

  private void writePopupEntry(ItemGroup popup) throws SAXException {
    saveItemProperties(popup);
    startElement("popup");
    writeItems(popup);
    endElement();
  }

  /**
   * Write a Shortcut
   */
  private void writeShortcut(ShortcutInfo shortcut) throws SAXException {
    addAttribute("key", shortcut.getKeyStroke());
    // A missing command ID is written as an empty string rather than dropped, so every
    // keyboard-shortcut element carries commandID.
    addAttribute("commandID", shortcut.getCommandID() != null ? shortcut.getCommandID() : "");
    addAttribute("scheme", shortcut.getSchemeID());
    writeEmptyElement("keyboard-shortcut");
  }

  /**
   * Write a Shortcut scheme
   */
  private void writeScheme(SchemeInfo scheme) throws SAXException {
    addAttribute("id", scheme.getId());
    addAttribute("parent", scheme.getParentID());
    addAttribute("name", scheme.getDisplayName());
    // The deleted attribute appears only when true; schemes that are not deleted have none.
    if (scheme.isDeleted()) {
      addAttribute("deleted", Boolean.toString(true));
    }
    writeEmptyElement("scheme");
  }

  /**
   * Common DisplayProperties saver method for ItemGroups and Items
   */
  private void saveItemProperties(Item item) {
    addAttribute("id", item.getID());
    // visible is written only when false, so visible items carry no visible attribute.
    if (!item.isVisible()) {
      addAttribute("visible", Boolean.FALSE.toString());
    }

    // Name and icon come from the display properties; with none set, only id and possibly visible
    // are queued.
    DisplayProperties disprop = item.getDisplayProperties();
    if (disprop != null) {
      addAttribute("name", disprop.getDisplayName());

      addAttribute("icon", disprop.getIconPath());
    }
  }

  /**
   * Maps the numeric style to its XML name: 0 to "icon", 1 to "text", 2 to "icontext"; null or any
   * other value gives null, which addAttribute skips.
   */
  public static String getStyleString(Integer style) {
    if (style == null) {
      return null;
    }
    switch (style) {
      case 0:
        return "icon";
      case 1:
        return "text";
      case 2:
        return "icontext";
    }
    return null;
  }

  // -----------------------------------------------------------------
  // Unsupported XMLReader methods

  public DTDHandler getDTDHandler() {
    // Events come from objects rather than parsed text, so DTD and entity handlers are not used:
    // the getters return null and the setters ignore their input.
    return null;
  }

  public EntityResolver getEntityResolver() {
    return null;
  }

  public void setDTDHandler(DTDHandler handler) {
  }

  public void setEntityResolver(EntityResolver handler) {
  }

  public boolean getFeature(String name)
  throws SAXNotRecognizedException, SAXNotSupportedException {
    // Every feature is reported as off and requests to set features or properties are ignored.
    return false;
  }

  public Object getProperty(String name)
  throws SAXNotRecognizedException, SAXNotSupportedException {
    return null;
  }

  public void setFeature(String name, boolean enable)
  throws SAXNotRecognizedException, SAXNotSupportedException {
  }

  public void setProperty(String name, Object value)
  throws SAXNotRecognizedException, SAXNotSupportedException {
  }

  // convenience method
  private static void write(Source in, Result out) throws TransformerException {
      // The transformer has no stylesheet, so it copies the source events to the result, formatted
      // by the output properties below.
      Transformer tranny = createTransformer();

      tranny.setOutputProperty(OutputKeys.INDENT, "yes");
      tranny.setOutputProperty(OutputKeys.ENCODING, DEFAULT_ENCODING);
      tranny.setOutputProperty(OutputKeys.METHOD, "xml");

      // Indent width is set under both the xslt and xalan keys, as different Transformer
      // implementations read different ones; a namespaced key the implementation does not know is
      // ignored rather than rejected.
      tranny.setOutputProperty("{http://xml.apache.org/xslt}indent-amount",Integer.toString(INDENT_NUMBER));
      tranny.setOutputProperty("{http://xml.apache.org/xalan}indent-amount",Integer.toString(INDENT_NUMBER));

      tranny.transform(in, out);
  }
  private static Transformer createTransformer() throws TransformerConfigurationException {
      TransformerFactory factory = TransformerFactory.newInstance();
      try {
          // Factories that do not support this attribute throw IllegalArgumentException, which is
          // caught so creation still goes ahead using the output properties set in write.
          factory.setAttribute("indent-number", new Integer(INDENT_NUMBER));
      } catch(IllegalArgumentException iae){
          // attribute not supported by this factory
      }
      return factory.newTransformer();
  }

  // convenience method
  private static void write(XMLReader xr, InputSource source, OutputStream out)
  throws TransformerException {
      // The SAXSource makes the transformer set its own handler on xr and call xr.parse(source),
      // which generates the events serialized into out.
      SAXSource in = new SAXSource(xr, source);
      StreamResult result = new StreamResult(out);

      write(in, result);
  }

  // convenience method
  public static void write(ShortcutsInfo shortcutsInfo, OutputStream out)
  throws TransformerException {
      // A new reader per call keeps the tag stack and queued attributes separate between writes.
      ObjectReader objectIn = new ObjectReader();
      ObjectInputSource in = new ObjectInputSource(shortcutsInfo);

      write(objectIn, in, new BufferedOutputStream(out));
  }

  // convenience method
  public static void write(CustomizationInfo info, OutputStream out)
  throws TransformerException {
      ObjectReader objInput = new ObjectReader();
      ObjectInputSource in = new ObjectInputSource(info);

      write(objInput, in, new BufferedOutputStream(out));
  }
}
