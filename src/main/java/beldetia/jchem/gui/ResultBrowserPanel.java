package beldetia.jchem.gui;

import beldetia.jchem.db.UpdateHandler;
import beldetia.marvin.beans.MViewPane;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;
import beldetia.util.IntVector;
import beldetia.util.MolHandler;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;

/**
 * A panel for browsing the result(s) of a structure search. The hit
 * structures are fetched one by one from a database table given by its name
 * and displayed page by page in a {@link beldetia.marvin.beans.MViewPane}.
 * The layout, i.e. the number of molecules displayed in the <i>rows</i> and
 * <i>columns</i>, can be controlled by the user via a dialog box which is shown
 * by a button named &quot;Layout&quot;. The size of the hit list to show can be
 * dynamically changed (e.g. in a different thread) by invoking {@link #setHits}()
 * at any time.
 */

public class ResultBrowserPanel extends JPanel {
    private ConnectionHandler conh;
    private Connection con;

        /**
         * The helper class to update the GUI based on the globally set
         * flags by the pressed buttons etc.
         */
        class UpdateThread extends Thread {
            /**
             * cleared by close() to stop the thread
             */
            private volatile boolean canRun = true;

            /**
             * size of hits the last time it was seen
             */
            public volatile int lastSize = 0;

            UpdateThread() {
                super("updater");
            }
            
