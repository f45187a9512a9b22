/*
 * Keeps the clustering options in plain fields that are separate from the Swing widgets.
 * showValues copies the fields into the widgets, and commit copies the widgets back into the
 * fields. OK commits. Cancel repaints the widgets from the fields, which throws away any edits.
 * The getters read only the fields, so callers see committed values only. initMCS and
 * initClustering set the fields and refresh the widgets; the constructor does not call showValues,
 * so the widgets show the field values only after one of these or Cancel has run.
 */
package beldetia.clustering.gui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The options of the Library MCS clustering: the MCS search (mode, minimal MCS size, matching)
 * and the end of the clustering (top level cluster count, level count). The values are taken
 * when OK is pressed.
 */
public class JKlustorOptionsDialog extends JDialog {

    /**
     * The three radio buttons share one ButtonGroup, so at most one is selected. Their choice is
     * stored in mode as 1, 2 or 3.
     */
    private final JRadioButton exact = new JRadioButton("Exact");
    private final JRadioButton fast = new JRadioButton("Fast");
    private final JRadioButton turbo = new JRadioButton("Turbo");
    /**
     * Spinner range 1 to 1000, step 1. Its model starts at 9, the same as the minSize field.
     */
    private final JSpinner minMCSSize = new JSpinner(new SpinnerNumberModel(9, 1, 1000, 1));
    private final JCheckBox atomTypeMatch = new JCheckBox("Atom types");
    private final JCheckBox bondTypeMatch = new JCheckBox("Bond types");
    private final JCheckBox chargeMatch = new JCheckBox("Formal charges");
    private final JCheckBox keepRings = new JCheckBox("Keep rings");
    private final JCheckBox hybridizationMatch = new JCheckBox("Hybridization");
    private final JCheckBox limitClusterCount = new JCheckBox("Top level cluster count:");
    /**
     * The required cluster count runs from 1 to 1000000; the maximum level count runs from 1 to
     * 100.
     */
    private final JSpinner requiredClusterCount = new JSpinner(new SpinnerNumberModel(1, 1, 1000000, 1));
    private final JSpinner maximumLevelCount = new JSpinner(new SpinnerNumberModel(10, 1, 100, 1));

    /**
     * These defaults are what the getters return until OK or an init method changes them. Mode 3
     * means turbo.
     */
    private int mode = 3;
    private int minSize = 9;
    private boolean atomType = true;
    private boolean bondType = true;
    private boolean charge = true;
    private boolean rings = true;
    private boolean hybridization = false;
    private boolean limited = true;
    private int clusterCount = 1;
    private int levelCount = 10;

