package beldetia.alchemist.configbuilder;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.TransferHandler;

/**
 * The TransferHandler for the basic editor panel components, such as the list of 
 * standardizer or structure checker elements and the list of the configuration 
 * elements.
 *
 */
public class ConfigElementTransferHandler extends TransferHandler {
    
    /**
     * Generated value
     */
    private static final long serialVersionUID = 9146587976990656436L;

    private JList source = null;
    private JList destination = null;
    private ConfigBuilderPanel configBuilderPanel = null;
    
/**
 * Creates the TransferHandler with the source list of configuration elements, destination list of
 * configuration elements and a reference to the ConfigBuilderPanel.
 * @param source
 * @param destination
 * @param configBuilderPanel
 */
    public ConfigElementTransferHandler(JList source, JList destination, ConfigBuilderPanel configBuilderPanel) {
   	super();
   	this.source = source;
   	this.destination = destination;
   	this.configBuilderPanel = configBuilderPanel;
   }
    
    /**
     * Only the destination list accepts drops, and only when one of the offered flavors has the
     * same MIME type as ConfigElement.flavor.
     */
    public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
	if (comp.equals(destination)) {
	    for (int i = 0; i < transferFlavors.length; i++) {
		if (transferFlavors[i].isMimeTypeEqual(ConfigElement.flavor)) {
		    return true;
		}
	    }
	}
	    return false;
    }

    protected Transferable createTransferable(JComponent c) {
	// Drags start only from the source list; the selected value is cast to ConfigElement, so the
	// list must hold ConfigElement items, and an empty selection gives null.
	return c.equals(source) ? (ConfigElement) ((JList)c).getSelectedValue() : null;
    }

    public int getSourceActions(JComponent c) {
	return c. equals(source) ? COPY : NONE;
    }

    /**
     * A drop on the destination reports success even when reading the transfer data throws, in
     * which case nothing is added to the panel.
     */
    public boolean importData(JComponent comp, Transferable t) {
	if (comp.equals(destination)) {
	    try {
		configBuilderPanel.addElement( (ConfigElement) t.getTransferData(ConfigElement.flavor));
	    } catch (UnsupportedFlavorException ufe) {
	    } catch (IOException ioe) {
	    }	    
	    return true;
	}
	return false;
    }
}
