/*
 * Builds the option string passed to the image exporters from a Properties map and a document's
 * coloring sets, merges user settings and container properties into such a map, and manages one
 * shared EMF exporter held in static fields. startEMFGenerator warms the exporter up on a
 * low-priority background thread; createEMF and generateEMFToFile call ensureGeneratorState, which
 * starts it if needed and joins that thread before using the exporter. The newEMFGeneratorEnabled
 * flag is shared by all of these: any failure clears it and no code here sets it back, so later
 * exports return null or false and the option string falls back to wireframe.
 */
package beldetia.util;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.modules.win.Jacob;
import beldetia.marvin.modules.win.emf.EMFExporter;
import beldetia.marvin.util.text.ColorParser;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;

import java.awt.Rectangle;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Class for common image export functions.
 */
public class ImageExportUtil {

    /**
     * Only static members exist, so the class is never instantiated.
     */
    private ImageExportUtil() {
    }


    /**
     * Preparing the parameter string for image export. Merges the given properties and
     * the given base parameters.
     * @param prefs.
     * @param base
     * @param doc Document to check setcolors parameter. If the parameter is not null and the prefs property says so,
     * setcolors parameter will be added, otherwise not. If an empty (but as if not null) doc given, setcolors will be
     * added. (Difference: if doc size is bigger than 0, colors will be added.).
     * @return Full parameter string
     */
    public static String createImageExporterParameter(Properties prefs, String base, MDocument doc) {

        // Output has the form base, then a colon, then comma-separated options, ending with the
        // rendering mode; for example base "emf" with width 300 and chiralitySupport 1 yields
        // "emf:w300,chiral_selected,wireframe" when no other options are set and the EMF generator
        // is disabled.
        StringBuffer b = new StringBuffer();
        // With no prefs nothing follows the base, so a trailing comma is dropped; when prefs is
        // given the comma is kept, because further options follow.
        if (base.endsWith(",") && prefs == null) { // end with ",", but there are no more parameter
            base = base.substring(0, base.length() - 1);
        }
        b.append(base);
        if (prefs != null) {
            // The colon separates the format name from its options; it is added only if the base
            // does not already carry one.
            if (!base.contains(":")) {
                b.append(":");
            }
            // An explicit size overrides scaling: imageScale is removed from the caller's
            // Properties object itself, so the scale option further down is skipped. For example
            // width 400 with imageScale 0.5 gives "w400," and no "scale0.5,".
            if (prefs.get("width") != null) {
                b.append("w").append(prefs.get("width")).append(",");
                prefs.remove("imageScale");
            }
            if (prefs.get("height") != null) {
                b.append("h").append(prefs.get("height")).append(",");
                prefs.remove("imageScale");
            }
            {
                // Colors are written only when coloring is enabled and a document is given; with
                // all three set sizes zero the result is just "setcolors,".
                if ("true".equals(prefs.get("setColoringEnabled")) && doc != null) {
                    b.append("setcolors");
                    // The colon after "setcolors" is added before checking whether any set has a
                    // color, so entries whose RGB is -1 (uncolored) may leave it dangling; the
                    // trailing-colon removal below cleans that up.
                    if (doc.getAtomSetSize() > 0 || doc.getBondSetSize() > 0 || doc.getExtraLabelSetSize() > 0) {
                        b.append(":");
                    }
                    // Each colored set adds "a", "b" or "l" plus its index and color, followed by
                    // a colon; for example atom set 0 colored and no others gives
                    // "setcolors:a0:<color>:", then becomes "setcolors:a0:<color>,".
                    for (int a = 0; a < doc.getAtomSetSize(); ++a) {
                        if (doc.getAtomSetRGB(a) != -1) {
                            b.append("a" + a + ":" + ColorParser.toString(doc.getAtomSetRGB(a)) + ":");
                        }
                    }
                    for (int a = 0; a < doc.getBondSetSize(); ++a) {
                        if (doc.getBondSetRGB(a) != -1) {
                            b.append("b" + a + ":" + ColorParser.toString(doc.getBondSetRGB(a)) + ":");
                        }
                    }
                    for (int a = 0; a < doc.getExtraLabelSetSize(); ++a) {
                        if (doc.getExtraLabelSetRGBs(a) != -1) {
                            b.append("l" + a + ":" + ColorParser.toString((int) doc.getExtraLabelSetRGBs(a)) + ":");
                        }
                    }
                    // Removes the single colon left after the last entry, or after "setcolors"
                    // when every set was uncolored, before the comma terminator.
                    if (b.lastIndexOf(":") == b.length() - 1) {
                           b.deleteCharAt(b.length() - 1);
                    }
                    b.append(",");
                }
            }
            try {
                // A missing key makes parseInt throw NumberFormatException as well, so it is
                // handled like an invalid value; values other than 0, 1 and 2 add nothing.
                int chiralitySupport = Integer.parseInt((String) prefs.get("chiralitySupport"));
                switch (chiralitySupport) {
                    case 0:
                        b.append("chiral_off,");
                        break;
                    case 1:
                        b.append("chiral_selected,");
                        break;
                    case 2:
                        b.append("chiral_all,");
                        break;
                }
            } catch (NumberFormatException ex) { // Invalid property, discard
            }
            if (prefs.get("imageScale") != null) {
                b.append("scale").append(prefs.get("imageScale")).append(",");
            }
            if (prefs.get("maxScale") != null) {
                b.append("maxscale").append(prefs.get("maxScale")).append(",");
            }
            if (prefs.get("atomsize") != null) {
                b.append("atsiz").append(prefs.get("atomsize")).append(",");
            }
            if (prefs.get("atomFont") != null) {
                b.append("atomFont:").append(prefs.get("atomFont")).append(",");
            }
            if (prefs.get("bondSpacing") != null) {
                b.append("bondw").append(prefs.get("bondSpacing")).append(",");
            }
            if (prefs.get("wireThickness") != null) {
                b.append("wireThickness").append(prefs.get("wireThickness")).append(",");
            }
            if (prefs.get("stickThickness") != null) {
                b.append("stickThickness").append(prefs.get("stickThickness")).append(",");
            }
            if (prefs.get("ballRadius") != null) {
                b.append("ballRadius").append(prefs.get("ballRadius")).append(",");
            }
            if (prefs.get("colorScheme") != null) {
                // The color scheme value is appended as-is, with no option prefix.
                b.append(prefs.get("colorScheme")).append(",");
            }
            if ("false".equals(prefs.get("rgroupsVisible"))) {
                b.append("noRGroups,");
            }

            // Boolean.valueOf returns false for a null value, so a missing isSketcher selects the
            // view-prefixed keys in the else branch.
            if (Boolean.valueOf((String)prefs.get("isSketcher"))) {
                if (prefs.get("sketchImplicitH") != null) {
                    b.append("H_").append(prefs.get("sketchImplicitH")).append(",");
                }
                if (prefs.get("sketchAnyBond") != null) {
                    b.append("anybond_").append(prefs.get("sketchAnyBond")).append(",");
                }
                if (prefs.get("sketchCarbonVisibility") != null) {
                    b.append("cv_").append(prefs.get("sketchCarbonVisibility")).append(",");
                }
                // A missing dimension counts as 3D; the background is written only when it differs
                // from the default for that mode, black in 3D and white in 2D.
                if (prefs.get("dimension") == null || Integer.parseInt((String)prefs.get("dimension")) >= 3) {
                    if (prefs.get("sketchMolbg3d") != null && !prefs.get("sketchMolbg3d").equals("#000000")) {
                        b.append(prefs.get("sketchMolbg3d")).append(",");
                    }
                } else {
                    if (prefs.get("sketchMolbg2d") != null && !prefs.get("sketchMolbg2d").equals("#ffffff")) {
                        b.append(prefs.get("sketchMolbg2d")).append(",");
                    }
                }
                if ("true".equals(prefs.get("valenceErrorVisible"))) {
                    b.append("valenceErrorVisible,");
                }
                if (prefs.get("sketchLigandOrderVisibility") != null) {
                    String order = prefs.getProperty("sketchLigandOrderVisibility");
                    // Only this value is shortened; any other visibility value is passed through
                    // unchanged.
                    if (order.equals("showOnlyWithDefinition")) {
                        order = "withDef";
                    }
                    b.append("ligandOrderVisibility_").append(order).append(",");
                }
            } else {
                // Mirrors the sketcher branch above using the view-prefixed keys, and emits the
                // same option names.
                if (prefs.get("viewImplicitH") != null) {
                    b.append("H_").append(prefs.get("viewImplicitH")).append(",");
                }
                if (prefs.get("viewAnyBond") != null) {
                    b.append("anybond_").append(prefs.get("viewAnyBond")).append(",");
                }
                if (prefs.get("viewCarbonVisibility") != null) {
                    b.append("cv_").append(prefs.get("viewCarbonVisibility")).append(",");
                }
                if (prefs.get("dimension") == null || Integer.parseInt((String)prefs.get("dimension")) >= 3) {
                    if (prefs.get("viewMolbg3d") != null && !prefs.get("viewMolbg3d").equals("#000000")) {
                        b.append(prefs.get("viewMolbg3d")).append(",");
                    }
                } else {
                    if (prefs.get("viewMolbg2d") != null && !prefs.get("viewMolbg2d").equals("#ffffff")) {
                        b.append(prefs.get("viewMolbg2d")).append(",");
                    }
                }
                if ("true".equals(prefs.get("valenceErrorVisibleInView"))) {
                    b.append("valenceErrorVisible,");
                }
                if (prefs.get("viewLigandOrderVisibility") != null) {
                    String order = prefs.getProperty("viewLigandOrderVisibility");
                    if (order.equals("showOnlyWithDefinition")) {
                        order = "withDef";
                    }
                    b.append("ligandOrderVisibility_").append(order).append(",");
                }
            }
            if (Boolean.valueOf((String) prefs.get("noAntialias"))) {
                b.append("noantialias,");
            }
            if (Boolean.valueOf((String) prefs.get("atomMappingVisible"))) {
                b.append("amap,");
            }
            if (Boolean.valueOf((String) prefs.get("atomNumbersVisible"))) {
                b.append("anum,");
            }
            if (Boolean.valueOf((String) prefs.get("atomPropertiesVisible"))) {
                b.append("aprop,");
            }
            if (Boolean.valueOf((String) prefs.get("lonePairsVisible"))) {
                // With lone pairs visible, automatic calculation gives "lp" and anything else,
                // including a missing key, gives "lpexpl".
                if (!Boolean.valueOf((String) prefs.get("lonePairsAutoCalc"))) {
                    b.append("lpexpl,");
                } else {
                    b.append("lp,");
                }
            }
            // Unlike the background choice above, a missing dimension here does not count as 3D,
            // so noatsym needs an explicit dimension above 2.
            if (prefs.get("dimension") != null && Integer.parseInt((String) prefs.get("dimension")) > 2) {
                if (Boolean.valueOf((String) prefs.get("noAtomSymbols3D"))) {
                    b.append("noatsym,");
                }
            }
            if (Boolean.valueOf((String) prefs.get("EZVisible"))) {
                b.append("ez,");
            }
            if (prefs.get("downWedge") != null) {
                b.append("downwedge_").append(prefs.get("downWedge")).append(",");
            }
            if ("true".equals(prefs.get("grinvVisible"))) {
                b.append("grinvVisible,");
            }
            if ("true".equals(prefs.get("bondLengthVisible"))) {
                b.append("bondLengthVisible,");
            }
            if ("true".equals(prefs.get("absLabelVisible"))) {
                b.append("absLabelVisible,");
            }
            if ("true".equals(prefs.get("transbg"))) {
                b.append("transbg,");
            }
            // The rendering mode is the final option and carries no trailing comma; a disabled EMF
            // generator forces wireframe whatever the prefs hold.
            if (newEMFGeneratorEnabled && prefs.get("rendering") != null) {
                b.append(prefs.get("rendering"));
            } else {
                b.append("wireframe");
            }
        }
        return b.toString();
    }

