/*
 * Builds a tabbed Swing options dialog and keeps one option holder object per category in step
 * with its controls. The constructor asks the event handler to fill the holders, then builds five
 * tabs whose controls start from those values. Edits are written straight into the holders by
 * three listener methods of the dialog itself: propertyChange for formatted text fields,
 * actionPerformed for buttons, check boxes and combos, and stateChanged for spinners. The holders'
 * setters store a differing value and raise a per-field changed flag, their getters clear that
 * flag, and the xChanged methods report it without clearing. Ok and Apply pass the holders on
 * through the event handler's setOptions, and Ok then hides the dialog; Cancel only hides it, so
 * edits already made stay in the holders.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.space.Colors;
import beldetia.marvin.space.GraphicScene;
import beldetia.marvin.space.MSpaceEventHandler;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * JMSpaceOptionsDialog builds up the options dialog.
 *
 */
public class JMSpaceOptionsDialog extends MSpaceDialog
		implements PropertyChangeListener, ActionListener, ChangeListener {
	/**
	 * Holds the five tabs in the order createTabbedPane adds them: Visualizers, Surface, Secondary
	 * Structure, Colors and Controls, at indices 0 to 4.
	 */
	JTabbedPane tabbedPane = new JTabbedPane();
	/**
	 * Used as the parent component of each JColorChooser.showDialog call in actionPerformed.
	 */
	private final GraphicScene graphicScene;
	/**
	 * Fills the option holders in the constructor and is asked to apply them when Ok or Apply is
	 * pressed.
	 */
	private final MSpaceEventHandler eventHandler;
	/**
	 * Single holder instance for the whole dialog, returned by getOptions. Field initializers run
	 * in textual order, so this field must stay above the shortcut fields below, which copy
	 * references to its groups once; replacing options later would leave those shortcuts pointing
	 * at the old groups.
	 */
	private MSpaceOptions options = new MSpaceOptions();

	// shortcuts to the option groups of the options object
	private MoleculeOptions ligandOptions = options.ligandOptions;
	private MoleculeOptions proteinOptions = options.proteinOptions;
	private MoleculeOptions waterOptions = options.waterOptions;
	private MoleculeOptions ionOptions = options.ionOptions;
	private ColorOptions colorOptions = options.colorOptions;
	private ControlOptions controlOptions = options.controlOptions;
	private SurfaceOptions surfaceOptions = options.surfaceOptions;
	private SecondaryStructureOptions secondaryOptions = options.secondaryOptions;

	// residue and nucleotide labels in the residue colors panel
	private JLabel[] residueLabels = new JLabel[34];
	/**
	 * Next free slot in residueLabels; getResidueLabel and getAminoLabel store each label they
	 * create there and advance it. The color tab makes 22 residue labels and 12 nucleotide labels,
	 * 34 in all, which fills the array exactly, so createColorPanel must run only once per dialog
	 * or the next label throws ArrayIndexOutOfBoundsException.
	 */
	private int labelIndex = 0;

	// base tab components
	JFormattedTextField brtextField,
			bortextField, srtextField,
			lwtextField, bdtextField,
			bwtextField;
	/**
	 * Ligand column check boxes for display bond order, smooth colored sticks and VdW scaled
	 * balls; the p and w prefixed sets below are the protein and water columns of the same
	 * Visualizers grid.
	 */
	JCheckBox dbo, scs, vdwBalls;

	// protein tab components
	JFormattedTextField pbrtextField,
			pbortextField, psrtextField,
			plwtextField, pbdtextField,
			pbwtextField;
	JCheckBox pdbo, pscs, pvdwBalls;

	// water tab components
	JFormattedTextField wbrtextField,
			wbortextField, wsrtextField,
			wlwtextField, wbdtextField,
			wbwtextField;
	JCheckBox wdbo, wscs, wvdwBalls;
	/**
	 * The ion column has editable fields only for ball radius and line width; its other cells are
	 * disabled n/a placeholders that are not kept in fields.
	 */
	JFormattedTextField ibrtextField,
			ilwtextField;

	// color tab components
	JButton ligandColor, proteinColor,
			waterColor, ionColor, surfaceColor, helixColor, sheetColor, turnColor, coilColor,
			cColor, hColor, oColor, nColor, pColor, sColor, selColor, uColor;
	/**
	 * Toggle button that shows the background color as an icon swatch; clicking it opens a color
	 * chooser in actionPerformed.
	 */
	JToggleButton bgcolor;
	/**
	 * Residue color scheme switch, both in one ButtonGroup; choosing either recolors the 34
	 * residue and nucleotide labels through setLabelColors.
	 */
	JRadioButton defaultResidues, setorResidues;

	// control tab components
	JComboBox rotation, zoom, popup, translate, controls;
	/**
	 * Default style disables the four button combos and resets their option values; custom style
	 * enables them.
	 */
	JRadioButton defaultStyle, customStyle;
	JCheckBox invertZoom, drawSphere, weakeningRotation,
			antialiasDisable, transparentBackground,
			smoothBackground;

	/**
	 * autoResolution and manResolution are check boxes placed in one ButtonGroup, so at most one
	 * is selected at a time, as with radio buttons.
	 */
	JCheckBox autoResolution, manResolution, simplification;

	// surface and control tab text fields
	JFormattedTextField probeRadius, gridStep, rotationAngle;

	// secondary tab components
	JSpinner helixWidth,
			helixDepth,
			helixShift,
			helixArrowWidth,
			sheetWidth,
			sheetDepth,
			sheetArrowWidth,
			coilWidth,
			coilDepth;
	JCheckBox helixArrow,
			sheetArrow,
			coilUniform;

	JButton resetButton;
	/**
	 * Threads spinner, range 3 to 10, created with 6 in createSecPanel; Reset All sets it back to
	 * 6.
	 */
	JSpinner threads;

	/**
	 * Shared sizes: spinners are capped at 100×23, row labels ask for 80×23, and fields from
	 * createTextField and the demo rotation angle field ask for 50×23; the surface tab and the
	 * combo builder use their own local sizes instead.
	 */
	Dimension spinnerMaxSize = new Dimension(100, 23);
	Dimension labelSize = new Dimension(80, 23);
	Dimension textFieldSize = new Dimension(50, 23);

	/**
	 * Constructs a JMSpaceOptionsDialog object
	 *
	 * @param  graphicScene  a GraphicScene
	 * @param  eventHandler  a MSpaceEventHandler
	 */
	public JMSpaceOptionsDialog(GraphicScene graphicScene, MSpaceEventHandler eventHandler) {
		super(graphicScene, "MarvinSpace Options", false);
		// Vertical box: the padded tab pane row, a 7 px gap, the button row, then another 7 px
		// gap.
		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
		this.graphicScene = graphicScene;
		this.eventHandler = eventHandler;
		// Must run before createTabbedPane, because the panel builders read the holders' current
		// values for their controls' starting state, and the ColorOptions setters call equals on
		// the stored colors, which needs them non-null.
		eventHandler.initOptions(options);
		createTabbedPane();
		JPanel pane = new JPanel();
		pane.setLayout(new BoxLayout(pane, BoxLayout.X_AXIS));
		pane.add(Box.createRigidArea(new Dimension(7, 0)));
		pane.add(tabbedPane);
		pane.add(Box.createRigidArea(new Dimension(7, 0)));
		getContentPane().add(pane);
		getContentPane().add(Box.createRigidArea(new Dimension(0, 7)));
		getContentPane().add(createButtonPane());
		getContentPane().add(Box.createRigidArea(new Dimension(0, 7)));
		// Sizes the window from the preferred sizes of everything added above.
		pack();
	}

	/**
	 * Returns the live holder object, so the caller sees each edit as soon as a listener writes it
	 * and can read the changed flags.
	 */
	public MSpaceOptions getOptions() {
		return options;
	}

	/**
	 * Builds the Ok, Cancel and Apply row, centered by horizontal glue at both ends with 20 px
	 * gaps between the buttons.
	 */
	protected JPanel createButtonPane() {
		// create the cancel button
		JButton cancelButton = new JButton("Cancel");
		// Cancel only hides the dialog; the listeners have already written each edit into options,
		// so nothing is rolled back and a later Apply or Ok still passes those values on.
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				JMSpaceOptionsDialog.this.setVisible(false);
			}
		});
		// create the ok button
		JButton okButton = new JButton("Ok");
		// Ok passes the holders on through the event handler first and then hides the dialog; as
		// the root pane's default button it is also triggered by Enter.
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				eventHandler.setOptions();
				JMSpaceOptionsDialog.this.setVisible(false);
			}
		});
		okButton.setActionCommand("Ok");
		// create the apply button
		JButton applyButton = new JButton("Apply");
		// Apply passes on the same values as Ok but leaves the dialog open for further edits.
		applyButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				eventHandler.setOptions();
			}
		});
		// ok button is the default button
		getRootPane().setDefaultButton(okButton);

		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
		buttonPane.add(Box.createHorizontalGlue());
		buttonPane.add(okButton);
		buttonPane.add(Box.createRigidArea(new Dimension(20, 0)));
		buttonPane.add(cancelButton);
		buttonPane.add(Box.createRigidArea(new Dimension(20, 0)));
		buttonPane.add(applyButton);
		buttonPane.add(Box.createHorizontalGlue());
		return buttonPane;
	}

	/**
	 * The add order here fixes the tab indices 0 to 4; each builder also assigns the control
	 * fields that the listeners compare event sources against, so these calls must run before any
	 * event can arrive.
	 */
	protected void createTabbedPane() {
		JComponent baseComp = createVisualizerPanel();
		tabbedPane.addTab("Visualizers", baseComp);

		JComponent surfComp = createSurfacePanel();
		tabbedPane.addTab("Surface", surfComp);

		JComponent secComp = createSecondaryPanel();
		tabbedPane.addTab("Secondary Structure", secComp);

		JComponent colorComp = createColorPanel();
		tabbedPane.addTab("Colors", colorComp);

		JComponent controlComp = createControlPanel();
		tabbedPane.addTab("Controls", controlComp);
	}

	/**
	 * Handles property changes from the formatted text fields that register this dialog. It does
	 * not check the property name: whenever both old and new values are non-null it reads the
	 * source field's current value, casts it to Number and passes it to the matching setter.
	 * Integer options take intValue, which truncates, so 12.7 typed into a double bond width field
	 * stores 12.
	 */
	public void propertyChange(PropertyChangeEvent pce) {
		// Skips events whose old or new value is null, such as a field's first value; each field
		// also gets its first value before this listener is added, so starting values are not
		// echoed back into the holders.
		if (pce.getOldValue() == null || pce.getNewValue() == null)
			return;
		// Sources are matched by identity, so a field not listed below is ignored; the disabled
		// n/a fields have no listener at all.
		Object src = pce.getSource();

		// base tab textfields
		if (src == brtextField)
			ligandOptions.setBallRadius(
					((Number) brtextField.getValue()).doubleValue());
		else if (src == bortextField)
			ligandOptions.setBondRadius(
					((Number) bortextField.getValue()).doubleValue());
		else if (src == srtextField)
			ligandOptions.setStickRadius(
					((Number) srtextField.getValue()).doubleValue());
		else if (src == lwtextField)
			ligandOptions.setLineWidth(
					((Number) lwtextField.getValue()).doubleValue());
		else if (src == bdtextField)
			ligandOptions.setBondDistance(
					((Number) bdtextField.getValue()).intValue());
		else if (src == bwtextField)
			ligandOptions.setBondWidth(((Number) bwtextField.getValue()).intValue());

		// protein tab textfields
		else if (src == pbrtextField)
			proteinOptions.setBallRadius(
					((Number) pbrtextField.getValue()).doubleValue());
		else if (src == pbortextField)
			proteinOptions.setBondRadius(
					((Number) pbortextField.getValue()).doubleValue());
		else if (src == psrtextField)
			proteinOptions.setStickRadius(
					((Number) psrtextField.getValue()).doubleValue());
		else if (src == plwtextField)
			proteinOptions.setLineWidth(
					((Number) plwtextField.getValue()).doubleValue());
		else if (src == pbdtextField)
			proteinOptions.setBondDistance(
					((Number) pbdtextField.getValue()).intValue());
		else if (src == pbwtextField)
			proteinOptions.setBondWidth(((Number) pbwtextField.getValue()).intValue());

		// water tab textfields
		else if (src == wbrtextField)
			waterOptions.setBallRadius(
					((Number) wbrtextField.getValue()).doubleValue());
		else if (src == wbortextField)
			waterOptions.setBondRadius(
					((Number) wbortextField.getValue()).doubleValue());
		else if (src == wsrtextField)
			waterOptions.setStickRadius(
					((Number) wsrtextField.getValue()).doubleValue());
		else if (src == wlwtextField)
			waterOptions.setLineWidth(
					((Number) wlwtextField.getValue()).doubleValue());
		else if (src == wbdtextField)
			waterOptions.setBondDistance(
					((Number) wbdtextField.getValue()).intValue());
		else if (src == wbwtextField)
			waterOptions.setBondWidth(((Number) wbwtextField.getValue()).intValue());

		// ion tab textfields
		else if (src == ibrtextField)
			ionOptions.setBallRadius(
					((Number) ibrtextField.getValue()).doubleValue());
		else if (src == ilwtextField)
			ionOptions.setLineWidth(
					((Number) ilwtextField.getValue()).doubleValue());

		// surface tab textfields
		else if (src == probeRadius)
			surfaceOptions.setProbeRadius(
					((Number) probeRadius.getValue()).doubleValue());
		else if (src == gridStep)
			surfaceOptions.setGridSize(((Number) gridStep.getValue()).floatValue());

		// control tab textfields
		else if (src == rotationAngle)
			controlOptions.setRotationAngle(
					((Number) rotationAngle.getValue()).floatValue());
	}

	/**
	 * Handles the buttons, check boxes, radio buttons and combo boxes that register this dialog,
	 * chosen by identity of the event source. Color buttons open a modal JColorChooser seeded with
	 * the current color, store a non-null choice and refresh the button's icon or text color; the
	 * other branches copy the control's state into the matching holder.
	 */
	public void actionPerformed(ActionEvent ae) {
		Object src = ae.getSource();
		// base tab checkboxes
		if (src == scs)
			ligandOptions.setSmoothSticks(scs.isSelected());
		else if (src == vdwBalls)
			ligandOptions.setScaledBalls(vdwBalls.isSelected());
		else if (src == dbo)
			ligandOptions.setDisplayBondOrder(dbo.isSelected());

		// protein tab checkboxes
		else if (src == pscs)
			proteinOptions.setSmoothSticks(pscs.isSelected());
		else if (src == pvdwBalls)
			proteinOptions.setScaledBalls(pvdwBalls.isSelected());
		else if (src == pdbo)
			proteinOptions.setDisplayBondOrder(pdbo.isSelected());

		// water tab checkboxes
		else if (src == wscs)
			waterOptions.setSmoothSticks(wscs.isSelected());
		else if (src == wvdwBalls)
			waterOptions.setScaledBalls(wvdwBalls.isSelected());
		else if (src == wdbo)
			waterOptions.setDisplayBondOrder(wdbo.isSelected());

		// background color settings

		else if (src == bgcolor) {
			// The getter used to seed the chooser also clears backgroundChanged, as each color
			// getter in ColorOptions clears its own flag.
			Color c = JColorChooser.showDialog(graphicScene,
					"Choose Background Color",
					colorOptions.getBackgroudColor());
			// Shows this dialog again once the modal chooser has returned.
			setVisible(true);
			// showDialog returns null when the chooser is cancelled; the empty branch then leaves
			// both the stored color and the icon unchanged.
			if (c == null)
				;
			else {
				// setBackgroundColor ignores a color equal to the stored one, so picking the same
				// color again raises no changed flag, though the icon is still rebuilt.
				colorOptions.setBackgroundColor(c);
				bgcolor.setIcon(getColorIcon(c));
			}
		} else if (src == ligandColor) {
			// The ligand, protein, water, ion, surface, helix, sheet, turn and coil branches
			// follow the background pattern: seed from the getter, show the dialog again, store a
			// non-null choice and rebuild the icon swatch.
			Color c = JColorChooser.showDialog(graphicScene,
					"Choose Ligand Color",
					colorOptions.getLigandColor());
			setVisible(true);
			if (c == null)
				;
			else {
				colorOptions.setLigandColor(c);
				ligandColor.setIcon(getColorIcon(c));
			}
		} else if (src == proteinColor) {
			Color c = JColorChooser.showDialog(graphicScene,
					"Choose Protein Color",
					colorOptions.getProteinColor());
			setVisible(true);
			if (c == null)
				;
			else {
				colorOptions.setProteinColor(c);
				proteinColor.setIcon(getColorIcon(c));
			}
		} else if (src == waterColor) {
			Color c = JColorChooser.showDialog(graphicScene,
					"Choose Water Color",
					colorOptions.getWaterColor());
			setVisible(true);
			if (c == null)
				;
			else {
				colorOptions.setWaterColor(c);
				waterColor.setIcon(getColorIcon(c));
			}
		} else if (src == ionColor) {
			Color c = JColorChooser.showDialog(graphicScene,
					"Choose Ion Color",
					colorOptions.getIonColor());
			setVisible(true);
			if (c == null)
				;
			else {
				colorOptions.setIonColor(c);
				ionColor.setIcon(getColorIcon(c));
			}
		} else if (src == surfaceColor) {
			Color c = JColorChooser.showDialog(graphicScene,
					"Choose Surface Color",
					colorOptions.getSurfaceColor());
			setVisible(true);
			if (c == null)
				;
			else {
				colorOptions.setSurfaceColor(c);
				surfaceColor.setIcon(getColorIcon(c));
			}
		} else if (src == helixColor) {
			Color c = JColorChooser.showDialog(graphicScene,
					"Choose Helix Color",
					colorOptions.getHelixColor());
			setVisible(true);
			if (c == null)
				;
			else {
				colorOptions.setHelixColor(c);
				helixColor.setIcon(getColorIcon(c));
			}
		} else if (src == sheetColor) {
			Color c = JColorChooser.showDialog(graphicScene,
					"Choose Sheet Color",
					colorOptions.getSheetColor());
			setVisible(true);
			if (c == null)
				;
			else {
				colorOptions.setSheetColor(c);
				sheetColor.setIcon(getColorIcon(c));
			}
		} else if (src == turnColor) {
			Color c = JColorChooser.showDialog(graphicScene,
					"Choose Turn Color",
					colorOptions.getTurnColor());
			setVisible(true);
			if (c == null)
				;
			else {
				colorOptions.setTurnColor(c);
				turnColor.setIcon(getColorIcon(c));
			}
		} else if (src == coilColor) {
			Color c = JColorChooser.showDialog(graphicScene,
					"Choose Coil Color",
					colorOptions.getCoilColor());
			setVisible(true);
			if (c == null)
				;
			else {
				colorOptions.setCoilColor(c);
				coilColor.setIcon(getColorIcon(c));
			}
		} else if (src == resetButton) {
			// Reset All puts the secondary structure spinners, arrow check boxes and threads back
			// to fixed values, for example helix width 1.2 and threads 6. A spinner whose value
			// changes fires a change event, so stateChanged writes the new value into
			// secondaryOptions and refreshes the tooltip; setSelected on the check boxes fires no
			// action event and so does not re-enter this method.
			helixWidth.setValue(new Float(1.2f));
			helixDepth.setValue(new Float(0.3f));
			helixShift.setValue(new Float(2.5f));
			helixArrowWidth.setValue(new Float(3.8f));
			helixArrow.setSelected(true);
			sheetWidth.setValue(new Float(1.2f));
			sheetDepth.setValue(new Float(0.4f));
			sheetArrowWidth.setValue(new Float(3.8f));
			sheetArrow.setSelected(true);
			coilWidth.setValue(new Float(0.3f));
			coilDepth.setValue(new Float(0.3f));
			coilUniform.setSelected(true);
			// Threads returns to 6, the same starting value the spinner model gets in
			// createSecPanel.
			threads.setValue(new Integer(6));
		}

		// CPK colors
		else if (src == hColor) {
			// Atom buttons show their color as text color rather than an icon, so the choice goes
			// to setForeground; the six element setters for H, C, N, O, S and P all raise the one
			// shared cpkChanged flag.
			Color c = JColorChooser.showDialog(graphicScene,
					"Choose Color",
					colorOptions.getHColor());
			setVisible(true);
			if (c == null)
				;
			else {
				colorOptions.setHColor(c);
				hColor.setForeground(c);
			}
		} else if (src == cColor) {
			Color c = JColorChooser.showDialog(graphicScene,
					"Choose Color",
					colorOptions.getCColor());
			setVisible(true);
			if (c == null)
				;
			else {
				colorOptions.setCColor(c);
				cColor.setForeground(c);
			}
		} else if (src == nColor) {
			Color c = JColorChooser.showDialog(graphicScene,
					"Choose Color",
					colorOptions.getNColor());
			setVisible(true);
			if (c == null)
				;
			else {
				colorOptions.setNColor(c);
				nColor.setForeground(c);
			}
		} else if (src == oColor) {
			Color c = JColorChooser.showDialog(graphicScene,
					"Choose Color",
					colorOptions.getOColor());
			setVisible(true);
			if (c == null)
				;
			else {
				colorOptions.setOColor(c);
				oColor.setForeground(c);
			}
		} else if (src == sColor) {
			Color c = JColorChooser.showDialog(graphicScene,
					"Choose Color",
					colorOptions.getSColor());
			setVisible(true);
			if (c == null)
				;
			else {
				colorOptions.setSColor(c);
				sColor.setForeground(c);
			}
		} else if (src == pColor) {
			Color c = JColorChooser.showDialog(graphicScene,
					"Choose Color",
					colorOptions.getPColor());
			setVisible(true);
			if (c == null)
				;
			else {
				colorOptions.setPColor(c);
				pColor.setForeground(c);
			}
		} else if (src == uColor) {
			// Unk and Sel keep their own flags, unknownChanged and selectedChanged, apart from
			// cpkChanged.
			Color c = JColorChooser.showDialog(graphicScene,
					"Choose Color",
					colorOptions.getUnknownColor());
			setVisible(true);
			if (c == null)
				;
			else {
				colorOptions.setUnknownColor(c);
				uColor.setForeground(c);
			}
		} else if (src == selColor) {
			Color c = JColorChooser.showDialog(graphicScene,
					"Choose Color",
					colorOptions.getSelectedColor());
			setVisible(true);
			if (c == null)
				;
			else {
				colorOptions.setSelectedColor(c);
				selColor.setForeground(c);
			}
		}

		else if (src == defaultResidues) {
			// Stores the scheme choice and recolors the residue and nucleotide labels;
			// setLabelColors picks the table from the radio state, not from this stored flag.
			colorOptions.setDefaultResidueColors(true);
			setLabelColors();
		} else if (src == setorResidues) {
			colorOptions.setDefaultResidueColors(false);
			setLabelColors();
		}

		// control style checkboxes/combos
		else if (src == customStyle)
			setCustomStyleEnabled(true);
		else if (src == defaultStyle) {
			// Default style disables the combos and puts rotation, zoom, popup and translation
			// back to their DEFAULT_ codes, which are left, middle, right and right button; each
			// setter raises its flag only when the value differs.
			setCustomStyleEnabled(false);
			controlOptions.setRotationControl(controlOptions.DEFAULT_ROTATION);
			controlOptions.setZoomControl(controlOptions.DEFAULT_ZOOM);
			controlOptions.setPopupControl(controlOptions.DEFAULT_POPUP);
			controlOptions.setTranslationControl(controlOptions.DEFAULT_TRANSLATION);
		} else if (src == rotation)
			controlOptions.setRotationControl(rotation.getSelectedIndex());
		else if (src == zoom)
			controlOptions.setZoomControl(zoom.getSelectedIndex());
		else if (src == popup) {
			// Rotation and zoom above store the combo index directly, which works because their
			// entries run left, middle, right like LEFT_BUTTON 0, MIDDLE_BUTTON 1 and RIGHT_BUTTON
			// 2. The popup list starts with the right button entry, so index 0 is stored as
			// RIGHT_BUTTON, code 2.
			if (popup.getSelectedIndex() == 0)
				controlOptions.setPopupControl(ControlOptions.RIGHT_BUTTON);
		} else if (src == translate) {
			// Translation maps index 0, 1 and 2 to LEFT_BUTTON, MIDDLE_BUTTON and RIGHT_BUTTON; an
			// index has one value, so at most one of the three ifs applies.
			if (translate.getSelectedIndex() == 0)
				controlOptions.setTranslationControl(ControlOptions.LEFT_BUTTON);
			if (translate.getSelectedIndex() == 1)
				controlOptions.setTranslationControl(ControlOptions.MIDDLE_BUTTON);
			if (translate.getSelectedIndex() == 2)
				controlOptions.setTranslationControl(ControlOptions.RIGHT_BUTTON);
		} else if (src == invertZoom)
			controlOptions.setInvertZoom(invertZoom.isSelected());
		else if (src == drawSphere)
			controlOptions.setDrawSphere(drawSphere.isSelected());
		else if (src == weakeningRotation)
			controlOptions.setWeakeningRotation(weakeningRotation.isSelected());
		else if (src == antialiasDisable)
			controlOptions.setAntialiasDisable(antialiasDisable.isSelected());
		else if (src == transparentBackground)
			colorOptions.setBackgroundTransparency(transparentBackground.isSelected());
		else if (src == smoothBackground)
			colorOptions.setSmoothBackground(smoothBackground.isSelected());
		else if (src == simplification)
			surfaceOptions.setSimplificationEnabled(simplification.isSelected());
		else if (src == autoResolution) {
			// Both resolution boxes share a ButtonGroup, so clicking Automatic selects it and
			// deselects Manual; the surface precision field is disabled while automatic resolution
			// is on.
			surfaceOptions.setAutoResolutionEnabled(autoResolution.isSelected());
			if (autoResolution.isSelected())
				gridStep.setEnabled(false);
		} else if (src == manResolution) {
			// Clicking Manual deselects Automatic through the group, so
			// autoResolution.isSelected() is false here. Example: with automatic on, a click on
			// Manual calls setAutoResolutionEnabled(false), which raises autoResolutionChanged,
			// and gridStep becomes editable.
			surfaceOptions.setAutoResolutionEnabled(autoResolution.isSelected());
			if (manResolution.isSelected())
				gridStep.setEnabled(true);
		}
		// secondary structure checkboxes
		else if (src == helixArrow)
			secondaryOptions.setHelixArrow(helixArrow.isSelected());
		else if (src == sheetArrow)
			secondaryOptions.setSheetArrow(sheetArrow.isSelected());
		else if (src == coilUniform)
			secondaryOptions.setCoilUniform(coilUniform.isSelected());
	}

	/**
	 * Handles the nine secondary structure spinners and the threads spinner. Each branch reads the
	 * spinner value as a float, or as an int for threads, stores it through the matching setter
	 * and, for the float spinners, sets the tooltip to the stored value as text.
	 */
	@Override
	public void stateChanged(ChangeEvent e) {
		Object source = e.getSource();
		// secondary structure spinners

		if (source == helixWidth) {
			secondaryOptions.setHelixWidth(((Number) helixWidth.getValue()).floatValue());
			// The tooltip reads the stored field directly, so it leaves hwchanged raised, whereas
			// getHelixWidth would clear it.
			helixWidth.setToolTipText(secondaryOptions.helixWidth + "");
		} else if (source == helixDepth) {
			secondaryOptions.setHelixDepth(((Number) helixDepth.getValue()).floatValue());
			helixDepth.setToolTipText(secondaryOptions.helixDepth + "");

		} else if (source == helixShift) {
			secondaryOptions.setHelixShift(((Number) helixShift.getValue()).floatValue());
			helixShift.setToolTipText(secondaryOptions.helixShift + "");

		} else if (source == helixArrowWidth) {
			secondaryOptions.setHelixArrowWidth(((Number) helixArrowWidth.getValue()).floatValue());
			helixArrowWidth.setToolTipText(secondaryOptions.helixArrowWidth + "");
		} else if (source == sheetWidth) {
			secondaryOptions.setSheetWidth(((Number) sheetWidth.getValue()).floatValue());
			sheetWidth.setToolTipText(secondaryOptions.sheetWidth + "");
		} else if (source == sheetDepth) {
			secondaryOptions.setSheetDepth(((Number) sheetDepth.getValue()).floatValue());
			sheetDepth.setToolTipText(secondaryOptions.sheetDepth + "");
		} else if (source == sheetArrowWidth) {
			secondaryOptions.setSheetArrowWidth(((Number) sheetArrowWidth.getValue()).floatValue());
			sheetArrowWidth.setToolTipText(secondaryOptions.sheetArrowWidth + "");
		} else if (source == coilWidth) {
			secondaryOptions.setCoilWidth(((Number) coilWidth.getValue()).floatValue());
			coilWidth.setToolTipText(secondaryOptions.coilWidth + "");
		} else if (source == coilDepth) {
			secondaryOptions.setCoilDepth(((Number) coilDepth.getValue()).floatValue());
			coilDepth.setToolTipText(secondaryOptions.coilDepth + "");
		} else if (source == threads) {
			// Threads gets no tooltip; its model steps by whole numbers from 3 to 10.
			secondaryOptions.setThreads(((Number) threads.getValue()).intValue());
		}
	}

	/**
	 * Builds an editable numeric cell for the Visualizers grid: the starting value is boxed as a
	 * Double, the text is right-aligned and the GridBag constraints are registered on the layout
	 * at once. setConstraints stores a copy, so the caller may change the shared constraints
	 * object before adding the field to the panel.
	 */
	protected JFormattedTextField createTextField(double defaultValue,
												  GridBagLayout layout, GridBagConstraints constraints) {
		JFormattedTextField textField = new JFormattedTextField();
		// Setting the value before adding the listener keeps this first assignment out of
		// propertyChange; with a Double value the field formats numbers and commits typed text on
		// Enter or when focus leaves it.
		textField.setValue(new Double(defaultValue));
		textField.setHorizontalAlignment(JTextField.RIGHT);
		textField.setPreferredSize(textFieldSize);
		textField.addPropertyChangeListener(this);
		layout.setConstraints(textField, constraints);
		return textField;
	}

	/**
	 * Builds a disabled n/a placeholder for grid cells that have no option, such as most of the
	 * Ion column; it gets no listener, so it never changes an option.
	 */
	protected JFormattedTextField createTextField(GridBagLayout layout,
												  GridBagConstraints constraints) {
		JFormattedTextField textField = new JFormattedTextField();
		textField.setHorizontalAlignment(JTextField.RIGHT);
		textField.setValue("n/a");
		textField.setPreferredSize(textFieldSize);
		textField.setEnabled(false);
		layout.setConstraints(textField, constraints);
		return textField;
	}

	/**
	 * Label with its constraints registered now; the caller adds it to the panel.
	 */
	protected JLabel createLabel(String labelText, GridBagLayout layout,
								 GridBagConstraints constraints) {
		JLabel label = new JLabel(labelText);
		layout.setConstraints(label, constraints);
		return label;
	}

	/**
	 * Check box with no text, since its row label sits in the first grid column; clicks reach
	 * actionPerformed.
	 */
	protected JCheckBox createCheckBox(boolean labelSelected,
									   GridBagLayout layout, GridBagConstraints constraints) {
		JCheckBox cb = new JCheckBox("", labelSelected);
		cb.addActionListener(this);
		layout.setConstraints(cb, constraints);
		return cb;
	}

	/**
	 * Disabled check box without a listener that fills the Ion column of the check box rows.
	 */
	protected JCheckBox createCheckBox(GridBagLayout layout,
									   GridBagConstraints constraints) {
		JCheckBox cb = new JCheckBox("");
		cb.setEnabled(false);
		layout.setConstraints(cb, constraints);
		return cb;
	}

	/**
	 * Builds the Visualizers grid: a header row, six numeric rows and three check box rows, with
	 * columns for ligand, protein, water and ion. GridBagLayout places components in the order
	 * they are added: each row label spans two columns, the next three cells take one column each
	 * and the fourth uses REMAINDER to end the row. So the add order, not the creation order,
	 * decides which cell a field lands in.
	 */
	protected JComponent createVisualizerPanel() {
		// JPanel(false) turns off double buffering for this panel.
		JComponent panel = new JPanel(false);
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		JComponent returnedPanel;
		panel.setLayout(layout);

		// Insets of 2 px top and bottom and 3 px left and right apply to every cell, since one
		// constraints object is reused for the whole grid.
		constraints.insets = new Insets(2, 3, 2, 3);
		constraints.gridwidth = 2;
		panel.add(createLabel(" ", layout, constraints));
		constraints.gridwidth = 1;
		constraints.anchor = GridBagConstraints.EAST;
		panel.add(createLabel("Ligand", layout, constraints));
		panel.add(createLabel("Protein", layout, constraints));
		panel.add(createLabel("Water", layout, constraints));
		// REMAINDER on the Ion header closes the header row; the anchor then switches back to WEST
		// for the row labels.
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		panel.add(createLabel("Ion", layout, constraints));
		constraints.anchor = GridBagConstraints.WEST;

		// ball radius
		constraints.gridwidth = 2;
		panel.add(createLabel("Ball radius", layout, constraints));
		constraints.gridwidth = 1;
		brtextField = createTextField(ligandOptions.ballRadius,
				layout, constraints);
		panel.add(brtextField);
		pbrtextField = createTextField(proteinOptions.ballRadius,
				layout, constraints);
		panel.add(pbrtextField);
		wbrtextField = createTextField(waterOptions.ballRadius,
				layout, constraints);
		panel.add(wbrtextField);
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		ibrtextField = createTextField(ionOptions.ballRadius,
				layout, constraints);
		panel.add(ibrtextField);


		// bond radius
		constraints.gridwidth = 2;
		panel.add(createLabel("Ball&Stick mode: bond radius", layout,
				constraints));
		constraints.gridwidth = 1;
		bortextField = createTextField(ligandOptions.bondRadius,
				layout, constraints);
		pbortextField = createTextField(proteinOptions.bondRadius,
				layout, constraints);
		wbortextField = createTextField(waterOptions.bondRadius,
				layout, constraints);
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		// The Ion cell of this row is a placeholder; returnedPanel is reused for each such
		// placeholder because only the panel needs to hold it.
		returnedPanel = createTextField(layout, constraints);

		// The fields are added after all four are created; their constraints were copied at
		// creation, so the later REMAINDER setting does not reach the three one-column cells.
		panel.add(bortextField);
		panel.add(pbortextField);
		panel.add(wbortextField);
		panel.add(returnedPanel);


		// stick radius
		constraints.gridwidth = 2;
		panel.add(createLabel("Stick mode: bond radius", layout,
				constraints));
		constraints.gridwidth = 1;
		srtextField = createTextField(ligandOptions.stickRadius,
				layout, constraints);
		psrtextField = createTextField(proteinOptions.stickRadius,
				layout, constraints);
		wsrtextField = createTextField(waterOptions.stickRadius,
				layout, constraints);
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		returnedPanel = createTextField(layout, constraints);

		panel.add(srtextField);
		panel.add(psrtextField);
		panel.add(wsrtextField);
		panel.add(returnedPanel);

		// line width
		constraints.gridwidth = 2;
		panel.add(createLabel("Line width", layout, constraints));
		constraints.gridwidth = 1;
		lwtextField = createTextField(ligandOptions.lineWidth,
				layout, constraints);
		plwtextField = createTextField(proteinOptions.lineWidth,
				layout, constraints);
		wlwtextField = createTextField(waterOptions.lineWidth,
				layout, constraints);
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		ilwtextField = createTextField(ionOptions.lineWidth,
				layout, constraints);

		panel.add(lwtextField);
		panel.add(plwtextField);
		panel.add(wlwtextField);
		panel.add(ilwtextField);

		//	 double bond distance
		constraints.gridwidth = 2;
		panel.add(createLabel("Double bond distance (%)", layout, constraints));
		constraints.gridwidth = 1;
		// bondDistance is an int widened to double for the field; propertyChange reads it back
		// with intValue.
		bdtextField = createTextField(ligandOptions.bondDistance,
				layout, constraints);
		pbdtextField = createTextField(proteinOptions.bondDistance,
				layout, constraints);
		wbdtextField = createTextField(waterOptions.bondDistance,
				layout, constraints);
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		returnedPanel = createTextField(layout, constraints);

		panel.add(bdtextField);
		panel.add(pbdtextField);
		panel.add(wbdtextField);
		panel.add(returnedPanel);

		// double bond width
		constraints.gridwidth = 2;
		panel.add(createLabel("Double bond width (%)", layout, constraints));
		constraints.gridwidth = 1;
		bwtextField = createTextField(ligandOptions.bondWidth,
				layout, constraints);
		pbwtextField = createTextField(proteinOptions.bondWidth,
				layout, constraints);
		wbwtextField = createTextField(waterOptions.bondWidth,
				layout, constraints);
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		returnedPanel = createTextField(layout, constraints);

		panel.add(bwtextField);
		panel.add(pbwtextField);
		panel.add(wbwtextField);
		panel.add(returnedPanel);

		// display bond order
		constraints.gridwidth = 2;
		panel.add(createLabel("Display bond order", layout, constraints));
		// Check boxes are anchored EAST in their cells; the anchor is set back to WEST before each
		// following row label.
		constraints.anchor = GridBagConstraints.EAST;
		constraints.gridwidth = 1;
		dbo = createCheckBox(ligandOptions.displayBondOrder,
				layout, constraints);
		panel.add(dbo);
		pdbo = createCheckBox(proteinOptions.displayBondOrder,
				layout, constraints);
		panel.add(pdbo);
		wdbo = createCheckBox(waterOptions.displayBondOrder,
				layout, constraints);
		panel.add(wdbo);
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		panel.add(createCheckBox(layout, constraints));

		// vdw
		constraints.anchor = GridBagConstraints.WEST;
		constraints.gridwidth = 2;
		panel.add(createLabel("VdW scaled balls", layout, constraints));
		constraints.anchor = GridBagConstraints.EAST;
		constraints.gridwidth = 1;
		vdwBalls = createCheckBox(ligandOptions.scaledBalls,
				layout, constraints);
		panel.add(vdwBalls);
		pvdwBalls = createCheckBox(proteinOptions.scaledBalls,
				layout, constraints);
		panel.add(pvdwBalls);
		wvdwBalls = createCheckBox(waterOptions.scaledBalls,
				layout, constraints);
		panel.add(wvdwBalls);
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		panel.add(createCheckBox(layout, constraints));

		// colored sticks
		constraints.anchor = GridBagConstraints.WEST;
		constraints.gridwidth = 2;
		panel.add(createLabel("Smooth colored sticks", layout, constraints));
		constraints.anchor = GridBagConstraints.EAST;
		constraints.gridwidth = 1;
		scs = createCheckBox(ligandOptions.smoothSticks,
				layout, constraints);
		panel.add(scs);
		pscs = createCheckBox(proteinOptions.smoothSticks,
				layout, constraints);
		panel.add(pscs);
		wscs = createCheckBox(waterOptions.smoothSticks,
				layout, constraints);
		panel.add(wscs);
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		panel.add(createCheckBox(layout, constraints));

		return panel;
	}


	/**
	 * Builds the Colors tab: the constant colors panel on the left spanning two rows, the
	 * background and atom colors panels stacked on the right, and the residue colors panel as a
	 * full-width third row. Buttons start from the colors stored in colorOptions, read through
	 * getters that also clear the matching changed flags.
	 */
	protected JComponent createColorPanel() {
		JComponent componentToBeReturned = new JPanel(false);
		componentToBeReturned.setBorder(BorderFactory.
				createEmptyBorder(5, 5, 5, 5));
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();

		componentToBeReturned.setLayout(layout);

		// first column
		constraints.insets = new Insets(0, 0, 0, 0);
		// BOTH stretches each section panel to fill its whole grid cell.
		constraints.fill = GridBagConstraints.BOTH;
		//-- background
		JPanel bgroundPanel = new JPanel();
		bgroundPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder("Background"),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)
		));
		//-- create icon button for background
		bgroundPanel.setLayout(new BoxLayout(bgroundPanel, BoxLayout.Y_AXIS));
		JLabel bgroundLabel = new JLabel("Color");
		// The button icon is a 20×12 swatch from getColorIcon.
		bgcolor = new JToggleButton(getColorIcon(colorOptions.
				getBackgroudColor()));
		bgcolor.addActionListener(this);

		// create horizontal labeled box group
		JPanel tmp = new JPanel();
		tmp.setLayout(new BoxLayout(tmp, BoxLayout.X_AXIS));
		tmp.setAlignmentY(TOP_ALIGNMENT);
		tmp.add(bgroundLabel);
		tmp.add(Box.createHorizontalGlue());
		tmp.add(bgcolor);


		// ... background transparency checkbox
		transparentBackground = new JCheckBox("Transparent", true);
		// Transparent starts selected and Smooth unselected whatever colorOptions holds; clicks on
		// either write straight into colorOptions.
		transparentBackground.addActionListener(this);
		smoothBackground = new JCheckBox("Smooth");
		smoothBackground.addActionListener(this);
		JPanel tmp2 = new JPanel();
		tmp2.setLayout(new BoxLayout(tmp2, BoxLayout.X_AXIS));
		tmp2.setAlignmentY(TOP_ALIGNMENT);
		tmp2.add(transparentBackground);
		tmp2.add(smoothBackground);

		bgroundPanel.add(tmp);
		bgroundPanel.add(Box.createVerticalGlue());
		bgroundPanel.add(tmp2);

		//-- CPK atom colors
		JPanel cpkPanel = new JPanel();
		cpkPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder("Atom Colors"),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)
		));
		// GridLayout with a non-zero row count derives the column count from the number of
		// components, so the eight buttons added below fill 3 rows of 3 columns with the last cell
		// empty.
		cpkPanel.setLayout(new GridLayout(3, 2));

		// creating atom buttons with labels
		createAtomColorButtons();

		//-- layout the atom color buttons
		cpkPanel.add(hColor);
		cpkPanel.add(cColor);
		cpkPanel.add(nColor);
		cpkPanel.add(oColor);
		cpkPanel.add(sColor);
		cpkPanel.add(pColor);
		cpkPanel.add(uColor);
		cpkPanel.add(selColor);

		//-- constant colors
		JPanel constantColorPanel = new JPanel();
		constantColorPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder("Constant colors"),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)
		));
		// Five rows with 2 px horizontal and 5 px vertical gaps; the nine buttons therefore need
		// two columns, as ceil(9/5) = 2, filled row by row.
		constantColorPanel.setLayout(new GridLayout(5, 2, 2, 5));
		//-- ligand color button with icon color viewer
		ligandColor = new JButton("Ligand",
				getColorIcon(colorOptions.getLigandColor()));
		// set horizontal alignment
		ligandColor.setHorizontalAlignment(SwingConstants.LEADING);
		ligandColor.addActionListener(this);
		//-- protein color button with icon color viewer
		proteinColor = new JButton("Protein",
				getColorIcon(colorOptions.getProteinColor()));
		// set horizontal alignment
		proteinColor.setHorizontalAlignment(SwingConstants.LEADING);
		proteinColor.addActionListener(this);
		//-- water color button with icon color viewer
		waterColor = new JButton("Water",
				getColorIcon(colorOptions.getWaterColor()));
		// set horizontal alignment
		waterColor.setHorizontalAlignment(SwingConstants.LEADING);
		waterColor.addActionListener(this);
		//-- ion color button with icon color viewer
		ionColor = new JButton("Ion",
				getColorIcon(colorOptions.getIonColor()));
		// set horizontal alignment
		ionColor.setHorizontalAlignment(SwingConstants.LEADING);
		ionColor.addActionListener(this);
		//--  surface color button with icon color viewer
		surfaceColor = new JButton("Surface",
				getColorIcon(colorOptions.getSurfaceColor()));
		// set horizontal alignment
		surfaceColor.setHorizontalAlignment(SwingConstants.LEADING);
		surfaceColor.addActionListener(this);
		//-- helix color button with icon color viewer
		helixColor = new JButton("Helix",
				getColorIcon(colorOptions.getHelixColor()));
		// set horizontal alignment
		helixColor.setHorizontalAlignment(SwingConstants.LEADING);
		helixColor.addActionListener(this);
		//-- sheet color button with icon color viewer
		sheetColor = new JButton("Sheet",
				getColorIcon(colorOptions.getSheetColor()));
		// set horizontal alignment
		sheetColor.setHorizontalAlignment(SwingConstants.LEADING);
		sheetColor.addActionListener(this);
		//-- turn color button with icon color viewer
		turnColor = new JButton("Turn",
				getColorIcon(colorOptions.getTurnColor()));
		// set horizontal alignment
		turnColor.setHorizontalAlignment(SwingConstants.LEADING);
		turnColor.addActionListener(this);
		//-- coil color button with icon color viewer
		coilColor = new JButton("Coil",
				getColorIcon(colorOptions.getCoilColor()));
		// set horizontal alignment
		coilColor.setHorizontalAlignment(SwingConstants.LEADING);
		coilColor.addActionListener(this);

		//-- layout the constant color buttons
		constantColorPanel.add(ligandColor);
		// Rows fill left to right, so this add order puts ligand, protein, water, ion and surface
		// in the left column and helix, sheet, turn and coil in the right, leaving the last right
		// cell empty.
		constantColorPanel.add(helixColor);
		constantColorPanel.add(proteinColor);
		constantColorPanel.add(sheetColor);
		constantColorPanel.add(waterColor);
		constantColorPanel.add(turnColor);
		constantColorPanel.add(ionColor);
		constantColorPanel.add(coilColor);
		constantColorPanel.add(surfaceColor);


		// residue colors panel
		JPanel mobilePanel = new JPanel();
		mobilePanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder("Residue colors"),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)
		));
		// Residue labels sit in three box rows with glue between labels to spread them across the
		// width; the radio row is added below them.
		mobilePanel.setLayout(new BoxLayout(mobilePanel, BoxLayout.Y_AXIS));
		// first line labels
		JPanel resTab1 = new JPanel();
		resTab1.setLayout(new BoxLayout(resTab1, BoxLayout.X_AXIS));
		// Each getResidueLabel call also records the label in residueLabels so setLabelColors can
		// recolor it later.
		resTab1.add(getResidueLabel("ALA"));
		resTab1.add(Box.createHorizontalGlue());
		resTab1.add(getResidueLabel("ARG"));
		resTab1.add(Box.createHorizontalGlue());
		resTab1.add(getResidueLabel("ASN"));
		resTab1.add(Box.createHorizontalGlue());
		resTab1.add(getResidueLabel("ASP"));
		resTab1.add(Box.createHorizontalGlue());
		resTab1.add(getResidueLabel("ASX"));
		resTab1.add(Box.createHorizontalGlue());
		resTab1.add(getResidueLabel("CYS"));
		resTab1.add(Box.createHorizontalGlue());
		resTab1.add(getResidueLabel("GLN"));
		resTab1.add(Box.createHorizontalGlue());
		resTab1.add(getResidueLabel("GLU"));
		resTab1.add(Box.createHorizontalGlue());
		resTab1.add(getResidueLabel("GLX"));
		resTab1.add(Box.createHorizontalGlue());
		resTab1.add(getResidueLabel("GLY"));
		resTab1.add(Box.createHorizontalGlue());
		resTab1.add(getResidueLabel("HIS"));

		// second line labels
		JPanel resTab2 = new JPanel();
		resTab2.setLayout(new BoxLayout(resTab2, BoxLayout.X_AXIS));
		resTab2.add(getResidueLabel("ILE"));
		resTab2.add(Box.createHorizontalGlue());
		resTab2.add(getResidueLabel("LEU"));
		resTab2.add(Box.createHorizontalGlue());
		resTab2.add(getResidueLabel("LYS"));
		resTab2.add(Box.createHorizontalGlue());
		resTab2.add(getResidueLabel("MET"));
		resTab2.add(Box.createHorizontalGlue());
		resTab2.add(getResidueLabel("PHE"));
		resTab2.add(Box.createHorizontalGlue());
		resTab2.add(getResidueLabel("PRO"));
		resTab2.add(Box.createHorizontalGlue());
		resTab2.add(getResidueLabel("SER"));
		resTab2.add(Box.createHorizontalGlue());
		resTab2.add(getResidueLabel("THR"));
		resTab2.add(Box.createHorizontalGlue());
		resTab2.add(getResidueLabel("TRP"));
		resTab2.add(Box.createHorizontalGlue());
		resTab2.add(getResidueLabel("TYR"));
		resTab2.add(Box.createHorizontalGlue());
		resTab2.add(getResidueLabel("VAL"));

		// nucleotid labels
		JPanel resTab3 = new JPanel();
		resTab3.setLayout(new BoxLayout(resTab3, BoxLayout.X_AXIS));
		// Nucleotide row: glue and 10 px struts at both ends center the pairs, and 2 px struts
		// separate each pair from the next.
		resTab3.add(Box.createHorizontalGlue());
		resTab3.add(Box.createRigidArea(new Dimension(10, 0)));
		// getAminoLabel differs from getResidueLabel only in its 20×20 size instead of 30×20; both
		// take their starting color from Colors.getResidueColor.
		resTab3.add(getAminoLabel("A"));
		resTab3.add(getAminoLabel("+A"));
		resTab3.add(Box.createRigidArea(new Dimension(2, 0)));
		resTab3.add(getAminoLabel("C"));
		resTab3.add(getAminoLabel("+C"));
		resTab3.add(Box.createRigidArea(new Dimension(2, 0)));
		resTab3.add(getAminoLabel("G"));
		resTab3.add(getAminoLabel("+G"));
		resTab3.add(Box.createRigidArea(new Dimension(2, 0)));
		resTab3.add(getAminoLabel("T"));
		resTab3.add(getAminoLabel("+T"));
		resTab3.add(Box.createRigidArea(new Dimension(2, 0)));
		resTab3.add(getAminoLabel("I"));
		resTab3.add(getAminoLabel("+I"));
		resTab3.add(Box.createRigidArea(new Dimension(2, 0)));
		resTab3.add(getAminoLabel("U"));
		resTab3.add(getAminoLabel("+U"));
		resTab3.add(Box.createRigidArea(new Dimension(10, 0)));
		resTab3.add(Box.createHorizontalGlue());

		mobilePanel.add(resTab1);
		mobilePanel.add(resTab2);
		mobilePanel.add(resTab3);

		// color type radiobuttons
		JPanel radioRowPanel = new JPanel();
		radioRowPanel.setLayout(new BoxLayout(radioRowPanel, BoxLayout.X_AXIS));
		// radio section
		defaultResidues = new JRadioButton("Default colors", true);
		// Starts unselected while defaultResidues starts selected, whatever colorOptions holds.
		setorResidues = new JRadioButton("Setor colors");
		// only one selected
		ButtonGroup group = new ButtonGroup();
		// The ButtonGroup keeps one scheme selected at a time, so setLabelColors can test
		// defaultResidues alone.
		group.add(defaultResidues);
		group.add(setorResidues);
		// add to panel
		radioRowPanel.add(defaultResidues);
		radioRowPanel.add(setorResidues);
		// listening
		defaultResidues.addActionListener(this);
		setorResidues.addActionListener(this);

		mobilePanel.add(radioRowPanel);

		//-- layout the pieces inside main panel
		//-- panel spanning two rows
		constraints.gridwidth = 1;
		// gridheight 2 and weighty 1 make the constant colors panel cover rows one and two of the
		// first column and take the extra vertical space.
		constraints.gridheight = 2;
		constraints.weighty = 1;
		layout.setConstraints(constantColorPanel, constraints);
		componentToBeReturned.add(constantColorPanel);

		//-- background panel filling the rest of the row
		constraints.weighty = 0;
		// REMAINDER with gridheight 1 puts the background panel in the rest of row one; the atom
		// colors panel reuses these constraints and so fills the rest of row two, as the first
		// column there is taken by the two-row panel.
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.gridheight = 1;
		layout.setConstraints(bgroundPanel, constraints);
		componentToBeReturned.add(bgroundPanel);

		//-- atom colors panel filling the rest of the row
		layout.setConstraints(cpkPanel, constraints);
		componentToBeReturned.add(cpkPanel);

		//-- residue colors panel filling the rest of the row
		constraints.weightx = 2;
		// weightx 2 gives the residue panel extra horizontal space; the first column of row three
		// is free, so it starts there and spans the full width.
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		layout.setConstraints(mobilePanel, constraints);
		componentToBeReturned.add(mobilePanel);

		return componentToBeReturned;
	}

	/**
	 * Recolors all 34 stored labels from either the default table or the SETOR table, depending on
	 * which radio is selected. The float array returned for each label text needs at least three
	 * components in 0..1, as the Color float constructor requires. The tooltip shows the rounded 0
	 * to 255 components; for example {1, 0, 0} gives Red: 255 Green: 0 Blue: 0.
	 */
	private void setLabelColors() {
		for (int i = 0; i < residueLabels.length; i++) {
			JLabel label = residueLabels[i];
			float[] color = null;
			// The radio state decides the table; both radios share a group, so testing
			// defaultResidues is enough.
			if (defaultResidues.isSelected())
				color = Colors.getResidueColor(label.getText());
			else
				color = Colors.getSETORResidueColor(label.getText());
			Color c = new Color(color[0], color[1], color[2]);
			label.setForeground(c);
			label.setToolTipText("Red: " + c.getRed() +
					" Green: " + c.getGreen() + " Blue: " + c.getBlue());
			label.repaint();
		}

	}

	/**
	 * Builds the Controls tab: the control style box with the two radios and the four button
	 * combos, the demo rotation angle row, then four behaviour check boxes. The combos come from
	 * createCustomStyleControlPanel inside this method, before the style switch, which needs them
	 * to exist for setCustomStyleEnabled.
	 */
	protected JComponent createControlPanel() {
		JComponent componentToBeReturned = new JPanel(false);
		componentToBeReturned.setLayout(new BoxLayout(componentToBeReturned,
				BoxLayout.Y_AXIS));
		componentToBeReturned.setAlignmentX(LEFT_ALIGNMENT);

		// control style preproduction
		defaultStyle = new JRadioButton("Default style");
		defaultStyle.addActionListener(this);
		customStyle = new JRadioButton("Custom style");
		customStyle.addActionListener(this);
		// One ButtonGroup keeps the two style radios mutually exclusive.
		ButtonGroup group = new ButtonGroup();
		group.add(defaultStyle);
		group.add(customStyle);

		JPanel radioRowPanel = new JPanel(false);
		radioRowPanel.setLayout(new BoxLayout(radioRowPanel, BoxLayout.Y_AXIS));
		radioRowPanel.add(defaultStyle);
		radioRowPanel.add(customStyle);

		JPanel upperPanel = new JPanel();
		upperPanel.setLayout(new BoxLayout(upperPanel, BoxLayout.X_AXIS));
		upperPanel.add(radioRowPanel);
		upperPanel.add(Box.createHorizontalGlue());

		JPanel customStyleComps = new JPanel(false);
		customStyleComps.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder("Control style"),
				BorderFactory.createEmptyBorder(0, 5, 5, 5)
		));
		customStyleComps.setLayout(new BoxLayout(customStyleComps,
				BoxLayout.Y_AXIS));
		customStyleComps.add(upperPanel);
		customStyleComps.add(createCustomStyleControlPanel());

		// demo rotation angle
		JLabel rotationAngleLabel = new JLabel("Demo rotation angle (degrees)");
		rotationAngle = new JFormattedTextField();
		// The float rotationAngle is boxed as a Double and set before the listener is added,
		// keeping the first value out of propertyChange, which later reads edits back with
		// floatValue.
		rotationAngle.setValue(new Double(controlOptions.rotationAngle));
		rotationAngle.setHorizontalAlignment(JTextField.RIGHT);
		rotationAngle.setMaximumSize(textFieldSize);
		rotationAngle.setPreferredSize(textFieldSize);
		rotationAngle.addPropertyChangeListener(this);
		JPanel rotationAnglePanel = new JPanel();
		rotationAnglePanel.setLayout(new BoxLayout(rotationAnglePanel, BoxLayout.X_AXIS));
		rotationAnglePanel.add(Box.createHorizontalStrut(4));
		rotationAnglePanel.add(rotationAngleLabel);
		rotationAnglePanel.add(Box.createHorizontalStrut(20));
		rotationAnglePanel.add(rotationAngle);
		// add glue to the end
		rotationAnglePanel.add(Box.createHorizontalGlue());

		// invertZoom
		invertZoom = new JCheckBox("Invert zoom",
				controlOptions.invertZoom);
		invertZoom.addActionListener(this);

		// draw sphere
		drawSphere = new JCheckBox("Draw rotation sphere",
				controlOptions.drawSphere);
		drawSphere.addActionListener(this);
		// weakening rotation
		weakeningRotation = new JCheckBox(
				"Animated rotation", controlOptions.weakeningRotation);
		weakeningRotation.addActionListener(this);

		// disable antialiasing
		antialiasDisable = new JCheckBox(
				"Disable antialias on mouse move", controlOptions.antialiasDisable);
		antialiasDisable.addActionListener(this);

		JPanel modelPanel = new JPanel();
		modelPanel.setLayout(new BoxLayout(modelPanel, BoxLayout.Y_AXIS));
		modelPanel.add(Box.createRigidArea(new Dimension(0, 5)));
		modelPanel.add(invertZoom);
		modelPanel.add(drawSphere);
		modelPanel.add(weakeningRotation);
		modelPanel.add(antialiasDisable);
		modelPanel.add(Box.createVerticalGlue());

		// add to upper panel
		upperPanel = new JPanel();
		// The upperPanel variable is reused for a new row holding the check boxes; the first
		// upperPanel is already inside customStyleComps.
		upperPanel.setLayout(new BoxLayout(upperPanel, BoxLayout.X_AXIS));
		upperPanel.add(modelPanel);
		upperPanel.add(Box.createHorizontalGlue());

		// add custom style components to general control panel (customStyleComps)
		JPanel packedPanel = new JPanel();
		packedPanel.setLayout(new BoxLayout(packedPanel, BoxLayout.Y_AXIS));
		packedPanel.add(customStyleComps);
		packedPanel.add(Box.createVerticalGlue());

		// switch radio styles
		switch (controlOptions.controlStyle) {
			// The radio is set with setSelected, which fires no action event, so the holder is not
			// touched here; the combos are enabled or disabled to match. A controlStyle other than
			// DEFAULT_STYLE or CUSTOM_STYLE leaves both radios unselected and the combos enabled.
			case ControlOptions.DEFAULT_STYLE:
				defaultStyle.setSelected(true);
				setCustomStyleEnabled(false);
				break;
			case ControlOptions.CUSTOM_STYLE:
				customStyle.setSelected(true);
				setCustomStyleEnabled(true);
		}
		// Vertical order: style box, rotation angle row, check boxes, then glue that takes up any
		// extra height below them.
		componentToBeReturned.add(packedPanel);
		componentToBeReturned.add(rotationAnglePanel);
		componentToBeReturned.add(upperPanel);
		componentToBeReturned.add(Box.createVerticalGlue());

		return componentToBeReturned;
	}


	/**
	 * Builds the Surface tab: probe radius, the automatic and manual resolution pair with the
	 * precision field under it, and the triangle count reduction check box, stacked vertically
	 * between fixed margins.
	 */
	protected JComponent createSurfacePanel() {
		JComponent componentToBeReturned = new JPanel(false);
		componentToBeReturned.setLayout(new BoxLayout
				(componentToBeReturned, BoxLayout.X_AXIS));


		// This local size shadows the 50×23 field, so the two surface text fields are 40×20.
		Dimension textFieldSize = new Dimension(40, 20);

		// probe radius
		JLabel probeRadiusLabel = new JLabel("Probe radius");
		probeRadius = new JFormattedTextField();
		// probeRadius and gridSize are read straight from the holder's fields, so their changed
		// flags are left as they are.
		probeRadius.setValue(new Double(surfaceOptions.probeRadius));
		probeRadius.setHorizontalAlignment(JTextField.RIGHT);
		probeRadius.setMaximumSize(textFieldSize);
		probeRadius.setPreferredSize(textFieldSize);
		probeRadius.addPropertyChangeListener(this);
		JPanel probeRadiusPanel = new JPanel();
		probeRadiusPanel.setLayout(new BoxLayout(probeRadiusPanel, BoxLayout.X_AXIS));
		probeRadiusPanel.add(probeRadiusLabel);
		probeRadiusPanel.add(Box.createHorizontalGlue());
		probeRadiusPanel.add(probeRadius);

		// automatic surface resolution
		autoResolution = new JCheckBox("Automatic surface resolution",
				true);
		// manual surface resolution
		manResolution = new JCheckBox("Manual surface resolution",
				false);

		ButtonGroup group = new ButtonGroup();
		group.add(autoResolution);
		group.add(manResolution);
		autoResolution.addActionListener(this);
		manResolution.addActionListener(this);

		JPanel radioRowPanel = new JPanel();
		radioRowPanel.setLayout(new BoxLayout(radioRowPanel, BoxLayout.Y_AXIS));
		radioRowPanel.add(autoResolution);
		radioRowPanel.add(manResolution);

		JPanel upperPanel = new JPanel();
		upperPanel.setLayout(new BoxLayout(upperPanel, BoxLayout.X_AXIS));
		upperPanel.add(radioRowPanel);
		upperPanel.add(Box.createHorizontalGlue());

		// ... add grid step
		JLabel gridStepLabel = new JLabel("Surface precision (Å)");
		gridStep = new JFormattedTextField();
		// gridSize is a float boxed as a Double; propertyChange reads it back with floatValue.
		gridStep.setValue(new Double(surfaceOptions.gridSize));
		gridStep.setHorizontalAlignment(JTextField.RIGHT);
		gridStep.setMaximumSize(textFieldSize);
		gridStep.setPreferredSize(textFieldSize);
		gridStep.addPropertyChangeListener(this);
		// now create horizontal box
		JPanel gridStepPanel = new JPanel();
		gridStepPanel.setLayout(new BoxLayout(gridStepPanel, BoxLayout.X_AXIS));
		gridStepPanel.add(Box.createRigidArea(new Dimension(60, 0)));
		gridStepPanel.add(gridStepLabel);
		gridStepPanel.add(Box.createHorizontalGlue());
		gridStepPanel.add(gridStep);
		// Starts disabled to match Automatic being selected at creation; actionPerformed enables
		// it when Manual is chosen.
		gridStep.setEnabled(false);


		JPanel simPanel = new JPanel();
		simPanel.setLayout(new BoxLayout(simPanel, BoxLayout.Y_AXIS));
		// The starting state comes from getSimplificationEnabled, which clears
		// simplificationChanged as a side effect.
		simplification = new JCheckBox("Surface triangle count reduction",
				surfaceOptions.getSimplificationEnabled());
		simplification.addActionListener(this);

		simPanel.add(simplification);
		// create simplification option pane
		JPanel simPanel2 = new JPanel();
		simPanel2.setLayout(new BoxLayout(simPanel2, BoxLayout.X_AXIS));
		simPanel2.add(simPanel);
		simPanel2.add(Box.createHorizontalGlue());


		// create mobile panel
		JPanel mobilePanel = new JPanel();
		mobilePanel.setLayout(new BoxLayout(mobilePanel, BoxLayout.Y_AXIS));
		mobilePanel.add(Box.createRigidArea(new Dimension(0, 30)));
		mobilePanel.add(probeRadiusPanel);
		mobilePanel.add(Box.createRigidArea(new Dimension(0, 10)));
		mobilePanel.add(upperPanel);
		mobilePanel.add(gridStepPanel);
		mobilePanel.add(Box.createRigidArea(new Dimension(0, 10)));
		mobilePanel.add(simPanel2);
		mobilePanel.add(Box.createVerticalGlue());

		componentToBeReturned.add(Box.createRigidArea(new Dimension(20, 0)));
		componentToBeReturned.add(mobilePanel);
		componentToBeReturned.add(Box.createRigidArea(new Dimension(50, 0)));

		return componentToBeReturned;
	}

	protected JComponent createSecondaryPanel() {
		JComponent componentToBeReturned = new JPanel(false);
		componentToBeReturned.setLayout(new BoxLayout
				(componentToBeReturned, BoxLayout.Y_AXIS));

		// Two 1×2 grids stacked: helix and sheet on top, coil and global settings below;
		// GridLayout gives both halves of a row equal width.
		JPanel upperPanel = new JPanel(new GridLayout(1, 2));
		upperPanel.add(createHelixPanel());
		upperPanel.add(createSheetPanel());
		JPanel lowerPanel = new JPanel(new GridLayout(1, 2));
		lowerPanel.add(createCoilPanel());
		lowerPanel.add(createSecPanel());

		componentToBeReturned.add(upperPanel);
		componentToBeReturned.add(lowerPanel);

		return componentToBeReturned;
	}

	/**
	 * Creates a helix panel
	 */
	protected JPanel createHelixPanel() {

		//-- create panel
		JPanel helixPanel = new JPanel();
		helixPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder("Helix"),
				BorderFactory.createEmptyBorder(10, 10, 10, 10)
		));
		//-- create width string
		helixPanel.setLayout(new BoxLayout(helixPanel, BoxLayout.Y_AXIS));
		JLabel widthLabel = new JLabel("Width:");
		widthLabel.setPreferredSize(labelSize);
		// Range 0.1 to 5 in 0.1 steps, starting from the stored float widened to double;
		// SpinnerNumberModel throws IllegalArgumentException if the starting value lies outside
		// that range, so init must supply values from 0.1 to 5.
		SpinnerNumberModel spinnerModel = new SpinnerNumberModel(secondaryOptions.helixWidth, 0.1, 5, 0.1);
		helixWidth = new JSpinner(spinnerModel);
		helixWidth.setMaximumSize(spinnerMaxSize);
		// Change events go to stateChanged, which stores the value and updates the tooltip.
		helixWidth.addChangeListener(this);
		// first row in vertical panel
		JPanel helixWidthPanel = new JPanel();
		helixWidthPanel.setLayout(new BoxLayout(helixWidthPanel, BoxLayout.X_AXIS));
		helixWidthPanel.add(widthLabel);
		helixWidthPanel.add(Box.createHorizontalGlue());
		helixWidthPanel.add(helixWidth);

		// ... depth string
		JLabel depthLabel = new JLabel("Depth:");
		depthLabel.setPreferredSize(labelSize);
		spinnerModel = new SpinnerNumberModel(secondaryOptions.helixDepth, 0.1, 5, 0.1);
		helixDepth = new JSpinner(spinnerModel);
		helixDepth.setMaximumSize(spinnerMaxSize);
		helixDepth.addChangeListener(this);
		// second row in vertical panel
		JPanel helixDepthPanel = new JPanel();
		helixDepthPanel.setLayout(new BoxLayout(helixDepthPanel, BoxLayout.X_AXIS));
		helixDepthPanel.add(depthLabel);
		helixDepthPanel.add(Box.createHorizontalGlue());
		helixDepthPanel.add(helixDepth);

		// ... shift string
		JLabel shiftLabel = new JLabel("Shift:");
		shiftLabel.setPreferredSize(labelSize);
		spinnerModel = new SpinnerNumberModel(secondaryOptions.helixShift, 0.1, 5, 0.1);
		helixShift = new JSpinner(spinnerModel);
		helixShift.setMaximumSize(spinnerMaxSize);
		helixShift.addChangeListener(this);

		// third row in vertical panel
		JPanel helixShiftPanel = new JPanel();
		helixShiftPanel.setLayout(new BoxLayout(helixShiftPanel, BoxLayout.X_AXIS));
		helixShiftPanel.add(shiftLabel);
		helixShiftPanel.add(Box.createHorizontalGlue());
		helixShiftPanel.add(helixShift);

		// Draw arrow starts checked whatever secondaryOptions holds; clicks reach actionPerformed.
		helixArrow = new JCheckBox("Draw arrow", true);
		helixArrow.addActionListener(this);

		// helix arrow initialization
		JPanel arrowPanel = new JPanel();
		arrowPanel.setLayout(new BoxLayout(arrowPanel, BoxLayout.X_AXIS));
		arrowPanel.add(helixArrow);
		arrowPanel.add(Box.createHorizontalGlue());
		// ... arrow string
		JLabel arrowLabel = new JLabel("Arrow width:");
		arrowLabel.setPreferredSize(labelSize);
		spinnerModel = new SpinnerNumberModel(secondaryOptions.helixArrowWidth, 0.1, 5, 0.1);
		helixArrowWidth = new JSpinner(spinnerModel);
		helixArrowWidth.setMaximumSize(spinnerMaxSize);
		helixArrowWidth.addChangeListener(this);
		// fourth row in vertical panel
		JPanel helixArrowPanel = new JPanel();
		helixArrowPanel.setLayout(new BoxLayout(helixArrowPanel, BoxLayout.X_AXIS));
		helixArrowPanel.add(arrowLabel);
		helixArrowPanel.add(Box.createHorizontalGlue());
		helixArrowPanel.add(helixArrowWidth);

		// insert first four elements
		helixPanel.add(helixWidthPanel);
		// Rows go in as width, depth, shift and arrow width, followed by the Draw arrow check box
		// row.
		helixPanel.add(helixDepthPanel);
		helixPanel.add(helixShiftPanel);
		helixPanel.add(helixArrowPanel);
		// insert arrow control panel
		helixPanel.add(arrowPanel);
		return helixPanel;
	}

	/**
	 * Creates a sheet panel
	 */
	protected JPanel createSheetPanel() {
		//-- create panel
		JPanel sheetPanel = new JPanel();
		sheetPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder("Sheet"),
				BorderFactory.createEmptyBorder(10, 10, 10, 10)
		));
		//-- create width string
		sheetPanel.setLayout(new BoxLayout(sheetPanel, BoxLayout.Y_AXIS));
		JLabel widthLabel = new JLabel("Width:");
		widthLabel.setPreferredSize(labelSize);

		// Same 0.1 to 5 range and 0.1 step as the helix spinners.
		SpinnerNumberModel spinnerModel = new SpinnerNumberModel(secondaryOptions.sheetWidth, 0.1, 5, 0.1);
		sheetWidth = new JSpinner(spinnerModel);
		sheetWidth.setMaximumSize(spinnerMaxSize);
		sheetWidth.addChangeListener(this);

		// first row in vertical panel
		JPanel sheetWidthPanel = new JPanel();
		sheetWidthPanel.setLayout(new BoxLayout(sheetWidthPanel, BoxLayout.X_AXIS));
		sheetWidthPanel.add(widthLabel);
		sheetWidthPanel.add(Box.createHorizontalGlue());
		sheetWidthPanel.add(sheetWidth);

		// ... depth string
		JLabel depthLabel = new JLabel("Depth:");
		depthLabel.setPreferredSize(labelSize);
		spinnerModel = new SpinnerNumberModel(secondaryOptions.sheetDepth, 0.1, 5, 0.1);
		sheetDepth = new JSpinner(spinnerModel);
		sheetDepth.setMaximumSize(spinnerMaxSize);
		sheetDepth.addChangeListener(this);

		// second row in vertical panel
		JPanel sheetDepthPanel = new JPanel();
		sheetDepthPanel.setLayout(new BoxLayout(sheetDepthPanel, BoxLayout.X_AXIS));
		sheetDepthPanel.add(depthLabel);
		sheetDepthPanel.add(Box.createHorizontalGlue());
		sheetDepthPanel.add(sheetDepth);

		// ... arrow check box creation
		sheetArrow = new JCheckBox("Draw arrow", true);
		sheetArrow.addActionListener(this);
		// arrow check row
		JPanel arrowPanel = new JPanel();
		arrowPanel.setLayout(new BoxLayout(arrowPanel, BoxLayout.X_AXIS));
		arrowPanel.add(sheetArrow);
		arrowPanel.add(Box.createHorizontalGlue());
		// ... arrow string
		JLabel arrowLabel = new JLabel("Arrow width:");
		arrowLabel.setPreferredSize(labelSize);
		spinnerModel = new SpinnerNumberModel(secondaryOptions.sheetArrowWidth, 0.1, 5, 0.1);
		sheetArrowWidth = new JSpinner(spinnerModel);
		sheetArrowWidth.setMaximumSize(spinnerMaxSize);
		sheetArrowWidth.addChangeListener(this);
		// arrow width row
		JPanel sheetArrowPanel = new JPanel();
		sheetArrowPanel.setLayout(new BoxLayout(sheetArrowPanel, BoxLayout.X_AXIS));
		sheetArrowPanel.add(arrowLabel);
		sheetArrowPanel.add(Box.createHorizontalGlue());
		sheetArrowPanel.add(sheetArrowWidth);

		// insert first two elements
		sheetPanel.add(sheetWidthPanel);
		// After width and depth the sheet panel adds a 23 px strut in place of the helix panel's
		// Shift row, whose height comes from labelSize, so the arrow width and Draw arrow rows sit
		// at the same height in both panels.
		sheetPanel.add(sheetDepthPanel);
		// insert empty fill
		sheetPanel.add(Box.createVerticalStrut(23));
		// insert arrow controls
		sheetPanel.add(sheetArrowPanel);
		sheetPanel.add(arrowPanel);

		return sheetPanel;
	}

	/**
	 * Creates a coil panel
	 */
	protected JPanel createCoilPanel() {
		//-- create panel
		JPanel coilPanel = new JPanel();
		coilPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder("Coil"),
				BorderFactory.createEmptyBorder(10, 10, 10, 10)
		));
		//-- create width string
		coilPanel.setLayout(new BoxLayout(coilPanel, BoxLayout.Y_AXIS));
		JLabel widthLabel = new JLabel("Width:");
		widthLabel.setPreferredSize(labelSize);

		// Coil width and depth use the same 0.1 to 5 range.
		SpinnerNumberModel spinnerModel = new SpinnerNumberModel(secondaryOptions.coilWidth, 0.1, 5, 0.1);
		coilWidth = new JSpinner(spinnerModel);
		coilWidth.setMaximumSize(spinnerMaxSize);
		coilWidth.addChangeListener(this);
		// first row in vertical panel
		JPanel coilWidthPanel = new JPanel();
		coilWidthPanel.setLayout(new BoxLayout(coilWidthPanel, BoxLayout.X_AXIS));
		coilWidthPanel.add(widthLabel);
		coilWidthPanel.add(Box.createHorizontalGlue());
		coilWidthPanel.add(coilWidth);

		// ... depth string
		JLabel depthLabel = new JLabel("Depth:");
		depthLabel.setPreferredSize(labelSize);
		spinnerModel = new SpinnerNumberModel(secondaryOptions.coilDepth, 0.1, 5, 0.1);
		coilDepth = new JSpinner(spinnerModel);
		coilDepth.setMaximumSize(spinnerMaxSize);
		coilDepth.addChangeListener(this);
		// second row in vertical panel
		JPanel coilDepthPanel = new JPanel();
		coilDepthPanel.setLayout(new BoxLayout(coilDepthPanel, BoxLayout.X_AXIS));
		coilDepthPanel.add(depthLabel);
		coilDepthPanel.add(Box.createHorizontalGlue());
		coilDepthPanel.add(coilDepth);

		// ... uniform string
		coilUniform = new JCheckBox("Uniform", secondaryOptions.coilUniform);
		// Unlike the two arrow boxes, Uniform starts from the stored coilUniform value.
		coilUniform.addActionListener(this);
		// third row with the uniform checkbox
		JPanel coilUniformPanel = new JPanel();
		coilUniformPanel.setLayout(new BoxLayout(coilUniformPanel, BoxLayout.X_AXIS));
		coilUniformPanel.add(coilUniform);
		coilUniformPanel.add(Box.createHorizontalGlue());

		// insert first two elements
		coilPanel.add(coilWidthPanel);
		coilPanel.add(coilDepthPanel);
		// insert uniform row
		coilPanel.add(coilUniformPanel);

		return coilPanel;
	}

	/**
	 * Creates a panel of global settings (for example, Reset button)
	 */
	protected JPanel createSecPanel() {
		//-- create panel
		JPanel secPanel = new JPanel();
		secPanel.setLayout(new BoxLayout(secPanel, BoxLayout.Y_AXIS));

		secPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder("Global settings"),
				BorderFactory.createEmptyBorder(10, 10, 10, 10)
		));
		// reset button
		resetButton = new JButton("Reset All");
		resetButton.addActionListener(this);
		// reset button row
		JPanel secResetPanel = new JPanel();
		secResetPanel.setLayout(new BoxLayout(secResetPanel, BoxLayout.X_AXIS));
		secResetPanel.add(resetButton);
		secResetPanel.add(Box.createHorizontalGlue());

		// ... threads string
		JLabel threadsLabel = new JLabel("Threads:");
		threadsLabel.setPreferredSize(labelSize);
		// Threads run from 3 to 10 in steps of 1 and start at 6, not at the stored threads value.
		SpinnerNumberModel spinnerModel = new SpinnerNumberModel(6, 3, 10, 1);
		threads = new JSpinner(spinnerModel);
		threads.setMaximumSize(spinnerMaxSize);
		threads.addChangeListener(this);
		// threads row
		JPanel threadsPanel = new JPanel();
		threadsPanel.setLayout(new BoxLayout(threadsPanel, BoxLayout.X_AXIS));
		threadsPanel.add(threadsLabel);
		threadsPanel.add(Box.createHorizontalGlue());
		threadsPanel.add(threads);

		// top spacing
		secPanel.add(Box.createVerticalStrut(10));
		// threads row
		secPanel.add(threadsPanel);
		// Glue between the threads row and the reset row pushes Reset All down, above the 10 px
		// bottom strut.
		secPanel.add(Box.createVerticalGlue());
		// reset button row
		secPanel.add(secResetPanel);
		// insert vertical strut
		secPanel.add(Box.createVerticalStrut(10));

		return secPanel;
	}

	/**
	 * Builds the four button combos for rotation, zoom, popup and translate, each preset from
	 * controlOptions before its listener is attached. JComboBox.setSelectedIndex fires an action
	 * event, so attaching the listener first would write the starting value straight back into the
	 * holder.
	 */
	private JPanel createCustomStyleControlPanel() {
		// panel creation
		JPanel upperPanel = new JPanel();
		upperPanel.setLayout(new BoxLayout(upperPanel, BoxLayout.Y_AXIS));

		String[] buttons = new String[]{"left button", "middle button", "right button"};

		Dimension textFieldSize = new Dimension(150, 20);

		// ... rotation string
		JLabel rotationLabel = new JLabel("Rotation");
		rotation = new JComboBox(buttons);
		// The stored rotation code is used as the index, so it must be 0, 1 or 2; setSelectedIndex
		// throws IllegalArgumentException for an index outside the list.
		rotation.setSelectedIndex(controlOptions.rotation);
		rotation.addActionListener(this);
		rotation.setMaximumSize(textFieldSize);
		rotation.setPreferredSize(textFieldSize);
		// first and add in vertical directon
		JPanel horizPanel = new JPanel();
		horizPanel.setLayout(new BoxLayout(horizPanel, BoxLayout.X_AXIS));
		horizPanel.add(Box.createRigidArea(new Dimension(50, 0)));
		horizPanel.add(rotationLabel);
		horizPanel.add(Box.createHorizontalGlue());
		horizPanel.add(rotation);

		// ... zoom string
		JLabel zoomLabel = new JLabel("Zoom");
		zoom = new JComboBox(buttons);
		zoom.setSelectedIndex(controlOptions.zoom);
		zoom.addActionListener(this);
		zoom.setMaximumSize(textFieldSize);
		zoom.setPreferredSize(textFieldSize);
		// second and add in vertical directon
		JPanel horizPanel2 = new JPanel();
		horizPanel2.setLayout(new BoxLayout(horizPanel2, BoxLayout.X_AXIS));
		horizPanel2.add(Box.createRigidArea(new Dimension(50, 0)));
		horizPanel2.add(zoomLabel);
		horizPanel2.add(Box.createHorizontalGlue());
		horizPanel2.add(zoom);

		// ... popup string
		JLabel popupLabel = new JLabel("Popup");
		// Popup offers two entries; a stored RIGHT_BUTTON selects index 0 and any other code
		// selects index 1.
		String[] popupButtons = new String[]{"right button", "double left button"};
		popup = new JComboBox(popupButtons);
		if (controlOptions.popup == ControlOptions.RIGHT_BUTTON)
			popup.setSelectedIndex(0);
		else popup.setSelectedIndex(1);
		popup.addActionListener(this);
		popup.setMaximumSize(textFieldSize);
		popup.setPreferredSize(textFieldSize);
		// third and add in vertical directon
		JPanel horizPanel3 = new JPanel();
		horizPanel3.setLayout(new BoxLayout(horizPanel3, BoxLayout.X_AXIS));
		horizPanel3.add(Box.createRigidArea(new Dimension(50, 0)));
		horizPanel3.add(popupLabel);
		horizPanel3.add(Box.createHorizontalGlue());
		horizPanel3.add(popup);

		// ... translate string
		JLabel translationLabel = new JLabel("Translate");
		String[] transButtons = new String[]{"left button", "middle button", "right button"};
		translate = new JComboBox(transButtons);
		// Translate selects by comparing codes; a code other than 0, 1 or 2 leaves the combo on
		// the first entry that JComboBox selects on creation.
		if (controlOptions.translation == ControlOptions.LEFT_BUTTON)
			translate.setSelectedIndex(0);
		else if (controlOptions.translation == ControlOptions.MIDDLE_BUTTON)
			translate.setSelectedIndex(1);
		else if (controlOptions.translation == ControlOptions.RIGHT_BUTTON)
			translate.setSelectedIndex(2);
		translate.addActionListener(this);
		translate.setMaximumSize(textFieldSize);
		translate.setPreferredSize(textFieldSize);
		// forth and add in vertical directon
		JPanel horizPanel4 = new JPanel();
		horizPanel4.setLayout(new BoxLayout(horizPanel4, BoxLayout.X_AXIS));
		horizPanel4.add(Box.createRigidArea(new Dimension(50, 0)));
		horizPanel4.add(translationLabel);
		horizPanel4.add(Box.createHorizontalGlue());
		horizPanel4.add(translate);

		// now adding to general upperPanel
		upperPanel.add(horizPanel);
		// Rows are added in the order rotation, zoom, translate, popup, which differs from the
		// order they were built.
		upperPanel.add(horizPanel2);
		upperPanel.add(horizPanel4);
		upperPanel.add(horizPanel3);
		return upperPanel;
	}

	/**
	 * Creates a 30×20 residue label colored from the default table, with a tooltip of 0 to 255
	 * components, and records it in residueLabels at labelIndex.
	 */
	private JLabel getResidueLabel(String aminoName) {
		JLabel label = new JLabel(aminoName);
		float[] c = Colors.getResidueColor(aminoName);
		Color color = new Color(c[0], c[1], c[2]);
		label.setForeground(color);
		label.setToolTipText("Red: " + color.getRed() +
				" Green: " + color.getGreen() + " Blue: " + color.getBlue());
		label.setMinimumSize(new Dimension(30, 20));
		label.setPreferredSize(new Dimension(30, 20));
		residueLabels[labelIndex++] = label;
		return label;
	}


	/**
	 * Same as getResidueLabel but 20×20, used for the nucleotide labels and their plus forms.
	 */
	private JLabel getAminoLabel(String aminoName) {
		JLabel label = new JLabel(aminoName);
		float[] c = Colors.getResidueColor(aminoName);
		Color color = new Color(c[0], c[1], c[2]);
		label.setForeground(color);
		label.setToolTipText("Red: " + color.getRed() +
				" Green: " + color.getGreen() + " Blue: " + color.getBlue());
		label.setMinimumSize(new Dimension(20, 20));
		label.setPreferredSize(new Dimension(20, 20));
		residueLabels[labelIndex++] = label;
		return label;
	}

	/**
	 * Creates the eight atom color buttons, each using its stored color as text color and sending
	 * clicks to actionPerformed; must run before createColorPanel adds them to cpkPanel.
	 */
	private void createAtomColorButtons() {
		hColor = new JButton("H");
		hColor.setForeground(colorOptions.getHColor());
		hColor.addActionListener(this);
		cColor = new JButton("C");
		cColor.setForeground(colorOptions.getCColor());
		cColor.addActionListener(this);
		nColor = new JButton("N");
		nColor.setForeground(colorOptions.getNColor());
		nColor.addActionListener(this);
		oColor = new JButton("O");
		oColor.setForeground(colorOptions.getOColor());
		oColor.addActionListener(this);
		sColor = new JButton("S");
		sColor.setForeground(colorOptions.getSColor());
		sColor.addActionListener(this);
		pColor = new JButton("P");
		pColor.setForeground(colorOptions.getPColor());
		pColor.addActionListener(this);
		uColor = new JButton("Unk");
		uColor.setForeground(colorOptions.getUnknownColor());
		uColor.addActionListener(this);
		selColor = new JButton("Sel");
		selColor.setForeground(colorOptions.getSelectedColor());
		selColor.addActionListener(this);
	}

	/**
	 * Draws a 20×12 raised 3D rectangle in the given color into a new RGB image and wraps it as an
	 * icon; each call makes a fresh icon, so callers replace a button's icon with setIcon.
	 */
	protected ImageIcon getColorIcon(Color c) {
		ImageIcon theIcon = new ImageIcon();
		BufferedImage theImage = new BufferedImage(20, 12,
				BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = theImage.createGraphics();
		g2d.setColor(c);
		g2d.fill3DRect(0, 0, 20, 12, true);
		theIcon.setImage(theImage);
		return theIcon;
	}


	/**
	 * Enables or disables the four button combos together; they must already exist, so this can
	 * run only after createCustomStyleControlPanel.
	 */
	private void setCustomStyleEnabled(boolean enable) {
		rotation.setEnabled(enable);
		zoom.setEnabled(enable);
		popup.setEnabled(enable);
		translate.setEnabled(enable);
	}

	/**
	 * Returns a one-cell panel with the given text centered in it.
	 */
	protected JComponent makeTextPanel(String text) {
		JPanel panel = new JPanel(false);
		JLabel filler = new JLabel(text);
		filler.setHorizontalAlignment(JLabel.CENTER);
		panel.setLayout(new GridLayout(1, 1));
		panel.add(filler);
		return panel;
	}

	/**
	 * Surface settings with one dirty flag per value. Setters store a differing value and raise
	 * its flag, getters clear it, and the xChanged methods report it without clearing, so a reader
	 * that checks xChanged and then calls the getter sees each change once. init stores values
	 * without touching any flag.
	 */
	public class SurfaceOptions {
		private boolean autoResolution,
				simplification;
		private double probeRadius;
		private float gridSize;
		private boolean autoResolutionChanged,
				simplificationChanged,
				probeRadiusChanged,
				gridSizeChanged;

		public void init(boolean autoRes, boolean simplification,
						 double probeRadius, float gridSize) {
			this.autoResolution = autoRes;
			this.simplification = simplification;
			this.probeRadius = probeRadius;
			this.gridSize = gridSize;
		}

		public boolean autoResolutionChanged() {
			return autoResolutionChanged;
		}

		public boolean simplificationChanged() {
			return simplificationChanged;
		}

		public boolean getAutoResolutionEnabled() {
			autoResolutionChanged = false;
			return autoResolution;
		}

		public boolean getSimplificationEnabled() {
			simplificationChanged = false;
			return simplification;
		}

		/**
		 * Setting the stored value again does nothing; toggling true, false, true before a read
		 * still leaves the flag raised, since the second set changes the value back without
		 * clearing it.
		 */
		public void setAutoResolutionEnabled(boolean autoResolution) {
			if (autoResolution == this.autoResolution) return;
			this.autoResolution = autoResolution;
			autoResolutionChanged = true;
		}

		public void setSimplificationEnabled(boolean simplification) {
			if (simplification == this.simplification)
				return;
			this.simplification = simplification;
			simplificationChanged = true;
		}

		public boolean probeRadiusChanged() {
			return probeRadiusChanged;
		}

		public double getProbeRadius() {
			probeRadiusChanged = false;
			return probeRadius;
		}

		/**
		 * Doubles are compared with ==, so 2.0 after 2.0 raises no flag while any numeric
		 * difference does.
		 */
		public void setProbeRadius(double probeRadius) {
			if (probeRadius == this.probeRadius) return;
			this.probeRadius = probeRadius;
			probeRadiusChanged = true;
		}

		public boolean gridSizeChanged() {
			return gridSizeChanged;
		}

		public float getGridSize() {
			gridSizeChanged = false;
			return gridSize;
		}

		public void setGridSize(float gridSize) {
			if (gridSize == this.gridSize) return;
			this.gridSize = gridSize;
			gridSizeChanged = true;
		}
	}


	/**
	 * Mouse control settings following the same set, get and changed pattern. Button choices are
	 * stored as the codes below and converted to AWT masks on read, except popup, which is
	 * returned as the stored code.
	 */
	public class ControlOptions {
		/**
		 * createControlPanel's switch compares against DEFAULT_STYLE 1 and CUSTOM_STYLE 3; other
		 * values match neither case.
		 */
		public static final int DEFAULT_STYLE = 1;
		public static final int CUSTOM_STYLE = 3;
		public static final int LEFT_BUTTON = 0;
		public static final int MIDDLE_BUTTON = 1;
		public static final int RIGHT_BUTTON = 2;
		public static final int DOUBLE_LEFT_BUTTON = 3;
		public static final int MOUSE_WHEEL = 4;

		/**
		 * Defaults in button codes: rotation left (0), zoom middle (1), popup and translation
		 * right (2).
		 */
		public static final int DEFAULT_ROTATION = 0;
		public static final int DEFAULT_ZOOM = 1;
		public static final int DEFAULT_POPUP = 2;
		public static final int DEFAULT_TRANSLATION = 2;

		private boolean invertZoom,
				drawSphere,
				weakeningRotation,
				antialiasDisable;

		private int controlStyle = DEFAULT_STYLE,
				rotation = DEFAULT_ROTATION,
				zoom = DEFAULT_ZOOM,
				popup = DEFAULT_POPUP,
				translation = DEFAULT_TRANSLATION;

		private float rotationAngle;

		private boolean invertzoomChanged = false,
				drawSphereChanged = false,
				weakeningRotationChanged = false,
				controlStyleChanged = false,
				rotationChanged = false,
				zoomChanged = false,
				popupChanged = false,
				translationChanged = false,
				antialiasDisableChanged = false,
				rotationAngleChanged = false;

		/**
		 * Stores the style and the four behaviour settings without raising flags; under
		 * DEFAULT_STYLE the four button assignments are reset to their defaults, otherwise they
		 * keep their current values.
		 */
		public void init(int controlStyle, boolean invertZoom,
						 boolean drawSphere, boolean weakeningRotation,
						 boolean antialiasDisable, float rotationAngle) {
			this.controlStyle = controlStyle;
			if (controlStyle == this.DEFAULT_STYLE) {
				rotation = DEFAULT_ROTATION;
				zoom = DEFAULT_ZOOM;
				popup = DEFAULT_POPUP;
				translation = DEFAULT_TRANSLATION;
			}
			this.invertZoom = invertZoom;
			this.drawSphere = drawSphere;
			this.weakeningRotation = weakeningRotation;
			this.antialiasDisable = antialiasDisable;
			this.rotationAngle = rotationAngle;
		}

		/**
		 * Maps a button code to an InputEvent down mask: LEFT_BUTTON to BUTTON1_DOWN_MASK,
		 * MIDDLE_BUTTON to BUTTON2_DOWN_MASK, and any other code, including DOUBLE_LEFT_BUTTON and
		 * MOUSE_WHEEL, to BUTTON3_DOWN_MASK.
		 */
		public int transformToAwtMouseEvent(int key) {
			switch (key) {
				case ControlOptions.LEFT_BUTTON:
					return InputEvent.BUTTON1_DOWN_MASK;
				case ControlOptions.MIDDLE_BUTTON:
					return InputEvent.BUTTON2_DOWN_MASK;
				default:
					return InputEvent.BUTTON3_DOWN_MASK;
			}
		}

		public boolean controlStyleChanged() {
			return controlStyleChanged;
		}

		public int getControlStyle() {
			controlStyleChanged = false;
			return controlStyle;
		}

		public void setControlStyle(int controlStyle) {
			if (controlStyle == this.controlStyle) return;
			this.controlStyle = controlStyle;
			controlStyleChanged = true;
		}

		public boolean rotationControlChanged() {
			return rotationChanged;
		}

		/**
		 * Returns the AWT mask rather than the stored code; for example rotation 0 comes back as
		 * InputEvent.BUTTON1_DOWN_MASK.
		 */
		public int getRotationControl() {
			rotationChanged = false;
			return transformToAwtMouseEvent(rotation);
		}

		public void setRotationControl(int rotation) {
			if (rotation == this.rotation) return;
			this.rotation = rotation;
			rotationChanged = true;
		}

		public boolean zoomControlChanged() {
			return zoomChanged;
		}

		public int getZoomControl() {
			zoomChanged = false;
			return transformToAwtMouseEvent(zoom);
		}

		public void setZoomControl(int zoom) {
			if (zoom == this.zoom) return;
			this.zoom = zoom;
			zoomChanged = true;
		}

		public boolean popupControlChanged() {
			return popupChanged;
		}

		/**
		 * Unlike the rotation, zoom and translation getters, this returns the stored code
		 * untransformed, for example 2 for RIGHT_BUTTON.
		 */
		public int getPopupControl() {
			popupChanged = false;
			return popup;
		}

		public void setPopupControl(int popup) {
			if (popup == this.popup) return;
			this.popup = popup;
			popupChanged = true;
		}

		public boolean translationControlChanged() {
			return translationChanged;
		}

		public int getTranslationControl() {
			translationChanged = false;
			return transformToAwtMouseEvent(translation);
		}

		public void setTranslationControl(int translation) {
			if (translation == this.translation) return;
			this.translation = translation;
			translationChanged = true;
		}

		public boolean invertZoomChanged() {
			return invertzoomChanged;
		}


		public boolean getInvertZoom() {
			invertzoomChanged = false;
			return invertZoom;
		}

		public void setInvertZoom(boolean invertZoom) {
			if (invertZoom == this.invertZoom) return;
			this.invertZoom = invertZoom;
			invertzoomChanged = true;
		}

		public boolean drawSphereChanged() {
			return drawSphereChanged;
		}

		public boolean getDrawSphere() {
			drawSphereChanged = false;
			return drawSphere;
		}

		public void setDrawSphere(boolean drawSphere) {
			if (drawSphere == this.drawSphere) return;
			this.drawSphere = drawSphere;
			drawSphereChanged = true;
		}

		public boolean weakeningRotationChanged() {
			return weakeningRotationChanged;
		}

		public boolean getWeakeningRotation() {
			weakeningRotationChanged = false;
			return weakeningRotation;
		}

		public void setWeakeningRotation(boolean weakeningRotation) {
			if (weakeningRotation == this.weakeningRotation) return;
			this.weakeningRotation = weakeningRotation;
			weakeningRotationChanged = true;
		}

		public boolean antialiasDisableChanged() {
			return antialiasDisableChanged;
		}

		public boolean getAntialiasDisable() {
			antialiasDisableChanged = false;
			return antialiasDisable;
		}

		public void setAntialiasDisable(boolean antialiasDisable) {
			if (antialiasDisable == this.antialiasDisable) return;
			this.antialiasDisable = antialiasDisable;
			antialiasDisableChanged = true;
		}

		public boolean rotationAngleChanged() {
			return rotationAngleChanged;
		}

		public float getRotationAngle() {
			rotationAngleChanged = false;
			return rotationAngle;
		}

		public void setRotationAngle(float rotationAngle) {
			if (rotationAngle == this.rotationAngle) return;
			this.rotationAngle = rotationAngle;
			rotationAngleChanged = true;
		}

	}

	/**
	 * Groups one holder per option category; the holders are inner classes, so each instance
	 * belongs to an enclosing dialog.
	 */
	public class MSpaceOptions {
		public MoleculeOptions ligandOptions = new MoleculeOptions();
		public MoleculeOptions proteinOptions = new MoleculeOptions();
		public MoleculeOptions waterOptions = new MoleculeOptions();
		public MoleculeOptions ionOptions = new MoleculeOptions();
		public ColorOptions colorOptions = new ColorOptions();
		public ControlOptions controlOptions = new ControlOptions();
		public SurfaceOptions surfaceOptions = new SurfaceOptions();
		public SecondaryStructureOptions secondaryOptions = new SecondaryStructureOptions();
	}

	/**
	 * Display values for one kind of molecule, used for ligand, protein, water and ion; each value
	 * has its own changed flag following the set, get and changed pattern.
	 */
	public class MoleculeOptions {
		private double ballRadius;
		private double bondRadius;
		private double stickRadius;
		private double lineWidth;
		private int bondDistance,
				bondWidth;
		private boolean displayBondOrder,
				scaledBalls,
				smoothSticks;

		// flags to indicate if the data has changed (used when sending back changes)
		private boolean ballRadiusChanged = false,
				bondRadiusChanged = false,
				stickRadiusChanged = false,
				lineWidthChanged = false,
				bondDistanceChanged = false,
				bondWidthChanged = false,
				smoothSticksChanged = false,
				scaledBallsChanged = false,
				displayBondOrderChanged = false;

		public MoleculeOptions() {
		}

		/**
		 * Stores all nine values without raising any flag, so values set here are not reported as
		 * changes.
		 */
		public void init(double ballRadius, double bondRadius,
						 double stickRadius, double lineWidth, int bondDistance, int bondWidth,
						 boolean displayBondOrder, boolean scaledBalls, boolean smoothSticks) {
			this.ballRadius = ballRadius;
			this.bondRadius = bondRadius;
			this.stickRadius = stickRadius;
			this.lineWidth = lineWidth;
			this.bondDistance = bondDistance;
			this.bondWidth = bondWidth;
			this.displayBondOrder = displayBondOrder;
			this.scaledBalls = scaledBalls;
			this.smoothSticks = smoothSticks;
		}

		public boolean ballRadiusChanged() {
			return ballRadiusChanged;
		}

		/**
		 * Clears the flag before returning, so ballRadiusChanged returns false after this read
		 * until a differing value is set.
		 */
		public double getBallRadius() {
			ballRadiusChanged = false;
			return ballRadius;
		}

		public void setBallRadius(double ballRadius) {
			if (ballRadius == this.ballRadius)
				return;
			this.ballRadius = ballRadius;
			ballRadiusChanged = true;
		}

		public boolean bondRadiusChanged() {
			return bondRadiusChanged;
		}

		public double getBondRadius() {
			bondRadiusChanged = false;
			return bondRadius;
		}

		public void setBondRadius(double bondRadius) {
			if (bondRadius == this.bondRadius)
				return;
			this.bondRadius = bondRadius;
			bondRadiusChanged = true;
		}

		public boolean stickRadiusChanged() {
			return stickRadiusChanged;
		}

		public double getStickRadius() {
			stickRadiusChanged = false;
			return stickRadius;
		}

		public void setStickRadius(double stickRadius) {
			if (stickRadius == this.stickRadius)
				return;
			this.stickRadius = stickRadius;
			stickRadiusChanged = true;
		}

		public boolean lineWidthChanged() {
			return lineWidthChanged;
		}

		public double getLineWidth() {
			lineWidthChanged = false;
			return lineWidth;
		}

		public void setLineWidth(double lineWidth) {
			if (lineWidth == this.lineWidth)
				return;
			this.lineWidth = lineWidth;
			lineWidthChanged = true;
		}

		public boolean bondDistanceChanged() {
			return bondDistanceChanged;
		}

		public int getBondDistance() {
			bondDistanceChanged = false;
			return bondDistance;
		}

		/**
		 * Bond distance and width are ints; the text fields feed them through intValue.
		 */
		public void setBondDistance(int bondDistance) {
			if (bondDistance == this.bondDistance)
				return;
			this.bondDistance = bondDistance;
			bondDistanceChanged = true;
		}

		public boolean bondWidthChanged() {
			return bondWidthChanged;
		}

		public int getBondWidth() {
			bondWidthChanged = false;
			return bondWidth;
		}

		public void setBondWidth(int bondWidth) {
			if (bondWidth == this.bondWidth)
				return;
			this.bondWidth = bondWidth;
			bondWidthChanged = true;
		}

		public boolean displayBondOrderChanged() {
			return displayBondOrderChanged;
		}

		public boolean getDisplayBondOrder() {
			displayBondOrderChanged = false;
			return displayBondOrder;
		}

		public void setDisplayBondOrder(boolean displayBondOrder) {
			if (displayBondOrder == this.displayBondOrder)
				return;
			this.displayBondOrder = displayBondOrder;
			displayBondOrderChanged = true;
		}

		public boolean scaledBallsChanged() {
			return scaledBallsChanged;
		}

		public boolean getScaledBalls() {
			scaledBallsChanged = false;
			return scaledBalls;
		}

		public void setScaledBalls(boolean scaledBalls) {
			if (this.scaledBalls == scaledBalls)
				return;
			this.scaledBalls = scaledBalls;
			scaledBallsChanged = true;
		}

		public boolean smoothSticksChanged() {
			return smoothSticksChanged;
		}

		public boolean getSmoothSticks() {
			smoothSticksChanged = false;
			return smoothSticks;
		}

		public void setSmoothSticks(boolean smoothSticks) {
			if (smoothSticks == this.smoothSticks)
				return;
			this.smoothSticks = smoothSticks;
			smoothSticksChanged = true;
		}
	}

	/**
	 * Color settings with a changed flag per color, except the six element colors H, C, N, O, S
	 * and P, which share cpkChanged. Setters compare with equals on the stored color, so init must
	 * run before any setter, or a null stored color throws NullPointerException.
	 */
	public class ColorOptions {
		private Color background;
		private Color ligand;
		private Color protein;
		private Color water;
		private Color ion;
		private Color surface;
		private Color helix;
		private Color sheet;
		private Color turn;
		private Color coil;
		private Color h;
		private Color c;
		private Color n;
		private Color o;
		private Color s;
		private Color p;
		private Color unknown;
		private Color selected;
		private boolean transparent;
		private boolean smooth;

		private boolean defaultResidues = true;

		private boolean backgroundChanged = false,
				backgroundTrChanged = false,
				backgroundSChanged = false,
				ligandChanged = false,
				proteinChanged = false,
				waterChanged = false,
				ionChanged = false,
				surfaceChanged = false,
				cpkChanged = false,
				unknownChanged = false,
				selectedChanged = false,
				residueColorsChanged = false,
				helixChanged = false,
				sheetChanged = false,
				turnChanged = false,
				coilChanged = false;

		public ColorOptions() {
		}

		/**
		 * Copies the plain colors, builds helix, sheet, turn and coil from byte triples, and loads
		 * the element, unknown and selected colors from the Colors tables. Byte components are
		 * doubled, so a stored 100 becomes 200; the Color int constructor accepts only 0 to 255,
		 * so each byte must lie in 0 to 127, and each array needs at least three entries.
		 */
		public void init(Color backgroundColor,
						 boolean backgroundTransparency,
						 boolean smoothBackground,
						 Color ligandColor,
						 Color proteinColor,
						 Color waterColor,
						 Color ionColor,
						 Color surfaceColor,
						 byte[] helixColor,
						 byte[] sheetColor,
						 byte[] turnColor,
						 byte[] coilColor,
						 boolean defaultResidueColors) {
			background = backgroundColor;
			this.transparent = backgroundTransparency;
			this.smooth = smoothBackground;
			ligand = ligandColor;
			protein = proteinColor;
			water = waterColor;
			ion = ionColor;
			surface = surfaceColor;
			helix = new Color(2 * helixColor[0], 2 * helixColor[1],
					2 * helixColor[2]);
			sheet = new Color(2 * sheetColor[0], 2 * sheetColor[1],
					2 * sheetColor[2]);
			turn = new Color(2 * turnColor[0], 2 * turnColor[1],
					2 * turnColor[2]);
			coil = new Color(2 * coilColor[0], 2 * coilColor[1],
					2 * coilColor[2]);
			defaultResidues = defaultResidueColors;
			// The element colors come from the Colors tables here, not from a parameter.
			initCPK(Colors.hColor, Colors.cColor, Colors.nColor, Colors.oColor,
					Colors.sColor, Colors.pColor);
			unknown = new Color(2 * Colors.unknownAtom[0],
					2 * Colors.unknownAtom[1],
					2 * Colors.unknownAtom[2]);
			selected = new Color(2 * Colors.selected[0],
					2 * Colors.selected[1],
					2 * Colors.selected[2]);
		}

		/**
		 * Builds the six element colors from byte triples, doubling each component as init does,
		 * and raises no flag.
		 */
		public void initCPK(byte[] h, byte[] c, byte[] n, byte[] o, byte[] s, byte[] p) {
			this.h = new Color(2 * h[0], 2 * h[1], 2 * h[2]);
			this.c = new Color(2 * c[0], 2 * c[1], 2 * c[2]);
			this.n = new Color(2 * n[0], 2 * n[1], 2 * n[2]);
			this.o = new Color(2 * o[0], 2 * o[1], 2 * o[2]);
			this.s = new Color(2 * s[0], 2 * s[1], 2 * s[2]);
			this.p = new Color(2 * p[0], 2 * p[1], 2 * p[2]);
		}

		public boolean backgroundColorChanged() {
			return backgroundChanged;
		}

		public Color getBackgroudColor() {
			backgroundChanged = false;
			return background;
		}

		public void setBackgroundColor(Color backgroundColor) {
			// Color.equals compares the full RGB value with alpha, so a chosen color equal to the
			// stored one is ignored.
			if (background.equals(backgroundColor))
				return;
			background = backgroundColor;
			backgroundChanged = true;
		}

		public boolean backgroundTransparencyChanged() {
			return backgroundTrChanged;
		}

		public boolean getBackgroudTransparency() {
			backgroundTrChanged = false;
			return transparent;
		}

		public void setBackgroundTransparency(boolean transparent) {
			if (this.transparent == transparent)
				return;
			this.transparent = transparent;
			backgroundTrChanged = true;
		}

		public boolean smoothBackgroundChanged() {
			return backgroundSChanged;
		}

		public boolean getSmoothBackgroud() {
			backgroundSChanged = false;
			return smooth;
		}

		public void setSmoothBackground(boolean smooth) {
			if (this.smooth == smooth)
				return;
			this.smooth = smooth;
			backgroundSChanged = true;
		}

		public boolean ligandColorChanged() {
			return ligandChanged;
		}

		public Color getLigandColor() {
			ligandChanged = false;
			return ligand;
		}

		public void setLigandColor(Color ligandColor) {
			if (ligand.equals(ligandColor))
				return;
			ligand = ligandColor;
			ligandChanged = true;
		}

		public boolean proteinColorChanged() {
			return proteinChanged;
		}

		public Color getProteinColor() {
			proteinChanged = false;
			return protein;
		}

		public void setProteinColor(Color proteinColor) {
			if (protein.equals(proteinColor))
				return;
			protein = proteinColor;
			proteinChanged = true;
		}

		public boolean waterColorChanged() {
			return waterChanged;
		}

		public Color getWaterColor() {
			waterChanged = false;
			return water;
		}

		public void setWaterColor(Color waterColor) {
			if (water.equals(waterColor))
				return;
			water = waterColor;
			waterChanged = true;
		}

		public boolean ionColorChanged() {
			return ionChanged;
		}

		public Color getIonColor() {
			ionChanged = false;
			return ion;
		}

		public void setIonColor(Color ionColor) {
			if (ion.equals(ionColor))
				return;
			ion = ionColor;
			ionChanged = true;
		}

		public boolean surfaceColorChanged() {
			return surfaceChanged;
		}

		public Color getSurfaceColor() {
			surfaceChanged = false;
			return surface;
		}

		public void setSurfaceColor(Color surfaceColor) {
			if (surface.equals(surfaceColor))
				return;
			surface = surfaceColor;
			surfaceChanged = true;
		}

		public boolean helixColorChanged() {
			return helixChanged;
		}

		public Color getHelixColor() {
			helixChanged = false;
			return helix;
		}

		public void setHelixColor(Color helixColor) {
			if (helix.equals(helixColor))
				return;
			helix = helixColor;
			helixChanged = true;
		}

		public boolean sheetColorChanged() {
			return sheetChanged;
		}

		public Color getSheetColor() {
			sheetChanged = false;
			return sheet;
		}

		public void setSheetColor(Color sheetColor) {
			if (sheet.equals(sheetColor))
				return;
			sheet = sheetColor;
			sheetChanged = true;
		}

		public boolean turnColorChanged() {
			return turnChanged;
		}

		public Color getTurnColor() {
			turnChanged = false;
			return turn;
		}

		public void setTurnColor(Color turnColor) {
			if (turn.equals(turnColor))
				return;
			turn = turnColor;
			turnChanged = true;
		}

		public boolean coilColorChanged() {
			return coilChanged;
		}

		public Color getCoilColor() {
			coilChanged = false;
			return coil;
		}

		public void setCoilColor(Color coilColor) {
			if (coil.equals(coilColor))
				return;
			coil = coilColor;
			coilChanged = true;
		}

		/**
		 * Shared flag for the six element colors: any of their setters raises it and any of their
		 * six getters clears it, so reading the H color alone also clears a change made to the C
		 * color.
		 */
		public boolean cpkChanged() {
			return cpkChanged;
		}

		public Color getHColor() {
			cpkChanged = false;
			return h;
		}

		public Color getCColor() {
			cpkChanged = false;
			return c;
		}

		public Color getNColor() {
			cpkChanged = false;
			return n;
		}

		public Color getOColor() {
			cpkChanged = false;
			return o;
		}

		public Color getSColor() {
			cpkChanged = false;
			return s;
		}

		public Color getPColor() {
			cpkChanged = false;
			return p;
		}

		public void setHColor(Color hColor) {
			if (h.equals(hColor))
				return;
			h = hColor;
			cpkChanged = true;
		}

		public void setCColor(Color cColor) {
			if (c.equals(cColor))
				return;
			c = cColor;
			cpkChanged = true;
		}

		public void setNColor(Color nColor) {
			if (n.equals(nColor))
				return;
			n = nColor;
			cpkChanged = true;
		}

		public void setOColor(Color oColor) {
			if (o.equals(oColor))
				return;
			o = oColor;
			cpkChanged = true;
		}

		public void setSColor(Color sColor) {
			if (s.equals(sColor))
				return;
			s = sColor;
			cpkChanged = true;
		}

		public void setPColor(Color pColor) {
			if (p.equals(pColor))
				return;
			p = pColor;
			cpkChanged = true;
		}

		public boolean unknownColorChanged() {
			return unknownChanged;
		}

		public Color getUnknownColor() {
			unknownChanged = false;
			return unknown;
		}

		public void setUnknownColor(Color unknown) {
			if (this.unknown.equals(unknown))
				return;
			this.unknown = unknown;
			unknownChanged = true;
		}

		public boolean selectedColorChanged() {
			return selectedChanged;
		}

		public Color getSelectedColor() {
			selectedChanged = false;
			return selected;
		}

		public void setSelectedColor(Color selected) {
			if (this.selected.equals(selected))
				return;
			this.selected = selected;
			selectedChanged = true;
		}

		public boolean residueColorsChanged() {
			return residueColorsChanged;
		}

		public boolean isDefaultResidueColors() {
			residueColorsChanged = false;
			return defaultResidues;
		}

		/**
		 * The flag follows the scheme boolean; setLabelColors in the dialog reads the radio
		 * buttons instead.
		 */
		public void setDefaultResidueColors(boolean defaultResidues) {
			if (this.defaultResidues == defaultResidues)
				return;
			this.defaultResidues = defaultResidues;
			residueColorsChanged = true;
		}

	}

	/**
	 * Secondary structure shape settings plus a threads count, each with its own changed flag
	 * following the set, get and changed pattern.
	 */
	public class SecondaryStructureOptions {
		/**
		 * Converts a zero-based step index to a value in 0.1 steps: index 0 gives 0.1, and index
		 * 11 gives 12 × 0.1f, about 1.2.
		 */
		public float getValue(int selected) {
			return (selected + 1) * 0.1f;
		}

		/**
		 * Inverse of getValue: divides by 0.1f, truncates toward zero and subtracts one, so a
		 * quotient that float rounding leaves just below a whole number falls to the lower step.
		 */
		public int getState(float value) {
			return (int) (value / 0.1f) - 1;
		}

		private float helixWidth,
				helixDepth,
				helixShift,
				sheetWidth,
				sheetDepth,
				coilWidth,
				coilDepth,
				helixArrowWidth,
				sheetArrowWidth;

		private boolean helixArrow,
				sheetArrow,
				coilUniform;

		private int threads;

		private boolean hwchanged,
				hdchanged,
				hschanged,
				harrowchanged,
				hachanged,
				swchanged,
				sdchanged,
				sarrowchanged,
				sachanged,
				cwchanged,
				cdchanged,
				cuniformchanged,
				threadsChanged;


		/**
		 * Stores all values without raising flags; the floats become spinner starting values,
		 * which the spinner models require to lie from 0.1 to 5.
		 */
		public void init(float helixWidth, float helixDepth,
						 float helixShift, float helixArrowWidth, boolean helixArrow,
						 float sheetWidth, float sheetDepth, float sheetArrowWidth, boolean sheetArrow,
						 float coilWidth, float coilDepth, boolean coilUniform,
						 int threads) {
			this.helixWidth = helixWidth;
			this.helixDepth = helixDepth;
			this.helixShift = helixShift;
			this.helixArrow = helixArrow;
			this.helixArrowWidth = helixArrowWidth;
			this.sheetWidth = sheetWidth;
			this.sheetDepth = sheetDepth;
			this.sheetArrow = sheetArrow;
			this.sheetArrowWidth = sheetArrowWidth;
			this.coilWidth = coilWidth;
			this.coilDepth = coilDepth;
			this.coilUniform = coilUniform;
			this.threads = threads;
		}

		public float getHelixWidth() {
			hwchanged = false;
			return helixWidth;
		}

		/**
		 * Floats are compared with ==, so any difference, however small, raises the flag.
		 */
		public void setHelixWidth(float hw) {
			if (this.helixWidth == hw) return;
			helixWidth = hw;
			hwchanged = true;
		}

		public boolean helixWidthChanged() {
			return hwchanged;
		}

		public float getHelixDepth() {
			hdchanged = false;
			return helixDepth;
		}

		public void setHelixDepth(float hd) {
			if (this.helixDepth == hd) return;
			helixDepth = hd;
			hdchanged = true;
		}

		public boolean helixDepthChanged() {
			return hdchanged;
		}

		public float getHelixShift() {
			hschanged = false;
			return helixShift;
		}

		public void setHelixShift(float hs) {
			if (this.helixShift == hs) return;
			helixShift = hs;
			hschanged = true;
		}

		public boolean helixShiftChanged() {
			return hschanged;
		}

		public float getHelixArrowWidth() {
			hachanged = false;
			return helixArrowWidth;
		}

		public void setHelixArrowWidth(float haw) {
			if (this.helixArrowWidth == haw) return;
			helixArrowWidth = haw;
			hachanged = true;
		}

		public boolean helixArrowWidthChanged() {
			return hachanged;
		}


		public boolean getHelixArrow() {
			harrowchanged = false;
			return helixArrow;
		}

		public void setHelixArrow(boolean ha) {
			if (this.helixArrow == ha) return;
			helixArrow = ha;
			harrowchanged = true;
		}

		public boolean helixArrowChanged() {
			return harrowchanged;
		}

		public float getSheetWidth() {
			swchanged = false;
			return sheetWidth;
		}

		public void setSheetWidth(float sw) {
			if (this.sheetWidth == sw) return;
			sheetWidth = sw;
			swchanged = true;
		}

		public boolean sheetWidthChanged() {
			return swchanged;
		}

		public float getSheetDepth() {
			sdchanged = false;
			return sheetDepth;
		}

		public void setSheetDepth(float sd) {
			if (this.sheetDepth == sd) return;
			sheetDepth = sd;
			sdchanged = true;
		}

		public boolean sheetDepthChanged() {
			return sdchanged;
		}

		public float getSheetArrowWidth() {
			sachanged = false;
			return sheetArrowWidth;
		}

		public void setSheetArrowWidth(float saw) {
			if (this.sheetArrowWidth == saw) return;
			sheetArrowWidth = saw;
			sachanged = true;
		}

		public boolean sheetArrowWidthChanged() {
			return sachanged;
		}

		public boolean getSheetArrow() {
			sarrowchanged = false;
			return sheetArrow;
		}

		public void setSheetArrow(boolean sa) {
			if (this.sheetArrow == sa) return;
			sheetArrow = sa;
			sarrowchanged = true;
		}

		public boolean sheetArrowChanged() {
			return sarrowchanged;
		}

		public float getCoilWidth() {
			cwchanged = false;
			return coilWidth;
		}

		public void setCoilWidth(float cw) {
			if (this.coilWidth == cw) return;
			coilWidth = cw;
			cwchanged = true;
		}

		public boolean coilWidthChanged() {
			return cwchanged;
		}

		public float getCoilDepth() {
			cdchanged = false;
			return coilDepth;
		}

		public void setCoilDepth(float cd) {
			if (this.coilDepth == cd) return;
			coilDepth = cd;
			cdchanged = true;
		}

		public boolean coilDepthChanged() {
			return cdchanged;
		}

		public boolean getCoilUniform() {
			cuniformchanged = false;
			return coilUniform;
		}

		public void setCoilUniform(boolean cu) {
			if (this.coilUniform == cu) return;
			coilUniform = cu;
			cuniformchanged = true;
		}

		public boolean coilUniformChanged() {
			return cuniformchanged;
		}

		public int getThreads() {
			threadsChanged = false;
			return threads;
		}

		/**
		 * Threads is stored as given; the spinner is what limits it to 3 to 10.
		 */
		public void setThreads(int th) {
			if (this.threads == th) return;
			threads = th;
			threadsChanged = true;
		}

		public boolean threadsChanged() {
			return threadsChanged;
		}
	}
}
