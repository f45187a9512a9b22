package beldetia.license;

/**
 * A thread for licensed work started from the graphical programs: it is a daemon thread (it
 * does not keep the program alive), and a licence exception it meets is reported to the user
 * instead of being lost in the console.
 */
public class LicenseThread extends Thread {

    public LicenseThread() {
        setDaemon(true);
        setUncaughtExceptionHandler(new Reporter());
    }

    public LicenseThread(Runnable target) {
        super(target);
        setDaemon(true);
        setUncaughtExceptionHandler(new Reporter());
    }

    private static final class Reporter implements UncaughtExceptionHandler {
        public void uncaughtException(Thread t, Throwable e) {
            if (e instanceof LicenseException && !java.awt.GraphicsEnvironment.isHeadless()) {
                final LicenseException le = (LicenseException) e;
                javax.swing.SwingUtilities.invokeLater(() -> javax.swing.JOptionPane
                    .showMessageDialog(null, LicenseManager.getLicenseExceptionPanel(le),
                                       "License", javax.swing.JOptionPane.ERROR_MESSAGE));
            } else {
                System.err.println("Exception in thread \"" + t.getName() + "\" ");
                e.printStackTrace();
            }
        }
    }
}
