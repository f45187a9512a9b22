package beldetia.marvin.uif.util.swing;

import java.awt.AWTError;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Rectangle;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.SizeRequirements;

/**
 * A box-like layout manager for a toolbar. Components that do not fit into
 * the toolbar are collapsed and the more button is shown instead.
 */
class ToolBarBoxLayout implements LayoutManager2 {

    private int axis;

    private JToolBar toolbar;

    private JComponent moreButton;

    private boolean moreAlwaysVisible;

    /**
     * Fields for layout computations
     */
    private transient SizeRequirements xChildren[];

    private transient SizeRequirements yChildren[];

    private transient SizeRequirements xTotal;

    private transient SizeRequirements yTotal;

    /**
     * Creates a layout manager that will lay out components along
     * the given axis.
     *
     * @param toolbar  the toolbar to layout
     * @param axis must be X_AXIS or Y_AXIS
     * @exception AWTError if the axis argument is invalid
     */
    public ToolBarBoxLayout(JToolBar toolbar, int axis) {
        // Only the two BoxLayout axis constants are accepted; any other value fails at
        // construction rather than during layout.
        if ( (axis != BoxLayout.X_AXIS) && (axis != BoxLayout.Y_AXIS) ) {
            throw new AWTError("Invalid axis");
        }

        this.toolbar = toolbar;

        this.axis = axis;
        moreAlwaysVisible = false;
    }

    /**
     * Flushes the cached layout information.
     */
    public void addLayoutComponent(Component comp, Object constraints) {
        // Any add or remove clears the cache, because the per-child arrays are indexed by
        // component position.
        invalidateLayout(comp.getParent());
    }

    /**
     * Flushes the cached layout information.
     */
    public void addLayoutComponent(String name, Component comp) {
        invalidateLayout(comp.getParent());
    }

    /**
     * Returns the container's x alignment. 
     */
    public float getLayoutAlignmentX(Container target) {
        checkRequests();
        return xTotal.alignment;
    }

    /**
     * Returns the container's y alignment.
     */
    public float getLayoutAlignmentY(Container target) {
        checkRequests();
        return yTotal.alignment;
    }

    /**
     * Indicates that a child has changed its layout related information,
     * and thus any cached calculations should be flushed.
     *
     * @param target the container to be laid out
     *
     * @see javax.swing.BoxLayout
     */
    public void invalidateLayout(Container target) {
        xChildren = null;
        yChildren = null;
        xTotal = null;
        yTotal = null;
    }

