/*
 * Edits a Clean2D element. The user picks partial, full or template-based cleaning, and in
 * template mode manages a list of template molecules shown in a vertical molecule view. Radio
 * clicks store a type string and then refresh which template buttons and the view are enabled. The
 * add, edit, remove and import actions change the element's template list. A self-removing
 * property listener then re-lays the view and refreshes the buttons. updateActions reads the
 * moleculeView field directly, so the view must first be built through getMoleculeView.
 */
package beldetia.alchemist.configbuilder.standardizer.editors;

import beldetia.alchemist.configbuilder.AbstractConfigElementEditor;
import beldetia.alchemist.configbuilder.standardizer.configelements.Clean2DElement;
import beldetia.alchemist.utils.AlchemistFileChooser;
import beldetia.alchemist.utils.AlchemistIconFactory;
import beldetia.alchemist.utils.AlchemistLinearMoleculeView;
import beldetia.formats.MolImporter;
import beldetia.struc.MDocument;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * An editor for the Clean2D standardizer element
 */
public class Clean2DElementEditor extends AbstractConfigElementEditor {
	
	private AlchemistLinearMoleculeView moleculeView = null;

	/**
	 * Created in initialize and left null if construction fails; while it is null the import
	 * action does nothing.
	 */
	AlchemistFileChooser fileChooser = null;
	
	private JRadioButton partialRadio = null;
	
	private JRadioButton fullRadio = null;
	
	private JRadioButton templateRadio = null;

	private ButtonGroup radioButtonGroup = null;
	
	private JButton addTemplateButton = null;
	
	private JButton editTemplateButton = null;

	private JButton removeTemplateButton = null;

	private JButton importTemplateButton = null;
	
	/**
	 * Registers templateListener before changing the list, so the view refreshes once the element
	 * reports the change.
	 */
	private Action ADD_TEMPLATE_ACTION = new AbstractAction() {

		/**
		 * Serial version UID
		 */
		private static final long serialVersionUID = 3334683589101360417L;

		public void actionPerformed(ActionEvent e) {
			element.addPropertyChangeListener("TemplateMoleculeListChanged", templateListener);
			((Clean2DElement)element).addTemplateMolecule();
		}
	};
	
	/**
	 * Enabled only while a molecule is selected; only the first selected index is edited.
	 */
	private Action EDIT_TEMPLATE_ACTION = new AbstractAction() {


		/**
		 * Serial version UID
		 */
		private static final long serialVersionUID = 6160498074771294902L;

		public void actionPerformed(ActionEvent e) {
			element.addPropertyChangeListener("TemplateMoleculeListChanged", templateListener);
			((Clean2DElement)element).editTemplateMolecule(getMoleculeView().getSelectedIndexes()[0]);
		}
	};

	/**
	 * Uses the first selected index, then clears the selection because that index no longer refers
	 * to the same molecule.
	 */
	private Action REMOVE_TEMPLATE_ACTION = new AbstractAction() {

		/**
		 * Serial version UID
		 */
		private static final long serialVersionUID = -7691730729275539743L;

		public void actionPerformed(ActionEvent e) {
			element.addPropertyChangeListener("TemplateMoleculeListChanged", templateListener);
			((Clean2DElement)element).removeTemplateMolecule(getMoleculeView().getSelectedIndexes()[0]);
			getMoleculeView().setSelectedIndex(-1);
		}
	};

	private Action IMPORT_TEMPLATE_ACTION = new AbstractAction() {


		/**
		 * Serial version UID
		 */
		private static final long serialVersionUID = 1183287970518202572L;

		public void actionPerformed(ActionEvent e) {
			
			// Nothing happens if the chooser was never created or the dialog is cancelled.
			if(fileChooser != null){
				if(fileChooser.showOpenDialog(null)==JFileChooser.APPROVE_OPTION){
					MolImporter importer = null;
					try{
						importer = new MolImporter(fileChooser.getSelectedFile().getAbsolutePath());
						// Reads documents until nextDoc returns null and adds each document's
						// primary molecule as one template, so a file holding three structures
						// adds three templates.
						MDocument doc = importer.nextDoc();
						while(doc != null){
							// Registered again for each molecule because the listener removes
							// itself after every change event.
							element.addPropertyChangeListener("TemplateMoleculeListChanged", templateListener);
							((Clean2DElement)element).addTemplateMolecule(doc.getPrimaryMolecule());
							doc = importer.nextDoc();
						}
					}catch (Exception ex){
						ex.printStackTrace();
					}finally{
						try{
							if(importer != null){
								importer.close();
							}
						}catch (Exception ex2){
							
						}
					}
				}
			}
		}
	};

	
	private Action SELECT_OPTION = new AbstractAction() {


		/**
		 * Serial version UID
		 */
		private static final long serialVersionUID = 3334683589101360417L;

		// Maps the selected button to "Partial", "Full" or "TemplateBased". It then enables the
		// template buttons and the view only in template mode.
		public void actionPerformed(ActionEvent e) {
			if(getPartialRadio().isSelected()){
				((Clean2DElement)element).setType("Partial");
			}else if(getFullRadio().isSelected()){
				((Clean2DElement)element).setType("Full");
			}else{
				((Clean2DElement)element).setType("TemplateBased");			
			}
			updateActions();
			getMoleculeView().setEnabled(getTemplateRadio().isSelected());
		}
	};
	
