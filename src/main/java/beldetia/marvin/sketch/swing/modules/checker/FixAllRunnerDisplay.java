package beldetia.marvin.sketch.swing.modules.checker;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.CheckerRunner;
import beldetia.fixers.StructureFixer;
import beldetia.license.LicenseThread;
import beldetia.marvin.sketch.swing.SketchPanel;

import java.util.List;

/**
 * Automatically fixes the molecule by the given fixer list.
 */
public class FixAllRunnerDisplay extends CheckerRunnerDisplay {
	private static final String IN_PROGRESS_MESSAGE = "Structure fixing in progress, please wait...";
	private static final String PROGRESS_COMPLETED = "Fixing completed.";
	private static final String DIALOG_TITLE = "Structure Fixer";
	
	/** The list of fixers. */
	private List<StructureFixer> fixerList = null;
	/** The flag is set, when the operation is completed. */
	private boolean completed = false;
	/** The initial size of the fixer list. */
	private int initialFixerSize = 0;

	/** Gets fixers from queue, performs fixing, after fixing has been performs, fires new check. */
	private Runnable recheckRunnable = new Runnable() {
		// Each pass applies at most one fixer, then starts a fresh check, so the next fixer is
		// matched against results of the already-changed molecule. When the list is empty the pass
		// only re-checks, and progressCheckPerformed then calls stop().
		public void run() {
			if (!fixerList.isEmpty()) {
				StructureFixer fixer = fixerList.remove(0);
				// A null result means no current result offers this fixer, or the runner is still
				// checking; the fixer is then dropped without being applied.
				StructureCheckerResult result = getResultForFixer(fixer);
				if (result != null) {
					// Historize before fixing so the fix can be undone as one editor step.
					sketch.getEditor().historize();
					fixer.fix(result);
					sketch.repaint();
				}
			}
			// The timer must run again before check() so progressCheckPerformed notices when this
			// new check ends.
			progressCheckTimer.start();
			getRunner().setMolecule(sketch.getMol());
			getRunner().check();
		}
	};

	/**
	 * Constructor
	 *  
	 * @param sketch the Marvin SketchPanel
	 */
	public FixAllRunnerDisplay(SketchPanel sketch) {
		super(sketch);
	}

	/**
	 * Sets the list of fixers.
	 * 
	 * @param fixerList list of StructureFixers
	 */
	public void setFixerList(List<StructureFixer> fixerList) {
		// The size is kept apart from the list because the list shrinks as fixers are removed; the
		// progress bar needs the original count.
		this.initialFixerSize = fixerList.size();
		this.fixerList = fixerList;
	}

	/** 
	 * {@inheritDoc}
	 */
	public synchronized void start() {
		getRunner().setMolecule(sketch.getMol());
		this.canceled = false;
		this.completed = false;
		setRunMode(true);
		getRunner().check();
		// The displayer thread waits 500 ms before deciding whether a progress dialog is needed,
		// so short runs finish without a dialog.
		new Thread(getDialogDisplayerRunnable()).start();
		try {
			wait();
		} catch (InterruptedException e) {}
		// completed together with runMode means the run ended before the dialog was needed, so
		// nothing is shown.
		if (this.completed == true && this.runMode == true) {
			//nothing to do
		} else {
			getDialog().setVisible(true);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	protected void setRunMode(boolean runMode) {
		this.runMode = runMode;
		getCloseButton().setText(runMode ? "Cancel" : "Close");
		getProgressBar().setVisible(runMode);
		getMessageLabel().setText(runMode ? IN_PROGRESS_MESSAGE : PROGRESS_COMPLETED);
	}

	/**
	 * Gets the result, which can be fixed by the given fixer.
	 * @param fixer the structure fixer
	 * @return the StructureCheckerResult
	 */
	private StructureCheckerResult getResultForFixer(StructureFixer fixer) {
		// Results are read only once the runner is idle, since the result list may change while a
		// check runs.
		if (getRunner().isChecking() == false) {
			for (StructureCheckerResult result : getRunner().getResultList()) {
				for (StructureFixer searchedFixer : getRunner().getFixers(result)) {
					// Fixers are matched by name, ignoring case, not by identity, because the
					// runner hands out its own fixer objects for each result.
					if (searchedFixer.getName().equalsIgnoreCase(fixer.getName())) {
						return result;
					}
				}
			}
		}
		return null;
	}
	
	/** 
	 * {@inheritDoc}
	 */
	protected synchronized void stop() {
		if (getRunner().isChecking()) {
			getRunner().cancel();
		}
		if (this.progressCheckTimer != null) {
			this.progressCheckTimer.stop();
		}
		setRunMode(false);
		this.completed = true;
		// A canceled run leaves resultList null, so callers can tell cancellation from an empty
		// result.
		this.resultList = getRunner().getResultList();
		if (this.canceled) {
			this.resultList = null;
		}
		hideDialog();
		// Wakes the thread waiting in start().
		notify();
	}

	/**
	 * {@inheritDoc}
	 */
	protected String getDialogTitle() {
		return DIALOG_TITLE;
	}

	/**
	 * {@inheritDoc}
	 */
	protected Runnable getDialogDisplayerRunnable() {
		if (this.dialogDisplayerRunnable == null) {
			this.dialogDisplayerRunnable = new Runnable() {
				public void run() {
					synchronized (FixAllRunnerDisplay.this) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException ex) {
						} finally {
							// After the delay, a run still in progress starts the progress timer
							// and releases start() so the dialog is shown. A run already done is
							// closed through stop().
							if (completed == false) {
								progressCheckTimer.start();
								FixAllRunnerDisplay.this.notify();
							} else {
								stop();
							}
						}
					}
				}
			};
		}
		return this.dialogDisplayerRunnable;
	}

	/** 
	 * {@inheritDoc}
	 */
	protected void progressCheckPerformed() {
		if (getRunner().isChecking()) {
			// The bar is split into initialFixerSize + 1 equal parts: one per fixer plus the final
			// re-check. For example, with 3 fixers each part is 25, and with 1 fixer left and the
			// check at 40 %, progress is 2*25 + 10 = 60.
			int fixerStep = 100 / (initialFixerSize + 1);
			int currentPercent = (int) (((float) getRunner().getCurrent() /
						getRunner().getProgessLength()) * 100);
			int progress = (initialFixerSize - fixerList.size()) * fixerStep +
						(int) (((float) fixerStep / 100) * currentPercent);
			getProgressBar().setValue(progress);
			getProgressBar().setString("Processing: " +
						(fixerList.isEmpty() ? "Update molecule" :
							fixerList.get(0).getName()));
		} else {
			if (fixerList.isEmpty()){
				stop();
			} else {
				// A check has ended and fixers remain, so the next one is applied on a separate
				// thread.
				new LicenseThread(recheckRunnable).start();
			}
		}
	}

	/**
	 * Sets the {@link CheckerRunner}.
	 * 
	 * @param runner the CheckerRunner
	 */
	public void setRunner(CheckerRunner runner) {
		this.runner = runner;
	}
}
