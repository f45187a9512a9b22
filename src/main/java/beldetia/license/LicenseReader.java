package beldetia.license;

import beldetia.util.DotfileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * Reads the installed licences and keeps only those whose signature verifies.
 * The licence file is the one set by {@link #setLicenseFile(String)}, or license.cxl in the
 * user's settings directory; a licence given as text replaces the file.
 */
class LicenseReader {

    private static final Logger logger = Logger.getLogger(LicenseReader.class.getName());

    private static final LicenseReader INSTANCE = new LicenseReader();

    private String licenseFile = null;
    private String licenseText = null;
    private String lastLicensePath = "";
    private int jchemSearchPerMin = Integer.MAX_VALUE;
    private boolean searchPerMinSet = false;

    private LicenseReader() {
    }

    static LicenseReader getInstance() {
        return INSTANCE;
    }

    /**
     * Sets the licence file to read instead of the default one.
     */
    synchronized void setLicenseFile(String path) {
        licenseFile = path;
        licenseText = null;
    }

    /**
     * Sets the content of a licence file to read instead of a file.
     */
    synchronized void setLicenseText(String text) {
        licenseText = text;
    }

    synchronized String getLastLicensePath() {
        return lastLicensePath;
    }

    /**
     * Returns the full path of the licence file read last.
     */
    synchronized String getFullLicensePath() {
        return lastLicensePath;
    }

    /**
     * Returns the path of the default licence file: license.cxl in the user's settings
     * directory.
     */
    String getDefaultLicensePath() {
        return DotfileUtil.getDotFile("license.cxl").getAbsolutePath();
    }

    /**
     * Reads the licences of a licence file; only those whose signature verifies are returned.
     * @throws LicenseProcessingException if the file cannot be read, or it has licences but
     *         none of them verifies
     */
    ArrayList<License> readLicensesFromFile(String path) throws LicenseProcessingException {
        File f = new File(path);
        if (!f.exists()) {
            throw new LicenseProcessingException(LicenseProcessingException.BAD_LOCATION_EXCEPTION,
                                                 null, path);
        }
        InputStream in = null;
        try {
            in = new FileInputStream(f);
            int total = new XMLReader().readXML(in).size();
            in.close();
            in = new FileInputStream(f);
            ArrayList<License> verified = new XMLVerifier().verifyXML(in, logger);
            if (total > 0 && verified.isEmpty()) {
                throw new LicenseProcessingException("The signature of the licenses in " + path
                                                     + " does not verify.");
            }
            return verified;
        } catch (LicenseProcessingException e) {
            throw e;
        } catch (IOException e) {
            throw new LicenseProcessingException(LicenseProcessingException.IO_EXCEPTION, e, path);
        } catch (Exception e) {
            throw new LicenseProcessingException(LicenseProcessingException.XML_FORMING_EXCEPTION,
                                                 e, path);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
    }

    /**
     * Reads the licences; only the licences whose signature verifies are returned.
     * @return the licences, empty if no licence file was found
     */
    synchronized ArrayList<License> readLicenses() {
        jchemSearchPerMin = Integer.MAX_VALUE;
        searchPerMinSet = false;
        ArrayList<License> result = new ArrayList<License>();
        InputStream in = null;
        boolean read = false;
        try {
            if (licenseText != null) {
                lastLicensePath = "(license parameter)";
                in = new ByteArrayInputStream(licenseText.getBytes("UTF-8"));
            } else {
                File f = licenseFile != null ? new File(licenseFile)
                                             : DotfileUtil.getDotFile("license.cxl");
                lastLicensePath = f.getAbsolutePath();
                if (f.exists()) {
                    in = new FileInputStream(f);
                }
            }
            if (in != null) {
                result = new XMLVerifier().verifyXML(in, logger);
                read = true;
            }
        } catch (Exception e) {
            logger.warning("Cannot read licenses from " + lastLicensePath + ": " + e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
        LicenseExceptionHandler.getInstance().setLicensePath(lastLicensePath);
        LicenseExceptionHandler.getInstance().setLicenseRead(read);
        return result;
    }

    /**
     * Sets the number of JChem searches allowed per minute from the Search/Min restriction
     * ("Unlimited" or a number); the largest of the licences counts.
     */
    synchronized void setJChemSearchPerMin(String value) {
        int n;
        if (value == null || value.trim().equalsIgnoreCase(License.SEARCH_PER_MIN_UNLIMITED)) {
            n = Integer.MAX_VALUE;
        } else {
            try {
                n = Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                n = Integer.MAX_VALUE;
            }
        }
        if (!searchPerMinSet || n > jchemSearchPerMin) {
            jchemSearchPerMin = n;
            searchPerMinSet = true;
        }
    }

    synchronized int getJChemSearchPerMin() {
        return jchemSearchPerMin;
    }

    /**
     * Returns the validation state text (Valid, Expired, About to Expire, Invalid) of a licence
     * at the given time.
     */
    String getValidationState(License license, long time) {
        long exp = LicenseStateChecker.getExpirationTime(license.getExpirationDate());
        if (exp == 0) {
            return License.INVALID;
        }
        License l;
        try {
            l = license.clone();
        } catch (CloneNotSupportedException e) {
            return License.INVALID;
        }
        l.setState(LicenseStateChecker.stateAt(exp, time));
        return l.getStateText();
    }
}
