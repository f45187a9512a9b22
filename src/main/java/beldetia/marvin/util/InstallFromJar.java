/*
 * Copies selected entries out of a jar file into a target directory. extractFromJar scans every
 * entry and hands each one whose name equals the requested path to installFile, reusing one 8 KB
 * buffer for all copies. installFile writes the bytes and logs through report, which prints only
 * while DEBUG is true.
 */
package beldetia.marvin.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class InstallFromJar {

    private static boolean DEBUG = false;

    /*
     * Extract the content of entries matching given path form
     * to the local machine. The entry is saved in directory provided
     * in the form of java.io.File. 
     */
    public static void extractFromJar(File jarfile, String entry_path_form, File desdir) throws IOException {
        if (!jarfile.exists()) {
            throw new IOException(jarfile.getAbsolutePath() + " is not found.");
        }
        JarFile jar = new JarFile(jarfile.getAbsolutePath());
        report(jar.getName());
        Enumeration jenum = jar.entries();
        byte[] buf = new byte[8192];
        while (jenum.hasMoreElements()) {
            JarEntry entry = (JarEntry)jenum.nextElement();
            String entryname = entry.getName();
            // The match is exact, so the path form is a full entry name, not a pattern; the output
            // file is desdir plus the whole entry name, and no parent directories are created, so
            // a missing one makes installFile throw "Cannot open".
            if (entryname.equals(entry_path_form)) {
                installFile(desdir, jar, entryname, buf);
            }
        }
    }


    /*
     * Save the entry to the local machine.
     */
    private static void installFile(File desdir, JarFile jar, String fitem, byte[] buf) throws IOException {
        int len;
        JarEntry jentry = jar.getJarEntry(fitem);
        if (jentry == null) {
            throw new IOException(jar.getName() + "does not include " + fitem);
        }
        InputStream is = jar.getInputStream(jentry);
        BufferedOutputStream bos = null;
        File f = new File(desdir, fitem);
        try {
            bos = new BufferedOutputStream(new FileOutputStream(f));
        } catch (Exception ex) {
            throw new IOException("Cannot open " + fitem + " for writing");
        }
        try {
            // A read returning zero or less ends the copy; on a write failure the partial file is
            // deleted and the error is replaced by a generic IOException.
            while ((len = is.read(buf)) > 0) {
                bos.write(buf, 0, len);
            }
            bos.flush();
            bos.close();
        } catch (IOException ex) {
            f.delete();
            throw new IOException("Cannot write " + fitem + " to local machine");
        }
        String canonicalfile;
        try {
            // The canonical path is used only in the debug message; the absolute path is used when
            // resolving it fails.
            canonicalfile = f.getCanonicalPath();
        } catch (IOException ex) {
            canonicalfile = f.getAbsolutePath();
        }
        report("Save " + fitem + " from " + jar.getName() + " as " + canonicalfile);
    }

    private static void report(String s) {
        if (DEBUG) System.err.println(s);
    }

}
