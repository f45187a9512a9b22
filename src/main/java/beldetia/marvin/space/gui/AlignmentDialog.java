/*
 * Shows a non-modal settings dialog for starting an alignment of the molecules in a GraphicScene.
 * The user picks one of three alignment methods with radio buttons; the middle panel only shows
 * text explaining that selected molecules become flexible and the rest stay rigid. Pressing Align
 * maps the chosen button to an AlignmentProperties constant and hands it to a new
 * AlignmentForMSpace, which does the work on the scene. The fixed sizes of the three stacked
 * panels and the dialog's minimum size come from the dimension fields computed when the object is
 * built.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.alignment.AlignmentProperties;
import beldetia.marvin.space.GraphicScene;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;

import javax.swing.SwingUtilities;

/**
 * Dialog for choosing the alignment method and starting the alignment.
 */
public class AlignmentDialog extends javax.swing.JDialog{

    /**
     * Scene whose molecules are aligned; each Align click passes it to a new AlignmentForMSpace.
     */
    private final GraphicScene graphicScene;
    private int width = 400;
    private int height1 = 90;
    private int height2 = 80;
    private int height3 = 30;
    private int margin = 20;

    /**
     * Built from the size fields above, so those fields must stay declared before it: 400 + 20 by
     * 90 + 80 + 30 + 20 gives a 420 by 220 minimum dialog size.
     */
    private Dimension main = new Dimension(width + margin, height1 + height2 + height3 + margin);
    private Dimension d1 = new Dimension(width, height1);
    private Dimension d2 = new Dimension(width, height2);
    private Dimension d3 = new Dimension(width, height3);

    /**
     * @return the main
     */
    private Dimension getDimensionMain() {
        return main;
    }

    /**
     * @return the d1
     */
    private Dimension getDimensionJpanel1() {
        return d1;
    }

    /**
     * @return the d2
     */
    private Dimension getDimensionJpanel2() {
        return d2;
    }

    /**
     * @return the d3
     */
    private Dimension getDimensionJpanel3() {
        return d3;
    }

    /**
     * Dialog constructor with no modal window
     * @param graphicScene
     */
    public AlignmentDialog(GraphicScene graphicScene) {
            // The owner is the nearest Frame containing the scene, or null if there is none, in
            // which case Swing supplies a hidden shared owner frame; the false flag makes the
            // dialog non-modal, so the scene stays usable while it is open.
            super((Frame) SwingUtilities.getAncestorOfClass(Frame.class, graphicScene), "Detailed alignment settings", false);
        this.graphicScene = graphicScene;
        initComponents();
        }
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.JButton jButton1;
    private javax.swing.JButton jButton2;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JRadioButton jRadioButton1;
    private javax.swing.JRadioButton jRadioButton2;
    private javax.swing.JRadioButton jRadioButton3;

    private void initComponents() {

        buttonGroup1 = new javax.swing.ButtonGroup();
        jPanel1 = new javax.swing.JPanel();
        jRadioButton1 = new javax.swing.JRadioButton();
        jRadioButton2 = new javax.swing.JRadioButton();
        jRadioButton3 = new javax.swing.JRadioButton();
        jPanel2 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        jPanel3 = new javax.swing.JPanel();
        jButton1 = new javax.swing.JButton();
        jButton2 = new javax.swing.JButton();

        // Closing the window disposes the dialog, while Cancel only hides it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // Together with setResizable(false), this keeps the window at least 420 by 220 so the
        // three fixed-size panels fit.
        setMinimumSize(getDimensionMain());
        setResizable(false);
        getContentPane().setLayout(new GridBagLayout());

        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder("Alignment options"));
        // Maximum, minimum and preferred size are all set to the same value so the layouts cannot
        // stretch or shrink the panel.
        jPanel1.setMaximumSize(getDimensionJpanel1());
        jPanel1.setMinimumSize(getDimensionJpanel1());
        jPanel1.setPreferredSize(getDimensionJpanel1());
        jPanel1.setLayout(new javax.swing.BoxLayout(jPanel1, javax.swing.BoxLayout.Y_AXIS));

