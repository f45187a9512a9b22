/*
 * Implements a Swing button that draws a bevelled face holding a text label and either a bitmap
 * icon decoded from compact strings, a small checkbox, or a molecule drawn by a MolPainter. Visual
 * state is the bit set state (DOWN, MOUSEOVER, DISABLED): its low two bits index the per-state
 * labels and icon positions, while icons are indexed by the full value. The mouse handlers update
 * these bits and the pointer offsets, then repaint. paint calls geom to measure the label,
 * drawSurf for the face and border, and then draws the label, the checkbox cross and the icon or
 * molecule. When a rotation step is set, dragging around the icon centre rotates the molecule in
 * whole steps about its centre and shows a fan of sectors.
 */
package beldetia.marvin.common.swing;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.MemoryImageSource;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JToggleButton;

/**
 * Molecule rendering button.
 */
public class MolButton extends AbstractButton
							 implements MouseListener, MouseMotionListener
{
	private static final long serialVersionUID = -1042182748993396025L;

	/**
	 * When non-null, returned as both minimum and preferred size, overriding the computed size;
	 * geom still runs.
	 */
	private Dimension reqsize = null;
	/**
	 * Bit set of LABEL and NOHIDDEN3D.
	 */
	private int style = 0;

	/**
	 * Tool tip texts.
	 */
	private String[] descriptions = new String[2];

	/**
	 * prevstate holds the state at the last repaint1, so setters can skip repaints when nothing
	 * changed; its start value of -1 differs from any state, so the first change always repaints.
	 */
	private int state = 0,
			prevstate = -1;
	/**
	 * Set by evtc as offsets from the icon centre, positive toward the left and toward the top.
	 */
	private int ptrx, ptry; // position of cursor
	// if the cursor was dragged after pressing
	private boolean dragged;
	private int downx, downy; // coordinates of cursor when pressed
	/**
	 * True from a left press until its release; drawSurf hides the hover border of a checkbox-only
	 * button while it is set.
	 */
	private boolean msdown;
	/**
	 * Cross end points for the checkbox, filled by mkCross; entries 4 to 7 are shifted by depth
	 * plus cbsize, so they lie at the far corner.
	 */
	private int[] crossX = new int[8];
	/**
	 * Set when mkCross runs before geom has computed cbsize; geom then builds the cross.
	 */
	private boolean crossreq = false;
	private int cbsize = 0;
	/**
	 * Per-state labels indexed by state & 3; labelg is the one geom measures.
	 */
	private String[] label = new String[4];
	private String labelg;
	private int labelascent;
	private int labelwidth,
			labelheight;
	private boolean haslabel;
	/**
	 * One of ONESTATE, TWOSTATE or NOTOGGLE.
	 */
	private int behaviour = 0;
	/**
	 * Eight images indexed by the full state value, so entries 4 to 7 are the DISABLED states and
	 * are decoded with ICONBLACK_DISABLED.
	 */
	private transient Image[] icons;
	/**
	 * Encoded icon data, see {@link #mkImg(String, int)}.
	 */
	private String[] iconData = new String[8];
	/**
	 * Rendered in place and rotated in place by rot through transformMol.
	 */
	private Molecule MolToRend;
	/**
	 * Centre of the molecule's graph union; used both as the rotation centre and as the centre of
	 * the fan.
	 */
	private DPoint3 molcenter;
	/**
	 * Per-state icon origin, written by paint and read by evtc.
	 */
	private int[] iconleft = new int[4],
			icontop = new int[4];
	/**
	 * Icon area left after the label is removed; evtc and rot use it.
	 */
	private int iconwidth, iconheight;
	private MolPainter painter = null;

	// rotation:

	private boolean ratatable;
	/**
	 * Negative disables the delay; otherwise added to event times to set timetorotate.
	 */
	private int rotdelay = -1;
	/**
	 * Rotation step; each fan sector is also this wide.
	 */
	private double rotdphi; // radian
	private long timetorotate;
	// if the mouse-click is interpreted as rotation-drag
	private boolean rotmode = false;
	// if the rotation is shown (the fan lines)
	private boolean rotshown,
			rotshown_lastmove;
	// current rotation angle:
	private double rotphi;
	// start rotation angle of dragging:
	private double rotphic;
	/**
	 * Pointer angle from which the next step is measured; rot advances it by each applied step.
	 */
	private double rotphi0;

	/**
	 * Reused for every rotation step; rebuilt by initTransient because it is not serialized.
	 */
	private transient CTransform3D trm = new CTransform3D();

	/**
	 * Border width in pixels, shared by all instances; paint reserves it on each side.
	 */
	private static int depth = 2;
	/**
	 * Shared list of Serif substitute fonts created by geom; access is synchronized on the vector
	 * itself.
	 */
	public static Vector fontcache = new Vector();

	/**
	 * Selection at the moment of the press, before the press forces it on; mouseReleased uses it
	 * to decide whether to pop the button up.
	 */
	private boolean wasDownBeforePress;
	
	/**
	 * Monokrom (fekete) MolRenderButton ikon szin.
	 */
	protected static final int ICONBLACK_ENABLED = 0xff000000,
			ICONBLACK_DISABLED = 0x7f000000;

	/**
	 * Style bit: button label string.
	 */
	public static final int LABEL = 0x01;
	/**
	 * Style bit: the 3D border is always shown.
	 */
	public static final int NOHIDDEN3D = 0x02;

	/**
	 * Behaviour: one-state button.
	 */
	public static final int ONESTATE = 0x00;
	/**
	 * Behaviour: two-state button.
	 */
	public static final int TWOSTATE = 0x01;
	/**
	 * Behaviour: shows checkbox, changes state when pressed.
	 */
	public static final int NOTOGGLE = 0x02;

	/**
	 * State: down (set, selected).
	 */
	public static final int DOWN = 0x01;
	/**
	 * State: pointer entered.
	 */
	public static final int MOUSEOVER = 0x02;
	/**
	 * State: disabled.
	 */
	public static final int DISABLED = 0x04;

	/**
	 * Shared source of the checkbox cross jitter.
	 */
	private static Random rnd = new Random();

	/**
	 * Turns an empty label into null, copies it to all four state slots, and registers the button
	 * as its own mouse listener.
	 */
	public MolButton(String label)
	{
		String s = label;
		if (s != null && s.length() == 0)
			s = null;
		labelg = s;
		this.label[0] = this.label[1] = this.label[2] = this.label[3] = s;
		haslabel = (s != null);
		addMouseListener(this);
		addMouseMotionListener(this);
		// Must run before any size or paint call, because hasIcon reads icons[0].
		initTransient();
		// A toggle model lets isSelected keep the selection between presses.
		setModel(new JToggleButton.ToggleButtonModel());
	}

	public MolButton(String label, int behaviour)
	{
		this(label);
		this.behaviour = behaviour;
	}
	/**
	 * Index 0 is the normal text; index 1 is used while down for non-one-state buttons, see
	 * getDescription.
	 */
	public final void setDescriptions(String normal, String down) {
		descriptions[0] = normal;
		descriptions[1] = down;
	}
    
     public final void setBackground(Color c) {
         super.setBackground(c);
         // The painter gets the new colour too; without a painter no repaint is issued here.
         if (painter != null) {
              painter.setBackground(c);
              repaint();
         }
     }
	public final void setFont(Font f)
	{
		super.setFont(f);
		// Re-measures the label at once, so labelwidth, labelheight and cbsize follow the new
		// font.
		geom();
	}
	public final void setStyle(int style)
	{
		this.style = style;
	}
	/**
	 * Returns display options.
	 * @return  actual display options
	 */
	public final int getDispopts()
	{
		return painter != null ? painter.getCommon().getDispopts() : 0;
	}
	/**
	 * Enables/disables molecule display options without changing others.
	 * @param mask display option flags to change
	 * @param state new state of flags (enabled or disabled)
	 */
	public final void setDispopts(int mask, int state)
	{
		if (painter != null)
		{
			MolPainterCommon p = painter.getCommon();
			int dispopts = p.getDispopts();
			p.setDispopts(mask, state);
            // Repaints only when the painter's options really changed; without a painter this does
            // nothing.
            if (dispopts != p.getDispopts())
                repaint();
		}
	}
	public final synchronized boolean hasIcon()
	{
		// True when a bitmap exists for the base state, or a molecule and a painter are both set;
		// this chooses the layout and the drawing path.
		return icons[0] != null || MolToRend != null && painter != null;
	}
	/**
	 * Returns behaviour flag of this button.
	 * @return see {@link #ONESTATE}, {@link #TWOSTATE}, {@link #NOTOGGLE}
	 */
	public final int getBehavior()
	{
		return behaviour;
	}
	/**
	 * Sets behaviour flag of this button.
	 * @param behaviour new behaviour flag
	 * @see {@link #ONESTATE}, {@link #TWOSTATE}, {@link #NOTOGGLE}
	 */
	public final void setBehavior(int behaviour)
	{
		this.behaviour = behaviour;
	}
	/**
	 * Sets the state of button ({@link #DOWN} bit).
	 * @param nd new state of button
	 */
	public final synchronized void setSelected(boolean nd)
	{
		// Label-style buttons never select, and a request matching the current DOWN bit is
		// ignored.
		if ((style & LABEL) != 0)
			return;
		if ((state & DOWN) != 0 == nd)
			return;
		if (nd)
		{
			// Selecting goes through doClick so the model fires its action; deselecting only
			// updates the model.
			doClick();
		} else
			super.setSelected(nd);
		if (nd)
		{
			state |= DOWN;
			// Each selection redraws the checkbox cross with fresh random jitter.
			mkCross();
		} else
			state &= ~DOWN;
		if (state != prevstate)
			repaint1();
	}
	public final boolean isEnabled()
	{
		// Read from the DISABLED bit, not from the Component flag.
		return (state & DISABLED) == 0;
	}
	/**
      * Sets the enabled state of this component.
      * The component is enabled if nd is true and disabled otherwise.
      * @param nd if true the component is enabled, otherwise the component is disabled
      */
	public final synchronized void setEnabled(boolean nd)
	{
		// Only the DISABLED bit changes; the mouse handlers test this bit themselves.
		if (nd)
			state &= ~DISABLED;
		else
			state |= DISABLED;
		if (state != prevstate)
			repaint1();
	}
	public final String getLabel()
	{
		return getText();
	}
	public final void setLabel(String label)
	{
		setText(label);
	}
	public final String getText()
	{
		return label[0];
	}
	/**
	 * Stores the label for state n and for n|2, the same state with MOUSEOVER set; an n outside 0
	 * to 3 throws ArrayIndexOutOfBoundsException.
	 */
	public final void setText(int n, String label)
	{
		boolean l_invalidate;
		synchronized (this)
		{
			if (label != null && label.length() == 0)
				label = null;
			this.label[n] = label;
			this.label[n | 2] = label;
			haslabel = this.label[0] != null || this.label[1] != null;
			int labn = 0,
					maxlen = -1;
			Font font = getFont();
			if (font != null)
			{
				FontMetrics fm = getFontMetrics(font);
				// Picks the widest non-null label in the current font as labelg, so geom reserves
				// room for every state; without a font labn stays 0.
				for (int i = 0; i < this.label.length; ++i)
					if (this.label[i] != null)
					{
						int l = fm.stringWidth(this.label[i]);
						if (l > maxlen)
						{
							maxlen = l;
							labn = i;
						}
					}
			}
			// Reference comparison: the layout is invalidated only when a different string object
			// becomes the measured label.
			l_invalidate = this.label[labn] != labelg;
			if (l_invalidate)
				labelg = this.label[labn];
		}
		// invalidate and repaint run outside the lock.
		if (l_invalidate)
			invalidate();
		repaint();
	}

	public final void setText(String label)
	{
		synchronized (this)
		{
			if (label != null && label.length() == 0)
				label = null;
			labelg = label;
			// One label for all four states, so labelg needs no search.
			this.label[0] = this.label[1] = this.label[2] = this.label[3] = label;
			haslabel = label != null;
		}
		invalidate();
		repaint();
	}
	public final synchronized String getDescription()
	{
		return (state & DOWN) != 0 && behaviour != ONESTATE ?
			 descriptions[1] : descriptions[0];
	}
	/**
	 * Sets the repetition delay of the rotation in milliseconds.
	 * @param msec new rotation delay (negative value means no rotation)
	 */
	public final void setRotDelay(int msec)
	{
		rotdelay = msec;
	}
	public double getRotDiff()
	{
		return rotdphi;
	}
	/**
	 * Sets the radian value of the rotation angle.
	 * @param rad new rotation angle (radian)
	 */
	public final void setRotDiff(double rad)
	{
		// Any non-zero step makes the molecule rotatable by dragging; zero turns rotation off.
		ratatable = (rad != 0);
		rotdphi = rad;
	}
	/**
	 * Returns the required size of this graphics component.
	 * @return minimal {@link Dimension} of this button,
	 * it has space for a text other than the molecule image
	 * @see Component#getMinimumSize
	 */
	public final synchronized Dimension getMinimumSize()
	{
		// Width is the larger of label width and icon width plus 2*depth; height is label plus
		// icon height plus 2*depth. Example with depth 2, a 40x15 label and a 30x30 icon: 44 by
		// 49.
		int hg = 2 * depth;
		int ltw = 0,
				lth = 0;
		geom();
		if (haslabel)
		{
			ltw = labelwidth;
			lth = labelheight;
		} else
		if (behaviour != ONESTATE && !hasIcon())
			ltw = lth = hg + cbsize;
		int mlw = 0,
				mlh = 0;
		if (icons[0] != null)
		{
			mlw += icons[0].getWidth(null);
			mlh += icons[0].getHeight(null);
		} else if (MolToRend != null && painter != null)
		{
			Rectangle r = painter.getBounds();
			mlw = r.width;
			mlh = r.height;
		}
		// Guarantees at least one text line of height even with no label and no icon.
		if ((lth += mlh) < labelheight)
			lth = labelheight;
		return reqsize != null ? reqsize
			 : new Dimension(((ltw > mlw) ? ltw : mlw) + hg, lth + hg);
	}
	/**
	 * Set the size of this awt component.
	 * @param reqsize the size which should be set for this Component;
	 * if the value is null, the minimum size is used
	 * @see Component#setSize
	 */
	public final synchronized void setReqSize(Dimension reqsize)
	{
		this.reqsize = reqsize;
	}
	public final void setIcon(Image img)
	{
		// Fills every state slot with the same image; iconData is not touched, so initTransient
		// (from setIcons or deserialization) replaces these images.
		for (int i = 0; i < icons.length; ++i)
			icons[i] = img;
	}

	/**
	 * Set the displayed icons.
	 * @param data encoded icon data for each state; missing entries
	 * fall back to the first one
	 */
	public final synchronized void setIcons(String[] data)
	{
		// Null entries after the first copy data[0]; with five entries, slots 5 to 7 copy slot 4,
		// the first disabled icon. More than eight entries throws.
		for (int i = 0; i < data.length; ++i)
			iconData[i] = (i == 0 || data[i] != null) ? data[i] : data[0];
		for (int i = data.length; i < 8; ++i)
			iconData[i] = iconData[4];
		// Decodes the new data into images right away.
		initTransient();
	}

	public synchronized void setMol(Molecule m)
	{
		MolToRend = m;
		if (MolToRend != null)
		{
			// The centre is cached once; later changes to the molecule do not move it.
			molcenter = m.getGraphUnion().calcCenter();
			double diff = 0;

			// read Molecule property to get rotation diff.:

			try
			{
				// Optional step in degrees, e.g. "30" gives about 0.5236 rad; unparsable text is
				// ignored, and steps not above 1e-6 leave the previous step in place.
				String value = m.getProperty("rotation.unit");
				if (value != null)
					diff = Double.valueOf(value).doubleValue()
						* (Math.PI / 180);
			} catch (Exception exc)
			{/* invalid number */}
			if (diff > 1e-6)
				setRotDiff(diff);
		}
	}
	public final MolPainter getPainter()
	{
		return painter;
	}
	public final synchronized void setPainter(MolPainter pnt)
	{
		painter = pnt;
		// A centralized painter places the molecule in the middle of the screen size that paint
		// sets.
		if (pnt != null)
			pnt.setCentralized(true);
	}
	public Molecule getMol()
	{
		return MolToRend;
	}

	/**
	 * Returns the preferred size of this graphics component.
	 * The method returns the size set by setReqSize(Dimension)
	 * if not null or the return value of getMinimumSize()
	 * @see #getMinimumSize
	 * @see #setReqSize
	 * @see Component#getPreferredSize
	 */
	public final synchronized Dimension getPreferredSize()
	{
		return reqsize != null ? reqsize : getMinimumSize();
	}
	public final void paint(Graphics g)
	{
		update(g);
	}
	public final void update(Graphics g)
	{
		Dimension sz = getSize();
		// Paints the whole component with the shared border width.
		paint(g, sz.width, sz.height, depth);
	}
	public static void packParentWindow(JComponent finit)
	{
		if (finit != null)
		{
			// Only revalidates the component; nothing is packed here.
			finit.revalidate();
		}
	}
	/**
	 * Fills the face with the colour already set on g; the bevel is drawn only for enabled
	 * non-label buttons that are down, hovered or always-3D, and a checkbox-only button gets it
	 * only while hovered and not pressed. Without a bevel k stays 0 and the whole area is filled.
	 */
	final void drawSurf(Graphics g, int w, int h)
	{
		int state = this.state;
		boolean nd3d = (style & NOHIDDEN3D) == 0;
		boolean ff = (state & DOWN) == 0;
		boolean enter = (state & MOUSEOVER) != 0;
		boolean hasicon = hasIcon();
		boolean nop = behaviour != ONESTATE && !hasicon && !haslabel;
		int k = 0;
		if ((style & LABEL) == 0 &&
				  (state & DISABLED) == 0 &&
					( !nd3d || !ff || enter ) &&
					 (!nop || (!msdown && enter)) )
		{
			k = depth;
			// the bevelled border:

			int[] px = new int[4];
			int[] py = new int[4];
			px[0] = 0;
			py[0] = 0;
			px[1] = w;
			py[1] = 0;
			px[2] = w - k;
			py[2] = k;
			px[3] = k;
			py[3] = k;
			Color col = g.getColor();
			Color bcol = col.brighter();
			Color dcol = col.darker();
			// Raised edges are light at top-left and dark at bottom-right; a pressed button with
			// an icon or label swaps them.
			g.setColor(!nop && !ff ? dcol : bcol);
			g.fillPolygon(px, py, 4);
			px[1] = 0;
			py[1] = h;
			px[2] = k;
			py[2] = h - k;
			g.fillPolygon(px, py, 4);
			g.setColor(!nop && !ff ? bcol : dcol);
			// Mirrors the left trapezoid horizontally to get the right edge.
			for (int i = 0; i < 4; ++i)
				px[i] = w - px[i];
			g.fillPolygon(px, py, 4);
			px[3] = k;
			py[3] = h - k;
			px[0] = 0;
			py[0] = h;
			g.fillPolygon(px, py, 4);
			g.setColor(col);
		}
		g.fillRect(k, k, w - 2 * k, h - 2 * k);
	}
	/**
	 * Pointer entered;
	 * the state variable |= MOUSEOVER.
	 */
	public final void mouseEntered(MouseEvent e)
	{
		if ((state & DISABLED) != 0 ||
			 (style & LABEL) != 0)
			return;
		// The pointer offset is recorded before MOUSEOVER is set.
		evtc(e.getX(), e.getY());
		state |= MOUSEOVER;
		// For a rotatable molecule that is not being dragged, rotation becomes due rotdelay ms
		// after entry.
		if (ratatable &&
			 !dragged)
			timetorotate = e.getWhen() + rotdelay;
		// A shown fan is cleared with a plain repaint, which leaves prevstate unchanged.
		if (rotshown)
		{
			rotshown = false;
			repaint();
		} else
			repaint1();
	}
	/**
	 * Pointer exited;
	 * the state variable &= ~MOUSEOVER.
	 */
	public final void mouseExited(MouseEvent e)
	{
		// Accepts a null event and uses 0,0 for it.
		int x = e != null ? e.getX() : 0,
				y = e != null ? e.getY() : 0;
		if ((style & LABEL) != 0)
			return;
		evtc(x, y);
		state &= ~MOUSEOVER;
		// Leaving ends rotation mode unless a drag is in progress.
		if (rotmode &&
			 !dragged)
			rotmode = false;
		if (rotshown)
		{
			rotshown = false;
			repaint();
		} else
			repaint1();
	}
	public final void mouseClicked(MouseEvent e)
	{}
	/**
	 * Pointer pressed (the left mouse button).
	 */
	public void mousePressed(MouseEvent e)
	{
		// Exact equality, so a press with a modifier key held is ignored; msdown is set even when
		// the button is disabled.
		if (e.getModifiers() == MouseEvent.BUTTON1_MASK)
		{
			msdown = true;
			if ((state & DISABLED) != 0 ||
				 (style & LABEL) != 0)
				return;

			evtc(e.getX(), e.getY());

			wasDownBeforePress = isSelected(); 
			setSelected(true);
			// Drag origin for mouseDragged.
			downx = ptrx;
			downy = ptry;
		}
	}

	/**
	 * Pointer released (the left mouse button).
	 */
	public void mouseReleased(MouseEvent e)
	{
		if (e.getModifiers() == MouseEvent.BUTTON1_MASK)
		{
			msdown = false;
			if ((style & LABEL) != 0)
				return;
				
			evtc(e.getX(), e.getY());

			// Two-state buttons keep their state after a drag or a rotation. Otherwise one-state
			// buttons always pop up, TWOSTATE buttons pop up only if they were down before the
			// press, which makes them toggle, and NOTOGGLE buttons stay down.
			if ( ( behaviour != ONESTATE && ( rotshown_lastmove || dragged ) ) ) {
				//no changes in action
			} else if (behaviour == ONESTATE || (wasDownBeforePress && behaviour != NOTOGGLE)) {
				setSelected(false);
			}
			dragged = false;
			rotmode = false;
			// Rotation becomes due again rotdelay ms after this release.
			timetorotate = e.getWhen() + rotdelay;
			rotshown_lastmove = false;
			if (rotshown)
			{
				rotshown = false;
				repaint();
			} else
				repaint1();
		}
	}

	/**
	 * Pointer moved (without any button pressed).
	 */
	public final void mouseMoved(MouseEvent e)
	{
		if ((state & DISABLED) != 0 ||
			 (style & LABEL) != 0)
			return;
		evtc(e.getX(), e.getY());
		if (e.getWhen() >= timetorotate && rotdelay >= 0 &&
			 !isSelected())
		{
		}
		// Plain movement ends any drag state.
		dragged = false;
	}
	/**
	 * Pointer dragged (the left mouse button).
	 */
	public final void mouseDragged(MouseEvent e)
	{
		if (e.getModifiers() != MouseEvent.BUTTON1_MASK)
			return;
		if ((state & DISABLED) != 0 ||
			 (style & LABEL) != 0)
			return;
			
		evtc(e.getX(), e.getY());
		// Only movement away from the press point counts as a drag.
		if (ptrx != downx || ptry != downy)
		{
			dragged = true;
			rot();
			// Remembers whether the fan is shown, so release can tell a rotation from a press.
			rotshown_lastmove = rotshown;
		}
	}
	protected void paint(Graphics g, int w, int h, int depth)
	{
		// Inner size without the border; nothing is drawn when it is empty.
		int wd = w - (depth << 1);
		int hg = h - (depth << 1);
		boolean hasicon = hasIcon();
		boolean nop = behaviour != ONESTATE && !hasicon && !haslabel;
		if (wd <= 0 || hg <= 0)
			return;
		geom();

		int state = this.state;
		boolean enabled = (state & DISABLED) == 0;
		Color bgcol = getBackground();
		if ((style & LABEL) == 0 && !nop)
		{
			// Compares the whole state, so only plain DOWN, not hovered, darkens the face to 83%
			// (red 200 gives 166); the brighter hover face is used only in always-3D style.
			if (state == DOWN)
				bgcol = brighter(bgcol, 0.83);
			else
				if ((style & NOHIDDEN3D) != 0 && state == MOUSEOVER)
					bgcol = brighter(bgcol, 1.2);
		}
		Color DisableBGColor = bgcol.darker();
		g.setFont(getFont());
		g.setColor(bgcol);
		drawSurf(g, w, h);
		// The DISABLED bit is dropped, so disabled states reuse the enabled label and position
		// slots.
		int n = state & 0x03;

		iconleft[n] = icontop[n] = depth;
		int iconWidth = iconwidth = wd;
		iconheight = hg;
		if (haslabel)
		{
			g.setColor(enabled ? Color.black : DisableBGColor);
			int tt = depth + labelascent;
			// Without an icon the label block is centred vertically; otherwise it sits at the top.
			if (!hasicon)
				tt += (hg - labelheight) / 2;
			FontMetrics fm = g.getFontMetrics(getFont());
			if (label[n] != null)
			{
				StringTokenizer st = new StringTokenizer(label[n], "\n");
				while (st.hasMoreTokens())
				{
					String substr = st.nextToken();
					int substrwidth = fm.stringWidth(substr),
							s = depth;
					int align = GridBagConstraints.CENTER;
					Container container = getParent();
					if (container != null)
					{
						LayoutManager lay = container.getLayout();
						if (lay != null &&
							 lay instanceof GridBagLayout)
							align = ((GridBagLayout)lay).getConstraints(this).anchor;
					}
					if ((style & LABEL) == 0 ||
						 align == GridBagConstraints.NORTH ||
						 align == GridBagConstraints.SOUTH ||
						 align == GridBagConstraints.CENTER)
						s += (iconWidth - substrwidth) / 2;
					else
					if (align == GridBagConstraints.NORTHEAST ||
						 align == GridBagConstraints.EAST ||
						 align == GridBagConstraints.SOUTHEAST)
					{
						s += iconWidth - substrwidth;
					}
					g.drawString(substr, s, tt);
					tt += fm.getAscent() + fm.getDescent();
				}
			}
			// The icon area shrinks by the label height and starts below it.
			iconheight -= labelheight;
			icontop[n] += labelheight;
		}
		if (nop)
		{
			g.setColor(enabled ? Color.black : DisableBGColor);
			// Checkbox square at 2*depth; the cross is drawn when the DOWN bit is set, in blue
			// when enabled.
			g.drawRect(depth << 1, depth << 1, cbsize - 1, cbsize - 1);
			if ((n & 1) != 0)
			{
				if (enabled)
					g.setColor(Color.blue);
				g.drawLine(crossX[0], crossX[1], crossX[4], crossX[5]);
				g.drawLine(crossX[6], crossX[2], crossX[3], crossX[7]);
			}
		}
		if (hasicon)
		{
			Graphics cbg = g.create(iconleft[n], icontop[n], iconwidth, iconheight);
			Molecule m = getMol();
			// A bitmap for the current state takes precedence over the molecule and is centred in
			// the icon area.
			if (icons[this.state] != null)
			{
				Image icon = icons[this.state];
				int iw = icon.getWidth(null),
						ih = icon.getHeight(null);
				cbg.drawImage(icon, (iconwidth - iw) / 2,
					 (iconheight - ih) / 2, null);
			} else
			if (m != null && painter != null)
			{
				Rectangle r = painter.getBounds();
				painter.setScreen(new Dimension(iconwidth, iconheight));
				// Shrinks the painter scale to fit: first by the height ratio, then by width if
				// the scaled width still overflows. Bounds 100x50 into 40x40 give s = 0.8, scaled
				// width 80 > 40, so sw = 0.5, a total factor of 0.4.
				if (r.height > iconheight || r.width > iconwidth)
				{
					double s = 1;
					if (r.height > iconheight)
						s = iconheight / (double)r.height;
					painter.setScale(painter.getScale() * s);
					double sw = 1;
					if (s * r.width > iconwidth)
						sw = iconwidth / (s * r.width);
					painter.setScale(painter.getScale() * sw);
				}
				if (rotshown)
				{
					// Filled sectors rotdphi wide every 2*rotdphi from the drag angle, around the
					// molecule centre, with the larger icon side as radius; a 30 degree step gives
					// six sectors.
					int rad = iconwidth > iconheight ? iconwidth : iconheight;
					cbg.setColor(DisableBGColor);
					double R2D = 180 / Math.PI;
					for (double ang0 = rotphic; ang0 < rotphic + 2 * Math.PI;
						ang0 += 2 * rotdphi)
					{
						Point c = painter.calcGP(molcenter.x, molcenter.y, molcenter.z);
						cbg.fillArc(c.x - rad, c.y - rad,
							 2 * rad, 2 * rad, (int)(ang0 * R2D), (int)(rotdphi * R2D));
					}
				}
				painter.setBackground(bgcol);
				MDocument mdoc = m.getDocument();
				// A molecule inside a document is drawn through its document.
				if (mdoc == null)
				{
					painter.paintMolecule((Graphics2D)cbg, m);
				} else
					painter.paintDocument((Graphics2D)cbg, mdoc, null);
				if (!isEnabled())
				{
					Color tc = getBackground();
					// Covers the disabled molecule with the background colour at alpha 180.
					cbg.setColor(new Color(tc.getRed(), tc.getGreen(), tc.getBlue(), 180));
					cbg.translate( -(iconwidth - r.width) / 2, -(iconheight - r.height) / 2);
					cbg.fillRect(0, 0, w, h);
				}
			}
			// The clipped child graphics is disposed after each paint.
			cbg.dispose();
		}
	}
	/**
	 * Turns component coordinates into offsets from the icon centre using the icon origin of the
	 * last paint; an icon 40 wide at left 2 and mouse x 10 gives 20 - 10 + 2 = 12.
	 */
	protected final void evtc(int mx, int my)
	{
		int n = state & 0x03;
		ptrx = iconwidth / 2 - mx + iconleft[n];
		ptry = iconheight / 2 - my + icontop[n];
	}
	protected void transformMol(CTransform3D trm)
	{
		// Changes the molecule itself.
		MolToRend.transform(trm);
	}
	private void repaint1()
	{
		repaint();
		// Records prevstate so the state setters can skip redundant repaints.
		prevstate = state;
	}
	private void rot()
	{
		// Drags inside a quarter of the icon width from the centre, or with rotation off, are
		// ignored; the first qualifying call only enters rotation mode and records the angles.
		double ptrphi = Math.atan2(-ptry, ptrx);
		int aptr = (int)(Math.sqrt((double)ptrx * ptrx + (double)ptry * ptry) + 0.5);
		// inner circle:
		if (!ratatable ||
			 aptr < iconwidth / 4)
			return;
		if (!rotmode)
		{
			rotmode = true;
			rotshown = false;
			rotphi0 = ptrphi;
			// start of the drag: remember the pointer angle and the current rotation
			rotphic = rotphi;
			return;
		}
		// the molecule is rotated only in whole steps of rotdphi
		double DPHI = Math.PI * 2;
		// cdphi is half a step: the pointer offset is rounded to whole steps, and a rotation
		// happens only when it exceeds half a step. With a 30 degree step and the pointer turned
		// 40 degrees, 40/30 rounds to 1, one 30 degree step is applied and rotphi0 advances 30, so
		// the remaining 10 degrees carry over.
		double cdphi = rotdphi / 2;
		rotphic = rotphi + ptrphi - rotphi0;

		ptrphi = (rotphic - rotphi) / rotdphi;
		// IEEEremainder and the adjustments keep dphi in (-pi, pi], so a turn past half a circle
		// rotates the short way.
		double dphi = Math.IEEEremainder(rotdphi * Math.round(ptrphi), DPHI);
		if (dphi > Math.PI)
			dphi -= DPHI;
		else
		{
			if (dphi <= -Math.PI)
				dphi += DPHI;
		}
		if (dphi > cdphi || dphi < -cdphi)
		{
			// Rotation about the z axis through the molecule centre.
			trm.setRotation(0, 0, 1, dphi);
			trm.setRotationCenter(molcenter);
			transformMol(trm);
			rotphi = Math.IEEEremainder(rotphi + dphi, DPHI);
			if (rotphi > Math.PI)
				rotphi -= DPHI;
			else
			{
				if (rotphi <= -Math.PI)
					rotphi += DPHI;
			}
			rotphi0 += dphi;
		}
		// The fan is shown after every move in rotation mode.
		rotshown = true;
		repaint();
	}
	/**
	 * labelwidth is the widest line of labelg; labelheight is the line count times (ascent +
	 * descent) plus one, with at least one line; cbsize is that minus 2*depth. Ascent 11, descent
	 * 3, two lines give 29 and, with depth 2, cbsize 25.
	 */
	private synchronized void geom()
	{
		Font f = getFont();
		FontMetrics fm = getFontMetrics(f);
		int lsc = fm.getAscent();
		// Zero ascent for sansserif counts as unusable: a Serif font of the same style and size is
		// taken from the cache or created and added, and set through super.setFont because setFont
		// here would call geom again.
		if (lsc == 0 &&
			 f.getFamily().equals("sansserif"))
		{
			Font nf = null;
			synchronized (fontcache)
			{
				for(int i = 0; i < fontcache.size() && nf == null; ++i) {
					Font fa = (Font)fontcache.elementAt(i);
					if (fa.getName().toLowerCase().equals("serif") &&
						fa.getStyle() == f.getStyle() &&
						fa.getSize() == f.getSize())
						nf = fa;
				}
				if (nf != null)
					f = nf;
				else
				{
					nf = new Font("Serif", f.getStyle(), f.getSize());
					fontcache.addElement(nf);
					f = nf;
				}
			}
			super.setFont(f);
			fm = getFontMetrics(f);
			lsc = fm.getAscent();
		}

		int labelht = 0;
		if (labelg != null)
		{
			labelascent = lsc;
			labelwidth = 0;
			StringTokenizer st = new StringTokenizer(labelg, "\n");
			while (st.hasMoreTokens())
			{
				int sw = fm.stringWidth(st.nextToken());
				if (sw > labelwidth)
					labelwidth = sw;
				++labelht;
			}
		}
		if (labelht == 0)
			labelht = 1;
		labelheight = labelht * (lsc + fm.getDescent()) + 1;
		cbsize = labelheight - (depth << 1);
		if (crossreq)
			mkCross();
	}
	private synchronized void mkCross()
	{
		// Postponed until geom has computed cbsize.
		if (cbsize == 0)
		{
			crossreq = true;
			return;
		}
		int u = depth + cbsize;
		for(int i = 0; i < 8; ++i)
		{
			// nextInt() % depth lies between -(depth-1) and depth-1, so with depth 2 each
			// coordinate jitters by -1, 0 or 1 pixel.
			crossX[i] = depth + rnd.nextInt() % depth;
			if (i >= 4)
				crossX[i] += u;
		}
		crossreq = false;
	}
	/**
	 * Scales each channel by k with a cap of 255 and drops alpha; k 1.2 on 230 gives 255.
	 */
	private static Color brighter(Color c, double k) {
		return new Color(Math.min((int)(k * c.getRed()), 0xff),
				Math.min((int)(k * c.getGreen()), 0xff),
				Math.min((int)(k * c.getBlue()), 0xff));
	}

	/**
	 * Inner size after removing the border on both sides, clamped at zero; 50x3 gives 46x0.
	 */
	public static Dimension paintSize(Dimension d)
	{
		int w, h, dep = 2 * depth;
		w = d.width > dep ? (d.width - dep) : 0;
		h = d.height > dep ? (d.height - dep) : 0;
		return new Dimension(w, h);
	}
	private void initTransient()
	{
		// Slot index bit 4 chooses the disabled icon colour.
		icons = new Image[8];
		for(int i = 0; i < iconData.length; ++i)
		{
			Image img = null;
			if (iconData[i] != null)
				img = mkImg(iconData[i],
					 (i & 0x04) == 0 ? ICONBLACK_ENABLED : ICONBLACK_DISABLED);
			icons[i] = img;
		}
		trm = new CTransform3D();
	}

	/**
	 * Creates an image from the encoded icon data.
	 */
	protected final Image mkImg(String data, int fgcol)
	{
		int size;

		// The data length picks the square size: 15 gives 9, 25 gives 12, any other gives 20.
		switch(data.length())
		{
			case 15:
				size = 9;
				break;
			case 25:
				size = 12;
				break;
			default:
				size = 20;
		}

		int npixels = size * size;
		int[] pixels = new int[npixels];
		int[] cols = new int[4];
		// Each character after the first carries a 6-bit value holding 6/bitsPerPixel pixels,
		// lowest bits first.
		int bitsPerPixel = data.charAt(0) - '0',
			pixelsPerCharacter = 6 / bitsPerPixel,
			colorMapSize = 1 << bitsPerPixel,
			colorMapSizeM1 = colorMapSize - 1;
		// Index 0 is 0xffffff, which the default ARGB model shows as transparent; indices 2 and 3
		// stay 0, also transparent.
		cols[0] = 0xffffff;
		cols[1] = fgcol;
		for (int p = 0; p < npixels; ++p)
		{
			char ch = data.charAt(1 + (p / pixelsPerCharacter));
			int ci;
			// Maps digits to 0 to 9, A to Z to 10 to 35, a to z to 36 to 61, '+' to 62 and '-' to
			// 63.
			switch (ch)
			{
				case '+':
					ci = 6 * 9 + 8;
					break;

				case '-':
					ci = 6 * 9 + 9;
					break;

				default:
					if (ch >= 'a')
						ci = (ch - 'a' + 26 + 10);
					else if (ch >= 'A')
						ci = (ch - 'A' + 10);
					else
						ci = (ch - '0');
					break;
			}
			// With one bit per pixel, 'C' (12, binary 001100) gives the pixels 0, 0, 1, 1, 0, 0.
			int colorIndex = ci >> (bitsPerPixel * (p % pixelsPerCharacter));
			pixels[p] = cols[colorIndex & colorMapSizeM1];
		}

		return this.createImage(new MemoryImageSource(size, size, pixels, 0, size));
	}
	private void readObject(ObjectInputStream in) throws
		 ClassNotFoundException, IOException
	{
		// Transient icons and the transform are rebuilt from the deserialized fields.
		in.defaultReadObject();
		initTransient();
	}
}
