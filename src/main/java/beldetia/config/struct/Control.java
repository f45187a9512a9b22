package beldetia.config.struct;

import beldetia.marvin.beans.MViewPane;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.BadLocationException;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * The <CODE>Control</CODE> controls the display and layout of all
 * related GUI interface components. They include all the elements, 
 * attributes and descriptions, as well as associated list boxes.
 * <P>
 */

public class Control implements ActionListener, ListSelectionListener, DocumentListener, TextListener {
  /**
   * The XML element the controls currently read from and write to; changeInstanceNode replaces it
   * and refills every control.
   */
  private Element instNode = null;
  //This is an instance node in memory
  private Hashtable sourceComponents; //These components are user entered data
  /**
   * Node name to a two-slot array: slot 0 is the JList, slot 1 its Dom4jListModel. Only names
   * passed through setList have an entry.
   */
  private Hashtable listHash; //JList components

  /**
   * Reassigned from hasMultiHash for whichever node is being processed, so after a loop it holds
   * the flag of the last node visited, not a fixed property of this control.
   */
  private boolean hasMultiple;
  /**
   * The model and list below are the ones last used; methods that take a node name reload them
   * from listHash before acting.
   */
  private Dom4jListModel listModel;
  private JList listBox;
  /**
   * Name passed to the latest addNode; the two-argument addControl, setList and addViewer() attach
   * to it.
   */
  private String lastNode;
  private boolean hasChildren; //Does this node have a child node/element?
  private Control childControl; //This control's child
  private Vector childrenControls; //This control's multiple Children
  private boolean hasChanged; //Single and Multiple, has it been modified/changed?
  /**
   * Never assigned in the shown code, so it stays false and setMol and insertUpdate do nothing
   * unless it is set elsewhere.
   */
  private boolean needsViewer;
  private MViewPane mvPane;
  private Hashtable contentComponents;
  /**
   * Node name to Boolean: false from addNode, turned true by setList. Every loop over
   * sourceComponents unboxes it, so each registered node needs an entry.
   */
  private Hashtable hasMultiHash;
  
  //these are to deal with multiplicity
  private Element idealNode = null;
  /**
   * Node or element name to the nested Control that edits that element's children.
   */
  private Hashtable childControls;
  /**
   * Node name to either an MViewPane or an empty-string marker from addViewer; needsViewer(String)
   * checks only the key, so readers must recheck that the value is a pane.
   */
  private Hashtable viewerNodes;
  
  //are we filling for the first time ?
  private boolean firstFill;
  
  /**
  <p>
  Instantiates all Hashtables
  */

  public Control() {
    // The hash tables are all created here and never replaced, so the registration methods can add
    // entries without null checks.
    sourceComponents = new Hashtable();
    contentComponents = new Hashtable();
    hasMultiHash = new Hashtable();
    listHash = new Hashtable();
    hasMultiple = false;
    hasChildren = false; //Base case
    hasChanged = false; //Base case
    mvPane = null;
    childrenControls = new Vector();
    childControls = new Hashtable();
    viewerNodes = new Hashtable();
    // Stays true until the first fillControls finishes, so the first fill does not push elements
    // into child controls.
    firstFill = true;
    
  }
  
  
  /**
  <p>
  Gets the value of the instance node
  <p>
  */
  public Element getInstanceNode() {
		return instNode;
  }
  
    
  /**
  <p>
  Sets a new instance node
  @param e the new instance node.
  <p>
  */
  public void setInstanceNode(Element e) {
  		instNode = e;
  }
  
  /**
  <p>
  Sets an ideal node (single) for copies 
  @param e the new ideal node.
  <p>
  */
  public void setIdealNode(Element e) {
  		idealNode = e;
  }
  
  /**
  <p>
  Changes the instance node and refills the controls from it
  @param e the new instance node (null means a copy of the ideal node is used.)
  <p>
  */
  public void changeInstanceNode(Element e) {
  		// A null argument needs idealNode to be set, otherwise createCopy throws. hasChanged is
  		// set so fillControls clears lists and fields before loading the new node.
  		if(e != null)
  			instNode = e;
  		else
  			instNode = (Element)idealNode.createCopy();
  		hasChanged = true;
  		fillControls();
  }
    
  /**
  <p>
  Sets the list box (<i>GUI element</i>)
  and <code>Dom4jListModel</code> (<i>DOM display utility</i>)
  for the last added node. 
  @param list the JList for the GUI, that holds XML elements.
  @param lm Dom4jListModel for <code>list</code>
  <p> 
  */
  
  public void setList(JList list, Dom4jListModel lm) {
    // The list pair is stored under lastNode, so call this right after addNode for the
    // multi-valued node it belongs to.
    Object[] o = new Object[2];
    o[0] = list;
    o[1] = lm;
    listHash.put(lastNode, o);
    listModel = lm;
    listBox = list;
    hasMultiHash.put(lastNode, new Boolean(true));
    }
  
