/*
 * Builds a Swing toolbar that drives one GraphicScene through measurement toggles, align and dock
 * buttons, shift/rotate/resize toggles, pharmacophore toggles, dual-thumb sliders for depth cue
 * and clipping planes, an isosurface spinner and a color mapper panel. The constructor creates and
 * wires every control. Each listener turns user input into a call on the scene: either a named
 * event with a string value through processEvent, or a call on its event handler, usually followed
 * by a refresh. The three toggle groups follow one rule, enforced by their listeners: a click in
 * any group clears the other two groups and leaves at most the clicked button selected.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.alignment.AlignmentProperties;
import beldetia.marvin.space.GraphicScene;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.gnf.jext.swing.JDualThumbSlider;

public class JMSpaceToolBar extends JToolBar implements JMSpaceToolBarIface {
    // INSTANCE VARIABLES

    
    public final static float FONTSIZE = 9;
    // measuring

    private JToggleButton distanceMonitor = makeNavigationButton("images/distance.png",
                                                                 "Distance", "Measure distance of two atoms", "Distance");
    /**
     * These field initializers run before the constructor body. makeNavigationButton can be called
     * here because it depends only on its arguments and a class resource lookup.
     */
    private JToggleButton angleMonitor = makeNavigationButton("images/angle.png",
                                                              "Angle", "Measure angle of three atoms", "Angle");
    private JToggleButton dihedralMonitor = makeNavigationButton("images/dihedral.png",
                                                                 "Dihedral", "Measure dihedral of four atoms",
                                                                 "Dihedral");

    // pharmacophore
    private JToggleButton pharmacophorePoint = makeNavigationButton("images/php.png",
                                                                    "Point",
                                                                    "Place pharmacophore point on a selected atom",
                                                                    "Place PHP");
    private JToggleButton pharmacophoreArrow = makeNavigationButton("images/pha.png",
                                                                    "Arrow",
                                                                     "Place pharmacophore arrow on a selected atom",
                                                                     "Place PHA");
    // controls
    private JToggleButton trControl = makeNavigationButton("images/move.png",
                                                           "Shift", "Translate a ligand in the space", "Shift");
    private JToggleButton rotControl = makeNavigationButton("images/rotate.png",
                                                            "Rotate", "Rotate a ligand in the space", "Rotate");
    private JToggleButton resizeControl = makeNavigationButton("images/resize.png",
                                                               "Resize",
                                                               "Resize a resizable object (pharmacophore sphere, arrow)",
                                                               "Resize");

    // align
    private JButton rigidAlign = makeNavigationNormalButton("images/align.png",
                                                            "Align", "Align all molecules while conformation is preserved", "Align");
    /**
     * A plain JButton rather than a toggle, so it keeps no selected state and fires once per
     * click.
     */
    private JButton dockButton = makeNavigationNormalButton("images/dock.png",
                                                            "Dock", "Docking a new ligand by overlaying on an existing.", "Dock");
    // gets palette information
    public ColorMapperTool paletteChooser;
    // aligns molecules rigidly
    private AlignmentForMSpace align;

    // fog control
    private JDualThumbSlider fogSlider ;
    // clip planes
    private JDualThumbSlider clipSlider;
    // docking the molecule.
    private DockingForMSpace dock;
    
    /**
     * Public, and also returned by getJSpinner, so code outside the class can reach the same
     * spinner.
     */
    public JSpinner isoValue;
    /**
     * Last isosurface value forwarded to the scene. It starts equal to the spinner's initial 0.025
     * and is used to drop change events that don't alter the value.
     */
    float iv;

    

    /**
     * Every listener built here captures graphicScene, so the toolbar stays bound to that one
     * scene. Controls are added left to right in the order: measurement, align/dock, transform
     * controls, pharmacophore, depth cue, clipping, isosurface, palette.
     */
    public JMSpaceToolBar(final GraphicScene graphicScene) {         

        // controls
        Dimension defSize = new Dimension(100, 5 * 9);
        Dimension nmSize = new Dimension(90, 10);        
        JPanel fogCtrl = new JPanel();        
        TitledBorder fogBorder = BorderFactory.createTitledBorder("Depth cue");         
        Font f = fogBorder.getTitleFont();
        // The float overload of deriveFont changes only the size and keeps family and style;
        // deriveFont(int) would set the style instead.
        f = f.deriveFont(FONTSIZE);
        fogBorder.setTitleFont(f);
        fogCtrl.setBorder(fogBorder);
        fogCtrl.setLayout(new BoxLayout(fogCtrl, BoxLayout.X_AXIS));

        // Preferred and maximum sizes are the same, so the toolbar's layout won't stretch the
        // panel beyond 100 by 45.
        fogCtrl.setPreferredSize(defSize);
        fogCtrl.setMaximumSize(defSize);
        fogSlider = new JDualThumbSlider();
        // The slider spans -60 to 60 with thumbs starting at 0 and 40. These starting values are
        // not sent to the scene, because the slider listeners are attached only at the end of the
        // constructor.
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
        // The clip slider spans -110 to 200 with thumbs starting at -60 and 150. As with fog,
        // nothing reaches the scene until the user moves a thumb.
        clipSlider.setMinimum(-110);
        clipSlider.setMaximum(200);
        clipSlider.setMinValue(-60);
        clipSlider.setMaxValue(150);

        // isosurface

        JPanel isoValueSlider = new JPanel();
        TitledBorder isoBorder = BorderFactory.createTitledBorder("Isosurface");
        f = isoBorder.getTitleFont();
        f = f.deriveFont(FONTSIZE);
        isoBorder.setTitleFont(f);
        isoValueSlider.setBorder(isoBorder);
        isoValueSlider.setLayout(new BoxLayout(isoValueSlider, BoxLayout.X_AXIS));

        isoValueSlider.setPreferredSize(defSize);
        isoValueSlider.setMaximumSize(defSize);
        // Starts at 0.025, accepts 0.001 to 10 and steps by 0.005, so one up-arrow click turns
        // 0.025 into 0.03.
        SpinnerModel numModel = new SpinnerNumberModel(0.025, 0.001, 10, 0.005);
        isoValue = new JSpinner(numModel);
        isoValue.setMaximumSize(new Dimension(100, 23));
        // Matches the spinner's start value so the first real change is seen as a change.
        iv = 0.025f;

        isoValue.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                float v = ((Number) isoValue.getValue()).floatValue();
                // Equal values return early, so the scene gets one event per distinct float value.
                if (iv == v) {
                    return;
                }
                iv = v;
                // Sent as the float's string form; for example 0.03f becomes "0.03".
                String postString = "" + v;
                graphicScene.processEvent("Surface.IsoValue", postString);
                // Refresh comes after processEvent so the surface is redrawn at the new level.
                graphicScene.getEventHandler().refresh();
            }
        });

        // Starts disabled and nothing in this class enables it. It stays inert until code holding
        // the public field or getJSpinner's result turns it on.
        isoValue.setEnabled(false);
        isoValueSlider.add(isoValue);

        // main toolbar may be dragged
        setRollover(true);

        // The measurement toggles come first, followed by align and dock, and a separator closes
        // that group.
        add(distanceMonitor);
        add(angleMonitor);
        add(dihedralMonitor);

        add(rigidAlign);
        add(dockButton);
        addSeparator();

        add(trControl);
        add(rotControl);
        add(resizeControl);
        
        addSeparator(); 
        
        add(pharmacophorePoint);
        add(pharmacophoreArrow);
        
        addSeparator();
        fogCtrl.add(fogSlider);
        fogCtrl.setSize(fogCtrl.getWidth(),32);
        add(fogCtrl);
        
        nclpPanel.add(clipSlider);
        nclpPanel.setSize(nclpPanel.getWidth(),32);
        add(nclpPanel);
                
        addSeparator();
        add(isoValueSlider);
        
        addSeparator();
        // Built from the same scene; it is kept in the public field and returned by
        // getPaletteChooser.
        paletteChooser = new ColorMapperTool(graphicScene);
        add(paletteChooser);



        ActionListener mearureListener = new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                // The cast holds because this listener is attached only to the three measurement
                // toggles.
                JToggleButton srcBut = (JToggleButton) e.getSource();
                // Clearing the other two groups first keeps a measurement mode from coexisting
                // with a control or placement mode. setSelected fires no ActionEvent, so their
                // listeners don't run.
                controlOff();
                pharmacophoreOff();
                // Each toggle keeps its state only if it is the source. For example, with distance
                // selected, a click on angle leaves angle on and distance and dihedral off. A
                // second click on the now-selected angle turns all three off.
                angleMonitor.setSelected(srcBut == angleMonitor & srcBut.isSelected());
                distanceMonitor.setSelected(srcBut == distanceMonitor & srcBut.isSelected());
                dihedralMonitor.setSelected(srcBut == dihedralMonitor & srcBut.isSelected());
                // The handler receives the action command ("Distance", "Angle" or "Dihedral") and
                // whether that mode is now on. Toggles cleared above are not reported to it.
                graphicScene.getEventHandler().measure(srcBut.getActionCommand(), srcBut.isSelected());

            }
        };

        ActionListener pharmacophoreListener = new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                JToggleButton srcBut = (JToggleButton) e.getSource();
                // Clears the measurement and control groups, then keeps only the clicked
                // pharmacophore toggle in its new state.
                measureOff();
                controlOff();                
                pharmacophorePoint.setSelected(srcBut == pharmacophorePoint & srcBut.isSelected());
                pharmacophoreArrow.setSelected(srcBut == pharmacophoreArrow & srcBut.isSelected());
                
                // Dispatch is by object identity. Both branches pass the new selected state, so a
                // second click on the same button turns placement off.
                if ( srcBut == pharmacophorePoint ) { 
                     graphicScene.getEventHandler().placePharmacophorePoint( srcBut.isSelected() );
                } else if ( srcBut == pharmacophoreArrow ) {                                                                                   
                     graphicScene.getEventHandler().placePharmacophoreArrow( srcBut.isSelected() );
                }
                
            }
        };
        
        
        ActionListener controlListener = new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                JToggleButton srcBut = (JToggleButton) e.getSource();
                measureOff();
                pharmacophoreOff();

                // Same selection rule as the measurement listener, applied to the Shift, Rotate
                // and Resize toggles.
                trControl.setSelected(srcBut == trControl & srcBut.isSelected());
                rotControl.setSelected(srcBut == rotControl & srcBut.isSelected());
                resizeControl.setSelected(srcBut == resizeControl & srcBut.isSelected());
                // The action command ("Shift", "Rotate" or "Resize") and the new state go to the
                // handler, and a refresh follows so the scene reflects the mode change.
                graphicScene.getEventHandler().control(srcBut.getActionCommand(), srcBut.isSelected());
                graphicScene.getEventHandler().refresh();

            }
        };


        ChangeListener fogListener = new ChangeListener() {

            public void stateChanged(ChangeEvent e) {

                // Both thumbs are sent on every change: near from the lower thumb and far from the
                // upper one, as decimal strings such as "0" and "40".
                graphicScene.processEvent("Depthcue.Near", "" + fogSlider.getMinValue());
                graphicScene.processEvent("Depthcue.Far", "" + fogSlider.getMaxValue());
                graphicScene.getEventHandler().refresh();
                
            }
        };
        
        
        PropertyChangeListener fogPropertyListener = new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {

                // Property events lacking an old or a new value are ignored. Any other property
                // change resends both thumb values just as the change listener does.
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

                // Same pattern for clipping: the lower thumb becomes Clipping.Near and the upper
                // thumb Clipping.Far.
                graphicScene.processEvent("Clipping.Near", "" + clipSlider.getMinValue());
                graphicScene.processEvent("Clipping.Far", "" + clipSlider.getMaxValue());
                graphicScene.getEventHandler().refresh();
                
            }
        };
        
      
        PropertyChangeListener clipPropertyListener = new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {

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

        // The align and dock helpers are created once and reused for every click.
        align = new AlignmentForMSpace(graphicScene);
        dock = new DockingForMSpace(graphicScene);
        rigidAlign.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                
                // Properties are set right before each align() call, so every run uses
                // GAUSS_FAST_EXTENDED_ATOMTYPE with ALL_RIGID mode. redraw and refresh follow so
                // the result is shown.
                align.setAlignmentProperties(AlignmentProperties.GAUSS_FAST_EXTENDED_ATOMTYPE, AlignmentForMSpace.AlignmentFlexMode.ALL_RIGID);
                align.align();
                graphicScene.redraw();
                graphicScene.refresh();
                
            }
        });

        dockButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Docking runs on each click, followed by the same redraw and refresh pair as
                // alignment.
                dock.dock();
                graphicScene.redraw();
                graphicScene.refresh();
            }
        });

        pharmacophorePoint.addActionListener(pharmacophoreListener);
        pharmacophoreArrow.addActionListener(pharmacophoreListener);
        
        trControl.addActionListener(controlListener);
        rotControl.addActionListener(controlListener);
        resizeControl.addActionListener(controlListener);
        // Listeners are attached last, so the slider and button setup above sends nothing to the
        // scene.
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
     * Clears only the visual state. setSelected fires no ActionEvent, so neither the listeners nor
     * the event handler hear about it.
     */
    public void measureOff() {
        distanceMonitor.setSelected(false);
        angleMonitor.setSelected(false);
        dihedralMonitor.setSelected(false);
    }

    /**
     * Clears the transform toggles the same way, without notifying the event handler.
     */
    public void controlOff() {

        trControl.setSelected(false);
        rotControl.setSelected(false);
        resizeControl.setSelected(false);

    }
    
    /**
     * Clears both pharmacophore toggles without notifying the event handler.
     */
    public void pharmacophoreOff() {
        pharmacophorePoint.setSelected(false);
        pharmacophoreArrow.setSelected(false);
    }

    /**
     * Shifts the lower clip thumb by value relative to its current position, not to an absolute
     * spot. For example, a thumb at -60 with value 10 moves to -50.
     */
    public void setNearClipValue(int value) {

        clipSlider.setMinValue(clipSlider.getMinValue() + value);

    }

    /**
     * Class.getResource resolves imageName relative to GraphicScene's package. If the image is
     * found, it becomes the icon with 1-pixel margins; otherwise altText becomes the label. The
     * action command is what the listeners forward to the event handler.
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
     * Builds a plain JButton the same way as makeNavigationButton: icon with tight margins when
     * the resource exists, text label otherwise.
     */
    protected JButton makeNavigationNormalButton(String imageName,
                                                 String actionCommand,
                                                 String toolTipText,
                                                 String altText) {
        URL imageURL = GraphicScene.class.getResource(imageName);

        // Create and initialize the button.
        JButton button = new JButton();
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
     * Returns the panel created in the constructor, never null here.
     */
    public ColorMapperTool getPaletteChooser() {
        return paletteChooser;
    }
    
    /**
     * Returns the same spinner as the public isoValue field.
     */
    public JSpinner getJSpinner() {
        return isoValue;
    }
}