    /**
     * Merges the UserSettings and MPropertyContainer's properties into a Properties instance
     * @param prefs
     * @param mp
     * @param vR view rectangle, if you have one
     * @return
     */
    public static Properties mergeProperties(UserSettings prefs, MPropertyContainer mp, Rectangle vR) {
        // Later sources override earlier ones: user settings first, then container keys, then the
        // view rectangle's size.
        Properties properties = new Properties();
        properties.putAll(prefs.getPropertyMap());
        if (mp != null) {
            String[] keys = mp.getKeys();
            for (int i = 0; i < keys.length; i++) {
                properties.setProperty(keys[i], mp.getString(keys[i]));
            }
        }
        if (vR != null) {
            // Setting width and height here makes createImageExporterParameter drop imageScale
            // from the merged map.
            properties.setProperty("width", Integer.toString(vR.width));
            properties.setProperty("height", Integer.toString(vR.height));
        }
        return properties;
    }

    /**
     * Starts true and is only ever cleared in this class: by missing platform support, a failed
     * warm-up or export, an empty exporter after initialization, an interrupted wait, or
     * disableNewEmfGenerator.
     */
    private static boolean newEMFGeneratorEnabled = true;

    /**
     * Written by the loader thread; readers wait on loader.join() first so they see the finished
     * assignment.
     */
    private static EMFExporter emfExporter;

