/*
 * Builds a toggle button for one chemical element that shows either plain text or a square icon
 * drawn at runtime. When symbol drawing is on, a shared base image is loaded from the classpath,
 * and two icons are painted: a normal one on the button's background color and a selected one on a
 * translucent highlight. All buttons share the big/small size flag, fonts and base image. Each
 * icon is redrawn with whichever size that flag selects.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.AtomSM;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.ImageIcon;

public class AtomButton extends SketchToggleButton {

	private static String ICON_RESOURCE_BIG = "/beldetia/icons/marvin/empty24.png";
	private static String ICON_RESOURCE_SMALL = "/beldetia/icons/marvin/empty16.png";
	
	private static int ICON_SIZE_BIG = 24;
	private static int ICON_SIZE_SMALL = 16;
	
	private static int FONT_SIZE_BIG = 13;
	private static int FONT_SIZE_SMALL = 9;
	
	/**
	 * Static, so this one size flag governs every AtomButton, not just the one whose setLargeIcon
	 * was called.
	 */
	private static boolean bigIcon = true;	
	/**
	 * Alpha 105 of 255 lets the base image under the selected icon's fill show through.
	 */
	private static Color highlightColor = new Color(252, 163, 17, 105);	
	
	private Color backgroundColor;
	private Color foregroundColor;
	
	/**
	 * Shared by all buttons; it stays null until a button is built with isDrawSym true and the
	 * resource is found.
	 */
	static ImageIcon iconShape = null;
	
	static Font bigFont = new Font("Tahoma", Font.BOLD, FONT_SIZE_BIG);
	static Font smallFont = new Font("Tahoma", Font.BOLD, FONT_SIZE_SMALL);
	
	static RenderingHints renderHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING,
	                     RenderingHints.VALUE_ANTIALIAS_ON);

	private int atNo = 0;
	private String label = "";
	
	/**
	 * With isDrawSym the symbol is painted into the icons and the button text is cleared, so only
	 * the icon shows; otherwise the symbol is plain button text and no icon is built.
	 */
	public AtomButton(String sym, boolean isDrawSym, int atNo, AtomSM sm) {
		super(sym, sm.getMol());
		this.atNo = atNo;
		this.label = sym;

		if(isDrawSym) {
			setIconImage();
			setIcon();	
			setText(null);
		} else {
			setText(sym);
		}
	}
	
	public int getAtNo() { return atNo; }
	public Color getBackgroundColor() { return backgroundColor; }
	public void setBackgroundColor(Color backgroundColor) { this.backgroundColor = backgroundColor; }
	
	public Color getForegroundColor() { return foregroundColor; }
	public void setForegroundColor(Color foregroundColor) { this.foregroundColor = foregroundColor; }
	
	public void updateIcon() {
		setIcon();
	}
	
	/**
	 * If the resource is missing, only a message is printed and iconShape keeps its earlier value,
	 * so drawing goes on without a base image.
	 */
	private static void setIconImage() {
		try {
			URL url = AtomButton.class.getResource(getIconResource());
			if(url != null) {
				iconShape = new ImageIcon(url);
			} else {
				System.err.println("null icon");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	private void setIcon() {
		// Square images of the current icon size with an alpha channel, so unpainted pixels stay
		// transparent.
		BufferedImage normal = new BufferedImage(getIconSize(), getIconSize(), BufferedImage.TYPE_4BYTE_ABGR);	
		drawIcon(normal, label, false);		
		BufferedImage over = new BufferedImage(getIconSize(), getIconSize(), BufferedImage.TYPE_4BYTE_ABGR);	
		drawIcon(over, label, true);
		setIcon(new ImageIcon(normal));
		setSelectedIcon(new ImageIcon(over));
		setBorder(null);
	}
	
	/**
	 * The steps are layered: base image first, then a full-square fill, then the centred symbol in
	 * the foreground color.
	 */
	private void drawIcon(java.awt.Image image, String sym, boolean overIcon) {		
		Graphics graphics = image.getGraphics();
		if (iconShape != null) {
			graphics.drawImage(iconShape.getImage(), 
							   0, 
							   0, 
							   iconShape.getIconWidth(), 
							   iconShape.getIconHeight(), null);
		}
		int m = getIconSize();
		if (overIcon) {
			graphics.setColor(highlightColor);
			graphics.fillRect(0, 0, m, m);
		} else {
			graphics.setColor(backgroundColor);
			graphics.fillRect(0, 0, m, m);
		}
		graphics.setColor(foregroundColor);
		((Graphics2D)graphics).setRenderingHints(renderHints);
		graphics.setFont(getUsedFont());
		Rectangle2D bound = graphics.getFontMetrics().getStringBounds(sym, graphics);
		// Centres the text in the m by m square, one pixel right of centre: with m 24, a 10-wide
		// and 16-high string gives x = 8 and a baseline at 4 + ascent.
		graphics.drawString(sym, (int)((m - bound.getWidth()) / 2.0) + 1,
								 (int)((m - bound.getHeight()) / 2.0) + graphics.getFontMetrics().getAscent());
	}


	private static int getIconSize() { return bigIcon ? ICON_SIZE_BIG : ICON_SIZE_SMALL; }
	private static String getIconResource() { return bigIcon ? ICON_RESOURCE_BIG : ICON_RESOURCE_SMALL; }
	private static Font getUsedFont() { return bigIcon ? bigFont : smallFont; }
	/**
	 * The new size holds for all buttons, but only this button's icons are rebuilt, and only if a
	 * base image was already loaded.
	 */
	public void setLargeIcon(boolean isLarge) {
		bigIcon = isLarge;
		if(iconShape!=null) {
			setIconImage();
			setIcon();
		}	
	}
	
}
