/*
 * Swing dialog base class that adds two behaviours to every way of constructing it. Escape hides
 * the dialog, and a dialog built from a JPanel is centred on that panel the first time it is
 * shown. Each constructor passes its owner, title, modality and graphics configuration to JDialog
 * and then calls init, which installs the Escape binding.
 */
package beldetia.marvin.space.gui;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/*
 * only handle esc
 */
public class MSpaceDialog extends JDialog {
    /**
     * Field initialisers run after super() returns, so this is still false when each constructor
     * tests it, and init always runs.
     */
    protected boolean mspaceInit = false;
    /**
     * Set after the first centred showing, so later showings keep wherever the user moved the
     * dialog.
     */
    protected boolean positioned = false;
    /**
     * Only the JPanel constructors set this. It is the anchor for centring, not the window owner.
     */
    protected JPanel owner = null;

    public MSpaceDialog ()
                    throws HeadlessException {
        super();
        if (!mspaceInit) {
            init();
        }
    }

    public MSpaceDialog (JPanel owner)
                    throws HeadlessException {
        // The dialog is owned by the panel's nearest Frame ancestor. If there is none, the cast
        // yields null and the dialog has no frame owner.
        super(
            (Frame)SwingUtilities.getAncestorOfClass(
                Frame.class,owner));
        this.owner = owner;
        if (!mspaceInit) {
            init();
        }
    }

    public MSpaceDialog (Dialog owner)
                    throws HeadlessException {
        super(owner);
        if (!mspaceInit) {
            init();
        }
    }

    public MSpaceDialog (Dialog owner, boolean modal)
                    throws HeadlessException {
        super(owner, modal);
        if (!mspaceInit) {
            init();
        }
    }

    public MSpaceDialog (Frame owner)
                    throws HeadlessException {
        super(owner);
        if (!mspaceInit) {
            init();
        }
    }

    public MSpaceDialog (Frame owner, boolean modal)
                    throws HeadlessException {
        super(owner,modal);
        if (!mspaceInit) {
            init();
        }
    }

    public MSpaceDialog (Dialog owner, String title)
                    throws HeadlessException {
        super(owner, title);
        if (!mspaceInit) {
            init();
        }
    }

    public MSpaceDialog (Dialog owner, String title, boolean modal)
                    throws HeadlessException {
        super(owner, title, modal);
        if (!mspaceInit) {
            init();
        }
    }

    public MSpaceDialog (Frame owner, String title)
                    throws HeadlessException {
        super(owner, title);
        if (!mspaceInit) {
            init();
        }
    }


    public MSpaceDialog (JPanel owner,
        String title, boolean modal)
                    throws HeadlessException {
        super((Frame)SwingUtilities.getAncestorOfClass(
                Frame.class,owner),title,modal);
        this.owner = owner;
        if (!mspaceInit) {
            init();
        }
    }

    public MSpaceDialog (Frame frame,
        String title, boolean modal)
                    throws HeadlessException {
        super(frame, title, modal);
        if (!mspaceInit) {
            init();
        }
    }

    public MSpaceDialog (Dialog owner, String title,
                         boolean modal,GraphicsConfiguration gc)
                    throws HeadlessException {
        super(owner, title, modal, gc);
        if (!mspaceInit) {
            init();
        }
    }

    public MSpaceDialog (Frame owner, String title,
                         boolean modal,GraphicsConfiguration gc){
        super(owner, title, modal, gc);
        if (!mspaceInit) {
            init();
        }
    }

    @Override
    public void setVisible (boolean b) {
        // Centres only on the first request to show and only when a panel anchor exists; hiding
        // never changes the position.
        if (!positioned && b && owner != null) {
            setLocationRelativeTo(owner);
            positioned = true;
        }
        super.setVisible(b);
    }

    /**
     * handle esc.
     */
    protected void init () {
        // Every constructor calls init, so an override replaces the Escape binding unless it calls
        // super.init.
        handleEsc();
        mspaceInit = false;
    }

    protected void handleEsc(){
	    JRootPane rootPane = getRootPane();
        // Using the ancestor-of-focused-component map on the root pane makes the binding fire
        // whichever child inside the dialog has focus.
        InputMap im = rootPane.getInputMap(
            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        im.put(KeyStroke.getKeyStroke(
            KeyEvent.VK_ESCAPE,0),"escape");

        ActionMap am = rootPane.getActionMap();
        am.put("escape",
               new AbstractAction(){
			// Escape only hides the dialog and does not dispose it, so it can be shown again with
			// its state intact.
			public void actionPerformed(ActionEvent e){
			    MSpaceDialog.this.
                    setVisible(false);
			}
    	});

    }
}
