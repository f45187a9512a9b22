/*
 * Minimizes a caller-supplied multi-parameter function by reading its variables, gradient and
 * value through FunctionToMinimize and writing back the point moved by one step. run drives this
 * loop and doStep builds each step. Outer steps are conjugate-gradient or steepest-descent steps
 * taken from a two-entry history. Between outer steps, an inner multidimensional search models the
 * function on the subspace spanned by up to storageSizeLimit recent points. Both histories share
 * the change corrector cc and, when forcedMinimization is on, keep their lowest-valued point at
 * slot 0. After every step, setStepControl widens or narrows stepRMSLimit, and controlStepSize
 * scales steps down to that limit.
 */
package beldetia.marvin.modelling.linalg;

import beldetia.marvin.modelling.TextUtils;
import beldetia.marvin.modelling.debug.ErrPrint;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.internals.ChangeCorrector;
import beldetia.marvin.modelling.util.U;

import java.util.BitSet;

/**
 *
 *
 *  This class implements an algorithm to minimize a multi-parameter function
 *  using different gradient methods.
 *
 */
public class GradientOptimization
{
	/**
	 * Evaluates to 1 + √5/2 ≈ 2.118; increasedLimit multiplies and decreasedLimit divides the last
	 * displacement by it before deriving a new stepRMSLimit.
	 */
	private final double gold = 1 + Math.sqrt(5) / 2;

	/**
	 *  Optional verbose printing, default no printing
	 */
	private int verboseLevel = 0;
	/**
	 * Every diagnostic line goes through this printer; both constructors install one that writes
	 * to System.err.
	 */
	private VerbosePrinter verbose = null;

	/**
	 *  Parameters for the different algorithms
	 */
	private double steepestDescentScaleFactor = 1;

	/**
	 *  Define the method for optimization
	 */
	private boolean steepestDescent = true;
	/**
	 * Chooses the outer step: true gives conjugateGradientStep, false gives steepestDescentStep
	 * plus controlStepSize. Both are skipped when rationalFunctionOptimization or quasyNewtonBFGS
	 * is set.
	 */
	private boolean conjugateGradient = true;
	private boolean fullAutomaticAlgorithm = false;
	private boolean quasyNewtonBFGS = false;
	private boolean rationalFunctionOptimization = false;
	private boolean linearSearch = true;
	private boolean multiDimensionalSearch = false;
	/**
	 * When true, store moves the lowest-valued point to slot 0, and a search counts as converged
	 * only when the current value equals the best search value.
	 */
	private boolean forcedMinimization = true;

	/**
	 *  Pointer to the function struct to minimize
	 */
	private FunctionToMinimize function = null;

	/**
	 * Special limits
	 */
	private double searchGradientCosLimit = 0.1;
	/**
	 * Read by finish(): after a failed search the histories are kept only if the gradient RMS is
	 * below this limit and the other finish tests hold.
	 */
	private double finishGradientRMSLimit = 1e-4;
	
	/**
	 * When maximal gradient component is smaller than this limit, then finish the optimization immediately. 
	 */
	private double stopAtGradientMax = 1e-8;

	/**
	 *  Limits for convergence
	 */
	private double gradientRMSLimit = 1.e-8;
	/**
	 * Ratio between a largest-component limit and its RMS limit. With gradientRMSLimit 1e-8, the
	 * largest gradient component may be 4e-8, and a step's largest component may be 4 ×
	 * stepRMSLimit.
	 */
	private double maxLimitFactor = 4;
	/**
	 * When positive, increasedLimit never raises stepRMSLimit above maxStepComponent /
	 * maxLimitFactor; 0 turns this cap off.
	 */
	private double maxStepComponent = 0;

	/**
	 *  Limit for control of step
	 */
	private double stepLimitFactor = 3;
	/**
	 * The current step RMS limit, adapted after every step by setStepControl. The stepLimitFactor
	 * above only feeds the convergence test, where the step RMS must stay below gradientRMSLimit ×
	 * 3 = 3e-8 by default.
	 */
	private double stepRMSLimit = 0.1;

	/**
	 * Overlap tolerance passed to each OrthogonalBasis; a stored point whose difference vector the
	 * basis rejects is removed from its history.
	 */
	private double smallOverlapLimit = 1.e-7;
	/**
	 * Value tolerance: one function value counts as higher than another only when it exceeds it by
	 * more than this amount, in reOrderStorage, setStepControl and finish.
	 */
	private double noEnergyDifference = 1.e-10;
	/**
	 * Floor for the shifted model eigenvalues in the search, and the margin added above a negative
	 * eigenvalue.
	 */
	private double eigenValueLimit = 1e-4;

	/**
	 * Read only when doStep first creates combinedHistory; later changes do not resize an existing
	 * history.
	 */
	private int storageSizeLimit = 8;

	/**
	 * Number of steps taken in minimization process
	 */
	private int numberOfSteps = 0;
	/**
	 * Search steps since the last outer step; reset to 0 after each outer step.
	 */
	private int numberOfInnerSteps = 0;
	/**
	 * Counts doStep calls that ended with no search active.
	 */
	private int numberOfOuterSteps = 0;
	/**
	 * run stops once this count is reached, provided no search is in progress.
	 */
	private int maxNumberOfOuterSteps = 5000;
	/**
	 * A search still active after this many inner steps is treated as failed.
	 */
	private int maxNumberOfInnerSteps = 100;
	/**
	 * After more than this many failed searches, with no converged search between them, doStep
	 * returns a zero step.
	 */
	private int maxNumberOfSearchFails = 5;
	private int numberOfSearchFails = 0;

	/**
	 *  Continue optimization, do not initialize values
	 */
	private boolean continueOptimization = false;

	/**
	 *  Base value and gradient
	 */
	private double gradient[] = null;
	/**
	 * Latest point handed to doStep; finish and printSummaryLine read these fields.
	 */
	private double variables[] = null;
	private double fValue = Double.POSITIVE_INFINITY;

	/**
	 *  Temporary value and gradient
	 */
	private double tmpGradient[] = null;
	/**
	 * Point a failed search falls back to, or the affine combination built by a converged search.
	 */
	private double tmpVariables[] = null;
	private double tmpValue = Double.POSITIVE_INFINITY;

	/**
	 * The minimization step to take
	 */
	private double step[] = null;

	/***
	 * Storage arrays
	 */
	private HistoryStorage combinedHistory = null;

	/**
	 * Created with capacity 2, so it holds only the current and the previous outer point;
	 * conjugate gradient and the convergence test both use their difference.
	 */
	private HistoryStorage outerHistory = null;

	/**
	 * Rows are subspace-basis components of x[i+1] − x[0]; they are rebuilt on every search step.
	 */
	private double[][] projectedSteps = null;

	private double[][] projectedGradientChanges = null;

	/**
	 * Components of the slot-0 gradient in the subspace basis; the level-shift iteration solves
	 * against this vector.
	 */
	private double[] projectedGradient = null;

	/**
	 * Lowest-valued point seen in the current search, used as the restart point after a failure; a
	 * fresh run clears it.
	 */
	private Storage bestSearchPoint = null;

	/**
	 * True while an inner search is in progress. doStep sets it after each outer step unless the
	 * optimization has converged.
	 */
	private boolean searchActive = false;

	private boolean searchFailed = false;
	
	private boolean searchConverged = false;
	
	/**
	 * Set when the model's eigenvalue at index 0 is negative. It blocks convergence and adds "!"
	 * to the summary line.
	 */
	private boolean negativeEigenvalue = false;
	
	private boolean doGDIIS = false;
	
	private boolean optimizationConverged = false;

	/**
	 * When true, converged also requires the step RMS and the largest step component to be below
	 * their limits.
	 */
	private boolean useStepCriteria = true;

	/**
	 * Applied to every difference of points or gradients; the default Corr returns the vector
	 * unchanged.
	 */
	private ChangeCorrector cc = new Corr();

	/**
	 *  Creates a new instance of GradientOptimization
	 */
	public GradientOptimization()
	{
		// Leaves function null, so run throws; doStep can still be fed points directly by the
		// caller.
		this.verbose = new VerbosePrinterImplementation();
	}

	/**
	 *  Creates a new instance of GradientOptimization
	 */
	public GradientOptimization(FunctionToMinimize function)
	{
		this.verbose = new VerbosePrinterImplementation();
		this.function = function;
	}

