/*
 * Adds a JPEG quality setting to the image export options dialog. addPanels places a Quality panel
 * on the row after the size panel, and focusLost accepts only whole numbers from 0 to 100.
 * showDialog restores the previous value on cancel, and createExportModule passes the accepted
 * value to a new JpegExport.
 */
package beldetia.marvin.swing.modules;

import beldetia.marvin.io.formats.image.JpegExport;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.FocusEvent;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class JpegExportOptsDialog extends ImageExportOptsDialog
{

    private JTextField qualityTextField;
    /**
     * The accepted quality, shown in the field and copied to the exporter; it starts at 90.
     */
    private int qualityValue = 90;

    protected Object createExportModule()
    {
        JpegExport exporter = new JpegExport();
        exporter.qualityValue = qualityValue;
        return exporter;
    }

    protected void showDialog()
    {
        // The base class restores only its own fields on cancel, so the quality is saved and
        // restored here.
        int origQualityValue = qualityValue;

        super.showDialog();

        if (canceled) {
            qualityValue = origQualityValue;
        }
    }

    protected void addPanels(GridBagLayout gbLayout, GridBagConstraints gbc,
            JDialog d)
    {
        // next row:
        gbc.gridy++;

        // gbc keeps gridwidth 2 from modfunc, so the quality panel spans the full width of its
        // row.
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbLayout.setConstraints(addQualityPanel(d), gbc);
    }

    public void focusLost(FocusEvent ev)
    {
        // The base handler checks the size fields and clears badvalue first, so a bad quality
        // found below still blocks the next OK.
        super.focusLost(ev);
        Object obj = ev.getSource();
        if (obj instanceof JTextField) {
            JTextField tf = (JTextField) obj;

            if (tf == qualityTextField) {
                // Unparseable text keeps -1 and fails the range check.
                double number = -1.0;

                try {
                    number = Double.valueOf(tf.getText()).doubleValue();
                } catch (NumberFormatException e) {
                }

                // Rounds before the range check, so 72.6 is stored and shown as 73, and -0.4
                // rounds to 0 and is accepted.
                int value = (int) Math.round(number);

                if (value >= 0 && value <= 100) {
                    qualityValue = value;
                    qualityTextField.setText(String.valueOf(value));
                } else {
                    // restore original value
                    qualityTextField.setText(String.valueOf(qualityValue));

                    badvalue = true;
                    JOptionPane.showMessageDialog(dialog, "Quality must be an integer in the range 0...100.", "Invalid value", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    /**
     * Puts the label and field in the first two columns, with a hint in the third column whose
     * later lines are stacked in the rows below.
     */
    protected JPanel addQualityPanel(JDialog d)
    {
        JPanel p;

        d.getContentPane().add(p = new JPanel());
        p.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("Quality"),
                BorderFactory.createEmptyBorder(0, 5, 5, 5)));
        GridBagLayout gbLayout = new GridBagLayout();
        p.setLayout(gbLayout);

        p.add(new JLabel("Value:"));
        GridBagConstraints gbc = new GridBagConstraints();

        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.weightx = 1.0;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets.right = 10;
        gbLayout.setConstraints(p.getComponent(p.getComponentCount() - 1), gbc);

        p.add(qualityTextField = new JTextField(3));
        qualityTextField.setText(String.valueOf(qualityValue));
        qualityTextField.addFocusListener(this);
        gbc.gridx++;
        gbLayout.setConstraints(qualityTextField, gbc);

        p.add(new JLabel("Integer between 0 and 100."));
        gbc.gridx++;
        gbc.insets.right = 0;
        gbLayout.setConstraints(p.getComponent(p.getComponentCount() - 1), gbc);

        p.add(new JLabel("Higher quality means lower"));
        gbc.gridy++;
        gbLayout.setConstraints(p.getComponent(p.getComponentCount() - 1), gbc);

        p.add(new JLabel("compression rate."));
        gbc.gridy++;
        gbLayout.setConstraints(p.getComponent(p.getComponentCount() - 1), gbc);

        return p;
    }
}
