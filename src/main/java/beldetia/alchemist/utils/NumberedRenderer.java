package beldetia.alchemist.utils;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * List cell renderer that puts the item's number, counted from 1, before its text and hands the
 * drawing on to the list's own renderer.
 */
public class NumberedRenderer implements ListCellRenderer {

	private ListCellRenderer delegate;

	public NumberedRenderer(ListCellRenderer delegate) {
		this.delegate = delegate;
	}

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		String newValue = (value == null) ? "" : (index + 1) + ". " + value.toString();
		return delegate.getListCellRendererComponent(list, newValue, index, isSelected, cellHasFocus);
	}

}
