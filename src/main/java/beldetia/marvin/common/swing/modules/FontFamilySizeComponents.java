package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;

import java.awt.Component;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

/**
 * GUI components for font family and size selection.
 */
public class FontFamilySizeComponents implements ActionListener {
    /**
     * RESOURCES is null when the bundle cannot be loaded; only a message is printed in that case.
     */
    private static final ResourceBundle RESOURCES;
    private static final String[] FONT_SIZE_STRINGS;
    static {
        ResourceBundle bundle = null;
        try {
            bundle = MolPanel.getResourceBundle(
                    FontFamilySizeComponents.class.getName());
        } catch (MissingResourceException e) {
            System.err.println(
                    "FontFamilySizeComponents.properties not found");
        }
        RESOURCES = bundle;

        // Sizes must stay in ascending order, because setSelectedSize inserts a missing size
        // before the first larger entry.
        StringTokenizer t = new StringTokenizer(
                                    "5 6 7 8 9 10 11 12 13 14 " +
                                    "15 16 18 20 22 24 26 28 32 36 " +
                                    "40 44 48 54 60 66 72 80 88 96");
        int n = t.countTokens();
        FONT_SIZE_STRINGS = new String[n];
        for (int i = 0; i < n; i++) {
            String token = t.nextToken();
            FONT_SIZE_STRINGS[i] = token;
        }
    }

    private Hashtable fontHash;
    private JLabel fontFamilyLabel;
    private JComboBox fontFamilyCombo;
    private String lastFontFamilyVal; // used for setting 'changed' marks
    private JLabel fontSizeLabel;
    private JComboBox fontSizeCombo;
    private String lastFontSizeStr; // used for setting 'changed' marks
    private boolean fontFamilySet = false; // 'changed' marks
    private boolean fontSizeSet = false; // 'changed' marks
    private EventListenerList actionListeners;

