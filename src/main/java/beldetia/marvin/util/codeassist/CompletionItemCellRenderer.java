/*
 * Draws the cells of a list or combo box that shows completion items. DefaultListCellRenderer
 * first sets the colours, font and plain text of each cell. Only when the value is a Completable
 * is that text replaced with html: the bold name, then the parameter names for functions and
 * plug-ins, then the item's kind.
 */
package beldetia.marvin.util.codeassist;

import beldetia.jep.UserParam;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Renders completion items in lists and combo boxes: the name, for a function its parameter names
 * in parentheses, and the kind of item in grey. Other values (e.g. the prompt of a combo box) are
 * shown as their text.
 */
public class CompletionItemCellRenderer extends DefaultListCellRenderer {

    private static final long serialVersionUID = -3270128541290463617L;

    private static final String GREY = "#808080";

    public Component getListCellRendererComponent(JList list, Object value, int index,
            boolean isSelected, boolean cellHasFocus) {
        // The superclass sets the colours, border and default text on this label, which this
        // method then returns.
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (value instanceof Completable) {
            final Completable c = (Completable) value;
            final StringBuffer sb = new StringBuffer("<html><b>");
            sb.append(CompletableDisplayHelper.escapeHtml(c.getName())).append("</b>");
            if (c.getType() == Completable.CompletableType.FUNCTION
                    || c.getType() == Completable.CompletableType.PLUG_IN) {
                sb.append("(");
                final UserParam[] params = c.getParameters();
                // A null parameter array counts as no parameters, so the cell shows name().
                for (int i = 0; params != null && i < params.length; i++) {
                    if (i > 0) {
                        sb.append(", ");
                    }
                    sb.append(CompletableDisplayHelper.escapeHtml(params[i].getName()));
                }
                sb.append(")");
            }
            // In a selected row the kind uses the list's selection foreground instead of grey, so
            // it stays readable on the selection background.
            sb.append(" <font color=\"").append(isSelected ? colour(list.getSelectionForeground()) : GREY)
                .append("\">- ").append(CompletableDisplayHelper.typeName(c.getType())).append("</font></html>");
            setText(sb.toString());
        }
        return this;
    }

    private static String colour(Color c) {
        if (c == null) {
            return GREY;
        }
        // For example, a colour of (255, 128, 0) becomes #ff8000; a null colour falls back to
        // grey.
        return String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
    }
}
