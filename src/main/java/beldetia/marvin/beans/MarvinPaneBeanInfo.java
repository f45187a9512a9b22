/*
 * Describes, for a JavaBeans builder tool, the editable properties of a molecule display bean. A
 * single method builds one PropertyDescriptor per property, gives each a display name and tooltip
 * text, and attaches a custom editor class to the properties whose values come from a fixed set of
 * choices. The descriptors are appended to a vector the caller supplies, in the order they appear
 * here, so that order is the order a tool receives them in. No state is kept between calls, and
 * each call creates fresh descriptors.
 */
package beldetia.marvin.beans;

import beldetia.marvin.beans.editors.ChiralitySupportEditor;
import beldetia.marvin.beans.editors.ColorSchemeEditor;
import beldetia.marvin.beans.editors.DownWedgeEditor;
import beldetia.marvin.beans.editors.ImplicitHEditor;
import beldetia.marvin.beans.editors.MolFormatEditor;
import beldetia.marvin.beans.editors.RenderingEditor;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.Vector;

/**
 * SimpleBeanInfo supplies the no-argument BeanInfo methods, each returning null by default; the
 * helper below has a different signature and fills a caller's vector instead of returning an
 * array.
 */
public class MarvinPaneBeanInfo extends SimpleBeanInfo {
    