  /**
   <p>
  Associates the GUI component
  (<i>eg. JText,JCombo,JRadioButtons</i>) with the XML attribute
  of the specified <I>element</I>, instead of the last node.
  @see #addControl
  @param eName the associated <code>Element</code> node.
  @param aName the associated attribute.
  @param c the GUI component.
  <p>
  */

  public void addControl(String eName, String aName, Object c) {  //Parental/Bloated
    // eName must already be registered with addNode; an unknown name gives a null Vector and add
    // throws NullPointerException.
    Vector attVec = (Vector) sourceComponents.get(eName);
    Object[] attObject = new Object[2];
    attObject[0] = aName;
    attObject[1] = c;
    attVec.add(attObject);
  }

  /**
   <p>
  Associates the GUI component
  (<i>eg. JText,JCombo,JRadioButtons</i>) with the XML attribute
  of the last added node.
  @param aName the associated attribute.
  @param c associated GUI component
  <p>
  */

  public void addControl(String aName, Object c) {
    // Needs a prior addNode; with lastNode still null, Hashtable.get throws NullPointerException.
    Vector attVec = (Vector) sourceComponents.get(lastNode);
    Object[] attObject = new Object[2];
    attObject[0] = aName;
    attObject[1] = c;
    attVec.add(attObject);
  }
  
/**
  *<p>
  * Registers a node and makes it the current node for added controls
  * @param name the name of the node
  *<p>
  */
  public void addNode(String name) {
    // Registering the same name again replaces its attribute list, dropping controls added before.
    Vector v = new Vector();
    sourceComponents.put(name, v);
    hasMultiHash.put(name, new Boolean(false));
    lastNode = name;
  }
  
  /**
  <p>
  Retrieves all nodes (XML Elements) associated with
  this control.
  @return an <code>Enumeration</code> of all the
  Control's sourceComponents.
  @see #sourceComponents
  <p>
  */

  public Enumeration getNodes() {
    return sourceComponents.keys();
  }
  
 /**
  * <p>
  * Set's this control to contain a child.
  * @param c this control's child
  * <p>
  */
  public void setChild(Control c) {
    hasChildren = true;
    childrenControls.add(c);
  }
  
  /**
  * <p>
  * Set's the control to contain a child
  * @param s id the node for the nested config info
  * <p>
  */
  public void setChild(String s, Control c) {
          hasChildren = true;
          childControls.put(s, c);
  }
  
 /**
  * <p>
  * True if commands Elements are to be Added or Removed.
  * @return hasMultiple true if it has multiple Elements.
  * <p>
  */
  
  public boolean hasMultiple() {
    return hasMultiple;
  }
  /**
   * <p>
   * Sets the viewer node for this molecule viewing instance
   * <p>
   */
   public void addViewer() {
      // Stores only a marker; needsViewer(String) becomes true, but a pane has to be bound later
      // with setViewer(String, MViewPane) before anything is shown.
      viewerNodes.put(lastNode, "");
   }
   
   /**
   * <p>
   * Set's up the specified node for viewing
   * @param nName the specified node name
   * <p>
   */
   public void addViewer(String nName) {
      viewerNodes.put(nName, "");
   }
   
   /**
   * <p>
   * True if Controls for molecule viewing state is true.
   * @return needsViewer true if it is true
   * <p> 
   */
   
   public boolean needsViewer() {
           return needsViewer;
   }
   
    /**
   * <p>
   * True if the specified node is set up for viewing.
   * @param nName the specified node name
   * @return true if the node has a viewer
   * <p> 
   */
   
   public boolean needsViewer(String nName) {
           return viewerNodes.containsKey(nName);
   }
   /**
   * <p>
   * Sets this control's Molecule viewing JPanel
   * @param mv the Viewer
   * <p> 
   */
   
   public void setViewer(MViewPane mv) {
    mvPane = mv;
   }
   
   /**
   * <p>
   * Sets the associated viewer pane under name nName
   * @param nName the specified XML node for this viewer
   * @param mv the Viewer
   * <p>
   */
   
   public void setViewer(String nName, MViewPane mv) {
        viewerNodes.put(nName, mv);
   }


   /**
   * <p>
   * Associates a text field with the content of a Node.
   * @param eName the name of the Node.
   * @param tf the text field holding the content of the Node.
   * <p>
   */
   public void addNodeContent(String eName, JTextField tf) {
           contentComponents.put(eName, tf);
   }

    /**
   * <p>
   * Creates a clean copy of an XML DOM4J Element.
   * All element attributes will be erased Recursively.
   * @param e the dirty element.
   * <p>
   */
   
   private void createCleanCopy(Element e){
   		// Blanks attribute values rather than removing them, and recurses into every child
   		// element, so the tree's shape is kept while its data is wiped.
   		List atts = e.attributes();
   		for(int i = 0; i < atts.size(); i++) {
		  ((Attribute)atts.get(i)).setValue("");
   		}
   		
   		List els = e.elements();
   		for(int j = 0; j < els.size(); j++) {
      		Element e1 = (Element)els.get(j);
      		createCleanCopy(e1);
		}
		
   }
  