    /**
     * Set only after the loader thread is started and never reset, so startEMFGenerator runs its
     * body at most once per class load.
     */
    private static boolean emfExporterStarted = false;

    /**
     * Holds the warm-up thread so later callers can join it before touching emfExporter.
     */
    private static Thread loader = null;

    private static Logger log = ClipboardHandler.getLog();

    /**
     * Start new EMF generator in new thread now
     */
    public static synchronized void startEMFGenerator() {
        log.entering("ExportUtil", "startEMFGenerator");
        if (emfExporterStarted) {
            log.info("EmfExporter has already started.");
            log.exiting("ImageExportUtil", "startEMFGenerator");
            return;
        }
        // Without platform support the generator is disabled before any thread is created; this
        // early return leaves emfExporterStarted false.
        if (!Jacob.getInstance().isSupported()) {
            newEMFGeneratorEnabled = false;
        }
        if (!newEMFGeneratorEnabled) {
            log.fine("New EMF generator failed and disabled, returning.");
            return;
        }
        loader = new Thread(new Runnable() {
            public void run() {
                try {
                    log.fine("Starting new EMF Exporter.");
                    emfExporter = Jacob.getInstance().getEMFExporter();
                    // Exports an empty document once so that initialization cost is paid in the
                    // background rather than on the first real export.
                    emfExporter.setFormat("mrv");
                    emfExporter.setMolecule("<?xml version=\"1.0\" ?><cml><MDocument></MDocument></cml>");
                    emfExporter.setParams("emf");
                    log.fine("Starting export empty molecule to binary format.");
                    emfExporter.exportToEMFBinary();
                    log.fine("Success.");
                } catch (Throwable t) {
                    // Any error during warm-up, including Errors, disables the generator so later
                    // exports return null or false instead of retrying.
                    log.throwing("ExportUtil", "startEMFGenerator", t);
                    newEMFGeneratorEnabled = false;
                    log.fine("Failure.");
                }

            }
        });
        // Lowest priority keeps the warm-up from competing with foreground work.
        loader.setPriority(Thread.MIN_PRIORITY);
        loader.start();
        log.fine("Initialization has been enqueued for processing.");
        emfExporterStarted = true;
    }

