/*
 * Builds an object tree from action and UI XML using SAX callbacks. For each known tag,
 * startElement creates one object and pushes it. endElement pops that object and attaches it to
 * the object now on top of the stack, which is its parent. The way it attaches is chosen by tag
 * name and sometimes by the parent's runtime type. A second stack of bundle scopes grows and
 * shrinks with the object stack, so each open element knows which resource bundle, and which
 * localization mode, applies to its attributes. When the outermost element closes, its object
 * becomes the result; the static parse method wraps all of this around a pooled SAX parser.
 */
package beldetia.marvin.uif.builder.parser;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.action.Category;
import beldetia.marvin.uif.action.manager.LazyActionGroup;
import beldetia.marvin.uif.action.support.DefaultActionProperties;
import beldetia.marvin.uif.action.support.LabelInfo;
import beldetia.marvin.uif.builder.impl.action.ActionDescriptor;
import beldetia.marvin.uif.builder.impl.action.ActionFactoryDescriptor;
import beldetia.marvin.uif.builder.impl.action.ActionGroupDescriptor;
import beldetia.marvin.uif.builder.impl.action.ActionSet;
import beldetia.marvin.uif.builder.impl.action.Module;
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
import beldetia.marvin.uif.model.DefaultItem;
import beldetia.marvin.uif.model.DefaultItemGroup;
import beldetia.marvin.uif.model.DefaultToolbarGroup;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.Separator;
import beldetia.marvin.uif.model.ToolBarGroup;
import beldetia.marvin.uif.util.MappedResourceBundle;
import beldetia.marvin.uif.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Stack;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parser for parsing action-ui XML descriptions
 */
public class ObjectParser extends DefaultHandler {

    /**
     * Objects for the currently open elements, innermost on top; while an element's children are
     * parsed, its own object is the one a child sees with peek.
     */
    private Stack<Object>                      stack;
    /**
     * Always the same depth as the object stack; each entry is the bundle scope of the element at
     * the same depth, copied from the entry below it when that element opened.
     */
    private Stack<BundleInfo>                  bundleStack;
    /**
     * Assigned only when a pop leaves the object stack empty, so it holds the outermost element's
     * object.
     */
    private Object                             root;
    /**
     * Bundle used for an element opened while no scope exists yet; it may be null, and then
     * attribute values are returned as written.
     */
    private ResourceBundle                     bundle;

    /**
     * Default constructor
     */
    public ObjectParser() {
        // With no bundle, localization only happens once a bundle element inside the document
        // supplies one.
        this(null);
    }

    /**
     * Creates a new <code>ObjectParser</code> using the given resource bundle for translations
     * @param bundle the resource bundle used for localizing parsed information
     */
    public ObjectParser(final ResourceBundle bundle) {
        this.bundle = bundle;
        stack = new Stack<>();
        bundleStack = new Stack<>();
    }

    //<editor-fold defaultstate="collapsed" desc="SAX methods">
    public void startDocument() throws SAXException {
    }

    public void endDocument() throws SAXException {
    }

    /**
     * Returns the parsed object
     * @return the parsed structure
     */
    public Object getResult() {
        // Stays null until the outermost element has closed, so a parse that fails part way leaves
        // it unset.
        return root;
    }

