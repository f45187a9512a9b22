/*
 * Builds, caches and shows the modal inner dialogs of a MetabolizerAlchemist window: termination
 * condition, colour ranges, new metabolism, reaction library and structure sketch. Each public
 * show method disables the metabolizer, then asks getDialog for the dialog. getDialog builds the
 * dialog on the first request and reuses it for each later request from that same metabolizer.
 * Because a dialog is built once and kept, its fields keep their state between showings; cancel
 * actions reset them to the committed values. The library dialog also listens to the library
 * handler's notifier and can open itself when the loaded library cannot be used.
 */
package beldetia.alchemist.metabolizer;

import beldetia.alchemist.reactor.ReactorInputPanel;
import beldetia.alchemist.utils.AlchemistIconFactory;
import beldetia.alchemist.utils.AlchemistInnerDialog;
import beldetia.alchemist.utils.AlchemistLabel;
import beldetia.alchemist.utils.AlchemistMoleculeEditor;
import beldetia.alchemist.utils.HelpTextPanelFactory;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.util.codeassist.CodeAssistFactory;
import beldetia.metabolizer.LibraryTester;
import org.nfunk.jep.ParseException;
import org.nfunk.jep.TokenMgrError;
import beldetia.struc.Molecule;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.SwingPropertyChangeSupport;
import javax.swing.text.html.HTMLDocument;

/**
 * Handles the OptionsPanels of the MetabolizerAlchemist.
 */
public class MetabolizerPanelHandler {
	/**
	 * Client property key on the library dialog frame. It is set to true when a reaction list
	 * change is reported while the frame is visible, and reset to false by both actions. Cancel
	 * reads it to choose between restoring the saved library path and checking the current
	 * library.
	 */
	private static final String PROPERTY_KEY_CHANGED = "LibraryChangedByUser";
	/**
	 * Property name the sketch dialog frame listens for; a Molecule given as the new value is
	 * loaded into the sketch pane.
	 */
	public static final String PROPERTY_KEY_STRUCTURE_TO_EDIT = "SketchStructureToEdit";
	/**
	 * Client property key read by the sketch dialog's accept action. A null value means the sketch
	 * is a new substrate; a non-null value is passed to updateSubstrate to identify the substrate
	 * being replaced.
	 */
	public static final String PROPERTY_KEY_SYNTHESISCODE = "Synthesiscode";

	// Ids used to store dialogs in cache
	enum DialogID {
		/**
		 * Keys of the per-metabolizer dialog map; getDialog matches each key to exactly one
		 * builder method.
		 */
		TERMINATION_CONDITION, RANGE_OPTIONS, NEW_METABOLISM, LIBRARY_OPTIONS, SKETCH_PANEL
	}

	/**
	 * Holds one dialog map per metabolizer instance. The WeakHashMap keys it on the metabolizer,
	 * so each window gets its own set of dialogs.
	 */
	private static final Map<MetabolizerAlchemist, Map<DialogID, AlchemistInnerDialog>> cache = new WeakHashMap<MetabolizerAlchemist, Map<DialogID, AlchemistInnerDialog>>();

	/**
	 * hide the constructor for utility class
	 */
	private MetabolizerPanelHandler() {
		// private constructor for utility class
	}

	/**
	 * shows a Termination options modal dialog, where the user can specify a
	 * chemicalTerm to limit the calculation
	 * 
	 * @param metabolizer
	 */
	public static void showTerminationConditionDialog(final MetabolizerAlchemist metabolizer) {
		// The window is disabled while the dialog is open; this dialog's accept and cancel actions
		// turn it back on.
		metabolizer.setEnabled(false);
		getDialog(metabolizer, DialogID.TERMINATION_CONDITION).setVisible(true);
	}

	/**
	 * shows a Range options modal dialog, where the user can specify the major
	 * and minor ranges
	 * 
	 * @param metabolizer
	 */
	public static void showRangeOptionsDialog(final MetabolizerAlchemist metabolizer) {
		metabolizer.setEnabled(false);
		getDialog(metabolizer, DialogID.RANGE_OPTIONS).setVisible(true);
	}

	/**
	 * shows a New Metabolism modal dialog, where the user can specify the
	 * starting structure(s) for the calculation
	 * 
	 * @param metabolizer
	 */
	public static void showNewMetabolismDialog(final MetabolizerAlchemist metabolizer) {
		metabolizer.setEnabled(false);
		getDialog(metabolizer, DialogID.NEW_METABOLISM).setVisible(true);
	}

