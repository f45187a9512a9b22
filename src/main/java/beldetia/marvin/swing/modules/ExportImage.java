/*
 * Base for image export modules. modfunc records the parent tool, a file filter for the format,
 * and whether to save to a file or post to a server; a null file means post. saveImage creates a
 * worker copy through createExportImage and runs it on a new thread when isExportPossible allows.
 * For posting, the save and show URLs travel packed as "saveURL;showURL" in the file string, which
 * postData splits apart.
 */
package beldetia.marvin.swing.modules;

import beldetia.marvin.swing.ImageFileFilter;
import beldetia.marvin.swing.SaveImageTool;
import beldetia.marvin.util.MarvinModule;

import java.applet.Applet;
import java.awt.Container;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

abstract class ExportImage extends MarvinModule implements Runnable {
    public static final int TASK_SAVE = 0;
    public static final int TASK_POST = 1;
    private SaveImageTool saveImageTool = null;
    private ImageFileFilter fileFilter = null;
    protected String imageFile = null;
    private int exportTask = TASK_SAVE;

    public ExportImage() {
        super();
    }

    protected ExportImage(final ExportImage exp, String file) {
        saveImageTool = exp.saveImageTool;
        imageFile = file;
        fileFilter = exp.fileFilter;
        exportTask = exp.exportTask;
    }

    public Object modfunc(Object obj) {
        if (obj instanceof Hashtable) {
            Hashtable h = (Hashtable)obj;
            saveImageTool = (SaveImageTool)h.get("saveImageTool");
            String format = (String)h.get("format");
            String file = (String)h.get("file");
            // A missing "file" entry means the image is posted and not saved.
            exportTask = (file != null) ? TASK_SAVE : TASK_POST;
            fileFilter = new ImageFileFilter(format);
            if (exportTask == TASK_POST) {
                imageFile = null;
            } else {
                imageFile = file;
            }
            // Returns the file so subclasses learn the chosen target; it is null when posting.
            return file;
        }
        return null;
    }

    protected int getTask() {
        return exportTask;
    }

    protected ImageFileFilter getFileFilter() {
        return fileFilter;
    }

    protected SaveImageTool getSaveImageTool() {
        return saveImageTool;
    }

    protected abstract ExportImage createExportImage(String file);

    protected abstract boolean isExportPossible();

    protected final void saveImage(String file) {
        if (exportTask == TASK_POST) {    
            URL saveURL = saveImageTool.getImageSaveURL();
            URL showURL = saveImageTool.getImageShowURL();
            if (saveURL == null || showURL == null) {
                // This check runs on the caller's thread before any worker is created.
                throw new IllegalArgumentException("CGI URL not specified");
            }
            // Both URLs are packed into one string, separated at the first ';', and postData
            // splits them again.
            final ExportImage exp =  createExportImage(saveURL.toString() + ";" + showURL.toString());
            if (exp.isExportPossible()) {
                new Thread(exp).start();
            }
        } else {
            final ExportImage exp = createExportImage(file);
            if (exp.isExportPossible()) {
                new Thread(exp).start();
            }
        }
    }

    protected final void postData(String file, byte[] buf, String format) throws IOException {
        // The text before the first ';' is the save URL, which receives the raw image bytes.
        URL saveURL = new URL(file.substring(0, file.indexOf(";")));
        URLConnection con =  saveURL.openConnection();
        con.setDoOutput(true);
        con.setDoInput(true);
        con.setAllowUserInteraction(false);
        OutputStream ostream = new DataOutputStream(con.getOutputStream());
        ostream.write(buf);
        ostream.close();
        BufferedReader fin = new BufferedReader(new InputStreamReader(con.getInputStream()));        
        // Only the first line of the response is used, as the stored file name.
        String savedFile = fin.readLine();
        fin.close();
        
        Container parent = saveImageTool.getParentContainer();
        // Climbs the container parents until it finds an Applet, so the tool must sit inside an
        // applet.
        while (!(parent instanceof Applet)) {
            parent = parent.getParent();
        }

        URL showImageURL = new URL(file.substring(file.indexOf(";")+1, file.length()) + ((file.indexOf("?")==-1) ? "?" : "&") + "filename=" + savedFile + "&type=" + format);
        ((Applet)parent).getAppletContext().showDocument(showImageURL, "_blank");
        // When the tool's show URL already has a query, it is replaced by the opened URL cut at
        // its first '?'.
        if (saveImageTool.getImageShowURL().toString().indexOf("?") != -1) {
            saveImageTool.setImageShowURL(new URL(showImageURL.toString().substring(0,showImageURL.toString().indexOf("?"))));
        }

    }
}
