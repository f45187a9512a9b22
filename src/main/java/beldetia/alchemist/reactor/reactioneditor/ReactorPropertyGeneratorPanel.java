/*
 * Shows property names as a checkbox list and passes the ticked ones to a
 * ReactorPropertyEditorPanel. Names arrive either from callers through setPropertyKeys and
 * addPropertyKeys, or from a molecule file picked with the import button. Reading the file
 * collects the keys of every molecule in sorted order, unique ignoring case, before merging them
 * into the list. The "All Properties" box ticks or clears every entry, and "Set Properties" does
 * nothing until setPropEd has supplied an editor.
 */
package beldetia.alchemist.reactor.reactioneditor;

import beldetia.alchemist.AlchemistError;
import beldetia.alchemist.utils.AlchemistFileChooser;
import beldetia.alchemist.utils.CheckBoxList;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Panel showing reactor properties as a checkbox list.
 */
public class ReactorPropertyGeneratorPanel extends JPanel {
	private static final long serialVersionUID = 8064981589949669857L;
	private JScrollPane srlpPropertyList = null;
	private CheckBoxList lstPropertyList = null;
	private JPanel pnlCommand = null;
	private JButton buttAccept = null;
	private JCheckBox chkAll = null;
	private ReactorPropertyEditorPanel propEd = null;
	private JButton buttImportProperties = null;

	private AlchemistFileChooser importProp = null;

	public ReactorPropertyGeneratorPanel() {
		super();
		// initialize runs in the constructor, so the list exists before any public method is
		// called; setPropertyKeys and addPropertyKeys use the field directly and rely on that.
		initialize();
	}
	
	private void initialize() {
		this.setLayout(new BorderLayout());
		this.setSize(new Dimension(413, 270));
		this.add(getSrlpPropertyList(), BorderLayout.CENTER);
		this.add(getPnlCommand(), BorderLayout.SOUTH);
		// If the file chooser cannot be built, importProp stays null and the import button's
		// handler does nothing.
		try
		{
			this.importProp = new AlchemistFileChooser();
		}
		catch (Exception ex)
		{
			
		}
	}

	/**
	 * 
	 * @return scrlpPropertyList component
	 */
	private JScrollPane getSrlpPropertyList() {
		if (srlpPropertyList == null) {
			srlpPropertyList = new JScrollPane();
			this.srlpPropertyList.setViewportView(getLstPropertyList());
		}
		return srlpPropertyList;
	}

	/**
	 * 
	 * @return CheckBoxList
	 */
	private CheckBoxList getLstPropertyList() {
		if (this.lstPropertyList == null) {
			lstPropertyList = new CheckBoxList();
		}
		return this.lstPropertyList;
	}
	
	/**
	 * Sets the given properties to the list as checkboxes
	 * @param properties List of properties
	 */
	public void setPropertyKeys(Vector<String> properties)
	{
		// Replaces the whole list with fresh unticked checkboxes in the given order, so earlier
		// selections are lost; repeated names in the vector are all kept.
		Vector<JCheckBox> checkbox = new Vector<JCheckBox>();
		for(int i = 0; i < properties.size(); i++) {
			checkbox.add(new JCheckBox(properties.get(i)));
		}
		this.lstPropertyList.setListData(checkbox);
	}
	
	/**
	 * Adds the given properties to the list
	 * @param properties
	 */
	public void addPropertyKeys(Vector<String> properties)
	{
		Vector<JCheckBox> checkbox = new Vector<JCheckBox>();
		// Existing checkbox objects are carried over as they are, so their ticked state survives
		// the merge.
		for(int i = 0; i < this.lstPropertyList.getModel().getSize(); i++) 
		{
			checkbox.add((JCheckBox)this.lstPropertyList.getModel().getElementAt(i));
		}
		for(int i = 0; i < properties.size(); i++) 
		{
			boolean exists = false;
			// A key is skipped if any current entry matches it ignoring case, for example "MW"
			// when "mw" is listed. Keys are compared only with the current list, not with each
			// other, and new ones are appended after the existing entries.
			for(int j = 0; j < this.lstPropertyList.getModel().getSize(); j++)
			{
				String name = ((JCheckBox)this.lstPropertyList.getModel().getElementAt(j)).getText();
				if(name.equalsIgnoreCase(properties.get(i)))
					exists = true;
			}
			if(!exists)
				checkbox.add(new JCheckBox(properties.get(i)));
		}
		this.lstPropertyList.setListData(checkbox);		
	}

	/**
	 * 
	 * @return panel containing the command controls.
	 */
	private JPanel getPnlCommand() {
		if (pnlCommand == null) {
			// The All Properties box sits at column 1, row 0, Set Properties at column 1, row 2,
			// and Import at column 4, row 2; GridBagLayout gives empty rows and columns no size.
			GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
			gridBagConstraints3.gridx = 4;
			gridBagConstraints3.gridy = 2;
			GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
			gridBagConstraints2.gridx = 1;
			gridBagConstraints2.anchor = GridBagConstraints.WEST;
			gridBagConstraints2.gridy = 0;
			GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
			gridBagConstraints1.gridx = 1;
			gridBagConstraints1.gridy = 2;
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 1;
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			gridBagConstraints.gridy = 1;
			pnlCommand = new JPanel();
			pnlCommand.setLayout(new GridBagLayout());
			pnlCommand.add(getJCheckBox1(), gridBagConstraints2);
			pnlCommand.add(getJButton(), gridBagConstraints1);
			pnlCommand.add(getButtImportProperties(), gridBagConstraints3);
		}
		return pnlCommand;
	}

