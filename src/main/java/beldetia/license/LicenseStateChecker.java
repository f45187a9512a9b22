package beldetia.license;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Computes the expiration time and the validation state of licences.
 */
class LicenseStateChecker {

    /**
     * A licence is about to expire this many days before its expiration date.
     */
    static final int ABOUT_TO_EXPIRE_DAYS = 30;

    private static final String[] DATE_FORMATS = {
        "yyyy-MM-dd", "yyyy.MM.dd", "yyyy/MM/dd", "MM/dd/yyyy", "dd.MM.yyyy", "MMM d, yyyy",
        "d MMM yyyy"
    };

    private LicenseStateChecker() {
    }

    /**
     * Returns the end of the licence's last valid day in milliseconds, Long.MAX_VALUE if it
     * never expires, 0 if the date cannot be read; and updates the state of the licence.
     */
    static long setExpirationTime(License lic) {
        long exp = getExpirationTime(lic.getExpirationDate());
        long now = System.currentTimeMillis();
        lic.setState(exp == 0 ? License.INVALID_ID : stateAt(exp, now));
        lic.validated = true;
        lic.lastStateUpdate = now;
        return exp;
    }

    /**
     * Returns the state of a licence with the given expiration time at the given time.
     */
    static int stateAt(long exp, long time) {
        if (exp <= time) {
            return License.EXPIRED_ID;
        }
        if (exp != Long.MAX_VALUE
            && exp - time < ABOUT_TO_EXPIRE_DAYS * 24L * 3600L * 1000L) {
            return License.ABOUT_TO_EXPIRE_ID;
        }
        return License.VALID_ID;
    }

    /**
     * Parses an expiration date ("Never" or a date).
     * @return the end of the day in milliseconds, Long.MAX_VALUE for "Never", 0 if unreadable
     */
    static long getExpirationTime(String date) {
        if (date == null) {
            return 0;
        }
        date = date.trim();
        if (date.equalsIgnoreCase(License.NEVER_EXPIRES)) {
            return Long.MAX_VALUE;
        }
        for (int i = 0; i < DATE_FORMATS.length; ++i) {
            SimpleDateFormat f = new SimpleDateFormat(DATE_FORMATS[i], java.util.Locale.US);
            f.setLenient(false);
            try {
                Date d = f.parse(date);
                Calendar c = Calendar.getInstance();
                c.setTime(d);
                c.add(Calendar.DAY_OF_MONTH, 1);
                return c.getTimeInMillis();
            } catch (ParseException e) {
                // try the next format
            }
        }
        return 0;
    }
}
