/*
 * Shows a modal error dialog with a short message and, when an exception is given, a Details
 * button that reveals its stack trace. Each public showError overload builds a new instance,
 * parented to a Frame, a Dialog or nothing, and hands it to the private showError, which defers
 * the work to the Swing event thread. There initializeAndShow loads the shared icon, builds the
 * lazily created panels through getPnlContainer, fills in the texts and shows the dialog. The
 * Details listener then swaps the stack-trace scroll pane in and out of the message panel,
 * tracking which layout is showing in the removed flag.
 */
package beldetia.alchemist;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;

/**
 * A modal error dialog, optionally showing the stack trace of an exception
 * 
 * 
 */
public class AlchemistError {

	private static final long serialVersionUID = 5808183940665721300L;

	private JTextPane txtErrorDesc = null;
	private JPanel pnlTop = null;
	private JButton buttDetails = null;
	private Exception exception = null;
	private String errorMessage = null;
	/**
	 * True while the stack-trace scroll pane is not in pnlMessage; the dialog starts this way and
	 * each Details click flips it.
	 */
	private boolean removed = true;
	private JPanel pnlContainer = null;
	private JButton buttOk = null;
	private JPanel pnlButtons = null;
	private JPanel pnlIcon = null;
	private JPanel pnlMessage = null;
	private JScrollPane jScrollPane = null;
	/**
	 * Static, so the icon loaded by the first dialog is reused by every later one; loadImages only
	 * reads the resource while this is still null.
	 */
	private static Image errorIcon = null;
	private JTextPane txtError = null;
	/**
	 * Created by the constructor, so its owner and modality are fixed before any content is built.
	 */
	private JDialog errorDialog = null;

	/**
	 * Each overload makes a fresh instance, so every call gets its own dialog; null is passed for
	 * whichever of message or exception the overload lacks.
	 */
	public static void showError(String humanReadableErrorMessage) {
		AlchemistError alchemistError = new AlchemistError();
		showError(alchemistError, humanReadableErrorMessage, null);
	}
	
	public static void showError(Exception exception) {
		AlchemistError alchemistError = new AlchemistError();
		showError(alchemistError, null, exception);
	}

	public static void showError(String humanReadableErrorMessage, Exception exception) {
		AlchemistError alchemistError = new AlchemistError();
		showError(alchemistError, humanReadableErrorMessage, exception);
	}

	public static void showError(Frame parentFrame, String humanReadableErrorMessage) {
		AlchemistError alchemistError = new AlchemistError(parentFrame);
		showError(alchemistError, humanReadableErrorMessage, null);
	}
	
	public static void showError(Frame parentFrame, Exception exception) {
		AlchemistError alchemistError = new AlchemistError(parentFrame);
		showError(alchemistError, null, exception);
	}

	public static void showError(Frame parentFrame, String humanReadableErrorMessage, Exception exception) {
		AlchemistError alchemistError = new AlchemistError(parentFrame);
		showError(alchemistError, humanReadableErrorMessage, exception);
	}
	
	public static void showError(Dialog parentDialog, String humanReadableErrorMessage) {
		AlchemistError alchemistError = new AlchemistError(parentDialog);
		showError(alchemistError, humanReadableErrorMessage, null);
	}
	
	public static void showError(Dialog parentDialog, Exception exception) {
		AlchemistError alchemistError = new AlchemistError(parentDialog);
		showError(alchemistError, null, exception);
	}

	public static void showError(Dialog parentDialog, String humanReadableErrorMessage, Exception exception) {
		AlchemistError alchemistError = new AlchemistError(parentDialog);
		showError(alchemistError, humanReadableErrorMessage, exception);
	}
	
	/**
	 * The message and exception are assigned inside the Runnable so that all work on the dialog
	 * happens on the event thread, whatever thread called showError; since the dialog is modal,
	 * the Runnable does not return until the dialog is closed.
	 */
	private static void showError(AlchemistError error, String message, Exception exception) {
		final AlchemistError aError = error;
		final String msg = message;
		final Exception ex = exception;
		SwingUtilities.invokeLater(new Runnable(){ 
			public void run(){
				aError.errorMessage = msg;
				aError.exception = ex;
				aError.initializeAndShow();
			}} );
	}


