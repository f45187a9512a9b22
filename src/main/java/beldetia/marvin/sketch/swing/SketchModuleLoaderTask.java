package beldetia.marvin.sketch.swing;

import java.util.HashMap;
import java.util.Map;

/**
 * The modules of the sketcher which can be loaded in advance (by the
 * preloader or the background loader), each with the classes it consists of.
 * The modules are named by their nicknames as given in the "preload" and
 * "bgloadPriority" parameters.
 */
final class SketchModuleLoaderTask {

    private static final Map<String, String[]> MODULES = new HashMap<String, String[]>();

    /** The modules loaded in the background by default, in this order. */
    private static final String[] DEFAULT_BACKGROUND = {
        "Clean2D", "SMILES", "MolExport", "MolImport", "Mrv", "AtomActions",
        "PeriodicSystem", "GroupCreation", "MTextBoxEditor", "Clean3D"
    };

    static {
        MODULES.put("Clean2D", new String[] {"beldetia.marvin.modules.Clean2D"});
        MODULES.put("Clean3D", new String[] {"beldetia.marvin.modules.Clean3D"});
        MODULES.put("SMILES", new String[] {
            "beldetia.marvin.io.formats.smiles.SmilesImport",
            "beldetia.marvin.io.formats.smiles.SmilesExport"});
        MODULES.put("MolExport", new String[] {"beldetia.marvin.io.formats.mdl.MolExport"});
        MODULES.put("MolImport", new String[] {"beldetia.marvin.io.formats.mdl.MolImport"});
        MODULES.put("Mrv", new String[] {
            "beldetia.marvin.io.formats.cml.MrvImport",
            "beldetia.marvin.io.formats.cml.MrvExport"});
        MODULES.put("AtomActions", new String[] {
            "beldetia.marvin.sketch.modules.AtomActions",
            "beldetia.marvin.sketch.modules.RubberUtil"});
        MODULES.put("PeriodicSystem", new String[] {
            "beldetia.marvin.sketch.swing.modules.PeriodicSystemDialogFactoryImpl",
            "beldetia.marvin.sketch.swing.modules.PeriodicSystemDialogImpl",
            "beldetia.marvin.sketch.swing.modules.periodic.PeriodicSystemPanel",
            "beldetia.marvin.sketch.swing.modules.periodic.AdvancedPanel"});
        MODULES.put("GroupCreation", new String[] {"beldetia.marvin.sketch.swing.modules.GroupCreationDialog"});
        MODULES.put("MTextBoxEditor", new String[] {"beldetia.marvin.sketch.swing.modules.MTextBoxEditor"});
    }

    private SketchModuleLoaderTask() {
    }

    /**
     * Gets the module of a nickname; the nicknames are not case sensitive.
     *
     * @return the module name, or the nickname itself if no module has it
     */
    static String getModuleByNickname(String nickname) {
        String nick = nickname.trim();
        for (String module : MODULES.keySet()) {
            if (module.equalsIgnoreCase(nick)) {
                return module;
            }
        }
        return nick;
    }

    /**
     * Gets the modules loaded in the background by default.
     */
    static String[] getDefaultModulesLoadedBackground() {
        return DEFAULT_BACKGROUND.clone();
    }

    /**
     * Gets the task loading the classes of a module, or null for an unknown
     * module.
     */
    static Runnable getTask(String module) {
        String[] classes = MODULES.get(module);
        return (classes != null) ? new ClassLoaderTask(classes) : null;
    }
}
