package beldetia.config.struct;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JRadioButton;

/**
 * Choice list of an alternative value: when it is one of several alternatives chosen by radio
 * buttons, it is enabled only while its radio button is selected.
 */
public class ActChoiceBox extends JComboBox implements ItemListener {

    private JRadioButton rdo;

    public ActChoiceBox(Vector choices) {
        super(choices);
    }

    /**
     * Sets the radio button that selects this list among its alternatives, and enables the list
     * as that button is selected.
     */
    public void setRdo(JRadioButton rdo) {
        this.rdo = rdo;
        setEnabled(rdo.isSelected());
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