  /**
  <P>
  Adds a new command <i>Element</i> to the JList, 
  copying it from the ideal node by its name.
  Its Attributes are set with the contents of the
  associated GUI components and the new Element is selected.
  @see beldetia.config.struct.Dom4jListModel
  @see javax.swing.JList
  <p> 
  */

  public void addElement(String buttonName) {
    // Only nodes marked multiple by setList can gain list entries; any other name returns here
    // with nothing changed. An unregistered name throws NullPointerException on unboxing.
    hasMultiple = ((Boolean)hasMultiHash.get(buttonName)).booleanValue();
    if(!hasMultiple) {
    	return;
	}
	
	// The template is found anywhere under idealNode by name, and the first match is copied. The
	// copy keeps whatever values the template holds; the form values go on top below.
	Element newEl =
	((Element)idealNode.selectSingleNode(".//"+buttonName)).createCopy();
	instNode.add(newEl);
	
	//trigger the changing of necessary panels
	if(hasChildren) {
		// The child is first told to write its pending fields into its old instance node, and only
		// then switched to the new element, so edits in the nested panel are not lost.
		Control c = (Control)childControls.get(newEl.getName());
		c.parseAllInput();
		c.changeInstanceNode(newEl);
		
	} 
	
	
		JTextField contentText = (JTextField)contentComponents.get(buttonName);
		if(contentText != null) {
				String content = contentText.getText();
				newEl.clearContent();
				newEl.addCDATA(content);
		}
	
	
	
	Vector attVector = (Vector) sourceComponents.get(buttonName);
	
	String data = "";
	for(int i=0; i<attVector.size(); i++) {
	  Object[] o = (Object[]) attVector.elementAt(i);
	  String attName = (String) o[0];
	  Object c = o[1];
	  // MolTextBox is tested before JTextField, so if it is a JTextField subtype the
	  // disabled-field rule here still applies. Disabled boxes and combos give "".
	  if(c instanceof MolTextBox) {
	  	MolTextBox tf = (MolTextBox) c;
	  	if(tf.isEnabled())
	    data = tf.getText();
	    else
	    data = "";
	  }
	  else if (c instanceof JTextField) {
	  	JTextField tf = (JTextField) c;
	    data = tf.getText(); //Retrieves content/text
	  }
	  else if (c instanceof ButtonGroup) {
	  	ButtonGroup bg = (ButtonGroup) c;
	  	// getSelection returns null when no button in the group is selected, which throws here.
	  	data = bg.getSelection().getActionCommand(); //Actionvalue
	  }
	  else if (c instanceof JComboBox) {
	  	JComboBox cb = (JComboBox) c;
	  	if(cb.isEnabled())
	  		data = (String)cb.getSelectedItem(); //Actionvalue
	  	else
	  		data = "";
	  }
	  else
	  	data = "";
	  
	  // "" and the literal "blank" both mean "no value": the attribute is left off and not written
	  // empty.
	  if(!data.equals("") && !data.equals("blank"))
	    newEl.addAttribute(attName, data);
	  
	}
	
	// hasMultiple was checked true at the top, so this block always runs. It also sets listBox and
	// listModel to this node's list.
	if(hasMultiple) {
		Object[] o = (Object[])listHash.get(buttonName);
		listBox = (JList)o[0];
		listModel = (Dom4jListModel)o[1];
		listModel.addElement(newEl);
    	listBox.setSelectedIndex(listModel.indexOf(newEl));
  		}
  }
  
  /**
    * <p>
    * Sorts through bloated instance node and parses out all info, putting it
    * into the normal instance node.
    * </p>
    */
  public void parseAllInput() {
  	// Hashtable key order is not defined, so nodes are written in no set order.
  	Enumeration nodes = sourceComponents.keys();
    String currentEl;
  	while(nodes.hasMoreElements()) {
    	currentEl = (String)nodes.nextElement();
    	
    	hasMultiple = ((Boolean)hasMultiHash.get(currentEl)).booleanValue();
    	// Only single-valued nodes are written here; list nodes are already saved element by
    	// element through add and edit.
    	if(!hasMultiple) {
    	Element newEl = null;
    	Element sibling = null;
    	// The search goes through all levels, so a same-named element deeper in the tree is
    	// updated instead of adding a new direct child.
    	sibling = (Element)instNode.selectSingleNode(".//"+currentEl);
    	Element parent = null;
    	
    	if(sibling != null) {
    		newEl = sibling;
    	} else {
    	
		// If the node is missing, it is created as a direct child of instNode.
		newEl = instNode.addElement(currentEl);
	}
	
	JTextField contentText = (JTextField)contentComponents.get(currentEl);
	if(contentText != null) {
			String content = contentText.getText();
			newEl.clearContent();
			newEl.addCDATA(content);
	}
    
    Vector attVector = (Vector) sourceComponents.get(currentEl);
	
	String data = "";
	for(int i=0; i<attVector.size(); i++) {
	  Object[] o = (Object[]) attVector.elementAt(i);
	  String attName = (String) o[0];
	  Object c = o[1];
	  // Unlike addElement, disabled MolTextBox and JComboBox values are written here too.
	  if (c instanceof MolTextBox) {
	  	MolTextBox tf = (MolTextBox) c;
	    data = tf.getText(); //Retrieves content/text
	  }
	  else if (c instanceof JTextField) {
	  	JTextField tf = (JTextField) c;
	    data = tf.getText(); //Retrieves content/text
	  }
	  else if (c instanceof ButtonGroup) {
	  	ButtonGroup bg = (ButtonGroup) c;
	  	data = bg.getSelection().getActionCommand(); //Actionvalue
	  }
	  else if (c instanceof JComboBox) {
	  	JComboBox cb = (JComboBox) c;
	  	data = (String)cb.getSelectedItem(); //Actionvalue
	  }
	  else
	  	data = "";
	  // Skipped values leave an existing attribute as it was, so clearing a field does not remove
	  // an old value from a reused element.
	  if(!data.equals("") && !data.equals("blank"))
	    newEl.addAttribute(attName, data);
	}
	}
	
	}
  }
  