	/**
	 * shows a Metabolizer Options modal dialog, where the user can specify the
	 * reaction library for the Metabolizer calculation.
	 * 
	 * @param metabolizer
	 */
	public static void showMetabolizerOptionsDialog(final MetabolizerAlchemist metabolizer) {
		metabolizer.setEnabled(false);
		getDialog(metabolizer, DialogID.LIBRARY_OPTIONS).setVisible(true);
	}

	/**
	 * shows an Edit structure modal dialog, where the user can draw the
	 * starting structure for the calculation
	 * 
	 * @param metabolizer
	 */
	public static void showSketchDialog(final MetabolizerAlchemist metabolizer) {
		metabolizer.setEnabled(false);
		getDialog(metabolizer, DialogID.SKETCH_PANEL).setVisible(true);
	}

	/**
	 * retrieves/creates the Map of dialogs for the given metabolizer
	 * 
	 * @param metabolizer
	 * @return
	 */
	private static Map<DialogID, AlchemistInnerDialog> getDialogMap(final MetabolizerAlchemist metabolizer) {
		// On the first call for a metabolizer, an empty map is created and stored, so later calls
		// for the same window get the same map.
		Map<DialogID, AlchemistInnerDialog> dialogMap = null;
		if (!cache.containsKey(metabolizer)) {
			dialogMap = new HashMap<MetabolizerPanelHandler.DialogID, AlchemistInnerDialog>();
			cache.put(metabolizer, dialogMap);
		} else {
			dialogMap = cache.get(metabolizer);
		}
		return dialogMap;
	}

	/**
	 * retrieves/creates the requested dialog for the given metabolizer
	 * 
	 * @param metabolizer
	 *            the parent component
	 * @param dialogId
	 *            the id for the dialog being retrieved
	 * @return
	 */
	static AlchemistInnerDialog getDialog(final MetabolizerAlchemist metabolizer, final DialogID dialogId) {
		// Lazily builds the requested dialog and stores it in the metabolizer's map. Every later
		// call with the same id returns that same instance, including its field contents.
		AlchemistInnerDialog dialog = null;
		final Map<DialogID, AlchemistInnerDialog> dialogMap = getDialogMap(metabolizer);
		if (!dialogMap.containsKey(dialogId)) {
			switch (dialogId) {
			case TERMINATION_CONDITION:
				dialog = addTerminationConditionDialog(metabolizer);
				break;
			case RANGE_OPTIONS:
				dialog = addRangeOptionsDialog(metabolizer);
				break;
			case NEW_METABOLISM:
				dialog = addNewMetabolismDialog(metabolizer);
				break;
			case LIBRARY_OPTIONS:
				dialog = addLibraryOptionsDialog(metabolizer);
				break;
			case SKETCH_PANEL:
				dialog = addSketchDialog(metabolizer);
				break;
			}
			// Stores the built dialog so the builder, which also registers listeners and inner
			// dialogs, runs only once per id and window.
			dialogMap.put(dialogId, dialog);
		} else {
			dialog = dialogMap.get(dialogId);
		}
		return dialog;
	}

