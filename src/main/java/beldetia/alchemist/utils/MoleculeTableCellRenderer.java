package beldetia.alchemist.utils;

import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Renderer class for molecule cells in a molecule grid.
 */
public class MoleculeTableCellRenderer extends JComponent implements TableCellRenderer {

	private static final long serialVersionUID = -6909830842650161321L;
	private Molecule molecule;

	/**
	 * A container panel for molecule images.
	 */
	private JPanel panel;

	/**
	 * A label for labelling molecules.
	 */
	private JLabel label;

	/**
	 * Specifies whether molecule cells display a custom label.
	 */
	private Boolean useCustomLabel;

	/**
	 * Specifies whether molecule cell labels are visible.
	 */
	private Boolean isLabelVisible;

	/**
	 * The labels for the molecules if {@link #useCustomLabel} is true.
	 */
	private Map<Integer, String> customLabels;

	/**
	 * Molecule renderer's display options.
	 */
	private int dispOpts = AlchemistMoleculePainter.DEFAULT_DISPLAY_OPTIONS;

	/**
	 * <p>
	 * Key for a clientproperty of a table, it specifies whether the molecule labels are visible for its cells.
	 * </p>
	 * <p>
	 * <em>Valid values</em>: Boolean object.
	 * </p>
	 */
	public static final String PROPERTY_KEY_IS_LABEL_VISIBLE = "MoleculeTableCellRenderer_isLabelVisible";

	/**
	 * <p>
	 * Key for a clientproperty of a table, it contains the faked current row number of the table if its data model is not direct representation for its record since only a small portion
	 * of all the molecules are fetched to the data model.
	 * </p>
	 * <p>
	 * <em>Valid values</em>: Integer (>= 0).
	 * </p>
	 * <p>
	 * <em>Default value</em>: 0.
	 * </p>
	 */
	public static final String PROPERTY_KEY_CURRENT_ROW_NUM = "MoleculeTableCellRenderer_CurrentRowNum";

	/**
	 * <p>
	 * Key for a clientproperty of a table, it contains the total number of molecules in a {@link ReaderTableModel} record.
	 * </p>
	 * <p>
	 * <em>Valid values</em>: Integer (>= 0).
	 * </p>
	 * <p>
	 * <em>Default value</em>: unknown.
	 * </p>
	 */
	public static final String PROPERTY_KEY_MOLECULE_COUNT = "MoleculeTableCellRenderer_MoleculeCount";

	/**
	 * <p>
	 * The key for a clientproperty of a table, it specifies whether the molecule cells have to display a custom label in their label components.
	 * </p>
	 * <p>
	 * <em>Valid values</em>: Boolean object.
	 * </p>
	 * <p>
	 * <em>Default value</em>: Boolean.FALSE
	 * </p>
	 */
	public static final String PROPERTY_KEY_USE_CUSTOM_LABEL = "MoleculeTableCellRenderer_IsCustomLabelVisible";

	/**
	 * <p>
	 * The key for a clientproperty of a table, it specifies the tags which belongs to the molecule cells, if 'useCustomLabel' flag is set true, otherwise this property is ignored.
	 * </p>
	 * <p>
	 * <em>Valid values</em>: Map object.
	 * </p>
	 * <p>
	 * <em>Default value</em>: null.
	 * </p>
	 */
	public static final String PROPERTY_KEY_CUSTOM_LABELS = "MoleculeTableCellRenderer_CustomLabels";

	/**
	 * Creates a new molecule renderer that can be used for the table simply displaying moelcules in cells.
	 */
	public MoleculeTableCellRenderer() {
		super();

		// Initialize members
		panel = new JPanel();
		// The panel is transparent so the table background shows behind the label and molecule.
		panel.setOpaque(false);
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		label = new JLabel();

		label.setAlignmentX(Component.CENTER_ALIGNMENT);
		panel.add(label);
		// The panel holds the label above this component, and the panel is what the table renders.
		panel.add(this);
	}

	/**
	 * Overridden for rendering molecule cells.
	 * 
	 * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
	 */
	public void paintComponent(Graphics g) {
		super.paintComponent(g);

		if (molecule != null) {
			// Nothing is drawn for an empty cell, whose value is null.
			AlchemistMoleculePainter.drawMolecule(0, 0, molecule, g, getSize(), dispOpts);
		}
	}

	/**
	 * @return the display options of the molecule renderer
	 */
	public int getDispOpts() {
		return dispOpts;
	}

	/**
	 * Sets the display options of the molecule renderer. If this is not called or set to an invalid value, {@link AlchemistMoleculePainter}
	 * 's DEFAULT_DISPLAY_OPTIONS will be used.
	 * 
	 * @param dispOpts
	 *            the dispOpts to set
	 */
	public void setDispOpts(int dispOpts) {
		this.dispOpts = dispOpts;
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
	 */
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

		if (isSelected) {
			panel.setBorder(BorderFactory.createLineBorder(Color.BLUE));
		} else {
			panel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		}

		// The value must be a Molecule or null, otherwise the cast throws ClassCastException.
		molecule = (Molecule) value;

		isLabelVisible = (Boolean) table.getClientProperty(PROPERTY_KEY_IS_LABEL_VISIBLE);

		if (isLabelVisible != null && (isLabelVisible).booleanValue()) {
			if (molecule != null) {
				useCustomLabel = (Boolean) table.getClientProperty(PROPERTY_KEY_USE_CUSTOM_LABEL);
				if (useCustomLabel != null && (useCustomLabel).booleanValue()) {
					customLabels = (Map) table.getClientProperty(PROPERTY_KEY_CUSTOM_LABELS);
					if (customLabels != null) {
						// Custom labels are keyed by cell index row * columnCount + column; row 1,
						// column 2 of a 4-column table is key 6.
						String text = customLabels.get(Integer.valueOf(row * table.getColumnCount() + column));
						label.setText((text == null) ? "" : text);
					} else {
						label.setText("");
					}
				} else {
					Integer currentRowNum = (Integer) table.getClientProperty(PROPERTY_KEY_CURRENT_ROW_NUM);
					Integer moleculeCount = (Integer) table.getClientProperty(PROPERTY_KEY_MOLECULE_COUNT);
					String labelData = null;
					if (currentRowNum != null) {
						// The number shown is 1-based and offset by the current row number; with
						// current row 5, row 1, column 2 and 4 columns it shows 5*4 + 1*4 + 2 + 1
						// = 27.
						labelData = String.valueOf(currentRowNum.intValue() * table.getColumnCount() + row * table.getColumnCount() + column + 1);
					}
					// The total count is appended only when the count property is set, for example
					// "[ 27/100 ]".
					label.setText((labelData == null) ? "" : "[ " + labelData + ((moleculeCount == null) ? "" : "/" + String.valueOf(moleculeCount)) + " ]");
				}
			} else {
				label.setText("");
			}

		} else {
			label.setText("");
		}

		return panel;
	}
}