	/**
	 *  Continues a previous run, raising the limit for the number of outer steps if needed
	 */
	public boolean continueRun()
		throws GradientOptimizationException
	{
		// Saved so the limit can be restored after this call, however far it was raised.
		int aMaxNumberOfOuterSteps = maxNumberOfOuterSteps;

		// Only a run that already took outer steps is continued; otherwise run starts fresh with
		// full initialization.
		if (numberOfOuterSteps > 0)
		{
			// Forces a positive limit so the loop below always ends.
			maxNumberOfOuterSteps = Math.max(maxNumberOfOuterSteps, 1);

			// Raises the limit in multiples of the saved value until it exceeds the steps done.
			// Example: limit 5000 with 12000 steps done goes 5000 → 10000 → 15000.
			while (maxNumberOfOuterSteps <= numberOfOuterSteps)
			{
				maxNumberOfOuterSteps += Math.max(aMaxNumberOfOuterSteps, 1);
			}

			if (verboseLevel > 0)
			{
				verbose.println("Continue optimization, change limit for number of outer steps to: " + maxNumberOfOuterSteps);
			}

			// Tells run to keep the histories, counters and search state from the previous run.
			continueOptimization = true;
		}

		boolean aReturn = run();

		maxNumberOfOuterSteps = aMaxNumberOfOuterSteps;
		continueOptimization = false;
		return aReturn;
	}

	/**
	 *  Runs the minimization until convergence, cancellation or the step limit
	 */
	public boolean run()
		throws GradientOptimizationException
	{
		if (verboseLevel > 3)
		{
			verbose.println("GradientOptimization.run()");
		}

		// A fresh run empties both histories and resets search state and counters. stepRMSLimit is
		// not reset, so it carries over from earlier runs.
		if (!continueOptimization)
		{
			if (verboseLevel > 3)
			{
				verbose.println("!continueOptimization");
			}

			if (this.outerHistory != null)
			{
				this.outerHistory.setStorageSize(0);
			}

			if (this.combinedHistory != null)
			{
				this.combinedHistory.setStorageSize(0);
			}

			this.bestSearchPoint = null;
			searchActive = false;
			searchConverged = false;
			searchFailed = false;

			numberOfInnerSteps = 0;
			numberOfSteps = 0;
			numberOfOuterSteps = 0;
			numberOfSearchFails = 0;

			negativeEigenvalue = false;
			doGDIIS = false;
			
			optimizationConverged = false;

			if (verboseLevel > 0)
			{
				function.print("Method run()");
			}
		}

		if (function == null)
		{
			throw new GradientOptimizationException("Function interface has not bee initialized");
		}

		int out = 0;
		int in = 1;

		boolean converged = false;
		
		while (true)
		{
			if (verboseLevel > 3)
			{
				verbose.println("do { ...");
			}

			// Cancellation is polled before each evaluation; a cancelled run returns false without
			// touching the variables.
			if (function.isCancelled())
			{
				if (verboseLevel > 3)
				{
					verbose.println("function.isCancelled() ... ");
				}
				
				return false;
			}

			if (verboseLevel > 3)
			{
				verbose.println("call getVariables()");
			}

			// Each iteration reads the variables, gradient and value of the function's current
			// point, in that order.
			variables = function.getVariables();

			if (verboseLevel > 3)
			{
				verbose.println("variables: " + U.sel(variables));
				verbose.println("call getFunctionGradient()");
			}

			gradient = function.getFunctionGradient();

			if (verboseLevel > 3)
			{
				verbose.println("variables: " + U.sel(variables));
				verbose.println("gradient: " + U.sel(gradient));
				verbose.println("call getFunctionValue()");
			}

			fValue = function.getFunctionValue();

			if (verboseLevel > 3)
			{
				verbose.println("variables: " + U.sel(variables));
				verbose.println("gradient:  " + U.sel(gradient));
				verbose.println("fValue:    " + fValue);
			}

			// A NaN function value ends the run with false before any step is taken.
			if (Double.isNaN(fValue))
			{
				if (verboseLevel > 0)
				{
					verbose.println("fValue is NaN");
					function.print("fValue is NaN");
				}

				return false;
			}

			if (verboseLevel > 3)
			{
				System.err.println("Gradient RMS is: " + JLinAlg.VectRMS(gradient));

				function.print("Gradient RMS is: " + JLinAlg.VectRMS(gradient));

			}

			// The previous step array is passed back so doStep reuses it instead of allocating a
			// new one.
			step = doStep(variables, gradient, fValue, step);

			if (verboseLevel > 3)
			{
				ErrPrint.errPrint("Step:", step);
			}

			// doStep sets optimizationConverged as a side effect, so this must follow the step.
			converged = isOptimizationConverged();

			if (!converged)
			{
				// Moves the function to variables + step; this is skipped once converged, so the
				// final point stays where convergence was detected.
				function.setVariables(JLinAlg.VectAdd(variables, step, variables));
			}

			// Cancellation seen after a move ends the run only between searches, and the result is
			// then the convergence flag.
			if ((numberOfInnerSteps == 0) && function.isCancelled())
			{
				if (verboseLevel > 0)
				{
					function.print("isOptimizationConverged(): " + isOptimizationConverged());
				}

				return isOptimizationConverged();
			}

			/*
			 *  When maximum number of steps is passed the well-combined subspace of inner steps
			 *  is enough to stop the optimization.
			 */
			in = ((((numberOfOuterSteps < maxNumberOfOuterSteps) || (numberOfInnerSteps > 0)) && !converged
					&& !((JLinAlg.VectRMS(step) == 0) && !gradientConverged(gradient))) ? 1 : 0);

			// With the test above, the loop continues only while the run is below the outer-step
			// limit or inside a search, is not converged, and is not stuck with a zero step and an
			// unconverged gradient. After two outer steps it also stops once the outer history
			// holds at most one point.
			if (numberOfOuterSteps > 2)
			{
				in = ((in == 0) || (outerHistory.storageSize <= 1)) ? 0 : 1;
			}

			if (in != 0)
			{
				continue;
			}

			break;
		}

		// At level 1 the summary is printed once, at the end; higher levels print it per step
		// inside doStep.
		if (verboseLevel == 1)
		{
			printSummaryLine();
		}

		if (verboseLevel > 0)
		{
			verbose.println("Converged: " + converged);
			function.print("Converged: " + converged);
		}

		return converged;
	}

	/**
	 * Uses the optimizer's own step array, allocating it on the first call.
	 */
	public double[] doStep(double[] variables, double[] gradient, double fValue)
	{
		return doStep(variables, gradient, fValue, null);
	}