  /**
  <p>
  This method edits the Bean according to the selected Element in the JList.
  It saves edits made to the JList <i>Element</i> held in instance node 
  memory and Attributes.
  @see javax.swing.JList
  @see #editElement() 
  <p>
  */

  public void editElement(String s) {
    // Throws NullPointerException for a name with no list, meaning one never given to setList.
    Object[] o = (Object[]) listHash.get(s);
    listBox = (JList)o[0];
    listModel = (Dom4jListModel)o[1];
    editElement();
  }
  
  public void editElement() {
    // Nothing happens when no row is selected.
    int selIndex = listBox.getSelectedIndex();
    if(selIndex != -1) {
      Element selEl = (Element) listModel.elementAt(selIndex);//Element
      String currentEl = selEl.getName();
      
       JTextField contentText = (JTextField)contentComponents.get(currentEl);
	   if(contentText != null) {
				String content = contentText.getText();
				selEl.clearContent();
				selEl.addCDATA(content);
		}
      
      Vector attVector = (Vector) sourceComponents.get(currentEl);
      String data =  "";
      for(int i=0; i<attVector.size(); i++) {
	Object[] o = (Object[]) attVector.elementAt(i);
	String attName = (String) o[0];
	Object c = o[1];
	if (c instanceof JTextField) {
	  JTextField tf = (JTextField) c;
	  data = tf.getText(); //Retrieves content/text
	  // Only the attributes named String, Path or Structure go to the viewer. A plain JTextField
	  // passes Path as it stands, without file lookup.
	  if(needsViewer(currentEl) && (attName.equals("String") || attName.equals("Path") || attName.equals("Structure"))) {
                  MViewPane mPane = ((MViewPane)viewerNodes.get(currentEl));
                  if (mPane != null)
                  		mPane.setM(0,data);
                } 
	} else if (c instanceof MolTextBox) {
					  MolTextBox tf = (MolTextBox) c;
				  data = tf.getText(); //Retrieves content/text
				  if(needsViewer(currentEl) && (attName.equals("String") || attName.equals("Path") || attName.equals("Structure"))) {
						MViewPane mPane = ((MViewPane)viewerNodes.get(currentEl));
						if (mPane != null) {
						// A Path value is resolved to a real file through checkForFile; "" is
						// passed when no file is found, which blanks the viewer.
						if(attName.equals("Path")) {
							String pass = checkForFile(data);
							mPane.setM(0,pass);
						}else
						mPane.setM(0,data);
					}
				}
		  }
	else if (c instanceof ButtonGroup) {
	  ButtonGroup bg = (ButtonGroup) c;
	  data = bg.getSelection().getActionCommand(); //Actionvalue
	}
	else if (c instanceof JComboBox) {
	  JComboBox cb = (JComboBox) c;
	  if(cb.isEnabled())
	  	data = (String)cb.getSelectedItem(); //Actionvalue
	  else
	  	data = "";
	}
	else
		data = "";
	
	// Unlike add and parse, every attribute is written here, including "" values, so a cleared
	// field clears the saved attribute.
	selEl.addAttribute(attName, data);
        
      }
      // Putting the same element back at its index lets the model tell the JList the row changed.
      listModel.setElementAt(selEl,selIndex);
    }
  }

  /**
  <p>
  This method fills the lists and the GUI components from the
  Elements of the instance node.
  If the Element has no Attributes, the GUI will not change state
  and keep its previous state.
  <p>
  */

