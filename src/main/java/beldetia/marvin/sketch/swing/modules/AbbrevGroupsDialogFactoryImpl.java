/*
 * Builds a modal abbreviated group chooser owned by the window that contains the sketch panel.
 * setSketchPanel must be called before showDialog or createDialog, because the dialog keeps that
 * panel and later hands it the chosen name through selectAbbrevGroup. The names are filled in with
 * setNames, and a double click on a selected entry accepts just as OK does.
 */
package beldetia.marvin.sketch.swing.modules;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import beldetia.marvin.sketch.swing.AbbrevGroupsDialog;
import beldetia.marvin.sketch.swing.DialogFactory;
import beldetia.marvin.sketch.swing.SketchPanel;

/**
 * Creates the dialog of the abbreviated groups: choosing a group (by a double
 * click or OK) puts it in the hand of the sketch panel.
 */
public class AbbrevGroupsDialogFactoryImpl implements DialogFactory {

    private SketchPanel panel;

    public void setSketchPanel(SketchPanel panel) {
        this.panel = panel;
    }

    public void showDialog() {
        ((AbbrevGroupsDialog) createDialog()).open();
    }

    public Object createDialog() {
        // The owner's type picks the matching superclass constructor; when the ancestor is neither
        // a Frame nor a Dialog, the dialog has no owner.
        Window w = SwingUtilities.getWindowAncestor(panel);
        if (w instanceof Frame) {
            return new Impl((Frame) w, panel);
        } else if (w instanceof Dialog) {
            return new Impl((Dialog) w, panel);
        }
        return new Impl((Dialog) null, panel);
    }

    private static class Impl extends AbbrevGroupsDialog {
        private static final long serialVersionUID = 1L;

        private static final String TITLE = "Abbreviated Groups";

        private final SketchPanel sketchPanel;
        private final JList list = new JList();

        Impl(Frame owner, SketchPanel panel) {
            super(owner, TITLE, true);
            sketchPanel = panel;
        }

        Impl(Dialog owner, SketchPanel panel) {
            super(owner, TITLE, true);
            sketchPanel = panel;
        }

        public void setNames(String[] names) {
            // A null array becomes an empty one, so the list is cleared rather than being handed
            // null.
            list.setListData(names != null ? names : new String[0]);
        }

        protected JComponent buildContentPanel() {
            list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            list.setVisibleRowCount(15);
            list.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    // Only a double click with an entry selected accepts; a double click with
                    // nothing selected does nothing.
                    if (e.getClickCount() == 2 && list.getSelectedValue() != null) {
                        doAccept();
                    }
                }
            });
            JPanel p = new JPanel(new BorderLayout());
            p.add(new JScrollPane(list), BorderLayout.CENTER);
            return p;
        }

        protected JComponent buildButtonBar() {
            return buildOKCancelButtonBar();
        }

        public void apply() {
            Object name = list.getSelectedValue();
            if (name != null) {
                // With nothing selected, accepting leaves the panel unchanged.
                sketchPanel.selectAbbrevGroup(name.toString());
            }
        }
    }
}
