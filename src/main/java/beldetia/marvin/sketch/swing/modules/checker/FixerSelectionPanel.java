package beldetia.marvin.sketch.swing.modules.checker;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.CheckerRunner;
import beldetia.fixers.StructureFixer;
import beldetia.marvin.sketch.swing.modules.checker.items.CheckerResultItem;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Panel contains the checker results.
 */
public class FixerSelectionPanel extends JPanel {
	
	private static final long serialVersionUID = -5166069706593339180L;
	private static final String EMPTY_TABLE_MESSAGE = "There are no problems found.";
	private static final String IN_PROGRESS_MESSAGE = "Structure Checker is working, please wait...";
	private static final String INVALIDATED_MESSAGE = "Structure has been changed since last check.You can check manually by pressing the button.";
	private static final String AUTOCHECK_ENABLE_TEXT = "To automatically recheck molecule on every change, You can enable automatic structure checking.";

	private static final String FIXER_COLUMN_TITLE = "Problem list";
	private static final String TOOLTIP_EXTRA_FOR_NO_FIXERS = "<i>This problem can not be fixed</i>";
	private static final String TOOLTIP_EXTRA_FOR_FIXERS = "<i>You can apply a fix for this problem</i>";
	private static final String TOOLTIP_FIX_ALL = "Try to fix all problems in the list with the specified options.";
	private static final String TOOLTIP_FIX_SELECTED = "Try to fix the selected problem with the specified option.";
	private static final String TABLE_VIEW = "table";
	private static final String MESSAGE_VIEW = "message";

	/** The table of errors. */
	private CheckerTable fixersTable = null;
	/** The fix button. */
	private JButton fixButton = null;
	/** The fix all button. */
	private JButton fixAllButton = null;
	/** The panel holder. */
	private JPanel tableHolder = null;

	/** The text panel displayed by the message. */
	private JPanel textPanel = null;
	/** The button to recheck the structure. */
	private JButton recheckButton = null;
	/** The button to enable automatic structure checking. */
	private JButton autocheckButton = null;
	/** The JTextPane display the first part of the message. */
	private JTextPane messageTextPart1 = null;
	/** The JTextPane display the second part of the message. */
	private JTextPane messageTextPart2 = null;

	/** Flag is true when the component is dirty. */
	private boolean dirty = false;
	/** The checker statusbar component to which this panel belongs. */
	private final CheckerStatusbarComponent checkerComponent;

