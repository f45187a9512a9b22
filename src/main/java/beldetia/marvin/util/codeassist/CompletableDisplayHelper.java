/*
 * Builds the Swing parts and html texts that show completion items. The tip text field repaints
 * itself on every document change, because its paint code alone decides from the current text
 * whether the grey tip is drawn. getFullDescription puts together html from the item's
 * description, then either the macro text or the parameter list and example, and in expert mode
 * the type name and one signature for each parameter set that ParamSetWalker yields. typeName and
 * escapeHtml are also used by the list cell renderer.
 */
package beldetia.marvin.util.codeassist;

import beldetia.jep.UserParam;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.JEditorPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Components and html texts that show completion items in the code assist dialogs.
 */
public class CompletableDisplayHelper {

    private CompletableDisplayHelper() {
    }

    /**
     * Creates a text field that shows the given tip in grey while it is empty.
     */
    public static JTextField createTipOnEmptyTextField(final String tip) {
        final JTextField field = new JTextField() {

            private static final long serialVersionUID = 2840392733154587441L;

            protected void paintComponent(Graphics g) {
                // The normal painting runs first, so the tip is drawn on top of the field's
                // background.
                super.paintComponent(g);
                if (getText().length() == 0) {
                    // The tip is drawn on a copy of the graphics, so the colour and font set here
                    // do not carry over into later painting; the copy is disposed after use.
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setColor(Color.GRAY);
                    g2.setFont(getFont());
                    Insets in = getInsets();
                    int h = getHeight() - in.top - in.bottom;
                    int ascent = g2.getFontMetrics().getAscent();
                    int descent = g2.getFontMetrics().getDescent();
                    // The baseline centres the text inside the insets. For example, a height of 24
                    // with top and bottom insets of 3 gives h = 18; with ascent 12 and descent 4
                    // the baseline is 3 + (18 - 16) / 2 + 12 = 16.
                    g2.drawString(tip, in.left + 2, in.top + (h - ascent - descent) / 2 + ascent);
                    g2.dispose();
                }
            }
        };
        // Each insert, removal or attribute change triggers a repaint, so the tip appears or
        // disappears as soon as the field becomes empty or non-empty.
        field.getDocument().addDocumentListener(new DocumentListener() {

            public void changedUpdate(DocumentEvent e) {
                field.repaint();
            }

            public void insertUpdate(DocumentEvent e) {
                field.repaint();
            }

            public void removeUpdate(DocumentEvent e) {
                field.repaint();
            }
        });
        return field;
    }

    /**
     * Creates a read-only html pane for descriptions.
     */
    public static JEditorPane createDescriptionField() {
        JEditorPane pane = new JEditorPane("text/html", "");
        pane.setEditable(false);
        return pane;
    }

    /**
     * The html description of an item: its description, its parameters and its example, or for a
     * macro, the macro text. In expert mode the item's type and, for a function, each call form
     * its parameter types allow (one line for each combination) are added.
     */
    public static String getFullDescription(final Completable c, final boolean expertMode) {
        final StringBuffer sb = new StringBuffer();
        // A null description adds nothing, so the text "null" never appears.
        sb.append(c.getDescription() != null ? c.getDescription() : "");
        if (c instanceof UserDefinedCompletable) {
            sb.append("<br><br><b>Macro:</b><br>");
            // The macro is escaped before its line breaks become <br>, so the tags added here are
            // not escaped as well.
            sb.append(escapeHtml(((UserDefinedCompletable) c).getMacro()).replace("\n", "<br>"));
        } else if (c instanceof DefaultCompletable
                && c.getType() != Completable.CompletableType.CONSTANT) {
            // Only DefaultCompletable items have a parameter description, and constants take no
            // arguments. The example is appended unescaped because getExample returns its own html
            // tags.
            sb.append("<br><br><b>Parameters:</b><br>");
            sb.append(((DefaultCompletable) c).getParameterDescription());
            sb.append("<br><br>").append(c.getExample());
        }
        if (expertMode) {
            sb.append("<br><br><b>Type:</b> ").append(typeName(c.getType()));
            if (c.getType() == Completable.CompletableType.FUNCTION
                    || c.getType() == Completable.CompletableType.PLUG_IN) {
                sb.append("<br><b>Call forms:</b>");
                for (ParamSetWalker w = new ParamSetWalker(c.getParameters()); w.hasNext();) {
                    // Each signature is plain text and is escaped before it goes into the html.
                    sb.append("<br>").append(escapeHtml(signature(c.getName(), w.next())));
                }
            }
        }
        return sb.toString();
    }

    /**
     * @return the call form with parameter types, e.g. <code>mass(Molecule molecule)</code>
     */
    static String signature(final String name, final UserParam[] params) {
        final StringBuffer sb = new StringBuffer(name).append("(");
        for (int i = 0; i < params.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            // A parameter with a null or empty type is written by its name alone. For example,
            // name f with a of type int and b untyped but repeatable gives f(int a, b...).
            if (params[i].getType() != null && params[i].getType().length() > 0) {
                sb.append(params[i].getType()).append(' ');
            }
            sb.append(params[i].getName());
            if (params[i].isMultiple()) {
                sb.append("...");
            }
        }
        return sb.append(")").toString();
    }

    static String typeName(final Completable.CompletableType type) {
        switch (type) {
            case PLUG_IN:
                return "plugin function";
            case USER_DEFINED:
                return "macro";
            case CONSTANT:
                return "named value";
            case FUNCTION:
            // FUNCTION and any other value not listed above are shown as "function".
            default:
                return "function";
        }
    }

    static String escapeHtml(final String text) {
        if (text == null) {
            return "";
        }
        // & is replaced first, so the ampersands of the entities added later are not escaped a
        // second time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
