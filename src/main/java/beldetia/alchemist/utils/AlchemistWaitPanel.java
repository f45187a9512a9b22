package beldetia.alchemist.utils;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * A componente to paint a simple busy animation.<br/>
 * Displays a colored wheel and/or a progress bar with different effects.
 */
public class AlchemistWaitPanel extends JPanel {

	/** silence the deserializer */
	private static final long serialVersionUID = -7381714533289285787L;

	/** Flat gaugebar without bevels */
	public static final int FLAT_BAR = 0;
	/** Shaded gaugebar with bevel on top */
	public static final int SHADED_BAR = 1;
	/** Gaugebar with bevel */
	public static final int EDGED_BAR = 2;
	/** Gaugebar with beam effect on top */
	public static final int BEAM_BAR = 3;
	/** Candybar gaugebar */
	public static final int BRICK_BAR = 4;

	/** angles to paint the strips at */
	private static final float[] wheelThetas = { 0, ((float) Math.PI / 6f) * 1,
			((float) Math.PI / 6f) * 2, ((float) Math.PI / 6f) * 3, ((float) Math.PI / 6f) * 4,
			((float) Math.PI / 6f) * 5, ((float) Math.PI / 6f) * 6, ((float) Math.PI / 6f) * 7,
			((float) Math.PI / 6f) * 8, ((float) Math.PI / 6f) * 9, ((float) Math.PI / 6f) * 10,
			((float) Math.PI / 6f) * 11 };

	/**
	 * default wheel colors with low alpha gradient to create a color wheel
	 * effect
	 */
	private int[] wheelColors = { 0x3FB4B4B4, 0x4FB4B4B4, 0x5FB4B4B4, 0x6FB4B4B4, 0x7FB4B4B4, 0x8FB4B4B4,
			0x9FB4B4B4, 0xAFB4B4B4, 0xBFB4B4B4, 0xCFB4B4B4, 0xDFB4B4B4, 0xEFB4B4B4 };

	/** gradient colors for 3D shading on the gaugebar */
	private int[] barGauge3DEffectColors = { 0x00000000, 0x32000000 };

	/** gradient colors for beam effect on the gaugebar */
	private int[] barGaugeBeamEffectColors = { 0x00000000, 0x46000000, 0x96000000 };

	/** transparent white and mostly opaque white */
	private int[] barPulseColors = { 0xFFFFFF, 0xC8FFFFFF };

	/** default color under gaugebar */
	private int barBackgroundColor = 0x00000000;

	/** gradient colors for the gaugebar */
	private int[] barGaugeColors = { 0xFF808080, 0xFFC0C0C0 };

	/** maximal wheel diameter */
	private int maxWeelSize = 150;

	/** minimal wheel diameter */
	private int minWeelSize = 25;

	/** height of the bar */
	private int barHeight = 24;

	/** diameter of the wheel */
	private int wheelSize = 0;

	/**
	 * Number of barHeight-wide slots across the bar, rounded up. It is set in repositionDrawings
	 * and used by both the stripe and the brick loops.
	 */
	private int candybarStripeCount = 0;

	/**
	 * Horizontal shift of the unbounded stripes. It stays in 0..2*barHeight-1, one stripe plus one
	 * gap.
	 */
	private int candyOffset = 0;
	
	/**
	 * Position of the sliding pulse. It stays in 0..4*barRect.width-1, and the pulse is painted
	 * only while it lies over the bar.
	 */
	private int pulseOffset = 0;

	/** position of the bar 0 is top and 1 is bottom */
	private float barVAlgin = 0.5f;

	/** to draw every other frame on the wheel */
	private boolean skipWheel = true;

	/**
	 * The gradients below use the barHeight in effect at construction. setBarHeight rebuilds them
	 * because their end points depend on it.
	 */
	private GradientPaint barGaugeShadePaint = new GradientPaint(0, 0, new Color(barGauge3DEffectColors[0],
					true), 0, barHeight, new Color(barGauge3DEffectColors[1], true));