	/**
	 * Computes the next displacement from the given point. It records the point, stops on the hard
	 * gradient limit, then either advances the inner search or takes an outer step. It rebases the
	 * step onto the best stored point, adapts the step limit and updates the counters. Returns the
	 * step that was written into the array.
	 */
	public double[] doStep(double[] variables, double[] gradient, double fValue, double[] step)
	{
		// A null step falls back to this.step, which is allocated with the length of variables.
		if (step == null)
		{
			if (this.step == null)
			{
				this.step = new double[variables.length];
			}

			step = this.step;
		}

		// A caller-supplied array becomes the stored step, so later calls keep writing into it.
		if (this.step != step)
		{
			this.step = step;
		}
		
		JLinAlg.VectClear(step);
		
		// Both histories are sized from the first point's length, so every later call must pass
		// vectors of that same length.
		if (combinedHistory == null)
		{
			int length = variables.length;

			combinedHistory = new HistoryStorage(storageSizeLimit, length);
			outerHistory = new HistoryStorage(2, length);
		}

		if (!store(combinedHistory, variables, gradient, fValue))
		{
			return step;
		}

		// Outside a search, a largest gradient component at or below stopAtGradientMax (1e-8 by
		// default) ends the optimization at once. Both histories are emptied and a zero step is
		// returned.
		if (JLinAlg.VectMaxComponent(gradient, true) <= stopAtGradientMax && numberOfInnerSteps == 0)
		{
			optimizationConverged = true;
			searchActive = false;

			resetStorage();
			JLinAlg.VectClear(step);

			if (verboseLevel > 3)
			{
				function.print();
			}

			if (verboseLevel > 1)
			{
				System.err.println("Convergence because gradient reached hard gradient limit: " + stopAtGradientMax);
			}

			if (verboseLevel > 1)
			{
				printSummaryLine();
			}

			return step;
		}
		
		// Recomputed by the search on this step; an outer step leaves it false.
		negativeEigenvalue = false;

		// A search needs at least two stored points. If storing or basis rebuilding left fewer,
		// the search is dropped and an outer step follows.
		if ((this.combinedHistory.storageSize < 2) && searchActive)
		{
			if (verboseLevel > 3)
			{
				verbose.println("Subspace collapsed...");
				numericSecondDerivatives();

				if (function != null)
				{
					function.print();
				}
			}

			searchActive = false;
		}

		// Stored so finish, setStepControl and printSummaryLine see this point.
		this.gradient = gradient;
		this.variables = variables;
		this.fValue = fValue;

		searchFailed = false;
		searchConverged = false;

		/**
		 * Do multidimensional search
		 *
		 */
		if (searchActive)
		{
			if (searchActive && (verboseLevel > 3))
			{
				printSummaryLine();
			}

			multiDimensionalSearch(combinedHistory);

			if (searchActive && (verboseLevel > 3))
			{
				printSummaryLine();
			}

			// The search fails when it is still active after maxNumberOfInnerSteps steps, when it
			// produced a zero step without converging, or when the search itself flagged a
			// failure.
			numberOfInnerSteps++;

			searchFailed = searchFailed || ((searchActive && (numberOfInnerSteps >= maxNumberOfInnerSteps))
					|| (!searchConverged && (JLinAlg.VectRMS(step) == 0)));

			/*
			 *  After search failed, continue from last point of minimum
			 *  function value
			 */
			if (searchFailed)
			{
				// Counts consecutive failures; past the limit a zero step is returned and the
				// search state is left as it is.
				numberOfSearchFails++;

				if (numberOfSearchFails > maxNumberOfSearchFails)
				{
					JLinAlg.VectClear(step);
					return step;
				}

				if (verboseLevel > 3)
				{
					verbose.println("Search failed, use best point.");
				}

				searchActive = false;
				// Restarts from the best search point. Its value is kept in tmpValue, and the step
				// is cleared so the outer method builds a new one.
				tmpVariables = this.bestSearchPoint.variables;
				tmpGradient = this.bestSearchPoint.gradient;

				JLinAlg.VectClear(step);

				tmpValue = this.bestSearchPoint.fValue;

				// Unless finish() holds, both histories are emptied and the best point becomes the
				// only combined-history entry.
				if (!this.finish())
				{
					if (verboseLevel > 3)
					{
						verbose.println("Search failed, not in final stage, reset storage.");
					}

					resetStorage();

					store(combinedHistory, tmpVariables, tmpGradient, tmpValue);
				}
			}
			else if (searchConverged)
			{
				// A converged search resets the consecutive-failure count.
				numberOfSearchFails = 0;
			}
		}

		if (!searchActive)
		{
			boolean stored = false;

			// After a failure, the outer history receives the best point's coordinates and
			// gradient, paired with the current function value.
			if (searchFailed)
			{
				stored = store(outerHistory, tmpVariables, tmpGradient, fValue);
			}
			else
			{
				stored = store(outerHistory, variables, gradient, fValue);
			}

			if (!stored)
			{
				return step;
			}

			// Outer steps are built only when neither rational-function nor quasi-Newton mode is
			// set; in those modes the step stays zero apart from the rebasing below.
			if (!this.rationalFunctionOptimization && !this.quasyNewtonBFGS)
			{
				if (this.conjugateGradient)
				{
					conjugateGradientStep(outerHistory, step);
				}
				else
				{
					steepestDescentStep(outerHistory.gStorage[0], step);
					controlStepSize(step);
				}
			}
		}
		
		/**
		 * Step can be outside the hyperplane, correct it towards the stored base point
		 */
		JLinAlg.VectAdd(cc.correct(JLinAlg.vectSubtract(this.combinedHistory.xStorage[0], variables)), step, step);
		
		// The preceding line adds cc's correction of (slot-0 point − current point). When slot 0
		// holds an earlier, lower-valued point, the new point becomes that point plus the step.
		// When slot 0 is the current point, this adds zero.
		numberOfSteps++;

		// Adapts stepRMSLimit only after the step is final, because it compares the stored values
		// against the current value.
		setStepControl();

		if (verboseLevel > 2 && numberOfSteps > 0 && !searchFailed && !searchConverged)
		{
			printSummaryLine();
		}

		if (!this.searchActive)
		{
			numberOfOuterSteps++;

			if (this.outerHistory.storageSize > 1)
			{
				// Converged requires the gradient and last outer displacement tests in
				// converged(), no failed search, and no negative model eigenvalue.
				optimizationConverged = converged(gradient, cc.correct(JLinAlg.vectSubtract(outerHistory.xStorage[0], outerHistory.xStorage[1])))
						&& !this.searchFailed && !negativeEigenvalue;

				if (verboseLevel > 3)
				{
					verbose.println("Convergence: " + converged(gradient, cc.correct(JLinAlg.vectSubtract(outerHistory.xStorage[0], outerHistory.xStorage[1])))
							+ " " + searchFailed);
				}
			}

			if (verboseLevel > 1)
			{
				printSummaryLine();
			}

			numberOfInnerSteps = 0;
			// After every outer step that did not converge, an inner search starts.
			this.searchActive = !optimizationConverged;
		}

		// Keeps this.step and the returned array holding the same values if they refer to
		// different arrays.
		if (this.step != step)
		{
			JLinAlg.VectCopy(step, this.step);
		}

		return step;
	}

