/*
 * Edits the non-reserved name/value properties of a reaction or one of its example molecules in a
 * two-column table. The table sits beside up/down buttons and a generator panel in a split pane.
 * refreshInformations stores the reaction and examples and fills the chooser, whose action
 * listener loads the chosen molecule's properties into the table. The table model listener then
 * trims and de-duplicates edited names and writes every change back through setProperties. The
 * isValueChanging flag is shared by these paths: while it is set, model events neither rename nor
 * write back, so bulk loads and row swaps never write a half-finished table into a molecule.
 * setReactionProperties and setExampleProperties copy the edited molecules' properties out into
 * molecules the caller passes in.
 */
package beldetia.alchemist.reactor.reactioneditor;

import beldetia.alchemist.AlchemistPage;
import beldetia.alchemist.utils.AlchemistIconFactory;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.alchemist.utils.ScrollableCellEditor;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.SwingPropertyChangeSupport;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class ReactorPropertyEditorPanel extends AlchemistPage {
	
    
    /**
     * Fired with old value false and new value true on every selection change, so the event is
     * never dropped as an unchanged value.
     */
    public static final String PROPERTY_KEY_SELECTION_CHANGED = "ReactorPropertyEditorPanel_SelectionChanged";
    
	/**
	 * Base for names made by addProperty(); generateUniqueName appends a count, such as
	 * New_Property2, when the base is already taken.
	 */
	private static String DEFAULT_PROPERTY_NAME = "New_Property";
	
	private static String DEFAULT_PROPERTY_VALUE = "No_Value";
	
	/**
	 * Row heights set by the value renderer are clamped between this and MAXIMUM_ROW_HEIGHT.
	 */
	private static int MINIMUM_ROW_HEIGHT = 23;
	
	private static int MAXIMUM_ROW_HEIGHT = 100;
	
	private static Dimension INTERCELL_SPACING = new Dimension(3, 3);
	
	private static Font VALUE_FONT = new Font("MS Sans Serif", Font.PLAIN, 12);
	
	private static Font PROPERTY_FONT = new Font("MS Sans Serif", Font.BOLD, 12);
	
    protected SwingPropertyChangeSupport notifier = null;

    private static final long serialVersionUID = -5242458354842087951L;

    private JSplitPane contentSplitPane = null;
	
	private JScrollPane scrlProperties = null;
	

	private JTable tlbProperties = null;


	
	private ReactorPropertyGeneratorPanel pnlPropGen = null;
	
	/**
	 * Makes the divider reset in the ancestor listener run only once.
	 */
	private boolean isInitializing = true;
	
	private JPanel propertiesPanel = null;
	
	private JPanel buttonPanel = null;
	
	private JButton upButton = null;
	
	private JButton downButton = null;
	
	private JComboBox moleculeChooser = null;
	
	/**
	 * Guard shared by the move actions, the chooser listener, refreshInformations and the model
	 * listener; while true, model events skip trimming, renaming and write-back to the molecule.
	 */
	private boolean isValueChanging = false;
	
	/**
	 * Examples in chooser order, offset by one: chooser index k above zero maps to molecules[k-1];
	 * assigned only by refreshInformations.
	 */
	private Molecule[] molecules;
	
	private Molecule reaction;
	

	
	/**
	 * Swaps the selected row's name and value with the row below while isValueChanging is set, so
	 * the four cell writes trigger neither renaming nor four separate write-backs; the selection
	 * then follows the moved row and setProperties writes the new order once. The check skips the
	 * last row, and the button is enabled only while a row is selected.
	 */
	private AbstractAction MOVE_DOWN_PROPERTY_ACTION = new AbstractAction() 
	{
		private static final long serialVersionUID = -8018473279548522991L;

		public void actionPerformed(ActionEvent e) {
			
			if(getTlbProperties().getSelectedRow() != getTlbProperties().getRowCount()-1)
			{
				isValueChanging = true;
				
				int selectedIndex = tlbProperties.getSelectedRow();
				TableModel model = tlbProperties.getModel();
				Object name = model.getValueAt(selectedIndex, 0);
				Object value = model.getValueAt(selectedIndex, 1);
				
				model.setValueAt(model.getValueAt(selectedIndex+1, 0), selectedIndex, 0);
				model.setValueAt(model.getValueAt(selectedIndex+1, 1), selectedIndex, 1);
				model.setValueAt(name, selectedIndex+1, 0);
				model.setValueAt(value, selectedIndex+1, 1);
				
				// Under single selection, adding an interval replaces the previous selection.
				tlbProperties.addRowSelectionInterval(selectedIndex+1, selectedIndex+1);
				
				isValueChanging = false;
				setProperties();
			}
		}
	};
	
	/**
	 * Mirror of the move-down action: swaps with the row above and does nothing when the first row
	 * is selected.
	 */
	private AbstractAction MOVE_UP_PROPERTY_ACTION = new AbstractAction() 
	{
		private static final long serialVersionUID = -2715412294310719108L;

		public void actionPerformed(ActionEvent e) {
			
			if(getTlbProperties().getSelectedRow() != 0)
			{
				isValueChanging = true;
				
				int selectedIndex = tlbProperties.getSelectedRow();
				TableModel model = tlbProperties.getModel();
				Object name = model.getValueAt(selectedIndex, 0);
				Object value = model.getValueAt(selectedIndex, 1);
				
				model.setValueAt(model.getValueAt(selectedIndex-1, 0), selectedIndex, 0); 
				model.setValueAt(model.getValueAt(selectedIndex-1, 1), selectedIndex, 1);
				model.setValueAt(name, selectedIndex-1, 0);
				model.setValueAt(value, selectedIndex-1, 1);
				
				tlbProperties.addRowSelectionInterval(selectedIndex-1, selectedIndex-1);
				
				isValueChanging = false;
				setProperties();
			}
		}
	};
	
	private JPanel propertyHolderPanel = null;
	
	private JPanel reactionProperties = null;

	public ReactorPropertyEditorPanel() {
		super();
		initialize();
	}
	
	/**
	 * Passes the key list on to the generator panel on the right side of the split pane.
	 */
	public void setPropertyKeys(Vector<String> properties)
	{
		getPnlPropGen().setPropertyKeys(properties);
	}
	
	/**
	 * Trims both strings, so null arguments fail; the insert event writes the table back to the
	 * selected molecule unless isValueChanging is set.
	 */
	public void addProperty(String propertyName, String propertyValue)
	{
		((DefaultTableModel)tlbProperties.getModel()).addRow(new String[] {propertyName.trim(), propertyValue.trim()});
	}
	
	/**
	 * Matches names exactly and case-sensitively and removes only the first matching row; nothing
	 * is removed when no row matches.
	 */
	public void removeProperty(String propertyName)
	{
		for(int i = 0; i < tlbProperties.getRowCount(); i++)
		{
			Vector<?> data = ((DefaultTableModel)tlbProperties.getModel()).getDataVector(); 
			String propName = ((Vector)data.elementAt(i)).elementAt(0).toString();
			if(propName.equals(propertyName))
			{
				removeProperty(i);
				return;
			}
		}
	}
	
	public void removeProperty(int rowNumber)
	{
		((DefaultTableModel)tlbProperties.getModel()).removeRow(rowNumber);
	}
	
	/**
	 * Removing all rows fires a model event; outside the isValueChanging guard, that write-back
	 * drops every non-reserved property from the selected molecule.
	 */
	public void clearTable()
	{
		((DefaultTableModel)tlbProperties.getModel()).setRowCount(0);
	}
	
    /**
     * Builds the whole component tree through the lazy getters; the divider request made here is
     * repeated once the pane is shown.
     */
    private void initialize() {
    	notifier = new SwingPropertyChangeSupport(this);
        this.setLayout(new BorderLayout());
        this.setSize(new Dimension(425, 275));
        this.add(getContentSplitPane(), "Center");
        // A divider at 1.0 gives the full width to the table, so the generator panel starts
        // collapsed behind the one-touch arrows.
        getContentSplitPane().setDividerLocation(1.0);
    }

    public boolean isCorrect() {
        return true;
    }
	private ReactorPropertyGeneratorPanel getPnlPropGen() {
		if(pnlPropGen == null)
		{
			pnlPropGen = new ReactorPropertyGeneratorPanel();
			pnlPropGen.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
			pnlPropGen.setPropEd(this);
		}
		
		return pnlPropGen;
	}
	
    private JSplitPane getContentSplitPane() {
    	if(contentSplitPane == null)
		{
			contentSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			contentSplitPane.setOneTouchExpandable(true);
			contentSplitPane.setResizeWeight(1.0);
			contentSplitPane.setBorder(null);
			contentSplitPane.setLeftComponent(getPropertiesPanel());
			contentSplitPane.setRightComponent(getPnlPropGen());
			contentSplitPane.setDividerSize(8);
			// The proportional divider location is computed from the pane's current size, which is
			// not yet final before the pane is placed, so the first ancestorMoved event sets it
			// again and clears isInitializing.
			contentSplitPane.addAncestorListener(new javax.swing.event.AncestorListener() 
			{
				public void ancestorAdded(javax.swing.event.AncestorEvent event) {
					
				}
				public void ancestorMoved(javax.swing.event.AncestorEvent event) {
					if(isInitializing)
					{
						contentSplitPane.setDividerLocation(1.0);
						isInitializing = false;
					}
				}
				
				public void ancestorRemoved(javax.swing.event.AncestorEvent event) {
					
				}
			});
			
			// tlbProperties already exists here, because getPropertiesPanel above builds the table
			// through the holder and scroll panels; giving the grid the pane's background makes
			// the cell lines blend in.
			tlbProperties.setGridColor(contentSplitPane.getBackground());
			tlbProperties.setBackground(contentSplitPane.getBackground());
		}
		
		return contentSplitPane;
	}
	
	/**
	 * Returns name, or name followed by the lowest count from 2 upward that no row holds,
	 * comparing case-insensitively and ignoring row skipRow (-1 checks every row). Each hit
	 * restarts the scan with the next count: with rows New_Property and new_property2, count 1
	 * hits row 0, count 2 hits row 1, and New_Property3 is returned. With an empty table the inner
	 * loop never runs and name comes back unchanged.
	 */
	private String generateUniqueName(String name, int skipRow)
	{
		boolean exists = true;
		int count = 1;
		String generatedName = name;
		
		while(exists)
		{
			exists = false;
			
			for(int i=0; i < tlbProperties.getRowCount(); i++)
			{
				String dispName = name;

				if(count > 1)
					dispName += count;
				
				generatedName = new String(dispName);
				
				if(((String)tlbProperties.getValueAt(i, 0)).equalsIgnoreCase(dispName) && skipRow != i)
				{
					exists=true;
					count++;
					break;
				}
			}
		}
		
		return generatedName;
	}

	
	/**
	 * Adds a row named by generateUniqueName with the default value; the insert event then writes
	 * the table to the selected molecule.
	 */
	public void addProperty()
	{
		Vector<String> data = new Vector<String>();
		
		data.add(generateUniqueName(DEFAULT_PROPERTY_NAME, -1));
		data.add(DEFAULT_PROPERTY_VALUE);
		((DefaultTableModel)tlbProperties.getModel()).addRow(data);
	}

	public void removeProperty()
	{
		int selRow = tlbProperties.getSelectedRow();
		
		if(selRow != -1)
		{
			// OK_OPTION and YES_OPTION share the same value, so choosing Yes removes the row.
			if(JOptionPane.showConfirmDialog(null, "Delete selected property?", "Remove Property", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION)
				((DefaultTableModel)tlbProperties.getModel()).removeRow(selRow);
		}
	}
	
	public boolean isPropertySelected()
	{
		return tlbProperties.getSelectedRow() != -1;
	}

    /**
     * With the scrollbar always shown, the viewport width does not change when rows start to
     * overflow, so the column widths used for wrapping stay the same.
     */
    private JScrollPane getScrlProperties() {
    	if(scrlProperties == null)
		{
			scrlProperties = new JScrollPane();
			scrlProperties.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			scrlProperties.setViewportView(getTlbProperties());
		}
		
		return scrlProperties;
	}
    
    @SuppressWarnings("serial")
	private JTable getTlbProperties() {
    	if(tlbProperties == null)
		{
			TableModel tableModel = new DefaultTableModel(new String[] {"Property Name", "Property Value"}, 0); 
			
			// One renderer serves both columns: column 0 gets a bold, top-aligned label, and
			// column 1 gets a wrapping text area whose wrapped height also sets the row height.
			TableCellRenderer tableCellRenderer = new TableCellRenderer() 
			{
				
				public Component getTableCellRendererComponent(JTable table, Object value,
						boolean isSelected, boolean hasFocus, int row, int column) {
					
					if(column == 0)
					{
			            JLabel label = new JLabel();
			            label.setText((String)value);
			            label.setFont(PROPERTY_FONT);
			            label.setBackground(Color.WHITE);
			            label.setBorder(new javax.swing.border.EmptyBorder(1, 1, 1, 1));
			            
			            label.setVerticalTextPosition(JLabel.TOP);
			            label.setVerticalAlignment(JLabel.TOP);
			            
			            if (isSelected)
			            {
			                label.setOpaque(true);
			                label.setBackground(Color.LIGHT_GRAY);
			            }
			            else
			                label.setOpaque(false);
			            
			            return label; 
					}
					 
					// The text area is returned inside a scroll pane whose vertical bar is
					// disabled, so text taller than the clamped row is cut off rather than
					// scrolled.
					JTextArea textArea = new JTextArea();
					JScrollPane scrollPane = new JScrollPane(textArea);
					textArea.setWrapStyleWord(true);
			        textArea.setLineWrap(true);
			        textArea.setFont(VALUE_FONT);
			        textArea.setOpaque(true);
			        
			        textArea.setText((String) value);
			        
			        // Fix the text area to the column width; the height passed here does not count.
			        textArea.setSize(table.getColumnModel().getColumn(column).getWidth(), 0);
			        // Size the root view as if the text area already had a parent viewport,
			        // so the wrapped preferred height can be computed.
			        textArea.getUI().getRootView(textArea).setSize(textArea.getWidth(), 0F);
			        
			        if(isSelected)
			            textArea.setBackground(Color.LIGHT_GRAY);
			            
			        // The row margin is added on both sides, and the result is clamped to 23..100:
			        // a 40-pixel text stays 40, a 10-pixel one becomes 23, and a 150-pixel one
			        // becomes 100.
			        double preferredHeight = textArea.getPreferredScrollableViewportSize().height + 2*table.getRowMargin();
			        
			        	double newHeight = preferredHeight; 
			        
			        if(newHeight < MINIMUM_ROW_HEIGHT)
			        	newHeight = (double)MINIMUM_ROW_HEIGHT;
			        else if(newHeight > MAXIMUM_ROW_HEIGHT)
			        	newHeight = (double)MAXIMUM_ROW_HEIGHT;
			        
			        // setRowHeight makes the table relayout and repaint, which renders the cell
			        // again; changing the height only when it differs stops that from repeating on
			        // every paint.
			        if (table.getRowHeight(row) != newHeight)
			        {
			        	table.setRowHeight(row, (int)newHeight);
			        }
			        
			        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
			        scrollPane.invalidate();
			        
			        return scrollPane;
				}
			};
			
			tlbProperties = new JTable(tableModel);
			// Stops cell editing when the table loses focus, so pending edits reach the model and
			// its listener.
			tlbProperties.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
			tlbProperties.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			tlbProperties.setIntercellSpacing(INTERCELL_SPACING);
			tlbProperties.setRowHeight(MINIMUM_ROW_HEIGHT);
			
			tlbProperties.getColumn(tlbProperties.getColumnName(0)).setCellRenderer(tableCellRenderer);
			tlbProperties.getColumn(tlbProperties.getColumnName(1)).setCellRenderer(tableCellRenderer);
			
			tlbProperties.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
			tlbProperties.setAutoscrolls(true);
			
			// Values are edited with ScrollableCellEditor, while names keep the table's default
			// editor.
			tlbProperties.getColumn(tlbProperties.getColumnName(1)).setCellEditor(new ScrollableCellEditor());
						
			// The move buttons are enabled only while a row is selected, which is what the move
			// actions rely on.
			tlbProperties.getSelectionModel().addListSelectionListener(new ListSelectionListener() 
			{
				public void valueChanged(ListSelectionEvent e) {
					upButton.setEnabled(tlbProperties.getSelectedRow() != -1);
					downButton.setEnabled(tlbProperties.getSelectedRow() != -1);
					notifier.firePropertyChange(PROPERTY_KEY_SELECTION_CHANGED,
                            false, true);
				}
			});
			
			// Column 0 updates are trimmed and made unique, column 1 updates are trimmed, and
			// then, unless the guard is set, the whole table is written to the selected molecule.
			// Inserts and deletes carry no single column, so they go straight to that write-back.
			tlbProperties.getModel().addTableModelListener(new TableModelListener() 
			{
				public void tableChanged(TableModelEvent e) {
					if(e.getColumn() == 0 && e.getType() == TableModelEvent.UPDATE && isValueChanging == false)
					{
						for(int i=e.getFirstRow(); i <= e.getLastRow(); i++)
						{
							// The trimmed name is written back under the guard, so the nested
							// event it fires neither reruns these checks nor writes to the
							// molecule.
							String propName = ((String)tlbProperties.getModel().getValueAt(i, e.getColumn())).trim();
							
							if(!propName.equals(tlbProperties.getModel().getValueAt(i, e.getColumn())))
							{
								isValueChanging = true;
								tlbProperties.getModel().setValueAt(propName, i, e.getColumn());
								isValueChanging = false;
							}
							
							String nameToAdd = null;
							
							// A reserved name is checked against every row, including its own, so
							// it always gets a count: typing a reserved name X yields X2 or the
							// next free count. Other names skip their own row and change only when
							// another row holds the same name in any letter case.
							if(ReactionEditorPanel.isReservedProperty(propName))
								nameToAdd = generateUniqueName(propName, -1);
							else
								nameToAdd = generateUniqueName(propName, i);	// skip the row's own name
							
							if(!propName.equals(nameToAdd))
							{
								if(ReactionEditorPanel.isReservedProperty(propName))
									JOptionPane.showMessageDialog(ReactorPropertyEditorPanel.this, "[" + propName + "] is a reserved property. Renamed to [" + nameToAdd + "]", "Invalid property name", JOptionPane.WARNING_MESSAGE);
								else
									JOptionPane.showMessageDialog(ReactorPropertyEditorPanel.this, "[" + propName + "] already exists. Renamed to [" + nameToAdd + "]", "Invalid property name", JOptionPane.WARNING_MESSAGE);
								
								// This write is not guarded: the nested event reruns these checks
								// on the new, already unique name and writes the table back before
								// this loop continues.
								tlbProperties.getModel().setValueAt(nameToAdd, i, e.getColumn());
							}
						}
					}
					else if(e.getColumn() == 1 && e.getType() == TableModelEvent.UPDATE && isValueChanging == false)
					{
						for(int i=e.getFirstRow(); i <= e.getLastRow(); i++)
						{
							String propValue = ((String)tlbProperties.getModel().getValueAt(i, e.getColumn())).trim();
							
							if(!propValue.equals(tlbProperties.getModel().getValueAt(i, e.getColumn())))
							{
								isValueChanging = true;
								tlbProperties.getModel().setValueAt(propValue, i, e.getColumn());
								isValueChanging = false;
							}
						}
					}
					
					if(!isValueChanging)
						setProperties();
				}
			});
		}
		
		return tlbProperties;
	}
    
    /**
     * True when a molecule key is neither reserved nor present in the table in any letter case,
     * meaning it was deleted or renamed in the editor.
     */
    private boolean isRemovableProperty(String propertyName)
    {
    	if(ReactionEditorPanel.isReservedProperty(propertyName))
    		return false;
    	
    	for(int i=0; i < tlbProperties.getModel().getRowCount(); i++)
    	{
    		if(((String)tlbProperties.getValueAt(i, 0)).equalsIgnoreCase(propertyName))
    			return false;
    	}
    	
    	return true;
    }
    
    /**
     * Writes every row into mol, then removes the molecule keys that isRemovableProperty reports
     * as gone from the table. Renamed or deleted rows therefore drop their old keys, while
     * reserved keys, which the table never shows, are kept.
     */
    private void setProperties(Molecule mol)
    {
    	for(int i=0; i < tlbProperties.getModel().getRowCount(); i++)
    	{
    		String name = (String) tlbProperties.getValueAt(i, 0);
			String value = (String) tlbProperties.getValueAt(i, 1);
			
			mol.setProperty(name, null);
			mol.setProperty(name, value);
    	}
    	
		String[] keys = mol.properties().getKeys();
		
		for(int i=0; i < keys.length; i++)
		{
			if(isRemovableProperty(keys[i].trim()))
			{
				mol.setProperty(keys[i], null);
			}
		}
    }


    public void enterPage(AlchemistState state) {
    }

    public void leavePage(AlchemistState state) {

    }
    
    private JPanel getPropertiesPanel()
    {
    	if(propertiesPanel != null)
    		return propertiesPanel;
    	
    	propertiesPanel = new JPanel();
    	propertiesPanel.setLayout(new BorderLayout());
    	propertiesPanel.add(getMoleculeChooser(), BorderLayout.NORTH);
    	propertiesPanel.add(getButtonPanel(), BorderLayout.EAST);
    	propertiesPanel.add(getPropertyHolderPanel(), BorderLayout.CENTER);
    	
    	return propertiesPanel;
    }
    
    private JPanel getButtonPanel()
    {
    	if(buttonPanel != null)
    		return buttonPanel;
    	
    	buttonPanel = new JPanel();
    	buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));
    	buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
    	buttonPanel.add(getUpButton());
    	buttonPanel.add(getDownButton());
    	
    	return buttonPanel;
    }
    
    
    private JButton getDownButton()
    {
    	if(downButton != null)
    		return downButton;
    	
    	// Starts disabled; the table selection listener enables it once a row is selected.
    	downButton = new JButton(MOVE_DOWN_PROPERTY_ACTION);
		downButton.setIcon(AlchemistIconFactory.getIcon("/beldetia/alchemist/images/down.gif"));
		downButton.setMinimumSize(new java.awt.Dimension(23, 23));
		downButton.setMaximumSize(new java.awt.Dimension(23, 23));
		downButton.setPreferredSize(new java.awt.Dimension(23, 23));
		downButton.setEnabled(false);
		
		return downButton;
    }
    
    private JButton getUpButton()
    {
    	if(upButton != null)
    		return upButton;
    	
    	upButton = new JButton(MOVE_UP_PROPERTY_ACTION);
		upButton.setIcon(AlchemistIconFactory.getIcon("/beldetia/alchemist/images/up.gif"));
		upButton.setMinimumSize(new java.awt.Dimension(23, 23));
		upButton.setMaximumSize(new java.awt.Dimension(23, 23));
		upButton.setPreferredSize(new java.awt.Dimension(23, 23));
		upButton.setEnabled(false);
		
		return upButton;
    }
    
    private JComboBox getMoleculeChooser()
    {
    	if(moleculeChooser == null)
    	{
    		moleculeChooser = new JComboBox();
    		moleculeChooser.setRenderer(new DefaultListCellRenderer() {

    			private static final long serialVersionUID = 4087904560004967932L;

				public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
					JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					
					// Positive indexes read molecules[index-1]; any other index, including the
					// reaction's 0, reads the reaction. An entry is drawn bold when
					// ReactionEditorPanel finds a custom property among its keys, so both fields
					// must be set by refreshInformations before the list is drawn.
					if(index > 0)
					{
						if(ReactionEditorPanel.hasCustomProperty(molecules[index-1].properties().getKeys()))
							label.setFont(label.getFont().deriveFont(Font.BOLD));
						else
							label.setFont(label.getFont().deriveFont(Font.PLAIN));
					}
					else
					{
						if(ReactionEditorPanel.hasCustomProperty(reaction.properties().getKeys()))
							label.setFont(label.getFont().deriveFont(Font.BOLD));
						else
							label.setFont(label.getFont().deriveFont(Font.PLAIN));
					}
					
					return label;
				}
				
			});
    		
    		// Loads the chosen molecule's non-reserved properties into the table under the guard,
    		// so the clear and the inserts never write a half-loaded table back into the molecule.
    		moleculeChooser.addActionListener(new ActionListener() 
    		{
				public void actionPerformed(ActionEvent e) {
					if(moleculeChooser.getSelectedIndex() == 0)
					{
						isValueChanging = true;
						
						clearTable();
						
						for(int i=0; i < reaction.getPropertyCount(); i++)
						{
							String propName = reaction.getPropertyKey(i);
							
							if(!ReactionEditorPanel.isReservedProperty(propName))
								addProperty(propName, reaction.getProperty(propName));
						}
						
						isValueChanging = false;
					}
					else if(moleculeChooser.getSelectedIndex() > 0)
					{
						isValueChanging = true;
						
						Molecule example = molecules[moleculeChooser.getSelectedIndex()-1];
						clearTable();
						
						for(int i=0; i < example.getPropertyCount(); i++)
						{
							String propName = example.getPropertyKey(i);
							
							if(!ReactionEditorPanel.isReservedProperty(propName))
								addProperty(propName, example.getProperty(propName));
						}
						
						isValueChanging = false;
					}
				}
			});
    	}
    		
    	
    	return moleculeChooser;
    }
    
    /**
     * Must run before the chooser or setProperties is used, since both read reaction and
     * molecules. The fields are assigned before the items are added because adding the first item
     * to the empty box can select it and run the chooser listener, which then loads the reaction's
     * properties.
     */
    public void refreshInformations(Molecule reaction, Molecule[] molecules)
    {
    	isValueChanging = true;
    	
    	this.molecules = molecules;
    	this.reaction = reaction;
    	
    	moleculeChooser.removeAllItems();
    	moleculeChooser.addItem("Reaction");
    	for(int i=0; i < molecules.length; i++)
			moleculeChooser.addItem("Example"+(i+1));
    	
    	isValueChanging = false;
    }
    
    /**
     * Clears the given molecule and copies in each property of the stored reaction in key order;
     * nothing happens until refreshInformations has stored a reaction.
     */
    public void setReactionProperties(Molecule reaction)
    {
    	if(this.reaction != null)
    	{
    		reaction.clearProperties();
    		
    		// Clear is used for setting the property keys correctly
    		for(int i=0; i < this.reaction.getPropertyCount(); i++)
    		{
    			reaction.setProperty(this.reaction.getPropertyKey(i), this.reaction.getProperty(this.reaction.getPropertyKey(i)));
    		}
    		
    	}
    }

	/**
	 * This method initializes propertyHolderPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getPropertyHolderPanel() {
		if (propertyHolderPanel == null) {
			propertyHolderPanel = new JPanel();
			// The recursive getter call returns the field, which was assigned on the line above.
			propertyHolderPanel.setLayout(new BoxLayout(getPropertyHolderPanel(), BoxLayout.Y_AXIS));
			propertyHolderPanel.add(getReactionProperties(), null);
		}
		return propertyHolderPanel;
	}

	/**
	 * This method initializes reactionProperties	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getReactionProperties() {
		if (reactionProperties == null) {
			reactionProperties = new JPanel();
			reactionProperties.setLayout(new BorderLayout());
			reactionProperties.add(getScrlProperties(), java.awt.BorderLayout.CENTER);
		}
		return reactionProperties;
	}
	
	/**
	 * Selection index 0 is the reaction and higher indexes are the examples; with nothing selected
	 * (-1), nothing is written.
	 */
	private void setProperties()
	{
		if(moleculeChooser.getSelectedIndex() == 0)
			setProperties(reaction);
		else if(moleculeChooser.getSelectedIndex() > 0)
			setProperties(molecules[moleculeChooser.getSelectedIndex()-1]);
	}

	/**
	 * Clears each examples[i] and copies in the properties of molecules[i], so examples must be no
	 * longer than the array given to refreshInformations.
	 */
	public void setExampleProperties(Molecule[] examples) {
    	for(int i=0; i < examples.length; i++)
    	{
    		examples[i].clearProperties();
    		
    		for(int j=0; j < molecules[i].getPropertyCount(); j++)
    		{
    			examples[i].setProperty(molecules[i].getPropertyKey(j), molecules[i].getProperty(molecules[i].getPropertyKey(j)));
    		}
    	}
	}
}
