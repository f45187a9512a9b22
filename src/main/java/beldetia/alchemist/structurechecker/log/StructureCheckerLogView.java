/*
 * Swing panel that renders a structure-checker log as the header text followed by one read-only
 * table per source file, inside a white, vertically scrolling container. Each call to showLog
 * empties the container and rebuilds it. The tables are filled by reading the log's
 * package-visible maps and temporary files directly, flushing each writer first so the table shows
 * every entry added so far. The scroll pane and inner container are created lazily, once, by their
 * getters.
 */
package beldetia.alchemist.structurechecker.log;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

public class StructureCheckerLogView extends JPanel {

    private JScrollPane  scroll = null;
    private JPanel container = null;

    public StructureCheckerLogView() {
        super(new BorderLayout());
        add(getScroll(), BorderLayout.CENTER);
    }

    /**
     * The horizontal scrollbar is never shown, so content is fitted to the viewport width rather
     * than scrolled sideways.
     */
    private JScrollPane getScroll() {
        if (scroll==null) {
            scroll = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                    JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            scroll.setViewportView(getInnerContainer());

        }
        return scroll;
    }

    private JPanel getInnerContainer() {
        if (container == null) {
            container = new JPanel();
            container.setLayout(new BoxLayout(container, BoxLayout.Y_AXIS));
            container.setBackground(Color.WHITE);
            container.setOpaque(true);
            container.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
        }
        return container;
    }

    /**
     * Clearing happens before the null check, so passing null leaves an empty panel.
     */
    public void showLog(StructureCheckerLog log) {
        getInnerContainer().removeAll();

        if (log == null) return;
        // sort the list of input file names
        final File[] files = log.loggers.keySet().toArray(new File[0]);
        Arrays.sort(files, new Comparator<File>() {
            public int compare(File o1, File o2) {
                return o1.getAbsolutePath().compareTo(o2.getAbsolutePath());
            }
        });

        final JTextArea header = new JTextArea(log.getHeaderData());
        header.setOpaque(false);
        header.setBorder(null);
        header.setEditable(false);
        getInnerContainer().add(Box.createVerticalStrut(20));
        getInnerContainer().add(header);
        for (int i = 0; i < files.length; i++) {
            getInnerContainer().add(Box.createVerticalStrut(20));
            addData(log, files[i]);
        }
    }

    /**
     * Builds a four-column model whose first row holds the column titles, because the real table
     * header is hidden. Every cell's text width, padded with a space on each side, is measured,
     * and the widest per column becomes that column's preferred width.
     */
    private void addData(StructureCheckerLog log, File file) {
        final JLabel label = new JLabel();
        final DefaultTableModel model = new DefaultTableModel(
                new Object[]{"Structure", "Problem", "Applied Fix", "Fixed"}, 0);
        final int[] prefColWidth = new int[4];
        try {
            final FileWriter writer = log.loggers.get(file);
            // Flush so lines still buffered in the writer are present when the temporary file is
            // read.
            writer.flush();
            final BufferedReader reader = new BufferedReader(new FileReader(log.writers.get(log.loggers.get(file))));
            // the column titles form the first row of the table
            String line = "Structure\tProblem\tApplied Fix\tFixed";
            while (line != null) {
                // Each line is expected to have at least four tab-separated fields, as addEntry
                // writes them; data[i] is indexed for all four columns.
                final String[] data = line.split("\t");
                model.addRow(data);
                for (int i = 0; i < prefColWidth.length; i++) {
                    final int w = SwingUtilities.computeStringWidth(label.getFontMetrics(label.getFont()), " " + data[i] + " ");
                   if (w > prefColWidth[i]) prefColWidth[i] = w;
                }
                line = reader.readLine();
            }
            reader.close();

        } catch (IOException e) {
        }

        // Overridden so that no cell can be edited.
        final JTable table = new JTable(model) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        // Hidden because the first model row already shows the titles.
        table.setTableHeader(null);
        // Auto-resize is off so the measured preferred widths are kept instead of being stretched
        // to the panel.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.setGridColor(Color.WHITE);

        for (int i = 0; i < prefColWidth.length; i++) {
            table.getColumnModel().getColumn(i).setPreferredWidth(prefColWidth[i]);
        }

        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        final JPanel holder = new JPanel(new BorderLayout());
        holder.setOpaque(false);
        // Placed WEST so the table keeps its preferred width rather than filling the holder.
        holder.add(table, BorderLayout.WEST);
        JLabel title = new JLabel("Input file: " + file.getAbsolutePath());
        title.setOpaque(false);
        holder.add(title, BorderLayout.NORTH);
        getInnerContainer().add(Box.createVerticalStrut(10));
        getInnerContainer().add(holder);
    }
}