	/**
	 * Multidimensional linear search. Search in the nearest hyper plane space.
	 *
	 */
	private void multiDimensionalSearch(HistoryStorage storage)
	{
		doGDIIS = false;

		double stepCorr = 0;

		// The first search step of a run takes slot 0 as the best point.
		if (this.bestSearchPoint == null)
		{
			bestSearchPoint = getStorageItem(storage, 0);
		}

		if (numberOfSteps == 0)
		{
			bestSearchPoint = getStorageItem(storage, 1);
		}

		/*
		 *  Check the function curviture, stop from sinking down the hole to singularities
		 */
		if (forcedMinimization && !(storage.valStorage[0] < bestSearchPoint.fValue + noEnergyDifference))
		{
			// Slot 0 is not below the best value, so this search point went uphill. After more
			// than 13 inner steps the search fails if stepRMSLimit fell below 1e-6 × the best
			// gradient RMS; for example, gradient RMS 0.01 gives a threshold of 1e-8.
			if ((numberOfInnerSteps > 13) && (stepRMSLimit < (1.e-6 * JLinAlg.VectRMS(bestSearchPoint.gradient))))
			{
				searchConverged = false;
				searchFailed = true;

				if (verboseLevel > 3)
				{
					verbose.println(" Too small step limit, search failed.");
				}

				return;
			}
		}
		else
		{
			// Slot 0 becomes the new best point, and taking the minimum keeps the recorded best
			// value from rising within the noEnergyDifference tolerance.
			Storage tmpStorage = getStorageItem(storage, 0);

			tmpStorage.fValue = Math.min(bestSearchPoint.fValue, tmpStorage.fValue);

			bestSearchPoint = tmpStorage;
		}

		/**
		 * Project current gradient into hyperplane of deviations Calculate
		 * expansion coefficients of new vector
		 *
		 * NOTE: Can not direct project the gradient because the tree is always
		 * built on the current point.
		 *
		 */
		int maxStorage = (storage.storageSize - 1);
		// With n stored points there are n − 1 difference vectors, each measured from slot 0 and
		// projected onto the subspace basis.
		projectedSteps = new double[maxStorage][];
		projectedGradientChanges = new double[maxStorage][];
		
		for (int i = 0; i < maxStorage; i++)
		{
			projectedSteps[i] = storage.subspaceBasis.getComponents(cc.correct(JLinAlg.vectSubtract(
					storage.xStorage[i + 1], storage.xStorage[0])), projectedSteps[i]);

			projectedGradientChanges[i] = storage.subspaceBasis.getComponents(cc.correct(JLinAlg
					.vectSubtract(storage.gStorage[i + 1], storage.gStorage[0])), projectedGradientChanges[i]);
		}

		// Scales steps and gradient changes by the same factor c. The Hessian built below contains
		// two inverse step matrices, so the factor cancels (c² × c⁻² = 1) and only the number
		// scale changes.
		double stepScale = 1 / Math.sqrt(JLinAlg.VLength(projectedSteps[0]));

		for (int i = 0; i < maxStorage; i++)
		{
			JLinAlg.VectScale(projectedSteps[i], stepScale, projectedSteps[i]);
			JLinAlg.VectScale(projectedGradientChanges[i], stepScale, projectedGradientChanges[i]);
		}

		// gradientCosine is the fraction of the gradient's length that lies inside the subspace; 1
		// means the gradient is fully inside it.
		projectedGradient = storage.subspaceBasis.getComponents(storage.gStorage[0], null);

		double gLength = Math.sqrt(JLinAlg.VDot(projectedGradient, projectedGradient));
		double rgLength = Math.sqrt(JLinAlg.VDot(storage.gStorage[0], storage.gStorage[0]));

		double gradientCosine = gLength / rgLength;

		if (verboseLevel > 3)
		{
			verbose.println("multidimensionalSearch gradient cosine:" + gradientCosine);
			verbose.println("Curviture check: " + storage.valStorage[0] + " best: " + this.bestSearchPoint.fValue);
		}

		// The search counts as converged when the current point is the best point, or always when
		// forcedMinimization is off.
		if ((fValue == this.bestSearchPoint.fValue) || !forcedMinimization)
		{
			searchConverged = true;
		}

		// Entry (k, l) is Δg_k · Δx_l. Both sides are then multiplied by the inverse of the step
		// matrix to give the subspace Hessian.
		JLinAlg.Matrix hessian = new JLinAlg.Matrix(maxStorage, maxStorage);

		for (int k = 0; k < maxStorage; k++)
		{
			for (int l = 0; l < maxStorage; l++)
			{
				hessian.setElement(k, l, JLinAlg.VDot(projectedGradientChanges[k], projectedSteps[l]));
			}
		}

		JLinAlg.Matrix G2I = new JLinAlg.Matrix(projectedSteps).getInverse();

		hessian = JLinAlg.mMMultiply(G2I, JLinAlg.mMtMultiply(hessian, G2I));

		// After diagonalization, element 0 of aEVa is the eigenvalue tested for curvature, and
		// aLEV and aREV hold the left and right eigenvectors.
		hessian.diagonalize(0, Double.MIN_VALUE);

		if (verboseLevel > 3)
		{
			verbose.println("Check Hessian symmetry:");
		}

		// For a symmetric matrix each left and right eigenvector pair has a dot product of 1.
		// Below 0.98 the search drops the last stored point and retries, or fails once only two
		// points remain.
		for (int i = 0; i < hessian.nRank; i++)
		{
			double dd = JLinAlg.VDot(hessian.aLEV, i, hessian.aREV, i);

			if (verboseLevel > 3)
			{
				verbose.print(" " + dd);
			}

			if (dd < 0.98)
			{
				if (storage.storageSize > 2)
				{
					if (verboseLevel > 3)
					{
						verbose.println(" Too large assymetric deviation, reduce storage.");
					}

					// setStorageSize shrinks from the end and rebuilds the basis, so each
					// recursion level has one point fewer; the depth is bounded by storageSize −
					// 2.
					storage.setStorageSize(storage.storageSize - 1);
					multiDimensionalSearch(storage);
				}
				else
				{
					searchConverged = false;
					searchFailed = true;

					if (verboseLevel > 3)
					{
						verbose.println(" Too large assymetric deviation, search failed.");
					}
				}

				return;
			}
		}

		if (verboseLevel > 3)
		{
			verbose.println();
		}

		if (verboseLevel > 3)
		{
			ErrPrint.errPrint("EigenValues:", hessian.aEVa.aVec);
		}

		// Element 0 of the eigenvalues is taken as the lowest curvature of the model.
		double dLambda = hessian.aEVa.getElement(0, 0);

		if (dLambda <= 0)
		{
			if (verboseLevel > 3)
			{
				verbose.println(" Negative eigenvalue...");
			}

			// A non-positive eigenvalue first reduces the stored points. With only two left,
			// stepCorr = −λ + eigenValueLimit is set; for example, λ = −0.5 gives 0.5001.
			if (storage.storageSize > 2)
			{
				if (verboseLevel > 3)
				{
					verbose.println(" Too low eigenvalue, reduce storage.");
				}

				storage.setStorageSize(storage.storageSize - 1);
				multiDimensionalSearch(storage);

				return;
			}

			stepCorr = Math.max(-dLambda + eigenValueLimit, stepCorr);
		}

		negativeEigenvalue = (dLambda < 0);
		// A search with negative curvature counts as converged only when at most 10% of the
		// gradient lies inside the subspace (searchGradientCosLimit 0.1).
		searchConverged = searchConverged && (!negativeEigenvalue || (gradientCosine <= this.searchGradientCosLimit));

		if (doGDIIS)
		{
			double[][] deltaGradient = new double[storage.storageSize - 1][];
			double[] gradX = new double[deltaGradient.length];

			for (int i = 1; i < storage.storageSize; i++)
			{
				deltaGradient[i - 1] = cc.correct(JLinAlg.vectSubtract(storage.gStorage[i], storage.gStorage[0]));
				gradX[i - 1] = JLinAlg.VDot(deltaGradient[i - 1], storage.gStorage[0]);
			}

			BitSet mask = new BitSet();
			mask.set(2);
			mask.set(1);

			JLinAlg.Matrix diCo = new JLinAlg.Matrix(gradX.length, gradX.length, mask);

			for (int i = 0; i < gradX.length; i++)
			{
				for (int j = i; j < gradX.length; j++)
				{
					diCo.setElement(i, j, JLinAlg.VDot(deltaGradient[i], deltaGradient[j]));
				}
			}

			double[] coeffs = JLinAlg.mVMultiply(diCo.getInverse(), gradX);
			double[] coords = new double[storage.storageSize];
			coords[0] = 1;

			for (int i = 1; i < coords.length; i++)
			{
				coords[i] = -coeffs[i - 1];
				coords[0] += coeffs[i - 1];
			}

			if (verboseLevel > 3)
			{
				ErrPrint.errPrint("GDIIS coefficients:", coords);
			}

			tmpGradient = JLinAlg.VLinComb(coords, storage.gStorage, null);
			tmpVariables = JLinAlg.VLinComb(coords, storage.xStorage, null);
			tmpValue = storage.valStorage[0];

			step = JLinAlg.VectAdd(cc.correct(JLinAlg.vectSubtract(tmpVariables, storage.xStorage[0])),
					step);

			controlStepSize(step);

			searchActive = !searchConverged && !searchFailed;
			return;
		}

		double[] eigenValuesCopy = null;

		// / Iterate the eigenvalue shift until it is self-consistent
		eigenValuesCopy = JLinAlg.VectCopy(hessian.aEVa.aVec);

		// The shift starts at |g|², or at stepCorr if that is larger. Each round adds the shift to
		// every eigenvalue, floors it at eigenValueLimit, and solves inLambda = H⁻¹ g_p. The new
		// shift is g_p · inLambda + stepCorr.
		double dLimit = Math.max(rgLength * rgLength, stepCorr);
		dLambda = dLimit;

		boolean solutionReady = false;
		double inLambda[] = null;

		int roundNo = 0;

		double stepLength[] = new double[step.length];

		// When the lowest eigenvalue is not positive, every round averages the new shift with the
		// old one.
		boolean backwards = eigenValuesCopy[0] <= 0;

		while (!solutionReady && (roundNo < 100))
		{
			roundNo++;

			for (int k = 0; k < eigenValuesCopy.length; k++)
			{
				hessian.aEVa.aVec[k] = eigenValuesCopy[k] + dLambda;
				hessian.aEVa.aVec[k] = Math.max(hessian.aEVa.aVec[k], eigenValueLimit);
			}

			if (verboseLevel > 3)
			{
				ErrPrint.errPrint("EigenValues:", hessian.aEVa.aVec);

				for (int i = 0; i < hessian.nRank; i++)
				{
					verbose.print(" " + debugPrintout.formatNumber(5, 2, JLinAlg.VDot(hessian.aLEV, i, hessian.aREV, i)));
				}

				verbose.println();
			}

			inLambda = JLinAlg.mVMultiply(hessian.getInverse(), projectedGradient);

			double tt = dLambda;
			dLambda = JLinAlg.VDot(inLambda, projectedGradient) + stepCorr;

			// Damp the shift when the lowest eigenvalue was not positive or the iteration is slow
			if (backwards || (roundNo > 13))
			{
				// Damping: the old shift 1.0 and a new value 2.0 give 1.5.
				dLambda = (dLambda + tt) / 2;
			}

			// A shift below stepCorr raises stepCorr by twice the shift's size and restarts from
			// it, so the shift stays at or above the floor.
			if (dLambda < stepCorr)
			{
				stepCorr += 2 * Math.abs(dLambda);
				dLambda = stepCorr;
			}

			// The loop stops when the relative change is below 10% (old shift 1.0, new 1.05 gives
			// 0.05), or after 100 rounds.
			solutionReady = (Math.abs(dLambda - tt) / tt) < 0.1;

			if (verboseLevel > 3)
			{
				verbose.println("Lambda: " + roundNo + " " + tt + " " + dLambda + " " + stepCorr + " " + solutionReady);
			}

			// Maps the subspace solution back to the full space as a combination of the basis
			// vectors.
			stepLength = JLinAlg.VLinComb(inLambda, storage.subspaceBasis.getBasis(), stepLength);
		}

		// The step moves against the solved direction, step −= basis · inLambda.
		step = JLinAlg.VectScaleAndAdd(step, -1, stepLength, step);

		// Expresses the solution on the stored points as coefficients summing to 1: c = [0.2,
		// −0.1] gives [1.1, −0.2, 0.1]. These combine the stored points and gradients into the
		// point kept in tmpVariables and tmpGradient.
		if (searchConverged)
		{
			double[] coords = storage.subspaceBasis.getComponentsOnOriginalVectors(inLambda, null);
			double[] origCoords = new double[storage.storageSize];

			origCoords[0] = 1;

			if (verboseLevel > 3)
			{
				ErrPrint.errPrint("Step coefficients on subspace-spanning original vectors:", coords);
			}

			for (int i = 1; i < origCoords.length; i++)
			{
				origCoords[0] += coords[i - 1];
				origCoords[i] = -coords[i - 1];
			}

			if (verboseLevel > 3)
			{
				ErrPrint.errPrint("MDS (GDIIS-like) coefficients:", origCoords);
			}

			tmpGradient = JLinAlg.VLinComb(origCoords, storage.gStorage, null);
			tmpVariables = JLinAlg.VLinComb(origCoords, storage.xStorage, null);
			tmpValue = storage.valStorage[0];

			if (hessian.aEVa.aVec.length != hessian.nRank)
			{
				throw new RuntimeException("Rank mismatch");
			}
		}

		// / Control the step size
		controlStepSize(step);

		// The search continues on the next doStep unless it converged or failed.
		searchActive = !searchConverged && !searchFailed;
	}

