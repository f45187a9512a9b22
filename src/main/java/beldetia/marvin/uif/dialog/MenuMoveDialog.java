/*
 * Shows an ItemMoveView of an ItemGroupModel in a dialog with only a close button. PROVIDER hands
 * the dialog to CustomizeGUIModel and casts the untyped model object to ItemGroupModel.
 */
package beldetia.marvin.uif.dialog;

import beldetia.marvin.uif.dialog.model.DialogProvider;
import beldetia.marvin.uif.dialog.model.ItemGroupModel;
import beldetia.marvin.uif.dialog.view.ItemMoveView;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.ResourceBundle;

import javax.swing.JComponent;

public class MenuMoveDialog extends AbstractDialog
{
	static final DialogProvider PROVIDER = new DialogProvider()
	{
		@Override
		public AbstractDialog create(Window parent, Object modelObject)
		{
			return MenuMoveDialog.create(parent, (ItemGroupModel)modelObject);
		}
	};
	private ResourceBundle bundle;
	private ItemGroupModel model;

	public MenuMoveDialog(Dialog owner, ItemGroupModel model)
	{
		super(owner);
		init(model);
	}

	public MenuMoveDialog(Frame owner, ItemGroupModel model)
	{
		super(owner);
		init(model);
	}

	public static MenuMoveDialog create(Window parent, ItemGroupModel model)
	{
		// Non-Frame parents, null included, go to the Dialog constructor.
		if(parent instanceof Frame) {
			return new MenuMoveDialog((Frame)parent, model);
		} else {
			return new MenuMoveDialog((Dialog)parent, model);
		}
	}

	private void init(ItemGroupModel model)
	{
		this.model = model;
		// Unlike the shared dialog bundle used by the other dialogs, this bundle is named after
		// the class and is read with the dialog.title key.
		bundle = ResourceBundle.getBundle(MenuMoveDialog.class.getName());
		setTitle(bundle.getString("dialog.title"));
	}

	@Override
	protected JComponent buildButtonBar()
	{
		return buildCloseButtonBar();
	}

	@Override
	protected JComponent buildContentPanel()
	{
		return new ItemMoveView(model).getComponent();
	}
}
