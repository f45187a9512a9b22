package beldetia.config;

import beldetia.marvin.beans.MSketchPane;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * A sketcher window for a structure value of a configuration. Opened for a text field, it shows
 * the field's SMILES and, as it closes, writes the drawn structure back into the field as SMILES.
 */
public class MarvinFrame extends JFrame {

    private final MSketchPane sketch = new MSketchPane();

    public MarvinFrame() {
        super("Marvin");
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(sketch, BorderLayout.CENTER);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setSize(600, 500);
        setVisible(true);
    }

    /**
     * Opens the sketcher with the field's SMILES and writes the structure back on closing.
     */
    public MarvinFrame(final JTextField field) {
        this();
        setSmiles(field.getText());
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                field.setText(getSmiles());
            }
        });
    }

    /**
     * Shows the structure of the SMILES string; an empty string leaves the canvas empty.
     */
    public void setSmiles(String smiles) {
        if (smiles != null && smiles.trim().length() > 0) {
            sketch.setMol(smiles.trim());
        }
    }

    /**
     * @return the drawn structure as SMILES
     */
    public String getSmiles() {
        String smiles = sketch.getMol("smiles");
        return (smiles == null) ? "" : smiles.trim();
    }
}
