/*
 * Wraps another list cell renderer and prefixes each combo box entry with its 1-based position, as
 * in "3. name". A null value renders as empty text, and all drawing is left to the delegate.
 */
package beldetia.alchemist.utils;

import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class NumberedComboBoxRenderer implements ListCellRenderer {

	 private ListCellRenderer delegate;
	 private JComboBox box;
	 
	 public NumberedComboBoxRenderer(ListCellRenderer delegate, JComboBox box) {
	  this.box = box;
	  this.delegate = delegate;
	 }
	    
	 @Override
	 public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
	  String newValue = "";
	  if(value == null) {
	   newValue = "";
	  } else if(index == -1) {
		  // Index -1 stands for the closed box's shown value, so the number comes from the box's
		  // selected index.
		  newValue = box.getSelectedIndex() + 1 + ". " + value.toString(); 
	  } else {
	   newValue = index +1 + ". " + value.toString();
	  }
	  return delegate.getListCellRendererComponent(list, newValue, index, isSelected, cellHasFocus);
	 } 

}
