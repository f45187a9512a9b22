/*
 * Base panel for one page of a step-by-step flow. Subclasses say whether the page's input is
 * acceptable, react to entering and leaving with a shared state object, and ask to move on by
 * firing a property change through the page's own notifier. The page can show a help panel in the
 * north slot and a status area in the south slot, but only while its layout is a BorderLayout. The
 * south panel holds either a text label or a progress row made of a label, a bar and a cancel
 * button, and the showProgressBar and hideProgressBar methods swap one for the other. Each
 * sub-component is built on first use and then reused.
 */
package beldetia.alchemist;

import beldetia.alchemist.utils.AlchemistState;
import beldetia.alchemist.utils.HelpTextPanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.event.SwingPropertyChangeSupport;

public abstract class AlchemistPage extends JPanel {
    
	private static final long serialVersionUID = -3963996127180616976L;
	/**
	 * Listeners added here receive the PROPERTY_KEY_MOVE_NEXT events, with this page as the event
	 * source.
	 */
	private SwingPropertyChangeSupport notifier = new SwingPropertyChangeSupport(this);
    private boolean pageEnabled = true;
    
    private JPanel pnlTop = null;
    /**
     * Records whether pnlTop is currently added, so setTopTextVisible only adds or removes on a
     * real change.
     */
    private boolean topIsVisible = false;
    
    private boolean bottomIsVisible = false;
    private JPanel pnlBottom = null;
    private JLabel lblBottom = null;
    
    private JProgressBar progressBar = null;
    private JLabel progressLabel = null;
    private JPanel progressPanel = null;
    
    public static final String PROPERTY_KEY_MOVE_NEXT = "AlchemistPage_MoveNext";
    
    private JButton cancelButton = null;
    
    public abstract boolean isCorrect();
        
    public void setTopText(String title, String text) {
    	// The help panel is created only once, so later calls with a different title or text leave
    	// the existing panel unchanged.
    	if (pnlTop == null) {
    		pnlTop = HelpTextPanelFactory.getNewHelpTextPanel(title, text);
    	}
    }
    
    public void setTopTextVisible(boolean visible) {
        // Does nothing unless the layout is a BorderLayout, the requested state differs from the
        // current one, and setTopText has already built the panel, so calling this before
        // setTopText is silently ignored.
        if ((getLayout() instanceof BorderLayout) && (visible != topIsVisible) && (pnlTop != null)) {
            if (visible) {
                add(pnlTop, BorderLayout.NORTH);
            } else {
                remove(pnlTop);
            }
            updateUI();
            topIsVisible = visible;
        }
    }
    
    private JLabel getBottomTextLabel() {
        if (lblBottom == null) {
            lblBottom = new JLabel();
            lblBottom.setFont(new Font("Arial", Font.PLAIN, 12));
            lblBottom.setBackground(Color.WHITE);
            lblBottom.setForeground(Color.BLACK);
            lblBottom.setOpaque(true);
        }
        return lblBottom;
    }
    