  public void fillControls() { //JList
  	//list all attributes, 
  	Element el = null;
  	// For each registered node: list nodes load every matching child into the list and select the
  	// last one; single nodes load their one element into the fields.
  	Enumeration nodeKeys = sourceComponents.keys();
  	
  	while(nodeKeys.hasMoreElements()) {
  		String elNode = (String)nodeKeys.nextElement();
  		Vector attVect = (Vector)sourceComponents.get(elNode);
  		hasMultiple = ((Boolean)hasMultiHash.get(elNode)).booleanValue();
  		if(hasMultiple) {
                    //getting the list stuff is part of this if
                        Object[] ol = (Object[]) listHash.get(elNode);
			listBox = (JList)ol[0];
			listModel = (Dom4jListModel)ol[1];
			
			// On a node change, old rows and field values are cleared first; otherwise rows from
			// the old node would stay.
			if(hasChanged) {
				listModel.clear();
				clearControls(elNode);
			}
			
	  		// Only direct children named elNode are read, not deeper ones.
	  		List nodeElements = instNode.elements(elNode);
	  		int i = 0;
	  		if(nodeElements.size() > 0) {
		  		// All but the last element go in unchecked; the last one is handled apart below.
		  		for(i = 0; i < nodeElements.size()-1; i++) {
		  			el = (Element)nodeElements.get(i);
		  			String s = el.getName();
		  			if(listModel != null)
		  					listModel.addElement(el);
		  		}
		  		el = (Element)nodeElements.get(nodeElements.size()-1);
		  		String s = el.getName();
		  		String aXML = el.asXML();
		  		s = instNode.asXML();
		  		// A trailing element holding no values is taken as a blank placeholder: it is
		  		// removed from the tree instead of being shown. Example: three rows, the last with
		  		// only "" attributes, become two rows and no selection.
		  		if(isElementEmpty(el)) {
		  			instNode.remove(el);
		  			if(listModel.contains(el))
		  				listModel.removeElement(el);
		  			listBox.setSelectedIndex(-1);
		  		} else {
		  			listModel.addElement(el);
		  			listBox.setSelectedIndex(listModel.size()-1);
		  			JTextField contentText = (JTextField)contentComponents.get(elNode);
					if(contentText != null) {
							String content = el.getText();
							contentText.setText(content);
							contentText.setCaretPosition(0);
					}
				for(int j=0; j < attVect.size(); j++) {
		  				Object[] o = (Object[]) attVect.elementAt(j);
		  				String aName = (String)o[0]; Object c = o[1];
		  				
		  				Attribute a = null;
		  				if(el != null)
		  					a = el.attribute(aName);
		  				
		  				if(c instanceof MolTextBox) {
									MolTextBox tf = (MolTextBox) c;
									if(a != null) {
										tf.setText(a.getValue());
											tf.setCaretPosition(0);
									}	else
										tf.setText("");
							} else if (c instanceof JTextField) {
                  			JTextField tf = (JTextField) c;
								if(a != null) {
									// An empty attribute keeps the field's previous text, whereas
									// a missing attribute clears it.
									if(!a.getValue().equals(""))
										tf.setText(a.getValue());
											tf.setCaretPosition(0);
									}	else
										tf.setText("");
							}
							else if (c instanceof ButtonGroup) {
								ButtonGroup bg = (ButtonGroup) c;
								Enumeration en = bg.getElements();
								
								// When the attribute is present, only the matching button is
								// selected; if none match, the group is left as it was.
								if(a != null) {
									while(en.hasMoreElements()) {
										JRadioButton rb = (JRadioButton)	en.nextElement();
										if(rb.getActionCommand().equals(a.getValue()))
											rb.setSelected(true);
									}
								} else {
									// With no attribute, the group falls back to its first button.
									if(en.hasMoreElements()) {
										JRadioButton rb = (JRadioButton) en.nextElement();
										rb.setSelected(true);
									}
								}
							} else if(c instanceof JComboBox) {
								JComboBox cb = (JComboBox)c;
								if(a !=null) {
									if(!a.getValue().equals(""))
										cb.setSelectedItem(a.getValue());
									else
										cb.setSelectedIndex(0);
								}
							}
						}
					}
			  	}
			  	
			  	// Here el is the last element read for this node, or null if there were none. It
			  	// is also left set after a trailing empty element was removed.
			  	if(hasChildren && !firstFill) {
			  		Control c = (Control)childControls.get(elNode);
			  		c.changeInstanceNode(el);
			  	}
			  	
			  } //end of if hasmultiple
				else {
					if(hasChanged) {
						clearControls(elNode);
					}
				  // Only the first direct child with this name is used. If it is missing, el is
				  // null and the content-field line below throws when a content field is
				  // registered.
				  el = instNode.element(elNode);
				  JTextField contentText = (JTextField)contentComponents.get(elNode);
					if(contentText != null) {
							String content = el.getText(); //Element in string
							contentText.setText(content);
							contentText.setCaretPosition(0);
					}
					for(int i=0; i < attVect.size(); i++) {
						Object[] o = (Object[]) attVect.elementAt(i);
						String aName =(String) o[0];
						Object c = o[1];
						Attribute a = null;
						if(el != null) {
							a = el.attribute(aName);	
						}
						
						if(c instanceof MolTextBox) {
									MolTextBox tf = (MolTextBox) c;
									
									if(a != null) {
										tf.setText(a.getValue()); //Attribute getValue
										tf.setCaretPosition(0);
									} else
										tf.setText("");
							}
							else if (c instanceof JTextField) {
                  			JTextField tf = (JTextField) c;
								// A missing attribute leaves the field untouched here, unlike the
								// list branch above, which clears it.
								if(a != null) {
									if(!a.getValue().equals(""))
										tf.setText(a.getValue());
									tf.setCaretPosition(0);
								}
							}
							else if (c instanceof ButtonGroup) {
								ButtonGroup bg = (ButtonGroup) c;
								Enumeration en = bg.getElements();
								
								if(a != null) {
									while(en.hasMoreElements()) {
										JRadioButton rb = (JRadioButton)	en.nextElement();
										if(rb.getActionCommand().equals(a.getValue()))
											rb.setSelected(true);
									}
								} else {
									if(en.hasMoreElements()) {
										JRadioButton rb = (JRadioButton) en.nextElement();
										rb.setSelected(true);
									}
								}	
							}
							else if (c instanceof JComboBox) {
								JComboBox cb = (JComboBox) c;
								if(a != null) {
									if(!a.getValue().equals(""))
										cb.setSelectedItem(a.getValue());
									else
										cb.setSelectedIndex(0);
								}
								
							}
					}
					if(hasChildren && !firstFill) {
                                                Object o = childControls.get(elNode);
						Control c = (Control)o;
						if(c != null) {
							
							c.changeInstanceNode(el);
						}
					}
					}
			  
			}
			// Set after every node is handled, so child controls are switched only from the second
			// fill on.
			firstFill = false;
		}
  
