/*
 * Edits an AbstractSgroupsElement's exclude list through one text field, with a label and a bold
 * title. The field paints a grey hint while it is empty and copies its full text into the element
 * on every document change. initialize refreshes the title and loads the stored exclude text,
 * which in turn triggers that copy.
 */
package beldetia.alchemist.configbuilder.standardizer.editors;

import beldetia.alchemist.configbuilder.AbstractConfigElementEditor;
import beldetia.alchemist.configbuilder.standardizer.configelements.AbstractSgroupsElement;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class SgroupsElementEditor extends AbstractConfigElementEditor {

	JLabel titleLabel = null;

	JLabel excludeLabel = null;
	JTextField excludeField = null;

	
	
	private JLabel getExcludeLabel() {
		if(excludeLabel==null){
			excludeLabel = new JLabel("Exclude");
		}
		return excludeLabel;
	}
	
	private JTextField getExcludeField() {
		if(excludeField==null){
			// The subclass overrides painting only to add the hint. The normal field is painted
			// first, so the hint is drawn over its background.
			excludeField = new JTextField(){
				private static final long serialVersionUID = 4425495382931515902L;

				// draws a grey hint text while the field is empty
				@Override
				protected void paintComponent(Graphics g) {
					super.paintComponent(g);
					if(excludeField.getText().length()==0){
						// Drawing uses a copy of the Graphics, which is then disposed, so the grey
						// colour does not carry over into later painting.
						Graphics2D g2 = (Graphics2D)g.create();
						g2.setColor(Color.GRAY);
						String text = "<Comma separated list of gorup names to be exluded. Ex: 'Ph' or 'Ph,Tos'>";
						Font font = excludeField.getFont();
						float height = (float)excludeField.getFontMetrics(font).getLineMetrics(text, g2).getHeight();
						// This centres the hint. For a field 24 pixels high and a line height of
						// 16, top is 4 and the baseline lands at 4+16-4=16. If the hint is wider
						// than the field, left goes negative and both ends are clipped.
						float top = (excludeField.getHeight()-height)/2.0f;
						float left = (float)((excludeField.getWidth() - excludeField.getFontMetrics(font).stringWidth(text))/2);
						g2.drawString(text, left, top+height-4);
						g2.dispose();
					}
					
				}
				
			};
			// Every insert, remove or attribute change writes the whole text as the exclude value,
			// so the element always matches the field.
			excludeField.getDocument().addDocumentListener(new DocumentListener(){

				private void handleChanges(DocumentEvent e){
					((AbstractSgroupsElement)element).setExclude(excludeField.getText());
				}

				@Override
				public void changedUpdate(DocumentEvent e) {
					handleChanges(e);
				}

				@Override
				public void insertUpdate(DocumentEvent e) {
					handleChanges(e);					
				}

				@Override
				public void removeUpdate(DocumentEvent e) {
					handleChanges(e);					
				}
				
			});
		}
		return excludeField;
	}

	/**
	 * Built once from the tooltip, then refreshed on each initialize.
	 */
	private JLabel getTitleLabel() {
		if(titleLabel==null){
			titleLabel = getTitle(element.getTooltip());
		}
		return titleLabel;
	}

	@Override
	protected void addComponents() {
		CellConstraints cc = new CellConstraints();
		mainPanel.add(getTitleLabel(), cc.xywh(2, 2, 3, 1));
		
		mainPanel.add(getExcludeLabel(), cc.xy(2, 4));
		mainPanel.add(getExcludeField(), cc.xy(4, 4));
	}

	@Override
	protected LayoutManager getMainLayout() {
		return new FormLayout("4dlu, pref, 2dlu, fill:pref:grow, 4dlu","4dlu, min, 2dlu, min, 4dlu");
	}

	@Override
	protected void initialize() {
		super.initialize();
		// Replaces the title's text with the current tooltip wrapped in bold HTML, overriding the
		// text the label was created with.
		getTitleLabel().setText("<html><b>"+element.getTooltip()+"</b></html>");
		// Setting the text fires the document listener, so the loaded value is written straight
		// back to the element.
		getExcludeField().setText(((AbstractSgroupsElement)element).getExclude());
	}

}
