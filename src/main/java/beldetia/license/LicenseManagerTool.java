/*
 * Command-line entry point for license files. main first calls processCmdLine, which parses the
 * arguments into static fields. It then merges two license files into a third, installs one file
 * or URL into the stored license.cxl, or prints a report from LicenseHandler. Reading goes through
 * XMLReader, signature checks through XMLVerifier, and writing through XMLWriter. Because the
 * parsed options live in static fields, processCmdLine must run before main reads them, and a
 * later call overwrites the earlier values.
 */
package beldetia.license;

import beldetia.util.CLQ;
import beldetia.util.DotfileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * Tool to make the handling of the license data ease. The tool installs a license
 * file given on the command line, merges two license files into a new one, or
 * lists the available licenses, which can be filtered by product and license term
 * description.
 */
public class LicenseManagerTool {
    private static final String lineSep = System.getProperty("line.separator");

    private static final String HELP_MESSAGE =
            lineSep + "LicenseHandler, (C) 1998-2011 BeldeTia Ltd," + lineSep +
            "This will install BeldeTia license files, or lists the available BeldeTia licenses with their statuses." +
             lineSep + lineSep +
            "Usage:" + lineSep +
            "  license {hltpm} [license file path]" +
            lineSep + lineSep +
            "Options:" + lineSep +
            "  -h, --help                     print this help message" + lineSep +
            "  -l, --list <all|valid|invalid> list available licenses" + lineSep +
            "                                   all: all licenses" + lineSep +
            "                                   valid: valid licenses only" + lineSep +
            "                                   invalid: expired licenses only" + lineSep +
            "                                   (default: all)" + lineSep +
            "  -t, --term <license term>      list license(s) of the given term" + lineSep +
            "  -p, --product <product name>   list license(s) of the given product" + lineSep +
            "  -m, --merge                    merges 2 license files, see Example 5" + lineSep +
            "  <license file path>            install a license file from the given path" + lineSep +
            "  Installation merges the contains of the given license file with the already existing one," + lineSep +
            "  the merged file will be saved to user_home/beldetia/license.cxl" + lineSep + lineSep +
            "Example 1: install a license file:" + lineSep +
            "  license c:/Temp/license.cxl" + lineSep +
            "Example 2: list all valid licenses of Standardizer:" + lineSep +
            "  license -p Standardizer" + lineSep +
            "Example 3: list all Evaluation licenses:" + lineSep +
            "  license -t Evaluation" + lineSep +
            "Example 4: list all expired Evaluation licenses:" + lineSep +
            "  license -l invalid -t Evaluation" + lineSep +
            "Example 5: merge 2 license files and save it as a new file:" + lineSep +
            "  license -m license.cxl ../license.cxl newlicense.cxl";

    /**
     * Option values filled by processCmdLine, where null means the option was absent; a non-null
     * mergeFirstPath selects merging over installing.
     */
    private static String product = null;
    private static String term = null;
    private static String list = null;
    private static String path = null;
    private static String mergeFirstPath = null;
    private static String mergeSecondPath = null;
    private static String mergeOutputPath = null;
    /**
     * Holds the verified licenses from the most recent install, after the URL filtering, and is
     * replaced as a whole on each install.
     */
    static ArrayList<License> newLicenses = new ArrayList<License>();

