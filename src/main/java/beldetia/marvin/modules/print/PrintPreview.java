/*
 * Builds, on the event thread, a non-modal window that shows one page image at a time with
 * previous and next buttons. The page field is shared by the buttons and the update step, and the
 * update step re-renders the current page on each change. Pages use the default PageFormat.
 */
package beldetia.marvin.modules.print;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.print.PageFormat;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Shows the pages of the viewer's cells in a window, page by page.
 */
public class PrintPreview extends AbstractPrintControl {

    /**
     * This is the zero-based index of the page shown. The buttons are disabled at the ends, which
     * keeps it between 0 and the page count minus 1.
     */
    private int page = 0;

    public PrintPreview() {
    }

    public void doPrint() {
        SwingUtilities.invokeLater(this::show);
    }

    private void show() {
        final PageFormat pf = new PageFormat();
        final JDialog d = new JDialog(SwingUtilities.getWindowAncestor(view), "Print Preview");
        final JLabel picture = new JLabel();
        final JLabel number = new JLabel();
        final JButton prev = new JButton("<");
        final JButton next = new JButton(">");
        final Runnable update = () -> {
            // The page is rendered at 150 dpi and scaled to 1.2 times its size in points. For
            // example, a 612-point-wide page renders 1275 pixels wide and is shown 734 pixels
            // wide.
            Image img = pageImage(pf, page).getScaledInstance(
                (int) (pf.getWidth() * 1.2), (int) (pf.getHeight() * 1.2), Image.SCALE_SMOOTH);
            picture.setIcon(new ImageIcon(img));
            number.setText((page + 1) + " / " + table.getPageCount());
            prev.setEnabled(page > 0);
            // With a single page both buttons are disabled.
            next.setEnabled(page < table.getPageCount() - 1);
        };
        prev.addActionListener(e -> {
            page--;
            update.run();
        });
        next.addActionListener(e -> {
            page++;
            update.run();
        });
        JPanel bar = new JPanel(new FlowLayout());
        bar.add(prev);
        bar.add(number);
        bar.add(next);
        d.getContentPane().add(new JScrollPane(picture), BorderLayout.CENTER);
        d.getContentPane().add(bar, BorderLayout.SOUTH);
        // The first page is rendered before pack so that the window sizes itself to the image.
        update.run();
        d.pack();
        d.setLocationRelativeTo(view);
        d.setVisible(true);
    }
}
