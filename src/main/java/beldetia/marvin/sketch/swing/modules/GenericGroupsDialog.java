/*
 * A resizable dialog with a close button bar whose content is the generic-groups button panel.
 * GenericsBoxedLayout builds that panel from a GenericsActionFactory tied to the current sketch
 * panel, and the title comes from a resource bundle looked up by this class's name.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.Dialog;
import java.awt.Frame;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class GenericGroupsDialog extends AbstractDialog {

	private static final String TITLE_KEY = "genericGroupsDialog.title";
	private SketchPanel panel;

	DefaultComponentFactory compFactory = DefaultComponentFactory.getInstance();
	
	public GenericGroupsDialog(Dialog parent, SketchPanel panel) {
		super(parent, "", false);
		init(panel);
	}

	public GenericGroupsDialog(Frame parent, SketchPanel panel) {
		super(parent, "", false);
		init(panel);
	}

	private void init(SketchPanel panel) {
		this.panel = panel;

		// The bundle is named after the fully qualified class name, and getString needs the title
		// key to be present in it.
		ResourceBundle msres = MolPanel.getResourceBundle(GenericGroupsDialog.class.getName());		
		setTitle(msres.getString(TITLE_KEY));
		setResizable(true);
	}

	protected JComponent buildContentPanel() {
		GenericsLayoutStrategy strategy = new GenericsBoxedLayout();
		// The panel field is read when this runs and each button's action keeps it, so
		// setSketchPanel does not affect buttons that already exist.
		JPanel p = strategy.createPanel(new GenericsActionFactory(panel));
		return p;
	}

	protected JComponent buildButtonBar() {
		return buildCloseButtonBar();
	}

	public void setSketchPanel(SketchPanel panel) {
		this.panel = panel;
	}

	public void showDialog() {
		open();
	}
}