    /**
     * Dispatches on localName, and each branch pushes exactly one object, so stack depth equals
     * element nesting depth; endElement relies on this. An unrecognized tag raises SAXException
     * and aborts the parse.
     */
    public void startElement(final String uri, final String localName,
                             final String qName, final Attributes attributes)
        throws SAXException {

        if ("action".equals(localName)) {

            // The descriptor's id, class, category and display properties are read from the
            // attributes here; its parent is only bound when the element closes.
            push(createAction(attributes));
        } else if ("action-group".equals(localName)) {

            push(createActionGroup(attributes));
        } else if ("action-set".equals(localName)) {

            // Holds the categories, actions, shortcuts and schemes that are added as child
            // elements close.
            push(new ActionSet());
        } else if ("action-ui".equals(localName)) {

            push(createConfiguration(attributes));
        } else if ("actions".equals(localName)) {

            push(createActions(attributes));
        } else if ("add".equals(localName)) {

            // Path and anchor are optional here and may be null, unlike remove, which requires
            // path.
            push(new AddConfigurationEntry(attributes.getValue("path"),
                                           attributes.getValue("anchor")));
        } else if ("bundle".equals(localName)) {

            // The bundle is resolved as soon as the element opens, so a missing base name fails
            // before any children are read.
            push(createBundle(attributes));
        } else if ("category".equals(localName)) {

            push(createCategory(attributes));
        } else if ("customization".equals(localName)) {

            push(new CustomizationInfo(attributes.getValue("active")));
        } else if ("context".equals(localName)) {

            push(createContext(attributes));
        } else if ("entry".equals(localName)) {

            push(createEntry(attributes));
        } else if ("factory".equals(localName)) {

            push(createFactory(attributes));
        } else if ("item".equals(localName)) {

            push(createItem(attributes));
        } else if ("keyboard-shortcut".equals(localName)) {

            push(createKeyboardShortcut(attributes));
        } else if ("modify".equals(localName)) {

            push(createModifiyEntry(attributes));
        } else if ("module".equals(localName)) {

            push(new Module());
        } else if ("menu".equals(localName)) {

            push(createMenu(attributes));
        } else if ("menubar".equals(localName)) {

            // The menubar group always gets the fixed id "menubar"; it takes no attributes.
            push(new DefaultItemGroup("menubar"));
        } else if ("order".equals(localName)) {

            push(new OrderConfigurationEntry(attributes.getValue("path"),
                                             attributes.getValue("itemorder")));
        } else if ("popup".equals(localName)) {

            push(createPopup(attributes));
        } else if ("remove".equals(localName)) {

            push(new RemoveConfigurationEntry(getMandatoryAttribute(attributes, "path")));
        } else if ("scheme".equals(localName)) {

            // The same tag means either a UI configuration or a shortcut scheme, depending on the
            // enclosing element; see createScheme.
            push(createScheme(attributes));
        } else if ("separator".equals(localName)) {

            // Produces a group entry inside an action group, and a UI separator anywhere else.
            push(createSeparator(attributes));
        } else if ("shortcuts".equals(localName)) {

            push(createShortcuts(attributes));
        } else if ("toolbar".equals(localName)) {

            push(createToolBar(attributes));
        } else if ("value".equals(localName)) {

            // Built exactly like an action; on close it becomes a child of the enclosing action
            // descriptor instead of joining an action list.
            push(createAction(attributes));
        } else {

            throw new SAXException("Unknown tag: " + localName);
        }
    }

