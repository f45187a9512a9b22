package beldetia.clustering.gui.component;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Shows the progress of a long task in a panel: a message, a progress bar with a note, named
 * information values and a Cancel button.
 */
public class ProgressMonitorPanel extends JPanel {

    private final JLabel message = new JLabel(" ");
    private final JLabel note = new JLabel(" ");
    private final JProgressBar bar = new JProgressBar();
    private final JPanel info = new JPanel(new GridLayout(0, 2, 10, 2));
    private JLabel[] values = new JLabel[0];
    private volatile boolean canceled = false;

    public ProgressMonitorPanel() {
        super(new BorderLayout(5, 5));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        JPanel top = new JPanel(new GridLayout(0, 1, 2, 2));
        top.add(message);
        top.add(bar);
        top.add(note);
        add(top, BorderLayout.NORTH);
        add(info, BorderLayout.CENTER);
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                canceled = true;
            }
        });
        JPanel buttons = new JPanel();
        buttons.add(cancel);
        add(buttons, BorderLayout.SOUTH);
    }

    /**
     * Adds the information values of the given names (set by {@link #setInformationString}).
     */
    public void addInformationPanel(String[] names) {
        JLabel[] v = new JLabel[values.length + names.length];
        System.arraycopy(values, 0, v, 0, values.length);
        for (int i = 0; i < names.length; i++) {
            info.add(new JLabel(names[i] + ":"));
            v[values.length + i] = new JLabel("");
            info.add(v[values.length + i]);
        }
        values = v;
    }

    public void setMessage(String s) {
        message.setText(s);
    }

    public void setNote(String s) {
        note.setText(s);
    }

    /**
     * Starts a new task: the range of the progress values, no note, not canceled.
     */
    public void reset(int min, int max) {
        bar.setMinimum(min);
        bar.setMaximum(max);
        bar.setValue(min);
        note.setText(" ");
        canceled = false;
    }

    public void setProgressValue(int p) {
        bar.setValue(p);
    }

    public void setInformationString(int i, String s) {
        values[i].setText(s);
    }

    /**
     * Returns true once Cancel was pressed since the last reset.
     */
    public boolean isCanceled() {
        return canceled;
    }
}
