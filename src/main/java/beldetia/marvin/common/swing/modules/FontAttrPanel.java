/*
 * Builds a Swing form for editing text attributes: font family and size, style, color and
 * alignment, plus an optional preview component, all laid out with GridBagLayout. Family and size
 * are delegated to FontFamilySizeComponents; a bit mask passed to the constructor picks which of
 * the other parts appear. One listener, the panel itself, handles every combo box and button,
 * telling them apart by action command strings. For style, color and alignment the panel records
 * whether the user changed the value and marks the matching label through
 * FontFamilySizeComponents.setProp the first time. Callers read the selections and the *Changed
 * flags after the user is done.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.SwingUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

/**
 * Combo indices are the values passed in and returned. The style order plain, bold, italic,
 * bold-italic matches the java.awt.Font constants PLAIN, BOLD, ITALIC and BOLD|ITALIC.
 */
public class FontAttrPanel extends JPanel implements ActionListener {

  /**
   * Bit flags for includeItemsMask, combined with OR; for example F_COLOR | F_ALIGNMENT is 10.
   * F_NO_STYLE leaves out the style row, F_COLOR adds the color controls, F_FONT_LINE keeps style
   * on the family/size row, and F_ALIGNMENT adds the alignment combos.
   */
  public static final int F_NO_STYLE = 1;
  public static final int F_COLOR = 1 << 1;
  public static final int F_FONT_LINE = 1 << 2;
  public static final int F_ALIGNMENT = 1 << 3;

  /**
   * Loaded once in the static initializer and shared by the static button factories below.
   */
  private static final ResourceBundle RESOURCES;

  /**
   * Display strings whose array index is the combo value: alignment 0 is left/top, 1 is center and
   * 2 is right/bottom.
   */
  private static final String[] FONT_STYLES;
  private static final String[] HALIGNMENTS;
  private static final String[] VALIGNMENTS;

  private String panelTitle;

  private FontFamilySizeComponents fontFamilySizeComps;

  private JLabel fontStyleLabel;
  private JComboBox fontStyleCombo;
  /**
   * Each *Set flag turns true on the first real user change and stays true. Only the panel
   * builders reset the flags, during construction.
   */
  private boolean fontStyleSet = false;
  /**
   * Each last* field holds the index a combo change is compared against, so choosing the
   * already-selected item does not count as a change.
   */
  private int lastStyleVal;

  private JLabel textColorLabel;
  private JButton textColorButton;
  /**
   * May be null, meaning no color; the chooser dialog then opens on white.
   */
  private Color textColorVal;
  private boolean textColorSet = false;
  private JButton resetColorButton;

  private JLabel alignLabel;
  private JComboBox halignCombo;
  private boolean halignSet = false;
  private int lastHalignVal;
  private JComboBox valignCombo;
  private boolean valignSet = false;
  private int lastValignVal;

  static {
    ResourceBundle rb = null;
    try {
      rb = MolPanel.getResourceBundle(FontAttrPanel.class.getName());
    } catch (MissingResourceException e) {
      System.err.println("FontAttrPanel.properties not found");
    }
    RESOURCES = rb;
    FONT_STYLES = new String[4];
    FONT_STYLES[0] = rb.getString("fontStyle.Plain");
    FONT_STYLES[1] = rb.getString("fontStyle.Bold");
    FONT_STYLES[2] = rb.getString("fontStyle.Italic");
    FONT_STYLES[3] = rb.getString("fontStyle.BoldItalic");
    HALIGNMENTS = new String[3];
    HALIGNMENTS[0] = rb.getString("alignment.left");
    // The array index, not the order of these assignments, fixes each entry's position in the
    // combo.
    HALIGNMENTS[2] = rb.getString("alignment.right");
    HALIGNMENTS[1] = rb.getString("alignment.center");
    VALIGNMENTS = new String[3];
    VALIGNMENTS[0] = rb.getString("alignment.top");
    VALIGNMENTS[2] = rb.getString("alignment.bottom");
    VALIGNMENTS[1] = rb.getString("alignment.center");
  }

