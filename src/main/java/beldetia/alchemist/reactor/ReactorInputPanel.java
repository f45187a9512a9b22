/*
 * Swing wizard page that lets the user pick a reaction library file from a recent-files combo box,
 * lists the reactions the file holds and previews the selected one. A CardLayout content panel
 * switches between three cards: the normal split pane (file row, reaction list and reverse
 * checkbox above a molecule preview), a disabled card that paints a snapshot image while a file
 * loads, and a reaction editor. Each change of card updates panelState and fires
 * PROPERTY_KEY_PANEL_STATE, and loads or editing toggle "Alchemist_Enable" through the notifier.
 * enterPage restores recent files and the last file from AlchemistState; leavePage writes back the
 * selection, direction, recent files and file name and index.
 */
package beldetia.alchemist.reactor;

import beldetia.alchemist.AlchemistError;
import beldetia.alchemist.AlchemistPage;
import beldetia.alchemist.reactor.reactioneditor.ReactionEditorPanel;
import beldetia.alchemist.utils.AlchemistFileChooser;
import beldetia.alchemist.utils.AlchemistGraphicsUtilities;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.alchemist.utils.ListableMolecule;
import beldetia.alchemist.utils.NumberedRenderer;
import beldetia.alchemist.utils.SimpleAlchemistMoleculeView;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.MutableComboBoxModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ReactorInputPanel extends AlchemistPage {

	/**
	 * Cap on combo entries: addItemToCombo drops the last entry once the size exceeds it, so with
	 * 10 entries a new 11th path goes to index 0 and the entry at index 10 is removed.
	 */
	private static int NUMBER_OF_RECENT_FILES = 10;

	/**
	 * Recent-file keys are this prefix plus a 1-based position, so the top combo entry is stored
	 * under the prefix followed by 1; enterPage reads positions upward until the first one that is
	 * missing.
	 */
	public static final String PROPERTY_KEY_RECENT_FILES_PREFIX
		= "ReactorInputPanel_RecentFile";
	/**
	 * A left-button double click on the reaction list or on the preview runs SET_STATE_ACTION with
	 * the "Edit" command, which opens the editor on the current file and selected reaction.
	 */
	private final MouseAdapter doubleClickListener = new MouseAdapter() {
		public void mouseClicked(MouseEvent e) {
			if ((e.getClickCount() == 2) && (e.getButton() == MouseEvent.BUTTON1)) {
				SET_STATE_ACTION.actionPerformed(new ActionEvent(this, 0, "Edit"));
			}
		}
	};

	/**
	 * One-cell preview whose inner view also gets doubleClickListener, so double-clicking the
	 * preview opens the editor just as the list does.
	 */
	private final class ClickableSimpleAlchemistMoleculeView extends SimpleAlchemistMoleculeView {

		private static final long serialVersionUID = -1261058181862222612L;

		private ClickableSimpleAlchemistMoleculeView() {
			super(1, 1, false);
			view.addMouseListener(doubleClickListener);
		}
	}

	public static final String PROPERTY_KEY_REACTION_FILE_NAME
		= "ReactorInputPanel_ReactionFileName";
	public static final String PROPERTY_KEY_REACTION_INDEX
		= "ReactorInputPanel_Index";
	public static final String PROPERTY_KEY_REACTION_LIST
		= "ReactorInputPanel_ReactionList";
	public static final String PROPERTY_KEY_REVERSED
		= "ReactorInputPanel_Reversed";
	public static final String PROPERTY_KEY_REACTION_LAST_USED_DIR
		= "ReactorInputPanel_LastUsedDir";
	public static final String PROPERTY_KEY_REACTION_LAST_USED_REACTION_FILE
		= "ReactorInputPanel_LastUsedReactionFile";
	public static final String PROPERTY_KEY_SELECTED_REACTION
		= "ReactorInputPanel_SelectedReaction";
	public static final String PROPERTY_KEY_SELECTED_REACTION_NAME
		= "ReactorInputPanel_SelectedReactionName";
	/**
	 * Fired with the name of the newly shown card as its new value whenever the content panel
	 * switches cards.
	 */
	public static final String PROPERTY_KEY_PANEL_STATE
		= "ReactorInputPanel_Initialized";

	/**
	 * Card names for the content panel's CardLayout; the PANEL_EDITOR card exists only while the
	 * editor is open.
	 */
	public static String PANEL_NORMAL = "Panel_Normal";
	public static String PANEL_DISABLED = "Panel_Disabled";
	public static String PANEL_EDITOR = "Panel_Editor";
	/**
	 * Name of the card currently shown; it stays null until getContentPanel first builds the
	 * panel.
	 */
	private String panelState = null;

	/**
	 * Molecule property holding example text; when a reaction carries it, updateReactionView
	 * parses that text and previews the result instead of the reaction.
	 */
	private static final String PROPERTY_EXAMPLE = "EXAMPLE";

	/**
	 * Compared case-insensitively with the action command; the Edit and New buttons have no
	 * explicit action command, so Swing reports their text, "Edit" or "New".
	 */
	private static final String STATE_SHOW_EDITOR_EDIT = "Edit";
	private static final String STATE_SHOW_EDITOR_NEW = "New";

	private static final long serialVersionUID = -264880069432070545L;
	private JPanel pnlContent = null;
	private JPanel disabledPanel = null;
	private JCheckBox chkReversed = null;
	private JScrollPane scrlpReactions = null;
	protected JList lstReactions = null;
	protected JComboBox cmbReactionFile = null;
	private JPanel pnlFile = null;
	private JLabel jLabel = null;
	private JButton buttOpenFile = null;
	protected AlchemistFileChooser openDialog = null;
	private JPanel pnlInfo = null;
	private ClickableSimpleAlchemistMoleculeView mview = null;
	private ReactionEditorPanel editor = null;
	private JButton buttEdit = null;
	private JButton buttNew = null;
	/**
	 * While true, the combo's action listener skips reloading the list, so enterPage can fill and
	 * select combo entries without starting loads.
	 */
	private boolean initializing = false;

	/**
	 * Snapshot of the content panel taken before a load; the disabled card paints it so the page
	 * looks frozen rather than blank.
	 */
	private BufferedImage disabledImage = null;

	/**
	 * Shows the chooser and on approval hands the file to openReactionFile, which loads it on a
	 * background thread; does nothing when chooser creation failed in initialize.
	 */
	private Action OPEN_ACTION = new AbstractAction() {

		private static final long serialVersionUID = 8190137561307637751L;

		public void actionPerformed(ActionEvent e) {
			if (openDialog != null) {
				int rVal = openDialog.showOpenDialog(null);
				if (rVal == JFileChooser.APPROVE_OPTION) {
					File file = openDialog.getSelectedFile();
					openReactionFile(file);
				}
			}
		}
	};

	/**
	 * This is the default constructor
	 */
	public ReactorInputPanel() {
		super();
		initialize();
	}

	/**
	 * Built lazily and given SET_STATE_ACTION, the same action that opens and leaves the editor.
	 */
	private ReactionEditorPanel getEditor() {
		if (editor == null) {
			editor = new ReactionEditorPanel(SwingConstants.VERTICAL, SET_STATE_ACTION);
		}
		return editor;
	}

	/**
	 * "Edit" or "New" switches to the editor; any other command returns to the normal card.
	 * "Apply" rereads the file selected in the combo, and "Apply" followed by a path rereads that
	 * path and puts it in the combo.
	 */
	private final Action SET_STATE_ACTION = new AbstractAction() {

		private static final long serialVersionUID = -5052201959456212554L;

		public void actionPerformed(ActionEvent event) {
			if (event.getActionCommand().equalsIgnoreCase(STATE_SHOW_EDITOR_EDIT) ||
					event.getActionCommand().equalsIgnoreCase(STATE_SHOW_EDITOR_NEW)) {
				// The editor card is added each time the editor opens and removed in the other
				// branch.
				getContentPanel().add(getEditor(), PANEL_EDITOR);
				final String actionCommand = event.getActionCommand();
				// Card switch runs on the event thread: hides the top text, sizes the editor to
				// this page and disables it while the load thread fills it.
				SwingUtilities.invokeLater(new Runnable() {

					public void run() {
						setTopTextVisible(false);
						getEditor().setPreferredSize(getSize());
						getEditor().setEnabled(false);
						panelState = PANEL_EDITOR;
						((CardLayout)getContentPanel().getLayout()).show(getContentPanel(), PANEL_EDITOR);
						getNotifier().firePropertyChange(PROPERTY_KEY_PANEL_STATE, null, panelState);
					}
				});
				// Loads on a separate thread at priority 4, below the default of 5. "Edit" passes
				// the combo's file and the selected list index; "New" passes an empty path and
				// index 0.
				Thread loadThread = new Thread(new Runnable() {

					public void run() {
						getEditor().setReactionFile(
								actionCommand.equalsIgnoreCase(STATE_SHOW_EDITOR_EDIT) ?
										cmbReactionFile.getSelectedItem().toString() : "");
						getEditor().setSelectedReaction(
								actionCommand.equalsIgnoreCase(STATE_SHOW_EDITOR_EDIT) ?
										lstReactions.getSelectedIndex() : 0);
						getEditor().refresh();
					}
				});
				loadThread.setPriority(4);
				loadThread.start();
				// Disables the rest of the application; the leaving branch fires the reverse
				// change.
				getNotifier().firePropertyChange("Alchemist_Enable", true, false);
			} else {
				// Leaving the editor clears and hides it, removes its card and shows the normal
				// card again.
				SwingUtilities.invokeLater(new Runnable() {

					public void run() {
						setTopTextVisible(true);
						getEditor().clear();
						getEditor().setVisible(false);
						getContentPanel().remove(getEditor());
						panelState = PANEL_NORMAL;
						((CardLayout)getContentPanel().getLayout()).show(getContentPanel(), PANEL_NORMAL);
						getNotifier().firePropertyChange(PROPERTY_KEY_PANEL_STATE, null, panelState);
					}
				});
				// Selection is saved first because readReactionFile clears the list and selects
				// index 0. It is restored if still in range, else 0: index 5 with a reloaded list
				// of 3 gives 0, and a saved -1 is restored as -1, which clears the selection.
				int selectedIndex = lstReactions.getSelectedIndex();
				if (event.getActionCommand().equalsIgnoreCase("Apply")) {
					readReactionFile(new File(cmbReactionFile.getSelectedItem().toString()), true);
				} else if (event.getActionCommand().startsWith("Apply")) {
					// Splitting on "Apply" leaves the path in the second element, e.g.
					// "Applylib.rxn" gives "" and "lib.rxn".
					readReactionFile(new File(event.getActionCommand().split("Apply")[1]), true);
					setItemToCombo(event.getActionCommand().split("Apply")[1]);
				}
				lstReactions.setSelectedIndex((lstReactions.getModel().getSize() > selectedIndex) ? selectedIndex : 0);
				getNotifier().firePropertyChange("Alchemist_Enable", false, true);
			}
		}
	};

	/**
	 * This method initializes this
	 * 
	 */
	private void initialize() {

		// Places the card panel in the center; if the file chooser cannot be built the error is
		// swallowed and openDialog stays null, which OPEN_ACTION checks.
		BorderLayout borderLayout = new BorderLayout();
		this.setLayout(borderLayout);

		this.setSize(new Dimension(351, 338));

		this.add(getContentPanel(), BorderLayout.CENTER);

		try {
			openDialog = new AlchemistFileChooser();
			openDialog.addReactionOpenFileFilters();
			openDialog.setDialogTitle("Open reaction library");
		} catch (Exception e) {
			//eat it
		}
	}

	/**
	 * The page counts as complete only while a reaction is selected.
	 */
	@Override
	public boolean isCorrect() {
		return lstReactions.getSelectedIndex() != -1;
	}

	/**
	 * This method initializes pnlContent	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getPnlContent() {
		if (pnlContent == null) {
			pnlContent = new JPanel();
			CellConstraints cc = new CellConstraints();
			// Middle column grows between 4dlu margins; the rows hold the file row, the growing
			// reaction list and the reverse checkbox.
			pnlContent.setLayout(new FormLayout("4dlu, fill:min:grow, 4dlu",
					"4dlu, min, 2dlu, fill:pref:grow, 2dlu, min, 4dlu"));
			pnlContent.add(getPnlFile(), cc.xy(2, 2));
			pnlContent.add(getScrlpReactions(), cc.xy(2, 4));
			pnlContent.add(getChkReversed(), cc.xy(2, 6));
		}
		return pnlContent;
	}

	private JCheckBox getChkReversed() {
		if (chkReversed == null) {
			chkReversed = new JCheckBox("Reverse direction");
		}
		return chkReversed;
	}

	/**
	 * This method initializes scrlpReactions	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getScrlpReactions() {
		if (scrlpReactions == null) {
			scrlpReactions = new JScrollPane();
			scrlpReactions.setViewportView(getLstReactions());
		}
		return scrlpReactions;
	}

	/**
	 * This method initializes lstReactions	
	 * 	
	 * @return javax.swing.JList	
	 */
	private JList getLstReactions() {
		if (lstReactions == null) {
			lstReactions = new JList();
			lstReactions.setModel(new DefaultListModel());
			lstReactions.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			lstReactions.setBorder(javax.swing.BorderFactory.createEmptyBorder(3, 3, 3, 3));
			// On each selection change: refresh the preview, enable Edit only for a non-empty list
			// and publish an enumeration of all list entries.
			lstReactions.addListSelectionListener(new ListSelectionListener() {

				public void valueChanged(ListSelectionEvent e) {
					updateReactionView();
					getButtEdit().setEnabled(lstReactions.getModel().getSize() != 0);
					getNotifier().firePropertyChange(PROPERTY_KEY_REACTION_LIST, null, ((DefaultListModel)lstReactions.getModel()).elements());
				}
			});
			// Wraps the list's default renderer in NumberedRenderer.
			lstReactions.setCellRenderer(new NumberedRenderer(lstReactions.getCellRenderer()));
			lstReactions.addMouseListener(doubleClickListener);
		}
		return lstReactions;
	}

	/**
	 * This method initializes cmbReactionFile	
	 * 	
	 * @return javax.swing.JComboBox	
	 */
	private JComboBox getCmbReactionFile() {
		if (cmbReactionFile == null) {
			cmbReactionFile = new JComboBox();
			// The prototype value fixes the combo's width regardless of long paths; the renderer
			// below sets each entry's tooltip to its full text so long paths stay readable.
			cmbReactionFile.setPrototypeDisplayValue("use my width");
			cmbReactionFile.setRenderer(new DefaultListCellRenderer() {

				public Component getListCellRendererComponent(JList list,
						Object value, int index, boolean isSelected,
						boolean cellHasFocus) {
					JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					label.setToolTipText(label.getText());
					return label;
				}
			});
			cmbReactionFile.setEditable(false);
			// Updates the tooltip and publishes the selected file on every selection. Unless
			// initializing, it clears the list; a readable file freezes the page on the disabled
			// card and disables the application, then reads on a later event-thread turn so the
			// card switch takes effect before parsing. An unreadable file shows an error and
			// leaves the list empty.
			cmbReactionFile.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					cmbReactionFile.setToolTipText(cmbReactionFile.getSelectedItem().toString());
					getNotifier().firePropertyChange(PROPERTY_KEY_REACTION_LAST_USED_REACTION_FILE, null,
							cmbReactionFile.getSelectedItem().toString());
					if (!initializing) {
						final File f = new File(cmbReactionFile.getSelectedItem().toString());
						((DefaultListModel)lstReactions.getModel()).clear();
						if (f.canRead()) {
							disabledImage = AlchemistGraphicsUtilities.createDisabledImage(getContentPanel());
							getNotifier().firePropertyChange("Alchemist_Enable", true, false);
							panelState = PANEL_DISABLED;
							((CardLayout)getContentPanel().getLayout()).show(getContentPanel(), PANEL_DISABLED);
							getNotifier().firePropertyChange(PROPERTY_KEY_PANEL_STATE, null, panelState);
							SwingUtilities.invokeLater(new Runnable() {

								public void run() {
									readReactionFile(f, true);
									panelState = PANEL_NORMAL;
									((CardLayout)getContentPanel().getLayout()).show(getContentPanel(), PANEL_NORMAL);
									getNotifier().firePropertyChange(PROPERTY_KEY_PANEL_STATE, null, panelState);
									getNotifier().firePropertyChange("Alchemist_Enable", false, true);
								}
							});
						} else {
							AlchemistError.showError("Could not open file: " + f.getAbsolutePath());
						}
					}
				}
			});
		}
		return cmbReactionFile;
	}

	/**
	 * This method initializes pnlFile	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getPnlFile() {
		if (pnlFile == null) {
			jLabel = new JLabel();
			jLabel.setText("Reaction File:");
			CellConstraints cc = new CellConstraints();
			// Columns hold the label, the growing combo and the Open, New and Edit buttons,
			// separated by 2dlu gaps.
			pnlFile = new JPanel(new FormLayout("2dlu, min, 2dlu, fill:min:grow, 2dlu, min, 2dlu, min, 2dlu, min, 4dlu", "4dlu, fill:pref, 4dlu"));
			pnlFile.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 5, 0));
			pnlFile.add(jLabel, cc.xy(2, 2));
			pnlFile.add(getCmbReactionFile(), cc.xy(4, 2));
			pnlFile.add(getButtOpenFile(), cc.xy(6, 2));
			pnlFile.add(getButtNew(), cc.xy(8, 2));
			pnlFile.add(getButtEdit(), cc.xy(10, 2));
		}
		return pnlFile;
	}

	/**
	 * This method initializes buttOpenFile	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getButtOpenFile() {
		if (buttOpenFile == null) {
			buttOpenFile = new JButton(OPEN_ACTION);
			buttOpenFile.setText("Open");
		}
		return buttOpenFile;
	}

	/**
	 * This method initializes buttEdit	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getButtEdit() {
		if (buttEdit == null) {
			buttEdit = new JButton(SET_STATE_ACTION);
			buttEdit.setText("Edit");
			buttEdit.setMnemonic(KeyEvent.VK_E);
		}
		return buttEdit;
	}

	/**
	 * This method initializes buttNew	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getButtNew() {
		if (buttNew == null) {
			buttNew = new JButton(SET_STATE_ACTION);
			buttNew.setText("New");
		}
		return buttNew;
	}

	/**
	 * Reads in the given file
	 * @param fileToRead : the file to read
	 */
	private void readReactionFile(File fileToRead, boolean silent) {
		// Clears the list and appends each molecule until read returns null, wrapping each in
		// ListableMolecule, then selects the first entry if any. An IOException is reported only
		// when silent is false, and the list keeps the molecules read before the failure; finally
		// closes the importer on every path.
		MolImporter importer = null;
		try {
			((DefaultListModel)lstReactions.getModel()).clear();
			importer = new MolImporter(fileToRead, "");
			Molecule mol = importer.read();
			while (mol != null) {
				ListableMolecule item = new ListableMolecule(mol);
				((DefaultListModel)lstReactions.getModel()).addElement(item);
				mol = importer.read();
			}
			importer.close();
			if (lstReactions.getModel().getSize() != 0) {
				lstReactions.setSelectedIndex(0);
			}
			// The chooser next opens in the directory of the last file read.
			openDialog.setCurrentDirectory(fileToRead.getParentFile());
		} catch (IOException e) {
			if (!silent) {
				AlchemistError.showError("Error occured while opening file", e);
			}
		} finally {
			try {
				if (importer != null) {
					importer.close();
				}
			} catch (IOException e) {
				//eat it
			}
		}
	}

	/**
	 * This method initializes pnlInfo	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getPnlInfo() {
		if (pnlInfo == null) {
			pnlInfo = new JPanel();
			pnlInfo.setPreferredSize(new Dimension(0, 100));
			pnlInfo.setLayout(new BorderLayout());
			pnlInfo.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 0, 5, 0));
			mview = new ClickableSimpleAlchemistMoleculeView();
			mview.setMinimumSize(new Dimension(0, 100));
			pnlInfo.add(mview, BorderLayout.CENTER);
		}
		return pnlInfo;
	}

	/**
	 * Shows, for the selected reaction, the first molecule parsed from its EXAMPLE text if
	 * present, otherwise the reaction itself; a parsing or display failure, or no selection, shows
	 * an empty Molecule.
	 */
	private void updateReactionView() {
		if (lstReactions.getSelectedIndex() != -1) {
			Molecule selectedmolecule = ((ListableMolecule)lstReactions.getSelectedValue()).getMolecule();
			if (selectedmolecule.getProperty(PROPERTY_EXAMPLE) != null) {
				String examples = selectedmolecule.getProperty(PROPERTY_EXAMPLE);
				if (examples != null) {
					// String.getBytes uses the platform default charset.
					ByteArrayInputStream bis = new ByteArrayInputStream(examples.getBytes());
					MolImporter imp = null;
					try {
						imp = new MolImporter(bis);
						Molecule xmol = imp.read();
						imp.close();
						mview.setMolecule(0, 0, xmol);
					} catch (Exception e) {
						mview.setMolecule(0, 0, new Molecule());
					} finally {
						try {
							if (imp != null) {
								imp.close();
							}
						} catch (IOException e) {
							//eat it
						}
					}
				} else {
					try {
						mview.setMolecule(0, 0, selectedmolecule);
					} catch (Exception e) {
						mview.setMolecule(0, 0, new Molecule());
					}
				}
			} else {
				try {
					mview.setMolecule(0, 0, selectedmolecule);
				} catch (Exception e) {
					mview.setMolecule(0, 0, new Molecule());
				}
			}
		} else {
			mview.setMolecule(0, 0, new Molecule());
		}
	}

	@Override
	public void enterPage(AlchemistState state) {
		// Set before filling the combo so its action listener does not reload on each addition.
		initializing = true;
		getEditor().enterPage(state);
		int index = 1;
		String recent = null;
		// Reads recent-file positions 1, 2, … until the first missing one; each entry is inserted
		// at the top, so stored entries A at 1 and B at 2 end up in the combo as B then A.
		do {
			recent = (String)state.getProperty(PROPERTY_KEY_RECENT_FILES_PREFIX + index);
			if (recent != null) {
				addItemToCombo(recent);
			}
			index++;
		} while (recent != null);

		String path = (String)state.getProperty(PROPERTY_KEY_REACTION_LAST_USED_DIR);
		if (path != null) {
			openDialog.setCurrentDirectory(new File(path));
		}
		// The last file is selected with reloading suppressed, so it is read here directly when
		// the list is still empty.
		String lastfile = (String)state.getProperty(PROPERTY_KEY_REACTION_LAST_USED_REACTION_FILE);
		if (lastfile != null) {
			setItemToCombo(lastfile);
			if (((DefaultListModel)lstReactions.getModel()).getSize() == 0) {
				readReactionFile(new File(lastfile), true);
			}
		}
		getButtEdit().setEnabled(lstReactions.getModel().getSize() != 0);
		initializing = false;
	}

	/**
	 * Directory, last file and recent files are stored as persistent properties; selection,
	 * direction, file name and index as plain properties. Reads the combo's selected item, so a
	 * file must be selected.
	 */
	@Override
	public void leavePage(AlchemistState state) {
		getEditor().leavePage(state);
		state.setPersistentProperty(PROPERTY_KEY_REACTION_LAST_USED_DIR, openDialog.getCurrentDirectory().getAbsolutePath());
		state.setPersistentProperty(PROPERTY_KEY_REACTION_LAST_USED_REACTION_FILE, cmbReactionFile.getSelectedItem().toString());
		ListableMolecule reaction = (ListableMolecule)lstReactions.getSelectedValue();
		if (reaction != null) {
			state.setProperty(PROPERTY_KEY_SELECTED_REACTION, reaction.getMolecule());
			state.setProperty(PROPERTY_KEY_SELECTED_REACTION_NAME, reaction.toString());
		}
		state.setProperty(PROPERTY_KEY_REVERSED, getChkReversed().isSelected());
		for (int i = 0; i < cmbReactionFile.getModel().getSize(); i++) {
			// Recent files are written in combo order starting at position 1.
			state.setPersistentProperty(PROPERTY_KEY_RECENT_FILES_PREFIX + (i + 1), cmbReactionFile.getItemAt(i).toString());
		}
		state.setProperty(PROPERTY_KEY_REACTION_FILE_NAME, new File(getReactionFilePath()).getName());
		// Index is stored 1-based: selection 2 is stored as 3, and no selection (-1) as 0.
		state.setProperty(PROPERTY_KEY_REACTION_INDEX, getLstReactions().getSelectedIndex() + 1);
	}

	/**
	 * Loads asynchronously through openReactionFile; the list is not filled when this returns.
	 */
	public void setReactionFilePath(String path) {
		openReactionFile(new File(path));
	}

	/**
	 * Returns the combo's selected entry as text.
	 */
	public String getReactionFilePath() {
		return getCmbReactionFile().getSelectedItem().toString();
	}

	private JSplitPane splitPane = null;

	/**
	 * This method initializes splitPane	
	 * 	
	 * @return javax.swing.JSplitPane	
	 */
	private JSplitPane getSplitPane() {
		if (splitPane == null) {
			splitPane = new JSplitPane();
			splitPane.setBorder(null);
			splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
			splitPane.setName("splitPane");
			splitPane.setBottomComponent(getPnlInfo());
			splitPane.setTopComponent(getPnlContent());
			// Resize weight 1.0 gives all extra height to the top content; the preview below keeps
			// its preferred 100 pixels.
			splitPane.setResizeWeight(1.0);
		}
		return splitPane;
	}

	/**
	 * The snapshot is taken on the calling thread before the load thread starts. The thread shows
	 * the disabled card with a wait cursor, reads the file, moves its absolute path into the combo
	 * and selects it, updates the Edit button and restores the normal card and cursor.
	 */
	private synchronized void openReactionFile(final File file) {
		disabledImage = AlchemistGraphicsUtilities.createDisabledImage(getContentPanel());
		Thread loadingThread = new Thread(new Runnable() {

			public void run() {
				getContentPanel().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				((CardLayout)getContentPanel().getLayout()).show(getContentPanel(), PANEL_DISABLED);
				panelState = PANEL_DISABLED;
				getNotifier().firePropertyChange(PROPERTY_KEY_PANEL_STATE, null, panelState);
				readReactionFile(file, true);
				setItemToCombo(file.getAbsolutePath());
				getButtEdit().setEnabled(lstReactions.getModel().getSize() != 0);
				((CardLayout)getContentPanel().getLayout()).show(getContentPanel(), PANEL_NORMAL);
				panelState = PANEL_NORMAL;
				getNotifier().firePropertyChange(PROPERTY_KEY_PANEL_STATE, null, panelState);
				getContentPanel().setCursor(Cursor.getDefaultCursor());
			}
		});
		loadingThread.setPriority(4);
		loadingThread.start();
	}

	/**
	 * Adds the item if missing, then selects it; selecting fires the combo's action listener.
	 */
	private void setItemToCombo(String item) {
		addItemToCombo(item);
		cmbReactionFile.setSelectedItem(item);
	}

	/**
	 * Linear search by equals: an existing entry keeps its place, a new one goes to index 0, and
	 * at most one trailing entry is dropped once the size exceeds NUMBER_OF_RECENT_FILES.
	 */
	private void addItemToCombo(String item) {
		boolean found = false;
		for (int i = 0; i < cmbReactionFile.getModel().getSize() && !found; i++) {
			if (cmbReactionFile.getItemAt(i).equals(item)) {
				found = true;
			}
		}
		if (!found) {
			((MutableComboBoxModel)cmbReactionFile.getModel()).insertElementAt(item, 0);
		}
		if (cmbReactionFile.getModel().getSize() > NUMBER_OF_RECENT_FILES) {
			((MutableComboBoxModel)cmbReactionFile.getModel()).removeElementAt(cmbReactionFile.getModel().getSize() - 1);
		}
	}

	/**
	 * This method initializes disabledPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getDisabledPanel() {
		if (disabledPanel == null) {
			disabledPanel = new JPanel() {

				private static final long serialVersionUID = -4094584661561155032L;

				// Draws the snapshot at the origin, or nothing while no snapshot exists.
				public void paintComponent(Graphics g) {
					if (disabledImage != null) {
						g.drawImage(disabledImage, 0, 0, null);
					}
				}
			};
		}
		return disabledPanel;
	}

	private JPanel contentPanel = null;
	/**
	 * This method initializes contentPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getContentPanel() {
		// Built on first use, during construction via initialize, with the normal and disabled
		// cards; the editor card is added only when editing, and the initial PANEL_NORMAL state is
		// fired here.
		if (contentPanel == null) {
			contentPanel = new JPanel();
			CardLayout cl = new CardLayout();
			contentPanel.setLayout(cl);
			contentPanel.add(getSplitPane(), PANEL_NORMAL);
			contentPanel.add(getDisabledPanel(), PANEL_DISABLED);
			cl.show(contentPanel, PANEL_NORMAL);
			panelState = PANEL_NORMAL;
			getNotifier().firePropertyChange(PROPERTY_KEY_PANEL_STATE, null, panelState);
		}
		return contentPanel;
	}

	/**
	 * Converts each list entry with RxnMolecule.getReaction, keeping list order; an empty list
	 * yields an empty array.
	 */
	public RxnMolecule[] getReactions() {
		RxnMolecule[] reactions = new RxnMolecule[getLstReactions().getModel().getSize()];
		for (int i = 0; i < reactions.length; i++) {
			reactions[i] = RxnMolecule.getReaction(((ListableMolecule)getLstReactions().getModel().getElementAt(i)).getMolecule());
		}
		return reactions;
	}

	public String getPanelState() {
		return panelState;
	}

	public void setReverseOptionVisible(boolean visible) {
		getChkReversed().setVisible(visible);
	}

	public boolean isReverseOptionVisible() {
		return getChkReversed().isVisible();
	}

	/**
	 * While true, combo selection changes do not reload the reaction list.
	 */
	public void setInitializing(boolean b) {
		this.initializing = b;
	}
}
