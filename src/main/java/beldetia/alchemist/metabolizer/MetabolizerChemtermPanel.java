/*
 * Provides an inner dialog where the user types a Chemical Terms expression that stops metabolite
 * generation, and checks whether the expression compiles. Each insert or removal in the editor
 * document sets the changed flag and restarts a 500 ms timer. When the timer fires it stops
 * itself, calls isCorrect, calls the inherited updateButtons and shows the warning label only if
 * compilation failed. isCorrect caches its verdict in lastState and compiles again only after an
 * edit. Components are built lazily by their getters, and initialize places the label texts and
 * the content pane into the inherited dialog layout.
 */
package beldetia.alchemist.metabolizer;

import beldetia.alchemist.AlchemistApplication;
import beldetia.alchemist.utils.AlchemistApplicationInnerDialog;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.marvin.util.codeassist.CodeAssistFactory;
import org.nfunk.jep.ParseException;
import org.nfunk.jep.TokenMgrError;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * This panel serves for specifying termination condition for metabolite
 * generation process
 * 
 */
@SuppressWarnings("serial")
public class MetabolizerChemtermPanel extends AlchemistApplicationInnerDialog {

  private static final long  serialVersionUID       = -8570759663296075151L;
  private static final String CHEMTERM_PANEL_TITLE   = "Specify termination condition";
  private static final String CHEMTERM_PANEL_TEXT    = "You can customize the termination condition for metabolite generation process by setting Chemical Terms. " +
      "When condition evaluated true, metabolism will stop at given molecule. For example, you can set a solubility requirement for your molecules. " +
      "Note: this condition affects both Batch-mode calculation, and manual node-open.";
  
  private static final String CHEMTERM_PANEL_BOTTOMTEXT = "Press <ctrl-space> or Right Click while editing chemical terms for code assist.";
  
  private static final String INVALID_CHEMTERM        = "This Chemical Term is not valid.";
  
  private JScrollPane editorScroll = null;

  private JTextPane editor = null;

  private JPanel content = null;
  
  /**
   * Result of the most recent real compilation, which isCorrect returns while changed is false;
   * because changed starts true, this initial false is never returned before a first compile.
   */
  private boolean lastState = false; //the actual state of component
  
  /**
   * Set by the document listener and cleared by isCorrect just before it compiles; starting at
   * true makes the very first isCorrect call compile even if nothing has been typed yet.
   */
  private boolean changed = true; //the message-label will update only when something is changed

  /**
   * Timer parameters for delayed parsing.
   */
  private static int                           EVALUATE_TIMER_INTERVAL       = 500;

  /**
   * Executes the evaluation of actual evaluation after EVALUATE_TIMER_INTERVAL
   * millisec is passed.
   */
  private Timer                                evaluateTimer                 = new Timer(EVALUATE_TIMER_INTERVAL, new ActionListener() {
                                                                               @Override
                                                                               public void actionPerformed(ActionEvent e) {
                                                                                 // Stopping here makes the timer one-shot: every
                                                                                 // keystroke calls restart, so a burst of typing
                                                                                 // yields a single evaluation once 500 ms pass
                                                                                 // without edits.
                                                                                 evaluateTimer.stop();
                                                                                 Thread parseThread = new Thread(new Runnable() {
                                                                                   @Override
                                                                                   public void run() {
                                                                                     // Calling isCorrect first clears changed, so later
                                                                                     // isCorrect calls made before the next edit return
                                                                                     // the cached lastState without compiling again.
                                                                                     boolean correct = isCorrect();
                                                                                     
                                                                                     updateButtons();
                                                                                     
                                                                                     //Show warning message icon if evaluation is unsuccessful.
                                                                                     getMessageLabel().setVisible(!correct);
                                                                                   }
                                                                                 });
                                                                                 // Calling run rather than start executes the
                                                                                 // Runnable on the current thread, the Swing event
                                                                                 // thread that delivers timer events, so compiling
                                                                                 // and updating the label and buttons happen there in
                                                                                 // sequence.
                                                                                 parseThread.run();
                                                                               }
                                                                             });

  
  /**
   * Creates the panel for editing the termination condition.
   * 
   * @param application
   * @param acceptAction
   * @param cancelAction
   * 
   */
  public MetabolizerChemtermPanel(AlchemistApplication application, Action acceptAction, Action cancelAction) {
    // The superclass must be constructed first because initialize relies on its message label and
    // text setters.
    super(application, acceptAction, cancelAction);
    initialize();
  }

