/*
 * Builds a Swing form for editing an XML configuration document from an XML Schema, and falls back
 * to a plain text editor when no usable schema is found. Each constructor loads a schema into
 * schemaDoc and an instance into instDoc. createPanel then walks the schema's element definitions
 * through makeSubPanel, makeControlPanel and makeControl, creating widgets and one Control per
 * complex element, keyed by element path in controlsHash. Sections that need their own page go
 * into panelsHash under the same path, and a JTree over idealInstance lets the user pick them
 * through valueChanged. Saving regenerates a document from the schema, copies each Control's
 * values into it with changeElement, prunes empty elements and writes the result through
 * Converter.
 */
package beldetia.config;

import beldetia.config.converter.Converter;
import beldetia.config.converter.SchemaToInstance;
import beldetia.config.struct.ActChoiceBox;
import beldetia.config.struct.Control;
import beldetia.config.struct.Dom4jListModel;
import beldetia.config.struct.MolTextBox;
import beldetia.marvin.beans.MViewPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.swing.BranchTreeNode;
import org.dom4j.swing.DocumentTreeModel;

/**
 * Acts as its own tree selection listener for switching sections, and as the action listener for
 * the browse and structure-edit buttons made in makeControl.
 */
public class DynConfigPanel extends JPanel implements TreeSelectionListener, ActionListener {
    private String sep = System.getProperty("file.separator");
    /**
     * Maps an element's path as given by getPath (for example "/root/child") to the Control
     * holding its widgets; changeElement looks values up here at save time.
     */
    private Hashtable controlsHash;
    /**
     * Parsed schema; it stays null in text-editor mode.
     */
    private Document schemaDoc;
    /**
     * File-system path of the schema handed to Converter; for schemas read from resources it is a
     * temporary copy.
     */
    private String schemaXSD;
    /**
     * Instance document being edited; elements it lacks are filled in from idealInstance copies
     * while the form is built.
     */
    private Document instDoc;
    private File instFile;
    /**
     * Maps an element path to the scroll pane shown for that section; the tree renderer bolds
     * these paths and valueChanged swaps their panes in.
     */
    private Hashtable panelsHash;
    /**
     * Built in createPanel but not added to this panel; callers fetch it with getTree and place it
     * themselves.
     */
    private JTree panelTree;
    /**
     * Only created in editor mode; saveFile writes its text when hasSchema is false.
     */
    private JEditorPane jePane;

    private SchemaToInstance schemaConverter = new SchemaToInstance();

    /**
     * Maps each browse or Edit button to the text field it fills; actionPerformed reads it back.
     */
    private Hashtable buttonTextHash = new Hashtable();

    private String fileName;

    private File lastSaved;

    /**
     * Schema name that saveFile writes back as the root's schemaLocation attribute.
     */
    private String schemaLocation;
    /**
     * Instance generated from the schema with default content; it supplies the copies for missing
     * or empty elements and is the model behind panelTree.
     */
    private Document idealInstance;

    /**
     * Index into schemaList for the int-based constructors.
     */
    public static final int PHARMA = 0;

    /**
     * Number of entries in schemaList; panel types at or above it are treated like -1 and open the
     * text editor.
     */
    public static final int NUMSCHEMAS = 1;

    /**
     * True while the schema form is in use; writeSchemaError clears it, and saveFile chooses
     * between the schema path and the text-editor path on it.
     */
    public boolean hasSchema;

    private boolean hasInstance = false;
    /**
     * Set by the File constructor instead of throwing when the schemaLocation attribute is absent
     * or names no bundled schema; null otherwise.
     */
    public java.lang.Exception constructorEx;

    /**
     * Classpath locations, indexed by the panel type constant.
     */
    private String[] schemaList = { "/jchemsite/conf/pharma_schema.xsd" };

    private static final String fileSeparator = System.getProperty("file.separator");

    /**
     * Opens a blank form for a built-in schema, or an empty text editor when panelType is -1 or
     * out of range. The saved.file system property is reset to an empty string because nothing has
     * been saved yet.
     */
    public DynConfigPanel(int panelType) throws Exception {
        lastSaved = null;
        System.setProperty("saved.file", "");
        if (panelType == -1 || panelType >= NUMSCHEMAS) {

            hasSchema = false;
            createEditor(null);

        } else {
            hasSchema = true;
            schemaLocation = schemaList[panelType];
            // getFile takes the file part of the resource URL, so the schema must be reachable as
            // a file path; getResource returns null for a missing resource.
            schemaXSD = DynConfigPanel.class.getResource(schemaList[panelType]).getFile();

            schemaDoc = convertFile(schemaXSD);
            // The instance starts as the converted schema, and a clone is kept as idealInstance so
            // that later copies come from untouched defaults.
            instDoc = schemaConverter.convert(schemaDoc);
            idealInstance = (Document) instDoc.clone();
            if (instDoc == null) {
                writeSchemaError(this, "Your schema does not use appropriate namespaces");
                hasSchema = false;
            }

            // Both maps must exist before createPanel runs, because it fills them.
            panelsHash = new Hashtable();
            controlsHash = new Hashtable();
            createPanel(schemaDoc);

        }
    }

    /**
     * Opens an existing file against a built-in schema. The file is parsed only for a valid panel
     * type; otherwise, or when parsing yields null, the file is shown as text.
     */
    public DynConfigPanel(int panelType, File iFile) throws Exception {
        hasInstance = true;
        lastSaved = iFile;

        System.setProperty("saved.file", iFile.getPath());
        if (panelType != -1 && panelType < NUMSCHEMAS) {
            instDoc = convertFile(iFile.getPath());
        } else {
            instDoc = null;
        }
        if (instDoc == null) {
            hasSchema = false;
            instFile = iFile;
            createEditor(iFile);
        } else {

            schemaXSD = DynConfigPanel.class.getResource(schemaList[panelType]).getFile();

            schemaDoc = convertFile(schemaXSD);
            // The form is used only when the schema's first top-level element has the same name as
            // the file's root; any other file opens in the text editor.
            if (rootsMatch(schemaDoc, instDoc)) {
                hasSchema = true;
                panelsHash = new Hashtable();
                controlsHash = new Hashtable();
                createPanel(schemaDoc);
            } else {
                hasSchema = false;
                createEditor(iFile);
            }

        }
    }

