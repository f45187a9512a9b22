package beldetia.marvin.util.codeassist;

import beldetia.jep.UserParam;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

/**
 * Code completion for a text pane holding a Chemical Terms expression.
 * <ul>
 * <li>Ctrl+Space lists the items of the data provider whose name begins with the word before the
 * caret (all items if there is none); with autoPopup on, the list also opens by itself as a
 * word is typed. While the list is open, typing narrows it, Up/Down/PageUp/PageDown move in it,
 * Enter, Tab or a double click insert the selected item, Escape closes it.</li>
 * <li>An inserted function gets its parentheses, with the caret between them if it has
 * parameters; a macro is replaced by its text; a named value is inserted by its name.</li>
 * <li>While the caret is inside the parentheses of a known function, a tip below the caret shows
 * its parameters, the one being typed in bold. A first parameter named "target" is meant for
 * the reaction context only, so it is shown only when the data provider is for that context.</li>
 * </ul>
 * In strict mode the word must begin the name with the same case (Chemical Terms names are case
 * sensitive); otherwise case is ignored.
 */
public class CodeAssist {

    private static final String COMPLETE_ACTION = "codeassist-complete";

    private static final int VISIBLE_ROWS = 10;

    private final CodeAssistDataProvider dataProvider;

    private final String placeholder;

    private final boolean strictMode;

    private boolean autoPopup = false;

    private final JTextPane textPane;

    private final DefaultListModel completionModel = new DefaultListModel();

    private final JList completionList = new JList(completionModel);

    private final JScrollPane completionScroll = new JScrollPane(completionList);

    private final JLabel parameterLabel = new JLabel();

    private Popup completionPopup = null;

    private Popup parameterPopup = null;

    /** Start offset of the word being completed while the list is open. */
    private int wordStart = -1;

    /** True while the code assist itself changes the document. */
    private boolean inserting = false;

    /**
     * @param dataProvider the items to offer
     * @param initialText the text the pane starts with, may be <code>null</code>
     * @param placeholder the grey text shown while the pane is empty, <code>null</code> for none;
     * may have several lines
     * @param strictMode if <code>true</code>, names are matched case-sensitively
     */
    public CodeAssist(final CodeAssistDataProvider dataProvider, final String initialText,
            final String placeholder, final boolean strictMode) {
        this.dataProvider = dataProvider;
        this.placeholder = placeholder;
        this.strictMode = strictMode;
        textPane = new JTextPane() {

            private static final long serialVersionUID = 4393460637125315006L;

            protected void paintComponent(final Graphics g) {
                super.paintComponent(g);
                if (CodeAssist.this.placeholder != null && getDocument().getLength() == 0) {
                    final Graphics2D g2 = (Graphics2D) g.create();
                    g2.setColor(Color.GRAY);
                    g2.setFont(getFont());
                    final Insets in = getInsets();
                    final int lineHeight = g2.getFontMetrics().getHeight();
                    final String[] lines = CodeAssist.this.placeholder.split("\n");
                    for (int i = 0; i < lines.length; i++) {
                        g2.drawString(lines[i], in.left + 2,
                                in.top + g2.getFontMetrics().getAscent() + i * lineHeight);
                    }
                    g2.dispose();
                }
            }
        };
        if (initialText != null) {
            textPane.setText(initialText);
        }
        initCompletionList();
        initKeyBindings();
        textPane.getDocument().addDocumentListener(new DocumentListener() {

            public void insertUpdate(final DocumentEvent e) {
                documentChanged(e.getLength() == 1 ? e.getOffset() : -1);
            }

            public void removeUpdate(final DocumentEvent e) {
                documentChanged(-1);
            }

            public void changedUpdate(final DocumentEvent e) {
            }
        });
        textPane.addCaretListener(new CaretListener() {

            public void caretUpdate(final CaretEvent e) {
                if (completionPopup != null && (e.getDot() < wordStart
                        || !isWord(getText(wordStart, e.getDot())))) {
                    hideCompletions();
                }
                updateParameterTip();
            }
        });
        textPane.addFocusListener(new FocusAdapter() {

            public void focusLost(final FocusEvent e) {
                if (e.isTemporary()) {
                    return;
                }
                hideCompletions();
                hideParameterTip();
            }
        });
    }

