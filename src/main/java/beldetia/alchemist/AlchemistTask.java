/*
 * Base for long-running work with a progress count, a cancel flag, a status message and timing. go
 * first asks the subclass for the task length on the calling thread. If initializeTask did not
 * cancel, it then starts a worker whose background step resets the progress fields and runs
 * calculate. If initializeTask did cancel, go only schedules finished on the event thread. stop
 * records the end time, schedules finished and sets the cancel flag.
 */
package beldetia.alchemist;

import beldetia.alchemist.utils.SwingWorker;

import javax.swing.SwingUtilities;

public abstract class AlchemistTask implements Cloneable {

	protected long lengthOfTask = 0l;
	protected long current = 0l;
	protected boolean done = false;
	protected boolean canceled = false;
	protected String statMessage;
	protected long timeStart;
	private long timeEnd;
	
	public static final String PROPERTY_VALUE_UNDETERMINABLE = "undeterminable";

	public AlchemistTask() {
	}

	public void go() {
		// Thread.MAX_PRIORITY is 10, so the default priority is 5.
		go(Thread.MAX_PRIORITY - 5);
	}

	public void go(int priority) {
		SwingWorker worker = new SwingWorker(priority) {
			public Object construct() {
				// The progress fields are reset inside the worker step, after initializeTask has
				// already run.
				current = 0l;
				done = false;
				canceled = false;
				statMessage = "";
				return new ActualTask();
			}
			public void finished() {
				super.finished();
				AlchemistTask.this.finished();
			}
		};
		lengthOfTask = initializeTask();
		// initializeTask can set canceled to skip the work, and finished is then still called on
		// the event thread.
		if (!canceled) {
			worker.start();
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					AlchemistTask.this.finished();
				}
			});
		}
	}

	public long getLengthOfTask() {
		return lengthOfTask;
	}

	public long getCurrent() {
		return current;
	}

	public void stop() {
		timeEnd = System.currentTimeMillis();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				AlchemistTask.this.finished();
			}
		});
		canceled = true;
	}

	public boolean isDone() {
		return done;
	}

	public boolean isCanceled() {
		return canceled;
	}

	public String getMessage() {
		return statMessage;
	}

	protected abstract long initializeTask();
	protected abstract void finished();
	protected abstract void calculate();

	class ActualTask {
		ActualTask() {
			// The whole calculation runs inside this constructor, so creating an ActualTask is
			// what does the work and times it.
			timeStart = System.currentTimeMillis();
			calculate();
			timeEnd = System.currentTimeMillis();
		}
	}

	protected String calcTime() {
		long elapsed = timeEnd - timeStart;
		return getFormattedTime(elapsed);
	}
	
	private String getFormattedTime(long time) {
		long newTime = time;
		// -1 marks an estimate that cannot be made.
		if (newTime != -1) {
			newTime = newTime / 1000;
			int seconds = (int)(newTime % 60);
			newTime = newTime /60;
			int minutes = (int)(newTime % 60);
			newTime = newTime / 60;
			// For example, 3,725,000 ms becomes 3725 s, which gives 5 s, then 62 minutes, which
			// gives 2 m and 1 h, so the result is "1h 2m 5s", and hours are not wrapped.
			return newTime + "h " + minutes + "m " + seconds + "s";
		} else {
			return PROPERTY_VALUE_UNDETERMINABLE;
		}
	}
	
	protected long getEstimatedTimeAsLong() {
		if (lengthOfTask != 0l && current != 0l) {
			// Remaining time is the elapsed time divided by the fraction done, minus the elapsed
			// time, so 20 s spent at 25 of 100 gives 80 s in total and 60 s left.
			return (long)(((float)(System.currentTimeMillis() - timeStart) / ((float)current / (float)lengthOfTask)) - (System.currentTimeMillis() - timeStart));
		} else {
			// Returns -1 until there is both a task length and some progress.
			return -1;
		}
	}

	public String getEstimatedTime() {
		return getFormattedTime(getEstimatedTimeAsLong());
	}
	
	public String getElapsedTime() {
		return getFormattedTime(System.currentTimeMillis() - timeStart);
	}
	
	public abstract Object clone();
}
