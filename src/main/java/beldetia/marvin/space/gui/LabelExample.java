/*
 * Opens a frame holding an MSpaceEasy canvas with four labels and a right-click menu for label and
 * background settings. Menu choices are sent to the canvas as setProperty callbacks, with the
 * property name fixed per item group and the value taken from the chosen item's action command.
 * The label color choice is also applied directly to all four labels by a second listener. Labels
 * three and four ignore the canvas draw properties, so only those direct calls change their
 * colors.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.space.MSpaceEasy;
import beldetia.marvin.space.monitor.Label;
import beldetia.marvin.util.CallbackIface;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * LabelExample is an example to obtain information about 
 * how to handle Labels. It has a Label menu with its own
 * action listeners, and labels which are changed by another controller.
 */
public class LabelExample extends JFrame {
    
    /**
     * The canvas and callback target; every menu listener sends its commands here.
     */
    MSpaceEasy mspace;
    /**
     * Filled in the constructor; the label-color listener walks all four entries.
     */
    Label[] labels = null;
    
    public static void main(String[] args) {
        new LabelExample();
    }
    
    public LabelExample() {
        
        // Closing the frame disposes only this window.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setSize(500, 500);
        setLocationRelativeTo(null); // center screen
        setVisible(true);
        
        try {
            // The canvas is created after the frame is shown and is then attached to the frame's
            // content pane.
            mspace = new MSpaceEasy(true);
        } catch(Exception e) {
            e.printStackTrace();
        }
        
        mspace.setSize(500, 500);
        
        mspace.addCanvas(getContentPane());
        
        labels = new Label[4];
        // All labels share x = 50, and y grows by 50 before each later label, giving y = 50, 100,
        // 150 and 200.
        float[] loc = new float[] {50F, 50F};
        labels[0] = mspace.getEventHandler().createLabel("First label", loc);
        labels[0].setBackgroundColor(Color.black);
        labels[0].setForegroundColor(Color.white);
        
        loc[1] += 50F;
        labels[1] = mspace.getEventHandler().createLabel("Second label", loc);
        labels[1].setBackgroundColor(Color.white);
        labels[1].setForegroundColor(Color.black);
        
        loc[1] += 50F;
        // these labels ignore the draw properties
        // so that they keep their own state
        labels[2] = mspace.getEventHandler().createLabel("Third label", loc);
        labels[2].ignoreDrawProperties(true);
        labels[2].setBackgroundColor(Color.black);
        labels[2].setForegroundColor(Color.white);
        
        loc[1] += 50F;
        labels[3] = mspace.getEventHandler().createLabel("Fourth label", loc);
        labels[3].ignoreDrawProperties(true);
        labels[3].setBackgroundColor(Color.white);
        labels[3].setForegroundColor(Color.black);
        
        // The popup uses mspace and labels, so it is built after both exist.
        createMSpacePopupMenu();
        
        pack();
    }
    
