/*
 * Builds the sketcher's basic action set in a fixed order: command actions that call panel
 * methods, then the drawing tool actions, then one atom tool for each symbol in the atom list.
 * Each action stores its id as the action command and its label as the name. Command actions
 * branch on that id when fired and do nothing until a panel is set on them. Tool actions instead
 * carry a kind code and a parameter, which choose the sketch mode they create.
 */
package beldetia.marvin.sketch.swing.actions;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import beldetia.marvin.sketch.AtomSM;
import beldetia.marvin.sketch.BondSM;
import beldetia.marvin.sketch.ChainSM;
import beldetia.marvin.sketch.RectangleSelectSM;
import beldetia.marvin.sketch.RubberSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.struc.MolAtom;
import beldetia.struc.PeriodicSystem;
import beldetia.marvin.uif.module.ActionFactory;

/**
 * Creates the basic actions of the sketcher: the file and edit commands of
 * the panel, the drawing tools (selection, eraser, bonds, chain, atoms), the
 * periodic system and the template library. Each action is registered under
 * its action command, the id used in the GUI configuration.
 */
public class SketchActionFactory implements ActionFactory {

    /** The atoms offered as tools. */
    private static final String[] ATOMS = {"C", "H", "N", "O", "S", "P", "F", "Cl", "Br", "I"};

    public Action[] createActions() {
        List<Action> list = new ArrayList<Action>();
        // Each row pairs an action command id with its displayed name; the id must match a branch
        // in CommandAction.actionPerformed, otherwise the action fires without effect.
        String[][] commands = {
            {"new", "New"}, {"open", "Open..."}, {"save", "Save"}, {"saveAs", "Save As..."},
            {"print", "Print..."}, {"undo", "Undo"}, {"redo", "Redo"}, {"paste", "Paste"},
            {"selectAll", "Select All"}, {"clean2D", "Clean 2D"}, {"clean3D", "Clean 3D"},
            {"periodicTable", "Periodic Table..."}, {"templateLibrary", "Template Library..."},
            {"abbrevGroups", "Abbreviated Groups..."}, {"zoomToFit", "Zoom to Fit"},
        };
        for (int i = 0; i < commands.length; i++) {
            list.add(new CommandAction(commands[i][0], commands[i][1]));
        }
        // The last argument reaches the mode only for bond tools, where it is passed as is to the
        // bond mode, and for atom tools, where it is the atomic number; select, erase and chain
        // ignore it.
        list.add(new ModeAction("selectMode", "Select", ModeAction.SELECT, 0));
        list.add(new ModeAction("eraseMode", "Erase", ModeAction.ERASE, 0));
        list.add(new ModeAction("singleBond", "Single Bond", ModeAction.BOND, 1));
        list.add(new ModeAction("doubleBond", "Double Bond", ModeAction.BOND, 2));
        list.add(new ModeAction("tripleBond", "Triple Bond", ModeAction.BOND, 3));
        list.add(new ModeAction("aromaticBond", "Aromatic Bond", ModeAction.BOND, 4));
        list.add(new ModeAction("chain", "Chain", ModeAction.CHAIN, 0));
        for (int i = 0; i < ATOMS.length; i++) {
            // The symbol is looked up once here, so the atom tool only keeps the number; for "N"
            // the action gets the id "atomN" and the name "N".
            int atno = PeriodicSystem.getAtomicNumber(ATOMS[i]);
            list.add(new ModeAction("atom" + ATOMS[i], ATOMS[i], ModeAction.ATOM, atno));
        }
        // The array keeps insertion order: 15 command actions, 7 tool actions and 10 atom tools,
        // 32 in all.
        return list.toArray(new Action[list.size()]);
    }

    /**
     * Calls a command of the sketch panel.
     */
    private static class CommandAction extends AbstractSketchAction {
        private static final long serialVersionUID = 1L;

        /**
         * The id is only stored as an action value; actionPerformed reads it back from
         * ACTION_COMMAND_KEY on every call to pick the panel method.
         */
        CommandAction(String id, String name) {
            putValue(ACTION_COMMAND_KEY, id);
            putValue(NAME, name);
        }

        public void actionPerformed(ActionEvent e) {
            // With no panel set, the command is ignored.
            if (getPanel() == null) {
                return;
            }
            String cmd = (String) getValue(ACTION_COMMAND_KEY);
            if (cmd.equals("new")) {
                getPanel().doNew();
            } else if (cmd.equals("open")) {
                getPanel().doOpen();
            } else if (cmd.equals("save")) {
                getPanel().doSave();
            } else if (cmd.equals("saveAs")) {
                getPanel().doSaveAs();
            } else if (cmd.equals("print")) {
                getPanel().doPrint();
            } else if (cmd.equals("undo")) {
                getPanel().undo();
            } else if (cmd.equals("redo")) {
                getPanel().redo();
            } else if (cmd.equals("paste")) {
                getPanel().doPaste();
            } else if (cmd.equals("selectAll")) {
                getPanel().doSelectAll();
            } else if (cmd.equals("clean2D")) {
                getPanel().clean2D();
            } else if (cmd.equals("clean3D")) {
                getPanel().clean3D();
            } else if (cmd.equals("periodicTable")) {
                // The periodic table command toggles visibility, so a second call hides it again,
                // while the template library command always shows its manager.
                getPanel().setPeriodicSystemVisible(!getPanel().isPeriodicSystemVisible());
            } else if (cmd.equals("templateLibrary")) {
                getPanel().getTemplateHandler().setTemplateLibraryManagerVisible(true);
            } else if (cmd.equals("abbrevGroups")) {
                getPanel().doAbbrevGroups();
            } else if (cmd.equals("zoomToFit")) {
                getPanel().doFit();
            }
        }
    }

    /**
     * Switches the sketcher to a drawing tool.
     */
    private static class ModeAction extends AbstractSketchModeAction {
        private static final long serialVersionUID = 1L;

        /**
         * createSketchMode switches on these codes; any value not matched by the first four cases,
         * ATOM included, falls to the default branch and builds an atom mode.
         */
        static final int SELECT = 0;
        static final int ERASE = 1;
        static final int BOND = 2;
        static final int CHAIN = 3;
        static final int ATOM = 4;

        private final int kind;
        private final int param;

        ModeAction(String id, String name, int kind, int param) {
            this.kind = kind;
            this.param = param;
            putValue(ACTION_COMMAND_KEY, id);
            putValue(NAME, name);
        }

        /**
         * A new mode object is created on every call, built on the editor of the current panel.
         */
        protected SketchMode createSketchMode() {
            switch (kind) {
                case SELECT:
                    return new RectangleSelectSM(getEditor());
                case ERASE:
                    return new RubberSM(getEditor());
                case BOND:
                    return new BondSM(getEditor(), param);
                case CHAIN:
                    return new ChainSM(getEditor());
                default:
                    // Here param is the atomic number, so the atom mode places atoms of that
                    // element.
                    return new AtomSM(getEditor(), new MolAtom(param));
            }
        }
    }
}
