/*
 * Loads module classes by name through reflection and builds each one with a public constructor,
 * whose String arguments come from extra whitespace-separated words in the name string. The load
 * methods map short names into package form and then call loadClass, which wraps the work in a
 * shared in-progress counter and the hourglass handler's begin and end calls. In applet mode with
 * a showing JPanel handler, createClass loads the class on a pooled thread. If loading takes
 * longer than 100 ms, a modal progress dialog appears, and a timer closes it once every future in
 * futureTaskList is done. The static initializer creates the pool, loaded-name set, lock and task
 * list only for applets outside Safari on Mac.
 */
package beldetia.marvin.util;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public abstract class MarvinModule implements Serializable
{
    private static final long serialVersionUID = 2763330874643316763L;

    /**
     * Thread pool for background loads; createClass makes a new one when it is null or terminated,
     * and shutdownLoader drops it.
     */
    private static ExecutorService service = null;
    /**
     * Names already loaded in the background; createClass loads these directly with Class.forName.
     */
    private static Set<String> loadedClasses = null;

    /**
     * Pending background loads, polled by the timer to decide when the dialog may close.
     */
    private static List<Future<Class<?>>> futureTaskList = null;

    /**
     * Guards dialogVisible so that when several loads time out at once, only one creates the
     * dialog and timer.
     */
    private static Object lock = null;
    private static boolean dialogVisible = false;
    private static JDialog dialog = null;
    private static JProgressBar progress = null;

    static {
        if (Environment.APPLET && !Environment.isSafariOnMac()) {
            service = Executors.newCachedThreadPool();
            loadedClasses = Collections.synchronizedSet(new HashSet<String>());
            lock = new Object();
            futureTaskList = Collections
                    .synchronizedList(new ArrayList<Future<Class<?>>>());
        }
    }

    public MarvinModule()
    {
    }

    public abstract Object modfunc(Object sth);

    /**
     * Parses "Name arg1 arg2": for "Foo a b" the name is Foo, args are {"a","b"} and classes
     * {String, String}. A missing class yields null. A SecurityException is rethrown, whether
     * thrown directly or carried as the cause. Any other failure is wrapped in RuntimeException.
     */
    public static Object load(String name, HourglassHandler hgh) throws SecurityException
    {
        String n = getName(name);
        String[] s = getArgs(name);
        Class[] cs = getArgClasses(s);
        try {
            return load(n, cs, s, hgh);
        } catch (ClassNotFoundException e) {
            return null;
        } catch (Throwable e) {
            // The cause is tested first so that a SecurityException raised inside a constructor,
            // and wrapped by reflection, reaches the caller unwrapped.
            if (e.getCause() instanceof SecurityException) {
                throw (SecurityException) e.getCause();
            }
            else if ((e instanceof SecurityException)) {
                throw (SecurityException) e;
            } else {
                throw new RuntimeException(e);
            }
        }
    }

    public static Object load(String name, Class<?>[] argClasses, Object[] args,
            HourglassHandler hgh) throws ClassNotFoundException,
            NoSuchMethodException, LinkageError, InstantiationException,
            IllegalAccessException, InvocationTargetException
    {
        // A name without a dot maps to beldetia.marvin.modules.Name; "pkg.Name" not starting with
        // "beldetia." maps to beldetia.marvin.pkg.modules.Name; full beldetia names are kept.
        name = name.trim();

        // Only the last dot splits the name: "image.Blur" gives pnt 5 and
        // beldetia.marvin.image.modules.Blur, while "a.b.C" gives beldetia.marvin.a.b.modules.C.
        int pnt = name.lastIndexOf('.');
        if (pnt < 0) {
            name = "beldetia.marvin.modules." + name;
        } else if (!name.startsWith("beldetia.")) {
            name = "beldetia.marvin." + name.substring(0, pnt) + ".modules."
                    + name.substring(pnt + 1);
        }
        return loadClass(name, argClasses, args, hgh);
    }

    /**
     * Treats the first word as a complete class name with no package mapping, and unlike load it
     * wraps a missing class in RuntimeException instead of returning null.
     */
    public static Object loadClass(String name, HourglassHandler hgh)
            throws SecurityException
    {
        String n = getName(name);
        String[] s = getArgs(name);
        Class[] cs = getArgClasses(s);
        try {
            return loadClass(n, cs, s, hgh);
        } catch (Throwable e) {
            if (e.getCause() instanceof SecurityException) {
                throw (SecurityException) e.getCause();
            } else if ((e instanceof SecurityException)) {
                throw (SecurityException) e;
            } else {
                throw new RuntimeException(e);
            }
        }

    }

    /**
     * With null argClasses and args, getConstructor and newInstance pick the no-argument
     * constructor.
     */
    public static Object loadClass(String name, Class<?>[] argClasses,
            Object[] args, HourglassHandler hgh) throws ClassNotFoundException,
            NoSuchMethodException, LinkageError, InstantiationException,
            IllegalAccessException, InvocationTargetException
    {
        try {
            // The counter rises before any work and falls in the finally block, so
            // isModuleLoadingInProgress stays accurate even when loading throws.
            moduleLoadingStart();

            Object rv = null;

            if (hgh != null) {
                hgh.beginHourglass();
            }

            Class<?> clazz = createClass(name, hgh);
            Constructor<?> cnst = clazz.getConstructor(argClasses);
            rv = cnst.newInstance(args);

            return rv;

        } finally {
            moduleLoadingStop();

            if (hgh != null) {
                hgh.endHourglass();
            }
        }
    }

    private static Class<?> createClass(final String name, HourglassHandler hgh)
            throws ClassNotFoundException
    {
        // The loadedClasses check comes last, so it is never reached in the cases where the static
        // initializer left the set null.
        if (!Environment.APPLET || !(hgh instanceof JPanel)
                || !((JPanel) hgh).isShowing() || Environment.isSafariOnMac() || loadedClasses.contains(name)) {
            return Class.forName(name);
        }

        if (service == null || service.isTerminated()) {
            service = Executors.newCachedThreadPool();
        }
        Future<Class<?>> f = service.submit(new Callable<Class<?>>() {
            public Class<?> call() throws Exception
            {
                return Class.forName(name);
            }
        });
        futureTaskList.add(f);

        try {
            // A load that finishes within 100 ms returns here without ever showing the dialog.
            Class<?> rv = f.get(100, TimeUnit.MILLISECONDS);
            // successfully loaded
            loadedClasses.add(name);
            return rv;
        } catch (TimeoutException e) {
            // time out occured and show dialog

            boolean show = false;
            synchronized (lock) {
                if (!dialogVisible) {
                    dialogVisible = true;
                    show = true;

                    createDialog((JPanel) hgh);
                    createAndStartTimer();
                }

            }

            // The dialog is modal, so this call blocks until the timer's closeDialog hides it;
            // later loads that time out skip straight to waiting on their future.
            if (show) {
                dialog.setVisible(true);
            }

            // wait for result
            try {
                Class<?> rv = f.get();

                loadedClasses.add(name);
                return rv;

            } catch (InterruptedException e1) {
            } catch (ExecutionException e1) {
                // The ClassNotFoundException is unwrapped so that load(String, HourglassHandler)
                // can turn it into null.
                if (e1.getCause() instanceof ClassNotFoundException) {
                    throw (ClassNotFoundException) e1.getCause();
                }
                e1.printStackTrace();
            }

        } catch (InterruptedException e) {
        } catch (ExecutionException e) {
            if (e.getCause() instanceof ClassNotFoundException) {
                throw (ClassNotFoundException) e.getCause();
            }
            e.printStackTrace();
        } finally {
            // Removing the future whatever the outcome stops the timer from waiting on it forever.
            futureTaskList.remove(f);
        }

        // Reached after an interruption or a failure other than a missing class.
        return null;
    }

    /**
     * Makes the modal dialog owned by the handler's window when that window is a Frame or Dialog,
     * and ownerless otherwise.
     */
    private static void createDialog(JPanel owner)
    {
        Window w = SwingUtilities.getWindowAncestor(owner);
        if (w instanceof Frame) {
            dialog = new JDialog((Frame) w, true);
        } else if (w instanceof Dialog) {
            dialog = new JDialog((Dialog) w, true);
        } else {
            dialog = new JDialog();
        }

        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setTitle("Module is loading, please wait...");

        dialog.setLayout(new BorderLayout());
        dialog.add(new JLabel("Module is loading, please wait..."), BorderLayout.NORTH);
        progress = new JProgressBar();
        dialog.add(progress, BorderLayout.CENTER);
        dialog.setLocationRelativeTo(owner);
        dialog.pack();
    }

    /**
     * Starts after 200 ms and runs every 500 ms until no pending load remains.
     */
    private static void createAndStartTimer()
    {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run()
            {
                // An empty task list counts as fully loaded, so the dialog closes on the next
                // tick.
                boolean allContentIsLoaded = true;

                for (Future<Class<?>> task : futureTaskList) {
                    if (!task.isDone()) {
                        allContentIsLoaded = false;
                    }
                }

                if (!allContentIsLoaded) {
                    // Each tick moves the bar forward by one twentieth of the remaining range
                    // using integer division: with a maximum of 100, the value goes 0, 5, 9. It
                    // starts at 5 when no bar exists.
                    int valueToSet = 5;
                    if (progress != null) {
                        valueToSet = progress.getValue()
                                + Math.round((progress.getMaximum() - progress.getValue()) / 20);
                    }

                    if (valueToSet >= 99) {
                        valueToSet = 0;
                    }
                    final int valueToSet1 = valueToSet;
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run()
                        {
                            if (progress != null) {
                                progress.setValue(valueToSet1);
                            }
                        }
                    });

                } else {
                    // The timer cancels itself once all loads are done.
                    timer.cancel();
                    timer.purge();

                    try {
                        // The dialog is closed on the event thread while holding lock, so a
                        // concurrent timeout cannot see dialogVisible true for a dialog that is
                        // being torn down.
                        synchronized (lock) {
                            SwingUtilities.invokeAndWait(new Runnable() {
                                public void run()
                                {
                                    closeDialog();
                                }
                            });
                        }
                    } catch (InterruptedException e1) {
                    } catch (InvocationTargetException e1) {
                    }
                }
            }
        }, 200, 500);
    }

    /**
     * The dialogVisible check makes repeat calls harmless, and clearing the fields makes the next
     * timeout build a fresh dialog.
     */
    private static void closeDialog()
    {
        if (dialogVisible) {
            dialogVisible = false;
            dialog.setVisible(false);
            dialog.dispose();
            dialog = null;
            progress = null;
        }
    }

    /**
     * shutdownNow interrupts running loads, whose waiting callers then return null; the next
     * background load creates a new pool.
     */
    public static void shutdownLoader()
    {
        if (Environment.APPLET && service != null) {
            service.shutdownNow();
            service = null;
        }
    }

    /**
     * Always returns null.
     */
    @Deprecated
    public Object getSomething(Object sth)
    {
        return null;
    }

    private static String getName(String str)
    {
        // A blank string has no token, so nextToken throws NoSuchElementException.
        return (new StringTokenizer(str)).nextToken();
    }

    /**
     * Returns null when only the name is present, so getArgClasses also returns null and the
     * no-argument constructor is chosen.
     */
    private static String[] getArgs(String str)
    {
        String[] s = null;

        StringTokenizer st = new StringTokenizer(str);
        int len = st.countTokens() - 1;

        if (len > 0) {
            int i;

            st.nextToken();

            s = new String[len];
            for (i = 0; i < len; i++) {
                s[i] = st.nextToken();
            }
        }

        return s;
    }

    /**
     * Every argument is typed as String, so the module needs a constructor with exactly that many
     * String parameters.
     */
    private static Class<?>[] getArgClasses(String[] s)
    {
        if (s != null) {
            int i;
            Class<?>[] c = new Class[s.length];

            for (i = 0; i < s.length; i++) {
                c[i] = String.class;
            }

            return c;
        } else {
            return null;
        }
    }

    /**
     * Counts loadClass calls currently in progress; it is changed only while holding
     * moduleLoadingCounterLock.
     */
    private static int moduleLoadingCounter = 0;

    public static boolean isModuleLoadingInProgress()
    {
        return moduleLoadingCounter > 0;
    }

    /**
     * Public, so other code can synchronize on the same monitor as the counter updates.
     */
    public static final Object moduleLoadingCounterLock = new Object();

    private static void moduleLoadingStart()
    {
        synchronized (moduleLoadingCounterLock) {
            moduleLoadingCounter++;
        }
    }

    private static void moduleLoadingStop()
    {
        synchronized (moduleLoadingCounterLock) {
            moduleLoadingCounter--;
        }
    }
}