            public void run() {
                int sizeNow;
                while (canRun) {
                    // A layout requested by setLayout is applied here on the updater thread by
                    // rebuilding the whole GUI; cellCount is taken from the new pane, and a full
                    // fetch follows because the new pane starts empty.
                    if (newLayout != null) {
                        try {
                            init();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        cellCount = mpan.getCellCount();
                        newLayout = null;
                        fetch = true;
                    }

                    // hits must be set before this thread starts; setHits assigns the list before
                    // creating the thread, so the loop never sees a null list.
                    sizeNow = hits.size();
                    if (sizeNow == 0) {
                        mpan.setVisible(false);
                    } else {
                        mpan.setVisible(true);
                    }
                    // Incremental refresh: only when the list size changed by itself (not replaced
                    // via setHits) and the current page reaches past the old end, e.g. page 3 with
                    // 4 cells covers indexes 8..11, so a list grown from 9 to 12 must reload cells
                    // from index 8 on; earlier cells keep their molecules.
                    if (sizeNow != lastSize && newHits == false && page * cellCount >= lastSize) {
                        try {
                            // Starts one before the old size so the last previously shown cell is
                            // reloaded as well; with lastSize set to -1 by setHits this reloads
                            // every cell of the page.
                            fetchStructures(lastSize - 1);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    // Must be recorded after the incremental fetch so that the next loop compares
                    // against the size just displayed.
                    lastSize = sizeNow;
                    if (newHits) {
                        newHits = false;
                        fetch = true;
                    }
                    if (fetch) {
                        try {
                            fetchStructures();
                            fetch = false;
                            mpan.setSelectedIndex(-1);
                            mpan.repaint();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (statusChanged) {
                        if (hits != null) {
                            // Rounds up so a partly filled last page counts, e.g. 9 hits with 4
                            // cells gives 3 pages; an empty list gives 0 pages, which disables the
                            // next and last buttons.
                            maxPage = (int) Math.ceil((double) hits.size() / cellCount);
                            pageLabel.setText("Page: " + page + "/" + maxPage);
                            strucCountLabel.setText(hits.size() + " structures");
                        }
                        if (statusText != null) {
                            // Works on a copy of the volatile reference so the label gets the text
                            // read at this moment even if setStatus replaces it meanwhile.
                            String text = new String(statusText);
                            statusLabel.setText(text);
                        }
                        updateButtons();

                        statusChanged = false;
                    }
                    try {
                        // Polls the flags ten times a second; the volatile flags are the only
                        // channel from button handlers and setHits to this loop.
                        sleep(100L);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }

    private String tableName = null;
    private beldetia.util.IntVector hits = null;

    private MViewPane mpan = null;
    private int page = 1;
    private int cellCount = 1;
    private JLabel pageLabel = null;
    private JLabel strucCountLabel = null;
    private JLabel statusLabel = null;

    private LinkedButtons nextPageButtons = new LinkedButtons();
    private LinkedButtons prevPageButtons = new LinkedButtons();
    private LinkedButtons firstPageButtons = new LinkedButtons();
    private LinkedButtons lastPageButtons = new LinkedButtons();
    private LinkedButtons goToButtons = new LinkedButtons();
    private LinkedButtons layoutButtons = new LinkedButtons();

    private int maxPage = 1;
    private boolean statusPanelEnabled = true;
    private boolean buttonPanelEnabled = true;
    private boolean deleteButtonEnabled = false;

    private JPanel buttonPanel = null;

    private boolean dynamicHitList = false;
    private UpdateThread updateThread = null;


    private int rows = 2;
    private int columns = 2;

    volatile boolean statusChanged = false;
    volatile boolean fetch = false;
    volatile boolean newHits = false;

    volatile String statusText = null;
    volatile String newLayout = null;


    /**
     * Creates a new panel using the given connection to the database.
     *
     * @param conh Manages the connection to the database.
     */
    public ResultBrowserPanel(ConnectionHandler conh) throws SQLException {
        this(conh, false);
    }

        /**
         * Creates a new panel using the given connection to the database.
         *
         * @param conh           Manages the connection to the database.
         * @param dynamicHitList whether the hit list set by {@link #setHits}() may
         *                       change while it is shown
         */
        public ResultBrowserPanel(ConnectionHandler conh, boolean dynamicHitList) throws SQLException {
            // Works on its own copy of the handler so that close() ends only this panel's
            // connection.
            this.conh = new ConnectionHandler(conh);
            try {
                this.conh.connect();
            } catch (Exception e) {
                e.printStackTrace();
                // Any connection failure is reported to the caller as an SQLException carrying
                // only the message.
                throw new SQLException(e.getMessage());
            }
            this.dynamicHitList = dynamicHitList;

            con = this.conh.getConnection();

            try {
                init();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    /**
     * Sets the table name of the database table the hits are belonging to.
     *
     * @param tableName The name of the table containing the hits.
     */
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * Sets the hit list for a progressive search.
     *
     * @param hits the IDs of the hit records
     */
        public void setHits(beldetia.util.IntVector hits) {
            this.hits = hits;
            // A new hit list always starts on the first page.
            page = 1;
            if (dynamicHitList) {
                // only run this thread in progressive search mode
                if (updateThread == null) {
                    updateThread = new UpdateThread();
                    updateThread.setPriority(Thread.MIN_PRIORITY);
                    updateThread.start();
                } else {
                    // Reuses the running thread; -1 differs from any real size, so the next loop
                    // treats the new list as changed.
                    updateThread.lastSize = -1;
                }
            }
            updateStatus(null);
            // Set last so that the thread sees the new list and page 1 together when it starts a
            // full fetch.
            newHits = true;
        }

    /**
     * Sets whether the status panel of the window is visible or not.
     * The status panel is a panel above the molecule cells which contains
     * information about the number of hits,
     * the current page, and the total page number. Default: true.
     *
     * @param value <code>true</code> shows the status panel.
     */
    public void setStatusPanelEnabled(boolean value) {
        statusPanelEnabled = value;
    }

    /**
     * Sets whether the button panel of the window is visible or not.
     * The button panel is a panel on the left side of the window
     * which contains the button for switching between pages, the "Go to..." button,
     * and the "Layout" buttons. Default: true.
     *
     * @param value <code>true</code> enables the button panel.
     */
    public void setButtonPanelEnabled(boolean value) {
        buttonPanelEnabled = value;
    }

    /**
     * Controls whether the delete button is visible or not.
     * Default: false.
     */
    public void setDeleteButtonEnabled(boolean value) {
        deleteButtonEnabled = value;
    }

    /**
     * Adds a button to the "next page" buttons. This button becomes disabled
     * when the last page is seen and becomes enabled when the current page
     * is not the last one.
     *
     * @param button The button to be added to the set.
     */
    public void addNextPageButton(JButton button) {
        nextPageButtons.add(button);
    }

    /**
     * Adds a button to the "previous page" buttons. This button becomes disabled
     * when the first page is seen and becomes enabled when the current page is not
     * the first one.
     *
     * @param button The button to be added to the set.
     */
    public void addPrevPageButton(JButton button) {
        prevPageButtons.add(button);
    }

    /**
     * Adds a button to the "first page" buttons. This button becomes disabled
     * when the first page is seen and becomes enabled when the current page is not
     * the first one.
     *
     * @param button The button to be added to the set.
     */
    public void addFirstPageButton(JButton button) {
        firstPageButtons.add(button);
    }

    /**
     * Adds a button to the "last page" buttons. This button becomes disabled
     * when the last page is seen and becomes enabled when the current page is not
     * the last one.
     *
     * @param button The button to be added to the set.
     */
    public void addLastPageButton(JButton button) {
        lastPageButtons.add(button);
    }

    /**
     * Adds a button to the "go to" buttons. This button is enabled only when
     * there are more than one page in the panel (when the total number of pages
     * is higher than 1).
     *
     * @param button The button to be added to the set.
     */
    public void addGoToButton(JButton button) {
        goToButtons.add(button);
    }

    /**
     * Adds a button to the set of "layout" buttons.
     *
     * @param button The button to be added to the set.
     */
    public void addLayoutButton(JButton button) {
        layoutButtons.add(button);
    }

    /**
     * Enabled states follow page and maxPage; maxPage is refreshed only when the status is
     * updated.
     */
    private void updateButtons() {
        // The "next" and "last" buttons are disabled on the last page
        if (page >= maxPage) {
            nextPageButtons.setEnabled(false);
            lastPageButtons.setEnabled(false);
        } else {
            nextPageButtons.setEnabled(true);
            lastPageButtons.setEnabled(true);
        }
        // The "first" and "previous" buttons are
        // disabled on the first page
        if (page > 1) {
            prevPageButtons.setEnabled(true);
            firstPageButtons.setEnabled(true);
        } else {
            prevPageButtons.setEnabled(false);
            firstPageButtons.setEnabled(false);
        }
        // Go to is useful only with more than one page.
        if (hits == null || maxPage <= 1) {
            goToButtons.setEnabled(false);
        } else {
            goToButtons.setEnabled(true);
        }
    }

    /**
     * Returns the panel containing all buttons.
     */
    public JPanel getButtonPanel() {
        if (buttonPanel == null) {
            buttonPanel = new JPanel();
            buttonPanel.setLayout(new GridBagLayout());
            GridBagConstraints gc = new GridBagConstraints();
            gc.fill = GridBagConstraints.BOTH;
            gc.gridx = 0;
            gc.gridy = 0;

            buttonPanel.add(getButtonFirstPage(), gc);
            gc.gridy++;
            buttonPanel.add(getButtonPrevPage(), gc);
            gc.gridy++;
            buttonPanel.add(getButtonGoTo(), gc);
            gc.gridy++;
            buttonPanel.add(getButtonNextPage(), gc);
            gc.gridy++;
            buttonPanel.add(getButtonLastPage(), gc);
            gc.gridy++;
            buttonPanel.add(getButtonLayout(), gc);
            gc.gridy++;
            if (deleteButtonEnabled) {
                buttonPanel.add(getButtonDelete(), gc);
            }
            // A filler row far below the buttons takes all extra height so that the buttons stay
            // at the top.
            gc.gridy = 99;
            gc.weighty = 1.0;
            buttonPanel.add(Box.createVerticalBox(), gc);

            buttonPanel.setBorder(new javax.swing.border.BevelBorder(javax.swing.border.BevelBorder.RAISED));
        }

        return buttonPanel;
    }

    /**
     * Initalizes the GUI. If the descendants of this class add new
     * components to the GUI, this method has to be overridden.
     */
    public void init() throws Exception {
        // Rebuilds all components, so any earlier pane, status panel and their contents are
        // discarded.
        removeAll();
        setLayout(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        gc.fill = GridBagConstraints.BOTH;
        gc.anchor = GridBagConstraints.NORTH;
        gc.weightx = 0.0;
        gc.weighty = 1.0;
        gc.gridx = 0;
        gc.gridy = 0;

        // The button panel is cached, so its buttons and listeners are created only on the first
        // call.
        buttonPanel = getButtonPanel();
        setMarvin();

        gc.gridheight = 2;
        if (buttonPanelEnabled) {
            add(buttonPanel, gc);
        }
        gc.gridheight = 1;
        gc.gridx = 1;
        gc.weightx = 1.0;
        gc.weighty = 0.01;
        gc.fill = GridBagConstraints.HORIZONTAL;
        if (statusPanelEnabled) {
            add(getStatusPanel(), gc);
        }
        gc.gridy = 1;
        gc.weighty = 1.0;
        gc.fill = GridBagConstraints.BOTH;
        add(mpan, gc);
        // Kept hidden until the updater thread sees a non-empty hit list.
        mpan.setVisible(false);

        updateButtons();
    }

    /**
     * Closes the panel, i.e. closes the connection to the database.
     */
    public void close() {
        if (updateThread != null) {
            // The thread stops at its next check of the flag, within about 100 ms; the connection
            // is closed right after and may still be in use by a running fetch.
            updateThread.canRun = false; // stops thread smoothly
        }
        if (con != null) {
            try {
                con.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the parameters for the MViewPane: one molecule cell spanning two rows with two labels
     * below it, on a rows by columns grid.
     */
    private String getMarvinLayout(int rows, int columns) {
        String layout = "rows=" + rows + "\n" +
                "cols=" + columns + "\n" +
                "border=1\n" +
                "layout0=" +
                ":2:2:" +
                "M:1:0:1:2:c:b:1:1:" +
                "L:0:0:1:1:w:n:0:1:" +
                "L:0:1:1:1:e:n:0:1\n" +
                "param0=:M:100:100:L:10b:L:10b\n";

        return layout;
    }

    private void updateStatus(String text) {
        statusChanged = true;
        if (text != null) {
            statusText = text;
        }
    }

    /**
     * Retrieves and displays all structures for the currently selected page.
     */
    private synchronized void fetchStructures() throws Exception {
        // -1 is below every index, so every cell of the page is reloaded.
        fetchStructures(-1);
    }

    /**
     * Retrieves and displays all structures for the currently selected page.
     * Only the cells whose hit index is greater or equal to
     * <code>minIndex</code> are reloaded.
     *
     * @param minIndex minimum index to take modifications into account
     */
    private synchronized void fetchStructures(int minIndex) throws Exception {
        // Marks the status as changed so the page label and hit count are refreshed after this
        // fetch.
        updateStatus(null);
        updateButtons();
        Statement stmt = con.createStatement();
        // the molecule order (from first molecule)
        // start from 0 first row, first column
        int start = (page - 1) * cellCount;

        for (int i = 0; i < cellCount; i++) {
            int index = start + i;
            if (index >= minIndex) {
                // Cells past the end of the hit list on the last page are blanked rather than left
                // with molecules from a previous page.
                if (hits.size() <= index) {
                    // the page does not contain molecules
                    // the cell must be empty
                    mpan.setM(i, "");
                    // Each cell owns two labels in the layout, so the label of cell i is at 2*i;
                    // only the first (left) one is written.
                    mpan.setL(2 * i, "");
                } else {
                    int id = hits.elementAt(index);
                    Molecule mol = null;
                    ResultSet rs = null;
                    // The table name and the integer id are concatenated into the SQL text; the id
                    // comes from the hit list.
                    String sql = "SELECT cd_structure FROM " + tableName + " WHERE " +
                            "cd_id = " + id;
                    rs = stmt.executeQuery(sql);
                    // we should get at most 1 structure per query
                    if (rs.next()) {
                        // Reads the first column as raw bytes and decodes them as ASCII before
                        // parsing the molecule.
                        String structure = new String(DatabaseTools.readBytes(rs, 1), "ASCII");
                        mol = new MolHandler(structure).getMolecule();
                    }

                    if (mol != null) {
                        mpan.setM(i, mol);
                        String label = "ID: " + id;
                        mpan.setL(2 * i, label);
                    } else {
                        mpan.setM(i, "");
                        mpan.setL(2 * i, "DELETED" + id);
                    }
                    rs.close();
                }
            }
        }
        stmt.close();
    }

    /**
     * Sets the layout of the molecule cells.
     *
     * @param layout Layout definition in a string. For details see the function
     *               <code>setParams()</code> of class {@link beldetia.marvin.beans.MViewPane MViewPane} in
     *               the Marvin Documentation.
     */
    public void setLayout(String layout) {
        // Overrides the container method with the same name: the string is stored for the updater
        // thread to apply, not applied immediately.
        newLayout = layout;
    }

    /**
     * Gets the id of the currently selected record.
     *
     * @return the id of the currently selected record.
     *         -1 is returned if no record is selected.
     */
    public int getSelectedID() {
        // -1 means no cell is selected and is returned unchanged.
        int index = mpan.getSelectedIndex();
        if (index != -1) {
            index = getIDByCellIndex(index);
        }
        return index;
    }


    private void setMarvin() {
        mpan = new MViewPane();
        // cellCount must follow the new pane, because every page offset is computed from it.
        mpan.setParams(getMarvinLayout(rows, columns));
        cellCount = mpan.getCellCount();
    }

    private JButton getButtonNextPage() {
        JButton button = new JButton("Next Page");
        nextPageButtons.add(button);
        nextPageButtons.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    if (page < maxPage) {
                        page++;
                        page();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        return button;
    }

    private JButton getButtonPrevPage() {
        JButton button = new JButton("Prev. Page");
        prevPageButtons.add(button);
        prevPageButtons.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    if (page > 1) {
                        page--;
                        page();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        return button;
    }

    /**
     * Only raises a flag; the fetch itself happens on the updater thread, so without a dynamic hit
     * list paging does not reload structures.
     */
    private void page() throws Exception {
        fetch = true;
    }

    private JButton getButtonFirstPage() {
        JButton button = new JButton("First Page");
        firstPageButtons.add(button);
        firstPageButtons.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    if (page > 1) {
                        page = 1;
                        page();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        return button;
    }

    private JButton getButtonLastPage() {
        JButton button = new JButton("Last Page");
        lastPageButtons.add(button);
        lastPageButtons.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    if (page < maxPage) {
                        page = maxPage;
                        page();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        return button;
    }

    private JButton getButtonGoTo() {
        JButton button = new JButton("Go to ...");
        goToButtons.add(button);
        goToButtons.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    goToPressed();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        return button;
    }

    private JButton getButtonLayout() {
        JButton button = new JButton("Layout");
        layoutButtons.add(button);
        layoutButtons.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    layoutPressed();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        return button;
    }

    private int getIDByCellIndex(int cellIndex) {
        // Same page offset as fetchStructures; the cell index must lie within the filled part of
        // the current page or elementAt fails.
        return hits.elementAt((page - 1) * cellCount + cellIndex);
    }

    private JButton getButtonDelete() {
        JButton button = new JButton("Delete");
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                try {
                    int index = mpan.getSelectedIndex();
                    if (index == -1) {
                        MessageDialog.showMessage(mpan, "No structure is selected");
                    } else {
                        int id = getIDByCellIndex(index);
                        // Only the database row is removed; the id stays in the hit list and is
                        // shown as deleted when the page is fetched again.
                        UpdateHandler.deleteRows(conh, tableName, "WHERE cd_id=" + id);
                        page();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        return button;
    }

    private JLabel getStatusLabel() {
        if (statusLabel == null) {
            statusLabel = new JLabel();
        }
        return statusLabel;
    }

    /**
     * Sets the content of the status label on the status panel.
     */
    public void setStatus(String text) {
        updateStatus(text);
    }

    /**
     * Returns the panel holding the status line.
     *
     * @return the panel holding the status line.
     */
    private JPanel getStatusPanel() {
        JPanel statusPanel = new JPanel();
        statusPanel.setLayout(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        gc.gridx = 0;
        gc.gridy = 0;

        gc.insets = new Insets(0, 5, 0, 5);

        statusPanel.add(strucCountLabel = new JLabel(" "), gc);

        gc.gridx = 2;
        statusPanel.add(pageLabel = new JLabel(), gc);

        gc.gridx = 1;
        gc.weightx = 1.0;
        gc.anchor = GridBagConstraints.CENTER;
        statusPanel.add(getStatusLabel(), gc);

        statusPanel.setBorder(new javax.swing.border.BevelBorder(javax.swing.border.BevelBorder.RAISED));
        return statusPanel;
    }

    void goToPressed() throws Exception {
        String javaVer = System.getProperty("java.version");
        int sPage = 0;
        // Java 1.2 and 1.3 runtimes get separate dialog classes.
        if (javaVer.startsWith("1.2") || javaVer.startsWith("1.3")) {
            SelectPageDialog13 spd = new SelectPageDialog13(hits, cellCount, page);
            spd.setModal(true);
            spd.setLocationRelativeTo(this);
            spd.show();
            sPage = spd.getSelectedPage();
        } else {
            SelectPageDialog spd = new SelectPageDialog(hits, cellCount, page);
            spd.setModal(true);
            spd.setLocationRelativeTo(this);
            spd.show();
            sPage = spd.getSelectedPage();
        }
        // 0 from the dialog means no page was chosen, and the current page stays.
        if (sPage != 0) {
            page = sPage;
            page();
        }
    }

    /**
     * Shows the layout dialog and applies the chosen number of rows and
     * columns, returning to the first page if hits are set.
     */
    public void layoutPressed() throws Exception {
        String javaVer = System.getProperty("java.version");
        if (javaVer.startsWith("1.2") || javaVer.startsWith("1.3")) {
            LayoutDialog13 ld = new LayoutDialog13(rows, columns);
            ld.setModal(true);
            ld.setLocationRelativeTo(this);
            ld.show();
            rows = ld.getRows();
            columns = ld.getColumns();
        } else {
            LayoutDialog ld = new LayoutDialog(rows, columns);
            ld.setModal(true);
            ld.setLocationRelativeTo(this);
            ld.show();
            rows = ld.getRows();
            columns = ld.getColumns();
        }
        // Applied later by the updater thread; the page reset below takes effect on its next
        // fetch.
        setLayout(getMarvinLayout(rows, columns));
        if (hits != null) {
            page = 1;
            page();
        }
    }

    /**
     * Test method.
     */
    public static void main(String[] args) throws Exception {
        try {
            ConnectionHandler ch = new ConnectionHandler();
            ch.setDriver("org.gjt.mm.mysql.Driver");
            ch.setUrl("jdbc:mysql://localhost/cdexample");
            ch.setLoginName("cduser");
            ch.setPassword("secret");
            ch.connect();

            JFrame nullframe = null;
            JDialog resultFrame = new JDialog(nullframe, true);
            resultFrame.getContentPane().setLayout(new BorderLayout());

            ResultBrowserPanel resultPanel = new ResultBrowserPanel(ch);
            resultPanel.setTableName("3D");
            resultPanel.setStatusPanelEnabled(true);
            resultPanel.setButtonPanelEnabled(true);
            resultPanel.setDeleteButtonEnabled(true);
            // init is called a second time here so that the panel settings set above take effect.
            resultPanel.init();

            resultFrame.getContentPane().add(resultPanel);

            resultFrame.setSize(500, 400);
            resultFrame.setTitle("Search results");
            resultFrame.show();

            // Runs after the modal dialog is closed by the user.
            ch.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
