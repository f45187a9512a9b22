/*
 * Shows an error dialog whose message sits above a Details and a Close button, with a read-only
 * text area of details hidden below. The constructor builds the layout, fills both texts, packs,
 * places the dialog relative to the parent and makes it visible, so creating the dialog is enough
 * to show it. The Details button toggles the detail pane and repacks, so the window grows or
 * shrinks around it. Close only hides the dialog and does not dispose it.
 */
package beldetia.marvin.space.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Dialog that shows an error message, with the collected stack traces behind a
 * "Details" button. The dialog shows itself when it is created.
 */
public class ErrorDialog extends JDialog {

    private JLabel messageLabel;
    private JTextArea detailArea;
    private JScrollPane detailPane;
    private JButton detailButton;

    public ErrorDialog(Component parent, String title, String errorMessage,
                       String detailedErrorMessage, boolean modal) {
        // A null parent gives an ownerless dialog. Otherwise the owner is the nearest Frame found
        // by walking up from the parent's container.
        super(parent == null ? null : (Frame) SwingUtilities.getAncestorOfClass(Frame.class, parent),
              title, modal);
        messageLabel = new JLabel();
        detailArea = new JTextArea(12, 60);
        detailArea.setEditable(false);
        detailPane = new JScrollPane(detailArea);
        // Details start hidden, so the first pack sizes the dialog to the message and buttons
        // only.
        detailPane.setVisible(false);

        detailButton = new JButton("Details >>");
        detailButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                boolean show = !detailPane.isVisible();
                detailPane.setVisible(show);
                detailButton.setText(show ? "Details <<" : "Details >>");
                // Repacking is what makes the window grow to fit the 12-row by 60-column area, or
                // shrink back when it is hidden.
                pack();
            }
        });
        JButton closeButton = new JButton("Close");
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Hiding rather than disposing keeps the dialog and its texts available to be
                // shown again.
                setVisible(false);
            }
        });

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(detailButton);
        buttons.add(closeButton);

        JPanel top = new JPanel(new BorderLayout());
        top.add(messageLabel, BorderLayout.CENTER);
        top.add(buttons, BorderLayout.SOUTH);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(top, BorderLayout.NORTH);
        getContentPane().add(detailPane, BorderLayout.CENTER);

        // Both texts are set before pack so that the label's preferred size is included in the
        // computed window size.
        setErrorMessage(errorMessage);
        setDetailedErrorMessage(detailedErrorMessage);
        setMinimumSize(new Dimension(300, 100));
        pack();
        setLocationRelativeTo(parent);
        // For a modal dialog this call blocks until the dialog is hidden, so the constructor
        // returns only after Close is pressed.
        setVisible(true);
    }

    /** Sets the message shown at the top of the dialog. */
    public void setErrorMessage(String errorMessage) {
        // A null message becomes an empty label.
        messageLabel.setText(errorMessage == null ? "" : errorMessage);
    }

    /** Sets the text shown when the details are opened. */
    public void setDetailedErrorMessage(String detailedErrorMessage) {
        detailArea.setText(detailedErrorMessage == null ? "" : detailedErrorMessage);
        // Moves the caret to the start so that a long text is scrolled to its first line instead
        // of its end.
        detailArea.setCaretPosition(0);
    }
}