    /**
     * The pop comes first, so peek returns the parent. Each cast assumes a particular parent type,
     * so wrong nesting fails with a ClassCastException rather than a SAXException.
     */
    public void endElement(final String uri, final String localName,
                           final String qName) throws SAXException {

        // Popping also discards this element's bundle scope entry.
        final Object object = pop();
        // The parent is an ActionsInfo, which overwrites the descriptor's category with the
        // category of its actions element.
        if ("action".equals(localName)) {

            ((ActionsInfo) stack.peek()).addAction((ActionDescriptor) object);
        } else if ("action-ui".equals(localName)) {

            // action-ui may be the document root; it is attached only when it sits inside a
            // module.
            if (!stack.isEmpty()) {
                ((Module) stack.peek()).addConfiguration((Configuration) object);
            }
        } else if ("actions".equals(localName)) {

            ((ActionSet) stack.peek()).add(((ActionsInfo) object).actions);
        } else if ("action-group".equals(localName)) {

            ((ActionsInfo) stack.peek()).addAction((ActionGroupDescriptor) object);
        } else if ("action-set".equals(localName)) {

            // As with action-ui, an action-set may be the root, and it joins a module only when
            // nested in one.
            if (!stack.isEmpty()) {
                ((Module) stack.peek()).setActionSet((ActionSet) object);
            }
        } else if ("add".equals(localName)) {
            ((Configuration) stack.peek()).addEntry((ConfigurationEntry)object);

        } else if ("bundle".equals(localName)) {

            // A bundle is not attached to its parent; it replaces the parent's scope entry, which
            // affects the parent's later children.
            setBundle((BundleInfo) object);
        } else if ("category".equals(localName)) {

            ((ActionSet) stack.peek()).addCategory((Category) object);
        } else if ("context".equals(localName)) {

            // The context properties are stored on the enclosing action under their own context
            // id, next to the default properties collected when the action opened.
            final DefaultActionProperties properties = (DefaultActionProperties) object;
            ((ActionDescriptor) stack.peek()).addProperties(properties.getContextID(), properties);
        } else if ("customization".equals(localName)) {
        } else if ("entry".equals(localName)) {

            // The parent must be an action group; an entry adds a reference id and may also mark
            // it as the default.
            handleEntry(object);
        } else if ("factory".equals(localName)) {

            ((ActionsInfo) stack.peek()).addFactory((ActionFactoryDescriptor) object);
        } else if ("item".equals(localName)) {

            // A menu is itself an Item, so it is placed just like a plain item, which lets menus
            // nest.
            handleItem((Item) object);
        } else if ("keyboard-shortcut".equals(localName)) {

            // The shortcut goes to a shortcuts container or straight into an action set, depending
            // on where it appears.
            handleShortcut((ShortcutInfo) object);
        } else if ("modify".equals(localName)) {
            ((Configuration) stack.peek()).addEntry(
                (ModifyConfigurationEntry)object);
        } else if ("menu".equals(localName)) {

            // Nested menus and top-level menus both go through the same parent-type dispatch.
            handleItem((Item) object);
        } else if ("menubar".equals(localName)) {

            ((Configuration) stack.peek()).addEntry(new MenuBarEntry((ItemGroup) object));
        } else if ("module".equals(localName)) {
        } else if ("order".equals(localName)) {
            ((Configuration) stack.peek()).addEntry((ConfigurationEntry)object);
        } else if ("popup".equals(localName)) {

            ((Configuration) stack.peek()).addEntry((PopupConfigurationEntry) object);
        } else if ("remove".equals(localName)) {

            ((Configuration) stack.peek()).addEntry((ConfigurationEntry) object);
        } else if ("scheme".equals(localName)) {

            // The popped object's type, fixed by createScheme when the element opened, decides
            // where it goes.
            handleSchema(object);
        } else if ("separator".equals(localName)) {

            // The popped object was chosen by the parent type when it opened, so the same parent
            // accepts it here.
            handleSeparator(object);
        } else if ("shortcuts".equals(localName)) {
        } else if ("toolbar".equals(localName)) {

            ((Configuration) stack.peek()).addEntry(new ToolBarEntry((ToolBarGroup) object));
        } else if("value".equals(localName)) {

            ((ActionDescriptor) stack.peek()).addChild((ActionDescriptor) object);
        } else {

            throw new SAXException("Unknown tag: " + localName);
        }

        // An empty stack after the pop means the outermost element just closed. For example, with
        // a module containing an action-ui, closing action-ui leaves the module on the stack;
        // closing the module makes it the result.
        if (stack.isEmpty()) {
            root = object;
        }
    }
    //</editor-fold>

    private void handleEntry(final Object object) {
        // Serves both entry elements and separators inside an action group. A separator's
        // GroupEntryInfo has a null refID, so it adds a null entry and is never the default.
        final GroupEntryInfo info = (GroupEntryInfo) object;
        final ActionGroupDescriptor descriptor = (ActionGroupDescriptor) stack.peek();
        descriptor.addEntry(info.getRefID());
        if (info.isDefaultEntry()) {
            descriptor.setDefaultID(info.getRefID());
        }
    }

    /**
     * Checked in this order: any ItemGroup such as a menu or menubar, then a popup entry's group.
     * Any other parent is cast to AddConfigurationEntry, which holds items to insert at its path.
     */
    private void handleItem(final Item item) {
        if (stack.peek() instanceof ItemGroup) {
            ((ItemGroup) stack.peek()).add(item);
        } else if (stack.peek() instanceof PopupConfigurationEntry) {
            ((PopupConfigurationEntry)stack.peek()).getPopup().add(item);
        } else {
            ((AddConfigurationEntry) stack.peek()).addItem(item);
        }
    }

    /**
     * A keyboard shortcut may sit inside a shortcuts element or directly inside an action set.
     */
    private void handleShortcut(final ShortcutInfo info) {
        if (stack.peek() instanceof ShortcutsInfo) {
            ((ShortcutsInfo) stack.peek()).addShortcut(info);
        } else {
            ((ActionSet) stack.peek()).addShortcut(info);
        }
    }

