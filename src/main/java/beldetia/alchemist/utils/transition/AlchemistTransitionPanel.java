/*
 * Shows a primary component as a card and animates it with a value from 0 to 1 that a 50 ms Swing
 * timer steps by the increment before repainting. paint reads that value. With FADE it covers the
 * primary with its background or the secondary component, whose transparency grows as the value
 * rises. With SLIDE_DOWN it shifts the primary upward by the uncovered fraction of the height.
 * When effects are disabled the start methods do nothing, so the value stays where it last
 * stopped.
 */
package beldetia.alchemist.utils.transition;

import java.awt.AlphaComposite;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * A simple panel class that is capable of showing another component during a fade animation. The panel also supports the SLIDE_DOWN effect, and effects can be toggled if needed.
 */
public class AlchemistTransitionPanel extends JPanel implements AlchemistTransition {
	
	public enum TransitionEffect {
		FADE, SLIDE_DOWN;
	}

	private static final long serialVersionUID = 1662785924871585445L;

	float increment = 0.1f;
	boolean normalPlay = true;
	/**
	 * Starts at 0, so until a forward transition runs the primary is fully covered or shifted out
	 * of view.
	 */
	float value = 0.0f;
	private TransitionEffect effect = TransitionEffect.FADE;
	private final Component secondaryComponent;
	private boolean effectEnabled = true;
	
	private Timer animationTimer = new Timer(50, new ActionListener() {

		public void actionPerformed(ActionEvent e) {
			if (normalPlay) {
				// Fade In
				value += increment;
				if (value >= 1.0f) {
					value = 1.0f;
					animationTimer.stop();
				}
			} else {
				// Fade Out
				value -= increment;
				if (value <= 0.0f) {
					value = 0.0f;
					animationTimer.stop();
				}
			}
			repaint();
		}
	});

	public AlchemistTransitionPanel(final Component component) {
		this(component, null);
	}
	
	/**
	 * Creates a new transition panel for the primary component and an optional secondary component shown during the transition.
	 */
	public AlchemistTransitionPanel(final Component primaryComponent, final Component secondaryComponent) {
		super(new CardLayout());
		setBorder(null);
		// The card layout shows the first card added, so the secondary card stays hidden and is
		// only drawn by hand in paint.
		add(primaryComponent, "primary");
		this.secondaryComponent = secondaryComponent;
		if (secondaryComponent != null) {
			add(secondaryComponent, "secondary");
			primaryComponent.addComponentListener(new ComponentAdapter() {
				@Override
				public void componentResized(ComponentEvent e) {
					secondaryComponent.setSize(primaryComponent.getSize());
				}
			});
		}
	}
	
	public void startTransition() {
		if (effectEnabled) {
			normalPlay = true;
			animationTimer.restart();
		}
	}

	public void startTransitionReversed() {
		if (effectEnabled) {
			normalPlay = false;
			animationTimer.restart();
		}
	}
	
	public float getIncrement() {
		return increment;
	}
	
	public void setIncrement(final float increment) {
		this.increment = Math.abs(increment);
	}
	
	public void setEffect(final TransitionEffect effect) {
		this.effect = effect;
		repaint();
	}
	
	public TransitionEffect getEffect() {
		return effect;
	}
	
	@Override
	public void paint(final Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		if (secondaryComponent == null) {
			switch (effect) {
				case FADE:
					super.paint(g);
					float[] components = getBackground().getRGBComponents(null);
					// Overlay alpha is one minus value: at value 0.3 the background covers the
					// content at 70 percent opacity.
					g2.setColor(new Color(components[0], components[1], components[2], 1.0f - value));
					g2.fillRect(0, 0, getWidth(), getHeight());
					break;
				case SLIDE_DOWN:
					g2.setColor(getBackground());
					g2.fillRect(0, 0, getWidth(), getHeight());
					// Example: with height 200 and value 0.25 the offset is -150, so only the
					// bottom 50 pixels of the content show, at the top. g2 is a separate copy and
					// is not shifted.
					g.translate(0, -(int) (getHeight() * (1.0f - value)));
					super.paint(g);
					break;
			}
		} else {
			switch (effect) {
				case FADE:
					super.paint(g);
					// The secondary is drawn over the primary with alpha one minus value, so it
					// fades away as the value rises.
					AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f - value);
					g2.setComposite(composite);
					secondaryComponent.paint(g2);
					break;
				case SLIDE_DOWN:
					// The secondary is painted unshifted through g2 first, and the primary then
					// slides down over it.
					secondaryComponent.paint(g2);
					g.translate(0, -(int) (getHeight() * (1.0f - value)));
					super.paint(g);
					break;
			}
		}
		g2.dispose();
	}
	
	public void setEffectEnabled(final boolean enabled) {
		this.effectEnabled = enabled;
	}
	
	public boolean isEffectEnabled() {
		return effectEnabled;
	}
}