	/**
	 * Adds −steepestDescentScaleFactor × gradient to the vector, so the caller must pass a cleared
	 * vector to get a pure descent step.
	 */
	private void steepestDescentStep(double[] gradient, double[] stepVector)
	{
		if (verboseLevel > 3)
		{
			verbose.println("Do SD step...");
		}

		JLinAlg.VectScaleAndAdd(stepVector, -steepestDescentScaleFactor, gradient, stepVector);
	}

	/**
	 * Starts from the descent step. With a previous outer point it adds γ × (x0 − x1), where γ =
	 * (g0 − g1) · g0 / (g1 · g1) capped at 2. For example, 0.3 / 0.1 = 3 becomes 2. The step is
	 * then limited by controlStepSize.
	 */
	private void conjugateGradientStep(HistoryStorage storage, double[] stepVector)
	{
		steepestDescentStep(storage.gStorage[0], stepVector);

		if ((storage.storageSize > 1) && !doGDIIS)
		{
			double cosine = Math.min(2, JLinAlg.VDot(cc.correct(JLinAlg.vectSubtract(storage.gStorage[0],
					storage.gStorage[1])), storage.gStorage[0])
					/ JLinAlg.VDot(storage.gStorage[1], storage.gStorage[1]));

			JLinAlg.VectScaleAndAdd(stepVector, cosine, cc.correct(JLinAlg.vectSubtract(storage.xStorage[0],
					storage.xStorage[1])), stepVector);

			if (verboseLevel > 3)
			{
				verbose.println("CG gamma is: " + cosine);
			}
		}
		else
		{
			if (verboseLevel > 3)
			{
				verbose.println("Do SD step in CG...");
			}
		}

		controlStepSize(stepVector);
	}

	/**
	 * Scales the step down, never up, to satisfy both limits, and returns whether it scaled.
	 * Example: step RMS 0.2 against a limit of 0.1 gives 0.5, and a largest component of 0.3
	 * against a cap of 0.4 gives 1, so the scale is 0.5. During a search an extra 0.99 factor
	 * keeps the step just inside the limit.
	 */
	private boolean controlStepSize(double[] stepVector)
	{
		// / Control RMS
		double scale = 1;
		double rmsDiff = JLinAlg.VectRMS(stepVector);
		double s = stepRMSLimit;

		if (rmsDiff > s)
		{
			scale = s / rmsDiff;
		}

		// / Control maximal elements value
		rmsDiff = JLinAlg.VectMaxComponent(stepVector.length, stepVector, 0, true);
		s = stepRMSLimit * maxLimitFactor;

		double maxScale = 1;

		if (rmsDiff > s)
		{
			maxScale = s / rmsDiff;
		}

		scale = Math.min(scale, maxScale);
		
		if (searchActive)
		{
			scale*= 0.99;
		}

		if (scale < 1)
		{
			if (verboseLevel > 3)
			{
				verbose.println("Scaling step by: " + scale);
			}

			JLinAlg.VectScale(0+stepVector.length, stepVector, 0, scale, stepVector, 0);
			return true;
		}

		return false;
	}

	/**
	 * Takes the larger of the RMS ratio and the max-component ratio of the gold-scaled
	 * displacement, and never returns less than the current limit. Example: RMS 0.1 and largest
	 * component 0.2, with limit 0.1 and factor 4, give ratios 2.118 and 1.059, so the new limit is
	 * 0.2118. A positive maxStepComponent caps the result.
	 */
	private double increasedLimit(double[] vector)
	{
		double rmsDiff = Math.sqrt(JLinAlg.VDot(vector, vector) / vector.length);

		rmsDiff*= gold;

		double maxDiff = JLinAlg.VectMaxComponent(0+vector.length, vector, 0, true) * gold;
		double limitScale = Math.max((rmsDiff / stepRMSLimit), (maxDiff / (stepRMSLimit * maxLimitFactor)));
		double newStep = Math.max(1, limitScale) * stepRMSLimit;

		if ((getMaxStepComponent() > 0) && (getMaxLimitFactor() > 0))
		{
			newStep = Math.min(newStep, getMaxStepComponent() / getMaxLimitFactor());
		}

		return newStep;
	}

	/**
	 * Takes the smaller ratio and never returns more than the current limit. Example: RMS 0.1 and
	 * largest component 0.2, with limit 0.1 and factor 4, give ratios 0.472 and 0.236, so the new
	 * limit is 0.0236.
	 */
	private double decreasedLimit(double[] vector)
	{
		double rmsDiff = Math.sqrt(JLinAlg.VDot(vector, vector) / vector.length);

		rmsDiff/= gold;

		double maxDiff = JLinAlg.VectMaxComponent(0+vector.length, vector, 0, true) / gold;
		double limitScale = Math.min((rmsDiff / stepRMSLimit), (maxDiff / (stepRMSLimit * maxLimitFactor)));
		double newStep = Math.min(1, limitScale) * stepRMSLimit;

		return newStep;
	}

	private void setStepControl()
	{
		if (verboseLevel > 3)
		{
			verbose.println("setStepControl called.");
		}

		// A NaN current value always takes the shrinking branch.
		boolean isFpNaN = Double.isNaN(this.fValue);

		// Inside a search, the current value is compared with the combined history's slot 0. Not
		// above it widens the limit; above it by more than noEnergyDifference narrows it. In
		// between the limit is unchanged.
		if (this.searchActive && (this.numberOfInnerSteps > 0))
		{
			double[] vector = cc.correct(JLinAlg.vectSubtract(this.combinedHistory.xStorage[0],
					this.combinedHistory.xStorage[1]));

			if (!isFpNaN && (fValue <= this.combinedHistory.valStorage[0]))
			{
				stepRMSLimit = increasedLimit(vector);

				if (verboseLevel > 3)
				{
					verbose.println("Increase step limit to: " + stepRMSLimit);
				}
			}
			else if (isFpNaN || (fValue > (this.combinedHistory.valStorage[0] + noEnergyDifference)))
			{
				stepRMSLimit = decreasedLimit(vector);

				if (verboseLevel > 3)
				{
					verbose.println("Decrease step limit to: " + stepRMSLimit);
				}
			}
		}
		else if (!this.searchActive)
		{
			// Between searches, the last two outer values are compared. A drop widens the limit, a
			// rise narrows it, and equal values leave it unchanged.
			if (this.outerHistory.storageSize > 1)
			{
				double[] vector = cc.correct(JLinAlg.vectSubtract(this.outerHistory.xStorage[0],
						this.outerHistory.xStorage[1]));

				if (!isFpNaN && (this.outerHistory.valStorage[0] < this.outerHistory.valStorage[1]))
				{
					stepRMSLimit = increasedLimit(vector);

					if (verboseLevel > 3)
					{
						verbose.println("Increase step limit to: " + stepRMSLimit);
					}
				}
				else if (isFpNaN || (this.outerHistory.valStorage[0] > this.outerHistory.valStorage[1]))
				{
					stepRMSLimit = decreasedLimit(vector);

					if (verboseLevel > 3)
					{
						verbose.println("Decrease step limit to: " + stepRMSLimit);
					}
				}
			}
		}
	}

	/**
	 *  Ok to stop
	 */
	public boolean converged(double[] gradientVector, double[] differenceVector)
	{
		double rms = JLinAlg.VectRMS(gradientVector);
		double max = JLinAlg.VectMaxComponent(gradientVector, true);

		double rmsDiff = JLinAlg.VectRMS(differenceVector);
		double maxDiff = JLinAlg.VectMaxComponent(differenceVector, true);

		double rmsLimit = gradientRMSLimit * maxLimitFactor;
		double rmsDiffLimit = gradientRMSLimit * stepLimitFactor;
		double maxDiffLimit = rmsDiffLimit * maxLimitFactor;

		boolean aReturn = (rms <= gradientRMSLimit) && (max <= rmsLimit);

		if (isUseStepCriteria())
		{
			aReturn = aReturn && (rmsDiff <= rmsDiffLimit) && (maxDiff <= maxDiffLimit);
		}

		return aReturn;
	}