    private void initCompletionList() {
        completionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        completionList.setCellRenderer(new CompletionItemCellRenderer());
        completionList.setFocusable(false);
        completionList.setVisibleRowCount(VISIBLE_ROWS);
        completionList.addMouseListener(new MouseAdapter() {

            public void mouseClicked(final MouseEvent e) {
                if (e.getClickCount() == 2) {
                    acceptSelected();
                }
            }
        });
        completionScroll.setFocusable(false);
        completionScroll.getVerticalScrollBar().setFocusable(false);
        parameterLabel.setOpaque(true);
        final Color tipBackground = UIManager.getColor("ToolTip.background");
        parameterLabel.setBackground(tipBackground != null ? tipBackground : new Color(255, 255, 225));
        parameterLabel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.GRAY), BorderFactory.createEmptyBorder(2, 4, 2, 4)));
    }

    /**
     * Binds Ctrl+Space to the completion, and wraps the actions of the keys the open list uses,
     * so that they act on the list while it is open and do their usual work otherwise.
     */
    private void initKeyBindings() {
        textPane.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_DOWN_MASK),
                COMPLETE_ACTION);
        textPane.getActionMap().put(COMPLETE_ACTION, new AbstractAction() {

            private static final long serialVersionUID = -4964407735707787497L;

            public void actionPerformed(final ActionEvent e) {
                showCompletions();
            }
        });
        bindListKey(KeyEvent.VK_UP, "codeassist-up", -1);
        bindListKey(KeyEvent.VK_DOWN, "codeassist-down", 1);
        bindListKey(KeyEvent.VK_PAGE_UP, "codeassist-page-up", -VISIBLE_ROWS);
        bindListKey(KeyEvent.VK_PAGE_DOWN, "codeassist-page-down", VISIBLE_ROWS);
        bindListKey(KeyEvent.VK_ENTER, "codeassist-accept", 0);
        bindListKey(KeyEvent.VK_TAB, "codeassist-accept-tab", 0);
        bindListKey(KeyEvent.VK_ESCAPE, "codeassist-escape", 0);
    }

    /**
     * @param step the move in the list, 0 for accept (Enter, Tab) and close (Escape)
     */
    private void bindListKey(final int keyCode, final String name, final int step) {
        final KeyStroke ks = KeyStroke.getKeyStroke(keyCode, 0);
        final Object oldKey = textPane.getInputMap().get(ks);
        final Action old = oldKey != null ? textPane.getActionMap().get(oldKey) : null;
        textPane.getInputMap().put(ks, name);
        textPane.getActionMap().put(name, new AbstractAction() {

            private static final long serialVersionUID = 2164393016069815617L;

            /**
             * Disabled when it has nothing to do, so that the key goes on to the window (e.g.
             * Escape to a dialog).
             */
            public boolean isEnabled() {
                if (completionPopup != null) {
                    return true;
                }
                if (keyCode == KeyEvent.VK_ESCAPE) {
                    return parameterPopup != null;
                }
                return old != null ? old.isEnabled() : keyCode == KeyEvent.VK_TAB;
            }

            public void actionPerformed(final ActionEvent e) {
                if (completionPopup != null) {
                    if (keyCode == KeyEvent.VK_ESCAPE) {
                        hideCompletions();
                    } else if (step == 0) {
                        acceptSelected();
                    } else {
                        moveSelection(step);
                    }
                } else if (keyCode == KeyEvent.VK_ESCAPE && parameterPopup != null) {
                    hideParameterTip();
                } else if (old != null) {
                    old.actionPerformed(e);
                } else if (keyCode == KeyEvent.VK_TAB) {
                    textPane.replaceSelection("\t");
                }
            }
        });
    }

    /**
     * @return the text pane this code assist works on
     */
    public JTextPane getTextPane() {
        return textPane;
    }

    /**
     * @return the provider of the completion items
     */
    public CodeAssistDataProvider getDataProvider() {
        return dataProvider;
    }

    /**
     * @param autoPopup if <code>true</code>, the list of completions opens by itself while a word
     * is typed
     */
    public void setAutoPopup(final boolean autoPopup) {
        this.autoPopup = autoPopup;
    }

    public boolean isAutoPopup() {
        return autoPopup;
    }

    /**
     * @return the font size of the text pane
     */
    public int getFontSize() {
        return textPane.getFont().getSize();
    }

    /**
     * Sets the font size of the text pane, and of the text it holds.
     */
    public void setFontSize(final int size) {
        final Font font = textPane.getFont().deriveFont((float) size);
        textPane.setFont(font);
        final Style def = textPane.getStyledDocument().getStyle(StyleContext.DEFAULT_STYLE);
        if (def != null) {
            StyleConstants.setFontSize(def, size);
        }
        final Style logical = textPane.getLogicalStyle();
        if (logical != null && logical != def) {
            StyleConstants.setFontSize(logical, size);
        }
        textPane.revalidate();
        textPane.repaint();
    }

    /**
     * Opens the list of the items that begin with the word before the caret. With a single
     * matching item, that item is inserted at once. Nothing opens when nothing matches.
     */
    public void showCompletions() {
        final int caret = textPane.getCaretPosition();
        final int start = findWordStart(caret);
        final List<Completable> items = getCompletions(getText(start, caret));
        if (items.isEmpty()) {
            hideCompletions();
            return;
        }
        wordStart = start;
        if (items.size() == 1 && completionPopup == null) {
            insert(items.get(0));
            return;
        }
        fillList(items);
        openCompletionPopup();
    }

    /**
     * The items whose name begins with the given word, in the provider's order; all items for an
     * empty word.
     */
    List<Completable> getCompletions(final String word) {
        final List<Completable> result = new ArrayList<Completable>();
        for (Iterator<Completable> it = dataProvider.getItemIterator(); it.hasNext();) {
            final Completable c = it.next();
            if (matches(c.getName(), word)) {
                result.add(c);
            }
        }
        return result;
    }

    private boolean matches(final String name, final String word) {
        if (name == null || name.length() < word.length()) {
            return false;
        }
        return strictMode ? name.startsWith(word) : name.regionMatches(true, 0, word, 0, word.length());
    }

    /**
     * @return the items the open list shows, empty if it is closed
     */
    List<Completable> getShownCompletions() {
        final List<Completable> result = new ArrayList<Completable>();
        if (completionPopup != null) {
            for (int i = 0; i < completionModel.size(); i++) {
                result.add((Completable) completionModel.get(i));
            }
        }
        return result;
    }

    private void fillList(final List<Completable> items) {
        completionModel.clear();
        for (Completable c : items) {
            completionModel.addElement(c);
        }
        completionList.setVisibleRowCount(Math.min(VISIBLE_ROWS, items.size()));
        completionList.setSelectedIndex(0);
        completionList.ensureIndexIsVisible(0);
    }

    private void openCompletionPopup() {
        if (completionPopup != null) {
            completionPopup.hide();
            completionPopup = null;
        }
        if (!textPane.isShowing()) {
            return;
        }
        final Point p = popupLocation(wordStart);
        if (p == null) {
            return;
        }
        completionScroll.setPreferredSize(null);
        final Dimension size = completionScroll.getPreferredSize();
        completionScroll.setPreferredSize(new Dimension(Math.max(size.width, 250), size.height));
        completionPopup = PopupFactory.getSharedInstance().getPopup(textPane, completionScroll, p.x, p.y);
        completionPopup.show();
    }

    /**
     * @return the screen point just below the character at the given offset, or
     * <code>null</code> if it can not be told
     */
    private Point popupLocation(final int offset) {
        try {
            final Rectangle r = textPane.modelToView(offset);
            if (r == null) {
                return null;
            }
            final Point p = new Point(r.x, r.y + r.height);
            SwingUtilities.convertPointToScreen(p, textPane);
            return p;
        } catch (BadLocationException ex) {
            return null;
        }
    }

    private void hideCompletions() {
        if (completionPopup != null) {
            completionPopup.hide();
            completionPopup = null;
        }
        completionModel.clear();
        wordStart = -1;
    }

    private void moveSelection(final int step) {
        final int size = completionModel.size();
        if (size == 0) {
            return;
        }
        int i = completionList.getSelectedIndex() + step;
        i = Math.max(0, Math.min(size - 1, i));
        completionList.setSelectedIndex(i);
        completionList.ensureIndexIsVisible(i);
    }

    private void acceptSelected() {
        final Completable c = (Completable) completionList.getSelectedValue();
        if (c != null) {
            insert(c);
        } else {
            hideCompletions();
        }
    }

    /**
     * Replaces the word being completed by the item: a function by its name and parentheses
     * (unless a parenthesis follows already), a macro by its text, a named value by its name.
     */
    private void insert(final Completable c) {
        final int caret = textPane.getCaretPosition();
        final int start = wordStart >= 0 && wordStart <= caret ? wordStart : findWordStart(caret);
        final Document doc = textPane.getDocument();
        String text;
        int caretOffset;
        if (c instanceof UserDefinedCompletable) {
            text = ((UserDefinedCompletable) c).getMacro();
            caretOffset = text.length();
        } else if (c.getType() == Completable.CompletableType.FUNCTION
                || c.getType() == Completable.CompletableType.PLUG_IN) {
            final boolean parenthesisFollows = caret < doc.getLength() && "(".equals(getText(caret, caret + 1));
            if (parenthesisFollows) {
                text = c.getName();
                caretOffset = text.length() + 1;
            } else {
                text = c.getName() + "()";
                final UserParam[] params = c.getParameters();
                caretOffset = params != null && params.length > 0 ? text.length() - 1 : text.length();
            }
        } else {
            text = c.getName();
            caretOffset = text.length();
        }
        hideCompletions();
        inserting = true;
        try {
            doc.remove(start, caret - start);
            doc.insertString(start, text, null);
            textPane.setCaretPosition(Math.min(start + caretOffset, doc.getLength()));
        } catch (BadLocationException ex) {
            // The document changed under the list; nothing is inserted.
        } finally {
            inserting = false;
        }
        updateParameterTip();
    }

    /**
     * Follows an edit: narrows the open list to the word before the caret, or, with autoPopup
     * on, opens the list when a letter was typed.
     * @param typedAt offset of a single typed character, -1 for other edits
     */
    private void documentChanged(final int typedAt) {
        if (inserting) {
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                textPane.repaint();
                final int caret = textPane.getCaretPosition();
                if (completionPopup != null) {
                    final int start = findWordStart(caret);
                    if (start != wordStart) {
                        hideCompletions();
                    } else {
                        final List<Completable> items = getCompletions(getText(start, caret));
                        if (items.isEmpty()) {
                            hideCompletions();
                        } else {
                            fillList(items);
                            openCompletionPopup();
                        }
                    }
                } else if (autoPopup && typedAt >= 0 && typedAt + 1 == caret
                        && Character.isJavaIdentifierStart(getText(typedAt, caret).charAt(0))
                        && findWordStart(caret) == typedAt) {
                    final List<Completable> items = getCompletions(getText(typedAt, caret));
                    if (!items.isEmpty()) {
                        wordStart = typedAt;
                        fillList(items);
                        openCompletionPopup();
                    }
                }
                updateParameterTip();
            }
        });
    }

    /**
     * Shows, below the caret, the parameters of the function whose parentheses the caret is in,
     * the one being typed in bold; hides the tip elsewhere.
     */
    private void updateParameterTip() {
        final String tip = getParameterTip(textPane.getCaretPosition());
        hideParameterTip();
        if (tip == null || completionPopup != null || !textPane.isShowing()) {
            return;
        }
        final Point p = popupLocation(textPane.getCaretPosition());
        if (p != null) {
            parameterLabel.setText(tip);
            parameterPopup = PopupFactory.getSharedInstance().getPopup(textPane, parameterLabel, p.x, p.y);
            parameterPopup.show();
        }
    }

    private void hideParameterTip() {
        if (parameterPopup != null) {
            parameterPopup.hide();
            parameterPopup = null;
        }
    }

    /**
     * @return the html parameter tip for the given caret position, or <code>null</code> if the
     * caret is not inside the parentheses of a function with parameters
     */
    String getParameterTip(final int caret) {
        final String text = getText(0, caret);
        // Find the innermost parenthesis left open before the caret, skipping quoted strings.
        final List<Integer> open = new ArrayList<Integer>();
        final List<Integer> commas = new ArrayList<Integer>();
        final List<List<Integer>> commaStack = new ArrayList<List<Integer>>();
        char quote = 0;
        List<Integer> current = commas;
        for (int i = 0; i < text.length(); i++) {
            final char ch = text.charAt(i);
            if (quote != 0) {
                if (ch == quote) {
                    quote = 0;
                }
            } else if (ch == '"' || ch == '\'') {
                quote = ch;
            } else if (ch == '(') {
                open.add(i);
                commaStack.add(current);
                current = new ArrayList<Integer>();
            } else if (ch == ')') {
                if (!open.isEmpty()) {
                    open.remove(open.size() - 1);
                    current = commaStack.remove(commaStack.size() - 1);
                }
            } else if (ch == ',') {
                current.add(i);
            }
        }
        if (open.isEmpty()) {
            return null;
        }
        final int paren = open.get(open.size() - 1);
        int end = paren;
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        final String name = getText(findWordStart(end), end);
        if (name.length() == 0) {
            return null;
        }
        Completable function = null;
        for (Iterator<Completable> it = dataProvider.getItemIterator(); it.hasNext();) {
            final Completable c = it.next();
            if (name.equals(c.getName()) && (c.getType() == Completable.CompletableType.FUNCTION
                    || c.getType() == Completable.CompletableType.PLUG_IN)) {
                function = c;
                break;
            }
        }
        if (function == null || function.getParameters() == null || function.getParameters().length == 0) {
            return null;
        }
        UserParam[] params = function.getParameters();
        if (params[0].getName().equalsIgnoreCase("target") && !isReactionContext()) {
            final UserParam[] rest = new UserParam[params.length - 1];
            System.arraycopy(params, 1, rest, 0, rest.length);
            params = rest;
            if (params.length == 0) {
                return null;
            }
        }
        int index = current.size();
        if (index >= params.length && params[params.length - 1].isMultiple()) {
            index = params.length - 1;
        }
        final StringBuffer sb = new StringBuffer("<html>");
        sb.append(CompletableDisplayHelper.escapeHtml(name)).append("(");
        for (int i = 0; i < params.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            final String p = CompletableDisplayHelper.escapeHtml(params[i].getName()
                    + (params[i].getType() != null && params[i].getType().length() > 0
                       ? ": " + params[i].getType() : "")
                    + (params[i].isMultiple() ? "..." : ""));
            final String shown = params[i].isMandatory() ? p : "[" + p + "]";
            sb.append(i == index ? "<b>" + shown + "</b>" : shown);
        }
        return sb.append(")</html>").toString();
    }

    private boolean isReactionContext() {
        return dataProvider instanceof EvaluatorCodeAssistDataProvider
            && ((EvaluatorCodeAssistDataProvider) dataProvider).getContext()
                == CodeAssistDataProvider.Context.REACTION;
    }

    /**
     * @return the start of the name (letters, digits, '_') that ends at the given offset
     */
    private int findWordStart(final int offset) {
        final String text = getText(0, offset);
        int i = text.length();
        while (i > 0 && Character.isJavaIdentifierPart(text.charAt(i - 1))) {
            i--;
        }
        return i;
    }

    private static boolean isWord(final String s) {
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isJavaIdentifierPart(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private String getText(final int start, final int end) {
        if (start < 0 || end <= start) {
            return "";
        }
        try {
            final Document doc = textPane.getDocument();
            return doc.getText(start, Math.min(end, doc.getLength()) - start);
        } catch (BadLocationException ex) {
            return "";
        }
    }
}
