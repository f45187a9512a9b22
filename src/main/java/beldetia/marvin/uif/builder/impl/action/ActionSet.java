/*
 * Gathers everything a module declares about actions: action descriptors, factory descriptors,
 * categories and shortcut data. add merges another set into this one. installActions first
 * registers missing categories, then adds a properties configurer built from the descriptors, then
 * registers factory-made actions, and finally registers a lazy stub for each descriptor.
 * Serialization writes actions, factories, categories and shortcuts in that order, tagging each
 * action with a flag that says whether it is a group descriptor.
 */
package beldetia.marvin.uif.builder.impl.action;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.Category;
import beldetia.marvin.uif.action.PropertiesConfigurer;
import beldetia.marvin.uif.action.manager.ActionStub;
import beldetia.marvin.uif.action.support.DefaultActionGroup;
import beldetia.marvin.uif.module.ActionFactory;
import beldetia.marvin.uif.module.Configurer;
import beldetia.marvin.uif.shortcut.ShortcutManager;
import beldetia.marvin.uif.util.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;

public class ActionSet implements Externalizable {

    private static final long serialVersionUID = 0L;

    private List<ActionDescriptor> actions = new ArrayList<ActionDescriptor>();

    private List<ActionFactoryDescriptor> factories = new ArrayList<ActionFactoryDescriptor>(
            5);

    private List<Category> categories = new ArrayList<Category>(5);

    private ShortcutsInfo shortcuts = new ShortcutsInfo();
    
    /**
     * Covers each top-level descriptor and its direct children only; grandchildren are not
     * visited.
     */
    private PropertiesConfigurer createConfigurer(List<ActionDescriptor> list) {
        PropertiesConfigurerImpl configurer = new PropertiesConfigurerImpl();
        for (ActionDescriptor descriptor : list) {
            fillConfigurer(configurer, descriptor);
            for (ActionDescriptor child : descriptor.getChilds()) {
                fillConfigurer(configurer, child);
            }
        }

        return configurer;
    }

    /**
     * Adds one configurer entry per property key, keyed by the descriptor's current ID together
     * with that key.
     */
    private void fillConfigurer(PropertiesConfigurerImpl configurer,
            ActionDescriptor child) {
        Map propertyMap = child.getProperties();
        for (String l : (Set<String>) propertyMap.keySet()) {
            configurer.addActionProperties(
                    child.getID(), l, (ActionProperties) propertyMap.get(l));
        }
    }

    /**
     * Appends, without removing duplicates. The same descriptor in both sets ends up listed twice.
     */
    public void add(ActionSet toAdd) {
        addActions(toAdd);
        addCategories(toAdd);
        addShortcuts(toAdd);
    }

    private void addCategories(ActionSet toAdd) {
        for (Category category : toAdd.categories)
            addCategory(category);
    }

    private void addActions(ActionSet toAdd) {
        actions.addAll(toAdd.actions);
        factories.addAll(toAdd.factories);
    }

    private void addShortcuts(ActionSet toAdd) {
        shortcuts.add(toAdd.shortcuts);
    }

    public void addAction(ActionDescriptor descriptor) {
        actions.add(descriptor);
    }

    public void addFactory(ActionFactoryDescriptor descriptor) {
        factories.add(descriptor);
    }

    public ActionDescriptor[] getLocalActions() {
        return actions.toArray(new ActionDescriptor[actions.size()]);
    }

    public void addCategory(Category cat) {
        this.categories.add(cat);
    }

    public Category[] getCategories() {
        return categories.toArray(new Category[categories.size()]);
    }

    public void addShortcut(ShortcutInfo info) {
        shortcuts.addShortcut(info);
    }

    public void addShortcutSchema(SchemeInfo scheme) {
        shortcuts.addScheme(scheme);
    }
    
    public ShortcutsInfo getShortcuts() {
        return shortcuts;
    }

    /**
     * Categories are installed first, so register can find this set's own categories when checking
     * each action's category.
     */
    public void installActions(ActionRegistry registry,Configurer[] configurers) {
        installCategories(registry);
        installActions(registry, configurers, actions,
                factories);
    }

    private void installActions(ActionRegistry registry, Configurer[] configurers, 
            List<ActionDescriptor> actions,
            List<ActionFactoryDescriptor> factories) {
        // The configurer is added before any action is registered, so actions created from stubs
        // later can be given their properties.
        registry.addConfigurer(createConfigurer(actions));
        for (ActionFactoryDescriptor factoryDesc : factories)
            addFactoryActions(registry, factoryDesc, configurers);
        for (ActionDescriptor descriptor : actions) {
            registerAction(registry, descriptor, configurers);
        }
    }

    /**
     * A descriptor with no class name is skipped unless it is a group. An enumerated descriptor
     * gets one stub per child, each sharing the parent's class name. For three children the stubs
     * get map indexes 0, 1 and 2 and are registered under the children's IDs; the parent ID itself
     * is not registered.
     */
    private void registerAction(ActionRegistry registry,
            ActionDescriptor descriptor, Configurer[] configurers) {
        if (descriptor.getClassName() == null && !(descriptor instanceof ActionGroupDescriptor))
            return;
        if (descriptor.isEnumerated()) {
            ActionDescriptor[] childs = descriptor.getChilds();
            for (int i = 0; i < childs.length; i++) {
                Action action = new SimpleActionStub(
                        descriptor.getClassName(), configurers, i);
                register(registry, action, descriptor.getCategoryID(), 
                        childs[i].getID());
            }
        }  else {
            SimpleActionStub actionStub;
            if (descriptor instanceof ActionGroupDescriptor)
                actionStub = new ActionGroupStub((ActionGroupDescriptor) descriptor, configurers, registry);
            else
                actionStub = new SimpleActionStub(descriptor.getClassName(), configurers);
            
            register(registry, actionStub, descriptor.getCategoryID(), 
                    descriptor.getID());
            
        }
    }

