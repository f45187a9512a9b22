/*
 * Supplies the actions for the view recent-files list. A pool of Delegate actions, sized from the
 * user settings, is built once and then reused. Each getActions call relabels the first delegates
 * with the current file names.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;

import java.util.List;

import javax.swing.Action;

public class ViewRecentFileActions extends RecentFileActions {
    public ViewRecentFileActions(MolPanel panel) {
        super(panel);
    }

    @Override
    public Action[] getActions() {
        // The pool is built lazily on the first call and kept, so later calls reuse the same
        // Delegate objects.
        if (delegates == null) {
            delegates = createDelegates();
        }
        return updateDelegates();
    }

    private Action[] updateDelegates() {
        List fileList = panel.getUserSettings().getViewRecentFileList();
        // Only as many actions as both the file list and the pool allow are returned; 3 files with
        // a pool of 5 gives 3 actions, and 8 files with a pool of 5 gives 5.
        Action[] actions = new Action[Math.min(fileList.size(), delegates.length)];
        for (int i = 0; i < actions.length; i++) {
            Delegate delegate = delegates[i];
            delegate.setFileName(fileList.get(i).toString());
            actions[i] = delegate;
        }
        return actions;
    }

    private Delegate[] createDelegates() {
        Delegate[] delegates = new Delegate[panel.getUserSettings().getViewRecentFileListSize()];
        for (int i = 0; i < delegates.length; i++) {
            // Delegates are numbered from 1, so the first list entry gets number 1.
            delegates[i] = new Delegate(panel, i+1);
        }
        return delegates;
    }
}
