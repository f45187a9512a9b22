/*
 * Builds the template library dialogs for one sketch panel, which setSketchPanel must set first.
 * The library dialog is non-modal and owned by the panel's window. Its tree shows the template
 * sets of the panel's presentation model, and its right side shows one button per template action
 * of the model's current selection. The dialog listens to the model and rebuilds the buttons when
 * the actions or the set structure change, and also when the label size is set. The properties
 * dialog is a message box listing the template's names and its atom and bond counts.
 */
package beldetia.marvin.sketch.swing.modules;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.TemplateDialogFactory;
import beldetia.marvin.sketch.swing.templates.TemplateAction;
import beldetia.marvin.sketch.swing.templates.TemplateDisplayOption;
import beldetia.marvin.sketch.swing.templates.TemplateLibraryManager;
import beldetia.marvin.sketch.swing.templates.TemplatePresentationModel;
import beldetia.marvin.sketch.templates.Template;
import beldetia.marvin.uif.util.swing.AbstractDialog;

/**
 * Creates the dialogs of the template library: the library manager, showing
 * the template sets in a tree and the templates of the chosen set as buttons,
 * and the properties of a template.
 */
public class TemplateDialogFactoryImpl implements TemplateDialogFactory {

    private SketchPanel panel;

    /**
     * Must be called before either factory method, since both read the panel.
     */
    public void setSketchPanel(SketchPanel panel) {
        this.panel = panel;
    }

    public Object createTemplateLibraryDialog() {
        // A Frame or Dialog ancestor becomes the owner; with neither, the dialog has no owner.
        Window w = SwingUtilities.getWindowAncestor(panel);
        if (w instanceof Frame) {
            return new LibraryDialog((Frame) w, panel);
        } else if (w instanceof Dialog) {
            return new LibraryDialog((Dialog) w, panel);
        }
        return new LibraryDialog((Dialog) null, panel);
    }

    public void showTemplatePropertiesDialog(JComponent component, TemplateAction action) {
        Template t = action.getTemplate();
        StringBuffer sb = new StringBuffer();
        // A missing long name prints an empty name line, while a missing abbreviation drops its
        // line.
        sb.append("Name: ").append(t.getLongName() != null ? t.getLongName() : "").append('\n');
        if (t.getLeftAbbreviation() != null) {
            sb.append("Abbreviation: ").append(t.getLeftAbbreviation()).append('\n');
        }
        if (t.getRightAbbreviation() != null) {
            sb.append("Right abbreviation: ").append(t.getRightAbbreviation()).append('\n');
        }
        sb.append("Atoms: ").append(t.getMolecule().getAtomCount()).append('\n');
        // The last line has no newline, so the message does not end with an empty line.
        sb.append("Bonds: ").append(t.getMolecule().getBondCount());
        JOptionPane.showMessageDialog(component, sb.toString(), "Template Properties",
                                      JOptionPane.INFORMATION_MESSAGE);
    }

    private static class LibraryDialog extends AbstractDialog
            implements TemplateLibraryManager, PropertyChangeListener {

        private static final long serialVersionUID = 1L;

        private static final String TITLE = "Template Library";

        private final SketchPanel sketchPanel;
        private final TemplatePresentationModel model;
        private final TemplateDisplayOption displayOption = new TemplateDisplayOption(48);
        private final JPanel templatePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 4));
        /**
         * Font size in points of the button labels, applied at the next rebuild.
         */
        private int labelSize = 10;

        LibraryDialog(Frame owner, SketchPanel panel) {
            super(owner, TITLE, false);
            sketchPanel = panel;
            model = panel.getTemplateHandler().getTemplatePresentationModel();
        }

        LibraryDialog(Dialog owner, SketchPanel panel) {
            super(owner, TITLE, false);
            sketchPanel = panel;
            model = panel.getTemplateHandler().getTemplatePresentationModel();
        }

        protected JComponent buildContentPanel() {
            JTree tree = new JTree(model.getTemplateSetTreeModel());
            // The tree uses the model's selection model, so selecting a set in the tree changes
            // the model's own selection.
            tree.setSelectionModel(model.getTemplateTreeSelectionModel());
            tree.setRootVisible(false);
            // Registered here, so from now on a change of the model's actions or structure
            // rebuilds the buttons.
            model.addListener(this);
            templatePanel.setPreferredSize(new Dimension(400, 300));
            JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                    new JScrollPane(tree), new JScrollPane(templatePanel));
            split.setDividerLocation(180);
            JPanel p = new JPanel(new BorderLayout());
            p.add(split, BorderLayout.CENTER);
            // Fills the buttons for the selection the model already has when the dialog is built.
            updateTemplates();
            return p;
        }

        protected JComponent buildButtonBar() {
            return buildCloseButtonBar();
        }

        /**
         * Rebuilds every button, because the font is set only when a button is made.
         */
        public void setTemplateLabelSize(int size) {
            labelSize = size;
            updateTemplates();
        }

        public void propertyChange(PropertyChangeEvent evt) {
            // Other property changes of the model leave the buttons as they are.
            if (TemplatePresentationModel.TEMPLATE_ACTIONS_CHANGED.equals(evt.getPropertyName())
                    || TemplatePresentationModel.TEMPLATE_STRUCTURE_CHANGED.equals(evt.getPropertyName())) {
                updateTemplates();
            }
        }

        private void updateTemplates() {
            // The buttons of the previous selection are dropped first, so each call shows only the
            // current actions.
            templatePanel.removeAll();
            List<TemplateAction> actions = model.getSelectedTemplateActions();
            for (TemplateAction action : actions) {
                // Every action is given this one shared display option object.
                action.setDisplayOptions(displayOption);
                JButton b = new JButton(action);
                b.setVerticalTextPosition(SwingConstants.BOTTOM);
                b.setHorizontalTextPosition(SwingConstants.CENTER);
                b.setFont(b.getFont().deriveFont(Font.PLAIN, (float) labelSize));
                // The model attaches its popup menu for the action to each new button.
                model.addPopupMenu(b, action);
                templatePanel.add(b);
            }
            // Rows are counted at five buttons each, rounded up, then sized at 80 pixels a row
            // with 300 as the least height. E.g. 12 actions give 16/5 = 3 rows, or 240, so the
            // height is 300; 23 actions give 5 rows, or 400.
            int rows = (actions.size() + 4) / 5;
            // The width stays 400, so FlowLayout wraps the buttons and the scroll pane scrolls
            // over the height set here.
            templatePanel.setPreferredSize(new Dimension(400, Math.max(300, rows * 80)));
            // Revalidate lays out the changed children again, and repaint clears what was drawn
            // before.
            templatePanel.revalidate();
            templatePanel.repaint();
        }
    }
}