	/**
	 * adds a modal dialog to the given MetabolizerAlchemist with text area to
	 * edit the chemicalTerm for the termination condition.
	 * 
	 * @param metabolizer
	 * @return
	 */
	private static AlchemistInnerDialog addTerminationConditionDialog(final MetabolizerAlchemist metabolizer) {
		// The editor holds a Chemical Terms expression. Edits are compiled in the background after
		// a typing pause to drive the error label and the accept state, and the text is compiled
		// again on accept before it is committed.
		final JPanel content = new JPanel();
		final AlchemistInnerDialog frame = AlchemistInnerDialog.createCustomBox("Termination Options", content, null);
		final JScrollPane scroll = new JScrollPane();
		final JTextPane editor = CodeAssistFactory.createChemicalTermsTextPane();
		final AlchemistLabel errorLabel = new AlchemistLabel("This Chemical Term is not valid.", 4);

		// Commits only text that compiles against MolContext. On success it hides the frame, sets
		// the condition on the tree view and persists it. A ParseException or TokenMgrError shows
		// the error label and leaves the dialog open with the window still disabled.
		final Action acceptAction = new AbstractAction("Accept") {
			private static final long serialVersionUID = 6932705863816480115L;

			@Override
			public void actionPerformed(final ActionEvent e) {

				try {
					final Evaluator evaluator = new Evaluator();
					evaluator.compile(editor.getText(), MolContext.class);
					frame.setVisible(false);
					metabolizer.getTreeView().setTerminationCondition(editor.getText());
					metabolizer.getApplicationState().setPersistentProperty(
							"AlchemistApplication_TerminationCondition", editor.getText());
					metabolizer.setEnabled(true);
				} catch (final ParseException exception) {
					errorLabel.setVisible(true);
				} catch (final TokenMgrError mgrError) {
					errorLabel.setVisible(true);
				}

			}
		};
		// Puts the tree view's current condition back into the editor so that the next showing
		// starts from the committed value, not from rejected edits.
		final Action cancelAction = new AbstractAction("Cancel") {
			private static final long serialVersionUID = -2376994066076575897L;

			@Override
			public void actionPerformed(final ActionEvent e) {
				frame.setVisible(false);
				editor.setText(metabolizer.getTreeView().getTerminationCondition());
				metabolizer.setEnabled(true);
			}
		};

		// A single-shot timer that each document edit restarts. The compile therefore runs once,
		// 500 ms after the last change. For example, three keystrokes 100 ms apart trigger one
		// compile, 500 ms after the third.
		final Timer evaluateTimer = new Timer(500, new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				final Thread parseThread = new Thread(new Runnable() {

					@Override
					public void run() {
						// Empty text counts as valid: the error label is hidden and accept is
						// enabled without compiling.
						if (!editor.getText().equalsIgnoreCase("")) {
							try {
								final Evaluator evaluator = new Evaluator();
								evaluator.compile(editor.getText(), MolContext.class);
								errorLabel.setVisible(false);
								acceptAction.setEnabled(true);
							} catch (final ParseException exception) {
								errorLabel.setVisible(true);
								acceptAction.setEnabled(false);
							} catch (final TokenMgrError mgrError) {
								errorLabel.setVisible(true);
								acceptAction.setEnabled(false);
							}
						} else {
							errorLabel.setVisible(false);
							acceptAction.setEnabled(true);
						}

					}
				});
				// Calling run() rather than start() runs the parse on the calling thread, which is
				// the Swing timer's event dispatch thread, so the label and action updates happen
				// there.
				parseThread.run();

			}
		});
		evaluateTimer.setRepeats(false);
		// The initial text is set before the document listener is attached, so loading the stored
		// condition does not start the timer.
		editor.setText(metabolizer.getTreeView().getTerminationCondition());
		errorLabel.setVisible(false);
		editor.getDocument().addDocumentListener(new DocumentListener() {
			// Attribute-only changes do not alter the expression text, so they trigger no check.
			@Override
			public void changedUpdate(final DocumentEvent e) {
			}

			@Override
			public void insertUpdate(final DocumentEvent e) {
				evaluateTimer.restart();

			}

			@Override
			public void removeUpdate(final DocumentEvent e) {
				evaluateTimer.restart();
			}
		});

		scroll.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(5, 0, 5, 0),
				BorderFactory.createMatteBorder(1, 1, 1, 1, Color.GRAY)));
		scroll.setViewportView(editor);
		content.setLayout(new BorderLayout());
		content.add(
				(HelpTextPanelFactory.getNewHelpTextPanel("Specify termination condition",
						"You can customize the termination condition for metabolite generation process by setting Chemical Terms. When condition evaluated true, metabolism will stop at given molecule. For example, you can set a solubility requirement for your molecules. Note: this condition affects both Batch-mode calculation, and manual node-open.")),
				BorderLayout.NORTH);
		content.add(scroll, BorderLayout.CENTER);
		content.add(errorLabel, BorderLayout.SOUTH);

		frame.setActions(new Action[] {
				acceptAction, cancelAction });
		// The frame's close control behaves exactly like Cancel and reverts the editor.
		frame.setCloseAction(cancelAction);
		frame.setMinimumSize(new Dimension(480, 360));
		frame.setPreferredSize(frame.getMinimumSize());
		frame.pack();
		metabolizer.addInnerDialog(frame);
		AlchemistInnerDialog.setCentered(frame);
		return frame;
	}

	/**
	 * adds a modal dialog to the given MetabolizerAlchemist, where the ranges
	 * for major and minor metabolites can be defined
	 * 
	 * @param metabolizer
	 * @return
	 */
	private static AlchemistInnerDialog addRangeOptionsDialog(final MetabolizerAlchemist metabolizer) {
		// Two numeric fields hold the major and minor limits as percentages from 0 to 100.
		// Document listeners gate Accept, and Accept writes each in-range value to the tree view
		// and to the persistent application state.
		final JPanel holder = new JPanel(new BorderLayout());
		final JPanel content = new JPanel(new FormLayout("4dlu, default:grow, 2dlu, 30dlu, pref, 4dlu",
				"4dlu, pref, 2dlu, pref, 4dlu, pref, 4dlu"));
		final AlchemistInnerDialog frame = AlchemistInnerDialog.createCustomBox("Range options", holder, null);
		final CellConstraints cc = new CellConstraints();
		final JTextField majorText = new JTextField(String.valueOf(metabolizer.getTreeView()
				.getMajorMetaboliteLimit()));
		final JTextField minorText = new JTextField(String.valueOf(metabolizer.getTreeView()
				.getMinorMetaboliteLimit()));
		final Action acceptAction = new AbstractAction("Accept") {
			private static final long serialVersionUID = 7293936920972658020L;

			@Override
			public void actionPerformed(final ActionEvent e) {
				// Each field is checked on its own. A value outside 0..100 leaves that limit
				// unchanged, but the dialog still closes. For example, major "150" and minor "2"
				// keep the old major limit and set the minor limit to 2.
				float val = Float.parseFloat(majorText.getText());
				if (val >= 0 && val <= 100) {
					metabolizer.getTreeView().setMajorMetaboliteLimit(val);
					metabolizer.getApplicationState().setPersistentProperty("AlchemistApplication_MajorMetaboliteLimit",
							val);
				}
				val = Float.parseFloat(minorText.getText());
				if (val >= 0 && val <= 100) {
					metabolizer.getTreeView().setMinorMetaboliteLimit(val);
					metabolizer.getApplicationState().setPersistentProperty("AlchemistApplication_MinorMetaboliteLimit",
							val);
				}
				frame.setVisible(false);
				metabolizer.setEnabled(true);
			}
		};
		final Action cancelAction = new AbstractAction("Cancel") {
			private static final long serialVersionUID = -3244550907100806099L;

			@Override
			public void actionPerformed(final ActionEvent e) {
				frame.setVisible(false);
				// Resets both fields to the tree view's current limits so that discarded edits do
				// not reappear on the next showing.
				majorText.setText(String.valueOf(metabolizer.getTreeView().getMajorMetaboliteLimit()));
				minorText.setText(String.valueOf(metabolizer.getTreeView().getMinorMetaboliteLimit()));
				metabolizer.setEnabled(true);
			}
		};
		majorText.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void changedUpdate(final DocumentEvent e) {
				// Validation runs only while this field has focus, so setText from cancel or from
				// the defaults button does not change the accept state. The accept state reflects
				// the last field the user edited. For example, "abc" typed in major disables
				// Accept, and then typing "5" in minor enables it again.
				if (majorText.hasFocus()) {
					try {
						final float val = Float.parseFloat(majorText.getText());
						acceptAction.setEnabled(val >= 0 && val <= 100);
					} catch (final NumberFormatException ex) {
						acceptAction.setEnabled(false);
					}
				}
			}

			@Override
			public void insertUpdate(final DocumentEvent e) {
				// Insertions and removals go through the same check as changedUpdate.
				changedUpdate(e);
			}

			@Override
			public void removeUpdate(final DocumentEvent e) {
				changedUpdate(e);
			}

		});
		majorText.setHorizontalAlignment(SwingConstants.RIGHT);
		minorText.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void changedUpdate(final DocumentEvent e) {
				if (minorText.hasFocus()) {
					try {
						final float val = Float.parseFloat(minorText.getText());
						acceptAction.setEnabled(val >= 0 && val <= 100);
					} catch (final NumberFormatException ex) {
						acceptAction.setEnabled(false);
					}
				}

			}

			@Override
			public void insertUpdate(final DocumentEvent e) {
				changedUpdate(e);
			}

			@Override
			public void removeUpdate(final DocumentEvent e) {
				changedUpdate(e);
			}

		});
		minorText.setHorizontalAlignment(SwingConstants.RIGHT);
		final JEditorPane majorHelpText = new JEditorPane();
		majorHelpText.setContentType("text/html");
		// Copies the look-and-feel label font into the HTML stylesheet so that the help text
		// matches ordinary labels. A 12 pt font gives "font-size: 12pt".
		final Font font = UIManager.getFont("Label.font");
		final String bodyRule = "body{ " + "font-family: " + font.getFamily() + "; " + "font-size: " + font.getSize()
				+ "pt; }";
		((HTMLDocument) majorHelpText.getDocument()).getStyleSheet().addRule(bodyRule);

		majorHelpText.setFocusable(false);
		majorHelpText.setEditable(false);
		majorHelpText.setOpaque(false);
		majorHelpText.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		majorHelpText
				.setText("Metabolites above the this limit will be considered major metabolites<br>(default: higher than 10% of the highest accumulation or production rate)");

		final JEditorPane minorHelpText = new JEditorPane();
		minorHelpText.setContentType("text/html");
		((HTMLDocument) minorHelpText.getDocument()).getStyleSheet().addRule(bodyRule);
		minorHelpText.setFocusable(false);
		minorHelpText.setEditable(false);
		minorHelpText.setOpaque(false);
		minorHelpText.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		minorHelpText
				.setText("Metabolites below the this limit will be considered minor metabolites<br>(default: lower than 1% of the highest accumulation or production rate)");
		final JButton defaultsButton = new JButton(new AbstractAction() {
			private static final long serialVersionUID = -7563991517812257140L;

			@Override
			public void actionPerformed(final ActionEvent e) {
				// Writes the defaults as "10.0" and "1.0", the String.valueOf form of a float.
				// They take effect only when Accept is pressed.
				float target = 10;
				majorText.setText(String.valueOf(target));
				target = 1;
				minorText.setText(String.valueOf(target));
			}

		});
		defaultsButton.setText("Restore defaults");
		// FormLayout grid: column 2 holds the help texts and the defaults button, column 4 the
		// fields and column 5 the "%" labels. Row 2 is the major limit, row 4 the minor limit and
		// row 6 the button.
		content.add(majorHelpText, cc.xy(2, 2));
		content.add(minorHelpText, cc.xy(2, 4));
		content.add(majorText, cc.xy(4, 2));
		content.add(minorText, cc.xy(4, 4));
		content.add(defaultsButton, cc.xy(2, 6, "left, center"));
		content.add(new JLabel("%"), cc.xy(5, 2));
		content.add(new JLabel("%"), cc.xy(5, 4));
		holder.add(HelpTextPanelFactory.getNewHelpTextPanel("Configure Color Ranges",
				"Metabolites can be colored by their accumulation or production values. In both cases, major metabolites are green, mediums are orange and minor metabolites are red."),
				BorderLayout.NORTH);
		holder.add(content, BorderLayout.CENTER);

		frame.setActions(new Action[] {
				acceptAction, cancelAction });
		frame.setCloseAction(cancelAction);
		frame.setMinimumSize(new Dimension(480, 360));
		frame.setPreferredSize(frame.getMinimumSize());
		frame.pack();
		metabolizer.addInnerDialog(frame);
		AlchemistInnerDialog.setCentered(frame);
		return frame;

	}

	/**
	 * adds a modal dialog to the given MetabolizerAlchemist, where the starting
	 * structure(s) can be specified
	 * 
	 * @param metabolizer
	 * @return
	 */
	private static AlchemistInnerDialog addNewMetabolismDialog(final MetabolizerAlchemist metabolizer) {
		// The molecule editor collects the starting substrates. It reports state through a
		// SwingPropertyChangeSupport, whose listener enables or disables the three actions.
		final JPanel content = new JPanel(new BorderLayout());
		final AlchemistInnerDialog frame = AlchemistInnerDialog.createCustomBox("New metabolism", content, null);
		final JCheckBox autoShowCheckBox = new JCheckBox("Show this dialog on startup");
		// The editor is given this support object to publish its events, and the frame is the
		// event source.
		final SwingPropertyChangeSupport notifier = new SwingPropertyChangeSupport(frame);
		final AlchemistMoleculeEditor editor = new AlchemistMoleculeEditor(1, 1, true, notifier);
		final Action acceptAction = new AbstractAction("Accept") {
			private static final long serialVersionUID = 5148482093228733527L;

			@Override
			public void actionPerformed(final ActionEvent e) {

				// Hands the editor's molecules to the metabolizer, then clears the editor so that
				// the next showing of this cached dialog starts empty.
				metabolizer.createNewMetabolism(editor.getMolecules());
				frame.setVisible(false);
				metabolizer.setEnabled(true);
				editor.clear();
			}
		};
		// Accept stays off until an editor event reports at least one molecule.
		acceptAction.setEnabled(false);
		final Action cancelAction = new AbstractAction("Cancel") {
			private static final long serialVersionUID = 5591574089040203068L;

			@Override
			public void actionPerformed(final ActionEvent e) {
				frame.setVisible(false);
				metabolizer.setEnabled(true);
				editor.clear();
			}
		};
		final Action importAction = new AbstractAction() {
			private static final long serialVersionUID = -7775866660281521926L;

			@Override
			public void actionPerformed(final ActionEvent e) {
				final String path = metabolizer.showOpenDialog("MetabolizerNewProjectPanel");
				// When the open dialog returns null, nothing is imported.
				if (path != null) {
					editor.importMolecules(path);
				}
			}

		};
		importAction.putValue(Action.SMALL_ICON,
				AlchemistIconFactory.getIcon("/beldetia/alchemist/images/toolbar/opendocument.gif"));
		importAction.putValue(Action.SHORT_DESCRIPTION, "Open a molecule file...");
		editor.getToolBar().add(new JButton(importAction));

		notifier.addPropertyChangeListener(new PropertyChangeListener() {

			@Override
			public void propertyChange(final PropertyChangeEvent evt) {
				// Only an "Alchemist_Enable" event can turn the actions off; any other event
				// counts as enabled. Accept also needs at least one molecule. For example,
				// Alchemist_Enable false disables all three actions, and any other event with zero
				// molecules disables only Accept.
				boolean enabled = true;
				if (evt.getPropertyName().equalsIgnoreCase("Alchemist_Enable")) {
					enabled = (Boolean) evt.getNewValue();
				}
				acceptAction.setEnabled(editor.getMoleculeCount() > 0 && enabled);
				cancelAction.setEnabled(enabled);
				importAction.setEnabled(enabled);
			}
		});

		// Defaults to showing the dialog. If reading or casting the stored property throws, the
		// catch keeps true.
		boolean value = true;
		try {
			value = (Boolean) metabolizer.getApplicationState().getProperty(
					"AlchemistApplication_autoShowNewPanel");
		} catch (final Exception e) {
			// keeps the default when the stored value is missing or invalid
		}
		autoShowCheckBox.setSelected(value);
		// The checkbox state is persisted on every change event rather than on Accept, so toggling
		// it takes effect even if the dialog is cancelled.
		autoShowCheckBox.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(final ChangeEvent e) {

				try {
					metabolizer.getApplicationState().setPersistentProperty(
							"AlchemistApplication_autoShowNewPanel", autoShowCheckBox.isSelected());
				} catch (final Exception e1) {
				}
			}
		});

		content.add(HelpTextPanelFactory.getNewHelpTextPanel("New Metabolism", "Specify initial substrates."),
				BorderLayout.NORTH);
		content.add(editor, BorderLayout.CENTER);
		content.add(autoShowCheckBox, BorderLayout.SOUTH);

		frame.setActions(new Action[] {
				acceptAction, cancelAction });
		frame.setCloseAction(cancelAction);
		frame.setMinimumSize(new Dimension(480, 360));
		frame.setPreferredSize(new Dimension(480, 600));
		frame.pack();
		metabolizer.addInnerDialog(frame);
		AlchemistInnerDialog.setCentered(frame);
		return frame;
	}

	/**
	 * adds the Metabolizer Library Options modal dialog, where the user can
	 * specify the reaction library for the Metabolizer calculation.
	 * 
	 * @param metabolizer
	 * @return
	 */
	private static AlchemistInnerDialog addLibraryOptionsDialog(final MetabolizerAlchemist metabolizer) {
		// Embeds the metabolizer's library handler panel. Both actions stay disabled until the
		// handler reports an initialized panel, and the handler's notifier events drive the action
		// states and can open this dialog on their own.
		final JPanel content = new JPanel(new BorderLayout());
		final AlchemistInnerDialog frame = AlchemistInnerDialog.createCustomBox("Library Options", content, null);

		final Action acceptAction = new AbstractAction("Accept") {
			private static final long serialVersionUID = 86101325127911199L;

			@Override
			public void actionPerformed(final ActionEvent e) {
				// Records the handler's current file path as the accepted library and clears the
				// user-change flag.
				metabolizer.getApplicationState().setPersistentProperty(
						"MetabolizerInteractiveViewNewDialog_LibraryFilePath",
						metabolizer.getLibraryHandler().getReactionFilePath());
				frame.putClientProperty(PROPERTY_KEY_CHANGED, false);
				frame.setVisible(false);
				metabolizer.setEnabled(true);
			}
		};
		// Accept and Cancel both start disabled (see the setEnabled call after Cancel) until the
		// notifier listener below has checked the library.
		acceptAction.setEnabled(false);
		final Action cancelAction = new AbstractAction("Cancel") {
			private static final long serialVersionUID = -6915439904089675468L;

			@Override
			public void actionPerformed(final ActionEvent e) {
				// The flag is read and then cleared. Null or false means the reaction list was not
				// changed while the dialog was open, so the current library is checked before
				// closing. True means there were unaccepted edits, so the saved path is restored.
				final Boolean value = (Boolean) frame.getClientProperty(PROPERTY_KEY_CHANGED);
				frame.putClientProperty(PROPERTY_KEY_CHANGED, false);
				if ((value == null) || !value) {
					final File file = new File(metabolizer.getLibraryHandler().getReactionFilePath());
					if (file.isFile() && file.canRead()) {
						final LibraryTester libraryTester = new LibraryTester();
						final int libraryState = libraryTester.testLibrary(metabolizer.getLibraryHandler()
								.getReactions());
						// A test result of 1 shows a warning and the dialog still closes. A result
						// of 2 shows an error and returns, leaving the dialog open and the window
						// disabled. Any other result closes the dialog without a message.
						switch (libraryState) {
						case 1:
							metabolizer.showMessageBox("Library Warning", libraryTester.getMessage(), 2);
							break;
						case 2:
							metabolizer.showMessageBox("Library Error", libraryTester.getMessage(), 0);
							return;
						}
						frame.setVisible(false);
						metabolizer.setEnabled(true);
						// The frame is validated after the current event has finished, so the
						// layout is recomputed once the dialog is hidden.
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								metabolizer.getApplicationFrame().validate();
							}
						});
					} else {
						// An unreadable or missing file keeps the dialog open until a usable
						// library is chosen.
						metabolizer.showMessageBox("Library Error",
								"Can not read library file.\nPlease specify a reaction library.", 0);
					}
				} else {
					frame.setVisible(false);
					// Reverts the handler to the last path that Accept persisted.
					metabolizer.getLibraryHandler().setReactionFilePath(
							(String) metabolizer.getApplicationState().getProperty(
									"MetabolizerInteractiveViewNewDialog_LibraryFilePath"));
					metabolizer.setEnabled(true);
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							metabolizer.getApplicationFrame().validate();
						}
					});
				}
			}
		};
		cancelAction.setEnabled(false);
		frame.setCloseAction(cancelAction);

		metabolizer.getLibraryHandler().getNotifier()
				.addPropertyChangeListener("ReactorInputPanel_Initialized", new PropertyChangeListener() {
					@Override
					public void propertyChange(final PropertyChangeEvent evt) {
						// Runs when the panel reports PANEL_NORMAL. An unreadable file, or a test
						// result of 2, sets libraryBlocksNewDialog, opens this dialog and enables
						// only Cancel. Otherwise the reactions are passed to the metabolizer, with
						// the flag true only for result 0.
						if (evt.getNewValue().equals(ReactorInputPanel.PANEL_NORMAL)) {
							final File file = new File(metabolizer.getLibraryHandler().getReactionFilePath());
							if (file.isFile() && file.canRead()) {
								final LibraryTester libraryTester = new LibraryTester();
								final int libraryState = libraryTester.testLibrary(metabolizer.getLibraryHandler()
										.getReactions());
								switch (libraryState) {
								case 1:
									metabolizer.showMessageBox("Library Warning", libraryTester.getMessage(), 2);
									break;
								case 2:
									// This flag is set on the metabolizer before the dialog opens;
									// the code that reads it is in the metabolizer itself.
									metabolizer.libraryBlocksNewDialog = true;
									MetabolizerPanelHandler.showMetabolizerOptionsDialog(metabolizer);
									metabolizer.showMessageBox("Library Error", libraryTester.getMessage(), 0);
									acceptAction.setEnabled(false);
									cancelAction.setEnabled(true);
									return;
								}
								metabolizer.setReactionLibrary(metabolizer.getLibraryHandler().getReactions(),
										libraryState == 0);
								// Result 2 returned earlier, so the value here is 0 or 1 and
								// Accept is enabled.
								acceptAction.setEnabled(libraryState != 2);
								cancelAction.setEnabled(true);
							} else {
								metabolizer.libraryBlocksNewDialog = true;
								MetabolizerPanelHandler.showMetabolizerOptionsDialog(metabolizer);
								acceptAction.setEnabled(false);
								cancelAction.setEnabled(true);
							}
						} else {
							// For any state other than PANEL_NORMAL: if the event is a reaction
							// list change while the dialog is visible, the change is marked for
							// Cancel. Both actions are then disabled until the panel reports
							// normal again.
							if (evt.getPropertyName().equalsIgnoreCase("ReactorInputPanel_ReactionList")) {
								if (frame.isVisible()) {
									frame.putClientProperty(PROPERTY_KEY_CHANGED, true);
								}
							}

							acceptAction.setEnabled(false);
							cancelAction.setEnabled(false);
						}
					}
				});

		content.add(HelpTextPanelFactory.getNewHelpTextPanel("Metabolizer Library Options",
				"You have to specify a reaction library to run metabolic processes. The reaction library contains all the possible reactions used to generate metabolites."),
				BorderLayout.NORTH);
		// The handler component itself is placed in the dialog, so edits made here change the
		// handler's live state, which Accept then persists.
		content.add(metabolizer.getLibraryHandler(), BorderLayout.CENTER);

		frame.setMaximizable(true);
		frame.setActions(new Action[] {
				acceptAction, cancelAction });
		frame.setCloseAction(cancelAction);
		frame.setMinimumSize(new Dimension(480, 360));
		frame.setPreferredSize(new Dimension(480, 600));
		frame.pack();
		// Built hidden; the dialog becomes visible only through showMetabolizerOptionsDialog.
		frame.setVisible(false);
		metabolizer.addInnerDialog(frame);
		AlchemistInnerDialog.setCentered(frame);
		return frame;
	}

	/**
	 * adds the Edit structure modal dialog, where the user can draw the
	 * starting structure for the calculation
	 * 
	 * @param metabolizer
	 * @return
	 */
	private static AlchemistInnerDialog addSketchDialog(final MetabolizerAlchemist metabolizer) {
		// The structure is drawn in an MSketchPane. The structure to edit arrives as a property
		// change on the frame, and the substrate code arrives as a client property that Accept
		// reads.
		final JPanel content = new JPanel(new BorderLayout());
		final AlchemistInnerDialog frame = AlchemistInnerDialog.createCustomBox("Edit structure", content, null);
		final MSketchPane sketch = new MSketchPane();

		final Action acceptAction = new AbstractAction("Accept") {
			private static final long serialVersionUID = -8030995911134388588L;

			@Override
			public void actionPerformed(final ActionEvent e) {
				final String code = (String) frame.getClientProperty(PROPERTY_KEY_SYNTHESISCODE);
				if (code == null) {
					// With no code set, the molecule is added as a substrate when a document
					// exists; otherwise it starts a new metabolism containing only this molecule.
					if (metabolizer.isDocumentCreated()) {
						metabolizer.getTreeView().addSubstrate(sketch.getMol());
					} else {
						// Creates a new metabolism
						metabolizer.createNewMetabolism(new Molecule[] { sketch.getMol() });
					}
				} else {
					// Replacing a substrate discards its calculations, so any answer other than
					// Yes leaves the dialog open with the sketch unchanged.
					if (JOptionPane.showConfirmDialog(metabolizer.getApplicationFrame(),
							"All your calculations of the edited substrate will be lost.\nDo you proceed?",
							"Edit substrate", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
						return;
					}
					metabolizer.getTreeView().updateSubstrate(code, sketch.getMol());
				}
				frame.setVisible(false);
			}
		};

		final Action cancelAction = new AbstractAction("Cancel") {
			private static final long serialVersionUID = 2880649638729042439L;

			@Override
			public void actionPerformed(final ActionEvent e) {
				// Only hides the frame. The sketch keeps its content until the next property
				// change sets a new molecule.
				frame.setVisible(false);
			}
		};

		frame.addPropertyChangeListener(PROPERTY_KEY_STRUCTURE_TO_EDIT, new PropertyChangeListener() {

			@Override
			public void propertyChange(final PropertyChangeEvent evt) {
				// Values that are not a Molecule, including null, are ignored, and the sketch
				// keeps its previous content.
				if (evt.getNewValue() instanceof Molecule) {
					Molecule mol = (Molecule) evt.getNewValue();
					if (mol == null) {
						mol = new Molecule();
					}
					sketch.setMol(mol);
				}
			}
		});

		content.add(
				(HelpTextPanelFactory.getNewHelpTextPanel("Draw substrate",
						"Draw your substrate, and press 'Accept' to update your metabolic tree.")),
				BorderLayout.NORTH);
		content.add(sketch, BorderLayout.CENTER);

		frame.setMaximizable(true);
		frame.setActions(new Action[] {
				acceptAction, cancelAction });
		frame.setCloseAction(cancelAction);
		frame.setMinimumSize(new Dimension(640, 480));
		frame.pack();
		// Built hidden; showSketchDialog makes it visible.
		frame.setVisible(false);
		metabolizer.addInnerDialog(frame);
		AlchemistInnerDialog.setCentered(frame);
		return frame;
	}
}