	/**
	 *  Check if only the gradient is converged
	 */
	public boolean gradientConverged(double[] gradientVector)
	{
		double rms = JLinAlg.VectRMS(gradientVector);
		double max = JLinAlg.VectMaxComponent(gradientVector, true);

		double rmsLimit = gradientRMSLimit * maxLimitFactor;

		boolean aReturn = (rms <= gradientRMSLimit) && (max <= rmsLimit);

		return aReturn;
	}

	/**
	 *  Ok to finish outside
	 */
	public boolean finish()
	{
		return (JLinAlg.VectRMS(gradient) < finishGradientRMSLimit) && (combinedHistory.storageSize > 1)
				&& (fValue < combinedHistory.valStorage[0] + noEnergyDifference);
	}

	/**
	 * Prints the outer, inner and total step counts and the storage size. It then prints the
	 * gradient RMS and largest component, the displacement RMS and largest component, and the
	 * function value.
	 */
	public void printSummaryLine()
	{
		if (step == null)
		{
			return;
		}

		double rms = JLinAlg.VectRMS(gradient);
		double max = JLinAlg.VectMaxComponent(gradient, true);
		double rmsDiff = 0;
		double maxDiff = 0;

		// The displacement is the step itself during a search or before two outer points exist;
		// otherwise it is the last outer move.
		if (searchActive || (outerHistory.storageSize < 2))
		{
			rmsDiff = JLinAlg.VectRMS(step);
			maxDiff = JLinAlg.VectMaxComponent(step, true);
		}
		else
		{
			double[] aux = cc.correct(JLinAlg.vectSubtract(outerHistory.xStorage[0], outerHistory.xStorage[1]));

			rmsDiff = JLinAlg.VectRMS(aux);
			maxDiff = JLinAlg.VectMaxComponent(aux, true);
		}

		double rmsLimit = gradientRMSLimit * maxLimitFactor;
		double rmsDiffLimit = gradientRMSLimit * stepLimitFactor;
		double maxDiffLimit = rmsDiffLimit * maxLimitFactor;

		boolean rmsConv = (rms <= gradientRMSLimit);
		boolean maxConv = (max <= rmsLimit);
		boolean rmsDiffConv = (rmsDiff <= rmsDiffLimit);
		boolean maxDiffConv = (maxDiff <= maxDiffLimit);

		String s1 = "" + TextUtils.formatNumber(numberOfOuterSteps, 5);
		String s2;

		// The inner count is printed negative for an outer step that did not come from an active
		// or converged search.
		if (searchActive || searchConverged || (numberOfSteps == 0))
		{
			s2 = s1 + TextUtils.formatNumber(numberOfInnerSteps, 5);
		}
		else
		{
			s2 = s1 + TextUtils.formatNumber(-numberOfInnerSteps, 5);
		}

		String s3 = s2 + TextUtils.formatNumber(numberOfSteps, 5);
		String s4 = s3 + TextUtils.formatNumber(combinedHistory.storageSize, 3);
		String s5 = s4 + debugPrintout.formatNumber(12, 9, rms);
		String s6 = s5 + debugPrintout.formatNumber(12, 9, max);
		String s7 = s6 + debugPrintout.formatNumber(12, 9, rmsDiff);
		String s8 = s7 + debugPrintout.formatNumber(12, 9, maxDiff);
		String s9 = s8 + debugPrintout.formatNumber(14, 9, this.fValue) + " ";
		String aLine = s9;

		// Outside a search, one +/- flag is added for each convergence test and one for overall
		// convergence; "!" marks negative curvature.
		if (!searchActive)
		{
			aLine+= booleanChr(rmsConv);
			aLine+= booleanChr(maxConv);
			aLine+= booleanChr(rmsDiffConv);
			aLine+= booleanChr(maxDiffConv);
			aLine+= booleanChr(isOptimizationConverged());
		}

		if (negativeEigenvalue)
		{
			aLine+= "!";
		}

		verbose.println(aLine);
	}

	private String booleanChr(boolean bValue)
	{
		if (bValue)
		{
			return "+";
		}

		return "-";
	}

	/**
	 * Insert the combination of point - gradient - value into the storage
	 * and rebuild the orthogonal subspace basis; stored points that do not
	 * extend the subspace are removed.
	 */
	private boolean store(HistoryStorage storage, double[] variables, double[] gradient,
			double fValue)
	{
		JLinAlg.OrthogonalBasis aOrthogonalBasis = null;

		storage.subspaceBasis = null;

		if (storage.storageSize > 0)
		{
			// The basis is sized for the entries present before insertion, which matches the
			// number of difference vectors after insertion.
			aOrthogonalBasis = new JLinAlg.OrthogonalBasis(storage.storageSize, smallOverlapLimit);
		}

		try
		{
			// The new point goes into slot 0 and pushes older entries down; the last entry is
			// dropped when the history is full.
			addToStorage(storage, 0, new Storage(variables, gradient, fValue));
		}
		catch (GradientOptimizationException oe)
		{
			oe.printStackTrace();
		}

		if (this.forcedMinimization)
		{
			reOrderStorage(storage);
		}

		// / Create orthogonalized basis of vectors and recalculate values
		for (int i = 1; i < storage.storageSize; i++)
		{
			// A difference vector the basis rejects causes that point to be removed, and the index
			// steps back so the entry that moved into its slot is tested.
			if (!aOrthogonalBasis.addVector(cc.correct(JLinAlg.vectSubtract(storage.xStorage[i],
					storage.xStorage[0]))))
			{
				removeFromStorage(storage, i);
				i--;
			}
		}

		storage.subspaceBasis = aOrthogonalBasis;

		if (verboseLevel > 3)
		{
			System.err.println("Storage called, size is:" + storage.storageSize);
		}

		return true;
	}

	/**
	 * Moves the lowest-valued entry to slot 0 and keeps the others in order, but only when slot 0
	 * is higher by more than noEnergyDifference. Example: values [5, 3, 4] become [3, 5, 4].
	 */
	private void reOrderStorage(HistoryStorage storage)
	{
		if (storage.storageSize < 2)
		{
			return;
		}

		int minIndex = JLinAlg.VectMinIndex(0+storage.storageSize, storage.valStorage, 0, false);

		if ((minIndex > 0) && (storage.valStorage[0] > storage.valStorage[minIndex] + noEnergyDifference))
		{
			int i1 = minIndex;
			int i2 = 0;

			double[] tmpX = storage.xStorage[i1];
			double[] tmpG = storage.gStorage[i1];
			double tmpV = storage.valStorage[i1];

			for (int i = i1; i > i2; i--)
			{
				storage.xStorage[i] = storage.xStorage[i - 1];
				storage.gStorage[i] = storage.gStorage[i - 1];
				storage.valStorage[i] = storage.valStorage[i - 1];
			}

			storage.xStorage[i2] = tmpX;
			storage.gStorage[i2] = tmpG;
			storage.valStorage[i2] = tmpV;
		}
	}

	/**
	 * Empties both histories; their preallocated rows are kept for reuse.
	 */
	private void resetStorage()
	{
		combinedHistory.setStorageSize(0);
		outerHistory.setStorageSize(0);
	}

	/**
	 * Copies values element by element into the preallocated row. The position must be below the
	 * capacity and at most storageSize; writing just past the end grows the size by one.
	 */
	private void setStorage(
			HistoryStorage storage,
			int storagePos,
			Storage product) throws GradientOptimizationException
	{
		if (storagePos > storage.storageSizeLimit - 1)
		{
			throw new GradientOptimizationException("Storage overflow error in setStorage");
		}

		if (storagePos > storage.storageSize)
		{
			throw new GradientOptimizationException("Storage continuity error in setStorage");
		}

		for (int i = 0; i < product.variables.length; i++)
		{
			storage.xStorage[storagePos][i] = product.variables[i];
			storage.gStorage[storagePos][i] = product.gradient[i];
		}

		storage.valStorage[storagePos] = product.fValue;

		if (storagePos == storage.storageSize)
		{
			storage.storageSize++;
		}
	}