    public JKlustorOptionsDialog(Frame owner) {
        // The dialog is modal, so setVisible(true) in the tool blocks until OK or Cancel hides it.
        super(owner, "Clustering options", true);
        ButtonGroup g = new ButtonGroup();
        g.add(exact);
        g.add(fast);
        g.add(turbo);
        // hybridization matching is not available in Library MCS
        hybridizationMatch.setEnabled(false);

        // A two-column grid. The empty labels fill the second cell so that each radio button sits
        // alone on its row.
        JPanel mcs = new JPanel(new GridLayout(0, 2, 5, 2));
        mcs.setBorder(BorderFactory.createTitledBorder("MCS search"));
        mcs.add(exact);
        mcs.add(new JLabel());
        mcs.add(fast);
        mcs.add(new JLabel());
        mcs.add(turbo);
        mcs.add(new JLabel());
        mcs.add(new JLabel("Minimal MCS size:"));
        mcs.add(minMCSSize);
        mcs.add(atomTypeMatch);
        mcs.add(bondTypeMatch);
        mcs.add(chargeMatch);
        mcs.add(keepRings);
        mcs.add(hybridizationMatch);

        JPanel clus = new JPanel(new GridLayout(0, 2, 5, 2));
        clus.setBorder(BorderFactory.createTitledBorder("Clustering"));
        clus.add(limitClusterCount);
        clus.add(requiredClusterCount);
        clus.add(new JLabel("Maximum level count:"));
        clus.add(maximumLevelCount);
        // The checkbox only enables the count spinner. The spinner's value is still committed when
        // the box is unchecked, but getRequiredClusterCount then ignores it.
        limitClusterCount.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                requiredClusterCount.setEnabled(limitClusterCount.isSelected());
            }
        });

        JButton ok = new JButton("OK");
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // commit runs before the dialog hides, so the new values are already in the fields
                // when the caller's setVisible(true) returns.
                commit();
                setVisible(false);
            }
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Cancel restores the widgets from the last committed fields, so edits are not
                // shown the next time the dialog opens.
                showValues();
                setVisible(false);
            }
        });
        JPanel buttons = new JPanel();
        buttons.add(ok);
        buttons.add(cancel);

        JPanel p = new JPanel(new BorderLayout());
        p.add(mcs, BorderLayout.NORTH);
        p.add(clus, BorderLayout.CENTER);
        getContentPane().add(p, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
    }

    /**
     * Sets the MCS search options.
     *
     * @param mode 1 exact, 2 fast, 3 turbo
     */
    public void initMCS(int mode, int minMCSSize, boolean atomTypeMatch, boolean bondTypeMatch,
                        boolean chargeMatch, boolean keepRings, boolean hybridizationMatch) {
        this.mode = mode;
        this.minSize = minMCSSize;
        this.atomType = atomTypeMatch;
        this.bondType = bondTypeMatch;
        this.charge = chargeMatch;
        this.rings = keepRings;
        this.hybridization = hybridizationMatch;
        showValues();
    }

    /**
     * Sets the end of the clustering.
     *
     * @param limitClusterCount stop at the required top level cluster count
     */
    public void initClustering(boolean limitClusterCount, int requiredClusterCount,
                               int maximumLevelCount) {
        this.limited = limitClusterCount;
        this.clusterCount = requiredClusterCount;
        this.levelCount = maximumLevelCount;
        showValues();
    }

    /** shows the kept values in the fields */
    private void showValues() {
        exact.setSelected(mode == 1);
        fast.setSelected(mode == 2);
        turbo.setSelected(mode == 3);
        minMCSSize.setValue(Integer.valueOf(minSize));
        atomTypeMatch.setSelected(atomType);
        bondTypeMatch.setSelected(bondType);
        chargeMatch.setSelected(charge);
        keepRings.setSelected(rings);
        hybridizationMatch.setSelected(hybridization);
        limitClusterCount.setSelected(limited);
        requiredClusterCount.setEnabled(limited);
        requiredClusterCount.setValue(Integer.valueOf(clusterCount));
        maximumLevelCount.setValue(Integer.valueOf(levelCount));
    }

    /** takes the values of the fields */
    private void commit() {
        // Checked in order. If no button is selected, mode becomes 3; for example, selecting Fast
        // gives 2.
        mode = exact.isSelected() ? 1 : fast.isSelected() ? 2 : 3;
        // The value is read through Number and not cast to Integer directly, so any numeric value
        // the spinner holds gives an int.
        minSize = ((Number) minMCSSize.getValue()).intValue();
        atomType = atomTypeMatch.isSelected();
        bondType = bondTypeMatch.isSelected();
        charge = chargeMatch.isSelected();
        rings = keepRings.isSelected();
        limited = limitClusterCount.isSelected();
        clusterCount = ((Number) requiredClusterCount.getValue()).intValue();
        levelCount = ((Number) maximumLevelCount.getValue()).intValue();
    }

    public int getMode() {
        return mode;
    }

    public int getMinimalMCSSize() {
        return minSize;
    }

    public boolean getAtomTypeMatch() {
        return atomType;
    }

    public boolean getBondTypeMatch() {
        return bondType;
    }

    public boolean getChargeMatch() {
        return charge;
    }

    public boolean isKeepRings() {
        return rings;
    }

    /**
     * Returns the top level cluster count where the clustering stops (1 if not limited).
     */
    public int getRequiredClusterCount() {
        // The count applies only when limiting is on; for example, limited false with clusterCount
        // 5 returns 1.
        return limited ? clusterCount : 1;
    }

    public int getMaximumLevelCount() {
        return levelCount;
    }
}
