package beldetia.marvin.uif.util.swing;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

/**
 * Base class of the dialogs: subclasses supply the content and the button bar, this class lays
 * them out, opens and closes the dialog and records whether it was canceled. The OK button calls
 * {@link #apply()} before closing; Cancel, Escape and the window's close box cancel.
 */
public abstract class AbstractDialog extends JDialog {
    private Action okAction;

    private static final long serialVersionUID = 1L;

    private static final String ESCAPE_KEY = "beldetia.marvin.uif.dialog.cancel";

    private boolean built;
    private boolean canceled;

    public AbstractDialog(Frame owner) {
        this(owner, "", true);
    }

    public AbstractDialog(Dialog owner) {
        this(owner, "", true);
    }

    public AbstractDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
        init();
    }

    public AbstractDialog(Dialog owner, String title, boolean modal) {
        super(owner, title, modal);
        init();
    }

    private void init() {
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                doCancel();
            }
        });
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), ESCAPE_KEY);
        getRootPane().getActionMap().put(ESCAPE_KEY, new AbstractAction() {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                doCancel();
            }
        });
    }

    /**
     * Builds the component shown in the middle of the dialog.
     */
    protected abstract JComponent buildContentPanel();

    /**
     * Builds the row of buttons at the bottom of the dialog; may return null for none.
     */
    protected abstract JComponent buildButtonBar();

    /**
     * Builds the dialog content on first call, then shows it centered on its owner. A modal
     * dialog returns when it is closed.
     */
    public void open() {
        canceled = false;
        if (!built) {
            build();
        }
        setLocationRelativeTo(getOwner());
        setVisible(true);
    }

    /**
     * Hides and disposes the dialog.
     */
    public void close() {
        setVisible(false);
        dispose();
    }

    /**
     * Returns true if the dialog was closed by canceling it.
     */
    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Called by the OK button before the dialog closes; subclasses apply their changes here.
     */
    public void apply() {
    }

    protected void doAccept() {
        canceled = false;
        apply();
        close();
    }

    protected void doCancel() {
        canceled = true;
        close();
    }

    private void build() {
        built = true;
        JPanel panel = new JPanel(new BorderLayout(0, 12));
        panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        JComponent content = buildContentPanel();
        if (content != null) {
            panel.add(content, BorderLayout.CENTER);
        }
        JComponent buttons = buildButtonBar();
        if (buttons != null) {
            panel.add(buttons, BorderLayout.SOUTH);
        }
        setContentPane(panel);
        pack();
    }

    protected JComponent buildCloseButtonBar() {
        return buildCloseButtonBar(true);
    }

    /**
     * @param defaultButton whether the close button becomes the default button of the dialog
     */
    protected JComponent buildCloseButtonBar(boolean defaultButton) {
        JButton close = new JButton(new CloseAction());
        if (defaultButton) {
            getRootPane().setDefaultButton(close);
        }
        return buildButtonBar(close);
    }

    /** Returns the action of the OK button, which accepts the dialog. */
    protected Action getOKAction() {
        if (okAction == null) {
            okAction = new AcceptAction();
        }
        return okAction;
    }

    protected JComponent buildOKCancelButtonBar() {
        JButton ok = new JButton(getOKAction());
        JButton cancel = new JButton(new CancelAction());
        getRootPane().setDefaultButton(ok);
        return buildButtonBar(ok, cancel);
    }

    private static JComponent buildButtonBar(JButton... buttons) {
        JPanel bar = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        int width = 0;
        for (JButton button : buttons) {
            width = Math.max(width, button.getPreferredSize().width);
        }
        for (JButton button : buttons) {
            button.setPreferredSize(new java.awt.Dimension(Math.max(width, 75),
                    button.getPreferredSize().height));
            bar.add(button);
        }
        return bar;
    }

    private static String getText(String key) {
        return ResourceBundle.getBundle(AbstractDialog.class.getName()).getString(key);
    }

    private class AcceptAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        AcceptAction() {
            super(getText("ok"));
        }

        public void actionPerformed(ActionEvent e) {
            doAccept();
        }
    }

    private class CancelAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        CancelAction() {
            super(getText("cancel"));
        }

        public void actionPerformed(ActionEvent e) {
            doCancel();
        }
    }

    private class CloseAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        CloseAction() {
            super(getText("close"));
            putValue(Action.MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_C));
        }

        public void actionPerformed(ActionEvent e) {
            canceled = false;
            close();
        }
    }
}
