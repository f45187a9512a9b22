/*
 * Renders CheckerConfigurationItem values in both tables and lists, taking the component from
 * editors supplied by CheckerEditorInstanceProvider. A selected item in a table gets its type's
 * own editor component so it can be changed in place. In every other case the default editor's
 * component is used, shaded by selection. Tooltips are built as HTML from the item's name,
 * description, help text and configured value. Values that are not items fall back to the standard
 * table rendering or to a plain label.
 */
package beldetia.marvin.sketch.swing.modules.checker;

import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;
import beldetia.marvin.sketch.swing.checker.editor.CheckerEditor;
import beldetia.marvin.sketch.swing.modules.checker.editors.DefaultCheckerEditor;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.table.DefaultTableCellRenderer;

public class CheckerConfigurationItemRenderer extends DefaultTableCellRenderer implements ListCellRenderer {

	private static final long serialVersionUID = -7650929681748232213L;

	
	public CheckerConfigurationItemRenderer() {
		super();
	}
	
	/**
	 * Sections appear in this order: bold name, description, help text, the configured value, then
	 * the appendix. Blank description or help text is left out. The configured value appears only
	 * when the editor is a DefaultCheckerEditor that returns non-null. Each section sits in a
	 * 200-pixel-wide div so long text wraps.
	 */
	protected static String getToolTip(CheckerConfigurationItem item, String appendix) {
		CheckerEditor editor = CheckerEditorInstanceProvider.getEditor(item);
		StringBuffer sb = new StringBuffer();		
		sb.append("<html><body><b>");
		sb.append(item.getName());
		sb.append("</b>");
		
		if (item.getDescription() != null && item.getDescription().trim().length() > 0) {
			sb.append("<div style=\"width: 200px;\">");
			sb.append(item.getDescription());
			sb.append("</div>");
		}		
		if (item.getHelpText() != null && item.getHelpText().trim().length() > 0) {
			sb.append("<div style=\"width: 200px;\">");
			sb.append(item.getHelpText());
			sb.append("</div>");
		}
		if (editor != null && editor instanceof DefaultCheckerEditor) {
			String value = ((DefaultCheckerEditor)editor).getConfigurationInfo(item);
			if (value != null) {
				sb.append("<br><div style=\"width: 200px;\"><i><b>Configured to:</b><br>");
				sb.append(value);
				sb.append("</i></div><br>");
			}
		}
		if (appendix != null) {
			sb.append("<div style=\"width: 200px;\">");
			sb.append(appendix);
			sb.append("</div>");
		}
		sb.append("</body></html>");
		return sb.toString();
	}
	
	/**
	 * Protected, so subclasses can supply an appendix. Here none is added.
	 */
	protected String getToolTipForItem(CheckerConfigurationItem item) {
		return getToolTip(item, null);
	}
	
	protected Component getCellRendererComponent(CheckerConfigurationItem item, boolean isSelected, boolean cellHasFocus, boolean isTableRenderer) {
		/*
		 * If item is selected and the item is being rendered in a table, return
		 * the item type specific editor (if any) in order to be able to change the value directly
		 * 
		 * In any other case return the default renderer, that is not editable
		 */
		CheckerEditor editor = CheckerEditorInstanceProvider.getEditor(item);
		JComponent comp;
		if (isSelected && editor != null &&
				isTableRenderer) {
			// This is the type editor's own component, so the value can be changed directly in the
			// table. It keeps its own background.
			comp = CheckerEditorInstanceProvider.getEditor(item).getEditorComponent(item);
		} else {
			comp = CheckerEditorInstanceProvider.getDefaultEditor().getEditorComponent(item);
			comp.setBackground(isSelected ? Color.LIGHT_GRAY : Color.WHITE);
		}
		
		// A selected table cell gets no tooltip while its editor is shown. List cells always get
		// one, selected or not.
		comp.setToolTipText(isSelected && isTableRenderer ? null : getToolTipForItem(item));
		return comp;
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
	 */
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		if (value instanceof CheckerConfigurationItem) {
			CheckerConfigurationItem item = (CheckerConfigurationItem) value;
			return getCellRendererComponent(item, isSelected, hasFocus, true);
		}
		// Values that are not items get DefaultTableCellRenderer's usual text rendering.
		return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	}

	/* (non-Javadoc)
	 * @see javax.swing.ListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int, boolean, boolean)
	 */
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		if (value instanceof CheckerConfigurationItem) {
			CheckerConfigurationItem item = (CheckerConfigurationItem) value;
			return getCellRendererComponent(item, isSelected, cellHasFocus, false);
		}
		// Values that are not items are shown as their toString text in a new label, without
		// selection colours.
		return new JLabel(value.toString());
	}
}
