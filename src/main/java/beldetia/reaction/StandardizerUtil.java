package beldetia.reaction;

/**
 * Queries on the task list of a standardizer.
 */
public class StandardizerUtil {

    private StandardizerUtil() {
    }

    /**
     * Returns the index of the last task of the standardizer that performs the given action
     * ("aromatize", "aromatize:b", "aromatize:g", "aromatize:l", "dearomatize",
     * "hydrogenize", "addExplicitH"), or -1 if there is none.
     */
    public static int getLastIndexOfTask(Standardizer standardizer, String action) {
        StandardizerData[] tasks = standardizer.getTaskList();
        int code = StandardizerData.getActionCode(action);
        if (tasks == null || code == 0) {
            return -1;
        }
        for (int i = tasks.length - 1; i >= 0; i--) {
            if (tasks[i].type == 1 && tasks[i].data == code) {
                return i;
            }
        }
        return -1;
    }
}
