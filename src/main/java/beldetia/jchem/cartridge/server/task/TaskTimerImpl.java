/*
 * Disposes the given task once idleTimeout seconds pass without a touch, using a daemon
 * java.util.Timer owned by this instance. The constructor schedules the first TimerTask. touch()
 * cancels the pending one and schedules a new one, while cancel() only cancels it. A null
 * currentTask means no run is pending, so a later touch() throws IllegalStateException.
 */
package beldetia.jchem.cartridge.server.task;

import java.io.IOException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TaskTimerImpl implements TaskTimer {
    
    private static final Logger logger = Logger.getLogger(TaskTimerImpl.class.getName());

    /**
     * Daemon timer, so its thread does not keep the JVM running.
     */
    private Timer timer = new Timer(true);
    private Task task;
    private Date lastRescheduleDate;
    private int idleTimeout;
    /**
     * Holds the single pending TimerTask, or null once cancelled.
     */
    private volatile TimerTask currentTask;

    public TaskTimerImpl(Task task, int idleTimeout) throws IOException {
        this.task=task;
        // Only positive timeouts are accepted.
        if(idleTimeout<=0)
            throw new IllegalArgumentException("Invalid timeout value: "+idleTimeout);
        this.idleTimeout=idleTimeout;
        scheduleForTimeout();
    }
    
    private void scheduleForTimeout() {
        // Keeps at most one pending run; callers must clear currentTask before rescheduling.
        if(currentTask!=null)
            throw new IllegalStateException(this + " has a pending timer task");
        currentTask = new TimerTask() {
            @Override
            public void run() {
                if (logger.isLoggable(Level.INFO)) {
                    logger.info("Timer (timeout="+idleTimeout + " for " + task + " expired!");
                }
                try {
                    task.dispose();
                    if (logger.isLoggable(Level.INFO)) {
                        logger.info(task + " disposed as a result of timeout.");
                    }
                } catch (Throwable throwable) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, "Error while disposing " + task, throwable);
                    }
                }
            }
        };
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Scheduling timer task for " + task + " for " + idleTimeout + " seconds...");
        }
        // Seconds are converted to milliseconds, for example 300 becomes 300000.
        timer.schedule(currentTask, idleTimeout * 1000);
        lastRescheduleDate = GregorianCalendar.getInstance().getTime();
    }
    
    /**
    * If <code>reschedule==true</code> and the timer has been cancelled already, an IllegalStateException is thrown!
    * @param reschedule Supply true to achieve the effect of touch, false to cancel this timer.
    */
    private synchronized void touch(boolean reschedule) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Trying to cancel timer task for " + task + " (reschedule=" + reschedule + ")...");
        }
        // After a cancel, a reschedule request fails, but a repeated cancel simply returns.
        if(currentTask==null){
            if(logger.isLoggable(Level.FINE)){
                logger.fine(this + " has no pending timer tasks anymore");
            }
            if(reschedule) {
                throw new IllegalStateException("Results are already unavailable (possibly due to idle timeout)"); 
            } else {
                return; 
            }
        }
        // The old run is cancelled before a new one is created, so the task's timeout restarts
        // from now.
        currentTask.cancel();
        currentTask=null;
        if(reschedule){
            scheduleForTimeout();
        } else {
            return;
        }
    }

    @Override
    public void touch() {
        touch(true);
    }

    @Override
    public void cancel() {
        touch(false);
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("lastRescheduled=").append(lastRescheduleDate);
        sb.append(", timeout=").append(idleTimeout);
        return sb.toString();
    }

    @Override
    public Integer getTimeout() {
        return idleTimeout;
    }

    @Override
    public Date getLastRescheduleDate() {
        return lastRescheduleDate;
    }

}
