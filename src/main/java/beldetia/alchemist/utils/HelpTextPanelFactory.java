/*
 * Builds a small help box: a bold title label above a read-only, word-wrapping text area, both
 * transparent, on a panel that paints its own white rounded rectangle with a gray outline behind
 * them.
 */
package beldetia.alchemist.utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Create a simple panel with a title and text for small help.
 * 
 */
public class HelpTextPanelFactory {

	/**
	 * private constructor
	 */
	private HelpTextPanelFactory() {
		// nothing
	}

	/**
	 * Create a new panel with set title and text
	 * 
	 * @param title
	 *          title text
	 * @param helpText
	 *          help
	 * @return panel
	 */
	public static JPanel getNewHelpTextPanel(String title, String helpText) {

		JLabel titleLabel = new JLabel(title);
		titleLabel.setFont(new Font("Arial", Font.BOLD, 12));
		titleLabel.setBackground(Color.WHITE);
		titleLabel.setForeground(Color.BLACK);
		// Not opaque, so the label's white background is never filled and the panel's rounded box
		// shows through.
		titleLabel.setOpaque(false);

		JTextArea helpTextArea = new JTextArea();
		helpTextArea.setEditable(false);
		helpTextArea.setFont(new Font("Arial", Font.PLAIN, 12));
		helpTextArea.setBackground(Color.WHITE);
		helpTextArea.setForeground(Color.BLACK);
		helpTextArea.setLineWrap(true);
		helpTextArea.setOpaque(false);
		helpTextArea.setMargin(new Insets(0, 0, 0, 0));
		// Wrapping at word boundaries lets long help text fit the panel width without a horizontal
		// scrollbar.
		helpTextArea.setWrapStyleWord(true);
		helpTextArea.setText(helpText);

		JPanel panel = new JPanel() {
			private static final long serialVersionUID = -8078557627373844282L;

			@Override
			public void paintComponent(Graphics g) {
				Graphics2D g2d = (Graphics2D) g;
				g2d.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
				g2d.setColor(new Color(0xFF, 0xFF, 0xFF));
				// The box is inset 5 px on the left, top and right and ends 1 px above the bottom;
				// a 200 px wide panel gives a box from x 5 to x 195.
				g2d.fillRoundRect(5, 5, (this.getWidth() - 10), this.getHeight() - 6, 16, 16);
				g2d.setColor(Color.GRAY);
				g2d.drawRoundRect(5, 5, (this.getWidth() - 10), this.getHeight() - 6, 16, 16);
				// Antialiasing is switched back off so what super.paintComponent draws on this
				// Graphics is not smoothed.
				g2d.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF));
				super.paintComponent(g2d);
			}
		};

		panel.setLayout(new BorderLayout());
		// The 10 px border keeps the title and text inside the box, which is inset only 5 px.
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		// A non-opaque panel lets the parent show through the corners outside the rounded
		// rectangle.
		panel.setOpaque(false);

		panel.add(titleLabel, BorderLayout.NORTH);
		panel.add(helpTextArea, BorderLayout.CENTER);
		return panel;
	}
}
