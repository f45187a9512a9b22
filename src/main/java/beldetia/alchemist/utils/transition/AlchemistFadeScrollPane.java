/*
 * Fades the scroll bars in and out by painting each bar normally and then covering it with a
 * rectangle in the viewport's background colour. The rectangle's alpha is one minus the shared
 * opacity. A 50 ms Swing timer moves the opacity toward 1 or 0 and repaints, and the two start
 * methods choose the direction before restarting the timer.
 */
package beldetia.alchemist.utils.transition;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.Timer;

public class AlchemistFadeScrollPane extends JScrollPane implements AlchemistTransition {

	private static final long serialVersionUID = -657701341518231645L;

	/**
	 * Step applied on each tick; at 0.1 a full fade takes about ten ticks, roughly half a second.
	 */
	float increment = 0.1f;
	boolean fadeIn = true;
	/**
	 * Read by both scroll bar paint methods: 0 leaves a bar fully covered by the overlay, 1 leaves
	 * it uncovered, and the starting 0 means the bars begin hidden.
	 */
	float opacity = 0.0f;

	private Timer fadeTimer = new Timer(50, new ActionListener() {

		public void actionPerformed(ActionEvent e) {
			if (fadeIn) {
				// Fade In
				if (horizontalScrollBar != null) {
					horizontalScrollBar.setVisible(true);
				}
				if (verticalScrollBar != null) {
					verticalScrollBar.setVisible(true);
				}
				opacity += increment;
				// Clamping keeps the overlay alpha, one minus opacity, inside the 0 to 1 range the
				// Color constructor accepts, and stopping here ends the animation.
				if (opacity >= 1.0f) {
					opacity = 1.0f;
					fadeTimer.stop();
				}
			} else {
				// Fade Out
				opacity -= increment;
				if (opacity <= 0.0f) {
					opacity = 0.0f;
					fadeTimer.stop();
					if (horizontalScrollBar != null) {
						horizontalScrollBar.setVisible(true);
					}
					if (verticalScrollBar != null) {
						verticalScrollBar.setVisible(true);
					}
				}
			}
			repaint();
		}
	});

	public AlchemistFadeScrollPane() {
		this(null, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	}

	public AlchemistFadeScrollPane(final Component view) {
		this(view, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	}

	public AlchemistFadeScrollPane(final int vsbPolicy, final int hsbPolicy) {
		this(null, vsbPolicy, hsbPolicy);
	}

	public AlchemistFadeScrollPane(final Component view, final int vsbPolicy, final int hsbPolicy) {
		super(view, vsbPolicy, hsbPolicy);
	}

	@Override
	public JScrollBar createHorizontalScrollBar() {
		// Fade horizontal ScrollBar in and out on mouse entry and exit
		return new JScrollBar(JScrollBar.HORIZONTAL) {

			@Override
			public void paint(Graphics g) {
				super.paint(g);
				Graphics2D g2 = (Graphics2D) g.create();
				// Inside this anonymous bar, getViewport resolves to the enclosing scroll pane, so
				// the overlay matches the content's background; the bar's own background is used
				// when there is no viewport.
				float[] colors = getViewport() == null ? getBackground().getColorComponents(null) : getViewport().getBackground().getRGBColorComponents(null);
				g2.setColor(new Color(colors[0], colors[1], colors[2], 1.0f - opacity));
				g2.fillRect(0, 0, getWidth(), getHeight());
				g2.dispose();
			}
		};
	}

	@Override
	public JScrollBar createVerticalScrollBar() {
		// Fade vertical ScrollBar in and out on mouse entry and exit
		return new JScrollBar(JScrollBar.VERTICAL) {

			@Override
			public void paint(Graphics g) {
				super.paint(g);
				Graphics2D g2 = (Graphics2D) g.create();
				float[] colors = getViewport() == null ? getBackground().getColorComponents(null) : getViewport().getBackground().getRGBColorComponents(null);
				g2.setColor(new Color(colors[0], colors[1], colors[2], 1.0f - opacity));
				g2.fillRect(0, 0, getWidth(), getHeight());
				g2.dispose();
			}
		};
	}

	public void startTransition() {
		fadeIn = true;
		// restart drops any pending tick, so reversing mid-fade continues from the current opacity
		// instead of jumping to an end.
		fadeTimer.restart();
	}

	public void fadeIn() {
		startTransition();
	}

	public void startTransitionReversed() {
		fadeIn = false;
		fadeTimer.restart();
	}

	public void fadeOut() {
		startTransitionReversed();
	}

	public float getIncrement() {
		return increment;
	}

	public void setIncrement(final float increment) {
		// Kept non-negative because direction comes only from fadeIn; with a negative step the
		// value would move away from the bound that stops the timer.
		this.increment = Math.abs(increment);
	}

}
