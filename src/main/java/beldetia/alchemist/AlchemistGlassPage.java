/*
 * Fades a background image over a page as it is shown or hidden, using a Swing Timer that steps an
 * alpha value and a paint override that draws the image with that alpha. setVisible picks a fade
 * direction and starts the timer when fading is enabled and an image is set, otherwise it changes
 * visibility at once. Each change is reported through the AlchemistGlassPage_Fade property as
 * showing, hiding or stopped.
 */
package beldetia.alchemist;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * Provides glass page functionality by hiding / showing and fading components
 * 
 */
public abstract class AlchemistGlassPage extends AlchemistPage{

	private static final long serialVersionUID = 1836082717872977708L;

	public static final String PROPERTY_KEY_FADE = "AlchemistGlassPage_Fade";

	public static final int PROPERTY_VALUE_SHOWING = 1;
	public static final int PROPERTY_VALUE_HIDING = -1;
	public static final int PROPERTY_VALUE_STOPPED = 0;

	private Image backgroundImage = null;

	private int fadeDelay = 50;
	private float fadeStep = 0.25F;
	/**
	 * -1 lowers fadeValue toward 0, +1 raises it toward 1.
	 */
	private int fadeDirection = -1;

	private float fadeValue = 1.0F;
	private Composite fadeComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,fadeValue);

	boolean isFading = false;
	/**
	 * Passed as the old value of each fade property change, so listeners see the transition from
	 * the previous state.
	 */
	int lastFadePropertyValue = 0;

	private Timer fadeTimer = new Timer(fadeDelay,
			new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// With the default step of 0.25 a fade goes from 1 to 0 in four ticks, about 200 ms at
			// the 50 ms delay.
			fadeValue+=fadeDirection*fadeStep;

			if(fadeValue>1) {
				fadeValue=1;
			}

			if(fadeValue<0) {
				fadeValue=0;
			}

			fadeComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,fadeValue);

			// The clamping above makes the end values exact, so this test ends the fade; a fade
			// toward 1 is a hide, so the page is only hidden now, through the superclass to bypass
			// this class's setVisible.
			if(fadeValue==1 || fadeValue==0) {
				fadeTimer.stop();
				if(fadeDirection==1)
					AlchemistGlassPage.super.setVisible(false);
				firePropertyChange(PROPERTY_KEY_FADE,lastFadePropertyValue,PROPERTY_VALUE_STOPPED);
				lastFadePropertyValue = PROPERTY_VALUE_STOPPED;
			}
			repaint();
		}});

		public boolean isFadingEnabled() {
			return isFading;
		}

		public void setFadingEnabled(boolean isFadingEnabled) {
			this.isFading = isFadingEnabled;
		}

		/**
		 * Set a graphic to be used as the background image.
		 * 
		 * @param image
		 */
		public void setGlassImage(Image image) {
			backgroundImage = image;
		}

		/**
		 * Sets the visibility of this glass page. This is done with fade if background image is set and isFading is true
		 */
		@Override
		public void setVisible(boolean aFlag) {
			// Stopping first lets a new call reverse a running fade from its current fadeValue.
			fadeTimer.stop();
			if(isFading && backgroundImage!=null) {
				if(aFlag) {
					fadeDirection = -1;
					super.setVisible(true);
					firePropertyChange(PROPERTY_KEY_FADE,lastFadePropertyValue,PROPERTY_VALUE_SHOWING);
					lastFadePropertyValue = PROPERTY_VALUE_SHOWING;
				} 
				else {
					fadeDirection = 1;
					firePropertyChange(PROPERTY_KEY_FADE,lastFadePropertyValue,PROPERTY_VALUE_HIDING);
					lastFadePropertyValue = PROPERTY_VALUE_HIDING;
				}
				fadeComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,fadeValue);
				fadeTimer.start();
			} else {
				firePropertyChange(PROPERTY_KEY_FADE,lastFadePropertyValue,PROPERTY_VALUE_STOPPED);
				lastFadePropertyValue = PROPERTY_VALUE_STOPPED;
				// Without fading, fadeValue is set where a finished fade would leave it: 0 when
				// shown, 1 when hidden.
				fadeValue = aFlag?0:1;
				super.setVisible(aFlag);
			}
		}

		public int getFadeDelay() {
			return fadeDelay;
		}

		public void setFadeDelay(int fadeDelay) {
			this.fadeDelay = fadeDelay;
		}

		public float getFadeStep() {
			return fadeStep;
		}

		public void setFadeStep(float fadeStep) {
			this.fadeStep = fadeStep;
		}

		@Override
		public void paint(Graphics g) {
			super.paint(g);
			if(backgroundImage!=null && isFading) {
				Graphics2D g2 = (Graphics2D)g.create();
				g2.setComposite(fadeComposite);
				// Translating by the negative position draws the image at the parent's origin
				// rather than at this component's own corner.
				g2.translate(-getX(), -getY());
				g2.drawImage(backgroundImage, 0, 0, null);
				g2.dispose();
			}
		}

}