	private GradientPaint barGaugeBeam1Paint = new GradientPaint(0, 0, new Color(barGaugeBeamEffectColors[0],
					true), 0, barHeight / 2, new Color(barGaugeBeamEffectColors[1], true));

	private GradientPaint barGaugeBeam2Paint = new GradientPaint(0, barHeight / 2, new Color(barGaugeBeamEffectColors[2],
					true), 0, barHeight, new Color(barGaugeBeamEffectColors[1], true));

	/**
	 * Both ends sit at 0,0 until repositionDrawings replaces this with a gradient across the bar
	 * width, which the constructor already triggers.
	 */
	private GradientPaint barGaugePaint = new GradientPaint(0, 0, new Color(barGaugeColors[0],
					true), 0, 0, new Color(barGaugeColors[1], true));

	private GradientPaint barPulse1Paint = new GradientPaint(0, 0, new Color(barPulseColors[0],
					true), barHeight / 2, 0, new Color(barPulseColors[1], true));

	private GradientPaint barPulse2Paint = new GradientPaint(barHeight / 2, 0, new Color(barPulseColors[1],
					true), barHeight, 0, new Color(barPulseColors[0], true));

	/** displayRect for the bar */
	private Rectangle barRect = new Rectangle(0, 0, 0, 0);

	/** posititon for the wheel */
	private Point wheelTopLeft = new Point(0, 0);

	/** optional backgroundpicture */
	private Image backgroundImage = null;

	/** if the wheel should be drawn */
	private boolean wheelVisible;

	/** if the progress bar should be drawn */
	private boolean barVisible;

	/** if the progress bar's bar should be animated as if pulsing */
	private boolean barPulsing;
	
	/** progress bar style, FLAT_BAR, SHADED_BAR, EDGED_BAR, BEAM_BAR, BRICK_BAR */
	private int barStyle = SHADED_BAR;

	/**
	 * The progressbars fillgrade from 0 to 1<br/>
	 * If the progress is a negative number then the bar will display an
	 * unlimited animation
	 */
	private float progress = -1f;

	/** to suspend the animation while the package is out of use */
	private boolean timerStatusBeforeHide = true;

	/** the refresh interval to animate */
	private final static int REFRESH_TIMER_INTERVAL = 50;

	/**
	 * the animation timer will redraw the display and apply animations in set
	 * intervals
	 */
	private Timer animationTimer = new Timer(REFRESH_TIMER_INTERVAL, new ActionListener() {

		// A Swing Timer fires on the event dispatch thread, the same thread that runs
		// paintComponent.
		@Override
		public void actionPerformed(ActionEvent e) {
			if (wheelVisible) {
				// Toggling before the test makes the wheel step on every second tick, that is
				// every 100 ms, so 12 colors go round once in 1.2 s. Since skipWheel starts true,
				// the first tick does not rotate.
				skipWheel = !skipWheel;
				if (skipWheel) {
					recalculateWheel();
				}
			}
			// The stripe offset only advances for exactly -1. Other values outside 0..1 still
			// paint stripes, but the stripes stand still.
			if (barVisible && progress == -1.0f) {
				recalculateCandy();
			}
			if (barVisible && barPulsing){
				recalculatePulse();
			}
			repaint();
		}

	});

	/**
	 * Creates a new waitpanel with simple waitwheel
	 */
	public AlchemistWaitPanel() {
		// Wheel only, no bar.
		this(false, true);
	}

