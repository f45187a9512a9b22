package beldetia.marvin.uif.util.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.LayoutManager2;

import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

/**
 * Layout wrapper for menus that hides superfluous separators before each layout: separators at
 * the start or end of the menu, and a separator that follows another separator with no visible
 * item between them. Everything else is left to the wrapped layout.
 */
public class SeparatorHandlerLayout implements LayoutManager2 {

    private final LayoutManager delegate;

    private SeparatorHandlerLayout(LayoutManager delegate) {
        this.delegate = delegate;
    }

    /**
     * Wraps the given layout; an already wrapped layout is returned as it is, and null stays
     * null.
     */
    public static LayoutManager createWrapper(LayoutManager layout) {
        if (layout == null || layout instanceof SeparatorHandlerLayout) {
            return layout;
        }
        return new SeparatorHandlerLayout(layout);
    }

    /**
     * Wraps the current layout of the popup menu.
     */
    public static void install(JPopupMenu menu) {
        LayoutManager layout = menu.getLayout();
        if (!(layout instanceof SeparatorHandlerLayout)) {
            menu.setLayout(createWrapper(layout));
        }
    }

    private static boolean isSeparator(Component c) {
        return c instanceof JSeparator;
    }

    private static void updateSeparators(Container parent) {
        int n = parent.getComponentCount();
        // Only separators change; the visibility of a separator depends on the visible items
        // around it.
        Component pending = null;
        boolean itemSeen = false;
        for (int i = 0; i < n; i++) {
            Component c = parent.getComponent(i);
            if (isSeparator(c)) {
                if (pending != null || !itemSeen) {
                    setVisible(c, false);
                } else {
                    pending = c;
                }
            } else if (c.isVisible()) {
                if (pending != null) {
                    setVisible(pending, true);
                    pending = null;
                }
                itemSeen = true;
            }
        }
        if (pending != null) {
            setVisible(pending, false);
        }
    }

    private static void setVisible(Component c, boolean visible) {
        if (c.isVisible() != visible) {
            c.setVisible(visible);
        }
    }

    public void addLayoutComponent(String name, Component comp) {
        delegate.addLayoutComponent(name, comp);
    }

    public void addLayoutComponent(Component comp, Object constraints) {
        if (delegate instanceof LayoutManager2) {
            ((LayoutManager2) delegate).addLayoutComponent(comp, constraints);
        } else if (constraints == null || constraints instanceof String) {
            delegate.addLayoutComponent((String) constraints, comp);
        }
    }

    public void removeLayoutComponent(Component comp) {
        delegate.removeLayoutComponent(comp);
    }

    public Dimension preferredLayoutSize(Container parent) {
        updateSeparators(parent);
        return delegate.preferredLayoutSize(parent);
    }

    public Dimension minimumLayoutSize(Container parent) {
        updateSeparators(parent);
        return delegate.minimumLayoutSize(parent);
    }

    public void layoutContainer(Container parent) {
        updateSeparators(parent);
        delegate.layoutContainer(parent);
    }

    public Dimension maximumLayoutSize(Container target) {
        if (delegate instanceof LayoutManager2) {
            return ((LayoutManager2) delegate).maximumLayoutSize(target);
        }
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    public float getLayoutAlignmentX(Container target) {
        if (delegate instanceof LayoutManager2) {
            return ((LayoutManager2) delegate).getLayoutAlignmentX(target);
        }
        return 0.5f;
    }

    public float getLayoutAlignmentY(Container target) {
        if (delegate instanceof LayoutManager2) {
            return ((LayoutManager2) delegate).getLayoutAlignmentY(target);
        }
        return 0.5f;
    }

    public void invalidateLayout(Container target) {
        if (delegate instanceof LayoutManager2) {
            ((LayoutManager2) delegate).invalidateLayout(target);
        }
    }
}