	/**
	 * Button adding the selected properties to the property editor.
	 * @return  get SetValuesButton
	 */
	private JButton getJButton() {
		if (buttAccept == null) {
			buttAccept = new JButton();
			buttAccept.setText("Set Properties");
			buttAccept.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Only ticked entries are sent, each with the value "GENERATED"; with no
					// editor set, a click has no effect.
					if(propEd != null) {
						for(int i = 0; i < lstPropertyList.getModel().getSize(); i++) {
							JCheckBox item = ((JCheckBox)lstPropertyList.getModel().getElementAt(i));
							if(item.isSelected())
								propEd.addProperty(item.getText(), "GENERATED");
					        }
					}
				}
			});
		}
		return buttAccept;
	}

	/**
	 * 
	 * @return SelectAllCheckBox
	 */
	private JCheckBox getJCheckBox1() {
		if (chkAll == null) {
			chkAll = new JCheckBox();
			chkAll.setText("All Properties");
			chkAll.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Copies the All box's state onto every entry, and repaint then makes the list
					// redraw, since the checkboxes are changed directly rather than through the
					// list model.
					for(int i = 0; i < lstPropertyList.getModel().getSize(); i++) {
						((JCheckBox)lstPropertyList.getModel().getElementAt(i)).setSelected(chkAll.isSelected());						
					}
					lstPropertyList.repaint();
				}
			});
		}
		return chkAll;
	}

	/**
	 * Setter for property editor reference.
	 * @param propEd The reference.
	 */
	public void setPropEd(ReactorPropertyEditorPanel propEd) {
		this.propEd = propEd;
	}
	
	/**
	 * 
	 * @return import properties button
	 */
	private JButton getButtImportProperties()
	{
		if (buttImportProperties == null)
		{
			buttImportProperties = new JButton();
			buttImportProperties.setText("Import Properties...");
			buttImportProperties.addActionListener(new java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent e)
				{
					if (importProp != null)
					{
						importProp.setDialogTitle("Import Properties from File");
						int rVal = importProp.showOpenDialog(null);
						// Only an approved selection is read; cancelling leaves the list
						// unchanged.
						if (rVal == JFileChooser.APPROVE_OPTION)
						{
							readPropertiesFromFile(importProp.getSelectedFile());
						}
					}
				}
			});
		}
		return buttImportProperties;
	}
	
	/**
	 * Reads all properties from a file and adds them to this.lstPropertyList
	 * @param file File name
	 */
	private void readPropertiesFromFile(File file)
	{
		MolImporter importer = null;
		try
		{
			Vector<String> properties = new Vector<String>();
			importer = new MolImporter(file, "");
			Molecule mol = importer.read();
			
			// The loop runs until read returns null, merging the keys of every molecule in the
			// file.
			while (mol != null)
			{
				for (int i = 0; i < mol.getPropertyCount(); i++)
				{
					boolean exists = false;
					boolean found = false;
					int j = 0;
					// keeps the list sorted: j stops at the first key not smaller than the new one
					while (j < properties.size() && !exists && !found)
					{
						// Example: with ["logP", "MW"] and key "Mass", "logP" sorts before it, so
						// j becomes 1; "MW" compares greater than "Mass", so the search stops
						// there and "Mass" is inserted at 1, giving ["logP", "Mass", "MW"].
						if (properties.get(j).equalsIgnoreCase(mol.getPropertyKey(i)))
							exists = true;
						else if (properties.get(j).compareToIgnoreCase(mol.getPropertyKey(i)) > 0)
							found = true;
						else
							j++;
					}
					// Keys that ReactionEditorPanel.isReservedProperty accepts are left out; when
					// the new key sorts last, j equals the list size and insertElementAt appends
					// it.
					if (!exists && !ReactionEditorPanel.isReservedProperty(mol.getPropertyKey(i)))
						properties.insertElementAt(mol.getPropertyKey(i), j);
				}
				mol = importer.read();
			}
			// Merging happens only after the whole file has been read, so a failure partway
			// through adds none of its keys.
			addPropertyKeys(properties);
		}
		catch (Exception ex)
		{
			// Any exception while opening or reading the file is reported through AlchemistError
			// under this title.
			AlchemistError.showError("Error when importing properties", ex);
		}
		finally
		{
			// Closing is attempted whether or not reading succeeded, and an IOException on close
			// is ignored.
			try
			{
				if (importer != null)
					importer.close();
			}
			catch (IOException ex)
			{
				//do nothing
			}
		}
	}
		
}
