/*
 * Groups a fixed, ordered list of action IDs from a registry and resolves them to actions lazily.
 * As a registry listener, it rebuilds its cached list and fires "actions" when an ID of the group
 * is registered or removed. As a listener on each member, it makes any member whose "Selected"
 * becomes true the default and fires "defaultAction". `init` must run before the other methods,
 * because the no-argument constructor leaves every field null.
 */
package beldetia.marvin.uif.action.support;

import beldetia.marvin.uif.action.ActionGroup;
import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.RegistryEvent;
import beldetia.marvin.uif.action.RegistryListener;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Default implementation for {@link ActionGroup}.
 */

public class DefaultActionGroup extends AbstractAction implements ActionGroup, RegistryListener,
        PropertyChangeListener {

    private ActionRegistry registry;
    private Action defaultAction;
    private List<Action> actions;
    private String defaultID;
    private String[] ids;
    private Set<String> idSet;

    public DefaultActionGroup(ActionRegistry registry, String defaultActionID, String[] actionIDs) {
        init(registry, defaultActionID, actionIDs);
    }

    public DefaultActionGroup(){
        //default constructor to make this bean like
    }

    public void init(ActionRegistry registry, String defaultActionID, String[] actionIDs) {
        this.registry = registry;
        // A null default ID falls back to the first ID, so an empty array throws an
        // `ArrayIndexOutOfBoundsException`. The array is cloned, so later changes by the caller do
        // not affect the group.
        this.defaultID = (defaultActionID != null)? defaultActionID: actionIDs[0];
        this.ids = actionIDs.clone();
        idSet = new HashSet<String>(Arrays.asList(actionIDs));
        registry.addRegistryListener(this);

    }

    protected boolean contains(String actionID) {
        return idSet.contains(actionID);
    }

    protected ActionRegistry getRegistry() {
        return registry;
    }

    @Override
    public Action[] getActions() {
        initActions();
        // Unregistered IDs give null entries at their own index. With ids {"a","b"} and only "b"
        // registered, the result is [null, bAction].
        return actions.toArray(new Action[actions.size()]);
    }

    @Override
    public Action getDefaultAction() {
        initDefaultAction();
        return defaultAction;
    }

    public void setDefaultAction(Action defaultAction) {
        Action oldDefaultAction = this.defaultAction;
        this.defaultAction = defaultAction;
        firePropertyChange("defaultAction", oldDefaultAction, this.defaultAction);
    }

    /**
     * Until the default ID resolves, each call queries the registry again and falls back to the
     * first registered ID in order. Once it resolves, `defaultID` is cleared and later calls
     * return the stored action without a lookup.
     */
    private void initDefaultAction() {
        if (defaultID == null) return;
        defaultAction = registry.getAction(defaultID);
        if (defaultAction == null) {
            defaultAction = findAnAction();
        } else {
            defaultID = null;//allready found
        }
    }

    private Action findAnAction() {
        for (String id : ids) {
            if (registry.hasAction(id)) {
                return registry.getAction(id);
            }
        }
        return null;
    }

    private void initActions() {
        // Built once and cached until `clearActions` discards it.
        if (actions != null) return;
        actions = new ArrayList<Action>(ids.length);
        for (String id : ids) {
            Action action = registry.getAction(id);
            if (action != null) addHandler(action);
            actions.add(action);
        }
    }

    public void actionPerformed(ActionEvent e) {
    }

    protected void addHandler(Action action) {
        // Removing first keeps repeated calls from attaching this listener twice.
        action.removePropertyChangeListener(this);
        action.addPropertyChangeListener(this);
    }

    @Override
    public void actionRegistered(RegistryEvent event) {
        if (!contains(event.getActionID())) return;
        clearActions();
        addHandler(getRegistry().getAction(event.getActionID()));
        // Registering the default ID replaces the default unless the current default is selected.
        if (event.getActionID().equals(defaultID)) {
            if (defaultAction == null || !AbstractExtendedAction.isSelected(defaultAction)) {
                setDefaultAction(registry.getAction(defaultID));
            }
        }
    }

    private void clearActions() {
        List<Action> oldActions = actions;
        actions = null;
        // The list is rebuilt only if it had been built before. Otherwise it stays null until the
        // next `getActions`, and the event reports null as the new value.
        if (oldActions != null) initActions();
        firePropertyChange("actions", oldActions, actions);
    }

    @Override
    public void actionRemoved(RegistryEvent event) {
        if (!contains(event.getActionID()) || actions == null) return;
        for (Action action : actions) {
            // Members are matched by their ACTION_COMMAND_KEY value, not by looking the ID up in
            // the registry.
            if (action != null && event.getActionID().equals(action.getValue(ACTION_COMMAND_KEY))) {
                action.removePropertyChangeListener(this);
            }
        }
        clearActions();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only a change to true moves the default, so deselecting a member leaves the default
        // unchanged.
        if ("Selected".equals(evt.getPropertyName()) && Boolean.TRUE.equals(evt.getNewValue())) {
            setDefaultAction((Action)evt.getSource());
        }
    }
}