  /**
   * The font block spans 2x2 cells. The color panel sits to its right when F_COLOR shifts gbc; the
   * alignment panel and preview stack below it in column 2, stretching to take extra space.
   */
  public FontAttrPanel(String panelTitle, int includeItemsMask, String fontFamily, int style, double size, Color color,
                       int halign, int valign, Component previewComponent) {
    this.panelTitle = panelTitle;

    if (panelTitle != null) {
      SwingUtil.decorateSubPanel(this, panelTitle);
    }
    GridBagLayout gbl = new GridBagLayout();
    setLayout(gbl);
    // Must run first: it creates fontFamilySizeComps and fontStyleCombo, which the getters and
    // setPanelEnabled use unconditionally.
    JPanel fontPanel = createFontPanel(includeItemsMask, fontFamily, size, style);
    GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
    gbc.gridwidth = 2;
    gbc.gridheight = 2;
    gbl.setConstraints(add(fontPanel), gbc);
    // With F_COLOR this call also changes gbc: width and height become 1, the left inset becomes
    // 10 and gridx moves 2 to the right. Without F_COLOR, gbc is left as it was.
    fontPanel = createColorPanel(includeItemsMask, color, gbc);
    gbl.setConstraints(add(fontPanel), gbc);
    gbc.fill = GridBagConstraints.BOTH;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.weightx = 1;
    gbc.weighty = 1;
    gbc.gridy++;
    gbc.gridx = 2;
    // Without F_ALIGNMENT the alignment combos and label stay null, and setPanelEnabled checks for
    // that.
    if ((includeItemsMask & F_ALIGNMENT) != 0) {
      fontPanel = createAlignPanel(halign, valign);
      gbl.setConstraints(add(fontPanel), gbc);
      gbc.gridy++;
    }
    // Always added, and left empty when no preview component is given.
    fontPanel = createMessagePanel(previewComponent);
    gbl.setConstraints(add(fontPanel), gbc);
  }

  /**
   * Family and size components go left to right in one row. With F_FONT_LINE the style label and
   * combo follow on that row after one skipped column. Otherwise they start a new row at column 0,
   * with a right-aligned label that stretches horizontally.
   */
  private JPanel createFontPanel(int includeItemsMask, String fontFamily, double size, int style) {
    ResourceBundle rb = RESOURCES;
    JPanel fontPanel = new JPanel();
    GridBagLayout gbl = new GridBagLayout();
    GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
    fontPanel.setLayout(gbl);
    gbc.insets.right = 10;

    fontFamilySizeComps = new FontFamilySizeComponents(rb.getString("fontLabel"), fontFamily,
                                                       rb.getString("fontSizeLabel"), size);
    JComponent[] components = fontFamilySizeComps.getJComponents();
    for (int i = 0; i < components.length; i++) {
      gbl.setConstraints(fontPanel.add(components[i]), gbc);
      gbc.gridx++;
    }

    fontStyleCombo = new JComboBox(FONT_STYLES);
    // The selection is set before the listener is attached, so the initial style fires no change.
    // An index outside -1..3 makes JComboBox throw IllegalArgumentException.
    fontStyleCombo.setSelectedIndex(lastStyleVal = style);
    fontStyleCombo.setActionCommand("fontStyle");
    fontStyleCombo.addActionListener(this);
    if ((includeItemsMask & F_NO_STYLE) == 0) {
      fontStyleLabel = new JLabel(rb.getString("fontStyleLabel"));

      if ((includeItemsMask & F_FONT_LINE) != 0) {
        gbc.gridx++;
      } else {
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.insets.top = 5;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        fontStyleLabel.setHorizontalAlignment(SwingConstants.RIGHT);
      }
      gbl.setConstraints(fontPanel.add(fontStyleLabel), gbc);
      gbc.gridx++;
      // Resets fill and weight so the combo keeps its natural size while the label absorbs extra
      // width.
      gbc.fill = GridBagConstraints.NONE;
      gbc.weightx = 0;
      gbl.setConstraints(fontPanel.add(fontStyleCombo), gbc);
    }
    return fontPanel;
  }