    /** Creates the popup menu */
    private void createMSpacePopupMenu() {
        final JPopupMenu popup = new JPopupMenu();
        // Heavyweight popups are used for the popup and its submenus so they are drawn in their
        // own windows rather than inside the frame.
        popup.setLightWeightPopupEnabled(false);
        
        // creating the menu
        final JMenu labelM = new JMenu("Label");
        labelM.getPopupMenu().setLightWeightPopupEnabled(false);
        
        final JCheckBoxMenuItem draw2D = new JCheckBoxMenuItem("Draw2D");
        // The action command is the property name; the listener below sends it with the check
        // state, e.g. ["Label.Draw2D", "false"] after unchecking.
        draw2D.setActionCommand("Label.Draw2D");
        draw2D.setState(true);
        
        final JRadioButtonMenuItem small = new JRadioButtonMenuItem("Small");
        // For radio items the action command is the value that is sent; the property name comes
        // from the addActionListener call.
        small.setActionCommand("Small");
        small.setSelected(true);
        final JRadioButtonMenuItem medium = new JRadioButtonMenuItem("Medium");
        medium.setActionCommand("Medium");
        final JRadioButtonMenuItem large = new JRadioButtonMenuItem("Large");
        large.setActionCommand("Large");
        
        final JRadioButtonMenuItem whiteLabel = new JRadioButtonMenuItem("White");
        // Colors are hex strings; getLabelColorActionListener matches these same strings.
        whiteLabel.setActionCommand("#ffffff");
        whiteLabel.setSelected(true);
        final JRadioButtonMenuItem blackLabel = new JRadioButtonMenuItem("Black");
        blackLabel.setActionCommand("#000000");
        
        final JMenu backgroundM = new JMenu("Background");
        backgroundM.getPopupMenu().setLightWeightPopupEnabled(false);
        
        final JRadioButtonMenuItem whiteBackground = new JRadioButtonMenuItem("White");
        whiteBackground.setActionCommand("#ffffff");
        whiteBackground.setSelected(true);
        final JRadioButtonMenuItem blackBackground = new JRadioButtonMenuItem("Black");
        blackBackground.setActionCommand("#000000");
        
        // Each ButtonGroup keeps its radio items exclusive, so one size, one label color and one
        // background color are selected at a time.
        final ButtonGroup backGroup = new ButtonGroup();
        backGroup.add(whiteBackground);
        backGroup.add(blackBackground);
        
        final ButtonGroup labelBG = new ButtonGroup();
        labelBG.add(whiteLabel);
        labelBG.add(blackLabel);
        
        final ButtonGroup sizeBG = new ButtonGroup();
        sizeBG.add(small);
        sizeBG.add(medium);
        sizeBG.add(large);
        
        //adding the menu to the popup menu
        popup.add(labelM);
        
        labelM.add(draw2D);
        labelM.addSeparator();
        labelM.add(small);
        labelM.add(medium);
        labelM.add(large);
        labelM.addSeparator();
        labelM.add(whiteLabel);
        labelM.add(blackLabel);
        
        popup.add(backgroundM);
        
        backgroundM.add(whiteBackground);
        backgroundM.add(blackBackground);
        
        // adding the action listener for the menu
        final ActionListener al = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                mspace.callback(e.getActionCommand(), null);
            }
        };
        
        ActionListener draw2Dal = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JCheckBoxMenuItem source = ((JCheckBoxMenuItem)e.getSource());
                mspace.callback("setProperty", new String[] {
                    e.getActionCommand(), ""+source.getState()});
            }
        };
        
        draw2D.addActionListener(draw2Dal);
        
        // Choosing Medium sends setProperty with ["Label.Size", "Medium"].
        addActionListener(small, "Label.Size", mspace);
        addActionListener(medium, "Label.Size", mspace);
        addActionListener(large, "Label.Size", mspace);
        
        addActionListener(whiteLabel, "Label.BackgroundColor", mspace);
        addActionListener(blackLabel, "Label.BackgroundColor", mspace);
        addActionListener(whiteBackground, "Background.Color", mspace);
        addActionListener(blackBackground, "Background.Color", mspace);
        
        // Hands the finished popup to the canvas.
        mspace.callback("addPopupMenu", popup);
        ActionListener labelColorChange = getLabelColorActionListener();
        
        // Label color items have two listeners: the setProperty callback added above and this
        // direct update of the labels.
        whiteLabel.addActionListener(labelColorChange);
        blackLabel.addActionListener(labelColorChange);
    }
    
    private void addActionListener(final AbstractButton item,
            final String propName, final CallbackIface callback) {
        // Sends setProperty with the fixed property name and the item's action command as its
        // value.
        ActionListener al = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                callback.callback("setProperty", new String[] {
                    propName, e.getActionCommand()});
            }
        };
        
        item.addActionListener(al);
    }
    
    /** Creates and returns extra action listener to react with the Labels
     * for the Label colour change events */
    private ActionListener getLabelColorActionListener() {
        return new ActionListener() {
            private String whiteString = "#ffffff";
            private String blackString = "#000000";
            
            public void actionPerformed(ActionEvent e) {
                // Every label is updated, including those that ignore draw properties, and an
                // unknown command changes nothing; choosing Black gives all four a black
                // background and white text.
                for (int i = 0; i < labels.length; i++) {
                    Label label = labels[i];
                    if (e.getActionCommand().equals(whiteString)) {
                        label.setBackgroundColor(Color.white);
                        label.setForegroundColor(Color.black);
                    } else if (e.getActionCommand().equals(blackString)) {
                        label.setBackgroundColor(Color.black);
                        label.setForegroundColor(Color.white);
                    }
                }
            }
        };
    }
    
}
