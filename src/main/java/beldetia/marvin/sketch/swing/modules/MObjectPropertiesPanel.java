/*
 * Builds a properties editor for a selection of sketch objects and applies the user's edits back
 * through the sketch editor. The constructor shows a section only for the kinds of object present:
 * text, lines, rectangle transform, line ends and background. Each control starts with the value
 * all selected objects share, or a neutral sentinel when they differ. actionPerformed and
 * focusLost cache the edited values and raise per-property "set" flags, starring the matching
 * label. performChanges then walks the selection and sends only the flagged properties to the
 * editor, with history recording switched off until it finishes.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.modules.FontAttrPanel;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.modules.MObjectDoubleProp;
import beldetia.marvin.sketch.swing.MolIcon;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.util.text.MStringTokenizer;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MNameTextBox;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MTextBox;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Every control registers this instance as its listener. Events are told apart by action command
 * string, and per-end arrow and skip commands carry the line-end index as a trailing digit.
 */
public class MObjectPropertiesPanel extends JPanel
		implements ActionListener, FocusListener {

    /**
     * Dialog title, read from the "title" key when the class is initialised.
     */
    public static final String TITLE;

	/**
	 * Loaded once in the static block and used by every create method for label texts, tooltips
	 * and combo lists.
	 */
	private static final ResourceBundle RESOURCES;

	private SketchPanel sketchPanel;
	private JDialog parentDialog;
	/**
	 * The selection being edited. Section builders read it, and performChanges edits it in place.
	 */
	private MObject[] mObjects;
	/**
	 * Raised by setDoubleProp or setArrow when typed input is rejected. focusLost clears it before
	 * committing, and every handled action ends with it cleared.
	 */
	private boolean badvalue = false;

	private JLabel bgColorLabel;
	private JButton bgColorButton;
	/**
	 * Common background of the selection. It is null when the objects differ or none has one, and
	 * it is also null after a reset.
	 */
	private Color bgColorVal;
	/**
	 * Only when true does performChanges send bgColorVal to objects that have a background.
	 */
	private boolean bgColorSet = false;

	private JLabel lineColorLabel;
	private JButton lineColorButton;
	private Color lineColorVal;
	private boolean lineColorSet = false;

	/**
	 * Selectors passed to getArrowProp to pick which arrow dimension to read.
	 */
	private static final int ARROW_LENGTH = 0;
	private static final int ARROW_WIDTH = 1;

	/**
	 * Parallel arrays grown together by addLineDoubleProp, so index i refers to the same property,
	 * label and text field in all three. actionPerformed and focusLost find a property by
	 * searching these arrays.
	 */
	private MObjectDoubleProp[] lineDoubleProps =
			new MObjectDoubleProp[0];
	private JLabel[] lineDoublePropLabels = new JLabel[0];
	private JTextField[] lineDoublePropTFs = new JTextField[0];

	private JLabel rectTOptionLabel;
	private JComboBox rectTOptionCombo;
	/**
	 * Set on the first user change to the option combo. performChanges sends the combo index to
	 * rectangles only while this is true.
	 */
	private boolean rectTOptionSet = false;

	private JLabel rectTCenterLabel;
	private JComboBox rectTCenterCombo;
	private boolean rectTCenterSet = false;

	/**
	 * Arrays of length two, indexed by line end (MPolyline.HEAD or TAIL) and filled by
	 * createLineEndsPanel. They stay null when no line-ends section was built.
	 */
	private JComboBox[] arrowCombo = new JComboBox[2];
	private JComboBox[] arrowDirCombo = new JComboBox[2];
	private JLabel[] arrowLabels = new JLabel[2];
	private JLabel[] arrowLengthLabels = new JLabel[2];
	private JLabel[] arrowWidthLabels = new JLabel[2];
	private JTextField[] arrowLengthTF = new JTextField[2];
	private JTextField[] arrowWidthTF = new JTextField[2];
	/**
	 * Arrow sizes later sent by performChanges. createLineEndsPanel fills any missing entry from
	 * the user settings, so no entry is null after that panel is built.
	 */
	private Double[] arrowLengthVals = new Double[2];
	/**
	 * Per-end flag, raised by setArrowProp. While it is false, performChanges sends no arrow edits
	 * for that end.
	 */
	private boolean[] arrowSet = new boolean[2];
	private Double[] arrowWidthVals = new Double[2];
	private JButton[] arrowResetButton = new JButton[2];
	/**
	 * Indexed like the arrow-type combo items. Index 0 ("not set") and index 1 (full arrow) both
	 * hold 0. The backward-direction bit is never stored here; it is OR'ed in from the direction
	 * combo.
	 */
	private static final int[] ARROW_FLAGS;

	private FontAttrPanel textFontPanel;

	//load the resources and the arrow types of the arrow combo boxes
	static 
    {
        // If the bundle lookup throws, the message goes to standard error and RESOURCES is left
        // null.
        ResourceBundle tmp = null;
        try {
            tmp = MolPanel.getResourceBundle(MObjectPropertiesPanel.class.getName());
        }
        catch (MissingResourceException mre) {
            System.err.println("MObjectPropertiesPanel.properties not found");
        }
        RESOURCES = tmp;
        TITLE = RESOURCES.getString("title");
        ARROW_FLAGS = new int[] { 
            0,                                   // not set
            0,                                   // full arrow
            MPolyline.ARROW_HALF_LEFT,           // half left
            MPolyline.ARROW_HALF_RIGHT           // half right
        };
    }


	public MObjectPropertiesPanel(SketchPanel sketchPanel, MObject[] mObjects,
			JDialog parentDialog) {
		this.sketchPanel = sketchPanel;
		this.mObjects = mObjects;
		this.parentDialog = parentDialog;
		for (Component c = sketchPanel; c != null && !(c instanceof Window); c = c.getParent()) {
		}

		// Sections stack vertically in a two-column grid, each taking a new row, so their order
		// here is their order on screen.
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints gbc;

		setLayout(gb);
		gbc = SwingUtil.createTopLeftConstraints();
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.insets.top = 5;
		gbc.insets.left = 5;
		gbc.insets.right = 5;
		gbc.insets.bottom = 0;
		gbc.gridwidth = 2;
		gbc.anchor = GridBagConstraints.NORTHWEST;

		if (hasText(mObjects)) {
			gb.setConstraints(add(createTextPanel()), gbc);
			++gbc.gridy;
		}

		// The lines panel takes one column. When rectangles are also selected, the
		// rectangle-transform panel fills the second column of the same row, and the full
		// two-column width is restored afterwards. The rectangle panel is only considered when a
		// polyline is present.
		if (hasLine(mObjects)) {
			gbc.gridwidth = 1;
			gb.setConstraints(add(createLinesPanel()), gbc);
			if (hasRectangle(mObjects)) {
				++gbc.gridx;
				gb.setConstraints(add(createRectangleTransformPanel()), gbc);
				gbc.gridx = 0;
				gbc.gridwidth = 2;
			}
			++gbc.gridy;
			// Line ends are shown only when the selection has a polyline that is not a bracket.
			if (hasLineEnds(mObjects)) {
				gb.setConstraints(add(createLineEndsPanel()), gbc);
				++gbc.gridy;
			}
		}

		if (hasBackground(mObjects)) {
			gb.setConstraints(add(createBackgroundPanel()), gbc);
			++gbc.gridy;
		}

	}

	/**
	 * Exposes the rejected-input flag kept in badvalue.
	 */
	public boolean hasBadValue() {
		return badvalue;
	}

	/**
	 * Builds a single row: label, color-chooser button and reset button. The row starts with the
	 * shared background, or null when the objects differ. Its flag is cleared so nothing is
	 * applied until the user picks or resets a color.
	 */
	private JPanel createBackgroundPanel() {
        
		ResourceBundle resources = RESOURCES;
		JPanel bgPanel = SwingUtil.createSubPanel(resources
				.getString("backgroundLabel"));
		GridBagLayout panelLayout = new GridBagLayout();
		bgPanel.setLayout(panelLayout);
		GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
		gbc.insets.right = 10;
        
        //add the color preference control 
		bgColorLabel = new JLabel(resources.getString("colorLabel"));
		panelLayout.setConstraints(bgPanel.add(bgColorLabel), gbc);
		++gbc.gridx;
        
		bgColorVal = getBackground(mObjects);
		bgColorButton = FontAttrPanel.createColorChooser(
				this, "bgColor", bgColorVal);
		bgColorSet = false;
		panelLayout.setConstraints(bgPanel.add(bgColorButton), gbc);
		++gbc.gridx;
        
		gbc.weightx = 1;
		gbc.weighty = 1;
        
        //add the reset button
		panelLayout.setConstraints(
				bgPanel.add(FontAttrPanel.createResetColorButton(
						this, "resetBgColor")), gbc);
        
		return bgPanel;
	}

	/**
	 * The title depends on the selection: one rectangle gives the outline label, one other object
	 * gives the line label, and several objects give the combined label. Rows are color, then
	 * thickness, then arc angle, and the arc-angle row appears only when a two-point polyline is
	 * selected.
	 */
	private JPanel createLinesPanel() {
		ResourceBundle resources = RESOURCES;
		String boxTitleID = (mObjects.length == 1) ? ((mObjects[0] instanceof MRectangle) ?
														"lineOutlineLabel" : "lineLabel") :
														"lineLinesAndOutlinesLabel";
		JPanel linePanel = SwingUtil.createSubPanel(
				resources.getString(boxTitleID));
		GridBagLayout panelLayout = new GridBagLayout();
		linePanel.setLayout(panelLayout);
		GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
		gbc.insets.right = 10;

		lineColorLabel = new JLabel(resources.getString("colorLabel"));
		panelLayout.setConstraints(linePanel.add(lineColorLabel), gbc);
		++gbc.gridx;

		lineColorVal = getLineColor(mObjects);
		lineColorButton = FontAttrPanel.createColorChooser(
				this, "lineColor", lineColorVal);
		lineColorSet = false;
		panelLayout.setConstraints(linePanel.add(lineColorButton), gbc);
		++gbc.gridx;

		// An empty label fills column 2, so this row's reset button lands in column 3 like the
		// reset buttons of the rows below.
		panelLayout.setConstraints(linePanel.add(new JLabel()), gbc);
		++gbc.gridx;

		gbc.weightx = 1;
		gbc.weighty = 1;
		panelLayout.setConstraints(
				linePanel.add(FontAttrPanel.createResetColorButton(
						this, "resetLineColor")), gbc);

		++gbc.gridy;

		gbc.gridx = 0;
		gbc.insets.top = 5;
		gbc.weightx = 0;
		gbc.weighty = 0;
		// The label and field take columns 0 and 1. The action command "lineThickness" must match
		// the reset button's "resetLineThickness", because actionPerformed derives the reset
		// command by capitalising the first letter and prefixing "reset".
		addLineDoubleProp(panelLayout, gbc, linePanel, JLabel.LEFT,
			"lineThickness", "lineThicknessLabel", 0,
			"thickness", mObjects, MPolyline.DEFAULT_THICKNESS,
			0.0, 2);

		gbc.fill = GridBagConstraints.NONE;

		// The column-2 filler keeps the thickness reset button aligned with the color row's reset
		// button.
		panelLayout.setConstraints(linePanel.add(new JLabel()), gbc);
		++gbc.gridx;

		gbc.weightx = 1;
		gbc.weighty = 1;
		panelLayout.setConstraints(
				linePanel.add(createResetButton(
						"resetLineThickness", "valueResetToolTip")), gbc);

		if (hasArc(mObjects)) {
			++gbc.gridy;
			gbc.gridx = 0;
			gbc.insets.top = 5;
			gbc.weightx = 0;
			gbc.weighty = 0;
			// The arc angle defaults to 0 with precision option 0. Its unit label takes column 2,
			// where the other rows put an empty filler.
			addLineDoubleProp(panelLayout, gbc, linePanel, JLabel.LEFT,
				"lineArcAngle", "lineArcAngleLabel",
				1, "arcAngle", mObjects, 0.0, 0.0, 0);

			gbc.fill = GridBagConstraints.NONE;

			panelLayout.setConstraints(
					linePanel.add(new JLabel("degrees",
							JLabel.LEFT)), gbc);
			++gbc.gridx;

			gbc.weightx = 1;
			gbc.weighty = 1;
			panelLayout.setConstraints(
					linePanel.add(createResetButton(
							"resetLineArcAngle", "valueResetToolTip")), gbc);
		}
		return linePanel;
	}

	/**
	 * Both combos are filled from lists in the resource bundle. The selection is set before the
	 * listener is attached, so the initial value does not count as a user change.
	 */
	private JPanel createRectangleTransformPanel() {
		ResourceBundle resources = RESOURCES;
		JPanel rectTPanel = SwingUtil.createSubPanel(
				resources.getString("rectTransformLabel"));
		GridBagLayout panelLayout = new GridBagLayout();
		rectTPanel.setLayout(panelLayout);
		GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
		gbc.insets.right = 10;

		rectTOptionLabel = new JLabel(
				resources.getString("rectTOptionLabel"));
		panelLayout.setConstraints(rectTPanel.add(rectTOptionLabel), gbc);
		String[] rectTOptionStrings =
				MStringTokenizer.getStringArrayRC("rectTOptionList", resources);
		rectTOptionCombo = new JComboBox(rectTOptionStrings);
		// getTOption returns -1 when rectangles disagree, which leaves the combo with no
		// selection.
		rectTOptionCombo.setSelectedIndex(getTOption(mObjects));
		rectTOptionCombo.setActionCommand("rectTOptions");
		rectTOptionCombo.addActionListener(this);
		++gbc.gridx;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		panelLayout.setConstraints(rectTPanel.add(rectTOptionCombo), gbc);
		rectTOptionSet = false;

		rectTCenterLabel = new JLabel(
				resources.getString("rectTCenterLabel"));
		++gbc.gridy;
		gbc.gridx = 0;
		gbc.insets.top = 5;
		gbc.fill = GridBagConstraints.NONE;
		panelLayout.setConstraints(rectTPanel.add(rectTCenterLabel), gbc);
		String[] rectTCenterStrings =
				MStringTokenizer.getStringArrayRC("rectTCenterList", resources);
		rectTCenterCombo = new JComboBox(rectTCenterStrings);
		int tCenter = getRectangleTCenter(mObjects);
		// A mixed centre (-1) leaves the combo on its default first item instead of clearing it.
		if (tCenter >= 0) {
			rectTCenterCombo.setSelectedIndex(tCenter);
		}
		rectTCenterCombo.setActionCommand("rectTCenter");
		rectTCenterCombo.addActionListener(this);
		++gbc.gridx;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		panelLayout.setConstraints(rectTPanel.add(rectTCenterCombo), gbc);
		rectTCenterSet = false;

		return rectTPanel;
	}

	/**
	 * Builds two rows per end, with the end at index 1 first because the loop counts down. The
	 * first row holds columns 0–7: label, type combo, direction combo, length label and field,
	 * width label and field, and reset. The second row puts the skip property under the width
	 * columns, at 5–7.
	 */
	private JPanel createLineEndsPanel() {
		ResourceBundle resources = RESOURCES;
		JPanel lineEndsPanel = SwingUtil.createSubPanel(
				resources.getString("lineEndsLabel"));
		GridBagLayout panelLayout = new GridBagLayout();
		lineEndsPanel.setLayout(panelLayout);
		GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
		gbc.insets.right = 10;
		gbc.insets.top = 5;
		for (int i = 1; i >= 0; --i) {
			// Reads the length and width shared by all polylines that have an arrow at this end,
			// or null when there is none or they differ.
			arrowLengthVals[i] = getArrowProp(mObjects, i, ARROW_LENGTH);
			arrowWidthVals[i] = getArrowProp(mObjects, i, ARROW_WIDTH);
			int arrowFlags = getArrowFlags(mObjects, i);

			gbc.gridx = 0;
			gbc.weightx = 0;
			arrowLabels[i] = new JLabel(
				i == MPolyline.HEAD ? resources.getString("arrowHeadLabel") :
									  resources.getString("arrowTailLabel"));
			panelLayout.setConstraints(lineEndsPanel.add(arrowLabels[i]), gbc);
			++gbc.gridx;

			// Taken before the defaults below fill in missing values, so it reflects only whether
			// the selection itself agrees on an arrow width. It enables or disables this end's
			// arrow fields.
			boolean arrowIsSet = arrowWidthVals[i] != null;

			// Missing sizes fall back to the user's saved head or tail defaults, so the fields and
			// performChanges always have a number.
			if (arrowLengthVals[i] == null || arrowWidthVals[i] == null) {
				UserSettings us = sketchPanel.getUserSettings();
				double defLen = i == MPolyline.HEAD ? us.getSketchArrowHeadLength()
						: us.getSketchArrowTailLength();
				double defWid = i == MPolyline.HEAD ? us.getSketchArrowHeadWidth()
						: us.getSketchArrowTailWidth();

				if (arrowLengthVals[i] == null) {
					arrowLengthVals[i] = new Double(defLen);
				}
				if (arrowWidthVals[i] == null) {
					arrowWidthVals[i] = new Double(defWid);
				}
			}

			Object[] arrowTypeIcons = getArrowIcons(i, arrowFlags);
			arrowCombo[i] = new JComboBox(arrowTypeIcons);
			// With no agreed arrow, the combo keeps its first item, "not set". The search starts
			// at 1, so a flag value of 0 selects the full arrow.
			if (arrowIsSet) {
				for (int j = 1; j < ARROW_FLAGS.length; ++j) {
					// The backward bit is masked off because direction has its own combo. For
					// example, ARROW_HALF_RIGHT with the back bit set matches index 3.
					if (ARROW_FLAGS[j] == (arrowFlags & ~MPolyline.ARROW_BACK_FLAG)) {
						arrowCombo[i].setSelectedIndex(j);
						break;
					}
				}
			}
			// The listener is attached after the initial selection, so building the combo does not
			// mark the arrow as changed.
			arrowCombo[i].setActionCommand("arrowType" + i);
			arrowCombo[i].addActionListener(this);
			panelLayout.setConstraints(lineEndsPanel.add(arrowCombo[i]), gbc);
			++gbc.gridx;

			arrowDirCombo[i] = new JComboBox(
					new Object[] {
						resources.getString("arrowDirectionForward"),
						resources.getString("arrowDirectionBack")
					});
			arrowDirCombo[i].setEnabled(arrowIsSet);
			// Index 1 means backward, taken from the back bit of the shared flags.
			arrowDirCombo[i].setSelectedIndex(
					(arrowFlags & MPolyline.ARROW_BACK_FLAG) != 0 ? 1 : 0);
			arrowDirCombo[i].setActionCommand("arrowDirection" + i);
			arrowDirCombo[i].addActionListener(this);
			panelLayout.setConstraints(lineEndsPanel.add(arrowDirCombo[i]), gbc);
			++gbc.gridx;

			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 1;

			arrowSet[i] = false;
			arrowLengthLabels[i] = new JLabel(
				resources.getString("arrowLengthLabel"), JLabel.RIGHT);
			arrowLengthLabels[i].setEnabled(arrowIsSet);
			panelLayout.setConstraints(
					lineEndsPanel.add(arrowLengthLabels[i]), gbc);
			
			// Committed on Enter through actionPerformed and on leaving the field through
			// focusLost, and both paths end in setArrow.
			lineEndsPanel.add(arrowLengthTF[i] = new JTextField(5));
			arrowLengthTF[i].setActionCommand("arrowLength" + i);
			arrowLengthTF[i].setText((arrowLengthVals != null &&
				arrowLengthVals[i] != null) ? arrowLengthVals[i].toString() : "0");
			arrowLengthTF[i].setEnabled(arrowIsSet);
			arrowLengthTF[i].addFocusListener(this);
			arrowLengthTF[i].addActionListener(this);
			++gbc.gridx;
			gbc.fill = GridBagConstraints.NONE;
			gbc.weightx = 0;
			panelLayout.setConstraints(arrowLengthTF[i], gbc);
			++gbc.gridx;

			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 1;
			arrowWidthLabels[i] = new JLabel(
				resources.getString("arrowWidthLabel"));
			arrowWidthLabels[i].setEnabled(arrowIsSet);
			panelLayout.setConstraints(
					lineEndsPanel.add(arrowWidthLabels[i]), gbc);

			lineEndsPanel.add(arrowWidthTF[i] = new JTextField(5));
			arrowWidthTF[i].setActionCommand("arrowWidth" + i);
			arrowWidthTF[i].setText((arrowWidthVals != null &&
				arrowWidthVals[i] != null) ? arrowWidthVals[i].toString() : "0");
			arrowWidthTF[i].setEnabled(arrowIsSet);
			arrowWidthTF[i].addFocusListener(this);
			arrowWidthTF[i].addActionListener(this);
			++gbc.gridx;
			gbc.fill = GridBagConstraints.NONE;
			gbc.weightx = 0;
			panelLayout.setConstraints(arrowWidthTF[i], gbc);
			++gbc.gridx;

			gbc.weightx = 1;
			arrowResetButton[i] = createResetButton(
					"resetArrow" + i, "valueResetToolTip");
			arrowResetButton[i].setEnabled(arrowIsSet);
			panelLayout.setConstraints(lineEndsPanel.add(arrowResetButton[i]), gbc);

			++gbc.gridy;
			gbc.gridx = 5;
			gbc.weightx = 1;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			// The skip property uses editor command 2 plus the end index and reads the headSkip or
			// tailSkip attribute. Its label and field land in columns 5 and 6 and leave gridx at 7
			// for the reset button.
			addLineDoubleProp(panelLayout, gbc, lineEndsPanel,
				JLabel.RIGHT, "lineSkip" + i, "lineSkipLabel",
				2 + i,
				i == MPolyline.HEAD ? "headSkip" : "tailSkip",
				mObjects, 0.0, 0.0, 0);

			gbc.weightx = 1;
			panelLayout.setConstraints(
					lineEndsPanel.add(createResetButton(
						"resetLineSkip" + i, "valueResetToolTip")), gbc);

			++gbc.gridy;
		}
		return lineEndsPanel;
	}

	/**
	 * The fields are enabled only when the caller allows it and the type combo is not on "not set"
	 * (index 0). The direction combo, both size fields, their labels and the reset button switch
	 * together.
	 */
	private void enableArrowProps(int i, boolean enabled) {
		enabled = (arrowCombo[i].getSelectedIndex() != 0 && enabled);
		arrowDirCombo[i].setEnabled(enabled);
		arrowLengthLabels[i].setEnabled(enabled);
		arrowLengthTF[i].setEnabled(enabled);
		arrowWidthLabels[i].setEnabled(enabled);
		arrowWidthTF[i].setEnabled(enabled);
		arrowResetButton[i].setEnabled(enabled);
	}

	/**
	 * True when a line color is known or no background color is known. For example, a reset line
	 * color (null) with a red background gives false.
	 */
	private boolean isLineVisible() {
		return lineColorVal != null || bgColorVal == null;
	}

	/**
	 * Makes one icon per ARROW_FLAGS entry: a horizontal 32×12 line, with no arrow for index 0.
	 * The scale factor is 0.75*12/0.5 = 18, so the arrow is 0.8*18 = 14.4 long and 0.5*18 = 9
	 * wide, three quarters of the icon height. The line thickness is scaled by the same factor.
	 * Each arrow keeps the current back bit, so the icons preview the chosen direction.
	 */
	private Object[] getArrowIcons(int n, int currentArrowFlags) {
		Object[] icons = new Object[ARROW_FLAGS.length];
		int width = 32, height = 12;
		MPolyline pline;
		double arrowLength, arrowWidth, thickness;
		for (int i = 0; i < icons.length; ++i) {
			pline = new MPolyline(
					new MPoint(0, 0.5 * height, 0),
					new MPoint(width, 0.5 * height, 0));
			thickness = MPolyline.DEFAULT_THICKNESS;
			arrowWidth = 0.5;
			arrowLength = 0.8;
			final double scaleFactor = 0.75 * height / arrowWidth;
			pline.setThickness(scaleFactor * thickness);

			if (i > 0) {
				pline.setArrowFlags(n, ARROW_FLAGS[i] | (currentArrowFlags &
						MPolyline.ARROW_BACK_FLAG));
				pline.setArrowLength(n, scaleFactor * arrowLength);
				pline.setArrowWidth(n, scaleFactor * arrowWidth);
			}
			icons[i] = new MolIcon(pline, width, height);
		}
		return icons;
	}

	private JPanel createTextPanel() {
		ResourceBundle resources = RESOURCES;
		JTextArea infoArea = null;
		int nRichTB = countRichTextBoxes(mObjects);
		String rtmessageID = null;
		// Warning text for rich text: a single object uses variant 1, several objects with exactly
		// one rich box use variant A, and otherwise variant 2.
		if (nRichTB != 0) {
			rtmessageID = (mObjects.length == 1) ?
					"baseFontRichTextWarning1" :
					(nRichTB == 1 ? "baseFontRichTextWarningA" : "baseFontRichTextWarning2");
			infoArea = new JTextArea(resources.getString(rtmessageID));
			infoArea.setEditable(false);
		}
		// The font panel is seeded with values shared by all text boxes. The getters pass null, -1
		// or 0 when the boxes differ.
		textFontPanel = new FontAttrPanel(
			resources.getString("textLabel"), 10,
			getBaseFontFamily(mObjects), getBaseFontStyle(mObjects),
			getFontScale(mObjects), getColor(mObjects),
			getHorizontalAlignment(mObjects), getVerticalAlignment(mObjects),
			infoArea);
		textFontPanel.setFontFamilyLabel(resources.getString("baseFontLabel"));
		textFontPanel.setSizeLabel(resources.getString("fontScaleLabel"));
		textFontPanel.setSizeToolTip(resources.getString("fontScaleToolTip"));
		return textFontPanel;
	}

	/**
	 * Every reset button routes to actionPerformed through its command; the tooltip text comes
	 * from the resource bundle.
	 */
	private JButton createResetButton(String command, String toolTipID) {
		ResourceBundle resources = RESOURCES;
		JButton resetButton = new JButton(resources.getString("reset"));
		resetButton.setActionCommand(command);
		resetButton.setToolTipText(resources.getString(toolTipID));
		resetButton.addActionListener(this);

		return resetButton;
	}

	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();

		if (cmd.equals("bgColor")) {
			// The chooser returns null when cancelled, and then nothing changes. A reset, by
			// contrast, stores null and marks the color as set.
			Color color = sketchPanel.showColorChooserDialog(bgColorVal);
			if (color != null) {
				setBgColorProp(color);
			}
		} else if (cmd.equals("resetBgColor")) {
			setBgColorProp(null);
		} else if (cmd.equals("lineColor")) {
			Color color = sketchPanel.showColorChooserDialog(lineColorVal);
			if (color != null) {
				setLineColorProp(color);
			}
		} else if (cmd.equals("rectTOptions")) {
			// The flag check makes sure setProp wraps the label only once, since each call adds
			// another star and HTML wrapper around the text.
			if (!rectTOptionSet) {
				rectTOptionSet = true;
				setProp(rectTOptionLabel);
			}
		} else if (cmd.equals("rectTCenter")) {
			if (!rectTCenterSet) {
				rectTCenterSet = true;
				setProp(rectTCenterLabel);
			}
		} else if (cmd.startsWith("arrowType")) {
			// "arrowType" is 9 characters, so charAt(9) is the end digit. This parsing handles
			// only single-digit indices, here 0 and 1.
			int i = cmd.charAt(9) - '0';
			enableArrowProps(i, isLineVisible());
			setArrowProp(i, arrowSet, arrowLabels);
		} else if (cmd.startsWith("arrowDirection")) {
			int i = cmd.charAt("arrowDirection".length()) - '0';
			// The combo's model is rebuilt so the icons show the new direction, and the previous
			// item index is restored on the new model.
			int aIx = arrowCombo[i].getSelectedIndex();
			int arrowFlags = ARROW_FLAGS[aIx];
			if (arrowDirCombo[i].getSelectedIndex() == 1) {
				arrowFlags |= MPolyline.ARROW_BACK_FLAG;
			}
			arrowCombo[i].setModel(new DefaultComboBoxModel(
				getArrowIcons(i, arrowFlags)));
			arrowCombo[i].setSelectedIndex(aIx);
			setArrowProp(i, arrowSet, arrowLabels);
		} else if (cmd.startsWith("arrowLength")) {
			int i = cmd.charAt("arrowLength".length()) - '0';
			setArrow(i, arrowSet, arrowLabels, arrowLengthVals, arrowLengthTF);
		} else if (cmd.startsWith("arrowWidth")) {
			int i = cmd.charAt("arrowWidth".length()) - '0';
			setArrow(i, arrowSet, arrowLabels, arrowWidthVals, arrowWidthTF);
		} else if (cmd.equals("resetLineColor")) {
			setLineColorProp(null);
		} else if (cmd.startsWith("resetArrow")) {
			int i = cmd.charAt(10) - '0';
			// A reset restores 0.8 by 0.5, the proportions used for the icons, not the
			// user-settings defaults. The reset still counts as a change to that end.
			double arrowLength = 0.8, arrowWidth = 0.5;
			arrowLengthVals[i] = new Double(arrowLength);
			arrowWidthVals[i] = new Double(arrowWidth);
			arrowLengthTF[i].setText(String.valueOf(arrowLength));
			arrowWidthTF[i].setText(String.valueOf(arrowWidth));
			setArrowProp(i, arrowSet, arrowLabels);
		} else {
			// Handles commands from the line-property fields and their reset buttons. For example,
			// "lineSkip1" gives the reset command "resetLineSkip1", matching the button made in
			// createLineEndsPanel.
			int i;
			for (i = 0; i < lineDoubleProps.length; ++i) {
				MObjectDoubleProp prop = lineDoubleProps[i];
				JTextField tf = lineDoublePropTFs[i];
				String setAc = prop.getActionCommand();
				String resetAc = "reset" + setAc.substring(0, 1).toUpperCase()
						+ setAc.substring(1);

				if (setAc.equals(cmd)) {
					setDoubleProp(i);
					badvalue = false;
					return;
				}

				if (resetAc.equals(cmd)) {
					prop.setDefault();
					Double val = prop.getValue();
					// Shows the value after reset, or the default when the property has no value.
					tf.setText(val != null ? val.toString() :
							String.valueOf(prop.getDefaultValue()));

					JLabel label = lineDoublePropLabels[i];
					if (!prop.isSet()) {
						setProp(label);
					}
					badvalue = false;
					return;
				}
			}
		}
		// Any action not returned from above ends with the rejected-input flag cleared.
		badvalue = false;
	}

	/**
	 * Parsing and validation are done by the property's setValue. On IllegalArgumentException an
	 * error dialog opens and the field goes back to the last accepted value or the default.
	 */
	private void setDoubleProp(int i) {
		MObjectDoubleProp prop = lineDoubleProps[i];
		JTextField tf = lineDoublePropTFs[i];
		try {
			prop.setValue(tf.getText());
		}
		catch (IllegalArgumentException ex) {
            badvalue = true;
			JOptionPane.showMessageDialog(parentDialog,
					ex.getMessage(), "Invalid value",
					JOptionPane.ERROR_MESSAGE);
			Double val = prop.getValue();
			tf.setText(val != null ? val.toString() :
					String.valueOf(prop.getDefaultValue()));
			return;
		}
		// The label is starred only when the property reports it has been set.
		if (prop.isSet()) {
			JLabel label = lineDoublePropLabels[i];
			setProp(label);
		}
	}

	/**
	 * Applies every flagged edit to each selected object, but only where the object supports it
	 * (hasBackground, hasLineColor, type checks). Editor history is switched off during the loop
	 * and restored in the finally block, even if an edit throws.
	 */
	void performChanges() {
		UserSettings us = sketchPanel.getUserSettings();
		MolEditor molEditor = sketchPanel.getEditor();
		molEditor.setHistorizeEnabled(false);
		try {
			MObject obj;
			for (int i = 0; i < mObjects.length; ++i) {
				obj = mObjects[i];
				if (bgColorSet && obj.hasBackground()) {
					molEditor.edit(2, obj, bgColorVal);
				}
				if (lineColorSet && obj.hasLineColor()) {
					molEditor.edit(1, obj, lineColorVal);
				}
				// Line properties that are set go to every selected object. A null value sends the
				// property's default-to-set value instead.
				for (int j = 0; j < lineDoubleProps.length; ++j) {
					MObjectDoubleProp prop = lineDoubleProps[j];
					if (prop.isSet()) {
						Double val = prop.getValue();
						molEditor.edit(prop.getMolEditorCommand(),
								obj, val != null ?
										val.doubleValue() :
										prop.getDefaultValueToSet());
					}
				}
				if (obj instanceof MPolyline) {
					// edit commands of the head; the tail's follow each
					int flagEditCmdBase = 2;
					int scaleEditCmdBase = 4;
					int widthEditCmdBase = 6;
					for (int j = 0; j < 2; ++j) {
						// arrowCombo stays null when no line-ends section was built, for example
						// when only brackets are selected.
						if (arrowCombo[j] != null) {
							double arrowLength = 0;
							double arrowWidth = 0;
							int aIx = arrowCombo[j].getSelectedIndex();
							int arrowFlags = ARROW_FLAGS[aIx];
							// "Not set" keeps a length and width of 0 and flags 0, plus the back
							// bit if the direction combo says backward.
							if (aIx != 0) {
								arrowLength = arrowLengthVals[j].doubleValue();
								arrowWidth = arrowWidthVals[j].doubleValue();
							}
							if (arrowDirCombo[j].getSelectedIndex() == 1) {
								arrowFlags |= MPolyline.ARROW_BACK_FLAG;
							}
							if (arrowSet[j]) {
								molEditor.edit(flagEditCmdBase + j, obj, arrowFlags);
								molEditor.edit(scaleEditCmdBase + j, obj, arrowLength);
								molEditor.edit(widthEditCmdBase + j, obj, arrowWidth);
							}
						}
					}
					// The current arrow sizes are saved as the user's defaults whenever a polyline
					// is selected, whether or not they were edited. The null checks skip this when
					// the line-ends panel was never built.
					if (arrowLengthVals[MPolyline.HEAD] != null) {
						us.setSketchArrowHeadLength(
								arrowLengthVals[MPolyline.HEAD]);
					}
					if (arrowWidthVals[MPolyline.HEAD] != null) {
						us.setSketchArrowHeadWidth(
								arrowWidthVals[MPolyline.HEAD]);
					}
					if (arrowLengthVals[MPolyline.TAIL] != null) {
						us.setSketchArrowTailLength(
								arrowLengthVals[MPolyline.TAIL]);
					}
					if (arrowWidthVals[MPolyline.TAIL] != null) {
						us.setSketchArrowTailWidth(
								arrowWidthVals[MPolyline.TAIL]);
					}
				}
				if (obj instanceof MRectangle) {
					if (rectTOptionSet) {
						molEditor.edit(6,
								obj, rectTOptionCombo.getSelectedIndex());
					}
					if (rectTCenterSet) {
						molEditor.edit(7,
								obj, rectTCenterCombo.getSelectedIndex());
					}
				}
				if (obj instanceof MTextBox) {
					// Auto height is set directly on the object, not through an editor command.
					if (obj instanceof MNameTextBox) {
						((MNameTextBox) obj).setAutoHeight(true);
					}
					if (textFontPanel.isFontFamilyChanged()) {
						molEditor.edit(0,
								obj, textFontPanel.getSelectedFontFamily());
					}
					if (textFontPanel.isFontStyleChanged()) {
						molEditor.edit(5,
								obj, textFontPanel.getSelectedStyle());
					}
					if (textFontPanel.isFontSizeChanged()) {
						molEditor.edit(8,
								obj, textFontPanel.getSelectedSize());
					}
					if (textFontPanel.isHalignChanged()) {
						molEditor.edit(8,
								obj, textFontPanel.getSelectedHalign());
					}
					if (textFontPanel.isValignChanged()) {
						molEditor.edit(9,
								obj, textFontPanel.getSelectedValign());
					}
				}
				// textFontPanel is null when no text box was selected. Its color goes to any
				// object that has a color, not only to text boxes.
				if (textFontPanel != null && textFontPanel.isColorChanged()) {
					if (obj.hasColor()) {
						molEditor.edit(0, obj, textFontPanel.getSelectedColor());
					}
				}
			}
		}
		finally {
			molEditor.setHistorizeEnabled(true);
		}
	}

	public void focusGained(FocusEvent e) {
	}

	/**
	 * Leaving a field commits it the same way Enter does. The flag is cleared first so it reflects
	 * only this commit.
	 */
	public void focusLost(FocusEvent e) {
		Object source = e.getSource();
		badvalue = false ;
		for (int i = 0; i < lineDoublePropTFs.length; ++i) {
			if (lineDoublePropTFs[i] == source) {
				setDoubleProp(i);
			}
		}

		if (source instanceof JTextField) {
			for (int i = 0; i < 2; ++i) {
				if (source == arrowLengthTF[i]) {
					setArrow(i, arrowSet, arrowLabels, arrowLengthVals, arrowLengthTF);
				}
				if (source == arrowWidthTF[i]) {
					setArrow(i, arrowSet, arrowLabels, arrowWidthVals, arrowWidthTF);
				}
			}
		}
	}

	/**
	 * The button is null when no background section exists, and then nothing is recorded. A null
	 * color is a reset, which still raises bgColorSet.
	 */
	private void setBgColorProp(Color color) {
		if (bgColorButton != null) {
			bgColorVal = color;
			bgColorButton.setBackground(color);
			if (!bgColorSet) {
				bgColorSet = true;
				setProp(bgColorLabel);
			}
		}
	}

	private void setLineColorProp(Color color) {
		if (lineColorButton != null) {
			lineColorVal = color;
			lineColorButton.setBackground(color);
			if (!lineColorSet) {
				lineColorSet = true;
				setProp(lineColorLabel);
			}
		}
	}

	/**
	 * The parameters take the same arrays as the fields. The label is starred only on the first
	 * change to that end.
	 */
	private void setArrowProp(int i, boolean[] arrowSet, JLabel[] arrowLabels) {
		if (!arrowSet[i]) {
			arrowSet[i] = true;
			setProp(arrowLabels[i]);
		}
	}

	/**
	 * Prefixes a small asterisk inside HTML, so each call wraps the text again. The dialog is
	 * packed because the wider label can change the layout.
	 */
	private void setProp(JLabel label) {
		if (label != null) {
			String labelText = label.getText();
			label.setText("<html><small>*</small>" + labelText + "</html>");
			parentDialog.pack();
		}
	}

	private static boolean hasText(MObject[] objects) {
		for (int i = 0; i < objects.length; ++i) {
			if (objects[i] instanceof MTextBox) {
				return true;
			}
		}
		return false;
	}

	private static boolean hasLine(MObject[] objects) {
		for (int i = 0; i < objects.length; ++i) {
			if (objects[i] instanceof MPolyline) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Brackets are polylines without editable line ends, so they are left out here.
	 */
	private static boolean hasLineEnds(MObject[] objects) {
		for (int i = 0; i < objects.length; ++i) {
			MObject obj = objects[i];
			if (obj instanceof MPolyline && !(obj instanceof MBracket)) {
				return true;
			}
		}
		return false;
	}

	private static boolean hasRectangle(MObject[] objects) {
		for (int i = 0; i < objects.length; ++i) {
			if (objects[i] instanceof MRectangle) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A two-point polyline is what enables the arc-angle row.
	 */
	private static boolean hasArc(MObject[] objects) {
		for (int i = 0; i < objects.length; ++i) {
			if (objects[i] instanceof MPolyline &&
					((MPolyline) objects[i]).getPointCount() == 2) {
				return true;
			}
		}
		return false;
	}

	private static boolean hasBackground(MObject[] objects) {
		for (int i = 0; i < objects.length; ++i) {
			if (objects[i].hasBackground()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the value shared by all objects that have a background, where null counts as a
	 * value. For example, [red, red] gives red, [red, blue] gives null, and no object with a
	 * background gives null. The same first-value-then-compare pattern is used by the getters
	 * below.
	 */
	private static Color getBackground(MObject[] objects) {
		Color val = null;
		boolean initFlag = false;
		for (int i = 0; i < objects.length; ++i) {
			if (objects[i].hasBackground()) {
				Color val1 = objects[i].getBackground();
				if (initFlag) {
					if (!areEqualObjects(val1, val)) {
						return null;
					}
				}
				else {
					initFlag = true;
				}
				val = val1;
			}
		}
		return val;
	}

	private static String getBaseFontFamily(MObject[] objects) {
		String family = null;
		boolean initFlag = false;
		for (int i = 0; i < objects.length; ++i) {
			if (objects[i] instanceof MTextBox) {
				String family2 = ((MTextBox) objects[i]).getBaseFontFamily();
				if (initFlag) {
					if (!areEqualObjects(family2, family)) {
						return null;
					}
				}
				else {
					initFlag = true;
				}
				family = family2;
			}
		}
		return family;
	}

	/**
	 * Returns -1 when there are no text boxes or their styles differ.
	 */
	private static int getBaseFontStyle(MObject[] objects) {
		int style = -1;
		boolean initFlag = false;
		for (int i = 0; i < objects.length; ++i) {
			if (objects[i] instanceof MTextBox) {
				int style2 = ((MTextBox) objects[i]).getBaseFontStyle();
				if (initFlag) {
					if (style != -1 && style != style2) {
						return -1;
					}
				}
				else {
					initFlag = true;
				}
				style = style2;
			}
		}
		return style;
	}

	/**
	 * A scale of 0 stands for mixed or no text boxes.
	 */
	private static double getFontScale(MObject[] objects) {
		double size = 0;
		boolean initFlag = false;
		for (int i = 0; i < objects.length; ++i) {
			if (objects[i] instanceof MTextBox) {
				double size2 = ((MTextBox) objects[i]).getFontScale();
				if (initFlag) {
					if (size != 0 && size != size2) {
						return 0;
					}
				}
				else {
					initFlag = true;
				}
				size = size2;
			}
		}
		return size;
	}

	private static int getVerticalAlignment(MObject[] objects) {
		int val = -1;
		boolean initFlag = false;
		for (int i = 0; i < objects.length; ++i) {
			if (objects[i] instanceof MTextBox) {
				int val2 = ((MTextBox) objects[i]).getVerticalAlignment();
				if (initFlag) {
					if (val != val2) {
						return -1;
					}
				}
				else {
					initFlag = true;
				}
				val = val2;
			}
		}
		return val;
	}

	private static int getHorizontalAlignment(MObject[] objects) {
		int val = -1;
		boolean initFlag = false;
		for (int i = 0; i < objects.length; ++i) {
			if (objects[i] instanceof MTextBox) {
				int val2 = ((MTextBox) objects[i]).getHorizontalAlignment();
				if (initFlag) {
					if (val != val2) {
						return -1;
					}
				}
				else {
					initFlag = true;
				}
				val = val2;
			}
		}
		return val;
	}

	/**
	 * The count chooses which rich-text warning createTextPanel shows, and 0 means no warning.
	 */
	private static int countRichTextBoxes(MObject[] objects) {
		int count = 0;
		for (int i = 0; i < objects.length; ++i) {
			if (objects[i] instanceof MTextBox) {
				if (((MTextBox) objects[i]).hasRichText()) {
					++count;
				}
			}
		}
		return count;
	}

	private static Color getColor(MObject[] objects) {
		Color val = null;
		boolean initFlag = false;
		for (int i = 0; i < objects.length; ++i) {
			if (objects[i].hasColor()) {
				Color val2 = objects[i].getColor();
				if (initFlag) {
					if (!areEqualObjects(val2, val)) {
						return null;
					}
				}
				else {
					initFlag = true;
				}
				val = val2;
			}
		}
		return val;
	}

	private static Color getLineColor(MObject[] objects) {
		Color val = null;
		boolean initFlag = false;
		for (int i = 0; i < objects.length; ++i) {
			if (objects[i].hasLineColor()) {
				Color val2 = objects[i].getLineColor();
				if (initFlag) {
					if (!areEqualObjects(val2, val)) {
						return null;
					}
				}
				else {
					initFlag = true;
				}
				val = val2;
			}
		}
		return val;
	}

	/**
	 * Compares the named attribute across polylines. An absent attribute counts as null, and the
	 * attribute string is parsed with Double.valueOf.
	 */
	private static Double getLineDoubleProp(MObject[] objects, String attName) {
		Double val = null;
		boolean initFlag = false;
		for (int i = 0; i < objects.length; ++i) {
			if (objects[i] instanceof MPolyline) {
				String value = objects[i].getAttribute(attName);
				Double val2 = value != null ? Double.valueOf(value) : null;
				if (initFlag) {
					if (!areEqualObjects(val2, val)) {
						return null;
					}
				}
				else {
					initFlag = true;
				}
				val = val2;
			}
		}
		return val;
	}

	/**
	 * Returns -1 when there are no rectangles or their options differ.
	 */
	private static int getTOption(MObject[] objects) {
		int val = -1;
		boolean initFlag = false;
		for (int i = 0; i < objects.length; ++i) {
			if (objects[i] instanceof MRectangle) {
				int val2 = ((MRectangle) objects[i]).getTOption();
				if (initFlag) {
					if (val != val2) {
						return -1;
					}
				}
				else {
					initFlag = true;
				}
				val = val2;
			}
		}
		return val;
	}

	private static int getRectangleTCenter(MObject[] objects) {
		int val = -1;
		boolean initFlag = false;
		for (int i = 0; i < objects.length; ++i) {
			if (objects[i] instanceof MRectangle) {
				int val2 = ((MRectangle) objects[i]).getTCenter();
				if (initFlag) {
					if (val != val2) {
						return -1;
					}
				}
				else {
					initFlag = true;
				}
				val = val2;
			}
		}
		return val;
	}

	/**
	 * Only polylines with a nonzero arrow width at end num count, and each is compared with the
	 * first such value. For example, widths [0.5, 0, 0.5] give 0.5, [0.5, 0.6] give null, and no
	 * arrows give null.
	 */
	private static Double getArrowProp(MObject[] objects, int num, int prop) {
		Double val = null;
		boolean initFlag = false;
		for (int i = 0; i < objects.length; ++i) {
			if (objects[i] instanceof MPolyline) {
				MPolyline m = (MPolyline) objects[i];
				double arrowWidth = m.getArrowWidth(num);
				if (arrowWidth != 0) {
					double arrowLength = m.getArrowLength(num);
					Double val2 = null;
					if (prop == ARROW_LENGTH) {
						val2 = new Double(arrowLength);
					} else if (prop == ARROW_WIDTH) {
						val2 = new Double(arrowWidth);
					}
					if (initFlag) {
						if (!areEqualObjects(val2, val)) {
							return null;
						}
					} else {
						initFlag = true;
						val = val2;
					}
				}
			}
		}
		return val;
	}

	/**
	 * Returns 0 when there are no arrows or their flags differ. 0 is also the flag value of a
	 * plain forward full arrow.
	 */
	private static int getArrowFlags(MObject[] objects, int n) {
		int val = 0;
		boolean initFlag = false;
		for (int i = 0; i < objects.length; ++i) {
			if (objects[i] instanceof MPolyline) {
				MPolyline m = (MPolyline) objects[i];
				if (m.getArrowWidth(n) != 0) {
					int val2 = m.getArrowFlags(n);
					if (initFlag) {
						if (val != val2) {
							return 0;
						}
					} else {
						initFlag = true;
						val = val2;
					}
				}
			}
		}
		return val;
	}

	/**
	 * Null-safe equality: two nulls are equal, and one null never equals a non-null value.
	 */
	private static boolean areEqualObjects(Object obj1, Object obj2) {
		return (obj1 == null && obj2 == null) ||
				(obj1 != null && obj2 != null &&
				obj1.equals(obj2));
	}

	/**
	 * Text that does not parse keeps val at -1, so only positive numbers are accepted. For
	 * example, "1.5" with a stored 0.8 stores 1.5, marks the end as set and rewrites the field as
	 * "1.5", while "2" is rewritten as "2.0". Entering the stored value again changes nothing.
	 * Text such as "abc" or "-2" restores the stored value, raises badvalue and shows an error
	 * dialog.
	 */
	private void setArrow(int i, boolean arrowSet[], JLabel arrowLabels[],
			Double[] arrowValues, JTextField tf[]) {
		double val = -1;
		try {
			val = Double.valueOf(tf[i].getText());
		}
		catch (NumberFormatException ex) {}
		if (val > 0) {
			Double oldVal = arrowValues[i];
			if (oldVal == null && val != 0 ||
					oldVal != null && oldVal.doubleValue() != val) {
				setArrowProp(i, arrowSet, arrowLabels);
				arrowValues[i] = new Double(val);
			}
			tf[i].setText(String.valueOf(val));
		}
		else {
			double val2 = (arrowValues[i] != null) ? arrowValues[i].doubleValue() : 0;
			tf[i].setText(String.valueOf(val2));
            badvalue = true;
			JOptionPane.showMessageDialog(parentDialog,
					"Positive number expected.", "Invalid value",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Registers one line property at the next index of the three parallel arrays by copying each
	 * into an array one longer. The field starts with the common attribute value, or the
	 * property's default when the objects differ or lack it. The label and field take consecutive
	 * columns and gridx ends two columns on, so the caller can add trailing cells. Fill and
	 * weightx stay changed on the shared constraints, so callers reset fill afterwards.
	 */
	private void addLineDoubleProp(
		GridBagLayout panelLayout, GridBagConstraints gbc, Container container,
		int justification, String actionCommand, String labelID, int molEditorCommand,
		String propertyID, MObject[] mObjects, double defaultVal,
		double defaultValToSet, int precisionOption) {
		Double val = getLineDoubleProp(mObjects, propertyID);
		ResourceBundle resources = RESOURCES;
		MObjectDoubleProp prop = new MObjectDoubleProp(
				actionCommand, molEditorCommand, val, defaultVal, defaultValToSet, precisionOption);
		int n = lineDoubleProps.length;
		MObjectDoubleProp[] a0 = new MObjectDoubleProp[n + 1];
		System.arraycopy(lineDoubleProps, 0, a0, 0, n);
		a0[n] = prop;
		lineDoubleProps = a0;

		JLabel label = new JLabel(resources.getString(labelID), justification);
		JLabel[] a1 = new JLabel[n + 1];
		System.arraycopy(lineDoublePropLabels, 0, a1, 0, n);
		a1[n] = label;
		lineDoublePropLabels = a1;

		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		panelLayout.setConstraints(container.add(label), gbc);
		++gbc.gridx;

		JTextField field = new JTextField(5);
		field.setActionCommand(actionCommand);
		field.setText(val != null ? val.toString() :
				String.valueOf(prop.getDefaultValue()));
		field.addFocusListener(this);
		field.addActionListener(this);
		JTextField[] a2 = new JTextField[n + 1];
		System.arraycopy(lineDoublePropTFs, 0, a2, 0, n);
		a2[n] = field;
		lineDoublePropTFs = a2;
		panelLayout.setConstraints(container.add(field), gbc);
		++gbc.gridx;
	}
}
