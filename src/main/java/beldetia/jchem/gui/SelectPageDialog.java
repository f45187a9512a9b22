package beldetia.jchem.gui;

import beldetia.util.IntVector;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Asks for the page of the hit list to show.
 */
public class SelectPageDialog extends JDialog {

    private int selectedPage = 0;
    private final JSpinner pageSpinner;

    /**
     * @param hits the hit list
     * @param cellCount number of hits on a page
     * @param page the current page (from 1)
     */
    public SelectPageDialog(IntVector hits, int cellCount, int page) {
        setTitle("Go to page");
        int size = hits == null ? 0 : hits.size();
        int pages = Math.max(1, (int) Math.ceil((double) size / Math.max(1, cellCount)));
        pageSpinner = new JSpinner(new SpinnerNumberModel(Math.min(Math.max(page, 1), pages),
                                                          1, pages, 1));
        JPanel center = new JPanel(new FlowLayout());
        center.add(new JLabel("Page (1-" + pages + "):"));
        center.add(pageSpinner);
        JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton ok = new JButton("OK");
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                selectedPage = ((Number) pageSpinner.getValue()).intValue();
                dispose();
            }
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                selectedPage = 0;
                dispose();
            }
        });
        south.add(ok);
        south.add(cancel);
        getContentPane().add(center, BorderLayout.CENTER);
        getContentPane().add(south, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(ok);
        pack();
    }

    /**
     * Returns the chosen page, 0 if the dialog was cancelled.
     */
    public int getSelectedPage() {
        return selectedPage;
    }
}
