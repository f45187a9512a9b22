/*
 * Builds a dialog body with two percentage fields, for the major and minor limits, and a button
 * that restores their defaults. Each limit lives in a float field that callers read and write
 * through the public getters and setters. Typing updates the float live, but only while the field
 * has focus and only for numbers from 0 to 100. Leaving a field rewrites its text from the float,
 * so rejected input snaps back. Widgets are built lazily by their getters.
 */
package beldetia.alchemist.metabolizer;

import beldetia.alchemist.AlchemistApplication;
import beldetia.alchemist.utils.AlchemistApplicationInnerDialog;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.html.HTMLDocument;

/**
 * Panel for setting the major and minor metabolite limits used for coloring
 */
public class RangeOptionsPanel extends AlchemistApplicationInnerDialog {

    private static final long serialVersionUID = 3986503134268171521L;
    
    private static final String RANGE_PANEL_TITLE = "Configure Coloring Range";
    private static final String RANGE_PANEL_TEXT = 
            "Metabolites can be colored by their accumulation or production values. In both cases, " +
            "major metabolites are green, mediums are orange and minor metabolites are red.";
    
    /**
     * Defaults are on the 0 to 100 percentage scale the text fields accept; String.valueOf shows
     * them as 10.0 and 1.0.
     */
    public static final float MAJOR_DEFAULT = 10f;
    public static final float MINOR_DEFAULT = 1f;

    
    /**
     * Each widget field stays null until its getter first runs and is reused afterwards, so other
     * code goes through the getters rather than the fields.
     */
    private JPanel mainPanel = null;
    private JTextField majorText = null;
    private JTextField minorText = null;
    
    private JEditorPane majorHelpText = null;
    private JEditorPane minorHelpText = null;
    
    private JButton defaultsButton = null;
    
    /**
     * Last accepted limits, which the getters return; they change only through a valid focused
     * edit, a setter or the defaults button.
     */
    private float majorValue = MAJOR_DEFAULT;
    private float minorValue = MINOR_DEFAULT;
    
    /**
     * Resets both limits through the setters so the text fields show 10.0 and 1.0 too; as a field
     * initializer it exists before initialize builds the button that uses it.
     */
    private Action DEFAULTS_ACTION = new AbstractAction() {
        private static final long serialVersionUID = 2861678949930393805L;
        @Override
        public void actionPerformed(ActionEvent e) {
            setMajorValue(MAJOR_DEFAULT);
            setMinorValue(MINOR_DEFAULT);
        }
    };
    
    
    