	/**
	 * Opens a gap at storagePos by shifting rows down and moving the spare row array from the end
	 * into the gap, so no row array is shared by two slots. The size is raised before setStorage
	 * copies the values in.
	 */
	private void addToStorage(
			HistoryStorage storage,
			int storagePos,
			Storage product) throws GradientOptimizationException
	{
		if (storagePos > storage.storageSizeLimit - 1)
		{
			throw new GradientOptimizationException("Storage overflow error in setStorage");
		}

		if (storagePos > storage.storageSize)
		{
			throw new GradientOptimizationException("Storage continuity error in setStorage");
		}

		if (storage.storageSize == storage.storageSizeLimit)
		{
			removeFromStorage(storage, storage.storageSize - 1);
		}

		double[] x = null;

		double[] g = null;

		if (storage.storageSize > 0)
		{
			x = storage.xStorage[storage.storageSize];
			g = storage.gStorage[storage.storageSize];
		}

		for (int i = storage.storageSize; i >= (storagePos + 1); i--)
		{
			storage.xStorage[i] = storage.xStorage[i - 1];
			storage.gStorage[i] = storage.gStorage[i - 1];
			storage.valStorage[i] = storage.valStorage[i - 1];
		}

		if (storage.storageSize > 0)
		{
			storage.xStorage[storagePos] = x;
			storage.gStorage[storagePos] = g;
		}

		storage.storageSize++;

		setStorage(storage, storagePos, product);
	}

	/**
	 * Wraps references to the history's row arrays, not copies of them.
	 */
	private Storage getStorageItem(HistoryStorage storage, int pos)
	{
		return new Storage(storage.xStorage[pos], storage.gStorage[pos], storage.valStorage[pos]);
	}

	/**
	 * Shifts later entries up and parks the removed row arrays in the freed last slot, so the set
	 * of preallocated arrays is kept.
	 */
	private void removeFromStorage(HistoryStorage storage, int storagePos)
	{
		double[] x = storage.xStorage[storagePos];
		double[] g = storage.gStorage[storagePos];

		for (int i = storagePos; i < (storage.storageSize - 1); i++)
		{
			storage.xStorage[i] = storage.xStorage[i + 1];
			storage.gStorage[i] = storage.gStorage[i + 1];
			storage.valStorage[i] = storage.valStorage[i + 1];
		}

		storage.xStorage[storage.storageSize - 1] = x;
		storage.gStorage[storage.storageSize - 1] = g;

		storage.storageSize--;
	}

	/**
	 *  Numeric Hessian from central differences of the function gradient
	 */
	public double[][] numericSecondDerivatives()
	{
		if (this.function == null)
		{
			return null;
		}

		double[][] dd = new double[this.function.getVariables().length][this.function.getVariables().length];
		double dx = 1e-6;
		double[] gradient1 = new double[this.function.getVariables().length];
		double[] gradient2 = new double[this.function.getVariables().length];
		double[] currentVariables = JLinAlg.VectCopy(this.function.getVariables());

		for (int i = 0; i < dd.length; i++)
		{
			currentVariables[i]+= dx;

			this.function.setVariables(currentVariables);
			JLinAlg.vectSubtract(this.function.getFunctionGradient(), gradient1, gradient2);
			currentVariables[i]-= 2 * dx;

			this.function.setVariables(currentVariables);
			double[] aux = JLinAlg.vectSubtract(gradient2, this.function.getFunctionGradient(), gradient2);
			gradient2 = JLinAlg.VectScale(aux, 0.5, aux);

			for (int j = 0; j < currentVariables.length; j++)
			{
				dd[i][j] = gradient2[j] / dx;
			}

			currentVariables[i]+= dx;
		}

		if (verboseLevel > 3)
		{
			new JLinAlg.Matrix(dd).Print("Numeric Hessian: ");
		}

		return dd;
	}

	/**
	 *  Get's and Set's
	 */
	public double getGradientRMSLimit()
	{
		return gradientRMSLimit;
	}

	/**
	 *  Get's and Set's
	 */
	public void setGradientRMSLimit(double aLimit)
	{
		gradientRMSLimit = aLimit;
	}

	/**
	 *  Get's and Set's
	 */
	public double getMaxLimitFactor()
	{
		return maxLimitFactor;
	}

	/**
	 *  Get's and Set's
	 */
	public void setMaxLimitFactor(double aLimit)
	{
		maxLimitFactor = aLimit;
	}

	/**
	 *  Get's and Set's
	 */
	public double getStepLimitFactor()
	{
		return stepLimitFactor;
	}

	/**
	 *  Get's and Set's
	 */
	public void setStepLimitFactor(double aLimit)
	{
		stepLimitFactor = aLimit;
	}

	/**
	 *  Get's and Set's
	 */
	public int getStorageSizeLimit()
	{
		return storageSizeLimit;
	}

	/**
	 *  Get's and Set's
	 */
	public void setStorageSizeLimit(int aLimit)
	{
		// A value below 2 is raised to 2, because a search needs at least two stored points.
		storageSizeLimit = Math.max(aLimit, 2);
	}

	/**
	 *  Get's and Set's
	 */
	public int getNumberOfSteps()
	{
		return numberOfSteps;
	}

	/**
	 *  Get's and Set's
	 */
	public int getNumberOfOuterSteps()
	{
		return numberOfOuterSteps;
	}

	/**
	 *  Get's and Set's
	 */
	public boolean isForcedMinimization()
	{
		return forcedMinimization;
	}

	/**
	 *  Get's and Set's
	 */
	public boolean isConjugateGradient()
	{
		return conjugateGradient;
	}

	/**
	 *  Get's and Set's
	 */
	public boolean isFullAutomaticAlgorithm()
	{
		return fullAutomaticAlgorithm;
	}

	/**
	 *  Get's and Set's
	 */
	public boolean isLinearSearch()
	{
		return linearSearch;
	}

	/**
	 *  Get's and Set's
	 */
	public boolean isMultiDimensionalSearch()
	{
		return multiDimensionalSearch;
	}

	/**
	 *  Get's and Set's
	 */
	public boolean isQuasyNewtonBFGS()
	{
		return quasyNewtonBFGS;
	}

	public boolean isRationalFunctionOptimization()
	{
		return rationalFunctionOptimization;
	}

	/**
	 *  Get's and Set's
	 */
	public boolean isSteepestDescent()
	{
		return steepestDescent;
	}

	/**
	 *  Get's and Set's
	 */
	public void setConjugateGradient(boolean aUse)
	{
		conjugateGradient = aUse;
	}

	/**
	 *  Get's and Set's
	 */
	public void setFullAutomaticAlgorithm(boolean aUse)
	{
		fullAutomaticAlgorithm = aUse;
	}

	/**
	 *  Get's and Set's
	 */
	public void setLinearSearch(boolean aUse)
	{
		linearSearch = aUse;
	}

	/**
	 *  Get's and Set's
	 */
	public void setMultiDimensionalSearch(boolean aUse)
	{
		multiDimensionalSearch = aUse;
	}

	/**
	 *  Get's and Set's
	 */
	public void setForcedMinimization(boolean frc)
	{
		forcedMinimization = frc;
	}

	private int getStorageSize(HistoryStorage storage)
	{
		return storage.storageSize;
	}

	/**
	 *  Get's and Set's
	 */
	public int getStorageSize()
	{
		// Reports the combined history's size; that history exists only after the first doStep.
		return getStorageSize(this.combinedHistory);
	}

	/**
	 *  Get's and Set's
	 */
	public int getVerboseLevel()
	{
		return verboseLevel;
	}

	/**
	 *  Get's and Set's
	 */
	public void setVerboseLevel(int aLevel)
	{
		verboseLevel = aLevel;
	}

	/**
	 *  Get's and Set's
	 */
	public void setVerbosePrinter(VerbosePrinter aPrinter)
	{
		this.verbose = aPrinter;
	}

	/**
	 *  Get's and Set's
	 */
	public boolean isVerbosePrinterNotNull()
	{
		return (this.verbose != null);
	}

	/**
	 * Set by doStep, either on the hard gradient limit or by the outer convergence test.
	 */
	public boolean isOptimizationConverged()
	{
		return this.optimizationConverged;
	}
	
	/**
	 *  Get's and Set's
	 */
	public int getMaxNumberOfInnerSteps()
	{
		return maxNumberOfInnerSteps;
	}

	/**
	 *  Get's and Set's
	 */
	public int getMaxNumberOfOuterSteps()
	{
		return maxNumberOfOuterSteps;
	}

	/**
	 *  Get's and Set's
	 */
	public double getEigenValueLimit()
	{
		return eigenValueLimit;
	}

	/**
	 *  Get's and Set's
	 */
	public double getFinishGradientRMSLimit()
	{
		return finishGradientRMSLimit;
	}

	/**
	 *  Get's and Set's
	 */
	public int getNumberOfInnerSteps()
	{
		return this.numberOfInnerSteps;
	}

	/**
	 *  Get's and Set's
	 */
	public double getSearchGradientCosLimit()
	{
		return searchGradientCosLimit;
	}

	/**
	 *  Get's and Set's
	 */
	private boolean isSearchActive()
	{
		return searchActive;
	}

	/**
	 *  Get's and Set's
	 */
	public boolean isSearchConverged()
	{
		return searchConverged;
	}

	/**
	 *  Get's and Set's
	 */
	public boolean isSearchFailed()
	{
		return searchFailed;
	}