    /**
     * If the category ID is set but the registry does not know it, a message goes to stderr and
     * the action is still registered, with a null category.
     */
    private void register(ActionRegistry registry,
            Action action, 
            String catID, String id) {
        String catID2 = catID;
        if (catID != null && registry.getCategory(catID) == null) {
            System.err.println("Missing category for action " + id);
            catID2 = null;
        }
        registry.register(id, catID2, action);
    }

    /**
     * Configurers run on the factory and then on every action it creates. Each action is
     * registered under its ACTION_COMMAND_KEY value. Any exception is printed and this factory is
     * abandoned, keeping actions already registered, and the caller continues with the next
     * factory.
     */
    private void addFactoryActions(ActionRegistry registry, ActionFactoryDescriptor descriptor, Configurer[] configurers) {
        try {
            Object factory = descriptor.createInstance();
            configure(factory, configurers);
            Action[] actions = ((ActionFactory)factory).createActions();
            for (int i = 0; i < actions.length; i++) {
                configure(actions[i], configurers);
                registry.register((String) actions[i]
                        .getValue(Action.ACTION_COMMAND_KEY), descriptor
                        .getCategoryID(), actions[i]);
            }
        } catch (Exception e) {
            System.err.println("Invalid factory class "
                    + descriptor.getFactoryClassName());
            e.printStackTrace();
        }
    }    
    
    /**
     * A category whose ID the registry already holds is left as it is, so the first registration
     * wins.
     */
    private void installCategories(ActionRegistry registry) {
        for (Category category : categories) {
            if (registry.getCategory(category.getID()) == null) {
                registry.registerCategory(category);
            }
        }
    }

    public void installShortcuts(ShortcutManager manager) {
        shortcuts.installShortcuts(manager);
    }

    /**
     * Relies on the stream layout from writeExternal. The boolean before each action picks the
     * descriptor class, so group entries read their extra fields.
     */
    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            ActionDescriptor descriptor;
            if (in.readBoolean()) {
                descriptor = new ActionGroupDescriptor();
            } else {
                descriptor = new ActionDescriptor();
            }
            descriptor.readExternal(in);
            actions.add(descriptor);
        }
        size = in.readInt();
        for (int i = 0; i < size; i++) {
            ActionFactoryDescriptor descriptor = new ActionFactoryDescriptor();
            descriptor.readExternal(in);
            factories.add(descriptor);
        }
        size = in.readInt();
        for (int i = 0; i < size; i++) {
            Category category = new Category();
            category.readExternal(in);
            categories.add(category);
        }
        shortcuts.readExternal(in);
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(actions.size());
        for (ActionDescriptor descriptor : actions) {
            out.writeBoolean(descriptor instanceof ActionGroupDescriptor);
            descriptor.writeExternal(out);
        }
        out.writeInt(factories.size());
        for (ActionFactoryDescriptor descriptor : factories) {
            descriptor.writeExternal(out);
        }
        out.writeInt(categories.size());
        for (Category category : categories) {
            category.writeExternal(out);
        }
        shortcuts.writeExternal(out);
    }

    public int hashCode() {
        return Utils.hash(actions, factories, categories, shortcuts);
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof ActionSet))
            return false;
        ActionSet as = (ActionSet) obj;
        return Utils.equals(actions, as.actions)
                && Utils.equals(factories, as.factories)
                && Utils.equals(categories, as.categories)
                && Utils.equals(shortcuts, as.shortcuts);
    }

    /**
     * Applies the configurers in array order, so a later configurer can overwrite what an earlier
     * one set.
     */
    private static void configure(Object action, Configurer[] configurers) {
        for (int i = 0; i < configurers.length; i++) {
            configurers[i].configure(action);
        }
    }

    /**
     * A stub that stores only the class name and the map index, which is -1 for non-enumerated
     * actions. After the superclass initializes the real action, it runs the configurers on that
     * action.
     */
    private static class SimpleActionStub extends ActionStub {

        private final Configurer[] configurers;

        public SimpleActionStub(String className, Configurer[] configurers) {
            this(className, configurers, -1);
        }

        public SimpleActionStub(String className, Configurer[] configurers, int mapIndex) {
            super(className, mapIndex);
            this.configurers = configurers;
        }

        @Override
        public void init(Action action) {
            super.init(action);
            ActionSet.configure(action, configurers);
        }

    }

    /**
     * Copies the entries and default ID when it is constructed, so later changes to the descriptor
     * do not reach it. The registry is passed to the action only when that action is a
     * DefaultActionGroup.
     */
    private static class ActionGroupStub extends SimpleActionStub {

        private String[] ids;
        private String defaultID;
        private ActionRegistry registry;

        public ActionGroupStub(ActionGroupDescriptor descriptor, Configurer[] configurers, ActionRegistry registry) {
            super(descriptor.getClassName(), configurers);
            ids = descriptor.getEntries();
            defaultID = descriptor.getDefaultID();
            this.registry = registry;
        }

        public void init(Action action) {
            super.init(action);
            if (action instanceof DefaultActionGroup)
                ((DefaultActionGroup) action).init(registry, defaultID, ids);
        }

    }

}