	/**
	 * Handles only events whose source is this editor's element and unregisters itself on the
	 * first one, so each registration covers one list change.
	 */
	private PropertyChangeListener templateListener = new PropertyChangeListener() {

		public void propertyChange(PropertyChangeEvent evt) {
			if(evt.getSource() == element){
				element.removePropertyChangeListener("TemplateMoleculeListChanged", templateListener);
				getMoleculeView().redoLayout();
				updateActions();
				getMainPanel().requestFocus();
			}
		}
	};
	
	@Override
	protected void initialize() {
		super.initialize();
		try{
			fileChooser = new AlchemistFileChooser();
			fileChooser.addDefaultOpenFileFilters();
			fileChooser.setMultiSelectionEnabled(false);
		}catch(Exception e){
			
		}
		// equalsIgnoreCase lets "partial" or "FULL" match too, and any other stored type selects
		// Template based. setSelected fires no action event, so the element is not rewritten here.
		if(((Clean2DElement)element).getType().equalsIgnoreCase("Partial")){
			getPartialRadio().setSelected(true);
		}else if(((Clean2DElement)element).getType().equalsIgnoreCase("Full")){
			getFullRadio().setSelected(true);
		}else{
			getTemplateRadio().setSelected(true);
		
		}
		
		// The view is built here, before updateActions reads the moleculeView field.
		getMoleculeView().setMoleculeList(((Clean2DElement)element).getTemplateMoleculeList());
		updateActions();
		// Queued on the event thread, so the view's enabled state is set after the current
		// initialization has finished.
		SwingUtilities.invokeLater(new Runnable() {
			
			public void run() {
				getMoleculeView().setEnabled(getTemplateRadio().isSelected());
			}
		});

	}
	
	private JRadioButton getPartialRadio(){
		if(partialRadio==null){
			partialRadio = new JRadioButton(SELECT_OPTION);
			partialRadio.setText("Partial, preserve original atom coordinates wherever possible.");
		}
		return partialRadio;
	}
	
	private JRadioButton getFullRadio(){
		if(fullRadio==null){
			fullRadio = new JRadioButton(SELECT_OPTION);
			fullRadio.setText("Full, calculate all atom coordinates");
		}
		return fullRadio;
	}
	

	private JRadioButton getTemplateRadio(){
		if(templateRadio==null){
			templateRadio = new JRadioButton(SELECT_OPTION);
			templateRadio.setText("Template based");
		}
		return templateRadio;
	}
	
	private JButton getAddTemplateButton(){
		if(addTemplateButton == null){
			addTemplateButton = new JButton(ADD_TEMPLATE_ACTION);
			// A fixed 23x23 size suits buttons that show only an icon; the icons come from the
			// actions in addComponents.
			addTemplateButton.setPreferredSize(new Dimension(23,23));
		}
		return addTemplateButton;
	}

	private JButton getEditTemplateButton(){
		if(editTemplateButton == null){
			editTemplateButton = new JButton(EDIT_TEMPLATE_ACTION);
			editTemplateButton.setPreferredSize(new Dimension(23,23));
		}
		return editTemplateButton;
	}

	private JButton getRemoveTemplateButton(){
		if(removeTemplateButton == null){
			removeTemplateButton = new JButton(REMOVE_TEMPLATE_ACTION);
			removeTemplateButton.setPreferredSize(new Dimension(23,23));
		}
		return removeTemplateButton;
	}

	private JButton getImportTemplateButton(){
		if(importTemplateButton == null){
			importTemplateButton = new JButton(IMPORT_TEMPLATE_ACTION);
			importTemplateButton.setPreferredSize(new Dimension(23,23));
		}
		return importTemplateButton;
	}
	