    /**
     * Disable for future attempts
     */
    public static void disableNewEmfGenerator() {
        log.entering("ExportUtil", "disableNewEmfGenerator");
        // Releases first, joining any loader thread, so the flag is cleared only after the
        // exporter reference is dropped.
        releaseNewEMFGenerator();
        newEMFGeneratorEnabled = false;
        log.exiting("ExportUtil", "disableNewEmfGenerator");
    }
    
    /**
     * Creates EMF from mrv using new EMF generator.
     * @param mrv
     * @param exportParams
     * @return null on fail or EMF data
     */
    public static byte[] createEMF(String mrv, String exportParams) {
        log.entering("ExportUtil", "createEMF");
        log.fine("Ensure that new EMF generator architecture is started.");
        // Blocks until any warm-up thread has finished, so emfExporter is either initialized or
        // the flag has been cleared.
        ensureGeneratorState();

        if (newEMFGeneratorEnabled) {
            try {
                log.fine("creating EMF");
                emfExporter.setFormat("mrv");
                emfExporter.setMolecule(mrv);
                emfExporter.setParams(exportParams);
                // On success the EMF bytes are returned straight from the exporter; any Throwable
                // falls through to return null and disables later attempts.
                return emfExporter.exportToEMFBinary();
            } catch (Throwable t) {
                log.throwing("ExportUtil", "createEMF", t);
                newEMFGeneratorEnabled = false;
            }
        }
        log.fine("Generator could not be initialized.");
        return null;
    }