  private JPanel createColorPanel(int includeItemsMask, Color color, GridBagConstraints gbc) {
    ResourceBundle rb = RESOURCES;
    JPanel colorPanel = new JPanel();
    GridBagLayout gbl2 = new GridBagLayout();
    GridBagConstraints gbc2 = SwingUtil.createTopLeftConstraints();
    gbc2.insets.right = 10;
    colorPanel.setLayout(gbl2);
    // The label and chooser button are always created, because setPanelEnabled and
    // setTextColorProp use them. They, and the reset button, are added only with F_COLOR.
    textColorLabel = new JLabel(rb.getString("colorLabel"));
    textColorVal = color;
    textColorButton = createColorChooser(this, "textColor", textColorVal);
    textColorSet = false;
    if ((includeItemsMask & F_COLOR) != 0) {
      gbc.gridwidth = 1;
      gbc.gridheight = 1;
      // Moves one column right before the label is placed, so the panel's first column stays
      // empty.
      gbc2.gridx++;
      gbc2.insets.top = 0;
      gbc.insets.left = 10;
      gbc.gridx += 2;
      gbl2.setConstraints(colorPanel.add(textColorLabel), gbc2);
      gbc2.gridx++;
      gbl2.setConstraints(colorPanel.add(textColorButton), gbc2);
      gbc2.gridx++;
      // The reset button in the last column takes the extra space, keeping the label and chooser
      // packed to the left.
      gbc2.weightx = 1;
      gbc2.weighty = 1;
      resetColorButton = createResetColorButton(this, "resetTextColor");
      gbl2.setConstraints(colorPanel.add(resetColorButton), gbc2);
    }
    return colorPanel;
  }

  private JPanel createAlignPanel(int halign, int valign) {
    ResourceBundle rb = RESOURCES;
    JPanel alignPanel = new JPanel();
    GridBagLayout gbl2 = new GridBagLayout();
    GridBagConstraints gbc2 = SwingUtil.createTopLeftConstraints();
    alignPanel.setLayout(gbl2);
    halignSet = false;
    valignSet = false;
    gbc2.insets.right = 10;
    gbc2.insets.top = 5;
    halignCombo = new JComboBox(HALIGNMENTS);
    // As with style, selections are set before the listeners exist, so the initial halign (0..2)
    // and valign do not mark a change.
    halignCombo.setSelectedIndex(lastHalignVal = halign);
    halignCombo.setActionCommand("halign");
    halignCombo.addActionListener(this);
    valignCombo = new JComboBox(VALIGNMENTS);
    valignCombo.setSelectedIndex(lastValignVal = valign);
    valignCombo.setActionCommand("valign");
    valignCombo.addActionListener(this);
    alignLabel = new JLabel(rb.getString("alignLabel"));
    gbl2.setConstraints(alignPanel.add(alignLabel), gbc2);
    gbc2.gridx++;
    gbc2.fill = GridBagConstraints.NONE;
    gbc2.weightx = 0;
    gbl2.setConstraints(alignPanel.add(halignCombo), gbc2);
    gbc2.gridx++;
    gbl2.setConstraints(alignPanel.add(valignCombo), gbc2);
    return alignPanel;
  }

  private static JPanel createMessagePanel(Component previewComponent) {
    JPanel previewPanel = new JPanel();
    GridBagLayout gbl = new GridBagLayout();
    previewPanel.setLayout(gbl);
    if (previewComponent != null) {
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.weightx = 1;
      gbc.weighty = 1;
      gbc.anchor = GridBagConstraints.SOUTHEAST;
      // The preview takes the panel's colors and is anchored bottom-right in a single cell with
      // full weight.
      previewComponent.setBackground(previewPanel.getBackground());
      previewComponent.setForeground(previewPanel.getForeground());
      gbl.setConstraints(previewPanel.add(previewComponent), gbc);
    }
    return previewPanel;
  }