    /**
     * A SchemeInfo is a shortcut scheme; any other object is a Configuration created because the
     * parent was a customization element.
     */
    private void handleSchema(final Object object) {
        if (object instanceof SchemeInfo) {
            handleShortcutSchema((SchemeInfo) object);
        } else {
            ((CustomizationInfo) stack.peek()).addConfiguration((Configuration) object);
        }
    }

    /**
     * Mirrors handleShortcut: shortcut schemes go into a shortcuts container if one encloses them,
     * otherwise into the action set.
     */
    private void handleShortcutSchema(final SchemeInfo info) {
        if (stack.peek() instanceof ShortcutsInfo) {
            ((ShortcutsInfo) stack.peek()).addScheme(info);
        } else {
            ((ActionSet) stack.peek()).addShortcutSchema(info);
        }
    }

    /**
     * The object's type was fixed by createSeparator from the parent at open time, so the matching
     * handler is chosen here.
     */
    private void handleSeparator(final Object object) {
        if (object instanceof GroupEntryInfo) {
            handleEntry(object);
        } else {
            handleItem((Item) object);
        }
    }

    /**
     * The new element inherits the scope on top, so a bundle set inside an element carries over to
     * its descendants. Only an element opened with no scope yet starts from the constructor's
     * bundle.
     */
    private void push(final Object object) {
        if (!bundleStack.isEmpty()) {
            bundleStack.push(bundleStack.peek());
        } else {
            bundleStack.push(new BundleInfo(bundle));
        }

        stack.push(object);
    }

    /**
     * Both stacks are popped together to keep their depths equal.
     */
    private Object pop() {
        bundleStack.pop();
        return stack.pop();
    }

    private Object createAction(final Attributes attributes) throws SAXException {
        final ActionDescriptor descriptor = new ActionDescriptor();
        configureDescriptor(attributes, descriptor);
        return descriptor;
    }

    /**
     * An action group with no class attribute is given LazyActionGroup as its class name.
     */
    private Object createActionGroup(final Attributes attributes) throws SAXException {
        final ActionGroupDescriptor descriptor = new ActionGroupDescriptor();
        configureDescriptor(attributes, descriptor);

        if (descriptor.getClassName() == null) {
            descriptor.setClassName(LazyActionGroup.class.getName());
        }
        return descriptor;
    }

    /**
     * A scope of "global" only prints a warning and is otherwise ignored. The category is handed
     * to ActionsInfo, which applies it to every action and factory inside.
     */
    private Object createActions(final Attributes attributes) {
        if ("global".equals(attributes.getValue("scope"))) {
            System.err.println("Global actions deprecated!");
        }
        return new ActionsInfo(attributes.getValue("category"));
    }

    /**
     * The bundle is explicit only when the attribute is exactly "true". Loading goes through
     * ResourceBundle.getBundle first; if that fails, a codebase URL is tried next.
     */
    private static BundleInfo createBundle(final Attributes attributes) throws SAXException
    {
        final String baseName = getMandatoryAttribute(attributes, "base");
        final boolean explicit = "true".equals(attributes.getValue("explicit"));
        ResourceBundle bundle;
        try {
            bundle = new MappedResourceBundle(ResourceBundle.getBundle(baseName));
        } catch (MissingResourceException e) {
            try {
                bundle = handleMissingResource(baseName, e);
            } catch (MissingResourceException e2) {
                // If the fallback also fails, the wrapped exception is the first
                // MissingResourceException, not the fallback's one.
                throw new SAXException(e);
            }
        }
        return new BundleInfo(bundle, explicit);
    }

    private Object createCategory(final Attributes attributes) throws SAXException {
        final String id = getMandatoryAttribute(attributes, "id");
        // The name is looked up with the base key "category.<id>"; for example, id "edit" gives
        // "category.edit".
        return new Category(id, getLocalizedAttribute(attributes, "name", "category." + id, null));
    }

    /**
     * The id is optional and may be null. Large icons are on unless largeIcons is exactly "false".
     */
    private Object createConfiguration(final Attributes attributes) {
        final String value = attributes.getValue("id");
        final Configuration configuration = new Configuration(value);
        configuration.setDisplayName(getLocalizedAttribute(attributes, "name",
                                                           "action-ui." + value, null));
        configuration.setParent(attributes.getValue("parent"));
        configuration.setIncludePath(attributes.getValue("include"));
        configuration.setLargeIcons(!"false".equals(attributes.getValue("largeIcons")));
        return configuration;
    }

