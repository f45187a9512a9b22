/*
 * Writes one or more images, such as animation frames, to numbered files or posts them to a
 * server, using an ImageExport module to encode each one. modfunc takes the images, module and
 * format from a Hashtable and lets the superclass record the task and file. The superclass
 * saveImage then builds a copy through the private constructor and runs it on a new thread. The
 * copy shares the images array and export module, and may ask the user to confirm a multi-file
 * save first. Its run method loops over the frames, naming each with getAnimFile, asking before
 * overwrites, encoding, then writing or posting.
 */
package beldetia.marvin.swing.modules;

import beldetia.marvin.io.formats.image.ImageExport;
import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.swing.SaveImageTool;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MarvinModule;

import java.awt.Image;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;

public class Export2dImage extends ExportImage implements Runnable {

    /**
     * Results returned by showOverwriteDialog and checked in the frame loop.
     */
    private static final int SAVE_OVERWRITE = 0;
    private static final int SAVE_OVERWRITE_ALL = 1;
    private static final int SAVE_NO = 2;
    private static final int SAVE_CANCEL = 3;
    private Object[] images = null;
    private ImageExport exportModule;
    private boolean overwriteAll = false;
    /**
     * Set when the user declines the multi-file confirmation; isExportPossible then returns false,
     * so no worker thread is started.
     */
    private boolean fileChooserNeededAgain = false;

    public Export2dImage() {
        super();
    }

