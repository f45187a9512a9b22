/*
 * Searches the records' text fields for a word and scrolls the view to the next record that
 * contains it. Commands arrive through callback. "show" opens a non-modal dialog that is built
 * once, and "findAgain" repeats the search. Each search reads the word and case flag from the
 * dialog, fires a "word" property change, then scans the records from just after lastRecord and
 * wraps around. lastRecord persists between searches, but pressing Find or Enter resets it to -1
 * so the scan starts at record 0.
 */
package beldetia.marvin.view.swing.modules;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.view.swing.ViewHandler;

/**
 * Finds a word in the text fields of the records of the view. The view is
 * scrolled to the next record containing the word, and the word is
 * highlighted in the text cells. Driven through callbacks:
 * "setViewHandler", "addPropertyChangeListener", "show" (with the owner
 * window) and "findAgain". Listeners are told of the "word" property.
 */
public class FindText implements CallbackIface, FindInfo {

    private ViewHandler viewHandler;
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private String word = "";
    private boolean matchCase = false;
    /**
     * Index of the record last found; -1 makes the next scan start at record 0.
     */
    private int lastRecord = -1;
    private JDialog dialog;
    private JTextField wordField;
    private JCheckBox matchCaseBox;

    /**
     * Unknown commands are ignored and null is always returned. An arg of the wrong type for its
     * command throws ClassCastException.
     */
    public Object callback(String cmd, Object arg) {
        if (cmd.equals("setViewHandler")) {
            viewHandler = (ViewHandler) arg;
        } else if (cmd.equals("addPropertyChangeListener")) {
            pcs.addPropertyChangeListener((PropertyChangeListener) arg);
        } else if (cmd.equals("show")) {
            show((Window) arg);
        } else if (cmd.equals("findAgain")) {
            find();
        }
        return null;
    }

    public String getWord() {
        return word;
    }

    public boolean getMatchCase() {
        return matchCase;
    }

    private void show(Window owner) {
        // Built on the first show only; later calls just make it visible again and keep the first
        // owner.
        if (dialog == null) {
            if (owner instanceof Frame) {
                dialog = new JDialog((Frame) owner, "Find", false);
            } else if (owner instanceof Dialog) {
                dialog = new JDialog((Dialog) owner, "Find", false);
            } else {
                dialog = new JDialog((Frame) null, "Find", false);
            }
            wordField = new JTextField(word, 20);
            matchCaseBox = new JCheckBox("Match case", matchCase);
            JButton findButton = new JButton("Find");
            JButton closeButton = new JButton("Close");
            ActionListener findListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // A search started from the dialog restarts at record 0, whereas findAgain
                    // continues after the previous hit.
                    lastRecord = -1;
                    find();
                }
            };
            findButton.addActionListener(findListener);
            wordField.addActionListener(findListener);
            closeButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    dialog.setVisible(false);
                }
            });
            JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
            top.add(new JLabel("Find:"));
            top.add(wordField);
            top.add(matchCaseBox);
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            buttons.add(findButton);
            buttons.add(closeButton);
            dialog.getContentPane().add(top, BorderLayout.CENTER);
            dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
            dialog.getRootPane().setDefaultButton(findButton);
            dialog.pack();
            dialog.setLocationRelativeTo(owner);
        }
        dialog.setVisible(true);
    }

    /**
     * Scrolls to the next record whose text fields contain the word.
     */
    private void find() {
        String old = word;
        // Until the dialog exists, the previous word and case flag are kept. The initial word is
        // empty, so such a search returns right after firing the event.
        if (wordField != null) {
            word = wordField.getText();
            matchCase = matchCaseBox.isSelected();
        }
        // Fired before the empty-word check, so listeners also learn of an empty word.
        // PropertyChangeSupport sends nothing when the old and new words are equal.
        pcs.firePropertyChange("word", old, word);
        if (word.length() == 0 || viewHandler == null) {
            return;
        }
        int n = viewHandler.getNumRecords();
        // Visits each record once, starting after lastRecord: with n = 5 and lastRecord = 3 the
        // order is 4, 0, 1, 2, 3, so the previous hit is checked last. With n = 0 the loop is
        // skipped and the not-found message shows.
        for (int k = 1; k <= n; k++) {
            int rec = (lastRecord + k) % n;
            String[] values = viewHandler.readTextFieldValues(rec, null);
            if (values != null && contains(values)) {
                lastRecord = rec;
                viewHandler.setTopLeft(rec);
                return;
            }
        }
        JOptionPane.showMessageDialog(dialog, "\"" + word + "\" not found.", "Find",
                                      JOptionPane.INFORMATION_MESSAGE);
    }

    private boolean contains(String[] values) {
        // Without match case, both the word and the values are lowercased; null field values are
        // skipped.
        String w = matchCase ? word : word.toLowerCase();
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                String v = matchCase ? values[i] : values[i].toLowerCase();
                if (v.indexOf(w) >= 0) {
                    return true;
                }
            }
        }
        return false;
    }
}
