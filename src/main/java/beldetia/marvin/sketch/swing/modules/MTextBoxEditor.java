/*
 * Edits the text of an MTextBox through a toolbar that appears in the SketchPanel while editing is
 * under way. init builds the toolbar once; beginEditing places it in the panel's BorderLayout and
 * endEditing removes it and remembers where it was. setMObject chooses the text box and update
 * copies the font, style and script level at the caret into the toolbar controls. Each toolbar
 * action changes the current text attributes of the box, then repaints the canvas and calls update
 * again so the controls show what actually took effect. Keyboard focus is handed back to the
 * SketchPanel after actions.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.modules.FontFamilySizeComponents;
import beldetia.marvin.sketch.swing.MObjectEditor;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.TextEditor;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MTextAttributes;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.graphics.MTextDocument;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLayeredPane;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * <p>{@link MTextBox} editor.</p>
 *
 */
public class MTextBoxEditor extends MObjectEditor
		implements ActionListener, TextEditor {

	private static final long serialVersionUID = 6171276549093071089L;
	// the icon base
	private static final String ICON_BASE = "/beldetia/icons/marvin/";

    /**
     * Null when the resource bundle cannot be loaded; the static block then only prints a message
     * to standard error.
     */
    private static final ResourceBundle RESOURCES;


	/**
	 * Set by init and needed by nearly every method, so init must run before any other call.
	 */
	private SketchPanel sketchPanel;


	private MTextBox textBox;

	private FontFamilySizeComponents fontFamilySizeComps;
	private ButtonModel italicFontModel;
	private ButtonModel boldFontModel;
	private ButtonModel subscriptModel;
	private ButtonModel superscriptModel;


	/**
	 * The toolbar of this editor
	 */
	private JToolBar toolBar;
	/**
	 * The previous location of this editor's toolbar in
	 * {@link SketchPanel#mainPanel}'s layout. Used for restoring the last
	 * location of the toolbar.
	 */
	private Object toolBarPosition = BorderLayout.SOUTH;


    static {
		ResourceBundle rb = null;
		try {
			rb = MolPanel.getResourceBundle(MTextBoxEditor.class.getName());
		} catch (MissingResourceException e) {
			System.err.println("MTextBoxEditor.properties not found");
		}
		RESOURCES = rb;
	}


	/**
	 * initialize
	 * @see beldetia.marvin.sketch.swing.MObjectEditor
	 */
	public void init(final SketchPanel smp) {
		sketchPanel = smp;

		GridBagLayout gbl = new GridBagLayout();

		// create toolbar
		this.toolBar = new JToolBar();
		toolBar.setOrientation(JToolBar.HORIZONTAL);
		toolBar.setLayout(gbl);

		// create and add components for font family and font size editing
		GridBagConstraints gbc = new GridBagConstraints();
		// Each control gets the next gridx in one row, so order of adding is left-to-right order
		// on screen.
		gbc.gridx = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets.right = 5;

		// Built with no initial family or size; update fills them in from the text box.
		this.fontFamilySizeComps = new FontFamilySizeComponents(null,
								null, null, (double)0);
		this.fontFamilySizeComps.addActionListener(this);
		// Every font family and size component gets its own column, starting at 0 and moving one
		// step right each time.
		JComponent[] comps = this.fontFamilySizeComps.getJComponents();
		for (int i = 0; i < comps.length; i++) {
			this.toolBar.add(comps[i]);
			gbl.setConstraints(comps[i], gbc);
			gbc.gridx++;
		}


        //FONT STYLE BUTTONS (BOLD, ITALIC)
		AbstractButton button;

		button = createToggleButton("boldFont", "fontBoldMenuLabel", "font/bold16.png");
        toolBar.add(button);
        // Only the button models are kept; update and actionPerformed read and set selection
        // through them, not through the buttons.
        boldFontModel = button.getModel();
        gbl.setConstraints(button, gbc);
        gbc.gridx++;

      	button = createToggleButton("italicFont", "fontItalicMenuLabel", "font/italic16.png");
       	toolBar.add(button);
        italicFontModel = button.getModel();
        gbl.setConstraints(button, gbc);
        gbc.gridx++;

		//COLOR BUTTON
		button = createButton("chooseColor", "colorChooseMenuLabel", "color16.png");
		toolBar.add(button);
        gbl.setConstraints(button, gbc);
        gbc.gridx++;

        //SUPER/SUBSCRIPTS
		button = createToggleButton("subscript", "subscriptMenuLabel", "font/subscript16.png");
		toolBar.add(button);
		subscriptModel = button.getModel();
		gbl.setConstraints(button, gbc);
		gbc.gridx++;

		// Only the last cell gets horizontal weight, so extra toolbar width goes to it and the
		// WEST anchor keeps all buttons packed to the left.
		gbc.weightx = 1;
		button = createToggleButton("superscript", "superscriptMenuLabel", "font/superscript16.png");
		toolBar.add(button);
		superscriptModel = button.getModel();
		gbl.setConstraints(button, gbc);
		gbc.gridx++;
	}


	private AbstractButton createButton(String actionCommand,
			String resourceName, String iconFile) {

		final JButton button = new JButton();
		// The resource text becomes the tooltip after getText; the button itself shows only its
		// icon.
		configure(button, actionCommand, RESOURCES.getString(resourceName), iconFile);
		return button;
	}

    private AbstractButton createToggleButton(String actionCommand,
			String resourceName, String iconFile) {

		final JToggleButton tbutton = new JToggleButton();
		configure(tbutton, actionCommand, RESOURCES.getString(resourceName), iconFile);
		return tbutton;
	}

    /**
	 * Configures a button
	 *
	 * @param button
	 * @param actionCommand
	 * @param text
	 * @param iconFile
	 */
	private void configure(final AbstractButton button, String actionCommand,
			final String text, String iconFile) {

		button.setActionCommand(actionCommand);
		button.addActionListener(this);
		button.setText("");
		button.setToolTipText(getText(text));
		button.setIcon(createImageIcon(iconFile));

		// if SketchPanel held keyboard focus previously and the focused MObject
		// has been acted upon using a tool button, then bring back the focus
		// to SketchPanel
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				sketchPanel.requestFocus();
			}
		});
	}


	private String getText(String key) {
		// Drops the first three characters when a key longer than three characters has a quote at
		// positions 0 and 2; any other key is returned unchanged.
		if(key.length() > 3 && key.charAt(2) == '\'' && key.charAt(0) == '\'') {
			key = key.substring(3);
		}
		return key;
	}


	public void beginEditing() {
		// restoreKeyboardFocus is deferred with invokeLater so the focus request runs after the
		// current event has been handled.
		sketchPanel.mainPanel.add(toolBar, toolBarPosition);
        restoreKeyboardFocus();
	}


	public void endEditing() {
		// remember the location of the toolbar in the layout
		Object laycon = ((BorderLayout)sketchPanel.mainPanel.getLayout())
							.getConstraints(toolBar);
		if (laycon != null) {
			toolBarPosition = laycon;
		}

		sketchPanel.mainPanel.remove(toolBar);

		// After removal the toolbar can still have a parent if it sits in another window; the
		// chain JPanel, JLayeredPane and two more parents is walked, and that ancestor is hidden
		// if it is a JDialog.
		Component c = toolBar.getParent();
		if (c != null && c instanceof JPanel) {
			c = c.getParent();
			if (c != null && c instanceof JLayeredPane) {
				c = c.getParent();
			} else {
				return;
			}
			if (c != null) {
				c = c.getParent();
			} else {
				return;
			}
			if (c != null && c instanceof JDialog) {
				c.setVisible(false);
			}
		}
	}


	public JMenuBar createMenuBar () {
		return new JMenuBar();
	}


	public void setMObject(MObject obj) {
		// The cast fails for anything other than an MTextBox.
		textBox = (MTextBox)obj;
		update();
	}


	public void update() {
		MTextBox obj = this.textBox;
		if (obj != null) {
			// curattrs is null when the current section has no attributes of its own; getAttrFont
			// still yields a font to read bold and italic from.
			MTextAttributes curattrs = obj.getCurrentTextAttributes(24);
			int attrmask;
			if (curattrs == null) {
				attrmask = 0;
			} else {
				attrmask = curattrs.getSet();
			}

			MFont font = obj.getTextDocument().getAttrFont(curattrs);
			this.boldFontModel.setSelected(font.isBold());
			this.italicFontModel.setSelected(font.isItalic());

			// font family and font size might not be set in the current text section
			boolean fonttype = (curattrs != null) &&
								(attrmask & 8) == 0 ?
								false : true;
			boolean size = (curattrs != null) &&
								(attrmask & 0x10) == 0 ?
								false : true;
			fontFamilySizeComps.setSelectedFontFamily(fonttype ? font.getFamily() : null);
			// A size of 0 is passed when the size is not set in the current section.
			this.fontFamilySizeComps.setSelectedSize(size ? font.getSizeDouble() : 0);

		    updateSubScript();
		}
	}

	private void updateSubScript() {
		superscriptModel.setSelected(isSuperscript());
		subscriptModel.setSelected(isSubscript());
		// A negative level means subscript and a positive one superscript; at level 0 both buttons
		// stay enabled.
		int sublevel = textBox.getCurrentSubLevel();
		if (sublevel == 0) {
			superscriptModel.setEnabled(true);
			subscriptModel.setEnabled(true);
		} else if (sublevel > 0) {
			superscriptModel.setEnabled(true);
			// While in superscript, subscript is enabled only when getCurrentScriptCount of the
			// negated level returns 0; the subscript branch below mirrors this for superscript.
			subscriptModel.setEnabled(
				textBox.getCurrentScriptCount(-sublevel) == 0);
		} else if (sublevel < 0) {
			subscriptModel.setEnabled(true);
			superscriptModel.setEnabled(
				textBox.getCurrentScriptCount(-sublevel) == 0);
		}
	}

	public boolean isBoldFont() {
		if (this.textBox == null) {
			return false;
		}
		final MTextAttributes attrs =
			this.textBox.getCurrentTextAttributes(24);
		return this.textBox.getTextDocument().getAttrFont(attrs).isBold();
	}

	public boolean isItalicFont() {
		if (this.textBox == null) {
			return false;
		}
		final MTextAttributes attrs =
			this.textBox.getCurrentTextAttributes(24);
		return this.textBox.getTextDocument().getAttrFont(attrs).isItalic();
	}

	public void setBoldFont(boolean bold) {
		// Bold adds Font.BOLD and clears nothing; not bold clears Font.BOLD. The mask 32 marks the
		// bold change, as 64 does italic below.
		setFontStyle(bold ? Font.BOLD : Font.PLAIN,
						bold ? 0 : Font.BOLD,
						32);
	}

	public void setItalicFont(boolean italic) {
		setFontStyle(italic ? Font.ITALIC : Font.PLAIN,
						italic ? 0 : Font.ITALIC,
						64);
	}

	public boolean isSubscript() {
		return (this.textBox.getCurrentSubLevel() < 0);
	}

	public void setSubscript(boolean sub) {
		// Turning subscript off goes through endSubscript, the same path used for superscript, so
		// either toggle drops one level or returns to the previous normal section.
		if (sub) {
			beginSubscript(true);
		} else {
			endSubscript();
		}
        restoreKeyboardFocus();
	}

	public boolean isSuperscript() {
		return  (this.textBox.getCurrentSubLevel() > 0);
	}

	public void setSuperscript(boolean sup) {
		if (sup) {
			beginSubscript(false);
		} else {
			endSubscript();
		}
        restoreKeyboardFocus();
	}

	public String getFontFamily() {
		MTextDocument doc = this.textBox.getTextDocument();
		MTextAttributes attrs =
			this.textBox.getCurrentTextAttributes(0);
		// Base font of the current attributes, falling back to the document default when there are
		// no attributes or no base font; getFontSize resolves the font the same way.
		MFont font = attrs != null ? attrs.getBaseFont() : null;
		if (font == null) {
			font = doc.getDefaultFont();
		}
		return font.getFamily();
	}

	public void setFontFamily(String family) {
		MTextDocument doc = this.textBox.getTextDocument();
		MTextAttributes attrs =
			this.textBox.getCurrentTextAttributes(0);
		MFont font = attrs != null ? attrs.getBaseFont() : null;
		if (font == null) {
			font = doc.getDefaultFont();
		}
		// Keeps the style and size of the resolved font and changes only the family, then stores
		// it under mask 8; setFontSize does the same for size with mask 16.
		font = doc.reuseFont(family, font.getStyle(),
							font.getSizeDouble());
		this.textBox.setCurrentFont(font, 8);
	}

	public double getFontSize() {
		MTextDocument doc = this.textBox.getTextDocument();
		MTextAttributes attrs =
			this.textBox.getCurrentTextAttributes(0);
		MFont font = attrs != null ? attrs.getBaseFont() : null;
		if (font == null) {
			font = doc.getDefaultFont();
		}
		return font.getSizeDouble();
	}

	public void setFontSize(double size) {
		MTextDocument doc = this.textBox.getTextDocument();
		MTextAttributes attrs =
			this.textBox.getCurrentTextAttributes(0);
		MFont font = attrs != null ? attrs.getBaseFont() : null;
		if (font == null) {
			font = doc.getDefaultFont();
		}
		font = doc.reuseFont(font.getFamily(), font.getStyle(), size);
		this.textBox.setCurrentFont(font, 16);
	}

	public Color getForegroundColor() {
		// Without a text box, falls back to the foreground color of the canvas painter.
		return this.textBox != null ? this.textBox.getCurrentForeground() :
						this.sketchPanel.getCanvas().getPainter().getColors().getForeground();
	}

	public void setForegroundColor(Color fg) {
		if (this.textBox == null) return;
		// A null color leaves the text unchanged.
		if (fg != null) {
			this.textBox.setCurrentForeground(fg);
		}
	}

    public void actionPerformed(ActionEvent ev) {
		// Read before the dispatch but only used by the subsubscript and subsuperscript branches.
		MTextAttributes attrs =
			this.textBox.getCurrentTextAttributes(0);
		String command = ev.getActionCommand();
		if (command.equals("subscript")) {
			setSubscript(this.subscriptModel.isSelected());
		} else if (command.equals("superscript")) {
			setSuperscript(this.superscriptModel.isSelected());
		} else if (command.equals("endsubscript")) {
			this.subscriptModel.setSelected(false);
			this.superscriptModel.setSelected(false);
			endSubscript();
		} else if (command.equals("subsubscript") ||
					command.equals("subsuperscript")) {
			// Example: at level -1 with scale 0.7, subsubscript gives level -2, scale 0.49 and dy
			// -0.5; subsuperscript gives level 2, scale 0.49 and dy 1.
			int sublevel = Math.abs(attrs.getSubLevel());
			double oldscale = attrs.getScale();
			double dy;
			if (command.equals("subsubscript")) {
				sublevel = -sublevel - 1;
				dy = -0.5;
			} else {
				sublevel = sublevel + 1;
				dy = 1;
			}
			attrs = new MTextAttributes(
						641,
						sublevel,
						attrs.getForeground(), attrs.getBaseFont(),
						0.7 * oldscale, attrs.getDx(), dy);
			this.textBox.setCurrentTextAttributes(attrs);
		} else if (command.equals("chooseColor")) {
			this.setForegroundColor(this.sketchPanel.showColorChooserDialog(this.getForegroundColor()));
		} else if (command.equals("defaultFont")) {
			// Clears the size shown and sets the current font to null with mask 4.
			this.fontFamilySizeComps.setSelectedSize(0);
			this.textBox.setCurrentFont(null, 4);
		} else if (command.equals("regularFont")) {
			this.boldFontModel.setSelected(false);
			this.italicFontModel.setSelected(false);
			// Mask 96 is 32 plus 64, the bold and italic masks together, and both styles are
			// cleared.
			this.setFontStyle(Font.PLAIN, Font.BOLD | Font.ITALIC, 96);
		} else if (command.equals("boldFont")) {
			this.setBoldFont(this.boldFontModel.isSelected());
		} else if (command.equals("italicFont")) {
			this.setItalicFont(this.italicFontModel.isSelected());
		} else if (command.equals("fontFamily")) {
			// The family and size commands are acted on only when they come from the
			// FontFamilySizeComponents instance; from any other source only the repaint and update
			// below run.
			if (ev.getSource() == this.fontFamilySizeComps) {
				String fontfamily = this.fontFamilySizeComps.getSelectedFontFamily();
				this.setFontFamily(fontfamily);
			}
        } else if (command.equals("fontSize")) {
			if (ev.getSource() == this.fontFamilySizeComps) {
				double fontsize = this.fontFamilySizeComps.getSelectedSize();
				this.setFontSize(fontsize);
			}
        }  else if (command.equals("fontFamilySizePopupClosed")) {
        	restoreKeyboardFocus();
        }


		// Runs for every command, known or not; update then resets the toggles and font fields to
		// what the text box now holds.
		this.sketchPanel.getCanvas().repaint();
		update();
    }

	private void beginSubscript(boolean isSub) {
		MTextDocument doc = this.textBox.getTextDocument();
		MTextAttributes attrs =
			this.textBox.getCurrentTextAttributes(0);
		MFont defaultfont = doc.getDefaultFont();
		MTextAttributes destattrs = null;
		// when the current section is not on the normal level (or has no
		// attributes), start from the attributes of the previous normal section
		if (attrs == null || attrs.getSubLevel() != 0) {
			final int srcSectIdx = this.textBox.getPreviousNormalTextSectionIndex();
			if (srcSectIdx >= 0) {
				destattrs = doc.getSection(srcSectIdx).getAttributes();
			}
		}
		MFont font = null;
		int sublevel = 0;
		double scale = 0.7;
		double dy = 0;
		if (destattrs != null) {
			font = destattrs.getBaseFont();
			sublevel = destattrs.getSubLevel();
			// Starting from a previous normal section, for example level 0 and scale 1, a
			// subscript gets level -1, scale 0.7 and dy -0.4.
			scale = 0.7 * destattrs.getScale();
		} else if (attrs != null) {
			font = attrs.getBaseFont();
			scale = attrs.getScale();
			// Scale shrinks only when leaving level 0; already scripted text keeps its scale, and
			// since sublevel stays 0 here the result is level -1 or 1.
			if (attrs.getSubLevel() == 0) {
				scale *= 0.7;
			}
		}
		if (font == null) {
			font = defaultfont;
		}
		if (isSub) {
			sublevel = -Math.abs(sublevel) - 1;
			dy = -0.4;
		} else {
			sublevel = Math.abs(sublevel) + 1;
			dy = 0.6;
		}
		// Keeps the current foreground and dx when attributes exist; otherwise the color is null
		// and dx 0.
		if (attrs != null) {
			attrs = new MTextAttributes(
						641,
						sublevel,
						attrs.getForeground(), font, scale, attrs.getDx(), dy);
		} else {
			attrs = new MTextAttributes(
						641,
						sublevel,
						null, font, scale, 0, dy);
		}
		this.textBox.setCurrentTextAttributes(attrs);
	}

	private void endSubscript() {
		MTextDocument doc = this.textBox.getTextDocument();
		MTextAttributes attrs =
			this.textBox.getCurrentTextAttributes(0);
		// When a previous normal section exists, its attributes are copied as they are, returning
		// to that section's level, scale, font and color.
		final int srcSectIdx = this.textBox.getPreviousNormalTextSectionIndex();
		MTextAttributes destattrs =
			srcSectIdx >= 0 ? doc.getSection(srcSectIdx).getAttributes() : null;
		MFont font = null;
		Color color = null;
		int sublevel = 0;
		double scale = 1;
		if (destattrs != null) {
			font = destattrs.getBaseFont();
			color = destattrs.getForeground();
			sublevel = destattrs.getSubLevel();
			scale = destattrs.getScale();
		} else if (attrs != null) {
			font = attrs.getBaseFont();
			sublevel = attrs.getSubLevel();
			// Without such a section the level moves one step toward 0, for example 2 becomes 1
			// and -1 becomes 0, and scale resets to 1.
			if (sublevel > 0) {
				sublevel -= 1;
			} else if (sublevel < 0) {
				sublevel += 1;
			} else {
				sublevel = 0;
			}
			scale = 1;
			color = attrs.getForeground();
		}
		if (attrs != null) {
			attrs = new MTextAttributes(
						641,
						sublevel,
						color, font, scale, attrs.getDx(), 0.0);
		} else {
			attrs = new MTextAttributes(
						641,
						sublevel,
						null, font, scale, 0, 0);
		}
		this.textBox.setCurrentTextAttributes(attrs);
	}


	private void setFontStyle(int setstyle, int unsetstyle, int attrmask) {
		MTextDocument doc = this.textBox.getTextDocument();
		MTextAttributes attrs =
			this.textBox.getCurrentTextAttributes(0);
		MFont defaultfont = doc.getDefaultFont();
		MFont font = attrs != null ? attrs.getBaseFont() : null;
		if (font == null) {
			font = defaultfont;
		}
		// Example: a BOLD|ITALIC font (3) with unsetstyle BOLD (1) and setstyle PLAIN (0) gives (3
		// & ~1) | 0 = 2, which is ITALIC.
		int style = (font.getStyle() & ~unsetstyle) | setstyle;
		font = doc.reuseFont(font.getFamily(), style, font.getSizeDouble());
		// A result equal to the document default is passed as null instead of as that font.
		if (font.equals(defaultfont)) {
			font = null;
		}
		this.textBox.setCurrentFont(font, attrmask);
	}

	private Icon createImageIcon(String file) {
		// Loads the icon from the classpath under ICON_BASE; a missing file makes getResource
		// return null.
		Icon I = new ImageIcon(getClass().getResource(ICON_BASE + file));
		return I;
	}

	private void restoreKeyboardFocus() {
		// Posted to the event queue so the focus request comes after the current event, such as a
		// popup closing or a button press, has finished.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				sketchPanel.requestFocus();
			}
		});
	}
}
