package beldetia.license;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Keeps the installed licences and answers whether a product may run.
 * <p>
 * The licences are read from the licence file (see {@link #setLicenseFile(String)}); only
 * those whose signature verifies count. Each licence grants its product (and the products
 * it includes) until its expiration date, either generally or, if it is integrated with
 * another product, only in that licence environment. A product is licensed if such a grant
 * is in force, generally or for the environment asked about. The product's built-in grants
 * (like the free plugins, and plugins used inside the sketcher and viewer) are added to these.
 */
public class LicenseHandler {

    private static LicenseHandler instance = null;

    /**
     * Adds the grants of the test environments; off in normal use.
     */
    boolean addTestLicenses = false;

    /**
     * Set when a Calculations Pack licence allows registering Instant JChem.
     */
    boolean allowIJCRegistration = false;

    private HashMap<String, Long> validLicenses = new HashMap<String, Long>();
    private HashMap<String, HashMap<String, Long>> internalLicenseUsages =
        new HashMap<String, HashMap<String, Long>>();
    private ArrayList<License> licenses = new ArrayList<License>();

    private LicenseHandler() {
    }

    /**
     * Returns the licence handler; the licences are read at the first call.
     */
    public static synchronized LicenseHandler getInstance() {
        if (instance == null) {
            instance = new LicenseHandler();
            instance.refresh();
        }
        return instance;
    }

    /**
     * Reads the licences again.
     */
    public synchronized void refresh() {
        HashMap<String, Long> vl = new HashMap<String, Long>();
        HashMap<String, HashMap<String, Long>> ilu = new HashMap<String, HashMap<String, Long>>();
        allowIJCRegistration = false;
        LicenseConverter.addBuiltInLicenses(addTestLicenses, vl, ilu);
        ArrayList<License> read = LicenseReader.getInstance().readLicenses();
        boolean anyExpired = false;
        for (License lic : read) {
            if (lic.getSoftware() == null) {
                continue;
            }
            LicenseConverter.convert(lic, vl, ilu);
            anyExpired |= lic.getState() == License.EXPIRED_ID;
        }
        LicenseExceptionHandler.getInstance().setLicenseExpired(anyExpired);
        validLicenses = vl;
        internalLicenseUsages = ilu;
        licenses = read;
    }

    /**
     * Reads the licences from the given licence file from now on.
     */
    public synchronized void setLicenseFile(String path) {
        LicenseReader.getInstance().setLicenseFile(path);
        refresh();
    }

    /**
     * Reads the licences from the given licence file content from now on.
     */
    public synchronized void setLicense(String licenseFileContent) {
        LicenseReader.getInstance().setLicenseText(licenseFileContent);
        refresh();
    }

    /**
     * Returns the path of the licence file read last.
     */
    public String getLastLicensePath() {
        return LicenseReader.getInstance().getLastLicensePath();
    }

    /**
     * Returns the number of JChem searches allowed per minute, Integer.MAX_VALUE for no limit.
     */
    public int getJChemSearchPerMin() {
        return LicenseReader.getInstance().getJChemSearchPerMin();
    }

    /**
     * Returns the number of JChem searches allowed per minute in a licence environment; the
     * limit of the JChem Base licences applies to every environment.
     */
    public int getJChemSearchPerMin(String licenseEnvironment) {
        return getJChemSearchPerMin();
    }

    /**
     * Tells whether a product is licensed generally.
     */
    public boolean isLicensed(String product) {
        return isLicensed(product, null);
    }

    /**
     * Tells whether a product is licensed, generally or in the given licence environment.
     * @param product the product name
     * @param licenseEnvironment the product or class the product is used in, or null
     */
    public synchronized boolean isLicensed(String product, String licenseEnvironment) {
        long now = System.currentTimeMillis();
        Long exp = validLicenses.get(product);
        if (exp != null && exp.longValue() > now) {
            return true;
        }
        if (licenseEnvironment != null && licenseEnvironment.length() != 0) {
            HashMap<String, Long> usages = internalLicenseUsages.get(product);
            if (usages != null) {
                exp = usages.get(licenseEnvironment);
                return exp != null && exp.longValue() > now;
            }
        }
        return false;
    }

    /**
     * Throws a licence exception if the product is not licensed generally.
     */
    public void checkLicense(String product) throws LicenseException {
        checkLicense(product, null);
    }

    /**
     * Throws a licence exception if the product is not licensed, generally or in the given
     * licence environment.
     */
    public void checkLicense(String product, String licenseEnvironment) throws LicenseException {
        if (!isLicensed(product, licenseEnvironment)) {
            throw new LicenseException(product, null);
        }
    }

    /**
     * Tells whether a product is licensed but every licence of it expires soon.
     */
    public synchronized boolean isAboutToExpire(String product) {
        Long exp = validLicenses.get(product);
        if (exp == null) {
            return false;
        }
        return LicenseStateChecker.stateAt(exp.longValue(), System.currentTimeMillis())
            == License.ABOUT_TO_EXPIRE_ID;
    }

    /**
     * Returns the installed licences of a product and licence term.
     * @param product the product, or null for all
     * @param term the licence term, or null for all
     */
    public synchronized ArrayList<License> getLicenses(String product, String term) {
        ArrayList<License> list = new ArrayList<License>();
        for (License lic : licenses) {
            if ((product == null || product.equalsIgnoreCase(lic.getSoftware()))
                && (term == null || term.equalsIgnoreCase(lic.getLicenseTerm()))) {
                list.add(lic);
            }
        }
        return list;
    }

    /**
     * Returns the product names.
     * @param licensedOnly if true, only the products licensed now
     */
    public ArrayList<String> getProductList(boolean licensedOnly) {
        ArrayList<String> list = new ArrayList<String>();
        for (String p : LicenseConverter.products) {
            if (!licensedOnly || isLicensed(p)) {
                list.add(p);
            }
        }
        return list;
    }

    /**
     * Returns the names of the calculator plugin licences.
     */
    public ArrayList<String> getPluginList() {
        return new ArrayList<String>(Arrays.asList(LicenseConverter.plugins));
    }

    /**
     * Lists the installed licences of a product and term with their states.
     */
    public String report(String product, String term) {
        return report(getLicenses(product, term), 0);
    }

    /**
     * Lists the installed licences of a product and term with their states.
     * @param invalidOnly if true, only the expired and invalid licences, otherwise only the
     *        valid ones
     */
    public String report(String product, String term, boolean invalidOnly) {
        return report(getLicenses(product, term), invalidOnly ? 2 : 1);
    }

    /**
     * @param filter 0: all licences, 1: valid only, 2: invalid only
     */
    private String report(ArrayList<License> list, int filter) {
        String sep = System.getProperty("line.separator");
        StringBuffer sb = new StringBuffer();
        sb.append("License path: ").append(getLastLicensePath()).append(sep);
        long now = System.currentTimeMillis();
        int n = 0;
        for (License lic : list) {
            String state = LicenseReader.getInstance().getValidationState(lic, now);
            boolean valid = state.equals(License.VALID) || state.equals(License.ABOUT_TO_EXPIRE);
            if ((filter == 1 && !valid) || (filter == 2 && valid)) {
                continue;
            }
            sb.append(sep);
            sb.append(License.VALIDATION).append(": ").append(state).append(sep);
            String s = lic.toString();
            sb.append(s.replace("\n", sep));
            ++n;
        }
        if (n == 0) {
            sb.append("No license found.").append(sep);
        }
        return sb.toString();
    }
}
