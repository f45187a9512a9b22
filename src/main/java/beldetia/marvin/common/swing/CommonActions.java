/*
 * Builds the actions that a molecule panel's menus and keys use, and routes each action back to
 * that panel. The constructor creates all the plain actions except the source action through act,
 * which labels each one from the resource bundle and records it in the actions list. When an
 * action fires, perform turns its command string into a call on the panel. The option groups,
 * display-option actions and page actions are built on the first call to their getter and then
 * kept. initAccelerators binds the recorded keystrokes into a panel's input and action maps, and
 * cleanupActionGroups releases whichever groups were built.
 */
package beldetia.marvin.common.swing;

import beldetia.marvin.common.swing.action.SourceAction;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.swing.ToggleButtonAction;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.struc.MoleculeGraph;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * The actions that the sketcher and viewer panels share: clipboard, cleaning, aromatization,
 * hydrogens, S-groups, background, help and so on. Each action calls the corresponding "do"
 * method of the panel. The names are read from the panel resources ({@link MolPanel#GRESOURCES}).
 */
public class CommonActions {
    /** The values of the 2D cleaning options offered. */
    private static final String[] CLEAN2D_OPTS = {"", "O1", "O2", "T"};
    /** The values of the 3D cleaning options offered. */
    private static final String[] CLEAN3D_OPTS = {"S{fast}", "S{fine}", "S{nofaulty}"};
    /** The aromatization methods offered. */
    private static final Integer[] AROM_METHODS = {
        Integer.valueOf(MoleculeGraph.AROM_BASIC), Integer.valueOf(MoleculeGraph.AROM_GENERAL),
        Integer.valueOf(MoleculeGraph.AROM_LOOSE)};

    /**
     * Receives every command that the actions and option groups issue.
     */
    private final MolPanel panel;
    /**
     * The same bundle gives the labels of act and optGroup and is handed to SourceAction.
     */
    private final ResourceBundle rb = MolPanel.GRESOURCES;
    /**
     * Kept only so that it can be passed unchanged to DispOptsActions when that object is first
     * built.
     */
    private final int[] navmodeMap;
    /**
     * May be null, in which case getPagesActions falls back to the panel if the panel implements
     * the listener.
     */
    private final PagesActions.Listener pagesListener;
    /**
     * Holds every act-made action plus the source action, in creation order; initAccelerators
     * walks it, and option-group actions are not in it.
     */
    private final List<MAction> actions = new ArrayList<MAction>();

    /**
     * Lazily built caches that stay null until their getter is first called; cleanupActionGroups
     * skips any that are still null.
     */
    private DispOptsActions dispOptsActions = null;
    private PagesActions pagesActions = null;
    private ToggleButtonActionGroup clean2dOptActions = null;
    private ToggleButtonActionGroup clean3dOptActions = null;
    private ToggleButtonActionGroup aromatizeMethodActions = null;

    private final MAction copy, copyAs, copySMILES, paste, source, preferences, regenBonds;
    private final MAction hydrogenize, dehydrogenize, expandSgroup, contractSgroup;
    private final MAction clean2d, clean3d, clean2dWedgeBonds, clean3dSelectConformer;
    private final MAction aromatize, dearomatize, resetView, openMSpace, saveImage;
    private final MAction helpContents, licenses, aboutJVM, choosebg, whitebg, blackbg;

    /**
     * @param panel         the panel
     * @param navmodeMap    the navigation modes offered (see {@link DispOptsActions})
     * @param pagesListener the receiver of the page commands, or null for the panel itself
     *                      if it receives them (otherwise there are no page actions)
     */
    public CommonActions(MolPanel panel, int[] navmodeMap, PagesActions.Listener pagesListener) {
        this.panel = panel;
        this.navmodeMap = navmodeMap;
        this.pagesListener = pagesListener;
        // Copy and paste use the platform's menu modifier from menuMask, so the same key letter
        // works as Ctrl or Command.
        copy = act("copy", KeyStroke.getKeyStroke(KeyEvent.VK_C, menuMask()));
        copyAs = act("copyAs", null);
        copySMILES = act("copySMILES", null);
        paste = act("paste", KeyStroke.getKeyStroke(KeyEvent.VK_V, menuMask()));
        // The source action is not made by act, so it is added to the list by hand to let
        // initAccelerators see it; perform has no branch for it.
        source = new SourceAction(rb, panel);
        actions.add(source);
        preferences = act("preferences", null);
        regenBonds = act("regenBonds", null);
        hydrogenize = act("hydrogenize", null);
        dehydrogenize = act("dehydrogenize", null);
        expandSgroup = act("expandSgroup", null);
        contractSgroup = act("contractSgroup", null);
        clean2d = act("clean2d", KeyStroke.getKeyStroke(KeyEvent.VK_2, menuMask()));
        clean3d = act("clean3d", KeyStroke.getKeyStroke(KeyEvent.VK_3, menuMask()));
        clean2dWedgeBonds = act("clean2dWedgeBonds", null);
        clean3dSelectConformer = act("clean3dSelectConformer", null);
        aromatize = act("aromatize", null);
        dearomatize = act("dearomatize", null);
        resetView = act("resetView", null);
        openMSpace = act("openMSpace", null);
        saveImage = act("saveImage", null);
        // Help is bound to F1 with no modifier, unlike the other accelerators.
        helpContents = act("helpContents", KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
        licenses = act("licenses", null);
        aboutJVM = act("aboutJVM", null);
        choosebg = act("choosebg", null);
        whitebg = act("whitebg", null);
        blackbg = act("blackbg", null);
    }

    /**
     * The toolkit call throws HeadlessException when no display exists, and the fallback to the
     * Ctrl mask lets the actions still be built.
     */
    private static int menuMask() {
        try {
            return java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        } catch (java.awt.HeadlessException ex) {
            return java.awt.Event.CTRL_MASK;
        }
    }

    /**
     * A missing resource key yields the key itself, so a missing "copySMILES" label shows as
     * "copySMILES" instead of raising an error.
     */
    private String label(String key) {
        try {
            return rb.getString(key);
        } catch (MissingResourceException ex) {
            return key;
        }
    }

    /**
     * The command string serves as the action command, the resource key and the dispatch key in
     * perform. Adding an action therefore needs both an act call in the constructor and a matching
     * branch there.
     */
    private MAction act(final String cmd, KeyStroke key) {
        MAction a = new MAction(cmd, label(cmd), key) {
            private static final long serialVersionUID = 1L;

            protected void doAction(ActionEvent ev) {
                // The current target is passed along for every command, but only the S-group
                // commands use it.
                perform(cmd, getCurrentTarget());
            }
        };
        actions.add(a);
        return a;
    }

    /**
     * An unknown command matches no branch and does nothing.
     */
    private void perform(String cmd, Object target) {
        if (cmd.equals("copy")) {
            panel.doCopy();
        } else if (cmd.equals("copyAs")) {
            panel.doCopyAs();
        } else if (cmd.equals("copySMILES")) {
            panel.doCopySMILES();
        } else if (cmd.equals("paste")) {
            panel.doPaste();
        } else if (cmd.equals("preferences")) {
            panel.doPreferences();
        } else if (cmd.equals("regenBonds")) {
            panel.doRegenBonds();
        } else if (cmd.equals("hydrogenize")) {
            // Hydrogenize and dehydrogenize share one panel method, which is told the direction by
            // the boolean; aromatize and dearomatize work the same way.
            panel.doHydrogenize(true);
        } else if (cmd.equals("dehydrogenize")) {
            panel.doHydrogenize(false);
        } else if (cmd.equals("expandSgroup")) {
            // The target is passed on unchecked; its meaning is decided by the panel.
            panel.doExpandSgroup(target);
        } else if (cmd.equals("contractSgroup")) {
            panel.doContractSgroup(target);
        } else if (cmd.equals("clean2d")) {
            // The argument is the dimension: 2 for the 2D clean and 3 for the 3D clean.
            panel.doClean(2);
        } else if (cmd.equals("clean3d")) {
            panel.doClean(3);
        } else if (cmd.equals("clean2dWedgeBonds")) {
            panel.doClean2dWedgeBonds();
        } else if (cmd.equals("clean3dSelectConformer")) {
            panel.doClean3dSelConf();
        } else if (cmd.equals("aromatize")) {
            panel.doAromatize(true);
        } else if (cmd.equals("dearomatize")) {
            panel.doAromatize(false);
        } else if (cmd.equals("resetView")) {
            panel.doResetView();
        } else if (cmd.equals("openMSpace")) {
            panel.doOpenMSpace();
        } else if (cmd.equals("saveImage")) {
            panel.doSaveImage();
        } else if (cmd.equals("helpContents")) {
            // The three help actions share doHelp and differ only in the MolPanel constant they
            // pass.
            panel.doHelp(MolPanel.HELP_CONTENTS);
        } else if (cmd.equals("licenses")) {
            panel.doHelp(MolPanel.HELP_LICENSES);
        } else if (cmd.equals("aboutJVM")) {
            panel.doHelp(MolPanel.HELP_ABOUTJVM);
        } else if (cmd.equals("choosebg")) {
            panel.doChoosebg();
        } else if (cmd.equals("whitebg")) {
            panel.doBg(Color.white);
        } else if (cmd.equals("blackbg")) {
            panel.doBg(Color.black);
        }
    }

    /**
     * Makes one toggle action per value, keyed kind plus "_" plus the index. For example,
     * "clean3dOpt" with index 1 gives the key "clean3dOpt_1", which is labelled from resources and
     * sends "S{fine}". The kind picks the panel call: "clean2dOpt" and "clean3dOpt" cast the value
     * to String, and any other kind casts it to Integer. The values must match that type, or a
     * click throws ClassCastException.
     */
    private ToggleButtonActionGroup optGroup(final String kind, Object[] values) {
        ToggleButtonAction[] a = new ToggleButtonAction[values.length];
        for (int i = 0; i < values.length; ++i) {
            // The value is copied into a final local so that the anonymous action can capture the
            // value for its own index.
            final Object v = values[i];
            String key = kind + "_" + i;
            a[i] = new ToggleButtonAction(key, label(key)) {
                private static final long serialVersionUID = 1L;

                protected void doAction(ActionEvent ev) {
                    if (kind.equals("clean2dOpt")) {
                        panel.doSetClean2dOpts((String) v);
                    } else if (kind.equals("clean3dOpt")) {
                        panel.setClean3dOpts((String) v);
                    } else {
                        panel.doAromatizeMethod(((Integer) v).intValue());
                    }
                }
            };
        }
        // The values are handed to the group in the same index order as the actions.
        return new ToggleButtonActionGroup(a, values);
    }

    /**
     * Binds the accelerator keys of the actions in the panel (when it is in the focused
     * window).
     */
    public void initAccelerators(MolPanel p) {
        // WHEN_IN_FOCUSED_WINDOW makes the keys fire whenever any component of the panel's window
        // has focus, not only the panel itself.
        InputMap im = p.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap am = p.getActionMap();
        for (int i = 0; i < actions.size(); ++i) {
            MAction a = actions.get(i);
            KeyStroke[] ks = a.getKeyStrokes();
            // Actions without keystrokes are skipped entirely, so they are not put into the action
            // map either.
            if (ks == null) {
                continue;
            }
            for (int k = 0; k < ks.length; ++k) {
                // Both maps are needed: the input map turns a keystroke into the command name, and
                // the action map turns that name into the action.
                im.put(ks[k], a.getActionCommand());
            }
            am.put(a.getActionCommand(), a);
        }
    }

    /** Detaches the menu items of the action groups from the actions. */
    public void cleanupActionGroups() {
        // Each group is cleaned only if its getter has built it.
        if (dispOptsActions != null) {
            dispOptsActions.cleanupActionGroups();
        }
        if (clean2dOptActions != null) {
            clean2dOptActions.cleanup();
        }
        if (clean3dOptActions != null) {
            clean3dOptActions.cleanup();
        }
        if (aromatizeMethodActions != null) {
            aromatizeMethodActions.cleanup();
        }
    }

    /**
     * Built on the first call with the stored navigation modes; later calls return the same
     * instance.
     */
    public DispOptsActions getDispOptsActions() {
        if (dispOptsActions == null) {
            dispOptsActions = new DispOptsActions(panel, navmodeMap);
        }
        return dispOptsActions;
    }

    /** Returns the page actions, or null if nothing receives the page commands. */
    public PagesActions getPagesActions() {
        // The listener is an explicit one if given, otherwise the panel if it implements the
        // listener interface. If neither applies, the field stays null, and every call tries again
        // and returns null.
        if (pagesActions == null) {
            PagesActions.Listener l = pagesListener;
            if (l == null && panel instanceof PagesActions.Listener) {
                l = (PagesActions.Listener) panel;
            }
            if (l != null) {
                pagesActions = new PagesActions(l);
            }
        }
        return pagesActions;
    }

    /**
     * The group is built once, so every menu that asks for it shares the same toggle actions and
     * their selection state.
     */
    public ToggleButtonActionGroup getClean2dOptActions() {
        if (clean2dOptActions == null) {
            clean2dOptActions = optGroup("clean2dOpt", CLEAN2D_OPTS);
        }
        return clean2dOptActions;
    }

    public ToggleButtonActionGroup getClean3dOptActions() {
        if (clean3dOptActions == null) {
            clean3dOptActions = optGroup("clean3dOpt", CLEAN3D_OPTS);
        }
        return clean3dOptActions;
    }

    public ToggleButtonActionGroup getAromatizeMethodActions() {
        if (aromatizeMethodActions == null) {
            aromatizeMethodActions = optGroup("aromatizeMethod", AROM_METHODS);
        }
        return aromatizeMethodActions;
    }

    /**
     * These accessors return the instances made in the constructor, which are never null.
     */
    public MAction getCopyAction() { return copy; }
    public MAction getCopyAsAction() { return copyAs; }
    public MAction getCopySMILES() { return copySMILES; }
    public MAction getPasteAction() { return paste; }
    public MAction getSource() { return source; }
    public MAction getPreferences() { return preferences; }
    public MAction getRegenBondsAction() { return regenBonds; }
    public MAction getHydrogenizeAction() { return hydrogenize; }
    public MAction getDehydrogenizeAction() { return dehydrogenize; }
    public MAction getExpandSgroupAction() { return expandSgroup; }
    public MAction getContractSgroupAction() { return contractSgroup; }
    public MAction getClean2dAction() { return clean2d; }
    public MAction getClean3dAction() { return clean3d; }
    public MAction getClean2dWedgeBondsAction() { return clean2dWedgeBonds; }
    public MAction getClean3dSelectConformerAction() { return clean3dSelectConformer; }
    public MAction getAromatize() { return aromatize; }
    public MAction getDearomatize() { return dearomatize; }
    public MAction getResetViewAction() { return resetView; }
    public MAction getOpenMSpaceAction() { return openMSpace; }
    public MAction getSaveImageAction() { return saveImage; }
    public MAction getHelpContents() { return helpContents; }
    public MAction getLicenses() { return licenses; }
    public MAction getAboutJVM() { return aboutJVM; }
    public MAction getChoosebg() { return choosebg; }
    public MAction getWhitebg() { return whitebg; }
    public MAction getBlackbg() { return blackbg; }
}
