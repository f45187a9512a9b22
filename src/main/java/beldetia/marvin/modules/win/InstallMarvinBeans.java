/*
 * Downloads a fixed list of jars and an executable from a base URL into a local directory, keeping
 * each entry's relative path. A file that already exists is fetched again only when its size
 * differs from the length the server reports. main takes the base URL from the first argument and
 * installs into the dot-file directory lib/marvinbeans.
 */
package beldetia.marvin.modules.win;

import beldetia.marvin.util.Environment;
import beldetia.util.DotfileUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class InstallMarvinBeans {
    /**
     * Maps os.arch "x86" to "i586" and any other value to "amd64", which selects the matching jogl
     * native jars.
     */
    static String arch = System.getProperty("os.arch").equals("x86") ? "i586" : "amd64";
    /**
     * Each entry is resolved against both the base URL and the target directory, so entries in
     * subdirectories keep that structure locally.
     */
    static String[] beansfiles = {
        "MarvinBeans.jar",
        "aloe.jar",
        "batik-core.jar",
        "chart.jar",
        "registry/cxnregistry-x86.jar",
        "registry/cxnregistry-x64.jar",
        "forms-1.1.0.jar",
        "freehep-graphics2d-2.1.1.jar",
        "freehep-graphicsio-2.1.1.jar",
        "freehep-graphicsio-emf-2.1.1.jar",
        "freehep-graphicsio-pdf-2.1.1.jar",
        "freehep-io-2.0.2.jar",
        "freehep-util-2.0.2.jar",
        "gluegen-rt.jar",
        "inchi-native-windows-1_1.jar",
        "jacob-1.15/jacob-1.15.jar",
        "jacob-1.15/jacob-1.15-native-x86.jar",
        "jacob-1.15/jacob-1.15-native-x64.jar",
        "jextexp.jar",
        "jnbtools.jar",
        "jogl.jar",
        "jogl_1.1.1a/gluegen-rt-natives-windows-" + arch + ".jar",
        "jogl_1.1.1a/jogl-natives-windows-" + arch + ".jar",
        "looks-2.1.4.jar",
        "marvinOLEServer.exe"
    };
    
    public InstallMarvinBeans(URL from, File to) throws MalformedURLException, IOException {
        for (int i=0; i< beansfiles.length; i++) {
            URL source = new URL(from, beansfiles[i]);
            File destination = new File(to, beansfiles[i]);
            // getContentLength returns -1 when the length is unknown, so in that case an existing
            // file always differs and is downloaded again.
            if (destination.exists()) {
                URLConnection c = source.openConnection();
                long contentLength = c.getContentLength();
                if (destination.length() != contentLength) {
                    Environment.downloadURL(source, destination);
                }
            }
            else {
                Environment.downloadURL(source, destination);
            }
        }
    }
    
    public static void main(String[] args) throws Exception {
        // Without an argument the process exits with status 1 before any network access.
        if (args.length <1) {
            System.err.println("Missing parameter.");
            System.exit(1);
        }
        URL from = new URL(args[0]);
        File to = DotfileUtil.getDotFile("lib/marvinbeans");
        new InstallMarvinBeans(from,to);
    }
}
