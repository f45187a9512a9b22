package beldetia.marvin.sketch.swing.modules;

import beldetia.enumeration.homology.HomologyPropertyTypes;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.atompropertyeditor.PresentationChooser;
import beldetia.marvin.sketch.swing.modules.atompropertyeditor.PresentationChooserImpl;
import beldetia.marvin.sketch.swing.modules.atompropertyeditor.editors.PropertyValidationSupport;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class AtomPropertyEditorDialog implements CallbackIface, ActionListener {

	private SketchPanel sketchPanel;
	private MolAtom atom = null;
	private JDialog dialog = null;
    
    public Object callback(String command, Object params) {
        
        if("setSketchPanel".equals(command)) {
           this.sketchPanel = (SketchPanel) params;
        } else if ("setAtom".equals(command)) {
			this.atom = (MolAtom) params;
		} else if ("show".equals(command)) {
       		PresentationChooser pc = null;
            Object pcObject = sketchPanel.getClientProperty("beldetia.marvin.sketch.swing.atompropertyeditor.PresentationChooser");
            if(pcObject instanceof PresentationChooser) {
                pc = (PresentationChooser)pcObject;
            }
            if(pc == null) {
                pc = new PresentationChooserImpl();
                sketchPanel.putClientProperty("beldetia.marvin.sketch.swing.atompropertyeditor.PresentationChooser", pc);
            }
			init(params != null && params instanceof PresentationChooser ? (PresentationChooser)params : pc);
			dialog.pack();
    		try {
    			dialog.getClass()
				      .getMethod("setLocationRelativeTo", new Class[] {Component.class})
            	      .invoke(dialog, new Object[] {sketchPanel});
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
			Runnable run = new Runnable() {
				public void run() {
					showDialog();
				}				
			};
			if (SwingUtilities.isEventDispatchThread()) {
				run.run();
			} else {
		  		SwingUtilities.invokeLater(run);
			}
		}
	   
	   return null;
	}
	
	private void init(final PresentationChooser presentationChooser) {
		FormLayout layout = new FormLayout("4dlu, fill:min:grow, min, 2dlu, min, fill:min:grow, 4dlu", 
	                "4dlu, fill:min:grow, 2dlu, min, 4dlu");
		layout.setColumnGroups(new int[][] {{3,5}});
		if(sketchPanel.isParentWindowDialog()) {
			dialog = new JDialog(sketchPanel.getParentDialog());
		} else {
			dialog = new JDialog(sketchPanel.getParentFrame());
		}
		dialog.addWindowListener(new WindowAdapter() {
			@Override
            public void windowClosing(WindowEvent e) {
				sketchPanel.requestFocus();
			}			
		});
		
		String atomMap = atom.getAtomMap() == 0 ? "" : " #" + atom.getAtomMap();
		dialog.setTitle("Edit properties of atom" + atomMap + " (" + atom.getSymbol() + ")" );
		dialog.getContentPane().setLayout(layout);
		final JTable table = new JTable(new DefaultTableModel(new Object[] {"Property key", "Property value"}, 0)) {
			@Override
			public TableCellEditor getCellEditor(int row, int column) {				
				String name = getModel().getValueAt(row, 0) == null ? "" : getModel().getValueAt(row, 0).toString();				

				TableCellEditor editor = null;
				if(column == 0) {
					editor = presentationChooser.getPropertyKeyEditor(name); 
				} else {
					// do not edit the last row's value. 
					if(row + 1!=getRowCount()) {
						editor = presentationChooser.getPropertyValueEditor(name);
					}
				}				
				return editor;
			}
			
			@Override
			public TableCellRenderer getCellRenderer(int row, int column) {				
				String name = getModel().getValueAt(row, 0) == null ? "" : getModel().getValueAt(row, 0).toString();				
				return (column == 0 ? 
						presentationChooser.getPropertyKeyRenderer(name) :
						presentationChooser.getPropertyValueRenderer(name));
			}
			
			@Override
			public void editingStopped(ChangeEvent e) {
				int row = getEditingRow();
				int col = getEditingColumn();
				super.editingStopped(e);
				if(getValueAt(row, 0) == null || getValueAt(row, 0).toString().equals("")) {
					((DefaultTableModel)getModel()).removeRow(row);
				} else if(col == 0) {
					String newValue = getValueAt(row, col).toString();
					String newValueBase = newValue;
					boolean found = true;
					int suffix = 1;
					// Do never create the same keys twice
					while(found) {
						found = false;
						for(int r=0;r<getRowCount() && !found;r++) {
							if(newValue.equals(getValueAt(r, 0)) && r != row) {
								found = true;
								newValue = newValueBase + ++suffix;
							}
						}
					}
					setValueAt(newValue, row, 0);
				}
				if(getValueAt(getRowCount() - 1, 0) != null) {
					((DefaultTableModel)getModel()).addRow(new Object[2]);
				}
			}
		};
		for (Iterator it = atom.propertySet().iterator(); it.hasNext();) {
			Map.Entry property = (Map.Entry) it.next();
			((DefaultTableModel)table.getModel()).addRow(new Object[] { 
					property.getKey(), 
					property.getValue() });
		}
		String[] keys = HomologyPropertyTypes.getApplicableReservedPropertyNames(atom);
		for (int i = 0; i < keys.length; i++) {
			if (!atom.containsPropertyKey(keys[i])) {
				((DefaultTableModel)table.getModel())
					.addRow(new Object[] {keys[i], null});
			}
		}
		Collections.sort(((DefaultTableModel)table.getModel()).getDataVector(), new Comparator<Vector>() {
			public int compare(Vector o1, Vector o2) {
				if (o1.get(0) instanceof Comparable && o2.get(0) instanceof Comparable) {
					return ((Comparable)o1.get(0)).compareTo((Comparable)o2.get(0));
				}
				return 0;
			}
			
		});
		((DefaultTableModel)table.getModel()).fireTableStructureChanged();
		((DefaultTableModel)table.getModel()).addRow(new Object[2]);
        CellConstraints cc = new CellConstraints();
        
        JScrollPane scrollPane = new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.getViewport().setBackground(table.getBackground());
        
        scrollPane.setMinimumSize(new Dimension(100, 200));
                
        final JButton okButton = new JButton(new AbstractAction("Ok") {        	
        	public void actionPerformed(ActionEvent e) {
        		TableCellEditor editor = table.getCellEditor();
        		if (editor != null) {
        			editor.stopCellEditing();
        		}
        		atom.clearProperties();
        		for (int i = 0; i < table.getRowCount(); i++) {
        			if (table.getValueAt(i,0) != null) {
	        			atom.putProperty((String)table.getValueAt(i, 0), 
	    						 	 	 table.getValueAt(i, 1));
        			}
        		}
        		dialog.setVisible(false);
        	}
        });
        JButton cancelButton = new JButton(new AbstractAction("Cancel") {
        	public void actionPerformed(ActionEvent e) {
        		dialog.setVisible(false);
        	}
        });
        table.getModel().addTableModelListener(new TableModelListener() {
				public void tableChanged(TableModelEvent e) {
					TableCellEditor editor;
					boolean isValid = true;
					for (int i = 0; i < table.getRowCount() && isValid ; i++) {
						editor = table.getCellEditor(i, 1); 
						if(editor != null) {
							if(editor instanceof PropertyValidationSupport) {
								isValid = ((PropertyValidationSupport)editor).isValid();
							}
						}
					}
					if(okButton != null) {
						okButton.setEnabled(isValid);
					}
				}
			});
        dialog.getContentPane().add(scrollPane, cc.xyw(2, 2, 5));
        dialog.getContentPane().add(okButton, cc.xy(3, 4));
        dialog.getContentPane().add(cancelButton, cc.xy(5, 4));
        
	}
	
	private void showDialog() {
		dialog.setVisible(true);
	}
	
	public void actionPerformed(ActionEvent e) {
	}
	

}
