/*
 * Shows a modal options dialog before an image export and turns the user's choices into export
 * settings. modfunc receives the source image size, absolute scale, background colour, save tool,
 * format name and a requested size. It builds the dialog from a size panel, format rows added by
 * addPanels, and OK/Cancel buttons, then blocks in showDialog. Focus and item listeners keep the
 * scale, size, compression and alpha fields in step while the dialog is open, and showDialog rolls
 * these fields back when the dialog closes without OK. Later string commands to modfunc read the
 * chosen scale, background, transparency, scaled size and a configured export module.
 */
package beldetia.marvin.swing.modules;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.swing.SaveImageTool;
import beldetia.marvin.util.MarvinModule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.reflect.Method;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Subclasses override addPanels, isAlphaSupported, createExportModule and showDialog to add
 * format-specific options; this class adds no format rows and reports no alpha support.
 */
public class ImageExportOptsDialog extends MarvinModule implements ActionListener, ItemListener, FocusListener
{

    /**
     * True unless OK closed the dialog; showDialog sets it true before showing, so closing the
     * window any other way counts as a cancel.
     */
    protected boolean canceled;
    /**
     * Set when focusLost rejects an entry, so the OK click that caused the focus loss is ignored
     * once; every action and item event clears it.
     */
    protected boolean badvalue = false;
    protected JDialog dialog;
    protected boolean encodeAlpha = false;
    /**
     * Alpha byte for the background: 0 for transparent and 0xFF for opaque, set by setAlpha.
     */
    protected int alphaValue = 0;
    protected Color bgColor;
    protected boolean isTransparent;
    protected JComboBox compressionLevelCombo;
    /**
     * Equals the index of the level combo, so it must stay within 0..9 for
     * addCompressionLevelPanel to select it.
     */
    protected int compressionLevel = 9;
    protected JCheckBox compressionCheckBox;
    protected boolean compressionEnabled = false;
    private SaveImageTool saveImageTool;
    private String format;
    private Dimension imageSize;
    private JTextField relMagTextField;
    private JTextField absMagTextField;
    private JTextField widthTextField;
    private JTextField heightTextField;
    /**
     * Scale of the source image as passed in; the absolute field always shows absMagValue *
     * relMagValue.
     */
    private double absMagValue;// real mag
    /**
     * Factor applied to imageSize on OK; the absolute scale, width and height fields are all
     * derived from it.
     */
    private double relMagValue = 1.0;// 1.0 x real mag
    private JCheckBox alphaCheckBox;
    private ButtonGroup alphaGroup;
    private JRadioButton transparentBgRadioBtn;
    private JRadioButton opaqueBgRadioBtn;
    /**
     * 0 selects the transparent radio button, 1 the opaque one.
     */
    private int alphaBgIndex = 0;