  //Clears the controls of their specific values.
  private void clearControls(String nodeName) {
  		// Resets a node's fields to defaults: text is emptied, each radio group goes to its first
  		// button, and each combo box goes to index 0, which throws on an empty combo.
  		JTextField contentText = (JTextField)contentComponents.get(nodeName);
		if(contentText != null) {
				contentText.setText("");
				contentText.setCaretPosition(0);
		}
      		Vector attVect = (Vector)sourceComponents.get(nodeName);
  			for(int i=0; i<attVect.size(); i++) {
	  			Object[] oV = (Object[])attVect.elementAt(i);
	  			String aName = (String)oV[0]; 
                  		Object c = oV[1];
                  		if(needsViewer(nodeName) && (aName.equals("String") || aName.equals("Path") || aName.equals("Structure"))) {
                  			MViewPane mPane = ((MViewPane)viewerNodes.get(nodeName));
                  			if (mPane != null)
                  					mPane.setM(0,"");
                  		}
                  		if (c instanceof MolTextBox) {
						MolTextBox tf = (MolTextBox) c;
						tf.setText("");
				}
				else if (c instanceof JTextField) {
                  			JTextField tf = (JTextField) c;
                  			tf.setText("");
				}
				else if (c instanceof ButtonGroup) {
					ButtonGroup bg = (ButtonGroup) c;
					Enumeration en = bg.getElements();
					if(en.hasMoreElements()) {
						JRadioButton rb = (JRadioButton) en.nextElement();
						rb.setSelected(true);
					}		
				}
				else if (c instanceof JComboBox) {
					JComboBox cb = (JComboBox) c;
					cb.setSelectedIndex(0);
				}

                 
	  		}
  }
  
  /**
  <p>
  Removes the selected Element from the JList and the instance node.
  If another Element exists, it will select it, if not
  the fields of the node are cleared.
  @see #removeElement()
  <p>
  */

  public void removeElement(String s) { //JButton
    Object[] o = (Object[]) listHash.get(s);
    listBox = (JList)o[0];
    listModel = (Dom4jListModel)o[1];
    // After removing a row, the same index is selected, or the new last row if the removed one was
    // last. Example: removing index 2 of 3 selects index 1; removing the only row gives -1.
    int selIndex = listBox.getSelectedIndex();
    if(selIndex != -1) {
      Element selEl = (Element) listModel.elementAt(selIndex);//Element
      listModel.remove(selIndex);
      
      if(selIndex >= listModel.size())
      	selIndex = listModel.size()-1;
      listBox.setSelectedIndex(selIndex);
      // The element is taken out of the XML tree as well as the list, so the two stay in step.
      instNode.remove(selEl);
      // With no rows left, the fields are reset; the selection event for -1 does not change them
      // in valueChanged.
      if(selIndex == -1) {
    	  clearControls(s);
      }
    }
    
    
  }
  
  /**
   * Works on whichever list was used last, and does not clear the fields when the list empties.
   */
  public void removeElement() { //JButton
   
    int selIndex = listBox.getSelectedIndex();
    if(selIndex != -1) {
      Element selEl = (Element) listModel.elementAt(selIndex);//Element
      listModel.remove(selIndex);
      
      if(selIndex >= listModel.size())
      	selIndex = listModel.size()-1;
      listBox.setSelectedIndex(selIndex);
      instNode.remove(selEl);
    }
  }
  
