/*
 * Placeholder API that keeps clipboard-related signatures for molecules, text, images, OLE data
 * and transfer format ids, but every body only throws UnsupportedOperationException with one fixed
 * message, so no argument is read and no clipboard is touched. There is no shared state and no
 * call order to respect, and any caller gets the exception on its first call.
 */
package beldetia.marvin.util;

import beldetia.struc.Molecule;

import java.awt.Image;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.util.List;
import java.util.Properties;

/**
 * Deprecated clipboard helper.
 *
 * <br><br><b>Note:</b>
 * every method of this class throws {@link UnsupportedOperationException}.
 */
@Deprecated
public final class ClipboardHandler {

    /**
     * The exception is thrown when this factory is called, not when a returned task would run, so
     * no Runnable ever reaches an executor or event queue.
     */
    @Deprecated
    public static Runnable getMoleculeToClipboardTask(Molecule mol, Properties props, String format) {
        throw new UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }

    @Deprecated
    public static Runnable getOLEToClipboardTask(Molecule base, Properties image) {
        throw new UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }

    @Deprecated
    public static Runnable getStringToClipboardTask(String s) {
        throw new UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }

    @Deprecated
    public static Runnable getImageToClipboardTask(Image image) {
        throw new UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }

    @Deprecated
    public static Runnable getClipboardClearerTask() {
        throw new UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }

    /**
     * Like the other put methods, this fails before the argument is looked at, so a null string
     * gets the same exception as any other value.
     */
    @Deprecated
    public static void putStringToClipboard(String s) {
        throw new UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }

    @Deprecated
    public static void putImageToClipboard(Image image) {
        throw new UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }

    @Deprecated
    public static void putMoleculeToClipboard(Molecule mol, Properties props) {
        throw new UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }

    @Deprecated
    public static void putMoleculeToClipboard(Molecule mol, Properties props, String format) {
        throw new UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }

    @Deprecated
    public static void putOLEToClipboard(Molecule mol, Properties image) {
        throw new UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }

    /**
     * No value is ever returned, not even null or an empty string, so a caller that expects a
     * possibly empty result gets the exception instead.
     */
    @Deprecated
    public static String getStringFromClipboard() {
        throw new UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }

    @Deprecated
    public static Object getDataFromClipboardOLE() {
        throw new UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }

    @Deprecated
    public static Object getObjectFromClipboard(boolean alwaysParse) {
        throw new UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }

    /**
     * The Transferable is never queried, so no flavor lookup or data transfer happens and
     * alwaysParse has no effect.
     */
    @Deprecated
    public static Object getObjectFromTransferable(Transferable theTransferable, boolean alwaysParse) {
        throw new UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }

    @Deprecated
    public static Transferable getTransferableFor(Molecule mol, Properties props) {
        throw new UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }

    @Deprecated
    public static Transferable getTransferableFor(Molecule mol, Properties props, String format) {
        throw new UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }

    /**
     * None of the format-id queries answer, so a caller cannot use them to test support before a
     * transfer, because the test itself throws.
     */
    @Deprecated									public static boolean isSupportedTransferFormat(String formatId) {
        throw new UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }

    @Deprecated									public static String getDefaultTransferFormatId() {
        throw new UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }

    @Deprecated									public static List<String> getOutputTransferFormatIds() {
        throw new UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }

    /**
     * Since the method is static synchronized, the caller first takes the lock on the
     * ClipboardHandler class, and the thrown exception releases it on the way out.
     */
    @Deprecated
    public static synchronized void clearClipboard() {
        throw new UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }

    /**
     * No Clipboard instance is handed out, so there is none for the other methods to share.
     */
    @Deprecated
    public static Clipboard getClipboard() {
        throw new UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }

    /**
     * Both OLE cleanup methods throw as well, so calling them raises an exception rather than
     * doing nothing.
     */
    @Deprecated
    public static void removePermanentOLESupport() {
        throw new UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }

    @Deprecated
    public static void removePermanentOLEEnsurerReference() {
        throw new UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }

    @Deprecated
    public static List<String> getDefaultOutputTransferFormatIds() {
        throw new UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }
}
