/*
 * Opens a window listing the stored 3D conformers of one molecule. The conformers come from the
 * Clean3D module, and each one is labelled with its number and, when it has an "ENERGY" property,
 * its energy. A molecule-view module builds a 3D grid panel over them. A frame module, parented on
 * the panel's dialog or frame, is configured and shown around that panel. The modules are driven
 * only through string-keyed callback calls, and every setter on the frame is called before "build"
 * and "show". Load and permission failures are reported through the ErrorDisplay.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.io.ArrayMDocSource;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.ErrorDisplay;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Dialog;
import java.awt.Frame;
import java.util.ResourceBundle;

public class ShowConformers extends MarvinModule {
    /**
     * Supplies the texts for conformer labels, the energy caption, the frame title and the select
     * button.
     */
    private static final ResourceBundle RESOURCES = MolPanel.getResourceBundle(ShowConformers.class.getName());
    
    /**
     * Index of the cell the molecule came from, handed to the frame as "setSourceCell".
     */
    private int icell;
    private Molecule molecule;
    private MolPanel molPanel;
    private ErrorDisplay errorDisplay;
    
    public ShowConformers(int icell, Molecule molecule, MolPanel molPanel, ErrorDisplay errorDisplay) {
        this.icell = icell;
        this.molecule = molecule;
        this.molPanel = molPanel;
        this.errorDisplay = errorDisplay;
    }
     
    @Override
    public Object modfunc(Object p) {
        CallbackIface ciface = null;
        try {
            ciface = (CallbackIface)MarvinModule.load("Clean3D", molPanel);
        } catch (SecurityException se) {
            errorDisplay.firewallError(se, null);
        } catch (Throwable ule) {
            errorDisplay.error("Error: Clean3D module could not be loaded.", ule);
        }
        
        // ciface is still null only when loading threw, and that failure has already been
        // reported.
        if (ciface == null) return null; // Clean3D not found
        
        boolean descriptorPresent = false;
        // The descriptor check runs before calcConformers, and it only chooses which warning text
        // is shown when no conformers come back.
        if (ciface.callback("checkDescriptorPresence", molecule) != null) {
            descriptorPresent = true;
        }
        Molecule[] conformers = null;
        conformers = (Molecule[])ciface.callback("calcConformers", molecule);
        // A null result means no conformer information is stored with the molecule.
        if (conformers == null) {
            if (descriptorPresent) 
                errorDisplay.warning("The structure has been changed since the last conformer calculation and the stored conformer descriptor is removed.\nTo be able to use this option, please first calculate the conformers (Tools->Conformation->Conformers) using the\n\"Store conformer information in property field\" option.", null);
            else 
                errorDisplay.warning("To be able to use this option, please first calculate the conformers (Tools->Conformation->Conformers)\nusing the \"Store conformer information in property field\" option.", null);
            return null;
        }

        String[] labels = new String[conformers.length];
        for (int i=0; i<conformers.length; i++) {
            String resStr = RESOURCES.getString("clean3dConf")+": "+ (i+1);
            String energyStr = conformers[i].getProperty("ENERGY");
            if (energyStr != null) {
                try {
                    resStr = resStr+" "+RESOURCES.getString("clean3dConfEnergy")+": ";
                    // The energy is rounded to two decimals: "12.3456" gives rint(1234.56)/100 =
                    // 12.35.
                    double energyroundedToTwoPlace = Math.rint(Double.parseDouble(energyStr)*100)/100;
                    resStr = resStr+ energyroundedToTwoPlace +" kcal/mol";
                } catch (Exception e) { }
            }
            labels[i] = resStr;
        }

        CallbackIface mcif = null;
        try {
            mcif = (CallbackIface)MarvinModule.load("view.swing.MolsView", molPanel);
            // The dimension and cell count are given to the view module before it is asked to
            // create its panel.
            mcif.callback("setDim", new Integer(3));
            MDocSource src = new MolsSource(conformers, labels);
            mcif.callback("setCells", src.getRecordCountMax());
            ViewPanel viewPanel = (ViewPanel)mcif.callback("createViewPanel", null);

            CallbackIface matchFrameIf = null;
            try {
                // The frame's constructor takes whichever kind of window holds the panel, a Dialog
                // or a Frame, as its owner.
                if (molPanel.isParentWindowDialog())
                    matchFrameIf = (CallbackIface)MarvinModule.load("view.swing.MolsFrame", new Class[] {Dialog.class}, new Object[] {molPanel.getParentDialog()}, molPanel);
                else
                    matchFrameIf = (CallbackIface)MarvinModule.load("view.swing.MolsFrame", new Class[] {Frame.class}, new Object[] {molPanel.getParentFrame()}, molPanel);
            } catch (Throwable t) {
            }
            matchFrameIf.callback("setTitle", RESOURCES.getString("clean3dConfFrameTitle"));
            matchFrameIf.callback("setSelectButton", RESOURCES.getString("clean3dConfFrameSelButtonLabel"));
            matchFrameIf.callback("setParent", molPanel);
            matchFrameIf.callback("setSourceCell", new Integer(icell));
            matchFrameIf.callback("setViewPanel", viewPanel);
            matchFrameIf.callback("setDocSource", src);
            // All title, button, parent, cell, panel and source settings are made first; build
            // then lays out the frame and show displays it.
            matchFrameIf.callback("build", null);
            matchFrameIf.callback("show", null);
        } catch (SecurityException se1) {
            errorDisplay.firewallError(se1, null);
        }
        
        return null;
    }
    
    /**
     * Array document source whose cell labels come from a parallel labels array rather than from
     * the molecules.
     */
    private static class MolsSource extends ArrayMDocSource {
        String[] labels = null;
        
        MolsSource(Molecule[] mols, String[] labels) {
            super(mols);
            this.labels = labels;
        }
       
        public String getDocLabel(int n, MDocument cell) {
            // labels[n] follows the conformer order, so n must be below the number of conformers.
            // Without labels, the base source's label is used.
            return (labels != null ? labels[n]: super.getDocLabel(n, cell));
        }
    }
}
