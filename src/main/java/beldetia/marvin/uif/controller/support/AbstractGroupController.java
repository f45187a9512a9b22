/*
 * Keeps a Swing container in step with an ItemGroup. For each visible item it lazily creates an
 * ItemController through the subclass, caches it, and hands it to fillContainer in group order.
 * Listeners on the group, on each item's "visible" property and on the optional
 * ItemControllerFactory lead to contentChanged, which clears and refills the container. The
 * container is created only on the first getContainer call, and rebuilds are skipped until then.
 * The handlers reach this object through getTarget and ignore events when it returns null.
 */
package beldetia.marvin.uif.controller.support;

import beldetia.marvin.uif.model.GroupEvent;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.ItemGroupListener;
import beldetia.marvin.uif.util.listener.AbstractWeakListener;
import beldetia.marvin.uif.util.listener.WeakPropertyChangeListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JComponent;

public abstract class AbstractGroupController<T extends ItemController, E extends JComponent> {					
    private ItemControllerFactory factory;
    private ItemGroup group;
    
    /**
     * Keys are held weakly, so an entry can disappear once its Item is no longer referenced
     * elsewhere.
     */
    private Map<Item, T> controllerCache;
    /**
     * Remembers each item's listener so the same instance can be removed later.
     */
    private Map<Item, PropertyChangeListener> visibilityListeners;
    private ItemGroupListener groupHandler;
    private FactoryHandler factoryHandler;
    
    private E container;
    
    public AbstractGroupController(ItemGroup group) {
        this(group, null);
    }
    
    /**
     * group must be non-null because listeners are registered here; factory may be null, in which
     * case no factory listener is added.
     */
    public AbstractGroupController(ItemGroup group, ItemControllerFactory factory) {
        this.factory = factory;
        this.group = group;
        
        controllerCache = new WeakHashMap<Item, T>();        
        visibilityListeners = new WeakHashMap<Item, PropertyChangeListener>(5);
                
        initListeners();
        registerListeners();
    }
    
    public ItemControllerFactory getFactory() {
        return factory;
    }
    
    private void initListeners() {
        groupHandler = new GroupChangeHandler(this, group);
        factoryHandler = new FactoryHandler(this, factory);
    }
    
    private void registerListeners() {
        group.addItemGroupListener(groupHandler);    
        if (factory != null) {
            factory.addFactoryListener(factoryHandler);
        }
        
        for (int i=0; i < group.getItemCount(); i++) {
            registerListener(group.getItem(i));
        }
    }
    
    private void registerListener(final Item item) {
        // Dropping any earlier listener first keeps an item added again from carrying two
        // visibility listeners.
        removeListener(item);
        VisibilityHandler handler = new VisibilityHandler(this, item);

        visibilityListeners.put(item, handler);
        item.addPropertyChangeListener(handler);
    }
    
    private void removeListeners() {
        group.removeItemGroupListener(groupHandler);    
        if (factory != null) {
            factory.removeFactoryListener(factoryHandler);
        }
        
        for (int i=0; i < group.getItemCount(); i++) {
            removeListener(group.getItem(i));
        }
    }

    private void removeListener(final Item item) {
        if (visibilityListeners.containsKey(item)) {
            item.removePropertyChangeListener(visibilityListeners.remove(item));
        }
    }
    
    /**
     * removeListeners still reads group, so group is cleared only after it runs.
     */
    private void disposeImpl() {
        removeListeners();
        
        groupHandler = null;
        factoryHandler = null;
        group = null;
        factory = null;        
        if (container != null) {
            container = null;
        }        
    }
    
    private void disposeChilds() {
        for (int i=0; i < group.getItemCount(); i++) {
            removeFromCache(group.getItem(i));
        }        
    }
    
    /**
     * disposeChilds walks the group, so it must run before disposeImpl nulls it.
     */
    protected void dispose() {
        disposeChilds();
        disposeImpl();
    }
    
    protected ItemGroup getGroup() {
        return group;
    }

	public final boolean hasComponent() {
		return container != null;
	}
	    
	protected final E getContainer() {
        if (!hasComponent()) {
            // container is assigned before contentChanged runs, so hasComponent is already true
            // and the rebuild fills the new container.
            container = createContainer();
            initContainer(container);
            contentChanged();
        }
        
        return container;
    }
    
    protected abstract E createContainer();
    
    protected void initContainer(final E component) {}
    
    protected T getCachedController(final Item item) {
        return controllerCache.get(item);
    }
    
    protected void removeFromCache(final Item item) {
        // containsKey guards the remove; a cached null value is dropped without calling dispose.
        if (controllerCache.containsKey(item)) {
            ItemController controller = controllerCache.remove(item);
            if (controller != null) {
                controller.dispose();
            }
        }        
    }
    
    /**
     * Ignores a null id and an id not found in the group. Otherwise every item with that id loses
     * its cached controller, and the rebuild creates fresh ones. For example, two items with ID
     * "save" both get new controllers.
     */
    protected void controllerChanged(final String id) {
        if (id == null) {
            return;
        }
        
        if (group.getItem(id) == null) {
            return;
        }
    	
        for (int i=0; i < group.getItemCount(); i++) {
            if (id.equals(group.getItem(i).getID())) {
                removeFromCache(group.getItem(i));
            }
        }
        
        contentChanged();
    }
	