    /**
     * Called by the <code>AWT</code> when the specified container needs
     * to be laid out.
     *
     * @param target the container to lay out
     */
    public void layoutContainer(Container target) {

        // The component count, the offset and span arrays and the cached requirements must all
        // have the same length; a component added without invalidating the cache would leave the
        // cached arrays shorter than these.
        int nChildren = toolbar.getComponentCount();
        int[] xOffsets = new int[nChildren];
        int[] xSpans = new int[nChildren];
        int[] yOffsets = new int[nChildren];
        int[] ySpans = new int[nChildren];
        Dimension alloc = toolbar.getSize();
        Insets in = toolbar.getInsets();
        alloc.width -= in.left + in.right;
        alloc.height -= in.top + in.bottom;

        /* Resolve axis to an absolute value (either X_AXIS or Y_AXIS) */
        int absoluteAxis = this.axis;

        /* Now do the actual layout of the toolbar components */
        synchronized (this) {
            checkRequests();
            boolean ltr = true;

            // do layout
            if (absoluteAxis == BoxLayout.X_AXIS) {
                // Along the main axis children are tiled one after another; across it each child
                // is aligned in the full height, so a 40 pixel high toolbar gives every child up
                // to 40 pixels of height.
                SizeRequirements.calculateTiledPositions(alloc.width,
                        xTotal, xChildren, xOffsets, xSpans, ltr);
                SizeRequirements.calculateAlignedPositions(alloc.height,
                        yTotal, yChildren, yOffsets, ySpans);
            } else {
                SizeRequirements.calculateAlignedPositions(alloc.width,
                        xTotal, xChildren, xOffsets, xSpans,
                        ltr);
                SizeRequirements.calculateTiledPositions(alloc.height,
                        yTotal, yChildren, yOffsets, ySpans);
            }
        }

        // encforce the visibility of the MoreButton
        Rectangle toolbar_bounds = new Rectangle(toolbar.getSize());

        // flag if some toolbar button is hidden
        boolean showMoreButton = false;

        // now update the component locations
        for (int i = 0; i < nChildren; i++) {
            Component c = toolbar.getComponent(i);

            if (c != getMoreButton()) {
                // Offsets are widened to long before the insets are added, so a sum above
                // Integer.MAX_VALUE is clamped rather than wrapping to a negative coordinate.
                c.setBounds( (int) Math.min( (long) in.left + (long) xOffsets[i],
                        (long) Integer.MAX_VALUE),
                        (int) Math.min( (long) in.top + (long) yOffsets[i],
                        (long) Integer.MAX_VALUE),
                        xSpans[i], ySpans[i]);

                // check if the requested bounds support the visibility
                if (c.isVisible()) {
                    // A visible child whose tiled bounds reach past the toolbar's own size is
                    // shrunk to zero size instead of being hidden, so it stays visible and the
                    // more button is requested.
                    if (!toolbar_bounds.contains(c.getBounds())) {
                        c.setSize(0, 0);
                        showMoreButton = true;
                    }
                }
            }
        }

        if (getMoreButton() != null) {
            Dimension preferredSize = getMoreButton().getPreferredSize();

            // The more button is shown only when some child overflowed or the always-visible flag
            // is set; otherwise it is hidden on every layout pass.
            getMoreButton().setVisible(showMoreButton ||
                                       isMoreAlwaysVisible());

            if (getMoreButton().isVisible()) {
                if (absoluteAxis == BoxLayout.X_AXIS) {
                    // The more button is pinned to the trailing edge but never starts before the
                    // left inset; with a width of 200 and a button of 24 it starts at left inset
                    // plus 176.
                    getMoreButton().setBounds(Math.max(in.left,
                            in.left + alloc.width -
                            preferredSize.width), in.top,
                            preferredSize.width, alloc.height);
                } else {
                    getMoreButton().setBounds(in.left,
                            Math.max(in.top, in.top + alloc.height -
                             preferredSize.height), alloc.width,
                            preferredSize.height);
                }

                // now hide all toolbars components it is over the MoreButton
                Rectangle moreButtonBounds = getMoreButton().getBounds();
                Rectangle bounds = new Rectangle();
                for (int i = 0; i < nChildren; i++) {
                    Component c = toolbar.getComponent(i);
                    if (c != getMoreButton()) {
                        // Children that overlap the more button are also shrunk to zero, so the
                        // button never sits on top of a partly shown child; only children that are
                        // currently showing are considered.
                        if (moreButtonBounds.intersects(c.getBounds(
                                bounds)) &&
                            c.isShowing()) {
                            c.setSize(0, 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the maximum dimensions the container should have when
     * laid out, including the insets of the container.
     *
     * @param target the container that will be laid out
     *
     * @return the maximum size, limited to <code>Integer.MAX_VALUE</code>
     */
    public Dimension maximumLayoutSize(Container target) {
        Dimension size;

        synchronized (this) {
            checkRequests();
            size = new Dimension(xTotal.maximum, yTotal.maximum);
        }

        // Ask the target how much space it really needs.
        Insets insets = target.getInsets();
        size.width = (int) Math.min( (long) size.width + (long) insets.left +
                                    (long) insets.right, (long) Integer.MAX_VALUE);
        size.height = (int) Math.min( (long) size.height + (long) insets.top +
                                     (long) insets.bottom, (long) Integer.MAX_VALUE);

        return size;
    }

    /**
     * Returns the minimum dimensions needed to lay out the components
     * contained in the specified target container. This is a calculated
     * result based on the component information from
     * <code>javax.swing.SizeRequirements</code> objects bound to the horizontal
     * and vertical axes. This depends on the layout's axis (i.e.
     * <code>X_AXIS</code> or <code>Y_AXIS</code>).
     *
     * @param target the container to be laid out
     * @return the minimum dimensions to lay out the target container
     *
     */
    public Dimension minimumLayoutSize(Container target) {
        Dimension size;

        synchronized (this) {
            checkRequests();

            size = new Dimension(xTotal.minimum, yTotal.minimum);
        }


        // Ask the target how much space it really needs.
        Insets insets = toolbar.getInsets();
        // Unlike the maximum and preferred sizes, this sum is done in int, so a very large minimum
        // plus insets can wrap before Math.min is applied.
        size.width = Math.min(size.width + insets.left +
                                    insets.right, Integer.MAX_VALUE);
        size.height = Math.min(size.height + insets.top +
                                     insets.bottom, Integer.MAX_VALUE);

        return size;
    }

    /**
     * Returns the container's preferred size. For a horizontal orientation
     * (<code>X_AXIS</code>), this calculates the preferred width as the sum of
     * the preferred widths of the components lain out left to right and
     * the max of their heights. If a vertical orientation is called for
     * (<code>Y_AXIS</code>) then this calculates the height as the sum of the
     * heights of the components stacked on top of one another and the max
     * of their widths.
     * <p>
     * This method is called when the <code>toolbar</code> is being asked
     * to lay itself out in its parent container. The return dimensions is
     * used by the parent container in its layout process.
     * <p>
     * Calling this method causes an expensive recalculation of the container's
     * size requirements (unless these requirements are cached and the cache
     * hasn't been invalidated by calling <code>invalidateLayout</code>).
     *
     * @param target the container to be laid out
     *
     * @return the dimensions to lay out preferred to lay out the target
     *  container
     *
     * @see javax.swing.JComponent#getAlignmentX
     */
    public Dimension preferredLayoutSize(Container target) {
        Dimension size;

        synchronized (this) {
            checkRequests();

            size = new Dimension(xTotal.preferred, yTotal.preferred);
        }

        Insets insets = toolbar.getInsets();
        size.width = (int) Math.min( (long) size.width + (long) insets.left +
                                    (long) insets.right, (long) Integer.MAX_VALUE);
        size.height = (int) Math.min( (long) size.height + (long) insets.top +
                                     (long) insets.bottom, (long) Integer.MAX_VALUE);

        return size;
    }

    /**
     * Asks the layout manager to remove the specified component from
     * the layout.
     *
     * @param comp the component to remove
     */
    public void removeLayoutComponent(Component comp) {
        invalidateLayout(comp.getParent());
    }

    /**
     * Recreate the cached information. Normally this returns
     * immediately, since the cached information is maintained
     * in invalidateLayout.
     */
    private void checkRequests() {
        // The cache is rebuilt only after invalidateLayout cleared it; each layout query calls
        // this first, so xTotal and yTotal are never null afterwards.
        if ( (xChildren == null) || (yChildren == null) ) {
            int n = toolbar.getComponentCount();
            xChildren = new SizeRequirements[n];
            yChildren = new SizeRequirements[n];
            for (int i = 0; i < n; i++) {
                Component c = toolbar.getComponent(i);
                // Invisible children, and the more button unless it is always visible, take no
                // space, so the preferred size does not reserve room for a button that may never
                // be shown.
                if (c.isVisible() &&
                    (c != getMoreButton() || isMoreAlwaysVisible())) {
                    Dimension min = c.getMinimumSize();
                    Dimension pref = c.getPreferredSize();
                    Dimension max = c.getMaximumSize();
                    xChildren[i] = new SizeRequirements(min.width,
                            pref.width,
                            max.width,
                            c.
                            getAlignmentX());
                    yChildren[i] = new SizeRequirements(min.height,
                            pref.height,
                            max.height,
                            c.
                            getAlignmentY());
                } else { // Ignore invisible components
                    // Zero requirements keep the array indices aligned with component indices,
                    // which layoutContainer relies on.
                    xChildren[i] = new SizeRequirements(0, 0, 0, c.
                            getAlignmentX());
                    yChildren[i] = new SizeRequirements(0, 0, 0, c.
                            getAlignmentY());
                }
            }

            /* Resolve axis to an absolute value (either X_AXIS or Y_AXIS) */
            int absoluteAxis = this.axis;

            if (absoluteAxis == BoxLayout.X_AXIS) {
                // Tiled totals add the children's sizes along the axis; aligned totals take the
                // largest child across it.
                xTotal = SizeRequirements.getTiledSizeRequirements(xChildren);
                yTotal = SizeRequirements.getAlignedSizeRequirements(yChildren);
            } else {
                xTotal = SizeRequirements.getAlignedSizeRequirements(xChildren);
                yTotal = SizeRequirements.getTiledSizeRequirements(yChildren);
            }
        }
    }

    /**
     * Sets the button used for showing the popup menu with the overflowed
     * toolbar buttons.
     * @param moreButton a JComponent which role is to expand the
     *        overflowed toolbar buttons.
     */
    public void setMoreButton(JComponent moreButton) {
        this.moreButton = moreButton;
    }

    /**
     * Returns the button used for showing the popup menu with the overflowed
     * toolbar buttons.
     * @return a JComponent which role is to expand the
     *        overflowed toolbar buttons.
     */
    public JComponent getMoreButton() {
        return moreButton;
    }

    /**
     * Returns true if the more button is always visible.
     * @return true if if the more button is always visible.
     */
    public boolean isMoreAlwaysVisible() {
        return moreAlwaysVisible;
    }

    /**
     * Sets if the more button is always visible.
     * @param moreAlwaysVisible true to show the more button even when
     *        no toolbar button is overflowed.
     * @see #setMoreButton
     */
    public void setMoreAlwaysVisible(boolean moreAlwaysVisible) {
        this.moreAlwaysVisible = moreAlwaysVisible;
        // The more button's requirements depend on this flag, so the cached sizes must be
        // recomputed.
        invalidateLayout(toolbar);
    }


}