    /**
     * For each name used below, beanClass must declare a public setter named set plus the
     * capitalized name, and a getter named get, or is for booleans, plus that name; otherwise the
     * PropertyDescriptor constructor throws IntrospectionException. Each descriptor is added to
     * the vector before the next is built, so a failure partway leaves the earlier descriptors
     * already in the vector. Adding a property means a new block here and matching accessors on
     * the bean.
     */
    protected void getPropertyDescriptors(
    Class beanClass, Vector descriptors) throws IntrospectionException {
        
        // params
        PropertyDescriptor params;
        // The descriptor is added in the same expression that assigns it, and the vector holds
        // that same object, so the display name and description set on the following lines still
        // reach the added entry.
        descriptors.addElement(params = new PropertyDescriptor(
        "params", beanClass) );
        params.setDisplayName("Parameters");
        params.setShortDescription("Parameters");
        
        // Initialization file
        PropertyDescriptor saveIni;
        descriptors.addElement(saveIni = new PropertyDescriptor(
        "saveIniEnabled", beanClass) );
        saveIni.setDisplayName("Initialization file");
        saveIni.setShortDescription("Automatically save/load preferences");
        
        // background
        PropertyDescriptor background;
        descriptors.addElement(background = new PropertyDescriptor(
        "background", beanClass) );
        background.setDisplayName("Background color");
        background.setShortDescription("Background color");
        
        // molbg
        PropertyDescriptor molbg;
        descriptors.addElement(molbg = new PropertyDescriptor(
        "molbg", beanClass) );
        molbg.setDisplayName("Molecule background color");
        molbg.setShortDescription("Molecule background color");
        
        // atomsize
        PropertyDescriptor atomsize;
        descriptors.addElement(atomsize = new PropertyDescriptor(
        "atomsize", beanClass) );
        atomsize.setDisplayName("Atom size");
        atomsize.setShortDescription("Atom size");
        
        // colorScheme
        PropertyDescriptor colorScheme;
        descriptors.addElement(colorScheme = new PropertyDescriptor(
        "colorScheme", beanClass) );
        colorScheme.setDisplayName("Color scheme");
        colorScheme.setShortDescription("Color scheme");
        // Because the colour scheme is one of a fixed set of choices, the tool uses
        // ColorSchemeEditor instead of the default editor for the property's type; rendering,
        // implicit H, chirality, file format and down wedge below do the same with their own
        // editors.
        colorScheme.setPropertyEditorClass(ColorSchemeEditor.class);
        
        // labels
        PropertyDescriptor labels;
        descriptors.addElement(labels = new PropertyDescriptor(
        "labels", beanClass) );
        labels.setDisplayName("Labels");
        labels.setShortDescription("Display atom labels");
        
        // rendering
        PropertyDescriptor rendering;
        descriptors.addElement(rendering = new PropertyDescriptor(
        "rendering", beanClass) );
        rendering.setDisplayName("Rendering");
        rendering.setShortDescription("Rendering style");
        rendering.setPropertyEditorClass(RenderingEditor.class);
        
        // stickThickness
        PropertyDescriptor stickThickness;
        descriptors.addElement(stickThickness = new PropertyDescriptor(
        "stickThickness", beanClass) );
        stickThickness.setDisplayName("Stick thickness");
        // The units named in this tooltip, Angstroms here and multiples of covalent radius for
        // ball radius, are only text; nothing in this method converts or checks the values.
        stickThickness.setShortDescription("Diameter of the 3D sticks, in Angstroms");
        
        // ballRadius
        PropertyDescriptor ballRadius;
        descriptors.addElement(ballRadius = new PropertyDescriptor(
        "ballRadius", beanClass) );
        ballRadius.setDisplayName("Ball radius");
        ballRadius.setShortDescription("Ball radius in units of covalent radius");
        
        // implicitH
        PropertyDescriptor implicitH;
        descriptors.addElement(implicitH = new PropertyDescriptor(
        "implicitH", beanClass) );
        implicitH.setDisplayName("Implicit H labels");
        implicitH.setShortDescription("How to display implicit H labels");
        implicitH.setPropertyEditorClass(ImplicitHEditor.class);
        
        // explicitH
        PropertyDescriptor explicitH;
        descriptors.addElement(explicitH = new PropertyDescriptor(
        "explicitH", beanClass) );
        explicitH.setDisplayName("Explicit H atoms");
        // Unlike implicit H, no editor class is attached here, so a tool falls back to the default
        // editor it finds for the property's type.
        explicitH.setShortDescription("How to display explicit H labels");
        
        // chiralitySupport
        PropertyDescriptor chiralitySupport;
        descriptors.addElement(chiralitySupport = new PropertyDescriptor(
        "chiralitySupport", beanClass) );
        chiralitySupport.setDisplayName("Chirality support");
        chiralitySupport.setShortDescription("When to chirality (R/S)");
        chiralitySupport.setPropertyEditorClass(ChiralitySupportEditor.class);
        
        // ezVisible
        PropertyDescriptor ezVisible;
        descriptors.addElement(ezVisible = new PropertyDescriptor(
        "ezVisible", beanClass) );
        ezVisible.setDisplayName("E/Z labels");
        ezVisible.setShortDescription("Show E/Z labels?");
        
        // invisibleSets
        PropertyDescriptor invisibleSets;
        descriptors.addElement(invisibleSets = new PropertyDescriptor(
        "invisibleSets", beanClass) );
        invisibleSets.setDisplayName("Invisible atom sets");
        // The tooltip describes invisibleSets as a bit mask with one bit per atom set; no editor
        // class is attached, so it is edited with the default editor for its type.
        invisibleSets.setShortDescription("Set n is hidden if the n-th bit is 1");
        
        // format
        PropertyDescriptor format;
        descriptors.addElement(format = new PropertyDescriptor(
        "format", beanClass) );
        format.setDisplayName("Mol. file format");
        format.setShortDescription("Default format for File/Save");
        format.setPropertyEditorClass(MolFormatEditor.class);
        
        // downWedge
        PropertyDescriptor downWedge;
        descriptors.addElement(downWedge = new PropertyDescriptor(
        "downWedge", beanClass) );
        downWedge.setDisplayName("Down wedge");
        downWedge.setShortDescription("Down wedge bond orientation");
        downWedge.setPropertyEditorClass(DownWedgeEditor.class);
        
        // atomNumbersVisible
        PropertyDescriptor atomNumbersVisible;
        descriptors.addElement(atomNumbersVisible = new PropertyDescriptor(
        "atomNumbersVisible", beanClass) );
        atomNumbersVisible.setDisplayName("Atom numbers");
        atomNumbersVisible.setShortDescription("Display atom numbers");
        
        // atomMappingVisible
        PropertyDescriptor atomMappingVisible;
        descriptors.addElement(atomMappingVisible = new PropertyDescriptor(
        "atomMappingVisible", beanClass) );
        atomMappingVisible.setDisplayName("Atom mapping");
        atomMappingVisible.setShortDescription("Display atom mapping");
        
        // grinvVisible
        PropertyDescriptor grinvVisible;
        descriptors.addElement(grinvVisible = new PropertyDescriptor(
        "grinvVisible", beanClass) );
        grinvVisible.setDisplayName("Graph invariants");
        grinvVisible.setShortDescription("Display Graph invariants");
        
        // popupMenusEnabled
        PropertyDescriptor popupMenusEnabled;
        descriptors.addElement(popupMenusEnabled = new PropertyDescriptor(
        "popupMenusEnabled", beanClass) );
        popupMenusEnabled.setDisplayName("Popup menus");
        popupMenusEnabled.setShortDescription("Enable popup menus");
        
    }
    
}
