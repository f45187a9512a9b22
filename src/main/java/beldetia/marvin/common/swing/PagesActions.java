/*
 * Collects nine page navigation and page fit actions into one collection, each built from a shared
 * resource bundle and the listener passed to the constructor. The status bar reaches the previous
 * and next actions through the page action provider interface, and other callers get the first,
 * last and go-to actions from plain getters. createMenu lays the fit actions and the navigation
 * actions out in a "pages" menu, and a static helper shows a localized error dialog.
 */
package beldetia.marvin.common.swing;

import beldetia.marvin.common.swing.action.FirstPageAction;
import beldetia.marvin.common.swing.action.FitPageAction;
import beldetia.marvin.common.swing.action.FitPageHeightAction;
import beldetia.marvin.common.swing.action.FitPageWidthAction;
import beldetia.marvin.common.swing.action.GoToPageAction;
import beldetia.marvin.common.swing.action.GoToPageFromMenuAction;
import beldetia.marvin.common.swing.action.LastPageAction;
import beldetia.marvin.common.swing.action.NextPageAction;
import beldetia.marvin.common.swing.action.PreviousPageAction;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.Collaction;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.SwingUtil;

import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JOptionPane;

public class PagesActions extends Collaction implements CommonStatusBar.PageActionProvider {

    /**
     * Static so that showErrorMessageDialog can read its strings without an instance; every action
     * receives this same bundle.
     */
    private static final ResourceBundle RESOURCES = BasicActions.getResourceBundle(PagesActions.class.getName());

    private MAction fitPageAction;
    private MAction fitPageWidthAction;
    private MAction fitPageHeightAction;
    private MAction nextPageAction;
    private MAction previousPageAction;
    private MAction firstPageAction;
    private MAction lastPageAction;
    private MAction goToPageFromMenuAction;
    private MAction goToPageAction;

    /**
     * Each action is kept in a field and also passed to add, so the collection and the getters
     * hand out the same instances.
     */
    public PagesActions(Listener listener) {
        add(fitPageAction = new FitPageAction(RESOURCES, listener));
        add(fitPageWidthAction = new FitPageWidthAction(RESOURCES, listener));
        add(fitPageHeightAction = new FitPageHeightAction(RESOURCES, listener));
        add(nextPageAction = new NextPageAction(RESOURCES, listener));
        add(previousPageAction = new PreviousPageAction(RESOURCES, listener));
        add(firstPageAction = new FirstPageAction(RESOURCES, listener));
        add(lastPageAction = new LastPageAction(RESOURCES, listener));
        add(goToPageFromMenuAction = new GoToPageFromMenuAction(RESOURCES, listener));
        add(goToPageAction = new GoToPageAction(RESOURCES, listener));
    }

    @Override
    public Action getPreviousPageAction() {
        return previousPageAction;
    }

    @Override
    public Action getNextPageAction() {
        return nextPageAction;
    }

    public Action getFirstPageAction() {
        return firstPageAction;
    }

    public Action getLastPageAction() {
        return lastPageAction;
    }

    public Action getGoToPageAction() {
        return goToPageAction;
    }

    public JMenu createMenu() {
        return createMenu(false);
    }

    public JMenu createMenu(boolean addSpaces) {
        JMenu m = SwingUtil.createMenu(RESOURCES, "pages", !addSpaces);
        // The same flags value goes to every addTo call, so all menu items are added alike;
        // addSpaces is also passed negated to SwingUtil.createMenu.
        int flags = addSpaces ? 44 : 0;
        fitPageHeightAction.addTo(m, flags, null);
        fitPageWidthAction.addTo(m, flags, null);
        fitPageAction.addTo(m, flags, null);
        // The separator splits the three fit actions above it from the navigation actions below
        // it.
        m.addSeparator();
        nextPageAction.addTo(m, flags, null);
        previousPageAction.addTo(m, flags, null);
        firstPageAction.addTo(m, flags, null);
        lastPageAction.addTo(m, flags, null);
        // The menu uses goToPageFromMenuAction, so goToPageAction is reachable only through
        // getGoToPageAction.
        goToPageFromMenuAction.addTo(m, flags, null);
        return m;
    }

    public static void showErrorMessageDialog(Component parent) {
        JOptionPane.showMessageDialog(parent, RESOURCES.getString("errorMessage"), RESOURCES.getString("errorTitle"), JOptionPane.ERROR_MESSAGE);
    }

    /**
     * The caller implements this once; the constructor passes that single instance to all nine
     * actions.
     */
    public static interface Listener {

        public void doFitPageWidth();

        public void doFitPageHeight();

        public void doFitPage();

        public void doNextPage();

        public void doPreviousPage();

        public void doFirstPage();

        public void doLastPage();

        public void doGoToPageFromMenu();

        public void doGoToPage();
    }
}
