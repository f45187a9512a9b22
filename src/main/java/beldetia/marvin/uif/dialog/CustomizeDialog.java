/*
 * Builds the customize dialog from a GUIModule's registry, actions and shortcut manager. The
 * create overloads feed into one another. The GUIModule form unpacks the module. The three-part
 * form wraps those parts in a CustomizeGUIModel together with the providers of the categories,
 * menu-move and shortcut-editor dialogs. The model form then picks the Frame or Dialog
 * constructor. Closing the dialog also releases the model.
 */
package beldetia.marvin.uif.dialog;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.dialog.model.CustomizeGUIModel;
import beldetia.marvin.uif.dialog.model.DialogProvider;
import beldetia.marvin.uif.dialog.view.CustomizeView;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.module.GUIModule;
import beldetia.marvin.uif.shortcut.ShortcutManager;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.ResourceBundle;

import javax.swing.JComponent;

public class CustomizeDialog extends AbstractDialog
{
	/**
	 * Used by ConfigurationDialog; the model object must be a GUIModule, not a CustomizeGUIModel.
	 */
	static final DialogProvider PROVIDER = new DialogProvider()
	{
		@Override
		public AbstractDialog create(Window parent, Object modelObject)
		{
			return CustomizeDialog.create(parent, (GUIModule)modelObject);
		}
	};
	private ResourceBundle bundle;
	private CustomizeGUIModel model;

	public CustomizeDialog(Dialog owner, CustomizeGUIModel model)
	{
		super(owner);
		init(model);
	}

	public CustomizeDialog(Frame owner, CustomizeGUIModel model)
	{
		super(owner);
		init(model);
	}

	public static CustomizeDialog create(Window parent, GUIModule module)
	{
		return CustomizeDialog.create(
				parent,
				module.getGUIRegistry(),
				module.getActions(),
				module.getShortcutManager()
				);
	}

	public static CustomizeDialog create(Window parent, CustomizeGUIModel model)
	{
		// Non-Frame parents, including null, take the Dialog constructor.
		if(parent instanceof Frame) {
			return new CustomizeDialog((Frame)parent, model);
		} else {
			return new CustomizeDialog((Dialog)parent, model);
		}
	}

	public static CustomizeDialog create(Window parent, GUIRegistry guiRegistry, ActionRegistry commands, ShortcutManager shortcutManager)
	{
		return CustomizeDialog.create(
				parent,
				new CustomizeGUIModel(
						guiRegistry,
						commands,
						shortcutManager,
						CategoriesDialog.PROVIDER,
						MenuMoveDialog.PROVIDER,
						ShortcutEditorDialog.PROVIDER
						)
				);
	}

	private void init(CustomizeGUIModel model)
	{
		bundle = ResourceBundle.getBundle("beldetia.marvin.uif.dialog.dialog");
		// Reads the shared dialog bundle without a default, unlike the categories and shortcut
		// dialogs, so a missing title key throws MissingResourceException.
		setTitle(bundle.getString("CustomizeDialog.title"));
		this.model = model;
	}

	@Override
	public void close()
	{
		// Closes the window first, then releases the model this dialog was built with.
		super.close();
		model.release();
	}

	@Override
	protected JComponent buildButtonBar()
	{
		return buildCloseButtonBar();
	}

	@Override
	protected JComponent buildContentPanel()
	{
		return new CustomizeView(model).getComponent();
	}
}
