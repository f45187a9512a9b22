/*
 * Lays out a toolbar by forwarding every LayoutManager2 call to a ToolBarBoxLayout delegate built
 * for the toolbar's orientation, and swaps in a new delegate when the toolbar reports an
 * "orientation" property change. The more button is held here as well as in the delegate, so each
 * rebuilt delegate is handed the same button.
 */
package beldetia.marvin.uif.util.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JToolBar;

class ToolBarLayout implements LayoutManager2, PropertyChangeListener {

    private ToolBarBoxLayout delegate;

    private JToolBar toolBar;

    private JComponent moreButton;

    public ToolBarLayout( JToolBar toolBar, JComponent moreButton, int orientation) {
        // The button is added only when it is not already a child, so it is laid out like any
        // other component and never appears twice.
        if( moreButton != null && toolBar.getComponentIndex(moreButton) == -1)
            toolBar.add(moreButton);
        this.toolBar = toolBar;
        this.moreButton = moreButton;
        // Must follow both field assignments, because createDelegate reads toolBar and moreButton.
        this.delegate = createDelegate(orientation);
        this.toolBar.addPropertyChangeListener(this);
    }

    /************** start of LayoutManager2 interface forwardings **************/
    public void addLayoutComponent(Component comp, Object constraints) {
        delegate.addLayoutComponent(comp, constraints);
    }
    public void addLayoutComponent(String name, Component comp) {
        delegate.addLayoutComponent(name, comp);
    }
    public float getLayoutAlignmentX(Container target) {
        return delegate.getLayoutAlignmentX(target);
    }
    public float getLayoutAlignmentY(Container target) {
        return delegate.getLayoutAlignmentY(target);
    }
    public void invalidateLayout(Container target) {
        delegate.invalidateLayout(target);
    }
    public void layoutContainer(Container target) {
        delegate.layoutContainer(target);
    }
    public Dimension maximumLayoutSize(Container target) {
        return delegate.maximumLayoutSize(target);
    }
    public Dimension minimumLayoutSize(Container target) {
        return delegate.minimumLayoutSize(target);
    }
    public Dimension preferredLayoutSize(Container target) {
        return delegate.preferredLayoutSize(target);
    }
    public void removeLayoutComponent(Component comp) {
        delegate.removeLayoutComponent(comp);
    }
    /************** end of LayoutManager2 interface forwardings **********************/

    public void propertyChange(PropertyChangeEvent event) {
        // The new value is unboxed from Integer; a vertical toolbar gets a Y_AXIS delegate, and
        // any other value gets X_AXIS.
        if( event.getPropertyName().equals("orientation") )
            delegate = createDelegate( (Integer)event.getNewValue() );
    }


    /**
     * Gets the button used for showing the popup menu with the overflowed
     * toolbar buttons.
     * @return JComponent button
     * @see #setMoreButton
     */
    public JComponent getMoreButton() {
        return moreButton;
    }

    public void setMoreButton(JComponent moreButton) {
        this.moreButton = moreButton;
        // Kept in this field too, so a delegate rebuilt after an orientation change still knows
        // the button.
        delegate.setMoreButton(moreButton);
    }

    public boolean isMoreAlwaysVisible() {
        return delegate.isMoreAlwaysVisible();
    }

    public void setMoreAlwaysVisible(boolean moreAlwaysVisible) {
        delegate.setMoreAlwaysVisible(moreAlwaysVisible);
    }

    /**
     * For example, JToolBar.VERTICAL yields a BoxLayout.Y_AXIS delegate and JToolBar.HORIZONTAL
     * yields X_AXIS; either way the delegate starts with empty size caches.
     */
    private ToolBarBoxLayout createDelegate(int orientation) {
        ToolBarBoxLayout delegate;
        if (orientation == JToolBar.VERTICAL)
            delegate = new ToolBarBoxLayout(toolBar, BoxLayout.Y_AXIS);
        else
            delegate = new ToolBarBoxLayout(toolBar, BoxLayout.X_AXIS);
        delegate.setMoreButton(moreButton);
        return delegate;
    }
}
