package beldetia.marvin;

import beldetia.marvin.util.Environment;

import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Helpers for the Mac OS X specific features.
 * An instance of this class is necessary for handling an application bundle event!
 *
 */
public class OSXHelper {

    /**
     * The class is loaded by name at runtime, so this code still compiles and loads without the
     * Mac bundle class.
     */
    private static String bundleClassName = "beldetia.natives.macosx.MacOSXApplicationBundle";
    private static Class bundleClass = null;
    private Object appbundle = null;

    /**
     * Create and setup a new OSXHelper instance.
     * @throws java.lang.ClassNotFoundException
     * @throws java.lang.IllegalAccessException
     * @throws java.lang.InstantiationException
     */
    private OSXHelper() throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        // bundleClass is static, so only the first successful instance creates an appbundle; later
        // instances keep it null and their listener calls return false.
        if (bundleClass == null) {
            bundleClass = Class.forName(bundleClassName);
            appbundle = bundleClass.newInstance();
        }
    }

    /**
     * Adds a PropertyChangeListener to the listener list.
     * @param l the PropertyChangeListener to be added
     * @return true if the listener has added, otherwise false
     * @see PropertyChangeListener

     */
    public boolean addListener(PropertyChangeListener l) {
        // The bundle is reached only by reflection; any lookup or invocation failure gives false
        // instead of an exception.
        if (appbundle != null) {
            try {
                Method m = bundleClass.getMethod("addPropertyChangeListener", new Class[]{PropertyChangeListener.class});
                m.invoke(appbundle, l);
            } catch (NoSuchMethodException e) {
                return false;
            } catch (IllegalAccessException e) {
                return false;
            } catch (InvocationTargetException e) {
                return false;
            }

            return true;
        }
        return false;
    }

    /**
     * Removes a PropertyChangeListener from the listener list.
     * @param l the PropertyChangeListener to be removed
     * @return true if the listener has removed, otherwise false
     * @see PropertyChangeListener
     */
    public boolean removeListener(PropertyChangeListener l) {
        // After dispose, or on an instance with no bundle, this returns false without calling
        // anything.
        if (bundleClass == null || appbundle == null) return false;
        try {
            Method m = bundleClass.getMethod("removePropertyChangeListener", new Class[]{PropertyChangeListener.class});
            m.invoke(appbundle, l);
        } catch (NoSuchMethodException e) {
            return false;
        } catch (IllegalAccessException e) {
            return false;
        } catch (InvocationTargetException e) {
            return false;
        }
        return true;
    }

    /**
     * Create a new OSXHelper instance.
     * @return
     * A new OSXHelper instance<p>
     * @throws java.lang.InstantiationException
     * the App runs not on a Mac OS X platform<p>
     * @throws java.lang.ClassNotFoundException
     * the MacOSXApplicationBundle not found<p>
     * @throws java.lang.IllegalAccessException
     */
    public static OSXHelper getNewInstance() throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        // Off macOS this throws before any class loading is attempted.
        if (Environment.MACOS) {
            return new OSXHelper();
        } else {
            throw new InstantiationException("Not Mac OS X platform.");
        }
    }

    /**
     * Clear the object, prepare for destroyed.
     */
    public void dispose() {
        appbundle = null;
    }
}