	protected abstract T createController(final Item item);
    
	protected final MenuItemController createMenuController(Item item) {
		return factory.createMenuController(item);
	}
	
	protected final ToolBarItemController createToolBarControler(Item item) {
		return factory.createToolBarController(item);
	}
	
    protected T getController(final Item item) {
        ItemController result = getCachedController(item);
        
        // A null from createController is stored, but get returns null again next time, so
        // creation is retried on every call.
        if (result == null) {
            result = createController(item);
            controllerCache.put(item, (T)result);
        }
        
        return (T)result;
    }
    
    /**
     * Only controllers already built are updated; ones created later start from the current look.
     */
    public void updateUI() {
        for (int i=0; i < getGroup().getItemCount(); i++) {
            ItemController controller = (ItemController)getCachedController(getGroup().getItem(i));
            if (controller != null) {
                controller.updateUI();
            }
        }        
    }
    
    /**
     * Skips invisible items and items whose controller is null; the second getController call is
     * served from the cache.
     */
    protected List<T> getNormalizedControllerList() {
        List<T> result = new ArrayList<T>(group.getItemCount());
        
        for (int i=0; i < group.getItemCount(); i++) {
            final Item item = group.getItem(i);
            
            if (item.isVisible() && getController(item) != null) {
                result.add(getController(item));
            }            
        }
        
        return result;
    }
	
    /**
     * Looks only at cached controllers, so a visible dynamic item whose controller was never built
     * does not count.
     */
    protected boolean hasVisibleDynamicItem() {
        for (int i=0; i< group.getItemCount(); i++) {
            ItemController controller = getCachedController(group.getItem(i));
            
            if (group.getItem(i).isVisible() && controller != null && controller.isDynamic()) {
                return true;
            }
        }

        return false;
    }
    
	/**
	 * Overridable hook around the final rebuild logic.
	 */
	protected void contentChanged() {
		contentChangedImpl();
	}

    /**
     * removeAll followed by a full refill in group order handles adds, removes, moves and
     * visibility changes alike. revalidate and repaint then make Swing lay out and draw the new
     * children.
     */
    protected final void contentChangedImpl() {
        if (!hasComponent()) {
            return;
        }
        
        getContainer().removeAll();
        
        for (T controller : getNormalizedControllerList()) {
            fillContainer(controller);
        }

        getContainer().revalidate();
        getContainer().repaint();
    }

	protected abstract void fillContainer(final T controller);
	

	private void handleVisibilityChange() {
		contentChanged();
	}

	private void disposeChild(final Item item) {
		removeListener(item);
        removeFromCache(item);
	}

	/**
	 * Adding or removing an invisible item changes nothing on screen, so no rebuild is needed.
	 */
	private void handleAdd(final Item item) {
		registerListener(item);
        
		if (item.isVisible()) {
			contentChanged();
		}
	}

	private void handleRemove(final Item item) {
		disposeChild(item);
        
		if (item.isVisible()) {
			contentChanged();
		}
	}

	private void handleMove() {
		contentChanged();		
	}
    
    private static class FactoryHandler extends AbstractWeakListener implements FactoryListener {

        public FactoryHandler(final Object target, final Object source) {
            super(target, source, FactoryListener.class);
        }

        public void controllerChanged(final String id) {
            AbstractGroupController controller = (AbstractGroupController)getTarget();
            if (controller != null) {
                controller.controllerChanged(id);
            }
        }
    }
    

    private static class VisibilityHandler extends WeakPropertyChangeListener {

		public VisibilityHandler(final AbstractGroupController<?, ?> controller, final Item item) {
			super(controller, item);
		}

		@Override
		protected void propertyChanged(final Object target, final Object source, final PropertyChangeEvent evt) {
            // Only the "visible" property matters; other item property changes do not rebuild the
            // container.
            if ("visible".equals(evt.getPropertyName())) {                
            	((AbstractGroupController)target).handleVisibilityChange();
            }
		}    	
    }
	
    
    private static class GroupChangeHandler extends AbstractWeakListener implements ItemGroupListener {

        public GroupChangeHandler(final AbstractGroupController<?, ?> controller, final ItemGroup group) {
            super(controller, group, ItemGroupListener.class);
        }

		public void itemAdded(final GroupEvent e) {
            AbstractGroupController controller = (AbstractGroupController)getTarget();
			if (controller != null) {
				controller.handleAdd(e.getChild());
            }
		}

		public void itemRemoved(final GroupEvent e) {
            AbstractGroupController controller = (AbstractGroupController)getTarget();
			if (controller != null) {
				controller.handleRemove(e.getChild());
            }
		}

		public void itemMoved(final GroupEvent e) {
            AbstractGroupController controller = (AbstractGroupController)getTarget();
			if (controller != null) {
				controller.handleMove();
            }
		}
    }
}
