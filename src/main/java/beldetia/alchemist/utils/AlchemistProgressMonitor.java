/*
 * Holds the progress of one task: a total length, a current value, done and canceled flags and a
 * message, with a percentage derived from length and value. init clears the flags and value before
 * setting the length, set moves the value, and close jumps the value to the length and marks the
 * task done.
 */
package beldetia.alchemist.utils;

import beldetia.marvin.modelling.util.ProgressMonitor;

public class AlchemistProgressMonitor implements ProgressMonitor {

    long taskLength;
    long taskValue;
    boolean done;
    boolean canceled;
    String message;

    public AlchemistProgressMonitor() {
        taskValue = 0;
        taskLength = 0;
    }

    public AlchemistProgressMonitor(long length) {
        taskLength = length;
        taskValue = 0;
    }

    public long getTaskLength() {
        return taskLength;
    }

    public void setTaskLength(long taskLength) {
        this.taskLength = taskLength;
    }

    public long getTaskValue() {
        return taskValue;
    }

    public void setTaskValue(long taskValue) {
        this.taskValue = taskValue;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    /**
     * Keeps taskLength and message; only the value and both flags start over.
     */
    public void reset() {
        taskValue = 0;
        canceled = false;
        done = false;
    }

    /**
     * Integer division truncates, so value 3 of length 8 gives 300 / 8 = 37; a zero or negative
     * length returns 0 instead of dividing.
     */
    public int getProgressPercent() {
        if (taskLength > 0) {
            return (int) ((taskValue * 100) / taskLength);
        }
        return 0;
    }

    public void setMessage(String msg) {
        message = msg;
    }
    
    public String getMessage() {
    	return message;
    }

	/**
	 * Makes getProgressPercent report 100 whenever the length is positive.
	 */
	public void close() {
		setTaskValue(getTaskLength());
		setDone(true);		
	}

	public void init(int maxValue) {
		reset();
		setTaskValue(0);
		setTaskLength(maxValue);
	}
	
	public void set(int value) {
		setTaskValue(value);
	}

}