    /**
     * Opens an existing file whose root names its own schema. When that schema cannot be found
     * nothing is thrown: the file is shown as text and constructorEx explains why.
     */
    public DynConfigPanel(File iFile) throws Exception {
        hasInstance = true;
        lastSaved = iFile;
        System.setProperty("saved.file", iFile.getPath());
        instDoc = convertFile(iFile.getPath());
        Element root = instDoc.getRootElement();
        String schemaXSD = root.attributeValue("schemaLocation");
        constructorEx = null;
        if (schemaXSD != null && !"".equals(schemaXSD)) {
            // schemaLocation may hold space-separated pairs, so only the text after the last space
            // is kept. "urn:cfg pharma.xsd" gives "pharma.xsd", and a value without spaces is kept
            // whole because lastIndexOf returns -1.
            schemaLocation = schemaXSD.substring(schemaXSD.lastIndexOf(" ") + 1, schemaXSD.length());
            // getResourceAsStream resolves this relative name against this class's package
            // directory.
            String ss = "schemas/" + schemaLocation;

            InputStream is = DynConfigPanel.class.getResourceAsStream(ss);
            if (is != null) {
                // The resource is copied to a temporary .xsd file because Converter is given a
                // path; each byte read is written as one char through FileWriter.
                File tempFile = File.createTempFile("schematemp", ".xsd");
                FileWriter fw = new FileWriter(tempFile);
                int c;
                while ((c = is.read()) != -1)
                    fw.write(c);
                fw.close();
                is.close();
                schemaXSD = tempFile.getPath();
                schemaDoc = convertFile(schemaXSD);
                hasSchema = true;
                panelsHash = new Hashtable();
                controlsHash = new Hashtable();
                // Unlike the other constructors, here instDoc stays the loaded file and only
                // idealInstance comes from the schema.
                idealInstance = schemaConverter.convert(schemaDoc);
                createPanel(schemaDoc);
            } else {
                hasSchema = false;
                createEditor(iFile);
                constructorEx = new Exception("Your schemaLocation is not correctly specified");
            }
        } else {
            hasSchema = false;
            createEditor(iFile);
            constructorEx = new Exception("You must specify a schema in the "
                    + "schemaLocation attribute of the root element.");
        }
    }

    /**
     * Opens a blank form for a schema bundled under schemas/ by name. instDoc and idealInstance
     * come from two separate convert calls, so they are distinct documents.
     */
    public DynConfigPanel(java.lang.String schemaName) throws Exception {
        hasInstance = false;
        lastSaved = null;
        System.setProperty("saved.file", "");
        hasSchema = true;
        schemaLocation = schemaName;
        String ss = "schemas/" + schemaLocation;
        InputStream is = DynConfigPanel.class.getResourceAsStream(ss);
        if (is != null) {
            File tempFile = File.createTempFile("schematemp", ".xsd");
            FileWriter fw = new FileWriter(tempFile);
            int c;
            while ((c = is.read()) != -1)
                fw.write(c);
            fw.close();
            is.close();
            schemaXSD = tempFile.getPath();
            schemaDoc = convertFile(schemaXSD);
            instDoc = schemaConverter.convert(schemaDoc);
            idealInstance = schemaConverter.convert(schemaDoc);
        }
        // When the resource is absent, instDoc and schemaDoc stay null; the error labels are
        // added, and createPanel then takes its no-schema branch.
        if (instDoc == null) {
            writeSchemaError(this, "Your schema does not use appropriate namespaces");
            hasSchema = false;
        }

        panelsHash = new Hashtable();
        controlsHash = new Hashtable();
        createPanel(schemaDoc);
    }

    /**
     * Parses a file path into a dom4j Document through Converter; convert must run before
     * getObject.
     */
    private Document convertFile(String inFile) throws Exception {
        Converter con = new Converter(inFile);
        con.convert();
        Document doc = con.getObject();

        return doc;

    }

    /**
     * Builds the form for the schema's first top-level element. The root must be declared with an
     * inline complexType and no type attribute. Otherwise the panel shows an error and returns
     * before the tree is made, so getTree then returns null.
     */
    private void createPanel(Document doc) {
        this.setPreferredSize(new Dimension(400, 400));
        if (doc == null) {
            this.setBackground(Color.white);
            JLabel l = new JLabel("There was no schema matching your request");
            this.setLayout(new BorderLayout());
            this.add(l, BorderLayout.CENTER);
        } else {
            this.setBackground(Color.white);
            this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            // The xsd prefix must be the one the schema declares, or nothing matches and the
            // malformed-schema error is shown.
            final XPath search = DocumentHelper.createXPath("/xsd:schema/xsd:element");
            final List topElements = search.selectNodes(doc);
            if (topElements.isEmpty()) {
                writeSchemaError(this, "Malformed Schema - possibly wrong namespace or missing root element");
                return;
            }
            final Element root = (Element) topElements.get(0);
            final String rootName = root.attributeValue("name");
            final String eContentType = root.attributeValue("type");

            final Element eChild = root.element("complexType");
            if (eChild == null && eContentType == null) {
                writeSchemaError(this, "Root element does not contain appropriate subelements");
                return;

            }
            if (eContentType != null) {
                writeSchemaError(this, "Root cannot be a simpleType");
                return;
            }
            Control co = new Control();
            // The instance root is looked up by name; when it is absent, a copy of the ideal root
            // is added so that the form has an element to write into.
            Element tempEl = (Element) instDoc.selectSingleNode("/" + rootName);
            Element insEl = null;
            Element idealEl = (Element) idealInstance.selectSingleNode("/" + root.attributeValue("name"));

            String elPath = rootName;

            if (tempEl == null) {
                insEl = (Element) idealEl.createCopy();

                instDoc.add(insEl);
                elPath = insEl.getPath();
            } else {
                insEl = tempEl;
                elPath = tempEl.getPath();
            }

            co.setInstanceNode(insEl);
            co.setIdealNode(idealEl);

            JPanel rootChildPanel = new JPanel();
            // makeSubPanel registers the nested Controls and section panes before the root's own
            // Control is stored. The root's page is kept only if it received any widgets.
            makeSubPanel(rootChildPanel, root, 0, co);
            controlsHash.put(elPath, co);
            if (rootChildPanel.getComponentCount() > 0) {
                rootChildPanel.setBorder(null);
                JScrollPane js = new JScrollPane(rootChildPanel);
                panelsHash.put(elPath, js);
            }
            // fillControls runs on every Control only after the whole widget tree exists, so each
            // Control already has all the controls that makeControl registered on it.
            final Enumeration conEn = controlsHash.elements();
            while (conEn.hasMoreElements()) {
                Control c = (Control) conEn.nextElement();
                c.fillControls();
            }
            // The tree shows idealInstance, whose element paths are compared against the
            // panelsHash keys in the renderer and in valueChanged.
            DocumentTreeModel dtm = new DocumentTreeModel(idealInstance);

            panelTree = new JTree(dtm);
            ToolTipManager.sharedInstance().registerComponent(panelTree);
            panelTree.setCellRenderer(new DynConfigPanel.ToolTipTreeRenderer());

            panelTree.addTreeSelectionListener(this);
            this.setBackground(Color.white);
            JLabel l = new JLabel("Please select the group of properties you wish to edit");
            // An error reported by writeSchemaError while building clears hasSchema, so this
            // prompt is shown only when no error occurred.
            if (hasSchema)
                add(l);
        }

    }