    /**
     * Used by createExportImage to make the worker copy; it copies the references to images and
     * exportModule, not their contents.
     */
    private Export2dImage(Export2dImage exp, String file) {
        super(exp, file);

        images = exp.images;
        exportModule = exp.exportModule;

        // The confirmation lists the first and last file names, plus the middle one when there are
        // exactly three and "..." when there are more. For three frames and "a.png" it lists
        // a0.png, a1.png and a2.png.
        if (images.length > 1) {
            StringBuffer msg = new StringBuffer("You are saving an animation into multiple image files:\n");
            msg.append(new File(getAnimFile(file, 0, images.length)).getName());
            msg.append("\n");
            if (images.length == 3) {
                msg.append(new File(getAnimFile(file, 1, images.length)).getName());
                msg.append("\n");
            } else if (images.length > 3) {
                msg.append("...\n");
            }
            msg.append(new File(getAnimFile(file, images.length - 1, images.length)).getName());
            msg.append("\n\nDo you want to continue?");
            if (JOptionPane.showConfirmDialog(getSaveImageTool().getParentContainer(),
                msg.toString(), "Save multiple image files?",
                JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                fileChooserNeededAgain = true;
            }
        }
    }


    public Object modfunc(Object obj) {
        if (obj instanceof Hashtable) {
            Hashtable h = (Hashtable)obj;
            images = (Object[])h.get("images");
            exportModule = ((ImageExport)h.get("exportModule"));
            String format = (String)h.get("format");
            // The format has to be rewritten before super.modfunc reads it to build the file
            // filter. The "exportModule" entry must therefore be non-null here.
            h.put("format", exportModule.modifyFormat(format));
            // The superclass returns the "file" entry, which is null when posting.
            String file = (String)super.modfunc(h);
            saveImage(file);
        }
        return null;
    }

    public void run() {
        if (images != null) {
            // imageFile was set by the superclass copy constructor; for posting it holds the
            // packed "saveURL;showURL" string.
            saveImage(images, imageFile);
        }
    }

    public MProgressMonitor createMProgressMonitor() {
        MDialogProgressMonitor mon  =null;
        // Returns null when the first element is not an Image. Callers must allow for that, as the
        // cancel check in saveImage does.
        if (images[0] instanceof Image) {
            Image img = (Image)images[0];
            StringBuffer msg = new StringBuffer();
            msg.append("Creating ");
            msg.append(img.getWidth(null));
            msg.append('x');
            msg.append(img.getHeight(null));
            msg.append(" ");
            msg.append(getFileFilter().getFormat().toUpperCase());
            SaveImageTool tool = getSaveImageTool();
            mon = new MDialogProgressMonitor(tool.getParentContainer(), msg.toString());
        }
        return mon;
    }

    /**
     * Puts a zero-padded frame number before the extension. The width is the digit count of
     * size-1: for size 12 and which 3 the number is "03". A single frame keeps the name unchanged.
     */
    private String getAnimFile(String file, int which, int size) { 
        if (size == 1) {
            return file;
        }
        int pind = file.lastIndexOf('.');
        // a non-alphanumeric character after the last dot means there is no extension
        for (int ind = pind + 1; ind<file.length(); ind++) {
            char c = file.charAt(ind);
            if ((c < 'a' || c > 'z') &&
                (c < 'A' || c > 'Z') &&
                (c < '0' || c > '9')) { 
                pind = file.length();
                break;
            }
        }
        if (pind < 0) {
            pind = file.length();
        }
        String num = "000000000" + which;
        // The nine leading zeros are cut down to numlen characters from the right, so only the
        // padding needed for size-1 is kept.
        int numlen = String.valueOf(size - 1).length();
        num = num.substring(num.length() - numlen);

        String base = file.substring(0, pind);
        if (base.length() > 0) {
            char c = base.charAt(base.length() - 1);
            // A hyphen keeps the frame number apart from a trailing digit: "scan2.png" with frame
            // 0 of 2 becomes "scan2-0.png".
            if (c >= '0' && c <= '9') {
                base = base + "-";
            }
        }
        return base + num + file.substring(pind);
    }

    private boolean saveImage(Object[] images, String file) {
        String format = getFileFilter().getFormat();
        String saveFile = file;//name of the saved file
        int task = getTask();
        SaveImageTool tool = getSaveImageTool();
        try {
            if (exportModule == null) {
                // With no module supplied, the module name is built from the format, so "png"
                // loads "PngExport".
                exportModule =  (ImageExport)MarvinModule.load(format.substring(0, 1).toUpperCase()+format.substring(1).toLowerCase()+"Export", null);
            }
            ProgressMonitor progmon = null;
            // A progress monitor for the whole run exists only for several frames; with one frame
            // progmon stays null.
            if (images.length > 1) {
                progmon = new ProgressMonitor(tool.getParentContainer(),
                                              "Creating " + format.toUpperCase() + " files for " + images.length + " images",
                                              null, 0, images.length);
            }

            for (int i=0; i<images.length; i++) {
                saveFile = getAnimFile(file, i, images.length);
                File f = new File(saveFile);
                // The first frame is never prompted, and posting or an earlier "All" answer skips
                // the prompt too.
                if (i != 0 && task == TASK_SAVE && f.exists() && !overwriteAll) {
                    int action = showOverwriteDialog(f, (images.length > 1),
                                                     "Cancel", SAVE_CANCEL);
                    if (action == SAVE_OVERWRITE_ALL) {
                        overwriteAll = true;
                    } else if (action != SAVE_OVERWRITE) {
                        // Because i is not 0 here, there are several frames, so progmon is
                        // non-null. The method then returns true to report that earlier frames
                        // were written.
                        progmon.setProgress(images.length);
                        return i > 0;
                    }
                }

                if (progmon != null) {
                    progmon.setProgress(i);
                }
                OutputStream os = null;
                byte[] imgbuf = null;
                // A fresh per-frame monitor, which is null for non-Image frames.
                MProgressMonitor image2progmon1 = createMProgressMonitor();
                try {
                    imgbuf = exportModule.doExportImage(images[i],image2progmon1);
                } catch (IOException ex) {
                    StringBuffer msg = new StringBuffer();
                    msg.append("Cannot export image in ");
                    msg.append(format);
                    msg.append(" format:\n");
                    msg.append(ex.toString());
                    JOptionPane.showMessageDialog(tool.getParentContainer(),
                                                  msg.toString(), format+" export error", JOptionPane.ERROR_MESSAGE);
                }

                // Cancelling either monitor stops the run before the current frame is written.
                if ((progmon != null && progmon.isCanceled()) || (image2progmon1 != null && image2progmon1.isCanceled()) ) {
                    return false;
                }

                if (imgbuf != null) {
                    if (task == TASK_POST) {
                        postData(saveFile, imgbuf, format);
                    } else if (task == TASK_SAVE) {
                        os = new FileOutputStream(f);
                        os.write(imgbuf);
                        os.close();
                    }
                }
            }
            if (progmon != null) {
                progmon.setProgress(images.length);
            }
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(tool.getParentContainer(),
                                          "Cannot write file " + saveFile,
                                          "Write error",
                                          JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

    /**
     * With options, the buttons are Yes, All and cmd: Yes gives SAVE_OVERWRITE, All (index 1, the
     * NO_OPTION value) gives SAVE_OVERWRITE_ALL, and anything else, including closing the dialog,
     * gives value. Without options, any answer other than Yes gives value.
     */
    private static int showOverwriteDialog(File f, boolean options, String cmd, int value) {
        String[] opts = new String[options?3:2];
        opts[0] = "Yes";
        if (options) {
            opts[1] = "All";
            opts[2] = cmd;
        } else {
            opts[1] = cmd;
        }
        int result = JOptionPane.showOptionDialog(null,
                                                  "File " + f.getName() + " exists. Overwrite?",
                                                  "File exists",
                                                  JOptionPane.YES_NO_CANCEL_OPTION,
                                                  JOptionPane.QUESTION_MESSAGE,
                                                  null, opts, opts[0]);
        if (result == JOptionPane.YES_OPTION) {
            return SAVE_OVERWRITE;
        }
        if (!options) {
            return value;
        }
        return (result == JOptionPane.NO_OPTION) ? SAVE_OVERWRITE_ALL : value;
    }

    /**
     * saveImage in the superclass checks this on the worker copy before starting its thread.
     */
    protected boolean isExportPossible() {
        return !fileChooserNeededAgain;
    }

    protected ExportImage createExportImage(String file) {
        return new Export2dImage(this, file);
    }


}