	/**
	 *  Get's and Set's
	 */
	public void setEigenValueLimit(double value)
	{
		this.eigenValueLimit = value;
	}

	/**
	 *  Get's and Set's
	 */
	public void setFinishGradientRMSLimit(double value)
	{
		this.finishGradientRMSLimit = value;
	}

	/**
	 *  Get's and Set's
	 */
	public void setMaxNumberOfInnerSteps(int value)
	{
		this.maxNumberOfInnerSteps = value;
	}

	/**
	 *  Get's and Set's
	 */
	public void setMaxNumberOfOuterSteps(int value)
	{
		this.maxNumberOfOuterSteps = value;
	}

	/**
	 *  Get's and Set's
	 */
	public void setSearchGradientCosLimit(double value)
	{
		this.searchGradientCosLimit = value;
	}

	/**
	 *  Get's and Set's
	 */
	public void setSmallOverlapLimit(double value)
	{
		this.smallOverlapLimit = value;
	}

	/**
	 *  Get's and Set's
	 */
	public double getNoEnergyDifference()
	{
		return noEnergyDifference;
	}

	/**
	 *  Get's and Set's
	 */
	public double getStopAtGradientMax()
	{
		return stopAtGradientMax;
	}
	
	public void setStopAtGradientMax(double stopAtGradientMax)
	{
		this.stopAtGradientMax = stopAtGradientMax;
	}
	
	/**
	 *  Get's and Set's
	 */
	public void setNoEnergyDifference(double value)
	{
		this.noEnergyDifference = value;
	}

	/**
	 *  Get's and Set's
	 */
	public FunctionToMinimize getFunction()
	{
		return function;
	}

	public double getMaxStepComponent()
	{
		return this.maxStepComponent;
	}

	public void setMaxStepComponent(double value)
	{
		// A negative value is stored as 0, which turns the cap off.
		this.maxStepComponent = Math.max(0, value);
	}

	public boolean isUseStepCriteria()
	{
		return useStepCriteria;
	}

	public void setUseStepCriteria(boolean useStepCriteria)
	{
		this.useStepCriteria = useStepCriteria;
	}

	public void setChangeCorrector(ChangeCorrector corr)
	{
		this.cc = corr;
	}

	/**
	 * Identity corrector: difference vectors are used exactly as computed.
	 */
	private static class Corr implements ChangeCorrector
	{
		public double[] correct(double[] vector)
		{
			return vector;
		}
	}

	/**
	 * One point with its gradient and function value.
	 */
	private class Storage
	{
		double[] variables = null;
		double[] gradient = null;
		double fValue = Double.POSITIVE_INFINITY;

		Storage(double[] variables, double[] gradient, double fValue)
		{
			this.variables = variables;
			this.gradient = gradient;
			this.fValue = fValue;
		}
	}

	/**
	 * Fixed-capacity history of points, gradients and values. Rows are preallocated and reused,
	 * entries 0 to storageSize − 1 are valid, and subspaceBasis spans their differences from slot
	 * 0.
	 */
	private class HistoryStorage
	{
		private int storageSize = 0;

		private int storageSizeLimit = 0;

		double[][] xStorage = null;

		double[][] gStorage = null;

		double[] valStorage = null;

		private JLinAlg.OrthogonalBasis subspaceBasis = null;

		public HistoryStorage(int aStorageSizeLimit, int length)
		{
			xStorage = new double[aStorageSizeLimit][length];
			gStorage = new double[aStorageSizeLimit][length];
			valStorage = new double[aStorageSizeLimit];
			// Placeholder basis; store replaces it on every insertion.
			subspaceBasis = new JLinAlg.OrthogonalBasis(aStorageSizeLimit - 1);
			storageSizeLimit = aStorageSizeLimit;
			storageSize = 0;
		}

		/**
		 * Only shrinks: larger values are ignored, and the basis is rebuilt after truncation.
		 */
		public void setStorageSize(int newStorageSize)
		{
			if (newStorageSize < this.storageSize)
			{
				this.storageSize = newStorageSize;
				rebuildBasis();
			}
		}

		public int getStorageSize()
		{
			return storageSize;
		}

		/**
		 * Rebuilding may remove more entries whose differences the new basis rejects, so
		 * storageSize can drop further.
		 */
		public void rebuildBasis()
		{
			JLinAlg.OrthogonalBasis aOrthogonalBasis = null;

			if (storageSize > 0)
			{
				aOrthogonalBasis = new JLinAlg.OrthogonalBasis(storageSize, smallOverlapLimit);

				for (int i = 1; i < storageSize; i++)
				{
					if (!aOrthogonalBasis.addVector(cc.correct(JLinAlg.vectSubtract(this.xStorage[i],
							this.xStorage[0]))))
					{
						removeFromStorage(this, i);
						i--;
					}
				}
			}

			subspaceBasis = aOrthogonalBasis;
		}
	}

	public interface VerbosePrinter
	{
		public void print(String textLine);

		public void print(int integer);

		public void print(double decimal);

		public void print(boolean bValue);

		public void println();

		public void println(String textLine);

		public void println(int integer);

		public void println(double decimal);

		public void println(boolean bValue);
	}

	/**
	 * Writes every call to System.err.
	 */
	public static class VerbosePrinterImplementation implements VerbosePrinter
	{
		public void print(String textLine)
		{
			System.err.print(textLine);
		}

		public void print(int integer)
		{
			System.err.print(integer);
		}

		public void print(double decimal)
		{
			System.err.print(decimal);
		}

		public void print(boolean bValue)
		{
			System.err.print(bValue);
		}

		public void println()
		{
			System.err.println();
		}

		public void println(String textLine)
		{
			System.err.println(textLine);
		}

		public void println(int integer)
		{
			System.err.println(integer);
		}

		public void println(double decimal)
		{
			System.err.println(decimal);
		}

		public void println(boolean bValue)
		{
			System.err.println(bValue);
		}
	}

	/**
	 * Forwards every call, the println forms included, to the wrapped printer's print as a string,
	 * and does nothing when no printer is wrapped.
	 */
	public static class VerbosePrinterAdapter implements VerbosePrinter
	{
		private beldetia.marvin.modelling.debug.VerbosePrinter mvp = null;

		public VerbosePrinterAdapter(beldetia.marvin.modelling.debug.VerbosePrinter mvp)
		{
			this.mvp = mvp;
		}

		public void print(String textLine)
		{
			if (mvp == null)
			{
				return;
			}

			this.mvp.print(textLine);
		}

		public void print(int integer)
		{
			if (mvp == null)
			{
				return;
			}

			this.mvp.print("" + integer);
		}

		public void print(double decimal)
		{
			if (mvp == null)
			{
				return;
			}

			this.mvp.print("" + decimal);
		}

		public void print(boolean bValue)
		{
			if (mvp == null)
			{
				return;
			}

			this.mvp.print("" + bValue);
		}

		public void println()
		{
			if (mvp == null)
			{
				return;
			}

			this.mvp.print("");
		}

		public void println(String textLine)
		{
			if (mvp == null)
			{
				return;
			}

			this.mvp.print(textLine);
		}

		public void println(int integer)
		{
			if (mvp == null)
			{
				return;
			}

			this.mvp.print("" + integer);
		}

		public void println(double decimal)
		{
			if (mvp == null)
			{
				return;
			}

			this.mvp.print("" + decimal);
		}

		public void println(boolean bValue)
		{
			if (mvp == null)
			{
				return;
			}

			this.mvp.print("" + bValue);
		}
	}

	/**
	 * run polls isCancelled, reads the current point, gradient and value, and moves the point with
	 * setVariables.
	 */
	public interface FunctionToMinimize
	{
		public boolean isCancelled();

		public double[] getVariables();

		public double getFunctionValue();

		public double[] getFunctionGradient();

		public boolean setVariables(double[] vars);

		public void print();

		public void print(String verboseMessage);
	}

	public static class HessianUpdater
	{
		public final static int SR1_UPDATE = 1;
		public final static int BFGS_UPDATE = 2;
		public final static int UNCONDITIONAL_BFGS_UPDATE = 4;

		private int updateMethod = 0;

		public HessianUpdater(int method)
		{
			this.updateMethod = method;
		}

		public JLinAlg.Matrix update(
				JLinAlg.Matrix hessian,
				double[] step,
				double[] gradientDifference,
				JLinAlg.Matrix eigenVectors)
		{
			return null;
		}
	}

	/**
	 *  Exception thrown on errors of the optimization storage or setup.
	 */
	public class GradientOptimizationException extends Exception
	{
		/**
		 * An inner class, so each instance is tied to an optimizer; thrown for a missing function
		 * and for storage position errors.
		 */
		private static final long serialVersionUID = -8973876294111029202L;

		public GradientOptimizationException()
		{
			super();
		}

		public GradientOptimizationException(String message)
		{
			super(message);
		}
	}

}
