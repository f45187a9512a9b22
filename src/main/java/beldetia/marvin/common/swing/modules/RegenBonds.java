/*
 * Modal dialog that edits three bond-regeneration settings and then rebuilds the bonds of one
 * document's molecules from atomic coordinates. A caller drives it through the callback action
 * strings. "show" loads the settings, builds the dialog and blocks until the user closes it. The
 * getters then return the resulting values. On OK, actionPerformed parses and validates the fields
 * and commits them to the fields shared with callback. It then clears the existing bonds and hands
 * the molecules and settings to the separately loaded "BondsFromCoords" module.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class RegenBonds implements CallbackIface, ActionListener {

    private MolPanel molPanel;
    /**
     * Index passed to MolPanel.getDocument and repaintMolComponent to pick the document to
     * rebuild.
     */
    private int cellIndex;

    private JDialog dialog;

    /**
     * True from the moment the dialog opens until OK completes; showDialog reads it after the
     * modal dialog returns.
     */
    private boolean canceled;

    private JTextField bondFudgeTextField;
    private double bondFudgeValue;

    private JTextField maxBondsTextField;

    private JCheckBox guessBondsCheckBox;
    private boolean guessBondsValue;

    /**
     * Maximum connection count per element, indexed by the number MolAtom.numOf returns;
     * Integer.MAX_VALUE means no limit. Index 0 is never shown or set.
     */
    private int[] maxBonds;


    /**
     * For "show", data must be an Object[] of {MolPanel, Integer cell index, Double cut-off,
     * Boolean guess flag, int[] max bonds}. The call returns null only after the modal dialog
     * closes. The three get actions return the current values, and getMaxBonds returns a fresh
     * copy. Unknown actions return null.
     */
    public Object callback(String action, Object data) {
        if (action.equals("show")) {
            Object[] args = (Object[])data;
            molPanel = (MolPanel)args[0];
            cellIndex = ((Integer) args[1]).intValue();
            bondFudgeValue = ((Double)args[2]).doubleValue();
            guessBondsValue = ((Boolean)args[3]).booleanValue();
            int[] mb = (int[])args[4];
            // The caller's array is copied, so the edits made on OK never reach it except through
            // getMaxBonds.
            maxBonds = new int[mb.length];
            System.arraycopy(mb, 0, maxBonds, 0, maxBonds.length);

            Frame frame = null;
            Component comp = molPanel;
            // Walks up the component tree to the enclosing Frame, which becomes the owner of the
            // modal dialog.
            while (!(comp instanceof Frame))
                comp = comp.getParent();
            frame = (Frame)comp;

            dialog = new JDialog(frame, "Regenerate Bonds from Atomic Coordinates", true);

            GridBagLayout gbl;
            // One GridBagConstraints is reused for all four panels, so each setting carries over
            // to later panels unless it is changed. The left and right insets of 10 apply to every
            // panel, and the top inset of 20 applies only to the button row.
            dialog.getContentPane().setLayout(gbl = new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();

            gbc.gridx = 0;
            gbc.gridy = 0;

            JPanel bfPanel = addBondFudgePanel(dialog);
            gbc.anchor = GridBagConstraints.WEST;
            gbc.insets.left = 10;
            gbc.insets.right = 10;
            gbl.setConstraints(bfPanel, gbc);

            JPanel mcPanel = addMaxConnectionsPanel(dialog);
            ++gbc.gridy;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbl.setConstraints(mcPanel, gbc);

            JPanel guPanel = addGuessBondsPanel(dialog);
            ++gbc.gridy;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbl.setConstraints(guPanel, gbc);

            JPanel ocpPanel = addOkCancelPanel(dialog);
            gbc.anchor = GridBagConstraints.CENTER;
            gbc.insets.top = 20;
            ++gbc.gridy;
            gbc.gridwidth = 2;
            gbc.fill = GridBagConstraints.NONE;
            gbl.setConstraints(ocpPanel, gbc);

            dialog.pack();
            // setLocationRelativeTo is looked up reflectively. If the lookup or call fails, the
            // exception is ignored and the dialog keeps its default position.
            try {
                JDialog.class.getMethod("setLocationRelativeTo",
                                        new Class[] { Component.class }).
                    invoke(dialog, new Object[] { molPanel });
            }
            catch (Exception e) {
            }

            showDialog();
        }
        else if (action.equals("getBondFudge")) {
            return new Double(bondFudgeValue);
        }
        else if (action.equals("getGuessBonds")) {
            return new Boolean(guessBondsValue);
        }
        else if (action.equals("getMaxBonds")) {
            int[] ret = new int[maxBonds.length];
            System.arraycopy(maxBonds, 0, ret, 0, ret.length);
            return ret;
        }
        return null;
    }


    /**
     * Both buttons send their action command to actionPerformed on this object, which tells them
     * apart by "ok" and "cancel".
     */
    protected JPanel addOkCancelPanel(JDialog dialog) {
        JPanel panel = new JPanel();
        dialog.getContentPane().add(panel);

        JButton button;

        panel.add(button = new JButton("OK"));
        button.setActionCommand("ok");
        button.setMnemonic('O');
        button.addActionListener(this);

        panel.add(button = new JButton("Cancel"));
        button.setActionCommand("cancel");
        button.setMnemonic('C');
        button.addActionListener(this);

        return panel;
    }


    protected JPanel addBondFudgePanel(JDialog dialog) {
        JPanel panel;
        dialog.getContentPane().add(panel = new JPanel());
        panel.setBorder(BorderFactory.createCompoundBorder(
                            BorderFactory.createTitledBorder("Bond length cut-off"),
                            BorderFactory.createEmptyBorder(0, 5, 5, 5)));

        GridBagLayout gbl;
        panel.setLayout(gbl = new GridBagLayout());

        JLabel label;

        panel.add(label = new JLabel("Value:"));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.weightx = 1;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets.right = 10;
        gbl.setConstraints(label, gbc);

        panel.add(bondFudgeTextField = new JTextField(5));
        // The field shows the current cut-off. It is read back and parsed only when OK is pressed.
        bondFudgeTextField.setText(String.valueOf(bondFudgeValue));
        ++gbc.gridx;
        gbl.setConstraints(bondFudgeTextField, gbc);

        panel.add(label = new JLabel("Two atoms can be connected if they are closer than the"));
        ++gbc.gridy;
        gbl.setConstraints(label, gbc);

        panel.add(label = new JLabel("sum of their covalent radii times the cut-off value."));
        ++gbc.gridy;
        gbl.setConstraints(label, gbc);

        return panel;
    }


    protected JPanel addMaxConnectionsPanel(JDialog dialog) {
        JPanel panel;
        dialog.getContentPane().add(panel = new JPanel());
        panel.setBorder(BorderFactory.createCompoundBorder(
                            BorderFactory.createTitledBorder("Maximum Number of Connections"),
                            BorderFactory.createEmptyBorder(0, 5, 5, 5)));

        GridBagLayout gbl;
        panel.setLayout(gbl = new GridBagLayout());

        JLabel label;

        panel.add(label = new JLabel("Values:"));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.weightx = 1;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets.right = 10;
        gbl.setConstraints(label, gbc);

        panel.add(maxBondsTextField = new JTextField(20));
        StringBuffer buf = new StringBuffer();
        boolean first = true;
        // Lists only limited elements, starting at index 1, as symbol followed by count and joined
        // by ", ". For example, if only indices 1 and 6 hold 1 and 4, the text is symbolOf(1)+"1,
        // "+symbolOf(6)+"4".
        for (int i = 1; i < maxBonds.length; ++i) {
            if (maxBonds[i] < Integer.MAX_VALUE) {
                if (!first)
                    buf.append(", ");
                buf.append(MolAtom.symbolOf(i));
                buf.append(String.valueOf(maxBonds[i]));
                first = false;
            }
        }
        maxBondsTextField.setText(buf.toString());
        ++gbc.gridx;
        gbl.setConstraints(maxBondsTextField, gbc);

        panel.add(label = new JLabel("Comma-separated list of elements and maximum"));
        ++gbc.gridy;
        gbl.setConstraints(label, gbc);

        panel.add(label = new JLabel("co-ordination numbers. Example: \"H1, C4, Cl1\""));
        ++gbc.gridy;
        gbl.setConstraints(label, gbc);

        return panel;
    }


    protected JPanel addGuessBondsPanel(JDialog dialog) {
        JPanel panel;
        dialog.getContentPane().add(panel = new JPanel());
        panel.setBorder(BorderFactory.createCompoundBorder(
                            BorderFactory.createTitledBorder("Bond types, atom charges, implicit hydrogens"),
                            BorderFactory.createEmptyBorder(0, 5, 5, 5)));

        GridBagLayout gbl;
        panel.setLayout(gbl = new GridBagLayout());

        JLabel label;

        panel.add(guessBondsCheckBox = new JCheckBox("Try to guess"));
        // The checkbox starts from the value given to "show" and is read back only on OK.
        guessBondsCheckBox.setSelected(guessBondsValue);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.weightx = 1;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets.right = 10;
        gbl.setConstraints(guessBondsCheckBox, gbc);

        ++gbc.gridy;
        panel.add(label = new JLabel("Warning! This information cannot be determined from"));
        gbl.setConstraints(label, gbc);

        ++gbc.gridy;
        panel.add(label = new JLabel("atomic coordinates accurately."));
        gbl.setConstraints(label, gbc);

        return panel;
    }


    private void showDialog() {
        // Keeps the cut-off so it can be put back if the dialog is closed without a successful OK.
        double savedBondFudgeValue = bondFudgeValue;
        canceled = true;
        // The call blocks because the dialog is modal. OK or Cancel handling runs inside it and
        // hides the dialog, and control returns here after that handler has finished.
        dialog.setVisible(true);

        if (canceled) {
            // restore!
            bondFudgeValue = savedBondFudgeValue;
        }
    }


    public void actionPerformed(ActionEvent event) {
        String command = event.getActionCommand();

        // Nothing is committed until both the cut-off and the connection list have been parsed. On
        // a bad cut-off the error is shown and the dialog stays open with every stored value
        // unchanged.
        if (command.equals("ok")) {
            double newBondFudgeValue = bondFudgeValue;
            try {
                newBondFudgeValue = Double.valueOf(bondFudgeTextField.getText()).doubleValue();
            }
            catch (NumberFormatException ex) {
                JOptionPane.showMessageDialog(dialog, "Bond cut-off must be a real number",
                                              "Invalid value", JOptionPane.ERROR_MESSAGE);
                return;
            }

            // Every element starts unlimited, so any element left out of the text loses its
            // previous limit.
            int[] cols = new int[maxBonds.length];
            try {
                for (int i = 0; i < cols.length; ++i)
                    cols[i] = Integer.MAX_VALUE;

                // Tokens are split on commas, semicolons and whitespace, so "H1;C4" and "H1 C4"
                // parse the same as "H1, C4".
                StringTokenizer tokenizer = new StringTokenizer(maxBondsTextField.getText(), ",; \t\r\n");
                while (tokenizer.hasMoreTokens()) {
                    String tok = tokenizer.nextToken();
                    int i = 0;
                    // Scans leading letters but stops before the last character, so at least one
                    // character is left for the count. For "Cl1" the scan stops at i=2, giving
                    // "Cl". For "C4" it stops at i=1, giving "C".
                    while (i < tok.length() - 1) {
                        int c = tok.charAt(i);
                        if ((c >= 'a') && (c <= 'z'))
                            ;
                        else if ((c >= 'A') && (c <= 'Z'))
                            ;
                        else
                            break;
                        ++i;
                    }
                    // A token that starts with a non-letter, such as "12", gives i=0 and is
                    // skipped.
                    if (i > 0) {
                        int an = MolAtom.numOf(tok.substring(0, i));
                        // Symbols for which numOf does not return a positive number are ignored
                        // without an error.
                        if (an > 0) {
                            int j = i;
                            int col = 0;
                            // Reads the decimal digits that follow and stops at the first
                            // non-digit, so "C4x" sets 4. A token with no digit after the letters,
                            // such as "Cl" (scanned as "C" then 'l'), changes nothing.
                            while (i < tok.length()) {
                                int d = tok.charAt(i);
                                if ((d < '0') || (d > '9'))
                                    break;
                                col = col * 10 + (d - '0');
                                ++i;
                            }
                            if (i > j)
                                cols[an] = col;
                        }
                    }
                }
            }
            catch (NumberFormatException ex) {
                JOptionPane.showMessageDialog(dialog,
                                              "Syntax error in definition of the maximum number of connection",
                                              "Invalid value", JOptionPane.ERROR_MESSAGE);
                return;
            }
            bondFudgeValue = newBondFudgeValue;
            // The parsed values are copied into the existing maxBonds array rather than replacing
            // it, so calc passes this same array to the module.
            System.arraycopy(cols, 0, maxBonds, 0, cols.length);

            guessBondsValue = guessBondsCheckBox.isSelected();
            // The dialog is hidden before the bonds are recalculated. canceled is cleared only
            // after calc returns, so showDialog does not restore the old cut-off.
            dialog.setVisible(false);
            calc();
            canceled = false;
        }
        else if (command.equals("cancel")) {
            // canceled stays true, so showDialog puts back the saved cut-off.
            dialog.setVisible(false);
        }
    }


    /**
     * Strips every bond from each given molecule so the module starts from atoms only.
     */
    private void clearBonds(Molecule[] mols) {
        for (int i = 0; i < mols.length; ++i) {
            Molecule mol = mols[i];
            mol.removeAllBonds();
        }
    }


    /**
     * The module's callback receives a null action and an Object[] of {non-empty molecules, Double
     * cut-off, Integer 1 or 0 for the guess flag, the maxBonds array}. If the document at
     * cellIndex is null, nothing is cleared or recalculated.
     */
    private void calc() {
        CallbackIface bcmod;

        bcmod = (CallbackIface)MarvinModule.load("BondsFromCoords", molPanel);
        try {
            int ci = cellIndex;
            Object[] args = new Object[4];
            args[1] = new Double(bondFudgeValue);
            args[2] = new Integer(guessBondsValue ? 1 : 0);
            args[3] = maxBonds;

            MDocument doc = molPanel.getDocument(ci);
            if (doc != null) {
                Molecule[] mols = doc.getAllNonEmptyMolecules();
                // Bonds are removed before the module runs, so if it then fails the molecules are
                // left without bonds.
                clearBonds(mols);
                args[0] = mols;
                bcmod.callback(null, args);
                molPanel.repaintMolComponent(ci);
            }
        }
        catch (SecurityException ex) {
            molPanel.getErrorDisplay().firewallError(ex, null);
        }
        catch (Throwable ex) {
            molPanel.getErrorDisplay().error("Error in module BondsFromCoords",
                                             ex);
        }
    }

}