    /**
     * Finds the element definitions nested under a schema node by following the first child
     * downward until it reaches xsd:element entries. For element > complexType > sequence >
     * element, element, it recurses through complexType and sequence and returns both inner
     * elements. It returns null for a typed element (after showing an error), for a node with no
     * children, or when the first child is an attribute.
     */
    private List getChildElements(Element el) {

        if (el.attributeValue("type") != null) {
            writeSchemaError(this, "Your schema has referenced element definitions");
            return null;
        }

        List children = el.elements();
        if (!children.isEmpty()) {

            final Element firstChild = (Element) children.get(0);
            final String firstType = firstChild.getName();

            if (firstType.equals("element")) {
                children = el.elements("element");

            } else if (firstType.equals("attribute")) {
                return null;
            } else {
                children = getChildElements(firstChild);

            }

        } else {
            return null;
        }
        return children;

    }

    /**
     * Finds the attribute definitions of a schema node. complexType and complexContent are
     * descended through their first child. A node whose first child is an attribute or a sequence
     * returns its own attribute children, so for complexType > sequence, attribute the attribute
     * after the sequence is found. Any other first child is handed to getChildElements, and a node
     * without children gives null.
     */
    private List getChildAttributes(Element el) {
        List children = el.elements();
        if (!children.isEmpty()) {
            final Element firstChild = (Element) children.get(0);
            final String firstType = firstChild.getName();

            if (firstType.equals("complexType") || firstType.equals("complexContent")) {
                children = getChildAttributes(firstChild);
            } else if (firstType.equals("attribute") || firstType.equals("sequence"))
                children = el.elements("attribute");
            else
                children = getChildElements(firstChild);
        } else
            children = null;
        return children;
    }

    /**
     * True when the element has a type attribute, or has an inline complexType marked
     * mixed="true"; such elements get an extra Content text field.
     */
    private boolean hasTextContent(Element e) {
        boolean ret = false;
        if (e.attributeValue("type") != null) {
            ret = true;
        } else {
            Element ct = e.element("complexType");
            if (ct != null) {
                if (ct.attribute("mixed") != null) {
                    if (ct.attributeValue("mixed").equals("true")) {
                        ret = true;
                    }

                }

            }
        }
        return ret;
    }

    /**
     * Replaces everything in this panel with two error labels and turns off schema mode.
     */
    private void writeSchemaError(JPanel p, String err) {
        removeAll();
        JLabel errLab1 = new JLabel("There was an error in your schema");
        JLabel errLab2 = new JLabel(err);
        add(errLab1);
        add(errLab2);
        this.hasSchema = false;
        this.addContainerListener(null);

    }