    /**
     * An Object[] argument runs the dialog; a string argument is a query answered from the last
     * run, and an unknown string returns null.
     */
    public Object modfunc(Object obj)
    {
        if (obj instanceof Object[]) {
            Object[] args = (Object[]) obj;

            imageSize = (Dimension) args[0];
            absMagValue = ((Double) args[1]).doubleValue();

            bgColor = (Color) args[2];
            saveImageTool = (SaveImageTool) args[3];
            format = (String) args[4];
            int requestedSize = ((Integer) args[5]).intValue();

            // Walks up from the save tool's container to its enclosing Frame, which becomes the
            // owner of the modal dialog.
            Component c = saveImageTool.getParentContainer();
            while ((c instanceof Frame) == false) {
                c = c.getParent();
            }

            // Modal, so showDialog blocks until OK or Cancel hides it.
            dialog = new JDialog((Frame) c, "Image Export Options", true);

            Container cp = dialog.getContentPane();
            GridBagLayout gbLayout = new GridBagLayout();
            cp.setLayout(gbLayout);
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.gridwidth = 2;
            gbc.weightx = 1.0;
            gbc.weighty = 1.0;
            gbc.anchor = GridBagConstraints.CENTER;
            gbc.insets.top = 10;
            gbc.insets.left = 10;
            gbc.insets.right = 10;

            // size
            JPanel p = addSizePanel(dialog);
            // The size panel takes row 0 across both columns; addPanels then moves gbc down to
            // further rows.
            gbLayout.setConstraints(p, gbc);

            // image format
            addPanels(gbLayout, gbc, dialog);

            // ok+cancel
            gbc.anchor = GridBagConstraints.CENTER;
            gbc.insets.top = 20;
            gbc.gridx = 0;
            // Moves one row below wherever addPanels left gridy, so subclasses must leave gridy on
            // the last row they used.
            gbc.gridy++;
            gbc.gridwidth = 2;
            p = addOkCancelPanel(dialog);
            gbLayout.setConstraints(p, gbc);

            // display the modal dialog
            showDialog();

            if (!canceled) {
                // Scales the caller's Dimension in place with rounding, so later getImageSize
                // queries return the new size; for example, width 333 at scale 1.5 gives
                // (int)(499.5 + 0.5) = 500.
                imageSize.width = (int) (imageSize.width * relMagValue + 0.5);
                imageSize.height = (int) (imageSize.height * relMagValue + 0.5);
                return createBackgrounds(imageSize, requestedSize);
            } else {
                return null;
            }

        } else {
            if (obj.equals("getMag")) {
                return new Double(relMagValue);

            } else if (obj.equals("getBackground")) {
                return getBackground();

            } else if (obj.equals("isTransparent")) {
                return isTransparent ? Boolean.TRUE : Boolean.FALSE;

            } else if (obj.equals("getImageSize")) {
                return imageSize;

            } else if (obj.equals("createExportModule")) {
                return createExportModule();
            }
        }

        return null;
    }

    public Dimension getImageSize()
    {
        return imageSize;
    }

    public Color getBackground()
    {
        Color bgc = null;
        // A translucent colour is built only when the format supports alpha and the Use box is
        // ticked.
        if (encodeAlpha && isAlphaSupported()) {
            try {
                // Builds the colour through the four-int Color constructor with alphaValue as
                // alpha; any failure leaves bgc null, so the plain background is used below.
                bgc = (Color) Color.class.getConstructor(new Class[]{Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE}).newInstance(new Object[]{new Integer(bgColor.getRed()), new Integer(bgColor.getGreen()), new Integer(bgColor.getBlue()), new Integer(alphaValue)});
            } catch (Exception e) {
            }
        }

        if (bgc == null) {
            bgc = bgColor;
        }

        return bgc;
    }

    public void actionPerformed(ActionEvent ev)
    {
        String cmd = ev.getActionCommand();

        if (cmd.equals("ok")) {
            // A rejected field entry sets badvalue in focusLost just before the OK click arrives,
            // so that click keeps the dialog open and the user sees the restored value.
            if (!badvalue) {
                dialog.setVisible(false);
                canceled = false;
            }

        } else if (cmd.equals("cancel")) {
            // canceled stays true from showDialog, so the caller's settings are rolled back.
            dialog.setVisible(false);
        }

        // Clearing the flag here lets the next OK click close the dialog.
        badvalue = false;
    }

    public void itemStateChanged(ItemEvent ev)
    {
        Object obj = ev.getSource();
        if (obj == compressionCheckBox) {
            compressionEnabled = compressionCheckBox.isSelected();
        } else if (obj == compressionLevelCombo) {
            // The combo entries are the strings 0 to 9, so the selected index is the level itself.
            compressionLevel = compressionLevelCombo.getSelectedIndex();
        } else if (obj == alphaCheckBox) {
            setAlpha();
        } else if (obj instanceof JRadioButton && ((JRadioButton) obj).isSelected()) {
            setAlpha();
        }

        badvalue = false;
    }