    private JPanel getBottomPanel() {
        if (pnlBottom == null) {
            pnlBottom = new JPanel();
            pnlBottom.setLayout(new BorderLayout());
            // A 1-pixel black line along the top edge only, plus 5 pixels of padding on every
            // side, separates the status area from the page content.
            pnlBottom.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(1, 0, 0, 0, Color.BLACK),
                    BorderFactory.createEmptyBorder(5, 5, 5, 5)));
            pnlBottom.add(getBottomTextLabel(), BorderLayout.NORTH);
            pnlBottom.setBackground(Color.WHITE);
        }
        return pnlBottom;
    }
    
    /**
     * The text changes even while the panel is hidden or replaced by the progress row, and it
     * shows once the label is back.
     */
    public void setBottomText(String bottomText) {
        getBottomTextLabel().setText(bottomText);
    }
    
    public void setBottomTextVisible(boolean visible) {
        // Unlike the top panel, this needs no earlier setup, because getBottomPanel creates the
        // panel on demand.
        if ((getLayout() instanceof BorderLayout) && (visible != bottomIsVisible)) {
            if (visible) {
                add(getBottomPanel(), BorderLayout.SOUTH);
            } else {
                remove(getBottomPanel());
            }
            bottomIsVisible = visible;
            updateUI();
        }
    }
    
    public boolean isBottomTextVisible() {
        return bottomIsVisible;
    }
    
    public boolean isTopTextVisible() {
        return topIsVisible;
    }
    
    public boolean isPageEnabled() {
        return pageEnabled;
    }
    
    /**
     * The flag is only stored here and is not read anywhere in this class.
     */
    public void setPageEnabled(boolean pageEnabled) {
        this.pageEnabled = pageEnabled;
    }
    
    public abstract void enterPage(AlchemistState state);
    public abstract void leavePage(AlchemistState state);
    
    public void performLeavePage() {
        // Both old and new values are null, and PropertyChangeSupport drops only events whose
        // equal old and new values are non-null, so this event always reaches the listeners.
        getNotifier().firePropertyChange(PROPERTY_KEY_MOVE_NEXT, null, null);
    }
    
    public SwingPropertyChangeSupport getNotifier() {
        return notifier;
    }
    
    private JLabel getProgressLabel() {
        if (progressLabel == null) {
            progressLabel = new JLabel();
            progressLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
            progressLabel.setFont(new Font("Arial", Font.PLAIN, 12));
            progressLabel.setOpaque(false);
        }
        return progressLabel;
    }
    
    private JProgressBar getProgressBar() {
        if (progressBar == null) {
            progressBar = new JProgressBar();
            // The 0 to 100 range matches the clamping done in both updateProgressBar methods.
            progressBar.setMaximum(100);
            progressBar.setMinimum(0);
            progressBar.setValue(0);
            progressBar.setOpaque(false);
            progressBar.setForeground(Color.GRAY);
            // With string painting on, the bar shows its own percentage text unless setString
            // supplies other text.
            progressBar.setStringPainted(true);
        }
        return progressBar;
    }
    
    private JPanel getProgressPanel() {
        if (progressPanel == null) {
            progressPanel = new JPanel();
            progressPanel.setLayout(new BoxLayout(progressPanel, BoxLayout.X_AXIS));
            progressPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
            progressPanel.add(getProgressLabel());
            progressPanel.add(getProgressBar());
            progressPanel.setOpaque(false);
            // The cancel button starts hidden, and only the two-argument showProgressBar makes it
            // visible.
            progressPanel.add(getCancelButton(), null);
        }
        return progressPanel;
    }
    
    /**
     * Resets the bar to 0 and swaps the text label for the progress row, while the bottom panel
     * itself still has to be shown with setBottomTextVisible.
     */
    public void showProgressBar(String progressLabelText) {
        getProgressLabel().setText(progressLabelText);
        getProgressBar().setValue(0);
        getBottomPanel().remove(getBottomTextLabel());
        // The row is added without a constraint, so BorderLayout places it in the centre.
        getBottomPanel().add(getProgressPanel());
        getBottomPanel().updateUI();
    }
    
    public void showProgressBar(String progressLabelText, Action cancelAction) {
        showProgressBar(progressLabelText);
        // setAction replaces the button text with the action's name, so the text is set back to
        // Cancel afterwards.
        getCancelButton().setAction(cancelAction);
        getCancelButton().setText("Cancel");
        getCancelButton().setVisible(true);
    }
    
    public void hideProgressBar() {
        // Hiding the button undoes the cancel variant, so a later one-argument showProgressBar
        // shows no button.
        getCancelButton().setVisible(false);
        getBottomPanel().remove(getProgressPanel());
        getBottomPanel().add(getBottomTextLabel());
        getBottomPanel().updateUI();
    }
    
    public void updateProgressBar(int percent) {
        // Clamps the value to 0..100, so 130 becomes 100 and -5 becomes 0.
        int newPercent = percent;
        if (percent < 0) newPercent = 0;
        if (percent > 100) newPercent = 100;
        getProgressBar().setValue(newPercent);
        // Clearing the custom string left by the float variant returns the bar to its default
        // percentage text.
        if (getProgressBar().getString() != null) {
            getProgressBar().setString(null);
        }
    }
    
    public void updateProgressBar(float percent) {
        // The value is truncated before clamping, so 42.7 shows 42 with the text "42%", and
        // anything above 100 becomes 100.
        int newPercent = (int)percent;
        if (percent < 0) newPercent = 0;
        if (percent > 100) newPercent = 100;
        getProgressBar().setValue(newPercent);
        getProgressBar().setString(String.valueOf(newPercent) + "%");
    }
    
    public void setGlassPane(Component component) {
        // The page must sit inside a root pane, because before that getRootPane returns null and
        // this call fails.
        getRootPane().setGlassPane(component);
    }
    
    public Component getGlassPane() {
        return getRootPane().getGlassPane();
    }
    
    private JButton getCancelButton() {
        if (cancelButton == null) {
            cancelButton = new JButton();
            cancelButton.setText("Cancel");
            cancelButton.setVisible(false);
        }
        return cancelButton;
    }
}
