package beldetia.marvin.modelling.util;

import beldetia.marvin.util.MProgressMonitor;

/**
 * Progress monitor helpers: forking one monitor into weighted parts, and adapting a
 * {@link MProgressMonitor} of the GUI to a {@link ProgressMonitor}.
 */
public class ProgressTools {

    /** Resolution of the parent monitor of forked parts. */
    private static final int FORK_SCALE = 1000000;

    private ProgressTools() {
    }

    /**
     * Splits a progress monitor into parts of the given weights. Each part is initialized and
     * set on its own scale; the parent shows the weighted sum of the parts' fractions.
     * Parts of a null parent, or of a cancelled canceller, report nothing.
     *
     * @param parent the monitor to split, may be null
     * @param weights the weights of the parts
     * @param canceller stops the reports when cancelled, may be null
     * @return the parts, one for each weight
     */
    public static ProgressMonitor[] forkPM(final ProgressMonitor parent, double[] weights,
                                           final SimpleCanceller canceller) {
        double sum = 0;
        for (int i = 0; i < weights.length; i++) sum += weights[i];
        final double[] share = new double[weights.length];
        for (int i = 0; i < weights.length; i++) {
            share[i] = sum > 0 ? weights[i] / sum : 1.0 / weights.length;
        }
        final double[] fraction = new double[weights.length];
        if (parent != null) parent.init(FORK_SCALE);
        ProgressMonitor[] r = new ProgressMonitor[weights.length];
        for (int i = 0; i < r.length; i++) {
            final int k = i;
            r[i] = new ProgressMonitor() {
                private int max = 0;

                public void init(int maxValue) {
                    max = maxValue;
                    update(0);
                }

                public void set(int value) {
                    update(max > 0 ? Math.min(1.0, (double) value / max) : 0);
                }

                public void close() {
                    update(1.0);
                }

                private void update(double f) {
                    if (parent == null || (canceller != null && canceller.isCancelled())) return;
                    synchronized (fraction) {
                        fraction[k] = f;
                        double p = 0;
                        for (int j = 0; j < fraction.length; j++) p += share[j] * fraction[j];
                        parent.set((int) (p * FORK_SCALE));
                    }
                }
            };
        }
        return r;
    }

    /**
     * Shows a {@link ProgressMonitor}'s progress on a GUI {@link MProgressMonitor}; the given
     * timeout canceller is stopped when this holder is closed, and it reports cancellation
     * when the GUI monitor was cancelled.
     */
    public static class MProgressMonitorHolder implements ProgressMonitor {

        private final MProgressMonitor pmon;
        private final String note;
        private final SimpleCanceller canceller;

        public MProgressMonitorHolder(MProgressMonitor pmon, String note, SimpleCanceller canceller) {
            this.pmon = pmon;
            this.note = note;
            this.canceller = canceller;
            if (canceller instanceof TimeoutCancellerImpl) {
                ((TimeoutCancellerImpl) canceller).setMonitor(this);
            }
        }

        public void init(int maxValue) {
            pmon.initProgressMonitor(note, 0, maxValue);
        }

        public void set(int value) {
            pmon.setProgressValue(value);
        }

        public void close() {
            if (canceller instanceof TimeoutCancellerImpl) {
                ((TimeoutCancellerImpl) canceller).stopPing();
            }
            pmon.setProgressValue(pmon.getMaximum());
        }

        boolean isCanceled() {
            return pmon.isCanceled();
        }
    }
}