    /**
     * Passes the accept and cancel actions to the base dialog, then builds the content; the limits
     * hold the defaults until a caller sets them.
     */
    public RangeOptionsPanel(AlchemistApplication application, Action acceptAction, Action cancelAction) {
        super(application, acceptAction, cancelAction);
        
        initialize();
    }

    
    private void initialize() {
        setTopText(RANGE_PANEL_TITLE, RANGE_PANEL_TEXT);
        setTopTextVisible(true);
        setMainComponent(getMainPanel());
        
   }
    
    
    private JPanel getMainPanel() {
        if (mainPanel == null) {
            // Column 2 grows to hold the help text, column 4 is a 30dlu text field and column 5
            // the percent sign; rows 2, 4 and 6 hold the major limit, the minor limit and the
            // defaults button.
            FormLayout layout = new FormLayout(
                    "4dlu, default:grow, 2dlu, 30dlu, pref, 4dlu",
                    "4dlu, pref, 2dlu, pref, 4dlu, pref, 4dlu");
            
            CellConstraints cc = new CellConstraints();
            
            mainPanel = new JPanel(layout);
            mainPanel.add(getMajorHelpText(), cc.xy(2, 2));
            mainPanel.add(getMinorHelpText(), cc.xy(2, 4));
            
            mainPanel.add(getMajorText(), cc.xy(4, 2));
            mainPanel.add(getMinorText(), cc.xy(4, 4));
            
            // Pinned left so the button keeps its preferred width instead of stretching with the
            // growing help text column.
            mainPanel.add(getDefaultsButton(), cc.xy(2, 6, "left, center"));
            
            mainPanel.add(new JLabel("%"), cc.xy(5, 2));
            mainPanel.add(new JLabel("%"), cc.xy(5, 4));
        }
        
        return mainPanel;
    }
    
    
    /**
     * Creates the major field once, filled from majorValue, and wires it so that keystrokes update
     * majorValue and losing focus shows the accepted value again.
     */
    private JTextField getMajorText() {
        if (majorText == null) {
            majorText = new JTextField();
            majorText.setText(String.valueOf(majorValue));
            majorText.getDocument().addDocumentListener(new DocumentListener() {
                
                public void changedUpdate(DocumentEvent e) {
                    // Only edits made while the field has focus count, so text written by
                    // setMajorValue or the focus handler while the field is unfocused is not
                    // parsed back.
                    if (majorText.hasFocus()) {
                        try {
                            float val = Float.parseFloat(majorText.getText());
                            // Out-of-range and unparsable text is ignored: typing 150 or clearing
                            // the field leaves majorValue unchanged, and NaN fails both
                            // comparisons. Each keystroke re-parses, so typing 1 and then 2 first
                            // stores 1 and then 12.
                            if (val >= 0 && val <= 100) {
                                majorValue = val;
                            }
                        } catch (NumberFormatException ex) {}
                    }
                }
                
                @Override
                public void insertUpdate(DocumentEvent e) {
                    changedUpdate(e);
                }
                
                @Override
                public void removeUpdate(DocumentEvent e) {
                    changedUpdate(e);
                }
            });
            majorText.addFocusListener(new FocusListener() {

                @Override
                public void focusGained(FocusEvent e) {}

                @Override
                public void focusLost(FocusEvent e) {
                    // Replaces any rejected text with the last accepted value, so a leftover 150
                    // turns back into 10.0 if that was the limit.
                    majorText.setText(String.valueOf(majorValue));
                }
            });
            majorText.setHorizontalAlignment(JTextField.RIGHT);
        }
        
        return majorText;
    }
    
    
    /**
     * Mirror of getMajorText for minorValue, with the same 0 to 100 check, focus-only parsing and
     * revert on focus loss.
     */
    private JTextField getMinorText() {
        if (minorText == null) {
            minorText = new JTextField();
            minorText.setText(String.valueOf(minorValue));
            minorText.getDocument().addDocumentListener(new DocumentListener() {
                
                public void changedUpdate(DocumentEvent e) {
                    if (minorText.hasFocus()) {
                        try {
                            float val = Float.parseFloat(minorText.getText());
                            if (val >= 0 && val <= 100) {
                                minorValue = val;
                            }
                        } catch (NumberFormatException ex) {}
                    }
                }
                
                @Override
                public void insertUpdate(DocumentEvent e) {
                    changedUpdate(e);
                }
                
                @Override
                public void removeUpdate(DocumentEvent e) {
                    changedUpdate(e);
                }
            });
            minorText.addFocusListener(new FocusListener() {

                @Override
                public void focusGained(FocusEvent e) {}

                @Override
                public void focusLost(FocusEvent e) {
                    minorText.setText(String.valueOf(minorValue));
                }
            });
            minorText.setHorizontalAlignment(JTextField.RIGHT);
        }
        
        return minorText;
    }
    
    
    /**
     * Builds a read-only HTML pane that explains the major limit and blends in with the panel like
     * a label.
     */
    private JEditorPane getMajorHelpText() {
        if (majorHelpText == null) {
            majorHelpText = new JEditorPane();
            majorHelpText.setContentType("text/html");
            // The text/html content type set above gives the pane an HTMLDocument, which the cast
            // needs. The body rule copies the label font family and point size so the HTML matches
            // ordinary labels.
            Font font = UIManager.getFont("Label.font");
            String bodyRule = "body{ font-family: " + font.getFamily() + "; "
                    + "font-size: " + font.getSize() + "pt; }";
            ((HTMLDocument) majorHelpText.getDocument()).getStyleSheet().addRule(bodyRule);
            majorHelpText.setFocusable(false);
            majorHelpText.setEditable(false);
            // Copies the panel background as it is at creation time.
            majorHelpText.setBackground(getBackground());
            majorHelpText.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            majorHelpText.setText("Metabolites above the this limit will be considered major metabolites" +
            		"<br>(default: higher than 10% of the highest accumulation or production rate)");
        }
        
        return majorHelpText;
    }
    
    
    /**
     * Same construction as getMajorHelpText, carrying the minor limit explanation.
     */
    private JEditorPane getMinorHelpText() {
        if (minorHelpText == null) {
            minorHelpText = new JEditorPane();
            minorHelpText.setContentType("text/html");
            Font font = UIManager.getFont("Label.font");
            String bodyRule = "body{ font-family: " + font.getFamily() + "; "
                    + "font-size: " + font.getSize() + "pt; }";
            ((HTMLDocument) minorHelpText.getDocument()).getStyleSheet().addRule(bodyRule);
            minorHelpText.setFocusable(false);
            minorHelpText.setEditable(false);
            minorHelpText.setBackground(getBackground());
            minorHelpText.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            minorHelpText.setText("Metabolites below the this limit will be considered minor metabolites" +
                    "<br>(default: lower than 1% of the highest accumulation or production rate)");
        }
        
        return minorHelpText;
    }
    
    
    private JButton getDefaultsButton() {
        if (defaultsButton == null) {
            // The label is set after construction, so it overrides any name the action carries.
            defaultsButton = new JButton(DEFAULTS_ACTION);
            defaultsButton.setText("Restore defaults");
        }
        
        return defaultsButton;
    }


    public float getMajorValue() {
        return majorValue;
    }


    /**
     * Stores the value without the 0 to 100 check that typing applies, then refreshes the text
     * field so the float and the text stay in step.
     */
    public void setMajorValue(float majorValue) {
        this.majorValue = majorValue;
        getMajorText().setText(String.valueOf(majorValue));
    }


    public float getMinorValue() {
        return minorValue;
    }


    public void setMinorValue(float minorValue) {
        this.minorValue = minorValue;
        getMinorText().setText(String.valueOf(minorValue));
    }
}
