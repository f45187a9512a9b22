package beldetia.marvin.uif.module;

import javax.swing.Action;

/**
 * Creates a set of actions at once. Each action is registered under its action command.
 */
public interface ActionFactory {

    Action[] createActions();
}
