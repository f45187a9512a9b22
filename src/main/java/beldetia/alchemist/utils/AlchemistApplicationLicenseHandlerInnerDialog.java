/*
 * Inner dialog with only a Close button, whose content is the license manager's panel wrapped in a
 * BorderLayout panel.
 */
package beldetia.alchemist.utils;

import beldetia.alchemist.AlchemistApplication;
import beldetia.license.LicenseManagerGUI;

import java.awt.BorderLayout;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class AlchemistApplicationLicenseHandlerInnerDialog extends AlchemistApplicationInnerDialog {
    private static final long serialVersionUID = -861857238241346070L;
    private JPanel content = null;
    private LicenseManagerGUI licenseMan;

    /**
     * Dialog which appears inside the application window and shows the
     * license manager.
     * 
     * @param application
     * @param closeAction
     */
    public AlchemistApplicationLicenseHandlerInnerDialog(AlchemistApplication application,
            Action closeAction) {
        super(application, closeAction);
        initialize();
    }
    
    /**
     * Runs after the superclass constructor has built the dialog, so the license manager exists
     * before getContentPane reads it and its panel goes into the main panel's centre.
     */
    private void initialize() {
        licenseMan = new LicenseManagerGUI();         
        setMainComponent(getContentPane());
    }
    
    /**
     * Builds the wrapper once; later calls return the same panel.
     */
    protected JComponent getContentPane() {
        if (content == null) {
            content = new JPanel();
            content.setLayout(new BorderLayout());            
            content.add(licenseMan.createContentPanel(),BorderLayout.CENTER);
        }
        return content;
    }

}
