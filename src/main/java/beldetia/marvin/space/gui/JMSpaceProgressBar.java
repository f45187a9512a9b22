package beldetia.marvin.space.gui;

import beldetia.marvin.space.GraphicScene;
import beldetia.marvin.space.ProgressBarInterface;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Progress bar of the 3D viewer: a message and a bar in a panel placed under the selection
 * tree. The long operations run on the event thread, so each change is painted at once.
 */
public class JMSpaceProgressBar implements ProgressBarInterface {

    private GraphicScene scene;
    private JPanel panel;
    private JLabel messageLabel;
    private JProgressBar bar;
    private String idleMessage;

    /**
     * @param scene the scene whose operations are shown
     * @param message the message shown while no operation runs
     * @param barText the text painted on the bar while no operation runs
     */
    public JMSpaceProgressBar(GraphicScene scene, String message, String barText) {
        this.scene = scene;
        this.idleMessage = message;
        messageLabel = new JLabel(message);
        bar = new JProgressBar(0, 100);
        bar.setStringPainted(true);
        bar.setString(barText);
        panel = new JPanel(new BorderLayout());
        panel.add(messageLabel, BorderLayout.NORTH);
        panel.add(bar, BorderLayout.CENTER);
    }

    /** Returns the panel holding the message and the bar. */
    public JPanel getProgressPanel() {
        return panel;
    }

    public void start() {
        bar.setValue(bar.getMinimum());
        bar.setString(null);
        repaint();
    }

    public void stop() {
        bar.setValue(bar.getMinimum());
        bar.setString(" ");
        messageLabel.setText(idleMessage);
        repaint();
    }

    public void setProgress(int progress) {
        bar.setValue(progress);
        repaint();
    }

    public void setMessage(String message) {
        messageLabel.setText(message);
        repaint();
    }

    public void setMinimum(int min) {
        bar.setMinimum(min);
    }

    public void setMaximum(int max) {
        bar.setMaximum(max);
    }

    private void repaint() {
        if (panel.isShowing()) {
            panel.paintImmediately(panel.getVisibleRect());
        }
    }
}
