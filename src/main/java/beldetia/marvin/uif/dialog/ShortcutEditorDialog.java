/*
 * Edits a ShortcutModel in a ShortcutEditorView and offers OK and Cancel buttons, not the single
 * close button the sibling dialogs use. Its public PROVIDER is passed to CustomizeGUIModel and
 * casts the untyped model object to ShortcutModel.
 */
package beldetia.marvin.uif.dialog;

import beldetia.marvin.uif.dialog.model.DialogProvider;
import beldetia.marvin.uif.dialog.model.ShortcutModel;
import beldetia.marvin.uif.dialog.view.ShortcutEditorView;
import beldetia.marvin.uif.util.Utils;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.ResourceBundle;

import javax.swing.JComponent;

public class ShortcutEditorDialog extends AbstractDialog
{
	public static final DialogProvider PROVIDER = new DialogProvider()
	{
		@Override
		public AbstractDialog create(Window parent, Object modelObject)
		{
			return ShortcutEditorDialog.create(parent, (ShortcutModel)modelObject);
		}
	};
	private ShortcutModel model;

	public ShortcutEditorDialog(Dialog owner, ShortcutModel model)
	{
		super(owner);
		init(model);
	}

	public ShortcutEditorDialog(Frame owner, ShortcutModel model)
	{
		super(owner);
		init(model);
	}

	public static ShortcutEditorDialog create(Window parent, ShortcutModel model)
	{
		// Non-Frame parents, null included, take the Dialog constructor.
		if(parent instanceof Frame) {
			return new ShortcutEditorDialog((Frame)parent, model);
		} else {
			return new ShortcutEditorDialog((Dialog)parent, model);
		}
	}

	private ResourceBundle bundle;

	private void init(ShortcutModel model)
	{
		bundle = ResourceBundle.getBundle("beldetia.marvin.uif.dialog.dialog");
		// Passes an empty default through Utils.getString, whereas CustomizeDialog reads its title
		// with bundle.getString directly.
		setTitle(Utils.getString(bundle, "ShortcutDialog.title", ""));
		this.model = model;
	}

	@Override
	protected JComponent buildButtonBar()
	{
		return buildOKCancelButtonBar();
	}

	@Override
	protected JComponent buildContentPanel()
	{
		return new ShortcutEditorView(model).getComponent();
	}
}
