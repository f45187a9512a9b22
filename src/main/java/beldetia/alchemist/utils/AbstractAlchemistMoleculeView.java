package beldetia.alchemist.utils;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

/**
 * Abstract base class of molecule viewer classes. Implementing classes differ only in the number of
 * rows and columns the viewer window has and whether the labels of molecules are visible.
 */
public abstract class AbstractAlchemistMoleculeView extends JPanel {


    /**
     * Serial Version UID.
     */
    private static final long serialVersionUID = 149611228245166836L;

    /**
     * Card name for the molecule view.
     */
    protected static final String TABLE_PANEL = "tablePanel";

    /**
     * Card name for the wait panel.
     */
    protected static final String WAIT_PANEL = "waitPanel";

    /**
     * Row number.
     */
    protected int rowNum;

    /**
     * Column number.
     */
    protected int colNum;

    /**
     * JTable.
     */
    protected JTable view = null;

    /**
     * Table model.
     */
    protected TableModel dataModel = null;

    /**
     * Container panel with alternating cards.
     */
    protected JPanel holderPanel = null;

    /**
     * Panel indicating that some task is running in the background
     * and this view has to wait until it finishes.
     */
    protected AlchemistWaitPanel waitPanel = null;

    /**
     * Layout object for switching between waiting and molecule view modes.
     */
    protected CardLayout layout = new CardLayout();

    /**
     * Boolean flag indicating whether the name labels of the molecules
     * are visible.
     */
    private boolean isMoleculeLabelVisible = true;

    /**
     * Boolean flag indicating whether the view is visible
     * or it is in waiting mode.
     */
    private boolean waitMode = false;

    /**
     * Minimum size.
     */
    private Dimension minimumSize = null;

    /**
     * Molecule renderer.
     */
    private MoleculeTableCellRenderer renderer = null;


    /**
     * Constructor.
     *
     * @param   rowNum  Number of rows for this view.
     * @param   colNum  Number of columns for this view.
     */
    public AbstractAlchemistMoleculeView(int rowNum, int colNum) {
        // Labels are visible by default when this constructor is used.
        this(rowNum, colNum, true);
    }

    /**
     * Constructor.
     *
     * @param   rowNum                  Number of rows for this view.
     * @param   colNum                  Number of columns for this view.
     * @param   isMoleculeLabelVisible  True if the name label of molecules should be visible.
     */
    public AbstractAlchemistMoleculeView(int rowNum, final int colNum, boolean isMoleculeLabelVisible) {
        super();
        this.rowNum = rowNum;
        this.colNum = colNum;
        this.isMoleculeLabelVisible = isMoleculeLabelVisible;
        initialize();
    }

    /**
     * Initializes the panel.
     */
    private void initialize() {
        this.setLayout(new BorderLayout());
        this.renderer = new MoleculeTableCellRenderer();
        this.setOpaque(false);
        this.add(getHolderPanel(), BorderLayout.CENTER);
        // Captured after the holder panel is added, so the table's resize listener can re-apply
        // the panel's minimum size to the table on every resize.
        this.minimumSize = this.getMinimumSize();
    }

    /**
     * Getter method for holderPanel. Also initializes the panel if null.
     *
     * @return  Container panel of the view and wait panel.
     */
    protected JPanel getHolderPanel() {
        if (holderPanel == null) {
            holderPanel = new JPanel();
//          Transparent, so the background of the parent panels shows through.
            holderPanel.setOpaque(false);
            holderPanel.setLayout(layout);
            // The card names double as component names, so the table and wait panel can be told
            // apart by getName().
            holderPanel.add(getView(),TABLE_PANEL);
            holderPanel.add(getWaitPanel(),WAIT_PANEL);
            // The table card starts in front, matching waitMode being false.
            layout.show(holderPanel,TABLE_PANEL);
        }
        return holderPanel;
    }

    /** Getter method for waitPanel. Also initializes the panel
     * if null.
     * @return  Panel indicating that some task is running in the background.
     *          This view has to wait until it finishes.
     */
    protected AlchemistWaitPanel getWaitPanel() {
        if (waitPanel == null) {
            waitPanel = new AlchemistWaitPanel();
            waitPanel.setBackground(Color.WHITE);
            waitPanel.setName(WAIT_PANEL);
        }
        return waitPanel;
    }