    /**
     * Generates EMF image. Uses new EMF library.
     * @param mrv
     * @param exportParams
     * @param filePath
     * @return true on success
     */
    public static boolean generateEMFToFile(String mrv, String exportParams, String filePath) {
        // Same sequence as createEMF, but the exporter writes to filePath and the result is
        // reported as a boolean.
        ensureGeneratorState();
        if (newEMFGeneratorEnabled) {
            try {
                emfExporter.setFormat("mrv");
                emfExporter.setMolecule(mrv);
                emfExporter.setParams(exportParams);
                emfExporter.exportToFile(filePath);
                return true;
            } catch (Throwable ex) {
                // A failed write disables the generator, so every later call returns false without
                // trying again.
                newEMFGeneratorEnabled = false;
                return false;
            }
        }
        return false;
    }

    private static void ensureGeneratorState() {
        log.entering("ExportUtil", "ensureGeneratorState");
        // The support check is repeated on every call, so loss of support disables the generator
        // and releases the exporter.
        if (!Jacob.getInstance().isSupported()) {
            disableNewEmfGenerator();
        }
        if (!emfExporterStarted) {
            log.fine("New EMF generator has not been started yet, starting it.");
            startEMFGenerator();
        }

        try {
            log.fine("Waiting EMF generator initialization finish.");
            if (loader != null) {
                // Joining waits for the warm-up to finish; once it has finished, join returns at
                // once, so repeated calls cost little.
                loader.join();
            }
            // A null exporter after the join means warm-up failed, or the exporter was released;
            // because emfExporterStarted stays true, it is not restarted here, and the generator
            // is disabled.
            if (emfExporter == null) {
                newEMFGeneratorEnabled = false;
            }
            log.fine("EMF generator started.");
        } catch (InterruptedException iex) {
            log.throwing("ExportUtil", "ensureGeneratorState", iex);
            log.fine("Starting of new EMF generator has been cancelled.");
            // An interrupted wait leaves the exporter state unknown, so the generator is disabled
            // rather than used half-initialized.
            newEMFGeneratorEnabled = false;
        }
        log.exiting("ExportUtil", "ensureGeneratorState");
    }

    /**
    * Controlled release of the new EmfConvertor.
    */
    public static void releaseNewEMFGenerator() {
        log.entering("ImageExportUtil", "releaseNewEMFGenerator");
        // Waits for the loader first so it cannot assign emfExporter after the reference is
        // cleared below.
        if (loader != null) {
            try {
                loader.join();
            } catch (InterruptedException ex) { //make compiler happy
            }
        }
        if (emfExporter != null) {
            log.fine("EMFExporter not null, dispose and release.");
            try {
                // Release failures are only logged; the reference is cleared in any case.
                emfExporter.release();
                log.fine("Disposed and released the new emf exporter.");
            } catch (Throwable t) {
                log.throwing("ImageExportUtil", "releasePermanentResources", t);
            }
        }
        emfExporter = null;
        log.fine("EmfExport reference set to null.");
        log.exiting("ImageExportUtil", "releaseNewEMFGenerator");
    }
}