	/**
	 * Creates a new waitpanel with the set visibilities and default animations
	 * 
	 * @param barVisible
	 *          will show the gaugebar
	 * @param wheelVisible
	 *          will show the rotating wheel
	 */
	public AlchemistWaitPanel(boolean barVisible, boolean wheelVisible) {
		this.wheelVisible = wheelVisible;
		this.barVisible = barVisible;
		barPulsing = false;
		// With nothing to draw, the first ancestorAdded or componentShown does not start the
		// timer. Otherwise timerStatusBeforeHide starts true, so adding the panel starts the
		// animation without a call to start().
		if (!barVisible && !wheelVisible)
			timerStatusBeforeHide = false;
		addComponentListener(new ComponentListener() {

			@Override
			public void componentHidden(ComponentEvent e) {
				// The isAnimating check keeps a second hide from overwriting the saved running
				// state with false.
				if (isAnimating())
					setPaused(true);
			}

			@Override
			public void componentMoved(ComponentEvent e) {
			}

			@Override
			public void componentResized(ComponentEvent e) {
				repositionDrawings();
			}

			@Override
			public void componentShown(ComponentEvent e) {
				setPaused(false);
			}
		});
		addAncestorListener(new AncestorListener() {

			@Override
			public void ancestorAdded(AncestorEvent event) {
				setPaused(false);
			}

			@Override
			public void ancestorMoved(AncestorEvent event) {
			}

			@Override
			public void ancestorRemoved(AncestorEvent event) {
				if (isAnimating())
					setPaused(true);
			}
		});
		// This runs before the panel has a size. With a size of 0 the wheel gets minWeelSize, and
		// the bar gets width 0 and 0 stripe slots.
		repositionDrawings();
	}

	/** Start animation */
	public void start() {
		animationTimer.start();
	}

	/** Stop animation */
	public void stop() {
		animationTimer.stop();
	}

	/** If the animation is running */
	public boolean isAnimating() {
		return animationTimer.isRunning();
	}

	/**
	 * Pause or unpause animation
	 * 
	 * @param pause
	 */
	private void setPaused(boolean pause) {
		if (pause) {
			// Saves whether the timer was running, so unpausing resumes it only in that case.
			timerStatusBeforeHide = animationTimer.isRunning();
			animationTimer.stop();
		} else {
			if (timerStatusBeforeHide)
				animationTimer.restart();
		}
	}

	/** Step(rotate) the color wheel */
	private void recalculateWheel() {
		// Rotates the colors one place to the right, the last becoming the first, so each color
		// moves one tick clockwise.
		int tmp = wheelColors[wheelColors.length - 1];
		for (int i = wheelColors.length - 1; i > 0; i--) {
			wheelColors[i] = wheelColors[i - 1];
		}
		wheelColors[0] = tmp;
		repaint();
	}

	/** Shift the candy bars */
	private void recalculateCandy() {
		candyOffset++;
		// With barHeight 24 this counts 0..47 and wraps. The stripe pattern repeats every
		// 2*barHeight, so the wrap does not show.
		candyOffset = candyOffset % (2 * barHeight);
		repaint();
	}

	/** Slide the pulse */
	private void recalculatePulse() {
		// The step is width/16 by integer division. For a 300 px bar that is 18 px per tick; a
		// width under 16 gives 0, so the pulse does not move.
		pulseOffset += barRect.width / 16;
		// The cycle is four bar widths long, and the pulse shows only for offsets above width
		// minus height and below twice the width; the rest of the cycle is a pause. For width 300
		// and height 24 it shows between 276 and 600 of 0..1199.
		pulseOffset = pulseOffset % (4 * barRect.width);
		repaint();
	}
	
