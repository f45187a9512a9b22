/*
 * Base for objective functions handed to a gradient optimizer, holding the shared variable and
 * gradient arrays and the stopping logic. isCancelled combines progress-monitor cancellation, a
 * step limit and a wall-clock limit, and records in statusOpt which one fired. Subclasses supply
 * update, setGr and fillStatus. numericDerivate and checkGradient compare the analytic gradient
 * against central finite differences when debugging is on.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.internals.ChangeCorrector;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.marvin.util.MProgressMonitor;

/**
 * Abstract class. It can be connected to FunctionToMinimize interface
 * It's possible to link to a GradientOptimization object.
 */
abstract class Function implements GradientOptimization.FunctionToMinimize {

    double[] gradient;
    double[] variables;
    private int stepLimit;
    /**
     * A value of -1 means the timer has not started; the first isCancelled call starts it, so time
     * counts from the first poll rather than from construction.
     */
    private long startTime = -1;
    private long timeLimit;
    public MProgressMonitor progressMonitor;
    private int progressBarCounter = 0;
    private int progressBarCounterStart;
    int stepCount = 0;
    Visualizer vis;
    Status statusOpt;

    public Function(int stepLimit, int _timeLimit) {
        this.stepLimit = stepLimit;
        this.timeLimit = _timeLimit;
        statusOpt = new Status();
    }

    public abstract void setGr(GradientOptimization gr);

    public void setProgressMonitor(MProgressMonitor pm) {
        progressMonitor = pm;
    }

    public void setProgressBarCounterStart(int pcStart) {
        progressBarCounterStart = pcStart;
    }

    public void setProgressBarCounter(int pc) {
        progressBarCounter = pc;
    }

    public int getProgressBarCounter() {
        return progressBarCounter;
    }

    public boolean isCancelled() {
        statusOpt.setStepCount(stepCount);
        if (progressMonitor != null) {
            // The bar advances only while the counter is no more than
            // STEPCOUNT_DEFAULT_FOR_PROGRESS_BAR past its start value, so its range stays bounded.
            if (progressBarCounter - progressBarCounterStart <= Alignment.STEPCOUNT_DEFAULT_FOR_PROGRESS_BAR) {
                progressBarCounter++;
                progressMonitor.setProgressValue(progressBarCounter);
            }
            if (progressMonitor.isCanceled()) {
                return true;
            }
        }
        // Stops only when stepCount is exactly equal to the limit.
        if (stepCount == stepLimit) {
            statusOpt.setStepLimitReached(true);
            return true;
        }
        // A negative limit turns timing off; elapsed time is in milliseconds.
        if (timeLimit > -1) {
            if (startTime == -1) {
                startTime = System.currentTimeMillis();
            } else {
                long ct = System.currentTimeMillis() - startTime;
                statusOpt.setTime(ct);
                if (ct > timeLimit) {
                    statusOpt.setTimeLimitReached(true);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * update runs before getVariables, so the variables are read from refreshed state.
     */
    void reset() {
        update();
        getVariables();
    }

    void resetStepCount() {
        stepCount = 0;
        statusOpt.setStepLimitReached(false);
        statusOpt.setTimeLimitReached(false);
    }

    abstract void update();

    public void print() {
    }

    public Status getStatusOpt() {
        return statusOpt;
    }

    public void print(String prep) {
    }

    void setVis(Visualizer vis) {
        this.vis = vis;
    }

    public int getStepCount() {
        return stepCount;
    }

    /**
     * Central difference for each variable: g[i] = (f(x+h) - f(x-h)) / 2h with h = 1e-5. Example:
     * f = x^2 at x = 3 gives (9.00006 - 8.99994) / 2e-5 = 6. Each variable is restored and
     * setVariables called again, so the state ends at the original point. isInsideNumericGradient
     * is true for the whole pass.
     */
    public double[] numericDerivate(double[] g) {
        isInsideNumericGradient = true;

        final double stepLenth = 1.0e-5;
        for (int i = 0; i < g.length; i++) {
            final double origValue = variables[i];
            variables[i] += stepLenth;
            setVariables(variables);
            final double plus = getFunctionValue();

            variables[i] = origValue - stepLenth;
            setVariables(variables);
            final double minus = getFunctionValue();

            final double diff = (plus - minus) / (2.0 * stepLenth);
            g[i] = diff;

            variables[i] = origValue;
            setVariables(variables);
        }

        isInsideNumericGradient = false;
        return g;
    }
    boolean isInsideNumericGradient = false;

    /**
     * Runs only when Alignment.DEBUG is set. NaN or infinite entries throw at once. A mismatch
     * needs both a relative difference above 0.001 and an absolute difference above 1e-6, so
     * near-zero entries with a large relative error are not flagged. Any mismatch prints the whole
     * table and throws.
     */
    void checkGradient() {
        if (Alignment.DEBUG) {
            double[] num = new double[gradient.length];
            num = numericDerivate(num);
            boolean errorSign = false;
            for (int i = 0; i < num.length; i++) {
                if (Double.isNaN(gradient[i]) || Double.isNaN(num[i])) {
                    throw new UnsupportedOperationException(i + "th position of gradient is NAN!!");
                } else if (Double.isInfinite(gradient[i]) || Double.isInfinite(num[i])) {
                    throw new UnsupportedOperationException(i + "th position of gradient is Inf!!");
                } else {
                    double percent = MolGeom.doubleEquals(num[i], gradient[i]);
                    final double absDiff = Math.abs(Math.max(num[i], gradient[i]) - Math.min(num[i], gradient[i]));
                    if ((percent > 0.001) && (absDiff > 1.0e-6)) {

                        errorSign = true;
                    }
                }
            }
            if (errorSign) {
                System.err.println("pos num    anal    diff");
                for (int i = 0; i < num.length; i++) {
                    double percent = MolGeom.doubleEquals(gradient[i], num[i]);
                    System.err.println(i + " " + num[i] + " " + gradient[i] + " "
                            + percent + " " + (gradient[i] / num[i]) + " " + (gradient[i] - num[i]));
                }
                throw new UnsupportedOperationException("Gradient error!!");
            }
        }
    }

    public abstract void fillStatus();

    /**
     * The default corrector returns the proposed step unchanged.
     */
    public ChangeCorrector getChangeCorrector() {

        return new ChangeCorrector() {

            public double[] correct(double[] delta) {
                return delta;
            }
        };
    }

    /**
     * Brings an angle into [-pi, pi] by adding or subtracting full turns. Example: 4 becomes 4 -
     * 2pi, about -2.283.
     */
    static double angleDiff(double val) {
        final double mpi = Math.PI;
        while (val > mpi) {
            val -= mpi * 2;
        }
        while (val < -mpi) {
            val += mpi * 2;
        }
        if (Math.abs(val) > Math.PI) {
            throw new UnsupportedOperationException("d: " + MolGeom.forHumans(val));
        }

        return val;
    }
}