  /**
   * Each combo branch records only the first real change, when its flag is still false and the
   * index differs from the last value. Example: style starts at 0 and the user picks 1, so
   * lastStyleVal becomes 1 and fontStyleSet becomes true. Going back to 0 later leaves both as
   * they are, because the flag blocks the branch.
   */
  public void actionPerformed(ActionEvent evt) {
    final String cmd = evt.getActionCommand();
    if (cmd.equals("fontStyle")) {
      if (!fontStyleSet && lastStyleVal != fontStyleCombo.getSelectedIndex()) {
        lastStyleVal = fontStyleCombo.getSelectedIndex();
        fontStyleSet = true;
        FontFamilySizeComponents.setProp(fontStyleLabel);
      }
    } else if (cmd.equals("textColor")) {
      // The modal chooser returns null on cancel, which leaves the color unchanged.
      final Color newColor = JColorChooser.showDialog(this, MolPanel.getColorChooserTitle(),
                                                (textColorVal == null) ? Color.WHITE : textColorVal);
      if (newColor != null) {
        setTextColorProp(newColor);
      }
    } else if (cmd.equals("resetTextColor")) {
      // Resetting stores null but still counts as a change and marks the label.
      setTextColorProp(null);
    } else if (cmd.equals("halign")) {
      if (!halignSet && lastHalignVal != halignCombo.getSelectedIndex()) {
        lastHalignVal = halignCombo.getSelectedIndex();
        halignSet = true;
        // Horizontal and vertical alignment share one label, so either change marks it.
        FontFamilySizeComponents.setProp(alignLabel);
      }
    } else if (cmd.equals("valign")) {
      if (!valignSet && lastValignVal != valignCombo.getSelectedIndex()) {
        lastValignVal = valignCombo.getSelectedIndex();
        valignSet = true;
        FontFamilySizeComponents.setProp(alignLabel);
      }
    }
  }

  public String getSelectedFontFamily() {
    return fontFamilySizeComps.getSelectedFontFamily();
  }

  public void setFontFamilyLabel(String label) {
    fontFamilySizeComps.setFontFamilyLabel(label);
  }

  public void setFontFamilyToolTip(String toolTip) {
    fontFamilySizeComps.setFontFamilyToolTip(toolTip);
  }

  public void setSizeLabel(String label) {
    fontFamilySizeComps.setSizeLabel(label);
  }

  public void setSizeToolTip(String toolTip) {
    fontFamilySizeComps.setSizeToolTip(toolTip);
  }

  public void setSelectedFontFamily(String fontFamily) {
    fontFamilySizeComps.setSelectedFontFamily(fontFamily);
  }

  public int getSelectedStyle() {
    return fontStyleCombo.getSelectedIndex();
  }

  public void setSelectedStyle(int style) {
    // lastStyleVal is updated before setSelectedIndex fires its action event, so the handler sees
    // no difference and a programmatic change does not set fontStyleSet.
    fontStyleCombo.setSelectedIndex(lastStyleVal = style);
  }

  public String getSelectedStyleStr() {
    return (String)fontStyleCombo.getSelectedItem();
  }

  public void setSelectedStyleStr(String styleName) {
    // A name that matches no item leaves the selection alone. This path does not update
    // lastStyleVal, so with lastStyleVal 0, selecting "Bold" here fires an event at index 1 and
    // marks the style as changed.
    for (int i = 0; i < fontStyleCombo.getItemCount(); i++) {
      final Object styleElem = fontStyleCombo.getItemAt(i);
      if (styleElem.equals(styleName)) {
        fontStyleCombo.setSelectedItem(styleName);
      }
    }
  }

  public double getSelectedSize() {
    return fontFamilySizeComps.getSelectedSize();
  }

  public void setSelectedSize(double size) {
    fontFamilySizeComps.setSelectedSize(size);
  }

  public Font getSelectedFont() {
    return fontFamilySizeComps.getSelectedFont(getSelectedStyle());
  }

  public Color getSelectedColor() {
    return textColorVal;
  }

  public void setSelectedColor(Color textColor) {
    // Only stores the value: the button color and the changed flag stay as they were, unlike
    // setTextColor and setTextColorProp.
    textColorVal = textColor;
  }

  public boolean isFontFamilyChanged() {
    return fontFamilySizeComps.isFontFamilyChanged();
  }

  public boolean isFontStyleChanged() {
    return fontStyleSet;
  }

  public boolean isFontSizeChanged() {
    return fontFamilySizeComps.isFontSizeChanged();
  }

  public boolean isColorChanged() {
    return textColorSet;
  }

  /**
   * Gets the halign attribute of the FontAttrPanel object
   *
   * @return The halign value
   */
  public int getSelectedHalign() {
    return halignCombo.getSelectedIndex();
  }

  /**
   * Gets the halignChanged attribute of the FontAttrPanel object
   *
   * @return The halignChanged value
   */
  public boolean isHalignChanged() {
    return halignSet;
  }