    public void focusGained(FocusEvent ev)
    {
    }

    public void focusLost(FocusEvent ev)
    {
        Object obj = ev.getSource();
        // Reset first, so only an entry rejected by this event blocks the next OK.
        badvalue = false;

        if (obj instanceof JTextField) {
            double mag;
            JTextField tf = (JTextField) obj;

            if (tf == relMagTextField || tf == absMagTextField ||
                    tf == widthTextField || tf == heightTextField) {
                // Text that does not parse keeps -1 and is rejected like zero or a negative value.
                mag = -1.0;
                try {
                    mag = Double.valueOf(tf.getText()).doubleValue();
                } catch (NumberFormatException e) {
                }

                // A valid field sets relMagValue, and then all four fields are rewritten from it.
                // Width and height are measured against the unscaled imageSize, which is scaled
                // only after OK: a source width of 400 with 600 typed gives 1.5, and a source
                // height of 300 is then shown as (int)(450 + 0.5) = 450.
                if (mag > 0.0) {
                    if (tf == relMagTextField) {
                        relMagValue = mag;
                    } else if (tf == absMagTextField) {
                        // For example, an absolute scale of 2.0 with 3 typed gives a relative
                        // scale of 1.5.
                        relMagValue = mag / absMagValue;
                    } else if (tf == widthTextField) {
                        // Typed sizes are rounded to whole pixels before dividing.
                        relMagValue = (double) Math.round(mag) / (double) imageSize.width;
                    } else if (tf == heightTextField) {
                        relMagValue = (double) Math.round(mag) / (double) imageSize.height;
                    }

                    relMagTextField.setText(
                            String.valueOf(relMagValue));
                    absMagTextField.setText(
                            String.valueOf(absMagValue * relMagValue));
                    widthTextField.setText(
                            String.valueOf((int) (relMagValue * (double) imageSize.width + 0.5)));
                    heightTextField.setText(
                            String.valueOf((int) (relMagValue * (double) imageSize.height + 0.5)));

                } else {
                    // Only the edited field is restored from the current scale; relMagValue keeps
                    // its value.
                    if (tf == relMagTextField) {
                        relMagTextField.setText(
                                String.valueOf(relMagValue));
                    } else if (tf == absMagTextField) {
                        absMagTextField.setText(
                                String.valueOf(absMagValue * relMagValue));
                    } else if (tf == widthTextField) {
                        widthTextField.setText(
                                String.valueOf((int) (relMagValue * (double) imageSize.width + 0.5)));
                    } else if (tf == heightTextField) {
                        heightTextField.setText(
                                String.valueOf((int) (relMagValue * (double) imageSize.height + 0.5)));
                    }

                    badvalue = true;
                    JOptionPane.showMessageDialog(dialog,
                            "Scale and sizes must be positive numbers.",
                            "Invalid value", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    /**
     * Packs the background into one ARGB int: the colour's low 24 bits, with alphaValue in the top
     * byte when alpha is encoded and 0xFF otherwise, so a transparent choice gives a top byte of
     * 0x00. The scaled size and the requested size go to SaveImageTool.createBackgroundImages,
     * whose array is returned.
     */
    protected Object[] createBackgrounds(Dimension size, int requestedSize)
    {
        int rgb = bgColor.getRGB() & 0x00FFFFFF;
        int alpha = (encodeAlpha && isAlphaSupported()) ? (alphaValue << 24) : 0xFF000000;

        return SaveImageTool.createBackgroundImages(saveImageTool.getParentContainer(), size, rgb | alpha, requestedSize);
    }

    /**
     * False here, which disables the alpha box and keeps backgrounds opaque; subclasses return
     * true to enable alpha.
     */
    protected boolean isAlphaSupported()
    {
        return false;
    }

    /**
     * Builds the Size panel: relative and absolute scale rows, then a nested width and height
     * panel, with each field reporting to focusLost. Each label's constraints are set through the
     * last component added to its panel.
     */
    protected JPanel addSizePanel(JDialog d)
    {
        JPanel p = new JPanel();

        d.getContentPane().add(p = new JPanel());
        // size
        GridBagLayout gbLayout = new GridBagLayout();
        p.setLayout(gbLayout);
        p.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("Size"),
                BorderFactory.createEmptyBorder(0, 5, 5, 5)));

        p.add(new JLabel("Relative scale:"));
        GridBagConstraints mlgbc = new GridBagConstraints();
        mlgbc.gridx = 0;
        mlgbc.gridy = 0;
        mlgbc.insets.top = 0;
        mlgbc.insets.right = 10;
        mlgbc.weighty = 1.0;
        mlgbc.anchor = GridBagConstraints.NORTHWEST;
        gbLayout.setConstraints(p.getComponent(p.getComponentCount() - 1), mlgbc);

        p.add(relMagTextField = new JTextField(17));
        relMagTextField.setText(
                String.valueOf(relMagValue));
        relMagTextField.addFocusListener(this);
        mlgbc.gridx++;
        mlgbc.insets.right = 0;
        gbLayout.setConstraints(relMagTextField, mlgbc);

        p.add(new JLabel("Absolute scale:"));
        mlgbc.gridx = 0;
        mlgbc.gridy++;
        mlgbc.insets.right = 10;
        gbLayout.setConstraints(p.getComponent(p.getComponentCount() - 1), mlgbc);

        p.add(absMagTextField = new JTextField(17));
        absMagTextField.setText(
                String.valueOf(relMagValue * absMagValue));
        absMagTextField.addFocusListener(this);
        mlgbc.gridx++;
        mlgbc.insets.right = 0;
        gbLayout.setConstraints(absMagTextField, mlgbc);

        // width and height panel
        JPanel hwPanel = new JPanel();
        // Spans both columns under the two scale rows.
        p.add(hwPanel);
        mlgbc.gridx = 0;
        mlgbc.gridy++;
        mlgbc.gridwidth = 2;
        mlgbc.insets.top = 5;
        gbLayout.setConstraints(hwPanel, mlgbc);

        // width and height
        mlgbc.gridwidth = 1;

        GridBagLayout hwGbLayout = new GridBagLayout();
        GridBagConstraints hwgbc = new GridBagConstraints();
        hwPanel.setLayout(hwGbLayout);

        hwPanel.add(new JLabel("Width:"));
        hwgbc.gridx = 0;
        hwgbc.gridy = 0;
        hwgbc.anchor = GridBagConstraints.NORTHWEST;
        hwgbc.insets.right = 10;
        hwGbLayout.setConstraints(hwPanel.getComponent(hwPanel.getComponentCount() - 1), hwgbc);

        hwPanel.add(widthTextField = new JTextField(4));
        widthTextField.setText(
                String.valueOf((int) (imageSize.width * relMagValue)));
        widthTextField.addFocusListener(this);
        hwgbc.gridx++;
        hwGbLayout.setConstraints(widthTextField, hwgbc);

        hwPanel.add(new JLabel("Height:"));
        hwgbc.gridx++;
        hwGbLayout.setConstraints(hwPanel.getComponent(hwPanel.getComponentCount() - 1), hwgbc);

        hwPanel.add(heightTextField = new JTextField(4));
        heightTextField.setText(
                String.valueOf((int) (imageSize.height * relMagValue)));
        heightTextField.addFocusListener(this);
        hwgbc.gridx++;
        hwGbLayout.setConstraints(heightTextField, hwgbc);

        return p;
    }

    /**
     * The action commands ok and cancel are the strings that actionPerformed matches.
     */
    protected JPanel addOkCancelPanel(JDialog d)
    {
        JButton button;
        JPanel p = new JPanel();
        d.getContentPane().add(p);

        p.add(button = new JButton("OK"));
        button.setActionCommand("ok");
        button.setMnemonic('O');
        button.addActionListener(this);

        p.add(button = new JButton("Cancel"));
        button.setActionCommand("cancel");
        button.setMnemonic('C');
        button.addActionListener(this);

        return p;
    }

    /**
     * Snapshots each value the listeners can change, shows the modal dialog and, if it closed
     * without OK, restores them. Cancelling therefore keeps the previous choices for the next run
     * and for queries. imageSize needs no snapshot because it is scaled only after OK.
     */
    protected void showDialog()
    {
        // original values to restore if canceled:
        double origMag = relMagValue;
        boolean origEncodeAlpha = encodeAlpha;
        int origAlphaValue = alphaValue;
        int origAlphaBgIndex = alphaBgIndex;
        boolean origComprEnabled = compressionEnabled;
        int origComprLevel = compressionLevel;

        // Only the OK path in actionPerformed clears this.
        canceled = true;

        dialog.pack();
        // Centres the dialog over the parent container through reflection; if the lookup or call
        // fails, the dialog keeps its default position.
        try {
            Class cls = Class.forName("java.awt.Component");
            Class[] params = new Class[]{cls};
            Method meth = JDialog.class.getMethod("setLocationRelativeTo", params);
            Object[] args = new Object[]{saveImageTool.getParentContainer()};
            meth.invoke(dialog, args);
        } catch (Exception x) {
        }
        // Blocks here until the modal dialog is hidden.
        dialog.setVisible(true);

        if (canceled) {
            encodeAlpha = origEncodeAlpha;
            alphaValue = origAlphaValue;
            alphaBgIndex = origAlphaBgIndex;

            relMagValue = origMag;

            compressionEnabled = origComprEnabled;
            compressionLevel = origComprLevel;
        }
    }

    /**
     * Hook for format-specific rows. gbc arrives on the size panel's row with gridwidth 2 and
     * should be left on the last row used.
     */
    protected void addPanels(GridBagLayout gbLayout, GridBagConstraints gbc, JDialog d)
    {
    }

    /**
     * Default export module for the format name; a MolExportException yields null instead of
     * propagating.
     */
    protected Object createExportModule()
    {
        try {
            return MFileFormatUtil.createExportModule(format);
        } catch (MolExportException e) {
            return null;
        }
    }

    /**
     * Adds the box to the content pane without grid constraints, so the caller must place it.
     */
    protected JCheckBox addCompressionCheckBox(JDialog d)
    {
        JCheckBox cb = new JCheckBox("Compression");
        compressionCheckBox = cb;
        cb.setSelected(compressionEnabled);
        cb.addItemListener(this);
        d.getContentPane().add(cb);
        return cb;
    }

    /**
     * The level combo preselects compressionLevel and reports changes to itemStateChanged.
     */
    protected JPanel addCompressionLevelPanel(JDialog d)
    {
        JPanel p;

        d.getContentPane().add(p = new JPanel());
        p.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("Compression"),
                BorderFactory.createEmptyBorder(0, 5, 5, 5)));
        GridBagLayout gbLayout = new GridBagLayout();
        p.setLayout(gbLayout);

        p.add(new JLabel("Level:"));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets.right = 10;
        gbLayout.setConstraints(p.getComponent(p.getComponentCount() - 1), gbc);

        // levels 0..9, the selected index is the level
        String[] values = new String[10];
        for (int i = 0; i < values.length; ++i)
        {
            values[i] = String.valueOf(i);
        }

        p.add(compressionLevelCombo = new JComboBox(values));
        // setSelectedIndex needs compressionLevel to be within 0..9.
        compressionLevelCombo.setSelectedIndex(compressionLevel);
        compressionLevelCombo.addItemListener(this);

        return p;
    }

    /**
     * Builds the Alpha channel panel: a Use box, enabled only when isAlphaSupported is true,
     * beside a Background group of Transparent and Opaque radio buttons whose initial choice comes
     * from alphaBgIndex.
     */
    protected JPanel addAlphaPanel(JDialog d)
    {
        JPanel p;

        d.getContentPane().add(p = new JPanel());
        p.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("Alpha channel"),
                BorderFactory.createEmptyBorder(0, 5, 5, 5)));
        GridBagLayout gbLayout = new GridBagLayout();
        p.setLayout(gbLayout);