    /**
     * This runs before the context itself is pushed, so peek returns the enclosing action, whose
     * id forms the base key. For example, action "save" with context "menu" gives base key
     * "action.save" and context "menu".
     */
    private ActionProperties createContext(final Attributes attributes) throws SAXException {
        final String id = getMandatoryAttribute(attributes, "id");
        final DefaultActionProperties properties = createProperties(attributes,
                                                                    "action." + ((ActionDescriptor) stack.peek()).getID(), id);
        properties.setContextID(id);
        return properties;
    }

    /**
     * idRef is optional here, and default is true only for the exact value "true".
     */
    private Object createEntry(final Attributes attributes) {
        return new GroupEntryInfo(attributes.getValue("idRef"), "true".equals(attributes.getValue("default")));
    }

    private Object createFactory(final Attributes attributes) throws SAXException {
        final ActionFactoryDescriptor descriptor = new ActionFactoryDescriptor();
        descriptor.setFactoryClassName(getMandatoryAttribute(attributes, "class"));
        descriptor.setCategoryID(attributes.getValue("category"));
        return descriptor;
    }

    private Object createItem(final Attributes attributes) throws SAXException {
        // The display name and icon are looked up under "item.<id>".
        final Item item = new DefaultItem(getMandatoryAttribute(attributes, "id"));
        readItemProperties(item, attributes, "item." + item.getID());
        return item;
    }

    private Object createKeyboardShortcut(final Attributes attributes) throws SAXException {
        final String key = getMandatoryAttribute(attributes, "key");
        final String scheme = getMandatoryAttribute(attributes, "scheme");
        String commandId = getMandatoryAttribute(attributes, "commandID");
        // The attribute must be present, but an empty value is stored as a null command id.
        if (commandId.length() == 0) {
            commandId = null;
        }
        return new ShortcutInfo(key, commandId, scheme);
    }

    private Object createMenu(final Attributes attributes) throws SAXException {
        final ItemGroup group = new DefaultItemGroup(getMandatoryAttribute(attributes, "id"));
        readItemProperties(group, attributes , "menu." + group.getID());
        return group;
    }

    private Object createModifiyEntry(final Attributes attributes)
        throws SAXException {

        // Every optional attribute becomes null when absent rather than taking a default. When
        // present, visible is TRUE only for "true"; an unknown style name gives -1 without any
        // check; row and index throw NumberFormatException if they are not integers.
        final Boolean visible = attributes.getValue("visible") != null ?
            ("true".equals(attributes.getValue("visible")) ? Boolean.TRUE
             : Boolean.FALSE)
            : null;
        final Integer style = attributes.getValue("style") != null ?
            Integer.valueOf(getStyleInt(attributes.getValue("style"))) : null;
        final Integer row = attributes.getValue("row") != null ?
            Integer.valueOf(attributes.getValue("row")) : null;
        final Integer index =
            attributes.getValue("index") != null ?
            Integer.valueOf(attributes.getValue("index")) : null;

        return new ModifyConfigurationEntry(
            getMandatoryAttribute(attributes, "path"),
            attributes.getValue("name"), attributes.getValue("icon"),
            visible, style, attributes.getValue("anchor"), row, index);

    }

    /**
     * The popup group gets its display properties under "popup.<id>"; the parent attribute is
     * optional.
     */
    private Object createPopup(final Attributes attributes) throws SAXException {
        final ItemGroup group = new DefaultItemGroup(getMandatoryAttribute(attributes, "id"));
        readItemProperties(group, attributes , "popup." + group.getID());
        final String value = attributes.getValue("parent");
        return new PopupConfigurationEntry(group, value);
    }

    private Object createScheme(final Attributes attributes) throws SAXException {
        // Called before the scheme is pushed, so peek is the parent element; inside a
        // customization, a scheme is a full UI configuration.
        if (stack.peek() instanceof CustomizationInfo) {
            return createConfiguration(attributes);
        }

        return createShortcutScheme(attributes);
    }

