/*
 * Builds and maintains a tool bar for a ToolBarGroup and exposes its style settings: button mode,
 * large icons and enabled. Each setter stores its value and calls updateBindings, and getContext
 * packs the current settings into the ConfigurationContext used by the bar's own name and
 * visibility binding. A listener on the group refreshes bindings on "style" changes. On "visible"
 * changes it rebuilds content that was deferred while the group was hidden. Disabling the bar also
 * switches floating off and remembers the previous floatable flag, so that enabling it again
 * restores that flag.
 */
package beldetia.marvin.uif.controller.impl;

import beldetia.marvin.uif.controller.StyledController;
import beldetia.marvin.uif.controller.impl.binding.Binding;
import beldetia.marvin.uif.controller.impl.binding.BindingManager;
import beldetia.marvin.uif.controller.impl.binding.Bindings;
import beldetia.marvin.uif.controller.impl.binding.ConfigurationContext;
import beldetia.marvin.uif.controller.support.ItemControllerFactory;
import beldetia.marvin.uif.controller.support.ToolBarItemController;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ToolBarGroup;
import beldetia.marvin.uif.util.listener.WeakPropertyChangeListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JToolBar;

class ToolBarControllerImpl extends AbstractTopLevelController<ToolBarItemController, JToolBar> 
                            implements StyledController<JToolBar> {

    /**
     * Client property key under which updateContainer saves the bar's floatable flag while the bar
     * is disabled; a non-null value means a saved state is waiting to be restored.
     */
    private static final Object FLOATABLE_MEMENTO = new Object();
    private Binding binding;
    
    private boolean useLargeIcons = true;
    private boolean enabled = true;
    /**
     * Set when the content changed while the group was hidden; visibilityChanged uses it to
     * rebuild once the group is shown.
     */
    private boolean dirty;
    private PropertyChangeListener listener;

    public ToolBarControllerImpl(ToolBarGroup group, BindingManager manager,
                          ItemControllerFactory factory) {
        super(group, factory, manager);
        // The handler is kept in a field so that dispose can remove it from the group again.
        this.listener = new StyleChangeHandler(this, group);
        group.addPropertyChangeListener(listener);
        updateBindings();
    }


    
    protected ToolBarItemController createController(Item item) {
        return getFactory().createToolBarController(item);
    }
    
    
    protected void fillContainer(ToolBarItemController sub) {
        sub.fill(getComponent());
    }
    
    
    protected JToolBar createContainer() {
        JToolBar bar = getButtonFactory().createToolBar();
        binding = Bindings.bindNameAndVisibility(bar, 
                ((ToolBarGroup)getGroup()).getDisplayProperties(), getContext());
        // Applies the current enabled state at once, so a bar created while the controller is
        // disabled starts out non-floatable.
        updateContainer(bar, isEnabled());
        return bar;
    }
    

    protected ConfigurationContext getContext() {
        return new ConfigurationContext(
                getShowMenuIcons(),
                getShowMnemonic(),
                getButtonMode() != 1,
                getButtonMode() != 0,
                getUseLargeIcons(),
                isEnabled());
    }


    public JToolBar getComponent() {
        return getContainer();
    }


    private ToolBarGroup getToolBarGroup() {
        return (ToolBarGroup) getGroup();
    }

    
    /* (non-Javadoc)
     * @see beldetia.marvin.uif.controller.StyledController#getButtonMode()
     */
    public int getButtonMode() {
        return getToolBarGroup().getButtonStyle();
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.uif.controller.StyledController#setButtonMode(int)
     */
    public void setButtonMode(int buttonMode) {
        getToolBarGroup().setButtonStyle(buttonMode);
        updateBindings();
    }
    
    /* (non-Javadoc)
     * @see beldetia.marvin.uif.controller.StyledController#getUseLargeIcons()
     */
    public boolean getUseLargeIcons() {
        return useLargeIcons;
    }


    /* (non-Javadoc)
     * @see beldetia.marvin.uif.controller.StyledController#setUseLargeIcons(boolean)
     */
    public void setUseLargeIcons(boolean useLargeIcons) {
        this.useLargeIcons = useLargeIcons;
        updateBindings();
    }


    /* (non-Javadoc)
     * @see beldetia.marvin.uif.controller.StyledController#isEnabled()
     */
    public boolean isEnabled() {
        return enabled;
    }


    /* (non-Javadoc)
     * @see beldetia.marvin.uif.controller.StyledController#setEnabled(boolean)
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        updateBindings();
        // The bar may not exist yet; in that case createContainer applies the enabled state when
        // the bar is built.
        if (hasComponent()) {
            updateContainer(getContainer(), enabled);
        }
    }
    
    
    protected void contentChanged() {
        // do not update tool bar if not visible
        if (!hasComponent())
            return;
        
        // A hidden group defers the rebuild, and the dirty flag records that the bar is stale
        // instead.
        if (!getGroup().isVisible()) {
            dirty = true;
            return;
        }
        dirty = false;
        super.contentChanged();
    }
    
    
    protected void visibilityChanged() {
        // Rebuilds only when a change was deferred; a visibility event with nothing pending does
        // no work.
        if (!dirty) return;
        contentChanged();
    }
    
    
    private void updateContainer(JToolBar bar, boolean b) {
        bar.setEnabled(b);
        if (b) {
            // Worked case: disabling a floatable bar saves TRUE and switches floating off.
            // Disabling it again keeps the saved TRUE instead of overwriting it with false.
            // Enabling restores floatable to true and clears the property.
            if (bar.getClientProperty(FLOATABLE_MEMENTO) != null) {
                Boolean value = (Boolean) bar.getClientProperty(FLOATABLE_MEMENTO);
                bar.putClientProperty(FLOATABLE_MEMENTO, null);
                bar.setFloatable(value);
            }
        } else {
            if (bar.getClientProperty(FLOATABLE_MEMENTO) == null) {
                bar.putClientProperty(FLOATABLE_MEMENTO, bar.isFloatable());
            }
            bar.setFloatable(false);
        }
    }
    
    public void dispose() {
        // binding is only set once createContainer has run, hence the null check.
        if (binding != null) {
            binding.release();
        }
        if (getToolBarGroup() != null)
            getToolBarGroup().removePropertyChangeListener(listener);
        super.dispose();
     }
    
    
    private static class StyleChangeHandler extends WeakPropertyChangeListener {
        
        public StyleChangeHandler(ToolBarControllerImpl impl, ToolBarGroup group) {
            super(impl, group);
        }

        protected void propertyChanged(Object impl, Object group, PropertyChangeEvent e) {
            // A null property name is treated as "anything may have changed" and triggers both the
            // binding refresh and the visibility check.
            if ((e.getPropertyName() == null) 
                    || e.getPropertyName().equals("style")) {                
                ((ToolBarControllerImpl)impl).updateBindings();
            }              
            if ((e.getPropertyName() == null) 
                    || e.getPropertyName().equals("visible")) {       
                ((ToolBarControllerImpl)impl).visibilityChanged();
            }
        }
    }
    
    
}
