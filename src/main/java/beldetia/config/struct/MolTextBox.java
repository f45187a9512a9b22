package beldetia.config.struct;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Text field of a structure value (a SMILES string or a file name) with the button beside it
 * that fills it (Marvin or Browse). When it is one of several alternatives chosen by radio
 * buttons, it and its button are enabled only while its radio button is selected.
 */
public class MolTextBox extends JTextField implements ItemListener {

    private JButton button;

    private JRadioButton rdo;

    public MolTextBox() {
        super();
    }

    /**
     * Sets the button that fills this field; it is enabled and disabled with the field.
     */
    public void setButton(JButton button) {
        this.button = button;
    }

    /**
     * Sets the radio button that selects this field among its alternatives, and enables the field
     * as that button is selected.
     */
    public void setRdo(JRadioButton rdo) {
        this.rdo = rdo;
        setEnabled(rdo.isSelected());
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (button != null) {
            button.setEnabled(enabled);
        }
    }

    /**
     * Follows the selection of the radio button.
     */
    public void itemStateChanged(ItemEvent e) {
        if (e.getSource() == rdo) {
            setEnabled(e.getStateChange() == ItemEvent.SELECTED);
        }
    }
}
