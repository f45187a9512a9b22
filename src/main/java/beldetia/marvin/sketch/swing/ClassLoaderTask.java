package beldetia.marvin.sketch.swing;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Task implementation to load a class in background.<br>
 * This task implementation is also good practice to call from the 
 * EventQueue dispatching Thread to save the initialization process.
 */
public class ClassLoaderTask implements Runnable {
    private String[] names;

    /**
     * 
     * @param name of the class. The usual dotted notation.
     */
    public ClassLoaderTask(String name) {
        this(new String[]{name});
    }

    /** Loads a bunch of classes by their names.
     * @param names  name of the classes, array of strings.
     * The usual dotted notation should be used. 
     */
    public ClassLoaderTask(String[] names) {
        // The array is kept as given, not copied, so later changes to it by the caller are seen by
        // run.
        this.names = names;
    }

    /** load the class/classes into memory. */
    @Override
    public void run() {
        for (int i=0; i<names.length; i++) {
            try {
                // Class.forName initializes the class as well as loading it, so static
                // initializers run on this thread instead of later on first use.
                Class.forName(names[i]);
            }
            catch (ClassNotFoundException e) {
                // A missing class only logs a warning; the loop goes on with the remaining names.
                Logger.getLogger(ClassLoaderTask.class.getName()).
                      log(Level.WARNING, "Class not found: "+names[i]);
            }
        }
    }
}