	@Override
	protected void addComponents() {
		
		// The icons are set on the actions, and buttons built from those actions pick them up.
		ADD_TEMPLATE_ACTION.putValue(Action.SMALL_ICON, AlchemistIconFactory.getIcon("/beldetia/alchemist/images/toolbar/addmolecule.gif"));
		EDIT_TEMPLATE_ACTION.putValue(Action.SMALL_ICON, AlchemistIconFactory.getIcon("/beldetia/alchemist/images/toolbar/editmolecule.gif"));
		REMOVE_TEMPLATE_ACTION.putValue(Action.SMALL_ICON, AlchemistIconFactory.getIcon("/beldetia/alchemist/images/toolbar/removemolecule.gif"));
		IMPORT_TEMPLATE_ACTION.putValue(Action.SMALL_ICON, AlchemistIconFactory.getIcon("/beldetia/alchemist/images/toolbar/importreaction.gif"));

		CellConstraints cc = new CellConstraints();
		
		radioButtonGroup = new ButtonGroup();
		
		radioButtonGroup.add(getPartialRadio());
		radioButtonGroup.add(getFullRadio());
		radioButtonGroup.add(getTemplateRadio());
		
		// The title spans columns 2 to 6 (width 5), across the radio, view and button columns.
		mainPanel.add(getTitle("Specify 2D Clean options"), cc.xyw(2, 2, 5));

		mainPanel.add(getPartialRadio(), cc.xyw(2, 4, 5));
		mainPanel.add(getFullRadio(), cc.xyw(2, 6, 5));
		mainPanel.add(getTemplateRadio(), cc.xy(2, 8));
		// The view sits in column 4, indented under the template radio, and spans rows 9 to 16
		// (height 8). Its top starts at the gap row while the buttons begin at row 10, and row 16
		// grows, giving the view the spare height.
		mainPanel.add(getMoleculeView(), cc.xywh(4, 9, 1, 8));
		mainPanel.add(getAddTemplateButton(), cc.xy(6, 10));
		mainPanel.add(getEditTemplateButton(), cc.xy(6, 12));
		mainPanel.add(getRemoveTemplateButton(), cc.xy(6, 14));
		mainPanel.add(getImportTemplateButton(), cc.xy(6, 16));
		
		getMoleculeView().addComponentListener(new ComponentListener() {
			
			public void componentShown(ComponentEvent e) {
			}
			
			public void componentHidden(ComponentEvent e) {
			}
			
			public void componentMoved(ComponentEvent e) {
			}
			
			// The view re-lays its molecules after each resize, queued so this runs after the
			// resize event is handled.
			public void componentResized(ComponentEvent e) {
				SwingUtilities.invokeLater(new Runnable(){

					
					public void run() {
						getMoleculeView().redoLayout();
					}
					
				});
			}
		});

	}

	@Override
	protected LayoutManager getMainLayout() {
		// Columns are margin, radio column, gap, growing view column, gap, button column, margin.
		// Rows 10, 12, 14 and 16 hold the four buttons, aligned to the top.
		return new FormLayout("4dlu, pref, 2dlu, pref:grow, 2dlu, pref, 4dlu","4dlu, min, 2dlu, min, 2dlu, min, 2dlu, min, 2dlu, top:default, 2dlu, top:default, 2dlu, top:default, 2dlu, top:default:grow, 4dlu");
	}
	
	private AlchemistLinearMoleculeView getMoleculeView(){
		if(moleculeView == null){
			moleculeView = new AlchemistLinearMoleculeView(AlchemistLinearMoleculeView.VERTICAL);
			moleculeView.setShowArrows(false);
			moleculeView.setSelectable(true);
			moleculeView.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.LIGHT_GRAY));
		
			moleculeView.addListSelectionListener(new ListSelectionListener() {
				
				public void valueChanged(ListSelectionEvent e) {
					// Skips adjusting events, so the buttons update once per finished selection
					// change.
					if(!e.getValueIsAdjusting()){
						EDIT_TEMPLATE_ACTION.setEnabled(moleculeView.getSelectedIndexes().length > 0);
						REMOVE_TEMPLATE_ACTION.setEnabled(moleculeView.getSelectedIndexes().length > 0);
					}
				}
			});
		}
		
		return moleculeView;
	}
	
	/**
	 * Add and import need template mode. Edit and remove also need a selection, since they read
	 * the first selected index.
	 */
	private void updateActions() {
		ADD_TEMPLATE_ACTION.setEnabled(getTemplateRadio().isSelected());
		EDIT_TEMPLATE_ACTION.setEnabled(getTemplateRadio().isSelected() && moleculeView.getSelectedIndexes().length > 0);
		REMOVE_TEMPLATE_ACTION.setEnabled(getTemplateRadio().isSelected() && moleculeView.getSelectedIndexes().length > 0);
		IMPORT_TEMPLATE_ACTION.setEnabled(getTemplateRadio().isSelected());
	}
	
}
