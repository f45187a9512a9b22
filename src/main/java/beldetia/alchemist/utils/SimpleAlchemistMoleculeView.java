package beldetia.alchemist.utils;

import beldetia.struc.Molecule;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;

public class SimpleAlchemistMoleculeView extends AbstractAlchemistMoleculeView {

	private static final long serialVersionUID = 6429374294058734448L;

	private boolean useCustomLabel;

	private final Map<Integer, String> customLabels;

	/**
	 * Sets the use label flag to the given value.
	 * 
	 * @param useCustomLabel
	 *            true or false, depending on the use label flag
	 */
	public void setUseCustomLabel(boolean useCustomLabel) {
		this.useCustomLabel = useCustomLabel;
		// The flag is mirrored as a table client property, because the cell renderer reads it from
		// there.
		view.putClientProperty(MoleculeTableCellRenderer.PROPERTY_KEY_USE_CUSTOM_LABEL, Boolean.valueOf(useCustomLabel));
	}

	/**
	 * Returns the value of the use label flag.
	 * 
	 * @return use label flag
	 */
	public boolean isUseCustomLabel() {
		return useCustomLabel;
	}

	/**
	 * Constructs an AlchemistMoleculeView with the givven row and col numbers with label and the table label will be created but not
	 * visible.
	 * 
	 * @param rowNum
	 *            the row number of the table
	 * @param colNum
	 *            the column number of the table
	 */
	public SimpleAlchemistMoleculeView(int rowNum, int colNum) {
		super(rowNum, colNum);
		useCustomLabel = false;
		customLabels = new HashMap<Integer, String>();
		initialize();
	}

	/**
	 * Constructs an AlchemistMoleculeView with the given row and col numbers with the label of the table and the number of the molecules
	 * visible. If the constructor called with "isMethodLabelVisible" true, the use label false.
	 * 
	 * @param rowNum
	 *            the row number of the table
	 * @param colNum
	 *            the column number of the table
	 * @param isMoleculeLabelVisible
	 *            true to make the label visible, false otherwise
	 */
	public SimpleAlchemistMoleculeView(int rowNum, int colNum, boolean isMoleculeLabelVisible) {
		super(rowNum, colNum, isMoleculeLabelVisible);
		useCustomLabel = false;
		customLabels = new HashMap<Integer, String>();
		initialize();
	}

	/**
	 * Constructs an AlchemistMoleculeView with the givven row and col numbers and the label of the molecules visible and the use custom
	 * label is visible. "isMoleculeLabelVsible".
	 * 
	 * @param rowNum
	 *            the row number of the table
	 * @param colNum
	 *            the column number of the table
	 * @param isMoleculeLabelVisible
	 *            true to make the label visible, false otherwise
	 * @param isUseCustomLabel
	 */
	public SimpleAlchemistMoleculeView(int rowNum, int colNum, boolean isMoleculeLabelVisible, boolean isUseCustomLabel) {
		// The custom-label flag is passed to the superclass where the other constructors pass
		// label visibility, and isMoleculeLabelVisible is not used.
		super(rowNum, colNum, isUseCustomLabel);
		this.useCustomLabel = isUseCustomLabel;
		customLabels = new HashMap<Integer, String>();
		initialize();
	}

	/**
	 * Sets the molecule in the table.
	 * 
	 * @param rowIndex
	 *            the row index
	 * @param columnIndex
	 *            the column index
	 * @param molecule
	 *            the molecule which is set
	 */
	public void setMolecule(int rowIndex, int columnIndex, Molecule molecule) {
		// Indices outside the grid are ignored without error.
		if (rowIndex < 0 || columnIndex < 0 || rowIndex > rowNum - 1 || columnIndex > colNum - 1) {
			return;
		}
		dataModel.setValueAt(molecule, rowIndex, columnIndex);

	}

	/**
	 * Gets the molecule from the row col position.
	 * 
	 * @param rowIndex
	 *            the row index
	 * @param columnIndex
	 *            the column index
	 * @return the molecule from the row-col position
	 */
	public Molecule getMolecule(int rowIndex, int columnIndex) {
		if (rowIndex < 0 || columnIndex < 0 || rowIndex > rowNum - 1 || columnIndex > colNum - 1) {
			return null;
		}
		// A cell that holds no Molecule yields null.
		if (dataModel.getValueAt(rowIndex, columnIndex) instanceof Molecule) {
			return (Molecule) dataModel.getValueAt(rowIndex, columnIndex);
		}

		return null;
	}

	/**
	 * Initializes the class.
	 */
	private void initialize() {
		view.setCellSelectionEnabled(false);
		view.setBorder(BorderFactory.createLineBorder(Color.WHITE));
		view.putClientProperty(MoleculeTableCellRenderer.PROPERTY_KEY_USE_CUSTOM_LABEL, Boolean.valueOf(useCustomLabel));
		view.putClientProperty(MoleculeTableCellRenderer.PROPERTY_KEY_CURRENT_ROW_NUM, Integer.valueOf(0));
		// The renderer gets this same map, so later label changes show on the next repaint.
		view.putClientProperty(MoleculeTableCellRenderer.PROPERTY_KEY_CUSTOM_LABELS, customLabels);
	}

	public void setMoleculeBackground(Color color) {
		view.setBackground(color);
	}

	/**
	 * Sets the custom label for a molecule.
	 * 
	 * @param rowIndex
	 * @param columnIndex
	 * @param label
	 */
	public void setMoleculeLabel(int rowIndex, int columnIndex, String label) {
		if (rowIndex < 0 || columnIndex < 0 || rowIndex > rowNum - 1 || columnIndex > colNum - 1) {
			return;
		}
		// The key is rowIndex * colNum + columnIndex, the same cell index the renderer looks up.
		customLabels.put(Integer.valueOf(rowIndex * colNum + columnIndex), label);
	}

}