        // check box
        alphaCheckBox = new JCheckBox("Use");
        alphaCheckBox.setEnabled(isAlphaSupported());
        alphaCheckBox.setSelected(encodeAlpha);
        alphaCheckBox.addItemListener(this);
        p.add(alphaCheckBox);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets.top = 0;
        gbc.insets.right = 10;
        gbc.weighty = 1.0;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbLayout.setConstraints(alphaCheckBox, gbc);

        // background
        p.add(new JPanel());
        gbc.gridx++;
        gbc.insets.right = 0;
        gbLayout.setConstraints(p.getComponent(p.getComponentCount() - 1), gbc);
        GridBagLayout gbLayout2 = new GridBagLayout();
        ((JPanel) p.getComponent(p.getComponentCount() - 1)).setLayout(gbLayout2);
        ((JPanel) p.getComponent(p.getComponentCount() - 1)).setBorder(
                BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("Background"),
                BorderFactory.createEmptyBorder(0, 5, 5, 5)));
        JPanel bgPanel = (JPanel) p.getComponent(p.getComponentCount() - 1);

        // background radio buttons

        bgPanel.add(transparentBgRadioBtn = new JRadioButton("Transparent"));
        transparentBgRadioBtn.setSelected(alphaBgIndex == 0);
        transparentBgRadioBtn.addItemListener(this);
        GridBagConstraints gbc2 = new GridBagConstraints();
        gbc2.gridx = 0;
        gbc2.gridy = 0;
        gbc2.anchor = GridBagConstraints.NORTHWEST;
        gbLayout2.setConstraints(transparentBgRadioBtn, gbc2);

        bgPanel.add(opaqueBgRadioBtn = new JRadioButton("Opaque"));
        opaqueBgRadioBtn.setSelected(alphaBgIndex == 1);
        opaqueBgRadioBtn.addItemListener(this);
        gbc2.gridy++;
        gbLayout2.setConstraints(opaqueBgRadioBtn, gbc2);

        // The group makes the two buttons mutually exclusive.
        alphaGroup = new ButtonGroup();

        alphaGroup.add(transparentBgRadioBtn);
        alphaGroup.add(opaqueBgRadioBtn);

        // Syncs encodeAlpha, isTransparent and alphaValue with the widgets just built; this must
        // run after all three widgets exist, because setAlpha reads each of them.
        setAlpha();

        return p;
    }

    /**
     * Copies the widget state into the alpha fields. If neither radio button is selected,
     * alphaBgIndex and isTransparent keep their values. The radio buttons are enabled only while
     * the box is ticked on an alpha-capable format.
     */
    private void setAlpha()
    {
        boolean isAlphaSupported = isAlphaSupported();

        encodeAlpha = alphaCheckBox.isSelected();
        if (transparentBgRadioBtn.isSelected()) {
            alphaBgIndex = 0;
            isTransparent = true;
        } else if (opaqueBgRadioBtn.isSelected()) {
            alphaBgIndex = 1;
            isTransparent = false;
        }
        transparentBgRadioBtn.setEnabled(encodeAlpha && isAlphaSupported);
        opaqueBgRadioBtn.setEnabled(encodeAlpha && isAlphaSupported);
        // Transparent maps to alpha 0 and opaque to 0xFF.
        alphaValue = alphaBgIndex == 0 ? 0 : 0xFF;
    }
}
