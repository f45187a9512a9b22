package beldetia.alchemist.utils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class AlchemistGraphicsUtilities {
	
	 public static Color ALCHEMIST_TOOLTIP_BGR = new Color(255, 250, 180); 

	/**
	 * Orange colour.<br/>
	 * <table border = 1>
     * <tr><td>Red</td><td>=</td><td> 253 </td></tr>
     * <tr><td>Green</td><td>=</td><td> 182 </td></tr>
     * <tr><td>Blue</td><td>=</td><td> 64 </td></tr>
     * </table>
	 */
	public static final  Color ALCHEMIST_ORANGE = new Color(253, 182, 64);
	
	/**
	 * Gray colour.<br/>
	 * <table border = 1>
     * <tr><td>Red</td><td>=</td><td> 192 </td></tr>
     * <tr><td>Green</td><td>=</td><td> 192 </td></tr>
     * <tr><td>Blue</td><td>=</td><td> 192 </td></tr>
     * </table>
	 */
	public static final  Color ALCHEMIST_GRAY = new Color(192, 192, 192);
	
	/**
	 * The starting colour in a gradient used as the sidebar
	 * background.<br/>
	 * <table border = 1>
     * <tr><td>Red</td><td>=</td><td> 36 </td></tr>
     * <tr><td>Green</td><td>=</td><td> 130 </td></tr>
     * <tr><td>Blue</td><td>=</td><td> 156 </td></tr>
     * </table>
	 */
	public static final  Color ALCHEMIST_SIDEBAR_BGR_GRADIENT1 = new Color(36, 130, 156);
	
	/**
	 * The ending colour in a gradient used as the sidebar
	 * background.<br/>
	 * <table border = 1>
     * <tr><td>Red</td><td>=</td><td> 60 </td></tr>
     * <tr><td>Green</td><td>=</td><td> 146 </td></tr>
     * <tr><td>Blue</td><td>=</td><td> 169 </td></tr>
     * </table>
	 */
	public static final  Color ALCHEMIST_SIDEBAR_BGR_GRADIENT2 = new Color(60, 146, 169);
	
	/**
	 * Dash pattern of a BasicStroke.
	 */
	private final static float[] dash1 = {5.0f};
	
	/**
	 * Dot pattern of a BasicStroke.
	 */
	private final static float[] dot1 = {1.0f};
	
	/**
	 * Dashed stroke.
	 */
	public static final  BasicStroke dashedStroke = new BasicStroke(1f, BasicStroke.CAP_BUTT, 
			BasicStroke.JOIN_MITER, 5.0f, dash1, 0.0f);
	
	/**
	 * Dotted stroke.
	 */
	public static final  BasicStroke dottedStroke = new BasicStroke(1f, BasicStroke.CAP_BUTT, 
			BasicStroke.JOIN_MITER, 1.0f, dot1, 0.0f);
	
	/**
	 * Default solid stroke.
	 */
	public static final  BasicStroke normalStroke = new BasicStroke();
	
	

	
	/**
     * Creates a faded image of the given component by painting it and
     * covering it with a translucent white layer.
     *
     * @param component  component that will be used in creation of disabled
     * image
     *
     * @return new buffered image
     */
    public static BufferedImage createDisabledImage(Component component) {
        // Each side is at least 1 pixel, because BufferedImage rejects a width or height of zero,
        // which an unlaid-out component can have.
        final BufferedImage image = new BufferedImage(
                Math.max(1, component.getWidth()),
                Math.max(1, component.getHeight()),
                BufferedImage.TYPE_3BYTE_BGR);
        component.paint(image.getGraphics());
        Graphics g2 = image.getGraphics();
        // White at alpha 150 of 255 covers the painted component by about 59%, which gives the
        // faded look.
        g2.setColor(new Color(255, 255, 255, 150));
        g2.fillRect(0, 0, image.getWidth(), image.getHeight());
        g2.dispose();

        return image;
    }
    
	/**
	 * Returns the greyscale version of the provided Color.
	 * 
	 * <p>
	 * <table border="0">
	 * <tr><td>r = red value </td></tr>
	 * <tr><td>g = green value </td></tr>
	 * <tr><td>b = blue value </td></tr>
	 * <tr><td>c = (r + g + b) / 3</td></tr>
	 * </table>
	 * </p>
	 * 
	 * <p><table border="0">
	 * <tr><td>red = c</td></tr>
	 * <tr><td>green = c</td></tr>
	 * <tr><td>blue = c</td></tr>
	 * </table></p>
	 * 
	 * @param c the Color to process.
	 * @return greyscale version of c.
	 */
    public static Color greyscale(Color c) {
		int r = c.getRed();
		int g = c.getGreen();
		int b = c.getBlue();
		// This is a plain average with integer division; for example, (253, 182, 64) gives 166.
		int c2 = (r + g + b) / 3;
		return new Color(c2, c2, c2);
	}

    /**
     * Draws the specified string centered on the specified component.
     * Can handle string with multiple lines seperated by '\n'.
     * 
     * @param canvas Canvas to draw the sting on
     * @param message Message to draw
     * @param c Color to draw the string with
     * @param width component's width
     * @param height component's height
     */
    public static void renderMessageOnComponent(final Graphics canvas, final String message, final Color c,
            final int width, final int height) {
        // A copy of the Graphics is used, so the caller's colour and settings are left unchanged;
        // it is disposed at the end.
        final Graphics2D g2d = (Graphics2D) canvas.create();
        g2d.setColor(c);

        final String[] text = message.split("\n");

        // Line height comes from the whole message, plus a 5-pixel gap between lines.
        final float spacing = g2d.getFontMetrics(g2d.getFont()).getLineMetrics(message, g2d).getHeight() + 5f;
        // The block of lines is centred vertically, and the baseline is moved down by two thirds
        // of a line. For example, with height 100, two lines and a spacing of 20, the first
        // baseline falls at 30 + 13.3, about 43.3.
        float y = (((height - text.length * spacing) / 2) + (2f * spacing / 3f));

        for (int i = 0; i < text.length; i++) {
            // Each line is centred on its own, using integer division of the free width.
            final float x = (width - g2d.getFontMetrics(g2d.getFont()).stringWidth(text[i])) / 2;
            g2d.drawString(text[i], x, y + i * spacing);
        }
        g2d.dispose();
    }

}
