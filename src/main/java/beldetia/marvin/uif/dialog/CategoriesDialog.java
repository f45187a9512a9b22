/*
 * Shows a CategoriesModel in a dialog that has only a close button. The static PROVIDER lets model
 * code open it from an untyped model object, and create picks the Frame or Dialog constructor from
 * the parent's runtime type.
 */
package beldetia.marvin.uif.dialog;

import beldetia.marvin.uif.dialog.model.CategoriesModel;
import beldetia.marvin.uif.dialog.model.DialogProvider;
import beldetia.marvin.uif.dialog.view.CategoriesView;
import beldetia.marvin.uif.util.Utils;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.ResourceBundle;

import javax.swing.JComponent;

public class CategoriesDialog extends AbstractDialog
{
	/**
	 * Casts the model object, so callers must pass a CategoriesModel or the cast throws
	 * ClassCastException.
	 */
	static DialogProvider PROVIDER = new DialogProvider()
	{
		@Override
		public AbstractDialog create(Window parent, Object modelObject)
		{
			return CategoriesDialog.create(parent, (CategoriesModel)modelObject);
		}
	};
	private CategoriesModel model;

	public CategoriesDialog(Dialog owner, CategoriesModel model)
	{
		super(owner);
		init(model);
	}

	public CategoriesDialog(Frame owner, CategoriesModel model)
	{
		super(owner);
		init(model);
	}

	public static CategoriesDialog create(Window parent, CategoriesModel model)
	{
		// Any parent that is not a Frame, including null, goes to the Dialog constructor.
		if(parent instanceof Frame) {
			return new CategoriesDialog((Frame)parent, model);
		} else {
			return new CategoriesDialog((Dialog)parent, model);
		}
	}

	private ResourceBundle bundle;

	private void init(CategoriesModel model)
	{
		bundle = ResourceBundle.getBundle("beldetia.marvin.uif.dialog.dialog");
		setTitle(Utils.getString(bundle, "CategoriesDialog.title", ""));
		this.model = model;
	}

	@Override
	protected JComponent buildButtonBar()
	{
		return buildCloseButtonBar(false);
	}

	@Override
	protected JComponent buildContentPanel()
	{
		CategoriesView view = new CategoriesView(model);
		// Makes the view's default button the root pane's default button, so pressing Enter in the
		// dialog triggers it.
		getRootPane().setDefaultButton(view.getDefaultButton());
		return view.getComponent();
	}
}
