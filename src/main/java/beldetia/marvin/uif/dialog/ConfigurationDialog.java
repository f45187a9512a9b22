/*
 * Opens a configuration dialog for a GUIModule in one call through showDialog. Its content is a
 * ConfigurationView over a ConfigurationModel that is given CustomizeDialog.PROVIDER as its dialog
 * factory.
 */
package beldetia.marvin.uif.dialog;

import beldetia.marvin.uif.dialog.model.ConfigurationModel;
import beldetia.marvin.uif.dialog.view.ConfigurationView;
import beldetia.marvin.uif.module.GUIModule;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.ResourceBundle;

import javax.swing.JComponent;

public class ConfigurationDialog extends AbstractDialog
{
	private GUIModule module;

	public ConfigurationDialog(Frame owner, GUIModule module)
	{
		super(owner);
		init(module);
	}

	public ConfigurationDialog(Dialog owner, GUIModule module)
	{
		super(owner);
		init(module);
	}

	public static void showDialog(Window frame, GUIModule module)
	{
		AbstractDialog dialog;

		if(frame instanceof Frame) {
			dialog = new ConfigurationDialog((Frame)frame, module);
		} else if(frame instanceof Dialog) {
			dialog = new ConfigurationDialog((Dialog)frame, module);
		} else {
			// A window that is neither a Frame nor a Dialog, or a null window, gives an ownerless
			// dialog; the cast to Dialog decides which constructor receives the null.
			dialog = new ConfigurationDialog((Dialog)null, module);
		}
		dialog.open();
	}

	private void init(GUIModule module)
	{
		this.module = module;
		// Reads the title from a bundle named after this class, so a missing key throws
		// MissingResourceException.
		setTitle(ResourceBundle.getBundle(ConfigurationDialog.class.getName()).getString("ConfigurationDialog.title"));
	}

	@Override
	protected JComponent buildContentPanel()
	{
		return new ConfigurationView(new ConfigurationModel(module, CustomizeDialog.PROVIDER)).getComponent();
	}

	@Override
	protected JComponent buildButtonBar()
	{
		return buildCloseButtonBar();
	}
}
