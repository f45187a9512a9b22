package beldetia.marvin.swing;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

/**
 * A collection of actions that belong together.
 */
public class Collaction {
    private final List<Action> actions = new ArrayList<Action>();

    /** Adds an action to the collection. */
    public void add(Action a) {
        actions.add(a);
    }

    /** Returns the number of actions. */
    public int size() {
        return actions.size();
    }

    /** Returns an action. */
    public Action get(int i) {
        return actions.get(i);
    }

    /** Enables or disables all the actions. */
    public void setEnabled(boolean b) {
        for (int i = 0; i < actions.size(); ++i) {
            actions.get(i).setEnabled(b);
        }
    }
}
