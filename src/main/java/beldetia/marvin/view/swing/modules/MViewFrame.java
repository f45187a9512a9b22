/*
 * Shows one view cell in a separate dialog window. The owning view panel drives it through string
 * commands to callback. These commands set the cell index, panel, canvas and document and then
 * build the menus with init; for newPanel, callback instead builds a fresh one-cell ViewPanel on a
 * background thread. makeLayout fills the content pane with the view, an optional property table
 * and, for multipage documents, a page status bar. Page navigation from PagesActions lands in the
 * doXxx methods. The window, menu and key handlers keep the panel's selected cell in step with
 * this frame's index and tear the view down on close. Most methods assume viewPanel and canvas are
 * already set.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.PageSettings;
import beldetia.struc.graphics.MMoleculeMovie;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public final class MViewFrame extends JDialog implements CallbackIface,
        PagesActions.Listener, ActionListener, WindowListener, MenuListener,
        PropertyChangeListener, KeyListener {

    private static final long serialVersionUID = -5254790510542955255L;
    private PagesActions pagesActions;
    private BasicActions bactions;
    private MAction printAction;
    private MDocument sketchDocument;
    private ViewPanel viewPanel;
    /**
     * Cell index this frame displays; it selects the cell when a menu is used and tags the window
     * events it fires, e.g. index 3 gives "viewframe3".
     */
    private int index;
    /**
     * Canvas being shown, set by setViewCanvas or, in newPanel, taken from the last cell of the
     * new panel.
     */
    private ViewCanvas canvas = null;
    /**
     * Enabled or disabled by the panel's "editable" property event.
     */
    private JMenuItem msketchmi;
    private MolPanel parentPanel = null;
    /**
     * When non-null, newPanel adds a text cell to the layout and fills it with this string.
     */
    private String text = null;
    private JMenuBar menubar;
    /**
     * Created only by makeLayout for multipage documents; the page methods below rely on it.
     */
    private ViewFrameStatusBar statusBar;
    /**
     * Kept so updatePagesMenu can find it in the menu bar and add or remove it.
     */
    private JMenu pagesMenu;

    public MViewFrame() {
        super();
        initialize();
    }


    public MViewFrame(Dialog parent) {
        super(parent);
        initialize();
    }


    public MViewFrame(Frame parent) {
        super(parent);
        initialize();
    }


    /**
     * Shared by all constructors: the frame listens to its own window and key events, so the close
     * button and Escape reach the handlers below, and the print and window close actions report
     * back to this frame.
     */
    private void initialize() {
        addWindowListener(this);
        addKeyListener(this);
        printAction = new MAction("print",
                BasicActions.RESOURCES.getString("print"),
                SwingUtil.getCommandKeyStroke(KeyEvent.VK_P));

        pagesActions = new PagesActions(this);
        bactions = new BasicActions();
        bactions.addWindowCloseAction(this, this);
        printAction.addActionListener(this);
    }


    /**
     * Dispatches on the command string; each branch casts arg to the type it expects, so a wrong
     * type throws ClassCastException, and every command returns null.
     */
    public Object callback(final String cmd, Object arg) {
        if (cmd.equals("setIndex")) {
            index = ((Integer) arg).intValue();
        } else if (cmd.equals("setViewPanel")) {
            viewPanel = (ViewPanel) arg;
            viewPanel.addPropertyChangeListener(this);
        } else if (cmd.equals("setViewCanvas")) {
            canvas = (ViewCanvas) arg;
            canvas.setWinmode(1);
            // The canvas is laid out at once, with makeLayout reading the property table and page
            // settings from the canvas's own document.
            makeLayout(canvas, null);
        } else if (cmd.equals("init")) {
            init();
        } else if (cmd.equals("setTitle")) {
            // The title is the main molecule's name, falling back to the current molecule of a
            // movie; if both are empty it becomes "MarvinView ".
            MDocument doc = (MDocument) arg;
            Molecule m = (Molecule) doc.getMainMoleculeGraph();
            String title = (m == null) ? "" : m.getName();
            if (title.length() == 0) {
                MMoleculeMovie mm = doc.getMoleculeMovie();
                if (null != mm) {
                    title = mm.getCurrentMolecule().getName();
                }
            }
            setTitle(title.length() == 0 ? "MarvinView " : title);
        } else if (cmd.equals("startrot")) {
            // startrot and stoprot only toggle the panel's animation menu items for this cell,
            // passing the cell's animation length.
            viewPanel.setAnimMenuItems(true, viewPanel.getAnimLength(index));
        } else if (cmd.equals("stoprot")) {
            viewPanel.setAnimMenuItems(false, viewPanel.getAnimLength(index));
        } else if (cmd.equals("setMolPanel")) {
            parentPanel = (MolPanel) arg;
        } else if (cmd.equals("setSketchDoc")) {
            // A clone is stored rather than the passed document; newPanel later cleans and
            // displays this copy.
            sketchDocument = ((MDocument) arg).cloneDocument();
        } else if (cmd.equals("setText")) {
            text = (String) arg;
        } else if (cmd.equals("newPanel")) {
            Object[] data = (Object[]) arg;
            final int dim = ((Integer) data[0]).intValue();
            final String title = (String) data[1];
            // The hourglass starts on the calling thread, and the finally block ends it on the
            // worker thread even if building the panel throws.
            parentPanel.beginHourglass();
            Thread thr = new Thread() {
                public void run() {
                    try {
                        newPanel(dim, title);
                    } finally {
                        parentPanel.endHourglass();
                    }
                }
            };
            thr.start();
        } else if (cmd.equals("setTransform")) {
        }
        return null;
    }


    /**
     * Sets the parent's properties to one visible row and column, then picks a layout: with text
     * set, the layout and param strings add a text component T beside the molecule M. A
     * viewmolbg<dim>d property, e.g. viewmolbg3d for dim 3, then becomes both molbg and
     * background.
     */
    private void newPanel(int dim, String title) {
        Properties props = parentPanel.getProperties();
        props.put("rows", "1");
        props.put("cols", "1");
        props.put("visibleRows", "1");
        props.put("visibleCols", "1");
        if (text != null) {
            props.put("layout", ":2:1:M:1:0:1:1:c:b:1:1" +
                    ":T:0:0:1:1:w:n:0:1");
            props.put("param", ":M:10:10:T:12b");
            String bg = props.getProperty("viewmolbg" + dim + "d");
            if (bg != null) {
                props.put("molbg", bg);
                props.put("background", bg);
            }
        } else {
            props.put("layout", ":1:1:M:1:0:1:1:c:b:1:1");
            props.put("param", ":M:10:10");
        }
        viewPanel = new ViewPanel(this, parentPanel, dim, props);
        if (text != null) {
            viewPanel.setT(0, text);
        }
        viewPanel.startstop(false);

        // The molecule canvas is taken from the last cell of the new panel.
        int cell = viewPanel.getCellCount() - 1;
        canvas = viewPanel.getCanvas(cell);
        // makeLayout receives sketchDocument, so setSketchDoc must have been called before
        // newPanel or the next line fails.
        makeLayout(viewPanel, sketchDocument);
        Molecule m = sketchDocument.getPrimaryMolecule();
        // When the requested dimension differs from the molecule's, e.g. a 2D molecule shown with
        // dim 3, it is cleaned to dim with the parent's clean options behind a progress dialog.
        if (dim != m.getDim()) {
            MDialogProgressMonitor mpm =
                    new MDialogProgressMonitor(viewPanel, "Cleaning...");
            m.clean(dim, parentPanel.getCleanOpts(dim), mpm);
        }
        viewPanel.callback("setMol", new Object[] {sketchDocument,
                new Integer(0), new Boolean(true)});
        // Menus are built only now, since init fills nearly every menu from viewPanel.
        this.init();

        if (title != null) {
            this.setTitle(title);
        } else {
            callback("setTitle", sketchDocument);
        }
        this.setSize(400, 400);

        // setLocationRelativeTo is looked up by reflection; any exception is ignored and the
        // dialog keeps its default position.
        try {
            java.lang.reflect.Method m2 = 
            		JDialog.class.getMethod("setLocationRelativeTo", 
            		new Class[] {Component.class});
            m2.invoke(this, new Object[] {parentPanel});
        } catch (Exception ex) {
        }
        this.setVisible(true);
    }


    /**
     * Replaces the menu bar with a new one filled mostly by viewPanel. It then hooks every menu
     * and nested submenu to this frame, so using one makes this cell current.
     */
    public void init() {
        Object aux = null;
        menubar = new JMenuBar();
        this.setJMenuBar(menubar);

        JMenu filemenu = BasicActions.createFileMenu();
        viewPanel.makeRecentFileListMenu(filemenu);
        viewPanel.makeSaveAsMenu(filemenu, false, aux);
        viewPanel.getCommonActions()
                .getSaveImageAction().addTo(filemenu, JComponent.WHEN_FOCUSED);
        
        printAction.addTo(filemenu, JComponent.WHEN_FOCUSED, aux);
        bactions.getWindowCloseAction()
                .addTo(filemenu, JComponent.WHEN_FOCUSED, aux);

        menubar.add(filemenu);

        JMenu editmenu = BasicActions.createEditMenu(true);
        viewPanel.makeEditMenu(editmenu, false, aux);
        menubar.add(editmenu);

        JMenu viewmenu = BasicActions.createViewMenu();
        JMenu transformmenu = viewPanel.createTransformMenu(false);
        viewmenu.add(transformmenu);
        viewPanel.addTransformViewMenuItems(transformmenu, false, aux);
        viewPanel.addAnimationMenu(viewmenu, false, index, aux);
        viewmenu.addSeparator();
        viewPanel.addViewSubmenus(viewmenu, false);
        viewmenu.addSeparator();
        viewPanel.addOpenMSpaceMenuItem(viewmenu);
        menubar.add(viewmenu);

        JMenu structMenu = BasicActions.createStructureMenu(true);
        viewPanel.makeStructureMenu(structMenu, false, aux);
    
        viewPanel.addToolsMenu(menubar, aux);
        
        // Added here unconditionally; updatePagesMenu later removes or re-inserts it according to
        // the document's page settings.
        pagesMenu = this.pagesActions.createMenu();
        menubar.add(pagesMenu);

        viewPanel.addHelpMenu(menubar, false, aux);
        
        for (int i = 0; i < menubar.getMenuCount(); i++) {
            addActionListenerRecursively(menubar.getMenu(i));
        }
    }


    //// WINDOW LISTENER CALLBACKS //////
    public void windowOpened(WindowEvent e) {
        viewPanel.firePropertyChangeEvent("windowOpened",
                null, "viewframe" + Integer.toString(index));
    }


    public void windowClosing(WindowEvent e) {
        viewPanel.firePropertyChangeEvent("windowClosing",
                null, "viewframe" + Integer.toString(index));
        // shown is true when viewPanel is the first content component, as after newPanel. Only
        // then is the panel destroyed and cleared, after the cell is switched back to win mode 0
        // and the menu bar's actions are detached.
        boolean shown =
                (this.getContentPane().getComponent(0) == (Component) viewPanel);
        viewPanel.setWinmode(0, index);
        ViewPanel.removeFromActionsRecursively(getJMenuBar());

        if (shown) {
            viewPanel.destroy();
            viewPanel = null;
        }
    }


    /**
     * Makes this frame the menu listener on each menu and the action listener on each leaf item;
     * getItem returns null for non-item entries such as separators, which are skipped.
     */
    private void addActionListenerRecursively(JMenu menu) {
        menu.addMenuListener(this);

        for (int i = 0; i < menu.getItemCount(); ++i) {
            JMenuItem item = menu.getItem(i);
            if (item != null) {
                if (item instanceof JMenu) {
                    addActionListenerRecursively((JMenu) item);
                } else {
                    item.addActionListener(this);
                }
            }
        }
    }


    public void windowClosed(WindowEvent e) {
        // viewPanel is null here after windowClosing destroyed it.
        if (viewPanel != null) {
            viewPanel.firePropertyChangeEvent("windowClosed",
                    null, "viewframe" + Integer.toString(index));
        }
    }


    public void windowIconified(WindowEvent e) {
    }


    public void windowDeiconified(WindowEvent e) {
    }


    public void windowActivated(WindowEvent e) {
    }


    public void windowDeactivated(WindowEvent e) {
    }


    //// MENU LISTENER CALLBACKS /////
    public void menuSelected(MenuEvent e) {
        // Opening any menu makes this frame's cell the panel's selected cell, so menu actions
        // apply to it.
        viewPanel.setSelectedCellIndex(index);
    }


    public void menuDeselected(MenuEvent e) {
    }


    public void menuCanceled(MenuEvent e) {
    }


    //// ACTION LISTENER CALLBACK //////
    public void actionPerformed(ActionEvent e) {
        // A menu item click only selects this cell; other sources, such as the print action, fall
        // through to the command dispatch.
        if (e.getSource() instanceof JMenuItem) {
            viewPanel.setSelectedCellIndex(index);
            return;
        }
        String cmd = e.getActionCommand();
        MDocument document = canvas.getDocument();
        // The hourglass is ended on both paths, after print setup or in the else branch.
        viewPanel.beginHourglass();
        if (cmd.equals("print")) {
            CallbackIface p = null;
            ViewPanel vp = viewPanel;
            try {
            	// The print module is loaded by name; a SecurityException is reported through the
            	// panel's error display and leaves p null, so printing is skipped.
            	p = (CallbackIface) MarvinModule.load("common.swing.Print", vp);
            } catch (SecurityException ex) {
            	vp.getErrorDisplay().firewallError(ex, null);
            }
            if (p != null) {
                p.callback("setAtomsize", 
                		vp.getUserSettings().getAtomSize());
                p.callback("setBondSpacing",
                		new Double(vp.getBondSpacing()));
                p.callback("setDispopts", new Integer(vp.getDispopts()));
                p.callback("setMol", document.getMainMoleculeGraph());
            }
            // The hourglass ends before the print command runs rather than after it.
            vp.endHourglass();
            if (p != null) {
                p.callback("print", this);
            }
        } else {
            viewPanel.endHourglass();
        }
    }


    /**
     * Non-numeric input leaves n at 0, which the range check rejects. Pages are numbered from 1
     * over rows times columns, so with 2 rows and 3 columns input 4 selects index 3 and 7 shows an
     * error. The canvas is recentred and the status bar refreshed either way.
     */
    public void doGoToPage() {
        MDocument doc = canvas.getDocument();
        if (doc == null) {
            return;
        }
        PageSettings ps = doc.getPageSettings();

        int n = 0;
        try {
            n = Integer.valueOf(statusBar.getSelectedPageField().getText());
        } catch (NumberFormatException e) {

        }
        if (n <= 0 || n > (ps.getColumnCount() * ps.getRowCount())) {
            PagesActions.showErrorMessageDialog(canvas);
        } else {
            ps.setSelectedPage(n - 1);
        }

        canvas.centralize(ps);
        canvas.repaint();
        statusBar.update();
    }


    public void doFitPage() {
        canvas.fitPage();
        canvas.repaint();
    }


    public void doFitPageWidth() {
        canvas.fitPageWidth();
        canvas.repaint();
    }


    public void doFitPageHeight() {
        canvas.fitPageHeight();
        canvas.repaint();
    }


    /**
     * The page-step methods do nothing unless the canvas has multipage enabled; then they refresh
     * the status bar that makeLayout created.
     */
    public void doLastPage() {
        if (!canvas.isMultipageEnabled())
            return;
        canvas.lastPage();
        statusBar.update();
    }


    public void doFirstPage() {
        if (!canvas.isMultipageEnabled())
            return;
        canvas.firstPage();
        statusBar.update();
    }


    public void doNextPage() {
        if (!canvas.isMultipageEnabled())
            return;
        canvas.nextPage();
        statusBar.update();
    }


    public void doPreviousPage() {
        if (!canvas.isMultipageEnabled())
            return;
        canvas.previousPage();
        statusBar.update();
    }


    /**
     * Loads an integer dialog module and hands it the document, this frame and the canvas; if
     * loading returns null, nothing happens.
     */
    public void doGoToPageFromMenu() {
        CallbackIface p =
                (CallbackIface) MarvinModule.load(
                        "common.swing.IntegerDialog",
                        viewPanel);
        if (p != null) {
            p.callback("setDocument", canvas.getDocument());
            p.callback("setViewFrame", this);
            p.callback("setViewCanvas", canvas);
            p.callback("show", null);
        }
    }


    //// PropertyChangeListener interface //////
    public void propertyChange(PropertyChangeEvent e) {
        // Only "editable" events with an Integer value count; any non-zero value enables the
        // sketch menu item.
        String arg = e.getPropertyName();
        Object obj = e.getNewValue();
        if (arg.equals("editable") && obj instanceof Integer) {
            msketchmi.setEnabled((((Integer)obj).intValue() != 0));
        }
    }


    //// KeyListener interface //////
    public void keyReleased(KeyEvent e) {
    }


    public void keyPressed(KeyEvent e) {
        // Escape runs the same teardown as closing the window.
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
            windowClosing(null);
        }
    }


    public void keyTyped(KeyEvent e) {
    }


    /**
     * Read-only HTML list of the molecule's properties, one bold key and its value per line; an
     * inner class because its sizes read the enclosing frame's canvas.
     */
    public class FieldView extends JScrollPane {
        private static final long serialVersionUID = -785712208091222222L;
        JEditorPane txt;
        public FieldView(Molecule mol) {
            StringBuffer buf = new StringBuffer();
            buf.append("<html>");
            int pcount = mol.getPropertyCount();
            for (int i = 0; i < pcount; i++) {
                if (i != 0) {
                    buf.append("\n<br>");
                }
                String key = mol.getPropertyKey(i);
                buf.append("<b>");
                buf.append(key);
                buf.append(":</b> ");
                buf.append(mol.getProperty(key));
            }
            buf.append("</html>");
            setViewportView(txt = new JEditorPane("text/html",
                    buf.toString()));
            txt.setEditable(false);
        }

        /**
         * Height is the text's preferred height capped at half the canvas height, e.g. text 300
         * and canvas 400 gives 200; width 0 leaves the width to the grid bag.
         */
        public Dimension getMinimumSize() {
            Dimension s1 = txt.getPreferredSize();
            Dimension s2 = canvas.getPreferredSize();
            int h = Math.min(s1.height, s2.height / 2);
            return new Dimension(0, h);
        }


        /**
         * Same as the minimum, but capped at the full canvas height.
         */
        public Dimension getPreferredSize() {
            Dimension s1 = txt.getPreferredSize();
            Dimension s2 = canvas.getPreferredSize();
            int h = Math.min(s1.height, s2.height);
            return new Dimension(0, h);
        }


        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }


    /**
     * Clears the content pane and stacks rows in a GridBagLayout: the center component takes all
     * extra space, a property table follows if the main molecule has properties, and a page status
     * bar comes last for multipage documents. A null doc falls back to the canvas's document, so
     * canvas must already be set.
     */
    private void makeLayout(Component center, MDocument doc) {
        int y = 0;
        Container cp = getContentPane();
        cp.removeAll();
        GridBagLayout gbag = new GridBagLayout();
        cp.setLayout(gbag);
        GridBagConstraints con = new GridBagConstraints();
        con.gridx = 0;
        con.gridy = y;
        con.fill = GridBagConstraints.BOTH;
        con.weightx = 1;
        con.weighty = 1;
        gbag.setConstraints(cp.add(center), con);
        if (doc == null) {
            doc = canvas.getDocument();
        }
        Molecule mol = (doc != null) ? (Molecule) doc.getMainMoleculeGraph() : null;
        int pcount = (mol != null) ? mol.getPropertyCount() : 0;
        if (pcount != 0) {
            con.gridy = ++y;
            con.weightx = 0;
            con.weighty = 0;
            con.anchor = GridBagConstraints.NORTHWEST;
            gbag.setConstraints(cp.add(new FieldView(mol)), con);
        }
        if (isMultiPageEnabled(doc)) {
            // y + 1 puts the status bar after the property row if one was added, or directly under
            // the center otherwise.
            con.gridy = y + 1;
            con.weightx = 0;
            con.weighty = 0;
            con.anchor = GridBagConstraints.SOUTH;
            statusBar = new ViewFrameStatusBar(pagesActions, canvas);
            gbag.setConstraints(cp.add(statusBar), con);
            statusBar.update();
            // The canvas learns about this frame only in the multipage case.
            canvas.setViewFrame(this);
            updatePagesMenu();
        }
    }


    private boolean isMultiPageEnabled(MDocument doc) {
        if (doc == null) {
            return false;
        }
        PageSettings ps = doc.getPageSettings();
        return ps.isMultiPageEnabled();
    }


    /**
     * Finds the pages menu's position in the bar. If paging is enabled and the menu is missing, it
     * is inserted before the last menu. If paging is disabled and the menu is present, it is
     * removed.
     */
    public void updatePagesMenu() {
        MDocument d = canvas.getDocument();
        if (d == null) {
            return;
        }
        int position = -1;
        for (int idx = 0; idx < menubar.getMenuCount() && position < 0; idx++) {
            if (menubar.getMenu(idx) == pagesMenu) {
                position = idx;
            }
        }
        if (d.getPageSettings().isEnabled() && (position == -1)) {
            menubar.add(pagesMenu, menubar.getMenuCount() - 1);
        } else if (!d.getPageSettings().isEnabled() && (position >= 0)) {
            menubar.remove(position);
        }
        menubar.repaint();
    }


    /**
     * Needs the status bar that makeLayout creates only for multipage documents.
     */
    public void updateStatusBarSettings() {
        statusBar.update();
    }
}