    /**
     * Creates the font selection components.
     * @param fontFamilyLabel label for the font family component
     * @param selectedFontFamily the selected font family
     * @param fontSizeLabel label for the font size component
     * @param selectedFontSize the selected font size
     */
    public FontFamilySizeComponents(String fontFamilyLabel,
                                    String selectedFontFamily,
                                    String fontSizeLabel,
                                    double selectedFontSize) {
        ResourceBundle res = RESOURCES;
        actionListeners = new EventListenerList();
        fontHash = new Hashtable();

        // set up font family components
        this.fontFamilyLabel = (fontFamilyLabel != null) ?
                               new JLabel(fontFamilyLabel) : null;
        GraphicsEnvironment e =
                    GraphicsEnvironment.getLocalGraphicsEnvironment();
        String[] families = e.getAvailableFontFamilyNames();
        DefaultComboBoxModel familyModel =
                new DefaultComboBoxModel(families);
        fontFamilyCombo = new JComboBox(familyModel);
        selectFontFamily(selectedFontFamily);
        fontFamilyCombo.setToolTipText(res.getString("fontFamilyToolTip"));
        fontFamilyCombo.setActionCommand("fontFamily");
        fontFamilyCombo.addActionListener(this);

        // set up font size components
        this.fontSizeLabel = (fontSizeLabel != null) ?
                             new JLabel(fontSizeLabel) : null;
        String[] sizeStrings = FONT_SIZE_STRINGS;
        fontSizeCombo = new JComboBox(sizeStrings);
        fontSizeCombo.setToolTipText(res.getString("fontSizeToolTip"));
        fontSizeCombo.setActionCommand("fontSize");
        fontSizeCombo.addActionListener(this);
        setSelectedSize(selectedFontSize);
    }
    /**
     * Returns the font family and size GUI components.
     * @return font family and size GUI components, in the following
     * order:
     * <ol>
     * <li>(optional) font family label</li>
     * <li>font family combo box</li>
     * <li>(optional) font size label</li>
     * <li>font size combo box</li>
     * </ol>
     */
    public JComponent[] getJComponents() {
        // determine how many fields should be displayed
        int nc = 2;
        // The array holds 2 to 4 components, depending on which labels exist.
        if (fontFamilyLabel != null) nc++;
        if (fontSizeLabel != null) nc++;

        // return the components
        JComponent[] ret = new JComponent[nc];
        int ci = 0;
        if (fontFamilyLabel != null) ret[ci++] = fontFamilyLabel;
        ret[ci++] = fontFamilyCombo;
        if (fontSizeLabel != null) ret[ci++] = fontSizeLabel;
        ret[ci] = fontSizeCombo;
        return ret;
    }
    /**
     * Returns the list of font sizes, as a double array.
     */
    private double[] getFontSizes() {
        int n = fontSizeCombo.getItemCount();
        double[] ret = new double[n];
        for (int i = 0; i < n; i++) {
            String s = (String)(fontSizeCombo.getItemAt(i));
            // Items are parsed with the default locale, the same one formatFontSize uses, so
            // inserted fractional sizes read back as written. For example, "10.5" in an English
            // locale gives 10.5.
            NumberFormat nf = NumberFormat.getNumberInstance();
            // If an entry cannot be parsed, its size counts as 0.
            Number num = Double.valueOf(0);
            try {
                num = nf.parse(s);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            ret[i] = num.doubleValue();
        }
        return ret;
    }
    /**
     * Event handler, handles font family and font size selection.
     */
    public void actionPerformed(ActionEvent ev) {
        String ac = ev.getActionCommand();
        if (ac.equals("fontFamily")) {
            // fontFamilySet means the label gets its asterisk only once. setProp prefixes whatever
            // text the label currently has, so a second call would add another marker.
            if (!fontFamilySet
                && lastFontFamilyVal != fontFamilyCombo.getSelectedItem()) {
                lastFontFamilyVal = (String)(fontFamilyCombo.getSelectedItem());
                fontFamilySet = true;
                setProp(fontFamilyLabel);
            }
            // Outside listeners get the "fontFamily" command on every selection, not only on the
            // first change.
            fireActionPerformed(ac);
            // Every action event starts its own watcher thread. Several selections made while one
            // popup is open therefore each fire a "fontFamilySizePopupClosed" event once it
            // closes.
            startWatchingPopup(fontFamilyCombo);
        } else if (ac.equals("fontSize")) {
            if (!fontSizeSet
                && lastFontSizeStr != fontSizeCombo.getSelectedItem()) {
                lastFontSizeStr =
                        (String)(fontSizeCombo.getSelectedItem());
                fontSizeSet = true;
                setProp(fontSizeLabel);
            }
            fireActionPerformed(ac);
            startWatchingPopup(fontSizeCombo);
        }
    }
    /**
     * Sets the font family label.
     */
    public void setFontFamilyLabel(String lbl) {
        if (fontFamilyLabel != null) fontFamilyLabel.setText(lbl);
    }
    /**
     * Sets the font family tool tip.
     */
    public void setFontFamilyToolTip(String ttip) {
        fontFamilyCombo.setToolTipText(ttip);
    }
    /**
     * Sets the font size label.
     */
    public void setSizeLabel(String lbl) {
        if (fontSizeLabel != null) fontSizeLabel.setText(lbl);
    }
    /**
     * Sets the font size tool tip.
     */
    public void setSizeToolTip(String ttip) {
        fontSizeCombo.setToolTipText(ttip);
    }
    /**
     * Returns the currently selected font family.
     */
    public String getSelectedFontFamily() {
        return (String)(fontFamilyCombo.getSelectedItem());
    }
    /**
     * Sets the currently selected font family.
     */
    public void setSelectedFontFamily(String family) {
        // The listener is removed during a programmatic selection, so setting the family neither
        // marks the label as changed nor fires events to outside listeners.
        fontFamilyCombo.removeActionListener(this);
        selectFontFamily(family);
        fontFamilyCombo.addActionListener(this);
    }
    /**
     * Selects a font family, or the first available one if it is not found.
     */
    private void selectFontFamily(String family) {
        DefaultComboBoxModel model =
            (DefaultComboBoxModel)(fontFamilyCombo.getModel());
        boolean found = model.getIndexOf(family) != -1;
        if (found) {
            lastFontFamilyVal = family;
        } else {
            // An unknown family falls back to the first listed one. This needs the graphics
            // environment to report at least one family.
            lastFontFamilyVal = fontFamilyCombo.getModel().getElementAt(0).
                                    toString();
        }
        // lastFontFamilyVal holds the selected String itself, so the reference check in
        // actionPerformed sees no change until the user picks another entry.
        fontFamilyCombo.setSelectedItem(lastFontFamilyVal);
    }
    /**
     * Returns the size of the currently selected font.
     */
    public double getSelectedSize() {
        String s = (String)(fontSizeCombo.getSelectedItem());
        return (s != null) ? Double.valueOf(s).doubleValue() : 0;
    }
    /**
     * Sets the size of the currently selected font.
     */
    public void setSelectedSize(double newSize) {
        // no valid size: clear the selection
        if (newSize <= 0) {
            lastFontSizeStr = null;
            fontSizeCombo.removeActionListener(this);
            fontSizeCombo.setSelectedIndex(-1);
            fontSizeCombo.addActionListener(this);
            return;
        }
        String newSizeStr = formatFontSize(newSize);
        lastFontSizeStr = newSizeStr;
        int n = fontSizeCombo.getItemCount();
        double[] fontSizes = getFontSizes();
        for (int i = 0; i < n; i++) {
            // An exact match selects the existing entry; for example, 12.0 matches "12". No entry
            // is added in that case.
            if (fontSizes[i] == newSize) {
                fontSizeCombo.removeActionListener(this);
                fontSizeCombo.setSelectedIndex(i);
                fontSizeCombo.addActionListener(this);
                return;
            }
        }

        // need to add a new entry to the size combo?
        for (int i = 0; i < n; i++) {
            if (newSize < fontSizes[i]) {
                fontSizeCombo.insertItemAt(newSizeStr, i);
                fontSizeCombo.removeActionListener(this);
                fontSizeCombo.setSelectedIndex(i);
                fontSizeCombo.addActionListener(this);
                return;
            }
        }
        // A size larger than every entry is appended. Its index equals the old item count, so 120
        // lands at index 30 in the unmodified list.
        fontSizeCombo.addItem(newSizeStr);
        fontSizeCombo.removeActionListener(this);
        fontSizeCombo.setSelectedIndex(fontSizes.length);
        fontSizeCombo.addActionListener(this);
    }
    /**
     * Returns the selected font.
     */
    public Font getSelectedFont(int style) {
        String family = getSelectedFontFamily();
        double fSize = getSelectedSize();
        // Fonts are cached per instance under keys like "Serif-1-12.0", and entries are never
        // evicted.
        String key = family + "-" + style + "-" + fSize;
        Font ret = (Font)(fontHash.get(key));
        if (ret == null) {
            // The Font constructor only takes an int size. deriveFont then restores the fractional
            // size: 10.5 is built at 10 and derived to 10.5f.
            ret = (new Font(family, style, (int)fSize))
                        .deriveFont((float)fSize);
            fontHash.put(key, ret);
        }
        return ret;
    }
    /**
     * Returns true if the font family was changed.
     */
    public boolean isFontFamilyChanged() {
        return fontFamilySet;
    }
    /**
     * Returns true if the font size was changed.
     */
    public boolean isFontSizeChanged() {
        return fontSizeSet;
    }
    /**
     * Fires an action event.
     */
    private void fireActionPerformed(String command) {
        Object[] listeners = actionListeners.getListenerList();
        ActionEvent ev = null;
        // EventListenerList stores (class, listener) pairs. Walking backwards notifies the most
        // recently added listener first, and the event is created only if a listener exists.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ActionListener.class) {
                if (ev == null) {
                    ev = new ActionEvent(this,
                        ActionEvent.ACTION_PERFORMED,
                        command);
                }
                ((ActionListener)listeners[i + 1]).actionPerformed(ev);
            }
        }
    }
    /**
     * Adds an action listener.
     */
    public void addActionListener(ActionListener l) {
        actionListeners.add(ActionListener.class, l);
    }
    /**
     * Removes an action listener.
     */
    public void removeActionListener(ActionListener l) {
        actionListeners.remove(ActionListener.class, l);
    }
    /**
     * Formats a font size: whole numbers without a fraction part,
     * others with at most three fraction digits.
     */
    public static String formatFontSize(double fSize) {
        // Whole numbers lose the fraction, so 12.0 gives "12". Other values keep at most three
        // fraction digits: 10.12345 gives "10.123" in an English locale.
        double d = Math.round(fSize);
        if (d == fSize)
            return String.valueOf((int)d);
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(3);
        return nf.format(fSize);
    }
    /**
     * Marks a label as changed by prefixing it with an asterisk.
     */
    static void setProp(JLabel c) {
        if (c==null)
            return;
        String txt = c.getText();
        // HTML lets the asterisk be drawn smaller. pack() then resizes the window to fit the wider
        // label.
        c.setText("<html><small>*</small>"+txt+"</html>");
        Window w = findWindow(c);
        if (w!=null)
            w.pack();
    }
    /**
     * Returns the parent window of a component.
     */
    private static Window findWindow(Component c) {
        // Returns null when the component is not inside a window.
        while (c!=null && !(c instanceof Window)) {
            c = c.getParent();
        }
        return (Window)c;
    }

    /**
     * Waits in a background thread until the combo popup is closed, then
     * fires a "fontFamilySizePopupClosed" event on the event dispatch thread.
     */
    private void startWatchingPopup(final JComboBox combo) {
        // The thread polls every 100 ms off the event dispatch thread, and invokeLater hands the
        // firing back to it. An interrupt ends the wait without firing.
        new Thread(new Runnable() {
            public void run() {
                try {
                    while (combo.isPopupVisible()) {
                        Thread.sleep(100);
                    }
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            fireActionPerformed("fontFamilySizePopupClosed");
                        }
                    });
                } catch (InterruptedException e) {
                }
            }
        }).start();
    }
}
