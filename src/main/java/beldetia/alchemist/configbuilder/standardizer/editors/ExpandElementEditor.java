/*
 * Edits an ExpandElement: a radio pair chooses between stoichiometry and a custom mode, and a text
 * field holds the custom data. Both radios share one action that stores whether Custom is selected
 * and enables the text field only in that case. The field pushes its text to the element on every
 * document change.
 */
package beldetia.alchemist.configbuilder.standardizer.editors;

import beldetia.alchemist.configbuilder.AbstractConfigElementEditor;
import beldetia.alchemist.configbuilder.standardizer.configelements.ExpandElement;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.LayoutManager;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ExpandElementEditor extends AbstractConfigElementEditor {

	private JRadioButton stoichiometryRadio = null;
	private JRadioButton customRadio = null;
	private JTextField customTextField = null;
	private ButtonGroup radioButtonGroup = null;
	
	/**
	 * This action reads the Custom radio instead of the event source, so one action serves both
	 * buttons. The field's enabled state is read back from the element after the write.
	 */
	private Action SELECT_OPTION = new AbstractAction(){

        private static final long serialVersionUID = 5291528489494018656L;

		@Override
        public void actionPerformed(ActionEvent e) {
			((ExpandElement)element).setCustom(getCustomRadio().isSelected());
			getCustomTextField().setEnabled(((ExpandElement)element).isCustom());
        }
		
	};

	private JRadioButton getStoichiometryRadio() {
		if(stoichiometryRadio==null){
			stoichiometryRadio = new JRadioButton(SELECT_OPTION);
			stoichiometryRadio.setText("Stoichiometry");
		}
		return stoichiometryRadio;
	}
	
	private JRadioButton getCustomRadio() {
		if(customRadio==null){
			customRadio = new JRadioButton(SELECT_OPTION);
			customRadio.setText("Custom");
		}
		return customRadio;
	}

	private JTextField getCustomTextField() {
		if(customTextField == null){
			customTextField = new JTextField();
			// Every insert, remove or attribute change copies the whole text into the element, so
			// the stored value never lags the field. This also runs during the setText call in
			// initialize.
			customTextField.getDocument().addDocumentListener(new DocumentListener(){

				private void handleUpdate(DocumentEvent e){
					((ExpandElement)element).setCustomData(customTextField.getText());
				}
				@Override
                public void changedUpdate(DocumentEvent e) {
					handleUpdate(e);
                }

				@Override
                public void insertUpdate(DocumentEvent e) {
					handleUpdate(e);
                }

				@Override
                public void removeUpdate(DocumentEvent e) {
					handleUpdate(e);
                }
				
			});
		}
		return customTextField;
	}

	
	@Override
	protected void initialize() {
		super.initialize();
		// setSelected on the radios below raises no ActionEvent, so the shared action does not run
		// here. That is why the field's enabled state must be set explicitly on the next line.
		getCustomTextField().setText(((ExpandElement)element).getCustomData());
		getCustomTextField().setEnabled(((ExpandElement)element).isCustom());
		if(((ExpandElement)element).isCustom()){
			getCustomRadio().setSelected(true);
		}else{
			getStoichiometryRadio().setSelected(true);
		}		
	}

	@Override
	protected void addComponents() {
		CellConstraints cc = new CellConstraints();
		radioButtonGroup = new ButtonGroup();
		radioButtonGroup.add(getStoichiometryRadio());
		radioButtonGroup.add(getCustomRadio());
		
		// The title spans columns 2 to 4. The text field sits beside the Custom radio on row 6, in
		// the column that grows.
		mainPanel.add(getTitle(element.getTooltip()), cc.xyw(2, 2, 3));

		mainPanel.add(getStoichiometryRadio(), cc.xy(2, 4));
		
		mainPanel.add(getCustomRadio(), cc.xy(2, 6));
		mainPanel.add(getCustomTextField(), cc.xy(4, 6));
	}

	@Override
	protected LayoutManager getMainLayout() {
		return new FormLayout("4dlu, min, 2dlu, fill:default:grow, 4dlu","4dlu, min, 2dlu, min, 2dlu, min, 4dlu");
	}


}