    /**
     * Recursively adds one titled sub-panel per child element definition of e to pane. Each child
     * is first registered with con, given attribute widgets or a list placeholder, and then
     * matched to an instance element. Children with no element children stay on con. Children that
     * have element children get their own Control linked to con, are registered under their path,
     * and are recursed into with level + 1.
     */
    private void makeSubPanel(JPanel pane, Element e, int level, Control con) {
        pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));

        List subEls = getChildElements(e);
        getChildAttributes(e);

        // Leaf definitions end the recursion here, leaving pane with its vertical BoxLayout.
        if (subEls == null || subEls.isEmpty()) {
            return;
        }

        Iterator it = subEls.iterator();
        // The sibling count decides below whether a child that has children of its own is shown
        // inline or gets a separate page.
        final int numSibs = subEls.size();
        while (it.hasNext()) {
            final JPanel childPanel = new JPanel();
            final Element nextEl = (Element) it.next();
            final String elName = nextEl.attributeValue("name");
            childPanel.setBorder(BorderFactory.createTitledBorder(elName));
            con.addNode(elName);
            final List moreChildren = getChildElements(nextEl);
            final List moreAtts = getChildAttributes(nextEl);

            // Elements with attributes get a full control grid; the others get a list editor only
            // when unbounded, since makePlaceHolder returns null otherwise.
            if (moreAtts != null && !moreAtts.isEmpty()) {
                final JPanel controls = makeControlPanel(nextEl, con);
                controls.setAlignmentX(0);

                childPanel.add(controls);

            } else {
                JPanel holder = makePlaceHolder(nextEl, con);
                if (holder != null) {
                    holder.setAlignmentX(0);
                    childPanel.add(holder);

                }

            }
            if (moreChildren == null || moreChildren.isEmpty()) {
                // Instance elements are found by parent name and child name anywhere in the
                // document, so the first match in document order is used.
                Element tempEl = (Element) instDoc.selectSingleNode("//" + e.attributeValue("name") + "/" + elName);
                Element inEl = null;
                String elPath = elName;
                // A missing instance element is replaced by a copy of the default from
                // idealInstance, placed under its parent. If the parent is also missing, inEl
                // stays the ideal node itself and nothing is added.
                if (tempEl == null) {
                    inEl = (Element) idealInstance.selectSingleNode("//" + e.attributeValue("name") + "/" + elName);
                    Element par = (Element) instDoc.selectSingleNode("//" + e.attributeValue("name"));

                    if (par != null) {
                        inEl = (Element) inEl.createCopy();
                        par.add(inEl);

                    }
                    elPath = inEl.getPath();
                } else {
                    // An empty instance element (see isElementEmpty) is swapped for a fresh
                    // default copy so that its default values show. The parent is found through
                    // the ideal element's parent path, which still works after tempEl has been
                    // detached.
                    if (isElementEmpty(tempEl)) {
                        tempEl.detach();
                        inEl = (Element) idealInstance.selectSingleNode("//" + e.attributeValue("name") + "/" + elName);
                        Element par = (Element) instDoc.selectSingleNode(inEl.getParent().getPath());

                        if (par != null) {
                            inEl = (Element) inEl.createCopy();
                            par.add(inEl);

                        }
                        elPath = inEl.getPath();
                    } else {
                        inEl = tempEl;
                        elPath = tempEl.getPath();
                    }

                }

                // Recursing on a leaf only sets the BoxLayout, since getChildElements returns
                // nothing for it; the panel is added only if it received widgets.
                makeSubPanel(childPanel, nextEl, level + 1, con);
                childPanel.setAlignmentX(0);
                childPanel.setAlignmentY(0);
                if (childPanel.getComponentCount() > 0)
                    pane.add(childPanel);
                continue;
            }

            Element tempEl = (Element) instDoc.selectSingleNode("//" + e.attributeValue("name") + "/" + elName);
            Element inEl = null;
            Element idealEl = (Element) idealInstance.selectSingleNode("//" + e.attributeValue("name") + "/" + elName);

            String elPath = elName;

            // Same lookup and replacement as for leaves, except that the ideal element is fetched
            // first, because it also becomes the new child Control's ideal node.
            if (tempEl == null) {
                inEl = (Element) idealEl.createCopy();
                Element par = (Element) instDoc.selectSingleNode("//" + e.attributeValue("name"));
                if (par != null) {
                    par.add(inEl);

                }
                elPath = inEl.getPath();
            } else {
                if (isElementEmpty(tempEl)) {
                    // The parent must be found before detach, because a detached element no longer
                    // has a parent.
                    Element par = (Element) instDoc.selectSingleNode(tempEl.getParent().getPath());
                    tempEl.detach();
                    inEl = (Element) idealEl.createCopy();

                    if (par != null) {
                        par.add(inEl);

                    }
                    elPath = inEl.getPath();

                } else {
                    inEl = tempEl;
                    elPath = tempEl.getPath();
                }

            }
            Control con2 = new Control();
            con2.setInstanceNode(inEl);
            con2.setIdealNode(idealEl);
            // The child Control is linked to its parent under the instance element's name, and
            // registered by path so that changeElement can find it on save.
            con.setChild(inEl.getName(), con2);
            makeSubPanel(childPanel, nextEl, level + 1, con2);
            controlsHash.put(elPath, con2);

            // break up long vertical lists of controls
            childPanel.setAlignmentX(0);
            childPanel.setAlignmentY(0);
            // With one sibling, the child stays inline at any depth. With two siblings it stays
            // inline only at level 0. With three or more it moves to its own page. For example,
            // two siblings at level 1 each get a scroll pane in panelsHash that is reachable from
            // the tree.
            if (numSibs < 3 && (numSibs <= 1 || level <= 0)) {
                pane.add(childPanel);
            } else {

                JScrollPane js = new JScrollPane(childPanel);
                // Empty pages are not registered, so the tree does not bold them and valueChanged
                // does not show them.
                if (childPanel.getComponentCount() > 0) {
                    childPanel.setBorder(null);
                    panelsHash.put(elPath, js);
                }

            }

        }
    }

    /**
     * Text field for an element's mixed or typed text content; it is registered with
     * addNodeContent rather than addControl.
     */
    private JPanel makeTextControl(String name, Control con) {
        JPanel textPanel = new JPanel();
        textPanel.setLayout(new BorderLayout());
        JTextField tf = new JTextField(25);
        textPanel.add(tf);
        con.addNodeContent(name, tf);
        return textPanel;
    }

    /**
     * Searches the schema's top-level simpleTypes one by one for a name equal to type; returns
     * null when none matches.
     */
    private Element getDefinition(Document d, String type) {
        List defList = (List) d.selectNodes("/xsd:schema/xsd:simpleType");
        for (int i = 0; i < defList.size(); i++) {
            Element e = (Element) defList.get(i);

            if (e.attributeValue("name").equals(type)) {

                return e;
            }
        }
        return null;
    }

    /**
     * Collects the value attribute of every xsd:enumeration below the definition, in document
     * order. A null definition gives an empty Vector, which makes the resulting combo box empty.
     */
    private Vector createChoiceVector(Element e) {
        Vector v = new Vector();
        if (e == null) {
            return v;
        }
        e.createCopy();

        List choiceList = (List) e.selectNodes(".//xsd:enumeration");

        for (int i = 0; i < choiceList.size(); i++) {
            v.add(((Element) choiceList.get(i)).attributeValue("value"));
        }
        return v;
    }

    /**
     * Creates the widget for one attribute definition, chosen by its type attribute, and registers
     * it on con under the attribute name. A fixed value is shown and the widget disabled, while a
     * default value is only pre-filled. Types not handled by name are looked up as schema
     * simpleTypes and offered as a combo box. An unknown type is shown as a label naming it, with
     * nothing registered.
     */
    private JComponent makeControl(Element att, Control con) {
        String name = att.attributeValue("name");
        String type = att.attributeValue("type");
        String defVal = att.attributeValue("default");
        String fixVal = att.attributeValue("fixed");

        // Boolean attributes become a True/False radio pair whose action commands carry the XML
        // values. Any default other than "false" selects True, and with neither a default nor a
        // fixed value True is selected.
        if (type.equals("xsd:boolean")) {
            JRadioButton vrai = new JRadioButton("True");
            JRadioButton faux = new JRadioButton("False");
            vrai.setActionCommand("true");
            faux.setActionCommand("false");
            ButtonGroup bool = new ButtonGroup();
            bool.add(vrai);
            bool.add(faux);
            con.addControl(name, bool);

            JPanel smallPane = new JPanel();
            smallPane.setLayout(new FlowLayout(FlowLayout.LEFT));
            smallPane.add(vrai);
            smallPane.add(faux);
            if (defVal != null) {
                if (defVal.equals("false")) {
                    faux.setSelected(true);
                } else
                    vrai.setSelected(true);

            } else if (fixVal != null) {
                if (fixVal.equals("false")) {
                    faux.setSelected(true);

                    vrai.setEnabled(false);
                    faux.setEnabled(false);

                } else if (fixVal.equals("true")) {
                    vrai.setSelected(true);

                    vrai.setEnabled(false);
                    faux.setEnabled(false);
                }

            } else
                vrai.setSelected(true);
            return smallPane;
        } else if (type.equals("xsd:string")) {
            JPanel textPanel = new JPanel();
            textPanel.setLayout(new BorderLayout());
            JTextField tf = new JTextField(25);

            if (defVal != null) {
                tf.setText(defVal);
            }
            // fixed is applied after default, so it wins when both are present.
            if (fixVal != null) {
                tf.setText(fixVal);
                tf.setEnabled(false);
            }

            textPanel.add(tf);
            con.addControl(name, tf);

            return textPanel;
        } else if (type.equals("xsd:decimal")) {
            JPanel decPanel = new JPanel();
            decPanel.setLayout(new BorderLayout());
            JTextField tf = new JTextField(10);
            if (defVal != null)
                tf.setText(defVal);

            if (fixVal != null) {
                tf.setText(fixVal);
                tf.setEnabled(false);
            }

            con.addControl(name, tf);
            decPanel.add(tf, BorderLayout.WEST);

            return decPanel;
        } else if (type.equals("filename")) {
            MolTextBox tf = new MolTextBox();
            tf.setToolTipText("File Path must be absolute");
            JButton btnBrowse = new JButton("...");
            btnBrowse.setToolTipText("Browse file system");
            buttonTextHash.put(btnBrowse, tf);
            tf.setButton(btnBrowse);
            JPanel smallPane = new JPanel();
            con.addControl(name, tf);
            btnBrowse.addActionListener(this);
            btnBrowse.setActionCommand("browse");
            smallPane.setLayout(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.insets = new Insets(1, 1, 1, 5);
            gbc.anchor = GridBagConstraints.WEST;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.gridx = 0;
            gbc.weightx = 1.0;

            gbc.gridy = 0;

            smallPane.add(tf, gbc);
            gbc.insets = new Insets(1, 1, 1, 15);
            gbc.gridx = 1;
            gbc.weightx = 0.0;
            smallPane.add(btnBrowse, gbc);
            return smallPane;

        } else if (type.equals("filepath")) {
            JPanel textPanel = new JPanel();
            textPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

            JTextField tf = new JTextField(25);

            textPanel.add(tf);
            JButton btnBrowse = new JButton("...");
            btnBrowse.setToolTipText("Browse file system");
            buttonTextHash.put(btnBrowse, tf);

            textPanel.add(btnBrowse);
            btnBrowse.addActionListener(this);

            btnBrowse.setActionCommand("fpBrowse");
            con.addControl(name, tf);
            if (defVal != null) {
                tf.setText(defVal);
            }
            if (fixVal != null) {
                tf.setText(fixVal);
                tf.setEnabled(false);
            }
            return textPanel;
        } else if (type.equals("fileSelect")) {

            JPanel textPanel = new JPanel();
            textPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

            JTextField tf = new JTextField(25);

            textPanel.add(tf);
            JButton btnBrowse = new JButton("...");
            btnBrowse.setToolTipText("Browse file system");
            buttonTextHash.put(btnBrowse, tf);

            textPanel.add(btnBrowse);
            btnBrowse.addActionListener(this);

            btnBrowse.setActionCommand("browse");
            con.addControl(name, tf);
            if (defVal != null) {
                tf.setText(defVal);
            }
            if (fixVal != null) {
                tf.setText(fixVal);
                tf.setEnabled(false);
            }
            return textPanel;
        } else if (type.equals("smilesString")) {
            MolTextBox tf = new MolTextBox();
            tf.setToolTipText("Strings must be in SMILES format");
            JButton btnMarvin = new JButton("Edit");
            btnMarvin.setToolTipText("View/Edit structure in Marvin");
            btnMarvin.setActionCommand("marvin");
            btnMarvin.addActionListener(this);

            buttonTextHash.put(btnMarvin, tf);
            tf.setButton(btnMarvin);
            JPanel smallPane = new JPanel();
            con.addControl(name, tf);
            con.addViewer();
            smallPane.setLayout(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.insets = new Insets(1, 1, 1, 5);
            gbc.anchor = GridBagConstraints.WEST;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.gridx = 0;
            gbc.weightx = 1.0;

            gbc.gridy = 0;

            smallPane.add(tf, gbc);
            gbc.insets = new Insets(1, 1, 1, 1);
            gbc.gridx = 1;
            gbc.weightx = 0.0;
            smallPane.add(btnMarvin, gbc);
            return smallPane;
        } else if (type.equals("actChoice")) {

            Element def = getDefinition(schemaDoc, type);
            Vector choices = createChoiceVector(def);
            ActChoiceBox jc = new ActChoiceBox(choices);
            if (defVal != null) {
                jc.setSelectedItem(defVal);
            }
            if (fixVal != null) {
                jc.setSelectedItem(fixVal);
                jc.setEnabled(false);
            }
            con.addControl(name, jc);
            return jc;
        } else if (type.equals("optChoice")) {

            Element def = getDefinition(schemaDoc, type);
            Vector choices = createChoiceVector(def);
            JComboBox jc = new JComboBox(choices);
            con.addControl(name, jc);
            return jc;

        } else if (type.equals("structure")) {
            JTextField tf = new JTextField();
            tf.setToolTipText("Enter a SMILES string or file name");
            JButton btnMarvin = new JButton("Edit");
            btnMarvin.setToolTipText("View/Edit structure in Marvin");
            btnMarvin.setActionCommand("marvin");
            btnMarvin.addActionListener(this);
            buttonTextHash.put(btnMarvin, tf);
            JPanel smallPane = new JPanel();
            con.addControl(name, tf);
            con.addViewer();

            smallPane.setLayout(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.insets = new Insets(1, 1, 1, 5);
            gbc.anchor = GridBagConstraints.WEST;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.gridx = 0;
            gbc.weightx = 1.0;

            gbc.gridy = 0;

            smallPane.add(tf, gbc);
            gbc.insets = new Insets(1, 1, 1, 1);
            gbc.gridx = 1;
            gbc.weightx = 0.0;
            smallPane.add(btnMarvin, gbc);
            return smallPane;
        }

        else {
            Element def = getDefinition(schemaDoc, type);

            if (def == null) {
                JLabel typeL = new JLabel(type);
                return typeL;
            }

            Vector choices = createChoiceVector(def);
            JComboBox jc = new JComboBox(choices);
            con.addControl(name, jc);
            return jc;
        }
    }

    /**
     * Lays out the widgets for an element definition that has attributes, using maxOccurs to
     * choose between a list editor and fixed rows. name, minOccurs and maxOccurs are all required.
     * minOccurs must be an integer and maxOccurs an integer or "unbounded", or parseInt throws.
     * The height is estimated while rows are added and then fixes the panel's minimum, preferred
     * and maximum sizes.
     */
    private JPanel makeControlPanel(Element e, Control con) {
        final JPanel cP = new JPanel();
        final String name = e.attributeValue("name");
        final String minString = e.attributeValue("minOccurs");
        final String maxString = e.attributeValue("maxOccurs");

        if (name == null || minString == null || maxString == null) {
            writeSchemaError(null, "One or more schema elements are missing required attributes" + name);
            return cP;
        }
        int height = 0;
        GridBagLayout gb;
        GridBagConstraints c;
        int min = Integer.parseInt(minString);
        int i = 0;
        // Unbounded elements get one row per attribute, optional content and viewer rows,
        // Add/Modify buttons, the list of existing entries and a Remove button. Height starts at
        // 240 for the buttons and list, then adds 30 per attribute row, 30 for content and 150 for
        // a viewer; three attributes alone give 330.
        if (maxString.equals("unbounded")) {
            height = 240;
            gb = new GridBagLayout();
            c = new GridBagConstraints();
            cP.setLayout(gb);
            final List atts = getChildAttributes(e);
            final Iterator it = atts.iterator();
            Component labName;
            ButtonGroup rdoGroup = new ButtonGroup();
            while (it.hasNext()) {
                height += 30;

                Element att = (Element) it.next();

                String aName = att.attributeValue("name");
                String aType = att.attributeValue("type");

                JComponent control = makeControl(att, con);
                // Rows for smilesString, filename and actChoice are labelled by radio buttons in
                // one shared group. Each button is tied to the MolTextBox or ActChoiceBox in its
                // row, either directly or by searching the row's panel.
                if (aType.equals("smilesString") || aType.equals("filename") || aType.equals("actChoice")) {
                    labName = new JRadioButton(splitLabelName(aName));
                    rdoGroup.add((JRadioButton) labName);
                    if (control instanceof JPanel) {
                        Component[] cArray = ((JPanel) control).getComponents();
                        for (int k = 0; k < cArray.length; k++) {
                            if (cArray[k] instanceof MolTextBox) {
                                MolTextBox tb = (MolTextBox) cArray[k];
                                JRadioButton rb = (JRadioButton) labName;
                                tb.setRdo(rb);
                                rb.addItemListener(tb);

                            } else if (cArray[k] instanceof ActChoiceBox) {
                                ActChoiceBox acb = (ActChoiceBox) cArray[k];
                                JRadioButton rb = (JRadioButton) labName;
                                acb.setRdo(rb);
                                rb.addItemListener(acb);

                            }

                        }

                    } else if (control instanceof ActChoiceBox) {
                        ActChoiceBox acb = (ActChoiceBox) control;
                        JRadioButton rb = (JRadioButton) labName;
                        acb.setRdo(rb);
                        rb.addItemListener(acb);

                    }
                } else {
                    labName = new JLabel(splitLabelName(aName));
                }
                c.gridx = 0;

                c.weightx = 0.0;
                c.gridy = i;
                c.insets = new Insets(5, 5, 2, 2);
                c.fill = GridBagConstraints.NONE;
                c.anchor = GridBagConstraints.WEST;
                gb.setConstraints(labName, c);
                cP.add(labName);

                c.insets = new Insets(5, 5, 2, 2);
                c.gridx = 1;

                c.weightx = 1.0;
                c.fill = GridBagConstraints.HORIZONTAL;
                gb.setConstraints(control, c);
                cP.add(control);
                i++;

            }
            if (hasTextContent(e)) {
                JPanel control = makeTextControl(name, con);
                JLabel lab = new JLabel("Content");
                c.gridx = 0;
                c.gridy = i + 1;
                i++;
                c.weightx = 0.0;
                c.gridwidth = GridBagConstraints.REMAINDER;
                c.gridheight = 1;
                c.fill = GridBagConstraints.HORIZONTAL;
                c.anchor = GridBagConstraints.WEST;
                c.insets = new Insets(5, 5, 2, 2);
                gb.setConstraints(lab, c);
                cP.add(lab);

                c.gridx = 1;

                gb.setConstraints(control, c);
                cP.add(control);
                height += 30;
            }

            if (con.needsViewer(name)) {
                MViewPane mvPane = new MViewPane();
                mvPane.setMinimumSize(new Dimension(150, 70));
                height += 150;
                mvPane.setDetachable(true);
                mvPane.setTabScale(-1.0D);
                con.setViewer(name, mvPane);
                c.gridx = 0;
                c.gridy = i + 1;
                i++;
                c.gridwidth = 2;
                c.weighty = 1.0D;
                c.fill = GridBagConstraints.BOTH;
                c.anchor = GridBagConstraints.NORTHWEST;
                c.insets = new Insets(0, 0, 0, 0);
                gb.setConstraints(mvPane, c);
                cP.add(mvPane);
                c.weighty = 0.0D;
            }

            // The buttons carry the element name as their component name and send add, remove and
            // edit commands to con, which also receives the list's selection events.
            final JButton btnAdd = new JButton("Add");
            final JButton btnRemove = new JButton("Remove");
            JButton btnEdit = new JButton("Modify");

            btnAdd.setName(name);
            btnRemove.setName(name);
            btnEdit.setName(name);
            btnAdd.addActionListener(con);
            btnAdd.setActionCommand("add");
            btnAdd.setToolTipText("Add new element");
            btnRemove.addActionListener(con);
            btnRemove.setActionCommand("remove");
            btnRemove.setToolTipText("Remove selected element");
            btnEdit.addActionListener(con);
            btnEdit.setActionCommand("edit");
            btnEdit.setToolTipText("Modify selected element values");
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.WEST;
            c.insets = new Insets(2, 2, 1, 1);
            c.gridheight = 1;
            JPanel addEditPanel = new JPanel();
            addEditPanel.setLayout(new FlowLayout());
            addEditPanel.add(btnAdd);
            addEditPanel.add(btnEdit);
            c.weightx = 0.0D;
            c.weighty = 0.0D;
            c.gridx = 0;
            // Grid rows after the attributes: Add/Modify at i+1, the list at i+2 and Remove at
            // i+3.
            c.gridy = i + 1;
            c.gridwidth = 2;
            gb.setConstraints(addEditPanel, c);
            cP.add(addEditPanel);

            c.gridx = 0;
            c.gridy = i + 3;
            c.gridwidth = 1;

            gb.setConstraints(btnRemove, c);
            cP.add(btnRemove);

            final Dom4jListModel lm = new Dom4jListModel();
            final JList attList = new JList(lm);
            attList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            final JScrollPane js = new JScrollPane(attList);
            js.setMinimumSize(new Dimension(200, 150));
            con.setList(attList, lm);
            attList.addListSelectionListener(con);
            c.gridx = 0;
            c.gridy = i + 2;
            c.fill = GridBagConstraints.BOTH;
            c.gridwidth = 3;
            gb.setConstraints(js, c);
            cP.add(js);
        } else {
            gb = new GridBagLayout();
            c = new GridBagConstraints();
            cP.setLayout(gb);
            height = 20;
            final int max = Integer.parseInt(maxString);
            Element att;
            JLabel labName;
            i = 0;
            // minOccurs 1 is counted from 0, so an element with minOccurs and maxOccurs both 1
            // gets one pass, and minOccurs 0 with maxOccurs 2 gives two passes.
            if (min == 1) {
                min = 0;
            }
            for (int j = min; j < max; j++) {
                List atts = getChildAttributes(e);
                final Iterator it = atts.iterator();
                i = 0;
                while (it.hasNext()) {
                    height += 30;
                    att = (Element) it.next();

                    String aName = att.attributeValue("name");

                    String aType = att.attributeValue("type");

                    labName = new JLabel(splitLabelName(aName));
                    final JComponent control = makeControl(att, con);
                    if (aType.equals("xsd:boolean")) {
                        height += 5;
                    } else if (aType.equals("fileSelect")) {
                        height += 10;
                    }

                    c.insets = new Insets(5, 5, 2, 2);
                    c.gridx = 0;

                    c.weightx = 0.0;
                    c.gridy = i;
                    c.fill = GridBagConstraints.NONE;
                    c.anchor = GridBagConstraints.WEST;

                    gb.setConstraints(labName, c);
                    cP.add(labName);

                    c.fill = GridBagConstraints.HORIZONTAL;
                    c.anchor = GridBagConstraints.WEST;
                    c.gridx = 1;

                    c.weightx = 1.0;

                    gb.setConstraints(control, c);
                    cP.add(control);

                    i++;

                }

            }
            if (hasTextContent(e)) {
                JPanel control = makeTextControl(name, con);
                JLabel lab = new JLabel("Content");
                c.gridx = 0;
                c.gridy = i + 1;
                i++;
                c.weightx = 0.0;
                c.gridwidth = GridBagConstraints.REMAINDER;
                c.gridheight = 1;
                c.fill = GridBagConstraints.NONE;
                c.anchor = GridBagConstraints.WEST;
                gb.setConstraints(lab, c);
                cP.add(lab);

                c.gridx = 1;
                c.weightx = 1.0;
                c.fill = GridBagConstraints.HORIZONTAL;

                gb.setConstraints(control, c);
                cP.add(control);
                height += 30;
            }
        }
        // Width may range from 250 to 800 pixels while the height stays at the estimate.
        cP.setMaximumSize(new Dimension(800, height));
        cP.setMinimumSize(new Dimension(250, height));
        cP.setPreferredSize(new Dimension(500, height));
        return cP;

    }

    /**
     * For an element without attributes, builds a list editor when maxOccurs is "unbounded" and
     * returns null otherwise, in which case makeSubPanel adds nothing. It uses the same
     * required-attribute check and button wiring as makeControlPanel, with fixed rows: label at 0,
     * Add/Modify at 1, list at 2 and Remove at 3.
     */
    private JPanel makePlaceHolder(Element e, Control con) {
        final JPanel cP = new JPanel();
        JButton btnAdd;
        JButton btnRemove;
        JButton btnEdit;
        final String name = e.attributeValue("name");
        final String minString = e.attributeValue("minOccurs");
        final String maxString = e.attributeValue("maxOccurs");

        if (name == null || minString == null || maxString == null) {
            writeSchemaError(null, "One or more schema elements are missing required attributes" + name);
            return cP;
        }
        GridBagLayout gb;
        GridBagConstraints c;
        // A non-integer minOccurs makes parseInt throw here.
        Integer.parseInt(minString);
        if (maxString.equals("unbounded")) {

            gb = new GridBagLayout();
            c = new GridBagConstraints();
            cP.setLayout(gb);
            final JLabel labName = new JLabel(splitLabelName(name));

            c.gridx = 0;

            c.weightx = 1.0;
            c.gridy = 0;
            c.insets = new Insets(5, 5, 2, 2);
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.WEST;
            gb.setConstraints(labName, c);
            cP.add(labName);
            btnAdd = new JButton("Add");
            btnRemove = new JButton("Remove");
            btnEdit = new JButton("Modify");

            btnAdd.setName(name);
            btnRemove.setName(name);
            btnEdit.setName(name);
            btnAdd.addActionListener(con);
            btnAdd.setActionCommand("add");
            btnAdd.setToolTipText("Add new element");
            btnRemove.addActionListener(con);
            btnRemove.setActionCommand("remove");
            btnRemove.setToolTipText("Remove selected element");
            btnEdit.addActionListener(con);
            btnEdit.setActionCommand("edit");
            btnEdit.setToolTipText("Modify selected element values");
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.WEST;
            c.insets = new Insets(2, 2, 1, 1);
            c.gridheight = 1;
            final JPanel addEditPanel = new JPanel();
            addEditPanel.setLayout(new FlowLayout());
            addEditPanel.add(btnAdd);
            addEditPanel.add(btnEdit);
            c.weightx = 0.0;
            c.weighty = 0.0;
            c.gridx = 0;
            c.gridy = 1;
            c.gridwidth = 2;
            gb.setConstraints(addEditPanel, c);
            cP.add(addEditPanel);

            c.gridx = 0;
            c.gridy = 3;
            c.gridwidth = 1;
            gb.setConstraints(btnRemove, c);
            cP.add(btnRemove);

            Dom4jListModel lm;
            lm = new Dom4jListModel();
            JList attList;
            attList = new JList(lm);
            attList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            JScrollPane js = new JScrollPane(attList);
            js.setMinimumSize(new Dimension(200, 150));
            con.setList(attList, lm);
            attList.addListSelectionListener(con);
            c.gridx = 0;
            c.gridy = 2;
            c.fill = GridBagConstraints.BOTH;
            c.gridwidth = 3;
            gb.setConstraints(js, c);
            cP.add(js);

            cP.setMaximumSize(new Dimension(800, 300));
            cP.setMinimumSize(new Dimension(250, 250));
            cP.setPreferredSize(new Dimension(500, 250));

            return cP;
        }

        else {
            return null;
        }
    }

    /**
     * Switches the panel to a plain text editor, loading the file's contents through its URL when
     * a file is given; a null file leaves the editor empty.
     */
    private void createEditor(File iFile) throws Exception {
        this.setBackground(Color.white);
        jePane = new JEditorPane();
        if (iFile != null) {
            URL fileURL = iFile.toURL();
            jePane.setPage(fileURL);
        }
        // removeAll runs after the page is loaded, so any form widgets added earlier are replaced
        // by the editor.
        this.removeAll();
        this.setLayout(new BorderLayout());
        JScrollPane js = new JScrollPane(jePane);
        add(js, BorderLayout.CENTER);

        revalidate();
        repaint();

    }

    /**
     * Compares the name of the schema's first top-level element with the instance root's name; a
     * schema without top-level elements never matches.
     */
    private boolean rootsMatch(Document schemaDoc, Document instDoc) {
        final Element sRoot = (Element) schemaDoc.selectSingleNode("/xsd:schema/xsd:element");
        if (sRoot == null) {
            return false;
        }
        final Element iRoot = instDoc.getRootElement();
        if (sRoot.attributeValue("name").equals(iRoot.getName())) {

            return true;
        } else
            return false;
    }

    /**
     * Copies the edited values for one element into el. The Control registered under el's path
     * first parses its widgets into its instance node, and then that node's content and attributes
     * take the place of el's. Matching is by path, so an element in the freshly generated document
     * pairs with the Control registered for the instance element at the same path; elements
     * without a Control are left as they are.
     */
    private void changeElement(Element el) {
        el.getName();
        final String elPath = el.getPath();
        final Control c = (Control) controlsHash.get(elPath);
        if (c != null) {
            c.parseAllInput();
            Element tmp = c.getInstanceNode();
            List content = tmp.content();
            el.clearContent();
            el.setContent(content);
            List atts = tmp.attributes();
            el.setAttributes(atts);

        }
    }

    /**
     * Treats an element as empty when it has no child elements and every attribute value is "", or
     * when it has child elements and every one of them is empty. Text content is not checked, and
     * an element with children is judged by its children alone. For example, <a x=""/> is empty,
     * <a x="1"/> is not, and <b><a x=""/></b> is empty.
     */
    private boolean isElementEmpty(Element e) {
        boolean isEmpty = true;
        if (e.elements().isEmpty()) {
            if (e.attributeCount() == 0) {
                return true;
            } else {
                isEmpty = true;
                Iterator atIt = e.attributeIterator();
                while (atIt.hasNext()) {
                    Attribute a = (Attribute) atIt.next();
                    String aVal = a.getValue();

                    if (aVal.equals("") || aVal == null) {
                        isEmpty = true;

                    } else {
                        isEmpty = false;
                        break;

                    }

                }
                return isEmpty;

            }

        } else {
            isEmpty = false;
            List els = e.elements();

            for (int i = 0; i < els.size(); i++) {
                isEmpty = isElementEmpty((Element) els.get(i));
                if (!isEmpty) {
                    break;

                }

            }
            return isEmpty;
        }
    }

    /**
     * Walks an element subtree depth first, updating each element from its Control and recording
     * the paths of elements that are still empty. Children are visited before their parent, so a
     * parent that has a Control gets its content copied last. Non-element nodes are skipped.
     */
    private void saveRecurse(Node n, Vector toDetach) {
        if (n instanceof Element) {
            Element e = (Element) n;
            for (int j = 0; j < e.nodeCount(); j++) {
                Node n1 = e.node(j);
                saveRecurse(n1, toDetach);

            }
            changeElement(e);
            if (isElementEmpty(e)) {
                toDetach.add(e.getPath());
            }

        }

    }

    public void saveFile(File oFile) throws Exception {
        saveFile(oFile, false);
    }

    /**
     * In schema mode, builds a fresh document from the schema, fills it from the Controls, drops
     * empty elements and hands it with the target file to Converter. Otherwise it writes the text
     * editor's contents. lastSaved and the saved.file property are updated only when writing did
     * not throw.
     */
    public void saveFile(File oFile, boolean chkFile) throws Exception {
        if (hasSchema) {
            final Vector toDetach = new Vector();
            Document idealDoc = schemaConverter.convert(schemaDoc);
            final Element root = idealDoc.getRootElement();
            // Only the root's direct children are walked here; the root itself is updated
            // afterwards.
            for (int i = 0; i < root.nodeCount(); i++) {
                Node n = root.node(i);
                saveRecurse(n, toDetach);
            }
            changeElement(root);
            // The root records which schema the file belongs to, so that the File constructor can
            // find it again on reload.
            root.addAttribute("schemaLocation", this.schemaLocation);
            // Each recorded path may match several elements. Every match that is still empty is
            // detached, along with its parent when that leaves the parent empty; removal goes only
            // one level up per element.
            for (int k = 0; k < toDetach.size(); k++) {
                String elPath = (String) toDetach.elementAt(k);
                List elList = idealDoc.selectNodes(elPath);
                Element dEl, par;
                for (int j = 0; j < elList.size(); j++) {
                    dEl = (Element) elList.get(j);
                    par = null;
                    if (dEl != null && isElementEmpty(dEl)) {
                        par = dEl.getParent();
                        dEl.detach();

                    }
                    if (par != null && isElementEmpty(par)) {
                        par.detach();
                    }

                }

            }

            Converter c = new Converter(idealDoc, oFile);
            c.convert();
        }

        else {
            FileWriter outStream = null;
            try {
                outStream = new FileWriter(oFile.getPath());
                if (!oFile.canWrite()) {
                    oFile.createNewFile();
                }
                // JEditorPane.write outputs the editor's current text, including the user's edits.
                jePane.write(outStream);
                outStream.flush();
            } catch (Exception ex) {
                throw ex;
            } finally {
                if (outStream != null) {
                    outStream.close();
                }
            }
        }

        lastSaved = oFile;
        System.setProperty("saved.file", oFile.getPath());
    }

    /**
     * Reports whether saving now would produce text different from oFile; a null file counts as
     * changed. The form is saved to a temporary file, and each of its lines is compared with the
     * line at the same position in oFile, returning true at the first difference. Calling saveFile
     * here also records the temporary file as lastSaved and in saved.file.
     */
    public boolean hasFileChanged(File oFile) throws Exception {
        if (oFile == null) {
            // File has not been saved before
            return true;
        }
        final File tmpFile = File.createTempFile("svcheck", ".xml");
        saveFile(tmpFile);
        BufferedReader br1 = new BufferedReader(new FileReader(tmpFile));
        BufferedReader br2 = new BufferedReader(new FileReader(oFile));
        String s1, s2;
        while ((s1 = br1.readLine()) != null) {
            s2 = br2.readLine();
            if (!s1.equals(s2)) {
                return true;
            }

        }
        return false;

    }

    public JTree getTree() {
        return panelTree;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Turns a camel-case name into a label by inserting a space before each capital A to Z, except
     * at the last character. "maxHitCount" gives "max Hit Count": the capital at index 3 closes
     * "max", the one at 6 closes "Hit", and the rest is appended. A capital at the start adds a
     * leading space.
     */
    private String splitLabelName(String a) {
        String out = "";
        int last = 0;
        for (int i = 0; i < a.length() - 1; i++) {
            String b = a.substring(i, i + 1);

            boolean matches = true;
            for (int x = 0; x < b.length(); x++) {
                char ch = b.charAt(x);
                if (!(ch < 'A' || ch > 'Z')) {
                } else {

                    matches = false;
                    break;
                }

            }
            if (matches) {

                out = out.concat(a.substring(last, i));
                out = out.concat(" ");
                last = i;
            }

        }

        out = out.concat(a.substring(last, a.length()));

        return out;
    }

    /**
     * Shows each element's path as its tooltip and draws in bold the nodes whose path has its own
     * page in panelsHash, marking the nodes that open an editing page.
     */
    class ToolTipTreeRenderer extends DefaultTreeCellRenderer {
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                boolean leaf, int row, boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

            if (value instanceof BranchTreeNode) {
                final String path = ((BranchTreeNode) value).getXmlNode().getPath();

                setToolTipText(path);
                final Component selPanel = (Component) panelsHash.get(path);
                if (selPanel != null) {
                    this.setFont(new Font(null, Font.BOLD, 12));
                } else {
                    this.setFont(new Font(null, Font.PLAIN, 12));
                }

            } else {
                setToolTipText(value.toString());
            }
            return this;
        }

    }

    /**
     * Shows the page for the selected element, walking up the path when that element has none. For
     * "/config/search/limits" without a page, "/config/search" is tried next, then "/config". If
     * no ancestor has a page, the panel is left unchanged.
     */
    public void valueChanged(TreeSelectionEvent ev) {
        final Object ob = panelTree.getLastSelectedPathComponent();
        if (ob instanceof BranchTreeNode) {

            final BranchTreeNode node = (BranchTreeNode) ob;
            final Node selNode = node.getXmlNode();
            String panelPath = selNode.getPath();
            Component selPanel = (Component) panelsHash.get(panelPath);

            while (selPanel == null && panelPath.length() > 0) {
                // Paths from getPath start with "/", so trimming the last segment of "/config"
                // gives "" and ends the loop.
                panelPath = panelPath.substring(0, panelPath.lastIndexOf("/"));

                selPanel = (Component) panelsHash.get(panelPath);

            }
            if (selPanel != null) {
                this.removeAll();
                this.add(selPanel);
                this.validate();

                repaint();
            }
        }

    }

    /**
     * Dispatches the buttons made in makeControl by their action command. browse puts the chosen
     * file's full path into the linked field, fpBrowse puts only its name, and marvin opens a
     * MarvinFrame for the field. A cancelled chooser leaves the field unchanged.
     */
    public void actionPerformed(ActionEvent ev) {
        String comm = ev.getActionCommand();
        if (comm.equals("browse")) {
            JButton b = (JButton) ev.getSource();

            JTextField tf = (JTextField) buttonTextHash.get(b);

            JFileChooser fc = new JFileChooser();
            int ret = fc.showOpenDialog(this);
            if (ret == JFileChooser.APPROVE_OPTION) {
                File file = fc.getSelectedFile();

                String filePath = file.getPath();

                tf.setText(filePath);
            }
        } else if (comm.equals("marvin")) {
            JButton b = (JButton) ev.getSource();
            JTextField tf = (JTextField) buttonTextHash.get(b);
            tf.getText();
            new MarvinFrame(tf);

        } else if (comm.equals("fpBrowse")) {
            JButton b = (JButton) ev.getSource();

            JTextField tf = (JTextField) buttonTextHash.get(b);

            JFileChooser fc = new JFileChooser();
            int ret = fc.showOpenDialog(this);
            if (ret == JFileChooser.APPROVE_OPTION) {

                File file = fc.getSelectedFile();
                String filePath = file.getName();

                tf.setText(filePath);
            }
        }

    }

}
