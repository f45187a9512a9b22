/*
 * Builds a reduced toolbar for a GraphicScene with three measurement toggles, depth cue and
 * clipping dual-thumb sliders, and a read-only field showing a 3D similarity value. The
 * constructor creates and wires everything. The slider listeners send near and far values to the
 * scene as named events and refresh it, and the measurement listener keeps at most the clicked
 * toggle selected. Interface members with no matching control here do nothing: controlOff is
 * empty, and getPaletteChooser and getJSpinner return null, so callers going through the interface
 * must handle null.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.space.GraphicScene;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.gnf.jext.swing.JDualThumbSlider;

public class JMSpaceToolBarForAlignmentPlugin extends JToolBar implements JMSpaceToolBarIface {
    // INSTANCE VARIABLES

    
    public final static float FONTSIZE = 9;
    // measuring

    private JToggleButton distanceMonitor = makeNavigationButton("images/distance.png",
                                                                 "Distance", "Measure distance of two atoms", "Distance");
    /**
     * Field initializers run before the constructor, which works because makeNavigationButton
     * depends only on its arguments.
     */
    private JToggleButton angleMonitor = makeNavigationButton("images/angle.png",
                                                              "Angle", "Measure angle of three atoms", "Angle");
    private JToggleButton dihedralMonitor = makeNavigationButton("images/dihedral.png",
                                                                 "Dihedral", "Measure dihedral of four atoms",
                                                                 "Dihedral");

    // fog control
    private JDualThumbSlider fogSlider ;
    // clip planes
    private JDualThumbSlider clipSlider;
   
    /**
     * Creates the toolbar, displaying the given 3D similarity value.
     * 
     * @param graphicScene the underlying 3d scene object
     * @param pharmacophoreSimilarity the similarity value shown in the toolbar
     */
    public JMSpaceToolBarForAlignmentPlugin(final GraphicScene graphicScene, double pharmacophoreSimilarity) {            

        // controls
        Dimension defSize = new Dimension(100, 5 * 9);
        Dimension nmSize = new Dimension(90, 10);        
        JPanel fogCtrl = new JPanel();        
        TitledBorder fogBorder = BorderFactory.createTitledBorder("Depth cue");         
        Font f = fogBorder.getTitleFont();
        // The float overload of deriveFont changes only the size, keeping family and style.
        f = f.deriveFont(FONTSIZE);
        fogBorder.setTitleFont(f);
        fogCtrl.setBorder(fogBorder);
        fogCtrl.setLayout(new BoxLayout(fogCtrl, BoxLayout.X_AXIS));

        // Equal preferred and maximum sizes stop the layout from stretching the panel beyond 100
        // by 45.
        fogCtrl.setPreferredSize(defSize);
        fogCtrl.setMaximumSize(defSize);
        fogSlider = new JDualThumbSlider();
        // Same fog range and starting thumbs as the main toolbar. None of it reaches the scene
        // until the user moves a thumb, since listeners are attached at the end.
        fogSlider.setMinimum(-60);
        fogSlider.setMaximum(60);
        fogSlider.setMinValue(0);
        fogSlider.setMaxValue(40);
        


        JPanel nclpPanel = new JPanel();
        TitledBorder clipBorder = BorderFactory.createTitledBorder("Clipping planes");
        f = clipBorder.getTitleFont();
        f = f.deriveFont(FONTSIZE);
        clipBorder.setTitleFont(f);

        nclpPanel.setBorder(clipBorder);
        nclpPanel.setLayout(new BoxLayout(nclpPanel, BoxLayout.X_AXIS));

        nclpPanel.setPreferredSize(defSize);
        nclpPanel.setMaximumSize(defSize);
        clipSlider = new JDualThumbSlider();
        // Same clip range and starting thumbs as the main toolbar: -110 to 200, with thumbs at -60
        // and 150.
        clipSlider.setMinimum(-110);
        clipSlider.setMaximum(200);
        clipSlider.setMinValue(-60);
        clipSlider.setMaxValue(150);

        // similarity

        JPanel similaritySlider = new JPanel();
        TitledBorder similarityBorder = BorderFactory.createTitledBorder("3D similarity");
        f = similarityBorder.getTitleFont();
        f = f.deriveFont(FONTSIZE);
        similarityBorder.setTitleFont(f);
        similaritySlider.setBorder(similarityBorder);
        similaritySlider.setLayout(new BoxLayout(similaritySlider, BoxLayout.X_AXIS));

        similaritySlider.setPreferredSize(defSize);
        similaritySlider.setMaximumSize(defSize);
        // The pattern always shows three decimals, with the default half-even rounding; for
        // example 0.87654 becomes "0.877" and 1 becomes "1.000".
        DecimalFormat df = new DecimalFormat("0.000"); 
        // The value is formatted once into a local field, so the shown similarity can't change
        // after construction.
        JTextField similarityField = new JTextField(df.format(pharmacophoreSimilarity));
        // Read-only, so the user can select the text but not alter the displayed value.
        similarityField.setEditable(false);
        similaritySlider.add(similarityField);
            
            
        // main toolbar may be dragged
        setRollover(true);

        // Only the measurement toggles are added here, with no align, dock, transform or
        // pharmacophore groups.
        add(distanceMonitor);
        add(angleMonitor);
        add(dihedralMonitor);

        addSeparator();
        fogCtrl.add(fogSlider);
        fogCtrl.setSize(fogCtrl.getWidth(),32);
        add(fogCtrl);
        
        nclpPanel.add(clipSlider);
        nclpPanel.setSize(nclpPanel.getWidth(),32);
        add(nclpPanel);
                
        addSeparator();
        add(similaritySlider);
        
        addSeparator();



        ActionListener mearureListener = new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                // There are no other groups to clear, so only the three measurement toggles are
                // reconciled. The clicked one keeps its new state and the others turn off.
                JToggleButton srcBut = (JToggleButton) e.getSource();                
                angleMonitor.setSelected(srcBut == angleMonitor & srcBut.isSelected());
                distanceMonitor.setSelected(srcBut == distanceMonitor & srcBut.isSelected());
                dihedralMonitor.setSelected(srcBut == dihedralMonitor & srcBut.isSelected());
                // The handler receives "Distance", "Angle" or "Dihedral" with the new state.
                // Toggles cleared above are not reported.
                graphicScene.getEventHandler().measure(srcBut.getActionCommand(), srcBut.isSelected());

            }
        };
        
        ChangeListener fogListener = new ChangeListener() {

            public void stateChanged(ChangeEvent e) {

                // Both thumbs are sent on each change: the lower as Depthcue.Near and the upper as
                // Depthcue.Far.
                graphicScene.processEvent("Depthcue.Near", "" + fogSlider.getMinValue());
                graphicScene.processEvent("Depthcue.Far", "" + fogSlider.getMaxValue());
                graphicScene.getEventHandler().refresh();
                
            }
        };
        
        
        PropertyChangeListener fogPropertyListener = new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {

                // Property events lacking an old or a new value are ignored. Others resend both
                // fog thumb values.
                if ((evt.getOldValue() == null) || (evt.getNewValue() == null)) {
                    return;
                }
                
                graphicScene.processEvent("Depthcue.Near", "" + fogSlider.getMinValue());
                graphicScene.processEvent("Depthcue.Far", "" + fogSlider.getMaxValue());
                graphicScene.getEventHandler().refresh();
            }
        };
        
        ChangeListener clipListener = new ChangeListener() {

            public void stateChanged(ChangeEvent e) {

                // The lower thumb goes out as Clipping.Near and the upper as Clipping.Far,
                // followed by a refresh.
                graphicScene.processEvent("Clipping.Near", "" + clipSlider.getMinValue());
                graphicScene.processEvent("Clipping.Far", "" + clipSlider.getMaxValue());
                graphicScene.getEventHandler().refresh();
                
            }
        };
        
      
        PropertyChangeListener clipPropertyListener = new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {

                // Same null guard as the fog property listener, then both clip values are resent.
                if ((evt.getOldValue() == null) || (evt.getNewValue() == null)) {
                    return;
                }
                
                graphicScene.processEvent("Clipping.Near", "" + clipSlider.getMinValue());
                graphicScene.processEvent("Clipping.Far", "" + clipSlider.getMaxValue());
                graphicScene.getEventHandler().refresh();
            }
        };        

        distanceMonitor.addActionListener(mearureListener);
        angleMonitor.addActionListener(mearureListener);
        dihedralMonitor.addActionListener(mearureListener);
        // Listeners are attached last, so the initial slider setup sends nothing to the scene.
        fogSlider.addChangeListener(fogListener);
        fogSlider.addPropertyChangeListener(fogPropertyListener);
         clipSlider.addChangeListener(clipListener);
        clipSlider.addPropertyChangeListener(clipPropertyListener);
    }

    private float getIsoValue(int val) {
        if (val == 0) {
            return 0.005f;
        } else {
            if (val < 9) {
                return 0.005f * (val + 1);
            } else {
                return 0.05f + 0.01f * (val - 9);
            }
        }
    }

    /**
     * setSelected fires no ActionEvent, so the event handler is not told the modes were turned
     * off.
     */
    public void measureOff() {
        distanceMonitor.setSelected(false);
        angleMonitor.setSelected(false);
        dihedralMonitor.setSelected(false);
    }

    /**
     * Moves the lower clip thumb by value relative to where it is. For example, a thumb at -60
     * with value -5 moves to -65.
     */
    public void setNearClipValue(int value) {

        clipSlider.setMinValue(clipSlider.getMinValue() + value);

    }

    /**
     * The image is looked up relative to GraphicScene's package. Without it, altText becomes the
     * button label.
     */
    protected JToggleButton makeNavigationButton(String imageName,
                                                  String actionCommand,
                                                  String toolTipText,
                                                  String altText) {
        URL imageURL = GraphicScene.class.getResource(imageName);

        // Create and initialize the button.
        JToggleButton button = new JToggleButton();
        button.setActionCommand(actionCommand);
        button.setToolTipText(toolTipText);

        if (imageURL != null) {                      //image found
            button.setIcon(new ImageIcon(imageURL));
            button.setMargin(new Insets(1, 1, 1, 1));
        } else {                                     //no image found
            button.setText(altText);
        }

        return button;
    }

    /**
     * Empty because this toolbar has no transform controls to clear.
     */
    public void controlOff() {
        
    }

    /**
     * Always null: this toolbar has no palette panel.
     */
    public ColorMapperTool getPaletteChooser() {
        return null;
    }
    
    /**
     * Always null: this toolbar has no isosurface spinner.
     */
    public JSpinner getJSpinner() {
        return null;
    }
}