        // All three radio buttons share one ButtonGroup, so at most one is selected; the first is
        // selected by default, so Align always finds one choice.
        buttonGroup1.add(jRadioButton1);
        jRadioButton1.setSelected(true);
        jRadioButton1.setText("BeldeTia potential function");
        jRadioButton1.setToolTipText("");
        jRadioButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButton1ActionPerformed(evt);
            }
        });
        jPanel1.add(jRadioButton1);

        buttonGroup1.add(jRadioButton2);
        jRadioButton2.setText("Maximum Common Substructure ");
        jRadioButton2.setToolTipText("Assign atompairs by MCS. Non MCS atoms are aligned with BeldeTia potential.");
        jPanel1.add(jRadioButton2);

        buttonGroup1.add(jRadioButton3);
        jRadioButton3.setText("Pharmacophore Alignment");
        jRadioButton3.setToolTipText("H-bond donor, acceptor, aromatic, hydrophobic features are aligned ");
        jPanel1.add(jRadioButton3);

        // With gridx and gridy left at their defaults, this first panel goes into the first cell;
        // the later panels set gridy 1 and 2 explicitly to stack below it in one column.
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipady = 5;
        getContentPane().add(jPanel1, gridBagConstraints);

        jPanel2.setBorder(javax.swing.BorderFactory.createTitledBorder("Rigid/Flexible alignment hint"));
        jPanel2.setMaximumSize(getDimensionJpanel2());
        jPanel2.setMinimumSize(getDimensionJpanel2());
        jPanel2.setPreferredSize(getDimensionJpanel2());
        jPanel2.setLayout(new javax.swing.BoxLayout(jPanel2, javax.swing.BoxLayout.Y_AXIS));

        jLabel1.setText("Selected molecules are kept conformationally flexible.");
        jPanel2.add(jLabel1);

        jLabel2.setText("Input conformation is preserved for unselected molecules.");
        jPanel2.add(jLabel2);

        jLabel3.setText("Use tree view to select molecules.");
        jPanel2.add(jLabel3);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.ipady = 5;
        getContentPane().add(jPanel2, gridBagConstraints);

        jPanel3.setMaximumSize(getDimensionJpanel3());
        jPanel3.setMinimumSize(getDimensionJpanel3());
        jPanel3.setPreferredSize(getDimensionJpanel3());
        // Centres the two buttons with 20 pixels between them and 5 pixels vertical gap.
        jPanel3.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER, 20, 5));

        jButton1.setText("Align");
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt); 
            }
        });
        jPanel3.add(jButton1);

        jButton2.setText("Cancel");
        jButton2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });
        jPanel3.add(jButton2);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.ipady = 5;
        getContentPane().add(jPanel3, gridBagConstraints);

        // Sizes the dialog from the panels' preferred sizes after all of them are added.
        pack();
    }

    private void jRadioButton1ActionPerformed(java.awt.event.ActionEvent evt) {
        

    }

    /**
     * Holds the helper built on the most recent Align click; each click replaces it.
     */
    private AlignmentForMSpace align;

    /**
     * The three checks are independent, but the ButtonGroup allows only one selected button, so
     * exactly one constant is chosen; the flex mode is always SELECTED_FLEX, matching the hint
     * text in the middle panel.
     */
    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {
        AlignmentProperties properties = null;
        if (jRadioButton1.isSelected()){
            properties = AlignmentProperties.GAUSS_FAST_EXTENDED_ATOMTYPE;
        } 
        if (jRadioButton2.isSelected()){
            properties = AlignmentProperties.GAUSS_FAST_EXTENDED_ATOMTYPE_MCS;
        }
        if (jRadioButton3.isSelected()){
            properties = AlignmentProperties.GAUSS_FAST_PHARMACOPHORE;
        }   
        align = new AlignmentForMSpace(graphicScene);
        align.setAlignmentProperties(properties, AlignmentForMSpace.AlignmentFlexMode.SELECTED_FLEX);
        align.align();
    }

    private void jButton2ActionPerformed(java.awt.event.ActionEvent evt) {
        // Hides rather than disposes, so the same dialog instance can be shown again with its last
        // selection kept.
        setVisible(false);
    }
}
