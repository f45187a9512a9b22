/*
 * Locates a named data file outside the class path, next to the program's code base, and opens it
 * either as a URL or as a local file. The location is resolved once in the constructor and kept as
 * a string that openFileOutJar later reads; null there means the file was not found.
 */
package beldetia.marvin.util;

import beldetia.util.FindCodeBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class ExternalFileLoader {

    private String filename = null;
    private String fileOutJar = null;


    /**
     * A leading slash is removed so the name resolves relative to the code base; the lookup
     * happens eagerly here, not when the file is opened.
     */
    public ExternalFileLoader(String filename) {
        if (filename.startsWith("/")) {
            this.filename = filename.substring(1);
        } else {
            this.filename = filename;
        }
        fileOutJar = findOutJar();
    }

           
    public String getFilename() {
        return filename;
    }

    public String getFileOutJar() {
        return fileOutJar;
    }

    public InputStream openFileOutJar() {
        InputStream is = null;
        if (fileOutJar == null) return null;
        // URL-like locations are opened as streams and all others as local files; any open failure
        // gives null instead of an exception.
        if (FindCodeBase.isURL(fileOutJar)) {
            try {
                URL fileOutUrl = new URL(fileOutJar);
                is = fileOutUrl.openStream();
            } catch (MalformedURLException ex) {
            } catch (IOException ex) {
            }
        } else {
            try {
                is = new FileInputStream(fileOutJar);
            } catch (IOException ex) {
            }
        }
        return is;        
    }



    /**
     * In a jar run a URL code base is resolved without checking that the file exists, while a
     * directory code base is tried first and then its parent: code base app/lib and name
     * data/x.txt tries app/lib/data/x.txt, then app/data/x.txt. Outside a jar, untrusted runs give
     * null and only the code base directory itself is tried, with null when it or the file is
     * missing.
     */
    private String findOutJar() {
        String codeBase = FindCodeBase.getCodeBaseDir();
        if (Environment.isMarvinInJar()) {
            try {
                if (FindCodeBase.isURL(codeBase)) {
                    URL codeBaseUrl = new URL(codeBase);
                    URL fileUrl = new URL(codeBaseUrl, filename);
                    return fileUrl.toString();
                } else { // codeBase is file
                    File codeBaseDir = new File(codeBase);
                    File fileUrl = new File(codeBaseDir, filename);
                    if (fileUrl.exists()) {
                        return fileUrl.getCanonicalPath();
                    } else {
                        File parentDir = codeBaseDir.getParentFile();
                        File fileUrlOneUp = new File(parentDir, filename);
                        if (fileUrlOneUp.exists()) {
                            return fileUrlOneUp.getCanonicalPath();
                        } else {
                            return null;
                        }
                    }
                }
            } catch (MalformedURLException ex) {
                return null;
            } catch (IOException ex) {
                return null;
            }
        } else {
            if (Environment.UNTRUSTED) return null;
            try {
                File codeBaseDir = new File(codeBase);
                if (!codeBaseDir.exists()) return null;
                File fileUrl = new File(codeBaseDir, filename);
                if (!fileUrl.exists()) return null;
                return fileUrl.getCanonicalPath();
            } catch (IOException ex) {
                return null;
            }
        }
    }



}