    /**
     * Getter method for JTable view instance variable. Also initializes the panel if null.
     *
     * @return  JTable for this view.
     */
    protected JTable getView() {
        if (view == null) {
//          Creating the table view.
            view = new JTable();
            // The model has a fixed grid of rowNum by colNum empty cells, and clear() rebuilds it
            // with the same size.
            dataModel = new DefaultTableModel(rowNum, colNum);
            view.setModel(dataModel);

            view.setDefaultRenderer(Object.class, renderer);
            // With no default editor, cells cannot be edited in place.
            view.setDefaultEditor(Object.class, null);

//          Calculating an appropriate row height.
            view.setRowHeight(view.getPreferredSize().height / rowNum);
            view.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            view.setCellSelectionEnabled(true);
            view.setName(TABLE_PANEL);

            if (isMoleculeLabelVisible) {
                // The renderer reads this client property, and when the flag is false the property
                // is simply left unset.
                view.putClientProperty("MoleculeTableCellRenderer_isLabelVisible",
                        Boolean.TRUE);
            }

//          Resizing the table to fill the visible area and setting a minimum size.
            view.addComponentListener(new ComponentAdapter() {
                public void componentResized(ComponentEvent e) {
                    // Row height is clamped to at least 1 pixel, because JTable rejects a row
                    // height below 1. Example: a 2-pixel-high table with 5 rows gets rows 1 pixel
                    // high, not 0.
                    view.setRowHeight((view.getSize().height / rowNum >= 1 ?
                            view.getSize().height / rowNum : 1));
                    if (minimumSize != null) {
                        view.setMinimumSize(minimumSize);
                    }
                }
            });
        }

        return view;
    }

    /**
     * Clears the table.
     */
    public void clear() {
        // Replacing the model drops all cell values at once; the renderer and editor set on the
        // table stay in place.
        dataModel = new DefaultTableModel(rowNum, colNum);
        view.setModel(dataModel);
    }

    /**
     * Returns whether the labels of the molecules should be drawn.
     * @return  Whether the labels of the molecules should be drawn.
     */
    public boolean isMoleculeLabelVisible() {
        return isMoleculeLabelVisible;
    }

    /**
     * Sets whether the labels of the molecules should be drawn.
     * @param   isMoleculeLabelVisible  Whether the labels of the molecules
     *                                  should be drawn.
     */
    public void setMoleculeLabelVisible(boolean isMoleculeLabelVisible) {
        this.isMoleculeLabelVisible = isMoleculeLabelVisible;
        // This must run after the view is created, and it is, because the constructor builds the
        // view. It sets the property explicitly even to false, unlike the initial setup.
        view.putClientProperty("MoleculeTableCellRenderer_isLabelVisible",
                isMoleculeLabelVisible);
    }

    /**
     * Returns the rendering options for molecules.
     * @return  Cell Renderer display options.
     */
    public int getDispOpts() {
        // Display options live in the shared renderer, so they apply to every cell.
        return renderer.getDispOpts();
    }

    /**
     * Sets the rendering options for molecules.
     * @param   dispOpts    Cell Renderer display options to be set.
     */
    public void setDispOpts(int dispOpts) {
        renderer.setDispOpts(dispOpts);
    }

    public void setMinimumSize(Dimension minimumSize) {
        super.setMinimumSize(minimumSize);
        // Stores the value returned by getMinimumSize() rather than the argument, and the next
        // table resize applies it to the table.
        this.minimumSize = getMinimumSize();
    }

    public int getRowCount() {
        return rowNum;
    }

    public int getColCount() {
        return colNum;
    }

    public boolean isWaitMode() {
        return waitMode;
    }

    public void setWaitMode(boolean waitMode) {
        this.waitMode = waitMode;
        if (waitMode) {
            // Only the card shown changes; the table and its model are kept while the wait panel
            // is up.
            this.layout.show(getHolderPanel(),WAIT_PANEL);
        } else {
            this.layout.show(getHolderPanel(),TABLE_PANEL);
        }
    }


}