    /**
     * The display name is resolved with base key "scheme.<id>". A scheme is marked deleted only
     * when the attribute is exactly "true".
     */
    private Object createShortcutScheme(final Attributes attributes)
            throws SAXException {
        final String id = getMandatoryAttribute(attributes, "id");
        final String name = getLocalizedAttribute(attributes, "name", "scheme." + id, null);
        final String parent = attributes.getValue("parent");
        final boolean deleted = "true".equals(attributes.getValue("deleted"));
        return new SchemeInfo(id, parent, name, deleted);
    }

    private Object createSeparator(final Attributes attributes) {
        // Inside an action group, a separator becomes an entry with no reference id; elsewhere it
        // becomes a UI separator with an optional id.
        if (stack.peek() instanceof ActionGroupDescriptor) {
            return new GroupEntryInfo();
        }
        return new Separator(attributes.getValue("id"));
    }

    private Object createShortcuts(final Attributes attributes) {
        final ShortcutsInfo info = new ShortcutsInfo();
        info.setActive(attributes.getValue("active"));
        return info;
    }

    /**
     * The id is set first because the property base key is built from it; for example, id "save"
     * gives "action.save".
     */
    private void configureDescriptor(final Attributes attributes,
                                     final ActionDescriptor descriptor)
        throws SAXException {
        descriptor.setId(getMandatoryAttribute(attributes, "id"));
        descriptor.setCategoryID(attributes.getValue("category"));
        descriptor.setClassName(attributes.getValue("class"));
        loadProperties(descriptor, attributes, "action." + descriptor.getID());
    }

    /**
     * In explicit mode a single property set is stored under the null context, and only values
     * starting with '%' are localized. Otherwise bundle keys are searched once for each known
     * context.
     */
    private void loadProperties(final ActionDescriptor descriptor,
                                final Attributes attributes,
                                final String baseKey) {
        if (getUseExplicitProperties()) {
            descriptor.addProperties(null,
                                     createProperties(attributes, baseKey, null));
        } else {
            gatherDefaultContexts(descriptor, attributes, baseKey);
        }
    }

    private void gatherDefaultContexts(final ActionDescriptor descriptor,
                                       final Attributes attributes,
                                       final String baseKey) {
        // The null entry is the default context; the other four are the contexts searched for
        // context-specific bundle entries.
        final String[] contexts = {
            null,
            "menu",
            "popup",
            "toolpopup",
            "toolbar"
        };

        for (int i = 0; i < contexts.length; i++) {
            final DefaultActionProperties properties = createProperties(attributes,
                                                                        baseKey, contexts[i]);
            // Contexts with no values found are skipped, so an action is only given property sets
            // that contain something.
            if (!properties.isEmpty()) {
                descriptor.addProperties(contexts[i], properties);
            }
        }
    }

    /**
     * Every displayed attribute goes through getLocalizedAttribute with the same base key and
     * context. The name is parsed by LabelInfo, which then configures the properties.
     */
    private DefaultActionProperties createProperties(final Attributes attributes,
                                                     final String baseKey,
                                                     final String context)
    {
        final DefaultActionProperties properties = new DefaultActionProperties();
        LabelInfo.parse(getLocalizedAttribute(attributes, "name", baseKey, context)).configure(properties);
        properties.setSmallIconResource(getLocalizedAttribute(attributes, "icon", baseKey, context));
        properties.setLargeIconResource(getLocalizedAttribute(attributes, "largeicon", baseKey, context));
        properties.setShortDescription(getLocalizedAttribute(attributes, "tooltip", baseKey, context));
        properties.setLongDescription(getLocalizedAttribute(attributes, "helptext", baseKey, context));
        properties.setNamePattern(getLocalizedAttribute(attributes, "namepattern", baseKey, context));
        properties.setHelpID(getLocalizedAttribute(attributes, "helpID", baseKey, context));
        return properties;
    }

    private Object createToolBar(final Attributes attributes) throws SAXException {
        final ToolBarGroup group = new DefaultToolbarGroup(getMandatoryAttribute(attributes, "id"));
        readItemProperties(group, attributes , "toolbar." + group.getID());
        // A style attribute must be one of icon, text or icontext, or a SAXException is thrown;
        // when it is absent, style 0, the same value as icon, is used.
        final String value = attributes.getValue("style");
        if (value != null) {
            if (getStyleInt(value) == -1) {
                throw new SAXException("Unknown toolbar style " + value + "!");
            }
            group.setButtonStyle(getStyleInt(value));
        } else {
            group.setButtonStyle(0);
        }
        group.setAnchor(attributes.getValue("anchor"));
        // row and index are set only when present, and a non-integer value throws
        // NumberFormatException.
        if (attributes.getValue("row") != null) {
            group.setRow(Integer.parseInt(attributes.getValue("row")));
        }
        if (attributes.getValue("index") != null) {
            group.setIndex(Integer.parseInt(attributes.getValue("index")));
        }
        return group;
    }

