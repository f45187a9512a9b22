package beldetia.marvin.util.text;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Loads resource bundles for the locale of the program.
 */
public class LocaleUtil {
    private LocaleUtil() {
    }

    /**
     * Loads a resource bundle for the default locale.
     * @param name   the base name of the bundle
     * @param loader the class loader, null for the loader of this class
     * @return the bundle
     * @throws java.util.MissingResourceException if there is no such bundle
     */
    public static ResourceBundle getResourceBundle(String name, ClassLoader loader) {
        if (loader == null) {
            loader = LocaleUtil.class.getClassLoader();
        }
        return ResourceBundle.getBundle(name, Locale.getDefault(), loader);
    }

    /**
     * Loads a resource bundle for the default locale if it is among the supported ones,
     * otherwise the base (English) bundle.
     * @param name    the base name of the bundle
     * @param locales the supported locales separated by commas or whitespace (e.g. "de,ja"),
     *                null if every locale is supported
     * @return the bundle
     * @throws java.util.MissingResourceException if there is no such bundle
     */
    public static ResourceBundle getResourceBundle(String name, String locales) {
        Locale loc = Locale.getDefault();
        if (locales != null && !isSupported(loc, locales)) {
            loc = Locale.ROOT;
        }
        return ResourceBundle.getBundle(name, loc, LocaleUtil.class.getClassLoader());
    }

    private static boolean isSupported(Locale loc, String locales) {
        String[] s = locales.split("[,\\s]+");
        for (int i = 0; i < s.length; ++i) {
            String l = s[i].trim();
            if (l.length() == 0) {
                continue;
            }
            if (l.equals(loc.toString()) || l.equals(loc.getLanguage())) {
                return true;
            }
        }
        return false;
    }
}
