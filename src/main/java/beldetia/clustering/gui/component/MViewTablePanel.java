/*
 * Lists the members of a cluster as a one-column JTable of molecules. Three parallel lists stay
 * index-aligned, and row r uses element r of each. The model reads molecules from mols, and the
 * renderer reads the background kind from flags. A single Renderer panel is reused for every cell
 * and paints the molecule with a MolPrinter. addNode appends one row and reports it to the table;
 * clear empties all three lists at once.
 */
package beldetia.clustering.gui.component;

import beldetia.clustering.MBaseNode;
import beldetia.marvin.MolPrinter;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * The members of a cluster in a table of structures. The background tells the kind of the member:
 * {@link #topLevelColor} for a top level cluster, {@link #innerLevelColor} for an inner cluster,
 * white for a structure.
 */
public class MViewTablePanel extends JPanel {

    public static final Color topLevelColor = new Color(255, 235, 205);
    public static final Color innerLevelColor = new Color(225, 240, 255);

    /**
     * These three lists must always have the same length. addNode and clear are the only methods
     * that change them, and both change all three together.
     */
    private final ArrayList<MBaseNode> nodes = new ArrayList<MBaseNode>();
    private final ArrayList<Molecule> mols = new ArrayList<Molecule>();
    private final ArrayList<Integer> flags = new ArrayList<Integer>();
    private final AbstractTableModel model = new AbstractTableModel() {
        public int getRowCount() {
            return mols.size();
        }

        public int getColumnCount() {
            return 1;
        }

        public String getColumnName(int c) {
            return "Members";
        }

        public Class getColumnClass(int c) {
            return Molecule.class;
        }

        public Object getValueAt(int r, int c) {
            return mols.get(r);
        }
    };
    private final JTable table = new JTable(model);

    public MViewTablePanel() {
        super(new BorderLayout());
        // Rows are 120 pixels high, so each cell is tall enough for a structure drawing.
        table.setRowHeight(120);
        table.setDefaultRenderer(Molecule.class, new Renderer());
        add(new JScrollPane(table), BorderLayout.CENTER);
    }

    /** draws the structure on the background of its kind */
    private class Renderer extends JPanel implements TableCellRenderer {
        private final MolPrinter printer = new MolPrinter();

        public Component getTableCellRendererComponent(JTable t, Object value, boolean sel,
                                                       boolean focus, int row, int col) {
            // The selection colour overrides the kind: flag 0 gives topLevelColor, 1 gives
            // innerLevelColor, and any other value gives white.
            int f = flags.get(row).intValue();
            Color c = sel ? t.getSelectionBackground()
                          : f == 0 ? topLevelColor : f == 1 ? innerLevelColor : Color.WHITE;
            setBackground(c);
            // The printer gets the same colour as the panel so that the area behind the molecule
            // matches the cell.
            printer.setBackgroundColor(c);
            printer.setMol((Molecule) value);
            return this;
        }

        public void paintComponent(Graphics g) {
            super.paintComponent(g);
            // The drawing scale is capped at 28. For example, a small molecule that could fit at
            // 40 is drawn at 28, while a large one is shrunk to the cell size.
            double s = printer.maxScale(getSize());
            printer.setScale(s > 28 ? 28 : s);
            printer.paint((Graphics2D) g, getSize());
        }
    }

    public void clear() {
        nodes.clear();
        mols.clear();
        flags.clear();
        model.fireTableDataChanged();
    }

    /**
     * Adds a row for the node.
     *
     * @param flag 0 top level cluster, 1 inner cluster, 2 structure
     */
    public void addNode(MBaseNode node, int flag) {
        nodes.add(node);
        mols.add(node.getMolecule());
        flags.add(Integer.valueOf(flag));
        // Only the new last row is reported; for example, the third addNode reports row 2.
        model.fireTableRowsInserted(mols.size() - 1, mols.size() - 1);
    }
}