    private void readItemProperties(final Item item,
                                    final Attributes attributes,
                                    final String baseKey)
    {
        // Visibility changes only when the attribute is present; any value other than "true" hides
        // the item.
        if (attributes.getValue("visible") != null) {
            item.setVisible("true".equals(attributes.getValue("visible")));
        }
        readDisplayProperties(item, attributes, baseKey);
    }

    private void readDisplayProperties(final Item item,
                                       final Attributes attributes,
                                       final String baseKey) 
    {
        // Items that return no display properties keep no name, help id or icon.
        if (item.getDisplayProperties() == null) {
            return;
        }
        item.getDisplayProperties().setDisplayName(getLocalizedAttribute(attributes, "name", baseKey, null));
        // The help id is taken literally, unlike the name and icon, which are localized.
        item.getDisplayProperties().setHelpID(attributes.getValue("helpID"));
        item.getDisplayProperties().setIconPath(getLocalizedAttribute(attributes, "icon", baseKey, null));
    }

    /**
     * Runs after the bundle element has been popped, so the top entry belongs to the parent
     * element. Replacing it makes the bundle apply to that parent's remaining children; a bundle
     * element at the document root leaves the stack empty and triggers IllegalStateException.
     */
    private void setBundle(final BundleInfo info) {
        if (bundleStack.isEmpty()) {
            throw new IllegalStateException();
        }
        bundleStack.pop();
        bundleStack.push(info);
    }

    private boolean getUseExplicitProperties() {
        final BundleInfo info = (BundleInfo) bundleStack.peek();
        // Only an entry that is present and flagged explicit turns on explicit mode.
        return (info != null) && info.explicitProperties;
    }

    /**
     * Returns null when there is no scope or the current scope has no bundle; callers then use
     * attribute values as written.
     */
    private ResourceBundle getBundle() {
        if (bundleStack.isEmpty()) {
            return null;
        }
        final BundleInfo info = (BundleInfo) bundleStack.peek();
        return info != null ? info.bundle : null;
    }

    private static String getMandatoryAttribute(final Attributes attributes,
                                                final String name)
            throws SAXException {
        final String value = attributes.getValue(name);
        // Only an absent attribute fails; an empty value is accepted.
        if (value == null) {
            throw new SAXException("Missing mandatory attribute " + name);
        }
        return value;
    }

    /**
     * Localizes value of the given attribute if a localization is available.
     * Otherwise value is returned unreplaced.
     */
    protected String getLocalizedAttribute(final Attributes attributes,
                                           final String attributeName,
                                           final String baseKey,
                                           final String context) {

        // With no bundle, the raw value is returned. In explicit mode, a value like "%save.name"
        // is looked up under key "save.name" and gives null if missing, while other values pass
        // through. In implicit mode, only an absent attribute is looked up from base key,
        // attribute name and context; a present value always wins.
        final String value = attributes.getValue(attributeName);
        if (getBundle() == null) {
            return value;
        }

        if (getUseExplicitProperties()) {
            if (isLocalizedID(value)) {
                return Utils.getString(getBundle(), getLocalizedID(value), null);
            }
        } else if (value == null) {
            return Utils.getString(getBundle(), baseKey, attributeName, context, null);
        }
        return value;
    }

    private static String getLocalizedID(final String value) {
        // Drops the leading '%'; only called after isLocalizedID has confirmed that character is
        // there.
        return value.substring(1);
    }

    private static boolean isLocalizedID(final String value) {
        // For example, "%open" and "%" both match, the latter giving an empty key, while "open",
        // "" and null do not.
        return (value != null) && value.length() > 0 && value.charAt(0) == '%';
    }