    public static void main(String[] args) throws IOException {
        if (processCmdLine(args)) {
            // Any of -t, -p or -l turns the run into a report, so merge or install paths given
            // alongside them are ignored.
            if (term == null && product == null && list == null) {
                if (mergeFirstPath != null) {
                    try {
                        merge(mergeFirstPath, mergeSecondPath, mergeOutputPath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        install(path);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (list != null && !list.equals("all")) {
                boolean invalidOnly = list.equals("invalid");
                System.out.println(LicenseHandler.getInstance().report(product, term, invalidOnly));
            } else {
                System.out.println(LicenseHandler.getInstance().report(product, term));
            }
        }
    }

    /**
     * Concatenates the licenses of both files in order, first then second, and writes them to
     * outputPath. The entries are not de-duplicated or signature-checked, and FileOutputStream
     * overwrites any existing output file.
     */
    private static void merge(String firstPath, String secondPath, String outputPath) throws Exception {
        InputStream firstIS = new FileInputStream(firstPath);
        InputStream secondIS = new FileInputStream(secondPath);
        XMLReader reader = new XMLReader();
        ArrayList lics = reader.readXML(firstIS);
        firstIS.close();
        ArrayList secondLics = reader.readXML(secondIS);
        secondIS.close();
        lics.addAll(secondLics);
        OutputStream os = new FileOutputStream(outputPath);
        new XMLWriter().writeXML(lics, os);
        os.close();
    }

    /**
     * installs a new license file
     * @param path path to the license or xml license
     * @throws Exception if any error occurs during the installation
     */
    public static synchronized void install(String path) throws Exception {
        InputStream newLicense = null;
        boolean remote = false;
        // A path with a URL prefix is fetched over a connection, and any other string is treated
        // as a local file; a local path that does not exist leaves newLicense null.
        if (isURL(path)) {
            newLicense = new URL(path).openConnection().getInputStream();
            remote = true;
        } else {
            File file = new File(path);
            if (file.exists()) {
                newLicense = new FileInputStream(file);
            }
        }

        // With nothing to install, the method returns without touching the stored file.
        if (newLicense == null) {
            return;
        }

        XMLReader reader = new XMLReader();
        ArrayList<License> licenses = new ArrayList<License>();
        // The stored licenses are read first, so the new ones are appended to them rather than
        // replacing them.
        try {
            licenses = reader.readXML(DotfileUtil.open("license.cxl"));
        } catch (Exception e) {
            // no existing license file, start with an empty list
        }

        // Only licenses whose signature verifies are installed; a file without any is refused.
        newLicenses = new XMLVerifier().verifyXML(newLicense, java.util.logging.Logger.getLogger(LicenseManagerTool.class.getName()));
        newLicense.close();
        if (newLicenses.isEmpty()) {
            throw new LicenseProcessingException("No license with a valid signature in " + path);
        }
        if (remote) {
            // licenses fetched from a URL must not forbid server use
            for (int j = 0; j < newLicenses.size(); j++) {
                if (newLicenses.get(j).getRestriction("Server Use").equals("Not Allowed")) {
                    newLicenses.remove(j);
                    // Step back after a removal because the next element has shifted into index j.
                    // For example, in [A, B] with A not allowed, A is removed, j goes to -1 and
                    // then to 0, and B is checked.
                    j--;
                }
            }
        }

        // Appends without checking for duplicates, so installing the same file twice stores its
        // licenses twice.
        licenses.addAll(newLicenses);

        // Rewrites the whole stored file with the old licenses followed by the new ones.
        OutputStream os = DotfileUtil.create("license.cxl");
        new XMLWriter().writeXML(licenses, os);
        os.close();
    }

    private static boolean isURL(String path) {
        if (path.startsWith("http:/") || path.startsWith("https:/") ||
                path.startsWith("ftp:/") || path.startsWith("file:/")) {
            return true;
        }
        return false;
    }

    /**
     * Returns false when the program should stop after printing help or an error, and true when
     * the static option fields are ready for main. An empty or null argument array prints the
     * help.
     */
    protected static boolean processCmdLine(String[] argv) {
        if (argv == null || argv.length == 0) {
            System.out.println(HELP_MESSAGE);
            return false;
        }

        CLQ clq = new CLQ(argv, null);
        try {
            CLQ.Parameter help = clq.lookup("-h", "--help", "", 1, false, false);
            if (help != null) {
                System.out.println(HELP_MESSAGE);
                return false;
            }

            CLQ.Parameter pTerm = clq.lookup("-t", "--term", "", 2, false, false);
            term = pTerm != null ? pTerm.getString() : null;

            CLQ.Parameter pProduct = clq.lookup("-p", "--product", "", 2, false, false);
            product = pProduct != null ? pProduct.getString() : null;

            // The -l value is optional (default: all); it is lower-cased, so "Valid" and "VALID"
            // are accepted.
            CLQ.Parameter pList = clq.lookup("-l", "--list", "", 2, false, false,
                                             "[^-].*");
            // An absent -l gives null, -l with no value gives "all", and "-l Invalid" gives
            // "invalid".
            list = pList == null ? null
                : (pList.getString() != null ? pList.getString().toLowerCase() : "all");
            if (list != null && !list.equals("all") && !list.equals("valid") && !list.equals("invalid")) {
                System.out.println("Invalid list option: " + list);
                return false;
            }

            // -m takes its three paths by position: the two inputs, then the output.
            CLQ.Parameter pMerge = clq.lookup("-m", "--merge", "", 4, false, false);
            if (pMerge != null) {
                mergeFirstPath = pMerge.getString(0);
                mergeSecondPath = pMerge.getString(1);
                mergeOutputPath = pMerge.getString(2);
            } else {
                // Without -m, whatever clq.notUsed() returns becomes the source that main passes
                // to install.
                path = clq.notUsed();
            }

        } catch (Exception e) {
            // Any parsing failure is printed and treated like an invalid command line.
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
