/*
 * Lets the user pick a function from a filterable list and, when it takes parameters, type
 * argument values, then builds the call text for the caller. A CardLayout switches between the
 * function card and the argument card. updateFunctions fills the list. listModel then narrows it
 * by search keywords or by the selected category, depending on the searching flag. Selecting an
 * item fills the description panes and enables Ok, which either hands straight to the caller's
 * accept action or first shows one text field per parameter. The caller then reads the result
 * through getFunctionText, which reads the argument fields built for the selected function.
 */
package beldetia.marvin.util.codeassist.toolbar;

import beldetia.jep.UserParam;
import beldetia.marvin.util.codeassist.CodeAssistDataProvider;
import beldetia.marvin.util.codeassist.Completable;
import beldetia.marvin.util.codeassist.CompletableDisplayHelper;
import beldetia.marvin.util.codeassist.CompletionItemCellRenderer;
import beldetia.marvin.util.codeassist.DefaultCompletable;
import beldetia.marvin.util.codeassist.UserDefinedCompletable;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class FunctionSelectorPanel extends JPanel {
    
    private static final long serialVersionUID = 1249420531113851182L;
    
    /**
     * Painted over an empty function list; it is split on its line breaks and each piece is
     * centred on its own line.
     */
    private static final String EMPTY_FUNCTIONS = "There is no function matches\n"
        + "the filters. Select another category,\nor choose All functions.";
    
    private static final String NO_FUNCTION_SELECTED = "<html><b>No selected function</b></html>";
    
    /**
     * Keys under which the two panels are added to the CardLayout; show() switches cards by these
     * names.
     */
    private static final String FUNCTION_PANEL = "FunctionPanel";
    private static final String ARGUMENT_PANEL = "ArgumentPanel";
    
    /**
     * Fixed category entries added next to the provider's categories; the filter compares the
     * selected combo item to them with equals.
     */
    private static final String ALL_FUNCTIONS = "All functions";
    private static final String USER_DEFINED = "User-defined";
    private static final String FAVORITES = "Favorites";
    
    private JTextPane associatedTextPane = null;
    
    private JPanel functionListPanel = null;
    private JPanel argumentListPanel = null;
    private JPanel argumentComponentPanel = null;
    private JScrollPane argumentPane = null;
    private JScrollPane argumentDescScroll = null;
    
    private CardLayout layout = new CardLayout();
    
    // functions
    private JScrollPane functionScroll = null;
    private JScrollPane descScroll = null;
    
    private JList functionList = null;
    private JTextPane searchText = null;
    private JScrollPane searchScroll = null;
    private JButton searchButton = null;
    private JComboBox categoryCombo = null;
    
    private JEditorPane descText = null;
    private JEditorPane argDescText = null;
    
    private JButton okButton = null;
    private JButton cancelButton = null;
    
    private JButton okArgumentsButton = null;
    private JButton cancelArgumentsButton = null;
    
    /**
     * True only while SEARCH_ACTION refilters, telling the filter to match keywords instead of the
     * selected category.
     */
    private boolean searching = false;
    
    /**
     * Passed to getFullDescription when the selection changes; changing it does not redraw the
     * description already shown.
     */
    private boolean expertMode = false;
    
    /**
     * Caller-supplied actions: accept completes the choice, cancel closes the selector as a whole
     * rather than just a card.
     */
    private final Action ACCEPT_ACTION;
    private final Action CANCEL_ACTION;
    
    private final CodeAssistFavoritesHelper favoritesHelper;
    
    /**
     * Parallel arrays with one entry per parameter of the last function that needed arguments;
     * refreshArgComponents rebuilds them and getFunctionText reads them by parameter index.
     */
    private JLabel[] argLabel;
    private JTextField[] argField;
    
    /**
     * Instance field initializers, including the actions, list model and selection listener, run
     * before this body, so initialize() can bind them; the two caller actions must be assigned
     * before initialize() because buttons are built from them.
     */
    public FunctionSelectorPanel(CodeAssistFavoritesHelper helper, Action okAction, Action cancelAction) {
        ACCEPT_ACTION = okAction;
        CANCEL_ACTION = cancelAction;
        favoritesHelper = helper;
        initialize();
        // Nothing is selected yet, so this leaves the function Ok button disabled.
        updateActions();
    }
    
    private void initialize() {
        setLayout(layout);
        // The argument card is added first, and CardLayout shows the first card added, so the
        // function card is then shown explicitly.
        add(getArgumentListPanel(), ARGUMENT_PANEL);
        add(getFunctionListPanel(), FUNCTION_PANEL);
        layout.show(this, FUNCTION_PANEL);
    }
    
    private JPanel getFunctionListPanel() {
        if (functionListPanel == null) {
            functionListPanel = new JPanel();
            // This local FormLayout shadows the CardLayout field of the same name within the
            // method. Controls sit in columns 3 to 9, column 5 takes spare width, and row 10 (the
            // list) is the only row that grows vertically.
            FormLayout layout = new FormLayout(
                "4dlu, 4dlu, pref, 2dlu, fill:pref:grow, 2dlu, pref, 2dlu, pref, 4dlu", 
                "4dlu, pref, 4dlu, pref, 2dlu, pref, 8dlu, pref, 4dlu, fill:pref:grow, 2dlu," 
                    + " fill:pref, 4dlu, pref, 4dlu");
            // Grouping columns 7 and 9 gives them equal width, so Ok and Cancel match, and the
            // Search button lines up above Cancel.
            layout.setColumnGroups(new int[][]{{7, 9}});
            functionListPanel.setLayout(layout);
            CellConstraints cc = new CellConstraints();
            // Headings start at column 2, one gap left of the controls in column 3.
            functionListPanel.add(new JLabel("Search for a function"), cc.xywh(2, 2, 8, 1));
            functionListPanel.add(getSearchScroll(), cc.xywh(3, 4, 5, 1));
            // Top alignment keeps the button at its own height instead of stretching to the search
            // row.
            functionListPanel.add(getSearchButton(), cc.xy(9, 4, "default, top"));
            functionListPanel.add(new JLabel("Or select a category: "), cc.xy(3, 6));
            functionListPanel.add(getCategoryCombo(), cc.xywh(5, 6, 3, 1));
            functionListPanel.add(new JLabel("Select a function"), cc.xywh(2, 8, 8, 1));
            functionListPanel.add(getFunctionScroll(), cc.xywh(3, 10, 7, 1));
            functionListPanel.add(getDescScroll(), cc.xyw(3, 12, 7));
            functionListPanel.add(getOkButton(), cc.xy(7, 14));
            functionListPanel.add(getCancelButton(), cc.xy(9, 14));
        }
        return functionListPanel;
    }
    
    private JPanel getArgumentListPanel() {
        if (argumentListPanel == null) {
            argumentListPanel = new JPanel();
            // Row 2 holds the argument grid and grows; column 2 absorbs spare width, which pushes
            // the equal-width buttons in columns 3 and 5 to the right.
            FormLayout layout = new FormLayout(
                "4dlu, fill:pref:grow, pref, 2dlu, pref, 4dlu", 
                "4dlu, fill:pref:grow, 2dlu, fill:pref, 2dlu, pref, 4dlu");
            layout.setColumnGroups(new int[][]{{3, 5}});
            argumentListPanel.setLayout(layout);
            CellConstraints cc = new CellConstraints();
            argumentListPanel.add(getArgumentPane(), cc.xyw(2, 2, 4));
            argumentListPanel.add(getArgumentDescScroll(), cc.xyw(2, 4, 4));
            argumentListPanel.add(getOkAgrumentsButton(), cc.xy(3, 6));
            argumentListPanel.add(getCancelAgrumentsButton(), cc.xy(5, 6));
        }
        return argumentListPanel;
    }
    
    private JScrollPane getArgumentPane() {
        if (argumentPane == null) {
            argumentPane = new JScrollPane();
            // In BorderLayout.NORTH the argument grid keeps its preferred height at the top of the
            // viewport instead of stretching its rows to fill it.
            JPanel scrollableListPanel = new JPanel();
            scrollableListPanel.setLayout(new BorderLayout());
            scrollableListPanel.add(getArgumentComponentPanel(),  BorderLayout.NORTH);
            argumentPane.setViewportView(scrollableListPanel);
        }
        return argumentPane;
    }
    
    private JPanel getArgumentComponentPanel() {
        if (argumentComponentPanel == null) {
            argumentComponentPanel = new JPanel();
            argumentComponentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        }
        return argumentComponentPanel;
    }
    
    private JScrollPane getArgumentDescScroll() {
        if (argumentDescScroll == null) {
            argumentDescScroll = new JScrollPane();
            argumentDescScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            argumentDescScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
            // Width 0 lets the layout column decide the width; only the 100-pixel height is asked
            // for.
            argumentDescScroll.setPreferredSize(new Dimension(0, 100));
            argumentDescScroll.setViewportView(getArgDescText());
        }
        return argumentDescScroll;
    }
    
    private JScrollPane getFunctionScroll() {
        if (functionScroll == null) {
            functionScroll = new JScrollPane();
            functionScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            functionScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
            functionScroll.setViewportView(getFunctionList());
        }
        return functionScroll;
    }
    
    private JScrollPane getDescScroll() {
        if (descScroll == null) {
            descScroll = new JScrollPane();
            descScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            descScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
            descScroll.setPreferredSize(new Dimension(0, 100));
            descScroll.setViewportView(getDescText());
        }
        return descScroll;
    }
    
    private JScrollPane getSearchScroll() {
        if (searchScroll == null) {
            searchScroll = new JScrollPane();
            searchScroll.setViewportView(getSearchText());
            searchScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
            searchScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        }
        return searchScroll;
    }
    
    private JList getFunctionList() {
        if (functionList == null) {
            // listModel is already built here because field initializers run before the
            // constructor body calls initialize().
            functionList = new JList(listModel) {
                private static final long serialVersionUID = -6192223935345831587L;
                @Override
                protected void paintComponent(Graphics g) {
                    super.paintComponent(g);
                    // With no matching functions, the message is drawn centred in grey over the
                    // empty list.
                    if (functionList.getModel().getSize() == 0) {
                        Graphics2D g2 = (Graphics2D) g.create();
                        g2.setColor(Color.GRAY);
                        int w = getWidth();
                        int h = getHeight();
                        String[] lines = EMPTY_FUNCTIONS.split("\n");
                        // One line height is taken from the metrics of the whole message and used
                        // for every line.
                        float height = this.getFontMetrics(getFont()).getLineMetrics(EMPTY_FUNCTIONS, g2).
                            getHeight();
                        float gap = 5;
                        // The block of lines is centred vertically; for example 3 lines of height
                        // 15 with gap 5 in a 200-pixel list give y = (200 - 60) / 2 = 70, so
                        // baselines fall at 70, 90 and 110.
                        float y = (h - (lines.length * (height + gap))) / 2;
                        for (int i=0; i < lines.length; i++) {
                            // Width and string width are ints, so the halving is integer division
                            // before the result becomes a float.
                            float x = (w - this.getFontMetrics(getFont()).stringWidth(lines[i])) / 2;
                            g2.drawString(lines[i], x, y + i * (height + gap));
                        }
                        g2.dispose();
                    }
                }
                @Override
                public String getToolTipText(MouseEvent e) {
                    // locationToIndex returns the nearest cell even below the last row; it gives
                    // -1 only when the list is empty.
                    int index = locationToIndex(e.getPoint());
                    if (index > -1) {
                        Completable item = (Completable) getModel().getElementAt(index);
                        // Wrapping in html tags makes Swing render the description's markup in the
                        // tooltip.
                        return "<html>" + item.getDescription() + "</html>";
                    }
                    return null;
                }
            };
            functionList.setCellRenderer(new CompletionItemCellRenderer());
            functionList.addListSelectionListener(listSelectionListener);
        }
        return functionList;
    }
    
    private JTextPane getSearchText() {
        if (searchText == null) {
            searchText = new JTextPane() {
                private static final long serialVersionUID = 7477509280790937426L;
                @Override
                protected void paintComponent(Graphics g) {
                    super.paintComponent(g);
                    // While the field is empty, a grey hint is drawn centred over it.
                    if (searchText.getText().length() == 0) {
                        Graphics2D g2 = (Graphics2D) g.create();
                        g2.setColor(Color.GRAY);
                        Font font = searchText.getFont();
                        int w = searchText.getWidth();
                        int h = searchText.getHeight();
                        String text = " Type some keywords and then click Search ";
                        float height = searchText.getFontMetrics(font).getLineMetrics(text, g2).getHeight();
                        // For example, a 24-pixel field with 16-pixel line height gives y = 4 and
                        // a baseline at 4 + 16 - 4 = 16.
                        float y = (h - height) / 2;
                        g2.drawString(text, (w - searchText.getFontMetrics(font).stringWidth(text)) / 2, y + height - 4);
                        g2.dispose();
                    }
                }
            };
            // The preferred width is the hint's pixel width, so the whole hint fits; the default
            // preferred height is kept.
            searchText.setPreferredSize(
                    new Dimension(searchText.getFontMetrics(searchText.getFont()).
                        stringWidth(" Type some keywords and then click Search "), 
                                        searchText.getPreferredSize().height));
        }
        return searchText;
    }
    
    private JButton getSearchButton() {
        if (searchButton == null) {
            searchButton = new JButton(SEARCH_ACTION);
            // The button's action has no name, so the label is set here.
            searchButton.setText("Search");
        }
        return searchButton;
    }
    
    private JComboBox getCategoryCombo() {
        if (categoryCombo == null) {
            categoryCombo = new JComboBox();
            categoryCombo.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Each selection change refilters the list under the new category, with
                    // searching false.
                    listModel.filter();
                }
            });
        }
        return categoryCombo;
    }
    
    private JEditorPane getDescText() {
        if (descText == null) {
            descText = CompletableDisplayHelper.createDescriptionField();
            descText.setText("<b>" + NO_FUNCTION_SELECTED + "</b>");
        }
        return descText;
    }
    
    private JEditorPane getArgDescText() {
        if (argDescText == null) {
            argDescText = CompletableDisplayHelper.createDescriptionField();
            argDescText.setText("<b>" + NO_FUNCTION_SELECTED + "</b>");
        }
        return argDescText;
    }
    
    private JButton getOkAgrumentsButton() {
        if (okArgumentsButton == null) {
            // Ok on the argument card goes straight to the caller's accept; getFunctionText then
            // reads the typed fields.
            okArgumentsButton = new JButton(ACCEPT_ACTION);
            okArgumentsButton.setText("Ok");
            }
        return okArgumentsButton;
    }
    
    private JButton getCancelAgrumentsButton() {
        if (cancelArgumentsButton == null) {
            // Cancel on the argument card only returns to the function card; typed values stay
            // until the next refreshArgComponents.
            cancelArgumentsButton = new JButton(CANCEL_FUNCTION_ACTION);
            cancelArgumentsButton.setText("Cancel");
            }
        return cancelArgumentsButton;
    }
    
    private JButton getOkButton() {
        if (okButton == null) {
            // Enabled only while a function is selected, as set by updateActions.
            okButton = new JButton(ACCEPT_FUNCTION_ACTION);
            okButton.setText("Ok");
        }
        return okButton;
    }
    
    private JButton getCancelButton() {
        if (cancelButton == null) {
            cancelButton = new JButton(CANCEL_ACTION);
            cancelButton.setText("Cancel");
        }
        return cancelButton;
    }
    
    public void setTextPane(JTextPane textPane) {
        associatedTextPane = textPane;
    }
    
    public JTextPane getTextPane() {
        return associatedTextPane;
    }
    
    public void updateFunctions(CodeAssistDataProvider provider) {
        // Rebuilds the list and the category combo from the provider; the current filter is not
        // applied here.
        listModel.removeAllElements();
        
        // The set drops items equal to one already collected before they reach the list.
        Set<Completable> items = new HashSet<Completable>();
        List<Completable> itemList = new ArrayList<Completable>();
        Iterator<Completable> it = provider.getItemIterator();
        while (it.hasNext()) {
            Completable item = it.next();
            // Constants are left out; every other item type is listed.
            if (item.getType() != Completable.CompletableType.CONSTANT) {
                items.add(item);
            }
        }
        itemList.addAll(items);
        // Sorted by the items' natural ordering, so Completable must be comparable.
        Collections.sort(itemList);
        
        for (Completable item : itemList) {
            listModel.addElement(item);
        }
        
        List<String> categories = new ArrayList<String>();
        Iterator<String> it2 = provider.getCategoryIterator();
        while (it2.hasNext()) {
            categories.add(it2.next());
        }
        categories.add(FAVORITES);
        categories.add(USER_DEFINED);
        categories.add(ALL_FUNCTIONS);
        // The fixed entries are sorted in with the provider's names, for example a provider
        // category "Math" lands between "Favorites" and "User-defined"; names are not
        // deduplicated.
        Collections.sort(categories);
        
        ((DefaultComboBoxModel) getCategoryCombo().getModel()).removeAllElements();
        // JComboBox() builds a DefaultComboBoxModel, hence the cast. Adding the first entry to the
        // emptied model selects it, which fires the combo's action listener and refilters under
        // the alphabetically first category.
        for (int i = 0; i < categories.size(); i++) {
            ((DefaultComboBoxModel) getCategoryCombo().getModel()).addElement(categories.get(i));
        }
    }
    
    private boolean inFavorites(Completable item) {
        // Favorites are reread from the helper on every call and compared with equals, so each
        // filter pass costs list size times favorites size.
        List<? extends Completable> favorites = favoritesHelper.getFavorites();
        for (int i = 0; i < favorites.size(); i++) {
            if (favorites.get(i).equals(item)) {
                return true;
            }
        }
        return false;
    }
    
    private void updateActions() {
        // Function Ok is enabled exactly when the list has a selection.
        ACCEPT_FUNCTION_ACTION.setEnabled(getFunctionList().getSelectedIndex() != -1);
    }
    
    /**
     * Replaces the argument rows with one label and one new, empty text field per parameter;
     * earlier typed values are discarded.
     */
    private void refreshArgComponents(UserParam[] args) {
        
        // remove old
        if (argLabel != null) {
            for (int i=0; i < argLabel.length; i++) {
                getArgumentComponentPanel().remove(argLabel[i]);
            }
            argLabel = null;
        }
        if (argField != null) {
            for (int i=0; i < argField.length; i++) {
                getArgumentComponentPanel().remove(argField[i]);
            }
            argField = null;
        }
        
        // create new
        getArgumentComponentPanel().setLayout(new GridLayout(args.length, 2, 10, 5));
        
        argLabel = new JLabel[args.length];
        argField = new JTextField[args.length];
        for (int z=0; z < args.length; z++) {
            // The name is shown with only its first letter upper case, e.g. "targetMol" becomes
            // "Targetmol"; an empty name would make substring(0, 1) throw.
            String text = "<html><b>" + args[z].getName().substring(0, 1).toUpperCase() +
                args[z].getName().substring(1).toLowerCase() + "</b></html>";
            argLabel[z] = new JLabel(text);
            
            // Only a first parameter named target (in any case) gets the field with the Reaction
            // Context hint.
            if (z == 0 && args[0].getName().equalsIgnoreCase("target")) {
                argField[0] = CompletableDisplayHelper.createTipOnEmptyTextField("Only for Reaction Context");
            } else {
                argField[z] = new JTextField();
            }
            
            getArgumentComponentPanel().add(argLabel[z]);
            getArgumentComponentPanel().add(argField[z]);
        }
    }
    
    private Action CANCEL_FUNCTION_ACTION = new AbstractAction() {
        private static final long serialVersionUID = 3237982719199267837L;
        public void actionPerformed(ActionEvent e) {
            layout.show(FunctionSelectorPanel.this, FUNCTION_PANEL);
        }
    };
    
    private Action SEARCH_ACTION = new AbstractAction() {
        private static final long serialVersionUID = 1651765312675258149L;
        public void actionPerformed(ActionEvent e) {
            // The flag is raised only around this call, so keyword matching applies to this pass
            // alone; any later refilter, such as a category change or reset, uses the category
            // rules again.
            searching = true;
            listModel.filter();
            searching = false;
        }
    };
    
    private Action ACCEPT_FUNCTION_ACTION = new AbstractAction() {
        
        private static final long serialVersionUID = -2543173272799109526L;
        
        public void actionPerformed(final ActionEvent e) {
            // With nothing selected the action does nothing.
            Completable item = (Completable) getFunctionList().getSelectedValue();
            if (item != null) {
                if (item instanceof DefaultCompletable) {
                    UserParam[] args = ((DefaultCompletable) item).getParameters();
                    // A DefaultCompletable without parameters is accepted at once; one with
                    // parameters first gets the argument card, whose Ok calls the caller's accept.
                    if (args == null || args.length == 0) {
                        ACCEPT_ACTION.actionPerformed(e);
                    } else {
                        refreshArgComponents(args);
                        layout.show(FunctionSelectorPanel.this, ARGUMENT_PANEL);
                    }
                } else {
                    // For other item types the caller's accept runs later on the event thread,
                    // after the current event has finished.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            ACCEPT_ACTION.actionPerformed(e);
                        }
                    });
                }
            }
        }
    };
    
    /**
     * Decides per item whether it stays visible, based on the searching flag, the search text and
     * the selected category.
     */
    private AbstractFilterListModel listModel =
        new AbstractFilterListModel() {
        
            private static final long serialVersionUID = -6791893180981140160L;
            
            @Override
            protected boolean filter(Object o) {
                // Before any category is selected, or for items that are not Completables,
                // everything is shown.
                if (getCategoryCombo().getSelectedItem() != null && o instanceof Completable) {
                    Completable item = (Completable) o;
                    if (searching) {
                        // Keywords are split on single spaces and an item matches if any keyword
                        // is a substring of its name plus description. For example "sum mass"
                        // keeps any item mentioning mass. Empty search text yields one empty
                        // keyword, and a double space an empty token; either one matches every
                        // item.
                        String[] keywords = getSearchText().getText().toLowerCase().split(" ");
                        String itemText = (item.getName() + " " + item.getDescription()).toLowerCase();
                        for (int i=0; i < keywords.length; i++) {
                            if (itemText.contains(keywords[i])) {
                                return true;
                            }
                        }
                        return false;
                    } else {
                        // A non-favourite is not rejected here; it falls through to the category
                        // test below with the name Favorites.
                        if (getCategoryCombo().getSelectedItem().equals(FAVORITES)) {
                            if (inFavorites(item)) {
                                return true;
                            }
                        }
                        if (getCategoryCombo().getSelectedItem().equals(ALL_FUNCTIONS)) {
                            return true;
                        }
                        boolean match = false;
                        // DefaultCompletable items decide their own category match, user-defined
                        // items appear only under User-defined, and any other type is hidden.
                        if (item instanceof DefaultCompletable) {
                            match = ((DefaultCompletable) item).matchCategory((String) getCategoryCombo().getSelectedItem());
                        } else if (item instanceof UserDefinedCompletable) {
                            match = getCategoryCombo().getSelectedItem().equals(USER_DEFINED);    
                        }
                        return match;
                    }  
                } else {
                    return true;
                }
            }
        };
    
    /**
     * Returns the text to insert: a quoted argument call for a DefaultCompletable, the macro for a
     * user-defined item, otherwise an empty string.
     */
    public String getFunctionText() {
        Completable item = (Completable) getFunctionList().getSelectedValue();
        if (item != null) {
            if (item instanceof DefaultCompletable) {
                StringBuffer buffer = new StringBuffer(item.getName());
                buffer.append("(");
                boolean hasSetArg = false;
                // argField must have been built by refreshArgComponents for this item, since the
                // loop indexes the item's parameters with the field index.
                for (int z=0; z < argField.length; z++) {
                    // Every double quote the user typed is removed before the value is re-quoted.
                    String arg = argField[z].getText().replaceAll("\\\"", "").trim();
                    if (((DefaultCompletable) item).getParameters()[z].isMultiple()) {
                        // For a multiple parameter, each comma with surrounding spaces becomes a
                        // quote-comma-quote, so "x, y" ends up as "x", "y" once wrapped below.
                        arg = arg.replaceAll("[ ]*,[ ]*", "\", \"");
                    }
                    // Blank fields are skipped, so later arguments shift left; fields "a.mol", ""
                    // and "b" give name("a.mol", "b").
                    if (arg.length() > 0) {
                        if (hasSetArg) {
                            buffer.append(", ");
                        }
                        buffer.append("\"" + arg + "\"");
                        hasSetArg = true;
                    }
                }
                buffer.append(")");
                return buffer.toString();
            } else if (item instanceof UserDefinedCompletable) {
                return ((UserDefinedCompletable) item).getMacro();
            }
        }
        return "";
    }
    
    /**
     * Returns to the function card, clears the search and refilters under the selected category.
     */
    public void reset() {
        layout.show(this, FUNCTION_PANEL);
        getSearchText().setText("");
        listModel.filter();
    }
    
    /**
     * Selects an item programmatically and then accepts it as if Ok were pressed. The item must be
     * in the list after refiltering to be selected, and the deferred accept acts on whatever is
     * selected when it runs.
     */
    public void set(Completable item) {
        getSearchText().setText("");
        listModel.filter();
        getFunctionList().setSelectedValue(item, true);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // The event's source is the Runnable, not a component.
                ACCEPT_FUNCTION_ACTION.actionPerformed(new ActionEvent(this, 0, "fake"));
            }
        });
    }
    
    public boolean isExpertMode() {
        return expertMode;
    }
    
    public void setExpertMode(boolean expertMode) {
        this.expertMode = expertMode;
    }
    
    /**
     * Keeps the description panes and the Ok button in step with the list selection.
     */
    private ListSelectionListener listSelectionListener = new ListSelectionListener() {
        public void valueChanged(ListSelectionEvent e) {
            // Intermediate selection events while the user drags are ignored; only the settled
            // selection updates the panes.
            if (!e.getValueIsAdjusting()) {
                Completable item = (Completable) getFunctionList().getSelectedValue();
                if (item != null) {
                    getDescText().setText("<b>" + item.getName() + "</b><br>" + 
                            CompletableDisplayHelper.getFullDescription(item, expertMode));
                    String pdesc = "";
                    if (item instanceof DefaultCompletable) {
                        pdesc = "<b>Parameters:</b><br>" + ((DefaultCompletable) item).getParameterDescription() + "<br><br>";
                    }
                    // The argument card's pane gets the parameter description (DefaultCompletable
                    // only) followed by the example.
                    getArgDescText().setText(pdesc + item.getExample());
                } else {
                    // On deselection only the function description is reset; the argument pane
                    // keeps its last text.
                    getDescText().setText("<b>" + NO_FUNCTION_SELECTED + "</b>");
                }
                // Scrolling to the top is deferred until after the new text has been laid out, so
                // both panes show the start of their content.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        getDescText().scrollRectToVisible(
                            new Rectangle(0, 0));
                        getArgDescText().scrollRectToVisible(
                            new Rectangle(0, 0));
                    }
                });
                updateActions();
            }
        }
    };
    
}
