/*
 * Offers four search kinds as mutually exclusive radio buttons, with exact search preselected, and
 * a percentage combo that is enabled only while similarity search is selected. buildContentPanel
 * creates the buttons and the combo, so getChoice and getPercentage read what it built. Until then
 * getChoice returns 0, as it does when no button is selected.
 */
package beldetia.marvin.sketch.swing.modules;

import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import beldetia.marvin.uif.util.swing.AbstractDialog;

/**
 * Asks the kind of the PubChem search of the molecule: exact, similarity
 * (with the minimal similarity in percent), substructure or superstructure.
 */
public class PubChemDialog extends AbstractDialog {

    private static final long serialVersionUID = 2004640566810722134L;

    private static final String[] CHOICES = {
        "Exact search", "Similarity search", "Substructure search", "Superstructure search"
    };

    /**
     * The thresholds are listed highest first; index 1, which is 95, is selected by default.
     */
    private static final Integer[] PERCENTAGES = {
        Integer.valueOf(99), Integer.valueOf(95), Integer.valueOf(90), Integer.valueOf(85), Integer.valueOf(80)
    };

    private JRadioButton[] buttons;
    private JComboBox percentageCombo;

    public PubChemDialog(Dialog owner, String title, boolean modal) {
        super(owner, title, modal);
    }

    public PubChemDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
    }

    protected JComponent buildContentPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        ButtonGroup group = new ButtonGroup();
        buttons = new JRadioButton[CHOICES.length];
        percentageCombo = new JComboBox(PERCENTAGES);
        percentageCombo.setSelectedIndex(1);
        // Starts disabled because exact search is preselected.
        percentageCombo.setEnabled(false);
        ActionListener l = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Every button shares this listener, so each selection re-evaluates the combo; for
                // example, clicking substructure search disables it again.
                percentageCombo.setEnabled(buttons[1].isSelected());
            }
        };
        for (int i = 0; i < CHOICES.length; i++) {
            buttons[i] = new JRadioButton(CHOICES[i], i == 0);
            buttons[i].addActionListener(l);
            group.add(buttons[i]);
            // The similarity button shares a left-aligned row with its label, the combo and "%".
            // The other buttons go straight into the box, and an X alignment of 0 keeps every row
            // on the same left edge.
            if (i == 1) {
                JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
                row.add(buttons[i]);
                row.add(new JLabel(" at least "));
                row.add(percentageCombo);
                row.add(new JLabel(" %"));
                row.setAlignmentX(0f);
                panel.add(row);
            } else {
                buttons[i].setAlignmentX(0f);
                panel.add(buttons[i]);
            }
        }
        return panel;
    }

    protected JComponent buildButtonBar() {
        return buildOKCancelButtonBar();
    }

    /**
     * Gets the kind of the search: 0 exact, 1 similarity, 2 substructure,
     * 3 superstructure.
     */
    public int getChoice() {
        // The buttons follow the order of CHOICES, so the index of the selected one is the search
        // kind.
        for (int i = 0; buttons != null && i < buttons.length; i++) {
            if (buttons[i].isSelected()) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Gets the minimal similarity of the similarity search, in percent.
     */
    public int getPercentage() {
        // Returns the selected value even while the combo is disabled, which is 95 unless the user
        // changed it; the content panel must already be built.
        return ((Integer) percentageCombo.getSelectedItem()).intValue();
    }
}