	/**
	 * Constructor
	 * @param parentFrame
	 */
	private AlchemistError(final Frame parentFrame)
	{		
		//Set the dialog not to disappear on click, i.e make a modal dialog
		errorDialog = new JDialog(parentFrame,true);
	}
	
	/**
	 * Constructor
	 * @param parentDialog
	 */
	private AlchemistError(final Dialog parentDialog)
	{		
		//Set the dialog not to disappear on click, i.e make a modal dialog
		errorDialog = new JDialog(parentDialog,true);
	}
	
	/**
	 * With no owner the dialog is made modal through setModal, because the no-argument JDialog
	 * constructor takes no modal flag.
	 */
	private AlchemistError()
	{		
		//Set the dialog not to disappear on click, i.e make a modal dialog
		errorDialog = new JDialog();
		errorDialog.setModal(true);
	}

	private void loadImages() {
		if(errorIcon==null) {
			//Create a MediaTracker object which will keep track of all the images which need to be loaded.
			MediaTracker mediaTracker = new MediaTracker(errorDialog);
			// The path is resolved relative to this class's package by getResource.
			errorIcon = errorDialog.getToolkit().getImage(getClass().getResource("images/critical_error.gif"));
			//Add the error icon
			mediaTracker.addImage(errorIcon, 0);
			try {
				// Blocks until the icon is loaded so the first paint of pnlIcon can draw it; an
				// interrupt just ends the wait.
				mediaTracker.waitForAll();
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Builds the dialog, fills in the message and stack trace and shows it
	 */
	private void initializeAndShow()
	{
		loadImages();
		errorDialog.setSize(new Dimension(400, 130));
		// getPnlContainer must run before buttDetails, txtErrorDesc and txtError are used below,
		// because it is what creates them through the lazy getters.
		errorDialog.setContentPane(getPnlContainer());
		errorDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// A null reference centres the dialog on the screen.
		errorDialog.setLocationRelativeTo(null);
		errorDialog.setTitle("Alchemist Error");
		// Details is only offered when there is a stack trace to reveal.
		buttDetails.setVisible(exception!=null);
		if(exception!=null) {
			ByteArrayOutputStream messageStream = new ByteArrayOutputStream();
		    PrintWriter messageWriter = new PrintWriter(messageStream);
		    // The trace is printed into an in-memory stream; closing the writer flushes it so
		    // toString sees the whole text.
		    exception.printStackTrace(messageWriter);
		    messageWriter.close();
		    String message = messageStream.toString();
			txtErrorDesc.setText (message);
			// An explicit message wins; otherwise the exception's own message is used, which may
			// itself be null and then leaves txtError empty.
			if(errorMessage == null) 
				errorMessage = exception.getMessage();
		}
		if(errorMessage!=null) {
			txtError.setText(errorMessage);
		}
		errorDialog.setVisible(true);
	}
	

	/**
	 * This method initializes txtErrorDesc	
	 * 	
	 * @return javax.swing.JTextPane	
	 */
	private JTextPane getTxtErrorDesc() {
		if (txtErrorDesc == null)
		{
			txtErrorDesc = new JTextPane();
			txtErrorDesc.setEditable(false);
			txtErrorDesc.setOpaque(false);
			txtErrorDesc.setVisible(true);
		}
		return txtErrorDesc;
	}

	/**
	 * This method initializes pnlTop	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getPnlTop() {
		if (pnlTop == null)
		{
			pnlTop = new JPanel();
			pnlTop.setLayout(new BorderLayout());
			pnlTop.setBorder(BorderFactory.createEmptyBorder(0,5,0,5));
			pnlTop.add(getTxtError(), BorderLayout.NORTH);
		}
		return pnlTop;
	}

	/**
	 * This method initializes buttDetails	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getButtDetails() {
		if (buttDetails == null)
		{
			buttDetails = new JButton();
			buttDetails.setText("Details");
			buttDetails.setVisible(true);
			buttDetails.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// When the trace is showing it is taken out and pnlTop returns to the centre;
					// otherwise pnlTop moves to the north and the scroll pane fills the centre
					// below it.
					if(!removed) {
						pnlMessage.remove(jScrollPane);
						pnlMessage.remove(pnlTop);
						pnlMessage.add(pnlTop, BorderLayout.CENTER);
					}
					else {
						pnlMessage.remove(pnlTop);
						pnlMessage.add(jScrollPane, BorderLayout.CENTER);
						pnlMessage.add(pnlTop, BorderLayout.NORTH);
					}
					removed = !removed;
					// Refreshes the container so the new arrangement of components is laid out and
					// drawn.
					pnlContainer.updateUI();
				}
			});
		}
		return buttDetails;
	}

	/**
	 * This method initializes pnlContainer	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getPnlContainer() {
		if (pnlContainer == null)
		{
			pnlContainer = new JPanel();
			pnlContainer.setLayout(new BorderLayout());
			pnlContainer.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
			pnlContainer.add(getPnlButtons(), BorderLayout.EAST);
			pnlContainer.add(getPnlIcon(), BorderLayout.WEST);
			pnlContainer.add(getPnlMessage(), BorderLayout.CENTER);
		}
		return pnlContainer;
	}

	/**
	 * This method initializes buttOk	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getButtOk() {
		if (buttOk == null)
		{
			buttOk = new JButton();
			buttOk.setText("Close");
			buttOk.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					errorDialog.dispose();
				}
			});
		}
		return buttOk;
	}

	/**
	 * This method initializes pnlButtons	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getPnlButtons() {
		if (pnlButtons == null)
		{
			pnlButtons = new JPanel();
			// The nested getPnlButtons call returns the panel just assigned, since the field is
			// already non-null, so the BoxLayout targets this same panel and stacks Close above
			// Details.
			pnlButtons.setLayout(new BoxLayout(getPnlButtons(), BoxLayout.Y_AXIS));
			pnlButtons.add(getButtOk(), null);
			pnlButtons.add(getButtDetails(), null);
		}
		return pnlButtons;
	}

	/**
	 * This method initializes pnlIcon	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getPnlIcon() {
		if (pnlIcon == null)
		{
			pnlIcon = new JPanel()
			{
				private static final long serialVersionUID = -7272715283502135747L;

				@Override
				public void paintComponent(Graphics g) {
					// Draws the shared icon 5 pixels in from the corner of a column held at 42
					// pixels wide by the sizes set below.
					g.drawImage(errorIcon, 5, 5, null);
					super.paintComponent(g);
				}
			};
			pnlIcon.setMaximumSize(new java.awt.Dimension(42,32767));
			pnlIcon.setPreferredSize(new java.awt.Dimension(42,10));
			pnlIcon.setMinimumSize(new java.awt.Dimension(42,10));
			pnlIcon.setOpaque(false);
		}
		return pnlIcon;
	}

	/**
	 * This method initializes pnlMessage	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getPnlMessage() {
		if (pnlMessage == null)
		{
			pnlMessage = new JPanel();
			pnlMessage.setLayout(new BorderLayout());
			pnlMessage.add(getPnlTop(), BorderLayout.CENTER);
			// The scroll pane is created here but not added; it only joins pnlMessage when Details
			// is pressed.
			jScrollPane = getJScrollPane();
		}
		return pnlMessage;
	}

	/**
	 * This method initializes jScrollPane	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getJScrollPane() {
		if (jScrollPane == null)
		{
			jScrollPane = new JScrollPane(getTxtErrorDesc());
			// An empty 5-pixel margin around a lowered bevel frames the stack trace.
			jScrollPane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5,5,5,5),BorderFactory.createBevelBorder(BevelBorder.LOWERED)));
		}
		return jScrollPane;
	}

	/**
	 * This method initializes txtError	
	 * 	
	 * @return javax.swing.JTextPane	
	 */
	private JTextPane getTxtError() {
		if (txtError == null)
		{
			txtError = new JTextPane();
			txtError.setOpaque(false);
			txtError.setEditable(false);
			txtError.setFont(new java.awt.Font("MS Sans Serif", Font.BOLD, 11));
		}
		return txtError;
	}
}
