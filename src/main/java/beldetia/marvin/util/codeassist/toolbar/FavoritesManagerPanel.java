/*
 * A Swing panel in which the user moves completables between an available list on the left,
 * narrowed by a category combo, and a favourites list on the right, with the full description of
 * the selected item shown below. The available list uses an AbstractFilterListModel whose filter
 * hides items outside the chosen category and items already in favourites. The favourites list
 * uses a DefaultListModel. The Add and Remove actions update the helper and the favourites model,
 * then refilter so an item appears in exactly one of the two lists. Callers should run
 * updateFunctions before updateFavorites, because favourites are looked up in the loaded function
 * list. The Ok and Cancel actions come from the caller; the panel itself never writes the helper's
 * file.
 */
package beldetia.marvin.util.codeassist.toolbar;

import beldetia.marvin.util.codeassist.CodeAssistDataProvider;
import beldetia.marvin.util.codeassist.Completable;
import beldetia.marvin.util.codeassist.CompletableDisplayHelper;
import beldetia.marvin.util.codeassist.CompletionItemCellRenderer;
import beldetia.marvin.util.codeassist.DefaultCompletable;
import beldetia.marvin.util.codeassist.UserDefinedCompletable;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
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
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class FavoritesManagerPanel extends JPanel {

    private static final long serialVersionUID = -6944466646372603931L;

    /**
     * Empty-list hints; each is split on newlines and drawn centred line by line by its list's
     * paintComponent.
     */
    private static final String EMPTY_FAVORITES = "You have no favorites selected.\nYou can select functions from\n"
            + "the list on the left to your\nfavorites for recent usage.";

    private static final String EMPTY_AVAILABLES = "There is no function matches\nthe filters. Select another category,\n"
            + "or choose All functions.";

    private static final String ALL_FUNCTIONS = "All functions";

    private static final String USER_DEFINED = "User-defined";

    /**
     * A single renderer instance, shared by both lists.
     */
    private static final ListCellRenderer listCellRenderer = new CompletionItemCellRenderer();

    private JScrollPane availableScroll = null;

    private JScrollPane favoritesScroll = null;

    private JScrollPane infoScroll = null;

    private JEditorPane infoText = null;

    private JList availableList = null;

    private JList favoritesList = null;

    private JButton addButton = null;

    private JButton removeButton = null;

    private JComboBox categoryCombo = null;

    private JButton acceptButton = null;

    private JButton cancelButton = null;

    /**
     * Caller-supplied actions, used only for the Ok and Cancel buttons.
     */
    private final Action ACCEPT_ACTION;

    private final Action CANCEL_ACTION;

    private final CodeAssistFavoritesHelper helper;

    /**
     * Passed to getFullDescription each time refreshHelp runs.
     */
    private boolean expertMode = false;

    /**
     * Model for the available list; its filter depends on the combo selection and on the
     * favourites model, so both must exist before filtering.
     */
    private AbstractFilterListModel listModel = new AbstractFilterListModel() {

        private static final long serialVersionUID = -6791893180981140160L;

        // Accepts everything while the combo has no selection. "All functions" shows every item
        // not in favourites. Otherwise a DefaultCompletable must match the category, a
        // UserDefinedCompletable only shows under "User-defined", and any other completable is
        // hidden.
        protected boolean filter(Object ob) {
            if (getCategoryCombo().getSelectedItem() == null
                    || !(ob instanceof Completable)) {
                return true;
            }
            Completable cp = (Completable) ob;
            if (getCategoryCombo().getSelectedItem().equals(ALL_FUNCTIONS)) {
                return !inFavorites(cp);
            }
            boolean result = false;
            if (cp instanceof DefaultCompletable) {
                result = ((DefaultCompletable) cp)
                        .matchCategory((String) getCategoryCombo()
                                .getSelectedItem());
            } else if (cp instanceof UserDefinedCompletable) {
                result = getCategoryCombo().getSelectedItem().equals(
                        USER_DEFINED);
            }
            return result && !inFavorites(cp);
        }
    };

    /**
     * Moves the available list's selected item into favourites, both in the helper and in the
     * visible favourites model.
     */
    private Action ADD_ACTION = new AbstractAction() {

        private static final long serialVersionUID = -2570064417950887690L;

        public void actionPerformed(ActionEvent e) {
            helper.addToFavorites((Completable) getAvailableList()
                    .getSelectedValue());
            ((DefaultListModel) getFavoritesList().getModel())
                    .addElement(getAvailableList().getSelectedValue());
            // Refiltering hides the item just added, since inFavorites now returns true for it.
            listModel.filter();
            getAvailableList().repaint();
        }
    };

    private Action REMOVE_ACTION = new AbstractAction() {

        private static final long serialVersionUID = 4309802813433705870L;

        public void actionPerformed(ActionEvent e) {
            // After the refilter the removed item shows again in the available list if it fits the
            // current category.
            Object value = getFavoritesList().getSelectedValue();
            helper.removeFromFavorites((Completable) value);
            ((DefaultListModel) getFavoritesList().getModel())
                    .removeElement(value);
            listModel.filter();
            getAvailableList().repaint();
        }
    };

    /**
     * Shared by both lists. Selecting in one list clears the other, so the info pane always
     * describes one item. Clearing a non-empty selection fires this listener again with a null
     * value, which blanks the pane just before refreshHelp fills it again.
     */
    private ListSelectionListener listSelectionListener = new ListSelectionListener() {

        public void valueChanged(ListSelectionEvent e) {
            // Adjusting events are skipped so the pane and buttons update once per finished
            // selection.
            if (!e.getValueIsAdjusting()) {
                Object value = ((JList) e.getSource()).getSelectedValue();
                if (value != null) {
                    if (e.getSource() == getFavoritesList()) {
                        getAvailableList().clearSelection();
                    } else {
                        getFavoritesList().clearSelection();
                    }
                    refreshHelp((Completable) value);
                } else {
                    getInfoText().setText("");
                }
                // Each action is enabled only while its own list has a selection.
                ADD_ACTION.setEnabled(getAvailableList().getSelectedIndex() != -1);
                REMOVE_ACTION.setEnabled(getFavoritesList()
                        .getSelectedIndex() != -1);
            }
        }
    };

    /**
     * The helper must already be loaded; initialize builds every component through the lazy
     * getters.
     */
    public FavoritesManagerPanel(CodeAssistFavoritesHelper helper,
            final Action acceptAction, final Action cancelAction) {
        this.helper = helper;
        ACCEPT_ACTION = acceptAction;
        CANCEL_ACTION = cancelAction;
        initialize();
    }

    private void initialize() {
        // 13 columns: 2 to 5 hold the available side, 7 holds Add and Remove, 9 to 12 hold
        // favourites. 14 rows: 11 is the info pane and 13 the Ok and Cancel row.
        FormLayout layout = new FormLayout("4dlu, "
                + "pref, 2dlu, pref, fill:pref:grow, "
                + "4dlu, " + "fill:pref, " + "4dlu, "
                + "fill:pref:grow, pref, 2dlu, pref, " + "4dlu",
                "4dlu, pref, 2dlu, pref, 2dlu, pref, "
                        + "fill:pref:grow, 2dlu, pref, 2dlu, " + "fill:pref:grow, 4dlu, pref, 4dlu");
        // Columns 2, 4, 10 and 12 get equal widths, and the list row 7 and info row 11 get equal
        // heights, so both grow by the same amount.
        layout.setColumnGroups(new int[][] { { 2, 4, 10, 12 } });
        layout.setRowGroups(new int[][] { { 7, 11 } });

        CellConstraints cc = new CellConstraints();

        setLayout(layout);

        add(new JLabel("Available functions"), cc.xywh(2, 2, 4, 1));
        add(new JLabel("Favorites"), cc.xywh(9, 2, 4, 1));

        add(new JLabel("Category: "), cc.xy(2, 4));
        add(getCategoryCombo(), cc.xywh(4, 4, 2, 1));
        // The available list spans rows 5 to 8 below the combo, while favourites spans rows 4 to 9
        // and starts beside the combo.
        add(getAvailableScroll(), cc.xywh(2, 5, 4, 4));
        add(getFavoritesScroll(), cc.xywh(9, 4, 4, 6));
        add(getAddButton(), cc.xy(7, 4));
        add(getRemoveButton(), cc.xy(7, 6));
        add(getInfoScroll(), cc.xyw(2, 11, 11));
        add(getAcceptButton(), cc.xy(10, 13));
        add(getCancelButton(), cc.xy(12, 13));
        setMaximumSize(new Dimension(800, 600));
    }

    /**
     * Each getter creates its component on first call and then returns the cached one.
     */
    private JScrollPane getAvailableScroll() {
        if (availableScroll == null) {
            availableScroll = new JScrollPane();
            availableScroll.setVerticalScrollBarPolicy(
                    JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            availableScroll.setHorizontalScrollBarPolicy(
                    JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            availableScroll.setViewportView(getAvailableList());
        }
        return availableScroll;
    }

    private JScrollPane getFavoritesScroll() {
        if (favoritesScroll == null) {
            favoritesScroll = new JScrollPane();
            favoritesScroll.setVerticalScrollBarPolicy(
                    JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            favoritesScroll.setHorizontalScrollBarPolicy(
                    JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            favoritesScroll.setViewportView(getFavoritesList());
        }
        return favoritesScroll;
    }

    private JList getAvailableList() {
        if (availableList == null) {
            availableList = new JList(listModel) {

                private static final long serialVersionUID = 2096892340979093228L;

                protected void paintComponent(Graphics g) {
                    super.paintComponent(g);
                    // Draws the hint only when the list is empty. The first line's baseline is y =
                    // (height − lines × linepadding) / 2; for example height 200, 3 lines and
                    // padding 20 give baselines at 70, 90 and 110, and each line is centred on its
                    // own width.
                    if (availableList.getModel().getSize() == 0) {
                        // A copied Graphics is used so the grey colour does not carry over to the
                        // caller's Graphics; it is disposed afterwards.
                        Graphics2D g2d = (Graphics2D) g.create();
                        g2d.setColor(Color.GRAY);
                        String[] descrs = EMPTY_AVAILABLES.split("\n");
                        float linepadding = 5f + getFontMetrics(getFont())
                                .getLineMetrics(EMPTY_AVAILABLES, g2d)
                                .getHeight();
                        float y = (getHeight() - descrs.length * linepadding) / 2;
                        float x;
                        for (int i = 0; i < descrs.length; i++) {
                            x = (getWidth() - getFontMetrics(getFont())
                                    .stringWidth(descrs[i])) / 2;
                            g2d.drawString(descrs[i], x, y + i * linepadding);
                        }
                        g2d.dispose();
                    }
                }

                public String getToolTipText(MouseEvent e) {
                    // locationToIndex returns the nearest row and returns −1 only when the list is
                    // empty; the description is wrapped in html tags so the tooltip is drawn as
                    // HTML.
                    int idx = locationToIndex(e.getPoint());
                    if (idx > -1) {
                        return "<html>"
                                + ((Completable) getModel().getElementAt(idx))
                                        .getDescription()
                                + "</html>";
                    } else {
                        return null;
                    }
                }
            };
            availableList.setCellRenderer(listCellRenderer);
            availableList.addListSelectionListener(listSelectionListener);
            // The prototype fixes the cell size, so the list does not measure every element.
            availableList
                    .setPrototypeCellValue(new DefaultCompletable("prototype",
                            Completable.CompletableType.FUNCTION, null, "prototype"));
        }
        return availableList;
    }

    private JList getFavoritesList() {
        if (favoritesList == null) {
            favoritesList = new JList(new DefaultListModel()) {

                private static final long serialVersionUID = 2096892340979093228L;

                protected void paintComponent(Graphics g) {
                    super.paintComponent(g);
                    if (favoritesList.getModel().getSize() == 0) {
                        Graphics2D g2d = (Graphics2D) g.create();
                        g2d.setColor(Color.GRAY);
                        String[] descrs = EMPTY_FAVORITES.split("\n");
                        float linepadding = 5f + getFontMetrics(getFont())
                                .getLineMetrics(EMPTY_FAVORITES, g2d)
                                .getHeight();
                        float y = (getHeight() - descrs.length * linepadding) / 2;
                        float x;
                        for (int i = 0; i < descrs.length; i++) {
                            x = (getWidth() - getFontMetrics(getFont())
                                    .stringWidth(descrs[i])) / 2;
                            g2d.drawString(descrs[i], x, y + i * linepadding);
                        }
                        g2d.dispose();
                    }
                }

                public String getToolTipText(MouseEvent e) {
                    int idx = locationToIndex(e.getPoint());
                    if (idx > -1) {
                        return "<html>"
                                + ((Completable) getModel().getElementAt(idx))
                                        .getDescription()
                                + "</html>";
                    } else {
                        return null;
                    }
                }
            };
            favoritesList.setCellRenderer(listCellRenderer);
            favoritesList.addListSelectionListener(listSelectionListener);
        }
        return favoritesList;
    }

    /**
     * @return the addButton
     */
    private JButton getAddButton() {
        if (addButton == null) {
            addButton = new JButton(ADD_ACTION);
            // Setting the text after construction replaces any name taken from the action.
            addButton.setText("Add >");
        }
        return addButton;
    }

    /**
     * @return the removeButton
     */
    private JButton getRemoveButton() {
        if (removeButton == null) {
            removeButton = new JButton(REMOVE_ACTION);
            removeButton.setText("< Remove");
        }
        return removeButton;
    }

    private JComboBox getCategoryCombo() {
        if (categoryCombo == null) {
            categoryCombo = new JComboBox();
            // Each selection change refilters the available list, including changes the combo
            // model makes while updateFunctions refills it.
            categoryCombo.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    listModel.filter();
                }
            });
        }
        return categoryCombo;
    }

    private JButton getAcceptButton() {
        if (acceptButton == null) {
            acceptButton = new JButton(ACCEPT_ACTION);
            acceptButton.setText("Ok");
        }
        return acceptButton;
    }

    private JButton getCancelButton() {
        if (cancelButton == null) {
            cancelButton = new JButton(CANCEL_ACTION);
            cancelButton.setText("Cancel");
        }
        return cancelButton;
    }

    /**
     * Loads the available functions and categories from the provider. Items are de-duplicated
     * through a HashSet, constants are dropped, and the rest are sorted by their natural order and
     * added. Categories get "User-defined" and "All functions" added and are sorted
     * alphabetically.
     */
    public void updateFunctions(final CodeAssistDataProvider provider) {
        Set<Completable> set = new HashSet<Completable>();
        List<Completable> list = new ArrayList<Completable>();
        // Clears first so repeated calls replace the list instead of adding to it.
        listModel.clear();
        Iterator it = provider.getItemIterator();
        while (it.hasNext()) {
            Completable c = (Completable) it.next();
            if (c.getType() != Completable.CompletableType.CONSTANT) {
                set.add(c);
            }
        }
        list.addAll(set);
        Collections.sort(list);
        for (Completable c : list) {
            listModel.addElement(c);
        }
        // addElement tested each item against the combo selection of that moment, so the visible
        // list is rebuilt against the current state.
        listModel.filter();

        List<String> csets = new ArrayList<String>();
        it = provider.getCategoryIterator();
        while (it.hasNext()) {
            csets.add((String) it.next());
        }
        csets.add(USER_DEFINED);
        csets.add(ALL_FUNCTIONS);
        Collections.sort(csets);
        ((DefaultComboBoxModel) getCategoryCombo().getModel())
                .removeAllElements();
        for (int i = 0; i < csets.size(); i++) {
            ((DefaultComboBoxModel) getCategoryCombo().getModel())
                    .addElement(csets.get(i));
        }
    }

    /**
     * Linear scan using equals; filter calls it for every item, so filtering costs about items ×
     * favourites comparisons.
     */
    private boolean inFavorites(Completable c) {
        for (int i = 0; i < getFavoritesList().getModel().getSize(); i++) {
            if (getFavoritesList().getModel().getElementAt(i).equals(c)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the favourites list from the helper. Duplicates are removed, so the order follows
     * HashSet iteration rather than the helper's order. Only favourites found in the loaded
     * function list are shown, and the available list's own instance is used so both lists hold
     * the same objects. Favourites not found stay in the helper but are not shown.
     */
    public void updateFavorites() {
        ((DefaultListModel) getFavoritesList().getModel()).clear();

        Set<Completable> set = new HashSet<Completable>();
        List<Completable> list = new ArrayList<Completable>();

        for (Object o : helper.getFavorites()) {
            set.add((Completable) o);
        }
        list.addAll(set);

        int idx;
        for (Completable c : list) {
            idx = listModel.getUnfilteredIndexOf(c);
            if (idx != -1) {
                ((DefaultListModel) getFavoritesList().getModel())
                        .addElement(listModel.getUnfilteredElementAt(idx));
            }
        }
        // Refiltering removes the shown favourites from the available list.
        listModel.filter();
    }

    private JScrollPane getInfoScroll() {
        if (infoScroll == null) {
            infoScroll = new JScrollPane();
            infoScroll.setViewportView(getInfoText());
        }
        return infoScroll;
    }

    private JEditorPane getInfoText() {
        if (infoText == null) {
            infoText = CompletableDisplayHelper.createDescriptionField();
        }
        return infoText;
    }

    /**
     * Scrolling back to the top is deferred with invokeLater, so it runs after the text just set
     * has been processed.
     */
    private void refreshHelp(final Completable c) {
        getInfoText().setText(
                CompletableDisplayHelper.getFullDescription(c, expertMode));
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                getInfoText().scrollRectToVisible(new Rectangle(0, 0));
            }
        });
    }

    /**
     * @return the expertMode
     */
    public boolean isExpertMode() {
        return expertMode;
    }

    /**
     * @param expertMode the expertMode to set
     */
    public void setExpertMode(boolean expertMode) {
        // Takes effect at the next selection; the text already shown is not refreshed.
        this.expertMode = expertMode;
    }
}
