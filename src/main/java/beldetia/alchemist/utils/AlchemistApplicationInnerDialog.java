/*
 * Base for dialogs shown inside the application window as a fading glass page, with either an Ok
 * and Cancel pair or a single Close button in a row along the bottom. Each constructor stores its
 * actions before building the panel, because that row only gets a button for each action that is
 * non-null. Every button runs the same hide action, which forwards the click to the matching
 * caller action and then hides the page. When the fade property goes from -1 to 0, the application
 * is asked to hide the inner dialog.
 */
package beldetia.alchemist.utils;

import beldetia.alchemist.AlchemistApplication;
import beldetia.alchemist.AlchemistGlassPage;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class AlchemistApplicationInnerDialog extends AlchemistGlassPage {
    private static final long serialVersionUID = -5459818957972696228L;
    private Action acceptAction = null;
    private Action cancelAction = null;
    private Action closeAction = null;
    private JButton acceptButton = null;
    private JButton cancelButton = null;
    private JButton closeButton = null;
    private AlchemistApplication application = null;
    private JPanel mainPanel = null;
    private AlchemistLabel messageLabel = null;
    /**
     * Shared by every button: the event source picks which caller action runs, and the page is
     * hidden after it in all cases, so the caller action still runs while the dialog is visible.
     */
    private AbstractAction hideAction = new AbstractAction() {

        private static final long serialVersionUID = -4947793749420545455L;

        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == acceptButton) {
                acceptAction.actionPerformed(e);
            }
            if (e.getSource() == cancelButton) {
                cancelAction.actionPerformed(e);
            }
            if (e.getSource() == closeButton) {
                closeAction.actionPerformed(e);
            }
            setVisible(false);
        }

    };

    /**
     * Places the subclass content above the button row, in the centre of the main panel.
     */
    protected void setMainComponent(JComponent component) {
        getMainPanel().add(component, BorderLayout.CENTER);
    }

    /**
     * Sets whether Cancel and Close are enabled when updateButtons runs; true here, so they stay
     * enabled unless a subclass overrides it.
     */
    protected boolean isClosable() {
        return true;
    }

    /**
     * Dialog which appears inside the application window.
     * 
     * @param application
     * @param acceptAction
     * @param cancelAction
     */
    public AlchemistApplicationInnerDialog(AlchemistApplication application, Action acceptAction, Action cancelAction) {
        super();
        this.acceptAction = acceptAction;
        this.cancelAction = cancelAction;
        this.application = application;
        // Must run after the actions are stored, since getMainPanel adds a button only for an
        // action that is non-null.
        initialize();
    }

    public AlchemistApplicationInnerDialog(AlchemistApplication application, Action closeAction) {
        super();
        this.application = application;
        this.closeAction = closeAction;
        initialize();
    }

    /**
     * Initialize the enclosing dialog.
     */
    private void initialize() {
        addPropertyChangeListener("AlchemistGlassPage_Fade",
            new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    // Reacts only to a change of the fade property from -1 to 0; other fade values
                    // are ignored.
                    if ((Integer)evt.getOldValue() == -1 && (Integer)evt.getNewValue() == 0) {
                        if (application != null) {
                            application.hideInnerDialog();
                        }
                    }
                }
            });
        this.setLayout(new BorderLayout());
        setFadingEnabled(true);
        this.setVisible(false);
        this.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.GRAY));
        this.add(getMainPanel(), java.awt.BorderLayout.CENTER);
    }

    private JPanel getMainPanel() {
        if (mainPanel == null) {
            // Column 1 grows to hold the message label, columns 3 and 5 hold the buttons, and the
            // first row is a 2dlu gap above them.
            FormLayout layout = new FormLayout(
                    "fill:default:grow, 2dlu, pref, 2dlu, pref, 4dlu","2dlu, pref");
            // Grouping columns 3 and 5 gives Ok and Cancel equal widths.
            layout.setColumnGroups(new int[][] {{3,5}});
            CellConstraints cc = new CellConstraints();
            mainPanel = new javax.swing.JPanel();
            mainPanel.setLayout(new BorderLayout());
            mainPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
            JPanel control = new JPanel();
            control.setLayout(layout);
            control.add(getMessageLabel(),cc.xy(1,2));
            if (acceptAction != null) {
                control.add(getAcceptButton(),cc.xy(3,2));
            }
            if (cancelAction != null) {
                control.add(getCancelButton(),cc.xy(5,2));
            }
            // Close takes column 5, the same cell as Cancel; the close-only constructor leaves
            // cancelAction null, so the two are never both added there.
            if (closeAction != null) {
                control.add(getCloseButton(),cc.xy(5,2));
            }
            mainPanel.add(control,BorderLayout.SOUTH);
        }
        return mainPanel;
    }
    


    /**
     * Created hidden, so no message shows until a caller makes the label visible.
     */
    protected AlchemistLabel getMessageLabel() {
        if (messageLabel == null) {
            messageLabel = new AlchemistLabel();
            messageLabel.setVisible(false);
        }
        return messageLabel;
    }

    private JButton getAcceptButton() {
        if (acceptButton == null) {
            // The text set after construction replaces any text the button took from hideAction.
            acceptButton = new JButton(hideAction);
            acceptButton.setText("Ok");
        }
        return acceptButton;
    }

    private JButton getCancelButton() {
        if (cancelButton == null) {
            cancelButton = new JButton(hideAction);
            cancelButton.setText("Cancel");
        }
        return cancelButton;
    }

    private JButton getCloseButton() {
        if (closeButton == null) {
            closeButton = new JButton(hideAction);
            closeButton.setText("Close");
        }
        return closeButton;
    }

    /**
     * Buttons not yet created are skipped; Ok follows isCorrect while Cancel and Close follow
     * isClosable, so call this whenever either result may have changed.
     */
    protected void updateButtons() {
        if (acceptButton != null) {
            acceptButton.setEnabled(isCorrect());
        }
        if (cancelButton != null) {
            cancelButton.setEnabled(isClosable());
        }
        if (closeButton != null) {
            closeButton.setEnabled(isClosable());
        }
    }


    @Override
    public void enterPage(AlchemistState state) {

    }

    /**
     * Valid by default, so Ok stays enabled after updateButtons.
     */
    @Override
    public boolean isCorrect() {
        return true;
    }

    @Override
    public void leavePage(AlchemistState state) {

    }



}