    private static int getStyleInt(final String style) {
        // Maps icon to 0, text to 1 and icontext to 2; any other name or null gives -1.
        if ("icon".equals(style)) {
            return 0;
        } else if ("text".equals(style)) {
            return 1;
        } else if ("icontext".equals(style)) {
            return 2;
        }
        return -1;
    }

    /**
     * Convenience method parsing the action resources specified in the given
     * stream. During parsing the localization information is retrieved from the
     * provided resource bundle.
     * @param stream the stream to parse
     * @param bundle the resource bundle to use for localizing parsed resources
     * @return the result of the parsing
     * @throws SAXException if an exception occurred during parsing
     * @throws IOException if an error occurred while reading the stream
     */
    public static Object parse(final InputStream stream,
                               final ResourceBundle bundle)
            throws SAXException, IOException {
        // The parser is borrowed from a shared manager and returned in the finally block, and the
        // stream is closed whether or not parsing succeeds.
        final SAXParser parser =
                SAXParserManager.getInstance().createParser();
        try {
            final ObjectParser objectParser = new ObjectParser(bundle);
            parser.parse(stream, objectParser);
            return objectParser.getResult();
        } finally {
            Utils.close(stream);
            SAXParserManager.getInstance().releaseParser(parser);
        }
    }

    private static ResourceBundle handleMissingResource(final String baseName,
                                                        final MissingResourceException e)
        throws MissingResourceException {

        // Fallback for bundles that the class path cannot supply: the properties file is read
        // relative to the URL in the beldetia.marvin.util.codeBase system property. For example,
        // base "a.b.Msgs" becomes "a/b/Msgs.properties", resolved against that URL.
        final String resourceName = toResourceName(baseName, "properties");
        String codeBase = null;
        try {
            codeBase = System.getProperty("beldetia.marvin.util.codeBase");
        } catch (SecurityException e2) {
            // Each failure in this fallback rethrows the original MissingResourceException, so the
            // caller sees why normal lookup failed.
            throw e;
        }
        if (codeBase == null) {
            throw e;
        }
        try {
            final URL url = new URL(codeBase);
            URL bundleURL;
            bundleURL = new URL(url,
                                resourceName.charAt(0) != '/' ? resourceName : resourceName.substring(1));
            final URLConnection connection = bundleURL.openConnection();
            if (connection == null) {
                throw e;
            }

            connection.setUseCaches(true);
            InputStream inputStream = connection.getInputStream();
            try {
                return new PropertyResourceBundle(inputStream);
            } finally {
                // The stream is closed even when the properties cannot be parsed.
                inputStream.close();
            }
        } catch (MalformedURLException e2) {
            throw e;
        } catch (IOException e2) {
            throw e;
        }
    }

    private static final String toResourceName(final String name,
                                               final String extension) {
        // Dots become slashes and the extension is appended after a dot; for example, "a.b.C" with
        // "properties" gives "a/b/C.properties". The capacity is exactly the result length.
        final StringBuilder builder = new StringBuilder(name.length() + 1 + extension.length());
        builder.append(name.replace('.', '/')).append('.').append(extension);
        return builder.toString();
    }

    /**
     * Temporary holder for an entry or separator inside an action group, read by handleEntry when
     * the element closes; the no-argument form leaves refID null and the default flag false.
     */
    private static class GroupEntryInfo {

        private String  refID;
        private boolean defaultEntry;

        public GroupEntryInfo() {
        }

        public GroupEntryInfo(final String refID, final boolean defaultEntry) {
            this.refID = refID;
            this.defaultEntry = defaultEntry;
        }

        public String getRefID() {
            return refID;
        }

        public boolean isDefaultEntry() {
            return defaultEntry;
        }
    }

    /**
     * Collects the actions and factories of one actions element into its own ActionSet, which
     * endElement then merges into the enclosing action set.
     */
    private static class ActionsInfo {

        private String    categoryID;
        private ActionSet actions;

        public ActionsInfo(final String categoryID) {
            this.categoryID = categoryID;
            actions = new ActionSet();
        }

        public void addAction(final ActionDescriptor descriptor) {
            // Overwrites any category the action set for itself, even with null when the actions
            // element has no category.
            descriptor.setCategoryID(categoryID);
            actions.addAction(descriptor);
        }

        public void addFactory(final ActionFactoryDescriptor descriptor) {
            descriptor.setCategoryID(categoryID);
            actions.addFactory(descriptor);
        }
    }
}
