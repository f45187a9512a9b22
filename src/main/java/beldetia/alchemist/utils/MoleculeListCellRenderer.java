package beldetia.alchemist.utils;

import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

/**
 * Represents a molecule in a cell of a list with graphical representation and a selection marker.
 */
public class MoleculeListCellRenderer extends JPanel implements ListCellRenderer {

	private static final Molecule EMPTY = new Molecule();
	private static final Color FOCUS_SELECTION_COLOR = new Color(0, 0, 255, 50);

	private boolean selected;
	private boolean hasFocus;
	private Molecule molecule;
	private final JList assignedList;

	private int markWidth;

	private static final long serialVersionUID = -1798448947968101596L;

	/**
	 * Creates a new list cell renderer for molecules.
	 * 
	 * @param list
	 *            the list on which the molecules are displayed
	 */
	public MoleculeListCellRenderer(JList list) {
		selected = false;
		hasFocus = false;
		molecule = EMPTY;
		markWidth = 20;

		assignedList = list;
		// On resize each cell is set to the list's visible size, so one molecule fills the view,
		// and the corner marks become a quarter of the smaller side.
		assignedList.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				Rectangle rect = assignedList.getVisibleRect();
				Dimension dim = new Dimension(rect.width - rect.x, rect.height - rect.y);
				assignedList.setFixedCellWidth(dim.width);
				assignedList.setFixedCellHeight(dim.height);
				markWidth = Math.min(dim.width, dim.height) / 4;
			}
		});

	}

	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		// Anything that is not a Molecule is drawn as an empty molecule, so painting never meets
		// null.
		molecule = value instanceof Molecule ? (Molecule) value : EMPTY;
		selected = isSelected;
		hasFocus = cellHasFocus;

		return this;
	}

	/**
	 * Overridden for drawing the molecule in the cell. Also places selection markers at the four corners of the cell if necessary.
	 * 
	 * @see javax.swing.JPanel#paintComponent(java.awt.Graphics)
	 */
	@Override
	protected void paintComponent(Graphics g) {
		// The painter gets the list's fixed cell size rather than this panel's own size.
		AlchemistMoleculePainter.drawMolecule(molecule, g, new Dimension(assignedList.getFixedCellWidth(), assignedList.getFixedCellHeight()));
		if (selected) {
			// left up corner
			int leftBegin = 0;
			int leftEnd = markWidth;

			// right up corner
			int rightEnd = getWidth() - markWidth;
			int rightBegin = getWidth();

			// all corners y coordinates
			int topBegin = 0;
			int topEnd = markWidth;
			int bottomBegin = getHeight();
			int bottomEnd = getHeight() - markWidth;

			// A copy of the Graphics is used so the colour change does not leak into later
			// painting.
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setColor(Color.BLUE);
			// fillRect takes a width and height, so these corner coordinates act as sizes; for
			// example a 20 px mark at the top left gives a 20x2 bar.
			g2.fillRect(leftBegin, topBegin, leftEnd, topBegin + 2); // left top
			g2.fillRect(leftBegin, topBegin, leftBegin + 2, topEnd); // left top
			g2.fillRect(leftBegin, bottomEnd, leftBegin + 2, bottomBegin); // left
			// bottom
			g2.fillRect(leftBegin, bottomBegin - 2, leftEnd, bottomBegin); // left
			// bottom
			g2.fillRect(rightEnd, topBegin, rightBegin, topBegin + 2); // right
			// top
			g2.fillRect(rightBegin - 2, topBegin, rightBegin, topEnd); // right
			// top
			g2.fillRect(rightEnd, bottomBegin - 2, rightBegin, bottomBegin); // right
			// bottom
			g2.fillRect(rightBegin - 2, bottomEnd, rightBegin, bottomBegin); // right
			// bottom
			g2.dispose();

			// Focus adds a translucent blue overlay, and only on a selected cell.
			if (hasFocus) {
				g2 = (Graphics2D) g.create();
				g2.setColor(FOCUS_SELECTION_COLOR);
				g2.fillRect(0, 0, getWidth(), getHeight());
				g2.dispose();
			}
		}
	}

}
