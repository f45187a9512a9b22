package beldetia.config;

import beldetia.config.struct.MolTextBox;
import beldetia.marvin.beans.MViewPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/* Panel of the config GUI used to edit an element.  Contains attribute names and
 * values of a given element and can update the instance element.
 */
public class EditorPanel extends JPanel implements ActionListener
{
    private Element schemaElement;
    private Element instanceEl;
    private Vector attributeObjs;
    private Hashtable buttonTextHash;

    /**
     * Creates a new instance of EditorPanel based on an element appearing in the schema document.
     */
    public EditorPanel(Element schemaEl)
    {
        attributeObjs = new Vector();
        buttonTextHash = new Hashtable();
        // The schema element is expected to carry a name attribute; it becomes the title and the
        // tag of the edited element.
        String name = schemaEl.attributeValue("name");
        Element editingEl = DocumentHelper.createElement(name);
        // getChildAttributes can return null, and then the size check below fails instead of
        // showing the message.
        List attList = getChildAttributes(schemaEl);
        schemaElement = schemaEl;
        setBackground(Color.white);
        setMinimumSize(new Dimension(0, 0));
        setMaximumSize(new Dimension(600, 800));

        // An element with no attributes gets only a notice and no OK or Cancel buttons.
        if (attList.size() == 0)
        {
            setLayout(new BorderLayout());
            JLabel msg = new JLabel("This section does not contain editable data.  Please select a subsection to continue");
            add(msg, "North");
            return;
        }
        setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 10, 10, 10);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.gridx = 0;
        gbc.weightx = 0;
        gbc.gridy = 0;
        JLabel lblTitle = new JLabel(name + " options", JLabel.CENTER);
        add(lblTitle, gbc);
        boolean needsViewer = false;