	/** Recalculate needed size and position for the bar and/or wheel */
	private void repositionDrawings() {
		// three quarters of the smaller dimension is given to the drawing area
		float bound = Math.min(this.getWidth(), this.getHeight()) * 0.75f;
		Point center = new Point(this.getWidth() / 2, this.getHeight() / 2);

		// The diameter is clamped into minWeelSize..maxWeelSize. For a 400x300 panel: bound 225,
		// diameter 150, top-left (125, 75).
		wheelSize = Math.min(maxWeelSize, Math.max(minWeelSize, (int) (bound)));
		wheelTopLeft.x = center.x - wheelSize / 2;
		wheelTopLeft.y = center.y - wheelSize / 2;

		barRect.height = barHeight;
		barRect.width = (int) (this.getWidth() * 0.75f);
		barRect.x = center.x - barRect.width / 2;
		// Only exactly 0 and 1 are special: 0 leaves one barHeight above the bar, and 1 leaves one
		// barHeight below it. Any other value centers the bar; for 400x300 that is x 50, y 138,
		// width 300.
		if (barVAlgin == 0)
			barRect.y = barHeight;
		else if (barVAlgin == 1.0f)
			barRect.y = getHeight() - barRect.height * 2;
		else
			barRect.y = center.y - barRect.height / 2;
		
		// The gauge gradient spans the whole bar width, so it is rebuilt whenever the width
		// changes.
		barGaugePaint = new GradientPaint(0, 0, new Color(barGaugeColors[0],
				true), barRect.width, 0, new Color(barGaugeColors[1], true));
		
		// For width 300 and height 24: ceil(12.5) = 13 slots.
		candybarStripeCount = (int)Math.ceil((float)barRect.width / barRect.height);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// Drawn unscaled at the top-left corner, under the wheel and the bar.
		if (backgroundImage != null) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.drawImage(backgroundImage, 0, 0, null);
			g2.dispose();
		}

		Graphics2D gWheel = null;
		Graphics2D gBar = null;

		// create potential canvases for painting
		if (isAnimating() || (!barPulsing && barVisible)) {
			if (wheelVisible) {
				gWheel = (Graphics2D) g.create();
				gWheel.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				gWheel.translate(wheelTopLeft.x, wheelTopLeft.y);
			}

			if (barVisible) {
				gBar = (Graphics2D) g.create();
				gBar.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				gBar.translate(barRect.x, barRect.y);
			}
		}

		if (gWheel != null) {
			// Twelve ticks, one per wheelThetas entry, 30 degrees apart. Colors are picked with i
			// % length, so a shorter color array repeats.
			for (int i = 0; i < 12; i++) {
				Graphics2D gTick = (Graphics2D) gWheel.create();
				// Each tick rotates around the wheel center. For a diameter of 100 it is 6 px wide
				// at x 47 and reaches 25 px in from the rim.
				gTick.rotate(wheelThetas[i], wheelSize / 2, wheelSize / 2);
				gTick.setColor(new Color(wheelColors[i % wheelColors.length], true));
				// 1/16 is a somewhat suitable ratio for a thick line
				gTick.fillRoundRect(wheelSize / 2 - (wheelSize / 32), 0, wheelSize / 16, wheelSize / 4, wheelSize / 16,
						wheelSize / 16);
				gTick.dispose();
			}
			gWheel.dispose();
			gWheel = null;
		}

