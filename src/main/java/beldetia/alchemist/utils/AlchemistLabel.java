package beldetia.alchemist.utils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * This label displays a specific style and icon for an existing application
 * style (information, question, warning, error).
 */
public class AlchemistLabel extends JLabel {

    /** To keep compiler happy */
    private static final long serialVersionUID = -3985998359923330546L;

    public static final int DEFAULT_STYLE = 0;
    public static final int INFORMATION_STYLE = 1;
    public static final int QUESTION_STYLE = 2;
    public static final int WARNING_STYLE = 3;
    public static final int ERROR_STYLE = 4;
    public static final int CUSTOM_STYLE = 5;

    private static final String INFORMATION_ICON_PATH = "/beldetia/alchemist/images/info16.gif";
    private static final String QUESTION_ICON_PATH = "/beldetia/alchemist/images/question16.gif";
    private static final String WARNING_ICON_PATH = "/beldetia/alchemist/images/warning16.gif";
    private static final String ERROR_ICON_PATH = "/beldetia/alchemist/images/error16.gif";

    /**
     * Holds one of the style constants; any other value takes the default branch of refreshIcon.
     */
    private int style = 0;
    private boolean decorated = true;
    /**
     * Read only in CUSTOM_STYLE; an empty or unresolvable path leaves the label without an icon.
     */
    private String customPath = "";

    /**
     * Create a label with no style
     */
    public AlchemistLabel() {
        this("");
    }

    /**
     * Create a label with the specified text and no style.
     * @param text  Text to display
     */
    public AlchemistLabel(String text) {
        this(text, DEFAULT_STYLE);
    }

    public AlchemistLabel(String text, String customIconPath) {
        this(text, CUSTOM_STYLE, SwingConstants.LEADING, customIconPath);
    }

    /**
     * Create a label with the specified style and no label.
     * @param style     Available style, see constants
     */
    public AlchemistLabel(int style) {
        this("", style);
    }

    /**
     * Create a label with the specified style and text.
     * @param text      Initail text
     * @param style     Initial style of the label
     */
    public AlchemistLabel(String text, int style) {
        this(text, style, SwingConstants.LEADING);
    }

    /**
     * Create a label with the specified label style and alignment.
     * @param text                  Text to display
     * @param style                 Style of the label
     * @param horizontalAlignment   Alignment
     */
    public AlchemistLabel(String text, int style, int horizontalAlignment) {
        this(text, style, horizontalAlignment, "");
    }

    public AlchemistLabel(String text, int style, int horizontalAlignment, String customIconPath) {
        // The fields must be set before initialize, because refreshIcon reads style and
        // customPath.
        super (text, horizontalAlignment);
        this.style = style;
        this.customPath = customIconPath;
        this.initialize();
    }

    private void initialize() {
        this.setBackground(Color.WHITE);
        // Kept non-opaque so Swing does not fill the whole rectangle; the background colour shows
        // only inside the rounded shape painted below.
        this.setOpaque(false);
        this.setBorder(
                BorderFactory.createEmptyBorder(2, 5, 2, 5)
        );
        this.refreshIcon();
    }

    /**
     * Overriden.
     * @param g     The Graphics to use
     */
    @Override
    protected void paintComponent(Graphics g) {
        if (this.decorated) {
            // Drawing on a copy keeps the antialiasing hint and colour changes out of the Graphics
            // that super.paintComponent uses for text and icon.
            Graphics2D g2 = (Graphics2D)g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(this.getBackground());
            // Width and height are reduced by 1 so the one-pixel outline stays inside the
            // component bounds; 15 is the arc diameter of the corners.
            g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 15, 15);
            g2.setColor(Color.GRAY);
            g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 15, 15);
            g2.dispose();
        }
        // Called after the rounded background so that the text and icon are drawn on top of it.
        super.paintComponent(g);
    }

    /**
     * @return  True if the label is decorated, else false
     */
    public boolean isDecorated() {
        return decorated;
    }

    /**
     * Set weather the label is decorated or not. The default is TRUE.
     * @param decorated     New value
     */
    public void setDecorated(boolean decorated) {
        this.decorated = decorated;
        this.repaint();
    }

    /**
     * @return  The current style usef for this label
     */
    public int getStyle() {
        return style;
    }

    /**
     * Set the label style. (Font, style, icon)
     * @param style     Style, see constants
     */
    public void setStyle(int style) {
        // The icon and foreground follow straight away. No repaint is called here; setIcon handles
        // that itself.
        this.style = style;
        this.refreshIcon();
    }

    private void refreshIcon() {
        switch (this.style) {
            case INFORMATION_STYLE:
                this.setForeground(Color.BLUE);
                // Unlike the custom branch, the built-in styles pass getResource straight to
                // ImageIcon with no null check, so these four images have to be on the classpath.
                this.setIcon(new ImageIcon(getClass().getResource(INFORMATION_ICON_PATH)));
                break;
            case QUESTION_STYLE:
                this.setForeground(Color.GREEN);
                this.setIcon(new ImageIcon(getClass().getResource(QUESTION_ICON_PATH)));
                break;
            case WARNING_STYLE:
                this.setForeground(Color.ORANGE);
                this.setIcon(new ImageIcon(getClass().getResource(WARNING_ICON_PATH)));
                break;
            case ERROR_STYLE:
                this.setForeground(Color.RED);
                this.setIcon(new ImageIcon(getClass().getResource(ERROR_ICON_PATH)));
                break;
            case CUSTOM_STYLE:
                // A null path is allowed here and gives no icon rather than an exception.
                URL url = (customPath != null) ? getClass().getResource(customPath) : null;
                // The custom style leaves the foreground colour as it was, so switching from
                // another style keeps that style's text colour.
                this.setIcon((url != null) ? new ImageIcon(url) : null);
                break;
            case DEFAULT_STYLE:
            default:
                this.setForeground(Color.BLACK);
                this.setIcon(null);
        }
    }

}
