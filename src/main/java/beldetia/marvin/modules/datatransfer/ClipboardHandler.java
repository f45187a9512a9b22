package beldetia.marvin.modules.datatransfer;

import beldetia.marvin.modules.datatransfer.transferables.MDLTransferable;
import beldetia.marvin.modules.datatransfer.transferables.MRVTransferable;
import beldetia.marvin.modules.datatransfer.transferables.SKCTransferable;
import beldetia.marvin.modules.datatransfer.transferables.StringTransferable;
import beldetia.struc.Molecule;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Copy and paste of structures and text through the system clipboard. A structure goes to
 * the clipboard in several formats at once (MRV, MDL molfile, ISIS sketch and text); pasting
 * takes the first format of these that the clipboard content offers and parses it.
 * Clipboard writes may run on a background thread ({@link #setWorkOnBackground(boolean)}),
 * since the system clipboard can block.
 */
public class ClipboardHandler {

    private static final Logger LOG = Logger.getLogger(ClipboardHandler.class.getName());

    /** The clipboard used where there is no system clipboard (headless). */
    private static Clipboard localClipboard = null;

    private static boolean workOnBackground = false;
    private static ExecutorService worker = null;
    private static boolean nativeNamesRegistered = false;

    private ClipboardHandler() {
    }

    /** The logger of the clipboard operations. */
    public static Logger getLog() {
        return LOG;
    }

    /** The system clipboard, or a clipboard of this program if there is no system clipboard. */
    public static synchronized Clipboard getClipboard() {
        if (!GraphicsEnvironment.isHeadless()) {
            try {
                return Toolkit.getDefaultToolkit().getSystemClipboard();
            } catch (Exception e) {
                LOG.log(Level.FINE, "No system clipboard", e);
            }
        }
        if (localClipboard == null) localClipboard = new Clipboard("Marvin");
        return localClipboard;
    }

    /** Whether clipboard writes run on a background thread. */
    public static synchronized void setWorkOnBackground(boolean b) {
        workOnBackground = b;
    }

    /** Starts the background worker and registers the native format names. */
    public static synchronized void startPermanentResources() {
        if (worker == null) {
            worker = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "Clipboard worker");
                t.setDaemon(true);
                return t;
            });
        }
        registerNativeNames();
    }

    /** Stops the background worker. */
    public static synchronized void releasePermanentResources() {
        if (worker != null) {
            worker.shutdown();
            worker = null;
        }
    }

    private static void registerNativeNames() {
        if (nativeNamesRegistered || GraphicsEnvironment.isHeadless()) return;
        try {
            new MRVTransferable().registerNativeNames();
            new SKCTransferable().registerNativeNames();
            new MDLTransferable().registerNativeNames("MDLCT");
        } catch (Exception e) {
            LOG.log(Level.FINE, "Native clipboard names not registered", e);
        }
        nativeNamesRegistered = true;
    }

    private static void run(Runnable r) {
        ExecutorService w;
        synchronized (ClipboardHandler.class) {
            w = workOnBackground ? worker : null;
        }
        if (w != null) w.execute(r);
        else r.run();
    }

    /** Puts the text on the clipboard. */
    public static void putStringToClipboard(final String s) {
        run(() -> {
            StringSelection sel = new StringSelection(s == null ? "" : s);
            getClipboard().setContents(sel, sel);
        });
    }

    /** The text on the clipboard, or null if it holds none. */
    public static String getStringFromClipboard() {
        Transferable t = getClipboard().getContents(null);
        if (t == null || !t.isDataFlavorSupported(DataFlavor.stringFlavor)) return null;
        try {
            return (String) t.getTransferData(DataFlavor.stringFlavor);
        } catch (UnsupportedFlavorException | IOException e) {
            LOG.log(Level.FINE, "Cannot read text from the clipboard", e);
            return null;
        }
    }

    /** Puts the structure on the clipboard, its text in its own format. */
    public static void putMoleculeToClipboard(Molecule mol, Properties props) {
        putMoleculeToClipboard(mol, props, null);
    }

    /**
     * Puts the structure on the clipboard.
     * @param format the format of its text (null for its own format)
     */
    public static void putMoleculeToClipboard(final Molecule mol, final Properties props, final String format) {
        final Transferable t = getTransferableFor(mol, props, format);
        run(() -> getClipboard().setContents(t, null));
    }

    /** A transferable of the structure in all the structure formats, its text in its own format. */
    public static Transferable getTransferableFor(Molecule mol, Properties props) {
        return getTransferableFor(mol, props, null);
    }

    private static Transferable getTransferableFor(Molecule mol, Properties props, String format) {
        List<MarvinTransferable> parts = new ArrayList<MarvinTransferable>();
        StringTransferable text = new StringTransferable();
        if (format != null) text.format = format;
        parts.add(text);
        parts.add(new MRVTransferable());
        parts.add(new MDLTransferable());
        parts.add(new SKCTransferable());
        for (MarvinTransferable p : parts) {
            p.setMolecule(mol);
            p.setProperties(props);
        }
        return new Composite(parts);
    }

    /** The structure (or text) on the clipboard, or null. */
    public static Object getObjectFromClipboard() {
        Transferable t = getClipboard().getContents(null);
        return t == null ? null : getObjectFromTransferable(t);
    }

    /**
     * The structure of a transferable (from the clipboard or a drop): the first of the MRV,
     * ISIS sketch, MDL and text forms that it offers and that can be parsed; null if none.
     */
    public static Object getObjectFromTransferable(Transferable t) {
        MarvinTransferable[] readers = {
            new MRVTransferable(), new SKCTransferable(), new MDLTransferable(), new StringTransferable()};
        for (MarvinTransferable r : readers) {
            DataFlavor[] flavors = r.getTransferDataFlavors();
            for (int i = flavors.length - 1; i >= 0; i--) {
                if (!t.isDataFlavorSupported(flavors[i])) continue;
                // plain text is read by the text reader only (the sketch reader takes any text)
                if (r.getClass() != StringTransferable.class && flavors[i].equals(DataFlavor.stringFlavor)) continue;
                r.setTransfer(t);
                try {
                    Object o = r.getTransferData(flavors[i]);
                    if (o != null) return o;
                } catch (Exception e) {
                    LOG.log(Level.FINE, "Cannot import " + flavors[i], e);
                }
            }
        }
        return null;
    }

    /** The union of several single format transferables. */
    private static class Composite implements Transferable {
        private final List<MarvinTransferable> parts;

        Composite(List<MarvinTransferable> parts) {
            this.parts = parts;
        }

        public DataFlavor[] getTransferDataFlavors() {
            List<DataFlavor> r = new ArrayList<DataFlavor>();
            for (MarvinTransferable p : parts) {
                for (DataFlavor f : p.getTransferDataFlavors()) {
                    if (f != null && !r.contains(f)) r.add(f);
                }
            }
            return r.toArray(new DataFlavor[r.size()]);
        }

        public boolean isDataFlavorSupported(DataFlavor flavor) {
            for (MarvinTransferable p : parts) if (p.isDataFlavorSupported(flavor)) return true;
            return false;
        }

        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
            for (MarvinTransferable p : parts) {
                if (p.isDataFlavorSupported(flavor)) return p.getTransferData(flavor);
            }
            throw new UnsupportedFlavorException(flavor);
        }
    }
}