  /**
   * Built once; the editor scroll pane sits in CENTER, so it takes all the space the dialog gives
   * this panel.
   */
  protected JComponent getContentPane() {
    if (content == null) {
      content = new JPanel();
      content.setLayout(new BorderLayout());
      content.add(getChemTermEditorScroll(), BorderLayout.CENTER);
    }
    return content;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isCorrect() {
    // For example, if three characters are typed quickly, the timer is restarted three times and
    // compiles once; every call after that returns lastState until the next insert or removal.
    if(changed)
    {
      changed = false;
      
      // Empty text skips compilation and falls through to true, so an empty editor counts as a
      // valid condition.
      if (!getChemTermEditor().getText().equalsIgnoreCase("")) {
        try {
          // A fresh Evaluator compiles the text against MolContext; the compiled result is
          // discarded and only a thrown parse or token error marks the term invalid.
          Evaluator evaluator = new Evaluator();
          evaluator.compile(getChemTermEditor().getText(), MolContext.class);
        } catch (ParseException exception) {
          lastState = false;
          return false;
        } catch(TokenMgrError er) {
          lastState = false;
          return false;
        }
      }
      lastState = true;
      return true;
    }
    else
    {
      return lastState;
    }
  }

  /**
   * Inner method
   */
  private void initialize() {
    // The text is set once here; afterwards the timer only toggles the label's visibility.
    getMessageLabel().setText(INVALID_CHEMTERM);
    getMessageLabel().setStyle(4);

    setTopText(CHEMTERM_PANEL_TITLE, CHEMTERM_PANEL_TEXT);
    setTopTextVisible(true);
    
    setBottomText(CHEMTERM_PANEL_BOTTOMTEXT);
    setBottomTextVisible(true);

    // Registers the lazily built content pane as the dialog's main component after the top and
    // bottom texts are set.
    setMainComponent(getContentPane());
  }

  /**
   * Returns with the chemical terms what has to be fulfilled for metabolite
   * generation
   * 
   * @return chemical terms
   */
  public String getChemTerm() {
    // Returns the raw editor text, which may be empty, and may not yet be validated if the timer
    // has not fired since the last edit.
    return getChemTermEditor().getText();
  }

  /**
   * Sets chemical terms into the editor pane
   * 
   * @param chemTerm
   *          chemical terms what has to be fulfilled for metabolite generation
   */
  public void setChemTerm(String chemTerm) {
    // setText goes through the document, so the listener below marks the term changed and
    // schedules validation exactly as typing does.
    getChemTermEditor().setText(chemTerm);
  }

  /**
   * Returns the editor panel where the chemical terms are defined
   * 
   * @return editor panel
   */
  private JTextPane getChemTermEditor() {
    if (editor == null) {
      // The code-assist text pane produced here is what the bottom text's ctrl-space hint refers
      // to.
      editor = CodeAssistFactory.createChemicalTermsTextPane();
      // Because the editor is created only once, this listener is registered exactly once;
      // changedUpdate is left empty since it reports attribute changes, not text edits.
      editor.getDocument().addDocumentListener(new DocumentListener() {
        @Override
        public void changedUpdate(DocumentEvent e) {
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
          changed = true;
          evaluateTimer.restart();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
          changed = true;
          evaluateTimer.restart();
        }

      });
    }
    return editor;
  }

  private JScrollPane getChemTermEditorScroll() {
    if (editorScroll == null) {
      editorScroll = new JScrollPane();
      editorScroll.setViewportView(getChemTermEditor());
      
      // The compound border leaves a 5-pixel empty gap below, outside a 1-pixel gray outline
      // around the editor.
      editorScroll.setBorder(
          BorderFactory.createCompoundBorder(
              BorderFactory.createEmptyBorder(0, 0, 5, 0),
              BorderFactory.createMatteBorder(1, 1, 1, 1, Color.GRAY))
              );
    }
    return editorScroll;
  }

}
