package beldetia.marvin.space.gui;

import beldetia.marvin.util.MProgressMonitor;

/**
 * Shows the progress of a reader (file import) on the progress bar of the 3D viewer. The
 * values between the minimum and the maximum are mapped to percents; the operation cannot
 * be cancelled from the bar.
 */
public class JMSpaceProgressMonitor implements MProgressMonitor {

    private JMSpaceProgressBar bar;
    private int min = 0;
    private int max = 100;

    public JMSpaceProgressMonitor(JMSpaceProgressBar bar) {
        this.bar = bar;
    }

    public MProgressMonitor newInstance() {
        return new JMSpaceProgressMonitor(bar);
    }

    public void initProgressMonitor(String note, int min, int max) {
        this.min = min;
        this.max = max;
        if (bar != null) {
            if (note != null) {
                bar.setMessage(note);
            }
            bar.start();
        }
    }

    public void setProgressValue(int value) {
        if (bar == null) {
            return;
        }
        int range = max - min;
        int percent = range > 0 ? (int) (100L * (value - min) / range) : 0;
        bar.setProgress(Math.max(0, Math.min(100, percent)));
    }

    public int getMaximum() {
        return max;
    }

    public void setMaximum(int max) {
        this.max = max;
    }

    public boolean isCanceled() {
        return false;
    }
}