        gbc.insets = new Insets(5, 5, 2, 2);
        gbc.anchor = GridBagConstraints.NORTHWEST;
        // Each attribute takes a row starting at 1, since row 0 holds the title.
        for (int i = 0; i < attList.size(); i++)
        {
            gbc.gridy = i + 1;
            String attName = ((Element) attList.get(i)).attributeValue("name");
            String attType = ((Element) attList.get(i)).attributeValue("type");
            // Every attribute is registered for saving even when makeControl gives no component,
            // so row order matches the schema order.
            AttGuiObject ago = new AttGuiObject(attName);
            attributeObjs.add(ago);
            JComponent cPane = makeControl((Element) attList.get(i), ago);
            if (cPane != null)
            {
                gbc.gridx = 0;
                gbc.weightx = 0;
                gbc.fill = GridBagConstraints.NONE;
                JLabel attLbl = new JLabel(attName);
                add(attLbl, gbc);
                gbc.gridx = 1;
                gbc.weightx = 1.0;
                gbc.fill = GridBagConstraints.HORIZONTAL;
                cPane.setBackground(Color.white);
                add(cPane, gbc);
            }
        }
        // To fill the panel, if needed
        JPanel spaceFill = new JPanel(); // Put some space in the empty grid cell
        // The filler row after the last attribute takes all spare vertical space, which keeps the
        // rows at the top.
        gbc.gridy = attList.size() + 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weighty = 1.0;
        spaceFill.setBackground(Color.white);
        add(spaceFill, gbc);
        // Now add button bar for All element editors
        JPanel buttonPanel = new JPanel();
        buttonPanel.setBackground(Color.white);
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        JButton btnOk = new JButton("OK"); // TODO: Add an Apply button?
        JButton btnCancel = new JButton("Cancel");
        btnOk.setActionCommand("okattribute");
        btnCancel.setActionCommand("cancelattribute");
        btnOk.addActionListener(this);
        btnCancel.addActionListener(this);
        buttonPanel.add(btnOk);
        buttonPanel.add(btnCancel);
        // The button bar sits one row below the filler.
        gbc.gridy = attList.size() + 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weighty = 0.1;
        add(buttonPanel, gbc);
    }

    // TODO: Nice labeling and editing of selection??
    // When element selected, label in editing frame
    // and OK/Cancel buttons to change editing state and manipulate internal
    // stack -- changing instanceEl to any value resets the editing frame
    // and we don't to lose state information.
    public void setInstance(Element iEl)
    {
        // The element passed in is the one that OK will write into; the controls are reloaded from
        // its attributes, and a missing attribute becomes an empty value.
        instanceEl = iEl;
        for (int i = 0; i < attributeObjs.size(); i++)
        {
            AttGuiObject ago = (AttGuiObject) attributeObjs.get(i);
            ago.setValue(iEl);
        }
    }

    /**
     * Creates an input component such as text field, file selector, combo/choice box, which
     * corresponds to an attribute type in the original schema GUI
     * 
     * @return A component suitable to be added to an editing window
     */
    private JComponent makeControl(Element schemaAtt, AttGuiObject ago)
    {

        String attName = schemaAtt.attributeValue("name");
        String type = schemaAtt.attributeValue("type");
        String defVal = schemaAtt.attributeValue("default");
        String fixVal = schemaAtt.attributeValue("fixed");

        // The type is compared as a literal string, so an attribute without a type attribute
        // causes an exception here, and only the xsd prefix is recognised.
        if (type.equals("xsd:boolean"))
        {
            JRadioButton vrai = new JRadioButton("True");
            JRadioButton faux = new JRadioButton("False");
            vrai.setActionCommand("true");
            faux.setActionCommand("false");
            vrai.setBackground(Color.white);
            faux.setBackground(Color.white);
            ButtonGroup bool = new ButtonGroup();
            bool.add(vrai);
            bool.add(faux);
            ago.setComponent(bool);
            JPanel smallPane = new JPanel();
            smallPane.setLayout(new FlowLayout(FlowLayout.LEFT));
            smallPane.add(vrai);
            smallPane.add(faux);
            // A default takes priority over a fixed value here; any default other than "false"
            // selects True.
            if (defVal != null)
            {
                if (defVal.equals("false"))
                {
                    faux.setSelected(true);
                } else
                {
                    vrai.setSelected(true);
                }
            } else if (fixVal != null)
            {
                // A fixed value disables both buttons, but only when it is exactly "true" or
                // "false".
                if (fixVal.equals("false"))
                {
                    faux.setSelected(true);
                    vrai.setEnabled(false);
                    faux.setEnabled(false);
                } else if (fixVal.equals("true"))
                {
                    vrai.setSelected(true);
                    vrai.setEnabled(false);
                    faux.setEnabled(false);
                }
            } else
            {
                // With neither default nor fixed value, True is preselected.
                vrai.setSelected(true);
            }
            smallPane.setBackground(Color.white);
            return smallPane;
        }


        if (type.equals("xsd:string"))
        {
            JPanel textPanel = new JPanel();
            textPanel.setLayout(new BorderLayout());
            JTextField tf = new JTextField(25);
            if (defVal != null)
            {
                tf.setText(defVal);
            }
            // A fixed value replaces any default and locks the field.
            if (fixVal != null)
            {
                tf.setText(fixVal);
                tf.setEnabled(false);
            }
            // TODO: Check for max length here?
            ago.setComponent(tf);
            textPanel.add(tf); // Add panel to reduce space allocated to text field
            textPanel.setBackground(Color.white);

            return textPanel;
        }

        if (type.equals("xsd:decimal"))
        {
            JPanel decPanel = new JPanel();
            decPanel.setLayout(new BorderLayout());
            JTextField tf = new JTextField(10);
            if (defVal != null)
            {
                tf.setText(defVal);
            }
            if (fixVal != null)
            {
                tf.setText(fixVal);
                tf.setEnabled(false);
            }
            ago.setComponent(tf);
            // Placing the field in the west region keeps it at its preferred width of 10 columns
            // instead of stretching it.
            decPanel.add(tf, "West");
            decPanel.setBackground(Color.white);

            return decPanel;
        }

        if (type.equals("filename"))
        {
            JTextField tf = new JTextField(20);
            tf.setToolTipText("File Path must be absolute");
            JButton btnBrowse = new JButton("...");
            btnBrowse.setToolTipText("Browse file system");
            JPanel smallPane = new JPanel();

            // Add listener
            btnBrowse.addActionListener(this);
            // The browse action stores the full path of the chosen file.
            btnBrowse.setActionCommand("browse");

            smallPane.setLayout(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.insets = new Insets(1, 1, 1, 5);
            gbc.anchor = GridBagConstraints.WEST;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.gridx = 0;
            gbc.weightx = 1;
            gbc.gridy = 0;
            smallPane.add(tf, gbc);
            gbc.insets = new Insets(1, 1, 1, 15);
            gbc.gridx = 1;
            gbc.weightx = 0;
            smallPane.add(btnBrowse, gbc);
            smallPane.setBackground(Color.white);
            ago.setComponent(tf);
            // The button is mapped to its text field so the shared actionPerformed can find which
            // field to fill.
            buttonTextHash.put(btnBrowse, tf);
            return smallPane;
        }

        if (type.equals("filepath"))
        {
            // TODO: When a valid SMILES string is inserted, offer
            // user the option of displaying a structure

            JPanel textPanel = new JPanel();
            textPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
            JTextField tf = new JTextField(25);
            textPanel.add(tf);
            JButton btnBrowse = new JButton("...");
            btnBrowse.setToolTipText("Browse file system");
            textPanel.add(btnBrowse);
            btnBrowse.addActionListener(this);
            // fpBrowse stores only the file name, unlike browse, which stores the full path.
            btnBrowse.setActionCommand("fpBrowse");
            if (defVal != null)
            {
                tf.setText(defVal);
            }
            if (fixVal != null)
            {
                tf.setText(fixVal);
                tf.setEnabled(false);
            }
            textPanel.setBackground(Color.white);
            ago.setComponent(tf);
            buttonTextHash.put(btnBrowse, tf);
            return textPanel;
        }

        if (type.equals("fileSelect"))
        {
            // TODO: When a valid SMILES string is inserted, offer
            // user the option of displaying a structure

            JPanel textPanel = new JPanel();
            textPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
            JTextField tf = new JTextField(25);
            textPanel.add(tf);
            JButton btnBrowse = new JButton("...");
            btnBrowse.setToolTipText("Browse file system");
            textPanel.add(btnBrowse);
            btnBrowse.addActionListener(this);
            btnBrowse.setActionCommand("browse");
            if (defVal != null)
            {
                tf.setText(defVal);
            }
            if (fixVal != null)
            {
                tf.setText(fixVal);
                tf.setEnabled(false);
            }
            textPanel.setBackground(Color.white);
            ago.setComponent(tf);
            buttonTextHash.put(btnBrowse, tf);
            return textPanel;
        }

        if (type.equals("smilesString"))
        {
            StructurePanel sPane = new StructurePanel();
            ago.setComponent(sPane);
            return sPane;
        }

        // TODO: When alt. is length 0, don't crash! Just treat as string/text input.

        if (type.equals("actChoice"))
        {
            // The choices come from a top-level simpleType with the same name as the type; an
            // empty list results when no such definition exists.
            Element def = getDefinition(schemaElement, type);
            Vector choices = createChoiceVector(def);
            JComboBox jc = new JComboBox(choices);
            if (defVal != null)
            {
                // setSelectedItem only changes the selection when the value is one of the listed
                // choices.
                jc.setSelectedItem(defVal);
            }
            if (fixVal != null)
            {
                jc.setSelectedItem(fixVal);
                jc.setEnabled(false);
            }
            ago.setComponent(jc);
            return jc;
        }

        if (type.equals("optChoice"))
        {
            // No default or fixed value is applied for optChoice.
            Element def = getDefinition(schemaElement, type);
            Vector choices = createChoiceVector(def);
            JComboBox jc = new JComboBox(choices);
            ago.setComponent(jc);
            return jc;
        }

        if (type.equals("structure"))
        {
            StructurePanel sPane = new StructurePanel();
            ago.setComponent(sPane);
            return sPane;
        }

        // If we're still here, type is user-defined and may have a definition.
        // If no definition exists, just show the type name
        Element def = getDefinition(schemaElement, type);
        // A type that is neither built in nor defined gets a plain label and no input, so it saves
        // as an empty string.
        if (def == null)
        {
            JLabel typeL = new JLabel(type);
            ago.setComponent(null);
            return typeL;
        }

        // Else, it is likely a pick-from-list field (JComboBox)


        Vector choices = createChoiceVector(def);
        JComboBox jc = new JComboBox(choices);
        ago.setComponent(jc);
        return jc;
    }

    private Element getDefinition(Node node, String type)
    {
        // The absolute XPath searches the whole document, whatever node is passed in.
        List defList = node.selectNodes("/xsd:schema/xsd:simpleType");
        for (int i = 0; i < defList.size(); i++)
        {
            Element element = (Element) defList.get(i);
            // A simpleType without a name attribute causes a null dereference here.
            if (element.attributeValue("name").equals(type))
            {
                return element;
            }
        }
        return null;
    }

    /**
     * Returns a vector of Strings to fill a selection box (choice or combo box
     * GUI element).
     *
     * @param el Element containing the definition of the actual choice.
     *        TODO: getDefinition should do all necessary parsing and return a
     *        Vector.
     */
    private Vector createChoiceVector(Element el)
    {
        Vector choices = new Vector();
        if (el == null) return choices;
        Element temp = el.createCopy();
        // All enumeration values beneath the definition are collected in document order.
        List choiceList = el.selectNodes(".//xsd:enumeration");
        for (int i = 0; i < choiceList.size(); i++)
        {
            choices.add(((Element) choiceList.get(i)).attributeValue("value"));
        }
        return choices;
    }

    private List getChildAttributes(Element el)
    {
        List children = el.elements();
        if (!children.isEmpty())
        {
            Element firstChild = (Element) children.get(0);
            String firstType = firstChild.getName();
            // complexType and complexContent are descended through their first child only.
            if (firstType.equals("complexType") || firstType.equals("complexContent"))
            {
                children = getChildAttributes(firstChild);
            } else if (firstType.equals("attribute") || firstType.equals("sequence"))
            {
                // When the first child is a sequence, only attributes declared directly on this
                // element are returned, not those inside the sequence.
                children = el.elements("attribute");
            } else
            {
                // Any other first child goes through the element search, which yields child
                // element definitions or null, not attributes.
                children = getChildElements(firstChild);
            }
        } else
        {
            children = null;
        }
        return children;
    }

    private List getChildElements(Element el)
    {
        List children = el.elements();
        if (!children.isEmpty())
        {
            Element firstChild = (Element) children.get(0);
            String firstType = firstChild.getName();
            if (firstType.equals("element"))
            {
                children = el.elements("element");
                return children;
            } else if (firstType.equals("attribute"))
            {
                return null;
            } else
            {
                children = getChildElements(firstChild);
                return children;
            }
        } else
        {
            return null;
        }
    }

    /**
     * Returns the actual instance element being edited.
     */
    public Element getElement()
    {
        // The instance is created lazily, so if nothing was set this returns a new empty element
        // named from the schema.
        if (instanceEl == null)
        {
            instanceEl = DocumentHelper.createElement(schemaElement.attributeValue("name"));
        }
        return instanceEl;
    }

    public void actionPerformed(ActionEvent ev)
    {
        String comm = ev.getActionCommand();
        if (comm.equals("browse"))
        {
            // TODO: How do we restrict extension here?
            JButton button = (JButton) ev.getSource();
            JTextField tf = (JTextField) buttonTextHash.get(button);
            JFileChooser fc = new JFileChooser();
            // If the lastFile property is not set, this passes a null path to the File constructor
            // and fails.
            String lastSavedFile = System.getProperty("lastFile");
            fc.setCurrentDirectory(new File(lastSavedFile));
            int ret = fc.showOpenDialog(this);
            if (ret == JFileChooser.APPROVE_OPTION)
            {
                File file = fc.getSelectedFile();
                String filePath = file.getPath();
                tf.setText(filePath);
            }
        } else if (comm.equals("marvin"))
        {
            // Launch Marvin window and provide handle to current JTextField (from which
            // the smiles String will be taken
            JButton button = (JButton) ev.getSource();
            JTextField tf = (JTextField) buttonTextHash.get(button);
            String smilesString = tf.getText();
            // The marvin command is never set on a button of this panel, since StructurePanel
            // handles its own Marvin button.
            MarvinFrame mFrame = new MarvinFrame(tf);

        }

        // TODO: Filename references are modified by users. How can we
        // store all the files in this _session_ and allow the user to
        // user files in later edits??

        else if (comm.equals("fpBrowse"))
        {
            JButton button = (JButton) ev.getSource();
            JTextField tf = (JTextField) buttonTextHash.get(button);
            JFileChooser fc = new JFileChooser(); // TODO: .sdf or other by default
            String lastSavedFile = System.getProperty("lastFile");
            fc.setCurrentDirectory(new File(lastSavedFile));
            int ret = fc.showOpenDialog(this);
            if (ret == JFileChooser.APPROVE_OPTION)
            {
                // Only the file name is stored, not the full path
                File file = fc.getSelectedFile();
                // Only the file name is kept, so the directory part is lost.
                String filePath = file.getName();
                tf.setText(filePath);
            }
        } else if (comm.equals("okattribute"))
        {
            // Apply changes to the instance element
            for (int i = 0; i < attributeObjs.size(); i++)
            {
                AttGuiObject ago = (AttGuiObject) attributeObjs.get(i);
                ago.getAttribute(instanceEl);
            }
            JOptionPane.showMessageDialog(this, "Data saved.", "Data saved", JOptionPane.INFORMATION_MESSAGE);
        } else if (comm.equals("cancelattribute"))
        {
            // Cancel swaps out the form, but attributes already written to the instance stay as
            // they are.
            removeAll();
            setBackground(Color.white);
            setLayout(new BorderLayout());
            JLabel msg = new JLabel("Edit cancelled.  No data has been changed/added, but the section has been added.");
            JLabel msg2 = new JLabel("You can remove the section by right-clicking and choosing 'Remove'");
            JPanel msgPane = new JPanel();
            msgPane.setLayout(new BoxLayout(msgPane, BoxLayout.Y_AXIS));
            msgPane.setBackground(Color.white);
            msgPane.add(msg);
            msgPane.add(msg2);
            add(msgPane, "North");
            validate();
            repaint();

            // Remove editing frame, add nice notice instead
        }
    }

    /**
     * Inner class dealing with attributes of an element.  An AttGuiObject stores the name
     * as well as the GUI representation of the object for easy access and updating.  It
     * can return an XML attribute of its object with the correct name and value.
     */
    public class AttGuiObject
    {
        private String attributeName;
        private Object inputComp;
        private JButton actionButton;

        // When updated (users can otherwise modify the text), getAttribute
        // creates or updates the XML attribute

        AttGuiObject(String name)
        {
            attributeName = name;
        }

        public void setComponent(Object comp)
        {
            inputComp = comp;
        }

        public Attribute getAttribute(Element el)
        {
            // The lookup uses the outer instanceEl, while a new attribute is added to el; the two
            // are the same in the OK handler.
            Attribute att = instanceEl.attribute(attributeName);
            if (att == null)
            {
                att = DocumentHelper.createAttribute(instanceEl, attributeName, getValue());
                el.add(att);
            } else
            {
                att.setValue(getValue());
            }
            return att;
        }

        /**
         * Extracts text from the component and returns a String
         */
        private String getValue()
        {

            Object component = inputComp;
            String data = "";
            if (component == null)
            {
                return data;
            }
            if (component instanceof MolTextBox)
            {
                MolTextBox tf = (MolTextBox) component;
                data = tf.getText();
            } else if (component instanceof JTextField)
            {
                JTextField tf = (JTextField) component;
                data = tf.getText();
            } else if (component instanceof ButtonGroup)
            {
                // getSelection returns null when no button is chosen; the boolean control always
                // preselects one.
                ButtonGroup bg = (ButtonGroup) component;
                data = bg.getSelection().getActionCommand();
            } else if (component instanceof JComboBox)
            {
                JComboBox cb = (JComboBox) component;
                // The selected item is null for an empty choice list, so the attribute value is
                // null.
                data = (String) cb.getSelectedItem();
            } else if (component instanceof StructurePanel)
            {
                StructurePanel sp = (StructurePanel) component;
                data = sp.getText();
            } else
            {
                data = "";
            }
            return data;
        }

        public void setValue(Element el)
        {
            String data = el.attributeValue(attributeName);
            if (data == null)
            {
                data = "";
            }
            Object c = inputComp;
            if (c instanceof MolTextBox)
            {
                MolTextBox tf = (MolTextBox) c;
                tf.setText(data);
                tf.setCaretPosition(0);
            } else if (c instanceof JTextField)
            {
                JTextField tf = (JTextField) c;
                tf.setText(data);
                tf.setCaretPosition(0);
            } else if (c instanceof ButtonGroup)
            {
                ButtonGroup bg = (ButtonGroup) c;
                Enumeration en = bg.getElements();
                // An empty value selects the first button, which is True, in the order the buttons
                // were added to the group.
                if (data.equals(""))
                {
                    if (en.hasMoreElements())
                    {
                        JRadioButton rb = (JRadioButton) en.nextElement();
                        rb.setSelected(true);
                    }
                } else
                {
                    while (en.hasMoreElements())
                    {
                        JRadioButton rb = (JRadioButton) en.nextElement();
                        // Only the button whose action command matches the value is selected;
                        // other values leave the selection unchanged.
                        if (rb.getActionCommand().equals(data))
                        {
                            rb.setSelected(true);
                        }
                    }
                }
            } else if (c instanceof JComboBox)
            {
                JComboBox cb = (JComboBox) c;
                // A value that is not among the choices leaves the previous selection.
                cb.setSelectedItem(data);
            } else if (c instanceof StructurePanel)
            {
                StructurePanel sp = (StructurePanel) c;
                sp.setText(data);
            }
        }
    }

    /**
     * Panel containing structure input text box and buttons to launch Marvin.  Launches an
     * instance of MarvinFrame which returns the selected structure.
     *
     */
    public class StructurePanel extends JPanel implements KeyListener, WindowListener, ActionListener
    {
        private JTextField textBox;
        private MViewPane mPane;
        private MarvinFrame mFrame;

        public StructurePanel()
        {

            setBackground(Color.white);
            setLayout(new BorderLayout());
            JPanel inputPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            inputPanel.setBackground(Color.white);
            textBox = new JTextField(20);
            textBox.addKeyListener(this);
            JButton btnFile = new JButton("Files");
            btnFile.setActionCommand("browse");
            btnFile.addActionListener(this);
            JButton btnMarv = new JButton("Marvin");
            btnMarv.setActionCommand("marvin");
            btnMarv.addActionListener(this);
            inputPanel.add(textBox);
            inputPanel.add(btnFile);
            inputPanel.add(btnMarv);
            add(inputPanel, "North");
            mPane = new MViewPane();
            add(mPane, "Center");
        }

        // Perhaps text field should be a MolTextField so ActionEvents
        // can be caught instead of KeyEvents
        private void showMarvin()
        {
            String text = textBox.getText();
            text = text.trim();
            // The trimmed text is shown as molecule 0 of the view pane.
            mPane.setM(0, text);
        }

        public void setText(String s)
        {
            textBox.setText(s);
            showMarvin();
        }

        public String getText()
        {
            return textBox.getText();
        }

        // *** KEY LISTENER INTERFACE ***
        // The intent is to show a structure and possibility to modify it
        // when a valid SMILES string is entered

        public void keyTyped(KeyEvent e)
        {
        }

        public void keyPressed(KeyEvent e)
        {
            // The structure is refreshed only on Enter, not on every keystroke.
            if (e.getKeyCode() == KeyEvent.VK_ENTER)
            {
                showMarvin();
            }
        }

        public void keyReleased(KeyEvent e)
        {
        }

        // ------------------------------------------
        // *** WINDOW LISTENER INTERFACE ***
        // TODO: Implement Multi-structure SMILES string viewing!
        // Should perhaps account for Marvin open/close (re-use window)

        public void windowActivated(WindowEvent e)
        {
        }

        public void windowClosed(WindowEvent e)
        {
        }

        public void windowClosing(WindowEvent e)
        {
            // The structure is read back from the Marvin window as it closes; mFrame is set by the
            // Marvin button before this listener is added.
            setText(mFrame.getSmiles());
        }

        public void windowDeactivated(WindowEvent e)
        {
        }

        public void windowDeiconified(WindowEvent e)
        {
        }

        public void windowIconified(WindowEvent e)
        {
        }

        public void windowOpened(WindowEvent e)
        {
        }

        // ------------------------------------------
        // *** ACTION LISTENER INTERFACE ***
        // TODO: Fix Marvin handling to account for open
        // instances (just put a wrapper class around it)

        public void actionPerformed(ActionEvent e)
        {
            String comm = e.getActionCommand();
            if (comm.equals("browse"))
            {
                JFileChooser fc = new JFileChooser();
                String lastSavedFile = System.getProperty("lastFile");
                fc.setCurrentDirectory(new File(lastSavedFile));
                int ret = fc.showOpenDialog(this);
                if (ret == JFileChooser.APPROVE_OPTION)
                {
                    File file = fc.getSelectedFile();
                    String filePath = file.getPath();
                    // The chosen file path becomes the text, which is then passed to the view as
                    // well.
                    setText(filePath);
                }

            } else if (comm.equals("marvin"))
            {
                String smilesString = textBox.getText();
                mFrame = new MarvinFrame();
                mFrame.setSmiles(smilesString);
                // Each press opens a new window and replaces the previous mFrame reference.
                mFrame.addWindowListener(this);
            }
        }
    }


}
