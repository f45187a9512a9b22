/*
 * Collects an error or warning message, optional detail text and an optional license exception
 * through string-keyed callback calls, then shows them as a modal dialog on the Swing event
 * thread. Callers send "setMessage", "setException", "setDetails" and "setIsWarning" before
 * "show", because "show" reads those fields when the dialog later runs. Static counters shared by
 * all instances let only one dialog be claimed at a time. While a claimed dialog is pending or
 * open, further "show" calls print their message to standard error instead. A dialog frees the
 * slot after it closes, and only if it is still the claimed one.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.license.LicenseException;
import beldetia.license.LicenseManager;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;

import java.awt.Component;
import java.awt.EventQueue;
import java.io.CharArrayWriter;
import java.io.PrintWriter;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

/**
* Error/warning dialog to show error messages. Class populated from other classes
* using the CallbackIface interface. Display detailed description (stack trace) if
* it exists. It will identify licensing errors, and provide information on how to fix
* them.
*/
public class ExceptionFrame implements CallbackIface {

  private String message = null;
  private String details = null;
  /**
   * Sequence number given out by "show", compared with displayedId when the dialog closes.
   */
  private int myId;
  private Component parentComponent;
  /**
   * Next id to hand out; read and incremented only while holding the class lock.
   */
  private static int currentId = 0;
  private static int displayedId;
  /**
   * True from a successful claim in "show" until that instance's dialog has closed.
   */
  private static boolean displayed = false;
  private boolean isWarning = false;
  /**
   * Set only when "setException" receives a LicenseException; it swaps the error dialog's text for
   * a license panel.
   */
  private LicenseException licExc = null;

  /**
   * Dispatches on the call name and ignores unknown names; always returns null. Each branch casts
   * params to the type it expects, so a wrong type throws ClassCastException.
   */
  public Object callback(String call, Object params) {

    if (call.equals("setMessage")) {
      message = (String)params;

    } else if (call.equals("setException")) {
      // Picks the message in order: an earlier non-empty message, then the throwable's message,
      // then "Unknown error.". Example: setMessage("") then setException(new IOException("disk"))
      // yields "disk".
      String theMessage = message;
      Throwable th = (Throwable)params;
      if (th instanceof LicenseException) {
        licExc = (LicenseException)th;
      }
      if ((theMessage != null) && (theMessage.length() == 0)) {
        theMessage = null;
      }
      if ((theMessage == null) && (th != null)) {
        theMessage = th.getMessage();
      }
      if ((theMessage == null) || (theMessage.length() == 0)) {
        theMessage = "Unknown error.";
      }
      message = theMessage;
      if (th != null) {
        // The stack trace is rendered into memory and replaces any earlier details; a null
        // throwable keeps the old details.
        CharArrayWriter cw = new CharArrayWriter();
        PrintWriter pw = new PrintWriter(cw);
        th.printStackTrace(pw);
        details = cw.toString();
      }

    } else if (call.equals("setDetails")) {
      details = (String)params;

    } else if (call.equals("setIsWarning")) {
      isWarning = ((Boolean)params).booleanValue();

    } else if (call.equals("show")) {
      parentComponent = (Component)params;
      boolean setDisplayed;
      // Locks on the class object because the counters are static, so taking an id and claiming
      // the slot happen as one step.
      synchronized (getClass()) {
        myId = currentId++;
        setDisplayed = !displayed;
        if (setDisplayed) {
          displayedId = myId;
          displayed = true;
        }
      }
      if (setDisplayed) {
        final Runnable r = new Runnable() {
          public void run() {
            ExceptionFrame.this.show();
          }
        };
        // On the event dispatch thread the request is posted from a new short-lived thread;
        // elsewhere it is queued directly. Either way this call returns before the dialog appears.
        if (EventQueue.isDispatchThread()) {
          new Thread() {
            public void run() {
              EventQueue.invokeLater(r);
            }
          }.start();
        } else {
          EventQueue.invokeLater(r);
        }
      } else {
        // Slot already taken: only the message goes to standard error, and details are dropped.
        String theMessage = message;
        if (theMessage != null) {
          System.err.println(theMessage);
        }
      }
    }
    return null;
  }

