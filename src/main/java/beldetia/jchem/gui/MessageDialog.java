package beldetia.jchem.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.sql.SQLException;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Message boxes of the database GUI.
 */
public class MessageDialog {

    private MessageDialog() {
    }

    /**
     * Shows an information message and waits until it is closed.
     */
    public static void showMessage(Component parent, String message) {
        JOptionPane.showMessageDialog(parent, message, "Message",
                                      JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Shows an error with its message (its class name if it has none).
     */
    public static void showErrorMessage(Component parent, Throwable e) {
        String msg = e.getMessage();
        if (msg == null || msg.length() == 0) {
            msg = e.getClass().getName();
        }
        JOptionPane.showMessageDialog(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Shows a database error: the message, SQL state and vendor code of each exception of the
     * chain.
     */
    public static void showSQLMessage(Component parent, SQLException e) {
        StringBuffer sb = new StringBuffer();
        for (SQLException x = e; x != null; x = x.getNextException()) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(x.getMessage());
            if (x.getSQLState() != null) {
                sb.append("\nSQL state: " + x.getSQLState());
            }
            if (x.getErrorCode() != 0) {
                sb.append("\nError code: " + x.getErrorCode());
            }
        }
        JOptionPane.showMessageDialog(parent, sb.toString(), "Database error",
                                      JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Shows a window with the message and returns it at once; the caller disposes of it when
     * the work is done.
     */
    public static JFrame showWaitMessage(String message) {
        JFrame frame = new JFrame("Please wait");
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(20, 30, 20, 30));
        panel.add(new JLabel(message), BorderLayout.CENTER);
        frame.getContentPane().add(panel);
        frame.pack();
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        frame.setLocation((screen.width - frame.getWidth()) / 2,
                          (screen.height - frame.getHeight()) / 2);
        frame.setVisible(true);
        frame.paint(frame.getGraphics());
        return frame;
    }
}
