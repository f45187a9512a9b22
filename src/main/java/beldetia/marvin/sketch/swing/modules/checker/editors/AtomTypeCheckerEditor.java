/*
 * Edits an AtomTypeCheckerItem's type list as a single line of text. getEditorComponent loads the
 * item's types into a text field, and a document listener on that field copies the whole text back
 * to the item after every edit.
 */
package beldetia.marvin.sketch.swing.modules.checker.editors;

import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;
import beldetia.marvin.sketch.swing.modules.checker.items.AtomTypeCheckerItem;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class AtomTypeCheckerEditor extends DefaultCheckerEditor {

	JPanel textHolder = null;
	JTextField textArea = null;
	
	AtomTypeCheckerItem item = null;
	
	@Override
	protected Component getCustomComponent() {
		 if (textHolder == null) {
				textHolder = new JPanel();
				textHolder.setLayout(new BorderLayout());
				
				textHolder.add(getAtomTypeListTextArea(), BorderLayout.CENTER);
			}
			
			return textHolder;
		}
	
	
	@Override
	public JComponent getEditorComponent(CheckerConfigurationItem item) {

		if(item instanceof AtomTypeCheckerItem) {
			// The item is assigned before setText because replacing the text fires the document
			// listener, which writes into the item field; the new item therefore receives its own
			// text back.
			this.item = (AtomTypeCheckerItem)item;
			getAtomTypeListTextArea().setText(((AtomTypeCheckerItem)item).getTypes());
		}
		
		return super.getEditorComponent(item);
	}
	
	private JTextField getAtomTypeListTextArea() {
		
		if(textArea == null) {
			
			textArea = new JTextField();
			
			// Every edit of the text is written back to the item.
			textArea.getDocument().addDocumentListener(new DocumentListener() {

				public void removeUpdate(DocumentEvent e) {
					handleChanges();
				}
				
				public void insertUpdate(DocumentEvent e) {
					handleChanges();
				}
				
				public void changedUpdate(DocumentEvent e) {
					handleChanges();
				}});
				
		}
		
		return textArea;
	}
	
	/**
	 * The full current text is written, not just the change, so after each edit the item holds
	 * exactly what the field shows.
	 */
	private void handleChanges() {
		item.setTypes(getAtomTypeListTextArea().getText());
	}
	
}
