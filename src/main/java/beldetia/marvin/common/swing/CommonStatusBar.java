package beldetia.marvin.common.swing;

import beldetia.struc.MDocument;
import beldetia.struc.PageSettings;

import java.awt.FlowLayout;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The base of the status bars: it has the page navigation of multipage documents (previous
 * page, the selected page in a field followed by "/ n", next page), shown only for multipage
 * documents.
 */
public class CommonStatusBar extends JPanel {
    private static final long serialVersionUID = 1L;

    /**
     * Gives the page navigation actions.
     */
    public interface PageActionProvider {
        Action getPreviousPageAction();

        Action getNextPageAction();
    }

    private final JPanel pagesPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
    private final JTextField selectedPageField = new JTextField(3);
    private final JLabel pageLabel = new JLabel();
    private final Action previousAction;
    private final Action nextAction;

    /**
     * @param ap the provider of the page actions
     */
    public CommonStatusBar(PageActionProvider ap) {
        previousAction = ap.getPreviousPageAction();
        nextAction = ap.getNextPageAction();
        JButton prev = new JButton(previousAction);
        prev.setText("<");
        JButton next = new JButton(nextAction);
        next.setText(">");
        pagesPanel.add(prev);
        pagesPanel.add(selectedPageField);
        pagesPanel.add(pageLabel);
        pagesPanel.add(next);
        pagesPanel.setVisible(false);
    }

    /** Returns the field that shows, and takes, the 1-based number of the selected page. */
    public JTextField getSelectedPageField() {
        return selectedPageField;
    }

    /** Returns the panel of the page navigation. */
    protected JPanel getPagesPanel() {
        return pagesPanel;
    }

    /**
     * Updates the page navigation from the page settings of a document.
     * @param doc the document, may be null
     */
    public void update(MDocument doc) {
        PageSettings ps = doc != null ? doc.getPageSettings() : null;
        if (ps == null || !ps.isMultiPageEnabled()) {
            pagesPanel.setVisible(false);
            return;
        }
        int count = Math.max(1, ps.getRowCount() * ps.getColumnCount());
        int sel = Math.max(0, ps.getSelectedPage());
        selectedPageField.setText(String.valueOf(sel + 1));
        pageLabel.setText("/ " + count);
        if (previousAction != null) {
            previousAction.setEnabled(sel > 0);
        }
        if (nextAction != null) {
            nextAction.setEnabled(sel + 1 < count);
        }
        pagesPanel.setVisible(true);
    }
}
