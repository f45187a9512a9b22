/*
 * Swing panel that draws a molecule above a table with one row per atom and one column per atom
 * property, and writes edited cells back into the atoms' properties. Hovering or clicking an atom
 * in either view marks it in both, through checker marks on the shared MDocument and the
 * highlightedAtom and selectedAtom fields. setMolecule fills the table and computes screen
 * positions of atoms; updateCoordinates repeats the positions on each resize, and clicks and mouse
 * moves over the drawing look atoms up in that position map.
 */
package beldetia.alchemist.utils;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class AlchemistAtomPropertyEditor extends JPanel {

	private static final long serialVersionUID = 300270478841700901L;
	
	/**
	 * Null means the columns are the sorted union of all atom property keys; otherwise exactly
	 * these names, in this order, become the columns.
	 */
	private final List<String> propertyFilter;
	
	private final MolPainter painter;
	private boolean splitterRealized = false;
	private JSplitPane mainSplitPane = null;
	private JPanel moleculePanel = null;
	private JPanel editorPanel = null;
	private JScrollPane tableScroll = null;
	private JTable propertyTable = null;
	
	private MDocument document = new MDocument(new Molecule());
	/**
	 * Maps each atom's pixel position from painter.calcGP, before the centering offset is added,
	 * to the atom; it is rebuilt by updateCoordinates. Two atoms that truncate to the same point
	 * share one key, and the later atom replaces the earlier.
	 */
	private Map<Point2D, MolAtom> atomCoords = new HashMap<Point2D, MolAtom>();
	/**
	 * Half the side of the square hit box around an atom, in pixels; starts at 10 and is
	 * recomputed from scale in updateCoordinates.
	 */
	private int areaRadius;
	
	private Color highlightColor = new Color(220, 220, 255);
	private Color selectedColor = new Color(180, 180, 255);
	
	private MolAtom selectedAtom = null;
	private MolAtom highlightedAtom = null;
	private boolean columnHidingEnabled = true;
	
	private TableModelListener tableModelListener = new TableModelListener() {
		
		@Override
		public void tableChanged(TableModelEvent e) {
			// Table row equals atom index, so the edited cell maps straight to an atom; column 0
			// holds the read-only label and -1 rows are skipped. Because updateColumnsWidth fills
			// cells through setValueAt while this listener is attached, each fill also writes the
			// value back into the atom.
			if (e.getFirstRow() != -1 && e.getColumn() != 0) {
				Object obj = getPropertyTable().getValueAt(e.getFirstRow(), e.getColumn());
				String prop = (obj == null ? null : obj.toString());				
				getMolecule().getAtom(e.getFirstRow()).putProperty(getPropertyTable().getColumnName(e.getColumn()), prop);
			}
		}
		
	};
	
	
	public AlchemistAtomPropertyEditor() {
		this((String) null);
	}
	
	public AlchemistAtomPropertyEditor(String editableProperty) {
		// A single name becomes a one-element filter; null keeps the table showing all property
		// keys.
		this(editableProperty == null ? null : new String[] {editableProperty});
	}
	
	public AlchemistAtomPropertyEditor(String[] editableProperties) {
		// The array is copied into an ArrayList because addProperty and removeProperty change the
		// filter, and Arrays.asList alone has a fixed size.
		this.propertyFilter = (editableProperties == null ? null : new ArrayList<String>(Arrays.asList(editableProperties)));
		this.painter = new MolPainter(new MolPainterCommon());
		this.painter.getCommon().setDispopts(AlchemistMoleculePainter.DEFAULT_DISPLAY_OPTIONS);
		this.areaRadius = 10;
		setLayout(new BorderLayout());
		add(getMainSplitPane(), BorderLayout.CENTER);
	}
	
	public void setMolecule(Molecule molecule) {
		// A molecule with no coordinates is given 2D ones here, changing the caller's molecule, so
		// the painter has positions to draw and to hit-test.
		if (molecule.getDim() == 0) {
			molecule.clean(2, null);
		}
		
		// The document must be replaced first, since updateTableModel and updateCoordinates both
		// read the molecule through it.
		this.document = new MDocument(molecule);
		this.painter.setBoundsFor(this.document);
		
		updateTableModel();
		updateCoordinates();
	}
	
	public Molecule getMolecule() {
		return this.document.getPrimaryMolecule();
	}

	public void setDisplayOptions(int dispOpts) {
		this.painter.getCommon().setDispopts(dispOpts);
		getMoleculePanel().repaint();
	}

	public int getDisplayOptions() {
		return this.painter.getCommon().getDispopts();
	}
	
	public void setHighlightColor(Color color) {
		this.highlightColor = color;
		if (this.highlightedAtom != null) {
			// Adds a mark in the new colour for the hovered atom so the redraw shows it; the next
			// mouse move clears and rebuilds all marks.
			this.document.addCheckerMark(new MDocument.CheckerMark(new MolAtom[] {this.highlightedAtom}, new MolBond[0], this.highlightColor));
		}
		
		getMoleculePanel().repaint();
		getPropertyTable().repaint();
	}
	
	public Color getHighlightColor() {
		return this.highlightColor;
	}

	public void setSelectionColor(Color color) {
		this.selectedColor = color;
		if (this.selectedAtom != null) {
			this.document.addCheckerMark(new MDocument.CheckerMark(new MolAtom[] {this.selectedAtom}, new MolBond[0], this.selectedColor));
		}
		
		getMoleculePanel().repaint();
		getPropertyTable().setSelectionBackground(color);
	}
	
	public Color getSelectionColor() {
		return this.selectedColor;
	}
	
	/**
	 * After changing the atom, the matching cell is updated too if the property has a column; that
	 * setValueAt fires the table listener, which stores the same value again.
	 */
	public void setAtomProperty(int atomIndex, String propertyKey, String propertyValue) {
		this.document.getMainMoleculeGraph().getAtom(atomIndex).putProperty(propertyKey, propertyValue);
		
		int index = getColumnIndexByProperty(getPropertyTable(), propertyKey);
		if (index != -1) {
			getPropertyTable().setValueAt(propertyValue, atomIndex, index);
		}
	}
	
	/**
	 * Null when the atom has no such property; otherwise the value's toString.
	 */
	public String getAtomProperty(int atomIndex, String propertyKey) {
		Object obj = this.document.getMainMoleculeGraph().getAtom(atomIndex).getProperty(propertyKey);
		return obj == null ? null : obj.toString();
	}

	public void removeProperty(String propertyName) {
		removeProperty(propertyName, false);
	}
	
	/**
	 * With a filter, dropping the name removes the column. Without one, columns come from the
	 * atoms' keys, so the column only disappears when removeFromMolecule also strips the key from
	 * every atom.
	 */
	public void removeProperty(String propertyName, boolean removeFromMolecule) {
		if (this.propertyFilter != null) {
			this.propertyFilter.remove(propertyName);
		}
		if (removeFromMolecule) {
			MolAtom[] atoms = getMolecule().getAtomArray();
			for (int i = 0; i < atoms.length; i++) {
				atoms[i].removeProperty(propertyName);
			}
		}
		updateTableModel();
	}
	
	/**
	 * Without a filter, columns come from atom keys, so the key is stored with a null value on
	 * atom 0 for getAllEditableProperties to collect; on an empty molecule nothing is stored.
	 */
	public void addProperty(String propertyName) {
		if (this.propertyFilter != null) {
			if (!this.propertyFilter.contains(propertyName)) {
				this.propertyFilter.add(propertyName);
			}
		}
		else {
			if (getMolecule().getAtomCount() > 0) {
				if (getMolecule().getAtom(0).getProperty(propertyName) == null) {
					getMolecule().getAtom(0).putProperty(propertyName, null);
				}
			}
		}
		
		updateTableModel();
	}
	
	public void setCellEditor(String propertyName, TableCellEditor editor) {
		TableCellEditor currentEditor = getPropertyTable().getCellEditor();
		// A running edit is ended before the editor is swapped; if the value cannot be committed,
		// the edit is cancelled and discarded.
		if (currentEditor != null && !currentEditor.stopCellEditing()) {
			currentEditor.cancelCellEditing();
		}
		
		int index = getColumnIndexByProperty(getPropertyTable(), propertyName); 
		if (index != -1) {
			getPropertyTable().getColumnModel().getColumn(index).setCellEditor(editor);
		}
	}
	
	public void setCellRenderer(String propertyName, TableCellRenderer renderer) {
		int index = getColumnIndexByProperty(getPropertyTable(), propertyName); 
		if (index != -1) {
			getPropertyTable().getColumnModel().getColumn(index).setCellRenderer(renderer);
		}
		getPropertyTable().repaint();
	}
	
	/**
	 * Reads the editor for row 0 of the column; null when the table has no rows or no column of
	 * that name.
	 */
	public TableCellEditor getCellEditor(String propertyName) {
		if (getPropertyTable().getRowCount() > 0) {
			int index = getColumnIndexByProperty(getPropertyTable(), propertyName);
			if (index != -1) {
				return getPropertyTable().getCellEditor(0, index);
			}
		}
		return null;
	}
	
	public TableCellRenderer getCellRenderer(String propertyName) {
		if (getPropertyTable().getRowCount() > 0) {
			int index = getColumnIndexByProperty(getPropertyTable(), propertyName);
			if (index != -1) {
				return getPropertyTable().getCellRenderer(0, index);
			}
		}
		return null;
	}
	
	public boolean isColumnHidingEnabled() {
		return this.columnHidingEnabled;
	}
	
	/**
	 * Controls whether a right click on the table opens the column show/hide popup.
	 */
	public void setColumnHidingEnabled(boolean enabled) {
		this.columnHidingEnabled = enabled;
	}
	
	private JSplitPane getMainSplitPane() {
		if (this.mainSplitPane == null) {
			this.mainSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			this.mainSplitPane.setTopComponent(getMoleculePanel());			
			this.mainSplitPane.setBottomComponent(getEditorPanel());
			// Weight 1.0 gives all extra height on resize to the molecule panel.
			this.mainSplitPane.setResizeWeight(1.0);
			this.mainSplitPane.addComponentListener(new ComponentAdapter() {
				@Override
				public void componentResized(ComponentEvent e) {
					// A proportional divider location needs a realized size, so 75% is applied
					// once, on the first resize only.
					if (!splitterRealized) {
						splitterRealized = true;
						mainSplitPane.setDividerLocation(0.75);
					}
				}
			});
		}
		return this.mainSplitPane;
	}
	
	public JPanel getEditorPanel() {
		if (this.editorPanel == null) {
			this.editorPanel = new JPanel(new BorderLayout());
			this.editorPanel.add(getTableScroll(), BorderLayout.CENTER);
		}
		return this.editorPanel;
	}
	
	private JScrollPane getTableScroll() {
		if (this.tableScroll == null) {
			this.tableScroll = new JScrollPane();
			this.tableScroll.setViewportView(getPropertyTable());
		}
		return this.tableScroll;
	}
	
	private JTable getPropertyTable() {
		if (this.propertyTable == null) {
			this.propertyTable = new JTable() {
				private static final long serialVersionUID = -486493120762043928L;
				@Override
				public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
					Component component = super.prepareRenderer(renderer, row, column);
					
					// The selected row keeps the selection background. Other rows must be set
					// every time, because the renderer component is reused and would carry the
					// last background: the hovered atom's row gets highlightColor, the rest the
					// table background.
					if (row != getSelectedRow()) {
						if (highlightedAtom != null && row == getMolecule().indexOf(highlightedAtom)) {
							component.setBackground(highlightColor);
						}
						else {
							component.setBackground(getBackground());
						}
					}
					
					return component;
				}
			};
			
			this.propertyTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			this.propertyTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
				@Override
				public void valueChanged(ListSelectionEvent e) {
					// Acts only when the table's row differs from selectedAtom's index; when a
					// click on the drawing selects the row, both match and nothing is redone.
					if (!e.getValueIsAdjusting()) {
						final int srow = propertyTable.getSelectedRow();
						final int satm = (selectedAtom == null ? -1 : getMolecule().indexOf(selectedAtom));
						if (srow != satm) {
							// Marks are rebuilt from scratch: highlight first, then selection, so
							// the selection mark is added last.
							document.clearCheckerMarks();
							if (highlightedAtom != null) {
								document.addCheckerMark(new MDocument.CheckerMark(new MolAtom[] {highlightedAtom}, new MolBond[0], highlightColor));
							}
							
							if (srow == -1) {
								selectedAtom = null;
							}
							else {
								selectedAtom = getMolecule().getAtom(srow);
								document.addCheckerMark(new MDocument.CheckerMark(new MolAtom[] {selectedAtom}, new MolBond[0], selectedColor));
							}
							
							getMoleculePanel().repaint();
						}
					}
				}
			});
			this.propertyTable.addMouseMotionListener(new MouseMotionAdapter() {
				@Override
				public void mouseMoved(MouseEvent e) {
					// rowAtPoint gives -1 below the last row; the highlight is then left
					// unchanged, but both views still repaint.
					final int index = propertyTable.rowAtPoint(e.getPoint());
					
					if (index != -1) {
						highlightedAtom = getMolecule().getAtom(index);
						document.clearCheckerMarks();
						document.addCheckerMark(new MDocument.CheckerMark(new MolAtom[] {highlightedAtom}, new MolBond[0], highlightColor));
						if (selectedAtom != null) {
							document.addCheckerMark(new MDocument.CheckerMark(new MolAtom[] {selectedAtom}, new MolBond[0], selectedColor));
						}
					}
					
					getPropertyTable().repaint();
					getMoleculePanel().repaint();
				}
			});
			this.propertyTable.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					// Right click lists every column, including Atom, as a checkbox; a column
					// counts as visible while its max width is above zero.
					if (e.getButton() == MouseEvent.BUTTON3 && isColumnHidingEnabled()) {
						JPopupMenu popup = new JPopupMenu("Property Filter");
						for (int i = 0; i < propertyTable.getColumnCount(); i++) {
							final int index = i;
							JCheckBox check = new JCheckBox(new AbstractAction(propertyTable.getColumnName(i)) {
								private static final long serialVersionUID = 5714467417611954405L;
								@Override
								public void actionPerformed(ActionEvent e) {
									if (((JCheckBox) e.getSource()).isSelected()) {
										// Showing restores an unbounded max width and the
										// preferred width; min width stays 0 from hiding.
										propertyTable.getColumnModel().getColumn(index).setMaxWidth(Integer.MAX_VALUE);
										propertyTable.getColumnModel().getColumn(index).setWidth(propertyTable.getColumnModel().getColumn(index).getPreferredWidth());
									}
									else {
										// Min width is set to 0 before max width, because
										// TableColumn keeps max width at least min width and would
										// otherwise not shrink to 0.
										propertyTable.getColumnModel().getColumn(index).setMinWidth(0);
										propertyTable.getColumnModel().getColumn(index).setMaxWidth(0);
										propertyTable.getColumnModel().getColumn(index).setWidth(0);
									}
									propertyTable.doLayout();
									updateColumnsWidth();
								}
							});
							check.setSelected(propertyTable.getColumnModel().getColumn(i).getMaxWidth() > 0);
							popup.add(check);
						}
						popup.show(propertyTable, e.getX(), e.getY());
					}
				}
			});
			// Only the last column absorbs width changes, so the measured widths of the others are
			// kept.
			this.propertyTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
			this.propertyTable.setSelectionBackground(this.selectedColor);
		}
		return this.propertyTable;
	}
	
	public JPanel getMoleculePanel() {
		if (this.moleculePanel == null) {
			this.moleculePanel = new JPanel(null) {
				private static final long serialVersionUID = 4551882703042204062L;
				@Override
				protected void paintComponent(Graphics g) {
					super.paintComponent(g);
					Graphics2D g2 = (Graphics2D) g.create();
					
					Rectangle rect = painter.getBounds();
					// Centers the drawing: with panel width 400, bounds x 0 and width 200, the
					// offset is (400 - 200) / 2 = 100. The same offset is recomputed in the mouse
					// handlers so hit tests match the drawing.
					rect.x = (moleculePanel.getWidth() - (rect.width - rect.x)) / 2;
					rect.y = (moleculePanel.getHeight() - (rect.height - rect.y)) / 2;
					
					g2.translate(rect.x, rect.y);
					painter.paintDocument(g2, document, null);
					
					g2.dispose();
				}
			};
			this.moleculePanel.setBackground(this.painter.getBackground());
			this.moleculePanel.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					// A click drops all marks, including the hover mark, and the selection; if no
					// atom is hit, the table selection is cleared too.
					document.clearCheckerMarks();
					selectedAtom = null;
					
					Rectangle rect = painter.getBounds();
					rect.x = (moleculePanel.getWidth() - (rect.width - rect.x)) / 2;
					rect.y = (moleculePanel.getHeight() - (rect.height - rect.y)) / 2;
					
					for (Point2D p : atomCoords.keySet()) {
						// Strict bounds: an atom at (50, 60) with offset (100, 20) and areaRadius
						// 10 is hit for x in (140, 160) and y in (70, 90). If several atoms are
						// hit, the last in map iteration order wins.
						if (p.getX() + rect.x - areaRadius < e.getX() && p.getX() + rect.x + areaRadius > e.getX()
							&& p.getY() + rect.y - areaRadius < e.getY() && p.getY() + rect.y + areaRadius > e.getY()) {
							document.addCheckerMark(new MDocument.CheckerMark(new MolAtom[] {atomCoords.get(p)}, new MolBond[0], selectedColor));
							selectedAtom = atomCoords.get(p);
						}
					}
					
					if (selectedAtom != null) {
						int index = getMolecule().indexOf(selectedAtom);
						if (getPropertyTable().getSelectedRow() != index) {
							// Selecting the row fires the table selection listener, which sees the
							// row already matching selectedAtom and does nothing.
							getPropertyTable().setRowSelectionInterval(index, index);
						}
					}
					else {
						if (getPropertyTable().getSelectedRow() != -1) {
							getPropertyTable().clearSelection();
						}
					}

					moleculePanel.repaint();
				}
			});
			this.moleculePanel.addMouseMotionListener(new MouseMotionListener() {
				@Override
				public void mouseDragged(MouseEvent e) {}
				@Override
				public void mouseMoved(MouseEvent e) {
					// Marks are rebuilt on every move: the hovered atom, if any, then the
					// selection, which keeps its mark while the pointer moves.
					document.clearCheckerMarks();
					highlightedAtom = null;
					
					Rectangle rect = painter.getBounds();
					rect.x = (moleculePanel.getWidth() - (rect.width - rect.x)) / 2;
					rect.y = (moleculePanel.getHeight() - (rect.height - rect.y)) / 2;
					
					for (Point2D p : atomCoords.keySet()) {
						if (p.getX() + rect.x - areaRadius < e.getX() && p.getX() + rect.x + areaRadius > e.getX()
							&& p.getY() + rect.y - areaRadius < e.getY() && p.getY() + rect.y + areaRadius > e.getY()) {
							highlightedAtom = atomCoords.get(p);
							document.addCheckerMark(new MDocument.CheckerMark(new MolAtom[] {highlightedAtom}, new MolBond[0], highlightColor));
						}
						
					}
					
					if (selectedAtom != null) {
						document.addCheckerMark(new MDocument.CheckerMark(new MolAtom[] {selectedAtom}, new MolBond[0], selectedColor));
					}
					
					moleculePanel.repaint();
					getPropertyTable().repaint();
				}
			});
			this.moleculePanel.addComponentListener(new ComponentAdapter() {
				@Override
				public void componentResized(ComponentEvent e) {
					// Panel size sets the scale and screen, so atom positions and hit radius must
					// be recomputed after each resize.
					updateCoordinates();
				}
			});
			this.moleculePanel.setMinimumSize(new Dimension(100, 100));
		}
		return this.moleculePanel;
	}
	
	private void updateCoordinates() {
		// Scale is chosen to fit the panel size, and setScreen is given the same size before
		// calcGP maps atom locations.
		this.painter.setScale(this.painter.maxScale(getMoleculePanel().getSize()));
		this.painter.setScreen(getMoleculePanel().getSize());
		
		MolAtom[] atoms = this.document.getPrimaryMolecule().getAtomArray();
		this.atomCoords.clear();
		for (int i = 0; i < atoms.length; i++) {
			// calcGP is applied to a new DPoint3 built from the atom location; its x and y are
			// then read as screen pixels and truncated to int.
			DPoint3 point = new DPoint3(atoms[i].getLocation());
			this.painter.calcGP(point);
			this.atomCoords.put(new Point((int) point.x, (int) point.y), atoms[i]);
		}
		
		// Hit radius grows with scale: atom size 0.4 and scale 38.5 give 0.4 * 38.5 / 1.54 = 10
		// pixels.
		this.areaRadius = (int) ((this.painter.getAtomSize() * (this.painter.getScale() / 1.54)));
		getMoleculePanel().repaint();
	}
	
	private static Collection<String> getAllEditableProperties(Molecule molecule) {
		// TreeSet gives each key once, sorted by name; an empty molecule gives no property
		// columns.
		Set<String> set = new TreeSet<String>();
		for (int i = 0; i < molecule.getAtomCount(); i++) {
			set.addAll(molecule.getAtom(i).propertyKeySet());
		}
		return set;
	}
	
	private void updateTableModel() {
		// The listener moves from the old model to the new one, so only the shown model reports
		// edits to the molecule.
		getPropertyTable().getModel().removeTableModelListener(this.tableModelListener);
		
		// Header is Atom followed by the filter in its order, or the sorted keys.
		Vector<String> header = new Vector<String>((this.propertyFilter == null ? getAllEditableProperties(getMolecule()) : this.propertyFilter));
		header.add(0, "Atom");
		
		// Rows start with empty cells; updateColumnsWidth fills them from the atoms.
		TableModel model = new DefaultTableModel(header, getMolecule().getAtomCount()) {
			private static final long serialVersionUID = -2887312204132891241L;

			@Override
			public boolean isCellEditable(int row, int column) {
				return (column == 0 ? false : true);
			}
		};
		model.addTableModelListener(this.tableModelListener);
		getPropertyTable().setModel(model);
		
		updateColumnsWidth();
	}

	/**
	 * Fills every cell from the atoms and measures each column's widest text, header included.
	 * Column 0 shows e.g. "No. 3 C" for the third atom, a carbon.
	 */
	private void updateColumnsWidth() {
		TableModel model = getPropertyTable().getModel();
		final int[] maxAtomColumnWidth = new int[model.getColumnCount()];
		for (int i = 0; i < model.getColumnCount(); i++) {
			maxAtomColumnWidth[i] = SwingUtilities.computeStringWidth(getPropertyTable().getFontMetrics(getPropertyTable().getFont()), " " + model.getColumnName(i) + " ");
			for (int j = 0; j < model.getRowCount(); j++) {
				Object value = (i == 0 ? "No. " + (j + 1) + " " + getMolecule().getAtom(j).getSymbol() : (String) getMolecule().getAtom(j).getProperty(model.getColumnName(i)));
				model.setValueAt(value, j, i);
				
				int w = SwingUtilities.computeStringWidth(getPropertyTable().getFontMetrics(getPropertyTable().getFont()), " " + value + " ");
				if (w > maxAtomColumnWidth[i]) {
					maxAtomColumnWidth[i] = w;
				}
			}
		}
		
		// Deferred so widths apply after the table has laid out its new model. All columns but the
		// last get their measured width; the last fills what is left, e.g. scroll width 400,
		// columns 80 and 60, insets 1 and 1 give 400 - 140 - 2 = 258.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				int sumW = 0;
				for (int i = 0; i < maxAtomColumnWidth.length - 1; i++) {
					sumW += maxAtomColumnWidth[i];
					getPropertyTable().getColumnModel().getColumn(i).setPreferredWidth(maxAtomColumnWidth[i]);
				}
				
				if (sumW < getPropertyTable().getWidth()) {
					Insets insets = getTableScroll().getInsets();
					getPropertyTable().getColumnModel().getColumn(model.getColumnCount()-1).setPreferredWidth(getTableScroll().getWidth() - sumW - insets.left - insets.right);
				}
			}
		});
	}
	
	/**
	 * Linear search by column name; the first match wins, and -1 means no such column.
	 */
	private static int getColumnIndexByProperty(JTable table, String propertyName) {
		for (int i = 0; i < table.getColumnCount(); i++) {
			if (table.getColumnName(i).equals(propertyName)) {
				return i;
			}
		}
		return -1;
	}
	
}