  //This method looks through recursively through an element and all it
  //children and finds all values, returns true is empty and false if not.
  
  private boolean isElementEmpty(Element e) {
  	// A leaf element counts as empty when it has no attributes or all of them are "". Text content
  	// is not checked.
  	if(e.elements().isEmpty()) { //no more children
  		
  		if(e.attributeCount() == 0) //element has no attributes
  			return true;
  		else { //check for nulls or empty strings
  			boolean isEmpty = true;
  			Iterator atIt = e.attributeIterator();
  			while(atIt.hasNext()) {
  				Attribute a = (Attribute)atIt.next();
  				String aVal = a.getValue();
  				// getValue is read before the null test, so the null check cannot protect the
  				// equals call.
  				if(aVal.equals("") || aVal == null)
  					continue;
  				else {
  					isEmpty = false;
  					break;
  				}
  			}
  			return isEmpty;
  		}
  	
  	} else { //follow and check each child
  		// For an element with children, the loop stops at the first child that holds data. The
  		// result is that of the last child checked, so it is true only when all children are
  		// empty.
  		boolean isEmpty = false;
  			List els = e.elements();
  			for(int i = 0; i < els.size(); i++) {
		  		isEmpty = isElementEmpty((Element)els.get(i));
		  		if(!isEmpty) 
		  			break;	
			}
		
			return isEmpty;
  		}
  	}
  	
  public void setMol(String s) {
  	if(needsViewer && mvPane != null) {
  			String pass = checkForFile(s);
  			mvPane.setM(0, pass);
  	}
  }
  
  //Resolves a molecule file name against the working, home and saved file directories.
  //Returns "" if such a file is not found anywhere.
  private String checkForFile(String s) {
    
  	  // Strings without a dot, or with an extension not in the list below, are returned as they
  	  // stand, for example raw SMILES text.
  	  int lastDot = s.lastIndexOf(".");
  	  if(lastDot == -1) return s;
  	  String fileFormat = s.substring(lastDot+1);
  	  if((fileFormat.equals("mol") || fileFormat.equals("sdf") || fileFormat.equals("sd") || fileFormat.equals("rdf") ||  
  	  fileFormat.equals("rd")||fileFormat.equals("rxn") || fileFormat.equals("csmol") || fileFormat.equals("cssdf") ||
  	  fileFormat.equals("csrdf")|| fileFormat.equals("csrxn") || fileFormat.equals("pdb") || fileFormat.equals("smiles") ||
  	  fileFormat.equals("smi") || fileFormat.equals("abbrevgroup") || fileFormat.equals("mol") || fileFormat.equals("syb") ||
  	  fileFormat.equals("xyz"))) {
  	  //the string most likely contains a path to a file
  	  	File f = new File(s);
  	  	// Lookup order: the path as given, then under user.dir, then user.home if it differs, then
  	  	// the folder of the saved.file property. A found location is returned as its full path.
  	  	if(!f.exists()) {
  	  		String curDir = System.getProperty("user.dir");
  	  		String pathSep = System.getProperty("file.separator");
  	  		String fileCheck =  s;
  	  		if(!s.startsWith(pathSep))
  	  			fileCheck = pathSep+s;
  	  		fileCheck = curDir + fileCheck;
  	  		f = new File(fileCheck);
  	  		
  	  		if(!f.exists()) {
  	  			String homeDir = System.getProperty("user.home");
  	  			// fileCheck has already had the working directory put in front. A name that starts
  	  			// with the separator therefore ends up as homeDir + curDir + name here.
  	  			if(!homeDir.equals(curDir)) {
  	  				if(!s.startsWith(pathSep))
  	  					fileCheck = pathSep+s;
  	  				fileCheck = homeDir + fileCheck;
  	  				f = new File(fileCheck);
  	  				if(f.exists())
  	  					return fileCheck;
  	  			}
  	  			
  	  			// Assumes the saved.file system property is set; if it is absent, this throws
  	  			// NullPointerException.
  	  			String savedFile = System.getProperty("saved.file");
				String savedDir;
				// With no separator in saved.file, savedDir is "" and fileCheck becomes the bare
				// separator-prefixed name, which is a filesystem-root path.
				if(savedFile.lastIndexOf(pathSep) == -1)
					savedDir = "";
	 			else	
	 				savedDir = savedFile.substring(0, savedFile.lastIndexOf(pathSep));
	 			if(!s.startsWith(pathSep))
  	  			fileCheck = pathSep+s;
	 			fileCheck = savedDir + fileCheck;
	 			f = new File(fileCheck);
  	  			if(f.exists())
  	  				return fileCheck;
  	  			else
  	  				return "";
  	  		} else
  	  			return fileCheck;
  	  	} else
  	  		return s; //the filename format is valid and it exists.
  	  		
  	  
  	  } else
  	  	return s; //the string is not a filename path
  }

