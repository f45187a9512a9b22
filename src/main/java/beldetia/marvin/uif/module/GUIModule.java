package beldetia.marvin.uif.module;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.Category;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.GUIDefaults;
import beldetia.marvin.uif.action.manager.ActionMapAdapter;
import beldetia.marvin.uif.action.manager.ContextActionRegistry;
import beldetia.marvin.uif.action.manager.SimpleContext;
import beldetia.marvin.uif.component.ButtonFactory;
import beldetia.marvin.uif.component.MenuFactory;
import beldetia.marvin.uif.controller.Factory;
import beldetia.marvin.uif.controller.StyledController;
import beldetia.marvin.uif.controller.TopLevelController;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.RegistryEvent;
import beldetia.marvin.uif.model.RegistryListener;
import beldetia.marvin.uif.model.ToolBarGroup;
import beldetia.marvin.uif.module.support.ShortcutBinding;
import beldetia.marvin.uif.shortcut.ShortcutManager;
import beldetia.marvin.uif.util.Utils;
import beldetia.marvin.uif.util.bean.Model;
import beldetia.marvin.uif.util.listener.AbstractWeakListener;
import beldetia.marvin.uif.util.listener.WeakPropertyChangeListener;

import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 *
 * This is the base class of the new gui buildup process. The configuration is set by
 * passing it to the constructor or by using {@link GUIModule#setConfiguration(ModuleConfiguration)}.
 * Also not using a different ModuleConfiguration Class it's possible to use derivation of the
 * GUIModule and call {@link GUIModule#setConfiguration(ModuleConfiguration)} at subclass constructors.
 * <pre>{@code
 * GUIModule module = new GUIModule();
 * module.setConfiguration(new ModuleConfiguration());
 * // or
 * module = new GUIModule(new ModuleConfiguration());
 * }</pre>
 *
 * <pre>{@code
 * class SpecialGUIModule extends GUIModule {
 *     protected SpecialGUIModule() {
 *         super();
 *         setConfiguration(new SpecialModuleConfiguration());
 *     }
 * }
 * }</pre>
 * and can be used like above.
 */
public class GUIModule extends Model {
    /**
     * <code>Logger</code> for this class.
     */
    private static Logger logger = Logger.getLogger(GUIModule.class.getName());

    public static final String PROPERTY_SHOW_ICONS = "showIcons";
    public static final String PROPERTY_SHOW_MNEMONICS = "showMnemonics";
    public static final String PROPERTY_USE_LARGE_ICONS = "useLargeIcons";
    public static final String PROPERTY_CUSTOMIZED = "configurationLoaded";

    public static final String PROPERTY_GUI_REGISTRY = "guiRegistry";

    private ButtonFactory buttonFactory;
    private MenuFactory menuFactory;

    private ModuleConfiguration config;

    private ShortcutBinding shortcutBinding;
    private ShortcutManager shortcutManager;

    private ActionRegistry actionManager;
    private ActionMapAdapter adapter = new ActionMapAdapter(new Category("cusom", "Custom"));

    private TopLevelController<JMenuBar> menuBarController;

    private GUIRegistry registry;

    private PropertyChangeListener configurationListener;
    private PropertyChangeListener iconHandler;
    private RegistryListener registryListener;

    private Map<String, StyledController<JToolBar>> toolBars;
    private Map<String, JToolBar> customToolBars;

    private List<Configurer> configurers;

    private boolean showIcons = GUIDefaults.getDefaultMenuIconVisible();
    private boolean showMnemonic = GUIDefaults.getDefaultMnemonicVisible();
    private boolean toolbarFloatable;
    private boolean configurationLoaded;

    /**
     * Default constructor of GUIModule. After creating the instance setConfiguration must be called.
     */
    protected GUIModule() {
        configurers = Utils.newList();
        toolBars = Utils.newMap(5);
        customToolBars = Utils.newMap(3);
        configurationLoaded = false;
        toolbarFloatable = true;
    }

    /**
     * Simple Constructor of GUIModule. It sets up the given ModuleConfiguration.
     * @param configuration module configuration for this GUIModule.
     */
    public GUIModule(ModuleConfiguration configuration) {
        this();
        // The configuration must be set before any other call, since almost every method
        // dereferences config.
        setConfiguration(configuration);
    }

    protected void setConfiguration(final ModuleConfiguration config) {
        this.config = config;
        // The listener holds the module weakly, so the configuration does not keep an unreferenced
        // module alive.
        this.configurationListener = new ConfigurationHandler(this, config);
        config.addPropertyChangeListener(configurationListener);
    }

    /**
     * Returns with the key of the active registry.
     * @return key of the active registry.
     */
    public synchronized String getActive() {
        return config.getActive();
    }

    /**
     * Sets the active registry key. It could cause changes in the GUI
     * of the controlled parent container like applet.
     * @param active the key of the active registry.
     */
    public synchronized void setActive(String active) {
        config.setActive(active);
    }

    /**
     * Adds a configurer instance to the created module. Configurers are responsible to configure every
     * {@link Action} added to this manager.
     * @param configurer which configures the added Actions.
     */
    public synchronized void addConfigurer(Configurer configurer) {
        configurers.add(configurer);
    }

    private Configurer[] getConfigurers() {
        return configurers.toArray(new Configurer[configurers.size()]);
    }

    /**
     * Returns with the MenuBarController of this GUIModule.
     * It shows the active menubar controller.
     * <p/>
	 * For each new (and old) registry this method will return a different menubar. 
     * @return the MenuBarController of this GUIModule
     * or null if no active registry is set.
     */
    public synchronized TopLevelController<JMenuBar> getMenuBarController() {
        if (getGUIRegistry() == null) {
            return null;
        }
        // The controller is cached until the registry changes or its menu bar is removed, so
        // repeated calls return the same menu bar; it stays null while the registry defines no
        // menu bar.
        if (menuBarController == null && getGUIRegistry().getMenuBar() != null) {
            menuBarController = createFactory(getActions()).createMenuBar(getGUIRegistry().getMenuBar());
            // Newly built controllers pick up the current icon and mnemonic settings, because the
            // setters only push values to controllers that already exist.
            menuBarController.setShowMenuIcons(isShowIcons());
            menuBarController.setShowMnemonic(isShowMnemonic());
        }

        return menuBarController;
    }

    /**
     * Returns with the MenuBar of this GUIModule.
     * It shows the active menubar controller.
	 * <p/>
	 * For each new (and old) registry this method will return a different menubar.
     * @return {@link JMenuBar} of this GUIModule, or null if getMenuBarController returns null.
     * @see #getMenuBarController()
     */
    public synchronized JMenuBar getMenuBar() {
        if (getMenuBarController() == null) {
            return null;
        }
        return getMenuBarController().getComponent();
    }

    /**
     * Returns with the ToolBarController of this GUIModule
     * with the key toolBarId. It shows the active toolbar controller.
     * @param toolBarId key of the ToolBarController
     * @return {@link StyledController} of this GUIModule, or null if no registered controller
     * or no active registry is found.
     */
    public synchronized StyledController<JToolBar> getToolBarController(final String toolBarId) {
        if (getGUIRegistry() == null) {
            return null;
        }
        // Toolbar controllers are cached per id; a miss is built only if the registry defines that
        // toolbar, otherwise null is returned and nothing is cached.
        StyledController<JToolBar> controller = toolBars.get(toolBarId);

        if (controller == null && getGUIRegistry().getToolBar(toolBarId) != null) {
            final ToolBarGroup toolBar = getGUIRegistry().getToolBar(toolBarId);
            controller = createFactory(getActions()).createToolBar(toolBar);
            // New toolbars take their large-icon setting from the registry, not from the module's
            // showIcons value.
            controller.setUseLargeIcons(getGUIRegistry().getUseLargeIcons());
            toolBars.put(toolBarId, controller);
        }
        return controller;
    }

    /**
     * Registers a custom toolbar to module. This component will be used instead of normal controller's one
     * and can create by any user as a <code>JToolBar</code>.
     * @param id identification of the toolbar.
     * @param toolBar user defined toolbar to show in place of normal toolbar with same id.
     */
    public synchronized void addCustomToolBar(final String id, final JToolBar toolBar) {
        customToolBars.put(id, toolBar);
    }

    /**
     * Returns with the ToolBar of this GUIModule
     * with the key toolBarId. It shows the active toolbar controller.
     * Component is returned by getToolbarController, or custom defined by {@link #addCustomToolBar(String, javax.swing.JToolBar)}
     * @param toolBarId key of the ToolBarController
     * @return {@link javax.swing.JToolBar} of this GUIModule, or null if getToolbarController returns null.
     * @see #getToolBarController(String)
     */
    public synchronized JToolBar getToolBar(String toolBarId) {
        // The controller check comes first, so a custom toolbar is returned only when the active
        // registry also defines a toolbar with that id; a custom toolbar alone yields null.
        if (getToolBarController(toolBarId) == null) {
            return null;
        }
        if (customToolBars.containsKey(toolBarId)) {
            return customToolBars.get(toolBarId);
        }
        return getToolBarController(toolBarId).getComponent();
    }

    /**
     * Returns with the IDs of the registered ToolBars. If no active GUIRegistry is set null is returned.
     * @return IDs of the registered ToolBars.
     */
    public synchronized String[] getToolBarIDs() {
        if (getGUIRegistry() == null) {
            return null;
        }
        return getGUIRegistry().getToolBarIDs();
    }

    /**
     * Creates a <code>TopLevelController</code> with the <code>Context</code> which is empty.
     * @param popupId id of the popup menu.
     * @return controller instance of the given popup.
     */
    public synchronized TopLevelController<JPopupMenu> createPopupController(String popupId) {
        return createPopupController(popupId, SimpleContext.emptyContext());
    }

    /**
     * Creates a controller with the given Context which contains all the actions
     * defined in the popup.
     * @param popupId id of the popup menu.
     * @param context the context for the actions which are obtained by "Popup context".
     * @return controller instance of the given popup, or with ID popupId
     */
    public synchronized TopLevelController<JPopupMenu> createPopupController(final String popupId,
                                                                             final Context context) {
        if (getGUIRegistry() == null) {
            return null;
        }
        ItemGroup popupModel = getGUIRegistry().getPopup(popupId);
        if (popupModel == null) {
            return null;
        }
        //adapting the context to an ActionRegistry.
        ActionRegistry actions = new ContextActionRegistry(getActions(), context);
        TopLevelController<JPopupMenu> popup = createFactory(actions).createPopup(popupModel);

        popup.setShowMnemonic(showMnemonic);
        popup.setShowMenuIcons(showIcons);

        return popup;
    }

    protected Factory createFactory(ActionRegistry registry) {
        // Looks the class up by name and instantiates it reflectively for every call, so each menu
        // bar, toolbar and popup gets its own Factory bound to its own ActionRegistry.
        Factory fractory = createFactory();
        fractory.setRegistry(registry);
        // A null button or menu factory is never passed on, so the Factory keeps its own default
        // creation in that case.
        if (buttonFactory != null) {
            fractory.setButtonFactory(buttonFactory);
        }
        if (menuFactory != null) {
            fractory.setMenuFactory(menuFactory);
        }
        return fractory;
    }

    protected static final Object newInstance(String clsName) {
        try {
            return Class.forName(clsName).newInstance();
        } catch (ClassNotFoundException ex) {
            logger.log(Level.WARNING, ex.getMessage(), ex);
        } catch (InstantiationException em) {
            logger.log(Level.WARNING, em.getMessage(), em);
        } catch (IllegalAccessException ea) {
            logger.log(Level.WARNING, ea.getMessage(), ea);
        }
        return null;
    }

    /**
     * Creates a Factory instance for fill the GUI with widgets. This method should call by the GUIModule
     * internally.
     * @return Factory to create the JComponents.
     */
    protected Factory createFactory() {
        return (Factory) newInstance("beldetia.marvin.uif.controller.impl.ControllerBuilder");
    }

    public synchronized String[] getPopupIDs() {
        return getGUIRegistry().getPopupIDs();
    }

    public synchronized JPopupMenu showPopup(String id, Context context, MouseEvent e) {
        return showPopup(createPopupController(id, context), e);
    }

    private JPopupMenu showPopup(TopLevelController<JPopupMenu> controller, MouseEvent e) {
        if (controller == null) {
            return null;
        }
        JPopupMenu popup = controller.getComponent();

        popup.show(e.getComponent(), e.getX(), e.getY());
        return popup;
    }

    public synchronized JPopupMenu showPopup(String id, MouseEvent e) {
        final TopLevelController<JPopupMenu> popup = createPopupController(id);
        return showPopup(popup, e);
    }

    /**
     * Returns with the ActionManager containing all the stored <code>Actions</code>.
     * @return ActionManager instance used by this class.
     * @see ActionRegistry
     */
    public final synchronized ActionRegistry getActions() {
        checkManager();
        return actionManager;
    }

    protected void actionsLoaded() {
    }

    private void checkManager() {
        if (actionManager == null) {
            // Actions are created lazily on first use, with the configurers present at that
            // moment. Configurers added after this point are not applied to actions already
            // created, so addConfigurer must come before the first getActions, bindComponent or
            // registerAction call.
            actionManager = config.createActions(adapter, getConfigurers());
            // The shortcut binding is created together with the action registry, so it exists
            // exactly when actionManager is non-null; bindComponent relies on this through
            // checkManager.
            shortcutBinding = new ShortcutBinding(getShortcutManager(), actionManager);
            // Hook for subclasses, run once, right after the actions and shortcut binding exist.
            actionsLoaded();
        }
    }

    private void setGUIRegistry(GUIRegistry registry) {
        // Setting the same registry again is a no-op, so no listeners are re-added and no property
        // change fires.
        if (this.registry == registry) {
            return;
        }
        // The old registry's listeners must come off and its controllers must be disposed before
        // the field changes, because removeRegistryListeners reads the current registry, and
        // cached controllers were built from the old registry's groups.
        if (this.registry != null) {
            removeRegistryListeners();
            releaseControllers();
        }
        this.registry = registry;
        if (this.registry != null) {
            addRegistryListeners();
        }
        // Fired with null old and new values, so listeners must re-read getGUIRegistry rather than
        // rely on the event values.
        firePropertyChange(PROPERTY_GUI_REGISTRY, null, null);
    }

    /**
     * Returns with the active GUIRegistry of the configuration.
     * @return the active GUIRegistry.
     * @see ModuleConfiguration
     */
    public final synchronized GUIRegistry getGUIRegistry() {
        // Lazily pulls the active registry from the configuration, without attaching registry
        // listeners; those are only added when a registry arrives through setGUIRegistry.
        if (registry == null) {
            registry = config.getActiveRegistry();
        }
        return registry;
    }

    /**
     * Returns with the ShortcutManager instance.
     * @return ShortcutManager containing all the key to action bindings.
     * @see ShortcutManager
     */
    public final synchronized ShortcutManager getShortcutManager() {
        if (shortcutManager == null) {
            shortcutManager = config.createShortcutManager();
        }
        return shortcutManager;
    }

    /**
     * Binds the shortcuts of the actions to the given component.
     * @param root component which tree components will generate action events.
     */
    public synchronized void bindComponent(JComponent root) {
        checkManager();
        shortcutBinding.bindComponent(root);
    }

    /**
     * Unbind the added component to the actionManager.
     * @param root component which tree components will generate action events.
     */
    public synchronized void unbindComponent(JComponent root) {
        // Throws if called before any action access, because shortcutBinding is only created in
        // checkManager.
        shortcutBinding.unbindComponent(root);
    }

    /**
     * Registers the given action with id {@code id} to the ActionManager.
     * <p/>
     * <pre>{@code this.registerAction("~SAVE", new SaveAction());}</pre>
     * @param id identifier of the action
     * @param action action to add to ActionManager.
     */
    public synchronized void registerAction(String id, Action action) {
        getActions().register(id, action);
    }

    /**
     * Registers the given action {@code action} with id {@code id} to the ActionManager into the
     * category {@code category}
     * <p/>
     * <pre>{@code this.registerAction("~FILE", "SAVE", new SaveAction());}</pre>
     * @param category category of the action
     * @param id identifier of the action
     * @param action action to add to ActionManager.
     */
    public synchronized void registerAction(String category, String id, Action action) {
        getActions().register(category, id, action);
    }

    /**
     * Returns the visibility of the menu icons contained by all menus.
     * @return true if menu icons are visible
     */
    public synchronized boolean isShowIcons() {
        return showIcons;
    }

    /**
     * Set the visibility of the menu icons contained by all menus.
     * @param showIcons true if icons are shown on menu items
     */
    public synchronized void setShowIcons(boolean showIcons) {
        boolean oldShowIcons = isShowIcons();
        this.showIcons = showIcons;
        // Only controllers that already exist are updated; controllers built later read
        // isShowIcons when they are created.
        if (menuBarController != null) {
            menuBarController.setShowMenuIcons(showIcons);
        }
        for (StyledController<JToolBar> controller : toolBars.values()) {
            controller.setShowMenuIcons(showIcons);
        }
        firePropertyChange(PROPERTY_SHOW_ICONS, oldShowIcons, isShowIcons());
    }

    /**
     * Returns with property for showMnemonic which defines if mnemonics key should show or not.
     * @return true if mnemonics keys are shown on menu items
     */
    public synchronized boolean isShowMnemonic() {
        return showMnemonic;
    }

    /**
     * Set the visibility of the menu mnemonics contained by all menus.
     * @param showMnemonic true if mnemmonics are shown on menu items
     */
    public synchronized void setShowMnemonic(boolean showMnemonic) {
        boolean oldShowMnemonic = isShowMnemonic();
        this.showMnemonic = showMnemonic;
        // Unlike setShowIcons, toolbars are not updated here; popups read showMnemonic when they
        // are created.
        if (menuBarController != null) {
            menuBarController.setShowMnemonic(showMnemonic);
        }
        firePropertyChange(PROPERTY_SHOW_MNEMONICS, oldShowMnemonic, isShowMnemonic());
    }

    /**
     * Allows toolbars to move and dock to the frame.
     * @param toolbarFloatable true if toolbars can move in the frame.
     */
    public synchronized void setToolbarFloatable(boolean toolbarFloatable) {
        boolean oldToolbarFloatable = isToolbarFloatable();
        this.toolbarFloatable = toolbarFloatable;
        firePropertyChange("toolbarFloatable", oldToolbarFloatable, toolbarFloatable);
    }

    /**
     * Returns with property for draggable toolbars.
     * @return true if toolbars can move in the frame.
     */
    public boolean isToolbarFloatable() {
        return toolbarFloatable;
    }

    /**
     * Sets the icon set to large icons.
     * @param useLargeIcons true if the toolbars should use large icons
     */
    public synchronized void setUseLargeIcons(boolean useLargeIcons) {
        // Without an attached registry the call does nothing and no event fires; a lazily fetched
        // registry still counts, since the field is set by getGUIRegistry.
        if (registry == null) {
            return;
        }
        boolean oldUseLargeIcons = getUseLargeIcons();
        registry.setUseLargeIcons(useLargeIcons);
        for (StyledController<JToolBar> controller : toolBars.values()) {
            controller.setUseLargeIcons(useLargeIcons);
        }
        // The new value is read back from the registry, so the event carries what the registry
        // actually stored.
        firePropertyChange(PROPERTY_USE_LARGE_ICONS, oldUseLargeIcons, getUseLargeIcons());
    }

    /**
     * Returns with the useLargeIcons property which wants to use large icon set. If the registry
     * is null the default value is returned.
     * @return true if large icons are wanted to set.
     */
    public synchronized boolean getUseLargeIcons() {
        if (registry == null) {
            return GUIDefaults.getDefaultUseLargeToolBarIcons();
        }
        return registry.getUseLargeIcons();
    }

    public synchronized void loadConfiguration(InputStream input) throws IOException {
        // The flag is set even when loading throws, so a failed or partial load still counts as
        // loaded.
        try {
            config.loadConfiguration(input);
        } finally {
            configurationLoaded = true;
        }
    }

    public synchronized void saveConfiguration(OutputStream output) throws IOException {
        config.saveConfiguration(output);
    }

    public synchronized void loadShortcutConfiguration(InputStream input) throws IOException {
        try {
            config.loadShortcutConfiguration(getShortcutManager(), input);
        } finally {
            configurationLoaded = true;
        }
    }

    public synchronized void saveShortcutConfiguration(OutputStream output) throws IOException {
        config.saveShortcutConfiguration(getShortcutManager(), output);
    }

    public synchronized void dispose() {
        // Controllers are released before setGUIRegistry(null), so that call finds nothing left to
        // release and only detaches the registry listeners.
        releaseControllers();
        if (shortcutBinding != null) {
            shortcutBinding.release();
        }
        if (configurationListener != null) {
            // Removing the configuration listener first means later activeRegistry changes no
            // longer rebuild the GUI of a disposed module.
            config.removePropertyChangeListener(configurationListener);
            configurationListener = null;
        }
        setGUIRegistry(null);
    }

    public synchronized void updateUI() {
        // look and feel update
        if (menuBarController != null) {
            if (menuBarController.hasComponent()) {
                menuBarController.getComponent().updateUI();
            }
        }
        for (StyledController<JToolBar> controller : toolBars.values()) {
            if (controller.hasComponent()) {
                controller.getComponent().updateUI();
            }
        }
    }

    /**
     * @return true if a configuration has been loaded
     */
    public synchronized boolean isConfigurationLoaded() {
        return configurationLoaded;
    }

    /**
     * Clears the flag.
     */
    public synchronized void clearConfigurationLoaded() {
        configurationLoaded = false;
    }

    /**
     * You must use this configuration carefully as it is one of many possible.
     * @return Actual configuration for GUI building.
     */
    public synchronized ModuleConfiguration getModuleConfiguration() {
        return config;
    }

    /**
     * Returns true if active registry has default configuration.
     * @see ModuleConfiguration#getRegistryDefaults(String)
     * @return true if reset is allowed.
     */
    public boolean isResetConfigurationAllowed() {
        // Not synchronized, so the active key may change between the two getActive calls.
        return getActive() != null && config.getRegistryDefaults(getActive()) != null;
    }

    /**
     * Tries to reset a model configuration defined by the active registry parameter.
     */
    public synchronized void resetCurrentConfiguration() {
        if (getActive() != null) {
            resetConfiguration(getActive());
        }
    }

    /**
     * Tries to reset model configuration defined by the registryID parameter.
     * @param registryID ID
     */
    public synchronized void resetConfiguration(String registryID) {
        config.resetRegistry(registryID);
    }

    /**
     * Returns the ButtonFactory of the GUIModule. Null means that the default of the Controller
     * implementation is used.
     * @return ButtonFactory for manage buttons
     */
    public synchronized ButtonFactory getButtonFactory() {
        return buttonFactory;
    }

    /**
     * This method allows to change default button creation at buildup process.
     * @param buttonFactory generates buttons.
     */
    public synchronized void setButtonFactory(ButtonFactory buttonFactory) {
        this.buttonFactory = buttonFactory;
    }

    /**
     * Returns with MenuFactory instance which is responsible to create {@link JComponent} from registry to GUI.
     * @return the MenuFactory, or null if none is set
     */
    public synchronized MenuFactory getMenuFactory() {
        return menuFactory;
    }

    /**
     * This method allows to change default menu creation at buildup process.
     * @param menuFactory generates menus.
     */
    public synchronized void setMenuFactory(MenuFactory menuFactory) {
        this.menuFactory = menuFactory;
    }

    private void addRegistryListeners() {
        // The registry listeners hold the module weakly, so a module that is no longer referenced
        // is not kept alive by its registry.
        if (getGUIRegistry() != null) {
            registryListener = new RegistryHandler(this, getGUIRegistry());
            iconHandler = new IconHandler(this, getGUIRegistry());
            getGUIRegistry().addRegistryListener(registryListener);
            getGUIRegistry().addPropertyChangeListener(iconHandler);
        }
    }

    private void removeRegistryListeners() {
        if (getGUIRegistry() != null) {
            if (registryListener != null) {
                // These use the field directly; getGUIRegistry above returned that same non-null
                // field, so no new registry is fetched here.
                registry.removeRegistryListener(registryListener);
                registry.removePropertyChangeListener(iconHandler);
                registryListener = null;
                iconHandler = null;
            }
        }
    }

    private void releaseControllers() {
        releaseMenuBar();
        // clearing toolbars
        String[] toolBarKeys = toolBars.keySet().toArray(new String[toolBars.keySet().size()]);
        for (int i = 0; i < toolBarKeys.length; i++) {
            releaseToolBar(toolBarKeys[i]);
        }
        toolBars.clear();
    }

    private synchronized void releaseToolBar(String id) {
        StyledController<JToolBar> controller = toolBars.remove(id);
        if (controller != null) {
            controller.dispose();
        }
    }

    private synchronized void releaseMenuBar() {
        if (menuBarController != null) {
            menuBarController.dispose();
            menuBarController = null;
        }
    }

    private synchronized void activeConfigurationChanged() {
        setGUIRegistry(config.getActiveRegistry());
    }

    public void clearGUI() {
        // Each removal fires whatever events the configuration sends; this method holds no lock
        // while doing it.
        for (String id : config.getRegistryIDs()) {
            config.removeRegistry(id);
        }
    }

    /**
     * Actions from this Swing ActionMap join the registry through the adapter under the category
     * it was built with.
     */
    public void setActionMap(ActionMap map) {
        adapter.setActionMap(map);
    }


    private static class IconHandler extends WeakPropertyChangeListener {
        public IconHandler(GUIModule model, GUIRegistry registry) {
            super(model, registry);
        }

        @Override
        protected void propertyChanged(Object target, Object source, PropertyChangeEvent e) {
            // Keeps the module's toolbars in step when the registry itself changes its large-icon
            // setting.
            if ("useLargeIcons".equals(e.getPropertyName())) {
                ((GUIModule) target).setUseLargeIcons(((GUIRegistry) source).getUseLargeIcons());
            }
        }
    }

    private static class RegistryHandler extends AbstractWeakListener implements RegistryListener {
        public RegistryHandler(GUIModule model, GUIRegistry source) {
            super(model, source, RegistryListener.class);
        }

        public void popupAdded(RegistryEvent event) {
        }

        public void popupRemoved(RegistryEvent event) {
        }

        public void toolBarAdded(RegistryEvent event) {
        }

        /**
         * Only toolbar and menu bar removal matter, since their controllers are cached; additions
         * are built lazily on the next request.
         */
        public void toolBarRemoved(RegistryEvent event) {
            // The target is held weakly and may already be collected, in which case the event is
            // ignored.
            GUIModule model = (GUIModule) getTarget();
            if (model != null) {
                model.releaseToolBar(event.getGroup().getID());
            }
        }

        public void menuBarAdded(RegistryEvent event) {
        }

        public void menuBarRemoved(RegistryEvent event) {
            GUIModule model = (GUIModule) getTarget();
            if (model != null) {
                model.releaseMenuBar();
            }
        }
    }

    private static class ConfigurationHandler extends WeakPropertyChangeListener {
        public ConfigurationHandler(GUIModule model, ModuleConfiguration configuration) {
            super(model, configuration);
        }

        @Override
        protected void propertyChanged(Object target, Object source, PropertyChangeEvent e) {
            // A null property name means all properties may have changed, so the active registry
            // is re-read as well.
            if (e.getPropertyName() == null
                    || e.getPropertyName().equals("activeRegistry")) {
                ((GUIModule) target).activeConfigurationChanged();
            }
        }
    }
}