		if (gBar != null) {
			Graphics2D gBarBackground = (Graphics2D) gBar.create();
			gBarBackground.setColor(new Color(barBackgroundColor, true));
			gBarBackground.fillRect(0, 0, barRect.width, barRect.height);
			gBarBackground.dispose();
			// Values in 0..1 paint the bounded gauge; anything else paints the stripes.
			if (progress >= 0 && progress <= 1) {
				if (barStyle == BRICK_BAR) {
					Graphics2D gGauge = (Graphics2D) gBar.create();
					gGauge.clipRect(0, 0, barRect.width, barRect.height);
					// There is one extra slot because the brick pitch is narrower than a slot. For
					// width 300, height 24 and progress 0.5 this gives 7 bricks at a 22 px pitch,
					// each 19 px square and inset 3 px. The clip cuts off any brick past the right
					// edge.
					int length = (int) ((candybarStripeCount + 1) * progress);
					
					for (int i = 0; i < length; i++ ) {
						Graphics2D gBrick = (Graphics2D) gGauge.create();
						gBrick.setPaint(barGaugePaint);
						gBrick.fillRect(i * (barRect.height - 2) + 3, 3, barRect.height - 5, barRect.height - 5);
						gBrick.dispose();
					}
					gGauge.dispose();
				} else {
					Graphics2D gGauge = (Graphics2D) gBar.create();
					gGauge.setPaint(barGaugePaint);
					gGauge.fillRect(0, 0, (int) (barRect.width * progress), barRect.height);
					gGauge.dispose();
				}
				
				// The pulse is drawn only while it overlaps the bar, and it is clipped to the
				// filled part.
				if (barPulsing && (pulseOffset - barRect.width + barRect.height > 0) 
						&& (pulseOffset - barRect.width < barRect.width))	{
					Graphics2D gPulse = (Graphics2D) gBar.create();
					gPulse.clipRect(0, 0, (int)(barRect.width * progress), barRect.height);
					gPulse.translate(pulseOffset - barRect.width, 0);
					gPulse.setPaint(barPulse1Paint);
					// Two half-width gradients, transparent to white and back again, make one
					// barHeight-wide glint.
					gPulse.fillRect(0, 0, barRect.height / 2, barRect.height);
					gPulse.setPaint(barPulse2Paint);
					gPulse.fillRect(barRect.height / 2, 0, barRect.height / 2, barRect.height);
					gPulse.dispose();
				}
			} else {
				Graphics2D gGauge = (Graphics2D) gBar.create();
				gGauge.clipRect(0, 0, barRect.width, barRect.height);
				// Every second slot holds a stripe. Starting at -1 and running one past the count
				// keeps both ends covered after the -0.5 shear, which moves each row left by half
				// its y, and after the candyOffset shift.
				for (int i = -1; i < candybarStripeCount + 1; i+=2) {
					Graphics2D gStripe = (Graphics2D) gGauge.create();
					gStripe.shear(-0.5, 0);
					gStripe.setPaint(barGaugePaint);
					gStripe.fillRect(i * barRect.height + candyOffset, 0, barRect.height, barRect.height);
					gStripe.dispose();
				}
				gGauge.dispose();
			}
			
			Graphics2D gBarEffect = (Graphics2D) gBar.create();
			switch (barStyle) {
			case SHADED_BAR:
				gBarEffect.setPaint(barGaugeShadePaint);
				gBarEffect.fillRect(0, 0, barRect.width, barRect.height);
				break;
			case EDGED_BAR:
				// Skipped for exactly -1. The inset fill runs from 2 px in to 1 px short of the
				// filled width.
				if (progress != -1.0f) {
					gBarEffect.setColor(new Color(barGauge3DEffectColors[0], true));
					gBarEffect.fillRect(0, 0, barRect.width, barRect.height);
					gBarEffect.setColor(new Color(barGauge3DEffectColors[1], true));
					gBarEffect.fillRect(2, 2, (int) (barRect.width * progress) - 3, barRect.height - 3);
				}
				break;
			case BEAM_BAR:
				gBarEffect.setPaint(barGaugeBeam1Paint);
				gBarEffect.fillRect(0, 0, barRect.width, barRect.height / 2);
				gBarEffect.setPaint(barGaugeBeam2Paint);
				gBarEffect.fillRect(0, barRect.height / 2, barRect.width, barRect.height / 2);
			default:
				break;
			}
			gBarEffect.dispose();
			
			// drawRect covers width+1 by height+1 pixels, so the outline lies just outside the
			// filled area on the right and bottom.
			gBar.drawRect(0, 0, barRect.width, barRect.height);
			gBar.dispose();
			gBar = null;
		}
	}

	/**
	 * Get the set maximum diameter for the wheel
	 * 
	 * @return the max size in pixels
	 */
	public int getMaxWheelSize() {
		return maxWeelSize;
	}

	/**
	 * Set the maximum size to draw the wheel with, the default component is a
	 * good starting value.
	 * 
	 * @param maxWeelSize
	 *          max diameter in pixels
	 */
	public void setMaxWheelSize(int maxWeelSize) {
		this.maxWeelSize = maxWeelSize;
		repositionDrawings();
	}

	/**
	 * Get the set minimum diameter for the wheel
	 * 
	 * @return the min size in pixels
	 */
	public int getMinWheelSize() {
		return minWeelSize;
	}

	/**
	 * Set the minimum size to draw the wheel with, the default component is a
	 * good starting value.
	 * 
	 * @param minWheelSize
	 *          min diameter in pixels
	 */
	public void setMinWheelSize(int minWheelSize) {
		this.minWeelSize = minWheelSize;
		repositionDrawings();
	}

	/**
	 * Get if the wheel is currently visible
	 * 
	 * @return true if it is painted to the panel
	 */
	public boolean isWheelVisible() {
		return wheelVisible;
	}

	/**
	 * Set the visibility of the wheel.
	 * 
	 * @param visible
	 *          true to draw wheel
	 */
	public void setWheelVisible(boolean visible) {
		this.wheelVisible = visible;
		repositionDrawings();
	}

	/**
	 * Get the visibility of the bar
	 * 
	 * @return true if is being displayed
	 */
	public boolean isBarVisible() {
		return barVisible;
	}

	/**
	 * Set if the bar needs to be shown.
	 * 
	 * @param visible
	 *          true if it is visible
	 */
	public void setBarVisible(boolean visible) {
		this.barVisible = visible;
		repositionDrawings();
	}

	/**
	 * Get the progress percentage of the bar as a decimal form 0 to 1<br/>
	 * If it is a negative number then it is in unlimited mode
	 * 
	 * @return progress 0 to 1
	 */
	public float getProgress() {
		return progress;
	}

	/**
	 * Set the percentage of the filled portion of the bar in a decimal form.
	 * When the value is between 0 and 1 it is in bounded mode meaning it will
	 * behave as a traditional progressbar moving from 0 progress to 1 or full
	 * progress.
	 * 
	 * @param progress
	 *          value 0 to 1 for bounded mode and negative for unbounded
	 */
	public void setProgress(float progress) {
		this.progress = progress;
		repaint();
	}

	/**
	 * Get if the bar is currently set to animate a sliding pulse over its
	 * filled part
	 * 
	 * @return if is currently animated
	 */
	public boolean isBarPulsing() {
		return barPulsing;
	}

	/**
	 * Set the bar to animate a sliding pulse over its filled part
	 * 
	 * @param barPulsing
	 *          true if it should pulse
	 */
	public void setBarPulsing(boolean barPulsing) {
		this.barPulsing = barPulsing;
	}

	/**
	 * Get a copy of the set colors of the wheel
	 * 
	 * @return the array with the wheel colors
	 */
	public Color[] getWheelColors() {
		// Built from the current rotation, so the order differs between calls while the wheel is
		// animating.
		Color[] ret = new Color[wheelColors.length];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = new Color(wheelColors[i], true);
		}
		return ret;
	}

	/**
	 * Set the colors for the wheel animation in the order of they are to be used
	 * in asceding order.
	 * 
	 * @param wheelColors
	 *          the array with the set colors in order light to dark
	 */
	public void setWheelColors(Color[] wheelColors) {
		this.wheelColors = new int[wheelColors.length];
		for (int i = 0; i < wheelColors.length; i++) {
			// getRGB keeps alpha, and the paint code reads it back with alpha on. A null array or
			// a null element throws NullPointerException. Entries past the twelfth rotate through
			// but are only painted once they move into the first twelve.
			this.wheelColors[i] = wheelColors[i].getRGB();
		}
		repaint();
	}

	/**
	 * Get the set background for the wait panel
	 * 
	 * @return the background image
	 */
	public Image getBackgroundImage() {
		return backgroundImage;
	}

	/**
	 * set a new background for the wait panel.
	 * 
	 * @param backgroundImage
	 *          new image to be set as background
	 */
	public void setBackgroundImage(Image backgroundImage) {
		this.backgroundImage = backgroundImage;
		repaint();
	}

	/** Get the set gaugebar height */
	public int getBarHeight() {
		return barHeight;
	}

	/**
	 * Set the thickness for the bar to be drawn with. Having this value larger
	 * than half of the panels smaller dimension could cause visual anomaly
	 * 
	 * @param barHeight
	 *          thickness in pixels
	 */
	public void setBarHeight(int barHeight) {
		// The shade, beam and pulse gradients use the height as their end point, so they are all
		// rebuilt here. repositionDrawings then updates the bar size and the stripe count.
		this.barHeight = barHeight;
		barGaugeShadePaint = new GradientPaint(0, 0, new Color(barGauge3DEffectColors[0],
						true), 0, barHeight, new Color(barGauge3DEffectColors[1], true));
		barGaugeBeam1Paint = new GradientPaint(0, 0, new Color(barGaugeBeamEffectColors[0],
						true), 0, barHeight / 2, new Color(barGaugeBeamEffectColors[1], true));
		barGaugeBeam2Paint = new GradientPaint(0, barHeight / 2, new Color(barGaugeBeamEffectColors[2],
						true), 0, barHeight, new Color(barGaugeBeamEffectColors[1], true));
		barPulse1Paint = new GradientPaint(0, 0, new Color(barPulseColors[0],
				true), barHeight / 2, 0, new Color(barPulseColors[1], true));
		barPulse2Paint = new GradientPaint(barHeight / 2, 0, new Color(barPulseColors[1],
				true), barHeight, 0, new Color(barPulseColors[0], true));
		repositionDrawings();
	}

	/** Get the color set under the progressbar */
	public Color getBarBackgroundColor() {
		return new Color(barBackgroundColor, true);
	}

	/**
	 * Set color under the progressbar to be painted with. Alpha values are
	 * supported
	 * 
	 * @param barBackgroundColor
	 *          background color
	 */
	public void setBarBackgroundColor(Color barBackgroundColor) {
		this.barBackgroundColor = barBackgroundColor.getRGB();
		repaint();
	}

	/** Reset the bar to have uniform color */
	public void setBarColor(Color color) {
		setBarColor(color, color);
	}

	/**
	 * Set the color for the bar. Set the left edge fraction color and the filling
	 * in color.
	 * 
	 * @param lowColor
	 *          color of the bar
	 * @param highColor
	 *          color of the right edge of the filled in percentage
	 */
	public void setBarColor(Color lowColor, Color highColor) {
		// The gauge gradient reads these values when repositionDrawings rebuilds it.
		barGaugeColors[0] = lowColor.getRGB();
		barGaugeColors[1] = highColor.getRGB();
		repaint();
	}

	/** Get the fraction leftmost color of the bar */
	public Color getBarLowColor() {
		return new Color(barGaugeColors[0], true);
	}

	/** Get the filling color of the bar */
	public Color getBarHighColor() {
		return new Color(barGaugeColors[1], true);
	}

	/** Get the current gaugebar style */
	public int getBarStyle() {
		return barStyle;
	}



	/**
	 * Set the way the bar is to be displayed
	 * 
	 * @param barStyle
	 *          bar style one of the following <li>
	 *          AlchemistWaitPanel.FLAT_BAR.<br>
	 *          Flat gaugebar without bevels </li> <li>
	 *          AlchemistWaitPanel.SHADED_BAR.<br>
	 *          Shaded gaugebar with bevel on top </li> <li>
	 *          AlchemistWaitPanel.EDGED_BAR.<br>
	 *          Gaugebar with bevel </li> <li>
	 *          AlchemistWaitPanel.BEAM_BAR.<br>
	 *          Gaugebar with beam effect on top </li> <li>
	 *          AlchemistWaitPanel.BRICK_BAR.<br>
	 *          Brickstyle gaugebar </li>
	 */
	public void setBarStyle(int barStyle) {
		this.barStyle = barStyle;
		repaint();
	}

	/**
	 * Set the vertical aligment of the bar from 0 (top) to 1 (bottom). No
	 * numerical checks are performed.
	 * 
	 * @param align
	 *          position from top to bottom scaled to 0 to 1
	 */
	public void setBarVAlign(float align) {
		// Only repositionDrawings reads this value. Only 0 and 1 give something other than a
		// centered bar.
		barVAlgin = align;
	}

	/**
	 * Get the vertical positioning of the bar. value is scaled 0 to 1 from top to
	 * bottom.
	 * 
	 * @return alignment
	 */
	public float getBarVAlign() {
		return barVAlgin;
	}
}
