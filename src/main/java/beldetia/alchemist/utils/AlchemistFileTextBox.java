package beldetia.alchemist.utils;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.SwingPropertyChangeSupport;

/**
 * A text field, a clear button and a browse button to set the value of the text
 * field.
 *
 */
public class AlchemistFileTextBox extends JPanel {

    /**
     * Mode of file text box. Used when the file is opened.
     */
    public static final int OPEN_FILE_MODE = 0;

    /**
     * Mode of file text box. Used when the file is saved.
     */
    public static final int SAVE_FILE_MODE = 1;

    private static final long serialVersionUID = 8770285887133439479L;

    private JTextField pathText = null;

    private JButton clearButton = null;

    private JButton browseButton = null;

    private JLabel infoLabel = null;

    private AlchemistFileChooser fileChooser = null;

    private SwingPropertyChangeSupport notifier = null;

    private boolean editEnabled = false;

    private String label = null;

    /**
     * The property name under which every path change is announced through the shared notifier.
     */
    private final String PROPERTY_KEY_FILE_PATH;

    private int mode = OPEN_FILE_MODE;

    /**
     * @param mode open file or save file mode
     * @param fileChooser the dialog
     * @param notifier property change support object
     * @param caption caption on the GUI
     * @param isEditEnabled <code>true</code> iff the path text editable
     * @param propertyKey key of the property to fire
     *
     * @see SwingPropertyChangeSupport#SwingPropertyChangeSupport(Object)
     */
    public AlchemistFileTextBox(int mode, AlchemistFileChooser fileChooser,
            SwingPropertyChangeSupport notifier, String caption,
            boolean isEditEnabled, String propertyKey) {
        this.mode = mode;
        this.fileChooser = fileChooser;
        this.notifier = notifier;
        this.label = caption;
        this.editEnabled = isEditEnabled;
        this.PROPERTY_KEY_FILE_PATH = propertyKey;
        this.initialize();
    }

    /**
     * @param fileChooser the dialog
     * @param notifier property change support object
     * @param caption caption on the GUI
     * @param isEditEnabled <code>true</code> iff the path text editable
     * @param propertyKey key of the property to fire
     *
     * @see SwingPropertyChangeSupport#SwingPropertyChangeSupport(Object)
     */
    public AlchemistFileTextBox(AlchemistFileChooser fileChooser,
            SwingPropertyChangeSupport notifier, String caption,
            boolean isEditEnabled, String propertyKey) {
        this.mode = OPEN_FILE_MODE;
        this.fileChooser = fileChooser;
        this.notifier = notifier;
        this.label = caption;
        this.editEnabled = isEditEnabled;
        this.PROPERTY_KEY_FILE_PATH = propertyKey;
        this.initialize();
    }

    private void initialize() {
        CellConstraints cc = new CellConstraints();
        infoLabel = new JLabel();
        infoLabel.setText(label);
        this.setLayout(new FormLayout(
                "pref, 2dlu, fill:min:grow, 2dlu, min, 2dlu, min, 2dlu, min",
                "min"));
        this.add(infoLabel, cc.xy(1, 1));
        this.add(getPathText(), cc.xy(3, 1));
        this.add(getClearButton(), cc.xy(5, 1));
        this.add(getBrowseButton(), cc.xy(7, 1));
        this.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    }

    /**
     * @return the text field
     */
    private JTextField getPathText() {
        if (pathText == null) {
            pathText = new JTextField();
            pathText.setEditable(editEnabled);
            // Only changedUpdate reacts; insert and remove events do nothing. Typed edits are
            // therefore not announced, while programmatic changes call handleTextChange()
            // directly.
            pathText.getDocument().addDocumentListener(new DocumentListener() {
                public void changedUpdate(DocumentEvent e) {
                    handleTextChange();
                }

                public void insertUpdate(DocumentEvent e) {
                }

                public void removeUpdate(DocumentEvent e) {
                }
            });
        }
        return pathText;
    }

    /**
     * @return clear button to clear text field
     */
    private JButton getClearButton() {
        if (clearButton == null) {
            clearButton = new JButton();
            clearButton.setIcon(new ImageIcon(getClass().getResource(
                    "/beldetia/alchemist/images/clear.gif")));
            clearButton.setEnabled(false);
            // The clear button is shown only when the field is read-only, since an editable field
            // can be cleared by typing.
            clearButton.setVisible(!editEnabled);
            clearButton.setPreferredSize(new Dimension(23, 23));
            clearButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    pathText.setText("");
                    handleTextChange();
                }
            });
        }
        return clearButton;
    }

    /**
     * @return browse button
     */
    private JButton getBrowseButton() {
        if (browseButton == null) {
            browseButton = new JButton();
            browseButton.setText("Browse...");
            browseButton.setVisible(true);
            browseButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (fileChooser != null) {
                        // Any mode other than SAVE_FILE_MODE opens the open dialog. The dialog has
                        // no parent, so it is centred on the screen.
                        int returnValue = (mode != SAVE_FILE_MODE) ? fileChooser
                                .showOpenDialog(null)
                                : fileChooser.showSaveDialog(null);
                        if (returnValue == JFileChooser.APPROVE_OPTION) {
                            pathText.setText(fileChooser.getSelectedFile()
                                    .getAbsolutePath());
                            // The chooser's preview is cleared after a successful pick, and
                            // cancelling leaves the field unchanged.
                            fileChooser.clear();
                            handleTextChange();
                        }
                    }
                }
            });
        }
        return browseButton;
    }

    /**
     * Returns the path shown in the text field.
     * 
     * @return path the path as a file path
     */
    public String getFilePath() {
        return pathText.getText();
    }

    /**
     *
     * Sets the file path of filetext box.
     *
     *
     * @param path Path of a file
     */
    public void setFilePath(String path) {
        pathText.setText(path);
        handleTextChange();
    }

    /**
     * Updates the clear button state and fires the file path property change.
     */
    private void handleTextChange() {
        // Every change to the path fires with a null old value, so listeners are told even when
        // the path has not changed. The clear button is enabled only while the field holds some
        // text.
        clearButton.setEnabled(!pathText.getText().equalsIgnoreCase(""));
        notifier.firePropertyChange(PROPERTY_KEY_FILE_PATH, null, pathText
                .getText());
    }

    /**
     * @param isVisible Sets the clear button (which clears the text from text box)
     * visible or not.
     */
    public void setClearButtonVisible(boolean isVisible) {
        clearButton.setVisible(isVisible);
    }

    /**
     * Returns, whether the clear button is visible or not.
     * @return a boolean
     */
    public boolean isClearButtonVisible() {
        return clearButton.isVisible();
    }


    /**
     * Only the buttons follow the enabled state; the text field and the panel itself are left
     * untouched, since super.setEnabled is never called.
     */
    @Override
    public void setEnabled(boolean enabled) {
        clearButton.setEnabled(enabled && !pathText.getText().equalsIgnoreCase(""));
        browseButton.setEnabled(enabled);
    }

    /**
     * Clear the text in the text field.
     */
    public void reset() {
        pathText.setText("");
        handleTextChange();
    }

    /**
     * Returns the mode in which the component can operate
     *
     * @return operation mode
     */
    public int getMode() {
        return mode;
    }

    /**
     * Sets the mode, which selects between the open and the save file dialog.
     * @param mode Mode
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

}