	/** Fixes the selected problem. */
	private final Action FIX_ACTION = new AbstractAction() {
		// This uid is the same as the one in getRecheckButton's action.
		private static final long serialVersionUID = 9067591330161382902L;

		public void actionPerformed(ActionEvent e) {
			// Deferred to the event queue so the fix runs after the current event finishes.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					checkerComponent.performFix(getSelectedResult());
				}
			});
		}
	};

	/** Fixes all problems. */
	private final Action FIX_ALL_ACTION = new AbstractAction() {
		private static final long serialVersionUID = -244452693956384606L;

		public void actionPerformed(ActionEvent e) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					checkerComponent.performFixAll();
				}
			});
		}
	};

	/**
	 * Constructor
	 *  
	 * @param checkerComponent The CheckerStatusbarComponent.
	 */
	public FixerSelectionPanel(CheckerStatusbarComponent checkerComponent) {
		super();
		this.checkerComponent = checkerComponent;
		initComponents();
	}

	/**
	 * Inits the components in the panel.
	 */
	private void initComponents() {
		CellConstraints cc = new CellConstraints();
		FormLayout layout = new FormLayout("4dlu, fill:min:grow, min, 2dlu, min, 4dlu",
				"4dlu, fill:pref:grow, 2dlu, pref, 4dlu");
		// Columns 3 and 5 are grouped so both fix buttons get the same width.
		layout.setColumnGroups(new int[][] { { 3, 5 } });
		setLayout(layout);
		add(getTableHolder(), cc.xyw(2, 2, 4));
		add(getFixAllButton(), cc.xy(3, 4));
		add(getFixButton(), cc.xy(5, 4));

		updateButtons();
	}

	/**
	 * Gets the list of current fixers.
	 * 
	 * @return List of StructureFixers
	 */
	public List<StructureFixer> getCurrentFixers() {
		// One fixer per fixable row, using the fixer chosen for that row. The order follows the
		// table rows, and an empty table gives an empty list.
		List<StructureFixer> list = new ArrayList<StructureFixer>();
		for (int i = 0; i < getFixersTable().getRowCount(); i++) {
			CheckerResultItem resultItem = getResult(i);
			if (resultItem != null && resultItem.isFixable()) {
				// Assumes getSelectedFixerIndex is a valid index into getFixers() for a fixable
				// item.
				list.add(resultItem.getFixers()[resultItem.getSelectedFixerIndex()]);
			}
		}
		return list;
	}

	/**
	 * Clear the current selection.
	 */
	public void clearSelection() {
		getFixersTable().getSelectionModel().clearSelection();
	}

	/**
	 * Gets the selected checker result.
	 * 
	 * @return the CheckerResultItem.
	 */
	public CheckerResultItem getSelectedResult() {
		// getSelectedRow returns -1 when no row is selected, so the method then returns null.
		int rowIndex = getFixersTable().getSelectedRow();
		if (rowIndex != -1) {
			Object value = getFixersTable().getModel().getValueAt(rowIndex, 0);
			if (value instanceof CheckerResultItem) {
				return (CheckerResultItem) value;
			}
		}
		return null;
	}

	/**
	 * Gets the result at given row.
	 * 
	 * @param rowIndex
	 *            the index
	 * 
	 * @return the result
	 */
	private CheckerResultItem getResult(int rowIndex) {
		// Same lookup as getSelectedResult, but for any row index.
		if (rowIndex != -1) {
			Object value = getFixersTable().getModel().getValueAt(rowIndex, 0);
			if (value instanceof CheckerResultItem) {
				return (CheckerResultItem) value;
			}
		}
		return null;
	}

	/**
	 * Gets the first part of the message component.
	 * 
	 * @return the JTextPane
	 */
	private JTextPane getMessageTextPart1() {
		if (messageTextPart1 == null) {
			messageTextPart1 = new JTextPane();
			messageTextPart1.setBorder(null);
			messageTextPart1.setBackground(Color.WHITE);
			messageTextPart1.setForeground(Color.GRAY);
			messageTextPart1.setFocusable(false);
			messageTextPart1.setEditable(false);
			// Center alignment is applied as a paragraph attribute, because JTextPane has no
			// horizontal alignment setting of its own.
			SimpleAttributeSet simpleattributeset = new SimpleAttributeSet();
			StyleConstants.setAlignment(simpleattributeset, StyleConstants.ALIGN_CENTER);
			messageTextPart1.setParagraphAttributes(simpleattributeset, false);
		}
		return messageTextPart1;
	}
	
	/**
	 * Gets the second part of the message component.
	 * 
	 * @return the JTextPane
	 */
	private JTextPane getMessageTextPart2() {
		if (messageTextPart2 == null) {
			messageTextPart2 = new JTextPane();
			messageTextPart2.setBorder(null);
			messageTextPart2.setBackground(Color.WHITE);
			messageTextPart2.setForeground(Color.GRAY);
			messageTextPart2.setFocusable(false);
			messageTextPart2.setEditable(false);
			SimpleAttributeSet simpleattributeset = new SimpleAttributeSet();
			StyleConstants.setAlignment(simpleattributeset, StyleConstants.ALIGN_CENTER);
			messageTextPart2.setParagraphAttributes(simpleattributeset, false);
			messageTextPart2.setText(AUTOCHECK_ENABLE_TEXT);
		}
		return messageTextPart2;
	}	
	
	/**
	 * Gets the button to recheck the molecule.
	 * 
	 * @return the button
	 */
	private JButton getRecheckButton() {
		if (recheckButton == null) {
			recheckButton = new JButton(new AbstractAction() {
				private static final long serialVersionUID = 9067591330161382902L;

				public void actionPerformed(ActionEvent e) {
					 checkerComponent.performCheck();
		        } 
		    });
			recheckButton.setText("Check structure again");
			recheckButton.setContentAreaFilled(false);
			recheckButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/icons/marvin/checker/recheck.png")));
		}
		return recheckButton;
	}	
	
	/**
	 * Gets the button to turn on auto recheck.
	 * 
	 * @return the button
	 */
	private JButton getAutocheckButton() {
		if (autocheckButton == null) {
			autocheckButton = new JButton(new AbstractAction() {
				// This uid is the same as the one in FIX_ALL_ACTION.
				private static final long serialVersionUID = -244452693956384606L;

				public void actionPerformed(ActionEvent e) {
					// The molecule is checked once now; auto-checking then covers later changes.
					checkerComponent.performCheck();
					checkerComponent.setAutoCheckEnabled(true);
		        } 
		    });
			autocheckButton.setText("Enable automatic checking");
			autocheckButton.setContentAreaFilled(false);
		}
		return autocheckButton;
	}	
	
	/**
	 * Gets the text panel to display the messages and contains the recheck/autocheck buttons.
	 * 
	 * @return the panel
	 */
	private JPanel getTextPanel() {
		if (textPanel == null) {
			textPanel = new JPanel();
			CellConstraints cc = new CellConstraints();
			// The grow rows above and below center the messages and buttons vertically, and the
			// 16dlu row separates the two message groups.
			textPanel.setLayout(new FormLayout("4dlu, fill:pref:grow, pref, fill:pref:grow, 4dlu", 
					"4dlu, fill:pref:grow, pref, 2dlu, pref, 16dlu, pref, 2dlu, pref, fill:pref:grow, 4dlu"));
			textPanel.add(getMessageTextPart1(), cc.xyw(2, 3, 3));
			textPanel.add(getRecheckButton(), cc.xy(3, 5));
			textPanel.add(getMessageTextPart2(), cc.xyw(2, 7, 3));
			textPanel.add(getAutocheckButton(), cc.xy(3, 9));
			textPanel.setBackground(Color.WHITE);
			textPanel.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
		}
		return textPanel;
	}

	/**
	 * Show the wait view while the molecule is checking.
	 */
	public void showWaitView() {
		// Both fix actions are turned off while checking, so no fix runs against results being
		// replaced. They come back on through setDirty and updateButtons.
		FIX_ACTION.setEnabled(false);
		FIX_ALL_ACTION.setEnabled(false);
		getMessageTextPart1().setText(IN_PROGRESS_MESSAGE);
		// The wait view shows only the first message line; the recheck and autocheck controls stay
		// hidden until showInvalidatedView.
		getMessageTextPart2().setVisible(false);
		getRecheckButton().setVisible(false);
		getAutocheckButton().setVisible(false);
		((CardLayout) getTableHolder().getLayout()).show(getTableHolder(), MESSAGE_VIEW);
	}

	/**
	 * Displays the table view with the results.
	 */
	private void showTableView() {
		((CardLayout) getTableHolder().getLayout()).show(getTableHolder(), TABLE_VIEW);
	}

	/**
	 * Show the invalidated view. Displays the 'Recheck' button and the auto recheck message.
	 */
	public void showInvalidatedView() {
		getMessageTextPart1().setText(INVALIDATED_MESSAGE);
		getMessageTextPart2().setVisible(true);
		getRecheckButton().setVisible(true);
		getAutocheckButton().setVisible(true);
		((CardLayout) getTableHolder().getLayout()).show(getTableHolder(), MESSAGE_VIEW);
	}	

	/**
	 * Gets the tableHolder.
	 * 
	 * @return the tableHolder
	 */
	private JPanel getTableHolder() {
		// CardLayout switches between the results table and the message panel by the TABLE_VIEW
		// and MESSAGE_VIEW keys.
		if (tableHolder == null) {
			tableHolder = new JPanel();
			tableHolder.setLayout(new CardLayout());
			tableHolder.add(getFixersTable(), TABLE_VIEW);
			tableHolder.add(getTextPanel(), MESSAGE_VIEW);
		}
		return tableHolder;
	}
	
	/** Gets the table of errors.
	 * 
	 * @return the table
	 */
	private CheckerTable getFixersTable() {
		if (this.fixersTable == null) {
			this.fixersTable = new CheckerTable(FIXER_COLUMN_TITLE, EMPTY_TABLE_MESSAGE);
			this.fixersTable.setTooltipExtraForEditorSupport(TOOLTIP_EXTRA_FOR_FIXERS);
			this.fixersTable.setTooltipExtraForNoEditorSupport(TOOLTIP_EXTRA_FOR_NO_FIXERS);
			this.fixersTable.setPreferredSize(new Dimension(200, 200));
			// Button states follow the selection, since Fix Selected depends on the selected row.
			this.fixersTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					updateButtons();
				}
			});
		}
		return this.fixersTable;
	}

	/**
	 * Gets the fix button.
	 * 
	 * @return the fixButton
	 */
	private JButton getFixButton() {
		if (this.fixButton == null) {
			this.fixButton = new JButton(this.FIX_ACTION);
			this.fixButton.setText("Fix Selected");
			this.fixButton.setToolTipText(TOOLTIP_FIX_SELECTED);
			this.fixButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/icons/marvin/checker/fix.png")));
		}
		return this.fixButton;
	}

	/**
	 * Gets the fix all button.
	 * 
	 * @return the fixAllButton
	 */
	private JButton getFixAllButton() {
		if (this.fixAllButton == null) {
			this.fixAllButton = new JButton(this.FIX_ALL_ACTION);
			this.fixAllButton.setText("Fix All");
			this.fixAllButton.setToolTipText(TOOLTIP_FIX_ALL);
			this.fixAllButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/icons/marvin/checker/fixall.png")));
		}
		return this.fixAllButton;
	}

	/**
	 * Sets the result list of the checker component.
	 * 
	 * @param runner
	 *            the checker runner holding the results
	 */
	public void setCheckerResultList(CheckerRunner runner) {
		// The table is always cleared, so a null runner or a null result list leaves an empty
		// table.
		getFixersTable().clear();
		List<StructureCheckerResult> resultList = runner == null
				? null : runner.getResultList();
		if (resultList != null) {
			for (StructureCheckerResult result : resultList) {
				List<StructureFixer> fixerList = runner.getFixers(result);
				getFixersTable().getModel().addRow(
						new Object[] { new CheckerResultItem(result, fixerList) });
			}
		}
		// New results make the panel clean again, which re-enables the fix buttons when possible.
		setDirty(false);
		showTableView();
		getFixersTable().repaint();
	}

	/**
	 * Checks if it is possible to fix the selected result of the checking.
	 * 
	 * @return true, if can fix selected
	 */
	private boolean canFixSelected() {
		CheckerResultItem result = getSelectedResult();
		return result == null ? false : result.isFixable();
	}

	/**
	 * Checks if it is possible to fix the any result.
	 * 
	 * @return true, if can fix any
	 */
	private boolean canFixAny() {
		for (int i = 0; i < getFixersTable().getModel().getRowCount(); i++) {
			Object value = getFixersTable().getModel().getValueAt(i, 0);
			// Any row with at least one fixer enables Fix All. This counts fixers directly,
			// whereas canFixSelected and getCurrentFixers ask isFixable.
			if (value instanceof CheckerResultItem && ((CheckerResultItem) value). getFixers().length > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Updates the buttons.
	 */
	private void updateButtons() {
		// A dirty panel blocks both fixes, because the listed results may no longer match the
		// molecule.
		FIX_ACTION.setEnabled(!dirty && canFixSelected());
		FIX_ALL_ACTION.setEnabled(!dirty && canFixAny());
	}

	/**
	 * Sets the dirty flag.
	 * 
	 * @param dirty
	 *            the new dirty flag
	 */
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
		updateButtons();
	}

	/**
	 * Updates the objects at the pointer.
	 * 
	 * @param objectAtPointer
	 *            the object at the pointer
	 */
	public void updateObjectAtPointer(Object objectAtPointer) {
		for (int i = 0; i < getFixersTable().getRowCount(); i++) {
			Object value = getFixersTable().getModel().getValueAt(i, 0);
			if (value instanceof CheckerResultItem) {
				CheckerResultItem checkerResult = ((CheckerResultItem) value);
				// Every row's highlight is reset first, so only rows containing the pointed atom
				// or bond stay highlighted. A null pointer or any other object type clears them
				// all.
				checkerResult.setHiglighted(false);
				if (objectAtPointer != null) {
					if (objectAtPointer instanceof MolAtom
							|| objectAtPointer instanceof MolBond) {
						List<?> list = (objectAtPointer instanceof MolAtom 
								? checkerResult.getResult().getAtoms() 
								: checkerResult.getResult().getBonds());
						// The loop stops at the first match. Comparison is by identity, so only
						// the same atom or bond object counts.
						for (int j = 0; j < list.size()
								&& checkerResult.isHiglighted() == false; j++) {
							if (list.get(j) == objectAtPointer) {
								checkerResult.setHiglighted(true);
							}
						}
					}
				}
			}
		}
		// Repaint so the highlight changes appear at once.
		getFixersTable().repaint();
	}

	/**
	 * Adds the list selection listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void addListSelectionListener(ListSelectionListener listener) {
		getFixersTable().getSelectionModel().addListSelectionListener(listener);
	}

	/**
	 * Removes the list selection listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void removeListSelectionListener(ListSelectionListener listener) {
		getFixersTable().getSelectionModel().removeListSelectionListener(listener);
	}

}