  /**
   * Gets the valign attribute of the FontAttrPanel object
   *
   * @return The valign value
   */
  public int getSelectedValign() {
    return valignCombo.getSelectedIndex();
  }

  /**
   * Gets the valignChanged attribute of the FontAttrPanel object
   *
   * @return The valignChanged value
   */
  public boolean isValignChanged() {
    return valignSet;
  }

  /**
   * Static so other panels can reuse it. The button's background shows the current color, and its
   * icon is loaded from the classpath.
   */
  public static JButton createColorChooser(ActionListener actionListener, String actionCommand, Color color) {
    ResourceBundle rb = RESOURCES;
    JButton colorChooser = new JButton(rb.getString("colorChoose"));
    colorChooser.setToolTipText(rb.getString("colorChooseToolTip"));
    colorChooser.setActionCommand(actionCommand);
    colorChooser.addActionListener(actionListener);
    colorChooser.setIcon(new ImageIcon(FontAttrPanel.class.getResource("/beldetia/icons/marvin/color16.png")));
    colorChooser.setBackground(color);
    return colorChooser;
  }

  public static JButton createResetColorButton(ActionListener actionListener, String actionCommand) {
    return createResetButton(actionListener, actionCommand,
      RESOURCES.getString("colorResetToolTip"));
  }

  private static JButton createResetButton(ActionListener actionListener, String actionCommand, String toolTipText) {
    JButton reset = new JButton(RESOURCES.getString("reset"));
    reset.setActionCommand(actionCommand);
    reset.setToolTipText(toolTipText);
    reset.addActionListener(actionListener);
    return reset;
  }

  public void setTextColorProp(Color newColor) {
    // Does nothing until createColorPanel has made the button. The first call also sets
    // textColorSet and marks the label; later calls only change the color.
    if (textColorButton != null) {
      textColorVal = newColor;
      textColorButton.setBackground(textColorVal);
      if (!textColorSet) {
        textColorSet = true;
        FontFamilySizeComponents.setProp(textColorLabel);
      }
    }
  }

  public void setTextColor(Color color) {
    // Updates the value and the button but not the changed flag.
    if (textColorButton != null) {
      textColorVal = color;
      textColorButton.setBackground(textColorVal);
    }
  }

  /**
   * Sets the panelEnabled attribute of the FontAttrPanel object
   *
   * @param enable The new panelEnabled value
   */
  public void setPanelEnabled(boolean enable) {
    setEnabled(enable);
    if (!enable) {
      // A disabled panel gets a titled border with gray title text; enabling restores the normal
      // decorated border.
      setBorder(BorderFactory.createCompoundBorder(
          BorderFactory.createTitledBorder(null, panelTitle, TitledBorder.LEADING, TitledBorder.TOP, null,
                                           Color.gray),
          BorderFactory.createEmptyBorder(0, 5, 5, 5)));
    } else {
      SwingUtil.decorateSubPanel(this, panelTitle);
    }
    // setEnabled does not reach nested children, so the direct sub-panels are set here and their
    // inner controls are set one by one below.
    int i = getComponentCount();
    while (i-- > 0) {
      getComponent(i).setEnabled(enable);
    }

    final JComponent[] comps = fontFamilySizeComps.getJComponents();
    for (int j = 0; j < comps.length; j++) {
      final JComponent comp = comps[j];
      // The family/size components and their own children are enabled or disabled as well.
      i = comp.getComponentCount();
      while (i-- > 0) {
        comp.getComponent(i).setEnabled(enable);
      }
      comp.setEnabled(enable);
    }
    if (fontStyleLabel != null) {
      fontStyleLabel.setEnabled(enable);
    }
    fontStyleCombo.setEnabled(enable);
    textColorLabel.setEnabled(enable);
    textColorButton.setEnabled(enable);
    if (resetColorButton != null) {
      resetColorButton.setEnabled(enable);
    }
    // The alignment controls are null unless F_ALIGNMENT was given, and the reset button is null
    // unless F_COLOR was given, hence the checks.
    if (alignLabel != null) {
      alignLabel.setEnabled(enable);
    }
    if (halignCombo != null) {
      halignCombo.setEnabled(enable);
    }
    if (valignCombo != null) {
      valignCombo.setEnabled(enable);
    }
  }
}
