/*
 * Describes MSketchPane to bean tools. getPropertyDescriptors first collects the descriptors
 * supplied by MarvinPaneBeanInfo, then appends eight sketch-specific ones, each with a display
 * name and short description, and returns them as an array. getIcon supplies 16- and 32-pixel
 * color icons.
 */
package beldetia.marvin.beans;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.util.Vector;

/**
 * Marvin sketch bean description.
 * For the details about the used properties see the {@link MarvinPaneBeanInfo} and
 * {@link MSketch} class descriptions.
 */
public class MSketchPaneBeanInfo extends MarvinPaneBeanInfo {

    public PropertyDescriptor[] getPropertyDescriptors() {
        Vector v = new Vector();
        try {
            Class bc = null;
            try {
                // A ClassNotFoundException is swallowed here, leaving bc null for every descriptor
                // below.
                bc = Class.forName("beldetia.marvin.beans.MSketchPane");
            } catch (ClassNotFoundException ex) {}
            // The parent adds its descriptors to v first, so they come before the sketch-specific
            // ones in the returned array.
            super.getPropertyDescriptors(bc, v);

            PropertyDescriptor d;
            // Each PropertyDescriptor(name, class) needs bean-style accessors on MSketchPane, for
            // example getScale and setScale, or isX for booleans. If one is missing, the
            // constructor throws IntrospectionException.
            v.addElement(d = new PropertyDescriptor("scale",bc));
            d.setDisplayName("Magnification");
            d.setShortDescription("Magnification");
            
            v.addElement(d = new PropertyDescriptor("stickdst",bc));
            d.setDisplayName("Sticking distance");
            d.setShortDescription("Sticking distance");
            
            v.addElement(d = new PropertyDescriptor("mergedst",bc));
            d.setDisplayName("Merge distance");
            d.setShortDescription("Merge distance");
            
            v.addElement(d = new PropertyDescriptor("undo",bc));
            d.setDisplayName("Undo depth");
            d.setShortDescription("Undo depth");

            v.addElement(d = new PropertyDescriptor("reactionSupport",bc));
            d.setDisplayName("Reaction support");
            d.setShortDescription("Reactions can be drawn if true.");

            v.addElement(d = new PropertyDescriptor("bondDraggedAlong",bc));
            d.setDisplayName("Drag bond along");
            d.setShortDescription("Bond in hand is hidden in case of false value");

            v.addElement(d = new PropertyDescriptor("debug",bc));
            d.setDisplayName("Debug");
            d.setShortDescription("Print debugging messages");

            v.addElement(d = new PropertyDescriptor("valenceErrorVisible",bc));
            d.setDisplayName("Valence errors visible");
            d.setShortDescription("Underline valence errors");

        } catch (IntrospectionException ex) {
            // On an introspection failure, the descriptors already added to v are kept, and the
            // ones after the failing property are left out.
            System.out.println("Introspection error " + ex.getMessage());
        }
        // An empty result is returned as null, which the java.beans API reads as a request to find
        // the properties by automatic introspection instead.
        if(v.size() > 0) {
            PropertyDescriptor p[] = new PropertyDescriptor[ v.size() ];
            v.copyInto(p);
            return p;
        } else 
            return null;
    }

    public Image getIcon(int kind) {
        Image img = null;
        
        // Kinds other than the two color sizes, such as the monochrome icons, fall through and
        // return null.
        switch(kind) {
        case BeanInfo.ICON_COLOR_16x16:
            img = loadImage("msketch16.gif");
            break;
        case BeanInfo.ICON_COLOR_32x32:
            img = loadImage("msketch32.gif");
            break;
        }
    
        return img;
    }    
}