  /**
   * Runs on the event thread and blocks until the modal dialogs close. A warning without details
   * gets a plain message box, a warning with details gets a details button, and every error goes
   * through runErrorDialog.
   */
  private void show() {
    if (isWarning) {
      if (details == null) {
        JOptionPane.showMessageDialog(parentComponent, message, "Warning",
                                      JOptionPane.WARNING_MESSAGE);
      } else {
        this.runWarningDialog();
      }
    } else {
      this.runErrorDialog();
    }
  
    // Frees the slot only if this instance still holds it, compared by id.
    synchronized (getClass()) {
      if (displayedId == myId) {
        displayed = false;
      }
    }
  }

  private void runErrorDialog() {
    // JOptionPane accepts any Object as the message, so the license panel component can replace
    // the text.
    Object message2 = message;
    if (licExc != null) {    
      message2 = LicenseManager.getLicenseExceptionPanel(licExc);
    }
    if (details == null) {
      Object[] options = new Object[1];
      options[0] = MolPanel.getLabelResource(MolPanel.GRESOURCES, "ok");
      JOptionPane.showOptionDialog(parentComponent,
                                   message2,
                                   "Error",
                                   JOptionPane.DEFAULT_OPTION,
                                   JOptionPane.ERROR_MESSAGE,
                                   null,
                                   options,
                                   options[0]);
    } else {
      Object[] options = new Object[2];
      options[0] = MolPanel.getLabelResource(MolPanel.GRESOURCES, "ok");
      options[1] = "Stack Trace";
      int selected = JOptionPane.showOptionDialog(parentComponent,
                                   message2,
                                   "Error",
                                   JOptionPane.DEFAULT_OPTION,
                                   JOptionPane.ERROR_MESSAGE,
                                   null,
                                   options,
                                   options[0]);
      // Index 1 is the "Stack Trace" button; closing the dialog returns -1, which skips the trace.
      if (selected == 1) {
        final JTextArea detailText = new JTextArea(details);
        detailText.setEditable(false);
        // A null background makes the read-only text area take its parent's background.
        detailText.setBackground(null);
        Object[] options2 = new Object[1];
        options2[0] = options[0];
        JOptionPane.showOptionDialog(parentComponent,
                                     detailText,
                                     "Stack Trace",
                                     JOptionPane.DEFAULT_OPTION,
                                     JOptionPane.ERROR_MESSAGE,
                                     null,
                                     options2,
                                     options2[0]);
      }
    }
  }

  /**
   * Reached only when details are non-null; shows the details only if the user picks the second
   * button.
   */
  private void runWarningDialog() {
    Object[] options = new Object[2];
    options[0] = MolPanel.getLabelResource(MolPanel.GRESOURCES, "ok");
    options[1] = MolPanel.getLabelResource(MolPanel.GRESOURCES, "details");
    int selected = JOptionPane.showOptionDialog(parentComponent,
                                 message,
                                 "Warning",
                                 JOptionPane.DEFAULT_OPTION,
                                 JOptionPane.WARNING_MESSAGE,
                                 null,
                                 options,
                                 options[0]);

    if (selected == 1) {
      final JTextArea detailText = new JTextArea(details);
      detailText.setEditable(false);
      detailText.setBackground(null);
      Object[] options2 = new Object[1];
      options2[0] = options[0];
      JOptionPane.showOptionDialog(parentComponent,
                                   detailText,
                                   "Warning: " + (String)options[1],
                                   JOptionPane.DEFAULT_OPTION,
                                   JOptionPane.WARNING_MESSAGE,
                                   null,
                                   options2,
                                   options2[0]);
    }
  }
}
