/*
 * Displays the progress of a long task in a non-modal dialog with a message label, an optional
 * note label, a progress bar, an optional remaining-time label and one Cancel button. The
 * constructor builds and shows the dialog at once. The worker then calls setProgress, setNote,
 * setText or setMaximum, which pass the value to the ProgressWriter base class and mirror it on
 * screen, and polls isCanceled, which reads the option pane's value. After close has hidden the
 * dialog and dropped the Swing objects, isCanceled answers false and the setters skip the screen.
 */
package beldetia.jchem.gui;

import beldetia.jchem.file.ProgressWriter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

public class ProgressReporter extends ProgressWriter {

  protected Component parent;
  protected JDialog dialog;
  protected JOptionPane pane;
  protected JProgressBar bar;
  protected JLabel tExpLabel = null;
  protected JLabel noteLabel = null;
  protected JLabel msgLabel = null;
  protected String msg;
  protected long lastDisp;
  /**
   * Smallest advance between bar updates, one thousandth of the range but at least 1; lastDisp is
   * the value last pushed to the bar.
   */
  protected long diff;
  protected boolean tExpNeeded;

  public ProgressReporter(Component parent, String msg,
                          String note, boolean tExpNeeded,
                          long min, long max) {
    super(note, min, max);
    this.parent = parent;
    this.tExpNeeded = tExpNeeded;
    // Example: min 0 and max 50000 give diff 50, while any range under 1000 divides to 0 and is
    // raised to 1.
    diff = (max-min)/1000;
    if (diff < 1) diff = 1;
    this.msg = msg;
    createDialog();
  }

  /**
   * Option pane whose only button is Cancel; pressing it or closing the window changes the pane's
   * value, which isCanceled treats as cancellation.
   */
  private static class MyOptionPane extends JOptionPane {
    MyOptionPane(Object messageList) {
      super(messageList, INFORMATION_MESSAGE, 0, null,
            new Object[]{"Cancel"}, null);
    }
    
    /**
     * The dialog is created non-modal, so setVisible(true) in createDialog returns at once and the
     * caller's work goes on while the dialog stays up.
     */
    public JDialog createDialog(Component parent, String title) {
      JDialog dialog;
      if (parent instanceof Dialog) {
        dialog = new JDialog((Dialog) parent, title, false);
      } else {
        Frame frame = getFrameForComponent(parent);
        dialog = new JDialog(frame, title, false);
      }
      Container contentPane = dialog.getContentPane();
      contentPane.setLayout(new BorderLayout());
      contentPane.add(this, BorderLayout.CENTER);
      dialog.pack();

      dialog.setLocationRelativeTo(parent);
      dialog.addWindowListener(new WindowAdapter() {
        boolean gotFocus = false;

        public void windowClosing(WindowEvent we) {
          // A null value marks a close through the window decoration, which isCanceled also counts
          // as cancel.
          setValue(null);
        }

        public void windowActivated(WindowEvent we) {
          // Once window gets focus, set initial focus
          if (!gotFocus) {
            selectInitialValue();
            gotFocus = true;
          }
        }
      });

      addPropertyChangeListener(new PropertyChangeListener() {
	  public void propertyChange(PropertyChangeEvent event) {
	    // Close the dialog whenever the pane's value changes
	    if (dialog.isVisible() &&
		event.getSource() == MyOptionPane.this &&
		(event.getPropertyName().equals(VALUE_PROPERTY) ||
		 event.getPropertyName().equals(INPUT_VALUE_PROPERTY))) {
	      dialog.setVisible(false);
	      dialog.dispose();
	    }
	  }
	});

      return dialog;
    }

    //override this to expand the initial size of the dialogs
    public int getMaxCharactersPerLineCount() {
      return 60;
    }
  }

  private void createDialog() {
    bar = new JProgressBar();
    bar.setMinimum((int)min);
    bar.setMaximum((int)max);
    bar.setValue(0);
    msgLabel = new JLabel(msg+" ");
    if (tExpNeeded) {
      tExpLabel = new JLabel(note);
      // Placeholder text makes pack size the dialog for a long remaining-time string; it is
      // blanked right after the dialog is built.
      tExpLabel.setText("Remaining time: XXXXXX minute   XXXXXX seconds");
    }
    
    if (note != null) {
      noteLabel = new JLabel(note);
      // A single space keeps the note row at full height before the first real note arrives.
      noteLabel.setText(" ");
    }
    pane = new MyOptionPane(new Object[]{msgLabel, noteLabel, bar, tExpLabel});
    dialog = pane.createDialog(parent, "Progress...");

    if (tExpNeeded)
      tExpLabel.setText(" ");

    dialog.setVisible(true);
  }

  public JDialog getDialog() {
    return dialog;
  }

  public void setProgress(long nv) {
    super.setProgress(nv);
    // The bar moves only when nv is below max and at least diff past the last shown value; with
    // diff 50 and lastDisp 120, 150 is skipped and 170 is shown. The remaining-time label is still
    // refreshed on every call.
    if (nv < max && nv >= lastDisp + diff) {
      lastDisp = nv;
      if (bar != null)
	bar.setValue((int)nv);
    }
    if (tExpNeeded)
      tExpLabel.setText( getExpTimeString() );
  }
	
  public void close() {
    if (dialog != null) {
      dialog.setVisible(false);
      dialog.dispose();
      // Nulling pane makes later isCanceled calls return false, and the null checks in the setters
      // then skip the screen updates.
      dialog = null;
      pane = null;
      bar = null;
    }
    super.close();
  }
	
  public boolean isCanceled() {
    if (pane == null)
      return false;
    
    // The value starts as UNINITIALIZED_VALUE, becomes null when the window is closed and the
    // Cancel option when the button is pressed; anything but the initial value counts as
    // cancelled.
    Object v = pane.getValue();
    
    return ((v == null) ||
 	    (v != JOptionPane.UNINITIALIZED_VALUE));
  }

  /**
   * Sets a secondary message to be displayed.
   */
  public void setNote(String note) {
    super.setNote(note);
    if (noteLabel != null) {
      noteLabel.setText(note);
    }
  }

  /**
   * Sets text to be displayed.
   */
  public void setText(String text) {
    super.setText(text);
    if (msgLabel != null) {
      msgLabel.setText(text);
    }
  }

  /**
   * Sets the maximum of the progress bar.
   */
  public void setMaximum(long m) {
    super.setMaximum(m);
    if (bar != null) {
      bar.setMaximum((int)m);
    }
  }
	
  /**
   * Resets the progress to 0.
   */
  public void reset() {
    super.reset();
    if (bar != null) {
      bar.setValue(0);
    }
    lastDisp = 0;
    // The range may have changed through setMaximum, so the update step is recomputed with the
    // same rule as the constructor.
    diff = (max-min)/1000;
    if (diff < 1) {
      diff = 1;
    }
  }
}
