package beldetia.marvin.view;

import java.lang.reflect.InvocationTargetException;

/**
 * Runs tasks that access the records of a view, one after the other, apart
 * from the event dispatch thread.
 */
public interface TaskScheduler {

    /**
     * Runs the task later.
     *
     * @param runnable the task
     * @param index    the record the task works on
     */
    void invokeLater(Runnable runnable, int index);

    /**
     * Runs the task and waits until it has finished.
     */
    void invokeAndWait(Runnable runnable) throws InterruptedException, InvocationTargetException;

    /**
     * Waits until every task scheduled so far has finished.
     */
    void waitForAll() throws InterruptedException;
}
