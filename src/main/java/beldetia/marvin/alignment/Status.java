/*
 * Holds the outcome of one alignment run as a serializable value object: the volume and constraint
 * scores, the step count, elapsed time, flags for convergence and for the step and time limits,
 * and a list of per-molecule StatusMol records. Setters overwrite single fields, while
 * addStatusMol appends and creates the list on first use, so the list stays null until a molecule
 * is added. clone and toString both handle that null list.
 */
package beldetia.marvin.alignment;

import java.io.Serializable;
import java.util.Vector;

/***
 * Results of the alignment.
 * 
 * <br>
 * Consist of the volume and constraint scores, the step count, the elapsed
 * time, the convergence and limit flags and the status of each molecule.
 */
public class Status implements Serializable {
	private double volumeScore;
	private double constraintScore;
	private int stepCount;
	private long time;
	/**
	 * Starts true, so a Status whose setConverged is never called reports convergence.
	 */
	private boolean converged = true;
	private boolean timeLimeitReached = false;
	private boolean stepLimeitReached = false;
	private Vector<StatusMol> mols;
	
	@Override
	protected Status clone(){
		Status result = new Status();
		result.volumeScore = volumeScore;
		result.constraintScore = constraintScore;
		result.stepCount= stepCount;
		result.time = time;
		result.converged = converged;
		result.timeLimeitReached = timeLimeitReached;
		result.stepLimeitReached = stepLimeitReached;
		// The copy keeps a null list when no molecule was added; otherwise it gets its own Vector
		// of StatusMol clones, so adding to one list leaves the other unchanged.
		if(mols != null){
			result.mols = new Vector<StatusMol>();
			for (StatusMol mol : mols) {
				result.mols.add(mol.clone());
			}
		}
		return result;
		
	}

	public int getStepCount() {
		return stepCount;
	}

	public void setStepCount(int stepCount) {
		this.stepCount = stepCount;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public double getConstraintScore() {
		return constraintScore;
	}

	public void setConstraintScore(double constraintScore) {
		this.constraintScore = constraintScore;
	}

	public double getVolumeScore() {
		return volumeScore;
	}

	public void setVolumeScore(double volumeScore) {
		this.volumeScore = volumeScore;
	}

	public boolean isConverged() {
		return converged;
	}

	public void setConverged(boolean converged) {
		this.converged = converged;
	}

	public boolean isStepLimeitReached() {
		return stepLimeitReached;
	}

	public void setStepLimitReached(boolean stepLimeitReached) {
		this.stepLimeitReached = stepLimeitReached;
	}

	public boolean isTimeLimeitReached() {
		return timeLimeitReached;
	}

	public void setTimeLimitReached(boolean timeLimeitReached) {
		this.timeLimeitReached = timeLimeitReached;
	}

	/**
	 * mols is null until addStatusMol has been called, so at least one molecule must be added
	 * first; i counts molecules in the order they were added.
	 */
	public StatusMol getStatusMol(int i) {
		return mols.get(i);
	}

	public void addStatusMol(StatusMol statusMol) {
		if (mols == null) {
			mols = new Vector<StatusMol>();
		}
		mols.add(statusMol);
	}

	@Override
	public String toString() {
		// The constraint score is printed under the RmsdScore label, followed by one line per
		// molecule.
		String result = "StepCount: " + stepCount + " " + "\nConverged: " + converged + "\nStepLimitReached: "
				+ stepLimeitReached + "\nTimeLimitReached:" + timeLimeitReached + "\nVolumeScore: " + volumeScore
				+ "\nRmsdScore: " + constraintScore + " \n";
		if (mols != null) {
			for (StatusMol statusMol : mols) {
				result += statusMol.toString() + "\n";
			}
		}
		return result;
	}

}
