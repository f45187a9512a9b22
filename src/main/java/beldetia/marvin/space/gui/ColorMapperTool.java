/*
 * A compact Swing strip for setting the color range of the scene's palette. Min and Max fields
 * bound the range, Low and High fields and two sliders pick cut values, and a clickable gradient
 * swatch shows the current built-in palette. This object is the listener for every field and
 * slider. A slider move writes its field, a field edit moves its slider, and Min/Max edits pull
 * Low/High back inside the range. Each accepted change goes to the shared GraphicScene as a named
 * event followed by a refresh, and the swatch opens a dialog that switches the palette and sends a
 * Surface.Palette event.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.space.GraphicScene;
import beldetia.marvin.space.SurfaceColoring;
import beldetia.marvin.util.ColorPaletteUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Acts as ChangeListener for both sliders and PropertyChangeListener for the four value fields, so
 * stateChanged and propertyChange dispatch by comparing the event source.
 */
public class ColorMapperTool
    extends JPanel
    implements ChangeListener, PropertyChangeListener {

    /**
     * Point size of the small Min/Max/Low/High captions.
     */
    public static final float FONTSIZE = 9F;

    /**
     * Range 0..50, starting at 50; position p maps to minimum + p * (-minimum / 50), so 50 means
     * zero and 0 means minimum.
     */
    private JSlider lowSlider; // snaps to text field
    /**
     * Range 0..50, starting at 0; position p maps to p * (maximum / 50), so 0 means zero and 50
     * means maximum.
     */
    private JSlider highSlider; // snaps to text field

    private JFormattedTextField min;
    private JFormattedTextField max;
    private JFormattedTextField low;
    private JFormattedTextField high;
    private JLabel palette;

    private JLabel minlabel;
    private JLabel maxlabel;
    private JLabel lowlabel;
    private JLabel highlabel;


    /**
     * Built once per tool and shown again on each press on the swatch.
     */
    private MSpaceDialog paletteDialog = null;

    private JComboBox combo; // component of paletteDialog

    /**
     * Mirror the Min and Max fields and set the slider step sizes; the defaults -0.5..0.5 apply
     * unless the second constructor supplies a range.
     */
    private double minimum = -0.5;
    private double maximum = 0.5;

    /**
     * Current Low and High cut values; zero matches the initial slider positions 50 and 0.
     */
    private double lowv = 0.0;
    private double highv = 0.0;

    private boolean initialized = false;

    /**
     * Starts true so that the setEnabled(false) at the end of create passes the early return and
     * really disables the children.
     */
    private boolean enabled = true;
    /**
     * Index passed to SurfaceColoring.getBuiltInPalette and used as the dialog combo's initial
     * selection.
     */
    private int currentPalette = 0;
    
    private GraphicScene graphicScene;

    /**
     * Creates a new ColorMapperTool
     */
    public ColorMapperTool(final GraphicScene gScene) {
        super();
        graphicScene = gScene;

        // create must run first, because addMouseListener attaches to the palette label it makes.
        create(); // creates sub components

        createPaletteDialog();

        addMouseListener();
    }

    /**
     * Creates a new ColorMapperTool with initial areas
     * @param minimum - double
     * @param maximum - double
     */
    public ColorMapperTool(final GraphicScene gScene, final double minimum, final double maximum) {
        super();
        graphicScene = gScene;
        // Assigned before create so the Min/Max fields and slider steps start from the given
        // range.
        this.minimum = minimum;
        this.maximum = maximum;

        create(); // creates sub components

        createPaletteDialog();

        addMouseListener();
    }

    /**
     * Creates sub components
     */
    private void create() {
        int minBoxWidth = 50;
        int minBoxHeight = 42;

        this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

        // Equal minimum, preferred and maximum sizes stop BoxLayout from stretching or shrinking
        // the sliders.
        Dimension sliderSize = new Dimension(48, 20);
        lowSlider = new JSlider(JSlider.HORIZONTAL, 0, 50, 50);
        lowSlider.setMaximumSize(sliderSize);
        lowSlider.setPreferredSize(sliderSize);
        lowSlider.setMinimumSize(sliderSize);

        highSlider = new JSlider(JSlider.HORIZONTAL, 0, 50, 0);
        highSlider.setMaximumSize(sliderSize);
        highSlider.setPreferredSize(sliderSize);
        highSlider.setMinimumSize(sliderSize);

        Dimension minSize = new Dimension(minBoxWidth, minBoxHeight);

        Dimension fieldSize = new Dimension(minBoxWidth, minBoxHeight / 2);

        JPanel lpanel = new JPanel();
        lpanel.setLayout(new BoxLayout(lpanel, BoxLayout.Y_AXIS));
        min = new JFormattedTextField();
        min.setValue(new Double(minimum));
        min.setHorizontalAlignment(JFormattedTextField.RIGHT);
        minlabel = new JLabel("Min");
        minlabel.setFont(minlabel.getFont().deriveFont(FONTSIZE));
        lpanel.add(minlabel);
        lpanel.add(min);

        JPanel rpanel = new JPanel();
        rpanel.setLayout(new BoxLayout(rpanel, BoxLayout.Y_AXIS));
        max = new JFormattedTextField();
        max.setValue(new Double(maximum));
        max.setHorizontalAlignment(JFormattedTextField.RIGHT);
        maxlabel = new JLabel("Max");
        maxlabel.setFont(maxlabel.getFont().deriveFont(FONTSIZE));
        rpanel.add(maxlabel);
        rpanel.add(max);

        JPanel l2panel = new JPanel();
        l2panel.setLayout(new BoxLayout(l2panel, BoxLayout.Y_AXIS));
        low = new JFormattedTextField();
        low.setValue(new Double(lowv));
        low.setHorizontalAlignment(JFormattedTextField.RIGHT);
        // The listener is added only after the initial value is set, so building the field sends
        // nothing to the scene.
        low.addPropertyChangeListener("value", this);
        lowlabel = new JLabel("Low");
        lowlabel.setFont(lowlabel.getFont().deriveFont(FONTSIZE));
        l2panel.add(lowlabel);
        l2panel.add(low);

        JPanel r2panel = new JPanel();
        r2panel.setLayout(new BoxLayout(r2panel, BoxLayout.Y_AXIS));
        high = new JFormattedTextField();
        high.setValue(new Double(highv));
        high.setHorizontalAlignment(JFormattedTextField.RIGHT);
        high.addPropertyChangeListener("value", this);
        highlabel = new JLabel("High");
        highlabel.setFont(highlabel.getFont().deriveFont(FONTSIZE));
        r2panel.add(highlabel);
        r2panel.add(high);

        Dimension zsi = new Dimension(93, 5);
        palette = new JLabel();
        palette.setIcon(drawPalette());
        palette.setForeground(Color.BLUE);
        palette.setMinimumSize(zsi);
        palette.setMaximumSize(zsi);
        palette.setPreferredSize(zsi);

        JPanel zp = new JPanel();
        zp.setLayout(new BoxLayout(zp, BoxLayout.X_AXIS));
        zp.add(palette);
        zp.setBorder(BorderFactory.createLineBorder(Color.BLACK));

        JPanel sp = new JPanel();
        sp.setLayout(new BoxLayout(sp, BoxLayout.X_AXIS));
        sp.add(lowSlider);
        sp.add(highSlider);
        sp.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

        JPanel dp = new JPanel();
        dp.setLayout(new BoxLayout(dp, BoxLayout.Y_AXIS));
        dp.add(Box.createRigidArea(new Dimension(0, 5)));
        dp.add(zp);
        dp.add(Box.createVerticalGlue());
        dp.add(sp);

        // Slider and Min/Max listeners attach after all initial values are in place, so
        // constructing the panel fires no scene events.
        lowSlider.addChangeListener(this);
        highSlider.addChangeListener(this);
        min.addPropertyChangeListener("value", this);
        max.addPropertyChangeListener("value", this);

        // Left to right: Min, Low, swatch above the sliders, High, Max.
        JPanel mp = new JPanel();
        mp.setLayout(new BoxLayout(mp, BoxLayout.X_AXIS));
        mp.add(lpanel);
        mp.add(l2panel);
        mp.add(dp);
        mp.add(r2panel);
        mp.add(rpanel);
        this.add(mp);

        Dimension panelSize = new Dimension(300, 40);
        setPreferredSize(panelSize);
        setMaximumSize(panelSize);

        setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createEtchedBorder(),
            BorderFactory.createEmptyBorder(1, 1, 1, 1)));

        // The tool starts disabled until a caller enables it.
        setEnabled(false);
        initialized = true;
    }

    /**
     *
     * @param enabled - boolean
     */
    @Override
    public void setEnabled(final boolean enabled) {
        // Repeated calls return here, so the children are only touched on a real change of state.
        if (this.enabled == enabled) {
            return;
        }

        this.enabled = enabled;

        lowSlider.setEnabled(enabled);
        highSlider.setEnabled(enabled);
        min.setEnabled(enabled);
        max.setEnabled(enabled);
        low.setEnabled(enabled);
        high.setEnabled(enabled);
        minlabel.setEnabled(enabled);
        maxlabel.setEnabled(enabled);
        lowlabel.setEnabled(enabled);
        highlabel.setEnabled(enabled);
        palette.setEnabled(enabled);
    }

    /**
     *
     * @return the enable
     */
    @Override
    public boolean isEnabled() {
        // Reports this tool's own flag; the override of setEnabled never forwards to JPanel's
        // state.
        return enabled;
    }

    /**
     * Sets minimum and minimum field according to the specified value
     * @param minimum - double
     */
    public void setMinimum(final double minimum) {
        // Setting a different value fires the field's value listener, so propertyChange then
        // clamps Low and sends Palette.Minimum to the scene.
        this.minimum = minimum;
        min.setValue(new Double(minimum));
    }

    /**
     * Sets maximum and maximum field according to the specified value
     * @param maximum - double
     */
    public void setMaximum(final double maximum) {
        // As with setMinimum, a changed value runs propertyChange, which clamps High and sends
        // Palette.Maximum.
        this.maximum = maximum;
        max.setValue(new Double(maximum));
    }

    /**
     * Sets the palette
     * @param pId - int
     */
    public void setPalette(final int pId) {
        // Repeated ids are ignored; otherwise the swatch redraw is queued on the Swing event
        // thread with invokeLater.
        if (this.currentPalette == pId) {
            return;
        }

        this.currentPalette = pId;
        SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    palette.setIcon(drawPalette());
                }
            });
    }

    /**
     * @param e - ChangeEvent.
     */
    @Override
    public void stateChanged(final ChangeEvent e) {
        try {
            Object source = e.getSource();
            if (source == lowSlider) {
                // The step is recomputed from the current minimum on each move. Example with
                // minimum -0.5: step 0.01, slider 25 gives lowv -0.25, slider 50 gives 0.
                double step = -minimum / 50;
                lowv = minimum + step * ((JSlider) lowSlider).getValue();
                low.setValue(new Double(lowv));
                // The scene gets the value as a decimal string under Palette.Lower, then the event
                // handler refreshes the view.
                graphicScene.processEvent("Palette.Lower", "" + lowv);
                graphicScene.getEventHandler().refresh();
            } else if (source == highSlider) {
                // Example with maximum 0.5: each step is 0.01, so slider 30 gives highv 0.3.
                highv = (maximum / 50) * ((JSlider) highSlider).getValue();
                high.setValue(new Double(highv));
                graphicScene.processEvent("Palette.Upper", "" + highv);
                graphicScene.getEventHandler().refresh();
            }
        } catch (Exception ex) {
            // Failures are printed to standard error and otherwise ignored, and fields already
            // updated stay as they are.
            ex.printStackTrace();
        }
    }

    /**
     * @param e - PropertyChangeEvent.
     */
    @Override
    public void propertyChange(final PropertyChangeEvent e) {
        try {
            Object source = e.getSource();
            if (source == min) {
                // Raising the minimum above Low pulls Low up to it. That field change then runs
                // the low branch below and moves the low slider.
                minimum = ((Number) min.getValue()).doubleValue();
                if ((((Number) low.getValue()).doubleValue()) < minimum) {
                    low.setValue(new Double(minimum));
                }
                graphicScene.processEvent("Palette.Minimum", "" + minimum);
                graphicScene.getEventHandler().refresh();
            } else if (source == max) {
                maximum = ((Number) max.getValue()).doubleValue();
                if ((((Number) high.getValue()).doubleValue()) > maximum) {
                    high.setValue(new Double(maximum));
                }
                graphicScene.processEvent("Palette.Maximum", "" + maximum);
                graphicScene.getEventHandler().refresh();
            } else if (source == low) {
                lowv = ((Number) low.getValue()).doubleValue();
                // Inverse of the slider mapping, truncated by the int cast: minimum -0.5 and lowv
                // -0.237 give 0.263 / 0.01 = 26.3, so the slider goes to 26. JSlider clamps
                // results outside 0..50 to the nearest end. If the position actually changes,
                // stateChanged then rewrites the field with the snapped value of about -0.24 and
                // notifies the scene.
                double step = -minimum / 50;
                int lv = (int) ((lowv - minimum) / step);
                lowSlider.setValue(lv);
            } else if (source == high) {
                highv = ((Number) high.getValue()).doubleValue();
                double step = maximum / 50;
                // With maximum 0.5, highv 0.375 gives 37.5, truncated to 37. As for Low, a changed
                // position makes stateChanged snap the field and notify the scene.
                int hv = (int) (highv / step);
                highSlider.setValue(hv);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * @return ImageIcon - specified with the current palette
     */
    private ImageIcon drawPalette() {
        ImageIcon icon = new ImageIcon();
        BufferedImage bi = new BufferedImage(93, 10, BufferedImage.TYPE_INT_ARGB);

        Graphics2D graphics = bi.createGraphics();
        graphics.setBackground(new Color(0, 0, 0, 0));

        // The palette is a list of RGB byte triples, and each adjacent pair becomes one horizontal
        // gradient band.
        byte[][] buildInPalette = SurfaceColoring.getBuiltInPalette(currentPalette);
        // Integer band width: with 5 palette colors, dx is 94 / 4 = 23, giving bands starting at x
        // 0, 23, 46 and 69.
        int dx = 94 / (buildInPalette.length - 1);

        for (int i = 0; i < buildInPalette.length - 1; i++) {
            graphics.setPaint(new GradientPaint(i * dx, 0, getAWTColor(buildInPalette[i]),
                                                (i + 1) * dx, 1, getAWTColor(buildInPalette[i + 1])));
            if (i == buildInPalette.length - 2) {
                // The last band runs to x 94 to take up the remainder of the integer division;
                // with dx 23 it starts at 69 and is 25 wide.
                graphics.fillRect(i * dx, 0, 94 - i * dx, 10);
            } else {
                graphics.fillRect(i * dx, 0, dx, 10);
            }
        }

        icon.setImage(bi);

        return icon;
    }

    /**
     * Converts the byte array of continuous palette into SRGB color space
     * @param rgb - byte[3]
     * @return the corresponding SRGB color 
     */
    private Color getAWTColor(final byte[] rgb) {
        // Each channel is doubled, so palette bytes must lie in 0..127. Color throws
        // IllegalArgumentException for any result outside 0..255, including negative bytes.
        return new Color(rgb[0] * 2, rgb[1] * 2, rgb[2] * 2);
    }

    /**
     * Makes the palette component listening to mouse
     */
    private void addMouseListener() {
        palette.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(final MouseEvent evt) {
                    // A press is ignored while the tool is disabled, which setEnabled applies to
                    // the swatch label as well.
                    if (!palette.isEnabled()) {
                        return;
                    }

                    if (palette.getBounds().contains(evt.getX(), evt.getY())) {
                        paletteDialog.setVisible(true);
                    }
                }
            });
        palette.setToolTipText("Click to change palette");
    }

    /**
     * Creates the dialog for choosing palette
     */
    private void createPaletteDialog() {
        // Built once: Cancel and OK hide and dispose it, and a later setVisible(true) from the
        // swatch shows it again.
        paletteDialog = new MSpaceDialog(graphicScene);
        paletteDialog.setTitle("Change palette");
        paletteDialog.getContentPane().setLayout(new BoxLayout(paletteDialog.getContentPane(), BoxLayout.Y_AXIS));

        // JPanel for the combo box
        JPanel comboPanel = new JPanel();
        comboPanel.setLayout(new BoxLayout(comboPanel, BoxLayout.X_AXIS));
        // Lists the built-in palette names. The selected name is turned back into an index with
        // getBuiltInPaletteId and sent as a string in the Surface.Palette event.
        combo = new JComboBox(ColorPaletteUtil.getBuiltInPalettes());
        // The initial selection follows currentPalette as it stands when the dialog is built.
        combo.setSelectedIndex(currentPalette);
        comboPanel.add(Box.createHorizontalGlue());
        comboPanel.add(Box.createRigidArea(new Dimension(50, 0)));
        comboPanel.add(combo);
        comboPanel.add(Box.createRigidArea(new Dimension(50, 0)));
        comboPanel.add(Box.createHorizontalGlue());

        // Cancel button
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(
            new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent evt) {
                    paletteDialog.setVisible(false);
                    paletteDialog.dispose();
                }
            });

        // OK button
        final GraphicScene target = graphicScene;
        JButton ok = new JButton("Ok");
        ok.addActionListener(
            new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent evt) {
                    // OK applies the selection like Apply and then closes the dialog. The swatch
                    // is redrawn directly because action listeners run on the Swing event thread.
                    currentPalette = ColorPaletteUtil.getBuiltInPaletteId(combo.getSelectedItem());

                    palette.setIcon(drawPalette());

                    target.processEvent("Surface.Palette",
                                        ((String) combo.getSelectedItem()));
                    target.refresh();
                    paletteDialog.setVisible(false);
                    paletteDialog.dispose();
                }
            });
        // Apply button
        final GraphicScene tmp = graphicScene;
        JButton apply = new JButton("Apply");
        apply.addActionListener(
            new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent evt) {
                    // Apply updates the palette and the scene but leaves the dialog open.
                    currentPalette = ColorPaletteUtil.getBuiltInPaletteId(combo.getSelectedItem());
                    // refresh the palette icon
                    palette.setIcon(drawPalette());
                    // for surface
                    tmp.processEvent("Surface.Palette",
                                        ((String) combo.getSelectedItem()));
                    tmp.refresh();
                }
            });

        // Enter in the dialog triggers OK.
        paletteDialog.getRootPane().setDefaultButton(ok);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(Box.createRigidArea(new Dimension(20, 0)));
        buttonPanel.add(ok);
        buttonPanel.add(Box.createRigidArea(new Dimension(20, 0)));
        buttonPanel.add(cancel);
        buttonPanel.add(Box.createRigidArea(new Dimension(20, 0)));
        buttonPanel.add(apply);
        buttonPanel.add(Box.createRigidArea(new Dimension(20, 0)));
        buttonPanel.add(Box.createHorizontalGlue());

        // Add everything to paletteDialog
        paletteDialog.getContentPane().add(Box.createVerticalGlue());

        paletteDialog.getContentPane().add(Box.createRigidArea(new Dimension(0, 30)));
        paletteDialog.getContentPane().add(comboPanel);

        paletteDialog.getContentPane().add(Box.createRigidArea(new Dimension(0, 30)));
        paletteDialog.getContentPane().add(buttonPanel);

        paletteDialog.getContentPane().add(Box.createRigidArea(new Dimension(0, 15)));
        paletteDialog.getContentPane().add(Box.createVerticalGlue());

        // pack sizes the dialog from the preferred sizes of the rigid areas, combo and buttons.
        paletteDialog.pack();
    }
}