  public void actionPerformed(ActionEvent ev) {
    String comm = ev.getActionCommand();
    // The source must be a JButton whose name is the node name that was registered; that name
    // picks the list and components to act on.
    String buttonName = ((JButton)ev.getSource()).getName();
    if(comm.equals("edit")){
      editElement(buttonName);
    }
    else if(comm.equals("add")) {
      addElement(buttonName);
    }
    else if(comm.equals("remove")) {
      removeElement(buttonName);
    }
  }
  
  /**
  <p>
  This method takes the selected Element of the JList and displays
  its content and Attributes in the associated GUI components and viewer.
  Child controls are switched to the selected Element.
  <p>
  */

  public void valueChanged(ListSelectionEvent ev) {
  	
      // Changes are ignored while a selection is still being dragged; only the final selection is
      // handled.
      if (ev.getValueIsAdjusting()) {
	return;
      }
  
      listBox = (JList)ev.getSource();
      listModel = (Dom4jListModel)listBox.getModel();
      int selIndex = listBox.getSelectedIndex();
      if(selIndex != -1) {
	Element selEl = (Element) listModel.elementAt(selIndex);//Element
	// The nested control first writes its pending fields into its old node, then switches to the
	// selected element. A missing child control for this element name throws here.
	if(hasChildren) {
		Control c = (Control)childControls.get(selEl.getName());
		c.parseAllInput();
		c.changeInstanceNode(selEl);
	}
	
	 String elName = selEl.getName();
	 JTextField contentText = (JTextField)contentComponents.get(elName);
	 	if(contentText != null) {
	 			String content = selEl.getText();
				contentText.setText(content);
				contentText.setCaretPosition(0);
				
		}
	 
	 Vector attVect = (Vector)sourceComponents.get(elName);
	 for(int i=0; i < attVect.size(); i++) {
	  	Object[] o = (Object[]) attVect.elementAt(i);
	 	String aName =(String) o[0];
	  	Object c = o[1]; 
			Attribute a = selEl.attribute(aName);
			// The parentheses make Structure reach the viewer even when the node has no viewer set
			// up. The viewerNodes lookup then may return the "" marker, and the cast throws.
			if (a != null && (( needsViewer(elName) && (aName.equals("String") || aName.equals("Path"))) || aName.equals("Structure"))) {
				String molString = a.getValue();
				MViewPane mPane = ((MViewPane)viewerNodes.get(elName));
				if(mPane != null) {
						if(aName.equals("Path")) {
							String pass = checkForFile(molString);
							mPane.setM(0,pass);
						} else
							mPane.setM(0,molString);
					}
			}
	  
	  if(c instanceof MolTextBox) {
									MolTextBox tf = (MolTextBox) c;
									if(a != null) {
										tf.setText(a.getValue());
										tf.setCaretPosition(0);
									}	else
										tf.setText("");
										
							}
	  else if (c instanceof JTextField) {
                  			JTextField tf = (JTextField) c;
								if(a != null) {
											tf.setText(a.getValue());
											tf.setCaretPosition(0);
								}
									else
										tf.setText("");
									//display Element attribute 
							}
	  else if (c instanceof ButtonGroup) {
								ButtonGroup bg = (ButtonGroup) c;
								Enumeration en = bg.getElements();
								if(a != null) {
									while(en.hasMoreElements()) {
										JRadioButton rb = (JRadioButton)	en.nextElement();
										if(rb.getActionCommand().equals(a.getValue()))
											rb.setSelected(true);
									}
								} else {
									if(en.hasMoreElements()) {
										JRadioButton rb = (JRadioButton) en.nextElement();
										rb.setSelected(true);
									}
								}	
							}
	  else if (c instanceof ActChoiceBox) {
				ActChoiceBox cb = (ActChoiceBox) c;
				if(a != null) {
					cb.setSelectedItem(a.getValue());
				}

				else
					cb.setSelectedIndex(0);
								
			}				  
	  else if (c instanceof JComboBox) {
				JComboBox cb = (JComboBox) c;
				
				if(a != null) {
					cb.setSelectedItem(a.getValue());
				}

				else
					cb.setSelectedIndex(0);
								
			}  
	 } //end of for
	
      }
  }
  
  
  public void insertUpdate(DocumentEvent e) {
  	try {
  		// The whole document text is re-read on each insert, so the viewer follows typed input.
  		// Deletions are not handled because removeUpdate is empty.
  		String newSmiles = e.getDocument().getText(0,e.getDocument().getLength());
  		if(needsViewer) {
  			String pass = checkForFile(newSmiles);
  			mvPane.setM(0, pass);
  		}
  	} catch (BadLocationException ex) {}
  	
  }
    
   public void removeUpdate(DocumentEvent e) {
   	
   }
    
    public void changedUpdate(DocumentEvent e) {
    
    }
  
  public void textValueChanged(TextEvent e) {
  	
  }
}
